package net.velneza.community.gui;

import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.community.model.CommunityData;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;

public class CommunityHubScreen extends class_437 {
    private List<CommunityData> browsedCommunities = new ArrayList<>();
    private boolean loading = false;
    private class_342 searchField;
    private boolean openOnly = false;
    private CommunityData previewCommunity = null;
    private double browseScroll = 0.0;
    private int panelH = 280;
    private int py;

    /**
     * Matching ignores case through Locale.ROOT, so the default locale's case rules cannot change
     * the key. Unknown codes fall back to the code with spaces, for example "FOO_BAR" becomes "FOO
     * BAR". Null or blank input gives the unknown label.
     */
    public static String localizedAuditAction(String action, boolean en) {
        if(action==null || action.isBlank()) return en ? "Unknown action" : "Action inconnue";
        String a=action.toUpperCase(Locale.ROOT);
        if(en) {
            return switch(a) {
                case "INVITATION_SENT" -> "✉ Invitation sent";
                case "INVITATION_ACCEPTED" -> "✔ Invitation accepted";
                case "INVITATION_DECLINED", "INVITATION_CANCELED" -> "✕ Invitation declined";
                case "INVITATION_REVOKED" -> "⊘ Invitation revoked";
                case "APPLICATION_SENT", "APPLICATION_CREATED" -> "\uD83D\uDCDD Application sent";
                case "APPLICATION_ACCEPTED" -> "✔ Application accepted";
                case "APPLICATION_DECLINED", "APPLICATION_REJECTED" -> "✕ Application declined";
                case "MEMBER_JOINED" -> "\uD83C\uDF89 Member joined";
                case "MEMBER_LEFT" -> "\uD83D\uDEAA Member left";
                case "MEMBER_KICKED" -> "⛔ Member kicked";
                case "MEMBER_BANNED" -> "\uD83D\uDD28 Member banned";
                case "MEMBER_UNBANNED" -> "\uD83D\uDD13 Member unbanned";
                case "MEMBER_ROLE_CHANGED", "MEMBER_PROMOTED", "MEMBER_DEMOTED" -> "★ Role updated";
                case "OWNER_TRANSFERRED" -> "\uD83D\uDC51 Owner transferred";
                case "TREASURY_DONATION","TREASURY_DEPOSIT" -> "\uD83D\uDCB0 Treasury donation";
                case "TREASURY_WITHDRAW" -> "\uD83D\uDCB8 Treasury withdrawal";
                case "TECH_UNLOCKED","TECH_UPGRADED","EXPERTISE_UPGRADED" -> "⚡ Tech upgraded";
                case "COMMUNITY_CREATED" -> "\uD83C\uDFF0 Community created";
                case "COMMUNITY_UPDATED","PROFILE_UPDATED" -> "✏ Profile updated";
                case "COMMUNITY_DISBANDED" -> "\uD83D\uDCA5 Community disbanded";
                case "MARKET_LISTING_CREATED" -> "\uD83D\uDCE6 Listing created";
                case "MARKET_LISTING_CANCELED" -> "✕ Listing canceled";
                case "MARKET_ORDER_CREATED" -> "\uD83D\uDED2 Order placed";
                case "MARKET_ORDER_COMPLETED" -> "✔ Trade completed";
                case "CHANNEL_CREATED" -> "\uD83D\uDCAC Channel created";
                case "CHANNEL_DELETED" -> "\uD83D\uDDD1 Channel deleted";
                case "QUEST_COMPLETED" -> "\uD83D\uDCDC Quest completed";
                default -> a.replace('_',' ');
            };
        }
        // This French table uses the same keys as the English one, and both must change together.
        return switch(a) {
            case "INVITATION_SENT" -> "✉ Invitation envoyée";
            case "INVITATION_ACCEPTED" -> "✔ Invitation acceptée";
            case "INVITATION_DECLINED", "INVITATION_CANCELED" -> "✕ Invitation refusée";
            case "INVITATION_REVOKED" -> "⊘ Invitation révoquée";
            case "APPLICATION_SENT", "APPLICATION_CREATED" -> "\uD83D\uDCDD Candidature envoyée";
            case "APPLICATION_ACCEPTED" -> "✔ Candidature acceptée";
            case "APPLICATION_DECLINED", "APPLICATION_REJECTED" -> "✕ Candidature refusée";
            case "MEMBER_JOINED" -> "\uD83C\uDF89 Nouveau membre";
            case "MEMBER_LEFT" -> "\uD83D\uDEAA Départ d'un membre";
            case "MEMBER_KICKED" -> "⛔ Membre exclu";
            case "MEMBER_BANNED" -> "\uD83D\uDD28 Membre banni";
            case "MEMBER_UNBANNED" -> "\uD83D\uDD13 Membre débanni";
            case "MEMBER_ROLE_CHANGED", "MEMBER_PROMOTED", "MEMBER_DEMOTED" -> "★ Rôle modifié";
            case "OWNER_TRANSFERRED" -> "\uD83D\uDC51 Propriété transférée";
            case "TREASURY_DONATION","TREASURY_DEPOSIT" -> "\uD83D\uDCB0 Don à la trésorerie";
            case "TREASURY_WITHDRAW" -> "\uD83D\uDCB8 Retrait trésorerie";
            case "TECH_UNLOCKED","TECH_UPGRADED","EXPERTISE_UPGRADED" -> "⚡ Technologie améliorée";
            case "COMMUNITY_CREATED" -> "\uD83C\uDFF0 Communauté créée";
            case "COMMUNITY_UPDATED","PROFILE_UPDATED" -> "✏ Profil modifié";
            case "COMMUNITY_DISBANDED" -> "\uD83D\uDCA5 Communauté dissoute";
            case "MARKET_LISTING_CREATED" -> "\uD83D\uDCE6 Annonce créée";
            case "MARKET_LISTING_CANCELED" -> "✕ Annonce annulée";
            case "MARKET_ORDER_CREATED" -> "\uD83D\uDED2 Commande passée";
            case "MARKET_ORDER_COMPLETED" -> "✔ Échange sécurisé";
            case "CHANNEL_CREATED" -> "\uD83D\uDCAC Canal créé";
            case "CHANNEL_DELETED" -> "\uD83D\uDDD1 Canal supprimé";
            case "QUEST_COMPLETED" -> "\uD83D\uDCDC Quête accomplie";
            default -> a.replace('_',' ');
        };
    }

    private void drawManagementCard(class_332 ctx, int x, int y, int w, int h, String title, int accent) {
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, h, 8, 0xFF0F172A, 0x3538BDF8, 1);
        ctx.method_25294(x + 2, y + 4, x + 5, y + h - 4, accent);
        ctx.method_51433(this.field_22793, "§l" + title, x + 10, y + 7, accent, false);
    }

    /**
     * Trims one character at a time, measuring with the ellipsis attached. At least one character
     * is always kept, so a very small maxWidth can still overflow.
     */
    private String ellipsis(String value, int maxWidth) {
        String result = value == null ? "" : value;
        while(result.length() > 1 && this.field_22793.method_1727(result + "\u2026") > maxWidth)
            result = result.substring(0, result.length() - 1);
        return result + (result.equals(value) ? "" : "\u2026");
    }

    /**
     * Negative values print as 0. Locale.US fixes the separator as a comma, so the replace always
     * finds it; 1234567 becomes "1 234 567".
     */
    private static String formatWholeNumber(long value) {
        return String.format(Locale.US, "%,d", Math.max(0L, value)).replace(',', ' ');
    }

    /**
     * Shrinks the text to fit maxWidth, but never above preferredScale or below minimumScale, so
     * text can still overflow at the minimum. For example, 200 px of text with maxWidth 100,
     * preferred 1.0 and minimum 0.6 gives 0.5, which is raised to 0.6. rawWidth is at least 1, so
     * empty text cannot divide by zero.
     */
    private void drawScaledTextLeft(class_332 ctx, String text, int x, int y, int maxWidth, int color, float preferredScale, float minimumScale) {
        int rawWidth = Math.max(1, this.field_22793.method_1727(text));
        float scale = Math.max(minimumScale, Math.min(preferredScale, (float)maxWidth / (float)rawWidth));
        ctx.method_51448().method_22903();
        // The text is drawn at 0,0 after moving to the anchor, so scaling leaves x,y as the
        // top-left corner.
        ctx.method_51448().method_46416(x, y, 0.0F);
        ctx.method_51448().method_22905(scale, scale, 1.0F);
        ctx.method_51433(this.field_22793, text, 0, 0, color, false);
        ctx.method_51448().method_22909();
    }

    private void drawScaledTextRight(class_332 ctx, String text, int rightX, int y, int maxWidth, int color, float preferredScale, float minimumScale) {
        int rawWidth = Math.max(1, this.field_22793.method_1727(text));
        float scale = Math.max(minimumScale, Math.min(preferredScale, (float)maxWidth / (float)rawWidth));
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(rightX, y, 0.0F);
        ctx.method_51448().method_22905(scale, scale, 1.0F);
        // Drawn leftwards from the anchor so the text ends at rightX
        ctx.method_51433(this.field_22793, text, -rawWidth, 0, color, false);
        ctx.method_51448().method_22909();
    }

    /**
     * A missing key, a JSON null or a null object gives "". A value that cannot be read as a
     * string is reported and also gives "".
     */
    private static String jsonString(JsonObject value, String key) {
        try {
            return value != null && value.has(key) && !value.get(key).isJsonNull()
                    ? value.get(key).getAsString() : "";
        } catch(Exception error) {
            warnPayload("field-" + key, error);
            return "";
        }
    }

    /**
     * Only a missing key is checked here, so a JSON null or a non-numeric value goes through the
     * catch, is reported, and gives 0.
     */
    private static long jsonLong(JsonObject value, String key) {
        try {
            return value != null && value.has(key) ? value.get(key).getAsLong() : 0L;
        } catch(Exception error) {
            warnPayload("field-" + key, error);
            return 0L;
        }
    }

    /**
     * Keeps the first 8 characters. A null value becomes the text "null".
     */
    private static String shortId(String value) {
        return value != null && value.length() > 8 ? value.substring(0, 8) : String.valueOf(value);
    }

    private void renderBrowse(class_332 ctx,int x,int y,int w,int mx,int my){
        // The preview takes the place of the list and hides the search field.
        if(previewCommunity!=null){searchField.method_1862(false);renderCommunity(ctx,x,y,w,mx,my);return;}
        ctx.method_51433(this.field_22793,"§6\uD83E\uDDED §f§lEXPLORER LES COMMUNAUTÉS",x,y,0xFFFFFFFF,false);
        searchField.method_1862(true);
        int checkX=x+160,checkY=y+23;
        boolean hovOpen=mx>=checkX&&mx<=checkX+90&&my>=checkY-3&&my<=checkY+12;
        ctx.method_51433(this.field_22793,(openOnly?"§a✔ ":"§7[ ] ")+(LanguageUtil.isEnglish()?"Open to All":"Ouvert à Tous"),checkX,checkY,hovOpen?0xFFFFFFFF:0xFFCBD5E1,false);
        // The list fills the panel below listY and leaves a 10 px bottom margin; py is the panel
        // top.
        int listY=y+42,listH=panelH-(listY-py)-10;
        ModernRenderer.drawRoundedRectWithBorder(ctx,x,listY,w,listH,8,0xFF0F172A,0x3038BDF8,1);
        // The loading text only replaces an empty list, so a list that is already shown stays
        // visible while loading.
        if(browsedCommunities.isEmpty()&&loading){ctx.method_25300(this.field_22793,LanguageUtil.isEnglish()?"§7Loading communities…":"§7Chargement des communautés…",x+w/2,listY+50,0xFFAAAAAA);return;}
        String query=searchField.method_1882().toLowerCase();
        // An empty query matches every name. The open filter compares the type with "OPEN"
        // ignoring case.
        List<CommunityData>filtered=browsedCommunities.stream().filter(c->c.name.toLowerCase().contains(query)).filter(c->!openOnly||"OPEN".equalsIgnoreCase(c.type)).collect(Collectors.toList());
        // Clamp the scroll offset to the scrollable range of the list
        int itemH=38,maxH=filtered.size()*itemH;if(browseScroll<0)browseScroll=0;if(maxH>listH-20){if(browseScroll>maxH-(listH-20))browseScroll=maxH-(listH-20);}else browseScroll=0;
        // Drawing is limited to the list's inner rectangle until the matching call after the loop.
        ctx.method_44379(x+2,listY+2,x+w-2,listY+listH-2);
        if(filtered.isEmpty())ctx.method_25300(this.field_22793,LanguageUtil.isEnglish()?"§7No community found.":"§7Aucune communauté trouvée.",x+w/2,listY+50,0xFFAAAAAA);
        int curY=listY+5-(int)browseScroll;
        for(CommunityData cd:filtered){
            // Hover also requires the pointer to be inside the list, so rows scrolled out of view
            // never highlight.
            boolean hov=mx>=x+5&&mx<=x+w-5&&my>=curY&&my<=curY+itemH-2&&my>=listY&&my<=listY+listH;
            int bgRow=hov?0xFF1E293B:0xFF131C2E,brdRow=hov?0xFF38BDF8:0x2538BDF8;
            ModernRenderer.drawRoundedRectWithBorder(ctx,x+5,curY,w-10,itemH-2,6,bgRow,brdRow,1);
            int bannerSize=30;
            // Banners are drawn only for rows that overlap the list.
            if(curY+itemH>listY&&curY<listY+listH){CommunityBannerRenderer.draw(ctx,cd.bannerData,x+10,curY+3,bannerSize,opaqueCommunityColor(cd));}
            ctx.method_51433(this.field_22793,"§f§l"+cd.name,x+10+bannerSize+8,curY+6,0xFFFFFFFF,false);
            ctx.method_51433(this.field_22793,(LanguageUtil.isEnglish()?"§7Level §e":"§7Niveau §e")+cd.level+" §8• §b"+cd.membersCount+" §7"+(LanguageUtil.isEnglish()?"members":"membres"),x+10+bannerSize+8,curY+18,0xFFAAAAAA,false);
            int btnY=curY+11;
            boolean hovVoir=mx>=x+w-122&&mx<=x+w-80&&my>=btnY-2&&my<=btnY+13;ModernRenderer.drawRoundedRectWithBorder(ctx,x+w-122,btnY-2,40,15,4,hovVoir?0xDD0284C7:0x800369A1,0xFF38BDF8,1);ctx.method_25300(this.field_22793,LanguageUtil.isEnglish()?"VIEW":"VOIR",x+w-102,btnY+2,0xFFFFFFFF);
            boolean hovJoin=mx>=x+w-76&&mx<=x+w-8&&my>=btnY-2&&my<=btnY+13;ModernRenderer.drawRoundedRectWithBorder(ctx,x+w-76,btnY-2,68,15,4,hovJoin?0xDD16A34A:0x8015803D,0xFF22C55E,1);ctx.method_25300(this.field_22793,LanguageUtil.isEnglish()?"JOIN":"REJOINDRE",x+w-42,btnY+2,0xFFFFFFFF);
            // The loop stops once rows are 40 px past the bottom; rows above the view are still
            // walked.
            curY+=itemH;if(curY>listY+listH+40)break;
        }
        ctx.method_44380();
        // The thumb size is the visible share of the content, at least 10 px. With listH 200 and
        // maxH 380, trackH is 196 and thumbH is 196*180/380 = 92. At scroll 100 of 200, the thumb
        // sits 52 px down the track.
        if(maxH>listH-20){int trackH=listH-4,thumbH=Math.max(10,(int)((double)trackH*(listH-20)/maxH)),thumbY=listY+2+(int)((trackH-thumbH)*(browseScroll/(maxH-(listH-20))));ctx.method_25294(x+w-3,listY+2,x+w-1,listY+listH-2,0x22FFFFFF);ctx.method_25294(x+w-3,thumbY,x+w-1,thumbY+thumbH,0xFFA855F7);}
    }
}
