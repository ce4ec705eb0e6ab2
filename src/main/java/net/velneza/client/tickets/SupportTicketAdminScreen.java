/*
 * An admin console for support tickets and ticket categories, opened through openDeferred only for
 * global administrators. It has two modes, switched by categoryMode: a paged, filterable ticket
 * list with a detail thread and reply dock, and a category list with an edit form. Data arrives
 * asynchronously through SupportTicketClient callbacks that overwrite the screen's fields, and the
 * realtime listener reloads the current mode. Custom controls work in immediate mode: the mouse
 * handler records one pending click, and during rendering the first button, pill or row whose
 * rectangle holds that point consumes it and runs its action. Text widgets are created in
 * method_25426, and updateWidgetVisibility must follow every change to mode or selection.
 */
package net.velneza.client.tickets;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import net.velneza.client.permissions.ClientAdminPermissions;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_3532;
import net.minecraft.class_437;
import net.minecraft.class_5481;
import net.minecraft.class_7529;

public final class SupportTicketAdminScreen extends class_437 {
    /**
     * Shared by all openDeferred calls. Each call takes the next id, and a delayed task goes ahead
     * only if its id is still the latest. For example, two calls within 100 ms get ids 1 and 2,
     * and task 1 sees 2 and returns.
     */
    private static final AtomicLong OPEN_REQUEST_SEQUENCE = new AtomicLong();
    /**
     * Palette values are packed colour ints passed straight to the drawing calls; PURPLE and
     * BORDER_ACTIVE hold the same value.
     */
    private static final int BG=-234484712, PANEL=-15919320, CARD=-15589322, CARD_HOVER=-15127480;
    private static final int CARD_ACTIVE=-14410427, BORDER=-14139554, BORDER_ACTIVE=-5796870;
    private static final int CYAN=-13058568, GOLD=-680437, GREEN=-15681151, RED=-1096636, PURPLE=-5796870;
    private static final int TEXT=-920071, MUTED=-7035976, SUBTLE=-10193781;
    /**
     * Both arrays start empty, so frames drawn before the first response iterate nothing.
     */
    private JsonArray tickets=new JsonArray(), categories=new JsonArray();
    /**
     * selected first holds the clicked list row, then the full ticket from adminDetail;
     * editingCategory is a working copy that the form fields are flushed into before saving.
     */
    private JsonObject selected, summary=new JsonObject(), editingCategory;
    /**
     * filter always holds one of the five pill values, and closeReason one of the four values
     * cycled by cycleCloseReason.
     */
    private String filter="ACTIVE", categoryFilter="", notice="", closeReason="RESOLVED";
    /**
     * page is 1-based; pages is clamped to at least 1 when a list response arrives.
     */
    private int page=1, pages=1;
    private boolean loading, categoryMode, mineOnly, noteInternal, notifications=true, noticeError;
    private class_342 search, catSlug, catFr, catEn, catAliases, catColor, catDescFr, catDescEn;
    private class_7529 note;
    /**
     * Debounce deadline for the search box, in epoch milliseconds; 0 means no search is pending.
     */
    private long searchDue;
    /**
     * Position of the last left click, valid only while clickPending is true; clicked() or the end
     * of method_25394 clears it.
     */
    private double lastClickX, lastClickY;
    private boolean clickPending;
    
    /**
     * Each scroll area keeps a target, set by the wheel, and a current value eased toward it. The
     * content heights are measured while drawing and bound the next wheel event.
     */
    private float listScroll=0f, targetListScroll=0f;
    private int listContentHeight=0;
    private float detailScroll=0f, targetDetailScroll=0f;
    private int detailContentHeight=0;
    private float catListScroll=0f, targetCatListScroll=0f;
    private int catListContentHeight=0;

    /**
     * The event text is ignored; any event reloads the summary plus whichever list the current
     * mode shows. It is added in method_25426 and removed in method_25432.
     */
    private final Consumer<String> realtime=event->{ loadSummary(); if(categoryMode) loadCategories(); else loadTickets(); };

    public SupportTicketAdminScreen() { super(class_2561.method_43470("VelneZa Support Tickets")); }

    /**
     * Opens the screen 100 ms after the call, and only if the screen that was current at call
     * time, or no screen, is still current then.
     */
    public static void openDeferred() {
        class_310 client=class_310.method_1551();
        if (client==null) return;
        class_437 sourceScreen=client.field_1755;
        long requestId=OPEN_REQUEST_SEQUENCE.incrementAndGet();
        // The delay runs on a pool thread; client.execute hands the body back to the client so the
        // permission check and screen change happen there.
        CompletableFuture.delayedExecutor(100, TimeUnit.MILLISECONDS).execute(()->client.execute(()->{
            // Gives up when a newer request superseded this one, or when either client reference
            // checked here is null.
            if (requestId!=OPEN_REQUEST_SEQUENCE.get()
                    || client.field_1724==null || client.method_1562()==null) return;
            boolean globalAdmin=ClientAdminPermissions.canGlobalAdmin();
            // A non-admin gets a localized refusal through field_1724 and the screen is not
            // opened.
            if (!globalAdmin) {
                client.field_1724.method_7353(class_2561.method_43470(LanguageUtil.isEnglish()
                    ?"§cThis menu is restricted to global administrators with an active admin session."
                    :"§cCe menu est réservé aux administrateurs globaux possédant une session admin active."), false);
                return;
            }
            class_437 current=client.field_1755;
            // Prevents stacking a second instance on top of an already open one.
            if (current instanceof SupportTicketAdminScreen) return;
            // playerAvailable is passed as true because the null check above already returned
            // otherwise; a screen opened by the user during the delay blocks the open.
            if (shouldOpen(true, globalAdmin, current==null, current==sourceScreen))
                client.method_1507(new SupportTicketAdminScreen());
        }));
    }

    /**
     * Pure decision kept apart from client state. For example globalAdmin true, currentEmpty false
     * and sourceStillCurrent false yields false.
     */
    static boolean shouldOpen(boolean playerAvailable, boolean globalAdmin,
                              boolean currentEmpty, boolean sourceStillCurrent) {
        return playerAvailable && globalAdmin && (currentEmpty || sourceStillCurrent);
    }

    private boolean en() { return LanguageUtil.isEnglish(); }
    private String tr(String fr,String english){ return en()?english:fr; }

    /**
     * Re-checks the permission because the screen can be built without openDeferred. The panel is
     * the window minus 16, capped at 960 by 600, and it is compact below 680 wide. For a 700-wide
     * window, pw is 684, not compact, and listW is 684/2-10 = 332.
     */
    @Override protected void method_25426() {
        if (!ClientAdminPermissions.canGlobalAdmin()) { method_25419(); return; }
        int pw=Math.min(960, field_22789-16), ph=Math.min(600, field_22790-16);
        int x=(field_22789-pw)/2, y=(field_22790-ph)/2;
        boolean compact=pw<680;
        int listW=compact?pw-24:pw/2-10;
        search=new class_342(field_22793,x+12,y+46,listW-30,20,class_2561.method_43470(tr("Rechercher","Search")));
        // The search is capped at 100 chars. Every edit pushes searchDue 350 ms ahead, so
        // continuous typing keeps postponing the request until method_25393 sees the deadline
        // pass.
        search.method_1880(100); search.method_47404(class_2561.method_43470(tr("🔍 Pseudo, UUID, ticket ou message…","🔍 Player, UUID, ticket or message…"))); search.method_1863(value->searchDue=System.currentTimeMillis()+350); method_37063(search);
        int dockW=compact?pw-32:pw-listW-36, dockX=compact?x+16:x+listW+24;
        // The note editor sits 88 px above the panel bottom, inside the 108 px dock that
        // renderTicketDetail draws for open tickets.
        note=new class_7529(field_22793,dockX,y+ph-88,dockW,46,class_2561.method_43470(tr("Réponse ou note interne…","Reply or internal note…")),class_2561.method_43470("Note"));
        note.method_44402(1000); method_37063(note);
        int fx=x+listW+18,fw=pw-listW-36;
        // Category fields are stacked 32 px apart from y+90 to y+282. Their y never changes after
        // this, while updateWidgetVisibility moves x and width. The colour field is 110 wide with
        // room for a 7-char "#RRGGBB" value.
        catSlug=field(fx,y+90,fw,"slug",40); catFr=field(fx,y+122,fw,"Nom FR",80); catEn=field(fx,y+154,fw,"Name EN",80); catAliases=field(fx,y+186,fw,tr("Alias séparés par virgules","Comma-separated aliases"),500); catColor=field(fx,y+218,110,"#38BDF8",7); catDescFr=field(fx,y+250,fw,"Description FR",300); catDescEn=field(fx,y+282,fw,"Description EN",300);
        SupportTicketClient.addListener(realtime);
        // Must run before the loads so the freshly built widgets start hidden or shown to match
        // the mode and selection.
        updateWidgetVisibility();
        // The three requests are independent; each callback fills only its own fields.
        loadSummary(); loadCategories(); loadTickets();
    }
    
    /**
     * The hint doubles as message and placeholder, max is passed as the length cap, and the box is
     * registered as a child so it receives input and is drawn by super.method_25394.
     */
    private class_342 field(int x,int y,int w,String hint,int max){class_342 b=new class_342(field_22793,x,y,w,20,class_2561.method_43470(hint));b.method_47404(class_2561.method_43470(hint));b.method_1880(max);method_37063(b);return b;}

    /**
     * Repeats the layout arithmetic from method_25426 and the render methods; a change to one copy
     * must be mirrored in the others or widgets drift from the drawn panels.
     */
    private void updateWidgetVisibility() {
        // Guards calls made before method_25426 has created the widgets.
        if (search == null) return;
        int pw=Math.min(960, field_22789-16), ph=Math.min(600, field_22790-16);
        int x=(field_22789-pw)/2, y=(field_22790-ph)/2;
        boolean compact=pw<680;
        int listW=compact?pw-24:pw/2-10;
        // In compact mode an open ticket takes the whole panel, so the search box is hidden and
        // the back button is drawn in its place.
        search.field_22764 = !categoryMode && (!compact || selected == null);
        search.method_46421(x+12); 
        search.method_46419(y+46); 
        search.method_25358(listW-30);
        // Replies can only be written to an open or in-progress ticket, so the editor is hidden
        // for CLOSED and when nothing is selected.
        boolean canNote = !categoryMode && selected != null && !"CLOSED".equals(s(selected,"status"));
        note.field_22764 = canNote;
        if (compact) { note.method_46421(x+16); note.method_46419(y+ph-88); note.method_25358(pw-32); }
        else { note.method_46421(x+listW+20); note.method_46419(y+ph-88); note.method_25358(pw-listW-38); }
        
        // List.of rejects nulls; all seven fields are created in method_25426 together with
        // search, which the early return checks.
        List<class_342> fields = List.of(catSlug, catFr, catEn, catAliases, catColor, catDescFr, catDescEn);
        boolean showCatFields = categoryMode && editingCategory != null;
        for (class_342 f : fields) f.field_22764 = showCatFields;
        // Only x and width are repositioned; the fields keep the y set at creation.
        if (showCatFields) {
            int fx=compact?x+16:x+listW+20, fw=compact?pw-32:pw-listW-38;
            for (class_342 f : fields) {
                f.method_46421(fx); f.method_25358(f == catColor ? 110 : fw);
            }
        }
    }
    
    /**
     * The notifications flag becomes false unless the key is present and true.
     */
    private void loadSummary(){SupportTicketClient.adminSummary(true,json->{summary=json;notifications=json.has("notifications_enabled")&&json.get("notifications_enabled").getAsBoolean();},this::error);}
    /**
     * Skipped in category mode. The loading flag shows the sync text until a response; success
     * replaces the rows, clamps pages to at least 1 and clears the notice, while failure clears
     * loading and shows the error.
     */
    private void loadTickets(){if(categoryMode)return;loading=true;SupportTicketClient.adminList(filter,search==null?"":search.method_1882(),categoryFilter,page,mineOnly,json->{tickets=SupportTicketClient.array(json,"tickets");pages=Math.max(1,SupportTicketClient.number(json,"pages"));loading=false;notice="";},err->{loading=false;error(err);});}
    private void loadCategories(){SupportTicketClient.adminCategories(json->{categories=SupportTicketClient.array(json,"categories");if(!categoryMode)SupportTicketClient.refreshCategories(null);},this::error);}
    /**
     * The list row is shown as selected at once, so highlight and note visibility update, and the
     * detail scroll is reset; the adminDetail response then replaces it with the full ticket and
     * its notes.
     */
    private void loadDetail(JsonObject row){selected=row;targetDetailScroll=0f; detailScroll=0f; updateWidgetVisibility();SupportTicketClient.adminDetail(s(row,"public_id"),json->{selected=json.getAsJsonObject("ticket"); updateWidgetVisibility();},this::error);}
    private void error(String code){notice=translate(code);noticeError=true;}

    /**
     * The debounced search restarts at page 1 with the list snapped to the top. Each scroll value
     * then moves 35% of its remaining distance and snaps within 0.5 px. For example, a jump from 0
     * to 100 goes 35, 57.75, 72.5, and so on.
     */
    @Override public void method_25393() {
        super.method_25393(); 
        if(searchDue>0&&System.currentTimeMillis()>=searchDue){searchDue=0;page=1;targetListScroll=0f;listScroll=0f;loadTickets();}
        listScroll += (targetListScroll - listScroll) * 0.35f;
        if (Math.abs(targetListScroll - listScroll) < 0.5f) listScroll = targetListScroll;
        detailScroll += (targetDetailScroll - detailScroll) * 0.35f;
        if (Math.abs(targetDetailScroll - detailScroll) < 0.5f) detailScroll = targetDetailScroll;
        catListScroll += (targetCatListScroll - catListScroll) * 0.35f;
        if (Math.abs(targetCatListScroll - catListScroll) < 0.5f) catListScroll = targetCatListScroll;
    }

    /**
     * Recomputes the layout to hit-test the wheel position against the list or detail area. Scroll
     * is clamped between 0 and content height minus visible height. For example, 20 tickets of 58
     * px with ph 600 gives listH 490 and a maximum of 1160-450 = 710.
     */
    @Override public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        int pw=Math.min(960, field_22789-16), ph=Math.min(600, field_22790-16);
        int x=(field_22789-pw)/2, y=(field_22790-ph)/2;
        boolean compact=pw<680;
        int listW=compact?pw-24:pw/2-10;
        int listX=x+10, listY=y+74, listH=ph-110;
        int rightX=listX+listW+10, rightW=pw-listW-30;
        
        if (categoryMode) {
            if (mouseX>=listX&&mouseX<=listX+listW && mouseY>=listY&&mouseY<=listY+listH) {
                int maxScroll = Math.max(0, catListContentHeight - listH);
                // A positive wheel amount scrolls up, which is why it is subtracted; each notch
                // moves 28 px here, 34 px for tickets and 30 px for detail.
                targetCatListScroll = class_3532.method_15363(targetCatListScroll - (float) verticalAmount * 28f, 0f, maxScroll);
                return true;
            }
        } else {
            if (mouseX>=listX&&mouseX<=listX+listW && mouseY>=listY&&mouseY<=listY+listH) {
                int maxScroll = Math.max(0, listContentHeight - (listH - 40));
                targetListScroll = class_3532.method_15363(targetListScroll - (float) verticalAmount * 34f, 0f, maxScroll);
                return true;
            }
            int detailY=y+74, detailH=ph-195;
            if (!compact && mouseX>=rightX&&mouseX<=rightX+rightW && mouseY>=detailY&&mouseY<=detailY+detailH) {
                int maxScroll = Math.max(0, detailContentHeight - detailH);
                targetDetailScroll = class_3532.method_15363(targetDetailScroll - (float) verticalAmount * 30f, 0f, maxScroll);
                return true;
            }
            // In compact mode with a ticket open, the detail fills the panel, so most of its
            // height scrolls the detail.
            if (compact && selected != null && mouseX>=x+10&&mouseX<=x+pw-10 && mouseY>=y+90&&mouseY<=y+ph-150) {
                int maxScroll = Math.max(0, detailContentHeight - (ph - 240));
                targetDetailScroll = class_3532.method_15363(targetDetailScroll - (float) verticalAmount * 30f, 0f, maxScroll);
                return true;
            }
        }
        // Anything not handled above goes to the widgets.
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    /**
     * Draws a full-window dim, the panel, a header with counters and buttons, then the active mode
     * and the notice. Because buttons act while drawing, a click can change state partway through
     * this frame.
     */
    @Override public void method_25394(class_332 ctx,int mx,int my,float delta) {
        ctx.method_51452(); ctx.method_25294(0, 0, field_22789, field_22790, -1476196590);
        int pw=Math.min(960, field_22789-16), ph=Math.min(600, field_22790-16), x=(field_22789-pw)/2, y=(field_22790-ph)/2;
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, pw, ph, 12, BG, BORDER_ACTIVE, 1);
        ModernRenderer.drawVerticalGradient(ctx, x+1, y+1, pw-2, 40, 10, -15325888, -15985114);
        ctx.method_25294(x+1, y+41, x+pw-1, y+42, 1077460472);

        ctx.method_25303(field_22793, "§d§l🎫 " + tr("SUPPORT VELNEZA","VELNEZA SUPPORT"), x+14, y+15, TEXT);
        // Pills go left to right; each advance is text width plus 22 while the pill itself is text
        // width plus 14, leaving an 8 px gap.
        int kpiX = x + 185;
        int openCnt = n(summary,"open_count");
        int inProgCnt = n(summary,"in_progress_count");
        int unseenCnt = n(summary,"unseen_count");
        kpiPill(ctx, field_22793, kpiX, y+10, openCnt + " " + tr("ouverts","open"), CYAN, 620922055);
        kpiX += field_22793.method_1727(openCnt + " " + tr("ouverts","open")) + 22;
        kpiPill(ctx, field_22793, kpiX, y+10, inProgCnt + " " + tr("en cours","in progress"), -278748, 635008774);
        kpiX += field_22793.method_1727(inProgCnt + " " + tr("en cours","in progress")) + 22;
        kpiPill(ctx, field_22793, kpiX, y+10, unseenCnt + " " + tr("non vus","unseen"), -298619, 635510088);

        button(ctx, x+pw-240, y+9, 96, 22, notifications?"§a🔔 ON":"§c🔕 OFF", mx, my, this::toggleNotifications);
        // Switching mode drops the ticket selection and the category working copy, then loads the
        // list for the new mode.
        button(ctx, x+pw-138, y+9, 92, 22, categoryMode?"§b🎫 Tickets":"§d⚙ "+tr("Catégories","Categories"), mx, my, () -> { categoryMode=!categoryMode; selected=null; editingCategory=null; updateWidgetVisibility(); if(categoryMode) loadCategories(); else loadTickets(); });
        button(ctx, x+pw-40, y+9, 28, 22, "§c✕", mx, my, this::method_25419);
        ctx.method_25294(x+8, y+42, x+pw-8, y+43, 624475640);

        if (categoryMode) renderCategories(ctx, x, y, pw, ph, mx, my);
        else renderTickets(ctx, x, y, pw, ph, mx, my);

        if (!notice.isBlank()) {
            int notCol = noticeError ? -32640 : GREEN;
            // The notice is trimmed to the panel width minus 200 so it stays clear of the
            // lower-right controls.
            ctx.method_25303(field_22793, (noticeError?"§c⚠ ":"§a✓ ")+field_22793.method_27523(notice, pw-200), x+16, y+ph-16, notCol);
        }
        // Widgets are drawn after the custom content so they sit on top. Clearing clickPending
        // stops a click that hit no control from firing on a later frame.
        ctx.method_51452(); super.method_25394(ctx, mx, my, delta); clickPending=false;
    }
    
    private void renderTickets(class_332 ctx, int x, int y, int pw, int ph, int mx, int my) {
        boolean compact=pw<680;
        int listW=compact?pw-24:pw/2-10;
        int listX=x+12, listY=y+74, listH=ph-108;
        
        // The compact detail view replaces the list; its back button occupies the hidden search
        // box's slot.
        if (compact && selected != null) {
            button(ctx, x+12, y+46, 88, 22, tr("‹ Liste","‹ List"), mx, my, () -> { selected=null; updateWidgetVisibility(); });
            renderTicketDetail(ctx, x+12, y+74, pw-24, ph-92, mx, my);
            return;
        }

        // Sits in the 30 px the search box leaves free at the end of the row.
        int filterBtnX = listX + listW - 26;
        button(ctx, filterBtnX, y+46, 26, 20, "⟳", mx, my, () -> { loadTickets(); loadSummary(); });

        int pillX = listX, pillY = y+70;
        String[] filters = {"ACTIVE", "OPEN", "IN_PROGRESS", "CLOSED", "ALL"};
        for (String f : filters) {
            boolean active = f.equals(filter);
            String label = localizedFilterName(f);
            int tw = field_22793.method_1727(label) + 12;
            // A filter change returns to page 1 and snaps the list to the top.
            filterPill(ctx, pillX, pillY, tw, 18, label, active, mx, my, () -> { filter=f; page=1; targetListScroll=0f; listScroll=0f; loadTickets(); });
            pillX += tw + 4;
        }
        
        int mineW = 86;
        filterPill(ctx, listX + listW - mineW, pillY, mineW, 18, mineOnly?"★ "+tr("Mes tickets","Mine"):tr("Tous admins","All"), mineOnly, mx, my, () -> { mineOnly=!mineOnly; page=1; targetListScroll=0f; listScroll=0f; loadTickets(); });

        int viewportY = pillY + 24;
        int viewportH = listH - 42;
        // Row drawing between this and method_44380 is bracketed by the viewport rectangle.
        ctx.method_44379(listX, viewportY, listX + listW, viewportY + viewportH);
        int rowH = 58;
        int startY = viewportY - (int) listScroll;
        // Measured on each frame; the wheel handler and scrollbar read it as the scroll bound.
        listContentHeight = tickets.size() * rowH;
        
        if (loading) {
            ctx.method_51433(field_22793, "§7"+tr("Synchronisation des tickets…","Synchronizing tickets…"), listX + 8, viewportY + 12, TEXT, false);
        } else if (tickets.isEmpty()) {
            ctx.method_25300(field_22793, tr("Aucun ticket dans cette catégorie","No tickets in this view"), listX + listW/2, viewportY + 30, MUTED);
        }
        
        for (int i=0; i<tickets.size(); i++) {
            JsonObject row=tickets.get(i).getAsJsonObject();
            int ry = startY + i * rowH;
            // Rows outside the viewport are skipped, so hidden rows are neither drawn nor
            // clickable.
            if (ry + rowH < viewportY || ry > viewportY + viewportH) continue;
            
            // Matches by ticket_id, so the highlight stays on the row after selected is swapped
            // for the detail response.
            boolean active=selected!=null&&s(row,"ticket_id").equals(s(selected,"ticket_id"));
            // Hover also requires the pointer inside the viewport, so a row partly scrolled out
            // does not light up from outside.
            boolean hover=mx>=listX&&mx<=listX+listW-8&&my>=viewportY&&my<=viewportY+viewportH&&my>=ry&&my<=ry+rowH-4;
            
            int cardBg = active ? CARD_ACTIVE : (hover ? CARD_HOVER : CARD);
            int cardBorder = active ? BORDER_ACTIVE : (hover ? CYAN : BORDER);
            ModernRenderer.drawRoundedRectWithBorder(ctx, listX, ry, listW-8, rowH-4, 6, cardBg, cardBorder, 1);
            if (active) {
                ctx.method_25294(listX+1, ry+3, listX+4, ry+rowH-7, BORDER_ACTIVE);
            }
            
            String state=s(row,"status");
            // Any status other than CLOSED or IN_PROGRESS is coloured as open.
            int stateColor= "CLOSED".equals(state) ? GREEN : ("IN_PROGRESS".equals(state) ? GOLD : CYAN);
            String stateLabel = localizedStatus(state);
            
            ctx.method_51433(field_22793, "§e§l#" + cut(s(row,"public_id"), 16), listX + 10, ry + 6, TEXT, false);
            int stw = field_22793.method_1727(stateLabel) + 10;
            chipBadge(ctx, field_22793, listX + listW - stw - 14, ry + 5, stw, 13, stateLabel, stateColor);
            
            String catName = en() ? s(row,"category_name_en") : s(row,"category_name_fr");
            ctx.method_51433(field_22793, "§b@" + cut(s(row,"player_name"), 14) + " §7· §f" + cut(catName, 18), listX + 10, ry + 20, MUTED, false);
            ctx.method_51433(field_22793, "§7" + cut(s(row,"message"), 54), listX + 10, ry + 34, SUBTLE, false);
            
            // The extra bounds test stops clicks on the clipped part of a row from selecting it.
            if (clicked(listX, ry, listW - 8, rowH - 4) && my >= viewportY && my <= viewportY + viewportH) {
                loadDetail(row);
            }
        }
        ctx.method_44380();
        renderScrollbar(ctx, listX + listW - 5, viewportY, 4, viewportH, listScroll, listContentHeight);
        
        int pagY = y + ph - 28;
        // Paging resets only the target scroll, so the list eases back to the top instead of
        // snapping as a filter change does. Both arrows are no-ops at their ends.
        button(ctx, listX, pagY, 42, 18, "‹", mx, my, () -> { if(page>1) { page--; targetListScroll = 0f; loadTickets(); } });
        ctx.method_25300(field_22793, "§7" + page + " / " + pages, listX + 64, pagY + 5, MUTED);
        button(ctx, listX+86, pagY, 42, 18, "›", mx, my, () -> { if(page<pages) { page++; targetListScroll = 0f; loadTickets(); } });
        
        if (!compact) {
            int rightX = listX + listW + 10;
            int rightW = pw - listW - 30;
            renderTicketDetail(ctx, rightX, y+46, rightW, ph-58, mx, my);
        }
    }

    /**
     * Lays the thread out top to bottom with a running currY, so content height is known only
     * after everything is drawn.
     */
    private void renderTicketDetail(class_332 ctx,int x,int y,int w,int h,int mx,int my) {
        if(selected==null){
            ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, h, 8, PANEL, BORDER, 1);
            ctx.method_25300(field_22793,"§7💬 "+tr("Sélectionnez un ticket pour afficher le fil et répondre","Select a ticket to view thread and respond"),x+w/2,y+h/2-6,MUTED);
            return;
        }
        
        boolean isClosed = "CLOSED".equals(s(selected,"status"));
        // A closed ticket gets a 36 px dock with just a message; open tickets need 108 px for the
        // action rows and the note editor.
        int dockH = isClosed ? 36 : 108;
        int viewportH = h - dockH - 12;
        
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, h, 8, PANEL, BORDER, 1);
        
        ctx.method_44379(x, y + 4, x + w, y + 4 + viewportH);
        
        // Content starts 8 px down and moves up by the current detail scroll.
        int currY = y + 8 - (int) detailScroll;
        
        // Ticket header info block
        ModernRenderer.drawRoundedRectWithBorder(ctx, x+8, currY, w-16, 48, 6, CARD, BORDER, 1);
        ctx.method_25303(field_22793, "§e§l" + s(selected,"public_id") + " §7· §b@" + s(selected,"player_name"), x+16, currY+8, TEXT);
        String cat = en() ? s(selected,"category_name_en") : s(selected,"category_name_fr");
        ctx.method_51433(field_22793, "§7" + tr("Catégorie : ","Category: ") + "§d" + cat + " §7· UUID: §f" + cut(s(selected,"player_uuid"), 18), x+16, currY+24, MUTED, false);
        
        String state=s(selected,"status");
        int stateColor= isClosed ? GREEN : ("IN_PROGRESS".equals(state) ? GOLD : CYAN);
        chipBadge(ctx, field_22793, x+w-100, currY+8, 86, 14, localizedStatus(state), stateColor);
        currY += 56;
        
        // Initial message card
        List<class_5481> initialMsg = field_22793.method_1728(class_2561.method_43470("§f" + s(selected,"message")), w - 40);
        // 22 px of header and padding plus 11 px per wrapped line; three lines give 55.
        int msgBoxH = 22 + initialMsg.size() * 11;
        ModernRenderer.drawRoundedRectWithBorder(ctx, x+8, currY, w-16, msgBoxH, 6, CARD, 1077460472, 1);
        ctx.method_25294(x+9, currY+2, x+12, currY+msgBoxH-2, CYAN);
        ctx.method_25303(field_22793, "§b💬 " + tr("Message du Joueur","Player's Initial Message"), x+18, currY+6, CYAN);
        int lineY = currY + 18;
        for (var line : initialMsg) {
            ctx.method_51430(field_22793, line, x+18, lineY, TEXT, false); lineY += 11;
        }
        currY += msgBoxH + 10;
        
        // Notes timeline
        ctx.method_25303(field_22793, "§a📜 " + tr("CHRONOLOGIE DES ÉCHANGES","TIMELINE & NOTES"), x+12, currY, TEXT);
        currY += 14;
        
        JsonArray notes = SupportTicketClient.array(selected,"notes");
        if (notes.isEmpty()) {
            ctx.method_51433(field_22793, "§7" + tr("Aucune note pour le moment.","No notes yet."), x+16, currY+4, MUTED, false);
            currY += 22;
        } else {
            for (int i = 0; i < notes.size(); i++) {
                JsonObject noteRow = notes.get(i).getAsJsonObject();
                // Notes with INTERNAL_NOTE visibility get the purple style; every other visibility
                // is drawn as a reply to the player.
                boolean internal = "INTERNAL_NOTE".equals(s(noteRow,"visibility"));
                
                List<class_5481> noteLines = field_22793.method_1728(class_2561.method_43470("§f" + s(noteRow,"body")), w - 44);
                int noteBoxH = 20 + noteLines.size() * 11;
                
                int nBg = internal ? -14543304 : -15719364;
                int nBorder = internal ? -2136503302 : -2143765000;
                int nAccent = internal ? PURPLE : CYAN;
                
                ModernRenderer.drawRoundedRectWithBorder(ctx, x+10, currY, w-20, noteBoxH, 5, nBg, nBorder, 1);
                ctx.method_25294(x+11, currY+2, x+14, currY+noteBoxH-2, nAccent);
                
                String authorTag = (internal ? "§d🔒 " + tr("[NOTE INTERNE] ","[INTERNAL NOTE] ") : "§b💬 " + tr("[RÉPONSE] ","[REPLY] ")) + "§f" + s(noteRow,"author_name");
                ctx.method_51433(field_22793, authorTag, x+18, currY+5, TEXT, false);
                
                int nLineY = currY + 16;
                for (var nLine : noteLines) { ctx.method_51430(field_22793, nLine, x+18, nLineY, TEXT, false); nLineY += 11; }
                currY += noteBoxH + 6;
            }
        }
        
        if (isClosed) {
            ModernRenderer.drawRoundedRectWithBorder(ctx, x+10, currY, w-20, 24, 5, -16368854, GREEN, 1);
            ctx.method_25303(field_22793, "§a✓ " + tr("Ticket fermé : ","Closed: ") + s(selected,"close_reason"), x+18, currY+7, GREEN);
            currY += 30;
        }
        
        // Subtracting the scrolled origin cancels the scroll, so the height stays the same however
        // far the thread is scrolled.
        detailContentHeight = currY - (y + 8 - (int) detailScroll) + 12;
        ctx.method_44380();
        renderScrollbar(ctx, x + w - 5, y + 6, 4, viewportH, detailScroll, detailContentHeight);
        
        // The dock is drawn after the clip ends, so it stays fixed while the thread scrolls.
        int dockY = y + h - dockH - 4;
        ModernRenderer.drawRoundedRectWithBorder(ctx, x + 6, dockY, w - 12, dockH, 6, CARD, BORDER, 1);
        
        if (isClosed) {
            ctx.method_25300(field_22793, "§7🔒 " + tr("Ce ticket est clôturé.","This ticket is closed."), x + w/2, dockY + 12, MUTED);
        } else {
            int btnY = dockY + 6;
            // Take, send and close all pass the ticket's revision, so a change made by someone
            // else comes back as ticket_revision_conflict.
            button(ctx, x+12, btnY, 86, 18, tr("✋ Prendre","✋ Take"), mx, my, this::takeSelected);
            button(ctx, x+104, btnY, 126, 18, noteInternal?"§d🔒 "+tr("Note Interne","Internal Note"):"§b💬 "+tr("Réponse Joueur","Player Reply"), mx, my, () -> noteInternal=!noteInternal);
            button(ctx, x+w-100, btnY, 88, 18, "§a📨 "+tr("Envoyer","Send"), mx, my, this::addSelectedNote);
            
            int closeY = dockY + dockH - 24;
            ctx.method_51433(field_22793, "§7"+tr("Clôture :","Close:"), x+12, closeY + 5, MUTED, false);
            // The reason button shrinks with the panel but never exceeds 160 px.
            button(ctx, x+60, closeY, Math.min(160,w-180), 18, localizedCloseReason(), mx, my, this::cycleCloseReason);
            button(ctx, x+w-100, closeY, 88, 18, "§c✓ "+tr("Clôturer","Close"), mx, my, this::closeSelected);
        }
    }
    
    private void renderCategories(class_332 ctx,int x,int y,int pw,int ph,int mx,int my) {
        boolean compact=pw<680;
        int listW=compact?pw-24:pw/2-10;
        int listX=x+12, listY=y+50, listH=ph-68;
        
        // In compact mode the editor replaces the list, just as the ticket detail does.
        if (compact && editingCategory != null) {
            renderCategoryEditor(ctx, x+12, y+46, pw-24, ph-58, mx, my);
            return;
        }
        
        button(ctx, listX, listY, 110, 20, "§a+ " + tr("Nouvelle","New Category"), mx, my, this::newCategory);
        
        int catViewportY = listY + 26;
        int catViewportH = listH - 30;
        ctx.method_44379(listX, catViewportY, listX + listW, catViewportY + catViewportH);
        int rowH = 44;
        int startY = catViewportY - (int) catListScroll;
        catListContentHeight = categories.size() * rowH;
        
        for (int i=0; i<categories.size(); i++) {
            JsonObject row=categories.get(i).getAsJsonObject();
            int ry=startY+i*rowH;
            if (ry+rowH<catViewportY||ry>catViewportY+catViewportH) continue;
            
            boolean active=editingCategory!=null&&s(row,"category_id").equals(s(editingCategory,"category_id"));
            boolean hover=mx>=listX&&mx<=listX+listW-8&&my>=catViewportY&&my<=catViewportY+catViewportH&&my>=ry&&my<=ry+rowH-4;
            
            int cardBg = active ? CARD_ACTIVE : (hover ? CARD_HOVER : CARD);
            // Archived rows get a red border unless they are the one being edited.
            int cardBorder = active ? BORDER_ACTIVE : (bool(row,"active") ? BORDER : RED);
            ModernRenderer.drawRoundedRectWithBorder(ctx, listX, ry, listW-8, rowH-4, 6, cardBg, cardBorder, 1);
            
            boolean isActive = bool(row,"active");
            ctx.method_51433(field_22793, (isActive?"§a● ":"§c○ ")+"§f§l"+cut(s(row, en()?"name_en":"name_fr"),22), listX+12, ry+7, TEXT, false);
            ctx.method_51433(field_22793, "§7"+s(row,"slug")+" §8· §b#"+n(row,"sort_order"), listX+12, ry+22, MUTED, false);
            
            // Selecting a row loads a copy of it into the form; the same viewport test as the
            // ticket list applies.
            if(clicked(listX, ry, listW-8, rowH-4)&&my>=catViewportY&&my<=catViewportY+catViewportH) editCategory(row);
        }
        ctx.method_44380();
        renderScrollbar(ctx, listX+listW-5, catViewportY, 4, catViewportH, catListScroll, catListContentHeight);
        
        if (!compact) {
            int rightX=listX+listW+10, rightW=pw-listW-30;
            renderCategoryEditor(ctx, rightX, y+50, rightW, ph-68, mx, my);
        }
    }
    
    private void renderCategoryEditor(class_332 ctx,int x,int y,int w,int h,int mx,int my){
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, h, 8, PANEL, BORDER, 1);
        if(editingCategory==null){
            ctx.method_25300(field_22793,"§7⚙ "+tr("Sélectionnez ou créez une catégorie à modifier","Select or create a category to edit"),x+w/2,y+h/2-6,MUTED);
            return;
        }
        ctx.method_25303(field_22793,"§d§l"+tr("CONFIGURATION DE LA CATÉGORIE","DYNAMIC CATEGORY CONFIG"),x+14,y+14,BORDER_ACTIVE);
        // The buttons start below the lowest text field, which the form placed at panel y+282.
        int actY = y+316; // offset positions below widgets
        boolean isActive=bool(editingCategory,"active");
        // Flipping active changes only the working copy; it reaches the server on the next save.
        button(ctx,x+14,actY,100,20,isActive?"§a● ACTIVE":"§c○ ARCHIVED",mx,my,()->editingCategory.addProperty("active",!isActive));
        // The arrows shift sort_order by 10 and save at once.
        button(ctx,x+120,actY,44,20,"↑",mx,my,()->moveCategory(-10));
        button(ctx,x+170,actY,44,20,"↓",mx,my,()->moveCategory(10));
        button(ctx,x+14,actY+30,w-28,22,"§a💾 "+tr("Enregistrer les modifications","Save Category"),mx,my,this::saveCategory);
        
        ctx.method_51433(field_22793,"§7"+tr("Les catégories archivées restent visibles sur l'historique.","Archived categories remain linked to historical tickets."),x+14,actY+62,SUBTLE,false);
    }
    
    private void takeSelected(){if(selected==null)return;SupportTicketClient.take(s(selected,"public_id"),n(selected,"revision"),this::updated,this::error);}
    /**
     * Blank notes are dropped locally. The editor is cleared only on success, so a failed send
     * keeps the text.
     */
    private void addSelectedNote(){if(selected==null||note.method_44405().trim().isBlank())return;SupportTicketClient.note(s(selected,"public_id"),n(selected,"revision"),note.method_44405(),noteInternal,json->{note.method_44400("");updated(json);},this::error);}
    /**
     * The note editor's current text goes along as the closing note; the server may reject it with
     * ticket_close_note_required.
     */
    private void closeSelected(){if(selected==null)return;SupportTicketClient.close(s(selected,"public_id"),n(selected,"revision"),closeReason,note.method_44405(),json->{note.method_44400("");updated(json);},this::error);}
    
    /**
     * Keeps the previous selection when the response has no ticket, then refreshes widgets, list
     * and counters.
     */
    private void updated(JsonObject json){
        selected=json.has("ticket") ? json.getAsJsonObject("ticket") : selected;
        notice = tr("Ticket actualisé avec succès.","Ticket updated successfully."); noticeError=false;
        updateWidgetVisibility(); loadTickets(); loadSummary();
    }
    
    private void toggleNotifications(){
        // Requests the opposite of the shown state, but the displayed flag comes from the
        // response.
        SupportTicketClient.setNotifications(!notifications,json->{notifications=json.has("notifications_enabled")&&json.get("notifications_enabled").getAsBoolean();notice=notifications?tr("Notifications activées.","Notifications enabled."):tr("Notifications désactivées.","Notifications disabled.");noticeError=false;},this::error);
    }
    
    /**
     * An unknown closeReason gives indexOf -1, and (-1+1)%4 = 0 restarts at RESOLVED;
     * OUT_OF_SCOPE_ACADEMY at index 3 also wraps to 0.
     */
    private void cycleCloseReason(){
        String[] values={"RESOLVED","DUPLICATE","REJECTED","OUT_OF_SCOPE_ACADEMY"};
        int index=Arrays.asList(values).indexOf(closeReason);
        closeReason=values[(index+1)%values.length];
        notice = tr("Motif sélectionné : ","Selected reason: ") + localizedCloseReason(); noticeError=false;
    }
    
    /**
     * An empty category_id makes saveCategory create rather than update. sort_order goes after the
     * list; with 4 categories it is 4*10+10 = 50.
     */
    private void newCategory(){editingCategory=new JsonObject();editingCategory.addProperty("category_id","");editingCategory.addProperty("revision",0);editingCategory.addProperty("active",true);editingCategory.addProperty("sort_order",categories.size()*10+10);populateCategory();updateWidgetVisibility();}
    /**
     * A deep copy keeps the list row unchanged until a save reloads the categories.
     */
    private void editCategory(JsonObject row){editingCategory=row.deepCopy();populateCategory();updateWidgetVisibility();}
    /**
     * A blank colour falls back to the default swatch; aliases are joined with ", ", and
     * non-primitive entries are skipped.
     */
    private void populateCategory(){catSlug.method_1852(s(editingCategory,"slug"));catFr.method_1852(s(editingCategory,"name_fr"));catEn.method_1852(s(editingCategory,"name_en"));catColor.method_1852(s(editingCategory,"color").isBlank()?"#38BDF8":s(editingCategory,"color"));catDescFr.method_1852(s(editingCategory,"description_fr"));catDescEn.method_1852(s(editingCategory,"description_en"));JsonArray aliases=SupportTicketClient.array(editingCategory,"aliases");List<String> values=new ArrayList<>();for(JsonElement alias:aliases)if(alias.isJsonPrimitive())values.add(alias.getAsString());catAliases.method_1852(String.join(", ",values));}
    /**
     * Aliases are split on commas, trimmed and stripped of blanks, so "a, ,b" becomes ["a","b"].
     */
    private void flushCategory(){editingCategory.addProperty("slug",catSlug.method_1882());editingCategory.addProperty("name_fr",catFr.method_1882());editingCategory.addProperty("name_en",catEn.method_1882());editingCategory.addProperty("color",catColor.method_1882());editingCategory.addProperty("description_fr",catDescFr.method_1882());editingCategory.addProperty("description_en",catDescEn.method_1882());JsonArray aliases=new JsonArray();for(String value:catAliases.method_1882().split(","))if(!value.trim().isBlank())aliases.add(value.trim());editingCategory.add("aliases",aliases);}
    /**
     * Flushes first so text edits made in the form are saved together with the new position.
     */
    private void moveCategory(int delta){flushCategory();editingCategory.addProperty("sort_order",n(editingCategory,"sort_order")+delta);saveCategory();}
    /**
     * category_id is removed from the body and used to choose create or update. The returned
     * category becomes the working copy, so a newly created one gains its id and later saves
     * update it.
     */
    private void saveCategory(){if(editingCategory==null)return;flushCategory();JsonObject body=editingCategory.deepCopy();String id=s(body,"category_id");body.remove("category_id");Consumer<JsonObject>done=json->{editingCategory=json.getAsJsonObject("category");notice=tr("Catégorie enregistrée.","Category saved.");noticeError=false;loadCategories();SupportTicketClient.refreshCategories(null);};if(id.isBlank())SupportTicketClient.createCategory(body,done,this::error);else SupportTicketClient.updateCategory(id,body,done,this::error);}
    
    /**
     * Draws and hit-tests in one pass; the label is trimmed to fit, and the action runs inside the
     * render call when the pending click lands here.
     */
    private void button(class_332 ctx,int x,int y,int w,int h,String label,int mx,int my,Runnable action){boolean hover=mx>=x&&mx<=x+w&&my>=y&&my<=y+h;ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, h, 5, hover?-14402724:-15457221, hover?CYAN:BORDER, 1);ctx.method_25300(field_22793,field_22793.method_27523(label,w-6),x+w/2,y+(h-8)/2,hover?TEXT:MUTED);if(clicked(x,y,w,h))action.run();}
    /**
     * Same behaviour as button, with a distinct style for the selected pill.
     */
    private void filterPill(class_332 ctx,int x,int y,int w,int h,String label,boolean active,int mx,int my,Runnable action){boolean hover=mx>=x&&mx<=x+w&&my>=y&&my<=y+h;int bg=active?-13554047:(hover?-14800581:-15788246);int border=active?BORDER_ACTIVE:(hover?CYAN:-13418155);ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, h, 4, bg, border, 1);ctx.method_25300(field_22793,label,x+w/2,y+(h-8)/2,active?TEXT:MUTED);if(clicked(x,y,w,h))action.run();}
    /**
     * The border keeps the text colour's low 24 bits and ANDs its top byte with 0x60; the pill is
     * text width plus 14 wide.
     */
    private void kpiPill(class_332 ctx,class_327 tr,int x,int y,String text,int fgColor,int bgColor){int tw=tr.method_1727(text)+14;ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, tw, 18, 4, bgColor, (fgColor&0x60ffffff), 1);ctx.method_25300(tr,text,x+tw/2,y+5,fgColor);}
    /**
     * The fill keeps the badge colour's low 24 bits and sets the top byte to 0x25.
     */
    private void chipBadge(class_332 ctx,class_327 tr,int x,int y,int w,int h,String text,int color){ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, h, 3, (color&0x00ffffff)|0x25000000, color, 1);ctx.method_25300(tr,text,x+w/2,y+(h-7)/2,color);}
    
    /**
     * Nothing is drawn when the content fits, which also keeps maxScroll above zero for the
     * division. For barH 200, content 800 and scroll 300, the thumb is 50 tall and sits 150*0.5 =
     * 75 px down.
     */
    private void renderScrollbar(class_332 ctx, int barX, int barY, int barW, int barH, float currentScroll, int contentH) {
        if (contentH <= barH) return;
        ctx.method_25294(barX, barY, barX + barW, barY + barH, 622733627);
        float ratio = (float) barH / (float) contentH;
        int thumbH = Math.max(16, (int) (barH * ratio));
        int maxScroll = contentH - barH;
        int thumbY = barY + (int) ((barH - thumbH) * (currentScroll / maxScroll));
        ModernRenderer.drawRoundedRect(ctx, barX, thumbY, barW, thumbH, barW / 2, -1875329544);
    }

    /**
     * Consumes the pending click, so only the first hit region tested in draw order reacts, even
     * where controls overlap.
     */
    private boolean clicked(int x,int y,int w,int h){if(clickPending&&lastClickX>=x&&lastClickX<=x+w&&lastClickY>=y&&lastClickY<=y+h){clickPending=false;return true;}return false;}
    /**
     * Widgets get the click first; a left click they ignore is stored for the next render pass and
     * reported as handled, while other buttons pass through.
     */
    @Override public boolean method_25402(double mx,double my,int button){if(super.method_25402(mx,my,button))return true;if(button==0){clickPending=true;lastClickX=mx;lastClickY=my;return true;}return false;}
    @Override public void method_25432(){SupportTicketClient.removeListener(realtime);super.method_25432();}
    /**
     * Left empty because method_25394 draws its own full-window dim.
     */
    @Override public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {}
    public boolean method_25421() { return false; }

    private String translate(String code) {
        // String.valueOf turns null into "null". Unknown codes are shown with underscores as
        // spaces, so "ticket_not_found" reads "ticket not found".
        return switch(String.valueOf(code)) {
            case "ticket_revision_conflict"->tr("Le ticket a changé, actualisez.","Ticket changed; refresh it.");
            case "ticket_close_note_required"->tr("Une note publique est requise pour fermer.","A public note is required to close.");
            case "ticket_note_too_short"->tr("La note est trop courte.","The note is too short.");
            case "ticket_category_slug_exists"->tr("Ce slug existe déjà.","This slug already exists.");
            default->String.valueOf(code).replace('_',' ');
        };
    }
    /**
     * Every value other than IN_PROGRESS and CLOSED, OPEN included, is labelled as open.
     */
    private String localizedStatus(String value){return switch(value){case "IN_PROGRESS"->tr("En cours","In progress");case "CLOSED"->tr("Fermé","Closed");default->tr("Ouvert","Open");};}
    private String localizedFilterName(String value) {
        return switch(value) { case "ACTIVE"->tr("Actifs","Active"); case "OPEN"->tr("Ouverts","Open"); case "IN_PROGRESS"->tr("En cours","In progress"); case "CLOSED"->tr("Fermés","Closed"); default->tr("Tous","All"); };
    }
    private String localizedCloseReason(){return switch(closeReason){case "DUPLICATE"->tr("Doublon","Duplicate");case "REJECTED"->tr("Rejeté","Rejected");case "OUT_OF_SCOPE_ACADEMY"->tr("Hors périmètre Academy","Academy out of scope");default->tr("Résolu","Resolved");};}
    private static String s(JsonObject o,String k){return SupportTicketClient.string(o,k);}
    private static int n(JsonObject o,String k){return SupportTicketClient.number(o,k);}
    /**
     * Returns false for a null object, a missing key, or a value getAsBoolean cannot read.
     */
    private static boolean bool(JsonObject o,String k){try{return o!=null&&o.has(k)&&o.get(k).getAsBoolean();}catch(Exception e){return false;}}
    /**
     * Keeps max-1 chars plus an ellipsis, so the result is at most max long; cut("abcdef",4) gives
     * "abc…" and null gives "".
     */
    private static String cut(String value,int max){if(value==null)return"";return value.length()>max?value.substring(0,max-1)+"…":value;}
}
