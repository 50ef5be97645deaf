/*
 * Stand-in for the core's MP4 file format (hbmx_android's writer, player and converter, which can't be had):
 * the message file the stand-in writer writes and the stand-in player and converter read. It is a plain
 * container: the magic "HBMXMSG1", then records, each a tag byte and its fields (big-endian):
 *   'H' header: width, height, frame rate, rotation degrees, sample rate, channel count (ints), live (byte),
 *       the video frames' color format (UTF, a ColorFormat name)
 *   'A' the video track's avcC record, 'D' the audio track's esds data (int length, bytes)
 *   'X' the video xid (UTF)
 *   'S' a sample: track (byte, 0 video, 1 audio), key frame (byte), pts in microseconds (long), int length, bytes
 *   'E' the end: duration in microseconds (long); a file without it is still being written
 * Open files are tracked by path, so a reader can tell a growing file from a finished one. record makes one as a
 * phone's camera does, for the start's other phones and the server stand-in's placeholders.
 */
package co.prisator.standin.media;

import android.graphics.Bitmap;
import android.graphics.Color;

import co.prisator.hbmx.AudioSettings;
import co.prisator.hbmx.ColorFormat;
import co.prisator.hbmx.H264EncoderIntf;
import co.prisator.hbmx.Mp4WriterIntf;
import co.prisator.hbmx.Rotation;
import co.prisator.hbmx.VideoSettings;
import co.prisator.hbmx.VideoTrackType;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.BufferedInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class MessageFile {
    static final byte[] MAGIC = "HBMXMSG1".getBytes(StandardCharsets.US_ASCII);
    static final int TRACK_VIDEO = 0;
    static final int TRACK_AUDIO = 1;

    private static final Set<String> _open = new HashSet<>();

    /** One sample of a track. */
    public static final class Sample {
        public final int track;
        public final boolean key;
        public final long ptsUs;
        public final byte[] data;

        Sample(int track, boolean key, long ptsUs, byte[] data) {
            this.track = track;
            this.key = key;
            this.ptsUs = ptsUs;
            this.data = data;
        }
    }

    public int width;
    public int height;
    public int frameRate;
    public int rotationDegrees;
    public int sampleRate;
    public int channelCount;
    public boolean live;
    public String colorFormat;
    public byte[] avcc;
    public byte[] esds;
    public String videoXid;
    public final List<Sample> samples = new ArrayList<>();
    /** The duration the end record gives, or -1 while the file is not finished. */
    public long durationUs = -1;

    public boolean isFinished() {
        return durationUs >= 0;
    }

    public List<Sample> track(int track) {
        List<Sample> out = new ArrayList<>();
        for (Sample s : samples) {
            if (s.track == track) {
                out.add(s);
            }
        }
        return out;
    }

    /** The span of the samples' timestamps, the duration of a file still being written. */
    public long sampleSpanUs() {
        long min = Long.MAX_VALUE;
        long max = Long.MIN_VALUE;
        for (Sample s : samples) {
            min = Math.min(min, s.ptsUs);
            max = Math.max(max, s.ptsUs);
        }
        return samples.isEmpty() ? 0 : max - min;
    }

    static synchronized void opened(String path) {
        _open.add(new File(path).getAbsolutePath());
    }

    static synchronized void closed(String path) {
        _open.remove(new File(path).getAbsolutePath());
        MessageFile.class.notifyAll();
    }

    /** True while a writer has the file open. */
    public static synchronized boolean isBeingWritten(String path) {
        return _open.contains(new File(path).getAbsolutePath());
    }

    /**
     * Waits until no writer has the file open (a transmission that overlaps a recording sends the file once it
     * is finished). Returns false if it is still open after the timeout.
     */
    public static synchronized boolean awaitWritten(String path, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        String key = new File(path).getAbsolutePath();
        while (_open.contains(key)) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return false;
            }
            MessageFile.class.wait(left);
        }
        return true;
    }

    /** Reads the file as far as it is written. Throws IOException if it is missing or not a message file. */
    public static MessageFile read(File file) throws IOException {
        MessageFile m = new MessageFile();
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            byte[] magic = new byte[MAGIC.length];
            in.readFully(magic);
            if (!java.util.Arrays.equals(magic, MAGIC)) {
                throw new IOException("not a message file: " + file);
            }
            while (true) {
                int tag = in.read();
                if (tag < 0) {
                    break;
                }
                try {
                    switch (tag) {
                        case 'H':
                            m.width = in.readInt();
                            m.height = in.readInt();
                            m.frameRate = in.readInt();
                            m.rotationDegrees = in.readInt();
                            m.sampleRate = in.readInt();
                            m.channelCount = in.readInt();
                            m.live = in.readByte() != 0;
                            m.colorFormat = in.readUTF();
                            break;
                        case 'A':
                            m.avcc = readBytes(in);
                            break;
                        case 'D':
                            m.esds = readBytes(in);
                            break;
                        case 'X':
                            m.videoXid = in.readUTF();
                            break;
                        case 'S': {
                            int track = in.readByte();
                            boolean key = in.readByte() != 0;
                            long pts = in.readLong();
                            m.samples.add(new Sample(track, key, pts, readBytes(in)));
                            break;
                        }
                        case 'E':
                            m.durationUs = in.readLong();
                            break;
                        default:
                            throw new IOException("bad record '" + (char) tag + "' in " + file);
                    }
                } catch (EOFException e) {
                    // a record still being written
                    break;
                }
            }
        }
        return m;
    }

    /**
     * Records ten seconds of a moving picture, at four frames a second, with the core's encoder and MP4 writer, as a
     * phone's camera does (the other phones of the start; the server stand-in's placeholders); returns its thumbnail.
     */
    public static byte[] record(File file, String vid) {
        int w = 160, h = 120, fps = 4;
        VideoSettings video = new VideoSettings(w, h, 500000, fps, ColorFormat.NV21, Rotation.ROTATE0);
        AudioSettings audio = new AudioSettings(44100, 64000, 1, false);
        H264EncoderIntf encoder = H264EncoderIntf.create(video);
        Mp4WriterIntf writer = Mp4WriterIntf.create(file.getPath(), false, video, audio, null);
        writer.setAvcc(encoder.getExtradata());
        writer.prepareForWriting();
        writer.startRecording(vid);
        for (int i = 0; i <= 10 * fps; i++) {
            byte[] frame = new byte[w * h * 3 / 2];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    frame[y * w + x] = (byte) ((x + y + i * 8) & 0xff);
                }
            }
            java.util.Arrays.fill(frame, w * h, frame.length, (byte) 128);
            writer.processEncodedData(encoder.encode(frame, i == 0, false), i * 1000000L / fps,
                    VideoTrackType.VIDEO, i == 0);
        }
        writer.finishWriting(false);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int l = (x + y) & 0xff;
                bitmap.setPixel(x, y, Color.rgb(l, l, l));
            }
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
        return jpeg.toByteArray();
    }

    private static byte[] readBytes(DataInputStream in) throws IOException {
        byte[] b = new byte[in.readInt()];
        in.readFully(b);
        return b;
    }
}
