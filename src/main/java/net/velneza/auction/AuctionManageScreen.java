/*
 * Builds a management screen for one auction house. It holds the house's managed data as a JSON
 * object, parses it into a list of sessions, and tracks one selected session and one selected lot
 * by id. Some buttons open editor screens and pass this screen to them. Others send control,
 * delete, entity and manager requests through AuctionApi and AuctionManager; these set pending,
 * and their callbacks clear it and usually call refresh, which reloads the JSON and reparses it.
 * The same width, height and origin arithmetic is repeated in method_25426, method_25394 and
 * method_25402, so changing it in one place shifts clicks away from what is drawn.
 */
package net.velneza.auction;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.velneza.client.gui.LeagueButton;
import net.velneza.client.gui.LeagueUI;
import net.velneza.npc.NpcRenderer;
import net.velneza.util.LanguageUtil;
import net.velneza.util.VelneZaTime;
import net.velneza.world.WorldObjectRenderer;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;

public final class AuctionManageScreen extends class_437 {
    private final String houseId;
    /**
     * Latest managed JSON for the house. While it is null, sessions stays empty and nothing can be
     * selected.
     */
    private JsonObject raw;
    private List<AuctionState.AuctionSession> sessions = List.of();
    /**
     * Selections are kept as ids rather than indexes, so parseRaw can keep them across a reload
     * when the same session or lot still exists. An empty string means nothing is selected.
     */
    private String selectedSessionId = "";
    private String selectedLotId = "";
    private class_342 managerField;
    private String status = "";
    /**
     * Set while a request is in flight. The request actions return early while it is set, so
     * repeated clicks don't send duplicate requests.
     */
    private boolean pending;
    /**
     * Deadline on VelneZaTime.monotonicMillis for a confirming second Skip click. It starts at
     * zero.
     */
    private long skipConfirmationUntil;

    public AuctionManageScreen(String houseId) {
        super(class_2561.method_43470(LanguageUtil.isEnglish() ? "Manage Auction" : "Gestion des enchères"));
        this.houseId = houseId;
        // Cached data is read at construction so the first frame can show sessions. If it is null,
        // method_25426 asks for a refresh once its widgets exist.
        raw = AuctionManager.managedRaw(houseId);
        parseRaw();
    }

    @Override protected void method_25426() {
        boolean en = LanguageUtil.isEnglish();
        // The panel is centred and at most 920 by 540. For an 800-wide window, w = min(920, 788) =
        // 788 and x = (800 - 788) / 2 = 6.
        int w = Math.min(920, field_22789 - 12); int h = Math.min(540, field_22790 - 10); int x = (field_22789 - w) / 2; int y = (field_22790 - h) / 2;
        // Closing opens AuctionScreen for the same house instead of leaving the screen.
        method_37063(new LeagueButton(x + w - 28, y + 9, 18, 18, class_2561.method_43470("×"), b -> field_22787.method_1507(new AuctionScreen(houseId)), 2));
        method_37063(new LeagueButton(x + w - 100, y + 9, 64, 18, class_2561.method_43470(en ? "Refresh" : "Actualiser"), b -> refresh(), 2));
        int ay = y + 42;
        // A null session makes the editor start a new session.
        method_37063(new LeagueButton(x + 12, ay, 92, 19, class_2561.method_43470(en ? "+ Session" : "+ Session"), b -> field_22787.method_1507(new AuctionSessionEditorScreen(houseId, null, this))));
        method_37063(new LeagueButton(x + 109, ay, 92, 19, class_2561.method_43470(en ? "Edit session" : "Modifier"), b -> editSession(), 2));
        method_37063(new LeagueButton(x + 206, ay, 74, 19, class_2561.method_43470(en ? "+ Lot" : "+ Lot"), b -> addLot()));
        method_37063(new LeagueButton(x + 285, ay, 82, 19, class_2561.method_43470(en ? "Edit lot" : "Mod. lot"), b -> editLot(), 2));
        method_37063(new LeagueButton(x + 372, ay, 86, 19, class_2561.method_43470(en ? "+ Assets" : "+ Actifs"), b -> addAssets()));
        method_37063(new LeagueButton(x + 470, ay, 56, 19, class_2561.method_43470("Start"), b -> control("start", null, false)));
        method_37063(new LeagueButton(x + 531, ay, 50, 19, class_2561.method_43470("Next"), b -> control("next", null, false)));
        method_37063(new LeagueButton(x + 586, ay, 50, 19, class_2561.method_43470("Skip"), b -> requestSkip(), 1));
        method_37063(new LeagueButton(x + 641, ay, 46, 19, class_2561.method_43470("End"), b -> control("end", null, false), 1));
        // rank copies i because the lambda needs an effectively final value. The buttons sit at
        // x+692, x+738 and x+784 and send award with ranks 1, 2 and 3.
        for (int i = 1; i <= 3; i++) { int rank = i; method_37063(new LeagueButton(x + 692 + (i - 1) * 46, ay, 42, 19, class_2561.method_43470("#" + i), b -> control("award", rank, false), 2)); }
        int fy = y + h - 54;
        method_37063(new LeagueButton(x + w - 260, fy - 24, 118, 18, class_2561.method_43470(en ? "Delete session" : "Suppr. session"), b -> deleteSession(), 1));
        method_37063(new LeagueButton(x + w - 136, fy - 24, 118, 18, class_2561.method_43470(en ? "Delete lot" : "Supprimer lot"), b -> deleteLot(), 1));
        String[] kinds = {"npc", "board"};
        // There are two groups, npc then board, whose left edges are 236 pixels apart. Each group
        // has spawn, move and delete buttons at offsets 0, 77 and 154, and each button acts at
        // AuctionApi.currentPosition.
        for (int k = 0; k < kinds.length; k++) { final String kind = kinds[k]; int bx = x + 12 + k * 236; String label = k == 0 ? "PNJ" : (en ? "Board" : "Panneau"); method_37063(new LeagueButton(bx, fy, 72, 18, class_2561.method_43470(label + " +"), b -> entity(kind, "spawn"), 2)); method_37063(new LeagueButton(bx + 77, fy, 72, 18, class_2561.method_43470(label + " ↕"), b -> entity(kind, "move"), 2)); method_37063(new LeagueButton(bx + 154, fy, 72, 18, class_2561.method_43470(label + " ×"), b -> entity(kind, "delete"), 1)); }
        managerField = new class_342(field_22793, x + w - 328, fy, 140, 18, class_2561.method_43470("Player"));
        managerField.method_47404(class_2561.method_43470(en ? "Manager player" : "Joueur gestionnaire"));
        method_37063(managerField);
        method_37063(new LeagueButton(x + w - 182, fy, 80, 18, class_2561.method_43470(en ? "Grant" : "Ajouter"), b -> manager(true), 2));
        method_37063(new LeagueButton(x + w - 96, fy, 80, 18, class_2561.method_43470(en ? "Revoke" : "Retirer"), b -> manager(false), 1));
        if (raw == null) refresh();
    }

    private void parseRaw() {
        if (raw == null) { sessions = List.of(); return; }
        List<AuctionState.AuctionSession> parsed = new ArrayList<>();
        // Only array elements that are JSON objects are parsed. A missing or non-array sessions
        // field leaves the list empty.
        if (raw.has("sessions") && raw.get("sessions").isJsonArray()) for (JsonElement e : raw.getAsJsonArray("sessions")) if (e.isJsonObject()) parsed.add(AuctionState.AuctionSession.fromJson(e.getAsJsonObject()));
        sessions = List.copyOf(parsed);
        // If the selected session no longer exists, the first session becomes selected, or none if
        // the list is empty. The next step does the same for the lot within whichever session is
        // now selected.
        if (sessions.stream().noneMatch(s -> s.sessionId().equals(selectedSessionId))) selectedSessionId = sessions.isEmpty() ? "" : sessions.get(0).sessionId();
        AuctionState.AuctionSession session = selectedSession();
        if (session == null || session.lots().stream().noneMatch(l -> l.lotId().equals(selectedLotId))) selectedLotId = session == null || session.lots().isEmpty() ? "" : session.lots().get(0).lotId();
    }

    private AuctionState.AuctionSession selectedSession() { return sessions.stream().filter(s -> s.sessionId().equals(selectedSessionId)).findFirst().orElse(null); }
    private AuctionState.AuctionLot selectedLot() { AuctionState.AuctionSession s = selectedSession(); return s == null ? null : s.lots().stream().filter(l -> l.lotId().equals(selectedLotId)).findFirst().orElse(null); }
    /**
     * A null root from the server leaves raw and sessions unchanged and only sets the forbidden
     * message. A non-null root is deep-copied before parsing.
     */
    private void refresh() { pending = true; AuctionManager.refreshManagedHouse(houseId, root -> { pending = false; if (root == null) status = AuctionManager.errorText("AUCTION_MANAGE_FORBIDDEN"); else { raw = root.deepCopy(); parseRaw(); } }); }
    private void editSession() { AuctionState.AuctionSession s = selectedSession(); if (s != null) field_22787.method_1507(new AuctionSessionEditorScreen(houseId, s, this)); }
    private void addLot() { AuctionState.AuctionSession s = selectedSession(); if (s == null) { status = "§c" + (LanguageUtil.isEnglish() ? "Select a session." : "Sélectionnez une session."); return; } field_22787.method_1507(new AuctionLotEditorScreen(s, null, this)); }
    private void editLot() { AuctionState.AuctionSession s = selectedSession(); AuctionState.AuctionLot l = selectedLot(); if (s != null && l != null) field_22787.method_1507(new AuctionLotEditorScreen(s, l, this)); }
    private void addAssets() { AuctionState.AuctionLot l = selectedLot(); if (l == null) { status = "§c" + (LanguageUtil.isEnglish() ? "Select a lot." : "Sélectionnez un lot."); return; } field_22787.method_1507(new AuctionLotAssetsScreen(houseId, l.lotId(), l, this)); }
    /**
     * The session's stateVersion is sent with its id; deleteLot sends the lot's revision instead.
     * On failure, the response's error code becomes the status text. Refresh runs in both cases.
     */
    private void deleteSession() { AuctionState.AuctionSession s = selectedSession(); if (pending || s == null) return; pending = true; AuctionApi.deleteSession(s.sessionId(), s.stateVersion(), response -> { pending = false; if (!AuctionManager.success(response)) status = AuctionManager.errorText(string(response, "error")); refresh(); }); }
    private void deleteLot() { AuctionState.AuctionLot l = selectedLot(); if (pending || l == null) return; pending = true; AuctionApi.deleteLot(l.lotId(), l.revision(), response -> { pending = false; if (!AuctionManager.success(response)) status = AuctionManager.errorText(string(response, "error")); refresh(); }); }

    /**
     * Checks the house's current AuctionState for a session before sending anything. Without one,
     * only an error status is set and pending stays false.
     */
    private void control(String action, Integer rank, boolean confirm) {
        if (pending) return;
        AuctionState current = AuctionManager.get(houseId);
        if (current == null || current.session() == null) { status = AuctionManager.errorText("AUCTION_ACTIVE_SESSION_NOT_FOUND"); return; }
        pending = true;
        // The success flag is not inspected. Any outcome clears pending and reloads the data.
        AuctionManager.control(houseId, action, rank, confirm, success -> { pending = false; refresh(); });
    }
    // A second click within the confirmation window sends the skip as confirmed.
    private void requestSkip() { boolean confirmed = VelneZaTime.monotonicMillis() <= skipConfirmationUntil; if (!confirmed) { skipConfirmationUntil = VelneZaTime.monotonicMillis() + 5_000L; status = LanguageUtil.isEnglish() ? "§eClick Skip again within 5 seconds to confirm if bids exist." : "§eRecliquez sur Skip sous 5 secondes pour confirmer si des mises existent."; } control("skip", null, confirmed); }
    /**
     * On success, a snapshot in the response, if present, is applied before the reload. The world
     * object and NPC renderer caches are then refreshed so the spawned, moved or deleted entity
     * shows up.
     */
    private void entity(String kind, String action) { if (pending) return; pending = true; AuctionApi.entity(houseId, kind, action, AuctionApi.currentPosition(), response -> { pending = false; if (!AuctionManager.success(response)) status = AuctionManager.errorText(string(response, "error")); else { JsonObject snapshot = object(response, "snapshot"); if (snapshot != null) AuctionManager.applySnapshot(snapshot); refresh(); WorldObjectRenderer.superRefresh(); NpcRenderer.clearRendererCache(); } }); }
    /**
     * A blank field sends nothing. The name is trimmed, and the field is cleared only after a
     * successful grant or revoke, so a failed name stays for correction.
     */
    private void manager(boolean add) { if (pending || managerField == null || managerField.method_1882().isBlank()) return; String player = managerField.method_1882().trim(); pending = true; AuctionApi.setManager(houseId, player, add, response -> { pending = false; if (!AuctionManager.success(response)) status = AuctionManager.errorText(string(response, "error")); else { managerField.method_1852(""); refresh(); } }); }

    /**
     * When field_22787 and its field_1687 are present, the backdrop comes from method_57734 and
     * method_52752; otherwise the superclass backdrop is used. Either way, a translucent black
     * fill then covers the whole screen.
     */
    private void renderBackdropFirst(class_332 ctx, float delta) { if (field_22787 != null && field_22787.field_1687 != null) { method_57734(delta); method_52752(ctx); } else super.method_25420(ctx, 0, 0, delta); ctx.method_51452(); ctx.method_25294(0,0,field_22789,field_22790,0x88000000); ctx.method_51452(); }
    @Override public void method_25394(class_332 ctx, int mx, int my, float delta) {
        renderBackdropFirst(ctx, delta); boolean en = LanguageUtil.isEnglish(); int w = Math.min(920, field_22789 - 12); int h = Math.min(540, field_22790 - 10); int x = (field_22789 - w) / 2; int y = (field_22790 - h) / 2;
        LeagueUI.panel(ctx, x, y, w, h, 36, 1f); LeagueUI.header(ctx, field_22793, x, y, w, en ? "AUCTION CONTROL" : "CONTRÔLE DES ENCHÈRES", houseId, 1f);
        // The left column is 260 wide and starts 70 pixels below the panel top. Session rows begin
        // 26 pixels below that.
        int top = y + 70; int leftW = 260; LeagueUI.card(ctx, x + 12, top, leftW, h - 136, false, 1f); ctx.method_51433(field_22793, en ? "§6§lSESSIONS" : "§6§lSESSIONS", x + 20, top + 9, 0xFFFFFFFF, false);
        int ry = top + 26;
        // At most eight rows are drawn, 34 pixels apart with 29-pixel cards, matching the hit test
        // in method_25402. A row is highlighted when it is hovered or selected. The title is cut
        // to leftW - 72 pixels, and the lot count is drawn near the right edge.
        for (int i = 0; i < Math.min(8, sessions.size()); i++) { AuctionState.AuctionSession s = sessions.get(i); boolean sel = s.sessionId().equals(selectedSessionId); int yy = ry + i * 34; boolean hover = mx >= x + 18 && mx < x + 12 + leftW - 6 && my >= yy && my < yy + 29; LeagueUI.card(ctx, x + 18, yy, leftW - 12, 29, hover || sel, 1f); ctx.method_51433(field_22793, field_22793.method_27523(s.title(en), leftW - 72), x + 24, yy + 5, 0xFFFFFFFF, false); ctx.method_51433(field_22793, "§7" + s.status(), x + 24, yy + 16, 0xFFFFFFFF, false); ctx.method_51433(field_22793, "§b" + s.lots().size(), x + leftW - 24, yy + 10, 0xFFFFFFFF, false); }
        // The right area takes the remaining width. For w = 920, mainW = 920 - 260 - 36 = 624.
        int mainX = x + leftW + 24; int mainW = w - leftW - 36; LeagueUI.card(ctx, mainX, top, mainW, h - 136, false, 1f); AuctionState.AuctionSession s = selectedSession();
        // The schedule labels are drawn only when scheduledAtMs is non-null, showing a local time
        // above a UTC time.
        if (s == null) { ctx.method_25300(field_22793, en ? "Create or select a session" : "Créez ou sélectionnez une session", mainX + mainW / 2, top + 60, 0xFF94A3B8); }
        else { ctx.method_51433(field_22793, "§l" + s.title(en), mainX + 12, top + 10, 0xFFFFFFFF, false); ctx.method_51433(field_22793, "§7" + s.status() + " §8• §frev " + s.stateVersion(), mainX + 12, top + 24, 0xFFFFFFFF, false); if (s.scheduledAtMs() != null) { ctx.method_51433(field_22793, "§b" + AuctionTimeUtil.localLabel(s.scheduledAtMs(), en), mainX + 12, top + 38, 0xFFFFFFFF, false); ctx.method_51433(field_22793, "§7" + AuctionTimeUtil.utcLabel(s.scheduledAtMs()), mainX + 12, top + 50, 0xFFFFFFFF, false); } int ly = top + 70; ctx.method_51433(field_22793, en ? "§6§lLOTS" : "§6§lLOTS", mainX + 12, ly, 0xFFFFFFFF, false); for (int i = 0; i < Math.min(8, s.lots().size()); i++) { AuctionState.AuctionLot l = s.lots().get(i); int yy = ly + 17 + i * 38; boolean sel = l.lotId().equals(selectedLotId); boolean hover = mx >= mainX + 10 && mx < mainX + mainW - 10 && my >= yy && my < yy + 33; LeagueUI.card(ctx, mainX + 10, yy, mainW - 20, 33, hover || sel, 1f); if (!l.assets().isEmpty()) AuctionAssetRenderer.render(ctx, l.assets().get(0), mainX + 17, yy + 5, 22); ctx.method_51433(field_22793, "#" + (l.index()+1) + " §f" + field_22793.method_27523(l.title(en), mainW - 170), mainX + 45, yy + 5, 0xFFFFFFFF, false); ctx.method_51433(field_22793, "§7" + l.status() + " §8• §e" + AuctionManager.formatPrice(l.startPricePokedollar(), l.startPriceLwc(), true) + " §8• §b" + l.assets().size() + "/5", mainX + 45, yy + 17, 0xFFFFFFFF, false); } }
        // Status persists until another action overwrites it. The ellipsis near the close button
        // shows that a request is pending.
        if (!status.isBlank()) ctx.method_51439(field_22793, class_2561.method_43470(status), x + 12, y + h - 76, 0xFFFFFFFF, false); if (pending) ctx.method_51433(field_22793, "§7…", x + w - 116, y + 12, 0xFFFFFFFF, false);
        super.method_25394(ctx, mx, my, delta);
    }

    @Override public boolean method_25402(double mouseX, double mouseY, int button) {
        if (button == 0) {
            int w = Math.min(920, field_22789 - 12); int h = Math.min(540, field_22790 - 10); int x = (field_22789 - w) / 2; int y = (field_22790 - h) / 2; int top = y + 70; int leftW = 260;
            // Integer division truncates toward zero, so an offset of -10 gives index 0. The
            // condition below therefore also requires a non-negative offset.
            int index = ((int) mouseY - (top + 26)) / 34;
            // Example: an offset of 75 gives index 2, and 75 % 34 = 7 is under 29, so row 2 is
            // hit. An offset of 63 gives 63 % 34 = 29, which falls in the gap between cards.
            // Picking a session also selects its first lot.
            if (mouseX >= x + 18 && mouseX < x + 12 + leftW - 6 && ((int) mouseY - (top + 26)) >= 0 && ((int) mouseY - (top + 26)) % 34 < 29 && index >= 0 && index < Math.min(8, sessions.size())) { selectedSessionId = sessions.get(index).sessionId(); selectedLotId = sessions.get(index).lots().isEmpty() ? "" : sessions.get(index).lots().get(0).lotId(); return true; }
            // Lot rows start at top + 87, which equals ly + 17 in method_25394, and are 38 pixels
            // apart with 33-pixel cards. Only the first eight lots can be clicked, as only eight
            // are drawn.
            AuctionState.AuctionSession s = selectedSession(); if (s != null) { int mainX = x + leftW + 24; int li = ((int) mouseY - (top + 87)) / 38; if (mouseX >= mainX + 10 && mouseX < x + w - 10 && ((int) mouseY - (top + 87)) >= 0 && ((int) mouseY - (top + 87)) % 38 < 33 && li >= 0 && li < Math.min(8, s.lots().size())) { selectedLotId = s.lots().get(li).lotId(); return true; } }
        }
        // Clicks that miss both lists, and any button other than 0, go to the superclass so the
        // buttons and the text field still receive them.
        return super.method_25402(mouseX, mouseY, button);
    }
    // The backdrop is drawn once at the start of method_25394.
    @Override public void method_25420(class_332 ctx, int mx, int my, float delta) {}
    public boolean method_25421() { return false; }
    /**
     * Returns null when the response is null, the key is absent, the value is not an object, or
     * any exception is thrown.
     */
    private static JsonObject object(JsonObject r, String k) { try { return r != null && r.has(k) && r.get(k).isJsonObject() ? r.getAsJsonObject(k) : null; } catch (Exception ignored) { return null; } }
    /**
     * Returns an empty string for a null response, an absent key, a JSON null, or a value whose
     * getAsString throws, such as an array. That empty string is then passed to errorText.
     */
    private static String string(JsonObject r, String k) { try { return r != null && r.has(k) && !r.get(k).isJsonNull() ? r.get(k).getAsString() : ""; } catch (Exception ignored) { return ""; } }
}
