package unnamed;

import FenlaLor.DaysTo.Midlet_DaysTo;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;

/**
 * AutoDeleteScreen.java
 * <br>
 * <br>
 * Event options:
 * <br>
 * Prior warning | default, same day or X days prior
 * <br>
 * Auto-delete | manual or after X days
 */
public final class AutoDeleteScreen implements OptionScreen {

	private final Midlet_DaysTo midlet;
	private final Command saveCommand, cancelCommand;
	private final FormCanvas priorForm;
	private final FormCanvas.ChoiceItem priorWarningChoice, autoDeleteChoice;
	private final FormCanvas.SpacerItem priorWarningToggle;


	//+----------------------------------- AutoDeleteScreen constructor ---------------------------+
	//Creates a new object of the AutoDeleteScreen class, and defines its properties and data.
	public AutoDeleteScreen(Midlet_DaysTo midlet) {
		this.midlet = midlet;

		//Set up the option labels.
		String[] priorWarningOptions = { "Default",  "Same day",  "[] days prior" };
		String[] autoDeleteOptions   = { "Manual delete",  "Delete after [] days" };
		int lnDays = midlet.mySettings.daysAhead;

		//Define dynamic options based on the default days setting.
		priorWarningOptions[0] = "Default (";
		if (lnDays == 0) priorWarningOptions[0] += "same day)";
		else if (lnDays == 1) priorWarningOptions[0] += "1 day)";
		else {
			priorWarningOptions[0] += (new Integer(lnDays)).toString();
			priorWarningOptions[0] += " days)";
		}

		//Create the form and options.
		priorForm = new FormCanvas();
		priorForm.palette = midlet.Colors;
		priorForm.appendText("Prior Warning", false);
		priorWarningChoice = priorForm.appendChoice(priorWarningOptions);
		priorWarningToggle = priorForm.appendSpacer();
		priorForm.appendSeparator();
		autoDeleteChoice = priorForm.appendChoice(autoDeleteOptions);

		//Set the numeric ranges of the [] options.
		priorWarningChoice.setRange(2, 0, 9);  // [] days prior		
		autoDeleteChoice.setRange(1, 1, 9);  // Delete after [] days

		//Load the settings of the current event.
		loadSettings();

		//Add the commands.
		saveCommand = new Command("Save", Command.OK, 1);
		cancelCommand = new Command("Cancel", Command.CANCEL, 2);
		priorForm.setCommand(cancelCommand);
		priorForm.setCommand(saveCommand);
		priorForm.renderer = this;
	}//=AutoDeleteScreen


	public final void show() {
		midlet.showScreen(priorForm);
	}//=show


	//+----------------------------------- loadSettings -------------------------------------------+
	//Reads in the selected prior warning mode and auto-delete mode from the event and uses them
	//to select the matching options. 
	private void loadSettings() {
		EventRecord event = midlet.myEvents;
		int lnFrequency = event.getFrequencyIndex();
		int lnDelete = event.getDeleteIndex();

		//Define the prior warning mode.
		if (event.isDaily()) priorWarningChoice.toggleOption(0);
		else if (lnFrequency == 0) priorWarningChoice.toggleOption(1);
		else {
			// A numeric frequency selects the editable option and copies the number into it.
			priorWarningChoice.toggleOption(2);
			priorWarningChoice.setNumericValue(2, lnFrequency);
		}

		//Define the auto-delete mode.
		if (event.isManualDelete()) autoDeleteChoice.toggleOption(0);
		else {
			Midlet_DaysTo.logKeyValue("nAutoDelete", lnDelete);
			autoDeleteChoice.toggleOption(1);
			autoDeleteChoice.setNumericValue(1, lnDelete);
		}
	}//=loadSettings


	public final void onShow() {
		//With fewer than 8 visible rows the spacer is turned off.
		if (priorForm.visibleRows() < 8) priorWarningToggle.setVisible(false);
	}//=onShow


	public final void onItemChanged(FormCanvas form, Selectable item) {
	}//=onItemChanged


	public final void onCommand(Command out) {
		if (out == saveCommand) {
			//Ensure the writable choice fields are filled out.
			String lsFrequency;
			String lsDeleteMode;
			// A blank number blocks the save: the alert is shown, focus moves to the empty option
			// and nothing is written.
			if (priorWarningChoice.isOptionSelected(2) && priorWarningChoice.isValueBlank(2)) {
				midlet.showImageAlert(Midlet_DaysTo.TITLE, "A number from 0-9 should be input when '[ ] days prior' is selected.", null, AlertType.ERROR);
				priorWarningChoice.setSelected(2);
				return;
			}
			else if (autoDeleteChoice.isOptionSelected(1) && autoDeleteChoice.isValueBlank(1)) {
				midlet.showImageAlert(Midlet_DaysTo.TITLE, "A number from 1-9 should be input when 'Auto-delete after [] days' is selected.", null, AlertType.ERROR);
				autoDeleteChoice.setSelected(1);
				return;
			}

			//Build a string from the selected settings.
			if (priorWarningChoice.isOptionSelected(0)) lsFrequency = "D";
			else if (priorWarningChoice.isOptionSelected(1)) lsFrequency = "0";
			else lsFrequency = priorWarningChoice.getValue(2);
			if (autoDeleteChoice.isOptionSelected(0)) lsDeleteMode = "M";
			else lsDeleteMode = autoDeleteChoice.getValue(1);
			
			//Save the value to the selected event.
			EventRecord event = midlet.myEvents;
			event.frequency = lsFrequency;
			event.deleteMode = lsDeleteMode;
			Midlet_DaysTo.logKeyValue("setAutoDelete", lsDeleteMode);
			Midlet_DaysTo.logKeyValue("getAutoDelete", event.deleteMode);

			//Proceed to save the record entirely.
			midlet.commitAction(event, Midlet_DaysTo.ACTION_COMMIT);
		}
		else if (out == cancelCommand) {
			// Cancel leaves the event's frequency and delete mode unchanged.
			midlet.commitEvent(false);
		}
	}//=onCommand

}//=AutoDeleteScreen
