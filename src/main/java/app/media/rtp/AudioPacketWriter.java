package app.media.rtp;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.audio.Ac3Util;
import com.google.android.exoplayer2.extractor.ExtractorOutput;
import com.google.android.exoplayer2.extractor.TrackOutput;
import com.google.android.exoplayer2.source.rtsp.RtpPayloadFormat;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.ParsableBitArray;
import com.google.android.exoplayer2.util.ParsableByteArray;



/**
 * Rebuilds audio frames from RTP payloads. Whole frames are written at once. Fragments build up in
 * pendingBytes until a marker or the next new frame closes them.
 */
public final class AudioPacketWriter implements PacketSink {

  public final RtpPayloadFormat format;
  public final ParsableBitArray scratch;

  public TrackOutput trackOutput;
  public long timeOffset;
  public long startOffset;

  public int pendingBytes;

  public long lastSampleTime;

  public AudioPacketWriter(RtpPayloadFormat format) {
    this.format = format;
    scratch = new ParsableBitArray();
    // not set yet
    timeOffset = C.TIME_UNSET;
  }

  @Override
  public void createTrack(ExtractorOutput output, int id) {
    trackOutput = output.track(id, C.TRACK_TYPE_AUDIO);
    trackOutput.format(format.format);
  }

  @Override
  public void seek(long timeUs, long nextSequenceNumber) {
    timeOffset = timeUs;
    startOffset = nextSequenceNumber;
  }

  @Override
  public void setTimeOffset(long timeOffset) {
    Assertions.checkState(this.timeOffset == C.TIME_UNSET);
    this.timeOffset = timeOffset;
  }

  @Override
  public void writeSample(
      int packetSequenceNumber, long rtpTimestamp, ParsableByteArray data, boolean rtpMarker) {
    int position = data.limit();

    // The mask keeps this in 0..3, so every value has a case below.
    int aduFrameOffset = data.readUnsignedByte() & 0x03;
    // The mask keeps the frame count in 0..255.
    int numberOfAduFrames = data.readUnsignedByte() & 0xFF;

    long timeUs = startOffset + Util.scaleLargeTimestamp(rtpTimestamp - timeOffset, C.MICROS_PER_SECOND, format.clockRate);

    switch (aduFrameOffset) {
      case 0:
        // The packet holds whole frames only

        if (pendingBytes > 0) {
          //first output pending data and create frame
          trackOutput.sampleMetadata(lastSampleTime, C.BUFFER_FLAG_KEY_FRAME, pendingBytes, 0, null);
          pendingBytes = 0;
        }
        if (numberOfAduFrames == 1) {
          int sampleSize = position - data.getPosition();
          trackOutput.sampleData(data, sampleSize);

          trackOutput.sampleMetadata(timeUs, C.BUFFER_FLAG_KEY_FRAME, sampleSize, 0, null);

        } else {

          byte aduFrame[] = data.getData();
          scratch.reset(aduFrame, aduFrame.length);
          // skip the two header bytes
          scratch.skipBytes(2);
          for (int i = 0; i < numberOfAduFrames; i++) {
            Ac3Util.SyncFrameInfo adu = Ac3Util.parseAc3SyncframeInfo(scratch);
            // The sample rate is the divisor below, so it must be positive. A size outside the remaining
            // payload stops the loop and drops any later frames.
            if (adu.frameSize < 0 || adu.frameSize > position - data.getPosition() || adu.sampleRate <= 0) {
              // the frame does not fit in the rest of the payload
              break;
            }
            trackOutput.sampleData(data, adu.frameSize);

            trackOutput.sampleMetadata(timeUs, C.BUFFER_FLAG_KEY_FRAME, adu.frameSize, 0, null);

            timeUs += adu.sampleCount * C.MICROS_PER_SECOND / adu.sampleRate;
            scratch.skipBytes(adu.frameSize);

          }
        }
        break;
      // This flushes the previous frame and then falls into case 2, whose own check then finds
      // pendingBytes already 0.
      case 1: {
        // Start of a fragmented frame: output any pending frame first

        if (pendingBytes > 0) {
          //first output pending data and create frame
          trackOutput.sampleMetadata(lastSampleTime, C.BUFFER_FLAG_KEY_FRAME, pendingBytes, 0, null);
          pendingBytes = 0;

        }

      }
      // fall through
      case 2: {
        // Start of a fragmented frame: collect it as pending data
        if (pendingBytes > 0) {
          //first output pending data
          trackOutput.sampleMetadata(lastSampleTime, C.BUFFER_FLAG_KEY_FRAME, pendingBytes, 0, null);
          pendingBytes = 0;
        }
        int sampleSize = position - data.getPosition();
        trackOutput.sampleData(data, sampleSize);
        pendingBytes += sampleSize;
        // A later flush stamps the pending frame with the time of its latest fragment.
        lastSampleTime = timeUs;
        break;
      }
      case 3: {
        // Further fragment of a frame; the marker bit ends the frame

        //append current
        int sampleSize = position - data.getPosition();
        trackOutput.sampleData(data, sampleSize);
        pendingBytes += sampleSize;
        lastSampleTime = timeUs;
        // Without the marker the bytes stay pending until a case 0, 1 or 2 packet flushes them.
        if (rtpMarker) {
          trackOutput.sampleMetadata(timeUs, C.BUFFER_FLAG_KEY_FRAME, pendingBytes, 0, null);
          pendingBytes = 0;
        }
        break;
      }
      default:
        throw new IllegalArgumentException(String.valueOf(aduFrameOffset));
    }
  }
}
