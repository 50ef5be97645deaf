/*
 * A Codec over the core's H.264 encoder, used where no hardware encoder takes the camera's frames.
 * It takes planar YUV 4:2:0 frames (color format 19). Each queued frame is encoded at once on the
 * calling thread and its output kept until the caller releases it; a key frame is forced on the
 * first frame and then once every key frame interval of the format. The codec data is the
 * encoder's extradata, ready as soon as the format is set.
 */
package co.prisator.common.video.codec;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import co.prisator.common.video.VideoQualityProfile;
import co.prisator.hbmx.H264EncoderIntf;
import co.prisator.hbmx.Hbmx;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.LinkedList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SoftwareVideoEncoder implements Codec {
    private static final Logger Log = LoggerFactory.getLogger(SoftwareVideoEncoder.class);

    private static final String NAME = "hbmx.h264.encoder";

    private MediaFormat _format;
    private H264EncoderIntf _encoder;
    private CodecOption _option;
    private byte[] _inputData;
    private ByteBuffer _inputBuffer;
    private final LinkedList<Frame> _outputFrames = new LinkedList<>();
    private int _keyFrameInterval;
    private long _frameCount;
    private boolean _endOfStream;

    /**
     * The input color format, planar YUV 4:2:0.
     */
    @Override
    public int getColorFormat() {
        return MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
    }

    /**
     * Creates the core encoder for the format's size and rates and its option, which carries the
     * encoder's extradata.
     */
    @Override
    public void setFormat(MediaFormat format) {
        _format = format;
        final int width = format.getInteger(MediaFormat.KEY_WIDTH);
        final int height = format.getInteger(MediaFormat.KEY_HEIGHT);
        final int frameRate = format.containsKey(MediaFormat.KEY_FRAME_RATE) ? format.getInteger(MediaFormat.KEY_FRAME_RATE) : 0;
        final int bitRate = format.containsKey(MediaFormat.KEY_BIT_RATE) ? format.getInteger(MediaFormat.KEY_BIT_RATE) : 0;
        final int keyFrameSeconds = format.containsKey(MediaFormat.KEY_I_FRAME_INTERVAL) ? format.getInteger(MediaFormat.KEY_I_FRAME_INTERVAL) : 0;
        _keyFrameInterval = Math.max(1, frameRate * keyFrameSeconds);

        MediaFormat encoderFormat = CodecFactory.buildVideoFormat(width, height, frameRate, bitRate, getColorFormat());
        _encoder = H264EncoderIntf.create(Hbmx.videoSettingsForFormat(encoderFormat, 0));

        _option = new CodecOption(NAME, getColorFormat(), true);
        _option.setVideoProfile(new VideoQualityProfile(width, height, frameRate, bitRate, 0, 0));
        _option.setData(_encoder.getExtradata());

        _inputData = new byte[width * height * 3 / 2];
        _inputBuffer = ByteBuffer.wrap(_inputData);
    }

    public CodecOption getOption() {
        return _option;
    }

    /**
     * The encoder's settings come from the format alone; the option only has to exist.
     */
    @Override
    public void configureCodecOption(CodecOption option) throws IllegalStateException {
        if (_encoder == null) {
            throw new IllegalStateException("No format set before configuring " + option);
        }
        Log.debug("Software encoder configured for option " + option);
    }

    @Override
    public void start() {
        _frameCount = 0;
        _endOfStream = false;
        synchronized (_outputFrames) {
            _outputFrames.clear();
        }
    }

    @Override
    public void stop() {
        _endOfStream = true;
    }

    @Override
    public void cleanup() {
        _encoder = null;
        synchronized (_outputFrames) {
            _outputFrames.clear();
        }
    }

    /**
     * A frame-sized buffer; it is free again as soon as queueSample returns.
     */
    @Override
    public ByteBuffer getNextInputBuffer(Frame frame) {
        if (_endOfStream) {
            return null;
        }
        ((Buffer) _inputBuffer).clear();
        return _inputBuffer;
    }

    /**
     * Encodes the frame in the input buffer. An encoder that holds the frame back returns no
     * bytes, and then no output frame is made.
     */
    @Override
    public void queueSample(int sampleSize, long presentationTimeUS, int flags) {
        if (sampleSize <= 0 || _encoder == null) {
            return;
        }
        byte[] image = _inputData;
        if (sampleSize != _inputData.length) {
            image = new byte[sampleSize];
            System.arraycopy(_inputData, 0, image, 0, Math.min(sampleSize, _inputData.length));
        }

        final boolean keyFrame = _frameCount % _keyFrameInterval == 0;
        _frameCount++;
        byte[] encoded = _encoder.encode(image, keyFrame, false);
        if (encoded == null || encoded.length == 0) {
            return;
        }

        Frame frame = new Frame();
        frame.buffer = ByteBuffer.wrap(encoded);
        frame.size = encoded.length;
        frame.type = keyFrame ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
        frame.flags = frame.type;
        frame.presentationTimeUs = presentationTimeUS;
        synchronized (_outputFrames) {
            _outputFrames.addLast(frame);
        }
    }

    @Override
    public Frame getNextOutputBuffer() throws InterruptedException {
        synchronized (_outputFrames) {
            return _outputFrames.peekFirst();
        }
    }

    @Override
    public void releaseOutputBuffer() throws InterruptedException {
        synchronized (_outputFrames) {
            _outputFrames.pollFirst();
        }
    }

    @Override
    public void reportEndOfStream() {
        _endOfStream = true;
    }

    /**
     * True once the end of the stream was reported and every encoded frame was taken.
     */
    @Override
    public boolean flushed() {
        synchronized (_outputFrames) {
            return _endOfStream && _outputFrames.isEmpty();
        }
    }

    @Override
    public byte[] getCodecData() {
        return _option != null ? _option.getData() : null;
    }

    @Override
    public String getName() {
        return NAME;
    }
}
