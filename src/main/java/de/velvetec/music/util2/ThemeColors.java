/*
 * Reads colors from a Context's current theme. Each static getter resolves one theme attribute and
 * returns TypedValue.data, and the five getters differ only in the attribute they read. The class
 * holds no state, and its instance field is set once when the class loads.
 */
package de.velvetec.music.util2;

import android.content.Context;
import android.util.TypedValue;

import de.velvetec.music.R;

import kotlin.jvm.internal.Intrinsics;

public final class ThemeColors {
  public static ThemeColors instance = null;

  public static final int getBackgroundColor(Context context) {
    Intrinsics.checkParameterIsNotNull(context, "context");
    TypedValue typedValue = new TypedValue();
    // Passing true makes the theme follow attribute references, so data holds the final value
    // rather than a reference id.
    context.getTheme().resolveAttribute(R.attr.colorBackground, typedValue, true);
    return typedValue.data;
  }

  public static final int getPrimaryDarkColor(Context context) {
    Intrinsics.checkParameterIsNotNull(context, "context");
    TypedValue typedValue = new TypedValue();
    context.getTheme().resolveAttribute(R.attr.colorPrimaryDark, typedValue, true);
    return typedValue.data;
  }

  public static final int getPrimaryLightColor(Context context) {
    Intrinsics.checkParameterIsNotNull(context, "context");
    TypedValue typedValue = new TypedValue();
    context.getTheme().resolveAttribute(R.attr.colorPrimaryLight, typedValue, true);
    return typedValue.data;
  }

  public static final int getPrimaryLightDarkColor(Context context) {
    Intrinsics.checkParameterIsNotNull(context, "context");
    TypedValue typedValue = new TypedValue();
    context.getTheme().resolveAttribute(R.attr.colorPrimaryLightDark, typedValue, true);
    return typedValue.data;
  }

  public static final int getAccentColor(Context context) {
    Intrinsics.checkParameterIsNotNull(context, "context");
    TypedValue typedValue = new TypedValue();
    context.getTheme().resolveAttribute(R.attr.colorAccent, typedValue, true);
    return typedValue.data;
  }

  static {
    new ThemeColors();
  }

  private ThemeColors() {
    instance = this;
  }
}
