/*
 * Models one track parsed from a JSON object. The constructor copies the text and link fields,
 * flattens tag ids into one dash-joined string, resolves style ids through the StyleSelection
 * singleton and works out availability from an optional end date. Styles are looked up at
 * construction time, so StyleSelection must already hold its list; ids it doesn't know are
 * dropped, and all of them are dropped while its list is null. getTagsAsString later turns the tag
 * string back into hashtags through TagSelection, and setEndDate repeats the end-date test for
 * values set after construction.
 */
package com.zensalia.zensalia.project.models;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.text.WordUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Song
{

	private int id;
	private String artistName;
	private String trackTitle;
	private String coverPicture;
	private String songFile;
	private String webLink;
	private String buyLink;
	private String spotifyLink;
	private String deezerLink;
	private String appleLink;
	private String uploadDate;
	private int startTimer;
	/**
	 * Tag ids joined with a dash before each one: ids 4 and 7 give "-4-7". It starts empty so
	 * concat can append.
	 */
	private String tags = "";
	private ArrayList<Style> styles = new ArrayList<>();
	private String endDate = "";
	/**
	 * Stays true unless an end date parses to a moment already past.
	 */
	private Boolean available = true;


	public int getId()
	{
		return id;
	}

	public int getStartTimer()
	{
		return startTimer;
	}

	public String getAppleLink()
	{
		return appleLink;
	}

	public String getArtistName()
	{
		return artistName;
	}

	public String getBuyLink()
	{
		return buyLink;
	}

	public String getCoverPicture()
	{
		return coverPicture;
	}

	public String getDeezerLink()
	{
		return deezerLink;
	}

	public String getSongFile()
	{
		return songFile;
	}

	public String getSpotifyLink()
	{
		return spotifyLink;
	}

	public String getTags()
	{
		return this.tags;
	}

	public ArrayList<Style> getStyles()
	{
		return styles;
	}

	public String getTrackTitle()
	{
		return trackTitle;
	}

	public String getUploadDate()
	{
		return uploadDate;
	}

	public String getWebLink()
	{
		return webLink;
	}

	public String getEndDate()
	{
		return endDate;
	}

	public Boolean getAvailable()
	{
		return this.available;
	}

	public void setAppleLink(String appleLink)
	{
		this.appleLink = appleLink;
	}

	public void setArtistName(String artistName)
	{
		this.artistName = artistName;
	}

	public void setBuyLink(String buyLink)
	{
		this.buyLink = buyLink;
	}

	public void setCoverPicture(String coverPicture)
	{
		this.coverPicture = coverPicture;
	}

	public void setDeezerLink(String deezerLink)
	{
		this.deezerLink = deezerLink;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public void setSongFile(String songFile)
	{
		this.songFile = songFile;
	}

	public void setSpotifyLink(String spotifyLink)
	{
		this.spotifyLink = spotifyLink;
	}

	public void setStartTimer(int startTimer)
	{
		this.startTimer = startTimer;
	}

	public void setTags(String tags)
	{
		this.tags = tags;
	}

	public void setTrackTitle(String trackTitle)
	{
		this.trackTitle = trackTitle;
	}

	public void setUploadDate(String uploadDate)
	{
		this.uploadDate = uploadDate;
	}

	public void setWebLink(String webLink)
	{
		this.webLink = webLink;
	}

	public void setEndDate(String endDate)
	{

		this.endDate = endDate;
		// A null or empty end date is stored but leaves available as it was. A string that fails
		// to parse is also stored, with available unchanged.
		if (endDate != null && !endDate.isEmpty())
		{
			Date currentDate = new Date();
			// The pattern carries no zone, so the date is read in the device's default time zone.
			// The six-digit fraction is microseconds, which SimpleDateFormat would read as
			// milliseconds, so the parse stops at the seconds.
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.FRANCE);
			try
			{
				Date parsedEndDate = simpleDateFormat.parse(endDate);
				if (currentDate.after(parsedEndDate))
				{
					this.available = false;
				} else
				{
					this.available = true;
				}
			} catch (Exception e)
			{
				e.printStackTrace();
			}

		}
	}

	/**
	 * A JSONException stops parsing at the failing key and is only printed. Later fields keep
	 * their defaults: tags and endDate empty, available true.
	 */
	public Song(JSONObject json)
	{
		try
		{
			this.id = json.getInt("Id");
			this.artistName = json.getString("ArtistName");
			this.trackTitle = json.getString("TrackTitle");
			this.coverPicture = json.getString("CoverPicture");
			this.songFile = json.getString("SongFile");
			this.webLink = json.getString("WebLink");
			this.buyLink = json.getString("BuyLink");
			this.spotifyLink = json.getString("SpotifyLink");
			this.deezerLink = json.getString("DeezerLink");
			this.appleLink = json.getString("AppleLink");
			// The upload date sits in a nested object under its date key, not as a plain string.
			JSONObject uploadDateObject = json.getJSONObject("UploadDate");
			this.uploadDate = uploadDateObject.getString("date");
			this.startTimer = json.getInt("startTimer");

			JSONArray tagsArray = json.getJSONArray("Tags");
			for (int i = 0; i < tagsArray.length(); i++)
			{
				String tag = tagsArray.get(i).toString();
				tags = tags.concat("-").concat(tag);
			}

			JSONArray stylesArray = json.getJSONArray("Styles");
			// Each style id is kept as its resolved Style object. An id StyleSelection can't match
			// is skipped, so styles can be shorter than the JSON array.
			for (int i = 0 ; i < stylesArray.length() ; i++ ) {
				int styleId = stylesArray.getInt(i);
				Style style = StyleSelection.getInstance().getStyleFromId(styleId);
				if (style != null) {
					styles.add(style);
				}
			}
			if (json.has("EndDate") && !json.isNull("EndDate"))
			{
				JSONObject endDateObject = json.getJSONObject("EndDate");
				// An EndDate that is absent, JSON null or lacking a date entry leaves endDate
				// empty and available true.
				if (endDateObject.has("date") && !endDateObject.isNull("date") && endDateObject.getString("date") != null)
				{

					this.endDate = json.getJSONObject("EndDate").getString("date");
					Date currentDate = new Date();
					if (!this.endDate.equals(""))
					{
						// The parse stops at the seconds, as in setEndDate.
						SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.FRANCE);
						try
						{
							Date parsedEndDate = simpleDateFormat.parse(this.endDate);
							// Unlike setEndDate, this only ever clears available; a future end
							// date keeps the default true.
							if (currentDate.after(parsedEndDate))
							{
								this.available = false;
							}
						} catch (Exception e)
						{
							e.printStackTrace();
						}

					}
				} else
				{
					this.endDate = "";
				}
			} else
			{
				this.endDate = "";
			}
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Example: tags "-4-7" splits into "", "4" and "7", and the empty piece from the leading dash
	 * is skipped. Tags titled "deep focus" and "rain" then give "#DeepFocus   #Rain   ", trailing
	 * spaces included. Each non-empty piece must be a decimal integer, since parseInt throws
	 * otherwise. Ids TagSelection doesn't know are left out.
	 */
	public String getTagsAsString(Context context)
	{
		if (this.tags != null && !this.tags.isEmpty())
		{
			String[] tagIds = this.tags.split("-");
			StringBuilder stringBuilder = new StringBuilder();
			for (String id : tagIds)
			{
				if (!id.isEmpty())
				{
					int tagId = Integer.parseInt(id);
					Tag tag = TagSelection.getInstance().getTagFromId(tagId);
					if (tag != null)
					{
						// capitalize uppercases the first letter of each space-separated word, and
						// the spaces are then removed, so a title becomes one camel-cased word.
						String tagTitle = WordUtils.capitalize(tag.getTitle());
						tagTitle = tagTitle.replace(" ", "");
						stringBuilder.append("#" + tagTitle + "   ");
					}
				}
			}
			return stringBuilder.toString();
		}
		return "";

	}

	/**
	 * Every field keeps its default until setters fill it: tags and endDate are empty, available
	 * is true and the rest are null or 0.
	 */
	public Song()
	{
	}
}
