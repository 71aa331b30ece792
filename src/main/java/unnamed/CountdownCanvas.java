/*
 * Shows how long remains until, or has passed since, one event, as whole days plus a time of day,
 * with today's date and time in the title. A Timer started in the constructor calls repaint every
 * second until Back cancels it, so paint recomputes everything from the clock on each call. The
 * Alarm command toggles this event's stored alarm through midlet.mySettings and saves at once.
 * paint shows the alarm state and drops the command once the event has passed without an alarm.
 * Back hands control to the EventListCanvas through onEventEdited.
 */
package unnamed;

import FenlaLor.DaysTo.Midlet_DaysTo;

import java.io.IOException;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Live countdown screen for a single event.
 * Repaints every second and lets the user toggle the event's alarm.
 */
public final class CountdownCanvas extends Canvas implements CommandListener {
    private Midlet_DaysTo midlet;
    private EventListCanvas navigator;
    private DateTools dates;
    private SettingsStore settings;
    private ColorScheme colors;
    private Timer timer;
    private int alarmId;
    private Date eventDate;
    private String eventTitle;
    private boolean recurring;
    private Command backCommand;
    private Command alarmCommand;
    private Image alarmOnImage;
    private Image alarmOffImage;
    /**
     * Cleared when either icon fails to load; paint then draws the alarm label without an icon.
     */
    private boolean imagesLoaded = true;

    public CountdownCanvas(Midlet_DaysTo midlet, EventListCanvas navigator, int eventId, Date eventDate, String title, boolean recurring) {
        this.midlet = midlet;
        this.navigator = navigator;
        this.dates = midlet.AdwFunc;
        this.settings = midlet.mySettings;
        this.colors = midlet.Colors;
        this.alarmId = eventId;
        this.eventDate = eventDate;
        this.eventTitle = title;
        this.recurring = recurring;
        this.alarmCommand = new Command("Alarm", Command.OK, 1);
        this.backCommand = new Command("Back", Command.BACK, 2);
        this.addCommand(backCommand);
        this.addCommand(alarmCommand);
        this.setCommandListener(this);
        // Runs on the timer's thread. repaint only requests a paint, which the display performs
        // later.
        TimerTask tick = new TimerTask() {
            @Override
            public final void run() {
                repaint();
            }
        };
        try {
            alarmOnImage = Image.createImage("/AlarmOn.png");
            alarmOffImage = Image.createImage("/AlarmOff.png");
        } catch (IOException ex) {
            imagesLoaded = false;
            Midlet_DaysTo.logLine("failed to load image" + ex.toString());
        }
        Date now = DateTools.getNow(true);
        this.timer = new Timer();
        // Fixed-rate scheduling from now, one tick every 1000 ms.
        this.timer.scheduleAtFixedRate(tick, now, 1000L);
    }

    public final void paint(Graphics g) {
        String prefix = "";
        boolean elapsed = false;
        Date now = DateTools.getNow(false);
        String hhmm = dates.formatHourMinute(now, true);
        String day = dates.formatDayMonth(now);
        setTitle(day + " " + hhmm);
        Date base = DateTools.getNow(true);
        Date target;
        // Recurring events count to the start of their day, and one-time events to the start of
        // their minute.
        if (recurring) {
            target = DateTools.startOfDay(eventDate);
        } else {
            target = DateTools.startOfMinute(eventDate);
        }
        long diff = target.getTime() - base.getTime();
        // For a past target the difference is made positive, and the minus prefix and red text
        // mark it as elapsed.
        if (diff < 0L) {
            diff = base.getTime() - target.getTime();
            elapsed = true;
            prefix = "-";
        }
        // The positive difference is treated as a date after the epoch. timezoneOffset is added to
        // it and to the epoch reference below alike, so both are on the same basis for daysBetween
        // and the time formatting. For example, 90,061,000 ms is 1 day, 1 h, 1 min and 1 s.
        Date remaining = new Date(diff + dates.timezoneOffset());
        long days = dates.daysBetween(new Date(0L + dates.timezoneOffset()), remaining);
        String timeText = new StringBuffer().append(dates.formatHourMinute(remaining, true)).append(":").append(dates.formatSeconds(remaining, false)).toString();
        Font original = g.getFont();
        Font small = Font.getFont(original.getFace(), original.getStyle(), Font.SIZE_SMALL);
        Font large = Font.getFont(small.getFace(), Font.STYLE_BOLD, Font.SIZE_LARGE);
        // Row heights include one pixel of spacing.
        int sm = small.getHeight() + 1;
        int lg = large.getHeight() + 1;
        int cw = dates.getContentWidth(this, g);
        int ch = dates.getContentHeight(this, g);
        g.setColor(16777215);
        g.fillRect(0, 0, cw, ch);
        int headerBlock;
        // The block above the alarm line holds a top bar, half gaps, the large rows and a bottom
        // bar. It has one large row when days is 0, and two (day count, then time) otherwise. With
        // sm 15 and lg 25 that gives 69 or 94 pixels.
        if (days == 0L) {
            headerBlock = sm + sm / 2 + lg + sm / 2 + sm;
        } else {
            headerBlock = sm + sm / 2 + lg + lg + sm / 2 + sm;
        }
        int centerY = 0;
        g.setColor(colors.fillColor(true));
        g.fillRect(0, 2, cw, sm + 2);
        g.setColor(0);
        g.drawRect(2, 2, cw - 5, sm + 2);
        g.setColor(colors.textColorFor(true));
        DateTools.drawCenteredLine(g, small, cw, 4, eventTitle);
        // This is a y position equal to headerBlock - sm, so the lower bar of height sm + 2 ends
        // just below headerBlock. With sm 15 and headerBlock 69 it starts at 54.
        int mainFillHeight = 2 + headerBlock - sm - 2;
        g.setColor(colors.fillColor(true));
        g.fillRect(1, mainFillHeight, cw, sm + 2);
        g.setColor(0);
        g.drawRect(2, mainFillHeight, cw - 5, sm + 2);
        g.setColor(colors.textColorFor(true));
        // The lower bar shows the target date, including the time only for one-time events.
        DateTools.drawCenteredLine(g, small, cw, mainFillHeight + 2, dates.formatDisplayDate(target, !recurring, true, false));
        if (elapsed) {
            g.setColor(16711680);
        } else {
            g.setColor(0);
        }
        if (days != 0L) {
            centerY = 2 + sm + sm / 2;
            String dayWord = "days";
            if (days == 1L) {
                dayWord = "day";
            }
            DateTools.drawCenteredLine(g, large, cw, centerY, new StringBuffer().append(prefix).append(new Long(days).toString()).append(" ").append(dayWord).toString());
            DateTools.drawCenteredLine(g, large, cw, centerY + lg, timeText);
        } else {
            // With no whole days, the single time row is centred vertically in the block. With
            // headerBlock 69 and a large font 24 high it is drawn at y 22.
            DateTools.drawCenteredLine(g, large, cw, (headerBlock - large.getHeight()) / 2, new StringBuffer().append(prefix).append(timeText).toString());
        }
        // Two-pixel strips at both edges are cleared and the side lines redrawn, which trims fills
        // that ran past the frame, such as the lower bar starting at x 1 with full width.
        g.setColor(16777215);
        g.fillRect(0, 0, 2, ch);
        g.fillRect(cw - 2, 0, 2, ch);
        g.setColor(0);
        g.drawLine(2, 2, 2, headerBlock);
        g.drawLine(cw - 3, 2, cw - 3, headerBlock);
        String alarmLabel;
        Image alarmIcon;
        if (settings.isAlarmFor(alarmId, eventDate)) {
            alarmLabel = "Alarm on ";
            alarmIcon = alarmOnImage;
        } else {
            alarmLabel = "Alarm off";
            alarmIcon = alarmOffImage;
        }
        g.setFont(small);
        int alarmTextY = headerBlock + small.getHeight();
        if (imagesLoaded) {
            // The icon and label are centred together as one group. The label is then centred
            // vertically against the icon's height.
            int alarmGroupWidth = alarmIcon.getWidth() + small.stringWidth(" " + alarmLabel);
            int alarmX = (cw - alarmGroupWidth) / 2;
            g.drawImage(alarmIcon, alarmX, alarmTextY, Graphics.TOP | Graphics.LEFT);
            g.drawString(alarmLabel, alarmX + alarmIcon.getWidth() + small.stringWidth(" "), alarmTextY + (alarmIcon.getHeight() - small.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        } else {
            DateTools.drawCenteredLine(g, small, cw, alarmTextY, alarmLabel);
        }
        // An elapsed event without an alarm loses the Alarm command. Any other state adds it back,
        // so it reappears on a later paint if the state changes.
        if (elapsed && !settings.isAlarmFor(alarmId, eventDate)) {
            removeCommand(alarmCommand);
        } else {
            addCommand(alarmCommand);
        }
    }

    @Override
    public final void commandAction(Command c, Displayable d) {
        if (c == alarmCommand) {
            // If this event has no alarm, one is set for its id and date. Otherwise the alarm is
            // cleared by passing -1 and null.
            if (!settings.isAlarmFor(alarmId, eventDate)) {
                midlet.mySettings.scheduleAlarm(alarmId, eventDate, 0);
            } else {
                midlet.mySettings.scheduleAlarm(-1, null, 0);
            }
            midlet.mySettings.save();
            // Repaints at once so the label and icon update without waiting for the next tick.
            repaint();
        } else if (c == backCommand) {
            // The screen is left for good, so its per-second timer stops.
            timer.cancel();
            navigator.onEventEdited(this);
        }
    }
}
