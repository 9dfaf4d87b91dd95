/*
 * Wraps one process-wide Volley queue with no response cache, six network dispatcher threads and
 * an HTTP stack whose sockets come from a TLS socket factory. The queue is started in the
 * constructor, so add only hands requests over.
 */
package com.valtarel.sdk.api;

import com.android.volley.Request;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.valtarel.sdk.push.mqtt.SslSocketFactories;

/**
 * Class RequestQueue
 *
 */
public class RequestQueue {

    private final int threadCount = 6;
    private com.android.volley.RequestQueue volleyQueue = null;

    /**
     * The JVM initializes Holder on first access to getInstance, so the queue is built once,
     * lazily, without explicit locking.
     */
    private static class Holder {
        private static final RequestQueue instance = new RequestQueue();
    }

    public static RequestQueue getInstance() {
        return Holder.instance;
    }

    private RequestQueue() {
        if (volleyQueue == null) {
            BasicNetwork baseNetwork = new BasicNetwork(new HurlStack(null,
                    SslSocketFactories.createForProtocol("TLS")));
            volleyQueue = new com.android.volley.RequestQueue(new NoCache(), baseNetwork, threadCount);
            volleyQueue.start();
        }
    }

    public void add(final Request<?> request) {
        if(volleyQueue != null) {
            volleyQueue.add(request);
        }
    }

    public com.android.volley.RequestQueue getQueue() {
        return volleyQueue;
    }

}
