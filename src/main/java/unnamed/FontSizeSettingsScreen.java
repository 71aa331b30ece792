/*
 * Lets the user pick a font size, with a sample row that previews a size before it is saved. The
 * constructor preselects the stored fontSize. onItemChanged receives each item along with the
 * form's Graphics and sets the font and colour for it: the sample row gets the size focused in the
 * choice, and every other item gets medium black. Save stores the chosen index and returns to
 * settings. Colors opens a ColorPickerCanvas, and Cancel returns to settings.
 */
package unnamed;

import FenlaLor.DaysTo.Midlet_DaysTo;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Font-size picker screen. An example row below the choice is painted in the
 * selected size and highlighted in blue so the user sees the effect.
 */
public final class FontSizeSettingsScreen implements OptionScreen {
    private final Midlet_DaysTo midlet;
    private final Command saveCommand;
    private final Command cancelCommand;
    private final Command colorsCommand;
    private final FormCanvas form;
    private final FormCanvas.TextItem exampleItem;
    private final FormCanvas.ChoiceItem sizeChoice;

    public FontSizeSettingsScreen(Midlet_DaysTo midlet) {
        this.midlet = midlet;
        String[] fontSizes = new String[] { "Small", "Medium", "Large" };
        form = new FormCanvas();
        form.palette = midlet.Colors;
        form.appendText("Font size", true);
        sizeChoice = form.appendChoice(fontSizes);
        form.appendSpacer();
        exampleItem = form.appendText("", false);
        selectCurrentSize();
        saveCommand = new Command("Save", Command.OK, 1);
        colorsCommand = new Command("Colors", Command.OK, 2);
        cancelCommand = new Command("Cancel", Command.CANCEL, 3);
        form.setCommand(saveCommand);
        form.setCommand(colorsCommand);
        form.setCommand(cancelCommand);
        form.renderer = this;
    }

    public final void show() {
        midlet.showScreen(form);
    }

    /**
     * Shows the same form instance again, so the choice keeps whatever selection it had.
     */
    public final void reopen() {
        midlet.showScreen(form);
    }

    private void selectCurrentSize() {
        SettingsStore settingsStore = midlet.mySettings;
        // fontSize holds the size index: 0 Small, 1 Medium, 2 Large, matching the choice order and
        // the sizes used in onItemChanged.
        int fontSizeIdx = settingsStore.fontSize;
        sizeChoice.toggleOption(fontSizeIdx);
    }

    @Override
    public final void onShow() {
    }

    @Override
    public final void onItemChanged(FormCanvas formCanvas, Selectable itemState) {
        // Only the font and colour on formCanvas.graphics are changed. The sample row follows the
        // option that isItemFocused reports rather than the saved value.
        Graphics g = formCanvas.graphics;
        Font base = g.getFont();
        Font current = null;
        if (itemState.getIndex() == exampleItem.getIndex()) {
            String sample;
            if (sizeChoice.isItemFocused(0)) {
                current = Font.getFont(base.getFace(), base.getStyle(), Font.SIZE_SMALL);
                sample = "Example: Small";
            } else if (sizeChoice.isItemFocused(1)) {
                current = Font.getFont(base.getFace(), base.getStyle(), Font.SIZE_MEDIUM);
                sample = "Example: Medium";
            } else {
                current = Font.getFont(base.getFace(), base.getStyle(), Font.SIZE_LARGE);
                sample = "Example: Large";
            }
            g.setFont(current);
            // 255 is pure blue in the 0xRRGGBB colour value setColor takes.
            g.setColor(255);
            exampleItem.setLabel(sample);
        } else {
            // Every other item gets black medium text, so the sample's font and colour do not
            // carry over.
            g.setColor(0);
            g.setFont(Font.getFont(base.getFace(), base.getStyle(), Font.SIZE_MEDIUM));
        }
    }

    @Override
    public final void onCommand(Command commandAction) {
        if (commandAction == saveCommand) {
            // The selected option index is stored directly as fontSize.
            int selectedFontIdx = sizeChoice.getOptionIndex();
            SettingsStore settingsStore = midlet.mySettings;
            // Only Save stores the index. Cancel leaves fontSize unchanged, and Colors opens the
            // picker with this screen passed to it.
            settingsStore.fontSize = selectedFontIdx;
            settingsStore.save();
            midlet.showSettings();
        } else if (commandAction == colorsCommand) {
            ColorPickerCanvas picker = new ColorPickerCanvas(midlet, this);
            midlet.showScreen(picker);
        } else if (commandAction == cancelCommand) {
            midlet.showSettings();
        }
    }
}
