/*
 * Bridges the web reader to Android through one Capacitor plugin. Background listening is
 * validated into a whitelisted JSON queue, written to a cache file and handed to
 * JingduPlaybackService by intent. Audio arrives in Base64 chunks that flow into JingduAudioCache
 * or JingduOfflineAudioStore, and all of that work runs in order on one worker thread. File
 * imports and exports go through the system document picker and token-keyed temp files in the
 * cache directory; the calls run begin, append, finish, or pick, readBinaryChunk,
 * releaseBinaryFile. System TTS, back-button delegation to the page, orientation, printing and the
 * release check are also exposed here.
 */
package com.torvebex.reader;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.provider.OpenableColumns;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.util.Base64;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(name = "JingduNative")
public class JingduNativePlugin extends Plugin {
  /**
   * Caps both the total size appended to an export file and the bytes copied in pickBinaryResult;
   * either check rejects once the running total goes past it.
   */
  private static final long BINARY_LIMIT = 257L * 1024 * 1024;
  /**
   * Created lazily by ensureTts; ttsReady becomes true only after the engine's init callback
   * reports SUCCESS.
   */
  private TextToSpeech tts; private boolean ttsReady=false;
  /**
   * Holds a single utterance asked for before the engine was ready; a later speak overwrites it,
   * so only the latest request is replayed once init finishes.
   */
  private String pendingText=null; private float pendingRate=1f,pendingPitch=1f,pendingVolume=1f; private String pendingVoice="",pendingLang="zh-CN";
  /**
   * Volatile because utterance progress callbacks arrive on an engine thread; callbacks whose id
   * differs from this value are dropped, and stop sets it to an empty string so no pending
   * callback matches.
   */
  private volatile String activeUtteranceId="";
  /**
   * pendingOpenIntent keeps a VIEW intent whose file could not be read in handleOnNewIntent, so
   * getLaunchFile can retry it. binaryFiles maps random UUID tokens to cache temp files; it is
   * concurrent because picker threads add entries while plugin calls read and remove them.
   */
  private Intent pendingOpenIntent=null; private final ConcurrentHashMap<String,File> binaryFiles=new ConcurrentHashMap<String,File>();
  /**
   * Caps the sum of declared sizes of in-flight audio transfers, and a single transfer may declare
   * at most half of it; the same figure is reported to the page as cacheLimit and limitBytes.
   */
  private static final long BACKGROUND_AUDIO_QUOTA=64L*1024*1024;
  /**
   * With a single thread, every backgroundOperation task runs one at a time in submission order,
   * which is what lets audioTransfers be a plain HashMap and keeps the checks in begin, append and
   * finish free of races.
   */
  private final ExecutorService backgroundWorker=Executors.newSingleThreadExecutor(task->new Thread(task,"jingdu-background-bridge"));
  /**
   * Keyed by the UUID returned from beginBackgroundAudio; read and changed only inside tasks on
   * backgroundWorker, including the cleanup task queued at destroy.
   */
  private final Map<String,AudioTransfer> audioTransfers=new HashMap<String,AudioTransfer>();
  /**
   * Set first in handleOnDestroy; tasks test it as they start, so work still queued at that point
   * rejects instead of touching storage.
   */
  private volatile boolean backgroundDestroyed=false;

  /**
   * Lets queued bodies throw checked exceptions, which backgroundOperation turns into rejections.
   */
  private interface BackgroundOperation{void run()throws Exception;}
  /**
   * Queues the body on the worker. QueueValidationException and StorageFailure messages reach the
   * page as written, while any other exception is reported only as the caller's fixed failure
   * text. If the executor has already shut down, the call is rejected with the page-closed
   * message.
   */
  private void backgroundOperation(final PluginCall call,final String failure,final BackgroundOperation operation){
    try{backgroundWorker.execute(()->{if(backgroundDestroyed){call.reject("页面已关闭，请重新打开静读后重试");return;}try{operation.run();}catch(final QueueValidationException error){call.reject(error.getMessage());}catch(final JingduOfflineAudioStore.StorageFailure error){call.reject(error.getMessage());}catch(final Exception ignored){call.reject(failure);}});}catch(final RejectedExecutionException ignored){call.reject("页面已关闭，请重新打开静读后重试");}
  }
  /**
   * One chunked audio upload: offset is the next byte expected and size the declared total. cancel
   * deletes the temp file for a cache import, or hands an offline transfer back to
   * JingduOfflineAudioStore.cancel.
   */
  private static final class AudioTransfer{final String key;final File file;final long size;final JingduOfflineAudioStore.Transfer offline;long offset;AudioTransfer(final String cacheKey,final File destination,final long total,final JingduOfflineAudioStore.Transfer offlineTransfer){key=cacheKey;file=destination;size=total;offline=offlineTransfer;}void cancel(){if(offline==null)file.delete();else JingduOfflineAudioStore.cancel(offline);}}
  /**
   * Marks failures whose message is meant for the user; backgroundOperation passes it through
   * instead of the generic failure text.
   */
  private static final class QueueValidationException extends Exception{QueueValidationException(final String message){super(message);}}
  /**
   * A missing key takes the fallback. A non-string value such as a number or JSON null is
   * rejected. The limit counts UTF-16 chars, and required also rejects text that is blank after
   * trimming, so a required field with fallback "" fails when absent.
   */
  private static String boundedString(final JSONObject source,final String name,final String fallback,final int limit,final boolean required)throws Exception{final Object value=source.has(name)?source.get(name):fallback;if(!(value instanceof String))throw new QueueValidationException("后台队列字段格式不正确");if(((String)value).length()>limit||(required&&((String)value).trim().isEmpty()))throw new QueueValidationException("后台队列内容为空或过长，请按章节听书");return(String)value;}
  /**
   * Accepts only JSON numbers within [low, high], and with integerOnly the value must equal its
   * rint, so 3.0 passes and 2.5 fails. The fallback is range-checked too: a fallback of -1 with
   * low 0 makes the field mandatory.
   */
  private static double boundedNumber(final JSONObject source,final String name,final double fallback,final double low,final double high,final boolean integerOnly)throws Exception{final Object value=source.has(name)?source.get(name):fallback;if(!(value instanceof Number))throw new QueueValidationException("后台队列数值格式不正确");final double number=((Number)value).doubleValue();if(Double.isNaN(number)||Double.isInfinite(number)||number<low||number>high||(integerOnly&&number!=Math.rint(number)))throw new QueueValidationException("后台队列数值超出范围");return number;}
  /**
   * With empty set, null or "" returns ""; otherwise the value must be 1 to 128 characters of
   * letters, digits, dot, underscore, colon or hyphen.
   */
  private static String validSession(final String value,final boolean empty)throws QueueValidationException{if(empty&&(value==null||value.isEmpty()))return"";if(value==null||!value.matches("[A-Za-z0-9._:-]{1,128}"))throw new QueueValidationException("后台会话标识无效");return value;}
  private static String validBackgroundBase(final String value)throws Exception{if(value.length()>2048)throw new QueueValidationException("音色服务地址过长");final URI uri=new URI(value);final String host=uri.getHost();final boolean loopback="localhost".equalsIgnoreCase(host)||"127.0.0.1".equals(host)||"[::1]".equals(host)||"::1".equals(host);if(host==null||uri.getRawUserInfo()!=null||uri.getRawQuery()!=null||uri.getRawFragment()!=null||!("https".equalsIgnoreCase(uri.getScheme())||(loopback&&"http".equalsIgnoreCase(uri.getScheme())))||uri.getPort()==0||uri.getPort()>65535)throw new QueueValidationException("后台音色需要 HTTPS 服务地址，本机回环地址可使用 HTTP；地址中不能包含密钥");return value.replaceAll("/+$","");}
  /**
   * Copies only idx, block and offset as non-negative ints, each defaulting to 0, so any other
   * anchor keys are dropped.
   */
  private static JSONObject cleanAnchor(final JSONObject source)throws Exception{final JSONObject clean=new JSONObject();for(final String name:new String[]{"idx","block","offset"})clean.put(name,(int)boundedNumber(source,name,0,0,Integer.MAX_VALUE,true));return clean;}
  /**
   * Rejects any key outside the allowed list; missing allowed keys are not an error.
   */
  private static void onlyFields(final JSONObject source,final String...allowed)throws QueueValidationException{final Set<String> allow=new HashSet<String>(Arrays.asList(allowed));final Iterator<String> keys=source.keys();while(keys.hasNext())if(!allow.contains(keys.next()))throw new QueueValidationException("音频缓存标识含有不支持的字段");}
  /**
   * Builds a new object from checked fields only, so unknown fields in the payload never reach the
   * service's queue file.
   */
  private static JSONObject validatedBackgroundQueue(final String payload)throws Exception{
    // The char count is checked before encoding because it is cheaper, then the UTF-8 byte count,
    // since CJK text is three bytes per char and can pass the first check yet fail the second.
    if(payload==null||payload.length()>2097152||payload.getBytes(StandardCharsets.UTF_8).length>2097152)throw new QueueValidationException("后台队列超过 2 MB，请按章节听书");
    final JSONObject source=new JSONObject(payload);final JSONObject clean=new JSONObject();
    // Only "system" (the default) and "remote" pass; the mode then decides which per-row fields
    // are required.
    final String mode=boundedString(source,"mode","system",16,true);if(!"system".equals(mode)&&!"remote".equals(mode))throw new QueueValidationException("不支持这种后台听书模式");clean.put("mode",mode);
    // An absent sessionId gets a random UUID, which matches the session pattern. book is required,
    // while title may be blank and defaults to the app name.
    clean.put("sessionId",validSession(boundedString(source,"sessionId",UUID.randomUUID().toString(),128,true),false));clean.put("book",boundedString(source,"book","",2048,true));clean.put("title",boundedString(source,"title","静读",512,false));
    // A missing or non-array rows throws a JSONException, which surfaces as the caller's generic
    // failure rather than a validation message.
    final JSONArray rows=source.getJSONArray("rows");final JSONArray safeRows=new JSONArray();if(rows.length()<1||rows.length()>12000)throw new QueueValidationException("无效的听书队列，请按章节听书");
    // startCursor must point at an existing row, so with 10 rows it must be 0 to 9; remaining is a
    // whole number no larger than 14400000.
    clean.put("startCursor",(int)boundedNumber(source,"startCursor",0,0,rows.length()-1,true));clean.put("remaining",(long)boundedNumber(source,"remaining",0,0,14400000,true));
    // A present resumeAudio must be a real boolean; strings such as "true" reject instead of being
    // coerced.
    if(source.has("resumeAudio")&&!(source.get("resumeAudio") instanceof Boolean))throw new QueueValidationException("音频恢复选项格式不正确");clean.put("resumeAudio",source.optBoolean("resumeAudio",false));
    // Without a resume object, the anchor of the last row is used.
    JSONObject resume=source.optJSONObject("resume");if(resume==null)resume=rows.getJSONObject(rows.length()-1);clean.put("resume",cleanAnchor(resume));
    // Remote mode needs a base URL that passes validBackgroundBase, plus an optional strictly
    // boolean offlineOnly.
    if("remote".equals(mode)){final JSONObject remote=source.getJSONObject("remote");final JSONObject safeRemote=new JSONObject();safeRemote.put("base",validBackgroundBase(boundedString(remote,"base","",2048,true)));if(remote.has("offlineOnly")&&!(remote.get("offlineOnly") instanceof Boolean))throw new QueueValidationException("离线选项格式不正确");safeRemote.put("offlineOnly",remote.optBoolean("offlineOnly",false));clean.put("remote",safeRemote);}
    // idx values must strictly increase across rows: 3, 5, 7 passes, while 3, 5, 5 fails at the
    // second 5.
    int previousIndex=-1;
    for(int i=0;i<rows.length();i++){final JSONObject row=rows.getJSONObject(i);final JSONObject safe=cleanAnchor(row);final int index=safe.getInt("idx");if(index<=previousIndex)throw new QueueValidationException("后台句子顺序无效");previousIndex=index;
      // rate is in 0.1 to 3, and volume is stored only when the row supplies it. gap is whole
      // milliseconds from 0 to 3000, defaulting to 240.
      safe.put("text",boundedString(row,"text","",50000,true));safe.put("ch",(int)boundedNumber(row,"ch",0,-1,Integer.MAX_VALUE,true));if(row.has("chapterStart")&&!(row.get("chapterStart") instanceof Boolean))throw new QueueValidationException("章节起点标识格式不正确");safe.put("chapterStart",row.optBoolean("chapterStart",false));safe.put("chapter",boundedString(row,"chapter","",512,false));safe.put("voiceLabel",boundedString(row,"voiceLabel","",512,false));safe.put("rate",boundedNumber(row,"rate",1,0.1,3,false));if(row.has("volume"))safe.put("volume",boundedNumber(row,"volume",1,0,1,false));safe.put("gap",(long)boundedNumber(row,"gap",240,0,3000,true));
      // Remote rows must agree field by field: the cacheKey JSON and the request are compared
      // under the name pairs input/text, response_format/format and voice_revision/revision. The
      // cache mood vol is offset by one against the request volume, so vol 0 pairs with volume 1
      // and vol -0.5 with 0.5. Only tone values that differ from neutral are copied into the safe
      // request, and offlineKey is kept only when it passes the store's own check.
      if("system".equals(mode)){safe.put("voice",boundedString(row,"voice","",1024,false));safe.put("lang",boundedString(row,"lang","zh-CN",64,true));safe.put("pitch",boundedNumber(row,"pitch",1,0.3,2,false));}else{final String key=boundedString(row,"cacheKey","",20480,true);JingduAudioCache.validateKey(key);final JSONObject cache=new JSONObject(key);final JSONObject request=row.getJSONObject("request");final JSONObject safeRequest=new JSONObject();onlyFields(cache,"engine","source","voice","model","revision","text","mood","format");if((!"local".equals(cache.optString("engine"))&&!"openai".equals(cache.optString("engine")))||!cache.optString("source").matches("[a-f0-9]{64}"))throw new QueueValidationException("音频缓存来源标识无效");for(final String name:new String[]{"model","input","voice","response_format","voice_revision"}){final int limit="input".equals(name)?50000:512;final String value=boundedString(request,name,"",limit,true);final String keyName="input".equals(name)?"text":("response_format".equals(name)?"format":("voice_revision".equals(name)?"revision":name));if(!value.equals(cache.optString(keyName,"")))throw new QueueValidationException("后台音色缓存与生成设置不一致，请重新开始");safeRequest.put(name,value);}if(!safeRequest.getString("voice_revision").matches("[a-f0-9]{64}")||!"mp3".equals(safeRequest.getString("response_format")))throw new QueueValidationException("后台自有音色需要有效模型版本与受支持音频格式");final JSONObject tone=cache.getJSONObject("mood");onlyFields(tone,"pitch","rate","vol");final double pitch=boundedNumber(tone,"pitch",0,-24,24,false);final double rate=boundedNumber(tone,"rate",0,-0.95,3,false);final double volume=boundedNumber(tone,"vol",0,-1,3,false)+1;if(boundedNumber(request,"pitch",0,-24,24,false)!=pitch||boundedNumber(request,"rate",0,-0.95,3,false)!=rate||Math.abs(boundedNumber(request,"volume",1,0,4,false)-volume)>1e-7)throw new QueueValidationException("后台音色参数与缓存不一致，请重新开始");if(pitch!=0)safeRequest.put("pitch",pitch);if(rate!=0)safeRequest.put("rate",rate);if(volume!=1)safeRequest.put("volume",volume);if(row.has("canGenerate")&&!(row.get("canGenerate") instanceof Boolean))throw new QueueValidationException("音色生成状态格式不正确");safe.put("canGenerate",row.optBoolean("canGenerate",false));safe.put("cacheKey",key);safe.put("request",safeRequest);if(row.has("offlineKey")){final String offline=boundedString(row,"offlineKey","",73,true);JingduOfflineAudioStore.validateKey(offline);safe.put("offlineKey",offline);}
      } safeRows.put(safe);}
    // Returns the rebuilt queue; the input object is left untouched.
    clean.put("rows",safeRows);return clean;
  }
  /**
   * Validates the queue and the optional Bearer header, then re-serializes and re-checks the 2 MiB
   * limit. The file is synced to disk before the service is asked to read it by name. Cancellation
   * is checked both before and after the write, because a stop for this session can arrive while
   * the file is being written.
   */
  @PluginMethod public void startBackgroundReading(final PluginCall call){backgroundOperation(call,"后台听书启动失败，请检查章节、音色设置或存储空间后重试",()->{File queue=null;String startingSession="";try{final JSONObject sanitized=validatedBackgroundQueue(call.getString("payload",""));final String sessionId=sanitized.getString("sessionId");final String authorization=call.getString("authorization","");if(!authorization.isEmpty()&&!authorization.matches("Bearer [A-Za-z0-9._~+/-]{1,4096}={0,2}"))throw new QueueValidationException("后台音色授权格式无效，请重新配对");if(JingduPlaybackService.isSessionCanceled(sessionId))throw new QueueValidationException("后台启动已取消");final byte[] bytes=sanitized.toString().getBytes(StandardCharsets.UTF_8);if(bytes.length>2097152)throw new QueueValidationException("后台队列超过 2 MB，请按章节听书");queue=File.createTempFile("jingdu-playback-",".json",getContext().getCacheDir());try(final FileOutputStream output=new FileOutputStream(queue)){output.write(bytes);output.flush();output.getFD().sync();}if(backgroundDestroyed||JingduPlaybackService.isSessionCanceled(sessionId))throw new QueueValidationException("后台启动已取消");
    // The session is marked starting before the service is launched. On success, queue and
    // startingSession are cleared so the finally block neither deletes the file the intent names
    // nor completes the start. On any failure, the file is deleted and completeSessionStart undoes
    // the mark.
    final Intent intent=new Intent(getContext(),JingduPlaybackService.class).setAction("start").putExtra("file",queue.getName()).putExtra("authorization",authorization).putExtra("startingSession",sessionId);startingSession=sessionId;JingduPlaybackService.markSessionStarting(sessionId);final ComponentName started=Build.VERSION.SDK_INT>=Build.VERSION_CODES.O?getContext().startForegroundService(intent):getContext().startService(intent);if(started==null)throw new QueueValidationException("后台听书服务暂不可用，请重新打开 App 后重试");queue=null;startingSession="";final JSObject result=new JSObject();result.put("sessionId",sessionId);call.resolve(result);}finally{if(queue!=null)queue.delete();if(!startingSession.isEmpty())JingduPlaybackService.completeSessionStart(startingSession);}});}
  /**
   * Answers directly on the calling thread without the worker; apart from the snapshot and running
   * state, the flags and cache limit are constants.
   */
  @PluginMethod public void backgroundReadingState(final PluginCall call){final JSObject result=new JSObject();result.put("json",JingduPlaybackService.snapshot(getContext()));result.put("running",JingduPlaybackService.isRunning());result.put("remote",true);result.put("cacheLimit",BACKGROUND_AUDIO_QUOTA);result.put("audioSeek",true);result.put("audioResume",true);call.resolve(result);}
  /**
   * The range check is followed by an exact-value check, so only -10000 or 30000 ms pass.
   * startService returning null means the service could not be reached, and the call rejects.
   */
  @PluginMethod public void seekBackgroundAudio(final PluginCall call){backgroundOperation(call,"无法调整音频位置，请稍后重试；不会为跳转生成配音",()->{final String expected=validSession(call.getString("expectedSession",""),false);final int delta=(int)boundedNumber(call.getData(),"deltaMs",0,-10000,30000,true);if(delta!=-10000&&delta!=30000)throw new QueueValidationException("仅支持快退 10 秒或快进 30 秒");if(!JingduPlaybackService.isRunning())throw new QueueValidationException("请先开始后台听书，再调整已缓存音频的位置");final Intent intent=new Intent(getContext(),JingduPlaybackService.class).setAction("seek").putExtra("expectedSession",expected).putExtra("deltaMs",delta);if(getContext().startService(intent)==null)throw new QueueValidationException("后台听书已结束，请重新开始后重试");call.resolve();});}
  /**
   * Validates the action and the session before anything is queued; here an empty expectedSession
   * is allowed.
   */
  @PluginMethod public void controlBackgroundReading(final PluginCall call){final String action=call.getString("action","pause");if(!"play".equals(action)&&!"pause".equals(action)&&!"stop".equals(action)&&!"next".equals(action)&&!"previous".equals(action)){call.reject("无效播放操作");return;}final String expected;try{expected=validSession(call.getString("expectedSession",""),true);}catch(final Exception error){call.reject("后台会话标识无效");return;}
    // Cancelling on the calling thread, ahead of the worker queue, lets a start for that session
    // that is still queued or writing its file see isSessionCanceled and abort.
    if("stop".equals(action)&&!expected.isEmpty())JingduPlaybackService.cancelPendingSession(expected);
    // Stop or pause with nothing running resolves as a no-op, while play, next and previous need a
    // running service. Play uses startForegroundService on Android O and later.
    backgroundOperation(call,"无法控制后台听书，请使用通知栏控制",()->{if(("stop".equals(action)||"pause".equals(action))&&!JingduPlaybackService.isRunning()){call.resolve();return;}if(("play".equals(action)||"next".equals(action)||"previous".equals(action))&&!JingduPlaybackService.isRunning())throw new QueueValidationException("后台队列已结束，请从当前句重新开始后台听书");final Intent intent=new Intent(getContext(),JingduPlaybackService.class).setAction(action).putExtra("expectedSession",expected);if("play".equals(action)&&Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)getContext().startForegroundService(intent);else getContext().startService(intent);call.resolve();});
  }
  /**
   * touch selects JingduAudioCache.get over peek for each key. Missing entries are simply left out
   * of keys and sizes, and more than 1000 keys or any non-string key rejects the whole call.
   */
  @PluginMethod public void backgroundAudioCacheState(final PluginCall call){backgroundOperation(call,"无法读取后台音频缓存，请重试",()->{final JSArray keys=call.getArray("keys",new JSArray());final JSArray present=new JSArray();final JSObject sizes=new JSObject();final boolean touch=Boolean.TRUE.equals(call.getBoolean("touch",false));if(keys.length()>1000)throw new QueueValidationException("一次最多检查 1000 段音频缓存");for(int index=0;index<keys.length();index++){final Object raw=keys.get(index);if(!(raw instanceof String))throw new QueueValidationException("音频缓存标识格式无效");final String key=(String)raw;final File file=touch?JingduAudioCache.get(getContext(),key):JingduAudioCache.peek(getContext(),key);if(file!=null){present.put(key);sizes.put(key,file.length());}}final JSObject result=new JSObject();result.put("keys",present);result.put("sizes",sizes);result.put("bytes",JingduAudioCache.bytes(getContext()));result.put("limitBytes",BACKGROUND_AUDIO_QUOTA);call.resolve(result);});}
  /**
   * An absent keys field lists every stored key; a keys field that is not an array rejects.
   * Requested keys are validated one by one, and the LinkedHashSet drops duplicates while keeping
   * their order.
   */
  @PluginMethod public void offlineAudioState(final PluginCall call){backgroundOperation(call,"无法读取离线听书存储，请重试",()->{final JSArray requested=call.getArray("keys");if(call.getData().has("keys")&&requested==null)throw new QueueValidationException("离线音频标识列表格式无效");final List<String> keys=requested==null?JingduOfflineAudioStore.keys(getContext()):new ArrayList<String>();if(requested!=null){if(requested.length()>12000)throw new QueueValidationException("一次最多检查 12000 段离线音频");for(int index=0;index<requested.length();index++){final Object raw=requested.get(index);if(!(raw instanceof String))throw new QueueValidationException("离线音频标识格式无效");JingduOfflineAudioStore.validateKey((String)raw);keys.add((String)raw);}}final JSArray present=new JSArray();final JSObject sizes=new JSObject();for(final String key:new LinkedHashSet<String>(keys)){final File file=JingduOfflineAudioStore.peek(getContext(),key);if(file!=null){present.put(key);sizes.put(key,file.length());}}final JSObject result=new JSObject();result.put("keys",present);result.put("sizes",sizes);result.put("bytes",JingduOfflineAudioStore.bytes(getContext()));result.put("limitBytes",JingduOfflineAudioStore.LIMIT_BYTES);call.resolve(result);});}
  /**
   * The declared sizes of this and all open transfers are summed against the quota, with at most
   * four open transfers. For example, three open 20 MiB transfers plus a new 8 MiB one makes 68
   * MiB, which is over 64 MiB and rejects. An offlineKey present but empty rejects; a non-empty
   * one makes the offline store supply the destination file.
   */
  @PluginMethod public void beginBackgroundAudio(final PluginCall call){backgroundOperation(call,"无法暂存后台音频，请检查剩余空间",()->{final String key=call.getString("key","");JingduAudioCache.validateKey(key);final long size=(long)boundedNumber(call.getData(),"size",0,1,BACKGROUND_AUDIO_QUOTA/2,true);long reserved=size;for(AudioTransfer transfer:audioTransfers.values())reserved+=transfer.size;if(audioTransfers.size()>=4||reserved>BACKGROUND_AUDIO_QUOTA)throw new QueueValidationException("暂存音频过多，请稍后重试");final String offlineKey=call.getString("offlineKey","");if(call.getData().has("offlineKey")&&(offlineKey==null||offlineKey.isEmpty()))throw new QueueValidationException("离线音频标识无效");final JingduOfflineAudioStore.Transfer offline=offlineKey.isEmpty()?null:JingduOfflineAudioStore.begin(getContext(),offlineKey,size);final String id=UUID.randomUUID().toString();final File destination=offline==null?File.createTempFile("jingdu-background-import-",".part",getContext().getCacheDir()):offline.file;audioTransfers.put(id,new AudioTransfer(key,destination,size,offline));final JSObject result=new JSObject();result.put("id",id);call.resolve(result);});}
  /**
   * An unknown or null id means the transfer was finished, cancelled or cleared at destroy.
   */
  private AudioTransfer audioTransfer(final String id)throws QueueValidationException{final AudioTransfer transfer=id==null?null:audioTransfers.get(id);if(transfer==null)throw new QueueValidationException("音频暂存已取消或失效，请重试");return transfer;}
  /**
   * A chunk must start exactly at the tracked offset, which must also match the file length. Its
   * Base64 must have no whitespace, be at most 262144 chars and decode to 1 to 196608 bytes
   * without passing the declared size. With size 300000, after one full chunk the next must give
   * offset 196608 and at most 103392 bytes. A missing offset takes the fallback -1 and fails.
   */
  @PluginMethod public void appendBackgroundAudio(final PluginCall call){backgroundOperation(call,"写入后台音频失败，请检查剩余空间",()->{final AudioTransfer transfer=audioTransfer(call.getString("id"));final long offset=(long)boundedNumber(call.getData(),"offset",-1,0,BACKGROUND_AUDIO_QUOTA/2,true);final String encoded=call.getString("data","");if(offset!=transfer.offset||transfer.file.length()!=offset||encoded.isEmpty()||encoded.length()>262144||!encoded.matches("[A-Za-z0-9+/]*={0,2}"))throw new QueueValidationException("音频分块顺序或格式不正确");final byte[] data=Base64.decode(encoded,Base64.NO_WRAP);if(data.length<1||data.length>192*1024||data.length+offset>transfer.size)throw new QueueValidationException("音频分块超过声明容量");try(final FileOutputStream output=new FileOutputStream(transfer.file,true)){output.write(data);}transfer.offset+=data.length;call.resolve();});}
  /**
   * Commits only once the file holds exactly the declared bytes. The finally block then forgets
   * the transfer and deletes the cache temp file on success or failure, since JingduAudioCache.put
   * has already read from it.
   */
  @PluginMethod public void finishBackgroundAudio(final PluginCall call){backgroundOperation(call,"保存后台音频失败，原有书籍和下载不受影响",()->{final String id=call.getString("id");final AudioTransfer transfer=audioTransfer(id);try{if(transfer.offset!=transfer.size||transfer.file.length()!=transfer.size)throw new QueueValidationException("音频尚未完整传输，未写入后台缓存");if(transfer.offline==null)try(final InputStream input=new FileInputStream(transfer.file)){JingduAudioCache.put(getContext(),transfer.key,input,transfer.size);}else JingduOfflineAudioStore.finish(transfer.offline);final JSObject result=new JSObject();result.put("key",transfer.key);if(transfer.offline!=null)result.put("offlineKey",transfer.offline.key);call.resolve(result);}finally{audioTransfers.remove(id);transfer.cancel();}});}
  /**
   * Resolves even when the id is unknown, so repeated cancels are harmless.
   */
  @PluginMethod public void cancelBackgroundAudio(final PluginCall call){backgroundOperation(call,"取消后台音频暂存失败",()->{final String id=call.getString("id");final AudioTransfer transfer=id==null?null:audioTransfers.remove(id);if(transfer!=null)transfer.cancel();call.resolve();});}
  /**
   * Refuses while playback runs or any upload is open, because both read or write the cache being
   * cleared.
   */
  @PluginMethod public void clearBackgroundAudioCache(final PluginCall call){backgroundOperation(call,"后台音频缓存暂时无法清理，请结束后台听书后重试",()->{if(JingduPlaybackService.isRunning())throw new QueueValidationException("请先结束后台听书，再清理缓存");if(!audioTransfers.isEmpty())throw new QueueValidationException("正在暂存音频，请先取消或暂停下载后重试");JingduAudioCache.clear(getContext());call.resolve();});}
  @PluginMethod public void clearOfflineAudio(final PluginCall call){backgroundOperation(call,"离线音频暂时无法清理，请稍后重试；书籍和笔记未更改",()->{
    // Passes null to JingduOfflineAudioStore.clear when keys is absent, and the validated list
    // otherwise; an empty array yields an empty list.
    if(JingduPlaybackService.isRunning())throw new QueueValidationException("请先结束后台听书，再清理离线下载");if(!audioTransfers.isEmpty())throw new QueueValidationException("正在暂存音频，请先取消或暂停下载后重试");final JSArray requested=call.getArray("keys");if(call.getData().has("keys")&&requested==null)throw new QueueValidationException("请选择需要清理的离线音频");List<String> keys=null;if(requested!=null){if(requested.length()>12000)throw new QueueValidationException("一次最多清理 12000 段离线音频");keys=new ArrayList<String>();for(int index=0;index<requested.length();index++){final Object raw=requested.get(index);if(!(raw instanceof String))throw new QueueValidationException("离线音频标识格式无效");JingduOfflineAudioStore.validateKey((String)raw);keys.add((String)raw);}}JingduOfflineAudioStore.clear(getContext(),keys);call.resolve();});
  }
  /**
   * All three identifiers must pass validateAudioRepairIdentity before anything is removed. The
   * JingduPlaybackService class monitor is held across the running check and the invalidation, so
   * the two happen under one lock.
   */
  @PluginMethod public void invalidateAudioSegment(final PluginCall call){backgroundOperation(call,"这一句的原生副本清理尚未完成，请重试修复；其他音频和书籍未更改",()->{final String offlineKey=boundedString(call.getData(),"offlineKey","",73,true);final String cacheKey=boundedString(call.getData(),"cacheKey","",20480,true);final String identity=boundedString(call.getData(),"identity","",8192,true);validateAudioRepairIdentity(offlineKey,cacheKey,identity);synchronized(JingduPlaybackService.class){if(JingduPlaybackService.isRunning())throw new QueueValidationException("请先结束后台听书，再修复这一句；暂停并不等于结束");
    // invalidateSegment returns a bitmask: bit 1 reports the offline copy removed and bit 2 the
    // recent cache copy, so 3 means both were removed.
    if(!audioTransfers.isEmpty())throw new QueueValidationException("正在暂存音频，请先取消或暂停下载，再重试修复这一句");final int removed=JingduOfflineAudioStore.invalidateSegment(getContext(),offlineKey,cacheKey);final JSObject result=new JSObject();result.put("complete",true);result.put("offlineKey",offlineKey);result.put("offlineRemoved",(removed&1)!=0);result.put("recentRemoved",(removed&2)!=0);call.resolve(result);}});}
  /**
   * Checks that the offline key, cache key and identity describe the same segment. Both JSONs are
   * whitelisted, the version must be exactly 1, and six fields must match. The identity's textHash
   * must equal sha256Text of the cache text, and the offline key must be "audio:v1:" plus the hash
   * of the identity string itself.
   */
  private static void validateAudioRepairIdentity(final String offlineKey,final String cacheKey,final String identity)throws Exception{
    JingduOfflineAudioStore.validateKey(offlineKey);JingduAudioCache.validateKey(cacheKey);if(identity.getBytes(StandardCharsets.UTF_8).length>8192)throw new QueueValidationException("音频修复标识过长");final JSONObject cache=new JSONObject(cacheKey);final JSONObject request=new JSONObject(identity);onlyFields(cache,"engine","source","voice","model","revision","text","mood","format");onlyFields(request,"version","engine","source","voice","model","revision","textHash","mood","format");boundedNumber(request,"version",0,1,1,true);for(final String name:new String[]{"engine","source","voice","model","revision","format"}){final String value=boundedString(cache,name,"",1024,true);if(!value.equals(boundedString(request,name,"",1024,true)))throw new QueueValidationException("音频修复标识不一致，未清理任何副本");}if((!"local".equals(cache.getString("engine"))&&!"openai".equals(cache.getString("engine")))||!cache.getString("source").matches("[a-f0-9]{64}")||!cache.getString("revision").matches("[a-f0-9]{64}")||!"mp3".equals(cache.getString("format")))throw new QueueValidationException("音频修复来源、版本或格式无效");final String text=boundedString(cache,"text","",50000,true);if(!sha256Text(text).equals(boundedString(request,"textHash","",64,true)))throw new QueueValidationException("音频修复原文不一致，未清理任何副本");
    // The mood ranges are -24..24 for pitch, -0.95..3 for rate and -1..3 for vol; values compare
    // exactly, with a missing field counting as 0.
    final JSONObject tone=cache.getJSONObject("mood"),expectedTone=request.getJSONObject("mood");onlyFields(tone,"pitch","rate","vol");onlyFields(expectedTone,"pitch","rate","vol");for(final String name:new String[]{"pitch","rate","vol"}){final double low="pitch".equals(name)?-24:("rate".equals(name)?-0.95:-1);final double high="pitch".equals(name)?24:3;if(boundedNumber(tone,name,0,low,high,false)!=boundedNumber(expectedTone,name,0,low,high,false))throw new QueueValidationException("音频修复语调不一致，未清理任何副本");}if(!("audio:v1:"+sha256Text(identity)).equals(offlineKey))throw new QueueValidationException("音频修复校验失败，未清理任何副本");}
  /**
   * Replaces unpaired surrogates with U+FFFD before UTF-8 encoding, so the digest rests on a
   * defined byte sequence rather than on the encoder's substitution. The output is 64 lowercase
   * hex chars, with value&255 keeping negative bytes two digits wide.
   */
  private static String sha256Text(final String text)throws Exception{final StringBuilder normalized=new StringBuilder(text.length());for(int i=0;i<text.length();i++){char letter=text.charAt(i);if(Character.isHighSurrogate(letter)){if(i+1<text.length()&&Character.isLowSurrogate(text.charAt(i+1)))normalized.append(letter).append(text.charAt(++i));else normalized.append('\uFFFD');}else if(Character.isLowSurrogate(letter))normalized.append('\uFFFD');else normalized.append(letter);}final byte[] hash=MessageDigest.getInstance("SHA-256").digest(normalized.toString().getBytes(StandardCharsets.UTF_8));final StringBuilder result=new StringBuilder(64);for(final byte value:hash)result.append(String.format(Locale.ROOT,"%02x",value&255));return result.toString();}
  /**
   * Runs on its own thread with 10 s connect and read timeouts, no redirects and no caching. A
   * non-200 status rejects, and the body is returned as a raw string only if it stays within 16
   * KiB.
   */
  @PluginMethod public void checkAppRelease(final PluginCall call){
    new Thread(() -> {
      HttpURLConnection connection=null;
      try{
        connection=(HttpURLConnection)new URL(getConfig().getString("releaseBase","https://203.0.113.10")+"/app/release.json").openConnection();
        connection.setConnectTimeout(10000);connection.setReadTimeout(10000);connection.setInstanceFollowRedirects(false);connection.setUseCaches(false);
        if(connection.getResponseCode()!=200)throw new IllegalStateException("更新服务暂不可用");
        try(final InputStream input=connection.getInputStream();final ByteArrayOutputStream output=new ByteArrayOutputStream()){byte[] buffer=new byte[2048];int count;while((count=input.read(buffer))!=-1){if(output.size()+count>16*1024)throw new IllegalStateException("更新信息过大");output.write(buffer,0,count);}final JSObject result=new JSObject();result.put("json",output.toString("UTF-8"));call.resolve(result);}
      }catch(final Exception error){call.reject("无法联网检查更新："+error.getMessage());}finally{if(connection!=null)connection.disconnect();}
    },"jingdu-update-check").start();
  }
  /**
   * kind "notes" opens the release-notes page and anything else opens the app page; startActivity
   * runs on the UI thread and any failure is reported as no browser.
   */
  @PluginMethod public void openReleasePage(final PluginCall call){final String path="notes".equals(call.getString("kind"))?"/%E6%9B%B4%E6%96%B0%E8%AE%B0%E5%BD%95.md":"/app/";getActivity().runOnUiThread(()->{try{getActivity().startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(getConfig().getString("releaseBase","https://203.0.113.10")+path)));call.resolve();}catch(final Exception error){call.reject("没有可用的浏览器");}});}
  /**
   * Registers back handling, removes leftover transfer files, then queues deeper cleanup on the
   * worker.
   */
  @Override public void load() {
    getActivity().runOnUiThread(()->getActivity().getOnBackPressedDispatcher().addCallback(getActivity(),new OnBackPressedCallback(true){
      @Override public void handleOnBackPressed(){
        // The page gets the first chance at Back; the result arrives as the JSON text of a
        // boolean, so "true" means the page handled it.
        getBridge().getWebView().evaluateJavascript("Boolean(window.__JINGDU__ && window.__JINGDU__.handleBack && window.__JINGDU__.handleBack())",value->{
          if("true".equals(value))return;
          // Disabling this callback before re-dispatching lets the dispatcher fall through to the
          // default behaviour instead of calling this handler again; it is re-enabled afterwards.
          setEnabled(false);
          getActivity().getOnBackPressedDispatcher().onBackPressed();
          setEnabled(true);
        });
      }
    }));
    // binaryFiles starts empty for a new plugin instance, so transfer files from an earlier
    // instance have no token left and are deleted at once.
    final File[] oldTransfers=getContext().getCacheDir().listFiles((dir, name) -> name.startsWith("jingdu-transfer-") && name.endsWith(".bin"));
    if(oldTransfers!=null)for(final File file:oldTransfers)file.delete();
    backgroundWorker.execute(() -> {
      final File[] oldAudio=getContext().getCacheDir().listFiles((dir, name) -> name.startsWith("jingdu-background-import-") && name.endsWith(".part"));
      // Only import parts untouched for more than 86400000 ms, that is 24 hours, are removed.
      final long expired=System.currentTimeMillis()-86400000L;
      if(oldAudio!=null)for(final File file:oldAudio)if(file.lastModified()<expired)file.delete();
      // Each cleanup swallows its own failure so the other still runs.
      try{JingduAudioCache.cleanupAbandonedWrites(getContext());}catch(final Exception ignored){}
      try{JingduOfflineAudioStore.cleanupAbandonedWrites(getContext());}catch(final Exception ignored){}
    });
  }
  /**
   * A null token, an unknown token or a file deleted from disk all give the same expired-file
   * error.
   */
  private File binaryFile(String token) throws Exception { File f=token==null?null:binaryFiles.get(token); if(f==null||!f.isFile())throw new IllegalStateException("临时文件已失效，请重试"); return f; }
  /**
   * Creates an empty temp file and returns its token for appendBinaryExport and
   * finishBinaryExport.
   */
  @PluginMethod public void beginBinaryExport(PluginCall call){try{String token=UUID.randomUUID().toString();File f=File.createTempFile("jingdu-transfer-",".bin",getContext().getCacheDir());binaryFiles.put(token,f);JSObject r=new JSObject();r.put("token",token);call.resolve(r);}catch(Exception e){call.reject("无法创建临时文件："+e.getMessage());}}
  /**
   * Chunks are at most 350000 Base64 chars, and the file plus the decoded chunk may not pass
   * BINARY_LIMIT. Chunks are appended, so calls must arrive in order.
   */
  @PluginMethod public void appendBinaryExport(PluginCall call){try{File f=binaryFile(call.getString("token"));String data=call.getString("data","");if(data.length()>350000)throw new IllegalArgumentException("文件分块过大");byte[] bytes=Base64.decode(data,Base64.DEFAULT);if(f.length()+bytes.length>BINARY_LIMIT)throw new IllegalArgumentException("文件超过容量限制");try(OutputStream out=new FileOutputStream(f,true)){out.write(bytes);}call.resolve();}catch(Exception e){call.reject("写入失败："+e.getMessage());}}
  /**
   * Checks the token is still valid before opening the save picker; the saved call keeps its token
   * for saveBinaryResult.
   */
  @PluginMethod public void finishBinaryExport(PluginCall call){try{binaryFile(call.getString("token"));Intent intent=new Intent(Intent.ACTION_CREATE_DOCUMENT);intent.addCategory(Intent.CATEGORY_OPENABLE);intent.setType(call.getString("mime","application/octet-stream"));intent.putExtra(Intent.EXTRA_TITLE,call.getString("name","静读.jingdu-backup"));startActivityForResult(call,intent,"saveBinaryResult");}catch(Exception e){call.reject(e.getMessage());}}
  /**
   * Copies on a separate thread in 64 KiB blocks. "wt" truncates any existing target, and the temp
   * file stays registered afterwards.
   */
  @com.getcapacitor.annotation.ActivityCallback private void saveBinaryResult(PluginCall call,ActivityResult result){if(call==null)return;if(result.getResultCode()!=Activity.RESULT_OK||result.getData()==null){call.reject("已取消保存");return;}Uri uri=result.getData().getData();new Thread(()->{try(InputStream in=new FileInputStream(binaryFile(call.getString("token")));OutputStream out=getContext().getContentResolver().openOutputStream(uri,"wt")){if(out==null)throw new IllegalStateException("保存位置不可写");byte[] buffer=new byte[65536];int n;while((n=in.read(buffer))!=-1)out.write(buffer,0,n);out.flush();call.resolve();}catch(Exception e){call.reject("保存失败："+e.getMessage());}},"jingdu-export").start();}
  @PluginMethod public void pickBinaryFile(PluginCall call){Intent intent=new Intent(Intent.ACTION_OPEN_DOCUMENT);intent.addCategory(Intent.CATEGORY_OPENABLE);intent.setType("*/*");startActivityForResult(call,intent,"pickBinaryResult");}
  /**
   * The MIME list narrows what the picker offers to five image types, with multiple selection
   * enabled.
   */
  @PluginMethod public void pickImageFiles(PluginCall call){Intent intent=new Intent(Intent.ACTION_OPEN_DOCUMENT);intent.addCategory(Intent.CATEGORY_OPENABLE);intent.setType("image/*");intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,true);intent.putExtra(Intent.EXTRA_MIME_TYPES,new String[]{"image/png","image/jpeg","image/webp","image/gif","image/avif"});startActivityForResult(call,intent,"pickImagesResult");}
  /**
   * A single pick comes back as getData, a multi pick as ClipData. Each image gets its own temp
   * file and token, and the 80 MiB cap covers the sum across all images. If anything fails, every
   * token registered in this call is removed and its file deleted, so nothing partial is returned.
   * mtime is reported as 0.
   */
  @com.getcapacitor.annotation.ActivityCallback private void pickImagesResult(PluginCall call,ActivityResult result){if(call==null)return;if(result.getResultCode()!=Activity.RESULT_OK||result.getData()==null){call.reject("已取消选择");return;}Intent data=result.getData();new Thread(()->{ArrayList<String> tokens=new ArrayList<>();try{int count=data.getClipData()==null?1:data.getClipData().getItemCount();if(count>600)throw new IllegalArgumentException("图片超过 600 张，请分卷选择");long total=0;JSArray files=new JSArray();for(int i=0;i<count;i++){Uri uri=data.getClipData()==null?data.getData():data.getClipData().getItemAt(i).getUri();File temp=File.createTempFile("jingdu-transfer-",".bin",getContext().getCacheDir());String token=UUID.randomUUID().toString();binaryFiles.put(token,temp);tokens.add(token);try(InputStream in=getContext().getContentResolver().openInputStream(uri);OutputStream out=new FileOutputStream(temp)){if(in!=null){byte[] buffer=new byte[65536];int n;while((n=in.read(buffer))!=-1){total+=n;if(total>80L*1024*1024)throw new IllegalArgumentException("图片总容量超过 80 MB");out.write(buffer,0,n);}}else throw new IllegalStateException("无法读取图片");}JSObject file=new JSObject();file.put("token",token);file.put("name",queryName(uri));file.put("type",getContext().getContentResolver().getType(uri));file.put("size",temp.length());file.put("mtime",0);files.put(file);}JSObject ret=new JSObject();ret.put("files",files);call.resolve(ret);}catch(Exception e){for(String token:tokens){File file=binaryFiles.remove(token);if(file!=null)file.delete();}call.reject("读取图片失败："+e.getMessage());}},"jingdu-images").start();}
  /**
   * The token is registered only after the whole copy succeeds; on failure the partial temp file
   * is deleted.
   */
  @com.getcapacitor.annotation.ActivityCallback private void pickBinaryResult(PluginCall call,ActivityResult result){if(call==null)return;if(result.getResultCode()!=Activity.RESULT_OK||result.getData()==null){call.reject("已取消选择");return;}Uri uri=result.getData().getData();new Thread(()->{File temp=null;try{temp=File.createTempFile("jingdu-transfer-",".bin",getContext().getCacheDir());try(InputStream in=getContext().getContentResolver().openInputStream(uri);OutputStream out=new FileOutputStream(temp)){if(in==null)throw new IllegalStateException("无法读取文件");byte[] buffer=new byte[65536];long total=0;int n;while((n=in.read(buffer))!=-1){total+=n;if(total>BINARY_LIMIT)throw new IllegalArgumentException("备份超过 256 MB");out.write(buffer,0,n);}}String token=UUID.randomUUID().toString();binaryFiles.put(token,temp);JSObject ret=new JSObject();ret.put("token",token);ret.put("size",temp.length());ret.put("name",queryName(uri));ret.put("mime",getContext().getContentResolver().getType(uri));call.resolve(ret);}catch(Exception e){if(temp!=null)temp.delete();call.reject("读取失败："+e.getMessage());}},"jingdu-import").start();}
  /**
   * offset may equal the file length, giving an empty chunk, and the final chunk is shorter. For a
   * 500000-byte file, offset 393216 with length 196608 returns 106784 bytes.
   */
  @PluginMethod public void readBinaryChunk(PluginCall call){try(RandomAccessFile raf=new RandomAccessFile(binaryFile(call.getString("token")),"r")){int offset=call.getInt("offset",0),length=call.getInt("length",192*1024);if(offset<0||offset>raf.length()||length<1||length>192*1024)throw new IllegalArgumentException("无效的分块范围");byte[] bytes=new byte[(int)Math.min(length,raf.length()-offset)];raf.seek(offset);raf.readFully(bytes);JSObject r=new JSObject();r.put("data",Base64.encodeToString(bytes,Base64.NO_WRAP));call.resolve(r);}catch(Exception e){call.reject("读取分块失败："+e.getMessage());}}
  /**
   * Resolves whether or not the token existed, so releasing twice is harmless.
   */
  @PluginMethod public void releaseBinaryFile(PluginCall call){String token=call.getString("token");File f=token==null?null:binaryFiles.remove(token);if(f!=null)f.delete();call.resolve();}
  /**
   * Unknown modes reject before touching the activity; "auto" maps to UNSPECIFIED, which hands the
   * choice back to the system.
   */
  @PluginMethod public void setOrientation(PluginCall call){String mode=call.getString("mode");int o;if("portrait".equals(mode))o=ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;else if("landscape".equals(mode))o=ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;else if("auto".equals(mode))o=ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;else{call.reject("无效的屏幕方向");return;}getActivity().runOnUiThread(()->{try{getActivity().setRequestedOrientation(o);call.resolve();}catch(Exception e){call.reject("无法切换屏幕方向："+e.getMessage());}});}
  /**
   * Prints the WebView's current content through the system print dialog, with a default title
   * when none is given.
   */
  @PluginMethod public void printBook(PluginCall call){getActivity().runOnUiThread(()->{try{PrintManager manager=(PrintManager)getActivity().getSystemService(Context.PRINT_SERVICE);if(manager==null){call.reject("系统没有打印服务");return;}String name=call.getString("title");if(name==null||name.trim().isEmpty())name="静读书籍";PrintDocumentAdapter adapter=getBridge().getWebView().createPrintDocumentAdapter(name);manager.print(name,adapter,new PrintAttributes.Builder().build());call.resolve();}catch(Exception e){call.reject("无法打开系统打印界面："+e.getMessage());}});}
  /**
   * Safe to call repeatedly: once tts exists, later calls return at once, even while init is still
   * pending.
   */
  private synchronized void ensureTts(){
    if(tts!=null)return;
    tts=new TextToSpeech(getContext(),status->{synchronized(JingduNativePlugin.this){
      // Runs once when the engine finishes binding; a failure is reported as an error event.
      ttsReady=status==TextToSpeech.SUCCESS;
      if(ttsReady){
        // Falls back to the device locale when Simplified Chinese data is missing or unsupported.
        try{int r=tts.setLanguage(Locale.SIMPLIFIED_CHINESE); if(r==TextToSpeech.LANG_MISSING_DATA||r==TextToSpeech.LANG_NOT_SUPPORTED)tts.setLanguage(Locale.getDefault());}catch(Exception ignored){}
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener(){
          @Override public void onStart(String id){}
          // Only the current utterance raises done, so an utterance flushed by a newer speak stays
          // silent.
          @Override public void onDone(String id){if(id.equals(activeUtteranceId))notifyListeners("done",new JSObject());}
          @Override public void onError(String id){if(!id.equals(activeUtteranceId))return;JSObject e=new JSObject();e.put("message","系统语音合成失败");notifyListeners("error",e);}
          @Override public void onError(String id,int code){if(!id.equals(activeUtteranceId))return;JSObject e=new JSObject();e.put("message","系统语音出错（"+code+"）");notifyListeners("error",e);}
        });
        // Replays the deferred request; pendingText is cleared first so a later speak is not
        // treated as pending.
        if(pendingText!=null){String t=pendingText; float r=pendingRate,p=pendingPitch; pendingText=null; speakNow(t,r,p,pendingVolume,pendingVoice,pendingLang);}
      }else{
        JSObject e=new JSObject();e.put("message","设备上没有可用的语音引擎，请先在系统设置里安装文字转语音数据");notifyListeners("error",e);
      }
    }});
  }
  /**
   * Resolves once the request is queued or deferred; speech results arrive later as done or error
   * events.
   */
  @PluginMethod public void speak(PluginCall call){
    // Blank text resolves without speaking and without stopping the current utterance.
    String text=call.getString("text",""); if(text==null||text.trim().isEmpty()){call.resolve();return;}
    final float rate=call.getFloat("rate",1f),pitch=call.getFloat("pitch",1f),volume=call.getFloat("volume",1f);
    // Volume is rejected outside 0 to 1, while rate and pitch are clamped later in speakNow.
    if(Float.isNaN(volume)||Float.isInfinite(volume)||volume<0||volume>1){call.reject("播放音量须在 0–1 之间");return;}
    final String voice=call.getString("voice",""),lang=call.getString("lang","zh-CN");
    // While the engine is still initialising, the request is stored and the call resolves
    // immediately.
    ensureTts(); synchronized(this){if(!ttsReady){pendingText=text;pendingRate=rate;pendingPitch=pitch;pendingVolume=volume;pendingVoice=voice;pendingLang=lang;call.resolve();return;}}
    speakNow(text,rate,pitch,volume,voice,lang); call.resolve();
  }
  /**
   * A fresh utterance id is set first, so callbacks from the utterance being flushed no longer
   * match.
   */
  private void speakNow(String text,float rate,float pitch,float volume,String voiceName,String requestedLanguage){
    try{
      activeUtteranceId="jingdu-"+UUID.randomUUID();
      // Language is set on every call, with a null language treated as zh-CN.
      tts.setLanguage(Locale.forLanguageTag(requestedLanguage==null?"zh-CN":requestedLanguage));
      if(voiceName!=null&&!voiceName.isEmpty()){
        // Voices are matched by exact name; an unknown voice or a failed setVoice becomes an error
        // event, not a call rejection.
        Voice selected=null; if(tts.getVoices()!=null)for(Voice candidate:tts.getVoices())if(voiceName.equals(candidate.getName())){selected=candidate;break;}
        if(selected==null||tts.setVoice(selected)==TextToSpeech.ERROR)throw new IllegalStateException("所选音色不可用，请刷新音色或安装对应语音包");
      }
      // Clamps out-of-range input, so rate 5 becomes 3 and pitch 0.1 becomes 0.3.
      tts.setSpeechRate(Math.max(.1f,Math.min(3f,rate)));
      tts.setPitch(Math.max(.3f,Math.min(2f,pitch)));
      Bundle params=new Bundle();
      params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME,volume);
      // QUEUE_FLUSH drops anything still playing or queued before this utterance starts.
      if(tts.speak(text,TextToSpeech.QUEUE_FLUSH,params,activeUtteranceId)==TextToSpeech.ERROR)throw new IllegalStateException("引擎未接受朗读请求");
    }catch(Exception e){JSObject err=new JSObject();err.put("message","朗读失败："+e.getMessage());notifyListeners("error",err);}
  }
  /**
   * Clears the pending request too, so an engine that finishes init after stop does not start
   * speaking.
   */
  @PluginMethod public void stop(PluginCall call){activeUtteranceId="";try{if(tts!=null)tts.stop();}catch(Exception ignored){}synchronized(this){pendingText=null;}call.resolve();}
  /**
   * Runs on the UI thread so the polling below uses the main looper.
   */
  @PluginMethod public void voices(PluginCall call){
    getActivity().runOnUiThread(()->{
      ensureTts();
      listVoicesWhenReady(call,0);
    });
  }
  /**
   * Polls every 200 ms for up to 25 retries, about 5 seconds, before rejecting.
   */
  private void listVoicesWhenReady(PluginCall call,int attempt){
    if(!ttsReady){
      if(attempt>=25){
        call.reject("系统语音尚未就绪，请检查语音包后重试");
        return;
      }
      new Handler(Looper.getMainLooper()).postDelayed(()->listVoicesWhenReady(call,attempt+1),200);
      return;
    }
    try{
      JSArray result=new JSArray();
      if(tts.getVoices()!=null)for(Voice v:tts.getVoices()){
        // Skips voices whose features mark them as not installed, since selecting one would fail.
        if(v.getFeatures()!=null&&v.getFeatures().contains(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED))continue;
        JSObject item=new JSObject();
        item.put("id",v.getName());
        item.put("name",v.getName());
        item.put("lang",v.getLocale().toLanguageTag());
        item.put("network",v.isNetworkConnectionRequired());
        item.put("quality",v.getQuality());
        result.put(item);
      }
      JSObject response=new JSObject();
      response.put("engine","android-tts");
      response.put("data",result);
      call.resolve(response);
    }catch(Exception e){
      call.reject("读取系统音色失败："+e.getMessage());
    }
  }
  @PluginMethod public void pickTextFile(PluginCall call) {
    Intent intent=new Intent(Intent.ACTION_OPEN_DOCUMENT); intent.addCategory(Intent.CATEGORY_OPENABLE); intent.setType("*/*");
    // The MIME list lets the picker show text, document, ebook, image and archive types together.
    intent.putExtra(Intent.EXTRA_MIME_TYPES,new String[]{"text/plain","text/markdown","text/x-markdown","text/html","text/*","application/pdf","application/vnd.openxmlformats-officedocument.wordprocessingml.document","application/epub+zip","application/vnd.oasis.opendocument.text","image/png","image/jpeg","image/webp","image/gif","image/avif","application/vnd.comicbook+zip","application/zip","application/octet-stream"});
    startActivityForResult(call,intent,"pickResult");
  }
  /**
   * Only the name and size are checked here; saveTextResult reads the text again from the same
   * call. The MIME type is chosen by extension: .md, .json or plain text.
   */
  @PluginMethod public void saveTextFile(PluginCall call){String name=call.getString("name","静读-已编辑.txt");String text=call.getString("text","");if(text.length()>8*1024*1024){call.reject("编辑内容过大，请分卷保存");return;}Intent intent=new Intent(Intent.ACTION_CREATE_DOCUMENT);intent.addCategory(Intent.CATEGORY_OPENABLE);intent.setType(name.endsWith(".md")?"text/markdown":(name.endsWith(".json")?"application/json":"text/plain"));intent.putExtra(Intent.EXTRA_TITLE,name);startActivityForResult(call,intent,"saveTextResult");}
  /**
   * Writes UTF-8 and truncates through "wt", so a shorter text leaves no tail of an older file.
   */
  @com.getcapacitor.annotation.ActivityCallback private void saveTextResult(PluginCall call,ActivityResult result){if(call==null)return;if(result.getResultCode()!=Activity.RESULT_OK||result.getData()==null){call.reject("cancelled");return;}try{Uri uri=result.getData().getData();if(uri==null)throw new IllegalStateException("没有拿到保存位置");try(OutputStream out=getContext().getContentResolver().openOutputStream(uri,"wt")){if(out==null)throw new IllegalStateException("保存位置不可写");out.write(call.getString("text","").getBytes("UTF-8"));}call.resolve();}catch(Exception e){call.reject("保存文件失败："+e.getMessage());}}
  @com.getcapacitor.annotation.ActivityCallback private void pickResult(PluginCall call,ActivityResult result){
    if (call == null) return; if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) { call.reject("cancelled"); return; }
    Uri uri=result.getData().getData(); if(uri==null){call.reject("没有拿到文件");return;}
    // readTextUri decides between inline Base64 and a token.
    try{call.resolve(readTextUri(uri,result.getData().getType()));}catch(Exception e){call.reject("读取文件失败："+e.getMessage());}
  }
  /**
   * Prefers an intent that failed in handleOnNewIntent over the launch intent; either way the
   * pending slot is cleared.
   */
  @PluginMethod public void getLaunchFile(PluginCall call){
    Intent intent=pendingOpenIntent==null?getActivity().getIntent():pendingOpenIntent;pendingOpenIntent=null; if(!isTextViewIntent(intent)){call.resolve(new JSObject());return;}
    // Clearing the action after a successful read makes later calls skip the same launch intent.
    try{JSObject file=readTextUri(intent.getData(),intent.getType());intent.setAction(null);call.resolve(file);}catch(Exception e){call.reject("读取文件失败："+e.getMessage());}
  }
  @Override protected void handleOnNewIntent(Intent intent){
    // The intent is stored before reading so that a failed read leaves it for getLaunchFile to
    // retry.
    super.handleOnNewIntent(intent); if(!isTextViewIntent(intent))return; pendingOpenIntent=intent;
    // Events are sent with retain true, so a page that subscribes late still receives them.
    try{JSObject file=readTextUri(intent.getData(),intent.getType());pendingOpenIntent=null;notifyListeners("textFileOpened",file,true);}catch(Exception e){JSObject error=new JSObject();error.put("message","读取文件失败："+e.getMessage());notifyListeners("textFileOpenError",error,true);}
  }
  private boolean isTextViewIntent(Intent intent){return intent!=null&&Intent.ACTION_VIEW.equals(intent.getAction())&&intent.getData()!=null;}
  private JSObject readTextUri(Uri uri,String mime)throws Exception{
    // Copies up to 120 MiB into a temp file. retainedTemp tells the finally block whether a token
    // now owns that file.
    if(uri==null)throw new IllegalArgumentException("没有拿到文件");String name=queryName(uri);File temp=File.createTempFile("jingdu-transfer-",".bin",getContext().getCacheDir());boolean retainedTemp=false;try{try(InputStream in=getContext().getContentResolver().openInputStream(uri);OutputStream out=new FileOutputStream(temp)){if(in==null)throw new IllegalStateException("文件无法读取");byte[] buffer=new byte[65536];long total=0;int n;while((n=in.read(buffer))!=-1){total+=n;if(total>120L*1024*1024)throw new IllegalStateException("文件超过 120 MB，请分卷导入");out.write(buffer,0,n);}}JSObject result=new JSObject();result.put("name",name);result.put("size",temp.length());result.put("mimeType",mime==null?"application/octet-stream":mime);
    // Files over 2 MB are handed over as a binary token and read back in chunks instead of one Base64 string.
    if(temp.length()>2*1024*1024){String token=UUID.randomUUID().toString();binaryFiles.put(token,temp);retainedTemp=true;result.put("token",token);return result;}
    // Files of 2 MiB or less are returned inline as one Base64 string, and their temp file is
    // deleted.
    try(InputStream in=new FileInputStream(temp);ByteArrayOutputStream byteOut=new ByteArrayOutputStream()){byte[] buffer=new byte[65536];int n;while((n=in.read(buffer))!=-1)byteOut.write(buffer,0,n);result.put("data",Base64.encodeToString(byteOut.toByteArray(),Base64.NO_WRAP));}return result;
    }finally{if(!retainedTemp)temp.delete();}
  }
  /**
   * Falls back to a default name when the provider has no display name or the query throws.
   */
  private String queryName(Uri uri){String name="未命名.txt";try(Cursor c=getContext().getContentResolver().query(uri,null,null,null,null)){if(c!=null&&c.moveToFirst()){int idx=c.getColumnIndex(OpenableColumns.DISPLAY_NAME);if(idx>=0){String s=c.getString(idx);if(s!=null&&!s.isEmpty())name=s;}}}catch(Exception ignored){}return name;}
  /**
   * The flag goes first so tasks still queued reject. The cleanup task then runs after them and
   * cancels every open transfer before the executor stops accepting work.
   */
  @Override protected void handleOnDestroy() {
    backgroundDestroyed=true;
    try{backgroundWorker.execute(() -> { for(final AudioTransfer transfer : audioTransfers.values()) transfer.cancel(); audioTransfers.clear(); });}catch(final RejectedExecutionException ignored){}finally{backgroundWorker.shutdown();}
    // tts is nulled and marked not ready so ensureTts would create a new engine.
    try{ if(tts!=null){tts.stop();tts.shutdown();} }catch(Exception ignored){} tts=null; ttsReady=false; super.handleOnDestroy(); }
}
