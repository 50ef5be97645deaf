/*
 * Runs once per start on the IntentService worker thread. First it archives the messages of every
 * active conversation and empties the archive directory. Then it deletes the files of downloaded
 * videos that are not in the READY state once they are more than seven days old. Each query is
 * awaited, so both steps finish in that order before onHandleIntent returns.
 */
package co.prisator.common.marcopolo.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import co.prisator.common.CommonApplication;
import co.prisator.common.models.Conversation;
import co.prisator.common.models.Video;
import co.prisator.common.utils.FileUtils;
import co.prisator.hbmx.mp.TxCancelReason;
import co.prisator.hbmx.tasks.TaskResult;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CleanupService extends IntentService {
    static final Logger Log = LoggerFactory.getLogger(CleanupService.class);

    public CleanupService() {
        super("co.prisator.common.marcopolo.services.CleanupService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        CommonApplication.getInstance().initialize();
        Log.info("Running cleanup service");

        // Remove Archives
        Conversation.queryActive()
            .completeInBackground(new TaskResult<List<Conversation>>() {
                @Override
                public void onResult(List<Conversation> result) {
                    for (Conversation conversation : result) {
                        // Each archive is awaited, so all archiving is done before
                        // clearArchiveDirectory runs below.
                        conversation.archiveMessages().await();
                    }
                }
            }).await();
        FileUtils.clearArchiveDirectory();

        // Remove Downloaded Videos
        Video.queryDownloadsNotInState(Video.VideoDownloadState.READY)
            .completeInBackground(new TaskResult<List<Video>>() {
                @Override
                public void onResult(List<Video> result) {
                    // Seven days in milliseconds, 604,800,000, which still fits in int arithmetic
                    // before widening to long.
                    final long EXPIRATION_MS = 7 * 24 * 60 * 60 * 1000;
                    for (Video video : result) {
                        // The later of last play start and local creation counts, so a video
                        // created ten days ago but played three days ago is kept.
                        long playedAtMs = Math.max(video.getUserPlayStartAtMs(), video.getLocalCreatedAtMs());

                        if (System.currentTimeMillis() - playedAtMs > EXPIRATION_MS) {
                            Log.debug("Cleaning up: " + video.getXID() + " " + video.getLocalPath());
                            video.deleteFiles(TxCancelReason.BACKGROUND);
                            // Reset to READY and saved, so the same video is not matched by this
                            // query on the next run.
                            video.setDownloadState(Video.VideoDownloadState.READY);
                            video.update().await();
                        }
                    }
                }
            }).await();
    }

    public static void run(Context context) {
        Intent intent = new Intent(context, CleanupService.class);
        context.startService(intent);
    }
}
