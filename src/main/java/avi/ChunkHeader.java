/*
 * Parses a fixed 40-byte record into four ints. parse reads at offsets 0, 12, 16 and 24 from the
 * reader's position and skips the rest. isFlagSet tests bit 4 (mask 16) of flags.
 */
package avi;

import util.ByteReader;

final class ChunkHeader
    implements Box
{

  public final int first;
  public final int flags;
  public final int third;
  public final int fourth;

  private ChunkHeader(int first, int flags, int third, int fourth) {
    this.first = first;
    this.flags = flags;
    this.third = third;
    this.fourth = fourth;
  }

  @Override
  public int getType() {
    return 1751742049;
  }

  public boolean isFlagSet() {
    return (this.flags & 16) == 16;
  }

  public static ChunkHeader parse(ByteReader data) {
    int i1 = data.readInt();
    data.skip(8);
    int i2 = data.readInt();
    int i3 = data.readInt();
    data.skip(4);
    int i4 = data.readInt();
    data.skip(12);
    return new ChunkHeader(i1, i2, i3, i4);
  }
}
