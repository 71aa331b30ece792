/*
 * Runs full Bluetooth syncs against a PC process started once in @BeforeAll from an events file in
 * a temporary directory, with the phone started after it. The tests run in @Order and share the
 * phone's stores, the events file and the saved device: test 1 receives two events and edits one,
 * test 3 deletes it, test 4 adds a nameless device and removes entries, and test 5 removes the
 * saved name and destroys the PC. Between syncs the tests rewrite the events file directly to act
 * as changes made on the PC, and sync walks the menus to MYPC and returns the list text after the
 * session.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** The phone syncs with the PC stand-in over the emulated Bluetooth, as the README runs them. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SyncTest {
    @TempDir
    static File dir;
    static File events;
    static Process pc;

    @BeforeAll
    static void startPcThenPhone() throws Exception {
        events = new File(dir, "events.txt");
        // The file holds two events: a one-off three days ahead and a weekly repeat without end
        // starting tomorrow.
        Files.writeString(events.toPath(), "BEGIN:VEVENT\nUID:D2WID-1001\nDTSTART:" + Phone.daysFromToday(3)
                + "\nSUMMARY:Dentist\nLAST-MODIFIED:20261201T100000\nEND:VEVENT\nBEGIN:VEVENT\nUID:D2WID-1002\nDTSTART:"
                + Phone.daysFromToday(1) + "\nSUMMARY:Team call\nRRULE:W1 #0\nLAST-MODIFIED:20261201T110000\nEND:VEVENT\n");
        pc = Phone.startPc(events);
        Phone.start();
    }

    @AfterAll
    static void stopPc() {
        pc.destroy();
    }

    /** List > Sync > via Bluetooth, then the device, and back to the list after the session. */
    static String sync() {
        Phone.waitFor(EventListCanvas.class);
        Phone.command("Sync->DaysTo(win)");
        Phone.choose("via Bluetooth");
        Phone.choose("MYPC");
        // "Sync data" appears once the session has ended, and Back returns to the list.
        Phone.waitFor("Sync data");
        Phone.command("Back");
        return Phone.waitFor(EventListCanvas.class);
    }

    @Test
    @Order(1)
    void syncReceivesEventsAndSendsBackChangesAndRemovals() throws Exception {
        Phone.waitFor("No events within 30 days");
        Phone.command("Sync->DaysTo(win)");
        Phone.choose("Help");
        Phone.waitFor("To sync data with a PC requires");
        Phone.command("Back");
        Phone.choose("via Bluetooth");
        Phone.choose("MYPC");
        Phone.waitFor("Sync data");
        Phone.command("Back");
        String list = Phone.waitFor("Dentist");
        // Splitting on "Team call" into more than 3 pieces means the name appears at least 3 times
        // in the list.
        assertTrue(list.split("Team call").length > 3, "the open-ended weekly repeat lists every week:\n" + list);
        String file = Files.readString(events.toPath());
        // Split length minus one counts the phone UIDs written back; 2 means both received events
        // got one.
        assertEquals(2, file.split("X-D2G-EVENT-UID:D2G-").length - 1, file);

        // Second sync: Dentist edited on the phone comes back, Team call removed on the PC goes.
        Phone.key(Phone.DOWN);
        // DOWN then SELECT opens the list's second row, and Phone.edit(0) then edits its first
        // field.
        Phone.key(Phone.SELECT);
        Phone.edit(0);
        Phone.type("Dentist 9am");
        Phone.command("Save");
        Phone.waitFor("Dentist 9am");
        Phone.command("Back");
        Phone.waitFor("Team call");
        // "END:VEVENT" is 10 characters, plus 1 for the newline, so the file keeps only the first
        // block, Dentist, and Team call is gone on the PC side.
        Files.writeString(events.toPath(), file.substring(0, file.indexOf("END:VEVENT") + 11));
        list = sync();
        assertTrue(list.contains("Dentist 9am") && !list.contains("Team call"), list);
        assertTrue(Files.readString(events.toPath()).contains("SUMMARY:Dentist 9am"));
    }

    @Test
    @Order(2)
    void stopDuringTheSessionCancelsIt() throws Exception {
        // SIGSTOP freezes the PC process so the session cannot finish before Stop is pressed;
        // SIGCONT in finally resumes it even when a wait fails.
        new ProcessBuilder("kill", "-STOP", "" + pc.pid()).start().waitFor();
        try {
            Phone.command("Sync->DaysTo(win)");
            Phone.choose("via Bluetooth");
            Phone.choose("MYPC");                      // the saved device
            Phone.waitFor("Searching for DaysTo(win)\non MYPC.");
            Phone.command("Stop");
        } finally {
            new ProcessBuilder("kill", "-CONT", "" + pc.pid()).start().waitFor();
        }
        Phone.waitFor("Sync cancelled.");
        Phone.command("OK");
        Phone.waitFor("via Bluetooth");
        Phone.command("Back");
    }

    @Test
    @Order(3)
    void anEventDeletedOnThePhoneLeavesTheFileAndAnotherPhonesEventsAreSent() throws Exception {
        Phone.home();
        // The added event carries an X-D2G-EVENT-UID whose phone ID is not this phone's.
        Files.writeString(events.toPath(), Files.readString(events.toPath()) + "BEGIN:VEVENT\nUID:D2WID-1003\nDTSTART:"
                + Phone.daysFromToday(2) + "\nSUMMARY:Party\nX-D2G-EVENT-UID:D2G-2-00-20260101000000-000-00000000-00000001"
                + "\nX-D2G-LAST-MODIFIED:20261201T120000\nEND:VEVENT\n");
        // SELECT on the first row opens Dentist 9am, which is then deleted after the confirm step.
        Phone.key(Phone.SELECT);
        Phone.waitFor("Dentist 9am");
        Phone.command("Delete");
        Phone.waitFor("Confirm delete?");
        Phone.command("Delete");
        String list = sync();
        assertTrue(list.contains("Party") && !list.contains("Dentist"), list);
        String file = Files.readString(events.toPath());
        // The deleted event must be gone from the file, and some event there must carry this
        // phone's getD2gId.
        assertTrue(!file.contains("Dentist") && file.contains("X-D2G-EVENT-UID:" + Phone.app.mySettings.getD2gId()), file);
    }

    @Test
    @Order(4)
    void aDeviceSavedWithoutANameKeepsTheRowsOnTheirDevices() {
        Phone.home();
        SettingsStore settings = Phone.app.mySettings;
        // A device with an empty name is pushed so that MYPC moves to the second row.
        settings.pushSlot("btspp://000000000000:1", "");   // an earlier PC whose name was empty
        Phone.command("Sync->DaysTo(win)");
        Phone.choose("via Bluetooth");
        Phone.choose("MYPC");                                 // the second row, the second device
        Phone.waitFor("Sync data");
        Phone.command("Back");
        Phone.waitFor(EventListCanvas.class);
        settings.removeSlot(1);                               // back to MYPC alone
        settings.removeSlot(1);
        assertEquals("", settings.getSlotTitle(1));

        Phone.onEventThread(() -> {
            Phone.app.startSyncWait();
            // startSyncWait and cancelWait(4) run in one event-thread task, and isCancelSend must
            // then be false.
            Phone.app.cancelWait(4);                          // Stop on the list's wait screen
        });
        assertFalse(Phone.app.isCancelSend(), "the finished sync is not cancelled again");
        Phone.home();
    }

    @Test
    @Order(5)
    void removeNameForgetsTheSavedDeviceAndAStoppedPcCannotBeReached() throws Exception {
        Phone.home();
        Phone.command("Sync->DaysTo(win)");
        Phone.choose("via Bluetooth");
        Phone.waitFor("Find new device");
        // Remove Name empties slot 0's title, so the device list no longer shows MYPC.
        Phone.command("Remove Name");
        assertFalse(Phone.waitFor("Find new device").contains("MYPC"));
        assertEquals("", Phone.app.mySettings.getSlotTitle(0));
        Phone.command("Back");
        Phone.command("Back");
        // This sync saves MYPC again, so the choice after destroy still finds the name.
        sync();                                        // saves MYPC again
        pc.destroy();
        // waitFor makes sure the PC process has ended before the next connect is tried.
        pc.waitFor();
        Phone.waitFor(EventListCanvas.class);
        Phone.command("Sync->DaysTo(win)");
        Phone.choose("via Bluetooth");
        Phone.choose("MYPC");
        Phone.waitFor("Cannot connect to DaysTo(win) on your PC.");
    }
}
