/*
 * Shadow of the native core's video player factory (VideoPlayerIntf.create, a static native of hbmx_android):
 * a player of the stand-in's message files (MessageFile) on the main looper's clock. Playing decodes the video
 * samples as their time comes and reports position, duration, state and stalls to the callback, on the main
 * thread, as the core does; a resume after a pause is reported as a start. A file still being written stalls
 * (BUFFERING) when playback catches up with it; a message file not yet on the phone is downloaded through the
 * core's transmission manager first (stalled as WAITING_FOR_CONTENT). Playback finishes at the file's end or on
 * stop; a missing or unreadable file finishes as CONTENT_UNAVAILABLE. Nothing is drawn: the GL view is only
 * configured with the video's settings.
 */
package co.prisator.standin.media;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import co.prisator.hbmx.AudioEffect;
import co.prisator.hbmx.ColorFormat;
import co.prisator.hbmx.ErrorCode;
import co.prisator.hbmx.GLViewIntf;
import co.prisator.hbmx.PlayerStallType;
import co.prisator.hbmx.Status;
import co.prisator.hbmx.VideoPlaybackState;
import co.prisator.hbmx.VideoPlayerCallbackIntf;
import co.prisator.hbmx.VideoPlayerIntf;
import co.prisator.hbmx.VideoPlayerProgressIntf;
import co.prisator.hbmx.VideoSettings;
import co.prisator.hbmx.VideoUtilsIntf;
import co.prisator.hbmx.mp.ApplicationIntf;
import co.prisator.hbmx.mp.DownloadRequest;
import co.prisator.hbmx.mp.MessageIntf;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.zip.DataFormatException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = VideoPlayerIntf.class, isInAndroidSdk = false, callNativeMethodsByDefault = true)
public class ShadowVideoPlayerIntf {
    @Implementation
    protected static VideoPlayerIntf create(GLViewIntf glView, VideoPlayerCallbackIntf videoPlayerCallback) {
        return new Player(glView, videoPlayerCallback);
    }

    static final class Player extends VideoPlayerIntf {
        private static final long DEFAULT_FRAME_MS = 33;

        private final Handler _main = new Handler(Looper.getMainLooper());
        private final GLViewIntf _glView;
        private final VideoPlayerCallbackIntf _cb;
        private final Runnable _tick = this::tick;
        private VideoPlayerProgressIntf _progress;
        private AudioEffect _audioEffect = AudioEffect.NONE;
        private boolean _repeat;

        private String _path;
        private DownloadRequest _request;
        private boolean _needsDownload;
        private boolean _downloading;
        private int _generation;

        private MessageFile _file;
        private VideoPlaybackState _state = VideoPlaybackState.STOPPED;
        private PlayerStallType _stall = PlayerStallType.NONE;
        private boolean _playWhenLoaded;
        private double _position;
        private long _clockStart;
        private double _positionAtClockStart;
        private double _speed = 1.0;
        private int _nextVideoSample;
        private byte[] _frame;

        Player(GLViewIntf glView, VideoPlayerCallbackIntf cb) {
            _glView = glView;
            _cb = cb;
        }

        private void post(Runnable r) {
            _main.post(r);
        }

        @Override
        public void setProgressIntf(VideoPlayerProgressIntf progressIntf) {
            _progress = progressIntf;
        }

        @Override
        public void setTransmission(DownloadRequest downloadRequest, MessageIntf message, boolean needsDownload) {
            unload();
            _request = downloadRequest;
            _path = downloadRequest.getPath();
            _needsDownload = needsDownload;
        }

        @Override
        public void setFile(String file) {
            unload();
            _request = null;
            _path = file;
            _needsDownload = false;
        }

        @Override
        public void preload() {
            _playWhenLoaded = false;
            load();
        }

        @Override
        public void play() {
            _playWhenLoaded = true;
            if (_file == null) {
                load();
            } else if (_state != VideoPlaybackState.PLAYING) {
                // a resume is reported as a start: the loaded file is buffered, and it plays
                post(_cb::playerBufferingComplete);
                startPlaying();
            }
        }

        @Override
        public void playFromBeginning() {
            _position = 0;
            _nextVideoSample = 0;
            _frame = null;
            if (_state == VideoPlaybackState.PLAYING) {
                rebaseClock();
                post(() -> _cb.playerDidUpdatePosition(0));
            }
            play();
        }

        @Override
        public void pause() {
            _playWhenLoaded = false;
            if (_state != VideoPlaybackState.PLAYING) {
                return;
            }
            _position = clockPosition();
            _main.removeCallbacks(_tick);
            setState(VideoPlaybackState.PAUSED);
            if (_progress != null) {
                _progress.pause();
            }
        }

        @Override
        public void stop() {
            boolean loaded = _file != null || _downloading;
            unload();
            if (loaded) {
                finish(null);
            }
        }

        @Override
        public double getDuration() {
            return _file == null ? 0 : durationSeconds();
        }

        @Override
        public double getPosition() {
            return _state == VideoPlaybackState.PLAYING ? clockPosition() : _position;
        }

        @Override
        public void setPosition(double position) {
            _position = Math.max(0, Math.min(position, getDuration()));
            _nextVideoSample = 0;
            _frame = null;
            rebaseClock();
            final double reported = _position;
            post(() -> _cb.playerDidUpdatePosition(reported));
        }

        @Override
        public void fastForward(boolean fastForward) {
            _position = getPosition();
            _speed = fastForward ? 2.0 : 1.0;
            rebaseClock();
            post(() -> _cb.playerFastForwardStateChanged(fastForward));
        }

        @Override
        public void setAudioEffect(AudioEffect audioEffect) {
            _audioEffect = audioEffect;
        }

        @Override
        public AudioEffect getAudioEffect() {
            return _audioEffect;
        }

        @Override
        public void setRepeat(boolean repeat) {
            _repeat = repeat;
        }

        @Override
        public String getContentUrl() {
            return _path;
        }

        @Override
        public boolean isWaitingOnUpload() {
            return _path != null && MessageFile.isBeingWritten(_path);
        }

        // LOADING

        private void load() {
            if (_path == null || _downloading) {
                return;
            }
            File file = new File(_path);
            if (!file.isFile() && _needsDownload && _request != null) {
                download();
                return;
            }
            try {
                _file = MessageFile.read(file);
            } catch (IOException e) {
                finish(new Status(ErrorCode.CONTENT_UNAVAILABLE, e.toString(), "VideoPlayer.cpp", 0, new HashMap<>()));
                return;
            }
            _position = 0;
            _nextVideoSample = 0;
            _frame = null;
            if (_glView != null) {
                _glView.configure(new VideoSettings(_file.width, _file.height, 0, _file.frameRate, ColorFormat.NONE,
                        VideoUtilsIntf.convertDegreesToRotation(_file.rotationDegrees)));
            }
            final double duration = durationSeconds();
            post(() -> {
                _cb.playerDidUpdateRecordedDuration(duration);
                _cb.playerDidUpdateBufferingProgress(100);
                _cb.playerBufferingComplete();
            });
            setStall(PlayerStallType.NONE);
            if (_playWhenLoaded) {
                startPlaying();
            }
        }

        private void download() {
            _downloading = true;
            final int generation = _generation;
            setStall(PlayerStallType.WAITING_FOR_CONTENT);
            ApplicationIntf.getTransmissionManager().download(_request, status -> post(() -> {
                if (generation != _generation) {
                    return;
                }
                _downloading = false;
                _needsDownload = false;
                if (status != null) {
                    finish(new Status(ErrorCode.CONTENT_UNAVAILABLE, status.getMessage(), "VideoPlayer.cpp", 0,
                            new HashMap<>()));
                } else {
                    load();
                }
            }));
        }

        private void unload() {
            _generation++;
            _main.removeCallbacks(_tick);
            _downloading = false;
            _file = null;
            _playWhenLoaded = false;
        }

        // PLAYING

        private void startPlaying() {
            rebaseClock();
            setState(VideoPlaybackState.PLAYING);
            if (_progress != null) {
                _progress.startPlayback();
            }
            _main.post(_tick);
        }

        private void tick() {
            _main.removeCallbacks(_tick);
            if (_file == null) {
                return;
            }
            if (!_file.isFinished()) {
                try {
                    _file = MessageFile.read(new File(_path));
                } catch (IOException e) {
                    finish(new Status(ErrorCode.CONTENT_UNAVAILABLE, e.toString(), "VideoPlayer.cpp", 0,
                            new HashMap<>()));
                    return;
                }
            }
            double duration = durationSeconds();
            double position = clockPosition();
            boolean growing = !_file.isFinished() && MessageFile.isBeingWritten(_path);
            if (position >= duration && growing) {
                // caught up with the recording: hold here until more of it is written
                _position = duration;
                rebaseClock();
                setStall(PlayerStallType.BUFFERING);
                _main.postDelayed(_tick, frameMs());
                return;
            }
            setStall(PlayerStallType.NONE);
            Status error = showFramesUpTo(Math.min(position, duration));
            if (error != null) {
                unload();
                finish(error);
                return;
            }
            if (position >= duration) {
                _position = duration;
                _cb.playerDidUpdatePosition(duration);
                if (_repeat) {
                    playFromBeginning();
                    return;
                }
                if (_progress != null) {
                    _progress.endPlayback();
                }
                unload();
                finish(null);
                return;
            }
            _cb.playerDidUpdatePosition(position);
            if (_progress != null && duration > 0) {
                _progress.setProgress(position / duration);
            }
            _main.postDelayed(_tick, frameMs());
        }

        /** Decodes the video samples whose time has come; a sample that doesn't decode is an error. */
        private Status showFramesUpTo(double position) {
            java.util.List<MessageFile.Sample> video = _file.track(MessageFile.TRACK_VIDEO);
            long firstPts = video.isEmpty() ? 0 : video.get(0).ptsUs;
            while (_nextVideoSample < video.size()
                    && (video.get(_nextVideoSample).ptsUs - firstPts) / 1e6 <= position) {
                try {
                    _frame = PlainVideoCodec.decode(video.get(_nextVideoSample).data, _frame);
                } catch (DataFormatException e) {
                    return new Status(ErrorCode.INVALID_DATA_FORMAT, e.getMessage(), "VideoPlayer.cpp", 0,
                            new HashMap<>());
                }
                _nextVideoSample++;
            }
            return null;
        }

        private void finish(Status error) {
            _main.removeCallbacks(_tick);
            if (_state != VideoPlaybackState.STOPPED) {
                setState(VideoPlaybackState.STOPPED);
            }
            _stall = PlayerStallType.NONE;
            post(() -> _cb.playerDidFinish(error, false));
        }

        // STATE

        private void setState(VideoPlaybackState state) {
            _state = state;
            post(() -> _cb.playerPlayStateChanged(state));
        }

        private void setStall(PlayerStallType stall) {
            if (_stall != stall) {
                _stall = stall;
                post(() -> _cb.playerStallStateChanged(stall));
            }
        }

        private void rebaseClock() {
            _clockStart = SystemClock.uptimeMillis();
            _positionAtClockStart = _position;
        }

        private double clockPosition() {
            return _positionAtClockStart + (SystemClock.uptimeMillis() - _clockStart) / 1000.0 * _speed;
        }

        private double durationSeconds() {
            return (_file.isFinished() ? _file.durationUs : _file.sampleSpanUs()) / 1e6;
        }

        private long frameMs() {
            return _file != null && _file.frameRate > 0 ? Math.max(1, 1000 / _file.frameRate) : DEFAULT_FRAME_MS;
        }
    }
}
