/*
 * Shows one Pokémon's moves as a vertical list of clickable cards and lets the player swap two of
 * them by clicking one card and then another. The screen works on a deep copy of the given JSON. A
 * swap posts the new order with a request id, and on success the server's moves and move_pp
 * replace the copy before the widgets are rebuilt. A busy flag blocks clicks while a request is
 * pending, and selected holds the first-clicked slot, which both the status line and the cards
 * read. A separate action fetches relearnable moves and opens the learning screen.
 */
package net.velneza.pokeadventure;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;
import java.util.UUID;

import net.velneza.arena.AuthoritativeBattleClient;
import net.velneza.arena.NpcBattleEngine;
import net.velneza.arena.gui.DsBattleSpriteRepository;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public final class PokeAdventureMoveOrderScreen extends PokeAdventureMenuScreen {
    private final class_437 parent;
    private final JsonObject pokemon;
    /**
     * -1 means no card is picked; otherwise it is the index in moves of the first card clicked.
     */
    private int selected = -1;
    private boolean busy;
    private String error = "";
    /**
     * Sent as request_id with each swap; it is kept after a failed attempt and replaced only after
     * a success, so a retry carries the same id.
     */
    private String operation = UUID.randomUUID().toString();

    public PokeAdventureMoveOrderScreen(class_437 parent, JsonObject pokemon) {
        super(class_2561.method_43470(PokeAdventureMenuChrome.tr("ATTAQUES", "MOVES")));
        this.parent = parent;
        // Deep copy so that replacing moves after a swap leaves the caller's object untouched.
        this.pokemon = pokemon.deepCopy();
    }

    private String tr(String fr, String en) {
        return PokeAdventureMenuChrome.tr(fr, en);
    }

    @Override
    protected void initContent() {
        // Called first because initContent runs again after every selection change and every
        // successful swap.
        method_37067();
        // A missing or non-array moves entry yields an empty list, so no cards are built and only
        // the action buttons appear.
        JsonArray moves = pokemon.has("moves") && pokemon.get("moves").isJsonArray() ? pokemon.getAsJsonArray("moves")
                : new JsonArray();
        JsonArray ppArr = pokemon.has("move_pp") && pokemon.get("move_pp").isJsonArray()
                ? pokemon.getAsJsonArray("move_pp") : new JsonArray();

        // Centered card list layout constraints
        int cardW = Math.min(520, field_22789 - 72);
        // Cards are centred with width capped at 520; on a 400 px wide screen cardW = min(520,
        // 328) = 328 and startX = 36.
        int startX = (field_22789 - cardW) / 2;
        int startY = 92;
        int cardH = 46;
        int gapY = 8;

        // Cards are 54 px apart (46 + 8), so slot 2 starts at y = 92 + 108 = 200.
        for (int index = 0; index < moves.size(); index++) {
            final int slot = index;
            String moveId = moves.get(index).getAsString();
            // PP shows "?" when move_pp is shorter than moves, or when the entry is not an object
            // or has no pp key.
            String ppStr = index < ppArr.size() && ppArr.get(index).isJsonObject() && ppArr.get(index).getAsJsonObject().has("pp") ? ppArr.get(index).getAsJsonObject().get("pp").getAsString() : "?";

            method_37063(new MoveCartridgeButton(
                    startX,
                    startY + index * (cardH + gapY),
                    cardW, cardH,
                    slot,
                    moveId,
                    ppStr,
                    () -> select(slot)
            ));
        }

        // Action buttons below the move cards list
        int actionY = Math.max(startY + moves.size() * (cardH + gapY) + 8, field_22790 - 98);
        // With four moves the cards end at 92 + 4 * 54 = 308, so this button sits at 316 unless
        // height - 98 is larger, in which case it moves down to that.
        method_37063(PokeAdventureMenuChrome.button(field_22793, "✦ " + tr("Réapprendre / Remplacer", "Relearn / Replace"), startX, actionY, cardW, 26, () -> {
            // Shares the busy flag with card selection, so a swap and a relearn request cannot run
            // together.
            if (busy) return;
            busy = true;
            String pokemonId = pokemon.has("id") ? pokemon.get("id").getAsString() : "";
            AuthoritativeBattleClient.get().relearnableMoves(pokemonId).thenAccept(response -> {
                if (field_22787 != null) {
                    field_22787.execute(() -> {
                        busy = false;
                        // The relearn screen opens only if this screen is still the one displayed,
                        // so a late response does not replace a screen the player moved to.
                        if (field_22787.field_1755 == this) {
                            field_22787.method_1507(PokeAdventureMoveLearningScreen.forRelearner(parent, response));
                        }
                    });
                }
            }).exceptionally(failure -> {
                // On failure busy is cleared directly in the callback and no error text is set, so
                // the button can simply be pressed again.
                busy = false;
                return null;
            });
        }));

        // Back button
        method_37063(PokeAdventureMenuChrome.button(field_22793, tr("Retour", "Back"), "back", startX, field_22790 - 34, 100, 24, this::method_25419));
    }

    private void select(int slot) {
        if (busy) return;
        // The first click only records the slot; clicking the same card again clears it.
        if (selected < 0) {
            selected = slot;
            initContent();
            return;
        }
        if (selected == slot) {
            selected = -1;
            initContent();
            return;
        }

        // The swap is built on a copy, so the local order stays unchanged until the server
        // answers; with [a, b, c, d], selected 0 and slot 2 the body holds [c, b, a, d]. move_pp
        // is not sent; the new PP order comes from the response.
        JsonArray moves = pokemon.getAsJsonArray("moves").deepCopy();
        JsonElement first = moves.get(selected);
        moves.set(selected, moves.get(slot));
        moves.set(slot, first);

        JsonObject body = new JsonObject();
        body.add("moves", moves);
        body.addProperty("request_id", operation);
        busy = true;
        String pokemonId = pokemon.has("id") ? pokemon.get("id").getAsString() : "";
        PokeAdventureHttp.json("/pokemon/" + pokemonId + "/moves/order", body).thenAccept(response -> {
            if (field_22787 != null) field_22787.execute(() -> {
                // A response arriving after the player left this screen is ignored.
                if (field_22787.field_1755 != this) return;
                busy = false;
                selected = -1;
                error = "";
                // A fresh id after success makes the next swap a separate request.
                operation = UUID.randomUUID().toString();
                // The server's lists replace the local ones, and the rebuild redraws the cards in
                // the new order with matching PP.
                pokemon.add("moves", response.get("moves"));
                pokemon.add("move_pp", response.get("move_pp"));
                initContent();
            });
        }).exceptionally(failure -> {
            if (field_22787 != null) field_22787.execute(() -> {
                busy = false;
                // Failures passed through thenAccept arrive wrapped, so the inner cause is
                // unwrapped to show its own message.
                Throwable cause = failure.getCause() == null ? failure : failure.getCause();
                // Some exceptions carry no message; fall back to their description
                error = cause.getMessage() != null ? cause.getMessage() : cause.toString();
            });
            return null;
        });
    }

    @Override
    protected void renderContent(class_332 ctx, int x, int y, float delta) {
        // Status priority is error, then pending request, then the second-pick hint, then the
        // default instructions; an error stays shown until a swap succeeds.
        String subStatus = !error.isBlank() ? error :
                busy ? tr("Mise à jour de l'ordre des capacités…", "Updating move order…") :
                        selected >= 0 ? tr("Sélectionnez la seconde capacité pour échanger leur place.", "Select the second move to swap.") :
                                tr("Choisissez deux capacités pour intervertir leur ordre. Les PP sont conservés.", "Choose two moves to swap their order. PP are preserved.");
        PokeAdventureMenuChrome.frame(ctx, field_22793, field_22789, field_22790, field_22785.getString(), subStatus);

        // Background gradient
        ModernRenderer.drawVerticalGradient(ctx, 16, 51, field_22789 - 32, field_22790 - 88, 0, 0xFF0D1B28, 0xFF142636);
        
        // Horizontal scanlines over the background
        for (int gy = 52; gy < field_22790 - 38; gy += 6) {
            // One-pixel lines every 6 px in white at very low alpha, drawn over the gradient.
            ctx.method_25294(16, gy, field_22789 - 16, gy + 1, 0x0EFFFFFF);
        }

        // Pokemon banner above the move cards
        int cardW = Math.min(520, field_22789 - 72);
        // Same width and offset as in initContent, so the banner lines up with the cards.
        int startX = (field_22789 - cardW) / 2;
        int bannerY = 58;
        ModernRenderer.drawRoundedRectWithBorder(ctx, startX, bannerY, cardW, 28, 4, 0xDD112232, 0xFF2A4860, 1);
        
        // Animated sprite on the banner, or a fallback icon
        String species = pokemon.has("species") ? pokemon.get("species").getAsString() : "bulbasaur";
        boolean shiny = pokemon.has("shiny") && pokemon.get("shiny").getAsBoolean();
        DsBattleSpriteRepository.SpriteInfo sprite = PokeAdventureBattleSpriteLoader.get(species, "front", shiny);
        if (sprite != null) {
            int size = 20;
            int sy = bannerY + (28 - size) / 2;
            int sx = startX + 6;
            // Frames advance every 130 ms and wrap at totalFrames; with 4 frames, at 650 ms the
            // index is 5 % 4 = 1.
            int frame = (int) ((System.currentTimeMillis() / 130L) % sprite.totalFrames());
            // Frames sit side by side in one strip, each height pixels square, so frame i starts
            // at u = i * height and is scaled to 20x20.
            ctx.method_25293(
                    sprite.id(),
                    sx, sy, size, size,
                    frame * sprite.height(), 0f, sprite.height(), sprite.height(), sprite.width(), sprite.height()
            );
        } else {
            // Without a sprite a 16x16 drawn icon takes the sprite's place.
            PokeAdventureMenuChrome.drawProceduralIcon(ctx, "party", startX + 6, bannerY + 6, 16, 16);
        }

        // Name and level banner text label
        String pName = pokemon.has("name") ? pokemon.get("name").getAsString() :
                pokemon.has("display_name") ? pokemon.get("display_name").getAsString() :
                        PokeAdventureBattleText.species(species);
        pName = PokeAdventureMenuChrome.capitalizeWords(pName);
        // Level defaults to 1 when the key is absent.
        int level = pokemon.has("level") ? pokemon.get("level").getAsInt() : 1;
        ctx.method_51433(field_22793, pName.toUpperCase(Locale.ROOT), startX + 34, bannerY + 7, 0xFFFFFFFF, true);
        // The level is placed 4 px past the end of the name, measured from the name's own start at
        // startX + 34.
        ctx.method_51433(field_22793, tr("Nv. ", "Lv. ") + level, startX + 38 + field_22793.method_1727(pName), bannerY + 7, 0xFFFCD34D, false);

        // Draw the standard buttons and interactive cards
        super.renderContent(ctx, x, y, delta);
    }

    @Override
    public void method_25419() {
        // Closing returns to the screen that opened this one.
        field_22787.method_1507(parent);
    }

    @Override
    public void method_25420(class_332 ctx, int x, int y, float delta) {
        // Background is drawn in renderContent
    }

    /**
     * Non-static, so each card reads the outer screen's selected value and translation helper
     * every frame instead of keeping its own selection state.
     */
    private class MoveCartridgeButton extends class_4185 {
        private final int slot;
        private final String moveId;
        private final String ppStr;

        public MoveCartridgeButton(int x, int y, int width, int height, int slot, String moveId, String ppStr, Runnable onPress) {
            // The message is empty because the card draws all its labels itself in method_48579.
            super(x, y, width, height, class_2561.method_43473(), button -> onPress.run(), field_40754);
            this.slot = slot;
            this.moveId = moveId;
            this.ppStr = ppStr;
        }

        @Override
        public void method_48579(class_332 ctx, int mx, int my, float delta) {
            if (!field_22764) return;
            boolean hovered = method_49606();
            // Recomputed every frame, so a rebuild or a cleared selection needs no per-card reset.
            boolean isSelected = selected == slot;

            // Card background and border by state
            int bg = isSelected ? 0xEE1E4064 : (hovered ? 0xEE1B3349 : 0xDD102130);
            int border = isSelected ? 0xFFF5C542 : (hovered ? 0xFF60A5FA : 0xFF2A4860);
            ModernRenderer.drawRoundedRectWithBorder(ctx, method_46426(), method_46427(), field_22758, field_22759, 5, bg, border, isSelected ? 2 : 1);

            // Slot number
            int slotNum = slot + 1;
            String slotLabel = "[ " + slotNum + " ]";
            ctx.method_51433(field_22793, slotLabel, method_46426() + 8, method_46427() + 10, isSelected ? 0xFFFCD34D : 0xFF71889E, false);

            // Type Badge
            String moveType = NpcBattleEngine.getMoveType(moveId);
            int badgeX = method_46426() + 38;
            int badgeY = method_46427() + 8;
            PokeAdventureMenuChrome.drawTypeBadge(ctx, field_22793, moveType, badgeX, badgeY, 46, 13);

            // Move Name label
            String moveName = PokeAdventureMenuChrome.formatMoveName(moveId);
            int nameX = badgeX + 52;
            ctx.method_51433(field_22793, moveName, nameX, method_46427() + 9, 0xFFFFFFFF, true);

            // Stats sub-label under move name
            String category = NpcBattleEngine.getMoveCategory(moveId);
            int power = NpcBattleEngine.getMovePower(moveId);
            int acc = NpcBattleEngine.getMoveAccuracy(moveId);
            // Any category other than special or status, including an unknown one, is labelled
            // physical.
            String catLabel = "special".equalsIgnoreCase(category) ? tr("SPÉCIAL", "SPECIAL") :
                    "status".equalsIgnoreCase(category) ? tr("STATUT", "STATUS") :
                            tr("PHYSIQUE", "PHYSICAL");
            // Zero or negative power or accuracy prints a dash, giving for example "SPECIAL · PWR.
            // — · ACC. 100%".
            String details = catLabel + " · " + tr("PUIS. ", "PWR. ") + (power > 0 ? power : "—") + " · " + tr("PRÉC. ", "ACC. ") + (acc > 0 ? acc + "%" : "—");
            ctx.method_51433(field_22793, details, badgeX, method_46427() + 27, isSelected ? 0xFFBFDBFE : 0xFF94A3B8, false);

            // PP indicator badge on far right
            int ppBoxW = 64;
            // The PP box is right-aligned 10 px inside the card's edge, whatever the card width.
            int ppBoxX = method_46426() + field_22758 - ppBoxW - 10;
            int ppBoxY = method_46427() + 12;
            
            ModernRenderer.drawRoundedRectWithBorder(ctx, ppBoxX, ppBoxY, ppBoxW, 22, 4, 0xEE0B1925, 0xFF2D4E68, 1);
            ctx.method_25300(field_22793, "PP " + ppStr, ppBoxX + ppBoxW / 2, ppBoxY + 5, 0xFF86EFAC);

            // Arrow marker when selected or hovered
            if (isSelected) {
                // The arrow sits 10 px left of the card, vertically centred; it is red for the
                // selected card and yellow on hover.
                ctx.method_51433(field_22793, "▶", method_46426() - 10, method_46427() + (field_22759 - 8) / 2, 0xFFEF4444, true);
            } else if (hovered) {
                ctx.method_51433(field_22793, "▶", method_46426() - 10, method_46427() + (field_22759 - 8) / 2, 0xFFF5C542, true);
            }
        }
    }
}
