package com.samsung.chord;

/**
 * 
 * The channel listener for the various callback events.
 *  
 */
public interface IChordChannelListener {

    /**
     * Represents error code, which expresses common failure such as file share
     * was not successful.
     */
    public static final int ERROR_FILE_SEND_FAILED = 2000;
    /**
     * Represents error code, which expresses the node in question rejected file
     * receiving.
     */
    public static final int ERROR_FILE_REJECTED = 2001;
    /**
     * Represents error code, which expresses canceled transaction.
     */
    public static final int ERROR_FILE_CANCELED = 2002;
    /**
     * Represents error code, which expresses that creating the file failed.
     */
    public static final int ERROR_FILE_CREATE_FAILED = 2003;
    /**
     * Represents error code, which expresses no resource. This is one of the
     * reason of abort.
     */
    public static final int ERROR_FILE_NO_RESOURCE = 2004;
    /**
     * Represents error code, which expresses time out.
     */
    public static final int ERROR_FILE_TIMEOUT = 2005;

    /**
     * Callback when node has left the channel. Node can
     * leave the channel on its own judgment or some odd things that happened
     * inside Chord (e.g., network disconnection).
     * 
     * @param channelName name of the channel in question
     * @param fromNode name of the node that has left in the channel
     */
    public void onNodeLeft(String channelName, String fromNode);

    /**
     * Callback receive data from a remote node. The data is delivered as
     * byte arrays and the user converts it into the corresponding type.
     * 
     * @param channelName name of the channel in question
     * @param fromNode name of the other node who fired the to-be event
     * @param messageType data topic/type
     * @param multipleData two dimension byte array
     */
    public void onDataReceived(String channelName, String fromNode,
            String messageType, byte[][] multipleData);

    /**
     * Callback when receiving a file.
     * 
     * @param channelName name of the channel in question
     * @param fromNode name of the other node who fired the to-be event
     * @param fileName shared file name
     * @param transactionId identity of transaction indicating file
     * @param groupId reserved
     * @param thumbnail reserved
     * @param fileSize size of received file
     */
    public void onFileWillReceive(String channelName, String fromNode,
            String fileName, String transactionId, String groupId,
            String thumbnail, long fileSize);

    /**
     * This fires everytime a chunk of file is received.
     * 
     * @param channelName name of the channel in question
     * @param fromNode name of the other node who fired the to-be event
     * @param fileName shared file name
     * @param transactionId identity of transaction indicating file
     * @param groupId reserved
     * @param thumbnail reserved
     * @param fileSize size of received file
     * @param receivedSize size of received file
     */
    public void onFileChunkReceived(String channelName, String fromNode,
            String fileName, String transactionId, String groupId,
            String thumbnail, long fileSize, long receivedSize);

    /**
     * Fires when a file is received completely.
     * 
     * @param channelName name of the channel in question
     * @param fromNode name of the other node who fired the to-be event
     * @param fileName shared file name
     * @param transactionId identity of transaction indicating file
     * @param thumbnail reserved
     * @param groupId reserved
     * @param fileSize send file size
     * @param path local file path
     */
    public void onFileReceived(String channelName, String fromNode,
            String fileName, String transactionId, String thumbnail,
            String groupId, long fileSize, String path);

    /**
     * Fires when a file is sent(partitial). Display progress status with a
     * total file size.
     * 
     * @param channelName name of the channel in question
     * @param fromNode name of the other node who fired the to-be event
     * @param fileName shared file name
     * @param transactionId identity of transaction indicating file
     * @param groupId reserved
     * @param thumbnail reserved
     * @param totalSize send file size
     * @param fileSize size of the sent chunk
     * @param sentSize sent size
     */
    public void onFileChunkSent(String channelName, String fromNode,
            String fileName, String transactionId, String groupId,
            String thumbnail, long totalSize, long fileSize, long sentSize);

    /**
     * Fires when a file is sent completely.
     * 
     * @param channelName name of the channel in question
     * @param fromNode name of the other node who fired the to-be event
     * @param fileName shared file name
     * @param transactionId identity of transaction indicating file
     * @param groupId reserved
     * @param thumbnail reserved
     */
    public void onFileSent(String channelName, String fromNode,
            String fileName, String transactionId, String groupId,
            String thumbnail);

    /**
     * Fires when a file transfer is failed. Reason of failure is indicated by
     * one of the ERROR_FILE_ error codes.
     * 
     * @param channelName name of the channel in question
     * @param fromNode name of the other node who fired the to-be event
     * @param fileName shared file name
     * @param transactionId identity of transaction indicating file
     * @param groupId reserved
     * @param errorCode reason of the error
     */
    public void onFileFailed(String channelName, String fromNode,
            String fileName, String transactionId, String groupId,
            int errorCode);

    /**
     * Callback when a node joined.
     * 
     * @param channelName name of the channel that node has joined
     * @param fromNode name of the resident's node that joined into channel
     */
    public void onNodeJoined(String channelName, String fromNode);
}
