/*
 * Runs a timed hacking minigame on a terminal panel for one named point of interest, then shows
 * either a door-unlock message or a vault code once it is solved. After 30 ticks of boot log
 * lines, one of four games runs, picked by gameType: "0" repeats a flashed sequence, "1" stops a
 * sweeping cursor inside a target zone, "2" types a shown prompt, and "3" picks the right answer
 * to a sum. Every game shares gameStep, and three successful rounds call triggerPCResolve. When
 * the countdown runs out, triggerPCFailure locks the panel and closes it 70 ticks later. Both
 * outcomes send an HMAC-signed packet over PokeventWebSocketClient, except on arena PCs, which go
 * through the arena classes. isSolved and isFailed gate all input, ticking and drawing.
 */
package net.velneza.pokevent;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import net.velneza.client.phone.PhoneDataManager;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_437;

public class PokeventTerminalScreen extends class_437 {
    private final String poiName;
    private final String gameType;
    /**
     * Shown in the solved panel of a non-door PC. It starts as the constructor argument, or "9999"
     * when that is null, and can be replaced by the arena resolve result or by setSecretCode.
     */
    private String secretCode;
    /**
     * Copied into isSolved by method_25426. A terminal that is already resolved still plays the
     * boot log, then goes straight to the solved panel and never starts a countdown.
     */
    private boolean isAlreadyResolved;
    private boolean isDoorPc = false;
    private boolean isArenaPc = false;
    /**
     * Read only when isArenaPc is true. It names the world object that is passed to ArenaManager
     * and StructureSecurityApi.
     */
    private String arenaWoId = null;

    /**
     * Drives the boot log, which shows one more line every 5 ticks. When it reaches 30,
     * bootComplete is set and the game starts.
     */
    private int ticksElapsed = 0;
    private boolean bootComplete = false;
    private boolean gameInitialized = false;

    /**
     * Countdown in seconds, measured against gameStartTime in wall-clock milliseconds rather than
     * ticks. The sequence game ("0") is exempt from it.
     */
    private int timeLimit = 25;
    private long gameStartTime = 0;
    private boolean isFailed = false;
    /**
     * Ticks counted since failure. The lockdown log shows one line per 8 ticks, and the screen
     * closes at 70.
     */
    private int ticksFailed = 0;
    private final List<String> failLogs = new ArrayList<>();

    /**
     * Set after a finished round or a wrong press in the sequence game. It holds the replay back
     * for 1000 ms, counted from simonNextSequenceTimer.
     */
    private boolean simonWaitingForNextSequence = false;
    private long simonNextSequenceTimer = 0;

    /**
     * Index of the last button the player clicked, -1 before any click. renderSimonButton lights
     * it for 250 ms after simonPlayerClickTimer.
     */
    private int simonPlayerClickActiveButton = -1;
    private long simonPlayerClickTimer = 0;
    /**
     * Defaults match the "Rare" tier. method_25426 always overwrites them from the rarity it looks
     * up.
     */
    private float sweepSpeedBase = 0.04f;
    private float targetWidth = 0.15f;
    private final List<String> bootLogs = new ArrayList<>();

    private boolean isSolved = false;
    /**
     * Counts completed rounds, from 0 to 3, and reaching 3 resolves the terminal. In the sequence
     * game it also sets the replay length to 3 + gameStep. Misses in the sweep and sum games take
     * one step off, but never go below 0.
     */
    private int gameStep = 0;
    /**
     * Rolled once per screen. Round n replays its first 3 + n entries, so the three rounds use
     * lengths 3, 4 and 5 and never index past 4.
     */
    private final int[] simonSequence = new int[5];

    private int simonProgress = 0;
    private boolean simonFlashing = false;
    private int simonFlashIndex = 0;
    private long simonFlashTimer = 0;
    private boolean simonPlayerTurn = false;

    /**
     * Cursor and target-zone positions as fractions of the bar width, from 0 to 1. The bar is
     * drawn 200 px wide.
     */
    private float sweepPos = 0f;
    private boolean sweepRight = true;
    private float targetStart = 0.4f;
    private float targetEnd = 0.6f;

    private String currentPrompt = "";
    private String currentInput = "";

    /**
     * One sum question at a time. mathOptions holds four distinct choices, exactly one of which
     * equals mathAnswer.
     */
    private int mathVal1 = 0, mathVal2 = 0;
    private String mathOp = "+";
    private int mathAnswer = 0;
    private final int[] mathOptions = new int[4];
    private int mathSelectedOption = -1;

    private static final int PANEL_W = 280;
    private static final int PANEL_H = 180;

    public PokeventTerminalScreen(String poiName, String gameType, String secretCode, boolean isResolved) {
        this(poiName, gameType, secretCode, isResolved, false);
    }

    /**
     * poiName is upper-cased here for the boot log, so it must not be null. A null gameType falls
     * back to the sequence game "0".
     */
    public PokeventTerminalScreen(String poiName, String gameType, String secretCode, boolean isResolved, boolean isDoorPc) {
        super(class_2561.method_43470(LanguageUtil.isEnglish() ? "Pokévent PC Terminal" : "Terminal PC Pokevent"));
        this.poiName = poiName;
        this.gameType = gameType != null ? gameType : "0";
        this.secretCode = secretCode != null ? secretCode : "9999";
        this.isAlreadyResolved = isResolved;
        this.isDoorPc = isDoorPc;

        bootLogs.add("ONYX OS v2.026 - COBBLEMON SECURITY BRIDGE");
        bootLogs.add("INITIALIZING HARDWARE LINK... SUCCESS.");
        bootLogs.add("ESTABLISHING SYSTEM PRIVILEGES... GAINED.");
        bootLogs.add("POI NET DETECTED: " + poiName.toUpperCase());
        bootLogs.add("DECRYPTION HARNESS ONLINE. HACKING COMMENCING.");

        failLogs.add("⚠ SYSTEM BREACH DETECTED!");
        failLogs.add("CRITICAL TIMING EXPIRED.");
        failLogs.add("INITIATING TERMINAL LOCKDOWN...");
        failLogs.add("REPORTING INTRUDER TO MAIN ENGINE.");
        failLogs.add("ACCESS TERMINATION COMPLETED.");
    }

    /**
     * Arena constructor. The flags are set after the chained constructor, and method_25426 reads
     * no arena state, so the order is harmless.
     */
    public PokeventTerminalScreen(String poiName, String gameType, String secretCode, boolean isResolved, boolean isDoorPc, boolean isArenaPc, String arenaWoId) {
        this(poiName, gameType, secretCode, isResolved, isDoorPc);
        this.isArenaPc = isArenaPc;
        this.arenaWoId = arenaWoId;
    }

    @Override
    protected void method_25426() {
        if (gameInitialized) return;
        gameInitialized = true;
        ticksElapsed = 0;
        bootComplete = false;
        isSolved = isAlreadyResolved;
        gameStep = 0;
        isFailed = false;
        ticksFailed = 0;

        String rarity = "Rare";
        // Door PCs take their rarity from the color of the matching POI, tested by substring. For
        // example, "#FF453A" lower-cases to contain "ff453a" and gives "VeryHard". A missing POI
        // or color leaves "" and falls to "Rare".
        if (isDoorPc) {
            String poiColor = "";
            for (PokeventState.PoiData p : PokeventState.pois) {
                if (p.name.equalsIgnoreCase(this.poiName)) {
                    poiColor = p.color != null ? p.color.toLowerCase() : "";
                    break;
                }
            }
            if (poiColor.contains("ff453a") || poiColor.contains("red") || poiColor.contains("rouge")) rarity = "VeryHard";
            else if (poiColor.contains("ffd60a") || poiColor.contains("yellow") || poiColor.contains("jaune") || poiColor.contains("gold")) rarity = "Legendaire";
            else if (poiColor.contains("007aff") || poiColor.contains("blue") || poiColor.contains("bleu")) rarity = "Epic";
            else rarity = "Rare";
        } else {
            // Vault PCs use the rarity of the first active vault with the same name, ignoring
            // case. With no match the rarity stays "Rare". A null rarity matches none of the tiers
            // below and also gets the Rare settings.
            for (PokeventState.VaultData v : PokeventState.activeVaults) {
                if (v.poiName.equalsIgnoreCase(this.poiName)) {
                    rarity = v.rarity;
                    break;
                }
            }
        }

        // Harder tiers shorten the countdown, speed up the sweep and narrow the target. They range
        // from Rare (25 s, 0.04, 0.15) to VeryHard (12 s, 0.075, 0.05).
        if ("Epic".equalsIgnoreCase(rarity)) {
            timeLimit = 20;
            sweepSpeedBase = 0.05f;
            targetWidth = 0.11f;
        } else if ("Legendaire".equalsIgnoreCase(rarity)) {
            timeLimit = 15;
            sweepSpeedBase = 0.06f;
            targetWidth = 0.07f;
        } else if ("VeryHard".equalsIgnoreCase(rarity)) {
            timeLimit = 12;
            sweepSpeedBase = 0.075f;
            targetWidth = 0.05f;
        } else {
            timeLimit = 25;
            sweepSpeedBase = 0.04f;
            targetWidth = 0.15f;
        }

        Random rand = new Random();
        if ("0".equals(gameType)) {
            for (int i = 0; i < 5; i++) {
                simonSequence[i] = rand.nextInt(4);
            }
            startSimonSequence();
        } else if ("1".equals(gameType)) {
            sweepPos = 0f;
            sweepRight = true;
            // The start falls in [0.2, 0.8 - targetWidth), so the zone always ends before 0.8.
            // With Rare width 0.15, the start lies in [0.2, 0.65) and the end below 0.8.
            targetStart = 0.2f + rand.nextFloat() * (0.6f - targetWidth);
            targetEnd = targetStart + targetWidth;
        } else if ("2".equals(gameType)) {
            generateHexPrompt();
        } else if ("3".equals(gameType)) {
            generateMathQuestion();
        }
    }

    @Override
    public void method_25393() {
        ticksElapsed++;
        if (ticksElapsed >= 30 && !bootComplete) {
            bootComplete = true;
            // The countdown starts only here, so the boot animation does not eat into timeLimit.
            gameStartTime = System.currentTimeMillis();
        }

        // After failure, nothing but the close-out counter runs. At 70 ticks, method_25419 is
        // called on this screen.
        if (isFailed) {
            ticksFailed++;
            if (ticksFailed >= 70) {
                this.method_25419();
            }
            return;
        }

        if (bootComplete && !isSolved && !"0".equals(gameType)) {
            long elapsed = System.currentTimeMillis() - gameStartTime;
            // For example, with the Epic limit of 20 s, failure fires on the first tick at or past
            // 20000 ms after boot.
            if (elapsed >= timeLimit * 1000L) {
                triggerPCFailure();
                return;
            }
        }

        if (bootComplete && !isSolved) {
            if ("0".equals(gameType)) {
                if (simonWaitingForNextSequence) {
                    long now = System.currentTimeMillis();
                    // The pause ends and the same sequence replays from the start. gameStep alone
                    // decides its length.
                    if (now - simonNextSequenceTimer >= 1000L) {
                        simonWaitingForNextSequence = false;
                        startSimonSequence();
                    }
                } else if (simonFlashing) {
                    long now = System.currentTimeMillis();
                    // Each flash slot lasts 600 ms. The index is moved on and the flashing cleared
                    // in the same call, so renderSimonButton never reads simonSequence past 3 +
                    // gameStep - 1.
                    if (now - simonFlashTimer >= 600L) {
                        simonFlashTimer = now;
                        simonFlashIndex++;
                        if (simonFlashIndex >= 3 + gameStep) {
                            simonFlashing = false;
                            simonPlayerTurn = true;
                            simonProgress = 0;
                        }
                    }
                }
            } else if ("1".equals(gameType)) {
                // Speed grows by 0.01 per finished round. At Rare step 2 it is 0.06 per tick, so a
                // full crossing takes about 17 ticks. The cursor bounces at both ends by clamping
                // and flipping direction.
                float speed = sweepSpeedBase + gameStep * 0.01f;
                if (sweepRight) {
                    sweepPos += speed;
                    if (sweepPos >= 1f) {
                        sweepPos = 1f;
                        sweepRight = false;
                    }
                } else {
                    sweepPos -= speed;
                    if (sweepPos <= 0f) {
                        sweepPos = 0f;
                        sweepRight = true;
                    }
                }
            }
        }
    }

    @Override
    public void method_25420(class_332 ctx, int mx, int my, float delta) {
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        // The panel is centered in the screen. The same center math is repeated in method_25402
        // for hit tests.
        int centerX = this.field_22789 / 2;
        int centerY = this.field_22790 / 2;

        int px = centerX - PANEL_W / 2;
        int py = centerY - PANEL_H / 2;

        boolean isEn = LanguageUtil.isEnglish();

        if (isFailed) {
            ctx.method_25294(px, py, px + PANEL_W, py + PANEL_H, 0xFF150505);
            int redGlow = 0xFFFF3B30;
            ctx.method_25294(px, py, px + PANEL_W, py + 1, redGlow);
            ctx.method_25294(px, py + PANEL_H - 1, px + PANEL_W, py + PANEL_H, redGlow);
            ctx.method_25294(px, py, px + 1, py + PANEL_H, redGlow);
            ctx.method_25294(px + PANEL_W - 1, py, px + PANEL_W, py + PANEL_H, redGlow);

            ctx.method_51439(this.field_22793, class_2561.method_43470(isEn ? "§c§l> ALARM: INTRUSION DETECTED" : "§c§l> ALARME: INTRUSION DÉTECTÉE"), px + 10, py + 10, 0xFFFFFFFF, false);
            ctx.method_25294(px + 10, py + 22, px + PANEL_W - 10, py + 23, 0x44FF3B30);

            // Reveals one line every 8 ticks. At ticksFailed 16 it shows min(5, 3) = 3 lines.
            int maxLines = Math.min(failLogs.size(), ticksFailed / 8 + 1);
            int ly = py + 40;
            for (int i = 0; i < maxLines; i++) {
                String line = failLogs.get(i);
                ctx.method_51439(this.field_22793, class_2561.method_43470("§c" + line), px + 15, ly, 0xFFFFFFFF, false);
                ly += 14;
            }
            // The block cursor blinks every 250 ms at the end of the last line shown. maxLines is
            // at least 1 here, so the get is in range.
            if (System.currentTimeMillis() / 250 % 2 == 0 && maxLines > 0) {
                ctx.method_51439(this.field_22793, class_2561.method_43470("§c█"), px + 15 + this.field_22793.method_1727(failLogs.get(maxLines - 1)), ly - 14, 0xFFFFFFFF, false);
            }
            return;
        }

        ctx.method_25294(px, py, px + PANEL_W, py + PANEL_H, 0xFF051505);
        int greenGlow = 0xFF30D158;
        ctx.method_25294(px, py, px + PANEL_W, py + 1, greenGlow);
        ctx.method_25294(px, py + PANEL_H - 1, px + PANEL_W, py + PANEL_H, greenGlow);
        ctx.method_25294(px, py, px + 1, py + PANEL_H, greenGlow);
        ctx.method_25294(px + PANEL_W - 1, py, px + PANEL_W, py + PANEL_H, greenGlow);

        ctx.method_51439(this.field_22793, class_2561.method_43470(isEn ? "> PC TERMINAL: " + poiName.toUpperCase() : "§a§l> TERMINAL PC: " + poiName.toUpperCase()), px + 10, py + 10, 0xFFFFFFFF, false);

        if (bootComplete && !isSolved && !"0".equals(gameType)) {
            long elapsed = System.currentTimeMillis() - gameStartTime;
            long remainingMs = timeLimit * 1000L - elapsed;
            // Rounds up, so 12.3 s left shows "13s". The text turns red at 5 seconds or less.
            int remainingSecs = Math.max(0, (int) Math.ceil(remainingMs / 1000.0));
            String color = remainingSecs <= 5 ? "§c" : "§a";
            ctx.method_51439(this.field_22793, class_2561.method_43470(color + remainingSecs + "s"), px + PANEL_W - 40, py + 10, 0xFFFFFFFF, false);
        }

        ctx.method_25294(px + 10, py + 22, px + PANEL_W - 10, py + 23, 0x4430D158);

        if (!bootComplete) {
            // Boot shows 1 line during ticks 0 to 4 and all 5 by tick 20. maxLines is never 0, so
            // bootLogs.get(maxLines - 1) is valid.
            int maxLines = Math.min(bootLogs.size(), ticksElapsed / 5 + 1);
            int ly = py + 30;
            for (int i = 0; i < maxLines; i++) {
                String line = bootLogs.get(i);
                ctx.method_51439(this.field_22793, class_2561.method_43470("§a" + line), px + 15, ly, 0xFFFFFFFF, false);
                ly += 12;
            }
            if (System.currentTimeMillis() / 300 % 2 == 0) {
                ctx.method_51439(this.field_22793, class_2561.method_43470("§a█"), px + 15 + this.field_22793.method_1727(bootLogs.get(maxLines - 1)), ly - 12, 0xFFFFFFFF, false);
            }
            return;
        }

        // Phase 3 Solved
        if (isSolved) {
            ctx.method_27534(this.field_22793, class_2561.method_43470(isEn ? "§a§lDECRYPTION COMPLETE!" : "§a§lDECRYPTAGE COMPLET !"), centerX, centerY - 25, 0xFFFFFFFF);
            if (isDoorPc) {
                ctx.method_27534(this.field_22793, class_2561.method_43470(isEn ? "§a§l✔ ACCESS GRANTED" : "§a§l✔ ACCÈS AUTORISÉ"), centerX, centerY + 5, 0xFFFFFFFF);
                ctx.method_27534(this.field_22793, class_2561.method_43470(isEn ? "Security doors have been opened." : "Les portes de sécurité ont été ouvertes."), centerX, centerY + 20, 0xFFFFFFFF);
            } else {
                // Vault PCs reveal secretCode in a bordered box, while door PCs only confirm
                // access.
                ctx.method_27534(this.field_22793, class_2561.method_43470(isEn ? "The security code for " + poiName + " Vault is:" : "§fLe Code de Sécurité du Coffre-Fort de " + poiName + " est :"), centerX, centerY - 10, 0xFFFFFFFF);
                int boxW = 100;
                int boxH = 34;
                int boxX = centerX - boxW / 2;
                int boxY = centerY + 10;
                ctx.method_25294(boxX, boxY, boxX + boxW, boxY + boxH, 0x4430D158);
                ctx.method_25294(boxX, boxY, boxX + boxW, boxY + 1, greenGlow);
                ctx.method_25294(boxX, boxY + boxH - 1, boxX + boxW, boxY + boxH, greenGlow);
                ctx.method_25294(boxX, boxY, boxX + 1, boxY + boxH, greenGlow);
                ctx.method_25294(boxX + boxW - 1, boxY, boxX + boxW, boxY + boxH, greenGlow);
                String displayCode = secretCode != null ? secretCode : "9999";
                ctx.method_27534(this.field_22793, class_2561.method_43470("§a§l" + displayCode), centerX, boxY + 13, 0xFFFFFFFF);
            }
            ctx.method_27534(this.field_22793, class_2561.method_43470(isEn ? "§7Press Escape to close the Terminal" : "§7Appuyez sur Échap pour fermer le Terminal"), centerX, py + PANEL_H - 18, 0xFFFFFFFF);
            return;
        }

        // Render Game Panels
        if ("0".equals(gameType)) {
            ctx.method_51439(this.field_22793, class_2561.method_43470("§a§nSimon Memory Matrix"), px + 15, py + 30, 0xFFFFFFFF, false);
            String simonPrompt = simonPlayerTurn ? (isEn ? "§aYOUR TURN: Replicate the sequence!" : "§aÀ VOTRE TOUR : Reproduisez la séquence !") : (isEn ? "§eMEMORIZING: Watch the matrix..." : "§eMÉMORISATION : Regardez la matrice...");
            ctx.method_51439(this.field_22793, class_2561.method_43470(simonPrompt), px + 15, py + 42, 0xFFFFFFFF, false);

            int btnSize = 36;
            // A 2x2 grid of 36 px buttons with 12 px gaps. method_25402 must use the same
            // coordinates or clicks will miss.
            int startX = centerX - btnSize - 6;
            int startY = centerY - btnSize / 2 + 10;
            renderSimonButton(ctx, startX, startY, 0, mouseX, mouseY, 0xFFFF453A);
            renderSimonButton(ctx, startX + btnSize + 12, startY, 1, mouseX, mouseY, 0xFF5AC8FA);
            renderSimonButton(ctx, startX, startY + btnSize + 12, 2, mouseX, mouseY, 0xFFFFAA00);
            renderSimonButton(ctx, startX + btnSize + 12, startY + btnSize + 12, 3, mouseX, mouseY, 0xFFBF5AF2);

            // The level is shown 1-based. gameStep 0 reads "1/3".
            String levelText = (isEn ? "§fLevel: §e" : "§fNiveau: §e") + (gameStep + 1) + "/3";
            ctx.method_51439(this.field_22793, class_2561.method_43470(levelText), px + PANEL_W - 80, py + 30, 0xFFFFFFFF, false);

        } else if ("1".equals(gameType)) {
            ctx.method_51439(this.field_22793, class_2561.method_43470("§a§nSpacebar Sweep Synchronizer"), px + 15, py + 30, 0xFFFFFFFF, false);
            ctx.method_51439(this.field_22793, class_2561.method_43470(isEn ? "§ePress SPACE when the cursor is in the center!" : "§eAppuyez sur ESPACE quand le curseur est au milieu !"), px + 15, py + 42, 0xFFFFFFFF, false);

            int barW = 200;
            int barH = 14;
            int barX = centerX - barW / 2;
            int barY = centerY - 10;
            ctx.method_25294(barX, barY, barX + barW, barY + barH, 0xFF112211);
            // Fractions map onto the 200 px bar. For example, targetStart 0.4 gives 80 px from
            // barX.
            int tzX1 = barX + (int) (targetStart * barW);
            int tzX2 = barX + (int) (targetEnd * barW);
            ctx.method_25294(tzX1, barY, tzX2, barY + barH, 0xBB30D158);
            int ptrX = barX + (int) (sweepPos * barW);
            ctx.method_25294(ptrX - 2, barY - 3, ptrX + 2, barY + barH + 3, 0xFFFFFFFF);
            // Shows the count of completed hits, unlike the other games, which show the current
            // level.
            ctx.method_27534(this.field_22793, class_2561.method_43470((isEn ? "§aSynchronizations: §e§l" : "§aSynchronisations : §e§l") + gameStep + " / 3"), centerX, centerY + 25, 0xFFFFFFFF);

        } else if ("2".equals(gameType)) {
            ctx.method_51439(this.field_22793, class_2561.method_43470("§a§nBinary Decryption Overlay"), px + 15, py + 30, 0xFFFFFFFF, false);
            ctx.method_51439(this.field_22793, class_2561.method_43470(isEn ? "§eType the displayed sequence on your keyboard!" : "§eSaisissez la séquence affichée sur votre clavier !"), px + 15, py + 42, 0xFFFFFFFF, false);

            ctx.method_27534(this.field_22793, class_2561.method_43470(isEn ? "§e§lTARGET SEQUENCE:" : "§e§lSÉQUENCE CYBLÉE :"), centerX, centerY - 20, 0xFFFFFFFF);
            ctx.method_27534(this.field_22793, class_2561.method_43470("§a§l" + currentPrompt), centerX, centerY - 5, 0xFFFFFFFF);

            String inputDisp = currentInput.isEmpty() ? (isEn ? "§7(Type...)" : "§7(Saisissez...)") : "§a§l" + currentInput;
            ctx.method_27534(this.field_22793, class_2561.method_43470((isEn ? "Typed: " : "Saisie: ") + inputDisp), centerX, centerY + 15, 0xFFFFFFFF);

            String levelText = (isEn ? "§fLevel: §e" : "§fNiveau: §e") + (gameStep + 1) + "/3";
            ctx.method_51439(this.field_22793, class_2561.method_43470(levelText), px + PANEL_W - 80, py + 30, 0xFFFFFFFF, false);

        } else if ("3".equals(gameType)) {
            ctx.method_51439(this.field_22793, class_2561.method_43470("§a§nMathematical Decrypt Logics"), px + 15, py + 30, 0xFFFFFFFF, false);
            ctx.method_51439(this.field_22793, class_2561.method_43470(isEn ? "§eSolve the logical equation to decrypt!" : "§eRésolvez l'équation logique pour décrypter !"), px + 15, py + 42, 0xFFFFFFFF, false);

            String equation = String.format(Locale.ROOT, "%d %s %d = ?", mathVal1, mathOp, mathVal2);
            ctx.method_27534(this.field_22793, class_2561.method_43470(isEn ? "§e§lEQUATION:" : "§e§lÉQUATION :"), centerX, centerY - 25, 0xFFFFFFFF);
            ctx.method_27534(this.field_22793, class_2561.method_43470("§a§l" + equation), centerX, centerY - 12, 0xFFFFFFFF);

            int btnW = 55;
            int btnH = 20;
            // 4 * 55 + 24 equals four buttons plus three 8 px gaps, 244 px wide, centered.
            // method_25402 repeats this layout.
            int startX = centerX - (4 * btnW + 24) / 2;
            int btnY = centerY + 10;
            for (int i = 0; i < 4; i++) {
                int bx = startX + i * (btnW + 8);
                boolean hovered = mouseX >= bx && mouseX <= bx + btnW && mouseY >= btnY && mouseY <= btnY + btnH;
                int bg = hovered ? 0xFF2C2C2E : 0xFF1C1C1E;
                ctx.method_25294(bx, btnY, bx + btnW, btnY + btnH, bg);
                ctx.method_25294(bx, btnY, bx + btnW, btnY + 1, greenGlow);
                ctx.method_25294(bx, btnY + btnH - 1, bx + btnW, btnY + btnH, greenGlow);
                ctx.method_25294(bx, btnY, bx + 1, btnY + btnH, greenGlow);
                ctx.method_25294(bx + btnW - 1, btnY, bx + btnW, btnY + btnH, greenGlow);

                String label = String.valueOf(mathOptions[i]);
                int lw = this.field_22793.method_1727(label);
                ctx.method_51439(this.field_22793, class_2561.method_43470("§f" + label), bx + (btnW - lw) / 2, btnY + 6, 0xFFFFFFFF, false);
            }
            String levelText = (isEn ? "§fLevel: §e" : "§fNiveau: §e") + (gameStep + 1) + "/3";
            ctx.method_51439(this.field_22793, class_2561.method_43470(levelText), px + PANEL_W - 80, py + 30, 0xFFFFFFFF, false);
        }
    }

    /**
     * A button lights up while it is the flashing element, for the first 400 of each 600 ms slot,
     * or for 250 ms after the player clicks it. The 36 px size is fixed here and must match
     * btnSize.
     */
    private void renderSimonButton(class_332 ctx, int x, int y, int index, int mouseX, int mouseY, int baseColor) {
        boolean active = false;
        if (simonFlashing) {
            long elapsed = System.currentTimeMillis() - simonFlashTimer;
            active = (simonSequence[simonFlashIndex] == index) && (elapsed < 400);
        } else {
            active = (simonPlayerClickActiveButton == index) && (System.currentTimeMillis() - simonPlayerClickTimer < 250);
        }

        int bg = active ? baseColor : 0x44000000;
        ctx.method_25294(x, y, x + 36, y + 36, bg);

        int border = active ? 0xFFFFFFFF : 0xAA555555;
        ctx.method_25294(x, y, x + 36, y + 1, border);
        ctx.method_25294(x, y + 36 - 1, x + 36, y + 36, border);
        ctx.method_25294(x, y, x + 1, y + 36, border);
        ctx.method_25294(x + 36 - 1, y, x + 36, y + 36, border);

        // Badges run from 'A' to 'D' for indices 0 to 3.
        String badge = String.valueOf((char) ('A' + index));
        int bw = this.field_22793.method_1727(badge);
        ctx.method_51439(this.field_22793, class_2561.method_43470("§l" + badge), x + (36 - bw) / 2, y + 14, active ? 0xFF111111 : 0xFF888888, false);
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Clicks pass straight to the superclass during boot and after solving. In the sequence
        // game they only count during the player's turn.
        if (!bootComplete || isSolved) return super.method_25402(mouseX, mouseY, button);
        int centerX = this.field_22789 / 2;
        int centerY = this.field_22790 / 2;

        if ("0".equals(gameType) && simonPlayerTurn) {
            int btnSize = 36;
            int startX = centerX - btnSize - 6;
            int startY = centerY - btnSize / 2 + 10;
            if (checkSimonClick(mouseX, mouseY, startX, startY, 0)) return true;
            if (checkSimonClick(mouseX, mouseY, startX + btnSize + 12, startY, 1)) return true;
            if (checkSimonClick(mouseX, mouseY, startX, startY + btnSize + 12, 2)) return true;
            if (checkSimonClick(mouseX, mouseY, startX + btnSize + 12, startY + btnSize + 12, 3)) return true;
        } else if ("3".equals(gameType)) {
            int btnW = 55;
            int btnH = 20;
            int startX = centerX - (4 * btnW + 24) / 2;
            int btnY = centerY + 10;
            for (int i = 0; i < 4; i++) {
                int bx = startX + i * (btnW + 8);
                // Bounds are inclusive, so a click on a button's edge pixel still counts. Only the
                // first button hit is checked.
                if (mouseX >= bx && mouseX <= bx + btnW && mouseY >= btnY && mouseY <= btnY + btnH) {
                    verifyMathAnswer(i);
                    return true;
                }
            }
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    private boolean checkSimonClick(double mouseX, double mouseY, int x, int y, int index) {
        if (mouseX >= x && mouseX <= x + 36 && mouseY >= y && mouseY <= y + 36) {
            playSimonClick();
            simonPlayerClickActiveButton = index;
            simonPlayerClickTimer = System.currentTimeMillis();

            // A correct press moves progress on. Finishing 3 + gameStep presses raises gameStep
            // and pauses before the longer replay, and the third round resolves. A wrong press
            // resets progress and replays the same length. gameStep is not lowered, and this game
            // has no countdown.
            if (simonSequence[simonProgress] == index) {
                simonProgress++;
                if (simonProgress >= 3 + gameStep) {
                    gameStep++;
                    if (gameStep >= 3) {
                        triggerPCResolve();
                    } else {
                        simonPlayerTurn = false;
                        simonWaitingForNextSequence = true;
                        simonNextSequenceTimer = System.currentTimeMillis();
                    }
                }
            } else {
                class_310.method_1551().field_1724.method_5783(class_3417.field_15008, 1.0f, 1.0f);
                simonProgress = 0;
                simonPlayerTurn = false;
                simonWaitingForNextSequence = true;
                simonNextSequenceTimer = System.currentTimeMillis();
            }
            return true;
        }
        return false;
    }

    private void playSimonClick() {
        class_310.method_1551().field_1724.method_5783(class_3417.field_15015.comp_349(), 0.5f, 1.2f);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Keys are ignored during boot and after solving, and are passed to the superclass.
        if (!bootComplete || isSolved) return super.method_25404(keyCode, scanCode, modifiers);

        if ("1".equals(gameType)) {
            if (keyCode == 32) {
                // A hit counts when the cursor is inside the zone, both ends included. Each hit
                // rolls a new zone and resets the cursor to 0, and a miss takes one step off.
                if (sweepPos >= targetStart && sweepPos <= targetEnd) {
                    gameStep++;
                    class_310.method_1551().field_1724.method_5783(class_3417.field_14627, 0.5f, 1.5f);
                    if (gameStep >= 3) {
                        triggerPCResolve();
                    } else {
                        Random rand = new Random();
                        sweepPos = 0f;
                        targetStart = 0.2f + rand.nextFloat() * (0.6f - targetWidth);
                        targetEnd = targetStart + targetWidth;
                    }
                } else {
                    class_310.method_1551().field_1724.method_5783(class_3417.field_15008, 0.5f, 0.8f);
                    gameStep = Math.max(0, gameStep - 1);
                }
                return true;
            }
        } else if ("2".equals(gameType)) {
            // Codes 259 and 261 remove the last typed character. Codes 257 and 335 submit.
            if (keyCode == 259 || keyCode == 261) {
                if (!currentInput.isEmpty()) {
                    currentInput = currentInput.substring(0, currentInput.length() - 1);
                    class_310.method_1551().field_1724.method_5783(class_3417.field_15015.comp_349(), 0.5f, 0.8f);
                }
                return true;
            }
            if (keyCode == 257 || keyCode == 335) {
                // The comparison ignores case. A wrong submit clears the input but keeps the same
                // prompt and the same gameStep.
                if (currentInput.equalsIgnoreCase(currentPrompt)) {
                    gameStep++;
                    class_310.method_1551().field_1724.method_5783(class_3417.field_14627, 0.5f, 1.5f);
                    if (gameStep >= 3) {
                        triggerPCResolve();
                    } else {
                        generateHexPrompt();
                    }
                } else {
                    class_310.method_1551().field_1724.method_5783(class_3417.field_15008, 1.0f, 1.0f);
                    currentInput = "";
                }
                return true;
            }
            char ch = '\0';
            // Codes 65 to 90 map to 'A' to 'Z', and codes 48 to 57 and 320 to 329 map to '0' to
            // '9'. Any other key falls through. Input stops at 12 characters.
            if (keyCode >= 65 && keyCode <= 90) ch = (char) ('A' + (keyCode - 65));
            else if (keyCode >= 48 && keyCode <= 57) ch = (char) ('0' + (keyCode - 48));
            else if (keyCode >= 320 && keyCode <= 329) ch = (char) ('0' + (keyCode - 320));

            if (ch != '\0' && currentInput.length() < 12) {
                currentInput += ch;
                class_310.method_1551().field_1724.method_5783(class_3417.field_15015.comp_349(), 0.5f, 1.2f);
                return true;
            }
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    private void startSimonSequence() {
        // Restarts the replay from index 0 and takes the turn away from the player. The flash
        // timer starts at once, so the first element lights up right away.
        simonFlashing = true;
        simonFlashIndex = 0;
        simonFlashTimer = System.currentTimeMillis();
        simonPlayerTurn = false;
        simonProgress = 0;
    }

    private void generateHexPrompt() {
        Random rand = new Random();
        StringBuilder prompt = new StringBuilder();
        // Even odds of four hex characters or five binary digits. Typed letters outside A to F are
        // accepted but can never match.
        if (rand.nextBoolean()) {
            String hex = "0123456789ABCDEF";
            for (int i = 0; i < 4; i++) prompt.append(hex.charAt(rand.nextInt(16)));
        } else {
            for (int i = 0; i < 5; i++) prompt.append(rand.nextBoolean() ? '1' : '0');
        }
        currentPrompt = prompt.toString();
        currentInput = "";
    }

    private void generateMathQuestion() {
        Random rand = new Random();
        // Addition uses 10..39 plus 5..19. Subtraction raises the first operand to the larger one,
        // so the answer is never negative: 12 and 17 become 17 - 17 = 0. Multiplication redraws
        // both operands from 2 to 10.
        mathVal1 = 10 + rand.nextInt(30);
        mathVal2 = 5 + rand.nextInt(15);
        int opType = rand.nextInt(3);
        if (opType == 0) {
            mathOp = "+";
            mathAnswer = mathVal1 + mathVal2;
        } else if (opType == 1) {
            mathOp = "-";
            mathVal1 = Math.max(mathVal1, mathVal2);
            mathAnswer = mathVal1 - mathVal2;
        } else {
            mathOp = "*";
            mathVal1 = 2 + rand.nextInt(9);
            mathVal2 = 2 + rand.nextInt(9);
            mathAnswer = mathVal1 * mathVal2;
        }

        List<Integer> choices = new ArrayList<>();
        choices.add(mathAnswer);
        // Distractors lie within ±5 of the answer, are distinct and are never negative. Answer + 1
        // to + 5 always qualify, so the loop always finishes, even when the answer is 0.
        while (choices.size() < 4) {
            int alter = mathAnswer + (rand.nextInt(11) - 5);
            if (alter != mathAnswer && !choices.contains(alter) && alter >= 0) {
                choices.add(alter);
            }
        }
        Collections.shuffle(choices);
        for (int i = 0; i < 4; i++) {
            mathOptions[i] = choices.get(i);
        }
    }

    private void verifyMathAnswer(int selected) {
        // Any answer, right or wrong, rolls a new question. A wrong one also takes a step off
        // gameStep.
        if (mathOptions[selected] == mathAnswer) {
            gameStep++;
            class_310.method_1551().field_1724.method_5783(class_3417.field_14627, 0.5f, 1.5f);
            if (gameStep >= 3) triggerPCResolve();
            else generateMathQuestion();
        } else {
            class_310.method_1551().field_1724.method_5783(class_3417.field_15008, 1.0f, 1.0f);
            gameStep = Math.max(0, gameStep - 1);
            generateMathQuestion();
        }
    }

    private void triggerPCResolve() {
        class_310 mc = class_310.method_1551();
        // Without a player, nothing happens and the screen stays unsolved.
        if (mc.field_1724 == null) return;

        if (isArenaPc && arenaWoId != null) {
            // During an arena attempt, the monitor is resolved asynchronously. The code update,
            // the interaction, isSolved and the sound all run inside mc.execute. Until then,
            // isSolved stays false.
            if (net.velneza.arena.ArenaManager.activeArena != null && net.velneza.arena.ArenaAttemptState.current.inProgress) {
                String structure = net.velneza.arena.ArenaManager.activeArena.canonicalId();
                String attempt = net.velneza.arena.ArenaAttemptState.current.attemptId;
                net.velneza.arena.StructureSecurityApi.resolveMonitor(structure, attempt, arenaWoId).thenAccept(result -> {
                    mc.execute(() -> {
                        if (result.has("code")) {
                            this.secretCode = result.get("code").getAsString();
                        }
                        net.velneza.arena.ArenaManager.onWorldObjectInteract(arenaWoId);
                        this.isSolved = true;
                        mc.field_1724.method_5783(class_3417.field_14709, 1.0f, 1.2f);
                    });
                });
            } else {
                net.velneza.arena.ArenaManager.onWorldObjectInteract(arenaWoId);
                this.isSolved = true;
                mc.field_1724.method_5783(class_3417.field_14709, 1.0f, 1.2f);
            }
            return;
        }

        // The uuid, without dashes and in lower case, goes into the signed payload only. The
        // packet itself carries the type, poi_name and signature.
        String uuid = mc.field_1724.method_5845().replace("-", "").toLowerCase();
        JsonObject payload = new JsonObject();
        payload.addProperty("uuid", uuid);
        payload.addProperty("poi_name", poiName);

        String secret = PhoneDataManager.getState().securitySecret;
        // This substitution matches the one in triggerPCFailure, so resolve and lock packets are
        // signed with the same key.
        if (secret == null || secret.isEmpty() || "security-secret".equals(secret)) {
            secret = "YOUR_SECURITY_SECRET";
        }

        String signature = PokeventCrypto.calculateHMAC(payload, secret);
        JsonObject packet = new JsonObject();
        packet.addProperty("type", isDoorPc ? "POKEVENT_RESOLVE_DOOR_PC" : "POKEVENT_RESOLVE_PC");
        packet.addProperty("poi_name", poiName);
        packet.addProperty("signature", signature);

        PokeventWebSocketClient.sendText(new Gson().toJson(packet));
        // Marked solved right after sending, without waiting for any reply.
        this.isSolved = true;
        mc.field_1724.method_5783(class_3417.field_14709, 1.0f, 1.2f);
    }

    private void triggerPCFailure() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;

        // Setting isFailed here stops all game ticking and switches drawing to the alarm panel.
        // The close-out counter starts from 0.
        this.isFailed = true;
        this.ticksFailed = 0;
        mc.field_1724.method_5783(class_3417.field_14792, 1.0f, 1.5f);

        // Arena PCs only play the alarm and send no lock packet.
        if (isArenaPc) {
            return;
        }

        String uuid = mc.field_1724.method_5845().replace("-", "").toLowerCase();
        JsonObject payload = new JsonObject();
        payload.addProperty("uuid", uuid);
        payload.addProperty("poi_name", poiName);

        String secret = PhoneDataManager.getState().securitySecret;
        if (secret == null || secret.isEmpty() || "security-secret".equals(secret)) {
            secret = "YOUR_SECURITY_SECRET";
        }

        String signature = PokeventCrypto.calculateHMAC(payload, secret);
        JsonObject packet = new JsonObject();
        packet.addProperty("type", isDoorPc ? "POKEVENT_LOCK_DOOR_PC" : "POKEVENT_LOCK_PC");
        packet.addProperty("poi_name", poiName);
        packet.addProperty("signature", signature);

        PokeventWebSocketClient.sendText(new Gson().toJson(packet));
    }

    public boolean method_25421() {
        return false;
    }

    public String getPoiName() {
        return poiName;
    }

    /**
     * Lets outside code fill in the code or the solved state. setSolved sends nothing and plays no
     * sound.
     */
    public void setSecretCode(String code) {
        this.secretCode = code;
    }

    public void setSolved(boolean solved) {
        this.isSolved = solved;
    }
}
