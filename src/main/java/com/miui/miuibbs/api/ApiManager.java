/*
 * Resolves API keys of the form prefix/NAME to paths held in asset properties files, one file per
 * enum constant. init must run before getPath: it loads each file onto its constant, and until
 * then those tables are null.
 */
package com.miui.miuibbs.api;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ApiManager {

    private static ApiManager mInstance;
    private Context mContext;

    public static ApiManager getInstance() {
        if (mInstance == null) {
            synchronized (ApiManager.class) {
                if (mInstance == null) {
                    mInstance = new ApiManager();
                }
            }
        }
        return mInstance;
    }

    private ApiManager() {
    }

    /**
     * Each constant pairs a key prefix with an asset file and carries the loaded table, which all
     * callers share.
     */
    enum PropertiesEnum {
        Properties1("Path1", "properties/path1.properties"),
        Properties2("Path2", "properties/path2.properties");

        private Properties properties;
        private String prefix;
        private String filename;

        PropertiesEnum(String apiPrefix, String filePath) {
            this.prefix = apiPrefix;
            this.filename = filePath;
        }
    }

    public void init(Context context) {
        mContext = context.getApplicationContext();

        for (PropertiesEnum properties : PropertiesEnum.values()) {
            properties.properties = getProperties(mContext, properties.filename);
        }
    }

    public String getPath(String partPath) {
        String ret = null;
        // Path2/TOPIC splits into Path2 and TOPIC and reads TOPIC from path2.properties; an
        // unknown prefix or name returns null, and a key with no slash that matches a prefix
        // throws on parts[1].
        String[] parts = getApiPath(partPath);
        for (PropertiesEnum properties : PropertiesEnum.values()) {
            if (properties.prefix.equals(parts[0])) {
                ret = properties.properties.getProperty(parts[1]);
                break;
            }
        }
        return ret;
    }

    public static Properties getProperties(Context context, String filePath) {
        Properties p = new Properties();
        InputStream is = null;
        try {
            is = context.getAssets().open(filePath);
            p.load(is);
        } catch (Exception e) {
            // A missing or unreadable file is only logged, and the caller then gets an empty or
            // partly filled table.
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return p;
    }

    public static String[] getApiPath(String path) {
        return path.split("/");
    }
}
