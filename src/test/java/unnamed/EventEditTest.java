/*
 * Drives the event editor through the emulated screen, as a user would, with each test starting on
 * the event list. The tests create an event and move through the detail rows, then edit the
 * description, date, time, repeat and prior warning, and delete. Phone.edit reaches a detail row
 * by number, stepping to the top and then down: 0 opens the description, 1 the date, 2 the time, 3
 * the repeat and 4 the warning, as the editor each one opens shows. setTime and deleteDaily are
 * shared steps, and setTime is also used by the alarm test.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.TextBox;

import org.junit.jupiter.api.Test;

/** The event editor, each job started from the list as a user does. */
class EventEditTest extends Phone.FromTheList {
    @Test
    void newEventRefusesBlankAndStoresBracketsAsBraces() {
        Phone.command("New");
        Phone.waitFor("Event Description");
        // The description box takes at most 20 characters.
        assertEquals(20, ((TextBox) Phone.current()).getMaxSize());
        Phone.command("Save");
        // Saving an empty box gives an alert; after OK the same box is current again, ready for
        // typing.
        Phone.waitFor("Description cannot be empty");
        Phone.command("OK");
        Phone.type("Gym [x]");
        Phone.command("Save");
        // '[x]' comes back as '{x}', and a new event defaults to Once and All day.
        String detail = Phone.waitFor("Occurs");
        assertTrue(detail.contains("Gym {x}") && detail.contains("Once") && detail.contains("All day"), detail);
        Phone.command("Back");
        Phone.waitFor("Gym {x}");
    }

    @Test
    void viewMovesBetweenRowsAndBackReturnsToTheList() {
        Phone.newEvent("Viewed");
        Phone.command("Back");
        Phone.waitFor("Viewed");
        // SELECT on the list opens the detail of the selected row, here the new event.
        Phone.key(Phone.SELECT);
        Phone.waitFor("Starts");
        // After '#' and '*', two DOWN presses land on the time row, as the Event Time editor that
        // Edit opens shows.
        Phone.key('#');
        Phone.key('*');
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.command("Edit");
        Phone.waitFor("Event Time");
        // Cancel leaves the editor for the detail, not for the list.
        Phone.command("Cancel");
        Phone.waitFor("Occurs");
        Phone.command("Back");
        Phone.waitFor("Viewed");
    }

    @Test
    void editDescriptionShowsTheNewText() {
        Phone.newEvent("Old text");
        Phone.edit(0);
        // Waits on the screen class, because the check below reads the box's text directly.
        Phone.waitFor(TextBox.class);
        assertEquals("Old text", ((TextBox) Phone.current()).getString());
        Phone.type("New text");
        Phone.command("Save");
        assertFalse(Phone.waitFor("New text").contains("Old text"));
        Phone.command("Back");
    }

    @Test
    void editStartDateByDigitsAndRefuseAnImpossibleDate() {
        Phone.newEvent("Moved");
        Phone.edit(1);
        Phone.waitFor("Day+");
        Phone.key('#');          // from the month grid to the day field
        Phone.keys("3102");      // day, then month: 31 February
        Phone.command("Save");
        // 31 February is refused with an alert at Save; after OK, Cancel drops the edit.
        Phone.waitFor("Invalid date");
        Phone.command("OK");
        Phone.command("Cancel");
        Phone.edit(1);
        Phone.waitFor("Day+");
        Phone.key('#');
        // Day, month, then the four-digit year: 28, 02, 2030.
        Phone.keys("28022030");
        Phone.command("Save");
        Phone.waitFor("28 Feb 2030");
        Phone.edit(1);
        Phone.waitFor("Day+");
        Phone.key('#');
        // Only the day is typed, so the month and year saved before stay as they were.
        Phone.keys("1");
        Phone.key('#');                                       // steps the typed day 1 to 2
        Phone.command("Save");
        Phone.waitFor("2 Feb 2030");
        Phone.command("Back");
    }

    /** From the detail screen: Time > Edit, then "Set time" for an event that is all day. */
    static void setTime(String hhmm) {
        // Expects the detail of an all-day event to be current; the key counts below depend on the
        // time editor opening on its first choice.
        Phone.edit(2);
        Phone.waitFor("Set time");
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.SELECT);                               // Set time
        Phone.key(Phone.DOWN);                                 // the HH:MM field
        Phone.keys(hhmm);
        Phone.command("Save");
    }

    @Test
    void editTimeSetsHoursAndMinutesAndKeepsAllDayWhenSavedUnchanged() {
        Phone.newEvent("Timed");
        // With 99 as the bound, the first count is returned at once unless it is over 99.
        long before = Phone.timers(99);
        Phone.edit(2);
        Phone.waitFor("Set time");
        Phone.command("Save");
        // Saving the time editor without any change keeps the event All day.
        assertTrue(Phone.waitFor("Occurs").contains("All day"), Phone.screen());
        // Passing the earlier count as the bound makes timers poll for up to 3 seconds (30 × 100
        // ms) for the count to fall back to it.
        assertEquals(before, Phone.timers(before), "the time form's minute timer stops when it is left");
        setTime("1930");
        Phone.waitFor("19:30");
        Phone.command("Back");
    }

    @Test
    void editRepeatRefusesOneTimeAndShowsEveryTwoWeeksFiveTimes() {
        Phone.newEvent("Swim");
        Phone.edit(3);
        Phone.waitFor("Month End");
        for (int i = 0; i < 4; i++) Phone.key(Phone.DOWN);   // Weekly
        Phone.key(Phone.SELECT);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.keys("2");                                       // Every [2] weeks
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.SELECT);                               // [] times
        Phone.keys("1");
        Phone.command("Save");
        // A repeating frequency with a count of 1 is refused with an alert.
        Phone.waitFor("For occurs 1 time, select Frequency 'Once'");
        Phone.command("OK");
        for (int i = 0; i < 4; i++) Phone.key('#');         // steps 1 up to 5
        Phone.command("Save");
        Phone.waitFor("Every 2 Weeks x5");
        Phone.command("Back");
        String list = Phone.waitFor("Swim");
        // Every 2 weeks, five times, from today gives occurrences on days 0, 14, 28, 42 and 56;
        // only the first three fall within the list's 30 days.
        assertEquals(3, list.split("Swim").length - 1, "today, in 2 and in 4 weeks:\n" + list);
    }

    @Test
    void editPriorWarningAndAutoDelete() {
        Phone.newEvent("Warned");
        Phone.edit(4);
        Phone.waitFor("Prior Warning");
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.SELECT);                               // [] days prior, left blank
        Phone.command("Save");
        // A blank number field is refused; after OK, 3 is typed into the same field.
        Phone.waitFor("A number from 0-9 should be input");
        Phone.command("OK");
        Phone.keys("3");
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.SELECT);                               // Delete after [] days
        Phone.keys("2");
        Phone.command("Save");
        // The detail sums up the warning and the auto-delete in one line.
        Phone.waitFor("3 days prior. X2.");
        Phone.command("Back");
    }

    @Test
    void monthEndSeriesConfirmsMovesToTheMonthEnd() {
        Phone.newEvent("Rent");
        Phone.edit(1);
        Phone.waitFor("Day+");
        Phone.key('#');
        String next = Phone.daysFromToday(35);
        // The date string is yyyymmdd, so characters 4 to 6 are the month and 0 to 4 the year;
        // they are typed after day 15, in day-month-year order.
        Phone.keys("15" + next.substring(4, 6) + next.substring(0, 4));
        Phone.command("Save");
        Phone.edit(3);
        Phone.waitFor("Month End");
        // Three DOWN presses select Month End.
        for (int i = 0; i < 3; i++) Phone.key(Phone.DOWN);
        Phone.key(Phone.SELECT);
        Phone.command("Save");
        // Month End on a date that is not the last day of its month asks for confirmation. Yes
        // moves the start to that month's last day, which the detail must then show in display
        // format.
        Phone.waitFor("CONFIRM ?");
        Phone.command("Yes");
        String detail = Phone.waitFor("Month End");
        java.util.Date end = DateTools.endOfMonth(Phone.app.AdwFunc.parseIsoDate(next));
        assertTrue(detail.contains(Phone.app.AdwFunc.formatDisplayDate(end, false, true, true)), detail);
        Phone.edit(1);
        Phone.waitFor("Day+");
        Phone.key('#');
        Phone.keys("15");
        Phone.command("Save");
        // Typing day 15 on a month-end series is questioned; No returns to the date picker, and
        // Cancel there leaves the series unchanged.
        Phone.waitFor("is not an end of month date");
        Phone.command("No");
        Phone.waitFor(DatePickerCanvas.class);
        Phone.command("Cancel");
        Phone.waitFor("Month End");
        Phone.command("Back");
    }

    /** A new daily series, from its detail to the delete screen's scope choice on that row. */
    static void deleteDaily(String description, int scope) {
        // scope is the number of DOWN presses on the delete screen: 0 keeps the first choice, the
        // chosen date only, and 1 selects all occurrences.
        Phone.newEvent(description);
        Phone.edit(3);
        Phone.waitFor("Month End");
        // Five DOWN presses select Daily, with no count, so the series has no end.
        for (int i = 0; i < 5; i++) Phone.key(Phone.DOWN);
        Phone.key(Phone.SELECT);                               // Daily, unlimited
        Phone.command("Save");
        Phone.waitFor("Daily");
        Phone.command("Delete");
        Phone.waitFor("all occurrences");
        for (int i = 0; i < scope; i++) Phone.key(Phone.DOWN);
        Phone.key(Phone.SELECT);
        Phone.command("Delete");
    }

    @Test
    void deleteChosenDateOnlyOrAllOccurrences() {
        deleteDaily("Chores", 0);                              // chosen date only
        assertTrue(Phone.waitFor(EventListCanvas.class).contains("Chores"), "the next occurrence is listed");
        // Deleting only today's occurrence adds today's yyyymmdd to the record's excluded dates.
        assertTrue(Phone.app.myEvents.excludedDates.contains(Phone.daysFromToday(0)), Phone.app.myEvents.excludedDates);
        Phone.home();
        deleteDaily("Laundry", 1);                             // all occurrences
        assertFalse(Phone.waitFor(EventListCanvas.class).contains("Laundry"));
    }

    @Test
    void deleteOneTimeEventAfterConfirm() {
        Phone.newEvent("Doomed");
        Phone.command("Delete");
        // A one-time event asks a single confirmation, with no scope choice.
        Phone.waitFor("Confirm delete?");
        Phone.command("Delete");
        assertFalse(Phone.waitFor(EventListCanvas.class).contains("Doomed"));
    }
}
