package ch.ralleren.ibus.protocol.nak;

/**
 * Interface for all flow control strategies.
 */
interface FlowCtlStrategy {
    /**
     * this method takes care to implement some delay on publication
     */
    void doFlowCtl();

    /** once we have detected a new receiver, back off */
    void handleNewListener();

    /** dump the state of the flow control in progress */
    void dumpStatistics();

}
