package com.galneno.controls.statics;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;

/**
 * View animations. Call from the UI thread. Callbacks are plain Runnables, so lambdas, method
 * references and AnimationFinished subclasses all fit; each runs once, when its animation ends.
 */
public class Animations {

    /** A callback written as a subclass: run() calls onFinished(). */
    public static abstract class AnimationFinished implements Runnable {
        public abstract void onFinished();

        @Override
        public void run() { onFinished(); }
    }

    private static void Run(Runnable r) {
        if (r == null) return;
        try { r.run(); } catch (Exception e) { ErrorHandler.PrintError(e); }
    }

    //region Height
    public static void AnimateHeight(View v, int targetHeight, int duration) { AnimateHeight(v, targetHeight, duration, null); }

    /**
     * Animates the height from the current one to targetHeight. WRAP_CONTENT is measured at the
     * view's width first; the end height stays set in pixels, and onEnd runs after it.
     */
    public static void AnimateHeight(final View v, int targetHeight, int duration, final Runnable onEnd) {
        int target = targetHeight;
        if (target == ViewGroup.LayoutParams.WRAP_CONTENT) {
            v.measure(View.MeasureSpec.makeMeasureSpec(v.getWidth() > 0 ? v.getWidth() : Metrics.screenWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            target = v.getMeasuredHeight();
        }

        ValueAnimator animator = ValueAnimator.ofInt(v.getHeight(), target);
        animator.setDuration(duration);
        animator.addUpdateListener(a -> Views.SetHeight(v, (int) a.getAnimatedValue()));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) { Run(onEnd); }
        });
        animator.start();
    }
    //endregion Height

    //region Fades
    public static void FadeIn(View v, int duration) { FadeIn(v, duration, null, false); }
    public static void FadeIn(View v, int duration, boolean with_layer) { FadeIn(v, duration, null, with_layer); }
    public static void FadeIn(View v, int duration, Runnable onEnd) { FadeIn(v, duration, onEnd, false); }

    /**
     * Makes the view visible and fades it from transparent to opaque. with_layer draws it through
     * a hardware layer while fading, which keeps large views smooth.
     */
    public static void FadeIn(View v, int duration, final Runnable onEnd, boolean with_layer) {
        v.animate().cancel();
        v.setAlpha(0f);
        v.setVisibility(View.VISIBLE);
        Fade(v.animate().alpha(1f), duration, () -> Run(onEnd), with_layer);
    }

    public static void FadeOut(View v, int duration) { FadeOut(v, duration, null, false); }
    public static void FadeOut(View v, int duration, Runnable onEnd) { FadeOut(v, duration, onEnd, false); }

    /**
     * Fades the view out from its current alpha. At the end it is made INVISIBLE and given full
     * alpha back, so a later setVisibility shows it; then onEnd runs. A fade started on the same
     * view before the end cancels this one, onEnd included.
     */
    public static void FadeOut(final View v, int duration, final Runnable onEnd, boolean with_layer) {
        v.animate().cancel();
        Fade(v.animate().alpha(0f), duration, () -> {
            v.setVisibility(View.INVISIBLE);
            v.setAlpha(1f);
            Run(onEnd);
        }, with_layer);
    }

    private static void Fade(ViewPropertyAnimator animator, int duration, Runnable end, boolean with_layer) {
        animator.setDuration(duration).withEndAction(end);
        if (with_layer) animator.withLayer();
        animator.start();
    }
    //endregion Fades

    //region Others
    /**
     * One turn per period, repeated while the view is drawn. A view animation, so it stops with
     * the view instead of running on after its dialog has closed.
     */
    public static void RotateInfinitely(View v, int period) {
        RotateAnimation rotate = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(period);
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setInterpolator(new LinearInterpolator());
        v.startAnimation(rotate);
    }

    /**
     * Starts a view animation on v that hands onValue a message per frame, with arg1 running from
     * "from" to "to". The animation is returned so that a listener can be set on it.
     */
    public static Animation ValueAnimation(View v, final int from, final int to, long duration, final Handler.Callback onValue) {
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                Message message = Message.obtain();
                message.arg1 = from + Math.round((to - from) * interpolatedTime);
                onValue.handleMessage(message);
            }
        };
        animation.setDuration(duration);
        v.startAnimation(animation);
        return animation;
    }
    //endregion Others
}
