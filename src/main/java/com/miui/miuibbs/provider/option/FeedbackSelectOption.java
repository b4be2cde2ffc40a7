/*
 * Turns a select option into choice lists. "rules" maps each key to a display name and becomes
 * items. The optional "mapping" object, keyed first by device and then by name, becomes
 * mappingItems whose keys point back at items. format chooses a subclass, or region sorting, by
 * optionid. The lookup methods find items by key, by name or by device and model, and give null or
 * -1 when nothing matches.
 */
package com.miui.miuibbs.provider.option;

import android.text.TextUtils;

import com.miui.miuibbs.util.FormatUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackSelectOption extends FeedbackOption {

    /**
     * One choice in a select option; mType decides only the sort order, and device is set here
     * only for items built from the mapping.
     */
    public static class Item implements Comparable<Item> {
        public static final int TYPE_REGION = 1;
        public final String key;
        public final String name;
        public String device;
        public int mType;

        public Item(String key, String name) {
            this.key = key;
            this.name = name;
        }

        public Item(String key, String name, String device) {
            this(key, name);
            this.device = device;
        }

        public Item(String key, String name, int type) {
            this(key, name);
            mType = type;
        }

        public Item(String key, String name, String device, int type) {
            this(key, name, device);
            mType = type;
        }

        @Override
        public String toString() {
            return name;
        }

        @Override
        public int compareTo(Item another) {
            if (mType == TYPE_REGION) {
                return name.compareTo(another.name);
            }
            return FormatUtil.parseInt(another.key) - FormatUtil.parseInt(key);
        }
    }

    public final List<Item> items = new ArrayList<Item>();

    /**
     * Filled only from "mapping"; searchItemByDeviceModel checks it before items.
     */
    public final List<Item> mappingItems = new ArrayList<Item>();

    public FeedbackSelectOption(JSONObject json) throws JSONException {
        this(json, FORUM_TYPE);
    }

    /**
     * rules must be a JSON object, or the cast throws ClassCastException. Each mapping entry
     * becomes an item whose key is the inner value: {"devA":{"modelB":"7"}} gives key "7", name
     * "modelB" and device "devA".
     */
    @SuppressWarnings("unchecked")
    public FeedbackSelectOption(JSONObject json, int type) throws JSONException {
        super(json);
        final JSONObject jrules = (JSONObject) rules;
        if (mappings != null) {
            final JSONObject jmappings = (JSONObject) mappings;
            Iterator<String> iterator = jmappings.keys();
            // Any failure while reading the mapping ends that loop with only a stack trace;
            // entries read so far are kept, and items are still built from rules.
            try {
                while (iterator.hasNext()) {
                    final String device = iterator.next();
                    final JSONObject jobject = jmappings.getJSONObject(device);
                    final Iterator<String> iteratorName = jobject.keys();
                    while (iteratorName.hasNext()) {
                        final String name = iteratorName.next();
                        final Item item = formatItem(jobject.getString(name), name, device, type);
                        mappingItems.add(item);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Each rules entry {"7":"Name"} becomes an item with key "7", name "Name" and no device.
        final Iterator<String> iterator = jrules.keys();
        while (iterator.hasNext()) {
            final String key = iterator.next();
            final Item item = formatItem(key, jrules.getString(key), type);
            items.add(item);
        }

        // Sorting runs after every item is added, so the indexes returned later refer to sorted
        // positions, not to JSON order.
        Collections.sort(items);
    }

    public Item formatItem(String key, String name, int type) {
        return new Item(key, name, type);
    }

    public Item formatItem(String key, String name, String device, int type) {
        return new Item(key, name, device, type);
    }

    /**
     * Ids matching PhoneModelOption, VersionOption or StageOption get those subclasses. REGION
     * keeps this class but sorts its items by name. Every other select option sorts its items by
     * key.
     */
    public static FeedbackSelectOption format(JSONObject json) throws JSONException {
        final String optionid = json.getString(OPTIONID);
        if (PhoneModelOption.ID.equals(optionid)) {
            return new PhoneModelOption(json);
        } else if (VersionOption.ID.equals(optionid)) {
            return new VersionOption(json);
        } else if (StageOption.ID.equals(optionid)) {
            return new StageOption(json);
        } else if (String.valueOf(REGION).equals(optionid)) {
            return new FeedbackSelectOption(json, Item.TYPE_REGION);
        }
        return new FeedbackSelectOption(json);
    }

    public static String get(final List<Item> items, String key) {
        for (final Item item : items) {
            if (item.key.equals(key)) {
                return item.name;
            }
        }
        return null;
    }

    public Item findItemByKey(String key) {
        for (final Item item : items) {
            if (item.key.equals(key)) {
                return item;
            }
        }
        return null;
    }

    /**
     * When no item has the key, findItemByKey returns null and indexOf(null) gives -1, because the
     * list holds no null items.
     */
    public int findIndexByKey(String key) {
        return items.indexOf(findItemByKey(key));
    }

    /**
     * Items built from rules carry no device, so for them only the name can match; the first match
     * in sorted order wins.
     */
    public Item searchItemByName(String name) {
        if (name == null) {
            return null;
        }
        for (final Item item : items) {
            if (TextUtils.equals(name, item.device) || TextUtils.equals(name, item.name)) {
                return item;
            }
        }
        return null;
    }

    public Item searchItemByDeviceModel(String device, String model) {
        if (TextUtils.isEmpty(device) || TextUtils.isEmpty(model)) {
            return null;
        }
        // Mapped device/model pairs take precedence over a direct match
        for (final Item first : mappingItems) {
            if (TextUtils.equals(device, first.device) && TextUtils.equals(model, first.name)) {
                for (final Item second : items) {
                    if (TextUtils.equals(first.key, second.key)) {
                        return second;
                    }
                }
            }
        }

        // The fallback compares the device, not the model, with each item's device or name.
        for (final Item item : items) {
            if (TextUtils.equals(device, item.device) || TextUtils.equals(device, item.name)) {
                return item;
            }
        }
        return null;
    }

}
