/*
 * Stand-in for the Facebook sign-in SDK's GraphResponse. The stand-in's Graph answers are
 * computed locally and handed over as the callback's JSONObject, so this carries nothing.
 */
package com.facebook;

public class GraphResponse {

    GraphResponse() {
    }
}
