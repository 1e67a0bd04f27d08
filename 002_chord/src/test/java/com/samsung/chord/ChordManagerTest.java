/*
 * Drives two managers, a and b, through real exchanges on this host under Robolectric, with each
 * manager's callbacks captured by its own Recorder and awaited by method name. setUp obtains a for
 * the application and b through a ContextWrapper around it, gives each its own temp directory, and
 * tearDown stops both. The start and joinBoth helpers encode the order the tests rely on: a
 * manager counts as running only once onStarted arrives, and both sides must see each other's join
 * before data or files are sent. Network changes are simulated with Wi-Fi state broadcasts, and
 * the native side is reached directly through the private agent field.
 */
package com.samsung.chord;

import static com.samsung.chord.ChordManager.ERROR_INVALID_INTERFACE;
import static com.samsung.chord.ChordManager.ERROR_INVALID_PARAM;
import static com.samsung.chord.ChordManager.ERROR_INVALID_STATE;
import static com.samsung.chord.ChordManager.ERROR_NONE;
import static com.samsung.chord.ChordManager.INTERFACE_TYPE_WIFI;
import static com.samsung.chord.ChordManager.INTERFACE_TYPE_WIFIAP;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.WifiManager;
import android.os.HandlerThread;
import android.os.Looper;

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
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class ChordManagerTest {
    /**
     * A one-element payload, shared by the tests that only check whether sending succeeds.
     */
    private static final byte[][] PAYLOAD = { "payload".getBytes() };

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private ChordManager a, b;
    /**
     * One recorder per manager, so events are awaited per side; JUnit builds a new test instance
     * per method, so the recorders start empty in each test.
     */
    private final Recorder ra = new Recorder(), rb = new Recorder();

    @Before
    public void setUp() {
        // The "generic" brand puts the managers in emulator mode, where Wi-Fi counts as available
        // without a connected network.
        ShadowBuild.setBrand("generic");
        app = RuntimeEnvironment.getApplication();
        a = ChordManager.getInstance(app);
        // A different context yields the second manager; the tests expect it to have its own name,
        // distinct from a's.
        b = ChordManager.getInstance(new ContextWrapper(app));
        // Separate directories keep the files received by a and by b apart.
        a.setTempDirectory(folder.getRoot() + "/a");
        b.setTempDirectory(folder.getRoot() + "/b");
    }

    @After
    public void tearDown() {
        a.stop();
        b.stop();
    }

    private static void start(ChordManager manager, int type, Recorder recorder)
            throws InterruptedException {
        // ERROR_NONE only means the request was accepted; the node is running once onStarted
        // arrives, with the name at [1] and the reason at [2].
        assertEquals(ERROR_NONE, manager.start(type, recorder));
        Object[] started = recorder.await("onStarted");
        assertEquals(manager.getName(), started[1]);
        assertEquals(IChordManagerListener.STARTED_BY_USER, started[2]);
    }

    private IChordChannel[] joinBoth(String channel) throws InterruptedException {
        IChordChannel[] joined = { a.joinChannel(channel, ra), b.joinChannel(channel, rb) };
        // Each side must see the other join, with the joining node's name at [1] of the entry.
        assertEquals(b.getName(), ra.await("onNodeJoined")[1]);
        assertEquals(a.getName(), rb.await("onNodeJoined")[1]);
        return joined;
    }

    private void wifi(NetworkInfo.State state) {
        Intent intent = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // The detailed state follows the state: CONNECTED maps to DetailedState.CONNECTED and
        // anything else to DISCONNECTED, and the extra carries TYPE_WIFI so the manager treats the
        // broadcast as a Wi-Fi change.
        intent.putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                state == NetworkInfo.State.CONNECTED ? DetailedState.CONNECTED
                        : DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, state));
        app.sendBroadcast(intent);
        // Robolectric runs receivers on the main looper, so idling it delivers the intent before
        // this helper returns.
        ShadowLooper.idleMainLooper();
    }

    private static ChordAgent agentOf(ChordManager manager) {
        // Reads the private agent field by reflection so that tests can inject native-side
        // callbacks directly.
        return ReflectionHelpers.getField(manager, "agent");
    }

    @Test
    public void twoNodesJoinExchangeDataAndMoveAFile() throws Exception {
        start(a, a.getAvailableInterfaceTypes().get(0), ra);
        start(b, b.getAvailableInterfaceTypes().get(0), rb);
        assertNotNull(a.getIp());
        IChordChannel[] channels = joinBoth("jobs");
        IChordChannel ca = channels[0], cb = channels[1];
        assertSame(ca, a.getJoinedChannel("jobs"));
        assertEquals(Collections.singletonList(ca), a.getJoinedChannelList());
        // The node list leaves out the local node, so a sees only b.
        assertEquals(Collections.singletonList(b.getName()), ca.getJoinedNodeList());

        assertTrue(ca.sendData(b.getName(), "text", new byte[][] { "hello b".getBytes() }));
        assertTrue(cb.sendData(a.getName(), "text", new byte[][] { "hello a".getBytes() }));
        // In onDataReceived entries the payload array is at [4]; [0] is its only element.
        assertArrayEquals("hello b".getBytes(), ((byte[][]) rb.await("onDataReceived")[4])[0]);
        assertArrayEquals("hello a".getBytes(), ((byte[][]) ra.await("onDataReceived")[4])[0]);
        assertTrue(ca.sendDataToAll("all", PAYLOAD));
        // The type string sits at [3], which shows that the broadcast reached b.
        assertEquals("all", rb.await("onDataReceived")[3]);

        byte[] bytes = new byte[40000];
        // The fixed seed makes the 40000 bytes identical on every run.
        new Random(1).nextBytes(bytes);
        File file = folder.newFile("data.bin");
        Files.write(file.toPath(), bytes);
        String id = ca.sendFile(b.getName(), "bin", file.getPath(), 0);
        assertNotNull(id);
        Object[] offer = rb.await("onFileWillReceive");
        // Offer entries hold the file name at [3], the transfer id at [4] and the size at [7].
        assertEquals("data.bin", offer[3]);
        assertEquals(id, offer[4]);
        assertEquals(40000L, offer[7]);
        assertTrue(cb.acceptFile(id, 0, 1, 0));
        Object[] chunk = rb.await("onFileChunkReceived");
        assertEquals(40000L, chunk[7]);
        // The first received chunk reports ChordCore.CHUNK bytes at [8], after the total at [7];
        // on the sending side the same value sits at [9].
        assertEquals((long) ChordCore.CHUNK, chunk[8]);
        assertEquals((long) ChordCore.CHUNK, ra.await("onFileChunkSent")[9]);
        Object[] received = rb.await("onFileReceived");
        // The path of the stored file is at [8]; its content is compared byte for byte with the
        // original.
        assertArrayEquals(bytes, Files.readAllBytes(new File((String) received[8]).toPath()));
        assertEquals(id, ra.await("onFileSent")[4]);

        a.leaveChannel("jobs");
        assertEquals(a.getName(), rb.await("onNodeLeft")[1]);
        assertNull(a.getJoinedChannel("jobs"));
        a.stop();
        // Once stopped, the manager reports no name.
        assertNull(a.getName());
    }

    @Test
    public void startRefusesBadStateInterfaceAndListenerAndStopsWhileStarting() throws Exception {
        // An unknown interface type and a null listener are each refused synchronously, with
        // different codes.
        assertEquals(ERROR_INVALID_INTERFACE, a.start(7, ra));
        assertEquals(ERROR_INVALID_PARAM, a.start(INTERFACE_TYPE_WIFI, null));
        assertEquals(ERROR_NONE, a.start(INTERFACE_TYPE_WIFI, ra));
        a.stop(); // still starting: it closes once the core listens, without onStarted
        // While that stop is still pending, the manager refuses a new start.
        assertEquals(ERROR_INVALID_STATE, a.start(INTERFACE_TYPE_WIFI, ra));
        // Polls until the core has closed and a new start is accepted; the onStarted awaited next
        // belongs to that accepted start.
        Recorder.waitUntil(() -> a.start(INTERFACE_TYPE_WIFI, ra) == ERROR_NONE);
        ra.await("onStarted");
        // There is no second onStarted, because the stopped first start never reported one.
        assertFalse(ra.has("onStarted"));
        assertEquals(ERROR_INVALID_STATE, a.start(INTERFACE_TYPE_WIFI, ra));

        // An event looper of its own may handle the core's listening before start returns.
        HandlerThread events = new HandlerThread("events");
        events.start();
        b.setHandleEventLooper(events.getLooper());
        // Each of the 30 cycles must deliver onStarted with STARTED_BY_USER and must allow the
        // next start after stop.
        for (int i = 0; i < 30; i++) {
            start(b, INTERFACE_TYPE_WIFI, rb);
            b.stop();
        }
        events.quitSafely();

        // Outside the emulator, Wi-Fi is available only while it is connected.
        ShadowBuild.setBrand("robolectric");
        ChordManager device = ChordManager.getInstance(new ContextWrapper(app));
        // With a device brand and no Wi-Fi connection reported, Wi-Fi is refused as an interface.
        assertEquals(ERROR_INVALID_INTERFACE, device.start(INTERFACE_TYPE_WIFI, ra));
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                        DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                        NetworkInfo.State.CONNECTED));
        assertEquals(Arrays.asList(INTERFACE_TYPE_WIFI), device.getAvailableInterfaceTypes());
        start(device, INTERFACE_TYPE_WIFI, new Recorder()); // no wlan0 here: no address
        // Without an interface address, getIp returns the empty string, not null.
        assertEquals("", device.getIp());
        device.stop();
    }

    @Test
    public void networkListenerHearsConnectivityBroadcasts() throws Exception {
        // setNetworkListener returns false until an event looper has been set.
        assertFalse(a.setNetworkListener(ra)); // no event looper yet
        a.setHandleEventLooper(Looper.getMainLooper());
        assertTrue(a.setNetworkListener(ra));
        wifi(NetworkInfo.State.CONNECTED);
        assertEquals(INTERFACE_TYPE_WIFI, ra.await("onConnected")[1]);
        wifi(NetworkInfo.State.DISCONNECTED);
        assertEquals(INTERFACE_TYPE_WIFI, ra.await("onDisconnected")[1]);
        // A Wi-Fi AP state broadcast is reported as onConnected with INTERFACE_TYPE_WIFIAP.
        app.sendBroadcast(new Intent("android.net.wifi.WIFI_AP_STATE_CHANGED")
                .putExtra("wifi_state", 13));
        assertEquals(INTERFACE_TYPE_WIFIAP, ra.await("onConnected")[1]);
    }

    @Test
    public void networkLossKeepsChannelsUntilReconnection() throws Exception {
        start(a, INTERFACE_TYPE_WIFI, ra);
        // a uses Wi-Fi and b the AP type, so the Wi-Fi broadcasts below affect a.
        start(b, INTERFACE_TYPE_WIFIAP, rb);
        IChordChannel channel = joinBoth("loss")[0];
        String name = a.getName();

        wifi(NetworkInfo.State.DISCONNECTED);
        ra.await("onNetworkDisconnected");
        // While a is disconnected, its channel object survives but lists no nodes and refuses
        // sends, and a channel joined meanwhile is returned but also cannot send.
        assertNull(a.getIp());
        assertTrue(channel.getJoinedNodeList().isEmpty());
        assertFalse(channel.sendData(b.getName(), "t", PAYLOAD));
        IChordChannel waiting = a.joinChannel("later", ra);
        assertFalse(waiting.sendDataToAll("t", PAYLOAD));

        wifi(NetworkInfo.State.CONNECTED);
        // Reconnection restarts a under the same name with STARTED_BY_RECONNECTION, keeps the same
        // channel object, and reports b joining again.
        Object[] started = ra.await("onStarted");
        assertEquals(name, started[1]);
        assertEquals(IChordManagerListener.STARTED_BY_RECONNECTION, started[2]);
        assertNotNull(a.getIp());
        assertSame(channel, a.getJoinedChannel("loss"));
        assertEquals(b.getName(), ra.await("onNodeJoined")[1]);
        assertTrue(channel.sendData(b.getName(), "t", PAYLOAD));
        // The channel joined while offline works once a has reconnected.
        assertTrue(waiting.sendDataToAll("t", PAYLOAD));
    }

    @Test
    public void nodesLeaveExpireAndAreTrackedInThePublicChannel() throws Exception {
        // A 1500 ms keep-alive timeout lets a notice quickly when b goes silent.
        a.setNodeKeepAliveTimeout(1500);
        start(a, INTERFACE_TYPE_WIFIAP, ra);
        start(b, INTERFACE_TYPE_WIFI, rb);
        IChordChannel channel = joinBoth("nodes")[0];
        // Both nodes run on this host, so b's address is the loopback address.
        assertEquals("127.0.0.1", channel.getNodeIpAddress(b.getName()));
        // b joined the public channel before a did, and a knows it already.
        IChordChannel open = a.joinChannel(ChordManager.PUBLIC_CHANNEL, ra);
        assertEquals(Arrays.asList(b.getName()), open.getJoinedNodeList());
        // Data from a node the channel doesn't list is preceded by its join.
        agentOf(a).onDataReceivedCB("ghost", "nodes", "t", PAYLOAD);
        assertEquals("ghost", ra.await("onNodeJoined")[1]);
        assertEquals("ghost", ra.await("onDataReceived")[1]);

        b.leaveChannel("nodes");
        assertEquals(b.getName(), ra.await("onNodeLeft")[1]);
        // ghost remains in the list because only b left.
        assertEquals(Arrays.asList("ghost"), channel.getJoinedNodeList());
        wifi(NetworkInfo.State.DISCONNECTED); // b goes silent: a drops it after the timeout
        // b has already left "nodes", so this onNodeLeft comes from the public channel once the
        // timeout expires.
        assertEquals(b.getName(), ra.await("onNodeLeft")[1]);
        assertTrue(open.getJoinedNodeList().isEmpty());
    }

    @Test
    public void fileOffersCanBeRejectedOrCanceled() throws Exception {
        start(a, INTERFACE_TYPE_WIFIAP, ra);
        start(b, INTERFACE_TYPE_WIFIAP, rb);
        IChordChannel[] channels = joinBoth("offers");
        String path = Files.write(folder.newFile("f.txt").toPath(), PAYLOAD[0]).toString();
        // A path to a missing file makes sendFile return null instead of an id.
        assertNull(channels[0].sendFile(b.getName(), "t", path + ".missing", 0));

        String id = channels[0].sendFile(b.getName(), "t", path, 0);
        rb.await("onFileWillReceive");
        assertTrue(channels[1].rejectFile(id));
        // The sender gets onFileFailed with ERROR_FILE_REJECTED at [6].
        assertEquals(IChordChannelListener.ERROR_FILE_REJECTED, ra.await("onFileFailed")[6]);

        id = channels[0].sendFile(b.getName(), "t", path, 0);
        rb.await("onFileWillReceive");
        // Canceling is reported to both sides, and afterwards the canceled id can no longer be
        // accepted.
        assertTrue(channels[1].cancelFile(id));
        assertEquals(IChordChannelListener.ERROR_FILE_CANCELED, rb.await("onFileFailed")[6]);
        assertEquals(IChordChannelListener.ERROR_FILE_CANCELED, ra.await("onFileFailed")[6]);
        assertFalse(channels[1].acceptFile(id, 0, 1, 0));
    }

    @Test
    public void serviceErrorsReachOnErrorAndCloseTheManager() throws Exception {
        // The discovery port held without address reuse: the core can't open it.
        try (DatagramSocket held = new DatagramSocket(ChordCore.discoveryPort())) {
            assertEquals(ERROR_NONE, a.start(INTERFACE_TYPE_WIFI, ra));
            // start still returns ERROR_NONE; the failure arrives later as onError with
            // ERROR_START_FAIL.
            assertEquals(IChordManagerListener.ERROR_START_FAIL, ra.await("onError")[1]);
        }
        // Once try-with-resources has closed the held socket, a normal start succeeds.
        start(a, INTERFACE_TYPE_WIFI, ra);
        // Simulates the service ending unexpectedly: the manager reports ERROR_UNEXPECTED_STOP,
        // clears its name, and can be started again.
        agentOf(a).onServiceTerminatedCB();
        assertEquals(IChordManagerListener.ERROR_UNEXPECTED_STOP, ra.await("onError")[1]);
        assertNull(a.getName());
        start(a, INTERFACE_TYPE_WIFI, ra);
    }

    @Test
    public void agentMapsNativeFileErrorsToPublicCodes() {
        // A fresh agent is used, so the mapping works without any started manager.
        ChordAgent agent = new ChordAgent();
        assertEquals(IChordChannelListener.ERROR_FILE_NO_RESOURCE, agent.toPublicError(5002));
        assertEquals(IChordChannelListener.ERROR_FILE_NO_RESOURCE, agent.toPublicError(5007));
        assertEquals(IChordChannelListener.ERROR_FILE_CREATE_FAILED, agent.toPublicError(5003));
        assertEquals(IChordChannelListener.ERROR_FILE_TIMEOUT, agent.toPublicError(5006));
        assertEquals(IChordChannelListener.ERROR_FILE_REJECTED, agent.toPublicError(5011));
        assertEquals(IChordChannelListener.ERROR_FILE_CANCELED, agent.toPublicError(5012));
        assertEquals(IChordChannelListener.ERROR_FILE_SEND_FAILED, agent.toPublicError(5001));
    }

    @Test
    public void emulatorRelayForwardsDiscoveryToTheBroadcastAddress() throws Exception {
        try (DatagramSocket listen = new DatagramSocket(null);
                DatagramSocket out = new DatagramSocket()) {
            // Address reuse must be enabled before bind for it to take effect on port 9006.
            listen.setReuseAddress(true);
            listen.bind(new InetSocketAddress(9006));
            listen.setSoTimeout(20000);
            start(a, INTERFACE_TYPE_WIFI, ra); // the emulator mode starts the relay
            byte[] ping = "relay ping".getBytes();
            // The ping is sent to loopback port 7200, and the relay that start launched must bring
            // it back to the listener on 9006.
            out.send(new DatagramPacket(ping, ping.length, InetAddress.getLoopbackAddress(), 7200));
            DatagramPacket packet = new DatagramPacket(new byte[255], 255);
            // Other datagrams arriving on 9006 are skipped until the ping text appears; if it
            // never does, the 20 s socket timeout makes receive throw and the test fails.
            do {
                listen.receive(packet);
            } while (!new String(packet.getData(), 0, packet.getLength()).equals("relay ping"));
        }
    }
}
