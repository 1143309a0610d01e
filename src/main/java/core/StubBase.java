package core;

/**
 * The base class of StubException. It holds nothing.
 */
public class StubBase {
}
