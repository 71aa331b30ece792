/*
 * Registers a push-registry alarm at the stored alarm date so the midlet can start itself, then
 * reports the outcome to the midlet through onAutoStartResult. That report happens on every path,
 * including every failure. As a Runnable, all the work happens in run().
 */
package unnamed;

import FenlaLor.DaysTo.Midlet_DaysTo;

import java.util.Date;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.PushRegistry;

/**
 * Registers the auto-start alarm.
 */
public final class AlarmRegistrar implements Runnable {
    private Midlet_DaysTo midlet;
    private SettingsStore settings;

    public AlarmRegistrar(Midlet_DaysTo midlet) {
        this.midlet = midlet;
        this.settings = midlet.mySettings;
    }

    /**
     * Registers a push alarm for the stored alarm date, if any,
     * and reports the result to the midlet.
     */
    public final void run() {
        boolean alarmRegistered = false;
        String midletClassName = midlet.getClass().getName();

        // With no alarm id or no alarm date there is nothing to register, and this counts as
        // success.
        if (settings.alarmId < 0 || settings.alarmDate == null) {
            alarmRegistered = true;
        } else {
            try {
                final Date alarmDate =  settings.getAlarmDate();
                // The alarm time is cut to the start of its minute before it is registered.
                final Date exactMinute = DateTools.startOfMinute(alarmDate);

                // The settings store is closed before the registry call is made.
                midlet.mySettings.closeStore();
                PushRegistry.registerAlarm(midletClassName, exactMinute.getTime());
                alarmRegistered = true;
            } catch (ClassNotFoundException cnfe) {
                Midlet_DaysTo.logLine("cannot register alarm");
            } catch (ConnectionNotFoundException cnfe) {
                Midlet_DaysTo.logLine("cannot register alarm");
            } catch (SecurityException se) {
                Midlet_DaysTo.logLine("cannot register alarm: SecurityException");
            } catch (Exception e) {
                Midlet_DaysTo.logLine("cannot register alarm");
            }
        }

        midlet.onAutoStartResult(alarmRegistered);
    }
}
