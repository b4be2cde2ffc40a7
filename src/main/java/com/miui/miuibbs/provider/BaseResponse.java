/*
 * Wraps a server reply: isSuccess is true only when error is 0, and data keeps the payload as a
 * raw Gson tree.
 */
package com.miui.miuibbs.provider;

import com.google.gson.JsonElement;

public class BaseResponse {
    private static final int SUCCESS = 0;

    public int error;
    public JsonElement data;

    public boolean isSuccess() {
        return error == SUCCESS;
    }
}
