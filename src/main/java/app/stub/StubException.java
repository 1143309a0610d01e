package app.stub;

import core.StubBase;

/**
 * Placeholder whose constructors always throw.
 */
public final class StubException extends StubBase {

	public StubException() {
		// Throwing null raises a NullPointerException, so no instance is ever created.
		throw null;
	}

	public StubException(int variant) {
		super();
		throw null;
	}
}
