/*
 * Image button with alpha feedback plus long-press repeat clicking, delegated to a
 * RepeatClickControl made on the first startRepeat call. Creating that control installs the
 * long-click listener, so before startRepeat a long press keeps default handling. stopRepeat and
 * setRepeatClickListener do nothing until the control exists, so the listener must be set after
 * startRepeat.
 */
package com.sun.awesome.widget.repeat;

import android.content.Context;
import android.util.AttributeSet;

import com.sun.awesome.widget.alpha.AlphaImageButton;

/**
 * 支持连点
 */

public class RepeatClickImageButton extends AlphaImageButton {
    private RepeatClickControl repeatClickControl;

    public RepeatClickImageButton(Context context) {
        // Both shorter constructors chain here with null attributes and style 0.
        this(context, null);
    }

    public RepeatClickImageButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RepeatClickImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

    }

    private RepeatClickControl getRepeatClickControl() {
        if (repeatClickControl == null) {
            repeatClickControl = new RepeatClickControl(this);
        }
        return repeatClickControl;
    }

    /**
     * 停止连点
     */
    public void stopRepeat() {
        if (repeatClickControl != null) {
            repeatClickControl.stop();
        }
    }

    /**
     * 开始连点(长按时触发)
     * @param interval 间隔时间(单位:毫秒)
     */
    public void startRepeat(int interval) {
        // Creates the control if needed and arms repeating with this interval in milliseconds.
        getRepeatClickControl().start(interval);
    }

    /**
     * 连点监听器
     */
    public void setRepeatClickListener(RepeatClickControl.RepeatListener listener) {
        if (repeatClickControl != null) {
            repeatClickControl.setListener(listener);
        }
    }

}
