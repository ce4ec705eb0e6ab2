/*
 * Shows a framed starter-picker screen: eleven generation tabs on the left, the starters of the
 * selected tab as cards on the right, and a confirm button once a starter is picked. Drawing and
 * click handling each recompute the same frame origin from the screen size and share the two
 * selection fields: clicks change them and the next draw reads them. Confirming checks the
 * player's inventory, marks PokeventState as joined, prints a chat summary, sends join and starter
 * events through the WebSocket client plus an HTTP POST fallback, then opens
 * PokeventMainMenuScreen. A failed HTTP reply later clears the joined flag on the client thread,
 * and method_25393 closes the screen whenever PokeventState.isEventOpen is false.
 */
package net.velneza.pokevent;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;

import net.velneza.VelneZaMod;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.config.VelneZaConfig;
import net.velneza.util.VelneZaDiagnostics;
import net.velneza.util.VelneZaHttpRequests;
import net.velneza.util.SharedHttpClient;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_437;

public class PokeventStarterSelectScreen extends class_437 {

    /**
     * One shared client is reused for every fallback join request instead of building a new one
     * per click.
     */
    private static final HttpClient HTTP_CLIENT = SharedHttpClient.INSTANCE;

    /**
     * Fixed frame size in pixels, centred on screen; every tab, card and button position below is
     * an offset from the frame's top-left corner.
     */
    private static final int FRAME_W = 400;
    private static final int FRAME_H = 215;

    /**
     * Each constant holds a French display name, an English name, a type label, an ARGB accent
     * colour and the tab number (1 to 11) it appears under. The English name, lower-cased, is also
     * the texture file stem and the starter id sent to the backend.
     */
    private enum Starter {
        BULBASAUR("Bulbizarre", "Bulbasaur", "PLANTE / POISON", -13577896, 1),
        CHARMANDER("Salamèche", "Charmander", "FEU", -47814, 1),
        SQUIRTLE("Carapuce", "Squirtle", "EAU", -16087809, 1),

        CHIKORITA("Germignon", "Chikorita", "PLANTE", -13577896, 2),
        CYNDAQUIL("Héricendre", "Cyndaquil", "FEU", -47814, 2),
        TOTODILE("Kaiminus", "Totodile", "EAU", -16087809, 2),

        TREECKO("Arcko", "Treecko", "PLANTE", -13577896, 3),
        TORCHIC("Poussifeu", "Torchic", "FEU", -47814, 3),
        MUDKIP("Gobou", "Mudkip", "EAU", -16087809, 3),

        TURTWIG("Tortipouss", "Turtwig", "PLANTE", -13577896, 4),
        CHIMCHAR("Ouisticram", "Chimchar", "FEU", -47814, 4),
        PIPLUP("Tiplouf", "Piplup", "EAU", -16087809, 4),

        SNIVY("Vipélierre", "Snivy", "PLANTE", -13577896, 5),
        TEPIG("Gruikui", "Tepig", "FEU", -47814, 5),
        OSHAWOTT("Moustillon", "Oshawott", "EAU", -16087809, 5),

        CHESPIN("Marisson", "Chespin", "PLANTE", -13577896, 6),
        FENNEKIN("Feunnec", "Fennekin", "FEU", -47814, 6),
        FROAKIE("Grenousse", "Froakie", "EAU", -16087809, 6),

        ROWLET("Brindibou", "Rowlet", "PLANTE / VOL", -13577896, 7),
        LITTEN("Flamiaou", "Litten", "FEU", -47814, 7),
        POPPLIO("Otaquin", "Popplio", "EAU", -16087809, 7),

        GROOKEY("Ouistempo", "Grookey", "PLANTE", -13577896, 8),
        SCORBUNNY("Flambino", "Scorbunny", "FEU", -47814, 8),
        SOBBLE("Larméléon", "Sobble", "EAU", -16087809, 8),

        SPRIGATITO("Poussacha", "Sprigatito", "PLANTE", -13577896, 9),
        FUECOCO("Chochodile", "Fuecoco", "FEU", -47814, 9),
        QUAXLY("Coiffeton", "Quaxly", "EAU", -16087809, 9),

        ROWLET_HISUI("Brindibou (Hisui)", "rowlet hisuian", "PLANTE / VOL", -13577896, 10),
        CYNDAQUIL_HISUI("Héricendre (Hisui)", "cyndaquil hisuian", "FEU", -47814, 10),
        OSHAWOTT_HISUI("Moustillon (Hisui)", "oshawott hisuian", "EAU", -16087809, 10),

        PIKACHU("Pikachu", "Pikachu", "ÉLECTRIK", -403684, 11),
        EEVEE("Évoli", "Eevee", "NORMAL", -4023440, 11);

        final String nameFr;
        final String nameEn;
        final String type;
        final int color;
        final int generation;

        Starter(String fr, String en, String type, int color, int gen) {
            this.nameFr = fr;
            this.nameEn = en;
            this.type = type;
            this.color = color;
            this.generation = gen;
        }
    }

    /**
     * Tab shown on open is 1; switching tabs leaves selectedStarter untouched, so a starter picked
     * under another tab stays selected and confirmable.
     */
    private int selectedGeneration = 1;
    /**
     * Null until a card is clicked; while null the confirm button is replaced by a warning line
     * and confirm clicks are ignored.
     */
    private Starter selectedStarter = null;

    /**
     * The title text is picked once, at construction, from the language reported by
     * PokeventTranslation.
     */
    public PokeventStarterSelectScreen() {
        super(class_2561.method_43470(PokeventTranslation.isFrench() ? "Choix du Starter Pokévent" : "Pokévent Starter Choice"));
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        // Frame origin worked through: with the two size fields at 640 and 360, centerX is 320,
        // centerY is 180, fx = 320 - 200 = 120 and fy = 180 - 107 = 73 (215 / 2 truncates to 107).
        int centerX = this.field_22789 / 2;
        int centerY = this.field_22790 / 2;
        int fx = centerX - FRAME_W / 2;
        int fy = centerY - FRAME_H / 2;

        // Drawn back to front: the bordered frame, then a 32-pixel header gradient with a glass
        // overlay, then a 1-pixel rule under the header at fy + 32.
        ModernRenderer.drawRoundedRectWithBorder(ctx, fx, fy, FRAME_W, FRAME_H, 10, -234222312, -14404531, 1);
        ModernRenderer.drawVerticalGradient(ctx, fx + 1, fy + 1, FRAME_W - 2, 32, 9, -15458506, -15854042);
        ModernRenderer.drawGlassRect(ctx, fx + 1, fy + 1, FRAME_W - 2, 32, 9, 369098751);
        ctx.method_25294(fx + 14, fy + 32, fx + FRAME_W - 14, fy + 33, 1077460472);
        ctx.method_25303(field_22793, "\u2726 " + PokeventTranslation.get("screen.starter.title"), fx + 14, fy + 8, -1);
        ctx.method_51433(field_22793, PokeventTranslation.get("screen.starter.subtitle"), fx + 14, fy + 20, -7035976, false);

        // Vertical divider at fx + 92 separates the 78-pixel-wide tab column (fx + 10 to fx + 88)
        // from the card area that starts at fx + 98.
        ctx.method_25294(fx + 92, fy + 34, fx + 93, fy + FRAME_H - 26, 574143992);
        int tabX = fx + 10;
        int tabYStart = fy + 36;
        // Tabs are 12 pixels tall on a 14-pixel pitch, so tab 11 sits at fy + 176 and ends at fy +
        // 188, just above the divider's lower end at fy + 189.
        for (int gen = 1; gen <= 11; gen++) {
            int y = tabYStart + (gen - 1) * 14;
            drawGenButton(ctx, tabX, y, gen, selectedGeneration == gen, mouseX, mouseY);
        }

        int cardStartX = fx + 98;
        int cardY = fy + 36;

        // i counts only the cards drawn for the selected tab, so each tab's starters fill slots 0,
        // 1, 2 from the left; three 90-pixel cards on a 98-pixel pitch end at fx + 384, inside the
        // 400-pixel frame, and tab 11 fills only two slots.
        int i = 0;
        for (Starter s : Starter.values()) {
            if (s.generation == selectedGeneration) {
                int cardX = cardStartX + (i * 98);
                drawStarterCard(ctx, cardX, cardY, s, selectedStarter == s, mouseX, mouseY);
                i++;
            }
        }

        // The bottom strip at fy + 193 holds either the 16-pixel confirm button spanning the frame
        // minus 12 pixels each side, or a centred warning while no starter is selected.
        int btnY = fy + FRAME_H - 22;
        if (selectedStarter != null) {
            drawConfirmButton(ctx, fx + 12, btnY, FRAME_W - 24, 16, PokeventTranslation.get("btn.confirm"), -18384, mouseX, mouseY);
        } else {
            String warn = PokeventTranslation.get("warn.select_starter");
            field_22793.method_1727(warn);
            ctx.method_25300(field_22793, warn, fx + (FRAME_W / 2), btnY + 4, -7035976);
        }
    }

    /**
     * Empty override: the inherited implementation of this method is replaced by nothing, so only
     * what method_25394 draws appears.
     */
    @Override
    public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {
    }

    /**
     * Draws one 78 x 12 tab; the active state wins over hover when choosing border, fill and text
     * colour.
     */
    private void drawGenButton(class_332 ctx, int x, int y, int gen, boolean active, int mouseX, int mouseY) {
        int w = 78;
        int h = 12;
        boolean hovered = mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h;
        int border = active ? -13058568 : hovered ? -13680546 : -14404531;
        int bg = active ? -14799548 : hovered ? -15393490 : -15788246;

        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, h, 4, bg, border, 1);
        String label;
        // Tabs 10 and 11 get fixed labels instead of a number; the label is centred by subtracting
        // its measured width from the tab width and halving.
        if (gen == 10) label = "Hisui";
        else if (gen == 11) label = "Let's Go";
        else label = "Gen " + gen;
        int labelW = field_22793.method_1727(label);
        int textColor = active ? -1 : hovered ? -3418655 : -7035976;
        ctx.method_51439(field_22793, class_2561.method_43470(label), x + (w - labelW) / 2, y + 2, textColor, false);
    }

    /**
     * Draws one 90 x 124 card: image, French name, bracketed English name, coloured type badge,
     * and a status pill when the card is selected or hovered.
     */
    private void drawStarterCard(class_332 ctx, int x, int y, Starter starter, boolean selected, int mouseX, int mouseY) {
        int cardW = 90;
        int cardH = 124;
        // Hover is tested against the unshifted y, so the 2-pixel lift applied below does not move
        // the area that counts as hovered.
        boolean hovered = mouseX >= x && mouseX <= x + cardW && mouseY >= y && mouseY <= y + cardH;

        int renderY = hovered ? y - 2 : y;
        int cardBg = selected ? -14799548 : hovered ? -15393490 : -15788246;
        int border = selected ? -13058568 : hovered ? -13680546 : -14404531;
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, renderY, cardW, cardH, 8, cardBg, border, 1);

        ModernRenderer.drawGlassRect(ctx, x + 1, renderY + 1, cardW - 2, 28, 7, 285212671);
        // Thin stripe in the starter's accent colour along the card's bottom edge, inset 4 pixels
        // on each side.
        ModernRenderer.drawRoundedRect(ctx, x + 4, renderY + cardH - 3, cardW - 8, 2, 1, starter.color);

        // Texture stem from the English name: "rowlet hisuian" lower-cases and swaps the space for
        // an underscore to "rowlet_hisuian", then the suffix rule makes it "rowlet_hisui";
        // "Bulbasaur" simply becomes "bulbasaur".
        String texName = starter.nameEn.toLowerCase().replace(" ", "_");
        if (texName.endsWith("_hisuian")) {
            texName = texName.replace("_hisuian", "_hisui");
        }
        class_2960 textureId = class_2960.method_60655("velneza", "textures/gui/pokevent/starters/" + texName + ".png");
        ctx.method_25290(textureId, x + (cardW - 54) / 2, renderY + 6, 0.0f, 0.0f, 54, 54, 54, 54);

        String nameFr = starter.nameFr;
        // Width is measured with the bold code prefixed so the shrink test matches the bold text
        // actually drawn.
        int nameFrW = field_22793.method_1727("\u00A7l" + nameFr);
        float nameFrScale = 1.0f;
        // Names wider than the 82 usable pixels are shrunk to fit: a 100-pixel name gets scale 82
        // / 100 = 0.82. The text is drawn at minus half its width after translating to the card
        // centre, so scaling keeps it centred.
        if (nameFrW > cardW - 8) {
            nameFrScale = (float) (cardW - 8) / nameFrW;
        }
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(x + cardW / 2f, (float) (renderY + 64), 0f);
        ctx.method_51448().method_22905(nameFrScale, nameFrScale, 1.0f);
        ctx.method_51439(field_22793, class_2561.method_43470("\u00A7f\u00A7l" + nameFr), -nameFrW / 2, 0, -1, false);
        ctx.method_51448().method_22909();

        // Names containing underscores are split and each word capitalised; otherwise only the
        // first letter is upper-cased, so "rowlet hisuian" shows as "(Rowlet hisuian)".
        String nameEnRaw = starter.nameEn;
        String nameEnFormatted = nameEnRaw;
        if (nameEnRaw.contains("_")) {
            String[] parts = nameEnRaw.split("_");
            StringBuilder sb = new StringBuilder();
            for (String part : parts) {
                if (!part.isEmpty()) {
                    sb.append(Character.toUpperCase(part.charAt(0)))
                            .append(part.substring(1))
                            .append(" ");
                }
            }
            nameEnFormatted = sb.toString().trim();
        } else {
            nameEnFormatted = Character.toUpperCase(nameEnRaw.charAt(0)) + nameEnRaw.substring(1);
        }
        String nameEn = "(" + nameEnFormatted + ")";
        int nameEnW = field_22793.method_1727(nameEn);
        // The English line starts at 0.8 scale and shrinks further only when 0.8 times its width
        // exceeds 82 pixels, i.e. above 102.5 pixels of unscaled width.
        float nameEnScale = 0.8f;
        if (nameEnW * nameEnScale > cardW - 8) {
            nameEnScale = (float) (cardW - 8) / nameEnW;
        }
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(x + cardW / 2f, (float) (renderY + 76), 0f);
        ctx.method_51448().method_22905(nameEnScale, nameEnScale, 1.0f);
        ctx.method_51439(field_22793, class_2561.method_43470("\u00A77" + nameEn), -nameEnW / 2, 0, -1, false);
        ctx.method_51448().method_22909();

        String typeLabel = starter.type;
        int typeW = field_22793.method_1727(typeLabel);
        // Badge is the type text width plus 10 pixels of padding, capped at 82 so it never
        // overflows the card.
        int badgeW = Math.min(cardW - 8, typeW + 10);
        // Badge fill keeps the accent's RGB bits and replaces its alpha with 0x33, giving a faint
        // tint of the same colour.
        ModernRenderer.drawRoundedRect(ctx, x + (cardW - badgeW) / 2, renderY + 88, badgeW, 11, 4, (starter.color & 0x00FFFFFF) | 0x33000000);
        // Text scale fits the label inside the badge minus 4 pixels, never enlarging it: typeW 80
        // gives badgeW 82 and scale 78 / 80 = 0.975, typeW 30 gives badgeW 40 and scale 1.
        // Math.max(1, typeW) avoids dividing by zero on an empty label.
        float typeScale = Math.min(1.0f, (float) (badgeW - 4) / Math.max(1, typeW));
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(x + cardW / 2f, (float) (renderY + 90), 0f);
        ctx.method_51448().method_22905(typeScale, typeScale, 1.0f);
        ctx.method_51439(field_22793, class_2561.method_43470(typeLabel), -typeW / 2, 0, starter.color, false);
        ctx.method_51448().method_22909();

        // The selected pill takes precedence over the hover pill; a card that is neither gets no
        // pill.
        boolean isFr = PokeventTranslation.isFrench();
        if (selected) {
            String label = isFr ? "\u2713 CHOISI" : "\u2713 CHOSEN";
            int labelW = field_22793.method_1727(label);
            ModernRenderer.drawRoundedRect(ctx, x + (cardW - labelW - 10) / 2, renderY + 104, labelW + 10, 12, 5, 1077460472);
            ctx.method_25300(field_22793, label, x + cardW / 2, renderY + 106, -13058568);
        } else if (hovered) {
            String label = isFr ? "CHOISIR" : "SELECT";
            int labelW = field_22793.method_1727(label);
            ModernRenderer.drawRoundedRect(ctx, x + (cardW - labelW - 10) / 2, renderY + 104, labelW + 10, 12, 5, 0x33FFFFFF);
            ctx.method_25300(field_22793, label, x + cardW / 2, renderY + 106, -1);
        }
    }

    /**
     * The color parameter is not read here; the fill and border depend only on hover.
     */
    private void drawConfirmButton(class_332 ctx, int x, int y, int w, int h, String text, int color, int mouseX, int mouseY) {
        boolean hovered = mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h;
        int fill = hovered ? -435111551 : -872049047;
        int border = hovered ? -13315175 : -15681151;
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, h, 6, fill, border, 1);
        // Vertically centres 8-pixel-high text: with h = 16 the text starts at y + 4.
        ctx.method_25300(field_22793, text, x + w / 2, y + (h - 8) / 2, -1);
    }

    /**
     * Checks hit areas in order: tabs, then the current tab's cards, then the confirm button. The
     * first hit returns true, and a click that hits none of them goes to the inherited handler.
     */
    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        int centerX = this.field_22789 / 2;
        int centerY = this.field_22790 / 2;
        int fx = centerX - FRAME_W / 2;
        int fy = centerY - FRAME_H / 2;

        // Same tab area as drawn in method_25394
        int tabX = fx + 10;
        int tabYStart = fy + 36;
        for (int gen = 1; gen <= 11; gen++) {
            int y = tabYStart + (gen - 1) * 14;
            if (mouseX >= tabX && mouseX <= tabX + 78 && mouseY >= y && mouseY <= y + 12) {
                this.selectedGeneration = gen;
                playClickSound();
                return true;
            }
        }

        // Card slots are counted exactly as in method_25394, so slot i here maps to the same
        // starter drawn at slot i.
        int cardStartX = fx + 98;
        int cardY = fy + 32;
        int i = 0;
        for (Starter s : Starter.values()) {
            if (s.generation == selectedGeneration) {
                int cardX = cardStartX + (i * 98);
                if (mouseX >= cardX && mouseX <= cardX + 90 && mouseY >= cardY && mouseY <= cardY + 126) {
                    this.selectedStarter = s;
                    playClickSound();
                    return true;
                }
                i++;
            }
        }

        int btnY = fy + FRAME_H - 20;
        if (this.selectedStarter != null) {
            if (mouseX >= fx + 12 && mouseX <= fx + FRAME_W - 12 && mouseY >= btnY && mouseY <= btnY + 14) {
                class_310 mc = class_310.method_1551();
                // Without a player, the confirm click still returns true but does nothing else.
                if (mc.field_1724 != null) {
                    // Joining is refused while the player carries or equips anything
                    // PokeventTranslation flags; the player only gets a red chat message and stays
                    // on this screen.
                    if (PokeventTranslation.hasItemsOrPokemonOrBackpack(mc.field_1724)) {
                        boolean isFr = PokeventTranslation.isFrench();
                        String msg = isFr
                                ? "\u00a7c[Pokevent] Vous devez n'avoir aucun Pokémon, item, backpack ou carnet de cartes sur vous ou équipé !"
                                : "\u00a7c[Pokevent] You must have no Pokémon, items, backpack, or card folder on you or equipped!";
                        mc.field_1724.method_7353(class_2561.method_43470(msg), false);
                        return true;
                    }
                    // From here the join is optimistic: the flag is set before any server reply,
                    // and the HTTP failure handler further down is what reverts it.
                    playConfirmSound();

                    // Set participation flag immediately upon confirmation
                    PokeventState.hasJoined = true;
                    // lastFetchTime is zeroed both here and in the failure revert, so each change
                    // to the joined state resets the main menu's stored fetch time.
                    PokeventMainMenuScreen.lastFetchTime = 0L;

                    boolean isFr = PokeventTranslation.isFrench();
                    // Chat confirmation with participants display
                    mc.field_1724.method_7353(class_2561.method_43470(""), false);
                    // Chat summary: blank line, rule, headline, rule, chosen starter, then
                    // tutorial and rules command hints, with the French branch also showing the
                    // English name in brackets.
                    mc.field_1724.method_7353(class_2561.method_43470("\u00a76\u00a7l\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501"), false);
                    if (isFr) {
                        mc.field_1724.method_7353(class_2561.method_43470("§a§l  🎉 INSCRIPTION AU POKÉVENT CONFIRMÉE !"), false);
                        mc.field_1724.method_7353(class_2561.method_43470("\u00a76\u00a7l\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501"), false);
                        mc.field_1724.method_7353(class_2561.method_43470("§e  » Starter choisi : §6§l" + selectedStarter.nameFr + " §7(" + selectedStarter.nameEn + ")"), false);
                        mc.field_1724.method_7353(class_2561.method_43470("§e  » Tutoriel : §b/pokevent tuto §7(conseillé)"), false);
                        mc.field_1724.method_7353(class_2561.method_43470("§e  » Règles complètes : §b/pokevent rules"), false);
                    } else {
                        mc.field_1724.method_7353(class_2561.method_43470("§a§l  🎉 POKÉVENT REGISTRATION CONFIRMED!"), false);
                        mc.field_1724.method_7353(class_2561.method_43470("\u00a76\u00a7l\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501"), false);
                        mc.field_1724.method_7353(class_2561.method_43470("§e  » Chosen Starter: §6§l" + selectedStarter.nameEn), false);
                        mc.field_1724.method_7353(class_2561.method_43470("§e  » Tutorial: §b/pokevent tuto §7(recommended)"), false);
                        mc.field_1724.method_7353(class_2561.method_43470("§e  » Complete Rules: §b/pokevent rules"), false);
                    }
                    // The rules are sent through a callback so each message PokeventTranslation
                    // produces is printed to this player's chat.
                    PokeventTranslation.sendRules(msg1 -> mc.field_1724.method_7353(msg1, false));
                    
                    // Display participants list below in an elegant format
                    StringBuilder sb = new StringBuilder();
                    java.util.List<PokeventMainMenuScreen.Participant> list = PokeventMainMenuScreen.participants;
                    if (list != null && !list.isEmpty()) {
                        for (int idx = 0; idx < list.size(); idx++) {
                            if (idx > 0) sb.append("§7, ");
                            // Participants whose status equals "DEAD", ignoring case, are shown
                            // red with strikethrough; all others are green, separated by grey
                            // commas.
                            String pStatusColor = "DEAD".equalsIgnoreCase(list.get(idx).status) ? "§c§m" : "§a";
                            sb.append(pStatusColor).append(list.get(idx).username);
                        }
                    } else {
                        // If the list is missing or empty, show own name
                        sb.append("§a").append(mc.field_1724.method_5477().getString());
                    }
                    if (isFr) {
                        mc.field_1724.method_7353(class_2561.method_43470("§e  👥 Participants actuels : " + sb.toString()), false);
                    } else {
                        mc.field_1724.method_7353(class_2561.method_43470("§e  👥 Current Participants: " + sb.toString()), false);
                    }
                    mc.field_1724.method_7353(class_2561.method_43470(""), false);

                    // Send WebSocket event
                    PokeventWebSocketClient.sendJoinEvent(mc.field_1724.method_5477().getString());
                    // The starter id sent is the lower-cased English name, e.g. "rowlet hisuian"
                    // for the Hisui Rowlet, not the underscored texture stem.
                    PokeventWebSocketClient.sendSelectStarter(selectedStarter.nameEn.toLowerCase());

                    // HTTP Fallback join call
                    String baseUrl = VelneZaConfig.get().backendUrl;
                    if (baseUrl == null || baseUrl.isEmpty()) baseUrl = "https://api.eventhub.example";
                    if (baseUrl.endsWith("/")) baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
                    String fallbackUrl = baseUrl + "/api/pokevent/join-fallback";

                    JsonObject payload = new JsonObject();
                    // The UUID is sent as 32 lower-case hex characters with the dashes removed.
                    payload.addProperty("uuid", mc.field_1724.method_5845().replace("-", "").toLowerCase());
                    payload.addProperty("username", mc.field_1724.method_5477().getString());
                    payload.addProperty("starter_id", selectedStarter.nameEn.toLowerCase());
                    // The inventory check runs a second time for the payload and is sent as 1 or 0
                    // rather than a boolean.
                    boolean hasIllegal = PokeventTranslation.hasItemsOrPokemonOrBackpack(mc.field_1724);
                    payload.addProperty("has_illegal_items", hasIllegal ? 1 : 0);

                    // Get player's party for fallback
                    List<PokeventCobblemonBridge.PartyPokemon> party = PokeventCobblemonBridge.getParty(mc.field_1724);
                    JsonArray partyArray = new JsonArray();
                    for (PokeventCobblemonBridge.PartyPokemon p : party) {
                        JsonObject pokeObj = new JsonObject();
                        pokeObj.addProperty("species", p.species);
                        pokeObj.addProperty("level", p.level);
                        partyArray.add(pokeObj);
                    }
                    payload.add("equipped_party_json", partyArray);

                    String payloadJson = new Gson().toJson(payload);

                    HttpRequest httpRequest = VelneZaHttpRequests.newBuilder()
                            .uri(URI.create(fallbackUrl))
                            .header("Content-Type", "application/json")
                            .POST(HttpRequest.BodyPublishers.ofString(payloadJson))
                            .build();

                    // Sent asynchronously, so the click handler returns and the screen switch
                    // below is queued without waiting for the reply.
                    HTTP_CLIENT.sendAsync(httpRequest, HttpResponse.BodyHandlers.ofString())
                            .thenAccept(response -> {
                                VelneZaDiagnostics.info("[Pokevent] HTTP Join Fallback response: {}", response.statusCode());
                                // Only status 200 counts as success; any other status is treated
                                // as a failed join.
                                if (response.statusCode() != 200) {
                                    String errorMsg = "§c[Pokevent] Impossible de rejoindre l'événement.";
                                    // If the body is JSON with an "error" field, that text
                                    // replaces the generic French message; a body that fails to
                                    // parse leaves the generic message in place.
                                    try {
                                        com.google.gson.JsonObject errObj = new Gson().fromJson(response.body(), com.google.gson.JsonObject.class);
                                        if (errObj != null && errObj.has("error")) {
                                            errorMsg = "§c[Pokevent] " + errObj.get("error").getAsString();
                                        }
                                    } catch (Throwable ignored) {}

                                    final String finalMsg = errorMsg;
                                    class_310 mcInner = class_310.method_1551();
                                    if (mcInner != null) {
                                        // The reply arrives off the client thread, so the flag
                                        // revert, fetch-time reset and chat message are queued
                                        // through execute to run on the client's own thread.
                                        mcInner.execute(() -> {
                                            // Revert join status on failure
                                            PokeventState.hasJoined = false;
                                            PokeventMainMenuScreen.lastFetchTime = 0L;
                                            if (mcInner.field_1724 != null) {
                                                mcInner.field_1724.method_7353(class_2561.method_43470(finalMsg), false);
                                            }
                                        });
                                    }
                                }
                            })
                            .exceptionally(ex -> {
                                // Network or request exceptions are only logged; the joined flag
                                // stays set in that case because only a received non-200 reply
                                // reverts it.
                                VelneZaMod.LOGGER.error("[Pokevent] HTTP Join Fallback exception: {}", ex.getMessage());
                                return null;
                            });

                    // Queued rather than called directly, so the switch to the main menu happens
                    // after this click handler has finished.
                    mc.execute(() -> mc.method_1507(new PokeventMainMenuScreen()));
                }
                // Any click on the confirm area is consumed, whether the join went ahead, was
                // refused, or there was no player.
                return true;
            }
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    /**
     * Both sound helpers do nothing when there is no player, so they are safe to call from any
     * click branch.
     */
    private void playClickSound() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 != null) mc.field_1724.method_5783(class_3417.field_15015.comp_349(), 1.0f, 1.0f);
    }

    private void playConfirmSound() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 != null) mc.field_1724.method_5783(class_3417.field_14709, 1.0f, 1.2f);
    }

    @Override
    public void method_25393() {
        super.method_25393();
        // Close the screen and notify the player if the event is closed
        if (!PokeventState.isEventOpen) {
            class_310 mc = class_310.method_1551();
            mc.execute(() -> {
                mc.method_1507(null);
                if (mc.field_1724 != null) {
                    boolean isEn = PokeventTranslation.isEnglish();
                    mc.field_1724.method_7353(class_2561.method_43470(isEn
                            ? "§8[§6Pokévent§8] §cThe Pokévent is currently §l§cCLOSED§r§c! Wait for the opening announcement."
                            : "§8[§6Pokévent§8] §cLe Pokévent est actuellement §l§cFERMÉ §r§c! Attendez l'annonce d'ouverture."), false);
                }
            });
        }
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
