/*
 * Edits the stored descriptionLength setting, a number from 1 to 99, on a FormCanvas with one
 * numeric choice item. loadSetting fills the item from the settings. Save rejects a blank value,
 * stores the parsed number and returns to settings; Cancel returns without saving.
 */
package unnamed;

import FenlaLor.DaysTo.Midlet_DaysTo;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;

public final class SnoozeMinutesForm implements OptionScreen
{
	private final Midlet_DaysTo midlet;
	private final Command saveCommand;
	private final Command cancelCommand;
	private final FormCanvas form;
	private final FormCanvas.ChoiceItem lengthItem;

	public SnoozeMinutesForm(Midlet_DaysTo manager)
	{
		midlet = manager;
		String[] options = { "[] characters" };

	    form = new FormCanvas();
	    form.palette = midlet.Colors;
	    form.appendText("Maximum number of characters for inputting 'Event Description'", true);
	    lengthItem = form.appendChoice(options);
	    // Display mode 2 is set before the range and the value, the same order the constructor
	    // keeps for all three calls.
	    lengthItem.setDisplayMode(2);
	    lengthItem.setRange(0, 1, 99);

	    loadSetting();
		
		saveCommand = new Command("Save", Command.OK, 1);
		cancelCommand = new Command("Cancel", Command.CANCEL, 2);
	    form.setCommand(saveCommand);
	    form.setCommand(cancelCommand);
	    form.renderer = this;
	}

	public final void show() 
	{
		midlet.showScreen(form);
	}

	private void loadSetting()
	{
		SettingsStore settings = midlet.mySettings;
		int length = settings.descriptionLength;

		lengthItem.setNumericValue(0, length);
	}

	public final void onItemChanged(FormCanvas source, Selectable item) 
	{
	}

	public final void onCommand(Command c)
	{
		if (c == saveCommand) {
			int length;
			// A blank value leaves the form open with the item reselected and saves nothing.
			if (lengthItem.isValueBlank(0)) {
				midlet.showImageAlert(Midlet_DaysTo.TITLE, "Value should be from 1 to 99 minutes.", null, AlertType.ERROR);
				lengthItem.setSelected(0);
				return;
			}
			// Reads the value with parseValueOr, giving 20 as its second argument.
			length = lengthItem.parseValueOr(0, 20);
			SettingsStore settings = midlet.mySettings;
			settings.descriptionLength = length;
			settings.save();

			midlet.showSettings();
		}
		else if (c == cancelCommand) {
			midlet.showSettings();
		}
	}

	public final void onShow() 
	{
	}
}
