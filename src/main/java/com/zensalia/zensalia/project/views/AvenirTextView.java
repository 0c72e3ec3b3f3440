package com.zensalia.zensalia.project.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView in the app's font, assets/fonts/AvenirNext-Regular.otf. Usable from XML layouts.
 */
public class AvenirTextView extends TextView {

    public AvenirTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/AvenirNext-Regular.otf"));
    }
}
