/*
 * Shows queued notifications one at a time in an inflated panel that slides in from above, holds,
 * and slides back out. show adds a Message to the queue and schedules flush on the panel 100 ms
 * later. flush takes the next message only when started, with a view and no running animation,
 * then fills the title, score, detail and icon views and starts the animation. When the animation
 * ends the panel is hidden and flush is posted again 500 ms later, which drains the queue. setup
 * must run before anything can show; finish drops the views and stops the queue but keeps queued
 * messages.
 */
package com.garbevan.api.manager;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbevan.GarbevanController;
import com.garbevan.R;
import com.garbevan.api.util.StringUtil;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import java.util.LinkedList;

public class NotificationManager {

    public View mNotificationView;
    public View mNotificationPanel;

    /**
     * Set by start and cleared by stop; flush does nothing while it is false.
     */
    private boolean mStarted;
    /**
     * Read by flush and written through the synchronized setter, so it shares the instance lock
     * with flush and show.
     */
    private boolean isAnimationRunning;
    private LinkedList<Message> queue = new LinkedList<Message>();

    /**
     * Cached across all instances; -1 means the reference icon has not been measured yet.
     */
    private static int mIconWidth = -1;
    private static int mIconHeight = -1;

    private synchronized void setAnimationRunning(boolean running) {
        isAnimationRunning = running;
    }

    /**
     * AnimationSet(false) lets each part keep its own interpolator. The appear part moves from one
     * own height above to place over the first 500 ms. The disappear part starts at 3000 ms and
     * ends at 3500 ms one height above.
     */
    AnimationSet createAnimation() {
        AnimationSet viewShowAnimation = new AnimationSet(false);
        TranslateAnimation appear =
            new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF,
                    0.0f,
                    Animation.RELATIVE_TO_SELF,
                    0.0f,
                    Animation.RELATIVE_TO_SELF,
                    -1.0f,
                    Animation.RELATIVE_TO_SELF,
                    0.0f);
        appear.setDuration(500);

        TranslateAnimation disappear =
            new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF,
                    0.0f,
                    Animation.RELATIVE_TO_SELF,
                    0.0f,
                    Animation.RELATIVE_TO_SELF,
                    0.0f,
                    Animation.RELATIVE_TO_SELF,
                    -1.0f);
        disappear.setDuration(500);
        disappear.setStartOffset(3000);

        viewShowAnimation.addAnimation(appear);
        viewShowAnimation.addAnimation(disappear);
        viewShowAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
                setAnimationRunning(true);
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                // The flag is cleared first, so the delayed flush below is not blocked by the
                // animation that just ended.
                setAnimationRunning(false);
                if (mNotificationPanel != null) {
                    mNotificationPanel.setVisibility(View.INVISIBLE);
                    // The 500 ms delay leaves a gap before the next queued message appears.
                    mNotificationPanel.postDelayed(new Runnable() {
                        @Override
						public void run() {
                            flush();
                        }
                    }, 500);
                } else {
                    PNLog.e("onAnimationEnd. mNotificationPanel is null");
                }
            }
        });
        return viewShowAnimation;
    }

    public void setup(Context context, ViewGroup parent) {
        // With a non-null parent, View.inflate attaches the layout and returns the parent, so
        // later findViewById calls search the whole parent.
        mNotificationView = View.inflate(context, R.layout.pn_notification, parent);
        mNotificationView.setDrawingCacheEnabled(true);
        mNotificationPanel = mNotificationView.findViewById(R.id.FrameLayout);
        mNotificationPanel.setVisibility(View.INVISIBLE);
        setAnimationRunning(false);
        // start flushes at once, so messages queued before setup begin showing now.
        start();
    }

    public void finish() {
        // With the view null, flush returns early, while the queue is kept for a later setup.
        mNotificationView = null;
        mNotificationPanel = null;
        stop();
    }

    public void start() {
        mStarted = true;
        flush();
    }

    public void stop() {
        mStarted = false;
    }

    /* package */ synchronized void flush() {

        // Not started, no view, animation is running, or queue is empty.
        if (!mStarted || queue.isEmpty() || mNotificationView == null || isAnimationRunning) {
            return;
        }

        // The message is removed before the view lookups, so if any view is missing it is dropped,
        // not retried.
        Message msg = queue.poll();
        // message is used as a format string with args, so its placeholders must match args; a
        // null message logs "".
        PNLog.i(LogFilter.NOTIFICATION, msg.message == null ? "" : String.format(msg.message, msg.args));

        TextView titleText = (TextView) mNotificationView.findViewById(R.id.TextViewTitle);
        if(titleText == null){
            return;
        }
        TextView detailText = (TextView) mNotificationView.findViewById(R.id.TextViewDetail);
        if(detailText == null){
            return;
        }
        TextView scoreText = (TextView) mNotificationView.findViewById(R.id.TextViewScore);
        if(scoreText == null){
            return;
        }
        ImageView iconImage = (ImageView) mNotificationView.findViewById(R.id.ImageViewGarbevanIcon);
        if(iconImage == null){
            return;
        }

        mNotificationView.bringToFront();
        titleText.setText(msg.title);
        scoreText.setText(msg.extLabel);
        detailText.setText(msg.message == null ? "" : String.format(msg.message, msg.args));
        if(msg.image != null) {
            // image must be a BitmapDrawable; any other Drawable type fails the cast.
            Bitmap bitmap = resize(((BitmapDrawable)msg.image).getBitmap());
            iconImage.setImageBitmap(bitmap);
        } else {
            iconImage.setImageBitmap(null);
        }

        // Passing null clears the previous message's handler so it does not carry over.
        if(msg.listener != null){
            mNotificationPanel.setOnClickListener(msg.listener);
        } else {
            mNotificationPanel.setOnClickListener(null);
        }

        mNotificationPanel.setVisibility(View.VISIBLE);
        // Marked running before the animation starts, so a flush arriving before onAnimationStart
        // cannot start a second one.
        setAnimationRunning(true);
        mNotificationPanel.startAnimation(createAnimation());
    }

    /**
     * Messages are queued even before setup. In that case no flush is posted now, and start sends
     * them later.
     */
    public synchronized void show(Drawable image, String title, String extLabel, String message, View.OnClickListener listener, Object... args) {
        queue.add(
                new Message(image, title, extLabel, message, listener, args));
        if (mNotificationPanel != null) {
            mNotificationPanel.postDelayed(new Runnable() {
                @Override
				public void run() {
                    flush();
                }
            }, 100);
        }
    }

    public void show(Drawable image, String title, String message, View.OnClickListener listener, Object... args) {
        // Without an extLabel the score view is given null text.
        show(image, title, null, message, listener, args);
    }

    public void show(Resources resources, int imageId, int titleId, int messageId, Object... args) {
        show(resources.getDrawable(imageId), resources.getString(titleId), resources.getString(messageId), null, args);
    }

    public void show(Resources resources, Drawable image, int titleId, int messageId, Object... args) {
        show(image, resources.getString(titleId), resources.getString(messageId), null, args);
    }

    public void show(Resources resources, int imageId, String title, String message, View.OnClickListener listener, Object... args) {
        show(resources.getDrawable(imageId), title, message, listener, args);
    }

    private class Message {
        final Drawable image;
        final String title;
        final String extLabel;
        final String	   message;
        final Object[] args;
        final View.OnClickListener listener;
        Message(Drawable image, String title, String extLabel, String message, View.OnClickListener listener, Object... args){
            this.image    = image;
            this.title    = title;
            this.message  = message;
            this.extLabel = extLabel;
            this.listener = listener;
            this.args     = args;
        }
		@Override
        public String toString() {
            // Returns "" whenever any of title, extLabel, message or args is null.
            return (args != null && message != null && extLabel != null && title != null ?
                    String.format("Message(title=%s, extLabel=%s, message=%s, args=[%s])", title, extLabel, message, StringUtil.join(args)) :
                        "");
        }
    }

    private static Bitmap resize(Bitmap bmp) {

        // The first call measures pn_icon and uses its width for both dimensions, which makes the
        // target square.
        if (mIconHeight == -1 || mIconWidth == -1) {
            Context context = GarbevanController.getInstance().getConfig().getGameContext();
            Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.pn_icon);
            mIconWidth = mIconHeight = icon.getWidth();
        }

        int width = bmp.getWidth();
        int height = bmp.getHeight();
        int newWidth = (int) (mIconWidth * 0.6);
        // Target is 60% of the reference size. A 80-px icon gives 48x48, so a 96x64 bitmap is
        // scaled by 0.5 across and 0.75 down.
        int newHeight = (int) (mIconHeight * 0.6);
        //変更率
        float scaleWidth = (float) newWidth / width;
        float scaleHeight = (float) newHeight / height;
        // matrix のpostScaleを使う
        Matrix matrix = new Matrix();
        // Separate x and y factors stretch the bitmap to the square target instead of keeping its
        // aspect ratio.
        matrix.postScale(scaleWidth, scaleHeight);
        //新しいビットマップを作る
        return Bitmap.createBitmap(bmp, 0, 0, width, height, matrix, true);
    }
}
