/*
 * Shows one content pane: a topic, a single post or a forum's topic list, chosen once from the
 * launching intent by init. mViewMode records whether a later topic should be pushed onto the back
 * stack. On recreation only mViewMode comes from the saved state, since the FragmentManager
 * restores the pane itself. UserCache is read in onStart and written in onStop, and
 * onSwitchFromBackground shows the popup window over the container.
 */
package com.miui.miuibbs;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.miui.miuibbs.activity.SwipeBaseActivity;
import com.miui.miuibbs.api.ApiManager;
import com.miui.miuibbs.api.Path;
import com.miui.miuibbs.provider.utility.UserCache;
import com.miui.miuibbs.util.UriUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Hosts one content pane chosen by the intent action, or by a VIEW link on forum.example.
 */
public class ForumViewActivity extends SwipeBaseActivity implements ForumViewController {
	private static final String TAG = "ForumViewActivity";

	public static final String SHOW_FORUM_LIST = "show_forum_list";
	public static final String SHOW_TOPIC_LIST = "show_topic_list";
	public static final String SHOW_TOPIC = "show_topic";
	public static final String SHOW_POST = "show_post";

	/**
	 * TOPIC_LIST makes showTopic push its transaction onto the back stack; the field stays null
	 * when init matches no case.
	 */
	private ViewMode mViewMode;

	private View mContainer;
	private View mBackTopHint;

	@Override
	public String getTag() {
		return TAG;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_content_pane);
		mContainer = findViewById(R.id.container);
		FrameLayout fl = (FrameLayout) mContainer;
		// Hint view inflated with no parent, added to the container and hidden; getBackTopHint
		// hands it out.
		mBackTopHint = getLayoutInflater().inflate(R.layout.toast_layout, null);
		fl.addView(mBackTopHint);
		mBackTopHint.setVisibility(View.GONE);
		// With saved state the FragmentManager brings the fragments back, so init is skipped to
		// avoid adding a second pane.
		if (savedInstanceState != null) {
			mViewMode = (ViewMode) savedInstanceState.getSerializable("view_mode");
		} else {
			Intent intent = getIntent();
			init(intent);
		}
	}
	
	public View getBackTopHint() {
	    return mBackTopHint;
	}

	private void init(Intent intent) {
		String action = intent.getAction();
		if (SHOW_TOPIC.equals(action)) {
			mViewMode = ViewMode.TOPIC_VIEW;
			showTopic(intent.getStringExtra("tid"));
		} else if (SHOW_TOPIC_LIST.equals(action)) {
			mViewMode = ViewMode.TOPIC_LIST;
			viewForum(intent.getStringExtra("fid"));
		} else if (SHOW_FORUM_LIST.equals(action)) {
			// This path uses the topic-list mode, so a topic opened afterwards is added to the
			// back stack.
			mViewMode = ViewMode.TOPIC_LIST;
			viewForum((HashMap<String, String>) intent.getSerializableExtra("forum_params"));
		} else if (SHOW_POST.equals(action)) {
			mViewMode = ViewMode.TOPIC_VIEW;
			String tid = intent.getStringExtra("tid");
			String pid = intent.getStringExtra("pid");
			showPost(tid, pid);
		} else if (Intent.ACTION_VIEW.equals(action)) {
			Uri uri = intent.getData();
			// Links whose authority differs from BuildConfig.AUTHORITY_MIUI are ignored and no
			// pane is shown. A topic id wins over a forum id, and a post id found with it opens
			// that post.
			if (BuildConfig.AUTHORITY_MIUI.equals(uri.getAuthority())) {
				String tid = UriUtil.parseTidFromUri(uri);
				if (tid != null) {
					mViewMode = ViewMode.TOPIC_VIEW;
					String pid = UriUtil.parsePidFromUri(uri);
					if (pid != null) {
						showPost(tid, pid);
					} else {
						showTopic(tid);
					}
				} else {
					String fid = UriUtil.parseFidFromUri(uri);
					if (fid != null) {
						mViewMode = ViewMode.TOPIC_LIST;
						viewForum(fid);
					}
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 with result code 1 also closes this activity; every result still goes to
		// the superclass.
		if (1 == requestCode && 1 == resultCode) {
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("view_mode", mViewMode);
	}

	@Override
	public void showTopic(String tid) {
		if (tid != null) {
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.replace(R.id.content_pane, TopicViewFragment.newInstance(tid, false));
			// With TOPIC_LIST, back returns from the topic to the forum list; in TOPIC_VIEW the
			// topic just replaces the pane.
			if (mViewMode == ViewMode.TOPIC_LIST) {
				ft.addToBackStack(SHOW_TOPIC);
			}
			// commitAllowingStateLoss lets the replace go through even after onSaveInstanceState,
			// where commit would throw.
			ft.commitAllowingStateLoss();
		}
	}

	@Override
	public void showPost(String tid, String pid) {
		// Both ids are needed, and with either missing nothing is shown. Unlike showTopic, this
		// never adds to the back stack.
		if (tid != null && pid != null) {
			getFragmentManager().beginTransaction()
					.replace(R.id.content_pane, PostViewFragment.newInstance(tid, pid)).commitAllowingStateLoss();
		}
	}

	@Override
	public void viewForum(String fid) {
		if (fid != null) {
			// A lone forum id becomes a one-entry params map, e.g. fid 12 gives the map fid=12,
			// which the other overload turns into a forum display URI.
			Map<String, String> params = new HashMap<String, String>();
			params.put("fid", fid);
			viewForum(params);
		}
	}

	private void viewForum(Map<String, String> params) {
		// The URI is built from the forum display path held by ApiManager plus the given params,
		// and ForumViewFragment is created from it.
		Uri uri = UriUtil.buildUri(ApiManager.getInstance().getPath(Path.KEY_FORUM_DISPLAY), params);
		getFragmentManager().beginTransaction().replace(R.id.content_pane, ForumViewFragment.newInstance(uri))
				.commitAllowingStateLoss();
	}

	@Override
	protected void onStart() {
		super.onStart();
		try {
			// An IOException on read or write is only logged, and the activity carries on.
			UserCache.getInstance().readDefaultFile(this);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		try {
			UserCache.getInstance().writeDefaultFile(this);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onSwitchFromBackground() {
		initAdvPopWindow();
		showAdvPopWindow(mContainer);
	}
}
