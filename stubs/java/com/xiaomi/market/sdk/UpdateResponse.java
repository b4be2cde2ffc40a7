// Stand-in for the app-store update SDK's update description. The stand-in agent never finds an
// update, so it hands listeners null instead of one of these.
package com.xiaomi.market.sdk;

public class UpdateResponse {
}
