package app.media.sample;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.common.collect.Iterables;

import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.Util;

import j1.d_2;
import j1.e0_2;

import java.io.IOException;

/**
 * Sample stream over one track of a ChunkedSampleSource; bindTrack sets state once, and the other
 * methods branch on it.
 */
public final class TrackSampleStream implements e0_2 {

    /**
     * The source whose sample queues this stream reads from.
     */
    public final ChunkedSampleSource source;

    /**
     * The index of the track within the {@link ChunkedSampleSource}'s track groups to which this
     * sample stream provides access.
     */
    public final int trackIndex;

    /**
     * The index of the bound sample queue in {@link ChunkedSampleSource#sampleQueues}; -1 while not
     * yet bound, -2 if the track has no sample queue and reading must fail, -3 if the track has no
     * sample queue and only reports the end of the stream.
     */
    public int state;

    /**
     * The state starts at -1, so nothing is read until bindTrack has run.
     */
    public TrackSampleStream(ChunkedSampleSource source, int trackIndex) {
        this.source = source;
        this.trackIndex = trackIndex;
        state = -1;
    }

    /**
     * Throws a pending error of the source or of the bound sample queue.
     */
    @Override
    public void b() throws IOException {
        switch (state) {

            case -1:
                // Not yet bound: surface a load error of the source, if any.
                source.maybeThrowError();
                break;

            case -2:
                /*
                 * The track has no sample queue: fail with the track's sample MIME type.
                 */
                source.assertIsPrepared();
                TrackGroupArray trackGroups = source.trackGroups;
                throw new e2.j_2(trackGroups.c[trackIndex].c[0].m);

            // An end-only track has no load error of its own to throw.
            case -3:
                break;
            default:
                source.maybeThrowError();
                source.sampleQueues[state].s();
        }
    }

    /**
     * Whether data can be read from this stream right now.
     */
    @Override
    public boolean g() {
        // An end-only track always counts as ready so that a() can deliver the end of the stream;
        // unbound streams and pending resets count as not ready.
        return state == -3
                || (isBoundToQueue()
                && !source.isPendingReset()
                && source.sampleQueues[state].q(source.loadingFinished));
    }

    /**
     * Skips samples up to the given position and returns how many were skipped.
     */
    @Override
    public int j(long positionUs) {
        if (isBoundToQueue() && !source.isPendingReset()) {
            final d_2 sampleQueue = source.sampleQueues[state];
            int skipCount = sampleQueue.o(positionUs, source.loadingFinished);
            // Skipping must not pass into samples of an unpublished last chunk; e.g.
            // getFirstSampleIndex 120 with r + t at 115 caps the skip at 5.
            final PeriodFormatter lastChunk = Iterables.getLast(source.mediaChunks, null);
            if (lastChunk != null && !lastChunk.published) {
                skipCount = Math.min(skipCount, lastChunk.getFirstSampleIndex(state)
                        - (sampleQueue.r + sampleQueue.t));
            }
            sampleQueue.z(skipCount);
            return skipCount;
        }
        return 0;
    }

    /**
     * Reads the next format or sample of the track.
     */
    @Override
    public int a(s2.f_2 formatHolder, k0.f_2 buffer, int readFlags) {
        // The -3 returned below means nothing was read, for unbound streams or a pending reset.
        if (state == -3) {
            // No sample queue: report the end of the stream.
            buffer.i(4);
            return -4;
        } else if (!isBoundToQueue() || source.isPendingReset()) {
            return -3;
        } else {
            final int queueIndex = state;

            if (!source.mediaChunks.isEmpty()) {
                // Discard the chunks before the first one that an enabled sample queue still reads from.
                int discardToIndex;
                // The loop stops at size - 1, so the last chunk is never discarded and get(0)
                // below stays valid.
                for (discardToIndex = 0; discardToIndex < source.mediaChunks.size() - 1; discardToIndex++) {
                    final int chunkUid = source.mediaChunks.get(discardToIndex).uid;
                    boolean chunkBeingRead = false;
                    for (int i = 0; i < source.sampleQueues.length; i++) {
                        if (source.sampleQueuesEnabledStates[i]) {
                            final d_2 sampleQueue = source.sampleQueues[i];
                            // Source id of the next sample to be read from the queue.
                            final int readSourceId;
                            // These fields are read under the queue's monitor so they are seen
                            // together, not from two different moments.
                            synchronized (sampleQueue) {
                                final int index = sampleQueue.n(sampleQueue.t);
                                readSourceId = sampleQueue.t != sampleQueue.q ? sampleQueue.k[index] : sampleQueue.D;
                            }
                            if (readSourceId == chunkUid) {
                                chunkBeingRead = true;
                                break;
                            }
                        }
                    }
                    if (chunkBeingRead) {
                        break;
                    }
                }
                // Removes the chunks before discardToIndex; discardToIndex is the first chunk an
                // enabled queue still reads, or the last chunk.
                Util.K(0, discardToIndex, source.mediaChunks);
                final l1.e firstChunk = source.mediaChunks.get(0);
                final Format trackFormat = firstChunk.d;
                // A format event goes downstream only when the first chunk's format differs from
                // the last one reported.
                if (!trackFormat.equals(source.downstreamTrackFormat)) {
                    source.eventDispatcher.b(source.trackType, trackFormat, firstChunk.e_3, firstChunk.f, firstChunk.g);
                }
                source.downstreamTrackFormat = trackFormat;
            }

            // While the oldest remaining chunk is unpublished, nothing is read from any queue.
            if (!source.mediaChunks.isEmpty() && !source.mediaChunks.get(0).published) {
                return -3;
            }

            int result = source.sampleQueues[queueIndex].u(formatHolder, buffer, readFlags, source.loadingFinished);

            if (result == -5) {
                final Format format = (Format) formatHolder.c;
                // getClass() throws a NullPointerException if a format result carries no format.
                format.getClass();

                /*
                 * For the primary sample queue, combine the read format with the format of the chunk
                 * it was read from, or with the upstream track format if that chunk is gone.
                 */
                if (queueIndex == source.primarySampleQueueIndex) {
                    final d_2 sampleQueue = source.sampleQueues[queueIndex];
                    final int sampleTypeId;
                    synchronized (sampleQueue) {
                        final int index = sampleQueue.n(sampleQueue.t);
                        sampleTypeId = sampleQueue.t != sampleQueue.q ? sampleQueue.k[index] : sampleQueue.D;
                    }
                    int mappingIndex = 0;
                    // Finds the chunk whose uid matches the source id of the next sample; if it
                    // was already discarded, the upstream track format is used instead, and that
                    // must not be null.
                    while (mappingIndex < source.mediaChunks.size() && source.mediaChunks.get(mappingIndex).uid != sampleTypeId)
                        mappingIndex++;
                    final Format baseFormat;
                    if (mappingIndex < source.mediaChunks.size()) {
                        baseFormat = source.mediaChunks.get(mappingIndex).d;
                    } else {
                        baseFormat = source.upstreamTrackFormat;
                        baseFormat.getClass();
                    }
                    formatHolder.c = format.g(baseFormat);
                }
            }

            return result;
        }
    }

    public void bindTrack() {
        Assertions.b(state == -1);
        final ChunkedSampleSource chunkedSampleSource = source;
        final int trackIndex = this.trackIndex;

        chunkedSampleSource.assertIsPrepared();

        chunkedSampleSource.trackGroupToSampleQueueIndex.getClass();
        int queueIndex = chunkedSampleSource.trackGroupToSampleQueueIndex[trackIndex];

        // A track without a queue ends the stream if its group is optional and fails on reading
        // otherwise.
        if (queueIndex == -1) {
            final boolean assignSafeTrack = chunkedSampleSource.optionalTrackGroups.contains(chunkedSampleSource.trackGroups.c[trackIndex]);
            queueIndex = assignSafeTrack ? -3 : -2;
        } else {
            final boolean[] streamGroupAssignments = chunkedSampleSource.sampleQueuesEnabledStates;
            // Only one stream may enable a queue; a second stream bound to the same queue gets -2.
            if (!streamGroupAssignments[queueIndex]) {
                streamGroupAssignments[queueIndex] = true;
            } else {
                queueIndex = -2;
            }
        }

        state = queueIndex;
    }
    
    /**
     * True exactly when state indexes sampleQueues.
     */
    private boolean isBoundToQueue() {
        return state != -1
                && state != -3
                && state != -2;
    }
}
