/*
 * Edits the extra blocks that slow karts on the current map. The list is a working copy taken from
 * PokeKartEditSession when the screen is built. Adding and removing blocks change only that copy,
 * and Apply writes it back as a whole before returning to the parent. Cancel and close return
 * without writing, so unapplied edits are dropped. Each row shows the block's item icon when the
 * id resolves and the block has a non-empty item stack.
 */
package net.velneza.pokekart;

import java.util.ArrayList;
import java.util.List;

import net.velneza.client.phone.rendering.ModernRenderer;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_7923;

/** Surfaces additionnelles ralenties sur cette carte. */
public final class AdminPokeKartSlowSurfacesScreen extends class_437 {

    private final class_437 parent;
    /**
     * Working copy, kept free of duplicates and at most 128 entries long by addBlock.
     */
    private final List<String> blocks=new ArrayList<>();
    private class_342 blockField;
    private int scroll;
    private String status="";

    public AdminPokeKartSlowSurfacesScreen(class_437 parent){
        super(class_2561.method_43470(PokeKartI18n.tr("Surfaces lentes PokeKart","PokeKart slow surfaces")));
        this.parent=parent;
        // The copy is taken once in the constructor, so rebuilding widgets on resize keeps unsaved
        // edits.
        blocks.addAll(PokeKartEditSession.slowSurfaceBlocksSnapshot());
    }

    @Override protected void method_25426(){
        int w=Math.min(470,field_22789-24),x=(field_22789-w)/2,y=Math.max(10,(field_22790-310)/2);
        blockField=new class_342(field_22793,x+18,y+55,w-142,20,class_2561.method_43470("minecraft:grass_block"));
        blockField.method_1880(128);method_37063(blockField);
        method_37063(class_4185.method_46430(class_2561.method_43470(PokeKartI18n.tr("Ajouter","Add")),b->addBlock()).method_46434(x+w-114,y+55,96,20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470(PokeKartI18n.tr("Enregistrer","Apply")),b->applyAndClose()).method_46434(x+18,y+275,110,21).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470(PokeKartI18n.tr("Annuler","Cancel")),b->method_25419()).method_46434(x+w-108,y+275,90,21).method_46431());
    }

    private void addBlock(){
        // normalizeBlockId returns null for input it rejects. The normalized form is both checked
        // and stored, so equal ids compare as duplicates.
        String id=PokeKartEditSession.normalizeBlockId(blockField.method_1882());
        if(id==null){status=PokeKartI18n.tr("§cIdentifiant invalide.","§cInvalid identifier.");return;}
        class_2960 key=class_2960.method_12829(id);
        // The id must parse as an identifier and must be present in the registry checked here, so
        // unknown modded ids are rejected.
        if(key==null||!class_7923.field_41175.method_10250(key)){status=PokeKartI18n.tr("§cBloc inconnu dans les registres chargés.","§cUnknown block in loaded registries.");return;}
        // A duplicate or a 129th entry is not added, but the field is still cleared and the
        // success status is still shown.
        if(!blocks.contains(id)&&blocks.size()<128)blocks.add(id);blockField.method_1852("");status=PokeKartI18n.tr("§aBloc ajouté à cette carte.","§aBlock added to this map.");
    }

    /**
     * The session list is replaced only here, so all changes made on this screen are applied at
     * once.
     */
    private void applyAndClose(){PokeKartEditSession.replaceSlowSurfaceBlocks(blocks);if(field_22787!=null)field_22787.method_1507(parent);}

    @Override public void method_25394(class_332 ctx,int mx,int my,float delta){
        int w=Math.min(470,field_22789-24),h=310,x=(field_22789-w)/2,y=Math.max(10,(field_22790-h)/2);
        ModernRenderer.drawGlassRect(ctx,x,y,w,h,12,0xF0090D17);
        ModernRenderer.drawRoundedRectWithBorder(ctx,x,y,w,h,12,0,0x9048DDF0,2);
        ctx.method_25303(field_22793,PokeKartI18n.tr("§b§lSURFACES LENTES DE LA CARTE","§b§lMAP SLOW SURFACES"),x+18,y+16,0xFFFFFFFF);
        ctx.method_25303(field_22793,PokeKartI18n.tr("§7ID vanilla ou moddé · ralentissement additionnel de 40 %","§7Vanilla or modded ID · additional 40% slowdown"),x+18,y+33,0xFFFFFFFF);
        // Seven rows of 24 px make the 168 px list height that the click handler tests against.
        int listY=y+84,rowH=24,visible=7;scroll=Math.max(0,Math.min(scroll,Math.max(0,blocks.size()-visible)));
        // Rows whose block cannot be resolved, or whose item stack is empty, show only the id text
        // without an icon.
        for(int row=0;row<visible;row++){int i=scroll+row;if(i>=blocks.size())break;int ry=listY+row*rowH;ctx.method_25294(x+18,ry,x+w-18,ry+20,0xB0182232);class_2960 id=class_2960.method_12829(blocks.get(i));if(id!=null&&class_7923.field_41175.method_10250(id)){class_1799 stack=new class_1799(class_7923.field_41175.method_10223(id).method_8389());if(!stack.method_7960())ctx.method_51427(stack,x+22,ry+2);}ctx.method_25303(field_22793,blocks.get(i),x+44,ry+6,0xFFE7F8FF);ctx.method_25303(field_22793,"§c✕",x+w-38,ry+6,0xFFFFFFFF);}
        if(!status.isBlank())ctx.method_25300(field_22793,status,field_22789/2,y+257,0xFFFFFFFF);
        super.method_25394(ctx,mx,my,delta);
    }

    /**
     * Removes from the local copy only. The index is the scroll plus the row, with bounds checked;
     * for example, 50 px down gives row 2.
     */
    @Override public boolean method_25402(double mx,double my,int button){int w=Math.min(470,field_22789-24),x=(field_22789-w)/2,y=Math.max(10,(field_22790-310)/2),listY=y+84;if(mx>=x+w-52&&mx<=x+w-18&&my>=listY&&my<listY+168){int i=scroll+(int)((my-listY)/24);if(i>=0&&i<blocks.size())blocks.remove(i);return true;}return super.method_25402(mx,my,button);}
    /**
     * Scrolls one row per wheel step and never past the point where the last seven entries fill
     * the list.
     */
    @Override public boolean method_25401(double mx,double my,double horizontal,double vertical){scroll=Math.max(0,Math.min(Math.max(0,blocks.size()-7),scroll+(vertical<0?1:-1)));return true;}
    /**
     * The close path returns to the parent without calling replaceSlowSurfaceBlocks, so the
     * session keeps its earlier list.
     */
    @Override public void method_25419(){if(field_22787!=null)field_22787.method_1507(parent);}
    @Override public boolean method_25421(){return false;}
    @Override public void method_25420(class_332 ctx,int mouseX,int mouseY,float delta){}
}
