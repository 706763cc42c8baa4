/*
 * Converts between dp, sp and pixels using the display metrics from ResourceUtils.
 */
package cn.m4399.operate.account.onekey.cm.attr;

import android.util.TypedValue;

import cn.m4399.operate.support.ResourceUtils;

public class DimensUtil {

  /**
   * Adding 0.5 before the int cast rounds positive results to the nearest pixel: 10 dp at density
   * 2.75 gives 27.5 + 0.5, which becomes 28.
   */
  public static int dpToPx(float dp) {
    return (int) (dp * ResourceUtils.getResources().getDisplayMetrics().density + 0.5F);
  }

  public static int pxToDp(float px) {
    return (int) (px / ResourceUtils.getResources().getDisplayMetrics().density + 0.5F);
  }

  public static int pxToSp(float px) {
    return (int) (px / ResourceUtils.getResources().getDisplayMetrics().scaledDensity + 0.5F);
  }

  public static int spToPx(float sp) {
    return (int) (sp * ResourceUtils.getResources().getDisplayMetrics().scaledDensity + 0.5F);
  }

  static int dipResToPx(int dip) {
    // Unit 1 is TypedValue.COMPLEX_UNIT_DIP and 2 is COMPLEX_UNIT_SP, and the cast truncates
    // instead of rounding, so 10 at density 2.75 gives 27.
    return (int) TypedValue.applyDimension(1, dip, ResourceUtils.getResources().getDisplayMetrics());
  }

  static int spResToPx(int sp) {
    return (int) TypedValue.applyDimension(2, sp, ResourceUtils.getResources().getDisplayMetrics());
  }

}
