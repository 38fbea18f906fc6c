package ch.ralleren.ibus.protocol;

/**
 * A reference count; a new counter holds one reference.
 */
class RefCounter {
	private int count_ = 1;

	synchronized int ref() {
		return ++count_;
	}

	synchronized int unref() {
		return --count_;
	}
}
