/*
 * Shadow of the native core's video converter factory (VideoConverterIntf.create, a static native of
 * hbmx_android), over the stand-in's message files (MessageFile):
 * - convertToStandardMp4 writes the input's tracks to the output as one finished, non-live file;
 * - convertToAnimatedGif decodes the video and writes an animated GIF (javax.imageio's GIF writer, as Android
 *   has no GIF encoder). As the app calls it, (125, ORIGINAL, 5000, 2): a frame every 125 ms, over at most the
 *   first 5000 ms, at half the video's size;
 * - extractThumbFromAnimatedGif writes the GIF's first frame as a JPEG (Android's Bitmap encoder);
 * - firstFrame gives a video's first frame, from which the core makes a recording's thumbnail.
 * The watermark and audio-effect conversions have no callers and report NOT_IMPLEMENTED.
 */
package co.prisator.standin.media;

import android.graphics.Bitmap;

import co.prisator.hbmx.AudioEffect;
import co.prisator.hbmx.AudioSettings;
import co.prisator.hbmx.ColorFormat;
import co.prisator.hbmx.CropType;
import co.prisator.hbmx.ErrorCode;
import co.prisator.hbmx.Image;
import co.prisator.hbmx.Status;
import co.prisator.hbmx.VideoConverterIntf;
import co.prisator.hbmx.VideoSettings;
import co.prisator.hbmx.VideoTrackType;
import co.prisator.hbmx.VideoUtilsIntf;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.zip.DataFormatException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = VideoConverterIntf.class, isInAndroidSdk = false, callNativeMethodsByDefault = true)
public class ShadowVideoConverterIntf {
    @Implementation
    protected static VideoConverterIntf create(String inputPath, String outputPath) {
        return new Converter(inputPath, outputPath);
    }

    static Status status(ErrorCode code, String message) {
        return new Status(code, message, "VideoConverter.cpp", 0, new HashMap<>());
    }

    static final class Converter extends VideoConverterIntf {
        private final String _in;
        private final String _out;

        Converter(String in, String out) {
            _in = in;
            _out = out;
        }

        @Override
        public Status convertToStandardMp4() {
            MessageFile m;
            try {
                m = MessageFile.read(new File(_in));
            } catch (IOException e) {
                return status(ErrorCode.FILE_NOT_FOUND, e.toString());
            }
            ColorFormat color = ColorFormat.NONE;
            for (ColorFormat f : ColorFormat.values()) {
                if (f.name().equals(m.colorFormat)) {
                    color = f;
                }
            }
            ShadowMp4WriterIntf.Writer writer = new ShadowMp4WriterIntf.Writer(_out, false,
                    new VideoSettings(m.width, m.height, 0, m.frameRate, color,
                            VideoUtilsIntf.convertDegreesToRotation(m.rotationDegrees)),
                    new AudioSettings(m.sampleRate, 0, m.channelCount, true), null);
            Status status = writer.prepareForWriting();
            if (status == null && m.avcc != null) {
                status = writer.setAvcc(m.avcc);
            }
            if (status == null && m.esds != null) {
                status = writer.setEsds(m.esds);
            }
            if (status == null && m.videoXid != null) {
                writer.startRecording(m.videoXid);
            }
            for (MessageFile.Sample s : m.samples) {
                if (status != null) {
                    break;
                }
                status = writer.processEncodedData(s.data, s.ptsUs,
                        s.track == MessageFile.TRACK_VIDEO ? VideoTrackType.VIDEO : VideoTrackType.AUDIO, s.key);
            }
            Status finished = writer.finishWriting(false);
            return status != null ? status : finished;
        }

        @Override
        public Status convertToAnimatedGif(int frameIntervalMs, CropType cropType, int maxDurationMs, int scaleDown) {
            MessageFile m;
            try {
                m = MessageFile.read(new File(_in));
            } catch (IOException e) {
                return status(ErrorCode.FILE_NOT_FOUND, e.toString());
            }
            if (m.width <= 0 || m.height <= 0 || frameIntervalMs <= 0) {
                return status(ErrorCode.INVALID_PARAMETER, "size " + m.width + "x" + m.height + ", interval "
                        + frameIntervalMs);
            }
            int scale = Math.max(1, scaleDown);
            List<BufferedImage> frames = new ArrayList<>();
            byte[] frame = null;
            long firstPts = -1;
            long nextFrameMs = 0;
            try {
                for (MessageFile.Sample s : m.track(MessageFile.TRACK_VIDEO)) {
                    if (firstPts < 0) {
                        firstPts = s.ptsUs;
                    }
                    long atMs = (s.ptsUs - firstPts) / 1000;
                    if (atMs > maxDurationMs) {
                        break;
                    }
                    frame = PlainVideoCodec.decode(s.data, frame);
                    if (atMs >= nextFrameMs) {
                        frames.add(toImage(frame, m, scale));
                        nextFrameMs = (atMs / frameIntervalMs + 1) * frameIntervalMs;
                    }
                }
            } catch (DataFormatException e) {
                return status(ErrorCode.INVALID_DATA_FORMAT, e.getMessage());
            }
            if (frames.isEmpty()) {
                return status(ErrorCode.FILE_TOO_SMALL, "no video frames in " + _in);
            }
            try {
                writeGif(frames, frameIntervalMs, new File(_out));
            } catch (IOException e) {
                return status(ErrorCode.GIF_INITIALIZATION_FAILED, e.toString());
            }
            return null;
        }

        @Override
        public Status extractThumbFromAnimatedGif() {
            BufferedImage first;
            try {
                first = ImageIO.read(new File(_in));
            } catch (IOException e) {
                return status(ErrorCode.FILE_NOT_FOUND, e.toString());
            }
            if (first == null) {
                return status(ErrorCode.INVALID_DATA_FORMAT, "not an image: " + _in);
            }
            int w = first.getWidth();
            int h = first.getHeight();
            int[] argb = first.getRGB(0, 0, w, h, null, 0, w);
            Bitmap bitmap = Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
            try (OutputStream out = new FileOutputStream(_out)) {
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                    return status(ErrorCode.UNKNOWN_ERROR, "JPEG encoding failed");
                }
            } catch (IOException e) {
                return status(ErrorCode.FILE_NOT_FOUND, e.toString());
            }
            return null;
        }

        @Override
        public Status addWatermarkToVideo(Image watermarkImage, int videoWidth, int videoHeight, int paddingSide,
                                          int paddingBot) {
            return status(ErrorCode.NOT_IMPLEMENTED, "addWatermarkToVideo");
        }

        @Override
        public Status addWatermarkToAnimatedGif(Image watermarkImage, int videoWidth, int videoHeight,
                                                int paddingSide, int paddingBot) {
            return status(ErrorCode.NOT_IMPLEMENTED, "addWatermarkToAnimatedGif");
        }

        @Override
        public Status applyAudioEffect(AudioEffect audioEffect) {
            return status(ErrorCode.NOT_IMPLEMENTED, "applyAudioEffect");
        }

        @Override
        public Status convertToMp4AudioWithEffect(AudioEffect audioEffect) {
            return status(ErrorCode.NOT_IMPLEMENTED, "convertToMp4AudioWithEffect");
        }
    }

    /** The first video frame of a message file as an RGB image (the core's thumbnails), or null when it has none. */
    public static BufferedImage firstFrame(String path) throws IOException, DataFormatException {
        MessageFile m = MessageFile.read(new File(path));
        List<MessageFile.Sample> video = m.track(MessageFile.TRACK_VIDEO);
        if (video.isEmpty() || m.width <= 0 || m.height <= 0) {
            return null;
        }
        return toImage(PlainVideoCodec.decode(video.get(0).data, null), m, 1);
    }

    /** A YUV 4:2:0 frame (planar, NV12 or NV21, as the file's color format says) as an RGB image, scaled down. */
    static BufferedImage toImage(byte[] yuv, MessageFile m, int scale) {
        int w = m.width;
        int h = m.height;
        int ow = Math.max(1, w / scale);
        int oh = Math.max(1, h / scale);
        BufferedImage image = new BufferedImage(ow, oh, BufferedImage.TYPE_INT_RGB);
        String format = m.colorFormat == null ? "" : m.colorFormat;
        int frameSize = w * h;
        for (int oy = 0; oy < oh; oy++) {
            for (int ox = 0; ox < ow; ox++) {
                int x = ox * scale;
                int y = oy * scale;
                int luma = yuv[y * w + x] & 0xFF;
                int u;
                int v;
                int c = (y / 2) * (w / 2) + x / 2;
                if (format.equals("NV12") || format.equals("NV21")) {
                    int pair = frameSize + (y / 2) * w + (x / 2) * 2;
                    boolean uFirst = format.equals("NV12");
                    u = yuv[uFirst ? pair : pair + 1] & 0xFF;
                    v = yuv[uFirst ? pair + 1 : pair] & 0xFF;
                } else {
                    u = yuv[frameSize + c] & 0xFF;
                    v = yuv[frameSize + frameSize / 4 + c] & 0xFF;
                }
                image.setRGB(ox, oy, rgb(luma, u, v));
            }
        }
        return image;
    }

    private static int rgb(int y, int u, int v) {
        double yy = y;
        double uu = u - 128;
        double vv = v - 128;
        int r = clamp(yy + 1.402 * vv);
        int g = clamp(yy - 0.344136 * uu - 0.714136 * vv);
        int b = clamp(yy + 1.772 * uu);
        return (r << 16) | (g << 8) | b;
    }

    private static int clamp(double c) {
        return (int) Math.max(0, Math.min(255, Math.round(c)));
    }

    /** An animated GIF, looping, each frame shown for the interval. */
    static void writeGif(List<BufferedImage> frames, int frameIntervalMs, File out) throws IOException {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        out.delete();
        try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
            writer.setOutput(ios);
            writer.prepareWriteSequence(null);
            for (BufferedImage frame : frames) {
                ImageWriteParam param = writer.getDefaultWriteParam();
                IIOMetadata meta = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(frame),
                        param);
                String name = meta.getNativeMetadataFormatName();
                IIOMetadataNode root = (IIOMetadataNode) meta.getAsTree(name);
                IIOMetadataNode control = child(root, "GraphicControlExtension");
                control.setAttribute("disposalMethod", "none");
                control.setAttribute("userInputFlag", "FALSE");
                control.setAttribute("transparentColorFlag", "FALSE");
                control.setAttribute("delayTime", Integer.toString(Math.max(1, frameIntervalMs / 10)));
                control.setAttribute("transparentColorIndex", "0");
                IIOMetadataNode app = new IIOMetadataNode("ApplicationExtension");
                app.setAttribute("applicationID", "NETSCAPE");
                app.setAttribute("authenticationCode", "2.0");
                app.setUserObject(new byte[] {1, 0, 0});
                child(root, "ApplicationExtensions").appendChild(app);
                meta.setFromTree(name, root);
                writer.writeToSequence(new IIOImage(frame, null, meta), param);
            }
            writer.endWriteSequence();
        } finally {
            writer.dispose();
        }
    }

    private static IIOMetadataNode child(IIOMetadataNode root, String name) {
        for (int i = 0; i < root.getLength(); i++) {
            if (root.item(i).getNodeName().equalsIgnoreCase(name)) {
                return (IIOMetadataNode) root.item(i);
            }
        }
        IIOMetadataNode node = new IIOMetadataNode(name);
        root.appendChild(node);
        return node;
    }
}
