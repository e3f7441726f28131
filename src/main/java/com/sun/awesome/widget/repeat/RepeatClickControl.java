/*
 * Turns a long press into repeated clicks. After start sets the interval, a long press launches a
 * background thread that loops while the view stays pressed, sleeping the interval each pass and
 * posting message 1 every fifth pass. The handler runs on the looper of the thread that built this
 * control, calling the view's click for message 1 and the listener for messages 0 and 2, sent
 * before and after the loop. stop only keeps new loops from starting; a running loop ends on
 * release.
 */
package com.sun.awesome.widget.repeat;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 * 连点功能控制器
 */
public class RepeatClickControl {

    private View view;
    private boolean repeating = false;//是否连点
    private RepeatHandler handler;
    /**
     * A click fires every five passes, so an interval of 100 gives a click about every 500 ms.
     */
    private long delayMillis; //单位:毫秒 ,越小连点越快

    public interface RepeatListener {
        void onStart();
        void onRepeat();
    }

    /**
     * 连点类
     */
    private class RepeatRunnable implements Runnable {
        /**
         * Belongs to one thread; each long press gets a new runnable counting from zero.
         */
        private int count;

        @Override
        public void run() {

            // Queued on the same handler before any click, so onStart is handled first.
            handler.sendEmptyMessage(0);


            while (view.isPressed()) {
                count++;
                // 每5个间隔触发一次点击
                if (count % 5 == 0) {
                    handler.sendEmptyMessage(1);
                }
                SystemClock.sleep(delayMillis);
            }


            // Sent once the press ends; the handler answers it with onRepeat.
            handler.sendEmptyMessage(2);
        }
    }

    private static class RepeatHandler extends Handler {
        /**
         * Weak references, so queued messages do not keep the listener or view alive.
         */
        private WeakReference<RepeatListener> listenerRef;
        private WeakReference<View> viewRef;

        RepeatHandler(View button) {
            viewRef = new WeakReference<>(button);
        }

        void setListener(RepeatListener listener) {
            listenerRef = new WeakReference<>(listener);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            RepeatListener listener = null == listenerRef ? null : listenerRef
                    .get();

            switch (msg.what) {

                case 1:
                    View view = viewRef.get();
                    if (view != null) {
                        view.callOnClick();

                    }
                    break;
                case 0:
                case 2:
                    if (listener != null) {
                        if (msg.what == 0) {
                            listener.onStart();
                        } else {
                            listener.onRepeat();
                        }
                    }
                    break;
            }
        }
    }

    public RepeatClickControl(View view) {
        this.view = view;
        handler = new RepeatHandler(view);

        this.view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (repeating) {
                    new Thread(new RepeatRunnable()).start();
                }
                // Returning true consumes the long press even when repeating is off, so no normal
                // click follows on release.
                return true;
            }
        });

    }

    public void stop() {
        repeating = false;

    }

    public void start(int interval) {
        repeating = true;
        this.delayMillis = interval;
    }

    public void setListener(RepeatListener listener) {
        handler.setListener(listener);
    }
}
