package app.torvelix.fawz;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles the End now action, records user changes to Do Not Disturb,
 * and re-checks the Mosque mode state on every other broadcast.
 */
public class MosqueModeReceiver extends BroadcastReceiver {
    /**
     * End now and DND changes have their own handlers. Every other action, including the start,
     * end and backup ticks, re-derives the state through refresh.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        if (MosqueMode.END_NOW.equals(action)) MosqueMode.endNow(context);
        else if (NotificationManager.ACTION_INTERRUPTION_FILTER_CHANGED.equals(action))
            MosqueMode.noticeUserChange(context);
        else MosqueMode.refresh(context);
    }
}
