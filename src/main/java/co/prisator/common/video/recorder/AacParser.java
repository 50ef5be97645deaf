/*
 * Detects and builds the 7-byte ADTS header that precedes raw AAC frames. hasAdtsHeader peeks at
 * the start of a frame's buffer and rewinds it, while adtsHeaderForFrame writes a header for the
 * frame's remaining bytes using the AAC LC profile, one channel and the sample rate's index in the
 * frequency table.
 */
package co.prisator.common.video.recorder;

import android.annotation.TargetApi;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;

import co.prisator.common.video.codec.Frame;

import java.nio.Buffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public abstract class AacParser {
    private static final Logger Log = LoggerFactory.getLogger(AacParser.class);

    /**
     * Seven bytes is the header length when no CRC follows, which matches the protection-absent
     * bit set in 0xF1.
     */
    private static int ADTS_HEADER_SIZE = 7;

    //this maps the ADTS frequency index to its frequency.
    private static final int[] _frequencyMap = new int[]{
            96000, 88200, 64000, 48000,
            44100, 32000, 24000, 22050,
            16000, 12000, 11025, 8000,
            7350
    };

    public static boolean hasAdtsHeader(Frame frame) {
        boolean hasHeader = false;
        byte[] buffer = new byte[ADTS_HEADER_SIZE];

        // Frames shorter than a header count as headerless. rewind moves the position to 0, so the
        // peek assumes the frame data begins at position 0.
        if (frame.buffer.remaining() >= ADTS_HEADER_SIZE) {
            frame.buffer.get(buffer);
            ((Buffer) frame.buffer).rewind();

            int[] ubuffer = UNSIGNED(buffer);
            // Checks the 12-bit sync word and the final byte 0xFC, which is the last byte
            // adtsHeaderForFrame writes.
            if (ubuffer[0] == 0xFF && (ubuffer[1] & 0xF0) == 0xF0 && ubuffer[6] == 0xFC) {
                hasHeader = true;
            }
        }

        return hasHeader;
    }

    public static byte[] adtsHeaderForFrame(Frame frame, MediaFormat audioFormat) {
        byte[] header = new byte[ADTS_HEADER_SIZE];

        int frequecyIndex = 0;
        byte channelConfig = 1; // mono. audio format is mono

        header[0] = (byte) 0xFF;
        header[1] = (byte) 0xF1; // MPEG-4 +  No CRC

        // The ADTS length field includes the header itself; for example a 200-byte payload gives
        // 207.
        int frameSize = frame.buffer.remaining() + ADTS_HEADER_SIZE;

        // get the index and get from it the frequency in HZ
        int sampleRate = audioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        // A rate missing from the table leaves index 0; for example 44100 matches index 4.
        for (int i = 0; i < _frequencyMap.length; i++) {
            if (sampleRate == _frequencyMap[i]) {
                frequecyIndex = i;
                break;
            }
        }

        // AACObjectLC is 2, so the profile field is 1; with 44100 Hz and mono this gives 64 + 16 +
        // 0 = 0x50.
        header[2] = (byte) (((MediaCodecInfo.CodecProfileLevel.AACObjectLC - 1) << 6) + (frequecyIndex << 2) + (channelConfig >> 2));

        // The 13-bit length is split across bytes 3 to 5, so it must stay below 8192; for 207 this
        // yields 0x40, 25 and 0xFF.
        header[3] = (byte) (((channelConfig & 3) << 6) | (frameSize >> 11));
        header[4] = (byte) ((frameSize & 0x7FF) >> 3);
        header[5] = (byte) (((frameSize & 7) << 5) + 0x1F);
        header[6] = (byte) 0xFC;

        return header;
    }

    private static int UNSIGNED(byte value) {
        return value & 0xff;
    }

    /**
     * Bytes are widened to 0..255 so comparisons with 0xFF and 0xFC hold for the high-bit values.
     */
    private static int[] UNSIGNED(byte[] value) {
        int[] unsignedInt = new int[value.length];
        for (int i = 0; i < value.length; i++) {
            unsignedInt[i] = UNSIGNED(value[i]);
        }
        return unsignedInt;
    }
}
