/*
 * Edits the repeat rule of midlet.myEvents: the frequency, every how many periods, and how many
 * times. The constructor builds the form, and loadSettings maps repeatCount, periodType and everyN
 * onto the choices. onItemChanged hides the interval and occurrence items while "Once" is selected
 * and relabels the interval to match the frequency. Save validates the occurrence count and may
 * divert to a confirmation alert for "Month End", then writes the rule back and passes the record
 * to commitAction. Yes and No from that alert come back through onCommand.
 */
package unnamed;

import FenlaLor.DaysTo.Midlet_DaysTo;

import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;

/**
 * Screen for an event's frequency, interval and number of occurrences.
 * When "Month End" would move the series start date, a yes or no alert asks
 * the user to confirm before the event is saved.
 */
public final class EventRecurrenceScreen implements OptionScreen {
    private final Midlet_DaysTo midlet;
    private final Command saveCommand;
    private final Command cancelCommand;
    private final Command yesCommand;
    private final Command noCommand;
    private final FormCanvas form;
    private final FormCanvas.ChoiceItem frequencyChoice;
    private final FormCanvas.ChoiceItem intervalChoice;
    private final FormCanvas.ChoiceItem occursChoice;
    private final FormCanvas.SpacerItem intervalField;
    private final FormCanvas.SpacerItem occursField;
    private final FormCanvas.SeparatorItem monthEndCheck;
    private final FormCanvas.SeparatorItem monthDayCheck;

    public EventRecurrenceScreen(Midlet_DaysTo midlet) {
        this.midlet = midlet;
        String[] frequencyLabels = new String[] { "Once", "Yearly", "Monthly", "Month End", "Weekly", "Daily" };
        String[] intervalLabels = new String[] { "Every [] days" };
        String[] occurrenceLabels = new String[] { "For Unlimited times", "[] times" };
        form = new FormCanvas();
        form.palette = midlet.Colors;
        frequencyChoice = form.appendChoice(frequencyLabels);
        intervalField = form.appendSpacer();
        monthEndCheck = form.appendSeparator();
        intervalChoice = form.appendChoice(intervalLabels);
        occursField = form.appendSpacer();
        monthDayCheck = form.appendSeparator();
        occursChoice = form.appendChoice(occurrenceLabels);
        frequencyChoice.setRowIndex(0, 1);
        frequencyChoice.setRowIndex(1, 2);
        frequencyChoice.setRowIndex(2, 1);
        frequencyChoice.setRowIndex(3, 2);
        frequencyChoice.setRowIndex(4, 1);
        frequencyChoice.setRowIndex(5, 2);
        frequencyChoice.setHint(3, "Mth End");
        intervalChoice.setDisplayMode(2);
        intervalChoice.setRange(0, 1, 999);
        intervalChoice.setRowIndex(0, 0);
        occursChoice.setRange(1, 1, 999);
        // This must follow the appendChoice calls, because loadSettings writes to those items.
        loadSettings();
        saveCommand = new Command("Save", Command.OK, 1);
        cancelCommand = new Command("Cancel", Command.CANCEL, 2);
        yesCommand = new Command("Yes", Command.OK, 1);
        noCommand = new Command("No", Command.CANCEL, 2);
        form.setCommand(cancelCommand);
        form.setCommand(saveCommand);
        form.renderer = this;
    }

    public final void show() {
        midlet.showScreen(form);
    }

    private void loadSettings() {
        frequencyChoice.setSelected(0);
        EventRecord myEvents = midlet.myEvents;
        int currRepeat = myEvents.repeatCount;
        int currPeriod = myEvents.periodType;
        int currInterval = myEvents.everyN;
        // repeatCount 1 means "Once" and -1 means unlimited. Any other value is a count put into
        // the "[] times" field.
        if (currRepeat == 1) {
            frequencyChoice.toggleOption(0);
        } else if (currRepeat == -1) {
            // The frequency option is periodType + 1, the inverse of saveEvent's getOptionIndex()
            // - 1. So periodType 0 selects "Yearly" and periodType 2 selects "Month End".
            frequencyChoice.toggleOption(currPeriod + 1);
            occursChoice.toggleOption(0);
        } else {
            frequencyChoice.toggleOption(currPeriod + 1);
            occursChoice.toggleOption(1);
            occursChoice.setNumericValue(1, currRepeat);
        }
        // everyN is loaded even for "Once". saveEvent writes back 1 in that case.
        intervalChoice.setNumericValue(0, currInterval);
    }

    @Override
    public final void onShow() {
        // When the form shows fewer than 9 rows, the two spacer rows are hidden.
        int rowsVisible = form.visibleRows();
        if (rowsVisible < 9) {
            intervalField.setVisible(false);
            occursField.setVisible(false);
        }
    }

    @Override
    public final void onItemChanged(FormCanvas formCanvas, Selectable itemState) {
        String intervalLabel = "";
        // Each item shown below is hidden while "Once" is selected.
        boolean isOnceSelected = frequencyChoice.isOptionSelected(0);
        int itemIndex = itemState.getIndex();
        if (itemIndex == intervalChoice.getIndex()) {
            FormCanvas.ChoiceItem intervalSelectItem = intervalChoice;
            boolean isIntervalEnabled = false;
            if (!isOnceSelected) {
                isIntervalEnabled = true;
            }
            intervalSelectItem.setVisible(isIntervalEnabled);
            if (frequencyChoice.isOptionSelected(1)) {
                intervalLabel = "Every [] year";
            } else if (frequencyChoice.isOptionSelected(2)) {
                intervalLabel = "Every [] month";
            } else if (frequencyChoice.isOptionSelected(3)) {
                intervalLabel = "Every [] month end";
            } else if (frequencyChoice.isOptionSelected(4)) {
                intervalLabel = "Every [] week";
            } else if (frequencyChoice.isOptionSelected(5)) {
                intervalLabel = "Every [] day";
            }
            // The label becomes plural when the entered interval exceeds 1, with 1 used when
            // parseValueOr gets no valid number. For example, "Monthly" with 3 gives "Every []
            // months".
            if (intervalChoice.parseValueOr(0, 1) > 1) {
                intervalLabel = intervalLabel.concat("s");
            }
            intervalChoice.setLabel(0, intervalLabel);
        }
        if (itemIndex == monthEndCheck.getIndex()) {
            FormCanvas.SeparatorItem separatorItem = monthEndCheck;
            boolean isMonthEndEnabled = false;
            if (!isOnceSelected) {
                isMonthEndEnabled = true;
            }
            separatorItem.setVisible(isMonthEndEnabled);
        }
        if (itemIndex == monthDayCheck.getIndex()) {
            FormCanvas.SeparatorItem separatorItem = monthDayCheck;
            boolean isMonthDayEnabled = false;
            if (!isOnceSelected) {
                isMonthDayEnabled = true;
            }
            separatorItem.setVisible(isMonthDayEnabled);
        }
        if (itemIndex == occursChoice.getIndex()) {
            FormCanvas.ChoiceItem occursSelectItem = occursChoice;
            boolean isOccursEnabled = false;
            if (!isOnceSelected) {
                isOccursEnabled = true;
            }
            occursSelectItem.setVisible(isOccursEnabled);
        }
    }

    @Override
    public final void onCommand(Command commandAction) {
        if (commandAction == cancelCommand) {
            // Cancel calls commitEvent(false) without touching the record's rule.
            midlet.commitEvent(false);
        } else if (commandAction == saveCommand || commandAction == yesCommand) {
            // Yes from the "Month End" alert arrives here as well, because the alert's command
            // listener is the form.
            saveEvent(commandAction);
        } else if (commandAction == noCommand) {
            // No redisplays the form without saving.
            Display.getDisplay(midlet).setCurrent(form);
        }
    }

    private void saveEvent(Command commandAction) {
        // Runs only for Yes from the "Month End" alert. It moves the series start date and last
        // date to their month ends before the checks below.
        if (commandAction == yesCommand) {
            EventRecord myEvents = midlet.myEvents;
            if (frequencyChoice.isOptionSelected(3)) {
                myEvents.setStartDate(DateTools.endOfMonth(myEvents.currentDate));
                myEvents.lastDate = DateTools.endOfMonth(myEvents.lastDate);
            }
        }
        // With "[] times" chosen, a blank count or a count of 1 is refused. An alert says which,
        // the occurrence choice is selected again, and nothing is saved.
        if (occursChoice.isOptionSelected(1) && (occursChoice.isValueBlank(1) || occursChoice.parseValueOr(1, 1) == 1)) {
            String alertMessage;
            if (occursChoice.isValueBlank(1)) {
                alertMessage = "A number from 2-999 should be entered if occurs '[ ] times' is selected.";
            } else {
                alertMessage = "For occurs 1 time, select Frequency 'Once'";
            }
            midlet.showImageAlert(Midlet_DaysTo.TITLE, alertMessage, null, AlertType.ERROR);
            occursChoice.setSelected(1);
            return;
        }
        EventRecord myEvents = midlet.myEvents;
        // "Month End" asks first when the current date is not its month's last day. For example,
        // the 10th of a 30-day month gives daysDelta 20, so an alert with both dates appears and
        // saving waits for Yes or No.
        if (frequencyChoice.isOptionSelected(3)) {
            Date currentDate = DateTools.endOfMonth(myEvents.currentDate);
            long daysDelta = midlet.AdwFunc.daysBetween(myEvents.currentDate, currentDate);
            if (daysDelta != 0L) {
                String alertMessage = "CONFIRM ?";
                String alertMessage2 = alertMessage.concat("\n\nYou have chosen the Month End option.");
                String alertMessage3 = alertMessage2.concat("The event series start date will be changed from ");
                alertMessage3 = alertMessage3.concat(midlet.AdwFunc.formatDayMonth(myEvents.currentDate));
                alertMessage3 = alertMessage3.concat(" to ");
                alertMessage3 = alertMessage3.concat(midlet.AdwFunc.formatDayMonth(currentDate));
                alertMessage = alertMessage3.concat(".");
                Alert alertBox = new Alert(Midlet_DaysTo.TITLE, alertMessage, null, AlertType.WARNING);
                // Alert.FOREVER keeps the alert until Yes or No is chosen.
                alertBox.setTimeout(Alert.FOREVER);
                alertBox.addCommand(yesCommand);
                alertBox.addCommand(noCommand);
                alertBox.setCommandListener(form);
                Display.getDisplay(midlet).setCurrent(alertBox);
                return;
            }
        }
        // Whether the record repeated before this save decides the current-date adjustment further
        // down.
        boolean currentlyRepeating = false;
        if (myEvents.repeatCount != 1) {
            currentlyRepeating = true;
        }
        // repeatCount becomes 1 for "Once", -1 for unlimited, and otherwise the entered count,
        // with 1 as the parse fallback.
        if (frequencyChoice.isOptionSelected(0)) {
            myEvents.repeatCount = 1;
        } else if (occursChoice.isOptionSelected(0)) {
            myEvents.repeatCount = -1;
        } else {
            myEvents.repeatCount = occursChoice.parseValueOr(1, 1);
        }
        int requestedInterval = 1;
        // A one-time event always stores an interval of 1.
        if (myEvents.repeatCount != 1) {
            requestedInterval = intervalChoice.parseValueOr(0, 1);
        }
        myEvents.everyN = requestedInterval;
        int newPeriodType;
        if (frequencyChoice.isOptionSelected(0)) {
            // "Once" stores periodType 1.
            newPeriodType = 1;
        } else if (frequencyChoice.isOptionSelected(0) && requestedInterval == 1) {
            newPeriodType = 4;
        } else if (frequencyChoice.isOptionSelected(0) && requestedInterval == 7) {
            newPeriodType = 3;
        } else {
            // Repeating frequencies store their option index minus one. For example, "Weekly"
            // (index 4) gives periodType 3, matching loadSettings' periodType + 1.
            newPeriodType = frequencyChoice.getOptionIndex() - 1;
        }
        myEvents.periodType = newPeriodType;
        // Turning a one-time event into a series resets currentDate to the start of today. Turning
        // a series back into a one-time event resets it to the start date.
        if (!currentlyRepeating && myEvents.repeatCount != 1) {
            Date currentDate = DateTools.getNow(false);
            Date startOfDay = DateTools.startOfDay(currentDate);
            myEvents.setCurrentDate(startOfDay);
        } else if (currentlyRepeating && myEvents.repeatCount == 1) {
            myEvents.setCurrentDate(myEvents.startDate);
        }
        // The record is advanced from its start date after the rule changes and only then
        // committed.
        myEvents.advanceTo(myEvents.startDate);
        midlet.commitAction(myEvents, Midlet_DaysTo.ACTION_COMMIT);
    }
}
