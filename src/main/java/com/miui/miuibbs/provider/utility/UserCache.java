/*
 * Keeps one process-wide LRU cache of users keyed by uid. It can be loaded from and saved to a
 * JSON array file, by default "users" in the app cache directory. Reading puts every array element
 * into the cache. Writing serializes a snapshot of the current entries.
 */
package com.miui.miuibbs.provider.utility;

import android.content.Context;
import android.util.LruCache;

import com.miui.miuibbs.provider.User;
import com.miui.miuibbs.utility.Util;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class UserCache extends LruCache<String, User> {
    /**
     * LruCache's default sizeOf counts each entry as 1, so this caps the cache at 256 users.
     */
    private static final int MAX_SIZE = 256;
    private static final String DEFAULT_FILE = "users";
    private static UserCache instance;

    /**
     * Synchronized so concurrent first calls create only one instance.
     */
    public static synchronized UserCache getInstance() {
        if (instance == null) {
            instance = new UserCache(MAX_SIZE);
        }

        return instance;
    }

    public static File getDefaultCachFile(Context context) {
        return new File(context.getCacheDir(), DEFAULT_FILE);
    }

    private UserCache(int maxSize) {
        super(maxSize);
    }

    public int readFromFile(File file) throws IOException {
        // A missing file counts as zero users read.
        if (file.exists()) {
            String content = Util.readFile(file);
            try {
                return readFromJson(content);
            } catch (JSONException e) {
                // Unparseable content is printed and reported as zero users; any users put before
                // the error stay cached.
                e.printStackTrace();
            }
        }

        return 0;
    }

    public int readFromJson(String content) throws JSONException {
        JSONArray array = new JSONArray(content);
        int len = array.length();
        for (int i = 0; i < len; i++) {
            User user = new User(array.getJSONObject(i));
            // A repeated uid replaces the earlier entry. Past 256 users the least recently used
            // are evicted, so the count returned can exceed what the cache holds.
            put(user.uid, user);
        }

        // Returns the array length, not the number of distinct users kept.
        return len;
    }

    public int writeToFile(File file) throws IOException {
        JSONArray array = new JSONArray();
        int num = 0;

        try {
            num = writeToJson(array);
            // The file is written only after every user converts to JSON. On a JSONException
            // nothing is written and 0 is returned.
            Util.writeFile(file, array.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return num;
    }

    private int writeToJson(JSONArray array) throws JSONException {
        // snapshot() copies entries from least to most recently accessed. Reading the file back
        // puts them in that order, so recency is kept.
        Map<String, User> map = snapshot();
        int i = 0;
        for (Map.Entry<String, User> entry : map.entrySet()) {
            array.put(i++, entry.getValue().toJson());
        }

        return i;
    }

    public int readDefaultFile(Context context) throws IOException {
        // Same as readFromFile on getDefaultCachFile(context).
        return readFromFile(getDefaultCachFile(context));
    }

    public int writeDefaultFile(Context context) throws IOException {
        return writeToFile(getDefaultCachFile(context));
    }
}
