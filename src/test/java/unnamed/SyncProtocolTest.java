/*
 * Tests the phone side of the sync protocol without a PC: private SyncWorker methods are called
 * through reflection on a worker built in @BeforeAll, and IcalWriter output is matched as strings.
 * parseSyncTime turns a reply into a status number, parseRecurrence fills an EventRecord from a
 * rule string, the static parseUidLine sets recordId or timestamp from a UID, and parseCalendar
 * stores received events and writes its answers to the worker's output field. The first test
 * instead drives foundConnectionURL on the event thread to check that a sync ends with "Sync
 * cancelled." both when Stop comes first and when no Stop is sent.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The phone's side of the sync protocol: what SyncWorker reads and what IcalWriter writes. */
class SyncProtocolTest {
    static SyncWorker worker;

    @BeforeAll
    static void start() {
        Phone.start();
        Phone.waitFor("No events within 30 days");
        worker = new SyncWorker(Phone.app, "btspp://nowhere", "PC");
    }

    /**
     * getDeclaredMethod needs the exact parameter types, and setAccessible opens the private
     * method; an exception thrown inside arrives wrapped in InvocationTargetException.
     */
    static Object call(String name, Class<?>[] types, Object... args) throws Exception {
        Method m = SyncWorker.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(worker, args);
    }

    static int syncTime(String reply) throws Exception {
        return (Integer) call("parseSyncTime", new Class<?>[] {String.class}, reply);
    }

    /**
     * reset comes first so that fields the rule does not set keep their reset values.
     */
    static EventRecord rule(String rrule) throws Exception {
        EventRecord e = new EventRecord(Phone.app);
        e.reset();
        call("parseRecurrence", new Class<?>[] {EventRecord.class, String.class}, e, rrule);
        return e;
    }

    @Test
    void aStopBeforeTheSessionBeginsOrALinkLostInTheMiddleOfAReplyEndsTheSync() {
        Phone.onEventThread(() -> {
            Phone.app.foundConnectionURL("dropped://pc", "PC");
            // Both calls run in one event-thread task, so the Stop arrives before the session
            // begins.
            Phone.app.cancelWait(3);                          // Stop, as the wait screen comes up
        });
        Phone.waitFor("Sync cancelled.");
        Phone.command("OK");
        // This second connect has no Stop, yet it must also end in "Sync cancelled.".
        Phone.onEventThread(() -> Phone.app.foundConnectionURL("dropped://pc", "PC"));
        Phone.waitFor("Sync cancelled.");
    }

    @Test
    void syncTimeStatusValues() throws Exception {
        // Worked cases: a block with status OK gives 0, INCOMPATIBLE-TIME gives 3, lower-case "ok"
        // gives 2, a block with no status gives 0, and a status line outside any block gives 4.
        assertEquals(0, syncTime("BEGIN:D2W-SYNC-TIME\r\nX-D2W-SYNC-STATUS:OK\r\nX-D2W-TIME-DIFF:-4\r\nEND:D2W-SYNC-TIME\r\n"));
        assertEquals(3, syncTime("BEGIN:D2W-SYNC-TIME\r\nX-D2W-SYNC-STATUS:INCOMPATIBLE-TIME\r\nEND:D2W-SYNC-TIME\r\n"));
        assertEquals(2, syncTime("BEGIN:D2W-SYNC-TIME\r\nX-D2W-SYNC-STATUS:ok\r\nEND:D2W-SYNC-TIME\r\n"));
        assertEquals(0, syncTime("BEGIN:D2W-SYNC-TIME\r\nEND:D2W-SYNC-TIME\r\n"));
        assertEquals(4, syncTime("X-D2W-SYNC-STATUS:OK\r\n"), "a status before the block begins is no answer");
    }

    @Test
    void rruleUidAndSummaryLines() throws Exception {
        // "W2 #5" gives periodType 3, everyN 2 and repeatCount 5.
        EventRecord e = rule("W2 #5");
        assertEquals(3, e.periodType);
        assertEquals(2, e.everyN);
        assertEquals(5, e.repeatCount);
        e = rule("MD1 LD #0");
        assertEquals(2, e.periodType);
        assertEquals(-1, e.repeatCount, "#0 repeats without end");
        // A count of 1500 is capped at 999, and a rule without "#" such as "YD3" gets repeatCount
        // -1.
        assertEquals(999, rule("D1 #1500").repeatCount);
        assertEquals(0, rule("YD3").periodType);
        assertEquals(-1, rule("YD3").repeatCount);

        Method uid = SyncWorker.class.getDeclaredMethod("parseUidLine", String.class, EventRecord.class);
        uid.setAccessible(true);
        // The last part of the phone-style UID is read as hexadecimal: 1A gives recordId 26,
        // matching the lower-case "0000001a" that IcalWriter writes for id 26.
        assertTrue((Boolean) uid.invoke(null, "D2G-02-00-X-0000001A", e));
        assertEquals(26, e.recordId);
        // A D2WID UID sets recordId to -1 and timestamp to its digits, while the short "D2WID-1"
        // is refused.
        assertTrue((Boolean) uid.invoke(null, "D2WID-20261201", e));
        assertEquals(-1, e.recordId);
        assertEquals(20261201L, e.timestamp);
        assertFalse((Boolean) uid.invoke(null, "D2WID-1", e));

        // A received calendar: SUMMARY brackets become braces, EXDATE drops that date.
        worker = new SyncWorker(Phone.app, "btspp://nowhere", "PC");
        // The new worker's private output stream is replaced by a ByteArrayOutputStream so the
        // answers parseCalendar sends can be read back; this also replaces the shared static
        // worker.
        java.lang.reflect.Field out = SyncWorker.class.getDeclaredField("output");
        out.setAccessible(true);
        java.io.ByteArrayOutputStream sent = new java.io.ByteArrayOutputStream();
        out.set(worker, sent);
        String start = Phone.daysFromToday(1);
        // The event starts tomorrow with rule "D1 #4" and excludes the day after tomorrow.
        call("parseCalendar", new Class<?>[] {String.class}, "BEGIN:VCALENDAR\r\nVERSION:1.0\r\nBEGIN:VEVENT\r\n"
                + "UID:D2WID-30000001\r\nDTSTART:" + start + "\r\nSUMMARY:Run [5k]\r\nRRULE:D1 #4\r\nEXDATE:"
                + Phone.daysFromToday(2) + "\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n");
        assertTrue(sent.toString().contains("X-D2G-STATUS:OK") && sent.toString().contains("X-D2G-EVENT-D2WID:30000001"),
                sent.toString());
        EventRecord stored = new EventRecord(Phone.app);
        // The first record read back must be the event just parsed.
        stored.openStore(false);
        stored.loadRecords("");
        stored.moveNext();
        stored.closeStore();
        assertEquals("Run {5k}", stored.description);
        assertTrue(stored.excludedDates.contains(Phone.daysFromToday(2)), stored.excludedDates);
    }

    @Test
    void icalWriterBlocks() {
        IcalWriter writer = new IcalWriter(Phone.app);
        EventRecord e = EventRecordTest.series("20270131", 2, 1, -1);
        e.description = "Rent";
        e.recordId = 26;
        e.setLastModified(DateTools.getNow(true));
        String block = writer.eventBlock(e);
        // The UID is the phone's getD2gId followed by recordId 26 as eight lower-case hex digits.
        assertTrue(block.contains("UID:" + Phone.app.mySettings.getD2gId() + "0000001a"), block);
        // The monthly series is written with the same "MD1 LD #0" rule text that parseRecurrence
        // reads as periodType 2 without end.
        assertTrue(block.contains("SUMMARY:Rent\n") && block.contains("RRULE:MD1 LD #0\n") && block.contains("DTSTART:20270131\n"), block);
        e = EventRecordTest.series("20270311T0800", 3, 2, 5);
        e.setHasEndDate(true);
        e.excludedDates = "[20270325[";
        e.description = "Swim";
        e.setLastModified(DateTools.getNow(true));
        block = writer.eventBlock(e);
        // The excluded date gets the event's 08:00 start added, as EXDATE:20270325T080000.
        assertTrue(block.contains("RRULE:W2 #5\n") && block.contains("EXDATE:20270325T080000\n"), block);
        // The sync-time block has a fixed layout in which only the 8-digit date and 6-digit time
        // vary.
        assertTrue(writer.syncTimeBlock().matches("X-D2G-BEGIN:SYNC-TIME\nX-D2G-VERSION:1.00\nX-D2G-TIME:\\d{8}T\\d{6}\nX-D2G-END:SYNC-TIME\n"));
        e.timestamp = 30000001;
        // Passing false gives a FAILED status, and the D2WID in the reply is the event's
        // timestamp.
        String confirm = writer.confirmBlock(e, false);
        assertTrue(confirm.contains("X-D2G-STATUS:FAILED\n") && confirm.contains("X-D2G-EVENT-D2WID:30000001\n"), confirm);
    }
}
