/*
 * Keeps one shared manager per context that starts and stops a ChordAgent on a chosen network
 * interface, joins and leaves channels, and routes agent events back to channels and listeners.
 * Calls follow the state field: start only from INITIALIZE or STOPPED, and channel calls only in
 * STARTED or DISCONNECTED. Agent events arrive as Messages on a static Handler bound to a looper,
 * which is the main looper unless setHandleEventLooper chose one. dispatchMessage advances the
 * state on those messages and finishes any stop or close that was deferred while the agent was
 * busy. The nested interfaceListener turns interface changes into agent connectivity updates and
 * into MSG_LINK_CHANGE messages for the optional INetworkListener.
 */
package com.samsung.chord;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.samsung.android.sdk.chord.ChordAgent;
import com.samsung.chord.event.ChannelEvent;
import com.samsung.chord.event.NodeEvent;
import com.samsung.chord.emulator.UdpUnicastReceiver;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This is a class for an initialization and manage channels.
 * It creates a single instance as a singleton.
 */
public class ChordManager {

    /**
     * Only getInstance calls this constructor. Each instance owns its own agent and network
     * manager.
     */
    private ChordManager(Context context) {
        this.context = context;
        this.version = "1.5.0_20130828_296808";

        this.chordAgent = new ChordAgent();
        this.interfaceManager = new NetworkManager(this.context);

        this.state = STATE_INITIALIZE;
        // The handler is static, so one built by a previous instance is still set here and still
        // dispatches to that instance. Its pending MSG_STOPPED is dropped and the handler cleared,
        // so the next setHandleEventLooper or start builds a handler bound to this instance.
        if (null != handler && handler.hasMessages(MSG_STOPPED)) {
            Log.d(TAG, "ChordManager : remove stopped");
            handler.removeMessages(MSG_STOPPED);
        }
        handler = null;

        Log.d(TAG, "***********************************************");
        Log.d(TAG, "* Hi Samsung Chord " + version);
        Log.d(TAG, "***********************************************");
    }

    /**
     * Returns the shared instance. If the existing instance was created
     * with another context, it is closed and a new one is created.
     *
     * @param context Give the Activity or Service context.
     *
     * @return ChordManager object
     */
    public static ChordManager getInstance(Context context) {
        // Contexts are compared with equals through isSameContext. Calling twice with activity A
        // returns the same object. Calling next with activity B closes the A instance and builds a
        // new one.
        if (null != instance) {
            if (instance.isSameContext(context))
                return instance;
            else
                instance.close();
        }

        Log.d(TAG, "ChordManager : getInstance");
        instance = new ChordManager(context);
        return instance;
    }

    /**
     * @brief Result codes of start
     */
    public static final int ERROR_NONE = 0;
    /**
     * Result codes returned by start. Each failure code leaves the state unchanged, except a
     * failed ChordStart, which ends in STOPPED.
     */
    public static final int ERROR_FAILED = 1;
    public static final int ERROR_INVALID_PARAM = 2;
    public static final int ERROR_INVALID_STATE = 3;
    public static final int ERROR_INVALID_INTERFACE = 4;

    /**
     * @brief Chord network interface type
     */
    public static final int INTERFACE_TYPE_WIFI = 0;
    /**
     * These values also index interfaceStates, so they must stay in the range 0 to
     * INTERFACE_TYPE_MAX - 1.
     */
    public static final int INTERFACE_TYPE_WIFIP2P = 1;
    public static final int INTERFACE_TYPE_WIFIAP = 2;

    /**
     * @brief Chord public join channel name
     */
    public static final String PUBLIC_CHANNEL = "Chord";
    /**
     * joinChannel treats any name starting with this prefix as a secure channel.
     */
    public static final String SECURE_PREFIX = "#";

    /**
     * Called on the handler's looper from MSG_LINK_CHANGE, and only when an interface's
     * connectivity differs from the last value seen.
     */
    public interface INetworkListener {

        public void onConnected(int interfaceType);

        public void onDisconnected(int interfaceType);
    }

    /**
     * @brief Set event looper to dispatch callback events of ChordManager or ChordChannel
     * @param looper give the looper object you want to be received events
     */
    public void setHandleEventLooper(Looper looper) {
        // A null looper leaves any existing handler in place.
        if (null == looper) {
            Log.w(TAG, "ChordManager : setHandleEventLooper : ERROR_INVALID_PARAM");

        } else {
            // The new handler replaces the static one for every caller. The agent only receives
            // the handler in startInternal, so a looper changed after start reaches the agent at
            // the next start.
            handler = new Handler(looper) {

                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    ChordManager.this.dispatchMessage(msg);
                }

            };
        }
    }

    /**
     * @brief Sets the directory for temporary files and creates it if it does not exist
     * @param tempDir give the path of the directory
     */
    public void setTempDirectory(String tempDir) {
        // The value is stored even when null or empty. start then only logs a warning and passes
        // it to ChordInit as is.
        this.tempDirectory = tempDir;

        if (null != this.tempDirectory && !this.tempDirectory.isEmpty()) {
            File dir = new File(this.tempDirectory);
            // A failed mkdirs is only logged; the path is kept anyway.
            if (!dir.exists() && !dir.mkdirs()) {
                Log.e(TAG, "ChordManager : setTempDirectory : fail to create dir");
            }
        } else {
            Log.w(TAG, "ChordManager : setTempDirectory : ERROR_INVALID_PARAM");
        }
    }


    /**
     * @brief Sets a listener for network interface changes.
     * @param listener Give a listener for network state changing or not. See the {@link INetworkListener}
     * @return true : success to set the listener. false : no event looper has been set.
     */
    public boolean setNetworkListener(INetworkListener listener) {
        // Link changes are delivered through the handler, so without one no listener can be
        // served. The listener is cleared and false returned.
        if (null == handler) {
            networkListener = null;
            return false;
        }

        /* 0 : connected, 1 : disconnected */
        for (int type = 0; type < INTERFACE_TYPE_MAX; type++)
            this.interfaceStates[type] = interfaceManager.isInterfaceAvailable(type) ? 0 : 1;

        // The states filled above (0 available, 1 not) are the baseline for MSG_LINK_CHANGE, so
        // only transitions are reported. If Wi-Fi is up, slot 0 holds 0, a later connectivity of 0
        // is ignored, and a 1 triggers onDisconnected(0).
        this.networkListener = listener;
        if (null != networkListener) {
            interfaceManager.setListener(interfaceListener);

        } else if (STATE_INITIALIZE == state) {
            interfaceManager.setListener(null);
        }

        return true;
    }


    /**
     * @brief Get the list of available network interfaces
     * @return list of available interfaces type, WIFI, WIFIP2P, WIFIAP
     */
    public List<Integer> getAvailableInterfaceTypes() {
        // Types are checked in the order AP, Wi-Fi, P2P. After close the interface manager is null
        // and the list is empty.
        List<Integer> result = new ArrayList<Integer>();

        if (null != interfaceManager) {
            if (interfaceManager.isInterfaceAvailable(INTERFACE_TYPE_WIFIAP))
                result.add(INTERFACE_TYPE_WIFIAP);
            if (interfaceManager.isInterfaceAvailable(INTERFACE_TYPE_WIFI))
                result.add(INTERFACE_TYPE_WIFI);
            if (interfaceManager.isInterfaceAvailable(INTERFACE_TYPE_WIFIP2P))
                result.add(INTERFACE_TYPE_WIFIP2P);
        } else {
            Log.w(TAG, "ChordManager : getAvailableInterfaceTypes : Invalid condition. Call this after initialize");
        }

        return result;
    }

    /**
     * @brief Starts Chord on the given network interface
     * @param interfaceType Give one in {@link #getAvailableInterfaceTypes}
     *
     * @param listener Give a new listener or the listener that was previously registered.
     *                 See the {@link IChordManagerListener}
     *
     * @return {@link #ERROR_NONE} on success, otherwise one of the other ERROR_ values
     *
     * <br><br><b>details</b> : If success, {@link IChordManagerListener#onStarted(String, int)} callback
     * will occur. Parameter interfaceType and listener are required.
     */
    public int start(int interfaceType, IChordManagerListener listener) {
        // Always a non-secure start, so the secureMode check in startInternal cannot reject it.
        return startInternal(interfaceType, false, listener);
    }

    /**
     * @brief Stops sending or receiving for all channels and leaves all channels
     *
     * <br><br><b>details</b> : The joined channels are released.
     */
    public void stop() {
        // Session fields and channels are cleared at once, and what happens next depends on the
        // state. STARTING, or a pending reconnect, becomes STOPPING and waits for MSG_STARTED to
        // call stop again. STARTED calls ChordStop and releases on MSG_STOPPED. STOPPED or
        // DISCONNECTED releases the agent now. Any other state ends here.
        Log.d(TAG, "ChordManager : stop");

        if (null != interfaceManager) {
            if (interfaceManager.isEmulator()) {
                Log.d(TAG, "Stop  Emulator_translator while running in AVD");
                if (null != emulatorReceiver) {
                    Log.d(TAG, "UDPUnicastReceiver is closed ");
                    emulatorReceiver.close();
                    emulatorReceiver.interrupt();
                    emulatorReceiver = null;
                }
            }
            // While an INetworkListener is set, the interface listener stays so link changes keep
            // being reported.
            if (null == networkListener)
                interfaceManager.setListener(null);
        }
        interfaceType = -1;
        ipRenewPending = false;
        ipAddress = null;

        // Channels are marked TERMINATE before the list is cleared, so callers still holding them
        // see them as ended.
        if (!joinedChannels.isEmpty()) {
            for (IChordChannel channel : joinedChannels)
                ((ChordChannelImpl) channel).setState(CHANNEL_STATE_TERMINATE);
        }
        joinedChannels.clear();
        publicChannelNodes.clear();

        nodeName = null;

        // reconnectPending means the agent is restarting after connectivity returned, so it is
        // treated like STARTING and the stop is deferred.
        if (STATE_STARTING == state || reconnectPending) {
            state = STATE_STOPPING;
            Log.w(TAG, "ChordManager : stop : STATE_REQ_STOP");
        } else if (STATE_STARTED == state) {
            state = STATE_STOPPING;
            chordAgent.ChordStop();
        } else if (STATE_STOPPED == state || STATE_DISCONNECTED == state) {
            // The handler is detached before release so no further agent messages arrive. The
            // manager listener is dropped because no onStopped follows this path.
            chordAgent.setHandler(null);
            chordAgent.ChordRelease();
            managerListener = null;
            state = STATE_STOPPED;
        }
    }

    /**
     * The checks run in order: state, interface, listener, secure mode. Any failing check returns
     * before the agent or any field is touched.
     */
    private int startInternal(int interfaceType, boolean secure, IChordManagerListener listener) {
        if (STATE_INITIALIZE != state && STATE_STOPPED != state) {
            Log.e(TAG, "ChordManager : start : ERROR_INVALID_STATE - " + state);
            return ERROR_INVALID_STATE;
        }

        if (!interfaceManager.isInterfaceAvailable(interfaceType)) {
            Log.e(TAG, "ChordManager : start : ERROR_INVALID_INTERFACE - " + interfaceTypeName(interfaceType));
            return ERROR_INVALID_INTERFACE;
        }

        if (null == listener) {
            Log.e(TAG, "ChordManager : start : ERROR_INVALID_PARAM - listener is required ");
            return ERROR_INVALID_PARAM;
        }

        if (null == tempDirectory || tempDirectory.isEmpty())
            Log.w(TAG, "ChordManager : start : Please call setTempDirectory before start!");

        if (!secureMode && secure) {
            Log.e(TAG, "ChordManager : start : ERROR_INVALID_PARAM - you should call getInstanceWithSecurity before start");
            return ERROR_INVALID_PARAM;
        }

        Log.w(TAG, "ChordManager : start : " + chordAgent.getChordAgentState());
        // Any earlier agent session is released before ChordInit, so init always starts from a
        // released agent.
        chordAgent.ChordRelease();

        // A nonzero init error returns ERROR_FAILED. Nothing has been set yet, so nothing needs
        // undoing.
        int error = chordAgent.ChordInit(tempDirectory);
        if (0 != error) {
            Log.e(TAG, "ChordManager : start : ERROR_FAILED - internal error " + error);
            return ERROR_FAILED;
        }

        chordAgent.setSecureMode(secureMode);

        this.managerListener = listener;
        this.interfaceType = interfaceType;

        // Attached for the session so connectivity changes on the used interface reach the agent.
        // stop detaches it unless a network listener is set.
        interfaceManager.setListener(interfaceListener);

        // Without a prior setHandleEventLooper, events are dispatched on the context's main
        // looper.
        if (null == handler) {
            setHandleEventLooper(context.getMainLooper());
        }
        // The agent posts its events to this handler, and dispatchMessage handles them.
        chordAgent.setHandler(handler);

        /* Set options */
        chordAgent.setUdpDiscover(true);
        chordAgent.setNodeExpiry(true);
        // These values come from the setters. Those setters also push changes to the agent
        // directly while STARTING or STARTED.
        chordAgent.setSmartDiscovery(smartDiscoveryEnabled);
        chordAgent.setSendFileLimit(multisendFileCount);
        chordAgent.setLivenessTimeout(nodeKeepAliveTimeout);

        /* Start */
        String iface = interfaceManager.getInterfaceName(this.interfaceType);
        Log.d(TAG, "ChordManager : interface(" + iface + ")");
        Log.d(TAG, "ChordManager : smart discover(" + smartDiscoveryEnabled + ")");
        // Kept so onUpdateWifiLinkProperties can detect a changed Wi-Fi address while started.
        this.ipAddress = this.interfaceManager.getIpAddress(interfaceType);
        chordAgent.setUsingInterface(iface + ":*");

        // Set before ChordStart so a MSG_STARTED or MSG_STOPPED handled on another looper thread
        // already finds STARTING.
        this.state = STATE_STARTING;
        if (!chordAgent.ChordStart()) {
            Log.e(TAG, "start : ERROR_FAILED - internal error (fail to start)");

            // Undoes everything set above so the manager ends in STOPPED and start can be called
            // again. As in stop(), the interface listener stays while an INetworkListener is set.
            this.managerListener = null;
            this.interfaceType = -1;
            this.ipAddress = null;
            if (null == networkListener)
                interfaceManager.setListener(null);
            chordAgent.setHandler(null);
            chordAgent.ChordRelease();
            this.state = STATE_STOPPED;
            return ERROR_FAILED;
        }

        // Created only after a successful start; stop closes it.
        if (interfaceManager.isEmulator()) {
            Log.d(TAG, "Call Emulator_translator while running in AVD");
            emulatorReceiver = new UdpUnicastReceiver(context);
            emulatorReceiver.start();
        }

        return ERROR_NONE;
    }

    /**
     * @brief Joins a channel. A name starting with {@link #SECURE_PREFIX} is joined as a secure channel.
     * @param channelName Give the channel name
     * @param channelListener Give the listener of channel events
     *
     * @return the joined channel, or null on failure
     */
    public IChordChannel joinChannel(String channelName, IChordChannelListener channelListener) {
        // For example, "#room" joins as secure and "room" as plain. Secure joins also need
        // setSecureModeEnabled(true) beforehand.
        return joinChannelInternal(channelName, channelName.startsWith(SECURE_PREFIX), channelListener);
    }

    private IChordChannel joinChannelInternal(String channelName, boolean secure, IChordChannelListener channelListener) {

        String tag = (secure ? "joinSecureChannel : " : "joinChannel : ");
        Log.d(TAG, "ChordManager : " + tag + "<" + channelName + ">");
        // Joining while DISCONNECTED is allowed. The channel starts STOPPED and becomes IDLE when
        // the reconnection's MSG_STARTED arrives.
        if (STATE_STARTED != state && STATE_DISCONNECTED != state) {
            Log.e(TAG, "ChordManager : " + tag + "ERROR_INVALID_STATE - " + state);
            return null;
        }

        if (null == channelListener) {
            Log.e(TAG, "ChordManager : " + tag + "ERROR_INVALID_PARAM - listener is required ");
            return null;
        }

        if (null == channelName || channelName.isEmpty()) {
            Log.e(TAG, "ChordManager : " + tag + "ERROR_INVALID_PARAM - invalid channel name");
            return null;
        }

        if (!secureMode && secure) {
            Log.e(TAG, "ChordManager : " + tag + "ERROR_INVALID_PARAM - invalid secure mode");
            return null;
        }

        // A channel already IDLE or STOPPED is returned as the same object with the new listener.
        // A channel in any other state is dropped and replaced by a fresh one.
        IChordChannel channel = getJoinedChannel(channelName);
        if (null != channel) {
            ChordChannelImpl impl = (ChordChannelImpl) channel;
            if (CHANNEL_STATE_IDLE == impl.getState()) {
                Log.w(TAG, tag + "Already joined!");
                impl.setListener(channelListener);
                return channel;

            } else if (CHANNEL_STATE_STOPPED == impl.getState()) {
                Log.d(TAG, tag + "re-joined!");
                impl.setListener(channelListener);
                return channel;

            } else {
                joinedChannels.remove(channel);
            }
        }

        channel = new ChordChannelImpl(chordAgent, channelName, secure, channelListener);
        if (STATE_DISCONNECTED == state)
            ((ChordChannelImpl) channel).setState(CHANNEL_STATE_STOPPED);
        joinedChannels.add(channel);

        // The public channel is never joined through the agent. Its node list is
        // publicChannelNodes, which dispatchMessage updates from node join and leave events.
        if (channelName.equals(PUBLIC_CHANNEL)) {
            ((ChordChannelImpl) channel).setJoinedNodes(publicChannelNodes);

        } else {
            // If the agent rejects the join, the channel is removed again and null is returned.
            int error = chordAgent.joinChannel(channelName);
            if (0 != error) {
                Log.e(TAG, "ChordManager : " + tag + "ERROR_FAILED - internal error " + error);
                joinedChannels.remove(channel);
                channel = null;
            }
        }

        return channel;
    }

    /**
     * @brief Leaves a joined channel
     * @param channelName Give an exist channel that you have joined
     */
    public void leaveChannel(String channelName) {
        // Only STARTED or DISCONNECTED are accepted, matching joinChannel.
        if (STATE_STARTED != state && STATE_DISCONNECTED != state) {
            Log.e(TAG, "ChordManager : leaveChannel : ERROR_INVALID_STATE - " + state);
            return;
        }

        IChordChannel channel = getJoinedChannel(channelName);
        if (null == channel) {
            Log.w(TAG, "ChordManager : leaveChannel : ERROR_INVALID_PARAM - Have not joined @" + channelName);
            return;
        }

        ((ChordChannelImpl) channel).setState(CHANNEL_STATE_TERMINATE);
        // Removed locally before the agent call, so a failing leaveChannelEx is only logged and
        // the channel is gone anyway.
        joinedChannels.remove(channel);

        // The public channel has no agent-side join, so there is nothing to leave.
        if (channelName.equals(PUBLIC_CHANNEL))
            return;

        int error = chordAgent.leaveChannelEx(channelName);
        if (0 != error) {
            Log.e(TAG, "ChordManager : leaveChannel : ERROR_FAILED - internal error " + error);
        }
    }

    /**
     * Scans in join order and returns the first channel whose isName matches; returns null when
     * none match.
     */
    public synchronized IChordChannel getJoinedChannel(String channelName) {
        if (joinedChannels.isEmpty())
            return null;

        for (IChordChannel channel : joinedChannels) {
            if (channel.isName(channelName))
                return channel;
        }

        return null;
    }

    /**
     * Returns a read-only copy of the list, so later joins and leaves do not change it. The
     * channel objects themselves are shared.
     */
    public synchronized List<IChordChannel> getJoinedChannelList() {
        @SuppressWarnings("unchecked")
        List<IChordChannel> result = Collections.unmodifiableList((ArrayList<IChordChannel>) joinedChannels.clone());
        return result;
    }

    /**
     * @brief Gets this Chord name
     */
    public String getName() {
        // Null until MSG_STARTED delivers the node name, and again after stop.
        return nodeName;
    }

    /**
     * @brief Gets IP address
     */
    public String getIp() {
        // Set at start, refreshed on reconnection, and null after stop, a failed start or a
        // network disconnect.
        return ipAddress;
    }


    /**
     * @brief Sets node keep alive timeout
     */
    public void setNodeKeepAliveTimeout(long timeout) {
        // Non-positive values fall back to NODE_LIFETIME: 0 gives 34000, and 5000 stays 5000. The
        // agent is updated only while STARTING or STARTED; otherwise the next start applies the
        // value.
        nodeKeepAliveTimeout = (timeout > 0) ? timeout : NODE_LIFETIME;
        if (STATE_STARTING == state || STATE_STARTED == state) {
            chordAgent.setLivenessTimeout(nodeKeepAliveTimeout);
        }
    }

    /**
     * @brief Sets multi send file limit count.
     */
    public void setSendMultiFilesLimitCount(int count) {
        // The count is stored even when the agent rejects it, and is reapplied at the next start.
        this.multisendFileCount = count;
        if ((STATE_STARTING == state || STATE_STARTED == state) && !chordAgent.setSendFileLimit(count)) {
            Log.e(TAG, "ChordManager : fail to setSendFileLimit");
        }
    }

    /**
     * @brief Sets secure mode
     */
    public void setSecureModeEnabled(boolean enable) {
        // Read only by startInternal and joinChannel, so it takes effect at the next start. close
        // resets it to false.
        this.secureMode = enable;
    }

    /**
     * @brief Sets smart discovery
     */
    public void setSmartDiscoveryEnabled(boolean enable) {
        this.smartDiscoveryEnabled = enable;

        if (STATE_STARTING == state || STATE_STARTED == state) {
            chordAgent.setSmartDiscovery(enable);
        }
    }

    /**
     * @brief Gets smart discovery
     */
    public boolean isSmartDiscoveryEnabled() {
        return smartDiscoveryEnabled;
    }

    /**
     * @brief Reset smart discovery period
     */
    public void resetSmartDiscoveryPeriod() {
        // Does nothing unless STARTING or STARTED; also called when the screen turns on.
        if (STATE_STARTING == state || STATE_STARTED == state) {
            chordAgent.resetSmartDiscoveryPeriod();
        }
    }

    private static final String TAG = "chord_api";
    /**
     * Default keep-alive passed to setLivenessTimeout when no positive timeout has been set.
     */
    private static final long NODE_LIFETIME = 34000L;
    /**
     * Number of interface types, and the size of interfaceStates.
     */
    private static final int INTERFACE_TYPE_MAX = 3;

    /* Handler message codes */
    private static final int MSG_STARTED = 3000;
    private static final int MSG_STOPPED = 3001;
    private static final int MSG_UNEXPECTED_STOP = 3002;
    private static final int MSG_START_FAILED = 3004;
    private static final int MSG_NODE_JOINED = 3101;
    private static final int MSG_NODE_LEFT = 3102;
    /**
     * MSG_LINK_CHANGE and MSG_NETWORK_DHCP_IP_RENEW are posted by interfaceListener in this class.
     */
    private static final int MSG_LINK_CHANGE = 3400;
    private static final int MSG_NETWORK_DHCP_IP_RENEW = 3401;

    /* Channel states */
    private static final int CHANNEL_STATE_IDLE = 0;
    /**
     * IDLE is usable, STOPPED means the network is down, and TERMINATE is set after leave or stop.
     */
    private static final int CHANNEL_STATE_STOPPED = 1;
    private static final int CHANNEL_STATE_TERMINATE = 2;

    private static ChordManager instance = null;
    private ChordAgent chordAgent = null;
    private Context context = null;
    /**
     * Static, so it outlives close and is shared by every instance. The constructor clears it.
     */
    private static Handler handler = null;
    private String tempDirectory = null;
    private IChordManagerListener managerListener = null;

    private static final int STATE_INITIALIZE = 0;
    private static final int STATE_STARTING = 1;
    private static final int STATE_STARTED = 2;
    private static final int STATE_STOPPING = 3;
    private static final int STATE_STOPPED = 4;
    private static final int STATE_RELEASING = 5;
    private static final int STATE_DISCONNECTED = 6;
    /**
     * STARTING moves to STARTED on MSG_STARTED. STARTED or DISCONNECTED moves to STOPPING on stop,
     * then to STOPPED on MSG_STOPPED. RELEASING marks a close waiting on the agent.
     */
    private int state = STATE_INITIALIZE;

    private NetworkManager interfaceManager = null;
    private int interfaceType = -1;
    private String nodeName = null;
    private String ipAddress = null;
    /**
     * Join order decides which entry getJoinedChannel finds first.
     */
    private ArrayList<IChordChannel> joinedChannels = new ArrayList<IChordChannel>();
    /**
     * Names seen joining the public channel, kept without duplicates and removed on leave.
     */
    private ArrayList<String> publicChannelNodes = new ArrayList<String>();
    private INetworkListener networkListener = null;
    /**
     * The last connectivity reported per interface type, 0 connected and 1 not. Filled by
     * setNetworkListener and updated by MSG_LINK_CHANGE.
     */
    private Integer[] interfaceStates = new Integer[INTERFACE_TYPE_MAX];
    private long nodeKeepAliveTimeout = NODE_LIFETIME;
    /**
     * Set by MSG_NETWORK_DHCP_IP_RENEW and consumed by the next disconnect-branch MSG_STOPPED,
     * which sets connectivity back to 0.
     */
    private boolean ipRenewPending = false;
    /**
     * Set when connectivity returns while DISCONNECTED. It makes stop defer, and MSG_STARTED or a
     * start failure clears it.
     */
    private boolean reconnectPending = false;

    private boolean secureMode = false;
    private boolean smartDiscoveryEnabled = true;
    private int multisendFileCount = 1;
    private String version = null;

    public void close() {
        Log.d(TAG, "ChordManager : close");

        // Cleared first so getInstance builds a new instance even if the release below is still
        // pending. A deferred close leaves alone an instance that getInstance has built since.
        if (this == instance)
            instance = null;
        context = null;
        tempDirectory = null;
        secureMode = false;

        // stop runs first so channels and the session are torn down. The interface listener is
        // then detached even when a network listener is set.
        stop();
        if (null != interfaceManager)
            interfaceManager.setListener(null);
        interfaceManager = null;

        // If stop had to wait for the agent, the state becomes RELEASING. The next MSG_STARTED or
        // MSG_STOPPED calls close again to finish, and on that pass stop releases the agent
        // directly.
        if (STATE_STOPPING == state)
            state = STATE_RELEASING;
        if (STATE_RELEASING == state)
            return;

        // Dropped only once nothing is pending, so a deferred stop can still call into the agent.
        chordAgent = null;

        state = STATE_INITIALIZE;

        Log.d(TAG, "***********************************************");
        Log.d(TAG, "* Bye Samsung Chord " + this.version);
        Log.d(TAG, "***********************************************");
    }

    /**
     * Called only on the live instance. close clears instance before nulling context, so a closed
     * instance is never compared.
     */
    private boolean isSameContext(Context context) {
        if (!this.context.equals(context))
            return false;

        return true;
    }

    /**
     * Used only for log text; any value outside the three types maps to UNKNOWN.
     */
    private String interfaceTypeName(int type) {
        if (INTERFACE_TYPE_WIFI == type)
            return "INTERFACE_TYPE_WIFI";
        else if (INTERFACE_TYPE_WIFIP2P == type)
            return "INTERFACE_TYPE_WIFIP2P";
        else if (INTERFACE_TYPE_WIFIAP == type)
            return "INTERFACE_TYPE_WIFIAP";

        return "INTERFACE_TYPE_UNKNOWN";
    }

    /**
     * Runs on the handler's looper for agent events and for this class's own link messages.
     * Channel events are forwarded to the joined channel with a matching name.
     */
    private void dispatchMessage(Message msg) {
        switch (msg.what) {
            case MSG_STARTED:     // NODE_NAME
                // A stop arrived while starting. STARTED makes stop() call ChordStop, and clearing
                // reconnectPending keeps it out of the deferred branch. A close while starting is
                // finished the same way, through its stop, and MSG_STOPPED then completes it.
                if (STATE_STOPPING == state) {
                    state = STATE_STARTED;
                    reconnectPending = false;
                    stop();

                } else if (STATE_RELEASING == state) {
                    state = STATE_STARTED;
                    reconnectPending = false;
                    close();

                } else {
                    // msg.obj carries this node's name. It is kept in nodeName and passed to
                    // onStarted.
                    nodeName = (String) msg.obj;
                    int type = IChordManagerListener.STARTED_BY_USER;

                    // Coming from DISCONNECTED, this is a reconnection: the IP is re-read and
                    // every joined channel returns to IDLE.
                    if (STATE_DISCONNECTED == state) {
                        type = IChordManagerListener.STARTED_BY_RECONNECTION;
                        ipAddress = interfaceManager.getIpAddress(interfaceType);
                        reconnectPending = false;

                        for (IChordChannel channel : joinedChannels)
                            ((ChordChannelImpl) channel).setState(CHANNEL_STATE_IDLE);
                    }
                    state = STATE_STARTED;

                    if (null != managerListener) {
                        Log.d(TAG, "ChordManager : ****onStarted(" + nodeName + "," + type + ")");
                        managerListener.onStarted(nodeName, type);
                    }
                }
                break;

            case MSG_STOPPED:
                Log.d(TAG, "ChordManager : handleMessages : state is " + state);

                // A stop while STARTING means the start failed. onError and onStopped both report
                // ERROR_START_FAIL.
                if (STATE_STARTING == state) {
                    state = STATE_STOPPED;

                    if (null != managerListener) {
                        managerListener.onError(IChordManagerListener.ERROR_START_FAIL);
                        Log.d(TAG, "ChordManager : ****onStopped(IChordManagerListener.ERROR_START_FAIL)");
                        managerListener.onStopped(IChordManagerListener.ERROR_START_FAIL);
                    }

                    // onError or onStopped may call start. Its release then comes from that start,
                    // and a stop here would cancel it.
                    if (STATE_STOPPED == state)
                        stop();

                } else if (STATE_STOPPING == state) {
                    // A user stop has completed, so the agent is released now that ChordStop has
                    // finished.
                    chordAgent.setHandler(null);
                    chordAgent.ChordRelease();
                    state = STATE_STOPPED;

                    if (null != managerListener) {
                        Log.d(TAG, "ChordManager : ****onStopped(IChordManagerListener.STOPPED_BY_USER)");
                        managerListener.onStopped(IChordManagerListener.STOPPED_BY_USER);

                        // onStopped may call start, which sets a new listener and STARTING. The
                        // listener is cleared only if the state is still STOPPED.
                        if (STATE_STOPPED == state)
                            managerListener = null;
                    }

                } else if (STATE_RELEASING == state) {
                    // Setting STOPPED first makes the repeated close release the agent directly
                    // instead of deferring again.
                    state = STATE_STOPPED;
                    close();

                } else {
                    // Any other state, normally STARTED, means the network dropped. Channels are
                    // marked STOPPED and the IP cleared only when a manager listener is set.
                    state = STATE_DISCONNECTED;

                    if (null != managerListener) {
                        for (IChordChannel channel : joinedChannels) {
                            ((ChordChannelImpl) channel).setState(CHANNEL_STATE_STOPPED);
                        }
                        ipAddress = null;

                        managerListener.onNetworkDisconnected();
                        Log.d(TAG, "ChordManager : ****onStopped(IChordManagerListener.NETWORK_DISCONNECTED)");
                        managerListener.onStopped(IChordManagerListener.NETWORK_DISCONNECTED);
                    }

                    // The connectivity forced to 1 by MSG_NETWORK_DHCP_IP_RENEW is set back to 0
                    // once the resulting stop arrives. The flag makes this happen once.
                    if (ipRenewPending) {
                        /* Renew ip */
                        chordAgent.setConnectivityState(0);
                        ipRenewPending = false;
                    }
                }
                break;

            case MSG_UNEXPECTED_STOP:
            case MSG_START_FAILED: {
                // The listener is captured first because stop, now in STOPPED with no reconnect
                // pending, takes the release branch and clears managerListener.
                IChordManagerListener listener = managerListener;
                state = STATE_STOPPED;
                reconnectPending = false;
                stop();

                if (null != listener) {
                    if (MSG_START_FAILED == msg.what) {
                        Log.d(TAG, "ChordManager : ****onStopped(IChordManagerListener.ERROR_START_FAIL)");
                        listener.onError(IChordManagerListener.ERROR_START_FAIL);
                        listener.onStopped(IChordManagerListener.ERROR_START_FAIL);

                    } else if (MSG_UNEXPECTED_STOP == msg.what) {
                        Log.d(TAG, "ChordManager : ****onStopped(IChordManagerListener.ERROR_UNEXPECTED_STOP)");
                        listener.onError(IChordManagerListener.ERROR_UNEXPECTED_STOP);
                        listener.onStopped(IChordManagerListener.ERROR_UNEXPECTED_STOP);
                    }
                }
            } break;

            // The Wi-Fi address changed while started. Setting connectivity 1 leads to a
            // MSG_STOPPED in the disconnect branch, which restores connectivity 0.
            case MSG_NETWORK_DHCP_IP_RENEW:
                if (null != chordAgent) {
                    /* The Wi-Fi IP has changed, so the connectivity is renewed on the next stop. */
                    Log.d(TAG, "ChordManager : NETWORK_DHCP_IP_RENEW");
                    chordAgent.setConnectivityState(1);
                    ipRenewPending = true;
                }
                break;

            // Here msg.obj is the channel name itself. It is used for the lookup and then relayed
            // unchanged.
            case 3100: {     // CHANNEL_NAME
                ChordChannelImpl channel = (ChordChannelImpl) getJoinedChannel((String) msg.obj);
                if (null != channel)
                    channel.relayEvent(msg.what, msg.obj);
                break;
            }

            // Each of these carries a ChannelEvent. For the public channel, node join and leave
            // update publicChannelNodes before the event is relayed, so the channel's listener
            // already sees the new list.
            case MSG_NODE_JOINED: // NodeEvent
            case MSG_NODE_LEFT: // NodeEvent
            case 3200:
            case 3300:
            case 3301:
            case 3302:
            case 3304:
            case 3305:
            case 3306:
            case 3320:
            case 3321:
            case 3322:
            case 3324:
            case 3325:
            case 3326:
            case 3327: {
                String channelName = ((ChannelEvent) (msg.obj)).getChannelName();

                if (channelName.equals(PUBLIC_CHANNEL)) {
                    String name = "";

                    if (MSG_NODE_JOINED == msg.what) {
                        name = ((NodeEvent) (msg.obj)).nodeName;
                        // A node that rejoins is not listed twice.
                        if (!publicChannelNodes.contains(name))
                            publicChannelNodes.add(name);

                    } else if (MSG_NODE_LEFT == msg.what) {
                        name = ((NodeEvent) (msg.obj)).nodeName;
                        publicChannelNodes.remove(name);
                    }
                }

                ChordChannelImpl channel = (ChordChannelImpl) getJoinedChannel(channelName);
                if (null != channel)
                    channel.relayEvent(msg.what, msg.obj);
                break;

            }

            // arg1 is the interface type and arg2 the connectivity, 0 or 1. For example, if 0 is
            // stored and arg2 is 1, the slot becomes 1 and onDisconnected(arg1) is called.
            case MSG_LINK_CHANGE:

                if (null == networkListener)
                    break;

                /* Ignore when the state did not change */
                if (interfaceStates[msg.arg1] == msg.arg2) {
                    Log.d(TAG, "ChordManager : Net Type :  " + msg.arg1 + " CUR: " + msg.arg2);
                    break;
                }

                interfaceStates[msg.arg1] = msg.arg2;

                if (msg.arg2 == 0)
                    networkListener.onConnected(msg.arg1);
                else
                    networkListener.onDisconnected(msg.arg1);

                break;

        }
    }


    /**
     * @brief Receives network interface change
     */
    private NetworkManager.NetworkChangeListener interfaceListener = new NetworkManager.NetworkChangeListener() {

        @Override
        public void onConnectivityChanged(int interfaceType, int connectivity) {
            // Link changes are forwarded for every interface whenever a network listener and
            // handler exist. The rest applies only to the interface in use, which is -1 while
            // stopped, so nothing matches then.
            if (null != networkListener && null != handler) {
                Message msg = handler.obtainMessage(MSG_LINK_CHANGE, interfaceType, connectivity);
                handler.sendMessage(msg);
            }

            if (ChordManager.this.interfaceType != interfaceType)
                return;

            Log.d(TAG, "ChordManager : onChangedConnectivity : interface["
                    + interfaceManager.getInterfaceName(interfaceType) + "] status[" + connectivity + "]");

            chordAgent.setConnectivityState(connectivity);

            // Connectivity 0 on the used interface while DISCONNECTED means the agent is
            // reconnecting, so stop must defer until MSG_STARTED.
            if (STATE_DISCONNECTED == state && 0 == connectivity)
                reconnectPending = true;
        }

        // Restarts the smart discovery period; this has an effect only while STARTING or STARTED.
        public void onScreenOn() {
            /* The screen has been turned on. */
            Log.d(TAG, "ChordManager : onScreenOn");
            resetSmartDiscoveryPeriod();
        }

        // Acts only on Wi-Fi while STARTED. If the current Wi-Fi address differs from the one
        // saved at start or reconnection, a DHCP renew is posted through the handler.
        public void onUpdateWifiLinkProperties() {
            Log.d(TAG, "ChordManager : onUpdateWifiLinkProperties : interface["
                    + interfaceManager.getInterfaceName(interfaceType) + "] status[" + state + "]");

            if (INTERFACE_TYPE_WIFI != interfaceType)
                return;

            if (STATE_STARTED != state)
                return;

            String wifiInnerip = interfaceManager.getIpAddress(INTERFACE_TYPE_WIFI);

            Log.d(TAG, "ChordManager : onUpdateWifiLinkProperties : old[" + ipAddress + "] => new[" + wifiInnerip + "]");
            if (!ipAddress.equals(wifiInnerip)) {
                Message msg = handler.obtainMessage(MSG_NETWORK_DHCP_IP_RENEW);
                handler.sendMessage(msg);
            }

        }

    };

    /**
     * Created in startInternal only when running in an emulator, and closed and interrupted in
     * stop.
     */
    private UdpUnicastReceiver emulatorReceiver = null;
}
