/*
 * Defines the common contract for a media codec; callers set a format and codec option, start it,
 * fill and queue input buffers as samples, pull and release output frames, then stop and clean up.
 */
package co.prisator.common.video.codec;

import android.media.MediaFormat;

import java.nio.ByteBuffer;

public interface Codec {
  public void setFormat(MediaFormat format);
  public void configureCodecOption(CodecOption option) throws IllegalStateException;
  public void start();
  public void stop();
  public void cleanup();
  public ByteBuffer getNextInputBuffer(Frame frame);
  public void queueSample(int sampleSize, long presentationTimeUS, int flags);
  public Frame getNextOutputBuffer() throws InterruptedException;
  public void releaseOutputBuffer() throws InterruptedException;
  public void reportEndOfStream();
  public boolean flushed();
  public byte[] getCodecData();
  public int getColorFormat();
  public String getName();
}
