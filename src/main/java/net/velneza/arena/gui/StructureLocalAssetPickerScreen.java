/*
 * Lists packaged PNG resources under root on each init, sorted by identifier string. A search
 * field narrows the list by path. The grid shows 6 columns by 3 rows, 18 cells, and scrolling
 * moves one row at a time. Drawing and clicking use the same cell geometry. A click on a cell
 * converts the identifier through LocalStructureAsset and closes the picker.
 */
package net.velneza.arena.gui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.velneza.arena.LocalStructureAsset;
import net.velneza.client.gui.LeagueUI;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;

/**
 * Grid picker over the packaged PNGs in the velneza namespace under root. It hands the chosen
 * asset reference to onPick.
 */
public final class StructureLocalAssetPickerScreen extends class_437 {
    private final class_437 parent; private final String root; private final Consumer<String> onPick;
    /**
     * allAssets holds the full sorted list and assets the filtered view. scroll counts grid rows,
     * not assets.
     */
    private final List<class_2960> allAssets = new ArrayList<>(); private final List<class_2960> assets = new ArrayList<>(); private int px, py, scroll; private class_342 search;
    public StructureLocalAssetPickerScreen(class_437 parent,String root,Consumer<String> onPick){super(class_2561.method_43470("Structure Assets"));this.parent=parent;this.root=root;this.onPick=onPick;}
    /**
     * The search responder calls filter on every edit. The initial filter("") fills assets before
     * the first frame.
     */
    @Override protected void method_25426(){method_37067();px=(field_22789-500)/2;py=(field_22790-310)/2;allAssets.clear();allAssets.addAll(class_310.method_1551().method_1478().method_14488(root,id->id.method_12836().equals("velneza")&&id.method_12832().endsWith(".png")).keySet());allAssets.sort(Comparator.comparing(class_2960::toString));search=new class_342(field_22793,px+20,py+32,460,18,class_2561.method_43470(LanguageUtil.isEnglish()?"Search local assets":"Rechercher une image locale"));search.method_1880(80);method_37063(search);search.method_1863(this::filter);filter("");method_37063(new ArenaModernButton(px+405,py+280,75,18,class_2561.method_43470(LanguageUtil.isEnglish()?"Back":"Retour"),b->method_25419(),2));}
    /**
     * The match is case-insensitive on the path only and ignores surrounding spaces. For example,
     * "Door" matches "textures/door_a.png", and an empty query keeps every asset. Each filter
     * resets scroll to the top.
     */
    private void filter(String query){String needle=String.valueOf(query==null?"":query).trim().toLowerCase(Locale.ROOT);assets.clear();for(class_2960 id:allAssets){if(!needle.isEmpty()&&!id.method_12832().toLowerCase(Locale.ROOT).contains(needle))continue;assets.add(id);}scroll=0;}
    @Override public boolean method_25421(){return false;}
    /**
     * rows is the asset count rounded up to whole rows of 6. Scrolling stops at rows-3 so the last
     * screen is full. For example, 20 assets give 4 rows and allow scroll 0–1. A positive v
     * scrolls up.
     */
    @Override public boolean method_25401(double mx,double my,double h,double v){int rows=(assets.size()+5)/6;scroll=Math.max(0,Math.min(Math.max(0,rows-3),scroll-(int)Math.signum(v)));return true;}
    /**
     * Cell i maps to asset scroll*6+i. For example, with scroll 1 and i=7 the asset is 13, in
     * column 1 and row 1, at px+97, py+126. A blank reference is not passed to onPick, but the
     * screen still closes.
     */
    @Override public boolean method_25402(double mx,double my,int b){ if(b==0)for(int i=0;i<18;i++){int idx=scroll*6+i;if(idx>=assets.size())break;int x=px+20+(i%6)*77,y=py+58+(i/6)*68;if(mx>=x&&mx<=x+60&&my>=y&&my<=y+55){class_2960 id=assets.get(idx);String ref=LocalStructureAsset.fromIdentifier(id);if(!ref.isBlank())onPick.accept(ref);method_25419();return true;}} return super.method_25402(mx,my,b);}
    /**
     * The label is the file name after the last slash, trimmed to 56 pixels to fit the cell.
     */
    @Override public void method_25394(class_332 c,int mx,int my,float d){LeagueUI.panel(c,px,py,500,310,1f);c.method_25300(field_22793,LanguageUtil.isEnglish()?"LOCAL STRUCTURE IMAGES":"IMAGES LOCALES DE STRUCTURE",px+250,py+16,0xFFFFD45A);if(assets.isEmpty())c.method_25300(field_22793,LanguageUtil.isEnglish()?"No matching packaged PNG.":"Aucun PNG local correspondant.",px+250,py+145,0xFFAAAAAA);for(int i=0;i<18;i++){int idx=scroll*6+i;if(idx>=assets.size())break;class_2960 id=assets.get(idx);int x=px+20+(i%6)*77,y=py+58+(i/6)*68;boolean hover=mx>=x&&mx<=x+60&&my>=y&&my<=y+55;LeagueUI.listRow(c,x,y,60,55,hover,1f);c.method_25290(id,x+14,y+4,0.0F,0.0F,32,32,32,32);String name=id.method_12832().substring(id.method_12832().lastIndexOf('/')+1);c.method_25300(field_22793,field_22793.method_27523(name,56),x+30,y+42,0xFFFFFFFF);}super.method_25394(c,mx,my,d);} 
    @Override public void method_25419(){field_22787.method_1507(parent);}
    /**
     * The default background is suppressed, so only the panel is drawn over whatever lies beneath.
     */
    @Override public void method_25420(class_332 ctx,int mouseX,int mouseY,float delta){}
}
