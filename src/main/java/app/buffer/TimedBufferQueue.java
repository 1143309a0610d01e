package app.buffer;

import callback.ReleaseCallback;

import decoder.OutputBuffer;

import java.util.ArrayDeque;
import java.util.PriorityQueue;

import subtitle.SubtitleDecoder;
import subtitle.SubtitleInputBuffer;
import subtitle.SubtitleOutputBuffer;

import util.Preconditions;

/**
 * Pools input and output buffers and decodes queued input buffers, in time order, once the position has reached their time.
 */
public abstract class TimedBufferQueue implements SubtitleDecoder {

	public final ArrayDeque<InputBuffer> availableBuffers;
	public final ArrayDeque<SubtitleOutputBuffer> outputBuffers;

	public final PriorityQueue<InputBuffer> pendingBuffers;

	public InputBuffer currentBuffer;

	public long sequenceCounter;

	public long positionUs;

	/**
	 * Pools are fixed: ten input buffers and two output buffers are made here and none are ever
	 * added later.
	 */
	public TimedBufferQueue() {
		availableBuffers = new ArrayDeque<>();
		for (int i = 0; i < 10; i++) {
			availableBuffers.add(new InputBuffer());
		}
		outputBuffers = new ArrayDeque<>();
		for (int i = 0; i < 2; i++) {
			outputBuffers.add(new ReleasableOutputBuffer(new ReleaseCallback(this, 5)));
		}
		pendingBuffers = new PriorityQueue<>();
	}

	@Override
	public Object dequeueInputBuffer() {
		// Only one input buffer may be out at a time; a second dequeue before queueing or flushing
		// fails this check.
		Preconditions.checkState(currentBuffer == null);
		// Returns null once all ten input buffers are pending or handed out.
		return currentBuffer = availableBuffers.isEmpty() ? null : availableBuffers.pollFirst();
	}

	@Override
	public void queueInputBuffer(SubtitleInputBuffer i) {
		// Only the buffer last returned by dequeueInputBuffer may be queued.
		Preconditions.checkArgument(i == currentBuffer);
		InputBuffer inputBuffer = (InputBuffer) i;
		if (inputBuffer.shouldDiscard()) { // buffer is not to be decoded, recycle it
			inputBuffer.clear();
			availableBuffers.add(inputBuffer);
		} else {
			// queueOrder breaks ties between equal timeUs so such buffers decode in arrival order;
			// flush resets it to zero.
			inputBuffer.queueOrder = sequenceCounter++;
			pendingBuffers.add(inputBuffer);
		}
		currentBuffer = null;
	}

	@Override
	public SubtitleOutputBuffer dequeueOutputBuffer() {
		// Checked before draining so no due input is consumed when there is no output buffer to
		// put its result in.
		if (outputBuffers.isEmpty()) {
			return null;
		}

		/* Process the queued buffers whose time has been reached by the current position */
		while (!pendingBuffers.isEmpty() && pendingBuffers.peek().timeUs <= positionUs) {
			InputBuffer inputBuffer = pendingBuffers.poll();

			/* If we have reached the end of the stream (flag 4), output a buffer with the end of stream flag */
			if (inputBuffer.hasFlag(4)) {
				SubtitleOutputBuffer outputBuffer = outputBuffers.pollFirst();
				outputBuffer.addFlag(4);
				inputBuffer.clear();
				availableBuffers.add(inputBuffer);
				return outputBuffer;
			}

			decode(inputBuffer);

			if (isOutputReady()) {
				CueList cueList = createCueList();
				SubtitleOutputBuffer outputBuffer = outputBuffers.pollFirst();
				outputBuffer.setContent(inputBuffer.timeUs, cueList, Long.MAX_VALUE);
				inputBuffer.clear();
				availableBuffers.add(inputBuffer);
				return outputBuffer;
			}

			// Input that produced no output is recycled and the loop moves on to the next due
			// buffer.
			inputBuffer.clear();
			availableBuffers.add(inputBuffer);
		}

		// Null means nothing is due yet or no due input produced output.
		return null;
	}

	@Override
	public void setPositionUs(long i) {
		positionUs = i;
	}

	@Override
	public void release() {
		// do nothing
	}

	public abstract CueList createCueList();
	public abstract void decode(InputBuffer inputBuffer);
	public abstract boolean isOutputReady();

	/**
	 * Ordered with end of stream buffers last, then by time, then by queue order.
	 */
	public static final class InputBuffer extends SubtitleInputBuffer implements Comparable<InputBuffer> {
		public long queueOrder; //  ordering in queue

		@Override
		public int compareTo(InputBuffer other) {
			// Note that this ordering is not consistent with equals.
			if (this.hasFlag(4) != other.hasFlag(4)) {
				// End of stream compares greater than any data buffer, whatever their times.
				return this.hasFlag(4) ? 1 : -1;
			}

			long delta = this.timeUs - other.timeUs;
			if (delta == 0) {
				// Equal times fall back to queue order, e.g. two buffers at 1000us with orders 3
				// and 5 compare as -1.
				delta = this.queueOrder - other.queueOrder;
				if (delta == 0) {
					return 0;
				}
			}
			return delta > 0 ? 1 : -1;
		}
	}

	/**
	 * Output buffer that hands itself back to its owner when released.
	 */
	public static final class ReleasableOutputBuffer extends SubtitleOutputBuffer {

		public OutputBuffer.Owner<ReleasableOutputBuffer> owner;

		public ReleasableOutputBuffer(ReleaseCallback owner) {
			this.owner = owner;
		}

		@Override
		public final void release() {
			owner.releaseOutputBuffer(this);
		}

	}

	@Override
	public void flush() {
		// Returns every pending and held input buffer to the pool; output buffers held by the
		// caller are left alone.
		sequenceCounter = 0;
		positionUs = 0;
		while (!pendingBuffers.isEmpty()) {
			InputBuffer inputBuffer = pendingBuffers.poll();
			inputBuffer.clear();
			availableBuffers.add(inputBuffer);
		}
		if (currentBuffer != null) {
			currentBuffer.clear();
			availableBuffers.add(currentBuffer);
			currentBuffer = null;
		}
	}
}
