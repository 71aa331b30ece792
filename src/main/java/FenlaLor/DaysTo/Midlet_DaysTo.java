/*
 * Drives the application's screen flow. The constructor reads the application properties and
 * builds the date helpers, colours, settings and event index. startApp either builds the event
 * list on a background thread behind a wait screen or restores the current screen. Editor methods
 * record a menu row in navIndex or selectedIndex and open editor screens. Saves and deletes go
 * through commitAction, a MessageCanvas and paintMessageDone, and Bluetooth sync runs DeviceSearch
 * and then a SyncWorker thread whose outcome reaches syncResult. showScreen remembers each
 * requested screen in nextDisplay and holds it back while the alarm form is current, and finishUp
 * either quits or starts an alarm registrar thread.
 */
package FenlaLor.DaysTo;

import java.io.IOException;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.AlarmForm;
import unnamed.AlarmRegistrar;
import unnamed.AlarmSettingsScreen;
import unnamed.AutoDeleteScreen;
import unnamed.BluetoothScanner;
import unnamed.ColorScheme;
import unnamed.DateFormatForm;
import unnamed.DateFormatScreen;
import unnamed.DateTools;
import unnamed.DatePickerCanvas;
import unnamed.DaysPriorScreen;
import unnamed.DeleteEventScreen;
import unnamed.DescriptionBox;
import unnamed.DeviceSearch;
import unnamed.ErrorForm;
import unnamed.EventDetailCanvas;
import unnamed.EventIndex;
import unnamed.EventListCanvas;
import unnamed.EventRecord;
import unnamed.EventRecurrenceScreen;
import unnamed.EventTimeScreen;
import unnamed.FontSizeSettingsScreen;
import unnamed.InfoForm;
import unnamed.MessageCanvas;
import unnamed.PriorWarningForm;
import unnamed.SendToList;
import unnamed.SettingsCanvas;
import unnamed.SettingsStore;
import unnamed.SnoozeMinutesForm;
import unnamed.SnoozeScreen;
import unnamed.SyncMenuList;
import unnamed.SyncWorker;
import unnamed.WaitForm;

/**
 * DaysTo(go)
 */
public class Midlet_DaysTo extends MIDlet implements CommandListener {
	/**
	 * Result codes for syncResult. SYNC_OK and any code not listed there keep an empty header and
	 * details, so showMessageThen goes straight to the sync menu with no alert.
	 */
	public static final int SYNC_OK=0;
	public static final int SYNC_ERR=1;
	public static final int SYNC_INCOMPATIBLE_VERSION=2;
	public static final int SYNC_INCOMPATIBLE_TIME=3;
	public static final int SYNC_INCOMPLETE=4;
	public static final int SYNC_CANCELLED=5;
	
	/**
	 * Codes handed from commitAction through MessageCanvas to paintMessageDone. Only ACTION_COMMIT
	 * gets the "Saving" prompt; every other code, ACTION_QUIT included, shows "Deleting Event...".
	 */
	public static final int ACTION_COMMIT=0;
	public static final int ACTION_DELETE_SINGLE=1;
	public static final int ACTION_DELETE_ALL=2;
	public static final int ACTION_QUIT=3;
	
	/**
	 * Wait actions stored by WaitForm and passed back to cancelWait, where the values 0, 1 and 2
	 * are also handled as plain numbers.
	 */
	public static final int NEXT_SENDALL_MENU=3;
	public static final int NEXT_REDUCE=4;
	
	public int MODULE_REMINDERS_LIST=0;

	public static String TITLE="DaysTo(go)";
	public static String PRODUCT_NAME="DaysTo";
	// NOTE: PRODUCT_VERSION is replaced in the constructor by the MIDlet-Version property
	public String PRODUCT_VERSION="02.00";
	public static String PRODUCT_URL="vendor.example";
	
	/**
	 * Row position for the settings screens: the settings editors store it and showSettings passes
	 * it to SettingsCanvas. startSyncWait resets it to 0.
	 */
	private int selectedIndex=0; 
	/**
	 * Row position for event editing, passed to EventDetailCanvas. commitEvent can advance it, to
	 * at most 4.
	 */
	private int navIndex=0;
	public boolean ListAll=false;
	public boolean ShrinkOverdues=true;
	
	private WaitForm waitScreen;
	private ErrorForm errorScreen;

	/**
	 * At most one alarm timer is kept, because setAlarmTimer cancels the old one before scheduling
	 * a new one.
	 */
	private Timer alarmTimer=null;
	/**
	 * Set by cancelWait when it stops a running search and cleared by startSearch. isCancelSend
	 * reports it.
	 */
	private boolean searchCancelled=false;
	/**
	 * Comes from mySettings.load(). checkBluetoothSupport clears it on its first call, so the
	 * Bluetooth notice appears at most once per launch.
	 */
	private boolean checkBluetooth=false;
	private Command exitCommand;
	
	public DateTools AdwFunc;
	public ColorScheme Colors;
	public SettingsStore mySettings;
	public EventRecord myEvents;
	private EventRecord savedEvents;  // used when commitAction() required
	public EventIndex myIndex;
	private SyncWorker btSearchTask;
	
	/**
	 * The event list canvas built on its own thread by startSyncWait. It is also the list screen
	 * shown by resumeAfterWait and the return screen for info forms and the database-full alert.
	 * It stays null until the first startSyncWait.
	 */
	private EventListCanvas syncTask;
	/**
	 * Recorded by cancelListing and passed to DaysPriorScreen by showReduceDaysPrior.
	 */
	private boolean listTooLarge=false;

	public boolean MIDP1;
	/**
	 * The latest screen passed to showScreen, including screens requested while the alarm form was
	 * up. alarmScreenClosed shows it again.
	 */
	public Displayable nextDisplay;

	/**
	 * The MIDlet constructor.
	 */
	public Midlet_DaysTo() { 
		PRODUCT_VERSION =getAppProperty("MIDlet-Version"); 
		String profile_spec=getAppProperty("MicroEdition-Profile");
		AdwFunc=new DateTools(profile_spec);
		Colors = new ColorScheme();
		MIDP1=isMidp1();
		initColors();
		mySettings = new SettingsStore(this);
		myIndex=new EventIndex(this);
		// The boolean that load returns becomes checkBluetooth, so the settings store must exist
		// before this call.
		checkBluetooth=mySettings.load();
	}
	private void initColors() {
		Display disp = Display.getDisplay(this);
		// A two-colour display sets Colors.focused, and Colors.selected is true exactly when the
		// display reports no colour support.
		if (disp.numColors() == 2) {Colors.focused = true; }
		Colors.selected = disp.isColor() ? false : true;
		Colors.offColor = disp.getColor(Display.COLOR_HIGHLIGHTED_BACKGROUND);
		Colors.onColor = disp.getColor(Display.COLOR_HIGHLIGHTED_FOREGROUND);
		// A white highlight background is swapped for 0xff so it still stands out against a white
		// screen, and black highlight text for white.
		if (Colors.offColor==0xffffff) Colors.offColor=0xff;
		if (Colors.onColor==0) Colors.onColor=0xffffff;
	}

	/**
	 * The entry point which starts the Application.
	 */
	public void startApp() {
		// Called at launch time and after pauseApp() called
		
		Displayable dis = Display.getDisplay(this).getCurrent();
		// After a pause the screen goes back through showScreen, so nextDisplay is updated and an
		// alarm form that is showing is not covered.
		if (dis==null)startSyncWait();  // Show first screen
		else showScreen(dis);   // Return to wherever you came from

		// Runs on every start. The old timer is cancelled first, so a resume never leaves two
		// alarms pending.
		setAlarmTimer();  // conditionally set alarm timer
	}

	public void setAlarmTimer() {

		// Timer.cancel drops any scheduled task. The old timer is cancelled even when no new alarm
		// is scheduled below.
		if (alarmTimer!=null) alarmTimer.cancel();

		// A new alarm is scheduled only when alarmId is not negative and alarmDate is set.
		if (!(mySettings.alarmId<0 || mySettings.alarmDate==null)) {
			// create task
			TimerTask task = new TimerTask() { public final void run() { Midlet_DaysTo.triggerAlarm(Midlet_DaysTo.this); } };
			// The start date is derived from alarmDate and snoozeCount through the DateTools
			// helpers. If the result is already past, Timer.schedule runs the task at once.
			Date startD=DateTools.addMinutes(mySettings.alarmDate, mySettings.snoozeCount);
			startD=DateTools.startOfMinute(startD);
			alarmTimer=new Timer();
			alarmTimer.schedule(task, startD);
		}
	}
	/**
	 * Creates, shows AlarmForm.
	 */
	private void showAlarmScreen() {
		// The form is set directly rather than through showScreen, so nextDisplay still names the
		// screen to return to. While the form is current, showScreen only records new screens.
		AlarmForm af = new AlarmForm(this);
		Display.getDisplay(this).setCurrent(af);
	}
	/**
	 * Called after the alarm screen is closed.
	 * Sets current display to the screen stored in nextDisplay.
	 */
	public void alarmScreenClosed() {
		Display.getDisplay(this).setCurrent(nextDisplay);
	}
	/**
	 * Called when the MIDlet is paused.
	 */
	public void pauseApp() {
	}

	/**   
	 * Called when the MIDlet is terminated.
	 */
	public void destroyApp(boolean unconditional) {
		// Any exception from closing the index is swallowed so that destruction carries on.
		try {myIndex.closeStore();}catch (Exception e) {}
	}
	private void quitApp() {
		// destroyApp is called first because MIDP does not call it after notifyDestroyed.
		destroyApp(true);
		this.notifyDestroyed();
	}
	
	public final void showScreen(Displayable d) {
		nextDisplay=d;
		boolean alarmActive=false;
		Displayable cur = Display.getDisplay(this).getCurrent();
		if (cur!=null) {
			// The check compares exact class names, so only an AlarmForm instance itself, not a
			// subclass, counts as the alarm screen.
			String className = cur.getClass().getName();
			// While the alarm screen is current, requested screens are only remembered, not shown.
			alarmActive = (className.equals(AlarmForm.class.getName()));
		}
		if (!alarmActive) Display.getDisplay(this).setCurrent(d);
	}
	public Display getDisplay() {return Display.getDisplay(this);}

	/**
	 * The source argument is not used; every caller goes through finishUp.
	 */
	public final void exitApp(Object source) {
		finishUp();
	}
	// close stores, then register the alarm or quit
	public final void finishUp() {
		// close event stores
		if (myEvents!=null) {
			// myEvents is null until the first loadEvents, hence the check. Both stores are closed
			// before the alarm registrar starts or the app quits.
			myEvents.closeStore();
		}
		if (myIndex!=null) {
			myIndex.closeStore();
		}
		System.gc();

		// The app quits here only when auto-start is disabled. Otherwise the registrar runs on its
		// own thread and finishUp returns at once.
		if (mySettings.alarmEnabled) {
			// start alarm registrar
			
			AlarmRegistrar ar=new AlarmRegistrar(this);
			Thread t = new Thread(ar);
			t.start();

		} else {
			quitApp();
		}
	}

	public final void onAutoStartResult(boolean success) {
		if (success==false) {
			// The flag is cleared in memory, so Exit goes through commandAction and exitApp to
			// finishUp and then quits.
			mySettings.alarmEnabled=false;
	        // A new Exit command replaces the field each time. commandAction compares by identity,
	        // so only the most recently created Exit command is recognised.
	        exitCommand = new Command("Exit",Command.EXIT,1);
			String message=
				"Could not activate auto-start."+
				"\n\nIf this error persists you may disable auto-start via the settings.";
			Alert alert = new Alert("DaysTo(go)", message, null, AlertType.ERROR);
			alert.setTimeout(Alert.FOREVER);
			alert.addCommand(exitCommand);
			alert.setCommandListener(this);
			Display.getDisplay(this).setCurrent(alert);
		} else {
			quitApp();
		}
	}
	
	public final void showError(Throwable err, String context) {
		showErrorScreen(err,context);
	}	
	public final void showErrorScreen(Throwable err, String context) {
		// The error form is set directly, so it bypasses the alarm check in showScreen and leaves
		// nextDisplay unchanged.
		errorScreen = new ErrorForm(this,err,context);
		Display.getDisplay(this).setCurrent(errorScreen);
	}
	
	public final void commitEvent(boolean advance) {
		// The id and lastDate are read before openEvent, because loadEvents replaces myEvents with
		// a new record.
		int lastRecordId=myEvents.recordId;
		Date lastfound=myEvents.lastDate;
		// With advance, navIndex moves to the next row but stops at 4: 3 becomes 4, and 4 stays 4.
		if (advance) if (navIndex<4) navIndex++;
		openEvent(lastRecordId,lastfound);
	}

	// Job: load the event and show its details
	public final void openEvent(int i, Date prevDate) {
		loadEvents(i);
		// lastDate must be set after loadEvents, since loadEvents builds a fresh EventRecord.
		myEvents.lastDate=prevDate;
		showScreen(new EventDetailCanvas(this,navIndex));
	}
	
	
	// ======================================================
	// Methods to add edit delete
	// ======================================================

	// Job: tester / router for vAdd
	public final void checkStoreAndAdd() { 
		// When the store is nearly full, the warning alert stays until it is dismissed and then
		// returns to the list canvas.
		if (isRecordStoreFull()) {
			showAlertOn(
				"Database full", 
				"Event database is full. You need to remove some events.", 
				AlertType.WARNING, 
				syncTask,
				true);
		} else {
			// -1 makes loadEvents reset a blank record, and text entry then starts at row 0.
			loadEvents(-1);
			showTextEntry(0);
		}
	}

	public boolean isRecordStoreFull() {
		boolean full=false;
		// A separate record object is used only for the capacity check. If the check throws, the
		// store is reported as not full.
		EventRecord er=new EventRecord(this);
		try {
			full=er.isNearlyFull();
		} catch (Exception e) {
			logLine("**Error in isRecordStoreFull");
		}
		return full;
	}
	// -----------------------------------
	// Methods for Menu Commands
	// -----------------------------------
		
	public final void showSettings() {
		showScreen(new SettingsCanvas(this,selectedIndex));
	}
	public final void showTextEntry(int lineId) {
		navIndex=lineId;
		int prompt_length=mySettings.descriptionLength;
		// The description must not be null, because its length is read on the next line.
		String defaultText=myEvents.description;
		// The prompt length is descriptionLength, widened to fit a longer description. For example,
		// 40 with a 55-character text gives 55.
		if (defaultText.length()>prompt_length) prompt_length=defaultText.length();
		showScreen(new DescriptionBox(this,defaultText,prompt_length));
	}

	public final void showDatePicker() {
		showScreen(new DatePickerCanvas(this));
	}

	/**
	 * Event editors store their row in navIndex, while the settings editors from editDaysPrior
	 * down store it in selectedIndex.
	 */
	public final void editStartDate(int menuId) {
		navIndex=menuId;
		showDatePicker();
	}
	
	public final void editTime(int menuId) {
		navIndex=menuId;
		(new EventTimeScreen(this)).showForm();
	}
	
	public final void editAutoDelete(int menuId) {
		navIndex=menuId;
		(new AutoDeleteScreen(this)).show();
	}


	public final void editRepeat(int menuId) {
		navIndex=menuId;
		(new EventRecurrenceScreen(this)).show();
	}
	public final void editDaysPrior(int menuId) {
		selectedIndex=menuId;
		(new PriorWarningForm(this)).show();
	}
	public final void editDescriptionLength(int menuId) {
		selectedIndex=menuId;
		(new SnoozeMinutesForm(this)).show();
	}
	
	public final void editDaysToFormat(int menuId) {
		selectedIndex=menuId;
		(new DateFormatForm(this)).show();
	}
	
	public final void editDateFormat(int menuId) {
		selectedIndex=menuId;
		(new DateFormatScreen(this)).showForm();
	}
	
	public final void editFont(int menuId) {
		selectedIndex=menuId;
		(new FontSizeSettingsScreen(this)).show();

	}

	public final void editAutoStart(int menuId) {
		selectedIndex=menuId;
		(new AlarmSettingsScreen(this)).show();
	}
	// ==================================================================
	// METHODS FOR PC COMMUNICATION
	// ==================================================================

	// ------------------------------------------------------------------
	// Methods for start PC sync
	// ------------------------------------------------------------------

		
	public final void showBluetoothOff() {
		String str="Bluetooth is off.";
		str=str.concat( " Please turn bluetooth on before starting DaysTo(go).");
		// The info form gets a null return screen and empty button text.
		showScreen(new InfoForm(this,str,null,""));
	}
	
		
	private boolean checkBluetoothSupport() {
		boolean bluetoothOK=false;
		// The flag is cleared before the test, so a second call always returns false.
		if (!checkBluetooth) return false;
		checkBluetooth=false;
		if (!DateTools.hasBluetooth()) {
			// true means the notice has taken the screen, and resumeAfterWait then skips showing
			// the list over it.
			bluetoothOK=true;
			String message="Please Note:";
		    message=message.concat("\nEither Bluetooth or JSR-82 was not detected on your device;");
		    message=message.concat(" therefore sync with PC will not be available.");
		    message=message.concat("\n\nFor more information see our website at www.vendor.example.");
		    showScreen(new InfoForm(this,message,syncTask,"OK"));
		}
		return bluetoothOK;
	}

	public void displayHelp() {
		String message="";
		message=message.concat("DaysTo(go) Version:"+PRODUCT_VERSION);
		message=message.concat("\n\nComprehensive help is available in the DaysTo(win) software which may be installed on your PC.");
		message=message.concat("\n\nA guide to DaysTo(go) shortcut keys is available on our website.");
		message=message.concat("\n\nSee our website at www.vendor.example for details.");
		message=message.concat("\n\nCopyright (c) Sam Taylor.");
		message=message.concat("\nAll rights reserved.");
		showScreen(new InfoForm(this,message,syncTask,"OK"));		
	}
	public void displayHelpBtoothSync(String message,Displayable syncTask) {
		String prefix="";
		// A non-empty message becomes a prefix followed by a blank line; an empty one adds
		// nothing.
		if (!message.equals("")) {
			prefix=message;
			prefix=prefix.concat("\n\n");
		}
		message=prefix;
		message=message.concat("To sync data with a PC requires that the DaysTo(win) software is installed on your PC.");
		message=message.concat("\n\nDaysTo(win) contains detailed help pages to aid you through the sync process.");
		message=message.concat("\n\nIf you currently do not have DaysTo(win) see our website at www.vendor.example for details.");
		showScreen(new InfoForm(this,message,syncTask,""));
	}

	public final void showMessageThen(String heading,String message,boolean isError) {
		// The sync menu is always the next screen. With a message, a warning alert with no timeout
		// is shown first and the menu follows when it is dismissed.
		SyncMenuList next = new SyncMenuList(this);
		if (message.equals("")) {
			showScreen(next);
		} else {
			showAlertOn(heading, message, AlertType.WARNING, next, true);
		}
	}
	
	// INCOMPATIBLE VERSIONS
	public final void showIncompatibleVersion() {
		logLine("displayIncompatibleVersion");
	    exitCommand = new Command("Exit",Command.EXIT,1);
		String message=
			"This version of DaysTo(go) is incompatible with existing DaysTo(go) data"+
			"\nYou should install a newer version of DaysTo(go).";
		Alert alert = new Alert("DaysTo(go)", message, null, AlertType.ERROR);
		// The alert has no timeout, so only the Exit command, through commandAction and exitApp,
		// leaves it.
		alert.setTimeout(Alert.FOREVER);
		alert.addCommand(exitCommand);
		alert.setCommandListener(this);
		Display.getDisplay(this).setCurrent(alert);
	}
	
	// user has returned following message, ensure app exits
	public void commandAction(Command c, Displayable d) {
		// Only the stored Exit command is acted on; any other command is ignored.
		if (c==exitCommand) {
			exitApp(this);
		}		
	}

	// JOB: show snooze editor, but maintain date
	public void displayEditSnooze(Object marker,EventRecord er,boolean keepTheDate) {
		(new SnoozeScreen(this,er,true)).show();
	}

	
		// ==================================================================
		// METHODS FOR BLUETOOTH SYNC
		// ==================================================================
			
		// Job: show bluetooth devices to sync with
		public final void startSync() {
			// An empty value in settings slot 0 leads to runExistingCheck. Otherwise a
			// BluetoothScanner decides between the Bluetooth-off notice and SendToList.
			if (mySettings.getSlotValue(0).equals("")) {
				runExistingCheck();
			} else {
				BluetoothScanner scan = new BluetoothScanner(this,null,"");
				if (scan.noBluetooth) {
					showBluetoothOff();
				} else {
					showScreen(new SendToList(this));
				}
			}
		}
		
		// -----------------------------------------
		// pre-sync: try to connect to existing device
		// -----------------------------------------

		public final void runExistingCheck() {
			DeviceSearch ds = null;
			try {
				ds = new DeviceSearch(this);
			} catch (Exception e) {
				// bluetooth has been switched off
				showBluetoothOff();
			}
			// If the constructor threw, ds stays null and discovery is skipped. A discovery error
			// shows the Bluetooth-off screen.
			try {
				if (ds!=null) ds.startDiscovery();
			} catch (Exception ex) {
				showBluetoothOff();
			}
		}

		public void testExistingOK(String connUrl,String deviceName) {
			DeviceSearch ds = null;
			try {
				ds = new DeviceSearch(this);
			} catch (Exception e) {
				// bluetooth has been switched off
				showBluetoothOff();
			}
			// If the constructor threw, ds is null and no connection is attempted.
			if (ds!=null) ds.connectTo(connUrl);
		}
		
		// --------------------------------
		// start search
		// --------------------------------
		
		public void foundConnectionURL(String cn,String deviceName) {
			startSearch(cn,deviceName);
		}
		// Job: show wait screen until user presses stop, search in background
		public final void  startSearch(String cn,String deviceName) {
			// Cleared here so that cancelWait and isCancelSend describe only this search.
			searchCancelled=false;
			String quit_text="Stop";
			boolean grabFocus=true;
			boolean showGauge=false;
			String message="Searching for DaysTo(win)";
			message=message.concat("\non ").concat(deviceName).concat(".");
			int waitCode=-1;
			// Wait action NEXT_SENDALL_MENU makes cancelWait return to the sync menu unless the
			// search was cancelled.
			showWaitScreen(message,waitCode,quit_text,NEXT_SENDALL_MENU,grabFocus,showGauge);
			// The wait screen is created before the worker starts, so updateWaitScreen and the
			// progress calls reach this search's waitScreen. The worker is kept in btSearchTask
			// for cancelWait.
			btSearchTask = new SyncWorker(this,cn,deviceName);
			Thread t = new Thread(btSearchTask);
			t.start();
		}

		public final void syncResult(int result,String detail) {
			String header="";
		    String details="";
		    boolean isError=true;
		    // For example, SYNC_CANCELLED gives the header "Sync Cancelled" and the text "Sync
		    // cancelled.", which appear as a warning alert before the sync menu.
		    switch (result) {
		    	case SYNC_ERR:
		    		header="Sync Failed";
		    		details=detail;
		    		break;
		    	case SYNC_INCOMPATIBLE_VERSION:
		    		header="Sync Failed";
		    		details="Incompatible versions, cannot sync.";
		    		break;
		    	case SYNC_INCOMPATIBLE_TIME:
		    		header="Sync Failed";
		    		details="Time difference between PC and this device too large.";
		    		break;
		    	case SYNC_INCOMPLETE:
		    		header="Sync Failed";
		    		details="Sync failed to complete.";
		    		break;
		    	case SYNC_CANCELLED:
		    		header="Sync Cancelled";
		    		details="Sync cancelled.";
		    		isError=false;
		    		break;
		    }		    
		    showMessageThen(header,details,isError);
		}
		public final void loadEvents(int recordId) {
			// Each call builds a new EventRecord. With an id, the store is opened only for a
			// single read and closed again.
			myEvents = new EventRecord(this);
			if (recordId==-1) {
				// blank event
				myEvents.reset();
			} else {
				myEvents.openStore(false);
				myEvents.readRecord(recordId,true);
				myEvents.closeStore();
			}
		}

		public void commitAction(EventRecord er,int action) {
			// paintMessageDone gets only the action code, so the record to save or delete is kept
			// here until then.
			savedEvents=er;
			String prompt="Saving Event...";
			if (action!=ACTION_COMMIT) prompt="Deleting Event...";
			paintMessage(prompt,action);
		}
		public void paintMessage(String message,int action) {
			MessageCanvas mc = new MessageCanvas(this,message,action);
			showScreen(mc);
			// The canvas is made current before refresh is called.
			mc.refresh();
		}
		// busy screen is currently displayed
		public void paintMessageDone(int action) {
			// save then refresh
			if (action==ACTION_COMMIT) {
				// After saving, commitEvent reopens the same record with navIndex advanced.
				savedEvents.save(true);
				commitEvent(true);
				return;
			}
			if (action==ACTION_DELETE_SINGLE) {
				// The two delete branches differ only in the first argument to update. Both
				// rebuild the list through startSyncWait.
				savedEvents.update(false,true);
				startSyncWait();
				return;
			}
			if (action==ACTION_DELETE_ALL) {
				savedEvents.update(true,true);
				startSyncWait();
				return;
			}
			if (action==ACTION_QUIT) {
				finishUp();
				return;
			}

		}

		// Job: show options for deleting this event
		public final void openDeleteEvent(int record, Date prevDate) {
			loadEvents(record);
			// This sets prevDate, unlike openEvent, which sets lastDate.
			myEvents.prevDate=prevDate;
			(new DeleteEventScreen(this)).show();
		}
		public final void showWaitScreen(String message, int waitReason, String exitText, int action,boolean grabFocus,boolean showGauge) {
			// Each call replaces waitScreen. The update and progress methods below need a wait
			// screen to have been created first.
			waitScreen = new WaitForm(this, waitReason, message ,exitText, action,grabFocus,showGauge);
			showScreen(waitScreen);
		}
		public final void updateWaitScreen(String str,boolean append) {
			waitScreen.appendMessage(str,append);
		}
		public final void setWaitState(int max) {
			waitScreen.setProgressMax(max);
		}
		public final void setWaitValue(int val) {
			waitScreen.setProgress(val);
		}

		public final void startSyncWait() {
			selectedIndex=0; // return to top of list
			String message="";
			int process_state=0;
			boolean grabFocus=false;
			boolean showGauge=false;
			// Wait action NEXT_REDUCE makes a cancel call cancelListing(false).
			showWaitScreen(message,process_state,"Stop",NEXT_REDUCE,grabFocus,showGauge);
			// Each call replaces syncTask with a new list canvas, and its thread starts only after
			// the wait screen is shown.
			syncTask = new EventListCanvas(this);
			Thread t = new Thread(syncTask);
			t.start();
		}
		public final void resumeAfterWait() {
			navIndex=0;  // return to top of list
			// The list is shown unless checkBluetoothSupport has just shown its notice.
			if (!checkBluetoothSupport()) showScreen(syncTask);
			
		}
		// cancel all list operations, remember whether the list was too large
		public final void cancelListing(boolean tooLarge) {
			// Pending list work is stopped through a flag on the index. showReduceDaysPrior clears
			// the flag and sets state to 1.
			myIndex.cancelled=true;
			listTooLarge=tooLarge;
		}
		public final void showReduceDaysPrior() {
			myIndex.cancelled=false;
			myIndex.state=1;
			(new DaysPriorScreen(this,listTooLarge)).showForm();
		}
		public static void logLine(String str) {
			// Each log line is flushed at once.
			System.out.println(str);
			System.out.flush();
		}

		public static void logKeyValue(String key,String value) {
			// For example, key "count" with value 3 prints "count=3".
			key=key.concat("=");
			key=key.concat(value);
			System.out.println(key);
			System.out.flush();
		}

		public static void logKeyValue(String key,int value) {
			key=key.concat("=");
			key=key.concat(new Integer(value).toString());
			System.out.println(key);
			System.out.flush();
		}

		public static void logKeyValue(String key,long value) {
			key=key.concat("=");
			key=key.concat(new Long(value).toString());
			System.out.println(key);
			System.out.flush();
		}
		
		public final void showImageAlert(String header,String message,Image image,AlertType atyp) {
			try {
				// A null type becomes AlertType.INFO, and the catch falls back to INFO as well.
				if (atyp==null) atyp=AlertType.INFO;
			} catch (Exception havent_called_midp2) {
				atyp=AlertType.INFO;
			}
			// The image may be null. The alert goes through showScreen, so an alarm form that is
			// showing holds it back.
			Alert alert = new Alert(header,message,image,atyp);
			alert.setTimeout(Alert.FOREVER);
			showScreen(alert);
		}
		public final void showAlertOn(String heading,String message,AlertType aType,Displayable next,boolean showForever) {
			Alert alert = new Alert(heading, message, null, aType);
			// Without showForever the alert keeps its default timeout. setCurrent with a next
			// screen shows that screen after the alert and leaves nextDisplay unchanged.
			if (showForever==true) alert.setTimeout(Alert.FOREVER);
			Display.getDisplay(this).setCurrent(alert,next);
		}

		public Image myCreateImage(String resource) {
			Image image=null;
			try {
				// When loading fails, the error form is shown and null is returned, so callers
				// must handle a null image.
				image = Image.createImage(resource);
			} catch (IOException e) {
				StringBuffer msg_buf = new StringBuffer("Could not load image ");
				msg_buf.append(resource);
				showError(e,msg_buf.toString());
			}
			return image;
		}
		
		private boolean isMidp1() {
			// determine whether the device supports MIDP 1
			String profile_spec=getAppProperty("MicroEdition-Profile");
			// Compares the first six characters: "MIDP-1.0" gives true and "MIDP-2.0" gives false.
			// A profile string shorter than six characters makes substring throw.
			String profile_start = profile_spec.substring(0,6);
			return (profile_start.equals("MIDP-1"))?true:false; 
		}

		public void cancelWait(int action) {
			boolean refreshScreen=false;
			boolean isSearching=false;
			try {
				// btSearchTask is never cleared, so only the search's own wait screen
				// (NEXT_SENDALL_MENU) cancels it.
				if (btSearchTask!=null && action==NEXT_SENDALL_MENU) isSearching=true;
			} catch (Exception not_searching) { }
	
			if (isSearching) {
				// Stops the worker and sets searchCancelled. With a worker present, the
				// NEXT_SENDALL_MENU branch below then stays on the wait screen showing "**
				// Cancelled **".
				updateWaitScreen("** Cancelled **",false);
				btSearchTask.cancel();
				searchCancelled=true;
			}
			// Wait actions: 0 finishes and quits, 1 reloads the list, 2 resumes the list,
			// NEXT_SENDALL_MENU returns to the sync menu and NEXT_REDUCE cancels list work.
			if (action==0) {
				finishUp();
			} else if (action==NEXT_REDUCE) {
				cancelListing(false);
			} else if (action==1) {
				startSyncWait();
			} else if (action==2) {
				resumeAfterWait();
			} else if (action==NEXT_SENDALL_MENU) {
				// This shows the sync menu only when no search was stopped above, that is, when
				// btSearchTask is still null.
				if (!searchCancelled) showMessageThen("","",false);
			}
		}
		public boolean isCancelSend() {
			// True after cancelWait has stopped a search, until the next startSearch.
			return searchCancelled;
		}
		public static void triggerAlarm(Midlet_DaysTo theMidlet) {
			// Runs on the Timer thread scheduled by setAlarmTimer.
			theMidlet.showAlarmScreen();
		}

}
