package com.zensalia.zensalia.project.tools.tooltip;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zensalia.zensalia.project.tools.FunctionTools;

/**
 * A small text bubble shown below an anchor view in a PopupWindow. Build it with a Builder, then
 * Tooltip.make(context, builder).show(). It closes on a touch inside or outside it, as its
 * ClosePolicy says, and by itself after the close policy's time.
 */
public class Tooltip {

    public enum Gravity {
        BOTTOM
    }

    /**
     * For touches inside and outside the tooltip: whether they close it, and whether the tooltip
     * consumes them. A touch outside the popup always reaches the screen below, so only the
     * inside consume flag has an effect.
     */
    public static class ClosePolicy {
        boolean insideClose, insideConsume, outsideClose;

        public ClosePolicy insidePolicy(boolean close, boolean consume) {
            this.insideClose = close;
            this.insideConsume = consume;
            return this;
        }

        public ClosePolicy outsidePolicy(boolean close, boolean consume) {
            this.outsideClose = close;
            return this;
        }
    }

    /**
     * The tooltip's up-and-down floating movement.
     */
    public static class AnimationBuilder {
        public static final AnimationBuilder DEFAULT = new AnimationBuilder(8, 400);

        final int radiusDp;
        final long duration;

        private AnimationBuilder(int radiusDp, long duration) {
            this.radiusDp = radiusDp;
            this.duration = duration;
        }
    }

    public static class Builder {
        int styleId;
        View anchor;
        ClosePolicy closePolicy = new ClosePolicy();
        long closeDelay;
        long activateDelay;
        long showDelay;
        CharSequence text;
        int maxWidth;
        Typeface typeface;
        AnimationBuilder floatingAnimation;

        /**
         * A TextView style (text colour, size, padding, background) for the bubble.
         */
        public Builder withStyleId(int styleId) {
            this.styleId = styleId;
            return this;
        }

        /**
         * The tooltip always shows below the anchor (Gravity.BOTTOM).
         */
        public Builder anchor(View anchor, Gravity gravity) {
            this.anchor = anchor;
            return this;
        }

        /**
         * closeDelay is the time in ms after which the tooltip closes by itself; 0 keeps it open.
         */
        public Builder closePolicy(ClosePolicy policy, long closeDelay) {
            this.closePolicy = policy;
            this.closeDelay = closeDelay;
            return this;
        }

        /**
         * Touches during the first activateDelay ms after showing don't close the tooltip.
         */
        public Builder activateDelay(long activateDelay) {
            this.activateDelay = activateDelay;
            return this;
        }

        public Builder showDelay(long showDelay) {
            this.showDelay = showDelay;
            return this;
        }

        public Builder text(CharSequence text) {
            this.text = text;
            return this;
        }

        public Builder maxWidth(int maxWidth) {
            this.maxWidth = maxWidth;
            return this;
        }

        /**
         * Kept for the callers; the bubble is drawn without an arrow.
         */
        public Builder withArrow(boolean arrow) {
            return this;
        }

        /**
         * Kept for the callers; no overlay is drawn over the screen.
         */
        public Builder withOverlay(boolean overlay) {
            return this;
        }

        public Builder typeface(Typeface typeface) {
            this.typeface = typeface;
            return this;
        }

        public Builder floatingAnimation(AnimationBuilder animation) {
            this.floatingAnimation = animation;
            return this;
        }

        public Builder build() {
            return this;
        }
    }

    public static TooltipView make(Context context, Builder builder) {
        return new TooltipView(context, builder);
    }

    public static class TooltipView {
        private final Builder builder;
        private final TextView textView;
        private final PopupWindow popup;
        private final Handler handler = new Handler(Looper.getMainLooper());
        private ObjectAnimator floating;
        private long shownAt;

        TooltipView(Context context, Builder builder) {
            this.builder = builder;
            textView = new TextView(context, null, 0, builder.styleId);
            textView.setText(builder.text);
            if (builder.typeface != null) {
                textView.setTypeface(builder.typeface);
            }
            if (builder.maxWidth > 0) {
                textView.setMaxWidth(builder.maxWidth);
            }

            popup = new PopupWindow(textView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            popup.setOutsideTouchable(true);
            popup.setTouchInterceptor(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return onTouchEvent(event);
                }
            });
        }

        /**
         * Handles every touch outside the popup itself (so the popup's own dismiss-on-outside
         * does not bypass the policy and the activate delay), and a touch down inside it.
         */
        private boolean onTouchEvent(MotionEvent event) {
            boolean outside = event.getAction() == MotionEvent.ACTION_OUTSIDE;
            if (!outside && event.getAction() != MotionEvent.ACTION_DOWN) {
                return false;
            }
            boolean active = SystemClock.uptimeMillis() - shownAt >= builder.activateDelay;
            if (active && (outside ? builder.closePolicy.outsideClose : builder.closePolicy.insideClose)) {
                hide();
            }
            return outside || builder.closePolicy.insideConsume;
        }

        /**
         * Shows the tooltip below the anchor after the show delay, if the anchor is still
         * attached to a window then.
         */
        public void show() {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    View anchor = builder.anchor;
                    if (anchor == null || anchor.getWindowToken() == null || popup.isShowing()) {
                        return;
                    }
                    shownAt = SystemClock.uptimeMillis();
                    popup.showAsDropDown(anchor);
                    if (builder.floatingAnimation != null) {
                        floating = ObjectAnimator.ofFloat(textView, "translationY",
                                0, FunctionTools.dpToPx(builder.floatingAnimation.radiusDp));
                        floating.setDuration(builder.floatingAnimation.duration);
                        floating.setRepeatCount(ValueAnimator.INFINITE);
                        floating.setRepeatMode(ValueAnimator.REVERSE);
                        floating.start();
                    }
                    if (builder.closeDelay > 0) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                hide();
                            }
                        }, builder.closeDelay);
                    }
                }
            }, builder.showDelay);
        }

        public void hide() {
            handler.removeCallbacksAndMessages(null);
            if (floating != null) {
                floating.cancel();
            }
            if (popup.isShowing()) {
                popup.dismiss();
            }
        }
    }
}
