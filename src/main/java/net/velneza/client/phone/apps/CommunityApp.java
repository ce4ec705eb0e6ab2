/*
 * Keeps the current page as a list of rows, each either plain text or a button, and draws it on
 * each render. render is the driver. When the page or the active community changes, it calls load.
 * load fills the rows at once, or adds a loading row that a request completion replaces, guarded
 * by the generation counter. Button presses, bottom-bar taps and dialog actions switch page, open
 * a modal, or send a change through act, which reports in a status toast and forces a rebuild.
 * While a dialog or the banner editor is open, it takes the clicks, keys and scrolling.
 */
package net.velneza.client.phone.apps;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Consumer;

import net.velneza.client.phone.gui.ModernLeaguePhoneScreen;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.community.CommunityManager;
import net.velneza.community.CommunityMobileNavigation;
import net.velneza.community.CommunityMobileNavigation.Page;
import net.velneza.community.gui.CommunityBannerRenderer;
import net.velneza.community.model.ChatChannel;
import net.velneza.community.model.ChatMessage;
import net.velneza.community.model.CommunityData;
import net.velneza.community.model.CommunityExpertise;
import net.velneza.community.model.CommunityMember;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_5481;

/**
 * The phone's community app: the compact pages of CommunityMobileNavigation over the community
 * backend, four primary pages and a "More" list in the bottom bar, forms and confirmations in a
 * CommunityMobileDialog and the banner in a CommunityMobileBannerEditor.
 */
public class CommunityApp {
    private static final int BG = 0xFF0B111C, CARD = 0xFF121A2A, CARD_HOVER = 0xFF1A263B, BORDER = 0xFF22314A, CYAN = 0xFF38BDF8;
    private static final int HEADER_H = 34, NAV_H = 34, ROW_H = 24;

    /** One line of a page; a row with an action is drawn as a button. */
    private record Row(String text, Runnable action) {}

    private final CommunityManager manager = CommunityManager.get();
    /**
     * The page shown when More is closed. open sets it and clears loadedPage, so the next render
     * rebuilds the rows.
     */
    private Page page = Page.HOME;
    /**
     * When true, the body lists the More pages instead of the rows and the header reads More.
     */
    private boolean moreOpen;
    /**
     * Rows of the current page. load replaces the list, and fill callbacks add to it later.
     */
    private List<Row> rows = new ArrayList<>();
    /**
     * The page and community id the rows were built for. render reloads when loadedPage differs
     * from page. Setting loadedPage to null is how actions and tick ask for a rebuild.
     */
    private Page loadedPage;
    private String loadedFor = "";
    /**
     * Counts loads and disposals. A fill callback whose captured value no longer matches is
     * discarded.
     */
    private long generation;
    /**
     * Toast text above the bottom bar; blank hides it. It is cleared on page change and before a
     * row action runs.
     */
    private String status = "";
    /**
     * The banner editor takes precedence over the dialog when both are set.
     */
    private CommunityMobileDialog dialog;
    private CommunityMobileBannerEditor bannerEditor;
    /**
     * targetScroll is the wanted offset, clamped on each render to the content height. scroll
     * follows it and is the offset used for drawing.
     */
    private float scroll, targetScroll;

    private static boolean en() { return LanguageUtil.isEnglish(); }

    /**
     * Returns the English text when LanguageUtil reports English, and the French one otherwise.
     */
    private static String tr(String fr, String english) { return en() ? english : fr; }

    /**
     * Name from method_5845, or an empty string when there is no client or player. It is passed to
     * the API as the actor of changes.
     */
    private static String actor() {
        class_310 client = class_310.method_1551();
        return client != null && client.field_1724 != null ? client.field_1724.method_5845() : "";
    }

    private CommunityData community() { return manager.getActiveCommunity(); }

    /** The page is rebuilt when the active community changes under it. */
    public void tick() {
        CommunityData community = community();
        String id = community == null ? "" : community.id;
        // Only a page already built is invalidated. Example: leaving community "a" turns the id to
        // "", which differs from loadedFor "a", so the next render reloads.
        if (loadedPage != null && !id.equals(loadedFor)) loadedPage = null;
    }

    /**
     * Resets the per-page view. Closing More here means that picking a More page returns the body
     * to rows.
     */
    private void open(Page next) {
        page = next;
        moreOpen = false;
        loadedPage = null;
        targetScroll = scroll = 0;
        status = "";
    }

    private void load() {
        CommunityData community = community();
        loadedPage = page;
        loadedFor = community == null ? "" : community.id;
        // The new generation makes callbacks from every earlier load stale before new requests
        // start.
        long request = ++generation;
        rows = new ArrayList<>();
        // Pages that need membership show a prompt and an Explore button instead of querying the
        // API without a community.
        if (community == null && CommunityMobileNavigation.requiresMembership(page)) {
            rows.add(new Row(tr("§7Rejoignez une communauté pour voir cette page.", "§7Join a community to see this page."), null));
            rows.add(new Row(tr("Explorer les communautés", "Explore communities"), () -> open(Page.EXPLORE)));
            return;
        }
        // HOME, COMMUNITY and SHOP fill rows at once. Pages that fetch go through fill and show a
        // loading row first.
        switch (page) {
            case HOME -> home(community);
            case COMMUNITY -> {
                for (CommunityMember member : manager.getMembers())
                    rows.add(new Row("§f" + member.username + " §7· " + member.role + " · Lv " + member.level, null));
                if (rows.isEmpty()) rows.add(new Row(tr("§7Aucun membre chargé.", "§7No member loaded."), null));
            }
            // describe flattens the progression JSON into one text row per primitive value.
            case PROGRESSION -> fill(request, manager.getApi().fetchProgression(community.id), json -> describe(json, "", rows));
            case SOCIAL -> social();
            // Lists communities from fetchCommunities with an empty argument, and each row opens a
            // join dialog for that community.
            case EXPLORE -> fill(request, manager.getApi().fetchCommunities(""), list -> {
                for (CommunityData other : list) rows.add(new Row("§f" + other.name + " §7[" + other.tag + "] Lv " + other.level
                        + " · " + other.membersCount + "/" + other.maxMembers, () -> joinDialog(other)));
            });
            case TECHNOLOGY -> fill(request, manager.getApi().fetchCommunityExpertise(community.id), list -> {
                for (CommunityExpertise expertise : list) rows.add(new Row("§f" + expertise.getDisplayName() + " §7Lv " + expertise.level
                        + " · " + expertise.progressPercentage + "%" + (expertise.capped ? tr(" · plafond", " · capped") : ""), null));
            });
            case SHOP -> {
                // Locale.US fixes the separators: 1234.5 LWC shows as 1,234.5000 and 0.5 LWRC as
                // 0.50.
                rows.add(new Row(String.format(Locale.US, "§e%,.4f LWC §7· §b%,.2f LWRC", community.lwcTreasuryBalance, community.lwrcTreasuryBalance), null));
                rows.add(new Row(tr("Donner au trésor", "Donate to the treasury"), this::donateDialog));
            }
            case LEADERBOARD -> fill(request, manager.getApi().fetchLeaderboard(), list -> {
                int rank = 1;
                // rank++ yields the value before the increment, so the first entry of the returned
                // list is #1.
                for (CommunityData other : list) rows.add(new Row("§e#" + rank++ + " §f" + other.name + " §7[" + other.tag + "] Lv " + other.level, null));
            });
            case MANAGEMENT -> {
                // The banner button is added before fill, so it sits above the loading row and the
                // page never ends empty.
                rows.add(new Row(tr("Modifier la bannière", "Edit the banner"), () -> openBannerEditor(community)));
                fill(request, manager.getApi().fetchApplications(community.id), applications -> {
                    for (JsonElement element : applications) {
                        JsonObject application = element.getAsJsonObject();
                        // text turns missing or null fields into empty strings, so a partial
                        // application still makes a row.
                        rows.add(new Row("§f" + text(application, "username") + " §7" + text(application, "message"), () -> applicationDialog(application)));
                    }
                });
            }
            default -> rows.add(new Row(tr("§7Page disponible sur le PC.", "§7Page available on the PC."), null));
        }
    }

    private void home(CommunityData community) {
        if (community == null) {
            rows.add(new Row(tr("§7Vous n’êtes dans aucune communauté.", "§7You are in no community."), null));
            rows.add(new Row(tr("Explorer les communautés", "Explore communities"), () -> open(Page.EXPLORE)));
            return;
        }
        rows.add(new Row("§f§l" + community.name + " §7[" + community.tag + "]", null));
        // XP shows progress inside the level as xp over xp plus xpToNext: xp 120 with xpToNext 80
        // reads 120/200.
        rows.add(new Row("§7Lv §f" + community.level + " §7· XP §f" + community.xp + "/" + (community.xp + community.xpToNext), null));
        rows.add(new Row("§7" + tr("Membres", "Members") + " §f" + community.membersCount + "/" + community.maxMembers + " §7· " + tr("Rôle", "Role") + " §f" + community.myRole, null));
        if (community.description != null && !community.description.isBlank()) rows.add(new Row("§7" + community.description, null));
        // The dialog's close callback clears the field. Leave sends leaveCommunity and reports
        // through act, while Back does nothing of its own.
        rows.add(new Row(tr("Quitter la communauté", "Leave the community"), () -> {
            dialog = new CommunityMobileDialog(tr("Quitter ", "Leave ") + community.name, tr("Vous quitterez cette communauté.", "You will leave this community."), () -> dialog = null);
            dialog.actions.add(new CommunityMobileDialog.Action(tr("Quitter", "Leave"), () -> act(manager.getApi().leaveCommunity(community.id, actor()),
                    tr("Vous avez quitté la communauté.", "You left the community."))));
            dialog.actions.add(new CommunityMobileDialog.Action(tr("Retour", "Back"), () -> { }));
        }));
    }

    private void social() {
        ChatChannel active = manager.getActiveChannel();
        for (ChatChannel channel : manager.getChannels())
            rows.add(new Row((channel == active ? "§b● " : "§7○ ") + "§f#" + channel.name, () -> { manager.switchChannel(channel); loadedPage = null; }));
        List<ChatMessage> history = manager.getChatHistory();
        // Shows at most the last 20 messages. With 35 in history these are indexes 15 to 34, and
        // with fewer than 20 all are shown. senderName is preferred, and username is shown when it
        // is null.
        for (ChatMessage message : history.subList(Math.max(0, history.size() - 20), history.size()))
            rows.add(new Row("§b" + (message.senderName == null ? message.username : message.senderName) + ": §f" + message.content, null));
        if (active != null) rows.add(new Row(tr("Écrire un message", "Write a message"), () -> {
            dialog = new CommunityMobileDialog("#" + active.name, null, () -> dialog = null);
            CommunityMobileDialog.Field field = new CommunityMobileDialog.Field(tr("Message", "Message"), "", 256);
            dialog.fields.add(field);
            // field.value holds the typed text when Send runs. Clearing loadedPage rebuilds the
            // history.
            dialog.actions.add(new CommunityMobileDialog.Action(tr("Envoyer", "Send"), () -> { manager.sendMessage(field.value); loadedPage = null; }));
        }));
    }

    private void joinDialog(CommunityData other) {
        // Type "apply", in any case, means an application with a message, and any other type joins
        // at once. The message field is always created but is only shown for applications.
        boolean apply = "apply".equalsIgnoreCase(other.type);
        dialog = new CommunityMobileDialog(other.name, other.description, () -> dialog = null);
        CommunityMobileDialog.Field message = new CommunityMobileDialog.Field(tr("Message de candidature", "Application message"), "", 200);
        if (apply) dialog.fields.add(message);
        dialog.actions.add(new CommunityMobileDialog.Action(apply ? tr("Envoyer la candidature", "Send application") : tr("Confirmer et rejoindre", "Confirm and join"), () -> act(
                apply ? manager.getApi().applyToCommunity(other.id, message.value) : manager.getApi().joinCommunity(other.id, actor()),
                apply ? tr("Candidature envoyée à ", "Application sent to ") + other.name : tr("Vous avez rejoint ", "You joined ") + other.name)));
    }

    private void donateDialog() {
        CommunityData community = community();
        if (community == null) return;
        dialog = new CommunityMobileDialog(tr("Donner au trésor", "Donate to the treasury"), null, () -> dialog = null);
        CommunityMobileDialog.Field amount = new CommunityMobileDialog.Field(tr("Montant", "Amount"), "", 12);
        dialog.fields.add(amount);
        dialog.actions.add(new CommunityMobileDialog.Action(tr("Envoyer", "Send"), () -> {
            double value;
            // A comma is accepted as the decimal separator, so "12,5" parses as 12.5. Text that
            // still fails shows an error toast and sends nothing.
            try { value = Double.parseDouble(amount.value.trim().replace(',', '.')); } catch (NumberFormatException e) { status = tr("§cMontant invalide", "§cInvalid amount"); return; }
            act(manager.getApi().donateToTreasury(community.id, value, actor()), tr("Don envoyé.", "Donation sent."));
        }));
    }

    private void applicationDialog(JsonObject application) {
        // The id is read once when the dialog opens and is reused by both the accept and decline
        // requests.
        String id = text(application, "id");
        dialog = new CommunityMobileDialog(text(application, "username"), text(application, "message"), () -> dialog = null);
        dialog.actions.add(new CommunityMobileDialog.Action(tr("Accepter", "Accept"), () -> act(manager.getApi().respondApplication(id, true), tr("Candidature acceptée.", "Application accepted."))));
        dialog.actions.add(new CommunityMobileDialog.Action(tr("Refuser", "Decline"), () -> act(manager.getApi().respondApplication(id, false), tr("Candidature refusée.", "Application declined."))));
    }

    private void openBannerEditor(CommunityData community) {
        // The save callback receives the edited pixels. It sends them as banner_data, with the
        // community's revision as expected_revision.
        bannerEditor = new CommunityMobileBannerEditor(community.copyBannerColors(), () -> bannerEditor = null, pixels -> {
            JsonArray data = new JsonArray();
            // Each colour becomes eight upper-case hex digits, for example 0xFF38BDF8 becomes
            // "#FF38BDF8". A negative int prints in its unsigned form, as %X does for Integer.
            for (int color : pixels) data.add(String.format("#%08X", color));
            JsonObject body = new JsonObject();
            body.add("banner_data", data);
            body.addProperty("expected_revision", community.revision);
            // thenApply runs CommunityBannerRenderer.clear only after a successful update. A
            // failure skips it and reaches act as the error.
            act(manager.getApi().updateCommunity(community.id, body, actor()).thenApply(updated -> { CommunityBannerRenderer.clear(); return updated; }),
                    tr("Bannière enregistrée.", "Banner saved."));
        });
    }

    /** Runs a change, then shows its outcome and reloads the communities and the page. */
    private void act(CompletableFuture<?> request, String done) {
        status = tr("§7Envoi…", "§7Sending…");
        // The outcome is handled inside class_310.method_1551().execute. There the toast shows
        // success or the unwrapped error, the community list is refreshed, and loadedPage is
        // cleared to rebuild the page. There is no generation check, so the result still shows
        // after a page change or dispose.
        request.whenComplete((result, error) -> class_310.method_1551().execute(() -> {
            status = error == null ? "§a" + done : "§c" + message(error);
            manager.refreshMyCommunities(actor());
            loadedPage = null;
        }));
    }

    private <T> void fill(long request, CompletableFuture<T> future, Consumer<T> apply) {
        // The loading row stays until the future completes. The completion is handed to execute
        // and is dropped when request no longer equals generation.
        Row loading = new Row(tr("§7Chargement…", "§7Loading…"), null);
        rows.add(loading);
        future.whenComplete((value, error) -> class_310.method_1551().execute(() -> {
            // Example: open Leaderboard, then switch to Explore before it answers. generation has
            // risen, so the late list is never added to Explore's rows.
            if (request != generation) return;
            rows.remove(loading);
            if (error != null) rows.add(new Row("§c" + message(error), null));
            else apply.accept(value);
            // When neither earlier rows nor the result left anything, a placeholder row is shown.
            if (rows.isEmpty()) rows.add(new Row(tr("§7Rien pour l’instant.", "§7Nothing yet."), null));
        }));
    }

    private static String message(Throwable error) {
        // Failures from CompletableFuture arrive wrapped in CompletionException, so the cause's
        // message is shown, or a generic word when it has none.
        Throwable cause = error instanceof CompletionException && error.getCause() != null ? error.getCause() : error;
        return cause.getMessage() == null ? tr("Échec", "Failed") : cause.getMessage();
    }

    /**
     * Recursively flattens an object, joining nested keys with dots: {"xp":5,"stats":{"wins":2}}
     * gives "xp: 5" and "stats.wins: 2". Arrays and JSON nulls are skipped.
     */
    private static void describe(JsonObject object, String prefix, List<Row> out) {
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            JsonElement value = entry.getValue();
            if (value.isJsonObject()) describe(value.getAsJsonObject(), prefix + entry.getKey() + ".", out);
            else if (value.isJsonPrimitive()) out.add(new Row("§7" + prefix + entry.getKey() + ": §f" + value.getAsString(), null));
        }
    }

    public void render(class_332 ctx, class_327 tr, int x, int y, int w, int h, double mx, double my, boolean click) {
        // Loading is lazy. Any change that clears loadedPage or switches page is rebuilt here,
        // just before drawing.
        if (loadedPage != page) load();
        // While a modal is open, clicks reach neither the rows nor the bottom bar.
        boolean modal = dialog != null || bannerEditor != null;
        boolean pageClick = click && !modal;
        scroll = class_3532.method_16439(0.25F, scroll, targetScroll);
        ctx.method_25294(x, y, x + w, y + h, BG);
        ModernRenderer.drawGlassRect(ctx, x, y, w, HEADER_H, 0, 0xF50D131F);
        ctx.method_25294(x, y + HEADER_H - 1, x + w, y + HEADER_H, 0xFF1C2D44);
        CommunityData community = community();
        if (community != null) CommunityBannerRenderer.draw(ctx, community.bannerData, x + 8, y + 7, 20, community.getHexColor());
        // The title moves right when a banner is drawn, and reads More while the More list is
        // open.
        ctx.method_25303(tr, "§f§l" + title(moreOpen ? null : page), x + (community != null ? 34 : 10), y + 13, 0xFFFFFFFF);

        int top = y + HEADER_H, bodyH = h - HEADER_H - NAV_H;
        Runnable pressed = null;
        ModernLeaguePhoneScreen.enableLocalScissor(ctx, x, top, w, bodyH);
        // cy is the screen top of the next row. It starts 6 pixels below the header, shifted up by
        // the scroll offset.
        int cy = top + 6 - (int) scroll;
        List<Row> shown = moreOpen ? moreRows() : rows;
        for (Row row : List.copyOf(shown)) {
            // Text rows wrap to the body width and take 10 pixels per line plus 4, so 3 lines take
            // 34. Button rows are one truncated line of fixed height ROW_H.
            List<class_5481> lines = row.action() == null ? tr.method_1728(class_2561.method_43470(row.text()), w - 20) : List.of();
            int rowH = row.action() == null ? lines.size() * 10 + 4 : ROW_H;
            // Hover also requires the pointer inside the body, so a button scrolled under the
            // header or the bar can't be pressed.
            boolean hover = row.action() != null && inside(mx, my, x + 8, cy, w - 16, rowH - 4) && my >= top && my < top + bodyH;
            // Only rows overlapping the body are drawn, but every row advances cy so that the
            // total height is known.
            if (cy + rowH > top && cy < top + bodyH) {
                if (row.action() != null) {
                    ModernRenderer.drawRoundedRectWithBorder(ctx, x + 8, cy, w - 16, rowH - 4, 6, hover ? CARD_HOVER : CARD, hover ? CYAN : BORDER, 1);
                    ctx.method_25303(tr, "§f" + tr.method_27523(row.text(), w - 36), x + 16, cy + 6, 0xFFFFFFFF);
                } else for (int i = 0; i < lines.size(); i++) ctx.method_51430(tr, lines.get(i), x + 10, cy + 2 + i * 10, 0xFFE2E8F0, false);
            }
            // The press is only recorded here and runs after drawing, so an action that replaces
            // rows or opens a dialog doesn't touch the list being drawn.
            if (hover && pageClick) pressed = row.action();
            cy += rowH;
        }
        ModernLeaguePhoneScreen.disableScissorSafe(ctx);
        // cy + scroll - top is the content height plus the 6-pixel top margin. So 300 pixels of
        // rows in a 200-pixel body give a limit of 306 - 200 + 6 = 112, and shorter content clamps
        // to 0.
        targetScroll = class_3532.method_15363(targetScroll, 0, Math.max(0, cy + (int) scroll - top - bodyH + 6));

        renderNav(ctx, tr, x, y + h - NAV_H, w, mx, my, pageClick);
        if (!status.isBlank()) {
            int sw = tr.method_1727(status) + 16, sx = x + (w - sw) / 2, sy = y + h - NAV_H - 24;
            ModernRenderer.drawRoundedRectWithBorder(ctx, sx, sy, sw, 18, 4, 0xF0101726, CYAN, 1);
            ctx.method_25300(tr, status, x + w / 2, sy + 5, 0xFFE2E8F0);
        }
        // status is cleared first, so an action that sets its own toast keeps it.
        if (pressed != null) { status = ""; pressed.run(); }
        // Modals draw last, on top, and receive the raw click, which the page ignored because of
        // modal.
        if (bannerEditor != null) bannerEditor.render(ctx, tr, x, y, w, h, mx, my, click);
        else if (dialog != null) dialog.render(ctx, tr, x, y, w, h, mx, my, click);
    }

    private List<Row> moreRows() {
        List<Row> more = new ArrayList<>();
        // Each More page becomes a button that opens it.
        for (Page other : CommunityMobileNavigation.MORE) more.add(new Row(title(other), () -> open(other)));
        return more;
    }

    private void renderNav(class_332 ctx, class_327 tr, int x, int y, int w, double mx, double my, boolean click) {
        ctx.method_25294(x, y, x + w, y + NAV_H, 0xF50D131F);
        ctx.method_25294(x, y, x + w, y + 1, 0xFF1C2D44);
        // Five equal slots, for example 40 pixels each in a 200-pixel-wide screen. The fifth slot,
        // More, is highlighted while its list is open or while the current page is one of the More
        // pages.
        for (int slot = 0; slot < 5; slot++) {
            int sx = x + slot * w / 5, sw = w / 5;
            boolean selected = slot < 4 ? !moreOpen && page == CommunityMobileNavigation.PRIMARY.get(slot) : moreOpen || CommunityMobileNavigation.MORE.contains(page);
            String label = slot < 4 ? title(CommunityMobileNavigation.PRIMARY.get(slot)) : tr("Plus", "More");
            ctx.method_25300(tr, tr.method_27523(label, sw - 4), sx + sw / 2, y + 13, selected ? CYAN : 0xFF94A3B8);
        }
        // Clicks count only inside the bar. bottomSlot maps the x position to a slot, and any
        // other value does nothing. Tapping More toggles its list and resets scrolling.
        if (!click || my < y || my > y + NAV_H) return;
        int slot = CommunityMobileNavigation.bottomSlot(w, mx, x);
        if (slot >= 0 && slot < 4) open(CommunityMobileNavigation.PRIMARY.get(slot));
        else if (slot == 4) { moreOpen = !moreOpen; targetScroll = scroll = 0; }
    }

    private static String title(Page page) {
        // null is the header title while More is open.
        if (page == null) return tr("Plus", "More");
        return switch (page) {
            case HOME -> tr("Accueil", "Home");
            case COMMUNITY -> tr("Membres", "Members");
            case PROGRESSION -> tr("Progression", "Progression");
            case SOCIAL -> tr("Discussion", "Chat");
            case EXPLORE -> tr("Explorer", "Explore");
            case TECHNOLOGY -> tr("Technologies", "Technologies");
            case SHOP -> tr("Trésor", "Treasury");
            case LEADERBOARD -> tr("Classement", "Leaderboard");
            case MANAGEMENT -> tr("Gestion", "Management");
            // Other pages show their enum name with only the first letter in upper case, so a
            // constant EVENTS would show as Events.
            default -> page.name().charAt(0) + page.name().substring(1).toLowerCase(Locale.ROOT);
        };
    }

    /**
     * Returns the wanted offset rather than the drawn one, and setScrollOffset treats the given
     * offset minus this value as a delta.
     */
    public float getScrollOffset() { return targetScroll; }

    public void setScrollOffset(float offset) {
        // With a dialog open, the change goes to the dialog as a delta and the page stays put.
        // Otherwise only the lower bound is applied here, and render enforces the upper one.
        if (dialog != null) { dialog.scroll(offset - targetScroll); return; }
        targetScroll = Math.max(0, offset);
    }

    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // The banner editor swallows every key, and only key code 256 closes it. A dialog decides
        // for itself, and with neither open the key is reported as unhandled.
        if (bannerEditor != null) { if (keyCode == 256) bannerEditor = null; return true; }
        if (dialog != null) return dialog.key(keyCode, modifiers);
        return false;
    }

    public boolean charTyped(char chr, int modifiers) {
        // Typed characters only reach an open dialog.
        return dialog != null && dialog.type(chr);
    }

    public void dispose() {
        dialog = null;
        bannerEditor = null;
        // Raising generation makes pending fill callbacks drop their results. Pending act
        // callbacks still run and clear loadedPage.
        generation++;
    }

    private static boolean inside(double mx, double my, int x, int y, int w, int h) {
        // Edges are inclusive on all four sides.
        return mx >= x && mx <= x + w && my >= y && my <= y + h;
    }

    private static String text(JsonObject object, String key) {
        // Missing keys and JSON nulls read as an empty string.
        return object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : "";
    }
}
