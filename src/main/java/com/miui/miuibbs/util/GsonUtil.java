/*
 * Thin Gson wrappers. One builds a Gson that can read and write android Uri values through
 * UriTypeAdapter. The other two parse JSON text into a JsonArray or a string-keyed map, and report
 * failures through LogUtils.errorReport instead of throwing.
 */
package com.miui.miuibbs.util;

import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.miui.miuibbs.utility.UriTypeAdapter;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class GsonUtil {

	private static final String TAG = "gson_util";
	
	public static Gson newGson() {
		return new GsonBuilder()
			.registerTypeAdapter(Uri.class, new UriTypeAdapter())
			.create();
	}
	
	/**
	 * Returns null for null input or text that doesn't parse. getAsJsonArray throws
	 * IllegalStateException when the root is not an array, which is why that exception is caught
	 * as well.
	 */
	public static JsonArray getJsonArray(String content) {
	    JsonArray jp = null;
	    if(content != null) {
	        try {
                jp = new JsonParser().parse(content).getAsJsonArray();
            } catch (JsonParseException | IllegalStateException e  ) {
                LogUtils.errorReport(TAG, "GsonUtil.getJsonArray", null, null, content);		
            }
	    }
        return jp;
    }
	
	/**
	 * On a syntax error, the empty map created first is returned. Null or empty input reaches
	 * fromJson, which can return null.
	 */
	public static Map json2Map(String jsonstr) {
	    Map<String, Object> myMap = new HashMap<String, Object>();
	    Type type = new TypeToken<Map<String, Object>>(){}.getType();
	    try {
	        myMap = new Gson().fromJson(jsonstr, type);
	    } catch (JsonSyntaxException e) {
            LogUtils.errorReport(TAG, null, null, null, jsonstr);
        }
       
        return myMap;
	}

}
