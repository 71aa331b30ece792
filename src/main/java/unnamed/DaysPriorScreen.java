/*
 * Asks for a new `days prior` value after a list was too large or stopped, and offers Exit
 * instead. The constructor builds a form with a message, instructions and a numeric field from -99
 * to 99, prefilled by loadDaysPrior. The form calls onItemChanged as it draws each item; there the
 * message and hint get their colors, and rows that fall low on the screen are hidden. onCommand
 * handles OK or Exit, and OK saves the value and opens the settings screen.
 */
package unnamed;

import FenlaLor.DaysTo.Midlet_DaysTo;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Asks for a smaller `days prior` value when the list was too large or stopped.
 */
public final class DaysPriorScreen implements OptionScreen {
    private final Midlet_DaysTo midlet;
    private final Command okCommand;
    private final Command exitCommand;
    private final FormCanvas form;
    private FormCanvas.TextItem messageField;
    private FormCanvas.TextItem hintField;
    private final FormCanvas.ChoiceItem daysPriorChoice;
    private final FormCanvas.SpacerItem toggleItem;

    public DaysPriorScreen(Midlet_DaysTo midlet, boolean errorState) {
        this.midlet = midlet;
        String messageText = null;
        // errorState true means the list was too large; false means STOP was chosen.
        if (errorState) {
            messageText = "List is too large.\n";
        } else {
            messageText = "STOP chosen.";
        }

        form = new FormCanvas();
        form.palette = midlet.Colors;

        form.appendSeparator();


        messageField = form.appendText(messageText, false);

        form.appendSeparator();

        form.appendText("Select Exit or display a smaller list by reducing `days prior`.", true);
        toggleItem = form.appendSpacer();

        hintField = form.appendText("-99 to 99. [*]-1 [#]+1", false);
        String[] allOptions = {"[] days prior"};
        daysPriorChoice = form.appendChoice(allOptions);
        daysPriorChoice.setDisplayMode(2);
        // The field is limited to -99 to 99, matching the hint text.
        daysPriorChoice.setRange(0, -99, 99);

        loadDaysPrior();

        okCommand = new Command("OK", Command.OK, 2);
        exitCommand = new Command("Exit", Command.CANCEL, 3);

        form.setCommand(okCommand);
        form.setCommand(exitCommand);

        form.renderer = this;
    }

    /**
     * Shows this form.
     */
    public final void showForm() {
        midlet.showScreen(form);
    }

    /**
     * Puts the current `days prior` value, less one and at most 10, in the field.
     */
    private void loadDaysPrior() {
        SettingsStore mySettings = midlet.mySettings;
        // Proposes one less than the current value, capped at 10: daysAhead 5 gives 4, 30 gives
        // 10, and 0 gives -1.
        int positiveValue = 10;

        if (mySettings.daysAhead < 11) {
            positiveValue = mySettings.daysAhead-1;
        }
        daysPriorChoice.setNumericValue(0, positiveValue);
        // Also clears the midlet's ListAll flag whenever this screen is built.
        midlet.ListAll = false;
    }

    public final void onShow() {
    }


    public final void onItemChanged(FormCanvas form, Selectable changedItem) {
        Graphics g = form.graphics;
        final Font font = g.getFont();
        
        final int i = changedItem.getIndex();
        
        if (i == messageField.getIndex() || i == hintField.getIndex()) {
            final int fontHeight = font.getHeight();

            final int y = messageField.getY();

            // The message row gets a full-width pale-yellow band at its y before its text is drawn
            // in black. The hint is drawn in grey.
            if (i == messageField.getIndex()) {
                g.setColor(0xffff80);
                g.fillRect(0, y, this.form.canvasWidth, fontHeight);

                g.setColor(ColorScheme.blackColor());
            } else {
                g.setColor(ColorScheme.grayColor());
            }
        }

        if (i == toggleItem.getIndex()) {
            // The spacer is hidden once its y passes canvasWidth less three font heights; with a
            // width of 176 and a 16-pixel font, that is any y above 128. The hint below uses two
            // font heights, so its limit would be 144.
            if (toggleItem.getY() > this.form.canvasWidth - font.getHeight() *3) {
                toggleItem.setVisible(false);
            }
        }
        if (i == hintField.getIndex()) {
            if (hintField.getY() > this.form.canvasWidth - font.getHeight() *2) {
                hintField.setVisible(false);
            }
        }
    }

    /**
     * Saves the entered value, or exits.
     */
    public final void onCommand(Command command) {
        if (command == okCommand) {
            // A blank value shows an error alert, puts focus back on the field and keeps the
            // screen open without saving.
            if (daysPriorChoice.isValueBlank(0)) {
                midlet.showImageAlert(Midlet_DaysTo.TITLE,
                        "Value should be from -99 to 99"
                        + " minutes.", null,
                        AlertType.ERROR);
                daysPriorChoice.setSelected(0);
                return;
            }

            // 10 is the fallback passed to parseValueOr for the field at index 0.
            int value = daysPriorChoice.parseValueOr(0, 10);
            SettingsStore mySettings = midlet.mySettings;
            mySettings.daysAhead = value;
            mySettings.save();
            midlet.showSettings();
        }
        else if (command == exitCommand) {
            // Exit calls finishUp and saves nothing.
            midlet.finishUp();
        }
    }
}
