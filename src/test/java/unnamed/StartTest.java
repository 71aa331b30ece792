/*
 * Starts the app with file-backed record stores while user.home points at a JUnit temporary
 * directory, then starts it again to check that a saved event is read back. Along the way it
 * checks the list menu's commands and checks that Exit quits at once, even after New and Cancel.
 * After Set alarm, it registers Refusing with ImplFactory as the push registry, so Exit shows the
 * auto-start error and a second Exit quits. Refusing throws from every registerAlarm call and
 * gives empty answers to the other calls.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import javax.microedition.io.ConnectionNotFoundException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.microemu.MIDletBridge;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.Implementation;
import org.microemu.microedition.io.PushRegistryDelegate;

/** Start and a later start, Exit after New > Cancel and a refused auto-start, with the stores kept in files. */
class StartTest {
    @TempDir
    static File home;

    @Test
    void laterStartRestoresTheEventsAndRefusedAutoStartStillQuits() throws Exception {
        // user.home is set before Phone.start("file") so the app starts in file mode with this
        // temporary directory as its home.
        System.setProperty("user.home", home.getPath());
        Phone.start("file");
        Phone.waitFor("No events within 30 days");
        String menu = Phone.commands();
        // Each of the six commands must be in the menu text returned by Phone.commands.
        for (String command : new String[] {"New", "Settings", "List All", "Help", "Sync->DaysTo(win)", "Exit"}) {
            assertTrue(menu.contains(command), command + " in\n" + menu);
        }
        Phone.newEventOn("Kept", 3);
        Phone.command("New");
        Phone.command("Cancel");
        Phone.waitFor(EventListCanvas.class);
        // No alarm has been set yet at this point.
        Phone.command("Exit");                       // nothing to register: it quits, also after New > Cancel
        // After the restart, seeing "Kept" in the list shows that the event was read back from the
        // stores written before Exit.
        Phone.restart();
        Phone.waitFor("Kept");
        Phone.command("Set alarm");
        // The refusing registry is registered after Set alarm and just before Exit, so the
        // registration made on exit meets it.
        ImplFactory.register(PushRegistryDelegate.class, new Refusing());
        Phone.command("Exit");
        Phone.waitFor("Could not activate auto-start.");
        Phone.command("Exit");
        // Polls at most 50 times 100 ms, 5 seconds, for the MIDlet to stop being the current one.
        for (int i = 0; i < 50 && MIDletBridge.getCurrentMIDlet() == Phone.app; i++) Phone.pause(100);
        assertTrue(MIDletBridge.getCurrentMIDlet() != Phone.app, "quit");
    }

    /** A push registry that refuses every alarm, as a phone without push support does. */
    static final class Refusing implements PushRegistryDelegate, Implementation {
        /**
         * Throws every time, whatever the MIDlet name or time.
         */
        public long registerAlarm(String midlet, long time) throws ConnectionNotFoundException {
            throw new ConnectionNotFoundException("no push alarms here");
        }

        /**
         * The other members do nothing and return false or null.
         */
        public void registerConnection(String connection, String midlet, String filter) {
        }

        public boolean unregisterConnection(String connection) {
            return false;
        }

        public String[] listConnections(boolean available) {
            return null;
        }

        public String getMIDlet(String connection) {
            return null;
        }

        public String getFilter(String connection) {
            return null;
        }
    }
}
