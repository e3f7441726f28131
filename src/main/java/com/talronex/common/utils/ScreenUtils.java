package com.talronex.common.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 设备外观工具类
 */
public class ScreenUtils {

  public static final String TAG = "ViewUtils";
  private static final String SCREENSHOT_DIR = "/DCIM/Screenshots/";

  private ScreenUtils() {
  }

  /**
   * Activity截屏
   */
  public static void takeScreenshot(Activity activity) {
    View dView = activity.getWindow().getDecorView();
    // The drawing cache must be enabled and built before getDrawingCache returns the current
    // window contents.
    dView.setDrawingCacheEnabled(true);
    dView.buildDrawingCache();
    // 获取屏幕截图
    Bitmap cache = dView.getDrawingCache();
    Bitmap bitmap = cache == null ? null : Bitmap.createBitmap(cache);
    if (bitmap != null) {
      try {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HHmmss", Locale.CHINESE);
        // The name looks like K23-Shot-2020-01-31-235959.png, with seconds precision. Two shots
        // taken within the same second use the same file name.
        String fileName = "K23-Shot-" + format.format(new Date()) + ".png";
        // 保存图片到 /DCIM/Screenshots
        String path = Environment.getExternalStorageDirectory().getPath() + SCREENSHOT_DIR;
        File fileFolder = new File(path);
        if (!fileFolder.exists()) {
          // A failed mkdirs is only logged. Opening the stream then fails, and that failure is
          // caught below.
          boolean res = fileFolder.mkdirs();
          if (!res) {
            Log.e(TAG, "mkdirs fail.");
          }
        }
        try (FileOutputStream outputStream = new FileOutputStream(path + fileName)) {
          // PNG compression is lossless, so the quality value of 100 has no effect here.
          bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
          outputStream.flush();
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * dp转 px, 当 context 为 null 时取 {@link Resources#getSystem} 获取屏幕尺寸
   */
  public static int dpToPx(float dp) {
    return dpToPx(null, dp);
  }
  /**
   * dp转 px, 当 context 为 null 时取 {@link Resources#getSystem} 获取屏幕尺寸
   */
  public static int dpToPx(Context context, float dp) {
    // A null context falls back to system resources, which reflect the device display rather than
    // any app-level configuration.
    float density = (null == context ? Resources.getSystem() : context.getResources())
        .getDisplayMetrics().density;
    // Adding 0.5 before truncating rounds the result. For example, 10 dp at density 2.75 gives
    // 27.5 + 0.5, which becomes 28 px.
    return (int) (dp * density + 0.5f);
  }

  /**
   * 获取屏幕高度, 当 context 为 null 时取 {@link Resources#getSystem} 获取屏幕尺寸
   */
  public static int getScreenHeight() {
    return getScreenHeight(null);
  }
  /**
   * 获取屏幕高度, 当 context 为 null 时取 {@link Resources#getSystem} 获取屏幕尺寸
   */
  public static int getScreenHeight(Context context) {
    if (null == context) {
      return Resources.getSystem().getDisplayMetrics().heightPixels;
    } else {
      return context.getResources().getDisplayMetrics().heightPixels;
    }
  }

  /**
   * 获取屏幕宽度, 当 context 为 null 时取 {@link Resources#getSystem} 获取屏幕尺寸
   */
  public static int getScreenWidth() {
    return getScreenWidth(null);
  }
  /**
   * 获取屏幕宽度, 当 context 为 null 时取 {@link Resources#getSystem} 获取屏幕尺寸
   */
  public static int getScreenWidth(Context context) {
    if (null == context) {
      return Resources.getSystem().getDisplayMetrics().widthPixels;
    } else {
      return context.getResources().getDisplayMetrics().widthPixels;
    }
  }

  /**
   * px转 dp, 当 context 为 null 时取 {@link Resources#getSystem} 获取屏幕尺寸
   */
  public static int pxToDp(float px) {
    return pxToDp(null, px);
  }
  /**
   * px转 dp, 当 context 为 null 时取 {@link Resources#getSystem} 获取屏幕尺寸
   */
  public static int pxToDp(Context context, float px) {
    float density = (null == context ? Resources.getSystem() : context.getResources())
        .getDisplayMetrics().density;
    // This rounds the same way. For example, 100 px at density 2.75 gives 36.36 + 0.5, which
    // becomes 36 dp.
    return (int) (px / density + 0.5f);
  }

  /**
   * px 转 sp, 当 context 为 null 时取 {@link Resources#getSystem} 获取屏幕尺寸
   */
  public static int pxToSp(float px) {
    return pxToSp(null, px);
  }
  /**
   * px 转 sp, 当 context 为 null 时取 {@link Resources#getSystem} 获取屏幕尺寸
   */
  public static int pxToSp(Context context, float px) {
    // scaledDensity is density times the user's font scale.
    float fontScale = (null == context ? Resources.getSystem() : context.getResources())
        .getDisplayMetrics().scaledDensity;
    return (int) (px / fontScale + 0.5f);
  }

  /**
   * sp转 px, 当 context 为 null 时取 {@link Resources#getSystem} 获取屏幕尺寸
   */
  public static int spToPx(float sp) {
    return spToPx(null, sp);
  }
  /**
   * sp转 px, 当 context 为 null 时取 {@link Resources#getSystem} 获取屏幕尺寸
   */
  public static int spToPx(Context context, float sp) {
    // scaledDensity is density times the user's font scale. For example, 14 sp at density 2 and
    // font scale 1.5 gives 42 px.
    float fontScale = (null == context ? Resources.getSystem() : context.getResources())
        .getDisplayMetrics().scaledDensity;
    return (int) (sp * fontScale + 0.5f);
  }

}
