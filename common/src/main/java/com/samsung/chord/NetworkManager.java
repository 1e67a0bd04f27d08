/*
 * Reports whether each Wi-Fi style link is up and what IPv4 address it has, and forwards system
 * broadcasts about these links to a single listener. The first time setListener gets a non-null
 * listener it registers one BroadcastReceiver; passing null unregisters it, and the registered
 * flag tracks which applies. The receiver maps each broadcast to an interface type and an
 * available or unavailable state, then passes them through notifyListener. The query methods map
 * each type to a fixed interface name or a system connectivity check, and the emulator flag
 * short-circuits both.
 */
package com.samsung.chord;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

// Interface types: 0 = Wi-Fi, 1 = Wi-Fi Direct, 2 = Wi-Fi AP.
// Listener states: 0 = available, 1 = unavailable.
public class NetworkManager {
	/**
	 * Receives connectivity changes, screen-on and Wi-Fi link-configuration changes.
	 */
	public interface NetworkChangeListener {
		void onConnectivityChanged(int interfaceType, int state);

		void onScreenOn();

		void onUpdateWifiLinkProperties();
	}

	public NetworkManager(Context context) {
		this.context = context;
		// The flag is static, so every instance shares the value set by the most recent
		// construction; a brand of "generic" in any case counts.
		NetworkManager.emulator = "generic".equals(Build.BRAND.toLowerCase());
		Log.d("chord", "ConnectivityUtils : isEmul(" + NetworkManager.emulator + ")");
	}

	public void setListener(NetworkChangeListener listener) {
		// Swapping one listener for another keeps the existing registration; only null
		// unregisters. Passing null while nothing is registered just clears the field.
		this.listener = listener;
		if (this.listener == null) {
			if (registered) {
				context.unregisterReceiver(receiver);
			}
			registered = false;
			return;
		}

		if (registered) {
			return;
		}
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		filter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction("android.net.wifi.LINK_CONFIGURATION_CHANGED");
		context.registerReceiver(receiver, filter);
		registered = true;
	}

	public String getInterfaceName(int type) {
		// On the emulator every type, including invalid ones, maps to eth0. Types 0 and 2 share
		// wlan0, so the Wi-Fi and hotspot addresses come from the same interface, and unknown
		// types give null.
		if (isEmulator()) {
			return "eth0";
		}

		if (type == 0) {
			return "wlan0";
		}
		if (1 == type) {
			return "p2p-wlan0-0";
		}
		if (2 == type) {
			return "wlan0";
		}

		Log.w("chord", "ConnectivityUtils.getInterfaceName : invalid interface type (" + type
				+ ")");
		return null;
	}

	public boolean isInterfaceAvailable(int type) {
		// On the emulator, types 0 to 2 always count as available. A device asks the system for
		// each type instead; for example, type 1 calls isWifiDirectConnected.
		if (isEmulator()) {
			if (type < 0
					|| type > 2) {
				Log.w("chord",
						"ConnectivityUtils.isAvailableInterfaceType : invalid interface type ("
								+ type + ")");
				return false;
			}
			return true;
		}

		if (type == 0) {
			return isWifiConnected();
		}
		if (1 == type) {
			return isWifiDirectConnected();
		}
		if (2 == type) {
			return isWifiApOn();
		}

		Log.w("chord",
				"ConnectivityUtils.isAvailableInterfaceType : invalid interface type (" + type
						+ ")");
		return false;
	}

	/**
	 * Returns the first non-loopback IPv4 address, or "" when there is none, the interface is not
	 * present or a SocketException occurs. It never returns null.
	 */
	public String getIpAddress(int interfaceType) {
		try {
			String interfaceName = getInterfaceName(interfaceType);
			// A null name from an unknown type is caught here before getByName is called. For type
			// 1 on a device, this looks up p2p-wlan0-0 and returns its first non-loopback IPv4
			// address, skipping IPv6 entries.
			NetworkInterface intf = interfaceName == null ? null
					: NetworkInterface.getByName(interfaceName);
			if (intf == null) {
				return "";
			}
			Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
			while (enumIpAddr.hasMoreElements()) {
				InetAddress inetAddress = enumIpAddr.nextElement();
				if (!inetAddress.isLoopbackAddress() && (inetAddress instanceof Inet4Address)) {
					return inetAddress.getHostAddress();
				}
			}
		} catch (SocketException ex) {
		}
		return "";
	}

	public boolean isEmulator() {
		return emulator;
	}

	private boolean isWifiConnected() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// A missing NetworkInfo is logged and counts as not connected.
		if (info == null) {
			Log.e("chord", "Fail to get Wi-Fi info");
			return false;
		}

		if (info.isConnected()) {
			return true;
		}

		return false;
	}
	
	private boolean isWifiDirectConnected() {
		 ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	        // 13 is the Wi-Fi P2P network type
	        NetworkInfo info = cm.getNetworkInfo(13);
	        if (info == null) {
			Log.e("chord", "Fail to get Wi-Fi Direct info");
			return false;
		}

		if (info.isConnected()) {
			return true;
		}

		return false;
	}
	
	private boolean isWifiApOn() {
		WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		
		try {
			// isWifiApEnabled is looked up by reflection on the manager's runtime class. Any of
			// the four caught reflection failures is logged and reported as off.
			Method method =  manager.getClass().getMethod("isWifiApEnabled");
				boolean isOn = (Boolean) method.invoke(manager);
				if(!isOn) {
					return false;
				}
				Log.w("chord", "ConnectivityUtils.isWifiApEnabled");
				return true;
			} catch (NoSuchMethodException e) {
				Log.w("chord", "ConnectivityUtils.isWifiApEnabled : " + e);
			} catch (IllegalArgumentException e) {
				Log.w("chord", "ConnectivityUtils.isWifiApEnabled : " + e);
			} catch (IllegalAccessException e) {
				Log.w("chord", "ConnectivityUtils.isWifiApEnabled : " + e);
			} catch (InvocationTargetException e) {
				Log.w("chord", "ConnectivityUtils.isWifiApEnabled : " + e);
			}
		
		return false;
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action == null || action.isEmpty()) {
				return;
			}

			// Sticky broadcasts replayed at registration are skipped, so only changes after
			// setListener reach the listener.
			if (isInitialStickyBroadcast()) {
				return;
			}

			if (action.equals(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)) {
				NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
				if (networkInfo == null) {
					Log.d("chord", "fail to extrainfo : " + action);
					return;
				}

				// Connected maps to state 0 for type 1, and every other network state maps to 1.
				if (networkInfo.isConnected()) {
					notifyListener(1, 0);
				} else {
					notifyListener(1, 1);
				}
			} else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
				NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				if (info == null) {
					Log.e("chord", "fail to extrainfo : " + action);
					return;
				}
				// Only Wi-Fi infos are used. States other than connected and disconnected, such as
				// connecting, produce no callback.
				if (ConnectivityManager.TYPE_WIFI == info.getType()) {
					NetworkInfo.State state = info.getState();
					if (NetworkInfo.State.CONNECTED == state) {
						notifyListener(0, 0);
					} else if (NetworkInfo.State.DISCONNECTED == state) {
						notifyListener(0, 1);
					}
				}
			} else if(action.equals("android.net.wifi.WIFI_AP_STATE_CHANGED")) {
	               // A missing extra reads as -1 and matches neither branch, so nothing is
	               // reported; values other than the four listed are ignored as well.
	               int state = intent.getIntExtra("wifi_state", -1);
	               if(state == 3 || state == 13) {
	            	   notifyListener(2, 0);
	               } else if(state == 1 || state == 11) {
	            	   notifyListener(2, 1);
	               }
	        } else if (listener != null && action.equals(Intent.ACTION_SCREEN_ON)) {
				listener.onScreenOn();
			} else if (listener != null
					&& action.equals("android.net.wifi.LINK_CONFIGURATION_CHANGED")) {
				listener.onUpdateWifiLinkProperties();
			}
		}
	};

	private void notifyListener(int interfaceType, int state) {
		if (listener != null) {
			listener.onConnectivityChanged(interfaceType, state);
		}
	}

	private Context context = null;
	private boolean registered = false;
	private NetworkChangeListener listener = null;
	private static boolean emulator = false;
}
