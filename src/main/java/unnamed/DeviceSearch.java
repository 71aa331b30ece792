/*
 * Drives the Bluetooth pairing flow: it shows a progress screen, runs a BluetoothScanner on its
 * own thread, and takes the scanner's callbacks. Discovered devices are added to devices with
 * duplicates removed. When the search ends, it either shows a device list or shows help. A list
 * choice starts a service search on the same scanner. The reported URL and name then go to the
 * midlet through connectSelected. connectTo skips discovery and connects to a URL that is already
 * known.
 */
package unnamed;

import FenlaLor.DaysTo.Midlet_DaysTo;

import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.RemoteDevice;

public final class DeviceSearch
{
	public Vector devices;
	/**
	 * Only ever set to true, so after a cancel this object ignores any further discovered devices.
	 */
	private boolean cancelled = false;
	final Midlet_DaysTo midlet;
	public BluetoothScanner connector;
	private SyncProgressForm searchDisplay;
	private String connectionUrl = null;
	private String deviceName = "";

	public DeviceSearch(Midlet_DaysTo m)
	{
		devices = new Vector();
		midlet = m;
	}

	public final void startDiscovery()
	{
		showSearchScreen();
		try {
			// An empty URL tells the scanner to run device discovery rather than connect directly.
			connector = new BluetoothScanner(midlet, this, "");
			if (connector.noBluetooth)
				midlet.showBluetoothOff();
			else {
				new Thread(connector).start();
			}
		} catch (Exception ex) {
			midlet.showBluetoothOff();
		}
	}

	private void showSearchScreen()
	{
		searchDisplay = new SyncProgressForm(this);
		midlet.showScreen(searchDisplay);
	}

	public final void addDevice(RemoteDevice rd)
	{
		boolean dupe = false;
		if (! cancelled) {
			String friendlyName;
			String btAddress = rd.getBluetoothAddress();

			// Devices are matched by Bluetooth address, so the same device reported twice is
			// listed once.
			for (int i = 0; i < devices.size(); i++) {
				if (btAddress.equals(((RemoteDevice) devices.elementAt(i)).getBluetoothAddress()))
					dupe = true;
			}
			try {
				// Passing false lets the stack use a cached name instead of always asking the
				// device; if the lookup fails, the address is shown instead.
				friendlyName = rd.getFriendlyName(false);
			} catch (IOException e) {
				friendlyName = btAddress;
			}
			if (dupe == false) {
				devices.addElement(rd);
				searchDisplay.appendStatus(friendlyName);
			}
		}
	}

	public final void onSearchDone()
	{
		String msgInfo = null;
		if (devices.size() > 0)
			showDeviceList();
		else {
			String msg;
			msgInfo = "No bluetooth devices found.";
			msg = msgInfo.concat("\n\n");
			msg = msg.concat("Check on your computer that:");
			msg = msg.concat("\n1. Bluetooth is on.");
			msg = msg.concat("\n2. Bluetooth connection not in use by another service.");
			midlet.displayHelpBtoothSync(msg, null);
		}
	}

	private void showDeviceList()
	{
		// Expects searchDisplay to be set, which showSearchScreen in startDiscovery or connectTo
		// has done.
		searchDisplay.showSearching();
		DeviceListScreen deviceListScreen = new DeviceListScreen(this);
		midlet.showScreen(deviceListScreen);
	}

	public final void cancelSearch()
	{
		cancelled = true;
		midlet.showBluetoothOff();
	}

	public final void cancelConnection()
	{
		cancelled = true;
		connector.cancel();
	}

	/**
	 * Needs devices filled and connector created by startDiscovery; selectedIndex indexes devices
	 * directly, in the order they were discovered.
	 */
	public final void selectDevice(int selectedIndex)
	{
		RemoteDevice rd;
		String msg;
		showSearchScreen();
		msg = "device_selected:";
		msg = msg.concat((new Integer(selectedIndex)).toString());
		searchDisplay.appendStatus(msg);
		rd = (RemoteDevice) devices.elementAt(selectedIndex);
		searchDisplay.appendStatus(rd.getBluetoothAddress());
		connector.searchServices(rd);
	}

	public final void setConnectionInfo(String url, String rawname, String btname)
	{
		connectionUrl = url;
		// The Bluetooth name replaces deviceName only when it is non-empty and differs from the
		// raw name; otherwise the previous value (initially empty) is kept.
		if (! btname.equals("")) {
			if (! btname.equals(rawname))
				deviceName = btname;
		}
		searchDisplay.appendStatus(url);
	}

	public final void connectSelected(int selected)
	{
		switch (selected) {
		// Only choice 1 connects, and only after setConnectionInfo has stored a URL; any other
		// value shows the cannot-connect help.
		case 1:
			if (connectionUrl != null)
				midlet.foundConnectionURL(connectionUrl, deviceName);
			break;
		default:
			midlet.displayHelpBtoothSync("Cannot connect to DaysTo(win) on your PC.", null);
		}
	}

	public final void connectTo(String btUrl)
	{
		showSearchScreen();
		try {
			connector = new BluetoothScanner(midlet, this, btUrl);
			if (connector.noBluetooth)
				midlet.showBluetoothOff();
			else {
				new Thread(connector).start();
			}
		} catch (Exception ex) {
			midlet.showBluetoothOff();
		}		
	}
}
