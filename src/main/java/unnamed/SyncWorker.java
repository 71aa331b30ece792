/*
 * Runs one sync session with the desktop program over a stream connection. run connects, sends a
 * sync-time header, and then gathers incoming chunks until a complete reply block arrives, which
 * it then dispatches. A sync-time block is parsed and, if accepted, answered with every local
 * event record. A VCALENDAR block is turned into an EventRecord that is saved, deleted or sent
 * back, and then acknowledged. An export-end block ends the session. readPosition is scan state
 * shared by nextLine and the two parsers, which reset it. Cancellation comes from cancel() or the
 * app's cancel flag and is checked between steps; the outcome goes to app.syncResult.
 */
package unnamed;

import FenlaLor.DaysTo.Midlet_DaysTo;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public final class SyncWorker implements Runnable
{
  private final Midlet_DaysTo app;
  private String address, uid;
  private IcalWriter messageBuilder;
  private OutputStream output;
  private DataInputStream input;
  private StreamConnection connection;
  /**
   * readPosition is nextLine's offset into the reply string being parsed. timeDifference is set by
   * parseSyncTime and then handed to syncEntries.
   */
  private int readPosition, timeDifference;
  /**
   * Set by cancel() or when a read throws; isCancelled also consults the app's own cancel flag.
   */
  private boolean cancelled;
  /**
   * Limits run to a single recursive restart of the whole session.
   */
  private boolean retried;

  public SyncWorker (Midlet_DaysTo xmidlet, String xaddress, String xuid)
  {
    uid = "";
    output = null;
    input = null;
    connection = null;
    cancelled = false;
    retried = false;
    app = xmidlet;
    address = xaddress;
    uid = xuid;
    cancelled = false;
    messageBuilder = new IcalWriter (app);
  }

  public final void run()
  {
    /* status codes: 0 ok, 2 error, 3 incompatible time, 4 no response, 5 cancelled */
    int status = Midlet_DaysTo.SYNC_OK;
    boolean finished = false;
    boolean freshList = false;
    boolean firstRead = true; /* only the first read of the session gives up after a pause */

    if (!isCancelled() && connect())
    {
      // An empty index at the start means the list is rebuilt from scratch at the end, instead of
      // saving chunks.
      freshList = app.myIndex.totalCount == 0;

      app.myIndex.chunkCount = 0;

      sendHeader();

      while (!finished && !isCancelled())
      {
        String responseMessage = "";

        do
        {
          // A reply split across several reads is reassembled here, until it contains an end
          // marker or readChunk returns a sentinel. Only the first read waits with a limit, so
          // "*END:WAIT-RETRY*" can only arrive alone, which is why equals is used for it.
          responseMessage += readChunk (firstRead);
          firstRead = false;
        }
        while (!isCancelled() &&
               responseMessage.indexOf ("END:D2W-EXPORT-END") == -1 &&
               responseMessage.indexOf ("END:VCALENDAR") == -1 &&
               responseMessage.indexOf ("END:D2W-SYNC-TIME") == -1 &&
               !responseMessage.endsWith ("*END:WAIT-TIMEOUT*") &&
               !responseMessage.equals ("*END:WAIT-RETRY*"));

        if (isCancelled())
          break;

        if (responseMessage.endsWith ("*END:WAIT-TIMEOUT*"))
        {
          // A read exception counts as a cancel, so the cancel footer is sent and status becomes
          // 5. It may follow part of a reply, which is dropped.
          cancelled = true;
          break;
        }
        // Leaves the loop with finished still false, which leads to the single retry below.
        if (responseMessage.equals ("*END:WAIT-RETRY*"))
          break;

        if (responseMessage.indexOf ("END:D2W-SYNC-TIME") > -1)
        {
          // This call also sets timeDifference, which syncEntries sends back.
          status = parseSyncTime (responseMessage);
          if (status == Midlet_DaysTo.SYNC_OK)
            syncEntries (timeDifference);
          else
            finished = true;
        }
        else if (responseMessage.indexOf ("END:D2W-EXPORT-END") > -1)
        {
          finished = true;
        }
        else if (responseMessage.indexOf ("END:VCALENDAR") > -1)
        {
          // Handles one calendar block and replies to it; the loop then waits for the next block.
          parseCalendar (responseMessage);
        }

        if (finished || isCancelled())
          break;

      } /* end do next responseMessage */

      // The cancel footer is written even though the session is cancelled, because sendLineIf and
      // flushOutput are forced here.
      if (isCancelled())
        sendFooter();

      closeStreams();

      // Example: the first pass ends on WAIT-RETRY, so retried becomes true and run reconnects. If
      // the second pass also ends unfinished, SYNC_INCOMPLETE is reported. The return stops the
      // first pass from reporting a second result.
      if (!finished && !retried && !isCancelled())
      {
        retried = true;
        run(); /* loop back and try again */
        return;
      }
      else if (isCancelled())
      {
        status = Midlet_DaysTo.SYNC_CANCELLED;
      }
      else if (!finished)
      {
        status = Midlet_DaysTo.SYNC_INCOMPLETE;
      }
      else
      {
        // The address and uid are recorded only after a session that reached a finished reply.
        app.mySettings.pushSlot (address, uid);
      }

      if (freshList)
      {
        app.updateWaitScreen ("Creating list...", false);
        app.myIndex.rebuildIndex();
      }
      else
        app.myIndex.saveChunks (0);

      app.syncResult (status, "");

      return;
    } /* end if !isCancelled */

    // Reached when connecting failed or the session was cancelled before it began.
    closeStreams();
    // A Stop that came before the session began ends it as cancelled too, so the wait screen
    // does not stay.
    if (isCancelled())
      app.syncResult (Midlet_DaysTo.SYNC_CANCELLED, "");
  }

  /**
   * Polls available() until some bytes arrive and returns what a single read gives; the error flag
   * here means "data read" and ends the loop. If cancelled with nothing read, it returns "". With
   * longWait it returns the retry sentinel after 15000 ms of silence. Any exception gives the
   * timeout sentinel.
   */
  private String readChunk (boolean longWait)
  {
    int available = 0;
    boolean error = false;
    String result = "";

    long ms = (new Date()).getTime();
    long silence = 0;

    try
    {
      while (!error && !isCancelled())
      {
        if (longWait)
        {
          silence = (new Date()).getTime();
          if (silence - ms > 15000)
            return ("*END:WAIT-RETRY*");
        }

        available = input.available();
        if (available > 0)
        {
          byte[] rawData = new byte[available];
          int byteCount = input.read (rawData);
          if (byteCount > -1)
          {
            result = new String (rawData, 0, byteCount);
            error = true;
          }
        }
      }
    }
    catch (Exception e)
    {
      result = "*END:WAIT-TIMEOUT*";
    }

    return result;
  }

  private boolean connect()
  {
    boolean connected = false;
    int attempts = 0;

    // Up to three attempts. After three failures the help text is shown through
    // displayHelpBtoothSync and false is returned.
    while (!connected && attempts < 3)
    {
      attempts++;
      try
      {
        connection = (StreamConnection) Connector.open (address,
					      Connector.READ_WRITE);
        input = connection.openDataInputStream();
        output = connection.openOutputStream();

        connected = true;
      }
      catch (IOException ioe)
      {
        connected = false;
      }
      catch (Exception e)
      {
        connected = false;
      }
    }
    if (!connected)
    {
      String msg = "Cannot connect to DaysTo(win) on your PC.";
      msg += "\n\nDaysTo(win) on your PC contains help pages explaining how to synchronize with DaysTo(go) on your mobile.";
      msg += "\n\nIf you do not have DaysTo(win) on your PC, visit our website for download details:\nhttp://vendor.example";
      app.displayHelpBtoothSync (msg, null);
    }

    return connected;
  }

  /**
   * Closes input, then output, then the connection. The first failure returns false without
   * closing the rest.
   */
  private boolean closeStreams()
  {
    try
    {
      if (input != null)
        input.close();
    }
    catch (Exception e)
    {
      return false;
    }

    try
    {
      if (output != null)
        output.close();
    }
    catch (Exception e)
    {
      return false;
    }

    try
    {
      if (connection != null)
        connection.close();
    }
    catch (Exception e)
    {
      return false;
    }

    return true;
  }

  /**
   * pretend lets the cancel footer be flushed while the session is cancelled; otherwise a
   * cancelled session skips the flush.
   */
  private boolean flushOutput (boolean pretend)
  {
    byte[] nil;
    nil = new byte[1];
    nil[0] = 0;
    if (!isCancelled() || pretend)
    {
      try
      {
        if (output != null)
          output.flush();
        return true;
      }
      catch (IOException e)
      {
        return false;
      }
    }
    return true;
  }

  private void sendHeader()
  {
    sendLine (messageBuilder.syncTimeBlock());
    flushOutput (false);
  }

  private void sendFooter()
  {
    String result = messageBuilder.syncCancelBlock();
    sendLineIf (result, true);
    flushOutput (true);
  }

  private void sendLine (String s)
  {
    sendLineIf (s, false);
  }
  /**
   * forced bypasses the cancel check; only sendFooter passes true.
   */
  private void sendLineIf (String s, boolean forced)
  {
    if (!isCancelled() || forced)
      writeBytes (s);
  }

  private boolean writeBytes (String s)
  {
    try
    {
      output.write (s.getBytes());
    }
    catch (IOException e)
    {
      System.out.println ("Failed to print data");
      System.out.println ("IOException: " + e.getMessage());
      return false;
    }
    return true;
  }

  /**
   * Sends a data header carrying the time difference, then one block per stored record in load
   * order, with a progress line such as "Sync: 3 of 10", then an end block and a flush. After a
   * cancel the loop stops, and sendLine writes nothing, so the end block is skipped too.
   */
  private void syncEntries (int xtimeDiff)
  {
    EventRecord recordStore = new EventRecord (app);
    recordStore.openStore (false);
    recordStore.loadRecords ("");
    int recCount = recordStore.getRecordCount();

    String sendCardMessage = messageBuilder.syncDataBlock (xtimeDiff);
    sendLine (sendCardMessage);

    for (int i = 0; i < recCount && !isCancelled(); i++)
    {
      String msg = "Sync: " + (new Integer (i + 1)).toString();
      msg += " of " + (new Integer (recCount)).toString();
      app.updateWaitScreen (msg, false);
      // The cursor is advanced before each record is read, so it starts before the first record.
      recordStore.moveNext();
      sendCardMessage = messageBuilder.syncBlock (recordStore);
      sendLine (sendCardMessage);
    }

    sendCardMessage = messageBuilder.syncDataEnd();
    sendLine (sendCardMessage);
    recordStore.closeStore();
    flushOutput (false);
  }

  /**
   * Re-reads the stored record by the recordId that parseUidLine set, and sends it back as a full
   * calendar block. The second argument is shown on the wait screen before the description;
   * parseCalendar passes the period character from the method line.
   */
  private void sendSummary (EventRecord eventRec, String eventUid)
  {
    eventRec.openStore (false);
    eventRec.readRecord (eventRec.recordId, true);
    eventRec.closeStore();

    app.updateWaitScreen ("Sync:\n" + eventUid + " " + eventRec.description, false);

    String sendCardMessage = messageBuilder.calendarBegin();
    sendLine (sendCardMessage);
    sendCardMessage = messageBuilder.eventBlock (eventRec);
    sendLine (sendCardMessage);
    sendCardMessage = messageBuilder.calendarEnd();
    sendLine (sendCardMessage);
    flushOutput (false);
  }

  /**
   * The flag tells the confirm block whether the received calendar was complete.
   */
  private void sendEvent (EventRecord eventRec, boolean sendEvent)
  {
    String sendCardMessage = messageBuilder.confirmBlock (eventRec, sendEvent);
    sendLine (sendCardMessage);
    flushOutput (false);
  }

  /**
   * Lines before BEGIN:D2W-SYNC-TIME are ignored, and keys are matched in upper case. The status
   * starts as SYNC_INCOMPLETE, and reaching END with no status line reports SYNC_OK. Example:
   * "X-D2W-SYNC-STATUS:OK" gives SYNC_OK, while any value other than OK or INCOMPATIBLE-TIME gives
   * SYNC_INCOMPATIBLE_VERSION.
   */
  private int parseSyncTime (String rawData)
  {
    boolean inData = false;
    int syncStatus = Midlet_DaysTo.SYNC_INCOMPLETE; /* no response */
    String line;
    byte[] c = {13, 10};
    String crlf = new String (c);
    rawData += crlf;
    rawData += crlf; /* Too lazy to check in nextLine */
    app.showWaitScreen ("Sync: In progress...", -1, "Stop", Midlet_DaysTo.NEXT_SENDALL_MENU, false, false);

    readPosition = 0;
    while (true)
    {
      line = nextLine (rawData);
      // Once no CRLF remains, nextLine moves readPosition past the end, which ends the loop. The
      // blank lines from the appended CRLFs are skipped.
      if (readPosition > rawData.length())
        break;

      line = line.trim();
      if (line.equals (""))
        continue;
      String lc = line.toUpperCase();

      if (lc.startsWith ("BEGIN:D2W-SYNC-TIME"))
      {
        inData = true;
        continue;
      }
      else if (!inData) /* not interested in anything else till data begins */
      {
        continue;
      }
      else
        if (lc.startsWith ("X-D2W-SYNC-STATUS:"))
        {
          String value = valueAfterColon (line);

          if (value.equals ("INCOMPATIBLE-TIME"))
          {
            syncStatus = Midlet_DaysTo.SYNC_INCOMPATIBLE_TIME;
          }
          else if (value.equals ("OK"))
          {
            syncStatus = Midlet_DaysTo.SYNC_OK;
          }
          else
          { /* any other status value is an error */
            syncStatus = Midlet_DaysTo.SYNC_INCOMPATIBLE_VERSION;
          }
        }
        else
          if (lc.startsWith ("X-D2W-TIME-DIFF:"))
          {
            String value = valueAfterColon (line);
            // A value that cannot be parsed gives a difference of 0.
            timeDifference = app.AdwFunc.parseIntOrDefault (value, 0);
          }
          else
            if (lc.startsWith ("END:D2W-SYNC-TIME"))
            {
              if (syncStatus == Midlet_DaysTo.SYNC_INCOMPLETE)   /* No sync status received so far, report success */
                syncStatus = Midlet_DaysTo.SYNC_OK;
            }

    } /* end while */

    return syncStatus;
  }

  /**
   * Reads one VCALENDAR reply into a new EventRecord. Keys are matched on the upper-cased line,
   * but values are taken from the original line. END:VCALENDAR marks the card finished.
   * Afterwards, CANCEL removes the stored event, REQUEST sends the stored event back, and a
   * finished card of any other method is saved. Each call ends with one reply: a summary for
   * REQUEST, a confirm otherwise.
   */
  private void parseCalendar (String rawData)
  {
    boolean vcalSection = false, inData = false;
    EventRecord eventRec = null;

    String line;
    boolean cardFinished = false;
    String period = "";
    String exceptions = "";
    String cmethod = "";
    byte[] c = {13, 10};
    String crlf = new String (c);
    rawData += crlf;
    rawData += crlf; /* Too lazy to check in nextLine */

    eventRec = new EventRecord (app);
    eventRec.reset();
    readPosition = 0;
    while (true)
    {
      line = nextLine (rawData);
      if (readPosition > rawData.length())
        break;

      line = line.trim();

      if (line.equals ("")) continue;
      String lc = line.toUpperCase();

      if (lc.startsWith ("BEGIN:VCALENDAR"))
      {
        vcalSection = true;
        continue;
      }
      else
      if (!vcalSection) /* not interested in anything else till data begins */
      {
        continue;
      }
      else
      if (lc.startsWith ("VERSION:")) /* ditto */
      {
        continue;
      }
      else
      if (lc.startsWith ("X-D2W-METHOD:"))
      {
        String value = valueAfterColon (line);
        /* "REQUEST" followed by one character: keep that character as the period */
        cmethod = value;
        // Example: "REQUESTA" gives period "A" and cmethod "REQUEST". A plain "REQUEST" has length
        // 7 and is left as it is, with an empty period.
        if (cmethod.length() == 8 && cmethod.substring (0, 7).equals ("REQUEST"))
        {
          period = cmethod.substring (7);
          cmethod = "REQUEST";
        }
        continue;
      }
      else
      if (lc.startsWith ("END:VCALENDAR"))
      {
        vcalSection = false;
        cardFinished = true;
        continue;
      }
      else
      if (lc.startsWith ("BEGIN:VEVENT"))
      {
        inData = true;
        continue;
      }
      else
      if (!inData)
      {
        continue;
      }
      else
      if (lc.startsWith ("END:VEVENT"))
      {
        inData = false;
        continue;
      }

      /* After this line we are assuming we are in the data
       * unless otherwise specified - no "else" or "continue", just "if"
       */

      if (lc.startsWith ("UID:"))
      {
        String value = valueAfterColon (line);
          /* now need to read "D2G-" or "D2WID-" from start, and
           * record ID or UID timestamp after hyphen
           */
        if (!parseUidLine (value, eventRec)) break;
        continue;
      }

      if (lc.startsWith ("DTSTART:"))
      {
        String value = valueAfterColon (line);
        eventRec.setStartDate (app.AdwFunc.parseIsoDate (value));
        // A value of the form YYYYMMDDThhmmss has 'T' at index 8; only such timed values set
        // hasEndDate.
        if (value.indexOf ("T") == 8)
          eventRec.setHasEndDate (true);
        continue;
      }

      if (lc.startsWith ("X-D2G-VIEWFROM:"))
      {
        String value = valueAfterColon (line);
        eventRec.setCurrentDate (app.AdwFunc.parseIsoDate (value));
        continue;
      }

      if (lc.startsWith ("X-D2G-PRIORWARN:"))
      {
        String value = valueAfterColon (line);
        // Only the first character of the value is stored; DEFAULT maps to "D".
        if (value.equals("DEFAULT"))
          eventRec.frequency = "D";
        else
          eventRec.frequency = value.substring (0, 1);
        continue;
      }

      if (lc.startsWith ("X-D2G-AUTODELETE:"))
      {
        String value = valueAfterColon (line);
        eventRec.deleteMode = value.substring (0, 1);
        continue;
      }

      if (lc.startsWith ("SUMMARY:"))
      {
        String value = valueAfterColon (line);
        // Brackets are replaced with braces because '[' separates entries in the stored date lists
        // built below.
        value = value.replace ('[', '{');
        value = value.replace (']', '}');
        eventRec.description = value;
        continue;
      }

      if (lc.startsWith ("X-D2G-SUMMARY-UTF8:"))
      {
        String value = valueAfterColon (line);
          /* summary sent as a hex string */
        value = app.AdwFunc.fromHex (value);
        eventRec.description = new String (value);
        continue;
      }

      if (lc.startsWith ("LAST-MODIFIED:"))
      {
        String value = valueAfterColon (line);
        eventRec.setLastModified (app.AdwFunc.parseIsoDate (value));
        continue;
      }

      if (lc.startsWith ("X-D2G-EVENTMAP1:"))
      {
        String value = valueAfterColon (line);
        // The map arrives as binary digits, packed eight to a byte by toBytes.
        byte[] mapNow = toBytes(value);
        eventRec.setType (1);
        eventRec.rawData = mapNow;
        continue;
      }

      if (lc.startsWith ("X-D2G-EVENTMAP2:"))
      {
        String value = valueAfterColon (line);
        eventRec.setType (2);
        eventRec.bitPattern = value;
        continue;
      }

      if (lc.startsWith ("X-D2G-SUMMARY-EXCEPTION:"))
      {
        String value = valueAfterColon (line);
        // The value is an eight-character date, then text after '='. For example, "YYYYMMDD=Party"
        // is stored as "YYYYMMDDParty". Shorter values, or values with no '=', are skipped.
        if (value.length() > 8)
        {
          String editDate = value.substring (0, 8);
          int xp = value.indexOf ("=");
          if (xp > -1)
          {
            value = value.substring (xp + 1);
            value = value.replace ('[', '{');
            value = value.replace (']', '}');
            eventRec.addDeletedDate (editDate + value);
          }
        }
        continue;
      }

      if (lc.startsWith ("RRULE:"))
      {
        String value = valueAfterColon (line);
        parseRecurrence (eventRec, value);
        continue;
      }

      if (lc.startsWith ("EXDATE:"))
      {
        String value = valueAfterColon (line);
          /* applied after the event record has been saved */
        exceptions = value;
        continue;
      }

      if (lc.startsWith ("RDATE:"))
      {
        String value = valueAfterColon (line);
        /* rescheduled dates stored as "[date[date[" */
        eventRec.rescheduledDates = "[" + value.replace (',', '[') + "[";
        continue;
      }

    } /*end processing this event record*/

    // Uses the recordId from the UID line: the stored event is read, updated and reloaded into the
    // index. This happens only if the store opens.
    if (cmethod.equals ("CANCEL"))
    { /* cancel received: delete the stored event */
      if (eventRec.openStore(false))
      {
        eventRec.readRecord(eventRec.recordId, true);
        eventRec.closeStore();
        app.updateWaitScreen("Sync:\nX " + eventRec.description,false);
        eventRec.update(true, false);
        app.myIndex.loadFrom(eventRec.recordId, DateTools.epoch());
      }
    }
    else
    if (cardFinished && !cmethod.equals ("REQUEST"))
    { /* event received: save it */
      app.updateWaitScreen("Sync:\n< " + eventRec.description,false);
      // The record is advanced to its start date before it is saved and added to the index.
      eventRec.advanceTo(eventRec.startDate);
      eventRec.save(false);
      parseExdates (eventRec, exceptions);
      app.myIndex.applyEvents (eventRec);
    }

    if (cmethod.equals ("REQUEST"))
    {
      sendSummary (eventRec, period);
    }
    else
    {
      sendEvent(eventRec, cardFinished);
    }

  }

  /**
   * The first token sets the period type: YD gives 0, MD gives 1, W gives 3 and D gives 4. The
   * digits after the letters become everyN, which falls back to 1 if they cannot be parsed.
   * Example: "MD2 #5 LD" gives periodType 1, then 2 through LD, with everyN 2 and repeatCount 5.
   * Any other token leaves periodType and everyN unchanged.
   */
  private void parseRecurrence(EventRecord event, String rule)
  {
    String everyN = null; /* the digits after the period letters */
    rule.trim();
    rule.toUpperCase();
    String token = app.AdwFunc.takeToken (rule, " ");
    rule = app.AdwFunc.rest;
    if (token.startsWith ("YD"))
    {
      event.periodType = 0;
      everyN = token.substring (2);          /* cut off 2 postions */
    }
    else
    if (token.startsWith ("MD"))
    {
      event.periodType = 1;
      everyN = token.substring (2);          /* cut off 2 postions */
    }
    else
    if (token.startsWith ("W"))
    {
      event.periodType = 3;
      everyN = token.substring (1);
    }
    else
    if (token.startsWith ("D"))
    {
      event.periodType = 4;
      everyN = token.substring (1);
    }
    // Reset before the modifiers are parsed, so a rule without #n ends up open-ended.
    event.repeatCount = -1;          /* default */
    parseModifiers(event, rule);
    if (everyN != null) event.everyN = app.AdwFunc.parseIntOrDefault (everyN, 1);
  }


  private void parseModifiers(EventRecord event, String rule)
  {
    /* parse repeat count eg #5, and LD (last day of month) */
    int i = 0;
    String mod = "";
    // Takes one space-separated token at a time, with the remainder read back from AdwFunc.rest.
    // The loop runs at least once and at most 100 times. Example: "#0" gives -1 and "#1500" is
    // capped at 999. LD only turns the monthly type 1 into 2.
    do
    {
      mod = app.AdwFunc.takeToken (rule, " ");
      rule = app.AdwFunc.rest;
      i++;
      if (isHashValue (mod))
      {
        event.repeatCount = app.AdwFunc.parseIntOrDefault (mod.substring (1),0);
        if (event.repeatCount == 0) event.repeatCount = -1; /* #0 is an open-ended repeat */
        if (event.repeatCount > 999) event.repeatCount = 999;
      }
      else
      if (mod.trim().equals ("LD") && event.periodType == 1)
      {
        event.periodType = 2;
      }
    }
    while (rule.length() > 0 && i < 100); /* safety limit */
  }

  /**
   * The trailing comma makes sure the last entry is split off as a token. Each valid ISO date
   * becomes prevDate and triggers update(false, false), unless "[" plus its first eight characters
   * already appears in rescheduledDates.
   */
  private void parseExdates (EventRecord event, String exdateList)
  {
    exdateList = exdateList.trim();
    if (!exdateList.endsWith (","))
      exdateList = exdateList + ",";
    while (exdateList.length() > 0)
    {
      String exdate = app.AdwFunc.takeToken (exdateList, ",");
      exdateList = app.AdwFunc.rest;
      exdate = exdate.trim();
      if (app.AdwFunc.isIsoDateString (exdate))
      {
        event.prevDate = app.AdwFunc.parseIsoDate (exdate);
        exdate = exdate.substring (0, 8);
        exdate = "[" + exdate;
        if (event.rescheduledDates.indexOf (exdate) == -1)
          event.update (false, false);
      }
    }
  }

  /**
   * "D2G-" with '-' nine characters from the end: the last eight characters are a hex record ID,
   * and the timestamp becomes -1. Example: "D2G-9-0000001A" gives recordId 26. "D2WID-" is
   * followed by a decimal timestamp, and recordId becomes -1. Values shorter than 8 characters, or
   * with any other prefix, return false.
   */
  private static boolean parseUidLine (String uidLine, EventRecord event)
  {
    boolean ok = true;
    /* "D2G-9-XXXXXXXX" */
    if (uidLine.length() >= 8)
    {
      if (uidLine.startsWith ("D2G-") &&
          uidLine.substring (uidLine.length() - 9, uidLine.length() - 8).equals ("-"))
      {
        event.recordId = Integer.parseInt (uidLine.substring (uidLine.length() - 8), 16);
        event.timestamp = -1;
      }
      else
      if (uidLine.startsWith ("D2WID-"))
      { /* timestamp after the dash */
        String uid = uidLine.substring (6);
        event.recordId = -1;
        event.timestamp = Integer.parseInt (uid);
      }
      else
        ok = false;
    }
    else
      ok = false;
    return ok;
  }

  /**
   * Returns the trimmed text after the first colon that has no backslash directly before it, or ""
   * if there is none. Example: "A\:B:C" gives "C".
   */
  private static String valueAfterColon (String s)
  {
    String value = "";
    int colon;
    int nextPos = 0;
    String Backslash = new String ("\\");
    do
    {
      colon = s.indexOf (":", nextPos);
      if (colon > -1)
      {
        if (s.substring (colon - 1, colon).equals (Backslash))
        {
          nextPos = colon + 1;
          colon = -99; /* escaped colon, keep searching */
        }
        else
        {
          value = s.substring (colon + 1);
          value = value.trim();
        }
      }
    }
    while (colon == -99);
    return value;
  }

  /**
   * Returns the text from readPosition up to the next CRLF and moves past the CRLF. Without a CRLF
   * it returns the rest and sets readPosition to length + 2, which the callers treat as the end.
   */
  private String nextLine (String data)
  {
    String lineText;
    byte[] c = {13, 10};
    int nextBreak = data.indexOf (new String (c), readPosition);
    if (nextBreak == -1)
    {
      lineText = data.substring (readPosition);
      readPosition = data.length() + 2; /* go past end to get out of loop */
    }
    else
    {
      lineText = data.substring (readPosition, nextBreak);
      readPosition = nextBreak + 2;
    }
    return lineText;
  }

  private boolean isHashValue (String s)
  {
    /* as in #9999 for recurrence count */
    boolean isHash = false;
    if (s.startsWith ("#") && s.length() > 1)
    {
      isHash = DateTools.isNumeric(s.substring (1));
    }
    return isHash;
  }

  private boolean isCancelled()
  {
    boolean isCancelled = cancelled;
    if (!isCancelled)
    {
      isCancelled = app.isCancelSend();
    }
    return isCancelled;
  }

  public final void cancel()
  {
    cancelled = true;
  }

  /* each group of 8 binary digits becomes one byte */
  private static byte[] toBytes(String sBitPattern) {
    // Trailing digits beyond a multiple of eight are dropped. For example, "0000000111" gives one
    // byte of value 1, and "11111111" gives 255, which becomes -1 once cast to byte.
    int len = sBitPattern.length();
    len /= 8;
    byte[] bitPattern = new byte[len];

    int b = 0;
    int i = 0;
    while (i < len)
      {
        String piece = sBitPattern.substring(b, b + 8);
        bitPattern[i++] = (byte) Integer.parseInt (piece, 2);
        b += 8;
      }
    return bitPattern;
  }
}
