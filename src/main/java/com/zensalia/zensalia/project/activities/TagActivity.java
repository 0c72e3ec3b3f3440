/*
 * Lets the user choose which styles and tags to follow, shown as toggleable cells in a flex
 * layout. onCreate uses the StyleSelection and TagSelection singletons. It fetches styles and then
 * tags when the "stylesTagsRefresh" flag in the "cc_common" preferences is set or either list is
 * missing or empty. fillView merges both lists into items, sorted by order, and adds one cell per
 * item in that same order. That makes the child index in flexboxLayout match the index in items,
 * which onClickGo relies on. Go rebuilds both selections from the picked cells, stores them, and
 * writes flags to the user's own preferences.
 */
package com.zensalia.zensalia.project.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.androidnetworking.error.ANError;
import com.zensalia.zensalia.R;
import com.zensalia.zensalia.project.Network.ApiManager;
import com.zensalia.zensalia.project.data.ObscuredSharedPreferences;
import com.zensalia.zensalia.project.interfaces.CompletionHandlerInterface;
import com.zensalia.zensalia.project.models.SelectionItem;
import com.zensalia.zensalia.project.models.Style;
import com.zensalia.zensalia.project.models.StyleSelection;
import com.zensalia.zensalia.project.models.Tag;
import com.zensalia.zensalia.project.models.TagSelection;
import com.zensalia.zensalia.project.views.TagCell;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.google.android.flexbox.FlexboxLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TagActivity extends Activity {

    private Button selectAll;
    private Button unselectAll;

    private FlexboxLayout flexboxLayout;

    /**
     * Styles and tags merged and sorted by order. Position i is the item behind the i-th child of
     * flexboxLayout.
     */
    private List<SelectionItem> items;

    private Button goButton;

    private TextView tagPresentation;

    /**
     * Set only on the fetch path in onCreate; it stays null when cached data is used, which is why
     * onPause checks it.
     */
    private ProgressDialog progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tag);

        selectAll = findViewById(R.id.select_all);
        unselectAll = findViewById(R.id.unselect_all);
        flexboxLayout = findViewById(R.id.tags_container);
        goButton = findViewById(R.id.go_button);
        tagPresentation = findViewById(R.id.tag_presentation);

        Answers.getInstance().logContentView(new ContentViewEvent()
                .putContentName("TagView")
                .putContentType("Charts"));

        // Fetch styles and tags unless they are already loaded and no refresh is requested

        StyleSelection styleSelection = StyleSelection.getInstance();
        TagSelection tagSelection = TagSelection.getInstance();

        // Preferences wrapped in ObscuredSharedPreferences. A missing refresh flag counts as true,
        // so the first visit always fetches.
        SharedPreferences prefs = new ObscuredSharedPreferences(
                TagActivity.this,
                TagActivity.this.getSharedPreferences(
                        "cc_common",
                        Context.MODE_PRIVATE));

        Boolean shouldRefresh = prefs.getBoolean(
                "stylesTagsRefresh",
                true);

        Log.d("REFRESHTAGS", "refresh is " + shouldRefresh);

        List<Style> styles = styleSelection.getStyles();
        List<Tag> tags = tagSelection.getTags();
        // Example: with the flag false, 5 styles and 0 tags, the empty tag list alone forces a
        // fetch of both lists.
        if (shouldRefresh || styles == null || (styles != null && styles.isEmpty()) || tags == null || (tags != null && tags.isEmpty())) {
            progress = new ProgressDialog(this, R.style.ProgressIndicator);
            progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progress.setCancelable(false);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The show is posted to the UI thread, so the activity may already be
                    // finishing when it runs; showing a dialog then is skipped.
                    if (!TagActivity.this.isFinishing()) {
                        progress.show();
                    }
                }
            });

            // Tags are fetched inside the style callback whatever the style result is, so only the
            // tag result decides whether cells are built.
            StyleSelection.getInstance().fetch(new CompletionHandlerInterface() {
                @Override
                public void handle(Boolean success, ANError error) {
                    super.handle(success, error);
                    Log.d("TAGFETCH", "style fetch done");
                    TagSelection.getInstance().fetch(new CompletionHandlerInterface() {
                        @Override
                        public void handle(Boolean success, ANError error) {
                            super.handle(success, error);
                            // On success, fillView reads the lists that the two fetches just
                            // loaded into the singletons.
                            if (success && error == null) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        fillView();
                                        tagPresentation.setVisibility(View.VISIBLE);
                                        progress.hide();
                                    }
                                });
                            } else {
                                // On failure no cells are built, and the Go button keeps its
                                // layout state. The answer arrives on a network thread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        tagPresentation.setVisibility(View.VISIBLE);
                                        progress.hide();
                                    }
                                });
                            }
                        }
                    }, TagActivity.this);
                }
            }, TagActivity.this);
        } else {
            // Cached lists are used as they are, with no spinner and no network call.
            Log.d("DEBUGSTYLE", "Styles already fetched");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fillView();
                    tagPresentation.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Every exit goes through here, whether by Close, Go or the system, so each one plays the
     * slide-down animation instead of the default transition.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, R.anim.slide_down_dialog);
    }

    /**
     * Dismissed rather than hidden so no dialog window is left attached once the activity is no
     * longer in front.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Hide progress bar if dismiss is needed
        if (progress != null) {
            progress.dismiss();
        }
    }

    /**
     * Builds one cell per item and sets the initial state of the select-all or unselect-all
     * buttons and of Go. Cells are appended to flexboxLayout, so the index match with items
     * depends on the layout holding no earlier cells.
     */
    public void fillView() {
        items = new ArrayList<>();

        items.addAll(StyleSelection.getInstance().getStyles());
        items.addAll(TagSelection.getInstance().getTags());

        // Subtracting orders gives ascending order: orders 3 and 1 give 2, so the item with order
        // 1 comes first.
        Collections.sort(items, new Comparator<SelectionItem>() {
            @Override
            public int compare(SelectionItem lhs, SelectionItem rhs) {
                return lhs.getOrder() - rhs.getOrder();
            }
        });

        int tagsPicked = 0;

        for (SelectionItem item : items) {
            LayoutInflater inflater = this.getLayoutInflater();
            View view = inflater.inflate(R.layout.layout_tag_cell, flexboxLayout, false);
            TagCell cell = view.findViewById(R.id.tag_cell);
            // A cell starts picked only when its item is already in its own selection, tag or
            // style; every other cell starts unpicked.
            if ((item instanceof Tag && TagSelection.getInstance().selectionContains((Tag) item))) {
                tagsPicked++;
                cell.setStatePicked(true);
            } else if (item instanceof Style && StyleSelection.getInstance().selectionContains((Style) item)) {
                tagsPicked++;
                cell.setStatePicked(true);
            } else if ((TagSelection.getInstance().getSelection() != null && TagSelection.getInstance().getSelection().size() > 0)
                    || (StyleSelection.getInstance().getSelection() != null && StyleSelection.getInstance().getSelection().size() > 0)) {
                cell.setStatePicked(false);
            } else {
                cell.setStatePicked(false);
            }
            cell.setText(item.getTitle());
            cell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TagCell cell = view.findViewById(R.id.tag_cell);
                    TagActivity.this.checkTags(cell);
                }
            });
            flexboxLayout.addView(view);
        }

        // Example: 5 items with 5 picked shows "unselect all". With no items at all, 0 equals 0,
        // so "unselect all" shows as well.
        if (tagsPicked == items.size()) {
            unselectAll.setVisibility(View.VISIBLE);
            selectAll.setVisibility(View.GONE);
        } else {
            selectAll.setVisibility(View.VISIBLE);
            unselectAll.setVisibility(View.GONE);
        }

        // Go stays disabled until at least one cell is picked.
        if (tagsPicked == 0) {
            goButton.setEnabled(false);
            goButton.setAlpha(0.7f);
        } else {
            goButton.setEnabled(true);
            goButton.setAlpha(1.0f);
        }
    }

    /**
     * Toggles the tapped cell. The counts are taken before the toggle, so every test below refers
     * to the state before the tap.
     */
    private void checkTags(TagCell cell) {
        List<TagCell> cells = new ArrayList<TagCell>();
        int tagsPicked = 0;
        int numberOfItems = flexboxLayout.getChildCount();
        for (int index = 0; index < numberOfItems; index++) {
            TagCell tagCell = flexboxLayout.getChildAt(index).findViewById(R.id.tag_cell);
            cells.add(tagCell);
            if (tagCell.isStatePicked()) {
                tagsPicked++;
            }
        }

        // Go is disabled only when the tapped cell is the single picked one, because this tap
        // leaves nothing picked.
        if (tagsPicked == 1 && cell.isStatePicked()) {
            goButton.setEnabled(false);
            goButton.setAlpha(0.7f);
        } else {
            goButton.setEnabled(true);
            goButton.setAlpha(1.0f);
        }
        cell.setStatePicked(!cell.isStatePicked());

        // Example: 4 cells with 3 picked and the fourth tapped, so it is now picked; 3 equals 4 -
        // 1, so every cell is picked and "unselect all" is shown.
        if (tagsPicked == cells.size() - 1 && cell.isStatePicked()) {
            unselectAll.setVisibility(View.VISIBLE);
            selectAll.setVisibility(View.GONE);
        } else {
            selectAll.setVisibility(View.VISIBLE);
            unselectAll.setVisibility(View.GONE);
        }
        flexboxLayout.refreshDrawableState();
    }

    /**
     * Rebuilds both selections from scratch out of the picked cells and saves them before closing.
     */
    public void onClickGo(View view) {

        TagSelection.getInstance().resetSelection(this);
        StyleSelection.getInstance().resetSelection(this);
        int numberOfCells = flexboxLayout.getChildCount();
        for (int index = 0; index < numberOfCells; index++) {
            TagCell tagCell = flexboxLayout.getChildAt(index).findViewById(R.id.tag_cell);
            if (tagCell.isStatePicked()) {
                // Child index i maps to items.get(i) because fillView added the cells in items
                // order.
                if (items.get(index) instanceof Tag) {
                    TagSelection.getInstance().addTagToSelection((Tag) items.get(index));
                } else if (items.get(index) instanceof Style) {
                    StyleSelection.getInstance().addStyleToSelection((Style) items.get(index));
                }
            }
        }

        // Both selections are stored before the user preferences change and before finish, so the
        // next screen reads them.
        StyleSelection.getInstance().storeSelection(this);
        TagSelection.getInstance().storeSelection(this);

        // The file name is derived from the current user id, so the flags below apply only to this
        // user.
        SharedPreferences prefs = new ObscuredSharedPreferences(
                this,
                this.getSharedPreferences(
                        "CCUser_".concat(ApiManager.getInstance().getUserId(this)),
                        Context.MODE_PRIVATE));
        // Marks that this user has completed a selection; shouldRefresh then asks the content to
        // reload with the new choice.
        prefs.edit()
                .putBoolean("firstSelection", false)
                .apply();

        // Flag that content should be refreshed
        prefs.edit().putBoolean("shouldRefresh", true).apply();


        finish();
    }

    /**
     * Picks every cell and enables Go. The selections themselves change only when Go is pressed.
     */
    public void onClickSelectAll(View view) {
        int numberOfCells = flexboxLayout.getChildCount();
        for (int index = 0; index < numberOfCells; index++) {
            TagCell tagCell = flexboxLayout.getChildAt(index).findViewById(R.id.tag_cell);
            tagCell.setStatePicked(true);
        }
        unselectAll.setVisibility(View.VISIBLE);
        selectAll.setVisibility(View.GONE);
        goButton.setEnabled(true);
        goButton.setAlpha(1.0f);
    }

    /**
     * Unpicks every cell and disables Go, since at least one pick is needed to continue.
     */
    public void onClickUnselectAll(View view) {
        int numberOfCells = flexboxLayout.getChildCount();
        for (int index = 0; index < numberOfCells; index++) {
            TagCell tagCell = flexboxLayout.getChildAt(index).findViewById(R.id.tag_cell);
            tagCell.setStatePicked(false);
        }
        selectAll.setVisibility(View.VISIBLE);
        unselectAll.setVisibility(View.GONE);
        goButton.setEnabled(false);
        goButton.setAlpha(0.7f);
    }


    public void onClickClose(View view) {
        finish();
    }
}
