package com.zensalia.zensalia.project.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView in the app's font, assets/fonts/AvenirNext-Regular.otf. Usable from XML layouts.
 */
public class AvenirTextView extends TextView {

    public AvenirTextView(Context context) {
        super(context);
        init(context);
    }

    public AvenirTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AvenirTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/AvenirNext-Regular.otf"));
    }
}
