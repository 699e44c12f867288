/*
 * Resolves how one widget looks by merging its config overrides with the app's stored look prefs,
 * then renders that look as bitmaps: a rounded themed background, a prayer-day arc with a sun
 * marker, a progress ring, a row of dots and a star ornament. The constructor does all resolution
 * and fixes the palette in final fields, which every drawing method reads. arc() sets vInsetY
 * before calling point() and arcPath(), so those two helpers give correct positions only while
 * arc() runs. The sky fields must hold the wanted values before background() is called with the
 * "sky" theme.
 */
package app.torvelix.fawz.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;

import org.json.JSONObject;

/** Look = the app look ∧ the widget's override. The widget config carries only overrides;
 *  an absent key (or "app") inherits the app value from the stored prefs. */
final class Look {
    // Allowed values; anything else falls back to the default in pick().
    static final String[] THEMES = {"green", "light", "dark", "gold", "glass", "image", "sky"};
    /**
     * "photo" means the user's stored picture; picture() falls back to the bundled "night" image
     * when that file is missing or fails to decode.
     */
    static final String[] IMAGES = {"night", "dunes", "arabesque", "dawn", "mosque", "oasis",
        "lanterns", "mountain", "sea", "zellige", "photo"};
    static final String[] ACCENTS = {"gold", "mint", "sky", "rose", "lavender", "sand", "white", "emerald"};

    /**
     * The object returned by WData.settings(c), with the widget's clock, iqama and place-name
     * overrides written into it before it is stored.
     */
    final WData.Settings settings;
    final String theme, image, accentName;
    final boolean arabic, arabicDigits, night;
    final int photoVersion;
    // primary = text/ink colour; secondary and faint = translucent variants of it; pill = chip fill.
    // The accent is bright on dark surfaces and deep on light ones.
    final int primary, secondary, faint, pill, accent, ornament;
    final int hex; // custom accent colour, negative when unset

    /**
     * Field order matters: theme and night must be assigned before isLightSurface() is called, and
     * primary before secondary, faint and ornament derive from it.
     */
    Look(Context c, JSONObject cfg){
        JSONObject p= WData.json(c,WData.K_PREFS); // app look settings
        WData.Settings s= WData.settings(c);
        // Only "12" or "24" replace the clock format; "app" or any other value keeps the app
        // setting.
        String xc= cfg.optString("x_clock","app");
        if("12".equals(xc)||"24".equals(xc)) s.clock= xc;
        // Hiding can only switch iqama off; showing it leaves the app's iqOn value unchanged.
        if(!KindPrefs.show(cfg,"iqama")) s.iqOn= false;
        if(!KindPrefs.show(cfg,"city")) s.placeName= ""; // hide the place name line too
        this.settings=s;
        this.hex=KindPrefs.hex(cfg.optString("x_hex",""));
        // Example: a widget with theme "app" and prefs theme "sky" resolves to "sky"; a stored
        // "neon" in either place resolves to "gold".
        this.theme=pick(cfg.optString("theme","app"),p.optString("theme","gold"),THEMES,"gold");
        this.image=pick(cfg.optString("image","app"),p.optString("image","night"),IMAGES,"night");
        this.accentName=pick(cfg.optString("accent","app"),p.optString("accent","sand"),ACCENTS,"sand");
        String digits=cfg.optString("digits","app");
        // Falls back first to the prefs "digits" key, then to the settings value; only the exact
        // string "arabic" turns Arabic digits on.
        if("app".equals(digits)) digits=p.optString("digits",s.digits);
        this.arabicDigits="arabic".equals(digits);
        String lang=cfg.optString("language","app");
        if("app".equals(lang)) lang=s.language;
        // Any language other than "en", including an empty or unknown one, is treated as Arabic
        // and mirrors the arc, ring and dots.
        this.arabic=!"en".equals(lang);
        // Night comes from the system UI mode, not from the theme; only the glass theme and the
        // arc's drawing use it.
        this.night=(c.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
            == Configuration.UI_MODE_NIGHT_YES;
        this.photoVersion=p.optInt("photoVersion",0);

        boolean light=isLightSurface();
        // Example: glass at night gives white ink on the dark veil, glass by day gives near-black;
        // image, sky and the default green share the pale cream ink.
        this.primary=theme.equals("light")?0xFF16241E:theme.equals("gold")?0xFF33240A
            :theme.equals("glass")?(night?0xFFFFFFFF:0xFF14211C):theme.equals("dark")?0xFFF2F2EE:0xFFF4F1E8;
        // Example: on a light surface the alpha is round(0.66*255)=168, giving primary with alpha
        // 0xA8.
        this.secondary=withAlpha(primary,light?.66f:.72f);
        this.faint=withAlpha(primary,light?.12f:.16f);
        this.pill=light?0x0F000000:0x1CFFFFFF;
        // Only this local choice swaps the gold accent to emerald on the gold theme; accentName
        // keeps "gold", so accentBright() and accentDeep() still return gold.
        String a=(theme.equals("gold")&&accentName.equals("gold"))?"emerald":accentName;
        this.accent=hex>=0?(light?KindPrefs.customDeep(hex):KindPrefs.customBright(hex))
            :(light?deep(a):bright(a));
        this.ornament=theme.equals("light")?0x1A0D4A37:theme.equals("gold")?0x4DFFFFFF
            :theme.equals("glass")?withAlpha(primary,.10f)
            :(theme.equals("image")||theme.equals("sky"))?0x1FFFFFFF:0x2ED9B25F;
    }

    /**
     * An "app" override takes the app value; the result is then checked against the allowed list,
     * so an invalid app value also falls back.
     */
    private static String pick(String own,String app,String[] allowed,String fallback){
        String v="app".equals(own)?app:own;
        for(String x:allowed) if(x.equals(v)) return v;
        return fallback;
    }

    boolean isLightSurface(){
        return "light".equals(theme)||"gold".equals(theme)
            ||("glass".equals(theme)&&!night);
    }
    /**
     * Replaces the alpha byte and keeps the RGB; alpha is expected in 0 to 1. Example:
     * withAlpha(0xFF16241E, .72f) gives 0xB816241E.
     */
    static int withAlpha(int rgb,float alpha){
        return (Math.round(alpha*255)<<24)|(rgb&0x00FFFFFF);
    }

    /**
     * Unlike the accent field, these ignore the surface and the emerald swap, so callers choose
     * the variant themselves.
     */
    int accentBright(){ return hex>=0?KindPrefs.customBright(hex):bright(accentName); }
    int accentDeep(){ return hex>=0?KindPrefs.customDeep(hex):deep(accentName); }

    /** Bright variant, for dark surfaces. */
    static int bright(String n){
        // Any unlisted name, including "gold", falls to the default branch.
        switch(n){ case "mint": return 0xFF9FE0C4; case "sky": return 0xFF9CC9F0;
            case "rose": return 0xFFF2A7BC; case "lavender": return 0xFFC6B5F2;
            case "sand": return 0xFFEBCB9C; case "white": return 0xFFFFFFFF;
            case "emerald": return 0xFF6FD3A8; default: return 0xFFE3BD6B; /* gold */ }
    }
    /** Deep variant, for light surfaces. */
    static int deep(String n){
        switch(n){ case "mint": return 0xFF1F7A5C; case "sky": return 0xFF2367A6;
            case "rose": return 0xFFB0405F; case "lavender": return 0xFF6449B5;
            case "sand": return 0xFF8E6128; case "white": return 0xFF16241E;
            case "emerald": return 0xFF0D4A37; default: return 0xFFA8771C; /* gold */ }
    }
    /** Ink drawn on the accent fill. */
    int onAccent(){ return isLightSurface()?0xFFFFFFFF:0xD9000000; }

    /** Themed background, clipped to a rounded rectangle. */
    Bitmap background(Context c,int wPx,int hPx,float radiusPx, boolean ornamentOn){
        // Sizes below 8 px are raised to 8, so zero or negative sizes still give a valid bitmap.
        Bitmap b=Bitmap.createBitmap(Math.max(8,wPx),Math.max(8,hPx),Bitmap.Config.ARGB_8888);
        Canvas cv=new Canvas(b); RectF r=new RectF(0,0,b.getWidth(),b.getHeight());
        // The clip is set before any layer, so every gradient, image and rim lands inside the
        // rounded corners.
        Path clip=new Path(); clip.addRoundRect(r,radiusPx,radiusPx,Path.Direction.CW); cv.clipPath(clip);
        Paint p=new Paint(Paint.ANTI_ALIAS_FLAG); float w=r.width(),h=r.height(),m=Math.max(w,h);
        switch(theme){
            case "light": // Soft Light "warm paper"
                p.setShader(new LinearGradient(0,0,0,h,0xFFFCFBF7,0xFFEFEDE5,Shader.TileMode.CLAMP)); cv.drawRect(r,p); break;
            case "dark": { // minimal charcoal
                p.setShader(new LinearGradient(0,0,0,h,0xFF151A18,0xFF090B0A,Shader.TileMode.CLAMP)); cv.drawRect(r,p);
                // The radial end colour has the same RGB with zero alpha, so the highlight fades
                // out instead of ending at a hard edge.
                p.setShader(new RadialGradient(w*0.9f,0,m*0.7f,0xFF1F2B26,0x1F2B26,Shader.TileMode.CLAMP)); cv.drawRect(r,p);
                break; }
            case "gold": { // Ivory Gold
                p.setShader(new LinearGradient(0,0,w,h,new int[]{0xFFF7E9BE,0xFFE2BF6E,0xFFC2933A},null,Shader.TileMode.CLAMP)); cv.drawRect(r,p);
                p.setShader(new RadialGradient(w*0.2f,0,m*0.6f,0x73FFFFFF,0x00FFFFFF,Shader.TileMode.CLAMP)); cv.drawRect(r,p);
                break; }
            case "glass": { // translucent veil with a thin rim
                p.setShader(new LinearGradient(0,0,w,h,night?0x66000000:0x8CFFFFFF,night?0x40000000:0x47FFFFFF,Shader.TileMode.CLAMP)); cv.drawRect(r,p);
                p.setShader(new RadialGradient(w*0.15f,h*0.1f,m*0.6f,night?0x266FD3A8:0x336FD3A8,0x6FD3A8,Shader.TileMode.CLAMP)); cv.drawRect(r,p);
                // The rim is inset by half its stroke width so the whole stroke stays inside the
                // clipped rounded rectangle.
                p.setShader(null); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(Math.max(1.5f,w/300f));
                p.setColor(night?0x47FFFFFF:0xB3FFFFFF); RectF in=new RectF(r); in.inset(p.getStrokeWidth()/2,p.getStrokeWidth()/2);
                cv.drawRoundRect(in,radiusPx,radiusPx,p); p.setStyle(Paint.Style.FILL); break; }
            case "image":
                Bitmap src=picture(c);
                // Centre-crop scaling. Example: a 400x200 widget and a 1000x1000 image give
                // s=max(0.4,0.2)=0.4, a 400x400 image shifted up by 100 px.
                if(src!=null){ float s=Math.max(w/src.getWidth(),h/src.getHeight());
                    Matrix mx=new Matrix(); mx.setScale(s,s); mx.postTranslate((w-src.getWidth()*s)/2f,(h-src.getHeight()*s)/2f);
                    Paint ip=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG); BitmapShader sh=new BitmapShader(src,Shader.TileMode.CLAMP,Shader.TileMode.CLAMP); sh.setLocalMatrix(mx); ip.setShader(sh); cv.drawRect(r,ip);
                } else { p.setShader(new LinearGradient(0,0,0,h,0xFF13234A,0xFF070D22,Shader.TileMode.CLAMP)); cv.drawRect(r,p); }
                // A dark top-to-bottom scrim goes over both the picture and the fallback gradient,
                // so the light ink remains readable.
                p.setShader(new LinearGradient(0,0,0,h,0x2E000000,0x8C000000,Shader.TileMode.CLAMP)); cv.drawRect(r,p); break;
            case "sky": { // drawn by Sky
                // Reads skyTimes, skyNow and skyScene, which must be set before this call.
                Sky.draw(c,cv,r,skyTimes,skyNow,skyScene,arabic); break; }
            default: // deep green
                p.setShader(new LinearGradient(0,0,w,h,0xFF0D4A37,0xFF06281E,Shader.TileMode.CLAMP)); cv.drawRect(r,p);
                p.setShader(new RadialGradient(w*0.85f,-h*0.1f,m*0.75f,0xFF1B6B50,0x1B6B50,Shader.TileMode.CLAMP)); cv.drawRect(r,p);
                p.setShader(null); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(Math.max(1f,w/400f)); p.setColor(0x1FFFFFFF);
                RectF in=new RectF(r); in.inset(p.getStrokeWidth()/2,p.getStrokeWidth()/2); cv.drawRoundRect(in,radiusPx,radiusPx,p); p.setStyle(Paint.Style.FILL);
        }
        // Clears the shader so the paint holds no reference to the last gradient.
        p.setShader(null); return b;
    }

    /**
     * skyNow defaults to the moment this Look was built.
     */
    String skyScene="fawz_sky_"; long skyNow=System.currentTimeMillis(); double[] skyTimes;

    private Bitmap picture(Context c){
        try{
            // The user photo is tried first; a null decode falls through to the bundled drawable.
            if("photo".equals(image)&&WData.photo(c).exists()){
                BitmapFactory.Options o=new BitmapFactory.Options(); o.inSampleSize=1;
                Bitmap b=BitmapFactory.decodeFile(WData.photo(c).getAbsolutePath(),o); if(b!=null) return b;
            }
            // Looks up a drawable named by the fixed prefix plus the image name.
            String name="photo".equals(image)?"night":image;
            int id=c.getResources().getIdentifier("fawz_bg_"+name,"drawable",c.getPackageName());
            // An id of 0 means no such drawable; returning null makes background() draw its navy
            // gradient.
            if(id==0) return null;
            // inScaled=false decodes at the file's own pixel size instead of scaling for screen
            // density.
            BitmapFactory.Options o=new BitmapFactory.Options(); o.inScaled=false;
            return BitmapFactory.decodeResource(c.getResources(),id,o);
        }catch(Throwable e){return null;}
    }

    /** 8-point star with two nested squares and three concentric circles. */
    static void drawStar(Canvas cv,float cx,float cy,float size,int color,float stroke){
        Paint p=new Paint(Paint.ANTI_ALIAS_FLAG); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(stroke); p.setColor(color);
        float s=size/200f; Path star=new Path();
        // The star is laid out on a 200-unit box scaled by size/200: 16 vertices every 22.5
        // degrees from the top, alternating radius 92 and 58.
        for(int i=0;i<16;i++){ double a=Math.toRadians(-90+i*22.5); float rr=(i%2==0?92:58)*s;
            float x=cx+(float)(rr*Math.cos(a)),y=cy+(float)(rr*Math.sin(a)); if(i==0)star.moveTo(x,y);else star.lineTo(x,y); }
        star.close(); cv.drawPath(star,p);
        // Two squares with vertices at radius 64, rotated 45 and 0 degrees, so their corners touch
        // the middle circle.
        for(double off:new double[]{45,0}){ Path sq=new Path();
            for(int i=0;i<4;i++){ double a=Math.toRadians(off+i*90); float x=cx+(float)(64*s*Math.cos(a)),y=cy+(float)(64*s*Math.sin(a));
                if(i==0)sq.moveTo(x,y);else sq.lineTo(x,y);} sq.close(); cv.drawPath(sq,p);}
        for(float rr:new float[]{46,64,92}) cv.drawCircle(cx,cy,rr*s,p);
    }

    // ── Prayer arc: a circular segment through the five prayer marks with the sun at the
    //    current position. Mirrored for Arabic.
    private float vInsetY; // set by arc(), read by point()
    /**
     * Arabic runs the timeline right to left by flipping t.
     */
    private double mirror(double t){ return arabic? 1.0-t : t; }
    /**
     * Maps t in 0..1 onto the circle centred at (w/2+inset, vInsetY+r): t=0 is the left end, t=0.5
     * the top at y=vInsetY, and t=1 the right end at y=vInsetY+h.
     */
    private float[] point(float inset,float w,double r,double half,double t){
        double phi=-half+2*half*t; return new float[]{
            (float)(w/2f+inset+Math.sin(phi)*r), (float)(vInsetY+r-r*Math.cos(phi))}; }
    private Path arcPath(float inset,float w,double r,double half,double a,double b){
        // The curve is approximated by 48 straight segments.
        Path p=new Path(); int n=48;
        for(int i=0;i<=n;i++){ float[] pt=point(inset,w,r,half,a+(b-a)*i/(double)n); if(i==0)p.moveTo(pt[0],pt[1]); else p.lineTo(pt[0],pt[1]); }
        return p; }

    Bitmap arc(int wPx,int hPx,double[] today,long now,float density){ return arc(wPx,hPx,today,now,density,false); }

    Bitmap arc(int wPx,int hPx,double[] today,long now,float density,boolean alignColumns){
        Bitmap b=Bitmap.createBitmap(Math.max(8,wPx),Math.max(8,hPx),Bitmap.Config.ARGB_8888);
        Canvas cv=new Canvas(b); Paint p=new Paint(Paint.ANTI_ALIAS_FLAG);
        // marker is 6 dp; the vertical inset leaves room for the sun above the top of the arc.
        float marker=6f*density; vInsetY=1.2f*marker; float minInset=2.2f*marker;
        // With column alignment the inset is at least 10% of the width on each side.
        float inset=alignColumns? Math.max(minInset, b.getWidth()*0.10f) : minInset;
        float w=b.getWidth()-2f*inset, h=b.getHeight()-2f*vInsetY;
        // Circle through a chord of width w with rise h. Example: w=200, h=50 gives
        // r=25+40000/400=125 and half=asin(0.8), about 0.93 rad; the min keeps the asin argument
        // at most 1 against rounding.
        double r=h/2f + w*w/(8f*h), half=Math.asin(Math.min(1.0,w/2f/r)); int i;
        // t5 takes entries 0, 2, 3, 4 and 5 of today as the five marks.
        boolean locked=today==null||now<today[0]; // pre-first-prayer: sun sits at the start
        double[] t5= today==null?null:new double[]{today[0],today[2],today[3],today[4],today[5]};
        double progress; int next; boolean night;
        // Before the first mark and after the last, the sun is drawn pale; after the last, next=-1
        // marks every prayer as passed.
        if(locked||now<t5[0]){ progress=0; next=0; night=true; }
        else if(now>=t5[4]){ progress=1; next=-1; night=true; }
        else { for(i=0;i<3;i++) if(now<t5[i+1]) break; double span=t5[i+1]-t5[i];
            progress=(i+Math.min(1,Math.max(0,span>0?(now-t5[i])/span:0)))/4d; next=i+1; night=false; }
        // Faint dashed track, then the travelled part as an accent gradient.
        p.setStyle(Paint.Style.STROKE); p.setStrokeCap(Paint.Cap.ROUND);
        Path track=arcPath(inset,w,r,half,0,1); p.setStrokeWidth(1.3f*density);
        // Scales the existing alpha instead of replacing it. Example: secondary alpha 0xB8 becomes
        // about 0.45*184, or 83.
        p.setColor(withAlpha(secondary,.45f*Color.alpha(secondary)/255f)); // even dash gaps, one muted hairline
        p.setPathEffect(new DashPathEffect(new float[]{2*density,4*density},0)); cv.drawPath(track,p); p.setPathEffect(null);
        if(progress>0){ Path done=arcPath(inset,w,r,half,mirror(0),mirror(progress));
            p.setStrokeWidth(2.4f*density); // crisp accent track on a clean timeline
            float[] a0=point(inset,w,r,half,mirror(0)), a1=point(inset,w,r,half,mirror(progress));
            // A horizontal gradient from the faded to the full accent; when both ends share an x,
            // one pixel is added so the gradient has a non-zero length.
            p.setShader(new LinearGradient(a0[0],0,a1[0]==a0[0]?a0[0]+1f:a1[0],0,withAlpha(accent,.35f),accent,Shader.TileMode.CLAMP));
            cv.drawPath(done,p); p.setShader(null); }
        // Prayer marks: passed ones in the accent, the next one white with an accent ring;
        // marks under the sun are skipped.
        p.setStyle(Paint.Style.FILL);
        // Sun position on the mirrored timeline, computed before the marks so they can avoid it.
        float[] sp=point(inset,w,r,half,mirror(progress));
        for(i=0;i<5;i++){ float[] pt=point(inset,w,r,half,mirror(i/4d));
            // A mark closer than 1.6 markers to the sun centre is skipped because the sun would
            // cover it.
            if(Math.hypot(pt[0]-sp[0],pt[1]-sp[1])<1.6f*marker) continue; // covered by the sun edge
            boolean past= next==-1||i<next, isNext=(i==next);
            float rad=isNext?.6f*marker:.42f*marker;
            p.setColor(isNext?0xFFFFFFFF:(past?accent:withAlpha(secondary,.35f)));
            cv.drawCircle(pt[0],pt[1],rad,p);
            if(isNext){ p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(1.4f*density); p.setColor(accent); cv.drawCircle(pt[0],pt[1],rad,p); p.setStyle(Paint.Style.FILL); }
        }
        // Sun disk with a soft glow, kept inside the bitmap; paler at night.
        int sun= night?0xFFE8EEFC:0xFFFFE39A;
        // The glow radius is the sun's distance to the nearest edge, capped at minInset. It never
        // drops below marker, so near an edge it can still be clipped.
        float glow=Math.max(marker, Math.min(minInset,Math.min(Math.min(sp[0],b.getWidth()-sp[0]),Math.min(sp[1],b.getHeight()-sp[1]))));
        p.setShader(new RadialGradient(sp[0],sp[1],glow,withAlpha(sun,.75f),withAlpha(sun,0f),Shader.TileMode.CLAMP));
        cv.drawCircle(sp[0],sp[1],glow,p); p.setShader(null);
        p.setColor(sun); cv.drawCircle(sp[0],sp[1],.85f*marker,p);
        return b; }

    Bitmap ring(int sizePx,double value,float strokePx){
        Bitmap b=Bitmap.createBitmap(Math.max(8,sizePx),Math.max(8,sizePx),Bitmap.Config.ARGB_8888);
        Canvas cv=new Canvas(b); Paint p=new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(strokePx); p.setStrokeCap(Paint.Cap.ROUND);
        RectF r=new RectF(strokePx,strokePx,sizePx-strokePx,sizePx-strokePx);
        p.setColor(faint); cv.drawOval(r,p);
        float sweep=(float)(360*Math.min(1,Math.max(0,value)));
        if(sweep>0){ p.setColor(accent); cv.drawArc(r,-90,arabic?-sweep:sweep,false,p); }
        return b;
    }

    /** Row of dots, filled with the accent where on[i] is set; the last dot also gets an accent
     *  ring. Mirrored for Arabic. */
    Bitmap dots(boolean[] on,float density){
        // Example: 5 dots at density 2 give d=18, gap=10, width 5*18+4*10+4=134 and height 22; an
        // empty array gives a blank bitmap at least 8 px wide.
        float d=9f*density, gap=5f*density; int w=(int)(on.length*d+(on.length-1)*gap+2*density),h=(int)(2*density+d);
        Bitmap b=Bitmap.createBitmap(Math.max(8,w),Math.max(8,h),Bitmap.Config.ARGB_8888); Canvas cv=new Canvas(b);
        Paint p=new Paint(Paint.ANTI_ALIAS_FLAG);
        // Colour comes from on[i] but position from k, so in Arabic on[0] is drawn rightmost and
        // the ringed last dot leftmost.
        for(int i=0;i<on.length;i++){ int k=arabic?(on.length-1-i):i; float cx=density+d/2+k*(d+gap),cy=h/2f;
            p.setStyle(Paint.Style.FILL); p.setColor(on[i]?accent:faint); cv.drawCircle(cx,cy,d/2,p);
            if(i==on.length-1){ p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(1.2f*density); p.setColor(accent);
                // The ring radius shrinks by half the 1.2 dp stroke, keeping the ring inside the
                // dot.
                cv.drawCircle(cx,cy,d/2-0.6f*density,p); }
        }
        return b;
    }
}
