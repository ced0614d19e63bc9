/*
 * Turns a byte count into a string with two decimals and a decimal unit (powers of 1000, not
 * 1024). A single instance is created when the class loads and is published through the static
 * instance field.
 */
package de.velvetec.music.folderbrowser;

import java.text.DecimalFormat;

public final class FileSizeFormatter {
  public static FileSizeFormatter instance = null;

  public final String formatSize(float size) {
    String unit = "GB";
    // Each threshold is strict, so exactly 1000 stays in bytes as "1000.00 B", and 1e9 falls into
    // megabytes as "1000.00 MB".
    if (size > 1.0E9f) {
      size /= 1.0E9f;
    } else {
      if (size > 1000000.0f) {
        unit = "MB";
        size /= 1000000f;
      } else {
        if (size > 1000.0f) {
          unit = "KB";
          size /= 1000.0f;
        } else {
          unit = "B";
        }
      }
    }
    // "0.00" always prints two decimals, e.g. 1500000 gives "1.50 MB" and 0 gives "0.00 B".
    return new DecimalFormat("0.00").format(size) + ' ' + unit;
  }

  static {
    // Only constructing the object is needed here, because the private constructor stores it in
    // instance.
    new FileSizeFormatter();
  }

  private FileSizeFormatter() {
    instance = this;
  }
}
