/*
 * Pages through the posts of one thread by rebuilding the post-list URL with lastposition, limit
 * and reverse parameters. It then sends it through SoapLoader's network path, and parseContent
 * passes the reply string through unchanged. Order toggling and paging both go through load, which
 * skips a URL identical to the last one sent.
 */
package com.miui.miuibbs.provider.utility;

import android.content.Context;

import com.miui.miuibbs.api.ApiManager;
import com.miui.miuibbs.api.Path;
import com.miui.miuibbs.util.UriUtil;

import java.util.Map;

public class ReplyPostLoader extends SoapLoader {

    @SuppressWarnings("unused")
    private static final String TAG = "ReplyPostLoader";

    public static final int ORDER_ASCEND = 0;
    public static final int ORDER_DESCEND = 1;
    public static final int MAX_STICKY_POST = 23;
    /**
     * Indexed by the order constant: ascending starts at -1 (no lastposition is sent), descending
     * starts at Integer.MAX_VALUE.
     */
    public static final int[] INDEX_DEFAULT = new int[] { -1, Integer.MAX_VALUE };
    public static final int DEFAULT_LIMIT = 10;

    public int mOrder = ORDER_ASCEND;
    private String mLastUrl;
    private ErrorCallback mErrorCallback;
    private final String mTid;

    public ReplyPostLoader(Context context, String tid) {
        this(context, tid, null);
    }

    public ReplyPostLoader(Context context, String tid, ErrorCallback errorcallback) {
        // The first request asks for up to MAX_STICKY_POST (23) posts in ascending order. Its URL
        // is not stored in mLastUrl, so a later load of the same URL is still sent.
        super(context, getUri(tid, INDEX_DEFAULT[ORDER_ASCEND], (long) MAX_STICKY_POST, true));
        mErrorCallback = errorcallback;
        mTid = tid;
    }

    public int getOrder() {
        return mOrder;
    }

    public void toggleOrder() {
        mOrder = mOrder == ORDER_DESCEND ? ORDER_ASCEND : ORDER_DESCEND;
        // For example, switching to descending builds lastposition=2147483647, limit=10,
        // reverse=1.
        load(mTid, INDEX_DEFAULT[mOrder], DEFAULT_LIMIT, mOrder == ORDER_DESCEND);
    }

    public void loadMore(int index, int size) {
        load(mTid, index, (long) size, mOrder == ORDER_DESCEND);
    }

    public void load(String tid, long start, long end, boolean reverse) {
        String url = getUri(tid, start, end, reverse);
        // Do not reload the same page twice
        if (url != null && !url.equals(mLastUrl)) {
            mLastUrl = url;
            setUrl(mLastUrl);
            remoteLoad();
        }
    }

    private static String getUri(String tid, long start, long end, boolean reverse) {
        Map<String, String> param = UriUtil.queryBuilder()
                .put("tid", tid)
                .put("lastposition", start >= 0 ? String.valueOf(start) : null)
                .put("limit", String.valueOf(end))
                .put("reverse", reverse ? "1" : null)
                .build();
        return UriUtil.buildUri(ApiManager.getInstance().getPath(Path.KEY_POST_LIST), param).toString();
    }

    @Override
    protected Object parseContent(String content) {
        if (content == null) return null;
        return content;
    }
}
