/*
 * Builds a settings screen in code with three controls, each of which writes to the "fawz_dream"
 * preferences as soon as it changes: the "dim" switch (default on), the "digits" choice of
 * "arabic" or "latin" (default latin, read by DreamPanel.start), and the "forceFallback" switch
 * (default off). Labels switch between Arabic and English according to DreamData's arabic flag.
 */
package app.torvelix.fawz.dream;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import app.torvelix.fawz.widget.DreamData;

public class DreamSettingsActivity extends Activity {
    @Override public void onCreate(Bundle state) {
        // The padding values are raw pixels, not dp.
        super.onCreate(state); LinearLayout root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(32,48,32,48); Switch dim=new Switch(this); dim.setText(new DreamData(this).arabic ? "إضاءة منخفضة" : "Low brightness"); dim.setChecked(getSharedPreferences("fawz_dream",MODE_PRIVATE).getBoolean("dim",true)); dim.setOnCheckedChangeListener((b,on)->getSharedPreferences("fawz_dream",MODE_PRIVATE).edit().putBoolean("dim",on).apply()); root.addView(dim);
        TextView digitText=new TextView(this); digitText.setText(new DreamData(this).arabic ? "الأرقام: 123 / ١٢٣" : "Digits: 123 / ١٢٣"); root.addView(digitText);
        // The button ids are generated at runtime, so the listener compares against
        // arabic.getId(), and any other checked id is stored as "latin".
        RadioGroup digits=new RadioGroup(this); digits.setOrientation(LinearLayout.HORIZONTAL); RadioButton latin=new RadioButton(this), arabic=new RadioButton(this); latin.setId(View.generateViewId()); arabic.setId(View.generateViewId()); latin.setText("123"); arabic.setText("١٢٣"); digits.addView(latin); digits.addView(arabic); digits.check("arabic".equals(getSharedPreferences("fawz_dream",MODE_PRIVATE).getString("digits","latin"))?arabic.getId():latin.getId()); digits.setOnCheckedChangeListener((g,id)->getSharedPreferences("fawz_dream",MODE_PRIVATE).edit().putString("digits",id==arabic.getId()?"arabic":"latin").apply()); root.addView(digits);
        Switch fallback=new Switch(this); fallback.setText(new DreamData(this).arabic ? "استخدم شاشة الشحن البديلة حتى عند توفر شاشة التوقف" : "Force charging screen even when system screen saver is available"); fallback.setChecked(getSharedPreferences("fawz_dream",MODE_PRIVATE).getBoolean("forceFallback",false)); fallback.setOnCheckedChangeListener((b,on)->getSharedPreferences("fawz_dream",MODE_PRIVATE).edit().putBoolean("forceFallback",on).apply()); root.addView(fallback);
        setContentView(root);
    }
}
