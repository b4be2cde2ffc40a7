/*
 * Picks a compose screen from the launching intent's action and puts it in the content pane, then
 * asks for confirmation before the user leaves. onCreate builds the fragment only on a fresh
 * start. onBackPressed reads the same intent action to choose the wording of a give-up dialog, and
 * only a confirm in that dialog sets RESULT_CANCELED and runs the normal back handling. Topics,
 * topic replies, post replies and restored topic drafts use ComposeTopicPostFragment, while
 * feedback, whether started by action or by a view URI, uses ComposeFeedbackFragment.
 */
package com.miui.miuibbs.activity;

import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.miui.miuibbs.BuildConfig;
import com.miui.miuibbs.ComposeController;
import com.miui.miuibbs.ComposeFeedbackFragment;
import com.miui.miuibbs.ComposeTopicPostFragment;
import com.miui.miuibbs.R;
import com.miui.miuibbs.provider.TopicDraft;
import com.miui.miuibbs.util.UiUtil;
import com.miui.miuibbs.util.UriUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * This activity hosts the fragments for composing topics, replies and feedback.
 */
public class ComposeActivity extends ActionModeActivity implements
		ComposeController {
	private static final String TAG = "ComposeActivity";

	/**
	 * Intent actions that both onCreate and onBackPressed switch on; the intent must carry one of
	 * these, "restore_compose_topic" or ACTION_VIEW for any fragment to be shown.
	 */
	public static final String COMPOSE_TOPIC = "compose_topic";
	public static final String REPLY_TOPIC = "reply_topic";
	public static final String REPLY_POST = "reply_post";
	public static final String NEW_FEEDBACK = "new_feedback";

	@Override
	public String getTag() {
		return TAG;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A recreated activity keeps its restored fragment and what was typed in it.
		if (savedInstanceState != null) {
			return;
		}

		final Intent intent = getIntent();
		final String action = intent.getAction();
		// Stays null when no branch matches, such as an unknown action or a view URI without a
		// parsable forum id; then nothing is placed in the content pane.
		Fragment fm = null;

		// A new topic passes the forum id extra "fid", while reply_topic below passes the thread
		// id "tid" to the same two-argument factory, and the action passed with it is what
		// separates the two cases.
		if (COMPOSE_TOPIC.equals(action)) {
			// Setup fragment
			fm = ComposeTopicPostFragment.newInstance(action,
					intent.getStringExtra("fid"));
			// commitAllowingStateLoss lets the transaction go through even after the activity
			// state has been saved.
			getFragmentManager().beginTransaction()
					.replace(getContentPaneId(), fm).commitAllowingStateLoss();
		} else if (REPLY_TOPIC.equals(action)) {
			// Setup fragment
			fm = ComposeTopicPostFragment.newInstance(action,
					intent.getStringExtra("tid"));
			getFragmentManager().beginTransaction()
					.replace(getContentPaneId(), fm).commitAllowingStateLoss();
		} else if ("restore_compose_topic".equals(action)) {
			// A failed topic draft (the draft hint) comes back into the topic compose screen.
			TopicDraft draft = intent.getParcelableExtra("topic_draft");
			// The fragment is created as a plain COMPOSE_TOPIC with the draft's forum id, and the
			// draft itself is added to the fragment's arguments bundle so the fragment can read it
			// back.
			fm = ComposeTopicPostFragment.newInstance(COMPOSE_TOPIC, draft.getFid());
			fm.getArguments().putParcelable("topic_draft", draft);
			getFragmentManager().beginTransaction()
					.replace(getContentPaneId(), fm).commitAllowingStateLoss();
		} else if (NEW_FEEDBACK.equals(action)) {
			// The extra must be a serializable map of String to String; the cast is unchecked, so
			// other value types are not caught here.
			@SuppressWarnings("unchecked")
			Map<String, String> params = (Map<String, String>) intent
					.getSerializableExtra("compose_feedback_params");

			fm = ComposeFeedbackFragment.newInstance(params);

			getFragmentManager().beginTransaction()
					.replace(getContentPaneId(), fm).commitAllowingStateLoss();
		} else if (REPLY_POST.equals(action)) {
			// Replying to a single post uses the three-argument factory with the thread id, post
			// id and author extras.
			fm = ComposeTopicPostFragment.newInstance(
					intent.getStringExtra("tid"),
					intent.getStringExtra("pid"),
					intent.getStringExtra("author"));

			getFragmentManager().beginTransaction()
					.replace(getContentPaneId(), fm).commitAllowingStateLoss();
		} else if (Intent.ACTION_VIEW.equals(action)) {
			Uri uri = intent.getData();
			// Only view URIs with the configured authority are handled; the parsed forum id is
			// passed to the feedback fragment under "feedback_forum".
			if (BuildConfig.AUTHORITY_MIUI.equals(uri.getAuthority())) {
				String fid = UriUtil.parseFidFromUri(uri);
				if (fid != null) {
					Map<String, String> params = new HashMap<String, String>();
					params.put("feedback_forum", fid);

					fm = ComposeFeedbackFragment.newInstance(params);

					getFragmentManager().beginTransaction()
							.replace(getContentPaneId(), fm)
							.commitAllowingStateLoss();
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Both stay null for an action that none of the branches below lists.
		String content = null;
		String title = null;
		String action = getIntent().getAction();
		if (COMPOSE_TOPIC.equals(action)) {
			title = getString(R.string.ensure_give_up_title,
					getString(R.string.new_topic));
			content = getString(R.string.ensure_give_up_content,
					getString(R.string.topic));
		} else if (REPLY_TOPIC.equals(action) || REPLY_POST.equals(action)) {
			title = getString(R.string.ensure_give_up_title,
					getString(R.string.reply));
			content = getString(R.string.ensure_give_up_content,
					getString(R.string.label_reply));
		} else if (NEW_FEEDBACK.equals(action) || Intent.ACTION_VIEW.equals(action)) {
			title = getString(R.string.ensure_give_up_title,
					getString(R.string.feedback_fragment_title));
			content = getString(R.string.ensure_give_up_content,
					getString(R.string.feedback_fragment_title));
		}

		// Back handling runs only from inside this click listener, so pressing back first shows
		// the dialog and the screen stays open until the user confirms.
		UiUtil.showMessageDialog(this, title, content,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					setResult(RESULT_CANCELED);
					// Calls the superclass handler directly, because calling this.onBackPressed
					// would show the dialog again.
					ComposeActivity.super.onBackPressed();
				}
			});
	}

}
