/*
 * A started service, not a bound one, that owns a single ImageView bubble in an overlay window.
 * onStartCommand reads the "x" and "y" float extras, truncates them to ints, and either adds the
 * bubble at that offset from the top-left corner or moves the existing one. Tapping the bubble
 * takes the clipboard's first item as text, opens MainActivity with it as "url" and calls
 * onFinishFloatingView, which removes the bubble and stops the service. onDestroy removes it as
 * well, and removeBubble's null check keeps the two calls from removing it twice.
 */
package com.dranonix.instadownloadernew.floatview;

import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.dranonix.instadownloadernew.MainActivity;
import com.dranonix.instadownloadernew.R;
import com.dranonix.instadownloadernew.floatingview.FloatingViewListener;

/**
 * Shows one floating bubble over other apps at the start extras "x" and "y". A tap opens
 * MainActivity with the primary clip's text as "url", then the bubble finishes.
 */
public class FloatViewSrevice extends Service implements FloatingViewListener {
    private WindowManager mWindowManager;
    private ImageView mBubble;
    private WindowManager.LayoutParams mParams;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The cast truncates rather than rounds, so 120.9f gives 120; a missing extra gives 0.
        int x = (int) intent.getFloatExtra("x", 0);
        int y = (int) intent.getFloatExtra("y", 0);

        // mBubble is null on the first start and again after removeBubble, so each of those cases
        // builds a new bubble.
        if (mBubble == null) {
            mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            mBubble = new ImageView(this);
            mBubble.setImageResource(R.drawable.float_icon);
            mBubble.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent mainIntent = new Intent(FloatViewSrevice.this, MainActivity.class);
                    // A service is not an activity, so the activity must start in a new task.
                    mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mainIntent.putExtra("url", getClipText());
                    startActivity(mainIntent);
                    onFinishFloatingView();
                }
            });

            // From Android O on, overlays must use TYPE_APPLICATION_OVERLAY; earlier versions use
            // TYPE_PHONE.
            int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    : WindowManager.LayoutParams.TYPE_PHONE;
            // FLAG_NOT_FOCUSABLE leaves key input with the app underneath, and the window wraps
            // the icon's size.
            mParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT, type,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            // With top-left gravity, x and y are pixel offsets from the screen's top-left corner.
            mParams.gravity = Gravity.TOP | Gravity.LEFT;
            mParams.x = x;
            mParams.y = y;
            mWindowManager.addView(mBubble, mParams);
        } else {
            // A second start moves the one bubble instead of adding another.
            mParams.x = x;
            mParams.y = y;
            mWindowManager.updateViewLayout(mBubble, mParams);
        }
        // After the system kills the service it is not restarted with a null intent, which
        // onStartCommand would read the extras from.
        return START_NOT_STICKY;
    }

    /**
     * Gives "" when there is no clipboard service, no clip, no items, or no text in the first
     * item. MainActivity then fills its field with "" and its fetch shows the enter-link toast.
     */
    private String getClipText() {
        ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm != null && cm.hasPrimaryClip()) {
            ClipData clipData = cm.getPrimaryClip();
            if (clipData != null && clipData.getItemCount() > 0 && clipData.getItemAt(0).getText() != null) {
                return clipData.getItemAt(0).getText().toString();
            }
        }
        return "";
    }

    @Override
    public void onFinishFloatingView() {
        removeBubble();
        stopSelf();
    }

    @Override
    public void onDestroy() {
        removeBubble();
        super.onDestroy();
    }

    private void removeBubble() {
        if (mBubble != null) {
            mWindowManager.removeView(mBubble);
            // Clearing the field makes later calls do nothing and lets a new start create a fresh
            // bubble.
            mBubble = null;
        }
    }
}
