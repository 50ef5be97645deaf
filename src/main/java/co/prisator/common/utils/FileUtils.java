/*
 * Helpers for local file storage: turning keys into file names, measuring free space, reading a
 * whole file into memory, copying a raw resource or a file, and managing an "archive" directory
 * under the app's files directory where archived messages live as .mp4 files. Both copy methods
 * open their two streams and hand them to copy, which closes them. Both log failure and return
 * false instead of throwing. getPathForArchivedMessage creates the archive directory on demand,
 * and clearArchiveDirectory deletes each entry it lists there.
 */
package co.prisator.common.utils;

import android.content.Context;
import android.content.res.Resources;
import android.os.StatFs;

import co.prisator.common.CommonApplication;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileUtils {

    private static final Logger Log = LoggerFactory.getLogger(FileUtils.class);

    /**
     * Only '/' is changed, so "a/b/c" becomes "a+b+c" and every other character passes through.
     */
    public static String getFilenameFromKey(String key) {
        // Replace "/" with "+" so it is not interpreted as a path separator
        return key.replace('/', '+');
    }

    public static double getFreeSpaceMB(File targetPath) {
        // If the StatFs query fails, Double.MAX_VALUE is returned, so a failed query reads as
        // unlimited space rather than as zero.
        double free = Double.MAX_VALUE;
        try {
            StatFs stats = new StatFs(targetPath.getPath());
            long blockSize = stats.getBlockSize();
            long availableBlocks = stats.getAvailableBlocks();
            // Both factors are long, so the product cannot overflow int; for example, 4096-byte
            // blocks × 262144 available blocks is 1073741824 bytes, which is 1024.0 MB.
            free = bytesToMB(blockSize * availableBlocks);
        } catch (Throwable t) {
            Log.warn("Failed to get free space on device");
        }
        return free;
    }

    public static double bytesToMB(double bytes) {
        // Divides by 1048576, so 5242880 bytes gives 5.0.
        return bytes / (1024.0f * 1024.0f);
    }

    public static byte[] readFile(File file) {
        // The buffer is sized once from the file length and filled by a single read call. On an
        // open or read error the error is logged and the array is still returned, zero-filled
        // where nothing was read, never null.
        int length = (int) file.length();
        byte[] data = new byte[length];

        BufferedInputStream buf = null;
        try {
            buf = new BufferedInputStream(
                    new FileInputStream(file));
            buf.read(data, 0, length);
        } catch (Exception e) {
            Log.warn("Error reading file: " + file.getName(), e);
        } finally {
            // buf stays null when the FileInputStream constructor failed, so there is nothing to
            // close.
            if (buf != null) {
                try {
                    buf.close();
                } catch (IOException e) {
                    Log.warn("Unable to close file: " + file.getName(), e);
                }
            }
        }

        return data;
    }

    public static boolean copyRawResourceToFile(int resourceId, String toPath, Context context) {
        Log.info("Copying resource to " + toPath);
        InputStream in;
        OutputStream out;
        try {
            Resources resources = context.getResources();
            in = resources.openRawResource(resourceId);
            // If the output cannot be opened, the resource stream is closed here before
            // rethrowing, because copy only takes over closing once both streams exist.
            try {
                out = new FileOutputStream(toPath);
            } catch (IOException e) {
                in.close();
                throw e;
            }
            copy(in, out);
        } catch (IOException e) {
            // Any IOException, including one thrown while copying or closing inside copy, ends as
            // false after logging.
            Log.error("Failed to copy resource to " + toPath, e);
            return false;
        }
        return true;
    }

    public static boolean copyFile(File in, File out) {
        Log.info("Copying file from: " + in + " to: " + out);
        try {
            FileInputStream fileIn = new FileInputStream(in);
            FileOutputStream fileOut;
            // Same ownership rule as copyRawResourceToFile: the input is closed here only when the
            // output fails to open, and otherwise copy closes both.
            try {
                fileOut = new FileOutputStream(out);
            } catch (IOException e) {
                fileIn.close();
                throw e;
            }
            copy(fileIn, fileOut);
        } catch (IOException e) {
            Log.error("Failed to copy file to " + out.getPath(), e);
            return false;
        }
        return true;
    }

    /**
     * Reads 1024-byte chunks until read returns -1, writes each chunk, then flushes. Closing uses
     * nested finally blocks so the output is still closed if closing the input throws. Callers
     * must not use either stream afterwards.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf, 0, buf.length)) >= 0) {
                out.write(buf, 0, len);
            }
            out.flush();
        } finally {
            try {
                in.close();
            } finally {
                out.close();
            }
        }
    }

    /**
     * Builds <filesDir>/archive/<string form of XIDUtils.fromXID(messageXID)>.mp4, creating the
     * directory first if it is missing; the result of mkdirs is not checked.
     */
    public static String getPathForArchivedMessage(String messageXID) {
        String archivePath = getArchivePath();
        File archiveDir = new File(archivePath);

        if (!archiveDir.exists()) {
            archiveDir.mkdirs();
        }

        return archivePath + File.separator + XIDUtils.fromXID(messageXID).toString() + ".mp4";
    }

    public static void clearArchiveDirectory() {
        File archiveDir = new File(getArchivePath());
        String[] files = archiveDir.list();

        // list() returns null when the directory does not exist or cannot be read, and then
        // nothing is deleted.
        if (files != null) {
            for (String file : files) {
                new File(archiveDir, file).delete();
            }
        }
    }

    private static String getArchivePath() {
        // Resolved from the CommonApplication singleton on each call, so the application instance
        // must exist before any archive method runs.
        return CommonApplication.getInstance().getFilesDir().getAbsolutePath() + File.separator + "archive";
    }
}
