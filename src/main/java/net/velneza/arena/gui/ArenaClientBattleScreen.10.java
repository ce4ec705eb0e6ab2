package net.velneza.arena.gui;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.velneza.arena.NpcBattleEngine;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.config.VelneZaConfig;
import net.velneza.util.LanguageUtil;
import net.velneza.util.VelneZaDiagnostics;
import net.velneza.util.VelneZaHttpRequests;
import net.velneza.util.SharedHttpClient;
import net.minecraft.class_1011;
import net.minecraft.class_1074;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;
import net.minecraft.class_332;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public class ArenaClientBattleScreen extends class_437 {

    private final List<NpcBattleEngine.NpcPokemonConfig> opponentTeam;

    private int activePlayerIndex = 0;
    /**
     * -1 marks an empty slot. A single battle leaves the second slots at -1, and a faint sets the
     * fainted slot back to -1.
     */
    private int activePlayerIndex2 = -1;

    private int activeOpponentIndex = 0;
    private int activeOpponentIndex2 = -1;

    private boolean isDoubleBattle = false;

    private enum DSMenu {
        MAIN,
        MOVE_SELECT, 
        TARGET_SELECT_P1,
        TARGET_SELECT_P2,
        PARTY_SWAP,
        BAG_SELECT
    }
    private DSMenu currentMenu = DSMenu.MAIN;

    // Sprites and Physics
    private final float[] spriteOffsetsX = new float[4]; // For Shake animations
    private final float[] spriteOffsetsY = new float[4];
    private final int[] spriteFaintOffsets = new int[4]; // Drop down offset when fainting
    private final float[] entranceOffsets = new float[4]; // For entry slide
    private final boolean[] spriteVisible = new boolean[4];

    private final int[] protectTimers = new int[4];
    private final int[] statBoostTimers = new int[4];
    private final int[] statDecreaseTimers = new int[4];

    // Events Queue
    private final Queue<BattleEvent> eventQueue = new ArrayDeque<>();
    private boolean isProcessingQueue = false;

    // Safari catching
    private boolean catchResultCaught = false;
    private String catchResultMessage = "";

    // Sprite system
    public static class SpriteInfo {
        public final class_2960 id;
        public final int width;
        public final int height;
        public final int totalFrames;

        public SpriteInfo(class_2960 id, int width, int height) {
            this.id = id;
            this.width = width;
            this.height = height;
            // Frames are laid out side by side as square cells of the image height. For example, a
            // 384x64 image gives 6 frames. The max(1) keeps a single frame when the width is less
            // than the height.
            this.totalFrames = Math.max(1, width / height);
        }
    }

    /**
     * Static and concurrent, so the cache is shared by every battle screen. It holds only
     * successful lookups.
     */
    private static final Map<String, SpriteInfo> SPRITE_CACHE = new ConcurrentHashMap<>();

    /**
     * Lookup order: exact name, then the base name, then both again without the shiny folder, then
     * the side's 000.png placeholder. Returns null if nothing loads. Misses are not cached, so
     * they repeat the lookups on every call.
     */
    public static SpriteInfo getSpriteInfo(String species, String side) {
        boolean isShiny = species.toLowerCase().contains("shiny");
        // "shiny" is removed wherever it appears, and all characters other than a-z, 0-9 and _ are
        // dropped. For example, "Shiny Mr. Mime" becomes "mrmime" and is cached under the key
        // mrmime_<side>_shiny.
        String cleanName = species.toLowerCase().replace("shiny", "").replaceAll("[^a-z0-9_]", "");
        String key = cleanName + "_" + side + (isShiny ? "_shiny" : "");

        SpriteInfo cached = SPRITE_CACHE.get(key);
        if (cached != null) return cached;

        // try the exact sprite first
        String folder = side;
        if (isShiny) folder += "_shiny";
        class_2960 id = class_2960.method_60655("velneza", "textures/gui/arena/pokemon/" + folder + "/" + cleanName + ".png");
        Optional<class_3298> resourceOpt = class_310.method_1551().method_1478().method_14486(id);

        if (!resourceOpt.isPresent()) {
            // The base name splits the raw species before cleaning, because cleanName has already
            // lost the hyphens. For example, "charizard-mega" is tried as "charizardmega" first
            // and then as "charizard".
            String baseName = species.split("[-_\\s]")[0].toLowerCase().replace("shiny", "").replaceAll("[^a-z0-9_]", "");
            id = class_2960.method_60655("velneza", "textures/gui/arena/pokemon/" + folder + "/" + baseName + ".png");
            resourceOpt = class_310.method_1551().method_1478().method_14486(id);
        }

        // if not found and shiny, try the non-shiny sprites before the placeholder
        if (isShiny && !resourceOpt.isPresent()) {
            folder = side;
            id = class_2960.method_60655("velneza", "textures/gui/arena/pokemon/" + folder + "/" + cleanName + ".png");
            resourceOpt = class_310.method_1551().method_1478().method_14486(id);
            if (!resourceOpt.isPresent()) {
                String baseName = species.split("[-_\\s]")[0].toLowerCase().replace("shiny", "").replaceAll("[^a-z0-9_]", "");
                id = class_2960.method_60655("velneza", "textures/gui/arena/pokemon/" + folder + "/" + baseName + ".png");
                resourceOpt = class_310.method_1551().method_1478().method_14486(id);
            }
        }

        if (!resourceOpt.isPresent()) {
            String fallbackFolder = side;
            id = class_2960.method_60655("velneza", "textures/gui/arena/pokemon/" + fallbackFolder + "/000.png");
            resourceOpt = class_310.method_1551().method_1478().method_14486(id);
            if (!resourceOpt.isPresent()) {
                id = class_2960.method_60655("velneza", "textures/gui/arena/pokemon/" + folder + "/000.png");
                resourceOpt = class_310.method_1551().method_1478().method_14486(id);
                if (!resourceOpt.isPresent()) {
                    return null;
                }
            }
        }

        try {
            // Only the dimensions are kept. The stream and the decoded image are closed by
            // try-with-resources once the SpriteInfo is built.
            try (InputStream is = resourceOpt.get().method_14482(); class_1011 img = class_1011.method_4309(is)) {
                SpriteInfo info = new SpriteInfo(id, img.method_4307(), img.method_4323());
                SPRITE_CACHE.put(key, info);
                return info;
            }
        } catch (Exception e) {
            VelneZaDiagnostics.exception("Unhandled VelneZa exception", e);
        }
        return null;
    }

    public static String translateSpecies(String species) {
        if (species == null || species.isEmpty()) return "";
        String clean = species.toLowerCase().trim().replaceAll("[^a-z0-9_]", "");
        String key = "cobblemon.species." + clean;
        String trans = class_1074.method_4662(key, new Object[0]);
        if (trans.equals(key)) {
            // A result equal to the key is treated as a missing translation. The raw species is
            // then capitalised, so "PIKACHU" becomes "Pikachu".
            return species.substring(0, 1).toUpperCase() + species.substring(1).toLowerCase();
        }
        return trans;
    }

    public static String translateMove(String move) {
        if (move == null || move.isEmpty()) return "";
        // Unlike species keys, underscores are stripped here too. For example, "Thunder_Punch"
        // becomes "thunderpunch". If the key has no translation, the move is returned unchanged.
        String moveId = move.toLowerCase().replaceAll("[^a-z0-9]", "");
        String key = "cobblemon.move." + moveId;
        String trans = class_1074.method_4662(key, new Object[0]);
        if (trans.equals(key)) return move;
        return trans;
    }

    /**
     * HP is written only when the damage event finishes, so the stored HP keeps its old value
     * while the event plays.
     */
    private void onEventFinished(BattleEvent ev) {
        if (ev.type == BattleEvent.Type.DAMAGE) {
            NpcBattleEngine.NpcPokemonConfig def = getPokemonById(ev.targetId);
            if (def != null) def.currentHp = ev.targetHpAfter;
        } else if (ev.type == BattleEvent.Type.SWITCH) {
            if (ev.targetId != null && ev.targetId.startsWith("player")) {
                currentMenu = DSMenu.MAIN;
            }
        } else if (ev.type == BattleEvent.Type.FAINT && ev.targetId != null) {
            // The slot is cleared, not the team entry, so a later switch event can refill the
            // slot.
            if (ev.targetId.equals("player1")) activePlayerIndex = -1;
            else if (ev.targetId.equals("player2")) activePlayerIndex2 = -1;
            else if (ev.targetId.equals("opponent1")) activeOpponentIndex = -1;
            else if (ev.targetId.equals("opponent2")) activeOpponentIndex2 = -1;
        }
    }

    /**
     * The side bars span only the height between the top and bottom bars, so no corner is painted
     * twice. This matters for translucent colors.
     */
    private void drawRectBorder(class_332 ctx, int x, int y, int width, int height, int borderWidth, int color) {
        ctx.method_25294(x, y, x + width, y + borderWidth, color); // Top
        ctx.method_25294(x, y + height - borderWidth, x + width, y + height, color); // Bottom
        ctx.method_25294(x, y + borderWidth, x + borderWidth, y + height - borderWidth, color); // Left
        ctx.method_25294(x + width - borderWidth, y + borderWidth, x + width, y + height - borderWidth, color); // Right
    }

    /**
     * Coordinates are centred on the origin. Two 260x196 panes are separated by a 4px gap at y
     * -2..2, with 30px bars on either side.
     */
    private void drawScreenMasks(class_332 ctx) {
        ctx.method_25294(-160, -198, -130, -2, 0xFF3E3E45); // top left
        ctx.method_25294(130, -198, 160, -2, 0xFF3E3E45); // top right
        ctx.method_25294(-160, 2, -130, 198, 0xFF3E3E45); // bottom left
        ctx.method_25294(130, 2, 160, 198, 0xFF3E3E45); // bottom right

        // Inner border lines
        drawRectBorder(ctx, -130, -198, 260, 196, 2, 0xFF121215); // top
        drawRectBorder(ctx, -130, 2, 260, 196, 2, 0xFF121215); // bottom
    }

    /**
     * Max PP is derived from move power. For example, power 120 gives 5, 95 gives 10, and 60 gives
     * 15. Anything below 60, including power 0 or a null move, gives 20.
     */
    private static int getMoveDefaultMaxPp(String move) {
        if (move == null) return 20;
        int power = NpcBattleEngine.getMovePower(move);
        if (power >= 110) return 5;
        if (power >= 90) return 10;
        if (power >= 60) return 15;
        return 20;
    }

    public static boolean isEn() { return LanguageUtil.isEnglish(); }

    @Override public boolean method_25421() { return false; }

    /**
     * out must hold at least two floats. A slot outside 0..3 leaves (0, 0). For example, with no
     * offsets, player 1 in a single battle gets (-60, -35 - 50) = (-60, -85). destSize / 2 is
     * integer division.
     */
    private void getSlotCenter(int slotIdx, float[] out) {
        int destSize = (slotIdx == 0 || slotIdx == 1) ? 100 : 80;
        float ox = spriteOffsetsX[slotIdx] + entranceOffsets[slotIdx];
        float oy = spriteOffsetsY[slotIdx] + spriteFaintOffsets[slotIdx];

        float cx = 0;
        float cy = 0;
        if (slotIdx == 0) { // Player 1
            int drawX = isDoubleBattle ? -80 : -60;
            cx = (float) drawX + ox;
            cy = -35 + oy - (destSize / 2);
        } else if (slotIdx == 1) { // Player 2
            cx = -25 - 15 + ox;
            cy = -25 + oy - (destSize / 2);
        } else if (slotIdx == 2) { // Opponent 1
            int drawX = isDoubleBattle ? 40 : 60;
            cx = (float) drawX + ox;
            cy = -110 + oy - (destSize / 2);
        } else if (slotIdx == 3) { // Opponent 2
            cx = 80 + ox;
            cy = -100 + oy - (destSize / 2);
        }

        out[0] = cx;
        out[1] = cy;
    }

    private void renderProtectAnimation(class_332 ctx, int slotIdx) {
        int ticks = protectTimers[slotIdx];
        if (ticks <= 0) return;

        float[] center = new float[2];
        getSlotCenter(slotIdx, center);
        float cx = center[0];
        float cy = center[1];

        // Timers count down from 15, so progress runs from 0 at 15 ticks toward 1 at 1 tick. For
        // example, at 5 ticks progress is about 0.667, the radius is 30 and alpha is 60. A timer
        // above 15 would make progress negative.
        float progress = (15f - ticks) / 15f;
        float radius = 10f + progress * 30f;
        float alpha = 1.0f - progress;
        int alphaVal = (int) (alpha * 180);
        int color = (alphaVal << 24) | 0x80FFD0;
        int borderColor = (alphaVal << 24) | 0x33FFB2;

        ModernRenderer.drawCircle(ctx, (int) cx, (int) cy, (int) radius, color);
        ModernRenderer.drawCircle(ctx, (int) cx, (int) cy, (int) (radius + 1), borderColor);
        ModernRenderer.drawCircle(ctx, (int) cx, (int) cy, (int) (radius - 1), borderColor);
    }

    private void renderStatBoostAnimation(class_332 ctx, int slotIdx) {
        int ticks = statBoostTimers[slotIdx];
        if (ticks <= 0) return;

        float[] center = new float[2];
        getSlotCenter(slotIdx, center);
        float cx = center[0];
        float cy = center[1];

        float progress = (15f - ticks) / 15f;
        float alpha = 1.0f - progress;
        int alphaVal = (int) (alpha * 255);
        int redColor = (alphaVal << 24) | 0xFF3B30;

        for (int a = 0; a < 3; a++) {
            // The three arrows are staggered by 0.3 of a cycle and wrap with % 1.0. 6.28 is about
            // 2π, so each arrow sways once per rise.
            float arrowProgress = (progress + a * 0.3f) % 1.0f;
            float yOffset = 25f - arrowProgress * 50f;
            float xOffset = (float) Math.sin(arrowProgress * 6.28f + a) * 10f;

            int ax = (int) (cx + xOffset);
            int ay = (int) (cy + yOffset);
            // draw up-arrow
            ctx.method_25294(ax - 6, ay + 2, ax, ay - 4, redColor);
            ctx.method_25294(ax, ay - 4, ax + 6, ay + 2, redColor);
        }
    }

    private void renderStatDecreaseAnimation(class_332 ctx, int slotIdx) {
        int ticks = statDecreaseTimers[slotIdx];
        if (ticks <= 0) return;

        float[] center = new float[2];
        getSlotCenter(slotIdx, center);
        float cx = center[0];
        float cy = center[1];

        float progress = (15f - ticks) / 15f;
        float alpha = 1.0f - progress;
        int alphaVal = (int) (alpha * 255);
        int blueColor = (alphaVal << 24) | 0x3060FF;

        for (int a = 0; a < 3; a++) {
            float arrowProgress = (progress + a * 0.3f) % 1.0f;
            float yOffset = -25f + arrowProgress * 50f;
            float xOffset = (float) Math.sin(arrowProgress * 6.28f + a) * 10f;

            int ax = (int) (cx + xOffset);
            int ay = (int) (cy + yOffset);
            // draw down-arrow
            ctx.method_25294(ax - 6, ay - 2, ax, ay + 4, blueColor);
            ctx.method_25294(ax, ay + 4, ax + 6, ay - 2, blueColor);
        }
    }

    /**
     * Catching is refused in trainer battles. The wild target is the active opponent, and the
     * request needs a logged-in player.
     */
    private void executeCatchAttempt(String ballType) {
        if (isTrainerBattle()) {
            log("§cImpossible de capturer le Pokémon d'un Dresseur !");
            return;
        }

        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null || opponentTeam.isEmpty()) return;
        NpcBattleEngine.NpcPokemonConfig wildPoke = getOpponentActive();
        if (wildPoke == null) return;

        String uuid = mc.field_1724.method_5845();
        String species = wildPoke.species;
        int level = wildPoke.level;
        String backendUrl = VelneZaConfig.getResolvedBackendUrl();

        JsonObject body = new JsonObject();
        body.addProperty("uuid", uuid);
        body.addProperty("species", species);
        body.addProperty("level", level);
        body.addProperty("pokeball_type", ballType);

        // For example, "pokeballs_ultra" is shown as "ULTRA".
        String displayBall = ballType.replace("pokeballs_", "").toUpperCase();
        log("§e⚾ Lancé de " + displayBall + "...");

        // The throw event is queued before the request is sent, so the animation plays while the
        // server answers.
        eventQueue.add(new BattleEvent(BattleEvent.Type.POKEBALL_THROW, displayBall, "player1", "opponent1", 0, 0, null));
        isProcessingQueue = true;

        SharedHttpClient.INSTANCE.sendAsync(VelneZaHttpRequests.newBuilder()
                .uri(URI.create(backendUrl + "/api/poke-adventure/safari/catch"))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .build(), HttpResponse.BodyHandlers.ofString())
                .thenAccept(res -> {
                    // The response is handled inside mc.execute, so the queue, log and sprite
                    // arrays are changed on the client thread rather than the HTTP thread.
                    mc.execute(() -> {
                        try {
                            JsonObject json = JsonParser.parseString(res.body()).getAsJsonObject();
                            // A missing or wrongly typed field throws here and ends in the generic
                            // error branch below.
                            if (json.get("success").getAsBoolean()) {
                                boolean caught = json.get("caught").getAsBoolean();
                                catchResultCaught = caught;
                                catchResultMessage = json.get("message").getAsString();

                                if (caught) {
                                    // Report the XP gained and any level-ups
                                    if (json.has("xp_gained")) {
                                        int gained = json.get("xp_gained").getAsInt();
                                        log("§b⭐ +" + gained + " XP pour votre équipe active !");
                                    }
                                    if (json.has("leveledUp") && json.get("leveledUp").isJsonArray()) {
                                        for (JsonElement el : json.getAsJsonArray("leveledUp")) {
                                            JsonObject lv = el.getAsJsonObject();
                                            log("§e⬆ " + lv.get("display_name").getAsString() + " → Niv." + lv.get("to").getAsInt() + " !");
                                        }
                                    }

                                    // Catching success wiggle chain
                                    log("§7... 1...");
                                    // A successful catch always shows three wiggles, then the
                                    // success event and the capture end event.
                                    eventQueue.add(new BattleEvent(BattleEvent.Type.POKEBALL_WIGGLE, "1", "player1", "opponent1", 1, 0, null));
                                    log("§7... 2...");
                                    eventQueue.add(new BattleEvent(BattleEvent.Type.POKEBALL_WIGGLE, "2", "player1", "opponent1", 2, 0, null));
                                    log("§7... 3...");
                                    eventQueue.add(new BattleEvent(BattleEvent.Type.POKEBALL_WIGGLE, "3", "player1", "opponent1", 3, 0, null));
                                    eventQueue.add(new BattleEvent(BattleEvent.Type.POKEBALL_SUCCESS, catchResultMessage, "player1", "opponent1", 0, 0, null));
                                    eventQueue.add(new BattleEvent(BattleEvent.Type.END_BATTLE_CAPTURE, "CAPTURE", null, null, 0, 0, null));
                                } else {
                                    // Catching failed wiggle chain: 1 to 3 wiggles
                                    int wiggles = new Random().nextInt(3) + 1; // random between 1 and 3
                                    for (int w = 1; w <= wiggles; w++) {
                                        log("§7... " + w + "...");
                                        eventQueue.add(new BattleEvent(BattleEvent.Type.POKEBALL_WIGGLE, String.valueOf(w), "player1", "opponent1", w, 0, null));
                                    }
                                    eventQueue.add(new BattleEvent(BattleEvent.Type.POKEBALL_BREAK, catchResultMessage, "player1", "opponent1", 0, 0, null));
                                }
                            } else {
                                log("§c" + json.get("error").getAsString());
                                // Makes the opponent 1 sprite visible again, because no break or
                                // success event will run for this throw.
                                spriteVisible[2] = true;
                            }
                        } catch (Exception e) {
                            log("§cErreur lors du lancer de Pokéball.");
                            spriteVisible[2] = true;
                        }
                    });
                });
    }

}
