/*
 * Builds vCalendar 1.0 text and custom X-D2G sync records as strings, ending each record with the
 * shared lineSeparator. A caller wraps eventBlock output between calendarBegin and calendarEnd,
 * and sync data between syncDataBlock and syncDataEnd, so each BEGIN is matched by its END. Values
 * come from the midlet's settings and AdwFunc helpers, and event fields come from EventRecord.
 */
package unnamed;

import FenlaLor.DaysTo.Midlet_DaysTo;

import java.util.Date;

/**
 * Class used to output icalendar formatted output.
 */
public final class IcalWriter {
	private final Midlet_DaysTo midlet;

    /** line separator appended after every record */
    private String lineSeparator = "\n";


	/**
	 * @param midlet
	 */
	public IcalWriter(final Midlet_DaysTo midlet) {
		this.midlet = midlet;
	}

	/**
	 * PRODID joins the product URL, name and version; the program UID comes from the settings' app
	 * id.
	 */
	public final String calendarBegin() {
        return
                ("BEGIN:VCALENDAR" + lineSeparator) +
                ("VERSION:1.0" + lineSeparator) +
                ("PRODID:-//" + Midlet_DaysTo.PRODUCT_URL + "//" + Midlet_DaysTo.PRODUCT_NAME + " " + midlet.PRODUCT_VERSION + "//EN" + lineSeparator) +
                ("X-D2G-PROGRAM-UID:" + midlet.mySettings.getAppId() + lineSeparator);
	}

	public final String calendarEnd() {
		return "END:VCALENDAR" + lineSeparator;
	}

    /** creates the event block which is the main
     * repeating block
     * @param eventX
     * @return event string
     */
	public final String eventBlock(final EventRecord eventX) {
		// Most records end with lineSeparator. LAST-MODIFIED, the optional EVENTFORMAT, RRULE and
		// EXDATE records are left open, and each following optional record starts with the
		// separator, so no blank lines appear. The separator before TRANSP closes whichever record
		// came last.
		String sEvent = "BEGIN:VEVENT" + lineSeparator;
		sEvent += "UID:" + eventX.getSettingsPrefix() + lineSeparator;

        sEvent += "DTSTAMP:" + midlet.AdwFunc.formatIsoDateTime(DateTools.getNow(true), true, true, false) + lineSeparator;
        sEvent += "DTSTART:" + eventX.getStartDateString() + lineSeparator;
		sEvent += "X-D2G-VIEWFROM:" + eventX.getCurrentDateString() + lineSeparator;
		sEvent += "X-D2G-PRIORWARN:";
		if (eventX.isDaily()) {
			sEvent += "DEFAULT";
		} else {
			// When the event is not daily, the frequency index is written as a decimal number.
			sEvent += (new Integer(eventX.getFrequencyIndex())).toString();
		}
		sEvent += lineSeparator;
		sEvent += "X-D2G-AUTODELETE:";
		if (eventX.isManualDelete()) {
			sEvent += "MANUAL";
		} else {
			sEvent += (new Integer(eventX.getDeleteIndex())).toString();
		}
		sEvent += lineSeparator;
		sEvent += "SUMMARY:" + eventX.description + lineSeparator;
        // The same description is written a second time, converted by AdwFunc.toHex.
        sEvent += "X-D2G-SUMMARY-UNIB:" + midlet.AdwFunc.toHex(eventX.description) + lineSeparator;
		sEvent += "LAST-MODIFIED:" + eventX.getModifiedString();
		if (eventX.eventType != 0) {
			sEvent += lineSeparator;
			sEvent += "X-D2G-EVENTFORMAT:" + (new Integer(eventX.eventType)).toString();
		}
		// repeating this event
		int repeat = eventX.repeatCount;
		// A repeat rule is written only for eventType 0 with repeatCount other than 1. For
		// example, periodType 2, everyN 1 and repeatCount -1 give "RRULE:MD1 LD #0". Period types
		// 1 and 2 both write MD, and only 2 adds " LD". An unmatched periodType writes no letter
		// but still writes the number.
		if ((repeat != 1) && (eventX.eventType == 0)) {
			sEvent += lineSeparator + "RRULE:";
			switch (eventX.periodType) {
				case 0:
					sEvent += "YD";
					break;
				case 1:
					sEvent += "MD";
					break;
				case 2:
					sEvent += "MD";
					break;
				case 3:
					sEvent += "W";
					break;
				case 4:
					sEvent += "D";
					break;
			} // switch
			sEvent += (new Integer(eventX.everyN)).toString();
			if (eventX.periodType == 2) {
				sEvent += " LD";
			}
			sEvent += " #";
			// A repeatCount of -1 is written as count 0.
			if (repeat == -1) {
				sEvent += "0";
			} else {
				sEvent += (new Integer(repeat)).toString();
			}
		} // if repeat

		// Exclusion dates follow RRULE and obey the same rule of leaving the last record open.
		sEvent = appendExcludeDates(eventX, sEvent);

		sEvent += lineSeparator;
		sEvent += "TRANSP:1" + lineSeparator;
		sEvent += "END:VEVENT" + lineSeparator;

		return sEvent;
	}

    /** appends an EXDATE: record to vevent data.
     * eventX.excludedDates contains concatenated dates of the form ;yyyymmdd into a string
     * a buffer with the appended EXDATE record is returned
     */
	private String appendExcludeDates(EventRecord eventX, String strbuf) {
        String sDeleted = eventX.excludedDates;
		// it should either be an empty string, or consist of a series of delete dates
		// Example string:  ;20131107;20131108;20131109;20131110
		Midlet_DaysTo.logKeyValue("sDeleted", sDeleted);
		int len = sDeleted.length();
		int n = 0;

		// Each entry is 9 characters: a ";" and then yyyymmdd. For four dates, len is 36 and n
		// takes 0, 9, 18 and 27, because 27+8 < 36. At n=36 the loop stops. A shorter trailing
		// fragment is skipped. An empty string adds no EXDATE record.
		while(n + 8 < len) {
            if (n==0) {
                strbuf += lineSeparator;
                strbuf += "EXDATE:";
            }
			// first position is a ";"
			// next 8 positions is the date in yyyymmdd format
			String sExcludeDate = sDeleted.substring(n+1, n+1+8);
			Midlet_DaysTo.logKeyValue("sExcludeDate", sExcludeDate);
			Date oExcludeDate = midlet.AdwFunc.parseIsoDate(sExcludeDate);
			String sExcludeDateISO = midlet.AdwFunc.formatIsoDateTime(oExcludeDate, false, false, false);
            // When the event has an end date, each excluded date gets "T", the start's hour and
            // minute, and "00" seconds.
            if (eventX.hasEndDate) {
                sExcludeDateISO += "T" + midlet.AdwFunc.formatHourMinute(eventX.startDate, false)
						+ "00";
			}

			Midlet_DaysTo.logKeyValue("sExcludeDateISO", sExcludeDateISO);
			// add date, followed by ;
			strbuf += sExcludeDateISO;
			strbuf += ";";
			n += 9;
			Midlet_DaysTo.logKeyValue("n", n);
			Midlet_DaysTo.logKeyValue("len", len);
		}
		// remove trailing semicolon
		if (strbuf.endsWith(";")) strbuf = strbuf.substring(0,strbuf.length()-1);
		return strbuf;
    }


    // functions for some extra records
	public final String syncTimeBlock() {
		String s = "X-D2G-BEGIN:SYNC-TIME" + lineSeparator;
		s += "X-D2G-VERSION:1.00" + lineSeparator;
        s += "X-D2G-TIME:" + midlet.AdwFunc.formatIsoDateTime(DateTools.getNow(true), true, true, false) + lineSeparator;
        s += "X-D2G-END:SYNC-TIME" + lineSeparator;

		return s;
	}

	public final String syncCancelBlock() {
		String s = "X-D2G-BEGIN:SYNC-CANCEL" + lineSeparator;
		s += "X-D2G-VERSION:1.00" + lineSeparator;
		s += "X-D2G-PROGRAM-UID:" + midlet.mySettings.getAppId() + lineSeparator;
		s += "X-D2G-END:SYNC-CANCEL" + lineSeparator;

		return s;
	}

	/**
	 * The offset is written in decimal as TIME-DIFF. syncDataEnd must later close this block.
	 */
	public final String syncDataBlock(int offset) {
		String s = "X-D2G-BEGIN:SYNC-DATA" + lineSeparator;
        s += "X-D2G-PROGRAM-UID:" + midlet.mySettings.getAppId() + lineSeparator;
		s += "X-D2G-UID-PREFIX:" + midlet.mySettings.getD2gId() + lineSeparator;
        s += "X-D2G-TIME-DIFF:" + (new Integer(offset)).toString() + lineSeparator;

		return s;
	}

	public final String syncDataEnd() {
		String s = null;
		s = "X-D2G-END:SYNC-DATA" + lineSeparator;

		return s;
	}

	/**
	 * One line per event: the modified time, then "+", then recordId as 8 padded hex digits.
	 */
	public final String syncBlock(EventRecord eventX) {
		String s = "X-D2G-SYNC:" + eventX.getModifiedString();
		s += "+";
		s += DateTools.toPaddedHex(eventX.recordId, 8);
		s += lineSeparator;

		return s;
	}



	public final String confirmBlock(EventRecord eventX, boolean bStatus) {
		String s = "X-D2G-BEGIN:CONFIRM" + lineSeparator;
		s += "X-D2G-VERSION:1.00" + lineSeparator;
		s += "X-D2G-PROGRAM-UID:" + midlet.mySettings.getAppId() + lineSeparator;
        s += "X-D2G-STATUS:";
        if (bStatus) {
			s += "OK";
        } else {
			s += "FAILED";
		}
		s += lineSeparator;
		// The D2WID record is written only when timestamp is zero or greater.
		if (eventX.timestamp > -1L) {
			s += "X-D2G-EVENT-D2WID:" + (new Long(eventX.timestamp)).toString() + lineSeparator;
		}
		s += "X-D2G-EVENT-UID:" + eventX.getSettingsPrefix() + lineSeparator;
        s += "X-D2G-LAST-MODIFIED:";
        // A missing lastModified is replaced by the current time, in the same format as DTSTAMP.
        if (eventX.lastModified == null) {
            s += midlet.AdwFunc.formatIsoDateTime(DateTools.getNow(true), true, true, false);
		} else {
			s += eventX.getModifiedString();
		}
		s += lineSeparator;
		s += "X-D2G-END:CONFIRM" + lineSeparator;

		return s;
	}
}
