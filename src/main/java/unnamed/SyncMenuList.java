/*
 * Shows the sync menu with two rows: row 0 starts Bluetooth sync and row 1 opens the sync help
 * with an empty message. Back calls startSyncWait.
 */
package unnamed;

import FenlaLor.DaysTo.Midlet_DaysTo;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class SyncMenuList extends List implements CommandListener
{
	private final Midlet_DaysTo midlet;
	private final Command backCommand;
	private final Command selectCommand;

	public SyncMenuList(Midlet_DaysTo manager) 
	{
		super("Sync data", List.IMPLICIT);
		midlet = manager;
	    this.append("via Bluetooth", null);
	    this.append("Help", null);
		selectCommand = new Command("Select", Command.OK, 1);
		backCommand = new Command("Back", Command.BACK, 2);
		this.setSelectCommand(selectCommand);
	    addCommand(backCommand);
	    this.setCommandListener(this);
	}

	public final void commandAction(Command c, Displayable d)
	{
		// Accepts both the implicit select and the explicit Select command. Any other selected
		// index does nothing.
		if (c == List.SELECT_COMMAND || c == selectCommand) {
			switch(this.getSelectedIndex()) {
			case 0:
				midlet.startSync();
				break;
			case 1:
				midlet.displayHelpBtoothSync("", null);
				break;
			}
	    }
		if (c == backCommand) {
			midlet.startSyncWait();
		}
	}
}
