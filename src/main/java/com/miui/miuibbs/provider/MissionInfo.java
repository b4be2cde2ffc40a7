package com.miui.miuibbs.provider;

import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;

public class MissionInfo {
    public static final int GROUP_NORMAL = 0;
    public static final int GROUP_ADVANCED = 1;

    /**
     * Statuses run in order from 0 to 3: not started, then started, then prize claimed, then
     * finished. Compare against these constants rather than raw numbers.
     */
    public static final int MISSION_STATUS_READY = 0; // not started or can be
                                                      // started multiple times
                                                      // (normal
    // mission)
    public static final int MISSION_STATUS_STARTED = 1; // started, but not
                                                        // claimed prize yet
    public static final int MISSION_STATUS_RECEIVE_PRIZE = 2;// started, claimed
                                                              // prize, not
                                                              // finished
    // all task
    // requirements
    public static final int MISSION_STATUS_FINISHED = 3;// received prize, or
                                                        // can not be started
                                                        // again (task mission)

    /**
     * id : 任务编号 name : 任务名称 icon : 任务的大图片 prize : 任务的奖励 cycle : 任务的时长
     * group : 任务组类型，用于列表分组 status : 任务状态，0未开始 1任务已开始 2任务领取奖励 3任务已完成 url :
     * 任务的点击跳转界面 condition : 任务达成的条件 instruction : 任务的使用介绍，用于显示
     * statusWord : 任务状态描述
     */
    private String id;
    private String name;
    private String icon;
    private String prize;
    private String cycle;
    /**
     * Holds GROUP_NORMAL or GROUP_ADVANCED and decides which section of the list the mission is
     * shown in.
     */
    private int group;
    private int status;
    private String url;
    private String condition;
    private JsonObject[] instruction;
    private String statusWord;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getIconUrl() {
        return icon;
    }

    public String getPrize() {
        return prize;
    }

    public String getCycle() {
        return cycle;
    }

    public int getGroup() {
        return group;
    }

    public int getStatus() {
        return status;
    }

    public String getCondition() {
        return condition;
    }

    /**
     * Arrays.toString joins the JSON text of each JsonObject as "[a, b]", which is JSON array text
     * that Segment.parseSegment can read. The parse runs again on every call. On a JSONException
     * the error is logged and null is returned, so callers must handle null as well as an empty
     * list.
     */
    public List<Segment> getInstruction() {
        List<Segment> segments = null;
        try {
            segments = Segment.parseSegment(Arrays.toString(instruction));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return segments;
    }

    public String getUrl() {
        return url;
    }

    public String getStatusWord() {
        return statusWord;
    }
}
