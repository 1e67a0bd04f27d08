/*
 * Bridges a native networking library to Android's message loop. The static block loads the
 * library, the native methods pass commands down (start and stop, joining and leaving channels,
 * discovery settings, sending data, sharing files), and the package-private callbacks ending in
 * CB, which nothing in this class calls itself, carry events back. Each callback logs and, when a
 * Handler has been set, wraps its arguments in a NodeEvent, DataEvent or FileEvent and posts it as
 * a Message with a fixed numeric code. Native error and leave codes are translated by the two
 * conversion methods before they are posted.
 */
package com.samsung.android.sdk.chord;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.samsung.chord.IChordChannelListener;
import com.samsung.chord.event.DataEvent;
import com.samsung.chord.event.FileEvent;
import com.samsung.chord.event.NodeEvent;

public class ChordAgent
{
	/**
	 * Shared by every callback: while it is null, events are logged or silently dropped, so
	 * nothing is delivered before setHandler is called.
	 */
	private Handler handler = null;
	
	static {
        // Runs once, when the class is initialized; if the library cannot be loaded, Java throws
        // UnsatisfiedLinkError and none of the native methods can be used.
        System.loadLibrary("chord-v1.5");
    }
	
	/**
	 * Replaces the target for all later callbacks; passing null stops delivery without affecting
	 * the native side.
	 */
	public void setHandler(Handler handler) 
	{
		this.handler = handler;
	}
	
	////////////////////////////////////////////////////////////////////////////////
    // native methods
    ////////////////////////////////////////////////////////////////////////////////
	
	public native int ChordInit(String deviceType);
	/**
	 * Synchronized on this instance, like ChordStop, so the two cannot run at the same time; the
	 * other native methods take no lock.
	 */
	public synchronized native boolean ChordRelease();
	
	public native void setUsingInterface(String infName);
	public native String getUsingInterfaceName();
	public native void setConnectivityState(int state);
	
	public native int getChordAgentState();

	public native boolean ChordStart();
	/**
	 * Shares the instance lock with ChordRelease.
	 */
	public synchronized native boolean ChordStop();
	
	public native int joinChannel(String channel);
	public native int leaveChannelEx(String channel);
	
	public native void setLivenessTimeout(long mSec);
	public native void setUdpDiscover(boolean enabled);
	public native void setNodeExpiry(boolean enabled);
	public native int  getDiscoveryPortNumber();
	public native void setSmartDiscovery(boolean enable);
	public native void resetSmartDiscoveryPeriod();
	public native boolean setSecureMode(boolean on);
	public native String getDiscoveryIP();
	public native String getNodeIpAddress(String node, String channel);
	
	public native int sendData(String node, String channel, String payloadType, byte[][] payload);
	/**
	 * Declared to throw a checked Exception, so callers must catch or declare it; the same holds
	 * for multishareFiles.
	 */
	public native String shareFile(String node, String channel, String filePrefixName, String filePath, long userTag) throws Exception;
	public native int acceptFile(String channel, String exchangeId, long offset, int nonBlockingMode, long userTag);
	public native int rejectFile(String channel, String exchangeId);
	
	public native int cancelFile(String channel, String exchangeId);
	public native String multishareFiles(String node, String channel, String filePrefixName, String[] filePaths, long userTag) throws Exception;
	public native int multiacceptFiles(String channel, String taskId, long indexBegin, int indexEnd, long nonBlockingMode);
	public native int multirejectFiles(String channel, String taskId);
	public native int multicancelFiles(String channel, String taskId);
	public native void onNodeJoinedSender(String node);
	
	public native boolean setSendFileLimit(int limit);
	public native String getVersion();
	
    ////////////////////////////////////////////////////////////////////////////////
    // callbacks
    ////////////////////////////////////////////////////////////////////////////////
	
	////////////////////////////////////
	// node
	////////////////////////////////////
	
	void onCoreListeningCB(String nodeName)
	{
		// Both native queries and the port lookup below run before the handler check, only to feed
		// the log lines.
		String version = this.getVersion();
		String ipAddr = this.getDiscoveryIP();
		Message msg = null;
		
		Log.d("chord_jni", "**** onCoreListeningCB : Migration " + version);
		Log.d("chord_jni", "**** onCoreListeningCB : Name["+nodeName+"]");
		Log.d("chord_jni", "**** onCoreListeningCB : IP["+ipAddr+":"+ this.getDiscoveryPortNumber() +"]");
		
		// Without a handler the event is only logged.
		if (null == handler) return;
		
		// The node name travels as the message object under code 3000.
		msg = handler.obtainMessage(3000, nodeName);
		
		handler.sendMessage(msg);
	}

	void onServiceTerminatedCB()
	{
		Log.d("chord_jni", "**** onServiceTerminatedCB");

		// 3002 is ChordManager's MSG_UNEXPECTED_STOP.
		if (null != handler) {
			handler.sendEmptyMessage(3002);
		}
	}

	/**
	 * This callback and the next only log, so changes in peer presence never reach the handler.
	 */
	void onChordPeersCB()
	{
		Log.d("chord_jni", "**** onChordPeersCB");
	}

	void onChordNoPeersCB()
	{
		Log.d("chord_jni", "**** onChordNoPeersCB");
	}
    
    void onNotifyServiceErrorCB(int error)
    {
    	Log.d("chord_jni", "**** onNotifyServiceErrorCB (" + error + ")");
    	
    	int state = 0;
    	// Only errors 1001 to 1004 become message 3004; for example, 1003 posts 3004, while 2000
    	// returns at the default case after logging, so the initial 0 is never sent.
    	switch (error) {
    	case 1001:
    	case 1002:
    	case 1003:
    	case 1004:
    		state = 3004;
    		break;
    		
    	default:
    		return;
    	}

    	if (null != handler) {
    		handler.sendEmptyMessage(state);
    	}
    }
    
	/**
	 * Only logs; the failure details are not forwarded.
	 */
	void onDiscoveryFailedCB(String IPAddress, String errorName, int errorCode, int sessionID)
	{
		Log.d("chord_jni", "**** onDiscoveryFailedCB ["+IPAddress+"] ["+errorName+":"+errorCode+"] ["+sessionID+"]");
	}
	
	void onCoreStoppedCB()
	{
		// The version is fetched only for this log line; the handler then gets code 3001 with no
		// object.
		Log.d("chord_jni", "**** onCoreStoppedCB : " + this.getVersion());
		
		if (null != handler) {
			handler.sendEmptyMessage(3001);
		}
	}
	
	////////////////////////////////////
	// channel
	////////////////////////////////////
	
	void onNotifyChannelErrorCB(String channel, int error)
	{
		Log.d("chord_jni", "**** onNotifyChannelErrorCB : channel("+ channel +") reason("+ error +")");
		
		// Built with new Message() before the null check, and it carries only the channel name, so
		// the error reason appears only in the log.
		Message msg = new Message();
		msg.what = 3100;
		msg.obj = channel;
		
		if (null != handler) {
			handler.sendMessage(msg);
		}
	}
	
	void onJoinedEventCB(final String fromHashKey, final String fromChannel) 
	{
		if (null == handler) return;
		
		Message msg;
		// NodeEvent takes the channel first and the node key second, the reverse of this
		// callback's parameter order.
		msg = handler.obtainMessage(3101, new NodeEvent(fromChannel, fromHashKey));
		
		handler.sendMessage(msg);
	}
	
	void onLeaveEventCB(final String fromHashKey, final String fromChannel, int reason)
	{
		if (null == handler) return;
		
		Message msg;
		// The native reason is translated first; any reason other than 7001 to 7003 arrives as -1.
		msg = handler.obtainMessage(3102, new NodeEvent(fromChannel, fromHashKey, toLeaveReasonCode(reason)));
		
		handler.sendMessage(msg);
	}
	
	////////////////////////////////////
	// data
	////////////////////////////////////
	
	void onDataReceivedCB(final String fromHashKey, final String fromChannel,
			final String payloadType, final byte[][] payload) 
	{
		if (null == handler) return;
		
		Message msg;
		// The payload array of byte arrays is handed to DataEvent unchanged.
		msg = handler.obtainMessage(3200, new DataEvent(fromChannel, fromHashKey, payloadType, payload));
		
		handler.sendMessage(msg);
	}
	
	////////////////////////////////////
	// file
	////////////////////////////////////
	
	void onFileNotifiedCB(String fromHashKey, String fromChannel, String senderName,
			String senderFullPath, String senderPort, 
			String msgId, long totalFileSize, String type)
	{
		if (null == handler) return;
		
		Message msg;
		// The tenth argument, which the failure callbacks fill with a converted error code, is -1
		// here, and the type parameter is not passed on.
		msg = handler.obtainMessage(3300,
									new FileEvent(fromChannel, fromHashKey, senderName,
												  senderFullPath, senderPort, msgId,
												  totalFileSize, 0L, 0L, -1, null));
		
		handler.sendMessage(msg);
	}
	
	void onMultiFileNotifiedCB(String fromHashKey, String fromChannel, String msgID, String multiMsgID, String senderName, int count, long fileSize, String possibleTypes)
	{
		if (null == handler) return;
		
		Message msg;
		// The thirteen-argument FileEvent adds the multi-transfer id and an index or count at the
		// end; here the last slot holds the file count, and possibleTypes is dropped.
		msg = handler.obtainMessage(3320,
									new FileEvent(fromChannel, fromHashKey, msgID,
												  null, senderName, null, fileSize,
												  0L, 0L, -1, null, multiMsgID, count));
		
		handler.sendMessage(msg);
	}
	
	void onChunkReceivedCB(String fromHashKey, String fromChannel,	String notifyMsgId, String senderFullPath, String senderName, String chunkMsgID, long fileSize, long chunkSize)
	{
		if (null == handler) return;
		
		Message msg;
		msg = handler.obtainMessage(3301,
									new FileEvent(fromChannel, fromHashKey, notifyMsgId,
												  senderFullPath, senderName, chunkMsgID,
												  fileSize, chunkSize, 0L, -1, null));
		
		handler.sendMessage(msg);
	}
	
	void onMultiChunkReceivedCB(String fromHashKey, String fromChannel,	String multiMsgID, String chunkMsgID, String senderName, int fileIndex, long fileSize, long chunkSize)
	{
		if (null == handler) return;
		
		Message msg;
		// The multi-transfer id takes the third slot, while the chunk id and file index go in the
		// last two.
		msg = handler.obtainMessage(3321,
									new FileEvent(fromChannel, fromHashKey, multiMsgID,
												  null,	senderName, null, fileSize,
												  chunkSize, 0L, -1, null, chunkMsgID, fileIndex));
		
		handler.sendMessage(msg);
	}
	
	void onFileReceivedCB(String fromHashKey, String fromChannel, String msgId,
			String filePath, String senderName, String mediaProviderId,
			long fileSize, String type)
	{
		if (null == handler) return;
		
		Message msg;
		// Unlike the notification, the type goes in the eleventh slot, and the media provider id
		// takes the sixth.
		msg = handler.obtainMessage(3302,
									new FileEvent(fromChannel, fromHashKey, msgId,
												  filePath, senderName, mediaProviderId,
												  fileSize, 0L, 0L, -1, type));
		
		handler.sendMessage(msg);
	}
	
	void onMultiFileReceivedCB(String fromHashKey, String fromChannel, String multiMsgID, String chunkMsgID, String senderName,
							   int fileIndex, long fileSize, String filePath)
	{
		if (null == handler) return;
		
		Message msg;
		// The received file path goes in the eleventh slot, which the single-file version uses for
		// the type.
		msg = handler.obtainMessage(3322,
									new FileEvent(fromChannel, fromHashKey, multiMsgID,
												  null,	senderName, null,
												  fileSize, 0L, 0L, -1, filePath, chunkMsgID, fileIndex));
		
		handler.sendMessage(msg);
	}
	
	void onFileFailedCB(String fromHashKey, String fromChannel, String notifyMsgId, String senderName, String fileName, int error)
	{
		if (null == handler) return;
		
		Message msg;
		// Sizes and offset are zero, and the tenth slot carries the converted error, for example
		// 5011 becomes ERROR_FILE_REJECTED.
		msg = handler.obtainMessage(3306,
									new FileEvent(fromChannel, fromHashKey, notifyMsgId,
												  senderName, null, fileName, 0L, 0L, 0L,
												  toFileErrorCode(error), null));
		
		handler.sendMessage(msg);
	}
	
	void onMultiFileFailedCB(String fromHashKey, String fromChannel, String chunkMsgID, String multiMsgID, int fileIndex, int error)
	{
		if (null == handler) return;
		
		Message msg;
		msg = handler.obtainMessage(3326,
									new FileEvent(fromChannel, fromHashKey, chunkMsgID,
												  null,	null, null, 0L, 0L, 0L,
												  toFileErrorCode(error), null, multiMsgID, fileIndex));
		
		handler.sendMessage(msg);
	}
	
	void onMultiFileFinishedCB(String fromHashKey, String fromChannel, String chunkMsgID, int error)
	{
		if (null == handler) return;
		
		Message msg;
		// The third slot is null and the index is -1, so this event is identified only by the id
		// in the twelfth slot; an error of 0 arrives as ERROR_NONE.
		msg = handler.obtainMessage(3327,
									new FileEvent(fromChannel, fromHashKey, null,
												  null, null, null, 0L, 0L, 0L,
												  toFileErrorCode(error), null, chunkMsgID, -1));
		
		handler.sendMessage(msg);
	}
	
	void onChunkSentCB(String fromHashKey, String toChannel, String notifyMsgId, String senderPath, String senderName, String chunkMsgID, long fileSize, long chunkSize, long offset)
	{
		if (null == handler) return;
		
		Message msg;
		// The offset is the ninth argument, and it is zero in every receive event.
		msg = handler.obtainMessage(3304,
									new FileEvent(toChannel, fromHashKey, notifyMsgId,
												  senderPath, senderName, chunkMsgID,
												  fileSize, chunkSize, offset, -1, null));
		
		handler.sendMessage(msg);
	}

	void onMultiChunkSentCB(String fromHashKey, String toChannel, String multiMsgID, String chunkMsgID, String senderName, int fileIndex, long fileSize, long chunkSize, long offset)
	{
		if (null == handler) return;
		
		Message msg;
		msg = handler.obtainMessage(3324,
									new FileEvent(toChannel, fromHashKey, multiMsgID,
												  null, senderName, null, fileSize,
												  chunkSize, offset, -1, null, chunkMsgID, fileIndex));
		
		handler.sendMessage(msg);
	}
	
	void onFileSentCB(String fromHashKey, String toChannel, String msgId, String senderPath, String senderName, String type, long fileSize)
	{
		if (null == handler) return;
		
		Message msg;
		msg = handler.obtainMessage(3305,
									new FileEvent(toChannel, fromHashKey, msgId, senderPath, senderName,
												  type, fileSize, 0L, 0L, -1, null));
		
		handler.sendMessage(msg);
	}
	
	void onMultiFileSentCB(String fromHashKey, String toChannel, String multiMsgID, String chunkMsgID, String fileName, int fileIndex, long fileSize)
	{
		if (null == handler) return;
		
		Message msg;
		// The file name takes the fifth slot, which the other multi events use for the sender
		// name.
		msg = handler.obtainMessage(3325,
									new FileEvent(toChannel, fromHashKey, multiMsgID,
												  null, fileName, null, fileSize,
												  0L, 0L, -1, null, chunkMsgID, fileIndex));
		
		handler.sendMessage(msg);
	}
	
	////////////////////////////////////
	// error conversion methods
	////////////////////////////////////
	
	// Maps a native file transfer error to the code reported with file failure events.
	int toFileErrorCode(int error)
    {
		// Native 5002 and 5007 both become ERROR_FILE_NO_RESOURCE, and each other listed case maps
		// to one constant.
		switch (error) {
		case 0:
			return IChordChannelListener.ERROR_NONE;
		
		case 5002:
		case 5007:
			return IChordChannelListener.ERROR_FILE_NO_RESOURCE;
			
		case 5003:
			return IChordChannelListener.ERROR_FILE_CREATE_FAILED;
			
		case 5006:
			return IChordChannelListener.ERROR_FILE_TIMEOUT;
			
		case 5011:
			return IChordChannelListener.ERROR_FILE_REJECTED;
			
		case 5012:
			return IChordChannelListener.ERROR_FILE_CANCELED;
		}
		
		// Any unlisted code, including negative ones or, for example, 5004, is reported as a send
		// failure.
		return IChordChannelListener.ERROR_FILE_SEND_FAILED;
    }
	
	// Maps a native node leave reason to the code reported with leave events.
	int toLeaveReasonCode(int reason)
	{
		// Stays -1 for unknown reasons, and callers pass that value on unchanged.
		int leaveReason = -1;
		
		switch (reason) {
		case 7001:
			leaveReason = 2100;
			break;
			
		case 7002:
			leaveReason = 2101;
			break;
			
		case 7003:
			leaveReason = 2102;
			break;
			
		// An unknown reason is only logged; the method still returns normally with -1.
		default:
			Log.d("chord_jni", "**** convtNodeLeaveReason : invalid reason("+ reason +")");
		}
		
		return leaveReason;
	}
}
