package com.samsung.chord;

import java.io.FileNotFoundException;
import java.util.List;

/**
 * @brief A channel joined through ChordManager.
 */
public interface IChordChannel {

	/**
	 * @brief Gets channel name
	 */
    public String getName();

    /**
     * @brief Checks given name is matched with this channel
     * @return true is matched, false is not matched
     */
    public boolean isName(String name);

    /**
     * @brief Gets current joined node list
     */
    public List<String> getJoinedNodeList();

    /**
     * @brief Send data to a node in a channel
     * @param destNode Give one in {@link #getJoinedNodeList}
     * @param payloadType Give this data type
     * @param payload Give the data payload as byte array.
     *
     * @return true is success, false is fail
     */
    public boolean sendData(String destNode, String payloadType, byte[][] payload);

    /**
     * @brief Send data to all nodes in a channel
     * @param payloadType Give this data type
     * @param payload Give the data payload as byte array. 
     * 
     * @return true is success, false is fail
     */
    public boolean sendDataToAll(String payloadType, byte[][] payload);

    /**
     * @brief Asks start file send
     * @param destNode Give one in {@link #getJoinedNodeList}
     * @param fileSize Give this file size in bytes.
     *
     * @return file id
     */
    public String sendFile(String destNode, String fileName, String filePath, long fileSize);

    /**
     * @brief Accepts a file announced by {@link IChordChannelListener#onFileWillReceive}
     * 
     * @param fileId Give the value of onFileWillReceive's param.
     * 
     * @return true is success, false is fail
     */
    public boolean acceptFile(String fileId, long recvOffset, int overwriteOption, long startPositionMsec);

    /**
     * @brief Rejects a file announced by {@link IChordChannelListener#onFileWillReceive}
     * @param fileId Give the value of onFileWillReceive's param.
     * @return true is success, false is fail
     */
    public boolean rejectFile(String fileId);

    /**
     * @brief Cancel file transfer during transfer
     * @param fileId Give the file id of the transfer
     * @return true is success, false is fail
     */
    public boolean cancelFile(String fileId);

    /**
     * @brief Get the other node's IP address in remote Chord
     * @param nodeName Give one in {@link #getJoinedNodeList}
     * @return String of IP address
     */
    public String getNodeIpAddress(String nodeName);

    /**
     * @brief Asks start sending several files
     * @param destNode Give one in {@link #getJoinedNodeList}
     * @param fileType Give the file type
     * @param fileNames Give the files to send
     * @return task id
     * @exception FileNotFoundException if a file can not be found
     */
    public String sendMultiFiles(String destNode, String fileType, List<String> fileNames, int groupId) throws FileNotFoundException;

    /**
     * @brief Accepts files announced by {@link IChordChannelListener#onMultiFilesWillReceive}
     */
    public void acceptMultiFiles(String taskId, int groupId, int fileCount, long timeout);

    /**
     * @brief Rejects files announced by {@link IChordChannelListener#onMultiFilesWillReceive}
     */
    public void rejectMultiFiles(String taskId);

    /**
     * @brief Cancel multi file transfer during transfer
     */
    public void cancelMultiFiles(String taskId);


    /**
     * @return true is secure channel, false is not
     */
    public boolean isSecureChannel();
}
