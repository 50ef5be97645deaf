/*
 * Receives callbacks from the hbmx layer when a video's still or animated thumbnail has been
 * produced, and moves that output into storage for the matching Video record. Each callback looks
 * the video up by its xid and finishes in the background. It writes the thumbnail file to the path
 * the Video reports, then sets the matching ready flag and saves the record.
 */
package co.prisator.common.marcopolo.hbmx;

import android.graphics.Bitmap;

import co.prisator.common.models.Video;
import co.prisator.common.utils.FileUtils;
import co.prisator.common.utils.ImageUtils;
import co.prisator.hbmx.VideoSettings;
import co.prisator.hbmx.mp.AppCallbackIntf;
import co.prisator.hbmx.tasks.TaskResult;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MPCommonHbmxCallbacks implements AppCallbackIntf {

    private static final Logger Log = LoggerFactory.getLogger(MPCommonHbmxCallbacks.class);


    @Override
    public void onThumbCreated(final String videoXid, final byte[] argbFrame, final VideoSettings format) {
        Video.queryByXid(videoXid).completeInBackground(new TaskResult<Video>() {
            @Override
            public void onResult(Video video) {
                // Missing videos and videos whose thumbnail content is static are left untouched,
                // so their existing thumbnail file is never overwritten.
                if (video == null || video.isThumbContentStatic()) {
                    return;
                }

                String thumbPath = video.getThumbPath();
                Bitmap bitmap = ImageUtils.createBitmapFromARGB(argbFrame, format);
                ImageUtils.saveBitmapAsJPEG(bitmap, thumbPath, 100);
                bitmap.recycle();

                // The flag is set only after the JPEG is on disk, so anything that reads the flag
                // finds a complete file.
                video.setLocalThumbReady(true);
                video.update();
            }
        });
    }

    @Override
    public void onAnimatedThumbCreated(final String videoXid, final String path) {
        Video.queryByXid(videoXid).completeInBackground(new TaskResult<Video>() {
            @Override
            public void onResult(Video video) {
                // When no video matches, the source file at path is not copied and is deleted.
                if (video != null) {
                    String animatedThumbPath = video.getAnimatedThumbPath();
                    File file = new File(path);
                    FileUtils.copyFile(file,new File(animatedThumbPath));
                    file.delete();
                    video.setLocalAnimatedThumbReady(true);
                    video.update();
                } else {
                    new File(path).delete();
                }
            }
        });
    }
}
