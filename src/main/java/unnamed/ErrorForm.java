/*
 * Shows a Throwable's text, plus an optional extra message, on an LCDUI Form and writes the same
 * text to the log, then offers Exit or ReTry. ReTry resets the settings to defaults but keeps the
 * existing unique ID. It then deletes the index store and starts the sync wait again.
 */
package unnamed;

import FenlaLor.DaysTo.Midlet_DaysTo;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public final class ErrorForm extends Form implements CommandListener
{
  private final Command exitCommand, retryCommand;
  private final Midlet_DaysTo app;

  public ErrorForm (Midlet_DaysTo xmidlet, Throwable e, String s)
  {
    super ("ERROR");
    app = xmidlet;
    StringBuffer sb = new StringBuffer("");
    sb.append(e.toString());
    if (s != null)
    {
      sb.append("\n\n");
      sb.append(s);
    }
    Midlet_DaysTo.logLine(sb.toString());
    e.printStackTrace();
    append (new StringItem (null, sb.toString()));
    exitCommand = new Command ("Exit", Command.EXIT, 1);
    retryCommand = new Command ("ReTry", Command.OK, 2);
    addCommand (exitCommand);
    addCommand (retryCommand);
    setCommandListener (this);
  }

  public final void commandAction (Command c, Displayable s)
  {
    // Exit and ReTry are tested separately, so each press matches at most one of the two commands.
    if (c == exitCommand) app.finishUp();
    if (c == retryCommand)
    {
      Midlet_DaysTo.logLine("Continue chosen");
      String uid = app.mySettings.uid; /* keep this unique ID number */
      app.mySettings.resetDefaults();
      // The saved ID is kept only if it is longer than one character; otherwise the value set by
      // resetDefaults stays.
      if (uid.length() > 1) app.mySettings.uid = uid;
      app.mySettings.save();
      // The settings are saved with the restored ID before the index store is removed and the sync
      // restarted.
      app.myIndex.deleteStore();
      Midlet_DaysTo.logKeyValue ("Restored UID", app.mySettings.uid);
      app.startSyncWait();
    }

  }
}
