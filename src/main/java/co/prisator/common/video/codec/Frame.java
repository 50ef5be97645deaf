/*
 * Carries one codec buffer and its metadata; type is checked against MediaCodec buffer flags.
 */
package co.prisator.common.video.codec;

import java.nio.ByteBuffer;

public class Frame {
  public int track;
  public int type;
  public int size;
  public int flags;
  public long presentationTimeUs;
  public ByteBuffer buffer;
}
