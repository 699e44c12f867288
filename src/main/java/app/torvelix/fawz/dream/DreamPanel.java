/*
 * Shows a black full-screen panel with a centred vertical column of text views: clock, date, hijri
 * date, next prayer and its time, a countdown, an optional iqama time, a rotating line, battery
 * state and a footer. On television it adds a row with five prayer times. start() posts the tick
 * runnable on the main looper, and the runnable re-posts itself at each whole second; a full
 * refresh from a new DreamData happens once a minute or when the next prayer time passes, while
 * the countdown updates every tick and the line fades to new text every 30 seconds. stop(), also
 * run on detach, ends the chain, and a layout listener scales the column to fit the screen.
 */
package app.torvelix.fawz.dream;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.torvelix.fawz.R;
import app.torvelix.fawz.widget.DreamData;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class DreamPanel extends FrameLayout {
    private static final int GOLD = 0xfff2b85b;
    private static final int CREAM = 0xffd8d2c8;
    private final Handler handler=new Handler(Looper.getMainLooper());
    /**
     * active gates both the tick and the fade-in end action; arabicDigits is read in start() and
     * used by digits() for every displayed number.
     */
    private boolean active, arabicDigits, television;
    /**
     * minute is the epoch minute of the last full refresh, and -1 forces one; nextPrayer holds
     * data.next in epoch ms, and a value of 0 or less means no prayer time; rotateAt is an
     * elapsedRealtime deadline; step is the counter passed to data.line.
     */
    private long minute=-1, nextPrayer, rotateAt; private int step;
    private DreamData data; private LinearLayout block; private LinearLayout prayerRow;
    private TextView clock, date, hijri, prayer, prayerTime, countdown, iqama, line, battery, footer;

    public DreamPanel(Context c) { this(c, false); }
    public DreamPanel(Context context, boolean tv) {
        super(context); television = tv || (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION;
        data = new DreamData(getContext()); setBackgroundColor(Color.BLACK);
        block=new LinearLayout(getContext()); block.setOrientation(LinearLayout.VERTICAL);
        block.setGravity(Gravity.CENTER); block.setPadding(dp(12),dp(16),dp(12),dp(16));
        // Set here for the first layout and again on each full refresh, because data is replaced
        // then.
        block.setLayoutDirection(data.arabic?View.LAYOUT_DIRECTION_RTL:View.LAYOUT_DIRECTION_LTR);
        LayoutParams bp=new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT, Gravity.CENTER); bp.setMargins(dp(20),dp(20),dp(20),dp(20));
        addView(block,bp);
        // text() and space() append to block, so the order of these calls fixes the vertical
        // order, and the weighted spacers share the leftover height.
        space(1.5f); clock=text(72,GOLD); clock.setTypeface(Typeface.DEFAULT,Typeface.BOLD); glow(clock);
        date=text(18,CREAM); hijri=text(16,CREAM); space(.8f);
        prayer=text(24,CREAM); prayerTime=text(26,CREAM);
        countdown=text(44,GOLD); countdown.setTypeface(Typeface.DEFAULT,Typeface.BOLD); glow(countdown); countdown.setTextDirection(View.TEXT_DIRECTION_LTR);
        iqama=text(15,CREAM); iqama.setVisibility(GONE);
        // prayerRow exists only on television, and the tick fills it only when it is non-null.
        if (television) {
            prayerRow=new LinearLayout(context); prayerRow.setGravity(Gravity.CENTER);
            block.addView(prayerRow,new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,dp(62)));
        }
        space(.8f);
        line=new TextView(context) {
            // Shrinks the text size step by step until the line fits in five rows
            protected void onMeasure(int w,int h) {
                // Tries sizes from 24 sp down to 15 sp and keeps the first that wraps the text
                // into five rows or fewer; if none fits, the loop exits at 14 sp, which is used
                // anyway. Example: 7 rows at 24 sp and 5 rows at 20 sp gives 20 sp.
                int width=MeasureSpec.getSize(w)-getCompoundPaddingLeft()-getCompoundPaddingRight();
                if (width>0) {
                    int size=24;
                    for (; size>14; size--) {
                        TextPaint paint=new TextPaint(getPaint()); paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,size,getResources().getDisplayMetrics()));
                        StaticLayout layout=StaticLayout.Builder.obtain(getText(),0,getText().length(),paint,width).setAlignment(Layout.Alignment.ALIGN_CENTER).setTextDirection(TextDirectionHeuristics.FIRSTSTRONG_RTL).setIncludePad(getIncludeFontPadding()).build();
                        if (layout.getLineCount()<=5) break;
                    }
                    setTextSize(TypedValue.COMPLEX_UNIT_SP,size);
                }
                super.onMeasure(w,h);
            }
        };
        // minLines 3 keeps the band's height steady as short and long lines alternate, and
        // maxLines 5 matches the limit used in onMeasure.
        line.setTextColor(GOLD); line.setGravity(Gravity.CENTER); line.setMaxLines(5); line.setMinLines(3); line.setEllipsize(null);
        block.addView(line,new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT)); line.setPadding(dp(14),dp(18),dp(14),dp(18)); line.setBackground(new StarBand()); space(.6f);
        battery=text(14,0xffb8ac95); space(.35f);
        LinearLayout foot=new LinearLayout(context); foot.setGravity(Gravity.CENTER);
        ImageView icon=new ImageView(context); icon.setImageResource(R.mipmap.ic_launcher); GradientDrawable bg=new GradientDrawable(); bg.setColor(0xff000000); bg.setCornerRadius(dp(5)); icon.setBackground(bg); icon.setClipToOutline(true); LinearLayout.LayoutParams ip=new LinearLayout.LayoutParams(dp(20),dp(20)); ip.setMargins(dp(6),0,dp(6),0); foot.addView(icon,ip);
        footer=new TextView(context); footer.setTextSize(14); footer.setTextColor(0xff9e978b); foot.addView(footer); block.addView(foot,new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
        // Lays the block out at a fixed design height and scales it down to fit the screen
        addOnLayoutChangeListener((v,l,t,r,b,oldl,oldt,oldr,oldb) -> {
            // Subtracts the 20 dp margin on each side. designHeight is at least 700 dp (640 dp on
            // TV), and the scale is their ratio capped at 1. Example: 560 dp available on a phone
            // gives a 700 dp design and a scale of 0.8; with 800 dp available the design is 800 dp
            // and the scale is 1.
            int availableHeight=Math.max(1,getHeight()-dp(40));
            int designHeight=Math.max(availableHeight,dp(television ? 640 : 700));
            // Each size is compared before it is set, because this listener runs after every
            // layout, and an unconditional requestLayout would keep re-triggering it.
            if (block.getLayoutParams().height!=designHeight) { block.getLayoutParams().height=designHeight; block.requestLayout(); }
            float scale=Math.min(1f,availableHeight/(float)designHeight);
            block.setScaleX(scale); block.setScaleY(scale);
            if (television) {
                // On television the width is widened by 1/scale so the block still fills the width
                // after scaling; at a scale of 0.8 the design width is 1.25 times the available
                // width.
                int designWidth=Math.round((getWidth()-dp(40))/scale);
                if (block.getLayoutParams().width!=designWidth) { block.getLayoutParams().width=designWidth; block.requestLayout(); }
            }
        });
    }
    /**
     * Converts dp to pixels with the display density, rounded to the nearest pixel.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
    private TextView text(int sp,int color) { TextView t=new TextView(getContext()); t.setTextSize(sp); t.setTextColor(color); t.setGravity(Gravity.CENTER); block.addView(t,new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT)); return t; }
    /**
     * A zero-height, one-pixel-wide view whose weight takes a share of the spare vertical space.
     */
    private void space(float w) { block.addView(new View(getContext()),new LinearLayout.LayoutParams(1,0,w)); }
    private void glow(TextView t) { t.setShadowLayer(dp(5),0,0,0x55f2b85b); }

    public View content() { return block; }
    public void start() {
        // Reads the digit choice on each start, so a change made in the settings screen applies
        // from the next start; the default is latin.
        arabicDigits="arabic".equals(getContext().getSharedPreferences("fawz_dream",Context.MODE_PRIVATE).getString("digits","latin"));
        // Resetting minute and nextPrayer forces a full refresh on the first tick, and rotateAt=0
        // shows a line at once. Removing the pending tick first means repeated calls to start()
        // never run two chains.
        active=true; minute=-1; nextPrayer=0;rotateAt=0; handler.removeCallbacks(tick); handler.post(tick);
    }
    /**
     * Clearing every callback ends the tick chain, and cancelling the animation stops a pending
     * fade.
     */
    public void stop() { active=false; handler.removeCallbacksAndMessages(null); if (line!=null) line.animate().cancel(); }
    @Override protected void onDetachedFromWindow() { stop(); super.onDetachedFromWindow(); }

    private final Runnable tick=new Runnable() { @Override public void run() {
        // Wall-clock time drives what is shown, while the monotonic elapsed time drives the line
        // rotation, so clock changes don't speed it up or stall it.
        if(!active||block==null)return; long now=System.currentTimeMillis(); long elapsed=SystemClock.elapsedRealtime();
        // Full refresh once a minute or once the upcoming prayer has passed
        if(minute!=now/60000 || nextPrayer>0&&nextPrayer<=now){minute=now/60000;data=new DreamData(getContext());data.update(now);nextPrayer=data.next;
            block.setLayoutDirection(data.arabic?View.LAYOUT_DIRECTION_RTL:View.LAYOUT_DIRECTION_LTR);
            Locale loc=data.arabic?new Locale("ar"):Locale.US;
            block.setTextDirection(data.arabic?View.TEXT_DIRECTION_RTL:View.TEXT_DIRECTION_LTR);
            // The system 24-hour setting picks the pattern, and this one formatter is reused for
            // prayer times, iqama and the television row.
            java.text.DateFormat f=new SimpleDateFormat(DateFormat.is24HourFormat(getContext())?"HH:mm":"hh:mm a",loc);
            // Only the 12-hour pattern has a space, placed before the AM/PM marker, so just that
            // suffix shrinks to 42%. Example: "07:45 PM" puts a span over indices 5 to 8.
            String clockText=digits(f.format(new Date(now))); SpannableString clockSpan=new SpannableString(clockText); int amPm=clockText.lastIndexOf(' '); if(amPm>=0) clockSpan.setSpan(new RelativeSizeSpan(.42f),amPm,clockText.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); clock.setText(clockSpan);
            date.setText(digits(new SimpleDateFormat(data.arabic?"EEEE، d MMMM yyyy":"EEEE, d MMMM yyyy",loc).format(new Date(now))));
            // Keeps only the text before the first newline of data.date(now), and the leading
            // crescent is accented in gold.
            String hijriText="☾ "+digits(data.date(now).split("\n",2)[0]); hijri.setText(accent(hijriText,0,1,false));
            // With no upcoming prayer the panel shows the unavailable message without an accent
            // and leaves the time empty.
            String prayerPrefix=data.arabic?"الصلاة القادمة: ":"Next prayer: "; String prayerText=nextPrayer>0 ? prayerPrefix+data.prayer : (data.arabic?"مواقيت الصلاة غير متاحة":"Prayer times unavailable"); prayer.setText(nextPrayer>0?accent(prayerText,prayerPrefix.length(),prayerText.length(),true):prayerText); prayerTime.setText(nextPrayer>0?digits(f.format(new Date(nextPrayer))):"");
            showIqama(f);
            if (prayerRow!=null) {
                // today[i] is read in the same order as names; entries of 0 or less show a dash,
                // and the item whose name equals data.prayer is outlined in gold.
                prayerRow.removeAllViews(); long[] today=data.today(now); String[] names=data.arabic?new String[]{"الفجر","الظهر","العصر","المغرب","العشاء"}:new String[]{"Fajr","Dhuhr","Asr","Maghrib","Isha"};
                for(int i=0;i<names.length;i++){TextView item=new TextView(getContext());item.setGravity(Gravity.CENTER);item.setTextSize(19);boolean isNext=nextPrayer>0&&names[i].equals(data.prayer);item.setTextColor(isNext?GOLD:CREAM);item.setTypeface(Typeface.DEFAULT,isNext?Typeface.BOLD:Typeface.NORMAL);item.setText(names[i]+"\n"+(today[i]>0?digits(f.format(new Date(today[i]))):"—"));if(isNext){GradientDrawable r=new GradientDrawable();r.setColor(0x22111111);r.setCornerRadius(dp(8));r.setStroke(dp(1),GOLD);item.setBackground(r);}prayerRow.addView(item,new LinearLayout.LayoutParams(0,LayoutParams.MATCH_PARENT,1));}
            }
            footer.setText(data.arabic?"تطبيق فوز":"Fawz app");
            // Registering a null receiver for the sticky battery broadcast returns the last
            // battery intent without registering anything.
            Intent batteryStatus=getContext().registerReceiver(null,new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if(batteryStatus!=null){
                int level=batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL,-1); int scale=batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE,100);
                // The integer percentage is level*100/scale, so level 45 with scale 50 gives 90. A
                // missing level leaves the value empty, and any plugged state adds the lightning
                // prefix.
                String state=batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED,0)!=0 ? "⚡ " : ""; String value=level>=0&&scale>0?(level*100/scale)+(data.arabic?"٪":"%"):""; String batteryText=digits(state+value);
                battery.setText(batteryText.startsWith("⚡")?accent(batteryText,0,1,false):batteryText);
            }
        }
        // Remaining time rounds up to whole seconds and is clamped at 0: 61,001 ms becomes 62 s,
        // which shows 00:01:02. Locale.US gives Latin digits here, which digits() then maps.
        long remaining=Math.max(0,(nextPrayer-now+999)/1000);countdown.setText(nextPrayer>0?digits(String.format(Locale.US,"%02d:%02d:%02d",remaining/3600,remaining/60%60,remaining%60)):"—");
        // Every 30 s, an even step counts as an ayah when its line is non-empty and differs from
        // the next step's line; it is then wrapped in ornamental brackets unless it already holds
        // the opening one. The text fades out over 500 ms, and the swap and 700 ms fade-in run
        // only if the panel is still active.
        if(elapsed>=rotateAt){rotateAt=elapsed+30000; int currentStep=step++; String currentLine=data.line(now,currentStep); boolean currentAyah=currentStep%2==0&&!currentLine.isEmpty()&&!currentLine.equals(data.line(now,currentStep+1)); String next=digits(currentAyah&&!currentLine.contains("\ufd3f")?"\ufd3f "+currentLine+" \ufd3e":currentLine); line.animate().alpha(0f).setDuration(500).withEndAction(()->{ if(active){line.setText(next);line.animate().alpha(1f).setDuration(700).start();}}).start();}
        // Delays until the next whole wall-clock second; at 250 ms past the second the delay is
        // 750 ms.
        handler.postDelayed(this,1000-(System.currentTimeMillis()%1000));
    }};
    /**
     * Colors the range [start, end) gold and also bolds it when strong is true.
     */
    private CharSequence accent(String value,int start,int end,boolean strong){ SpannableString out=new SpannableString(value); out.setSpan(new ForegroundColorSpan(GOLD),start,end,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); if(strong) out.setSpan(new StyleSpan(Typeface.BOLD),start,end,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); return out; }
    /**
     * Starts hidden and stays hidden without a prayer, without an "iqama" object, when "on" is
     * false, or on any exception. Otherwise it takes the offset in minutes for the matching prayer
     * and skips the second prayer (index 1) when nextPrayer falls on a Friday. Example: 15 minutes
     * shows nextPrayer plus 900,000 ms.
     */
    private void showIqama(java.text.DateFormat formatter){ iqama.setVisibility(GONE); if(nextPrayer<=0)return; try{JSONObject settings=new JSONObject(getContext().getSharedPreferences("fawz_widgets",Context.MODE_PRIVATE).getString("settings","{}")).optJSONObject("iqama"); if(settings==null||!settings.optBoolean("on",true))return; String[] names=data.arabic?new String[]{"الفجر","الظهر","العصر","المغرب","العشاء"}:new String[]{"Fajr","Dhuhr","Asr","Maghrib","Isha"},keys={"fajr","dhuhr","asr","maghrib","isha"};Calendar calendar=Calendar.getInstance();calendar.setTimeInMillis(nextPrayer);for(int i=0;i<names.length;i++)if(names[i].equals(data.prayer)){int minutes=settings.optInt(keys[i],0);if(minutes>0&&(i!=1||calendar.get(Calendar.DAY_OF_WEEK)!=Calendar.FRIDAY)){iqama.setText(digits((data.arabic?"🕌 الإقامة: ":"🕌 Iqama: ")+formatter.format(new Date(nextPrayer+minutes*60000L))));iqama.setVisibility(VISIBLE);}return;}}catch(Exception ignored){}}
    // Normalizes Latin, Arabic-Indic and Extended Arabic-Indic digits to the chosen digit set
    private String digits(String value){ StringBuilder out=new StringBuilder(); for(char c:value.toCharArray()){int digit=c>='0'&&c<='9'?c-'0':c>='\u0660'&&c<='\u0669'?c-0x660:c>='\u06f0'&&c<='\u06f9'?c-0x6f0:-1; out.append(digit<0?c:(char)((arabicDigits?0x660:'0')+digit));} return out.toString(); }

    /**
     * Draws an opaque black band tiled on a 48 dp grid with faint gold 16-point outlines whose
     * radius alternates between r and 0.54r. Short strokes join neighbouring stars horizontally
     * and vertically. The loops run one tile past the bounds and the clip trims the overflow, so
     * partial stars fill the edges.
     */
    private final class StarBand extends Drawable {
        private final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
        @Override public void draw(Canvas c){c.drawColor(Color.BLACK);paint.setColor(0x1FF2B85B);paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(dp(1));int s=dp(48);float r=s*.48f;int save=c.save();c.clipRect(getBounds());for(int y=getBounds().top;y<getBounds().bottom+s;y+=s)for(int x=getBounds().left;x<getBounds().right+s;x+=s){Path p=new Path();for(int i=0;i<16;i++){double a=Math.PI*i/8;float rr=i%2==0?r:r*.54f;float px=x+(float)Math.cos(a)*rr,py=y+(float)Math.sin(a)*rr;if(i==0)p.moveTo(px,py);else p.lineTo(px,py);}p.close();c.drawPath(p,paint);c.drawLine(x+r,y,x+s-r,y,paint);c.drawLine(x,y+r,x,y+s-r,paint);}c.restoreToCount(save);}
        /**
         * Alpha and color filters are ignored, and the drawable reports itself opaque because
         * draw() always fills black first.
         */
        @Override public void setAlpha(int a){} @Override public void setColorFilter(ColorFilter f){} @Override public int getOpacity(){return PixelFormat.OPAQUE;}
    }
}
