package app.media3;

import com.google.android.exoplayer2.util.Util;
import f2.q_2;

import n0.j_2;
import n0.v_2;
import n0.w;

import q1.f_2;

/**
 * Rebuilds audio frames from RTP payloads. Whole frames are written at once. Fragments build up in
 * pendingBytes until a marker or the next new frame closes them.
 */
public final class AudioPacketWriter implements PacketSink {

  public final f_2 format;
  public final w scratch;

  public v_2 trackOutput;
  public long timeOffset;
  public long startOffset;

  public int pendingBytes;

  public long lastSampleTime;

  public AudioPacketWriter(f_2 format) {
    this.format = format;
    scratch = new w();
    // not set yet
    timeOffset = -9223372036854775807L;
  }

  @Override
  public void createTrack(j_2 output, int id) {
    trackOutput = output.g(id, 1);
    trackOutput.e(format.c);
  }

  @Override
  public void seek(long timeUs, long nextSequenceNumber) {
    timeOffset = timeUs;
    startOffset = nextSequenceNumber;
  }

  @Override
  public void setTimeOffset(long timeOffset) {
    f2.a_2.e(this.timeOffset == -9223372036854775807L);
    this.timeOffset = timeOffset;
  }

  @Override
  public void writeSample(
      int packetSequenceNumber, long rtpTimestamp, q_2 data, boolean rtpMarker) {
    int position = data.c;

    // The mask keeps this in 0..3, so every value has a case below.
    int aduFrameOffset = data.p() & 0x03;
    // The mask keeps the frame count in 0..255.
    int numberOfAduFrames = data.p() & 0xFF;

    long timeUs = startOffset + Util.L(rtpTimestamp - timeOffset, 1000000L, format.b);

    switch (aduFrameOffset) {
      case 0:
        // The packet holds whole frames only

        if (pendingBytes > 0) {
          //first output pending data and create frame
          trackOutput.b(lastSampleTime, 1, pendingBytes, 0, null);
          pendingBytes = 0;
        }
        if (numberOfAduFrames == 1) {
          int sampleSize = position - data.b;
          trackOutput.d(sampleSize, data);

          trackOutput.b(timeUs, 1, sampleSize, 0, null);

        } else {

          byte aduFrame[] = data.a;
          scratch.j(aduFrame, aduFrame.length);
          // skip the two header bytes
          scratch.n(2);
          for (int i = 0; i < numberOfAduFrames; i++) {
            j0.b_2.a_2 adu = j0.b_2.b(scratch);
            // adu.b is the divisor below, so it must be positive. A size outside the remaining
            // payload stops the loop and drops any later frames.
            if (adu.d < 0 || adu.d > position - data.b || adu.b <= 0) {
              // the frame does not fit in the rest of the payload
              break;
            }
            trackOutput.d(adu.d, data);

            trackOutput.b(timeUs, 1, adu.d, 0, null);

            timeUs += adu.e / adu.b * 1000000L;
            scratch.n(adu.d);

          }
        }
        break;
      // This flushes the previous frame and then falls into case 2, whose own check then finds
      // pendingBytes already 0.
      case 1: {
        // Start of a fragmented frame: output any pending frame first

        if (pendingBytes > 0) {
          //first output pending data and create frame
          trackOutput.b(lastSampleTime, 1, pendingBytes, 0, null);
          pendingBytes = 0;

        }

      }
      // fall through
      case 2: {
        // Start of a fragmented frame: collect it as pending data
        if (pendingBytes > 0) {
          //first output pending data
          trackOutput.b(lastSampleTime, 1, pendingBytes, 0, null);
          pendingBytes = 0;
        }
        int sampleSize = position - data.b;
        trackOutput.d(sampleSize, data);
        pendingBytes += sampleSize;
        // A later flush stamps the pending frame with the time of its latest fragment.
        lastSampleTime = timeUs;
        break;
      }
      case 3: {
        // Further fragment of a frame; the marker bit ends the frame

        //append current
        int sampleSize = position - data.b;
        trackOutput.d(sampleSize, data);
        pendingBytes += sampleSize;
        lastSampleTime = timeUs;
        // Without the marker the bytes stay pending until a case 0, 1 or 2 packet flushes them.
        if (rtpMarker) {
          trackOutput.b(timeUs, 1, pendingBytes, 0, null);
          pendingBytes = 0;
        }
        break;
      }
      default:
        throw new IllegalArgumentException(String.valueOf(aduFrameOffset));
    }
  }
}
