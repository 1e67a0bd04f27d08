package com.samsung.chord;

import java.util.List;

/**
 *
 * The <b>Chord Channel</b> interface represents a channel of the Chord
 * network. The participating nodes in a channel can find each other and
 * communicate with each other if they join same channel.
 * <p>
 * To join chord channel, use
 * {@link ChordManager#joinChannel(java.lang.String, IChordChannelListener)}
 * after {@link ChordManager} is started. You can get a joined channel from
 * {@link ChordManager#getJoinedChannel(java.lang.String)} or use
 * {@link ChordManager#PUBLIC_CHANNEL}. The channel can send data privately
 * or to all members and share files with remote nodes that joined the channel.
 *
 */
public interface IChordChannel {
    /**
     * Gets the channel name.
     * 
     * @see ChordManager#PUBLIC_CHANNEL
     * @return the channel's name
     */
    public String getName();

    /**
     * Compares the name of channel.
     * 
     * @param channelName compared channel name
     * @return true if channel's name is same, otherwise false
     * 
     */
    public boolean isName(String channelName);

    /**
     * Gets the joined node list.
     *
     * @return list of joined node names
     */
    public List<String> getJoinedNodeList();

    /**
     * Sends data to specific node in channel. The topic of message is
     * classifying type of message.
     * 
     * @param node node name which will receive send message
     * @param topic message type indicating for receiver to recognize data
     * @param data two dimension byte array
     * @return true if send request is added
     *
     */
    public boolean sendData(String node, String topic, byte[][] data);

    /**
     * Sends data to all nodes in channel.
     * The topic of message is classifying type of message.
     *
     * @param topic message type indicating for receiver to recognize data
     * @param data two dimension byte array
     * @return true if send request is added
     *
     */
    public boolean sendDataToAll(String topic, byte[][] data);

    /**
     * Shares specific file to remote node.
     * The returned ID of transaction corresponds to the ID used by the
     * onFileChunk~ and onFile~ callback events. Use it with
     * {@link #cancelFile(String)} to cancel the transaction.
     * @param node name of remote node
     * @param srcFilePath shared file path
     * @param fileName shared file name
     * @param fileSize size of shared file
     * @return transaction id if file send is added
     *
     */
    public String sendFile(String node, String srcFilePath, String fileName, long fileSize);

    /**
     * Accepts file share request.
     * The fileId is gotten from {@link IChordChannelListener#onFileWillReceive(java.lang.String, String, String, String, String, String, long)}
     * callback function.
     * @param fileId identity of transaction indicating file
     * @param fileSize size of received file
     * @param option file options
     * @param offset start position of bytes to be received
     * @return true if accept is successfully delivered otherwise false
     * 
     */
    public boolean acceptFile(String fileId, long fileSize, int option, long offset);

    /**
     * Reject file share request.
     * The fileId is gotten from {@link IChordChannelListener#onFileWillReceive(java.lang.String, String, String, String, String, String, long)}
     * callback function.
     * @param fileId identity of transaction indicating file
     * @return true if reject is successfully delivered otherwise false
     *
     */
    public boolean rejectFile(String fileId);

    /**
     * Cancel transaction gotten from {@link IChordChannelListener#onFileWillReceive(java.lang.String, String, String, String, String, String, long)} or
     * {@link #sendFile(java.lang.String, String, String, long)}
     * @param fileId identity of transaction indicating file
     * @return true if cancel request success, otherwise false
     *
     */
    public boolean cancelFile(String fileId);

    /**
     * Gets the IP address of a node in the channel.
     *
     * @param nodeName node name string
     *
     * @return IP address of the node
     *
     */
    public String getNodeIpAddress(String nodeName);

}
