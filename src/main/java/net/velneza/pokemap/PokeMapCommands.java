/*
 * Defines the client-side chat commands for the map feature: a player root "pokemap" tree and an
 * admin "pokemap" subtree that is shown only when ClientAdminPermissions.canGlobalAdmin() allows
 * it. Most handlers pass their arguments to the shared PokeMapClient instance along with a success
 * callback and an error callback, then return 1 at once, before the request has finished. The
 * outcome reaches the player later as bilingual feedback, and error codes are turned into messages
 * by localError. Suggestion providers read the client's last cached data and then fire a refresh,
 * so each completion shows what the previous refresh stored. The array, string and decimal helpers
 * read JSON defensively and fall back to empty or zero values.
 */
package net.velneza.pokemap;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.velneza.client.permissions.ClientAdminPermissions;
import net.velneza.client.phone.gui.ModernLeaguePhoneScreen;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_310;

public final class PokeMapCommands {
    private PokeMapCommands(){}
    /**
     * Resolved once when the class loads, and shared by every handler and suggestion provider
     * below.
     */
    private static final PokeMapClient API=PokeMapClient.get();
    private static boolean en(){return LanguageUtil.isEnglish();}
    /**
     * The French text is always the first argument; the English text is chosen only when
     * LanguageUtil reports English.
     */
    private static String tr(String fr,String en){return en()?en:fr;}
    /**
     * Both prefixes are the same apart from their final colour code, so error and success lines
     * differ only in the colour of the message text.
     */
    private static void feedback(FabricClientCommandSource s,String m,boolean err){
        s.sendFeedback(class_2561.method_43470((err?"§5[§fVelneZa§5] §c":"§5[§fVelneZa§5] §a")+m));
    }
    // Opens the phone slightly later so the chat screen closing does not replace it
    private static void openPhone(ModernLeaguePhoneScreen.AppType app){
        class_310 client=class_310.method_1551();
        // The 100 ms delay runs on a timer thread, and the inner client.execute passes the screen
        // change to the client instead of running it on that timer thread.
        CompletableFuture.delayedExecutor(100,TimeUnit.MILLISECONDS).execute(()->client.execute(()->client.method_1507(new ModernLeaguePhoneScreen(app))));
    }

    public static LiteralArgumentBuilder<FabricClientCommandSource> buildRootCommand(){
        // The bare command and sethome-structures with no argument open phone apps instead of
        // sending a request. The sethome and removehome names are greedy strings, so they may
        // contain spaces and must come last. The setwarp and removewarp markers use string(), so a
        // name with spaces has to be quoted. removewarp reuses setWarp with an empty warp, which
        // setWarp reports as a removal.
        return ClientCommandManager.literal("pokemap")
                .executes(ctx->{openPhone(ModernLeaguePhoneScreen.AppType.MAPS);return 1;})
                .then(ClientCommandManager.literal("sethome")
                        .then(ClientCommandManager.argument("name",StringArgumentType.greedyString())
                                .executes(ctx->setHome(ctx,StringArgumentType.getString(ctx,"name")))))
                .then(ClientCommandManager.literal("homes").executes(PokeMapCommands::listHomes))
                .then(ClientCommandManager.literal("removehome")
                        .then(ClientCommandManager.argument("name",StringArgumentType.greedyString())
                                .suggests(homeSuggestions())
                                .executes(ctx->removeHome(ctx,StringArgumentType.getString(ctx,"name")))))
                .then(ClientCommandManager.literal("sethome-community").executes(PokeMapCommands::setCommunity))
                .then(ClientCommandManager.literal("removehome-community").executes(PokeMapCommands::removeCommunity))
                .then(ClientCommandManager.literal("sethome-structures")
                        .executes(ctx->{openPhone(ModernLeaguePhoneScreen.AppType.ARENAS_STRUCTURES);return 1;})
                        .then(ClientCommandManager.argument("structure",StringArgumentType.word())
                                .suggests(structureSuggestions())
                                .executes(ctx->setStructure(ctx,StringArgumentType.getString(ctx,"structure")))))
                .then(ClientCommandManager.literal("removehome-structures")
                        .then(ClientCommandManager.argument("structure",StringArgumentType.word())
                                .suggests(mappedStructureSuggestions())
                                .executes(ctx->removeStructure(ctx,StringArgumentType.getString(ctx,"structure")))))
                .then(ClientCommandManager.literal("setwarp")
                        .then(ClientCommandManager.argument("marker",StringArgumentType.string())
                                .suggests(warpMarkerSuggestions())
                                .then(ClientCommandManager.argument("warp",StringArgumentType.word())
                                        .executes(ctx->setWarp(ctx,StringArgumentType.getString(ctx,"marker"),StringArgumentType.getString(ctx,"warp"))))))
                .then(ClientCommandManager.literal("removewarp")
                        .then(ClientCommandManager.argument("marker",StringArgumentType.string())
                                .suggests(warpMarkerSuggestions())
                                .executes(ctx->setWarp(ctx,StringArgumentType.getString(ctx,"marker"),""))));
    }

    public static LiteralArgumentBuilder<FabricClientCommandSource> buildAdminSubcommand(){
        // The requires lambda ignores its source and checks only the global admin flag. In marker
        // list, omitted type and instance arguments are passed as empty strings. The create type
        // suggestions are lowercase and are uppercased later in adminCreate.
        return ClientCommandManager.literal("pokemap")
                .requires(source->ClientAdminPermissions.canGlobalAdmin())
                .executes(ctx->{openPhone(ModernLeaguePhoneScreen.AppType.MAPS);return 1;})
                .then(ClientCommandManager.literal("menu").executes(ctx->{PokeMapAdminScreen.openDeferred();return 1;}))
                .then(ClientCommandManager.literal("marker")
                        .then(ClientCommandManager.literal("list")
                                .executes(ctx->listAdmin(ctx,"",""))
                                .then(ClientCommandManager.argument("type",StringArgumentType.word())
                                        .suggests((ctx,builder)->{for(String t:new String[]{"PLAYER_HOME","COMMUNITY_HOME","STRUCTURE","WAYPOINT"})builder.suggest(t);return builder.buildFuture();})
                                        .executes(ctx->listAdmin(ctx,StringArgumentType.getString(ctx,"type"),""))
                                        .then(ClientCommandManager.argument("instance",StringArgumentType.word())
                                                .suggests(instanceSuggestions())
                                                .executes(ctx->listAdmin(ctx,StringArgumentType.getString(ctx,"type"),StringArgumentType.getString(ctx,"instance"))))))
                        .then(ClientCommandManager.literal("create")
                                .then(ClientCommandManager.argument("type",StringArgumentType.word())
                                        .suggests((ctx,builder)->{builder.suggest("player");builder.suggest("community");builder.suggest("structure");return builder.buildFuture();})
                                        .then(ClientCommandManager.argument("target",StringArgumentType.greedyString())
                                                .suggests(targetSuggestions())
                                                .executes(ctx->adminCreate(ctx,StringArgumentType.getString(ctx,"type"),StringArgumentType.getString(ctx,"target"))))))
                        .then(ClientCommandManager.literal("move")
                                .then(ClientCommandManager.argument("marker_id",StringArgumentType.word())
                                        .suggests(markerSuggestions())
                                        .executes(ctx->adminMove(ctx,StringArgumentType.getString(ctx,"marker_id")))))
                        .then(ClientCommandManager.literal("edit")
                                .then(ClientCommandManager.argument("marker_id",StringArgumentType.word())
                                        .suggests(markerSuggestions())
                                        .executes(ctx->{PokeMapAdminScreen.openDeferred(StringArgumentType.getString(ctx,"marker_id"));return 1;})))
                        .then(ClientCommandManager.literal("delete")
                                .then(ClientCommandManager.argument("marker_id",StringArgumentType.word())
                                        .suggests(markerSuggestions())
                                        .executes(ctx->adminDelete(ctx,StringArgumentType.getString(ctx,"marker_id"))))));
    }

    private static int setHome(CommandContext<FabricClientCommandSource> ctx,String name){
        // The success message echoes the name as the player typed it, not any value taken from the
        // response.
        API.setHome(name,json->feedback(ctx.getSource(),tr("Domicile publié : ","Home published: ")+name,false),error->feedback(ctx.getSource(),localError(error),true));
        return 1;
    }

    private static int listHomes(CommandContext<FabricClientCommandSource> ctx){
        API.loadMine(json->{
            int count=0;
            // Only object entries whose type is PLAYER_HOME are printed; a missing or non-array
            // "markers" key gives an empty loop.
            for(JsonElement e:array(json,"markers")) if(e.isJsonObject()&&"PLAYER_HOME".equals(string(e.getAsJsonObject(),"type"))){
                JsonObject m=e.getAsJsonObject();count++;
                // Coordinates go through decimal and Math.round, so a missing value prints as 0,
                // 12.5 prints as 13, and -12.5 prints as -12.
                ctx.getSource().sendFeedback(class_2561.method_43470("§5• §f"+string(m,"name")+" §8— §7"+Math.round(decimal(m,"x"))+", "+Math.round(decimal(m,"y"))+", "+Math.round(decimal(m,"z"))));
            }
            // count only counts printed homes, so the empty message appears both when the player
            // has no homes and when the response holds none of type PLAYER_HOME.
            if(count==0)feedback(ctx.getSource(),tr("Aucun domicile PokéMap.","No PokéMap home."),false);
        },error->feedback(ctx.getSource(),localError(error),true));
        return 1;
    }

    private static int removeHome(CommandContext<FabricClientCommandSource> ctx,String name){
        API.removeHome(name,json->feedback(ctx.getSource(),tr("Domicile retiré.","Home removed."),false),error->feedback(ctx.getSource(),localError(error),true));
        return 1;
    }

    private static int setCommunity(CommandContext<FabricClientCommandSource> ctx){
        API.setCommunityHome(json->feedback(ctx.getSource(),tr("Domicile communautaire publié.","Community home published."),false),error->feedback(ctx.getSource(),localError(error),true));
        return 1;
    }

    private static int removeCommunity(CommandContext<FabricClientCommandSource> ctx){
        API.removeCommunityHome(json->feedback(ctx.getSource(),tr("Domicile communautaire retiré.","Community home removed."),false),error->feedback(ctx.getSource(),localError(error),true));
        return 1;
    }

    private static int setStructure(CommandContext<FabricClientCommandSource> ctx,String id){
        API.setStructure(id,json->feedback(ctx.getSource(),tr("Localisation A&S publiée.","A&S location published."),false),error->feedback(ctx.getSource(),localError(error),true));
        return 1;
    }

    private static int removeStructure(CommandContext<FabricClientCommandSource> ctx,String id){
        API.removeStructure(id,json->feedback(ctx.getSource(),tr("Localisation A&S retirée.","A&S location removed."),false),error->feedback(ctx.getSource(),localError(error),true));
        return 1;
    }

    private static int setWarp(CommandContext<FabricClientCommandSource> ctx,String marker,String warp){
        // The player's markers are loaded fresh first, so a name can be resolved even if the
        // suggestion cache is stale.
        API.loadMine(mine->{
            String id=resolveMarkerId(marker,mine);
            // An unresolved marker is reported with the same forbidden message the server would
            // use, and no warp request is sent.
            if(id.isBlank()){feedback(ctx.getSource(),localError("pokemap_marker_forbidden"),true);return;}
            // An empty warp, as passed by removewarp, selects the removal message; otherwise the
            // warp name is echoed.
            API.setMarkerWarp(id,warp,json->feedback(ctx.getSource(),warp.isBlank()?tr("Warp retiré du marqueur.","Warp removed from marker."):tr("Warp associé : ","Warp linked: ")+warp,false),error->feedback(ctx.getSource(),localError(error),true));
        },error->feedback(ctx.getSource(),localError(error),true));
        return 1;
    }

    private static int listAdmin(CommandContext<FabricClientCommandSource> ctx,String type,String instance){
        // The total count comes first, then at most 20 entries: shown reaches 20 after twenty
        // lines, so with 35 markers the header says 35 and 20 lines follow. The loop also ends at
        // the first element that is not an object.
        API.loadAdminMarkers(type,instance,json->{JsonArray m=array(json,"markers");feedback(ctx.getSource(),tr("Marqueurs : ","Markers: ")+m.size(),false);int shown=0;for(JsonElement e:m){if(!e.isJsonObject()||shown++>=20)break;JsonObject o=e.getAsJsonObject();ctx.getSource().sendFeedback(class_2561.method_43470("§5• §f"+string(o,"id")+" §8— §d"+string(o,"type")+" §7"+string(o,"name")));}},error->feedback(ctx.getSource(),localError(error),true));
        return 1;
    }

    private static int adminCreate(CommandContext<FabricClientCommandSource> ctx,String type,String target){
        // Locale.ROOT keeps the uppercasing of "player" to "PLAYER" the same whatever the default
        // locale is.
        API.createAdminMarker(type.toUpperCase(Locale.ROOT),target,json->feedback(ctx.getSource(),tr("Marqueur créé.","Marker created."),false),error->feedback(ctx.getSource(),localError(error),true));
        return 1;
    }

    private static int adminMove(CommandContext<FabricClientCommandSource> ctx,String id){
        API.moveAdminMarker(id,json->feedback(ctx.getSource(),tr("Marqueur déplacé.","Marker moved."),false),error->feedback(ctx.getSource(),localError(error),true));
        return 1;
    }

    private static int adminDelete(CommandContext<FabricClientCommandSource> ctx,String id){
        API.deleteAdminMarker(id,json->feedback(ctx.getSource(),tr("Marqueur supprimé.","Marker deleted."),false),error->feedback(ctx.getSource(),localError(error),true));
        return 1;
    }

    // Suggestions come from the cached data; the request afterwards refreshes it for the next completion
    private static SuggestionProvider<FabricClientCommandSource> homeSuggestions(){
        return (ctx,builder)->{
            // lastMine may be null before any load has finished; array treats that as an empty
            // list.
            JsonObject mine=API.lastMine();
            // Names are offered as-is because the removal argument is a greedy string.
            for(JsonElement e:array(mine,"markers"))if(e.isJsonObject()){JsonObject o=e.getAsJsonObject();if("PLAYER_HOME".equals(string(o,"type")))builder.suggest(string(o,"name"));}
            // The no-op callbacks discard both the result and any error, because this call only
            // refreshes the cache.
            API.loadMine(j->{},error->{});
            return builder.buildFuture();
        };
    }

    private static SuggestionProvider<FabricClientCommandSource> structureSuggestions(){
        return (ctx,builder)->{
            // Offers the arena_id of every cached structure entry, whether or not a location has
            // been published for it.
            for(JsonElement e:array(API.lastMine(),"structures"))if(e.isJsonObject())builder.suggest(string(e.getAsJsonObject(),"arena_id"));
            API.loadMine(j->{},error->{});
            return builder.buildFuture();
        };
    }

    private static SuggestionProvider<FabricClientCommandSource> mappedStructureSuggestions(){
        // Returns the very same provider as structureSuggestions, so removal offers the same list
        // as publishing.
        return structureSuggestions();
    }

    private static SuggestionProvider<FabricClientCommandSource> markerSuggestions(){
        return (ctx,builder)->{
            for(PokeMapClient.Marker m:API.adminMarkers())builder.suggest(m.id());
            // Empty type and instance match the arguments the unfiltered admin list sends.
            API.loadAdminMarkers("","",j->{},e->{});
            return builder.buildFuture();
        };
    }

    private static SuggestionProvider<FabricClientCommandSource> warpMarkerSuggestions(){
        return (ctx,builder)->{
            // Both the id and the name are offered; escapeIfRequired quotes a name with spaces or
            // special characters so that it parses back as a single string() argument.
            for(JsonElement e:array(API.lastMine(),"manageable_markers"))if(e.isJsonObject()){JsonObject o=e.getAsJsonObject();builder.suggest(string(o,"id"));if(!string(o,"name").isBlank())builder.suggest(StringArgumentType.escapeIfRequired(string(o,"name")));}
            API.loadMine(j->{},error->{});
            return builder.buildFuture();
        };
    }

    private static String resolveMarkerId(String value,JsonObject mine){
        // The first entry whose id or name matches, ignoring case, wins, and its id is returned:
        // typing "base" finds a marker named "Base". An empty string means no match or no
        // manageable_markers list.
        for(JsonElement e:array(mine,"manageable_markers"))if(e.isJsonObject()){JsonObject o=e.getAsJsonObject();if(string(o,"id").equalsIgnoreCase(value)||string(o,"name").equalsIgnoreCase(value))return string(o,"id");}
        return "";
    }

    private static SuggestionProvider<FabricClientCommandSource> instanceSuggestions(){
        return (ctx,builder)->{
            // Suggests each cached instance's category as the filter value.
            for(PokeMapClient.Instance i:API.instances())builder.suggest(i.category());
            API.loadInstances(j->{},e->{});
            return builder.buildFuture();
        };
    }

    private static SuggestionProvider<FabricClientCommandSource> targetSuggestions(){
        return (ctx,builder)->{
            String type;
            // While the type argument has not been parsed yet, getString throws, and the catch
            // falls back to an empty type.
            try{type=StringArgumentType.getString(ctx,"type").toLowerCase(Locale.ROOT);}catch(Exception ignored){type="";}
            // "Player" lowers to "player" and selects "players"; "structure", an empty type and
            // any unknown word all select "structures".
            String key=switch(type){case "player"->"players";case "community"->"communities";default->"structures";};
            // The name is offered when it is present, and the id only when it is present and
            // differs from the name ignoring case, so an entry whose id equals its name is offered
            // once.
            for(JsonElement e:array(API.adminHelpers(),key))if(e.isJsonObject()){JsonObject o=e.getAsJsonObject();String id=string(o,"id"),name=string(o,"name");if(!name.isBlank())builder.suggest(name);if(!id.isBlank()&&!id.equalsIgnoreCase(name))builder.suggest(id);}
            API.loadAdminHelpers(j->{},e->{});
            return builder.buildFuture();
        };
    }

    private static String localError(String code){
        // A null code is treated as empty and falls to the default, giving the generic prefix with
        // nothing after it. Several server codes share a message, such as the three revision
        // codes.
        return switch(code==null?"":code){
            case "pokemap_wild_required"->tr("Les domiciles sont réservés aux instances Wild.","Homes are restricted to Wild instances.");
            case "pokemap_home_quota_reached"->tr("Quota de domiciles atteint pour votre Grade.","Your Grade home quota is reached.");
            case "pokemap_structure_forbidden","community_permission_denied"->tr("Permission insuffisante.","Insufficient permission.");
            case "pokemap_marker_forbidden"->tr("Vous ne pouvez pas modifier ce marqueur.","You cannot edit this marker.");
            case "pokemap_invalid_warp"->tr("Nom de warp invalide.","Invalid warp name.");
            case "pokemap_instance_mismatch"->tr("Votre instance a changé, recommencez.","Your instance changed, try again.");
            case "pokemap_revision_conflict","expected_revision_required","pokemap_expected_revision_required"->tr("La PokéMap a été actualisée. Recommencez l'action.","PokéMap was refreshed. Please retry the action.");
            default->tr("Erreur PokéMap : ","PokéMap error: ")+code;
        };
    }

    /**
     * Returns a new empty array when the object is null, the key is missing or the value is not an
     * array, so callers can loop without checks.
     */
    private static JsonArray array(JsonObject o,String key){return o!=null&&o.has(key)&&o.get(key).isJsonArray()?o.getAsJsonArray(key):new JsonArray();}
    /**
     * Missing keys and JSON null give an empty string; a null object, or an object or array value
     * that getAsString rejects, throws and is caught as an empty string too.
     */
    private static String string(JsonObject o,String key){try{return o.has(key)&&!o.get(key).isJsonNull()?o.get(key).getAsString():"";}catch(Exception ignored){return "";}}
    /**
     * A missing key makes get return null and the call throw; that case and a non-numeric value
     * both give 0.0.
     */
    private static double decimal(JsonObject o,String key){try{return o.get(key).getAsDouble();}catch(Exception ignored){return 0.0;}}
}
