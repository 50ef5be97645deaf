/*
 * Checks AacParser's ADTS header writer and detector. adtsFrame builds a stream from the header
 * that adtsHeaderForFrame returns, followed by a zero payload. The tests read the header fields
 * back by bit position. They also check that hasAdtsHeader accepts such a stream, refuses zeros
 * and a short prefix, and leaves the buffer at position 0.
 */
package co.prisator.common.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import co.prisator.common.video.codec.Frame;
import co.prisator.common.video.recorder.AacParser;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AacParserTest {
    /**
     * Wraps the bytes in a Frame whose size is the whole array.
     */
    private static Frame frame(byte[] bytes) {
        Frame frame = new Frame();
        frame.buffer = ByteBuffer.wrap(bytes);
        frame.size = bytes.length;
        return frame;
    }

    /**
     * Only payload size and sample rate vary; the format is always mono AAC, and the payload stays
     * zeros because only the header is under test.
     */
    private static byte[] adtsFrame(int payloadSize, int sampleRate) {
        Frame raw = frame(new byte[payloadSize]);
        byte[] header = AacParser.adtsHeaderForFrame(raw, MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, 1));
        byte[] stream = new byte[header.length + payloadSize];
        System.arraycopy(header, 0, stream, 0, header.length);
        return stream;
    }

    @Test
    public void headerDescribesMonoAacLcFrame() {
        byte[] stream = adtsFrame(300, 44100);

        // Sync word, MPEG-4 without CRC, AAC LC at 44.1 kHz (index 4), mono, 307 bytes with header
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xF1, 0x50, 0x40, 0x26, 0x7F, (byte) 0xFC},
                java.util.Arrays.copyOf(stream, 7));
        // The 13-bit length spans three bytes: the low 2 bits of byte 3, all of byte 4 and the top
        // 3 bits of byte 5. Here (0x40&3)<<11 = 0, 0x26<<3 = 304 and (0x7F&0xE0)>>5 = 3, giving
        // 307, which is 300 of payload plus the 7-byte header.
        int frameLength = ((stream[3] & 0x03) << 11) | ((stream[4] & 0xFF) << 3) | ((stream[5] & 0xE0) >> 5);
        assertEquals(307, frameLength);

        // 8 kHz is index 11; a rate outside the table falls back to index 0
        assertEquals(11, (adtsFrame(10, 8000)[2] >> 2) & 0x0F);
        // The rate index sits in bits 2 to 5 of byte 2: for 44100 that byte is 0x50, and (0x50 >>
        // 2) & 0x0F = 4.
        assertEquals(0, (adtsFrame(10, 44000)[2] >> 2) & 0x0F);
    }

    @Test
    public void onlyFramesStartingWithAdtsHeaderAreRecognised() {
        Frame withHeader = frame(adtsFrame(20, 44100));
        assertTrue(AacParser.hasAdtsHeader(withHeader));
        // The check leaves the frame to be read from its start
        assertEquals(0, withHeader.buffer.position());

        // All-zero bytes have no sync word, so the frame is refused.
        assertFalse(AacParser.hasAdtsHeader(frame(new byte[20])));
        // A frame of just three header-like bytes is refused as well.
        assertFalse(AacParser.hasAdtsHeader(frame(new byte[]{(byte) 0xFF, (byte) 0xF1, 0x50})));
    }
}
