// Stand-in for the sign-in SDK's captcha download. Captchas come from the vendor's servers, which
// the stand-in cannot reach, so the result is null (the screen keeps what it showed).
package com.xiaomi.passport.task;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Pair;

public class DownloadCaptchaTask extends AsyncTask<Void, Void, Pair<Bitmap, String>> {

    public interface OnPostExecuteRunnable {
        void run(Pair<Bitmap, String> result);
    }

    private final OnPostExecuteRunnable mOnPostExecute;

    private DownloadCaptchaTask(Builder builder) {
        mOnPostExecute = builder.mOnPostExecute;
    }

    @Override
    protected Pair<Bitmap, String> doInBackground(Void... params) {
        return null;
    }

    @Override
    protected void onPostExecute(Pair<Bitmap, String> result) {
        if (mOnPostExecute != null) {
            mOnPostExecute.run(result);
        }
    }

    public static class Builder {
        private OnPostExecuteRunnable mOnPostExecute;

        /**
         * This stub ignores the url, whereas the SDK downloads the captcha image from it.
         */
        public Builder setCaptchaUrl(String url) {
            return this;
        }

        public Builder setOnPostExecuteRunnable(OnPostExecuteRunnable runnable) {
            mOnPostExecute = runnable;
            return this;
        }

        public DownloadCaptchaTask build() {
            return new DownloadCaptchaTask(this);
        }
    }
}
