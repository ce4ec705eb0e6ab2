/*
 * Shows one community board entry as a centred, read-only panel and returns to the screen that
 * opened it when closed. The wheel handler only moves targetScroll. Each render pass eases scroll
 * toward targetScroll, draws the wrapped text, then recomputes maxScroll from what it drew, so the
 * wheel's limit trails the layout by one frame.
 */
package net.velneza.community.gui;

import com.google.gson.JsonObject;

import java.util.List;

import net.velneza.client.gui.LeagueButton;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_437;
import net.minecraft.class_5481;

/** Community message board with smooth scrolling. */
public final class CommunityDisplayBoardScreen extends class_437 {
    private final class_437 parent;
    private final JsonObject board;
    private float scroll;
    private float targetScroll;
    private int maxScroll;

    public CommunityDisplayBoardScreen(class_437 parent, JsonObject board) {
        super(class_2561.method_43470(LanguageUtil.isEnglish() ? "Community display" : "Affichage communautaire"));
        this.parent = parent;
        // A null board becomes an empty object, so every lookup falls back to its default; the
        // deep copy keeps later edits to the caller's object off this screen.
        this.board = board == null ? new JsonObject() : board.deepCopy();
    }

    private String value(String key, String fallback) {
        // A missing key and a JSON null both yield the fallback.
        return board.has(key) && !board.get(key).isJsonNull() ? board.get(key).getAsString() : fallback;
    }

    @Override protected void method_25426() {
        method_37067();
        this.method_37063(new LeagueButton(field_22789 / 2 - 45, field_22790 - 38, 90, 20,
            class_2561.method_43470(LanguageUtil.isEnglish() ? "Close" : "Fermer"), b -> method_25419(), 2));
    }

    @Override public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25420(context, mouseX, mouseY, delta);
        int w = Math.min(500, field_22789 - 30), h = Math.min(330, field_22790 - 30);
        int x = (field_22789 - w) / 2, y = (field_22790 - h) / 2;
        context.method_25294(x, y, x + w, y + h, 0xEF101827);
        context.method_25294(x, y, x + w, y + 3, 0xFFA855F7);
        // The tag is appended in brackets only when it is not blank.
        String guild = value("community_name", "") + (value("community_tag", "").isBlank() ? "" : " [" + value("community_tag", "") + "]");
        context.method_25300(field_22793, "§d§l" + guild, field_22789 / 2, y + 16, 0xFFFFFFFF);
        // Falls back to "type", then to "general", when "kind" is absent or null.
        String kind = value("kind", value("type", "general"));
        context.method_25300(field_22793, "§7" + kind, field_22789 / 2, y + 31, 0xFFCBD5E1);
        int top = y + 52, bottom = y + h - 48;
        // Moves scroll 30% of the remaining distance toward the target each frame, which gives the
        // glide.
        scroll = class_3532.method_16439(0.30f, scroll, targetScroll);
        List<class_5481> lines = field_22793.method_1728(class_2561.method_43470(value("content", LanguageUtil.isEnglish() ? "No message." : "Aucun message.")), w - 48);
        context.method_44379(x + 18, top, x + w - 18, bottom);
        int lineY = top - (int) scroll;
        for (class_5481 line : lines) {
            context.method_51430(field_22793, line, x + 24, lineY, 0xFFF1F5F9, false);
            lineY += 13;
        }
        context.method_44380();
        // lineY + scroll is the unscrolled bottom of the text; e.g. 20 lines at 13px with h = 330
        // end at top + 260 against a 230px viewport, so maxScroll = 30.
        this.maxScroll = Math.max(0, lineY + (int) scroll - bottom);
        // Pulls the target back in when the window shrinks or the text gets shorter.
        targetScroll = class_3532.method_15363(targetScroll, 0, maxScroll);
        super.method_25394(context, mouseX, mouseY, delta);
    }
    /**
     * Empty override; the background is drawn explicitly through super at the start of rendering.
     */
    @Override public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {}

    @Override public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) {
        // A wheel value of 1 moves the target 24px, toward the start of the text for positive
        // values; maxScroll comes from the last frame and is 0 before the first one.
        targetScroll = class_3532.method_15363(targetScroll - (float) vertical * 24f, 0, maxScroll);
        return true;
    }

    @Override public void method_25419() { if (field_22787 != null) field_22787.method_1507(parent); }
    @Override public boolean method_25421() { return false; }
}
