// Stand-in for the push SDK's logger hook: the app hands one of these to the push client so its
// log lines go wherever the app wants.
package com.xiaomi.channel.commonutils.logger;

public interface LoggerInterface {

    void setTag(String tag);

    void log(String content);

    void log(String content, Throwable t);
}
