/*
 * Builds a two-option form that shows the stored alarm-enabled setting and writes it back on Save.
 * The constructor fills the form, preselects an option from midlet.mySettings and sets itself as
 * form.renderer, so Save and Cancel reach onCommand. Both commands return to the settings screen,
 * and only Save changes and persists the flag.
 */
package unnamed;

import FenlaLor.DaysTo.Midlet_DaysTo;

import javax.microedition.lcdui.Command;

/**
 * Settings screen with a yes or no choice whether an alarm may
 * auto-start the application.
 */
public final class AlarmSettingsScreen implements OptionScreen {
    private final Midlet_DaysTo midlet;
    private final Command saveCommand;
    private final Command cancelCommand;
    private final FormCanvas form;
    private final FormCanvas.ChoiceItem autoStartChoice;

    public AlarmSettingsScreen(Midlet_DaysTo midlet) {
        this.midlet = midlet;
        String[] autoStartChoices = new String[] { "Yes", "No" };
        form = new FormCanvas();
        form.palette = midlet.Colors;
        form.appendText("Alarm can auto-start DaysTo(go)", false);
        autoStartChoice = form.appendChoice(autoStartChoices);
        // This must run after appendChoice has created autoStartChoice, because syncAutoStart
        // toggles an option on that item.
        syncAutoStart();
        saveCommand = new Command("Save", Command.OK, 1);
        cancelCommand = new Command("Cancel", Command.CANCEL, 2);
        form.setCommand(cancelCommand);
        form.setCommand(saveCommand);
        form.renderer = this;
    }

    public final void show() {
        midlet.showScreen(form);
    }

    private void syncAutoStart() {
        if (midlet.mySettings.alarmEnabled) {
            // Option 0 is "Yes". onCommand maps index 0 back to true, so loading and saving stay
            // in step.
            autoStartChoice.toggleOption(0);
        } else {
            autoStartChoice.toggleOption(1);
        }
    }

    @Override
    public final void onShow() {
    }

    @Override
    public final void onItemChanged(FormCanvas formCanvas, Selectable itemState) {
    }

    @Override
    public final void onCommand(Command commandAction) {
        if (commandAction == saveCommand) {
            int selectedChoice = autoStartChoice.getOptionIndex();
            SettingsStore settingsStore = midlet.mySettings;
            // Index 0 ("Yes") gives true and index 1 ("No") gives false. save() persists the value
            // before the settings screen is shown.
            settingsStore.alarmEnabled = (selectedChoice == 0);
            settingsStore.save();
            midlet.showSettings();
        } else if (commandAction == cancelCommand) {
            midlet.showSettings();
        }
    }
}
