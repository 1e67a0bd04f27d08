package com.samsung.chord;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.ContextWrapper;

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
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class ChordManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ChordManager a, b;
    private final Recorder ra = new Recorder(), rb = new Recorder();

    @Before
    public void setUp() {
        ShadowBuild.setBrand("generic");
        Application app = RuntimeEnvironment.getApplication();
        a = ChordManager.getInstance(app);
        b = ChordManager.getInstance(new ContextWrapper(app));
        a.setTempDirectory(folder.getRoot() + "/a");
        b.setTempDirectory(folder.getRoot() + "/b");
    }

    @After
    public void tearDown() {
        a.stop();
        b.stop();
    }

    private void startBoth() throws InterruptedException {
        assertEquals(ChordManager.ERROR_NONE, a.start(a.getAvailableInterfaceTypes().get(0), ra));
        assertEquals(ChordManager.ERROR_NONE, b.start(b.getAvailableInterfaceTypes().get(0), rb));
        Object name = ra.await("onStarted")[1];
        assertEquals(a.getName(), name);
        assertEquals(IChordManagerListener.STARTED_BY_USER, rb.await("onStarted")[2]);
    }

    @Test
    public void twoNodesJoinExchangeDataAndMoveAFile() throws Exception {
        startBoth();
        IChordChannel ca = a.joinChannel("jobs", ra);
        IChordChannel cb = b.joinChannel("jobs", rb);
        assertEquals(b.getName(), ra.await("onNodeJoined")[1]);
        assertEquals(a.getName(), rb.await("onNodeJoined")[1]);

        ca.sendData(b.getName(), "text", new byte[][] { "hello b".getBytes() });
        cb.sendData(a.getName(), "text", new byte[][] { "hello a".getBytes() });
        assertArrayEquals("hello b".getBytes(), ((byte[][]) rb.await("onDataReceived")[4])[0]);
        assertArrayEquals("hello a".getBytes(), ((byte[][]) ra.await("onDataReceived")[4])[0]);

        byte[] bytes = new byte[40000];
        new Random(1).nextBytes(bytes);
        File file = folder.newFile("data.bin");
        Files.write(file.toPath(), bytes);
        String id = ca.sendFile(b.getName(), "bin", file.getPath(), 0);
        assertNotNull(id);
        assertEquals(id, rb.await("onFileWillReceive")[4]);
        cb.acceptFile(id, 0, 1, 0);
        Object[] received = rb.await("onFileReceived");
        assertArrayEquals(bytes, Files.readAllBytes(new File((String) received[8]).toPath()));
        assertEquals(id, ra.await("onFileSent")[4]);
    }
}
