package com.miui.miuibbs.api;

/**
 * 当前用户签到信息
 */
public class CheckInResult extends BizResult {

    /**
     * 未签到
     */
    public static final String STATUS_CHECK_IN = "0";
    /**
     * 已签到
     */
    public static final String STATUS_CHECKED = "1";

    /**
     * 该方法需要兼容 error=1 的情况
     *
     * @return true 业务请求成功，false 业务请求失败
     */
    @Override
    public boolean isSuccess() {
        // Here the error field carries the check-in status, so both "0" and "1" count as success.
        // Anything else, empty included, fails.
        return STATUS_CHECK_IN.equals(getError()) || STATUS_CHECKED.equals(getError());
    }
}
