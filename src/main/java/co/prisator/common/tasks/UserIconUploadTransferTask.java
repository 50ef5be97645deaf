/*
 * Uploads a user's icon image and records the outcome as the user's icon upload state. runTask
 * runs on the user icon manager's single thread once queue schedules it. After the connectivity,
 * state, icon ID and content checks, it POSTs the bytes as image/gif, then puts the icon ID. Apart
 * from the early return when the state is not READY, every path ends in iconUploadTaskFinished:
 * READY to retry, NO_ICON to give up, COMPLETE when done.
 */
package co.prisator.common.tasks;

import co.prisator.common.errors.ConnectionErrorCode;
import co.prisator.common.hbmx.ConnectionManager;
import co.prisator.common.models.User;
import co.prisator.common.utils.FileUtils;
import co.prisator.hbmx.PlatformHttpConnection;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.ScheduledFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserIconUploadTransferTask extends TransferTask {
    private static final Logger Log = LoggerFactory.getLogger(UserIconUploadTransferTask.class);

    private final User _user;

    public UserIconUploadTransferTask(User user) {
        _user = user;
    }

    @Override
    public ScheduledFuture queue(long delayMillis) {
        // Goes through the singleton, so all user icon uploads share its one worker thread.
        return UserIconUploadTransferTaskManager.getInstance().queue(this, delayMillis);
    }

    @Override
    protected void runTask() {
        Log.trace("Icon upload for " + _user.getFullName());

        // Without a connection, leave the icon ready for a later attempt
        if (!ConnectionManager.hasInternetConnection()) {
            Log.trace("No internet connection");
            _user.iconUploadTaskFinished(User.IconUploadState.READY);
            return;
        }

        if (_user.getIconUploadState() != User.IconUploadState.READY) {
            // Only icons still marked ready are uploaded
            return;
        }

        if (_user.getIconID() == null) {
            Log.debug(_user.getID() + " Could not find icon ID for user");
            _user.iconUploadTaskFinished(User.IconUploadState.NO_ICON);
            return;
        }

        // Get the icon data
        File imageFile = new File(_user.getIconPath());
        byte[] imageData = FileUtils.readFile(imageFile);

        if(imageData.length == 0) {
            Log.info(_user.getID() + " No content. Creating the icon failed for user.");
            _user.iconUploadTaskFinished(User.IconUploadState.NO_ICON);
            return;
        }

        HashMap<String, String> args = new HashMap<>();
        args.put("Content-Type", "image/gif");

        // This is a synchronous request; only the status code decides the outcome.
        int result = new PlatformHttpConnection(_user.getIconUploadURL()).executeRequest("POST", args, imageData).getHttpCode();

        Log.trace("icon POST result: " + result);

        if (result >= 400 && result < 500) { // Client error: give up on this icon
            _user.iconUploadTaskFinished(User.IconUploadState.NO_ICON);
        }
        else if (result < 200 || result >= 500) {
            _user.iconUploadTaskFinished(User.IconUploadState.READY);
        }
        else {
            Log.trace("Icon successfully uploaded for " + _user.getFullName());
            // The new icon ID must also be put before the state is COMPLETE. A failure keeps
            // READY, so a later run uploads the image again too.
            ConnectionErrorCode errorCode = _user.putIconID();
            if (errorCode != ConnectionErrorCode.SUCCESS) {
                Log.trace("user put iconID result: " + errorCode);
                _user.iconUploadTaskFinished(User.IconUploadState.READY);
            }
            else {
                _user.iconUploadTaskFinished(User.IconUploadState.COMPLETE);
            }
        }
    }
}
