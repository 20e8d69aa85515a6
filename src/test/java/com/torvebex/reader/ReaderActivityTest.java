/*
 * Back, file export and import, images, text files, read aloud, orientation,
 * printing and closing, each through MainActivity and the bridge it creates.
 */
package com.torvebex.reader;

import static com.torvebex.reader.ReaderHarness.uri;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.speech.tts.Voice;

import com.getcapacitor.JSObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ReaderActivityTest {
  /**
   * Writes the text to a file in the app's files dir, replacing any older file of that name, and
   * returns it for uri.
   */
  static File file(final String name,final String text)throws Exception{final File file=new File(RuntimeEnvironment.getApplication().getFilesDir(),name);Files.writeString(file.toPath(),text);return file;}

  @Test public void backGoesToThePageFirstThenToTheDefault(){
    final ReaderHarness app=new ReaderHarness();final ShadowWebView page=shadowOf(app.bridge.getWebView());
    // Back first asks the page through handleBack and waits for its answer before deciding.
    app.activity.getOnBackPressedDispatcher().onBackPressed();app.idle();assertTrue(page.getLastEvaluatedJavascript().contains("window.__JINGDU__.handleBack()"));
    // An answer of true means the page handled back, so the activity stays open.
    page.getLastEvaluatedJavascriptCallback().onReceiveValue("true");assertFalse(app.activity.isFinishing());
    // An answer of false lets the default back run, which finishes the activity.
    app.activity.getOnBackPressedDispatcher().onBackPressed();app.idle();page.getLastEvaluatedJavascriptCallback().onReceiveValue("false");assertTrue(app.activity.isFinishing());
  }

  @Test public void exportWritesTheBytesToTheChosenFile()throws Exception{
    // The target starts with longer old contents, so the final check shows the export replaces the
    // file and doesn't just write over its start.
    final ReaderHarness app=new ReaderHarness();final File target=file("backup.bin","old contents");
    final String token=app.ok("beginBinaryExport","{}").getString("token");
    // Two appends of the same base64 chunk build the export, and their bytes join in order to give
    // abab.
    for(int i=0;i<2;i++)app.ok("appendBinaryExport","{\"token\":\""+token+"\",\"data\":\"YWI=\"}");
    final String id=app.send("finishBinaryExport","{\"token\":\""+token+"\",\"name\":\"书.jingdu-backup\"}");
    // finishBinaryExport answers only after the create-document picker returns, so the request id
    // is sent first and resolved after the result.
    assertEquals(Intent.ACTION_CREATE_DOCUMENT,app.result(new Intent().setData(uri(target))).getAction());app.resolved(id);
    assertEquals("abab",Files.readString(target.toPath()));
  }

  @Test public void importedFileIsReadInChunksUntilReleased()throws Exception{
    final ReaderHarness app=new ReaderHarness();final String id=app.send("pickBinaryFile","{}");app.result(new Intent().setData(uri(file("backup.bin","0123456789"))));
    final JSObject picked=app.resolved(id);assertEquals(10,picked.getInt("size"));assertEquals("backup.bin",picked.getString("name"));final String token="\"token\":\""+picked.getString("token")+"\"";
    // Reading 8 bytes from offset 5 of the 10-byte file returns just the last five, 56789, so a
    // read past the end is cut short.
    assertEquals("56789",new String(Base64.getDecoder().decode(app.ok("readBinaryChunk","{"+token+",\"offset\":5,\"length\":8}").getString("data"))));
    app.ok("releaseBinaryFile","{"+token+"}");assertEquals("读取分块失败：临时文件已失效，请重试",app.rejected("readBinaryChunk","{"+token+"}"));
  }

  @Test public void twoPickedImagesGetTokensNamesAndSizes()throws Exception{
    final ReaderHarness app=new ReaderHarness();final String id=app.send("pickImageFiles","{}");
    // The two images arrive as ClipData items, not as a single data URI, the way a
    // multiple-selection picker returns them.
    final ClipData images=ClipData.newRawUri("",uri(file("a.png","aaa")));images.addItem(new ClipData.Item(uri(file("b.png","bb"))));final Intent picked=new Intent();picked.setClipData(images);app.result(picked);
    final JSONArray files=app.resolved(id).getJSONArray("files");assertEquals(2,files.length());
    // Each picked file gets its own token, and the size of b.png is its two bytes.
    assertEquals("b.png",files.getJSONObject(1).getString("name"));assertEquals(2,files.getJSONObject(1).getInt("size"));assertFalse(files.getJSONObject(0).getString("token").equals(files.getJSONObject(1).getString("token")));
  }

  @Test public void textFilesOpenFromThePickerTheLaunchAndNewIntents()throws Exception{
    final Intent view=new Intent(Intent.ACTION_VIEW).setDataAndType(uri(file("书.txt","第一章")),"text/plain");final ReaderHarness app=new ReaderHarness(view);
    // The VIEW intent the activity was launched with is read back with its name and the file bytes
    // in base64.
    final JSObject launched=app.ok("getLaunchFile","{}");assertEquals("书.txt",launched.getString("name"));assertArrayEquals("第一章".getBytes(StandardCharsets.UTF_8),Base64.getDecoder().decode(launched.getString("data")));
    final String id=app.send("pickTextFile","{}");app.result(new Intent().setData(uri(file("二.md","二"))));assertEquals("二.md",app.resolved(id).getString("name"));
    final String opened=app.listen("textFileOpened"),failed=app.listen("textFileOpenError");
    // A new VIEW intent while the activity runs raises textFileOpened with the file's name.
    app.controller.newIntent(new Intent(view));assertEquals("书.txt",app.answer(opened,1).getJSObject("data").getString("name"));
    app.controller.newIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(uri(new File(RuntimeEnvironment.getApplication().getFilesDir(),"missing.txt")),"text/plain"));
    // A URI for a file that doesn't exist raises textFileOpenError instead.
    assertTrue(app.answer(failed,1).getJSObject("data").getString("message").startsWith("读取文件失败："));
  }

  @Test public void savedTextIsWrittenToTheChosenFile()throws Exception{
    // The target holds a longer older text, so the check shows it is fully replaced.
    final ReaderHarness app=new ReaderHarness();final File target=file("笔记.md","an older and longer text");final String id=app.send("saveTextFile","{\"name\":\"笔记.md\",\"text\":\"新的\"}");
    // A .md name makes the save request ask for text/markdown.
    assertEquals("text/markdown",app.result(new Intent().setData(uri(target))).getType());app.resolved(id);assertEquals("新的",Files.readString(target.toPath()));
  }

  @Test public void speakRaisesDoneAndVoicesListsTheEngines()throws Exception{
    // The voice is added before the harness starts, so the engine can list it and pick it.
    ShadowTextToSpeech.addVoice(new Voice("zh-cn-x-local",Locale.SIMPLIFIED_CHINESE,Voice.QUALITY_HIGH,Voice.LATENCY_NORMAL,false,Set.of()));
    final ReaderHarness app=new ReaderHarness();final String done=app.listen("done");app.ok("speak","{\"text\":\"你好\",\"voice\":\"zh-cn-x-local\"}");app.engineReady();
    // The done listener must be answered once after the text is spoken with the asked voice.
    final ShadowTextToSpeech engine=shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());assertEquals("你好",engine.getLastSpokenText());assertEquals("zh-cn-x-local",engine.getCurrentVoice().getName());app.answer(done,1);
    assertEquals("zh-cn-x-local",app.ok("voices","{}").getJSONArray("data").getJSONObject(0).getString("id"));
    app.ok("stop","{}");assertTrue(engine.isStopped());
  }

  @Test public void orientationFollowsTheModeAndRejectsUnknownOnes(){
    final ReaderHarness app=new ReaderHarness();
    app.ok("setOrientation","{\"mode\":\"landscape\"}");assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,app.activity.getRequestedOrientation());
    app.ok("setOrientation","{\"mode\":\"portrait\"}");assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,app.activity.getRequestedOrientation());
    app.ok("setOrientation","{\"mode\":\"auto\"}");assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED,app.activity.getRequestedOrientation());
    // sideways is not one of the three modes above and is refused with this message.
    assertEquals("无效的屏幕方向",app.rejected("setOrientation","{\"mode\":\"sideways\"}"));
  }

  /**
   * Only checks that the print request answers without a rejection.
   */
  @Test public void printOpensTheSystemPrintJob(){new ReaderHarness().ok("printBook","{\"title\":\"书\"}");}

  @Test public void closingCancelsOpenTransfersAndShutsTheEngineDown(){
    // An open background audio transfer leaves a .part file in the cache, and speak creates the
    // engine, so closing has both to clean up.
    final ReaderHarness app=new ReaderHarness();app.ok("beginBackgroundAudio","{\"key\":"+org.json.JSONObject.quote(RemoteListeningTest.key(0))+",\"size\":4}");app.ok("speak","{\"text\":\"你好\"}");
    final File cache=app.activity.getCacheDir();assertEquals(1,cache.list((dir,name)->name.endsWith(".part")).length);
    // The .part files go away only some time after destroy, so the test waits for the count to
    // reach zero and doesn't check at once.
    app.controller.pause().stop().destroy();app.waitFor(()->cache.list((dir,name)->name.endsWith(".part")).length==0);
    assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown());
  }
}
