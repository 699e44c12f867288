/*
 * Checks the receiver's two entry points against one stored alarm: a ring intent must start
 * AlarmService for the named alarm and arm its next time, while a boot intent must only re-arm.
 * Both tests go through storeAndReceive, which saves a single enabled alarm whose first upcoming
 * time is already past, delivers the intent straight to onReceive, and returns what the shadow
 * AlarmManager holds afterwards.
 */
package app.torvelix.fawz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPendingIntent;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a fresh instance for each test, so now and at are read per test; at is one hour
     * (3,600,000 ms) after now and is the only future ring time stored.
     */
    private final long now = System.currentTimeMillis();
    private final long at = now + 3_600_000L;

    private List<ShadowAlarmManager.ScheduledAlarm> storeAndReceive(String action) throws Exception {
        AlarmScheduler.save(app, new JSONArray().put(new JSONObject()
            .put("id", "wake").put("enabled", true)
            // The first ring has just fired: the next is armed.
            .put("upcoming", new JSONArray().put(now - 1_000L).put(at))));
        Intent intent = new Intent(action);
        // Only the ring action carries the alarm id under the fawzAlarm extra; the boot intent has
        // none, so the receiver has to find the alarm in storage.
        if (AlarmScheduler.ACTION_RING.equals(action)) intent.putExtra("fawzAlarm", "wake");
        new AlarmReceiver().onReceive(app, intent);
        // Read after onReceive has returned, so the list holds what the receiver armed.
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    @Test
    public void ringStartsTheServiceForThatAlarmAndArmsItsNextRing() throws Exception {
        List<ShadowAlarmManager.ScheduledAlarm> alarms = storeAndReceive(AlarmScheduler.ACTION_RING);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AlarmService.class.getName(), started.getComponent().getClassName());
        assertEquals("wake", started.getStringExtra(AlarmService.EXTRA_ID));
        // Exactly one alarm: the past time (now − 1000) is passed over and only at is scheduled.
        assertEquals(1, alarms.size());
        assertEquals(at, alarms.get(0).getTriggerAtMs());
    }

    @Test
    public void bootReArmsTheStoredAlarmsWithoutRinging() throws Exception {
        List<ShadowAlarmManager.ScheduledAlarm> alarms = storeAndReceive(Intent.ACTION_BOOT_COMPLETED);
        // Null means no service was started, so a boot never rings the alarm.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(1, alarms.size());
        assertEquals(at, alarms.get(0).getTriggerAtMs());
        // The armed PendingIntent must lead back to this receiver with the ring action and the
        // alarm id, so that the alarm can still ring after the reboot.
        ShadowPendingIntent ring = shadowOf(alarms.get(0).operation);
        assertEquals(AlarmScheduler.ACTION_RING, ring.getSavedIntent().getAction());
        assertEquals(AlarmReceiver.class.getName(), ring.getSavedIntent().getComponent().getClassName());
        assertEquals("wake", ring.getSavedIntent().getStringExtra("fawzAlarm"));
    }
}
