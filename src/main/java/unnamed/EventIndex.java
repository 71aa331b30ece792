/*
 * Keeps a day-sorted index of event occurrences in the record store "D2GoIndex". Record 1 holds a
 * status flag, the day the index was built and the total entry count. Each later record holds one
 * chunk: a string of fixed-length entries for a band of days counted from today, so a stored index
 * is reused only on the day saved in startDate. resyncAll builds the index from the event store,
 * refresh and applyEvents replace one event's entries, rebuildIndex prunes entries that are no
 * longer due, and seekTo decodes the entry at a global position into the public item fields.
 * Chunks stay in memory until 200 entries exist; after that, loadChunk and saveChunk go straight
 * to the record store. Any state other than 0 is saved as busy, so an update that is cut off is
 * reset by the next checkIndex.
 */
package unnamed;

import FenlaLor.DaysTo.Midlet_DaysTo;

import java.util.Date;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class EventIndex
{
    /**
     * Owning midlet, used for error display, progress updates, listing cancellation and the
     * ListAll switch.
     */
    private final Midlet_DaysTo oneInstance;
    private final DateTools dateCodec;
    private final SettingsStore settings;

    /**
     * Checked by the long scans between chunks, records and occurrences; a scan that stops on it
     * leaves state 4.
     */
    public boolean cancelled;
    /**
     * When true, a full single-event scan gives due entries the flag N instead of Y; applyEvents
     * clears it afterwards.
     */
    public boolean suppressDone;
    /**
     * Day the index was built; saved in the counter record and compared with today to decide
     * whether the stored index can be reused.
     */
    public Date startDate;
    /**
     * Saved as N only when 0 and as Y otherwise; loadCounters turns a stored N from today into 3,
     * and cancelled scans leave 4.
     */
    public int state;
    /**
     * Event record id queued by setPending and consumed by refresh; -1 when nothing is queued.
     */
    public int pendingDay;
    public int totalCount;
    /**
     * Entries dated before today, which are the entries in chunks below the one holding day 0.
     */
    public int countBefore;
    /**
     * In-memory chunk copies, indexed as by chunkIndexOf; a null slot has not been read yet, and
     * an empty chunk is the single character *.
     */
    private StringBuffer[] chunks;
    /**
     * Entries per chunk, kept in step by countAdded, countRemoved and recountChunks; readEventAt
     * walks it to map a global position to a chunk.
     */
    private int[] chunkCounts;
    /**
     * True while chunks live in the chunks array; false after expandChunks, when loadChunk and
     * saveChunk use the record store directly.
     */
    private boolean cacheLoaded;
    /**
     * Working buffer filled by loadChunk and stored by saveChunk; in cached mode it is the same
     * object as the array slot, so edits change the cache at once.
     */
    private StringBuffer currentChunk;
    /**
     * Representative day of the chunk open for reading, or 99999 when the index holds nothing.
     */
    private long currentDay;
    /**
     * Global positions, counted from 0 across all chunks in order, of the first and last entries
     * in currentDay's chunk.
     */
    private int rangeStart;
    private int rangeEnd;
    /**
     * True only while resyncAll scans; it makes setPending do nothing and lets scanReader skip
     * expired auto-delete events.
     */
    private boolean scanning;

    
    /**
     * parseEvent fills these item fields from the entry it last decoded; seekTo relies on it to
     * expose the entry at a position.
     */
    public int itemIndex;      
    public Date itemDate;     
    public boolean hasTime;  
    public String itemText; 
    /**
     * Frequency character of the decoded entry, passed to isDueBy when pruning.
     */
    private String itemCode;
    public boolean itemDone;
    /**
     * Chunk index of the event's next indexed occurrence, or 99999 when the entry stores xx or no
     * rank; removeFromDay follows it.
     */
    private int itemRank;

    public boolean dirty;

    public int count;
    public int chunkCount;

    /**
     * Date that mode 2 of updateMark compares each insertion against.
     */
    public Date lastEventDate;

    /**
     * Only 1 and 2 make updateMark record a position in mark.
     */
    public int mode;
    private RecordStore recordStore;
    /**
     * Global position recorded by updateMark for an inserted entry, or -1 when none is recorded.
     */
    public int mark;

    public EventIndex(Midlet_DaysTo midlet)
    {
        this.dirty = false;
        this.cancelled = false;

        this.count = 0;
        this.chunkCount = 0;

        this.lastEventDate = null;

        this.mode = 0;
        this.mark = -1;
        this.suppressDone = false;
        this.pendingDay = -1;
        this.totalCount = 0;
        this.countBefore = 0;
        // Start in cached mode; the chunk slots themselves are created later by checkIndex or
        // deleteStore.
        this.cacheLoaded = true;
        this.currentDay = 0L;

        this.rangeStart = 0;
        this.rangeEnd = 0;
        this.scanning = false;

        this.oneInstance = midlet;
        this.dateCodec = midlet.AdwFunc;
        this.settings = midlet.mySettings;

        // checkIndex overwrites this before deciding whether to rebuild.
        this.state = 3; 

        this.startDate = new Date();

        openStore();
    }

    /**
     * Opens or creates the index store; on failure it shows an error and returns false.
     */
    private boolean openStore()
    {
        boolean ok = true;
        try
        {
            recordStore = RecordStore.openRecordStore("D2GoIndex", true);
        }
        catch (RecordStoreException e)
        {
            oneInstance.showError(e, "Cannot open settings record store.");
            ok = false;
        }
        return ok;
    }

    /**
     * Applies the event queued by setPending: if its record can still be read, its entries are
     * replaced by a fresh scan, otherwise they are only removed.
     */
    public final void refresh()
    {
        int nDay = pendingDay;
        pendingDay = -1;
        boolean loadIt = true;
        EventRecord ed;
        loadIt = (ed = new EventRecord(oneInstance)).openStore(true);
        if (ed.readRecord(nDay, false)) {
            applyEvents(ed);
        } else {
            loadFrom(nDay, DateTools.epoch());
        }
        // The event store is closed only if this call opened it.
        if (loadIt) {
            ed.closeStore();
        }
        // In cached mode the chunks live only in memory until they are written here. Otherwise
        // saveChunks only stores the counters, which clears the busy flag that setPending left.
        saveChunks(0);
    }

    /**
     * Replaces every entry of the given event: old entries are removed by following their rank
     * chain, then a full scan adds new ones flagged Y. The state is saved as busy for the duration
     * and then restored.
     */
    public final void applyEvents(EventRecord ed)
    {
        int state1 = state;
        state = 1;
        saveCounters();
        cancelled = false;
        loadFrom(ed.recordId, DateTools.epoch());
        scanReader(ed, true);
        findFirstNonEmpty();
        state = state1;
        saveCounters();
        pendingDay = -1;
        suppressDone = false;
    }

    /**
     * Prepares the index at start-up. The store must hold one counter record plus one record per
     * chunk; any other count, including an empty store, skips the counters and leaves state 1.
     * Only a counter record saved clean on today's date leads on to rebuildIndex.
     */
    public final void checkIndex()
    {
        int nCnt = 0;
        cancelled = false;
        allocateChunks();

        try
        {
            nCnt = recordStore.getNumRecords();
        }
        catch (RecordStoreException e)
        {
            oneInstance.showError(e, "Cannot read index from record store.");
        }

        // Example: daysAhead 30 gives 16 chunks, so 17 records are expected.
        if ((nCnt == 14 + settings.daysAhead / 10) && (nCnt != 0)) {
            loadCounters();
        } else {
            state = 1;
        }

        if (state == 3) {
            rebuildIndex();
        }
    }

    public final void rebuildIndex()
    {
        cancelled = false;
        state = 1;
        saveCounters();
        oneInstance.setWaitState(totalCount);
        boolean dChanged = false;
        int nDone = 0;
        int nDay = 0;
        // A day far past the range maps to the last chunk, so the loop covers chunk 0 through
        // lastChunk.
        int nHi = chunkIndexOf(9999L);

        do {
            long nDayCng = chunkToDay(nDay);
            
            if (loadChunk(nDayCng)) {
                
                int nRecLen = chunkRecordLength(nDayCng);
                
                // A chunk holding only * yields 0 entries, since one character is shorter than any
                // entry length.
                int nRecCnt = currentChunk.length() / nRecLen;       
                
                dChanged = false;
                
                // Entries are visited from the end so that deleting one does not shift those still
                // to be visited.
                for (int position = nRecCnt; position > 0; position--) {
                    nDone++;
                    oneInstance.setWaitValue(nDone);
                    // i is the flag character ending the entry; i - 1 is its frequency character.
                    int i = position * nRecLen - 1;
                    
                    if (currentChunk.charAt(i) == 'Y') {
                        
                        currentChunk.setCharAt(i, 'N');
                        dChanged = true;
                    }
                    
                    // Entries with frequency D inside the look-ahead range are kept without a date
                    // check; the others are decoded and removed when isDueBy fails for their own
                    // frequency.
                    if (!oneInstance.ListAll)
                        if ((currentChunk.charAt(i - 1) != 'D') || (nDayCng > settings.daysAhead))
                        {
                            
                            int j = (position - 1) * nRecLen;
                            
                            String dLine = substringChunk(j, j + nRecLen);
                            
                            if (parseEvent(nDayCng, dLine, false))
                                if (!isDueBy(itemDate, itemCode)) {
                                    
                                    currentChunk.delete(j, j + nRecLen);
                                    dChanged = true;
                                }
                        }
                }
                
                if (dChanged) {
                    
                    saveChunk(nDayCng);
                }
            }
            nDay++;
        }
        while ((nDay <= nHi) && (!cancelled));

        if (!cancelled)
        {
            recountChunks();
            saveChunks(0);
            findFirstNonEmpty();
        }
        else
        {
            // On cancellation the counts are not recomputed and state 4 marks the index as
            // incomplete.
            state = 4;
        }
    }

    /**
     * Rebuilds chunkCounts, totalCount and countBefore from chunk lengths; countBefore sums the
     * chunks before the one holding day 0, which cover days before today.
     */
    private void recountChunks()
    {
        allocateLengths();
        int nHi = chunkIndexOf(9999L);
        int nDay = 0;
        totalCount = 0;

        int position = 0;

        for (nDay = 0; nDay <= nHi; nDay++) {
            long nDayCng = chunkToDay(nDay);
            loadChunk(nDayCng);
            int nRecLen = chunkRecordLength(nDayCng);
            chunkCounts[nDay] = (currentChunk.length() / nRecLen);
            totalCount += chunkCounts[nDay];
        }

        position = chunkIndexOf(0L);
        countBefore = 0;

        for (nDay = 0; nDay < position; nDay++)
            countBefore += chunkCounts[nDay];
    }

    private void allocateLengths()
    {
        chunkCounts = new int[chunks.length];
    }

    /**
     * Removes entries of event nPrm. With the epoch date it starts at the first chunk holding the
     * id and follows each removed entry's rank to the next chunk; otherwise it clears only entries
     * in the chunk for dtAfter whose day key matches. The chain loop ends only when a pass removes
     * nothing or its chunk cannot be loaded.
     */
    public final void loadFrom(int nPrm, Date dtAfter)
    {
        int state1 = state;

        state = 1;
        boolean isGo = DateTools.isEpoch(dtAfter);
        long nDayCng;

        if (isGo) {
            nDayCng = findFirstDayWith(nPrm);
            while (nDayCng != 99999L)
                nDayCng = removeFromDay(nPrm, nDayCng, dtAfter);
        }
        else
        {
            nDayCng = dateCodec.daysSinceToday(dtAfter);
            removeFromDay(nPrm, nDayCng, dtAfter);
        }

        findFirstNonEmpty();
        state = state1;

        // Only the counters are written here; in cached mode the edited chunks stay in memory
        // until saveChunks.
        saveCounters();
    }

    /**
     * Rebuilds the whole index from the event store: the old store is deleted and each loaded
     * event record is scanned. Entry positions are day offsets from today, so if the date has
     * moved past startDate during the run, the whole build is repeated.
     */
    public final void resyncAll()
    {
        cancelled = false;
        EventRecord ed = newReader();
        state = 1;
        deleteStore();
        // deleteStore has just refilled each chunk slot with *, so the build starts in memory.
        cacheLoaded = true;
        scanning = true;

        int nCnt = ed.getRecordCount();
        oneInstance.setWaitState(nCnt);

        for (int position = 0; (position < nCnt) && 
        	    (!cancelled); position++) {
            ed.moveNext();
            scanReader(ed, false);
            oneInstance.setWaitValue(position + 1);
        }

        ed.closeStore();
        scanning = false;

        if (cancelled) {
            state = 4;
        } else {
            long nRng = dateCodec.daysBetween(
            		startDate, DateTools.getNow(true));
            if (nRng != 0L) {
                resyncAll();
            } else {
                // Writes the chunks out and saves the counters with state 0, marking the index
                // clean.
                saveChunks(0);
                findFirstNonEmpty();
            }
        }
    }

    /**
     * Returns true when the store was closed or was not open, and false on any other store error.
     */
    public final boolean closeStore()
    {
        
        try {
            recordStore.closeRecordStore();
            return true;
        } catch (RecordStoreNotOpenException ignored) {
            // ignored
        } catch (RecordStoreException e) {
            return false;
        }
        return true;
    }

    /**
     * Drops the index store and, on success, reopens it empty with fresh * chunks and counters
     * dated today; on failure it logs and returns false.
     */
    public final boolean deleteStore()
    {
        boolean ok = true;

        closeStore();

        try {
            RecordStore.deleteRecordStore("D2GoIndex");
            openStore();
            allocateChunks();
            resetCounters();
        }
        catch (RecordStoreException e) {
            Midlet_DaysTo.logKeyValue("*** Failed to delete Index ****", e.getMessage());
            ok = false;
        }

        return ok;
    }

    /**
     * Queues an event record id for refresh and saves the counters as busy, so an index left
     * unrefreshed is reset by the next checkIndex. Does nothing while resyncAll is scanning.
     */
    public final void setPending(int aDay)
    {
        if (!scanning) {
            pendingDay = aDay;
            state = 1;

            saveCounters();
        }
    }

    /**
     * Writes the cached chunks to records 2 onward, then saves the counters with state_preserve.
     * During the writes the counters say busy, and they stay busy if any write fails. In uncached
     * mode the chunks are already in the store, so only the counters are saved.
     */
    public final void saveChunks(int state_preserve)
    {
        boolean ok = true;
        if (!cacheLoaded) {
            state = state_preserve;
            saveCounters();
            return;
        }
        state = 1;
        saveCounters();
        int count = chunks.length;
        for (int i = 0; i < count; i++) {
            currentChunk = chunks[i];
            if (currentChunk == null) {
                currentChunk = new StringBuffer("*");
            }
            if (currentChunk.length() == 0) {
                currentChunk = new StringBuffer("*");
            }
            byte[] arrayOfByte = currentChunk.toString().getBytes();
            try {
                // Record 1 holds the counters, so chunk i goes to record i + 2; records are
                // appended while the store is still shorter than that.
                int j = i + 2;
                if (j > recordStore.getNumRecords()) {
                    recordStore.addRecord(arrayOfByte, 0, arrayOfByte.length);
                } else {
                    recordStore.setRecord(j, arrayOfByte, 0, arrayOfByte.length);
                }
            }
            catch (RecordStoreException e) {
                ok = false;
            }
        }
        if (ok) {
            state = state_preserve;
            saveCounters();
        }
        findFirstNonEmpty();
    }

    /**
     * Opens the event store and loads its records, passing the first eight characters of the date
     * daysAhead days ahead (at least 9) as prefix; with ListAll set the prefix is empty.
     */
    private EventRecord newReader()
    {
        String aPrefix = "";
        EventRecord ed = new EventRecord(oneInstance);
        if (!oneInstance.ListAll) {
            Date dtFrom = DateTools.getNow(false);
            int nRng = settings.daysAhead;
            if (nRng < 9) {
                nRng = 9;
            }
            Date dtMax = DateTools.addDays(dtFrom, nRng);
            String tmpStr = dateCodec.formatDate(dtMax, false);
            aPrefix = tmpStr.substring(0, 8);
        }
        ed.openStore(false);
        ed.loadRecords(aPrefix);
        return ed;
    }

    /**
     * Record 1 layout: one flag character, the formatted startDate, then totalCount padded to ten
     * digits; loadCounters reads the date from characters 1 to 12 and the count from 13 to 22.
     */
    private void saveCounters()
    {
        String sState = "Y";
        if (state == 0) {
            sState = "N";
        }
        String sData = sState + dateCodec.formatDate(startDate, false) + 
            DateTools.padNumber(totalCount, 10);
        byte[] arrayOfByte = sData.getBytes();
        try
        {
            // An empty store gets the counter record as its first record, id 1.
            if (recordStore.getNumRecords() < 1) {
                recordStore.addRecord(arrayOfByte, 0, arrayOfByte.length);
            } else {
                recordStore.setRecord(1, arrayOfByte, 0, arrayOfByte.length);
            }   
        }
        catch (RecordStoreException e) {
            oneInstance.showError(e, "Cannot save event index counters.");
        }
    }

    /**
     * Restores startDate and totalCount only when the flag is N, and marks the index current
     * (state 3) only when that date is today; every other case, including a read error, resets the
     * counters.
     */
    private void loadCounters()
    {
        state = 1;

        try {
            String sData = new String(recordStore.getRecord(1));
            String dStat = sData.substring(0, 1);
            if (dStat.equals("N")) {
                
                String dDate = sData.substring(1, 13);
                totalCount = dateCodec.parseIntOrDefault(sData.substring(13, 23), 0);
                
                startDate = dateCodec.parseIsoDate(dDate);
                long nRng = dateCodec.daysBetween(startDate, DateTools.getNow(true));
                if (nRng == 0L) { 
                	state = 3; 
                }
            }
        } catch (InvalidRecordIDException e) {

        	Midlet_DaysTo.logLine("**ReadCounters-Err1");

        } catch (RecordStoreException e5) {

        	Midlet_DaysTo.logLine("**ReadCounters-Err2");
        }

        if (state != 3) {
            resetCounters();
        }
    }

    /**
     * One slot per chunk, 0 through lastChunk; slots start null so loadChunk reads each from the
     * store on first use.
     */
    private void allocateChunks()
    {
        
        int nFirst = 0;
        int nLast = 12 + settings.daysAhead / 10;
        int nCnt = 1 + nLast - nFirst;
        
        chunks = new StringBuffer[nCnt];
        chunkCounts = new int[nCnt];
    }

    /**
     * Empties each chunk to * and zeroes the counts, dating the index today and leaving state
     * busy.
     */
    private void resetCounters()
    {
        
        totalCount = 0;
        countBefore = 0;
        state = 1;

        startDate = DateTools.getNow(true);
        int count = chunks.length;
        for (int i = 0; i < count; i++) {
            chunks[i] = new StringBuffer("*");
            chunkCounts[i] = 0;
        }
    }

    /**
     * Indexes the occurrences of one event. With isFull false only due occurrences are added, each
     * followed by the next while it stays due; when the event is not due and isFull is true, only
     * the current occurrence is considered. ListAll adds just the current occurrence.
     */
    private void scanReader(EventRecord ed, boolean isFull)
    {
        boolean hasMore = false;
        int nDue = 0;

        Date dtObject = ed.getEffectiveDate();

        boolean inDue = false;
        if (oneInstance.ListAll) {
            inDue = true;
        } else {
            inDue = isDueBy(dtObject, ed.frequency);
        }

        do {
            boolean flag2 = false;
            if ((inDue) || (isFull)) {
                Date dtFirstTry = ed.getEffectiveDate();

                long nDateDiffer = dateCodec.daysSinceToday(dtFirstTry);

                // During a resync, an auto-delete event whose occurrence is at least
                // getDeleteIndex days past is not indexed. The record-string snapshot undoes the
                // look-ahead before prevDate is set and the event is updated.
                if ((scanning) && (!ed.isManualDelete()) && 
                    (nDateDiffer <= -ed.getDeleteIndex())) {
                    String tmpStr = ed.toRecordString(true);
                    hasMore = ed.nextOccurrence();
                    if ((hasMore) && (!oneInstance.ListAll)) {
                        dtObject = ed.getEffectiveDate();
                        hasMore = isDueBy(dtObject, ed.frequency);
                    }
                    ed.fromRecordString(tmpStr);

                    ed.prevDate = ed.getEffectiveDate();
                    ed.update(false, true);
                    flag2 = true;
                }

                if (!flag2)
                {
                    nDue = chunkIndexOf(nDateDiffer);
                    String dResh = ed.getRescheduledText(dtFirstTry);

                    // The entry is built from the current occurrence before nextOccurrence
                    // advances the event; that advance then decides the rank field written by
                    // buildLine.
                    String dRecord = buildRecord(ed, nDue, dResh);

                    if (oneInstance.ListAll) {
                        hasMore = false;
                    }
                    else if ((inDue) && ((hasMore = ed.nextOccurrence()))) {
                        dtObject = ed.getEffectiveDate();
                        hasMore = isDueBy(dtObject, ed.frequency);
                    }
                    if ((inDue) || (isFull)) {
                        String dEvent = buildLine(ed, dRecord, nDue, isFull, 
                            hasMore, inDue);
                        insertEvent(dtFirstTry, dEvent, dResh);
                    }
                }
            }
        }
        while ((hasMore) && (!cancelled));
    }

    /**
     * Inserts one entry into the chunk for its day, ordered by sliceKey and, on equal keys, by
     * event text compared without case. The entry is counted only if the chunk is saved, and a
     * chunk holding more than 400 entries takes no more.
     */
    private void insertEvent(Date dtObject, String dLine, String aKey)
    {
        int i = 0;
        
        long nDay = dateCodec.daysSinceToday(dtObject);
        
        if (!loadChunk(nDay)) {
            return;
        }
        
        int nFirst = 0;
        
        boolean isIndexOnly = false;
        if (isChunkEmpty()) {
            
            currentChunk = new StringBuffer(dLine);
            updateMark(nDay, 0, dtObject);
        }
        else
        {

            // All entries in a chunk share this length, so character offsets divide evenly into
            // entry numbers.
            nFirst = dLine.length();

            int nCnt = currentChunk.length() / nFirst;

            String newKey = sliceKey(dLine, nDay);

            if (nCnt > 400)
            {
                return;
            }
            else
            {
                for (int position = 1; 
                        position <= nCnt; position++) {

                    String dChk = substringChunk(i, i + nFirst);

                    String oldKey = sliceKey(dChk, nDay);

                    int compResult = newKey.compareTo(oldKey);

                    if (compResult == 0) {

                        compResult = compareEvents(dChk, aKey);

                    }

                    // Insert before the first entry whose key is not smaller; i / nFirst is then
                    // the new entry's number within the chunk.
                    if (compResult <= 0) {

                        currentChunk.insert(i, dLine);
                        updateMark(nDay, i / nFirst, dtObject);
                        isIndexOnly = true;
                        break;
                    }

                    i += nFirst;
                }

                if (!isIndexOnly) {

                    currentChunk.append(dLine);
                    updateMark(nDay, i / nFirst, dtObject);
                }
            }
        }
        
        if (saveChunk(nDay))
            countAdded(nDay);
        // Once 200 entries exist, the cache is flushed and chunk reads and writes switch to the
        // record store.
        if ((totalCount >= 200) && (cacheLoaded)) {
            expandChunks();
        }
    }

    /**
     * Keeps the counters and the read window in step after an insertion; if the entry went into
     * the chunk open for reading, that chunk's range grows by one.
     */
    private void countAdded(long nChunk)
    {
        totalCount += 1;
        if (nChunk < 0L) {
            countBefore += 1;
        }
        int nIx = chunkIndexOf(nChunk);
        chunkCounts[nIx] += 1;
        if (chunkIndexOf(currentDay) == nIx) {
            rangeEnd += 1;
        }
    }

    /**
     * Mirror of countAdded for a removed entry.
     */
    private void countRemoved(long nChunk)
    {
        totalCount -= 1;
        if (nChunk < 0L) {
            countBefore -= 1;
        }
        int nIx = chunkIndexOf(nChunk);
        chunkCounts[nIx] -= 1;
        if (chunkIndexOf(currentDay) == nIx) {
            rangeEnd -= 1;
        }
    }

    /**
     * Flushes all cached chunks with the current state, then switches to uncached mode with an
     * empty array of the same size.
     */
    private void expandChunks()
    {
        saveChunks(state);
        cacheLoaded = false;
        
        chunks = new StringBuffer[lastChunk() + 1];

        findFirstNonEmpty();
    }

    /**
     * Tie-breaker for equal keys: compares the new event's text with the stored entry's event
     * text, both upper-cased; an entry whose id cannot be parsed gives -1, so the new entry goes
     * before it.
     */
    private int compareEvents(String dOld, String key)
    {
        int result = -1;
        int nIndex = dateCodec.parseIntOrDefault(dOld.substring(1, 11), -1);

        if (nIndex > -1) {
            String aRecord = readEventText(nIndex);
            String lcRecord = aRecord.toUpperCase();
            String lcPrefix = key.toUpperCase();
            result = lcPrefix.compareTo(lcRecord);
        }
        return result;
    }

    /**
     * Reads an event's rescheduled text for the date currently in itemDate, or an empty string if
     * the record cannot be read; the store is closed only if this call opened it.
     */
    private String readEventText(int nIndex)
    {
        String aResult = "";
        boolean loadIt = true;
        EventRecord ed;
        loadIt = (ed = new EventRecord(oneInstance)).openStore(true);
        if (ed.readRecord(nIndex, true)) {
            aResult = ed.getRescheduledText(itemDate);
        }
        if (loadIt) {
            ed.closeStore();
        }

        return aResult;
    }

    private String substringChunk(int start, int end)
    {
        String dResult = null;
        char[] arrayOfChar = new char[end - start];
        currentChunk.getChars(start, end, arrayOfChar, 0);
        return dResult = new String(arrayOfChar);
    }

    /**
     * Sort key of an entry: in the first and last chunks the date, time and title initial
     * (characters 11 to 23), elsewhere the day offset, time and title initial (11 to 16). Untimed
     * entries hold hhmm, and h sorts after the digits, so they follow timed ones on the same day.
     */
    private String sliceKey(String dLine, long nDay)
    {
        
        int i = 0;
        
        String result = "";
        int nIx = chunkIndexOf(nDay);
        if ((nIx == firstChunk()) || (nIx == lastChunk())) {
            i = 24;
            result = dLine.substring(11, i);
        } else {
            i =  17;
            result = dLine.substring(11, i);

        return result;
        }
		return result;
    }

    /**
     * Records in mark the global position of a just-inserted entry. Mode 1 keeps the first
     * position found; mode 2 recomputes it when mark is unset or the insertion falls on
     * lastEventDate's day. The target chunk's count is not yet incremented, so the sum covers
     * earlier chunks only.
     */
    private void updateMark(long nDay, int nIx, Date dtObject)
    {
        
        int n1 = 0;
        
        if ((mode != 1) && (mode != 2)) {
            return;
        }

        if ((mark != -1) && (mode == 1)) {
            return;
        }

        if (mark != -1) {
            if ((mode == 2) && (dateCodec.daysBetween(lastEventDate, dtObject) != 0L)) {
                return;
            }
        }

        n1 = chunkIndexOf(nDay);
        mark = 0;
        for (int i1 = 0; i1 < n1; i1++) {
            mark += chunkCounts[i1];
        }

        mark += nIx;
    }

    /**
     * A chunk is empty when it has no characters or starts with the * placeholder.
     */
    private boolean isChunkEmpty()
    {
        
        boolean empty = false;
        
        if (currentChunk.length() == 0) {
            empty = true;
        } else if (currentChunk.charAt(0) == '*') {
            empty = true;
        }
        return empty;
    }

    /**
     * Due means no later than one second before the midnight ending nFreq days after today; D or
     * an unparsable frequency uses daysAhead. Example: daysAhead 30 with frequency D accepts times
     * up to 23:59:59 on day 30.
     */
    private boolean isDueBy(Date dtObject, String dFreq)
    {
        
    	Date dtLastWanted = DateTools.startOfDay(DateTools.getNow(false));
        
    	int nFreq = 0;
        
        if (dFreq.equals("D")) {
            nFreq = settings.daysAhead;
        } else {
            nFreq = dateCodec.parseIntOrDefault(dFreq, settings.daysAhead);
        }
        dtLastWanted = DateTools.addDays(dtLastWanted, nFreq + 1);
        long nLimit = dtLastWanted.getTime() - 1000L;
        long nTime = dtObject.getTime();
        if (nTime <= nLimit) {
            return true;
        }
        return false;
    }

    // Chunk 0 holds days before -100, the last chunk holds days past the
    // look-ahead range, every chunk between covers ten days.
    private int chunkIndexOf(long nChunk)
    {
        int result;
        if (nChunk < -100L)
            result = firstChunk();
        else if (nChunk > settings.daysAhead) {
            result = lastChunk();
        }
        else
        {
            // Example: day 0 gives (0 + 100) / 10 + 1 = 11, day -100 gives 1 and day 23 gives 13.
            result = (int)(nChunk + 100L) / 10 + 1;
        }
        return result;
    }

    private static int firstChunk()
    {
        return 0;
    }

    /**
     * With daysAhead 30 this is 15, one past chunk 14 that holds day 30.
     */
    private int lastChunk()
    {
        return 12 + settings.daysAhead / 10;
    }

    /**
     * Inverse of chunkIndexOf: the first day of a ten-day chunk, so 11 gives 0 and 13 gives 20,
     * and for the edge chunks a day just outside the range.
     */
    private int chunkToDay(int nChunk)
    {
        int result;
        if (nChunk == firstChunk())
            result = -101;
        else if (nChunk == lastChunk())
            result = settings.daysAhead + 1;
        else {
            result = (nChunk - 1) * 10 - 100;
        }
        return result;
    }

    /**
     * Builds the fixed part of an entry: [, the ten-digit record id, the day field, four time
     * characters (hhmm when getEffectiveHasEnd is false) and the upper-cased first text character,
     * a space when the text is empty. The day field is eight date characters in the edge chunks
     * and timeKey's single digit elsewhere, giving 24 or 17 characters.
     */
    private String buildRecord(EventRecord ed, int nDue, String dResh)
    {
        String dResult = "";
        
        String dTime;
        
        String aTitle = null;
        
        String itmDate = null;
        
        String aPrefix = "hhmm";
        
        Date dtHit = ed.getEffectiveDate();
        boolean hsTime = ed.getEffectiveHasEnd();

        if (hsTime)
            dTime = dateCodec.formatHourMinute(dtHit, false);
        else
            dTime = "hhmm";
        aTitle = dResh;
        if (dResh.length() == 0) {
            aTitle = " ";
        }
        aTitle = aTitle.substring(0, 1).toUpperCase();

        if ((nDue == firstChunk()) || (nDue == lastChunk())) {
            itmDate = dateCodec.formatDate(dtHit, false);
            aPrefix = itmDate.substring(0, 8);
        } else {
            aPrefix = timeKey(dtHit);
        }
        dResult = "[" + DateTools.padNumber(ed.recordId, 10) + aPrefix + 
            dTime + aTitle;
        return dResult;
    }

    /**
     * Day offset within a ten-day chunk, 0 to 9. Examples: day 23 gives 3 (chunk from 20); day -3
     * gives nFactor -2, -2 / 10 = 0, -3 + 10 = 7 (chunk from -10); day -11 gives -11 + 10 + 10 = 9
     * (chunk from -20).
     */
    private String timeKey(Date dtObject)
    {
        long nDays = dateCodec.daysSinceToday(dtObject);
        int  nFactor = (int)nDays;
        if (nDays < 0L) {
            nFactor++;
        }
        int nIndex= (int)nDays - nFactor / 10 * 10;
        if (nDays < 0L) {
            nIndex += 10;
        }
        String aResult = DateTools.padNumber(nIndex, 1);

        return aResult;
    }

    /**
     * Completes an entry with rank, frequency and flag. The rank is absent in the last chunk, xx
     * when no further due occurrence exists, and otherwise the two-digit chunk of the next
     * occurrence. With a one-character frequency this gives 28, 21 and 26 characters for the
     * first, middle and last chunks, as chunkRecordLength expects.
     */
    private String buildLine(EventRecord ed, String dRecord, int nDue, boolean isFull, 
        boolean hasMore, boolean inDue)
    {
        String dResult = "";

        String aPointer = "N";
        
        String aStrIndex = "";

        if (nDue == lastChunk())
        {
            aStrIndex = "";
        }
        else if (!hasMore)
        {
            aStrIndex = "xx";
        }
        else
        {
            Date dtObject = ed.getEffectiveDate();
            aStrIndex = DateTools.padNumber(chunkIndexOf(dateCodec.daysSinceToday(dtObject)), 2);
        }

        // Full single-event scans flag entries Y, except due ones while suppressDone is set;
        // rebuildIndex turns each Y back to N.
        if (isFull) {
            aPointer = "Y";
            if ((suppressDone) && (inDue)) {
                aPointer = "N";
            }
        }
        if (!aStrIndex.equals("")) {
            dRecord = dRecord + aStrIndex;
        }
        dResult = dRecord + ed.frequency + aPointer;
        return dResult;
    }

    
    /**
     * Decodes an entry from the chunk for nDate into the item fields; with loadEventText it also
     * reads the event text and returns true only if that record could be read.
     */
    private boolean parseEvent(long nDate, String dLine, boolean loadEventText)
    {
        
        boolean success = false;
        
    	char tmpChar;
        
        String dDate = "";
        
        String dOffset = "";
        
        String dTime = "";
        
        String dRank;
        
        int nIx = chunkIndexOf(nDate);

        itemIndex = dateCodec.parseIntOrDefault(dLine.substring(1, 11), -1);

        tmpChar = dLine.charAt(dLine.length() - 1);

        itemCode = new Character(dLine.charAt(dLine.length() - 2)).toString();

        itemDone = tmpChar == 'Y';

        // Chunks inside the range store only the day's offset within the
        // ten-day block; the date is rebuilt from the chunk number.
        if ((nIx != firstChunk()) && (nIx != lastChunk())) {
            dDate = "";
            dOffset = dLine.substring(11, 12);
            dTime = dLine.substring(12, 16);
        } else {
            dDate = dLine.substring(11, 19);
            dTime = dLine.substring(19, 23);
        }

        if (!dDate.equals("")) {
            itemDate = dateCodec.parseIsoDate(dDate);
        }
        else
        {
            // Example: chunk 13 with offset 3 gives today + (13 - 11) * 10 + 3, which is day 23.
            Date dtObject = DateTools.startOfDay(DateTools.getNow(false));
            nIx = chunkIndexOf(nDate);
            dtObject = DateTools.addDays(dtObject, (nIx - 11) * 10);
            int n = dateCodec.parseIntOrDefault(dOffset, 0);
            dtObject = DateTools.addDays(dtObject, n);
            itemDate = dtObject;
        }

        if (dTime.equals("hhmm"))
        {
            hasTime = false;
        }
        else
        {
            hasTime = true;
            Date dtObject = dateCodec.parseHourMinute(dTime);
            itemDate = DateTools.copyTime(itemDate, dtObject);
        }

        // Rank sits at characters 24 to 25 in the first chunk and 17 to 18 in middle chunks;
        // last-chunk entries store none.
        if (nIx == firstChunk()) {
            dRank = dLine.substring(24, 26);
        }
        else if (nIx == lastChunk()) {
            dRank = "xx";
        } else {
            dRank = dLine.substring(17, 19);
        }

        if (dRank.equals("xx")) {
            itemRank = 99999;
        } else {
            itemRank = dateCodec.parseIntOrDefault(dRank, 99999);
        }
        if (!loadEventText)
        {
            success = true;
        }
        else {
        	EventRecord ed;
            boolean loadEvnt = (ed = new EventRecord(oneInstance)).openStore(true);
            if (loadEvnt) {
                if (ed.readRecord(itemIndex, true)) {
                    itemText = ed.getRescheduledText(itemDate);
                    success = true;
                }
                ed.closeStore();
            }
        }

        return success;
    }

    /**
     * Entry length for each kind of chunk; buildLine shows how each length is made up.
     */
    private int chunkRecordLength(long nChunk)
    {
        
        int nCnt;
        
        int nLen;
        
        nCnt = chunkIndexOf(nChunk);
        if (nCnt == firstChunk())
            nLen = 28;
        else if (nCnt == lastChunk())
            nLen = 26;
        else {
            nLen = 21;
        }
        return nLen;
    }

    /**
     * Find the first day that contains an event with the specified index.
     *
     * @param nIndex the event index to search.
     * @return the day number, or 99999 if not found.
     */
    private long findFirstDayWith(int nIndex)
    {
        
        
        String aPrefix = "[" + DateTools.padNumber(nIndex, 10);
        long nDayCng;
        int nPos = 0;
        boolean found = false;
        

        int j = 0;
        // Chunks are searched from the oldest days forward, so the earliest chunk holding the id
        // is returned.
        int k = chunkIndexOf(9999L);
        do
        {
            nDayCng = chunkToDay(j);
            if ((loadChunk(nDayCng)) && 
                    (((nPos = currentChunk.toString().indexOf(aPrefix)) > -1))) {
                found = true;
                break;
            }
            j++;
        }
        while (j <= k);

        if (!found) {
            return 99999L;
        }

        return nDayCng;
    }

    /**
     * Remove events from a single day's chunk.
     *
     * @param nPrm   the event index to remove.
     * @param nDay   the day number.
     * @param dtPrm  if not epoch, only remove events on this date.
     * @return the first day of the chunk named by the last removed event's
     *         rank field, or 99999L if none removed.
     */
    private long removeFromDay(int nPrm, long nDay, Date dtPrm)
    {
        
        
        long nDayCng = 99999L;
        boolean dChanged = false;
        

        if (!loadChunk(nDay)) {
            return 99999L;
        }

        String aPrefix = "[" + DateTools.padNumber(nPrm, 10);
        boolean isGo = DateTools.isEpoch(dtPrm);
        int nIx = chunkIndexOf(nDay);
        // With a date, the prefix also carries that day's key, so only entries of that day match.
        if (!isGo)
            if ((nIx == firstChunk()) || (nIx == lastChunk())) {
                String tmpStr = dateCodec.formatDate(dtPrm, false);
                aPrefix = aPrefix + tmpStr.substring(0, 8);
            } else {
                aPrefix = aPrefix + timeKey(dtPrm);
            }

        int nRecLen = chunkRecordLength(nDay);

        int nPos = 0;
        // The search restarts after each deletion because the buffer shifts; every removal updates
        // the counters, and the last removed entry's rank decides the return value.
        do {
            
            nPos = currentChunk.toString().indexOf(aPrefix);
            
            if (nPos > -1) {
                String dLine = substringChunk(nPos, nPos + nRecLen);
                parseEvent(nDay, dLine, false);
                nDayCng = chunkToDay(itemRank);
                currentChunk.delete(nPos, nPos + nRecLen);
                countRemoved(nDay);
                dChanged = true;
            }
        }
        while (nPos > -1);

        if (dChanged) {
            saveChunk(nDay);
        }
        return nDayCng;
    }

    /**
     * Check if a chunk is in the in-memory cache.
     */
    private boolean isChunkLoaded(int index)
    {
        
    	boolean loaded = chunks[index] != null;
        return loaded;
    }

    /**
     * Save the chunk to the cache or the record store.
     *
     * @param nDay the day number.
     * @return true if save succeeded.
     */
    private boolean saveChunk(long nDay)
    {
        
        boolean ok = true;
        int nIndex = chunkIndexOf(nDay);

        // An empty chunk is stored as the * placeholder, never as an empty record.
        if (currentChunk == null) {
            currentChunk = new StringBuffer("*");
        } else if (currentChunk.length() == 0) {
            currentChunk = new StringBuffer("*");
        }

        if (cacheLoaded) {
            // In cached mode nothing reaches the store here; saveChunks writes the array out
            // later.
            chunks[nIndex] = currentChunk;
        } else {
            byte[] dData = currentChunk.toString().getBytes();
            
            int recId = 2 + nIndex;
            try
            {
                // A write is refused when free space is under ten times the chunk's size. Listing
                // is cancelled as too large instead, and the caller leaves the counts unchanged.
                if (recordStore.getSizeAvailable() < dData.length * 10) {
                    oneInstance.cancelListing(true);
                    ok = false;
                } else {
                    recordStore.setRecord(recId, dData, 0, dData.length);
                }
            } catch (RecordStoreException e7) {
                oneInstance.cancelListing(true);
                ok = false;
            }
            catch (Exception e8)
            {
                oneInstance.cancelListing(true);
                ok = false;
            }
        }
        return ok;
    }

    /**
     * Opens the first chunk with entries as the read window, covering positions 0 to its count
     * minus 1; with no entries the window is -1 to -1 and currentDay is 99999.
     */
    private void findFirstNonEmpty()
    {
        
        
        currentDay = 99999L;
        rangeStart = -1;
        rangeEnd = -1;
        

        int count = chunkCounts.length;
        for (int i = 0; i < count; i++) {
            if (chunkCounts[i] > 0) {
                rangeStart = 0;
                rangeEnd = (chunkCounts[i] - 1);
                currentDay = chunkToDay(i);

                loadChunk(currentDay);
                return;
            }
        }
    }

    /**
     * Loads the entry at global position nPos into the item fields; the result is always true,
     * even for a position outside the index.
     */
    public final boolean seekTo(int nPos) 
    {
        readEventAt(nPos);
        return true;
    }

    /**
     * Moves the window one chunk at a time until it covers nPos, skipping empty chunks, and fails
     * past either end. Example: counts 3 and 2 in chunks 11 and 12, window 0 to 2 in chunk 11,
     * nPos 4: the window becomes 3 to 4 in chunk 12 and the entry starts at (4 - 3) * 21 = 21.
     */
    private String readEventAt(int nPos)
    {
        
    	String result = "";
        
    	boolean fail = false;
        
    	int period = chunkIndexOf(currentDay);

        do {
            if (nPos >= rangeStart) { 
            	if (nPos <= rangeEnd) break;
            }
            if (nPos > rangeEnd) {
                period++;

                if (period < chunkCounts.length) {
                    if (chunkCounts[period] > 0) {
                        rangeStart = (rangeEnd + 1);
                        rangeEnd = (rangeStart + chunkCounts[period] - 1);
                    }
                }
                else {
                    fail = true;
                }
            } else {
                period--;
                if (period >= 0) {
                    if (chunkCounts[period] > 0) {
                        rangeEnd = (rangeStart - 1);
                        rangeStart = (rangeEnd - chunkCounts[period] + 1);
                    }
                } else {
                    fail = true;
                }
            }
        }
        while (!fail);

        if (!fail) {
            if (period != chunkIndexOf(currentDay)) {
                currentDay = chunkToDay(period);
                loadChunk(currentDay);
            }
            int fixed = chunkRecordLength(currentDay);
            int start = fixed * (nPos - rangeStart);
            int end = start + fixed;
            result = substringChunk(start, end);

            parseEvent(currentDay, result, true);
        }

        return result;
    }

    /**
     * Load a chunk into the currentChunk field.
     *
     * @param nDay the day number.
     * @return true if the chunk was loaded successfully.
     */
    private boolean loadChunk(long nDay)
    {
        
        boolean needLoad = false;
        boolean ok = true;
        

        int nIndex = chunkIndexOf(nDay);

        // Uncached mode always reads record 2 + index; cached mode reads it only for a slot that
        // is still null and keeps the result.
        if (!cacheLoaded) {
            needLoad = true;
        } else if (!isChunkLoaded(nIndex)) {
            needLoad = true;
        }
        else
        {
            try
            {
                currentChunk = chunks[nIndex];
            }
            catch (Exception e)
            {
                Midlet_DaysTo.logKeyValue("*** readChunk(cache)-Exception-nDay=", nDay);
                ok = false;
            }
        }

        if (needLoad) {
            try
            {
                if (cacheLoaded) {
                    chunks[nIndex] = new StringBuffer(new String(recordStore.getRecord(2 + nIndex)));
                    currentChunk = chunks[nIndex];
                } else {
                    currentChunk = new StringBuffer(new String(recordStore.getRecord(2 + nIndex)));
                }
            } catch (RecordStoreException e3) {
                Midlet_DaysTo.logKeyValue("*** readChunk-RecordStoreException-nDay=", nDay);
                ok = false;
            }
            catch (Exception e4) {
                Midlet_DaysTo.logKeyValue("*** readChunk(rs)-Exception-nDay=", nDay);
                ok = false;
            }
        }
        return ok;
    }
}
