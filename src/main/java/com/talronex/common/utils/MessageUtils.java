/*
 * Shows modal dialogs that block the calling code until the user answers, and shows a single
 * reused Toast. Each public dialog method builds a DialogBuilder, whose AlertDialog has button,
 * item and cancel listeners that all call dismissWithResult. That method stores a result code and
 * posts a message. showAndWait shows the dialog and runs a nested Looper.loop(); the handler
 * throws when the message arrives, which ends the loop, and the stored code is returned. The Toast
 * methods share one static Toast, so each message replaces the one on screen.
 */
package com.talronex.common.utils;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.widget.Toast;

import com.talronex.emsmaster.R;

/**
 * 用于实现模式对话框的消息
 */
public class MessageUtils {

  /**
   * 对话框执行结果
   */
  public static final class DialogResult {

    /**
     * 对话框取消按钮返回结果
     */
    public static final int CANCELED = -1;

    /**
     * 对话框确定按钮返回结果
     */
    public static final int OK = 1;

    /**
     * 对话框取消按钮返回结果
     */
    public static final int CANCEL = 2;

    /**
     * 对话框终止重试忽略按钮中终止按钮返回结果
     */
    public static final int STOP = 3;

    /**
     * 对话框终止重试忽略按钮中重试按钮返回结果
     */
    public static final int RETRY = 4;

    /**
     * 对话框终止重试忽略按钮中忽略按钮返回结果
     */
    public static final int IGNORE = 5;

    /**
     * 对话框是否按钮中是按钮返回结果
     */
    public static final int YES = 6;

    /**
     * 对话框是否按钮中否按钮返回结果
     */
    public static final int NO = 7;

  }

  /**
   * 对话框模式
   */
  public static final class DialogMode {

    /**
     * 对话框以确定按钮方式
     */
    public static final int MODE_OK = 0;

    /**
     * 对话框以确定取消按钮方式
     */
    public static final int MODE_OK_CANCEL = 1;

    /**
     * 对话框以终止重试忽略方式
     */
    public static final int MODE_STOP_RETRY_IGNORE = 2;

    /**
     * 对话框以是,取消,否按钮方式
     */
    public static final int MODE_YES_CANCEL_NO = 3;

    /**
     * 对话框以是,否按钮方式
     */
    public static final int MODE_YES_NO = 4;

    /**
     * 对话框以重试取消按钮方式
     */
    public static final int MODE_RETRY_CANCEL = 5;

  }

  /**
   * Icon codes for the dialog methods. ICON_NONE is -1, and the builders treat both -1 and 0 as
   * "no icon", so they skip setIcon for those values.
   */
  public static final class DialogIcon {

    public static final int ICON_NONE = -1;

    public static final int ICON_INFO = android.R.drawable.ic_dialog_info;

    public static final int ICON_ALERT = android.R.drawable.ic_dialog_alert;

    public static final int ICON_HELP = android.R.drawable.ic_menu_help;

    public static final int ICON_DIALER = android.R.drawable.ic_dialog_dialer;

    public static final int ICON_EMAIL = android.R.drawable.ic_dialog_email;

    public static final int ICON_MAP = android.R.drawable.ic_dialog_map;

  }

  /**
   * 内部类，用于对话框的创建
   */
  private static class DialogBuilder {

    /**
     * Records which build method ran, so that getCheckedItems returns the array only for the
     * multi-choice form.
     */
    private static final int TYPE_MESSAGE = 0;

    private static final int TYPE_SINGLE_CHOICE = 1;

    private static final int TYPE_MULTI_CHOICE = 2;

    /**
     * Only showAndWait creates this. dismissWithResult depends on it, and that holds because the
     * dialog is shown only after the handler exists.
     */
    private Handler handler;

    /**
     * Starts as CANCELED and is overwritten by dismissWithResult. In the single-choice form it
     * holds the index of the clicked item instead of a DialogResult code.
     */
    private int result = DialogResult.CANCELED;

    /**
     * The builder's own copy of the selection state, kept in step with the clicks and handed back
     * on OK.
     */
    private boolean[] checkedItems;

    private int type;

    private AlertDialog dialog;

    /**
     * Set by the handler just before it throws to leave the nested loop.
     */
    private boolean leaving;

    /**
     * 私有构造函数，初始化模式消息对话框
     */
    private DialogBuilder(Context context, String title, String message, int mode,
        Drawable icon, @DrawableRes int iconRes) {
      buildMessageDialog(context, title, message, mode, icon, iconRes);
    }

    /**
     * 私有构造函数，初始化模式单选消息对话框
     */
    private DialogBuilder(Context context, String title, String message,
        String[] items, int checkedItem, Drawable icon, @DrawableRes int iconRes) {
      buildSingleChoiceDialog(context, message, items, checkedItem, icon, iconRes);
    }

    /**
     * 私有构造函数，初始化模式多选消息对话框
     */
    private DialogBuilder(Context context, String title, String message,
        String[] items, boolean[] checkedItems, Drawable icon, @DrawableRes int iconRes) {
      buildMultiChoiceDialog(context, message, items, checkedItems, icon, iconRes);
    }

    /**
     * 创建模式对话框
     */
    private void buildMessageDialog(Context context, String title,
        String message, int mode, Drawable icon, @DrawableRes int iconRes) {

      AlertDialog.Builder builder;
      builder = new AlertDialog.Builder(context);
      if (title != null) {
        builder.setMessage(title);
      }
      if (message != null) {
        builder.setTitle(message);
      }
      // A Drawable takes precedence over a resource id. For example, showErrorDialog passes a null
      // Drawable and ICON_ALERT, so setIcon(ICON_ALERT) runs.
      if (icon != null) {
        builder.setIcon(icon);
      } else if (iconRes != 0 && iconRes != DialogIcon.ICON_NONE) {
        builder.setIcon(iconRes);
      }

      // Maps each mode to buttons whose listeners report fixed DialogResult codes. A mode value
      // not listed here adds no buttons, so only cancelling the dialog ends the wait, with
      // CANCELED.
      switch (mode) {
        case DialogMode.MODE_YES_CANCEL_NO:
          builder.setPositiveButton("是", new ButtonClickListener(DialogResult.YES));
          builder.setNeutralButton("取消", new ButtonClickListener(DialogResult.CANCEL));
          builder.setNegativeButton("否", new ButtonClickListener(DialogResult.NO));
          break;

        case DialogMode.MODE_YES_NO:
          builder.setPositiveButton("是", new ButtonClickListener(DialogResult.YES));
          builder.setNegativeButton("否", new ButtonClickListener(DialogResult.NO));
          break;

        case DialogMode.MODE_OK_CANCEL:
          // OK and Cancel labels come from string resources; the other modes use literal labels.
          builder.setPositiveButton(context.getResources().getText(R.string.tips_ok),
              new ButtonClickListener(DialogResult.OK));
          builder.setNegativeButton(context.getResources().getText(R.string.tips_cancel),
              new ButtonClickListener(DialogResult.CANCEL));
          break;

        case DialogMode.MODE_STOP_RETRY_IGNORE:
          builder.setPositiveButton("中止", new ButtonClickListener(
              DialogResult.STOP));
          builder.setNeutralButton("重试",
              new ButtonClickListener(DialogResult.RETRY));
          builder.setNegativeButton("忽略", new ButtonClickListener(
              DialogResult.IGNORE));
          break;

        case DialogMode.MODE_RETRY_CANCEL:
          builder.setPositiveButton("重试",
              new ButtonClickListener(DialogResult.RETRY));
          builder.setNegativeButton("取消", new ButtonClickListener(
              DialogResult.CANCEL));
          break;

        case DialogMode.MODE_OK:
          builder.setPositiveButton(context.getResources().getText(R.string.tips_ok),
              new ButtonClickListener(DialogResult.OK));
          break;
      }

      // 注册取消事件
      builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

        @Override
        public void onCancel(DialogInterface dialog) {
          // Cancelling the dialog (for example with the back key) reports CANCELED (-1). This is
          // distinct from the CANCEL (2) that a Cancel button reports.
          dismissWithResult(DialogResult.CANCELED);
        }

      });

      this.type = TYPE_MESSAGE;
      this.dialog = builder.create();
    }

    /**
     * 创建单选对话框
     */
    private void buildSingleChoiceDialog(Context context, String message,
        String[] items, int checkedItem, Drawable icon, @DrawableRes int iconRes) {
      AlertDialog.Builder builder = new AlertDialog.Builder(context);

      if (message != null) {
        builder.setTitle(message);
      }
      if (icon != null) {
        builder.setIcon(icon);
      } else if (iconRes != 0 && iconRes != DialogIcon.ICON_NONE) {
        builder.setIcon(iconRes);
      }
      // A click on a row ends the dialog at once with that row's 0-based index; there is no
      // confirm button. Picking the third row returns 2, which equals DialogResult.CANCEL as a
      // number. Callers must therefore read the result as an index, with -1 meaning cancelled.
      builder.setSingleChoiceItems(items, checkedItem, new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
          dismissWithResult(which);
        }
      });
      // 注册取消事件
      builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

        @Override
        public void onCancel(DialogInterface dialog) {
          dismissWithResult(DialogResult.CANCELED);
        }
      });

      this.type = TYPE_SINGLE_CHOICE;
      this.dialog = builder.create();
    }

    /**
     * 创建多选对话框
     */
    private void buildMultiChoiceDialog(Context context, String message,
        String[] items, boolean[] checkedItems, Drawable icon, @DrawableRes int iconRes) {

      AlertDialog.Builder builder = new AlertDialog.Builder(context);

      if (message != null) {
        builder.setTitle(message);
      }

      if (icon != null) {
        builder.setIcon(icon);
      } else if (iconRes != 0 && iconRes != DialogIcon.ICON_NONE) {
        builder.setIcon(iconRes);
      }

      // Sizes the copy to items.length, so items must not be null. A missing or short input array
      // fills with false: with 3 items and an input of {true}, the copy is {true, false, false}.
      this.checkedItems = new boolean[items.length];
      for (int i = 0; i < this.checkedItems.length; i++) {
        this.checkedItems[i] = (checkedItems != null && i < checkedItems.length
            && checkedItems[i]);
      }
      builder.setMultiChoiceItems(items, this.checkedItems,
          new DialogInterface.OnMultiChoiceClickListener() {

            @Override
            public void onClick(DialogInterface dialog,
                int which, boolean isChecked) {
              // Keeps the copy in step with each tick, because this array is what getCheckedItems
              // returns once OK is pressed.
              DialogBuilder.this.checkedItems[which] = isChecked;
            }

          });

      // Only the OK code makes the public multi-choice methods return the selection.
      builder.setPositiveButton("确定", new ButtonClickListener(DialogResult.OK));
      builder.setNegativeButton("取消", new ButtonClickListener(DialogResult.CANCEL));

      // 注册取消事件
      builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

        @Override
        public void onCancel(DialogInterface dialog) {
          dismissWithResult(DialogResult.CANCELED);
        }

      });

      this.type = TYPE_MULTI_CHOICE;
      this.dialog = builder.create();
    }

    /**
     * Every dialog path ends here. The result is stored before the message is posted, so it is
     * already in place when the handler throws and the nested loop exits.
     */
    private void dismissWithResult(int result) {
      this.dialog.dismiss();
      this.result = result;
      Message msg = this.handler.obtainMessage();
      this.handler.sendMessage(msg);
    }

    /**
     * 获取选择的项
     */
    private boolean[] getCheckedItems() {
      // Returns null for the message and single-choice forms.
      return (this.type == TYPE_MULTI_CHOICE) ? this.checkedItems : null;
    }

    /**
     * 等待结果返回
     */
    private int showAndWait() {
      // 消息到达时抛出异常以退出嵌套的消息循环
      this.handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
          // The flag lets the catch block tell this deliberate exit apart from any other
          // RuntimeException raised while the loop was running.
          leaving = true;
          throw new RuntimeException();
        }
      });
      // Shows the dialog before the loop starts; its clicks are then dispatched by the nested loop
      // below.
      this.dialog.show();
      try {
        Looper.getMainLooper();
        // Blocks and dispatches this thread's messages and input events until the handler throws.
        // The handler was built with no explicit Looper, so it is bound to the calling thread's
        // Looper. That thread must therefore have one, and the loop must be the same one that
        // receives the message.
        Looper.loop();
      } catch (RuntimeException e) {
        // The handler's exception is the expected way out of the loop. Any other
        // RuntimeException thrown by work dispatched inside the loop is a real crash: thrown on.
        if (!leaving) {
          throw e;
        }
        e.printStackTrace();
      }

      // For example, in MODE_OK_CANCEL a tap on the positive button returns OK (1).
      return this.result;
    }

    /**
     * Reports the fixed code given at construction and ignores the button id that the framework
     * passes to onClick.
     */
    private class ButtonClickListener implements DialogInterface.OnClickListener {

      private int which;

      private ButtonClickListener(int which) {
        this.which = which;
      }

      @Override
      public void onClick(DialogInterface dialog, int which) {
        dismissWithResult(this.which);
      }

    }

  }

  /**
   * One Toast is shared by all callers, so a new message replaces the current one instead of
   * queueing behind it. It holds the application context, so no activity is kept by it.
   */
  private static Toast currentToast;

  /**
   * 隐藏Toast
   */
  public static void cancelToast() {
    // Does nothing if no Toast has been shown yet.
    if (currentToast != null) {
      currentToast.cancel();
    }
  }

  /**
   * 显示对话框
   */
  public static int showMessage(Context context, String message) {
    // Uses MODE_OK, so the only possible results are OK (1) or CANCELED (-1).
    return new DialogBuilder(context, message, null, DialogMode.MODE_OK,
        null, DialogIcon.ICON_NONE).showAndWait();
  }

  /**
   * 显示对话框
   */
  public static int showMessageWithTitle(Context context, String title, String message) {
    return new DialogBuilder(context, title, message, DialogMode.MODE_OK,
        null, DialogIcon.ICON_NONE).showAndWait();
  }

  /**
   * 显示模式对话框
   */
  public static int showDialogWithMode(Context context, String title,
      String message, int mode) {
    // The possible results depend on the mode; for example, MODE_YES_NO yields YES, NO or
    // CANCELED.
    return new DialogBuilder(context, title, message, mode,
        null, DialogIcon.ICON_NONE).showAndWait();
  }

  /**
   * 显示指定图标的模式对话框
   */
  public static int showDialogWithIconRes(Context context, String title, String message,
      int mode, @DrawableRes int iconRes) {
    // An iconRes of 0 or ICON_NONE shows the dialog without an icon.
    return new DialogBuilder(context, title, message, mode,
        null, iconRes).showAndWait();
  }

  /**
   * 显示指定图标的模式对话框
   */
  public static int showDialogWithIcon(Context context, String title, String message,
      int mode, Drawable icon) {
    return new DialogBuilder(context, title, message, mode,
        icon, DialogIcon.ICON_NONE).showAndWait();
  }

  /**
   * 错误对话框
   */
  public static int showErrorDialog(Context context, String title, String message) {
    // MODE_OK with the alert icon.
    return showDialogWithIconRes(context, title, message, DialogMode.MODE_OK,
        DialogIcon.ICON_ALERT);
  }

  /**
   * 信息对话框 带图标
   */
  public static int showInfoDialog(Context context, String title,
      String message) {
    // MODE_OK with the info icon.
    return showDialogWithIconRes(context, title, message, DialogMode.MODE_OK,
        DialogIcon.ICON_INFO);
  }

  /**
   * 显示Toast, 多条消息显示, 自动show覆盖之前消息
   */
  public static void showToastRes(Context context, @StringRes int messageID) {
    // Resolves the string resource through the given context, then shares the Toast handling of
    // showToast.
    showToast(context, context.getString(messageID));
  }

  /**
   * 显示Toast, 多条消息显示, 自动show覆盖之前消息
   */
  public static void showToast(Context context, String message) {
    try {
      if (currentToast == null) {
        // The first call creates the shared Toast. Later calls change its text and reset its
        // duration, because the last caller may have set it to short.
        currentToast = Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_LONG);
      } else {
        currentToast.setText(message);
        currentToast.setDuration(Toast.LENGTH_LONG);
      }
      // Gravity is applied again on every call, so the Toast always appears centered whichever
      // method created it.
      currentToast.setGravity(Gravity.CENTER, 0, 0);
      currentToast.show();
    } catch (Exception e) {
    }
  }

  /**
   * 显示指定图标的多选对话框
   */
  public static boolean[] showMultiChoiceDialog(Context context, String message,
      String[] items, boolean[] checkedItems, @DrawableRes int iconRes) {
    DialogBuilder dlg = new DialogBuilder(context, null, message, items,
        checkedItems, null, iconRes);
    // Returns null on any result other than OK, including cancel. On OK it returns the builder's
    // own copy, not the caller's array.
    return (dlg.showAndWait() == DialogResult.OK) ? dlg.getCheckedItems()
        : null;
  }

  /**
   * 显示指定图标的多选对话框
   */
  public static boolean[] showMultiChoiceDialogWithIcon(Context context,
      String message, String[] items, boolean[] checkedItems,
      Drawable icon) {
    DialogBuilder dlg = new DialogBuilder(context, null, message, items,
        checkedItems, icon, DialogIcon.ICON_NONE);
    // Same flow as showMultiChoiceDialog, with a Drawable icon instead of a resource id.
    return (dlg.showAndWait() == DialogResult.OK) ? dlg.getCheckedItems()
        : null;
  }

  /**
   * 询问对话框
   */
  public static int showQuestionDialog(Context context, String title,
      String message) {
    // MODE_OK_CANCEL with the help icon, so the result is OK, CANCEL or CANCELED.
    return showDialogWithIconRes(context, title, message, DialogMode.MODE_OK_CANCEL,
        DialogIcon.ICON_HELP);
  }

  /**
   * 显示指定图标的单选对话框
   */
  public static int showSingleChoiceDialog(Context context, String message,
      String[] items, int checkedItem, @DrawableRes int iconRes) {
    DialogBuilder dlg = new DialogBuilder(context, null, message, items,
        checkedItem, null, iconRes);
    // Returns the 0-based index of the chosen item, or -1 if the dialog was cancelled.
    return dlg.showAndWait();
  }

  /**
   * 显示指定图标的单选对话框
   */
  public static int showSingleChoiceDialogWithIcon(Context context,
      String message, String[] items, int checkedItem,
      Drawable icon) {
    DialogBuilder dlg = new DialogBuilder(context, null, message, items,
        checkedItem, icon, DialogIcon.ICON_NONE);
    // Same result rules as showSingleChoiceDialog: a row index, or -1 on cancel.
    return dlg.showAndWait();
  }

  /**
   * 显示Toast, 多条消息显示, 自动show覆盖之前消息
   */
  public static void showShortToastRes(Context context, @StringRes int messageID) {
    // Resolves the string resource through the given context, then shares the Toast handling of
    // showShortToast.
    showShortToast(context, context.getString(messageID));
  }

  /**
   * 显示Toast, 多条消息显示, 自动show覆盖之前消息
   */
  public static void showShortToast(Context context, String message) {
    try {
      if (currentToast == null) {
        // Shares the same Toast as showToast, so a short message replaces a long one that is still
        // showing.
        currentToast = Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_SHORT);
      } else {
        currentToast.setText(message);
        // Resets the duration, since the shared Toast may still be set to long from showToast.
        currentToast.setDuration(Toast.LENGTH_SHORT);
      }
      currentToast.setGravity(Gravity.CENTER, 0, 0);
      currentToast.show();
    } catch (Exception e) {
    }
  }

  /**
   * Only static members are meant to be used, so no instance is created.
   */
  private MessageUtils() {
  }

}
