/*
 * Provides a form screen for creating or editing one scheduled auction session for a house, drawn
 * over the screen that opened it. Setup builds ten text fields, pre-filled from the existing
 * session or from defaults, plus a recurrence toggle and Cancel and Save buttons. Rendering
 * recomputes the same panel geometry and adds labels, a UTC preview of the typed date and a price
 * preview. Saving validates the input, builds a JSON body and calls the create or update API. The
 * reply either refreshes the house and opens its management screen or shows an error.
 */
package net.velneza.auction;

import com.google.gson.JsonObject;

import java.util.Locale;
import java.util.function.Consumer;

import net.velneza.client.gui.LeagueButton;
import net.velneza.client.gui.LeagueUI;
import net.velneza.util.DisplayTimeZone;
import net.velneza.util.LanguageUtil;
import net.velneza.util.VelneZaTime;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;

public final class AuctionSessionEditorScreen extends class_437 {
    private final String houseId; private final AuctionState.AuctionSession existing; private final class_437 parent;
    private class_342 titleFr,titleEn,descFr,descEn,dateTime,duration,startPrice,increment,antiWindow,antiExtension;
    /**
     * weekly holds the recurrence toggle; pending blocks a second save while a request is in
     * flight; status holds the error line shown near the bottom of the panel.
     */
    private boolean weekly,pending; private String status="";
    /**
     * Weekly starts on only when an existing session's recurrence kind matches WEEKLY in any
     * letter case, so a new session starts as a one-time auction.
     */
    public AuctionSessionEditorScreen(String houseId, AuctionState.AuctionSession existing, class_437 parent){ super(class_2561.method_43470(LanguageUtil.isEnglish()?"Auction schedule":"Programmation de l’enchère")); this.houseId=houseId; this.existing=existing; this.parent=parent; weekly=existing!=null && "WEEKLY".equalsIgnoreCase(existing.recurrence().kind()); }
    /**
     * The panel is capped at 620 by 430 and centred; the render method repeats this arithmetic, so
     * both must change together or the fields drift off the panel.
     */
    @Override protected void method_25426(){ boolean en=LanguageUtil.isEnglish(); int w=Math.min(620,field_22789-24); int h=Math.min(430,field_22790-20); int x=(field_22789-w)/2,y=(field_22790-h)/2;
        titleFr=field(x+18,y+55,w/2-27,existing==null?"":existing.titleFr(),"Titre FR"); titleEn=field(x+w/2+9,y+55,w/2-27,existing==null?"":existing.titleEn(),"Title EN");
        descFr=field(x+18,y+94,w/2-27,existing==null?"":existing.descriptionFr(),"Description FR"); descEn=field(x+w/2+9,y+94,w/2-27,existing==null?"":existing.descriptionEn(),"Description EN");
        // A new session, or one with no scheduled time, defaults to one hour (3,600,000 ms) after
        // the server clock.
        long defaultAt=existing!=null && existing.scheduledAtMs()!=null ? existing.scheduledAtMs() : VelneZaTime.serverNowMillis()+3_600_000L;
        dateTime=field(x+18,y+145,190,AuctionTimeUtil.inputValue(defaultAt),"yyyy-MM-dd HH:mm");
        // For new sessions the defaults are 60 s duration, 100 P$ start and increment, a 10 s
        // anti-snipe window and a 15 s extension.
        duration=field(x+18,y+202,90,Integer.toString(existing==null?60:existing.defaults().durationSeconds()),"60");
        startPrice=field(x+118,y+202,90,AuctionManager.formatPokedollar(existing==null?100.0:existing.defaults().startPricePokedollar()),"100 P$");
        increment=field(x+218,y+202,90,AuctionManager.formatPokedollar(existing==null?100.0:existing.defaults().minIncrementPokedollar()),"+100 P$");
        antiWindow=field(x+318,y+202,90,Integer.toString(existing==null?10:existing.defaults().antiSnipeWindowSeconds()),"10s");
        antiExtension=field(x+418,y+202,90,Integer.toString(existing==null?15:existing.defaults().antiSnipeExtensionSeconds()),"+15s");
        // The toggle rebuilds the screen so its label reflects the new state, carrying the typed
        // values over.
        method_37063(new LeagueButton(x+218,y+145,170,20,class_2561.method_43470(weekly?(en?"Weekly recurrence: ON":"Récurrence hebdo : OUI"):(en?"One-time auction":"Enchère unique")),b->{weekly=!weekly;rebuildKeepingInput();},2));
        method_37063(new LeagueButton(x+18,y+h-34,110,20,class_2561.method_43470(en?"Cancel":"Annuler"),b->field_22787.method_1507(parent),2));
        method_37063(new LeagueButton(x+w-146,y+h-34,128,20,class_2561.method_43470(existing==null?(en?"Create schedule":"Créer"):(en?"Save changes":"Enregistrer")),b->save()));
    }
    /**
     * The length cap comes from the hint: "Description FR" contains "description" and allows 2000
     * characters, while "Title EN" allows 160. A null value becomes an empty field.
     */
    private class_342 field(int x,int y,int w,String value,String hint){ class_342 box=new class_342(field_22793,x,y,w,20,class_2561.method_43470(hint)); box.method_1880(hint.toLowerCase(Locale.ROOT).contains("description")?2000:160); box.method_1852(value==null?"":value); box.method_47404(class_2561.method_43470(hint)); method_37063(box); return box; }
    private void rebuildKeepingInput(){
        // The field order here must match the order in the later array, since values are restored
        // by index.
        class_342[] old={titleFr,titleEn,descFr,descEn,dateTime,duration,startPrice,increment,antiWindow,antiExtension};
        String[] kept=new String[old.length];
        for(int i=0;i<old.length;i++)kept[i]=old[i].method_1882();
        // Re-running setup replaces every field object, so the second array reads the new fields
        // and writes the saved text into them.
        method_41843();
        class_342[] now={titleFr,titleEn,descFr,descEn,dateTime,duration,startPrice,increment,antiWindow,antiExtension};
        for(int i=0;i<now.length;i++)now[i].method_1852(kept[i]);
    }
    /**
     * The date must parse first, then every numeric field. Either failure sets status and returns
     * before pending is set, so the user can retry. Prices lose their spaces before parsing, so "1
     * 000" becomes 1000. Weekly mode also sends the zone, the ISO weekday and the last five
     * characters of the date input, so "… 18:30" sends "18:30". The callback clears pending before
     * acting on the result. Updates add expected_revision from the session's state version.
     */
    private void save(){ if(pending)return; Long scheduled=AuctionTimeUtil.parseViewerLocal(dateTime.method_1882()); if(scheduled==null){status="§cFormat attendu : yyyy-MM-dd HH:mm";return;} JsonObject body=new JsonObject(); body.addProperty("title_fr",titleFr.method_1882()); body.addProperty("title_en",titleEn.method_1882()); body.addProperty("description_fr",descFr.method_1882()); body.addProperty("description_en",descEn.method_1882()); body.addProperty("scheduled_at_ms",scheduled); body.addProperty("publish",true); body.addProperty("recurrence_kind",weekly?"WEEKLY":"NONE"); if(weekly){body.addProperty("recurrence_zone_id",DisplayTimeZone.id());body.addProperty("recurrence_day",AuctionTimeUtil.isoWeekday(scheduled,DisplayTimeZone.zone()));body.addProperty("recurrence_local_time",dateTime.method_1882().substring(Math.max(0,dateTime.method_1882().length()-5)));} try{body.addProperty("default_duration_seconds",Integer.parseInt(duration.method_1882().trim()));body.addProperty("default_start_price_pokedollar",Long.parseLong(startPrice.method_1882().trim().replace(" ","")));body.addProperty("default_min_increment_pokedollar",Long.parseLong(increment.method_1882().trim().replace(" ","")));body.addProperty("anti_snipe_window_seconds",Integer.parseInt(antiWindow.method_1882().trim()));body.addProperty("anti_snipe_extension_seconds",Integer.parseInt(antiExtension.method_1882().trim()));}catch(NumberFormatException e){status="§c"+(LanguageUtil.isEnglish()?"Invalid numeric setting.":"Réglage numérique invalide.");return;} pending=true; Consumer<JsonObject> callback=r->{pending=false; if(AuctionManager.success(r)) AuctionManager.refreshManagedHouse(houseId,raw->field_22787.method_1507(new AuctionManageScreen(houseId))); else status=AuctionManager.errorText(string(r,"error"));}; if(existing==null)AuctionApi.createSession(houseId,body,callback); else {body.addProperty("expected_revision",existing.stateVersion());AuctionApi.updateSession(existing.sessionId(),body,callback);} }
    /**
     * The parent is drawn with the pointer at -999 so none of its widgets react to the mouse. The
     * UTC line falls back to the server's current time while the date text does not parse. The
     * price previews show 0 for unparseable input.
     */
    @Override public void method_25394(class_332 ctx,int mouseX,int mouseY,float pt){ if(parent!=null)parent.method_25394(ctx,-999,-999,pt); LeagueUI.scrim(ctx,field_22789,field_22790); boolean en=LanguageUtil.isEnglish(); int w=Math.min(620,field_22789-24); int h=Math.min(430,field_22790-20); int x=(field_22789-w)/2,y=(field_22790-h)/2; LeagueUI.panel(ctx,x,y,w,h,1.0F); LeagueUI.header(ctx,field_22793,x,y,w,en?"AUCTION SCHEDULE":"PROGRAMMATION",DisplayTimeZone.selectedLabelWithCurrentOffset(en),1.0F); label(ctx,"FR",x+18,y+44); label(ctx,"EN",x+w/2+9,y+44); label(ctx,en?"Titles":"Titres",x+18,y+43); label(ctx,en?"Descriptions":"Descriptions",x+18,y+82); label(ctx,en?"Local date/time":"Date/heure locale",x+18,y+133); ctx.method_51433(field_22793,"§7"+AuctionTimeUtil.utcLabel(AuctionTimeUtil.parseViewerLocal(dateTime==null?"":dateTime.method_1882())==null?VelneZaTime.serverNowMillis():AuctionTimeUtil.parseViewerLocal(dateTime.method_1882())),x+18,y+170,-1,false); String[] labels={en?"Duration":"Durée",en?"Start P$":"Départ P$",en?"Increment P$":"Incrément P$","Anti-snipe",en?"Extension":"Prolongation"}; for(int i=0;i<labels.length;i++)label(ctx,labels[i],x+18+i*100,y+190); AuctionState state=AuctionManager.get(houseId); double startP=parsePokedollar(startPrice); double incP=parsePokedollar(increment); ctx.method_51433(field_22793,"§8"+AuctionManager.formatPrice(startP,AuctionManager.estimateLwc(state,startP),true)+"  •  +"+AuctionManager.formatPrice(incP,AuctionManager.estimateLwc(state,incP),true),x+118,y+225,-1,false); ctx.method_51433(field_22793,en?"§7The backend stores UTC. Weekly mode retains this local wall clock through DST changes.":"§7Le backend stocke l’UTC. Le mode hebdo conserve cette heure locale malgré les changements saisonniers.",x+18,y+242,-1,false); if(!status.isBlank())ctx.method_51439(field_22793,class_2561.method_43470(status),x+18,y+h-60,-1,false); super.method_25394(ctx,mouseX,mouseY,pt); }
    private void label(class_332 ctx,String value,int x,int y){ ctx.method_51433(field_22793,"§7"+value,x,y,-1,false); }
    /**
     * Background drawing is left empty so the parent and scrim painted in render stay visible.
     */
    @Override public void method_25420(class_332 ctx,int mouseX,int mouseY,float partial){}
    @Override public boolean method_25421(){return false;}
    /**
     * Returns an empty string when the key is missing or JSON null, or when reading it as a string
     * throws.
     */
    private static String string(JsonObject value,String key){try{return value.has(key)&&!value.get(key).isJsonNull()?value.get(key).getAsString():"";}catch(Exception ignored){return "";}}
    /**
     * Any parse failure yields 0, so the per-frame preview never throws on partial input such as
     * "1a".
     */
    private static double parsePokedollar(class_342 box){try{return Long.parseLong(box.method_1882().trim().replace(" ",""));}catch(Exception ignored){return 0;}}
}
