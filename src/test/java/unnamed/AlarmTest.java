package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.microedition.lcdui.Form;

import org.junit.jupiter.api.Test;

/** The alarm rings at its time, snoozes, and stays on screen while the list is rebuilt. */
class AlarmTest {
    @Test
    void alarmRingsSnoozesAndStaysWhileTheListIsBuilt() {
        Phone.start();
        Phone.waitFor("No events within 30 days");
        long soon = System.currentTimeMillis() + 60000;
        if (new Date(soon).getSeconds() > 50) soon += 15000;
        Phone.newEvent("Wake up");
        EventEditTest.setTime(new SimpleDateFormat("HHmm").format(new Date(soon)));
        Phone.waitFor("Occurs");
        Phone.command("Back");
        Phone.waitFor("Wake up");
        Phone.command("Set alarm");

        ring();
        Phone.command("Snooze");
        Phone.waitFor("Set snooze time");
        Phone.keys("1");
        Phone.command("OK");
        Phone.waitFor("Wake up");
        ring();
        Phone.onEventThread(() -> Phone.app.startSyncWait());  // an auto-start at the alarm time
        Phone.pause(1500);
        assertTrue(Phone.current() instanceof AlarmForm, "the list does not replace the ringing alarm");
        Phone.command("Stop");
        Phone.waitFor("Wake up");
        assertEquals(-1, Phone.app.mySettings.alarmId);
    }

    /** Waits up to 80 seconds for the alarm screen, and checks what it shows. */
    static void ring() {
        for (int i = 0; i < 800 && !(Phone.current() instanceof AlarmForm); i++) Phone.pause(100);
        Form alarm = (Form) Phone.current();
        assertTrue(alarm.getTicker().getString().startsWith("Wake up - "), alarm.getTicker().getString());
        assertTrue(alarm.getTitle().matches("\\d.* \\d\\d:\\d\\d:\\d\\d"), alarm.getTitle());
    }
}
