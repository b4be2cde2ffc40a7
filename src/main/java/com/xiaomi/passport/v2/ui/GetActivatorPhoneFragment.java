/*
 * Decides which login page to open from the device's activated SIM phone numbers. onCreateView
 * calls getActivatorPhoneNums, which asks mActivatorPhoneController for local activator phones.
 * One SIM leads to queryActivatorPhoneUserInfo, two SIMs lead to queryDualSimUserInfo, and none
 * leads to the ticket-input login page. The server's registration status then picks the activator
 * phone register page, the activator phone login page or the ticket-input page, and that page
 * replaces this fragment. An expired token triggers one lookup that skips the local cache, guarded
 * by the shared retryGetActivatorPhone flag; a later expiry falls back to the ticket-input page.
 */
package com.xiaomi.passport.v2.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xiaomi.accountsdk.account.data.ActivatorPhoneInfo;
import com.xiaomi.accountsdk.account.data.QueryPhoneInfoParams;
import com.xiaomi.accountsdk.account.data.RegisterUserInfo;
import com.xiaomi.accountsdk.utils.AccountLog;
import com.xiaomi.passport.R;
import com.xiaomi.passport.uicontroller.PhoneLoginController;
import com.xiaomi.passport.utils.SysHelper;
import com.xiaomi.passport.utils.XiaomiPassportExecutor;
import com.xiaomi.passport.v2.utils.ActivatorPhoneController;
import com.xiaomi.passport.v2.utils.LoginUIController;

import java.util.List;

/**
 * 获取当前手机的激活token的页面, 如果成功拿到了激活token, 则进行后续的判断逻辑跳转
 * <p>
 * - 如果获取不到激活token或者获取激活token失败, 跳转到输入手机签发的ticket页面
 */
public class GetActivatorPhoneFragment extends PhoneLoginBaseFragment {
    private static final String TAG = "GetActivatorPhoneFragment";
    /**
     * Set in onCreateView; refreshLoadingNotice does nothing while it is still null.
     */
    private TextView mLoadingView;

    /**
     * True until the first token-expired retry. Both the single-SIM and the dual-SIM callbacks
     * read and clear this one field, and nothing sets it back, so each fragment instance makes at
     * most one uncached retry, whichever path hits the expiry first.
     */
    private boolean retryGetActivatorPhone = true;

    @Override
    protected String getPageName() {
        return TAG;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.passport_getting_activator_phone, container, false);
        mLoadingView = rootView.findViewById(R.id.loading_notice);
        // The lookup starts when the view is created and tries the controller's local cache first;
        // the retry paths call this method again with false.
        getActivatorPhoneNums(true);
        return rootView;
    }

    /**
     * Takes a string resource id and swaps the progress text as the flow moves from fetching
     * phones to querying their status.
     */
    private void refreshLoadingNotice(int stringRes) {
        if (mLoadingView != null) {
            mLoadingView.setText(stringRes);
        }
    }

    /**
     * Shows the fetching notice, records the attempt with count 0 because no SIM is known yet,
     * then passes the callback and useLocalCache to the controller. The branch the controller
     * calls fixes the count in later events: 1 on the single-SIM path, 2 on the dual path.
     */
    private void getActivatorPhoneNums(boolean useLocalCache) {
        refreshLoadingNotice(R.string.passport_getting_activator_phone);
        statActivatorPhoneEvent("get_activator_phone", 0);
        // 请求phone的activator_token
        mActivatorPhoneController.getLocalActivatorPhone(new ActivatorPhoneController.PhoneNumCallback() {
            @Override
            public void onSingleSIM(ActivatorPhoneInfo activatorPhoneInfo) {
                statActivatorPhoneEvent("success_to_get_activator_phone", 1);
                refreshLoadingNotice(R.string.passport_querying_phone_info);
                queryActivatorPhoneUserInfo(activatorPhoneInfo);
            }

            @Override
            public void onDualSIM(ActivatorPhoneInfo activatorPhoneInfo1, ActivatorPhoneInfo activatorPhoneInfo2) {
                statActivatorPhoneEvent("success_to_get_activator_phone", 2);
                refreshLoadingNotice(R.string.passport_querying_phone_info);
                queryDualSimUserInfo(activatorPhoneInfo1, activatorPhoneInfo2);
            }

            @Override
            public void onNone() {
                // With no activator phone there is nothing to query, so the user goes straight to
                // typing a number on the ticket page.
                AccountLog.w(TAG, "failed to get activate phone or no sim card");
                statActivatorPhoneEvent("no_activator_phone", 0);
                // 没有激活手机,没有卡,跳转到手机输入页面
                switchToPhoneTicketLoginFragment(true);
            }
        }, useLocalCache);
    }


    // 查询手机注册状态, 根据phone的注册状态进行处理
    private void queryDualSimUserInfo(ActivatorPhoneInfo activatorPhoneInfo1, ActivatorPhoneInfo activatorPhoneInfo2) {
        // Builds one query from each SIM's activator token and sends both in a single dual
        // request. The answer comes back as a list rather than as separate callbacks.
        statActivatorPhoneEvent("query_phone_info", 2);
        QueryPhoneInfoParams queryPhoneInfoParams1 = new QueryPhoneInfoParams.Builder()
                .phoneHashActivatorToken(activatorPhoneInfo1)
                .build();
        QueryPhoneInfoParams queryPhoneInfoParams2 = new QueryPhoneInfoParams.Builder()
                .phoneHashActivatorToken(activatorPhoneInfo2)
                .build();
        mLoginUIController.queryDualPhoneUserInfo(queryPhoneInfoParams1, queryPhoneInfoParams2, new LoginUIController.QueryDualPhoneUserInfoCallback() {
            @Override
            public void onSuccess(List<RegisterUserInfo> userInfoList) {
                // The query can finish after the page is gone. Without this check the switch
                // methods below would call getActivity() with no live activity.
                if (!checkAttachedActivityAlive()) {
                    AccountLog.d(TAG, "attached activity is not alive");
                    return;
                }
                // The list is matched to the SIMs by position. With one entry, it is paired with
                // the first SIM's token. With two entries, entry 0 goes with SIM 1 and entry 1
                // goes with SIM 2.
                int size = userInfoList.size();

                RegisterUserInfo userInfo1 = userInfoList.get(0);
                if (size == 1) {
                    processSingleActivatorPhoneStatus(userInfo1, activatorPhoneInfo1);
                } else if (size == 2) {
                    RegisterUserInfo userInfo2 = userInfoList.get(1);
                    processDualActivatorPhoneStatus(userInfo1, userInfo2, activatorPhoneInfo1, activatorPhoneInfo2);
                }
            }

            @Override
            public void onTokenExpired() {
                if (!checkAttachedActivityAlive()) {
                    AccountLog.d(TAG, "attached activity is not alive");
                    return;
                }
                // 先重试一次, 再失败需要降级到输入手机号的页面
                if (retryGetActivatorPhone) {
                    // The first expiry reruns the whole lookup with useLocalCache false, so the
                    // tokens are fetched again instead of being reused from the cache. The flag is
                    // cleared afterwards, so a second expiry takes the else branch.
                    getActivatorPhoneNums(false);
                    retryGetActivatorPhone = false;
                } else {
                    statActivatorPhoneEvent("failed_to_query_phone_info", 2);
                    switchToPhoneTicketLoginFragment(true);
                }
            }

            @Override
            public void onFailed(int errorResId) {
                if (!checkAttachedActivityAlive()) {
                    AccountLog.d(TAG, "attached activity is not alive");
                    return;
                }
                // 失败需要降级到输入手机号的页面
                showDetailMsgDialog(R.string.passport_login_failed, errorResId);
                statActivatorPhoneEvent("failed_to_query_phone_info", 2);
                switchToPhoneTicketLoginFragment(true);
            }
        }, false);
    }

    /*
     * 只有一张激活卡, 根据注册状态跳转
     */
    private void processSingleActivatorPhoneStatus(RegisterUserInfo userInfo, ActivatorPhoneInfo activatorPhoneInfo) {
        // The slot id is used only in the log lines below.
        int slotId = activatorPhoneInfo.slotId;
        RegisterUserInfo.RegisterStatus registerStatus = userInfo.status;
        // Not registered goes to the register page, and registered-not-recycled goes to the login
        // page. Any other status gets no activator-based page.
        if (registerStatus == RegisterUserInfo.RegisterStatus.STATUS_NOT_REGISTERED) {
            AccountLog.d(TAG, "phone, go to register" + slotId);
            switchToActivatorPhoneRegisterFragment(userInfo, activatorPhoneInfo);
        } else if (registerStatus == RegisterUserInfo.RegisterStatus.STATUS_REGISTERED_NOT_RECYCLED) {
            AccountLog.d(TAG, "phone, go to login" + slotId);
            switchToActivatorPhoneLoginFragment(userInfo, activatorPhoneInfo);
        } else { // possibly recycled
            AccountLog.d(TAG, "phone, choose" + slotId);
            switchToActivatorPhonePossiblyRecycledPhone();
        }
    }

    /**
     * When both SIMs share a status, both are passed on: two not-registered numbers open the dual
     * register page, two registered-not-recycled numbers open the dual login page, and any other
     * shared status opens the ticket page. Mixed statuses never open registration. If slot 1 is
     * registered-not-recycled it wins, otherwise the branches below choose slot 2 or the ticket
     * page. Example: slot 1 not registered and slot 2 registered-not-recycled gives a login with
     * userInfo2 and activatorPhoneInfo2.
     */
    private void processDualActivatorPhoneStatus(RegisterUserInfo userInfo1, RegisterUserInfo userInfo2,
                                                 ActivatorPhoneInfo activatorPhoneInfo1, ActivatorPhoneInfo activatorPhoneInfo2) {
        RegisterUserInfo.RegisterStatus registerStatus1 = userInfo1.status;
        RegisterUserInfo.RegisterStatus registerStatus2 = userInfo2.status;
        if (registerStatus1 == registerStatus2) {
            if (registerStatus1 == RegisterUserInfo.RegisterStatus.STATUS_NOT_REGISTERED) {
                statActivatorPhoneEvent("not_registered_phone", 2);
                statActivatorPhoneEvent("not_registered_phone", 2);
                AccountLog.d(TAG, "dual phone, go to register");
                switchToActivatorPhoneRegisterFragment(userInfo1, activatorPhoneInfo1, userInfo2, activatorPhoneInfo2);
            } else if (registerStatus1 == RegisterUserInfo.RegisterStatus.STATUS_REGISTERED_NOT_RECYCLED) {
                statActivatorPhoneEvent("registered_not_recycled_phone", 2);
                statActivatorPhoneEvent("registered_not_recycled_phone", 2);
                AccountLog.d(TAG, "dual phone, go to login");
                switchToActivatorPhoneLoginFragment(userInfo1, activatorPhoneInfo1, userInfo2, activatorPhoneInfo2);
            } else { // possibly recycled
                statActivatorPhoneEvent("registered_possibly_recycled_phone", 2);
                statActivatorPhoneEvent("registered_possibly_recycled_phone", 2);
                AccountLog.d(TAG, "dual phone, choose");
                switchToActivatorPhonePossiblyRecycledPhone();
            }
        } else {
            // Slot 1 is ready for login, so it is used alone. Slot 2's status only decides which
            // statistics event follows, and that event is recorded after the switch call.
            if (registerStatus1 == RegisterUserInfo.RegisterStatus.STATUS_REGISTERED_NOT_RECYCLED) {
                statActivatorPhoneEvent("registered_not_recycled_phone", 2);
                switchToActivatorPhoneLoginFragment(userInfo1, activatorPhoneInfo1);
                if (registerStatus2 == RegisterUserInfo.RegisterStatus.STATUS_USED_POSSIBLY_RECYCLED) {
                    statActivatorPhoneEvent("registered_possibly_recycled_phone", 2);
                } else { // not_registered
                    statActivatorPhoneEvent("not_registered_phone", 2);
                }
            } else if (registerStatus1 == RegisterUserInfo.RegisterStatus.STATUS_NOT_REGISTERED) {
                // Slot 1 cannot be used for login here, so the outcome depends on slot 2: login
                // with slot 2, or the ticket page.
                statActivatorPhoneEvent("not_registered_phone", 2);
                if (registerStatus2 == RegisterUserInfo.RegisterStatus.STATUS_REGISTERED_NOT_RECYCLED) {
                    statActivatorPhoneEvent("registered_not_recycled_phone", 2);
                    switchToActivatorPhoneLoginFragment(userInfo2, activatorPhoneInfo2);
                } else { // possibly recycled
                    statActivatorPhoneEvent("registered_possibly_recycled_phone", 2);
                    switchToActivatorPhonePossiblyRecycledPhone();
                }
            } else { // possibly recycled
                // Slot 1 has neither of the two statuses checked above. If slot 2 is not
                // registered, neither number can log in and the ticket page opens; otherwise slot
                // 2 is used for login.
                statActivatorPhoneEvent("registered_possibly_recycled_phone", 2);
                if (registerStatus2 == RegisterUserInfo.RegisterStatus.STATUS_NOT_REGISTERED) {
                    statActivatorPhoneEvent("not_registered_phone", 2);
                    switchToActivatorPhonePossiblyRecycledPhone();
                } else {
                    statActivatorPhoneEvent("registered_not_recycled_phone", 2);
                    switchToActivatorPhoneLoginFragment(userInfo2, activatorPhoneInfo2);
                }
            }
        }
    }

    // 查询使用的激活号码是不是已经被注册过, 如果是, 且还没有被回收, 则跳转到登录页面,
    private void queryActivatorPhoneUserInfo(final ActivatorPhoneInfo activatorPhoneInfo) {
        // Single-SIM counterpart of queryDualSimUserInfo. Here the controller reports the result
        // through one callback method per outcome instead of a status list, and each method
        // chooses its own destination.
        AccountLog.d(TAG, "start to query activator phone user info");
        statActivatorPhoneEvent("query_phone_info", 1);
        QueryPhoneInfoParams queryPhoneInfoParams = new QueryPhoneInfoParams.Builder()
                .phoneHashActivatorToken(activatorPhoneInfo)
                .build();
        mLoginUIController.queryPhoneUserInfo(queryPhoneInfoParams, new PhoneLoginController.PhoneUserInfoCallback() {
            @Override
            public void onRecycledOrNotRegisteredPhone(RegisterUserInfo userInfo) {
                // 是回收了的手机号或未注册的手机号，跳到注册流程
                AccountLog.d(TAG, "recycled phone or not registered phone, go to register");
                // In this callback and the next two, the event is recorded before the alive check,
                // so it counts even when no page switch follows.
                statActivatorPhoneEvent("not_registered_phone", 1);
                if (!checkAttachedActivityAlive()) {
                    AccountLog.d(TAG, "attached activity is not alive");
                    return;
                }
                // Recycled or unregistered numbers both go to registration with this SIM's token.
                switchToActivatorPhoneRegisterFragment(userInfo, activatorPhoneInfo);
            }

            @Override
            public void onNotRecycledRegisteredPhone(RegisterUserInfo userInfo) {
                // 已经使用过，且未被回收的手机号,跳转到登录
                AccountLog.d(TAG, "registered but recycled phone, go to login");
                statActivatorPhoneEvent("registered_not_recycled_phone", 1);
                if (!checkAttachedActivityAlive()) {
                    AccountLog.d(TAG, "attached activity is not alive");
                    return;
                }
                switchToActivatorPhoneLoginFragment(userInfo, activatorPhoneInfo);
            }

            @Override
            public void onProbablyRecycleRegisteredPhone(RegisterUserInfo userInfo) {
                AccountLog.d(TAG, "probably recycled but registered phone");
                statActivatorPhoneEvent("registered_possibly_recycled_phone", 1);
                if (!checkAttachedActivityAlive()) {
                    AccountLog.d(TAG, "attached activity is not alive");
                    return;
                }
                // 注册了, 但是可能被回收的号码, 跳转到手机号输入页面
                switchToActivatorPhonePossiblyRecycledPhone();
            }

            @Override
            public void onPhoneNumInvalid() {
                // An invalid number gets no retry and goes straight to the ticket page.
                AccountLog.i(TAG, "queryPhoneUserInfo: activator phone error");
                statActivatorPhoneEvent("failed_to_query_phone_info", 1);
                if (!checkAttachedActivityAlive()) {
                    AccountLog.d(TAG, "attached activity is not alive");
                    return;
                }
                // 跳转到普通的输入手机号处登录的页面
                switchToPhoneTicketLoginFragment(true);
            }

            @Override
            public void onTicketOrTokenInvalid() {
                AccountLog.i(TAG, "queryPhoneUserInfo:token expired");
                if (!checkAttachedActivityAlive()) {
                    AccountLog.d(TAG, "attached activity is not alive");
                    return;
                }
                // 先重试一次, 再失败需要降级到输入手机号的页面
                if (retryGetActivatorPhone) {
                    // Same one-time uncached retry as the dual path. The flag is shared, so an
                    // expiry already retried on the dual path goes straight to the ticket page
                    // here.
                    getActivatorPhoneNums(false);
                    retryGetActivatorPhone = false;
                } else {
                    statActivatorPhoneEvent("failed_to_query_phone_info", 1);
                    switchToPhoneTicketLoginFragment(true);
                }
            }

            @Override
            public void onQueryFailed(PhoneLoginController.ErrorCode code, String description) {
                AccountLog.i(TAG, "queryPhoneUserInfo:" + description);
                // Records the failure before the alive check, then falls back to the ticket page;
                // the error code and description are only logged.
                statActivatorPhoneEvent("failed_to_query_phone_info", 1);
                if (!checkAttachedActivityAlive()) {
                    AccountLog.d(TAG, "attached activity is not alive");
                    return;
                }
                // 失败需要降级到输入手机号的页面
                switchToPhoneTicketLoginFragment(true);
            }
        }, false);
    }

    /**
     * Single-SIM form. It passes null for the second SIM, which the full method reads as count 1
     * and no second verification.
     */
    private void switchToActivatorPhoneLoginFragment(RegisterUserInfo userInfo, ActivatorPhoneInfo activatorPhoneInfo) {
        switchToActivatorPhoneLoginFragment(userInfo, activatorPhoneInfo, null, null);
    }

    private void switchToActivatorPhoneLoginFragment(final RegisterUserInfo userInfo,
                                                     final ActivatorPhoneInfo activatorPhoneInfo1,
                                                     RegisterUserInfo userInfo2,
                                                     final ActivatorPhoneInfo activatorPhoneInfo2) {
        // The statistics count is 2 only when a second user info is supplied.
        statActivatorPhoneEvent("switch_activator_phone_login_page", userInfo2 != null ? 2 : 1);
        // When automatic verification is on, a Runnable that starts verification for each supplied
        // slot is submitted to the shared executor. The method then goes on to the page switch.
        if (autoVerifyActivatorPhone()) {
            XiaomiPassportExecutor.getSingleton().execute(new Runnable() {
                @Override
                public void run() {
                    // The null checks are needed because the single-SIM overload passes null for
                    // the second phone, and the first is checked in the same way.
                    if (activatorPhoneInfo1 != null) {
                        mActivatorPhoneController.startVerifyPhoneNum(activatorPhoneInfo1.slotId);
                    }
                    if (activatorPhoneInfo2 != null) {
                        mActivatorPhoneController.startVerifyPhoneNum(activatorPhoneInfo2.slotId);
                    }
                }
            });
        }
        // Forwards this fragment's arguments and the login interface, so the login page keeps the
        // caller's options and result handling.
        ActivatorPhoneLoginFragment fragment = ActivatorPhoneLoginFragment.newInstance(userInfo, activatorPhoneInfo1, userInfo2, activatorPhoneInfo2,
                getArguments(), mOnLoginInterface);
        SysHelper.replaceToFragment(getActivity(), fragment, true);
    }

    private void switchToActivatorPhoneRegisterFragment(RegisterUserInfo userInfo, ActivatorPhoneInfo activatorPhoneInfo) {
        switchToActivatorPhoneRegisterFragment(userInfo, activatorPhoneInfo, null, null);
    }

    private void switchToActivatorPhoneRegisterFragment(RegisterUserInfo userInfo,
                                                        ActivatorPhoneInfo activatorPhoneInfo1,
                                                        RegisterUserInfo userInfo2,
                                                        ActivatorPhoneInfo activatorPhoneInfo2) {
        statActivatorPhoneEvent("switch_activator_phone_reg_page", userInfo2 != null ? 2 : 1);
        // The dual factory also serves the single-SIM case; the single overload passes null for
        // the second pair.
        ActivatorPhoneRegisterFragment fragment = ActivatorPhoneRegisterFragment.newDualPhoneInstance(userInfo, activatorPhoneInfo1,
                userInfo2, activatorPhoneInfo2, getArguments(), mOnLoginInterface);
        SysHelper.replaceToFragment(getActivity(), fragment, true);
    }

    /**
     * A possibly recycled number gets no activator-based page, so the user enters a number on the
     * ticket login page instead.
     */
    private void switchToActivatorPhonePossiblyRecycledPhone() {
        switchToPhoneTicketLoginFragment(true);
    }

}
