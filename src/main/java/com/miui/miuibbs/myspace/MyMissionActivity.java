/*
 * Shows the signed-in user's missions in two lists, split by the group each mission reports: group
 * 0 goes to the normal list and group 1 to the advanced list. The loader with id MY_MISSION_LOADER
 * is created only once the user is logged in. That happens in one of three ways: at once in
 * onCreate, after ensureLogin succeeds, or when the account settings screen returns RESULT_OK. A
 * failed login or any other result closes the screen. Each non-null result reaches onLoadFinished,
 * which hands the array to updateView to refill both adapters. Tapping a row opens that mission's
 * details, and two buttons open the prize and credits-market screens.
 */
package com.miui.miuibbs.myspace;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.miui.miuibbs.BbsAccountManager;
import com.miui.miuibbs.R;
import com.miui.miuibbs.activity.SwipeBaseActivity;
import com.miui.miuibbs.provider.MissionInfo;
import com.miui.miuibbs.provider.utility.MissionLoader;
import com.miui.miuibbs.util.ActionUtil;
import com.miui.miuibbs.util.ImageUtils;
import com.miui.miuibbs.utility.ConfirmAccountTask;
import com.miui.miuibbs.utility.IntentExtra;
import com.miui.miuibbs.utility.Util;

import java.util.ArrayList;

public class MyMissionActivity extends SwipeBaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Object> {
    /**
     * Loader id passed to initLoader; onCreateLoader builds a MissionLoader only for this id, and
     * onLoadFinished only handles results carrying it.
     */
    private static final int MY_MISSION_LOADER = 0;

    private ListView mNormalListView;
    private ListView mAdvancedListView;

    private MissionInfoAdapter mNormalAdapter;
    private MissionInfoAdapter mAdvancedAdapter;

    /**
     * Stays null until login succeeds, which is why onResume checks it before reloading.
     */
    private MissionLoader mMissionLoader;

    @Override
    public String getTag() {
        return "MyMissionActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_mission);

        setLeftTitleStyle(R.string.my_mission);

        // Both buttons route to onClick, which switches on these framework ids.
        findViewById(android.R.id.button1).setOnClickListener(this);
        findViewById(android.R.id.button2).setOnClickListener(this);

        mNormalListView = (ListView) findViewById(R.id.normal_mission);
        mNormalAdapter = new MissionInfoAdapter(this);
        mNormalListView.setOnItemClickListener(this);
        // The header is added before setAdapter, which older platform versions require. It also
        // takes position 0 in the list, which onItemClick subtracts back out.
        addTitleHeader(mNormalListView, R.string.title_mission_group_normal);
        mNormalListView.setAdapter(mNormalAdapter);

        mAdvancedListView = (ListView) findViewById(R.id.advanced_misison);
        mAdvancedAdapter = new MissionInfoAdapter(this);
        mAdvancedListView.setOnItemClickListener(this);
        addTitleHeader(mAdvancedListView, R.string.title_mission_group_advanced);
        mAdvancedListView.setAdapter(mAdvancedAdapter);

        // A logged-in user loads at once; otherwise ensureLogin runs first, and its success
        // callback repeats the same initLoader and remoteLoad steps.
        if (BbsAccountManager.getInstance(this).isLogin()) {
            // initLoader returns the existing loader for this id if there is one, otherwise it
            // calls onCreateLoader. The cast holds because onCreateLoader returns a MissionLoader
            // for this id.
            mMissionLoader = (MissionLoader) getLoaderManager().initLoader(MY_MISSION_LOADER, null, this);
            mMissionLoader.remoteLoad();
        } else {
            Util.ensureLogin(this, new ConfirmAccountTask.SimpleMyInfoCallback(this) {

                @Override
                public void onResponseSuccess() {
                    mMissionLoader = (MissionLoader) getLoaderManager().initLoader(MY_MISSION_LOADER, null, MyMissionActivity.this);
                    mMissionLoader.remoteLoad();
                }

                @Override
                public void onLoginFailed(String desc) {
                    super.onLoginFailed(desc);
                    // Without a login there is nothing to show, so the screen closes.
                    finish();
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads the missions each time the screen returns to the front; before login the loader
        // is still null and nothing runs.
        if (mMissionLoader != null) {
            mMissionLoader.forceLoad();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case IntentExtra.REQUEST_SETIING_ACCOUNT:
                if (resultCode == RESULT_OK) {
                    // The account settings screen reports its login result here. RESULT_OK starts
                    // the same load as onCreate, and any other result closes the screen.
                    mMissionLoader = (MissionLoader) getLoaderManager().initLoader(MY_MISSION_LOADER, null, this);
                    mMissionLoader.remoteLoad();
                } else {
                    finish();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @NonNull
    private void addTitleHeader(ListView listView, int resid) {
        TextView title = (TextView) getLayoutInflater().inflate(R.layout.list_title_layout, listView, false);
        title.setText(resid);
        listView.addHeaderView(title);
    }

    /**
     * Splits the array by group in one pass. For example, groups [0, 1, 0, 2] put two missions in
     * the normal list and one in the advanced list. The group-2 entry is dropped, since only 0 and
     * 1 are matched.
     */
    private void updateView(MissionInfo[] missionInfos) {
        ArrayList<MissionInfo> normalList = new ArrayList<>();
        ArrayList<MissionInfo> advancedList = new ArrayList<>();

        for (MissionInfo info : missionInfos) {
            int group = info.getGroup();
            if (group == 0) {
                normalList.add(info);
            } else if (group == 1) {
                advancedList.add(info);
            }
        }

        // Each load replaces the whole contents of both adapters rather than appending.
        mNormalAdapter.clear();
        mNormalAdapter.addAll(normalList);

        mAdvancedAdapter.clear();
        mAdvancedAdapter.addAll(advancedList);

        // A list with no missions is hidden entirely, header included, so no lone title is left on
        // screen.
        mNormalListView.setVisibility(mNormalAdapter.isEmpty() ? View.GONE : View.VISIBLE);
        mAdvancedListView.setVisibility(mAdvancedAdapter.isEmpty() ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // 我的奖品
            case android.R.id.button1:
                ActionUtil.viewActivityNeedLogin(this, MyPrizeActivity.class);
                break;
            // 积分兑换
            case android.R.id.button2:
                ActionUtil.viewActivityNeedLogin(this, CreditsMarketActivity.class);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (parent.getId()) {
            case R.id.normal_mission:
                // The header row is position 0, so the adapter index is the list position minus
                // the header count. A negative result means the header itself was tapped, and the
                // tap is ignored.
                position = position - mNormalListView.getHeaderViewsCount();
                if (position >= 0) {
                    MissionInfo d = mNormalAdapter.getItem(position);
                    ActionUtil.viewMissionInfo(this, d.getId());
                }
                break;
            case R.id.advanced_misison:
                position = position - mNormalListView.getHeaderViewsCount();
                if (position >= 0) {
                    MissionInfo d = mAdvancedAdapter.getItem(position);
                    ActionUtil.viewMissionInfo(this, d.getId());
                }
                break;
        }
    }

    /**
     * Binds each mission to a row with an icon, name, prize text and a status button. The resource
     * id 0 given to super is not used for rows, because getView inflates its own layout.
     */
    public static class MissionInfoAdapter extends ArrayAdapter<MissionInfo> {
        public MissionInfoAdapter(Context context) {
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            if (convertView != null) {
                v = convertView;
            } else {
                v = LayoutInflater.from(getContext()).inflate(
                        R.layout.list_myspace_item_button_right, parent, false);
            }

            ViewHolder holder = (ViewHolder) v.getTag();

            if (holder == null) {
                holder = new ViewHolder(v);
            }

            final MissionInfo missionInfo = getItem(position);
            // 设置图标
            ImageUtils.loadImage(holder.icon, (getItem(position)).getIconUrl(), R.drawable.ic_mission_default);

            holder.title.setText(missionInfo.getName());
            holder.content.setText(missionInfo.getPrize());
            holder.button.setText(missionInfo.getStatusWord());
            // The button color follows the numeric status through getStatusBackground, while its
            // label is the mission's own status word.
            holder.button.setBackgroundResource(getStatusBackground(missionInfo.getStatus()));

            // A fresh listener is set on every bind, so a recycled row's button acts for the
            // mission now shown in it.
            holder.button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A mission with a non-empty URL opens that URL. Otherwise the button opens
                    // the mission detail screen by id, the same target as a row tap.
                    if (!TextUtils.isEmpty(missionInfo.getUrl())) {
                        ActionUtil.viewUrl(v.getContext(), missionInfo.getUrl());
                    } else {
                        ActionUtil.viewMissionInfo(getContext(), missionInfo.getId());
                    }
                }
            });

            return v;
        }

        /**
         * Maps status codes 0 to 3 to a drawable. Any other code leaves iconRes at 0, and
         * setBackgroundResource with 0 removes the background.
         */
        private int getStatusBackground(int missionStatus) {
            int iconRes = 0;

            switch (missionStatus) {
                case 2:
                    iconRes = R.drawable.solid_light_green_rectangle;
                    break;
                case 3:
                    iconRes = R.drawable.solid_gray_rectangle;
                    break;
                case 0:
                    iconRes = R.drawable.solid_blue_rectangle;
                    break;
                case 1:
                    iconRes = R.drawable.solid_blue_grey_rectangle;
                    break;
            }

            return iconRes;
        }

        /**
         * Holds the four child views of a row, looked up by framework ids in the row layout.
         */
        private static class ViewHolder {
            private final TextView title;
            private final TextView content;
            private final Button button;
            private final ImageView icon;

            public ViewHolder(View view) {
                title = (TextView) view.findViewById(android.R.id.title);
                content = (TextView) view.findViewById(android.R.id.content);
                button = (Button) view.findViewById(android.R.id.button1);
                icon = (ImageView) view.findViewById(android.R.id.icon);
            }
        }
    }

    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {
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
        switch (loader.getId()) {
            case MY_MISSION_LOADER:
                // A null result is ignored, leaving both lists as they were.
                if (data != null) {
                    MissionInfo[] missions = (MissionInfo[]) data;
                    updateView(missions);
                }
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Object> loader) {

    }
}
