/*
 * Shows one mission's details and lets the user act on it according to its status. onCreate reads
 * the mission id from the intent, starts an async cookie load and initialises a MissionLoader.
 * Once the cookie arrives, getMissionInfo sends a GET that carries the cookie, and the response is
 * parsed with Gson into a MissionInfo and drawn by updateView. The button either opens the
 * mission's URL or POSTs a status change through updateMission; a successful change re-fetches the
 * details and asks the loader for a remote reload. The status field set in updateView drives the
 * button style, the click action and the success toast, and both network calls do nothing until
 * mCookie is set.
 */
package com.miui.miuibbs.myspace;

import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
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
import com.miui.miuibbs.provider.MissionInfo;
import com.miui.miuibbs.provider.utility.CookieRequest;
import com.miui.miuibbs.provider.utility.MissionLoader;
import com.miui.miuibbs.util.ActionUtil;
import com.miui.miuibbs.util.ImageUtils;
import com.miui.miuibbs.util.UiUtil;
import com.miui.miuibbs.util.UriUtil;
import com.miui.miuibbs.utility.LoadCookieAsyncTask;
import com.miui.miuibbs.utility.Util;
import com.miui.miuibbs.widget.CircleBorderTransform;
import com.miui.miuibbs.widget.MissionSegmentLinearView;

import java.util.Map;

public class MissionInfoActivity extends SwipeBaseActivity implements LoaderManager.LoaderCallbacks<Object> {
    /**
     * Loader id; onCreateLoader builds a loader only for this id.
     */
    private static final int MY_MISSION_LOADER = 0;

    /**
     * Null until the cookie task finishes; getMissionInfo and updateMission silently skip their
     * request while it is null.
     */
    private Map<String, String> mCookie;
    private String mMissionId;
    private RequestQueue queue;
    private LoadCookieAsyncTask mLoadCookieTask;
    private TextView nameText;
    private TextView conditionText;
    private TextView prizeText;
    private TextView limitText;
    private Button button;
    private TextView statusText;
    private ImageView missionIcon;
    private View prizeView;
    private View conditionView;
    private View instructionView;
    private View limitView;
    private MissionSegmentLinearView instructionContent;
    /**
     * Last status received from the server; read later by the click listener and by the update
     * response listener, not captured at click time.
     */
    private int status;
    /**
     * Kept only so a successful status change can call remoteLoad on it.
     */
    private MissionLoader mMissionLoader;

    public String getTag() {
        return "MissionInfoActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mission_info);
        queue = ((BbsApplication)getApplicationContext()).getQueue();
        setLeftTitleStyle(R.string.title_activity_mission_info);
        initView();

        Intent i = getIntent();
        mMissionId = i.getStringExtra("mission_id");
        // The cookie load is asynchronous, so the onResume fetch that follows onCreate normally
        // finds mCookie null and does nothing; the first real fetch is made from the task's
        // onPostExecute.
        loadCookie();
        mMissionLoader = (MissionLoader) getLoaderManager().initLoader(MY_MISSION_LOADER, null, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-fetches each time the screen returns to the front, for example after the user comes
        // back from a mission URL, so the status shown is current.
        getMissionInfo(mMissionId);
    }

    @Override
    public void onDestroy() {
        // Stops any icon load still pending from updateView before the activity goes away.
        if (missionIcon != null) {
            UiUtil.cancelImageLoad(missionIcon);
        }
        super.onDestroy();
    }

    private void initView() {
        missionIcon = (ImageView) findViewById(R.id.image);
        nameText = (TextView) findViewById(R.id.mission_name);
        statusText = (TextView) findViewById(R.id.mission_status);
        prizeView = findViewById(R.id.view_prize);
        // The prize, condition and limit texts are looked up inside their container views rather
        // than the whole layout.
        prizeText = (TextView) prizeView.findViewById(R.id.message_prize);
        conditionView = findViewById(R.id.view_condition);
        conditionText = (TextView) conditionView.findViewById(R.id.message_condition);
        limitView = findViewById(R.id.view_limit);
        limitText = (TextView) limitView.findViewById(R.id.message_limit);
        instructionView = findViewById(R.id.view_instruction);
        instructionContent = (MissionSegmentLinearView)instructionView.findViewById(R.id.instruction_content);
        button = (Button)findViewById(android.R.id.button1);
    }

    private void updateView(final MissionInfo missionInfo) {
        nameText.setText(missionInfo.getName());
        prizeText.setText((missionInfo.getPrize()));
        conditionText.setText(missionInfo.getCondition());
        limitText.setText(missionInfo.getCycle());
        instructionContent.fillSegment(missionInfo.getInstruction());
        button.setText(missionInfo.getStatusWord());
        ImageUtils.loadTransformImage(missionIcon, missionInfo.getIconUrl(), R.drawable.ic_mission_default, new CircleBorderTransform(this));
        // Status mapping: 0 blue, 1 blue-grey, 2 green, 3 grey with the button made unclickable
        // and the completion label shown; any other value leaves the background as it was.
        status = missionInfo.getStatus();
        switch (status){
            case 0:
                button.setBackgroundResource(R.drawable.btn_bg_single_blue);
                break;
            case 1:
                button.setBackgroundResource(R.drawable.btn_bg_single_blue_grey);
                break;
            case 2:
                button.setBackgroundResource(R.drawable.btn_bg_single_green);
                break;
            case 3:
                button.setBackgroundResource(R.drawable.btn_bg_single_gray);
                button.setClickable(false);
                statusText.setVisibility(View.VISIBLE);
                statusText.setText(getString(R.string.mission_status_complete));
                break;
            default:
                break;
        }
        // A new listener is set on every update; it captures this missionInfo but switches on the
        // status field as it is when clicked. Example: status 2 with an empty URL posts a status
        // change, while status 1 with an empty URL does nothing.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (status){
                    case 0:
                        updateMission();
                        break;
                    case 1:
                        if (!TextUtils.isEmpty(missionInfo.getUrl())) {
                            ActionUtil.viewUrl(MissionInfoActivity.this, missionInfo.getUrl());
                        }
                        break;
                    case 2:
                        if (!TextUtils.isEmpty(missionInfo.getUrl())) {
                            ActionUtil.viewUrl(MissionInfoActivity.this, missionInfo.getUrl());
                        } else {
                            updateMission();
                        }
                        break;
                    default:
                        break;
                }
            }
        });
    }

    private Response.Listener<String> mUpdateMissionListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String s) {
            // Empty responses are ignored and parse errors are only printed, so the user sees no
            // toast in either case.
            if (!TextUtils.isEmpty(s)) {
                try {
                    Gson gson = new Gson();
                    BaseResponse base = gson.fromJson(s, BaseResponse.class);
                    if (base.isSuccess()) {
                        // Status still holds the value sent in the POST here, because the refresh
                        // below has not returned yet; updateMission is only reached for 0 and 2.
                        if (status == 0) {
                            UiUtil.showToast(R.string.recieve_mission_success);
                        } else if (status == 2) {
                            UiUtil.showToast(R.string.recieve_prize_success);
                        }
                        // Refreshes this screen's details, and the loader reload updates the data
                        // the mission list depends on.
                        getMissionInfo(mMissionId);
                        if (mMissionLoader != null) {
                            mMissionLoader.remoteLoad();
                        }
                    } else {
                        UiUtil.showToast(R.string.info_mission_update_failed);
                    }
                } catch (JsonParseException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Posts the mission id and the current status; no error listener is supplied, so only
     * successful responses reach mUpdateMissionListener.
     */
    private void updateMission() {
        if (mCookie != null) {
            Map<String, String> params = UriUtil.queryBuilder().put("id", mMissionId).put("status", String.valueOf(status)).build();
            CookieRequest r = new CookieRequest(Request.Method.POST, UriUtil.buildUri(ApiManager.getInstance().getPath(Path.CHANGE_MISSION_STATUS)).toString(),
                    params, mCookie, mUpdateMissionListener, null);
            queue.add(r);
        }
    }

    private Response.Listener<String> mGetMissionListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String s) {
            if (!TextUtils.isEmpty(s)) {
                try {
                    Gson gson = new Gson();
                    BaseResponse base = gson.fromJson(s, BaseResponse.class);
                    if (base.isSuccess()) {
                        // The mission itself is in the data member of the common response wrapper,
                        // so it is parsed in a second step.
                        MissionInfo m = gson.fromJson(base.data, MissionInfo.class);
                        // The response can arrive after the activity has finished, so the views
                        // are touched only while it is still available.
                        if (Util.isActivityAvailable(MissionInfoActivity.this)) {
                            updateView(m);
                        }
                    }
                } catch (JsonParseException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Builds the mission-info path with the id as a query parameter and queues a cookie-carrying
     * request on the shared Volley queue.
     */
    private void getMissionInfo(String missionId) {
        if (mCookie != null) {
            Uri getMissionUrl = UriUtil.buildUri(ApiManager.getInstance().getPath(Path.GET_MISSION_INFO),
                    UriUtil.queryBuilder().put("id", missionId).build());
            CookieRequest r = new CookieRequest(getMissionUrl.toString(), mCookie, mGetMissionListener, null);
            queue.add(r);
        }
    }

    private void loadCookie() {
        // A new cookie task is created only when the check on the existing one fails, so repeated
        // calls don't start parallel loads.
        if (!Util.isAsyncTaskAvailable(mLoadCookieTask)) {
            mLoadCookieTask = new LoadCookieAsyncTask() {
                @Override
                protected void onPostExecute(Object o) {
                    // A cancelled task or a finished activity discards the result; otherwise the
                    // cookie is stored and the first detail fetch is made.
                    if (!isCancelled() && Util.isActivityAvailable(MissionInfoActivity.this)) {
                        mCookie = (Map<String, String>) o;
                        getMissionInfo(mMissionId);
                    }

                }
            };
            mLoadCookieTask.execute(this);
        }
    }

    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {
        // Any id other than MY_MISSION_LOADER yields a null loader.
        Loader<Object> loader = null;
        switch (id) {
            case MY_MISSION_LOADER:
                loader = new MissionLoader(this);
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Object> loader, Object data) {
    }

    @Override
    public void onLoaderReset(Loader<Object> loader) {

    }
}
