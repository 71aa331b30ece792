/*
 * Tests EventRecord directly, without the screens. It covers the round trip through the record
 * string and stepping occurrences for each period type. It also covers counts, excluded dates and
 * bit patterns, and update, which drops either one occurrence or the whole record. The app starts
 * once for the class, because records are built on Phone.app and saved to its stores. series
 * builds a record on a start date; next steps it once and gives the new current date as yyyymmdd,
 * or none.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The rules of EventRecord that the editor, list and sync jobs rest on. */
class EventRecordTest {
    @BeforeAll
    static void start() {
        Phone.start();
        Phone.waitFor("No events within 30 days");
    }

    /**
     * Uses the app's own parser, which takes both a plain date and a date with T and a time, as
     * the calls below do.
     */
    static Date date(String iso) {
        return Phone.app.AdwFunc.parseIsoDate(iso);
    }

    static String day(Date d) {
        // With all three flags false the result is the date alone, as yyyymmdd, which every
        // comparison here uses.
        return Phone.app.AdwFunc.formatIsoDateTime(d, false, false, false);
    }

    /** A series starting on that date, stepped by nextOccurrence. */
    static EventRecord series(String start, int periodType, int everyN, int repeatCount) {
        // reset runs first, so the record starts from its defaults before the fields are set.
        EventRecord e = new EventRecord(Phone.app);
        e.reset();
        e.setStartDate(date(start));
        e.setCurrentDate(date(start));
        e.periodType = periodType;
        e.everyN = everyN;
        e.repeatCount = repeatCount;
        // advanceTo the start date makes the start the current occurrence, so the first next gives
        // the one after it.
        e.advanceTo(e.startDate);
        return e;
    }

    static String next(EventRecord e) {
        // nextOccurrence returns false once the series has no more occurrences, and the result is
        // then none.
        return e.nextOccurrence() ? day(e.currentDate) : "none";
    }

    @Test
    void recordStringRoundTripKeepsTimeListsAndBitPatterns() {
        EventRecord e = series("20270315T0930", 3, 2, 5);
        e.setHasEndDate(true);
        e.description = "Swim";
        e.excludedDates = "[20270329[";
        e.rescheduledDates = "[20270412[20270413T1000[";
        e.save(false);
        EventRecord back = new EventRecord(Phone.app);
        // save(false) stores the record first and its recordId is then used; each read here builds
        // the string as the id, '*', then the record string.
        back.fromRecordString(e.recordId + "*" + e.toRecordString(false));
        assertEquals("Swim", back.description);
        assertTrue(back.hasEndDate);
        // With the first two flags true the time comes back with seconds: 0930 becomes 093000.
        assertEquals("20270315T093000", Phone.app.AdwFunc.formatIsoDateTime(back.startDate, true, true, false));
        assertEquals(3, back.periodType);
        assertEquals(2, back.everyN);
        assertEquals(5, back.repeatCount);
        assertEquals("[20270329[", back.excludedDates);
        assertEquals("[20270412[20270413T1000[", back.rescheduledDates);

        EventRecord allDay = series("20270101", 0, 1, 1);
        allDay.description = "New year";
        allDay.setType(2);
        allDay.bitPattern = "2o1x3o1x";
        allDay.save(false);
        back.fromRecordString(allDay.recordId + "*" + allDay.toRecordString(false));
        assertFalse(back.hasEndDate);
        assertEquals(2, back.eventType);
        assertEquals("2o1x3o1x", back.bitPattern);
        // A type 2 event describes its repeat as Multiple.
        assertEquals("Multiple", back.getRepeatDescription());

        // A type 1 event read back saves its raw data again, and an override date keeps all digits.
        EventRecord mapped = series("20270412", 0, 1, 1);
        mapped.description = "Mapped";
        mapped.setType(1);
        mapped.rawData = "0110".getBytes();
        mapped.rescheduledDates = "[20270412[";
        mapped.save(false);
        // The record read back is written out once more, so the markers must survive a second
        // round.
        back.fromRecordString(mapped.recordId + "*" + mapped.toRecordString(false));
        String again = back.toRecordString(false);
        assertTrue(again.contains("[B[0110[B") && again.contains("[C20270412[C"), again);
    }

    /**
     * repeatCount -1 means no limit. Stepping from the 31st, a monthly series lands on the 28th of
     * a short month, and a month end every 3 months lands on the 30th.
     */
    @Test
    void nextOccurrenceStepsEachPeriodAndEndsAfterTheCount() {
        assertEquals("20280228", next(series("20270228", 0, 1, -1)));        // yearly
        assertEquals("20270228", next(series("20270131", 1, 1, -1)));        // monthly, short month
        assertEquals("20270430", next(series("20270131", 2, 3, -1)));        // month end, every 3
        assertEquals("20270325", next(series("20270311", 3, 2, -1)));        // every 2 weeks
        assertEquals("20270312", next(series("20270311", 4, 1, -1)));        // daily
        assertEquals("20280229", next(series("20280131", 2, 1, -1)));        // leap month end

        // The count includes the start itself: two steps succeed, then none.
        EventRecord three = series("20270311", 4, 1, 3);
        assertEquals("20270312", next(three));
        assertEquals("20270313", next(three));
        assertEquals("none", next(three));

        EventRecord skipping = series("20270311", 4, 1, -1);
        // An excluded date is passed over, so the step goes straight to the day after it.
        skipping.excludedDates = "[20270312[";
        assertEquals("20270313", next(skipping));

        EventRecord bits = series("20270311", 0, 1, 1);
        bits.setType(2);
        bits.bitPattern = "2o1x3o1x";
        assertEquals("20270314", next(bits));                              // each bit is a day after the last
        assertEquals("20270318", next(bits));
    }

    @Test
    void updateDropsOneOccurrenceOrTheWholeRecord() {
        // Today at the start of the day, so the series' first occurrence is today.
        Date today = DateTools.startOfDay(DateTools.getNow(false));
        EventRecord daily = series(day(today), 4, 1, -1);
        daily.description = "Daily";
        daily.save(false);
        // With prevDate on today's occurrence, update(false, false) drops that one occurrence: the
        // stored record moves its current date to tomorrow and lists today as excluded.
        daily.prevDate = daily.currentDate;
        daily.update(false, false);
        EventRecord stored = new EventRecord(Phone.app);
        // A fresh record reads the store, so the checks see what was written rather than the
        // object in memory.
        stored.openStore(false);
        assertTrue(stored.readRecord(daily.recordId, false));
        assertEquals(day(DateTools.addDays(today, 1)), day(stored.currentDate));
        assertTrue(stored.excludedDates.contains(day(today)));
        // update(true, false) removes the whole record, so reading its id then fails.
        stored.update(true, false);
        assertFalse(stored.readRecord(daily.recordId, false), "the whole series is gone");
        stored.closeStore();
    }
}
