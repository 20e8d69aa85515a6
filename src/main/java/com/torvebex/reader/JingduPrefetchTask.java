/*
 * A Runnable that holds a JingduPlaybackService, a JSONArray, three ints, a long and a boolean,
 * all set once in its constructor. When run, it passes all seven values in the same order to a
 * single static method of JingduPlaybackService, so the call can be handed off and run later with
 * arguments fixed at creation.
 */
package com.torvebex.reader;

import org.json.JSONArray;

public final class JingduPrefetchTask implements Runnable {
    public final JingduPlaybackService service;
    public final JSONArray rows;
    public final int current;
    public final int from;
    public final int to;
    public final long generation;
    public final boolean generate;

    public JingduPrefetchTask(JingduPlaybackService service, JSONArray rows, int current, int from, int to, long generation, boolean generate) {
        this.service = service;
        this.rows = rows;
        this.current = current;
        this.from = from;
        this.to = to;
        this.generation = generation;
        this.generate = generate;
    }

    @Override
    public final void run() {
        JingduPlaybackService.prefetchRows(service, rows, current, from, to, generation, generate);
    }
}
