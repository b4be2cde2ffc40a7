/*
 * Collects a feedback report (a subject, a description, a set of spinner choices, up to four
 * screenshots and an optional log upload) and hands it to SyncService as a FeedbackDraft before
 * finishing the activity. Two loaders fill one adapter per Selections constant, and onLoadFinished
 * records each spinner's default index in initSelections. initSelections() applies those defaults
 * once the stubbed selection panel exists, tracked by two flags that survive recreation. Sending
 * runs onClick, then clickBtnSend, then a confirmation dialog, then postFeedback, which validates
 * with ensureFeedbackField and builds the options JSON with formatFeedbackOption.
 */
package com.miui.miuibbs;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;

import com.miui.bbs.view.FeedbackOptionsAdapter;
import com.miui.miuibbs.business.manager.PrivateManager;
import com.miui.miuibbs.provider.FeedbackDraft;
import com.miui.miuibbs.provider.ForumNode;
import com.miui.miuibbs.provider.option.FeedbackOption;
import com.miui.miuibbs.provider.option.FeedbackSelectOption;
import com.miui.miuibbs.provider.option.PhoneModelOption;
import com.miui.miuibbs.provider.option.StageOption;
import com.miui.miuibbs.provider.option.VersionOption;
import com.miui.miuibbs.provider.utility.FeedbackOptionLoader;
import com.miui.miuibbs.provider.utility.FileCacheLoader;
import com.miui.miuibbs.provider.utility.ForumNodeLoader;
import com.miui.miuibbs.receiver.BbsReceiver;
import com.miui.miuibbs.ui.utility.ImageItem;
import com.miui.miuibbs.util.ActionUtil;
import com.miui.miuibbs.util.BBSMiStatInterface;
import com.miui.miuibbs.util.Build;
import com.miui.miuibbs.util.NetWorkStatusManager;
import com.miui.miuibbs.util.PermissionUtil;
import com.miui.miuibbs.util.UiUtil;
import com.miui.miuibbs.utility.IntentExtra;
import com.miui.miuibbs.utility.ListEntry;
import com.miui.miuibbs.utility.Util;
import com.miui.miuibbs.widget.FeedbackAttachmentContainer;
import com.miui.miuibbs.widget.Spinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One onClick serves both the controller's title-bar buttons and the fragment's own views,
 * dispatching on view id; the loader callbacks serve both loaders, dispatching on loader id.
 */
public class ComposeFeedbackFragment extends Fragment implements View.OnClickListener,
        LoaderManager.LoaderCallbacks<Object> {

    public static final String TAG = ComposeFeedbackFragment.class.getSimpleName();
    public static final String FORUM_SELECTION_INITED = "forum_selection_inited";
    public static final String OPTION_SELECTION_INITED = "option_selection_inited";

    /**
     * Loader ids shared by onActivityCreated, onCreateLoader and onLoadFinished.
     */
    private static final int FEEDBACK_OPTION_LOADER = 0;
    private static final int FORUM_LOADER_ID = 1;

    /**
     * The host activity itself, cast in onCreate; a host that does not implement ComposeController
     * fails there with a ClassCastException.
     */
    private ComposeController mController;

    /**
     * The defaults are applied at most once per flag. Both flags are saved in onSaveInstanceState
     * so a recreated fragment does not reapply them.
     */
    private boolean mForumSelectionInited;
    private boolean mOptionsInited;

    private EditText mSubject;
    private EditText mDescription;
    private View mFeedbackSelectionLabel;
    private ViewStub mFeedbackSelectionStub;
    private View mFeedbackSelection;
    private ImageButton mAttachScreenshot;
    private FeedbackAttachmentContainer mScreenshotContainer;
    private CheckBox mAgreeUploadLog;
    /**
     * Recomputed with the same expression in onCreateView; it gates both the checkbox visibility
     * and the need_bugreport extra.
     */
    private boolean mLogAvailable = Build.VERSION.MIUI_INT >= 5;

    private Map<Integer, FeedbackOption> mOptionMap;
    /**
     * One adapter per Selections constant, indexed by ordinal and created in onCreate, so loaders
     * can fill them before any spinner exists.
     */
    private FeedbackOptionsAdapter[] mSpinnerAdapters = new FeedbackOptionsAdapter[Selections
            .values().length];
    /**
     * Spinners stay null until inflateFeedbackSelection binds them. initSelections below is a
     * literal of six entries, so it must grow with these arrays if a constant is added.
     */
    private Spinner[] mSpinners = new Spinner[Selections.values().length];
    // -1 marks a selection whose data has not been loaded yet
    private int[] initSelections = new int[] {
            -1, -1, -1, -1, -1, -1
    };
    /**
     * Set only by newInstance. On the English channel the forum default is looked up by
     * mInitTypeId, otherwise by mInitForumId.
     */
    private String mInitForumId;
    private String mInitTypeId;


    /**
     * Map.get yields null for an absent key, so either preset id may be null.
     */
    public static ComposeFeedbackFragment newInstance(Map<String, String> params) {
        ComposeFeedbackFragment f = new ComposeFeedbackFragment();
        f.mInitForumId = params.get("feedback_forum");
        f.mInitTypeId = params.get("feedback_forum_typeid");
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mController = (ComposeController) getActivity();

        // Adapters exist before initLoader runs in onActivityCreated, so onLoadFinished can always
        // clear and refill them.
        for (int i = 0; i < mSpinnerAdapters.length; i++) {
            mSpinnerAdapters[i] = new FeedbackOptionsAdapter(getActivity(), R.layout.bbs_spinner_list_item);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_compose_feedback, container, false);
        mSubject = (EditText) v.findViewById(R.id.subject);
        mDescription = (EditText) v.findViewById(R.id.description);
        mFeedbackSelectionLabel = v.findViewById(R.id.other_feedback_selection_label);
        mFeedbackSelectionLabel.setOnClickListener(this);
        mFeedbackSelectionStub = (ViewStub) v.findViewById(R.id.other_selection_option);
        mScreenshotContainer = (FeedbackAttachmentContainer) v
                .findViewById(R.id.screenshot_container);
        // The attach button lives inside the attachment container, so it is looked up there rather
        // than in the root view.
        mAttachScreenshot = (ImageButton) mScreenshotContainer
                .findViewById(R.id.attach_screenshot);
        mAttachScreenshot.setOnClickListener(this);
        mAgreeUploadLog = (CheckBox) v.findViewById(android.R.id.checkbox);
        mLogAvailable = Build.VERSION.MIUI_INT >= 5;
        // Below MIUI version 5 the log checkbox is hidden and the log flag stays false.
        mAgreeUploadLog.setVisibility(!mLogAvailable ? View.GONE : View.VISIBLE);
        boolean hasPermission = PermissionUtil.checkPermission(getActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The box starts ticked only when storage write permission is already held.
        mAgreeUploadLog.setChecked(hasPermission);
        // Ticking the box requests the permission with request code 3, which
        // onRequestPermissionsResult handles; unticking requests nothing.
        mAgreeUploadLog.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    PermissionUtil.checkAndRequestPermission(ComposeFeedbackFragment.this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE, 3);
                }
            }
        });
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The positive and negative buttons report clicks to this fragment, where onClick handles
        // them by view id.
        mController.setLeftTitle(R.string.title_new_feedback);
        mController.setPositiveButton(R.string.vote_submit, this);
        mController.setNegativeButton(this);

        // Restored flags stop saved defaults from overwriting choices on recreation.
        if (savedInstanceState != null) {
            mForumSelectionInited = savedInstanceState.getBoolean(FORUM_SELECTION_INITED, false);
            mOptionsInited = savedInstanceState.getBoolean(OPTION_SELECTION_INITED, false);
        }

        // After a configuration change initLoader reattaches to existing loaders, and their last
        // result is delivered again to onLoadFinished.
        getLoaderManager().initLoader(FEEDBACK_OPTION_LOADER, null, this);
        getLoaderManager().initLoader(FORUM_LOADER_ID, null, this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 3, from the log checkbox, is handled; on denial a toast names the
        // storage permission.
        switch (requestCode) {
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Granted: the box stays ticked; the report is sent with the send button.
                } else {
                    String permission = getString(R.string.permission_display_storage);
                    UiUtil.showToast(getString(R.string.permission_denied, permission));
                }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean(FORUM_SELECTION_INITED, mForumSelectionInited);
        outState.putBoolean(OPTION_SELECTION_INITED, mOptionsInited);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with recordPageEnd in onPause so each visible period is recorded.
        BBSMiStatInterface.recordPageStart(getActivity(), TAG);
    }

    @Override
    public void onPause() {
        super.onPause();
        BBSMiStatInterface.recordPageEnd();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                break;
            case R.id.btnSend:
                clickBtnSend();
                break;
            case R.id.other_feedback_selection_label:
                inflateFeedbackSelection();
                break;
            case R.id.attach_screenshot:
                // Screenshots are capped at four: with one attached the picker may return three
                // more, and with four it is asked for zero.
                int selectCount = 4
                        - mScreenshotContainer.getAttachmentUris().size();
                ActionUtil.pickImage(this, selectCount);
                break;
        }
    }

    private void clickBtnSend() {
        // Checks run in order (network first, then whether a log is being built); only when both
        // pass does the confirmation dialog appear, and postFeedback runs only from its callback.
        if (NetWorkStatusManager.getInstance(getActivity()).isNotNetworkConnected()) {
            UiUtil.showToast(R.string.net_work_error);
        } else if (BbsReceiver.mIsBuildingLog) {
            UiUtil.showToast(R.string.is_sending_log);
        } else {
            PrivateManager.showFeedBackDialog(getActivity(), new PrivateManager.OnSendFeedbackListener() {

                @Override
                public void onSendFeedback() {
                    postFeedback();
                }
            });
        }
    }

    private void postFeedback() {
        // Nothing is sent and the activity stays open when any field or enabled spinner fails
        // validation.
        if (ensureFeedbackField()) {
            String subject = mSubject.getText().toString().trim();
            JSONObject options = formatFeedbackOption();
            ArrayList<Uri> attachmentUris = mScreenshotContainer.getAttachmentUris();

            String selectedForum = "-1";
            // The Forum choice is required above, so it is sent also when no typeid was preset.
            {
                // The spinner position is resolved through getSpinnerSelection with the loaded
                // default, and the adapter entry at that position carries the ForumNode whose fid
                // is sent.
                int sp = Selections.Forum.ordinal();
                int index = UiUtil.getSpinnerSelection(mSpinners[sp], initSelections[sp]);
                ListEntry e = (ListEntry) mSpinnerAdapters[sp]
                        .getItem(index);
                ForumNode forum = (ForumNode) e.object;
                selectedForum = forum.getFid();
            }

            FeedbackDraft feedbackDraft;
            // Outside the English channel the chosen forum is the draft's target. On the English
            // channel the draft targets FID_BUG_REPORT and the chosen forum is passed as a
            // separate argument.
            if (!Util.isEnglishChannel()) {
                feedbackDraft = new FeedbackDraft(selectedForum, subject, options.toString(),
                        attachmentUris.toArray(new Uri[attachmentUris.size()]));
            } else {
                feedbackDraft = new FeedbackDraft(ForumNode.FID_BUG_REPORT, selectedForum,
                        subject, options.toString(),
                        attachmentUris.toArray(new Uri[attachmentUris.size()]));
            }
            // The service receives the draft as JSON. need_bugreport is true only when logs are
            // available and the box is ticked.
            getActivity().startService(new Intent(getActivity(), SyncService.class)
                    .setAction("post_feedback")
                    .putExtra("feedback_draft", feedbackDraft.toJson())
                    .putExtra("need_bugreport", mLogAvailable && mAgreeUploadLog.isChecked()));

            // The activity closes right after the service starts, so the upload does not depend on
            // this screen.
            getActivity().finish();
        }
    }

    /**
     * The stub inflates at most once: the label is hidden and every Selections row gets its
     * spinner bound to its adapter. Disabled rows such as Region outside the English channel are
     * set to GONE, but they still get a spinner. Defaults are then reapplied on every call.
     */
    private void inflateFeedbackSelection() {
        if (mFeedbackSelection == null) {
            mFeedbackSelectionLabel.setVisibility(View.GONE);
            mFeedbackSelection = mFeedbackSelectionStub.inflate();

            for (Selections s : Selections.values()) {
                int i = s.ordinal();
                View v = mFeedbackSelection.findViewById(s.id);
                mSpinners[i] = (Spinner) v.findViewById(R.id.spinner);
                mSpinners[i].setAdapter(mSpinnerAdapters[i]);
                v.setVisibility(s.enabled ? View.VISIBLE : View.GONE);
            }
        }

        initSelections();
    }

    /**
     * The options flag is set true up front and reset if any enabled option still has -1, so a
     * later call retries all of them. For example, if Stage is loaded but Version is not, Stage is
     * set now and set again once Version arrives. Forum is tracked separately because it comes
     * from the other loader.
     */
    private void initSelections() {
        if (!mOptionsInited) {
            mOptionsInited = true;
            for (Selections s : Selections.values()) {
                int i = s.ordinal();
                if (s.isOption() && s.enabled) {
                    if (initSelections[i] != -1) {
                        mSpinners[i].setSelection(initSelections[i]);
                    } else {
                        mOptionsInited = false;
                    }
                }
            }
        }

        if (!mForumSelectionInited) {
            int sp = Selections.Forum.ordinal();
            if (initSelections[sp] != -1) {
                mSpinners[sp].setSelection(initSelections[sp]);
                mForumSelectionInited = true;
            }
        }
    }

    /**
     * The subject must pass a 3 to 80 length check, and the description a check with minimum 3 and
     * -1 as the second bound. Enabled spinners are then checked in enum order, and the first
     * failure returns false, passing the row's label resource for the message.
     */
    private boolean ensureFeedbackField() {
        boolean result = UiUtil.ensureTextField(mSubject, R.string.feedback_subject_label,
                3, 80) && UiUtil.ensureTextField(mDescription,
                R.string.feedback_description_label, 3, -1);

        if (result) {
            for (Selections s : Selections.values()) {
                if (s.enabled) {
                    if (!UiUtil.ensureSpinner(getActivity(), mSpinners[s.ordinal()],
                            initSelections[s.ordinal()], s.name)) {
                        return false;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns true only when both fields are empty; the text is not trimmed, so whitespace counts
     * as content.
     */
    public boolean isFeedbackEmpty() {
        return TextUtils.isEmpty(mSubject.getText())
                && TextUtils.isEmpty(mDescription.getText());
    }

    /**
     * Each enabled option (every constant except Forum) is written as its numeric key in string
     * form, mapped to the chosen item's key. The trimmed description and a fixed retest text
     * follow. A JSONException is printed and the entries put so far are still returned.
     */
    private JSONObject formatFeedbackOption() {
        JSONObject json = new JSONObject();
        try {
            for (Selections s : Selections.values()) {
                if (s.enabled && s.isOption()) {
                    int i = s.ordinal();
                    int index = UiUtil.getSpinnerSelection(mSpinners[i], initSelections[i]);
                    ListEntry e = (ListEntry) mSpinnerAdapters[i]
                            .getItem(index);
                    FeedbackSelectOption.Item selectOptions = (FeedbackSelectOption.Item) e.object;
                    json.put(String.valueOf(s.key), selectOptions.key);
                }
            }
            String description = mDescription.getText().toString().trim();
            json.put(String.valueOf(FeedbackOption.BUG_DESCRIPTION), description);
            json.put(String.valueOf(FeedbackOption.BUG_RETEST), getString(R.string.nothing));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case IntentExtra.REQUEST_PICK_IMAGE:
                // The picker returns the chosen files' paths.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    for (String path : data.getStringArrayListExtra("image_list")) {
                        mScreenshotContainer.addAttachment(new ImageItem(path));
                    }
                }
                break;
            // Attachments are cleared before the result is checked, so only the images returned
            // with RESULT_OK remain.
            case IntentExtra.VIEW_IMAGE_LIST:
                mScreenshotContainer.removeAllAttachment();
                handleResult(resultCode, data);
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void handleResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && data != null) {
            List<ImageItem> images = data
                    .getParcelableArrayListExtra("image_list");

            for (ImageItem imageItem : images) {
                mScreenshotContainer.addAttachment(imageItem);
            }
        }
    }

    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {
        // An unknown id falls through and returns null.
        FileCacheLoader fcl = null;
        switch (id) {
            case FEEDBACK_OPTION_LOADER:
                fcl = new FeedbackOptionLoader(getActivity());
                break;
            case FORUM_LOADER_ID:
                fcl = new ForumNodeLoader(getActivity());
                break;
        }
        return fcl;
    }

    @Override
    public void onLoadFinished(Loader<Object> loader, Object data) {
        switch (loader.getId()) {
            case FEEDBACK_OPTION_LOADER:
                if (data != null) {
                    mOptionMap = (Map<Integer, FeedbackOption>) data;
                    if (mOptionMap.containsKey(69)) {
                        PhoneModelOption option = (PhoneModelOption) mOptionMap
                                .get(69);
                        List<ListEntry> optionEntry = new ArrayList<ListEntry>();
                        optionEntry.add(ListEntry.EMPTY);
                        optionEntry.addAll(ListEntry.asList(option.items));

                        mSpinnerAdapters[Selections.Module.ordinal()].clear();
                        mSpinnerAdapters[Selections.Module.ordinal()].addAll(optionEntry);
                        initSelections[Selections.Module.ordinal()] = option.indexOfModel() + 1;
                    }
                    if (mOptionMap.containsKey(70)) {
                        VersionOption option = (VersionOption) mOptionMap
                                .get(70);
                        List<ListEntry> optionEntry = new ArrayList<ListEntry>();
                        optionEntry.add(ListEntry.EMPTY);
                        optionEntry.addAll(ListEntry.asList(option.items));

                        mSpinnerAdapters[Selections.Version.ordinal()].clear();
                        mSpinnerAdapters[Selections.Version.ordinal()].addAll(optionEntry);
                        initSelections[Selections.Version.ordinal()] = option.indexOfVersion() + 1;
                    }
                    if (mOptionMap.containsKey(FeedbackOption.STAGE)) {
                        StageOption option = (StageOption) mOptionMap
                                .get(FeedbackOption.STAGE);
                        List<ListEntry> optionEntry = new ArrayList<ListEntry>();
                        optionEntry.add(ListEntry.EMPTY);
                        optionEntry.addAll(ListEntry.asList(option.items));

                        mSpinnerAdapters[Selections.Stage.ordinal()].clear();
                        mSpinnerAdapters[Selections.Stage.ordinal()].addAll(optionEntry);
                        initSelections[Selections.Stage.ordinal()] = option.indexOfStage() + 1;
                    }
                    if (mOptionMap.containsKey(FeedbackOption.PROBABILITY)) {
                        FeedbackSelectOption option = (FeedbackSelectOption) mOptionMap
                                .get(FeedbackOption.PROBABILITY);
                        List<ListEntry> optionEntry = new ArrayList<ListEntry>();
                        optionEntry.add(ListEntry.EMPTY);
                        optionEntry.addAll(ListEntry.asList(option.items));

                        mSpinnerAdapters[Selections.Probability.ordinal()].clear();
                        mSpinnerAdapters[Selections.Probability.ordinal()].addAll(optionEntry);
                        // The Probability default is the item whose key is "10", shifted by one
                        // for the empty entry.
                        initSelections[Selections.Probability.ordinal()] = option.findIndexByKey(
                                "10") + 1;
                    }
                    if (mOptionMap.containsKey(FeedbackOption.REGION)) {
                        FeedbackSelectOption option = (FeedbackSelectOption) mOptionMap
                                .get(FeedbackOption.REGION);
                        List<ListEntry> optionEntry = new ArrayList<ListEntry>();
                        optionEntry.add(ListEntry.EMPTY);
                        optionEntry.addAll(ListEntry.asList(option.items));

                        mSpinnerAdapters[Selections.Region.ordinal()].clear();
                        mSpinnerAdapters[Selections.Region.ordinal()].addAll(optionEntry);

                        initSelections[Selections.Region.ordinal()] = 0;
                    }
                    // Option data always leaves the panel expanded: it is inflated now if not yet
                    // shown, which also applies the defaults.
                    if (mFeedbackSelection != null) {
                        initSelections();
                    } else {
                        inflateFeedbackSelection();
                    }
                }
                break;
            case FORUM_LOADER_ID:
                if (data != null) {
                    ForumNode[] forums = (ForumNode[]) data;
                    // Only the children of the FID_BUG_REPORT node become forum choices, after an
                    // empty first entry.
                    ForumNode bugReport = ForumNode.findById(forums, ForumNode.FID_BUG_REPORT);
                    if (bugReport != null && bugReport.getChildren() != null) {

                        List<ForumNode> feedbackForums = Arrays.asList(bugReport.getChildren());
                        List<ListEntry> optionEntry = new ArrayList<ListEntry>();
                        optionEntry.add(ListEntry.EMPTY);
                        optionEntry.addAll(ListEntry.asList(feedbackForums));

                        int forumSpinnerIndex = Selections.Forum.ordinal();
                        mSpinnerAdapters[forumSpinnerIndex].clear();
                        mSpinnerAdapters[forumSpinnerIndex].addAll(optionEntry);

                        if (Util.isEnglishChannel()) {
                            // If the found node is not among those children, indexOf gives -1, and
                            // the default becomes 0, the empty entry.
                            initSelections[forumSpinnerIndex] = feedbackForums.indexOf(ForumNode.findById(forums,
                                    mInitTypeId)) + 1;
                        } else {
                            initSelections[forumSpinnerIndex] = feedbackForums.indexOf(ForumNode.findById(forums,
                                    mInitForumId)) + 1;
                        }

                        // When a preset forum was found, the panel is not auto-inflated here and
                        // stays behind its label until tapped or until option data arrives. With
                        // no preset the panel opens so the user can pick a forum.
                        if (mFeedbackSelection != null) {
                            initSelections();
                        } else if (initSelections[forumSpinnerIndex] == 0) {
                            inflateFeedbackSelection();
                        }

                    }
                }
                break;
        }
    }

    /**
     * Nothing is released; the adapters keep their last contents.
     */
    @Override
    public void onLoaderReset(Loader<Object> loader) {

    }

    /**
     * Declaration order sets each constant's ordinal, which indexes the adapter, spinner and
     * initSelections arrays and orders validation. name is the label resource used in validation,
     * id is the row view, and key is the JSON key used by formatFeedbackOption.
     */
    public enum Selections {
        Forum(R.string.feedback_forum_label, R.id.forum, 0),
        Stage(R.string.feedback_stage_label, R.id.stage, FeedbackOption.STAGE),
        Probability(R.string.feedback_probability_label, R.id.probability,
                FeedbackOption.PROBABILITY),
        Module(R.string.feedback_phone_model_label, R.id.phone_model, 69),
        Version(R.string.feedback_version_label, R.id.version, 70),
        /**
         * Region is enabled only when Util.isEnglishChannel() is true as the enum initializes; the
         * other constants use the three-int constructor and are always enabled.
         */
        Region(R.string.feedback_region_label, R.id.region, FeedbackOption.REGION, Util.isEnglishChannel());
        public final int name;
        public final int id;
        public final boolean enabled;
        public final int key;

        Selections(int name, int id, int key) {
            this(name, id, key, true);
        }

        /**
         * This form gives a key of 0.
         */
        Selections(int name, int id, boolean enabled) {
            this(name, id, 0, enabled);
        }

        Selections(int name, int id, int key, boolean enabled) {
            this.name = name;
            this.id = id;
            this.enabled = enabled;
            this.key = key;
        }

        /**
         * Every constant except Forum counts as an option, so Forum is left out of the options
         * JSON and of the options flag in initSelections().
         */
        public boolean isOption() {
            return !equals(Forum);
        }
    }
}
