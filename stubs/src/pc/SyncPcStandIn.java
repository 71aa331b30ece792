package pc;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import com.intel.bluetooth.MicroeditionConnector;

/**
 * STAND-IN for the PC program that the phone app syncs with, which is not available. It is written
 * from the phone's side of the protocol (IcalWriter, SyncWorker) and does the PC's part for real:
 * it answers the time check from its own clock, sends the events of its file that the phone does
 * not hold, cancels those removed from the file since the last sync, requests those changed on
 * the phone, drops from its file those deleted on the phone, and records the phone's answers in
 * its file. The phone's SYNC-DATA tells which events it holds: a phone UID starts with its
 * X-D2G-UID-PREFIX, and each X-D2G-SYNC line is an event's last-modified stamp, '+', and the rest
 * of its phone UID (its record id in 8 hex digits).
 *
 * Usage: SyncPcStandIn EVENTS-FILE [ALLOWED-DIFFERENCE-SECONDS [CLOCK-OFFSET-SECONDS]]
 * The file holds VEVENT blocks as the phone reads them (UID:D2WID-n, DTSTART, SUMMARY, RRULE, ...).
 * After a sync each block also holds the phone's X-D2G-EVENT-UID and X-D2G-LAST-MODIFIED; the
 * phone UIDs of the last sync are kept beside it in EVENTS-FILE.synced.
 */
public class SyncPcStandIn {
    private static final String CRLF = "\r\n";
    private static final String PHONE_UID = "X-D2G-EVENT-UID:";
    private static final String PHONE_MODIFIED = "X-D2G-LAST-MODIFIED:";

    private final File file;
    private final File synced;
    private final long allowedDifference;
    private final long clockOffset;
    private InputStream in;
    private OutputStream out;
    private String pending = "";

    SyncPcStandIn(File file, long allowedDifference, long clockOffset) {
        this.file = file;
        this.synced = new File(file.getPath() + ".synced");
        this.allowedDifference = allowedDifference;
        this.clockOffset = clockOffset;
    }

    public static void main(String[] args) throws IOException {
        SyncPcStandIn pc = new SyncPcStandIn(new File(args[0]),
                args.length > 1 ? Long.parseLong(args[1]) : 300, args.length > 2 ? Long.parseLong(args[2]) : 0);
        LocalDevice local = LocalDevice.getLocalDevice();
        local.setDiscoverable(DiscoveryAgent.GIAC);
        StreamConnectionNotifier server = (StreamConnectionNotifier) MicroeditionConnector.open(
                "btspp://localhost:0000110100001000800000805F9B34FB;name=DaysToWin");
        System.out.println("PC stand-in " + local.getFriendlyName() + " (" + local.getBluetoothAddress()
                + ") ready, events in " + pc.file);
        while (true) {
            StreamConnection connection = server.acceptAndOpen();
            try {
                pc.in = connection.openInputStream();
                pc.out = connection.openOutputStream();
                pc.pending = "";
                pc.session();
            } catch (IOException | ParseException e) {
                System.out.println("Sync ended: " + e);
            } finally {
                connection.close();
            }
        }
    }

    /** One sync, in the order the phone expects it. */
    void session() throws IOException, ParseException {
        String phoneTime = value(readUntil("X-D2G-END:SYNC-TIME"), "X-D2G-TIME:");
        long now = System.currentTimeMillis() + clockOffset * 1000;
        long difference = (new SimpleDateFormat("yyyyMMdd'T'HHmmss").parse(phoneTime).getTime() - now) / 1000;
        boolean inRange = Math.abs(difference) <= allowedDifference;
        send("BEGIN:D2W-SYNC-TIME" + CRLF + "X-D2W-SYNC-STATUS:" + (inRange ? "OK" : "INCOMPATIBLE-TIME") + CRLF
                + "X-D2W-TIME-DIFF:" + difference + CRLF + "END:D2W-SYNC-TIME" + CRLF);
        System.out.println("Time difference " + difference + " s" + (inRange ? "" : ", out of range"));
        if (!inRange) return;

        String data = readUntil("X-D2G-END:SYNC-DATA");
        String prefix = value(data, "X-D2G-UID-PREFIX:");
        List<String> held = new ArrayList<>();             // "stamp+record id" of each event the phone holds
        for (String line : lines(data)) {
            if (line.startsWith("X-D2G-SYNC:")) held.add(line.substring("X-D2G-SYNC:".length()));
        }
        List<List<String>> events = readEvents();
        List<String> phoneUids = new ArrayList<>();
        List<String> deleted = new ArrayList<>();
        for (Iterator<List<String>> each = events.iterator(); each.hasNext(); ) {
            List<String> event = each.next();
            String uid = value(event, PHONE_UID);
            String id = uid != null && uid.startsWith(prefix) ? "+" + uid.substring(prefix.length()) : null;
            if (id == null) {                             // not sent to this phone yet
                List<String> lines = new ArrayList<>(event);
                lines.removeIf(line -> line.startsWith(PHONE_UID) || line.startsWith(PHONE_MODIFIED));
                sendCalendar(null, lines);
                String confirm = readUntil("X-D2G-END:CONFIRM");
                uid = value(confirm, PHONE_UID);
                record(event, uid, value(confirm, PHONE_MODIFIED));
                System.out.println("Sent " + value(event, "SUMMARY:") + " as " + uid);
            } else if (held.stream().noneMatch(line -> line.endsWith(id))) {
                each.remove();
                deleted.add(uid);
                System.out.println("Deleted on the phone: " + value(event, "SUMMARY:"));
                continue;
            } else if (!held.contains(value(event, PHONE_MODIFIED) + id)) {
                sendCalendar("REQUEST", List.of("BEGIN:VEVENT", "UID:" + uid, "END:VEVENT"));
                List<String> answer = lines(readUntil("END:VCALENDAR"));
                List<String> stored = new ArrayList<>(List.of("BEGIN:VEVENT", "UID:" + value(event, "UID:")));
                for (String line : answer.subList(answer.indexOf("BEGIN:VEVENT") + 1, answer.indexOf("END:VEVENT"))) {
                    if (!line.startsWith("UID:") && !line.startsWith("DTSTAMP:")) stored.add(line);
                }
                stored.add("END:VEVENT");
                event.clear();
                event.addAll(stored);
                record(event, uid, value(event, "LAST-MODIFIED:"));
                System.out.println("Received " + value(event, "SUMMARY:"));
            }
            phoneUids.add(uid);
        }
        if (synced.exists()) {
            for (String uid : Files.readAllLines(synced.toPath())) {
                if (!uid.startsWith(prefix) || phoneUids.contains(uid) || deleted.contains(uid)) continue;
                sendCalendar("CANCEL", List.of("BEGIN:VEVENT", "UID:" + uid, "END:VEVENT"));
                readUntil("X-D2G-END:CONFIRM");
                System.out.println("Cancelled " + uid);
            }
        }
        send("END:D2W-EXPORT-END" + CRLF);
        StringBuilder text = new StringBuilder();
        for (List<String> event : events) text.append(String.join("\n", event)).append('\n');
        Files.write(file.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        Files.write(synced.toPath(), phoneUids);
        System.out.println("Sync done, " + events.size() + " events");
    }

    /** The VEVENT blocks of the file. */
    private List<List<String>> readEvents() throws IOException {
        List<List<String>> events = new ArrayList<>();
        List<String> event = null;
        for (String line : file.exists() ? Files.readAllLines(file.toPath()) : List.<String>of()) {
            line = line.trim();
            if (line.equals("BEGIN:VEVENT")) event = new ArrayList<>();
            if (event != null && !line.isEmpty()) event.add(line);
            if (line.equals("END:VEVENT") && event != null) {
                events.add(event);
                event = null;
            }
        }
        return events;
    }

    /** Keeps the phone's UID and last-modified stamp in the event's block. */
    private static void record(List<String> event, String uid, String modified) {
        event.removeIf(line -> line.startsWith(PHONE_UID) || line.startsWith(PHONE_MODIFIED));
        event.add(event.size() - 1, PHONE_UID + uid);
        event.add(event.size() - 1, PHONE_MODIFIED + modified);
    }

    private void sendCalendar(String method, List<String> event) throws IOException {
        StringBuilder calendar = new StringBuilder("BEGIN:VCALENDAR" + CRLF + "VERSION:1.0" + CRLF);
        if (method != null) calendar.append("X-D2W-METHOD:").append(method).append(CRLF);
        for (String line : event) calendar.append(line).append(CRLF);
        send(calendar.append("END:VCALENDAR").append(CRLF).toString());
    }

    private void send(String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** Reads up to the end of the line holding the terminator; what follows stays pending. */
    private String readUntil(String terminator) throws IOException {
        byte[] buffer = new byte[1024];
        while (pending.indexOf(terminator) < 0 || pending.indexOf('\n', pending.indexOf(terminator)) < 0) {
            int n = in.read(buffer);
            if (n < 0) throw new IOException("phone closed the connection before " + terminator);
            pending += new String(buffer, 0, n, StandardCharsets.UTF_8);
        }
        int end = pending.indexOf('\n', pending.indexOf(terminator)) + 1;
        String block = pending.substring(0, end);
        pending = pending.substring(end);
        return block;
    }

    private static List<String> lines(String text) {
        List<String> lines = new ArrayList<>();
        for (String line : text.split("\r?\n")) lines.add(line.trim());
        return lines;
    }

    private static String value(String text, String key) {
        return value(lines(text), key);
    }

    private static String value(List<String> lines, String key) {
        for (String line : lines) {
            if (line.startsWith(key)) return line.substring(key.length()).trim();
        }
        return null;
    }
}
