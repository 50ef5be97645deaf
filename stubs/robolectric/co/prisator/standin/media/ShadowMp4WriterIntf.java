/*
 * Shadow of the native core's MP4 writer factory (Mp4WriterIntf.create, a static native of hbmx_android): a
 * writer of the stand-in's message file (MessageFile) at the given path. Each call appends its record and
 * flushes, so the file can be read while it grows; finishWriting closes it with the duration of the samples.
 * A recording that holds no video key frame can't be played, and finishes as FILE_TOO_SMALL; a failed write
 * is reported as a Status (and to the delegate). A finished recording gets its thumbnails from the core.
 */
package co.prisator.standin.media;

import co.prisator.hbmx.AudioSettings;
import co.prisator.hbmx.ErrorCode;
import co.prisator.hbmx.Mp4WriterDelegateIntf;
import co.prisator.hbmx.Mp4WriterIntf;
import co.prisator.hbmx.Rotation;
import co.prisator.hbmx.Status;
import co.prisator.hbmx.VideoSettings;
import co.prisator.hbmx.VideoTrackType;
import co.prisator.standin.core.HbmxCore;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = Mp4WriterIntf.class, isInAndroidSdk = false, callNativeMethodsByDefault = true)
public class ShadowMp4WriterIntf {
    @Implementation
    protected static Mp4WriterIntf create(String path, boolean isLive, VideoSettings videoConfig,
                                          AudioSettings audioConfig, Mp4WriterDelegateIntf delegate) {
        Writer writer = new Writer(path, isLive, videoConfig, audioConfig, delegate);
        writer._recording = true;
        return writer;
    }

    static Status status(ErrorCode code, String message) {
        return new Status(code, message, "Mp4Writer.cpp", 0, new HashMap<>());
    }

    static int degrees(Rotation rotation) {
        if (rotation == null) {
            return 0;
        }
        switch (rotation) {
            case ROTATE90:
                return 90;
            case ROTATE180:
                return 180;
            case ROTATE270:
                return 270;
            default:
                return 0;
        }
    }

    static final class Writer extends Mp4WriterIntf {
        private final String _path;
        private final boolean _live;
        private final VideoSettings _video;
        private final AudioSettings _audio;
        private final Mp4WriterDelegateIntf _delegate;
        private DataOutputStream _out;
        private boolean _finished;
        private boolean _hasKeyFrame;
        /** A recording (not a conversion's output): once written, the core makes its thumbnails. */
        private boolean _recording;
        private String _xid;
        private long _minPts = Long.MAX_VALUE;
        private long _maxPts = Long.MIN_VALUE;

        Writer(String path, boolean live, VideoSettings video, AudioSettings audio, Mp4WriterDelegateIntf delegate) {
            _path = path;
            _live = live;
            _video = video;
            _audio = audio;
            _delegate = delegate;
        }

        private interface Record {
            void write(DataOutputStream out) throws IOException;
        }

        private synchronized Status append(Record record) {
            if (_finished) {
                return status(ErrorCode.INVALID_REQUEST, "writer finished: " + _path);
            }
            try {
                if (_out == null) {
                    open();
                }
                record.write(_out);
                _out.flush();
                return null;
            } catch (IOException e) {
                Status status = status(ErrorCode.INSUFFICIENT_FREE_SPACE, e.toString());
                if (_delegate != null) {
                    _delegate.onError(status);
                }
                return status;
            }
        }

        private void open() throws IOException {
            File file = new File(_path);
            _out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
            MessageFile.opened(_path);
            _out.write(MessageFile.MAGIC);
            _out.writeByte('H');
            _out.writeInt(_video.getWidth());
            _out.writeInt(_video.getHeight());
            _out.writeInt(_video.getFrameRate());
            _out.writeInt(degrees(_video.getRotation()));
            _out.writeInt(_audio.getSampleRate());
            _out.writeInt(_audio.getChannelCount());
            _out.writeByte(_live ? 1 : 0);
            _out.writeUTF(String.valueOf(_video.getColorFormat()));
        }

        @Override
        public Status prepareForWriting() {
            return append(out -> { });
        }

        @Override
        public Status setAvcc(byte[] buffer) {
            if (buffer == null) {
                return status(ErrorCode.INVALID_PARAMETER, "no avcC");
            }
            return append(out -> {
                out.writeByte('A');
                out.writeInt(buffer.length);
                out.write(buffer);
            });
        }

        @Override
        public Status setEsds(byte[] buffer) {
            if (buffer == null) {
                return status(ErrorCode.INVALID_PARAMETER, "no esds");
            }
            return append(out -> {
                out.writeByte('D');
                out.writeInt(buffer.length);
                out.write(buffer);
            });
        }

        @Override
        public void startRecording(String videoXid) {
            _xid = videoXid;
            append(out -> {
                out.writeByte('X');
                out.writeUTF(videoXid);
            });
        }

        @Override
        public Status processEncodedData(byte[] encodedData, long timestamp, VideoTrackType type, boolean isKeyFrame) {
            Status status = append(out -> {
                out.writeByte('S');
                out.writeByte(type == VideoTrackType.VIDEO ? MessageFile.TRACK_VIDEO : MessageFile.TRACK_AUDIO);
                out.writeByte(isKeyFrame ? 1 : 0);
                out.writeLong(timestamp);
                out.writeInt(encodedData.length);
                out.write(encodedData);
            });
            if (status == null) {
                synchronized (this) {
                    _minPts = Math.min(_minPts, timestamp);
                    _maxPts = Math.max(_maxPts, timestamp);
                    _hasKeyFrame |= type == VideoTrackType.VIDEO && isKeyFrame;
                }
            }
            return status;
        }

        @Override
        public Status finishWriting(boolean waitAndNotify) {
            Status status;
            synchronized (this) {
                if (_finished) {
                    return null;
                }
                final long duration = _maxPts >= _minPts ? _maxPts - _minPts : 0;
                status = append(out -> {
                    out.writeByte('E');
                    out.writeLong(duration);
                });
                _finished = true;
                close();
            }
            if (status == null && !_hasKeyFrame) {
                return status(ErrorCode.FILE_TOO_SMALL, "no video frames in " + _path);
            }
            if (status == null && _recording) {
                HbmxCore.get().recordingFinished(_xid, _path);
            }
            return status;
        }

        @Override
        public void discard() {
            synchronized (this) {
                _finished = true;
                close();
            }
            new File(_path).delete();
        }

        private void close() {
            if (_out != null) {
                try {
                    _out.close();
                } catch (IOException e) {
                    // the records were flushed as they were written
                }
                _out = null;
            }
            MessageFile.closed(_path);
        }
    }
}
