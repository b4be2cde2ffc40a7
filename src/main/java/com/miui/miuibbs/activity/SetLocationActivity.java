/*
 * Lets the user drill through up to three levels of location names fetched from the server and
 * returns the picked names in a result intent. Each request goes through the application's shared
 * Volley queue; the response listener refills Locations in place and refreshes the list. A click
 * raises mLocationLevel, records the pick and fetches the children of the picked name, and a pick
 * made at the third level sets RESULT_OK and finishes.
 */
package com.miui.miuibbs.activity;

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
    public static  final String TAG = "SetLocationActivity";

    public static final String LOCATION_RESULT = "locationResult";
    /**
     * Sent as the parent of the first-level request, which has no picked name yet.
     */
    private static final String LocationDefaultValue = " ";
    /**
     * Shared with mArrayAdapter, so the listener must clear and refill this same list rather than
     * replace it.
     */
    private ArrayList<String> Locations = new ArrayList<String>();
    /**
     * Picked names in the order chosen, attached to the result intent under LOCATION_RESULT.
     */
    private ArrayList<String> result = new ArrayList<String>();
    private ArrayAdapter<String> mArrayAdapter;

    private ListView mListView;

    private TextView mTextView;

    /**
     * Level of the list now shown, starting at minLocationLevel; each click raises it before the
     * next fetch.
     */
    private int mLocationLevel = 1;

    private RequestQueue queue;

    private static final int minLocationLevel = 1;

    private static final int maxLocationLevel =3;

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_location);
        setTitle(R.string.title_activity_set_location);

        queue = ((BbsApplication)(getApplicationContext())).getQueue();
        // Volley delivers responses on the main thread, so the listener runs only after onCreate
        // has assigned mListView and mArrayAdapter below.
        getLocationOptions(LocationDefaultValue,mLocationLevel);
        mListView = (ListView)findViewById(android.R.id.list);
        mTextView = (TextView) findViewById(android.R.id.title);
        mArrayAdapter = new ArrayAdapter<String>(this,R.layout.location_item_layout,Locations);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mLocationLevel++;
                // Trace: clicks at levels 1 and 2 raise it to 2 and 3 and fetch those levels; a
                // click at level 3 raises it to 4, which exceeds maxLocationLevel and returns the
                // result.
                if(mLocationLevel>maxLocationLevel){
                    result.add(Locations.get(position));
                    SetLocationActivity.this.getIntent().putStringArrayListExtra(LOCATION_RESULT,result);
                    setResult(RESULT_OK,getIntent());
                    finish();
                }
                mTextView.setText(Locations.get(position));
                getLocationOptions(Locations.get(position),mLocationLevel);
                result.add(Locations.get(position));
            }
        });
    }

    private Response.Listener<String> mGetLocationDataResponseListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String jsonString) {
            // An empty body, a failed response or a parse error leaves the current list unchanged.
            if (!TextUtils.isEmpty(jsonString)) {
                try {
                    Gson gson = new Gson();
                    BaseResponse baseResponse = gson.fromJson(jsonString, BaseResponse.class);
                    if (baseResponse.isSuccess()) {
                        // This local array shadows the field, which is why the field is reached
                        // through SetLocationActivity.this.
                        String[] Locations = gson.fromJson(baseResponse.data, String[].class);
                        SetLocationActivity.this.Locations.clear();
                        SetLocationActivity.this.Locations.addAll(Arrays.asList(Locations));
                        // the first level sets the adapter, deeper levels only refresh it
                        if(mLocationLevel == minLocationLevel)
                            mListView.setAdapter(mArrayAdapter);
                        else
                            mArrayAdapter.notifyDataSetChanged();
                    }
                } catch (JsonParseException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    private void getLocationOptions(String parent, int level){
        Map<String, String> params = new HashMap<String, String>();
        params.put("parent", parent);
        params.put("level", String.valueOf(level));
        String url = ApiManager.getInstance().getPath(Path.KEY_LOCATION_OPTIONS);
        url = UriUtil.buildUri(url, params).toString();
        // The level and parent travel as request parameters built onto the KEY_LOCATION_OPTIONS
        // path; no error listener is given, so failed requests never reach this activity.
        queue.add(new CookieRequest(url, null, mGetLocationDataResponseListener, null));
    }
}
