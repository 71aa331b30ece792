/*
 * Edits the event description in a text box and either stores it on the shared event record
 * midlet.myEvents or leaves it unchanged. Every command first reads the text, trims it and swaps
 * square brackets for braces. Save commits the cleaned text unless it is empty. Cancel depends on
 * the description already stored.
 */
package unnamed;

import FenlaLor.DaysTo.Midlet_DaysTo;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

////////////////////////////////////////////////////////////////////////////
// Event Description Editor
//
////////////////////////////////////////////////////////////////////////////
public final class DescriptionBox extends TextBox implements CommandListener
{
	private final Midlet_DaysTo midlet;
	private final Command saveCommand;				// Save event
	private final Command cancelCommand;			// Cancel editing
	
	
	
	public DescriptionBox(Midlet_DaysTo midlet, String text, int limit)
	{
		// limit is the box's maximum character count, and TextField.ANY accepts any characters.
		super("Event Description", text, limit, TextField.ANY);
		
		this.midlet = midlet;
		
		saveCommand = new Command("Save", Command.OK, 1);
		cancelCommand = new Command("Cancel", Command.CANCEL, 2);
		
		this.addCommand(saveCommand);
		this.addCommand(cancelCommand);
		
		this.setCommandListener(this);
	}
	
	
	
	public final void commandAction(Command c, Displayable d)
	{
		System.out.println('?');
		
		System.out.println("???");
		Midlet_DaysTo.logKeyValue("Test", "?????");
		
		Midlet_DaysTo.logKeyValue("Desca", this.getString());
		
		String Desc = this.getString();
		
		Midlet_DaysTo.logKeyValue("Descb", Desc);
		
		Desc = Desc.trim();
		
		Midlet_DaysTo.logKeyValue("Descc", Desc);
		
		// Brackets become braces, so "[x]" is stored as "{x}".
		Desc = Desc.replace('[', '{');
		Desc = Desc.replace(']', '}');
		
		if (c == saveCommand) 
		{
			// The test runs after trim, so input of only spaces is also rejected, and the alert
			// returns to this box.
			if (Desc.equals("")) 
			{
				midlet.showAlertOn("Input Error",
						"Description cannot be empty", AlertType.WARNING,
						DescriptionBox.this, true);
			}
			else 
			{
				Midlet_DaysTo.logKeyValue("Desc0", Desc);
				
				EventRecord ev = midlet.myEvents;
				
				// The record is changed in place before the commit, so the midlet sees the new
				// text on the same object.
				ev.description = Desc;
				Midlet_DaysTo.logKeyValue("Desc1", ev.description);
				midlet.commitAction(ev, Midlet_DaysTo.ACTION_COMMIT);
				Midlet_DaysTo.logKeyValue("Desc2", ev.description);
			}
		}
		else if (c == cancelCommand) 
		{
			// Without a stored description resume,
			// otherwise commit the unchanged event
			EventRecord ev = midlet.myEvents;
			String desText = ev.description;
			
			// With no stored description, leaving goes through resumeAfterWait; otherwise the
			// event is committed unchanged.
			if (desText.equals(""))
				midlet.resumeAfterWait();
			
			else
				midlet.commitEvent(false);
		}
	}
}
