/*
 * Plays the background listening queue that JingduNativePlugin writes to the cache dir, as a
 * foreground media service with a notification. System mode speaks each row with TextToSpeech;
 * remote mode plays each row's stored audio (offline store first, then the recent cache) with
 * MediaPlayer, fetching rows that may be generated from the voice service on a worker thread. The
 * last state is kept in SharedPreferences so the page can read it through snapshot after the
 * service or the process ended.
 */
package com.torvebex.reader;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class JingduPlaybackService extends Service {
  private static final String CHANNEL="jingdu-playback";private static final int NOTIFICATION_ID=1701;
  /** Rows ahead of the current one whose audio is made ready while it plays. */
  private static final int PREFETCH_ROWS=2;
  /**
   * Sessions whose start the plugin is still handing over, and sessions a stop cancelled before
   * their start reached the service; both guarded by the class monitor like running.
   */
  private static final Set<String> STARTING=new HashSet<String>(),CANCELED=new HashSet<String>();private static boolean running=false;
  private final Handler main=new Handler(Looper.getMainLooper());
  private final ExecutorService voiceWorker=Executors.newSingleThreadExecutor(task->new Thread(task,"jingdu-voice"));
  private JSONObject queue;private JSONArray rows;private String sessionId="",mode="system",authorization="";private int cursor;private boolean paused,offlineOnly;
  /** Bumped on every start, seek and stop, so callbacks and fetches of an older one are dropped. */
  private volatile long generation;
  private TextToSpeech tts;private boolean ttsReady;private MediaPlayer player;private File playing;private long resumeMs,position;private String error="";
  private final Runnable timeUp=()->finish("ended");

  public static synchronized boolean isSessionCanceled(final String session){return CANCELED.contains(session);}
  public static synchronized void markSessionStarting(final String session){STARTING.add(session);}
  public static synchronized void completeSessionStart(final String session){STARTING.remove(session);}
  public static synchronized void cancelPendingSession(final String session){CANCELED.add(session);}
  /** A session the plugin is still handing over counts as running, so no clear removes its audio. */
  public static synchronized boolean isRunning(){return running||!STARTING.isEmpty();}
  public static String snapshot(final Context context){return context.getSharedPreferences(CHANNEL,MODE_PRIVATE).getString("snapshot","{}");}
  private static synchronized void setRunning(final boolean value){running=value;}

  @Override public IBinder onBind(final Intent intent){return null;}
  @Override public int onStartCommand(final Intent intent,final int flags,final int startId){
    final String action=intent==null||intent.getAction()==null?"":intent.getAction();
    // start and play arrive through startForegroundService, which must always reach startForeground.
    showNotification();if("start".equals(action)){start(intent);return START_NOT_STICKY;}
    final String expected=intent.getStringExtra("expectedSession");
    if(queue==null||(expected!=null&&!expected.isEmpty()&&!expected.equals(sessionId))){if(queue==null)end();return START_NOT_STICKY;}
    if("pause".equals(action)&&!paused){paused=true;if(player!=null)player.pause();else{generation++;if(tts!=null)tts.stop();}record("paused");showNotification();}
    else if("play".equals(action)&&paused){paused=false;if(player!=null){player.start();record("playing");showNotification();}else playRow();}
    else if("next".equals(action)){if(cursor+1>=rows.length())finish("ended");else move(cursor+1);}
    else if("previous".equals(action))move(Math.max(0,cursor-1));
    // A stop that reached the running session needs no cancel left for a later start of it.
    else if("stop".equals(action)){synchronized(JingduPlaybackService.class){if(!STARTING.contains(sessionId))CANCELED.remove(sessionId);}finish("stopped");}
    else if("seek".equals(action)&&player!=null){generation++;final int duration=player.getDuration();player.seekTo(Math.max(0,Math.min(duration,player.getCurrentPosition()+intent.getIntExtra("deltaMs",0))));record(paused?"paused":"playing");prefetch();}
    return START_NOT_STICKY;
  }
  private void start(final Intent intent){
    final String file=intent.getStringExtra("file"),starting=intent.getStringExtra("startingSession");
    final File source=file==null||file.contains("/")?null:new File(getCacheDir(),file);
    try{
      final JSONObject next=new JSONObject(source==null?"":new String(Files.readAllBytes(source.toPath()),StandardCharsets.UTF_8));
      // A stop that arrived while this start was handed over cancels it before anything plays.
      synchronized(JingduPlaybackService.class){if(starting!=null&&CANCELED.remove(starting)){if(queue==null)end();return;}}
      release();queue=next;rows=next.getJSONArray("rows");sessionId=next.getString("sessionId");mode=next.getString("mode");cursor=next.getInt("startCursor");paused=false;resumeMs=0;position=0;error="";
      authorization=intent.getStringExtra("authorization")==null?"":intent.getStringExtra("authorization");final JSONObject remote=next.optJSONObject("remote");offlineOnly=remote!=null&&remote.optBoolean("offlineOnly",false);
      // The audio position is taken back only from a snapshot of this same session and row.
      if(next.optBoolean("resumeAudio")){final JSONObject last=new JSONObject(snapshot(this)),anchor=next.getJSONObject("resume"),row=rows.getJSONObject(cursor);boolean same=sessionId.equals(last.optString("sessionId"));for(final String name:new String[]{"idx","block","offset"})same=same&&last.optInt(name,-1)==anchor.getInt(name)&&row.getInt(name)==anchor.getInt(name);if(same)resumeMs=last.optLong("positionMs",0);}
      setRunning(true);showNotification();
      // remaining 0 is the validation's default and sets no listening timer.
      main.removeCallbacks(timeUp);if(next.getLong("remaining")>0)main.postDelayed(timeUp,next.getLong("remaining"));
      playRow();
    }catch(final Exception failure){if(queue==null)end();}finally{if(source!=null)source.delete();if(starting!=null)completeSessionStart(starting);}
  }
  private void move(final int index){generation++;stopRow();cursor=index;paused=false;resumeMs=0;error="";playRow();}
  private void playRow(){
    position=0;try{final JSONObject row=rows.getJSONObject(cursor);if("system".equals(mode))speakRow(row);else playAudio(row);}catch(final Exception failure){fail("这一句无法播放："+failure.getMessage());}
  }
  private void speakRow(final JSONObject row)throws Exception{
    if(tts==null){tts=new TextToSpeech(this,status->main.post(()->{ttsReady=status==TextToSpeech.SUCCESS;if(!ttsReady){fail("设备上没有可用的语音引擎，请先在系统设置里安装文字转语音数据");return;}tts.setOnUtteranceProgressListener(new UtteranceProgressListener(){
      @Override public void onStart(final String id){}
      @Override public void onDone(final String id){main.post(()->{if(id.equals(utterance()))rowDone();});}
      @Override public void onError(final String id){main.post(()->{if(id.equals(utterance()))fail("系统语音合成失败");});}
    });if(queue!=null&&!paused)playRow();}));record("playing");return;}
    if(!ttsReady)return;
    tts.setLanguage(Locale.forLanguageTag(row.getString("lang")));
    final String name=row.getString("voice");if(!name.isEmpty()&&tts.getVoices()!=null)for(final Voice voice:tts.getVoices())if(name.equals(voice.getName())){tts.setVoice(voice);break;}
    tts.setSpeechRate((float)row.getDouble("rate"));tts.setPitch((float)row.getDouble("pitch"));
    final Bundle params=new Bundle();params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME,(float)row.optDouble("volume",1));
    if(tts.speak(row.getString("text"),TextToSpeech.QUEUE_FLUSH,params,utterance())==TextToSpeech.ERROR)throw new IllegalStateException("引擎未接受朗读请求");
    record("playing");showNotification();
  }
  private String utterance(){return "jingdu-"+generation+"-"+cursor;}
  /** Takes the row's file pinned, so clear and eviction leave it alone until the row is done. */
  private void playAudio(final JSONObject row)throws Exception{
    File file=row.has("offlineKey")?JingduOfflineAudioStore.getPinned(this,row.getString("offlineKey")):null;if(file==null)file=JingduAudioCache.getPinned(this,row.getString("cacheKey"));
    if(file==null){
      if(row.getBoolean("canGenerate")&&!offlineOnly&&!authorization.isEmpty()){record("loading");voiceWorker.execute(new JingduGenerateTask(this,generation,row.getJSONObject("request"),queue.getJSONObject("remote").getString("base"),authorization,row.getString("cacheKey")));return;}
      fail(offlineOnly?"这一句没有离线音频，请先下载或关闭仅离线播放":"这一句的配音尚未缓存，请回到静读重新开始后台听书");return;
    }
    playing=file;player=new MediaPlayer();player.setDataSource(file.getPath());final float volume=(float)row.optDouble("volume",1);player.setVolume(volume,volume);
    player.setOnCompletionListener(done->rowDone());player.setOnErrorListener((broken,what,extra)->{fail("这一句音频无法播放");return true;});
    player.prepare();if(resumeMs>0){player.seekTo((int)Math.min(resumeMs,player.getDuration()));resumeMs=0;}if(!paused)player.start();
    record(paused?"paused":"playing");showNotification();prefetch();
  }
  private void prefetch(){if(!"remote".equals(mode))return;try{voiceWorker.execute(new JingduPrefetchTask(this,rows,cursor,cursor+1,Math.min(rows.length(),cursor+1+PREFETCH_ROWS),generation,!offlineOnly&&!authorization.isEmpty()));}catch(final Exception ignored){}}
  /** Makes rows [from, to) ready while the service still plays row current of the same generation. */
  static void prefetchRows(final JingduPlaybackService service,final JSONArray rows,final int current,final int from,final int to,final long generation,final boolean generate){
    for(int index=from;index<to&&generate&&service.generation==generation&&service.cursor==current;index++)try{final JSONObject row=rows.getJSONObject(index);if(!row.getBoolean("canGenerate")||(row.has("offlineKey")&&JingduOfflineAudioStore.peek(service,row.getString("offlineKey"))!=null)||JingduAudioCache.peek(service,row.getString("cacheKey"))!=null)continue;service.fetch(generation,row.getJSONObject("request"),service.queue.getJSONObject("remote").getString("base"),service.authorization,row.getString("cacheKey"));}catch(final Exception ignored){return;}
  }
  /** Generates the current row's missing audio, then plays it if playback is still waiting on it. */
  static void generateRow(final JingduPlaybackService service,final long generation,final JSONObject request,final String base,final String authorization,final String cacheKey){
    String failure="";try{service.fetch(generation,request,base,authorization,cacheKey);}catch(final Exception error){failure="音色服务暂不可用，这一句无法生成配音："+error.getMessage();}
    final String message=failure;service.main.post(()->{if(service.generation!=generation||service.queue==null)return;if(message.isEmpty())service.playRow();else service.fail(message);});
  }
  /** POSTs the speech request and stores the answer under cacheKey, unless a newer generation began. */
  private void fetch(final long expected,final JSONObject request,final String base,final String authorization,final String cacheKey)throws Exception{
    final HttpURLConnection connection=(HttpURLConnection)new URL(base+"/audio/speech").openConnection();
    try{connection.setConnectTimeout(15000);connection.setReadTimeout(60000);connection.setInstanceFollowRedirects(false);connection.setDoOutput(true);connection.setRequestMethod("POST");connection.setRequestProperty("Content-Type","application/json");connection.setRequestProperty("Authorization",authorization);
      try(final OutputStream output=connection.getOutputStream()){output.write(request.toString().getBytes(StandardCharsets.UTF_8));}
      if(connection.getResponseCode()!=200)throw new IllegalStateException("HTTP "+connection.getResponseCode());
      try(final InputStream input=connection.getInputStream()){if(generation==expected)JingduAudioCache.put(this,cacheKey,input,JingduAudioCache.FILE_LIMIT_BYTES);}
    }finally{connection.disconnect();}
  }
  private void rowDone(){
    if(queue==null)return;stopRow();final long gap=rows.optJSONObject(cursor).optLong("gap",0);
    if(cursor+1>=rows.length()){finish("ended");return;}
    cursor++;final long current=generation;main.postDelayed(()->{if(generation==current&&queue!=null&&!paused)playRow();},gap);
  }
  /** Records the error for the current row and ends playback there, so the page can start again from it. */
  private void fail(final String message){error=message;finish("error");}
  private void stopRow(){if(player!=null){position=player.getCurrentPosition();player.release();player=null;}if(playing!=null){JingduAudioCache.unpin(playing);playing=null;}}
  private void release(){generation++;main.removeCallbacks(timeUp);if(tts!=null)tts.stop();stopRow();}
  private void finish(final String state){if(queue==null)return;release();record(state);queue=null;setRunning(false);end();}
  private void end(){stopForeground(true);stopSelf();}
  private void record(final String state){
    try{final JSONObject row=rows.getJSONObject(cursor),snapshot=new JSONObject();snapshot.put("sessionId",sessionId).put("book",queue.getString("book")).put("title",queue.getString("title")).put("mode",mode).put("state",state).put("cursor",cursor);
      for(final String name:new String[]{"idx","block","offset","ch","chapter"})snapshot.put(name,row.get(name));snapshot.put("positionMs",player==null?position:player.getCurrentPosition()).put("error",error).put("updatedAt",System.currentTimeMillis());
      getSharedPreferences(CHANNEL,MODE_PRIVATE).edit().putString("snapshot",snapshot.toString()).apply();}catch(final Exception ignored){}
  }
  private void showNotification(){
    final NotificationManager manager=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O&&manager.getNotificationChannel(CHANNEL)==null)manager.createNotificationChannel(new NotificationChannel(CHANNEL,"后台听书",NotificationManager.IMPORTANCE_LOW));
    final Notification.Builder builder=Build.VERSION.SDK_INT>=Build.VERSION_CODES.O?new Notification.Builder(this,CHANNEL):new Notification.Builder(this);
    builder.setSmallIcon(R.drawable.ic_launcher_foreground).setContentTitle(queue==null?"静读":queue.optString("title","静读")).setContentText(queue==null?"":rows.optJSONObject(cursor).optString("chapter","")).setOngoing(true)
        .setContentIntent(PendingIntent.getActivity(this,0,new Intent(this,MainActivity.class),PendingIntent.FLAG_IMMUTABLE))
        .addAction(android.R.drawable.ic_media_previous,"上一句",control("previous",1)).addAction(paused?android.R.drawable.ic_media_play:android.R.drawable.ic_media_pause,paused?"播放":"暂停",control(paused?"play":"pause",2))
        .addAction(android.R.drawable.ic_media_next,"下一句",control("next",3)).addAction(android.R.drawable.ic_menu_close_clear_cancel,"停止",control("stop",4));
    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q)startForeground(NOTIFICATION_ID,builder.build(),ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);else startForeground(NOTIFICATION_ID,builder.build());
  }
  private PendingIntent control(final String action,final int code){final Intent intent=new Intent(this,JingduPlaybackService.class).setAction(action).putExtra("expectedSession",sessionId);return Build.VERSION.SDK_INT>=Build.VERSION_CODES.O&&"play".equals(action)?PendingIntent.getForegroundService(this,code,intent,PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT):PendingIntent.getService(this,code,intent,PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);}
  @Override public void onDestroy(){if(queue!=null)finish("stopped");else release();voiceWorker.shutdownNow();if(tts!=null)tts.shutdown();tts=null;setRunning(false);super.onDestroy();}
}
