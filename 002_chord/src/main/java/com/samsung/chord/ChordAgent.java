/*
 * Loads the native chord library, exposes its entry points as native methods, and turns the
 * callbacks that native code makes into Handler messages. Each callback logs the event, then posts
 * a message only if a handler is set, so events arriving without one are dropped. The message's
 * what code names the event, and its obj is a node name, ChannelNode, DataEvent, FileEvent or
 * channel name string. ChordManager installs the handler in start before ChordStart, clears it in
 * stop, and dispatches the messages in its handleEvent on the looper thread.
 */
package com.samsung.chord;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

class ChordAgent {
    static {
        // Runs once when the class is initialized, so the library is loaded before any native
        // method can be called; if loading fails, class initialization fails with it.
        System.loadLibrary("chord");
    }

    /**
     * Set by ChordManager.start and set to null by stop; every posting callback checks it first.
     */
    private Handler handler = null;

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /* JNI Method */
    native int ChordInit(String tempDirectory);

    native int ChordInit(String tempDirectory, String fileDirectory);

    native boolean ChordRelease();

    /**
     * ChordManager passes the interface name followed by ":*".
     */
    native void setUsingInterface(String subnet);

    native String getUsingInterfaceName();

    /**
     * Fed the event code from NetworkManager's connectivity change, and only for the interface the
     * manager started on.
     */
    native void setConnectivityState(int state);

    native int getChordAgentState();

    native boolean ChordStart();

    native boolean ChordStop();

    /**
     * ChordManager passes 0 for maxListening and treats any nonzero result as failure, removing
     * the channel it just added.
     */
    native int joinChannel(String channelName, int maxListening);

    native int leaveChannelEx(String channelName);

    native String[] getJoinedChannelList();

    native String[] getConnectedNodeList(String channelName);

    native void setLivenessTimeout(long timeoutMilliseconds);

    native void setUdpDiscover(boolean isUdp);

    native void setNodeExpiry(boolean isNodeExpiry);

    native int getDiscoveryPortNumber();

    native String getDiscoveryIP();

    native String getNodeIpAddress(String nodeName,
            String channelName);

    native int sendData(String nodeName, String channelName,
            String payloadType, byte[][] payload);

    native String shareFile(String nodeName, String channelName,
            String extras, String filePath, long offset);

    native boolean acceptFile(String channelName, String transactionId,
            long maxFileSize, int bufferCount, long freeSpace);

    native boolean rejectFile(String channelName, String transactionId);

    native boolean cancelFile(String channelName, String transactionId);

    native void onNodeJoinedSender(String fromNodeName);

    /* JNI Call back */
    void onServiceTerminatedCB() {
        Log.d("chord_jni", "#### onServiceTerminatedCB");
        // ChordManager handles 3002 as an unexpected stop: it reports ERROR_UNEXPECTED_STOP, stops
        // and releases the native side.
        if (handler != null)
            handler.sendEmptyMessage(3002);
    }

    void onInvalidSDKCB() {
        Log.d("chord_jni", "#### onInvalidSDKCB");
    }

    void onCoreListeningCB(String mynodeName) {
        Log.d("chord_jni", "#### onCoreListeningCB : V1.0");
        Log.d("chord_jni", "#### onCoreListeningCB : Name[" + mynodeName + "]");
        // Both the discovery IP and the port are fetched with further native calls from inside
        // this callback, for the log only.
        Log.d("chord_jni", "#### onCoreListeningCB : IP[" + getDiscoveryIP()
                + ":" + getDiscoveryPortNumber() + "]");

        // The null check comes after the logging, so the event is still logged when no handler is
        // set.
        if (handler == null)
            return;

        // The payload is the local node name; ChordManager stores it and moves to STARTED, or
        // finishes a pending stop if it is CLOSING.
        Message msg = handler.obtainMessage(3000, mynodeName);
        handler.sendMessage(msg);
    }

    void onNotifyServiceErrorCB(int errorCode) {
        Log.d("chord_jni", "#### onNotifyServiceErrorCB (" + errorCode + ")");

        if (handler == null)
            return;

        // Service errors 1001-1004 make the manager stop
        switch (errorCode) {
            case 1001:
            case 1002:
            case 1003:
            case 1004:
                handler.sendEmptyMessage(3004);
                break;

            // Any other error code is only logged and posts nothing.
            default:
                break;
        }
    }

    void onChordPeersCB() {
        Log.d("chord_jni", "#### onChordPeersCB");
    }

    void onChordNoPeersCB() {
        Log.d("chord_jni", "#### onChordNoPeersCB");
    }

    void onActiveInterfaceCB(String interfaceName) {
        Log.d("chord_jni", "#### onActiveInterfaceCB : " + interfaceName);
    }

    void onCoreStoppedCB() {
        Log.d("chord_jni", "#### onCoreStoppedCB");
        // ChordManager reads 3001 as a start failure while STARTING; otherwise it pauses and marks
        // every joined channel as waiting for reconnection.
        if (handler != null)
            handler.sendEmptyMessage(3001);
    }

    void onJoinedEventCB(String nodeName, String channelName) {
        Log.d("chord_jni", "#### onJoinedEventCB : channel(" + channelName
                + ") node(" + nodeName + ")");
        if (handler == null)
            return;

        // ChannelNode takes the channel name first, the reverse of this callback's parameter
        // order.
        Message msg = handler.obtainMessage(3101,
                new ChannelNode(channelName, nodeName));
        handler.sendMessage(msg);
    }

    /**
     * reason is only logged. The posted event carries only the channel and the node.
     */
    void onLeaveEventCB(String nodeName, String channelName, int reason) {
        Log.d("chord_jni", "#### onLeaveEventCB : channel(" + channelName
                + ") node(" + nodeName + ") reason(" + reason + ")");
        if (handler == null)
            return;

        Message msg = handler.obtainMessage(3102,
                new ChannelNode(channelName, nodeName));
        handler.sendMessage(msg);
    }

    void onDataReceivedCB(String fromNode, String targetChannelName,
            String messageType, byte[][] multipleData) {
        Log.d("chord_jni", "#### onDataReceivedCB : channel(" + targetChannelName
                + ") node(" + fromNode + ") type(" + messageType + ")");
        if (handler == null)
            return;

        // DataEvent is read through ChannelNameHolder in ChordManager, so its target channel name
        // decides which joined channel gets the data.
        Message msg = handler.obtainMessage(3200,
                new DataEvent(targetChannelName, fromNode, messageType,
                        multipleData));
        handler.sendMessage(msg);
    }

    void onFileNotifiedCB(String fromNode, String targetChannelName,
            String fileName, String transactionID, String contentType,
            String groupID, long totalSize, String imei) {
        Log.d("chord_jni", "#### onFileNotifiedCB : channel(" + targetChannelName
                + ") node(" + fromNode + ") type(" + contentType + ")");
        if (handler == null)
            return;

        // A chunk size of 0, a sent size of 0 and error -1 mark this as an offer with no progress
        // yet. imei is not forwarded.
        Message msg = handler.obtainMessage(3300, new FileEvent(
                        targetChannelName, fromNode, fileName, transactionID,
                        contentType, groupID, totalSize, 0, 0,
                        -1, null));

        handler.sendMessage(msg);
    }

    void onChunkReceivedCB(String fromNode, String targetChannelName,
            String fileName, String transactionID, String contentType,
            String groupID, long totalSize, long chunkSize) {
        if (handler == null)
            return;

        // Unlike the offer, this carries the received chunk size in the chunk field, with the sent
        // size still 0.
        Message msg = handler.obtainMessage(3301, new FileEvent(
                        targetChannelName, fromNode, fileName, transactionID,
                        contentType, groupID, totalSize, chunkSize, 0,
                        -1, null));
        handler.sendMessage(msg);
    }

    void onFileReceivedCB(String fromNode, String targetChannelName,
            String fileName, String transactionID, String contentType,
            String groupID, long totalSize, String tmpFilePath) {
        Log.d("chord_jni", "#### onFileReceivedCB : channel(" + targetChannelName
                + ") node(" + fromNode + ") type(" + contentType + ")");
        if (handler == null)
            return;

        Message msg = handler.obtainMessage(3302,
                new FileEvent(targetChannelName, fromNode, fileName,
                        transactionID, contentType, groupID, totalSize, 0, 0,
                        -1, tmpFilePath));
        handler.sendMessage(msg);
    }

    void onFileFailedCB(String fromNode, String targetChannelName,
            String fileName, String transactionID, String groupID, int reason) {
        Log.d("chord_jni", "#### onFileFailedCB : channel(" + targetChannelName
                + ") node(" + fromNode + ") reason(" + reason
                + ") originalName (" + fileName + ")");
        if (handler == null)
            return;

        // Content type is null and all sizes are 0; the native reason is mapped first, so native
        // 5011 reaches the listener as ERROR_FILE_REJECTED (2001).
        Message msg = handler.obtainMessage(3306,
                new FileEvent(targetChannelName, fromNode, fileName,
                        transactionID, null, groupID, 0, 0, 0,
                        toPublicError(reason), null));
        handler.sendMessage(msg);
    }

    void onChunkSentCB(String fromNode, String targetChannelName,
            String fileName, String transactionID, String contentType,
            String groupID, long totalSize, long chunkSize, long sentSize) {
        if (handler == null)
            return;

        // All three sizes are forwarded: the total, this chunk, and the amount sent so far.
        Message msg = handler.obtainMessage(3304,
                new FileEvent(targetChannelName, fromNode, fileName,
                        transactionID, contentType, groupID, totalSize,
                        chunkSize, sentSize, -1,
                        null));

        handler.sendMessage(msg);
    }

    void onFileSentCB(String fromNode, String targetChannelName,
            String fileName, String transactionID, String contentType,
            String groupID, long sentSize) {
        Log.d("chord_jni", "#### onFileSentCB : channel(" + targetChannelName
                + ") node(" + fromNode + ")");
        if (handler == null)
            return;

        // The sent size fills the total size slot, because this callback has no separate total;
        // the chunk and sent fields stay 0.
        Message msg = handler.obtainMessage(3305,
                new FileEvent(targetChannelName, fromNode, fileName,
                        transactionID, contentType, groupID, sentSize, 0, 0,
                        -1, null));

        handler.sendMessage(msg);
    }

    void onNotifyChannelErrorCB(String channelName, int reason) {
        Log.d("chord_jni", "#### onNotifyChannelErrorCB : channel(" + channelName
                + ") reason(" + reason + ")");

        // The payload is the bare channel name string rather than a ChannelNameHolder, so
        // ChordManager looks up the channel directly for 3100.
        Message msg = new Message();
        msg.what = 3100;
        msg.obj = channelName;

        if (handler != null)
            handler.sendMessage(msg);
    }

    // Maps a native file error code to the IChordChannelListener error codes
    int toPublicError(int nativeError) {
        int ret;

        // 5002 and 5007 both become ERROR_FILE_NO_RESOURCE (2004), 5006 becomes ERROR_FILE_TIMEOUT
        // (2005), and 5012 becomes ERROR_FILE_CANCELED (2002).
        switch (nativeError) {
            case 5002:
            case 5007:
                ret = IChordChannelListener.ERROR_FILE_NO_RESOURCE;
                break;

            case 5003:
                ret = IChordChannelListener.ERROR_FILE_CREATE_FAILED;
                break;

            case 5006:
                ret = IChordChannelListener.ERROR_FILE_TIMEOUT;
                break;

            case 5011:
                ret = IChordChannelListener.ERROR_FILE_REJECTED;
                break;

            case 5012:
                ret = IChordChannelListener.ERROR_FILE_CANCELED;
                break;

            // Any code not listed above becomes ERROR_FILE_SEND_FAILED (2000), so the listener
            // always receives one of the ERROR_FILE_ codes.
            default:
                ret = IChordChannelListener.ERROR_FILE_SEND_FAILED;
                break;
        }
        return ret;
    }
}
