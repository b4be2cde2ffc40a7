/*
 * Base result for business requests; success means the error field is exactly "0".
 */
package com.miui.miuibbs.api;

import com.miui.miuibbs.util.StringUtils;

/**
 * 业务请求的通用返回结果
 */
public class BizResult {
    /**
     * 错误相关常量
     */
    private static final String ERROR_SUCCESS = "0";

    /**
     * 返回错误信息
     */
    private String error;

    /**
     * 返回 desc
     */
    private String desc;

    /**
     * 判断业务请求是否成功
     *
     * @return true 业务请求成功，false 业务请求失败
     */
    public boolean isSuccess() {
        // Calling equals on the constant makes a null error give false instead of throwing.
        return ERROR_SUCCESS.equals(error);
    }

    public String getError() {
        return StringUtils.isEmpty(error) ? "" : error;
    }

    public String getDesc() {
        return desc;
    }
}
