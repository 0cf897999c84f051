// Stand-in for the OneSignal push SDK (not served): tags are kept in memory, nothing is sent.
package com.onesignal;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class OneSignal {
    private static final Map<String, String> tags = new HashMap<>();

    public interface GetTagsHandler {
        void tagsAvailable(JSONObject tags);
    }

    public static void sendTag(String key, String value) {
        tags.put(key, value);
    }

    /**
     * Calls the handler at once, with null when no tag was ever sent.
     */
    public static void getTags(GetTagsHandler handler) {
        handler.tagsAvailable(tags.isEmpty() ? null : new JSONObject(tags));
    }
}
