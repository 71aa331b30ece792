package unnamed;

import FenlaLor.DaysTo.Midlet_DaysTo;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Command;

/**
 * A form to choose and modify the time of a date record.
 */
public final class EventTimeScreen implements OptionScreen {
    private final Midlet_DaysTo midlet;
    private Timer timer;
    private final Command saveCommand;
    private final Command cancelCommand;
    private final FormCanvas form;
    private final FormCanvas.ChoiceItem allDayChoice;
    private final FormCanvas.TimeItem timeField;

    public EventTimeScreen(Midlet_DaysTo midlet) {
        this.midlet = midlet;
        String[] allOptions = {"All day", "Set time"};
        form = new FormCanvas();
        form.palette = midlet.Colors;
        form.appendText("Event Time", false);
        allDayChoice = form.appendChoice(allOptions);
        timeField = form.appendTime();
        loadEventTime();

        saveCommand = new Command("Save", Command.OK, 1);
        cancelCommand = new Command("Cancel", Command.CANCEL, 2);
        form.setCommand(saveCommand);
        form.setCommand(cancelCommand);
        form.renderer = this;
    }

    /**
     * On MIDP2, update on a one-minute schedule.
     */
    private void startTimer() {
        // The minute timer runs only when MIDP1 is false.
        if (!midlet.MIDP1) {
            TimerTask tmpTask;
            tmpTask = new TimerTask() {

                public final void run() {
                    //Update the title with the current date and time.
                    final Date currentDate = DateTools.getNow(false);

                    final String timeText = midlet.AdwFunc.formatHourMinute(
                            currentDate, true);

                    final String previewTime = midlet.AdwFunc.formatDayMonth(
                            currentDate) + " " + timeText;

                    form.setTitleText(previewTime);
                }
            };

            // The first tick comes one minute from now, then every 60000 ms; updatePreview fills
            // the title at once so it is not blank until then.
            Date firstTime = DateTools.addMinutes(DateTools.getNow(false), 1);

            // A showing again replaces the timer of the one before.
            if (timer != null) {
                timer.cancel();
            }
            timer = new Timer();
            timer.scheduleAtFixedRate(tmpTask, firstTime, DateTools.MINUTE_MILLIS);

            updatePreview();
        }
    }

    /**
     * Shows the current date and time in the title.
     */
    private void updatePreview() {
        final Date currentDate = DateTools.getNow(false);
        final String timeText = midlet.AdwFunc.formatHourMinute(
                currentDate, true);

        final String previewTime = midlet.AdwFunc.formatDayMonth(
                currentDate) + " " + timeText;
        form.setTitleText(previewTime);
    }


    /**
     * Render the Set Event Time screen.
     */
    public final void showForm() {
        midlet.showScreen(form);
    }



    /**
     * Populate the time text and option choice.
     */
    private void loadEventTime() {
        final EventRecord myEvents = midlet.myEvents;
        boolean hasEndDate = myEvents.hasEndDate;
        Date currentDate = myEvents.currentDate;
        final String timeText;
        // Without an end date the field shows 00:00; otherwise it shows the time of currentDate.
        if (!hasEndDate) {
            timeText = "00:00";
            timeField.setTime(timeText);
        } else {
            timeText = midlet.AdwFunc.formatHourMinute(
                    currentDate, true);
            timeField.setTime(timeText);
        }
        // An event without an end date is an all-day one.
        allDayChoice.toggleOption(hasEndDate ? 1 : 0);
        timeField.focusField(0);
    }


    public final void onShow() {
        startTimer();
    }

    /**
     * Format and update the control states.
     */
    public final void onItemChanged(FormCanvas form, Selectable changedItem) {
        // The time field is enabled only when "Set time" is chosen.
        if (allDayChoice.isOptionSelected(0)) {
            timeField.setVisible(false);
        } else {
            timeField.setVisible(true);
        }
    }


    /**
     * Saves the chosen time into the event, or cancels.
     */
    public final void onCommand(Command command) {
        // Both commands leave the form, so its minute timer stops.
        if (timer != null) {
            timer.cancel();
        }
        if (command == saveCommand) {
            boolean hasEndDate = true;
            Date aTime = null;
            // All day clears hasEndDate and takes the time of day from Date(0).
            if (allDayChoice.isOptionSelected(0)) {
                hasEndDate = false;
                aTime = new Date(0);
            } else {
                aTime = timeField.getTimeValue();
            }

            final long milliseconds = midlet.AdwFunc.millisSinceMidnight(aTime);
            final EventRecord myEvents = midlet.myEvents;

            myEvents.setHasEndDate(hasEndDate);
            // The new start is the start of the same day plus the chosen time, e.g. 9:30 adds
            // 34,200,000 ms.
            final long daystamp = DateTools.startOfDay(
                    myEvents.startDate).getTime();

            myEvents.setStartDate(new Date(daystamp + milliseconds));
            midlet.commitAction(myEvents, Midlet_DaysTo.ACTION_COMMIT);
        }
        else if (command == cancelCommand) {
            midlet.commitEvent(false);
        }
    }
}
