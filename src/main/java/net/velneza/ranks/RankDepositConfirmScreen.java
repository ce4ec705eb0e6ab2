/*
 * Shows a confirmation panel for a promotion deposit built from a JSON response: the
 * "deposit_quote" object supplies the shown amounts, while "target_tier" and
 * "promotion_quote.price_lwc" go into the request. Confirming first asks BankChatScraper for the
 * player's balance, then records a recovery intent through RankPromotionDepositIntent, then asks
 * ItemBackendClient to start a DEPOSIT transaction, and each step runs only from the previous
 * step's success callback. The working flag and the confirm button's active state move together,
 * so clicks are ignored while a request is pending, and each failure path after a click clears
 * working and re-enables the button.
 */
package net.velneza.ranks;

import com.google.gson.JsonObject;

import java.util.Locale;
import java.util.UUID;

import net.velneza.client.gui.LeagueButton;
import net.velneza.client.gui.LeagueUI;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.client.pokecrypto.BankChatScraper;
import net.velneza.items.ItemBackendClient;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

final class RankDepositConfirmScreen extends class_437 {
    /**
     * Colours are ARGB: the background is nearly opaque (alpha 0xF2) and the border is translucent
     * (alpha 0x50).
     */
    private static final int C_BG=0xF2060912;
    private static final int C_BORDER=0x5038BDF8;
    private static final int C_CARD_BG=0xFF101928;
    private static final int C_ACCENT=0xFF38BDF8;
    private static final int C_GOLD=0xFFFFB830;
    private static final int C_SUCCESS=0xFF10B981;
    private static final int C_TEXT_PRI=0xFFFFFFFF;
    private static final int C_TEXT_SEC=0xFF94A3B8;

    /**
     * response is never null after construction; status holds a §-coded message drawn under the
     * cards; closed is set by Cancel so late balance replies are dropped.
     */
    private final class_437 parent; private final JsonObject response; private LeagueButton confirm; private String status=""; private boolean working; private boolean closed;
    /**
     * A null response is replaced by an empty object, so every lookup falls back to its default
     * (0, false or an empty object).
     */
    RankDepositConfirmScreen(class_437 parent, JsonObject response){super(class_2561.method_43470(en()?"Promotion deposit":"Dépôt de promotion"));this.parent=parent;this.response=response==null?new JsonObject():response;}
    private static boolean en(){return LanguageUtil.isEnglish();}
    private static String tr(String fr,String english){return en()?english:fr;}
    /**
     * Yields an empty object when "deposit_quote" is missing or not an object, so drawing and
     * confirm read zeros instead of failing.
     */
    private JsonObject deposit(){return object(response,"deposit_quote");}

    /**
     * closed is reset here, so reopening this instance accepts balance replies again. The width is
     * capped at 440 with 15px margins; a 300-wide window gives w=270 and x=15.
     */
    @Override protected void method_25426(){closed=false;int w=Math.min(440,field_22789-30), x=(field_22789-w)/2, y=Math.max(18,field_22790/2-116); method_37067();
        // The two buttons are each (w-48)/2 wide with an 8px gap; w=440 gives 196 each, at x+20
        // and x+224.
        confirm=method_37063(new LeagueButton(x+20,y+180,(w-48)/2,22,class_2561.method_43470(en()?"Deposit & continue ✦":"Déposer et continuer ✦"),b->confirm(),3));
        method_37063(new LeagueButton(x+28+(w-48)/2,y+180,(w-48)/2,22,class_2561.method_43470(en()?"Cancel":"Annuler"),b->method_25419(),1));
    }
    /**
     * Stops before any network step when banker_available is false or missing.
     */
    private void confirm(){if(working)return; JsonObject deposit=deposit(); if(!bool(deposit,"banker_available")){status=en()?"§cNo banker is available on Spawn/Wild right now.":"§cAucun banquier n'est disponible au Spawn/Wild actuellement."; return;}
        // maximum comes from the promotion quote, not the deposit quote; tier is 0 when absent.
        double gross=number(deposit,"gross_pokedollar"); int tier=integer(response,"target_tier"); double maximum=number(object(response,"promotion_quote"),"price_lwc");
        working=true; confirm.field_22763=false; status=en()?"§7Checking your trusted server balance…":"§7Vérification de votre solde serveur fiable…";
        // The reply may arrive after Cancel; then only working is cleared and nothing is sent.
        BankChatScraper.requestOwnBalance(balance->{if(closed){working=false;return;}
            // A 0.001 tolerance absorbs rounding: with gross 1000, a balance of 999.9995 passes
            // and 999.99 fails.
            if(balance+0.001<gross){working=false;confirm.field_22763=true;status=en()?"§cInsufficient Pokédollars for this deposit.":"§cPokédollars insuffisants pour ce dépôt.";return;}
            // With no player, the id is empty; otherwise it is stripped of dashes and lowercased.
            String uuid=field_22787.field_1724==null?"":field_22787.field_1724.method_5845().replace("-","").toLowerCase(Locale.ROOT);
            // The random suffix gives every confirm attempt a distinct idempotency key, while the
            // prefix ties it to player and tier.
            String idempotency="rank-promotion:"+uuid+":"+tier+":"+UUID.randomUUID();
            // The intent is prepared before the backend call, so a recovery record exists before
            // anything is sent; if preparing fails, no request is made.
            if(!RankPromotionDepositIntent.prepare(tier,maximum,gross,idempotency)){working=false;confirm.field_22763=true;status=en()?"§cCould not persist the secure recovery journal.":"§cImpossible d'enregistrer le journal de reprise sécurisé.";return;}
            status=en()?"§7Assigning a secure banker…":"§7Attribution d'un banquier sécurisé…";
            ItemBackendClient.get().initiateBankTransaction(uuid,"DEPOSIT",gross,balance.doubleValue(),idempotency,acquired->{
                // Success needs both success=true and a transactionId; the transaction is attached
                // to the intent before the scraper starts the player-side flow.
                if(bool(acquired,"success")&&acquired.has("transactionId")){RankPromotionDepositIntent.attachTransaction(acquired);BankChatScraper.beginPlayerTransaction(acquired);
                    if(field_22787.field_1724!=null)field_22787.field_1724.method_7353(class_2561.method_43470(en()?"§6[Grade] §fSecure deposit started. The promotion will resume after ledger confirmation.":"§6[Grade] §fDépôt sécurisé démarré. La promotion reprendra après validation du registre."),false);
                    field_22787.method_1507(null);
                }else{RankPromotionDepositIntent.clear();working=false;confirm.field_22763=true;status="§c"+string(acquired,"error");}
            },error->{RankPromotionDepositIntent.clear();working=false;confirm.field_22763=true;status="§c"+error;});
        },()->{working=false;confirm.field_22763=true;status=en()?"§cNo trusted /bal response; nothing was deposited.":"§cAucune réponse /bal fiable ; aucun dépôt n'a été effectué.";});
    }

    /**
     * The parent is drawn with the mouse at -999 so its elements see no hover, and everything
     * after it is pushed 400 along z to sit above it until the matching pop.
     */
    @Override public void method_25394(class_332 ctx,int mouseX,int mouseY,float delta){if(parent!=null){parent.method_25394(ctx,-999,-999,delta);ctx.method_51452();}ctx.method_51448().method_22903();ctx.method_51448().method_46416(0,0,400);LeagueUI.scrim(ctx,field_22789,field_22790);
        // The panel height is fixed at 226, and its top is 116 above the middle but never above
        // 18.
        int w=Math.min(440,field_22789-30),h=226,x=(field_22789-w)/2,y=Math.max(18,field_22790/2-116); ModernRenderer.drawRoundedRectWithBorder(ctx,x,y,w,h,10,C_BG,C_BORDER,1);ModernRenderer.drawVerticalGradient(ctx,x+1,y+1,w-2,32,9,0xFF141F36,0xFF0E1626);ctx.method_25294(x+1,y+33,x+w-1,y+34,0x4038BDF8);ctx.method_25303(field_22793,"✦ "+tr("DÉPÔT SÉCURISÉ DE PROMOTION","SECURE PROMOTION DEPOSIT"),x+14,y+10,C_TEXT_PRI);
        // Rows step by 28 (24 tall plus a 4px gap), and by 32 after the last row to leave room for
        // the notice line.
        JsonObject q=deposit(); int line=y+46; rowCard(ctx,x+14,line,w-28,24,"⬡ "+tr("Solde manquant pour le Grade","Missing Grade balance"),fmt(number(q,"missing_lwc"))+" LWC",C_GOLD); line+=28;
        rowCard(ctx,x+14,line,w-28,24,"💵 "+tr("Pokédollars à déposer","Pokédollars to deposit"),money(number(q,"gross_pokedollar")),C_TEXT_PRI); line+=28;
        rowCard(ctx,x+14,line,w-28,24,"🏦 "+tr("Frais bancaires","Bank fee"),money(number(q,"fee_pokedollar"))+" ("+fmt(number(q,"fee_rate_pct"))+"%)",C_TEXT_SEC); line+=28;
        rowCard(ctx,x+14,line,w-28,24,"⚡ "+tr("LWC crédités","LWC credited"),fmt(number(q,"credited_lwc"))+" LWC",C_SUCCESS); line+=32;
        ctx.method_27534(field_22793,class_2561.method_43470(en()?"You will be teleported and an automatic payment will be executed after confirmation.":"Vous serez téléporté et un paiement automatique sera exécuté après confirmation."),field_22789/2,line,C_TEXT_SEC);
        // status sits 210 below the panel top, inside its 226px height.
        if(!status.isBlank())ctx.method_27534(field_22793,class_2561.method_43470(status),field_22789/2,y+210,C_TEXT_PRI);
        super.method_25394(ctx,mouseX,mouseY,delta);ctx.method_51452();ctx.method_51448().method_22909();}

    /**
     * Masking the accent replaces its alpha with 0x30; the value is right-aligned 10px from the
     * card edge, and both texts are centred on an 8px glyph height.
     */
    private void rowCard(class_332 ctx,int x,int y,int w,int h,String label,String value,int color){ModernRenderer.drawRoundedRectWithBorder(ctx,x,y,w,h,5,C_CARD_BG,C_ACCENT&0x30FFFFFF,1);ctx.method_51433(field_22793,label,x+10,y+(h-8)/2,C_TEXT_SEC,false);ctx.method_51433(field_22793,value,x+w-10-field_22793.method_1727(value),y+(h-8)/2,color,false);}
    /**
     * money rounds to whole units with grouping, so 12345.6 becomes "12,346$"; fmt keeps six
     * decimals and then trims trailing zeros and a bare dot, so 2.500000 becomes "2.5" and
     * 3.000000 becomes "3".
     */
    private static String money(double value){return String.format(Locale.ROOT,"%,.0f$",value);} private static String fmt(double value){return String.format(Locale.ROOT,"%.6f",value).replaceAll("0+$","").replaceAll("\\.$","");}
    private static JsonObject object(JsonObject o,String k){return o!=null&&o.has(k)&&o.get(k).isJsonObject()?o.getAsJsonObject(k):new JsonObject();}
    /**
     * A value of the wrong shape throws inside the try and becomes false; the number helpers
     * return 0 the same way.
     */
    private static boolean bool(JsonObject o,String k){try{return o!=null&&o.has(k)&&o.get(k).getAsBoolean();}catch(Exception e){return false;}}
    private static int integer(JsonObject o,String k){try{return o!=null&&o.has(k)?o.get(k).getAsInt():0;}catch(Exception e){return 0;}}
    private static double number(JsonObject o,String k){try{return o!=null&&o.has(k)?o.get(k).getAsDouble():0;}catch(Exception e){return 0;}}
    /**
     * A missing or unreadable string becomes "network_error", which is then shown as the failure
     * status.
     */
    private static String string(JsonObject o,String k){try{return o!=null&&o.has(k)?o.get(k).getAsString():"network_error";}catch(Exception e){return "network_error";}}
    /**
     * method_25419 sets closed before returning to parent; the background method draws nothing
     * because the draw method paints the parent and scrim itself.
     */
    @Override public boolean method_25421(){return false;} @Override public void method_25419(){closed=true;if(field_22787!=null)field_22787.method_1507(parent);} @Override public void method_25420(class_332 ctx,int mouseX,int mouseY,float delta){}
}
