package unnamed;

import FenlaLor.DaysTo.Midlet_DaysTo;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

/** Waiting screen for various purposes   
 */
public final class WaitForm extends Form implements CommandListener {

 // ====================================================================================
 // Instance variables
 // ------------------------------------------------------------------------------------
 // ====================================================================================
 
 private final Midlet_DaysTo      midlet;
 /**
  * Stays null when cancelLabel is empty. commandAction() then never matches it.
  */
 private Command       cancelCommand  = null;
 private Command       helpCommand    = null;
 private final StringItem      messageItem;
 private int           waitId;
 /**
  * A StringItem on MIDP-1 and a Gauge otherwise. setProgress() and setProgressMax() cast to Gauge,
  * so they must not be called on MIDP-1.
  */
 private Item          progressItem;
 /**
  * Created only when bUseStorageUnit is true, otherwise null.
  */
 private Gauge         storageGauge;
 
 
 
 // ---- end instance variables --------------------------------------------------------
 
 
 /**
     * @param midlet the owning midlet
     * @param estimate maximum gauge value, below 1 for an indefinite gauge
     * @param title message text to show
     * @param cancelLabel label of the cancel command, empty for no commands
     * @param waitId id passed back to the midlet on cancel
     * @param bWithHelp whether to offer a help command
     * @param bUseStorageUnit whether to show a data storage gauge
     */
    public WaitForm( final Midlet_DaysTo midlet
                    ,int          estimate
                    , final String       title
                    , final String       cancelLabel
                    , final int          waitId
                    , final boolean      bWithHelp
                    , final boolean      bUseStorageUnit) {
       // The form title is always the MIDlet's title. The title argument becomes the message text
       // instead.
       super(Midlet_DaysTo.TITLE);
       this.midlet         = midlet;
       this.waitId         = waitId;
       
       if (midlet.MIDP1) {
           progressItem = new StringItem(null, "\n\n Please wait...");
           
       } else {
           // Build the progress gauge
           if (estimate < 1) {
               // estimate below 1 gives an indefinite, continuously running gauge with no progress
               // value.
               progressItem = new Gauge  (null, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);

           } else {
               // A non-interactive gauge running from 0 up to estimate.
               progressItem = new Gauge  (null, false, estimate, 0);

           }
       }
       messageItem     = new StringItem(null, title);
       // Append order sets the screen order: the progress indicator, then the message, then the
       // optional storage gauge.
       append( progressItem );
       append( messageItem  );

       if (bUseStorageUnit) {
           final StringItem text = new StringItem(null, "\n Data storage...");
           storageGauge = new Gauge  (null, false, 100, 0);
           append(  text  );
           append( storageGauge  );
       }
       // Prepare the Cancel and Help commands
       if (!DateTools.isEmpty(cancelLabel)) {
           // associate/print commands only with non-empty label
           cancelCommand = new Command(cancelLabel, Command.EXIT, 1);
           addCommand(cancelCommand);
           if (bWithHelp) {
               helpCommand = new Command("Help", Command.HELP, 2);
               addCommand(helpCommand);
           }
           // The listener is registered only when commands exist.
           setCommandListener(this);
       }
       
    }
    
    /**
     * @param cmd the command invoked
     * @param form the displayable it was invoked on
     */
    @Override
    public final void commandAction(final  Command cmd, final Displayable form) {
       if (cmd == cancelCommand) {
          // waitId tells the MIDlet which wait is being cancelled.
          midlet.cancelWait(waitId);   // abort logic
       }
       if (cmd == helpCommand) {
          midlet.displayHelpBtoothSync("", this);
       }
    }
    
    /** Set or extend the message text   
     * @param msg text to show
     * @param appendToOld whether to append to the existing text instead of replacing it
     */
    public final void appendMessage( final String msg, 
                               final boolean appendToOld) {

       String text ="";
       if (appendToOld) {
           text = messageItem.getText();
       }
       // Without appendToOld the new text replaces the old.
       messageItem.setText( text.concat(msg) );
    }
    
    /** 
     * @param progress new gauge value, limited to the gauge's maximum
     */
    public final void setProgress( int progress ) {
       final Gauge gauge = (Gauge) progressItem;
       // An indefinite gauge, until setProgressMax gives it a length, shows no progress value.
       if (gauge.getMaxValue() == Gauge.INDEFINITE) {
           return;
       }
       // Values above the maximum are clamped to it.
       if (progress > gauge.getMaxValue()) {
           progress = gauge.getMaxValue();
       }
       gauge.setValue(progress);
    }
    
    /** 
     * @param msgMax new gauge maximum, at least 1
     */
    public final void setProgressMax(int msgMax) {
       final Gauge gauge = (Gauge) progressItem;
       // Values below 1 are raised to 1. Gauge rejects 0, and -1 is Gauge.INDEFINITE, which would
       // change the gauge's mode.
       if (msgMax < 1) msgMax = 1;
       gauge.setMaxValue(msgMax);
    }    


} // end class WaitForm
