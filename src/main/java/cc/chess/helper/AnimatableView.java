/*
 * Draws a bitmap decoded from a drawable resource, scaled to the view's size, and can pulse its
 * opacity. startAlphaAnimation schedules a task on a java.util.Timer thread every 50 ms. That task
 * recomputes an alpha value and calls postInvalidate. onDraw, on the UI thread, uses that alpha
 * while animating and full opacity otherwise. stopAlphaAnimation cancels the task, and detaching
 * from the window cancels the whole timer.
 */
package cc.chess.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import cc.chess.R;
import cc.chess.util.Logger;

import java.util.Timer;
import java.util.TimerTask;

/**
 * This view holds a bitmap that can be animated.
 * 
 */
public class AnimatableView extends View {

    private static final int MAX_ALPHA_INT_VALUE = 255;
    /**
     * One timer, and so one background thread, per view. Once it is cancelled in
     * onDetachedFromWindow it rejects new tasks, so a later startAlphaAnimation throws
     * IllegalStateException.
     */
    private Timer animationTimer = new Timer();
    private AlphaAnimationTask animationTask;
    private boolean animatingAlpha = false;
    private Bitmap animatableBitmap;
    private int imageHeight = 0;
    private int imageWidth = 0;
    private Paint mPaintFg = new Paint();

    public AnimatableView(Context context, AttributeSet attributes) {
        super(context, attributes);

        mPaintFg.setAntiAlias(true);
        animatableBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.timeglass);
        imageHeight = animatableBitmap.getHeight();
        imageWidth = animatableBitmap.getWidth();
    }

    public void startAlphaAnimation() {
        Logger.log("START ANIMATION");
        // A TimerTask can be scheduled only once, so each start builds a fresh task.
        animationTask = new AlphaAnimationTask();
        // Alpha is 0 until the first run. That run fires at once (delay 0) and sets alpha to 255,
        // because x starts at π/2. x then grows 0.15 per 50 ms tick, so a full fade out and back
        // takes 2π/0.15 ≈ 42 ticks, about 2.1 s.
        animationTask.resetAlpha();
        animationTimer.schedule(animationTask, 0, 50);
        animatingAlpha = true;
    }

    public void resetAlpha() {
        if (animationTask != null) {
            animationTask.resetAlpha();
        }
    }

    public void stopAlphaAnimation() {
        // The flag is cleared before the task is cancelled, so onDraw returns to full opacity at
        // once.
        animatingAlpha = false;
        if (animationTask != null) {
            Logger.log("STOP ANIMATION");
            
            animationTask.cancel();
            animationTask = null;
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if ((w > 0) && (h > 0)) {
            animatableBitmap = getResizedBitmap(animatableBitmap, w, h, oldh, oldw);
        }
    }

    public Bitmap getResizedBitmap(Bitmap bitmap, int w, int h, int oldh, int oldw) {
        // On the first layout the old sizes are 0, so the decoded image's own size is used as the
        // source. For example, a 64×64 image laid out at 128×96 scales by 2 across and 1.5 down.
        if (oldh == 0) {
            oldh = imageHeight;
        }
        if (oldw == 0) {
            oldw = imageWidth;
        }

        // The x scale is the new width over the old, the y scale the new height over the old.
        float scaleWidth = ((float) w) / oldw;
        float scaleHeight = ((float) h) / oldh;

        // create a matrix for the manipulation
        Matrix matrix = new Matrix();
        // resize the bit map
        matrix.postScale(scaleWidth, scaleHeight);
        // recreate the new Bitmap
        return Bitmap.createBitmap(bitmap, 0, 0, oldw, oldh, matrix, false);

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The timer's thread ends with the view's window.
        animationTimer.cancel();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        if (animatingAlpha && animationTask != null) {
            mPaintFg.setAlpha(animationTask.getAlpha());
        } else {
            mPaintFg.setAlpha(MAX_ALPHA_INT_VALUE);
        }
        canvas.drawBitmap(animatableBitmap, 0, 0, mPaintFg);
    }

    private static double getAlphaMultiplier(double x) {
        return (Math.sin(x) * 0.5) + 0.5;
    }

    private class AlphaAnimationTask extends TimerTask {

        private static final double STEP = 0.15;
        private static final double MAX_ALPHA_VALUE = 255;
        private double alpha = MAX_ALPHA_VALUE;
        private double x = Math.PI / 2;

        public int getAlpha() {
            return ((int) alpha);
        }

        public void resetAlpha() {
            this.alpha = 0;
            this.x = Math.PI / 2;
        }

        @Override
        public void run() {
            // sin mapped into 0..1 and multiplied by 255 keeps alpha between 0 and 255. The int
            // cast in getAlpha truncates the fraction.
            alpha = getAlphaMultiplier(x) * MAX_ALPHA_VALUE;
            x += STEP;
            // postInvalidate is used rather than invalidate because run executes on the timer
            // thread, not the UI thread.
            postInvalidate();
        }
    }
}
