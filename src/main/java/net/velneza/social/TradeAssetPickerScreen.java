/*
 * A modal screen drawn over a parent screen lets the player pick assets to add to the trade
 * session given by sessionId and revision. loadEntries rebuilds the rows from one of three sources
 * chosen by activeMode: backend backpack items, the player's Cobblemon party, or inventory slots.
 * Clicks are hit-tested in method_25402 against the same geometry that method_25394 draws, so
 * layout numbers must change in both places. Backpack picks in ALL mode are gathered in a set and
 * sent together; other picks open a quantity screen or, for Pokémon, archive a JSON snapshot at
 * once, and a successful request switches to TradeScreen.
 */
package net.velneza.social;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.velneza.arena.gui.ArenaClientBattleScreen;
import net.velneza.backpack.BackpackDataManager;
import net.velneza.client.gui.LeagueUI;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.client.session.SessionManager;
import net.velneza.items.ItemBackendClient;
import net.velneza.items.ItemManager;
import net.velneza.pokevent.PokeventCobblemonBridge;
import net.velneza.util.LanguageUtil;
import net.velneza.util.VelneZaTime;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1935;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;
import net.minecraft.class_7923;

/** Backpack, Pokémon and manual physical item selection. */
public final class TradeAssetPickerScreen extends class_437 {
    /**
     * ALL shows tabs for the three concrete sources plus an LWC tab; any other mode locks the
     * picker to that one source.
     */
    public enum Mode { ALL, BACKPACK, POKEMON, MINECRAFT_ITEM }
    /**
     * activeMode is the source being listed and is never ALL: the constructor maps ALL to
     * BACKPACK, and tab clicks set only concrete modes.
     */
    private final String sessionId; private final int revision; private final Mode mode; private Mode activeMode; private final class_437 parent;
    /**
     * value is a BackendItem for backpack rows, a PartyPokemon for party rows, or an Object[] of
     * {slot index, stack} for inventory rows; select and renderEntryPreview dispatch on that type.
     */
    private record Entry(String title, String subtitle, Object value) {}
    private final List<Entry> entries = new ArrayList<>();
    /**
     * pending blocks left clicks while a request is in flight; status holds progress or error text
     * with § formatting codes.
     */
    private int scroll; private boolean pending; private String status = "";
    /**
     * selectedBackpack holds instance IDs in insertion order, so the submitted offer keeps click
     * order; only ALL mode fills it, and it survives tab, category and search changes.
     */
    private class_342 search; private final Set<String> selectedBackpack = new LinkedHashSet<>();
    /**
     * Must be one of the keys shared by renderBackpackCategories and the click test.
     */
    private String backpackCategory = "all";

    public TradeAssetPickerScreen(String sessionId, int revision, Mode mode, class_437 parent) { super(class_2561.method_43470(title(mode))); this.sessionId=sessionId; this.revision=revision; this.mode=mode; this.activeMode=mode==Mode.ALL?Mode.BACKPACK:mode; this.parent=parent; }

    @Override protected void method_25426() {
        // On the first init search is still null, so this load applies no text filter.
        super.method_25426(); loadEntries(); scroll=0;
        // Initial placement only; method_25394 moves the field to sy+51 on every frame.
        int h=Math.min(410,field_22790-24), sy=(field_22790-h)/2;
        // Each edit resets scroll and rebuilds from the source, so filtering never stacks on an
        // earlier query.
        search = new class_342(field_22793, field_22789/2-150, Math.max(12, sy+40+11), 300, 16, class_2561.method_43470(LanguageUtil.isEnglish() ? "Search" : "Rechercher")); search.method_47404(class_2561.method_43470(LanguageUtil.isEnglish()?"Search assets…":"Rechercher des actifs…")); search.method_1863(v -> { scroll = 0; loadEntries(); }); method_37063(search);
    }

    private void loadEntries() {
        // Rows are rebuilt from scratch; the party and inventory branches need a client and
        // player, otherwise the list stays empty.
        entries.clear();
        // A backpack item is listed only if it has quantity, is tradeable, unlocked, not
        // permanently untradeable and not an equipped cosmetic, and matches the category; names
        // sort case-insensitively with null treated as empty.
        if (activeMode == Mode.BACKPACK) ItemManager.get().getAllItems().stream().filter(i->i.quantity>0&&i.effectiveTradeable&&!i.locked&&!i.permanentUntradeable&&!i.isEquippedCosmetic).filter(this::matchesBackpackCategory).sorted(Comparator.comparing(i->i.name==null?"":i.name,String.CASE_INSENSITIVE_ORDER)).forEach(i->entries.add(new Entry(i.name,"x"+i.quantity+" • "+i.rarity,i)));
        else if (activeMode == Mode.POKEMON) { if (field_22787!=null&&field_22787.field_1724!=null) for (PokeventCobblemonBridge.PartyPokemon p:PokeventCobblemonBridge.getParty(field_22787.field_1724)) entries.add(new Entry(p.species,"Lv."+p.level+" • "+(p.radiant?"Radiant":p.shiny?"Shiny":"Standard")+" • manuel",p)); }
        else if (field_22787!=null&&field_22787.field_1724!=null) for(int i=0;i<field_22787.field_1724.method_31548().method_5439();i++){ class_1799 s=field_22787.field_1724.method_31548().method_5438(i); if(s!=null&&!s.method_7960()) entries.add(new Entry(s.method_7964().getString(),String.valueOf(class_7923.field_41178.method_10221(s.method_7909()))+" x"+s.method_7947()+" • manuel",new Object[]{i,s.method_7972()})); }
        // The query is matched against title plus a space plus subtitle, both lower-cased with
        // Locale.ROOT; for example "shiny" keeps a party row whose subtitle is "Lv.12 • Shiny •
        // manuel".
        String query = search == null ? "" : search.method_1882().trim().toLowerCase(Locale.ROOT);
        if (!query.isBlank()) entries.removeIf(e -> !(e.title + " " + e.subtitle).toLowerCase(Locale.ROOT).contains(query));
    }

    /**
     * The parent is drawn with the mouse at -999 so none of its widgets show hover, then flushed
     * before the overlay.
     */
    @Override public void method_25394(class_332 g,int mx,int my,float p){ if(parent!=null){ parent.method_25394(g,-999,-999,p); g.method_51452(); }
        // The z translation of 400 puts the panel above the parent; the pose is popped at the end.
        // The panel is capped at 560×410 with a 12px margin on each side and centred.
        g.method_51448().method_22903(); g.method_51448().method_46416(0.0F,0.0F,400.0F); LeagueUI.scrim(g,field_22789,field_22790); int w=Math.min(560,field_22789-24), h=Math.min(410,field_22790-24), sx=(field_22789-w)/2, sy=(field_22790-h)/2;
        ModernRenderer.drawRoundedRectWithBorder(g,sx,sy,w,h,12,-234023644,activeMode==Mode.BACKPACK?-12986956:-18611,2); g.method_51439(field_22793,field_22785,sx+18,sy+15,-1,true);
        // The hint tells backend-moved backpack items apart from manual declarations that are only
        // archived.
        if(mode==Mode.ALL) renderTabs(g,sx+180,sy+8,mx,my); String hint=activeMode==Mode.BACKPACK?(LanguageUtil.isEnglish()?"Backend-authoritative: transferred automatically":"Autorité backend : transfert automatique"):(LanguageUtil.isEnglish()?"Manual commitment: archived declaration, never moved by VelneZa":"Engagement manuel : déclaration archivée, jamais déplacée par VelneZa"); g.method_51439(field_22793,class_2561.method_43470(hint),sx+18,sy+31,activeMode==Mode.BACKPACK?-8132142:-13184,false);
        // The search field follows the panel each frame, so a resize keeps it aligned.
        if(search!=null){ search.method_46421(sx+18); search.method_46419(sy+51); search.method_25358(w-36); }
        // The backpack tab adds a 26px category bar, so its list starts at sy+98. Rows repeat
        // every 39px with a 34px card; visible is at least 1 and scroll is clamped to
        // entries.size()-visible. Example: h=410 on backpack gives listH=272, visible=6, and 10
        // entries allow scroll up to 4. One extra row is drawn and clipped by the scissor.
        if(activeMode==Mode.BACKPACK) renderBackpackCategories(g,sx+18,sy+72); int listY=sy+(activeMode==Mode.BACKPACK?98:72), listH=h-(activeMode==Mode.BACKPACK?138:112), rh=39, visible=Math.max(1,listH/rh), max=Math.max(0,entries.size()-visible); scroll=Math.max(0,Math.min(scroll,max)); g.method_44379(sx+12,listY,sx+w-12,listY+listH); for(int i=scroll;i<Math.min(entries.size(),scroll+visible+1);i++){ int y=listY+(i-scroll)*rh; boolean hover=mx>=sx+18&&mx<=sx+w-18&&my>=y&&my<y+34; ModernRenderer.drawRoundedRectWithBorder(g,sx+18,y,w-36,34,6,hover?-14338477:-15392975,hover?-9839116:-13943979,1); Entry e=entries.get(i); boolean selected=e.value instanceof ItemBackendClient.BackendItem bi&&selectedBackpack.contains(bi.instanceId); if(selected) ModernRenderer.drawRoundedRectWithBorder(g,sx+18,y,w-36,34,6,-15581640,-13315175,2); renderEntryPreview(g,e,sx+25,y+9); g.method_51439(field_22793,class_2561.method_43470(field_22793.method_27523(e.title,w-88)),sx+52,y+7,-1,true); g.method_51439(field_22793,class_2561.method_43470(field_22793.method_27523(e.subtitle,w-88)),sx+52,y+19,-7101252,false); }
        // The add button sits at sx+w-168 with width 150 and height 20, matching the click test in
        // method_25402.
        g.method_51452(); g.method_44380(); if(entries.isEmpty()) g.method_27534(field_22793,class_2561.method_43470(LanguageUtil.isEnglish()?"No eligible asset":"Aucun actif éligible"),field_22789/2,sy+h/2,-6444872); if(!status.isBlank()) g.method_51439(field_22793,class_2561.method_43470(status),sx+18,sy+h-22,-1,false); if(activeMode==Mode.BACKPACK&&!selectedBackpack.isEmpty()){ String count=(LanguageUtil.isEnglish()?"Add selected (":"Ajouter la sélection (")+selectedBackpack.size()+")"; int totalW=150,x=sx+w-totalW-18,y=sy+h-27; ModernRenderer.drawRoundedRectWithBorder(g,x,y,totalW,20,6,-16359610,-13315175,1); g.method_25300(field_22793,count,x+totalW/2,y+6,-1); } super.method_25394(g,mx,my,p); g.method_51452(); g.method_51448().method_22909(); }

    /**
     * Non-left clicks and clicks while pending go to the default handler. Tabs span y sy+8 to
     * sy+30, each 88px wide from sx+180; the fourth opens TradeLwcOfferScreen with 0.0 and the
     * original parent. A list hit uses index=scroll+rel/39, and clicks in the 5px gap (rel%39≥34)
     * fall through; for example rel=80 gives row 2 at offset 2, a hit.
     */
    @Override public boolean method_25402(double mx,double my,int b){ if(pending||b!=0) return super.method_25402(mx,my,b); int w=Math.min(560,field_22789-24), h=Math.min(410,field_22790-24), sx=(field_22789-w)/2, sy=(field_22790-h)/2; if(mode==Mode.ALL&&my>=sy+8&&my<sy+30){ Mode[] tabs={Mode.BACKPACK,Mode.MINECRAFT_ITEM,Mode.POKEMON}; int tabW=88; for(int i=0;i<tabs.length;i++) if(mx>=sx+180+i*tabW&&mx<sx+180+(i+1)*tabW){ activeMode=tabs[i]; scroll=0; loadEntries(); return true; } if(mx>=sx+180+3*tabW&&mx<sx+180+4*tabW){ if(field_22787!=null) field_22787.method_1507(new TradeLwcOfferScreen(sessionId,revision,0.0,parent)); return true; } } if(activeMode==Mode.BACKPACK&&my>=sy+72&&my<sy+92){ String[] keys={"all","items","equipment","cosmetics","music"}; int available=w-36, gap=4, categoryW=(available-gap*(keys.length-1))/keys.length; for(int i=0;i<keys.length;i++){ int x=sx+18+i*(categoryW+gap); if(mx>=x&&mx<x+categoryW){ backpackCategory=keys[i]; scroll=0; loadEntries(); return true; }} } int addX=sx+w-168,addY=sy+h-27; if(activeMode==Mode.BACKPACK&&!selectedBackpack.isEmpty()&&mx>=addX&&mx<addX+150&&my>=addY&&my<addY+20){ submitSelected(); return true; } int listY=sy+(activeMode==Mode.BACKPACK?98:72), listH=h-(activeMode==Mode.BACKPACK?138:112), rel=(int)my-listY; if(mx<sx+18||mx>sx+w-18||rel<0||rel>=listH) return super.method_25402(mx,my,b); int index=scroll+rel/39; if(index>=0&&index<entries.size()&&rel%39<34) select(entries.get(index)); else return super.method_25402(mx,my,b); return true; }
    /**
     * In ALL mode a backpack row toggles through the result of add; in a single mode it opens
     * TradeQuantityScreen with this screen as parent. Rows reaching the final branch are party
     * Pokémon, archived at once; the callback clears pending and either opens TradeScreen or shows
     * the error.
     */
    private void select(Entry e){ if(activeMode==Mode.BACKPACK){ ItemBackendClient.BackendItem row=(ItemBackendClient.BackendItem)e.value; if(mode==Mode.ALL){ if(!selectedBackpack.add(row.instanceId)) selectedBackpack.remove(row.instanceId); return; } field_22787.method_1507(new TradeQuantityScreen(sessionId,revision,row,this)); return; } if(activeMode==Mode.MINECRAFT_ITEM){ Object[] pair=(Object[])e.value; field_22787.method_1507(new TradeManualItemQuantityScreen(sessionId,revision,(Integer)pair[0],(class_1799)pair[1],this)); return; } pending=true; status=LanguageUtil.isEnglish()?"§7Archiving commitment…":"§7Archivage de l’engagement…"; JsonObject snapshot=pokemonSnapshot((PokeventCobblemonBridge.PartyPokemon)e.value); SocialTradeApi.addManual(sessionId,activeMode==Mode.POKEMON?"POKEMON":"MINECRAFT_ITEM",snapshot,revision,res->{pending=false; if(SocialTradeManager.success(res)) field_22787.method_1507(new TradeScreen(sessionId)); else status="§c"+SocialTradeManager.errorText(res);}); }

    /**
     * Each selected ID is looked up again in the current ItemManager list; IDs no longer present
     * are skipped and every line is sent with quantity 1. If nothing remains, no request is sent
     * and the selection is kept.
     */
    private void submitSelected(){ JsonArray offer=new JsonArray(); for(String instanceId:selectedBackpack){ ItemBackendClient.BackendItem row=ItemManager.get().getAllItems().stream().filter(item->instanceId.equals(item.instanceId)).findFirst().orElse(null); if(row==null) continue; JsonObject line=new JsonObject(); line.addProperty("instance_id",instanceId); line.addProperty("quantity",1); offer.add(line); } if(offer.isEmpty()) return; pending=true; status=LanguageUtil.isEnglish()?"§7Securing selection…":"§7Sécurisation de la sélection…"; SocialTradeApi.putBackpackItems(sessionId,offer,revision,res->{pending=false; if(SocialTradeManager.success(res)) field_22787.method_1507(new TradeScreen(sessionId)); else status="§c"+SocialTradeManager.errorText(res);}); }

    /**
     * Four tabs are drawn but only the first three map to modes, so LWC is never shown as active.
     */
    private void renderTabs(class_332 g,int x,int y,int mx,int my){ Mode[] values={Mode.BACKPACK,Mode.MINECRAFT_ITEM,Mode.POKEMON}; String[] labels=LanguageUtil.isEnglish()?new String[]{"Backpack","Physical","Pokémon","LWC"}:new String[]{"Sac","Physique","Pokémon","LWC"}; for(int i=0;i<4;i++){ boolean active=i<3&&activeMode==values[i]; ModernRenderer.drawRoundedRectWithBorder(g,x+i*88,y,84,22,5,active?-15315357:-15261645,active?-13058568:-13418155,1); g.method_25300(field_22793,labels[i],x+i*88+42,y+7,-1); } }

    /**
     * Width is split into five buttons with 4px gaps; for w=560, available=524 and
     * categoryW=(524-16)/5=101. Labels are trimmed to the button width minus 6, at least 12.
     */
    private void renderBackpackCategories(class_332 g,int x,int y){ String[] keys={"all","items","equipment","cosmetics","music"}; String[] french={"Tout","Objets","Équipements","Cosmétiques","Musique"}, english={"All","Items","Equipment","Cosmetics","Music"}; String[] labels=LanguageUtil.isEnglish()?english:french; int w=Math.min(560,field_22789-24), available=w-36, gap=4, categoryW=(available-gap*(keys.length-1))/keys.length; for(int i=0;i<keys.length;i++){ boolean active=keys[i].equals(backpackCategory); int bx=x+i*(categoryW+gap); ModernRenderer.drawRoundedRectWithBorder(g,bx,y,categoryW,20,5,active?-15376812:-15261645,active?-10556716:-13418155,1); g.method_25300(field_22793,field_22793.method_27523(labels[i],Math.max(12,categoryW-6)),bx+categoryW/2,y+6,-1); }}

    private boolean matchesBackpackCategory(ItemBackendClient.BackendItem item){
        // Null category or type counts as empty, so such an item can only land in "items".
        if("all".equals(backpackCategory)) return true; String category=item.category==null?"":item.category.toLowerCase(Locale.ROOT), type=item.itemType==null?"":item.itemType.toLowerCase(Locale.ROOT);
        // The flags are not exclusive; for example type "weapon" or "tool" counts as cosmetic,
        // type "instrument" as equipment, and any type ending in "_chip" as music.
        boolean equipment=category.contains("equipment")||type.equals("instrument"), cosmetic=category.contains("cosmetic")||BackpackDataManager.isCosmeticItemType(category)||BackpackDataManager.isCosmeticItemType(type)||Set.of("trainer_sprite","pet","hat","body","weapon","tool","trail").contains(type), music=category.contains("music")||category.contains("disc")||type.endsWith("_chip")||type.equals("bm_chip");
        // "items" is whatever matches none of the three other categories.
        return switch(backpackCategory){case "equipment" -> equipment; case "cosmetics" -> cosmetic; case "music" -> music; case "items" -> !equipment&&!cosmetic&&!music; default -> true;};
    }

    private void renderEntryPreview(class_332 g, Entry e, int x, int y) {
        // Shiny Pokémon try the "<species> shiny" sprite first and fall back to the plain species.
        // Frames are laid out horizontally at height-sized steps and advance every 150ms; with 4
        // frames the cycle lasts 600ms. Backpack rows prefer textureUrl, then mcItemId, and an ID
        // that resolves to air is not drawn.
        try { if (e.value instanceof PokeventCobblemonBridge.PartyPokemon p) { String spriteName = p.shiny ? p.species + " shiny" : p.species; ArenaClientBattleScreen.SpriteInfo info = ArenaClientBattleScreen.getSpriteInfo(spriteName, "icon"); if (info == null && p.shiny) info = ArenaClientBattleScreen.getSpriteInfo(p.species, "icon"); if (info != null) { int size = info.height, display=20, frame=(int)((System.currentTimeMillis()/150)%Math.max(1,info.totalFrames)); RenderSystem.setShaderColor(1.0F,1.0F,1.0F,1.0F); g.method_25293(info.id,x-2,y-2,display,display,frame*size,0.0F,size,size,info.width,info.height); g.method_51452(); return; } }
          else if (e.value instanceof ItemBackendClient.BackendItem row) { if(row.textureUrl!=null&&!row.textureUrl.isBlank()){ class_2960 texture=class_2960.method_60654(row.textureUrl.trim()); g.method_25290(texture,x,y,0.0F,0.0F,16,16,16,16); return; } if(row.mcItemId!=null&&!row.mcItemId.isBlank()){ class_1799 stack=new class_1799((class_1935)class_7923.field_41178.method_10223(class_2960.method_60654(row.mcItemId.trim()))); if(!stack.method_31574(class_1802.field_8162)){ g.method_51427(stack,x,y); return; } } }
          else if (e.value instanceof Object[] pair && pair.length>1 && pair[1] instanceof class_1799 stack) { g.method_51427(stack,x,y); return; } } catch (Exception ignored) {}
        // Reached when no preview was drawn or any step above threw; party rows show "P", others a
        // dot.
        ModernRenderer.drawRoundedRectWithBorder(g,x,y,16,16,4,-14405046,-12102295,1); g.method_25300(field_22793,e.value instanceof PokeventCobblemonBridge.PartyPokemon?"P":"•",x+8,y+4,-1906448);
    }

    /**
     * The snapshot is the evidence base plus the Pokémon's identity, stats and moves; a null uuid
     * becomes an empty string, and IV and EV maps become JSON objects.
     */
    private JsonObject pokemonSnapshot(PokeventCobblemonBridge.PartyPokemon p){ JsonObject o=evidenceBase(); o.addProperty("pokemon_uuid",p.uuid==null?"":p.uuid.toString()); o.addProperty("species",p.species); o.addProperty("species_id",p.speciesId); o.addProperty("form_id",p.formId); o.addProperty("level",p.level); o.addProperty("shiny",p.shiny); o.addProperty("radiant",p.radiant); o.addProperty("nickname",p.nickname); o.addProperty("nature",p.nature); o.addProperty("ability",p.ability); o.addProperty("held_item_id",p.heldItemId); o.addProperty("held_item_name",p.heldItemName); JsonArray aspects=new JsonArray(); p.aspects.forEach(aspects::add); o.add("aspects",aspects); JsonArray types=new JsonArray(); p.types.forEach(types::add); o.add("types",types); JsonArray moves=new JsonArray(); p.moves.forEach(moves::add); o.add("moves",moves); JsonObject ivs=new JsonObject(); p.ivs.forEach(ivs::addProperty); o.add("ivs",ivs); JsonObject evs=new JsonObject(); p.evs.forEach(evs::addProperty); o.add("evs",evs); return o; }
    /**
     * Every manual declaration records server time, the instance type and
     * manual_transfer_required=true; dimension is added only while a world is loaded.
     */
    private JsonObject evidenceBase(){ JsonObject o=new JsonObject(); o.addProperty("observed_at_ms",VelneZaTime.serverNowMillis()); if(field_22787!=null&&field_22787.field_1687!=null) o.addProperty("dimension",field_22787.field_1687.method_27983().method_29177().toString()); o.addProperty("instance_type",SessionManager.getCurrentInstanceType()); o.addProperty("manual_transfer_required",true); return o; }
    /**
     * Each wheel event moves exactly one row whatever its size; the upper bound is clamped on the
     * next render.
     */
    @Override public boolean method_25401(double mx,double my,double hs,double vs){ scroll=Math.max(0,scroll+(vs<0?1:-1)); return true; }
    /**
     * Left empty so the parent drawn in method_25394 stays visible behind the scrim.
     */
    @Override public void method_25420(class_332 g,int mx,int my,float p) {}
    /**
     * Closing returns to the parent screen.
     */
    @Override public void method_25419(){ if(field_22787!=null) field_22787.method_1507(parent); }
    @Override public boolean method_25421(){ return false; }

    /**
     * The title follows the initial mode and is not updated when tabs switch.
     */
    private static String title(Mode mode){ boolean en=LanguageUtil.isEnglish(); return switch(mode){case ALL -> en?"Add to trade":"Ajouter à l’échange"; case BACKPACK -> en?"Choose a Backpack item":"Choisir un objet du Backpack"; case POKEMON -> en?"Declare a Pokémon":"Déclarer un Pokémon"; case MINECRAFT_ITEM -> en?"Declare a Minecraft item":"Déclarer un objet Minecraft";}; }
}
