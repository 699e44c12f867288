/*
 * Scales the text of home-screen widgets by one factor per layout. A table maps each widget layout
 * resource id to the text views inside it and a base size for each. apply looks up the row for the
 * layout a caller has already built into a RemoteViews and sets every listed view to base times
 * factor, in sp. A layout id missing from the table, or a factor within 0.01 of 1, leaves the
 * RemoteViews unchanged, so the caller must pass the same layout id the RemoteViews was created
 * from.
 */
package app.torvelix.fawz.widget;

import android.util.TypedValue;
import android.widget.RemoteViews;

import app.torvelix.fawz.R;

import java.util.HashMap;

/**
 * Package-private holder of static state and one static method; every member is static, and the
 * map is filled during class initialization before apply can read it.
 */
final class WSizes {
    /**
     * The private constructor stops callers from creating instances; the class is used only
     * through BASE_SIZES and apply.
     */
    private WSizes() {}

    // Layout id -> flat pairs of (text view id, base text size in tenths of sp).
    static final HashMap<Integer, int[]> BASE_SIZES = new HashMap<>();
    static {
        // The static block fills BASE_SIZES once, during class initialization, which completes before apply
        // can read the map. Base sizes in these rows run from 80 to 500 tenths, that is 8 sp to 50
        // sp at a factor of 1. Storing tenths keeps sizes such as 11.0 sp exact as ints. Calling
        // put on a key that is already present replaces its row, so a layout listed twice keeps
        // only its last row.
        BASE_SIZES.put(R.layout.w_board_ar_ltr, new int[]{R.id.w_board_iq, 220,R.id.w_board_adhan, 220});
        // Each board row lists the same two view ids at 220 tenths, so both views get 22 sp at a
        // factor of 1 and 17.6 sp at a factor of 0.8.
        BASE_SIZES.put(R.layout.w_board_latin_ltr, new int[]{R.id.w_board_iq, 220,R.id.w_board_adhan, 220});
        BASE_SIZES.put(R.layout.w_board_ltr, new int[]{R.id.w_board_iq, 220,R.id.w_board_adhan, 220});
        // w_x_value is the largest entry in this row: at a factor of 1.25 it becomes 380 / 10 ×
        // 1.25 = 47.5 sp, while w_x_title becomes 130 / 10 × 1.25 = 16.25 sp.
        BASE_SIZES.put(R.layout.w_clock_ltr, new int[]{R.id.w_x_title, 130,R.id.w_x_value, 380,R.id.w_x_date, 110,R.id.w_x_body, 150,R.id.w_x_footer, 100});
        // Spacing inside the array has no effect. The row has eight id and size pairs, sixteen
        // ints, so apply makes eight size calls for this layout.
        BASE_SIZES.put(R.layout.w_date_medium_ltr, new int[]{R.id.w_hlabel, 110,R.id.w_hday, 380,R.id.w_hmonth, 160,R.id.w_hyear, 120,R.id.w_glabel, 110,R.id.w_weekday, 180,R.id.w_greg, 140, R.id.w_next, 120});
        BASE_SIZES.put(R.layout.w_date_small_ltr, new int[]{R.id.w_weekday, 140,R.id.w_hday, 440,R.id.w_hmonth, 170,R.id.w_hyear, 120,R.id.w_greg, 110});
        // Eighteen pairs here: four header views, then six rows of name and time (r0 to r5), then
        // a label and a count. Only ids listed here are resized; any other text view in the layout
        // keeps its own size.
        BASE_SIZES.put(R.layout.w_day_large_ltr, new int[]{R.id.w_weekday, 170,R.id.w_hijri, 120,R.id.w_greg, 110,R.id.w_place, 100,R.id.w_r0_name, 150,R.id.w_r0_time, 150,R.id.w_r1_name, 150,R.id.w_r1_time, 150,R.id.w_r2_name, 150,R.id.w_r2_time, 150,R.id.w_r3_name, 150,R.id.w_r3_time, 150,R.id.w_r4_name, 150,R.id.w_r4_time, 150,R.id.w_r5_name, 150,R.id.w_r5_time, 150,R.id.w_label, 130,R.id.w_count, 150});
        BASE_SIZES.put(R.layout.w_day_medium_ltr, new int[]{R.id.w_title, 130, R.id.w_hijri, 110,R.id.w_place, 100,R.id.w_c0_name, 110,R.id.w_c0_time, 140,R.id.w_c1_name, 110,R.id.w_c1_time, 140,R.id.w_c2_name, 110,R.id.w_c2_time, 140,R.id.w_c3_name, 110,R.id.w_c3_time, 140,R.id.w_c4_name, 110,R.id.w_c4_time, 140,R.id.w_c5_name, 110,R.id.w_c5_time, 140});
        BASE_SIZES.put(R.layout.w_dhikr_item_ltr, new int[]{R.id.w_body, 160,R.id.w_en, 120,R.id.w_next, 120,R.id.w_ref, 110,R.id.w_counter, 100});
        BASE_SIZES.put(R.layout.w_dhikr_ltr, new int[]{R.id.w_title, 120,R.id.w_hint, 100,R.id.w_empty, 140});
        BASE_SIZES.put(R.layout.w_fast_ltr, new int[]{R.id.w_x_title, 130,R.id.w_x_left, 250,R.id.w_x_leftlabel, 110,R.id.w_x_right, 250,R.id.w_x_rightlabel, 110,R.id.w_x_body, 120,R.id.w_x_count, 200,R.id.w_x_footer, 100});
        BASE_SIZES.put(R.layout.w_hifz_ltr, new int[]{R.id.w_x_title, 130,R.id.w_x_left, 250,R.id.w_x_leftlabel, 110,R.id.w_x_right, 250,R.id.w_x_rightlabel, 110,R.id.w_x_body, 110,R.id.w_x_footer, 100});
        // The 500 tenths for w_hday is the largest base size in the table, 50 sp at a factor of 1
        // and 75 sp at a factor of 1.5.
        BASE_SIZES.put(R.layout.w_min_date_medium_ltr, new int[]{R.id.w_weekday, 130,R.id.w_greg, 120,R.id.w_hday, 500,R.id.w_hmonth, 220,R.id.w_occ, 120,R.id.w_occ2, 120});
        // The sh row repeats the numbers of the row above, yet it needs its own entry. Lookup is
        // by exact layout id, and a layout without an entry gets no scaling at all.
        BASE_SIZES.put(R.layout.w_min_date_medium_sh_ltr, new int[]{R.id.w_weekday, 130,R.id.w_greg, 120,R.id.w_hday, 500,R.id.w_hmonth, 220,R.id.w_occ, 120,R.id.w_occ2, 120});
        BASE_SIZES.put(R.layout.w_min_date_small_ltr, new int[]{R.id.w_weekday, 130,R.id.w_hday, 500,R.id.w_hmonth, 180,R.id.w_hyear, 120});
        BASE_SIZES.put(R.layout.w_min_date_small_sh_ltr, new int[]{R.id.w_weekday, 130,R.id.w_hday, 500,R.id.w_hmonth, 180,R.id.w_hyear, 120});
        // Six rows of name, time and ap (m0 to m5) plus city, sub, label and count make twenty-two
        // pairs.
        BASE_SIZES.put(R.layout.w_min_list_large_ltr, new int[]{R.id.w_city, 140,R.id.w_sub, 120,R.id.w_m0_name, 190,R.id.w_m0_time, 190,R.id.w_m0_ap, 120,R.id.w_m1_name, 190,R.id.w_m1_time, 190,R.id.w_m1_ap, 120,R.id.w_m2_name, 190,R.id.w_m2_time, 190,R.id.w_m2_ap, 120,R.id.w_m3_name, 190,R.id.w_m3_time, 190,R.id.w_m3_ap, 120,R.id.w_m4_name, 190,R.id.w_m4_time, 190,R.id.w_m4_ap, 120,R.id.w_m5_name, 190,R.id.w_m5_time, 190,R.id.w_m5_ap, 120,R.id.w_label, 120,R.id.w_count, 120});
        BASE_SIZES.put(R.layout.w_min_list_large_sh_ltr, new int[]{R.id.w_city, 140,R.id.w_sub, 120,R.id.w_m0_name, 190,R.id.w_m0_time, 190,R.id.w_m0_ap, 120,R.id.w_m1_name, 190,R.id.w_m1_time, 190,R.id.w_m1_ap, 120,R.id.w_m2_name, 190,R.id.w_m2_time, 190,R.id.w_m2_ap, 120,R.id.w_m3_name, 190,R.id.w_m3_time, 190,R.id.w_m3_ap, 120,R.id.w_m4_name, 190,R.id.w_m4_time, 190,R.id.w_m4_ap, 120,R.id.w_m5_name, 190,R.id.w_m5_time, 190,R.id.w_m5_ap, 120,R.id.w_label, 120,R.id.w_count, 120});
        BASE_SIZES.put(R.layout.w_min_list_medium_ltr, new int[]{R.id.w_city, 120,R.id.w_sub, 120,R.id.w_m0_name, 150,R.id.w_m0_time, 150,R.id.w_m0_ap, 90,R.id.w_m1_name, 150,R.id.w_m1_time, 150,R.id.w_m1_ap, 90,R.id.w_m2_name, 150,R.id.w_m2_time, 150,R.id.w_m2_ap, 90,R.id.w_m3_name, 150,R.id.w_m3_time, 150,R.id.w_m3_ap, 90,R.id.w_m4_name, 150,R.id.w_m4_time, 150,R.id.w_m4_ap, 90,R.id.w_m5_name, 150,R.id.w_m5_time, 150,R.id.w_m5_ap, 90});
        BASE_SIZES.put(R.layout.w_min_list_medium_sh_ltr, new int[]{R.id.w_city, 120,R.id.w_sub, 120,R.id.w_m0_name, 150,R.id.w_m0_time, 150,R.id.w_m0_ap, 90,R.id.w_m1_name, 150,R.id.w_m1_time, 150,R.id.w_m1_ap, 90,R.id.w_m2_name, 150,R.id.w_m2_time, 150,R.id.w_m2_ap, 90,R.id.w_m3_name, 150,R.id.w_m3_time, 150,R.id.w_m3_ap, 90,R.id.w_m4_name, 150,R.id.w_m4_time, 150,R.id.w_m4_ap, 90,R.id.w_m5_name, 150,R.id.w_m5_time, 150,R.id.w_m5_ap, 90});
        // The 80 tenths for the ap views is the smallest base size in the table: 8 sp at a factor
        // of 1, 6 sp at a factor of 0.75.
        BASE_SIZES.put(R.layout.w_min_list_small_ltr, new int[]{R.id.w_city, 120,R.id.w_m0_name, 130,R.id.w_m0_time, 130,R.id.w_m0_ap, 80,R.id.w_m1_name, 130,R.id.w_m1_time, 130,R.id.w_m1_ap, 80,R.id.w_m2_name, 130,R.id.w_m2_time, 130,R.id.w_m2_ap, 80,R.id.w_m3_name, 130,R.id.w_m3_time, 130,R.id.w_m3_ap, 80,R.id.w_m4_name, 130,R.id.w_m4_time, 130,R.id.w_m4_ap, 80,R.id.w_m5_name, 130,R.id.w_m5_time, 130,R.id.w_m5_ap, 80});
        BASE_SIZES.put(R.layout.w_min_list_small_sh_ltr, new int[]{R.id.w_city, 120,R.id.w_m0_name, 130,R.id.w_m0_time, 130,R.id.w_m0_ap, 80,R.id.w_m1_name, 130,R.id.w_m1_time, 130,R.id.w_m1_ap, 80,R.id.w_m2_name, 130,R.id.w_m2_time, 130,R.id.w_m2_ap, 80,R.id.w_m3_name, 130,R.id.w_m3_time, 130,R.id.w_m3_ap, 80,R.id.w_m4_name, 130,R.id.w_m4_time, 130,R.id.w_m4_ap, 80,R.id.w_m5_name, 130,R.id.w_m5_time, 130,R.id.w_m5_ap, 80});
        BASE_SIZES.put(R.layout.w_min_next_medium_ltr, new int[]{R.id.w_city, 120,R.id.w_name, 360,R.id.w_time, 300,R.id.w_ap, 170,R.id.w_m0_name, 160,R.id.w_m0_time, 160,R.id.w_m0_ap, 100,R.id.w_m1_name, 160,R.id.w_m1_time, 160,R.id.w_m1_ap, 100});
        BASE_SIZES.put(R.layout.w_min_next_medium_sh_ltr, new int[]{R.id.w_city, 120,R.id.w_name, 360,R.id.w_time, 300,R.id.w_ap, 170,R.id.w_m0_name, 160,R.id.w_m0_time, 160,R.id.w_m0_ap, 100,R.id.w_m1_name, 160,R.id.w_m1_time, 160,R.id.w_m1_ap, 100});
        BASE_SIZES.put(R.layout.w_min_next_small_ltr, new int[]{R.id.w_city, 120,R.id.w_name, 360,R.id.w_time, 300,R.id.w_ap, 170,R.id.w_after, 120});
        BASE_SIZES.put(R.layout.w_min_next_small_sh_ltr, new int[]{R.id.w_city, 120,R.id.w_name, 360,R.id.w_time, 300,R.id.w_ap, 170,R.id.w_after, 120});
        // The widest row: seven header cells (w_mh0 to w_mh6), forty-two day cells (w_mc0 to
        // w_mc41), plus title, date and footer give fifty-two pairs and 104 ints. apply therefore
        // records fifty-two size actions for this layout.
        BASE_SIZES.put(R.layout.w_monthcalendar_ltr, new int[]{R.id.w_x_title, 130,R.id.w_x_date, 170,R.id.w_mh0, 100,R.id.w_mh1, 100,R.id.w_mh2, 100,R.id.w_mh3, 100,R.id.w_mh4, 100,R.id.w_mh5, 100,R.id.w_mh6, 100, R.id.w_mc0, 130,R.id.w_mc1, 130,R.id.w_mc2, 130,R.id.w_mc3, 130,R.id.w_mc4, 130,R.id.w_mc5, 130,R.id.w_mc6, 130,R.id.w_mc7, 130,R.id.w_mc8, 130,R.id.w_mc9, 130,R.id.w_mc10, 130,R.id.w_mc11, 130,R.id.w_mc12, 130,R.id.w_mc13, 130,R.id.w_mc14, 130,R.id.w_mc15, 130,R.id.w_mc16, 130,R.id.w_mc17, 130,R.id.w_mc18, 130,R.id.w_mc19, 130,R.id.w_mc20, 130,R.id.w_mc21, 130,R.id.w_mc22, 130,R.id.w_mc23, 130,R.id.w_mc24, 130,R.id.w_mc25, 130,R.id.w_mc26, 130,R.id.w_mc27, 130,R.id.w_mc28, 130,R.id.w_mc29, 130,R.id.w_mc30, 130,R.id.w_mc31, 130,R.id.w_mc32, 130,R.id.w_mc33, 130,R.id.w_mc34, 130,R.id.w_mc35, 130,R.id.w_mc36, 130,R.id.w_mc37, 130,R.id.w_mc38, 130,R.id.w_mc39, 130,R.id.w_mc40, 130,R.id.w_mc41, 130,R.id.w_x_footer, 100});
        BASE_SIZES.put(R.layout.w_names_ltr, new int[]{R.id.w_x_title, 130,R.id.w_x_value, 300,R.id.w_x_body, 140,R.id.w_x_footer, 100});
        BASE_SIZES.put(R.layout.w_next_large_ltr, new int[]{R.id.w_place, 100,R.id.w_hijri, 110,R.id.w_label, 120,R.id.w_name, 340,R.id.w_count, 260,R.id.w_r0_name, 150,R.id.w_r0_time, 150,R.id.w_r1_name, 150,R.id.w_r1_time, 150,R.id.w_r2_name, 150,R.id.w_r2_time, 150,R.id.w_r3_name, 150,R.id.w_r3_time, 150,R.id.w_r4_name, 150,R.id.w_r4_time, 150,R.id.w_r5_name, 150,R.id.w_r5_time, 150});
        // This layout lists five secondary rows, p0 to p4, not six. Views left out of a row are
        // not touched by apply.
        BASE_SIZES.put(R.layout.w_next_medium_ltr, new int[]{R.id.w_label, 110,R.id.w_name, 280,R.id.w_time, 130,R.id.w_place, 100,R.id.w_count, 220,R.id.w_p0_name, 100,R.id.w_p0_time, 110,R.id.w_p1_name, 100,R.id.w_p1_time, 110,R.id.w_p2_name, 100,R.id.w_p2_time, 110,R.id.w_p3_name, 100,R.id.w_p3_time, 110,R.id.w_p4_name, 100,R.id.w_p4_time, 110});
        BASE_SIZES.put(R.layout.w_next_small_ltr, new int[]{R.id.w_place, 100,R.id.w_name, 260,R.id.w_time, 130,R.id.w_count, 200});
        BASE_SIZES.put(R.layout.w_occasion_small_ltr, new int[]{R.id.w_title, 130,R.id.w_days, 400,R.id.w_unit, 130,R.id.w_until, 130,R.id.w_date, 110});
        BASE_SIZES.put(R.layout.w_occasion_small_sh_ltr, new int[]{R.id.w_title, 130,R.id.w_days, 400,R.id.w_unit, 130,R.id.w_until, 130,R.id.w_date, 110});
        BASE_SIZES.put(R.layout.w_personal_ltr, new int[]{R.id.w_x_title, 130,R.id.w_x_body, 200,R.id.w_x_alt, 120,R.id.w_x_footer, 100});
        BASE_SIZES.put(R.layout.w_prayercalendar_ltr, new int[]{R.id.w_x_title, 130,R.id.w_x_date, 180,R.id.w_x_alt, 110,R.id.w_r0_name, 150,R.id.w_r0_time, 150,R.id.w_r1_name, 150,R.id.w_r1_time, 150,R.id.w_r2_name, 150,R.id.w_r2_time, 150,R.id.w_r3_name, 150,R.id.w_r3_time, 150,R.id.w_r4_name, 150,R.id.w_r4_time, 150,R.id.w_r5_name, 150,R.id.w_r5_time, 150,R.id.w_x_footer, 100});
        // The order of pairs inside a row does not matter, since each pair sets one view
        // independently of the others.
        BASE_SIZES.put(R.layout.w_quran_medium_ltr, new int[]{R.id.w_pct, 260,R.id.w_pctlabel, 100,R.id.w_title, 120,R.id.w_label, 110,R.id.w_line, 180,R.id.w_sub, 110,R.id.w_go, 120});
        BASE_SIZES.put(R.layout.w_quran_small_ltr, new int[]{R.id.w_title, 120,R.id.w_pct, 150,R.id.w_line, 130});
        BASE_SIZES.put(R.layout.w_ramadan_ltr, new int[]{R.id.w_x_title, 130,R.id.w_x_value, 320,R.id.w_x_body, 140,R.id.w_x_footer, 100});
        BASE_SIZES.put(R.layout.w_readinggoal_ltr, new int[]{R.id.w_x_title, 130,R.id.w_x_value, 240,R.id.w_x_body, 120,R.id.w_x_footer, 100});
        // Seven checklist rows each pair a 180-tenth check view with a 140-tenth label, 18 sp and
        // 14 sp at a factor of 1.
        BASE_SIZES.put(R.layout.w_routine_ltr, new int[]{R.id.w_x_title, 130,R.id.w_x_date, 120,R.id.w_check0, 180,R.id.w_check_label0, 140,R.id.w_check1, 180,R.id.w_check_label1, 140,R.id.w_check2, 180,R.id.w_check_label2, 140,R.id.w_check3, 180,R.id.w_check_label3, 140,R.id.w_check4, 180,R.id.w_check_label4, 140,R.id.w_check5, 180,R.id.w_check_label5, 140,R.id.w_check6, 180,R.id.w_check_label6, 140,R.id.w_x_footer, 100});
        BASE_SIZES.put(R.layout.w_sc_grid_ltr, new int[]{R.id.w_t0_name, 130,R.id.w_t1_name, 130,R.id.w_t2_name, 130,R.id.w_t3_name, 130,R.id.w_t4_name, 130,R.id.w_t5_name, 130,R.id.w_t6_name, 130,R.id.w_t7_name, 130});
        // A row with a single pair has length 2, so the loop in apply runs exactly once (i = 0,
        // and 0 + 1 < 2).
        BASE_SIZES.put(R.layout.w_sc_one_ltr, new int[]{R.id.w_t0_name, 140});
        BASE_SIZES.put(R.layout.w_streak_medium_ltr, new int[]{R.id.w_title, 120,R.id.w_days, 400,R.id.w_unit, 130,R.id.w_best, 110,R.id.w_htitle, 120,R.id.w_hdays, 300,R.id.w_hunit, 120,R.id.w_hayahs, 120});
        BASE_SIZES.put(R.layout.w_streak_small_ltr, new int[]{R.id.w_title, 120,R.id.w_days, 440,R.id.w_unit, 130,R.id.w_state, 110});
        // w_count at 340 tenths is 34 sp at a factor of 1 and 27.2 sp at a factor of 0.8.
        BASE_SIZES.put(R.layout.w_tasbih_medium_ltr, new int[]{R.id.w_count, 340,R.id.w_target, 120,R.id.w_phrase, 180,R.id.w_rounds, 120,R.id.w_today, 120,R.id.w_plus, 150,R.id.w_nextp, 130});
        BASE_SIZES.put(R.layout.w_tasbih_small_ltr, new int[]{R.id.w_phrase, 140,R.id.w_count, 280,R.id.w_target, 110,R.id.w_hint, 100});
        BASE_SIZES.put(R.layout.w_text_ltr, new int[]{R.id.w_title, 120,R.id.w_counter, 100,R.id.w_body, 160,R.id.w_en, 120,R.id.w_next, 120,R.id.w_ref, 110});
        BASE_SIZES.put(R.layout.w_wudu_ltr, new int[]{R.id.w_x_title, 130,R.id.w_x_value, 280,R.id.w_x_body, 120,R.id.w_x_footer, 100});
        // The right-to-left layouts start here. Their ids are separate keys, so changing sizes in
        // only the ltr row or only the rtl row makes the two text directions render at different
        // sizes.
        BASE_SIZES.put(R.layout.w_board_ar_rtl, new int[]{R.id.w_board_iq, 220,R.id.w_board_adhan, 220});
        BASE_SIZES.put(R.layout.w_board_latin_rtl, new int[]{R.id.w_board_iq, 220,R.id.w_board_adhan, 220});
        BASE_SIZES.put(R.layout.w_board_rtl, new int[]{R.id.w_board_iq, 220,R.id.w_board_adhan, 220});
        BASE_SIZES.put(R.layout.w_clock_rtl, new int[]{R.id.w_x_title, 130,R.id.w_x_value, 380,R.id.w_x_date, 110,R.id.w_x_body, 150,R.id.w_x_footer, 100});
        BASE_SIZES.put(R.layout.w_date_medium_rtl, new int[]{R.id.w_hlabel, 110,R.id.w_hday, 380,R.id.w_hmonth, 160,R.id.w_hyear, 120,R.id.w_glabel, 110,R.id.w_weekday, 180,R.id.w_greg, 140, R.id.w_next, 120});
        BASE_SIZES.put(R.layout.w_date_small_rtl, new int[]{R.id.w_weekday, 140,R.id.w_hday, 440,R.id.w_hmonth, 170,R.id.w_hyear, 120,R.id.w_greg, 110});
        BASE_SIZES.put(R.layout.w_day_large_rtl, new int[]{R.id.w_weekday, 170,R.id.w_hijri, 120,R.id.w_greg, 110,R.id.w_place, 100,R.id.w_r0_name, 150,R.id.w_r0_time, 150,R.id.w_r1_name, 150,R.id.w_r1_time, 150,R.id.w_r2_name, 150,R.id.w_r2_time, 150,R.id.w_r3_name, 150,R.id.w_r3_time, 150,R.id.w_r4_name, 150,R.id.w_r4_time, 150,R.id.w_r5_name, 150,R.id.w_r5_time, 150,R.id.w_label, 130,R.id.w_count, 150});
        BASE_SIZES.put(R.layout.w_day_medium_rtl, new int[]{R.id.w_title, 130, R.id.w_hijri, 110,R.id.w_place, 100,R.id.w_c0_name, 110,R.id.w_c0_time, 140,R.id.w_c1_name, 110,R.id.w_c1_time, 140,R.id.w_c2_name, 110,R.id.w_c2_time, 140,R.id.w_c3_name, 110,R.id.w_c3_time, 140,R.id.w_c4_name, 110,R.id.w_c4_time, 140,R.id.w_c5_name, 110,R.id.w_c5_time, 140});
        BASE_SIZES.put(R.layout.w_dhikr_item_rtl, new int[]{R.id.w_body, 160,R.id.w_en, 120,R.id.w_next, 120,R.id.w_ref, 110,R.id.w_counter, 100});
        BASE_SIZES.put(R.layout.w_dhikr_rtl, new int[]{R.id.w_title, 120,R.id.w_hint, 100,R.id.w_empty, 140});
        BASE_SIZES.put(R.layout.w_fast_rtl, new int[]{R.id.w_x_title, 130,R.id.w_x_left, 250,R.id.w_x_leftlabel, 110,R.id.w_x_right, 250,R.id.w_x_rightlabel, 110,R.id.w_x_body, 120,R.id.w_x_count, 200,R.id.w_x_footer, 100});
        BASE_SIZES.put(R.layout.w_hifz_rtl, new int[]{R.id.w_x_title, 130,R.id.w_x_left, 250,R.id.w_x_leftlabel, 110,R.id.w_x_right, 250,R.id.w_x_rightlabel, 110,R.id.w_x_body, 110,R.id.w_x_footer, 100});
        BASE_SIZES.put(R.layout.w_min_date_medium_rtl, new int[]{R.id.w_weekday, 130,R.id.w_greg, 120,R.id.w_hday, 500,R.id.w_hmonth, 220,R.id.w_occ, 120,R.id.w_occ2, 120});
        BASE_SIZES.put(R.layout.w_min_date_medium_sh_rtl, new int[]{R.id.w_weekday, 130,R.id.w_greg, 120,R.id.w_hday, 500,R.id.w_hmonth, 220,R.id.w_occ, 120,R.id.w_occ2, 120});
        BASE_SIZES.put(R.layout.w_min_date_small_rtl, new int[]{R.id.w_weekday, 130,R.id.w_hday, 500,R.id.w_hmonth, 180,R.id.w_hyear, 120});
        BASE_SIZES.put(R.layout.w_min_date_small_sh_rtl, new int[]{R.id.w_weekday, 130,R.id.w_hday, 500,R.id.w_hmonth, 180,R.id.w_hyear, 120});
        BASE_SIZES.put(R.layout.w_min_list_large_rtl, new int[]{R.id.w_city, 140,R.id.w_sub, 120,R.id.w_m0_name, 190,R.id.w_m0_time, 190,R.id.w_m0_ap, 120,R.id.w_m1_name, 190,R.id.w_m1_time, 190,R.id.w_m1_ap, 120,R.id.w_m2_name, 190,R.id.w_m2_time, 190,R.id.w_m2_ap, 120,R.id.w_m3_name, 190,R.id.w_m3_time, 190,R.id.w_m3_ap, 120,R.id.w_m4_name, 190,R.id.w_m4_time, 190,R.id.w_m4_ap, 120,R.id.w_m5_name, 190,R.id.w_m5_time, 190,R.id.w_m5_ap, 120,R.id.w_label, 120,R.id.w_count, 120});
        BASE_SIZES.put(R.layout.w_min_list_large_sh_rtl, new int[]{R.id.w_city, 140,R.id.w_sub, 120,R.id.w_m0_name, 190,R.id.w_m0_time, 190,R.id.w_m0_ap, 120,R.id.w_m1_name, 190,R.id.w_m1_time, 190,R.id.w_m1_ap, 120,R.id.w_m2_name, 190,R.id.w_m2_time, 190,R.id.w_m2_ap, 120,R.id.w_m3_name, 190,R.id.w_m3_time, 190,R.id.w_m3_ap, 120,R.id.w_m4_name, 190,R.id.w_m4_time, 190,R.id.w_m4_ap, 120,R.id.w_m5_name, 190,R.id.w_m5_time, 190,R.id.w_m5_ap, 120,R.id.w_label, 120,R.id.w_count, 120});
        BASE_SIZES.put(R.layout.w_min_list_medium_rtl, new int[]{R.id.w_city, 120,R.id.w_sub, 120,R.id.w_m0_name, 150,R.id.w_m0_time, 150,R.id.w_m0_ap, 90,R.id.w_m1_name, 150,R.id.w_m1_time, 150,R.id.w_m1_ap, 90,R.id.w_m2_name, 150,R.id.w_m2_time, 150,R.id.w_m2_ap, 90,R.id.w_m3_name, 150,R.id.w_m3_time, 150,R.id.w_m3_ap, 90,R.id.w_m4_name, 150,R.id.w_m4_time, 150,R.id.w_m4_ap, 90,R.id.w_m5_name, 150,R.id.w_m5_time, 150,R.id.w_m5_ap, 90});
        BASE_SIZES.put(R.layout.w_min_list_medium_sh_rtl, new int[]{R.id.w_city, 120,R.id.w_sub, 120,R.id.w_m0_name, 150,R.id.w_m0_time, 150,R.id.w_m0_ap, 90,R.id.w_m1_name, 150,R.id.w_m1_time, 150,R.id.w_m1_ap, 90,R.id.w_m2_name, 150,R.id.w_m2_time, 150,R.id.w_m2_ap, 90,R.id.w_m3_name, 150,R.id.w_m3_time, 150,R.id.w_m3_ap, 90,R.id.w_m4_name, 150,R.id.w_m4_time, 150,R.id.w_m4_ap, 90,R.id.w_m5_name, 150,R.id.w_m5_time, 150,R.id.w_m5_ap, 90});
        BASE_SIZES.put(R.layout.w_min_list_small_rtl, new int[]{R.id.w_city, 120,R.id.w_m0_name, 130,R.id.w_m0_time, 130,R.id.w_m0_ap, 80,R.id.w_m1_name, 130,R.id.w_m1_time, 130,R.id.w_m1_ap, 80,R.id.w_m2_name, 130,R.id.w_m2_time, 130,R.id.w_m2_ap, 80,R.id.w_m3_name, 130,R.id.w_m3_time, 130,R.id.w_m3_ap, 80,R.id.w_m4_name, 130,R.id.w_m4_time, 130,R.id.w_m4_ap, 80,R.id.w_m5_name, 130,R.id.w_m5_time, 130,R.id.w_m5_ap, 80});
        BASE_SIZES.put(R.layout.w_min_list_small_sh_rtl, new int[]{R.id.w_city, 120,R.id.w_m0_name, 130,R.id.w_m0_time, 130,R.id.w_m0_ap, 80,R.id.w_m1_name, 130,R.id.w_m1_time, 130,R.id.w_m1_ap, 80,R.id.w_m2_name, 130,R.id.w_m2_time, 130,R.id.w_m2_ap, 80,R.id.w_m3_name, 130,R.id.w_m3_time, 130,R.id.w_m3_ap, 80,R.id.w_m4_name, 130,R.id.w_m4_time, 130,R.id.w_m4_ap, 80,R.id.w_m5_name, 130,R.id.w_m5_time, 130,R.id.w_m5_ap, 80});
        BASE_SIZES.put(R.layout.w_min_next_medium_rtl, new int[]{R.id.w_city, 120,R.id.w_name, 360,R.id.w_time, 300,R.id.w_ap, 170,R.id.w_m0_name, 160,R.id.w_m0_time, 160,R.id.w_m0_ap, 100,R.id.w_m1_name, 160,R.id.w_m1_time, 160,R.id.w_m1_ap, 100});
        BASE_SIZES.put(R.layout.w_min_next_medium_sh_rtl, new int[]{R.id.w_city, 120,R.id.w_name, 360,R.id.w_time, 300,R.id.w_ap, 170,R.id.w_m0_name, 160,R.id.w_m0_time, 160,R.id.w_m0_ap, 100,R.id.w_m1_name, 160,R.id.w_m1_time, 160,R.id.w_m1_ap, 100});
        BASE_SIZES.put(R.layout.w_min_next_small_rtl, new int[]{R.id.w_city, 120,R.id.w_name, 360,R.id.w_time, 300,R.id.w_ap, 170,R.id.w_after, 120});
        BASE_SIZES.put(R.layout.w_min_next_small_sh_rtl, new int[]{R.id.w_city, 120,R.id.w_name, 360,R.id.w_time, 300,R.id.w_ap, 170,R.id.w_after, 120});
        // The rtl calendar row carries the same fifty-two pairs as its ltr counterpart. A day cell
        // added to one row and not to the other is scaled in only one direction.
        BASE_SIZES.put(R.layout.w_monthcalendar_rtl, new int[]{R.id.w_x_title, 130,R.id.w_x_date, 170,R.id.w_mh0, 100,R.id.w_mh1, 100,R.id.w_mh2, 100,R.id.w_mh3, 100,R.id.w_mh4, 100,R.id.w_mh5, 100,R.id.w_mh6, 100, R.id.w_mc0, 130,R.id.w_mc1, 130,R.id.w_mc2, 130,R.id.w_mc3, 130,R.id.w_mc4, 130,R.id.w_mc5, 130,R.id.w_mc6, 130,R.id.w_mc7, 130,R.id.w_mc8, 130,R.id.w_mc9, 130,R.id.w_mc10, 130,R.id.w_mc11, 130,R.id.w_mc12, 130,R.id.w_mc13, 130,R.id.w_mc14, 130,R.id.w_mc15, 130,R.id.w_mc16, 130,R.id.w_mc17, 130,R.id.w_mc18, 130,R.id.w_mc19, 130,R.id.w_mc20, 130,R.id.w_mc21, 130,R.id.w_mc22, 130,R.id.w_mc23, 130,R.id.w_mc24, 130,R.id.w_mc25, 130,R.id.w_mc26, 130,R.id.w_mc27, 130,R.id.w_mc28, 130,R.id.w_mc29, 130,R.id.w_mc30, 130,R.id.w_mc31, 130,R.id.w_mc32, 130,R.id.w_mc33, 130,R.id.w_mc34, 130,R.id.w_mc35, 130,R.id.w_mc36, 130,R.id.w_mc37, 130,R.id.w_mc38, 130,R.id.w_mc39, 130,R.id.w_mc40, 130,R.id.w_mc41, 130,R.id.w_x_footer, 100});
        BASE_SIZES.put(R.layout.w_names_rtl, new int[]{R.id.w_x_title, 130,R.id.w_x_value, 300,R.id.w_x_body, 140,R.id.w_x_footer, 100});
        BASE_SIZES.put(R.layout.w_next_large_rtl, new int[]{R.id.w_place, 100,R.id.w_hijri, 110,R.id.w_label, 120,R.id.w_name, 340,R.id.w_count, 260,R.id.w_r0_name, 150,R.id.w_r0_time, 150,R.id.w_r1_name, 150,R.id.w_r1_time, 150,R.id.w_r2_name, 150,R.id.w_r2_time, 150,R.id.w_r3_name, 150,R.id.w_r3_time, 150,R.id.w_r4_name, 150,R.id.w_r4_time, 150,R.id.w_r5_name, 150,R.id.w_r5_time, 150});
        BASE_SIZES.put(R.layout.w_next_medium_rtl, new int[]{R.id.w_label, 110,R.id.w_name, 280,R.id.w_time, 130,R.id.w_place, 100,R.id.w_count, 220,R.id.w_p0_name, 100,R.id.w_p0_time, 110,R.id.w_p1_name, 100,R.id.w_p1_time, 110,R.id.w_p2_name, 100,R.id.w_p2_time, 110,R.id.w_p3_name, 100,R.id.w_p3_time, 110,R.id.w_p4_name, 100,R.id.w_p4_time, 110});
        BASE_SIZES.put(R.layout.w_next_small_rtl, new int[]{R.id.w_place, 100,R.id.w_name, 260,R.id.w_time, 130,R.id.w_count, 200});
        BASE_SIZES.put(R.layout.w_occasion_small_rtl, new int[]{R.id.w_title, 130,R.id.w_days, 400,R.id.w_unit, 130,R.id.w_until, 130,R.id.w_date, 110});
        BASE_SIZES.put(R.layout.w_occasion_small_sh_rtl, new int[]{R.id.w_title, 130,R.id.w_days, 400,R.id.w_unit, 130,R.id.w_until, 130,R.id.w_date, 110});
        BASE_SIZES.put(R.layout.w_personal_rtl, new int[]{R.id.w_x_title, 130,R.id.w_x_body, 200,R.id.w_x_alt, 120,R.id.w_x_footer, 100});
        BASE_SIZES.put(R.layout.w_prayercalendar_rtl, new int[]{R.id.w_x_title, 130,R.id.w_x_date, 180,R.id.w_x_alt, 110,R.id.w_r0_name, 150,R.id.w_r0_time, 150,R.id.w_r1_name, 150,R.id.w_r1_time, 150,R.id.w_r2_name, 150,R.id.w_r2_time, 150,R.id.w_r3_name, 150,R.id.w_r3_time, 150,R.id.w_r4_name, 150,R.id.w_r4_time, 150,R.id.w_r5_name, 150,R.id.w_r5_time, 150,R.id.w_x_footer, 100});
        BASE_SIZES.put(R.layout.w_quran_medium_rtl, new int[]{R.id.w_pct, 260,R.id.w_pctlabel, 100,R.id.w_title, 120,R.id.w_label, 110,R.id.w_line, 180,R.id.w_sub, 110,R.id.w_go, 120});
        BASE_SIZES.put(R.layout.w_quran_small_rtl, new int[]{R.id.w_title, 120,R.id.w_pct, 150,R.id.w_line, 130});
        BASE_SIZES.put(R.layout.w_ramadan_rtl, new int[]{R.id.w_x_title, 130,R.id.w_x_value, 320,R.id.w_x_body, 140,R.id.w_x_footer, 100});
        BASE_SIZES.put(R.layout.w_readinggoal_rtl, new int[]{R.id.w_x_title, 130,R.id.w_x_value, 240,R.id.w_x_body, 120,R.id.w_x_footer, 100});
        BASE_SIZES.put(R.layout.w_routine_rtl, new int[]{R.id.w_x_title, 130,R.id.w_x_date, 120,R.id.w_check0, 180,R.id.w_check_label0, 140,R.id.w_check1, 180,R.id.w_check_label1, 140,R.id.w_check2, 180,R.id.w_check_label2, 140,R.id.w_check3, 180,R.id.w_check_label3, 140,R.id.w_check4, 180,R.id.w_check_label4, 140,R.id.w_check5, 180,R.id.w_check_label5, 140,R.id.w_check6, 180,R.id.w_check_label6, 140,R.id.w_x_footer, 100});
        BASE_SIZES.put(R.layout.w_sc_grid_rtl, new int[]{R.id.w_t0_name, 130,R.id.w_t1_name, 130,R.id.w_t2_name, 130,R.id.w_t3_name, 130,R.id.w_t4_name, 130,R.id.w_t5_name, 130,R.id.w_t6_name, 130,R.id.w_t7_name, 130});
        // As with its ltr counterpart, this row holds one pair and produces one size call.
        BASE_SIZES.put(R.layout.w_sc_one_rtl, new int[]{R.id.w_t0_name, 140});
        BASE_SIZES.put(R.layout.w_streak_medium_rtl, new int[]{R.id.w_title, 120,R.id.w_days, 400,R.id.w_unit, 130,R.id.w_best, 110,R.id.w_htitle, 120,R.id.w_hdays, 300,R.id.w_hunit, 120,R.id.w_hayahs, 120});
        BASE_SIZES.put(R.layout.w_streak_small_rtl, new int[]{R.id.w_title, 120,R.id.w_days, 440,R.id.w_unit, 130,R.id.w_state, 110});
        BASE_SIZES.put(R.layout.w_tasbih_medium_rtl, new int[]{R.id.w_count, 340,R.id.w_target, 120,R.id.w_phrase, 180,R.id.w_rounds, 120,R.id.w_today, 120,R.id.w_plus, 150,R.id.w_nextp, 130});
        BASE_SIZES.put(R.layout.w_tasbih_small_rtl, new int[]{R.id.w_phrase, 140,R.id.w_count, 280,R.id.w_target, 110,R.id.w_hint, 100});
        BASE_SIZES.put(R.layout.w_text_rtl, new int[]{R.id.w_title, 120,R.id.w_counter, 100,R.id.w_body, 160,R.id.w_en, 120,R.id.w_next, 120,R.id.w_ref, 110});
        // This is the last put, so once the static block ends the map is only read by apply in
        // this class. BASE_SIZES is a package-visible, mutable HashMap, though, so entries put
        // from elsewhere would also be used.
        BASE_SIZES.put(R.layout.w_wudu_rtl, new int[]{R.id.w_x_title, 130,R.id.w_x_value, 280,R.id.w_x_body, 120,R.id.w_x_footer, 100});
    }

    /**
     * Each call sets absolute sizes computed from the table, never from a view's current size. So
     * two calls on the same RemoteViews, for example with factors 1.2 and then 0.9, do not
     * compound, and the later one decides the recorded size.
     */
    static void apply(RemoteViews v, int layoutId, float factor) {
        // The int layoutId is boxed to an Integer key and matched by value. A layout not in the
        // table yields null.
        int[] pairs = BASE_SIZES.get(layoutId);
        // Nothing to do for unknown layouts or a factor of (about) 1.
        if (pairs == null || Math.abs(factor - 1f) < 0.01f) return;
        // The index steps by two over the flat array, and the i + 1 < length bound keeps pairs[i +
        // 1] in range. An empty array gives no iterations, and an odd-length array would leave its
        // trailing id unused.
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            // Dividing by 10f keeps the math in float, because integer division would truncate:
            // 215 / 10 gives 21, while 215 / 10f gives 21.5. For example, 380 / 10f × 1.2 = 45.6.
            // COMPLEX_UNIT_SP means the system font-scale setting is applied on top of this value
            // when the host lays out the widget.
            v.setTextViewTextSize(pairs[i], TypedValue.COMPLEX_UNIT_SP, pairs[i + 1] / 10f * factor);
        }
    }
}
