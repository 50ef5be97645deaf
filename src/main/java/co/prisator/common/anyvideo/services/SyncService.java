/*
 * IntentService that handles each intent on its worker thread: it syncs conversations unless the
 * SYNC_CONVERSATION extra is false (a missing extra counts as true), then queues request tasks and
 * then video tasks.
 */
package co.prisator.common.anyvideo.services;

import android.app.IntentService;
import android.content.Intent;

import co.prisator.common.anyvideo.models.Conversation;
import co.prisator.common.anyvideo.models.Request;
import co.prisator.common.anyvideo.models.Video;

@SuppressWarnings("UnusedDeclaration")
public class SyncService
    extends IntentService {

    public SyncService() {
        super("co.prisator.common.anyvideo.services.SyncService");
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        boolean syncConv = intent.getBooleanExtra("SYNC_CONVERSATION", true);
        if (syncConv) {
            Conversation.sync();
        }
        Request.queueTasks();
        Video.queueTasks();
    }
}
