package com.obnomex.epaper.model;

import org.json.JSONObject;

/**
 * A message that a web page posts to the app: {"name": ..., "data": ...}.
 */
public class WebEvent {

    private final String mName;
    private final Object mData;

    public WebEvent(String name, Object data) {
        mName = name;
        mData = data;
    }

    public String getName() {
        return mName;
    }

    /** the "data" value (a JSONObject, JSONArray, String or number), null if there is none */
    public Object getData() {
        return mData;
    }

    /** its factory, reached as WebEvent.Companion.fromJSON as from Kotlin */
    public static class Companion {

        /** null if the message has no name */
        public static WebEvent fromJSON(JSONObject json) {
            String name = json.optString("name", "");
            return name.length() > 0 ? new WebEvent(name, json.opt("data")) : null;
        }
    }
}
