/*
 * Wraps one named channel: it checks the channel state and its arguments, forwards send,
 * file-transfer and address requests to the agent with the channel name attached, and turns agent
 * events into listener callbacks. The joinedNodes list ties these together. relayEvent adds and
 * removes names as nodes join, leave, or first send data or files, and checkNodeName accepts a
 * target only if its name is in that list. setState can move the channel to stopped, which empties
 * the list, or to released, which drops both the agent and the list. In either of those states
 * checkState refuses operations.
 */
package com.samsung.chord;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class ChordChannel implements IChordChannel {

	/**
	 * Starts in state 0 with an empty list that this object owns; the list is filled only by
	 * relayEvent or replaceJoinedNodes.
	 */
	public ChordChannel(ChordAgent agent, String channelName, IChordChannelListener listener) {
		this.agent = agent;
		this.channelName = channelName;
		this.listener = listener;
		this.joinedNodes = new ArrayList<String>();
	}
	
	public String getName() {
		return channelName;
	}
	
	public boolean isName(String channelName) {
		return this.channelName.equals(channelName);
	}

	public List<String> getJoinedNodeList() {
		// A released channel (state 2) has no list left, and lists no node.
		if (joinedNodes == null) {
			return Collections.emptyList();
		}
		// Returns a read-only view rather than a copy, so later joins and leaves show through it.
		return Collections.unmodifiableList(joinedNodes);
	}

	public boolean sendData(String nodeName, String payloadType, byte[][] payload) {
		// Checks run in order (state, target node, payload type), and the first one that fails
		// returns false. Success means only an agent return code of 0; any other code is logged
		// and returns false. The payload goes to the agent as given.
		if (!checkState()) {
			Log.w("chord_api", "IChordChannel : sendData: invalid state");
			return false;
		}
		
		if (!checkNodeName(nodeName)) {
			return false;
		}

		if (payloadType == null || payloadType.isEmpty()) {
			Log.e("chord_api", "IChordChannel : sendData: invalid payloadType");
			return false;
		}

		if (agent.sendData(nodeName, channelName, payloadType, payload) == 0) {
			return true;
		}
		Log.e("chord_api", "IChordChannel : fail to sendData to" + nodeName + " on " + channelName);
		return false;
	}
	
	public boolean sendDataToAll(String payloadType, byte[][] payload) {
		if (!checkState()) {
			Log.w("chord_api", "IChordChannel : sendDataToAll: invalid state");
			return false;
		}
		
		if (payloadType == null || payloadType.isEmpty()) {
			Log.e("chord_api", "IChordChannel : sendDataToAll: invalid payloadType");
			return false;
		}

		// The null node name is passed where sendData passes a target. No joined-node check is
		// made here, so the call proceeds even while the list is empty.
		if (agent.sendData(null, channelName, payloadType, payload) == 0) {
			return true;
		}
		Log.e("chord_api", "IChordChannel : fail to sendData to all on " + channelName);
		return false;
	}

	public String sendFile(String nodeName, String extras, String filepath, long offset) {
		if (!checkState()) {
			Log.w("chord_api", "IChordChannel : sendFile: invalid state");
			return null;
		}
		
		if (!checkNodeName(nodeName)) {
			return null;
		}

		if (filepath == null || filepath.isEmpty()) {
			Log.e("chord_api", "IChordChannel : sendFile: invalid filePath");
			return null;
		}

		// The result is the agent's string, returned only when it is non-empty. A null or empty
		// result is logged and becomes null, as do a bad state, an unknown node or an empty path.
		String ret = agent.shareFile(nodeName, channelName, extras, filepath, offset);
		if (ret != null && !ret.isEmpty()) {
			return ret;
		}

		Log.e("chord_api", "IChordChannel : sendFile: failed!");
		return null;
	}

	public boolean acceptFile(String transactionId, long maxFileSize, int bufferCount, long freeSpace) {
		// acceptFile, rejectFile and cancelFile follow one pattern. A bad state returns false
		// without logging here, an empty id is logged, and the agent's boolean decides the result.
		// Only the channel name and the id reach the agent; no node is checked.
		if (!checkState()) {
			return false;
		}

		if (transactionId == null || transactionId.isEmpty()) {
			Log.e("chord_api", "IChordChannel : acceptFile : invalid exchangeId");
			return false;
		}

		if (!agent.acceptFile(channelName, transactionId, maxFileSize, bufferCount, freeSpace)) {
			Log.e("chord_api", "IChordChannel : acceptFile : failed! Id <" + transactionId
					+ "> channel <" + channelName + ">");
			return false;
		}

		return true;
	}

	public boolean rejectFile(String transactionId) {
		if (!checkState()) {
			return false;
		}

		if (transactionId == null || transactionId.isEmpty()) {
			Log.e("chord_api", "IChordChannel : rejectFile : invalid exchangeId");
			return false;
		}

		if (!agent.rejectFile(channelName, transactionId)) {
			Log.e("chord_api", "IChordChannel : rejectFile : failed! Id <" + transactionId
					+ "> channel <" + channelName + ">");
			return false;
		}

		return true;
	}

	public boolean cancelFile(String transactionId) {
		if (!checkState()) {
			return false;
		}

		if (transactionId == null || transactionId.isEmpty()) {
			Log.e("chord_api", "IChordChannel : cancelFile : invalid exchangeId");
			return false;
		}

		if (!agent.cancelFile(channelName, transactionId)) {
			Log.e("chord_api", "IChordChannel : cancelFile : failed! Id <" + transactionId
					+ "> channel <" + channelName + ">");
			return false;
		}

		return true;
	}

	/**
	 * This skips checkState. In state 1 the joined list has been cleared, and in state 2 there is
	 * none, so every name fails here.
	 */
	public String getNodeIpAddress(String nodeName) {
		if (!checkNodeName(nodeName)) {
			return null;
		}

		String ip = agent.getNodeIpAddress(nodeName, channelName);
		// Null and empty answers from the agent both become null for the caller.
		if (ip != null && !ip.isEmpty()) {
			return ip;
		}

		Log.e("chord_api", "IChordChannel : fail to getNodeIpAddress : " + nodeName);
		return null;
	}

	// 1 = stopped (nodes cleared), 2 = invalid (channel released)
	public void setState(int state) {
		// Stopped keeps the list object but empties it, so replaceJoinedNodes can refill it later.
		// Released nulls both the agent and the list, and nothing in this class recreates them.
		// Any other value only records the state, and checkState then lets operations through.
		this.state = state;
		if (1 == this.state) {
			joinedNodes.clear();
		} else if (2 == this.state) {
			agent = null;
			joinedNodes = null;
		}
	}

	public int getState() {
		return this.state;
	}
	
	public void setListener(IChordChannelListener listener) {
		this.listener = listener;
	}

	public void replaceJoinedNodes(List<String> latestNodeList) {
		// Clears the existing list and refills it in input order, so views already returned by
		// getJoinedNodeList see the new contents. Duplicates in the input are kept.
		joinedNodes.clear();
		for (String nodeName : latestNodeList) {
			joinedNodes.add(nodeName);
		}
	}

	public void relayEvent(int eventType, Object eventData) {
		// Events arriving with no listener or no data are dropped before any list update, so
		// joinedNodes changes only while a listener is set. Each case casts eventData to the type
		// its code carries, and a mismatched type throws ClassCastException. Unknown codes are
		// ignored.
		if (listener == null) {
			return;
		}

		if (eventData == null) {
			return;
		}

			switch (eventType) {
			case 3101: { // node joined
					ChannelNode node = (ChannelNode) eventData;
					// A repeated join adds no second entry and does not call the listener again.
					if (joinedNodes.contains(node.nodeName)) {
						Log.w("chord_api", "IChordChannel : relayEvent : Already added! "
								+ node.nodeName);
						break;
					}
					joinedNodes.add(node.nodeName);
					listener.onNodeJoined(node.nodeName, channelName);
				}
				break;
			case 3102: { // node left
					ChannelNode node = (ChannelNode) eventData;
					// Removing an absent name changes nothing, yet onNodeLeft is still called.
					joinedNodes.remove(node.nodeName);
					listener.onNodeLeft(node.nodeName, channelName);
				}
				break;
			case 3200: { // data received
					DataEvent data = (DataEvent) eventData;
					// Data from a node never seen joining counts as a join. The name is added and
					// onNodeJoined fires before onDataReceived, so a later sendData to that node
					// passes checkNodeName.
					if (!joinedNodes.contains(data.nodeName)) {
						Log.d("chord_api", "IChordChannel : relayEvent : Add node first! ");
						joinedNodes.add(data.nodeName);
						listener.onNodeJoined(data.nodeName, channelName);
					}
					listener.onDataReceived(data.nodeName, channelName, data.payloadType, data.payload);
				}
				break;

			case 3301: { // file chunk received
					FileEvent file = (FileEvent) eventData;
					listener.onFileChunkReceived(file.nodeName, channelName,
							file.fileName, file.transactionId, file.fileType, file.exchangeId,
							file.fileSize, file.offset);
				}
				break;

			case 3302: { // file received
					FileEvent file = (FileEvent) eventData;
					listener.onFileReceived(file.nodeName, channelName,
							file.fileName, file.transactionId, file.fileType, file.exchangeId,
							file.fileSize, file.tmpFilePath);
				}
				break;

			case 3300: { // file will be received
					FileEvent file = (FileEvent) eventData;
					// This case applies the same implicit join. The chunk, received, sent and
					// failed cases do not touch the list.
					if (!joinedNodes.contains(file.nodeName)) {
						Log.d("chord_api", "IChordChannel : relayEvent : Add node first! ");
						joinedNodes.add(file.nodeName);
						listener.onNodeJoined(file.nodeName, channelName);
					}
					listener.onFileWillReceive(file.nodeName, channelName,
							file.fileName, file.transactionId, file.fileType, file.exchangeId,
							file.fileSize);
				}
				break;

			case 3304: { // file chunk sent
					FileEvent file = (FileEvent) eventData;
					listener.onFileChunkSent(file.nodeName, channelName,
							file.fileName, file.transactionId, file.fileType, file.exchangeId,
							file.fileSize, file.offset, file.chunkSize);
				}
				break;

			case 3305: { // file sent
					FileEvent file = (FileEvent) eventData;
					listener.onFileSent(file.nodeName, channelName,
							file.fileName, file.transactionId, file.fileType,
							file.exchangeId);
				}
				break;

			case 3306: { // file failed
					FileEvent file = (FileEvent) eventData;
					listener.onFileFailed(file.nodeName, channelName,
							file.fileName, file.transactionId, file.exchangeId,
							file.reason);
				}
				break;

			default:
				break;
			}

		
	}

	private boolean checkState() {
		// check state
		if (1 == state) {
			Log.w("chord_api", "IChordChannel : " + channelName
					+ " is stopped. It cann't be operated util chord is re-connected");
			return false;
		} else if (2 == state) {
			Log.e("chord_api", "IChordChannel : " + channelName
					+ " is invalid. Please remove it!");
			return false;
		}

		return true;
	}
	
	/**
	 * The name must be non-empty and present in joinedNodes, so an empty or released list rejects
	 * every name.
	 */
	private boolean checkNodeName(String nodeName) {
		if (nodeName == null || nodeName.isEmpty() || joinedNodes == null
				|| joinedNodes.isEmpty() || !joinedNodes.contains(nodeName)) {
			Log.e("chord_api", "IChordChannel : Invalid node name > " + nodeName);
			return false;
		}
		return true;
	}

	private String channelName = null;
	private IChordChannelListener listener = null;
	private ChordAgent agent = null;
	private List<String> joinedNodes = null;
	/**
	 * Unlike the fields above, which the constructor sets, state keeps this default of 0, the
	 * operable state.
	 */
	private int state = 0;
}
