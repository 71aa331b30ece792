/*
 * Edits the default prior-warning setting (daysAhead) on a FormCanvas, choosing between a day
 * count from -99 to 99 and the same day only. The constructor builds the items, loads the current
 * value, and registers this object as the form's renderer. onCommand checks and saves the value,
 * or discards it, and then returns to the settings screen.
 */
package unnamed;

import FenlaLor.DaysTo.Midlet_DaysTo;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public final class PriorWarningForm implements OptionScreen
{
	private final Midlet_DaysTo midlet;
	private final Command saveCommand;
	private final Command cancelCommand;
	private final FormCanvas form;
	private final FormCanvas.TextItem hintItem;
	private final FormCanvas.ChoiceItem daysItem;

	public PriorWarningForm(Midlet_DaysTo manager)
	{
		midlet = manager;

	    form = new FormCanvas();
	    form.palette = midlet.Colors;
	    form.appendText("Default prior warning", true);
	    hintItem = form.appendText("-99 to 99. [*]-1 [#]+1", false);
		String[] options = { "[] days prior", "Same day" };
	    daysItem = form.appendChoice(options);
	    // Limits the number attached to option 0 to the range -99 to 99.
	    daysItem.setRange(0, -99, 99);
		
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
		int days = settings.daysAhead;

		// A stored value of 0 is shown as "Same day". Entering 0 with the first option therefore
		// also reloads later as "Same day".
		if (days == 0) {
			daysItem.toggleOption(1);
		} else {
			daysItem.toggleOption(0);
			daysItem.setNumericValue(0, days);
		}
	}

	public final void onItemChanged(FormCanvas source, Selectable item) 
	{
		int id = item.getIndex();
		if (id == hintItem.getIndex()) {
			// hint line is drawn in gray
			Graphics g = source.graphics;
			g.setColor(0x808080);
		}		
	}

	public final void onCommand(Command c)
	{
		if (c == saveCommand) {
			int days;
			// With the days option chosen but no number entered, the form stays open with that
			// option reselected and nothing is saved.
			if (daysItem.isOptionSelected(0) && daysItem.isValueBlank(0)) {
				midlet.showImageAlert(Midlet_DaysTo.TITLE, "A number from -99 to 99 should be input when '[ ] days prior' is selected.", null, AlertType.ERROR);
				daysItem.setSelected(0);
				return;
			}
			if (daysItem.isOptionSelected(1)) {
				days = 0;
			} else {
				// Uses parseValueOr with 30 as its second argument when reading the entered day
				// count.
				days = daysItem.parseValueOr(0, 30);
			}
			// These midlet fields are changed only when a new value is saved, not on cancel.
			midlet.myIndex.state = 1;
			midlet.ListAll = false;
			SettingsStore settings = midlet.mySettings;
			settings.daysAhead = days;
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
