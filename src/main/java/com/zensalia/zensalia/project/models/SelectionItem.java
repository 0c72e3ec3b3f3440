/*
 * Holds one selectable item read from a JSON object with id, nbSelect, fr, en and order keys. The
 * constructor picks the display title once: from fr when the device language is French, from en
 * otherwise. A later language change leaves title as it was.
 */
package com.zensalia.zensalia.project.models;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectionItem
{

	private int id;
	private String title;
	private String fr;
	private String en;
	private int nbSelect;
	private int order;

	public int getId()
	{
		return id;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public String getTitle()
	{
		return this.title;
	}

	public void setFr(String fr)
	{
		this.fr = fr;
	}

	public void setEn(String en)
	{
		this.en = en;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public int getNbSelect()
	{
		return nbSelect;
	}

	public void setNbSelect(int nbSelect)
	{
		this.nbSelect = nbSelect;
	}

	public int getOrder()
	{
		return order;
	}

	public void setOrder(int order)
	{
		this.order = order;
	}

	/**
	 * A missing or mistyped key stops parsing at that key. Fields read before it keep their
	 * values, the rest stay 0 or null, and the exception is only printed.
	 */
	public SelectionItem(JSONObject item)
	{
		try
		{
			this.id = item.getInt("id");
			this.nbSelect = item.getInt("nbSelect");
			this.fr = item.getString("fr");
			this.en = item.getString("en");

			String lang = Locale.getDefault().getLanguage();
			if (lang.equals("fr"))
			{
				this.title = this.fr;
			}
			else
			{
				this.title = this.en;
			}

			this.order = item.getInt("order");
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
}
