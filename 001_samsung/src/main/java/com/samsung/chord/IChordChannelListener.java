package com.samsung.chord;

/**
 * @brief Chord Channel Callback listener.
 */
public interface IChordChannelListener {

	/**
	 * @brief Notify that a node join this channel
	 * @param channelName channel name
	 * @param fromNode Give other node name
	 */
	public void onNodeJoined(String channelName, String fromNode);

	/**
	 * @brief Notify that remote node is left from this channel 
	 * @param channelName Channel name that joined before
	 * @param fromNode Give other node name
	 */
	public void onNodeLeft(String channelName, String fromNode);

	/**
	 * @brief Received data from remote node 
	 * @param channelName channel name
	 * @param fromNode Give other node name
	 * @param payloadType Give publish type name
	 * @param payload Give this data
	 */
	public void onDataReceived(String channelName, String fromNode, String payloadType, byte[][] payload);

	/**
	 * @brief The event occurs in receiver before a file is received
	 * 
	 * @param channelName channel name
	 * @param fromNode Give other node name
	 * @param fileHandle Give file handle to use later
	 * @param hash Give the hash of file to be received. 
	 * @param fileType Give file type
	 * @param fileName Give file name
	 * @param fileSize Give file size in bytes.
	 */
	public void onFileWillReceive(String channelName, String fromNode, String fileHandle, String hash, String fileType, String fileName, long fileSize);

	/**
	 * @brief The event occurs in receiver side while a file is received
	 * @param channelName channel name
	 * @param fromNode Give other node name
	 * @param fileHandle Give handle of file
	 * @param hash Give the hash of file to be received. 
	 * @param fileType Give file type
	 * @param fileName Give file name
	 * @param fileSize Give the file size in bytes.
	 * @param receivedSize Give the value of the received size in bytes.
	 */
	public void onFileChunkReceived(String channelName, String fromNode, String fileHandle, String hash, String fileType, String fileName, 
			long fileSize, long receivedSize);

	/**
	 * @brief The event occurs in receiver side. It means that file is received all.
	 * @param channelName channel name
	 * @param fromNode Give other node name
	 * @param fileHandle Give handle of file
	 * @param hash Give the hash of file to be received. 
	 * @param fileType Give file type
	 * @param fileName Give file name
	 * @param fileSize Give the file size in bytes.
	 */
	public void onFileReceived(String channelName, String fromNode, String fileHandle, String hash, String fileType, String fileName, 
			long fileSize, String checksum);

	/**
	 * @brief The event occurs in sender side while a file is sent
	 * 
	 * @param channelName channel name
	 * @param fromNode Give other node name
	 * @param fileHandle Give handle of file. 
	 * @param fileType Give file type
	 * @param fileName Give file name
	 * @param sentSize Give the value of the sent size in bytes. 
	 */
	public void onFileChunkSent(String channelName, String fromNode, String fileHandle, String fileType, String fileName, 
			String filePath, long fileSize, long sentSize, long totalSize);
	
	/**
	 * @brief The event occurs in sender side. It means that file send all.
	 * @param channelName channel name
	 * @param fromNode Give other node name
	 * @param fileHandle Give handle of file. 
	 * @param fileType Give file type
	 * @param fileName Give file name
	 */
	public void onFileSent(String channelName, String fromNode, String fileHandle, String fileType, String fileName, String filePath);

	/**
	 * @brief It means that sending or receiving file is failed
	 * @param channelName channel name
	 * @param fromNode Give other node name
	 * @param fileHandle Give handle of file. 
	 * @param fileType Give file type
	 * @param fileName Give file name
	 * @param error Give one of the ERROR_FILE_ codes
	 */
	public void onFileFailed(String channelName, String fromNode, String fileHandle, String fileType, String fileName, int error);

    /**
     * Codes given as error to onFileFailed. As interface fields they are implicitly constant. They
     * start at 2000, apart from the 1000-range codes of IChordManagerListener.
     */
    public static int ERROR_FILE_SEND_FAILED = 2000;
    public static int ERROR_FILE_REJECTED = 2001;
    public static int ERROR_FILE_CANCELED = 2002;
    public static int ERROR_FILE_CREATE_FAILED = 2003;
    public static int ERROR_FILE_NO_RESOURCE = 2004;
    public static int ERROR_FILE_TIMEOUT = 2005;
    /**
     * This ERROR_NONE is 2006, not the 0 of ChordManager.ERROR_NONE. Compare a code only with
     * constants of the same type.
     */
    public static int ERROR_NONE = 2006;

    /**
     * @brief Event function for MultiFiles
     */
    public void onMultiFilesWillReceive(String channelName, String fromNode, String fileName, String taskId, int totalCount, String fileType, long fileSize);
    /**
     * All callbacks of one multi-file transfer share its taskId, and index identifies the file
     * within it. Progress can therefore be tracked per file.
     */
    public void onMultiFilesChunkReceived(String channelName, String fromNode, String fileName, String taskId, int index, String fileType, long fileSize, long offset);
    public void onMultiFilesReceived(String channelName, String fromNode, String fileName, String taskId, int index, String fileType, long fileSize, String tmpFilePath);
    /**
     * Sender-side callbacks name toNode and filePath; receiver-side ones name fromNode and
     * fileName.
     */
    public void onMultiFilesChunkSent(String channelName, String toNode, String filePath, String taskId, int index, String fileType, long fileSize, long offset, long chunkSize);
    public void onMultiFilesSent(String channelName, String toNode, String filePath, String taskId, int index, String fileType);
    public void onMultiFilesFailed(String channelName, String node, String fileName, String taskId, int index, int reason);
    /**
     * Reports the end of the task as a whole. onMultiFilesFailed above reports a single file by
     * index.
     */
    public void onMultiFilesFinished(String channelName, String node, String taskId, int reason);
}
