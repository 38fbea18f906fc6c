package ch.ralleren.ibus.protocol;

/**
 * The layer above PULL in the reliable-pull stack. PULL does the request/reply work itself and
 * needs nothing of the layer above but that calls go down and events go up, which this layer
 * does unchanged.
 */
public class PULLSETUP extends ProtocolObject {
	public PULLSETUP () {
		super ("PULLSETUP");
	}
}
