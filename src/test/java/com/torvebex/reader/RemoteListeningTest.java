/*
 * Remote mode: rows play stored or generated audio with MediaPlayer, pinned
 * while they play, and seekBackgroundAudio and resumeAudio move within a row's audio.
 */
package com.torvebex.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class RemoteListeningTest {
  static final String HEX="0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";
  /** The host's player: every file lasts a minute, and each player made is kept in order. */
  private final List<ShadowMediaPlayer> players=new CopyOnWriteArrayList<>();
  /**
   * Runs before each test: every data source reports a duration of 60000 ms with no preparation
   * delay, so idling the main looper for 61 seconds finishes one row, and the create listener
   * appends each new shadow, so players.get(n) is the n-th player made in the test.
   */
  @Before public void player(){ShadowMediaPlayer.setMediaInfoProvider(source->new ShadowMediaPlayer.MediaInfo(60000,0));ShadowMediaPlayer.setCreateListener((player,shadow)->players.add(shadow));}

  /**
   * Keys differ only in the row's text, so rows 0 and 1 map to separate cache files through
   * JingduAudioCache.target; storeAudio and queue must use the same key for a stored row to be
   * found.
   */
  static String key(final int row){return "{\"engine\":\"local\",\"source\":\""+HEX+"\",\"voice\":\"zh\",\"model\":\"m\",\"revision\":\""+HEX+"\",\"text\":\"第"+row+"句\",\"mood\":{},\"format\":\"mp3\"}";}
  /**
   * Builds a two-row startBackgroundReading payload and returns it JSON-quoted, so it is sent as a
   * string value; extra is appended as-is after the rows array and must begin with a comma when
   * not empty.
   */
  static String queue(final String session,final String base,final boolean offlineOnly,final boolean canGenerate,final String extra){
    final StringBuilder rows=new StringBuilder();
    // Each row's request is the body sent to the voice service when the row is generated; its
    // input matches the row's text, which the generation test reads back.
    for(int i=0;i<2;i++)rows.append(i==0?"":",").append("{\"idx\":").append(i).append(",\"block\":0,\"offset\":0,\"text\":\"第").append(i).append("句\",\"ch\":0,\"chapter\":\"第一章\",\"gap\":0,\"canGenerate\":").append(canGenerate).append(",\"cacheKey\":").append(JSONObject.quote(key(i))).append(",\"request\":{\"model\":\"m\",\"input\":\"第").append(i).append("句\",\"voice\":\"zh\",\"response_format\":\"mp3\",\"voice_revision\":\"").append(HEX).append("\"}}");
    return JSONObject.quote("{\"mode\":\"remote\",\"sessionId\":\""+session+"\",\"book\":\"b1\",\"remote\":{\"base\":\""+base+"\",\"offlineOnly\":"+offlineOnly+"},\"rows\":["+rows+"]"+extra+"}");
  }
  /**
   * deliver hands the intents the plugin started to JingduPlaybackService; without it no player
   * would be created.
   */
  static void start(final ReaderHarness app,final String payload){app.ok("startBackgroundReading","{\"payload\":"+payload+",\"authorization\":\"Bearer t0k\"}");app.deliver();}
  File cached(final ReaderHarness app,final int row)throws Exception{return JingduAudioCache.target(app.activity,key(row));}
  /**
   * backgroundReadingState answers with the state as JSON text in its json field, so it is parsed
   * a second time.
   */
  static JSONObject snapshot(final ReaderHarness app)throws Exception{return new JSONObject(app.ok("backgroundReadingState","{}").getString("json"));}

  @Test public void storedRowsPlayInOrderPinnedAndBlockClearing()throws Exception{
    // Both rows are stored first and canGenerate is false, so playback can only come from the
    // cache.
    final ReaderHarness app=new ReaderHarness();for(int i=0;i<2;i++)app.storeAudio(key(i),null,new byte[]{1,2,(byte)i});
    start(app,queue("r1","https://voice.invalid",false,false,""));
    assertEquals(DataSource.toDataSource(cached(app,0).getPath()),players.get(0).getDataSource());assertTrue(players.get(0).isReallyPlaying());
    assertTrue(JingduAudioCache.isPinned(cached(app,0)));assertFalse(JingduAudioCache.isPinned(cached(app,1)));
    // Clearing is rejected while a row is pinned; once the queue has ended and nothing is pinned,
    // the same call succeeds.
    assertEquals("请先结束后台听书，再清理缓存",app.rejected("clearBackgroundAudioCache","{}"));
    // 61 seconds passes row 0's 60-second duration, so its player completes, row 1 starts and the
    // pin moves to row 1.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
    assertEquals(DataSource.toDataSource(cached(app,1).getPath()),players.get(1).getDataSource());assertFalse(JingduAudioCache.isPinned(cached(app,0)));assertTrue(JingduAudioCache.isPinned(cached(app,1)));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
    assertEquals("ended",snapshot(app).getString("state"));assertFalse(JingduAudioCache.isPinned(cached(app,1)));app.ok("clearBackgroundAudioCache","{}");
  }

  @Test public void missingRowsAreGeneratedByTheVoiceServiceUnlessOfflineOnly()throws Exception{
    // Port 0 lets the system choose a free port; the handler echoes the request body back as the
    // audio, so the cached file must equal the JSON that was sent.
    final List<String> asked=new CopyOnWriteArrayList<>();final HttpServer server=HttpServer.create(new InetSocketAddress("127.0.0.1",0),0);
    server.createContext("/audio/speech",exchange->{final byte[] body=exchange.getRequestBody().readAllBytes();asked.add(exchange.getRequestHeaders().getFirst("Authorization")+" "+new String(body,StandardCharsets.UTF_8));exchange.sendResponseHeaders(200,body.length);exchange.getResponseBody().write(body);exchange.close();});
    server.start();
    try{
      final String base="http://127.0.0.1:"+server.getAddress().getPort();final ReaderHarness app=new ReaderHarness();
      // With offlineOnly true and nothing stored, the session ends in the error state without any
      // request, even though canGenerate is true.
      start(app,queue("r2",base,true,true,""));
      final JSONObject failed=snapshot(app);assertEquals("error",failed.getString("state"));assertEquals("这一句没有离线音频，请先下载或关闭仅离线播放",failed.getString("error"));assertTrue(asked.isEmpty());
      start(app,queue("r3",base,false,true,""));
      // Generation runs in the background, so the test polls instead of relying on the deliver
      // inside start.
      app.waitFor(()->!players.isEmpty()&&players.get(0).isReallyPlaying());
      assertEquals(DataSource.toDataSource(cached(app,0).getPath()),players.get(0).getDataSource());
      // Each recorded entry is the Authorization header, a space and the body, so removing the
      // "Bearer t0k " prefix leaves the request JSON.
      final JSONObject request=new JSONObject(asked.get(0).substring("Bearer t0k ".length()));assertEquals("第0句",request.getString("input"));assertTrue(asked.get(0).startsWith("Bearer t0k "));
      assertArrayEquals(request.toString().getBytes(StandardCharsets.UTF_8),Files.readAllBytes(cached(app,0).toPath()));
      // The next row is fetched ahead while the first one plays.
      app.waitFor(()->asked.size()==2);app.waitFor(()->{try{return JingduAudioCache.peek(app.activity,key(1))!=null;}catch(final Exception broken){return false;}});
      app.ok("controlBackgroundReading","{\"action\":\"stop\"}");app.deliver();
    }finally{server.stop(0);}
  }

  @Test public void seekMovesThePlayerAndResumeAudioReturnsThere()throws Exception{
    final ReaderHarness app=new ReaderHarness();for(int i=0;i<2;i++)app.storeAudio(key(i),null,new byte[]{3,(byte)i});
    start(app,queue("r4","https://voice.invalid",false,false,""));
    // A delta of 30000 moves the first player from 0 to 30000 ms; the following delta of -10000
    // brings it back to 20000.
    app.ok("seekBackgroundAudio","{\"expectedSession\":\"r4\",\"deltaMs\":30000}");app.deliver();assertEquals(30000,players.get(0).getCurrentPositionRaw());
    app.ok("seekBackgroundAudio","{\"expectedSession\":\"r4\",\"deltaMs\":-10000}");app.deliver();assertEquals(20000,players.get(0).getCurrentPositionRaw());
    // After stop, the snapshot keeps the last position, 20000 ms, which the restart below resumes
    // from.
    app.ok("controlBackgroundReading","{\"action\":\"stop\",\"expectedSession\":\"r4\"}");app.deliver();assertEquals(20000,snapshot(app).getLong("positionMs"));
    // Restarts the same session r4 with resumeAudio and a cursor at row 0; a second player is
    // expected to begin at 20000 ms rather than 0.
    start(app,queue("r4","https://voice.invalid",false,false,",\"resumeAudio\":true,\"startCursor\":0,\"resume\":{\"idx\":0,\"block\":0,\"offset\":0}"));
    assertEquals(2,players.size());assertEquals(20000,players.get(1).getCurrentPositionRaw());assertTrue(players.get(1).isReallyPlaying());
    app.ok("controlBackgroundReading","{\"action\":\"stop\"}");app.deliver();
  }
}
