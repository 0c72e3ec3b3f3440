/*
 * Collects the user's gender and age bracket and saves them. onCreate inflates one checkbox cell
 * per age label into ageList, and onClickAgeCell keeps exactly one cell checked and stores its
 * position in currentIndex. onClickStart later uses currentIndex to pick the age from ages. Start
 * becomes usable once both a gender and an age have been picked, in either order. Start writes the
 * age to per-user preferences, sends age and gender through ApiManager, shows a thank-you popup
 * and closes; Close writes age 0 and sends gender -1 instead.
 */
package com.zensalia.zensalia.project.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zensalia.zensalia.R;
import com.zensalia.zensalia.project.Network.ApiManager;
import com.zensalia.zensalia.project.data.ObscuredSharedPreferences;
import com.zensalia.zensalia.project.views.AvenirTextView;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;
import java.util.List;

public class AgeActivity extends AppCompatActivity {

    private RadioButton male;
    private RadioButton female;
    private LinearLayout ageList;

    private Button startButton;
    /**
     * Position of the selected age cell among ageList's children, and also an index into ages and
     * agesStringIds; -1 means no age chosen yet, and both gender listeners and onClickStart test
     * for it.
     */
    private int currentIndex = -1;

    /**
     * Labels for the cells in display order; this array must keep the same length and order as
     * ages, since one cell index selects from both.
     */
    private int []agesStringIds = {R.string.age_1,
                                    R.string.age_2,
                                    R.string.age_3,
                                    R.string.age_4,
                                    R.string.age_5};

    /**
     * Age sent for each label: selecting the third cell gives currentIndex 2 and age 30.
     */
    private int [] ages = {16, 21, 30, 40, 50};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_age);

        startButton = findViewById(R.id.start_button);
        SegmentedGroup segmented = findViewById(R.id.segmented2);
        male = segmented.findViewById(R.id.male);
        female = segmented.findViewById(R.id.female);

        // Picking a gender after an age enables Start here. The reverse order is handled at the
        // end of onClickAgeCell.
        male.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (currentIndex != -1){
                    startButton.setAlpha(1.0f);
                    startButton.setEnabled(true);
                }
            }
        });

        female.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (currentIndex != -1){
                    startButton.setAlpha(1.0f);
                    startButton.setEnabled(true);
                }
            }
        });

        ageList = findViewById(R.id.age_list);
        // Cells are inserted at positions 0 to 4 in array order, so a cell's child index in
        // ageList matches its index in ages.
        int i = 0;
        for (int ageStringId: agesStringIds){
            // Inflated with ageList as parent but not attached, so layout params come from ageList
            // while addView below attaches it at the chosen position.
            View layout = getLayoutInflater().inflate(R.layout.layout_style_cell, ageList, false);
            TextView title = layout.findViewById(R.id.style_title);
            title.setText(getString(ageStringId));
            CheckBox button = layout.findViewById(R.id.check_box);

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The checkbox sits two levels below the inflated cell root, so this yields
                    // the direct child of ageList that onClickAgeCell looks up. If the nesting
                    // in layout_style_cell changes, indexOf returns -1.
                    View parent = (View)view.getParent().getParent();
                    onClickAgeCell(parent);
                }
            });

            ageList.addView(layout, i);
            i++;
        }
        ageList.refreshDrawableState();

        Answers.getInstance().logContentView(new ContentViewEvent()
                .putContentName("AgeView")
                .putContentType("Age"));
    }

    /**
     * Does nothing until an age has been chosen, whatever the gender state.
     */
    public void onClickStart(View view){
        ObscuredSharedPreferences prefs;

        // Gender is 1 when female is checked and 0 otherwise; this class only enables Start once
        // one of the two buttons is checked.
        int gender = 0;
        if (female.isChecked()){
            gender = 1;
        }


        if (currentIndex >= 0) {
            String base = "CCUser_";
            String userId = ApiManager.getInstance().getUserId(this);
            // Per-user preferences name built from the ApiManager user id, the same key
            // onClickClose builds, so both write the "age" entry of one file per user.
            String key = base + userId;
            prefs = new ObscuredSharedPreferences(this, this.getSharedPreferences(key, Context.MODE_PRIVATE));

            int age = ages[currentIndex];
            prefs.edit().putInt("age", age).apply();
            ApiManager.getInstance().putBasicInfos(age, gender, this);

            // The popup closes itself after 1400 ms through handler, and closing it by any means
            // finishes the activity through the dismiss listener.
            final Dialog dialog = new Dialog(this, R.style.CustomTransparentDialog);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_popup_thanks);
            AvenirTextView content = dialog.findViewById(R.id.popup_text);
            content.setText(R.string.thanks);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialog.show();
                }
            });

            final Handler handler = new Handler();
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            };

            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    // Cancels the pending timer when the popup was dismissed before it fired, so
                    // the runnable no longer runs once the activity has finished.
                    handler.removeCallbacks(runnable);
                    finish();
                }
            });
            handler.postDelayed(runnable, 1400);
        }
    }

    /**
     * Records that no age was given: age 0 in preferences and age 0 with gender -1 to ApiManager,
     * then closes.
     */
    public void onClickClose(View view){
        ObscuredSharedPreferences prefs;

        String base = "CCUser_";
        String userId = ApiManager.getInstance().getUserId(this);
        String key = base + userId;
        prefs = new ObscuredSharedPreferences(this, this.getSharedPreferences(key , Context.MODE_PRIVATE));
        prefs.edit().putInt("age", 0).apply();
        ApiManager.getInstance().putBasicInfos(0, -1, this);
        finish();
    }

    /**
     * Finds the tapped cell's position among ageList's children and makes it the only checked one.
     * The checkbox has already toggled itself before its click listener calls this, so tapping the
     * checked cell unchecks it and the loop checks it again; an age cannot be deselected. If view
     * is not a child, currentIndex becomes -1 and every checkbox ends unchecked.
     */
    public void onClickAgeCell(View view){
        int pos = 0;
        int listMax = ageList.getChildCount();
        List<View> views = new ArrayList<>();

        for (pos = 0; pos < listMax; pos++){
            views.add(ageList.getChildAt(pos));
        }
        currentIndex = views.indexOf(view);

        for (View cell : views){
            CheckBox checkBox = cell.findViewById(R.id.check_box);
            // Any other checked cell is cleared and repainted white.
            if (checkBox.isChecked() && views.indexOf(cell) != currentIndex){
                checkBox.setChecked(false);
                checkCellOrNot(cell);
            }
            else if (views.indexOf(cell) == currentIndex){
                checkBox.setChecked(true);
                checkCellOrNot(cell);
            }
        }

        if (male.isChecked() || female.isChecked()){
            startButton.setAlpha(1.0f);
            startButton.setEnabled(true);
        }
    }

    /**
     * Paints the cell gray when its checkbox is checked and white otherwise, so it has to run
     * after setChecked.
     */
    private void checkCellOrNot(View view){
        CheckBox checkBox = view.findViewById(R.id.check_box);
        if (!checkBox.isChecked()){
            view.setBackgroundColor(Color.WHITE);
        }else{
            view.setBackgroundColor(ContextCompat.getColor(this, R.color.cc_gray));
        }
    }
}
