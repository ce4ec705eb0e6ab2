/*
 * Lists and edits a map's fall-recovery zones, which are held entirely by PokeKartEditSession. The
 * screen keeps no copy of its own: it reads a snapshot every frame and sends removals straight to
 * the session. Adding a zone validates the warp name, starts a selection in the session, closes
 * the screen and turns on edit mode, so the two corners are then picked in the world. The list
 * shows seven rows of 27 px and scrolls by whole rows.
 */
package net.velneza.pokekart;

import java.util.List;
import java.util.Map;

import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.parcours.ParcoursEditMode;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/** Édition des zones de chute PokeKart. Chaque zone exécute son propre warp. */
public final class AdminPokeKartRecoveryZonesScreen extends class_437 {

    private final class_437 parent;
    private class_342 warpField;
    private int scroll;
    /**
     * Feedback text drawn near the bottom of the panel; when blank, nothing is drawn.
     */
    private String status="";

    public AdminPokeKartRecoveryZonesScreen(class_437 parent){
        super(class_2561.method_43470(PokeKartI18n.tr("Zones de récupération","Recovery zones")));this.parent=parent;
    }

    @Override protected void method_25426(){
        int w=Math.min(520,field_22789-24),x=(field_22789-w)/2,y=Math.max(10,(field_22790-330)/2);
        // The 64-character limit matches the upper bound of the name check in startSelection.
        warpField=new class_342(field_22793,x+18,y+57,w-172,20,class_2561.method_43470("warp_name"));warpField.method_1880(64);method_37063(warpField);
        method_37063(class_4185.method_46430(class_2561.method_43470(PokeKartI18n.tr("Sélectionner zone","Select zone")),b->startSelection()).method_46434(x+w-144,y+57,126,20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470(PokeKartI18n.tr("Retour","Back")),b->method_25419()).method_46434(x+w-108,y+293,90,21).method_46431());
    }

    private void startSelection(){
        // Strips an optional leading "/warp " in any case, so "/WARP track_1" becomes "track_1".
        String warp=warpField.method_1882().trim().replaceFirst("(?i)^/warp\\s+","");
        // Allows only letters, digits, underscore and hyphen, 1 to 64 characters; a rejected name
        // leaves the session untouched.
        if(!warp.matches("[A-Za-z0-9_-]{1,64}")){status=PokeKartI18n.tr("§cNom de warp invalide.","§cInvalid warp name.");return;}
        PokeKartEditSession.startRecoverySelection(warp);
        if(field_22787!=null&&field_22787.field_1724!=null){
            // Closes the screen first so the next clicks reach the world. Edit mode is toggled
            // only when inactive, because toggling an active mode would switch it off.
            field_22787.method_1507(null);
            if(!ParcoursEditMode.isActive())ParcoursEditMode.toggle(field_22787.field_1724);
            field_22787.field_1724.method_7353(class_2561.method_43470(PokeKartI18n.tr("§6[PokeKart] Clic gauche : coin 1 puis coin 2 de la zone. Clic molette : annuler/supprimer la dernière.","§6[PokeKart] Left-click: zone corner 1 then corner 2. Middle-click: cancel/remove last.")),false);
        }
    }

    @Override public void method_25394(class_332 ctx,int mx,int my,float delta){
        int w=Math.min(520,field_22789-24),h=330,x=(field_22789-w)/2,y=Math.max(10,(field_22790-h)/2);
        ModernRenderer.drawGlassRect(ctx,x,y,w,h,12,0xF0090D17);
        ModernRenderer.drawRoundedRectWithBorder(ctx,x,y,w,h,12,0,0x90FF9F43,2);
        ctx.method_25303(field_22793,PokeKartI18n.tr("§6§lZONES DE CHUTE DE LA CARTE","§6§lMAP FALL ZONES"),x+18,y+16,0xFFFFFFFF);
        ctx.method_25303(field_22793,PokeKartI18n.tr("§7Chaque volume 3D exécute son propre /warp.","§7Each 3D volume executes its own /warp."),x+18,y+34,0xFFFFFFFF);
        List<Map<String,Object>> zones=PokeKartEditSession.recoveryZonesSnapshot();
        // Scroll is clamped to the number of zones minus 7. For example, 10 zones allow offsets 0
        // to 3.
        int listY=y+87,visible=7;scroll=Math.max(0,Math.min(scroll,Math.max(0,zones.size()-visible)));
        for(int row=0;row<visible;row++){
            int i=scroll+row;if(i>=zones.size())break;
            Map<String,Object>z=zones.get(i);int ry=listY+row*27;
            ctx.method_25294(x+18,ry,x+w-18,ry+23,0xB0182232);
            // Zone numbers are shown from 1, while the list index starts at 0.
            String line="§6#"+(i+1)+" §f/warp "+z.getOrDefault("warp_name","?")+" §8· §7"+shortDimension(String.valueOf(z.getOrDefault("dimension","?")));
            ctx.method_25303(field_22793,line,x+25,ry+4,0xFFFFFFFF);
            ctx.method_25303(field_22793,"§c✕",x+w-38,ry+5,0xFFFFFFFF);
        }
        if(!status.isBlank())ctx.method_25300(field_22793,status,field_22789/2,y+274,0xFFFFFFFF);
        super.method_25394(ctx,mx,my,delta);
    }

    /**
     * Drops everything up to the first colon, so "minecraft:the_nether" becomes "the_nether". A
     * value without a colon is returned unchanged.
     */
    private static String shortDimension(String value){int colon=value.indexOf(':');return colon>=0?value.substring(colon+1):value;}

    @Override public boolean method_25402(double mx,double my,int button){
        int w=Math.min(520,field_22789-24),x=(field_22789-w)/2,y=Math.max(10,(field_22790-330)/2),listY=y+87;
        // The delete column is the 34 px strip at the right edge, 7 × 27 = 189 px tall. The index
        // is the scroll plus the row; for example, 60 px down gives row 2. The next frame's
        // snapshot shows the removal.
        if(mx>=x+w-52&&mx<=x+w-18&&my>=listY&&my<listY+189){PokeKartEditSession.removeRecoveryZone(scroll+(int)((my-listY)/27));return true;}
        return super.method_25402(mx,my,button);
    }
    /**
     * One row per wheel step, with downward input moving further down the list; the zone count
     * comes from the session each time.
     */
    @Override public boolean method_25401(double mx,double my,double horizontal,double vertical){int size=PokeKartEditSession.recoveryZoneCount();scroll=Math.max(0,Math.min(Math.max(0,size-7),scroll+(vertical<0?1:-1)));return true;}
    @Override public void method_25419(){if(field_22787!=null)field_22787.method_1507(parent);}
    @Override public boolean method_25421(){return false;}
    @Override public void method_25420(class_332 ctx,int mouseX,int mouseY,float delta){}
}
