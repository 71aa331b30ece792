/*
 * Shows a text message on a form with one back-type command, labelled with the given text or
 * "Back" when that text is empty. Pressing it returns to the given screen, or, when none was
 * given, calls showMessageThen with empty arguments.
 */
package unnamed;

import FenlaLor.DaysTo.Midlet_DaysTo;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public final class InfoForm extends Form implements CommandListener
{
	private final Midlet_DaysTo midlet;
	private final Command okCommand;
	private Displayable returnScreen;

	public InfoForm(Midlet_DaysTo manager, String info, Displayable screen, String command)
	{
		super(Midlet_DaysTo.TITLE);
		midlet = manager;
		returnScreen = screen;
		String s2;
		if (command.equals(""))
			s2 = "Back";
		else
			s2 = command;
        StringItem tmpItem = new StringItem(null, info);
		okCommand = new Command(s2, Command.BACK, 2);
		this.append(tmpItem);
	    addCommand(okCommand);
	    this.setCommandListener(this);
	}

	public final void commandAction(Command c, Displayable d) 
	{
		if (c == okCommand) {
			if (returnScreen == null) {
				midlet.showMessageThen("", "", false);
				return;
			}
			midlet.showScreen(returnScreen);
		}
	}
}
