/*
 * Lists saved send targets, up to four, followed by a final "Find new device" row. Choosing a
 * saved target passes its stored value and title to foundConnectionURL. Choosing the last row, or
 * having no saved targets at all, starts runExistingCheck. Remove Name deletes a saved target from
 * both the settings and the list.
 */
package unnamed;

import FenlaLor.DaysTo.Midlet_DaysTo;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class SendToList extends List implements CommandListener
{
	private final Midlet_DaysTo midlet;
	private final Command selectCommand;
	private final Command backCommand;
	private final Command removeCommand;

	public SendToList(Midlet_DaysTo manager) 
	{
		super("Send to:", List.IMPLICIT);
		midlet = manager;
		boolean hasSlots = false;
		// Shows up to four saved slots, skipping empty ones. Saved slots come first, so row i is
		// slot i, even for a device saved with an empty name.
		for (int i = 0; i < 4; i++) {
			String caption = midlet.mySettings.getSlotTitle(i);
			// A slot is listed if either its title or its stored value is non-empty.
			if (! DateTools.isEmpty(caption) || ! DateTools.isEmpty(midlet.mySettings.getSlotValue(i))) {
		    	this.append(caption, null);
				hasSlots = true;
			}
		}
		selectCommand = new Command("Select", Command.OK, 1);
		backCommand = new Command("Back", Command.BACK, 2);
		removeCommand = new Command("Remove Name", Command.OK, 3);

		// With no saved slots the constructor stops here, so the list gets no commands or
		// listener.
		if (! hasSlots) {
			midlet.runExistingCheck();
			return;
		}

    	this.append("Find new device", null);
		this.setSelectCommand(selectCommand);
	    addCommand(backCommand);
	    addCommand(removeCommand);
	    this.setCommandListener(this);
	}

	public final void commandAction(Command c, Displayable d)
	{
		// Detaches the listener while a command is handled. Only the remove path reattaches it;
		// the back and select paths leave the screen.
		this.setCommandListener(null);
		if (c == backCommand) {
			midlet.showMessageThen("", "", false);
			return;
		}
		if (c == removeCommand) {
			int selected = this.getSelectedIndex();
			// The last row is "Find new device", so it can never be removed.
			if (selected < this.size() - 1) {
				midlet.mySettings.removeSlot(selected);
				this.delete(selected);
			}
			// Once only the "Find new device" row is left, Remove Name is withdrawn.
			if (this.size() == 1) {
				this.removeCommand(removeCommand);
			}
			this.setCommandListener(this);
			return;
		}
		if (c == List.SELECT_COMMAND || c == selectCommand) {
			int selected = this.getSelectedIndex();
			if (selected == (this.size() - 1)) {
				midlet.runExistingCheck();
				return;
			}
			midlet.foundConnectionURL(midlet.mySettings.getSlotValue(selected), midlet.mySettings.getSlotTitle(selected));
	    }
	}
}
