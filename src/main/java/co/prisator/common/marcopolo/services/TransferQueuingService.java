/*
 * Queues pending icon uploads on a background worker. Each request initializes the shared
 * application, then has the conversation-icon and user-icon upload managers queue their tasks.
 * SyncService starts it after every successful sync.
 */
package co.prisator.common.marcopolo.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import co.prisator.common.CommonApplication;
import co.prisator.common.tasks.ConversationIconUploadTransferTaskManager;
import co.prisator.common.tasks.UserIconUploadTransferTaskManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransferQueuingService extends IntentService {
    private static final Logger Log = LoggerFactory.getLogger(TransferQueuingService.class);

    public TransferQueuingService() {
        super("TransferQueuingService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Initialization runs before either manager is touched, on every request.
        CommonApplication.getInstance().initialize();

        ConversationIconUploadTransferTaskManager.getInstance().queueTasks();
        UserIconUploadTransferTaskManager.getInstance().queueTasks();
    }

    public static void run(Context context) {
        context.startService(new Intent(context, TransferQueuingService.class));
    }
}
