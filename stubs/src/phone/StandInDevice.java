package phone;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.ui.J2SECanvasUI;
import org.microemu.device.ui.AlertUI;
import org.microemu.device.ui.CanvasUI;
import org.microemu.device.ui.CommandUI;
import org.microemu.device.ui.DisplayableUI;
import org.microemu.device.ui.EventDispatcher;
import org.microemu.device.ui.FormUI;
import org.microemu.device.ui.ListUI;
import org.microemu.device.ui.TextBoxUI;
import org.microemu.device.ui.UIFactory;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.Implementation;
import org.microemu.microedition.io.PushRegistryDelegate;
import org.microemu.util.ExtendedRecordListener;
import org.microemu.util.RecordStoreImpl;

/**
 * STAND-IN, not part of the app: the phone's behaviour where MicroEmulator 2.0.4 differs from a
 * MIDP 2.0 phone. Selected with MicroEmulator's "--device phone.StandInDevice".
 * - Removing a command that a Canvas does not hold has no effect (MicroEmulator repaints anyway,
 *   and a canvas that removes absent commands while painting would repaint forever).
 * - PushRegistry.registerAlarm records the alarm instead of always refusing it. Nothing restarts
 *   the emulator at that time.
 * - An exception that the MIDlet throws on the UI event thread is reported and the UI goes on, as
 *   on a phone; MicroEmulator's event thread would die with it and the screen would freeze.
 * - Display.setCurrent from a thread other than the UI's returns once the screen is current, so
 *   getCurrent() then answers it, as on a phone (an alert set in the MIDlet's constructor is what
 *   startApp finds current).
 * - A command chosen with a soft key or from the menu runs on the UI event thread, after the
 *   events before it, so commandAction never overlaps paint, as on a phone. MicroEmulator calls it
 *   on the window's thread while its event thread paints. A command chosen from the menu runs
 *   after the menu's own switch back to its screen, so a screen that the command shows stays.
 * - Opening a record store that is already open answers the same open store and counts the open;
 *   it really closes at the last closeRecordStore, as MIDP specifies. MicroEmulator's file and
 *   memory stores load a new store object on every open and close it at the first close.
 */
public class StandInDevice extends J2SEDevice {

    public StandInDevice() {
        ImplFactory.register(PushRegistryDelegate.class, new AlarmRegistry());
        MIDletBridge.setMicroEmulator(new SharedStores(MIDletBridge.getMicroEmulator()));
    }

    private final UIFactory normal = super.getUIFactory();

    private final UIFactory ui = new UIFactory() {
        public EventDispatcher createEventDispatcher(Display display) {
            EventDispatcher dispatcher = new EventDispatcher() {
                protected void post(Event event) {
                    MIDletAccess midlet = MIDletBridge.getMIDletAccess();
                    if (midlet != null && midlet.getDisplayAccess() != null && !(midlet.getDisplayAccess() instanceof SerialDisplay)) {
                        midlet.setDisplayAccess(new SerialDisplay(midlet.getDisplayAccess(), this));
                    }
                    try {
                        super.post(event);
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }

                public void put(Event event) {
                    super.put(event);
                    if (event instanceof ShowNotifyEvent && !Thread.currentThread().getName().equals(EVENT_DISPATCHER_NAME)) {
                        final Object shown = new Object();
                        synchronized (shown) {
                            put(new Runnable() {
                                public void run() {
                                    synchronized (shown) {
                                        shown.notify();
                                    }
                                }
                            });
                            try {
                                shown.wait(2000);
                            } catch (InterruptedException e) {
                            }
                        }
                    }
                }
            };
            Thread thread = new Thread(dispatcher, EventDispatcher.EVENT_DISPATCHER_NAME);
            thread.setDaemon(true);
            thread.start();
            return dispatcher;
        }

        public AlertUI createAlertUI(Alert alert) {
            return normal.createAlertUI(alert);
        }

        public CanvasUI createCanvasUI(Canvas canvas) {
            return new HeldCommandsCanvasUI(canvas);
        }

        public CommandUI createCommandUI(Command command) {
            return normal.createCommandUI(command);
        }

        public FormUI createFormUI(Form form) {
            return normal.createFormUI(form);
        }

        public ListUI createListUI(List list) {
            return normal.createListUI(list);
        }

        public TextBoxUI createTextBoxUI(TextBox textBox) {
            return normal.createTextBoxUI(textBox);
        }
    };

    public UIFactory getUIFactory() {
        return ui;
    }

    /** The display as the window's keys, soft buttons and menu reach it; commands go to the UI thread. */
    static final class SerialDisplay implements DisplayAccess {
        private final DisplayAccess display;
        private final EventDispatcher events;

        SerialDisplay(DisplayAccess display, EventDispatcher events) {
            this.display = display;
            this.events = events;
        }

        public void commandAction(final Command command, final Displayable displayable) {
            events.put(new Runnable() {
                public void run() {
                    display.commandAction(command, displayable);
                }
            });
        }

        public Display getDisplay() {
            return display.getDisplay();
        }

        public void keyPressed(int keyCode) {
            display.keyPressed(keyCode);
        }

        public void keyRepeated(int keyCode) {
            display.keyRepeated(keyCode);
        }

        public void keyReleased(int keyCode) {
            display.keyReleased(keyCode);
        }

        public void pointerPressed(int x, int y) {
            display.pointerPressed(x, y);
        }

        public void pointerReleased(int x, int y) {
            display.pointerReleased(x, y);
        }

        public void pointerDragged(int x, int y) {
            display.pointerDragged(x, y);
        }

        public void paint(javax.microedition.lcdui.Graphics g) {
            display.paint(g);
        }

        public boolean isFullScreenMode() {
            return display.isFullScreenMode();
        }

        public void serviceRepaints() {
            display.serviceRepaints();
        }

        public Displayable getCurrent() {
            return display.getCurrent();
        }

        public DisplayableUI getCurrentUI() {
            return display.getCurrentUI();
        }

        public void setCurrent(Displayable displayable) {
            display.setCurrent(displayable);
        }

        public void sizeChanged() {
            display.sizeChanged();
        }

        public void repaint() {
            display.repaint();
        }

        public void clean() {
            display.clean();
        }
    }

    /** A canvas UI that ignores the removal of a command it does not hold. */
    static final class HeldCommandsCanvasUI extends J2SECanvasUI {
        private final Vector held = new Vector();

        HeldCommandsCanvasUI(Canvas canvas) {
            super(canvas);
        }

        public void addCommandUI(CommandUI cmd) {
            if (!held.contains(cmd)) held.addElement(cmd);
            super.addCommandUI(cmd);
        }

        public void removeCommandUI(CommandUI cmd) {
            if (held.removeElement(cmd)) super.removeCommandUI(cmd);
        }
    }

    /** Records push alarms: one per MIDlet class, as MIDP specifies. */
    static final class AlarmRegistry implements PushRegistryDelegate, Implementation {
        private final Hashtable alarms = new Hashtable();

        public long registerAlarm(String midlet, long time) throws ClassNotFoundException {
            Class.forName(midlet);
            Long previous = (Long) alarms.put(midlet, Long.valueOf(time));
            System.out.println("Push alarm registered: " + midlet + " at " + new java.util.Date(time));
            return previous == null ? 0 : previous.longValue();
        }

        public void registerConnection(String connection, String midlet, String filter) {
            throw new UnsupportedOperationException("push connections");
        }

        public boolean unregisterConnection(String connection) {
            return false;
        }

        public String[] listConnections(boolean available) {
            return new String[0];
        }

        public String getMIDlet(String connection) {
            return null;
        }

        public String getFilter(String connection) {
            return null;
        }
    }

    /**
     * The emulator as MIDlets see it, with record stores shared while open: each store name has
     * one open store and a count of its opens. The stores themselves are the emulator's, whichever
     * --rms chose.
     */
    public static final class SharedStores implements MicroEmulator, RecordStoreManager {
        public final MicroEmulator emulator;
        private final Hashtable open = new Hashtable();

        SharedStores(MicroEmulator emulator) {
            this.emulator = emulator;
        }

        private RecordStoreManager stores() {
            return emulator.getRecordStoreManager();
        }

        public synchronized RecordStore openRecordStore(String name, boolean create) throws RecordStoreException {
            SharedStore store = (SharedStore) open.get(name);
            if (store == null) {
                store = new SharedStore(name, stores().openRecordStore(name, create));
                open.put(name, store);
            }
            store.opens++;
            return store;
        }

        synchronized void close(SharedStore store) throws RecordStoreException {
            if (store.opens > 0 && --store.opens > 0) return;
            open.remove(store.name);
            store.store.closeRecordStore();
        }

        /** The emulator starts a MIDlet: none of its stores is open. */
        public synchronized void init(MicroEmulator emulator) {
            open.clear();
            stores().init(emulator);
        }

        public RecordStoreManager getRecordStoreManager() {
            return this;
        }

        public Launcher getLauncher() {
            return emulator.getLauncher();
        }

        public String getAppProperty(String key) {
            return emulator.getAppProperty(key);
        }

        public java.io.InputStream getResourceAsStream(String name) {
            return emulator.getResourceAsStream(name);
        }

        public void notifyDestroyed(MIDletContext context) {
            emulator.notifyDestroyed(context);
        }

        public void destroyMIDletContext(MIDletContext context) {
            emulator.destroyMIDletContext(context);
        }

        public int checkPermission(String permission) {
            return emulator.checkPermission(permission);
        }

        public boolean platformRequest(String url) {
            return emulator.platformRequest(url);
        }

        public String getName() {
            return stores().getName();
        }

        public void deleteRecordStore(String name) throws RecordStoreException {
            stores().deleteRecordStore(name);
        }

        public String[] listRecordStores() {
            return stores().listRecordStores();
        }

        public void saveChanges(RecordStoreImpl store) throws RecordStoreException {
            stores().saveChanges(store);
        }

        public int getSizeAvailable(RecordStoreImpl store) {
            return stores().getSizeAvailable(store);
        }

        public void deleteStores() {
            stores().deleteStores();
        }

        public void setRecordListener(ExtendedRecordListener listener) {
            stores().setRecordListener(listener);
        }

        public void fireRecordStoreListener(int type, String name) {
            stores().fireRecordStoreListener(type, name);
        }

        /** One open record store, handed to every open of its name until the last close. */
        final class SharedStore extends RecordStore {
            final String name;
            final RecordStore store;
            int opens;

            SharedStore(String name, RecordStore store) {
                this.name = name;
                this.store = store;
            }

            public void closeRecordStore() throws RecordStoreException {
                close(this);
            }

            public int addRecord(byte[] data, int offset, int size) throws RecordStoreException {
                return store.addRecord(data, offset, size);
            }

            public void deleteRecord(int id) throws RecordStoreException {
                store.deleteRecord(id);
            }

            public RecordEnumeration enumerateRecords(RecordFilter filter, RecordComparator comparator, boolean keepUpdated)
                    throws javax.microedition.rms.RecordStoreNotOpenException {
                return store.enumerateRecords(filter, comparator, keepUpdated);
            }

            public int getNumRecords() throws javax.microedition.rms.RecordStoreNotOpenException {
                return store.getNumRecords();
            }

            public byte[] getRecord(int id) throws RecordStoreException {
                return store.getRecord(id);
            }

            public int getSizeAvailable() throws javax.microedition.rms.RecordStoreNotOpenException {
                return store.getSizeAvailable();
            }

            public void setRecord(int id, byte[] data, int offset, int size) throws RecordStoreException {
                store.setRecord(id, data, offset, size);
            }
        }
    }
}
