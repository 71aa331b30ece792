/*
 * Progress form for a Bluetooth device search run by a DeviceSearch. It shows a title, a wait
 * indicator and a status text that grows line by line. The owner appends lines through
 * appendStatus and clears the commands with showSearching. Stop asks the owner to cancel the
 * connection.
 */
package unnamed;

import FenlaLor.DaysTo.Midlet_DaysTo;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

/**
 * Progress form shown while searching for Bluetooth devices.
 */
public final class SyncProgressForm extends Form implements CommandListener {
    private final DeviceSearch owner;
    private final Midlet_DaysTo midlet;
    private final Command stopCommand;
    private final Command backCommand;
    private final StringItem statusItem;

    public SyncProgressForm(DeviceSearch owner) {
        super("Sync Data");
        this.owner = owner;
        midlet = owner.midlet;

        Item currentItem;
        // MIDP 1 devices get plain text, because the indefinite running gauge is a MIDP 2 feature.
        if (midlet.MIDP1) {
            currentItem = new StringItem(null, "Please wait...");
        } else {
            currentItem = new Gauge(null, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
        }

        StringItem title = new StringItem(null, "Bluetooth search...");
        statusItem = new StringItem(null, "");
        stopCommand = new Command("Stop", Command.EXIT, 1);
        backCommand = new Command("Back", Command.BACK, 1);

        append(title);

        append(currentItem);
        append(statusItem);

        addCommand(stopCommand);
        setCommandListener(this);
    }

    /**
     * Appends a status line.
     * @param status
     */
    public final void appendStatus(String status) {
        // Each call adds the line plus a newline to the existing text, so status lines build up in
        // order.
        status = statusItem.getText() + status + "\n";
        statusItem.setText(status);
    }

    /**
     * Removes the commands and shows the wait text.
     */
    public final void showSearching() {
        // Removing the listener and both commands leaves the form with no command to act on. The
        // status lines so far are replaced by the wait text.
        setCommandListener(null);
        removeCommand(stopCommand);
        removeCommand(backCommand);
        statusItem.setText("Please wait...");
    }

    /**
     *
     * @param command and displayable
     */
    public final void commandAction(Command command, Displayable s) {
        // Clearing the listener first means only one command is handled.
        setCommandListener(null);
        if (command == stopCommand) {
            owner.cancelConnection();
        }
        if (command == backCommand) {
            midlet.showMessageThen("", "", false);
        }
    }
}
