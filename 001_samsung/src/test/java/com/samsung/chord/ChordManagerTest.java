package com.samsung.chord;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.samsung.android.sdk.chord.ChordAgent;
import com.samsung.chord.event.DataEvent;
import com.samsung.chord.event.FileEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ChordManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ChordManager manager;
    private final Recorder recorder = new Recorder();
    /** The other node: a second agent, its events recorded as {"msg" + what, obj}. */
    private final ChordAgent peer = new ChordAgent();
    private final Recorder peerEvents = new Recorder();
    private String peerName;

    @Before
    public void setUp() throws Exception {
        ShadowBuild.setBrand("generic");
        manager = ChordManager.getInstance(RuntimeEnvironment.getApplication());
        manager.setTempDirectory(folder.getRoot() + "/manager");
        peer.ChordInit(folder.newFolder("peer").getPath());
        peer.setHandler(new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
                peerEvents.add("msg" + msg.what, msg.obj);
            }
        });
        peer.ChordStart();
        peerName = (String) peerEvents.await("msg3000")[1];
    }

    @After
    public void tearDown() {
        manager.close();
        peer.ChordStop();
        peer.ChordRelease();
    }

    private IChordChannel startAndJoin(String channel) throws InterruptedException {
        assertEquals(ChordManager.ERROR_NONE,
                manager.start(manager.getAvailableInterfaceTypes().get(0), recorder));
        assertEquals(IChordManagerListener.STARTED_BY_USER, recorder.await("onStarted")[2]);
        IChordChannel joined = manager.joinChannel(channel, recorder);
        peer.joinChannel(channel);
        assertEquals(peerName, recorder.await("onNodeJoined")[1]);
        return joined;
    }

    @Test
    public void startExchangeDataSendTwoFilesAndStop() throws Exception {
        IChordChannel channel = startAndJoin("jobs");

        channel.sendData(peerName, "text", new byte[][] { "to peer".getBytes() });
        assertArrayEquals("to peer".getBytes(),
                ((DataEvent) peerEvents.await("msg3200")[1]).payload[0]);
        peer.sendData(manager.getName(), "jobs", "text", new byte[][] { "to manager".getBytes() });
        assertArrayEquals("to manager".getBytes(),
                ((byte[][]) recorder.await("onDataReceived")[4])[0]);

        byte[] one = "first file".getBytes(), two = new byte[50000];
        Arrays.fill(two, (byte) 7);
        File first = folder.newFile("one.txt"), second = folder.newFile("two.bin");
        Files.write(first.toPath(), one);
        Files.write(second.toPath(), two);
        String task = channel.sendMultiFiles(peerName, "files",
                Arrays.asList(first.getPath(), second.getPath()), 0);
        assertEquals(task, ((FileEvent) peerEvents.await("msg3320")[1]).taskId);
        assertEquals(0, peer.multiacceptFiles("jobs", task, 0, 1, 0));
        assertArrayEquals(one, Files.readAllBytes(
                new File(((FileEvent) peerEvents.await("msg3322")[1]).tmpFilePath).toPath()));
        assertArrayEquals(two, Files.readAllBytes(
                new File(((FileEvent) peerEvents.await("msg3322")[1]).tmpFilePath).toPath()));
        assertEquals(IChordChannelListener.ERROR_NONE, recorder.await("onMultiFilesFinished")[4]);

        manager.stop();
        assertEquals(IChordManagerListener.STOPPED_BY_USER, recorder.await("onStopped")[1]);
    }
}
