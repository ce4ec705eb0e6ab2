/*
 * Builds a settings page with three percentage sliders and three option buttons, each bound to a
 * field of the shared VelneZaConfig instance. Sliders write their rounded 0–100 value through an
 * IntConsumer and save at once. Buttons change their field, save, then call initContent again so
 * labels and pill colours are rebuilt from the new values. Closing saves again and hands control
 * back to the screen given to the constructor, while both inner widget classes draw their own
 * rounded card, label and hover arrow.
 */
package net.velneza.pokeadventure;

import java.util.function.IntConsumer;

import me.shedaniel.autoconfig.AutoConfig;

import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.config.VelneZaConfig;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_357;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/** Options propres au mod PokéAdventure uniquement. */
public final class PokeAdventureOptionsScreen extends PokeAdventureMenuScreen {
    /**
     * Screen reopened by method_25419 when this one closes.
     */
    private final class_437 parent;

    public PokeAdventureOptionsScreen(class_437 parent) {
        super(class_2561.method_43470(PokeAdventureMenuChrome.tr("OPTIONS POKÉADVENTURE", "POKÉADVENTURE OPTIONS")));
        this.parent = parent;
    }

    private String tr(String fr, String en) {
        return PokeAdventureMenuChrome.tr(fr, en);
    }

    @Override
    protected void initContent() {
        // initContent runs again after every button press, so this comes first to drop the widgets
        // of the previous pass before the new ones are added.
        method_37067();
        VelneZaConfig config = VelneZaConfig.get();

        // Cards are at most 520 wide and keep 36 pixels free on each side: on a 600-wide screen
        // cardW is min(520, 528) = 520 and sx is 40.
        int cardW = Math.min(520, field_22789 - 72);
        int sx = (field_22789 - cardW) / 2;
        int rowH = 30;
        int gap = 6;
        // Rows stack from y = 70 with a 36-pixel stride (30 height plus 6 gap), so the six rows
        // sit at 70, 106, 142, 178, 214 and 250.
        int y = 70;

        method_37063(new DsSliderWidget(sx, y, cardW, rowH, tr("Musique PokéAdventure", "PokéAdventure Music"),
                config.pokeAdventureMusicVolume,
                v -> config.pokeAdventureMusicVolume = v));
        y += rowH + gap;

        method_37063(new DsSliderWidget(sx, y, cardW, rowH, tr("Effets sonores", "Sound Effects"),
                config.pokeAdventureEffectsVolume,
                v -> config.pokeAdventureEffectsVolume = v));
        y += rowH + gap;

        method_37063(new DsSliderWidget(sx, y, cardW, rowH, tr("Opacité des joueurs", "Player Opacity"),
                config.pokeAdventurePlayerOpacity,
                v -> config.pokeAdventurePlayerOpacity = v));
        y += rowH + gap;

        // Any speed other than 1 or 2, including 0 or an out-of-range value, is shown as 3 (Fast).
        String speedLabel = config.pokeAdventureTextSpeed == 1 ? tr("1 (Lente)", "1 (Slow)")
                : config.pokeAdventureTextSpeed == 2 ? tr("2 (Normale)", "2 (Normal)") : tr("3 (Rapide)", "3 (Fast)");
        method_37063(new DsOptionButton(sx, y, cardW, rowH, tr("Vitesse du texte", "Text Speed"), speedLabel, true, () -> {
            // Cycles 1 to 2 to 3 and back: (1 % 3) + 1 = 2, (2 % 3) + 1 = 3, (3 % 3) + 1 = 1; a
            // stored 0 becomes 1.
            config.pokeAdventureTextSpeed = (config.pokeAdventureTextSpeed % 3) + 1;
            save();
            // Rebuilding is what refreshes the shown value, because each DsOptionButton fixes its
            // text and state when it is constructed.
            initContent();
        }));
        y += rowH + gap;

        String motionLabel = config.pokeAdventureReducedMotion ? tr("ACTIVÉ", "ON") : tr("DÉSACTIVÉ", "OFF");
        // The current toggle value doubles as activeState, so the pill is highlighted only while
        // the option is on; the text speed row passes true and is always highlighted.
        method_37063(new DsOptionButton(sx, y, cardW, rowH, tr("Mouvements réduits", "Reduced Motion"), motionLabel, config.pokeAdventureReducedMotion, () -> {
            config.pokeAdventureReducedMotion = !config.pokeAdventureReducedMotion;
            save();
            initContent();
        }));
        y += rowH + gap;

        String playersLabel = config.pokeAdventureShowPlayers ? tr("OUI", "YES") : tr("NON", "NO");
        method_37063(new DsOptionButton(sx, y, cardW, rowH, tr("Afficher les autres joueurs", "Show Other Players"), playersLabel, config.pokeAdventureShowPlayers, () -> {
            config.pokeAdventureShowPlayers = !config.pokeAdventureShowPlayers;
            save();
            initContent();
        }));

        // The Back button sits 68 pixels above the bottom edge at the cards' left x and closes
        // through method_25419, so it saves like any other way of leaving.
        method_37063(PokeAdventureMenuChrome.button(field_22793, tr("Retour", "Back"), sx, field_22790 - 68, 120, 26, this::method_25419));
    }

    /**
     * Writes the whole VelneZaConfig through its AutoConfig holder; callers have already changed
     * the in-memory fields before calling this.
     */
    private void save() {
        AutoConfig.getConfigHolder(VelneZaConfig.class).save();
    }

    @Override
    protected void renderContent(class_332 ctx, int mouseX, int mouseY, float delta) {
        // The frame with title and subtitle is drawn before super.renderContent so the widgets end
        // up on top of it.
        PokeAdventureMenuChrome.frame(ctx, field_22793, field_22789, field_22790, field_22785.getString(),
                tr("Préférences sonores, graphiques et ergonomie PokéAdventure", "PokéAdventure audio, graphical and interface preferences"));
        super.renderContent(ctx, mouseX, mouseY, delta);
    }

    @Override
    public void method_25419() {
        // Saves before switching screens; with no client attached the screen stays open but the
        // config is still written.
        save();
        if (field_22787 != null) field_22787.method_1507(parent);
    }

    @Override
    public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {
        // Le chrome est déjà dessiné dans renderContent
    }

    /**
     * Full-width row button with a left label and a right-aligned value pill. Its own message is
     * empty because all text is drawn in method_48579, and label, value and state are fixed at
     * construction.
     */
    private class DsOptionButton extends class_4185 {
        private final String label;
        private final String valueDisplay;
        private final boolean activeState;

        public DsOptionButton(int x, int y, int w, int h, String label, String valueDisplay, boolean activeState, Runnable onPress) {
            super(x, y, w, h, class_2561.method_43473(), b -> onPress.run(), field_40754);
            this.label = label;
            this.valueDisplay = valueDisplay;
            this.activeState = activeState;
        }

        @Override
        public void method_48579(class_332 ctx, int mouseX, int mouseY, float delta) {
            // Nothing is drawn while field_22764 is false.
            if (!field_22764) return;

            boolean hovered = method_49606();
            int bg = hovered ? -300469944 : -586211281;
            int border = hovered ? -10443270 : -14137762;

            ModernRenderer.drawRoundedRectWithBorder(ctx, method_46426(), method_46427(), field_22758, field_22759, 5, bg, border, 1);

            // Libellé de l'option
            ctx.method_51433(PokeAdventureOptionsScreen.this.field_22793, label, method_46426() + 10, method_46427() + (field_22759 - 8) / 2, -1, true);

            // Badge d'états (ON / OFF / Labels) style DS
            int pillW = PokeAdventureOptionsScreen.this.field_22793.method_1727(valueDisplay) + 16;
            // The pill is the text width plus 8 pixels of padding on each side, right-aligned 10
            // pixels from the card edge and vertically centred as an 18-pixel box.
            int px = method_46426() + field_22758 - pillW - 10;
            int py = method_46427() + (field_22759 - 18) / 2;

            int pillBg = activeState ? (hovered ? -300506294 : -585793475) : (hovered ? -298630827 : -585225925);
            int pillBorder = activeState ? -7934036 : -10193781;
            int textCol = activeState ? -1 : -3418655;

            ModernRenderer.drawRoundedRectWithBorder(ctx, px, py, pillW, 18, 3, pillBg, pillBorder, 1);
            // Text is centred on the pill's middle, and py + 5 places the 8-pixel-high font near
            // the middle of the 18-pixel pill.
            ctx.method_25300(PokeAdventureOptionsScreen.this.field_22793, valueDisplay, px + pillW / 2, py + 5, textCol);

            if (hovered) {
                // The hover arrow sits 10 pixels left of the card, outside its bounds, inside the
                // side margin left by cardW.
                ctx.method_51433(PokeAdventureOptionsScreen.this.field_22793, "▶", method_46426() - 10, method_46427() + (field_22759 - 8) / 2, -670398, true);
            }
        }
    }

    /**
     * Slider whose field_22753 is a 0.0–1.0 fraction mapped onto a 0–100 integer config field.
     */
    private class DsSliderWidget extends class_357 {
        private final String label;
        private final IntConsumer change;

        public DsSliderWidget(int x, int y, int w, int h, String label, int initialValue, IntConsumer change) {
            // Config values are read as percents and clamped, so 150 starts at 1.0 and -20 at 0.0.
            super(x, y, w, h, class_2561.method_43473(), Math.clamp(initialValue / 100.0, 0.0, 1.0));
            this.label = label;
            this.change = change;
            // Called once here so the message is set before the first frame.
            method_25346();
        }

        @Override
        protected void method_25346() {
            method_25355(class_2561.method_43470(label + " : " + Math.round(field_22753 * 100.0) + "%"));
        }

        @Override
        protected void method_25344() {
            // Rounds instead of truncating, so a fraction of 0.755 stores 76; the config is saved
            // on every value change.
            change.accept((int) Math.round(field_22753 * 100.0));
            PokeAdventureOptionsScreen.this.save();
        }

        @Override
        public void method_48579(class_332 ctx, int mouseX, int mouseY, float delta) {
            if (!field_22764) return;

            boolean hovered = method_49606();
            int bg = hovered ? -300469944 : -586211281;
            int border = hovered ? -10443270 : -14137762;

            ModernRenderer.drawRoundedRectWithBorder(ctx, method_46426(), method_46427(), field_22758, field_22759, 5, bg, border, 1);

            ctx.method_51433(PokeAdventureOptionsScreen.this.field_22793, label, method_46426() + 10, method_46427() + (field_22759 - 8) / 2, -1, true);

            // The track is at most 140 wide or a third of the row: for a 520-wide row it is
            // min(140, 173) = 140 and ends 54 pixels before the right edge, leaving room for the
            // percentage drawn at trackX + trackW + 8.
            int trackW = Math.min(140, field_22758 / 3);
            int trackH = 8;
            int trackX = method_46426() + field_22758 - trackW - 54;
            int trackY = method_46427() + (field_22759 - trackH) / 2;

            ModernRenderer.drawRoundedRectWithBorder(ctx, trackX, trackY, trackW, trackH, 4, -16116448, -13940897, 1);

            // Fill width truncates: 0.5 on a 140 track gives 70, while 0.0 gives 0 and the fill is
            // skipped.
            int fillW = (int)(trackW * field_22753);
            if (fillW > 0) {
                ModernRenderer.drawRoundedRectWithBorder(ctx, trackX, trackY, fillW, trackH, 4, hovered ? -13058568 : -14326805, -10443270, 1);
            }

            int thumbW = 8;
            // The thumb is centred on the fill end but kept inside the track: fillW 70 gives
            // offset 66, fillW 2 gives 0, fillW 140 gives 132 = trackW - 8.
            int thumbX = trackX + Math.max(0, Math.min(trackW - 8, fillW - 4));
            int thumbY = trackY - 2;
            ModernRenderer.drawRoundedRectWithBorder(ctx, thumbX, thumbY, thumbW, 12, 3, -670398, -1, 1);

            String pct = Math.round(field_22753 * 100.0) + " %";
            ctx.method_51433(PokeAdventureOptionsScreen.this.field_22793, pct, trackX + trackW + 8, method_46427() + (field_22759 - 8) / 2, -208051, false);

            if (hovered) {
                ctx.method_51433(PokeAdventureOptionsScreen.this.field_22793, "▶", method_46426() - 10, method_46427() + (field_22759 - 8) / 2, -670398, true);
            }
        }
    }
}
