/*
 * Shows the PokeKart maps that the admin API returns and opens an edit screen when a row is
 * clicked. On init, a client without the parcours-management permission is sent straight back to
 * the parent screen. Otherwise the list is reloaded. The load callback fills `maps` and clears
 * `loading`, and rendering and clicks read both. The scroll offset is shared by render, click and
 * wheel handling. Render and click use the same 49-pixel row height and the same panel geometry,
 * so each click maps onto the row drawn under it.
 */
package net.velneza.pokekart;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.velneza.client.permissions.ClientAdminPermissions;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/** Admin list of PokeKart maps, separate from classic courses. */
public final class AdminPokeKartListScreen extends class_437 {

    private final class_437   parent;
    /**
     * Filled only by the listMaps callback, which clears it first so a reload never duplicates
     * rows.
     */
    private final List<JsonObject> maps = new ArrayList<>();
    /**
     * Stays true until the callback runs; while it is true the list shows a loading text and
     * clicks on rows are ignored.
     */
    private boolean loading=true;
    /**
     * Pixel offset into the list: the wheel handler keeps it at 0 or above, and render caps it at
     * the maximum scroll.
     */
    private float scroll;

    public AdminPokeKartListScreen(class_437 parent){super(class_2561.method_43470("Admin PokeKart"));this.parent=parent;}

    @Override protected void method_25426(){
        // Checked before any widget is added or any data is requested, so a refused client
        // triggers no fetch.
        if(!ClientAdminPermissions.canManageParcours()){if(field_22787!=null)field_22787.method_1507(parent);return;}
        int w=Math.min(480,field_22789-24),x=(field_22789-w)/2,y=Math.max(12,(field_22790-290)/2);
        method_37063(class_4185.method_46430(class_2561.method_43470(PokeKartI18n.tr("§a+ Nouvelle carte","§a+ New map")),b->{
            // Passing null as the map makes the edit screen start a new map instead of editing
            // one.
            if(field_22787!=null)field_22787.method_1507(new AdminPokeKartEditScreen(this,null));
        }).method_46434(x+w-160,y+37,140,20).method_46431());
        // Runs on every init, so the list is fetched again each time the screen is rebuilt.
        load();
    }

    private void load(){
        loading=true;
        PokeKartAdminApi.listMaps(arr->{
            maps.clear();
            // A null array counts as no maps, and elements that are not JSON objects are skipped.
            if(arr!=null)for(JsonElement e:arr)if(e.isJsonObject())maps.add(e.getAsJsonObject());
            loading=false;
        });
    }

    @Override public void method_25394(class_332 ctx,int mx,int my,float delta){
        int w=Math.min(480,field_22789-24),h=Math.min(290,field_22790-24),x=(field_22789-w)/2,y=(field_22790-h)/2;
        ModernRenderer.drawGlassRect(ctx,x,y,w,h,13,0xEF090D17);
        ModernRenderer.drawRoundedRectWithBorder(ctx,x,y,w,h,13,0,0x6048DDF0,2);
        ctx.method_25303(field_22793,PokeKartI18n.tr("§b§l🏎 ADMIN CARTES POKEKART","§b§l🏎 POKEKART MAP ADMIN"),x+15,y+14,0xFFFFFFFF);
        ctx.method_25303(field_22793,PokeKartI18n.tr("§7Séparé des parcours classiques","§7Separate from classic courses"),x+190,y+14,0xFFFFFFFF);
        int ly=y+66,lh=h-80;
        if(loading) ctx.method_25300(field_22793,PokeKartI18n.tr("§7Chargement...","§7Loading..."),field_22789/2,ly+lh/2,0xFFFFFFFF);
        else if(maps.isEmpty()) ctx.method_25300(field_22793,PokeKartI18n.tr("§7Aucune carte PokeKart.","§7No PokeKart maps."),field_22789/2,ly+lh/2,0xFFFFFFFF);
        else{
            // The maximum scroll is the total row height minus the viewport height. For example, 5
            // maps give 245 px in a 210 px viewport, so the maximum is 35.
            int rowH=49,max=Math.max(0,maps.size()*rowH-lh);scroll=Math.min(scroll,max);
            // Clips the row drawing to the list area until the matching call after the loop.
            ctx.method_44379(x+10,ly,x+w-10,ly+lh);
            for(int i=0;i<maps.size();i++){
                JsonObject o=maps.get(i);int ry=ly+i*rowH-(int)scroll;
                ModernRenderer.drawGlassRect(ctx,x+12,ry,w-24,rowH-6,7,0xA00F1725);
                // A missing name shows as "?", and a missing display_name falls back to that id.
                String id=str(o,"name","?");
                ctx.method_25303(field_22793,"§f§l"+str(o,"display_name",id)+" §8("+id+")",x+22,ry+7,0xFFFFFFFF);
                int rings=array(o,"rings").size(),starts=array(o,"start_slots").size();
                // READY needs at least one ring, at least two start slots and a non-blank warp
                // name.
                String ok=rings>0&&starts>=2&&!str(o,"warp_name","").isBlank()?PokeKartI18n.tr("§aPRÊTE","§aREADY"):PokeKartI18n.tr("§cINCOMPLÈTE","§cINCOMPLETE");
                // Laps default to 3 and a missing warp shows as a dash.
                ctx.method_25303(field_22793,"§7"+rings+PokeKartI18n.tr(" anneaux · "," rings · ")+starts+PokeKartI18n.tr(" départs · "," starts · ")+intOf(o,"laps",3)+PokeKartI18n.tr(" tours · §f/warp "," laps · §f/warp ")+str(o,"warp_name","—")+" · "+ok,x+22,ry+24,0xFFFFFFFF);
                ctx.method_25303(field_22793,PokeKartI18n.tr("§b[ÉDITER]","§b[EDIT]"),x+w-83,ry+15,0xFFFFFFFF);
            }
            ctx.method_44380();
        }
        super.method_25394(ctx,mx,my,delta);
    }
    @Override public boolean method_25402(double mx,double my,int b){
        int w=Math.min(480,field_22789-24),h=Math.min(290,field_22790-24),x=(field_22789-w)/2,y=(field_22790-h)/2;
        int ly=y+66,lh=h-80;
        // The row index is (my - ly + scroll) / 49. For example, 60 px down with scroll 35 gives
        // 95 / 49 = 1, the second map. The whole row width opens the editor, not only the EDIT
        // label.
        if(!loading&&mx>=x+10&&mx<=x+w-10&&my>=ly&&my<=ly+lh){int i=(int)((my-ly+scroll)/49.0);if(i>=0&&i<maps.size()&&field_22787!=null){field_22787.method_1507(new AdminPokeKartEditScreen(this,maps.get(i)));return true;}}
        return super.method_25402(mx,my,b);
    }
    /**
     * Each wheel step moves the list 22 px, and positive vertical input scrolls back toward the
     * top.
     */
    @Override public boolean method_25401(double mx,double my,double h,double v){scroll=Math.max(0,scroll-(float)v*22f);return true;}
    @Override public void method_25419(){if(field_22787!=null)field_22787.method_1507(parent);}
    /**
     * Returns the default when the key is missing or when getAsString throws on a wrong type.
     */
    private static String str(JsonObject o,String k,String d){try{return o.has(k)?o.get(k).getAsString():d;}catch(Exception e){return d;}}
    private static int intOf(JsonObject o,String k,int d){try{return o.has(k)?o.get(k).getAsInt():d;}catch(Exception e){return d;}}
    /**
     * Returns a fresh empty array when the key is missing or the value is not an array, so callers
     * can always call size().
     */
    private static JsonArray array(JsonObject o,String k){try{return o.has(k)&&o.get(k).isJsonArray()?o.getAsJsonArray(k):new JsonArray();}catch(Exception e){return new JsonArray();}}
    @Override public void method_25420(class_332 ctx,int mouseX,int mouseY,float delta){}
}
