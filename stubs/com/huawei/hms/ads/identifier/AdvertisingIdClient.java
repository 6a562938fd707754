/*
 * Stand-in for Huawei's ads identifier client (HMS, not served here). There is no HMS Core on this
 * host, so no identifier can be had: every lookup fails as it does on a device without the service.
 */
package com.huawei.hms.ads.identifier;

import android.content.Context;

import java.io.IOException;

public class AdvertisingIdClient {
    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        throw new IOException("HMS Core advertising identifier service is not available");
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
