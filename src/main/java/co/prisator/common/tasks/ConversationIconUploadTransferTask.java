/*
 * Uploads a conversation's icon image and records the outcome as the conversation's icon upload
 * state. runTask runs on the icon upload manager's executor after queue schedules it. It checks
 * connectivity, state, icon ID and file content, sends the bytes as an image/gif POST, then posts
 * the icon ID. Every exit except the early return on a non-READY state ends in
 * iconUploadTaskFinished: READY means retry later, NO_ICON means give up, and COMPLETE means done.
 */
package co.prisator.common.tasks;

import co.prisator.common.errors.ConnectionErrorCode;
import co.prisator.common.hbmx.ConnectionManager;
import co.prisator.common.models.Conversation;
import co.prisator.common.utils.FileUtils;
import co.prisator.hbmx.PlatformHttpConnection;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.ScheduledFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConversationIconUploadTransferTask extends TransferTask {
    private static final Logger Log = LoggerFactory.getLogger(ConversationIconUploadTransferTask.class);

    private final Conversation _conversation;

    public ConversationIconUploadTransferTask(Conversation conversation) {
        _conversation = conversation;
    }

    @Override
    public ScheduledFuture queue(long delayMillis) {
        // Hands this task to the singleton manager, whose single worker thread runs queued icon
        // uploads one at a time.
        return ConversationIconUploadTransferTaskManager.getInstance().queue(this, delayMillis);
    }

    @Override
    protected void runTask() {
        Log.trace("Icon upload for " + _conversation.buildFullTitle(null, true));

        // Without a connection, leave the icon ready for a later attempt
        if (!ConnectionManager.hasInternetConnection()) {
            Log.trace("No internet connection");
            _conversation.iconUploadTaskFinished(Conversation.IconUploadState.READY);
            return;
        }

        if (_conversation.getIconUploadState() != Conversation.IconUploadState.READY) {
            // Only icons still marked ready are uploaded
            return;
        }

        if (_conversation.getIconID() == null) {
            Log.debug(_conversation.getID() + " Could not find icon ID for conversation");
            _conversation.iconUploadTaskFinished(Conversation.IconUploadState.NO_ICON);
            return;
        }

        // Get the icon data
        File imageFile = new File(_conversation.getIconPath());
        byte[] imageData = FileUtils.readFile(imageFile);

        if(imageData.length == 0) {
            Log.info(_conversation.getID() + " No content. Creating the icon failed for conversation.");
            _conversation.iconUploadTaskFinished(Conversation.IconUploadState.NO_ICON);
            return;
        }

        HashMap<String, String> args = new HashMap<>();
        args.put("Content-Type", "image/gif");

        // Blocks this worker thread until the server answers; only the HTTP status is used.
        int result = new PlatformHttpConnection(_conversation.getIconUploadURL()).executeRequest("POST", args, imageData).getHttpCode();

        Log.trace("icon POST result: " + result);

        if (result >= 400 && result < 500) { // Client error: give up on this icon
            _conversation.iconUploadTaskFinished(Conversation.IconUploadState.NO_ICON);
        }
        else if (result < 200 || result >= 500) {
            _conversation.iconUploadTaskFinished(Conversation.IconUploadState.READY);
        }
        else {
            Log.trace("Icon successfully uploaded for " + _conversation.buildFullTitle(null, true));
            // The upload counts as complete only when the icon ID is also posted. A failed post
            // leaves the icon READY, so the whole upload runs again later.
            ConnectionErrorCode errorCode = _conversation.postIconID();
            if (errorCode != ConnectionErrorCode.SUCCESS) {
                Log.trace("conversation post iconID result: " + errorCode);
                _conversation.iconUploadTaskFinished(Conversation.IconUploadState.READY);
            }
            else {
                _conversation.iconUploadTaskFinished(Conversation.IconUploadState.COMPLETE);
            }
        }
    }
}
