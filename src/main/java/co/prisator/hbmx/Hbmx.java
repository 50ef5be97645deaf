/*
 * Entry point that loads the native libraries, connects Java logging and platform services to
 * native code, and converts between Android MediaFormat and the AudioSettings and VideoSettings
 * records. initialize must run before getInstance returns anything but null. The static converters
 * need no instance. HbmxBase receives native log calls and routes them to SLF4J.
 */
package co.prisator.hbmx;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.getkeepsafe.relinker.ReLinker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Hbmx {
    private final HbmxBase _base;
    private final Context _context;

    /**
     * Guarded by the synchronized static methods; null until initialize runs.
     */
    private static Hbmx _instance;
    /**
     * Steps must stay in this order. The native libraries load first because BaseIntf.configure is
     * native. PlatformImpl is initialized before its instance is handed to BaseIntf.configure.
     */
    private Hbmx(
            Context context,
            Environment environment) {

        loadNativeLibraries(context);

        _context = context;
        _base = new HbmxBase();

        PlatformImpl.initialize(_context, environment);

        BaseIntf.configure(environment, _base, PlatformImpl.getInstance());
    }

    /**
     * Each call builds a new instance and replaces the previous one, rerunning library loading and
     * native configuration.
     */
    public static synchronized void initialize(
            Context context,
            Environment environment) {
        _instance = new Hbmx(context, environment);
    }

    public static synchronized Hbmx getInstance() {
        return _instance;
    }

    public Context getContext() {
        return _context;
    }

    /**
     * gnustl_shared is loaded before hbmx_android.
     */
    private void loadNativeLibraries(Context context) {
        ReLinker.loadLibrary(context, "gnustl_shared");
        ReLinker.loadLibrary(context, "hbmx_android");
    }

    /**
     * Sample rate, channel count and bit rate are required, and MediaFormat.getInteger throws when
     * a key is absent. ADTS is optional and counts as true for any non-zero value. Example: 44100,
     * 2 channels, 128000 and no ADTS key give AudioSettings(44100, 128000, 2, false).
     */
    public static AudioSettings audioSettingsForFormat(MediaFormat format) {
        int sample_rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        int channel_count = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        int bit_rate = format.getInteger(MediaFormat.KEY_BIT_RATE);
        int is_adts = 0;
        if (format.containsKey(MediaFormat.KEY_IS_ADTS)) {
            is_adts = format.getInteger(MediaFormat.KEY_IS_ADTS);
        }
        return new AudioSettings(sample_rate, bit_rate, channel_count, is_adts != 0);
    }

    /**
     * Always builds an AAC format. A bit rate of zero is left unset, and ADTS is written only when
     * true, so a round trip from a format that lacked these keys adds none.
     */
    public static MediaFormat formatForAudioSettings(AudioSettings audioSettings) {
        final MediaFormat mediaFormat = MediaFormat.createAudioFormat(
                MediaFormat.MIMETYPE_AUDIO_AAC,
                audioSettings.getSampleRate(),
                audioSettings.getChannelCount());

        if (audioSettings.getBitRate() != 0) {
            mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, audioSettings.getBitRate());
        }

        if (audioSettings.getAdts()) {
            mediaFormat.setInteger(MediaFormat.KEY_IS_ADTS, 1);
        }

        return mediaFormat;
    }

    /**
     * Width and height are required, while bit rate and frame rate default to zero when absent.
     * Unlisted colour codes, or a missing colour key, leave ColorFormat.NONE. YUV420PLANARJPEG is
     * never produced here.
     */
    public static VideoSettings videoSettingsForFormat(MediaFormat format, int rotation) {
        int width = format.getInteger(MediaFormat.KEY_WIDTH);
        int height = format.getInteger(MediaFormat.KEY_HEIGHT);
        int bit_rate = 0;
        if (format.containsKey(MediaFormat.KEY_BIT_RATE)) {
            bit_rate = format.getInteger(MediaFormat.KEY_BIT_RATE);
        }

        int frame_rate = 0;
        if (format.containsKey(MediaFormat.KEY_FRAME_RATE)) {
            frame_rate = format.getInteger(MediaFormat.KEY_FRAME_RATE);
        }

        ColorFormat colorFormat = ColorFormat.NONE;
        if (format.containsKey(MediaFormat.KEY_COLOR_FORMAT)) {
            switch (format.getInteger(MediaFormat.KEY_COLOR_FORMAT)) {
                case MediaCodecInfo.CodecCapabilities.COLOR_Format8bitRGB332:
                    colorFormat = ColorFormat.RGB8BIT;
                    break;
                case MediaCodecInfo.CodecCapabilities.COLOR_Format16bitRGB565:
                    colorFormat = ColorFormat.RGB16BIT;
                    break;
                case MediaCodecInfo.CodecCapabilities.COLOR_Format24bitRGB888:
                    colorFormat = ColorFormat.RGB24BIT;
                    break;
                case MediaCodecInfo.CodecCapabilities.COLOR_Format32bitBGRA8888:
                    colorFormat = ColorFormat.BGRA32BIT;
                    break;
                case MediaCodecInfo.CodecCapabilities.COLOR_Format32bitARGB8888:
                    colorFormat = ColorFormat.ARGB32BIT;
                    break;
                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
                    colorFormat = ColorFormat.YUV420PLANAR;
                    break;
                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
                    colorFormat = ColorFormat.NV12;
                    break;
                // The raw value 22 has no named constant here and maps to NV21.
                case 22:
                    colorFormat = ColorFormat.NV21;
                    break;
                default:
                    break;
            }
        }

        Rotation rotationTransform;
        // Only exact 90, 180 and 270 are recognised. Every other value, for example -90 or 450,
        // falls to ROTATE0.
        switch (rotation) {
            case 90:
                rotationTransform = Rotation.ROTATE90;
                break;
            case 180:
                rotationTransform = Rotation.ROTATE180;
                break;
            case 270:
                rotationTransform = Rotation.ROTATE270;
                break;
            default:
                rotationTransform = Rotation.ROTATE0;
                break;
        }

        return new VideoSettings(width, height, bit_rate, frame_rate, colorFormat, rotationTransform);
    }

    /**
     * Always builds an AVC format. Zero bit rate or frame rate is omitted.
     */
    public static MediaFormat formatForVideoSettings(VideoSettings videoSettings) {
        final MediaFormat mediaFormat = MediaFormat.createVideoFormat(
                MediaFormat.MIMETYPE_VIDEO_AVC,
                videoSettings.getWidth(),
                videoSettings.getHeight());

        if (videoSettings.getBitRate() != 0) {
            mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, videoSettings.getBitRate());
        }

        if (videoSettings.getFrameRate() != 0) {
            mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, videoSettings.getFrameRate());
            // Set only when a frame rate is set. The interval is in seconds, so at 30 fps a key
            // frame comes about every 600 frames.
            mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 20);
        }

        return mediaFormat;
    }

    /**
     * Callback handed to native code through BaseIntf.configure. It maps each native log call to
     * an SLF4J logger named after its source file.
     */
    static private class HbmxBase implements BaseCallbackIntf {

        public HbmxBase() {
        }

        @Override
        public void logPrint(final LogLevel level, final String fileName, int line, String method, String message) {
            int serviceLastIndex = getClass().getName().lastIndexOf(".");
            // Uses the first dot, so "a.b.cpp" becomes "a". A null fileName throws here.
            int fileLastIndex = fileName.indexOf(".");
            // Logger is named after this package plus the source file name without its extension
            String file = fileLastIndex >= 0 ? fileName.substring(0, fileLastIndex) : fileName;
            // Example: class name co.prisator.hbmx.Hbmx$HbmxBase and fileName "Decoder.cpp" give
            // the logger "co.prisator.hbmx.Decoder".
            final String name = getClass().getName().substring(0, serviceLastIndex + 1) + file;
            final Logger logger = LoggerFactory.getLogger(name);

            // Levels map one to one, and any other level falls through to trace.
            switch (level) {
                case ERROR:
                    // Builds a Throwable whose single frame points at the native file, method and
                    // line. The error log then shows where the message came from instead of a Java
                    // stack.
                    Throwable throwable = new Throwable(message);
                    throwable.setStackTrace(new StackTraceElement[] {
                            new StackTraceElement(name, method, fileName, line)
                    });

                    logger.error(message, throwable);
                    break;

                case WARN:
                    logger.warn(message);
                    break;

                case INFO:
                    logger.info(message);
                    break;

                case DBG:
                    logger.debug(message);
                    break;

                default:
                    logger.trace(message);
                    break;
            }
        }
    }
}
