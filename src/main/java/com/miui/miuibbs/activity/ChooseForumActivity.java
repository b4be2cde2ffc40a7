/*
 * Lets the user pick a forum by drilling down a tree of ForumNode items (group, optional brand,
 * then forum) shown in a grid, and then opens topic composition or feedback for that forum. A
 * loader supplies the root group array once. Item clicks advance the depth field and record the
 * chosen node, while clicks on the breadcrumb titles step back and clear deeper choices.
 * updateContent redraws the breadcrumbs, the grid contents and the submit button from depth and
 * the selected nodes, so each state change is followed by a call to it. A successful compose
 * result is passed back to the caller with the forum name added.
 */
package com.miui.miuibbs.activity;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.miui.miuibbs.R;
import com.miui.miuibbs.provider.ForumNode;
import com.miui.miuibbs.provider.utility.ForumNodeLoader;
import com.miui.miuibbs.util.ActionUtil;
import com.miui.miuibbs.utility.IntentExtra;

public class ChooseForumActivity extends SwipeBaseActivity
        implements LoaderManager.LoaderCallbacks<Object>, AdapterView.OnItemClickListener, View.OnClickListener {

    public static final String TAG = "ChooseForumActivity";
    public static final int FORUM_LOADER_ID = 0;

    /**
     * Navigation levels, kept in ascending order so that depth++ moves down exactly one level; a
     * group without brands skips from SHOW_GROUP (0) straight to SHOW_FORUM (2).
     */
    public static final int SHOW_GROUP = 0;
    public static final int SHOW_BRAND = 1;
    public static final int SHOW_FORUM = 2;
    public static final int CAN_SUBMIT = 3;

    private TextView mGroupTitle;
    private TextView mBrandTitle;
    private TextView mForumTitle;
    private GridView mForumNodeSelections;

    private Button button;

    private Uri mUri;
    private boolean mNeedRequest;
    private ForumNode[] mGroupArray;
    private ForumNode[] mBrandArray;
    private ForumNode[] mForumArray;

    private ForumNode mSelectedGroup;
    private ForumNode mSelectedBrand;
    private ForumNode mSelectedForum;
    
    private ForumAdapter forumAdapter;

    /**
     * Always holds one of SHOW_GROUP, SHOW_BRAND, SHOW_FORUM or CAN_SUBMIT, and drives both
     * updateContent and onItemClick.
     */
    private int depth;

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_forum);
        // Set before initView, so the CAN_SUBMIT check there sees SHOW_GROUP and leaves the grid
        // visible.
        depth = SHOW_GROUP;
        setLeftTitleStyle(R.string.choose_forum);
        initView();
        Intent intent = getIntent();
        mUri = intent.getParcelableExtra("db_uri");
        mNeedRequest = intent.getBooleanExtra("need_request", false);
        // The grid stays empty until onLoadFinished delivers the root group array.
        getLoaderManager().initLoader(FORUM_LOADER_ID, null, this);
    }

    private void initView() {
        mGroupTitle = (TextView) findViewById(R.id.group_pressed);
        mBrandTitle = (TextView) findViewById(R.id.brand_pressed);
        mForumTitle = (TextView) findViewById(R.id.forum_pressed);
        mForumNodeSelections = (GridView) findViewById(R.id.show_forums);
        button = (Button) findViewById(R.id.submit_button);
        // Starts disabled; updateContent enables it only once a forum is chosen (CAN_SUBMIT).
        button.setEnabled(false);
        
        forumAdapter = new ForumAdapter(this);
        mForumNodeSelections.setAdapter(forumAdapter);
        
        if (depth == CAN_SUBMIT) {
            mForumNodeSelections.setVisibility(View.GONE);
        }
        
        mGroupTitle.setOnClickListener(this);
        mBrandTitle.setOnClickListener(this);
        mForumTitle.setOnClickListener(this);
        button.setOnClickListener(this);
        mForumNodeSelections.setOnItemClickListener(this);
    }

    private void updateContent() {
        // Each breadcrumb is shown only while its level has a selection, so clearing a selection
        // hides its title.
        if (mSelectedGroup == null) {
            mGroupTitle.setVisibility(View.GONE);
        } else {
            mGroupTitle.setVisibility(View.VISIBLE);
            mGroupTitle.setText(mSelectedGroup.getName());
        }
        if (mSelectedBrand == null) {
            mBrandTitle.setVisibility(View.GONE);
        } else {
            mBrandTitle.setVisibility(View.VISIBLE);
            mBrandTitle.setText(mSelectedBrand.getName());
        }
        if (mSelectedForum == null) {
            mForumTitle.setVisibility(View.GONE);
        } else {
            mForumTitle.setVisibility(View.VISIBLE);
            mForumTitle.setText(mSelectedForum.getName());
        }
        
        // Refills the grid from the array for the current level; at SHOW_FORUM only the nodes kept
        // by filterAllowPost are shown, and at CAN_SUBMIT the grid stays empty and hidden.
        forumAdapter.clear();
        switch (depth) {
            case SHOW_GROUP:
                forumAdapter.addAll(mGroupArray);
                break;
            case SHOW_BRAND:
                forumAdapter.addAll(mBrandArray);
                break;
            case SHOW_FORUM:
                forumAdapter.addAll(ForumNode.filterAllowPost(mForumArray));
                break;
            case CAN_SUBMIT:
            default:
                // do nothing
                break;
        }
        
        // The grid and the submit button are exclusive: exactly at CAN_SUBMIT the grid is hidden
        // and the button becomes usable.
        boolean selectable = depth == CAN_SUBMIT;
        mForumNodeSelections.setVisibility(selectable ? View.GONE : View.VISIBLE);
        button.setEnabled(selectable);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        // compose topic
        case IntentExtra.REQUEST_COMPOSE_TOPIC:
            // The forum name is added to the compose result before it is forwarded; the activity
            // finishes whether or not composing succeeded.
            if (resultCode == RESULT_OK && mSelectedForum != null) {
                data.putExtra("forum", mSelectedForum.getName());
                setResult(RESULT_OK, data);
            }
            finish();
            break;
        // sign in
        case IntentExtra.REQUEST_SETIING_ACCOUNT:
            // After a successful sign-in the forum loader is started again; a cancelled sign-in
            // closes the chooser.
            if (resultCode == RESULT_OK) {
                getLoaderManager().initLoader(FORUM_LOADER_ID, null, this);
            } else {
                finish();
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);        
    }

    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {
        Loader<Object> tLoader = null;
        switch (id) {
        case FORUM_LOADER_ID:
            tLoader = new ForumNodeLoader(this);
            // The need_request intent extra is forwarded to the loader.
            if (mNeedRequest) {
                ((ForumNodeLoader)tLoader).setNeedRequest();
            }
            break;
        }
        return tLoader;
    }

    @Override
    public void onLoadFinished(Loader<Object> loader, Object data) {
        switch (loader.getId()) {
        case FORUM_LOADER_ID:
            // Only the first non-null result is taken, so a later delivery cannot reset a
            // navigation the user has already started.
            if (data != null && mGroupArray == null) {
                mGroupArray = (ForumNode[])data;
                updateContent();
            }
            break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Object> loader) {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.submit_button:
            if (mSelectedForum != null) {
                // Forums that ForumNode.isBugReport matches open the feedback composer; any other
                // forum opens ComposeActivity, whose result returns through onActivityResult with
                // REQUEST_COMPOSE_TOPIC.
                if (ForumNode.isBugReport(mForumArray, mSelectedForum.getFid())) {
                    ActionUtil.composeFeedback(this, mSelectedForum.getFid());
                } else {
                    startActivityForResult(new Intent(this, ComposeActivity.class).setAction("compose_topic").putExtra("fid", mSelectedForum.getFid()).putExtra("db_uri", mUri), IntentExtra.REQUEST_COMPOSE_TOPIC);
                }
            }
            break;
        // Breadcrumb clicks return to that level and clear its selection and every deeper one. The
        // loaded arrays are kept so the level can be shown again.
        case R.id.group_pressed:
            depth = SHOW_GROUP;
            mSelectedGroup = null;
            mSelectedBrand = null;
            mSelectedForum = null;
            updateContent();
            break;
        case R.id.brand_pressed:
            depth = SHOW_BRAND;
            mSelectedBrand = null;
            mSelectedForum = null;
            updateContent();
            break;
        case R.id.forum_pressed:
            depth = SHOW_FORUM;
            mSelectedForum = null;
            updateContent();
            break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The node is read from the adapter, so it matches whatever updateContent last put into
        // the grid.
        ForumNode curForum = (ForumNode) parent.getAdapter().getItem(position);
        switch (depth) {
        case SHOW_GROUP:
            // Example: at depth 0, a brand group moves to 1 and lists its children as brands. Any
            // other group moves to 2 and lists its children as forums, leaving mSelectedBrand null
            // so the brand title stays hidden.
            if (ForumNode.isBrand(curForum)) {
                depth++;
                mBrandArray = curForum.getChildren();
            } else {
                depth += 2;
                mForumArray = curForum.getChildren();
            }
            mSelectedGroup = curForum;
            break;
        case SHOW_BRAND:
            depth++;
            mSelectedBrand = curForum;
            mForumArray = curForum.getChildren();
            break;
        case SHOW_FORUM:
            // Choosing a forum moves from 2 to 3 (CAN_SUBMIT), which hides the grid and enables
            // the submit button.
            depth++;
            mSelectedForum = curForum;
            break;
        }
        updateContent();
    }
    
    /**
     * The layout resource is 0 because getView inflates forum_item itself rather than relying on
     * ArrayAdapter's default view.
     */
    private class ForumAdapter extends ArrayAdapter<ForumNode> {
        
        public ForumAdapter(Context context) {
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewGroup root;
            // A recycled convertView is reused when the grid supplies one; otherwise forum_item is
            // inflated, and only its text is rebound to the node name.
            root = (ViewGroup) (convertView != null ? convertView : LayoutInflater.from(
                    getContext()).inflate(
                    R.layout.forum_item, parent, false));
            ForumNode forum = getItem(position);
            TextView textView = (TextView) root.findViewById(R.id.forum_item);
            textView.setText(forum.getName());
            return root;
        }
    }
}
