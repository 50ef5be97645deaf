/*
 * Lazily created singleton executor for conversation icon uploads, with one worker thread so
 * uploads run one after another.
 */
package co.prisator.common.tasks;

import co.prisator.common.models.Conversation;
import co.prisator.hbmx.tasks.TaskResult;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConversationIconUploadTransferTaskManager extends TransferTaskManager {
    private static final Logger Log = LoggerFactory.getLogger(ConversationIconUploadTransferTaskManager.class);

    private static ConversationIconUploadTransferTaskManager _instance;

    private ConversationIconUploadTransferTaskManager() {
        super("Conversation Icon Upload", 1);
    }

    /**
     * Loads every conversation that is ready for icon upload in the background; each conversation
     * in the result then queues its own upload task.
     */
    public void queueTasks() {
        Conversation.queryAllReadyForIconUpload().completeInBackground(new TaskResult<List<Conversation>>() {
            @Override
            public void onResult(List<Conversation> conversations) {
                for (Conversation conversation : conversations) {
                    conversation.queueIconUploadTask();
                }
            }
        });
    }

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized ConversationIconUploadTransferTaskManager getInstance() {
        if (_instance == null) {
            _instance = new ConversationIconUploadTransferTaskManager();
        }

        return _instance;
    }
}
