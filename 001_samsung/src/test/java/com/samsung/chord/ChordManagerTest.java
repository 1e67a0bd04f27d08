/*
 * Exercises ChordManager end to end against a second node in the same process: peer, a bare
 * ChordAgent started in setUp, whose handler messages are recorded as "msg" plus the message
 * number. The manager's listener callbacks all go to recorder, so each check awaits an event by
 * name and reads its arguments by position, where index 1 holds the first argument. setUp puts the
 * manager in emulator mode with a temp directory under the TemporaryFolder, and tearDown closes it
 * and stops and releases the peer. Helpers wrap the common steps: start waits for onStarted,
 * startAndJoin also has the peer join and waits for onNodeJoined, and wifi broadcasts a Wi-Fi
 * state change and runs the main looper.
 */
package com.samsung.chord;

import static com.samsung.chord.ChordManager.ERROR_INVALID_INTERFACE;
import static com.samsung.chord.ChordManager.ERROR_INVALID_PARAM;
import static com.samsung.chord.ChordManager.ERROR_INVALID_STATE;
import static com.samsung.chord.ChordManager.ERROR_NONE;
import static com.samsung.chord.ChordManager.INTERFACE_TYPE_WIFI;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;

import com.samsung.android.sdk.chord.ChordAgent;
import com.samsung.chord.event.DataEvent;
import com.samsung.chord.event.FileEvent;
import com.samsung.chord.event.NodeEvent;
import com.samsung.chord.stubs.ChordCore;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChordManagerTest {
    /**
     * A single chunk, used both as a data payload and as the content of a.txt in the multi-file
     * test.
     */
    private static final byte[][] PAYLOAD = { "payload".getBytes() };

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private ChordManager manager;
    /**
     * Passed as the listener to start, joinChannel and setNetworkListener, so every manager event
     * lands here.
     */
    private final Recorder recorder = new Recorder();
    /** The other node: a second agent, its events recorded as {"msg" + what, obj}. */
    private ChordAgent peer;
    private final Recorder peerEvents = new Recorder();
    /**
     * The peer's node name, taken from its msg3000 event in setUp.
     */
    private String peerName;

    @Before
    public void setUp() throws Exception {
        // The brand "generic" puts the manager into the code's emulator mode, as the example also
        // does.
        ShadowBuild.setBrand("generic");
        app = RuntimeEnvironment.getApplication();
        manager = ChordManager.getInstance(app);
        // A temp directory under the rule's folder; the multi-file test shows that with none set,
        // sendMultiFiles throws IllegalStateException.
        manager.setTempDirectory(folder.getRoot() + "/manager");
        peer = agent(false, peerEvents);
        // Waits until the peer has started and reported its name, so every test can address it.
        peerName = (String) peerEvents.await("msg3000")[1];
    }

    @After
    public void tearDown() {
        // After close, getInstance builds a new manager, which the context test checks.
        manager.close();
        peer.ChordStop();
        peer.ChordRelease();
    }

    /** A started agent whose handler records its messages. */
    private ChordAgent agent(boolean secure, Recorder events) throws Exception {
        ChordAgent agent = new ChordAgent();
        // Each agent is initialised with its own new folder, then configured, and started last.
        agent.ChordInit(folder.newFolder().getPath());
        agent.setSecureMode(secure);
        agent.setHandler(new Handler(Looper.getMainLooper()) {
            // Records every message as "msg" plus its what, with obj as index 1.
            public void handleMessage(Message msg) {
                events.add("msg" + msg.what, msg.obj);
            }
        });
        agent.ChordStart();
        return agent;
    }

    private void start(int type) throws InterruptedException {
        assertEquals(ERROR_NONE, manager.start(type, recorder));
        // Checks that onStarted reports this manager's own name and STARTED_BY_USER.
        Object[] started = recorder.await("onStarted");
        assertEquals(manager.getName(), started[1]);
        assertEquals(IChordManagerListener.STARTED_BY_USER, started[2]);
    }

    private IChordChannel startAndJoin(String channel) throws InterruptedException {
        start(manager.getAvailableInterfaceTypes().get(0));
        IChordChannel joined = manager.joinChannel(channel, recorder);
        // The peer joins after the manager, so the manager hears it join; waiting for that makes
        // sure the peer is known before any data is sent.
        peer.joinChannel(channel);
        assertEquals(peerName, recorder.await("onNodeJoined")[1]);
        return joined;
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // idleMainLooper runs the main looper's pending work, so the broadcast receivers have run
        // when this returns.
        ShadowLooper.idleMainLooper();
    }

    private void wifi(NetworkInfo.State state) {
        // CONNECTED maps to DetailedState.CONNECTED and any other state to DISCONNECTED; the info
        // is of type TYPE_WIFI, subtype 0 and marked available.
        broadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(
                WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                        state == NetworkInfo.State.CONNECTED ? DetailedState.CONNECTED
                                : DetailedState.DISCONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, state)));
    }

    /**
     * Binds the discovery port without address reuse, so that the core can't open it. A core's
     * closed socket lets the port go only once its receive wakes.
     */
    private static DatagramSocket holdDiscoveryPort() throws Exception {
        // Created unbound, so the bind can be tried again and again on the same socket.
        DatagramSocket held = new DatagramSocket(null);
        Recorder.waitUntil(() -> {
            try {
                // A SocketException means the port is still taken, so waitUntil tries again.
                held.bind(new InetSocketAddress(ChordCore.discoveryPort()));
                return true;
            } catch (SocketException e) {
                return false;
            }
        });
        return held;
    }

    private String file(String name, byte[] bytes) throws Exception {
        return Files.write(folder.newFile(name).toPath(), bytes).toString();
    }

    private static FileEvent fileEvent(Recorder events, String message) throws Exception {
        // The message's obj at index 1 is the FileEvent.
        return (FileEvent) events.await(message)[1];
    }

    @Test
    public void startExchangeDataSendTwoFilesAndStop() throws Exception {
        IChordChannel channel = startAndJoin("jobs");
        assertNotNull(manager.getIp());
        assertSame(channel, manager.getJoinedChannel("jobs"));
        assertEquals(Collections.singletonList(channel), manager.getJoinedChannelList());

        assertTrue(channel.sendData(peerName, "text", new byte[][] { "to peer".getBytes() }));
        assertArrayEquals("to peer".getBytes(),
                ((DataEvent) peerEvents.await("msg3200")[1]).payload[0]);
        assertTrue(channel.sendDataToAll("all", PAYLOAD));
        assertEquals("all", ((DataEvent) peerEvents.await("msg3200")[1]).payloadType);
        // Peer arguments go in this order: target node, channel, type, payload.
        peer.sendData(manager.getName(), "jobs", "text", new byte[][] { "to manager".getBytes() });
        assertArrayEquals("to manager".getBytes(),
                ((byte[][]) recorder.await("onDataReceived")[4])[0]);

        // The second file is 50000 bytes, each set to 7, so the two files differ in both size and
        // content.
        byte[] one = "first file".getBytes(), two = new byte[50000];
        Arrays.fill(two, (byte) 7);
        // The returned task id is the one the peer's msg3320 offer carries.
        String task = channel.sendMultiFiles(peerName, "files",
                Arrays.asList(file("one.txt", one), file("two.bin", two)), 0);
        assertEquals(task, fileEvent(peerEvents, "msg3320").taskId);
        // The peer accepts the whole task; 0 is its success result.
        assertEquals(0, peer.multiacceptFiles("jobs", task, 0, 1, 0));
        // Two msg3322 events arrive in send order, each giving the temp path of one received file.
        assertArrayEquals(one, Files.readAllBytes(
                new File(fileEvent(peerEvents, "msg3322").tmpFilePath).toPath()));
        assertArrayEquals(two, Files.readAllBytes(
                new File(fileEvent(peerEvents, "msg3322").tmpFilePath).toPath()));
        // Index 5 of onMultiFilesSent is the file index, 0 for the first file.
        assertEquals(0, recorder.await("onMultiFilesSent")[5]);
        assertEquals(IChordChannelListener.ERROR_NONE, recorder.await("onMultiFilesFinished")[4]);

        manager.leaveChannel("jobs");
        // Leaving sends the peer a msg3102 that names the manager's node.
        assertEquals(manager.getName(), ((NodeEvent) peerEvents.await("msg3102")[1]).nodeName);
        assertNull(manager.getJoinedChannel("jobs"));
        manager.stop();
        assertEquals(IChordManagerListener.STOPPED_BY_USER, recorder.await("onStopped")[1]);
        // A stopped manager has no node name.
        assertNull(manager.getName());
    }

    @Test
    public void startRefusalsAndStopWhileStarting() throws Exception {
        // Interface type 7 is refused as an invalid interface, and a null listener as an invalid
        // parameter, before any start happens.
        assertEquals(ERROR_INVALID_INTERFACE, manager.start(7, recorder));
        assertEquals(ERROR_INVALID_PARAM, manager.start(INTERFACE_TYPE_WIFI, null));
        assertEquals(ERROR_NONE, manager.start(INTERFACE_TYPE_WIFI, recorder));
        manager.stop(); // still starting: stopped once the core has started
        assertEquals(IChordManagerListener.STOPPED_BY_USER, recorder.await("onStopped")[1]);
        // A stop during start gives onStopped but never onStarted.
        assertFalse(recorder.has("onStarted"));
        start(INTERFACE_TYPE_WIFI);
        // A second start on a started manager is refused with ERROR_INVALID_STATE.
        assertEquals(ERROR_INVALID_STATE, manager.start(INTERFACE_TYPE_WIFI, recorder));
    }

    @Test
    public void networkListenerHearsOnlyChanges() throws Exception {
        assertFalse(manager.setNetworkListener(recorder)); // no event looper yet
        manager.setHandleEventLooper(Looper.getMainLooper());
        assertTrue(manager.setNetworkListener(recorder));
        // In the emulator every interface starts out connected.
        wifi(NetworkInfo.State.DISCONNECTED);
        assertEquals(INTERFACE_TYPE_WIFI, recorder.await("onDisconnected")[1]);
        wifi(NetworkInfo.State.DISCONNECTED);
        wifi(NetworkInfo.State.CONNECTED);
        assertEquals(INTERFACE_TYPE_WIFI, recorder.await("onConnected")[1]);
        assertFalse(recorder.has("onDisconnected"));
    }

    @Test
    public void networkLossAndIpRenewKeepChannelsUntilReconnection() throws Exception {
        start(INTERFACE_TYPE_WIFI);
        IChordChannel channel = manager.joinChannel("loss", recorder);
        String name = manager.getName(), ip = manager.getIp();

        wifi(NetworkInfo.State.DISCONNECTED);
        // A network loss gives onNetworkDisconnected first, then onStopped with
        // NETWORK_DISCONNECTED.
        recorder.await("onNetworkDisconnected");
        assertEquals(IChordManagerListener.NETWORK_DISCONNECTED, recorder.await("onStopped")[1]);
        assertNull(manager.getIp());
        // While disconnected, sends fail with false.
        assertFalse(channel.sendDataToAll("t", PAYLOAD));
        // A join is still accepted while down, but the returned channel's sendMultiFiles throws
        // IllegalStateException.
        IChordChannel waiting = manager.joinChannel("later", recorder);
        assertThrows(IllegalStateException.class,
                () -> waiting.sendMultiFiles(peerName, "t", Collections.emptyList(), 0));

        wifi(NetworkInfo.State.CONNECTED);
        Object[] started = recorder.await("onStarted");
        // The restart keeps the old node name, reports STARTED_BY_RECONNECTION and keeps the same
        // channel object.
        assertEquals(name, started[1]);
        assertEquals(IChordManagerListener.STARTED_BY_RECONNECTION, started[2]);
        assertSame(channel, manager.getJoinedChannel("loss"));
        // The channel joined while down works once the manager is reconnected.
        assertTrue(waiting.sendDataToAll("t", PAYLOAD));

        // The Wi-Fi address changed: the core restarts on the new one.
        ReflectionHelpers.setField(manager, "ipAddress", "10.1.2.3");
        // The stored address no longer matches the interface, so this broadcast stops the core
        // with NETWORK_DISCONNECTED and starts it again, and getIp returns the original address.
        broadcast(new Intent("android.net.wifi.LINK_CONFIGURATION_CHANGED"));
        assertEquals(IChordManagerListener.NETWORK_DISCONNECTED, recorder.await("onStopped")[1]);
        assertEquals(IChordManagerListener.STARTED_BY_RECONNECTION, recorder.await("onStarted")[2]);
        assertEquals(ip, manager.getIp());
    }

    @Test
    public void closeWhileStartingOrStoppingAndGetInstanceWithAnotherContext() throws Exception {
        // Another context while starting: the old manager is released once its core has started.
        assertEquals(ERROR_NONE, manager.start(INTERFACE_TYPE_WIFI, recorder));
        ChordManager starting = manager;
        Context context = new ContextWrapper(app);
        manager = ChordManager.getInstance(context);
        // The old manager's chordAgent field turns null once it has been released.
        Recorder.waitUntil(() -> ReflectionHelpers.getField(starting, "chordAgent") == null);
        // The same context gives back the same instance.
        assertSame(manager, ChordManager.getInstance(context));
        manager = ChordManager.getInstance(app);

        start(INTERFACE_TYPE_WIFI);
        manager.stop();
        manager.close(); // the release waits for the core to stop
        // A closed manager reports no interface types.
        assertEquals(Collections.emptyList(), manager.getAvailableInterfaceTypes());
        ChordManager closed = manager;
        Recorder.waitUntil(() -> ReflectionHelpers.getField(closed, "chordAgent") == null);
        // close also suppresses the onStopped of the stop called just before it.
        assertFalse(recorder.has("onStopped"));

        manager = ChordManager.getInstance(app);
        assertNotEquals(closed, manager);
        startAndJoin("context");
        String first = manager.getName();
        // A different context gives a new manager and releases the old one, which leaves
        // "context"; the peer then sees a msg3102 naming the old node.
        ChordManager other = ChordManager.getInstance(new ContextWrapper(app));
        assertNotEquals(manager, other);
        // Skips any earlier leave events until the one naming the old node.
        while (!first.equals(((NodeEvent) peerEvents.await("msg3102")[1]).nodeName)) {
            // the closed manager may have left first
        }
        manager = other;
        start(INTERFACE_TYPE_WIFI);
        // The new manager gets a different node name.
        assertNotEquals(first, manager.getName());
    }

    @Test
    public void serviceErrorsGiveOnErrorThenOnStopped() throws Exception {
        // Stops the peer so that its core lets go of the discovery port, which holdDiscoveryPort
        // can then bind.
        peer.ChordStop();
        try (DatagramSocket held = holdDiscoveryPort()) {
            assertEquals(ERROR_NONE, manager.start(INTERFACE_TYPE_WIFI, recorder));
            // start itself succeeds; the core's failure to open the held port comes later as
            // onError and then onStopped, both with ERROR_START_FAIL.
            assertEquals(IChordManagerListener.ERROR_START_FAIL, recorder.await("onError")[1]);
            assertEquals(IChordManagerListener.ERROR_START_FAIL, recorder.await("onStopped")[1]);
        }
        start(INTERFACE_TYPE_WIFI);
        ChordAgent agent = ReflectionHelpers.getField(manager, "chordAgent");
        // Calls the agent's private callback as though the core's service had ended.
        ReflectionHelpers.callInstanceMethod(agent, "onServiceTerminatedCB");
        assertEquals(IChordManagerListener.ERROR_UNEXPECTED_STOP, recorder.await("onError")[1]);
        assertEquals(IChordManagerListener.ERROR_UNEXPECTED_STOP, recorder.await("onStopped")[1]);
        start(INTERFACE_TYPE_WIFI);

        // A reconnection that fails to start: reported once, and the manager can start again.
        wifi(NetworkInfo.State.DISCONNECTED);
        assertEquals(IChordManagerListener.NETWORK_DISCONNECTED, recorder.await("onStopped")[1]);
        try (DatagramSocket held = holdDiscoveryPort()) {
            wifi(NetworkInfo.State.CONNECTED);
            assertEquals(IChordManagerListener.ERROR_START_FAIL, recorder.await("onError")[1]);
            assertEquals(IChordManagerListener.ERROR_START_FAIL, recorder.await("onStopped")[1]);
        }
        start(INTERFACE_TYPE_WIFI);
        // Checks the failed reconnection gave only one onError and one onStopped, with nothing
        // left over.
        assertFalse(recorder.has("onError") || recorder.has("onStopped"));
    }

    @Test
    public void oneFileEachWayRejectedOrCanceled() throws Exception {
        IChordChannel channel = startAndJoin("file");
        byte[] bytes = "one file".getBytes();
        String path = file("sent.txt", bytes);
        // The returned id is what the peer's msg3300 event carries in its fileName field.
        String id = channel.sendFile(peerName, "t", path, 0);
        assertEquals(id, fileEvent(peerEvents, "msg3300").fileName);
        assertEquals(0, peer.acceptFile("file", id, 0, 0, 0));
        // Index 8 of onFileChunkSent is the total, here the whole 8-byte file; index 6 of
        // onFileSent is the local path.
        assertEquals((long) bytes.length, recorder.await("onFileChunkSent")[8]);
        assertEquals(path, recorder.await("onFileSent")[6]);
        // A nonexistent path gives null rather than an exception.
        assertNull(channel.sendFile(peerName, "t", path + ".missing", 0));

        id = peer.shareFile(manager.getName(), "file", "t", path, 0);
        Object[] offer = recorder.await("onFileWillReceive");
        // Index 3 of onFileWillReceive is the handle, equal to the peer's id; index 6 is the base
        // file name.
        assertEquals(id, offer[3]);
        assertEquals("sent.txt", offer[6]);
        assertTrue(channel.acceptFile(id, 0, 0, 0));
        assertEquals((long) bytes.length, recorder.await("onFileChunkReceived")[8]);
        Object[] received = recorder.await("onFileReceived");
        // Index 8 of onFileReceived is the path of the received copy.
        assertArrayEquals(bytes, Files.readAllBytes(new File((String) received[8]).toPath()));

        id = peer.shareFile(manager.getName(), "file", "t", path, 0);
        // Rejecting an offer gives the peer a msg3306 whose reason is ERROR_FILE_REJECTED.
        assertTrue(channel.rejectFile((String) recorder.await("onFileWillReceive")[3]));
        assertEquals(IChordChannelListener.ERROR_FILE_REJECTED,
                fileEvent(peerEvents, "msg3306").reason);
        id = peer.shareFile(manager.getName(), "file", "t", path, 0);
        assertTrue(channel.cancelFile((String) recorder.await("onFileWillReceive")[3]));
        // Canceling gives a local onFileFailed with ERROR_FILE_CANCELED at index 6, and the
        // canceled id can no longer be accepted.
        assertEquals(IChordChannelListener.ERROR_FILE_CANCELED, recorder.await("onFileFailed")[6]);
        assertFalse(channel.acceptFile(id, 0, 0, 0));
    }

    @Test
    public void severalFilesAcceptedRejectedCanceledAndRefused() throws Exception {
        // With no temp directory, the join still works but sendMultiFiles throws
        // IllegalStateException.
        manager.setTempDirectory(null);
        IChordChannel channel = startAndJoin("multi");
        List<String> files = Arrays.asList(file("a.txt", PAYLOAD[0]), file("b.txt", new byte[0]));
        assertThrows(IllegalStateException.class,
                () -> channel.sendMultiFiles(peerName, "t", files, 0));
        String name = manager.getName();
        manager.stop();
        recorder.await("onStopped");
        // Waits until the peer has forgotten the stopped node in "multi" before restarting with a
        // temp directory again.
        Recorder.waitUntil(() -> peer.getNodeIpAddress(name, "multi") == null);
        manager.setTempDirectory(folder.getRoot() + "/manager");
        IChordChannel joined = startAndJoin("multi");
        // The peer was in "multi" already, so the manager may hear it before it hears the manager.
        Recorder.waitUntil(() -> peer.getNodeIpAddress(name, "multi") != null);

        String task = peer.multishareFiles(manager.getName(), "multi", "t",
                files.toArray(new String[0]), 0);
        Object[] offer = recorder.await("onMultiFilesWillReceive");
        // Index 4 of the offer is the task id and index 5 is the file count, 2.
        assertEquals(task, offer[4]);
        assertEquals(2, offer[5]);
        joined.acceptMultiFiles(task, 0, 1, 0);
        assertArrayEquals(PAYLOAD[0], Files.readAllBytes(
                new File((String) recorder.await("onMultiFilesReceived")[8]).toPath()));
        // The second file, the empty b.txt, arrives with index 1.
        assertEquals(1, recorder.await("onMultiFilesReceived")[5]);
        assertEquals(IChordChannelListener.ERROR_NONE, recorder.await("onMultiFilesFinished")[4]);

        // A nonexistent file throws FileNotFoundException; an unknown node or an unknown task
        // throws IllegalArgumentException.
        assertThrows(FileNotFoundException.class, () -> joined.sendMultiFiles(peerName, "t",
                Arrays.asList(files.get(0) + ".missing"), 0));
        assertThrows(IllegalArgumentException.class,
                () -> joined.sendMultiFiles("nobody", "t", files, 0));
        assertThrows(IllegalArgumentException.class,
                () -> joined.acceptMultiFiles("no such task", 0, 1, 0));
        String first = joined.sendMultiFiles(peerName, "t", files, 0);
        // While the first task is pending, another send throws; after
        // setSendMultiFilesLimitCount(2), a second task goes through.
        assertThrows(RuntimeException.class, () -> joined.sendMultiFiles(peerName, "t", files, 0));
        manager.setSendMultiFilesLimitCount(2);
        String second = joined.sendMultiFiles(peerName, "t", files, 0);
        // Both offers have to reach the peer before one is rejected and the other canceled.
        fileEvent(peerEvents, "msg3320");
        fileEvent(peerEvents, "msg3320");
        assertEquals(0, peer.multirejectFiles("multi", first));
        Object[] rejected = recorder.await("onMultiFilesFinished");
        // Index 3 of onMultiFilesFinished is the task id and index 4 is the reason.
        assertEquals(first, rejected[3]);
        assertEquals(IChordChannelListener.ERROR_FILE_REJECTED, rejected[4]);
        joined.cancelMultiFiles(second);
        assertEquals(IChordChannelListener.ERROR_FILE_CANCELED,
                recorder.await("onMultiFilesFinished")[4]);
        assertEquals(task, fileEvent(peerEvents, "msg3327").taskId); // the peer's own, sent
        assertEquals(IChordChannelListener.ERROR_FILE_CANCELED,
                fileEvent(peerEvents, "msg3327").reason);
    }

    @Test
    public void secureChannelsAreSharedOnlyBetweenSecureNodes() throws Exception {
        startAndJoin("old");
        // A name starting with "#" is refused with null while secure mode is off.
        assertNull(manager.joinChannel("#secret", recorder)); // not in secure mode
        manager.stop();
        recorder.await("onStopped");
        // Secure mode is switched on between a stop and the next start.
        manager.setSecureModeEnabled(true);
        start(INTERFACE_TYPE_WIFI);
        assertTrue(manager.joinChannel("#secret", recorder).isSecureChannel());
        manager.joinChannel("open", recorder);

        peer.joinChannel("#secret");
        peer.joinChannel("open");
        // The peer isn't secure, so the first join the manager hears from it is "open", not
        // "#secret".
        Object[] joined = recorder.await("onNodeJoined");
        assertEquals(peerName, joined[1]);
        assertEquals("open", joined[2]);
        // The peer has the manager's newest list: "old" went with the stop.
        while (!"open".equals(((NodeEvent) peerEvents.await("msg3101")[1]).getChannelName())) {
        }
        assertNull(peer.getNodeIpAddress(manager.getName(), "old"));
        Recorder secureEvents = new Recorder();
        // A second agent in secure mode; only its join of "#secret" reaches the manager.
        ChordAgent secure = agent(true, secureEvents);
        try {
            secure.joinChannel("#secret");
            joined = recorder.await("onNodeJoined");
            assertEquals(secureEvents.await("msg3000")[1], joined[1]);
            assertEquals("#secret", joined[2]);
        } finally {
            // Stopped in finally, so a failed check still stops the secure agent.
            secure.ChordStop();
        }
    }

    @Test
    public void smartDiscoveryLengthensThePeriodUntilTheScreenTurnsOn() throws Exception {
        try (DatagramSocket listen = new DatagramSocket(null)) {
            // Address reuse lets this socket share the discovery port with the core.
            listen.setReuseAddress(true);
            listen.bind(new InetSocketAddress(ChordCore.discoveryPort()));
            manager.setSmartDiscoveryEnabled(false);
            start(INTERFACE_TYPE_WIFI);
            // Only datagrams that start with the manager's own name count.
            String beacon = "CHORD " + manager.getName() + " ";
            for (int i = 0; i < 3; i++) {
                // With smart discovery off, three gaps in a row stay under 900 ms.
                assertTrue(gap(listen, beacon) < 900);
            }
            manager.setSmartDiscoveryEnabled(true);
            // Once it is enabled, keeps measuring until a gap reaches 1400 ms.
            while (gap(listen, beacon) < 1400) {
                // lengthening
            }
            // Turning the screen on brings the period back: the shortest of the next three gaps is
            // under 900 ms.
            broadcast(new Intent(Intent.ACTION_SCREEN_ON));
            long shortest = Long.MAX_VALUE;
            for (int i = 0; i < 3; i++) {
                shortest = Math.min(shortest, gap(listen, beacon));
            }
            assertTrue(shortest < 900);
        }
    }

    /** Milliseconds between two discovery datagrams that start with the prefix. */
    private static long gap(DatagramSocket listen, String prefix) throws Exception {
        // Each receive gives up after 10 s with a SocketTimeoutException, which fails the test.
        listen.setSoTimeout(10000);
        long first = 0;
        while (true) {
            // A 255-byte buffer; DatagramSocket truncates any longer datagram to fit.
            DatagramPacket packet = new DatagramPacket(new byte[255], 255);
            listen.receive(packet);
            if (new String(packet.getData(), 0, packet.getLength()).startsWith(prefix)) {
                long now = System.nanoTime() / 1000000;
                if (first != 0) {
                    return now - first;
                }
                first = now;
            }
        }
    }

    @Test
    public void nodesLeaveExpireAndAreTrackedInThePublicChannel() throws Exception {
        // A 1500 ms keep-alive, so a silent peer is dropped within the test.
        manager.setNodeKeepAliveTimeout(1500);
        IChordChannel channel = startAndJoin("nodes");
        assertEquals("127.0.0.1", channel.getNodeIpAddress(peerName));
        // The public channel lists the peer although the peer never joined it by name.
        IChordChannel open = manager.joinChannel(ChordManager.PUBLIC_CHANNEL, recorder);
        assertEquals(Arrays.asList(peerName), open.getJoinedNodeList());
        ChordAgent agent = ReflectionHelpers.getField(manager, "chordAgent");
        // Data from the unknown node "ghost" makes the manager report ghost as joined before the
        // data itself.
        ReflectionHelpers.callInstanceMethod(agent, "onDataReceivedCB",
                ClassParameter.from(String.class, "ghost"), ClassParameter.from(String.class, "nodes"),
                ClassParameter.from(String.class, "t"), ClassParameter.from(byte[][].class, PAYLOAD));
        assertEquals("ghost", recorder.await("onNodeJoined")[1]);
        assertEquals("ghost", recorder.await("onDataReceived")[1]);

        // The peer leaves only "nodes", so ghost stays in its list and the peer stays in the
        // public channel.
        peer.leaveChannelEx("nodes");
        assertEquals(peerName, recorder.await("onNodeLeft")[1]);
        assertEquals(Arrays.asList("ghost"), channel.getJoinedNodeList());
        // The peer stops answering, so after the timeout it is dropped from the public channel as
        // well.
        peer.setConnectivityState(1); // the peer goes silent: dropped after the timeout
        assertEquals(peerName, recorder.await("onNodeLeft")[1]);
        assertTrue(open.getJoinedNodeList().isEmpty());
    }

    @Test
    public void stopClosesTheEmulatorRelay() throws Exception {
        start(INTERFACE_TYPE_WIFI);
        // The latest wake lock, held after start, must be released by stop.
        Recorder.waitUntil(() -> ShadowPowerManager.getLatestWakeLock() != null
                && ShadowPowerManager.getLatestWakeLock().isHeld());
        PowerManager.WakeLock relayLock = ShadowPowerManager.getLatestWakeLock();
        manager.stop();
        Recorder.waitUntil(() -> !relayLock.isHeld());
    }
}
