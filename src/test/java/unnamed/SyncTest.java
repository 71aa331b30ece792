package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J18: the phone syncs with the PC stand-in over the emulated Bluetooth, as the README runs them. */
class SyncTest {
    @TempDir
    static File dir;
    static File events;
    static Process pc;

    @BeforeAll
    static void startPcThenPhone() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        events = new File(dir, "events.txt");
        Files.writeString(events.toPath(), "BEGIN:VEVENT\nUID:D2WID-1001\nDTSTART:" + Phone.daysFromToday(3)
                + "\nSUMMARY:Dentist\nLAST-MODIFIED:20261201T100000\nEND:VEVENT\nBEGIN:VEVENT\nUID:D2WID-1002\nDTSTART:" + Phone.daysFromToday(1)
                + "\nSUMMARY:Team call\nRRULE:W1 #0\nLAST-MODIFIED:20261201T110000\nEND:VEVENT\n");
        List<String> world = List.of("-Dbluecove.stack=emulator", "-Dbluecove.emu.rmiRegistryHost=localhost",
                "-Dbluecove.emu.rmiRegistryPort=" + port, "-Djava.rmi.server.hostname=127.0.0.1");
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
                "-Dbluecove.emu.rmiRegistry=true", "-Dbluecove.deviceID=1",
                "-Dbluecove.emulator.properties=stubs/bluecove.emulator.properties"));
        command.addAll(world);
        command.addAll(List.of("-cp", System.getProperty("java.class.path"), "pc.SyncPcStandIn", events.getPath()));
        pc = new ProcessBuilder(command).redirectErrorStream(true).start();
        BufferedReader output = new BufferedReader(new InputStreamReader(pc.getInputStream()));
        for (String line = output.readLine(); !line.contains("ready"); line = output.readLine()) {
            System.out.println(line);
        }
        Thread echo = new Thread(() -> {
            try {
                output.lines().forEach(line -> System.out.println("PC: " + line));
            } catch (RuntimeException closed) {
            }
        });
        echo.setDaemon(true);
        echo.start();
        for (String property : world) {
            String[] pair = property.substring(2).split("=");
            System.setProperty(pair[0], pair[1]);
        }
        Phone.start();
    }

    @AfterAll
    static void stopPc() {
        pc.destroy();
    }

    @Test
    void syncReceivesThePcEventsAndRecordsTheirPhoneUids() throws Exception {
        Phone.waitFor("No events within 30 days");
        Phone.command("Sync->DaysTo(win)");
        Phone.choose("via Bluetooth");
        Phone.choose("MYPC");
        Phone.waitFor("Sync data");
        Phone.command("Back");
        String list = Phone.waitFor("Dentist");
        assertTrue(list.split("Team call").length > 3, "the open-ended weekly repeat lists every week:\n" + list);
        String file = Files.readString(events.toPath());
        assertEquals(2, file.split("X-D2G-EVENT-UID:D2G-").length - 1, file);

        // Second sync: Dentist edited on the phone comes back, Team call removed on the PC goes.
        Phone.key(Phone.DOWN);
        Phone.key(Phone.SELECT);
        Phone.waitFor("Starts");
        Phone.key(Phone.UP);
        Phone.command("Edit");
        Phone.type("Dentist 9am");
        Phone.command("Save");
        Phone.waitFor("Dentist 9am");
        Phone.command("Back");
        Phone.waitFor("Team call");
        Files.writeString(events.toPath(), file.substring(0, file.indexOf("END:VEVENT") + 11));
        Phone.command("Sync->DaysTo(win)");
        Phone.choose("via Bluetooth");
        Phone.choose("MYPC");
        Phone.waitFor("Sync data");
        Phone.command("Back");
        list = Phone.waitFor("Dentist 9am");
        assertFalse(list.contains("Team call"), list);
        assertTrue(Files.readString(events.toPath()).contains("SUMMARY:Dentist 9am"));
    }
}
