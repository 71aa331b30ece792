/*
 * Confirms deletion of the current event in midlet.myEvents and passes the chosen action to
 * midlet.commitAction. The constructor probes for a further occurrence, then reloads the record
 * from a saved string. From that result it builds either a repeating-event layout with a scope
 * choice or a single-event layout with a plain confirmation. onItemChanged paints a pale band
 * behind whichever of the three detail rows is passed in. Cancel goes to midlet.startSyncWait
 * without changing anything.
 */
package unnamed;

import FenlaLor.DaysTo.Midlet_DaysTo;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Confirmation screen for deleting an event. For a repeating event the user chooses
 * between the chosen date only and all occurrences, then midlet.commitAction applies it.
 */
public final class DeleteEventScreen implements OptionScreen {
    private final Midlet_DaysTo midlet;
    private final Command deleteCommand;
    private final Command cancelCommand;
    private final FormCanvas form;
    private FormCanvas.ChoiceItem scopeChoice = null;
    private FormCanvas.TextItem eventItem = null;
    private FormCanvas.TextItem startsItem = null;
    private FormCanvas.TextItem chosenItem = null;
    private boolean singleOccurrence = false;

    public DeleteEventScreen(Midlet_DaysTo midlet) {
        this.midlet = midlet;
        int scopeSelection = 0;
        String[] scopeOptions = new String[] { "chosen date only", "all occurrences" };
        EventRecord myEvents = midlet.myEvents;
        // The record is saved to a string before nextOccurrence and reloaded from it afterwards,
        // so the probe's effect on the shared midlet.myEvents is undone.
        String recordString = myEvents.toRecordString(true);
        boolean hasFutureOccurrence = myEvents.nextOccurrence();
        myEvents.fromRecordString(recordString);
        // A one-time event (repeatCount 1), or a series with no further occurrence, counts as a
        // single occurrence, so no scope choice is offered.
        if (myEvents.repeatCount == 1 || !hasFutureOccurrence) {
            singleOccurrence = true;
        }
        form = new FormCanvas();
        form.palette = midlet.Colors;
        if (!singleOccurrence) {
            form.appendSeparator();
            // The summary text is built for prevDate, the occurrence the user chose.
            String summary = myEvents.getRescheduledText(myEvents.prevDate);
            eventItem = form.appendText(summary, false);
            String startLabel = "Starts: ";
            startLabel = startLabel.concat(midlet.AdwFunc.formatDisplayDate(myEvents.startDate, false, true, false));
            startsItem = form.appendText(startLabel, false);
            String chosenLabel = "Chosen: ";
            chosenLabel = chosenLabel.concat(midlet.AdwFunc.formatDisplayDate(myEvents.prevDate, false, true, false));
            chosenItem = form.appendText(chosenLabel, false);
            form.appendSeparator();
            form.appendText("Delete ?", false);
            scopeChoice = form.appendChoice(scopeOptions);
            form.appendSeparator();
        } else {
            form.appendSeparator();
            String summary = myEvents.getRescheduledText(myEvents.prevDate);
            eventItem = form.appendText(" ".concat(summary), false);
            // A blank row keeps startsItem non-null, because onItemChanged reads the index of all
            // three text items in both layouts.
            startsItem = form.appendText(" ", false);
            // In this layout the date shown is the series start date, not prevDate.
            String chosenDate = midlet.AdwFunc.formatDisplayDate(myEvents.startDate, false, true, false);
            String chosenLabel = "Date: ".concat(chosenDate);
            chosenItem = form.appendText(chosenLabel, false);
            form.appendSeparator();
            form.appendSpacer();
            form.appendText("Confirm delete?", false);
        }
        deleteCommand = new Command("Delete", Command.OK, 1);
        cancelCommand = new Command("Cancel", Command.CANCEL, 2);
        form.setCommand(deleteCommand);
        form.setCommand(cancelCommand);
        form.renderer = this;
    }

    public final void show() {
        midlet.showScreen(form);
    }

    @Override
    public final void onShow() {
    }

    @Override
    public final void onItemChanged(FormCanvas formCanvas, Selectable itemState) {
        // The three detail items are compared by index. A match paints a pale band, one font
        // height tall and the full canvas width, at that row's y, then resets the colour to black.
        // Other items leave the graphics untouched.
        int selectedItemIdx = itemState.getIndex();
        int rowToHighlight = -1;
        if (selectedItemIdx == eventItem.getIndex()) {
            rowToHighlight = eventItem.getY();
        }
        if (selectedItemIdx == startsItem.getIndex()) {
            rowToHighlight = startsItem.getY();
        }
        if (selectedItemIdx == chosenItem.getIndex()) {
            rowToHighlight = chosenItem.getY();
        }
        if (rowToHighlight != -1) {
            Graphics g = formCanvas.graphics;
            Font f = g.getFont();
            g.setColor(16777088);
            g.fillRect(0, rowToHighlight, form.canvasWidth, f.getHeight());
            g.setColor(0);
        }
    }

    @Override
    public final void onCommand(Command commandAction) {
        if (commandAction == deleteCommand) {
            EventRecord myEvents = midlet.myEvents;
            boolean deleteAllInSeries = true;
            // scopeChoice exists only in the repeating layout, so singleOccurrence is tested
            // first. Option 0 ("chosen date only") deletes one occurrence; every other case
            // deletes the whole series.
            if (!singleOccurrence && scopeChoice.isOptionSelected(0)) {
                deleteAllInSeries = false;
            }
            if (!deleteAllInSeries) {
                midlet.commitAction(myEvents, Midlet_DaysTo.ACTION_DELETE_SINGLE);
            } else {
                midlet.commitAction(myEvents, Midlet_DaysTo.ACTION_DELETE_ALL);
            }
        } else if (commandAction == cancelCommand) {
            midlet.startSyncWait();
        }
    }
}
