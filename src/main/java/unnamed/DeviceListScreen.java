/*
 * Shows the Bluetooth devices collected by a DeviceSearch as an implicit list and passes the
 * chosen position back to it. Rows are appended in the order of owner.devices, so a list index is
 * also that device's index. Back returns to a message screen instead.
 */
package unnamed;

import FenlaLor.DaysTo.Midlet_DaysTo;

import java.io.IOException;

import javax.bluetooth.RemoteDevice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Lists the found Bluetooth devices to send to, by name or address.
 */
public final class DeviceListScreen extends List implements CommandListener {
    private final DeviceSearch owner;
    private final Midlet_DaysTo midlet;
    private final Command selectCommand;
    private final Command backCommand;

    public DeviceListScreen(DeviceSearch owner) {
        super("Send to:", List.IMPLICIT);
        this.owner = owner;
        this.midlet = owner.midlet;

        for (int i = 0; i < owner.devices.size(); i++) {
            String tmpName;
            RemoteDevice ref = (RemoteDevice) owner.devices.elementAt(i);

            // The friendly name is read without forcing the device to be asked. A read error or an
            // empty name falls back to the Bluetooth address.
            try {
                tmpName = ref.getFriendlyName(false);
            } catch (IOException ex) {
                tmpName = ref.getBluetoothAddress();
            }
            if (tmpName.equals("")) {
                tmpName = ref.getBluetoothAddress();
            }
            this.append(tmpName, null);
        }

        selectCommand = new Command("Select", Command.OK, 1);
        backCommand = new Command("Back", Command.BACK, 2);

        setSelectCommand(selectCommand);

        addCommand(backCommand);
        setCommandListener(this);
    }

    /**
     * Handle device selection.
     * @param command as Select or Back
     * @param s
     */
    public final void commandAction(Command command,
            Displayable s) {
        // The listener is removed first, so only the first command on this list is handled.
        setCommandListener(null);
        if (command == backCommand) {
            midlet.showMessageThen("", "", false);
        }

        if (command == List.SELECT_COMMAND || command == selectCommand) {
            owner.selectDevice(getSelectedIndex());
        }
    }
}
