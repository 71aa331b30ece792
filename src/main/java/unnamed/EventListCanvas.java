package unnamed;

import FenlaLor.DaysTo.Midlet_DaysTo;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The main list of events.
 * It builds or refreshes the index when run, and starts the timer
 * which keeps the time in the title bar current.
 */
public final class EventListCanvas extends Canvas implements CommandListener, Runnable {
    
    /**
     * For activating different midlet features.
     */
    private final Midlet_DaysTo midlet;

    /**
     * For hours, minutes, date formatting etc.
     */
    private final DateTools formatter;

    /**
     * To remember user preferences.
     */
    private final SettingsStore settings;

    /**
     * The index of listed events.
     */
    private EventIndex index;
    
    /**
     * Alarm bell and highlighted alarm bell.
     */
    private Image alarmBell = null;
    private Image alarmBellHigh = null;

    // Commands.
    private final Command newCommand;
    private final Command viewCommand;
    private final Command deleteCommand;
    private final Command clearPlusCommand;
    private final Command helpCommand;
    private final Command exitCommand;
    private final Command listAllCommand;
    private final Command settingsCommand;
    private final Command countdownCommand;
    private Command setAlarmCommand;
    private Command removeAlarmCommand;
    private Command syncCommand = null;
    private Command expandCommand;
    
    // Screen item states
    // Scrolling etc.
    private int lineHeight;
    private int scrollbarTop;
    private int scrollbarLeft;
    private int scrollbarBottom;

    // For scrolling.
    private int bottomRow = 0;
    private int selectedRow = 0;
    private int topRow = 0;
    private int previousSelectedRow = 0;
    private int visibleRows;
    private String rowPositions = "";
    private boolean needsRepaint = false;
    private boolean fullRepaint = false;
    private boolean needsReload = false;
    
    /**
     * The total number of rows in the display.
     */
    private int rowCount = 0;
    
    /**
     * Ticks each minute to update the title and repaint.
     */
    public java.util.Timer timer;
    
    /**
     * The pending notification message.
     */
    private String pendingMessage = "";

    /** 
     * The timer is started on the first paint().
     */
    private boolean firstPaint = true;
    
    private boolean listAll;
    
    /**
     * Controls whether keypresses are accepted.
     * Used to prevent commands whilst a screen is rebuilding.
     */
    private boolean ready = false;
    
    private Vector rowCache;
    private RowData currentRow;
    private int cacheStart = -1;
    
    /**
     * Constructor.
     */
    public EventListCanvas(Midlet_DaysTo midlet) {
        this.midlet = midlet;
        formatter = midlet.AdwFunc;
        settings = midlet.mySettings;
        index = midlet.myIndex;
        
        // If either image fails to load, alarmBell is null and no bell is drawn. alarmBellHigh is
        // only used when alarmBell is set.
        try {
            alarmBell = Image.createImage("/AlarmBell.png"); 
            alarmBellHigh = Image.createImage("/AlarmBellHigh.png");
        } catch (IOException ioe) {
            alarmBell = null;
            Midlet_DaysTo.logLine("failed to load image" + ioe.toString());
        }
        
        listAll = midlet.ListAll;
        rowCache = new Vector();
    
        String listAllLabel;
        // Priorities start at 2, so Exit, at priority 1, comes first.
        int commandNum = 2;

        // ---- Command definitions ----

        viewCommand = new Command("View", Command.OK, commandNum++);
        newCommand  = new Command("New", Command.OK, commandNum++);
        deleteCommand  = new Command("Delete", Command.ITEM, commandNum++);
        countdownCommand  = new Command("Countdown", Command.ITEM, commandNum++);
        setAlarmCommand  = new Command("Set alarm", Command.ITEM, commandNum++);
        removeAlarmCommand  = new Command("Remove alarm", Command.ITEM, commandNum++);
        // The label offers the opposite of the current mode. A shrunk list offers Expand.
        if (midlet.ShrinkOverdues) {
            expandCommand = new Command("Expand", "Expand past events", Command.ITEM, commandNum++);
        } else {
            expandCommand = new Command("Shrink", "Shrink past events", Command.ITEM, commandNum++);
        }

        String cmdExitString = "Exit";
        if(listAll) {
            // In list-all mode, Exit returns to the days-ahead list.
            cmdExitString = "Back";
        }
        exitCommand = new Command(cmdExitString, Command.EXIT, 1);

        // sync
        if (DateTools.hasBluetooth()) {
            syncCommand = new Command("Sync->DaysTo(win)", Command.ITEM, commandNum++);
        }

        // Always in menu.
        settingsCommand  = new Command("Settings", Command.ITEM, commandNum++);
        if (listAll) {
            listAllLabel = "List ".concat(new Integer(settings.daysAhead).toString()).concat(" days");
            listAllCommand  = new Command(listAllLabel, Command.ITEM, commandNum++);
        } else {
            listAllCommand  = new Command("List All", Command.ITEM, commandNum++);
        }
        clearPlusCommand = new Command("Clear +", Command.ITEM, commandNum++);
        helpCommand  = new Command("Help", Command.HELP, commandNum++);

        // ---- Add all the commands ----

        this.addCommand(viewCommand);
        this.addCommand(newCommand);
        this.addCommand(deleteCommand);
        this.addCommand(countdownCommand);
        this.addCommand(setAlarmCommand);
        this.addCommand(expandCommand);
        if(DateTools.hasBluetooth()) {
            this.addCommand(syncCommand);
        }        
        this.addCommand(settingsCommand);
        this.addCommand(listAllCommand);
        this.addCommand(helpCommand);
        this.addCommand(exitCommand);
        updateTitle();
    }
    
    /**
     * Updates, restores or rebuilds the index as its state requires,
     * showing progress on the wait screen.
     */
    public final void run() {
        
        // Describe the listed range.
        String note = "\nShowing ".concat((new Integer(settings.daysAhead)).toString());
        if (settings.daysAhead == 1) {
            note = note.concat(" day prior.");
        } else {
            note = note.concat(" days prior.");
        }
        // Listing all events overrides the days-ahead note.
        if (listAll) {
            note = "\nShowing next occurrence of all events.";
        }
        boolean createNewIndexFile = false;

        // Get latest reference.
        index = midlet.myIndex;

        // update last changed event and refresh index.
        Midlet_DaysTo.logKeyValue("moIndex.UpdateRecordId", index.pendingDay);
        // A pending day change takes precedence over every index state.
        if (index.pendingDay > -1) {
            midlet.updateWaitScreen("Updating list...".concat(note), false);
            clearRowCache();
            index.refresh();
            
        // Restore the index.
        } else if (index.state == 3) {
            midlet.updateWaitScreen("Restoring list...".concat(note), false);
            clearRowCache();
            index.checkIndex();
            // If the restore leaves the index in any state other than 0 or 4, it is rebuilt from
            // scratch.
            if (index.state != 0 && index.state != 4) {
                createNewIndexFile = true;
            }
        } else if (index.state == 2) {
            midlet.updateWaitScreen("Clearing + sign and refreshing list...".concat(note), false);
            clearRowCache();
            index.rebuildIndex();

        } else if (index.state == 1) {
            createNewIndexFile = true;

        // Populate index if necessary.
        } else if (formatter.daysBetween(index.startDate, DateTools.getNow(true)) != 0) {
            createNewIndexFile = true;
        }
            
        // Rebuild the whole index if required.
        if (createNewIndexFile) {
            midlet.updateWaitScreen("Creating list...".concat(note), false);
            clearRowCache();
            index.resyncAll();
        }
        
        // State 4 shows the screen for reducing days prior instead of the list.
        if (index.state == 4) {
            midlet.showReduceDaysPrior();
        } else {
            midlet.resumeAfterWait();
        }
    }
    
    /**
     * Starts the timer if necessary.
     * The first time is on the next minute.
     */
    private void startTimer() {
        if (!midlet.MIDP1) {
            java.util.TimerTask milestoneTask = new java.util.TimerTask() {
                public final void run() {
                    EventListCanvas.timerTick(EventListCanvas.this);
                }
            };
            
            // The first tick is one minute after now, as DateTools gives it. After that it repeats
            // every 60000 ms.
            Date firstMinuteBoundary = DateTools.addMinutes(DateTools.getNow(false), 1);
            timer = new java.util.Timer();
            timer.scheduleAtFixedRate(milestoneTask, firstMinuteBoundary, DateTools.MINUTE_MILLIS);
            updateTitle();
        }
    }

    /**
     * Called each minute by the timer.
     * Updates the title; once the index is complete, repaints if this is
     * showing, otherwise asks for a full repaint next time.
     */
    private void refreshTitleAndRepaint() {
        Calendar now = DateTools.getCalendar(false);
        String t = formatter.formatHourMinute(now, true);
        String d = formatter.formatDayMonth(now);
        this.setTitle(d.concat(" ").concat(t));
        // A state other than 0 means the index is not ready. Only the title is updated then.
        if (index.state != 0) return;

        // Skips asking again while a minute repaint is still pending.
        if (!needsRepaint && this.isShown()) {
            needsRepaint = true;
            this.repaint();
        }
        if (!this.isShown()) {
            // The canvas is hidden, so the next paint must redraw everything, not just the marked
            // rows.
            fullRepaint = true;
        }
    }

    /**
     * Updates the title bar.
     */
    private void updateTitle() {
        Calendar now = DateTools.getCalendar(false);
        String t = formatter.formatHourMinute(now, true);
        String d = formatter.formatDayMonth(now);
        this.setTitle(d.concat(" ").concat(t));
    }
        
    public final void paint(Graphics g) {
        // Keys and commands are ignored while painting. paint() also re-enables the listener that
        // commandAction removes.
        ready = false;
        paintList(g);
        if (firstPaint) {
            startTimer();
            firstPaint = false;
        }
        this.setCommandListener(this);
        ready = true;
    }
    
    private void paintList(Graphics g) {
        int widthAvailable = formatter.getContentWidth(this, g);
        int heightAvailable = formatter.getContentHeight(this, g);

        Font f = g.getFont();
        Font preferredFont = Font.getFont(f.getFace(), f.getStyle(), settings.getFontSize());
        g.setFont(preferredFont);
        int lineHeight = preferredFont.getHeight() + 1;
        this.lineHeight = lineHeight;

        // show notification first
        if (!pendingMessage.equals("")) {
            // The message replaces the list for this one paint. Clearing it makes the next paint
            // show the list again.
            formatter.drawCenteredMessage(this, g, midlet, pendingMessage);
            pendingMessage = "";
            return;
        } 
        
        // nothing to expand with fewer than two past events
        if (!fullRepaint) {
            // Expand/Shrink only matters with at least two past events.
            if (index.countBefore < 2) {
                this.removeCommand(expandCommand);
            }
        }
        
        // One line is reserved for the header. Example: height 120, font height 14, so lineHeight
        // 15: 120/15 - 1 = 7 rows.
        visibleRows = (heightAvailable / lineHeight) - 1;

        // Without the extra pixel per line, one more row may fit.
        if (visibleRows == 4) {
            int rowsWithoutGap = (heightAvailable / preferredFont.getHeight()) - 1;
            if (rowsWithoutGap > 4) {
                lineHeight = preferredFont.getHeight();
                this.lineHeight = lineHeight;  // the spacing taps are mapped with
                visibleRows = (heightAvailable / preferredFont.getHeight()) - 1;
            }
        }
        rowCount = index.totalCount;
        
        // Prepare shrink overdues.
        boolean isShrunk = false;
        if (midlet.ShrinkOverdues && (index.countBefore > 1)) {
            isShrunk = true;
            // All past events collapse into one row. Example: 20 events with 5 past give 16 rows.
            rowCount -= index.countBefore - 1;
        }
        if (visibleRows > rowCount) {
            visibleRows = rowCount;
        }
        
        boolean windowStationary = adjustWindow(isShrunk, heightAvailable, lineHeight);
        
        // Reset the scrollbar area; drawScrollbar sets it when drawn.
        this.scrollbarTop = -1;
        this.scrollbarLeft = -1;
        this.scrollbarBottom = -1;
        
        // Selection has changed - just change selection highlight.
        if (!fullRepaint && previousSelectedRow != selectedRow && windowStationary) {
            drawScrollbar(g, lineHeight, widthAvailable, visibleRows * lineHeight, heightAvailable) ;
            repaintSelectedRows(g, lineHeight, lineHeight);
            needsRepaint = false;
            return;
            
        // Repaint today's rows on the minute tick.
        } else if (!fullRepaint && needsRepaint) {
            drawScrollbar(g, lineHeight, widthAvailable, visibleRows * lineHeight, heightAvailable) ;
            paintRowMarkers(g, lineHeight);
            needsRepaint = false;
            return;
        }
        // While fullRepaint is true, paintRow records row positions into rowPositions.
        fullRepaint = true; // start of painting completely.
        
        // Row and y position pairs of today's all-day rows, as "row,y:".
        // Used to repaint just those rows on the minute tick.
        rowPositions = "";
        
        // Wipe screen.
        formatter.clearScreen(this, g);

        // Nothing to list.
        if (rowCount < 1) {
            paintNoEvents(g);

        } else {
            
            // Draw the scrollbar first; it narrows the clip for the rows.
            drawScrollbar(g, lineHeight, widthAvailable, visibleRows * lineHeight, heightAvailable) ;

            // Paint the rows below the header line.
            int y = lineHeight;
            for (int i = 0; i < visibleRows; i++) {
                int position = topRow + i;
                if (position > rowCount - 1) {
                    break;
                }
                
                // Paint the row.
                y = paintRow(g, position, y, lineHeight);
                // The last row actually painted. adjustWindow and paging read it.
                bottomRow = position;
            }
        }
        
        // the last painted screen, use to determine which events 
        // to update when changing row.
        previousSelectedRow = selectedRow;
        needsRepaint = false;
        fullRepaint = false;
        needsReload = false;
    }

    /**
     * Adjusts the vertical scroll position. 
     * Returns true if the window is stationary, false if it shifted.
     * Depends on selectedRow and index.countBefore.
     */
    private boolean adjustWindow(boolean isShrunk, int heightAvailable, int lineHeight) {
        
        // Index unchanged: follow the selection by one row.
        if(!index.dirty) {
            // A clean index means only the selection moved. moveUp, moveDown and pointer taps move
            // it by one row at most, so one row of scrolling is enough. Paging and scrollbar jumps
            // set topRow themselves.
            boolean stationary = true;
            if (selectedRow < topRow) {
                stationary = false;
                topRow = topRow - 1;
            } else if (selectedRow > bottomRow) {
                stationary = false;  // scroll the list.
                topRow = topRow + 1;
            }
            return stationary;
        }
        index.dirty = false;

        rowCount = index.totalCount;
        if (isShrunk) {
            rowCount = rowCount - index.countBefore + 1;
        }
        
        // FRESH.
        if (index.mode == 0) {            
            // Fresh start: select row 1. topRow -1 means "centre on the selection" below.
            selectedRow = 1;
            topRow = -1;
            
        // Restore the saved position.
        } else if (index.mark == -1) {     
            // Restores the window saved by commandAction or the '0' key.
            selectedRow = index.chunkCount;
            topRow = index.count; // specified row is top row.
            
        // Select the marked row.
        } else {
            selectedRow = index.mark;
            topRow = -1;
            // The mark applies to one rebuild only.
            index.mark = -1;
        }            
        if (topRow != -1) {
            // The saved selection is past the end of the list, which may now be shorter. Clamp it
            // and centre again.
            if (selectedRow > rowCount - 1) {
                selectedRow = rowCount - 1;
                topRow = -1;
            }
        }

        // Centre the window on the selection.
        if (topRow == -1) {

            if (isShrunk) {
                
                // Selection is among the past events.
                if (selectedRow < index.countBefore) {
                    
                    // Select the past events row. 
                    if (index.mode == 0) {
                        // On a fresh start, a selection among the collapsed past events becomes
                        // the single past events row 0.
                        selectedRow = 0;
                        
                    // Switch off autoshrink so that they can navigate fully.
                    } else {
                        // selectedRow is still a full index position here. Turning shrink off
                        // makes it valid as it stands. rowCount and visibleRows are recomputed for
                        // the unshrunk list.
                        setShrinkOverdues(false);
                        rowCount = rowCount + index.countBefore - 1;
                        visibleRows = (heightAvailable / lineHeight) - 1;
                        if (visibleRows > rowCount) {
                            visibleRows = rowCount;
                        }
                    }
                    
                // The offset is relative to the shrunken list.
                } else {
                    // Converts an index position to a shrunk-list row. Example: countBefore 5,
                    // index position 8 becomes row 4.
                    selectedRow -= index.countBefore - 1;
                }
            }
            // Example: selectedRow 10, visibleRows 7 gives topRow 7.
            topRow = selectedRow - visibleRows/2;
        }

        if (topRow < 0) topRow = 0;
        bottomRow = topRow + visibleRows - 1;
        if (bottomRow > rowCount - 1) {
            bottomRow = rowCount - 1;
        }
        
        // adjust to fill screen
        while ((bottomRow - topRow) < visibleRows - 1) {
            if (topRow == 0)
                break;
            topRow--;
        }
        
        // The window was recomputed, so the whole list is repainted. The true return value has no
        // effect on that.
        fullRepaint = true;
        return true;
    }

    /**
     * Applies the shrink overdues status.
     */
    private void setShrinkOverdues(boolean setting) {
        midlet.ShrinkOverdues = setting;
        this.removeCommand(expandCommand);
        
        // The constructor with a long label exists only from MIDP 2.0, so MIDP1 gets the short
        // form.
        if(midlet.MIDP1) {
            if (midlet.ShrinkOverdues) {
                expandCommand = new Command("Expand", Command.ITEM, 5);
            } else {
                expandCommand = new Command("Shrink", Command.ITEM, 5);
            }
        } else {
            if (midlet.ShrinkOverdues) {
                expandCommand = new Command("Expand", "Expand past events", Command.ITEM, 5);
            } else {
                expandCommand = new Command("Shrink", "Shrink past events", Command.ITEM, 5);
            }
        }
        this.addCommand(expandCommand);
    }
    
    /**
     * Paints one row at y and returns the y of the next row.
     */
    private int paintRow(Graphics g, int position, int y, int lineHeight) {
        
        // Alarm bell
        boolean alarmBellNecessary = false;
        
        // overdue
        boolean isOverdue = false;
        
        ColorScheme colors = midlet.Colors;
        Font f = g.getFont();
        
        // Shrunk overdues list - special case row 0 that shows the number of overdues.
        if (midlet.ShrinkOverdues && position == 0 && index.countBefore > 1) {
            
            // Paint the header, then the past events row.
            paintHeader(g, null, lineHeight);
            return paintPastEventsRow(g, y, lineHeight);
            
        // Non-shrunk mode, shrunk mode and not overdue
        } else {

            // Offset to target event.
            if (midlet.ShrinkOverdues && index.countBefore > 1) {
                // Maps a shrunk row to an index position. Example: countBefore 5, row 1 loads
                // index position 5.
                loadRow(position + index.countBefore - 1);
            } else {
                loadRow(position);
            }
                
            // The bell shows on the event whose alarm is set.
            if (currentRow.index == settings.alarmId) {
                if (formatter.compareDates(currentRow.eventDate, settings.alarmDate, false) == 0) {
                    if (settings.alarmId > -1) {
                        alarmBellNecessary = true;
                    }
                }
            }

            // Overdue means now is after the event date.
            isOverdue = formatter.compareDates(DateTools.getNow(false), currentRow.eventDate, false) > 0;

            int widthAvailable = formatter.getContentWidth(this, g);
            int heightAvailable = formatter.getContentHeight(this, g);

            // Row display style.
            int daysToFormat = settings.daysToFormat;

            // Selected row: header, highlight and row commands.
            if (position == selectedRow) {

                paintHeader(g, currentRow, lineHeight);
                g.setColor(colors.rowAccentColor());
            
                this.addCommand(deleteCommand);
                this.addCommand(countdownCommand);

                // user has already set a notification.
                if (alarmBellNecessary) {
                    this.removeCommand(setAlarmCommand);
                    this.addCommand(removeAlarmCommand);
                } else {
                    this.removeCommand(removeAlarmCommand);

                    // don't allow the user to schedule overdues.
                    if (isOverdue) {
                        this.removeCommand(setAlarmCommand);
                    } else {
                        this.addCommand(setAlarmCommand);
                    }
                }

            // Unselected row.
            } else {
                g.setColor(ColorScheme.backgroundColor(listAll));
            }
            
            // Fill row.
            g.fillRect(1, y, widthAvailable -1, lineHeight - 1);

            // Refresh the offsets after a day change or a minute tick.
            if (needsReload) {

                // New day - days offset will now be different
                currentRow.startTime = formatter.daysSinceToday(currentRow.eventDate);
                
                currentRow.endTime = formatter.millisFromToday(currentRow.eventDate);
                
            // Check milestones
            } else if (needsRepaint) {
                currentRow.endTime = formatter.millisFromToday(currentRow.eventDate);
            }

            int x;

            // Paint days-to-go next to the event title.
            if (daysToFormat == 1) {

                String display = formatDaysOffset(currentRow.eventDate, currentRow.startTime, currentRow.allDay).concat(" ").concat(currentRow.title);
                if (position == selectedRow) {
                    g.setColor(colors.statusColorFor(currentRow.startTime, currentRow.endTime, currentRow.allDay, true));
                } else {
                    g.setColor(colors.statusColorFor(currentRow.startTime, currentRow.endTime, currentRow.allDay, false));
                }
                g.drawString(display, 1, y, Graphics.TOP|Graphics.LEFT);

            // Paint days-to-go inside a filled date box.
            } else {
                String daysToGo = formatDaysShort(currentRow.eventDate, currentRow.startTime, currentRow.allDay);
                x = 1;
                int daysToGoWidth = f.stringWidth(daysToGo);

                // The box is at least the width of "XX" plus 2, and widens to fit a longer time
                // offset.
                int dateDiam = 2 + f.stringWidth("XX");
                if (daysToGoWidth > dateDiam) {
                    dateDiam = daysToGoWidth + 2;
                }
                g.setColor(ColorScheme.dateStatusColor(currentRow.startTime, listAll));
                g.fillRect(x, y, dateDiam, lineHeight - 1);
                g.setColor(ColorScheme.futureColor(currentRow.startTime, currentRow.endTime, currentRow.allDay));
                // "*" means today with the allDay flag clear. It is drawn as a centred 4x4 square
                // instead of text.
                if (daysToGo.equals("*")) {
                    g.fillRect(x + dateDiam/2 - 2, y + (lineHeight - 1)/2 - 2, 4, 4);
                } else {
                    g.drawString(daysToGo, x + (dateDiam - daysToGoWidth)/2, y, Graphics.TOP|Graphics.LEFT);
                }

                x += dateDiam;
                
                // Draw alarm bell item.
                if (alarmBellNecessary && alarmBell != null) {
                    if (position == selectedRow) {
                        // Both images are placed using alarmBell's size, so the two images are
                        // expected to be the same size.
                        g.drawImage(alarmBellHigh, x + 1, y + (lineHeight - alarmBell.getHeight())/2, Graphics.TOP|Graphics.LEFT);
                    } else {
                        g.drawImage(alarmBell, x + 1, y + (lineHeight - alarmBell.getHeight())/2, Graphics.TOP|Graphics.LEFT);
                    }
                    x = x + alarmBell.getWidth() + 2;
                    
                } else if (currentRow.done) {

                    // Draw white plus.
                    g.setColor(0x0000FF);
                    g.fillRect(x + 1, y + 2, 7, 7);
                    g.setColor(0xFFFFFF);
                    g.drawLine(x + 4, y + 3, x + 4, y + 7);
                    g.drawLine(x + 2, y + 5, x + 6, y + 5);
                    x += 9;
                    this.addCommand(clearPlusCommand);
                }
                x += 2;
                
                // paint the title next to it
                String display = currentRow.title;
                if (position == selectedRow) {
                    g.setColor(colors.statusColorFor(currentRow.startTime, currentRow.endTime, currentRow.allDay, true));
                } else {
                    g.setColor(colors.statusColorFor(currentRow.startTime, currentRow.endTime, currentRow.allDay, false));
                }
                g.drawString(display, x, y, Graphics.TOP|Graphics.LEFT);
            }
            
            // Remember today's all-day rows for the minute tick.
            if (currentRow.startTime == 0 && currentRow.allDay) {
                if (fullRepaint) {
                    String postiton = new Integer(position).toString().concat(",");
                    String thetop = new Integer(y).toString().concat(":");
                    this.rowPositions = rowPositions.concat(postiton).concat(thetop);
                }
            }
        }
        
        return y + lineHeight;
    }

    /**
     * Paints the row with the count of past events.
     */
    private int paintPastEventsRow(Graphics g, int y, int lineHeight) {
        
        ColorScheme colors = midlet.Colors;
        Font f = g.getFont();
        int widthAvailable = formatter.getContentWidth(this, g);

        int eventTitleX = 0;
        int x;

        // Selected row.
        if (selectedRow == 0) {
            g.setColor(colors.rowAccentColor());
            
            // Row-specific commands are removed on the past events row. View is kept, because on
            // this row it expands the list.
            this.removeCommand(deleteCommand);
            this.removeCommand(countdownCommand);
            this.removeCommand(setAlarmCommand);
            this.removeCommand(removeAlarmCommand);
        } else {
            g.setColor(ColorScheme.backgroundColor(listAll));
        }
        g.fillRect(0, y, widthAvailable, lineHeight -1);

        // Draw past due date object.
        int diam = 2 + f.stringWidth("XX");
        g.setColor(ColorScheme.backgroundColor(listAll));
        x = 1;
        
        // Fill the date box.
        g.fillRect(x, y, diam, lineHeight - 1);
        g.setColor(ColorScheme.futureColor(-1, 0, false));
        
        // Marker in the middle of the date box.
        g.setColor(ColorScheme.dateStatusColor(-1, false));
        g.fillRect(x + diam/2 - 2, y + (lineHeight - 1)/2 - 2, 4, 4);
        x += diam;
        
        eventTitleX = x;
        eventTitleX += 2;
        
        String pastDue = null;
        // Example: 5 past events shows "5 past events".
        if (index.countBefore == 1) {
            pastDue = "1".concat(" past event");
        } else {
            pastDue = (new Integer(index.countBefore).toString()).concat(" past events");
        }
        int eventTitleEndX = eventTitleX + f.stringWidth(pastDue);
        if (selectedRow == 0) {
            g.setColor(colors.statusColorFor(-1, 0, false, true));
        } else {
            g.setColor(colors.statusColorFor(-1, 0, false, false));
        }
        g.drawString(pastDue, eventTitleX, y, Graphics.TOP|Graphics.LEFT);
        
        return y + lineHeight;
    }

    /**
     * Repaints only the previously selected row and the newly selected one.
     */
    private void  repaintSelectedRows(Graphics g, int positionTop, int lineHeight) {
        
        // Rows start below the header at positionTop. Example: lineHeight 15, topRow 3, row 5 is
        // painted at y 15 + 30 = 45.
        int yOffset = lineHeight * (previousSelectedRow - topRow);
        paintRow(g, previousSelectedRow, positionTop + yOffset, lineHeight);
        
        yOffset = lineHeight * (selectedRow - topRow);
        paintRow(g, selectedRow, positionTop + yOffset, lineHeight);
        
        previousSelectedRow = selectedRow;
    }
    
    /**
     * Draws the scrollbar.
     */
    private void drawScrollbar(Graphics g, int topY, int contentWidth, int displayRowsHeight, int totalHeight) {
        
        // The bar's left position, x.
        int xPos = contentWidth - 4;
        
        // No scrollbar for 0 or 1 event.
        if (rowCount < 2) {
            return;
        }
        
        g.setColor(0xffffff);
        g.fillRect(xPos - 1, topY, 6, displayRowsHeight);
        
        this.scrollbarTop = topY;
        this.scrollbarLeft = xPos;
        this.scrollbarBottom = topY + displayRowsHeight;
        
        // Draw scrollbar.
        g.setColor(ColorScheme.blackColor());
        g.drawLine(xPos, topY, xPos, (topY+displayRowsHeight) - 2);
        g.drawLine(xPos+1, topY, xPos+1, (topY+displayRowsHeight) - 2);
        g.drawLine(xPos-1, topY, xPos+2, topY);
        g.drawLine(xPos-1, (topY+displayRowsHeight)-2, xPos+2, (topY+displayRowsHeight)-2);
        
        // Draw gripper.
        int gripperHeight = displayRowsHeight/rowCount;
        if (gripperHeight < 4) {
            gripperHeight = 4;
        }
        int scrollingRegionHeight = displayRowsHeight - gripperHeight;
        // Pixels per row in thousandths of a pixel. rowCount is at least 2 here, so the divisor is
        // never zero. Example: rows height 100, rowCount 11: the gripper is 9, the region 91,
        // yDisp 9100, and selecting row 10 gives yOff 91, which puts the gripper flush with the
        // bottom.
        int yDisp = 1000*scrollingRegionHeight/(rowCount-1);
        int yOff = yDisp*selectedRow/1000;
        g.setColor(0xffffff);
        g.fillRect(xPos - 1, topY + yOff, 4, gripperHeight - 1);
        
        g.setColor(ColorScheme.blackColor());
        g.drawRect(xPos - 1, topY + yOff, 3, gripperHeight - 1);
        // Narrows the clip to leave out the bar's column, so rows painted afterwards cannot draw
        // over it. That is why the scrollbar is drawn before the rows.
        g.setClip(0, 0, contentWidth-6, totalHeight);
    }
    
    /**
     * Handles when no events exist.
     */
    private void paintNoEvents(Graphics g) {
        String s = null;
        if(listAll) {
            s = "No events";        
        } else {    
            s = ("No events within ").concat((new Integer(settings.daysAhead).toString()));
            s = s.concat( " days");
        }
        g.setColor(midlet.Colors.textColor());
        g.drawString(s, 0, 0, Graphics.TOP|Graphics.LEFT);
        
        // With nothing listed, only the commands that do not need a row remain.
        this.removeCommand(viewCommand);
        this.removeCommand(deleteCommand);
        this.removeCommand(expandCommand);
        this.removeCommand(countdownCommand);
        this.removeCommand(setAlarmCommand);
        this.removeCommand(removeAlarmCommand);
    }

    /**
     * Paints a header item showing the minimal status.
     */
    private void paintHeader(Graphics g, RowData rowEvent, int height) {
        int w = formatter.getContentWidth(this, g);
        int h = formatter.getContentHeight(this, g);
        // Widens the clip so the header can span the full width, then narrows it again for the
        // rows.
        g.setClip(0, 0, w, h);
        
        // paint background
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, w,  height);
        String momento = null;
        if (rowEvent != null) {
            g.setColor(ColorScheme.statusColor(rowEvent.startTime, rowEvent.endTime, rowEvent.allDay));
            momento = formatter.formatDisplayDate(rowEvent.eventDate, rowEvent.allDay, true, true);
        } else {
            g.setColor(midlet.Colors.textColor());
            if (listAll) {
                momento = "List All";
            } else {
                momento = "DaysTo(go)";
            }
        }
        g.drawString(momento, 3, 0, Graphics.TOP|Graphics.LEFT);
        g.setClip(0, 0, w - 6, h);
    }

    /**
     * Repaints the rows recorded in rowPositions,
     * or the whole list at midnight.
     */
    private void paintRowMarkers(Graphics g, int lineHeight) {

        // At midnight every day offset changes. needsReload makes paintRow recompute them.
        // fullRepaint sends paintList down the full path, so this call does not recurse back here.
        if (DateTools.isMidnight()) {
            needsReload = true;
            fullRepaint = true;
            paintList(g);  
            return;
        }
        String buffer = rowPositions;
        int commaPos = buffer.indexOf(",");
        int colonPos = buffer.indexOf(":");
        int startPos = 0;
        // Parses "row,y:" pairs. It stops at the first pair without a comma before its colon. A
        // field that fails to parse becomes 0.
        while (commaPos > -1 && colonPos > -1 && commaPos < colonPos) {

            String row = buffer.substring(startPos, commaPos);
            int rowInt = formatter.parseIntOrDefault(row, 0);
            String position = buffer.substring(commaPos + 1, colonPos);
            int positionInt = formatter.parseIntOrDefault(position, 0);
            paintRow(g, rowInt, positionInt, lineHeight);
            startPos = colonPos + 1;
            commaPos = buffer.indexOf(",", startPos);
            colonPos = buffer.indexOf(":", startPos);
        }
    }

    /**
     * Formats the days offset as text.
     */
    private String formatDaysOffset(Date occurrence, long days, boolean hasTime) {
        String text = null;
        // Example: days -3 gives "3 days past", and days 4 gives "4 days to".
        if (days == -1) {
            text = "1 day past";
        } else if (days < -1) {
            text = (new Long(Math.abs(days)).toString()).concat(" days past");
        } else if (days == 0) {
            if (hasTime) {
                text = formatTimeOffset(occurrence, 1);
            } else {
                text = "Today is";
            }
        } else if (days == 1) {
            text = "1 day to";
        } else {
            text = (new Long(days).toString()).concat(" days to");
        }
        return text;
    }
    
    /**
     * Formats the short string shown in the date box.
     */
    private String formatDaysShort(Date occurrence, long days, boolean hasTime) {
        String text = null;
        if (days != 0) {
            text = (new Long(days).toString());
        } else if (hasTime) {
            text = formatTimeOffset(occurrence, 0);
        } else {
            text = "*";
        }
        return text;
    }
    
    private String formatTimeOffset(Date occurrence, int format) {
        boolean shortFormat = (format == 0);
        
        // The short format doesn't show 'to' etc, only minus.
        boolean isPast = false; 
        String minus = "";
        String to = "to ";
        long offset = formatter.millisFromToday(occurrence);
        // An offset of exactly 0 ms shows "NOW:".
        if (offset == 0) {
            return "NOW:";
        }
        
        // in the past
        if (offset < 0) {
            if (shortFormat) {
                minus = minus.concat("-");
            }
            isPast = true;
            offset = offset * -1;
            to = "past ";
        }
        
        // Adding timezoneOffset makes formatHourMinute show the elapsed offset, not a clock time.
        // t begins with a two-digit hour, and the rest follows.
        String t = formatter.formatHourMinute(new Date(offset + formatter.timezoneOffset()), false);
        String result, hrs;
        // Drops a leading zero. "02" becomes "2".
        if (t.substring(0, 1).equals("0")) {
            hrs = minus.concat(t.substring(1, 2));
        } else {
            hrs = minus.concat(t.substring(0, 2));
        }
        
        // Hours, then the minutes unless it is past by an hour or more.
        if (shortFormat) {
            result = hrs.concat("h");
            if (isPast) {
                // Minutes are kept for past offsets only under two hours in short form ("00" or
                // "01"), and under one hour in long form.
                if (t.substring(0, 2).equals("00") || t.substring(0, 2).equals("01")) {
                    result = result.concat(t.substring(2));
                }
            } else {
                result = result.concat(t.substring(2));
            }

            result = result.concat(",");
        } else {
            result = hrs.concat("h ");
            
            if (isPast) {
                if (t.substring(0, 2).equals("00")) {
                    result = result.concat(t.substring(2)).concat("m ");
                }
            } else {
                result = result.concat(t.substring(2)).concat("m ");
            }
            result = result.concat(to);
        }
        return result;
    }
    
    /**
     * Treats a held key as repeated presses.
     */
    public final void keyRepeated(int keyCode)  {
        // A held key repeats the same step as a press.
        this.keyPressed(keyCode);
    }
    
    public final void keyPressed(int keyCode)  {
        
        // ignores keys entirely until the canvas work on returning has been done.
        if (!ready) {
            return;
        }
        ready = false;
        int gameAction = getGameAction(keyCode);
        
        if (gameAction == Canvas.FIRE) {
            // ready must be true again before this call, because commandAction returns at once
            // while ready is false.
            ready = true;
            commandAction(viewCommand, this);  // select key.
            // commandAction left ready off until the next paint, so keys pressed meanwhile are
            // ignored.
            return;
            
        } else if (gameAction == Canvas.UP) {
            moveUp();
            
        } else if(gameAction == Canvas.DOWN) {
            moveDown();

        } else if(gameAction == Canvas.LEFT) {
            pageUp();
            
        } else if(gameAction == Canvas.RIGHT) {
            pageDown();
            
        // '*' pages up.
        } else if (keyCode == '*') {
            pageUp();
            
        // '#' pages down.
        } else if (keyCode == '#') {
            pageDown();
        
        // '0' clears the + signs and refreshes the list.
        } else if(keyCode == '0') {     
            // Only while the index is idle (state 0). The window is saved with mark -1 so it is
            // restored after the rebuild. State 2 makes run() call rebuildIndex.
            if (index.state == 0) {
                
                this.setCommandListener(null);

                cancelTimer();
                
                index.state = 2;
                index.mode = 3;
                
                index.dirty = true;
                index.count = topRow;
                index.chunkCount = selectedRow;
                index.mark = -1;
                
                midlet.startSyncWait();
                // The list is rebuilt on a new canvas; this one takes no more keys.
                return;
            }
        }
        ready = true;
    }

    public final void pointerPressed(int x, int y) {
        
        // Ignores entirely until the canvas work on returning has been done.
        if (!ready) {
            return;
        }
        
        if (handlePointerOnScrollbar(x, y)) {
            return;
        }
        
        // Ignore in header.
        if (y < lineHeight) {
            return;
        }
        // Subtracts the header line. Example: lineHeight 15, y 50, topRow 4 gives 4 + 3 - 1 = row
        // 6.
        int theRow = topRow + (y/lineHeight);
        theRow--;
        if (theRow > bottomRow) {
            return;
        }

        // Second press on the selected row opens it.
        if (formatter.isRepeatedCall() && selectedRow == theRow) {
            commandAction(viewCommand, this);
            
        } else {
            selectedRow = theRow;
            this.repaint();   
        }
    }
    
    /**
     * Handles touch on the scrollbar.
     */
    private boolean handlePointerOnScrollbar(int x, int y) {
        
        // Left of the scrollbar, or no scrollbar drawn.
        if (scrollbarLeft < 0 || x < this.scrollbarLeft) {
            // scrollbarLeft is -1 when no bar was drawn. paintList resets it before each paint.
            return false;
        }
                
        // Range to scrollbar but missed it.
        if (y >= this.scrollbarBottom || y < this.scrollbarTop) {
            // Taps in the bar's column but above or below it are used up, so they do not select a
            // row.
            return true;
        }
        
        // Whithin the scrollbar.
        int yDisp = scrollbarBottom - scrollbarTop;
        // Integer fixed point in thousandths, so no floating point is needed. Example: rowCount
        // 20, scrollbar height 100, tap 50 pixels down: 1000*50/100 = 500, times 20 = 10000, then
        // /1000 gives row 10. The tap is above scrollbarBottom, so the fraction stays below 1000
        // and the row below rowCount.
        selectedRow = rowCount*(1000*(y - scrollbarTop)/yDisp);
        selectedRow /= 1000;
        
        // Ensure that it is seen.
        if (selectedRow > bottomRow || selectedRow < topRow) {
            // A jump outside the window makes the selected row the top row and redraws everything.
            fullRepaint = true;
            topRow = selectedRow;
            bottomRow = selectedRow;
        }
       
        // for repaint of scrollbar selection.
        this.repaint();
        return true;
    }
    
    /**
     * Moves the selection up one row.
     */
    private void moveUp() {
        if (selectedRow > 0) {
            selectedRow --;
            this.repaint();
            // Paints at once, so the highlight keeps up with held keys.
            this.serviceRepaints();
        }
    }
    
    private void moveDown() {
        if (selectedRow < (rowCount - 1)) {
            selectedRow ++;
            this.repaint();
            this.serviceRepaints();
        }
    }

    /**
     * Pages up.
     */
    private void pageUp() {

        if (topRow > 0) {
            // Example: topRow 10, visibleRows 7 gives topRow 3, and row 3 is selected. At the top,
            // the press only moves the selection to the top row.
            topRow -= visibleRows;
            if (topRow < 0) {
                topRow = 0;
            }

            selectedRow = topRow;
            bottomRow = topRow + visibleRows;
            fullRepaint = true;  // row changes.
            this.repaint();
            this.serviceRepaints();
        } else if (selectedRow != topRow) {
            selectedRow = topRow;
            this.repaint();
            this.serviceRepaints();
        }
    }

    /**
     * Pages down.
     */
    private void pageDown() {
        if (bottomRow < (rowCount - 1)) {
            topRow += visibleRows;
            // The top row is clamped to the last row. The paint loop stops at rowCount - 1.
            if (topRow > rowCount - 1) {
                topRow = rowCount - 1;
            }
            selectedRow = topRow;
            bottomRow = topRow + visibleRows;
            fullRepaint = true;
            this.repaint();
            this.serviceRepaints();
        } else if (selectedRow != bottomRow) {
            selectedRow = bottomRow;
            this.repaint();
            this.serviceRepaints();
        }
    }
    
    /**
     * Cancels the timer and forgets the recorded row positions.
     */
    private void cancelTimer() {
        try {
            this.timer.cancel();
        } catch (Exception ex) {
            Midlet_DaysTo.logLine("*** failed to cancel timer ***");
        }
        // The recorded positions become stale once the list is left.
        rowPositions = "";
    }
    
    /**
     * Handles menu item and softkey presses.
     * The command listener is removed until the next paint.
     */   
    public final void commandAction(Command c, Displayable d) {
        if (!ready) {
            return;
        }
        // The listener and ready stay off until the next paint() restores them. Every branch below
        // that stays on this canvas therefore has to lead to a repaint.
        this.setCommandListener(null);
        // timer may still be null (MIDP1, or no paint yet). cancelTimer catches the resulting
        // exception.
        cancelTimer();  // always cancel the timer
        ready = false;
        
        // Save the selected row.
        index.dirty = true;
        index.count = topRow;
        index.chunkCount = selectedRow;
        index.lastEventDate = DateTools.epoch();
        // Mode 0 makes adjustWindow start fresh on row 1. The branches below set another mode
        // where the position should survive: 1 new, 2 view, 3 delete, -1 alarm.
        index.mode = 0;
        index.mark = -1;
        
        // Top level.
        if (c == newCommand) {
            index.mode = 1;
            midlet.checkStoreAndAdd();
            
        // Applies to selected row.
        } else if (c == viewCommand || c == deleteCommand || c == countdownCommand || c == setAlarmCommand || c == removeAlarmCommand) {
            
            int position = selectedRow;
            
            // Special case if in Shrunk mode and processing the row 0, that merely
            // switches off Shrink overdues mode and shows all.
            if (position == 0 && midlet.ShrinkOverdues && index.countBefore > 1) {
                index.dirty = false;
                midlet.ShrinkOverdues = false;
                midlet.startSyncWait();
                
            // Selected item is a usual day item.
            } else {
                
                // Index position, offset when past events are shrunk.
                if (midlet.ShrinkOverdues && index.countBefore > 1) {
                    index.seekTo(position + index.countBefore - 1);
                } else {
                    index.seekTo(position);    
                }

                // For view.
                if (c == viewCommand) {
                    index.mode = 2;
                    index.lastEventDate = index.itemDate;
                    // mode 2 and lastEventDate let the list return to this event.
                    midlet.openEvent(index.itemIndex, index.itemDate);    
                    
                // For countdown.
                } else if (c == countdownCommand) {

                    // Reset flag.
                    index.dirty = false;
                    
                    // The countdown screen returns through onEventEdited, which restarts the
                    // timer.
                    CountdownCanvas propertiesForm = new CountdownCanvas(
                            midlet,
                            this,
                            index.itemIndex,
                            index.itemDate, 
                            index.itemText,
                            !index.hasTime);
                    
                    midlet.showScreen(propertiesForm);

                // Commits to an alarm
                } else if (c == setAlarmCommand || c == removeAlarmCommand) {
                    
                    // Mode -1 with dirty set and mark -1 makes adjustWindow restore the saved
                    // window when this canvas repaints.
                    index.mode = -1;
                    index.dirty = true;  // start on this position on return
                    if (c == setAlarmCommand) {
                        midlet.mySettings.scheduleAlarm(index.itemIndex, index.itemDate, 0);
                    } else {
                        
                        // This cancels the alarm.
                        midlet.mySettings.scheduleAlarm(-1, null, 0);
                    }
                    
                    // save and repaint to display/remove the alarm bell
                    midlet.mySettings.save();
                    this.repaint();
                    // The timer was cancelled above. This branch stays on this canvas, so the
                    // timer is restarted here.
                    startTimer();  // resume the main timer
                    
                // Delete item.
                } else {
                    index.mode = 3;
                    midlet.openDeleteEvent(index.itemIndex, index.itemDate);
                }
            }
            
        } else if (c == expandCommand) {
            index.dirty = false;

            midlet.ShrinkOverdues = !midlet.ShrinkOverdues;
            midlet.startSyncWait();
            
        // Reverses the listAll flag.
        } else if(c == listAllCommand) {
            
            index.dirty = false;
            // State 1 makes run() rebuild the whole index through resyncAll.
            midlet.myIndex.state = 1;
            midlet.ListAll = !midlet.ListAll;
            midlet.startSyncWait();
            
        } else if(c == settingsCommand) {
            
            index.dirty=false;
            midlet.showSettings();
            
        // sync with DaysTo PC.
        } else if(c == syncCommand) {
            
            index.dirty=false;
            midlet.showMessageThen("", "", false);

        // Clears the + signs and refreshes the list.
        } else if (c == clearPlusCommand) {
            index.dirty = true;
            // State 2 makes run() call rebuildIndex, which clears the + signs.
            index.state = 2;
            midlet.startSyncWait();
            
        } else if(c == helpCommand) {
            index.dirty = false;
            midlet.displayHelp();
            
        // exit
        } else if(c == exitCommand) {
            
            // When listing all, back to standard mode.
            if(listAll) {      
                
                index.dirty = false;
                
                midlet.myIndex.state = 1;
                midlet.ListAll = false;
                midlet.startSyncWait();
                
            // Otherwise Quit the app.
            } else {
                midlet.exitApp(this);
            }
        }
    }
    
    /**
     * Invalidates the cache.
     */
    private void clearRowCache() {
        // run() clears the cache before changing the index, so rows from the old index are never
        // reused.
        rowCache = new Vector();
        cacheStart = -1;
    }
    
    /**
     * Loads the given index position into currentRow,
     * caching up to a screen of neighbouring rows.
     */
    private void loadRow(int rowOffset) {
        
        // The size of the row cache is based on the number of visible rows on form.
        int targetCacheSize = visibleRows;
        
        // easy check - are we inside the cache
        if (rowOffset >= cacheStart && rowOffset < (cacheStart + countRows(rowCache))) {
            this.currentRow = (RowData) rowCache.elementAt(rowOffset - cacheStart);
            return;
        }

        // Move to the row being requested using the index.
        index.seekTo(rowOffset);
        currentRow = buildCurrentRow();

        // easy check - are we one short at the top
        if (rowOffset == cacheStart - 1) {
            rowCache.insertElementAt(currentRow, 0);
            cacheStart = rowOffset;
            // setSize drops rows from the end. Example: a cache of 5..11 (7 rows) gets row 4 and
            // becomes 4..10.
            if (countRows(rowCache) > targetCacheSize) {
                rowCache.setSize(targetCacheSize);
            }
            
        // easy check - are we one short at the bottom
        } else if (rowOffset == cacheStart + countRows(rowCache)) {
            rowCache.addElement(currentRow);
            if (countRows(rowCache) > targetCacheSize) {
                // Drops the top row so the cache keeps its size and stays contiguous.
                rowCache.removeElementAt(0);
                cacheStart++;
            }
            
        // Not next to the cache: start it again.
        } else if (cacheStart != -1) {
            // The row is not next to the cache, so the cache restarts at this row below.
            clearRowCache();
        }
        
        // 1st time
        if (this.cacheStart == -1) {
            rowCache.addElement(currentRow);
            cacheStart = rowOffset;
        }
    }
    
    /**
     * Builds row from current dateindex object.
     */
    private RowData buildCurrentRow() {
        RowData record = new RowData();
        record.index = this.index.itemIndex;
        // startTime holds a day count and endTime a millisecond offset from now. paintRow and
        // ColorScheme read them that way.
        record.startTime = formatter.daysSinceToday(index.itemDate);
        record.endTime = formatter.millisFromToday(index.itemDate);
        record.eventDate = index.itemDate;
        record.title = index.itemText;
        record.allDay = index.hasTime;
        record.done = index.itemDone;
        return record;
    }
    
    /**
     * Provides the count.
     */
    private static int countRows(Vector rows) {
        int count = 0;
        if (rows != null) {
            count = rows.size();
        }
        return count;
    }
    
    /**
     * Shows this list again after the countdown screen.
     */
    public final void onEventEdited(CountdownCanvas eventForm) {
        fullRepaint = true;
        midlet.showScreen(this);
        this.repaint();
        this.serviceRepaints();
        // The timer was cancelled in commandAction and is restarted here.
        startTimer();
    }
    
    /**
     * Callback that updates the display.
     */
    public static void timerTick(EventListCanvas selfForm ) {
        // Runs on the timer's thread every minute.
        selfForm.refreshTitleAndRepaint();
    }
}
