/*
 * Shows a black floating TextView above other apps that displays the current foreground package
 * and class. addView queues a message to a main-looper Handler. The Handler builds the view once,
 * adds it with the shared LAYOUT_PARAMS, and registers on EventBus. removeView detaches the view
 * and unregisters. A non-null m_FloatingView marks the state in which the view is attached and
 * registered.
 */
package com.talvovan.blocker.CreateActivity;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class CurrentActivityWindowManager
{

    /**
     * Built once in the static block and shared by every instance: placed at the top-left corner
     * with wrap-content size.
     */
    public static final WindowManager.LayoutParams LAYOUT_PARAMS;
    static {
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.x  = 0;
        layoutParams.y  = 0;
        layoutParams.width  = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;

        // From API 26, windows drawn over other apps must use TYPE_APPLICATION_OVERLAY. Older
        // versions use TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }else{
            layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }

        layoutParams.format = PixelFormat.RGBA_8888;
        // FLAG_NOT_FOCUSABLE leaves key input with the app underneath. FLAG_NOT_TOUCH_MODAL passes
        // touches outside the view through to other windows.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

        LAYOUT_PARAMS= layoutParams;
    }

    public final WindowManager m_WindowManager;
    public final Context m_Context;
    public View m_FloatingView;

    public CurrentActivityWindowManager(final Context context) {
        m_Context = context;
        m_WindowManager = (WindowManager) m_Context.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * The view is created inside the main-looper handler, so callers on any thread get UI-thread
     * creation.
     */
    public void addView(){
        m_handler.sendEmptyMessage(MESSAGE_ADD_VIEW);
    }

    /**
     * Does nothing when no view is attached. Otherwise it reverses each step of MESSAGE_ADD_VIEW.
     */
    public void removeView(){
        if(m_FloatingView != null) {
            m_WindowManager.removeView(m_FloatingView);
            m_FloatingView = null;
            EventBus.getDefault().unregister(this);
        }
    }

    final Handler m_handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case MESSAGE_ADD_VIEW:
                    // The null check makes repeated open commands create a single view. EventBus
                    // throws if the same subscriber registers twice.
                    if (m_FloatingView == null) {
                        TextView textView = new TextView(m_Context);
                        textView.setBackgroundColor(Color.BLACK);
                        textView.setTextColor(Color.WHITE);
                        m_FloatingView = textView;
                        m_WindowManager.addView(m_FloatingView, LAYOUT_PARAMS);
                        EventBus.getDefault().register(CurrentActivityWindowManager.this);
                    }
                    break;
            }
        }
    };

    /**
     * The only message code the handler handles. Any other message falls through the switch and is
     * ignored.
     */
    private static final int MESSAGE_ADD_VIEW = 1;

    /**
     * Shows the foreground package and class names, posted by CurrentActivityService.
     */
    @Subscribe
    public void onActivityChanged(CurrentActivityService.ActivityChangedEventClass event) {
        ((TextView) m_FloatingView).setText(event.getPackageName() + "\n" + event.getClassName());
    }

}
