/*
 * Plays a TV-style intro: a switch-on animation, a burst of static, then typewritten dialogue
 * lines that ask the player for a name. The name is posted to a backend, and a reverse switch-off
 * animation then opens PokeAdventureLab2DScreen. The per-tick method advances animTicks and
 * textLength, while render times its animations from the wall clock. Key and mouse handlers move
 * dialogIndex through nextDialog and validateName. saveAndExit sets isSaving, and its async
 * callbacks queue their state changes with execute before they touch the screen fields.
 */
package net.velneza.pokeadventure;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Random;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.config.VelneZaConfig;
import net.minecraft.class_1109;
import net.minecraft.class_1113;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_342;
import net.minecraft.class_437;
import net.minecraft.class_5819;

@Environment(EnvType.CLIENT)
public class PokeAdventureTvIntroScreen extends class_437 {
    private final class_437 parentScreen;

    /**
     * Counts calls to method_25393. Typing starts only after 45, and the blinking arrow's phase is
     * taken from this counter.
     */
    private long animTicks = 0;
    /**
     * Ranges from 0 to 3 as an index into dialogues. Index 2 is the name prompt and index 3 is the
     * confirmation that shows the name.
     */
    private int dialogIndex = 0;
    /**
     * Number of characters revealed of the active line. render takes a substring of this length,
     * so it must never exceed that line's length.
     */
    private int textLength = 0;
    private String name = "";
    private class_342 nameField;

    /**
     * While either flag is set, both input handlers swallow every event, so the dialogue cannot
     * advance or be submitted twice.
     */
    private boolean isSaving = false;
    private boolean isTurningOff = false;
    private long turnOffStartTick = 0;
    private class_1109 currentIntroSound;
    /**
     * Zero means render has not yet drawn a frame. The first frame stamps the start time.
     */
    private long startTimeMs = 0;
    private long turnOffStartMs = 0;

    private static final class_2960 SPRITESHEET = class_2960.method_60655("velneza", "textures/poke_adventure_spritesheet.png");
    private final Random random = new Random();

    /**
     * The last line holds a %s. Every reader formats it with name first, so length checks match
     * the text that is drawn.
     */
    private final String[] dialogues = {
        "[ARCHIVE ONYX-03] Bande d'accueil — lecture sur cellule de secours...",
        "« Bonjour ! Bienvenue dans le monde merveilleux de POKÉMON ! Mon nom est CHEN. »",
        "...La bande saute. DÉSIGNATION DE L'ARCHIVISTE ?",
        "Enregistré : %s. La bande se coupe ici."
    };

    public PokeAdventureTvIntroScreen(class_437 parentScreen) {
        super(class_2561.method_43470("Bande d'accueil ONYX-03"));
        this.parentScreen = parentScreen;
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        
        int centerX = this.field_22789 / 2;
        int centerY = this.field_22790 / 2;

        this.nameField = new class_342(this.field_22793, centerX - 80, centerY + 30, 160, 20, class_2561.method_43470("Votre Nom"));
        this.nameField.method_1880(14);
        this.nameField.method_1852("");
        this.method_25429(this.nameField);

        // The sound instance is kept so that stopIntroMusic can stop that same instance later.
        if (this.field_22787 != null) {
            class_2960 soundId = class_2960.method_60655("poketunes", "route_4_autumn_arrangement-black_and_white");
            this.currentIntroSound = new class_1109(
                soundId,
                class_3419.field_15253, // SoundCategory.MUSIC
                0.4f,
                1.0f,
                class_5819.method_43047(),
                false,
                0,
                class_1113.class_1114.field_5478, // AttenuationType.NONE
                0.0,
                0.0,
                0.0,
                true // relative
            );
            this.field_22787.method_1483().method_4873(this.currentIntroSound);
        }
    }

    @Override
    public void method_25419() {
        // Stops the music before closing so it does not keep playing after the screen is gone.
        stopIntroMusic();
        super.method_25419();
    }

    private void stopIntroMusic() {
        if (this.field_22787 != null && this.currentIntroSound != null) {
            this.field_22787.method_1483().method_4870(this.currentIntroSound);
        }
    }

    @Override
    public void method_25393() {
        super.method_25393();
        animTicks++;

        // Reveals one character per tick once the intro is over and plays a blip on every second
        // character. For example, a 40-character line takes 40 ticks and plays 20 blips.
        if (animTicks > 45 && !isTurningOff) {
            String currentText = dialogues[dialogIndex];
            // Formatting before the length check means the typing covers the inserted name too.
            if (dialogIndex == 3) {
                currentText = String.format(dialogues[3], name);
            }
            if (textLength < currentText.length()) {
                textLength++;
                if (textLength % 2 == 0 && this.field_22787 != null && this.field_22787.field_1724 != null) {
                    this.field_22787.field_1724.method_5783(
                        class_3417.field_15015.comp_349(),
                        PokeAdventureAudio.effects(0.15f),
                        1.2f
                    );
                }
            }
        }
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Stamping on the first frame ties the animation to when drawing begins rather than to
        // when the screen was constructed.
        if (startTimeMs == 0) {
            startTimeMs = System.currentTimeMillis();
        }

        context.method_25294(0, 0, this.field_22789, this.field_22790, 0xFF0D0D11);
        int centerX = this.field_22789 / 2;
        int centerY = this.field_22790 / 2;

        long elapsedMs = System.currentTimeMillis() - startTimeMs;
        // Converts milliseconds to 20-per-second ticks, so 600 ms gives tick 12.
        float currentTick = (float) elapsedMs / 50.0f; // 1 tick = 50ms

        // For ticks 0–15 a 2-pixel line grows from the center, reaching half the width at tick
        // 7.5. For ticks 15–30 a band grows to full height. Each phase returns early, so nothing
        // else is drawn.
        if (currentTick < 15f) {
            int lineW = (int)(this.field_22789 * (currentTick / 15f));
            context.method_25294(centerX - lineW / 2, centerY - 1, centerX + lineW / 2, centerY + 1, 0xFFFFFFFF);
            return;
        } else if (currentTick < 30f) {
            int lineH = (int)(this.field_22790 * ((currentTick - 15f) / 15f));
            context.method_25294(0, centerY - lineH / 2, this.field_22789, centerY + lineH / 2, 0xFFFFFFFF);
            return;
        }

        // Plays the switch-on in reverse over 30 ticks from turnOffStartMs: the band shrinks, then
        // the line shrinks. After that the next screen is requested.
        if (isTurningOff) {
            long elapsedOffMs = System.currentTimeMillis() - turnOffStartMs;
            float offTick = (float) elapsedOffMs / 50.0f;

            if (offTick < 15f) {
                int lineH = this.field_22790 - (int)(this.field_22790 * (offTick / 15f));
                context.method_25294(0, centerY - lineH / 2, this.field_22789, centerY + lineH / 2, 0xFFFFFFFF);
            } else if (offTick < 30f) {
                int lineW = this.field_22789 - (int)(this.field_22789 * ((offTick - 15f) / 15f));
                context.method_25294(centerX - lineW / 2, centerY - 1, centerX + lineW / 2, centerY + 1, 0xFFFFFFFF);
            } else {
                stopIntroMusic();
                if (this.field_22787 != null) {
                    // The screen switch is queued with execute rather than made in the middle of
                    // drawing.
                    this.field_22787.execute(() -> {
                        this.field_22787.method_1507(new PokeAdventureLab2DScreen(null));
                    });
                }
            }
            return;
        }

        if (currentTick < 45f) {
            // Ticks 30–45 draw static: 400 random 2-pixel specks each frame, each grey with a
            // shade between 100 and 199 copied into all three color channels.
            for (int i = 0; i < 400; i++) {
                int px = random.nextInt(this.field_22789);
                int py = random.nextInt(this.field_22790);
                int shade = random.nextInt(100) + 100;
                context.method_25294(px, py, px + 2, py + 2, 0x80000000 | (shade << 16) | (shade << 8) | shade);
            }
            return;
        }

        context.method_25294(10, 10, this.field_22789 - 10, this.field_22790 - 10, 0xFF141D17);
        // Darker horizontal lines every 4 pixels across the inner panel.
        for (int y = 10; y < this.field_22790 - 10; y += 4) {
            context.method_25294(10, y, this.field_22789 - 10, y + 1, 0x1A000000);
        }

        int spriteSize = 96;
        context.method_25293(SPRITESHEET, centerX - spriteSize / 2, centerY - 80, spriteSize, spriteSize, 0.0f, 256.0f, 256, 256, 1024, 1024);

        int boxX = 20;
        int boxY = this.field_22790 - 85;
        int boxW = this.field_22789 - 40;
        int boxH = 65;

        ModernRenderer.drawRoundedRectWithBorder(context, boxX, boxY, boxW, boxH, 8, 0xEE0A0E0A, 0xFF3E503C, 2);

        String activeText = dialogues[dialogIndex];
        if (dialogIndex == 3) {
            activeText = String.format(dialogues[3], name);
        }

        // Safe only because both method_25393 and nextDialog cap textLength at the active line's
        // length.
        String visibleText = activeText.substring(0, textLength);
        context.method_51433(this.field_22793, visibleText, boxX + 15, boxY + 15, 0xFF81C784, false);

        // The name field and button appear only once the prompt line is fully typed. The button
        // rectangle here must match the hit test in method_25402.
        if (dialogIndex == 2 && textLength == activeText.length()) {
            context.method_51433(this.field_22793, "Votre nom :", centerX - 80, centerY + 18, 0xFFAED581, false);
            this.nameField.method_25394(context, mouseX, mouseY, delta);

            int btnX = centerX - 40;
            int btnY = centerY + 58;
            int btnW = 80;
            int btnH = 18;
            boolean hover = mouseX >= btnX && mouseX <= btnX + btnW && mouseY >= btnY && mouseY <= btnY + btnH;
            
            ModernRenderer.drawRoundedRectWithBorder(context, btnX, btnY, btnW, btnH, 4, hover ? 0xFF3E503C : 0xFF232D23, 0xFF81C784, 1);
            context.method_25300(this.field_22793, "VALIDER", centerX, btnY + 5, 0xFFFFFFFF);
        } else if (textLength == activeText.length()) {
            // Switches every 10 ticks, so the arrow shows for 10 ticks and hides for 10.
            long blink = (animTicks / 10) % 2;
            if (blink == 0) {
                context.method_51433(this.field_22793, "▼", boxX + boxW - 25, boxY + boxH - 18, 0xFF81C784, false);
            }
        }

        super.method_25394(context, mouseX, mouseY, delta);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (isSaving || isTurningOff) return true;

        // On the prompt the name field gets keys first. Key 257 reaches validateName only when the
        // field did not consume it.
        if (dialogIndex == 2) {
            if (this.nameField.method_25404(keyCode, scanCode, modifiers)) {
                return true;
            }
            if (keyCode == 257) {
                validateName();
                return true;
            }
        } else {
            // On the other lines, keys 257, 32 or 69 either finish the current line or move to the
            // next.
            if (keyCode == 257 || keyCode == 32 || keyCode == 69) {
                nextDialog();
                return true;
            }
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (isSaving || isTurningOff) return true;

        // Until the prompt is fully typed, a click falls to the else branch, and nextDialog
        // reveals the rest of the line.
        if (dialogIndex == 2 && textLength == dialogues[2].length()) {
            int centerX = this.field_22789 / 2;
            int centerY = this.field_22790 / 2;
            int btnX = centerX - 40;
            int btnY = centerY + 58;
            int btnW = 80;
            int btnH = 18;
            if (mouseX >= btnX && mouseX <= btnX + btnW && mouseY >= btnY && mouseY <= btnY + btnH) {
                if (this.field_22787 != null && this.field_22787.field_1724 != null) {
                    this.field_22787.field_1724.method_5783(
                        class_3417.field_15015.comp_349(),
                        PokeAdventureAudio.effects(0.5f), 1.0f
                    );
                }
                validateName();
                return true;
            }
            // A click that misses the button goes to the name field.
            this.nameField.method_25402(mouseX, mouseY, button);
        } else {
            // Clicks during the first 45 ticks do nothing here, so the animation cannot be
            // skipped.
            if (animTicks > 45) {
                nextDialog();
                return true;
            }
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    /**
     * Left empty so that method_25394's own full-screen fill is the only background drawn.
     */
    @Override
    public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {
    }

    /**
     * Works in two steps: the first press reveals the whole line and the next one advances. Index
     * 2 is never advanced here, only by validateName, and a finished index 3 starts the save.
     */
    private void nextDialog() {
        String currentText = dialogues[dialogIndex];
        if (dialogIndex == 3) {
            currentText = String.format(dialogues[3], name);
        }

        if (textLength < currentText.length()) {
            textLength = currentText.length();
            return;
        }

        if (dialogIndex == 3) {
            saveAndExit();
        } else if (dialogIndex != 2) {
            dialogIndex++;
            textLength = 0;
            if (this.field_22787 != null && this.field_22787.field_1724 != null) {
                this.field_22787.field_1724.method_5783(
                    class_3417.field_15015.comp_349(),
                    PokeAdventureAudio.effects(0.4f), 1.0f
                );
            }
        }
    }

    private void validateName() {
        // A name that is blank after trimming keeps the prompt open with nothing changed.
        String val = this.nameField.method_1882().trim();
        if (val.isEmpty()) return;

        this.name = val;
        // Moves to the confirmation line and restarts typing, which now includes the name.
        this.dialogIndex++;
        this.textLength = 0;
    }

    private void saveAndExit() {
        // Without a client or player nothing is sent and isSaving stays false, so a later press
        // can try again.
        if (this.field_22787 == null || this.field_22787.field_1724 == null) return;

        this.isSaving = true;
        // The string from method_5845 is sent as the uuid field.
        String uuid = this.field_22787.field_1724.method_5845();
        String backendUrl = VelneZaConfig.getResolvedBackendUrl();
        // Escape the user-entered name so it cannot break out of the JSON string
        String safeName = name.replace("\\", "\\\\").replace("\"", "\\\"");
        String jsonPayload = String.format("{\"uuid\":\"%s\",\"username\":\"%s\"}", uuid, safeName);

        HttpRequest req = PokeAdventureHttp.newBuilder()
            .uri(URI.create(backendUrl + "/api/poke-adventure/set-username"))
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(jsonPayload))
            .build();

        // A successful response starts the turn-off. Both callbacks hop to the client thread
        // before touching screen state.
        PokeAdventureHttp.sendAsync(req, HttpResponse.BodyHandlers.ofString()).thenAccept(res -> {
            field_22787.execute(() -> {
                // Integer division keeps only 2xx codes. A 404, for example, gives 4, which
                // restores the prompt with its text fully shown so the field and button reappear
                // at once.
                if (res.statusCode() / 100 != 2) {
                    // An error status restores the name prompt, as a failed request does.
                    isSaving = false;
                    dialogIndex = 2;
                    textLength = dialogues[2].length();
                    return;
                }
                // render reads turnOffStartMs to time the switch-off animation.
                isTurningOff = true;
                turnOffStartMs = System.currentTimeMillis();
                
                if (this.field_22787 != null && this.field_22787.field_1724 != null) {
                    this.field_22787.field_1724.method_5783(
                        class_3417.field_15195,
                        PokeAdventureAudio.effects(0.7f), 0.8f
                    );
                }
            });
        }).exceptionally(ex -> {
            // Resets to the same prompt state as an error status. Returning null completes the
            // future normally.
            field_22787.execute(() -> {
                isSaving = false;
                dialogIndex = 2;
                textLength = dialogues[2].length();
            });
            return null;
        });
    }
}
