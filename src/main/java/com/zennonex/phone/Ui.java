/*
 * Provides the app's color constants, lazily loaded typefaces, and factories that build styled
 * text views, buttons, inputs and layouts. Every background comes from box, sizes go through dp,
 * and button builds on text, so a change to those helpers reaches all widgets. Both typefaces are
 * cached in static fields after their first lookup.
 */
package com.zennonex.phone;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Shared visual language: brand colors, bundled Sans fonts, and themed
 *  button/input/surface helpers. Widget code stays terse and every call site gets the same look. */
final class Ui {
  /**
   * Colors are ARGB ints. LINE reuses INK's RGB at alpha 0x24, so borders are a faint translucent
   * ink.
   */
  static final int INK = 0xFF172033;     // 네이비 텍스트
  static final int MUTED = 0xFF5F6B80;
  static final int SIGN = 0xFF2458D6;    // 브랜드
  static final int SOFT = 0xFFF4F6F9;    // 서피스
  static final int BG = 0xFFFFFFFF;
  static final int LINE = 0x24172033;
  static final int WARN = 0xFFC2413A;
  static final int OK = 0xFF178A79;
  static final int OK_LINE = 0xFFBFE8E0;
  static final int OK_BG = 0xFFF3FBF9;

  /**
   * Once set, these are never reloaded. A failed asset load caches the platform default, so the
   * asset is not retried.
   */
  private static Typeface medium, semibold;

  static Typeface medium(Context c) {
    if (medium == null) {
      try {
        medium = Typeface.createFromAsset(c.getAssets(), "fonts/ZennoNexSans-Medium.ttf");
      } catch (Exception e) {
        medium = Typeface.DEFAULT;
      }
    }
    return medium;
  }

  static Typeface semibold(Context c) {
    if (semibold == null) {
      try {
        semibold = Typeface.createFromAsset(c.getAssets(), "fonts/ZennoNexSans-SemiBold.ttf");
      } catch (Exception e) {
        semibold = Typeface.DEFAULT_BOLD;
      }
    }
    return semibold;
  }

  /**
   * Converts dp to whole pixels, so 10dp on a density-2.0 screen gives 20px.
   */
  static int dp(Context c, float v) {
    return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v,
        c.getResources().getDisplayMetrics()));
  }

  static GradientDrawable box(Context c, int fill, int stroke, float radiusDp) {
    GradientDrawable g = new GradientDrawable();
    g.setColor(fill);
    g.setCornerRadius(dp(c, radiusDp));
    // A stroke color of 0 means no border. Otherwise the width is 1dp, rounded to at least 1px.
    if (stroke != 0) g.setStroke(Math.max(1, dp(c, 1)), stroke);
    return g;
  }

  static TextView text(Context c, String s, float sizeSp, int color, boolean bold) {
    TextView t = new TextView(c);
    t.setText(s);
    // The size is in sp by setTextSize's default unit. A 1.45 line-spacing multiplier and no font
    // padding give the same spacing with either typeface.
    t.setTextSize(sizeSp);
    t.setTextColor(color);
    t.setTypeface(bold ? semibold(c) : medium(c));
    t.setLineSpacing(0, 1.45f);
    t.setIncludeFontPadding(false);
    return t;
  }

  /** Themed button: filled brand color when primary, outlined otherwise; ripple and a
   *  stateful disabled look. */
  static TextView button(Context c, String label, boolean primary, View.OnClickListener click) {
    TextView b = text(c, label, 14, primary ? BG : INK, true);
    b.setGravity(Gravity.CENTER);
    b.setMinHeight(dp(c, 40));
    b.setPadding(dp(c, 16), 0, dp(c, 16), 0);
    GradientDrawable on = box(c, primary ? SIGN : BG, primary ? SIGN : LINE, 10);
    // A disabled primary button uses the brand color at alpha 0x73 with no border, because stroke
    // 0 is skipped in box.
    GradientDrawable off = box(c, primary ? 0x732458D6 : BG, primary ? 0 : LINE, 10);
    StateListDrawable sel = new StateListDrawable();
    // StateListDrawable uses the first matching entry, so the disabled state must come before the
    // empty catch-all state.
    sel.addState(new int[] {-android.R.attr.state_enabled}, off);
    sel.addState(new int[] {}, on);
    // With no mask layer, the ripple is clipped to the rounded background. Primary buttons get a
    // white ripple and outlined ones a faint ink ripple.
    RippleDrawable ripple = new RippleDrawable(
        ColorStateList.valueOf(primary ? 0x33FFFFFF : 0x14172033),
        sel, null);
    b.setBackground(ripple);
    b.setClickable(true);
    b.setFocusable(true);
    b.setOnClickListener(click);
    return b;
  }

  static EditText input(Context c, String hint, int inputType) {
    EditText e = new EditText(c);
    e.setHint(hint);
    e.setTextSize(15);
    e.setTextColor(INK);
    e.setHintTextColor(0xFF727274);
    e.setTypeface(medium(c));
    e.setSingleLine(true);
    e.setInputType(inputType);
    e.setPadding(dp(c, 12), 0, dp(c, 12), 0);
    e.setMinHeight(dp(c, 42));
    StateListDrawable f = new StateListDrawable();
    // Focused is listed first for the same first-match rule, which swaps the border to the brand
    // color while focused.
    f.addState(new int[] {android.R.attr.state_focused}, box(c, BG, SIGN, 10));
    f.addState(new int[] {}, box(c, BG, LINE, 10));
    e.setBackground(f);
    return e;
  }

  /**
   * Plain single-line text input.
   */
  static EditText input(Context c, String hint) {
    return input(c, hint, InputType.TYPE_CLASS_TEXT);
  }

  static LinearLayout column(Context c) {
    LinearLayout l = new LinearLayout(c);
    l.setOrientation(LinearLayout.VERTICAL);
    return l;
  }

  /** Vertical spacing helper as a LayoutParams (dp). */
  static LinearLayout.LayoutParams gap(Context c, float dpTop) {
    // Full width and wrapped height, with only a top margin, for stacking children in a column.
    LinearLayout.LayoutParams lp =
        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
    lp.topMargin = dp(c, dpTop);
    return lp;
  }
}
