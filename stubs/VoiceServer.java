/*
 * Stand-in for the voice service that remote background listening calls; not part of the app.
 * Answers POST /audio/speech on 127.0.0.1 with real MP3 audio of the request's input, spoken by
 * espeak-ng in the request's voice and encoded by lame, only for the Bearer token it was started
 * with. Run: java stubs/VoiceServer.java <port> <token>
 */
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class VoiceServer {
  public static void main(final String[] args)throws Exception{
    final String token="Bearer "+args[1];final HttpServer server=HttpServer.create(new InetSocketAddress("127.0.0.1",Integer.parseInt(args[0])),0);
    server.createContext("/audio/speech",exchange->{
      byte[] answer="bad request".getBytes(StandardCharsets.UTF_8);int status=400;
      try{
        if(!"POST".equals(exchange.getRequestMethod())){status=405;answer="POST only".getBytes(StandardCharsets.UTF_8);}
        else if(!token.equals(exchange.getRequestHeaders().getFirst("Authorization"))){status=401;answer="unauthorized".getBytes(StandardCharsets.UTF_8);}
        else{final JSONObject request=new JSONObject(new String(exchange.getRequestBody().readAllBytes(),StandardCharsets.UTF_8));
          final Process speech=new ProcessBuilder("sh","-c","espeak-ng -v \"$0\" --stdout \"$1\" | lame --quiet - -",request.optString("voice","zh"),request.getString("input")).start();
          final byte[] mp3=speech.getInputStream().readAllBytes();if(speech.waitFor()==0&&mp3.length>0){status=200;answer=mp3;exchange.getResponseHeaders().set("Content-Type","audio/mpeg");}}
      }catch(final Exception error){answer=String.valueOf(error.getMessage()).getBytes(StandardCharsets.UTF_8);}
      exchange.sendResponseHeaders(status,answer.length);exchange.getResponseBody().write(answer);exchange.close();
    });
    server.start();System.out.println("voice service on http://127.0.0.1:"+server.getAddress().getPort());
  }
}
