/*
 * Hosts the compose screen for three actions, a new topic, a reply to a topic and a comment on a
 * post, chosen by the "action" string from arguments or saved state. The hosting activity must
 * implement ComposeController, which takes the title and the send and cancel listeners; those
 * clicks come back to onClick here. For a new topic a loader fetches the forum's topic types into
 * the spinner, and the selected entry is kept in mType. On send, the fields are checked, wrapped
 * in a draft object and passed to SyncService under an action string, and the activity finishes.
 * Picked or photographed images are inserted into the message as spans.
 */
package com.miui.miuibbs;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;

import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.miui.miuibbs.provider.ReplyDraft;
import com.miui.miuibbs.provider.TopicDraft;
import com.miui.miuibbs.provider.option.TopicType;
import com.miui.miuibbs.provider.utility.TopicTypeLoader;
import com.miui.miuibbs.util.ActionUtil;
import com.miui.miuibbs.util.CameraUtil;
import com.miui.miuibbs.util.ImageUtils;
import com.miui.miuibbs.util.PermissionUtil;
import com.miui.miuibbs.util.UiUtil;
import com.miui.miuibbs.util.UriUtil;
import com.miui.miuibbs.utility.IntentExtra;
import com.miui.miuibbs.widget.ComposeEditText;
import com.miui.miuibbs.widget.Spinner;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ComposeTopicPostFragment extends Fragment implements View.OnClickListener,
        LoaderManager.LoaderCallbacks<Object>, AdapterView.OnItemSelectedListener {
    private static final String TAG = ComposeTopicPostFragment.class.getSimpleName();

    /**
     * Loader id used both when starting the loader and when routing callbacks by loader.getId().
     */
    private static final int TOPIC_TYPE_LOADER = 0;

    /**
     * The hosting activity, cast in onCreate; the cast throws ClassCastException if the activity
     * does not implement ComposeController.
     */
    private ComposeController mController;

    /**
     * One of "compose_topic", "reply_topic" or "reply_post"; every branch below compares against
     * these strings, and it must be non-null because a switch on a null String throws
     * NullPointerException.
     */
    private String mAction;
    private String mFid;
    private String mTid;
    private String mPid;
    private String mAuthor;
    private Spinner mTypeSpinner;
    private TypeAdapter mTypeAdapter;
    /**
     * Current spinner entry; it stays null until onItemSelected runs.
     */
    private TopicType mType;
    private EditText mEditSubject;
    private ComposeEditText mEditMessage;
    private ImageButton mAttachImageButton;
    private ImageButton mAttachPhotoButton;

    /**
     * File handed to the camera by CameraUtil.takePhoto and read back in onActivityResult for
     * REQUEST_TAKE_PHOTO.
     */
    private File mTempCameraFile;

    /**
     * For "compose_topic", data is stored under "fid"; for any other action it goes under "tid".
     * When data is null or empty, only the action is set.
     */
    public static ComposeTopicPostFragment newInstance(String action, String data) {
        ComposeTopicPostFragment fragment = new ComposeTopicPostFragment();
        Bundle args = new Bundle();
        args.putString("action", action);
        if (!TextUtils.isEmpty(data)) {
            args.putString(action.equals("compose_topic") ? "fid" : "tid", data);
        }
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The tid and pid name the target post, the author fills the hint text, and the action is
     * fixed to "reply_post".
     */
    public static ComposeTopicPostFragment newInstance(String tid, String pid, String author) {
        ComposeTopicPostFragment fragment = new ComposeTopicPostFragment();
        Bundle args = new Bundle();
        args.putString("tid", tid);
        args.putString("pid", pid);
        args.putString("author", author);
        args.putString("action", "reply_post");
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes precedence over arguments, so a recreated fragment keeps the values it
        // wrote in onSaveInstanceState; both paths read the same keys for each action.
        if (savedInstanceState != null) {
            // recreating process from saved instance state
            mAction = savedInstanceState.getString("action");
            // Both ids are read because newInstance(action, data) stores data under only one of
            // them, leaving the other null; an unknown action leaves every id null.
            switch (mAction) {
                case "compose_topic":
                case "reply_topic":
                    mFid = savedInstanceState.getString("fid");
                    mTid = savedInstanceState.getString("tid");
                    break;
                case "reply_post":
                    mTid = savedInstanceState.getString("tid");
                    mPid = savedInstanceState.getString("pid");
                    mAuthor = savedInstanceState.getString("author");
                    break;
            }
        } else {
            // create from arguments
            Bundle args = getArguments();
            if (args != null) {
                mAction = args.getString("action");
                switch (mAction) {
                    case "compose_topic":
                    case "reply_topic":
                        mFid = args.getString("fid");
                        mTid = args.getString("tid");
                        break;
                    case "reply_post":
                        mTid = args.getString("tid");
                        mPid = args.getString("pid");
                        mAuthor = args.getString("author");
                        break;
                }
            }
        }
        mController = (ComposeController) getActivity();
        // Created before the views exist, so onActivityCreated can attach it and onLoadFinished
        // can fill it.
        mTypeAdapter = new TypeAdapter(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_compose_topic,
                container,
                false);

        // get views
        mTypeSpinner = (Spinner) root.findViewById(R.id.type);
        mEditSubject = (EditText) root.findViewById(R.id.subject);
        mEditMessage = (ComposeEditText) root.findViewById(R.id.message);

        mAttachImageButton = (ImageButton) root.findViewById(R.id.attach_image);
        mAttachImageButton.setOnClickListener(this);

        mAttachPhotoButton = (ImageButton) root.findViewById(R.id.attach_photo);
        mAttachPhotoButton.setOnClickListener(this);

        // a restored draft (ComposeActivity's "restore_compose_topic") fills the fields again
        TopicDraft draft = getArguments() == null ? null : (TopicDraft) getArguments().getParcelable("topic_draft");
        // The stored message is HTML; Html.fromHtml turns it back into a Spanned before it is
        // handed to the editor.
        if (draft != null) {
            mEditSubject.setText(draft.getSubject());
            mEditMessage.setSpanned(Html.fromHtml(draft.getMessage().toString()));
        }

        // hide views
        mTypeSpinner.setVisibility(View.GONE);
        // Replies have no subject, so only the message box is shown, without its background; a
        // post reply puts the author into its hint as a format argument.
        if (mAction.equals("reply_topic")) {
            mEditSubject.setVisibility(View.GONE);
            mEditMessage.setHint(R.string.reply_message_hint);
            mEditMessage.setBackground(null);
        } else if (mAction.equals("reply_post")) {
            mEditSubject.setVisibility(View.GONE);
            mEditMessage.setHint(getString(R.string.reply_post_hint, mAuthor));
            mEditMessage.setBackground(null);
        }
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // set controller properties
        mController.setTitle(mTid != null ? R.string.title_reply_topic : R.string.title_edit_topic);
        // This fragment listens to both controller buttons, and onClick tells them apart by view
        // id.
        mController.setPositiveButton(R.string.post, this);
        mController.setNegativeButton(this);

        // Only a new topic needs topic types; initLoader reuses an existing loader with the same
        // id instead of starting a new one.
        if (mAction.equals("compose_topic")) {
            mTypeSpinner.setAdapter(mTypeAdapter);
            mTypeSpinner.setOnItemSelectedListener(this);
            getLoaderManager().initLoader(TOPIC_TYPE_LOADER, null, this);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Every field is written regardless of action; onCreate reads back only the keys its
        // action uses.
        outState.putString("action", mAction);
        outState.putString("fid", mFid);
        outState.putString("tid", mTid);
        outState.putString("pid", mPid);
        outState.putString("author", mAuthor);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The statistics page start here is paired with the page end in onPause, tagged with the
        // class's simple name.
        MiStatInterface.recordPageStart(getActivity(), TAG);
    }

    @Override
    public void onPause() {
        super.onPause();
        MiStatInterface.recordPageEnd();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case IntentExtra.REQUEST_PICK_IMAGE:
                // The picker returns file paths in the "image_list" string array extra; each path
                // is loaded on its own and inserted when its load completes.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    List<String> imageList = data.getStringArrayListExtra("image_list");
                    if (imageList != null) {
                        for (String path : imageList)
                            loadUriImage(path);
                    }
                }
                break;

            case IntentExtra.REQUEST_TAKE_PHOTO:
                // The camera writes to the file chosen before launch, so the result intent is not
                // read; a null file means no photo was started.
                if (resultCode == Activity.RESULT_OK && mTempCameraFile != null) {
                    final String path = mTempCameraFile.getPath();
                    loadUriImage(path);
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void loadUriImage(final String path) {
        // Width and height both take the editor's image width dimension, so a 300 px dimension
        // requests a 300 by 300 bitmap.
        final int size = getResources().getDimensionPixelOffset(R.dimen.compose_edittext_image_width);

        ImageUtils.loadUriImage(getActivity(), path, size, size, new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                if (bitmap != null) {
                    // The span keeps a file Uri built from the path next to the decoded bitmap
                    // shown in the editor.
                    mEditMessage.insertUriImageSpan(bitmap, UriUtil.buildFileUri(path));
                }
            }
        });
    }

    /**
     * Replies need only a message; a new topic needs a valid type when types exist, a subject
     * accepted by UiUtil.ensureTextField with 3 and 80, and a message. The && chain stops at the
     * first failure, so only that check shows a toast, and an unknown action returns false.
     */
    private boolean ensureTopicField() {
        boolean pass = false;

        if (mAction.equals("reply_topic")
                || mAction.equals("reply_post")) {
            pass = ensureMessageField();
        } else if (mAction.equals("compose_topic")) {
            // An empty adapter means no types were loaded for the forum, so the type check is
            // skipped.
            if ((mTypeAdapter.isEmpty() || ensureFieldTopicType())
                    && UiUtil.ensureTextField(mEditSubject, R.string.subject_label, 3, 80)
                    && ensureMessageField()) {
                pass = true;
            }
        }

        return pass;
    }

    /**
     * Check message field
     * @return true for success
     */
    private boolean ensureMessageField() {
        boolean pass = false;
        // Zero or less reports an empty field, 1 or 2 reports the minimum error, and 3 or more
        // passes.
        int len = mEditMessage.getImageTextLength(3);
        if (len <= 0)
            UiUtil.showToast(getActivity(), getString(R.string.warning_field_empty, getString(R.string.message_label)));
        else if (len < 3)
            UiUtil.showToast(getActivity(), getString(R.string.min_error, getString(R.string.message_label)));
        else
            pass = true;
        return pass;
    }

    private boolean ensureFieldTopicType() {
        boolean pass = false;

        // Null means no selection event has arrived; id "-1" is the "all" entry that
        // onLoadFinished inserts at position 0, so choosing it is rejected.
        if(mType == null) {
            UiUtil.showToast(getActivity(),
                    getString(R.string.warning_field_empty, getString(R.string.topic_type_label)));
        } else if (mType.id.equals("-1")) {
            UiUtil.showToast(getActivity(),
                    getString(R.string.warning_field_invalid, getString(R.string.topic_type_label)));
        } else {
            pass = true;
        }
        return pass;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The controller's home area (android.R.id.home) cancels and its send button
            // (R.id.btnSend) posts.
            case android.R.id.home: {
                getActivity().setResult(Activity.RESULT_CANCELED);
                getActivity().onBackPressed();
                break;
            }
            case R.id.btnSend: {
                // A failed check has already shown its toast, so the click ends here and the
                // screen stays open.
                if (!ensureTopicField()) {
                    break;
                }
                // The subject text is sent even though its field is hidden for this action.
                if (mAction.equals("reply_topic")) {
                    ReplyDraft message = new ReplyDraft(
                            mEditSubject.getText().toString(), mEditMessage.getText());
                    message.setTid(mTid);
                    Intent i = new Intent(getActivity(), SyncService.class)
                            .setAction("post_reply")
                            .putExtra("message", message);
                    getActivity().startService(i);
                    getActivity().setResult(Activity.RESULT_OK);
                    getActivity().finish();
                } else if (mAction.equals("compose_topic")) {
                    // start post
                    TopicDraft message = new TopicDraft(
                            mEditSubject.getText().toString(), mEditMessage.getText(), mFid);
                    Intent i = new Intent(getActivity(), SyncService.class)
                            .setAction("post_topic")
                            .putExtra("message", message)
                            .putExtra("db_uri", (Uri) getActivity().getIntent().getParcelableExtra("db_uri"));
                    // The type id is attached only when types were offered; in that case
                    // ensureTopicField has already checked that mType is non-null and not "-1".
                    if (!mTypeAdapter.isEmpty()) {
                        message.setTypeId(mType.id);
                    }
                    getActivity().startService(i);
                    // The draft is also handed back to the caller in the result intent under
                    // "message".
                    getActivity().setResult(Activity.RESULT_OK, new Intent().putExtra("message", message));
                    getActivity().finish();
                } else if (mAction.equals("reply_post")) {
                    // A post comment has no subject, so null is passed, with tid and pid naming
                    // the target post.
                    ReplyDraft message = new ReplyDraft(null, mEditMessage.getText(), mTid, mPid);
                    Intent i = new Intent(getActivity(), SyncService.class)
                            .setAction("post_comment")
                            .putExtra("message", message);
                    getActivity().startService(i);
                    getActivity().setResult(Activity.RESULT_OK);
                    getActivity().finish();
                }
                break;
            }
            case R.id.attach_image:
                ActionUtil.pickImage(this);
                break;

            case R.id.attach_photo:
                // check camera permission
                boolean requesting = PermissionUtil.checkAndRequestPermission(
                        getActivity(), Manifest.permission.CAMERA, 1);
                // The camera starts only when the permission call returns false; a true result
                // takes no photo on this click.
                if (!requesting)
                    mTempCameraFile = CameraUtil.takePhoto(this, R.string.start_camera_failed);
                break;
        }
    }

    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case TOPIC_TYPE_LOADER:
                // Loads the topic types of the forum given by mFid; any other id yields null.
                return new TopicTypeLoader(getActivity(), mFid);
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onLoadFinished(Loader<Object> loader, Object data) {
        switch (loader.getId()) {
            case TOPIC_TYPE_LOADER: {
                // Clearing first means a reload replaces the list instead of adding to it.
                mTypeAdapter.clear();
                List<TopicType> types = (List<TopicType>) data;
                if (data != null && types.size() > 0) {
                    mTypeSpinner.setVisibility(View.VISIBLE);
                    // Copied before the insert, so the loader's list is left as it was; types [A,
                    // B] become [all, A, B] in the adapter.
                    types = new ArrayList<>(types);
                    types.add(0, new TopicType("-1", getString(R.string.all)));
                    mTypeAdapter.addAll(types);
                } else {
                    mTypeSpinner.setVisibility(View.GONE);
                }
                break;
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Object> loader) {
        // do nothing
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Reads the item from the spinner's own adapter, which is mTypeAdapter for compose_topic.
        mType = (TopicType) parent.getAdapter().getItem(position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // do nothing
    }

    /**
     * Passes 0 as the layout resource and inflates its own row layout in getView, labelling each
     * row with TopicType.toString().
     */
    private static class TypeAdapter extends ArrayAdapter<TopicType> {

        public TypeAdapter(Context context) {
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when one is supplied and inflates a new one only otherwise.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext())
                        .inflate(R.layout.bbs_spinner_list_item, parent, false);
            }

            TopicType item = getItem(position);
            UiUtil.findTextViewById(convertView, R.id.spinner_list_text).setText(item.toString());
            return convertView;
        }
    }
}
