/*
 * Keeps, in one shared instance, the full tag list and the user's chosen tags, persisted in the
 * obscured cc_common preferences under tags (Gson JSON) and selection_tags (semicolon-joined ids).
 * fetch asks the server for tags in French or English to match the device, replaces and stores the
 * list, and clears a stylesTagsRefresh flag in the same preferences. retrieveFromPreferences or
 * fetch must run before addTag, removeTag or resetTags, which dereference a list that starts null.
 * Song reads it through getTagFromId to render hashtags.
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
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.text.WordUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * List of all available tags, and user's tag selection
 */

public class TagSelection {

	private static TagSelection ourInstance = new TagSelection();

	/**
	 * Volatile so that other threads see the list fetch swaps in from its executor thread as a
	 * whole.
	 */
	private volatile List<Tag> tags;
	private List<Tag> tagSelection = new ArrayList<>();

	public static TagSelection getInstance()
	{
		return ourInstance;
	}

	private TagSelection()
	{

	}

	/**
	 * Membership uses object identity, as SelectionItem has no equals, so a different object with
	 * the same id is added again.
	 */
	public void addTag(Tag tag)
	{

		if (!this.tags.contains(tag))
		{
			this.tags.add(tag);
		}
	}

	public void removeTag(Tag tag)
	{
		if (this.tags.contains(tag))
		{
			this.tags.remove(tag);
		}
	}


	/**
	 * Accepts null, since retrieveFromPreferences passes an unmatched id's result straight in. At
	 * most one null is kept, because contains finds the first.
	 */
	public void addTagToSelection(Tag tag)
	{
		if (!this.tagSelection.contains(tag))
		{
			this.tagSelection.add(tag);
		}
	}

	/**
	 * Matches by id, so it works for Tag objects that are not the instances held in the selection.
	 */
	public Boolean selectionContains(Tag tag)
	{

		for (Tag t : this.tagSelection)
		{
			if (tag.getId() == t.getId())
			{
				return true;
			}
		}
		return false;
	}

	public Tag getTagFromId(int id)
	{
		if (this.tags != null)
		{
			// Searches a copy, so a change to tags during the loop, such as addTag or removeTag,
			// doesn't break the iteration.
			List<Tag> listCopy = new ArrayList<>(this.tags);
			for (Tag tag : listCopy)
			{
				if (tag.getId() == id)
				{
					return tag;
				}
			}
		}
		return null;
	}

	public void removeTagFromSelection(Tag tag)
	{
		if (this.tagSelection.contains(tag))
		{
			this.tagSelection.remove(tag);
		}
	}

	/**
	 * Clears only the chosen tags, in memory and under selection_tags; the tag list stays.
	 */
	public void resetSelection(Context context)
	{
		this.tagSelection.clear();
		ObscuredSharedPreferences sharedPreferences = new ObscuredSharedPreferences(context, context.getSharedPreferences("cc_common", Context.MODE_PRIVATE));
		sharedPreferences.edit().remove("selection_tags").apply();
	}

	public List<Tag> getTags()
	{
		return this.tags;
	}

	public List<Tag> getSelection()
	{
		return this.tagSelection;
	}

	/**
	 * Without a saved list, or when it decodes to null, tags becomes empty and nothing is
	 * selected. Saved ids split on semicolons with optional spaces, so "5; 9" gives 5 and 9, and
	 * each piece must parse as an integer. Unlike the style version, an id no longer in tags is
	 * not skipped but added as null.
	 */
	public void retrieveFromPreferences(Context context)
	{
		this.tagSelection.clear();

		ObscuredSharedPreferences sharedPreferences = new ObscuredSharedPreferences(context, context.getSharedPreferences("cc_common", Context.MODE_PRIVATE));

		Gson gson = new Gson();
		Type type = new TypeToken<List<Tag>>()
		{
		}.getType();

		String jsonPreferences = sharedPreferences.getString("tags", null);

		if (jsonPreferences == null || jsonPreferences.isEmpty())
		{
			this.tags = new ArrayList<>();
		} else
		{
			this.tags = gson.fromJson(jsonPreferences, type);
			String savedTagSelection = sharedPreferences.getString("selection_tags", null);
			if (this.tags != null)
			{
				if (savedTagSelection != null && !savedTagSelection.isEmpty() && !this.tags.isEmpty())
				{
					List<String> tagIds = Arrays.asList(savedTagSelection.split("\\s*;\\s*"));
					for (String id : tagIds)
					{
						Tag tag = getTagFromId(Integer.valueOf(id));
						addTagToSelection(tag);
					}
				}
			} else
			{
				this.tags = new ArrayList<>();
			}

		}
	}


	/**
	 * Clears the selection before the request and sends the access token as a Bearer header.
	 * Completion runs on the executor thread; a network failure gives false and the ANError.
	 */
	public void fetch(final CompletionHandlerInterface completion, final Context context)
	{
		this.tagSelection.clear();
		String lang = Locale.getDefault().getLanguage();
		// Any language other than French is sent as en, so a German device asks for English tags.
		if (!lang.equals("fr"))
		{
			lang = "en";
		}
		// Responses are delivered on a new single-thread executor, not the main thread; it is shut
		// down once it has delivered the answer.
		final ExecutorService executor = Executors.newSingleThreadExecutor();
		AndroidNetworking.get(Constants.tagsUrl)
				.setTag("getTags")
				.setPriority(Priority.HIGH)
				.addHeaders("Authorization", "Bearer ".concat(ApiManager.getInstance().getAccessToken(context)))
				.addQueryParameter("locale", lang)
				.setExecutor(executor)
				.build()
				.getAsJSONObject(new JSONObjectRequestListener()
				{
					@Override
					public void onResponse(JSONObject response)
					{
						executor.shutdown();

						// Filled apart and put in place whole, so a thread reading tags meanwhile
						// never sees it cleared or half-filled.
						if (tags == null)
						{
							tags = new ArrayList<>();
						}
						List<Tag> fetchedTags = new ArrayList<>();

						Log.d("TAGS", "DONEEE with response = " + response.toString());
						try
						{
							// A response without a tags array jumps to the catch, leaving the
							// current list and the refresh flag as they were.
							JSONArray tagItems = response.getJSONArray("tags");

							if (tagItems.length() == 0)
							{
								Answers.getInstance().logCustom(new CustomEvent("TagSelection").putCustomAttribute("fetchTags", "Empty"));
							} else
							{
								Answers.getInstance().logCustom(new CustomEvent("TagSelection").putCustomAttribute("fetchTags", "Success"));
								for (int i = 0; i < tagItems.length(); i++)
								{
									// Each tag's title follows the device language at fetch time,
									// through SelectionItem's parser.
									Tag tag = new Tag(tagItems.getJSONObject(i));
									fetchedTags.add(tag);
								}
							}
							// Unlike styles, an empty answer is also stored, replacing any saved
							// tags with an empty list.
							tags = fetchedTags;
							storeTags(context);
							ObscuredSharedPreferences sharedPreferences = new ObscuredSharedPreferences(context, context.getSharedPreferences("cc_common", Context.MODE_PRIVATE));
							// The flag is cleared only after a successful parse, whether the list
							// was empty or not.
							sharedPreferences.edit().putBoolean("stylesTagsRefresh", false).apply();
						} catch (JSONException e)
						{
							e.printStackTrace();
							// The previous list is kept and a failure reported.
							completion.handle(false, (ANError) null);
							return;
						}

						// Success is reported even after an empty list.
						completion.handle(true, (ANError) null);

					}

					@Override
					public void onError(ANError anError)
					{
						executor.shutdown();
						Answers.getInstance().logCustom(new CustomEvent("TagSelection").putCustomAttribute("fetchTags", "Failure"));
						completion.handle(false, anError);
						Log.d("TAGS", "FAIL with error = " + anError.toString());

					}
				});
	}

	public List<String> getSelectionStringArray()
	{
		List<String> titles = new ArrayList<>();
		// Null entries (ids no longer known) are dropped from the selection
		for (Iterator<Tag> iterator = this.tagSelection.iterator(); iterator.hasNext();)
		{
			Tag tag = iterator.next();
			if (tag != null)
			{
				titles.add(tag.getTitle());
			} else
			{
				iterator.remove();
			}
		}
		return titles;
	}

	/**
	 * Example: titles "chill" and "deep focus" give "#Chill   #DeepFocus", with three spaces
	 * between entries and none after the last. Calling getSelectionStringArray first also prunes
	 * null entries from the selection.
	 */
	public String getSelectionString(Context context)
	{
		StringBuilder stringBuilder = new StringBuilder();
		List<String> titles = getInstance().getSelectionStringArray();
		for (String title : titles)
		{
			String currentTitle = WordUtils.capitalize(title);
			currentTitle = currentTitle.replace(" ", "");
			if (titles.indexOf(title) != titles.size() - 1)
			{
				stringBuilder.append("#" + currentTitle + "   ");
			} else
			{
				stringBuilder.append("#" + currentTitle);
			}
		}

		Log.d("TAGTITLE", stringBuilder.toString());
		return stringBuilder.toString();
	}

	/**
	 * Null entries are skipped here without being removed, so there may be fewer ids than
	 * selection entries.
	 */
	public List<Integer> getSelectionIds()
	{
		List<Integer> ids = new ArrayList<>();
		for (Tag tag : this.tagSelection)
		{
			if (tag != null)
			{
				ids.add(tag.getId());
			}
		}

		return ids;
	}


	/**
	 * Writes the current list as Gson JSON under tags; fetch calls it after every successful
	 * parse.
	 */
	public void storeTags(Context context)
	{
		Gson gson = new Gson();
		String tagsString = gson.toJson(this.tags);
		ObscuredSharedPreferences sharedPreferences = new ObscuredSharedPreferences(context, context.getSharedPreferences("cc_common", Context.MODE_PRIVATE));
		sharedPreferences.edit().putString("tags", tagsString).apply();
	}


	/**
	 * Example: ids 5 and 9 are saved as "5;9". An empty selection saves an empty string, which
	 * reads back as no selection.
	 */
	public void storeSelection(Context context)
	{
		String savedIdsString = TextUtils.join(";", getSelectionIds());
		ObscuredSharedPreferences sharedPreferences = new ObscuredSharedPreferences(context, context.getSharedPreferences("cc_common", Context.MODE_PRIVATE));
		sharedPreferences.edit().remove("selection_tags").apply();
		sharedPreferences.edit().putString("selection_tags", savedIdsString).apply();


	}

	/**
	 * Example: ids 5 and 9 give tags[0]=5 and tags[1]=9. getSelectionIds already drops nulls, so
	 * the indexes stay contiguous.
	 */
	public Map<String, String> getSelectionAsParameter()
	{

		Map<String, String> selection = new HashMap<>();
		List<Integer> ids = getSelectionIds();
		for (int i = 0; i < ids.size(); i++)
		{
			selection.put("tags[".concat(i + "]"), String.valueOf(ids.get(i)));
		}
		return selection;
	}

	/**
	 * Empties the list object in place, so holders of getTags see it empty, and drops the saved
	 * copy; the selection is untouched.
	 */
	public void resetTags(Context context)
	{
		this.tags.clear();
		ObscuredSharedPreferences sharedPreferences = new ObscuredSharedPreferences(context, context.getSharedPreferences("cc_common", Context.MODE_PRIVATE));
		sharedPreferences.edit().remove("tags").apply();
	}
}
