/*
 * Lets the player pick a Pokémon for a bag item, or pick which evolution a Pokémon takes, using a
 * JSON HTTP backend. The first step lists the team; for an evolution flow, choosing a member
 * stores its id in target and reloads that Pokémon's evolutions, while other items go straight to
 * confirmation. A confirmed row is parked in pending and sent from the tick method once no request
 * is running. Requests share the busy flag and the sequence counter, so only one runs at a time
 * and replies that arrive after closing or going back are dropped.
 */
package net.velneza.pokeadventure;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;

import net.velneza.arena.gui.DsBattleSpriteRepository;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_410;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public final class PokeAdventureItemTargetScreen extends PokeAdventureMenuScreen {
    private final class_437 parent;
    private final JsonObject item;
    /**
     * Pokémon id the screen was opened for, or empty; when set, Back leaves the screen instead of
     * returning to the team list.
     */
    private final String naturalPokemon;
    private JsonArray rows = new JsonArray();
    /**
     * An empty target means the team is being listed; otherwise it holds the id of the Pokémon
     * whose evolutions are shown.
     */
    private String target = "", status = "";
    /**
     * Sent as request_id and kept across failed attempts, so a retried action reuses the same id;
     * it is replaced only after a success.
     */
    private String operation = UUID.randomUUID().toString();
    private boolean busy;
    /**
     * sequence tags each request so that only the newest reply is applied; page is the zero-based
     * page of cards.
     */
    private int sequence, page;

    // Row confirmed in the confirmation screen, submitted on the next tick.
    private JsonObject pending;

    public PokeAdventureItemTargetScreen(class_437 parent, JsonObject item) {
        this(parent, item, "");
    }

    public PokeAdventureItemTargetScreen(class_437 parent, String pokemon) {
        this(parent, null, pokemon);
    }

    /**
     * Both public constructors end here, so target starts as the given Pokémon and the screen
     * opens on its evolutions instead of the team.
     */
    private PokeAdventureItemTargetScreen(class_437 parent, JsonObject item, String pokemon) {
        super(class_2561.method_43470(PokeAdventureMenuChrome.tr("CHOISIR UN POKÉMON", "CHOOSE A POKÉMON")));
        this.parent = parent;
        this.item = item;
        this.naturalPokemon = pokemon != null ? pokemon : "";
        this.target = naturalPokemon;
    }

    private String tr(String fr, String en) {
        return PokeAdventureMenuChrome.tr(fr, en);
    }

    /**
     * Gives an empty string for a null row, an absent key or a JSON null, so callers can compare
     * and test isBlank without null checks.
     */
    private String str(JsonObject row, String key) {
        return row != null && row.has(key) && !row.get(key).isJsonNull() ? row.get(key).getAsString() : "";
    }

    /**
     * True with no item (direct evolution) or with an item whose action is EVOLVE,
     * case-insensitively.
     */
    private boolean evolution() {
        return item == null || "EVOLVE".equalsIgnoreCase(str(item, "action"));
    }

    @Override protected void initContent() {
        build();
        // Only fetches when there is nothing to show, so rebuilding the layout with rows already
        // held does not resend the request.
        if (rows.isEmpty()) load();
    }

    private void load() {
        // Chooses the endpoint and response key from the same flag: team for the member list,
        // evolutions once a target is set; a missing key yields an empty list.
        boolean selecting = target.isBlank();
        request(selecting ? "/team" : "/pokemon/" + target + "/evolutions", null, json -> {
            rows = json.has(selecting ? "team" : "evolutions")
                    ? json.getAsJsonArray(selecting ? "team" : "evolutions")
                    : new JsonArray();
            page = 0;
            build();
        });
    }

    /**
     * Ignored while another request is running, so callers must not expect their callback to fire
     * in that case.
     */
    private void request(String path, JsonObject body, Consumer<JsonObject> done) {
        if (busy) return;
        busy = true;
        int seq = ++sequence;
        status = tr("Chargement…", "Loading…");
        PokeAdventureHttp.json(path, body)
                .thenAccept(json -> {
                    // The reply is handed to the client's executor so fields and widgets change on
                    // the client thread; if no client is present the reply is dropped.
                    if (field_22787 != null) field_22787.execute(() -> {
                        // A later request, Back or removal has raised sequence since this call, so
                        // this reply is stale and leaves busy and status alone.
                        if (seq != sequence) return;
                        busy = false;
                        status = "";
                        done.accept(json);
                    });
                })
                .exceptionally(error -> {
                    if (field_22787 != null) field_22787.execute(() -> {
                        if (seq != sequence) return;
                        busy = false;
                        // Future failures usually arrive wrapped, so the inner cause is preferred
                        // for the message shown to the player.
                        Throwable cause = error.getCause() == null ? error : error.getCause();
                        status = cause.getMessage() != null ? cause.getMessage() : cause.toString();
                    });
                    return null;
                });
    }

    /**
     * Team mode keeps every row. With no item only rows marked natural are kept; with an item,
     * only rows whose items list has an entry whose item_key equals the item's id.
     */
    private List<JsonObject> choices() {
        List<JsonObject> result = new ArrayList<>();
        for (JsonElement value : rows) {
            JsonObject row = value.getAsJsonObject();
            if (target.isBlank()) {
                result.add(row);
                continue;
            }
            if (item == null) {
                if (row.has("natural") && row.get("natural").getAsBoolean()) result.add(row);
                continue;
            }
            if (row.has("items") && row.getAsJsonArray("items").asList().stream().anyMatch(entry ->
                    str(entry.getAsJsonObject(), "item_key").equals(str(item, "id"))))
                result.add(row);
        }
        return result;
    }

    private void build() {
        method_37067();
        List<JsonObject> choices = choices();
        // The list starts lower when an item is given, leaving room for the item banner drawn at y
        // 60 with height 28.
        int topY = item != null ? 96 : 74;
        int bottomReserve = 78;
        // For example, a height of 400 with an item gives 400 − 96 − 78 = 226; the floor of 120
        // keeps at least one card row on short windows.
        int availH = Math.max(120, this.field_22790 - topY - bottomReserve);
        
        boolean isTeamSelection = target.isBlank();
        if (isTeamSelection) {
            int columns = this.field_22789 >= 560 ? 2 : 1;
            int cardH = 50;
            int gapX = 14;
            int gapY = 8;
            // With width 600 there are two columns, each (600 − 72 − 14) / 2 = 257 pixels wide; 72
            // is the 36-pixel margin on both sides.
            int cardW = columns == 2 ? (this.field_22789 - 72 - gapX) / 2 : (this.field_22789 - 72);
            int rowsPerPage = Math.max(1, availH / (cardH + gapY));
            int perPage = rowsPerPage * columns;
            // With 226 pixels there are 226 / 58 = 3 rows, so six cards per page; seven choices
            // give maxPage (7 − 1) / 6 = 1, and zero choices give 0.
            int maxPage = Math.max(0, (choices.size() - 1) / perPage);
            // Clamps the page after the list shrinks, such as after a reload, so the start index
            // never passes the end.
            page = Math.min(page, maxPage);
            int start = page * perPage;
            for (int i = 0; i < perPage && start + i < choices.size(); i++) {
                JsonObject row = choices.get(start + i);
                int col = i % columns;
                int rowIdx = i / columns;
                int cx = 36 + col * (cardW + gapX);
                int cy = topY + rowIdx * (cardH + gapY);
                method_37063(new PartyCardButton(cx, cy, cardW, cardH, row, () -> choose(row)));
            }
            if (maxPage > 0) {
                // The arrow actions clamp against the maxPage captured when the layout was built,
                // then rebuild the widgets.
                method_37063(PokeAdventureMenuChrome.button(field_22793, "◀", 36, this.field_22790 - 66, 36, 26, () -> { page = Math.max(0, page - 1); build(); }));
                method_37063(PokeAdventureMenuChrome.button(field_22793, "▶", 76, this.field_22790 - 66, 36, 26, () -> { page = Math.min(maxPage, page + 1); build(); }));
            }
        } else {
            int cardW = Math.min(520, this.field_22789 - 72);
            int cardH = 54;
            int gapY = 10;
            // Evolution cards use one centered column at most 520 wide; with 226 pixels available,
            // 226 / 64 = 3 cards fit per page.
            int perPage = Math.max(1, availH / (cardH + gapY));
            int maxPage = Math.max(0, (choices.size() - 1) / perPage);
            page = Math.min(page, maxPage);
            int start = page * perPage;
            int startX = (this.field_22789 - cardW) / 2;
            for (int i = 0; i < perPage && start + i < choices.size(); i++) {
                JsonObject row = choices.get(start + i);
                int cy = topY + i * (cardH + gapY);
                method_37063(new EvolutionBranchButton(startX, cy, cardW, cardH, row, () -> choose(row)));
            }
            if (maxPage > 0) {
                method_37063(PokeAdventureMenuChrome.button(field_22793, "◀", 36, this.field_22790 - 66, 36, 26, () -> { page = Math.max(0, page - 1); build(); }));
                method_37063(PokeAdventureMenuChrome.button(field_22793, "▶", 76, this.field_22790 - 66, 36, 26, () -> { page = Math.min(maxPage, page + 1); build(); }));
            }
        }
        
        // Back sits at x 36 when the list is short enough that no page arrows are expected, and at
        // x 120 to clear the arrows spanning 36 to 112 otherwise.
        int backX = choices().size() <= 6 && (!target.isBlank() || choices().size() <= (this.field_22789 >= 560 ? 6 : 3))
                ? 36 : 120;
        method_37063(PokeAdventureMenuChrome.button(field_22793, tr("Retour", "Back"), backX, this.field_22790 - 66, 120, 26, this::method_25419));
        // Not set while loading, so the loading text is not replaced by the empty-list message
        // before the reply arrives.
        if (choices.isEmpty() && !busy) status = tr("Aucun Pokémon compatible avec ce choix.", "No Pokémon is eligible for this choice.");
    }

    private void choose(JsonObject row) {
        if (busy) return;
        // In an evolution flow, a team pick does not ask for confirmation; it selects that Pokémon
        // and loads its evolution branches.
        if (target.isBlank() && evolution()) {
            target = str(row, "id");
            rows = new JsonArray();
            load();
            return;
        }
        // A branch marked as not ready only shows its missing conditions as raw JSON text and goes
        // no further.
        if (!target.isBlank() && row.has("can_evolve") && !row.get("can_evolve").getAsBoolean()) {
            status = tr("Conditions : ", "Requirements: ")
                    + (row.has("missing") ? row.get("missing").toString() : "");
            return;
        }
        String warning = target.isBlank()
                ? tr("Utiliser cet objet sur ce Pokémon ?", "Use this item on this Pokémon?")
                : tr("Confirmer l’évolution ? Les objets requis seront consommés.", "Confirm evolution? Required items will be consumed.");
        if (row.has("assignments") && !row.getAsJsonArray("assignments").isEmpty())
            warning += tr(" Ce Pokémon quittera son poste au laboratoire.", " This Pokémon will leave its laboratory job.");
        // The confirmation callback reopens this screen first and only then stores a copy of the
        // row; the request itself is sent later from the tick method.
        field_22787.method_1507(new class_410(yes -> {
            field_22787.method_1507(this);
            if (yes) pending = row.deepCopy();
        }, class_2561.method_43470(warning),
                class_2561.method_43470(tr("Cette action est vérifiée par le serveur.", "This action is validated by the server."))));
    }

    /**
     * Waits while busy, so a confirmation that arrives during a load is kept and sent on a later
     * tick.
     */
    @Override public void method_25393() {
        if (pending != null && !busy) {
            JsonObject selected = pending;
            // Cleared before the request starts, so each confirmation is sent at most once even if
            // the request is then refused.
            pending = null;
            JsonObject body = new JsonObject();
            body.addProperty("request_id", operation);
            if (evolution()) {
                body.addProperty("rule_id", str(selected, "rule_id"));
                body.addProperty("confirm_assignments", true);
                // Evolution posts the chosen rule for the target; on success the screen goes back
                // as Back would, to the team list or to the parent.
                request("/pokemon/" + target + "/evolve", body, result -> {
                    operation = UUID.randomUUID().toString();
                    status = tr("Évolution réussie !", "Evolution complete!");
                    rows = new JsonArray();
                    method_25419();
                });
            } else {
                // Item use posts the item and the chosen Pokémon, then reloads the team so updated
                // HP is shown.
                body.addProperty("item_id", str(item, "id"));
                body.addProperty("pokemon_id", str(selected, "id"));
                request("/bag/use", body, result -> {
                    operation = UUID.randomUUID().toString();
                    status = tr("Soin appliqué.", "Healing applied.");
                    rows = new JsonArray();
                    load();
                });
            }
        }
    }

    @Override protected void renderContent(class_332 ctx, int x, int y, float delta) {
        String screenTitle = target.isBlank()
                ? (item != null ? tr("UTILISER : ", "USE: ") + str(item, "label") : tr("ÉVOLUTION POKÉMON", "POKÉMON EVOLUTION"))
                : tr("CHOIX DE L'ÉVOLUTION", "CHOOSE EVOLUTION");
        // A non-blank status such as an error or loading text replaces the default hint.
        String subStatus = !status.isBlank() ? status : (target.isBlank() ? tr("Sélectionnez le Pokémon qui recevra l'effet.", "Select the target Pokémon.") : tr("Choisissez la forme évoluée souhaitée.", "Choose the desired evolved form."));
        PokeAdventureMenuChrome.frame(ctx, field_22793, this.field_22789, this.field_22790, screenTitle, subStatus);

        // The item banner is only drawn on the team step of an item flow, in the space that topY
        // reserves.
        if (item != null && target.isBlank()) {
            int bx = 36;
            int by = 60;
            int bw = this.field_22789 - 72;
            int bh = 28;
            ModernRenderer.drawRoundedRectWithBorder(ctx, bx, by, bw, bh, 4, -586013902, -13675922, 1);
            
            PokeAdventureMenuChrome.drawProceduralIcon(ctx, "bag", bx + 8, by + 6, 16, 16);
            
            String itemTitle = str(item, "label");
            ctx.method_51433(field_22793, itemTitle.toUpperCase(Locale.ROOT), bx + 30, by + 6, -208051, true);
            
            String desc = str(item, "description");
            if (!desc.isBlank()) {
                // The description is cut to the banner width minus 180 pixels and drawn just after
                // the title's width.
                String trimmed = field_22793.method_27523(desc, bw - 180);
                ctx.method_51433(field_22793, trimmed, bx + 40 + field_22793.method_1727(itemTitle), by + 7, -7035976, false);
            }
            
            String actionTag = "HEAL".equalsIgnoreCase(str(item, "action")) ? tr("SOIN", "HEAL") : tr("OBJET", "ITEM");
            // The tag box is 12 pixels wider than its text and aligned 6 pixels inside the
            // banner's right edge.
            int tagW = field_22793.method_1727(actionTag) + 12;
            ModernRenderer.drawRoundedRectWithBorder(ctx, bx + bw - tagW - 6, by + 5, tagW, 18, 3, -14796193, -13058568, 1);
            ctx.method_25300(field_22793, actionTag, bx + bw - (tagW / 2) - 6, by + 9, -4528387);
        }

        super.renderContent(ctx, x, y, delta);
    }

    /**
     * Raises sequence first so a reply still in flight is ignored. Goes back to the team list when
     * a target was picked from it, and leaves the screen when there was no evolution step or the
     * screen was opened for one Pokémon.
     */
    @Override public void method_25419() {
        sequence++;
        busy = false;
        if (!target.isBlank() && naturalPokemon.isBlank()) {
            target = "";
            rows = new JsonArray();
            load();
        } else field_22787.method_1507(parent);
    }

    /**
     * Invalidates any pending reply when the screen is removed, so callbacks do not touch a screen
     * no longer shown.
     */
    @Override public void method_25432() { sequence++; busy = false; }

    /**
     * Left empty, so this method paints no background.
     */
    @Override public void method_25420(class_332 ctx, int x, int y, float delta) {}

    /**
     * Team card showing sprite, name, shiny star, gender, level, HP gauge and a status badge;
     * pressing it runs the callback from build.
     */
    private class PartyCardButton extends class_4185 {
        private final JsonObject row;
        public PartyCardButton(int x, int y, int width, int height, JsonObject row, Runnable onPress) {
            super(x, y, width, height, class_2561.method_43473(), b -> onPress.run(), field_40754);
            this.row = row;
        }

        @Override
        public void method_48579(class_332 ctx, int mx, int my, float delta) {
            if (!this.field_22764) return;
            boolean hovered = this.method_49606();
            int bg = hovered ? -300272306 : -586079438;
            int border = hovered ? -670398 : -14006176;

            ModernRenderer.drawRoundedRectWithBorder(ctx, this.method_46426(), this.method_46427(), this.field_22758, this.field_22759, 6, bg, border, 1);

            // Missing fields fall back to defaults so partial rows still render instead of
            // throwing.
            String species = row.has("species") ? row.get("species").getAsString() : "bulbasaur";
            boolean shiny = row.has("shiny") && row.get("shiny").getAsBoolean();
            DsBattleSpriteRepository.SpriteInfo sprite = PokeAdventureBattleSpriteLoader.get(species, "front", shiny);
            if (sprite != null) {
                int size = 32;
                int sy = this.method_46427() + (this.field_22759 - size) / 2;
                int sx = this.method_46426() + 6;
                // Frames sit side by side as squares of the sprite's height; with 4 frames at 1000
                // ms, 1000 / 130 = 7 and 7 % 4 = 3, so the source x is 3 × height.
                int frame = (int) ((System.currentTimeMillis() / 130L) % sprite.totalFrames());
                ctx.method_25293(sprite.id(), sx, sy, size, size, frame * sprite.height(), 0.0F, sprite.height(), sprite.height(), sprite.width(), sprite.height());
            } else {
                PokeAdventureMenuChrome.drawProceduralIcon(ctx, "party", this.method_46426() + 8, this.method_46427() + (this.field_22759 - 20) / 2, 20, 20);
            }

            int contentX = this.method_46426() + 46;
            String name = row.has("name") ? row.get("name").getAsString() : (row.has("display_name") ? row.get("display_name").getAsString() : "Pokémon");
            int level = row.has("level") ? row.get("level").getAsInt() : 1;
            String gender = row.has("gender") ? row.get("gender").getAsString() : "";
            // Current HP falls back to hp and then to 100, and max HP to 100, so a row without HP
            // data draws a full gauge.
            int curHp = row.has("current_hp") ? row.get("current_hp").getAsInt() : (row.has("hp") ? row.get("hp").getAsInt() : 100);
            int maxHp = row.has("max_hp") ? row.get("max_hp").getAsInt() : 100;

            ctx.method_51433(field_22793, name, contentX, this.method_46427() + 8, -1, true);
            int nameW = field_22793.method_1727(name);
            if (shiny) {
                ctx.method_51433(field_22793, "★", contentX + nameW + 3, this.method_46427() + 8, -208051, true);
                nameW += 10;
            }
            if (!gender.isBlank()) {
                // Only F or FEMALE give ♀; any other non-blank value draws ♂.
                String sym = gender.equalsIgnoreCase("F") || gender.equalsIgnoreCase("FEMALE") ? "♀" : "♂";
                int gCol = sym.equals("♀") ? -757066 : -10443270;
                ctx.method_51433(field_22793, sym, contentX + nameW + 3, this.method_46427() + 8, gCol, true);
            }
            ctx.method_51433(field_22793, PokeAdventureItemTargetScreen.this.tr("Nv. ", "Lv. ") + level, contentX, this.method_46427() + 24, -729440, false);

            int gaugeX = contentX + 46;
            int rightBadgeW = 68;
            // For a 257-pixel card this is 257 − 46 − 46 − 68 − 16 = 81; the floor of 50 keeps
            // narrow cards readable.
            int gaugeW = Math.max(50, this.field_22758 - 46 - 46 - rightBadgeW - 16);
            PokeAdventureMenuChrome.drawHpGauge(ctx, field_22793, gaugeX, this.method_46427() + 24, gaugeW, 9, curHp, maxHp, false);

            int badgeX = this.method_46426() + this.field_22758 - rightBadgeW - 8;
            int badgeY = this.method_46427() + 15;
            // Badges are tested in order, so a fainted Pokémon always shows K.O. even when a heal
            // or evolve badge would also apply.
            if (curHp <= 0) {
                ModernRenderer.drawRoundedRectWithBorder(ctx, badgeX, badgeY, rightBadgeW, 18, 3, -572506056, -36762, 1);
                ctx.method_25300(field_22793, "K.O.", badgeX + rightBadgeW / 2, badgeY + 5, -1);
            } else if (item != null && "HEAL".equalsIgnoreCase(PokeAdventureItemTargetScreen.this.str(item, "action")) && curHp >= maxHp) {
                ModernRenderer.drawRoundedRectWithBorder(ctx, badgeX, badgeY, rightBadgeW, 18, 3, -584434868, -11374970, 1);
                ctx.method_25300(field_22793, "PV MAX", badgeX + rightBadgeW / 2, badgeY + 5, -7035976);
            } else if (item != null && "EVOLVE".equalsIgnoreCase(PokeAdventureItemTargetScreen.this.str(item, "action"))) {
                ModernRenderer.drawRoundedRectWithBorder(ctx, badgeX, badgeY, rightBadgeW, 18, 3, -584752149, -10443270, 1);
                ctx.method_25300(field_22793, PokeAdventureItemTargetScreen.this.tr("ÉVOLUER", "EVOLVE"), badgeX + rightBadgeW / 2, badgeY + 5, -1);
            } else {
                ModernRenderer.drawRoundedRectWithBorder(ctx, badgeX, badgeY, rightBadgeW, 18, 3,
                        hovered ? -585718966 : -586326154, hovered ? -7934036 : -13058568, 1);
                ctx.method_25300(field_22793, PokeAdventureItemTargetScreen.this.tr("CHOISIR", "SELECT"), badgeX + rightBadgeW / 2, badgeY + 5, -1);
            }

            if (hovered) {
                ctx.method_51433(field_22793, "▶", this.method_46426() - 10, this.method_46427() + (this.field_22759 - 8) / 2, -2080712, true);
            }
        }
    }

    /**
     * Evolution branch card showing the target species sprite, whether requirements are met, and a
     * ready or incomplete badge.
     */
    private class EvolutionBranchButton extends class_4185 {
        private final JsonObject row;
        public EvolutionBranchButton(int x, int y, int width, int height, JsonObject row, Runnable onPress) {
            super(x, y, width, height, class_2561.method_43473(), b -> onPress.run(), field_40754);
            this.row = row;
        }

        @Override
        public void method_48579(class_332 ctx, int mx, int my, float delta) {
            if (!this.field_22764) return;
            boolean hovered = this.method_49606();
            // A branch without can_evolve is treated as not ready.
            boolean canEvolve = row.has("can_evolve") && row.get("can_evolve").getAsBoolean();

            int bg = hovered ? -300008362 : -586079179;
            int border = hovered ? -670398 : (canEvolve ? -12877066 : -12102295);

            ModernRenderer.drawRoundedRectWithBorder(ctx, this.method_46426(), this.method_46427(), this.field_22758, this.field_22759, 6, bg, border, 1);

            String toSpecies = PokeAdventureItemTargetScreen.this.str(row, "to_species");
            DsBattleSpriteRepository.SpriteInfo sprite = PokeAdventureBattleSpriteLoader.get(toSpecies, "front", false);
            if (sprite != null) {
                int size = 36;
                int sy = this.method_46427() + (this.field_22759 - size) / 2;
                int sx = this.method_46426() + 8;
                int frame = (int) ((System.currentTimeMillis() / 130L) % sprite.totalFrames());
                ctx.method_25293(sprite.id(), sx, sy, size, size, frame * sprite.height(), 0.0F, sprite.height(), sprite.height(), sprite.width(), sprite.height());
            } else {
                PokeAdventureMenuChrome.drawProceduralIcon(ctx, "party", this.method_46426() + 10, this.method_46427() + (this.field_22759 - 22) / 2, 22, 22);
            }

            int contentX = this.method_46426() + 54;
            String speciesName = PokeAdventureBattleText.species(toSpecies);
            ctx.method_51433(field_22793, speciesName.toUpperCase(Locale.ROOT), contentX, this.method_46427() + 10, -1, true);
            
            if (canEvolve) {
                ctx.method_51433(field_22793, PokeAdventureItemTargetScreen.this.tr("Conditions d'évolution remplies !", "Evolution requirements met!"), contentX, this.method_46427() + 26, -7934036, false);
            } else {
                String missing = row.has("missing") ? row.get("missing").toString() : PokeAdventureItemTargetScreen.this.tr("Conditions non remplies", "Requirements missing");
                // Strips brackets and quotes from the JSON array text and spaces the commas, so
                // ["a","b"] becomes a, b.
                String cleanMissing = missing.replaceAll("[\\[\\]\"]", "").replace(",", ", ");
                // Leaves 210 pixels for the sprite column, the 120-pixel badge and the padding.
                String trimmed = field_22793.method_27523(cleanMissing, this.field_22758 - 210);
                ctx.method_51433(field_22793, PokeAdventureItemTargetScreen.this.tr("Manque : ", "Missing: ") + trimmed, contentX, this.method_46427() + 26, -219739, false);
            }

            int badgeW = 120;
            int badgeX = this.method_46426() + this.field_22758 - badgeW - 10;
            int badgeY = this.method_46427() + (this.field_22759 - 24) / 2;
            if (canEvolve) {
                ModernRenderer.drawRoundedRectWithBorder(ctx, badgeX, badgeY, badgeW, 24, 4, -300506294, -7934036, 1);
                ctx.method_25300(field_22793, PokeAdventureItemTargetScreen.this.tr("ÉVOLUER MAINTENANT", "EVOLVE NOW"), badgeX + badgeW / 2, badgeY + 8, -1);
            } else {
                ModernRenderer.drawRoundedRectWithBorder(ctx, badgeX, badgeY, badgeW, 24, 4, -578872035, -1096636, 1);
                ctx.method_25300(field_22793, PokeAdventureItemTargetScreen.this.tr("INCOMPLET", "INCOMPLETE"), badgeX + badgeW / 2, badgeY + 8, -79158);
            }

            if (hovered) {
                ctx.method_51433(field_22793, "▶", this.method_46426() - 10, this.method_46427() + (this.field_22759 - 8) / 2, -2080712, true);
            }
        }
    }
}
