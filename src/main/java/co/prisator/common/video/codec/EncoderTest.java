/*
 * Encodes one solid-color frame with the chosen hardware encoder and decodes it back, to check
 * whether the chroma comes out in the expected order. testVideoEncode fills a 240x320 frame,
 * converts it into the encoder's format, captures the codec config and the first encoded frame,
 * decodes both, and samples one pixel. Its return value becomes CodecFactory's effective encoder
 * color format.
 */
package co.prisator.common.video.codec;

import android.media.MediaCodec;
import android.media.MediaFormat;

import co.prisator.hbmx.H264DecoderIntf;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EncoderTest {

  private static final Logger Log = LoggerFactory.getLogger(EncoderTest.class);

  /**
   * Raw input frame: its presentation time and its bytes, built in format 22 before conversion.
   */
  private static class VideoFrame {
    long pts;
    byte[] data;
  }

  // Returns the color format the encoder input must be converted from on this platform. 0 (not converted) if test passes.
  public static int testVideoEncode(ArrayList<CodecOption> supportedCodecOptions) throws IllegalStateException {
    // Both checks go through CodecFactory getters that block until the codecs are published.
    if (CodecFactory.isHardwareVideoEncodingSupported() == false) {
      throw new IllegalStateException("No supported codec for test");
    }

    final int videoWidth = 240;
    final int videoHeight = 320;

    int colorFormat = CodecFactory.getVideoEncoderCodecOption().getColorFormat();
    if (colorFormat == 0) {
      throw new IllegalStateException("No supported color format for test");
    }
    final MediaFormat videoFormat =
            CodecFactory.buildVideoFormat(videoWidth, videoHeight, 30, 500000,
                    colorFormat);

    Codec encoder = CodecFactory.createHardwareEncoder();
    encoder.setFormat(videoFormat);
    try {
      encoder.configureCodecOption(CodecFactory.getVideoEncoderCodecOption());
      encoder.start();
    } catch (Exception e) {
      encoder.cleanup();
      throw new IllegalStateException("Codec failed to start", e);
    }
    VideoFrame frame = new VideoFrame();
    frame.pts = 0;
    // For 240x320 this is 115200 bytes: 76800 luma bytes followed by 38400 chroma bytes, an even
    // count, so the pair loop below stays in bounds.
    int sourceSize = videoWidth * videoHeight * 3 / 2;
    frame.data = new byte[sourceSize];
    // fill the first part of the frame, which is luma. We will set it to 0xc0
    for (int i = 0; i < (sourceSize * 2/3); i++) {
      frame.data[i] = (byte) 0xc0;
    }
    // fill the last part of the frame, which is chroma, with interleaved 127 and 64
    for (int i = sourceSize * 2/3; i < sourceSize; i+=2) {
      frame.data[i] = 127;
      frame.data[i+1] = 64;
    }
    Frame encoderResult = null;
    ByteBuffer buffer;
    ByteBuffer configuration = null;
    ByteBuffer testFrame = null;
    try {
      ImageFormatConverter encoderConversion = new ImageFormatConverter();
      encoderConversion.setSourceFormat(22);
      encoderConversion.setDestFormat(encoder.getColorFormat());
      boolean end_sent = false;
      buffer = null;
      while (buffer == null) {
        buffer = encoder.getNextInputBuffer(null);
      }
      // the conversion is done in place
      encoderConversion.convert(frame.data, videoWidth, videoHeight);
      buffer.put(frame.data);
      ((Buffer) buffer).rewind();
      encoder.queueSample(frame.data.length, frame.pts, 0);
      // Drains output, releasing every buffer, until both the codec config and the first encoded
      // frame are copied; once the config is seen, end of stream is sent once, as soon as an input
      // buffer is free.
      do {
        encoderResult = encoder.getNextOutputBuffer();
        if (encoderResult != null) {
          if (encoderResult.type == MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
            configuration = ByteBuffer.allocateDirect(encoderResult.buffer.remaining());
            configuration.put(encoderResult.buffer);
            ((Buffer) configuration).rewind();
          } else {
            if (testFrame == null) {
              testFrame = ByteBuffer.allocateDirect(encoderResult.buffer.remaining());
              testFrame.put(encoderResult.buffer);
              ((Buffer) testFrame).rewind();
            }
          }
          encoder.releaseOutputBuffer();
        }

        if (configuration != null && end_sent == false) {
          ByteBuffer input = encoder.getNextInputBuffer(null);
          if (input != null) {
            encoder.reportEndOfStream();
            end_sent = true;
          }
        }
      } while (configuration == null || testFrame == null);

    } catch (Exception e) {
      // Any failure here surfaces as IllegalStateException, after the finally block has stopped
      // and cleaned up the encoder.
      throw new IllegalStateException("Encode failure");
    } finally {
      encoder.stop();
      encoder.cleanup();
    }

    H264DecoderIntf decoder = H264DecoderIntf.create();
    byte[] configurationData = new byte[configuration.remaining()];
    configuration.get(configurationData);
    // The config is decoded first so the decoder has the stream parameters before the frame; an
    // empty frame result is retried through flush.
    decoder.decode(configurationData);
    byte[] testFrameData = new byte[testFrame.remaining()];
    testFrame.get(testFrameData);
    byte[] result = decoder.decode(testFrameData);
    if (result.length == 0) {
      result = decoder.flush();
    }
    if (result == null) {
      throw new IllegalStateException("Decoder did not produce output");
    }
    ImageFormatConverter decoderConversion = new ImageFormatConverter();
    // The decoded output is treated as format 19 and converted in place to 22, the layout the
    // frame was built in.
    decoderConversion.setSourceFormat(19);
    decoderConversion.setDestFormat(22);

    // the conversion is done in place
    decoderConversion.convert(result, videoWidth, videoHeight);
    // Verify color test results
    int y = (int) result[0];
    // In layout 22, byte 76800 (240x320) holds the first chroma value written, 127, and the next
    // byte holds 64; they are read as cr and cb.
    int cr = (int) result[videoWidth * videoHeight];
    int cb = (int) result[videoWidth * videoHeight + 1];
    // Matching order returns 0; swapped chroma returns 22, but only for encoder formats 21 or
    // 2130706688, and otherwise throws.
    if (checkResults(y, cb, cr) == true) {
      return 0;
    } else {
      if (checkResults(y, cr, cb) == false || (colorFormat != 21 && colorFormat != 2130706688)) {
        throw new IllegalStateException("Decoded format does not match expected");
      }
      return 22;
    }
  }

  /**
   * Each window spans 20 either side of the input value: 0xc0 reads as the signed byte -64, so y
   * must lie in (-84, -44), cb near 64 and cr near 127.
   */
  private static boolean checkResults(int y, int cb, int cr) {
    // use ranges here, just to be super-conservative
    if (y > -84 && y < -44 && cb > 44 && cb < 84 && cr > 107 && cr < 147) {
      return true;
    }
    return false;
  }
}
