package com.samsung.chord;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.samsung.chord.emulator.UdpUnicastReceiver;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The <b>ChordManager</b> class represents Chord Manager which manages a
 * node's participation to Chord network. This class provides methods to manage
 * connection state of the node like start or stop also provides methods to join
 * channel to listen sending data. This class cannot be instantiated directly.
 * To participate in Chord network and get the instance of this class, get
 * instance using {@link #getInstance(Context)} static method and request
 * {@link #start(int, IChordManagerListener)}.
 * <p>
 * While the manager in the state of <i>STARTED</i> or <i>PAUSED</i>, node can
 * use {@link #joinChannel(String, IChordChannelListener)} method to join
 * channel. Depends on the result of start method, the state may transit to
 * <i>PAUSED</i> state also. Any interaction with Chord Manager does not work
 * properly while it's transiting.
 */
public class ChordManager {
    /**
     * Represents Chord interface type such as Wi-Fi.
     */
    public static final int INTERFACE_TYPE_WIFI = 0;

    /**
     * Represents Chord interface type such as Wi-Fi Direct.
     */
    public static final int INTERFACE_TYPE_WIFIP2P = 1;

    /**
     * Represents Chord interface type such as Wi-Fi Mobile Hotspot (Soft AP).
     */
    public static final int INTERFACE_TYPE_WIFIAP = 2;

    /**
     * Represents error code which expresses no error happened.
     */
    public static final int ERROR_NONE = 0;

    /**
     * Represents error code which expresses common failure such as internal
     * error.
     */
    public static final int ERROR_FAILED = 1;

    /**
     * Represents error code which expresses wrong parameter. If you got this
     * error code from API's return, check parameter again.
     */
    public static final int ERROR_INVALID_PARAM = 2;

    /**
     * Represents error code which expresses wrong called API. If you got this
     * error code from API's return, check manager's state. For example, if you
     * call start while already started, you can get this error code.
     */
    public static final int ERROR_INVALID_STATE = 3;

    /**
     * Represents error code which expresses wrong interface type such as
     * {@link #INTERFACE_TYPE_WIFI}. If you got this error code, the interface
     * is not available. Check the result of
     * {@link #getAvailableInterfaceTypes()} again.
     */
    public static final int ERROR_INVALID_INTERFACE = 4;

    /**
     * Represents channel name of the public channel. Everyone can join Public
     * Channel. The nodes of the public channel are tracked while the manager
     * runs, so they are known as soon as the public channel is joined.
     */
    public static final String PUBLIC_CHANNEL = "Chord";

    /**
     * Shared instance. getInstance replaces it when called with a context that is not equal to the
     * stored one.
     */
    private static ChordManager instance = null;

    private ChordAgent agent = null;
    private Context context = null;
    private Handler handler = null;
    private String tempDirectory = null;

    private IChordManagerListener listener = null;

    /**
     * Transitions: CLOSED to STARTING in start, STARTING to STARTED on core listening (3000),
     * STARTED to PAUSED on core stopped (3001), and PAUSED back to STARTED on the next 3000. If
     * stop is called while STARTING, the state becomes CLOSING.
     */
    private int state = STATE_CLOSED;

    private NetworkManager interfaceManager = null;

    /**
     * -1 means no interface is in use. Connectivity changes reach the agent only when their type
     * equals this value.
     */
    private int interfaceType = -1;

    private String name = null;
    private String ip = null;

    /**
     * Holds channels in state 0 (joined) or 1 (waiting for reconnection). A channel set to 2
     * (left) is removed.
     */
    private List<IChordChannel> joinedChannels = new ArrayList<IChordChannel>();
    /**
     * Names of nodes seen joining PUBLIC_CHANNEL, with no duplicates. They are kept even while
     * that channel is not joined, so a later join starts with them.
     */
    private List<String> joinedNodes = new ArrayList<String>();

    private static final int STATE_CLOSED = 0;
    private static final int STATE_STARTING = 1;
    private static final int STATE_STARTED = 2;
    private static final int STATE_CLOSING = 3;
    private static final int STATE_PAUSED = 4;

    /**
     * Returns an instance of ChordManager.
     *
     * @param context
     *            Android context
     *
     * @return The instance of ChordManager for the given context
     *
     */
    public static ChordManager getInstance(Context context) {
        // The cached instance is reused only for an equal context. Any other context builds a new
        // manager with its own agent and state, and the old one can no longer be reached through
        // getInstance.
        if (instance != null && instance.isSameContext(context)) {
            return instance;
        }
        instance = new ChordManager(context);
        return instance;
    }
    

    /**
     * Gets available interface types which are acceptable to use as parameter in start.
     *
     * @return List that have available interface type
     *
     */
    public List<Integer> getAvailableInterfaceTypes() {
        // The list order is always AP, Wi-Fi, P2P, whatever the constant values. It is empty when
        // no interface is available.
        List<Integer> typeList = new ArrayList<Integer>();

        if (interfaceManager == null) {
            Log.w("chord_api",
                    "ChordManager : getAvailableInterfaceTypes : Invalid condition. Call this after initialize");
            return typeList;
        }

        if (interfaceManager.isInterfaceAvailable(INTERFACE_TYPE_WIFIAP)) {
            typeList.add(INTERFACE_TYPE_WIFIAP);
        }

        if (interfaceManager.isInterfaceAvailable(INTERFACE_TYPE_WIFI)) {
            typeList.add(INTERFACE_TYPE_WIFI);
        }

        if (interfaceManager.isInterfaceAvailable(INTERFACE_TYPE_WIFIP2P)) {
            typeList.add(INTERFACE_TYPE_WIFIP2P);
        }

        return typeList;
    }

    /**
     * Sets directory to store various temporal data for maintaining states.
     * This should be set before starting the Chord. The directory is created
     * if it does not exist.
     *
     * @param tempDirectory
     *            Directory path to store shared file
     *
     */
    public void setTempDirectory(final String tempDirectory) {
        // The value is stored even when it is null or empty. start then only warns and passes it
        // to ChordInit as it is.
        this.tempDirectory = tempDirectory;
        if (this.tempDirectory == null || this.tempDirectory.isEmpty()) {
            Log.w("chord_api", "ChordManager : setTempDirectory : ERROR_INVALID_PARAM");
            return;
        }

        File tempDir = new File(tempDirectory);
        if (!tempDir.exists()) {
            // mkdirs also creates missing parent directories. A failure is only logged, and the
            // path stays stored for start.
            if (!tempDir.mkdirs()) {
                Log.e("chord_api","ChordManager : setTempDirectory : fail to create dir");
                return;
            }
        }
    }

    /**
     * Sets Looper to handle events of the manager, its channels and INetworkListener.
     * If null is passed as parameter, the call is ignored.
     * If this method is not invoked, Looper for main thread will be set automatically on start. 
     * If developer do not have enough event thread, using main thread can block the working of the main thread.
     * You have to be careful to treat event in this handler. Do not handle time consuming task in event thread.
     *
     * @param looper
     *            for handling event
     *
     */
    public void setHandleEventLooper(final Looper looper) {
        if (looper == null) {
            Log.w("chord_api", "ChordManager : setHandleEventLooper : ERROR_INVALID_PARAM");
            return;
        }
        // Each call replaces the handler. The agent only receives it inside start, so calling this
        // after start changes where connectivity events go but not where native callbacks go.
        handler = new Handler(looper) {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                handleEvent(msg);
            }
        };

    }

    /**
     * Sets listener for changing connectivity. If null is passed, clear listener.
     * Events are delivered through the handler set by {@link #setHandleEventLooper(Looper)}
     * or by {@link #start(int, IChordManagerListener) start()}.
     * If no handler is set yet, NetworkListener is set null and false is returned.<br>
     *
     * @see #setHandleEventLooper(Looper)
     *
     * @param listener
     *            NetworkListener interface to be invoked by the callback
     *
     * @return true if listener is successfully set, otherwise false
     *
     */

    public boolean setNetworkListener(final INetworkListener listener) {
        // A listener is accepted only once a handler exists, because connectivity events reach it
        // as message 3400 through that handler.
        if (handler == null) {
            networkListener = null;
            return false;
        }
        networkListener = listener;
        if (networkListener != null) {
            interfaceManager.setListener(connectivityListener);
            
        } else {
            // While the manager runs, the connectivity listener stays installed, because start
            // relies on it to pass interface changes to the agent.
            if (state == STATE_CLOSED) {
                interfaceManager.setListener(null);
            }
        }

        return true;
    }

    /**
     * Starts the Chord Manager. The name of interface type can be retrieved by
     * calling {@link #getAvailableInterfaceTypes()}.
     *
     * @param interfaceType
     *            {@link #INTERFACE_TYPE_WIFI}, {@link #INTERFACE_TYPE_WIFIP2P}
     *            or {@link #INTERFACE_TYPE_WIFIAP} type (Required)
     * @param listener
     *            which will be called when the result of start or disconnected
     *            (required)
     *
     * @return Error code from one of the following.
     *         <ul>
     *         <li>{@link #ERROR_NONE} succeeded to start Chord</li>
     *         <li>{@link #ERROR_FAILED} internal error</li>
     *         <li>{@link #ERROR_INVALID_PARAM} listener is invalid</li>
     *         <li>{@link #ERROR_INVALID_STATE} already started or paused state
     *         or in transition</li>
     *         <li>{@link #ERROR_INVALID_INTERFACE} invalid interface type is
     *         used, check {@link #getAvailableInterfaceTypes()} </li>
     *         </ul>
     *
     */

    public int start(int interfaceType, final IChordManagerListener listener) {
        // Only CLOSED is accepted. STARTING, CLOSING, STARTED and PAUSED all return
        // ERROR_INVALID_STATE.
        if (state != STATE_CLOSED) {
            Log.e("chord_api", "ChordManager : start : ERROR_INVALID_STATE - " + state);
            return ERROR_INVALID_STATE;
        }

        // The interface is checked before the listener, so a bad interface together with a null
        // listener reports ERROR_INVALID_INTERFACE.
        if (!interfaceManager.isInterfaceAvailable(interfaceType)) {
            Log.e("chord_api", "ChordManager : start : ERROR_INVALID_INTERFACE");
            return ERROR_INVALID_INTERFACE;
        }

        if (listener == null) {
            Log.e("chord_api", "ChordManager : start : ERROR_INVALID_PARAM - listener is required ");
            return ERROR_INVALID_PARAM;
        }
        if (tempDirectory == null || tempDirectory.isEmpty()) {
            Log.w("chord_api", "ChordManager : start : Please call setTempDirectory before start!");
        }
        // ChordInit runs before any field changes, so a failure here leaves the manager exactly as
        // it was.
        int result = agent.ChordInit(tempDirectory);
        if (result != 0) {
            Log.e("chord_api", "ChordManager : start : ERROR_FAILED - internal error "
                    + result);
            return ERROR_FAILED;
        }
        
        this.listener = listener;
        this.interfaceType = interfaceType;

        // Until a handler exists, connectivity changes still reach the agent. Only the 3400
        // forward to the network listener is skipped.
        interfaceManager.setListener(connectivityListener);
        if (handler == null) {
            setHandleEventLooper(context.getMainLooper());
        }
        // The handler must be on the agent before ChordStart. Otherwise the listening callback
        // that completes the start would be dropped.
        agent.setHandler(handler);

        agent.setUdpDiscover(true);
        agent.setNodeExpiry(true);

        String interfaceName = interfaceManager
                .getInterfaceName(this.interfaceType);
        Log.d("chord_api", "ChordManager : start : interface(" + interfaceName + ")");

        this.ip = interfaceManager.getIpAddress(this.interfaceType);
        
        agent.setUsingInterface(interfaceName + ":*");
        // The liveness timeout is pushed only if setNodeKeepAliveTimeout was called. Otherwise no
        // timeout is set here.
        if (isKeepAliveSet) {
            Log.d("chord_api", "ChordManager : start : KeepAliveTimeout("
                    + keepAliveTimeout + ")");
            agent.setLivenessTimeout(keepAliveTimeout);
        }
        
        // STARTED is reached only when handleEvent receives core listening (3000). STARTING is set
        // first, since an event looper on another thread may handle that 3000 before ChordStart
        // returns.
        state = STATE_STARTING;
        // Every step above is undone, so the manager is back to CLOSED for the next start. As in
        // stop, the connectivity listener stays while a network listener is registered.
        if (!agent.ChordStart()) {
            Log.e("chord_api", "start : ERROR_FAILED - internal error (fail to start)");
            state = STATE_CLOSED;
            this.listener = null;
            this.interfaceType = -1;
            this.ip = null;
            if (networkListener == null) {
                interfaceManager.setListener(null);
            }
            agent.setHandler(null);
            agent.ChordRelease();
            return ERROR_FAILED;
        }


        // The extra UDP receiver is started only when running in the emulator.
        if (interfaceManager.isEmulator()) {
            Log.d("chord_api", "Call Emulator_translator while running in AVD");
            new UdpUnicastReceiver(context).start();
        }

        return ERROR_NONE;

    }

    /**
     * Stops the Chord Manager.
     *
     */
    public void stop() {
        // On a CLOSED manager this only clears fields and detaches the agent's handler. No native
        // stop or release runs.
        this.listener = null;
        this.interfaceType = -1;
        // The connectivity listener is kept while a network listener is registered, so 3400 events
        // still arrive after stop.
        if (networkListener == null) {
            interfaceManager.setListener(null);
        }
        this.ip = null;
        // Channel states: 0 joined, 1 waiting for reconnection, 2 left
        if (!joinedChannels.isEmpty()) {
            // Channels are marked 2 (left) before the list is cleared, so references the app still
            // holds carry the left state.
            for (IChordChannel channel : joinedChannels) {
                ((ChordChannel)channel).setState(2);
            }
        }
        this.joinedChannels.clear();
        this.joinedNodes.clear();
        this.name = null;

        // Still starting: finish closing once the core reports it is listening
        if (STATE_STARTING == state) {
            // The agent keeps its handler, so the pending 3000 still reaches handleEvent, which
            // calls stop again to finish closing.
            state = STATE_CLOSING;
            return;
        }

        // The agent is detached before ChordStop, so callbacks raised while stopping are dropped
        // instead of re-entering handleEvent.
        agent.setHandler(null);

        // Native stop and release run only when the manager was not already CLOSED.
        if (state != STATE_CLOSED) {
            agent.ChordStop();
            agent.ChordRelease();
        }

        state = STATE_CLOSED;
    }

    /**
     * Joins the channel. It results joined(if already joined, re-joined) to the
     * given channel. Listener is replaced with latest object. Public channel
     * can be joined with {@link #PUBLIC_CHANNEL} and found by
     * {@link #getJoinedChannel(String)} afterwards.
     *
     * @param channelName
     *            joining channel name (required)
     * @param listener
     *            which will be called on the events of the channel
     *            (required)
     *
     * @return IChordChannel object if succeeded. Otherwise, null is returned.
     *         <ul>
     *         <li><b>Success</b> joined successfully (re-joined successfully)</li>
     *         <li><b>Failure</b> if the manager is not started or paused, or parameters are invalid</li>
     *         </ul>
     *
     */

    public IChordChannel joinChannel(String channelName, IChordChannelListener listener) {
        Log.d("chord_api", "ChordManager : joinChannel : " + channelName);

        if (STATE_STARTED != state && STATE_PAUSED != state) {
            Log.e("chord_api", "ChordManager : joinChannel : ERROR_INVALID_STATE - " + state);
            return null;
        }

        if (listener == null) {
            Log.e("chord_api", "ChordManager : joinChannel : ERROR_INVALID_PARAM - listener is required ");
            return null;
        }

        if (channelName == null || channelName.isEmpty()) {
            Log.e("chord_api", "ChordManager : joinChannel : ERROR_INVALID_PARAM - invalid channel name");
            return null;
        }

        // An existing channel in state 0 or 1 is returned with its listener replaced, without a
        // native join. A channel in state 2 is discarded and rebuilt.
        IChordChannel chordChannel = getJoinedChannel(channelName);
        if (chordChannel != null) {
            if (((ChordChannel)chordChannel).getState() == 0) {
                Log.w("chord_api", "joinChannel : Already joined!");
                ((ChordChannel)chordChannel).setListener(listener);
                return chordChannel;
            } else if (1 == ((ChordChannel)chordChannel).getState()) {
                Log.d("chord_api", "joinChannel : re-joined!");
                ((ChordChannel)chordChannel).setListener(listener);
                return chordChannel;
            } else {
                joinedChannels.remove(chordChannel);
            }
        }

        chordChannel = new ChordChannel(agent, channelName, listener);
        // While PAUSED, a new channel waits in state 1. handleEvent moves it to 0 on the next core
        // listening.
        if (STATE_PAUSED == state) {
            ((ChordChannel)chordChannel).setState(1);
        }
        joinedChannels.add(chordChannel);

        // The public channel is never joined or left through the agent. Its node list is seeded
        // from joinedNodes.
        if (channelName.equals(PUBLIC_CHANNEL)) {
            ((ChordChannel)chordChannel).replaceJoinedNodes(joinedNodes);
            return chordChannel;
        }

        int result = agent.joinChannel(channelName, 0);
        if (result != 0) {
            Log.e("chord_api", "ChordManager : joinChannel : ERROR_FAILED - internal error " + result);
            // On failure the channel is removed again, so getJoinedChannel never returns a channel
            // the native side did not join.
            joinedChannels.remove(chordChannel);
            return null;
        }

        return chordChannel;
    }

    /**
     * Leaves the given channel. Please note that this works only when the
     * manager is in <i>STARTED</i> or <i>PAUSED</i> state.
     *
     * @param channelName
     *            leaving channel name
     *
     */

    public void leaveChannel(String channelName) {
        if (STATE_STARTED != state && STATE_PAUSED != state) {
            Log.e("chord_api", "ChordManager : leaveChannel : ERROR_INVALID_STATE - " + state);
            return;
        }

        IChordChannel chordChannel = getJoinedChannel(channelName);
        if (chordChannel == null) {
            Log.w("chord_api", "ChordManager : leaveChannel : ERROR_INVALID_PARAM - Have not joined @" + channelName);
            return;
        }

        ((ChordChannel)chordChannel).setState(2);
        joinedChannels.remove(chordChannel);

        if (channelName.equals(PUBLIC_CHANNEL)) {
            return;
        }

        int result = agent.leaveChannelEx(channelName);
        if (result != 0) {
            Log.e("chord_api", "ChordManager : leaveChannel : ERROR_FAILED - internal error " + result);
        }
    }

    /**
     * Finds the IChordChannel object for the in-question channel name.
     *
     * @param channelName
     *            finding channel name
     *
     * @return IChordChannel object if succeeded. Otherwise, null is returned.
     *
     */

    public IChordChannel getJoinedChannel(String channelName) {
        if (joinedChannels.isEmpty()) {
            return null;
        }

        // Linear search. The first channel whose isName matches is returned.
        for (IChordChannel channel : joinedChannels) {
            if (channel.isName(channelName)) {
                return channel;
            }
        }

        return null;
    }

    /**
     * Provides the list of channels that node joined.
     *
     * @return A List of joined channels. Collections#unmodifiableList(List)
     *         unmodifiable list or empty list
     *
     */

    public List<IChordChannel> getJoinedChannelList() {
        // This is a read-only view, not a copy, so it reflects later joins and leaves. Mutating it
        // throws UnsupportedOperationException.
        return Collections.unmodifiableList(joinedChannels);
    }

    /**
     * Returns name of node in the Chord network.
     *
     * @return Local node name if the manager is in the <i>STARTED</i> or
     *         <i>PAUSED</i> state. Otherwise, null is returned.
     *
     */

    public String getName() {
        // Set when core listening (3000) is handled and cleared by stop.
        return name;
    }

    /**
     * Provides IP address of the Chord manager. If the manager is not running
     * or the network is disconnected, null is returned.
     *
     * @return IP address string
     */

    public String getIp() {
        // Set at start, cleared on core stopped and by stop, and read again on reconnection.
        return ip;
    }

    /**
     * The timeout is remembered so that start can apply it again.
     */
    private boolean isKeepAliveSet = false;
    private long keepAliveTimeout = 0;

    /**
     * Sets node keep alive timeout. Node will check other node and treat other
     * node is left when other node don't have any connection. The value is
     * applied at once if the manager is starting or started, otherwise at the
     * next start.<br>
     *
     * @param keepAliveTimeout
     *            keep alive timeout
     *
     */

    public void setNodeKeepAliveTimeout(long keepAliveTimeout) {
        isKeepAliveSet = true;
        this.keepAliveTimeout = keepAliveTimeout;

        // While PAUSED or CLOSED the value is only stored, and it is applied at the next start.
        if (STATE_STARTED == state || STATE_STARTING == state) {
            agent.setLivenessTimeout(this.keepAliveTimeout);
        }
    }

    /**
     * Class for {@link #setNetworkListener(INetworkListener)} INetworkListener will
     * be called at 'disconnected' and 'connected' events of networks. To know the network interface, Developers can use `interfaceType` parameter.
     * @see ChordManager#INTERFACE_TYPE_WIFI
     * @see ChordManager#INTERFACE_TYPE_WIFIAP
     * @see ChordManager#INTERFACE_TYPE_WIFIP2P
     * 
     */

    public interface INetworkListener {
        /**
         * Invoked when connection is established with a specific type of network interface.
         * @param interfaceType
         *            Type of the network interface
         *            {@link ChordManager#INTERFACE_TYPE_WIFI},
         *            {@link ChordManager#INTERFACE_TYPE_WIFIAP} or {@link ChordManager#INTERFACE_TYPE_WIFIP2P}
         *
         */
        public void onConnected(final int interfaceType);
        /**
         * Invoked when connection is released with a specific type of network interface.
         *
         * @param interfaceType
         *            Type of the network interface
         *            {@link ChordManager#INTERFACE_TYPE_WIFI},
         *            {@link ChordManager#INTERFACE_TYPE_WIFIAP} or {@link ChordManager#INTERFACE_TYPE_WIFIP2P}
         *
         */
        public void onDisconnected(final int interfaceType);
    }

    /**
     * Private, so instances come only from getInstance. Each instance owns its own agent and
     * NetworkManager.
     */
    private ChordManager(Context context) {
        this.context = context;
        this.agent = new ChordAgent();
        this.interfaceManager = new NetworkManager(context);
    }

    /**
     * Runs on the handler's looper. Every state change caused by a native event goes through here.
     */
    private void handleEvent(Message msg) {
        switch (msg.what) {
            case 3002: // service terminated
                // state is set to CLOSED before stop, so stop skips ChordStop and release, and the
                // release below is the only native cleanup. The listener is told before stop
                // clears it.
                state = STATE_CLOSED;
                if (listener != null)
                    listener.onError(IChordManagerListener.ERROR_UNEXPECTED_STOP);
                stop();
                agent.ChordRelease();
                break;

            case 3001: // core stopped
                if (STATE_STARTING == state) {
                    // As for 3002, state is CLOSED before stop, so stop neither takes the STARTING
                    // path (which would only mark CLOSING and wait for a 3000) nor runs ChordStop
                    // and release: the release below is the only native cleanup.
                    state = STATE_CLOSED;
                    if (listener != null)
                        listener.onError(IChordManagerListener.ERROR_START_FAIL);
                    stop();
                    agent.ChordRelease();
                } else {
                    // This is a network loss after a successful start. The channels are kept in
                    // state 1 until the next core listening.
                    state = STATE_PAUSED;
                    if (listener != null) {
                        for (IChordChannel channel : joinedChannels) {
                            ((ChordChannel) channel).setState(1);
                        }
                        this.ip = null;
                        listener.onNetworkDisconnected();
                    }
                }
                break;

            case 3000: // core listening
                // This completes a stop that was called while STARTING. That earlier call set
                // CLOSING, so this second stop performs ChordStop and release.
                if (STATE_CLOSING == state) {
                    stop();
                    break;
                }
                this.name = (String) msg.obj;

                int startedBy = IChordManagerListener.STARTED_BY_USER;
                // Coming from PAUSED means the network returned: the IP is read again, channels go
                // back to 0, and the reason is STARTED_BY_RECONNECTION.
                if (STATE_PAUSED == state) {
                    startedBy = IChordManagerListener.STARTED_BY_RECONNECTION;
                    this.ip = interfaceManager.getIpAddress(this.interfaceType);
                    for (IChordChannel channel : joinedChannels) {
                        ((ChordChannel) channel).setState(0);
                    }
                }
                state = STATE_STARTED;
                if (listener != null)
                    listener.onStarted(name, startedBy);
                break;

            case 3004: // service error
                // Same handling as 3002: state is CLOSED before stop, and the release follows
                // stop.
                this.state = STATE_CLOSED;
                if (listener != null)
                    listener.onError(IChordManagerListener.ERROR_START_FAIL);
                stop();
                agent.ChordRelease();
                break;

            case 3100: // channel error
                // For 3100, obj is the bare channel name, not a ChannelNameHolder.
                ChordChannel channel = (ChordChannel) getJoinedChannel((String) msg.obj);
                if (channel != null) {
                    channel.relayEvent(msg.what, msg.obj);
                }
                break;

            // channel events: node joined/left, data and file transfer
            case 3101:
            case 3102:
            case 3200:
            case 3300:
            case 3301:
            case 3302:
            case 3304:
            case 3305:
            case 3306:
                // Every message in this group must carry a ChannelNameHolder, or the cast throws
                // ClassCastException.
                String channelName = ((ChannelNameHolder) msg.obj).getChannelName();
                // Public channel membership is tracked whether or not that channel is joined, so a
                // later joinChannel sees current members.
                if (channelName.equals(PUBLIC_CHANNEL)) {
                    String nodeName = "";

                    if (3101 == msg.what) {
                        nodeName = ((ChannelNode) msg.obj).nodeName;
                        // The contains check keeps names unique, so the single remove on leave
                        // drops the node completely.
                        if (!joinedNodes.contains(nodeName)) {
                            joinedNodes.add(nodeName);
                        }
                    } else if (3102 == msg.what) {
                        nodeName = ((ChannelNode) msg.obj).nodeName;
                        joinedNodes.remove(nodeName);
                    }
                }
                channel = (ChordChannel) getJoinedChannel(channelName);
                if (channel != null) {
                    channel.relayEvent(msg.what, msg.obj);
                }
                break;
            case 3400: // connectivity changed
                // Returning here has the same effect as break.
                if(networkListener == null) {
                    return;
                }
                // arg1 is the interface type. An arg2 of 0 means connected, and any other value
                // means disconnected.
                if (msg.arg2 == 0) {
                    networkListener.onConnected(msg.arg1);
                } else {
                    networkListener.onDisconnected(msg.arg1);
                }
                break;
        }
    }

    private boolean isSameContext(Context context) {
        if (this.context.equals(context)) {
            return true;
        }

        return false;
    }

    private INetworkListener networkListener = null;

    private NetworkManager.NetworkChangeListener connectivityListener = new NetworkManager.NetworkChangeListener() {

        @Override
        public void onConnectivityChanged(int interfaceType, int event) {
            // The application hears about changes on every interface, but the agent hears only
            // about the one in use.
            if (networkListener != null && handler != null) {
                Message msg = handler.obtainMessage(3400, interfaceType, event);
                handler.sendMessage(msg);
            }
            if (ChordManager.this.interfaceType != interfaceType) {
                return;
            }
            Log.d("chord_api","ChordManager : onChangedConnectivity : interface["
                    + interfaceManager
                            .getInterfaceName(interfaceType)
                    + "] status[" + event + "]");
            // The event value is passed to the agent unchanged as its connectivity state.
            agent.setConnectivityState(event);
        }

        // v1.0 has neither smart discovery nor an IP renew.
        public void onScreenOn() {}

        public void onUpdateWifiLinkProperties() {}
    };

}
