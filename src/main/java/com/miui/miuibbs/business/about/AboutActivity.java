/*
 * Shows the About screen: a list with pull-to-refresh turned off, whose header shows the build's
 * version name and whose rows come from AboutListAdapter. onCreate sets the layout first, then the
 * action bar title, then the list, because both init steps look up views that exist only after
 * setContentView.
 */
package com.miui.miuibbs.business.about;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.miui.miuibbs.BuildConfig;
import com.miui.miuibbs.R;
import com.miui.miuibbs.activity.SwipeBaseActivity;
import com.miui.miuibbs.widget.RefreshListView;

public class AboutActivity extends SwipeBaseActivity {

    private String tag = "AboutActivity";

    @Override
    public String getTag() {
        return tag;
    }

    public static void startActivity(Context context) {
        Intent tIntent = new Intent(context, AboutActivity.class);
        context.startActivity(tIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);

        initActionBar();
        initView();
    }

    private void initActionBar() {
        setLeftTitleStyle();
        setLeftTitleText(R.string.about_miui);
    }

    private View getHeaderView() {
        // Inflated with a null parent because the view is attached later through addHeaderView
        // rather than to a ViewGroup here.
        View tView = LayoutInflater.from(this).inflate(R.layout.activity_about_header_view, null);
        ((TextView) tView.findViewById(R.id.tvVersion)).setText(BuildConfig.VERSION_NAME);
        return tView;
    }

    private void initView() {
        RefreshListView tRefreshListView = (RefreshListView) findViewById(R.id.refreshListView);
        AboutListAdapter tAboutListAdapter = new AboutListAdapter(this);

        tRefreshListView.disableWhenHorizontalMove();
        // The divider is zeroed because each row draws its own short or long separator line.
        tRefreshListView.setDividerHeight(0);
        // The rows are fixed and built locally by the adapter, so there is nothing to refresh.
        tRefreshListView.setRefreshable(false);
        tRefreshListView.getRefreshableView().setAdapter(tAboutListAdapter);
        tRefreshListView.getRefreshableView().addHeaderView(getHeaderView());
        tRefreshListView.getRefreshableView().setBackgroundColor(
                this.getResources().getColor(R.color.color_efeff0));
    }

}
