/*
 * Lists the installed packages found in the system-package set, plus fixed extra entries, and
 * opens a feedback composer for the entry that is tapped. Each tap goes through
 * BbsAccountManager.ensureAccount. When the user is logged in it composes at once. Otherwise it
 * stores the forum id in mFeedbackForumId and starts LoginActivity, and onActivityResult composes
 * for the stored id once login returns OK. The English channel composes into the bug-report forum
 * with the entry's id as a second argument, and other channels pass only the entry's id.
 */
package com.miui.miuibbs.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.miui.miuibbs.BbsAccountManager;
import com.miui.miuibbs.R;
import com.miui.miuibbs.provider.ForumNode;
import com.miui.miuibbs.util.ActionUtil;
import com.miui.miuibbs.util.UiUtil;
import com.miui.miuibbs.utility.Constants;
import com.miui.miuibbs.utility.IntentExtra;
import com.miui.miuibbs.utility.PackageListEntry;
import com.miui.miuibbs.utility.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * This activity shows the software entries that feedback can be given for.
 */
public class FeedbackEntryDetailActivity extends SwipeBaseActivity
		implements AdapterView.OnItemClickListener {
	public static final String TAG = "FeedbackEntryDetailActivity";

	private PackageInfoAdapter mListAdapter;
	private ListView mListView;
	/**
	 * Forum id of the entry tapped while logged out; set before LoginActivity starts and cleared
	 * when its result comes back, whether or not login succeeded.
	 */
	private String mFeedbackForumId;

	@Override
	public String getTag() {
		return TAG;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_feedback_entry_detail);

		setTitle(R.string.software_entry_label);

		mListAdapter = new PackageInfoAdapter(this);

		mListView = (ListView) findViewById(android.R.id.list);
		mListView.setAdapter(mListAdapter);
		mListView.setOnItemClickListener(this);

		final PackageManager pm = getPackageManager();
		// Flag 0 asks for the basic package info only, which is enough to match on packageName.
		final List<PackageInfo> packageInfoList = pm.getInstalledPackages(0);
		// Only system packages get a feedback entry
		ArrayList<PackageInfo> displayPackage = new ArrayList<PackageInfo>();

		for (PackageInfo packageInfo : packageInfoList)
			if (Constants.sSystemPackages.contains(packageInfo.packageName))
				displayPackage.add(packageInfo);

		// Wraps the filtered packages as list entries, then appends LIVE_TALK every time and
		// MI_SIM only outside the English channel, so those entries come after the installed
		// packages.
		ArrayList<PackageListEntry> packagesList = PackageListEntry
				.asList(displayPackage);
		packagesList.add(PackageListEntry.LIVE_TALK);
		if(!Util.isEnglishChannel())
			packagesList.add(PackageListEntry.MI_SIM);
		mListAdapter.addAll(packagesList);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Only a login that returns RESULT_OK composes; a cancelled login just drops the
		// remembered forum id.
		case IntentExtra.REQUEST_LOGIN:
			if (resultCode == RESULT_OK) {
				if(Util.isEnglishChannel()) {
					ActionUtil.composeFeedback(this,
							ForumNode.FID_BUG_REPORT, mFeedbackForumId);
				}else {
					ActionUtil.composeFeedback(this, mFeedbackForumId);
				}
			}
			mFeedbackForumId = null;
			break;

		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		PackageListEntry packageInfo = (PackageListEntry) parent
				.getItemAtPosition(position);
		// The tapped entry's getFid decides which forum the feedback is composed for.
		composeFeedback(packageInfo.getFid());
	}

	private void composeFeedback(final String feedbackForumId) {
		BbsAccountManager.getInstance(this).ensureAccount(this,
				new BbsAccountManager.SimpleAccountCallback(this) {

					@Override
					public void onAccountState(String result) {
						// Any result other than "login" is treated as logged out and starts the
						// login flow.
						if (result.equals("login")) {
							if(Util.isEnglishChannel()) {
							ActionUtil.composeFeedback(
									FeedbackEntryDetailActivity.this,
									ForumNode.FID_BUG_REPORT,
									feedbackForumId);
							}else {
								ActionUtil.composeFeedback(
										FeedbackEntryDetailActivity.this,
										feedbackForumId);
							}
						} else {
							// Remember the forum until login returns
							mFeedbackForumId = feedbackForumId;
							// Started with REQUEST_LOGIN so that onActivityResult can pick the
							// flow back up with mFeedbackForumId.
							FeedbackEntryDetailActivity.this.startActivityForResult(
									new Intent(FeedbackEntryDetailActivity.this, LoginActivity.class),
									IntentExtra.REQUEST_LOGIN);
						}
					}
				});
	}

	/**
	 * Built with resource id 0 because getView inflates feedback_entry_app_item itself and never
	 * uses ArrayAdapter's own row creation.
	 */
	private static class PackageInfoAdapter extends
			ArrayAdapter<PackageListEntry> {
		public PackageInfoAdapter(Context context) {
			super(context, 0);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			PackageListEntry packageInfo = getItem(position);

			// Reuses convertView when the list recycles a row, and inflates with attachToRoot
			// false so the ListView attaches the row itself.
			ViewGroup packageInfoView = (ViewGroup) (convertView != null ? convertView
					: LayoutInflater.from(getContext()).inflate(
							R.layout.feedback_entry_app_item, parent, false));
			UiUtil.findTextViewById(packageInfoView,
					android.R.id.title).setText(packageInfo
					.getTitle(getContext()));
			UiUtil.findImageViewById(packageInfoView,
					android.R.id.icon).setImageDrawable(packageInfo
					.getDrawable(getContext()));
			return packageInfoView;
		}
	}

}
