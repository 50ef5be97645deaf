/*
 * Stand-in for the core's H.264 codec (hbmx_android's encoder and decoder, which can't be had): a plain,
 * lossless video coding in H.264's framing. The extradata is an avcC record whose one SPS carries the frame
 * size and rate; each sample is an Annex-B NAL unit (start code, header 0x65 for a key frame or 0x41 for a
 * delta frame) whose payload is the frame deflated (a key frame) or the frame XOR the previous frame deflated
 * (a delta frame).
 */
package co.prisator.standin.media;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

final class PlainVideoCodec {
    static final int NAL_KEY = 0x65;
    static final int NAL_DELTA = 0x41;
    static final int NAL_SPS = 0x67;
    static final int NAL_PPS = 0x68;
    private static final byte[] START_CODE = {0, 0, 0, 1};

    private PlainVideoCodec() {}

    /** The avcC record for frames of the given size and rate. */
    static byte[] extradata(int width, int height, int frameRate) {
        byte[] sps = {(byte) NAL_SPS, (byte) (width >> 8), (byte) width, (byte) (height >> 8), (byte) height,
                (byte) frameRate};
        byte[] pps = {(byte) NAL_PPS, 0};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(1);
        out.write(66);
        out.write(0);
        out.write(30);
        out.write(0xFF);
        out.write(0xE1);
        out.write(sps.length >> 8);
        out.write(sps.length);
        out.write(sps, 0, sps.length);
        out.write(1);
        out.write(pps.length >> 8);
        out.write(pps.length);
        out.write(pps, 0, pps.length);
        return out.toByteArray();
    }

    /** Width and height from an avcC record or an Annex-B SPS unit, or null if the data is neither. */
    static int[] sizeFromConfig(byte[] config) {
        if (config == null || config.length == 0) {
            return null;
        }
        int sps;
        if (config[0] == 1 && config.length >= 14) {
            sps = 8;
        } else if (isAnnexB(config) && (config[4] & 0xFF) == NAL_SPS && config.length >= 9) {
            sps = 4;
        } else {
            return null;
        }
        if ((config[sps] & 0xFF) != NAL_SPS) {
            return null;
        }
        return new int[] {((config[sps + 1] & 0xFF) << 8) | (config[sps + 2] & 0xFF),
                ((config[sps + 3] & 0xFF) << 8) | (config[sps + 4] & 0xFF)};
    }

    static boolean isAnnexB(byte[] data) {
        return data.length > 4 && data[0] == 0 && data[1] == 0 && data[2] == 0 && data[3] == 1;
    }

    /** The NAL header of a sample, or -1. */
    static int nalHeader(byte[] sample) {
        return isAnnexB(sample) ? sample[4] & 0xFF : -1;
    }

    /** One sample: image as a key frame, or as its difference from reference (same length) otherwise. */
    static byte[] encode(byte[] image, byte[] reference) {
        boolean key = reference == null || reference.length != image.length;
        byte[] payload = key ? image : xor(image, reference);
        Deflater deflater = new Deflater(Deflater.BEST_SPEED);
        deflater.setInput(payload);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream(payload.length / 4 + 16);
        out.write(START_CODE, 0, START_CODE.length);
        out.write(key ? NAL_KEY : NAL_DELTA);
        byte[] chunk = new byte[8192];
        while (!deflater.finished()) {
            int n = deflater.deflate(chunk);
            out.write(chunk, 0, n);
        }
        deflater.end();
        return out.toByteArray();
    }

    /** The frame a sample holds, given the frame before it (null before the first key frame). */
    static byte[] decode(byte[] sample, byte[] reference) throws DataFormatException {
        int header = nalHeader(sample);
        if (header != NAL_KEY && (header != NAL_DELTA || reference == null)) {
            throw new DataFormatException("not a decodable frame (NAL header " + header + ")");
        }
        Inflater inflater = new Inflater();
        inflater.setInput(sample, 5, sample.length - 5);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        while (!inflater.finished()) {
            int n = inflater.inflate(chunk);
            if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                inflater.end();
                throw new DataFormatException("truncated frame");
            }
            out.write(chunk, 0, n);
        }
        inflater.end();
        byte[] payload = out.toByteArray();
        return header == NAL_KEY ? payload : xor(payload, reference);
    }

    private static byte[] xor(byte[] a, byte[] b) {
        byte[] out = new byte[a.length];
        for (int i = 0; i < a.length; i++) {
            out[i] = (byte) (a[i] ^ b[i]);
        }
        return out;
    }
}
