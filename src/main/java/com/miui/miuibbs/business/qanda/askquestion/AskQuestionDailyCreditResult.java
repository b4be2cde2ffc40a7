/*
 * Gson target for the daily credit reply, adding rewardleft and usercredit to BizResult.
 */
package com.miui.miuibbs.business.qanda.askquestion;

import com.miui.miuibbs.api.BizResult;

/**
 * 获取发布问题界面每日积分结果
 */
public class AskQuestionDailyCreditResult extends BizResult {
    public int rewardleft;
    public int usercredit;
}
