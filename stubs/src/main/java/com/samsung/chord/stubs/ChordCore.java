/*
 * Stand-in for the native Chord core ("chord" and "chord-v1.5") that the ChordAgents load and that
 * can't be had here. Written from its callers in this project. One instance is one node; the
 * ChordAgent shadows hand its events back to the agent's ...CB methods.
 *
 * Loopback only: nodes find each other with datagrams to a broadcast address and port (system
 * properties chord.discovery.address, default 127.255.255.255, and chord.discovery.port, default
 * 9006) and send each other messages over TCP on 127.0.0.1, one connection per message.
 */
package com.samsung.chord.stubs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class ChordCore {
    /** What the core reports; each shadow turns these into its agent's ...CB calls. */
    public interface Events {
        void listening(String name);

        void stopped();

        void serviceError(int code);

        void terminated();

        void joined(String node, String channel);

        void left(String node, String channel, int reason);

        void data(String node, String channel, String type, byte[][] payload);

        void offered(Transfer transfer);

        /** done: bytes of file index sent or received so far; length: this chunk's size. */
        void chunk(Transfer transfer, int index, long done, long length);

        /** path: the saved file on the receiver, the source file on the sender. */
        void fileDone(Transfer transfer, int index, String path);

        void fileFailed(Transfer transfer, int index, int code);

        /** Several-file transfers only: the whole task ended, code 0 when every file arrived. */
        void finished(Transfer transfer, int code);
    }

    /** A single-file or several-file transfer, as seen by one side. */
    public static class Transfer {
        public String id;
        public String peer;
        public String channel;
        public String type;
        public boolean multi;
        public boolean incoming;
        public String hash;
        public String[] names;
        public long[] sizes;
        public String[] paths;
        volatile boolean accepted;
        volatile boolean over;
        volatile int skip = -1;
        int failure;
        long received;

        public long totalSize() {
            long total = 0;
            for (long size : sizes) {
                total += size;
            }
            return total;
        }
    }

    /** Thrown by shareFiles with the native error code as its message. */
    public static class CoreException extends Exception {
        public CoreException(int code) {
            super(Integer.toString(code));
        }
    }

    public static final String PUBLIC_CHANNEL = "Chord";
    public static final String VERSION = "1.5.0-stand-in";
    static final int ERROR_SEND = 5001, ERROR_READ = 5002, ERROR_CREATE = 5003;
    static final int ERROR_REJECTED = 5011, ERROR_CANCELED = 5012;
    static final int ERROR_INVALID_FILE = 5100, ERROR_INVALID_NODE = 5101, ERROR_NO_TEMP = 5102;
    static final int ERROR_UNKNOWN_TASK = 5103, ERROR_LIMIT = 5104;
    static final int LEFT = 7001, EXPIRED = 7002;
    static final int STATE_IDLE = 0, STATE_RUNNING = 2, STATE_DISCONNECTED = 3;
    static final long MIN_PERIOD = 500, PERIOD_STEP = 500, MAX_PERIOD = 2000;
    public static final int CHUNK = 16 * 1024;
    private static final AtomicInteger sequence = new AtomicInteger();

    private final Events events;
    private final String name = "node-" + UUID.randomUUID().toString().substring(0, 8);
    private String tempDir;
    private String usingInterface;
    private long liveness = 34000;
    private boolean expiry = true;
    private boolean udpDiscover = true;
    private volatile boolean secure;
    private boolean smart;
    private long period = MIN_PERIOD;
    private int sendLimit = 1;
    private volatile int state = STATE_IDLE;
    private final Set<String> channels = new LinkedHashSet<String>();
    private final Map<String, Peer> peers = new HashMap<String, Peer>();
    /** Numbers this node's channel lists, so that a node can drop one that arrives late. */
    private long listVersion;
    private final Map<String, Transfer> transfers = new ConcurrentHashMap<String, Transfer>();
    private volatile DatagramSocket discovery;
    private volatile ServerSocket server;

    private static class Peer {
        String name;
        InetAddress address;
        int port;
        boolean secure;
        long lastSeen;
        long listVersion;
        Set<String> channels = new HashSet<String>();
    }

    public ChordCore(Events events) {
        this.events = events;
    }

    public static String discoveryAddress() {
        return System.getProperty("chord.discovery.address", "127.255.255.255");
    }

    public static int discoveryPort() {
        return Integer.getInteger("chord.discovery.port", 9006);
    }

    /** Calls the agent's callback of that name, as the native core would. */
    public static void call(Object agent, String method, Object... args) {
        for (Method m : agent.getClass().getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                try {
                    m.setAccessible(true);
                    m.invoke(agent, args);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                } catch (InvocationTargetException e) {
                    throw new IllegalStateException(e.getCause());
                }
                return;
            }
        }
        throw new IllegalArgumentException("no callback " + method);
    }

    // ---------------------------------------------------------------- lifecycle

    public synchronized int init(String tempDirectory) {
        tempDir = tempDirectory;
        return 0;
    }

    public synchronized void release() {
        close();
        state = STATE_IDLE;
        tempDir = null;
        channels.clear();
    }

    public synchronized boolean start() {
        if (state != STATE_IDLE) {
            return false;
        }
        open();
        return true;
    }

    /** Tells the other nodes this one leaves, closes, then reports stopped. */
    public boolean stop() {
        List<Peer> known;
        synchronized (this) {
            if (state == STATE_IDLE) {
                return false;
            }
            known = new ArrayList<Peer>(peers.values());
        }
        for (Peer peer : known) {
            send(peer, "BYE", null);
        }
        synchronized (this) {
            close();
            state = STATE_IDLE;
        }
        events.stopped();
        return true;
    }

    /** 1: the network is lost, close without farewell; 0: it is back, open again. */
    public synchronized void setConnectivityState(int connectivity) {
        if (connectivity == 1 && state == STATE_RUNNING) {
            close();
            state = STATE_DISCONNECTED;
            events.stopped();
        } else if (connectivity == 0 && state == STATE_DISCONNECTED) {
            open();
        }
    }

    public int getState() {
        return state;
    }

    /** Opens the sockets; the result is reported from the core's own thread. */
    private void open() {
        final DatagramSocket udp;
        final ServerSocket tcp;
        try {
            udp = new DatagramSocket(null);
            udp.setReuseAddress(true);
            udp.setBroadcast(true);
            try {
                udp.bind(new InetSocketAddress(discoveryPort()));
                tcp = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            } catch (IOException e) {
                udp.close();
                throw e;
            }
        } catch (IOException e) {
            state = STATE_IDLE;
            daemon("chord-error", () -> events.serviceError(1001));
            return;
        }
        discovery = udp;
        server = tcp;
        state = STATE_RUNNING;
        period = MIN_PERIOD;
        daemon("chord-tcp", () -> serve(tcp));
        daemon("chord-discovery", () -> {
            events.listening(name);
            discover(udp);
        });
    }

    private void close() {
        if (discovery != null) {
            discovery.close();
            discovery = null;
        }
        if (server != null) {
            try {
                server.close();
            } catch (IOException e) {
                // closing anyway
            }
            server = null;
        }
        peers.clear();
        for (Transfer transfer : transfers.values()) {
            transfer.over = true;
        }
        transfers.clear();
    }

    /** A receive loop died on an error that no stop caused. */
    private void fault(Object socket) {
        synchronized (this) {
            if (socket != discovery && socket != server) {
                return;
            }
            close();
            state = STATE_IDLE;
        }
        events.terminated();
    }

    private static void daemon(String name, Runnable body) {
        Thread thread = new Thread(body, name);
        thread.setDaemon(true);
        thread.start();
    }

    // ---------------------------------------------------------------- settings

    public synchronized void setUsingInterface(String name) {
        usingInterface = name;
    }

    public synchronized void setLivenessTimeout(long milliseconds) {
        liveness = milliseconds;
    }

    public synchronized void setNodeExpiry(boolean on) {
        expiry = on;
    }

    public synchronized void setUdpDiscover(boolean on) {
        udpDiscover = on;
    }

    public void setSecureMode(boolean on) {
        secure = on;
    }

    /** While on, each discovery period is longer than the last, up to MAX_PERIOD. */
    public synchronized void setSmartDiscovery(boolean on) {
        smart = on;
        if (!on) {
            period = MIN_PERIOD;
        }
    }

    public synchronized void resetSmartDiscoveryPeriod() {
        period = MIN_PERIOD;
    }

    public synchronized void setSendFileLimit(int limit) {
        sendLimit = limit;
    }

    // ---------------------------------------------------------------- discovery

    private void discover(DatagramSocket udp) {
        byte[] buffer = new byte[255];
        long next = 0;
        while (true) {
            long now = System.currentTimeMillis();
            if (now >= next) {
                synchronized (this) {
                    next = now + period;
                    if (smart) {
                        period = Math.min(period + PERIOD_STEP, MAX_PERIOD);
                    }
                }
                beacon(udp);
                expire(now);
            }
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                udp.setSoTimeout((int) Math.max(1, next - now));
                udp.receive(packet);
                String[] words = new String(packet.getData(), 0, packet.getLength(),
                        StandardCharsets.UTF_8).split(" ");
                if (words.length == 4 && words[0].equals("CHORD") && !words[1].equals(name)) {
                    heard(words[1], packet.getAddress(), Integer.parseInt(words[2]),
                            words[3].equals("1"), true);
                }
            } catch (SocketTimeoutException | NumberFormatException e) {
                // nothing heard, or not a beacon
            } catch (IOException e) {
                fault(udp);
                return;
            }
        }
    }

    private void beacon(DatagramSocket udp) {
        ServerSocket tcp = server;
        if (!udpDiscover || tcp == null) {
            return;
        }
        byte[] payload = ("CHORD " + name + " " + tcp.getLocalPort() + " " + (secure ? 1 : 0))
                .getBytes(StandardCharsets.UTF_8);
        try {
            udp.send(new DatagramPacket(payload, payload.length,
                    InetAddress.getByName(discoveryAddress()), discoveryPort()));
        } catch (IOException e) {
            // the next beacon tries again
        }
    }

    private void expire(long now) {
        List<Peer> gone = new ArrayList<Peer>();
        synchronized (this) {
            if (!expiry) {
                return;
            }
            for (Peer peer : peers.values()) {
                if (now - peer.lastSeen > liveness) {
                    gone.add(peer);
                }
            }
        }
        for (Peer peer : gone) {
            forget(peer, EXPIRED);
        }
    }

    /** A node was heard from; a new one is told this node's channels when greet is set. */
    private void heard(String node, InetAddress address, int port, boolean secureNode,
            boolean greet) {
        Peer peer;
        boolean isNew;
        synchronized (this) {
            if (state != STATE_RUNNING) {
                return;
            }
            peer = peers.get(node);
            isNew = peer == null;
            if (isNew) {
                peer = new Peer();
                peer.name = node;
                peers.put(node, peer);
            }
            peer.address = address;
            peer.port = port;
            peer.secure = secureNode;
            peer.lastSeen = System.currentTimeMillis();
        }
        if (isNew && greet) {
            sendChannels(peer, true);
        }
    }

    private void forget(Peer peer, int reason) {
        List<String> shared = new ArrayList<String>();
        synchronized (this) {
            if (peers.get(peer.name) != peer) {
                return;
            }
            peers.remove(peer.name);
            for (String channel : peer.channels) {
                if (shares(peer, channel)) {
                    shared.add(channel);
                }
            }
        }
        for (String channel : shared) {
            events.left(peer.name, channel, reason);
        }
    }

    private boolean inChannel(String channel) {
        return PUBLIC_CHANNEL.equals(channel) || channels.contains(channel);
    }

    /** Secure channels (names starting with #) are shared only between secure nodes. */
    private boolean shares(Peer peer, String channel) {
        return peer.channels.contains(channel) && inChannel(channel)
                && (!channel.startsWith("#") || (secure && peer.secure));
    }

    private void sendChannels(Peer peer, boolean reply) {
        List<String> args = new ArrayList<String>();
        synchronized (this) {
            args.add(reply ? "1" : "0");
            args.add(Long.toString(++listVersion));
            args.addAll(channels);
        }
        send(peer, "CHANNELS", null, args.toArray(new String[0]));
    }

    // ---------------------------------------------------------------- channels

    public int joinChannel(String channel) {
        List<String> joined = new ArrayList<String>();
        List<Peer> known;
        synchronized (this) {
            channels.add(channel);
            for (Peer peer : peers.values()) {
                if (shares(peer, channel)) {
                    joined.add(peer.name);
                }
            }
            known = new ArrayList<Peer>(peers.values());
        }
        for (String node : joined) {
            events.joined(node, channel);
        }
        for (Peer peer : known) {
            sendChannels(peer, false);
        }
        return 0;
    }

    public int leaveChannel(String channel) {
        List<Peer> known;
        synchronized (this) {
            channels.remove(channel);
            known = new ArrayList<Peer>(peers.values());
        }
        for (Peer peer : known) {
            sendChannels(peer, false);
        }
        return 0;
    }

    public synchronized String getNodeIpAddress(String node, String channel) {
        Peer peer = peers.get(node);
        return peer != null && shares(peer, channel) ? peer.address.getHostAddress() : null;
    }

    /** To one node, or with a null node to every node in the channel. */
    public boolean sendData(String node, String channel, String type, byte[][] payload) {
        List<Peer> targets = new ArrayList<Peer>();
        synchronized (this) {
            if (state != STATE_RUNNING || !inChannel(channel)) {
                return false;
            }
            for (Peer peer : peers.values()) {
                if ((node == null || peer.name.equals(node)) && shares(peer, channel)) {
                    targets.add(peer);
                }
            }
        }
        if (node != null && targets.isEmpty()) {
            return false;
        }
        boolean sent = true;
        for (Peer peer : targets) {
            sent &= send(peer, "DATA", payload, channel, type);
        }
        return sent;
    }

    // ---------------------------------------------------------------- files

    /** Offers the files to the node; returns the transfer id. */
    public String shareFiles(String node, String channel, String type, String[] paths, boolean multi)
            throws CoreException {
        Transfer transfer = new Transfer();
        Peer peer;
        synchronized (this) {
            if (multi && (tempDir == null || tempDir.isEmpty())) {
                throw new CoreException(ERROR_NO_TEMP);
            }
            if (paths.length == 0) {
                throw new CoreException(ERROR_INVALID_FILE);
            }
            peer = peers.get(node);
            if (peer == null || !shares(peer, channel)) {
                throw new CoreException(ERROR_INVALID_NODE);
            }
            if (multi && transfers.values().stream().filter(
                    other -> other.multi && !other.incoming && other.peer.equals(node))
                    .count() >= sendLimit) {
                throw new CoreException(ERROR_LIMIT);
            }
        }
        transfer.id = name + "-" + sequence.incrementAndGet();
        transfer.peer = node;
        transfer.channel = channel;
        transfer.type = type == null ? "" : type;
        transfer.multi = multi;
        transfer.paths = paths;
        transfer.names = new String[paths.length];
        transfer.sizes = new long[paths.length];
        List<String> args = new ArrayList<String>(Arrays.asList(channel, transfer.id,
                multi ? "1" : "0", transfer.type, ""));
        for (int i = 0; i < paths.length; i++) {
            File file = new File(paths[i]);
            if (!file.isFile() || !file.canRead()) {
                throw new CoreException(ERROR_INVALID_FILE);
            }
            transfer.names[i] = file.getName();
            transfer.sizes[i] = file.length();
            args.add(transfer.names[i]);
            args.add(Long.toString(transfer.sizes[i]));
        }
        if (!multi) {
            transfer.hash = hash(new File(paths[0]));
            args.set(4, transfer.hash);
        }
        transfers.put(transfer.id, transfer);
        if (!send(peer, "OFFER", null, args.toArray(new String[0]))) {
            transfers.remove(transfer.id);
            throw new CoreException(ERROR_SEND);
        }
        return transfer.id;
    }

    /** Returns 0, ERROR_UNKNOWN_TASK for an offer it doesn't know, or ERROR_NO_TEMP. */
    public int accept(String channel, String id) {
        Transfer transfer = pending(channel, id);
        if (transfer == null) {
            return ERROR_UNKNOWN_TASK;
        }
        if (tempDir == null || tempDir.isEmpty()) {
            return ERROR_NO_TEMP; // received files are saved there
        }
        transfer.accepted = true;
        return send(peer(transfer), "ACCEPT", null, id) ? 0 : ERROR_SEND;
    }

    public int reject(String channel, String id) {
        Transfer transfer = pending(channel, id);
        if (transfer == null) {
            return ERROR_UNKNOWN_TASK;
        }
        transfers.remove(id);
        send(peer(transfer), "REJECT", null, id);
        return 0;
    }

    /** Stops a transfer on either side; both sides report it canceled. */
    public int cancel(String channel, String id) {
        Transfer transfer = transfers.get(id);
        if (transfer == null || !transfer.channel.equals(channel)) {
            return ERROR_UNKNOWN_TASK;
        }
        Peer peer = peer(transfer);
        end(transfer, ERROR_CANCELED);
        send(peer, "CANCEL", null, id);
        return 0;
    }

    private Transfer pending(String channel, String id) {
        Transfer transfer = transfers.get(id);
        if (transfer == null || !transfer.incoming || transfer.accepted
                || !transfer.channel.equals(channel)) {
            return null;
        }
        return transfer;
    }

    private synchronized Peer peer(Transfer transfer) {
        return peers.get(transfer.peer);
    }

    /** Ends a transfer with a failure code: one file fails, a several-file task finishes. */
    private void end(Transfer transfer, int code) {
        if (transfers.remove(transfer.id) == null) {
            return;
        }
        transfer.over = true;
        if (transfer.multi) {
            events.finished(transfer, code);
        } else {
            events.fileFailed(transfer, 0, code);
        }
    }

    /** Sender: streams the accepted files one after the other. */
    private void stream(Transfer transfer) {
        Peer peer = peer(transfer);
        for (int index = 0; index < transfer.paths.length && !transfer.over; index++) {
            long sent = 0;
            try (InputStream in = Files.newInputStream(new File(transfer.paths[index]).toPath())) {
                byte[] buffer = new byte[CHUNK];
                do {
                    int length = in.readNBytes(buffer, 0,
                            (int) Math.min(CHUNK, transfer.sizes[index] - sent));
                    if (length == 0 && sent < transfer.sizes[index]) {
                        throw new IOException("shorter than offered");
                    }
                    if (transfer.over || transfer.skip == index) {
                        break;
                    }
                    if (!send(peer, "CHUNK", new byte[][] { Arrays.copyOf(buffer, length) },
                            transfer.id, Integer.toString(index))) {
                        end(transfer, ERROR_SEND);
                        return;
                    }
                    sent += length;
                    events.chunk(transfer, index, sent, length);
                } while (sent < transfer.sizes[index]);
            } catch (IOException e) {
                fileFailed(transfer, index, ERROR_READ);
                send(peer, "FAIL", null, transfer.id, Integer.toString(index),
                        Integer.toString(ERROR_READ));
                continue;
            }
            if (!transfer.over && transfer.skip != index) {
                events.fileDone(transfer, index, transfer.paths[index]);
            }
        }
        finish(transfer);
    }

    /** Receiver: one chunk of file index. */
    private void received(Peer peer, Transfer transfer, int index, byte[] bytes) {
        File part = new File(tempDir, transfer.id + "-" + index + ".part");
        try (OutputStream out = new FileOutputStream(part, transfer.received > 0)) {
            out.write(bytes);
        } catch (IOException e) {
            fileFailed(transfer, index, ERROR_CREATE);
            send(peer, "FAIL", null, transfer.id, Integer.toString(index),
                    Integer.toString(ERROR_CREATE));
            next(transfer, index);
            return;
        }
        transfer.received += bytes.length;
        events.chunk(transfer, index, transfer.received, bytes.length);
        if (transfer.received >= transfer.sizes[index]) {
            File saved = new File(tempDir, transfer.names[index]);
            try {
                Files.move(part.toPath(), saved.toPath(), StandardCopyOption.REPLACE_EXISTING);
                events.fileDone(transfer, index, saved.getPath());
            } catch (IOException e) {
                fileFailed(transfer, index, ERROR_CREATE);
            }
            next(transfer, index);
        }
    }

    /** Receiver: file index is over; the task ends after its last file. */
    private void next(Transfer transfer, int index) {
        transfer.received = 0;
        if (index == transfer.names.length - 1) {
            finish(transfer);
        }
    }

    private void fileFailed(Transfer transfer, int index, int code) {
        transfer.failure = code;
        transfer.skip = index;
        if (transfer.multi) {
            events.fileFailed(transfer, index, code);
        } else {
            end(transfer, code);
        }
    }

    private void finish(Transfer transfer) {
        if (transfers.remove(transfer.id) != null && transfer.multi) {
            events.finished(transfer, transfer.failure);
        }
    }

    private static String hash(File file) throws CoreException {
        try (InputStream in = Files.newInputStream(file.toPath())) {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] buffer = new byte[CHUNK];
            for (int n; (n = in.read(buffer)) > 0;) {
                digest.update(buffer, 0, n);
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (IOException | java.security.NoSuchAlgorithmException e) {
            throw new CoreException(ERROR_INVALID_FILE);
        }
    }

    // ---------------------------------------------------------------- messages

    /**
     * One message on its own connection: sender name, its TCP port and secure flag, the kind,
     * the string arguments, then the binary parts.
     */
    private boolean send(Peer peer, String kind, byte[][] blobs, String... args) {
        ServerSocket tcp = server;
        if (peer == null || tcp == null) {
            return false;
        }
        try (Socket socket = new Socket(peer.address, peer.port)) {
            DataOutputStream out = new DataOutputStream(
                    new BufferedOutputStream(socket.getOutputStream()));
            out.writeUTF(name);
            out.writeInt(tcp.getLocalPort());
            out.writeBoolean(secure);
            out.writeUTF(kind);
            out.writeInt(args.length);
            for (String arg : args) {
                out.writeUTF(arg == null ? "" : arg);
            }
            out.writeInt(blobs == null ? -1 : blobs.length);
            for (int i = 0; blobs != null && i < blobs.length; i++) {
                out.writeInt(blobs[i] == null ? -1 : blobs[i].length);
                if (blobs[i] != null) {
                    out.write(blobs[i]);
                }
            }
            out.flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private void serve(ServerSocket tcp) {
        while (true) {
            try (Socket socket = tcp.accept()) {
                socket.setSoTimeout(5000);
                DataInputStream in = new DataInputStream(
                        new BufferedInputStream(socket.getInputStream()));
                String from = in.readUTF();
                int port = in.readInt();
                boolean secureNode = in.readBoolean();
                String kind = in.readUTF();
                String[] args = new String[in.readInt()];
                for (int i = 0; i < args.length; i++) {
                    args[i] = in.readUTF();
                }
                int count = in.readInt();
                byte[][] blobs = count < 0 ? null : new byte[count][];
                for (int i = 0; i < count; i++) {
                    int length = in.readInt();
                    if (length >= 0) {
                        blobs[i] = new byte[length];
                        in.readFully(blobs[i]);
                    }
                }
                if (!kind.equals("BYE")) {
                    // a channel list that asks for a reply brings this node's list anyway
                    heard(from, socket.getInetAddress(), port, secureNode,
                            !(kind.equals("CHANNELS") && args[0].equals("1")));
                }
                handle(from, secureNode, kind, args, blobs);
            } catch (IOException | RuntimeException e) {
                if (tcp.isClosed()) {
                    fault(tcp);
                    return;
                }
            }
        }
    }

    private void handle(String from, boolean secureNode, String kind, String[] args, byte[][] blobs) {
        Peer peer;
        synchronized (this) {
            peer = peers.get(from);
        }
        if (peer == null) {
            return;
        }
        Transfer transfer = args.length > 0 ? transfers.get(args[0]) : null;
        if (kind.equals("CHANNELS")) {
            channels(peer, args);
        } else if (kind.equals("BYE")) {
            forget(peer, LEFT);
        } else if (kind.equals("DATA")) {
            synchronized (this) {
                if (!inChannel(args[0]) || (args[0].startsWith("#") && !(secure && secureNode))) {
                    return;
                }
            }
            events.data(from, args[0], args[1], blobs);
        } else if (kind.equals("OFFER")) {
            offered(from, args);
        } else if (transfer == null || !transfer.peer.equals(from)) {
            return;
        } else if (kind.equals("ACCEPT")) {
            daemon("chord-file", () -> stream(transfer));
        } else if (kind.equals("REJECT")) {
            end(transfer, ERROR_REJECTED);
        } else if (kind.equals("CANCEL")) {
            end(transfer, ERROR_CANCELED);
        } else if (kind.equals("CHUNK") && transfer.accepted
                && transfer.skip != Integer.parseInt(args[1])) {
            received(peer, transfer, Integer.parseInt(args[1]), blobs[0]);
        } else if (kind.equals("FAIL")) {
            int index = Integer.parseInt(args[1]);
            fileFailed(transfer, index, Integer.parseInt(args[2]));
            if (transfer.incoming) {
                next(transfer, index);
            }
        }
    }

    /**
     * The node's channel list: report the channels it now shares, or no longer shares. Lists go
     * out from several threads on their own connections; an older one arriving late is dropped.
     */
    private void channels(Peer peer, String[] args) {
        List<String> joined = new ArrayList<String>();
        List<String> left = new ArrayList<String>();
        synchronized (this) {
            long version = Long.parseLong(args[1]);
            if (version > peer.listVersion) {
                peer.listVersion = version;
                Set<String> before = new HashSet<String>();
                for (String channel : peer.channels) {
                    if (shares(peer, channel)) {
                        before.add(channel);
                    }
                }
                // the public channel first, so its join is reported before the others
                peer.channels = new LinkedHashSet<String>();
                peer.channels.add(PUBLIC_CHANNEL);
                peer.channels.addAll(Arrays.asList(args).subList(2, args.length));
                for (String channel : peer.channels) {
                    if (shares(peer, channel) && !before.remove(channel)) {
                        joined.add(channel);
                    }
                }
                left.addAll(before);
            }
        }
        for (String channel : joined) {
            events.joined(peer.name, channel);
        }
        for (String channel : left) {
            events.left(peer.name, channel, LEFT);
        }
        if (args[0].equals("1")) {
            sendChannels(peer, false);
        }
    }

    private void offered(String from, String[] args) {
        Transfer transfer = new Transfer();
        transfer.incoming = true;
        transfer.peer = from;
        transfer.channel = args[0];
        transfer.id = args[1];
        transfer.multi = args[2].equals("1");
        transfer.type = args[3];
        transfer.hash = args[4].isEmpty() ? null : args[4];
        int count = (args.length - 5) / 2;
        transfer.names = new String[count];
        transfer.sizes = new long[count];
        for (int i = 0; i < count; i++) {
            transfer.names[i] = new File(args[5 + 2 * i]).getName();
            transfer.sizes[i] = Long.parseLong(args[6 + 2 * i]);
        }
        synchronized (this) {
            if (!inChannel(transfer.channel)) {
                return;
            }
        }
        transfers.put(transfer.id, transfer);
        events.offered(transfer);
    }
}
