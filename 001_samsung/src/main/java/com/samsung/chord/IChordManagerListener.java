package com.samsung.chord;

/**
 * @brief Chord Manager Callback listener.
 */
public interface IChordManagerListener {

	/**
	 * @brief Reasons given to onStarted
	 */
	public static final int STARTED_BY_USER = 0;
	/**
	 * Follows a NETWORK_DISCONNECTED stop; joined channels are kept across it.
	 */
	public static final int STARTED_BY_RECONNECTION = 1;

	/**
	 * @brief Codes given to onError and onStopped
	 */
	public static final int ERROR_START_FAIL = 1000;
	/**
	 * ChordManager calls onError before onStopped for the two error codes. STOPPED_BY_USER and
	 * NETWORK_DISCONNECTED arrive through onStopped only.
	 */
	public static final int ERROR_UNEXPECTED_STOP = 1001;
	public static final int STOPPED_BY_USER = 1002;
	public static final int NETWORK_DISCONNECTED = 1003;

	/**
	 * @brief Notifies that Chord has started
	 * @param name The name of this node
	 * @param reason {@link #STARTED_BY_USER} or {@link #STARTED_BY_RECONNECTION}
	 */
	public void onStarted(String name, int reason);

	/**
	 * @brief Notifies that the network is disconnected and Chord is stopped for all channels
	 */
	public void onNetworkDisconnected();

	/**
	 * @brief Notifies errors.
	 * @param errorCode Give the error code, one of ({@link #ERROR_START_FAIL} or {@link #ERROR_UNEXPECTED_STOP}).
	 */
	public void onError(int errorCode);

	/**
	 * @brief Notifies that Chord has stopped.
	 * @param reason Give why the service has been stopped, one of
	 *                ({@link #ERROR_START_FAIL}, {@link #ERROR_UNEXPECTED_STOP},
	 *                {@link #STOPPED_BY_USER} or {@link #NETWORK_DISCONNECTED}).
	 */
	public void onStopped(int reason);

}
