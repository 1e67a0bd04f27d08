/*
 * Wraps a Chord agent for one named channel. Outgoing calls for data, single files, multi-file
 * tasks and node address lookups are checked against the channel state and the list of joined
 * nodes, then passed to the agent with the channel name added. The agent's integer codes or
 * exceptions are turned into booleans, nulls or Java exceptions. Incoming events arrive through
 * relayEvent, which updates the joined-node list and calls the matching listener method. The owner
 * drives the lifecycle with setState and setJoinedNodes: a disconnected state empties the node
 * list, and an invalid state drops both the agent and the list, after which the send, file and
 * lookup calls fail.
 */
package com.samsung.chord;

import android.util.Log;

import com.samsung.android.sdk.chord.ChordAgent;
import com.samsung.chord.event.DataEvent;
import com.samsung.chord.event.FileEvent;
import com.samsung.chord.event.NodeEvent;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Manages a Chord channel. It sends and receives data and files and relays channel events to its listener.<br>
 */
class ChordChannelImpl implements IChordChannel {
	private static final String TAG = "chord_api";

	/**
	 * Only these two state values block operations in isStateValid; any other value, including the
	 * initial 0, counts as usable.
	 */
	private static final int CHORD_STATE_DISCONNECTED = 1;
	private static final int CHORD_STATE_INVALID = 2;

	@Override
	public String getName() {
		return channelName;
	}

	@Override
	public boolean isName(String channelName) {
		// Exact, case-sensitive comparison against the name given to the constructor.
		return this.channelName.equals(channelName);
	}

	@Override
	synchronized public List<String> getJoinedNodeList() {
		// An invalid (released) channel has no list left, and lists no node.
		if (null == joinedNodes) {
			return new ArrayList<String>();
		}
		// Returns a shallow copy, so callers can change the returned list without changing the
		// channel's own membership record.
		return (List<String>) joinedNodes.clone();
	}

	@Override
	public boolean sendData(String destNodeName, String payloadType, byte[][] payload) {
		if (!isStateValid()) {
			Log.w(TAG, logTag + "sendData - invalid state : " + state);
			return false;
		}
		// The destination must already be in joinedNodes, so sending to a node before its join
		// event has been relayed fails here.
		if (!isValidNode(destNodeName)) {
			return false;
		}
		if (null == payloadType || payloadType.isEmpty()) {
			Log.e(TAG, logTag + "sendData - invalid payloadType");
			return false;
		}

		// The payload array is passed to the agent unchecked; only the payload type is validated.
		int ret = agent.sendData(destNodeName, channelName, payloadType, payload);

		// sendData reports success with 1
		if (1 == ret) {
			Log.d(TAG, logTag + "sendData -" + payloadType + " to " + destNodeName);
			return true;
		} else {
			Log.e(TAG, logTag + "Fail to sendData -" + payloadType + " to " + destNodeName + "(" + ret + ")");
			return false;
		}
	}

	@Override
	public boolean sendDataToAll(String payloadType, byte[][] payload) {
		if (!isStateValid()) {
			Log.w(TAG, logTag + "sendDataToAll - invalid state");
			return false;
		}

		if (null == payloadType || payloadType.isEmpty()) {
			Log.e(TAG, logTag + "sendDataToAll - invalid payloadType");
			return false;
		}

		// Passes null as the destination and skips isValidNode, so this still reaches the agent
		// when joinedNodes is empty.
		int ret = agent.sendData(null, channelName, payloadType, payload);
		if (1 == ret) {
			Log.d(TAG, logTag + "sendDataToAll -" + payloadType);
			return true;
		} else {
			Log.e(TAG, logTag + "sendDataToAll - " + ret);
			return false;
		}
	}

	@Override
	public String sendFile(String destNodeName, String filePrefixName, String filePath, long userTag) {
		if (!isStateValid()) {
			Log.w(TAG, logTag + "sendFile - invalid state");
			return null;
		}
		if (!isValidNode(destNodeName)) {
			return null;
		}

		if (null == filePath || filePath.isEmpty()) {
			Log.e(TAG, logTag + "sendFile - invalid filePath");
			return null;
		}

		// exchangeId stays null if shareFile throws, so a null return covers both a failed check
		// above and a failed share; the caller cannot tell them apart from the value.
		String exchangeId = null;
		try {
			exchangeId = agent.shareFile(destNodeName, channelName, filePrefixName, filePath, userTag);
		} catch (Exception e) {
			Log.e(TAG, logTag + "Fail to sendFile - "+e);
		}

		Log.d(TAG, logTag + "sendFile - " + destNodeName + " " + exchangeId);
		return exchangeId;
	}

	@Override
	public boolean acceptFile(String exchangeId, long offset, int nonBlockingMode, long userTag) {
		if (!isStateValid()) {
			return false;
		}
		if (null == exchangeId || exchangeId.isEmpty()) {
			Log.e(TAG, logTag + "acceptFile - invalid exchangeId");
			return false;
		}

		int ret = agent.acceptFile(channelName, exchangeId, offset, nonBlockingMode, userTag);
		// acceptFile, rejectFile and cancelFile treat 0 as success, unlike sendData, which expects
		// 1.
		if (0 == ret) {
			Log.d(TAG, logTag + "acceptFile - "+ exchangeId);
			return true;
		} else {
			Log.e(TAG, logTag + "acceptFile - " + ret);
			return false;
		}
	}

	@Override
	public boolean rejectFile(String exchangeId) {
		if (!isStateValid()) {
			return false;
		}
		if (null == exchangeId || exchangeId.isEmpty()) {
			Log.e(TAG, logTag + "rejectFile - invalid exchangeId");
			return false;
		}

		int ret = agent.rejectFile(channelName, exchangeId);
		if (0 == ret) {
			Log.d(TAG, logTag + "rejectFile - " + exchangeId);
			return true;
		} else {
			Log.e(TAG, logTag + "rejectFile - " + ret);
			return false;
		}
	}

	@Override
	public boolean cancelFile(String exchangeId) {
		if (!isStateValid()) {
			return false;
		}

		if (null == exchangeId || exchangeId.isEmpty()) {
			Log.e(TAG, logTag + "cancelFile - invalid exchangeId");
			return false;
		}

		int ret = agent.cancelFile(channelName, exchangeId);
		if (0 == ret) {
			Log.d(TAG, logTag + "cancelFile - " + exchangeId);
			return true;
		} else {
			Log.e(TAG, logTag + "cancelFile - " + ret);
			return false;
		}
	}

	@Override
	public String sendMultiFiles(String destNodeName, String filePrefixName, List<String> filePathList, int userTag)
			throws FileNotFoundException, IllegalStateException, IllegalArgumentException, RuntimeException {
		String exchangeId = null;
		if (!isStateValid()) {
			throw new IllegalStateException("Invalid state - " + state);
		}
		if (!isValidNode(destNodeName)) {
			throw new IllegalArgumentException("Invalid destination");
		}

		// multishareFiles takes an array, so the list is copied in iteration order; afterwards
		// index equals the list size, which the log line reports.
		String[] filePaths = new String[filePathList.size()];
		int index = 0;
		for (Iterator<String> iterator = filePathList.iterator(); iterator.hasNext();) {
			filePaths[index++] = iterator.next();
		}

		Log.d(TAG, logTag + "sendMultiFiles to" + destNodeName + " (" + index + ")");
		// errorCode stays 0 when the agent returns normally, so in that case only the exchangeId
		// check below can fail.
		int errorCode = 0;

		try {
			exchangeId = agent.multishareFiles(destNodeName, channelName, filePrefixName, filePaths, userTag);
		} catch (Exception e) {
			Log.e(TAG, logTag + "sendMultiFiles - "+e);
			// the agent reports the error code as the exception message
			errorCode = parseErrorCode(e.getMessage());
		}

		// Error codes are checked before exchangeId. For example, a message of "5101" raises
		// IllegalArgumentException. A code not listed here, such as 5200, leaves exchangeId null
		// and reaches the generic RuntimeException.
		if (5100 == errorCode) {
			throw new FileNotFoundException("invalid file");
		} else if (5101 == errorCode) {
			throw new IllegalArgumentException("invalid destination");
		} else if (5102 == errorCode) {
			throw new IllegalStateException("There is no tmpPath");
		} else if (5104 == errorCode || 5105 == errorCode) {
			throw new RuntimeException("sendMultiFiles - failed!");
		} else if (null == exchangeId || exchangeId.isEmpty()) {
			throw new RuntimeException("sendMultiFiles - failed!");
		}

		return exchangeId;
	}

	@Override
	public void acceptMultiFiles(String taskId, int index_begin, int index_end, long nonBlockingMode)
			throws IllegalStateException, IllegalArgumentException, RuntimeException {
		if (!isStateValid()) {
			throw new IllegalStateException("Invalid state - " + state);
		}

		if (null == taskId || taskId.isEmpty()) {
			throw new IllegalArgumentException("Invalid taskId");
		}

		// The index range is passed through unchecked; the agent's result alone decides success.
		int ret = agent.multiacceptFiles(channelName, taskId, index_begin, index_end, nonBlockingMode);
		if (0 == ret) {
			Log.d(TAG, logTag + "acceptMultiFiles - " + taskId);
		} else {
			Log.e(TAG, logTag + "acceptMultiFiles - " + ret);
			// 5103 becomes an IllegalArgumentException naming the task and channel; every other
			// nonzero result becomes a RuntimeException, so the method returns normally only when
			// ret is 0.
			if (5103 == ret) {
				throw new IllegalArgumentException("acceptMultiFiles - Failed! Invalid Id <" + taskId + "> channel <"
						+ channelName + ">");
			} else if (0 != ret) {
				throw new RuntimeException("acceptMultiFiles - Failed! Id <" + taskId + "> channel <" + channelName
						+ ">");
			}
		}
	}

	@Override
	public void rejectMultiFiles(String taskId) throws IllegalStateException, IllegalArgumentException, RuntimeException {
		if (!isStateValid()) {
			throw new IllegalStateException("Invalid state - " + state);
		}

		if (null == taskId || taskId.isEmpty()) {
			throw new IllegalArgumentException("Invalid taskId");
		}

		// Uses the same result mapping as acceptMultiFiles: 0 returns, 5103 throws
		// IllegalArgumentException, and anything else throws RuntimeException.
		int ret = agent.multirejectFiles(channelName, taskId);
		if (0 == ret) {
			Log.d(TAG, logTag + "rejectMultiFiles - " + taskId);
		} else {
			Log.e(TAG, logTag + "rejectMultiFiles - " + ret);
			if (5103 == ret) {
				throw new IllegalArgumentException("rejectMultiFiles - Failed! Invalid Id <" + taskId + "> channel <"
						+ channelName + ">");
			} else if (0 != ret) {
				throw new RuntimeException("rejectMultiFiles - Failed! Id <" + taskId + "> channel <" + channelName
						+ ">");
			}
		}
	}

	@Override
	public void cancelMultiFiles(String taskId) throws IllegalStateException, IllegalArgumentException, RuntimeException {
		if (!isStateValid()) {
			throw new IllegalStateException("Invalid state - " + state);
		}

		if (null == taskId || taskId.isEmpty()) {
			throw new IllegalArgumentException("Invalid taskId");
		}

		// Uses the same result mapping as acceptMultiFiles and rejectMultiFiles.
		int ret = agent.multicancelFiles(channelName, taskId);
		if (0 == ret) {
			Log.d(TAG, logTag + "cancelMultiFiles - " + taskId);
		} else {
			Log.e(TAG, logTag + "cancelMultiFiles - " + ret);
			if (5103 == ret) {
				throw new IllegalArgumentException("cancelMultiFiles - Failed! Invalid Id <" + taskId + "> channel <"
						+ channelName + ">");
			} else if (0 != ret) {
				throw new RuntimeException("cancelMultiFiles - Failed! Id <" + taskId + "> channel <" + channelName
						+ ">");
			}
		}
	}

	@Override
	public String getNodeIpAddress(String destNodeName) throws IllegalArgumentException {
		// No state check is made here. isValidNode rejects the empty list left by a disconnect and
		// the null list left by invalidation, so the agent, which is null once invalid, is never
		// reached in those states.
		if (!isValidNode(destNodeName)) {
			return null;
		}

		String ipAddr = agent.getNodeIpAddress(destNodeName, channelName);
		if (null == ipAddr || ipAddr.isEmpty()) {
			Log.e(TAG, logTag + "fail to getNodeIpAddress : " + destNodeName);
			return null;
		}
		return ipAddr;
	}

	@Override
	public boolean isSecureChannel() {
		return secureChannel;
	}

	/**
	 * The channel starts with an empty node list and state 0, so it is usable before setState is
	 * first called.
	 */
	public ChordChannelImpl(ChordAgent agent, String channelName, boolean secureChannel, IChordChannelListener listener) {
		this.agent = agent;
		this.channelName = channelName;
		this.listener = listener;
		joinedNodes = new ArrayList<String>();
		this.secureChannel = secureChannel;
		// For a channel named "lobby" this gives the prefix "<lobby> " on every log line.
		logTag = "<" + channelName + "> ";
	}

	/**
	 * Disconnected keeps the agent and only empties the list, so setJoinedNodes can refill it
	 * later. Invalid releases the agent and the list; isValidNode and getJoinedNodeList test for
	 * the null list.
	 */
	public void setState(int newState) {
		state = newState;
		if (CHORD_STATE_DISCONNECTED == state) {
			joinedNodes.clear();
		} else if (CHORD_STATE_INVALID == state) {
			agent = null;
			joinedNodes = null;
		}
	}

	public int getState() {
		return state;
	}

	public void setListener(IChordChannelListener listener) {
		this.listener = listener;
	}

	/**
	 * The internal list is refilled in place rather than replaced, so the caller's list object is
	 * never held. Duplicates are copied as given. The internal list must still exist, so the state
	 * must not be invalid.
	 */
	public void setJoinedNodes(List<String> joinedNodes) {
		this.joinedNodes.clear();

		for (String node : joinedNodes) {
			this.joinedNodes.add(node);
		}
	}

	/**
	 * With no listener or no event data the event is dropped entirely, and joinedNodes is not
	 * updated either.
	 */
	public void relayEvent(int eventType, Object eventData) {
		if (null == listener) {
			return;
		}
		if (null == eventData) {
			return;
		}

		switch(eventType) {
		case 3101:
		{
			NodeEvent data = (NodeEvent) eventData;
			String fromNode = data.nodeName;
			// A repeated join is ignored: no second entry is added and onNodeJoined is not called
			// again.
			if (joinedNodes.contains(fromNode)) {
				Log.w(TAG, logTag + "relayEvent : Already added! " + fromNode);
				break;
			}

			joinedNodes.add(fromNode);
			Log.d(TAG, logTag + "****onNodeJoined(" + fromNode + ")");
			listener.onNodeJoined(fromNode, channelName);

			break;
		}
		case 3102:
		{
			NodeEvent data = (NodeEvent) eventData;
			String fromNode = data.nodeName;
			int reason = data.reason;

			// Removing an absent node changes nothing, yet the listener is still told onNodeLeft.
			joinedNodes.remove(fromNode);
			Log.d(TAG, logTag + "****onNodeLeft(" + fromNode + ", " + reason + ")");
			listener.onNodeLeft(fromNode, channelName);

			break;
		}
		case 3200:
		{
			DataEvent data = (DataEvent) eventData;
			// A sender not yet known is added and reported through onNodeJoined before
			// onDataReceived, so the listener sees the join first; the "*" in the log marks this
			// implied join.
			if (!joinedNodes.contains(data.fromNode)) {
				joinedNodes.add(data.fromNode);
				Log.d(TAG, logTag + "****onNodeJoined(" + data.fromNode + ") *");
				listener.onNodeJoined(data.fromNode, channelName);
			}

			Log.d(TAG, logTag + "****onDataReceived(" + data.fromNode + ", " + data.payloadType + ")");
			listener.onDataReceived(data.fromNode, channelName, data.payloadType, data.payload);

			break;
		}
		case 3300:
		{
			FileEvent data = (FileEvent) eventData;
			// Uses the same implied join as data events, fired before onFileWillReceive.
			if (!joinedNodes.contains(data.fromNode)) {
				joinedNodes.add(data.fromNode);
				Log.d(TAG, logTag + "****onNodeJoined(" + data.fromNode + ") *");
				listener.onNodeJoined(data.fromNode, channelName);
			}

			Log.d(TAG, logTag + "****onFileWillReceive(" + data.fromNode + ", " + data.exchangeId + ")");
			listener.onFileWillReceive(data.fromNode, channelName, data.fileName, data.fileHash, data.fileType,
					data.exchangeId, data.fileSize);

			break;
		}
		case 3301:
		{
			FileEvent data = (FileEvent) eventData;
			// Chunk, completion, sent and failure events leave joinedNodes untouched and pass the
			// FileEvent fields straight to the listener.
			listener.onFileChunkReceived(data.fromNode, channelName, data.fileName, data.fileHash, data.fileType,
					data.exchangeId, data.fileSize, data.offset);
			break;
		}
		case 3302:
		{
			FileEvent data = (FileEvent) eventData;
			Log.d(TAG, logTag + "****onFileReceived(" + data.fromNode + ", " + data.exchangeId + ")");
			listener.onFileReceived(data.fromNode, channelName, data.fileName, data.fileHash, data.fileType,
					data.exchangeId, data.fileSize, data.tmpFilePath);
			break;
		}
		case 3304:
		{
			FileEvent data = (FileEvent) eventData;
			listener.onFileChunkSent(data.fromNode, channelName, data.fileName, data.fileHash, data.fileType,
					data.exchangeId, data.fileSize, data.offset, data.chunkSize);
			break;
		}
		case 3305:
		{
			FileEvent data = (FileEvent) eventData;
			Log.d(TAG, logTag + "****onFileSent(" + data.fromNode + ", " + data.exchangeId + ")");
			listener.onFileSent(data.fromNode, channelName, data.fileName, data.fileHash, data.fileType,
					data.exchangeId);
			break;
		}
		case 3306:
		{
			FileEvent data = (FileEvent) eventData;
			Log.d(TAG, logTag + "****onFileFailed(" + data.fromNode + ", " + data.exchangeId + ", " +data.reason + ")");
			listener.onFileFailed(data.fromNode, channelName, data.fileName, data.fileHash, data.exchangeId,
					data.reason);
			break;
		}
		case 3320:
		{
			FileEvent data = (FileEvent) eventData;
			// Multi-file offers use the same implied join before onMultiFilesWillReceive.
			if (!joinedNodes.contains(data.fromNode)) {
				joinedNodes.add(data.fromNode);
				Log.d(TAG, logTag + "****onNodeJoined(" + data.fromNode + ") *");
				listener.onNodeJoined(data.fromNode, channelName);
			}

			Log.d(TAG, logTag + "****onMultiFilesWillReceive(" + data.fromNode + ", " + data.taskId + ")");
			listener.onMultiFilesWillReceive(data.fromNode, channelName, data.fileName, data.taskId, data.index,
					data.fileType, data.fileSize);

			break;
		}
		case 3321:
		{
			FileEvent data = (FileEvent) eventData;
			listener.onMultiFilesChunkReceived(data.fromNode, channelName, data.fileName, data.taskId, data.index,
					data.fileType, data.fileSize, data.offset);
			break;
		}
		case 3322:
		{
			FileEvent data = (FileEvent) eventData;
			Log.d(TAG, logTag + "****onMultiFilesReceived(" + data.fromNode + ", " + data.taskId + "/" + data.index + ")");
			listener.onMultiFilesReceived(data.fromNode, channelName, data.fileName, data.taskId, data.index,
					data.fileType, data.fileSize, data.tmpFilePath);
			break;
		}
		case 3324:
		{
			FileEvent data = (FileEvent) eventData;
			listener.onMultiFilesChunkSent(data.fromNode, channelName, data.fileName, data.taskId, data.index,
					data.fileType, data.fileSize, data.offset, data.chunkSize);
			break;
		}
		case 3325:
		{
			FileEvent data = (FileEvent) eventData;
			Log.d(TAG, logTag + "****onMultiFilesSent(" + data.fromNode + ", " + data.taskId + "/" + data.index + ")");
			listener.onMultiFilesSent(data.fromNode, channelName, data.fileName, data.taskId, data.index,
					data.fileType);
			break;
		}
		case 3326:
		{
			FileEvent data = (FileEvent) eventData;
			Log.d(TAG, logTag + "****onMultiFilesFailed(" + data.fromNode + ", " + data.taskId + ", " +data.reason + ")");
			listener.onMultiFilesFailed(data.fromNode, channelName, data.fileName, data.taskId, data.index,
					data.reason);
			break;
		}
		case 3327:
		{
			FileEvent data = (FileEvent) eventData;
			Log.d(TAG, logTag + "****onMultiFilesFinished(" + data.fromNode + ", " + data.taskId + ")");
			listener.onMultiFilesFinished(data.fromNode, channelName, data.taskId, data.reason);
			break;
		}
		// Event types not handled above are ignored without logging.
		default:
			break;
		}
		return;
	}

	private boolean isStateValid() {
		// Each failure is logged, so the public methods log a second time only with their own
		// message.
		if (CHORD_STATE_DISCONNECTED == state) {
			Log.w(TAG, logTag + "is stopped. It cann't be operated util chord is re-connected");
			return false;
		} else if (CHORD_STATE_INVALID == state) {
			Log.e(TAG, logTag + "is invalid. Please remove it!");
			return false;
		}
		return true;
	}

	/**
	 * The destination must be a current member of joinedNodes. A node that has left, or a channel
	 * that has been emptied by a disconnect or released as invalid, fails here.
	 */
	private boolean isValidNode(String destNodeName) {
		if (null == destNodeName || destNodeName.isEmpty() || null == joinedNodes
				|| joinedNodes.isEmpty() || !joinedNodes.contains(destNodeName)) {
			Log.e(TAG, logTag + "Invalid node name > " + destNodeName);
			return false;
		}
		return true;
	}

	private int parseErrorCode(String errorMsg) {
		// Integer.parseInt throws NumberFormatException, itself an IllegalArgumentException, when
		// the message is null or not a decimal integer, and that exception leaves sendMultiFiles
		// from its catch block.
		return Integer.parseInt(errorMsg);
	}

	private String channelName = null;
	private IChordChannelListener listener = null;
	private ChordAgent agent = null;
	/**
	 * Declared as ArrayList so that clone() is available in getJoinedNodeList. It is null only
	 * after the state is set to invalid.
	 */
	private ArrayList<String> joinedNodes = null;
	/**
	 * Stays 0 until setState is first called; 0 passes isStateValid.
	 */
	private int state = 0;
	private boolean secureChannel = false;
	private String logTag = null;
}
