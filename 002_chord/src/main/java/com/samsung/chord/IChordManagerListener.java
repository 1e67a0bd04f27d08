package com.samsung.chord;

/**
 * Represents listener interface of Chord Manager, you need it to
 * control the state of Chord Manager even if you use simple Chord features.
 * This interface has various callback methods.
 *  
 */
public interface IChordManagerListener {
    /**
     * Represents error code, which expresses that the manager failed to
     * start or the service reported an error.
     */
    public static final int ERROR_START_FAIL = 1000;

    /**
     * Represents error code, which expresses that the service
     * terminated unexpectedly.
    */
    public static final int ERROR_UNEXPECTED_STOP = 1001;

    /**
     * Represents state of STARTED which means manager started by user.
     */
    public static final int STARTED_BY_USER = 0;

    /**
     * Represents state of STARTED which means manager started again after
     * the network was reconnected.
     */
    public static final int STARTED_BY_RECONNECTION = 1;

    /**
     * Called after start method be called. The node name will be useful
     * for understanding who sends received data.
     *
     * @param node
     *            Local node name
     * @param reason
     *            {@link #STARTED_BY_USER} or {@link #STARTED_BY_RECONNECTION} 
     */
    public void onStarted(String node, int reason);

    /**
     * Called when the network used by the manager is disconnected.
     */
    public void onNetworkDisconnected();

    /**
     * Interface method which informs error which means resource lack or internal error.
     *
     * @param reason error code as following:
     *            <ul>
     *            <li>{@link #ERROR_START_FAIL}</li>
     *            <li>{@link #ERROR_UNEXPECTED_STOP}</li>
     *            </ul>
     */
    public void onError(int reason);
}
