package unnamed;

import static org.junit.jupiter.api.Assertions.fail;

import FenlaLor.DaysTo.Midlet_DaysTo;

import java.awt.Graphics2D;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.device.ui.CommandUI;

import phone.StandInDevice;

/**
 * Test helper: starts the MIDlet in MicroEmulator headless, as the README's start does, and acts
 * as the user: soft keys and menu commands, keys, text typed into a box, and what the screen
 * shows.
 */
final class Phone {
    static Midlet_DaysTo app;

    /** Test classes whose jobs start from the event list: the app starts once, each test on the list. */
    abstract static class FromTheList {
        @org.junit.jupiter.api.BeforeAll
        static void start() {
            Phone.start();
            Phone.waitFor("No events within 30 days");
        }

        @org.junit.jupiter.api.BeforeEach
        void fromTheList() {
            Phone.home();
        }
    }

    /** Starts the app once in this JVM (each test class has its own JVM) and waits for the list. */
    static Midlet_DaysTo start() {
        try {
            System.setProperty("user.home", java.nio.file.Files.createTempDirectory("phone").toString());
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        return start("file");
    }

    /** Starts the app with its record stores in files under user.home, as the README's start does. */
    static Midlet_DaysTo start(String rms) {
        if (app == null) {
            Headless.main(new String[] {"--device", "phone.StandInDevice", "--rms", rms,
                    "--appclassloader", "system", "--propertiesjad", "src/main/jad/DaysTo.jad",
                    "FenlaLor.DaysTo.Midlet_DaysTo"});
            app = (Midlet_DaysTo) MIDletBridge.getCurrentMIDlet();
        }
        return app;
    }

    /** The emulator that runs the app. */
    static Common emulator() {
        return (Common) ((StandInDevice.SharedStores) MIDletBridge.getMicroEmulator()).emulator;
    }

    /** Once the app has quit, starts it again in the running emulator, as the user does, on the stores as they are. */
    static void restart() {
        for (int i = 0; i < 50 && MIDletBridge.getCurrentMIDlet() == app; i++) pause(100);
        emulator().initMIDlet(true);
        app = (Midlet_DaysTo) MIDletBridge.getCurrentMIDlet();
    }

    /** Back to the event list, whatever a test before left on the screen. */
    static void home() {
        for (int tries = 0; !(current() instanceof EventListCanvas) && tries < 30; tries++) pause(100);
        if (!(current() instanceof EventListCanvas)) onEventThread(() -> app.startSyncWait());
        waitFor(EventListCanvas.class);
        Displayable list = current();
        pause(300);
        if (current() != list) home();
    }

    /**
     * Starts the PC stand-in from stubs/ on a free loopback port, as the README does, waits until it
     * is ready, and points the phone's Bluetooth at its emulated world.
     */
    static Process startPc(java.io.File events, String... settings) throws java.io.IOException {
        int port;
        try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
            port = free.getLocalPort();
        }
        java.util.List<String> world = java.util.List.of("bluecove.stack=emulator", "bluecove.emu.rmiRegistryHost=localhost",
                "bluecove.emu.rmiRegistryPort=" + port, "java.rmi.server.hostname=127.0.0.1");
        java.util.List<String> command = new java.util.ArrayList<>(java.util.List.of(System.getProperty("java.home") + "/bin/java",
                "-Dbluecove.emu.rmiRegistry=true", "-Dbluecove.deviceID=1",
                "-Dbluecove.emulator.properties=stubs/bluecove.emulator.properties"));
        for (String property : world) command.add("-D" + property);
        command.addAll(java.util.List.of("-cp", System.getProperty("java.class.path"), "pc.SyncPcStandIn", events.getPath()));
        command.addAll(java.util.List.of(settings));
        Process pc = new ProcessBuilder(command).redirectErrorStream(true).start();
        java.io.BufferedReader output = new java.io.BufferedReader(new java.io.InputStreamReader(pc.getInputStream()));
        for (String line = output.readLine(); line != null && !line.contains("ready"); line = output.readLine()) {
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
        for (String property : world) System.setProperty(property.split("=")[0], property.split("=")[1]);
        return pc;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current() {
        return display().getCurrent();
    }

    /** Runs on the display's event thread, after every key and paint queued before it. */
    static void onEventThread(Runnable r) {
        javax.microedition.lcdui.Display display;
        try {
            display = app.getDisplay();
        } catch (RuntimeException quit) {
            return;  // the app has quit
        }
        final Object done = new Object();
        final boolean[] ran = new boolean[1];
        final Throwable[] failed = new Throwable[1];
        display.callSerially(() -> {
            try {
                r.run();
            } catch (Throwable t) {
                failed[0] = t;
            } finally {
                synchronized (done) {
                    ran[0] = true;
                    done.notifyAll();
                }
            }
        });
        synchronized (done) {
            long end = System.currentTimeMillis() + 10000;
            while (!ran[0] && System.currentTimeMillis() < end) {
                try {
                    done.wait(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
        if (failed[0] != null) throw new AssertionError(failed[0]);
    }

    /** All the text the current screen shows: title, items, list rows, or what a canvas draws. */
    static String screen() {
        final StringBuffer text = new StringBuffer();
        onEventThread(() -> {
            Displayable d = current();
            if (d == null) return;
            if (d.getTitle() != null) text.append(d.getTitle()).append('\n');
            if (d instanceof Alert) {
                text.append(((Alert) d).getString());
            } else if (d instanceof TextBox) {
                text.append(((TextBox) d).getString());
            } else if (d instanceof List) {
                List l = (List) d;
                for (int i = 0; i < l.size(); i++) text.append(l.getString(i)).append('\n');
            } else if (d instanceof Form) {
                Form f = (Form) d;
                for (int i = 0; i < f.size(); i++) {
                    Item item = f.get(i);
                    if (item.getLabel() != null) text.append(item.getLabel()).append(' ');
                    if (item instanceof StringItem) text.append(((StringItem) item).getText());
                    if (item instanceof TextField) text.append(((TextField) item).getString());
                    if (item instanceof ChoiceGroup) {
                        ChoiceGroup c = (ChoiceGroup) item;
                        for (int j = 0; j < c.size(); j++) text.append(c.getString(j)).append('\n');
                    }
                    text.append('\n');
                }
            } else {
                J2SEMutableImage image = new J2SEMutableImage(d.getWidth(), d.getHeight());
                Graphics2D awt = (Graphics2D) image.getImage().getGraphics();
                awt.setClip(0, 0, d.getWidth(), d.getHeight());
                display().paint(new J2SEDisplayGraphics(awt, image) {
                    public void drawString(String s, int x, int y, int anchor) {
                        text.append(s).append('\n');
                        super.drawString(s, x, y, anchor);
                    }
                });
            }
        });
        return text.toString();
    }

    /** Waits until the screen shows the text; fails with what it shows instead. */
    static String waitFor(String expected) {
        String shown = "";
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; ) {
            shown = screen();
            if (shown.contains(expected)) return shown;
            pause(100);
        }
        fail("expected \"" + expected + "\" on " + current() + " but it shows:\n" + shown);
        return shown;
    }

    /** The date that many days from today, as yyyymmdd. */
    static String daysFromToday(int days) {
        return new java.text.SimpleDateFormat("yyyyMMdd").format(new java.util.Date(System.currentTimeMillis() + days * 86400000L));
    }

    /** Waits until a screen of this class is current, and returns what it shows. */
    static String waitFor(Class<?> screen) {
        for (int tries = 0; !screen.isInstance(current()) && tries < 150; tries++) pause(100);
        return waitFor("");
    }

    /** Live "Timer-" threads, once a cancelled one has had time to end. */
    static long timers(long atMost) {
        long count = Long.MAX_VALUE;
        for (int i = 0; i < 30 && count > atMost; i++, pause(100)) {
            count = Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
        }
        return count;
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    /** Labels of the commands that the current screen offers (soft keys and menu). */
    static String commands() {
        StringBuffer labels = new StringBuffer();
        Vector held = display().getCurrentUI().getCommandsUI();
        for (int i = 0; i < held.size(); i++) {
            labels.append(((CommandUI) held.elementAt(i)).getCommand().getLabel()).append('\n');
        }
        return labels.toString();
    }

    /** Chooses the command with this label, as from a soft key or the menu. */
    static void command(String label) {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; pause(100)) {
            screen();  // a screen still on its way, such as the list after the wait screen
            final Displayable d = current();
            Vector held = display().getCurrentUI().getCommandsUI();
            for (int i = 0; i < held.size(); i++) {
                final Command c = ((CommandUI) held.elementAt(i)).getCommand();
                if (c.getLabel().equals(label)) {
                    onEventThread(() -> display().commandAction(c, d));
                    onEventThread(() -> { });  // the screen change it queued
                    return;
                }
            }
        }
        fail("no command \"" + label + "\" on " + current() + ", it has:\n" + commands());
    }

    /** Presses and releases a key: a digit or '*' / '#', or a game key code such as -5 (select). */
    static void key(int keyCode) {
        screen();
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
        onEventThread(() -> { });
    }

    static final int SELECT = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    /** Moves to the row with this text in the current list and presses select. */
    static void choose(String row) {
        final boolean[] chosen = new boolean[1];
        for (int tries = 0; !chosen[0]; tries++) {
            if (tries > 150) waitFor("list row " + row);
            if (tries > 0) pause(100);
            screen();
            onEventThread(() -> {
                for (int i = 0; current() instanceof List && i < ((List) current()).size(); i++) {
                    if (((List) current()).getString(i).equals(row)) {
                        ((List) current()).setSelectedIndex(i, true);
                        display().keyPressed(SELECT);   // on the list that holds the row
                        display().keyReleased(SELECT);
                        chosen[0] = true;
                        return;
                    }
                }
            });
        }
        onEventThread(() -> { });
    }

    /** List > New, types the description and saves: the new event's detail screen. */
    static String newEvent(String description) {
        command("New");
        waitFor("Event Description");
        type(description);
        command("Save");
        return waitFor("Occurs");
    }

    /** A new event on the date that many days from today, back on the list with it selected. */
    static String newEventOn(String description, int days) {
        newEvent(description);
        edit(1);
        waitFor("Day+");
        key('#');
        String date = daysFromToday(days);
        keys(date.substring(6) + date.substring(4, 6) + date.substring(0, 4));
        command("Save");
        waitFor("Occurs");
        command("Back");
        return waitFor(EventListCanvas.class);
    }

    /** From the detail screen: moves to the row and opens its editor. */
    static void edit(int row) {
        for (int i = 0; i < 4; i++) key(UP);
        for (int i = 0; i < row; i++) key(DOWN);
        command("Edit");
    }

    /** Types the digits, as from the keypad. */
    static void keys(String digits) {
        for (char c : digits.toCharArray()) key(c);
    }

    /** Types the text into the current text box. */
    static void type(String text) {
        onEventThread(() -> ((TextBox) current()).setString(text));
    }
}
