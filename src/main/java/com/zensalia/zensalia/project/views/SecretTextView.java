package com.zensalia.zensalia.project.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView whose text fades in with show() and out with hide(), over setDuration milliseconds.
 */
public class SecretTextView extends TextView {

    private int duration = 1000;

    public SecretTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * Starts from transparent and fades the text in.
     */
    public void show() {
        animate().cancel();
        setAlpha(0f);
        animate().alpha(1f).setDuration(duration).start();
    }

    /**
     * Fades the text out from its current opacity.
     */
    public void hide() {
        animate().cancel();
        animate().alpha(0f).setDuration(duration).start();
    }
}
