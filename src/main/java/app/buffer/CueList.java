/*
 * Subtitle with a single event at time zero and one shared cue list; mode 0 hides the cues before
 * zero, while any other mode shows them at every time.
 */
package app.buffer;

import java.util.Collections;
import java.util.List;

import subtitle.Subtitle;

import util.Preconditions;

public final class CueList implements Subtitle {

	public final List cues;
	public final int mode;

	public CueList(List cues, int mode) {
		this.mode = mode;
		this.cues = cues;
	}

	@Override
	public int getEventTimeCount() {
		return 1;
	}

	@Override
	public int getNextEventTimeIndex(long timeUs) {
		switch (mode) {
			case 0:
				// Negative times come before the event at zero, so they get index 0; later times
				// get none.
				return timeUs < 0 ? 0 : -1;
			default:
				return -1;
		}
	}

	@Override
	public long getEventTime(int index) {
		switch (mode) {
			case 0:
				Preconditions.checkArgument(index == 0);
				return 0;
			default:
				return 0;
		}
	}

	@Override
	public List getCues(long timeUs) {
		switch (mode) {
			case 0:
				return timeUs >= 0 ? cues : Collections.emptyList();
			default:
				return cues;
		}
	}
}
