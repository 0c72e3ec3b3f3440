/*
 * Keeps, in one shared instance, the full list of known styles and the user's chosen subset. Both
 * are persisted in the obscured cc_common preferences: the list as Gson JSON under styles, the
 * choice as semicolon-joined ids under selection_styles. retrieveFromPreferences or fetch must run
 * first, since styles starts null and addStyle, removeStyle and resetStyles dereference it.
 * Selection entries are the objects getStyleFromId finds in styles. fetch clears the selection,
 * then replaces the list with new objects.
 */
package com.zensalia.zensalia.project.models;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.zensalia.zensalia.project.Network.ApiManager;
import com.zensalia.zensalia.project.Network.Constants;
import com.zensalia.zensalia.project.data.ObscuredSharedPreferences;
import com.zensalia.zensalia.project.interfaces.CompletionHandlerInterface;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.text.WordUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * List of all available styles, and user's selection
 */

public class StyleSelection {

    private static StyleSelection ourInstance = new StyleSelection();

    /**
     * Volatile because fetch swaps in a new list from its executor thread, so readers on other
     * threads see either the whole new list or the old one.
     */
    private volatile List<Style> styles;
    /**
     * The user's choice, a subset of styles, filled only through addStyleToSelection, which skips
     * an object already present.
     */
    private List<Style> styleSelection = new ArrayList<>();

    public static StyleSelection getInstance() {
        return ourInstance;
    }

    private StyleSelection() {

    }

    /**
     * contains relies on equals, which neither Style nor SelectionItem overrides. Two distinct
     * objects with the same id are therefore both added.
     */
    public void addStyle (Style style) {

        if (!this.styles.contains(style)) {
            this.styles.add(style);
        }
    }

    public void removeStyle(Style style) {
        if (this.styles.contains(style)) {
            this.styles.remove(style);
        }
    }

    public void addStyleToSelection(Style style) {
        if (!this.styleSelection.contains(style)) {
            this.styleSelection.add(style);
            Log.d("debugstyle", "style added :  " + style.getTitle());
        }
    }

    public void removeStyleFromSelection(Style style) {
        if (this.styleSelection.contains(style)) {
            this.styleSelection.remove(style);
        }
    }

    /**
     * Compares by id rather than identity, so it also answers for a Style object that isn't the
     * instance held in the selection, such as one deserialized or fetched separately.
     */
    public Boolean selectionContains(Style style) {

        for (Style st : this.styleSelection) {
            if (style.getId() == st.getId()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Linear search over styles. Returns null when nothing matches or no list has been loaded yet.
     */
    public Style getStyleFromId(int id) {
        if (this.styles != null) {
            for (Style style : this.styles) {
                if (style.getId() == id) {
                    return style;
                }
            }
        }
        return null;
    }

    /**
     * Clears only the chosen subset, in memory and in preferences; the style list itself stays.
     */
    public void resetSelection (Context context) {
        this.styleSelection.clear();
        ObscuredSharedPreferences sharedPreferences = new ObscuredSharedPreferences(context, context.getSharedPreferences("cc_common", Context.MODE_PRIVATE));
        sharedPreferences.edit().remove("selection_styles").apply();
    }

    public List<Style> getStyles() {
        return this.styles;
    }

    public List<Style> getSelection() {
        return this.styleSelection;
    }


    /**
     * Rebuilds both lists from preferences. A missing saved list, or one that decodes to null or
     * empty, yields an empty styles list and no selection. Saved ids are split on semicolons with
     * surrounding spaces allowed, so "3; 8" gives 3 and 8; empty pieces and ids no longer in
     * styles are skipped. Gson fills fields directly, so titles come back in the language chosen
     * when the styles were fetched.
     */
    public void retrieveFromPreferences(Context context) {

        this.styleSelection.clear();

        ObscuredSharedPreferences sharedPreferences = new ObscuredSharedPreferences(context, context.getSharedPreferences("cc_common", Context.MODE_PRIVATE));
        Gson gson = new Gson();
        Type type = new TypeToken<List<Style>>(){}.getType();

        String jsonPreferences = sharedPreferences.getString("styles", null);

        if (jsonPreferences == null || jsonPreferences.isEmpty()) {
            this.styles = new ArrayList<>();
        } else {
            this.styles = gson.fromJson(jsonPreferences, type);
            String savedStyleSelection = sharedPreferences.getString("selection_styles", null);
            if (this.styles != null && !this.styles.isEmpty()) {
                if (savedStyleSelection != null && !savedStyleSelection.isEmpty()) {
                    List<String> styleIds = Arrays.asList(savedStyleSelection.split("\\s*;\\s*"));
                    for (String id : styleIds) {
                        if (id != null && !id.isEmpty()) {
                            // Each saved piece must be a decimal integer; Integer.valueOf throws
                            // otherwise.
                            Style style = getStyleFromId(Integer.valueOf(id));
                            if (style != null) {
                                addStyleToSelection(style);
                            }
                        }
                    }
                }
            } else {
                this.styles = new ArrayList<>();
            }
        }


    }


    /**
     * Clears the selection before sending, so it stays empty until the caller restores or rebuilds
     * it. The request carries the access token as a Bearer header, and completion runs on the
     * executor thread. It gets true with a null error after a list is parsed or found empty, and
     * false with a null error when the styles key is missing or malformed. A network or HTTP
     * failure gives false with the ANError.
     */
    public void fetch(final CompletionHandlerInterface completion, final Context context) {
        Log.d("debugstyle", " fetching styles ");
        this.styleSelection.clear();
        // Responses are delivered on a new single-thread executor, not the main thread; it is
        // shut down once it has delivered the answer.
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        AndroidNetworking.get(Constants.stylesUrl)
                .setTag("fetch Styles")
                .setPriority(Priority.HIGH)
                .addHeaders("Authorization", "Bearer ".concat(ApiManager.getInstance().getAccessToken(context)))
                .setExecutor(executor)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        executor.shutdown();

                        // Filled apart and put in place whole, so a thread reading styles meanwhile
                        // never sees it cleared or half-filled.
                        if (styles == null) {
                            styles = new ArrayList<>();
                        }
                        List<Style> fetchedStyles = new ArrayList<>();

                        Log.d("STYLES", "DONEEE with response = " + response.toString());
                        try {
                            JSONArray styleItems = response.getJSONArray("styles");

                            // An empty list logs "Empty" and leaves the stored styles untouched; a
                            // JSONException keeps the previous list and reports a failure.
                            if (styleItems.length() == 0) {
                                styles = fetchedStyles;
                                Answers.getInstance().logCustom(new CustomEvent("StyleSelection").putCustomAttribute("fetchStyles", "Empty"));
                                completion.handle(true, (ANError) null);
                            } else {
                                Answers.getInstance().logCustom(new CustomEvent("StyleSelection").putCustomAttribute("fetchStyles", "Success"));
                                for (int i = 0 ; i < styleItems.length() ; i++) {
                                    // Each item goes through SelectionItem's parser, so its title
                                    // follows the device language at fetch time.
                                    Style style = new Style(styleItems.getJSONObject(i));
                                    fetchedStyles.add(style);
                                    Log.d("STYLE", "title is ".concat(style.getTitle()));
                                }
                                styles = fetchedStyles;

                                // Only a non-empty list is written to preferences, and it is
                                // stored before completion runs.
                                storeStyles(context);

                                completion.handle(true, (ANError) null);

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            completion.handle(false, (ANError) null);
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        executor.shutdown();
                        Answers.getInstance().logCustom(new CustomEvent("StyleSelection").putCustomAttribute("fetchStyles", "Failure"));
                        completion.handle(false, anError);
                        Log.d("STYLES", "FAIL with error = " + anError.getMessage());
                    }
                });
    }


    /**
     * Titles in selection order, in the language each item was built with.
     */
    public List<String> getSelectionStringArray() {

        List<String> titles = new ArrayList<>();
        for (Style style : this.styleSelection) {
            titles.add(style.getTitle());
        }
        return titles;

    }

    /**
     * Example with delimiter ", ": titles "deep house" and "lo fi" give "#DeepHouse, #LoFi, ". The
     * delimiter also follows the last entry, and an empty selection gives an empty string.
     */
    public String getSelectionString(Context context, String delimiter) {
        StringBuilder stringBuilder = new StringBuilder();
        List<String> titles = getInstance().getSelectionStringArray();
        for (String currentTitle : titles) {
            currentTitle = WordUtils.capitalize(currentTitle);
            currentTitle = currentTitle.replace(" ", "");
            stringBuilder.append("#" + currentTitle + delimiter);
        }

        return stringBuilder.toString();
    }

    public List<Integer> getSelectionIds() {
        List<Integer> ids = new ArrayList<>();
        for (Style style : this.styleSelection) {
            ids.add(style.getId());
        }

        return ids;
    }


    /**
     * Serializes the whole current styles list with Gson under the styles key; a null list is
     * written as the JSON null.
     */
    public void storeStyles(Context context) {
        Gson gson = new Gson();
        String styleString = gson.toJson(this.styles);
        ObscuredSharedPreferences sharedPreferences = new ObscuredSharedPreferences(context, context.getSharedPreferences("cc_common", Context.MODE_PRIVATE));
        sharedPreferences.edit().putString("styles", styleString).apply();
    }


    /**
     * Example: a selection with ids 3 and 8 is saved as "3;8", the form retrieveFromPreferences
     * splits. An empty selection saves an empty string, which reads back as no selection. The
     * remove and the put are separate edits, with the put last.
     */
    public void storeSelection(Context context) {
        String savedIdsString = TextUtils.join(";", getSelectionIds());
        ObscuredSharedPreferences sharedPreferences = new ObscuredSharedPreferences(context, context.getSharedPreferences("cc_common", Context.MODE_PRIVATE));
        sharedPreferences.edit().remove("selection_styles").apply();
        sharedPreferences.edit().putString("selection_styles", savedIdsString).apply();
        Log.d("debugstyle", "storing selectionstyle ".concat(savedIdsString));


    }

    /**
     * Example: ids 3 and 8 give styles[0]=3 and styles[1]=8. The HashMap keeps no order, so
     * position survives only in the bracketed index.
     */
    public Map<String, String> getSelectionAsParameter() {

        Map<String, String> selection = new HashMap<>();
        List<Integer> ids = getSelectionIds();
        for (int i = 0 ; i < ids.size() ; i++) {
            selection.put("styles[".concat(i+"]"), String.valueOf(ids.get(i)));
        }
        return selection;
    }

    /**
     * Clears the list object in place, so anyone holding the list from getStyles sees it empty
     * too; the selection is left alone.
     */
    public void resetStyles(Context context) {
        this.styles.clear();
        ObscuredSharedPreferences sharedPreferences = new ObscuredSharedPreferences(context, context.getSharedPreferences("cc_common", Context.MODE_PRIVATE));
        sharedPreferences.edit().remove("styles").apply();
    }
}
