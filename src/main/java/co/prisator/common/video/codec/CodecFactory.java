/*
 * Chooses and caches the platform's AVC and AAC encoder and decoder options for the current video
 * quality profile, and shares them through static state. cachePlatformCodecs first tries options
 * saved from an earlier run, and uses them only if all four match the profile's dimensions and
 * rates. Otherwise a submitted task lists the codecs, probes color formats for encoder config
 * data, picks the first acceptable option for each role, saves the options and publishes them.
 * Getters block in waitForCodecs on _codecLock until either path sets _codecsReady and calls
 * notifyAll; below API 18 the task then runs EncoderTest.
 */
package co.prisator.common.video.codec;

import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;

import co.prisator.common.CommonApplication;
import co.prisator.common.logging.Analytics;
import co.prisator.common.utils.Preferences;
import co.prisator.common.video.VideoQualityProfile;
import co.prisator.common.video.recorder.AudioRecorder;
import co.prisator.hbmx.PlatformKeyValueStore;
import co.prisator.hbmx.tasks.Task;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TargetApi(16)
public class CodecFactory {
  static final Logger Log = LoggerFactory.getLogger(CodecFactory.class);
  /**
   * Guards the four option fields, the hardware flag and _codecsReady; both publish blocks write
   * them while holding it and then wake the waiters.
   */
  static final Object _codecLock = new Object();
  static CodecOption _videoEncoderCodecOption;
  static CodecOption _videoDecoderCodecOption;
  static CodecOption _audioEncoderCodecOption;
  static CodecOption _audioDecoderCodecOption;
  static boolean _hardwareVideoEncodingSupported;
  /**
   * Set true by either publish path and never cleared here; waitForCodecs re-checks it in a loop
   * so a spurious wakeup does not end the wait.
   */
  static boolean _codecsReady;
  /**
   * Color format returned by EncoderTest; it stays 0 when the test did not run, failed, or found
   * no conversion needed, and only the bootstrap task assigns it.
   */
  static int _videoEncoderEffectiveColorFormat;

  /**
   * Blocks until codecs are published and returns null if the wait was interrupted first.
   */
  public static CodecOption getVideoEncoderCodecOption() {
    return !waitForCodecs()? null : _videoEncoderCodecOption;
  }

  public static CodecOption getAudioEncoderCodecOption() {
    return !waitForCodecs()? null : _audioEncoderCodecOption;
  }

  public static boolean isHardwareVideoEncodingSupported() {
    return !waitForCodecs()? false : _hardwareVideoEncodingSupported;
  }

  /**
   * Does not wait for codecs. The tested format applies only to the encoder whose name matches the
   * chosen option, and only when it is nonzero; e.g. with 22 recorded and a matching name the
   * result is 22, while any other encoder gets its own getColorFormat().
   */
  public static int getEffectiveEncoderColorFormat(Codec encoder) {
    if (_videoEncoderCodecOption == null
        || !encoder.getName().equals(_videoEncoderCodecOption.getName())
        || _videoEncoderEffectiveColorFormat == 0) {
      return encoder.getColorFormat();
    }

    return _videoEncoderEffectiveColorFormat;
  }

  public static HardwareCodec createHardwareDecoder() {
    return createHardwareCodec(false);
  }

  public static HardwareCodec createHardwareEncoder() {
    return createHardwareCodec(true);
  }

  private static HardwareCodec createHardwareCodec(boolean encoder) {
    final HardwareCodec hardwareCodec = new HardwareCodec();
    hardwareCodec.setIsEncoder(encoder);
    return hardwareCodec;
  }

  public static void cachePlatformCodecs() {
    final PlatformKeyValueStore cache = PlatformKeyValueStore.getInstance();
    VideoQualityProfile environmentProfile = CommonApplication.getEnvironment().getVideoQualityProfile();
    CodecOption videoEncoderConfigured = getCachedCodecOption("VIDEO_ENCODER_CODEC");
    CodecOption videoDecoderConfigured = getCachedCodecOption("VIDEO_DECODER_CODEC");
    CodecOption audioEncoderConfigured = getCachedCodecOption("AUDIO_ENCODER_CODEC");
    CodecOption audioDecoderConfigured = getCachedCodecOption("AUDIO_DECODER_CODEC");
    boolean hardwareVideoEncodingSupported = cache.getBoolean("HARDWARE_VIDEO_ENCODING_SUPPORT");

    // The cache is used only when all four options exist and were saved for the same width,
    // height, frame rate, sample rate and bit rates as the current profile; any change in the
    // profile forces a full re-probe.
    if (videoEncoderConfigured != null && matchesVideoProfile(videoEncoderConfigured, environmentProfile)
        && videoDecoderConfigured != null && matchesVideoProfile(videoDecoderConfigured, environmentProfile)
        && audioEncoderConfigured != null && matchesAudioProfile(audioEncoderConfigured, environmentProfile)
        && audioDecoderConfigured != null && matchesAudioProfile(audioDecoderConfigured, environmentProfile)) {
      synchronized (_codecLock) {
        _videoEncoderCodecOption = videoEncoderConfigured;
        _videoDecoderCodecOption = videoDecoderConfigured;
        _audioEncoderCodecOption = audioEncoderConfigured;
        _audioDecoderCodecOption = audioDecoderConfigured;
        _hardwareVideoEncodingSupported = hardwareVideoEncodingSupported;
        _codecsReady = true;
        Log.info("Using cached codecs!");
        _codecLock.notifyAll();
      }
      return;
    }

    final VideoQualityProfile requestedProfile = environmentProfile;
    final Task<Void> bootstrapTask = new Task<Void>("Get platform codecs") {
      @Override
      public Void access() {
        int videoEncodeColorFormat = 0;
        ArrayList<CodecOption> videoCodecs = getOptionsForType(MediaFormat.MIMETYPE_VIDEO_AVC);
        Log.info("Getting video codec data");
        ByteBuffer videoFormatData = null;
        // Tries color formats in array order, so the array sets the preference; a format that
        // throws or returns null data is skipped, and the loop stops at the first format that
        // yields data.
        for (final int format : ImageFormatConverter.SUPPORTED_COLOR_FORMATS) {
          Log.info("Trying color format: " + format);
          try {
            videoFormatData = getCodecDataForFormat(buildVideoFormat(requestedProfile, format), videoCodecs);
            // The first color format that yields codec data is used
            if (videoFormatData != null) {
              videoEncodeColorFormat = format;
              break;
            }
          } catch (Exception e) {
            Log.warn("Failed to get data for video codec with color format: " + format, e);
          }
        }
        Log.trace("Video encoder color format: " + videoEncodeColorFormat);
        boolean hardwareVideoEncodingSupported = true;
        // No format produced data, so hardware encoding is marked unsupported and format 19 is
        // used only to pick an encoder option below; videoFormatData is still null, so the
        // software encoder branch is always taken in this case.
        if (videoEncodeColorFormat == 0) {
          hardwareVideoEncodingSupported = false;
          videoEncodeColorFormat = 19;
        }

        Log.info("Hardware video encoding support: " + hardwareVideoEncodingSupported);
        cache.setBoolean("HARDWARE_VIDEO_ENCODING_SUPPORT", hardwareVideoEncodingSupported);
        CodecOption videoEncoderCodec;
        Log.trace("Getting video encoder option");
        videoEncoderCodec = getBestCodecOption(videoCodecs, true, videoEncodeColorFormat);
        // Falls back to the software encoder when no hardware option has the chosen color format
        // or no config data was obtained; its option comes from the encoder after setFormat with
        // the profile.
        if (videoEncoderCodec == null || videoFormatData == null) {
          SoftwareVideoEncoder softwareEncoder = new SoftwareVideoEncoder();
          MediaFormat softwareFormat = buildVideoFormat(requestedProfile, softwareEncoder.getColorFormat());
          softwareEncoder.setFormat(softwareFormat);
          videoEncoderCodec = softwareEncoder.getOption();
        }
        else {
          videoEncoderCodec.setVideoProfile(requestedProfile);
          // Copies the remaining config bytes into an array because CodecOption keeps config as
          // byte[]; this advances videoFormatData's position to its limit.
          byte[] videoFormatBytes = new byte[videoFormatData.remaining()];
          videoFormatData.get(videoFormatBytes);
          videoEncoderCodec.setData(videoFormatBytes);
        }
        // Written under the same key that getCachedCodecOption reads on the next startup.
        cache.setObject("VIDEO_ENCODER_CODEC", videoEncoderCodec);

        Log.info("Getting video decoder option");
        // Decoders pass color format 0, which turns off color filtering, so the first decoder in
        // list order that is not blacklisted is chosen.
        CodecOption videoDecoderCodec = getBestCodecOption(videoCodecs, false, 0);
        // Only a decoder that was found is saved; otherwise the key keeps any earlier value and
        // the field is published as null.
        if (videoDecoderCodec != null) {
          videoDecoderCodec.setVideoProfile(requestedProfile);
          cache.setObject("VIDEO_DECODER_CODEC", videoDecoderCodec);
        } else {
          Log.warn("No video decoder option!");
        }

        ArrayList<CodecOption> audioCodecs = getOptionsForType(MediaFormat.MIMETYPE_AUDIO_AAC);
        CodecOption audioEncoderCodec;
        Log.info("Getting audio codec data");
        ByteBuffer audioFormatData = null;
        // Audio gets a single attempt with no per-format loop; a failure just leaves
        // audioFormatData null.
        MediaFormat audioFormat = buildAudioFormat(requestedProfile);
        try {
          audioFormatData =
              getCodecDataForFormat(audioFormat, audioCodecs);
        } catch (Exception e) {
          Log.warn("Failed to get data for audio codec", e);
        }

        Log.trace("Getting audio encoder option");
        audioEncoderCodec = getBestCodecOption(audioCodecs, true, 0);
        // The audio encoder is kept only together with config data; without it the field is
        // published as null and getAudioEncoderCodecOption returns null even after waiting.
        if (audioEncoderCodec != null && audioFormatData != null) {
          audioEncoderCodec.setAudioProfile(requestedProfile);
          byte[] data = new byte[audioFormatData.remaining()];
          audioFormatData.get(data);
          audioEncoderCodec.setData(data);
          Log.info("caching audio encoder data: " + Arrays.toString(data));
          cache.setObject("AUDIO_ENCODER_CODEC", audioEncoderCodec);
        } else {
          Log.warn("No audio encoder option!");
        }

        Log.trace("Getting audio decoder option");
        CodecOption audioDecoderCodec = getBestCodecOption(audioCodecs, false, 0);
        if (audioDecoderCodec != null) {
          audioDecoderCodec.setAudioProfile(requestedProfile);
          cache.setObject("AUDIO_DECODER_CODEC", audioDecoderCodec);
        } else {
          Log.warn("No audio decoder option!");
        }

        // Publishing must come before the encoder test, because testVideoEncode reads options
        // through the waiting getters; if it ran earlier, this task would wait on itself
        // indefinitely.
        synchronized (_codecLock) {
          _videoEncoderCodecOption = videoEncoderCodec;
          _videoDecoderCodecOption = videoDecoderCodec;
          _audioEncoderCodecOption = audioEncoderCodec;
          _audioDecoderCodecOption = audioDecoderCodec;
          _hardwareVideoEncodingSupported = hardwareVideoEncodingSupported;
          _codecsReady = true;
          Log.info("Cached codecs!");
          _codecLock.notifyAll();
        }

        // Below API 18 the chosen encoder is test-encoded to find out whether its input needs a
        // color conversion; a test that throws IllegalStateException records 0, the same as a
        // pass.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
          int encoderColorFormat = 0;

          try {
            encoderColorFormat = EncoderTest.testVideoEncode(videoCodecs);
            Analytics.getInstance().encoderTestPass(encoderColorFormat != 0);
          } catch (IllegalStateException e) {
            Analytics.getInstance().encoderTestFail(e.getLocalizedMessage());
          }

          _videoEncoderEffectiveColorFormat = encoderColorFormat;
          // Also saved under VIDEO_ENCODER_FORMAT, but the cached startup path does not read it
          // back, so on that path the field stays 0.
          cache.setInteger("VIDEO_ENCODER_FORMAT", _videoEncoderEffectiveColorFormat);
        }

        return null;
      }
    };

    bootstrapTask.submit();
  }

  /**
   * Lists decoders before encoders, each in the order getValidCodecs returns them;
   * getBestCodecOption takes the first match, so this order decides which codec is chosen for each
   * role.
   */
  public static ArrayList<CodecOption> getOptionsForType(String type) {
    HardwareCodec decoder = createHardwareDecoder();
    decoder.setMimeType(type);
    CodecOption[] decoders = decoder.getValidCodecs();
    Log.trace("decoders: " + Arrays.toString(decoders));
    HardwareCodec encoder = createHardwareEncoder();
    encoder.setMimeType(type);
    CodecOption[] encoders = encoder.getValidCodecs();
    Log.trace("encoders: " + Arrays.toString(encoders));
    ArrayList<CodecOption> options = new ArrayList<>();
    options.addAll(Arrays.asList(decoders));
    options.addAll(Arrays.asList(encoders));
    return options;
  }

  /**
   * Matches the exact name and returns the first hit; a null list logs a warning and yields null,
   * the same as a miss.
   */
  public static CodecOption getOptionByName(String type, String name, ArrayList<CodecOption> supportedCodecs) {
    if (supportedCodecs != null) {
      for (CodecOption option : supportedCodecs) {
        if (option.getName().equals(name)) {
          return option;
        }
      }
    } else {
      Log.warn("Supported codecs do not exist for " + type);
    }

    return null;
  }

  /**
   * Describes an H.264 stream with a key frame every 2 seconds, in whatever color format the
   * caller is probing or the encoder reports.
   */
  public static MediaFormat buildVideoFormat(int videoWidth, int videoHeight, int videoFrameRate, int videoBitRate, int colorFormat) {
    MediaFormat format = MediaFormat.createVideoFormat("video/avc", videoWidth, videoHeight);
    format.setInteger(MediaFormat.KEY_BIT_RATE, videoBitRate);
    format.setInteger(MediaFormat.KEY_FRAME_RATE, videoFrameRate);
    format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2);
    format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
    return format;
  }

  public static MediaFormat buildVideoFormat(VideoQualityProfile profile, int colorFormat) {
    return buildVideoFormat(
        profile.getVideoWidth(), profile.getVideoHeight(), profile.getVideoFrameRate(), profile.getVideoBitRate(), colorFormat);
  }

  /**
   * Mono AAC-LC format whose max input size is the recorder's minimum buffer size for mono 16-bit
   * PCM at the given sample rate.
   */
  public static MediaFormat buildAudioFormat(int sampleRate, int bitRate) {
    MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, 1);
    format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
    format.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);
    format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
    format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, AudioRecorder.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
    return format;
  }

  public static MediaFormat buildAudioFormat(VideoQualityProfile profile) {
    return buildAudioFormat(profile.getAudioSampleRate(), profile.getAudioBitRate());
  }

  /**
   * Any Throwable from reading or casting the stored object yields null, which sends
   * cachePlatformCodecs down the full probe path.
   */
  private static CodecOption getCachedCodecOption(String key) {
    CodecOption codecOption = null;
    try {
      codecOption = (CodecOption) Preferences.getInstance().getObject(key, false);
    } catch (Throwable t) {}

    return codecOption;
  }

  /**
   * Waits on _codecLock until a publish block sets _codecsReady; an interrupt ends the wait early,
   * and the flag is then read again outside the loop, returning false if it is still unset.
   */
  private static boolean waitForCodecs() {
    boolean success = true;

    try {
      synchronized (_codecLock) {
        while (_codecsReady == false) {
          _codecLock.wait();
        }
      }
    } catch (InterruptedException exception) {
      // readiness is checked below
    }

    if (_codecsReady == false) {
      success = false;
      Log.warn("Failure setting supported codecs!");
    }

    return success;
  }

  /* package */ static CodecOption getBestCodecOption(ArrayList<CodecOption> supportedCodecs, boolean isEncoder, int colorFormat) {
    // Returns the first option in list order that passes all three filters, or null; e.g. an
    // encoder search skips decoders, blacklisted names below API 18, and options with a different
    // color format.
    if (supportedCodecs != null) {
      for (CodecOption option : supportedCodecs) {
        // we need to filter out codecs which don't match the isEncoder parameter
        if (option.isEncoder() != isEncoder)
          continue;

        // below API 18, blacklist certain codecs
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2
            && isBlacklisted(option.getName()))
          continue;

        // A colorFormat of 0 accepts any format.
        if (colorFormat != 0 && option.getColorFormat() != colorFormat)
          continue;

        return option;
      }
    } else {
      Log.warn("Supported codecs do not exist");
    }

    return null;
  }

  /**
   * Gets the codec config data for a format, either from its csd buffers or, if those are
   * missing, by starting an encoder and reading its first output buffer.
   *
   * @param format the MediaFormat object
   * @param supportedCodecs the codec options to pick the encoder from
   * @return the codec information, if available.
   */
  /* package */ static ByteBuffer getCodecDataForFormat(MediaFormat format, ArrayList<CodecOption> supportedCodecs) {
    ByteBuffer data;
    // When the format already carries csd-0, and optionally csd-1, their bytes are joined into one
    // direct buffer that is rewound for reading; put advances the csd buffers' positions.
    if (format.containsKey("csd-0")) {
      ByteBuffer csd0 = format.getByteBuffer("csd-0");
      int size = csd0.remaining();
      ByteBuffer csd1 = null;
      if (format.containsKey("csd-1")) {
        csd1 = format.getByteBuffer("csd-1");
        size += csd1.remaining();
      }
      data = ByteBuffer.allocateDirect(size);
      data.put(csd0);
      if (csd1 != null) {
        data.put(csd1);
      }
      ((Buffer) data).rewind();
      Log.trace("Got codec config from format");
    } else {
      CodecOption option;
      // Otherwise a throwaway encoder is configured with the format and run briefly so that it
      // emits its config output.
      HardwareCodec testCodec = createHardwareEncoder();
      testCodec.setFormat(format);
      data = null;

      String mime = format.getString(MediaFormat.KEY_MIME);
      // For AAC the named software encoder is preferred when it is listed; other types, or a
      // missing name, fall back to the best option for testCodec's color format.
      if (mime.equals(MediaFormat.MIMETYPE_AUDIO_AAC)) {
        option = getOptionByName(mime, "OMX.google.aac.encoder", supportedCodecs);
      } else {
        option = null;
      }

      if (option == null) {
        option = getBestCodecOption(supportedCodecs, testCodec.isEncoder(), testCodec.getColorFormat());
      }

      if (option != null) {
        try {
          testCodec.configureCodecOption(option);
          testCodec.start();
        } catch (Exception e) {
          Log.error("failed to start codec to get data format", e);
          testCodec.cleanup();
          // Returns null when configuring or starting the codec fails.
          return data;
        }

        Log.trace("Getting codec config from " + testCodec._name);
        Log.trace("Format " + format);
        try {
          while (testCodec.getNextInputBuffer(null) == null) ;
          testCodec.queueSample(1, 0, 0);
          Frame output = null;
          while ((output = testCodec.getNextOutputBuffer()) == null) ;
          // Only a first output flagged as codec config is kept; any other first buffer leaves
          // data null.
          if (output.type == MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
            data = ByteBuffer.allocateDirect(output.buffer.limit());
            data.put(output.buffer);
            ((Buffer) data).rewind();
          }
        } catch (InterruptedException e) {
          // do nothing
        }

        // Runs alike after a captured config, a non-config first output, or an interrupt.
        testCodec.stop();
        testCodec.cleanup();
        if (data != null) {
          // A direct buffer need not be backed by an array, so its bytes are copied out to log.
          byte[] loggedData = new byte[data.remaining()];
          data.duplicate().get(loggedData);
          Log.trace("data: " + Arrays.toString(loggedData));
        }
      }
    }

    return data;
  }

  /**
   * Matches by prefix; getBestCodecOption applies this check only below API 18.
   */
  private static boolean isBlacklisted(String name) {
    return (name.startsWith("AACEncoder")
          || name.startsWith("OMX.ARICENT.AUDIO.ENC.AAC")
          || name.startsWith("OMX.MARVELL.VIDEO.HW.CODA7542ENCODER")
          || name.startsWith("OMX.ffmpeg"));
  }

  /**
   * Compares the four values that setVideoProfile stored against the current profile; any
   * difference rejects the cached option.
   */
  private static boolean matchesVideoProfile(CodecOption codecOption, VideoQualityProfile profile) {
    return codecOption.getWidth() == profile.getVideoWidth()
      && codecOption.getHeight() == profile.getVideoHeight()
      && codecOption.getFrameRate() == profile.getVideoFrameRate()
      && codecOption.getBitRate() == profile.getVideoBitRate();
  }

  /**
   * setAudioProfile stores the sample rate in the frame-rate field, so getFrameRate is compared
   * with the profile's sample rate.
   */
  private static boolean matchesAudioProfile(CodecOption codecOption, VideoQualityProfile profile) {
    return codecOption.getFrameRate() == profile.getAudioSampleRate()
      && codecOption.getBitRate() == profile.getAudioBitRate();
  }
}
