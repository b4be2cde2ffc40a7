/*
 * Models one piece of a post body; a body is stored as a JSON array of objects, each keyed by its
 * type, such as text or image. parseSegment turns the array string into Segment objects, and
 * packSegment writes them back through toJson, so a list can be stored and restored as one string.
 * The extra size and URL fields are only read or written when the type is "img".
 */
package com.miui.miuibbs.provider;

import com.miui.miuibbs.util.FormatUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Segment {
    public static final String TXT = "txt";
    public static final String IMG = "img";
    public static final String HEIGHT = "height";
    public static final String WIDTH = "width";
    public static final String IMG_SMALL = "img_small";
    public static final String IMG_ORG = "img_org";
    public static final String ORG_SIZE = "org_size";
    public static final String FACE = "face";
    public static final String VIDEO = "video";
    public static final String HIDE_TXT = "hide_txt";
    public static final String QUOTE = "quote";

    public String content;
    public String type;
    public int height;
    public int width;
    public String imgSmall;
    public String imgOrg;
    public String orgSize;
    public String img;

    public Segment(JSONObject segment) throws JSONException {
        // The object's first key becomes the type, so an image object must list "img" before
        // "height" or "width". An empty object makes keys.next() throw NoSuchElementException.
        Iterator<String> keys = segment.keys();
        // 第一个键即为片段类型
        this.type = keys.next();
        this.content = segment.optString(this.type);
        if (this.type.equals(IMG)) {
            // Height and width are required for images, and getString throws JSONException if
            // either is missing. The small-image, original-image and size fields fall back to
            // empty strings.
            height = FormatUtil.parseInt(segment.getString(HEIGHT));
            width = FormatUtil.parseInt(segment.getString(WIDTH));
            imgSmall = segment.optString(IMG_SMALL);
            imgOrg = segment.optString(IMG_ORG);
            orgSize = segment.optString(ORG_SIZE);
        }
    }

    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(this.type, this.content);
        // Width and height are written as numbers. The constructor reads them back with getString,
        // which coerces numbers to strings, so a packed list can be parsed again.
        if (this.type.equals(IMG)) {
            jsonObject.put(WIDTH, this.width);
            jsonObject.put(HEIGHT, this.height);
            jsonObject.put(IMG_SMALL, this.imgSmall);
            jsonObject.put(IMG_ORG, this.imgOrg);
            jsonObject.put(ORG_SIZE, this.orgSize);
        }
        return jsonObject;
    }

    public static List<Segment> parseSegment(String message)
            throws JSONException {
        List<Segment> segmentList = new ArrayList<Segment>();
        // Throws JSONException when the string is not a JSON array. Entries that are not objects,
        // such as a bare number, are skipped, so [{"txt":"hi"},5] yields one text segment.
        JSONArray jsonArray = new JSONArray(message);
        int size = jsonArray.length();
        for (int i = 0; i < size; i++) {
            JSONObject segment = jsonArray.optJSONObject(i);
            if (segment != null) {
                segmentList.add(new Segment(segment));
            }
        }
        return segmentList;
    }

    public static String packSegment(List<Segment> segmentList)
            throws JSONException {
        JSONArray jsonArray = new JSONArray();
        for (Segment segment : segmentList) {
            // Null list entries are skipped rather than written as JSON null.
            if (segment != null) {
                jsonArray.put(segment.toJson());
            }
        }
        return jsonArray.toString();
    }

    @Override
    public String toString() {
        return "Segment{" +
                "content='" + content + '\'' +
                ", type='" + type + '\'' +
                ", imgSmall='" + imgSmall + '\'' +
                ", imgOrg='" + imgOrg + '\'' +
                ", height=" + height +
                ", width=" + width +
                ", orgSize=" + orgSize +
                '}';
    }
}
