/*
 * Writes record stores as another version would have left them and restarts the app on them, then
 * checks what it does at start. Older stores are rewritten to the current format and their events
 * listed. A settings version that differs from BAB in its first or its last letter brings up the
 * incompatibility screen instead. storesOfAnotherVersion does the writing, then Exit and restart,
 * so each start reads the stores exactly as they were written.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.Test;

/** Stores written by an older version are converted and listed; a newer one is refused. */
class DataVersionTest {
    /** Overwrites the settings record and adds the event records, as another version left them. */
    static void storesOfAnotherVersion(String settings, String... events) throws Exception {
        // Opened with create false, so the settings store must already exist from the app's first
        // start; record 1 is overwritten, not added.
        RecordStore store = RecordStore.openRecordStore("D2GoSettings", false);
        store.setRecord(1, settings.getBytes(), 0, settings.length());
        store.closeRecordStore();
        // Records are appended, so on an empty event store they get ids 1, 2 and 3 in the order
        // given, which the check below relies on when it reads record i + 1.
        store = RecordStore.openRecordStore("D2GoEvents", true);
        for (String event : events) store.addRecord(event.getBytes(), 0, event.length());
        store.closeRecordStore();
        // The app must quit first so that the restart reads the stores at start-up.
        Phone.command("Exit");
        Phone.restart();
    }

    @Test
    void olderStoresAreConvertedAndNewerOnesRefused() throws Exception {
        Phone.start();
        Phone.waitFor("No events within 30 days");
        String uid = Phone.app.mySettings.uid;
        String date = Phone.daysFromToday(3);
        // Settings layout 'A' (no colours), event format 'A' (no auto-delete letter)
        String stamps = "20261201100000" + "20261201100000";
        // Characters 1 to 3 of each counter are the number of list rows the test expects for that
        // event: 001, 003 and 005 give 1, 3 and 5.
        String[] counters = {"0001001001", "3003003001", "4005005002"};
        String[] descriptions = {"Old party", "Old weekly at 0930", "Old every 2 days x5"};
        storesOfAnotherVersion("AAA" + uid + "030052000 0[0[1[2[3[*".replace(" ", ""),
                "0" + date + "9999" + date + "D" + counters[0] + stamps + descriptions[0],
                "0" + date + "0930" + date + "D" + counters[1] + stamps + descriptions[1],
                "0" + date + "9999" + date + "D" + counters[2] + stamps + descriptions[2]);
        // Waiting for the last description means the converted list has been built before the
        // stores are read.
        String shown = Phone.waitFor(descriptions[2]);
        RecordStore store = RecordStore.openRecordStore("D2GoEvents", false);
        for (int i = 0; i < 3; i++) {
            String stored = new String(store.getRecord(i + 1));
            // A converted record has 'DM' right before its counters, where the written one had
            // only 'D', and still ends with its description.
            assertTrue(stored.contains("DM" + counters[i]) && stored.endsWith(descriptions[i]), "converted to the current format: " + stored);
            // With limit -1, split keeps trailing empty parts, so a description at the very end
            // still counts: n occurrences give n + 1 parts.
            int occurrences = shown.split(descriptions[i], -1).length - 1;
            assertTrue(occurrences == Integer.parseInt(counters[i].substring(1, 4)), "listed once on each date:\n" + shown);
        }
        store.closeRecordStore();
        assertTrue(Phone.app.mySettings.version.equals("BAB"));

        // No events are passed, so the event store keeps the records already converted.
        storesOfAnotherVersion("CAB" + uid + "0300520000Y0000FF00FFFF[0[1[2[3[*");   // newer events
        Phone.waitFor("This version of DaysTo(go) is incompatible");
        Phone.command("Exit");
        Phone.restart();
        Phone.waitFor("This version of DaysTo(go) is incompatible");   // still, at the next start

        // This one differs from BAB in its last letter, and it is refused too.
        storesOfAnotherVersion("BAC" + uid + "0300520000Y0000FF00FFFF[0[1[2[3[*");
        Phone.waitFor("This version of DaysTo(go) is incompatible");
        Phone.command("Exit");
    }
}
