/*
 * Tag item built from a JSON object by SelectionItem's parser, adding nothing.
 */
package com.zensalia.zensalia.project.models;

import org.json.JSONObject;

public class Tag extends SelectionItem {
    public Tag(JSONObject item)
    {
        super(item);
    }
}
