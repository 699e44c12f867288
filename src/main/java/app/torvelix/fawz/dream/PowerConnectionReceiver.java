/*
 * A manifest receiver that starts the charging trigger on power connection, but only below API 26;
 * from 26 on, the charging job scheduled by FallbackLauncher takes this role.
 */
package app.torvelix.fawz.dream;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class PowerConnectionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (Build.VERSION.SDK_INT < 26 && Intent.ACTION_POWER_CONNECTED.equals(intent.getAction()))
                FallbackLauncher.onChargingJob(context, true);
        } catch (Exception ignored) {
        }
    }
}
