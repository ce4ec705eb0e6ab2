/*
 * Draws a first-join onboarding screen inside a fixed 420×260 panel centred on the game window.
 * The panel has two tabs (information and rules/help), four rule categories that open a scrollable
 * text overlay, and an acceptance checkbox that gates the next button. Rendering and mouse
 * handling recompute the panel position from the screen size in each method, and they share the
 * fields that hold the active tab, sub-page, scroll offset and drag state. The render pass
 * computes the maximum scroll each frame, and the click and drag handlers reuse that value, so
 * they rely on at least one frame having been drawn. Pressing next once the box is ticked marks
 * onboarding as done in the phone state, saves it asynchronously and switches to the league
 * welcome screen.
 */
package net.velneza.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.velneza.arena.gui.ArenaModernButton;
import net.velneza.client.phone.PhoneDataManager;
import net.velneza.client.phone.PhoneState;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.sound.ModSounds;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_1109;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

/**
 * Marked for the client environment only, so it must only be referenced from client-side code.
 */
@Environment(EnvType.CLIENT)
public class OnyxOnboardingScreen extends class_437 {

    /**
     * Fixed panel size in GUI pixels; every position below is an offset from the top-left corner
     * found by centring this size, e.g. a 480-wide screen gives px = (480 - 420) / 2 = 30.
     */
    private static final int PANEL_W = 420;
    private static final int PANEL_H = 260;

    /**
     * Rule texts use a small markdown subset read by formatMarkdownLine: a leading "# " becomes a
     * gold bold header and a line wrapped in ** becomes yellow bold, while the doubled newlines
     * leave blank spacing lines. Each French string is shown followed by its English counterpart
     * in the same overlay.
     */
    private static final String RULES_GENERAL_FR =
            "# RÈGLES GÉNÉRALES\n\n" +

            // ── 1. VIE EN SOCIÉTÉ ─────────────────────────────────
            "**Respect & Fair-play**\n" +
            "Pas d'insulte, de harcèlement, de provocation ou de comportement discriminatoire dans le chat.\n\n" +

            "**Intégrité & Anti-arnaque**\n" +
            "Le vol, le pillage et les arnaques de Pokémon ou d'objets sont strictement interdits sous peine de sanction.\n\n" +

            // ── 2. COMPTE ────────────────────────────────────────────
            "**Compte unique**\n" +
            "Un seul compte Minecraft est autorisé par personne. L'utilisation de multi-comptes est interdite (bannissement de tous les comptes associés).\n\n" +

            // ── 3. SERVEUR & INFRASTRUCTURE ──────────────────────────────
            "**Règles du serveur**\n" +
            "Les règles globales de Cobblemon Academy 2.0 s'appliquent en complément sur l'ensemble de nos infrastructures.\n\n" +

            // ── 4. SALONS ──────────────────────────────────────
            "**Organisation & Salons**\n" +
            "Le spam, le hors-sujet et le partage de contenus inappropriés ou NSFW sont interdits dans tous nos salons et canaux.\n\n" +

            "**Publicité**\n" +
            "La publicité non autorisée sous toutes ses formes (liens externes, serveurs) est interdite.\n\n" +

            "**Échelle de sanctions**\n" +
            "Toute infraction entraînera une sanction progressive : Avertissement ➔ Mute ➔ Kick ➔ Ban temporaire ➔ Ban définitif.";

    private static final String RULES_GENERAL_EN =
            "# GENERAL RULES\n\n" +

            // ── 1. COMMUNITY ────────────────────────────────
            "**Respect & Fair-play**\n" +
            "No insults, harassment, provocation, or discriminatory behavior in the chat.\n\n" +

            "**Integrity & Anti-scam**\n" +
            "Theft, griefing, and scamming of Pokémon or items are strictly prohibited.\n\n" +

            // ── 2. ACCOUNTS ──────────────────────────────────────
            "**Unique account**\n" +
            "Only one Minecraft account is allowed per person. Multi-accounting is forbidden (all associated accounts will be banned).\n\n" +

            // ── 3. SERVER & INFRASTRUCTURE ─────────────────────────
            "**Server rules**\n" +
            "The global rules of Cobblemon Academy 2.0 apply in addition across all our infrastructures.\n\n" +

            // ── 4. CHANNELS ───────────────────────────────
            "**Organization & Channels**\n" +
            "Spamming, off-topic messages, and sharing inappropriate or NSFW content are prohibited in all channels.\n\n" +

            "**Advertisement**\n" +
            "Unauthorized advertising in any form (external links, other servers) is prohibited.\n\n" +

            "**Sanctions scale**\n" +
            "Any infraction will result in progressive sanctions: Warning ➔ Mute ➔ Kick ➔ Temp Ban ➔ Permanent Ban.";

    /**
     * Same markup as the general rules; shown together with the English text on sub-page 2.
     */
    private static final String RULES_ONYX_FR =
            "# RÈGLES DE LA LIGUE ONYX\n\n" +

            "**Interdiction des soins**\n" +
            "L'utilisation d'objets de soin (potions, rappels, baies, etc.) est strictement interdite durant tous les combats officiels de la ligue.\n\n" +

            "**Clauses de combat Smogon**\n" +
            "Les combats de la ligue respectent les clauses compétitives standards : Sleep Clause, Evasion Clause, Species Clause et OHKO Clause.\n\n" +

            "**Interdiction de la triche**\n" +
            "L'utilisation de cheats (X-Ray, Freecam, autoclickers, etc.) ou l'exploitation de bugs entraîne un bannissement immédiat et définitif.";

    private static final String RULES_ONYX_EN =
            "# ONYX LEAGUE RULES\n\n" +

            "**Healing items prohibition**\n" +
            "The use of healing items (potions, revives, berries, etc.) is strictly forbidden during all official league battles.\n\n" +

            "**Smogon battle clauses**\n" +
            "League battles follow standard competitive clauses: Sleep Clause, Evasion Clause, Species Clause, and OHKO Clause.\n\n" +

            "**Cheating prohibition**\n" +
            "Using cheats (X-Ray, Freecam, autoclickers, etc.) or exploiting bugs results in an immediate and permanent ban.";

    /**
     * Shown together with the English text on sub-page 3.
     */
    private static final String RULES_WEREWOLF_FR =
            "# RÈGLES DU LOUP-GAROU\n\n" +

            // ── Mécanique Nocturne ──────────────────────────
            "**Silence nocturne**\n" +
            "Un silence strict est obligatoire durant toute la phase de nuit. Aucun message écrit en chat ni parole en vocal (y compris chuchotement) n'est autorisé.\n\n" +

            // ── Mécanique Diurne ────────────────────────────
            "**Chat vocal de jour**\n" +
            "Le chat de proximité (proximity chat) et les chuchotements sont autorisés durant la journée pour débattre et voter.\n\n" +

            // ── Interdictions ───────────────────────────────
            "**Interdiction du metagaming**\n" +
            "L'utilisation de Discord externe, de minimap ou de freecam pour obtenir des informations sur les rôles est formellement interdite (exclusion de la session de jeu).";

    private static final String RULES_WEREWOLF_EN =
            "# WEREWOLF RULES\n\n" +

            // ── Night Mechanics ─────────────────────────────
            "**Night silence**\n" +
            "Strict silence is mandatory during the entire night phase. No written chat messages or voice communication (including whispers) are allowed.\n\n" +

            // ── Day Mechanics ───────────────────────────────
            "**Day voice chat**\n" +
            "Proximity voice chat and whispers are permitted during the day phase to debate and vote.\n\n" +

            // ── Prohibitions ────────────────────────────────
            "**Metagaming prohibition**\n" +
            "Using external Discord, minimaps, or freecam to gather information about roles is strictly forbidden (results in exclusion from the game session).";

    /**
     * Shown together with the English text on sub-page 4.
     */
    private static final String RULES_POKEVENT_FR =
            "# RÈGLES DES TOURNOIS POKÉVENT UHC\n\n" +

            // ── Format du tournoi ──────────────────────
            "**Mode UHC (Ultra Hardcore)**\n" +
            "La régénération naturelle de la vie est désactivée. Les soins doivent être faits via des pommes d'or ou des capacités de soin Pokémon.\n\n" +

            // ── Limites de zone ───────────────────────────────────────────
            "**Réduction de la bordure**\n" +
            "La zone de jeu se rétrécit de manière continue à partir d'une bordure initiale de 4000 blocs pour forcer les rencontres.\n\n" +

            // ── Combats et Duels ───────────────────────────────
            "**Lancement de duel**\n" +
            "Les duels s'initient en scannant un dresseur adverse avec le Pokédex. Une défaite en combat officiel entraîne l'élimination définitive du tournoi.";

    private static final String RULES_POKEVENT_EN =
            "# POKEVENT UHC TOURNAMENT RULES\n\n" +

            // ── Tournament Format ──────────────────────────────
            "**UHC (Ultra Hardcore) Mode**\n" +
            "Natural health regeneration is disabled. Healing must be achieved via golden apples or Pokémon healing moves.\n\n" +

            // ── Zone limits ───────────────────────────────────────────────
            "**Shrinking world border**\n" +
            "The play area continuously shrinks from an initial 4000-block border to force player encounters.\n\n" +

            // ── Combat and Duels ───────────────────────────────
            "**Initiating duels**\n" +
            "Duels are started by scanning an opposing trainer with your Pokedex. Defeat in an official battle results in permanent tournament elimination.";

    /**
     * Set only by clicking the checkbox area; it drives the checkmark drawing and the next
     * button's active flag, and the button's action checks it again before saving.
     */
    private boolean accepted = false;
    private int activeTab = 0; // 0 = Information, 1 = Rules & Help
    private int activeSubPage = 0; // 0 = None, 1 = Rules Général, 2 = Onyx League, 3 = Werewolf, 4 = Pokévent
    /**
     * Scroll offset of the rules overlay in pixels (10 per wrapped line), clamped to
     * 0..maxScrollRules wherever it changes and reset to 0 when a sub-page opens or closes.
     */
    private double scrollRules = 0;
    /**
     * Recomputed on each render from the wrapped line count; the click and drag handlers read the
     * value from the last frame, and zero means the text fits and no scrollbar is drawn or
     * hit-tested.
     */
    private double maxScrollRules = 0;
    private ArenaModernButton nextBtn;
    /**
     * True between a left press on the scrollbar handle and the next left release; while set,
     * dragging moves the text and the handle is drawn in a lighter colour.
     */
    private boolean draggingRulesScrollbar = false;
    /**
     * Mouse Y and scroll offset captured at the press, so a drag is applied as the total distance
     * from this origin rather than accumulated from each event's dy.
     */
    private double scrollbarDragStartY = 0;
    private double scrollbarDragStartScroll = 0;

    public OnyxOnboardingScreen() {
        super(class_2561.method_43470("Bienvenue sur Cobblemon Academy 2.0"));
    }

    /**
     * Builds the only widget, the next button; the language is read here, so its label follows the
     * language that was active when the screen was last initialised.
     */
    @Override
    protected void method_25426() {
        // Removes widgets from an earlier initialisation, such as after a window resize, so only
        // one next button exists.
        method_37067();
        int px = (this.field_22789 - PANEL_W) / 2;
        int py = (this.field_22790 - PANEL_H) / 2;

        boolean isEn = LanguageUtil.isEnglish();
        String nextText = isEn ? "Next ➔" : "Suivant ➔";
        // The button sits in the bottom-right corner of the panel: with px = 30 it spans x
        // 345..437, ending 13 px inside the panel edge. The action tests accepted again, so a
        // press while the checkbox is off does nothing.
        this.nextBtn = new ArenaModernButton(px + PANEL_W - 105, py + PANEL_H - 28, 92, 20, class_2561.method_43470(nextText), b -> {
            if (accepted) {
                // Completion is persisted before leaving: the state is flagged, the save runs in
                // the background, then the league welcome screen replaces this one without waiting
                // for the save.
                PhoneState state = PhoneDataManager.getState();
                state.onboardingCompleted = true;
                state.acceptedRulesVersion = 2; // Marquer l'écran comme montré et lu !
                PhoneDataManager.saveAsync();
                // Passer à l'écran de bienvenue de Ligue Onyx
                this.field_22787.method_1507(new OnyxLeagueWelcomeScreen());
            }
        }, 0);
        // accepted belongs to this screen instance, so after a re-initialisation the new button
        // starts with the same enabled state as the checkbox.
        this.nextBtn.field_22763 = this.accepted;
        this.method_37063(this.nextBtn);

    }

    @Override
    public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {
        // Empty override: the background is drawn in render instead
    }

    /**
     * Greedy word wrap on single spaces: each word joins the current line while the line's width,
     * measured with the screen's font, stays within width; otherwise the line is emitted and the
     * word starts a new one. Words are never split, so one word wider than width gives a line
     * wider than width. Null or empty text returns an empty list.
     */
    private java.util.List<String> wrapText(String text, int width) {
        java.util.List<String> lines = new java.util.ArrayList<>();
        if (text == null || text.isEmpty()) return lines;
        String[] words = text.split(" ");
        StringBuilder currentLine = new StringBuilder();

        for (String word : words) {
            // Example with width 176: if the current line plus " mod" still measures 176 px or
            // less, the word is appended; the first word that pushes past 176 is placed at the
            // start of the next line instead.
            String test = currentLine.length() == 0 ? word : currentLine + " " + word;
            if (this.field_22793.method_1727(test) <= width) {
                currentLine.append(currentLine.length() == 0 ? word : " " + word);
            } else {
                lines.add(currentLine.toString());
                currentLine = new StringBuilder(word);
            }
        }
        // Flushes the last partial line; without this the final words would never be added.
        if (currentLine.length() > 0) {
            lines.add(currentLine.toString());
        }
        return lines;
    }

    /**
     * Splits on newlines keeping trailing empty entries (limit -1), formats each raw line and
     * word-wraps it; lines that format to empty become one blank line so paragraph spacing
     * survives.
     */
    private java.util.List<String> wrapMarkdownText(String text, int width) {
        java.util.List<String> wrapped = new java.util.ArrayList<>();
        if (text == null || text.isEmpty()) return wrapped;

        String[] rawLines = text.split("\n", -1);
        for (String raw : rawLines) {
            String formatted = formatMarkdownLine(raw);
            if (formatted.isEmpty()) {
                wrapped.add("");
            } else {
                wrapped.addAll(wrapText(formatted, width));
            }
        }
        return wrapped;
    }

    /**
     * Turns one markdown-like line into a string with section-sign colour codes. Headers are
     * matched on the trimmed line and returned immediately, so they get no bold or bullet
     * processing; "# " is tested first but does not catch "## " lines, because those start with
     * "##".
     */
    private String formatMarkdownLine(String line) {
        if (line == null) return "";
        String trimmed = line.trim();
        if (trimmed.startsWith("# ")) {
            return "§6§l" + trimmed.substring(2); // Header 1: Gold Bold
        } else if (trimmed.startsWith("## ")) {
            return "§6§l" + trimmed.substring(3); // Header 2: Gold Bold
        } else if (trimmed.startsWith("### ")) {
            return "§b§l" + trimmed.substring(4); // Header 3: Cyan Bold
        }

        String formatted = line;
        // Bold: **text** -> §e§l text §r color
        while (formatted.contains("**")) {
            int first = formatted.indexOf("**");
            int second = formatted.indexOf("**", first + 2);
            if (second == -1) break;
            formatted = formatted.substring(0, first) + "§e§l" +
                        formatted.substring(first + 2, second) + "§r" + getLineColorPrefix(formatted, first);
        }

        // Bullet point markers
        if (trimmed.startsWith("- ")) {
            formatted = "  §7• §f" + formatted.substring(formatted.indexOf("- ") + 2);
        } else if (trimmed.startsWith("* ")) {
            formatted = "  §7• §f" + formatted.substring(formatted.indexOf("* ") + 2);
        }

        return formatted;
    }

    /**
     * Walks backwards from two characters before index to the nearest § that has a following
     * character and returns that two-character code; e.g. "§7ab**x**" with index 4 scans from 2
     * down to 0 and returns "§7". With no match it falls back to white.
     */
    private String getLineColorPrefix(String text, int index) {
        // Find the most recent color code preceding index (starts searching at index-2)
        for (int i = index - 2; i >= 0; i--) {
            if (text.charAt(i) == '§' && i + 1 < text.length()) {
                char code = text.charAt(i + 1);
                return "§" + code;
            }
        }
        return "§f"; // Default is § white
    }


    /**
     * Draws the whole screen each frame in a fixed order: backdrop, panel, title, then either the
     * main page (tabs, tab content, checkbox) or the rules overlay, and finally the widgets
     * through super, so the next button lands on top.
     */
    @Override
    public void method_25394(class_332 ctx, int mx, int my, float delta) {
        // With a world loaded the backdrop is translucent so the game shows through; without one
        // it is fully opaque.
        if (this.field_22787 != null && this.field_22787.field_1687 != null) {
            ctx.method_25294(0, 0, this.field_22789, this.field_22790, 0xB8060A14); // Semi-transparent dark bg
        } else {
            ctx.method_25294(0, 0, this.field_22789, this.field_22790, 0xFF080D1A); // Solid dark bg
        }
        int px = (this.field_22789 - PANEL_W) / 2;
        int py = (this.field_22790 - PANEL_H) / 2;

        // Afficher/cacher les boutons fonctionnels de nav selon la sous-page
        this.nextBtn.field_22764 = (activeSubPage == 0);
        this.nextBtn.field_22763 = accepted;

        LeagueUI.panel(ctx, px, py, PANEL_W, PANEL_H, 28, 1.0f);

        boolean isEn = LanguageUtil.isEnglish();
        // Title
        ctx.method_25303(field_22793, "✦ COBBLEMON ACADEMY 2.0", px + 14, py + 7, 0xFFFFB830);
        String subtitle = isEn ? "VelneZa Client · First Join & Server Rules" : "VelneZa Client · Première Connexion & Règlement";
        ctx.method_51433(field_22793, subtitle, px + 14, py + 18, 0xFF94A3B8, false);
        
        // Main page; activeSubPage values 1 to 4 show the rules overlay in the else branch
        // instead.
        if (activeSubPage == 0) {
            // ── Tabs navigation ──
            int tabY = py + 34;
            // Two 193 px tabs with a 6 px gap fill the panel between 14 px margins: 14 + 193 + 6 +
            // 193 = 406 = 420 - 14. mouseClicked tests the same rectangles.
            int tabW = 193;
            
            String infoLabel = isEn ? "✦ Information" : "✦ Information";
            String rulesLabel = isEn ? "📜 Rules & Guide" : "📜 Règles & Aides";
            
            // Tab 1: Information
            boolean infoHovered = mx >= px + 14 && mx <= px + 14 + tabW && my >= tabY && my <= tabY + 18;
            // Colour priority is active, then hovered, then idle; the second tab uses the same
            // scheme.
            int infoBg = activeTab == 0 ? 0xFF1E2D44 : (infoHovered ? 0xFF151D2E : 0xFF0F172A);
            int infoBorder = activeTab == 0 ? 0xFF38BDF8 : (infoHovered ? 0xFF2F405E : 0xFF24344D);
            ModernRenderer.drawRoundedRectWithBorder(ctx, px + 14, tabY, tabW, 18, 5, infoBg, infoBorder, 1);
            int infoCol = activeTab == 0 ? 0xFFFFFFFF : (infoHovered ? 0xFFCBD5E1 : 0xFF64748B);
            ctx.method_25300(field_22793, infoLabel, px + 14 + tabW / 2, tabY + 5, infoCol);
            
            // Tab 2: Rules & Help
            boolean rulesHovered = mx >= px + 14 + tabW + 6 && mx <= px + PANEL_W - 14 && my >= tabY && my <= tabY + 18;
            int rulesBg = activeTab == 1 ? 0xFF1E2D44 : (rulesHovered ? 0xFF151D2E : 0xFF0F172A);
            int rulesBorder = activeTab == 1 ? 0xFF38BDF8 : (rulesHovered ? 0xFF2F405E : 0xFF24344D);
            ModernRenderer.drawRoundedRectWithBorder(ctx, px + 14 + tabW + 6, tabY, tabW, 18, 5, rulesBg, rulesBorder, 1);
            int rulesCol = activeTab == 1 ? 0xFFFFFFFF : (rulesHovered ? 0xFFCBD5E1 : 0xFF64748B);
            ctx.method_25300(field_22793, rulesLabel, px + 14 + tabW + 6 + tabW / 2, tabY + 5, rulesCol);

            // ── Content Area ──
            int colW = 192;
            int col1X = px + 14;
            int col2X = px + 14 + colW + 8;
            int contentY = py + 58;
            
            if (activeTab == 0) {
                // Column 1: PROJECT & VISION
                int cardH = 108;
                ModernRenderer.drawRoundedRectWithBorder(ctx, col1X, contentY, colW, cardH, 6, 0xFF101928, 0xFF22314A, 1);
                ctx.method_51433(field_22793, "§6✦ " + (isEn ? "PROJECT & VISION" : "PROJET & VISION"), col1X + 8, contentY + 7, 0xFFFFFFFF, false);
                ctx.method_25294(col1X + 8, contentY + 18, col1X + colW - 8, contentY + 19, 0x3038BDF8);
                
                String col1Text = isEn ? 
                    "Welcome to this mod created by §eAlex_Builder§f. Its goal is to let the Cobblemon Academy 2.0 community express itself and offer a brand new gameplay experience. Created by the community, for the community!" :
                    "Bienvenue sur ce mod créé par §eAlex_Builder§f. Son but est de faire exprimer la communauté Cobblemon Academy 2.0 et lui faire vivre une toute nouvelle expérience de jeu. Créé par la communauté, pour la communauté !";
                
                // Wrapped to the card width minus 8 px padding on each side (176 px) and drawn at
                // 10 px per line.
                List<String> wrapped1 = wrapText(col1Text, colW - 16);
                int y1 = contentY + 24;
                for (String line : wrapped1) {
                    ctx.method_51433(field_22793, line, col1X + 8, y1, 0xFFE2E8F0, false);
                    y1 += 10;
                }
                
                // Column 2: ACTIVE FEATURES
                ModernRenderer.drawRoundedRectWithBorder(ctx, col2X, contentY, colW, cardH, 6, 0xFF101928, 0xFF22314A, 1);
                ctx.method_51433(field_22793, "§b⚡ " + (isEn ? "ACTIVE FEATURES" : "FONCTIONNALITÉS"), col2X + 8, contentY + 7, 0xFFFFFFFF, false);
                ctx.method_25294(col2X + 8, contentY + 18, col2X + colW - 8, contentY + 19, 0x3038BDF8);
                
                String col2Text = isEn ?
                    "Onyx League Minimal, Werewolf Mode, and Pokévent UHC/BR are currently active. Keep updated on Discord and try to defeat the League Master!" :
                    "Ligue Onyx Minimal, Loup-Garou et Pokévent UHC/BR sont actifs. Tenez-vous informés sur Discord et tentez de détrôner le Maître de la Ligue !";
                
                List<String> wrapped2 = wrapText(col2Text, colW - 16);
                int y2 = contentY + 24;
                for (String line : wrapped2) {
                    ctx.method_51433(field_22793, line, col2X + 8, y2, 0xFFE2E8F0, false);
                    y2 += 10;
                }
                
                // Tip strip along the bottom of the second card, starting 24 px above its lower
                // edge.
                ModernRenderer.drawRoundedRect(ctx, col2X + 6, contentY + cardH - 24, colW - 12, 18, 4, 0x400D1522);
                ctx.method_51433(field_22793, isEn ? "§a💡 Tip: §7/velneza opens home" : "§a💡 Astuce : §7/velneza ouvre l'accueil", col2X + 10, contentY + cardH - 19, 0xFFFFFFFF, false);
                
                // ALERTE WARNING AVERTISSEMENT ALPHA (sous les colonnes !)
                int alertY = py + 172;
                int alertH = 48;
                ModernRenderer.drawRoundedRectWithBorder(ctx, col1X, alertY, PANEL_W - 28, alertH, 6, 0x25F59E0B, 0x60F59E0B, 1);
                ctx.method_51433(field_22793, "§e⚠ " + (isEn ? "ALPHA VERSION NOTICE" : "AVERTISSEMENT VERSION ALPHA"), col1X + 8, alertY + 6, 0xFFFFFFFF, false);
                String alphaNotice = isEn ? 
                    "This is an active alpha: features are under continuous implementation and testing. Minor bugs may occur — please feel free to create a report ticket on our Discord!" :
                    "Ceci est une alpha : les fonctionnalités sont en implémentation et tests progressifs. Des bugs peuvent survenir, n'hésitez pas à faire un ticket sur le Discord VelneZa !";
                List<String> wrappedAlpha = wrapText(alphaNotice, PANEL_W - 44);
                int yAlpha = alertY + 18;
                for (String line : wrappedAlpha) {
                    ctx.method_51433(field_22793, line, col1X + 8, yAlpha, 0xFFFCD34D, false);
                    yAlpha += 9;
                }
                
            } else {
                // Column 1: RULE CATEGORIES BUTTONS
                String[] btnLabels = {
                    isEn ? "📜 General Rules" : "📜 Règles Générales",
                    isEn ? "🏆 Onyx League" : "🏆 Ligue Onyx",
                    isEn ? "🐺 Werewolf Mode" : "🐺 Mode Loup-Garou",
                    isEn ? "⚔ Pokévent UHC" : "⚔ Tournois Pokévent UHC"
                };
                
                // Four category rows, 22 px tall every 26 px; row i opens sub-page i + 1 in
                // mouseClicked, so the label order must match the switch in the overlay branch.
                for (int i = 0; i < 4; i++) {
                    int by = contentY + i * 26;
                    boolean btnHovered = mx >= col1X && mx <= col1X + colW && my >= by && my <= by + 22;
                    int btnBg = btnHovered ? 0xFF1E2D44 : 0xFF101928;
                    int btnBorder = btnHovered ? 0xFF38BDF8 : 0xFF22314A;
                    ModernRenderer.drawRoundedRectWithBorder(ctx, col1X, by, colW, 22, 5, btnBg, btnBorder, 1);
                    ctx.method_51433(field_22793, btnLabels[i], col1X + 10, by + 7, btnHovered ? 0xFFFFFFFF : 0xFFCBD5E1, false);
                    ctx.method_51433(field_22793, "§8▶", col1X + colW - 14, by + 7, 0xFFFFFFFF, false);
                }
                
                // Column 2: KEYS & COMMANDS
                int rCardH = 100;
                ModernRenderer.drawRoundedRectWithBorder(ctx, col2X, contentY, colW, rCardH, 6, 0xFF101928, 0xFF22314A, 1);
                ctx.method_51433(field_22793, "§6⌨ " + (isEn ? "KEYS & CONTROLS" : "TOUCHES & COMMANDES"), col2X + 8, contentY + 7, 0xFFFFFFFF, false);
                ctx.method_25294(col2X + 8, contentY + 18, col2X + colW - 8, contentY + 19, 0x3038BDF8);
                
                ctx.method_51433(field_22793, "§b[K] §f: " + (isEn ? "Side Menu" : "Menu Latéral"), col2X + 8, contentY + 24, 0xFFFFFFFF, false);
                ctx.method_51433(field_22793, "§b[P] §f: " + (isEn ? "Pokévent Abilities" : "Capacités Pokévent"), col2X + 8, contentY + 36, 0xFFFFFFFF, false);
                ctx.method_51433(field_22793, "§b[/velneza] §f: " + (isEn ? "Home Dashboard" : "Accueil & Events"), col2X + 8, contentY + 48, 0xFFFFFFFF, false);
                
                ctx.method_51433(field_22793, "§e✦ " + (isEn ? "Profile & Gyms:" : "Profil & Arènes :"), col2X + 8, contentY + 63, 0xFFFFFFFF, false);
                ctx.method_51433(field_22793, "§7" + (isEn ? "View badges in side menu." : "Infos/badges dans le menu."), col2X + 8, contentY + 74, 0xFF94A3B8, false);
                
                ctx.method_51433(field_22793, "§9" + (isEn ? "Join our Discord for help!" : "Rejoignez le Discord !"), col2X + 8, contentY + 86, 0xFFFFFFFF, false);
                
                // Info help box under buttons
                ModernRenderer.drawRoundedRect(ctx, col1X, contentY + 108, PANEL_W - 28, 20, 4, 0x400D1522);
                ctx.method_51433(field_22793, isEn ? "§eℹ Click a category to read the detailed rules." : "§eℹ Cliquez sur une catégorie pour lire les règles détaillées.", col1X + 8, contentY + 114, 0xFFFFFFFF, false);
            }

            // ── Zone inférieure pour la Case à cocher ──
            ctx.method_25294(px + 14, py + PANEL_H - 34, px + PANEL_W - 14, py + PANEL_H - 33, 0x4038BDF8);
            
            // The box is 12 px square and sits 24 px above the panel bottom, on the same row as
            // the next button.
            int cbX = px + 14;
            int cbY = py + PANEL_H - 24;
            int cbSize = 12;
            
            // The hover area is 220 px wide so the label to the right of the box counts too;
            // mouseClicked uses the same width with a 14 px height.
            boolean cbHovered = mx >= cbX && mx <= cbX + 220 && my >= cbY && my <= cbY + cbSize;
            int cbBg = accepted ? 0xFF0E4A7D : (cbHovered ? 0xFF1A263B : 0xFF101928);
            int cbBorder = accepted ? 0xFF38BDF8 : (cbHovered ? 0xFF5F7596 : 0xFF24344D);
            
            ModernRenderer.drawRoundedRectWithBorder(ctx, cbX, cbY, cbSize, cbSize, 3, cbBg, cbBorder, 1);
            if (accepted) {
                ctx.method_51433(field_22793, "§b✔", cbX + 2, cbY + 2, 0xFFFFFFFF, false);
            }
            String label = isEn ? "I understand and accept the server rules" : "J'ai lu et j'accepte le règlement du serveur";
            ctx.method_51433(field_22793, label, cbX + cbSize + 6, cbY + 2, accepted ? 0xFFFFFFFF : (cbHovered ? 0xFFCBD5E1 : 0xFF8A9BB8), false);

        } else {
            // ── Sub-page (Rules Overlay View) ──
            int overlayY = py + 32;
            int overlayH = PANEL_H - 42;
            
            ModernRenderer.drawRoundedRectWithBorder(ctx, px + 10, overlayY, PANEL_W - 20, overlayH, 8, 0xF80A0E18, 0xFF38BDF8, 1);
            
            String subTitle = "";
            String fullRuleText = "";

            // Each case shows the French text then the English one whatever the language; only the
            // heading follows the language. Any other value leaves both strings empty, so only the
            // alpha warning would show.
            switch (activeSubPage) {
                case 1: 
                    subTitle = isEn ? "GENERAL RULES" : "RÈGLES GÉNÉRALES";
                    fullRuleText = RULES_GENERAL_FR + "\n\n" + RULES_GENERAL_EN;
                    break;
                case 2: 
                    subTitle = isEn ? "ONYX LEAGUE RULES" : "RÈGLES DE LA LIGUE ONYX";
                    fullRuleText = RULES_ONYX_FR + "\n\n" + RULES_ONYX_EN;
                    break;
                case 3: 
                    subTitle = isEn ? "WEREWOLF RULES" : "RÈGLES DU LOUP-GAROU";
                    fullRuleText = RULES_WEREWOLF_FR + "\n\n" + RULES_WEREWOLF_EN;
                    break;
                case 4: 
                    subTitle = isEn ? "POKÉVENT UHC RULES" : "RÈGLES DU POKÉVENT UHC";
                    fullRuleText = RULES_POKEVENT_FR + "\n\n" + RULES_POKEVENT_EN;
                    break;
            }
            
            // Append the standard Alpha warning disclaimer natively translated
            String alphaWarning = "\n\n§e§o* " + (isEn ? 
                "This is an alpha, features are in progressive implementation and testing, bugs may occur, please create a ticket on the VelneZa Discord!" : 
                "Ceci est une alpha, les fonctionnalités sont en implémentation et tests progressifs, des bugs peuvent survenir, vous pouvez réaliser un ticket sur le Discord VelneZa !") + " *";
            
            fullRuleText += alphaWarning;

            // Render sub-header
            ctx.method_51433(field_22793, "§6§l" + subTitle, px + 20, overlayY + 10, 0xFFFFFFFF, false);
            
            // Return button
            int retX = px + PANEL_W - 80;
            int retY = overlayY + 8;
            boolean retHovered = mx >= retX && mx <= retX + 60 && my >= retY && my <= retY + 16;
            int retBg = retHovered ? 0xFF1E2D44 : 0xFF151D2E;
            int retBorder = retHovered ? 0xFF38BDF8 : 0xFF24344D;
            ModernRenderer.drawRoundedRectWithBorder(ctx, retX, retY, 60, 16, 4, retBg, retBorder, 1);
            String retLabel = isEn ? "◀ Back" : "◀ Retour";
            ctx.method_25300(field_22793, retLabel, retX + 30, retY + 4, retHovered ? 0xFFFFFFFF : 0xFF94A3B8);
            
            // Scissor clipping
            int scissorX = px + 18;
            int scissorY = overlayY + 28;
            int scissorW = PANEL_W - 36;
            int scissorH = overlayH - 36;
            
            List<String> wrappedRules = new ArrayList<>();
            // split without a limit drops trailing empty strings; whitespace-only lines become
            // blank entries and every other line is formatted and wrapped on its own, each wrapped
            // line taking 10 px.
            for (String line : fullRuleText.split("\n")) {
                if (line.trim().isEmpty()) {
                    wrappedRules.add("");
                } else {
                    wrappedRules.addAll(wrapMarkdownText(line, scissorW - 12));
                }
            }
            
            // Scroll range in pixels. Example: 40 wrapped lines are 400 px, so maxScrollRules =
            // 400 - 182 = 218; 18 lines or fewer fit in 182 px and give 0.
            maxScrollRules = Math.max(0, wrappedRules.size() * 10 - scissorH);
            
            // Scissoring clips drawing to the viewport; it must be paired with the disable call
            // after the loop, or later drawing would stay clipped.
            ctx.method_44379(scissorX, scissorY, scissorX + scissorW, scissorY + scissorH);
            // The first line is drawn 2 px below the viewport top, shifted up by the scroll
            // offset.
            int ry = scissorY + 2 - (int)scrollRules;
            for (String line : wrappedRules) {
                // Skips lines wholly outside the viewport; lines straddling its edges are still
                // drawn and cut by the scissor.
                if (ry + 10 >= scissorY && ry <= scissorY + scissorH) {
                    ctx.method_51433(field_22793, line, scissorX + 2, ry, 0xFFE2E8F0, false);
                }
                ry += 10;
            }
            ctx.method_44380();

            // Scrollbar for Rules overlay
            if (maxScrollRules > 0) {
                int scrollTrackX = scissorX + scissorW - 4;
                // Handle height is the viewport height times the visible fraction, at least 12 px.
                // With 400 px of text: 182 / 400 × 182 ≈ 82 px, leaving a 100 px track, so at
                // scroll 109 (half of 218) the handle top is scissorY + 50.
                int handleH = Math.max(12, (int) ((double) scissorH / (wrappedRules.size() * 10) * scissorH));
                int handleY = scissorY + (int) ((scrollRules / maxScrollRules) * (scissorH - handleH));
                ctx.method_25294(scrollTrackX, scissorY, scrollTrackX + 3, scissorY + scissorH, 0x20FFFFFF);
                int thumbColor = draggingRulesScrollbar ? 0xFF7DD3FC : 0xFF38BDF8;
                ctx.method_25294(scrollTrackX, handleY, scrollTrackX + 3, handleY + handleH, thumbColor);
            }
        }

        super.method_25394(ctx, mx, my, delta);
    }

    /**
     * Hit tests repeat the render geometry in priority order: on a sub-page every click is
     * consumed (back button, scrollbar, or nothing); on the main page the checkbox comes first,
     * then the two tabs, then the category rows when the rules tab is active, and anything else
     * goes to the default handling.
     */
    @Override
    public boolean method_25402(double mx, double my, int button) {
        int px = (this.field_22789 - PANEL_W) / 2;
        int py = (this.field_22790 - PANEL_H) / 2;
        
        if (activeSubPage != 0) {
            // Sub-page navigation click
            int overlayY = py + 32;
            int overlayH = PANEL_H - 42;
            
            // Return button clicked
            int retX = px + PANEL_W - 80;
            int retY = overlayY + 8;
            // Back returns to the main page with scroll and drag state cleared, so the next
            // category opens at its top.
            if (mx >= retX && mx <= retX + 60 && my >= retY && my <= retY + 16) {
                activeSubPage = 0;
                scrollRules = 0;
                draggingRulesScrollbar = false;
                if (this.field_22787 != null) {
                    this.field_22787.method_1483().method_4873(class_1109.method_4758(ModSounds.BUTTON_CLICK, 1.0f));
                }
                return true;
            }
            
            // Scrollbar dragging or jumping
            if (button == 0 && maxScrollRules > 0) {
                int scissorX = px + 18;
                int scissorY = overlayY + 28;
                int scissorW = PANEL_W - 36;
                int scissorH = overlayH - 36;
                
                // When maxScrollRules is positive it equals content height minus viewport height,
                // so adding the viewport back gives the content height in pixels, the same divisor
                // render uses, so this handle matches the drawn one.
                int totalLines = (scissorH + (int) maxScrollRules);
                int handleH = Math.max(12, (int) ((double)scissorH / totalLines * scissorH));
                int handleY = scissorY + (int) ((scrollRules / maxScrollRules) * (scissorH - handleH));
                int scrollTrackX = scissorX + scissorW - 4;
                
                // The hit band runs from 4 px left of the track to 8 px past its left edge, wider
                // than the 3 px drawn bar.
                if (mx >= scrollTrackX - 4 && mx <= scrollTrackX + 8) {
                    // Pressing on the handle starts a drag anchored at the current mouse Y and
                    // scroll offset.
                    if (my >= handleY && my <= handleY + handleH) {
                        draggingRulesScrollbar = true;
                        scrollbarDragStartY = my;
                        scrollbarDragStartScroll = scrollRules;
                        return true;
                    } else if (my >= scissorY && my <= scissorY + scissorH) {
                        // Pressing elsewhere on the track jumps so the handle centre lands under
                        // the cursor. Example with an 82 px handle and 100 px track: a click 91 px
                        // below scissorY gives ratio (91 - 41) / 100 = 0.5, so scroll becomes half
                        // of maxScrollRules; the result is clamped at both ends.
                        double ratio = (my - scissorY - handleH / 2.0) / (scissorH - handleH);
                        scrollRules = Math.max(0, Math.min(maxScrollRules, ratio * maxScrollRules));
                        return true;
                    }
                }
            }
            // Consumes every other click on a sub-page so the hidden main-page controls cannot
            // react.
            return true;
        }

        // Checkbox click
        int cbX = px + 14;
        int cbY = py + PANEL_H - 24;
        int cbW = 220;
        int cbH = 14;
        // The click area is 220×14, slightly taller than the 12 px drawn box, and covers the
        // label. Toggling also updates the button immediately rather than waiting for the next
        // frame.
        if (mx >= cbX && mx <= cbX + cbW && my >= cbY && my <= cbY + cbH) {
            accepted = !accepted;
            this.nextBtn.field_22763 = accepted;
            if (this.field_22787 != null) {
                this.field_22787.method_1483().method_4873(class_1109.method_4758(ModSounds.BUTTON_CLICK, 1.0f));
            }
            return true;
        }

        // Tabs navigation
        int tabY = py + 34;
        int tabW = 193;
        
        // Tab 1: Info
        if (mx >= px + 14 && mx <= px + 14 + tabW && my >= tabY && my <= tabY + 18) {
            activeTab = 0;
            if (this.field_22787 != null) {
                this.field_22787.method_1483().method_4873(class_1109.method_4758(ModSounds.BUTTON_CLICK, 1.0f));
            }
            return true;
        }
        
        // Tab 2: Rules & Help
        if (mx >= px + 14 + tabW + 6 && mx <= px + PANEL_W - 14 && my >= tabY && my <= tabY + 18) {
            activeTab = 1;
            if (this.field_22787 != null) {
                this.field_22787.method_1483().method_4873(class_1109.method_4758(ModSounds.BUTTON_CLICK, 1.0f));
            }
            return true;
        }
        
        // Rules Category Buttons (Tab 2)
        if (activeTab == 1) {
            int col1X = px + 14;
            int contentY = py + 58;
            int colW = 192;
            for (int i = 0; i < 4; i++) {
                int by = contentY + i * 26;
                if (mx >= col1X && mx <= col1X + colW && my >= by && my <= by + 22) {
                    activeSubPage = i + 1;
                    scrollRules = 0;
                    if (this.field_22787 != null) {
                        this.field_22787.method_1483().method_4873(class_1109.method_4758(ModSounds.BUTTON_CLICK, 1.0f));
                    }
                    return true;
                }
            }
        }

        // Unhandled clicks go to the default handling, which reaches widgets such as the next
        // button.
        return super.method_25402(mx, my, button);
    }

    @Override
    public boolean method_25401(double mx, double my, double hAmt, double vAmt) {
        if (activeSubPage != 0) {
            scrollRules = Math.max(0, Math.min(maxScrollRules, scrollRules - vAmt * 14));
            return true;
        }
        return super.method_25401(mx, my, hAmt, vAmt);
    }

    @Override
    public boolean method_25403(double mx, double my, int button, double dx, double dy) {
        if (button == 0 && draggingRulesScrollbar && activeSubPage != 0 && maxScrollRules > 0) {
            int px = (this.field_22789 - PANEL_W) / 2;
            int py = (this.field_22790 - PANEL_H) / 2;
            int overlayY = py + 32;
            int overlayH = PANEL_H - 42;
            int scissorY = overlayY + 28;
            int scissorH = overlayH - 36;
            
            int totalLines = (scissorH + (int) maxScrollRules);
            int handleH = Math.max(12, (int) ((double)scissorH / totalLines * scissorH));
            double trackH = scissorH - handleH;
            // trackH is 0 when the handle fills the viewport; the check skips the update then,
            // avoiding a division by zero.
            if (trackH > 0) {
                double delta = (my - scrollbarDragStartY) * maxScrollRules / trackH;
                scrollRules = Math.max(0, Math.min(maxScrollRules, scrollbarDragStartScroll + delta));
            }
            return true;
        }
        return super.method_25403(mx, my, button, dx, dy);
    }

    @Override
    public boolean method_25406(double mx, double my, int button) {
        // Any left release ends a drag, including one released away from the bar, and the event
        // still reaches the default handling.
        if (button == 0) {
            draggingRulesScrollbar = false;
        }
        return super.method_25406(mx, my, button);
    }

    /**
     * Returning false keeps the game running while this screen is open, so it does not pause a
     * single-player world.
     */
    @Override
    public boolean method_25421() { return false; }
}
