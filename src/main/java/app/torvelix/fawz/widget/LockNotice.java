package app.torvelix.fawz.widget;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import app.torvelix.fawz.R;

import org.json.JSONObject;

/**
 * إشعار «الصلاة القادمة على شاشة القفل»: إشعار مستمر صامت باسم الصلاة
 * والعدّ التنازلي إليها والإقامة، بلا صوت ولا اهتزاز، على قناة منخفضة
 * الأهمية بلا شارة. يبدأ مطفأً ويُحفظ تشغيله تحت المفتاح lockNotice
 */
public final class LockNotice {

    private LockNotice() {
    }

    /** معرّف الإشعار الثابت */
    static final int ID = 7402;
    static final String CHANNEL = "fawz_next_prayer";
    static final String K_ON = "lockNotice";

    static boolean on(Context ctx) {
        return WData.sp(ctx).getBoolean(K_ON, false);
    }

    static void set(Context ctx, boolean on) {
        WData.sp(ctx).edit().putBoolean(K_ON, on).apply();
    }

    /** هل الإشعارات مسموحة؟ دون طلب الإذن */
    static boolean allowed(Context ctx) {
        // Any failure, including one thrown by the platform, is treated as not allowed.
        try {
            return NotificationManagerCompat.from(ctx).areNotificationsEnabled();
        } catch (Throwable e) {
            return false;
        }
    }

    /** يعيد بناء الإشعار من الصلاة القادمة، ويلغيه حين لا يكون مفعّلًا أو
     *  مسموحًا أو لا توجد صلاة قادمة */
    static void refresh(Context ctx) {
        try {
            NotificationManagerCompat nm = NotificationManagerCompat.from(ctx);
            // Cancels before returning, so switching off or losing permission removes a notice
            // already shown.
            if (!on(ctx) || !allowed(ctx)) {
                nm.cancel(ID);
                return;
            }
            long now = System.currentTimeMillis();
            WData.Settings s = WData.settings(ctx);
            Prayer.Moment moment = Prayer.moment(s, now);
            if (moment == null) {
                nm.cancel(ID);
                return;
            }
            // An empty config gives the app-wide look, used here for the language.
            Look look = new Look(ctx, new JSONObject());
            boolean ar = look.arabic;
            // Must run before notify: from Android O on, a notification posted to a channel that
            // does not exist is not shown.
            channel(ctx, ar);

            String title = Prayer.title(moment, ar);
            String body = Prayer.subline(ctx, look, moment, true);
            String sub = Prayer.headline(moment, ar);
            long when = moment.target();

            NotificationCompat.Builder n = new NotificationCompat.Builder(ctx, CHANNEL)
                    .setSmallIcon(R.drawable.ic_stat_fawz)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setSubText(sub)
                    // العدّ التنازلي المباشر إلى وقت الصلاة في واجهة النظام
                    .setWhen(when)
                    .setShowWhen(true)
                    .setUsesChronometer(true)
                    .setChronometerCountDown(true)
                    // مستمر: لا يُزال بالسحب
                    .setOngoing(true)
                    .setOnlyAlertOnce(true)
                    .setSilent(true)
                    .setLocalOnly(true)
                    .setCategory(NotificationCompat.CATEGORY_REMINDER)
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    // على شاشة القفل كاملة (اسم الصلاة والعدّ التنازلي)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setColor(0xFF1F7A5A)
                    .setContentIntent(Render.open(ctx, "/islam/prayer/"));
            nm.notify(ID, n.build());
        } catch (Throwable e) {
            // الإشعار ميزة إضافية: يُسجَّل الخطأ ولا يُسقط شيئًا
            Log.w("FawzLockNotice", "refresh failed", e);
        }
    }

    private static void channel(Context ctx, boolean ar) {
        // Channels exist only from O on. Below that, PRIORITY_LOW on the builder applies instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        // IMPORTANCE_LOW: بلا صوت
        NotificationChannel ch = new NotificationChannel(CHANNEL,
                ar ? "الصلاة القادمة على شاشة القفل" : "Next prayer on the lock screen",
                NotificationManager.IMPORTANCE_LOW);
        ch.setDescription(ar ? "إشعار صامت دائم: الصلاة القادمة والعد التنازلي والإقامة"
                : "Silent ongoing notice: next prayer, countdown and iqama");
        ch.setSound(null, null);
        ch.enableVibration(false);
        ch.enableLights(false);
        ch.setShowBadge(false);
        ch.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(ch);
    }
}
