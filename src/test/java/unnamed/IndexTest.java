/*
 * Drives EventIndex directly. indexed saves a series starting a number of days from today and
 * applies it to the app's index. The tests read entries back with seekTo, which fills itemText and
 * itemDate. The first test checks day order, the count before today and removing one record's
 * entries. The second adds over 240 entries and checks they still read back in range, and that the
 * index store is not left marked busy after refresh.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** EventIndex: the list's day chunks, their order, removal, and the switch from cache to store. */
class IndexTest {
    @BeforeAll
    static void start() {
        Phone.start();
        Phone.waitFor("No events within 30 days");
    }

    static EventRecord indexed(int days, int periodType, int repeatCount) {
        Date day = DateTools.addDays(DateTools.startOfDay(DateTools.getNow(false)), days);
        EventRecord e = EventRecordTest.series(EventRecordTest.day(day), periodType, 1, repeatCount);
        e.description = "In " + days;
        e.save(false);
        Phone.app.myIndex.applyEvents(e);
        return e;
    }

    @Test
    void entriesAreOrderedByDayAndRemovedWithTheirRecord() {
        EventIndex index = Phone.app.myIndex;
        indexed(12, 0, 1);
        indexed(-2, 0, 1);
        EventRecord weekly = indexed(3, 3, -1);               // days 3, 10, 17, 24
        indexed(25, 0, 1);
        // There are seven entries: days -2, 12 and 25, plus the weekly series' four days. Only day
        // -2 is before today.
        assertEquals(7, index.totalCount);
        assertEquals(1, index.countBefore);
        String order = "";
        for (int i = 0; i < index.totalCount; i++) {
            index.seekTo(i);
            order += index.itemText + ",";
        }
        // In day order: -2, then 3 and 10 (In 3), 12, 17 and 24 (In 3), and 25.
        assertEquals("In -2,In 3,In 3,In 12,In 3,In 3,In 25,", order);
        // Reloading for the weekly record's id drops its four entries, leaving days -2, 12 and 25,
        // so position 1 is In 12.
        index.loadFrom(weekly.recordId, DateTools.epoch());
        assertEquals(3, index.totalCount);
        index.seekTo(1);
        assertEquals("In 12", index.itemText);
    }

    @Test
    void pastTwoHundredEntriesTheChunksMoveToTheStore() throws Exception {
        EventIndex index = Phone.app.myIndex;
        int before = index.totalCount;
        for (int i = 0; i < 8; i++) indexed(0, 4, -1);        // 8 daily series, 31 days each
        // Each daily series from today gives at least 30 entries within the range, so eight of
        // them add at least 240.
        assertTrue(index.totalCount >= before + 8 * 30, "" + index.totalCount);
        index.seekTo(index.totalCount - 1);
        // The last entry lies 29 or 30 days ahead.
        long last = Phone.app.AdwFunc.daysBetween(DateTools.getNow(false), index.itemDate);
        assertTrue(last <= 30 && last >= 29, "the last entry is the end of the range: " + last);
        index.seekTo(0);
        assertTrue(Phone.app.AdwFunc.daysBetween(DateTools.getNow(false), index.itemDate) <= 0, "read back from the store");

        EventRecord edited = indexed(5, 0, 1);
        index.setPending(edited.recordId);                    // as a save does
        index.refresh();
        RecordStore store = RecordStore.openRecordStore("D2GoIndex", false);
        String counters = new String(store.getRecord(1));
        store.closeRecordStore();
        // Record 1 of D2GoIndex holds the counters, and the test reads a leading N as not busy.
        assertTrue(counters.startsWith("N"), "the index is not left marked busy: " + counters);
    }
}
