/*
 * A Runnable that holds a JingduPlaybackService, a long, a JSONObject and three Strings, all set
 * once in its constructor. When run, it passes all six values in the same order to a single static
 * method of JingduPlaybackService, so the call runs later with arguments fixed at creation.
 */
package com.torvebex.reader;

import org.json.JSONObject;

public final /* synthetic */ class JingduPlaybackService$$ExternalSyntheticLambda22 implements Runnable {
    public final /* synthetic */ JingduPlaybackService f$0;
    public final /* synthetic */ long f$1;
    public final /* synthetic */ JSONObject f$2;
    public final /* synthetic */ String f$3;
    public final /* synthetic */ String f$4;
    public final /* synthetic */ String f$5;

    public /* synthetic */ JingduPlaybackService$$ExternalSyntheticLambda22(JingduPlaybackService jingduPlaybackService, long j, JSONObject jSONObject, String str, String str2, String str3) {
        this.f$0 = jingduPlaybackService;
        this.f$1 = j;
        this.f$2 = jSONObject;
        this.f$3 = str;
        this.f$4 = str2;
        this.f$5 = str3;
    }

    @Override // java.lang.Runnable
    public final void run() {
        JingduPlaybackService.$r8$lambda$6oM3sgOEdroyOcYs2hs_mNz_2pA(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5);
    }
}
