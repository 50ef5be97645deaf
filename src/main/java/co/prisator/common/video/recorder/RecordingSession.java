/*
 * Records one camera and microphone take into an MP4 writer, with video encoded on one worker
 * thread and audio handled by a recorder thread that fans out into read, encode and write threads.
 * The constructor picks a frame source and launches both pipelines at once, but each blocks on
 * _recordLock until start() sets _recording or release() sets _released. Audio moves from the
 * microphone through an optional effect filter into _audioQueue, then through the hardware
 * encoder, and on to the writer, with an ADTS header added when the encoder output lacks one. Each
 * track calls finishTrack exactly once; the second call finalizes the writer and reports the first
 * error seen. The two countDowns on _completionLatch are what let release() wait for both tracks,
 * and start, stop, release and prepareForCamera must run on the recorder's queue.
 */
package co.prisator.common.video.recorder;

import android.annotation.TargetApi;
import android.media.MediaFormat;
import android.os.Build;

import co.prisator.common.CommonApplication;
import co.prisator.common.errors.VideoRecordError;
import co.prisator.common.ui.screens.base.FlowManager;
import co.prisator.common.utils.DevUtils;
import co.prisator.common.utils.Stopwatch;
import co.prisator.common.video.camera.CameraManager;
import co.prisator.common.video.camera.CameraPreviewRenderer;
import co.prisator.common.video.codec.Codec;
import co.prisator.common.video.codec.CodecFactory;
import co.prisator.common.video.codec.CodecOption;
import co.prisator.common.video.codec.Frame;
import co.prisator.common.video.codec.HardwareCodec;
import co.prisator.hbmx.AudioEffect;
import co.prisator.hbmx.AudioFilterIntf;
import co.prisator.hbmx.AudioSettings;
import co.prisator.hbmx.Hbmx;
import co.prisator.hbmx.Mp4WriterDelegateIntf;
import co.prisator.hbmx.Mp4WriterIntf;
import co.prisator.hbmx.Status;
import co.prisator.hbmx.VideoSettings;
import co.prisator.hbmx.VideoTrackType;
import co.prisator.hbmx.tasks.Task;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TargetApi (Build.VERSION_CODES.JELLY_BEAN)
public class RecordingSession {
    public static enum OutputFormat { THREE_TRACK, MP4 }

    static final Logger Log = LoggerFactory.getLogger( RecordingSession.class );
    // Static, so every session shares this pool; the video worker, the audio recorder and the
    // audio encode and write tasks all run on it.
    static final ExecutorService _executor = Executors.newCachedThreadPool();
    // Only the audio read task is submitted here, so microphone reads run on threads set to
    // maximum priority.
    static final ExecutorService _priorityExecutor = Executors.newCachedThreadPool(
            new ThreadFactory() {
                @Override
                public final Thread newThread( final Runnable runnable ) {
                    Thread thread = new Thread( runnable );
                    thread.setPriority( Thread.MAX_PRIORITY );
                    return thread;
                }
            } );

    // One chunk of PCM bytes and its timestamp in microseconds since _startTime, handed from the
    // read thread to the encode thread through _audioQueue.
    private static class AudioFrame {
        AudioFrame( final byte[] buffer, final long pts ) {
            this.buffer = buffer;
            this.pts = pts;
        }

        byte[] buffer;
        long pts;
    }

    // Returned by stop(): durationMs is measured from the _startTime set in start(), and
    // lastAudioEffect is whatever effect was selected when stop ran.
    public static class RecordingDetails {
        public long durationMs;
        public AudioEffect lastAudioEffect;
    }

    // CONSTRUCTOR
    RecordingSession(
            final VideoRecorder recorder,
            final CameraPreviewRenderer previewRenderer,
            final MediaFormat videoFormat,
            final MediaFormat audioFormat,
            final OutputFormat outputFormat ) {
        _recorder = recorder;
        _previewRenderer = previewRenderer;

        _videoFormat = videoFormat;
        _audioFormat = audioFormat;

        _audioRecorder = new AudioRecorder();
        _audioQueue = new LinkedBlockingQueue<>();

        _audioEffect = AudioEffect.NONE;

        _outputFormat = outputFormat;

        // The encoder's colour format is written into _videoFormat before either frame source is
        // built from that format.
        final CodecOption videoEncoderCodecOption = CodecFactory.getVideoEncoderCodecOption();
        _videoFormat.setInteger( MediaFormat.KEY_COLOR_FORMAT, videoEncoderCodecOption.getColorFormat() );
        FlowManager flowManager = CommonApplication.getInstance().getFlow();
        // The flow manager can force a frame source; in the default case a surface source is used
        // only when the preview renderer supports video effects, otherwise the callback source.
        switch( flowManager.recorderType() ) {
            case SURFACE:
                _frameSource = new SurfaceFrameSource( this, _videoFormat, videoEncoderCodecOption, previewRenderer );
                break;
            case CALLBACK:
                _frameSource = new CallbackFrameSource( this, _videoFormat, videoEncoderCodecOption );
                break;
            default:
                if ( CameraPreviewRenderer.isVideoEffectsSupported() )
                    _frameSource = new SurfaceFrameSource( this, _videoFormat, videoEncoderCodecOption, previewRenderer );
                else
                    _frameSource = new CallbackFrameSource( this, _videoFormat, videoEncoderCodecOption );
                break;
        }
        // The video encoder comes from, and is configured by, the chosen frame source.
        _videoEncoder = _frameSource.getVideoEncoder();

        // The video worker starts now but waits on _recordLock, so it does nothing until start()
        // or release() is called.
        startRecordingVideo();

        _frameSource.prepareForCamera();

        final CodecOption audioEncoderCodecOption = CodecFactory.getAudioEncoderCodecOption();
        _audioEncoder = CodecFactory.createHardwareEncoder();
        _audioEncoder.setFormat( _audioFormat );
        _audioEncoder.configureCodecOption( audioEncoderCodecOption );

        _audioRecorder.initialize(
                _audioFormat.getInteger( MediaFormat.KEY_SAMPLE_RATE ),
                16,
                2 );
        // The effect captured here is the read thread's starting point, so any effect set later
        // through setAudioEffect shows up in readAudio as a change and triggers a filter rebuild.
        startRecordingAudio( _audioEffect );
        // Capture begins before start(); start() calls dump() on the recorder before it takes
        // _startTime.
        _audioRecorder.startRecording();
    }

    // SETTING AUDIO EFFECT
    public void setAudioEffect( final AudioEffect audioEffect ) {
        Log.debug( "Just set audio effect to {}", audioEffect );
        _audioEffect = audioEffect;
    }

    // SETTING FRAME RATE
    void setTargetFPS( final float targetFrameRate ) {
        _targetFrameRate = targetFrameRate;
    }

    // GETTERS
    long getElapsedTime() {
        // nanoTime / 1000 gives microseconds, _startTime is also in microseconds, and the last /
        // 1000 turns the difference into milliseconds. Before start() runs, _startTime is 0, so
        // the result is the raw clock.
        return (System.nanoTime()/1000 - _startTime) / 1000;
    }

    boolean isRecording() {
        return _recording;
    }

    boolean isReleased() {
        return _released;
    }

    // Exposes the monitor that guards _recording and _released and is notified whenever either one
    // changes.
    Object getRecordLock() {
        return _recordLock;
    }

    // THREAD CHECKS
    public void assertRunningOnQueue() {
        _recorder.assertRunningOnQueue();
    }


    // Each of these thread flags is set to true only inside the matching worker's runnable, so the
    // check fails on any other thread.
    public void assertOnVideoEncoderThread() {
        if(!_onVideoEncoderThread.get()) {
            throw new AssertionError( "Not running on video encoder thread" );
        }
    }

    private void assertOnAudioReadThread() {
        if(!_onAudioReadThread.get()) {
            throw new AssertionError( "Not running on audio read thread" );
        }
    }

    private void assertOnAudioEncoderThread() {
        if(!_onAudioEncoderThread.get()) {
            throw new AssertionError( "Not running on audio encoder thread" );
        }
    }

    private void assertOnAudioWriteThread() {
        if(!_onAudioWriteThread.get()) {
            throw new AssertionError( "Not running on audio write thread" );
        }
    }

    // START AND STOP RECORDING
    void start( final File outputFile, final String videoXID ) throws Exception {
        _recorder.assertRunningOnQueue();

        _videoXID = videoXID;

        Stopwatch.start( "START_RECORDING" );
        // Deleting and recreating the file makes the writer always begin from an empty file.
        if ( outputFile.exists() ) {
            outputFile.delete();
        }
        outputFile.createNewFile();

        final CameraManager cameraManager = CameraManager.getInstance();
        final VideoSettings settings = Hbmx.videoSettingsForFormat( _videoFormat, cameraManager.getRotation() );

        // KEY_IS_ADTS is set before audioSettingsForFormat reads the format, in line with
        // writeAudio sending ADTS-framed AAC.
        _audioFormat.setInteger( MediaFormat.KEY_IS_ADTS, 1 );
        final AudioSettings audioSettings = Hbmx.audioSettingsForFormat( _audioFormat );

        _writer = Mp4WriterIntf.create( outputFile.getAbsolutePath(),
                _outputFormat == OutputFormat.THREE_TRACK,
                settings,
                audioSettings,
                new Mp4WriterDelegateIntf() {
                    @Override
                    public void onError( final Status status ) {
                        // The writer reports errors through a submitted Task; only the first error
                        // is kept under _errorLock, and stopping the recorder shuts down both
                        // tracks.
                        new Task<Void>() {
                            @Override
                            public Void access() {
                                synchronized(_errorLock) {
                                    if( _error == null ) {
                                        _error = new VideoRecordError( status );
                                    }
                                }
                                _recorder.stop();
                                return null;
                            }
                        }.submit();
                    }
                } );

        // The writer needs both encoders' codec data before startRecording, so the frame source
        // and audio encoder must already be configured by this point.
        _writer.prepareForWriting();
        _writer.setAvcc( _videoEncoder.getCodecData() );
        _writer.setEsds( _audioEncoder.getCodecData() );
        _writer.startRecording( _videoXID );


        _audioRecorder.dump();
        _lastPts = 0;
        // Every video and audio pts is measured in microseconds from this value, and _lastPts is
        // reset so the first frame's check starts from zero.
        _startTime = System.nanoTime() / 1000;

        // The writer must exist before this flag flips, because the worker threads woken by
        // notifyAll write to it straight away.
        synchronized( _recordLock ) {
            _recording = true;
            _recordLock.notifyAll();
        }

        Log.info( _videoXID + " Audio encoder - " + _audioEncoder.getName() );
        Log.info( _videoXID + " Video encoder - " + _videoEncoder.getName() );

        Stopwatch.log( "START_RECORDING", "recording started" );
        Stopwatch.stop( "START_RECORDING" );
    }

    // release() blocks until both tracks have finished, so by the time _recording is cleared the
    // writer has already been finalized. The duration is measured at this call, in milliseconds.
    RecordingDetails stop() throws InterruptedException {
        _recorder.assertRunningOnQueue();
        Log.info( _videoXID + " stop" );
        release();
        synchronized( _recordLock ) {
            _recording = false;
        }
        Log.info( _videoXID + " stop complete");

        RecordingDetails recordingDetails = new RecordingDetails();
        recordingDetails.lastAudioEffect = _audioEffect;
        recordingDetails.durationMs = (System.nanoTime()/1000 - _startTime) / 1000;
        return recordingDetails;
    }

    // Setting _released and notifying also frees threads still waiting for start(); they leave
    // through their InterruptedException path. The latch counts down from 2 and is never reset, so
    // a session can only be released once and cannot be reused.
    void release() throws InterruptedException {
        _recorder.assertRunningOnQueue();

        synchronized( _recordLock ) {
            _released = true;
            _recordLock.notifyAll();
        }

        _completionLatch.await();
    }

    void prepareForCamera() {
        _recorder.assertRunningOnQueue();
        _frameSource.prepareForCamera();
    }

    // PTS
    long getPtsForFrame( final int frame ) {
        // Returns a pts in microseconds, or -1 to skip the frame. Example at 30 fps: the interval
        // is 33333. For frame 3 at pts 70000, 70000 > 2 * 33333 = 66666, and with _lastPts at
        // 40000, 70000 > 40000 + 16666, so 70000 is returned and stored. The same frame at pts
        // 60000 fails the first test and gets -1.
        long pts = System.nanoTime() / 1000 - _startTime;
        long presentationTimeUs = (long) (1e6f / _targetFrameRate);

        boolean timeToCaptureFrame = false;
        if( pts > (frame-1) * presentationTimeUs ) {
            // Grab if at least half the interval has elapsed
            timeToCaptureFrame = pts > _lastPts + presentationTimeUs / 2;
        }

        // -1 tells the caller to skip this frame. _lastPts keeps the pts of the last captured frame.
        if( !timeToCaptureFrame ) {
            return -1;
        }
        _lastPts = pts;
        return _lastPts;
    }

    // FIELDS
    final CountDownLatch _completionLatch = new CountDownLatch( 2 );
    final ThreadLocal<Boolean> _onVideoEncoderThread = DevUtils.createBooleanThreadLocal();
    final ThreadLocal<Boolean> _onAudioReadThread = DevUtils.createBooleanThreadLocal();
    final ThreadLocal<Boolean> _onAudioEncoderThread = DevUtils.createBooleanThreadLocal();
    final ThreadLocal<Boolean> _onAudioWriteThread = DevUtils.createBooleanThreadLocal();

    // _recordLock guards the start and release transitions; _errorLock guards _error and
    // _numTracksFinished.
    final Object _recordLock = new Object();
    final Object _errorLock = new Object();

    final VideoRecorder _recorder;
    private final CameraPreviewRenderer _previewRenderer;

    private final MediaFormat _videoFormat;
    private final MediaFormat _audioFormat;
    final AudioRecorderIntf _audioRecorder;
    final BlockingQueue<AudioFrame> _audioQueue;
    private volatile AudioEffect _audioEffect;

    final Codec _audioEncoder;
    private final Codec _videoEncoder;
    private final FrameSource _frameSource;
    // Read and replaced only on the audio read thread, so it is not volatile.
    private AudioFilterIntf _audioFilter;

    private final OutputFormat _outputFormat;

    // Set on the queue thread in start(), used by the worker threads, and set to null by
    // finishTrack once writing is finished.
    private volatile Mp4WriterIntf _writer;

    private volatile long _lastPts;

    private volatile long _startTime;

    volatile boolean _recording;
    volatile boolean _released;
    // Only the first non-null error is kept; later errors are dropped.
    VideoRecordError _error;
    volatile long _readFrameCount;
    volatile long _writeFrameCount;

    private String _videoXID;

    // Guarded by _errorLock; the writer is finalized when this reaches 2.
    private int _numTracksFinished;

    private volatile float _targetFrameRate;

    // VIDEO

    private void startRecordingVideo() {
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().setName( "VideoEncoder" );
                _onVideoEncoderThread.set( true );
                recordVideo();
            }
        });
    }

    final void recordVideo() {
        VideoRecordError error = null;
        assertOnVideoEncoderThread();

        try {
            // Waits until start() or release(), whichever happens first.
            synchronized( _recordLock ) {
                while( !_recording && !_released ) {
                    _recordLock.wait();
                }
            }

            // Throwing InterruptedException is the quiet exit path: the catch below ignores it,
            // and the finally block still finishes the track.
            if( _released ) {
                throw new InterruptedException();
            }

            _previewRenderer.awaitSurfaceCreated( 1000L );

            // Checked again because release() may have been called while waiting for the preview
            // surface.
            if( _released ) {
                throw new InterruptedException();
            }

            _frameSource.preEncoderLoop();
            _videoEncoder.start();
            // Each pass grabs one frame and drains at most one encoded output; the loop ends on
            // release or when the source stops grabbing frames.
            while( !_released ) {
                boolean isGrabbed = _frameSource.encodeFrame();
                if( !isGrabbed ) {
                    break;
                }

                Frame videoOutputFrame = _videoEncoder.getNextOutputBuffer();
                if( videoOutputFrame != null ) {
                    Status status = writeVideoFrameToOutput( videoOutputFrame );
                    if( status != null ) {
                        throw new VideoRecordError( status );
                    }
                    _videoEncoder.releaseOutputBuffer();
                }
            }

            _frameSource.postEncoderLoop();

            // End of stream is queued once, as soon as an input buffer becomes available, and
            // output keeps draining until the encoder reports it is flushed.
            boolean lastFrameQueued = false;
            while( !_videoEncoder.flushed() ) {
                if( !lastFrameQueued ) {
                    if( _videoEncoder.getNextInputBuffer( null ) != null ) {
                        _videoEncoder.reportEndOfStream();
                        lastFrameQueued = true;
                    }
                }

                Frame videoOutputFrame = _videoEncoder.getNextOutputBuffer();
                if( videoOutputFrame != null ) {
                    Status status = writeVideoFrameToOutput( videoOutputFrame );
                    if( status != null ) {
                        throw new VideoRecordError( status );
                    }
                    _videoEncoder.releaseOutputBuffer();
                }
            }
        }
        catch( InterruptedException e ) {
            // do nothing
        }
        catch( VideoRecordError videoRecordError ) {
            error = videoRecordError;
            _recorder.stop();
        }
        catch( Exception e ) {
            Log.error( "Video record error", e );
            error = new VideoRecordError( e );
            _recorder.stop();
        }
        finally {
            _videoEncoder.stop();
            _videoEncoder.cleanup();
            finishTrack( error );
            _completionLatch.countDown();
            Log.info( "video encoding complete" );
        }
    }

    // Returns null when the frame is written or skipped, and the writer's status otherwise;
    // copying the remaining bytes moves the buffer's position to its limit.
    private Status writeVideoFrameToOutput( final Frame videoOutputFrame ) {
        assertOnVideoEncoderThread();
        Status status = null;

        // Frames of type 2 are not written; type 1 is passed on as a sync frame
        if(videoOutputFrame.type != 2) {
            byte[] buffer = new byte[videoOutputFrame.buffer.remaining()];
            videoOutputFrame.buffer.get( buffer );
            status = _writer.processEncodedData(
                    buffer,
                    videoOutputFrame.presentationTimeUs,
                    VideoTrackType.VIDEO,
                    videoOutputFrame.type == 1 );
        }

        return status;
    }

    // AUDIO
    private void startRecordingAudio( final AudioEffect audioEffect ) {
        // The read, encode and write stages each run as their own task, linked by _audioQueue and
        // by the encoder's input and output buffers.
        final Callable<Void> audioRead = new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                Thread.currentThread().setName( "AudioReader" );
                _onAudioReadThread.set( true );
                readAudio( audioEffect );
                return null;

            }
        };

        final Callable<Void> audioEncode = new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                Thread.currentThread().setName( "AudioEncoder" );
                _onAudioEncoderThread.set( true );
                encodeAudio();
                return null;
            }
        };

        final Callable<Status> audioWrite = new Callable<Status>() {
            @Override
            public Status call() throws Exception {
                Thread.currentThread().setName( "AudioWriter" );
                _onAudioWriteThread.set( true );
                return writeAudio();
            }
        };

        // Coordinates the audio track: it waits for start(), launches the three stages, and
        // finishes the track when they return.
        final Callable<Void> audioRecord = new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                Thread.currentThread().setName( "AudioRecorder" );
                VideoRecordError error = null;

                try {
                    synchronized( _recordLock ) {
                        while( !_recording && !_released ) {
                            _recordLock.wait();
                        }
                    }

                    if( _released ) {
                        throw new InterruptedException();
                    }

                    _audioEncoder.start();

                    _readFrameCount = 0;
                    _writeFrameCount = 0;

                    Future readTask = _priorityExecutor.submit( audioRead );
                    Future encodeTask = _executor.submit( audioEncode );
                    Future writeTask = _executor.submit( audioWrite );

                    // Each get() blocks until its stage exits after release; an exception thrown
                    // inside a stage comes back wrapped in an ExecutionException and lands in the
                    // generic catch.
                    readTask.get();
                    encodeTask.get();
                    // A non-null status from the write stage is turned into a track error.
                    Status status = (Status) writeTask.get();
                    if( status != null ) {
                        throw new VideoRecordError( status );
                    }
                }
                catch( InterruptedException e ) {
                    // do nothing
                }
                catch( VideoRecordError videoRecordError ) {
                    error = videoRecordError;
                    _recorder.stop();
                }
                catch( Exception e ) {
                    Log.error( "Audio record error", e );
                    error = new VideoRecordError( e );
                    _recorder.stop();
                }
                finally {
                    Log.debug( "Read {} and wrote {} frames with {} frame still enqueued",
                            _readFrameCount, _writeFrameCount, _audioQueue.size() );
                    _audioRecorder.stopRecording();
                    _audioRecorder.release();
                    _audioEncoder.stop();
                    _audioEncoder.cleanup();
                    finishTrack( error );
                    _completionLatch.countDown();
                }

                Log.info( "audio encoding complete" );
                return null;
            }
        };

        _executor.submit( audioRecord );
    }

    final void readAudio( final AudioEffect effect ) throws InterruptedException {
        assertOnAudioReadThread();
        AudioEffect currentEffect = effect;

        // Pad when starting
        final int PAD_TIME_IN_MILLIS = 100; // 0.1 seconds
        // Integer math, so rounding happens at each step: at 44100 Hz, 44100 / 1024 = 43, then 43
        // * 100 / 1000 = 4 padded reads.
        long numReadsToPad = _audioFormat.getInteger( MediaFormat.KEY_SAMPLE_RATE ) / 1024 * PAD_TIME_IN_MILLIS / 1000;

        int bytesToAdd = 2048;

        int iteration = 0;
        final byte[] framePadding = new byte[bytesToAdd];
        ByteBuffer inputBuffer = ByteBuffer.allocateDirect( bytesToAdd );
        while ( !_released ) {
            AudioEffect audioEffect = _audioEffect;
            // The filter is rebuilt only when the effect read from the volatile field differs from
            // the one last applied.
            if ( currentEffect != audioEffect ) {
                configureVoiceEffectFilter();
                currentEffect = audioEffect;
            }

            inputBuffer.clear();
            _audioRecorder.read( inputBuffer, bytesToAdd );

            // During the first numReadsToPad reads, the captured bytes are overwritten with
            // framePadding, a freshly allocated array and so all zeros, which starts the track
            // with silence.
            if (iteration < numReadsToPad ) {
                inputBuffer.limit( bytesToAdd );
                inputBuffer.put( framePadding );
                inputBuffer.rewind();
                iteration++;
            }

            // TODO: This seems like a heavyweight operation here
            byte[] inputAudioBuffer = new byte[inputBuffer.remaining()];
            inputBuffer.get( inputAudioBuffer );
            inputBuffer.rewind();

            // A filter may return null, and then no frame is queued for this read.
            if( _audioFilter != null ) {
                inputAudioBuffer = _audioFilter.filter( inputAudioBuffer );
            }
            if(inputAudioBuffer!=null) {
                inputBuffer.limit( inputAudioBuffer.length );
                inputBuffer.put( inputAudioBuffer );

                // The pts is taken after reading and filtering, measured from _startTime.
                long pts = System.nanoTime() / 1000 - _startTime;

                inputBuffer.rewind();
                byte[] buffer = new byte[inputBuffer.remaining()];
                inputBuffer.get( buffer );
                AudioFrame frame = new AudioFrame( buffer, pts );
                // The queue has no bound, so if the encoder falls behind, frames pile up here
                // instead of blocking the reader.
                _audioQueue.add( frame );

                _readFrameCount++;
            }
        }

        // Flushed once the loop ends on release.
        if( _audioFilter != null ) {
            _audioFilter.flush();
        }
    }

    final void encodeAudio() throws Exception {
        assertOnAudioEncoderThread();
        int PollTimeout = 1000;
        while( !_released ) {
            // An input buffer is taken first, then the queue is polled for up to PollTimeout
            // milliseconds to fill it.
            final ByteBuffer byteBuffer = ((HardwareCodec) _audioEncoder).getNextInputBuffer( 1000L );
            if( byteBuffer != null ) {
                AudioFrame frame = _audioQueue.poll( PollTimeout, TimeUnit.MILLISECONDS );
                if( frame != null ) {
                    byteBuffer.clear();
                    byteBuffer.limit( frame.buffer.length );
                    byteBuffer.put( frame.buffer );
                    byteBuffer.rewind();
                    _audioEncoder.queueSample( frame.buffer.length, frame.pts, 0 );
                }
                else {
                    Log.warn( "Timeout waiting for audio frame" );
                    // On a timeout the buffer already taken is still handed back, as an empty
                    // sample with pts 0.
                    _audioEncoder.queueSample( 0, 0, 0 );
                }
            }
        }
    }

    final Status writeAudio() throws Exception {
        assertOnAudioWriteThread();

        boolean containsAdtsHeader = false;
        boolean firstFrame = true;
        while( !_released ) {
            Frame outputFrame = _audioEncoder.getNextOutputBuffer();
            if( outputFrame != null ) {
                if( outputFrame.type != 2 ) {
                    // Only the first written frame decides whether the encoder output carries ADTS
                    // headers, and that choice holds for the rest of the stream.
                    if( firstFrame ) {
                        containsAdtsHeader = AacParser.hasAdtsHeader( outputFrame );
                        firstFrame = false;
                    }

                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    if( !containsAdtsHeader ) {
                        // When the output has no header, one built from this frame and
                        // _audioFormat is written ahead of the payload.
                        byte[] dataWithoutAdtsHeader = AacParser.adtsHeaderForFrame( outputFrame, _audioFormat );
                        outputStream.write( dataWithoutAdtsHeader );
                    }

                    ByteBuffer buffer = outputFrame.buffer;
                    byte[] data = new byte[buffer.remaining()];
                    outputFrame.buffer.get( data, 0, data.length );
                    outputStream.write( data );
                    // Every audio frame is passed with the sync flag set to true.
                    Status status = _writer.processEncodedData(
                            outputStream.toByteArray(),
                            outputFrame.presentationTimeUs,
                            VideoTrackType.AUDIO,
                            true );

                    // The recorder is stopped here, and the returned status is turned into an
                    // error by the audio recorder task.
                    if( status != null ) {
                        _recorder.stop();
                        return status;
                    }
                    _writeFrameCount++;
                }
                // Every output buffer taken from the encoder is released, whether it was written
                // or skipped.
                _audioEncoder.releaseOutputBuffer();
            }
        }
        return null;
    }

    private void configureVoiceEffectFilter() {
        assertOnAudioReadThread();

        // Clear any existing filter
        if( _audioFilter != null ) {
            _audioFilter.flush();
        }

        // Nothing to be done for no effect
        AudioEffect audioEffect = _audioEffect;
        if( audioEffect == AudioEffect.NONE ) {
            _audioFilter = null;
            return;
        }

        // Create and setup the filter for our effect
        final AudioSettings audioSettings = Hbmx.audioSettingsForFormat( _audioFormat );
        AudioFilterIntf audioFilter = AudioFilterIntf.create( audioSettings );
        audioFilter.configure( audioEffect );
        _audioFilter = audioFilter;
    }

    // TEARDOWN
    public void finishTrack( final VideoRecordError trackError ) {
        VideoRecordError overallError = null;

        synchronized( _errorLock ) {
            if( _error == null ) {
                _error = trackError;
            }
            overallError = _error;

            _numTracksFinished++;
            if( _numTracksFinished != 2 ) {
                return;
            }
        }

        if( _writer != null ) {
            // finishWriting runs once; _writer is set to null afterwards, and a failure here stops
            // the recorder and becomes the overall error when no earlier error was recorded.
            Status status = _writer.finishWriting( false );
            _writer = null;

            if( status != null ) {
                _recorder.stop(); // Tell the other thread to shutdown
                if( overallError == null ) {
                    overallError = new VideoRecordError( status );
                }
            }
        }

        // The recorder is notified at most once per session, on the finalizing call.
        if( overallError != null ) {
            _recorder.handleRecordingError( overallError );
        }
    }
}
