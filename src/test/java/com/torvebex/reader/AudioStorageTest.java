/*
 * The background audio cache, offline audio, repairing one segment and the release
 * check, each called through the bridge that MainActivity creates.
 */
package com.torvebex.reader;

import static com.torvebex.reader.RemoteListeningTest.HEX;
import static com.torvebex.reader.RemoteListeningTest.key;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.getcapacitor.JSObject;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each test builds its own ReaderHarness and calls plugin methods by name with JSON text; refusals
 * are checked by their exact message, so rewording a message breaks these tests.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioStorageTest {
  /**
   * Returns the SHA-256 of the UTF-8 text as 64 lowercase hex digits; value&255 turns a signed
   * byte such as -1 into 255, so it prints as ff and not as a sign-extended value.
   */
  static String sha256(final String text)throws Exception{final StringBuilder hex=new StringBuilder();for(final byte value:MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)))hex.append(String.format("%02x",value&255));return hex.toString();}

  @Test public void cacheStoresChunkedFilesRefusesWrongOffsetsAndClears()throws Exception{
    // key(0) is stored from two chunks of two bytes and one byte with no offline key, so the size
    // read back for it below is 3.
    final ReaderHarness app=new ReaderHarness();app.storeAudio(key(0),null,new byte[]{1,2},new byte[]{3});
    final String keys="{\"keys\":["+JSONObject.quote(key(0))+","+JSONObject.quote(key(1))+"]}";JSObject state=app.ok("backgroundAudioCacheState",keys);
    assertEquals(1,state.getJSONArray("keys").length());assertEquals(3,state.getJSObject("sizes").getLong(key(0)));
    final String id=app.ok("beginBackgroundAudio","{\"key\":"+JSONObject.quote(key(1))+",\"size\":2}").getString("id");
    // A transfer's first append must start at offset 0, so a chunk at offset 1 is refused; AQ== is
    // a single byte in base64.
    assertEquals("音频分块顺序或格式不正确",app.rejected("appendBackgroundAudio","{\"id\":\""+id+"\",\"offset\":1,\"data\":\"AQ==\"}"));
    // After the cancel the id no longer exists, so even an append at the right offset 0 is
    // refused.
    app.ok("cancelBackgroundAudio","{\"id\":\""+id+"\"}");assertEquals("音频暂存已取消或失效，请重试",app.rejected("appendBackgroundAudio","{\"id\":\""+id+"\",\"offset\":0,\"data\":\"AQ==\"}"));
    app.ok("clearBackgroundAudioCache","{}");assertEquals(0,app.ok("backgroundAudioCacheState",keys).getJSONArray("keys").length());
  }

  @Test public void offlineUploadsAreListedAndClearedByKey()throws Exception{
    final ReaderHarness app=new ReaderHarness();final String first="audio:v1:"+HEX,second="audio:v1:"+sha256("b");
    assertEquals(first,app.storeAudio(key(0),first,new byte[]{1,2,3}).getString("offlineKey"));app.storeAudio(key(1),second,new byte[]{4});
    assertEquals(3,app.ok("offlineAudioState","{}").getJSObject("sizes").getLong(first));
    app.ok("clearOfflineAudio","{\"keys\":[\""+first+"\"]}");
    final JSObject state=app.ok("offlineAudioState","{}");assertEquals(1,state.getJSONArray("keys").length());assertEquals(second,state.getJSONArray("keys").getString(0));
  }

  @Test public void repairRemovesTheSegmentsOfflineAndCachedCopies()throws Exception{
    final ReaderHarness app=new ReaderHarness();
    final String identity="{\"version\":1,\"engine\":\"local\",\"source\":\""+HEX+"\",\"voice\":\"zh\",\"model\":\"m\",\"revision\":\""+HEX+"\",\"textHash\":\""+sha256("第0句")+"\",\"mood\":{},\"format\":\"mp3\"}";
    // The offline key is audio:v1: plus the SHA-256 of the exact identity text, and key(0) is
    // stored twice, once as a recent copy and once as that offline copy.
    final String offlineKey="audio:v1:"+sha256(identity);app.storeAudio(key(0),null,new byte[]{1});app.storeAudio(key(0),offlineKey,new byte[]{2});
    final String request="{\"offlineKey\":\""+offlineKey+"\",\"cacheKey\":"+JSONObject.quote(key(0))+",\"identity\":"+JSONObject.quote(identity)+"}";
    // A request whose offline key doesn't match the identity's hash is refused with a message
    // saying nothing was cleared, and the success that follows shows both copies outlived it.
    assertEquals("音频修复校验失败，未清理任何副本",app.rejected("invalidateAudioSegment",request.replace(offlineKey,"audio:v1:"+HEX)));
    final JSObject removed=app.ok("invalidateAudioSegment",request);assertTrue(removed.getBool("offlineRemoved"));assertTrue(removed.getBool("recentRemoved"));
    assertNull(JingduOfflineAudioStore.peek(app.activity,offlineKey));assertNull(JingduAudioCache.peek(app.activity,key(0)));
  }

  @Test public void releaseCheckReadsTheConfiguredServerAndOpensItsPage()throws Exception{
    // Port 0 lets the system choose a free port, which is read back from the server address when
    // the base URL is built.
    final HttpServer server=HttpServer.create(new InetSocketAddress("127.0.0.1",0),0);final byte[] release="{\"version\":\"2.0.0\"}".getBytes(StandardCharsets.UTF_8);
    server.createContext("/app/release.json",exchange->{exchange.sendResponseHeaders(200,release.length);exchange.getResponseBody().write(release);exchange.close();});server.start();
    try{
      final ReaderHarness app=new ReaderHarness();final String base="http://127.0.0.1:"+server.getAddress().getPort();
      app.plugin.getConfig().getConfigJSON().put("releaseBase",base);assertEquals("{\"version\":\"2.0.0\"}",app.ok("checkAppRelease","{}").getString("json"));
      app.ok("openReleasePage","{\"kind\":\"notes\"}");final Intent page=shadowOf(app.activity).getNextStartedActivity();
      // The notes page opens as a view intent on the base plus a percent-encoded file name ending
      // in .md.
      assertEquals(Intent.ACTION_VIEW,page.getAction());assertEquals(base+"/%E6%9B%B4%E6%96%B0%E8%AE%B0%E5%BD%95.md",page.getDataString());
      // Under /missing the server has no context for the requested path, so it answers with an
      // error status and the check is refused with this message.
      app.plugin.getConfig().getConfigJSON().put("releaseBase",base+"/missing");assertEquals("无法联网检查更新：更新服务暂不可用",app.rejected("checkAppRelease","{}"));
    }finally{server.stop(0);}
  }
}
