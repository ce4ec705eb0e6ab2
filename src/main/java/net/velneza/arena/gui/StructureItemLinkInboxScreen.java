/*
 * Shows pending item-sharing requests from StructureItemApi.pending and lets the user accept or
 * refuse each one. A response sends the link id, the decision and the link's revision. Success
 * triggers a fresh fetch, and failure shows the server's error text. The row layout in
 * method_25394 and the hit-testing in method_25402 share the same coordinates, so both must change
 * together.
 */
package net.velneza.arena.gui;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.velneza.arena.StructureEditMode;
import net.velneza.arena.StructureItemApi;
import net.velneza.client.gui.LeagueUI;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

public final class StructureItemLinkInboxScreen extends class_437 {
    private final class_437 parent; private final List<JsonObject> links = new ArrayList<>(); private int px, py; private String error = "";
    public StructureItemLinkInboxScreen(class_437 parent){super(class_2561.method_43470("Structure Item Requests")); this.parent=parent;}
    /**
     * load runs on every init, so a resize also refetches the list.
     */
    @Override protected void method_25426(){method_37067(); px=(field_22789-500)/2; py=(field_22790-280)/2; method_37063(new ArenaModernButton(px + 405, py + 248, 75, 18, class_2561.method_43470(LanguageUtil.isEnglish() ? "Back" : "Retour"), b -> method_25419(), 2)); load();}
    /**
     * The list is replaced on the client thread. A reply with no links array leaves the list
     * empty.
     */
    private void load(){StructureItemApi.pending().thenAccept(j->class_310.method_1551().execute(()->{links.clear(); if(j.has("links")) for(JsonElement e:j.getAsJsonArray("links")) links.add(e.getAsJsonObject());}));}
    /**
     * The revision comes from the link and defaults to 1 when it is missing or invalid. A
     * successful reply triggers a reload instead of editing the list locally.
     */
    private void respond(JsonObject l,String decision){StructureItemApi.respond(str(l,"link_id"),decision,integer(l,"revision",1)).thenAccept(j->class_310.method_1551().execute(()->{if(j.has("error"))error=j.get("error").getAsString(); else load();}));}
    @Override public boolean method_25421(){return false;}
    /**
     * Hit areas must match the layout drawn in method_25394. Rows start at py+45, are 25 high and
     * 30 apart. Accept spans px+405–440 and refuse px+445–480. Widgets such as Back get the click
     * first; otherwise a click anywhere in a row is consumed.
     */
    @Override public boolean method_25402(double mx,double my,int b){ if(super.method_25402(mx,my,b))return true; if(b==0){int y=py+45; for(JsonObject l:links){if(my>=y&&my<=y+25){if(mx>=px+405&&mx<=px+440)respond(l,"ACCEPTED"); else if(mx>=px+445&&mx<=px+480)respond(l,"REFUSED"); return true;} y+=30;}} return false;}
    /**
     * When a parent exists and edit mode is off, the parent is drawn behind a translucent tint
     * with the mouse placed off-screen so it shows no hover. Otherwise the backdrop is opaque. The
     * accept and refuse glyphs sit inside the hit areas used by method_25402.
     */
    @Override public void method_25394(class_332 c,int mx,int my,float d){ if (parent != null && !StructureEditMode.isActive()) { parent.method_25394(c, -1000, -1000, d); c.method_51452(); c.method_25294(0, 0, field_22789, field_22790, 0xEE060A14); c.method_51452(); } else c.method_25294(0,0,field_22789,field_22790,0xFF080D1A); LeagueUI.panel(c,px,py,500,280,1f); boolean en=LanguageUtil.isEnglish(); c.method_25300(field_22793,en?"ITEM SHARING REQUESTS":"DEMANDES DE PARTAGE D'OBJET",px+250,py+14,0xFFFFD45A); int y=py+45; for(JsonObject l:links){LeagueUI.listRow(c,px+15,y,380,25,false,1f); c.method_51433(field_22793,"§f"+str(l,en?"name_en":"name_fr")+" §7→ "+str(l,"consumer_structure_id"),px+20,y+8,0xFFFFFFFF,false); c.method_51433(field_22793,"§a✔",px+414,y+8,0xFFFFFFFF,false); c.method_51433(field_22793,"§c✕",px+454,y+8,0xFFFFFFFF,false); y+=30;} if(links.isEmpty())c.method_51433(field_22793,en?"No pending request":"Aucune demande en attente",px+20,py+50,0xFFAAAAAA,false); if(!error.isBlank())c.method_51433(field_22793,"§c"+error,px+20,py+230,0xFFFFFFFF,false); super.method_25394(c,mx,my,d);} 
    /**
     * integer returns the default when the key is missing or its value is not numeric.
     */
    private static String str(JsonObject j,String k){return j!=null&&j.has(k)&&!j.get(k).isJsonNull()?j.get(k).getAsString():"";} private static int integer(JsonObject j,String k,int d){try{return j.get(k).getAsInt();}catch(Exception e){return d;}}
    @Override public void method_25419(){field_22787.method_1507(parent);}
    @Override public void method_25420(class_332 ctx,int mouseX,int mouseY,float delta){}
}
