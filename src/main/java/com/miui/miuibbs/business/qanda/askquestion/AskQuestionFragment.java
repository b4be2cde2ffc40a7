/*
 * Drives the screen for writing a new question: a subject field, a message field that takes inline
 * images from the gallery or the camera, and an optional reward picker. onCreate sends a
 * daily-credit request, and its callbacks either fill and reveal the reward table or keep it
 * hidden. The send button checks the fields, packs them into an AskQuestionRequestParams, hands
 * that to SyncService and finishes the activity. A soft-keyboard listener keeps mOpenSoftKeyboard
 * current, so a reward-table toggle made while the keyboard is up waits until the keyboard state
 * changes.
 */
package com.miui.miuibbs.business.qanda.askquestion;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.miui.miuibbs.R;
import com.miui.miuibbs.SyncService;
import com.miui.miuibbs.provider.ForumDisplayInfo;
import com.miui.miuibbs.provider.SoftKeyboardStateHelper;
import com.miui.miuibbs.provider.ThreadConfig;
import com.miui.miuibbs.util.ActionUtil;
import com.miui.miuibbs.util.BBSMiStatInterface;
import com.miui.miuibbs.util.CameraUtil;
import com.miui.miuibbs.util.ImageUtils;
import com.miui.miuibbs.util.NetWorkStatusManager;
import com.miui.miuibbs.util.PermissionUtil;
import com.miui.miuibbs.util.PxUtil;
import com.miui.miuibbs.util.StringUtils;
import com.miui.miuibbs.util.UiUtil;
import com.miui.miuibbs.util.UriUtil;
import com.miui.miuibbs.utility.ConfigManager;
import com.miui.miuibbs.utility.Constants;
import com.miui.miuibbs.utility.DeviceManager;
import com.miui.miuibbs.utility.IntentExtra;
import com.miui.miuibbs.widget.ComposeEditText;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.List;

public class AskQuestionFragment extends Fragment implements View.OnClickListener,
        AskQuestionDailyCreditRequest.ResponseCallback {

    private static final String TAG = AskQuestionFragment.class.getSimpleName();
    private String mIntentAction;
    private AskQuestionActivity mActivity;
    private TextView tvSubjectNum, tvSelectedWealth;
    private ComposeEditText cetMessage;
    private EditText etSubject;
    private LinearLayout llBottomPain;
    private LinearLayout llParent;
    private ImageButton iBtnAttachPhoto, iBtnAttachImage, iBtnSelectWealth;
    private WealthTableLayout wealthTableLayout;
    private ForumDisplayInfo mForumDisplayInfo;
    private AskQuestionDailyCreditRequest mAskQuestionDailyCreditRequest;
    private File mTempCameraFile;
    /**
     * Static, so every instance shares these; initData overwrites both from ThreadConfig when the
     * app config has one, and ensureTopicField also uses the minimum for the message body.
     */
    public static int sTitleMinNum = 3;
    public static int sTitleMaxNum = 20;
    /**
     * Sent as the request's special field; saved and restored across recreation in
     * onSaveInstanceState/onCreate.
     */
    private String mSpecial = "3";
    /**
     * Reward chosen in the wealth table; "0" means no reward and hides tvSelectedWealth. It is not
     * saved in instance state, so recreation resets it to "0".
     */
    private String mSelectedRewardPrice = "0";
    private TextWatcher mTextWatcher;
    /**
     * Reward choices shown in the wealth table; initData falls back to
     * WealthTableLayout.DEFAULT_VALUES when the config gives none or an empty array.
     */
    private int[] mSelectedValues;
    /**
     * Set when the reward button is tapped while the keyboard is open; the next keyboard state
     * change clears it and shows the table.
     */
    private boolean mIsClickSelectWealthWhenKeyboardOpen = false;
    private boolean mOpenSoftKeyboard = false;

    /**
     * "ask_new_question" is the only action that ensureTopicField and the send path accept, so
     * fragments built another way cannot send.
     */
    public static AskQuestionFragment newInstance() {
        AskQuestionFragment tFragment = new AskQuestionFragment();
        Bundle tBundle = new Bundle();
        tBundle.putString("action", "ask_new_question");
        tFragment.setArguments(tBundle);
        return tFragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("action", mIntentAction);
        outState.putString("special", mSpecial);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state wins over the arguments, so a recreated fragment keeps its action and
        // special value.
        if (savedInstanceState != null) {
            mIntentAction = savedInstanceState.getString("action");
            mSpecial = savedInstanceState.getString("special");
        } else {
            Bundle tArguments = getArguments();
            if (tArguments != null) {
                mIntentAction = tArguments.getString("action");
            }
        }

        // The host must be an AskQuestionActivity, because onActivityCreated uses its title and
        // action-bar button methods.
        mActivity = (AskQuestionActivity) getActivity();
        mForumDisplayInfo = DeviceManager.getInstance(mActivity.getApplicationContext()).getDeviceInfo();
        mAskQuestionDailyCreditRequest = new AskQuestionDailyCreditRequest(mActivity);
        mAskQuestionDailyCreditRequest.setResponseCallback(this);
        // The outcome arrives through onResponseSuccess or onResponseFail, which show or hide the
        // reward controls.
        mAskQuestionDailyCreditRequest.sendRequest();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initView must run first, because initData and initListener use the view fields it
        // assigns.
        View vFragmentRoot = inflater.inflate(R.layout.fragment_ask_question, container, false);
        //VIEW
        initView(vFragmentRoot);
        //DATA
        initData();
        //LISTENER
        initListener();
        //LISTENER SOFT KEYBOARD
        addSoftKeyboardStateListenerForView(vFragmentRoot);
        return vFragmentRoot;
    }

    private void initView(View view) {
        etSubject = (EditText) view.findViewById(R.id.etSubject);
        tvSubjectNum = (TextView) view.findViewById(R.id.tvSubjectNum);
        cetMessage = (ComposeEditText) view.findViewById(R.id.cetMessage);
        llBottomPain = (LinearLayout) view.findViewById(R.id.llBottomPain);
        iBtnAttachPhoto = (ImageButton) view.findViewById(R.id.iBtnAttachPhoto);
        iBtnAttachImage = (ImageButton) view.findViewById(R.id.iBtnAttachImage);
        iBtnSelectWealth = (ImageButton) view.findViewById(R.id.iBtnSelectWealth);
        // Hidden until onResponseSuccess reveals it, so no reward can be picked before the credit
        // figures are known.
        iBtnSelectWealth.setVisibility(View.GONE);
        tvSelectedWealth = (TextView) view.findViewById(R.id.tvSelectedWealth);
        wealthTableLayout = (WealthTableLayout) view.findViewById(R.id.wealthTableLayout);
        llParent = (LinearLayout) view.findViewById(R.id.llParent);
    }

    private void initData() {
        if (ConfigManager.getInstance(getActivity()).getAppConfig() != null
                && ConfigManager.getInstance(getActivity()).getAppConfig().getThreadConfig() != null) {
            ThreadConfig tThreadConfig = ConfigManager.getInstance(getActivity()).getAppConfig().getThreadConfig();
            mSelectedValues = tThreadConfig.getRewards();
            sTitleMaxNum = tThreadConfig.getMaxSubjectLength();
            sTitleMinNum = tThreadConfig.getMinSubjectLength();
        }

        mSelectedValues = mSelectedValues == null || mSelectedValues.length == 0 ? WealthTableLayout.DEFAULT_VALUES : mSelectedValues;
        // Starts the counter at "0" out of the configured maximum.
        tvSubjectNum.setText(String.format(getString(R.string.show_input_num), "0", String.valueOf(sTitleMaxNum)));
    }

    private void initListener() {
        mTextWatcher = new TextWatcher() {
            // Holds the latest text from onTextChanged so afterTextChanged can measure it.
            private CharSequence tTemp;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                tTemp = s;
            }

            @Override
            public void afterTextChanged(Editable s) {
                int tEditEnd = etSubject.getSelectionEnd();
                tvSubjectNum.setText(String.format(getString(R.string.show_input_num),
                        String.valueOf(tTemp.length()), String.valueOf(sTitleMaxNum)));
                // Truncates over-long input. For example, with a max of 20 and 25 characters
                // pasted with the cursor at 25, characters 20 to 25 are deleted and the cursor is
                // clamped to 20. The edits re-enter this watcher, which then sees 20 characters
                // and only refreshes the counter.
                if (tTemp.length() > sTitleMaxNum) {
                    s.delete(sTitleMaxNum, tTemp.length());
                    etSubject.setText(s);
                    etSubject.setSelection(tEditEnd > sTitleMaxNum ? sTitleMaxNum : tEditEnd);
                }
            }
        };

        iBtnAttachImage.setOnClickListener(this);
        iBtnAttachPhoto.setOnClickListener(this);
        iBtnSelectWealth.setOnClickListener(this);
        etSubject.addTextChangedListener(mTextWatcher);


        etSubject.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // While the subject has focus, the bottom attachment pane and the reward table
                    // are hidden; losing focus brings the pane back.
                    llBottomPain.setVisibility(View.GONE);
                    wealthTableLayoutVisibleGone();
                } else {
                    llBottomPain.setVisibility(View.VISIBLE);
                }
            }
        });

        cetMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wealthTableLayoutVisibleGone();
            }
        });
        cetMessage.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    wealthTableLayoutVisibleGone();
                }
            }
        });

        //click blank pain make edit text to focus
        llParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Makes the message field focusable first so requestFocus can succeed, then asks
                // for the keyboard with flag 1 (SHOW_IMPLICIT).
                cetMessage.setFocusable(true);
                cetMessage.setFocusableInTouchMode(true);
                cetMessage.requestFocus();
                InputMethodManager inputManager = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(cetMessage, 1);
            }
        });
    }

    /**
     * Hides the table and deselects the button together, so the button's selected state matches
     * the table.
     */
    private void wealthTableLayoutVisibleGone() {
        wealthTableLayout.setVisibility(View.GONE);
        iBtnSelectWealth.setSelected(false);
    }

    /**
     * Add a listener to listen to the visibility of the soft keyboard
     *
     * @param view the view whose layout is watched for keyboard changes
     */
    private void addSoftKeyboardStateListenerForView(View view) {
        // The helper watches the root view's layout and reports keyboard open and close through
        // the listener below.
        SoftKeyboardStateHelper tSoftKeyboardStateHelper =
                new SoftKeyboardStateHelper(view);
        tSoftKeyboardStateHelper.addSoftKeyboardStateListener(new SoftKeyboardStateHelper.SoftKeyboardStateListener() {
            @Override
            public void onSoftKeyboardOpened() {
                softKeyboardStatusChange(true);
            }

            @Override
            public void onSoftKeyboardClosed() {
                softKeyboardStatusChange(false);
            }
        });
    }

    /**
     * Records the keyboard state. If a reward toggle is pending, it shows the table on this
     * change, which is normally the close triggered by clickSelectWealthBtn.
     */
    private void softKeyboardStatusChange(boolean isOpen) {
        mOpenSoftKeyboard = isOpen;

        if (mIsClickSelectWealthWhenKeyboardOpen) {
            mIsClickSelectWealthWhenKeyboardOpen = false;
            wealthTableLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Routes the host's back arrow and right button to this fragment's onClick, where they
        // arrive as android.R.id.home and R.id.btnSend.
        mActivity.setTitle(R.string.title_edit_topic);
        mActivity.setLeftArrayOnClickListener(this);
        mActivity.setRightBtnOnClickListener(R.string.ask_question, this);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with recordPageEnd in onPause so the page time is measured while the fragment is
        // resumed.
        BBSMiStatInterface.recordPageStart(mActivity, TAG);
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
                clickActionBarHome();
                break;
            case R.id.btnSend:
                clickActionBarSendBtn();
                break;
            case R.id.iBtnAttachPhoto:
                clickAttachPhoto();
                break;
            case R.id.iBtnAttachImage:
                ActionUtil.pickImage(this);
                break;
            case R.id.iBtnSelectWealth:
                clickSelectWealthBtn();
                break;
            default:
                break;
        }
    }

    private void clickActionBarHome() {
        // Reports cancellation to the caller before leaving.
        mActivity.setResult(Activity.RESULT_CANCELED);
        mActivity.onBackPressed();
    }

    private void clickActionBarSendBtn() {
        // Stops early with a toast when there is no network, before any field check.
        if (NetWorkStatusManager.getInstance(getActivity()).isNotNetworkConnected()) {
            UiUtil.showToast(R.string.net_work_error);
            return;
        }

        // On success the draft goes to SyncService under the "message" extra with action
        // "fetch_q_and_a_ask". The activity then finishes with RESULT_OK. If the checks fail, the
        // screen stays open.
        if (ensureTopicField() && mIntentAction.equals("ask_new_question")) {
            Intent tIntent = new Intent(mActivity, SyncService.class)
                    .setAction("fetch_q_and_a_ask")
                    .putExtra("message", getAskQuestionRequestParams());
            mActivity.startService(tIntent);
            mActivity.setResult(Activity.RESULT_OK);
            mActivity.finish();
        }
    }

    /**
     * Collects the subject, the message (with its image spans), the forum id when device info
     * exists, the client tag, an empty feedback id, the special value and the chosen reward.
     */
    private AskQuestionRequestParams getAskQuestionRequestParams() {
        AskQuestionRequestParams tAskQuestionRequestParams =
                new AskQuestionRequestParams(etSubject.getText().toString(), cetMessage.getText());

        if (mForumDisplayInfo != null) {
            tAskQuestionRequestParams.fid = mForumDisplayInfo.getForumId();
        }
        tAskQuestionRequestParams.fromClient = Constants.FROM_CLIENT;
        tAskQuestionRequestParams.feedbackId = "";
        tAskQuestionRequestParams.special = mSpecial;
        tAskQuestionRequestParams.rewardprice = mSelectedRewardPrice;
        return tAskQuestionRequestParams;
    }

    /**
     * Subject length must lie between the title minimum and maximum. The message is checked
     * against the same minimum, with -1 passed as its maximum.
     */
    private boolean ensureTopicField() {
        return "ask_new_question".equals(mIntentAction)
                && UiUtil.ensureTextField(etSubject, R.string.subject_label, sTitleMinNum, sTitleMaxNum)
                && UiUtil.ensureTextField(cetMessage, R.string.message_label, sTitleMinNum, -1);
    }

    /**
     * Works out the opposite of the table's current visibility and selects the button for the
     * target state right away.
     */
    private void clickSelectWealthBtn() {
        int tChangeVisibilityState = wealthTableLayout.getVisibility() == View.GONE ? View.VISIBLE : View.GONE;
        iBtnSelectWealth.setSelected(tChangeVisibilityState == View.VISIBLE);

        // With the keyboard up, the table is not shown yet: the flag is set and the keyboard is
        // hidden, and softKeyboardStatusChange shows the table when the keyboard state changes.
        if (mOpenSoftKeyboard) {
            mIsClickSelectWealthWhenKeyboardOpen = true;
            ((InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(mActivity.getCurrentFocus().getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
        } else {
            wealthTableLayout.setVisibility(tChangeVisibilityState);
        }
    }

    private void clickAttachPhoto() {
        // When the permission check reports that a request is pending, this tap returns without
        // opening the camera.
        boolean tRequesting = PermissionUtil.checkAndRequestPermission(mActivity, Manifest.permission.CAMERA, 1);
        if (tRequesting) {
            return;
        }

        // Keeps the output file so the REQUEST_TAKE_PHOTO result can find the captured image.
        mTempCameraFile = CameraUtil.takePhoto(this, R.string.start_camera_failed);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Result carrying an image_list of picked file paths; empty paths are skipped.
            case IntentExtra.REQUEST_PICK_IMAGE:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    List<String> tImages = data.getStringArrayListExtra("image_list");
                    if (tImages != null) {
                        for (String image : tImages) {
                            if (!StringUtils.isEmpty(image)) {
                                loadUriImage(image);
                            }
                        }
                    }
                }
                break;
            case IntentExtra.REQUEST_TAKE_PHOTO:
                if (resultCode == Activity.RESULT_OK && mTempCameraFile != null) {
                    String tPath = mTempCameraFile.getPath();
                    if (!StringUtils.isEmpty(tPath)) {
                        // Cleared before loading, so a repeated result cannot insert the same
                        // photo twice.
                        mTempCameraFile = null;
                        loadUriImage(tPath);
                    }
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Reads only the image bounds to size the inline image. The width is half the screen, or the
     * full screen when the image is wider than half. Height keeps the aspect ratio: on a 1080-wide
     * screen an 800x600 image becomes 1080x810, and a 400x300 image becomes 540x405.
     */
    private void loadUriImage(String path) {
        BitmapFactory.Options tOptions = new BitmapFactory.Options();
        tOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, tOptions);
        int width = PxUtil.getScreenWidth(getActivity()) / 2;
        if (tOptions.outWidth > PxUtil.getScreenWidth(getActivity()) / 2) {
            width = PxUtil.getScreenWidth(getActivity());
        }
        int height = tOptions.outHeight * width / tOptions.outWidth;

        // The target holds the fragment only through a SoftReference, and it inserts the bitmap
        // into the message when loading finishes.
        ImageUtils.loadUriImage(mActivity, path,
                width, height, new AAndQViewTarget<>(this, path));
    }

    @Override
    public void onResponseSuccess(final AskQuestionDailyCreditResult askQuestionDailyCreditResult) {
        // Caps the usable reward at the smaller of the rewards left and the user's credit, for
        // example 50 left and 30 credit gives 30.
        wealthTableLayout.setCurrentWealth(getMinWealth(
                askQuestionDailyCreditResult.rewardleft,
                askQuestionDailyCreditResult.usercredit));
        wealthTableLayout.setData(mSelectedValues);
        wealthTableLayout.setOnClickWealthTableItemListener(new WealthTableRow.OnClickWealthTableItemListener() {
            @Override
            public void OnClickWealthTableItem(View v, String value) {
                // Stores the choice for getAskQuestionRequestParams; a choice of "0" hides the
                // label, and any other value shows it.
                mSelectedRewardPrice = value;
                if ("0".equals(value)) {
                    tvSelectedWealth.setVisibility(View.GONE);
                } else {
                    tvSelectedWealth.setText(String.format(
                            getString(R.string.select_wealth_value), mSelectedRewardPrice));
                    tvSelectedWealth.setVisibility(View.VISIBLE);
                }

            }
        });

        iBtnSelectWealth.setVisibility(View.VISIBLE);
    }

    private int getMinWealth(int rewardLeft, int userCredit) {
        return rewardLeft >= userCredit ? userCredit : rewardLeft;
    }

    @Override
    public void onResponseFail(String desc) {
        // On failure the table and button are hidden, so no reward can be chosen for this
        // question.
        wealthTableLayoutVisibleGone();
        iBtnSelectWealth.setVisibility(View.GONE);
    }

    @Override
    public void onNetWorkNotAvailable() {

    }

    @Override
    public void onDestroy() {
        // Detaches the subject watcher before destruction.
        etSubject.removeTextChangedListener(mTextWatcher);
        super.onDestroy();
    }

    /**
     * Glide target that adds a loaded bitmap to the message as an image span pointing to a file
     * URI for the path. It acts only while the fragment can still be reached through the
     * SoftReference and the resource is a Bitmap.
     */
    private static class AAndQViewTarget<T> extends SimpleTarget<T> {

        private SoftReference<AskQuestionFragment> mAskQuestionFragment;
        private String mPath;

        public AAndQViewTarget(AskQuestionFragment AAndQFragment, String path) {
            mAskQuestionFragment = new SoftReference<AskQuestionFragment>(AAndQFragment);
            mPath = path;
        }

        @Override
        public void onResourceReady(T resource, GlideAnimation<? super T> glideAnimation) {
            if (mAskQuestionFragment.get() != null && resource instanceof Bitmap) {
                mAskQuestionFragment.get().cetMessage.insertUriImageSpan((Bitmap) resource, UriUtil.buildFileUri(mPath));
            }
        }
    }
}
