// Stand-in for the sign-in SDK's shared background executor.
package com.xiaomi.passport.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class XiaomiPassportExecutor {

    private static final ExecutorService sExecutor = Executors.newCachedThreadPool();

    private XiaomiPassportExecutor() {
    }

    public static ExecutorService getSingleton() {
        return sExecutor;
    }
}
