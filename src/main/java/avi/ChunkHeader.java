/*
 * Parses a fixed 40-byte record into four ints. parse reads at offsets 0, 12, 16 and 24 from the
 * reader's position and skips the rest. hasIndex tests bit 4 (mask 16) of flags.
 */
package avi;

import util.ByteReader;

final class ChunkHeader
    implements Box
{

  public final int frameDurationUs;
  public final int flags;
  public final int totalFrames;
  public final int streams;

  private ChunkHeader(int frameDurationUs, int flags, int totalFrames, int streams) {
    this.frameDurationUs = frameDurationUs;
    this.flags = flags;
    this.totalFrames = totalFrames;
    this.streams = streams;
  }

  @Override
  public int getType() {
    return 1751742049;
  }

  public boolean hasIndex() {
    return (this.flags & 16) == 16;
  }

  public static ChunkHeader parse(ByteReader data) {
    int frameDurationUs = data.readInt();
    data.skip(8);
    int flags = data.readInt();
    int totalFrames = data.readInt();
    data.skip(4);
    int streams = data.readInt();
    data.skip(12);
    return new ChunkHeader(frameDurationUs, flags, totalFrames, streams);
  }
}
