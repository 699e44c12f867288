package app.torvelix.fawz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Starts the ring when an armed alarm fires, and re-arms the stored alarms after every ring and
 *  for every other action BootReceiver passes on (after a boot AlarmManager holds none). */
public class AlarmReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        if (AlarmScheduler.ACTION_RING.equals(intent.getAction()))
            AlarmService.start(context, intent.getStringExtra(AlarmService.EXTRA_ID));
        // Each alarm has only its next ring armed, so the one that just fired is armed again for
        // the ring after it (scheduleAll arms only rings after now).
        AlarmScheduler.scheduleAll(context);
    }
}
