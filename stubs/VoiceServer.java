/*
 * Stand-in for the voice service that remote background listening calls; not part of the app.
 * Answers POST /audio/speech on 127.0.0.1 with real MP3 audio of the request's input, spoken by
 * espeak-ng in the request's voice and encoded by lame, only for the Bearer token it was started
 * with. Run: java stubs/VoiceServer.java <port> <token>
 */
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VoiceServer {
  public static void main(final String[] args)throws Exception{
    final String token="Bearer "+args[1];final HttpServer server=HttpServer.create(new InetSocketAddress("127.0.0.1",Integer.parseInt(args[0])),0);
    server.createContext("/audio/speech",exchange->{
      byte[] answer="bad request".getBytes(StandardCharsets.UTF_8);int status=400;
      try{
        if(!"POST".equals(exchange.getRequestMethod())){status=405;answer="POST only".getBytes(StandardCharsets.UTF_8);}
        else if(!token.equals(exchange.getRequestHeaders().getFirst("Authorization"))){status=401;answer="unauthorized".getBytes(StandardCharsets.UTF_8);}
        else{final String request=new String(exchange.getRequestBody().readAllBytes(),StandardCharsets.UTF_8);final String input=field(request,"input");
          if(input==null)throw new IllegalArgumentException("input is required");final String voice=field(request,"voice");
          final Process speech=new ProcessBuilder("sh","-c","espeak-ng -v \"$0\" --stdout \"$1\" | lame --quiet - -",voice==null?"zh":voice,input).start();
          final byte[] mp3=speech.getInputStream().readAllBytes();if(speech.waitFor()==0&&mp3.length>0){status=200;answer=mp3;exchange.getResponseHeaders().set("Content-Type","audio/mpeg");}}
      }catch(final Exception error){answer=String.valueOf(error.getMessage()).getBytes(StandardCharsets.UTF_8);}
      exchange.sendResponseHeaders(status,answer.length);exchange.getResponseBody().write(answer);exchange.close();
    });
    server.start();System.out.println("voice service on http://127.0.0.1:"+server.getAddress().getPort());
  }

  /** The string value of one top-level field of the JSON request, with its escapes read. */
  private static String field(final String json,final String name){
    final Matcher match=Pattern.compile("\""+name+"\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);if(!match.find())return null;
    final String raw=match.group(1);final StringBuilder value=new StringBuilder();
    for(int i=0;i<raw.length();i++){char c=raw.charAt(i);if(c!='\\'){value.append(c);continue;}c=raw.charAt(++i);
      switch(c){case 'n':value.append('\n');break;case 't':value.append('\t');break;case 'r':value.append('\r');break;case 'b':value.append('\b');break;case 'f':value.append('\f');break;
        case 'u':value.append((char)Integer.parseInt(raw.substring(i+1,i+5),16));i+=4;break;default:value.append(c);}}
    return value.toString();
  }
}
