/*
 * Lists every auction house from AuctionManager as scrollable rows in a centred panel and opens a
 * house when its row is left-clicked. Init, render and click handling each recompute the same
 * layout from the screen size (a panel of at most 600×410 with a 12-px margin), so the click test
 * lines up with the drawn rows. The scroll field is the only shared state: the wheel moves it with
 * a lower bound only, and each render clamps it to the list size. Each time init runs it also asks
 * AuctionManager to refresh all houses and the managed houses.
 */
package net.velneza.auction;

import java.util.List;

import net.velneza.client.gui.LeagueButton;
import net.velneza.client.gui.LeagueUI;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

public final class AuctionBrowserScreen extends class_437 {
    /**
     * Index of the first visible row. After a wheel event it can exceed the list until the next
     * render clamps it.
     */
    private int scroll;
    public AuctionBrowserScreen() { super(class_2561.method_43470(LanguageUtil.isEnglish() ? "Auction Houses" : "Maisons d’enchères")); }
    @Override protected void method_25426(){
        // Render and click handling repeat this same formula. On a 300-wide screen, w = 276 and x
        // = 12.
        int w = Math.min(600, field_22789 - 24);
        int h = Math.min(410, field_22790 - 24);
        int x = (field_22789 - w) / 2;
        int y = (field_22790 - h) / 2;
        method_37063(new LeagueButton(x + w - 28, y + 9, 18, 18, class_2561.method_43470("×"), b -> method_25419(), 2));
        method_37063(new LeagueButton(x + w - 96, y + 9, 60, 18, class_2561.method_43470(LanguageUtil.isEnglish() ? "Refresh" : "Actualiser"), b -> AuctionManager.refreshAll(), 2));
        // Both refreshes are requested every time this runs, not only from the Refresh button.
        AuctionManager.refreshAll();
        AuctionManager.refreshManaged();
    }
    // Blurred world (or vanilla background) first, then a flushed dark overlay on top.
    private void renderBackdropFirst(class_332 ctx, float delta) { if (field_22787 != null && field_22787.field_1687 != null) { method_57734(delta); method_52752(ctx); } else super.method_25420(ctx, 0, 0, delta); ctx.method_51452(); ctx.method_25294(0,0,field_22789,field_22790,0x88000000); ctx.method_51452(); }
    /**
     * Worked layout with h = 410: listH = 354, so visible = 354/48 = 7. With 10 houses, scroll is
     * clamped to 0..3. The loop draws one row beyond visible, and the scissor box clips that
     * partial row. Each card is 42 px tall on a 48-px pitch, which leaves a 6-px gap, and hover
     * uses the same 42 px.
     */
    @Override public void method_25394(class_332 context,int mouseX,int mouseY,float delta){ renderBackdropFirst(context, delta); boolean en=LanguageUtil.isEnglish(); int w=Math.min(600,field_22789-24),h=Math.min(410,field_22790-24);int x=(field_22789-w)/2,y=(field_22790-h)/2; LeagueUI.panel(context,x,y,w,h,36,1f); LeagueUI.header(context,field_22793,x,y,w,en?"AUCTION HOUSES":"MAISONS D’ENCHÈRES",en?"Official and community live sales":"Ventes officielles et communautaires",1f); List<AuctionState> houses=AuctionManager.all(); int listY=y+44,listH=h-56,rowH=48,visible=Math.max(1,listH/rowH); scroll=Math.max(0,Math.min(scroll,Math.max(0,houses.size()-visible))); context.method_44379(x+8,listY,x+w-8,listY+listH); for(int i=scroll;i<Math.min(houses.size(),scroll+visible+1);i++){ var s=houses.get(i); int rowY=listY+(i-scroll)*rowH; boolean hover=mouseX>=x+12&&mouseX<x+w-12&&mouseY>=rowY&&mouseY<rowY+42; LeagueUI.card(context,x+12,rowY,w-24,42,hover,1f); int accent=s.isOfficial()?0xFFFFB300:0xFFC084FC; context.method_25294(x+12,rowY,x+15,rowY+42,accent); context.method_51433(field_22793,"§l"+s.displayName(en),x+22,rowY+7,0xFFFFFFFF,false); String tag=s.isOfficial()?(en?"§6Official":"§6Officielle"):(en?"§dCommunity":"§dCommunautaire"); String status=status(s,en); context.method_51433(field_22793,tag+" §8• §7"+status,x+22,rowY+22,0xFFFFFFFF,false); context.method_51433(field_22793,"§b›",x+w-28,rowY+16,0xFFFFFFFF,false);} context.method_44380(); if(houses.isEmpty())context.method_25300(field_22793,en?"No auction house available":"Aucune maison d’enchères disponible",field_22789/2,y+h/2,0xFF94A3B8); super.method_25394(context,mouseX,mouseY,delta);
    }
    /**
     * Checks run in this order: disabled, no session, live, result, a scheduled time shown as a
     * local label, then plain "Scheduled".
     */
    private static String status(net.velneza.auction.AuctionState s,boolean en){ if(!s.enabled())return en?"Disabled":"Désactivée"; if(s.session()==null)return en?"No auction right now":"Aucune enchère pour le moment"; if(s.session().live())return en?"LIVE":"EN DIRECT"; if(s.session().result())return en?"Result":"Résultat"; if(s.session().scheduledAtMs()!=null)return AuctionTimeUtil.localLabel(s.session().scheduledAtMs(),en); return en?"Scheduled":"Programmée";}
    /**
     * rel is the mouse offset into the list. For example, rel = 100 with scroll = 2 gives index 4,
     * and 100 % 48 = 4 < 42 counts as a hit. Clicks in the 6-px gaps or below h-56 fall through to
     * super. The index < size check covers a scroll value not yet clamped by render.
     */
    @Override public boolean method_25402(double mouseX,double mouseY,int button){ if(button==0){ int w=Math.min(600,field_22789-24),h=Math.min(410,field_22790-24),x=(field_22789-w)/2,y=(field_22790-h)/2,listY=y+44, rel=(int)mouseY-listY; var list=AuctionManager.all(); int index=scroll+rel/48; if(mouseX>=x+12&&mouseX<x+w-12&&rel>=0&&rel<h-56&&rel%48<42&&index>=0&&index<list.size()){AuctionManager.openHouse(list.get(index).houseId()); return true;} } return super.method_25402(mouseX,mouseY,button); }
    /**
     * Moves exactly one row per event whatever the magnitude. A negative amount advances to later
     * rows.
     */
    @Override public boolean method_25401(double mouseX,double mouseY,double horizontalAmount,double verticalAmount){scroll=Math.max(0,scroll+(verticalAmount<0?1:-1)); return true;}
    @Override public boolean method_25421(){return false;}
    /**
     * Left empty so the default background pass draws nothing. renderBackdropFirst calls super's
     * version directly when it needs it.
     */
    @Override public void method_25420(class_332 context,int mouseX,int mouseY,float delta){}
}
