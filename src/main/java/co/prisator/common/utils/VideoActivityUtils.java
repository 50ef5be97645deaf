/*
 * Saves a downloaded video to the shared Movies folder and exports old videos in bulk. saveVideo
 * checks storage and download state on the calling thread, runs conversion and media registration
 * in a background Task, then reports the outcome on the main thread through dialogs.
 * exportOldAVKVideos asks for confirmation, records an analytics event and calls
 * doExportOldAVKVideos, which runs the export in an AsyncTask and shows a running count.
 */
package co.prisator.common.utils;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;

import co.prisator.common.CommonApplication;
import co.prisator.common.R;
import co.prisator.common.logging.Analytics;
import co.prisator.common.models.Video;
import co.prisator.common.ui.screens.base.BaseActionBarActivity;
import co.prisator.common.ui.widgets.DialogBuilder;
import co.prisator.hbmx.Status;
import co.prisator.hbmx.VideoConverterIntf;
import co.prisator.hbmx.tasks.Task;
import co.prisator.hbmx.tasks.TaskResult;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VideoActivityUtils {

    static final Logger Log = LoggerFactory.getLogger(VideoActivityUtils.class);

    public static void saveVideo(final BaseActionBarActivity activity, final Video video) {
        final String storageState = Environment.getExternalStorageState();
        // The copy goes to public external storage, so nothing is attempted unless that storage is
        // mounted.
        if (!storageState.equals(Environment.MEDIA_MOUNTED)) {
            DialogBuilder.showErrorAlert(null,
                    activity.getString(R.string.video_activity_utils_save_error_title),
                    activity.getString(R.string.video_activity_utils_external_storage_error));
            return;
        }

        // The source is the local copy in the app's private files directory, named from the video
        // key plus ".mp4". Saving needs both a COMPLETE download state and an existing file.
        final String filename = FileUtils.getFilenameFromKey(video.getKey() + ".mp4");
        final File src = new File(activity.getFilesDir(), filename);

        if (video.getVideoDownloadState() != Video.VideoDownloadState.COMPLETE || !src.exists()) {
            DialogBuilder.showErrorAlert(null,
                    activity.getString(R.string.video_activity_utils_save_error_not_downloaded_title),
                    activity.getString(R.string.video_activity_utils_save_error_not_downloaded));
            return;
        }

        // This indeterminate dialog is owned by the activity and is dismissed in the result
        // callback.
        final ProgressDialog dialog = ProgressDialog.show(activity, "", activity.getString(R.string.saving), true);
        dialog.setOwnerActivity(activity);
        new Task<String>("Save video") {
            @Override
            public String access() {
                try {
                    // The pattern uses kk, the 1-24 hour, and includes milliseconds, so saves made
                    // at different moments get distinct names.
                    final String destinationFile = new SimpleDateFormat("yyyy-MM-dd_kk-mm-ss_SSS", Locale.getDefault()).format(new Date()) + ".mp4"; // yyyy-MM-dd_kk-mm-ss_SSS contains Millis in string
                    final File dstFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
                    // Creates the Movies folder if it is missing; an existing folder is left as
                    // is.
                    dstFolder.mkdirs();

                    final File dst = new File(dstFolder.getAbsolutePath(), destinationFile);

                    Log.debug("saving: ", dst.getAbsolutePath());

                    // The converter writes a standard MP4 to dst from the private copy; the file
                    // is not copied as raw bytes.
                    VideoConverterIntf vc = VideoConverterIntf.create(src.getAbsolutePath(),
                                                                      dst.getAbsolutePath());
                    final Status error = vc.convertToStandardMp4();

                    // The converter returns null on success. Any error status is turned into an
                    // IOException so it takes the same failure path and returns null.
                    if (error != null) throw new IOException();

                    final ContentValues values = new ContentValues();
                    // The MediaStore insert registers the file path with the device video library,
                    // and updateMediaLibrary is then called with the same file.
                    values.put(MediaStore.Video.Media.DATA, dst.getAbsolutePath());
                    activity.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
                    MessengerUtils.updateMediaLibrary(CommonApplication.getInstance(), dst);

                    // Only the file name, not the full path, goes back to the UI. A null return
                    // signals failure.
                    return destinationFile;
                } catch (IOException e) {
                    Log.error("Failed to save video", e);
                }

                return null;
            }
        }.submit().completeOnMain(new TaskResult<String>() {
            @Override
            public void onResult(final String filename) {
                // This callback runs on the main thread. If the activity has been destroyed,
                // nothing is shown and the dialog is not touched.
                if (activity.isActivityDestroyed()) return;
                if (dialog.isShowing()) dialog.dismiss();

                if (filename != null) {
                    String savedFilePathMsg = activity.getString(R.string.video_activity_utils_save_complete) + " " + filename;
                    DialogBuilder.showAlert(activity.getString(R.string.video_activity_utils_save_complete_title),
                            savedFilePathMsg);
                } else {
                    DialogBuilder.showErrorAlert(null,
                            activity.getString(R.string.video_activity_utils_save_error_title),
                            activity.getString(R.string.video_activity_utils_save_error));
                }
            }
        });
    }

    public static void exportOldAVKVideos(final Context context, final boolean presignup) {
        // The export starts only after the user confirms. presignup is passed only to the
        // analytics event.
        DialogBuilder.showConfirm(context.getString(R.string.video_activity_utils_dialog_export_videos_message), new DialogInterface.OnClickListener()  {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // Analytics
                Analytics.getInstance().oldVideoExport(presignup);

                doExportOldAVKVideos(context);
            }
        });
    }

    static void doExportOldAVKVideos(final Context context) {
        Log.trace("Exporting old videos");

        // The message starts with a count of 0 before any video has been exported.
        final ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(context.getString(R.string.video_activity_utils_export_progress_string, 0));
        dialog.show();

        new AsyncTask<Void, Integer, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                // Runs on a background thread. Each callback count goes through publishProgress,
                // so the dialog is updated on the UI thread. The returned total is passed to
                // onPostExecute.
                return Video.exportOrphanedVideos(new Video.VideoExportProgressCallback() {
                    @Override
                    public void videoExported(int count) {
                        publishProgress(count);
                    }
                });
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                Log.trace("Export progress: " + values[0]);
                // Shows the count exactly as the export callback reported it.
                dialog.setMessage(context.getString(R.string.video_activity_utils_export_progress_string, values[0]));
            }

            @Override
            protected void onPostExecute(final Integer exportedCount) {
                // Dismisses the progress dialog, then reports the total number of exported videos.
                dialog.dismiss();

                DialogBuilder.showAlert(
                    context.getString(R.string.video_activity_utils_dialog_videos_exported_title),
                    context.getString(R.string.video_activity_utils_dialog_videos_exported_message, exportedCount));
            }
        }.execute();
    }
}
