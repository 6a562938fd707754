/*
 * Stand-in for Huawei's ads identifier client (HMS, not served here). No ad service is rebuilt: the
 * lookup answers, but with no identifier, as a device that gives none out.
 */
package com.huawei.hms.ads.identifier;

import android.content.Context;

import java.io.IOException;

public class AdvertisingIdClient {
    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        return new Info("");
    }

    public static final class Info {
        private final String id;

        Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
