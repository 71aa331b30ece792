/*
 * Holds one calendar event in memory and converts it to and from a single fixed-width text record
 * in the MIDP record store "D2GoEvents". readRecord loads the bytes, puts the id in front and
 * hands the text to fromRecordString or, when storageMode selects the older layout, to
 * fromHistoricalString; save runs the reverse through toRecordString and adds or overwrites the
 * record. Recurring events are stepped by nextOccurrence, which either adds a period (type 0) or
 * walks a run-length day pattern (type 2), skipping dates in the excluded list. update dismisses
 * one occurrence and then saves or deletes the record, telling the app's index and alarm settings.
 * save, deleteRecord and isNearlyFull open and close the store themselves, while loadRecords,
 * moveNext and readRecord need it already open.
 */
package unnamed;

import FenlaLor.DaysTo.Midlet_DaysTo;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class EventRecord {

    /**
     * '0' makes readRecord use the current layout; any other value makes it use
     * fromHistoricalString, and 'A' also forces deleteMode to "M" there.
     */
    public char storageMode = '0';

    private RecordStore recordStore;
    private RecordEnumeration enumeration;

    /**
     * -1 marks an event not yet stored: reset sets it, and save then calls addRecord and keeps the
     * id that the store returns.
     */
    public int recordId;
    public int eventType;
    public Date currentDate;
    public Date startDate;
    public Date lastDate;
    public Date prevDate;
    public boolean hasEndDate;
    public String frequency;
    public String deleteMode;
    public int periodType;
    public int repeatCount = 1;
    /**
     * Occurrences left in a type 0 series. nextOccurrence stops at 1 or 0 and only counts down
     * values above 1, so a negative value never ends the series there.
     */
    private int remaining = 1;
    public int everyN;
    private Date createdDate;
    public Date lastModified;
    public String description;
    public String excludedDates;
    private String deletedDates;
    public String rescheduledDates;
    public String bitPattern;
    public byte[] rawData;

    public long timestamp;

    // Working
    private int bitPosition;
    /**
     * Days expanded from bitPattern but not yet consumed, one character per day, '1' marking an
     * occurrence.
     */
    private String pendingBits;

    // Override
    private Date overrideDate = new Date(0);
    private boolean overrideFlag = false;

    private final Midlet_DaysTo app;
    private final DateTools dateUtil;
    
    
    // Constructor
    public EventRecord(Midlet_DaysTo app) {
        super();
        this.app = app;
        // Takes the date helper from the app, so app.AdwFunc must be set before any EventRecord is
        // built.
        this.dateUtil = this.app.AdwFunc;
    }

    // Open RecordStore
    public final boolean openStore(final boolean silentMode) {
        boolean success = true;
        try {
            // Passing true creates the store if it does not exist yet.
            this.recordStore = RecordStore.openRecordStore("D2GoEvents", true);
        } catch (RecordStoreException ex) {
            if (!silentMode) {
                this.app.showError(ex, "Cannot open record store.");
            }
            success = false;
        } catch (Exception e) {
            if (!silentMode) {
                this.app.showError(e, "Cannot open record store.");
            }
            success = false;
        }
        // Returns false on any failure. With silentMode the failure only shows in this result,
        // which is how isNearlyFull probes the store.
        return success;
    }

    // Close RecordStore
    public final boolean closeStore() {
        boolean success = true;
        try {
        	// Always returns true. A store that is already closed, or was never opened (null), is
        	// ignored.
        	this.recordStore.closeRecordStore();
        } catch (RecordStoreNotOpenException ex) {
        } catch (NullPointerException neverOpened) {
        } catch (RecordStoreException ex) {
        	this.app.showError(ex, "Cannot close record store.");
        }
        return success;
    }

    // Fill Enumeration
    public final void loadRecords(final String eventFilter) {
        // An empty filter leaves this null, so the enumeration covers every record. A null filter
        // string would throw before the enumeration is built.
        PrefixRecordFilter recordFilter = null;
        try {
            if (eventFilter.equals("") == false) {
                recordFilter =
                		new PrefixRecordFilter(eventFilter);
            }
            // The store must already be open. Passing false for keepUpdated means records added or
            // deleted afterwards are not reflected until loadRecords runs again.
            this.enumeration =
            		this.recordStore.enumerateRecords(recordFilter, null, false);
        } catch (RecordStoreException ex) {
        	this.app.showError(ex, "Cannot return events from record store.");
        }
    }

    public final int getRecordCount() {
        // Valid only after loadRecords has built the enumeration.
        return this.enumeration.numRecords();
    }

    // Save
    public final void save(final boolean suppressError) {
        // The parameter is not used for error handling here. It only decides whether the modified
        // stamp is set to now when one already exists.
        byte[] bufferByte = null;
        Date now = DateTools.getNow(true);
        // Runs before serialising, so exclusions older than both the current occurrence and today
        // are dropped from the bytes written.
        this.purgeOldDeleted();
        if (this.createdDate == null) {
        	this.createdDate = now;
        }
        if (suppressError || this.lastModified == null) {
            this.setLastModified(now);
        }
        final String bufferString = this.toRecordString(false);
        Midlet_DaysTo.logKeyValue("commit-myRecord", bufferString);
        // Runs after the string has been built, so any stepping it does changes only the in-memory
        // fields and the alarm, not the bytes written below.
        advanceToValid();
        try {
            bufferByte = bufferString.getBytes("UTF-8");
        } catch (UnsupportedEncodingException uee) {
            // Falls back to the platform default encoding. readRecord has the same fallback when
            // decoding.
            bufferByte = bufferString.getBytes();
        }
        try {
            this.openStore(false);
            if (this.recordId == -1) {
                // A new record gets the id the store assigns. Later saves overwrite that same
                // record instead of adding another.
                this.recordId = this.recordStore.addRecord(bufferByte, 0, bufferByte.length);
            } else {
                this.recordStore.setRecord(this.recordId, bufferByte, 0, bufferByte.length);
            }
            Midlet_DaysTo.logKeyValue("commited", this.recordId);
            this.closeStore();
            // The index is told about the changed id only after the store has been closed again.
            this.app.myIndex.setPending(this.recordId);
        } catch (RecordStoreException ex) {
        	this.closeStore();
        	this.app.showError(ex, "Recordstore may be full.");
        }
    }
    
    private void advanceToValid() {
        // Does nothing while the alarm is locked, or when the alarm belongs to another record or
        // this record is not stored yet.
        if (this.app.mySettings.alarmLock > 0) {
        	return;
        }
        if (this.app.mySettings.alarmId != this.recordId
        || this.recordId == -1) { 
        	return; 
        }
        int comp = this.dateUtil.compareDates(this.getEffectiveDate(), this.app.mySettings.alarmDate, false);
        // Steps occurrences until the effective date is no longer before the alarm date, or the
        // series ends.
        while (comp < 0) {
            if (this.nextOccurrence() == false) {
            	break;
            }
            comp = this.dateUtil.compareDates(this.getEffectiveDate(), this.app.mySettings.alarmDate, false);
        }
        // If stepping did not land exactly on the alarm date, the alarm for this record no longer
        // matches any occurrence and is cancelled.
        if (comp != 0) {
        	this.app.mySettings.scheduleAlarm(-1, null, 0);  
        }
    }
    
    public final boolean isNearlyFull() {
        boolean nearlyFull = false;
        if (this.openStore(true)) {
            try {
                final int size = this.recordStore.getSizeAvailable();
                // Fewer than 300 free bytes counts as nearly full. A store that cannot be opened,
                // or a size query that fails, reports false.
                if (size < 300) {
                    nearlyFull = true;
                }
            } catch (RecordStoreException ex) {
                nearlyFull = false;
            } catch (Exception e) {
                nearlyFull = false;
            }
        }
        // Closes even when the open failed; closeStore ignores a store that is not open.
        this.closeStore();
        return nearlyFull;
    }

	/**
	 * Shrinks bitPattern to what has not been consumed yet, so a saved type 2 record restarts from
	 * the current occurrence. Leftover pending bits are encoded again as a count plus a letter in
	 * front of the unread text. Example: pending "111" with bitPosition 4 on "3o3xo" gives "3x" +
	 * "o" = "3xo".
	 */
	private void trimBits() {
		if (this.eventType == 0) { 
			return; // Normal 
		}
		if (this.bitPosition == 0) {
			return; // Nothing processed
		}
		if (this.pendingBits.equals("")) {
			this.bitPattern = this.bitPattern.substring(this.bitPosition);
			return;
		}
		String firstBit;
		// Only the first pending bit is checked. After an occurrence is consumed, the bits left
		// over are the remainder of the last 'x' run, since expansion stops at the first 'x'.
		if (this.pendingBits.substring(0, 1).equals("1")) {
			firstBit = "x"; 
		} else {
			firstBit = "o";
		}
		final int pbLen = this.pendingBits.length();
		if (pbLen > 1) {			
			this.bitPattern = new Integer(pbLen).toString()
					.concat(firstBit).concat(this.bitPattern.substring(this.bitPosition));
		} else
			if (pbLen > 0) {
				this.bitPattern = firstBit.concat(this.bitPattern.substring(this.bitPosition));
			}
	}

    public final void moveNext() {
    	try {
    		// When the enumeration is exhausted, the MIDP call throws InvalidRecordIDException,
    		// which is reported here as a RecordStoreException.
    		this.recordId = this.enumeration.nextRecordId();
    		this.readRecord(this.recordId, true);
    	} catch (RecordStoreException ex) {
    		this.app.showError(ex, "Cannot move to next record.");
    	}
    }
    
    // Reset
    public final void reset() {
    	// Brings the fields back to a one-off (repeatCount 1) type 0 event on today's start of
    	// day. Because recordId is -1, the next save adds a new record.
    	Date today = DateTools.getNow(false);
        today = DateTools.startOfDay(today);

        this.recordId = -1;
        this.eventType = 0;
        this.startDate = today;
        this.currentDate = today;
        this.lastDate = today;
        this.prevDate = null;
        this.hasEndDate = false;

        this.frequency = "D";        
        this.deleteMode = "M";
        this.periodType = 0;
        this.repeatCount = 1;
        this.remaining = 1;
        this.everyN = 1;
        this.description = "";
        this.bitPattern = "";
        this.rawData = null;
        
        this.bitPosition = 0;
        this.pendingBits = "";
        this.overrideDate = DateTools.epoch();
        this.overrideFlag = false;

        this.excludedDates = "";
        this.deletedDates = "";
        this.rescheduledDates = "";
    }

    // Read Record
    public final boolean readRecord(final int rid, boolean errToShow) {
    	boolean success = true;
        try {
            // The id and '*' are put in front so both parsers see the same "id*" prefix that
            // toRecordString(true) produces.
            final String ridString = new Integer(rid).toString().concat("*");
            byte[] recordBytes = null;
            String bufferString = null;
            // Needs the store to be open already.
            recordBytes = recordStore.getRecord(rid);
            try {
                bufferString = new String(recordBytes, "UTF-8");
            } catch (UnsupportedEncodingException uee) {
            	bufferString = new String(recordBytes);
            }
            bufferString = ridString.concat(bufferString);
            if (this.storageMode == '0') {
            	this.fromRecordString(bufferString);
            } else {
                Midlet_DaysTo.logLine("reading histyrical");
                this.fromHistoricalString(bufferString);
            }
        } catch (InvalidRecordIDException ex) {
        	success = false;
        	if (errToShow) {
            	this.app.showError(ex, 
            			"Cannot read record. (".concat(
            					new Integer(rid).toString()).concat(")"));
        	}
        } catch (RecordStoreException ex) {
        	success = false;
        	if (errToShow) {
            	this.app.showError(ex, 
            			"Cannot read record. (".concat(
            					new Integer(rid).toString()).concat(")"));
        	}
        }
        return success;
    }

    // Update
    public final void update(final boolean deleteRecord, boolean suppressError) {

    	// A delete request, or an event that occurs once, removes the whole record and cancels an
    	// alarm that points at it.
    	if (deleteRecord == true ||
    			this.repeatCount == 1) {
            if (this.app.mySettings.alarmId == this.recordId) {
            	this.app.mySettings.scheduleAlarm(-1, null, 0);  
            }
        	this.deleteRecord();
        	return;
        }
        // prevDate is taken as the occurrence being dismissed. The alarm is cancelled only when it
        // is set for this record on that same date.
        final Date tempDate = this.prevDate;
        if (this.app.mySettings.alarmId == this.recordId 
        && this.dateUtil.compareDates(tempDate, this.app.mySettings.alarmDate, false) == 0) {
        	this.app.mySettings.scheduleAlarm(-1, null, 0);   
        }
        final String thisSourceDateString = 
        		this.dateUtil.formatDate(this.currentDate, false).substring(0, 8);
        final String prevSourceDateString = 
        		this.dateUtil.formatDate(tempDate, false).substring(0, 8);
        // If the dismissed date is the current occurrence, the series is first moved to its next
        // date. If there is none, the record is deleted instead of saved.
        if (thisSourceDateString.equals(prevSourceDateString)) {
        	if (this.nextOccurrence()) {
                this.excludeDate(tempDate);
                // Type 2 patterns are trimmed only after a successful advance, so the saved
                // pattern starts at the new current date.
                this.trimBits();
                this.save(suppressError);
                this.app.myIndex.dirty = true;    
        	} else {
        		this.deleteRecord();
        	} 
        } else {
            // A dismissed date other than the current one only joins the excluded list;
            // currentDate stays where it is.
            this.excludeDate(tempDate);
            this.save(suppressError);
            this.app.myIndex.dirty = true;					
        }
    }

    // Delete
    private void deleteRecord() {
        try {
            this.openStore(false);
            // Assumes recordId refers to a stored record. A failure closes the store and shows an
            // error without changing the index.
            this.recordStore.deleteRecord(this.recordId);
            this.closeStore();
            this.app.myIndex.setPending(this.recordId);
        } catch (RecordStoreException ex) {
        	this.closeStore();
        	this.app.showError(ex, "Cannot delete record from record store.");
        }
    }
    
    // Exclude Date
    private void excludeDate(final Date sourceDate) {
    	// Excluded dates are kept as "[" followed by eight-character date keys, each closed by
    	// "[", e.g. "[K1[K2[". nextOccurrence matches them as key + "[".
    	final String sourceDateString = this.dateUtil.formatDate(sourceDate, false).substring(0, 8);
        if (DateTools.isEmpty(this.excludedDates)) {
        	this.excludedDates = "[";
        }
        this.excludedDates = this.excludedDates.concat(sourceDateString);
        this.excludedDates = this.excludedDates.concat("[");
        // Any rescheduled entry for the same date is removed as well. Example: "[K1..[K2..[" with
        // K1 excluded becomes "[" + "K2..[". A single remaining entry collapses "[" to an empty
        // string, and an entry with no closing "[" clears the whole list.
        int position = this.rescheduledDates.indexOf("[".concat(sourceDateString));
        if (position > -1) {
            int endPosition = this.rescheduledDates.indexOf("[", position + 1);
            String temp = "";
            if (endPosition > -1) {
            	temp = this.rescheduledDates.substring(0, position + 1);
            	temp = temp.concat(this.rescheduledDates.substring(endPosition + 1));
            }
            if (temp.equals("[")) {
            	this.rescheduledDates = "";
            } else {
            	this.rescheduledDates = temp;
            }
        }
    }

    // Purge Old Deleted
    private void purgeOldDeleted() {
    	if (DateTools.isEmpty(this.excludedDates)) {
    		return;
    	}
        final String currentDateString = this.dateUtil.formatDate(this.currentDate, false).substring(0, 8);
        final String nowDateString = this.dateUtil.formatDate(DateTools.getNow(false), false).substring(0, 8);
        // Each "[" after the first one closes the eight-character key just before it, so the key
        // is the substring from position - 8 to position.
        int position = this.excludedDates.indexOf("[", 1);
        while (position != -1) {
            final String targetDateString = this.excludedDates.substring(position - 8, position);
            int searchFrom;
            // Keys are compared as strings. An entry is dropped only when it is earlier than both
            // the current occurrence and today.
            if (currentDateString.compareTo(targetDateString) > 0
            && nowDateString.compareTo(targetDateString) > 0) {
                this.excludedDates = this.excludedDates.substring(0, position - 8)
                		.concat(this.excludedDates.substring(position + 1));
                if (this.excludedDates.equals("[")) {
                	this.excludedDates = "";
                }
                // After a removal the later text has shifted left by nine characters, so the
                // search resumes where the removed key started. Example: dropping K1 from
                // "[K1[K2[" leaves "[K2[" and the next "[" is found again at the same spot.
                searchFrom = position - 8;
            } else {
                searchFrom = position + 1;
            }
            position = this.excludedDates.indexOf("[", searchFrom);
        }
    }

    // Advance To
    public final void advanceTo(final Date endDate) {

    	Date now = DateTools.getNow(false);
        // Only type 0 events are stepped. Pattern-based types return unchanged.
        if (this.eventType != 0) { 
        	return; 
        }
        final Date nowInt = now;
        boolean recurring = true;
        now = this.currentDate;
        // Chooses between today and the current date by the sign of daysBetween; that choice is
        // the target the loop below advances to.
        if (this.dateUtil.daysBetween(nowInt, now) > 0) { 
        	now = nowInt; 
        }
        // Restarts the series from the given date with the full repeat count, then steps forward
        // until daysBetween to the target is no longer positive.
        this.currentDate = endDate;
        this.remaining = this.repeatCount;
        while (recurring == true) {
            final long comp = this.dateUtil.daysBetween(this.currentDate, now);
            if (comp <= 0) {
                break;
            }
            recurring = this.nextOccurrence();
        }
        // lastDate is updated only if the series still had occurrences. When it ran out, lastDate
        // keeps its old value.
        if (recurring) { 
        	this.lastDate = this.currentDate; 
        }
    }

    // Next Occurrence
    public final boolean nextOccurrence() {
        // Type 1 events never advance, since isComplete always returns false.
        if (this.eventType == 1) {
            return this.isComplete();
        }
        if (this.eventType == 2) {
            return this.nextBinaryOccurrence();
        }
        while (true) {
            // Both 1 and 0 mean no further occurrence. Example: repeatCount 3 yields two
            // successful calls (remaining 3→2→1), then false.
            if (this.remaining == 1) { 
            	return false; 
            }
            if (this.remaining == 0)  {
            	return false; 
            }
            if (this.periodType == 0) {  // Yearly
                this.currentDate = DateTools.addYears(this.currentDate, this.everyN);
            } else
            	if (this.periodType == 1) { // Monthly
            		// Monthly steps pass the start date's day of month so that stepping keeps
            		// aiming at the original day instead of drifting after shorter months.
            		this.currentDate = DateTools.addMonths(this.currentDate,
            				this.everyN, this.getStartDayIndex());
            	} else
            		if (this.periodType == 3) { // Weekly
            			this.currentDate = DateTools.addWeeks(this.currentDate, this.everyN);
            		} else
            			if (this.periodType == 4) { // Daily
            				this.currentDate = DateTools.addDays(this.currentDate, this.everyN);
            			} else
            				if (this.periodType == 2) { 
            					this.currentDate = DateTools.endOfMonthAfter(this.currentDate, this.everyN);		
            				}
            if (this.remaining > 1) { 
            	this.remaining--; 
            }
            String currentDateString = this.dateUtil.formatDate(this.currentDate, false);
            currentDateString = currentDateString.substring(0, 8).concat("[");
            // A date in the excluded list is skipped by looping again. Each skipped date still
            // counts down remaining.
            if (this.excludedDates.indexOf(currentDateString) == -1) {
            	break;
            }
        }
        return true;
    }

    // Is Complete
    private static boolean isComplete() {
        final boolean thisOnce = false;
        return thisOnce;
    }

    // Next Binary Occurrence
    private boolean nextBinaryOccurrence() {
    	boolean success = false;
        String pBit = null;
        // Builds runs of 768 '1' and 768 '0' characters. Run lengths are capped at 400 below, so
        // every substring fits.
        String ones = "1111111111111111111111111111111111111111111111111111111111111111".concat(
                "1111111111111111111111111111111111111111111111111111111111111111").concat(
                        "1111111111111111111111111111111111111111111111111111111111111111").concat(
                                "1111111111111111111111111111111111111111111111111111111111111111");
        ones = ones.concat(ones).concat(ones);
        String zeros = "0000000000000000000000000000000000000000000000000000000000000000".concat(
                "0000000000000000000000000000000000000000000000000000000000000000").concat(
                        "0000000000000000000000000000000000000000000000000000000000000000").concat(
                                "0000000000000000000000000000000000000000000000000000000000000000");
        zeros = zeros.concat(zeros).concat(zeros);

        // Each call clears any previous override; only an 'r' run can set a new one through
        // loadOverride.
        this.overrideDate = DateTools.epoch();
        this.overrideFlag = false;

        char cBit = '0';
        int position = 0;
        // Consumes leading zeros and the first '1'. position counts every consumed bit, so each
        // bit stands for one day after currentDate. Example: pending "0001" moves the date 4 days.
        while (cBit == '0' && this.pendingBits.length() > 0) {
            cBit = this.pendingBits.charAt(0);
            position++;
            if (this.pendingBits.length() == 1) {
                this.pendingBits = "";
            } else {
                this.pendingBits = this.pendingBits.substring(1);
            }
        }
        if (cBit == '1') {
            this.currentDate = DateTools.addDays(this.currentDate, position);
            // The new date takes its time of day from startDate.
            this.currentDate = DateTools.copyTime(this.currentDate, this.startDate);
            final String currentDateString = this.dateUtil.formatDate(this.currentDate, false);
            final String formattedDate = currentDateString.substring(0, 8);
            // An excluded date is skipped by recursing, which consumes the next set bit.
            if (this.excludedDates.indexOf(formattedDate) > -1) {
                return this.nextBinaryOccurrence();
            }
            return true;
        }
        // Expand the next run-length coded part of the pattern into pending bits
        char nextType = '?';
        String tempInt = "";
        this.pendingBits = "";
        // Expansion stops after the first 'x' or 'r' run, or at the end of the pattern. Characters
        // other than x, o and r are collected as count text. Example: "3o2x" expands to "00011".
        while (nextType != 'x'  &&  this.bitPosition < this.bitPattern.length()) {
            nextType = this.bitPattern.charAt(this.bitPosition);
            this.bitPosition++;
            if (nextType == 'x'
                    || nextType == 'o'
                    || nextType == 'r') {
                int oNum = 1;
                if (tempInt.equals("") == false) {
                    // A missing count means 1, and a count that cannot be parsed also gives 1.
                    oNum = this.dateUtil.parseIntOrDefault(tempInt, 1);
                    tempInt = "";
                    if (oNum > 400) { 
                    	oNum = 400; 
                    }
                }
                if (nextType == 'x'
                        || nextType == 'r') {
                    pBit = ones.substring(0, oNum);
                } else {
                	pBit = zeros.substring(0, oNum);
                }
                this.pendingBits = this.pendingBits.concat(pBit);
                if (nextType == 'r') { 
                	break; 
                }
            } else {
            	tempInt = tempInt.concat(new Character(nextType).toString()); 
            }
        }
        // After an 'x' run the fresh bits are consumed by recursing. If the pattern ran out
        // without 'x' or 'r', false is returned and the series ends.
        if (nextType == 'x') {
            success = this.nextBinaryOccurrence();
        } else
        	if (nextType == 'r') {
        		// An 'r' run is a rescheduled occurrence. If no rescheduled entry matches the date
        		// it lands on, the walk continues with the next bits.
        		success = this.loadOverride(false);
        		if (success == false) {
        			success = this.nextBinaryOccurrence();
        		}
        	}
        return success;
    }

    /**
     * With readOnly false, the whole pending 'r' run is consumed first by moving currentDate
     * forward by its length. Example: "2r" moves the date 2 days.
     */
    private boolean loadOverride(final boolean readOnly) {
    	boolean success = false;
        Date newDate;
        boolean newFlag;
        int startPosition, endPosition;
        String newDateString;
        if (readOnly == false) {
            this.currentDate = DateTools.addDays(this.currentDate, this.pendingBits.length());
            this.pendingBits = "";
        }
        String findDate = this.dateUtil.formatDate(this.currentDate, false).substring(0, 8);
        findDate = "[".concat(findDate);
        startPosition = this.rescheduledDates.indexOf(findDate);
        // The text between the "[" before the date key and the next "[" is parsed as the override
        // date. A 'T' anywhere in it sets overrideFlag, which getEffectiveHasEnd then reports.
        // Without a closing "[", no override is set.
        if (startPosition > -1) {
            endPosition = this.rescheduledDates.indexOf("[", startPosition + 1);
            if (endPosition > -1) {
                newDateString = this.rescheduledDates.substring(startPosition + 1, endPosition);
                newFlag = (newDateString.indexOf("T") > -1) ? true : false;
                newDate = this.dateUtil.parseIsoDate(newDateString);
                this.overrideDate = newDate;
                this.overrideFlag = newFlag;
                success = true;
            }
        }
        return success;
    }

    // Make String From Event
    public final String toRecordString(final boolean matchString) {
        String tempString = "";

        if (matchString) {
        	// With matchString the "id*" prefix is added, giving the same form that readRecord
        	// builds before parsing.
        	tempString = new Integer(this.recordId).toString().concat("*");
        }
        tempString = tempString.concat(new Integer(this.eventType).toString());
        tempString = tempString.concat(this.dateUtil.formatDate(this.currentDate, false).substring(0, 8));
        final String startDateString = this.dateUtil.formatDate(this.startDate, false);
        if (this.hasEndDate) {
        	// The four time characters come from the start date's formatted text, and the parsers
        	// apply that one time to both dates.
        	tempString = tempString.concat(startDateString.substring(8, 12));
        } else {
        	tempString = tempString.concat("9999");
        }
        tempString = tempString.concat(startDateString.substring(0, 8));

        tempString = tempString.concat(this.frequency);
        tempString = tempString.concat(this.deleteMode);
        if (this.eventType == 0) {
	        tempString = tempString.concat(DateTools.padNumber(this.periodType, 1));
	        tempString = tempString.concat(DateTools.padNumber(this.repeatCount, 3));
	        tempString = tempString.concat(DateTools.padNumber(this.remaining, 3));
	        tempString = tempString.concat(DateTools.padNumber(this.everyN, 3));
        }
        final Calendar myCalendar = Calendar.getInstance();
        myCalendar.setTime(this.createdDate);
        tempString = tempString.concat(this.dateUtil.formatCalendarDate(myCalendar, false));
        tempString = tempString.concat(this.dateUtil.formatSeconds(myCalendar, false));
        myCalendar.setTime(this.lastModified);
        tempString = tempString.concat(this.dateUtil.formatCalendarDate(myCalendar, false));
        tempString = tempString.concat(this.dateUtil.formatSeconds(myCalendar, false));
        tempString = tempString.concat(this.description);	

        if (this.excludedDates.equals("") == false) {
        	// Written as "[X" + list + "X". Since the list ends in "[", the closing marker reads
        	// "[X", which is what extractSection searches for.
        	tempString = tempString.concat("[X".concat(this.excludedDates).concat("X"));
        }
        if (this.deletedDates.equals("") == false) {
        	tempString = tempString.concat("[D".concat(this.deletedDates).concat("D"));
        }
        if (this.rescheduledDates.equals("") == false) {
        	tempString = tempString.concat("[R".concat(this.rescheduledDates).concat("R"));
        }
        if (this.eventType == 1) {
        	// Type 1 adds an extra "[" ahead of the raw data, so its B section is never empty when
        	// read back.
        	tempString = tempString.concat("[B[".concat(new String(this.rawData)).concat("[B"));
        }
        if (this.eventType == 2) {
        	tempString = tempString.concat("[B".concat(this.bitPattern).concat("[B"));
        }
        if (DateTools.isEpoch(this.overrideDate) == false) {
            final String formattedDate = 
            		this.dateUtil.formatDate(this.overrideDate, this.overrideFlag);
            if (this.overrideFlag) {
                tempString = tempString.concat("[C" + formattedDate + "[C");
            } else {
                tempString = tempString.concat("[C" + formattedDate.substring(0, 8) + "[C");
            }
        }
        Midlet_DaysTo.logKeyValue("getEventAsString", tempString);
        return tempString;
    }

    // Make Event From String
    public final void fromRecordString(final String rs_Buffer) {
        String tempString = "";
        Midlet_DaysTo.logKeyValue("makeEventFromString-Start <- ", rs_Buffer.concat(" ->"));
        int basePosition = rs_Buffer.indexOf("*");
        this.recordId = this.dateUtil.parseIntOrDefault(rs_Buffer.substring(0, basePosition), -1);
        tempString = rs_Buffer.substring(basePosition + 1, basePosition + 2);
        this.eventType = this.dateUtil.parseIntOrDefault(tempString, 0);

        tempString = rs_Buffer.substring(basePosition + 2, basePosition + 10);
        String endTemp = rs_Buffer.substring(basePosition + 10, basePosition + 14);
        // "9999" means no end time. It is read back as "2359" so both dates still parse with a
        // full time.
        if (endTemp.equals("9999")) { 
        	endTemp = "2359";
            this.hasEndDate = false;
        } else {
            this.hasEndDate = true;
        }
        
        this.currentDate = this.dateUtil.parseIsoDate(tempString.concat(endTemp));
        tempString = rs_Buffer.substring(basePosition + 14, basePosition + 22);
        this.startDate = this.dateUtil.parseIsoDate(tempString.concat(endTemp));
        
        this.frequency = rs_Buffer.substring(basePosition + 22, basePosition + 23);
        this.deleteMode = rs_Buffer.substring(basePosition + 23, basePosition + 24);

        if (this.eventType == 0) {
        	this.periodType = this.dateUtil.parseIntOrDefault(rs_Buffer.substring(basePosition + 24, basePosition + 25), 0);
        	this.repeatCount = this.dateUtil.parseIntOrDefault(rs_Buffer.substring(basePosition + 25, basePosition + 28), 1);
        	this.remaining   = this.dateUtil.parseIntOrDefault(rs_Buffer.substring(basePosition + 28, basePosition + 31), 1);
        	this.everyN      = this.dateUtil.parseIntOrDefault(rs_Buffer.substring(basePosition + 31, basePosition + 34), 1);
        } else {
        	this.periodType = 0;
        	this.repeatCount = -1;
        	this.remaining   = -1;
        	this.everyN      = 1;
        	// Types other than 0 have no period and count fields, so every later offset moves back
        	// 10 characters.
        	basePosition = basePosition - 10;
        }

        Midlet_DaysTo.logKeyValue("m_dtCreated", 
        		rs_Buffer.substring(basePosition + 34, basePosition + 48));
        this.createdDate = this.dateUtil.parseIsoDate(
        		rs_Buffer.substring(basePosition + 34, basePosition + 48));
        this.lastModified = this.dateUtil.parseIsoDate(
        		rs_Buffer.substring(basePosition + 48, basePosition + 62));
        
        // The description runs up to the first "[" after the fixed fields. Any "[" typed into a
        // description would therefore cut it short on the next read.
        tempString = rs_Buffer.substring(basePosition + 62);
        int position = tempString.indexOf("[");
        this.description = tempString;
        this.excludedDates = "";
        this.deletedDates = "";
        this.rescheduledDates = "";
        this.bitPattern = "";
        this.rawData = null;
        // Every optional section and the pattern cursor are cleared first, so nothing from a
        // previously loaded record survives when a section is absent.
        this.bitPosition = 0;
        this.pendingBits = "";
        this.overrideDate = DateTools.epoch();
        this.overrideFlag = false;

        if (position > -1) {
        	this.description = tempString.substring(0, position);
            tempString = tempString.substring(position);
            final String tempString2 = this.extractSection(tempString, "B", false);
            // Type 1 writes its raw data into the B section behind a '['. It is not taken as a bit
            // pattern here, but read back as the raw data that a save writes again.
            if (tempString2.equals("") == false && this.eventType != 1) {
            	this.bitPattern = tempString2;
            } else if (this.eventType == 1) {
            	this.rawData = tempString2.substring(Math.min(1, tempString2.length())).getBytes();
            }
            this.excludedDates = this.extractSection(tempString, "X", true);
            this.deletedDates = this.extractSection(tempString, "D", true);
            this.rescheduledDates = this.extractSection(tempString, "R", true);
        }
        // The override is rebuilt from the rescheduled list for the current date without consuming
        // pattern bits. The "[C" section written on save is not read here.
        this.loadOverride(true);
        Midlet_DaysTo.logLine("makeEventFromString-end".concat(rs_Buffer));
    }

    // Make Historical Event From String
    private void fromHistoricalString(final String rs_Buffer) {
        String tempString = "";
    	Midlet_DaysTo.logKeyValue("makeEventFromString-Start <- ", rs_Buffer.concat(" ->"));
        int basePosition = rs_Buffer.indexOf("*");
        this.recordId = this.dateUtil.parseIntOrDefault(rs_Buffer.substring(0, basePosition), -1);
        tempString = rs_Buffer.substring(basePosition + 1, basePosition + 2);
        this.eventType = this.dateUtil.parseIntOrDefault(tempString, 0);

        tempString = rs_Buffer.substring(basePosition + 2, basePosition + 10);
        String endTemp = rs_Buffer.substring(basePosition + 10, basePosition + 14);
        if (endTemp.equals("9999")) { 
        	endTemp = "2359";
            this.hasEndDate = false;
        } else {
            this.hasEndDate = true;
        }
        
        this.currentDate = this.dateUtil.parseIsoDate(tempString.concat(endTemp));
        tempString = rs_Buffer.substring(basePosition + 14, basePosition + 22);
        this.startDate = this.dateUtil.parseIsoDate(tempString.concat(endTemp));
        
        this.frequency = rs_Buffer.substring(basePosition + 22, basePosition + 23);
        Midlet_DaysTo.logKeyValue("makeEventFromHistorical", this.storageMode);
        if (this.storageMode == 'A') {
            this.deleteMode = "M";
            Midlet_DaysTo.logKeyValue("m_sAutoDelete", this.deleteMode);
        }
        if (this.eventType == 0) {
        	this.periodType = this.dateUtil.parseIntOrDefault(rs_Buffer.substring(basePosition + 23, basePosition + 24), 0);
        	this.repeatCount = this.dateUtil.parseIntOrDefault(rs_Buffer.substring(basePosition + 24, basePosition + 27), 1);
        	this.remaining   = this.dateUtil.parseIntOrDefault(rs_Buffer.substring(basePosition + 27, basePosition + 30), 1);
        	this.everyN      = this.dateUtil.parseIntOrDefault(rs_Buffer.substring(basePosition + 30, basePosition + 33), 1);
        } else {
        	this.periodType = 0;
        	this.repeatCount = -1;
        	this.remaining   = -1;
        	this.everyN      = 1;
        	basePosition = basePosition - 10;
        }

        this.createdDate = this.dateUtil.parseIsoDate(
        		rs_Buffer.substring(basePosition + 33, basePosition + 47));
        this.lastModified = this.dateUtil.parseIsoDate(
        		rs_Buffer.substring(basePosition + 47, basePosition + 61));

        tempString = rs_Buffer.substring(basePosition + 61);
        int position = tempString.indexOf("[");
        this.description = tempString;
        this.excludedDates = "";
        this.deletedDates = "";
        this.rescheduledDates = "";
        this.bitPattern = "";
        this.rawData = null;
        this.bitPosition = 0;
        this.pendingBits = "";
        this.overrideDate = DateTools.epoch();
        this.overrideFlag = false;

        if (position > -1) {
        	this.description = tempString.substring(0, position);
            tempString = tempString.substring(position);
            final String tempString2 = this.extractSection(tempString, "B", false);
            if (tempString2.equals("") == false && this.eventType != 1) {
            	this.bitPattern = tempString2;
            } else if (this.eventType == 1) {
            	this.rawData = tempString2.substring(Math.min(1, tempString2.length())).getBytes();
            }
            this.excludedDates = this.extractSection(tempString, "X", true);
            this.deletedDates = this.extractSection(tempString, "D", true);
            this.rescheduledDates = this.extractSection(tempString, "R", true);
        }
        this.loadOverride(true);
    }
  
    /**
     * Returns the text between the first "[" + search and the next one, or "" if either is
     * missing. Example: "[X[K1[K2[X" yields "[K1[K2", and crFlag restores the trailing "[" to give
     * "[K1[K2[".
     */
    private static String extractSection(String tempString, final String search, final boolean crFlag) {
        String returnString = "";

        int position = tempString.indexOf("[".concat(search));
        if (position > -1) {
            tempString = tempString.substring(position + 2);
            position = tempString.indexOf("[".concat(search));
            if (position > -1) {
                returnString = tempString.substring(0, position);
                if (crFlag) {
                	returnString = returnString.concat("[");
                }
            }
        }
        return returnString;
    }

    // Is Multiple Event
    public final boolean isMultiple() {
        // Every type other than 0 counts as multiple.
        boolean thisOnce = true;
        if (this.eventType == 0) {
        	thisOnce = false;
        }
        return thisOnce;
    }

    // Set Type
    public final void setType(final int newType) {
        this.eventType = newType;
        if (this.eventType != 0) {
            // Non-zero types carry -1 counts, matching what the parsers set for them.
            this.repeatCount = -1;
            this.remaining   = -1;
        }
    }

    private int getStartDayIndex() {
        final Date startDate = this.startDate;
        // Day of month of the start date, used as the target day for monthly steps.
        return this.dateUtil.getDayOfMonth(startDate);
    }
    
    public final String getStartDateString() {
        Date startDate = this.startDate;
        int hasEnd = (this.hasEndDate ? 1 : 0);
        return this.dateUtil.formatIsoDateTime(startDate, hasEnd == 1, false, false);
    }

    public final Date getEffectiveDate() {
    	Date effectiveDate;
        // An epoch override means none is set, so the computed occurrence is used.
        if (DateTools.isEpoch(this.overrideDate)) {
            effectiveDate = this.currentDate; 
        } else {
        	effectiveDate = this.overrideDate; 
        }
        return effectiveDate;        
    }
    
    public final boolean getEffectiveHasEnd() {
    	boolean effectiveHasEnd;
        if (DateTools.isEpoch(this.overrideDate)) {
            effectiveHasEnd = this.hasEndDate;
        } else {
        	effectiveHasEnd = this.overrideFlag; 
        }
        return effectiveHasEnd;        
    }
    
    public final String getCurrentDateString() {
        final Date currentDate = this.currentDate;
        final int hasEnd = (this.hasEndDate ? 1 : 0);
        return this.dateUtil.formatIsoDateTime(currentDate, hasEnd == 1, false, false);
    }

    // Set Start Date
    public final void setStartDate(final Date dateStartDate) {
        this.startDate = dateStartDate;
        // Also restarts the series from the new start and steps it forward, which overwrites
        // currentDate and remaining.
        this.advanceTo(dateStartDate);
    }

    // Set Current Date
    public final void setCurrentDate(final Date dateCurrentDate) {
        this.currentDate = dateCurrentDate;
        // Sets both fields without stepping or checking exclusions.
        this.lastDate = dateCurrentDate;
    }

    // Has End Date
    public final boolean setHasEndDate(final boolean boolHasEndDate) {
        this.hasEndDate = boolHasEndDate;
        return this.hasEndDate;
    }

    public final void addDeletedDate(final String deleteString) {
        // Entries are kept as "[" + text + "[", with the list opened by a single "[" the first
        // time.
        if (this.deletedDates.length() == 0) { 
        	this.deletedDates = this.deletedDates.concat("[");  
        }
        this.deletedDates = this.deletedDates.concat(deleteString).concat("[");
    }

    // Get Description
    public final String getRescheduledText(final Date currentDate) {
    	String returnValue = null;
        // The text for a date is looked up in the list kept by addDeletedDate. With no entries,
        // the plain description is returned.
        if (this.deletedDates.equals("")) {
        	returnValue = this.description;
        } else {
        	returnValue = this.findForDate(this.deletedDates, this.description, currentDate);
        }
        return returnValue;
    }

    // Find For Date
    private String findForDate(final String textValues, final String textDefault, final Date sourceDate) {
    	String returnValue = null;
        int startPosition, endPosition;
        if (textValues.equals("")) {
        	returnValue = textDefault;
        }
        else {
            
	        // Looks for "[" + the date key and returns what follows the key up to the next "[".
	        // Example: an entry "[" + key + "Party[" gives "Party". A date with no entry gets
	        // textDefault.
	        String findDate = this.dateUtil.formatDate(sourceDate, false).substring(0, 8);
	        findDate = "[".concat(findDate);
	        startPosition = textValues.indexOf(findDate);
	        if (startPosition == -1) {
	        	returnValue = textDefault;
	        }
	        else {	        
	        	startPosition = startPosition + findDate.length();
	            returnValue = textValues.substring(startPosition);
	            endPosition = returnValue.indexOf("[");
	            if (endPosition > -1) {
	            	returnValue = returnValue.substring(0, endPosition);
	            }
	        }
        }
        
        return returnValue;
    }
    
    public final int getFrequencyIndex() {
        // A frequency that is not a number, such as "D", gives 9.
        return this.dateUtil.parseIntOrDefault(this.frequency, 9);
    }
    
    public final boolean isDaily() {        
    	return this.frequency.equals("D");
    }

    public final int getDeleteIndex() {
        // A delete mode that is not a number, such as "M", gives 1.
        return this.dateUtil.parseIntOrDefault(this.deleteMode, 1);
    } 
    
    public final boolean isManualDelete() {        
    	return this.deleteMode.equals("M");
    }

    // Get Description
    public final String getRepeatDescription() {
    	String returnValue = null;
        if (this.eventType != 0) { 
        	returnValue = "Multiple"; 
        }
        else {
	        if (this.repeatCount == 1) {
	        	returnValue = "Once ";  
	        } else {
		        if (this.everyN > 1) {
			        // Indexed by periodType in the same order nextOccurrence uses: 0 years, 1
			        // months, 2 month ends, 3 weeks, 4 days. A value outside 0..4 throws. Example:
			        // everyN 2 with periodType 3 gives "Every 2 Weeks".
			        final String optTitle[] = {
			                " Years", " Months", " Mth Ends", " Weeks", " Days"
			        };
			        returnValue = "Every ".concat(new Integer(this.everyN).toString());
			        returnValue = returnValue.concat(optTitle[this.periodType]);
		        } else {
			        final String optTitle[] = {
			        		"Yearly", "Monthly", "Month End", "Weekly", "Daily"
			        };
			        returnValue = optTitle[this.periodType]; 
		        }
	        }
        }
        
        return returnValue;
    }
    
    // Set Last Modified
    public final void setLastModified(final Date newDate) {
        // Keeps the stamp moving forward. If the new time is earlier than the stored one, the
        // stored stamp is bumped by one second instead, e.g. stored 12:00:05 with new 12:00:03
        // gives 12:00:06.
        if (this.lastModified == null
        		|| this.app.AdwFunc.compareDates(newDate, this.lastModified, true) >= 0) {
        	this.lastModified = newDate;
        } else {
        	this.lastModified = DateTools.addSeconds(this.lastModified, 1);
        }
    }

    public final String getModifiedString() {
        Date lastModified = this.lastModified;
        return this.dateUtil.formatIsoDateTime(lastModified, true, true, false);
    }

    public final String getSettingsPrefix() {
        // The app's id followed by the record id rendered by toPaddedHex to width 8. A record not
        // yet stored still has id -1 here.
        return this.app.mySettings.getD2gId().concat(DateTools.toPaddedHex(this.recordId, 8));
    }
    
}
