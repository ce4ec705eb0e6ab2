/*
 * Draws a tabbed welcome dashboard with a home view and three category views (Ligue Onyx, Pokévent
 * UHC, Werewolf), each split into info, announcements/events and changelog sub-tabs, plus a modal
 * detail popup drawn over everything. Every render pass rebuilds the announcement list from
 * LeagueData events whose id starts with "ann_", filters "evt_" events and changelog entries by
 * tag or category, and stores the maximum scroll offsets that the wheel handler clamps against.
 * The click handler repeats the same layout arithmetic and filtering to map a click to a row, then
 * fills popupTitle, popupText and popupImage. A non-null popupTitle switches rendering, scrolling
 * and clicking into popup mode. Setup places the buttons and, on an official connection, starts
 * asynchronous event and changelog fetches; removal hands off once to the resource-pack activator.
 */
package net.velneza.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.velneza.client.phone.PhoneDataManager;
import net.velneza.client.phone.PhoneState;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.client.resource.VelneZaResourcePackActivator;
import net.velneza.client.session.OfficialServerPolicy;
import net.velneza.data.LeagueData;
import net.velneza.data.LeagueEvent;
import net.velneza.network.BackendSync;
import net.velneza.network.GoogleSheetsSync;
import net.velneza.sound.ModSounds;
import net.velneza.util.DisplayTimeZone;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_1109;
import net.minecraft.class_1144;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * Client-only screen; all state lives per instance except lastWelcomeFetch, and the render, wheel
 * and click handlers each recompute the panel corner from the same formula so their rectangles
 * agree.
 */
@Environment(EnvType.CLIENT)
public class OnyxLeagueWelcomeScreen extends class_437 {

    /**
     * Fallback banners used by the info sub-tab and by popups whose event has no texture of its
     * own; which one is picked depends on selectedTab or on keyword matches in tags, categories or
     * text.
     */
    private static final class_2960 BANNER_GUIDE = class_2960.method_60655("velneza", "textures/blocks/banner_guide_accueil.png");
    private static final class_2960 BANNER_PKV = class_2960.method_60655("velneza", "textures/blocks/banner_pkv_accueil.png");
    private static final class_2960 BANNER_WW = class_2960.method_60655("velneza", "textures/blocks/banner_ww_accueil.png");

    /**
     * Static, so the 15 second fetch throttle timestamp is shared by every instance of this
     * screen, while the changelogs list belongs to each instance.
     */
    private static long lastWelcomeFetch = 0;

    /**
     * Fixed panel size in GUI pixels; every hit box and draw position is an offset from the
     * centred corner (px, py), so render, wheel and click code must be changed together. The popup
     * reuses the same size and position, so it exactly covers the panel.
     */
    private static final int PANEL_W = 410;
    private static final int PANEL_H = 245;

    /**
     * Checkbox state, seeded from the saved PhoneState in the constructor and written back with
     * saveAsync on each toggle.
     */
    private boolean hideWelcome = false;

    // Dynamic Changelogs
    private List<BackendSync.ChangelogEntry> changelogs = new ArrayList<>();

    // Announcements
    private List<Announcement> announcements = new ArrayList<>();

    // Selected Tab:
    // 0 = Accueil
    // 1 = Ligue Onyx
    // 2 = Pokévent UHC
    // 3 = Werewolf
    private int selectedTab = 0;
    // Sub-tab: 0 = Infos, 1 = Annonces/Events, 2 = Changelog (only for lateral categories)
    private int selectedSubTab = 0;

    // Scroll variables
    private double scrollInfo = 0.0;
    /**
     * Each scroll offset is paired with a maximum that render recomputes every frame as content
     * height minus visible height, floored at 0. The wheel handler clamps offsets against the
     * value from the last frame, so offsets stay in range only after a render has run.
     */
    private double maxScrollInfo = 0.0;

    /**
     * Announcement and event offsets are kept apart because sub-tab 1 shows both lists side by
     * side and the wheel chooses one by mouse x.
     */
    private double scrollAnnounces = 0.0;
    private double maxScrollAnnounces = 0.0;

    private double scrollEvents = 0.0;
    private double maxScrollEvents = 0.0;

    private double scrollChangelog = 0.0;
    private double maxScrollChangelog = 0.0;

    // Accueil Scroll variables
    private double scrollHomeAnnounces = 0.0;
    /**
     * Home-view offsets are separate from category offsets; card and sub-tab clicks reset only the
     * category ones, and the back button additionally resets the welcome-text offset.
     */
    private double maxScrollHomeAnnounces = 0.0;

    private double scrollHomeEvents = 0.0;
    private double maxScrollHomeEvents = 0.0;

    private double scrollHomeChangelog = 0.0;
    private double maxScrollHomeChangelog = 0.0;

    private double scrollHomeWelcome = 0.0;
    private double maxScrollHomeWelcome = 0.0;

    // Popup de détails (Title, Desc, Texture)
    private String popupTitle = null;
    /**
     * Popup mode is keyed on popupTitle alone: while it is non-null, render draws the overlay, the
     * wheel moves only scrollPopup and clicks other than on the close cross are swallowed. A null
     * popupText gives no lines, because wrapMarkdownText returns an empty list for it.
     */
    private String popupText = null;
    private class_2960 popupImage = null;

    // Popup scroll support
    private double scrollPopup = 0.0;
    /**
     * Recomputed in render from the wrapped popup text, so it is 0 until the first frame with the
     * popup open.
     */
    private double maxScrollPopup = 0.0;

    // WelcomeButton extends class_4185 for ModernRenderer styling
    private OnyxLeagueWelcomeScreen.WelcomeButton closeBtn;
    /**
     * Visibility of the warp and back buttons is rewritten by render on every frame, so setting it
     * elsewhere has no lasting effect.
     */
    private OnyxLeagueWelcomeScreen.WelcomeButton warpSchoolBtn;
    private OnyxLeagueWelcomeScreen.WelcomeButton warpOnyxBtn;
    private OnyxLeagueWelcomeScreen.WelcomeButton backBtn;

    /**
     * Makes the resource-pack hand-off in method_25432 run at most once per instance, even if that
     * method is called again.
     */
    private boolean resourcePackCheckTriggered = false;

    /**
     * Reads hideWelcomeScreen from the PhoneDataManager state when the screen is built, so the
     * checkbox starts from the saved preference.
     */
    public OnyxLeagueWelcomeScreen() {
        super(class_2561.method_43470("Accueil Cobblemon Academy"));
        this.hideWelcome = PhoneDataManager.getState().hideWelcomeScreen;

        // Annonces par défaut
        announcements.add(new Announcement("Mise à jour v3.1",
                "Cobblemon Academy v3.1 est en ligne ! Découvrez les nouveaux spawns de boss légendaires, la correction des arènes de combat et l'optimisation des performances du serveur.", "🔔", null));
        announcements.add(new Announcement("Nouveau Code Promo",
                "Utilisez le code promo 'COBBLEMON2026' en jeu pour obtenir un pack de bienvenue exclusif contenant 5 Ultra Balls et 1 Clé de Caisse Commémorative.", "🔑", null));
        announcements.add(new Announcement("Maintenance Serveur",
                "Une maintenance hebdomadaire aura lieu ce mardi de 4h à 5h CET pour la mise à niveau du matériel serveur. Merci de votre patience.", "📦", null));
        announcements.add(new Announcement("Guide des Nouveaux Cobblemon",
                "Le guide officiel est disponible ! Apprenez comment capturer les formes régionales exclusives du mod et optimiser l'entraînement de vos créatures.", "📖", null));
    }

    @Override
    protected void method_25426() {
        // Centres the panel: with field_22789 = 480, px = (480 - 410) / 2 = 35; integer division
        // drops the half pixel when the leftover is odd.
        int px = (this.field_22789 - PANEL_W) / 2;
        int py = (this.field_22790 - PANEL_H) / 2;

        boolean isEn = LanguageUtil.isEnglish();

        // Boutons de warp (texte à l'échelle 0.82f)
        String warpSchoolText = isEn ? "Go to Pokéschool" : "Aller à la Pokéschool";
        // Placed 135 px right of the panel edge and 45 px above its bottom. The action passes the
        // command text through field_3944 only when field_1724 is non-null and then closes the
        // screen, so without a player the click does nothing.
        this.warpSchoolBtn = new OnyxLeagueWelcomeScreen.WelcomeButton(px + 135, py + PANEL_H - 45, 130, 16, class_2561.method_43470(warpSchoolText), 0.82f, btn -> {
            if (this.field_22787.field_1724 != null) {
                this.field_22787.field_1724.field_3944.method_45730("warp onyxschool");
                this.method_25419();
            }
        });
        // Registered once here; render only flips its field_22764 flag, which WelcomeButton's draw
        // checks before drawing.
        this.method_37063(this.warpSchoolBtn);

        String warpOnyxText = isEn ? "Go to Onyx League" : "Aller à la Ligue Onyx";
        this.warpOnyxBtn = new OnyxLeagueWelcomeScreen.WelcomeButton(px + 270, py + PANEL_H - 45, 125, 16, class_2561.method_43470(warpOnyxText), 0.82f, btn -> {
            if (this.field_22787.field_1724 != null) {
                this.field_22787.field_1724.field_3944.method_45730("warp ligueonyx");
                this.method_25419();
            }
        });
        this.method_37063(this.warpOnyxBtn);

        // Bouton Retour
        String backText = isEn ? "◀ Retour" : "◀ Retour";
        // Returns to the home view: tab and sub-tab go to 0, the four category offsets and the
        // welcome offset are zeroed, and nulling popupTitle closes any popup. popupText and
        // popupImage stay as they were until the next popup overwrites them.
        this.backBtn = new OnyxLeagueWelcomeScreen.WelcomeButton(px + PANEL_W - 75, py + 12, 60, 14, class_2561.method_43470(backText), btn -> {
            this.selectedTab = 0;
            this.selectedSubTab = 0;
            this.scrollInfo = 0;
            this.scrollAnnounces = 0;
            this.scrollEvents = 0;
            this.scrollChangelog = 0;
            this.scrollHomeWelcome = 0;
            this.popupTitle = null;
        });
        this.method_37063(this.backBtn);

        // Fermer la fenêtre
        String closeText = isEn ? "Fermer" : "Fermer";
        // Sits in the footer row, 65 px in from the right edge, beside the checkbox.
        this.closeBtn = new OnyxLeagueWelcomeScreen.WelcomeButton(px + PANEL_W - 65, py + PANEL_H - 20, 50, 14, class_2561.method_43470(closeText), btn -> this.method_25419());
        this.method_37063(this.closeBtn);

        // Synchronisation des events et changelogs, seulement sur le serveur officiel (au plus toutes les 15 s)
        if (isCobblemonAcademy()) {
            long now = System.currentTimeMillis();
            if (now - lastWelcomeFetch > 15000 || this.changelogs.isEmpty()) {
                lastWelcomeFetch = now;
                // The event results are not kept here; render and click code read events from
                // LeagueData on every call, so new data shows up once the fetch has filled it.
                GoogleSheetsSync.fetchEventsAsync(this.field_22787, null);
                // The callback replaces the list reference as a whole; until it runs, each
                // changelog panel shows its empty-state text.
                BackendSync.fetchChangelogsAsync(list -> this.changelogs = list);
            }
        }
    }

    /**
     * Static so callers outside this screen can ask about the connection; it delegates to
     * OfficialServerPolicy with the class_310 instance from method_1551.
     */
    public static boolean isCobblemonAcademy() {
        class_310 mc = class_310.method_1551();
        return OfficialServerPolicy.isOfficialConnection(mc);
    }

    /**
     * Calls the parent first, then triggers VelneZaResourcePackActivator.onWelcomeFlowFinished
     * once, and only when field_22787 is set.
     */
    @Override
    public void method_25432() {
        super.method_25432();
        if (!resourcePackCheckTriggered && this.field_22787 != null) {
            resourcePackCheckTriggered = true;
            VelneZaResourcePackActivator.onWelcomeFlowFinished(this.field_22787);
        }
    }

    // Text wrapping helper for paragraphs and lines
    private List<String> wrapText(String text, int width) {
        // Greedy word wrap: the text is split on newlines into paragraphs and on single spaces
        // into words, and each word is appended while the measured width of the trial line stays
        // within width. An empty paragraph becomes an empty line, so blank lines are kept. A word
        // wider than width is never broken and gets its own overlong line; when that happens to a
        // paragraph's first word, an empty line is added before it. Example: width 50, words 20 px
        // each and a 4 px space give "a b" (44) and then "c".
        List<String> lines = new ArrayList<>();
        if (text == null || text.isEmpty()) return lines;

        String[] paragraphs = text.split("\n");
        for (String paragraph : paragraphs) {
            if (paragraph.isEmpty()) {
                lines.add("");
                continue;
            }
            String[] words = paragraph.split(" ");
            StringBuilder currentLine = new StringBuilder();
            for (String word : words) {
                String test = currentLine.length() == 0 ? word : currentLine + " " + word;
                if (this.field_22793.method_1727(test) <= width) {
                    currentLine.append(currentLine.length() == 0 ? word : " " + word);
                } else {
                    lines.add(currentLine.toString());
                    currentLine = new StringBuilder(word);
                }
            }
            if (currentLine.length() > 0) {
                lines.add(currentLine.toString());
            }
        }
        return lines;
    }

    // Remove line breaks and emoji variation selectors
    private String sanitizeText(String text) {
        // Used for one-line titles, versions and dates: CR and LF are removed outright, which
        // joins lines without a space, the two emoji selectors are dropped and the result is
        // trimmed. Null becomes "", so callers can measure and draw the result directly.
        if (text == null) return "";
        return text.replace("\r", "")
                .replace("\n", "")
                .replace("\uFE0F", "") // Variation selector emoji
                .replace("\uFE0E", "") // Text presentation selector
                .trim();
    }

    private String cleanMarkdown(String text) {
        if (text == null) return "";
        // Flattens markdown for the one-line preview in sub-tab 1. Newlines become spaces first,
        // so the heading pattern can only strip a run of '#' at the very start; after that, stars
        // and backticks are removed and [text](target) keeps only text. Example: "**Hi** see
        // [guide](u)" becomes "Hi see guide".
        String clean = text.replace("\r", " ")
                .replace("\n", " ")
                .replace("\uFE0F", "")
                .replace("\uFE0E", "");

        clean = clean.replaceAll("(?m)^#+\\s*", "");
        clean = clean.replace("**", "");
        clean = clean.replace("*", "");
        clean = clean.replace("`", "");
        clean = clean.replaceAll("\\[([^\\]]+)\\]\\([^\\)]+\\)", "$1");
        return clean.trim();
    }

    /**
     * Draws a single line inside width. Text that fits is drawn as is; longer text pans on a 6000
     * ms wall-clock cycle: it holds at the start for the first 20%, eases to maxOffset over the
     * middle 60%, holds at the end for the last 20%, then jumps back. Example: 40 px of overflow
     * at 3000 ms gives phase 0.5, t 0.5, smooth 0.5 and offset 20.
     */
    private void drawScrollingText(class_332 ctx, String text, int x, int y, int width, int color) {
        int textWidth = this.field_22793.method_1727(text);
        if (textWidth <= width) {
            ctx.method_51433(this.field_22793, text, x, y, color, false);
        } else {
            int maxOffset = textWidth - width;
            double time = (double) (System.currentTimeMillis() % 6000);
            double phase = time / 6000.0;
            int offset;
            if (phase < 0.2) {
                offset = 0;
            } else if (phase > 0.8) {
                offset = maxOffset;
            } else {
                double t = (phase - 0.2) / 0.6;
                // Smoothstep (3t² - 2t³) makes the pan start and stop at zero speed instead of
                // moving at a constant rate.
                double smooth = t * t * (3.0 - 2.0 * t);
                offset = (int) (smooth * (double) maxOffset);
            }
            // The method_44379 rectangle spans the visible window from x to x + width and y - 2 to
            // y + 12, and the text is shifted left by offset inside it; method_44380 follows right
            // after, as every method_44379 in this class is matched on the same path.
            ctx.method_44379(x, y - 2, x + width, y + 12);
            ctx.method_51433(this.field_22793, text, x - offset, y, color, false);
            ctx.method_44380();
        }
    }

    /**
     * Formats each raw line with formatMarkdownLine and then word-wraps it. Splitting with limit
     * -1 keeps trailing empty strings, so text ending in "\n\n" keeps its blank rows. The popup
     * relies on this for multi-line descriptions and for the Date, staff, tag and status lines the
     * click handler appends.
     */
    private List<String> wrapMarkdownText(String text, int width) {
        List<String> wrapped = new ArrayList<>();
        if (text == null || text.isEmpty()) return wrapped;

        String[] rawLines = text.split("\n", -1);
        for (String raw : rawLines) {
            String formatted = formatMarkdownLine(raw);
            if (formatted.isEmpty()) {
                wrapped.add("");
                continue;
            }
            wrapped.addAll(this.wrapText(formatted, width));
        }
        return wrapped;
    }

    /**
     * Turns one markdown line into § formatting codes. Headings return early with only the marker
     * removed, so inline markup inside a heading is left as typed; "# " and "## " both get §6§l
     * and "### " gets §b§l. Detection uses the trimmed line, while inline rewriting works on the
     * untrimmed one, so leading spaces stay on ordinary lines.
     */
    private String formatMarkdownLine(String line) {
        if (line == null) return "";
        String trimmed = line.trim();

        // Titles
        if (trimmed.startsWith("# ")) {
            return "§6§l" + trimmed.substring(2);
        } else if (trimmed.startsWith("## ")) {
            return "§6§l" + trimmed.substring(3);
        } else if (trimmed.startsWith("### ")) {
            return "§b§l" + trimmed.substring(4);
        }

        String formatted = line;

        // Bold / Gras (**text** -> §e§ltext§r)
        while (formatted.contains("**")) {
            int first = formatted.indexOf("**");
            int second = formatted.indexOf("**", first + 2);
            if (second == -1) break;
            formatted = formatted.substring(0, first) + "§e§l" + formatted.substring(first + 2, second) + "§r" + getLineColorPrefix(formatted, first) + formatted.substring(second + 2);
        }

        // Inline code (`text` -> §7§otext§r)
        while (formatted.contains("`")) {
            // The same scheme as bold, with §7§o for inline code; each pass removes two backticks,
            // so the loop ends, and a lone backtick stops it and stays as typed.
            int first = formatted.indexOf("`");
            int second = formatted.indexOf("`", first + 1);
            if (second == -1) break;
            formatted = formatted.substring(0, first) + "§7§o" + formatted.substring(first + 1, second) + "§r" + getLineColorPrefix(formatted, first) + formatted.substring(second + 1);
        }

        // Hyperlinks / Liens Web ([Texte](URL) -> §b§nTexte§r)
        while (formatted.contains("[") && formatted.contains("](")) {
            // Always works on the first '[' in the line: if no "](" follows it, or no ')' follows
            // that, the loop stops and that bracket and any later ones stay as typed. Otherwise
            // the target is dropped and the label gets §b§n. Example: "see [guide](u) now" becomes
            // "see §b§nguide§r§f now".
            int first = formatted.indexOf("[");
            int closeBracket = formatted.indexOf("](", first + 1);
            int closeParen = formatted.indexOf(")", closeBracket + 2);
            if (closeBracket == -1 || closeParen == -1) break;
            String linkText = formatted.substring(first + 1, closeBracket);
            formatted = formatted.substring(0, first) + "§b§n" + linkText + "§r" + getLineColorPrefix(formatted, first) + formatted.substring(closeParen + 1);
        }

        // List Bullets (- Item or * Item -> • Item)
        if (trimmed.startsWith("- ")) {
            // "- " or "* " at the start of the trimmed line becomes an indented grey bullet with
            // white text. The cut is taken after the first occurrence of the marker in formatted,
            // which is the leading one because the trimmed line begins with it.
            formatted = "  §7• §f" + formatted.substring(formatted.indexOf("- ") + 2);
        } else if (trimmed.startsWith("* ")) {
            formatted = "  §7• §f" + formatted.substring(formatted.indexOf("* ") + 2);
        }

        return formatted;
    }

    // Helper to maintain line-specific coloring after escape codes
    private String getLineColorPrefix(String text, int index) {
        // Simple heuristic: search backwards for the last occurrence of §x
        for (int i = index - 2; i >= 0; i--) {
            // Scans backwards from two characters before index and returns § plus the next
            // character at the first § found, falling back to §f. Only the nearest code is
            // returned, so after "§6§l" it gives "§l". Example: for "§6Hi **x**" with index 5, the
            // scan checks 3, 2 and 1 and stops at 0, giving "§6".
            if (text.charAt(i) == '§' && i + 1 < text.length()) {
                char code = text.charAt(i + 1);
                return "§" + code;
            }
        }
        return "§f"; // Default white
    }

    /**
     * Returns the first loaded event texture. Tab 2 prefers events whose tag contains "uhc" and
     * tab 3 those containing "werewolf", both case-insensitive; other tabs use an empty tag, which
     * lets every event through the first loop. If no preferred event has a texture, the second
     * loop accepts any event, and null means no event list or no texture.
     */
    private class_2960 getEventTextureForTab(int tab) {
        List<LeagueEvent> list = LeagueData.getInstance().getEvents();
        if (list == null || list.isEmpty()) return null;
        String targetTag = tab == 2 ? "UHC" : (tab == 3 ? "Werewolf" : "");
        for (LeagueEvent ev : list) {
            if (!targetTag.isEmpty() && (ev.getTag() == null || !ev.getTag().toLowerCase().contains(targetTag.toLowerCase()))) {
                continue;
            }
            class_2960 tex = LeagueData.getInstance().getEventTexture(ev.getId());
            if (tex != null) return tex;
        }
        for (LeagueEvent ev : list) {
            class_2960 tex = LeagueData.getInstance().getEventTexture(ev.getId());
            if (tex != null) return tex;
        }
        return null;
    }

    /**
     * Common box style: the gradient is inset by 1 px so the outline from method_49601 stays
     * visible, then a 1 px translucent strip is laid inside the top edge and another inside the
     * bottom edge.
     */
    private void drawGlossyRect(class_332 ctx, int x, int y, int w, int h, int topCol, int bottomCol, int borderCol) {
        ModernRenderer.drawVerticalGradient(ctx, x + 1, y + 1, w - 2, h - 2, topCol, bottomCol);
        ctx.method_49601(x, y, w, h, borderCol);
        ctx.method_25294(x + 1, y + 1, x + w - 1, y + 2, 0x30FFFFFF); // subtle top glow
        ctx.method_25294(x + 1, y + h - 2, x + w - 1, y + h - 1, 0x30000000); // subtle bottom shadow
    }

    /**
     * While a popup is open, only scrollPopup moves; otherwise the target list is chosen from the
     * mouse position using the rectangles render draws. Offsets move by verticalAmount times a
     * step (10 for the popup, 12 for lists, 8 for the welcome text) and are clamped to [0, max],
     * so a positive amount moves content back toward its start. Always returns true, even over
     * empty space.
     */
    @Override
    public boolean method_25401(double mx, double my, double horizontalAmount, double verticalAmount) {
        int px = (this.field_22789 - PANEL_W) / 2;
        int py = (this.field_22790 - PANEL_H) / 2;

        // Si la popup est affichée, scroller dans la popup
        if (this.popupTitle != null) {
            this.scrollPopup -= verticalAmount * 10.0;
            if (this.scrollPopup < 0) this.scrollPopup = 0;
            if (this.scrollPopup > this.maxScrollPopup) this.scrollPopup = this.maxScrollPopup;
            return true;
        }

        if (this.selectedTab != 0) {
            int contentY = py + 112;
            int contentH = 96;
            // Category views react only inside the content band from py + 112 to py + 208. In
            // sub-tab 1 the split at px + 205 falls between the announcement column (ending at px
            // + 200) and the event column (starting at px + 210).
            if (my >= contentY && my <= contentY + contentH) {
                if (this.selectedSubTab == 1) {
                    int midX = px + 205;
                    if (mx < midX) {
                        this.scrollAnnounces -= verticalAmount * 12.0;
                        if (this.scrollAnnounces < 0) this.scrollAnnounces = 0;
                        if (this.scrollAnnounces > this.maxScrollAnnounces) this.scrollAnnounces = this.maxScrollAnnounces;
                    } else {
                        this.scrollEvents -= verticalAmount * 12.0;
                        if (this.scrollEvents < 0) this.scrollEvents = 0;
                        if (this.scrollEvents > this.maxScrollEvents) this.scrollEvents = this.maxScrollEvents;
                    }
                } else if (this.selectedSubTab == 2) {
                    this.scrollChangelog -= verticalAmount * 12.0;
                    if (this.scrollChangelog < 0) this.scrollChangelog = 0;
                    if (this.scrollChangelog > this.maxScrollChangelog) this.scrollChangelog = this.maxScrollChangelog;
                } else {
                    this.scrollInfo -= verticalAmount * 12.0;
                    if (this.scrollInfo < 0) this.scrollInfo = 0;
                    if (this.scrollInfo > this.maxScrollInfo) this.scrollInfo = this.maxScrollInfo;
                }
            }
        } else {
            // Accueil tab : Détection Hover des listes
            int contentYHome = py + 92;
            // These values mirror the home layout in render: the welcome box is 40 high from py +
            // 92, the bottom lists start 6 px lower at py + 138 and are 125 - 40 - 6 = 79 high,
            // and the changelog column covers the full 125.
            int totalH = 125;
            int welcomeH = 40;
            int botY = contentYHome + welcomeH + 6;
            int botH = totalH - welcomeH - 6;

            // Welcome Scroll
            if (mx >= px + 15 && mx <= px + 265 && my >= contentYHome && my <= contentYHome + welcomeH) {
                this.scrollHomeWelcome -= verticalAmount * 8.0;
                if (this.scrollHomeWelcome < 0) this.scrollHomeWelcome = 0;
                if (this.scrollHomeWelcome > this.maxScrollHomeWelcome) this.scrollHomeWelcome = this.maxScrollHomeWelcome;
            } else if (mx >= px + 15 && mx <= px + 137 && my >= botY && my <= botY + botH) {
                this.scrollHomeAnnounces -= verticalAmount * 12.0;
                if (this.scrollHomeAnnounces < 0) this.scrollHomeAnnounces = 0;
                if (this.scrollHomeAnnounces > this.maxScrollHomeAnnounces) this.scrollHomeAnnounces = this.maxScrollHomeAnnounces;
            } else if (mx >= px + 143 && mx <= px + 265 && my >= botY && my <= botY + botH) {
                this.scrollHomeEvents -= verticalAmount * 12.0;
                if (this.scrollHomeEvents < 0) this.scrollHomeEvents = 0;
                if (this.scrollHomeEvents > this.maxScrollHomeEvents) this.scrollHomeEvents = this.maxScrollHomeEvents;
            } else if (mx >= px + 275 && mx <= px + 395 && my >= contentYHome && my <= contentYHome + totalH) {
                this.scrollHomeChangelog -= verticalAmount * 12.0;
                if (this.scrollHomeChangelog < 0) this.scrollHomeChangelog = 0;
                if (this.scrollHomeChangelog > this.maxScrollHomeChangelog) this.scrollHomeChangelog = this.maxScrollHomeChangelog;
            }
        }
        return true;
    }

    /**
     * Called at the start of every render, so the list always reflects LeagueData and selectedTab
     * for the frame being drawn and for the click that follows it. Only ids starting with "ann_"
     * are taken; a null or empty event list leaves the list empty.
     */
    private void rebuildAnnouncementsList() {
        this.announcements.clear();
        List<LeagueEvent> dbEvents = LeagueData.getInstance().getEvents();
        if (dbEvents == null || dbEvents.isEmpty()) return;

        for (LeagueEvent ev : dbEvents) {
            String tag = ev.getTag() != null ? ev.getTag().trim() : "";
            boolean isAnn = ev.getId() != null && ev.getId().startsWith("ann_");
            if (isAnn) {
                String icon = "🔔";
                // The icon comes from substring checks on the lower-cased tag, with league
                // keywords tested first, then pokevent/uhc/pkv, then werewolf/wolf/loup/ww, and a
                // bell by default. Because these are substring checks, "lg" or "ww" anywhere in
                // the tag counts.
                if (tag.toLowerCase().contains("ligue") || tag.toLowerCase().contains("onyx") || tag.toLowerCase().contains("lg") || tag.toLowerCase().contains("league")) {
                    icon = "🏆";
                } else if (tag.toLowerCase().contains("pokevent") || tag.toLowerCase().contains("uhc") || tag.toLowerCase().contains("pkv")) {
                    icon = "⚔";
                } else if (tag.toLowerCase().contains("werewolf") || tag.toLowerCase().contains("wolf") || tag.toLowerCase().contains("loup") || tag.toLowerCase().contains("ww")) {
                    icon = "🐺";
                }
                Announcement ann = new Announcement(ev.getTitle(), ev.getDescription(), icon, ev.getId());

                // General announcements always show; tagged ones only in the matching category
                boolean hasLigue = tag.toLowerCase().contains("ligue") || tag.toLowerCase().contains("onyx") || tag.toLowerCase().contains("lg") || tag.toLowerCase().contains("league");
                boolean hasPokevent = tag.toLowerCase().contains("pokevent") || tag.toLowerCase().contains("uhc") || tag.toLowerCase().contains("pkv");
                boolean hasWerewolf = tag.toLowerCase().contains("werewolf") || tag.toLowerCase().contains("wolf") || tag.toLowerCase().contains("loup") || tag.toLowerCase().contains("ww");
                boolean hasGeneral = tag.toLowerCase().contains("general") || tag.toLowerCase().contains("général") || (!hasLigue && !hasPokevent && !hasWerewolf);

                // General means the tag contains general or général, or matches no category
                // keyword (an empty tag included); general entries appear on every tab, including
                // home. Tagged ones appear only on their matching category tab, so the home tab
                // shows general entries only. Example: tag "UHC" shows on tab 2 only, while an
                // empty tag shows everywhere.
                if (hasGeneral) {
                    this.announcements.add(ann);
                } else if (this.selectedTab == 1 && hasLigue) {
                    this.announcements.add(ann);
                } else if (this.selectedTab == 2 && hasPokevent) {
                    this.announcements.add(ann);
                } else if (this.selectedTab == 3 && hasWerewolf) {
                    this.announcements.add(ann);
                }
            }
        }
    }

    /**
     * Render fills the whole screen with its own translucent colour first, and that takes the
     * place of any backdrop here.
     */
    @Override
    public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {
        // Vanilla background intentionally not drawn
    }

    /**
     * Drawing order: dim, panel, header, category cards, sub-tabs, the active content view, footer
     * checkbox, then super, and the popup overlay last so it covers everything, including the
     * buttons. This method also refreshes the announcement list and every maximum scroll field,
     * which the wheel and click handlers read afterwards.
     */
    @Override
    public void method_25394(class_332 ctx, int mx, int my, float delta) {
        // Rebuilt before anything is drawn so both home and category lists use the current tab's
        // filter; click handling then indexes into this same list.
        rebuildAnnouncementsList();

        // Dim background
        ctx.method_25294(0, 0, this.field_22789, this.field_22790, 1879377157);

        int px = (this.field_22789 - PANEL_W) / 2;
        int py = (this.field_22790 - PANEL_H) / 2;

        PhoneDataManager.getState();
        // Both warp buttons show only on tab 1 with the Infos sub-tab and no popup; the back
        // button shows on any category tab without a popup. WelcomeButton's draw returns early
        // when field_22764 is false.
        boolean isUhcTab = this.selectedTab == 1 && this.selectedSubTab == 0 && this.popupTitle == null;
        this.warpSchoolBtn.field_22764 = isUhcTab;
        this.warpOnyxBtn.field_22764 = isUhcTab;
        this.backBtn.field_22764 = this.selectedTab != 0 && this.popupTitle == null;

        // Background panel with double border
        ctx.method_25294(px, py, px + PANEL_W, py + PANEL_H, -669509089);
        // Two nested 1 px outlines, the inner one 1 px inside the outer, give the panel its double
        // border.
        ctx.method_49601(px, py, PANEL_W, PANEL_H, -12960444);
        ctx.method_49601(px + 1, py + 1, PANEL_W - 2, PANEL_H - 2, -15724011);

        boolean isEn = LanguageUtil.isEnglish();

        // Header Title & Subtitle
        if (this.popupTitle == null) {
            // Reads the friendly version string of the "velneza" mod container from Fabric Loader,
            // or "1.0.0" when no such container is present; the header is drawn only when no popup
            // is open.
            String versionStr = FabricLoader.getInstance().getModContainer("velneza")
                    .map(m -> m.getMetadata().getVersion().getFriendlyString())
                    .orElse("1.0.0");
            String title = "LEAGUE-WAY : ALPHA (v" + versionStr + ")";
            ctx.method_51433(this.field_22793, title, px + 15, py + 12, -2564636, true);
            String subtitle = isEn ? "Dashboard & Events Center" : "Dashboard d'Accueil & Événements";
            ctx.method_51433(this.field_22793, subtitle, px + 15, py + 22, -7433056, false);

            // Separator line for header
            ctx.method_25294(px + 15, py + 34, px + PANEL_W - 15, py + 35, -14013132);
        }

        // Main 3 Category Cards
        int cardW = 114;
        // Card geometry is repeated in the click handler: three 114 x 48 cards at px + 15, px +
        // 143 and px + 271 (a 128 px step with 14 px gaps), with their top at py + 38. Card i
        // stands for selectedTab i + 1.
        int cardH = 48;
        int cardY = py + 38;
        String[] cardTitles = { isEn ? "Ligue Onyx" : "Ligue Onyx", isEn ? "Pokévent UHC" : "Pokévent UHC", isEn ? "Loup-Garou" : "Loup-Garou" };
        String[] cardIcons = { "🏆", "⚔", "🐺" };

        for (int i = 0; i < 3; i++) {
            int cx = px + 15 + i * 128;
            boolean hovered = mx >= cx && mx <= cx + cardW && my >= cardY && my <= cardY + cardH;

            // Card colors: selected, hovered or idle
            int topBg = this.selectedTab == i + 1 ? -13276246 : (hovered ? -11907500 : -13684168);
            // Colour priority is selected, then hovered, then idle; the same three colour sets are
            // reused for sub-tabs and list rows.
            int botBg = this.selectedTab == i + 1 ? -15057299 : (hovered ? -14078926 : -14802651);
            int border = this.selectedTab == i + 1 ? -10114059 : (hovered ? -10525588 : -15592425);

            drawGlossyRect(ctx, cx, cardY, cardW, cardH, topBg, botBg, border);

            // Draw icon & title horizontally centered
            ctx.method_51433(this.field_22793, cardIcons[i], cx + (cardW - this.field_22793.method_1727(cardIcons[i])) / 2, cardY + 8, -1, false);
            int titleCol = this.selectedTab == i + 1 ? -22016 : -1;
            // Text is centred with cx + (cardW - width) / 2; for example, a 60 px title in a 114
            // px card starts 27 px in.
            ctx.method_51433(this.field_22793, cardTitles[i], cx + (cardW - this.field_22793.method_1727(cardTitles[i])) / 2, cardY + 19, titleCol, false);

            // Click prompt
            String clickText = hovered ? (isEn ? "Voir détails" : "Voir détails") : (isEn ? "Voir détails" : "Voir détails");
            ctx.method_51433(this.field_22793, clickText, cx + (cardW - this.field_22793.method_1727(clickText)) / 2, cardY + 30, -7433056, false);
        }

        // Sub Tabs if a lateral category is active
        int tabY = py + 92;
        // The sub-tab strip at py + 92 shares its y with the top of the home view, which is why it
        // is drawn only on category tabs. Infos spans px + 60 to 140, Annonces & Events px + 145
        // to 265 and Changelog px + 270 to 350; the click handler repeats these arrays.
        int tabH = 14;
        String[] tabLabels = { isEn ? "Infos" : "Infos", isEn ? "Annonces & Events" : "Annonces & Events", isEn ? "Changelog" : "Changelog" };
        int[] tabWidths = { 80, 120, 80 };
        int[] tabX = { px + 60, px + 145, px + 270 };

        if (this.selectedTab != 0) {
            for (int k = 0; k < 3; k++) {
                int tx = tabX[k];
                int tw = tabWidths[k];
                boolean hovered = mx >= tx && mx <= tx + tw && my >= tabY && my <= tabY + tabH;

                int topBg = this.selectedSubTab == k ? -13276246 : (hovered ? -11907500 : -13684168);
                int botBg = this.selectedSubTab == k ? -15057299 : (hovered ? -14078926 : -14802651);
                int border = this.selectedSubTab == k ? -10114059 : (hovered ? -10525588 : -15592425);

                drawGlossyRect(ctx, tx, tabY, tw, tabH, topBg, botBg, border);
                ctx.method_51433(this.field_22793, tabLabels[k], tx + (tw - this.field_22793.method_1727(tabLabels[k])) / 2, tabY + 3, -1, false);
            }
        }

        // Content panel rendering
        int contentY = py + 112;
        // Category content spans py + 112 to py + 208, 6 px under the 14 px sub-tab strip; the
        // wheel handler tests the same band.
        int contentH = 96;

        if (this.selectedTab == 0) {
            // ACCUEIL TAB: welcome box, announcements, events and changelogs
            int contentYHome = py + 92;
            int totalH = 125;

            // Welcome box (left column)
            int leftW = 250;
            int welcomeH = 40;
            drawGlossyRect(ctx, px + 15, contentYHome, leftW, welcomeH, -14408150, -15197667, -15592425);
            ctx.method_51433(this.field_22793, isEn ? "Welcome back to VelneZa!" : "Bon retour sur VelneZa !", px + 22, contentYHome + 4, -18432, false);
            String welcomeDesc = isEn ? "League-Way Alpha is finally here! After months of hard work, come defy the Onyx League, play Werewolf, or join Pokévent UHC/BR!" : "League-Way Alpha est enfin là ! Après des mois de développement, venez affronter la Ligue Onyx, jouer au Loup-Garou ou participer aux Pokévent UHC/BR !";

            // Scaled text rendering for welcome text (0.85f)
            List<String> welcomeLines = this.wrapText(welcomeDesc, (int) ((float) (leftW - 14) / 0.85f));
            // The welcome text is drawn at 0.85 scale, so it is wrapped at (250 - 14) / 0.85 = 277
            // unscaled pixels, which fill about 236 on screen. Each line advances 7.5 screen
            // pixels against a visible height of 22, so 5 lines give a maximum of 37.5 - 22 =
            // 15.5.
            int welcomeListH = welcomeH - 18;
            this.maxScrollHomeWelcome = Math.max(0, welcomeLines.size() * 7.5 - welcomeListH);

            // The method_44379 rectangle covers only the text area under the heading, so lines
            // scrolled above or below it are cut off.
            ctx.method_44379(px + 20, contentYHome + 14, px + 15 + leftW - 6, contentYHome + welcomeH - 4);
            // The method_22903 and method_22909 pair brackets the 0.85 scale so that everything
            // drawn after the loop is unscaled again.
            ctx.method_51448().method_22903();
            ctx.method_51448().method_22905(0.85f, 0.85f, 1.0f);
            // Coordinates are divided by the scale before drawing so they land in the intended
            // place once scaled: with px = 35, x = 57 becomes 67, and 67 x 0.85 is about 57.
            float scaleRecip = 1.0f / 0.85f;
            // yy is kept in screen units and converted for each line, so the 7.5 step stays exact
            // instead of accumulating int truncation.
            double yy = contentYHome + 15 - this.scrollHomeWelcome;
            for (String l : welcomeLines) {
                ctx.method_51433(this.field_22793, l, (int) ((px + 22) * scaleRecip), (int) (yy * scaleRecip), -3418655, false);
                yy += 7.5;
            }
            ctx.method_51448().method_22909();
            ctx.method_44380();

            // Scrollbar visual indicator
            if (this.maxScrollHomeWelcome > 0) {
                int scrollX = px + 15 + leftW - 5;
                int scrollY = contentYHome + 14;
                // The handle height is visible height over content height times the track, at
                // least 4 px, and its top moves linearly from the track top to the track bottom
                // minus the handle as the offset goes from 0 to max. Example: 5 lines (37.5) on a
                // 22 px track give a handle of about 12 px. The max > 0 guard also keeps the
                // division in handleY off zero.
                int handleH = Math.max(4, (int) ((double) welcomeListH / (welcomeLines.size() * 7.5) * welcomeListH));
                int handleY = scrollY + (int) ((this.scrollHomeWelcome / this.maxScrollHomeWelcome) * (welcomeListH - handleH));
                ctx.method_25294(scrollX, scrollY, scrollX + 2, scrollY + welcomeListH, 369098751);
                ctx.method_25294(scrollX, handleY, scrollX + 2, handleY + handleH, -7696230);
            }

            int botY = contentYHome + welcomeH + 6;
            // botY = py + 138 and botH = 79; both must stay equal to the values in the wheel and
            // click handlers.
            int botH = totalH - welcomeH - 6;
            int colW = 122;
            int col1X = px + 15;

            // Announcements
            drawGlossyRect(ctx, col1X, botY, colW, botH, -14408150, -15197667, -15592425);
            ctx.method_51433(this.field_22793, isEn ? "Announcements" : "Annonces", col1X + 6, botY + 4, -22016, false);

            int listY = botY + 14;
            // Rows start 14 px under the column heading; the visible height is 79 - 18 = 61.
            int listH = botH - 18;
            // Rows are 18 high on a 20 px step, so 4 announcements give a maximum of 80 - 61 = 19.
            this.maxScrollHomeAnnounces = Math.max(0, this.announcements.size() * 20 - listH);
            ctx.method_44379(col1X + 2, listY, col1X + colW - 2, listY + listH);
            if (this.announcements.isEmpty()) {
                String noAnn = isEn ? "No announcements" : "Aucune annonce";
                ctx.method_51433(this.field_22793, "§8" + noAnn, col1X + 6, listY + 6, -1, false);
            } else {
                for (int j = 0; j < this.announcements.size(); j++) {
                    Announcement ann = this.announcements.get(j);
                    // Each row is shifted up by the truncated offset; rows outside the list are
                    // still drawn and are cut off by the surrounding method_44379 rectangle.
                    int itemY = listY + j * 20 - (int) this.scrollHomeAnnounces;
                    boolean itemHover = mx >= col1X + 4 && mx <= col1X + colW - 4 && my >= itemY && my <= itemY + 18;
                    int topBg = itemHover ? -11907500 : -13684168;
                    int botBg = itemHover ? -14078926 : -14802651;
                    int border = itemHover ? -10114059 : -15592425;
                    drawGlossyRect(ctx, col1X + 3, itemY, colW - 6, 18, topBg, botBg, border);

                    int iconW = this.field_22793.method_1727(ann.icon);
                    // The icon is centred in a 10 px slot left of the title, whatever its measured
                    // width.
                    ctx.method_51433(this.field_22793, ann.icon, col1X + 6 + (10 - iconW) / 2, itemY + 5, -1, false);
                    String dispTitle = sanitizeText(ann.title);
                    // The title gets colW - 24 = 98 px and pans with drawScrollingText when it is
                    // longer.
                    drawScrollingText(ctx, dispTitle, col1X + 18, itemY + 4, colW - 24, -1);
                }
            }
            // The rectangle is closed before the scrollbar is drawn, so the bar is not cut by it.
            ctx.method_44380();
            if (this.maxScrollHomeAnnounces > 0) {
                int scrollX = col1X + colW - 5;
                int handleH = Math.max(8, (int) ((double) listH / (this.announcements.size() * 20) * listH));
                int handleY = listY + (int) ((this.scrollHomeAnnounces / this.maxScrollHomeAnnounces) * (listH - handleH));
                ctx.method_25294(scrollX, listY, scrollX + 2, listY + listH, 369098751);
                ctx.method_25294(scrollX, handleY, scrollX + 2, handleY + handleH, -7696230);
            }

            // Events
            int col2X = px + 143;
            drawGlossyRect(ctx, col2X, botY, colW, botH, -14408150, -15197667, -15592425);
            ctx.method_51433(this.field_22793, isEn ? "Events" : "Événements", col2X + 6, botY + 4, -16711732, false);

            // The home event column lists every event whose id starts with "evt_", with no tag
            // filter, in LeagueData order; the click handler builds the same list so row j is the
            // same event in both.
            java.util.List<LeagueEvent> allEvents = LeagueData.getInstance().getEvents();
            java.util.List<LeagueEvent> activeEvents = new ArrayList<>();
            if (allEvents != null) {
                for (LeagueEvent ev : allEvents) {
                    boolean isEv = ev.getId() != null && ev.getId().startsWith("evt_");
                    if (isEv) activeEvents.add(ev);
                }
            }
            // Same 20 px row step and 61 px visible height as the announcement column.
            this.maxScrollHomeEvents = Math.max(0, activeEvents.size() * 20 - listH);
            ctx.method_44379(col2X + 2, listY, col2X + colW - 2, listY + listH);
            if (activeEvents.isEmpty()) {
                String noEv = isEn ? "No events" : "Aucun event";
                ctx.method_51433(this.field_22793, "§8" + noEv, col2X + 6, listY + 6, -1, false);
            } else {
                for (int j = 0; j < activeEvents.size(); j++) {
                    LeagueEvent ev = activeEvents.get(j);
                    int itemY = listY + j * 20 - (int) this.scrollHomeEvents;
                    boolean itemHover = mx >= col2X + 4 && mx <= col2X + colW - 4 && my >= itemY && my <= itemY + 18;
                    int topBg = itemHover ? -11907500 : -13684168;
                    int botBg = itemHover ? -14078926 : -14802651;
                    int border = itemHover ? -10114059 : -15592425;
                    drawGlossyRect(ctx, col2X + 3, itemY, colW - 6, 18, topBg, botBg, border);

                    int iconW = this.field_22793.method_1727("📅");
                    ctx.method_51433(this.field_22793, "📅", col2X + 6 + (10 - iconW) / 2, itemY + 5, -1, false);
                    String dispTitle = sanitizeText(ev.getTitle());
                    drawScrollingText(ctx, dispTitle, col2X + 18, itemY + 4, colW - 24, -1);
                }
            }
            ctx.method_44380();
            if (this.maxScrollHomeEvents > 0) {
                int scrollX = col2X + colW - 5;
                int handleH = Math.max(8, (int) ((double) listH / (activeEvents.size() * 20) * listH));
                int handleY = listY + (int) ((this.scrollHomeEvents / this.maxScrollHomeEvents) * (listH - handleH));
                ctx.method_25294(scrollX, listY, scrollX + 2, listY + listH, 369098751);
                ctx.method_25294(scrollX, handleY, scrollX + 2, handleY + handleH, -7696230);
            }

            // Changelogs
            int rightX = px + 275;
            int rightW = 120;
            drawGlossyRect(ctx, rightX, contentYHome, rightW, totalH, -14408150, -15197667, -15592425);
            ctx.method_51433(this.field_22793, isEn ? "Changelogs" : "Historiques", rightX + 6, contentYHome + 4, -16715521, false);

            int changelogListY = contentYHome + 14;
            int changelogListH = totalH - 18;
            // The changelog column is the full 125 high, so its list gets 125 - 18 = 107 px; 6
            // entries give 120 - 107 = 13.
            this.maxScrollHomeChangelog = Math.max(0, this.changelogs.size() * 20 - changelogListH);
            ctx.method_44379(rightX + 2, changelogListY, rightX + rightW - 2, changelogListY + changelogListH);
            if (this.changelogs.isEmpty()) {
                String noChg = isEn ? "No updates" : "Aucun historique";
                ctx.method_51433(this.field_22793, "§8" + noChg, rightX + 6, changelogListY + 6, -1, false);
            } else {
                for (int j = 0; j < this.changelogs.size(); j++) {
                    BackendSync.ChangelogEntry log = this.changelogs.get(j);
                    int itemY = changelogListY + j * 20 - (int) this.scrollHomeChangelog;
                    boolean itemHover = mx >= rightX + 4 && mx <= rightX + rightW - 4 && my >= itemY && my <= itemY + 18;
                    int topBg = itemHover ? -11907500 : -13684168;
                    int botBg = itemHover ? -14078926 : -14802651;
                    int border = itemHover ? -10114059 : -15592425;
                    drawGlossyRect(ctx, rightX + 3, itemY, rightW - 6, 18, topBg, botBg, border);

                    ctx.method_51433(this.field_22793, "⚙", rightX + 6, itemY + 5, -16711732, false);
                    // Home rows show only the version label; the date and content appear in
                    // category views or the popup.
                    String dispTitle = isEn ? "Update " + log.version : "Mise à jour " + log.version;
                    drawScrollingText(ctx, dispTitle, rightX + 16, itemY + 4, rightW - 22, -1);
                }
            }
            ctx.method_44380();
            if (this.maxScrollHomeChangelog > 0) {
                int scrollX = rightX + rightW - 5;
                int handleH = Math.max(8, (int) ((double) changelogListH / (this.changelogs.size() * 20) * changelogListH));
                int handleY = changelogListY + (int) ((this.scrollHomeChangelog / this.maxScrollHomeChangelog) * (changelogListH - handleH));
                ctx.method_25294(scrollX, changelogListY, scrollX + 2, changelogListY + changelogListH, 369098751);
                ctx.method_25294(scrollX, handleY, scrollX + 2, handleY + handleH, -7696230);
            }
        } else {
            if (this.selectedSubTab == 0) {
                // Banner image on the left, info text on the right

                // Left side: Image (Width 120)
                int imgX = px + 15;
                // Left column: the tab's banner stretched into the 116 x 92 area inside the box
                // border.
                int imgW = 120;
                drawGlossyRect(ctx, imgX, contentY, imgW, contentH, -14408150, -15197667, -15592425);

                class_2960 tex = null;
                // Tabs 1 to 3 each map to one banner here.
                if (this.selectedTab == 1) {
                    tex = BANNER_GUIDE;
                } else if (this.selectedTab == 2) {
                    tex = BANNER_PKV;
                } else if (this.selectedTab == 3) {
                    tex = BANNER_WW;
                }

                if (tex != null) {
                    ctx.method_44379(imgX + 2, contentY + 2, imgX + imgW - 2, contentY + contentH - 2);
                    ctx.method_25293(tex, imgX + 2, contentY + 2, imgW - 4, contentH - 4, 0.0f, 0.0f, imgW - 4, contentH - 4, imgW - 4, contentH - 4);
                    ctx.method_44380();
                } else {
                    String symbol = this.selectedTab == 2 ? "⚔" : "🐺";
                    ctx.method_51433(this.field_22793, symbol, imgX + (imgW - this.field_22793.method_1727(symbol)) / 2, contentY + 40, -5592406, false);
                }

                // Right side: Text (Width 255)
                int txtX = px + 140;
                // Right column, 255 px wide, holding a title and a description that scroll
                // together.
                int txtW = 255;
                drawGlossyRect(ctx, txtX, contentY, txtW, contentH, -14408150, -15197667, -15592425);

                // Build and auto-wrap info text paragraphs
                List<String> titleLines = new ArrayList<>();
                List<String> descLines = new ArrayList<>();
                String rawTitle = "";
                String rawDesc = "";

                if (this.selectedTab == 1) { // LIGUE ONYX
                    rawTitle = "§6§lOnyx League Infos";
                    rawDesc = isEn ? "§fDefy the 8 official Onyx League champions to collect their badges. Once ready, register your Cobblemon team and challenge the Elite 4! Get more info at the Poké-school on the Onyx League app available on the PC in your room!" : "§fDéfiez les 8 champions officiels de la Ligue Onyx pour collecter leurs badges. Une fois prêt, enregistrez votre équipe Cobblemon et défiez le Conseil 4 ! Obtenez plus d'infos à la Poké-école sur l'application Onyx League disponible sur le PC de votre chambre !";
                } else if (this.selectedTab == 2) { // POKÉVENT UHC
                    rawTitle = "§b§lPokévent UHC & BR";
                    rawDesc = isEn ? "§fParticipate in the new Pokévent UHC/BR game mode, a unique mix between UHC and Battle Royale! Join via /pokevent (empty inventory required), choose your starter, and survive the shrinking border. Permadeath is active (watch out for fall damage!), explore zones, bunkers, and vaults to target Victory. Find crate keys during the game to unlock rewards after the event, no matter your final ranking!" : "§fParticipez au nouveau mode de jeu Pokévent UHC/BR, un mix unique entre UHC et Battle Royale ! Rejoignez via /pokevent (inventaire vide), choisissez votre starter et survivez à la réduction de la bordure. Élimination définitive à la moindre mort (attention aux chutes !), explorez les zones, bunkers et vaults pour viser la victoire. Trouvez des clés de caisses durant la partie pour débloquer des récompenses après l'événement, peu importe votre classement !";
                } else { // WEREWOLF
                    rawTitle = "§d§lWerewolf Mode";
                    rawDesc = isEn ? "§fDive into the legendary social deduction role-playing game. Werewolves devour villagers every night. Will the village unmask the traitors during day votes? Run /werewolf for more info!" : "§fPlongez dans le jeu de rôle et déduction sociale légendaire. Les Loups-Garous dévorent discrètement les villageois chaque nuit. Le village parviendra-t-il à démasquer les traîtres durant les votes du jour ? Faites /werewolf pour plus d'infos !";
                }

                // The title is wrapped at 239 px at full scale; the description is wrapped at 239
                // / 0.85 = 281 unscaled pixels because it is drawn at 0.85 scale.
                titleLines.addAll(this.wrapText(rawTitle, txtW - 16));
                descLines.addAll(this.wrapText(rawDesc, (int) ((float) (txtW - 16) / 0.85f)));

                // Title lines take 10 px, then a 6 px gap, and description lines take 7.5 px; the
                // visible height is 96 - 12 = 84. One title line and 10 description lines give 91,
                // so the maximum is 7, while 9 description lines give 83.5 and no scrollbar.
                double totalHeight = titleLines.size() * 10 + 6 + descLines.size() * 7.5;
                this.maxScrollInfo = Math.max(0, totalHeight - (contentH - 12));

                ctx.method_44379(txtX + 4, contentY + 4, txtX + txtW - 12, contentY + contentH - 4);
                // drawY is a screen-space cursor shared by title and description; subtracting
                // scrollInfo moves both together.
                double drawY = (double) (contentY + 6) - this.scrollInfo;

                // Dessiner le titre scrollé
                for (String line : titleLines) {
                    // Lines entirely outside the content band are skipped; lines that are partly
                    // outside are cut by the rectangle.
                    if (drawY + 10.0 >= contentY && drawY <= contentY + contentH) {
                        ctx.method_51433(this.field_22793, line, txtX + 8, (int) drawY, -1906448, false);
                    }
                    drawY += 10.0;
                }
                drawY += 6.0;

                // Dessiner la description scrollée (avec échelle de 0.85f)
                ctx.method_51448().method_22903();
                ctx.method_51448().method_22905(0.85f, 0.85f, 1.0f);
                float scaleRecip = 1.0f / 0.85f;

                for (String line : descLines) {
                    if (drawY + 7.5 >= contentY && drawY <= contentY + contentH) {
                        // The description uses the same divide-by-scale step as the welcome text,
                        // so drawY stays in screen units.
                        ctx.method_51433(this.field_22793, line, (int) ((txtX + 8) * scaleRecip), (int) (drawY * scaleRecip), -3418655, false);
                    }
                    drawY += 7.5;
                }
                ctx.method_51448().method_22909();
                ctx.method_44380();

                // Affichage de la barre de défilement visuelle pour l'info (cachée si pas besoin de scroll)
                if (this.maxScrollInfo > 0) {
                    int scrollTrackX = txtX + txtW - 8;
                    int scrollTrackY = contentY + 6;
                    int scrollTrackH = contentH - 12;
                    // The handle size uses totalHeight, the unscaled-to-screen content height
                    // computed above.
                    int handleH = Math.max(8, (int) ((double) scrollTrackH / totalHeight * scrollTrackH));
                    int handleY = scrollTrackY + (int) ((this.scrollInfo / this.maxScrollInfo) * (scrollTrackH - handleH));
                    ctx.method_25294(scrollTrackX, scrollTrackY, scrollTrackX + 2, scrollTrackY + scrollTrackH, 369098751);
                    ctx.method_25294(scrollTrackX, handleY, scrollTrackX + 2, handleY + handleH, -7696230);
                }
            } else if (this.selectedSubTab == 1) {
                // Dual lists: Nouvelles Annonces & Events side by side
                int colW = 185;
                // Two 185 px columns: announcements at px + 15 with 22 px rows on a 24 px step,
                // and events at px + 210 with 28 px rows on a 30 px step; the click handler
                // repeats these numbers.
                int col1X = px + 15;

                // Announcements List
                drawGlossyRect(ctx, col1X, contentY, colW, contentH, -14408150, -15197667, -15592425);

                int listY = contentY + 4;
                int listH = contentH - 8;
                // The visible list height is 96 - 8 = 88, so 5 announcements give 120 - 88 = 32.
                this.maxScrollAnnounces = Math.max(0, this.announcements.size() * 24 - listH);
                ctx.method_44379(col1X + 2, listY, col1X + colW - 8, listY + listH);
                if (this.announcements.isEmpty()) {
                    String noAnn = isEn ? "No announcements" : "Aucune annonce";
                    ctx.method_51433(this.field_22793, "§8" + noAnn, col1X + (colW - this.field_22793.method_1727("§8" + noAnn)) / 2, listY + listH / 2 - 4, -1, false);
                } else {
                    for (int j = 0; j < this.announcements.size(); j++) {
                        Announcement ann = this.announcements.get(j);
                        int itemY = listY + j * 24 - (int) this.scrollAnnounces;
                        boolean itemHover = mx >= col1X + 4 && mx <= col1X + colW - 12 && my >= itemY && my <= itemY + 22;
                        int topBg = itemHover ? -11907500 : -13684168;
                        int botBg = itemHover ? -14078926 : -14802651;
                        int border = itemHover ? -10114059 : -15592425;
                        drawGlossyRect(ctx, col1X + 4, itemY, colW - 12, 22, topBg, botBg, border);

                        int iconW = this.field_22793.method_1727(ann.icon);
                        ctx.method_51433(this.field_22793, ann.icon, col1X + 8 + (14 - iconW) / 2, itemY + 7, -1, false);
                        String dispTitle = sanitizeText(ann.title);
                        drawScrollingText(ctx, dispTitle, col1X + 22, itemY + 3, colW - 36, -1);
                        // Preview text (nettoyé du Markdown et des sélecteurs d'emoji)
                        String previewText = cleanMarkdown(ann.desc);
                        // The preview is cut by characters, not pixels: anything over 22
                        // characters keeps its first 20 plus "..", so a 30-character text becomes
                        // 22.
                        if (previewText.length() > 22) previewText = previewText.substring(0, 20) + "..";
                        ctx.method_51433(this.field_22793, "§8" + previewText, col1X + 22, itemY + 12, -1, false);
                    }
                }
                ctx.method_44380();
                if (this.maxScrollAnnounces > 0) {
                    int scrollX = col1X + colW - 6;
                    int handleH = Math.max(6, (int) ((double) listH / (this.announcements.size() * 24) * listH));
                    int handleY = listY + (int) ((this.scrollAnnounces / this.maxScrollAnnounces) * (listH - handleH));
                    ctx.method_25294(scrollX, listY, scrollX + 2, listY + listH, 369098751);
                    ctx.method_25294(scrollX, handleY, scrollX + 2, handleY + handleH, -7696230);
                }

                // Events list filtered by tag (untagged events show under Ligue Onyx)
                int col2X = px + 210;
                drawGlossyRect(ctx, col2X, contentY, colW, contentH, -14408150, -15197667, -15592425);

                // Filter 'evt_' events based on selectedTab and tag
                java.util.List<LeagueEvent> activeEvents = new ArrayList<>();
                // Category event filter: ids must start with "evt_", and the tag is trimmed and
                // lower-cased for substring checks. An event with no UHC or werewolf keyword
                // counts as Ligue, so untagged events appear under tab 1. The werewolf keywords
                // here are werewolf, loup and ww. The click handler repeats this filter, and both
                // copies must change together or a click opens a different event than the one
                // drawn.
                java.util.List<LeagueEvent> allEvents = LeagueData.getInstance().getEvents();
                if (allEvents != null) {
                    for (LeagueEvent ev : allEvents) {
                        boolean isEv = ev.getId() != null && ev.getId().startsWith("evt_");
                        if (isEv) {
                            String tag = ev.getTag() != null ? ev.getTag().trim() : "";
                            boolean isUhc = tag.toLowerCase().contains("pokevent") || tag.toLowerCase().contains("uhc") || tag.toLowerCase().contains("pkv");
                            boolean isWerewolf = tag.toLowerCase().contains("werewolf") || tag.toLowerCase().contains("loup") || tag.toLowerCase().contains("ww");
                            boolean isLigue = tag.toLowerCase().contains("ligue") || tag.toLowerCase().contains("onyx") || tag.toLowerCase().contains("lg") || tag.toLowerCase().contains("league") || (!isUhc && !isWerewolf);

                            if (this.selectedTab == 1 && isLigue) {
                                activeEvents.add(ev);
                            } else if (this.selectedTab == 2 && isUhc) {
                                activeEvents.add(ev);
                            } else if (this.selectedTab == 3 && isWerewolf) {
                                activeEvents.add(ev);
                            }
                        }
                    }
                }
                // Display real event thumbnails
                this.maxScrollEvents = Math.max(0, activeEvents.size() * 30 - listH);
                // With 30 px per row, 4 events give a maximum of 120 - 88 = 32.
                ctx.method_44379(col2X + 2, listY, col2X + colW - 8, listY + listH);
                for (int j = 0; j < activeEvents.size(); j++) {
                    LeagueEvent ev = activeEvents.get(j);
                    int itemY = listY + j * 30 - (int) this.scrollEvents;
                    boolean itemHover = mx >= col2X + 4 && mx <= col2X + colW - 12 && my >= itemY && my <= itemY + 28;
                    int topBg = itemHover ? -11907500 : -13684168;
                    int botBg = itemHover ? -14078926 : -14802651;
                    int border = itemHover ? -10114059 : -15592425;
                    drawGlossyRect(ctx, col2X + 4, itemY, colW - 12, 28, topBg, botBg, border);

                    // Thumbnail
                    class_2960 evTex = LeagueData.getInstance().getEventTexture(ev.getId());
                    // When an event texture is loaded it is drawn as a 20 x 20 thumbnail inside
                    // its own rectangle; otherwise a calendar glyph is centred in the same 20 px
                    // slot.
                    if (evTex != null) {
                        ctx.method_44379(col2X + 8, itemY + 4, col2X + 28, itemY + 24);
                        ctx.method_25293(evTex, col2X + 8, itemY + 4, 20, 20, 0.0f, 0.0f, 20, 20, 20, 20);
                        ctx.method_44380();
                    } else {
                        int iconW = this.field_22793.method_1727("📅");
                        ctx.method_51433(this.field_22793, "📅", col2X + 8 + (20 - iconW) / 2, itemY + 9, -1, false);
                    }
                    String dispTitle = sanitizeText(ev.getTitle());
                    drawScrollingText(ctx, dispTitle, col2X + 32, itemY + 4, colW - 46, -1);

                    // The start date is formatted by DisplayTimeZone in the current language,
                    // flattened, and cut to 14 characters plus ".." when longer than 16.
                    String evDate = sanitizeText(DisplayTimeZone.formatParisWallClock(ev.getDateStart(), LanguageUtil.isEnglish()));
                    if (evDate.length() > 16) evDate = evDate.substring(0, 14) + "..";
                    ctx.method_51433(this.field_22793, "§8" + evDate, col2X + 32, itemY + 14, -1, false);
                }
                ctx.method_44380();
                if (this.maxScrollEvents > 0) {
                    int scrollX = col2X + colW - 6;
                    int handleH = Math.max(6, (int) ((double) listH / (activeEvents.size() * 30) * listH));
                    int handleY = listY + (int) ((this.scrollEvents / this.maxScrollEvents) * (listH - handleH));
                    ctx.method_25294(scrollX, listY, scrollX + 2, listY + listH, 369098751);
                    ctx.method_25294(scrollX, handleY, scrollX + 2, handleY + handleH, -7696230);
                }
            } else if (this.selectedSubTab == 2) {
                // Changelogs list specific to this category
                int wideX = px + 15;
                // A single 380 px wide list of changelog entries for the active category.
                int wideW = 380;
                drawGlossyRect(ctx, wideX, contentY, wideW, contentH, -14408150, -15197667, -15592425);

                // These category names are compared ignoring case with ChangelogEntry.category by
                // getLogsByCategory, which also keeps "General" entries; the click handler uses
                // the same strings so its indices match.
                String categoryTag = this.selectedTab == 1 ? "Onyx League" : (this.selectedTab == 2 ? "Pokevent UHC/BR" : "Werewolf");
                java.util.List<BackendSync.ChangelogEntry> logs = getLogsByCategory(categoryTag);
                if (logs.isEmpty()) {
                    ctx.method_51433(this.field_22793, "Aucun historique de mise à jour", wideX + 8, contentY + 12, -7433056, false);
                    this.maxScrollChangelog = 0;
                } else {
                    // 24 px per entry against 88 visible, so 5 entries give a maximum of 32.
                    this.maxScrollChangelog = Math.max(0, logs.size() * 24 - (contentH - 8));
                    ctx.method_44379(wideX + 4, contentY + 4, wideX + wideW - 12, contentY + contentH - 4);
                    int listY = contentY + 4;
                    for (int j = 0; j < logs.size(); j++) {
                        BackendSync.ChangelogEntry log = logs.get(j);
                        int itemY = listY + j * 24 - (int) this.scrollChangelog;
                        boolean hover = mx >= wideX + 4 && mx <= wideX + wideW - 8 && my >= itemY && my <= itemY + 22;
                        int bgColor = hover ? 553648127 : 218103807;
                        int borderColor = hover ? 1090519039 : 369098751;
                        ctx.method_25294(wideX + 4, itemY, wideX + wideW - 8, itemY + 22, bgColor);
                        ctx.method_49601(wideX + 4, itemY, wideW - 12, 22, borderColor);

                        ctx.method_51433(this.field_22793, "⚙", wideX + 10, itemY + 7, -16711732, false);
                        String verTitle = "Mise à jour " + sanitizeText(log.version);
                        ctx.method_51433(this.field_22793, verTitle, wideX + 24, itemY + 7, -1, false);
                        String dateText = sanitizeText(log.date);
                        int dateW = this.field_22793.method_1727(dateText);
                        // The date is right-aligned by subtracting its measured width from a point
                        // 16 px inside the right edge.
                        ctx.method_51433(this.field_22793, dateText, wideX + wideW - 16 - dateW, itemY + 7, -7433056, false);
                    }
                    ctx.method_44380();
                    if (this.maxScrollChangelog > 0) {
                        int scrollTrackX = wideX + wideW - 6;
                        int handleH = Math.max(6, (int) ((double) contentH / (logs.size() * 24) * contentH));
                        int handleY = listY + (int) ((this.scrollChangelog / this.maxScrollChangelog) * (contentH - handleH - 8));
                        ctx.method_25294(scrollTrackX, listY, scrollTrackX + 2, listY + contentH - 8, 369098751);
                        ctx.method_25294(scrollTrackX, handleY, scrollTrackX + 2, handleY + handleH, -7696230);
                    }
                }
            }
        }

        // Checkbox and Footer
        ctx.method_25294(px + 15, py + PANEL_H - 24, px + PANEL_W - 15, py + PANEL_H - 23, -14013132);
        // The box is 8 x 8 at px + 15, 18 px above the bottom; the click handler's 150 x 10 area
        // also covers the start of the label.
        int cbX = px + 15;
        int cbY = py + PANEL_H - 18;
        ctx.method_49601(cbX, cbY, 8, 8, -10525588);
        ctx.method_25294(cbX + 1, cbY + 1, cbX + 7, cbY + 7, this.hideWelcome ? -13276246 : -15460838);
        if (this.hideWelcome) {
            ctx.method_51433(this.field_22793, "✔", cbX + 1, cbY - 1, -1, false);
        }
        String cbLabel = isEn ? "Hide this window next time..." : "Ne plus afficher à la connexion...";
        ctx.method_51433(this.field_22793, cbLabel, cbX + 14, cbY + 0, -7433056, false);

        // Called after the panel content, so the registered buttons sit above it, and before the
        // popup, so the popup covers them.
        super.method_25394(ctx, mx, my, delta);

        // Draw PopUp Overlay
        if (this.popupTitle != null) {
            // A second full-screen translucent fill darkens the panel before the popup box is
            // drawn on top.
            ctx.method_25294(0, 0, this.field_22789, this.field_22790, 0x90000000);

            int popW = PANEL_W;
            int popH = PANEL_H;
            int popX = (this.field_22789 - popW) / 2;
            int popY = (this.field_22790 - popH) / 2;

            drawGlossyRect(ctx, popX, popY, popW, popH, -14144460, -15329252, -12697015);
            ctx.method_51433(this.field_22793, this.popupTitle, popX + 12, popY + 10, -18432, false);

            // Close popup cross
            boolean xHover = mx >= popX + popW - 20 && mx <= popX + popW - 6 && my >= popY + 8 && my <= popY + 20;
            // The cross switches colour on hover; the click handler tests its own rectangle at the
            // same corner.
            ctx.method_51433(this.field_22793, xHover ? "✖" : "✖", popX + popW - 16, popY + 10, xHover ? -65536 : -7433056, false);

            ctx.method_25294(popX + 10, popY + 24, popX + popW - 10, popY + 25, -14013132);

            // Draw image in popup
            int infoX = popX + 12;
            // Image box at the popup's top left, 70 x 50; an info glyph takes the place of a
            // missing image.
            int infoY = popY + 32;
            int infoW = 70;
            int infoH = 50;

            if (this.popupImage != null) {
                drawGlossyRect(ctx, infoX, infoY, infoW, infoH, -15460838, -15460838, -12697015);
                ctx.method_44379(infoX + 1, infoY + 1, infoX + infoW - 1, infoY + infoH - 1);
                ctx.method_25293(this.popupImage, infoX + 1, infoY + 1, infoW - 2, infoH - 2, 0.0f, 0.0f, infoW - 2, infoH - 2, infoW - 2, infoH - 2);
                ctx.method_44380();
            } else {
                drawGlossyRect(ctx, infoX, infoY, infoW, infoH, -15460838, -15460838, -12697015);
                ctx.method_51433(this.field_22793, "ℹ", infoX + (infoW - this.field_22793.method_1727("ℹ")) / 2, infoY + 20, -7433056, false);
            }

            // Popup description (with markdown text processing and scrollbar)
            int descX = popX + 92;
            // The text area starts 92 px in and is popW - 104 = 306 wide and popH - 44 = 201 high.
            int descY = popY + 32;
            int descW = popW - 104;
            int descH = popH - 44;

            // Lines are wrapped at 298 px and advance 10 px each, so 25 lines give a maximum of
            // 250 - 201 = 49.
            List<String> popLines = this.wrapMarkdownText(this.popupText, descW - 8);
            this.maxScrollPopup = Math.max(0, popLines.size() * 10 - descH);

            ctx.method_44379(descX, descY, descX + descW, descY + descH);
            int pyy = descY + 2 - (int) this.scrollPopup;
            for (String l : popLines) {
                // Lines entirely outside the text area are skipped; partly visible ones are cut by
                // the rectangle.
                if (pyy + 10 >= descY && pyy <= descY + descH) {
                    ctx.method_51433(this.field_22793, l, descX + 2, pyy, -2564636, false);
                }
                pyy += 10;
            }
            ctx.method_44380();

            if (this.maxScrollPopup > 0) {
                int scrollTrackX = descX + descW - 4;
                int handleH = Math.max(6, (int) ((double) descH / (popLines.size() * 10) * descH));
                int handleY = descY + (int) ((this.scrollPopup / this.maxScrollPopup) * (descH - handleH));
                ctx.method_25294(scrollTrackX, descY, scrollTrackX + 2, descY + descH, 369098751);
                ctx.method_25294(scrollTrackX, handleY, scrollTrackX + 2, handleY + handleH, -7696230);
            }
        }
    }

    /**
     * Keeps entries whose category equals the given name or "General", ignoring case, in the order
     * of changelogs; entries with a null category are dropped. Render and click call it with the
     * same name for each tab, so row indices line up.
     */
    private List<BackendSync.ChangelogEntry> getLogsByCategory(String category) {
        List<BackendSync.ChangelogEntry> res = new ArrayList<>();
        for (BackendSync.ChangelogEntry log : this.changelogs) {
            if (log.category != null && (log.category.equalsIgnoreCase(category) || log.category.equalsIgnoreCase("General"))) {
                res.add(log);
            }
        }
        return res;
    }

    /**
     * Regions are tested in priority order: popup (which consumes every click while open),
     * checkbox, category cards, sub-tabs, then rows of the active view. The parent method is
     * called only when none of them matched. Row positions use the scroll offsets and constants
     * from render, so a layout change there must be mirrored here.
     */
    @Override
    public boolean method_25402(double mx, double my, int button) {
        int px = (this.field_22789 - PANEL_W) / 2;
        int py = (this.field_22790 - PANEL_H) / 2;

        // Gérer les clics dans la popup
        if (this.popupTitle != null) {
            int popW = PANEL_W;
            int popH = PANEL_H;
            int popX = (this.field_22789 - popW) / 2;
            int popY = (this.field_22790 - popH) / 2;
            // Only the close cross does anything in popup mode: it clears the popup fields, resets
            // scrollPopup and plays ModSounds.BUTTON_CLICK; every other click is consumed without
            // effect.
            if (mx >= popX + popW - 22 && mx <= popX + popW - 4 && my >= popY + 8 && my <= popY + 20) {
                this.popupTitle = null;
                this.popupText = null;
                this.popupImage = null;
                this.scrollPopup = 0.0;
                this.field_22787.method_1483().method_4873(class_1109.method_4758(ModSounds.BUTTON_CLICK, 1.0f));
                return true;
            }
            return true;
        }

        // Case à cocher
        int cbX = px + 15;
        int cbY = py + PANEL_H - 18;
        // Toggles the preference, writes it into the shared PhoneState and persists it with
        // saveAsync, so the choice holds for the next connection.
        if (mx >= cbX && mx <= cbX + 150 && my >= cbY && my <= cbY + 10) {
            this.hideWelcome = !this.hideWelcome;
            PhoneState state = PhoneDataManager.getState();
            state.hideWelcomeScreen = this.hideWelcome;
            PhoneDataManager.saveAsync();
            this.field_22787.method_1483().method_4873(class_1109.method_4758(ModSounds.BUTTON_CLICK, 1.0f));
            return true;
        }

        // Tabs click
        int cardW = 114;
        int cardH = 48;
        int cardY = py + 38;
        for (int i = 0; i < 3; i++) {
            int cx = px + 15 + i * 128;
            if (mx >= cx && mx <= cx + cardW && my >= cardY && my <= cardY + cardH) {
                // Clicking the selected card collapses back to home; any card click resets the
                // sub-tab and category offsets and closes the popup title.
                if (this.selectedTab == i + 1) {
                    this.selectedTab = 0; // déplier/replier
                } else {
                    this.selectedTab = i + 1;
                }
                this.selectedSubTab = 0;
                this.scrollInfo = 0;
                this.scrollAnnounces = 0;
                this.scrollEvents = 0;
                this.scrollChangelog = 0;
                this.popupTitle = null;
                this.field_22787.method_1483().method_4873(class_1109.method_4758(ModSounds.BUTTON_CLICK, 1.0f));
                return true;
            }
        }

        // Sub-tabs click
        if (this.selectedTab != 0) {
            // Same strip geometry as in render; switching sub-tabs zeroes all four category
            // offsets so a new view never opens scrolled.
            int subY = py + 92;
            int[] tabWidths = { 80, 120, 80 };
            int[] tabX = { px + 60, px + 145, px + 270 };
            for (int k = 0; k < 3; k++) {
                if (mx >= tabX[k] && mx <= tabX[k] + tabWidths[k] && my >= subY && my <= subY + 14) {
                    this.selectedSubTab = k;
                    this.scrollInfo = 0;
                    this.scrollAnnounces = 0;
                    this.scrollEvents = 0;
                    this.scrollChangelog = 0;
                    this.field_22787.method_1483().method_4873(class_1109.method_4758(ModSounds.BUTTON_CLICK, 1.0f));
                    return true;
                }
            }

            // Cliquer sur un élément de liste
            if (this.selectedSubTab == 1) {
                int contentY = py + 112;
                int colW = 185;
                int listY = contentY + 4;
                int col1X = px + 15;

                // Announcements clicked
                for (int j = 0; j < this.announcements.size(); j++) {
                    // Row j sits at listY + 24j minus the current offset, the same formula render
                    // uses.
                    int itemY = listY + j * 24 - (int) this.scrollAnnounces;
                    if (mx >= col1X + 4 && mx <= col1X + colW - 8 && my >= itemY && my <= itemY + 22) {
                        Announcement ann = this.announcements.get(j);
                        this.popupTitle = ann.title;
                        this.popupText = ann.desc;
                        // The image is the linked event's texture when eventId is set and loaded,
                        // otherwise the banner for the current tab.
                        this.popupImage = ann.eventId != null ? LeagueData.getInstance().getEventTexture(ann.eventId) : null;
                        if (this.popupImage == null) {
                            this.popupImage = this.selectedTab == 2 ? BANNER_PKV : (this.selectedTab == 3 ? BANNER_WW : BANNER_GUIDE);
                        }
                        this.scrollPopup = 0.0;
                        this.field_22787.method_1483().method_4873(class_1109.method_4758(ModSounds.BUTTON_CLICK, 1.0f));
                        return true;
                    }
                }

                // Events clicked
                int col2X = px + 210;
                java.util.List<LeagueEvent> activeEvents = new ArrayList<>();
                // A copy of the render filter, so index j refers to the same event that was drawn
                // in row j.
                java.util.List<LeagueEvent> allEvents = LeagueData.getInstance().getEvents();
                if (allEvents != null) {
                    for (LeagueEvent ev : allEvents) {
                        boolean isEv = ev.getId() != null && ev.getId().startsWith("evt_");
                        if (isEv) {
                            String tag = ev.getTag() != null ? ev.getTag().trim() : "";
                            boolean isUhc = tag.toLowerCase().contains("pokevent") || tag.toLowerCase().contains("uhc") || tag.toLowerCase().contains("pkv");
                            boolean isWerewolf = tag.toLowerCase().contains("werewolf") || tag.toLowerCase().contains("loup") || tag.toLowerCase().contains("ww");
                            boolean isLigue = tag.toLowerCase().contains("ligue") || tag.toLowerCase().contains("onyx") || tag.toLowerCase().contains("lg") || tag.toLowerCase().contains("league") || (!isUhc && !isWerewolf);

                            if (this.selectedTab == 1 && isLigue) {
                                activeEvents.add(ev);
                            } else if (this.selectedTab == 2 && isUhc) {
                                activeEvents.add(ev);
                            } else if (this.selectedTab == 3 && isWerewolf) {
                                activeEvents.add(ev);
                            }
                        }
                    }
                }
                for (int j = 0; j < activeEvents.size(); j++) {
                    int itemY = listY + j * 30 - (int) this.scrollEvents;
                    if (mx >= col2X + 4 && mx <= col2X + colW - 8 && my >= itemY && my <= itemY + 28) {
                        LeagueEvent ev = activeEvents.get(j);
                        this.popupTitle = ev.getTitle();
                        boolean isEnPopup = LanguageUtil.isEnglish();
                        // Popup text is built line by line with "\n" so wrapMarkdownText shows
                        // each on its own row: the description, a blank line, the date, optional
                        // staff lines, tags and status. Status maps PLANNED or SCHEDULED to
                        // Planned, UPCOMING to Upcoming and ONGOING to Ongoing, ignoring case;
                        // anything else, including null, becomes Ended.
                        String info = ev.getDescription() + "\n\n§eDate: §f" + DisplayTimeZone.formatParisWallClock(ev.getDateStart(), isEnPopup);
                        if (!ev.getStaff1().isEmpty()) {
                            info += "\n" + (isEnPopup ? "§eDesigner: §f" : "§eConcepteur: §f") + ev.getStaff1();
                        }
                        if (!ev.getStaff2().isEmpty()) {
                            info += "\n" + (isEnPopup ? "§eCollaborators: §f" : "§eCollaborateurs: §f") + ev.getStaff2();
                        }
                        if (!ev.getTag().isEmpty()) {
                            info += "\n§eTags: §6" + ev.getTag();
                        }
                        String statusLabel = "PLANNED".equalsIgnoreCase(ev.getStatus()) || "SCHEDULED".equalsIgnoreCase(ev.getStatus()) ? (isEnPopup ? "Planned" : "Planifié") :
                                   ("UPCOMING".equalsIgnoreCase(ev.getStatus()) ? (isEnPopup ? "Upcoming" : "À Venir") :
                                    ("ONGOING".equalsIgnoreCase(ev.getStatus()) ? (isEnPopup ? "Ongoing" : "En Cours") : (isEnPopup ? "Ended" : "Terminé")));
                        info += "\n" + (isEnPopup ? "§eStatus: §f" : "§eStatut: §f") + statusLabel;
                        this.popupText = info;

                        this.popupImage = LeagueData.getInstance().getEventTexture(ev.getId());
                        if (this.popupImage == null) {
                            this.popupImage = this.selectedTab == 2 ? BANNER_PKV : (this.selectedTab == 3 ? BANNER_WW : BANNER_GUIDE);
                        }
                        this.scrollPopup = 0.0;
                        this.field_22787.method_1483().method_4873(class_1109.method_4758(ModSounds.BUTTON_CLICK, 1.0f));
                        return true;
                    }
                }
            }

            // Cliquer sur les changelogs de la catégorie
            if (this.selectedSubTab == 2) {
                int contentY = py + 112;
                int wideX = px + 15;
                int wideW = 380;
                int listY = contentY + 4;
                // Same category names as render, so indices match the drawn rows.
                String categoryTag = this.selectedTab == 1 ? "Onyx League" : (this.selectedTab == 2 ? "Pokevent UHC/BR" : "Werewolf");
                java.util.List<BackendSync.ChangelogEntry> logs = getLogsByCategory(categoryTag);
                for (int j = 0; j < logs.size(); j++) {
                    int itemY = listY + j * 24 - (int) this.scrollChangelog;
                    if (mx >= wideX + 4 && mx <= wideX + wideW - 8 && my >= itemY && my <= itemY + 22) {
                        BackendSync.ChangelogEntry log = logs.get(j);
                        // The popup shows the raw changelog content, which wrapMarkdownText then
                        // formats.
                        this.popupTitle = "Mise à jour " + log.version;
                        this.popupText = log.content;
                        this.popupImage = this.selectedTab == 2 ? BANNER_PKV : (this.selectedTab == 3 ? BANNER_WW : BANNER_GUIDE);
                        this.scrollPopup = 0.0;
                        this.field_22787.method_1483().method_4873(class_1109.method_4758(ModSounds.BUTTON_CLICK, 1.0f));
                        return true;
                    }
                }
            }
        } else {
            // Clic dans les listes de l'onglet accueil
            int contentYHome = py + 92;
            // Home layout values again: lists start at py + 152 on a 20 px step, and rows are hit
            // from 3 px inside each column edge.
            int welcomeH = 40;
            int botY = contentYHome + welcomeH + 6;
            int listY = botY + 14;
            int colW = 122;
            int col1X = px + 15;

            // Annonces
            for (int j = 0; j < this.announcements.size(); j++) {
                int itemY = listY + j * 20 - (int) this.scrollHomeAnnounces;
                if (mx >= col1X + 3 && mx <= col1X + colW - 3 && my >= itemY && my <= itemY + 18) {
                    Announcement ann = this.announcements.get(j);
                    this.popupTitle = ann.title;
                    this.popupText = ann.desc;
                    this.popupImage = ann.eventId != null ? LeagueData.getInstance().getEventTexture(ann.eventId) : null;
                    if (this.popupImage == null) {
                        String text = (ann.title + " " + ann.desc).toLowerCase();
                        // Without a texture, the banner is chosen from the lower-cased title and
                        // description: pokevent or uhc gives the UHC banner, loup or werewolf the
                        // werewolf banner, and anything else the guide banner.
                        String key = text.contains("pokevent") || text.contains("uhc") ? "pkv" : (text.contains("loup") || text.contains("werewolf") ? "ww" : "onyx");
                        this.popupImage = key.equals("pkv") ? BANNER_PKV : (key.equals("ww") ? BANNER_WW : BANNER_GUIDE);
                    }
                    this.scrollPopup = 0.0;
                    this.field_22787.method_1483().method_4873(class_1109.method_4758(ModSounds.BUTTON_CLICK, 1.0f));
                    return true;
                }
            }

            // Events
            int col2X = px + 143;
            // Unfiltered like the home render, so rows and events line up.
            java.util.List<LeagueEvent> allEvents = LeagueData.getInstance().getEvents();
            java.util.List<LeagueEvent> activeEvents = new ArrayList<>();
            if (allEvents != null) {
                for (LeagueEvent ev : allEvents) {
                    if (ev.getId() != null && ev.getId().startsWith("evt_")) activeEvents.add(ev);
                }
            }
            for (int j = 0; j < activeEvents.size(); j++) {
                int itemY = listY + j * 20 - (int) this.scrollHomeEvents;
                if (mx >= col2X + 3 && mx <= col2X + colW - 3 && my >= itemY && my <= itemY + 18) {
                    LeagueEvent ev = activeEvents.get(j);
                    this.popupTitle = ev.getTitle();
                    boolean isEnPopup = LanguageUtil.isEnglish();
                    String info = ev.getDescription() + "\n\n§eDate: §f" + DisplayTimeZone.formatParisWallClock(ev.getDateStart(), isEnPopup);
                    if (!ev.getStaff1().isEmpty()) {
                        info += "\n" + (isEnPopup ? "§eDesigner: §f" : "§eConcepteur: §f") + ev.getStaff1();
                    }
                    if (!ev.getStaff2().isEmpty()) {
                        info += "\n" + (isEnPopup ? "§eCollaborators: §f" : "§eCollaborateurs: §f") + ev.getStaff2();
                    }
                    if (!ev.getTag().isEmpty()) {
                        info += "\n§eTags: §6" + ev.getTag();
                    }
                    String statusLabel = "PLANNED".equalsIgnoreCase(ev.getStatus()) || "SCHEDULED".equalsIgnoreCase(ev.getStatus()) ? (isEnPopup ? "Planned" : "Planifié") :
                               ("UPCOMING".equalsIgnoreCase(ev.getStatus()) ? (isEnPopup ? "Upcoming" : "À Venir") :
                                ("ONGOING".equalsIgnoreCase(ev.getStatus()) ? (isEnPopup ? "Ongoing" : "En Cours") : (isEnPopup ? "Ended" : "Terminé")));
                    info += "\n" + (isEnPopup ? "§eStatus: §f" : "§eStatut: §f") + statusLabel;
                    this.popupText = info;

                    this.popupImage = LeagueData.getInstance().getEventTexture(ev.getId());
                    if (this.popupImage == null) {
                        // The fallback banner here comes from the tag, which also accepts pkv and
                        // ww.
                        String tag = ev.getTag() != null ? ev.getTag().toLowerCase() : "";
                        String key = tag.contains("pokevent") || tag.contains("uhc") || tag.contains("pkv") ? "pkv" : (tag.contains("loup") || tag.contains("werewolf") || tag.contains("ww") ? "ww" : "onyx");
                        this.popupImage = key.equals("pkv") ? BANNER_PKV : (key.equals("ww") ? BANNER_WW : BANNER_GUIDE);
                    }
                    this.scrollPopup = 0.0;
                    this.field_22787.method_1483().method_4873(class_1109.method_4758(ModSounds.BUTTON_CLICK, 1.0f));
                    return true;
                }
            }

            // Changelogs Global
            int rightX = px + 275;
            int rightW = 120;
            // Changelog rows start at py + 106 in the right column on a 20 px step.
            int changelogListY = contentYHome + 14;
            for (int j = 0; j < this.changelogs.size(); j++) {
                int itemY = changelogListY + j * 20 - (int) this.scrollHomeChangelog;
                if (mx >= rightX + 3 && mx <= rightX + rightW - 3 && my >= itemY && my <= itemY + 18) {
                    BackendSync.ChangelogEntry log = this.changelogs.get(j);
                    this.popupTitle = "Mise à jour " + log.version;
                    this.popupText = log.content;
                    // The banner comes from keyword matches in the entry's category, with the
                    // guide banner as the default.
                    String cat = log.category != null ? log.category.toLowerCase() : "";
                    String key = cat.contains("pokevent") || cat.contains("uhc") || cat.contains("pkv") ? "pkv" : (cat.contains("loup") || cat.contains("werewolf") || cat.contains("ww") ? "ww" : "onyx");
                    this.popupImage = key.equals("pkv") ? BANNER_PKV : (key.equals("ww") ? BANNER_WW : BANNER_GUIDE);
                    this.scrollPopup = 0.0;
                    this.field_22787.method_1483().method_4873(class_1109.method_4758(ModSounds.BUTTON_CLICK, 1.0f));
                    return true;
                }
            }
        }

        // Reached only when no own region matched, so the parent handles the click.
        return super.method_25402(mx, my, button);
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    /**
     * Button with the same gradient, outline and edge strips as drawGlossyRect, an optional label
     * scale, and ModSounds.BUTTON_CLICK in place of the parent's press sound.
     */
    private static class WelcomeButton extends class_4185 {
        private final float scale;

        protected WelcomeButton(int x, int y, int w, int h, class_2561 label, float scale, class_4185.class_4241 onPress) {
            super(x, y, w, h, label, onPress, field_40754);
            this.scale = scale;
        }

        protected WelcomeButton(int x, int y, int w, int h, class_2561 label, class_4185.class_4241 onPress) {
            // A scale of 1.0 takes the unscaled label path in the draw method.
            this(x, y, w, h, label, 1.0f, onPress);
        }

        @Override
        public void method_48579(class_332 ctx, int mx, int my, float delta) {
            // Nothing is drawn while field_22764 is false; render sets that flag for the warp and
            // back buttons each frame.
            if (!this.field_22764) return;
            boolean hovered = this.method_49606();

            int topBg = hovered ? -13276246 : -14013133;
            int botBg = hovered ? -15057299 : -15066080;
            int border = hovered ? -10114059 : -15592425;

            ModernRenderer.drawVerticalGradient(ctx, this.method_46426() + 1, this.method_46427() + 1, this.field_22758 - 2, this.field_22759 - 2, topBg, botBg);
            ctx.method_49601(this.method_46426(), this.method_46427(), this.field_22758, this.field_22759, border);
            ctx.method_25294(this.method_46426() + 1, this.method_46427() + 1, this.method_46426() + this.field_22758 - 1, this.method_46427() + 2, 0x30FFFFFF);
            ctx.method_25294(this.method_46426() + 1, this.method_46427() + this.field_22759 - 2, this.method_46426() + this.field_22758 - 1, this.method_46427() + this.field_22759 - 1, 0x30000000);

            class_2561 msg = this.method_25369();
            int tw = class_310.method_1551().field_1772.method_27525(msg);
            // The label is centred with its width and the 8 px line height multiplied by scale,
            // then the coordinates are divided by scale. Example: scale 0.82, width 100 and a 130
            // x 16 button at (170, 200) give scaledWidth 82 and scaledHeight 6, so drawX = 194 /
            // 0.82 ≈ 236 and drawY = 205 / 0.82 ≈ 250.
            if (this.scale != 1.0f) {
                ctx.method_51448().method_22903();
                ctx.method_51448().method_22905(this.scale, this.scale, 1.0f);
                float scaleRecip = 1.0f / this.scale;
                int scaledWidth = (int) ((float) tw * this.scale);
                int scaledHeight = (int) (8.0f * this.scale);
                int drawX = (int) (((float) this.method_46426() + (float) (this.field_22758 - scaledWidth) / 2.0f) * scaleRecip);
                int drawY = (int) (((float) this.method_46427() + (float) (this.field_22759 - scaledHeight) / 2.0f) * scaleRecip);
                ctx.method_51439(class_310.method_1551().field_1772, msg, drawX, drawY, -1511947, false);
                ctx.method_51448().method_22909();
            } else {
                // Unscaled labels are centred directly, using the 8 px line height.
                ctx.method_51439(class_310.method_1551().field_1772, msg, this.method_46426() + (this.field_22758 - tw) / 2, this.method_46427() + (this.field_22759 - 8) / 2, -1511947, false);
            }
        }

        /**
         * Plays ModSounds.BUTTON_CLICK through the given class_1144 with an argument of 1.0; the
         * parent method is not called.
         */
        @Override
        public void method_25354(class_1144 soundManager) {
            soundManager.method_4873(class_1109.method_4758(ModSounds.BUTTON_CLICK, 1.0f));
        }
    }

    /**
     * Immutable row data for the announcement lists and popups; eventId links an entry to its
     * LeagueData texture and is null for entries with no backing event, which then fall back to a
     * banner.
     */
    private static class Announcement {
        public final String title;
        public final String desc;
        public final String icon;
        public final String eventId;

        public Announcement(String title, String desc, String icon, String eventId) {
            this.title = title;
            this.desc = desc;
            this.icon = icon;
            this.eventId = eventId;
        }
    }
}
