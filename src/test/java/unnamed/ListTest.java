/*
 * Checks what the event list offers for its rows, with each test starting on the list. The tests
 * cover the countdown and its alarm toggle, and keys pressed while a row opens. They also cover
 * setting and removing an alarm, shrinking past events, listing beyond 30 days and clearing change
 * marks. Rows are made with Phone.newEventOn, which returns to the list with the new event
 * selected, so each command acts on that row.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** What the list offers for its rows. */
class ListTest extends Phone.FromTheList {
    @Test
    void countdownTicksTogglesTheAlarmAndShowsPassedEventsWithMinus() {
        Phone.newEventOn("Trip", 2);
        // With 99 as the bound the first count stands; it is compared again after Back.
        long timers = Phone.timers(99);
        Phone.command("Countdown");
        String first = Phone.waitFor("Alarm off");
        // An event two days ahead shows 1 day plus a running hh:mm:ss clock.
        assertTrue(first.contains("Trip") && first.contains("1 day") && first.matches("(?s).*\\d\\d:\\d\\d:\\d\\d.*"), first);
        Phone.pause(1100);
        // After more than a second the text must differ, so the clock is ticking.
        assertNotEquals(first, Phone.waitFor("Trip"), "the seconds tick");
        Phone.command("Alarm");
        Phone.waitFor("Alarm on");
        // alarmId is above -1 while an alarm is set; -1 means none, as the later test checks.
        assertEquals(Phone.app.mySettings.alarmId > -1, true);
        Phone.command("Alarm");
        Phone.waitFor("Alarm off");
        Phone.command("Back");
        Phone.waitFor(EventListCanvas.class);
        assertEquals(timers, Phone.timers(timers), "the countdown's timer stops with Back");

        Phone.newEventOn("Gone", -1);
        Phone.command("Countdown");
        // A date already passed counts down with a minus sign.
        assertTrue(Phone.waitFor("Gone").contains("-"), Phone.screen());
        Phone.command("Back");
    }

    @Test
    void keysPressedWhileAChosenRowOpensAreIgnored() {
        Phone.newEventOn("Opened", 1);
        EventListCanvas list = (EventListCanvas) Phone.current();
        // Both presses run in one event-thread task, so '0' reaches the list before the detail
        // takes over, and the list must ignore it.
        Phone.onEventThread(() -> {
            list.keyPressed(Phone.SELECT);
            list.keyPressed('0');                               // Clear +, before the detail shows
        });
        Phone.waitFor("Occurs");
        // The pause leaves time for a rebuild to happen before the screen is checked.
        Phone.pause(1000);
        assertTrue(Phone.current() instanceof EventDetailCanvas, "the list is not rebuilt over the detail");
        Phone.command("Back");
    }

    @Test
    void setAlarmShowsRemoveAlarmAndAnOverdueRowOffersNone() {
        Phone.newEventOn("Concert", 3);
        Phone.command("Set alarm");
        Phone.waitFor(EventListCanvas.class);
        assertTrue(Phone.commands().contains("Remove alarm"), Phone.commands());
        Phone.command("Remove alarm");
        Phone.waitFor(EventListCanvas.class);
        assertTrue(Phone.commands().contains("Set alarm"), Phone.commands());
        assertEquals(-1, Phone.app.mySettings.alarmId);

        Phone.newEventOn("Missed", -2);
        // '0' is the list's Clear + key; afterwards the overdue row offers no Set alarm.
        Phone.key('0');
        Phone.waitFor(EventListCanvas.class);
        assertFalse(Phone.commands().contains("Set alarm"), Phone.commands());
    }

    @Test
    void pastEventsShrinkToOneRowAndExpand() {
        Phone.newEventOn("Past A", -3);
        Phone.newEventOn("Past B", -4);
        Phone.command("Shrink");  // back from Past B, the list opened expanded on it
        // Shrunk, the past rows collapse into one row that counts them.
        String shrunk = Phone.waitFor(" past events");
        assertFalse(shrunk.contains("Past A") || shrunk.contains("Past B"), shrunk);
        Phone.command("Expand");
        assertTrue(Phone.waitFor("Past A").contains("Past B"));
    }

    @Test
    void listAllShowsEventsBeyondTheDaysAhead() {
        // Sixty days ahead lies outside the 30-day list: List All shows the event and List 30 days
        // hides it again.
        Phone.newEventOn("Far away", 60);
        Phone.command("Clear +");
        assertFalse(Phone.waitFor(EventListCanvas.class).contains("Far away"));
        Phone.command("List All");
        Phone.waitFor("Far away");
        Phone.command("List 30 days");
        assertFalse(Phone.waitFor(EventListCanvas.class).contains("Far away"));
    }

    @Test
    void clearPlusRemovesTheChangeMarks() {
        Phone.newEvent("Changed");
        Phone.command("Back");
        Phone.waitFor("Changed");
        // The new event leaves a change mark, so Clear + is offered until it is used.
        assertTrue(Phone.commands().contains("Clear +"), Phone.commands());
        Phone.command("Clear +");
        Phone.waitFor("Changed");
        assertFalse(Phone.commands().contains("Clear +"), Phone.commands());
    }
}
