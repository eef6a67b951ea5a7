/*
 * Tracks one stream of trackType 1 or 2. While indexing, add records a chunk offset paired with
 * the current indexChunkCount counter, and trim then cuts the arrays to the recorded count for
 * searching. During playback, setSampleSize and repeated writeSample calls pass bytes to the
 * TrackOutput and stamp each finished sample with a time from sampleIndex. seekPoints and seekTo
 * map times and byte positions back through the same two parallel arrays.
 */
package avi;

import extractor.ExtractorInput;
import extractor.SeekMap;
import extractor.SeekPoint;
import extractor.TrackOutput;
import util.Assertions;
import util.Util;

import java.io.IOException;
import java.util.Arrays;

final class SampleTable
{

  private final long durationUs;
  private final int streamHeaderChunkCount;
  private final int secondaryTag;
  private final int primaryTag;
  private int count;
  private long[] offsets;
  /**
   * Parallel to offsets: entry i holds indexChunkCount at the moment offsets[i] was added, so the
   * values ascend while indexChunkCount only increments.
   */
  private int[] syncSamples;

  protected final TrackOutput output;

  private int indexChunkCount;
  private int sampleIndex;
  private int sampleSize;
  /**
   * Bytes of the current sample still to be passed to output; reset by setSampleSize.
   */
  private int remaining;

  public SampleTable(int streamIndex, int trackType, long durationUs, int streamHeaderChunkCount, TrackOutput output) {
    Assertions.checkArgument(trackType == 1 || trackType == 2);

    this.durationUs = durationUs;
    this.streamHeaderChunkCount = streamHeaderChunkCount;
    this.output = output;

    this.primaryTag = packTag(streamIndex, trackType == 2 ? 1667497984 : 1651965952);
    // trackType 1 gets no second tag and uses -1 instead.
    this.secondaryTag = trackType == 2 ? packTag(streamIndex, 1650720768) : -1;

    this.offsets = new long[512];
    this.syncSamples = new int[512];
  }

  // Puts the two ASCII digits of the stream index into the low bytes of the tag.
  private static int packTag(int streamIndex, int suffix) {
    // Example: streamIndex 12 gives ('2' << 8) | '1', that is 0x3231, ORed into suffix.
    return suffix | (streamIndex % 10 + '0') << 8 | (streamIndex / 10 + '0');
  }

  private long scaleTime(int units) {
    // Multiplies in long before dividing so large unit counts don't overflow int; e.g.
    // durationUs 1,000,000 and streamHeaderChunkCount 30 turn 3 units into 100,000.
    return (long) units * this.durationUs / this.streamHeaderChunkCount;
  }

  private SeekPoint seekPointAt(int index) {
    return new SeekPoint(this.syncSamples[index] * this.unitTimeUs(), this.offsets[index]);
  }

  public void advance() {
    this.sampleIndex++;
  }

  public void add(long offset) {
    // Arrays start at 512 entries and grow by half when full: 512, 768, 1152.
    if (this.count == this.syncSamples.length) {

      this.offsets = Arrays.copyOf(
          this.offsets, this.offsets.length * 3 / 2);
      this.syncSamples = Arrays.copyOf(
          this.syncSamples, this.syncSamples.length * 3 / 2);
    }
    this.offsets[this.count] = offset;
    this.syncSamples[this.count] = this.indexChunkCount;
    this.count++;
  }

  public void trim() {
    // seekPoints treats offsets.length as the entry count and isKeyframe binary-searches the whole
    // syncSamples array, so both rely on trim having cut off the unused tail.
    this.offsets = Arrays.copyOf(this.offsets, this.count);
    this.syncSamples = Arrays.copyOf(this.syncSamples, this.count);
  }

  public long currentTimeUs() {
    return this.scaleTime(this.sampleIndex);
  }

  public long unitTimeUs() {
    return this.scaleTime(1);
  }

  public SeekMap.SeekPoints seekPoints(long timeUs) {
    // Example: timeUs 100,000 with unitTimeUs 33,333 gives unit 3.
    int unit = (int) (timeUs / this.unitTimeUs());
    int index = Util.binarySearchFloorInt(this.syncSamples, unit, true, true);
    // An exact hit needs only one seek point; otherwise the entry found and the next one bracket
    // the target.
    if (this.syncSamples[index] == unit) {
      return new SeekMap.SeekPoints(this.seekPointAt(index));
    }
    SeekPoint seekPoint0 = this.seekPointAt(index);
    // The last entry has no successor, so it is returned alone.
    if (index + 1 >= this.offsets.length) {
      return new SeekMap.SeekPoints(seekPoint0);
    }
    SeekPoint seekPoint1 = this.seekPointAt(index + 1);
    return new SeekMap.SeekPoints(seekPoint0, seekPoint1);
  }

  public boolean matchesType(int tag) {
    return this.primaryTag == tag || this.secondaryTag == tag;
  }

  public void incrementIndexChunkCount() {
    this.indexChunkCount++;
  }

  public boolean isKeyframe() {
    // A sample counts as a keyframe when its index was recorded by add; binarySearch returns a
    // negative insertion point otherwise.
    return Arrays.binarySearch(this.syncSamples, this.sampleIndex) >= 0;
  }

  public boolean writeSample(ExtractorInput input) throws IOException {

    // sampleData may consume fewer than remaining bytes, so one sample can take several calls.
    int read = this.output.sampleData(input, this.remaining, false);
    this.remaining -= read;

    boolean eof = this.remaining == 0;

    if (eof) {
      // Zero-size samples emit no metadata but still advance sampleIndex.
      if (this.sampleSize > 0) {
        this.output.sampleMetadata(
            this.currentTimeUs(),
            this.isKeyframe() ? 1 : 0,
            this.sampleSize,
            0,
            null);
      }
      this.advance();
    }

    // Example: after setSampleSize(1000), a first read of 600 leaves 400 and returns false; a next
    // read of 400 returns true.
    return eof;
  }

  public void setSampleSize(int size) {
    // Must precede writeSample for each sample; both fields start equal.
    this.remaining = this.sampleSize = size;
  }

  public void seekTo(long position) {
    if (this.count == 0) {
      this.sampleIndex = 0;
    } else {
      // Maps a byte position to the entry Util.binarySearchFloorLong picks and resumes from that
      // entry's unit index; with no entries playback restarts at index 0.
      int index = Util.binarySearchFloorLong(this.offsets, position, true, true);
      this.sampleIndex = this.syncSamples[index];
    }
  }
}
