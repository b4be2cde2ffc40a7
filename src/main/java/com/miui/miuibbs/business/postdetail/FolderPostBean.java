/*
 * Holds one post or reply of a thread, filled from a JSON object whose keys are the string
 * constants below. It also carries two list-display fields, itemType and hasBottomLine, that the
 * adapter reads to pick the row layout and divider. Server flags arrive as strings and the is...
 * methods compare them against "1", so any other value, including null, reads as false. The JSON
 * constructor leaves itemType at ITEM_TYPE_NORMAL. The adapter later changes isliked and likes in
 * place when a like is toggled.
 */
package com.miui.miuibbs.business.postdetail;

import com.miui.miuibbs.provider.Segment;
import com.miui.miuibbs.util.FormatUtil;
import com.miui.miuibbs.util.JsonUtil;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FolderPostBean {

	/**
	 * The "1" flag value is also what isBestAnswer and isCanReward compare against, not only the
	 * like state.
	 */
	public static final String IS_LIKE = "1";


	public static final String IS_NOT_LIKE = "0";

	public static final String AUTHOR = "author";
	public static final String MESSAGE = "message";

	public static final String REPLY_UID = "replyUid";

	public static final String REPLY_USER_NAME = "replyUsername";

	public static final String FROM_CLIENT = "fromClient";

	public static final String SUBJECT = "subject";

	public static final String PPID = "ppid";

	public static final String POSITION = "position";

	public static final String GROUP_ID = "groupid";

	public static final String GROUP_TITLE = "grouptitle";

	public static final String FIRST = "first";

	public static final String TYPE = "type";

	public static final String HOT = "hot";

	public static final String STICKY = "sticky";
	public static final String TID = "tid";
	public static final String PID = "pid";
	public static final String AUTHOR_ID = "authorid";
	public static final String CAN_DELETE = "canDelete";
	public static final String CAN_REWARD = "canReward";
	public static final String BEST_ANSWER = "bestanswer";
	public static final String LIKES = "likes";
	public static final String IS_LIKED = "isliked";
	public static final String TOPID = "topid";
	public static final String DATELINE = "dateline";
	public String pid;
	public String replyUid;
	public String replyUsername;
	public String topid;
	public String authorid;
	public String author;
	public long dateline;
	public List<Segment> msgSegments;
	public String ppid;
	public String tid;
	public String first;
	public String subject;
	public long position;
	public boolean sticky;
	public String groupid;
	public String grouptitle;
	public String fromClient;
	public int hot;
	public String canDelete;
	public String canReward;
	private String bestanswer; // 1表示是最佳答案
	public String isliked; // 1表示已赞 0/null表示未赞
	public int likes; // 赞数

	public static final int DEFAULT_LIMIT = 10;
	/**
	 * Row kinds for PostDetailListAdapter; values must stay in 0..3 because the adapter reports
	 * four view types and ListView requires each type to be below that count.
	 */
	public static final int ITEM_TYPE_NORMAL = 0;
	public static final int ITEM_TYPE_HOT_TITLE = 1;
	public static final int ITEM_TYPE_ALL_TITLE = 2;
	public static final int ITEM_TYPE_NO_COMMEND = 3;
	public int itemType = ITEM_TYPE_NORMAL;
	/**
	 * When false the adapter hides the row divider with INVISIBLE, so the row keeps its height.
	 */
	public boolean hasBottomLine = true;

	public FolderPostBean() {
	}

	public FolderPostBean(JSONObject object) throws JSONException {
		super();
		pid = JsonUtil.getJsonString(object, PID);
		topid = JsonUtil.getJsonString(object, TOPID);
		authorid = JsonUtil.getJsonString(object, AUTHOR_ID);
		author = JsonUtil.getJsonString(object, AUTHOR);
		replyUid = JsonUtil.getJsonString(object, REPLY_UID);
		replyUsername = JsonUtil.getJsonString(object, REPLY_USER_NAME);

		// The JSON value is multiplied by 1000, so 1500000000 becomes 1500000000000; callers only
		// ever see the scaled value.
		dateline = JsonUtil.getJsonLong(object, DATELINE) * 1000L;
		msgSegments = Segment.parseSegment(JsonUtil.getJsonString(object, MESSAGE));
		ppid = JsonUtil.getJsonString(object, PPID);
		tid = JsonUtil.getJsonString(object, TID);
		first = JsonUtil.getJsonString(object, FIRST);
		subject = JsonUtil.getJsonString(object, SUBJECT);
		position = FormatUtil.parseLong(JsonUtil.getJsonString(object, POSITION));
		// Any positive number marks the post sticky, so 2 counts as well as 1.
		sticky = (JsonUtil.getJsonLong(object, STICKY) > 0);
		groupid = JsonUtil.getJsonString(object, GROUP_ID);
		grouptitle = JsonUtil.getJsonString(object, GROUP_TITLE);
		fromClient = JsonUtil.getJsonString(object, FROM_CLIENT);
		hot = JsonUtil.getJsonInt(object, HOT);

		canDelete = JsonUtil.getJsonString(object, CAN_DELETE);
		canReward = JsonUtil.getJsonString(object, CAN_REWARD);

		bestanswer = JsonUtil.getJsonString(object, BEST_ANSWER);

		likes = JsonUtil.getJsonInt(object, LIKES);
		isliked = JsonUtil.getJsonString(object, IS_LIKED);
	}

	public boolean isBestAnswer() {
		return IS_LIKE.equals(bestanswer);
	}
	public boolean isLiked() {
		return IS_LIKE.equals(isliked);
	}
	public boolean isHot() {
		// Only exactly 1 counts; a hot value of 2 returns false.
		return 1 == hot;
	}
	public boolean isCanReward() {
		return IS_LIKE.equals(canReward);
	}

	public void setBestAnswer(String isok) {
		bestanswer = isok;
	}

	public boolean isFirst() {
		return "1".equals(first);
	}

	public boolean isSticky() {
		return sticky;
	}

	public boolean canBeDeleted() {
		// Both "1" and "2" allow deletion, while isDeleteByAuthor accepts only "1", so "2" is
		// deletable but not by-author.
		return "1".equalsIgnoreCase(canDelete) || "2".equalsIgnoreCase(canDelete);
	}

	public boolean isDeleteByAuthor(){
		return "1".equalsIgnoreCase(canDelete);
	}

	public String getPid() {
		return pid;
	}
}
