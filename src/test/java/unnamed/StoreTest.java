/*
 * Tests what the app does when record storage fails or runs short by swapping the emulator's
 * record store manager for Stores, whose two fields a test sets to make opening the events store
 * fail or to report a small free size. @BeforeAll starts the app once, exits it and restarts it on
 * Stores, so every test shares that manager, and each test first goes home to the list. Each test
 * that sets failing or room clears it again before going on. Method order comes from @Order, and
 * only the test that makes the app quit has one, set to Integer.MAX_VALUE.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.microemu.MIDletBridge;
import org.microemu.app.util.FileRecordStoreManager;
import org.microemu.device.impl.ui.CommandManager;
import org.microemu.util.RecordStoreImpl;

/** Stop while listing, the error screen, and a full store. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StoreTest {
    /** Record stores in files that can be made to fail, or to have little room left. */
    static final class Stores extends FileRecordStoreManager {
        /**
         * Only the store named "D2GoEvents" fails; other stores still open through the file
         * manager.
         */
        boolean failing;
        /**
         * Any negative value defers to the file manager's real free size; a value of 0 or more is
         * reported instead.
         */
        int room = -1;

        public RecordStore openRecordStore(String name, boolean create) throws RecordStoreException {
            if (failing && name.equals("D2GoEvents")) throw new RecordStoreNotFoundException("store failure");
            return super.openRecordStore(name, create);
        }

        public int getSizeAvailable(RecordStoreImpl store) {
            return room < 0 ? super.getSizeAvailable(store) : room;
        }
    }

    static final Stores stores = new Stores();

    @BeforeAll
    static void start() {
        Phone.start();
        Phone.waitFor("No events within 30 days");
        // Exit, then the manager swap, then restart, so the restarted app opens its stores through
        // Stores.
        Phone.command("Exit");   // and start again on these stores
        Phone.emulator().setRecordStoreManager(stores);
        Phone.restart();
    }

    @BeforeEach
    void fromTheList() {
        Phone.home();
    }

    @Test
    void stopWhileListingAsksForFewerDaysPrior() {
        // Each of the 150 saved events has periodType 4 and repeatCount -1, so it repeats without
        // end.
        for (int i = 0; i < 150; i++) {  // enough daily events to keep a 99 days list busy for a while
            EventRecord daily = new EventRecord(Phone.app);
            daily.reset();
            daily.description = "Daily " + i;
            daily.repeatCount = -1;
            daily.periodType = 4;
            daily.save(false);
        }
        // pendingDay -1 and state 1 set the index so that startSyncWait, called on the event
        // thread, begins a listing pass.
        Phone.app.myIndex.pendingDay = -1;
        Phone.app.myIndex.state = 1;           // list them all
        Phone.onEventThread(() -> Phone.app.startSyncWait());
        Phone.waitFor("Daily 1");
        SettingsTest.editSetting(0);
        Phone.waitFor("Default prior warning");
        Phone.keys("99");
        Phone.command("Save");
        Phone.waitFor("99 days prior");
        Phone.command("Back");
        // Stop once the pass is under way, as a user's press lands: a pass clears the Stop flag as it begins,
        // then gives the wait screen's gauge its length.
        for (int i = 0; i < 2000 && !(Phone.current() instanceof WaitForm
                && ((Gauge) ((Form) Phone.current()).get(0)).getMaxValue() != Gauge.INDEFINITE); i++) Phone.pause(5);
        // The poll above waits at most 2000 × 5 ms, 10 seconds, for a WaitForm whose gauge has a
        // fixed length; Stop is sent after that either way.
        Phone.command("Stop");
        Phone.waitFor("STOP chosen.");
        // After "STOP chosen." the app asks for a smaller days-prior value; 5 is typed and
        // accepted.
        Phone.keys("5");
        Phone.command("OK");
        Phone.waitFor("5 days prior");
        Phone.command("Back");
        Phone.waitFor("Daily 1");
        // The bound is 150 events × 6 days = 900 rows, one row for each event on today and each of
        // the next five days.
        assertTrue(Phone.app.myIndex.totalCount <= 150 * 6, "the list covers 5 days: " + Phone.app.myIndex.totalCount);
    }

    @Test
    void recordStoreFailureShowsTheErrorScreenAndRetryRebuilds() {
        // The UID is read before the failure so the check after ReTry can show it was kept.
        String uid = Phone.app.mySettings.uid;
        stores.failing = true;
        Phone.command("New");
        Phone.type("Lost");
        Phone.command("Save");
        Phone.waitFor("store failure");
        assertTrue(Phone.screen().startsWith("ERROR"));
        stores.failing = false;
        Phone.command("ReTry");
        Phone.waitFor(EventListCanvas.class);
        // daysAhead back at 30 shows the settings were reset, while the uid is unchanged.
        assertTrue(uid.equals(Phone.app.mySettings.uid) && Phone.app.mySettings.daysAhead == 30, "settings reset, UID kept");
    }

    @Test
    @Order(Integer.MAX_VALUE)  // the app quits
    void exitOnTheErrorScreenAfterAFailedOpenQuits() {
        stores.failing = true;
        Phone.command("New");
        Phone.type("Lost");
        Phone.command("Save");
        Phone.waitFor("store failure");
        // failing is cleared before Exit, so the quit does not meet a failing store.
        stores.failing = false;
        Phone.command("Exit");
        // Polls up to 50 × 100 ms, 5 seconds, for the app to stop being the current MIDlet.
        for (int i = 0; i < 50 && MIDletBridge.getCurrentMIDlet() == Phone.app; i++) Phone.pause(100);
        assertTrue(MIDletBridge.getCurrentMIDlet() != Phone.app, "quit");
    }

    @Test
    void newWithAFullStoreSaysDatabaseFull() {
        Phone.newEvent("Party");
        Phone.command("Back");
        Phone.waitFor(EventListCanvas.class);
        // With only 200 bytes reported free, New is refused with "Database full"; Party was saved
        // before this, under the real free size.
        stores.room = 200;
        // Opens the Menu through the emulator's CommandManager on the event thread, because the
        // New command is listed there.
        Phone.onEventThread(() -> CommandManager.getInstance().commandAction(CommandManager.CMD_MENU));  // New is in the Menu
        Phone.choose("New");
        Phone.waitFor("Database full");
        // room goes back to -1 before OK, so later steps see the real free size.
        stores.room = -1;
        Phone.command("OK");
        Phone.waitFor(EventListCanvas.class);
    }
}
