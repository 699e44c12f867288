package app.torvelix.fawz;

import android.content.Context;
import android.content.Intent;

import app.torvelix.fawz.dream.FallbackLauncher;

/** Runs the alarm receiver's recovery, refreshes mosque mode, and after a
 *  boot restores the fallback launcher when it is enabled. */
public class BootReceiver extends AlarmReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        // Recovery in the superclass runs first. Mosque mode is refreshed for every action, but
        // the launcher is restored only after boot.
        super.onReceive(context, intent);
        MosqueMode.refresh(context);
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
                && FallbackLauncher.enabled(context))
            FallbackLauncher.restore(context);
    }
}
