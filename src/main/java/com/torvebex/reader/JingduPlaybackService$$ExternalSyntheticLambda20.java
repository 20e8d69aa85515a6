/*
 * A Runnable that holds a JingduPlaybackService, a JSONArray, three ints, a long and a boolean,
 * all set once in its constructor. When run, it passes all seven values in the same order to a
 * single static method of JingduPlaybackService, so the call can be handed off and run later with
 * arguments fixed at creation.
 */
package com.torvebex.reader;

import org.json.JSONArray;

public final /* synthetic */ class JingduPlaybackService$$ExternalSyntheticLambda20 implements Runnable {
    public final /* synthetic */ JingduPlaybackService f$0;
    public final /* synthetic */ JSONArray f$1;
    public final /* synthetic */ int f$2;
    public final /* synthetic */ int f$3;
    public final /* synthetic */ int f$4;
    public final /* synthetic */ long f$5;
    public final /* synthetic */ boolean f$6;

    public /* synthetic */ JingduPlaybackService$$ExternalSyntheticLambda20(JingduPlaybackService jingduPlaybackService, JSONArray jSONArray, int i, int i2, int i3, long j, boolean z) {
        this.f$0 = jingduPlaybackService;
        this.f$1 = jSONArray;
        this.f$2 = i;
        this.f$3 = i2;
        this.f$4 = i3;
        this.f$5 = j;
        this.f$6 = z;
    }

    @Override // java.lang.Runnable
    public final void run() {
        JingduPlaybackService.$r8$lambda$Pz4q66AMLpYO4jQr2nFFqCOHYVE(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6);
    }
}
