/*
 * A Codec over the platform's MediaCodec. setMimeType and setIsEncoder say which codecs
 * getValidCodecs lists; setFormat and configureCodecOption create and configure the named codec.
 * At most one input buffer and one output buffer are held at a time: getNextInputBuffer dequeues
 * one that queueSample or reportEndOfStream hands back, getNextOutputBuffer dequeues one that
 * releaseOutputBuffer hands back. The codec config data comes from the option (saved when the
 * codecs were probed) or from the codec's own config output or output format.
 */
package co.prisator.common.video.codec;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TargetApi(16)
public class HardwareCodec implements Codec {
    private static final Logger Log = LoggerFactory.getLogger(HardwareCodec.class);

    // Wait for a buffer when the caller gives no timeout
    private static final long DEFAULT_TIMEOUT_US = 10000L;

    /* package */ String _name;
    private boolean _isEncoder;
    private String _mimeType;
    protected MediaFormat _format;
    private int _colorFormat;
    protected MediaCodec _codec;
    private byte[] _codecData;
    private boolean _started;
    private volatile boolean _flushed;

    private int _inputBufferIndex = -1;
    private int _outputBufferIndex = -1;
    private Frame _outputFrame;
    private final MediaCodec.BufferInfo _bufferInfo = new MediaCodec.BufferInfo();

    public void setIsEncoder(boolean isEncoder) {
        _isEncoder = isEncoder;
    }

    public boolean isEncoder() {
        return _isEncoder;
    }

    public void setMimeType(String mimeType) {
        _mimeType = mimeType;
    }

    /**
     * The platform's codecs of this direction that handle the mime type, in platform order. A video
     * encoder gets one option for each input color format it shares with ImageFormatConverter;
     * other codecs get one option with color format 0.
     */
    public CodecOption[] getValidCodecs() {
        ArrayList<CodecOption> options = new ArrayList<>();
        for (MediaCodecInfo info : getCodecInfos()) {
            if (info.isEncoder() != _isEncoder || !supportsType(info, _mimeType)) {
                continue;
            }

            if (_isEncoder && _mimeType.startsWith("video/")) {
                int[] colorFormats;
                try {
                    colorFormats = info.getCapabilitiesForType(_mimeType).colorFormats;
                } catch (IllegalArgumentException e) {
                    Log.warn("No capabilities of " + info.getName() + " for " + _mimeType, e);
                    continue;
                }
                for (int colorFormat : colorFormats) {
                    if (isConvertible(colorFormat)) {
                        options.add(new CodecOption(info.getName(), colorFormat, true));
                    }
                }
            } else {
                options.add(new CodecOption(info.getName(), 0, _isEncoder));
            }
        }
        return options.toArray(new CodecOption[options.size()]);
    }

    @Override
    public void setFormat(MediaFormat format) {
        _format = format;
        _mimeType = format.getString(MediaFormat.KEY_MIME);
        _colorFormat = format.containsKey(MediaFormat.KEY_COLOR_FORMAT) ? format.getInteger(MediaFormat.KEY_COLOR_FORMAT) : 0;
    }

    /**
     * Creates the codec the option names and configures it with the format set before.
     */
    @Override
    public void configureCodecOption(CodecOption option) throws IllegalStateException {
        if (_format == null) {
            throw new IllegalStateException("No format set before configuring " + option);
        }
        if (option == null) {
            throw new IllegalStateException("No codec option for " + _mimeType);
        }

        try {
            _codec = MediaCodec.createByCodecName(option.getName());
        } catch (IOException | IllegalArgumentException e) {
            throw new IllegalStateException("Cannot create codec " + option.getName(), e);
        }
        _name = option.getName();
        _codecData = option.getData();
        try {
            _codec.configure(_format, null, null, _isEncoder ? MediaCodec.CONFIGURE_FLAG_ENCODE : 0);
        } catch (RuntimeException e) {
            _codec.release();
            _codec = null;
            throw new IllegalStateException("Cannot configure codec " + option.getName() + " with " + _format, e);
        }
    }

    @Override
    public void start() {
        _inputBufferIndex = -1;
        _outputBufferIndex = -1;
        _outputFrame = null;
        _flushed = false;
        _codec.start();
        _started = true;
    }

    @Override
    public void stop() {
        if (_codec != null && _started) {
            _started = false;
            try {
                _codec.stop();
            } catch (IllegalStateException e) {
                Log.warn("Failed to stop codec " + _name, e);
            }
        }
    }

    @Override
    public void cleanup() {
        if (_codec != null) {
            _codec.release();
            _codec = null;
        }
    }

    @Override
    public ByteBuffer getNextInputBuffer(Frame frame) {
        return getNextInputBuffer(DEFAULT_TIMEOUT_US);
    }

    /**
     * Returns the held input buffer, cleared, or null when none frees up within timeoutUs.
     */
    public ByteBuffer getNextInputBuffer(long timeoutUs) {
        if (_inputBufferIndex < 0) {
            _inputBufferIndex = _codec.dequeueInputBuffer(timeoutUs);
            if (_inputBufferIndex < 0) {
                return null;
            }
        }

        ByteBuffer buffer = Build.VERSION.SDK_INT >= 21
                ? _codec.getInputBuffer(_inputBufferIndex)
                : _codec.getInputBuffers()[_inputBufferIndex];
        ((Buffer) buffer).clear();
        return buffer;
    }

    @Override
    public void queueSample(int sampleSize, long presentationTimeUS, int flags) {
        if (_inputBufferIndex < 0) {
            throw new IllegalStateException("No input buffer held by " + _name);
        }
        _codec.queueInputBuffer(_inputBufferIndex, 0, sampleSize, presentationTimeUS, flags);
        _inputBufferIndex = -1;
    }

    /**
     * Returns the held output frame, the next one the codec gives within the default timeout, or
     * null. The frame's type holds its key frame and codec config flags; its buffer covers just the
     * frame's bytes. An empty end-of-stream buffer is handed back at once, leaving flushed() true.
     */
    @Override
    public Frame getNextOutputBuffer() throws InterruptedException {
        if (_outputFrame != null) {
            return _outputFrame;
        }

        int index = _codec.dequeueOutputBuffer(_bufferInfo, DEFAULT_TIMEOUT_US);
        if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            readCodecDataFromFormat(_codec.getOutputFormat());
            return null;
        }
        if (index < 0) {
            return null;
        }

        if ((_bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            _flushed = true;
            if (_bufferInfo.size == 0) {
                _codec.releaseOutputBuffer(index, false);
                return null;
            }
        }

        ByteBuffer buffer = Build.VERSION.SDK_INT >= 21
                ? _codec.getOutputBuffer(index)
                : _codec.getOutputBuffers()[index];
        ((Buffer) buffer).limit(_bufferInfo.offset + _bufferInfo.size);
        ((Buffer) buffer).position(_bufferInfo.offset);

        Frame frame = new Frame();
        frame.buffer = buffer.slice();
        frame.size = _bufferInfo.size;
        frame.flags = _bufferInfo.flags;
        frame.type = _bufferInfo.flags & (MediaCodec.BUFFER_FLAG_KEY_FRAME | MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
        frame.presentationTimeUs = _bufferInfo.presentationTimeUs;

        if (frame.type == MediaCodec.BUFFER_FLAG_CODEC_CONFIG && _codecData == null) {
            _codecData = new byte[frame.size];
            frame.buffer.get(_codecData);
            ((Buffer) frame.buffer).rewind();
        }

        _outputBufferIndex = index;
        _outputFrame = frame;
        return frame;
    }

    @Override
    public void releaseOutputBuffer() throws InterruptedException {
        if (_outputBufferIndex >= 0) {
            _codec.releaseOutputBuffer(_outputBufferIndex, false);
        }
        _outputBufferIndex = -1;
        _outputFrame = null;
    }

    /**
     * Queues the held input buffer, or the next free one, empty with the end-of-stream flag.
     */
    @Override
    public void reportEndOfStream() {
        if (_inputBufferIndex < 0) {
            _inputBufferIndex = _codec.dequeueInputBuffer(DEFAULT_TIMEOUT_US);
            if (_inputBufferIndex < 0) {
                throw new IllegalStateException("No input buffer for end of stream on " + _name);
            }
        }
        queueSample(0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }

    @Override
    public boolean flushed() {
        return _flushed;
    }

    @Override
    public byte[] getCodecData() {
        return _codecData;
    }

    @Override
    public int getColorFormat() {
        return _colorFormat;
    }

    @Override
    public String getName() {
        return _name;
    }

    /**
     * Joins csd-0 and csd-1 of the output format into the codec data when none is known yet.
     */
    private void readCodecDataFromFormat(MediaFormat format) {
        if (_codecData != null || !format.containsKey("csd-0")) {
            return;
        }
        ByteBuffer csd0 = format.getByteBuffer("csd-0");
        ByteBuffer csd1 = format.containsKey("csd-1") ? format.getByteBuffer("csd-1") : null;
        byte[] data = new byte[csd0.remaining() + (csd1 != null ? csd1.remaining() : 0)];
        csd0.duplicate().get(data, 0, csd0.remaining());
        if (csd1 != null) {
            csd1.duplicate().get(data, csd0.remaining(), csd1.remaining());
        }
        _codecData = data;
    }

    private static boolean isConvertible(int colorFormat) {
        for (int format : ImageFormatConverter.SUPPORTED_COLOR_FORMATS) {
            if (format == colorFormat) {
                return true;
            }
        }
        return false;
    }

    private static boolean supportsType(MediaCodecInfo info, String type) {
        for (String supported : info.getSupportedTypes()) {
            if (supported.equalsIgnoreCase(type)) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("deprecation")
    private static MediaCodecInfo[] getCodecInfos() {
        if (Build.VERSION.SDK_INT >= 21) {
            return new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos();
        }
        MediaCodecInfo[] infos = new MediaCodecInfo[MediaCodecList.getCodecCount()];
        for (int i = 0; i < infos.length; i++) {
            infos[i] = MediaCodecList.getCodecInfoAt(i);
        }
        return infos;
    }
}
