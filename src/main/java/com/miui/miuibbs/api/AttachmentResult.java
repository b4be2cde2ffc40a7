/*
 * Request result that adds an attachment id, aid, to error and desc.
 */
package com.miui.miuibbs.api;

public class AttachmentResult extends BizResult {
    private String aid;

    public String getAid() {
        return aid;
    }
}
