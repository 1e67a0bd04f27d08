package com.samsung.chord.emulator;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;

public class UdpUnicastReceiver extends Thread
{
	private DatagramSocket receiveSocket;
	private DatagramSocket broadcastSocket;
	/** The emulator's broadcast address, or the system property chord.relay.broadcast. */
	private String broadcastAddress = System.getProperty("chord.relay.broadcast", "10.0.2.255");
	private Context context = null;

	/** Hold wake_lock during searching Chord node */
	private PowerManager.WakeLock wakeLock = null;
	
	public UdpUnicastReceiver(Context context)
	{
		this.context = context;
		try {
			// Created unbound so address reuse is set before binding to port 7200.
			receiveSocket = new DatagramSocket(null);
			receiveSocket.setReuseAddress(true);
			receiveSocket.bind(new InetSocketAddress(7200));

		} catch (SocketException e) {
			System.out.println("Exception in UDPUnicastReceiver():" + e.getMessage());
			// Closed, so that run() ends at once instead of receiving on a random port.
			if (receiveSocket != null) {
				receiveSocket.close();
			}
		}
	}

	public void acquireWakeLock() {
		if (wakeLock == null) {
			PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "Chord Wake Lock");
			Log.d("UDPUnicastReceiver", "acqureWakeLock : new");
		}

		// Wake locks count acquires by default, so a held lock is released first to keep the count
		// at one.
		if (wakeLock.isHeld()) {
			Log.w("UDPUnicastReceiver", "acqureWakeLock : already acquire");
			wakeLock.release();
		}

		Log.d("UDPUnicastReceiver", "acqureWakeLock : acquire");
		wakeLock.acquire();
	}

	/** Closes the sockets, so that run() ends and releases the wake lock. */
	public void close() {
		if (receiveSocket != null) {
			receiveSocket.close();
		}
		if (broadcastSocket != null) {
			broadcastSocket.close();
		}
	}

	public void releaseWakeLock() {
		if (wakeLock != null && wakeLock.isHeld()) {
			Log.d("UDPUnicastReceiver", "releaseWakeLock");
			wakeLock.release();
		}
	}
	
	/** Relays packets received on port 7200 as broadcasts to port 9006. */
	@Override
	public void run()
	{
		acquireWakeLock();
		
		try
		{
			byte buf[];
			DatagramPacket receivedPacket;
			InetAddress hostNode = InetAddress.getByName(broadcastAddress);

			broadcastSocket = new DatagramSocket();
			broadcastSocket.setReuseAddress(true);
			broadcastSocket.setBroadcast(true);
			Log.i("UDPUnicastReceiver", "started UDP server to listen discovery packets from HOST_RELAY_SERVER");
			
			// Runs until a receive or send throws, as close() makes it; the catch below closes the
			// sockets and releases the wake lock.
			while (true)
			{
				
				// A new buffer each pass; data past 255 bytes in a datagram is dropped.
				buf = new byte[255];
				receivedPacket = new DatagramPacket(buf, buf.length);
				receiveSocket.receive(receivedPacket);				
				
				// Readdressing the received packet sends on exactly the bytes and length received.
				receivedPacket.setAddress(hostNode);
				receivedPacket.setPort(9006);
	
				Log.i("UDPUnicastReceiver", "Broadcast discovery packet inside AVD network at port: 9006");
				broadcastSocket.send(receivedPacket);
	
			}
	
		}
		catch (Exception e)
		{
			Log.e("-----------------EXCEPTION--------------", "Exception" + e.getMessage());
			
			if (broadcastSocket != null) {
				broadcastSocket.close();
			}
			if (receiveSocket != null) {
				receiveSocket.close();
			}
			releaseWakeLock();
		}
			
	}
	

}
