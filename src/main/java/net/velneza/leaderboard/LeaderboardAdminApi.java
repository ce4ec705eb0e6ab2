/*
 * Calls the backend's leaderboard exclusion endpoint for one leaderboard type: list sends GET,
 * while add and remove send POST and DELETE with a body of the form {"players": [...]}. Every
 * request goes through request, which builds the URL and attaches the session key and player UUID
 * headers when they are present. send turns each reply into a JsonObject that always carries
 * http_status, so callers branch on that field instead of handling failed futures.
 */
package net.velneza.leaderboard;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.velneza.client.session.SessionManager;
import net.velneza.config.VelneZaConfig;
import net.velneza.network.BackendSync;
import net.velneza.util.VelneZaHttpRequests;
import net.velneza.util.SharedHttpClient;

public final class LeaderboardAdminApi{
private static final Gson GSON=new Gson();
private LeaderboardAdminApi(){}
/**
 * Only one trailing slash is removed before the path is appended.
 */
private static String base(){String value=VelneZaConfig.getResolvedBackendUrl();return value.endsWith("/")?value.substring(0,value.length()-1):value;}
/**
 * URLEncoder uses form encoding and writes spaces as "+", which are replaced with %20 so the value
 * works as a path segment: "weekly top" becomes "weekly%20top".
 */
private static String enc(String value){return URLEncoder.encode(value,StandardCharsets.UTF_8).replace("+","%20");}
/**
 * Headers for the session key and player UUID are added only when non-blank; the UUID is sent
 * without dashes and in lowercase.
 */
private static HttpRequest.Builder request(String type){HttpRequest.Builder builder=VelneZaHttpRequests.newBuilder(URI.create(base()+"/api/leaderboards/admin/exclusions/"+enc(type))).timeout(Duration.ofSeconds(15)).header("Accept","application/json").header("Content-Type","application/json");String key=BackendSync.getActiveSessionKey();if(key!=null&&!key.isBlank())builder.header("X-Session-Key",key);String uuid=SessionManager.getAuthenticatedPlayerUuid();if(uuid!=null&&!uuid.isBlank())builder.header("X-Player-UUID",uuid.replace("-","").toLowerCase());return builder;}
/**
 * The future never fails: an unparsable body gives error invalid_backend_response, a non-object
 * JSON body gives an empty object, and a transport failure gives http_status 0 with error
 * network_error.
 */
private static CompletableFuture<JsonObject> send(HttpRequest request){return SharedHttpClient.INSTANCE.sendAsync(request,HttpResponse.BodyHandlers.ofString()).thenApply(response->{JsonObject result;try{JsonElement parsed=JsonParser.parseString(response.body());result=parsed.isJsonObject()?parsed.getAsJsonObject():new JsonObject();}catch(Exception ignored){result=new JsonObject();result.addProperty("error","invalid_backend_response");}result.addProperty("http_status",response.statusCode());return result;}).exceptionally(error->{JsonObject result=new JsonObject();result.addProperty("http_status",0);result.addProperty("error","network_error");return result;});}
/**
 * Names are sent in list order, and duplicates are passed through as given.
 */
private static JsonObject players(List<String> names){JsonObject body=new JsonObject();JsonArray values=new JsonArray();for(String name:names)values.add(name);body.add("players",values);return body;}
public static CompletableFuture<JsonObject> list(String type){return send(request(type).GET().build());}
public static CompletableFuture<JsonObject> add(String type,List<String> names){return send(request(type).POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(players(names)))).build());}
/**
 * DELETE is built with method() because the request needs a body.
 */
public static CompletableFuture<JsonObject> remove(String type,List<String> names){return send(request(type).method("DELETE",HttpRequest.BodyPublishers.ofString(GSON.toJson(players(names)))).build());}
}
