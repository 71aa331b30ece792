package unnamed;

import FenlaLor.DaysTo.Midlet_DaysTo;

import java.util.Date;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * SettingsStore.java
 * <br>
 * <br>
 * Handles reading and writing of the settings record with the D2GoSettings store.
 * <br>
 * <br>
 * <pre>
 * 0-2    version
 * 3-29   uid
 * 30-32  days ahead
 * 33-34  snooze minutes
 * 35-36  description length
 * 37     days-to format
 * 38     date format
 * 39     font size
 * 40     alarm enabled
 * 41-46  back color (hex)
 * 47-52  text color (hex)
 * then optionally "[A" + alarm date + snooze count (4) + alarm id,
 * then the slots "[0".."[3" and the end marker "[*".
 * </pre>
 */
public final class SettingsStore {

	/**
	 * version is 3 characters. The first letter selects the event record format and the third the
	 * settings record layout.
	 */
	public String version, uid;
	public int daysAhead, snoozeMinutes, descriptionLength, daysToFormat, dateFormat, fontSize, backColor,
				textColor, snoozeCount, alarmId, alarmLock;
	public boolean alarmEnabled;
	public Date alarmDate;

	private RecordStore recordStore;
	/**
	 * Four recent entries, newest first, each as "title[[date". None is null once the record is
	 * loaded or reset.
	 */
	private String[] slots = new String[4];
	/**
	 * Id of the single settings record. load sets it before parseRecord may call save.
	 */
	private int recordId;
	private final Midlet_DaysTo midlet;
	/**
	 * Not final, because reformatRecords rewrites it.
	 */
	public String versionTag = "BAB";
	
	
	//+------------------------------- SettingsStore constructor --------------------------------+
	//Creates a new object of the SettingsStore class and takes a reference to the midlet to use
	//for any further communication.
	public SettingsStore(Midlet_DaysTo midlet) {
		this.midlet = midlet;
	}//=SettingsStore(midlet)
	
	
	//+----------------------------------------- load ---------------------------------------+
	//Reads in the settings record or creates it if it does not exist. Returns a flag indicating
	//whether the record was created. This also stores the id of the single record within the
	//settings store for later saves.
	// @return    flag indicating whether the record was new
	public final boolean load() {
		String lsLoadedSets;
		boolean lbIsNew = false;
		openStore();

		//After the record gets initialized as part of creating it, the store is closed and
		//reopened before the record is read.
		try {
			// An empty store gets a default record. The store is closed first because save opens
			// and closes it itself, which keeps each open paired with one close.
			if (recordStore.getNumRecords() == 0) {
				resetDefaults();
				lbIsNew = true;
				closeStore();
				save();
				openStore();
			}

			//Read in this one and only record.
			recordId = recordStore.enumerateRecords(null, null, false).nextRecordId();
			lsLoadedSets = new String(recordStore.getRecord(recordId));
			closeStore();
			parseRecord(lsLoadedSets);
		}
		catch (RecordStoreException e) {	midlet.showError(e, "Cannot return settings from record store.");}

		return lbIsNew;
	}//=load


	//+-------------------- openStore ---------------------+
	//Opens the settings record store.
	// @return    always true
	private boolean openStore() {
		try {
			recordStore = RecordStore.openRecordStore("D2GoSettings", true);
		}
		catch (RecordStoreException e) {midlet.showError(e, "Cannot open settings record store."); }
		return true;
	}//=openStore


	//+--------------------------------- closeStore ------------------------------------+
	//Closes the store and reports if it failed.
	// @return    always true
	public final boolean closeStore() {
		try {	recordStore.closeRecordStore();
		} catch (RecordStoreNotOpenException e) {
		} catch (RecordStoreException e) {midlet.showError(e, "Cannot close settings record store.");}

		return true;
	}//=closeStore


	//+-------------------------- save --------------------------+
	//Writes the settings to the record store, and creates the single record if it does not exist. 
	//Otherwise the record is overwritten using the previously stored record id.
	public final void save() {
		// setRecord needs the recordId found by load, so load must run before any save on a store
		// that already holds a record.
		String lsSettings = serialize();
		byte[] ldRecord = lsSettings.getBytes();

		try {
			openStore();
			if (recordStore.getNumRecords() == 0) {
				recordStore.addRecord(ldRecord, 0, ldRecord.length);
			}
			else recordStore.setRecord(recordId, ldRecord, 0, ldRecord.length);
			closeStore();
		}
		catch (RecordStoreException e) {closeStore(); midlet.showError(e, "Cannot return events from record store.");}
		
	}//=save


	//+--------------------------- resetDefaults ---------------------------+
	//Sets default values. This outsources the creation of the uid and defines the default palette.
	public final void resetDefaults() {
		version = versionTag;
		// parseRecord reads the uid as exactly 27 characters, so generateUid must produce that
		// length.
		uid = generateUid();
		daysAhead = 30;
		snoozeMinutes = 5;
		descriptionLength = 20;
		daysToFormat = 0;
		dateFormat = 0;
		fontSize = 0;
		alarmEnabled = true;
		backColor = 0xA5A5FF;
		textColor = 0xFFFFFF;
		alarmDate = null;
		alarmId = -1;
		snoozeCount = 0;

		slots[0] = "";
		slots[1] = "";
		slots[2] = "";
		slots[3] = "";
	}//=resetDefaults


	//+------------------------------ generateUid ----------------------------+
	//Creates an id for this installation from the current date and time and a random number.
	private String generateUid() {
		String lsReturn;
		Date now = DateTools.getNow(true);
		
		lsReturn = midlet.AdwFunc.formatDate(now, false);
		lsReturn += midlet.AdwFunc.formatSeconds(now, true).replace('.', '-');
		
		Random id = new Random(now.getTime());
		int lnSeed = id.nextInt();
		
		lsReturn = lsReturn + "-" + DateTools.toPaddedHex(lnSeed, 8);
		lsReturn = lsReturn.toUpperCase();
		Midlet_DaysTo.logKeyValue("Uid", lsReturn);
		return lsReturn;
	}//=generateUid


	//+------------------- serialize -------------------------------+
	//Converts the internal values to a single string.
	// @return    line of all setting values
	private String serialize() {
		String line = "";
		line += version;
		line += uid;
		// Every fixed field must fill its width exactly. daysAhead must stay within 3 digits, the
		// minute fields within 2 and the flags within 1, or the offsets in parseRecord no longer
		// line up. The fixed part is 53 characters long.
		line += DateTools.padNumber(daysAhead, 3);
		line += DateTools.padNumber(snoozeMinutes, 2);
		line += DateTools.padNumber(descriptionLength, 2);
		line += DateTools.padNumber(daysToFormat, 1);
		line += DateTools.padNumber(dateFormat, 1);
		line += DateTools.padNumber(fontSize, 1);
		line += DateTools.booleanToYN(alarmEnabled);
		line += DateTools.toPaddedHex(backColor, 6);
		line += DateTools.toPaddedHex(textColor, 6);

		// The alarm section is written only while an alarm is set. When it is absent, parseAlarm
		// leaves the alarm cleared.
		if ((alarmId > -1) && alarmDate != null) {
			line += "[A"	+ midlet.AdwFunc.formatDate(alarmDate, false)
							+ DateTools.padNumber(snoozeCount, 4)
							+ (new Integer(this.alarmId)).toString();
		}
		// Slot text must not contain a slot token or "[*", because extractSlot finds each token by
		// its first occurrence in the whole line.
		line += "[0" + slots[0];
		line += "[1" + slots[1];
		line += "[2" + slots[2];
		line += "[3" + slots[3];
		line += "[*";  //End marker of the last slot.
		return line;
	}//=serialize


	//+-------------------------------- parseRecord -------------------------------+
	//Converts the string as read from the record store into property values.
	private void parseRecord(String line) {
		version = line.substring(0, 3);
		System.out.println("RSVersions" + version);
		boolean lbSaveNeeded = false;
		
		//Make sure this is compatible then parse the string.
		if (versionTag.charAt(2) >= version.charAt(2)) {
			uid = line.substring(3, 30);
			daysAhead = midlet.AdwFunc.parseIntOrDefault(line.substring(30, 33), 10);
			snoozeMinutes = midlet.AdwFunc.parseIntOrDefault(line.substring(33, 35), 5);
			descriptionLength = midlet.AdwFunc.parseIntOrDefault(line.substring(35, 37), 20);
			daysToFormat = midlet.AdwFunc.parseIntOrDefault(line.substring(37, 38), 0);
			dateFormat = midlet.AdwFunc.parseIntOrDefault(line.substring(38, 39), 0);
			fontSize = midlet.AdwFunc.parseIntOrDefault(line.substring(39, 40), 0);

			//Records of the 'A' format store no colors: take the current palette, enable the
			//alarm and update the version.
			if (version.charAt(2) == 'A') {
				backColor = midlet.Colors.offColor;
				textColor = midlet.Colors.onColor;
				alarmEnabled = true;
				lbSaveNeeded = true;
				version = version.substring(0, 2) + versionTag.charAt(2);
			}
			else {
				alarmEnabled = DateTools.ynToBoolean(line.substring(40, 41));
				backColor = Integer.parseInt(line.substring(41, 47), 16);
				textColor = Integer.parseInt(line.substring(47, 53), 16);

				// Stored colors also replace the live palette.
				midlet.Colors.offColor = backColor;
				midlet.Colors.onColor = textColor;
			}
			parseAlarm(line);

			//Bring in the slot items.
			slots[0] = extractSlot(line, 0);
			slots[1] = extractSlot(line, 1);
			slots[2] = extractSlot(line, 2);
			slots[3] = extractSlot(line, 3);

			// recordId is already set by load, so this overwrites the same record.
			if (lbSaveNeeded) save();

			//Convert older record stores to the current format.
			if (!version.equals(versionTag)) reformatRecords();
		}
		else midlet.showIncompatibleVersion();
	}//=parseRecord


	//+--------------------------------------- parseAlarm -------------------------------+
	//Looks for a special character sequence to indicate whether an alarm setting follows, and if
	//so copies over the values. Resets the values if no alarm info exists.
	private void parseAlarm(String line) {
		this.alarmDate = null;
		this.alarmId = -1;
		this.snoozeCount = 0;
		
		try {
			int lnPos1 = line.indexOf("[A");
			int lnPos2;
			if (lnPos1 > -1) {
				// The alarm id runs up to the next "[", which is the "[0" slot token. Before the
				// id, the date takes 12 characters and the snooze count 4.
				lnPos2 = line.indexOf("[", (lnPos1 + 1));
				if (lnPos2 > -1) {
					alarmDate = midlet.AdwFunc.parseIsoDate(line.substring(lnPos1 + 2, lnPos1 + 14));
					snoozeCount = midlet.AdwFunc.parseIntOrDefault(line.substring(lnPos1 + 14, lnPos1 + 18), 0);
					alarmId = midlet.AdwFunc.parseIntOrDefault(line.substring(lnPos1 + 18, lnPos2), -1);
				}
			}
		}
		catch (Exception e) {
			//If all else fails just treat this optimistically and assume the alarm is disabled.
		}
	}//=parseAlarm


	//+------------------------------ extractSlot --------------------------------+
	//Reads out each slot item from the data.
	private static String extractSlot(String line, int slot) {
		String lsItem = "";
		String lsStartToken = "[" + (new Integer(slot)).toString();
		String lsEndToken =   "[" + (new Integer(slot + 1)).toString();
		// Slot 3 has no "[4" after it, so the end marker closes it.
		if (slot == 3) lsEndToken = "[*";  //Look for the terminal sequence.
		int lnPos1 = line.indexOf(lsStartToken);
		int lnPos2 = line.indexOf(lsEndToken);
		// A missing token yields an empty slot rather than an error.
		if ((lnPos1 > -1) && (lnPos2 > -1)) lsItem = line.substring(lnPos1 + 2, lnPos2);
		return lsItem;
	}//=extractSlot


	//+------------------------------ getAppId -----------------------------------+
	//Creates a combined id from the product version and the uid.
	// @return    new application id
	public final String getAppId() {
		String lsAppId = midlet.PRODUCT_VERSION;
		lsAppId = "DAYSTOGO-" + lsAppId;
		lsAppId += "-" + uid;
		return lsAppId;
	}//=getAppId


	//+------------------------------ getD2gId -----------------------------------+
	//Creates the short id from the product version and the uid.
	// @return    new application id
	public final String getD2gId() {
		String lsAppId = midlet.PRODUCT_VERSION.replace('.', '-');
		lsAppId = "D2G-" + lsAppId;
		lsAppId += "-" + uid;
		lsAppId += "-";
		return lsAppId;
	}//=getD2gId


	//+---------------------------- pushSlot ----------------------------------+
	//Shifts existing slots and writes the latest entry. This should only be done when the new
	//text is not a direct duplicate.
	public final void pushSlot(String date, String title) {
		// Only a repeat of the newest entry is skipped. Older duplicates are still pushed, and the
		// entry in slot 3 is dropped.
		String lsItem = title + "[[" + date;
		if (!slots[0].equals(lsItem)) {
			slots[3] = slots[2];
			slots[2] = slots[1];
			slots[1] = slots[0];
			slots[0] = lsItem;
			save();
		}
	}//=pushSlot


	//+--------------------------- removeSlot ----------------------------------+
	//Shifts all items beyond the given index back by one and blanks the final entry. Indexes out
	//of range are ignored.
	public final void removeSlot(int slot) {
		int lnIndex;
		// Removing slot 1 moves slot 2 to 1 and slot 3 to 2, then blanks slot 3.
		if (slot < 0 || slot > 3) return;
		for (lnIndex = slot + 1; lnIndex < 4;  lnIndex++) {
			slots[lnIndex - 1] = slots[lnIndex];
		}
		slots[3] = "";
		save();
	}//=removeSlot


	//+-------------------------- getSlotValue ----------------------------------+
	//Returns the part after the slot separator. If no separator appears, the whole thing is returned.
	public final String getSlotValue(int slot) {
		// slot must be 0-3; there is no range check here.
		String lsValue = slots[slot];
		int lnPos = lsValue.indexOf("[[");
		if (lnPos > -1) lsValue = lsValue.substring(lnPos + 2);
		return lsValue;
	}//=getSlotValue


	//+---------------- getSlotTitle ----------------------+
	// @return    Substring of the given slot before the slot separator.
	public final String getSlotTitle(int slot) {
		String lsValue = slots[slot];
		int lnPos = lsValue.indexOf("[[");
		if (lnPos > -1) lsValue = lsValue.substring(0, lnPos);
		return lsValue;	}//=getSlotTitle


	//+------------------ getFontSize -----------------------------------+
	// @return     Font.SIZE_SMALL, SIZE_MEDIUM or SIZE_LARGE for the stored setting 0, 1 or any other
	public final int getFontSize() {
		int lnReturn;
		if (fontSize == 0) lnReturn = Font.SIZE_SMALL;
		else if (fontSize == 1) lnReturn = Font.SIZE_MEDIUM;
		else lnReturn = Font.SIZE_LARGE;
		return lnReturn;
	}//=getFontSize


	//+------------------------------- reformatRecords -----------------------------+
	//Converts the event records when the stored format is older than the current one, then resets
	//the index and saves the new version. A newer format is only reported.
	private void reformatRecords() {
		Midlet_DaysTo.logLine("reformatRecordStores");

		// lcOld comes from the current tag and lcNew from the stored record, and convertRecords
		// receives them in that order.
		char lcOld = versionTag.charAt(0);
		char lcNew =         version.charAt(0);
		if (lcOld != lcNew) {
			convertRecords(lcOld, lcNew);
			// A newer format was only reported as incompatible: nothing is reset or saved, so it is
			// refused again at the next start.
			if (lcOld < lcNew) return;
			EventIndex index = midlet.myIndex;
			index.deleteStore();
			index.state = 1;
			index.pendingDay = -1;
			versionTag = (new Character(lcOld)).toString() + versionTag.substring(1);
			version = versionTag;
			System.out.println("RSVersions new=" + version);
			save();
		}
	}//=reformatRecords


	//+----------------------------- convertRecords ------------------------------------+
	//Fetches, reformats to the new table layout and re-saves every record. A stored format newer
	//than this one is reported as incompatible.
	private void convertRecords(char from, char to) {
		// from is the current format letter and to is the stored one. A stored letter above the
		// current one is treated as a newer, unreadable format.
		if (from < to) {
			midlet.showIncompatibleVersion();
		}
		else {
			EventRecord record = new EventRecord(midlet);
			// Records are loaded using the stored format letter.
			record.storageMode = to;
			record.openStore(false);
			record.loadRecords("");
			for (int lnRecord = 0; lnRecord < record.getRecordCount(); lnRecord++) {
				record.moveNext();
				record.save(false);
			}
			record.storageMode = '0'; //reset this.
		}
		System.out.println("reformatEventData-done");
	}//=convertRecords


	//+------------------------------ scheduleAlarm ------------------------------------+
	//Stores the latest values of the alarm record id, date and snooze minutes, and resets the
	//alarm timer.
	public final void scheduleAlarm(int id, Date alarmDate, int snoozeCount) {
		// This does not save; callers call save to keep the alarm.
		this.alarmId = id;
		this.alarmDate = alarmDate;
		this.snoozeCount = snoozeCount;
		this.midlet.setAlarmTimer();
	}//=scheduleAlarm
	
	
	//+------------------------------------- getAlarmDate -------------------------------------+
	//Adds the snooze minutes to the alarm date and returns it as a new date object.
	public final Date getAlarmDate() {
		Date ldReturn = null;
		if (alarmDate != null) {
			// snoozeCount is a minute offset from the original alarm date, not a count of snoozes.
			ldReturn = DateTools.addMinutes(alarmDate, snoozeCount);
		}
		return ldReturn;
	}//=getAlarmDate


	public final boolean isAlarmFor(int id, Date alarmDate) {
		boolean lbReturn = false;
		// An id of -1 means no alarm and never matches.
		if ((id == this.alarmId) && (id > -1)) {
			if (midlet.AdwFunc.compareDates(this.alarmDate, alarmDate, false) == 0) {
				lbReturn = true;
			}
		}
		return lbReturn;
	}//=isAlarmFor

}//=SettingsStore
