package net.velneza.client.wiki;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

import net.velneza.client.gui.LeagueSideMenuScreen;
import net.velneza.client.phone.rendering.AppRenderHost;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.client.phone.social.PhoneSocialClient;
import net.velneza.items.ItemBackendClient;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_5481;

/**
 * The in-game wiki, on the phone and in an Onyx PC window. The catalog lists the categories and
 * their articles, with the articles recommended for what the player is doing first; an article is
 * drawn from its markdown; typing searches. A WIKI_REVISION event reloads what is shown.
 */
public class WikiApp {
    private static final int BG = 0xFF0B111C, CARD = 0xFF121A2A, CARD_HOVER = 0xFF1A263B, BORDER = 0xFF22314A, CYAN = 0xFF38BDF8;
    private static final int HEADER_H = 40, ROW_H = 30;

    private final AppRenderHost host;
    private JsonObject catalog;
    private JsonArray searchResults;
    private JsonObject article;
    private String query = "";
    private boolean searchFocused;
    private boolean loading;
    private String error = "";
    private float scroll, targetScroll;
    private int contentHeight;

    private final Consumer<ItemBackendClient.SocialEvent> realtime = event -> {
        if (event != null && "WIKI_REVISION".equals(event.type)) reload();
    };

    public WikiApp() { this(AppRenderHost.PHONE); }

    public WikiApp(AppRenderHost host) {
        this.host = host == null ? AppRenderHost.PHONE : host;
        PhoneSocialClient.get().addListener(realtime);
    }

    private static boolean en() { return LanguageUtil.isEnglish(); }

    private static String language() { return en() ? "en" : "fr"; }

    private void reload() {
        catalog = null;
        loading = false;
        if (article != null) openArticle(text(article, "slug"));
        if (!query.isBlank() && searchResults != null) search();
    }

    private void loadCatalog() {
        if (loading) return;
        loading = true;
        WikiApi.get().catalog(language(), json -> { catalog = json; loading = false; error = ""; },
                code -> { catalog = new JsonObject(); loading = false; error = code; });
    }

    private void openArticle(String slug) {
        if (slug == null || slug.isBlank()) return;
        WikiApi.get().article(slug, language(), json -> {
            article = json.has("article") && json.get("article").isJsonObject() ? json.getAsJsonObject("article") : json;
            if (!article.has("slug")) article.addProperty("slug", slug);
            targetScroll = scroll = 0; error = "";
        }, code -> error = code);
    }

    private void search() {
        String sent = query.trim();
        if (sent.isEmpty()) { searchResults = null; return; }
        WikiApi.get().search(sent, language(), json -> {
            if (!sent.equals(query.trim())) return;
            searchResults = array(json, "results");
            targetScroll = scroll = 0; error = "";
        }, code -> error = code);
    }

    public void render(class_332 ctx, class_327 tr, int x, int y, int w, int h, double mx, double my, boolean click) {
        if (catalog == null) loadCatalog();
        scroll = class_3532.method_16439(0.25F, scroll, targetScroll);
        ctx.method_25294(x, y, x + w, y + h, BG);
        renderHeader(ctx, tr, x, y, w, mx, my, click);
        int top = y + HEADER_H, bodyH = h - HEADER_H;
        List<Runnable> actions = new ArrayList<>();
        host.pushClip(ctx, x, top, w, bodyH);
        int cy = top + 6 - (int) scroll;
        if (article != null) cy = renderArticle(ctx, tr, x, cy, w, top, top + bodyH);
        else if (searchResults != null) cy = renderRows(ctx, tr, x, cy, w, top, top + bodyH, en() ? "Results" : "Résultats", list(searchResults), mx, my, click, actions);
        else if (loading && catalog == null) { ctx.method_25300(tr, en() ? "Loading…" : "Chargement…", x + w / 2, top + 20, 0xFF94A3B8); }
        else cy = renderCatalog(ctx, tr, x, cy, w, top, top + bodyH, mx, my, click, actions);
        host.popClip(ctx);
        contentHeight = cy + (int) scroll - top;
        targetScroll = class_3532.method_15363(targetScroll, 0, Math.max(0, contentHeight - bodyH + 6));
        if (!error.isBlank()) {
            String message = error.replace('_', ' ');
            int msgW = tr.method_1727(message) + 20, msgX = x + (w - msgW) / 2, msgY = y + h - 22;
            ModernRenderer.drawRoundedRectWithBorder(ctx, msgX, msgY, msgW, 18, 4, 0xF0181116, 0xFFEF4444, 1);
            ctx.method_25300(tr, message, x + w / 2, msgY + 5, 0xFFFF6B6B);
        }
        if (!actions.isEmpty()) actions.get(0).run();
    }

    private void renderHeader(class_332 ctx, class_327 tr, int x, int y, int w, double mx, double my, boolean click) {
        ModernRenderer.drawGlassRect(ctx, x, y, w, HEADER_H, 0, 0xF50D131F);
        ctx.method_25294(x, y + HEADER_H - 1, x + w, y + HEADER_H, 0xFF1C2D44);
        int left = x + 8;
        if (article != null || searchResults != null) {
            boolean hover = inside(mx, my, x + 6, y + 10, 20, 20);
            ModernRenderer.drawRoundedRectWithBorder(ctx, x + 6, y + 10, 20, 20, 5, hover ? CARD_HOVER : CARD, BORDER, 1);
            ctx.method_25300(tr, "‹", x + 16, y + 16, 0xFFFFFFFF);
            if (hover && click) back();
            left = x + 32;
        }
        ctx.method_25303(tr, "§b📖 §f§lWiki", left, y + 15, 0xFFFFFFFF);
        int fieldX = left + 50, fieldW = Math.max(40, x + w - 8 - fieldX);
        boolean hover = inside(mx, my, fieldX, y + 9, fieldW, 22);
        ModernRenderer.drawRoundedRectWithBorder(ctx, fieldX, y + 9, fieldW, 22, 5, CARD, searchFocused ? CYAN : BORDER, 1);
        String shown = query.isEmpty() && !searchFocused ? "§8" + (en() ? "Search…" : "Rechercher…") : query + (searchFocused && System.currentTimeMillis() / 500 % 2 == 0 ? "_" : "");
        ctx.method_25303(tr, tr.method_27523(shown, fieldW - 10), fieldX + 5, y + 16, 0xFFE2E8F0);
        if (click) searchFocused = hover;
    }

    private int renderCatalog(class_332 ctx, class_327 tr, int x, int cy, int w, int top, int bottom, double mx, double my, boolean click, List<Runnable> actions) {
        List<JsonObject> all = new ArrayList<>();
        for (JsonObject category : list(array(catalog, "categories"))) all.addAll(list(array(category, "articles")));
        all.addAll(list(array(catalog, "articles")));
        Set<String> context = LeagueSideMenuScreen.enEpreuve && !LeagueSideMenuScreen.activeArenaId.isBlank()
                ? Set.of(LeagueSideMenuScreen.activeArenaId.toLowerCase(Locale.ROOT)) : Set.of();
        List<JsonObject> recommended = new ArrayList<>();
        for (JsonObject row : all) if (score(row, context) > 0) recommended.add(row);
        recommended.sort(Comparator.comparingInt((JsonObject row) -> score(row, context)).reversed());
        if (!recommended.isEmpty()) cy = renderRows(ctx, tr, x, cy, w, top, bottom, en() ? "Recommended" : "Recommandés", recommended.subList(0, Math.min(3, recommended.size())), mx, my, click, actions);
        for (JsonObject category : list(array(catalog, "categories"))) {
            cy = renderRows(ctx, tr, x, cy, w, top, bottom, text(category, "title"), list(array(category, "articles")), mx, my, click, actions);
        }
        if (!list(array(catalog, "articles")).isEmpty()) cy = renderRows(ctx, tr, x, cy, w, top, bottom, "Articles", list(array(catalog, "articles")), mx, my, click, actions);
        if (all.isEmpty()) { ctx.method_25300(tr, "§7" + (en() ? "No article yet" : "Aucun article pour l’instant"), x + w / 2, cy + 14, 0xFF94A3B8); cy += 30; }
        return cy;
    }

    private static int score(JsonObject row, Set<String> context) {
        List<String> tags = new ArrayList<>();
        for (JsonElement tag : array(row, "tags")) tags.add(tag.getAsString());
        return WikiRecommendations.score(row.has("featured") && row.get("featured").getAsBoolean(), tags, context);
    }

    private int renderRows(class_332 ctx, class_327 tr, int x, int cy, int w, int top, int bottom, String title, List<JsonObject> rows, double mx, double my, boolean click, List<Runnable> actions) {
        if (cy + 12 > top && cy < bottom) ctx.method_25303(tr, "§7§l" + title.toUpperCase(Locale.ROOT), x + 10, cy + 2, 0xFF94A3B8);
        cy += 14;
        for (JsonObject row : rows) {
            boolean hover = inside(mx, my, x + 8, cy, w - 16, ROW_H - 4) && my >= top && my < bottom;
            if (cy + ROW_H > top && cy < bottom) {
                ModernRenderer.drawRoundedRectWithBorder(ctx, x + 8, cy, w - 16, ROW_H - 4, 6, hover ? CARD_HOVER : CARD, hover ? CYAN : BORDER, 1);
                ctx.method_25303(tr, tr.method_27523("§f" + text(row, "title"), w - 32), x + 16, cy + 4, 0xFFFFFFFF);
                ctx.method_25303(tr, tr.method_27523("§7" + text(row, "summary"), w - 32), x + 16, cy + 14, 0xFF94A3B8);
            }
            if (hover && click) actions.add(() -> { searchFocused = false; openArticle(text(row, "slug")); });
            cy += ROW_H;
        }
        return cy + 4;
    }

    /** Same drawing as the structure documents: headings, lists, quotes, code and tables wrapped; images skipped. */
    private int renderArticle(class_332 ctx, class_327 tr, int x, int cy, int w, int top, int bottom) {
        cy = wrapped(ctx, tr, "§f§l" + text(article, "title"), x + 10, cy, w - 20, top, bottom, 0xFFFFFFFF) + 6;
        for (WikiMarkdown.Block block : WikiMarkdown.parse(text(article, "body"))) {
            if (block.type() == WikiMarkdown.Type.IMAGE) continue;
            if (block.type() == WikiMarkdown.Type.RULE) {
                if (cy >= top && cy < bottom) ctx.method_25294(x + 10, cy, x + w - 10, cy + 1, 0xFF38506D);
                cy += 8;
                continue;
            }
            if (block.type() == WikiMarkdown.Type.TABLE) {
                for (List<String> row : block.rows()) cy = wrapped(ctx, tr, "§f" + String.join("  §8| §f", row), x + 10, cy, w - 20, top, bottom, 0xFFE7EDF7);
                cy += 4;
                continue;
            }
            String prefix = switch (block.type()) {
                case BULLET -> "§b• §f";
                case NUMBERED -> "§d› §f";
                case QUOTE -> "§7▌ §f";
                case CODE -> "§7§o";
                default -> "§f";
            };
            int color = block.type() == WikiMarkdown.Type.HEADING ? 0xFF6DC7FF : 0xFFE7EDF7;
            cy = wrapped(ctx, tr, prefix + WikiMarkdown.inline(block.text()), x + 10, cy, w - 20, top, bottom, color);
            cy += block.type() == WikiMarkdown.Type.HEADING ? 6 : 3;
        }
        return cy;
    }

    private static int wrapped(class_332 ctx, class_327 tr, String value, int x, int y, int w, int top, int bottom, int color) {
        for (class_5481 line : tr.method_1728(class_2561.method_43470(value), Math.max(20, w))) {
            if (y >= top && y < bottom) ctx.method_51430(tr, line, x, y, color, false);
            y += 10;
        }
        return y;
    }

    /** Back one level: article, then search, then the catalog itself. */
    private boolean back() {
        if (article != null) { article = null; targetScroll = scroll = 0; return true; }
        if (searchResults != null || !query.isEmpty() || searchFocused) { searchResults = null; query = ""; searchFocused = false; targetScroll = scroll = 0; return true; }
        return false;
    }

    /** Closing first steps back out of an open article or search. */
    public boolean canClose() { return !back(); }

    public boolean mouseScrolled(double amount) {
        targetScroll = Math.max(0, targetScroll - (float) amount * 30F);
        return true;
    }

    public float getScrollOffset() { return targetScroll; }

    public void setScrollOffset(float offset) { targetScroll = Math.max(0, offset); }

    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!searchFocused) return false;
        if (keyCode == 259) { if (!query.isEmpty()) query = query.substring(0, query.length() - 1); return true; }
        if (keyCode == 257 || keyCode == 335) { article = null; search(); return true; }
        return false;
    }

    public boolean charTyped(char chr, int modifiers) {
        if (!searchFocused || chr < 32 || query.length() >= 64) return false;
        query += chr;
        return true;
    }

    public void dispose() { PhoneSocialClient.get().removeListener(realtime); }

    private static boolean inside(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx <= x + w && my >= y && my <= y + h;
    }

    private static JsonArray array(JsonObject object, String key) {
        return object != null && object.has(key) && object.get(key).isJsonArray() ? object.getAsJsonArray(key) : new JsonArray();
    }

    private static List<JsonObject> list(JsonArray array) {
        List<JsonObject> out = new ArrayList<>();
        if (array != null) for (JsonElement element : array) if (element.isJsonObject()) out.add(element.getAsJsonObject());
        return out;
    }

    private static String text(JsonObject object, String key) {
        return object != null && object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : "";
    }
}
