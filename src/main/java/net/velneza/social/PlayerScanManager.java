/*
 * Runs a hold-to-lock scan: while every check in canStart holds, each client tick raycasts for
 * another player, and once the same UUID has been held for LOCK_TIME_MS it opens
 * PlayerInteractionWheelScreen. tick writes the shared static target and progress fields, and
 * renderHud only reads them to draw a progress card. Any failed check or lost target goes through
 * reset, so a lock always restarts from zero. register hooks both callbacks. After a completed
 * scan, reopenAfter blocks new scans for REOPEN_GUARD_MS.
 */
package net.velneza.social;

import java.util.Locale;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.velneza.arena.ArenaManager;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.client.session.SessionManager;
import net.velneza.pokevent.PokeventCobblemonBridge;
import net.velneza.pokevent.PokeventState;
import net.velneza.tournament.TournamentManager;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_7923;
import net.minecraft.class_9779;

/**
 * Scanner joueur pendant le clic droit maintenu avec le Pokédex en main.
 *
 * Le scanner ouvre la roue d'interaction joueur après un court verrouillage, avec
 * une progression et des bips rapides en SFX vanilla : aucune ressource audio custom.
 */
public final class PlayerScanManager {
    /**
     * Hold time for a full lock, since progress is elapsed / LOCK_TIME_MS; e.g. 375 ms of holding
     * gives 0.5.
     */
    private static final long LOCK_TIME_MS = 750L;
    /**
     * Delay after the wheel opens during which canStart refuses, so a new scan cannot begin right
     * away.
     */
    private static final long REOPEN_GUARD_MS = 650L;
    private static final double MAX_DISTANCE = 7.0D;

    /**
     * Dash-free, lower-case UUID of the locked player, compared each tick to detect a target
     * change; null when idle.
     */
    private static String targetUuid;
    private static String targetName;
    private static long lockStartedAt;
    private static long lastSoundAt;
    /**
     * Epoch millis before which canStart returns false. reset does not clear it, so the guard
     * outlives the reset done on completion.
     */
    private static long reopenAfter;
    /**
     * Share of LOCK_TIME_MS elapsed, from 0 to 1; renderHud draws nothing while it is 0.
     */
    private static float progress;

    private PlayerScanManager() {}

    /**
     * Each call adds another pair of listeners, so calling this twice would run tick and renderHud
     * twice per frame.
     */
    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(PlayerScanManager::tick);
        HudRenderCallback.EVENT.register(PlayerScanManager::renderHud);
    }

    public static float progress() { return progress; }
    public static String targetName() { return targetName; }

    private static void tick(class_310 client) {
        if (!canStart(client)) {
            reset();
            return;
        }

        class_1657 target = PlayerTargetingUtil.raycastPlayer(client, MAX_DISTANCE);
        if (target == null) {
            reset();
            return;
        }

        String uuid = clean(target.method_5845());
        long now = System.currentTimeMillis();
        // Catches both the first lock, when targetUuid is null, and a switch to another player.
        // The branch returns early, so progress first advances on the following tick.
        if (!uuid.equals(targetUuid)) {
            targetUuid = uuid;
            targetName = target.method_5477().getString();
            lockStartedAt = now;
            lastSoundAt = 0L;
            progress = 0.0F;
            client.field_1724.method_5783(class_3417.field_14622.comp_349(), 0.35F, 0.65F);
            return;
        }

        // Clamped so the bar and the pitch stop at full; e.g. 900 ms elapsed gives 1.2, clamped to
        // 1.0.
        progress = Math.min(1.0F, (now - lockStartedAt) / (float) LOCK_TIME_MS);
        // lastSoundAt is 0 after a new lock, so the first progressing tick always beeps. Later
        // beeps are at least 100 ms apart, with pitch rising from 0.65 to 0.65 + 0.75 = 1.4.
        if (now - lastSoundAt >= 100L) {
            lastSoundAt = now;
            client.field_1724.method_5783(class_3417.field_14622.comp_349(), 0.35F, 0.65F + progress * 0.75F);
        }

        if (progress >= 1.0F) {
            // Copied before reset nulls the fields, because the screen is built after the reset.
            String completedUuid = targetUuid;
            String completedName = targetName;
            client.field_1724.method_5783(class_3417.field_14709, 0.55F, 1.4F);
            client.field_1690.field_1904.method_23481(false);
            client.field_1724.method_6075();
            // Set before reset and left untouched by it, so canStart blocks for the next 650 ms.
            reopenAfter = now + REOPEN_GUARD_MS;
            reset();
            client.method_1507(new PlayerInteractionWheelScreen(completedUuid, completedName));
        }
    }

    /**
     * Every check must pass on every tick, and any failure makes tick reset the lock. The checks
     * are: client objects present with field_1755 null, a validated session with the guard
     * elapsed, the input held with a Pokédex in hand, no active battle, and no higher-priority
     * mode.
     */
    private static boolean canStart(class_310 client) {
        if (client == null || client.field_1724 == null || client.field_1687 == null || client.field_1755 != null) return false;
        if (!SessionManager.isValidated() || System.currentTimeMillis() < reopenAfter) return false;
        if (!client.field_1690.field_1904.method_1434() || !isPokedex(client.field_1724.method_6047())) return false;
        if (PokeventCobblemonBridge.isParticipantInActiveBattle(client.field_1724.method_5477().getString())) return false;
        return !higherPriorityOwnsScan();
    }

    /**
     * True while another feature owns the input: a joined event in INGAME, RUNNING or SUDDEN_DEATH
     * (any case), a tournament match of our own that is pending or ongoing, or an arena PvP
     * challenge step.
     */
    private static boolean higherPriorityOwnsScan() {
        String eventState = PokeventState.gameState;
        if (PokeventState.hasJoined && ("INGAME".equalsIgnoreCase(eventState)
                || "RUNNING".equalsIgnoreCase(eventState)
                || "SUDDEN_DEATH".equalsIgnoreCase(eventState))) return true;

        boolean tournamentMatch = TournamentManager.active
                && TournamentManager.myMatchId != null
                && ("pending".equalsIgnoreCase(TournamentManager.matchStatus)
                || "ongoing".equalsIgnoreCase(TournamentManager.matchStatus));
        if (tournamentMatch) return true;

        return ArenaManager.pvpChallengeStepActive;
    }

    /**
     * Accepts a stack whose lower-cased registry id contains pokedex, or whose method_7964 text
     * contains pokédex or pokedex. Null stacks and method_7960 stacks are rejected.
     */
    private static boolean isPokedex(class_1799 stack) {
        if (stack == null || stack.method_7960()) return false;
        String id = class_7923.field_41178.method_10221(stack.method_7909()).toString().toLowerCase(Locale.ROOT);
        return id.contains("pokedex")
                || stack.method_7964().getString().toLowerCase(Locale.ROOT).contains("pokédex")
                || stack.method_7964().getString().toLowerCase(Locale.ROOT).contains("pokedex");
    }

    private static void reset() {
        targetUuid = null;
        targetName = null;
        lockStartedAt = 0L;
        lastSoundAt = 0L;
        progress = 0.0F;
    }

    /**
     * Draws only while progress > 0 and targetName is set, so nothing shows on the lock tick
     * itself, nor while field_1842 is set.
     */
    private static void renderHud(class_332 context, class_9779 ignored) {
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null || client.field_1690.field_1842 || progress <= 0.0F || targetName == null) return;

        int width = client.method_22683().method_4486();
        // Card width is a third of the scaled width, clamped to 160..220; e.g. width 480 gives
        // 160, and width 900 gives 220.
        int cardW = Math.max(160, Math.min(220, width / 3));
        int cardH = 42;
        int x = (width - cardW) / 2;
        int y = client.method_22683().method_4502() / 2 + 24;

        ModernRenderer.drawRoundedRectWithBorder(context, x, y, cardW, cardH, 7, 0xF0080D1A, 0xCC8B5CF6, 1);

        // Icône de scan dessinée en primitives, pas de sprite externe.
        int iconBoxSize = 24;
        int iconX = x + 8;
        int iconY = y + 7;
        ModernRenderer.drawRoundedRect(context, iconX, iconY, iconBoxSize, iconBoxSize, 5, 0x308B5CF6);
        context.method_25300(client.field_1772, "⌖", iconX + iconBoxSize / 2, iconY + 6, 0xFFA78BFA);

        String title = LanguageUtil.isEnglish() ? "POKÉDEX SCAN" : "SCAN POKÉDEX";
        context.method_51433(client.field_1772, "§d§l" + title, x + 36, y + 7, 0xFFA78BFA, false);

        String pct = ((int) (progress * 100.0F)) + "%";
        int pctW = client.field_1772.method_1727(pct);
        context.method_51433(client.field_1772, "§b" + pct, x + cardW - pctW - 10, y + 7, 0xFF38BDF8, false);

        String clipped = client.field_1772.method_27523(targetName, cardW - 48);
        context.method_51433(client.field_1772, "§f§l" + clipped, x + 36, y + 18, 0xFFFFFFFF, true);

        int barX = x + 8;
        int barY = y + cardH - 6;
        int barW = cardW - 16;
        int barH = 3;
        ModernRenderer.drawRoundedRect(context, barX, barY, barW, barH, 1, 0x601E293B);
        // The fill is at least 2 px so a barely started scan still shows; e.g. barW 144 at
        // progress 0.5 gives 72.
        int fillW = Math.max(2, Math.round(barW * progress));
        ModernRenderer.drawRoundedRect(context, barX, barY, fillW, barH, 1, 0xFF8B5CF6);
        // A bright 2 px cap at the fill's leading edge, drawn only once the fill is wider than 3
        // px.
        if (fillW > 3) {
            ModernRenderer.drawRoundedRect(context, barX + fillW - 2, barY - 1, 2, barH + 2, 1, 0xFFE0E7FF);
        }
    }

    /**
     * Strips dashes and lower-cases the id so the same player always compares equal; null becomes
     * the empty string.
     */
    private static String clean(String uuid) {
        return uuid == null ? "" : uuid.replace("-", "").toLowerCase(Locale.ROOT);
    }
}
