/*
 * Builds an options screen on a FormCanvas where the user picks one of two layouts ("Short" or
 * "Long") for the days-to display, with an example line drawn underneath. The constructor builds
 * the items and preselects the stored format from the app's SettingsStore. It then adds Save and
 * Cancel and sets this object as the form's renderer, so the form calls onItemChanged and
 * onCommand back. Save stores the chosen index and persists it, and both commands return to the
 * settings screen.
 */
package unnamed;

import FenlaLor.DaysTo.Midlet_DaysTo;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class DateFormatForm implements OptionScreen
{
  private final Midlet_DaysTo app;
  private final Command saveCommand, cancelCommand;
  private final FormCanvas optionsForm;

  private final FormCanvas.TextItem exampleField;
  private final FormCanvas.ChoiceItem formatChoice;


  public DateFormatForm (Midlet_DaysTo midlet)
  {
    app = midlet;
    String[] formats = {"Short", "Long"};

    optionsForm = new FormCanvas();
    optionsForm.palette = app.Colors;

    optionsForm.appendText ("'Days To' format", false);

    // The array order gives the stored value its meaning: index 0 is "Short" and 1 is "Long".
    // onItemChanged tests index 0, and onCommand stores the option index as it is.
    formatChoice = optionsForm.appendChoice (formats);

    optionsForm.appendSpacer();

    exampleField = optionsForm.appendText ("Example:", false);

    // Must run after formatChoice is assigned, because loadSettings toggles that item.
    loadSettings();

    saveCommand = new Command ("Save", Command.OK, 1);
    cancelCommand = new Command ("Cancel", Command.CANCEL, 2);
    optionsForm.setCommand (saveCommand);
    optionsForm.setCommand (cancelCommand);

    optionsForm.renderer = this; /* receive updates */
  }

  public final void show()
  {
    app.showScreen (optionsForm);
  }

  private void loadSettings()
  {
    SettingsStore settings = app.mySettings;
    // The stored format is used directly as an option index, so it is expected to be 0 or 1.
    formatChoice.toggleOption(settings.daysToFormat);
  }

  public final void onShow()
  {

  }

  public final void onItemChanged (FormCanvas m, Selectable item)
  {
      /* update the Example item displayed after choice changed */

    Graphics g = optionsForm.graphics;
    Font font = g.getFont();
    int canvasWidth = optionsForm.canvasWidth;
    int exampleLeft = 0;
    int exampleTop;
    int fontHeight = font.getHeight();

      /* When the example item is repainted,
       * erase the strip under it, then redraw */

    if (item.getIndex() == exampleField.getIndex())
    {
      // The example is drawn one font height below the example item's top, on the line after its
      // "Example:" label. The strip is cleared first so that switching formats leaves no trace of
      // the previous sample.
      exampleTop = exampleField.getY() + fontHeight;
      g.setColor (ColorScheme.backgroundColor (false));
      g.fillRect(exampleLeft,exampleTop,canvasWidth,fontHeight);
      String display;

      if (formatChoice.isItemFocused (0))
      {
        /* short format: the number on a coloured badge, then the text */
        int leftNum = 2 + font.stringWidth ("XX");
        int rightText = font.stringWidth ("4");
        // Centres the "4" on the badge. For example, if "XX" is 14 px wide, the badge is 16 px
        // wide; with a 7 px "4", xx = (16 - 7) / 2 = 4.
        int xx = (leftNum - rightText) / 2;

        g.setColor (ColorScheme.dateStatusColor (4, false));
        g.fillRect(exampleLeft,exampleTop,leftNum,fontHeight - 1);
        g.setColor (ColorScheme.futureColor (4, 0, false));
        g.drawString ("4", xx, exampleTop, Graphics.TOP | Graphics.LEFT);
        g.setColor (0);
        g.drawString ("Xmas", leftNum + 2, exampleTop, Graphics.TOP | Graphics.LEFT);
      }
      else
      {
        display = "4 days to Xmas";
        g.setColor (0);
        g.drawString(display,exampleLeft + 2, exampleTop, Graphics.TOP | Graphics.LEFT);
      }

    }
  }

  public final void onCommand (Command c)
  {
    if (c == saveCommand)
    {
      // 0 for Short and 1 for Long, the same values loadSettings feeds back into toggleOption.
      int choiceIndex = formatChoice.getOptionIndex();
      SettingsStore settings = app.mySettings;
      settings.daysToFormat = choiceIndex;
      settings.save();
      app.showSettings ();
    }
    else if (c == cancelCommand)
    {
      app.showSettings ();
    }
  }

}
