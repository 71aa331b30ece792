package unnamed;

import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

/** J22: stores written by an older version are converted and listed; a newer one is refused. */
class DataVersionTest {
    /** Overwrites the settings record and adds the event records, as another version left them. */
    static void storesOfAnotherVersion(String settings, String... events) throws Exception {
        RecordStore store = RecordStore.openRecordStore("D2GoSettings", false);
        store.setRecord(1, settings.getBytes(), 0, settings.length());
        store.closeRecordStore();
        store = RecordStore.openRecordStore("D2GoEvents", true);
        for (String event : events) store.addRecord(event.getBytes(), 0, event.length());
        store.closeRecordStore();
        Phone.command("Exit");
        for (int i = 0; i < 50 && MIDletBridge.getCurrentMIDlet() == Phone.app; i++) Phone.pause(100);
        Phone.app = null;
        Phone.start("file");
    }

    @Test
    void olderStoresAreConvertedAndNewerOnesRefused() throws Exception {
        Phone.start();
        Phone.waitFor("No events within 30 days");
        String uid = Phone.app.mySettings.uid;
        String date = Phone.daysFromToday(3);
        // Settings layout 'A' (no colours), event format 'A' (no auto-delete letter)
        storesOfAnotherVersion("AAA" + uid + "030052000 0[0[1[2[3[*".replace(" ", ""),
                "0" + date + "9999" + date + "D0001001001" + "20261201100000" + "20261201100000" + "Old party");
        Phone.waitFor("Old party");
        String stored = new String(RecordStore.openRecordStore("D2GoEvents", false).getRecord(1));
        assertTrue(stored.contains("DM0001001001"), "converted to the current format: " + stored);
        assertTrue(Phone.app.mySettings.version.equals("BAB"));

        storesOfAnotherVersion("BAC" + uid + "0300520000Y0000FF00FFFF[0[1[2[3[*");
        Phone.waitFor("This version of DaysTo(go) is incompatible");
        Phone.command("Exit");
    }
}
