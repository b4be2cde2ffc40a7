/*
 * Builds the whole screen in code: a message list that fills the free height, an empty-state text,
 * and an input bar with a send button. onCreate reads the arguments, takes the application's
 * shared request queue and creates the adapter. onActivityCreated sets the title to the other
 * user's name and reads the account cookie on a background thread; the first fetch runs only once
 * that cookie is in mCookie. Both fetchMessages and sendMessage send mCookie through
 * CookieRequest, and every callback checks isAdded before touching views, because a response can
 * arrive after the fragment has left its activity.
 */
package com.miui.miuibbs;

import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.miui.miuibbs.activity.AppCompatBaseActivity;
import com.miui.miuibbs.api.ApiManager;
import com.miui.miuibbs.api.BizResult;
import com.miui.miuibbs.api.Path;
import com.miui.miuibbs.provider.PrivateMessage;
import com.miui.miuibbs.provider.utility.CookieRequest;
import com.miui.miuibbs.util.BBSMiStatInterface;
import com.miui.miuibbs.util.FormatUtil;
import com.miui.miuibbs.util.LogUtils;
import com.miui.miuibbs.util.UiUtil;
import com.miui.miuibbs.util.UriUtil;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.Map;

/**
 * The private message thread with one user: lists the messages from Path1/PRIVATE_MESSAGE_LIST
 * and sends new ones through Path1/SEND_PRIVATE_MESSAGE, then reloads the thread.
 */
public class MyPrivateMessageFragment extends Fragment {
    /**
     * Used as the page name for BBSMiStatInterface and as the tag in LogUtils.errorReport.
     */
    public static final String TAG = MyPrivateMessageFragment.class.getSimpleName();

    /**
     * newInstance writes these argument keys and onCreate reads them back, so the two must stay in
     * step.
     */
    private static final String ARG_TO_UID = "toUid";
    private static final String ARG_TO_USERNAME = "toUsername";

    private String mToUid;
    private String mToUsername;
    /**
     * Null until the background task in onActivityCreated delivers it; it is set on the main
     * thread in onPostExecute.
     */
    private Map<String, String> mCookie;
    private RequestQueue mQueue;

    private ListView mListView;
    private EditText mEditText;
    private Button mSendButton;
    /**
     * Created in onCreate rather than onCreateView, so the same adapter and its messages are
     * reattached if only the view is rebuilt.
     */
    private PrivateMessageAdapter mAdapter;

    /**
     * Use this factory instead of the constructor: onCreate calls getArguments().getString, which
     * needs the Bundle set here.
     */
    public static MyPrivateMessageFragment newInstance(String toUid, String toUsername) {
        MyPrivateMessageFragment fragment = new MyPrivateMessageFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TO_UID, toUid);
        args.putString(ARG_TO_USERNAME, toUsername);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mToUid = getArguments().getString(ARG_TO_UID);
        mToUsername = getArguments().getString(ARG_TO_USERNAME);
        // Takes the queue owned by BbsApplication instead of creating one, so this screen's
        // requests share the app-wide queue.
        mQueue = ((BbsApplication) getActivity().getApplicationContext()).getQueue();
        mAdapter = new PrivateMessageAdapter(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getActivity();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);

        mListView = new ListView(context);
        mListView.setAdapter(mAdapter);
        // Height 0 with weight 1 makes the list take whatever height the input bar leaves free.
        root.addView(mListView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        TextView emptyView = new TextView(context);
        emptyView.setText(R.string.my_message_empty_hint);
        root.addView(emptyView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // ListView switches the visibility between itself and emptyView according to the adapter's
        // count, so the hint shows while no messages are loaded.
        mListView.setEmptyView(emptyView);

        LinearLayout inputBar = new LinearLayout(context);
        mEditText = new EditText(context);
        mEditText.setHint(R.string.reply_message_hint);
        inputBar.addView(mEditText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        mSendButton = new Button(context);
        mSendButton.setText(R.string.reply);
        // The click only calls sendMessage; the blank-text check and the guard against double
        // sends live there.
        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });
        inputBar.addView(mSendButton);
        root.addView(inputBar);
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((AppCompatBaseActivity) getActivity()).setLeftTitleStyle(mToUsername);
        // The cookie is read off the main thread; the thread loads once it is there.
        new AsyncTask<Void, Void, Map<String, String>>() {
            @Override
            protected Map<String, String> doInBackground(Void... params) {
                return BbsAccountManager.getInstance(getActivity()).getAccountCookie();
            }

            @Override
            protected void onPostExecute(Map<String, String> cookie) {
                // If the fragment was removed while the cookie was being read, the result is
                // dropped and nothing is fetched.
                if (isAdded()) {
                    mCookie = cookie;
                    fetchMessages();
                }
            }
        }.execute();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with recordPageEnd in onPause, so every resume opens a span that the next pause
        // closes.
        BBSMiStatInterface.recordPageStart(getActivity(), TAG);
    }

    @Override
    public void onPause() {
        super.onPause();
        BBSMiStatInterface.recordPageEnd();
    }

    private void fetchMessages() {
        // The list path comes from ApiManager and the other user's id is added as the touid query
        // parameter.
        final String url = UriUtil.buildUri(ApiManager.getInstance().getPath(Path.KEY_PRIVATE_MESSAGE_LIST),
                UriUtil.queryBuilder().put("touid", mToUid).build()).toString();
        mQueue.add(new CookieRequest(url, mCookie, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // An empty body leaves the current list as it is instead of clearing it.
                if (!isAdded() || TextUtils.isEmpty(response)) {
                    return;
                }
                try {
                    JSONArray array = new JSONArray(response);
                    // Clearing first makes each fetch replace the thread rather than append to it,
                    // which is what lets sendMessage simply call fetchMessages again.
                    mAdapter.clear();
                    for (int i = 0; i < array.length(); i++) {
                        // One PrivateMessage per array element, kept in the order the server sent
                        // them.
                        mAdapter.add(new PrivateMessage(array.getJSONObject(i)));
                    }
                    // The newest message is at the bottom.
                    mListView.setSelection(mAdapter.getCount() - 1);
                } catch (JSONException e) {
                    // Parse failures are only logged, with the URL and the raw response; the user
                    // sees no message.
                    LogUtils.errorReport(TAG, url, null, null, response);
                }
            }
        }, null));
    }

    private void sendMessage() {
        // The text is sent as typed; trim is used only for the blank test, so "   " sends nothing,
        // while " hi " is sent with its spaces.
        final String message = mEditText.getText().toString();
        if (TextUtils.isEmpty(message.trim())) {
            return;
        }
        // Stays disabled until the response or error listener runs, so a second tap cannot post
        // the same text while a request is pending.
        mSendButton.setEnabled(false);
        // Both values go as the POST parameters of the request, the recipient under touid and the
        // text under message.
        Map<String, String> params = UriUtil.queryBuilder()
                .put("touid", mToUid)
                .put("message", message)
                .build();
        mQueue.add(new CookieRequest(Request.Method.POST,
                UriUtil.buildUri(ApiManager.getInstance().getPath(Path.KEY_SEND_PRIVATE_MESSAGE)).toString(),
                params, mCookie, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (!isAdded()) {
                    return;
                }
                // Re-enabled before parsing, so a body that fails to parse does not leave the
                // button stuck disabled.
                mSendButton.setEnabled(true);
                try {
                    BizResult bizResult = new Gson().fromJson(response, BizResult.class);
                    // An empty response parses to null and counts as a failure.
                    if (bizResult != null && bizResult.isSuccess()) {
                        // The input is cleared only on success; on failure the text stays so the
                        // user can send it again.
                        mEditText.setText(null);
                        // Reloads the whole thread rather than adding the sent message locally, so
                        // the list shows exactly what the server stored.
                        fetchMessages();
                    } else {
                        // The server's description fills the post_fail text; when the body parsed
                        // to null, an empty string is used instead.
                        UiUtil.showToast(getString(R.string.post_fail, bizResult == null ? "" : bizResult.getDesc()));
                    }
                } catch (JsonSyntaxException e) {
                    // Malformed JSON is logged only: no toast appears, and the typed text stays in
                    // the box.
                    LogUtils.errorReport(TAG, "MyPrivateMessageFragment.sendMessage", null, null, response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (isAdded()) {
                    mSendButton.setEnabled(true);
                    // Network or HTTP failures show post_fail with the fixed text "HTTP ERROR" in
                    // place of a server description.
                    UiUtil.showToast(getString(R.string.post_fail, "HTTP ERROR"));
                }
            }
        }));
    }

    /**
     * Rows reuse the conversation list item layout, with its conversation label hidden.
     */
    private static class PrivateMessageAdapter extends ArrayAdapter<PrivateMessage> {

        public PrivateMessageAdapter(Context context) {
            // Resource 0 is passed because getView inflates its own layout and never calls
            // super.getView.
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.private_conversation_list_item, parent, false);
                // Hidden only when a row is first inflated; a recycled convertView already has the
                // label gone.
                view.findViewById(R.id.conversation_label).setVisibility(View.GONE);
            }
            PrivateMessage message = getItem(position);
            UiUtil.findTextViewById(view, R.id.dateline).setText(
                    FormatUtil.formateRelativeTime(getContext(), message.dateline));
            UiUtil.findTextViewById(view, R.id.author).setText(message.msgfrom);
            // The result of parseTagLink is shown through toString, as plain text.
            UiUtil.findTextViewById(view, R.id.message).setText(UriUtil.parseTagLink(message.message).toString());
            // The avatar is loaded by the sender's id, msgfromid.
            UiUtil.loadUserAvater((ImageView) view.findViewById(R.id.author_avatar), message.msgfromid);
            return view;
        }
    }
}
