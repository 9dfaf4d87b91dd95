package com.valtarel.sdk.api;

import com.a.a.a.e;
import com.a.a.a.h;
import com.a.a.a.j;
import com.a.a.m;
import com.valtarel.sdk.push.mqtt.SslSocketFactories;

/**
 * Class RequestQueue
 *
 */
public class RequestQueue {

    private final int threadCount = 6;
    private m volleyQueue = null;

    private static class Holder {
        private static final RequestQueue instance = new RequestQueue();
    }

    public static RequestQueue getInstance() {
        return Holder.instance;
    }

    private RequestQueue() {
        if (volleyQueue == null) {
            com.a.a.a.a baseNetwork = new com.a.a.a.a(new e(null,
                    SslSocketFactories.createForProtocol("TLS")));
            volleyQueue = new m(new h(), baseNetwork, threadCount);
            volleyQueue.a();
        }
    }

    public void add(final j request) {
        if(volleyQueue != null) {
            volleyQueue.a(request);
        }
    }

    public m getQueue() {
        return volleyQueue;
    }

}
