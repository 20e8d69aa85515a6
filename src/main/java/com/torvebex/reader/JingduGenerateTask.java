/*
 * A Runnable that holds a JingduPlaybackService, a long, a JSONObject and three Strings, all set
 * once in its constructor. When run, it passes all six values in the same order to a single static
 * method of JingduPlaybackService, so the call runs later with arguments fixed at creation.
 */
package com.torvebex.reader;

import org.json.JSONObject;

public final class JingduGenerateTask implements Runnable {
    public final JingduPlaybackService service;
    public final long generation;
    public final JSONObject request;
    public final String base;
    public final String authorization;
    public final String cacheKey;

    public JingduGenerateTask(JingduPlaybackService service, long generation, JSONObject request, String base, String authorization, String cacheKey) {
        this.service = service;
        this.generation = generation;
        this.request = request;
        this.base = base;
        this.authorization = authorization;
        this.cacheKey = cacheKey;
    }

    @Override
    public final void run() {
        JingduPlaybackService.generateRow(service, generation, request, base, authorization, cacheKey);
    }
}
