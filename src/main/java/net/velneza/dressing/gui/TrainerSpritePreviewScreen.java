/*
 * Shows a trainer sprite texture enlarged in a centered 238x238 panel, with a display name and a
 * back button, or a red "?" when the texture cannot be found. The static helpers form a chain:
 * normalizeSpriteId reduces a raw item id to a bare lowercase sprite name, texture builds its
 * resource location, and hasSprite checks that location against the client's resources. Each
 * answer is cached per normalized id.
 */
package net.velneza.dressing.gui;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public final class TrainerSpritePreviewScreen extends class_437 {
    private static final int PANEL_W = 238;
    private static final int PANEL_H = 238;
    /**
     * Keyed by normalized sprite id. Nothing in this class clears it, so the first answer for an
     * id, including false, is kept for every later call.
     */
    private static final Map<String, Boolean> SPRITE_EXISTENCE = new ConcurrentHashMap<>();
    private final class_437 parent;
    private final String spriteId;
    private final String displayName;

    /**
     * spriteId is "" when the raw id fails normalization; a blank display name then falls back to
     * that same value.
     */
    public TrainerSpritePreviewScreen(class_437 parent, String rawItemId, String displayName) {
        super(class_2561.method_43470(LanguageUtil.isEnglish() ? "Trainer Sprite Preview" : "Aperçu du sprite de dresseur"));
        this.parent = parent;
        this.spriteId = normalizeSpriteId(rawItemId);
        this.displayName = displayName != null && !displayName.isBlank() ? displayName : spriteId;
    }

    @Override
    protected void method_25426() {
        int x = (this.field_22789 - PANEL_W) / 2;
        int y = (this.field_22790 - PANEL_H) / 2;
        // 64 + 110 + 64 = 238, which centers the button under the panel.
        this.method_37063(class_4185.method_46430(class_2561.method_43470(LanguageUtil.isEnglish() ? "Back" : "Retour"), button -> this.method_25419())
                .method_46434(x + 64, y + PANEL_H - 28, 110, 20)
                .method_46431());
    }

    @Override
    public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        int x = (this.field_22789 - PANEL_W) / 2;
        int y = (this.field_22790 - PANEL_H) / 2;
        ctx.method_25294(x, y, x + PANEL_W, y + PANEL_H, 0xF209101E);
        ctx.method_49601(x, y, PANEL_W, PANEL_H, 0xFF4B6EF5);
        ctx.method_25296(x + 1, y + 1, x + PANEL_W - 1, y + 30, 0xAA18366D, 0x0018366D);
        String title = LanguageUtil.isEnglish() ? "LARGE PREVIEW" : "APERÇU AGRANDI";
        ctx.method_25300(this.field_22793, title, this.field_22789 / 2, y + 10, 0xFF8DA7FF);

        // The sprite is drawn from an 80x80 texture region into the 160 px box, so it appears at
        // twice its size.
        int size = 160;
        int sx = this.field_22789 / 2 - size / 2;
        int sy = y + 35;
        ctx.method_25294(sx - 4, sy - 4, sx + size + 4, sy + size + 4, 0xFF060B14);
        ctx.method_49601(sx - 4, sy - 4, size + 8, size + 8, 0xFF2A4C88);

        // hasSprite normalizes spriteId again. A valid id comes out unchanged, so this hits the
        // same cache entry.
        if (hasSprite(spriteId)) {
            ctx.method_25293(texture(spriteId), sx, sy, size, size, 0.0f, 0.0f, 80, 80, 80, 80);
        } else {
            ctx.method_25300(this.field_22793, "?", this.field_22789 / 2, sy + size / 2 - 4, 0xFFE74C3C);
        }

        // The name is fitted to 218 px, leaving 10 px on each side of the panel.
        String name = this.field_22793.method_27523(displayName, PANEL_W - 20);
        ctx.method_25300(this.field_22793, name, this.field_22789 / 2, y + 203, 0xFFF4F4F9);
        super.method_25394(ctx, mouseX, mouseY, delta);
    }

    @Override
    public void method_25419() {
        if (this.field_22787 != null) {
            this.field_22787.method_1507(this.parent);
        }
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    public static boolean hasSprite(String rawItemId) {
        String id = normalizeSpriteId(rawItemId);
        // An empty id returns false without caching and without querying resources.
        if (id.isEmpty()) return false;
        return SPRITE_EXISTENCE.computeIfAbsent(id, key -> {
            var client = class_310.method_1551();
            return client != null && client.method_1478().method_14486(texture(key)).isPresent();
        });
    }

    public static class_2960 texture(String rawItemId) {
        String id = normalizeSpriteId(rawItemId);
        return class_2960.method_60655("velneza", "textures/gui/pc/trainers/" + id + ".png");
    }

    /**
     * The steps run in order: lowercase; strip "item:" and a trailing numeric segment; strip each
     * known prefix in sequence; keep the text after the last '/' or '\'; drop ".png". Anything
     * outside [a-z0-9._-] then yields "". For example, "item:trainer_sprite:Ace_Red:2" becomes
     * "trainer_sprite:ace_red", then "ace_red". "velneza:red" keeps its colon and so returns "".
     */
    public static String normalizeSpriteId(String rawItemId) {
        String id = rawItemId == null ? "" : rawItemId.trim().toLowerCase(Locale.ROOT);
        if (id.startsWith("item:")) {
            String[] parts = id.substring("item:".length()).split(":");
            int end = parts.length;
            if (end > 1 && parts[end - 1].matches("\\d+")) end--;
            id = String.join(":", Arrays.copyOf(parts, end));
        }
        for (String prefix : new String[]{"trainer_sprite:", "trainer-sprite:", "sprite:"}) {
            if (id.startsWith(prefix)) id = id.substring(prefix.length());
        }
        int slash = Math.max(id.lastIndexOf('/'), id.lastIndexOf('\\'));
        if (slash >= 0) id = id.substring(slash + 1);
        if (id.endsWith(".png")) id = id.substring(0, id.length() - 4);
        return id.matches("[a-z0-9._-]+") ? id : "";
    }
}
