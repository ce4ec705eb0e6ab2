/*
 * Shows a timed battle intro: black bars and two info bars slide in, then trainer or Pokémon
 * sprites, names, a scaling VS and a challenge message fade in over 3500 ms, after which control
 * passes to the parent screen. Constructors reduce every input to ally and opponent lists. Setup
 * resolves the local player's id, fetches public cosmetics for each side and asks for a shared
 * battle music decision in parallel. Async results are applied on the client thread. A static
 * request counter lets a later setup or a stop discard music replies still in flight. Tapping F
 * skips the intro; holding it 2000 ms or more also mutes.
 */
package net.velneza.client.gui;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.velneza.VelneZaMod;
import net.velneza.arena.gui.DsBattleSpriteRepository;
import net.velneza.dressing.api.DressingApiClient;
import net.velneza.dressing.data.DressingCategory;
import net.velneza.dressing.data.DressingItem;
import net.velneza.dressing.manager.DressingManager;
import net.velneza.items.ItemBackendClient;
import net.velneza.pokevent.PokeventCobblemonBridge;
import net.velneza.sound.BattleMusicManager;
import net.velneza.sound.MusicManager;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_437;
import org.lwjgl.glfw.GLFW;

@Environment(EnvType.CLIENT)
public class LeagueBattleStartScreen extends class_437 {
    /**
     * name is the text drawn on screen; identifier is what the cosmetics and music lookups
     * receive, and every use here falls back to name when identifier is null or blank.
     */
    public record BattleParticipantView(String name, String identifier) {}

    /**
     * Shared by all instances: method_25426 and stopBattleSound each bump it, and a music decision
     * is applied only while an instance's stored id still equals the current value, so replies
     * that arrive after a newer setup or a stop are dropped.
     */
    private static final AtomicLong MUSIC_REQUEST_SEQUENCE = new AtomicLong();

    /**
     * Invalidates any pending music request and stops the battle music.
     */
    public static void stopBattleSound() {
        MUSIC_REQUEST_SEQUENCE.incrementAndGet();
        BattleMusicManager.stop();
    }

    public static boolean hasActiveSound() {
        return BattleMusicManager.hasActiveSession();
    }

    public static boolean bypassRedirect = false; // Set when closing back to the Cobblemon battle GUI
    public static Object lastBattleObject = null;

    private final String opponentName;
    private final String opponentIdentifier;
    private final class_437 parentScreen;
    private final List<BattleParticipantView> allies;
    private final List<BattleParticipantView> opponents;
    /**
     * True when either side has more than one participant; it switches both cosmetic loading and
     * drawing to the team path.
     */
    private final boolean multiParticipantLayout;
    /**
     * Set in method_25426; every animation threshold is measured from it, so running that method
     * again restarts the intro.
     */
    private long startTime;
    /**
     * Intro length in ms; drawing thresholds are fractions of it, e.g. 0.15 is 525 ms and 0.45 is
     * 1575 ms.
     */
    private static final long ANIM_DURATION = 3500;

    /**
     * Set on the first F down and read by both the draw step and the F release, so a tap can be
     * told apart from a hold of 2000 ms or more.
     */
    private boolean fKeyHeld = false;
    private long fKeyHeldStart = 0;
    /**
     * Once true, canApplyMusic refuses further decisions and method_25419 stops the battle music.
     */
    private boolean musicMuted = false;
    /**
     * Zero until method_25426 runs; canApplyMusic treats zero as not allowed.
     */
    private long musicRequestId = 0;

    private class_2960 localPlayerSprite = class_2960.method_60655("velneza", "textures/gui/pc/trainers/unknown.png");
    private class_2960 opponentSprite = class_2960.method_60655("velneza", "textures/gui/pc/trainers/unknown.png");
    private String opponentSpriteOverride = "";
    private String battleIdOverride = "";
    private String opponentPokemonSpecies = "";
    private boolean opponentPokemonShiny;
    /**
     * Index-aligned with allies and opponents and pre-filled in the constructor, so the team
     * loader can set slots by index without going out of range.
     */
    private final List<class_2960> allySprites = new ArrayList<>();
    private final List<class_2960> opponentSprites = new ArrayList<>();

    public LeagueBattleStartScreen(String opponentName) {
        // Single-opponent shortcut: the name doubles as the identifier and there is no parent
        // screen.
        this(opponentName, opponentName, null);
    }

    public LeagueBattleStartScreen(String opponentName, class_437 parentScreen) {
        this(opponentName, opponentName, parentScreen);
    }

    public LeagueBattleStartScreen(String opponentName, String opponentIdentifier, class_437 parentScreen) {
        // Wraps one opponent with no allies, so multiParticipantLayout stays false and the single
        // layout is used.
        this(List.of(), List.of(new BattleParticipantView(opponentName,
                opponentIdentifier != null && !opponentIdentifier.isBlank() ? opponentIdentifier : opponentName)), parentScreen);
    }

    public LeagueBattleStartScreen(String opponentName, String opponentIdentifier, class_437 parentScreen, String opponentSpriteId) {
        this(opponentName, opponentIdentifier, parentScreen);
        // An invalid id becomes blank and keeps unknown.png; a valid one sets opponentSprite at
        // once and later stops the remote opponent lookup from replacing it.
        this.opponentSpriteOverride = safeTrainerSpriteId(opponentSpriteId);
        if (!opponentSpriteOverride.isBlank()) {
            opponentSprite = class_2960.method_60655("velneza", "textures/gui/pc/trainers/" + opponentSpriteOverride + ".png");
        }
    }

    public LeagueBattleStartScreen(String opponentName, String opponentIdentifier, class_437 parentScreen, String opponentSpriteId, String battleId) {
        this(opponentName, opponentIdentifier, parentScreen, opponentSpriteId);
        // A null or blank battle id leaves the loaders to ask PokeventCobblemonBridge for the
        // active battle instead.
        this.battleIdOverride = battleId == null ? "" : battleId.trim();
    }

    public LeagueBattleStartScreen(String opponentName, String opponentIdentifier, class_437 parentScreen, String opponentSpriteId, String battleId, String pokemonSpecies, boolean pokemonShiny) {
        this(opponentName, opponentIdentifier, parentScreen, opponentSpriteId, battleId);
        // A non-blank species makes the single layout try an animated Pokémon sprite for the
        // opponent before its trainer sprite.
        this.opponentPokemonSpecies = pokemonSpecies == null ? "" : pokemonSpecies.trim();
        this.opponentPokemonShiny = pokemonShiny;
    }

    public LeagueBattleStartScreen(List<BattleParticipantView> allies, List<BattleParticipantView> opponents, class_437 parentScreen) {
        super(class_2561.method_43470("Battle Start"));
        // Lists are copied, so later changes by the caller do not shift the index alignment with
        // the sprite lists; null becomes an empty list.
        this.allies = allies == null ? List.of() : List.copyOf(allies);
        this.opponents = opponents == null ? List.of() : List.copyOf(opponents);
        // With no opponents at all, a French placeholder fills the single-opponent name and
        // identifier.
        BattleParticipantView firstOpponent = this.opponents.isEmpty() ? new BattleParticipantView("Adversaire", "Adversaire") : this.opponents.get(0);
        this.opponentName = firstOpponent.name();
        this.opponentIdentifier = firstOpponent.identifier() != null && !firstOpponent.identifier().isBlank()
                ? firstOpponent.identifier() : firstOpponent.name();
        this.multiParticipantLayout = this.allies.size() > 1 || this.opponents.size() > 1;
        for (int i = 0; i < this.allies.size(); i++) allySprites.add(class_2960.method_60655("velneza", "textures/gui/pc/trainers/unknown.png"));
        for (int i = 0; i < this.opponents.size(); i++) opponentSprites.add(class_2960.method_60655("velneza", "textures/gui/pc/trainers/unknown.png"));
        // Unwraps one level so that leaving this screen returns beneath stacked intros: screen A,
        // then intro X with parent A, then intro Y with parent X gives Y the parent A.
        this.parentScreen = parentScreen instanceof LeagueBattleStartScreen ? ((LeagueBattleStartScreen) parentScreen).parentScreen : parentScreen;
    }

    @Override
    protected void method_25426() {
        // Arena music is stopped first. The new request id is taken before any fetch starts, so
        // replies to this setup's own requests pass canApplyMusic.
        MusicManager.stopArenaOST();
        BattleMusicManager.prepare();
        musicRequestId = MUSIC_REQUEST_SEQUENCE.incrementAndGet();
        startTime = System.currentTimeMillis();
        loadCosmeticsAndMusic();
    }

    private void loadCosmeticsAndMusic() {
        // Local UUID (and sprite if possible)
        String localUuid = null;
        try {
            // First source of the local id; any exception leaves it null and falls through to the
            // next source.
            localUuid = ItemBackendClient.get().getPlayerUuid();
        } catch (Exception ignored) {}
        if ((localUuid == null || localUuid.isBlank()) && this.field_22787 != null
                && this.field_22787.field_1724 != null) {
            // Second source: the player's method_5845 string with dashes removed and lower-cased,
            // so a dashed 36-character value becomes 32 characters.
            localUuid = this.field_22787.field_1724.method_5845().replace("-", "").toLowerCase();
        }

        // With no id, no remote lookup is possible, so the locally equipped trainer sprite is used
        // right away.
        if (localUuid == null || localUuid.isBlank()) {
            try {
                DressingItem localSpriteItem = DressingManager.getInstance().getEquippedItem(DressingCategory.TRAINER_SPRITE, 0);
                if (localSpriteItem != null && localSpriteItem.getItemId() != null && !localSpriteItem.getItemId().isEmpty()) {
                    localPlayerSprite = class_2960.method_60655("velneza", "textures/gui/pc/trainers/" + localSpriteItem.getItemId() + ".png");
                }
            } catch (Exception ignored) {}
        }

        // The team path makes its own fetches and music request; returning here keeps the
        // single-opponent requests from also being sent.
        if (multiParticipantLayout) {
            loadTeamCosmeticsAndMusic(localUuid);
            return;
        }

        String finalLocalUuid = localUuid;
        // Results are applied on the client thread before touching textures or dressing state.
        CompletableFuture<JsonObject> localCall = finalLocalUuid != null
                ? DressingApiClient.getInstance().fetchPublicCosmetics(finalLocalUuid)
                : CompletableFuture.completedFuture(null);
        // With an override, the remote lookup is skipped and a completed null future keeps the
        // allOf shape unchanged.
        CompletableFuture<JsonObject> opponentCall = opponentSpriteOverride.isBlank()
                ? DressingApiClient.getInstance().fetchPublicCosmetics(opponentIdentifier)
                : CompletableFuture.completedFuture(null);
        // An explicit battle id wins; a blank one falls back to the bridge's active battle.
        String battleId = battleIdOverride.isBlank() ? PokeventCobblemonBridge.getActiveBattleId() : battleIdOverride;

        // Music is requested alongside the cosmetic fetches rather than after them, and only when
        // a local id exists.
        if (finalLocalUuid != null) requestBattleMusic(finalLocalUuid, opponentIdentifier, battleId, 0);
        CompletableFuture.allOf(localCall, opponentCall).thenAccept(v -> {
            // Without a client reference, the fetched results are dropped.
            if (this.field_22787 == null) return;
            this.field_22787.execute(() -> {
                try {
                    // thenAccept runs only after both futures complete normally, so getNow returns
                    // their real values here.
                    JsonObject localData = localCall.getNow(null);
                    JsonObject opponentData = opponentCall.getNow(null);

                    String localSpriteId = null;
                    // The equipped-item fallback applies only when the local reply is null; a
                    // reply without trainer_sprite leaves the sprite as it was.
                    if (localData != null) {
                        if (localData.has("trainer_sprite") && !localData.get("trainer_sprite").isJsonNull()) {
                            localSpriteId = localData.get("trainer_sprite").getAsString();
                        }
                    } else {
                        DressingItem equippedSprite = DressingManager.getInstance().getEquippedItem(DressingCategory.TRAINER_SPRITE, 0);
                        if (equippedSprite != null) localSpriteId = equippedSprite.getItemId();
                    }

                    String opponentSpriteId = null;
                    if (opponentSpriteOverride.isBlank() && opponentData != null && opponentData.has("trainer_sprite") && !opponentData.get("trainer_sprite").isJsonNull()) {
                        opponentSpriteId = opponentData.get("trainer_sprite").getAsString();
                    }

                    // Missing or empty ids keep the previous sprite, which is either unknown.png
                    // or the one set earlier.
                    if (localSpriteId != null && !localSpriteId.isEmpty()) {
                        localPlayerSprite = class_2960.method_60655("velneza", "textures/gui/pc/trainers/" + localSpriteId + ".png");
                    }
                    if (opponentSpriteId != null && !opponentSpriteId.isEmpty()) {
                        opponentSprite = class_2960.method_60655("velneza", "textures/gui/pc/trainers/" + opponentSpriteId + ".png");
                    }
                } catch (Exception ex) {
                    VelneZaMod.LOGGER.error("[LeagueBattleStartScreen] Error applying battle cosmetics: ", ex);
                }
            });
        }).exceptionally(ex -> {
            // Any failure of either fetch ends up here, and no sprite is updated.
            VelneZaMod.LOGGER.error("[LeagueBattleStartScreen] Battle cosmetics fetch failed: ", ex);
            return null;
        });
    }

    private static String safeTrainerSpriteId(String value) {
        // Trim, lower-case, then strip one trailing .png: " Red.PNG " becomes "red.png" and then
        // "red".
        String id = value == null ? "" : value.trim().toLowerCase(Locale.ROOT).replaceAll("\\.png$", "");
        // Only 1 to 80 characters from a-z, 0-9, underscore and hyphen pass; anything else, such
        // as a value with a slash or a dot, becomes "".
        return id.matches("[a-z0-9_-]{1,80}") ? id : "";
    }

    private void loadTeamCosmeticsAndMusic(String localUuid) {
        // Allies come first, then opponents; the calls list keeps this order, and the sprite
        // mapping below relies on it.
        List<BattleParticipantView> everyone = new ArrayList<>();
        everyone.addAll(allies);
        everyone.addAll(opponents);
        List<CompletableFuture<JsonObject>> calls = new ArrayList<>();
        for (BattleParticipantView participant : everyone) {
            String identifier = participant.identifier() != null && !participant.identifier().isBlank()
                    ? participant.identifier() : participant.name();
            // One request is made per participant, even when identifiers repeat.
            calls.add(DressingApiClient.getInstance().fetchPublicCosmetics(identifier));
        }
        String battleId = battleIdOverride.isBlank() ? PokeventCobblemonBridge.getActiveBattleId() : battleIdOverride;
        // This list drops blank ids, so its indices can differ from calls; it is used only for the
        // music request.
        List<String> identifiers = everyone.stream().map(entry ->
                entry.identifier() != null && !entry.identifier().isBlank() ? entry.identifier() : entry.name()
        ).filter(id -> id != null && !id.isBlank()).toList();
        if (localUuid != null && !localUuid.isBlank()) requestBattleMusic(localUuid, identifiers, battleId, 0);

        // thenRun fires only when every call completes normally; a single failure sends control to
        // exceptionally and no team sprite is updated.
        CompletableFuture.allOf(calls.toArray(CompletableFuture[]::new)).thenRun(() -> {
            if (this.field_22787 == null) return;
            this.field_22787.execute(() -> {
                for (int i = 0; i < calls.size(); i++) {
                    JsonObject data = calls.get(i).getNow(null);
                    if (data == null || !data.has("trainer_sprite") || data.get("trainer_sprite").isJsonNull()) continue;
                    String spriteId = data.get("trainer_sprite").getAsString();
                    if (spriteId == null || spriteId.isBlank()) continue;
                    class_2960 sprite = class_2960.method_60655("velneza", "textures/gui/pc/trainers/" + spriteId + ".png");
                    // With 2 allies and 2 opponents, i = 3 lands in opponent slot 3 - 2 = 1.
                    if (i < allies.size()) allySprites.set(i, sprite);
                    else opponentSprites.set(i - allies.size(), sprite);
                }
            });
        }).exceptionally(error -> {
            VelneZaMod.LOGGER.error("[LeagueBattleStartScreen] Team cosmetics fetch failed", error);
            return null;
        });
    }

    private void requestBattleMusic(String localIdentifier, String remoteIdentifier, String battleId, int attempt) {
        // Wraps a single opponent id as a one-element list for the shared overload.
        requestBattleMusic(localIdentifier, List.of(remoteIdentifier), battleId, attempt);
    }

    private void requestBattleMusic(String localIdentifier, List<String> participantIdentifiers, String battleId, int attempt) {
        DressingApiClient.getInstance().resolveBattleMusic(localIdentifier, participantIdentifiers, battleId).thenAccept(decision -> {
            if (this.field_22787 == null) return;
            this.field_22787.execute(() -> {
                // The staleness check runs on the client thread just before playback, after the
                // reply has arrived.
                if (!canApplyMusic()) return;
                // A decision counts only with a true success flag; null or a failed reply leads to
                // the retry or the fallback below.
                if (decision != null && decision.has("success") && decision.get("success").getAsBoolean()) {
                    BattleMusicManager.playDecision(decision);
                } else if (attempt == 0) {
                    // One delayed retry before falling back to the default track
                    CompletableFuture.delayedExecutor(450, TimeUnit.MILLISECONDS)
                            .execute(() -> requestBattleMusic(localIdentifier, participantIdentifiers, battleId, 1));
                } else {
                    // Second failure: the retry is not repeated.
                    VelneZaMod.LOGGER.error("[LeagueBattleStartScreen] Shared battle music decision unavailable after retry");
                    // The default track plays only if nothing is already playing and this request
                    // is still current.
                    if (canApplyMusic() && BattleMusicManager.getCurrentTrackId() == null) BattleMusicManager.playDefault();
                }
            });
        });
    }

    private boolean canApplyMusic() {
        // False after a mute, before setup, or once a newer setup or stopBattleSound has moved the
        // shared counter.
        return !musicMuted && musicRequestId != 0 && musicRequestId == MUSIC_REQUEST_SEQUENCE.get();
    }

    @Override
    public void method_25394(class_332 ctx, int mx, int my, float delta) {
        // All motion derives from wall-clock time since startTime, not from delta, so each draw
        // call recomputes positions directly.
        long elapsed = System.currentTimeMillis() - startTime;
        float progress = class_3532.method_15363((float) elapsed / (float) ANIM_DURATION, 0.0f, 1.0f);

        // 1. Cinema Black Bars (Horizontal entrance)
        float barSlideProgress = class_3532.method_15363(progress * 4.0f, 0.0f, 1.0f);
        // Cinema bars are one fifth of field_22790 tall; the factor 4 on progress makes their
        // slide input reach 1.0 at 875 ms.
        int barH = this.field_22790 / 5;
        
        // The top bar moves from -barH to 0 and the bottom bar from field_22790 to field_22790 -
        // barH.
        int topY = class_3532.method_48781(barSlideProgress, -barH, 0);
        int bottomY = class_3532.method_48781(barSlideProgress, this.field_22790, this.field_22790 - barH);
        
        ctx.method_25294(0, topY, this.field_22789, topY + barH, 0xFF000000);
        ctx.method_25294(0, bottomY, this.field_22789, bottomY + barH, 0xFF000000);

        // 2. Champion Info Bars (Slide from sides)
        float sideProgress = class_3532.method_15363(progress * 2.5f, 0.0f, 1.0f);
        int infoBarH = 45;
        // Translucent colours are precomputed with LeagueUI.applyAlpha; the factor 2.5 makes the
        // side slide input reach 1.0 at 1400 ms.
        int infoBarBg = LeagueUI.applyAlpha(0xF20A0D18, 0.85f);
        int infoBarBorder = LeagueUI.applyAlpha(0xFF38BDF8, 0.9f);
        int infoBarGlow = LeagueUI.applyAlpha(0xFF7DD3FC, 0.4f);
        
        // The opponent bar enters from the left edge and the player bar from the right edge, both
        // ending at x = 0.
        int topSideX = class_3532.method_48781(sideProgress, -this.field_22789, 0);
        int bottomSideX = class_3532.method_48781(sideProgress, this.field_22789, 0);
        
        // Top Bar (Opponent info)
        int topInfoY = topY + barH + 5;
        ctx.method_25294(topSideX, topInfoY, topSideX + this.field_22789, topInfoY + infoBarH, infoBarBg);
        ctx.method_25294(topSideX, topInfoY + infoBarH, topSideX + this.field_22789, topInfoY + infoBarH + 1, infoBarBorder);
        ctx.method_25294(topSideX, topInfoY + infoBarH + 1, topSideX + this.field_22789, topInfoY + infoBarH + 2, infoBarGlow);

        // Bottom Bar (Player info)
        int bottomInfoY = bottomY - infoBarH - 5;
        ctx.method_25294(bottomSideX, bottomInfoY, bottomSideX + this.field_22789, bottomInfoY + infoBarH, infoBarBg);
        ctx.method_25294(bottomSideX, bottomInfoY - 1, bottomSideX + this.field_22789, bottomInfoY, infoBarBorder);
        ctx.method_25294(bottomSideX, bottomInfoY - 2, bottomSideX + this.field_22789, bottomInfoY - 1, infoBarGlow);

        // 3. Content (Sprites & Texts)
        if (progress > 0.15f) {
            // Content starts at 525 ms, and the factor 5 makes its alpha input reach 1.0 at
            // progress 0.35, about 1225 ms.
            float contentAlpha = class_3532.method_15363((progress - 0.15f) * 5.0f, 0.0f, 1.0f);
            int alpha = (int)(contentAlpha * 255f);
            // The alpha is put into the top byte of white; at contentAlpha 0.5 it is 127, giving
            // 0x7FFFFFFF.
            int tint = (alpha << 24) | 0xFFFFFF;

            if (multiParticipantLayout) {
                // Opponents go on the top bar and allies on the bottom bar, mirrored by the allied
                // flag.
                renderTeamSide(ctx, opponents, opponentSprites, topSideX, topInfoY, infoBarH, contentAlpha, tint, false);
                renderTeamSide(ctx, allies, allySprites, bottomSideX, bottomInfoY, infoBarH, contentAlpha, tint, true);
            } else {
            // Sprites
            int spriteSize = 120;
            ctx.method_51422(1f, 1f, 1f, contentAlpha);
            // The species sprite is looked up by key with the front view and the shiny flag; if it
            // is not found, the trainer sprite is drawn instead.
            if (!opponentPokemonSpecies.isBlank()) {
                DsBattleSpriteRepository.SpriteInfo sprite =
                        DsBattleSpriteRepository.findByKey(opponentPokemonSpecies, "front", opponentPokemonShiny);
                if (sprite != null) {
                    // Frames are square, with side equal to the sheet height, and at least 1.
                    int source = Math.max(1, sprite.height());
                    // The frame index advances every 100 ms: at 1234 ms, 12 % 4 picks frame 0 of a
                    // 4-frame sheet, and frame 3 of a 64-high sheet is passed the offset 192.
                    int frame = (int)((System.currentTimeMillis() / 100L) % sprite.totalFrames());
                    ctx.method_25293(sprite.id(), topSideX + 20, topInfoY + (infoBarH - spriteSize) / 2, spriteSize, spriteSize, frame * source, 0f, source, source, sprite.width(), sprite.height());
                } else {
                    ctx.method_25290(opponentSprite, topSideX + 20, topInfoY + (infoBarH - spriteSize) / 2, 0f, 0f, spriteSize, spriteSize, spriteSize, spriteSize);
                }
            } else {
                ctx.method_25290(opponentSprite, topSideX + 20, topInfoY + (infoBarH - spriteSize) / 2, 0f, 0f, spriteSize, spriteSize, spriteSize, spriteSize);
            }
            // The 120-pixel sprite overhangs the 45-pixel bar: (45 - 120) / 2 truncates to -37, so
            // it starts 37 pixels above the bar.
            ctx.method_25290(localPlayerSprite, bottomSideX + this.field_22789 - 20 - spriteSize, bottomInfoY + (infoBarH - spriteSize) / 2, 0f, 0f, spriteSize, spriteSize, spriteSize, spriteSize);
            ctx.method_51422(1f, 1f, 1f, 1f);
            
            // Names
            String opText = opponentName.toUpperCase();
            // The opponent name starts 20 pixels past the sprite's right edge.
            ctx.method_51433(this.field_22793, "§e§l" + opText, topSideX + 40 + spriteSize, topInfoY + (infoBarH/2) - 4, tint, true);
            
            // Falls back to "Player" when there is no client or method_1548 returns null.
            String playerName = this.field_22787 != null && this.field_22787.method_1548() != null ? this.field_22787.method_1548().method_1676() : "Player";
            String myText = playerName.toUpperCase();
            int myTextW = this.field_22793.method_1727(myText);
            // The name's pixel width is subtracted so its right end sits 20 pixels left of the
            // player's sprite.
            ctx.method_51433(this.field_22793, "§f§l" + myText, bottomSideX + this.field_22789 - 40 - spriteSize - myTextW, bottomInfoY + (infoBarH/2) - 4, tint, true);
            }
        }

        // 4. "VS" and Message
        if (progress > 0.3f) {
            // VS starts at progress 0.3 (1050 ms), and the factor 4 makes centerProgress reach 1.0
            // at 0.55, about 1925 ms.
            float centerProgress = class_3532.method_15363((progress - 0.3f) * 4.0f, 0.0f, 1.0f);
            float vsScaleStart = 5.0f;
            // The scale moves between vsScaleStart 5.0 and 1.0 as centerProgress rises, while
            // vsAlpha fades in with it.
            float vsScale = class_3532.method_16439(centerProgress, vsScaleStart, 1.0f);
            int vsAlpha = (int)(centerProgress * 255);
            
            ctx.method_51448().method_22903();
            ctx.method_51448().method_46416(this.field_22789 / 2f, this.field_22790 / 2f, 0);
            ctx.method_51448().method_22905(vsScale, vsScale, 1.0f);
            
            ctx.method_25300(this.field_22793, "§b§lVS", 0, -5, (vsAlpha << 24) | 0xFFFFFF);
            
            ctx.method_51448().method_22909();
            
            if (progress > 0.45f) {
                boolean isEn = isEnglish();
                String opponentLabel = multiParticipantLayout
                        ? String.join(" & ", opponents.stream().map(BattleParticipantView::name).toList())
                        : opponentName;
                // Plural verb forms are used when several participants are shown, and opponent
                // names are joined with " & ".
                String msg = isEn ? opponentLabel + (multiParticipantLayout ? " want to battle!" : " wants to battle!") : opponentLabel + (multiParticipantLayout ? " vous défient !" : " vous défie !");
                float msgProgress = class_3532.method_15363((progress - 0.45f) * 4.0f, 0.0f, 1.0f);
                int msgAlpha = (int)(msgProgress * 255);
                ctx.method_25300(this.field_22793, "§f" + msg, this.field_22789 / 2, this.field_22790 / 2 + 30, (msgAlpha << 24) | 0xFFFFFF);
            }
        }

        // 5. Hint (bottom)
        if (fKeyHeld && System.currentTimeMillis() - fKeyHeldStart >= 2000L) {
            // A hold reaching 2000 ms while F is still down mutes and leaves at once, without
            // waiting for the release.
            fKeyHeld = false;
            musicMuted = true;
            this.method_25419();
            return;
        }
        boolean isEn = isEnglish();
        // The hint is drawn on every call, after the early exit check.
        String hint = isEn ? "Press [F] to skip animation | Hold [F] to mute & skip" : "Appuyez sur [F] pour passer l'animation | Maintenez [F] pour couper & passer";
        ctx.method_25300(this.field_22793, hint, this.field_22789 / 2, this.field_22790 - 20, 0x88FFFFFF);

        // At 3500 ms the screen leaves on its own; a 2000 ms hold at that moment still counts as a
        // mute.
        if (progress >= 1.0f) {
            if (fKeyHeld && System.currentTimeMillis() - fKeyHeldStart >= 2000L) {
                musicMuted = true;
            }
            this.method_25419();
        }
    }

    private boolean isEnglish() {
        return LanguageUtil.isEnglish();
    }

    private void renderTeamSide(class_332 ctx, List<BattleParticipantView> participants, List<class_2960> sprites, int barX, int barY, int barHeight, float contentAlpha, int tint, boolean allied) {
        if (participants.isEmpty()) return;
        // Only the first two participants of each side are drawn; any further ones still get
        // fetched but are not shown.
        int count = Math.min(2, participants.size());
        int spriteSize = 94;
        // The gap between slots is at least 150 pixels: a 600-wide screen gives 200.
        int spacing = Math.max(150, this.field_22789 / 3);
        ctx.method_51422(1f, 1f, 1f, contentAlpha);
        for (int i = 0; i < count; i++) {
            BattleParticipantView participant = participants.get(i);
            class_2960 sprite = i < sprites.size() ? sprites.get(i) : class_2960.method_60655("velneza", "textures/gui/pc/trainers/unknown.png");
            // Allies fill leftward from 28 pixels inside the right edge and opponents rightward
            // from 28 pixels inside the left edge; at width 600, allied slot 1 has anchor barX +
            // 372 and sprite x barX + 278.
            int anchor = allied ? barX + this.field_22789 - 28 - i * spacing : barX + 28 + i * spacing;
            int spriteX = allied ? anchor - spriteSize : anchor;
            int spriteY = barY + (barHeight - spriteSize) / 2;
            ctx.method_25290(sprite, spriteX, spriteY, 0f, 0f, spriteSize, spriteSize, spriteSize, spriteSize);
            String name = participant.name() == null ? "?" : participant.name().toUpperCase();
            int nameWidth = this.field_22793.method_1727(name);
            // Names sit 12 pixels outside the sprite, on its left for allies and on its right for
            // opponents.
            int textX = allied ? spriteX - 12 - nameWidth : spriteX + spriteSize + 12;
            ctx.method_51433(this.field_22793, (allied ? "§f§l" : "§e§l") + name, textX, barY + barHeight / 2 - 4, tint, true);
        }
        ctx.method_51422(1f, 1f, 1f, 1f);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Repeated F downs while already held keep the original start time, so the hold length is
        // not reset.
        if (keyCode == GLFW.GLFW_KEY_F) {
            if (!fKeyHeld) {
                fKeyHeld = true;
                fKeyHeldStart = System.currentTimeMillis();
            }
            // F is consumed here and never reaches the superclass handler.
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_16803(int keyCode, int scanCode, int modifiers) {
        if (keyCode == GLFW.GLFW_KEY_F) {
            // An F release without a prior recorded press is ignored; otherwise the screen always
            // leaves, with a mute only if the hold reached 2000 ms.
            if (fKeyHeld) {
                fKeyHeld = false;
                long duration = System.currentTimeMillis() - fKeyHeldStart;
                if (duration >= 2000L) {
                    musicMuted = true;
                }
                this.method_25419();
            }
            return true;
        }
        return super.method_16803(keyCode, scanCode, modifiers);
    }

    @Override
    public void method_25419() {
        // Only a mute stops the music; a plain skip lets the battle music keep playing into the
        // next screen.
        if (musicMuted) {
            stopBattleSound();
        }
        if (this.field_22787 != null) {
            // Returning to the Cobblemon battle GUI: flag it so the screen redirect lets it through.
            if (this.parentScreen != null && "com.cobblemon.mod.common.client.gui.battle.BattleGUI".equals(this.parentScreen.getClass().getName())) {
                bypassRedirect = true;
            }
            
            // parentScreen may be null here, which is passed on to method_1507 unchanged.
            this.field_22787.method_1507(this.parentScreen);
        } else {
            super.method_25419();
        }
    }

    /**
     * Returns false unconditionally.
     */
    @Override
    public boolean method_25421() { return false; }

    /**
     * Empty override, so nothing from the superclass implementation runs behind the intro.
     */
    @Override
    public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {}
}
