/*
 * Start: MainActivity registers the plugin, the bridge loads it with the page, and load()
 * deletes transfer files an earlier run left in the cache dir. The README's start command runs
 * this test, which prints what the bridge loaded. A second start finds the first one's stored
 * version and loads the page again.
 */
package com.torvebex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
  @Test public void mainActivityLoadsPluginAndRemovesStaleTransfers()throws Exception{
    final File stale=new File(RuntimeEnvironment.getApplication().getCacheDir(),"jingdu-transfer-old.bin");assertTrue(stale.createNewFile());
    final ReaderHarness app=new ReaderHarness();
    final String page=shadowOf(app.bridge.getWebView()).getLastLoadedUrl();
    System.out.println("Bridge loaded plugin "+app.bridge.getPlugin("JingduNative").getId()+" ("+app.plugin.getClass().getName()+") and page "+page);
    assertEquals("https://localhost",page);assertTrue(new String(app.activity.getAssets().open("public/index.html").readAllBytes(),StandardCharsets.UTF_8).contains("JingduNative"));assertFalse(stale.exists());
    // Opened again: the bridge finds the version that the first start stored and loads the page once more.
    app.controller.pause().stop().destroy();assertEquals("https://localhost",shadowOf(new ReaderHarness().bridge.getWebView()).getLastLoadedUrl());
  }
}
