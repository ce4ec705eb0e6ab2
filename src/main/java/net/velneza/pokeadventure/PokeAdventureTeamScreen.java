/*
 * Fetches the party as JSON from "/team" and keeps the last reply in view, then draws it as a
 * scrollable column of cards on the left and a details panel for the selected Pokémon on the
 * right. Reordering takes two steps: the Swap button stores the selected id in swapFrom, and the
 * next card click builds a new id order and posts it to "/team/order", whose reply replaces view.
 * Every request carries a number from sequence, and a reply whose number is no longer current is
 * ignored. The Evolution and Moves buttons open their own screens with this screen as parent.
 */
package net.velneza.pokeadventure;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.UUID;

import net.velneza.arena.gui.DsBattleSpriteRepository;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

/** Shows the party summary and lets the player reorder it. */
public final class PokeAdventureTeamScreen extends PokeAdventureMenuScreen {
    /**
     * Returns the English text when LanguageUtil reports English, otherwise the French one.
     */
    private static String tr(String fr, String en) { return LanguageUtil.isEnglish() ? en : fr; }
    /**
     * The card column takes 38% of the width left after 60 px of margins, clamped to 120..220; for
     * example, a width of 480 gives 420*38/100 = 159, and a width of 800 gives 281, which is
     * capped at 220.
     */
    private int leftWidth() { return Math.max(120, Math.min(220, (field_22789 - 60) * 38 / 100)); }
    /**
     * selected and swapFrom hold Pokémon ids, and the empty string means none; view stays null
     * until the first reply succeeds.
     */
    private final class_437 parent; private JsonObject view; private String selected=""; private String swapFrom=""; private String error="";
    /**
     * busy blocks new requests and card clicks; sequence numbers the requests; scroll and
     * detailsScroll are pixel offsets of the two panels.
     */
    private boolean busy; private int sequence, scroll, detailsScroll;

    public PokeAdventureTeamScreen(class_437 parent){super(class_2561.method_43470(tr("RÉSUMÉ DE L’ÉQUIPE", "POKÉMON PARTY SUMMARY"))); this.parent=parent;}
    /**
     * A preselected id that turns out not to be in the loaded team is replaced by the first
     * member.
     */
    public PokeAdventureTeamScreen(class_437 parent, String selected){this(parent); this.selected=selected;}

    @Override protected void initContent(){
        method_37067();
        int btnY = field_22790 - 34;
        int cardX = 24;
        int leftW = leftWidth();
        method_37063(PokeAdventureMenuChrome.button(field_22793,tr("Retour", "Back"),"back",cardX,btnY,84,22,this::method_25419));
        method_37063(PokeAdventureMenuChrome.button(field_22793,tr("Actualiser", "Refresh"),cardX + 90,btnY,92,22,this::load));
        // Arming only happens when nothing is loading, a card is selected and the reply set
        // can_reorder to true; after that, the next card click swaps instead of selecting.
        method_37063(PokeAdventureMenuChrome.button(field_22793,tr("⇄ Permuter", "⇄ Swap"),cardX,56,leftW,22,()->{
            if(!busy&&!selected.isEmpty()&&view!=null&&view.has("can_reorder")&&view.get("can_reorder").getAsBoolean()) swapFrom=selected;
        }));

        // Dispatch Evolution and Moves to their standalone target screens
        int rightX = cardX + leftW + 12;
        int rightW = field_22789 - rightX - 24;
        // The two buttons split the right panel with a 6 px gap; for example, rightW 200 gives
        // each a width of 97, and the second starts 103 px in.
        method_37063(PokeAdventureMenuChrome.button(field_22793,tr("Évolution", "Evolution"),rightX,56,(rightW-6)/2,22,()->{
            if(field_22787!=null&&!selected.isEmpty()) field_22787.method_1507(new PokeAdventureItemTargetScreen(this,selected));
        }));
        method_37063(PokeAdventureMenuChrome.button(field_22793,tr("Attaques", "Moves"),rightX+(rightW+6)/2,56,(rightW-6)/2,22,()->{
            // Moves is passed the team row itself, and only when no request is running and the id
            // is still in the team.
            if(field_22787!=null&&!busy&&!selected.isEmpty()&&find(selected)!=null) field_22787.method_1507(new PokeAdventureMoveOrderScreen(this,find(selected)));
        }));
        // The first load is started only after every button has been added.
        load();
    }

    /**
     * Before any reply this gives an empty array, so every loop and lookup sees zero rows.
     */
    private JsonArray team(){ return view==null?new JsonArray():view.getAsJsonArray("team"); }
    private void load(){ request("/team",null); }
    private void request(String path, JsonObject body){
        // A call made while another request runs is dropped; the incremented sequence is captured
        // so the callbacks can tell whether they are still current.
        if(busy) return; busy=true; error=""; int seq=++sequence;
        PokeAdventureHttp.json(path,body).thenAccept(json->{ if(field_22787!=null) field_22787.execute(()->{
            // A stale reply is ignored entirely; a current one clears busy but is only stored if
            // this screen is still the one being shown.
            if(seq!=sequence) return; busy=false; if(field_22787.field_1755!=this) return; view=json;
            // Falls back to the first member when nothing is selected or the selected id vanished,
            // so the details panel always has a target.
            if(team().size()>0 && (selected.isEmpty()||find(selected)==null)) selected=team().get(0).getAsJsonObject().get("id").getAsString(); }); })
        .exceptionally(failure->{ if(field_22787!=null) field_22787.execute(()->{ if(seq!=sequence) return; busy=false;
            // Shows the message of the wrapped cause when there is one, otherwise the failure's
            // own message, or its description when it has no message.
            Throwable cause=failure.getCause()==null?failure:failure.getCause();
            // Returning null lets the future complete normally once the error text is stored.
            error=cause.getMessage()!=null?cause.getMessage():cause.toString(); }); return null; });
    }
    private JsonObject find(String id){
        // Linear search by id that returns null when absent; every row must carry an "id".
        for(var el:team()){JsonObject row=el.getAsJsonObject(); if(id.equals(row.get("id").getAsString())) return row;}
        return null;
    }

    private String pokemonName(JsonObject row) {
        String display = text(row, "display_name");
        String species = text(row, "species");
        // A display name equal to the species, ignoring case, counts as not renamed, so the
        // localized species name is used when the row carries one; for example, display "pikachu"
        // with species "Pikachu" reads names.fr in French.
        if (display.equalsIgnoreCase(species) && row.has("names")) {
            JsonObject names = row.getAsJsonObject("names");
            String lang = LanguageUtil.isEnglish() ? "en" : "fr";
            if (names.has(lang)) {
                return names.get(lang).getAsString();
            }
        }
        return display;
    }

    private static String text(JsonObject row, String key){ return row!=null&&row.has(key)&&!row.get(key).isJsonNull()?row.get(key).getAsString():"—"; }
    /**
     * Unknown stat keys are returned unchanged.
     */
    private static String statName(String key){
        String s = switch(key) {
            case "hp" -> tr("PV", "HP");
            case "attack" -> tr("Attaque", "Attack");
            case "defence" -> tr("Défense", "Defense");
            case "special_attack" -> tr("Att. Spé", "Sp. Atk");
            case "special_defence" -> tr("Déf. Spé", "Sp. Def");
            case "speed" -> tr("Vitesse", "Speed");
            default -> key;
        };
        return s;
    }
    private void swap(String target){
        // Choosing the armed card again cancels the swap without a request.
        if(swapFrom.equals(target)){swapFrom="";return;} JsonArray ids=new JsonArray();
        // Exchanges the two ids and keeps every other position; for example, [a,b,c] with swapFrom
        // a and target c gives [c,b,a].
        for(var el:team()){String id=el.getAsJsonObject().get("id").getAsString(); ids.add(id.equals(swapFrom)?target:id.equals(target)?swapFrom:id);}
        JsonObject body=new JsonObject(); body.add("pokemon_ids",ids);
        // The revision is copied from the current view and a fresh request_id is generated for
        // each attempt.
        if(view!=null&&view.has("revision")) body.add("expected_revision",view.get("revision").deepCopy());
        body.addProperty("request_id",UUID.randomUUID().toString()); swapFrom=""; request("/team/order",body);
    }
    public boolean method_25421(){return false;}
    @Override public void method_25420(class_332 ctx,int x,int y,float delta){}
    @Override protected void renderContent(class_332 ctx,int mx,int my,float delta){
        // Priority: error, then loading, then the swap prompt, then the scroll hint.
        String status=!error.isEmpty()?error:busy?tr("Chargement…", "Loading…"):!swapFrom.isEmpty()?tr("Choisissez le Pokémon avec qui permuter la place.", "Choose a Pokémon to swap with."):tr("Molette pour faire défiler la fiche", "Mouse wheel to scroll summary");
        PokeAdventureMenuChrome.frame(ctx,field_22793,field_22789,field_22790,field_22785.getString(),null);
        ModernRenderer.drawVerticalGradient(ctx,16,51,field_22789-32,field_22790-88,0,-15918296,-15456714);
        // Faint horizontal lines every 6 px across the backdrop.
        for(int gy=52;gy<field_22790-38;gy+=6) ctx.method_25294(16,gy,field_22789-16,gy+1,251658239);

        int cardX=24;
        int cardW=leftWidth();
        // The clip runs from the top of the first card to 42 px above the bottom; Math.max keeps
        // it at least 1 px tall on tiny windows.
        int bottom=field_22790-42; clip(ctx,cardX-2,82,cardX+cardW+2,Math.max(83,bottom));
        for(int i=0;i<team().size();i++){
            // Cards are 52 px tall on a 58 px pitch, and any card fully outside the clip is
            // skipped; for example, i=2 with scroll 30 gives y = 82+116-30 = 168.
            JsonObject row=team().get(i).getAsJsonObject(); int y=82+i*58-scroll; if(y+54<82||y>=bottom) continue;
            String id=row.get("id").getAsString(); boolean chosen=id.equals(selected); boolean isSwap=id.equals(swapFrom);
            // A missing or null current_hp counts as 0 and therefore as fainted; max_hp defaults
            // to 1.
            int hp=row.has("current_hp")&&!row.get("current_hp").isJsonNull()?row.get("current_hp").getAsInt():0;
            int max=row.has("max_hp")&&!row.get("max_hp").isJsonNull()?row.get("max_hp").getAsInt():1;
            boolean fainted=hp==0;
            
            // Card background and outline
            int fillTop = isSwap ? -10992353 : (fainted ? -11916491 : (chosen ? -14000266 : -14793896));
            int fillBottom = isSwap ? -12701934 : (fainted ? -13296859 : (chosen ? -14925229 : -15388351));
            ModernRenderer.drawVerticalGradient(ctx,cardX,y,cardW,52,6,fillTop,fillBottom);
            int borderColor = isSwap ? -10929 : (chosen ? -208051 : -10451815);
            ModernRenderer.drawRoundedOutline(ctx,cardX,y,cardW,52,6,borderColor,(chosen||isSwap)?2:1);
            
            // Sprite thumb
            String species=row.get("species").getAsString(); boolean shiny=row.has("shiny")&&row.get("shiny").getAsBoolean();
            DsBattleSpriteRepository.SpriteInfo sprite=PokeAdventureBattleSpriteLoader.get(species,"front",shiny); int size=38;
            // Frames advance every 130 ms and are read side by side from the sheet, each
            // height×height, at u = frame*height; for example, 2600 ms with 4 frames gives frame
            // 20%4 = 0.
            if(sprite!=null){int frame=(int)((System.currentTimeMillis()/130)%sprite.totalFrames()); ctx.method_25293(sprite.id(),cardX+4,y+7,size,size,frame*sprite.height(),0,sprite.height(),sprite.height(),sprite.width(),sprite.height());}
            
            // Text info
            ctx.method_51433(field_22793,field_22793.method_27523(pokemonName(row),cardW-54),cardX+44,y+8,-1,true);
            String lvlText = tr("Nv. ", "Lv. ") + text(row,"level");
            ctx.method_51433(field_22793,lvlText,cardX+44,y+20,-2562836,false);
            
            // Gender symbol after the level text
            PokeAdventureMenuChrome.drawGender(ctx, field_22793, text(row,"gender"), cardX+44 + field_22793.method_1727(lvlText) + 4, y+20);
            
            // KO badge
            if(fainted) {
                PokeAdventureMenuChrome.drawStatusBadge(ctx,field_22793,"K.O.",cardX+cardW-36,y+6);
            }
            
            // HP Gauge
            PokeAdventureMenuChrome.drawHpGauge(ctx,field_22793,cardX+44,y+32,cardW-52,9,hp,max,false);
            
            // Party slot number
            ctx.method_51433(field_22793,"#"+(i+1),cardX+cardW-14,y+39,-8545104,false);
        }
        ctx.method_44380();

        // Right panel: details of the selected Pokémon
        int rightX=cardX+cardW+12;
        int rightW=field_22789-rightX-24;
        // The panel height is kept to at least 10 px.
        ModernRenderer.drawRoundedRectWithBorder(ctx,rightX,82,rightW,Math.max(10,bottom-82),8,-15455432,-10253922,2);
        clip(ctx,rightX+4,84,rightX+rightW-4,Math.max(85,bottom-4));
        JsonObject chosen = find(selected);
        if(chosen != null){
            // Everything in the panel moves up by detailsScroll.
            int ry = 88 - detailsScroll;
            int rx = rightX + 12;
            int rw = rightW - 24;
            
            // Header: Name + Level
            String pName = pokemonName(chosen);
            if(chosen.has("shiny") && chosen.get("shiny").getAsBoolean()) pName = "★ " + pName;
            ctx.method_51433(field_22793, pName, rx, ry, -5455, true);
            String lvStr = tr("Niveau ", "Level ") + text(chosen, "level");
            ctx.method_51433(field_22793, lvStr, rx + field_22793.method_1727(pName) + 6, ry, -1904650, false);
            ry += 16;
            
            // Types badges (split the type list into separate badges)
            if(chosen.has("types") && !chosen.get("types").isJsonNull()){
                String rawTypes = text(chosen, "types");
                // Types are split on commas, slashes, spaces and hyphens, so "fire/flying" becomes
                // two badges placed 54 px apart.
                String[] split = rawTypes.split("[,/ -]+");
                int tx = rx;
                for(String t : split){
                    if(t.isBlank()) continue;
                    PokeAdventureMenuChrome.drawTypeBadge(ctx,field_22793,t.trim(),tx,ry,48,14);
                    tx += 54;
                }
            }
            ry += 20;
            
            // HP Gauge
            int hp = chosen.has("current_hp") && !chosen.get("current_hp").isJsonNull() ? chosen.get("current_hp").getAsInt() : 0;
            int maxHp = chosen.has("max_hp") && !chosen.get("max_hp").isJsonNull() ? chosen.get("max_hp").getAsInt() : 1;
            PokeAdventureMenuChrome.drawHpGauge(ctx,field_22793,rx,ry,Math.min(220,rw),12,hp,maxHp,true);
            ry += 18;
            
            // Exp Bar
            int xp = chosen.has("xp") ? chosen.get("xp").getAsInt() : 0;
            int xpNext = chosen.has("xp_to_next") ? chosen.get("xp_to_next").getAsInt() : 100;
            // The ratio is 0 when xp_to_next is 0 or negative, so it never divides by zero; for
            // example, 30 of 120 gives 0.25.
            float xpRatio = xpNext > 0 ? (float)xp / xpNext : 0;
            PokeAdventureMenuChrome.drawExpGauge(ctx,rx,ry,Math.min(220,rw),6,xpRatio);
            ctx.method_51433(field_22793,"EXP : "+xp+" / "+xpNext,rx+2,ry+8,-7031354,false);
            ry += 24;
            
            // Ability & Nature
            String abilityStr = PokeAdventureMenuChrome.formatAbilityName(text(chosen, "ability"));
            // Section-sign codes switch the value to its own colour after the label.
            ctx.method_51433(field_22793,tr("Talent : ", "Ability: ")+"§f"+abilityStr,rx,ry,-3482650,false);
            ry += 13;
            
            String natureStr = PokeAdventureMenuChrome.formatNatureName(text(chosen, "nature"));
            ctx.method_51433(field_22793,tr("Nature : ", "Nature: ")+"§f"+natureStr,rx,ry,-3482650,false);
            ry += 13;
            // Uses "happiness", then "friendship"; -1 when both are absent hides the line.
            int happiness = (chosen.has("happiness") && !chosen.get("happiness").isJsonNull()) ? chosen.get("happiness").getAsInt() : (chosen.has("friendship") && !chosen.get("friendship").isJsonNull() ? chosen.get("friendship").getAsInt() : -1);
            if (happiness >= 0) {
                String hapTier;
                // Tiers step every 50 points from 50 up, with 250 as the top tier; for example,
                // 180 gives "Very close".
                if (happiness >= 250) hapTier = tr("Amour fusionnel", "Inseparable");
                else if (happiness >= 200) hapTier = tr("Fidèle compagnon", "Loyal companion");
                else if (happiness >= 150) hapTier = tr("Très attaché", "Very close");
                else if (happiness >= 100) hapTier = tr("Familier", "Familiar");
                else if (happiness >= 50) hapTier = tr("Un peu timide", "A bit shy");
                else hapTier = tr("Distant", "Distant");
                ctx.method_51433(field_22793, tr("❤ Bonheur : ", "❤ Friendship: ") + "§d" + happiness + "§7/255 §8(" + hapTier + ")", rx, ry, -3482650, false);
                ry += 13;
            }
            String heldItem = text(chosen, "held_item");
            // Underscores become spaces before capitalizing, and the "—" marker is left as it is.
            if (!"—".equals(heldItem)) heldItem = PokeAdventureMenuChrome.capitalizeWords(heldItem.replace('_', ' '));
            ctx.method_51433(field_22793,tr("Objet tenu : ", "Held item: ")+"§6"+heldItem,rx,ry,-3482650,false);
            ry += 16;

            // --- Stats Section ---
            ctx.method_51433(field_22793,tr("── STATISTIQUES & POTENTIEL ──","── STATS & POTENTIAL ──"),rx,ry,-208051,true);
            ry += 14;
            // Stats are listed in the reply's key order; a stat with no IV entry shows IV 0.
            if(chosen.has("stats") && chosen.get("stats").isJsonObject()){
                JsonObject statsObj = chosen.getAsJsonObject("stats");
                JsonObject ivsObj = chosen.has("ivs") && chosen.get("ivs").isJsonObject() ? chosen.getAsJsonObject("ivs") : null;
                for(Map.Entry<String, JsonElement> entry : statsObj.entrySet()){
                    String sKey = entry.getKey();
                    int sVal = entry.getValue().getAsInt();
                    int ivVal = ivsObj != null && ivsObj.has(sKey) ? ivsObj.get(sKey).getAsInt() : 0;
                    String sLabel = PokeAdventureMenuChrome.formatStatName(sKey);
                    int statCol = PokeAdventureMenuChrome.getStatColor(sKey);
                    
                    ctx.method_51433(field_22793,sLabel,rx+2,ry,-3482650,false);
                    ctx.method_51433(field_22793,String.valueOf(sVal),rx+72,ry,-1,true);
                    
                    // Stat bar
                    int statBarW = Math.max(10, Math.min(100, rw - 160));
                    int fillW = Math.min(statBarW, (sVal * statBarW) / 200);
                    ModernRenderer.drawRoundedRect(ctx,rx+98,ry+2,statBarW,6,2,-15851735);
                    ModernRenderer.drawRoundedRect(ctx,rx+98,ry+2,fillW,6,2,statCol);
                    
                    // IV badge
                    String ivLabel = (ivVal == 31) ? "IV 31 ★" : "IV " + ivVal;
                    // A perfect 31 gets a star and its own colour; 25 and up gets a second colour.
                    int ivCol = (ivVal == 31) ? -139193 : (ivVal >= 25 ? -7934036 : -7690056);
                    int ivBadgeW = field_22793.method_1727(ivLabel) + 6;
                    // The badge sits 6 px after the stat bar.
                    ModernRenderer.drawRoundedRect(ctx,rx+104+statBarW,ry-1,ivBadgeW,10,2,1140850688);
                    ctx.method_51433(field_22793,ivLabel,rx+107+statBarW,ry,ivCol,false);
                    
                    ry += 13;
                }
            }
            ry += 8;
            
            // --- Moves Section ---
            ctx.method_51433(field_22793,tr("── ATTAQUES & PP ──","── MOVES & PP ──"),rx,ry,-208051,true);
            ry += 14;
            if(chosen.has("moves") && chosen.get("moves").isJsonArray()){
                JsonArray movesArr = chosen.getAsJsonArray("moves");
                JsonArray ppArr = chosen.has("move_pp") && chosen.get("move_pp").isJsonArray() ? chosen.getAsJsonArray("move_pp") : new JsonArray();
                for(int m = 0; m < movesArr.size(); m++){
                    String moveId = movesArr.get(m).getAsString();
                    String moveDisplay = PokeAdventureMenuChrome.formatMoveName(moveId);
                    // PP is matched to moves by index; "?" is shown when move_pp is shorter than
                    // moves.
                    String ppVal = m < ppArr.size() ? text(ppArr.get(m).getAsJsonObject(),"pp") : "?";
                    
                    // Styled move box
                    int moveBoxW = Math.max(100,rw);
                    ModernRenderer.drawRoundedRectWithBorder(ctx,rx,ry,moveBoxW,20,4,-14860720,-10977646,1);
                    ctx.method_51433(field_22793,"⚔ "+moveDisplay,rx+6,ry+6,-1,false);
                    ctx.method_51433(field_22793,"PP "+ppVal,rx+moveBoxW-44,ry+6,-7934036,true);
                    ry += 24;
                }
            }
        }
        ctx.method_44380();

        // The status line is cut to the width minus 230 so it fits right of the two buttons.
        ctx.method_51433(field_22793,field_22793.method_27523(status,field_22789-230),216,field_22790-26,-5455,false);
        super.renderContent(ctx,mx,my,delta);
    }
    @Override protected boolean clickContent(double x,double y,int button){
        int cardX=24;
        int cardW=leftWidth();
        // Only left clicks inside the card column are handled, and none while a request runs;
        // everything else goes to the parent class.
        if(busy||button!=0||x<cardX||x>cardX+cardW||y<82||y>=field_22790-42) return super.clickContent(x,y,button);
        // Maps the click to list space; a remainder of 52 or more falls in the 6 px gap between
        // cards; for example, y=150 with scroll 0 gives local 68 and remainder 10, so card 1.
        double local=y-82+scroll; if(local<0||local%58>=52) return super.clickContent(x,y,button);
        int i=(int)local/58; if(i<0||i>=team().size()) return super.clickContent(x,y,button); String id=team().get(i).getAsJsonObject().get("id").getAsString();
        // In swap mode the click completes the swap; otherwise it selects the card and resets the
        // details scroll.
        if(!swapFrom.isEmpty()) swap(id); else {selected=id; detailsScroll=0;}
        return true;
    }
    @Override protected boolean scrollContent(double x,double y,double h,double v){
        int cardX=24;
        int cardW=leftWidth();
        // Each wheel notch moves 24 px; the list limit is team*58 minus max(20, height-120), never
        // below 0; for example, 6 cards with height 300 give 348-180 = 168; the details panel is
        // capped at 380.
        if(x<cardX+cardW+8) scroll=Math.max(0,Math.min(Math.max(0,team().size()*58-Math.max(20,field_22790-120)),scroll-(int)(v*24)));
        else detailsScroll=Math.max(0,Math.min(380,detailsScroll-(int)(v*24))); return true;
    }
    @Override public void method_25419(){ if(field_22787!=null) field_22787.method_1507(parent); }
    /**
     * Bumping sequence makes any reply still in flight fail its sequence check.
     */
    @Override public void method_25432(){sequence++;busy=false;}
}
