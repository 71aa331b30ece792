/*
 * Lets the user pick the calendar date format and stores the chosen option index in the settings.
 * The constructor builds the form and preselects the stored format. The form then calls back
 * through renderer, into onItemChanged while drawing items and into onCommand for Save or Cancel.
 * Both commands return to the settings screen.
 */
package unnamed;

import FenlaLor.DaysTo.Midlet_DaysTo;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * A choice of date format.
 */
public final class DateFormatScreen implements OptionScreen {
    private final Midlet_DaysTo midlet;
    private final Command saveCommand;
    private final Command cancelCommand;
    private final FormCanvas form;
    private final FormCanvas.TextItem exampleField;
    private final FormCanvas.ChoiceItem formatChoice;

    public DateFormatScreen(Midlet_DaysTo midlet) {
        this.midlet = midlet;
        // The option index is stored in dateFormat: 0 is dd mm yyyy, 1 is mm dd yyyy, as
        // SettingsCanvas reads it.
        String[] allOptions = {"dd mm yyyy", "mm dd yyyy"};
        form = new FormCanvas();
        form.palette = midlet.Colors;
        form.appendText("Date format, for calendar", true);
        formatChoice = form.appendChoice(allOptions);
        form.appendSpacer();

        exampleField = form.appendText("", false);
        // The choice item must exist before loadFormat runs, because it toggles the stored index
        // on that item.
        loadFormat();

        saveCommand = new Command("Save", Command.OK, 1);
        cancelCommand = new Command("Cancel", Command.CANCEL, 2);
        form.setCommand(saveCommand);
        form.setCommand(cancelCommand);
        // Setting renderer hands the item and command callbacks to this object.
        form.renderer = this;
    }

    public final void showForm() {
        midlet.showScreen(form);
    }

    private void loadFormat() {
        SettingsStore mySettings = midlet.mySettings;
        // dateFormat is used directly as the option index, so it must be 0 or 1.
        final int toggleChoice = mySettings.dateFormat;
        formatChoice.toggleOption(toggleChoice);
    }

    public final void onShow() {
    }

    public final void onItemChanged(FormCanvas form, Selectable changedItem) {
        Graphics g = form.graphics;
        final int i = changedItem.getIndex();


        // The example label follows which option is focused, not which one is saved: the first
        // option shows the day first. Blue is set on the form's graphics for drawing this item.
        if (i == exampleField.getIndex()) {
            if (formatChoice.isItemFocused(0)) {
                exampleField.setLabel("Example: 25-12-2006");
            } else {
                exampleField.setLabel("Example: 12-25-2006");
            }

            g.setColor(0x0000ff);
        }
    }


    public final void onCommand(Command command) {
        if (command == saveCommand) {
            int toggleValue = formatChoice.getOptionIndex();
            SettingsStore mySettings = midlet.mySettings;
            // Only Save writes and persists the index; Cancel leaves the stored format as it was.
            mySettings.dateFormat = toggleValue;
            mySettings.save();
            midlet.showSettings();
        }
        else if (command == cancelCommand) {
            midlet.showSettings();
        }
    }
}
