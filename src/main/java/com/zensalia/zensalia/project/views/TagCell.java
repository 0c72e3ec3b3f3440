package com.zensalia.zensalia.project.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;

import com.zensalia.zensalia.R;
import com.zensalia.zensalia.project.tools.FunctionTools;

/**
 * A rounded text cell for a style or tag that can be picked: picked cells are red with white
 * text, the others outlined in black with black text. Cells start unpicked.
 */
public class TagCell extends AvenirTextView {

    private boolean statePicked = false;

    public TagCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        setStatePicked(false);
    }

    public boolean isStatePicked() {
        return statePicked;
    }

    public void setStatePicked(boolean picked) {
        this.statePicked = picked;
        int red = ContextCompat.getColor(getContext(), R.color.cc_red);
        int black = ContextCompat.getColor(getContext(), R.color.cc_black);
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(FunctionTools.dpToPx(16));
        background.setStroke(FunctionTools.dpToPx(1), picked ? red : black);
        background.setColor(picked ? red : Color.TRANSPARENT);
        setBackground(background);
        setTextColor(picked ? Color.WHITE : black);
    }
}
