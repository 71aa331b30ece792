/*
 * Shows the full-screen alarm for the event whose id is stored in the settings, and keeps
 * signalling until the user answers it. The constructor reads that event's description into a
 * ticker, adds Stop and, if allowed, Snooze, then starts a timer. Every 250 ms the timer task
 * refreshes the clock title and runs a backlight, vibrate and beep pattern. Any command cancels
 * the timer. Snooze hands the event to the snooze editor, while Stop clears the scheduled alarm
 * and saves the settings.
 */
package unnamed;

import FenlaLor.DaysTo.Midlet_DaysTo;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.Ticker;

public final class AlarmForm extends Form implements CommandListener
{
	private final Midlet_DaysTo midlet;
	private final SettingsStore settings;
	private final DateTools helper;
	private final Command stopCommand;
	private final Command snoozeCommand;
    private EventRecord event;
    /**
     * Created in startAlarm and cancelled in commandAction; a cancelled Timer cannot be scheduled
     * again, so sounding again needs a new form.
     */
    public Timer timer;
	/**
	 * Tick counter within one signalling cycle, running 0 to 15; it and cycleCount are updated on
	 * the timer thread.
	 */
	public int beatCount = 0;
	public int cycleCount = 0;

	public AlarmForm(Midlet_DaysTo runningApp)
	{
		super(Midlet_DaysTo.TITLE);
		midlet = runningApp;
		settings = runningApp.mySettings;
		helper = runningApp.AdwFunc;

		// Opens the event store, reads the record whose id is the scheduled alarm id, then closes
		// the store, so event supplies the ticker text here and is passed on if the user snoozes.
		event = new EventRecord(midlet);
        event.openStore(false);
        event.readRecord(settings.alarmId, true);
        event.closeStore();

		Date currentDate = settings.alarmDate;
		String datePart = event.description;

		datePart += " - ";
		datePart += midlet.AdwFunc.formatDisplayDate(currentDate, true, false, true);
		
		this.setTicker(new Ticker(datePart));

        Image logoImg = midlet.myCreateImage("/alarm.png");
	    ImageItem logoIcon = new ImageItem(null, logoImg, ImageItem.LAYOUT_CENTER, "<<< ALARM >>>");

		Spacer space = new Spacer(5, 5);

		stopCommand = new Command("Stop", Command.OK, 1);
		snoozeCommand = new Command("Snooze", Command.OK, 2);
	
		this.append(space);
	    this.append(logoIcon);
		addCommand(stopCommand);
		// Snooze is offered only while the snooze count is below 9900 (99*100).
		if (midlet.mySettings.snoozeCount < 99*100) {
			addCommand(snoozeCommand);
		}
	    this.setCommandListener(this);
		
		startAlarm();
	}

	private void startAlarm()
	{
		TimerTask task = new TimerTask()
		{
			public void run() 
			{
				// Once the alarm has been cleared (id below zero or no date) or another screen is
				// current, each tick returns at once, though the timer keeps firing until
				// cancelled.
				if (settings.alarmId < 0 ||
					settings.alarmDate == null ||
					! AlarmForm.this.isShown())
					return;
				// Puts the alarm back in front on every tick in case another screen took over the
				// display.
				midlet.getDisplay().setCurrent(AlarmForm.this);
				String alarmSecond = ":";
				String alarmDate;
				String alarmTitle;

				Date now = DateTools.getNow(true);

				alarmSecond += helper.formatSeconds(now, false);
				alarmTitle = helper.formatHourMinute(now, true);
				alarmTitle += alarmSecond;
				alarmDate = helper.formatDayMonth(now);
				alarmTitle = alarmDate + " " + alarmTitle;

				AlarmForm.this.setTitle(alarmTitle);
				// Signalling lasts four cycles of 16 ticks; at 250 ms a tick that is about 16
				// seconds, after which only the clock title keeps updating.
				if (cycleCount < 4) {
					if (beatCount == 0)
						midlet.getDisplay().flashBacklight(1*1000);
					Thread.currentThread().yield();
					// Vibrates for 1.5 seconds, and only on the third tick of the first cycle.
					if (beatCount == 2 && cycleCount == 0)
						midlet.getDisplay().vibrate(3*500);
					Thread.currentThread().yield();
					// Beeps on ticks 0 to 6, with the second argument rising by 4 each tick: 80,
					// 84, and so on up to 104.
					if (beatCount < 7)
						DateTools.playBeep(0, 80 + beatCount*4);
					Thread.currentThread().yield();
					beatCount++;
					if (beatCount > 15) {
						cycleCount++;
						beatCount = 0;
					}
				}
			}
		};
		timer = new Timer();
		// First tick after 100 ms, then every 250 ms at a fixed rate.
		timer.scheduleAtFixedRate(task, 100, 250);

		// Sets the title once right away so the clock shows before the first tick arrives.
		String alarmSecond = ":";
		String alarmDate;
		String alarmTitle;

		Date now = DateTools.getNow(true);

		alarmSecond += helper.formatSeconds(now, false);
		alarmTitle = helper.formatHourMinute(now, true);
		alarmTitle += alarmSecond;
		alarmDate = helper.formatDayMonth(now);
		alarmTitle = alarmDate + " " + alarmTitle;

		this.setTitle(alarmTitle);
	}

	public final void commandAction(Command c, Displayable d)
	{
		// Cancelled before either branch runs, so no tick can bring this form back while the next
		// screen takes over.
		timer.cancel();
		if (c == snoozeCommand) {
			midlet.displayEditSnooze(this, event, true);
		} else if (c == stopCommand) {
        	// An alarm id of -1 and a null date make any tick still in flight return early.
        	settings.scheduleAlarm(-1, null, 0);
        	settings.save();
			midlet.alarmScreenClosed();
		}
	}
}
