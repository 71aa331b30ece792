package unnamed;

import FenlaLor.DaysTo.Midlet_DaysTo;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;

/**
 * SnoozeScreen.java
 * <br>
 * <br>
 * Lets the user snooze or stop the current alarm.
 */
public final class SnoozeScreen implements OptionScreen {
	private final Midlet_DaysTo midlet;
	private final SettingsStore settings;
	private final DateTools adwFunc;
	private final Command okCommand, stopCommand;
	private final FormCanvas snoozeForm;
	private final FormCanvas.ChoiceItem snoozeField;
	private EventRecord event;


	//+------------------------------ SnoozeScreen constructor -----------------------------+
	//Creates a new object of the SnoozeScreen class, and defines its properties and data.
	public SnoozeScreen(Midlet_DaysTo midlet, EventRecord event, boolean isFirstStart) {
		this.midlet = midlet;
		this.settings = midlet.mySettings;
		this.adwFunc = midlet.AdwFunc;
		this.event = event;

		snoozeForm = new FormCanvas();
		snoozeForm.palette = midlet.Colors;
		String[] snoozeOptions = { "Snooze [] min(s)" };
		snoozeForm.appendText("Set snooze time", true);
		snoozeForm.appendSpacer();
		snoozeField = snoozeForm.appendChoice(snoozeOptions);
		snoozeField.setDisplayMode(2);
		// The range 1-99 matches the two-digit snooze field in the settings record.
		snoozeField.setRange(0, 1, 99);


		//Create the buttons.
		okCommand = new Command("OK", Command.OK, 2);
		stopCommand = new Command("Stop", Command.CANCEL, 3);

		loadSnoozeValue();

		//Display the form.
		snoozeForm.setCommand(okCommand);
		snoozeForm.setCommand(stopCommand);
		snoozeForm.renderer = this;
	}//=SnoozeScreen


	public final void show() {
		Display.getDisplay(midlet).setCurrent(this.snoozeForm);
	}//=show


	private void loadSnoozeValue() {
		snoozeField.setNumericValue(0, settings.snoozeMinutes);
	}//=loadSnoozeValue


	public final void onShow() {
	}//=onShow


	public final void onItemChanged(FormCanvas form, Selectable item) {
	}//=onItemChanged


	public final void onCommand(Command out) {
		if (out == okCommand) {
			//Measure the minutes between the alarm date and now, add the snooze minutes to them
			//and schedule the alarm again.
			int lnDiff = adwFunc.parseIntOrDefault(snoozeField.getValue(0), settings.snoozeMinutes);
			// The offset stays relative to the original alarm date, so the elapsed minutes are
			// added to the snooze length: 7 minutes past the alarm with 5 chosen gives an offset
			// of 12.
			int lnMinsDiff = adwFunc.minutesBetween(settings.alarmDate, DateTools.getNow(false));
			Midlet_DaysTo.logKeyValue("nMinsDiff", lnMinsDiff);
			settings.scheduleAlarm(event.recordId, settings.alarmDate, lnMinsDiff + lnDiff);
			// A blank or unparsable entry keeps the previous snooze length.
			settings.snoozeMinutes = adwFunc.parseIntOrDefault(snoozeField.getValue(0), settings.snoozeMinutes);
			settings.save();
			midlet.startSyncWait();
		}
		else if (out == stopCommand) {
			// Id -1 with no date clears the alarm, and serialize then omits the alarm section.
			settings.scheduleAlarm(-1, null, 0);
			settings.save();
			midlet.startSyncWait();
		}
	}//=onCommand

}//=SnoozeScreen
