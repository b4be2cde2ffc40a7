/*
 * Server result for posting a question, adding the returned tid.
 */
package com.miui.miuibbs.business.qanda.askquestion;

import com.miui.miuibbs.api.BizResult;

public class AskQuestionResult extends BizResult {
    public String tid;
}
