/*
 * System mode: startBackgroundReading hands the queue to JingduPlaybackService,
 * which speaks it with TextToSpeech; backgroundReadingState reports its snapshot, and
 * controlBackgroundReading drives it.
 */
package com.torvebex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.os.Looper;

import com.getcapacitor.JSObject;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class BackgroundListeningTest {
  /** A three-row system queue for the session, with the given gap after each row. */
  static String queue(final String session,final int gap){
    // Rows get idx 0, 2 and 4, blocks 0 to 2, and chapters 第1章, 第1章 and 第2章 from i/2, so the first
    // and last rows lie in different chapters.
    final StringBuilder rows=new StringBuilder();for(int i=0;i<3;i++)rows.append(i==0?"":",").append("{\"idx\":").append(i*2).append(",\"block\":").append(i).append(",\"offset\":0,\"text\":\"第").append(i).append("句\",\"ch\":").append(i/2).append(",\"chapter\":\"第").append(i/2+1).append("章\",\"gap\":").append(gap).append(",\"voice\":\"\",\"lang\":\"zh-CN\"}");
    return JSONObject.quote("{\"mode\":\"system\",\"sessionId\":\""+session+"\",\"book\":\"b1\",\"title\":\"书\",\"rows\":["+rows+"]}");
  }
  static JSONObject snapshot(final ReaderHarness app)throws Exception{return new JSONObject(app.ok("backgroundReadingState","{}").getString("json"));}
  /**
   * The service creates its TextToSpeech on the first row and speaks only from the init callback,
   * so nothing is spoken until engineReady.
   */
  static void start(final ReaderHarness app,final String session,final int gap){app.ok("startBackgroundReading","{\"payload\":"+queue(session,gap)+"}");app.deliver();app.engineReady();}
  static void control(final ReaderHarness app,final String action,final String session){app.ok("controlBackgroundReading","{\"action\":\""+action+"\",\"expectedSession\":\""+session+"\"}");app.deliver();}
  static List<String> spoken(){return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();}

  @Test public void systemQueueIsSpokenInOrderAndReported()throws Exception{
    final ReaderHarness app=new ReaderHarness();start(app,"s1",240);
    assertEquals(List.of("第0句"),spoken());
    final Notification shown=shadowOf(app.service.get()).getLastForegroundNotification();assertEquals("书",shown.extras.getString(Notification.EXTRA_TITLE));assertEquals("第1章",shown.extras.getString(Notification.EXTRA_TEXT));assertEquals(4,shown.actions.length);
    final JSObject state=app.ok("backgroundReadingState","{}");assertTrue(state.getBool("running"));
    final JSONObject snapshot=new JSONObject(state.getString("json"));assertEquals("s1",snapshot.getString("sessionId"));assertEquals("b1",snapshot.getString("book"));assertEquals(0,snapshot.getInt("idx"));assertEquals("playing",snapshot.getString("state"));
    // Each row is reported done as soon as it is spoken, so two seconds cover both 240 ms gaps and
    // the whole queue is spoken.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    assertEquals(List.of("第0句","第1句","第2句"),spoken());
    // On the last row the cursor is not advanced before finishing, so the ended snapshot still
    // shows idx 4 and its chapter.
    final JSONObject ended=snapshot(app);assertEquals("ended",ended.getString("state"));assertEquals(4,ended.getInt("idx"));assertEquals("第2章",ended.getString("chapter"));assertFalse(JingduPlaybackService.isRunning());
  }

  /** The engine reports each row done as soon as it is spoken, so a row's gap is where controls land. */
  @Test public void controlsChangeTheSnapshotAndStopCancelsAStartingSession()throws Exception{
    final ReaderHarness app=new ReaderHarness();start(app,"s1",3000);
    // Row 0 was done at once and the cursor moved to row 1 for its gap, so the pause reports idx 2
    // and the pending row is dropped.
    control(app,"pause","s1");JSONObject state=snapshot(app);assertEquals("paused",state.getString("state"));assertEquals(2,state.getInt("idx"));
    // With no MediaPlayer, play starts the current row again, which speaks 第1句 straight away.
    control(app,"play","s1");assertEquals("playing",snapshot(app).getString("state"));assertEquals(List.of("第0句","第1句"),spoken());
    // Row 1 is done and the cursor sits on the last row, so next has nowhere to go and ends the
    // session.
    control(app,"next","s1");assertEquals("ended",snapshot(app).getString("state"));assertFalse(JingduPlaybackService.isRunning());
    // The spoken list carries over from s1, so the first row of s2 is its third entry and no
    // engineReady is needed.
    app.ok("startBackgroundReading","{\"payload\":"+queue("s2",3000)+"}");app.deliver();assertEquals("第0句",spoken().get(2));
    // Previous, sent during the gap after row 0, moves back to row 0 and speaks it again.
    control(app,"previous","s2");assertEquals(List.of("第0句","第1句","第0句","第0句"),spoken());state=snapshot(app);assertEquals("s2",state.getString("sessionId"));assertEquals(0,state.getInt("idx"));
    control(app,"stop","s2");assertEquals("stopped",snapshot(app).getString("state"));assertFalse(app.ok("backgroundReadingState","{}").getBool("running"));
    // The stop for s3 goes out before its start is delivered, so the start is canceled: nothing
    // more is spoken and the snapshot still names s2.
    app.ok("startBackgroundReading","{\"payload\":"+queue("s3",3000)+"}");control(app,"stop","s3");
    assertEquals(4,spoken().size());assertEquals("s2",snapshot(app).getString("sessionId"));assertFalse(JingduPlaybackService.isRunning());
  }

  @Test public void actionForAnotherSessionChangesNothing()throws Exception{
    final ReaderHarness app=new ReaderHarness();start(app,"s4",3000);final String before=snapshot(app).toString();
    // Both controls carry a session that isn't the running one, so the service ignores them.
    control(app,"pause","other");control(app,"next","other");
    assertEquals(before,snapshot(app).toString());assertEquals(List.of("第0句"),spoken());assertTrue(JingduPlaybackService.isRunning());
    // Stops s4 so its session does not stay running after the test.
    control(app,"stop","s4");
  }
}
