/*
 * Style item built from a JSON object by SelectionItem's parser, adding nothing.
 */
package com.zensalia.zensalia.project.models;

import org.json.JSONObject;

public class Style extends SelectionItem {
    public Style(JSONObject item)
    {
        super(item);
    }
}
