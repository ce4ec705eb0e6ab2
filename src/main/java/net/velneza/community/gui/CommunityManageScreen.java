/*
 * Client screen where a community manager browses and acts on one tab at a time: structures,
 * representative NPCs, placed displays, events, auction houses and unbound items. method_25426
 * rebuilds every button, the text field and the hover regions from the screen's fields, and it
 * runs again after each selection change or server reply, so state lives in fields rather than in
 * widgets. refresh, submit, upsertRepresentative and the open helpers send asynchronous requests
 * and return to the client thread through field_22787.execute. Each reply is dropped when its
 * captured token no longer equals generation. While pending is true, buttons are built inactive
 * and many actions return early. method_25394 draws the panel, header, quota pills, list card and
 * status line, then the tooltip of the first hover region under the mouse.
 */
package net.velneza.community.gui;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.velneza.VelneZaMod;
import net.velneza.arena.gui.ArenaCreateScreen;
import net.velneza.arena.gui.ArenaMasterDashboardScreen;
import net.velneza.arena.gui.ArenaQuestGraphScreen;
import net.velneza.auction.AuctionManageScreen;
import net.velneza.auction.AuctionManager;
import net.velneza.client.gui.LeagueAdminCreateEventScreen;
import net.velneza.client.gui.LeagueButton;
import net.velneza.client.gui.LeagueTournamentScreen;
import net.velneza.client.gui.LeagueUI;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.client.session.SessionManager;
import net.velneza.community.CommunityBoardOpener;
import net.velneza.community.CommunityManager;
import net.velneza.community.model.CommunityData;
import net.velneza.npc.NpcPlacementUtil;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_410;
import net.minecraft.class_437;
import net.minecraft.class_5250;

/**
 * Constructors only set fields; nothing is fetched until method_25426 runs. Closing always goes
 * through method_25419, which leads back to the community hub screen.
 */
public final class CommunityManageScreen extends class_437 {
    /**
     * community is null until a constructor supplies it or the context lookup in method_25426
     * fills it. snapshot holds the last management or NPC reply, and its "limits" object feeds the
     * quota pills. rows is the list currently shown. selected is one of its elements and is
     * compared by reference for highlighting and tooltips, which is why refresh picks it again
     * from each new array.
     */
    private CommunityData community; private final List<CommunityData> communities = new ArrayList<>(); private JsonObject snapshot = new JsonObject(); private JsonObject selected; private JsonArray rows = new JsonArray();
    /**
     * section is the tab key sent to the server. cursor is the paging cursor of the page being
     * fetched, and next is the last reply's next_cursor, blank when there is no further server
     * page. structure and structureName are the bound structure that placements carry. source,
     * kind and view are copied into equipment requests. status is the one-line message drawn above
     * the action bar.
     */
    private String section = "equipment", cursor = "", next = "", structure = "", structureName = "", source = "", kind = "coat_of_arms", view = "full", status = "";
    /**
     * offset is the index in rows of the first visible row. generation is incremented by every
     * request and by closing; callbacks compare it with the value they captured to ignore stale
     * replies.
     */
    private int offset, generation;
    /**
     * pending is true while a request started here is in flight. loaded records that the first
     * refresh has run, so later rebuilds do not fetch again. communitiesFetched limits the context
     * lookup to at most once per screen instance. content is created anew on each rebuild of the
     * equipment and unbound tabs and set to null on the others.
     */
    private boolean pending, loaded, communitiesFetched; private class_342 content;
    /**
     * Board text kept across rebuilds, because content is replaced each time method_25426 runs;
     * row clicks also load a row's text into it.
     */
    private String draftContent = "";
    /**
     * Computed in method_25426 from the window size and read again by method_25394, so drawing and
     * widgets stay aligned after a resize.
     */
    private int left, top, panelWidth, panelHeight, pageSize;
    /**
     * When true, only four tabs are offered and equipment rows are filtered to event, tournament
     * and auction kinds. The kind cycle is limited to event, tournament and auction, the arena
     * dashboard and graph are refused, and equipment requests carry management_scope=event.
     */
    private boolean eventScope;

    /**
     * Pairs a rectangle with a supplier that builds the tooltip only while the mouse is over it,
     * so tooltips such as the kind or view text show the field values at hover time, not at
     * registration.
     */
    private record HoverRegion(int x, int y, int w, int h, Supplier<List<class_2561>> tooltipSupplier) {}
    /**
     * Regions from method_25426 come first, then those added during method_25394 for the pills and
     * status line; when several contain the mouse, the earliest in this order wins.
     */
    private final List<HoverRegion> hoverRegions = new ArrayList<>();
    // Number of hover regions registered by init; regions past this index are added per frame while rendering
    private int initRegionCount;
    /**
     * Tooltip chosen for the current frame: reset at the start of each render, set by a hovered
     * info badge, then replaced by any matching hover region.
     */
    private List<class_2561> activeTooltip = null;

    /**
     * The title is built once here, in whichever language LanguageUtil reports at construction.
     */
    public CommunityManageScreen() { super(class_2561.method_43470(tr("Gestion communautaire", "Community management"))); }

    /**
     * Gives "" for null and otherwise removes the two listed code points; labels and tooltip lines
     * pass through it via tr, str and tip.
     */
    private static String sanitize(String s) { return s == null ? "" : s.replace("\uFE0F", "").replace("\uFE0E", ""); }
    /**
     * Picks English or French from LanguageUtil.isEnglish at call time, so the language is read
     * again on every rebuild and every tooltip build.
     */
    private static String tr(String fr, String en) { return sanitize(LanguageUtil.isEnglish() ? en : fr); }
    /**
     * Gives "" when the object is null, the key is absent or the value is JSON null; any other
     * value goes through getAsString, so a numeric value comes back as its text.
     */
    private static String str(JsonObject o, String k) { return o != null && o.has(k) && !o.get(k).isJsonNull() ? sanitize(o.get(k).getAsString()) : ""; }
    /**
     * The first line is the title in bold; the remaining lines are plain. Every line is sanitized.
     */
    private static List<class_2561> tip(String title, String... lines) {
        List<class_2561> list = new ArrayList<>();
        list.add(class_2561.method_43470(sanitize(title)).method_27694(s -> s.method_10982(true)));
        for (String l : lines) list.add(class_2561.method_43470(sanitize(l)));
        return list;
    }

    /**
     * Only appends; the list is cleared in method_25426 and cut back to initRegionCount at the
     * start of each frame.
     */
    private void registerTooltip(int x, int y, int w, int h, Supplier<List<class_2561>> supplier) {
        hoverRegions.add(new HoverRegion(x, y, w, h, supplier));
    }
    /**
     * Keeps the default equipment tab. Supplying a community here also makes method_25426 skip the
     * context lookup.
     */
    public CommunityManageScreen(CommunityData selectedCommunity) { this(); this.community = selectedCommunity; }
    /**
     * initialSection is used as-is as the tab key. A value matching none of the tab keys still
     * gets the unbound-items action bar, because that is the final else of the layout.
     */
    public CommunityManageScreen(CommunityData selectedCommunity, String initialSection) { this(selectedCommunity); this.section = initialSection; }
    /**
     * Adds the restricted event mode on top of the chosen tab.
     */
    public CommunityManageScreen(CommunityData selectedCommunity, String initialSection, boolean eventScope) { this(selectedCommunity, initialSection); this.eventScope = eventScope; }
    /**
     * Opens the equipment tab in event scope with kind and source preset, so a place request
     * carries them before any row is chosen.
     */
    public CommunityManageScreen(CommunityData selectedCommunity, String kind, String source) {
        this(selectedCommunity, "equipment", true); this.kind = kind; this.source = source;
    }

    /**
     * Rebuilds the widget set and hover regions from the fields; every state change calls it again
     * instead of editing widgets in place.
     */
    @Override protected void method_25426() {
        // The typed board text is saved before the widgets are reset; otherwise each rebuild would
        // lose what was typed.
        if (content != null) draftContent = content.method_1882(); method_37067(); hoverRegions.clear();
        // The panel is at most 740 by 410 and keeps an 8 pixel margin on smaller windows, and top
        // is never above 6. Example: an 800 by 600 window gives a 740 by 410 panel at left 30, top
        // 95.
        panelWidth = Math.min(740, field_22789-16); panelHeight = Math.min(410, field_22790-16); left=(field_22789-panelWidth)/2; top=Math.max(6,(field_22790-panelHeight)/2);
        // pageSize is how many 22 pixel rows fit in the list card after 42 pixels for its header
        // and pager, with a floor of 2. For a 410 pixel panel the card is 244 high, and
        // (244-42)/22 gives 9 rows.
        int listCardY = top+88; int listCardH = panelHeight-166; int rowH = 22; pageSize = Math.max(2,(listCardH-42)/rowH);
        // Runs at most once, only with a player present and only when no community was supplied. A
        // usable reply fills community, and the rebuild it triggers starts the first refresh.
        if (!communitiesFetched && field_22787.field_1724 != null && community == null) {
            // The captured token makes a reply that arrives after closing, or after a later
            // request, do nothing.
            communitiesFetched=true; int token=generation;
            CommunityManager.get().getApi().fetchActiveCommunityContext().whenComplete((value,error)->field_22787.execute(()->{
                // An error, a null reply or a reply without a community leaves community null, so
                // the list stays empty and no refresh runs.
                if(token!=generation || error!=null || value==null || !value.has("community") || value.get("community").isJsonNull()) return;
                JsonObject caps=value.has("capabilities")?value.getAsJsonObject("capabilities"):new JsonObject();
                // A missing or false manage capability closes the screen, which returns to the
                // hub.
                if(!caps.has("manage") || !caps.get("manage").getAsBoolean()){ method_25419(); return; }
                // The rebuild runs only if this screen is still the one in field_1755. Because
                // loaded is still false, the rebuild also calls refresh.
                community=new Gson().fromJson(value.getAsJsonObject("community"),CommunityData.class); if(field_22787.field_1755==this) method_25426();
            }));
        }
        // Reloads only the current tab; refresh does nothing while pending or while no community
        // is known.
        int refreshW = 84; button(left+panelWidth-refreshW-32, top+7, refreshW, 20, tr("🔄 Actualiser", "🔄 Refresh"), this::refresh, 2);
        registerTooltip(left+panelWidth-refreshW-32, top+7, refreshW, 20, () -> tip(tr("§b🔄 Actualiser les données", "§b🔄 Refresh Data"), tr("§7Recharge la liste des équipements, structures et quotas depuis le serveur.", "§7Reloads equipment list, structures and quotas from the server.")));
        // Goes through method_25419, which invalidates replies in flight before opening the hub.
        button(left+panelWidth-28, top+7, 20, 20, "✕", this::method_25419, 2);
        registerTooltip(left+panelWidth-28, top+7, 20, 20, () -> tip(tr("§c✕ Fermer", "§c✕ Close"), tr("§7Retourner au Hub de communauté.", "§7Return to the Community Hub.")));
        // Parallel arrays: sections[i] is the key sent to the server and labels[i] its caption, so
        // both must keep the same order and length.
        String[] sections = eventScope
                ? new String[]{"structures", "events", "auctions", "equipment"}
                : new String[]{"structures", "npcs", "equipment", "events", "auctions", "unplaced"};
        String[] labels = eventScope
                ? new String[]{tr("🏛 Structures", "🏛 Structures"), tr("🏆 Événements", "🏆 Events"), tr("⚖ Enchères", "⚖ Auctions"), tr("🛡 Affichages", "🛡 Displays")}
                : new String[]{tr("🏛 Structures","🏛 Structures"), tr("👤 PNJ","👤 NPCs"), tr("🛡 Blasons & Panneaux","🛡 Crests & Boards"), tr("🏆 Événements","🏆 Events"), tr("⚖ Enchères","⚖ Auctions"), tr("🔗 À rattacher","🔗 Unbound")};
        // Tabs share the panel width less 24 pixels of padding and 3 pixel gaps. With 740 pixels,
        // six tabs are each (716-15)/6 = 116 wide, and four tabs are each 176.
        int tabY = top + 61; int tabGap = 3; int tabW = (panelWidth - 24 - (sections.length - 1) * tabGap) / sections.length;
        for (int i = 0; i < sections.length; i++) {
            String target = sections[i];
            // The selected tab gets button variant 0, the others variant 2.
            boolean isSelectedTab = section.equals(target);
            int tx = left + 12 + i * (tabW + tabGap);
            // Ignored while a request is in flight. Otherwise the cursor, page offset and
            // selection are reset, so the new tab loads from its first page.
            button(tx, tabY, tabW, 22, labels[i], () -> {
                if (pending) return;
                section = target; cursor = ""; offset = 0; selected = null; refresh();
            }, isSelectedTab ? 0 : 2);
            String secId = target;
            registerTooltip(tx, tabY, tabW, 22, () -> sectionTooltip(secId));
        }
        // Only rows from offset up to offset+pageSize-1 get buttons. They are spaced rowH+1 apart,
        // leaving a one pixel gap between rows.
        int rowStartY = listCardY + 22; int listInnerW = panelWidth - 32;
        for (int i = offset; i < Math.min(rows.size(), offset + pageSize); i++) {
            JsonObject row = rows.get(i).getAsJsonObject(); String name = rowLabel(row);
            // Reference comparison: only the exact element object held in rows counts as selected.
            boolean isSel = selected == row;
            int ry = rowStartY + (i - offset) * (rowH + 1);
            // Color prefix and arrow mark the selected row inside the button's own label.
            String prefix = isSel ? "§b▶ §f§l" : "§7";
            button(left + 16, ry, listInnerW, rowH, prefix + name, () -> {
                // Clicking the structure that is already selected opens its dashboard. Any click
                // on a structure row binds it as the structure for later placements.
                boolean wasSel = selected == row; selected = row;
                if (section.equals("structures")) { structure = str(row, "id"); structureName = str(row, "name"); if (wasSel) { openSelected(); return; } }
                // Event and auction rows preset the kind and source_id that a later equipment
                // placement will send.
                if (section.equals("events")) { source = str(row, "id"); kind = "tournament"; }
                if (section.equals("auctions")) { source = str(row, "id"); kind = "auction"; }
                // Unbound rows copy their kind, their id as source and their name as text, which
                // the attach-and-place request then sends.
                if (section.equals("unplaced")) { kind = str(row, "kind"); source = str(row, "id"); draftContent = str(row, "name"); if (content != null) content.method_1852(draftContent); }
                // Equipment rows copy every field that mutate sends, so move, update and remove
                // act on this row's values.
                if (section.equals("equipment")) { kind = str(row, "kind"); source = str(row, "source_id"); structure = str(row, "structure_id"); draftContent = str(row, "content"); if (content != null) content.method_1852(draftContent); }
                // Rebuilds to show the highlight. The rebuild first copies the text field back
                // into draftContent, which is why the field itself was also set above.
                method_25426();
            }, isSel ? 0 : 2);
            JsonObject fRow = row;
            // The supplier reads section when hovered, not when registered.
            registerTooltip(left + 16, ry, listInnerW, rowH, () -> rowTooltip(fRow, section));
        }
        // The pager row sits 21 pixels above the bottom of the list card.
        int pagerY = listCardY + listCardH - 21; int pageBtnW = 76;
        // Clearing the cursor and refetching returns to the first server page.
        button(left+16,pagerY,pageBtnW,18, tr("◀ Début","◀ First"), () -> { if(pending) return; cursor=""; offset=0; refresh(); }, 2);
        registerTooltip(left+16,pagerY,pageBtnW,18, () -> tip(tr("§b◀ Revenir au début", "§b◀ Return to First"), tr("§7Retourne à la première page des éléments.", "§7Goes back to the first page.")));
        // Pages locally while more loaded rows remain and asks the server for the page at next
        // only once they are used up. Example: with 20 rows and pageSize 9, clicks move offset to
        // 9, then 18; the next click fetches from next if it is not blank, otherwise nothing
        // changes.
        button(left+panelWidth-16-pageBtnW,pagerY,pageBtnW,18, tr("Suite ▶","Next ▶"), () -> { if(pending) return; if(offset+pageSize<rows.size()){offset+=pageSize;method_25426();} else if(!next.isBlank()){cursor=next;offset=0;refresh();} }, 2);
        registerTooltip(left+panelWidth-16-pageBtnW,pagerY,pageBtnW,18, () -> tip(tr("§bSuite ▶ Page suivante", "§bNext ▶ Next Page"), tr("§7Affiche la page suivante des éléments enregistrés.", "§7Shows the next page of items.")));
        // The config row sits 70 pixels and the action bar 44 pixels above the panel bottom;
        // method_25394 repeats these offsets when it draws the info badges.
        int configY = top + panelHeight - 70; int actionY = top + panelHeight - 44;
        // Only equipment and unbound items take a kind and text, and the view cycle appears only
        // when the kind is tournament.
        boolean showConfigRow = section.equals("equipment") || section.equals("unplaced");
        boolean showTournamentView = showConfigRow && "tournament".equals(kind);
        if(showConfigRow) {
            int kindBtnW = 144;
            // The button shows the caption of the current kind.
            button(left+12,configY,kindBtnW,20, label(kind), () -> {
                String[] kinds = eventScope
                        ? new String[]{"event","tournament","auction"}
                        : new String[]{"coat_of_arms","general","shop","shop_public","job","public","event","tournament","market","auction","leaderboard_level","leaderboard_members","leaderboard_activity","leaderboard_xp"};
                // Advances to the next kind and wraps around. A kind missing from the list gives
                // indexOf -1 and moves to the first entry. Example in event scope: auction at
                // index 2 becomes (2+1)%3 = 0, event. The selection is cleared.
                int at=Arrays.asList(kinds).indexOf(kind); kind=kinds[(at+1)%kinds.length]; selected=null; method_25426(); 
            }, 2);
            registerTooltip(left+12,configY,kindBtnW,20, () -> kindTooltip(kind));
            int infoKindX = left+12+kindBtnW+4;
            // The small info badge drawn in method_25394 gets the same kind tooltip through this
            // region.
            registerTooltip(infoKindX, configY+3, 14, 14, () -> kindTooltip(kind));
            int textX = infoKindX+18;
            int textW;
            // With the view button present, the text field ends 6 pixels before the view info
            // badge; otherwise it runs to the panel's right padding.
            if(showTournamentView) {
                int viewBtnW = 104;
                int viewBtnX = left+panelWidth-12-viewBtnW;
                button(viewBtnX, configY, viewBtnW, 20, tr("Vue: ","View: ")+viewLabel(view), () -> { 
                    String[] views = {"full","score","bracket","losers"}; 
                    // Cycles full, score, bracket, losers and back to full; an unknown view also
                    // moves to full.
                    view = views[(Arrays.asList(views).indexOf(view) + 1) % views.length]; 
                    method_25426(); 
                }, 2); 
                // Both the view button and its badge show the tooltip of the current view.
                registerTooltip(viewBtnX, configY, viewBtnW, 20, () -> viewTooltip(view));
                int infoViewX = viewBtnX - 18;
                registerTooltip(infoViewX, configY+3, 14, 14, () -> viewTooltip(view));
                textW = infoViewX - textX - 6;
            } else textW = left+panelWidth-12-textX;
            // A new field is created on every rebuild, limited to 500 characters and filled from
            // draftContent, so typed text survives rebuilds; it is registered as a drawable,
            // focusable child.
            content = new class_342(this.field_22793, textX, configY, textW, 20, class_2561.method_43470(tr("Texte du panneau","Board text"))); content.method_1880(500); content.method_1852(draftContent); content.method_47404(class_2561.method_43470(tr("Texte ou message du panneau...","Board text or message..."))); this.method_37063(content);
            registerTooltip(textX, configY, textW, 20, () -> tip(tr("§e✏ Texte du Panneau", "§e✏ Board Text"), 
                tr("§7Saisissez le texte ou titre à afficher sur ce panneau (jusqu'à 500 caractères).", "§7Enter the message or title to display on this board (up to 500 characters)."),
                tr("§8• Cliquez sur 'Modifier le texte' pour enregistrer les modifications.", "§8• Click 'Update text' to apply changes.")));
        } else content=null;
        int actionGap = 4;
        if(section.equals("equipment")) {
            // Six equal buttons with 4 pixel gaps, (740-24-20)/6 = 116 pixels each on a full-size
            // panel.
            int actionW=(panelWidth-24-actionGap*5)/6;
            // Place needs a bound structure but no selection, and sends the player's position.
            button(left+12,actionY,actionW,22, tr("➕ Poser ici","➕ Place here"), () -> mutate("place"), 0);
            registerTooltip(left+12,actionY,actionW,22, () -> tip(tr("§a➕ Poser à votre position", "§a➕ Place at Current Position"), 
                tr("§7Pose le panneau ou blason sélectionné à vos coordonnées actuelles et selon votre orientation de regard.", "§7Places the selected board or crest at your player coordinates and yaw."),
                tr("§8• Nécessite qu'une structure soit préalablement liée.", "§8• Requires an active bound structure.")));
            // Move needs a selected equipment row and sends the player's current position and yaw.
            button(left+12+(actionW+actionGap),actionY,actionW,22, tr("📍 Déplacer ici","📍 Move here"), () -> mutate("move"), 2);
            registerTooltip(left+12+(actionW+actionGap),actionY,actionW,22, () -> tip(tr("§b📍 Déplacer vers vous", "§b📍 Move to You"), tr("§7Téléporte l'affichage sélectionné vers vos coordonnées actuelles.", "§7Teleports the selected display to your current player coordinates.")));
            // Update keeps the row's stored coordinates and sends the field's current text.
            button(left+12+2*(actionW+actionGap),actionY,actionW,22, tr("✏ Modifier texte","✏ Edit text"), () -> mutate("update"), 2);
            registerTooltip(left+12+2*(actionW+actionGap),actionY,actionW,22, () -> tip(tr("§e✏ Mettre à jour le texte", "§e✏ Update Text"), tr("§7Enregistre le texte du champ ci-dessus sur le panneau sélectionné sans modifier sa position.", "§7Saves the content from the text box above onto the selected display.")));
            // openSelected chooses the target screen from kind and section.
            button(left+12+3*(actionW+actionGap),actionY,actionW,22, tr("⚙ Gérer sélection","⚙ Manage"), this::openSelected, 2);
            registerTooltip(left+12+3*(actionW+actionGap),actionY,actionW,22, () -> tip(tr("§6⚙ Gérer la sélection", "§6⚙ Manage Selected"), tr("§7Ouvre le tableau d'annonces, la boutique ou le marché associé à cet équipement.", "§7Opens the bulletin board, shop, or market linked to this equipment.")));
            // Asks for confirmation first; the detail line depends on whether kind is one of the
            // general, job or public boards. With no selection the click does nothing.
            button(left+12+4*(actionW+actionGap),actionY,actionW,22, tr("🗑 Retirer","🗑 Remove"),() -> {
                if(selected != null && section.equals("equipment")) {
                    String detail = List.of("general","job","public").contains(kind) ? tr("Les annonces publiées sur ce panneau seront supprimées.","Posts published on this board will be deleted.") : tr("L'activité associée sera conservée.","The associated activity will be kept.");
                    // The confirm callback shows this screen again before mutating, so the
                    // removal's rebuild and status appear here.
                    field_22787.method_1507(new class_410(yes -> { field_22787.method_1507(this); if(yes) mutate("remove"); }, class_2561.method_43470(tr("Retirer le panneau ?","Remove the display?")), class_2561.method_43470(detail)));
                    return;
                }
            }, 1);
            registerTooltip(left+12+4*(actionW+actionGap),actionY,actionW,22, () -> tip(tr("§c🗑 Retirer l'affichage", "§c🗑 Remove Display"), tr("§7Démonte ce panneau physique du monde.", "§7Dismantles this physical display from the world."), tr("§c⚠ Les annonces publiées sur ce panneau seront supprimées !", "§c⚠ Announcements published on this board will be deleted!")));
            button(left+12+5*(actionW+actionGap),actionY,actionW,22, tr("← Retour","← Back"),this::method_25419, 2);
            registerTooltip(left+12+5*(actionW+actionGap),actionY,actionW,22, () -> tip(tr("§7← Retour", "§7← Back"), tr("§7Quitter le gestionnaire et revenir au Hub.", "§7Leave management and return to Hub.")));
        } else if(section.equals("npcs")) {
            // Five buttons, (740-24-16)/5 = 140 pixels each on a full-size panel.
            int actionW=(panelWidth-24-actionGap*4)/5;
            // Always targets the HUB kind, whatever row is selected.
            button(left+12,actionY,actionW,22, tr("👤 PNJ accueil ici","👤 Place lobby NPC"), this::upsertHubRepresentative, 0);
            registerTooltip(left+12,actionY,actionW,22, () -> tip(tr("§a👤 Placer le PNJ d'Accueil", "§a👤 Place Lobby NPC"), tr("§7Crée ou téléporte le PNJ d'accueil principal (HUB) de votre communauté à votre position.", "§7Spawns or teleports your primary lobby representative NPC at your current location.")));
            // Uses the selected row's npc_kind; upsertRepresentative reads its current revision
            // again before sending.
            button(left+12+(actionW+actionGap),actionY,actionW,22,tr("📍 Poser / déplacer","📍 Place / move"),this::upsertSelectedRepresentative, 2);
            registerTooltip(left+12+(actionW+actionGap),actionY,actionW,22, () -> tip(tr("§b📍 Poser ou déplacer le PNJ", "§b📍 Place or Move NPC"), tr("§7Met à jour les coordonnées du type de PNJ sélectionné dans la liste vers votre position.", "§7Updates the coordinates of the selected NPC type to your current location.")));
            // Asks for confirmation before the delete; does nothing without a selection.
            button(left+12+2*(actionW+actionGap),actionY,actionW,22,tr("🗑 Retirer PNJ","🗑 Remove NPC"),this::removeSelectedRepresentative, 1);
            registerTooltip(left+12+2*(actionW+actionGap),actionY,actionW,22, () -> tip(tr("§c🗑 Retirer le PNJ", "§c🗑 Remove NPC"), tr("§7Retire définitivement ce PNJ représentatif du monde.", "§7Permanently removes this representative NPC from the world.")));
            button(left+12+3*(actionW+actionGap),actionY,actionW,22,tr("🔄 Actualiser PNJ","🔄 Refresh NPCs"),this::refresh, 2);
            registerTooltip(left+12+3*(actionW+actionGap),actionY,actionW,22, () -> tip(tr("§b🔄 Actualiser les PNJ", "§b🔄 Refresh NPCs"), tr("§7Recharge la liste des PNJ placés et leurs coordonnées.", "§7Reloads the list of placed NPCs and their positions.")));
            button(left+12+4*(actionW+actionGap),actionY,actionW,22,tr("← Retour","← Back"),this::method_25419, 2);
            registerTooltip(left+12+4*(actionW+actionGap),actionY,actionW,22, () -> tip(tr("§7← Retour", "§7← Back"), tr("§7Quitter le gestionnaire et revenir au Hub.", "§7Leave management and return to Hub.")));
        } else if(section.equals("structures")) {
            // Four buttons, (740-24-12)/4 = 176 pixels each on a full-size panel.
            int actionW=(panelWidth-24-actionGap*3)/4;
            // Falls back to the first structure when none is selected.
            button(left+12,actionY,actionW,22, tr("⚙ Tableau de bord","⚙ Dashboard"), this::openSelected, 0);
            registerTooltip(left+12,actionY,actionW,22, () -> tip(tr("§6⚙ Tableau de Bord Arène", "§6⚙ Arena Dashboard"), tr("§7Ouvre l'éditeur complet de structure, zones, PNJ de combat et cinématiques.", "§7Opens the comprehensive structure, zones, trainer NPC and cinematic editor.")));
            // Same fallback as the dashboard, but opens the quest graph.
            button(left+12+(actionW+actionGap),actionY,actionW,22, tr("🕸 Ouvrir le Graph de la structure","🕸 Open Structure Graph"), this::openGraphSelected, 2);
            registerTooltip(left+12+(actionW+actionGap),actionY,actionW,22, () -> tip(tr("§b🕸 Ouvrir le Graph de la Structure", "§b🕸 Open Structure Quest Graph"), tr("§7Ouvre l'éditeur visuel 2D d'épreuves, de nœuds et d'étapes de quête pour cette structure.", "§7Opens the 2D visual editor for trials, nodes and quest steps for this structure.")));
            // Creating structures is offered only outside event scope; in event scope the same
            // slot holds a second refresh button.
            if(!eventScope) {
                button(left+12+2*(actionW+actionGap),actionY,actionW,22, tr("➕ Créer Structure","➕ Create Structure"), () -> {
                    if(community != null) {
                        // Passes an empty first argument, this screen as parent and the community
                        // id.
                        field_22787.method_1507(new ArenaCreateScreen("", this, community.id));
                    }
                }, 3);
                registerTooltip(left+12+2*(actionW+actionGap),actionY,actionW,22, () -> tip(tr("§a➕ Créer une Structure", "§a➕ Create Structure"), tr("§7Fonde une nouvelle arène ou un nouveau bâtiment communautaire.", "§7Establishes a new arena or community building.")));
            } else {
                button(left+12+2*(actionW+actionGap),actionY,actionW,22, tr("🔄 Actualiser","🔄 Refresh"), this::refresh, 2);
            }
            button(left+12+3*(actionW+actionGap),actionY,actionW,22, tr("← Retour","← Back"),this::method_25419, 2);
        } else if(section.equals("events")) {
            int actionW=(panelWidth-24-actionGap*4)/5;
            // Opens the event form with this screen as parent, no event and the community id; does
            // nothing until community is known.
            button(left+12,actionY,actionW,22, tr("📅 Proposer événement","📅 Propose event"), () -> { if(community != null) field_22787.method_1507(new LeagueAdminCreateEventScreen(this, null, community.id)); }, 0);
            registerTooltip(left+12,actionY,actionW,22, () -> tip(tr("§d📅 Proposer un Événement", "§d📅 Propose Event"), tr("§7Soumet une proposition de tournoi ou événement communautaire à l'équipe de modération.", "§7Submits a tournament or event proposal to the staff.")));
            // Opens the approvals screen for this community, passing the current scope.
            button(left+12+(actionW+actionGap),actionY,actionW,22, tr("📜 Validations","📜 Approvals"), () -> { if(community != null) field_22787.method_1507(new CommunityEventRelayScreen(community, eventScope)); }, 2);
            registerTooltip(left+12+(actionW+actionGap),actionY,actionW,22, () -> tip(tr("§b📜 Suivi des Validations", "§b📜 Approval Tracking"), tr("§7Consultez l'historique et le statut des validations d'événements relayés.", "§7Check history and status of relayed event validations.")));
            // Opens the tournament view for the selected row's id; with no selection the click
            // does nothing.
            button(left+12+2*(actionW+actionGap),actionY,actionW,22, tr("⚔ Tournoi","⚔ Tournament"), () -> { if(selected != null) field_22787.method_1507(new LeagueTournamentScreen(true, str(selected, "id"))); }, 2);
            registerTooltip(left+12+2*(actionW+actionGap),actionY,actionW,22, () -> tip(tr("§e⚔ Consulter le Tournoi", "§e⚔ View Tournament"), tr("§7Affiche l'arbre des combats et les matchs du tournoi sélectionné.", "§7Displays match brackets and combat tree for the selected tournament.")));
            // For events, openSelected fetches the managed event before opening the form.
            button(left+12+3*(actionW+actionGap),actionY,actionW,22, tr("⚙ Gérer sélection","⚙ Manage"), this::openSelected, 2);
            button(left+12+4*(actionW+actionGap),actionY,actionW,22, tr("← Retour","← Back"),this::method_25419, 2);
        } else if(section.equals("auctions")) {
            int actionW=(panelWidth-24-actionGap*3)/4;
            // PRIMARY and SECONDARY are the slot names sent to createCommunityAuction.
            button(left+12,actionY,actionW,22, tr("➕ Salle Principale","➕ Primary House"), () -> createHouse("PRIMARY"), 0);
            registerTooltip(left+12,actionY,actionW,22, () -> tip(tr("§a➕ Salle des Ventes Principale", "§a➕ Primary Auction House"), tr("§7Crée ou initialise l'hôtel des ventes principal de votre communauté.", "§7Creates or initializes your community's primary auction house.")));
            button(left+12+(actionW+actionGap),actionY,actionW,22, tr("➕ Salle Secondaire","➕ Secondary House"), () -> createHouse("SECONDARY"), 2);
            registerTooltip(left+12+(actionW+actionGap),actionY,actionW,22, () -> tip(tr("§b➕ Salle des Ventes Secondaire", "§b➕ Secondary Auction House"), tr("§7Crée ou initialise un second comptoir d'enchères pour votre communauté.", "§7Creates or initializes a secondary auction room for your community.")));
            // For auctions, openSelected opens the selected house's management screen.
            button(left+12+2*(actionW+actionGap),actionY,actionW,22, tr("⚙ Gérer sélection","⚙ Manage"), this::openSelected, 2);
            registerTooltip(left+12+2*(actionW+actionGap),actionY,actionW,22, () -> tip(tr("§6⚙ Gérer les Enchères", "§6⚙ Manage Auctions"), tr("§7Ouvre le tableau de bord de la salle des ventes sélectionnée.", "§7Opens the dashboard for the selected auction house.")));
            button(left+12+3*(actionW+actionGap),actionY,actionW,22, tr("← Retour","← Back"),this::method_25419, 2);
        } else {
            // Reached by the unbound tab and by any unknown section key; three buttons share the
            // width.
            int actionW=(panelWidth-24-actionGap*2)/3;
            // mutate sends place as attach when the section is unplaced.
            button(left+12,actionY,actionW,22, tr("➕ Rattacher & poser","➕ Attach & place"), () -> mutate("place"), 0);
            registerTooltip(left+12,actionY,actionW,22, () -> tip(tr("§a➕ Rattacher et Poser", "§a➕ Attach and Place"), tr("§7Associe cet élément non placé à la structure actuellement liée et le pose à vos coordonnées.", "§7Binds this unbound item to the currently active structure and places it at your location."), tr("§8• Nécessite qu'une structure soit liée.", "§8• Requires an active bound structure.")));
            button(left+12+(actionW+actionGap),actionY,actionW,22, tr("✏ Modifier texte","✏ Edit text"), () -> mutate("update"), 2);
            button(left+12+2*(actionW+actionGap),actionY,actionW,22, tr("← Retour","← Back"),this::method_25419, 2);
        }
        // Marks where per-frame regions begin; method_25394 removes every region after this index
        // before drawing.
        initRegionCount = hoverRegions.size();
        // The first rebuild with a known community triggers the initial load; later rebuilds skip
        // it because refresh sets loaded.
        if(!loaded && community != null) refresh();
    }

    /**
     * Buttons are at least 20 pixels wide and take the pending state current at this rebuild,
     * inactive while pending. The action lambda ignores the button argument.
     */
    private void button(int x, int y, int w, int h, String text, Runnable action, int variant) {
        LeagueButton btn = new LeagueButton(x, y, Math.max(20, w), h, class_2561.method_43470(sanitize(text)), b -> action.run(), variant);
        btn.field_22763 = !pending;
        this.method_37063(btn);
    }

    /**
     * Shorthand for a 20 pixel high button with variant 2.
     */
    private void button(int x, int y, int w, String text, Runnable action) {
        button(x, y, w, 20, text, action, 2);
    }

    /**
     * Maps a kind key to its caption. crest is an alias of coat_of_arms, and unknown kinds are
     * shown as their raw key.
     */
    private static String label(String kind) {
        return switch (kind) {
            case "coat_of_arms", "crest" -> tr("🛡 Blason", "🛡 Crest");
            case "general" -> tr("📢 Affichage guilde", "📢 Guild display");
            case "shop" -> tr("🛒 Boutique guilde", "🛒 Guild shop");
            case "shop_public" -> tr("🏪 Boutique publique", "🏪 Public shop");
            case "job" -> tr("📝 Recrutement", "📝 Recruitment");
            case "public" -> tr("🌐 Panneau public", "🌐 Public board");
            case "event" -> tr("🏆 Affiche événement", "🏆 Event board");
            case "tournament" -> tr("⚔ Affichage tournoi", "⚔ Tournament board");
            case "market" -> tr("⚖ Marché public", "⚖ Public market");
            case "auction" -> tr("🏷 Panneau enchères", "🏷 Auction board");
            case "leaderboard_level" -> tr("📊 Classement niveau", "📊 Level leaderboard");
            case "leaderboard_members" -> tr("👥 Classement membres", "👥 Members leaderboard");
            case "leaderboard_activity" -> tr("⚡ Classement activité", "⚡ Activity leaderboard");
            case "leaderboard_xp" -> tr("🌟 Classement XP", "🌟 Member XP leaderboard");
            default -> kind;
        };
    }

    /**
     * Unknown views are shown as their raw key.
     */
    private static String viewLabel(String view) {
        return switch (view) { case "full" -> tr("Complète","Full"); case "score" -> tr("Scores","Scores"); case "bracket" -> tr("Arbre (Bracket)","Bracket"); case "losers" -> tr("Repêchage (Losers)","Losers"); default -> view; };
    }

    /**
     * Row caption shared by the list buttons and the fallback row tooltip.
     */
    private static String rowLabel(JsonObject row) {
        // Rows carrying npc_kind come from the NPC tab and are labelled by kind and position
        // instead of a name.
        if(row.has("npc_kind")) {
            String kind = str(row, "npc_kind");
            // INTERACTION rows, compared case-insensitively, get a legacy read-only marker.
            String suffix = "INTERACTION".equalsIgnoreCase(kind) ? tr(" (hérité · lecture seule)"," (legacy · read only)") : "";
            JsonObject npc = row.has("npc") && row.get("npc").isJsonObject() ? row.getAsJsonObject("npc") : null;
            // Locale.ROOT and one decimal keep a dot as separator. Example: x 12.34, y 64, z -8.06
            // becomes 12.3 / 64.0 / -8.1.
            String position = npc == null
                    ? tr("non placé","not placed")
                    : String.format(Locale.ROOT,"%.1f / %.1f / %.1f",npc.get("x").getAsDouble(),npc.get("y").getAsDouble(),npc.get("z").getAsDouble());
            // The requirement chip appears only for NPC kinds not yet placed; placed NPCs show
            // none.
            String reqChip = (npc == null) ? switch(kind.toUpperCase(Locale.ROOT)) {
                case "MARKET" -> "  §6[" + tr("Commerce II requis", "Req: Commerce II") + "]";
                case "PUBLIC_MARKET" -> "  §6[" + tr("Commerce III requis", "Req: Commerce III") + "]";
                case "AUCTION" -> "  §6[" + tr("Commerce IV requis", "Req: Commerce IV") + "]";
                case "XP_RANK_1", "XP_RANK_2", "XP_RANK_3" -> "  §6[" + tr("Social VII requis", "Req: Social VII") + "]";
                default -> "";
            } : "";
            // Layout: kind, a separator, the position in grey, then the chip and the legacy
            // marker.
            return "👤 " + kind + "  ·  §7" + position + reqChip + suffix;
        }
        // Fallback order for other rows: name, title, display_name_fr, then kind caption plus
        // content, then id.
        String name = str(row, "name");
        if(name.isBlank()) name = str(row, "title");
        if(name.isBlank()) name = str(row, "display_name_fr");
        // Example: a row with kind shop and content Ores but no name gets the shop caption, a
        // separator, and Ores in white.
        if(name.isBlank()) { String rKind = str(row, "kind"), rCont = str(row, "content"); name = (rKind.isBlank() ? "" : label(rKind)) + (rCont.isBlank() ? "" : "  ·  §f" + rCont); }
        return name.isBlank() ? str(row, "id") : name;}
    /**
     * Loads the current tab: the NPC tab uses fetchRepresentativeNpcs, and every other tab uses
     * fetchManagement with section, cursor and scope. Returns at once when no community is known
     * or a request is pending.
     */
    private void refresh() {
        if(community == null || pending) return;
        // Each call takes a new token, so any older reply still in flight is discarded when it
        // arrives.
        loaded = true; this.pending = true; int token = ++generation;
        if(section.equals("npcs")) {
            // The actor is resolved once per request from the session or the local player.
            String actor = authenticatedActor();
            CommunityManager.get().getApi().fetchRepresentativeNpcs(community.id, actor).whenComplete((data, error) -> field_22787.execute(() -> {
                if(token != generation) return;
                // pending is cleared before rows change so the rebuild at the end makes the
                // buttons active again.
                this.pending = false;
                if(error != null) {
                    // A failed NPC load empties the list and shows the mapped message.
                    this.status = message(error);
                    rows = new JsonArray();
                } else { this.snapshot = data; rows = data.has("representatives") ? data.getAsJsonArray("representatives") : new JsonArray(); this.status = ""; }
                // The NPC list has no server cursor, so next is cleared and Next can only page
                // through loaded rows.
                next = "";
                // The previous npc_kind is remembered before selected is cleared, so the same NPC
                // type stays selected across reloads, including the one after an upsert.
                String prevKind = selected != null ? str(selected,"npc_kind") : "";
                selected = null;
                if(rows.size() > 0) {
                    // Matches kinds case-insensitively, skipping non-object elements; without a
                    // match the first row is selected.
                    if(!prevKind.isBlank()) { for(JsonElement el : rows) if(el.isJsonObject() && prevKind.equalsIgnoreCase(str(el.getAsJsonObject(),"npc_kind"))) { selected=el.getAsJsonObject(); break; } }
                    if(selected == null) selected = rows.get(0).getAsJsonObject();
                }
                // Rebuilds only if this screen is still the one shown.
                if(field_22787.field_1755 == this) method_25426();
            })); return;
        }
        // A blank cursor comes from the first-page resets; otherwise it is the next_cursor of the
        // previous reply.
        CommunityManager.get().getApi().fetchManagement(community.id, section, cursor, eventScope).whenComplete((data, error) -> field_22787.execute(() -> {
            if(token != generation) return; this.pending = false;
            // On failure, rows, selection and cursor are kept and only the status changes.
            if(error != null) this.status = message(error);
            else { snapshot = data; rows = data.has("rows") ? data.getAsJsonArray("rows") : new JsonArray(); if(eventScope && section.equals("equipment")) { JsonArray filtered = new JsonArray(); for(JsonElement element:rows) { String rowKind=str(element.getAsJsonObject(),"kind"); if(List.of("event","tournament","auction").contains(rowKind)) filtered.add(element); } rows=filtered; } next = str(data, "next_cursor"); this.status = ""; String prevId = selected != null ? str(selected,"id") : ""; selected = null;
                if(rows.size() > 0) {
                    // The old id is matched case-insensitively in the new array; without a match
                    // the first row is taken.
                    if(!prevId.isBlank()) { for(JsonElement element:rows) if(element.isJsonObject() && prevId.equalsIgnoreCase(str(element.getAsJsonObject(),"id"))) { selected=element.getAsJsonObject(); break; } }
                    if(selected == null) selected = rows.get(0).getAsJsonObject();
                    // On the structures tab the chosen row also becomes the bound structure: the
                    // reselected one, or else the first.
                    if(section.equals("structures")) { structure = str(selected, "id"); structureName = str(selected, "name"); }
                }
            }
            if(field_22787.field_1755 == this) method_25426();
        }));
    }

    /**
     * Prefers the session's authenticated UUID, then the local player's method_5845 value, then ""
     * when there is no player.
     */
    private String authenticatedActor() {
        String actor = SessionManager.getAuthenticatedPlayerUuid();
        return actor != null && !actor.isBlank()
                ? actor
                : field_22787.field_1724 == null ? "" : field_22787.field_1724.method_5845();
    }

    /**
     * The -1 revision is used only when the fresh list has no HUB row.
     */
    private void upsertHubRepresentative() { upsertRepresentative("HUB", -1L); }
    /**
     * Without a selection only a status is set. The revision passed is the row's own, or 0 when it
     * has none.
     */
    private void upsertSelectedRepresentative() {
        if(selected == null) { status = tr("Sélectionnez un type de NPC.", "Select an NPC type."); return; }
        upsertRepresentative(str(selected, "npc_kind"), selected.has("revision") ? selected.get("revision").getAsLong() : 0L);
    }

    /**
     * Two steps: fetch the current NPC list to read the latest revision of requestedKind, then
     * send the upsert with the player's position, the view yaw and pitch from NpcPlacementUtil,
     * that revision and the actor. Community id and actor are captured before the first call, so
     * both requests name the same ones.
     */
    private void upsertRepresentative(String requestedKind, long suppliedRevision) {
        if(pending || community == null || field_22787.field_1724 == null) return;
        // pending is set and the screen rebuilt first, so the buttons stay inactive through both
        // requests; one token guards both replies.
        pending = true; int token = ++generation; String communityId = community.id; String actor = authenticatedActor(); method_25426();
        CommunityManager.get().getApi().fetchRepresentativeNpcs(communityId, actor).whenComplete((data, loadError) -> field_22787.execute(() -> {
            if(token != generation) return;
            // Stops on a load error or if the player is gone by then, making the buttons active
            // again; with no error the status is the generic unavailable text.
            if(loadError != null || field_22787.field_1724 == null) { pending=false; status=message(loadError); if(field_22787.field_1755==this) method_25426(); return; }
            // Starts from the caller's revision and replaces it with the listed row's revision, or
            // 0 if that row has none. A parse failure, such as a missing representatives array,
            // keeps the supplied value.
            long revision = suppliedRevision;
            try { for(var element : data.getAsJsonArray("representatives")) {
                JsonObject row = element.getAsJsonObject();
                // Kinds are matched case-insensitively, and the first match ends the search.
                if(requestedKind.equalsIgnoreCase(str(row,"npc_kind"))) { revision = row.has("revision") ? row.get("revision").getAsLong() : 0L; break; }
            } } catch (RuntimeException ignored) {}
            // On success pending is cleared before refresh, since refresh returns early while
            // pending. The status says created when the reply's action is created, and moved
            // otherwise.
            CommunityManager.get().getApi().upsertRepresentativeNpc(communityId, requestedKind, field_22787.field_1724.method_23317(), field_22787.field_1724.method_23318(), field_22787.field_1724.method_23321(), NpcPlacementUtil.viewYaw(field_22787.field_1724), NpcPlacementUtil.viewPitch(field_22787.field_1724), revision, actor).whenComplete((result,error)->field_22787.execute(()->{ if(token!=generation) return; pending=false; if(error!=null){status=message(error); if(field_22787.field_1755==this) method_25426();} else { status="created".equalsIgnoreCase(str(result,"action"))?tr("PNJ communautaire créé.","Community NPC created."):tr("PNJ communautaire déplacé.","Community NPC moved."); refresh(); }}));
        }));
    }

    /**
     * Does nothing while pending or without a community or selection.
     */
    private void removeSelectedRepresentative() {
        if(pending || community == null || selected == null) return;
        // Kind and revision are read from the row now, before the confirm screen appears, and sent
        // unchanged with the delete.
        String requestedKind=str(selected,"npc_kind"); long revision=selected.has("revision")?selected.get("revision").getAsLong():0L;
        // The callback shows this screen again and, only on yes, hands the delete to submit.
        field_22787.method_1507(new class_410(yes->{ field_22787.method_1507(this); if(!yes) return; submit(CommunityManager.get().getApi().deleteRepresentativeNpc(community.id,requestedKind,revision,authenticatedActor())); }, class_2561.method_43470(tr("Retirer ce NPC communautaire ?","Remove this Community NPC?")), class_2561.method_43470(community.name+" · "+requestedKind)));
    }

    /**
     * Builds one manageEquipment body for place, move, update and remove. Checks run in order: a
     * bound structure is required except for remove, then a selected equipment row is required
     * except for place.
     */
    private void mutate(String action) {
        if(pending || community == null) return;
        // remove is exempt from the bound-structure rule; every other action needs one.
        if(!action.equals("remove") && structure.isBlank()) { status = tr("Choisissez une structure dans l'onglet Structures.", "Select a structure in the Structures tab."); return; }
        // Only rows on the equipment tab count as existing items; elsewhere the body carries no
        // id.
        boolean existing = selected != null && section.equals("equipment");
        if(!action.equals("place") && !existing) { status = tr("Sélectionnez un équipement.", "Select equipment."); return; }
        // The body holds action (place becomes attach on the unbound tab), kind, structure_id,
        // management_scope only in event scope, source_id, the field's content, view and a new
        // random idempotency_key for each call.
        JsonObject body = new JsonObject(); body.addProperty("action", action.equals("place") && section.equals("unplaced") ? "attach" : action); body.addProperty("kind", kind); body.addProperty("structure_id", structure); if(eventScope) body.addProperty("management_scope","event"); body.addProperty("source_id", source); body.addProperty("content", content != null ? content.method_1882() : ""); body.addProperty("view", view); body.addProperty("idempotency_key", UUID.randomUUID().toString());
        // expected_revision copies the row's revision; if the row has none, Gson stores JSON null.
        if(existing) { body.addProperty("id", str(selected, "id")); body.add("expected_revision", selected.get("revision")); }
        // Nothing is sent without a local player, even for update.
        if(field_22787.field_1724 == null) return;
        // Update resends the row's own x, y, z and yaw, so a text edit leaves the display where it
        // is; a key the row lacks is left out.
        if(action.equals("update") && existing) { for(String k : new String[]{"x","y","z","yaw"}) if(selected.has(k)) body.add(k,selected.get(k)); }
        else { body.addProperty("x", field_22787.field_1724.method_23317()); body.addProperty("y", field_22787.field_1724.method_23318()); body.addProperty("z", field_22787.field_1724.method_23321()); body.addProperty("yaw", field_22787.field_1724.method_36454()); }
        submit(CommunityManager.get().getApi().manageEquipment(community.id, body));
    }

    /**
     * Creates the house for the given slot through submit; ignored while pending or without a
     * community.
     */
    private void createHouse(String slot) { if(pending||community==null)return; submit(CommunityManager.get().getApi().createCommunityAuction(community.id,slot)); }
    /**
     * Shared path for single requests: a rebuild makes the buttons inactive. On success selected
     * is cleared, so the following refresh selects the first row. On failure the mapped message is
     * shown and the selection is kept.
     */
    private void submit(CompletableFuture<JsonObject> call) { pending=true; int token=++generation; method_25426(); call.whenComplete((data,error)->field_22787.execute(()->{ if(token!=generation) return; pending=false; if(error!=null){status=message(error); if(field_22787.field_1755==this) method_25426();} else {selected=null;refresh();}})); }

    /**
     * Dispatch is checked in order: market, then shops, then general, job and public boards on the
     * equipment tab; then structures; then the selected row for auctions and events. The market
     * and shop cases open without a selected row, using only kind.
     */
    private void openSelected() { 
        if(community == null || pending) return;
        if((kind.equals("market") && section.equals("equipment"))) {
            field_22787.method_1507(new CommunityMarketScreen(this, community));
            return;
        }
        if((kind.equals("shop") || kind.equals("shop_public")) && section.equals("equipment")) {
            // shop_public opens the market screen with the public flag set.
            field_22787.method_1507(new CommunityMarketScreen(this, community, kind.equals("shop_public")));
            return;
        }
        // Boards need a selection; kind was copied from the row when it was clicked.
        if(section.equals("equipment") && selected != null && List.of("general","job","public").contains(kind)) {
            // Opens the board from the row's source_id, not its id.
            CommunityBoardOpener.openBoard(field_22787, this, str(selected, "source_id"));
            return;
        }
        if(section.equals("structures")) {
            // The arena dashboard is refused in event scope with only a status line.
            if(eventScope) {
                status = tr("§cLe tableau de bord d'arène n'est pas accessible en mode restreint événementiel.", "§cArena dashboard is not accessible in event-scoped mode.");
                return;
            }
            // Without a selection, the first structure is taken and bound, as refresh does.
            if(selected == null) {
                if(rows == null || rows.size() <= 0) {
                    status = tr("§cAucune structure disponible. Créez-en une d'abord !", "§cNo structure available. Create one first!");
                    return;
                }
                selected = rows.get(0).getAsJsonObject();
                structure = str(selected, "id");
                structureName = str(selected, "name");
            }
            String id = str(selected, "id");
            // A row without an id gets a status instead of a request.
            if(id.isBlank()) {
                status = tr("§cIdentifiant de structure invalide.", "§cInvalid structure identifier.");
                return;
            }
            // pending blocks the guarded actions until the arena reply arrives.
            this.pending = true;
            int token = ++generation;
            VelneZaMod.getArenaApiClient().fetchArena(id).whenComplete((arena, error) -> field_22787.execute(() -> {
                if(token != generation) return;
                this.pending = false;
                if(error != null || arena == null) {
                    this.status = error != null ? message(error) : tr("§cImpossible de charger les données de la structure.", "§cUnable to load structure data.");
                } else {
                    // The dashboard opens only if this screen is still shown, with this screen as
                    // its parent.
                    if(field_22787.field_1755 == this) {
                        field_22787.method_1507(new ArenaMasterDashboardScreen(this, arena));
                    }
                }
            }));
            return;
        }
        // Auctions and events need an explicit selection; structures were handled above with a
        // fallback.
        if(selected == null) {
            status = tr("§cVeuillez d'abord sélectionner un élément dans la liste.", "§cPlease select an item from the list first.");
            return;
        }
        // Marks the house as managed in AuctionManager, then opens its screen with the same id.
        if(section.equals("auctions")) { AuctionManager.selectManagedHouse(str(selected,"id")); field_22787.method_1507(new AuctionManageScreen(str(selected,"id"))); }
        else if(section.equals("events")) {
            // Token and pending guard the event fetch like the other requests.
            String id = str(selected,"id"); int token = ++generation; pending = true;
            CommunityManager.get().getApi().fetchManagedEvent(id).whenComplete((event,error)->field_22787.execute(()->{
                if(token!=generation) return; pending=false;
                if(error!=null){ status=message(error); return; }
                // Accepts a reply that wraps the event in an event member as well as a bare event
                // object.
                JsonObject data=event.has("event")?event.getAsJsonObject("event"):event;
                // The form opens with the event data and this screen as parent, only if this
                // screen is still shown.
                if(field_22787.field_1755==this) field_22787.method_1507(new LeagueAdminCreateEventScreen(this,data));
            }));
        }
    }

    /**
     * Same guards and selection fallback as the structure branch of openSelected, but opens the
     * quest graph with the arena first and this screen second.
     */
    private void openGraphSelected() {
        if(community == null || pending) return;
        if(eventScope) { status = tr("§cLe graphe de structure n'est pas accessible en mode restreint événementiel.", "§cStructure graph is not accessible in event-scoped mode."); return; }
        if(selected == null) {
            if(rows == null || rows.size() <= 0) {
                status = tr("§cAucune structure disponible. Créez-en une d'abord !", "§cNo structure available. Create one first!");
                return;
            }
            selected = rows.get(0).getAsJsonObject();
            structure = str(selected, "id");
            structureName = str(selected, "name");
        }
        String id = str(selected, "id");
        if(id.isBlank()) {
            status = tr("§cIdentifiant de structure invalide.", "§cInvalid structure identifier.");
            return;
        }
        this.pending = true;
        int token = ++generation;
        VelneZaMod.getArenaApiClient().fetchArena(id).whenComplete((arena, error) -> field_22787.execute(() -> {
            if(token != generation) return;
            this.pending = false;
            if(error != null || arena == null) {
                this.status = error != null ? message(error) : tr("§cImpossible de charger les données de la structure.", "§cUnable to load structure data.");
            } else {
                if(field_22787.field_1755 == this) {
                    field_22787.method_1507(new ArenaQuestGraphScreen(arena, this));
                }
            }
        }));
    }

    /**
     * Reduces a failure to a short code: finds the deepest cause, cuts the message at " [HTTP ",
     * then keeps the text after the last colon when it has no spaces. Example: "Request failed:
     * equipment_limit [HTTP 409]" gives "equipment_limit"; "Request failed: no route" stays whole
     * because "no route" contains a space.
     */
    private static String extractErrorCode(Throwable error) {
        if(error == null) return "";
        // The innermost cause carries the message that is parsed.
        Throwable c = error; while(c.getCause() != null) c = c.getCause();
        String msg = c.getMessage();
        if(msg == null || msg.isBlank()) return "";
        if(msg.contains(" [HTTP ")) msg = msg.substring(0, msg.indexOf(" [HTTP "));
        int lastColon = msg.lastIndexOf(':');
        // A colon at the very end is ignored, leaving the message whole.
        if(lastColon >= 0 && lastColon < msg.length() - 1) {
            String candidate = msg.substring(lastColon + 1).trim();
            if(!candidate.contains(" ")) msg = candidate;
        }
        return msg.trim();
    }

    /**
     * Turns a failure into a status line by substring tests on the lowercased code. The first
     * match wins, so a longer code must be tested before any shorter code it contains. Anything
     * unmatched becomes Error: plus the code, or the raw message when no code was extracted.
     */
    private static String message(Throwable error) {
        // A null error, as passed when only the player is missing, becomes the generic unavailable
        // text.
        if(error == null) return tr("Indisponible", "Unavailable");
        String code = extractErrorCode(error);
        String lowerCode = code.toLowerCase(Locale.ROOT);
        // Both spellings of the tier-four market placement code map to one message.
        if(lowerCode.contains("market_placement_t4") || lowerCode.contains("market_placement_tier_4"))
            return tr("§cRefusé : Requiert la technologie Commerce Palier IV. Manquant : Palier IV non débloqué. Débloquez-le dans l'arbre technologique (/community).", "§cRefused: Requires Commerce Technology Tier IV. Missing: Tier IV not unlocked. Upgrade Commerce in the technology tree (/community).");
        // Checked before the private market codes, which are substrings of the public ones
        if(lowerCode.contains("public_market_npc_commerce_iii") || lowerCode.contains("public_market_npc_commerce_3") || lowerCode.contains("public_market_commerce_iii"))
            return tr("§cRefusé : Requiert la technologie Commerce Palier III. Manquant : PNJ Marché Public verrouillé. Améliorez le Commerce au palier III (/community).", "§cRefused: Requires Commerce Technology Tier III. Missing: Public Market NPC locked. Upgrade Commerce to Tier III (/community).");
        if(lowerCode.contains("market_npc_commerce_ii") || lowerCode.contains("market_npc_commerce_2"))
            return tr("§cRefusé : Requiert la technologie Commerce Palier II. Manquant : PNJ Marché Privé verrouillé. Améliorez le Commerce au palier II (/community).", "§cRefused: Requires Commerce Technology Tier II. Missing: Private Market NPC locked. Upgrade Commerce to Tier II (/community).");
        // Tested before the auction_commerce codes; auction_npc_commerce_iv does not contain them,
        // so either order matches the same codes.
        if(lowerCode.contains("auction_npc_commerce_iv") || lowerCode.contains("auction_npc_commerce_4"))
            return tr("§cRefusé : Requiert la technologie Commerce Palier IV. Manquant : PNJ Commissaire-Priseur verrouillé. Améliorez le Commerce au palier IV (/community).", "§cRefused: Requires Commerce Technology Tier IV. Missing: Auctioneer NPC locked. Upgrade Commerce to Tier IV (/community).");
        if(lowerCode.contains("auction_commerce_iv") || lowerCode.contains("auction_commerce_4"))
            return tr("§cRefusé : Requiert la technologie Commerce Palier IV. Manquant : Création de la Salle des Ventes principale verrouillée.", "§cRefused: Requires Commerce Technology Tier IV. Missing: Primary Auction House creation locked.");
        if(lowerCode.contains("auction_commerce_v") || lowerCode.contains("auction_commerce_5"))
            return tr("§cRefusé : Requiert la technologie Commerce Palier V. Manquant : Création de Salle des Ventes secondaire verrouillée.", "§cRefused: Requires Commerce Technology Tier V. Missing: Secondary Auction House creation locked.");
        // public_market_commerce_iii contains market_commerce_i, so the public check above must
        // stay first.
        if(lowerCode.contains("market_commerce_i") || lowerCode.contains("market_commerce_1"))
            return tr("§cRefusé : Requiert la technologie Commerce Palier I. Manquant : Boutique et comptoir privé non débloqués (/community).", "§cRefused: Requires Commerce Technology Tier I. Missing: Shop and private counter not unlocked (/community).");
        if(lowerCode.contains("xp_npc_social_vii") || lowerCode.contains("xp_npc_social_7"))
            return tr("§cRefusé : Requiert la technologie Social Palier VII. Manquant : PNJ du Top 3 XP de communauté verrouillés (/community).", "§cRefused: Requires Social Technology Tier VII. Missing: Top 3 Community XP NPCs locked (/community).");
        if(lowerCode.contains("xp_leaderboard_social_vi") || lowerCode.contains("xp_leaderboard_social_6"))
            return tr("§cRefusé : Requiert la technologie Social Palier VI. Manquant : Panneau d'hologramme XP interne verrouillé (/community).", "§cRefused: Requires Social Technology Tier VI. Missing: Internal Member XP leaderboard panel locked (/community).");
        if(lowerCode.contains("global_leaderboard_social_v") || lowerCode.contains("global_leaderboard_social_5"))
            return tr("§cRefusé : Requiert la technologie Social Palier V. Manquant : Panneaux de classements mondiaux verrouillés (/community).", "§cRefused: Requires Social Technology Tier V. Missing: Global leaderboard panels locked (/community).");
        // The limit codes that follow are distinct substrings, so their relative order does not
        // change which message matches.
        if(lowerCode.contains("blazon_limit"))
            return tr("§cRefusé : Quota maximum de blasons atteint pour votre niveau de communauté.", "§cRefused: Maximum crest quota reached for your community level.");
        if(lowerCode.contains("display_board_limit"))
            return tr("§cRefusé : Limite de panneaux d'affichage généraux atteinte.", "§cRefused: General bulletin board limit reached.");
        if(lowerCode.contains("job_board_limit"))
            return tr("§cRefusé : Limite de panneaux de recrutement atteinte.", "§cRefused: Recruitment board limit reached.");
        if(lowerCode.contains("public_board_limit"))
            return tr("§cRefusé : Limite de panneaux d'information publics atteinte.", "§cRefused: Public notice board limit reached.");
        if(lowerCode.contains("public_shop_board_limit"))
            return tr("§cRefusé : Limite de panneaux de boutique publique atteinte.", "§cRefused: Public shop board limit reached.");
        if(lowerCode.contains("event_board_limit"))
            return tr("§cRefusé : Limite de panneaux événementiels atteinte pour votre palier Événementiel.", "§cRefused: Event board limit reached for your Event tier.");
        if(lowerCode.contains("market_stand_limit"))
            return tr("§cRefusé : Nombre maximum d'étals de marché atteint dans cette structure.", "§cRefused: Maximum market stands reached in this structure.");
        if(lowerCode.contains("leaderboard_panel_limit"))
            return tr("§cRefusé : Limite d'hologrammes de classement atteinte.", "§cRefused: Leaderboard panel limit reached.");
        if(lowerCode.contains("equipment_limit"))
            return tr("§cRefusé : Quota global d'équipements mondiaux atteint pour cette structure.", "§cRefused: Global equipment quota reached for this structure.");
        if(lowerCode.contains("structure_at_position_not_found") || lowerCode.contains("placement_outside_zone"))
            return tr("§cRefusé : Vous devez vous trouver à l'intérieur d'une zone de structure liée à votre communauté pour poser ceci.", "§cRefused: You must stand inside a zone belonging to your community's structures to place this.");
        if(lowerCode.contains("structure_at_position_ambiguous"))
            return tr("§cRefusé : Position ambiguë. Plusieurs structures de votre communauté se chevauchent à vos coordonnées.", "§cRefused: Ambiguous position. Multiple community structures overlap at your coordinates.");
        if(lowerCode.contains("auction_house_required"))
            return tr("§cRefusé : Vous devez d'abord créer une salle des ventes principale (PRIMARY) dans l'onglet Enchères.", "§cRefused: You must create a primary auction house (PRIMARY) in the Auctions tab first.");
        if(lowerCode.contains("auction_board_already_spawned"))
            return tr("§cRefusé : Un panneau d'enchères est déjà associé à cette salle des ventes.", "§cRefused: An auction board is already spawned for this auction house.");
        if(lowerCode.contains("equipment_already_placed"))
            return tr("§cRefusé : Cet équipement est déjà posé dans le monde.", "§cRefused: This equipment is already placed in the world.");
        if(lowerCode.contains("equipment_not_placed"))
            return tr("§cRefusé : Cet équipement n'est pas encore posé dans le monde.", "§cRefused: This equipment has not been placed in the world yet.");
        if(lowerCode.contains("equipment_already_bound"))
            return tr("§cRefusé : Cet élément est déjà associé à un autre panneau.", "§cRefused: This item is already linked to another board.");
        if(lowerCode.contains("structure_session_required") || lowerCode.contains("npc_session_required"))
            return tr("§cRefusé : Session de jeu non synchronisée. Veuillez attendre la synchronisation du serveur.", "§cRefused: Game session not synced. Please wait for server synchronization.");
        if(lowerCode.contains("structure_mismatch"))
            return tr("§cRefusé : Cette structure ou équipement n'appartient pas à votre communauté.", "§cRefused: This structure or equipment does not belong to your community.");
        if(lowerCode.contains("restore_structure_before_edit"))
            return tr("§cRefusé : Cette structure est archivée. Restaurez-la avant d'y effectuer des modifications.", "§cRefused: This structure is archived. Restore it before making modifications.");
        if(lowerCode.contains("structure_instance_mismatch"))
            return tr("§cRefusé : Vous devez être dans la même dimension et instance que la structure.", "§cRefused: You must be in the same dimension and instance as the structure.");
        // management_owner_or_adjoint_required contains owner_or_adjoint_required, so either code
        // matches this branch.
        if(lowerCode.contains("owner_or_adjoint_required") || lowerCode.contains("management_owner_or_adjoint_required"))
            return tr("§cRefusé : Action réservée exclusivement au Fondateur ou à l'Adjoint de la communauté.", "§cRefused: Action reserved exclusively for Community Owner or Co-Leader.");
        if(lowerCode.contains("owner_required"))
            return tr("§cRefusé : Action réservée exclusivement au Fondateur/Propriétaire de la communauté.", "§cRefused: Action reserved exclusively for the Community Owner.");
        if(lowerCode.contains("role_required"))
            return tr("§cRefusé : Rang de Responsable ou supérieur requis dans votre communauté.", "§cRefused: Manager rank or higher required in your community.");
        // forbidden matches anywhere in the code, so any code containing it lands here unless an
        // earlier test matched.
        if(lowerCode.contains("permission_denied") || lowerCode.contains("forbidden"))
            return tr("§cRefusé : Permissions insuffisantes au sein de votre communauté pour effectuer cette action.", "§cRefused: Insufficient community permissions to perform this action.");
        if(lowerCode.contains("revision_conflict"))
            return tr("§cRefusé : Conflit de révision. L'élément a été modifié entre-temps par un autre membre. Actualisation...", "§cRefused: Revision conflict. Item was modified concurrently. Refreshing...");
        // String.valueOf turns a null message into the text null instead of throwing.
        return "§c" + tr("Erreur : ", "Error: ") + (code.isBlank() ? String.valueOf(error.getMessage()) : code);
    }

    /**
     * With a world loaded, calls method_57734 with delta and then method_52752. Without a world it
     * falls back to the superclass background with a zero mouse position. method_51452 then runs
     * before the panel is drawn.
     */
    private void renderBackdropFirst(class_332 ctx, float delta) { if (field_22787 != null && field_22787.field_1687 != null) { method_57734(delta); method_52752(ctx); } else super.method_25420(ctx, 0, 0, delta); ctx.method_51452(); }
    /**
     * Empty, so any backdrop call from the superclass render, made after the panel is drawn,
     * paints nothing over it; the backdrop is drawn once at the start of each frame instead.
     */
    @Override public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) { }

    /**
     * Draws in layers: backdrop, scrim and panel, header, quota pills, list card, status line,
     * widgets through super, info badges, then the single tooltip.
     */
    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        // Drop regions registered by the previous frame so they do not pile up
        if (hoverRegions.size() > initRegionCount) hoverRegions.subList(initRegionCount, hoverRegions.size()).clear();
        // activeTooltip is reset each frame before any badge can set it.
        renderBackdropFirst(ctx, delta); activeTooltip = null;
        LeagueUI.scrim(ctx, field_22789, field_22790); LeagueUI.panel(ctx, left, top, panelWidth, panelHeight, 34, 1.0f);

        int curHeaderX = left + 14;
        int guildColor = 0xFF38BDF8;
        // community.color is read as hex with an optional #, then made fully opaque; a parse
        // failure keeps the default. Example: #ff8800 becomes 0xFFFF8800.
        if (community != null && community.color != null && !community.color.isBlank()) {
            try { guildColor = 0xFF000000 | Integer.parseInt(community.color.replace("#",""), 16); } catch (Exception ignored) {}
        }
        int tagColor = guildColor;

        // A banner moves the title 24 pixels to the right.
        if (community != null && community.bannerData != null) {
            CommunityBannerRenderer.draw(ctx, community.bannerData, curHeaderX, top + 8, 18, tagColor);
            curHeaderX += 24;
        }

        class_5250 headerTitle = class_2561.method_43473();
        String tagStr = "";
        if (community != null && community.tag != null && !community.tag.isBlank()) {
            // The tag is trimmed and shown in brackets, in bold in the guild color.
            tagStr = "[" + community.tag.trim() + "] ";
            headerTitle.method_10852(class_2561.method_43470(tagStr).method_27694(s -> s.method_10982(true).method_36139(tagColor)));
        }
        // Without a community name, the generic title is used.
        String commName = community != null && community.name != null && !community.name.isBlank() ? community.name : tr("Gestion Communautaire", "Community Management");
        headerTitle.method_10852(class_2561.method_43470(commName).method_27694(s -> s.method_10982(true).method_36139(0xFFFFFFFF)));
        ctx.method_51439(field_22793, headerTitle, curHeaderX, top + 8, 0xFFFFFFFF, false);
        ctx.method_51433(field_22793, "✦ "+tr("GESTION COMMUNAUTAIRE","COMMUNITY MANAGEMENT")+"  ·  §7"+currentSectionTitle(), curHeaderX, top + 20, 0xFF94A3B8, false);

        // Takes the wider of the styled title and the same text measured as a bold legacy string,
        // so the badge clears the title whichever measure is larger.
        int titleVisualW = Math.max(field_22793.method_27525(headerTitle), field_22793.method_1727("§l"+tagStr+commName));
        int headerInfoX = curHeaderX + titleVisualW + 12;
        // The header badge is not a hover region; renderInfoBadge sets its tooltip directly when
        // hovered.
        renderInfoBadge(ctx, headerInfoX, top + 6, mouseX, mouseY, tip(tr("§b✦ Gestionnaire de Communauté", "§b✦ Community Management"), tr("§7Interface administrative centrale de votre guilde.", "§7Central administrative dashboard of your community."), tr("§8• Gérez vos structures, PNJ, affichages physiques, événements et enchères.", "§8• Manage structures, NPCs, physical boards, events and auctions."), tr("§8• Toutes les actions de placement s'exécutent en direct dans le monde.", "§8• All placement actions operate live in the 3D world.")));

        // Quota pills and bound structure pill below the header
        int statusY = top + 38;
        int barH = 18;
        int quotaX = left + 12;
        
        // Pill 1: Blasons Quota
        String blazonsLimit = (snapshot.has("limits") ? str(snapshot.getAsJsonObject("limits"), "blazons") : "0");
        // blazonsLimit is "0" without a limits object and "" when limits lacks blazons.
        String blazonsPill = "🛡 " + tr("Blasons : ", "Crests: ") + "§f" + blazonsLimit;
        // Pill width is the text width plus 14 pixels, 7 on each side; pills run left to right
        // with 6 pixel gaps.
        int blazW = field_22793.method_1727(blazonsPill) + 14;
        ModernRenderer.drawRoundedRectWithBorder(ctx, quotaX, statusY, blazW, barH, 5, 0xFF141F33, 0xFF24344D, 1);
        ctx.method_51433(field_22793, blazonsPill, quotaX + 7, statusY + 5, 0xFF94A3B8, false);
        registerTooltip(quotaX, statusY, blazW, barH, () -> tip(tr("§e🛡 Quota de Blasons", "§e🛡 Crests Quota"), tr("§7Nombre maximum de blasons 3D que votre guilde peut poser dans le monde.", "§7Maximum number of 3D crests your guild can place in the world."), tr("§8• Capacité actuelle : §f" + blazonsLimit, "§8• Current limit: §f" + blazonsLimit), tr("§8• Augmentez le niveau de votre communauté pour en débloquer davantage.", "§8• Level up your community to expand this capacity.")));
        quotaX += blazW + 6;
        
        // Pill 2: Announcements Quota
        String announcementsLimit = (snapshot.has("limits") ? str(snapshot.getAsJsonObject("limits"), "announcements") : "0");
        // Same rule for the announcements value: "0" without limits, "" without the key.
        String announcementsPill = "📢 " + tr("Annonces : ", "Announcements: ") + "§f" + announcementsLimit;
        int annW = field_22793.method_1727(announcementsPill) + 14;
        ModernRenderer.drawRoundedRectWithBorder(ctx, quotaX, statusY, annW, barH, 5, 0xFF141F33, 0xFF24344D, 1);
        ctx.method_51433(field_22793, announcementsPill, quotaX + 7, statusY + 5, 0xFF94A3B8, false);
        registerTooltip(quotaX, statusY, annW, barH, () -> tip(tr("§e📢 Quota de Panneaux d'Annonces", "§e📢 Announcement Boards Quota"), tr("§7Nombre maximum de panneaux d'affichage et de recrutement autorisés.", "§7Maximum number of bulletin and recruitment boards allowed."), tr("§8• Capacité actuelle : §f" + announcementsLimit, "§8• Current limit: §f" + announcementsLimit)));
        quotaX += annW + 6;
        
        // Pill 3: Bound Structure Pill
        boolean hasBoundStructure = !structure.isBlank();
        // Bound means structure is not blank; structureName may still be blank when the row had no
        // name.
        String structText = hasBoundStructure ? "🏛 " + tr("Structure liée : §a", "Bound Structure: §a") + structureName : "⚠ " + tr("Aucune structure liée (Choisissez dans 'Structures')", "No bound structure (Pick one in 'Structures')");
        int structW = field_22793.method_1727(structText) + 16;
        // The pill takes its text width but no more than the room left in the panel, and never
        // less than 120. Example: with 300 pixels left and text needing 400, it is 300 wide; with
        // 80 left it is 120.
        int maxStructW = (left + panelWidth - 12) - quotaX;
        structW = Math.min(structW, Math.max(120, maxStructW));
        int structBg = hasBoundStructure ? 0x2210B981 : 0x22F59E0B;
        int structBorder = hasBoundStructure ? 0xFF059669 : 0xFFD97706;
        ModernRenderer.drawRoundedRectWithBorder(ctx, quotaX, statusY, structW, barH, 5, structBg, structBorder, 1);
        // The text is trimmed to the pill width minus 12.
        ctx.method_51433(field_22793, field_22793.method_27523(structText, structW - 12), quotaX + 6, statusY + 5, 0xFFFFFFFF, false);
        // The flag is copied so the tooltip matches what was drawn this frame.
        boolean fHasBound = hasBoundStructure; registerTooltip(quotaX, statusY, structW, barH, () -> tip(fHasBound ? tr("§a🏛 Structure Liée Active","§a🏛 Active Bound Structure") : tr("§e⚠ Liaison de Structure Requise","§e⚠ Structure Binding Required"), 
                fHasBound ? tr("§7Toutes les poses de panneaux, blasons ou rattachements seront associés à : §f"+structureName, "§7All placed boards, crests, or attachments will belong to: §f"+structureName) : tr("§cPour poser des équipements ou des blasons, rendez-vous dans l'onglet 'Structures' et cliquez sur l'une de vos structures pour la lier.", "§cTo place equipment or crests, go to 'Structures' and select one to bind it."), tr("§8• Id de la structure : §f"+(structure.isBlank()?"—":structure), "§8• Structure ID: §f"+(structure.isBlank()?"—":structure))));

        // Same card geometry as in method_25426, so the row buttons and pager line up with it.
        int listCardY = top + 88; int listCardH = panelHeight - 166;
        LeagueUI.card(ctx, left + 12, listCardY, panelWidth - 24, listCardH, false, 1.0f);
        String colTitle = switch(section) { 
            case "structures" -> tr("STRUCTURES & ARÈNES ENREGISTRÉES","REGISTERED STRUCTURES & ARENAS"); 
            case "npcs" -> tr("PNJ REPRÉSENTANTS & ACCUEIL","REPRESENTATIVE & LOBBY NPCS"); 
            case "equipment" -> tr("BLASONS & PANNEAUX D'AFFICHAGE POSÉS","PLACED CRESTS & BULLETIN BOARDS"); 
            case "events" -> tr("ÉVÉNEMENTS & TOURNOIS DE GUILDE","GUILD EVENTS & TOURNAMENTS"); 
            case "auctions" -> tr("SALLES DES VENTES COMMUNAUTAIRES","COMMUNITY AUCTION HOUSES"); 
            case "unplaced" -> tr("ÉLÉMENTS NON RATTACHÉS EN ATTENTE DE POSE","UNBOUND ITEMS AWAITING PLACEMENT"); 
            default -> tr("ÉLÉMENTS DISPONIBLES","AVAILABLE ITEMS"); 
        };
        ctx.method_51433(field_22793, "§7" + colTitle, left + 20, listCardY + 7, 0xFF94A3B8, false);
        
        // Page count is at least 1 and counts only loaded rows; currentPage comes from offset.
        // Example: 20 rows and pageSize 9 give 3 pages, and offset 18 shows page 3/3.
        int totalRows = rows.size(); int totalPages = Math.max(1, (int)Math.ceil((double)totalRows / pageSize)); int currentPage = (offset / pageSize) + 1;
        String pageInfo = "§8" + tr("Page ", "Page ") + currentPage + "/" + totalPages + " (" + totalRows + tr(" éléments)", " items)");
        // Right-aligned 20 pixels from the panel edge.
        ctx.method_51433(field_22793, pageInfo, left + panelWidth - 20 - field_22793.method_1727(pageInfo), listCardY + 7, 0xFF64748B, false);
        LeagueUI.divider(ctx, left + 16, listCardY + 18, panelWidth - 32, 1.0f);
        
        // The empty message is shown only when no request is pending.
        if(rows.size() == 0 && !pending) {
            LeagueUI.emptyState(ctx, field_22793, left + 12, listCardY + 24, panelWidth - 24, listCardH - 46, emptyStateText(section), 1.0f);
        }

        // The status line sits 90 pixels above the panel bottom, centred on the window.
        int statusMsgY = top + panelHeight - 90;
        // Loading text takes the place of any status while a request is pending.
        if(pending) {
            String loadStr = "⏳ " + tr("Chargement en cours…","Loading data…");
            ctx.method_25300(field_22793, loadStr, field_22789 / 2, statusMsgY, 0xFFFFD090);
        } else if(!status.isBlank()) {
            // Colour is decided by keywords: a §c prefix or any listed French or English word
            // marks an error. Anything else, such as the created or moved NPC messages, is green
            // with a check mark.
            boolean isErr = status.startsWith("§c") || status.contains("erreur") || status.contains("error") || status.contains("Refusé") || status.contains("Refused") || status.contains("Requis") || status.contains("Required") || status.contains("Indisponible") || status.contains("Unavailable") || status.contains("Choisissez") || status.contains("Sélectionnez") || status.contains("Select");
            int statCol = isErr ? 0xFFF87171 : 0xFF34D399;
            String icon = isErr ? "⚠ " : "✓ ";
            ctx.method_25300(field_22793, icon + field_22793.method_27523(status, panelWidth - 40), field_22789 / 2, statusMsgY, statCol);
            // The full status is available in the tooltip when the drawn text is trimmed to the
            // panel width.
            registerTooltip(left+16, statusMsgY-2, panelWidth-32, 14, () -> tip(isErr ? tr("§c⚠ Information d'erreur / Refus","§c⚠ Error / Refusal Information") : tr("§a✓ Information de statut","§a✓ Status Information"), status));
        }
        // Widgets are drawn here, after the panel and pills and before the badges and tooltip.
        super.method_25394(ctx, mouseX, mouseY, delta);
        
        // Render info badges for the config row
        boolean showConfigRow = section.equals("equipment") || section.equals("unplaced");
        boolean showTournamentView = showConfigRow && "tournament".equals(kind);
        if(showConfigRow) {
            int configY = top + panelHeight - 70;
            int infoKindX = left + 12 + 144 + 4;
            renderInfoBadge(ctx, infoKindX, configY + 3, mouseX, mouseY, kindTooltip(kind));
            if(showTournamentView) {
                int viewBtnW = 104;
                int viewBtnX = left + panelWidth - 12 - viewBtnW;
                int infoViewX = viewBtnX - 18;
                renderInfoBadge(ctx, infoViewX, configY + 3, mouseX, mouseY, viewTooltip(view));
            }
        }

        // Render active tooltips on top
        for(HoverRegion hr : hoverRegions) {
            // Bounds are inclusive on both ends, so neighbouring rectangles share an edge pixel
            // and the earlier region wins there. A region hit replaces any badge tooltip set
            // above.
            if(mouseX >= hr.x && mouseX <= hr.x + hr.w && mouseY >= hr.y && mouseY <= hr.y + hr.h) {
                activeTooltip = hr.tooltipSupplier.get();
                break;
            }
        }
        // Only one tooltip is drawn per frame, at the mouse position.
        if(activeTooltip != null && !activeTooltip.isEmpty()) {
            ctx.method_51434(field_22793, activeTooltip, mouseX, mouseY);
        }
    }

    /**
     * Draws a 14 pixel round info badge that highlights under the mouse and, when hovered, offers
     * its tooltip through activeTooltip; a later region match can still replace it.
     */
    private void renderInfoBadge(class_332 ctx, int x, int y, int mx, int my, List<class_2561> tooltip) {
        boolean hover = (mx >= x && mx <= x+14 && my >= y && my <= y+14);
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, 14, 14, 7, hover ? 0xFF0284C7 : 0xFF1E2D44, hover ? 0xFF38BDF8 : 0xFF3B82F6, 1);
        ctx.method_25300(field_22793, "ℹ", x + 7, y + 3, hover ? 0xFFFFFFFF : 0xFF93C5FD);
        if(hover && tooltip != null && !tooltip.isEmpty()) {
            activeTooltip = tooltip;
        }
    }

    /**
     * Subtitle of the header; unknown sections are shown as their raw key.
     */
    private String currentSectionTitle() {
        return switch(section) { 
            case "structures" -> tr("Structures","Structures"); 
            case "npcs" -> tr("PNJ Représentants","Representative NPCs"); 
            case "equipment" -> tr("Blasons & Panneaux","Crests & Boards"); 
            case "events" -> tr("Événements & Tournois","Events & Tournaments"); 
            case "auctions" -> tr("Salles des Ventes","Auction Houses"); 
            case "unplaced" -> tr("Éléments à Rattacher","Unbound Items"); 
            default -> section; 
        };
    }

    /**
     * Message for an empty list, chosen by tab key.
     */
    private static String emptyStateText(String sec) {
        return switch(sec) { 
            case "structures" -> tr("Aucune structure trouvée. Cliquez sur '+ Créer Structure' pour en fonder une !","No structures found. Click '+ Create Structure' to establish one!"); 
            case "npcs" -> tr("Aucun PNJ placé. Utilisez 'PNJ accueil ici' pour créer votre représentant !","No NPCs placed. Use 'Place lobby NPC' to spawn your representative!"); 
            case "equipment" -> tr("Aucun équipement posé. Choisissez un type et cliquez sur 'Poser ici' !","No equipment placed. Select a kind and click 'Place here'!"); 
            case "events" -> tr("Aucun événement en cours. Cliquez sur 'Proposer événement' !","No active events. Click 'Propose event' to submit one!"); 
            case "auctions" -> tr("Aucune salle des ventes. Créez-en une avec '+ Salle Principale' !","No auction houses. Create one with '+ Primary House'!"); 
            case "unplaced" -> tr("Aucun équipement non rattaché en attente de pose.","No unbound items awaiting placement."); 
            default -> tr("Aucun élément enregistré.","No registered items."); 
        };
    }

    /**
     * Tab tooltip; an unknown key gives a tooltip with only its key as title.
     */
    private List<class_2561> sectionTooltip(String secId) {
        return switch(secId) {
            case "structures" -> tip(tr("§b🏛 Onglet Structures", "§b🏛 Structures Tab"), tr("§7Consultez et administrez les structures et arènes de votre communauté.", "§7Browse and manage your community's arenas and buildings."), tr("§8• Cliquez sur une structure dans la liste pour la lier à vos équipements.", "§8• Click a structure to bind it for your equipment placements."), tr("§8• Utilisez 'Tableau de bord' pour ouvrir l'éditeur d'arène complet.", "§8• Use 'Dashboard' to open the complete arena editor."));
            case "npcs" -> tip(tr("§b👤 Onglet PNJ Représentants", "§b👤 Representative NPCs Tab"), tr("§7Gérez les PNJ de votre guilde visibles par tous les joueurs dans le monde.", "§7Manage your guild's NPCs visible to all players in the world."), tr("§8• 'PNJ accueil ici' installe votre représentant principal à votre position.", "§8• 'Place lobby NPC' spawns your primary lobby representative at your position."), tr("§8• Les PNJ permettent d'accéder à votre profil, vos quêtes et vos boutiques.", "§8• NPCs grant access to your profile, quests and community shops."));
            case "equipment" -> tip(tr("§b🛡 Onglet Blasons & Panneaux", "§b🛡 Crests & Boards Tab"), tr("§7Consultez, déplacez, modifiez ou retirez vos affichages 3D placés dans le monde.", "§7Browse, move, edit text or remove your in-world 3D displays."), tr("§8• Les blasons affichent le logo animé de votre communauté.", "§8• Crests showcase your community's animated emblem."), tr("§8• Les panneaux diffusent des annonces, des boutiques ou des classements.", "§8• Boards broadcast notices, shops, or real-time leaderboards."));
            case "events" -> tip(tr("§b🏆 Onglet Événements & Tournois", "§b🏆 Events & Tournaments Tab"), tr("§7Supervisez les tournois et concours organisés par votre guilde.", "§7Oversee tournaments and contests organized by your guild."), tr("§8• 'Proposer événement' soumet un nouveau concours pour validation.", "§8• 'Propose event' submits a new contest for staff approval."), tr("§8• 'Tournoi' affiche l'arbre des combats et l'avancement des matchs.", "§8• 'Tournament' displays match brackets and combat progress."));
            case "auctions" -> tip(tr("§b⚖ Onglet Salles des Ventes", "§b⚖ Auction Houses Tab"), tr("§7Gérez les hôtels des ventes réservés aux membres ou ouverts au public.", "§7Manage auction rooms reserved for members or open to the public."), tr("§8• Créez une salle des ventes Principale ou Secondaire.", "§8• Set up Primary or Secondary auction rooms."));
            case "unplaced" -> tip(tr("§b🔗 Onglet À Rattacher", "§b🔗 Unbound Items Tab"), tr("§7Équipements et récompenses en attente d'association à une structure.", "§7Items awaiting association with an active structure."), tr("§8• Liez d'abord une structure dans l'onglet 'Structures', puis cliquez sur 'Rattacher & poser'.", "§8• First bind a structure, then click 'Attach & place' to deploy it."));
            default -> tip(secId);
        };
    }

    /**
     * Kind tooltip shared by the kind button and its badge; an unknown kind shows its key only.
     */
    private List<class_2561> kindTooltip(String k) {
        return switch(k) {
            case "coat_of_arms" -> tip(tr("§b🛡 Blason 3D de Communauté", "§b🛡 3D Community Crest"), tr("§7Modèle 3D animé projetant la bannière et le blason de votre guilde.", "§7Animated 3D model projecting your guild's official banner and crest."), tr("§8• Visibilité prestige dans vos bâtiments et arènes.", "§8• Prestigious focal point for your buildings and arenas."));
            case "general" -> tip(tr("§b📢 Affichage Communautaire (Interne)", "§b📢 Community Bulletin Board (Private)"), tr("§7Panneau d'annonces réservé exclusivement aux membres de votre communauté.", "§7Private notice board reserved exclusively for guild members."), tr("§8• Les membres peuvent y publier des notes, messages et alertes internes.", "§8• Members can post internal notices, alerts, and updates."));
            case "shop" -> tip(tr("§b🛒 Boutique Communautaire", "§b🛒 Community Shop"), tr("§7Comptoir d'échange physique réservé aux membres de votre guilde.", "§7Physical trading counter reserved for your guild members."), tr("§6⚡ Condition : §fTechnologie Commerce Palier I", "§6⚡ Condition: §fCommerce Technology Tier I"), tr("§8• Permet de vendre et acheter des objets avec les fonds de guilde.", "§8• Buy and sell items using guild funds."));
            case "shop_public" -> tip(tr("§b🏪 Boutique Publique", "§b🏪 Public Shop"), tr("§7Comptoir de vente physique accessible à l'ensemble des visiteurs du serveur.", "§7Physical in-world shop accessible to all server visitors."), tr("§6⚡ Condition : §fTechnologie Commerce Palier III", "§6⚡ Condition: §fCommerce Technology Tier III"), tr("§8• Idéal pour générer des revenus en vendant vos objets aux visiteurs.", "§8• Great for earning funds by selling items to travelers."));
            case "job" -> tip(tr("§b📝 Panneau de Recrutement", "§b📝 Recruitment Board"), tr("§7Affiche les critères d'adhésion et permet aux joueurs de postuler.", "§7Displays guild recruitment rules and allows players to apply."), tr("§8• Les candidatures apparaissent directement dans le hub de guilde.", "§8• Applications appear directly in your Community Hub."));
            case "public" -> tip(tr("§b🌐 Panneau Public", "§b🌐 Public Notice Board"), tr("§7Panneau d'information lisible par tous les joueurs du serveur.", "§7General information board visible to every server player."));
            case "event" -> tip(tr("§b🏆 Affiche d'Événement", "§b🏆 Event Board"), tr("§7Présente les détails d'un événement, les dates et permet de s'inscrire.", "§7Displays event details, schedule and allows player registrations."));
            case "tournament" -> tip(tr("§b⚔ Affichage de Tournoi", "§b⚔ Tournament Board"), tr("§7Panneau dynamique affichant l'arbre des combats (bracket) et les vainqueurs.", "§7Dynamic board showing match brackets and tournament champions."));
            case "market" -> tip(tr("§b⚖ Marché Public", "§b⚖ Public Marketplace"), tr("§7Borne interactive d'accès à la place de marché de la communauté.", "§7Interactive terminal granting access to the community marketplace."), tr("§6⚡ Condition : §fTechnologie Commerce Palier IV (Marché en Arène)", "§6⚡ Condition: §fCommerce Technology Tier IV (Arena Market)"), tr("§8• Permet d'installer des stands de vente dans vos structures.", "§8• Allows setting up market stands inside your structures."));
            case "auction" -> tip(tr("§b🏷 Panneau d'Enchères", "§b🏷 Auction Board"), tr("§7Affiche les enchères actives en cours et permet d'y miser directement.", "§7Displays ongoing live auctions and allows instant bidding."), tr("§6⚡ Condition : §fTechnologie Commerce Palier IV (Hôtel des Ventes)", "§6⚡ Condition: §fCommerce Technology Tier IV (Auction House)"), tr("§8• Requiert une salle des ventes principale active.", "§8• Requires an active primary auction house."));
            case "leaderboard_level" -> tip(tr("§b📊 Classement par Niveau", "§b📊 Level Leaderboard"), tr("§7Hologramme en direct du classement des membres par niveau d'expertise.", "§7Live holographic ranking of guild members by level."), tr("§6⚡ Condition : §fTechnologie Social Palier V", "§6⚡ Condition: §fSocial Technology Tier V"));
            case "leaderboard_members" -> tip(tr("§b👥 Classement par Membres", "§b👥 Members Leaderboard"), tr("§7Hologramme affichant l'effectif et le rang de la communauté.", "§7Holographic board showing roster size and community rank."), tr("§6⚡ Condition : §fTechnologie Social Palier V", "§6⚡ Condition: §fSocial Technology Tier V"));
            case "leaderboard_activity" -> tip(tr("§b⚡ Classement d'Activité", "§b⚡ Activity Leaderboard"), tr("§7Hologramme récompensant les membres les plus actifs de la semaine.", "§7Hologram rewarding the most active members of the week."), tr("§6⚡ Condition : §fTechnologie Social Palier V", "§6⚡ Condition: §fSocial Technology Tier V"));
            case "leaderboard_xp" -> tip(tr("§b🌟 Classement XP Interne", "§b🌟 Member XP Leaderboard"), tr("§7Hologramme des meilleurs contributeurs d'XP à la guilde.", "§7Leaderboard honoring top XP contributors to the guild pool."), tr("§6⚡ Condition : §fTechnologie Social Palier VI", "§6⚡ Condition: §fSocial Technology Tier VI"));
            default -> tip(k);
        };
    }

    /**
     * View tooltip shared by the view button and its badge.
     */
    private List<class_2561> viewTooltip(String v) {
        return switch(v) {
            case "full" -> tip(tr("§e📄 Vue Complète", "§e📄 Full View"), tr("§7Affiche l'intégralité du contenu, description et pagination.", "§7Displays complete content, descriptions and pagination."));
            case "score" -> tip(tr("§e🎯 Vue Scores", "§e🎯 Score View"), tr("§7Focalisé sur les scores récents et les résultats chiffrés.", "§7Focused on recent scores and numerical results."));
            case "bracket" -> tip(tr("§e⚔ Vue Arbre (Bracket)", "§e⚔ Bracket View"), tr("§7Met en valeur l'arbre d'élimination directe du tournoi.", "§7Emphasizes the tournament direct-elimination bracket tree."));
            case "losers" -> tip(tr("§e🛡 Vue Repêchage (Losers)", "§e🛡 Losers Bracket View"), tr("§7Affiche le tableau de repêchage et les matchs de barrage.", "§7Displays consolation brackets and tie-break matches."));
            default -> tip(v);
        };
    }

    /**
     * Builds a row tooltip from the row's own fields and the current section. Any row carrying
     * npc_kind uses the NPC layout whatever the section. Every variant ends with a selected or
     * click-to-select line, decided by reference equality with selected.
     */
    private List<class_2561> rowTooltip(JsonObject row, String sec) {
        List<class_2561> list = new ArrayList<>();
        boolean isSelected = (selected == row);
        
        if ("npcs".equals(sec) || row.has("npc_kind")) {
            // Upper-casing makes the kind checks case-insensitive.
            String k = str(row, "npc_kind").toUpperCase(Locale.ROOT);
            String roleTitle = switch(k) {
                case "HUB" -> tr("§a👤 PNJ d'Accueil Principal (Hub)", "§a👤 Main Lobby Representative NPC");
                case "MARKET" -> tr("§6🛒 Comptoir Commercial Privé", "§6🛒 Private Guild Market NPC");
                case "PUBLIC_MARKET" -> tr("§e🏪 Marché Public Communautaire", "§e🏪 Public Community Market NPC");
                case "AUCTION" -> tr("§d🏷 Commissaire-Priseur (Enchères)", "§d🏷 Community Auctioneer NPC");
                case "XP_RANK_1" -> tr("§e🥇 Statut Podium XP - Rang 1", "§e🥇 XP Leaderboard Statue - Rank #1");
                case "XP_RANK_2" -> tr("§f🥈 Statut Podium XP - Rang 2", "§f🥈 XP Leaderboard Statue - Rank #2");
                case "XP_RANK_3" -> tr("§6🥉 Statut Podium XP - Rang 3", "§6🥉 XP Leaderboard Statue - Rank #3");
                default -> tr("§b👤 PNJ Représentant Communautaire", "§b👤 Representative Community NPC");
            };
            list.add(class_2561.method_43470(roleTitle).method_27694(s -> s.method_10982(true)));
            
            String roleDesc = switch(k) {
                case "HUB" -> tr("§7Permet aux membres d'accéder au hub d'accueil, aux annonces et aux profils de la communauté.", "§7Allows members to access the community hub, announcements, and profiles.");
                case "MARKET" -> tr("§7Permet aux membres de la communauté de vendre et d'acheter des objets entre eux.", "§7Allows community members to trade items with each other privately.");
                case "PUBLIC_MARKET" -> tr("§7Permet à tous les joueurs du serveur de consulter et d'acheter les articles de votre communauté.", "§7Allows all server players to browse and purchase items sold by your community.");
                case "AUCTION" -> tr("§7Permet de participer aux salles des ventes, miser et gérer les enchères de guilde.", "§7Allows participating in auction houses, placing bids, and managing guild auctions.");
                case "XP_RANK_1", "XP_RANK_2", "XP_RANK_3" -> tr("§7Invoque un PNJ personnalisé à l'effigie du contributeur d'XP classé à ce rang dans la guilde.", "§7Spawns a custom NPC representing the guild member holding this XP rank.");
                default -> tr("§7PNJ officiel d'interaction pour les services de la communauté.", "§7Official interaction NPC providing community services.");
            };
            list.add(class_2561.method_43470(roleDesc));
            
            // Kinds without a requirement add no condition line.
            String cond = switch(k) {
                case "MARKET" -> tr("§6⚡ Condition : §fTechnologie Commerce Palier II (Comptoir Privé)", "§6⚡ Condition: §fCommerce Technology Tier II (Private Stand)");
                case "PUBLIC_MARKET" -> tr("§6⚡ Condition : §fTechnologie Commerce Palier III (Marché Public)", "§6⚡ Condition: §fCommerce Technology Tier III (Public Market)");
                case "AUCTION" -> tr("§6⚡ Condition : §fTechnologie Commerce Palier IV (Commissaire-Priseur)", "§6⚡ Condition: §fCommerce Technology Tier IV (Auctioneer)");
                case "XP_RANK_1", "XP_RANK_2", "XP_RANK_3" -> tr("§6⚡ Condition : §fTechnologie Social Palier VII (Top 3 XP)", "§6⚡ Condition: §fSocial Technology Tier VII (Top 3 XP)");
                case "HUB" -> tr("§a✔ Condition : §fAccessible dès le niveau 1", "§a✔ Condition: §fAccessible from level 1");
                default -> "";
            };
            if(!cond.isBlank()) list.add(class_2561.method_43470(cond));
            
            JsonObject npc = row.has("npc") && row.get("npc").isJsonObject() ? row.getAsJsonObject("npc") : null;
            // Counts as placed only when npc has x, y and z; a formatting failure, such as a
            // non-numeric coordinate, only drops the coordinates line.
            if(npc != null && npc.has("x") && npc.has("y") && npc.has("z")) {
                list.add(class_2561.method_43470(tr("§8• Statut : §a✔ Posé dans le monde", "§8• Status: §a✔ Placed in the world")));
                try {
                    String pos = String.format(Locale.ROOT, "%.1f / %.1f / %.1f", npc.get("x").getAsDouble(), npc.get("y").getAsDouble(), npc.get("z").getAsDouble());
                    list.add(class_2561.method_43470("§8• " + tr("Coordonnées : §b", "Coordinates: §b") + pos));
                } catch (Exception ignored) {}
            } else {
                list.add(class_2561.method_43470(tr("§8• Statut : §e⚠ Non encore posé dans le monde", "§8• Status: §e⚠ Not placed in the world yet")));
            }
            list.add(class_2561.method_43470(tr("§8Actions : 'Poser / déplacer' vers vous, 'Retirer PNJ' pour supprimer.", "§8Actions: 'Place / move' to your position, 'Remove NPC' to delete.")));
        } else {
            if("structures".equals(sec)) {
                String name = str(row, "name");
                if(name.isBlank()) name = str(row, "id");
                list.add(class_2561.method_43470("🏛 §f" + name).method_27694(s -> s.method_10982(true)));
                if(row.has("id")) list.add(class_2561.method_43470("§8" + tr("Identifiant : §7", "ID: §7") + str(row, "id")));
                
                list.add(class_2561.method_43470(tr("§7Structure et arène officielle enregistrée pour votre communauté.", "§7Official registered structure and arena for your community.")));
                list.add(class_2561.method_43470(tr("§7Sert de point d'ancrage pour les épreuves de quête et la pose de blasons & panneaux.", "§7Serves as an anchor for quest trials and placing crests & bulletin boards.")));
                
                String structId = str(row, "id");
                // Compares with the bound structure id, ignoring case.
                if(structId.equalsIgnoreCase(structure)) {
                    list.add(class_2561.method_43470(tr("§a✔ Structure actuellement liée (Active pour vos affichages)", "§a✔ Currently bound structure (Active for placing displays)")));
                } else {
                    list.add(class_2561.method_43470(tr("§e▶ Cliquez pour lier cette structure aux futurs équipements", "§e▶ Click to bind this structure to future equipment")));
                }
                list.add(class_2561.method_43470(tr("§8• 'Tableau de bord' (ou Double-Clic) : Zones, PNJ combat & cinématiques.", "§8• 'Dashboard' (or Double-Click): Zones, trainer NPCs & cinematics.")));
                list.add(class_2561.method_43470(tr("§8• 'Ouvrir le Graph' : Graphe 2D interactif des épreuves et étapes.", "§8• 'Open Graph': Interactive 2D graph of quest trials & steps.")));
            } else if("equipment".equals(sec)) {
                String rKind = str(row, "kind");
                String kindLabel = label(rKind);
                String title = kindLabel;
                // Appends the row's content to the title when it is not blank.
                if(row.has("content") && !str(row, "content").isBlank()) {
                    title += " · §f" + str(row, "content");
                }
                list.add(class_2561.method_43470(title).method_27694(s -> s.method_10982(true)));
                if(row.has("id")) list.add(class_2561.method_43470("§8" + tr("Identifiant : §7", "ID: §7") + str(row, "id")));
                
                list.add(class_2561.method_43470("§8" + tr("Type : ", "Type: ") + "§f" + kindLabel));
                String desc = switch(rKind) {
                    case "coat_of_arms", "crest" -> tr("§7Projette le blason et les armoiries 3D animées de votre communauté.", "§7Projects your community's animated 3D crest and banner in the world.");
                    case "general" -> tr("§7Affiche les messages, règles et annonces internes pour vos membres.", "§7Displays internal bulletin messages, rules, and announcements for members.");
                    case "job" -> tr("§7Tableau de recrutement et d'offres de quêtes pour les aventuriers.", "§7Recruitment and quest mission board for adventurers and artisans.");
                    case "public" -> tr("§7Panneau d'affichage public visible par tous les joueurs du serveur.", "§7Public bulletin board visible to all players on the server.");
                    case "event", "tournament" -> tr("§7Affiche en jeu les tournois, brackets et compétitions de guilde.", "§7Displays tournaments, brackets, and guild events in-game.");
                    case "auction" -> tr("§7Affiche les salles des ventes et les enchères en direct.", "§7Displays live auction houses and bidding activity.");
                    case "shop", "shop_public", "market" -> tr("§7Étal commercial interactif pour les échanges de ressources.", "§7Interactive market stand for trading resources.");
                    case "leaderboard_level", "leaderboard_members", "leaderboard_activity", "leaderboard_xp" -> tr("§7Panneau affichant en temps réel les classements de votre guilde.", "§7Live board displaying your community leaderboards.");
                    default -> tr("§7Équipement ou affichage physique placé dans le monde.", "§7Physical equipment or display placed in the world.");
                };
                list.add(class_2561.method_43470(desc));
                
                if(row.has("structure_id") && !str(row, "structure_id").isBlank()) {
                    list.add(class_2561.method_43470("§8" + tr("Structure liée : §e", "Bound structure: §e") + str(row, "structure_id")));
                }
                // Coordinates appear only when all three keys exist; a non-numeric value drops the
                // line.
                if(row.has("x") && row.has("y") && row.has("z")) {
                    try {
                        String pos = String.format(Locale.ROOT, "%.1f / %.1f / %.1f", row.get("x").getAsDouble(), row.get("y").getAsDouble(), row.get("z").getAsDouble());
                        list.add(class_2561.method_43470("§8" + tr("Coordonnées : §b", "Coordinates: §b") + pos));
                    } catch (Exception ignored) {}
                }
                list.add(class_2561.method_43470(tr("§8Actions : 'Déplacer ici', 'Modifier texte', 'Gérer sélection' ou 'Retirer'.", "§8Actions: 'Move here', 'Edit text', 'Manage' or 'Remove'.")));
            } else if("unplaced".equals(sec)) {
                String rKind = str(row, "kind");
                String kindLabel = label(rKind);
                list.add(class_2561.method_43470("🔗 " + kindLabel).method_27694(s -> s.method_10982(true)));
                if(row.has("id")) list.add(class_2561.method_43470("§8" + tr("Identifiant : §7", "ID: §7") + str(row, "id")));
                
                list.add(class_2561.method_43470(tr("§7Élément de guilde existant mais non encore posé ou rattaché.", "§7Existing guild item currently not placed or attached to a structure.")));
                list.add(class_2561.method_43470(tr("§7Permet de le lier à la structure active et de le faire apparaître à votre position.", "§7Allows binding it to the active structure and placing it at your coordinates.")));
                list.add(class_2561.method_43470(tr("§8Action : Cliquez sur 'Rattacher & poser' pour le déployer.", "§8Action: Click 'Attach & place' to deploy it in the world.")));
            } else if("events".equals(sec)) {
                String title = str(row, "name");
                if(title.isBlank()) title = str(row, "title");
                if(title.isBlank()) title = str(row, "id");
                list.add(class_2561.method_43470("🏆 §f" + title).method_27694(s -> s.method_10982(true)));
                if(row.has("id")) list.add(class_2561.method_43470("§8" + tr("Identifiant : §7", "ID: §7") + str(row, "id")));
                
                list.add(class_2561.method_43470(tr("§7Tournoi ou événement officiel organisé par votre communauté.", "§7Official tournament or event organized by your community.")));
                list.add(class_2561.method_43470(tr("§7Permet aux membres et participants de s'affronter selon des règles définies.", "§7Allows participants to compete under defined rules and score standings.")));
                list.add(class_2561.method_43470(tr("§8Actions : 'Tournoi' pour consulter l'arbre, 'Validations' pour l'historique staff.", "§8Actions: 'Tournament' to view brackets, 'Approvals' for staff tracking.")));
            } else if("auctions".equals(sec)) {
                String title = str(row, "name");
                if(title.isBlank()) title = str(row, "id");
                list.add(class_2561.method_43470("⚖ §f" + title).method_27694(s -> s.method_10982(true)));
                if(row.has("id")) list.add(class_2561.method_43470("§8" + tr("Identifiant : §7", "ID: §7") + str(row, "id")));
                
                list.add(class_2561.method_43470(tr("§7Comptoir officiel de vente aux enchères de votre communauté.", "§7Official auction house of your community.")));
                list.add(class_2561.method_43470(tr("§7Permet de mettre en vente des objets rares, placer des enchères et suivre les adjudications.", "§7Allows listing rare items, placing live bids, and tracking lot closings.")));
                list.add(class_2561.method_43470(tr("§8Action : Cliquez sur 'Gérer sélection' pour ouvrir le tableau des enchères.", "§8Action: Click 'Manage' to open the auction dashboard.")));
            } else {
                String name = rowLabel(row);
                list.add(class_2561.method_43470(name).method_27694(s -> s.method_10982(true)));
                if(row.has("id")) list.add(class_2561.method_43470("§8" + tr("Identifiant : §7", "ID: §7") + str(row, "id")));
            }
        }
        
        // Shared closing line of every tooltip variant.
        if(isSelected) {
            list.add(class_2561.method_43470(tr("§a✔ Cet élément est actuellement sélectionné.", "§a✔ This item is currently selected.")));
        } else {
            list.add(class_2561.method_43470(tr("§e▶ Cliquez pour sélectionner cet élément.", "§e▶ Click to select this item.")));
        }
        
        return list;
    }

    /**
     * Increments generation first, so replies still in flight are dropped instead of rebuilding or
     * opening screens, then opens the community hub.
     */
    @Override public void method_25419() { generation++; field_22787.method_1507(new CommunityHubScreen()); }
    @Override public boolean method_25421() { return false; }
}
