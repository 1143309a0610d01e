package app.media.rtp;

import com.google.android.exoplayer2.extractor.ExtractorOutput;

import com.google.android.exoplayer2.util.ParsableByteArray;

/**
 * A sink for RTP packet payloads of one track. Call createTrack before writeSample, because the
 * samples go to the track that it creates.
 */
public interface PacketSink {

  /**
   * Creates the track that samples are written to.
   *
   * @param output The extractor output.
   * @param id The track id.
   */
  void createTrack(ExtractorOutput output, int id);

  /**
   * Sets the timestamp base and the start time of the following samples.
   */
  void seek(long timeUs, long nextSequenceNumber);

  /**
   * Sets the time offset for the sample timestamps.
   *
   * @param timeOffset The time offset.
   */
  void setTimeOffset(long timeOffset);

  /**
   * Consumes the next packet.
   *
   * @param packetSequenceNumber The packet sequence number.
   * @param rtpTimestamp The packet RTP timestamp.
   * @param data The packet payload, the reading position will be at the beginning of the payload.
   * @param rtpMarker The RTP marker bit value in the packet header.
   */
  void writeSample(
      int packetSequenceNumber, long rtpTimestamp, ParsableByteArray data, boolean rtpMarker);
}
