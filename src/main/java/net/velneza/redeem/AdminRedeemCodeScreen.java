/*
 * Admin panel for listing, creating, editing and archiving redeem codes and for browsing claim
 * history, with every backend call going through RedeemCodeApi callbacks. openDeferred opens it on
 * the client thread after a short delay. The first layout pass fetches the admin data and the
 * reward catalogues. Clicking a code row fills the editor through select, and save turns the
 * reward text into JSON and then calls create or update followed by a reload. The fields selected,
 * selectedActive, saving and loading are shared by every handler and keep overlapping requests and
 * edits from mixing.
 */
package net.velneza.redeem;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.velneza.client.gui.AdminSelectionScreen;
import net.velneza.client.gui.LibrarySelectionScreen;
import net.velneza.client.permissions.ClientAdminPermissions;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public final class AdminRedeemCodeScreen extends class_437 {
    /**
     * Panel rectangle and left list width, recomputed on every layout pass and read by drawing,
     * click and scroll handling.
     */
    private int px, py, pw, ph, leftW;
    private class_342 codeField, descriptionField, maxClaimsField, expiryField, rewardsField;
    private class_4185 saveButton, archiveButton, activeButton;
    /**
     * Replaced as a whole by a successful load, never edited in place; the left list draws from
     * whichever of these two arrays the active tab picks.
     */
    private JsonArray codes = new JsonArray();
    private JsonArray history = new JsonArray();
    /**
     * Both catalogues are emptied at the start of each fetch, so a failed fetch leaves them empty,
     * which pickItem and pickKey treat as "still loading".
     */
    private final List<LibrarySelectionScreen.SelectionItem> catalog = new ArrayList<>();
    private final List<LibrarySelectionScreen.SelectionItem> keyCatalog = new ArrayList<>();
    /**
     * Holds the reward text across layout passes, because the rewards field copies every edit into
     * it and is refilled from it.
     */
    private final RewardPackDraft rewardDraft = new RewardPackDraft();
    /**
     * Makes the backend fetches run only on the first layout pass, not on each later relayout.
     */
    private boolean initialLoad = true;
    /**
     * Null means the editor creates a new code; otherwise saves and archives target this object's
     * "code" value.
     */
    private JsonObject selected;
    private boolean historyTab, selectedActive = true, loading, saving;
    private int scroll;
    private String status = "";
    private int statusColor = 0xFF8A9BB8;

    public AdminRedeemCodeScreen() { super(class_2561.method_43470(isEnglishStatic()?"Redeem codes":"Codes de récompense")); }

    /**
     * Captures the screen shown now, waits 100 ms on a background executor, then hops to the
     * client thread. It opens only if a player exists and canGlobalAdmin passes, and only if no
     * other screen replaced the captured one meanwhile. A non-admin player gets a chat message,
     * and with no player nothing happens.
     */
    public static void openDeferred() {
        class_310 mc = class_310.method_1551();
        class_437 previous = mc.field_1755;
        CompletableFuture.delayedExecutor(100, TimeUnit.MILLISECONDS).execute(() -> mc.execute(() -> {
            if (mc.field_1724 != null && ClientAdminPermissions.canGlobalAdmin()) {
                if (mc.field_1755 == null || mc.field_1755 == previous) mc.method_1507(new AdminRedeemCodeScreen());
            } else if (mc.field_1724 != null) mc.field_1724.method_7353(class_2561.method_43470(isEnglishStatic()?"§cThis menu is restricted to global administrators.":"§cCe menu est réservé aux administrateurs globaux."), false);
        }));
    }

    @Override protected void method_25426() {
        // Current field text is captured before the fields are recreated, so a relayout keeps what
        // was typed. On the first pass the fields are null and the defaults apply.
        String savedCode = codeField == null ? "" : codeField.method_1882();
        String savedDescription = descriptionField == null ? "" : descriptionField.method_1882();
        String savedMaximum = maxClaimsField == null ? "0" : maxClaimsField.method_1882();
        String savedExpiry = expiryField == null ? "" : expiryField.method_1882();
        method_37067();
        // Panel is at most 620x340 with an 8 px margin per side, centred; e.g. a width of 500
        // gives pw=484 and px=8.
        pw = Math.min(620, field_22789 - 16); ph = Math.min(340, field_22790 - 16); px = (field_22789-pw)/2; py = (field_22790-ph)/2;
        // List width is a third of the panel clamped to 155..215: pw=620 gives 206, and pw=400
        // gives 133, raised to 155.
        leftW = Math.min(215, Math.max(155, pw / 3));
        // Right editor column starts 16 px past the list; with pw=620 and leftW=206,
        // rw=620-12-222=386.
        int rx = px+leftW+16, rw = px+pw-12-rx;
        // Switching tabs resets scroll because the two lists have different lengths.
        method_37063(class_4185.method_46430(class_2561.method_43470(isEnglish()?"Codes":"Codes"), b -> {historyTab=false; scroll=0;}).method_46434(px+10,py+28,(leftW-24)/2,18).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470(isEnglish()?"History":"Historique"), b -> {historyTab=true; scroll=0;}).method_46434(px+14+(leftW-24)/2,py+28,(leftW-24)/2,18).method_46431());
        codeField=field(rx,py+42,rw,isEnglish()?"Code (empty = generated)":"Code (vide = généré)",64);
        descriptionField=field(rx,py+78,rw,isEnglish()?"Description / campaign":"Description / campagne",240);
        maxClaimsField=field(rx,py+114,Math.max(80,rw/2-4),isEnglish()?"Max claims (0 = unlimited)":"Usages max (0 = illimité)",10);
        expiryField=field(rx+rw/2+4,py+114,rw/2-4,"YYYY-MM-DD",32);
        rewardsField=field(rx,py+150,rw,isEnglish()?"xp:1000; item:id:2; key:category:2":"xp:1000; item:id:2; key:categorie:2",1024);
        // The draft and the field stay in sync both ways, so appended rewards and typed text both
        // survive a relayout.
        rewardsField.method_1852(rewardDraft.text()); rewardsField.method_1863(rewardDraft::set);
        // The code text is editable only while creating; an existing code's identifier is locked
        // because updates are addressed by it.
        codeField.method_1852(savedCode); codeField.method_1888(selected == null); descriptionField.method_1852(savedDescription); maxClaimsField.method_1852(savedMaximum); expiryField.method_1852(savedExpiry);
        int buttonY=py+184;
        method_37063(class_4185.method_46430(class_2561.method_43470(isEnglish()?"New":"Nouveau"), b -> clearEditor()).method_46434(rx,buttonY,66,20).method_46431());
        saveButton=method_37063(class_4185.method_46430(class_2561.method_43470(isEnglish()?"Save":"Enregistrer"), b -> save()).method_46434(rx+70,buttonY,82,20).method_46431());
        // The label is set by updateButtons; toggling only changes local state until the next save
        // sends it.
        activeButton=method_37063(class_4185.method_46430(class_2561.method_43473(), b -> { selectedActive=!selectedActive; updateButtons(); }).method_46434(rx+156,buttonY,82,20).method_46431());
        archiveButton=method_37063(class_4185.method_46430(class_2561.method_43470(isEnglish()?"Archive":"Archiver"), b -> archive()).method_46434(rx+242,buttonY,74,20).method_46431());
        int addY=py+210;
        method_37063(class_4185.method_46430(class_2561.method_43470("+ XP"), b -> appendReward("xp:1000")).method_46434(rx,addY,58,18).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470(isEnglish()?"+ Item":"+ Objet"), b -> pickItem()).method_46434(rx+62,addY,68,18).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470(isEnglish()?"+ Key":"+ Clé"), b -> pickKey()).method_46434(rx+134,addY,64,18).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470(isEnglish()?"Refresh":"Actualiser"), b -> load()).method_46434(rx+202,addY,78,18).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("✕"), b -> method_25419()).method_46434(px+pw-25,py+7,18,18).method_46431());
        updateButtons();
        if(initialLoad){initialLoad=false;load();loadCatalog();}
    }

    protected void method_48640() { method_41843(); }

    /**
     * Builds an 18 px high text field with a minimum width of 30, a placeholder and a maximum
     * length, and registers it with the screen.
     */
    private class_342 field(int x,int y,int w,String ph,int max) {
        class_342 f=new class_342(field_22793,x,y,Math.max(30,w),18,class_2561.method_43473());
        f.method_47404(class_2561.method_43470(ph)); f.method_1880(max); return method_37063(f);
    }

    private void load() {
        // The loading flag keeps repeated Refresh clicks from stacking requests; the callback
        // clears it whether the fetch succeeds or fails.
        if(loading)return; loading=true; status=isEnglish()?"Loading...":"Chargement...";
        // Missing "codes" or "history" arrays become empty, so the list and counts still work on a
        // partial reply.
        RedeemCodeApi.fetchAdminData(json -> {loading=false; if(ok(json)){codes=json.has("codes")?json.getAsJsonArray("codes"):new JsonArray();history=json.has("history")?json.getAsJsonArray("history"):new JsonArray();status=isEnglish()?codes.size()+" code(s) loaded":codes.size()+" code(s) chargé(s)";statusColor=0xFF63E6BE;}else error(json);});
    }

    private void loadCatalog() {
        // Key categories come as plain strings labelled by keyLabel. Items prefer a non-blank
        // "name_en" in English and show "category • rarity" as detail. A reply without "items"
        // still keeps the keys already added.
        RedeemCodeApi.fetchCatalog(json -> {catalog.clear();keyCatalog.clear();if(!ok(json))return;if(json.has("key_categories"))for(JsonElement value:json.getAsJsonArray("key_categories")){String category=value.getAsString();keyCatalog.add(new LibrarySelectionScreen.SelectionItem(category,keyLabel(category),category));}if(!json.has("items"))return;for(JsonElement el:json.getAsJsonArray("items")){JsonObject item=el.getAsJsonObject();String id=str(item,"template_id");String name=isEnglish()&&item.has("name_en")&&!str(item,"name_en").isBlank()?str(item,"name_en"):str(item,"name");catalog.add(new LibrarySelectionScreen.SelectionItem(id,name,str(item,"category")+" • "+str(item,"rarity")));}});
    }

    /**
     * Ignored while saving so the save callback finds the editor as it left it; the max field
     * resets to "0", and clearing the rewards field also clears the draft.
     */
    private void clearEditor(){if(saving)return;selected=null;selectedActive=true;codeField.method_1888(true);codeField.method_1852("");descriptionField.method_1852("");maxClaimsField.method_1852("0");expiryField.method_1852("");rewardsField.method_1852("");updateButtons();}

    /**
     * A missing "active" counts as active and a null "max_claims" is shown as "0". Expiry keeps
     * only its first ten characters to fit the YYYY-MM-DD hint.
     */
    private void select(JsonObject code){if(saving)return;selected=code;selectedActive=!code.has("active")||code.get("active").getAsBoolean();codeField.method_1852(str(code,"code"));codeField.method_1888(false);descriptionField.method_1852(str(code,"description"));maxClaimsField.method_1852(code.has("max_claims")&&!code.get("max_claims").isJsonNull()?code.get("max_claims").getAsString():"0");String expiry=str(code,"expires_at");expiryField.method_1852(expiry.length()>=10?expiry.substring(0,10):expiry);rewardsField.method_1852(formatRewards(code.getAsJsonArray("rewards")));updateButtons();}

    /**
     * Selects the first code whose "code" matches; with no match the editor is cleared instead.
     */
    private void selectByCode(String code){for(JsonElement el:codes){if(str(el.getAsJsonObject(),"code").equals(code)){select(el.getAsJsonObject());return;}}clearEditor();}

    /**
     * Save is disabled during a request, and archive is enabled only for a selected code that is
     * active.
     */
    private void updateButtons(){if(saveButton!=null)saveButton.field_22763=!saving;if(activeButton!=null)activeButton.method_25355(class_2561.method_43470(selectedActive?(isEnglish()?"Active: YES":"Actif : OUI"):(isEnglish()?"Active: NO":"Actif : NON")));if(archiveButton!=null)archiveButton.field_22763=selected!=null&&selectedActive;}

    private void save(){
        if(saving)return;
        JsonArray rewards;
        // Any reward parse error aborts before a request, and its message becomes the status.
        try{rewards=parseRewards(rewardsField.method_1882());}catch(IllegalArgumentException ex){status="§c"+ex.getMessage();statusColor=0xFFE45B69;return;}
        // A blank limit means 0; non-numeric text is rejected with a status message instead of
        // being sent.
        int max;try{max=maxClaimsField.method_1882().isBlank()?0:Integer.parseInt(maxClaimsField.method_1882().trim());}catch(NumberFormatException ex){status=isEnglish()?"Invalid max claims":"Nombre d’utilisations invalide";statusColor=0xFFE45B69;return;}
        // Every field is sent on both create and update. An empty code is sent as an empty string,
        // and the field hint says one is generated.
        JsonObject body=new JsonObject();body.addProperty("code",codeField.method_1882().trim());body.addProperty("description",descriptionField.method_1882().trim());body.addProperty("max_claims",max);body.addProperty("expires_at",expiryField.method_1882().trim());body.addProperty("active",selectedActive);body.add("rewards",rewards);
        saving=true; saveButton.field_22763=false;
        // On success, a returned code is written back and locked, and selected becomes a copy of
        // the body under that code. The next save is then an update, and the list is reloaded.
        Consumer<JsonObject> done=json->{saving=false;saveButton.field_22763=true;if(ok(json)){status=isEnglish()?"Code saved.":"Code enregistré.";statusColor=0xFF63E6BE;if(json.has("code")){codeField.method_1852(str(json,"code"));codeField.method_1888(false);selected=body.deepCopy();selected.addProperty("code",str(json,"code"));}load();}else error(json);};
        // Updates are addressed by the selected code as the server knows it, not by the field
        // text.
        if(selected==null)RedeemCodeApi.create(body,done);else RedeemCodeApi.update(str(selected,"code"),body,done);
    }

    /**
     * After a successful archive the editor is cleared before the reload, so no archived entry
     * stays selected.
     */
    private void archive(){if(selected==null||saving)return;RedeemCodeApi.archive(str(selected,"code"),json->{if(ok(json)){clearEditor();status=isEnglish()?"Code archived.":"Code archivé.";statusColor=0xFF63E6BE;load();}else error(json);});}
    /**
     * A chosen item is appended as "item:<id>:1"; the quantity can be edited in the text
     * afterwards.
     */
    private void pickItem(){if(catalog.isEmpty()){status=isEnglish()?"Item catalogue is still loading.":"Le catalogue d’objets charge encore.";return;}if(field_22787!=null)field_22787.method_1507(new AdminSelectionScreen(this,isEnglish()?"Select backpack item":"Sélectionner un objet backpack",catalog,id->appendReward("item:"+id+":1")));}

    /**
     * Two spellings share the battle music label; any other category is shown as its raw name.
     */
    private String keyLabel(String category){return switch(category){case "default"->isEnglish()?"Normal key":"Clé Normale";case "special"->isEnglish()?"Special key":"Clé Spéciale";case "astral"->isEnglish()?"Astral key":"Clé Astral";case "pets"->isEnglish()?"Pet key":"Clé Pet";case "trainers_sprites"->isEnglish()?"Trainer Sprite key":"Clé Trainer Sprite";case "battle_music","battles_music"->isEnglish()?"Battle Music key":"Clé Battle Music";default->category;};}

    /**
     * An empty key catalogue starts a new fetch instead of opening the picker. The picker callback
     * appends only ids that exist in keyCatalog.
     */
    private void pickKey(){if(keyCatalog.isEmpty()){loadCatalog();status=isEnglish()?"Key catalogue is loading.":"Chargement du catalogue de clés.";return;}if(field_22787!=null)field_22787.method_1507(new AdminSelectionScreen(this,isEnglish()?"Select a key":"Sélectionner une clé",keyCatalog,id->{if(keyCatalog.stream().anyMatch(item->item.id.equals(id)))appendReward("key:"+id+":1");}));}

    /**
     * When the draft rejects the value as full, only the status changes and the field keeps its
     * text.
     */
    private void appendReward(String value){try{rewardDraft.append(value);}catch(IllegalArgumentException full){status=isEnglish()?"Reward pack is full.":"Le pack de récompenses est plein.";return;}rewardsField.method_1852(rewardDraft.text());rewardsField.method_1872(false);}

    /**
     * Parses "xp:N; item:id[:qty]; key:category[:qty]" into reward objects; any bad entry throws
     * with a message shown by save.
     */
    private JsonArray parseRewards(String text){
        JsonArray result=new JsonArray();
        // Entries are split on ";" and blank ones are skipped, so a trailing ";" is harmless.
        for(String raw:text.split(";")){
            String value=raw.trim(); if(value.isEmpty())continue;
            String[] parts=value.split(":");
            JsonObject reward=new JsonObject();
            // XP needs exactly two parts, so "xp:10:2" falls through to the invalid-reward error.
            if(parts.length==2&&parts[0].equalsIgnoreCase("xp")){reward.addProperty("type","xp");reward.addProperty("amount",positive(parts[1]));}
            else if(parts.length>=2&&(parts[0].equalsIgnoreCase("item")||parts[0].equalsIgnoreCase("key"))){
                // Ids may contain colons, and the last part counts as quantity only with three or
                // more parts and all digits. So "item:mod:sword:2" gives id "mod:sword" with
                // quantity 2, while "key:special" gives quantity 1. "item:x:0" takes "0" as
                // quantity, which positive rejects.
                boolean hasQty=parts.length>=3&&parts[parts.length-1].matches("\\d+");int qty=hasQty?positive(parts[parts.length-1]):1;StringBuilder id=new StringBuilder();for(int i=1;i<parts.length-(hasQty?1:0);i++){if(!id.isEmpty())id.append(':');id.append(parts[i]);}if(id.isEmpty())throw new IllegalArgumentException(isEnglish()?"Missing reward ID":"ID de récompense manquant");
                // Items store the id as "template_id" and keys as "category", the same names
                // formatRewards reads back.
                reward.addProperty("type",parts[0].toLowerCase());reward.addProperty(parts[0].equalsIgnoreCase("item")?"template_id":"category",id.toString());reward.addProperty("quantity",qty);
            } else throw new IllegalArgumentException((isEnglish()?"Invalid reward: ":"Récompense invalide : ")+value);
            result.add(reward);
        }
        // A reward pack with no entries is rejected, so every saved code carries at least one
        // reward.
        if(result.isEmpty())throw new IllegalArgumentException(isEnglish()?"Add at least one reward":"Ajoutez au moins une récompense");
        return result;
    }
    /**
     * Unparsable text, overflow such as "99999999999", zero and negatives all raise the same
     * message.
     */
    private int positive(String raw){try{int n=Integer.parseInt(raw.trim());if(n>0)return n;}catch(Exception ignored){}throw new IllegalArgumentException(isEnglish()?"Quantities must be positive integers":"Les quantités doivent être des entiers positifs");}

    /**
     * Inverse of parseRewards for the editor text; unknown reward types are dropped and a null
     * array gives "".
     */
    private String formatRewards(JsonArray values){if(values==null)return "";List<String>out=new ArrayList<>();for(JsonElement el:values){JsonObject r=el.getAsJsonObject();String type=str(r,"type");if("xp".equals(type))out.add("xp:"+r.get("amount").getAsInt());else if("item".equals(type))out.add("item:"+str(r,"template_id")+":"+r.get("quantity").getAsInt());else if("key".equals(type))out.add("key:"+str(r,"category")+":"+r.get("quantity").getAsInt());}return String.join("; ",out);}

    /**
     * Success requires a true "success" field. Errors show the server's "error" text or a generic
     * message, and str returns "" for missing or null keys.
     */
    private boolean ok(JsonObject json){return json!=null&&json.has("success")&&json.get("success").getAsBoolean();}private void error(JsonObject json){status=json!=null&&json.has("error")?str(json,"error"):(isEnglish()?"Backend error":"Erreur backend");statusColor=0xFFE45B69;}private static String str(JsonObject o,String key){return o!=null&&o.has(key)&&!o.get(key).isJsonNull()?o.get(key).getAsString():"";}

    /**
     * Draws the panel card and a one-pixel divider at the list's right edge.
     */
    @Override public void method_25420(class_332 ctx,int mx,int my,float delta){ModernRenderer.drawLayeredGlassCard(ctx,px,py,pw,ph,10,0xF2101727);ctx.method_25294(px+leftW,py+26,px+leftW+1,py+ph-10,0xFF2A3A55);}
    /**
     * Each label sits 11 px above its field; the status line is drawn 24 px above the panel
     * bottom.
     */
    @Override public void method_25394(class_332 ctx,int mx,int my,float delta){super.method_25394(ctx,mx,my,delta);ctx.method_25303(field_22793,isEnglish()?"REDEEM CODE ADMIN":"ADMIN CODES DE RÉCOMPENSE",px+12,py+10,0xFFFFC857);int rx=px+leftW+16;label(ctx,isEnglish()?"Code":"Code",rx,py+31);label(ctx,isEnglish()?"Description":"Description",rx,py+67);label(ctx,isEnglish()?"Global limit / Expiration":"Limite globale / Expiration",rx,py+103);label(ctx,isEnglish()?"Reward pack":"Pack de récompenses",rx,py+139);ctx.method_51433(field_22793,isEnglish()?"Use 0 for unlimited; each account can still claim only once.":"0 = illimité ; chaque compte ne peut réclamer qu’une fois.",rx,py+237,0xFF8A9BB8,false);ctx.method_51433(field_22793,status,rx,py+ph-24,statusColor,false);renderLeftList(ctx,mx,my);}
    private void label(class_332 ctx,String text,int x,int y){ctx.method_51433(field_22793,text,x,y,0xFF8A9BB8,false);}

    /**
     * Rows are 30 px on the history tab and 27 px on the codes tab, clipped to the list area.
     * Drawing starts at scroll and stops at the first row beginning past the bottom. A null limit
     * shows "∞" here but "0" in the editor.
     */
    private void renderLeftList(class_332 ctx,int mx,int my){JsonArray data=historyTab?history:codes;int top=py+52,bottom=py+ph-14,rowH=historyTab?30:27;ctx.method_44379(px+8,top,px+leftW-8,bottom);for(int i=scroll;i<data.size();i++){int y=top+(i-scroll)*rowH;if(y>=bottom)break;JsonObject row=data.get(i).getAsJsonObject();boolean chosen=!historyTab&&selected!=null&&str(selected,"code").equals(str(row,"code"));int bg=chosen?0x883A7BD5:(mx>=px+10&&mx<=px+leftW-10&&my>=y&&my<y+rowH-2?0x553A4A65:0x44111827);ctx.method_25294(px+10,y,px+leftW-10,y+rowH-2,bg);if(historyTab){ctx.method_51433(field_22793,str(row,"code")+" §7• "+str(row,"player_name"),px+14,y+4,0xFFE8EDF5,false);ctx.method_51433(field_22793,str(row,"claimed_at"),px+14,y+16,0xFF8A9BB8,false);}else{String state=row.has("active")&&row.get("active").getAsBoolean()?"§a●":"§8●";ctx.method_51433(field_22793,state+" §f"+str(row,"code"),px+14,y+4,0xFFE8EDF5,false);String limit=row.has("max_claims")&&!row.get("max_claims").isJsonNull()?row.get("max_claims").getAsString():"∞";ctx.method_51433(field_22793,"§7"+row.get("claim_count").getAsInt()+"/"+limit+" • "+str(row,"description"),px+14,y+15,0xFF8A9BB8,false);}}ctx.method_44380();}

    /**
     * Row index is scroll plus the offset over the row height: scroll 2, 60 px below top, 27 px
     * rows gives 4. Clicks in the list are consumed even on history rows or past the last row,
     * where nothing is selected.
     */
    @Override public boolean method_25402(double mx,double my,int button){int top=py+52,rowH=historyTab?30:27;if(mx>=px+8&&mx<=px+leftW-8&&my>=top&&my<=py+ph-14){int index=scroll+((int)my-top)/rowH;JsonArray data=historyTab?history:codes;if(!historyTab&&index>=0&&index<data.size())select(data.get(index).getAsJsonObject());return true;}return super.method_25402(mx,my,button);}
    /**
     * Visible rows are (ph-66)/rowH; with ph=340 on the codes tab that is 10, so 25 codes allow
     * scroll 0..15. Each wheel notch moves one row.
     */
    @Override public boolean method_25401(double mx,double my,double h,double v){if(mx>=px&&mx<=px+leftW){int size=historyTab?history.size():codes.size(),visible=Math.max(1,(ph-66)/(historyTab?30:27));scroll=Math.max(0,Math.min(Math.max(0,size-visible),scroll-(int)Math.signum(v)));return true;}return super.method_25401(mx,my,h,v);}
    /**
     * The static variant exists for the constructor's super call and openDeferred, where no
     * instance is available.
     */
    @Override public boolean method_25421(){return false;} private boolean isEnglish(){return LanguageUtil.isEnglish();} private static boolean isEnglishStatic(){return LanguageUtil.isEnglish();}
}
