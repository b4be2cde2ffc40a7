/*
 * Loads data either from a cache provider or, when there is no usable cache or a refresh was
 * requested, from the network through a subclass's onRemoteLoad. A network round returns null from
 * loadInBackground. The reply then comes back through onSuccessResponse, which writes the cache
 * and forces another load. If the cache is then available, that second pass reads it and hands it
 * to the subclass's parseContent. The volatile mNeedSendRequest flag is shared between the loader
 * thread and the response callbacks.
 */
package com.miui.miuibbs.provider.utility;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.miui.miuibbs.R;
import com.miui.miuibbs.util.UiUtil;
import com.miui.miuibbs.utility.ICacheProvider;
import com.miui.miuibbs.utility.SimpleCacheProvider;

import java.io.IOException;

public abstract class RemoteLoader<T> extends AsyncTaskLoader<Object> {

    @SuppressWarnings("unused")
    private static final String TAG = "RemoteLoader";

    /**
     * 这个标志位不完全等价于缓存文件是否可用，假如某一次连接发生了错误,这个标志位被置为true,
     * 这次错误的数据仍然不会被保存， 同时为了让所有的数据都重现从远端加载一次，这个标志位
     * 也被设为true
     */
    private volatile boolean mNeedSendRequest = false;
    /**
     * Defaults to a SimpleCacheProvider and may be replaced through setCacheProvider.
     */
    private ICacheProvider<T> mCacheProvider;

    public RemoteLoader(Context context) {
        super(context);
        mCacheProvider = new SimpleCacheProvider<T>();
    }

    protected void setCacheProvider(ICacheProvider<T> provider) {
        // A null provider is ignored, so the current provider stays in place.
        if (provider != null) {
            mCacheProvider = provider;
        }
    }

    @Override
    public Object loadInBackground() {
        Object result = null;
        // A network round delivers null here; the real data arrives only on the forced reload
        // after the reply has been cached.
        if (!mCacheProvider.isCacheAvailable() || mNeedSendRequest) {
            // Cleared before the request so that a failure in this round can set it again.
            mNeedSendRequest = false;
            remoteLoad();
        } else {
            T data = mCacheProvider.readCache();
            result = parseContent(data);
        }
        return result;
    }

    public void remoteLoad() {
        onRemoteLoad();
    }

    @Override
    public void deliverResult(Object data) {
        // A loader that has been reset drops the result.
        if (isReset()) {
            // An async query came in while the loader is reset
            return;
        }
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    public void setNeedRequest() {
        mNeedSendRequest = true;
    }

    @Override
    protected void onStartLoading() {
        // Every start runs a fresh load; no earlier result is kept or redelivered.
        forceLoad();
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        onStopLoading();
    }

    protected void onSuccessResponse(T response) {
        // A successful write reruns loadInBackground, which now finds the cache and parses it.
        if (mCacheProvider.writeCache(response)) {
            forceLoad();
        } else {
            // The unsaved reply is not delivered, and the next load goes to the network again.
            mNeedSendRequest = true;
        }
    }

    protected void onFailureResponse(Throwable throwable) {
        // The flag sends the next load (the next start or refresh) to the network again instead
        // of reading the cache.
        mNeedSendRequest = true;
        throwable.printStackTrace();
        // Only I/O failures show the no-connection toast; other errors are only printed.
        if (throwable instanceof IOException) {
            UiUtil.showToast(R.string.error_no_connection);
        }
    }

    protected abstract void onRemoteLoad();

    protected abstract Object parseContent(T content);
}
