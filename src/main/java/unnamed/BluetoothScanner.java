/*
 * Wraps a Bluetooth discovery agent and forwards each result to a DeviceSearch listener. The
 * constructor obtains the agent once, and noBluetooth is true when that failed. run, cancel and
 * searchServices use agent without checking, so they rely on the flag being false. run reports
 * cached and pre-known devices, then starts an inquiry whose callbacks add devices and signal
 * completion. searchServices then looks for one service UUID on a chosen device. It passes each
 * record's URL, address and name to setConnectionInfo and the final response code to
 * connectSelected.
 */
package unnamed;

import FenlaLor.DaysTo.Midlet_DaysTo;

import java.io.IOException;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

/**
 * Enumerate known and freshly discovered Bluetooth devices, then search
 * the service records of whichever one the user picks.
 *
 * <p>If no discovery agent can be obtained, the object is flagged
 * {@code noBluetooth}.
 */
public final class BluetoothScanner implements DiscoveryListener, Runnable {
    private final Midlet_DaysTo midlet;
    private DeviceSearch listener;
    private DiscoveryAgent agent;
    public boolean noBluetooth;
    private String filter;

    public BluetoothScanner(Midlet_DaysTo midlet, DeviceSearch listener, String deviceAddr) {
        boolean ok = false;
        this.midlet = midlet;
        this.listener = listener;
        this.filter = deviceAddr;
        try {
            LocalDevice device = LocalDevice.getLocalDevice();
            // With no local device, the Bluetooth-off screen is shown and ok stays false.
            if (device == null) {
                this.midlet.showBluetoothOff();
            } else {
                this.agent = device.getDiscoveryAgent();
                ok = true;
            }
        } catch (BluetoothStateException btEx) {
        } catch (Exception ex) {
        }
        // Any exception from getLocalDevice or getDiscoveryAgent also leaves ok false, so
        // noBluetooth covers every failure path.
        this.noBluetooth = !ok;
    }

    @Override
    public final void run() {
        // Discovery runs only when no device address was given; with a non-empty filter, run does
        // nothing. filter must be non-null, or equals throws a NullPointerException.
        if (filter.equals("")) {
            startDiscovery();
        }
    }

    private void startDiscovery() {
        // Cached and pre-known devices are reported before the inquiry, so the listener can
        // receive the same device more than once, once from each list or again from
        // deviceDiscovered.
        reportDevices(agent.retrieveDevices(DiscoveryAgent.CACHED));
        reportDevices(agent.retrieveDevices(DiscoveryAgent.PREKNOWN));
        try {
            // GIAC is the general inquiry; results arrive through deviceDiscovered and
            // inquiryCompleted. An inquiry the stack refuses now, as when it is busy, ends the
            // search with the devices already reported; other exceptions cancel it.
            agent.startInquiry(DiscoveryAgent.GIAC, this);
        } catch (BluetoothStateException btEx) {
            listener.onSearchDone();
        } catch (Exception ex) {
            listener.cancelSearch();
        }
    }

    private void reportDevices(RemoteDevice[] devices) {
        // retrieveDevices returns null when a list holds no devices, hence the check.
        if (devices != null) {
            for (int i = 0; i < devices.length; i++) {
                listener.addDevice(devices[i]);
            }
        }
    }

    @Override
    public final void deviceDiscovered(RemoteDevice device, DeviceClass deviceClass) {
        listener.addDevice(device);
    }

    @Override
    public final void inquiryCompleted(int discType) {
        listener.onSearchDone();
    }

    public final void cancel() {
        // Stops an inquiry that startDiscovery began with this object as its listener.
        agent.cancelInquiry(this);
    }

    public final void searchServices(RemoteDevice device) {
        UUID[] uuidSet = new UUID[1];
        // A single short UUID given as hex text. Only records carrying it are searched for, with
        // default attributes because the attribute set is null.
        uuidSet[0] = new UUID("1101", true);
        try {
            agent.searchServices((int[]) null, uuidSet, device, this);
        } catch (BluetoothStateException btEx) {
            // A search the stack refuses ends as one that failed.
            listener.connectSelected(DiscoveryListener.SERVICE_SEARCH_ERROR);
        }
    }

    @Override
    public final void servicesDiscovered(int transID, ServiceRecord[] servRecord) {
        // A first call reports the status text, with empty address and name, before any record's
        // details.
        listener.setConnectionInfo("Found service", "", "");
        for (int i = 0; i < servRecord.length; i++) {
            // requiredSecurity 1 (ServiceRecord.AUTHENTICATE_NOENCRYPT) and mustBeMaster false
            // shape the returned connection URL.
            String url = servRecord[i].getConnectionURL(1, false);
            RemoteDevice host = servRecord[i].getHostDevice();
            String address = host.getBluetoothAddress();
            String name = friendlyNameOf(host, address);
            listener.setConnectionInfo(url, address, name);
        }
    }

    @Override
    public final void serviceSearchCompleted(int transID, int respCode) {
        // respCode is the JSR-82 service-search response code, passed on unchanged.
        listener.connectSelected(respCode);
    }

    private static String friendlyNameOf(RemoteDevice device, String address) {
        String name = null;
        try {
            // getFriendlyName(false) does not force a fresh query to the device. On IOException
            // the address is used as the name instead.
            name = device.getFriendlyName(false);
        } catch (IOException ioEx) {
            name = address;
        }
        return name;
    }
}
