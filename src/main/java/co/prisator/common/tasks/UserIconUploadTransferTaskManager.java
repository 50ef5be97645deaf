/*
 * Lazily created singleton that schedules user icon uploads on a single thread labelled "User Icon
 * Upload".
 */
package co.prisator.common.tasks;

import co.prisator.common.models.User;
import co.prisator.hbmx.tasks.TaskResult;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserIconUploadTransferTaskManager extends TransferTaskManager {
    private static final Logger Log = LoggerFactory.getLogger(UserIconUploadTransferTaskManager.class);

    private static UserIconUploadTransferTaskManager _instance;

    private UserIconUploadTransferTaskManager() {
        super("User Icon Upload", 1);
    }

    /**
     * Queries all users ready for icon upload in the background; each returned user then queues
     * its own upload task.
     */
    public void queueTasks() {
        User.queryAllReadyForIconUpload().completeInBackground(new TaskResult<List<User>>() {
            @Override
            public void onResult(List<User> users) {
                for (User user : users) {
                    user.queueIconUploadTask();
                }
            }
        });
    }

    /**
     * Synchronized so that only one instance is ever built, even when first calls race.
     */
    public static synchronized UserIconUploadTransferTaskManager getInstance() {
        if (_instance == null) {
            _instance = new UserIconUploadTransferTaskManager();
        }

        return _instance;
    }
}
