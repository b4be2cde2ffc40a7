/*
 * Builds the screen for composing a feedback post: the user types a subject and description, can
 * attach screenshots, picks five option values from spinners and can agree to upload a log. Two
 * loaders start in onActivityCreated. When the option loader finishes, each adapter is filled with
 * a blank first entry followed by the loaded items, and a default position (found index plus one)
 * is stored for each spinner. The spinners sit in a ViewStub that is inflated on demand, either by
 * tapping its label or automatically when certain defaults are blank. Posting validates the
 * fields, packs the selections into a JSON object keyed by option ids, and hands a FeedbackDraft
 * to SyncService before finishing the activity.
 */
package com.miui.enbbs;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;

import com.miui.miuibbs.ComposeController;
import com.miui.miuibbs.SyncService;
import com.miui.miuibbs.provider.FeedbackDraft;
import com.miui.miuibbs.provider.option.FeedbackOption;
import com.miui.miuibbs.provider.option.FeedbackSelectOption;
import com.miui.miuibbs.provider.option.PhoneModelOption;
import com.miui.miuibbs.provider.option.StageOption;
import com.miui.miuibbs.provider.option.VersionOption;
import com.miui.miuibbs.provider.utility.FeedbackOptionLoader;
import com.miui.miuibbs.provider.utility.FileCacheLoader;
import com.miui.miuibbs.provider.utility.ForumNodeLoader;
import com.miui.miuibbs.util.ActionUtil;
import com.miui.miuibbs.util.Build;
import com.miui.miuibbs.util.PreferencesUtil;
import com.miui.miuibbs.util.UiUtil;
import com.miui.miuibbs.util.UriUtil;
import com.miui.miuibbs.utility.ListEntry;
import com.miui.miuibbs.utility.Util;
import com.miui.miuibbs.widget.AlertDialog;
import com.miui.miuibbs.widget.FeedbackAttachmentContainer;
import com.miui.miuibbs.widget.Spinner;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks on its own views and on the controller's buttons, and receives the callbacks for
 * both loaders. The host activity must implement ComposeController, because onCreate casts it.
 */
public class ComposeFeedbackFragment extends Fragment implements View.OnClickListener,
        LoaderManager.LoaderCallbacks<Object> {
    public static final String TAG = "ComposeFeedbackFragment";

    /**
     * Loader ids. onLoadFinished acts only on results from FEEDBACK_OPTION_LOADER.
     */
    private static final int FEEDBACK_OPTION_LOADER = 0;
    private static final int FORUM_LOADER_ID = 1;

    /**
     * Bundle keys under which onSaveInstanceState stores the two init flags, so that
     * onActivityCreated can read them back after recreation.
     */
    public static final String FORUM_SELECTION_INITED = "forum_selection_inited";
    public static final String OPTION_SELECTION_INITED = "option_selection_inited";

    private ComposeController mController;

    private String mInitForumId;

    private CheckBox mAgreeUploadLog;
    private boolean mLogAvailable = Build.VERSION.MIUI_INT >= 5;
    private EditText mSubject;
    private EditText mDescription;
    private View mOtherFeedbackOptionLabel;
    private ViewStub mOtherFeedbackOptionStub;
    private View mOtherFeedbackOption;
    private Spinner mPhoneModel;
    private Spinner mVersion;
    private Spinner mStage;
    private Spinner mProbability;
    private Spinner mRegion;
    private FeedbackOptionsAdapter mModelAdapter;
    private FeedbackOptionsAdapter mVersionAdapter;
    private FeedbackOptionsAdapter mStageAdapter;
    private FeedbackOptionsAdapter mProbabilityAdapter;
    private FeedbackOptionsAdapter mRegionAdapter;
    /**
     * Default spinner positions. Each stays -1 until the option loader supplies it. A value of 0
     * points at the blank first entry, because every lookup index is shifted by one.
     */
    private int mInitStageSelection = -1;
    private int mInitProbabilitySelection = -1;
    private int mInitModuleSelection = -1;
    private int mInitVersionSelection = -1;
    private int mInitRegionSelection = -1;
    private ImageButton mAttachScreenshot;
    private FeedbackAttachmentContainer mScreenshotContainer;

    private boolean mForumSelectionInited;
    private boolean mOptionSelectionInited;

    /**
     * Option definitions from the loader, keyed by option id. The keys include the literal ids 69
     * and 70.
     */
    private Map<Integer, FeedbackOption> mOptionMap;

    /**
     * Creates the fragment with the forum id it should start from.
     */
    public static ComposeFeedbackFragment newInstance(String initForumId) {
        ComposeFeedbackFragment fragment = new ComposeFeedbackFragment();
        fragment.mInitForumId = initForumId;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Throws ClassCastException if the host activity does not implement ComposeController.
        mController = (ComposeController) getActivity();

        // The adapters are created before any view exists. This lets onLoadFinished fill them even
        // while the option spinners are not inflated, and inflateOtherFeedbackOption attaches them
        // later.
        mModelAdapter = new FeedbackOptionsAdapter(getActivity(),
                R.layout.bbs_spinner_list_item);
        mVersionAdapter = new FeedbackOptionsAdapter(getActivity(),
                R.layout.bbs_spinner_list_item);
        mStageAdapter = new FeedbackOptionsAdapter(getActivity(),
                R.layout.bbs_spinner_list_item);
        mProbabilityAdapter = new FeedbackOptionsAdapter(getActivity(),
                R.layout.bbs_spinner_list_item);
        mRegionAdapter = new FeedbackOptionsAdapter(getActivity(),
                R.layout.bbs_spinner_list_item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_compose_feedback_en, container, false);

        mSubject = (EditText) v.findViewById(R.id.subject);
        mDescription = (EditText) v.findViewById(R.id.description);

        mOtherFeedbackOptionLabel = v.findViewById(R.id.other_feedback_option_label);
        mOtherFeedbackOptionLabel.setOnClickListener(this);
        // The stub is inflated at most once, guarded by the null check in
        // inflateOtherFeedbackOption.
        mOtherFeedbackOptionStub = (ViewStub) v.findViewById(R.id.other_feedback_option);

        mScreenshotContainer = (FeedbackAttachmentContainer) v.findViewById(R.id.screenshot_container);
        // The attach button lives inside the screenshot container, so it is looked up there.
        mAttachScreenshot = (ImageButton) mScreenshotContainer.findViewById(R.id.attach_screenshot);
        mAttachScreenshot.setOnClickListener(this);

        mAgreeUploadLog = (CheckBox) v.findViewById(android.R.id.checkbox);

        if (Build.VERSION.MIUI_INT >= 5) {
            mLogAvailable = true;
        } else {
            mLogAvailable = false;
        }
        // When log upload is unavailable the checkbox is hidden, and postFeedback then sends false
        // no matter what the box holds.
        mAgreeUploadLog.setVisibility(mLogAvailable ? View.VISIBLE : View.GONE);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The controller's buttons report back to onClick with the ids android.R.id.button1 and
        // button2.
        mController.setTitle(R.string.title_new_feedback);
        mController.setPositiveButton(R.string.post, this);
        mController.setNegativeButton(android.R.string.cancel, this);

        // Restoring the flags means a recreated fragment skips default selections it already
        // applied.
        if (savedInstanceState != null) {
            mForumSelectionInited = savedInstanceState.getBoolean(FORUM_SELECTION_INITED, false);
            mOptionSelectionInited = savedInstanceState.getBoolean(OPTION_SELECTION_INITED, false);
        }

        // If a loader with the same id already exists after recreation, initLoader reuses it and
        // hands its last result to onLoadFinished again.
        getLoaderManager().initLoader(FEEDBACK_OPTION_LOADER, null, this);
        getLoaderManager().initLoader(FORUM_LOADER_ID, null, this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(FORUM_SELECTION_INITED, mForumSelectionInited);
        outState.putBoolean(OPTION_SELECTION_INITED, mOptionSelectionInited);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts page timing for statistics. onPause ends it, so the two calls stay paired.
        MiStatInterface.recordPageStart(getActivity(), TAG);
    }

    @Override
    public void onPause() {
        super.onPause();
        MiStatInterface.recordPageEnd();
    }

    @Override
    public void onClick(View v) {
        // button1 leaves the screen like the back key. button2 posts. The other two ids open the
        // option area or start picking screenshots.
        switch (v.getId()) {
            case android.R.id.button1:
                getActivity().onBackPressed();
                break;
            case android.R.id.button2:
                // If a log is requested while a feedback draft is already stored, the user
                // confirms first. OK clears the stored draft and then posts; Cancel only closes
                // the dialog, so nothing is posted and the draft stays.
                boolean needBugreport = mAgreeUploadLog.isChecked();
                if (needBugreport && PreferencesUtil.hasFeedbackDraft(getActivity())) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.warning_pending_feedback_title)
                            .setMessage(R.string.warning_pending_feedback_message)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    PreferencesUtil.clearFeedbackDraft(getActivity());
                                    dialog.dismiss();
                                    postFeedback();
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                    return;
                }
                postFeedback();
                break;
            case R.id.other_feedback_option_label:
                inflateOtherFeedbackOption();
                break;
            case R.id.attach_screenshot:
                FeedbackAttachmentContainer mScreenshotContainer;
                // Asks the picker for as many images as remain up to four. For example, with one
                // screenshot attached, selectCount is 4 - 1 = 3.
                int selectCount = 4 - this.mScreenshotContainer.getAttachmentUris().size();
                ActionUtil.pickImage(this, selectCount);
                break;
        }
    }

    /**
     * Does nothing unless ensureFeedbackField passes. Otherwise it builds a FeedbackDraft from the
     * trimmed subject, the option JSON as a string and the attachment URIs copied into an array,
     * then serializes that draft into the service intent.
     */
    private void postFeedback() {
        if (ensureFeedbackField()) {
            String subject = mSubject.getText().toString().trim();
            JSONObject feedbackOption = formatFeedbackOption();

            ArrayList<Uri> attachmentUris = mScreenshotContainer.getAttachmentUris();
            FeedbackDraft feedbackDraft = new FeedbackDraft("-1", subject,
                    feedbackOption.toString(), attachmentUris.toArray(new Uri[attachmentUris.size()]));

            getActivity().startService(new Intent(getActivity(), SyncService.class)
                    .setAction("post_feedback")
                    .putExtra("feedback_draft", feedbackDraft.toJson())
                    .putExtra("need_bugreport", mLogAvailable ? mAgreeUploadLog.isChecked() : false));
            // The activity finishes right after the service is started. The outcome of the post is
            // not awaited here.
            getActivity().finish();
        }
    }

    /**
     * On the first call it inflates the stub, hides the label that triggered it, finds the five
     * spinners and attaches the prefilled adapters. Every call, first or later, then tries to
     * apply the defaults.
     */
    private void inflateOtherFeedbackOption() {
        if (mOtherFeedbackOption == null) {
            mOtherFeedbackOptionLabel.setVisibility(View.GONE);
            mOtherFeedbackOption = mOtherFeedbackOptionStub.inflate();

            mPhoneModel = (Spinner) mOtherFeedbackOption.findViewById(R.id.phone_model);
            mVersion = (Spinner) mOtherFeedbackOption.findViewById(R.id.version);
            mStage = (Spinner) mOtherFeedbackOption.findViewById(R.id.stage);
            mProbability = (Spinner) mOtherFeedbackOption.findViewById(R.id.probability);
            mRegion = (Spinner)mOtherFeedbackOption.findViewById(R.id.region);
            mPhoneModel.setAdapter(mModelAdapter);
            mVersion.setAdapter(mVersionAdapter);
            mStage.setAdapter(mStageAdapter);
            mProbability.setAdapter(mProbabilityAdapter);
            mRegion.setAdapter(mRegionAdapter);
        }

        initFeedbackOptionSelection();
    }

    private void initFeedbackOptionSelection() {
        // Defaults are applied once, and only when all five are known (none still -1). If any is
        // missing, the next call from onLoadFinished tries again. A default of 0 selects the blank
        // entry.
        if (!mOptionSelectionInited) {
            if (mInitModuleSelection != -1 && mInitVersionSelection!= -1 && mInitStageSelection != -1
                    && mInitRegionSelection != -1 && mInitProbabilitySelection != -1) {
                mPhoneModel.setSelection(mInitModuleSelection);
                mVersion.setSelection(mInitVersionSelection);
                mStage.setSelection(mInitStageSelection);
                mProbability.setSelection(mInitProbabilitySelection);
                mRegion.setSelection(mInitRegionSelection);
                mOptionSelectionInited = true;
            }
        }
    }

    /**
     * The text checks and the spinner checks run as two separate groups, so a failure in one group
     * does not stop the other from running. Within a group, || stops at the first failing field.
     */
    private boolean ensureFeedbackField() {
        boolean ensureInput = true;
        if (!UiUtil.ensureTextField(mSubject, R.string.feedback_subject_label,
                3, 80)
                || !UiUtil.ensureTextField(mDescription, R.string.feedback_description_label,
                3, -1)) {
            ensureInput = false;
        }

        boolean ensureSelection = true;
        // Each spinner check gets the spinner together with its default position. The spinner
        // fields stay null until the option area is inflated.
        if (!UiUtil.ensureSpinner(getActivity(), mRegion, mInitRegionSelection, R.string.feedback_region_label)
                || !UiUtil.ensureSpinner(getActivity(), mPhoneModel, mInitModuleSelection, R.string.feedback_phone_model_label)
                || !UiUtil.ensureSpinner(getActivity(), mVersion, mInitVersionSelection, R.string.feedback_version_label)
                || !UiUtil.ensureSpinner(getActivity(), mStage, mInitStageSelection, R.string.feedback_stage_label)
                || !UiUtil.ensureSpinner(getActivity(), mProbability, mInitProbabilitySelection, R.string.feedback_probability_label)) {
            ensureSelection = false;
        }

        return ensureInput && ensureSelection;
    }

    /**
     * For each spinner, it gets a position from UiUtil.getSpinnerSelection, passing the spinner
     * and its default. It takes the ListEntry at that position in the adapter and reads the item's
     * key. The keys are stored under the option ids converted to strings.
     */
    private JSONObject formatFeedbackOption() {
        FeedbackSelectOption.Item model = (FeedbackSelectOption.Item) ((ListEntry) mModelAdapter.getItem(UiUtil.getSpinnerSelection(mPhoneModel, mInitModuleSelection))).object;
        FeedbackSelectOption.Item version = (FeedbackSelectOption.Item) ((ListEntry) mVersionAdapter.getItem(UiUtil.getSpinnerSelection(mVersion, mInitVersionSelection))).object;
        FeedbackSelectOption.Item stage = (FeedbackSelectOption.Item) ((ListEntry) mStageAdapter.getItem(UiUtil.getSpinnerSelection(mStage, mInitStageSelection))).object;
        FeedbackSelectOption.Item probability = (FeedbackSelectOption.Item) ((ListEntry) mProbabilityAdapter.getItem(UiUtil.getSpinnerSelection(mProbability, mInitProbabilitySelection))).object;
        FeedbackSelectOption.Item region = (FeedbackSelectOption.Item) ((ListEntry)mRegionAdapter.getItem(UiUtil.getSpinnerSelection(mRegion, mInitRegionSelection))).object;

        String bugDescription = mDescription.getText().toString().trim();

        JSONObject feedback = new JSONObject();
        try {
            // Model and version use the literal ids 69 and 70, the same keys onLoadFinished looks
            // up for those options.
            feedback.put(String.valueOf(69), model.key);
            feedback.put(String.valueOf(70), version.key);
            feedback.put(String.valueOf(FeedbackOption.STAGE), stage.key);
            feedback.put(String.valueOf(FeedbackOption.BUG_DESCRIPTION), bugDescription);
            // The retest field always carries the app's "nothing" string, since the screen has no
            // input for it.
            feedback.put(String.valueOf(FeedbackOption.BUG_RETEST), this.getString(R.string.nothing));
            feedback.put(String.valueOf(FeedbackOption.PROBABILITY), probability.key);
            feedback.put(String.valueOf(FeedbackOption.REGION), region.key);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return feedback;
    }

    /**
     * Request code 17 is treated as the image-pick result, and each returned path is added as a
     * file URI attachment. A result that is not RESULT_OK, or that has no data, adds nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 17:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    List<String> images = data.getStringArrayListExtra("image_list");
                    for (String image : images) {
                        mScreenshotContainer.addAttachment(UriUtil.buildFileUri(image));
                    }
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Both loaders share the FileCacheLoader base type. An unknown id returns null.
     */
    @Override
    public Loader<Object> onCreateLoader(int id, Bundle bundle) {
        FileCacheLoader loader = null;
        switch (id) {
            case FEEDBACK_OPTION_LOADER:
                loader = new FeedbackOptionLoader(getActivity());
                break;
            case FORUM_LOADER_ID:
                loader = new ForumNodeLoader(getActivity());
                break;
        }
        return loader;
    }

    /**
     * For each option id present in the map, the adapter is refilled with ListEntry.EMPTY at
     * position 0 followed by the loaded items. The default is the found index plus one, to step
     * over the blank. For example, if indexOfModel returns 2, mInitModuleSelection becomes 3, and
     * a result of -1 gives 0, the blank entry.
     */
    @Override
    public void onLoadFinished(Loader<Object> objectLoader, Object data) {
        switch (objectLoader.getId()) {
            case FEEDBACK_OPTION_LOADER:
                if (data != null) {
                    // Unchecked cast: the option loader's result is taken to be a map from option
                    // id to FeedbackOption.
                    mOptionMap = (Map<Integer, FeedbackOption>) data;

                    if (mOptionMap.containsKey(69)) {
                        PhoneModelOption option = (PhoneModelOption) mOptionMap.get(69);

                        List<ListEntry> list = new ArrayList<ListEntry>();
                        list.add(ListEntry.EMPTY);
                        list.addAll(ListEntry.asList(option.items));

                        // Clearing before adding means a repeated delivery replaces the entries
                        // rather than appending duplicates.
                        mModelAdapter.clear();
                        mModelAdapter.addAll(list);

                        mInitModuleSelection = option.indexOfModel() + 1;
                    }

                    if (mOptionMap.containsKey(70)) {
                        VersionOption option = (VersionOption) mOptionMap.get(70);
                        List<ListEntry> list = new ArrayList<ListEntry>();
                        list.add(ListEntry.EMPTY);
                        list.addAll(ListEntry.asList(option.items));

                        mVersionAdapter.clear();
                        mVersionAdapter.addAll(list);

                        mInitVersionSelection = option.indexOfVersion() + 1;
                    }

                    if (mOptionMap.containsKey(FeedbackOption.STAGE)) {
                        StageOption option = (StageOption) mOptionMap.get(FeedbackOption.STAGE);
                        List<ListEntry> list = new ArrayList<ListEntry>();
                        list.add(ListEntry.EMPTY);
                        list.addAll(ListEntry.asList(option.items));

                        mStageAdapter.clear();
                        mStageAdapter.addAll(list);

                        mInitStageSelection = option.indexOfStage() + 1;
                    }

                    if (mOptionMap.containsKey(FeedbackOption.PROBABILITY)) {
                        FeedbackSelectOption option = (FeedbackSelectOption) mOptionMap.get(FeedbackOption.PROBABILITY);
                        List<ListEntry> list = new ArrayList<ListEntry>();
                        list.add(ListEntry.EMPTY);
                        list.addAll(ListEntry.asList(option.items));
                        mProbabilityAdapter.clear();
                        mProbabilityAdapter.addAll(list);

                        // The probability default is the item whose key is "10", shifted by one
                        // like the others.
                        mInitProbabilitySelection = option.findIndexByKey("10") + 1;
                    }

                    if (mOptionMap.containsKey(FeedbackOption.REGION)) {
                        FeedbackSelectOption option = (FeedbackSelectOption) mOptionMap.get(FeedbackOption.REGION);
                        List<ListEntry> list = new ArrayList<ListEntry>();
                        list.add(ListEntry.EMPTY);
                        list.addAll(ListEntry.asList(option.items));
                        mRegionAdapter.clear();
                        mRegionAdapter.addAll(list);

                        // The region default uses the same key lookup as probability, "10",
                        // shifted by one.
                        mInitRegionSelection = option.findIndexByKey("10") + 1;
                    }

                    // If the option area is already inflated, defaults are applied at once. If it
                    // is still collapsed, it opens when the model, version, stage or probability
                    // default is 0; a blank region default alone leaves it collapsed.
                    if (mOtherFeedbackOption != null) {
                        initFeedbackOptionSelection();
                    } else if (mInitModuleSelection == 0 || mInitVersionSelection == 0 || mInitStageSelection == 0 || mInitProbabilitySelection == 0) {
                        // No default could be preselected, so let the user pick the options
                        inflateOtherFeedbackOption();
                    }
                }
                break;
        }

    }

    /**
     * Nothing is released here, so the adapters keep their last entries.
     */
    @Override
    public void onLoaderReset(Loader<Object> objectLoader) {

    }

    /**
     * Shows ListEntry items with one layout for both the closed spinner and its drop-down. The
     * blank entry appears as the make-choice prompt tinted holo red light.
     */
    private static class FeedbackOptionsAdapter extends ArrayAdapter<ListEntry> {

        private final int mResource;

        public FeedbackOptionsAdapter(Context context, int resource) {
            super(context, resource);
            mResource = resource;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses convertView when one is given; otherwise it inflates the layout resource
            // passed to the constructor.
            View v = convertView != null ? convertView : LayoutInflater.from(getContext())
                    .inflate(mResource, parent, false);

            ListEntry selectOption = getItem(position);
            SpannableString deformationTest = Util.getColorString(getContext()
                    .getString(R.string.make_choice), getContext().getResources()
                    .getColor(android.R.color.holo_red_light));
            // The comparison is by identity, so only the shared ListEntry.EMPTY instance shows the
            // prompt. Every other entry shows its own display text.
            CharSequence display = selectOption == ListEntry.EMPTY ? deformationTest : selectOption.getDisplay();

            UiUtil.findTextViewById(v, R.id.spinner_list_text).setText(display);

            return v;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // Drop-down rows go through getView, so they look the same as the selected item.
            return getView(position, convertView, parent);
        }
    }
}
