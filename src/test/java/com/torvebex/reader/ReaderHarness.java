/*
 * Test helper: builds MainActivity under Robolectric, calls JingduNative methods through the
 * bridge the way the page's messages reach it, and collects every answer per callback id. Services
 * the plugin starts are handed to JingduPlaybackService by the host's service controller.
 */
package com.torvebex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;

import androidx.core.content.FileProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;

final class ReaderHarness {
  final ActivityController<MainActivity> controller;final MainActivity activity;final Bridge bridge;final JingduNativePlugin plugin;
  ServiceController<JingduPlaybackService> service;
  private final Map<String,List<JSObject>> answers=new ConcurrentHashMap<>();private final MessageHandler recorder;private int calls;

  ReaderHarness(){this(new Intent(Intent.ACTION_MAIN));}
  ReaderHarness(final Intent launch){
    // The host's system WebView, whose version the bridge checks before loading the page.
    final PackageInfo webView=new PackageInfo();webView.packageName="com.google.android.webview";webView.versionName="120.0";ShadowWebView.setCurrentWebViewPackage(webView);
    controller=Robolectric.buildActivity(MainActivity.class,launch).setup();activity=controller.get();bridge=activity.getBridge();
    plugin=(JingduNativePlugin)bridge.getPlugin("JingduNative").getInstance();
    recorder=new MessageHandler(bridge,bridge.getWebView(),null){
      @Override public void sendResponseMessage(final PluginCall call,final PluginResult success,final PluginResult error){
        final JSObject answer=new JSObject();answer.put("success",error==null);try{answer.put(error==null?"data":"error",new JSObject((error==null?success==null?new PluginResult():success:error).toString()));}catch(final Exception broken){throw new IllegalStateException(broken);}
        answers.computeIfAbsent(call.getCallbackId(),id->new CopyOnWriteArrayList<>()).add(answer);if(!call.isKeptAlive())call.release(bridge);
      }
    };
  }
  /** Sends one call and returns its callback id; data is the JSON text of the call's options. */
  String send(final String method,final String data){
    final String id="test-"+(++calls);try{bridge.callPluginMethod("JingduNative",method,new PluginCall(recorder,"JingduNative",id,method,new JSObject(data)));}catch(final Exception broken){throw new IllegalStateException(broken);}return id;
  }
  /** Waits for the count-th answer (from 1) to the callback id. */
  JSObject answer(final String id,final int count){waitFor(()->answers.getOrDefault(id,List.of()).size()>=count);return answers.get(id).get(count-1);}
  JSObject ok(final String method,final String data){return resolved(send(method,data));}
  JSObject resolved(final String id){final JSObject answer=answer(id,1);if(!answer.getBool("success"))fail(answer.toString());return answer.getJSObject("data");}
  String rejected(final String method,final String data){return rejection(send(method,data));}
  String rejection(final String id){final JSObject answer=answer(id,1);assertEquals(answer.toString(),false,answer.getBool("success"));return answer.getJSObject("error").getString("message");}
  /** Uploads audio through beginBackgroundAudio, one appendBackgroundAudio per chunk, and finishBackgroundAudio. */
  JSObject storeAudio(final String key,final String offlineKey,final byte[]...chunks){
    int size=0;for(final byte[] chunk:chunks)size+=chunk.length;
    final String id=ok("beginBackgroundAudio","{\"key\":"+JSONObject.quote(key)+",\"size\":"+size+(offlineKey==null?"":",\"offlineKey\":\""+offlineKey+"\"")+"}").getString("id");
    int offset=0;for(final byte[] chunk:chunks){ok("appendBackgroundAudio","{\"id\":\""+id+"\",\"offset\":"+offset+",\"data\":\""+Base64.getEncoder().encodeToString(chunk)+"\"}");offset+=chunk.length;}
    return ok("finishBackgroundAudio","{\"id\":\""+id+"\"}");
  }
  /** Subscribes to a plugin event the way the page's addListener does. */
  String listen(final String event){return send("addListener","{\"eventName\":\""+event+"\"}");}
  /** Hands every intent the app started to the playback service, as the host would. */
  void deliver(){
    idle();Intent intent;
    while((intent=shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService())!=null){if(service==null)service=Robolectric.buildService(JingduPlaybackService.class,intent).create();else service.withIntent(intent);service.startCommand(0,calls);idle();}
  }
  /** The host's engine finishes binding: the last TextToSpeech reports SUCCESS to its init listener. */
  void engineReady(){shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);idle();}
  /** Answers the picker the app opened last with RESULT_OK and data, as the system picker would; returns the picker's intent. */
  Intent result(final Intent data){waitFor(()->shadowOf(activity).peekNextStartedActivityForResult()!=null);final Intent picker=shadowOf(activity).getNextStartedActivityForResult().intent;shadowOf(activity).receiveResult(picker,Activity.RESULT_OK,data);return picker;}
  /** A content Uri for the file, served by the app's FileProvider, whose static cache still holds the roots of an earlier test's data directory. */
  static Uri uri(final File file){try{final Field roots=FileProvider.class.getDeclaredField("sCache");roots.setAccessible(true);((Map<?,?>)roots.get(null)).clear();}catch(final ReflectiveOperationException broken){throw new IllegalStateException(broken);}return FileProvider.getUriForFile(RuntimeEnvironment.getApplication(),"com.torvebex.reader.fileprovider",file);}
  void idle(){shadowOf(Looper.getMainLooper()).idle();}
  /** Runs the main looper until the condition holds, for up to ten seconds. */
  void waitFor(final BooleanSupplier condition){
    final long end=System.currentTimeMillis()+10000;
    while(!condition.getAsBoolean()){if(System.currentTimeMillis()>end)fail("timed out");idle();try{Thread.sleep(5);}catch(final InterruptedException stop){throw new IllegalStateException(stop);}}
  }
}
