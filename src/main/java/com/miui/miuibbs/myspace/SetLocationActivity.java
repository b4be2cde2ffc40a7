/*
 * Lets the user pick a location one level at a time, up to three levels, by asking the server for
 * the options under the current choice and listing them. Each tap records the chosen name in
 * result, advances mLocationLevel and requests the next level with that name as parent. The shared
 * response listener refills Locations in place. The chosen names go back to the caller as a string
 * list extra once the third level is picked or the server returns no further options.
 */
package com.miui.miuibbs.myspace;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.miui.miuibbs.BbsApplication;
import com.miui.miuibbs.R;
import com.miui.miuibbs.activity.SwipeBaseActivity;
import com.miui.miuibbs.api.ApiManager;
import com.miui.miuibbs.api.Path;
import com.miui.miuibbs.provider.BaseResponse;
import com.miui.miuibbs.provider.utility.CookieRequest;
import com.miui.miuibbs.util.UriUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class SetLocationActivity extends SwipeBaseActivity {

    public static final String TAG = "SetLocationActivity";

    public static final String LOCATION_RESULT = "locationResult";

    /**
     * Parent value sent with the first-level request, when nothing has been chosen yet.
     */
    private static final String LocationDefaultValue = " ";
    private static final int minLocationLevel = 1;
    private static final int maxLocationLevel = 3;

    private RequestQueue queue;
    private ArrayAdapter<String> mArrayAdapter;
    /**
     * Backing list of mArrayAdapter; it is cleared and refilled in place so the adapter shows each
     * new level.
     */
    private ArrayList<String> Locations = new ArrayList<>();
    /**
     * Chosen names in order, top level first; this is the list returned under LOCATION_RESULT.
     */
    private ArrayList<String> result = new ArrayList<>();
    private int mLocationLevel = minLocationLevel;
    private ListView mListView;
    private TextView mTextView;

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_location);

        setLeftTitleStyle(R.string.title_activity_set_location);

        queue = ((BbsApplication) getApplicationContext()).getQueue();
        // The request goes out before the adapter exists. This works because the listener attaches
        // the adapter only when the first-level response arrives.
        getLocationOptions(LocationDefaultValue, mLocationLevel);


        mListView = (ListView) findViewById(android.R.id.list);
        mTextView = (TextView) findViewById(android.R.id.title);
        mArrayAdapter = new ArrayAdapter<String>(this, R.layout.list_item, Locations);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The level advances before the check, so with maxLocationLevel 3 the third tap
                // takes it to 4 and returns the result list with that pick appended.
                mLocationLevel++;
                if (mLocationLevel > maxLocationLevel) {
                    result.add(Locations.get(position));
                    getIntent().putStringArrayListExtra(LOCATION_RESULT, result);
                    setResult(RESULT_OK, getIntent());
                    finish();
                }
                mTextView.setText(Locations.get(position));
                // The tapped name becomes the parent of the next request, whose reply replaces the
                // list contents through the listener.
                getLocationOptions(Locations.get(position), mLocationLevel);
                result.add(Locations.get(position));
            }
        });
    }

    private Response.Listener<String> mGetLocationDataResponseListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String s) {
            // Empty bodies and unsuccessful responses are ignored, leaving the current list on
            // screen.
            if (!TextUtils.isEmpty(s)) {
                try {
                    Gson gson = new Gson();
                    BaseResponse baseResponse = gson.fromJson(s, BaseResponse.class);
                    if (baseResponse.isSuccess()) {
                        String[] strings = gson.fromJson(baseResponse.data, String[].class);
                        // No options below the chosen name ends the choice early; e.g. if nothing
                        // exists under a second-level pick, result holds two names.
                        if (strings.length == 0) {
                            getIntent().putStringArrayListExtra(LOCATION_RESULT, result);
                            setResult(RESULT_OK, getIntent());
                            finish();
                        } else {
                            Locations.clear();
                            Locations.addAll(Arrays.asList(strings));
                            // At the first level the adapter is attached for the first time; later
                            // levels only refresh it, since it already wraps Locations.
                            if (mLocationLevel == minLocationLevel) {
                                mListView.setAdapter(mArrayAdapter);
                            } else {
                                mArrayAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                } catch (JsonParseException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Builds the options URL from the configured location path, with parent and level added
     * through UriUtil.buildUri, and queues the request with the shared response listener.
     */
    private void getLocationOptions(String parent, int level) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("parent", parent);
        params.put("level", String.valueOf(level));
        String url = UriUtil.buildUri(ApiManager.getInstance().getPath(Path.KEY_LOCATION_OPTIONS), params).toString();
        queue.add(new CookieRequest(url, null, mGetLocationDataResponseListener, null));
    }

}
