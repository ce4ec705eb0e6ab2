/*
 * Client-side editor form for one PokeKart map. Its fields and counters are read from and written
 * back to the static PokeKartEditSession, which holds the map being edited across screen switches.
 * Most actions first call persistFields, so the session holds the current form values before
 * control passes to a placement layer, the music browser, a sub-screen or a save. Entering a layer
 * closes the screen and turns on ParcoursEditMode so items are placed in the world; reopening with
 * resume=true rebuilds the form from the session. Save checks the data locally, then sends it
 * asynchronously, and delete goes through a drawn confirmation overlay.
 */
package net.velneza.pokekart;

import com.google.gson.JsonObject;

import net.velneza.client.commands.VelneZaCommands;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.parcours.ParcoursEditMode;
import net.velneza.parcours.ParcoursMusicBrowserScreen;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public final class AdminPokeKartEditScreen extends class_437 {
    /**
     * Ring color choices. colorIndex points into this array and the Color button cycles with
     * wraparound, e.g. from "white" at index 7 to (7+1)%8 = 0, "cyan".
     */
    private static final String[] COLORS = {"cyan", "green", "yellow", "orange", "purple", "blue", "red", "white"};
    private final class_437 parent;
    private final boolean isNew;
    private class_342 nameField;
    private class_342 displayField;
    private class_342 warpField;
    /**
     * Working copies of the numeric metadata; the buttons clamp them and only persistFields writes
     * them to the session.
     */
    private int laps;
    private int maxPlayers;
    private int maxTimeMinutes;
    private int colorIndex;
    /**
     * Status text stays visible while the current time in ms is below statusUntil.
     */
    private String status = "";
    private long statusUntil;
    /**
     * While true, render draws the delete overlay on top and mouse clicks go only to that overlay.
     */
    private boolean confirmDelete;
    /**
     * Cached ambiguousCollisionCount result and the time it may next be recomputed; 0 forces a
     * check on the first frame.
     */
    private int collisionWarnings;
    private long nextCollisionWarningCheckAtMs;

    public AdminPokeKartEditScreen(class_437 parent, JsonObject existing) {
        this(parent, existing, false);
    }

    public AdminPokeKartEditScreen(class_437 parent, JsonObject existing, boolean resume) {
        super(class_2561.method_43470(existing == null ? PokeKartI18n.tr("Nouvelle carte PokeKart", "New PokeKart map")
                : PokeKartI18n.tr("Éditer carte PokeKart", "Edit PokeKart map")));
        this.parent = parent;
        // When resuming, a blank session name means the map never got an identifier, so it is
        // still treated as new.
        this.isNew = resume ? PokeKartEditSession.name.isBlank() : existing == null;
        // The session restarts from existing unless a resumed session is still active, so
        // returning from a placement layer keeps unsaved edits.
        if (!resume || !PokeKartEditSession.isActive()) PokeKartEditSession.begin(existing);
        laps = PokeKartEditSession.laps;
        maxPlayers = PokeKartEditSession.maxPlayers;
        // Milliseconds become whole minutes, floored, with a minimum of 1: 90,000 ms gives 1, and
        // persistFields later writes back 60,000 ms.
        maxTimeMinutes = Math.max(1, (int)(PokeKartEditSession.maxTimeMs / 60000L));
        // If ringColor matches no entry, colorIndex keeps its default 0, so the form shows "cyan".
        for (int i = 0; i < COLORS.length; i++) if (COLORS[i].equals(PokeKartEditSession.ringColor)) colorIndex = i;
    }

    @Override protected void method_25426() {
        // The panel is at most 530×365 and centered, with 12 px side and 10 px top margins; render
        // repeats this formula, so both must change together.
        int w = Math.min(530, field_22789 - 24), h = Math.min(365, field_22790 - 20), x = (field_22789 - w) / 2, y = (field_22790 - h) / 2;
        int fx = x + 145, fw = w - 165;
        // The internal identifier can be edited only when isNew, so an existing map keeps the name
        // that deleteMap and save use.
        nameField = field(fx, y + 48, fw, PokeKartEditSession.name, PokeKartI18n.tr("Identifiant interne", "Internal identifier"), 64, isNew);
        displayField = field(fx, y + 72, fw, PokeKartEditSession.displayName, PokeKartI18n.tr("Nom affiché", "Display name"), 64, true);
        warpField = field(fx, y + 96, fw, PokeKartEditSession.warpName, PokeKartI18n.tr("Nom du warp", "Warp name"), 64, true);

        // Ranges enforced here: laps 1–99, max players 2–16, max time 1–60 minutes. Each click
        // moves the value by one and stops at the bound.
        method_37063(class_4185.method_46430(class_2561.method_43470("−"), b -> laps = Math.max(1, laps - 1)).method_46434(fx, y + 122, 22, 18).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("+"), b -> laps = Math.min(99, laps + 1)).method_46434(fx + 68, y + 122, 22, 18).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("−"), b -> maxPlayers = Math.max(2, maxPlayers - 1)).method_46434(fx + 134, y + 122, 22, 18).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("+"), b -> maxPlayers = Math.min(16, maxPlayers + 1)).method_46434(fx + 222, y + 122, 22, 18).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("−"), b -> maxTimeMinutes = Math.max(1, maxTimeMinutes - 1)).method_46434(fx, y + 146, 22, 18).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("+"), b -> maxTimeMinutes = Math.min(60, maxTimeMinutes + 1)).method_46434(fx + 68, y + 146, 22, 18).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470(PokeKartI18n.tr("Couleur ▶", "Color ▶")), b -> colorIndex = (colorIndex + 1) % COLORS.length)
                .method_46434(fx + 134, y + 146, 110, 18).method_46431());

        // Each layer button goes through enterLayer, which persists the form and refuses to
        // continue while the internal name is blank.
        method_37063(class_4185.method_46430(class_2561.method_43470(PokeKartI18n.tr("§b⭕ Anneaux", "§b⭕ Rings")), b -> enterLayer(PokeKartEditSession.Layer.COURSE)).method_46434(x + 18, y + 190, 92, 22).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470(PokeKartI18n.tr("§e◎ Départs", "§e◎ Starts")), b -> enterLayer(PokeKartEditSession.Layer.START_SLOTS)).method_46434(x + 118, y + 190, 92, 22).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470(PokeKartI18n.tr("§d? Cubes", "§d? Boxes")), b -> enterLayer(PokeKartEditSession.Layer.ITEM_BOXES)).method_46434(x + 218, y + 190, 92, 22).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470(PokeKartI18n.tr("§a⇈ Boost", "§a⇈ Boost")), b -> enterLayer(PokeKartEditSession.Layer.BOOST_PADS)).method_46434(x + 318, y + 190, 92, 22).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470(PokeKartI18n.tr("§6➤ Guides", "§6➤ Guides")), b -> enterLayer(PokeKartEditSession.Layer.ROCKET_GUIDES)).method_46434(x + 418, y + 190, 94, 22).method_46431());

        method_37063(class_4185.method_46430(class_2561.method_43470(PokeKartI18n.tr(
                "§d♫ Ajouter musique", "§d♫ Add music")), b -> {
            persistFields();
            // The music browser gets this screen as its parent. Its callback appends the chosen id
            // to the shared VelneZaCommands.editingPlaylist and skips blank or duplicate ids; the
            // playlist lives in that static list, not in persistFields.
            if (field_22787 != null) field_22787.method_1507(new ParcoursMusicBrowserScreen(this, id -> {
                if (id != null && !id.isBlank() && !VelneZaCommands.editingPlaylist.contains(id)) {
                    VelneZaCommands.editingPlaylist.add(id);
                }
            }, true));
        }).method_46434(x + 18, y + 219, 145, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470(PokeKartI18n.tr(
                "§cRetirer dernière musique", "§cRemove last music")), b -> {
            // Removes only the most recently added track and does nothing on an empty playlist.
            if (!VelneZaCommands.editingPlaylist.isEmpty()) {
                VelneZaCommands.editingPlaylist.remove(VelneZaCommands.editingPlaylist.size() - 1);
            }
        }).method_46434(x + 172, y + 219, 160, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470(PokeKartI18n.tr("§2▩ Surfaces lentes",
                "§2▩ Slow surfaces")), b -> {
            persistFields();
            if (field_22787 != null) field_22787.method_1507(new AdminPokeKartSlowSurfacesScreen(this));
        }).method_46434(x + 18, y + 245, 145, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470(PokeKartI18n.tr("§6▣ Zones de chute",
                "§6▣ Fall zones")), b -> {
            persistFields();
            if (field_22787 != null) field_22787.method_1507(new AdminPokeKartRecoveryZonesScreen(this));
        }).method_46434(x + 172, y + 245, 160, 20).method_46431());

        // The bottom button row sits 31 px above the panel's lower edge.
        int by = y + h - 31;
        method_37063(class_4185.method_46430(class_2561.method_43470(PokeKartI18n.tr("§a💾 Sauvegarder", "§a💾 Save")), b -> save())
                .method_46434(x + 18, by, 135, 21).method_46431());
        // Only existing maps get Delete. The click just raises confirmDelete, and the request
        // itself is sent from the overlay in method_25402.
        if (!isNew) method_37063(class_4185.method_46430(class_2561.method_43470(PokeKartI18n.tr("§c🗑 Supprimer", "§c🗑 Delete")),
                b -> confirmDelete = true).method_46434(x + 163, by, 105, 21).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470(PokeKartI18n.tr("Fermer", "Close")), b -> method_25419())
                .method_46434(x + w - 100, by, 82, 21).method_46431());
    }

    /**
     * Builds a 17 px high text field filled with value (null becomes empty), with a max length and
     * an editable flag. It is added as a child only, so render draws the three fields explicitly.
     */
    private class_342 field(int x, int y, int w, String value, String hint, int max, boolean editable) {
        class_342 widget = new class_342(field_22793, x, y, w, 17, class_2561.method_43470(hint));
        widget.method_1852(value == null ? "" : value);
        widget.method_1880(max);
        widget.method_1888(editable);
        method_25429(widget);
        return widget;
    }

    private void persistFields() {
        // The identifier is trimmed, lowercased and each character outside a-z, 0-9, _ and -
        // becomes an underscore: " My Track!" gives "my_track_".
        String id = nameField.method_1882().trim().toLowerCase().replaceAll("[^a-z0-9_-]", "_");
        // A leading "/warp " is stripped, so "/warp spawn" stores "spawn". Minutes are stored back
        // as milliseconds: 3 gives 180,000.
        PokeKartEditSession.updateMetadata(id, displayField.method_1882().trim(), warpField.method_1882().trim().replaceFirst("^/warp\\s+", ""), laps, maxPlayers, maxTimeMinutes * 60_000L, COLORS[colorIndex]);
    }

    private void enterLayer(PokeKartEditSession.Layer layer) {
        persistFields();
        // The check reads the session name, so it must come after persistFields.
        if (PokeKartEditSession.name.isBlank()) {
            setStatus(PokeKartI18n.tr("§cDéfinissez d'abord le nom interne.", "§cDefine the internal name first.")); return;
        }
        // The layer is activated before the screen is dismissed with method_1507(null), which
        // skips method_25419 and therefore its captureActive call.
        PokeKartEditSession.activate(layer);
        if (field_22787 != null && field_22787.field_1724 != null) {
            field_22787.method_1507(null);
            // toggle is called only when edit mode is off, so a mode already active is not
            // switched off.
            if (!ParcoursEditMode.isActive()) ParcoursEditMode.toggle(field_22787.field_1724);
            // RECOVERY_ZONES has no button on this screen, but the switch expression must still
            // cover it.
            String message = switch (layer) {
                case COURSE -> PokeKartI18n.tr("§b[PokeKart] Édition des anneaux de course.", "§b[PokeKart] Editing course rings.");
                case START_SLOTS -> PokeKartI18n.tr("§e[PokeKart] Édition des départs (16 joueurs maximum ; les anciens emplacements supplémentaires restent compatibles).", "§e[PokeKart] Editing starts (16 racers maximum; legacy extra slots remain compatible).");
                case ITEM_BOXES -> PokeKartI18n.tr("§d[PokeKart] Édition des cubes mystère (réapparition après 30 secondes).", "§d[PokeKart] Editing item boxes (30-second respawn).");
                case BOOST_PADS -> PokeKartI18n.tr("§a[PokeKart] Pads 2×2 à plat, orientés selon votre regard.", "§a[PokeKart] Flat 2×2 pads, oriented with your view.");
                case ROCKET_GUIDES -> PokeKartI18n.tr("§6[PokeKart] Placez les guides dans l'ordre du circuit. Ils guident la fusée sans valider les anneaux.", "§6[PokeKart] Place guides in course order. They steer the Rocket but never validate rings.");
                case RECOVERY_ZONES -> PokeKartI18n.tr("§6[PokeKart] Définissez deux coins pour la zone de chute.", "§6[PokeKart] Define two corners for the fall zone.");
            };
            field_22787.field_1724.method_7353(class_2561.method_43470(message), false);
        }
    }

    private void save() {
        persistFields();
        // The counts are read after persistFields, so they reflect the session as just updated.
        int rings = PokeKartEditSession.courseRingCount();
        int slots = PokeKartEditSession.startSlotCount();
        // Checks run in order and the first failure sets the status and aborts. Start slots may be
        // 2–32, above the 16-player cap, in line with the legacy extra slots mentioned in the
        // START_SLOTS message.
        if (PokeKartEditSession.name.isBlank()) { setStatus(PokeKartI18n.tr("§cNom interne requis.", "§cInternal name required.")); return; }
        if (PokeKartEditSession.warpName.isBlank()) { setStatus(PokeKartI18n.tr("§cWarp requis.", "§cWarp required.")); return; }
        if (rings == 0) { setStatus(PokeKartI18n.tr("§cAjoutez au moins un anneau de course.", "§cAdd at least one course ring.")); return; }
        if (slots < 2 || slots > 32) { setStatus(PokeKartI18n.tr("§cIl faut entre 2 et 32 emplacements de départ.", "§cBetween 2 and 32 starting slots are required.")); return; }
        setStatus(PokeKartI18n.tr("§7Sauvegarde serveur...", "§7Saving to server..."));
        // On success the state is refreshed, the session ends and the map list opens over the
        // original parent. On failure the session and form stay as they are, so the save can be
        // retried.
        PokeKartEditSession.save(ok -> {
            if (ok && field_22787 != null) {
                PokeKartState.requestImmediateRefresh();
                PokeKartEditSession.end();
                field_22787.method_1507(new AdminPokeKartListScreen(parent));
            } else setStatus(PokeKartI18n.tr("§cÉchec de sauvegarde (connexion ou permissions).", "§cSave failed (connection or permissions)."));
        });
    }

    /**
     * Returning false keeps the game running behind the editor, and the empty background override
     * leaves drawing to the glass panel.
     */
    @Override public boolean method_25421() { return false; }
    @Override public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {}

    @Override public void method_25394(class_332 ctx, int mx, int my, float delta) {
        // Same layout formula as method_25426, so the text lines up with the widgets created
        // there.
        int w = Math.min(530, field_22789 - 24), h = Math.min(365, field_22790 - 20), x = (field_22789 - w) / 2, y = (field_22790 - h) / 2;
        ModernRenderer.drawGlassRect(ctx, x, y, w, h, 14, 0xF0090D17);
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, h, 14, 0, 0x7048DDF0, 2);
        ctx.method_25303(field_22793, PokeKartI18n.tr("§b§l🏎 ÉDITEUR CARTE POKEKART",
                "§b§l🏎 POKEKART MAP EDITOR"), x + 17, y + 15, -1);
        ctx.method_25303(field_22793, PokeKartI18n.tr("§7Base anneaux mutualisée · données/score séparés",
                "§7Shared ring base · separate data/scoring"), x + 208, y + 15, -1);
        ctx.method_25294(x + 12, y + 34, x + w - 12, y + 36, 0xFF22D3EE);

        String[] labels = {PokeKartI18n.tr("§7Nom interne :", "§7Internal name:"),
                PokeKartI18n.tr("§7Nom affiché :", "§7Display name:"),
                PokeKartI18n.tr("§7Warp de lancement :", "§7Launch warp:")};
        // Labels step 24 px from y+52, four pixels below the fields at y+48, 72 and 96.
        for (int i = 0; i < labels.length; i++) ctx.method_25303(field_22793, labels[i], x + 18, y + 52 + i * 24, -1);
        nameField.method_25394(ctx, mx, my, delta);
        displayField.method_25394(ctx, mx, my, delta);
        warpField.method_25394(ctx, mx, my, delta);
        int fx = x + 145;
        // Laps and max players are shown both in the label and centered between their minus and
        // plus buttons.
        ctx.method_25303(field_22793, PokeKartI18n.tr("§7Tours : §f", "§7Laps: §f")+laps, x+18, y+127, -1); ctx.method_25300(field_22793, "§f"+laps, fx+45, y+127, -1);
        ctx.method_25303(field_22793, PokeKartI18n.tr("§7Joueurs max : §f", "§7Max players: §f")+maxPlayers, fx+99, y+127, -1); ctx.method_25300(field_22793, "§f"+maxPlayers, fx+200, y+127, -1);
        ctx.method_25303(field_22793, PokeKartI18n.tr("§7Durée max :", "§7Max duration:"), x+18, y+151, -1); ctx.method_25300(field_22793, "§f"+maxTimeMinutes+" min", fx+45, y+151, -1);

        ctx.method_25303(field_22793, PokeKartI18n.tr("§7Anneaux : §b", "§7Rings: §b")
                        +PokeKartEditSession.courseRingCount()+PokeKartI18n.tr("  §8· §7Départs : §e", "  §8· §7Starts: §e")
                        +PokeKartEditSession.startSlotCount()+PokeKartI18n.tr("  §8· §7Cubes : §d", "  §8· §7Boxes: §d")
                        +PokeKartEditSession.itemBoxCount() + PokeKartI18n.tr("  §8· §7Boosts : §a", "  §8· §7Boosts: §a")
                        + PokeKartEditSession.boostPadCount() + PokeKartI18n.tr("  §8· §7Guides : §6", "  §8· §7Guides: §6")
                        + PokeKartEditSession.rocketGuideCount() + PokeKartI18n.tr("  §8· §7Musiques : §d", "  §8· §7Tracks: §d")
                        + VelneZaCommands.editingPlaylist.size(),
                x+18, y+174, -1);
        ctx.method_25303(field_22793, PokeKartI18n.tr("§7Surfaces lentes : §2",
                "§7Slow surfaces: §2") + PokeKartEditSession.slowSurfaceBlockCount()
                + PokeKartI18n.tr("  §8· §7Zones de chute : §6",
                "  §8· §7Fall zones: §6") + PokeKartEditSession.recoveryZoneCount(),
                x + 345, y + 250, -1);
        ctx.method_25303(field_22793, PokeKartI18n.tr("§7Couleur : §f", "§7Color: §f")+COLORS[colorIndex], fx+255, y+151, -1);
        ctx.method_25303(field_22793, PokeKartI18n.tr("§8Toutes ces extensions appartiennent uniquement à cette carte PokeKart.",
                "§8All extensions belong only to this PokeKart map."),
                x+18, y+276, -1);
        long now = System.currentTimeMillis();
        // Collision check is throttled to twice per second
        if (now >= nextCollisionWarningCheckAtMs) {
            // With the 500 ms spacing, a session with many items is scanned at most twice per
            // second instead of every frame.
            collisionWarnings = PokeKartEditSession.ambiguousCollisionCount();
            nextCollisionWarningCheckAtMs = now + 500;
        }
        if (collisionWarnings > 0) {
            ctx.method_25303(field_22793, PokeKartI18n.tr("§6⚠ " + collisionWarnings + " chevauchement(s) proche(s) — autorisés, vérifiez l'ordre en jeu.",
                    "§6⚠ " + collisionWarnings + " close overlap(s) — allowed; verify in-game order."),
                    x + 18, y + 292, -1);
        }
        // A message stays visible for 4 seconds after setStatus, centered just above the bottom
        // button row.
        if (!status.isEmpty() && System.currentTimeMillis() < statusUntil) ctx.method_25300(field_22793, status, field_22789/2, y+h-47, -1);

        // Buttons are drawn after the text, and the confirmation overlay is drawn last so it
        // darkens and covers everything.
        super.method_25394(ctx, mx, my, delta);
        if (confirmDelete) renderConfirm(ctx, mx, my, x, y, w, h);
    }

    /**
     * Only draws the overlay. The click areas for CONFIRM and CANCEL are computed separately in
     * method_25402 from the same box formula, so the text positions and those ranges must stay
     * aligned.
     */
    private void renderConfirm(class_332 ctx, int mx, int my, int x, int y, int w, int h) {
        ctx.method_25294(0,0,field_22789,field_22790,0xA0000000);
        int bw=280,bh=95,bx=(field_22789-bw)/2,by=(field_22790-bh)/2;
        ModernRenderer.drawGlassRect(ctx,bx,by,bw,bh,12,0xF0201015);
        ctx.method_25300(field_22793, PokeKartI18n.tr("§c§lSUPPRIMER CETTE CARTE ?", "§c§lDELETE THIS MAP?"), field_22789/2, by+16, -1);
        ctx.method_25300(field_22793, PokeKartI18n.tr("§7L'historique des anciennes parties reste conservé.",
                "§7Previous match history will be preserved."), field_22789/2, by+35, -1);
        ctx.method_25300(field_22793, PokeKartI18n.tr("§c[CONFIRMER]        §7[ANNULER]", "§c[CONFIRM]        §7[CANCEL]"), field_22789/2, by+65, -1);
    }

    @Override public boolean method_25402(double mx, double my, int button) {
        // While confirming, every click is consumed. The strip by+54 to by+82 holds confirm at
        // bx+20 to 137 and cancel at bx+140 to 260; a click anywhere else does nothing.
        if (confirmDelete) {
            int bw=280,bh=95,bx=(field_22789-bw)/2,by=(field_22790-bh)/2;
            if (my>=by+54&&my<=by+82&&mx>=bx+20&&mx<=bx+137) PokeKartAdminApi.deleteMap(PokeKartEditSession.name, ok -> {
                // If deletion fails, the overlay stays open and the error appears in the status
                // line.
                if (ok&&field_22787!=null) field_22787.method_1507(new AdminPokeKartListScreen(parent)); else setStatus(PokeKartI18n.tr("§cSuppression impossible.", "§cUnable to delete."));
            });
            else if (my>=by+54&&my<=by+82&&mx>=bx+140&&mx<=bx+260) confirmDelete=false;
            return true;
        }
        // The text fields are tested by hand and the clicked one gets focus, before the buttons
        // handled by super.
        if (nameField.method_25402(mx,my,button)) { method_25395(nameField); return true; }
        if (displayField.method_25402(mx,my,button)) { method_25395(displayField); return true; }
        if (warpField.method_25402(mx,my,button)) { method_25395(warpField); return true; }
        return super.method_25402(mx,my,button);
    }

    @Override public boolean method_25404(int key,int scan,int mods) {
        // Key presses are offered to the three fields in order; the first one that handles the key
        // ends the search, and super only sees keys none of them used.
        if (nameField.method_25404(key,scan,mods)||displayField.method_25404(key,scan,mods)||warpField.method_25404(key,scan,mods)) return true;
        return super.method_25404(key,scan,mods);
    }
    @Override public boolean method_25400(char chr,int mods) {
        if (nameField.method_25400(chr,mods)||displayField.method_25400(chr,mods)||warpField.method_25400(chr,mods)) return true;
        return super.method_25400(chr,mods);
    }
    /**
     * Closing saves the form into the session, records it with captureActive and returns to the
     * parent, so the draft can be resumed later.
     */
    @Override public void method_25419() { persistFields(); PokeKartEditSession.captureActive(); if (field_22787 != null) field_22787.method_1507(parent); }
    /**
     * Every status message lasts 4000 ms from the moment it is set.
     */
    private void setStatus(String value) { status=value; statusUntil=System.currentTimeMillis()+4000; }
}
