/*
 * Edits the transition condition and choice labels on each link between campaign nodes. Edges come
 * from the campaign fetched by campaignId. Clicking one copies its labels, condition type and
 * condition fields into the form, and a button cycles through the three condition types. Saving
 * sends the form along with the edge's revision, adopts the returned edge and refetches. Going
 * back asks the builder screen to reload its campaign before returning to it.
 */
package net.velneza.arena.gui;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import net.velneza.arena.StructureCampaignApi;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;

/** Transition/condition editor for the links between campaign nodes. */
public final class StructureCampaignEdgesScreen extends class_437 {
    private static final String[] TYPES = {"ALWAYS", "RUN_VARIABLE_EQUALS", "ITEM_OWNED"};
    private final StructureCampaignBuilderScreen parent; private final String campaignId;
    /**
     * typeIndex points into TYPES and is the condition type that save() sends.
     */
    private final List<JsonObject> edges = new ArrayList<>(); private JsonObject selected; private int typeIndex, px, py, scroll = 0;
    private class_342 choiceFr, choiceEn, key, value;
    private String error = "";
    private static final int W = 620, H = 340;

    public StructureCampaignEdgesScreen(StructureCampaignBuilderScreen parent, String campaignId) { super(class_2561.method_43470("Campaign Links")); this.parent = parent; this.campaignId = campaignId; }
    /**
     * populate() runs once the fields exist, so they show the current selection. A row click calls
     * this method again, which recreates the save button with its enabled state matching the new
     * selection and refetches the edges.
     */
    @Override protected void method_25426() { method_37067(); px = (field_22789-W)/2; py = (field_22790-H)/2; boolean en = LanguageUtil.isEnglish(); int fx = px + 240; choiceFr = field(fx, py + 56, 175, en ? "Choice label (FR)" : "Libellé Choix (FR)", 100); choiceEn = field(fx + 185, py + 56, 175, en ? "Choice label (EN)" : "Libellé Choix (EN)", 100); key = field(fx, py + 104, 360, en ? "Variable / definition_id" : "Variable / item_id", 100); value = field(fx, py + 152, 360, en ? "Expected value" : "Valeur attendue", 200); populate();
        // The type index wraps around; for example, at ITEM_OWNED (index 2) the next press goes to
        // ALWAYS (0). The button label is refreshed on each press.
        method_37063(new ArenaModernButton(fx, py + 200, 175, 22, class_2561.method_43470(typeLabel()), b -> { typeIndex=(typeIndex+1)%TYPES.length; b.method_25355(class_2561.method_43470(typeLabel())); }, 2));
        ArenaModernButton save = new ArenaModernButton(fx + 185, py + 200, 175, 22, class_2561.method_43470(en ? "💾 Save condition" : "💾 Sauver condition"), b -> save(), 0); save.field_22763 = selected != null; method_37063(save); method_37063(new ArenaModernButton(px + W - 95, py + H - 32, 75, 20, class_2561.method_43470(en ? "Back" : "Retour"), b -> method_25419(), 2)); load(); }
    /**
     * Labels are fixed French text in both languages. An unknown type would show its raw name.
     */
    private String typeLabel() { String t = TYPES[typeIndex]; return switch (t) { case "ALWAYS" -> "⚡ TOUJOURS"; case "RUN_VARIABLE_EQUALS" -> "🔢 VARIABLE = VALEUR"; case "ITEM_OWNED" -> "📦 OBJET DÉTENU"; default -> t; }; }
    private class_342 field(int x,int y,int w,String h,int max){class_342 f = new class_342(field_22793,x,y,w,20,class_2561.method_43470(h)); f.method_47404(class_2561.method_43470(h)); f.method_1880(max); method_37063(f); return f;}
    /**
     * Edge objects are rebuilt on each fetch, so the selection is re-matched by edge_id, or set to
     * null if it is gone. populate() then brings the form in line with it.
     */
    private void load() { StructureCampaignApi.get(campaignId).thenAccept(r -> class_310.method_1551().execute(() -> { edges.clear(); if(r.has("edges")) r.getAsJsonArray("edges").forEach(e -> edges.add(e.getAsJsonObject())); if (selected != null) { String sel = str(selected, "edge_id"); selected = edges.stream().filter(e -> sel.equals(str(e, "edge_id"))).findFirst().orElse(null); } populate(); })); }
    /**
     * Returns early if called before layout. With no selection it blanks every field and resets
     * the type to ALWAYS. The condition is read from the "condition" object if there is one, or
     * else parsed from condition_json. For ITEM_OWNED, the key field shows definition_id.
     */
    private void populate() { if(choiceFr==null) return; if(selected==null){choiceFr.method_1852("");choiceEn.method_1852("");key.method_1852("");value.method_1852("");typeIndex=0;return;} choiceFr.method_1852(str(selected,"choice_fr")); choiceEn.method_1852(str(selected,"choice_en")); typeIndex=index(str(selected,"condition_type")); JsonObject c=selected.has("condition")&&selected.get("condition").isJsonObject()?selected.getAsJsonObject("condition"):parse(str(selected,"condition_json")); key.method_1852("ITEM_OWNED".equals(TYPES[typeIndex])?str(c,"definition_id"):str(c,"key")); value.method_1852(str(c,"value")); }
    /**
     * expected_revision falls back to 1 if revision can't be read. RUN_VARIABLE_EQUALS sends key
     * and value, ITEM_OWNED sends only definition_id, and ALWAYS sends an empty condition. On
     * success the returned edge becomes the selection before the refetch re-matches it.
     */
    private void save(){if(selected==null)return; JsonObject b=new JsonObject();b.addProperty("expected_revision",integer(selected,"revision",1));b.addProperty("condition_type",TYPES[typeIndex]);b.addProperty("choice_fr",choiceFr.method_1882());b.addProperty("choice_en",choiceEn.method_1882());JsonObject c=new JsonObject();if("RUN_VARIABLE_EQUALS".equals(TYPES[typeIndex])){c.addProperty("key",key.method_1882());c.addProperty("value",value.method_1882());}else if("ITEM_OWNED".equals(TYPES[typeIndex])){c.addProperty("definition_id",key.method_1882());}b.add("condition",c);StructureCampaignApi.updateEdge(campaignId,str(selected,"edge_id"),b).thenAccept(r->class_310.method_1551().execute(()->{if(r.has("edge")){selected=r.getAsJsonObject("edge");load();populate();}else error=str(r,"error");}));}
    /**
     * Uses the same 36-pixel row step as drawing, starting at py + 48. For example, my = py + 120
     * gives (120 − 48) / 36 = 2, which picks row scroll + 2.
     */
    @Override public boolean method_25402(double mx,double my,int b){if(b==0&&mx>=px+15&&mx<=px+225&&my>=py+48&&my<=py+H-20){int idx=scroll+(int)((my-(py+48))/36);if(idx>=0&&idx<edges.size()){selected=edges.get(idx);populate();method_25426();return true;}}return super.method_25402(mx,my,b);}
    /**
     * Holds scroll between 0 and edges.size() − 7, so the last page still fills all 7 rows.
     */
    @Override public boolean method_25401(double mx,double my,double h,double v){scroll=Math.max(0,Math.min(Math.max(0,edges.size()-7),scroll-(int)Math.signum(v)));return true;}
    /**
     * Each row shows the from and to node ids cut by shortId, and the raw condition type below
     * them.
     */
    @Override public void method_25394(class_332 g,int mx,int my,float pt){g.method_25294(0,0,field_22789,field_22790,0xEE080D1A);boolean en=LanguageUtil.isEnglish();ModernRenderer.drawRoundedRectWithBorder(g,px,py,W,H,14,0xFF0B1019,0x3038BDF8,1);g.method_25303(field_22793,"§6🔗 §f§l"+(en?"CAMPAIGN LINKS & TRANSITION CONDITIONS":"LIENS & CONDITIONS DE TRANSITION"),px+15,py+14,0xFFFFFFFF);ModernRenderer.drawGlassRect(g,px+12,py+44,216,282,10,0x20000000);int iy=py+48;for(int i=scroll;i<edges.size()&&i<scroll+7;i++){JsonObject e=edges.get(i);boolean sel=e==selected;boolean hov=mx>=px+15&&mx<=px+225&&my>=iy&&my<=iy+32;int bg=sel?0x4038BDF8:(hov?0x24FFFFFF:0x14FFFFFF);int bd=sel?0xFF38BDF8:(hov?0x4038BDF8:0x1AFFFFFF);ModernRenderer.drawRoundedRectWithBorder(g,px+15,iy,210,32,6,bg,bd,1);g.method_51433(field_22793,"§f"+shortId(str(e,"from_node_id"))+" ➔ "+shortId(str(e,"to_node_id")),px+22,iy+6,0xFFFFFFFF,false);g.method_51433(field_22793,"§8"+str(e,"condition_type"),px+22,iy+18,0xFFCBD5E1,false);iy+=36;}if(edges.isEmpty())g.method_25300(field_22793,en?"No links created yet":"Aucun lien créé",px+120,py+140,0xFF64748B);int fx=px+240;g.method_51433(field_22793,"§7"+(en?"Choice button label (FR / EN):":"Libellé du bouton de choix (FR / EN) :"),fx,py+42,0xFFCBD5E1,false);g.method_51433(field_22793,"§7"+(en?"Condition Key / Definition ID:":"Clé de condition / ID d'objet :"),fx,py+90,0xFFCBD5E1,false);g.method_51433(field_22793,"§7"+(en?"Expected Value:":"Valeur attendue :"),fx,py+138,0xFFCBD5E1,false);g.method_51433(field_22793,"§7"+(en?"Condition Type:":"Type de condition :"),fx,py+186,0xFFCBD5E1,false);if(!error.isBlank()){ModernRenderer.drawRoundedRectWithBorder(g,fx,py+235,360,24,6,0xCC7F1D1D,0xFFEF4444,1);g.method_25300(field_22793,"§c⚠ "+error,fx+180,py+243,0xFFFFFFFF);}super.method_25394(g,mx,my,pt);}
    /**
     * shortId keeps at most the first 10 characters. index() maps an unknown or empty type to 0,
     * which is ALWAYS.
     */
    private static String shortId(String value){return value.length()>10?value.substring(0,10):value;} private static int index(String s){for(int i=0;i<TYPES.length;i++)if(TYPES[i].equals(s))return i;return 0;}
    /**
     * Text that is malformed or isn't a JSON object gives an empty object, so reads on it return
     * defaults.
     */
    private static JsonObject parse(String s){try{return JsonParser.parseString(s).getAsJsonObject();}catch(Exception ignored){return new JsonObject();}}
    /**
     * A missing key, a JSON null, or a value that can't be read as a string all give "".
     */
    private static String str(JsonObject o,String k){try{return o.has(k)&&!o.get(k).isJsonNull()?o.get(k).getAsString():"";}catch(Exception ignored){return "";}}
    /**
     * If the key is missing, o.get returns null and the call fails. Both that and a non-numeric
     * value fall back to df.
     */
    private static int integer(JsonObject o,String k,int df){try{return o.get(k).getAsInt();}catch(Exception ignored){return df;}}
    @Override public void method_25419(){parent.reloadCampaign();field_22787.method_1507(parent);} @Override public boolean method_25421(){return false;}
    // Background is drawn in method_25394
    @Override public void method_25420(class_332 g,int mx,int my,float pt){}
}
