/*
 * Links an item owned by another of the user's structures to a quest step of the target structure.
 * The screen fetches the user's arenas without blocking, minus the target and any with no arenaId.
 * Choosing a source fetches that source's active, non-archived item definitions. The step is
 * chosen from the target's steps other than START. Each fetch result is applied on the client
 * thread and then triggers a full widget rebuild. Submitting either stages the link locally while
 * StructureEditMode is active, or proposes it to the server and reloads the parent screen.
 */
package net.velneza.arena.gui;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.velneza.VelneZaMod;
import net.velneza.arena.ArenaDefinition;
import net.velneza.arena.ArenaQuestStep;
import net.velneza.arena.StructureEditMode;
import net.velneza.arena.StructureItemApi;
import net.velneza.client.gui.AdminSelectionScreen;
import net.velneza.client.gui.LibrarySelectionScreen;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;
import net.minecraft.class_7923;

public final class StructureItemImportScreen extends class_437 {
    private final StructureVirtualItemsScreen parent; private final ArenaDefinition target;
    private final List<ArenaDefinition> sources = new ArrayList<>();
    private final List<JsonObject> sourceItems = new ArrayList<>();
    /**
     * stepIndex is an index into target.questSteps, and -1 means no step is chosen yet; loading is
     * true while a fetch is in flight and drives the Loading text.
     */
    private ArenaDefinition source; private JsonObject item; private int stepIndex = -1; private int px, py; private boolean consume, loading; private class_342 quantity; private String error = "";
    /**
     * W and H are the panel size; method_25426 centres the panel by computing px and py from them.
     */
    private static final int W = 520,H=320;
    public StructureItemImportScreen(StructureVirtualItemsScreen p,ArenaDefinition t){super(class_2561.method_43470("Import Structure Item")); parent=p; target=t;}
    /**
     * Rebuilds every widget from the current state. It runs again after each async load and each
     * selection so button labels stay current, and each rebuild recreates the quantity field,
     * keeping its current text ("1" on the first build).
     */
    @Override protected void method_25426(){method_37067(); px=(field_22789-W)/2; py=(field_22790-H)/2; boolean en=LanguageUtil.isEnglish();
        // The old field's text is carried over before the field is recreated. The field accepts at
        // most two characters, and submit applies the real range of 1–64.
        String qv=quantity==null?"1":quantity.method_1882(); quantity=new class_342(field_22793,px+190,py+168,55,20,class_2561.method_43470("1")); quantity.method_1852(qv); quantity.method_1880(2); method_37063(quantity);
        method_37063(new ArenaModernButton(px+190,py+52,290,22,class_2561.method_43470(source==null?(en?"🔍 Choose source Structure...":"🔍 Choisir la Structure source..."):"🏛 "+source.name),b->chooseSource(),2));
        method_37063(new ArenaModernButton(px+190,py+86,290,22,class_2561.method_43470(item==null?(en?"📦 Choose source item...":"📦 Choisir l'objet source..."):"✦ "+str(item,en?"name_en":"name_fr")),b->chooseItem(),2));
        method_37063(new ArenaModernButton(px+190,py+120,290,22,class_2561.method_43470(stepLabel()),b->chooseStep(),2));
        // The toggle flips consume and relabels its own button in place, so no rebuild is needed.
        method_37063(new ArenaModernButton(px+255,py+168,160,20,class_2561.method_43470(consume?(en?"🔥 Mode: CONSUME":"🔥 Mode : CONSOMMER"):(en?"👁 Mode: CHECK ONLY":"👁 Mode : VÉRIFIER SEUL")),b->{consume=!consume;b.method_25355(class_2561.method_43470(consume?(en?"🔥 Mode: CONSUME":"🔥 Mode : CONSOMMER"):(en?"👁 Mode: CHECK ONLY":"👁 Mode : VÉRIFIER SEUL")));},2));
        method_37063(new ArenaModernButton(px+25,py+H-35,100,22,class_2561.method_43470(en?"Cancel":"Annuler"),b->method_25419(),2));
        method_37063(new ArenaModernButton(px+W-155,py+H-35,130,22,class_2561.method_43470(en?"✔ Import link":"✔ Importer le lien"),b->submit(),0));
        // A fetch starts only when no sources are held and none is already in flight, so a rebuild
        // does not trigger a second request.
        if(sources.isEmpty()&&!loading) loadSources();
    }
    /**
     * The result is handed to the client thread before the list and widgets are touched. Arenas
     * with no arenaId, and the target itself matched by canonicalId, are left out.
     */
    private void loadSources(){loading=true; VelneZaMod.getArenaApiClient().fetchOwnedArenas().thenAccept(rows->class_310.method_1551().execute(()->{loading=false; sources.clear(); for(ArenaDefinition arena:rows) if(arena.arenaId!=null&&!arena.canonicalId().equals(target.canonicalId())) sources.add(arena); method_25426();}));}
    /**
     * The picked id is mapped back to an arena by canonicalId. The item and its list are reset
     * because items belong to the old source. stepIndex is kept because steps belong to the
     * target.
     */
    private void chooseSource(){if(sources.isEmpty())return; List<LibrarySelectionScreen.SelectionItem>rows=sources.stream().map(arena->new LibrarySelectionScreen.SelectionItem(arena.canonicalId(),arena.name,arena.structureKind)).toList(); field_22787.method_1507(new AdminSelectionScreen(this,LanguageUtil.isEnglish()?"Source Structure":"Structure source",rows,id->{source=sources.stream().filter(arena->arena.canonicalId().equals(id)).findFirst().orElse(null); item=null; sourceItems.clear(); if(source!=null)loadSourceItems();}));}
    /**
     * bool treats a missing or non-boolean field as false, so only definitions with active true
     * and archived not true are kept.
     */
    private void loadSourceItems(){loading=true; StructureItemApi.list(source.canonicalId()).thenAccept(r->class_310.method_1551().execute(()->{loading=false; sourceItems.clear(); if(r.has("definitions"))for(JsonElement e:r.getAsJsonArray("definitions")){JsonObject d=e.getAsJsonObject(); if(bool(d,"active")&&!bool(d,"archived"))sourceItems.add(d);} method_25426();}));}
    /**
     * Rows are keyed by definition_id and labelled in the current language. The selection callback
     * finds the definition again by that key.
     */
    private void chooseItem(){if(sourceItems.isEmpty())return; boolean en=LanguageUtil.isEnglish(); List<LibrarySelectionScreen.SelectionItem>rows=sourceItems.stream().map(d->new LibrarySelectionScreen.SelectionItem(str(d,"definition_id"),str(d,en?"name_en":"name_fr"),str(d,"appearance_value"))).toList(); field_22787.method_1507(new AdminSelectionScreen(this,en?"Source item":"Objet source",rows,id->{item=sourceItems.stream().filter(d->id.equals(str(d,"definition_id"))).findFirst().orElse(null); method_25426();}));}
    /**
     * The loop has no break, so if two steps share an id the last one wins. For example, with
     * steps [START, A, B], picking B sets stepIndex to 2.
     */
    private void chooseStep(){if(target.questSteps==null||target.questSteps.isEmpty())return; boolean en=LanguageUtil.isEnglish(); List<LibrarySelectionScreen.SelectionItem>rows=new ArrayList<>(); for(ArenaQuestStep s:target.questSteps)if(!"START".equalsIgnoreCase(s.type))rows.add(new LibrarySelectionScreen.SelectionItem(s.getStepIdStr(),en&&s.labelEn!=null&&!s.labelEn.isBlank()?s.labelEn:s.label,s.type)); field_22787.method_1507(new AdminSelectionScreen(this,en?"Consumer step":"Étape consommatrice",rows,id->{for(int i=0;i<target.questSteps.size();i++)if(id.equals(target.questSteps.get(i).getStepIdStr()))stepIndex=i; method_25426();}));}
    /**
     * An index outside the current step list, such as one left behind after steps were removed,
     * falls back to the prompt label. The English label is used only when it is not blank.
     */
    private String stepLabel(){boolean en=LanguageUtil.isEnglish(); if(stepIndex<0||target.questSteps==null||stepIndex>=target.questSteps.size())return en?"🔗 Choose target step...":"🔗 Choisir l'étape cible..."; ArenaQuestStep s=target.questSteps.get(stepIndex); return (en?"Étape: ":"Étape : ")+(en&&s.labelEn!=null&&!s.labelEn.isBlank()?s.labelEn:s.label);}
    /**
     * Selections are checked before the quantity. Text that cannot be parsed leaves q at 0, so "",
     * "0" and "99" are rejected and "64" is accepted.
     */
    private void submit(){if(source==null||item==null||stepIndex<0){error=LanguageUtil.isEnglish()?"Choose a source, item and step.":"Choisissez une source, un objet et une étape."; return;} int q=0; try{q=Integer.parseInt(quantity.method_1882());}catch(Exception ignored){} if(q<1||q>64){error="Quantité 1–64"; return;}
        String step=target.questSteps.get(stepIndex).getStepIdStr(); String mode=consume?"CONSUME":"CHECK_ONLY";
        // In edit mode no request is sent. The staged link id and the link fields are written onto
        // a deep copy of the item, marked ACCEPTED at revision 1, and given to the parent for
        // display. The English source name falls back to the French name.
        if(StructureEditMode.isActive()){String linkId=StructureEditMode.stageItemLink(source.canonicalId(),str(item,"definition_id"),target.canonicalId(),step,mode,q); JsonObject visual=item.deepCopy(); visual.addProperty("link_id",linkId); visual.addProperty("definition_id",str(item,"definition_id")); visual.addProperty("source_structure_id",source.canonicalId()); visual.addProperty("consumer_structure_id",target.canonicalId()); visual.addProperty("consumer_step_id",step); visual.addProperty("usage_mode",mode); visual.addProperty("quantity",q); visual.addProperty("status","ACCEPTED"); visual.addProperty("revision",1); visual.addProperty("source_name_fr",source.name); visual.addProperty("source_name_en",source.nameEn!=null&&!source.nameEn.isBlank()?source.nameEn:source.name); parent.addStagedImport(visual); field_22787.method_1507(parent); return;}
        // On a server error the screen stays open and shows the message in the render pass. On
        // success the parent reloads its items and becomes the current screen.
        JsonObject body=new JsonObject(); body.addProperty("consumer_structure_id",target.canonicalId()); body.addProperty("consumer_step_id",step); body.addProperty("usage_mode",mode); body.addProperty("quantity",q); StructureItemApi.propose(source.canonicalId(),str(item,"definition_id"),body).thenAccept(r->class_310.method_1551().execute(()->{if(r.has("error"))error=str(r,"error"); else{parent.reloadItems(); field_22787.method_1507(parent);}}));}
    @Override public boolean method_25421(){return false;}
    /**
     * Each label's y position sits about 6 pixels below the top of the widget in the same row, so
     * the text lines up with the buttons.
     */
    @Override public void method_25394(class_332 c,int mx,int my,float d){c.method_25294(0,0,field_22789,field_22790,0xEE080D1A); boolean en=LanguageUtil.isEnglish(); ModernRenderer.drawRoundedRectWithBorder(c,px,py,W,H,14,0xFF0B1019,0x3038BDF8,1); c.method_25300(field_22793,"§6📦 §f§l"+(en?"IMPORT FROM MY STRUCTURES":"IMPORTER DEPUIS MES STRUCTURES"),px+W/2,py+16,0xFFFFFFFF); c.method_51433(field_22793,"§7"+(en?"Source Structure:":"Structure source :"),px+25,py+58,0xFFCBD5E1,false); c.method_51433(field_22793,"§7"+(en?"Source Item:":"Objet source :"),px+25,py+92,0xFFCBD5E1,false); c.method_51433(field_22793,"§7"+(en?"Target Step:":"Étape cible :"),px+25,py+126,0xFFCBD5E1,false); c.method_51433(field_22793,"§7"+(en?"Quantity / Mode:":"Quantité / Mode :"),px+25,py+172,0xFFCBD5E1,false);
        // An item with a blank appearance value falls back to a tripwire hook icon. The error line
        // is drawn at the bottom, beside the Cancel button.
        if(item!=null){String app=str(item,"appearance_value"); if(app.isBlank())app="minecraft:tripwire_hook"; boolean asset="ASSET".equals(str(item,"appearance_kind")); ModernRenderer.drawRoundedRectWithBorder(c,px+W-60,py+86,26,26,4,0x20000000,0x3038BDF8,1); drawItemIcon(c,app,asset,px+W-55,py+91);} ModernRenderer.drawGlassRect(c,px+25,py+205,W-50,48,8,0x20000000); c.method_51440(field_22793,class_2561.method_43470("§8ℹ "+(en?"The item remains owned by its source Structure. A secure CHECK or CONSUME link is created.":"L'objet reste la propriété de sa Structure source. Un lien sécurisé CHECK ou CONSUME est créé.")),px+35,py+215,W-70,0xFF94A3B8); if(loading)c.method_51433(field_22793,en?"Loading...":"Chargement...",px+25,py+265,0xFF38BDF8,false); if(!error.isBlank())c.method_51433(field_22793,"§c⚠ "+error,px+140,py+H-30,0xFFFFFFFF,false); super.method_25394(c,mx,my,d);} 
    /**
     * Returns "" for a missing key, a JSON null, or a value that getAsString rejects, so callers
     * never get null.
     */
    private static String str(JsonObject o,String k){try{return o.has(k)&&!o.get(k).isJsonNull()?o.get(k).getAsString():"";}catch(Exception e){return "";}}
    private static boolean bool(JsonObject o,String k){try{return o.has(k)&&o.get(k).getAsBoolean();}catch(Exception e){return false;}}
    /**
     * Draws the item stack for a parsable registry id. An ASSET appearance, an unparsable id, or a
     * lookup that returns null or class_1802.field_8162 gets a glyph instead.
     */
    private void drawItemIcon(class_332 ctx, String appVal, boolean isAsset, int ix, int iy) {
        if (!isAsset && appVal != null && !appVal.isBlank()) {
            try {
                class_2960 id = class_2960.method_12829(appVal);
                if (id != null) {
                    class_1792 item = class_7923.field_41178.method_10223(id);
                    if (item != null && item != class_1802.field_8162) {
                        ctx.method_51427(new class_1799(item), ix, iy);
                        return;
                    }
                }
            } catch(Exception ignored) {}
        }
        ctx.method_25303(field_22793, isAsset ? "🖼" : "📦", ix + 3, iy + 4, 0xFFFFFFFF);
    }
    /**
     * Closing goes back to the parent screen instead of leaving all screens.
     */
    @Override public void method_25419(){field_22787.method_1507(parent);}
    /**
     * The default background is skipped because method_25394 paints its own full-screen tint.
     */
    @Override public void method_25420(class_332 ctx,int mouseX,int mouseY,float delta){}
}
