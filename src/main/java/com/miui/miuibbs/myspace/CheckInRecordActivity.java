/*
 * Shows a month grid of check-in days for the signed-in user and lets the user step between
 * months. onCreate starts at the current month, makes sure the user is logged in, then loads
 * cookies in a background task; only once mCookie is set does getCheckRecord request the record
 * for year and month. The reply carries a number whose binary digits mark checked days, which
 * formateDateArray turns into one 0 or 1 per day for CheckInAdapter. Arrow clicks change the month
 * and refetch; the bottom button either opens the credits market or returns a result with the
 * check flag set.
 */
package com.miui.miuibbs.myspace;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.miui.miuibbs.BbsAccountManager;
import com.miui.miuibbs.BbsApplication;
import com.miui.miuibbs.R;
import com.miui.miuibbs.activity.SwipeBaseActivity;
import com.miui.miuibbs.api.ApiManager;
import com.miui.miuibbs.api.Path;
import com.miui.miuibbs.provider.BaseResponse;
import com.miui.miuibbs.provider.utility.CookieRequest;
import com.miui.miuibbs.util.ActionUtil;
import com.miui.miuibbs.util.FormatUtil;
import com.miui.miuibbs.util.UiUtil;
import com.miui.miuibbs.util.UriUtil;
import com.miui.miuibbs.utility.ConfirmAccountTask;
import com.miui.miuibbs.utility.LoadCookieAsyncTask;
import com.miui.miuibbs.utility.Util;
import com.miui.miuibbs.widget.NoScrollGridView;

import java.util.Calendar;
import java.util.Map;

public class CheckInRecordActivity extends SwipeBaseActivity implements View.OnClickListener {
    /**
     * Shown month as a year and a 1-based month; onClick keeps month within 1..12 by wrapping into
     * the next or previous year.
     */
    private int year;
    private int month;
    private CheckInAdapter mCheckInAdapter;
    private RequestQueue queue;
    private TextView monthText;
    private NoScrollGridView mMonthGridView;
    private LoadCookieAsyncTask mLoadCookieTask;
    private ImageButton leftBtn;
    private ImageButton rightBtn;
    /**
     * Null until the cookie task finishes; while null, getCheckRecord sends nothing.
     */
    private Map<String, String> mCookie;
    @Override
    public String getTag() {
        return "CheckInRecordActivity";
    }

    /**
     * Parses the reply as BaseResponse and replaces the adapter's days only on success, passing
     * the string form of data to formateDateArray. An empty or unsuccessful reply leaves the grid
     * as it was, and parse errors are printed and ignored.
     */
    private Response.Listener<String> mRecordListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            if (!TextUtils.isEmpty(response)) {
                try {
                    Gson gson = new Gson();
                    BaseResponse baseResponse = gson.fromJson(response, BaseResponse.class);
                    if (baseResponse.isSuccess()) {
                        mCheckInAdapter.clear();
                        mCheckInAdapter.addAll(formateDateArray(baseResponse.data.toString()));
                    }
                } catch (JsonParseException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_in_record);
        setTitle(R.string.title_activity_check_in_record);
        UiUtil.setStatusBarBackground(this, R.color.blue_check_in_bg);
        queue = ((BbsApplication) getApplicationContext()).getQueue();
        monthText = (TextView)findViewById(R.id.month);

        Calendar calendar = Calendar.getInstance();
        year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so adding 1 gives the 1..12 month kept in month and sent
        // in requests.
        month = calendar.get(Calendar.MONTH) + 1;
        monthText.setText(FormatUtil.formateMonth(this, year, month));

        leftBtn = (ImageButton)findViewById(R.id.tab_left_btn);
        leftBtn.setOnClickListener(this);
        rightBtn = (ImageButton)findViewById(R.id.tab_right_btn);
        rightBtn.setOnClickListener(this);

        mMonthGridView = (NoScrollGridView)findViewById(R.id.month_grid);
        mCheckInAdapter = new CheckInAdapter(this);
        mMonthGridView.setAdapter(mCheckInAdapter);

        TextView btn_bottom = (TextView)findViewById(R.id.btn_bottom);
        // The check extra picks both the button label and what a click does.
        final boolean checked = getIntent().getBooleanExtra("check", false);
        btn_bottom.setVisibility(Util.isEnglishChannel() ? View.GONE : View.VISIBLE);
        btn_bottom.setText(checked ? R.string.message_bottom_btn_check_in_record : R.string.check_in_now);
        btn_bottom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checked) {
                    ActionUtil.viewActivityNeedLogin(CheckInRecordActivity.this, CreditsMarketActivity.class);
                } else {
                    // Not yet checked: hands RESULT_OK back with the same intent and check set to
                    // true, then closes this screen.
                    CheckInRecordActivity.this.setResult(RESULT_OK, CheckInRecordActivity.this.getIntent().putExtra("check", true));
                    CheckInRecordActivity.this.finish();
                }
            }
        });

        // Cookies load only for a logged-in user; otherwise ensureLogin runs first, success loads
        // cookies and a failed login closes the screen, so no request goes out without an account.
        if (BbsAccountManager.getInstance(this).isLogin()) {
            loadCookie();
        } else {
            Util.ensureLogin(this, new ConfirmAccountTask.SimpleMyInfoCallback(this) {
                @Override
                public void onResponseSuccess() {
                    loadCookie();
                }

                @Override
                public void onLoginFailed(String description) {
                    super.onLoginFailed(description);
                    CheckInRecordActivity.this.finish();
                }
            });
        }
    }

    /**
     * Sends year and month as query parameters with the saved cookies and no error listener. Calls
     * made before the cookie task finishes are dropped; the task calls this itself once mCookie is
     * set.
     */
    private void getCheckRecord() {
        if (mCookie != null) {
            Map<String ,String > params = UriUtil.queryBuilder()
                    .put("year", String.valueOf(year))
                    .put("month", String.valueOf(month))
                    .build();
            CookieRequest request = new CookieRequest(
                    UriUtil.buildUri(ApiManager.getInstance().getPath(Path.CHECK_IN_MONTH_INFO), params).toString(),
                    mCookie,
                    mRecordListener,
                    null);
            queue.add(request);
        }

    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tab_left_btn: {
                // Stepping back from month 1 goes to month 12 of the year before. The label
                // changes at once, while the grid keeps the old days until the reply arrives.
                month--;
                if (month == 0) {
                    year--;
                    month = 12;
                }
                getCheckRecord();
                monthText.setText(FormatUtil.formateMonth(this, year, month));
                break;
            }
            case R.id.tab_right_btn: {
                // Stepping forward from month 12 goes to month 1 of the next year.
                month++;
                if (month == 13) {
                    year++;
                    month = 1;
                }
                getCheckRecord();
                monthText.setText(FormatUtil.formateMonth(this, year, month));
                break;
            }
            default:;
        }

    }

    /**
     * Starts a new cookie task only when Util.isAsyncTaskAvailable reports the current one as not
     * available, so repeated calls don't stack tasks. The result is dropped if the task was
     * cancelled or the activity is no longer usable; otherwise it becomes mCookie and the month
     * record is fetched.
     */
    private void loadCookie() {
        if (!Util.isAsyncTaskAvailable(mLoadCookieTask)) {
            mLoadCookieTask = new LoadCookieAsyncTask() {
                @Override
                protected void onPostExecute(Object o) {
                    if (isCancelled() || !Util.isActivityAvailable(CheckInRecordActivity.this))
                        return;
                    // Unchecked cast of the task result to a String-to-String map.
                    mCookie = (Map<String, String>) o;
                    getCheckRecord();
                }
            };
            mLoadCookieTask.execute(this);
        }
    }

    /**
     * Holds one Integer per day of the shown month: position p is day p+1, value 1 shows the
     * checked text and any other value the unchecked one. Both texts get their visibility set on
     * every bind, so a recycled cell never keeps the previous day's state.
     */
    public class CheckInAdapter extends ArrayAdapter<Integer> {

        public CheckInAdapter(Context context) {
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView = convertView != null ? convertView : LayoutInflater.from(getContext())
                    .inflate(R.layout.grid_item_check_in_month, parent, false);
            TextView checked = (TextView)itemView.findViewById(R.id.checked);
            TextView unchecked = (TextView)itemView.findViewById(R.id.unchecked);
            if (getItem(position).equals(1)) {
                unchecked.setVisibility(View.GONE);
                checked.setVisibility(View.VISIBLE);
                checked.setText(String.valueOf(position + 1));
            } else {
                checked.setVisibility(View.GONE);
                unchecked.setVisibility(View.VISIBLE);
                unchecked.setText(String.valueOf(position + 1));
            }
            return itemView;
        }
    }

    /**
     * Builds one entry per day of the shown month from the decimal number in input, using the year
     * and month fields as they are when the reply is parsed. Example: input 5 is binary 101, so
     * day 1 and day 3 get 1 and day 2 gets 0.
     */
    private Integer[] formateDateArray(String input) {
        Integer[] result;
        int days = FormatUtil.getDaysByYearMonth(year, month);
        result = new Integer[days];
        String[] strings = Integer.toBinaryString(FormatUtil.parseInt(input)).split("");
        // Reads the digits from the right, so the lowest bit fills day 1, the next bit day 2, and
        // so on. Bits beyond the month's length are ignored.
        for (int i = 0; i < strings.length && i < days; i++) {
            if (strings[strings.length - 1 - i].equals("1")) {
                result[i] = 1;
            } else {
                result[i] = 0;
            }
        }
        // Zero-fills any day the first loop didn't reach, e.g. days 4 to 30 for 101 in a 30-day
        // month; without it those entries would stay null and the adapter's equals call on them
        // would throw.
        for (int i = strings.length; i < days; i++) {
            result[i] = 0;
        }
        return result;
    }
}
