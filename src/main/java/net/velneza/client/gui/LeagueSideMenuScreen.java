/*
 * Builds a right-aligned column of ten menu buttons, and each one either opens another screen or
 * raises a confirmation popup for an external community invite link. The layout is recomputed from
 * the window size every time the screen initialises. The popup runs on the showDiscordConfirm
 * flag: one button sets it, and render then disables every button and dims the screen while it
 * stays set. The click handler tests the popup's two buttons against the same geometry that the
 * renderer draws. Closing the menu plays a door sound, and the menu does not pause the game.
 */
package net.velneza.client.gui;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.velneza.arena.gui.ArenaBattleHistoryScreen;
import net.velneza.backpack.PokemonBackpackScreen;
import net.velneza.client.carddex.CardDexScreen;
import net.velneza.client.phone.gui.ModernLeaguePhoneScreen;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.client.session.SessionManager;
import net.velneza.dressing.gui.DressingScreen;
import net.velneza.sound.ModSounds;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_1109;
import net.minecraft.class_1144;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_364;
import net.minecraft.class_4185;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public class LeagueSideMenuScreen extends class_437 {

    /**
     * ARGB colours shared by the popup and the buttons. C_TEXT_MUTED also serves as the exit
     * button's accent and as the label colour of inactive buttons.
     */
    private static final int C_BG_ALT = 0xF20C1220;
    private static final int C_BORDER = 0x5038BDF8;
    private static final int C_ACCENT = 0xFF38BDF8;
    private static final int C_TEXT_MUTED = 0xFF64748B;

    /**
     * These are only starting values, because init overwrites all three from the window size
     * before any button is placed.
     */
    private int menuW = 145;
    private int btnH = 23;
    private int gap = 4;

    public static boolean enEpreuve = false;
    public static String activeArenaId = "";
    /**
     * While this is true, the popup is drawn over the menu, every button is inactive, and every
     * click is handled by the popup branch of the click handler.
     */
    private boolean showDiscordConfirm = false;

    public LeagueSideMenuScreen() {
        super(class_2561.method_43470("LeagueSideMenu"));
    }

    private boolean en() { return LanguageUtil.isEnglish(); }
    /**
     * Picks the English string when LanguageUtil reports English and the French one otherwise. It
     * is used only for the popup's inline text, since the menu labels come from translation keys.
     */
    private String tr(String fr, String eng) { return en() ? eng : fr; }

    @Override
    protected void method_25426() {
        // Removes the widgets added by the previous init, so re-initialising after a resize does
        // not stack a second set of buttons.
        method_37067();
        // The menu is one fifth of the screen width, clamped to 130..170. For example, 854 px
        // gives 854/5 = 170, and 480 px gives 96, which is raised to 130.
        menuW = Math.max(130, Math.min(170, this.field_22789 / 5));
        // The row height fits about eleven rows into the window height minus 40, clamped to
        // 20..26. A 480 px window gives 440/11 = 40, capped to 26, and a 240 px window gives
        // 200/11 = 18, raised to 20.
        btnH = Math.max(20, Math.min(26, (this.field_22790 - 40) / 11));
        // The gap is height/140, clamped to 2..4. For example, 480 gives 3 and 700 gives 5, which
        // is capped to 4.
        gap = Math.max(2, Math.min(4, this.field_22790 / 140));

        // The column sits 12 px from the right edge. Each button advances curY by btnH + gap, so
        // the ten buttons span 10*btnH + 9*gap starting at y = 14.
        int x = this.field_22789 - menuW - 12;
        int y = 14;
        int curY = y;

        this.method_37063(new ModernSideButton(x, curY, menuW, btnH,
                class_2561.method_43471("menu.velneza.side.profil"), "👤", 0xFFEF4444,
                btn -> this.field_22787.method_1507(new LeagueProfileScreen())));
        curY += btnH + gap;

        this.method_37063(new ModernSideButton(x, curY, menuW, btnH,
                class_2561.method_43471("menu.velneza.side.league"), "🎒", 0xFF8B5CF6,
                btn -> this.field_22787.method_1507(new PokemonBackpackScreen())));
        curY += btnH + gap;

        // The phone and history buttons open their screens only when SessionManager.checkAndWarn()
        // returns true; otherwise the menu stays where it is.
        this.method_37063(new ModernSideButton(x, curY, menuW, btnH,
                class_2561.method_43471("menu.velneza.side.phone"), "📱", 0xFFF59E0B,
                btn -> { if (SessionManager.checkAndWarn())
                    this.field_22787.method_1507(new ModernLeaguePhoneScreen()); }));
        curY += btnH + gap;

        this.method_37063(new ModernSideButton(x, curY, menuW, btnH,
                class_2561.method_43471("menu.velneza.side.history"), "⚔", 0xFFFF7849,
                btn -> { if (SessionManager.checkAndWarn())
                    this.field_22787.method_1507(new ArenaBattleHistoryScreen(this)); }));
        curY += btnH + gap;

        this.method_37063(new ModernSideButton(x, curY, menuW, btnH,
                class_2561.method_43471("menu.velneza.side.carddex"), "🎴", 0xFF06B6D4,
                btn -> this.field_22787.method_1507(new CardDexScreen())));
        curY += btnH + gap;

        this.method_37063(new ModernSideButton(x, curY, menuW, btnH,
                class_2561.method_43471("menu.velneza.side.badges"), "👔", 0xFF10B981,
                btn -> this.field_22787.method_1507(new DressingScreen())));
        curY += btnH + gap;

        this.method_37063(new ModernSideButton(x, curY, menuW, btnH,
                class_2561.method_43471("menu.velneza.side.events"), "🏆", 0xFF3B82F6,
                btn -> this.field_22787.method_1507(new LeagueEventScreen())));
        curY += btnH + gap;

        // Opens nothing by itself; it only raises the flag so that render shows the confirmation
        // popup on the next frame.
        this.method_37063(new ModernSideButton(x, curY, menuW, btnH,
                class_2561.method_43471("menu.velneza.side.discord"), "💬", 0xFF5865F2,
                btn -> showDiscordConfirm = true));
        curY += btnH + gap;

        this.method_37063(new ModernSideButton(x, curY, menuW, btnH,
                class_2561.method_43471("menu.velneza.side.help"), "❓", 0xFFA855F7,
                btn -> this.field_22787.method_1507(new LeagueHelpScreen())));
        curY += btnH + gap;

        // Goes through this class's close override, so the door sound plays.
        this.method_37063(new ModernSideButton(x, curY, menuW, btnH,
                class_2561.method_43471("menu.velneza.side.exit"), "🚪", C_TEXT_MUTED,
                btn -> this.method_25419()));
    }

    /**
     * Empty on purpose, so nothing is painted behind the buttons.
     */
    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {}

    @Override
    public void method_25394(class_332 ctx, int mx, int my, float delta) {
        // Checked on every frame, which makes all buttons inactive while the popup is up and
        // active again as soon as it closes.
        for (class_364 element : this.method_25396()) {
            if (element instanceof class_4185 btn) btn.field_22763 = !showDiscordConfirm;
        }
        super.method_25394(ctx, mx, my, delta);
        // The event badges get the same interactivity flag. They are drawn after the buttons but
        // before the popup, so the popup's dim layer covers them.
        if (this.field_22787 != null) LeagueEventHud.renderBadges(ctx, this.field_22787, mx, my, !showDiscordConfirm);
        if (showDiscordConfirm) renderDiscordConfirmPopup(ctx, mx, my);
    }

    private void renderDiscordConfirmPopup(class_332 ctx, int mx, int my) {
        // A translucent full-screen layer drawn first, so the whole menu underneath appears
        // disabled.
        ctx.method_25294(0, 0, this.field_22789, this.field_22790, 0xB0000000);

        int popupW = 260;
        int popupH = 115;
        // Centres the popup. The same size and offset constants are repeated in the click handler,
        // so any change here must also be made there.
        int cx = (this.field_22789 - popupW) / 2;
        int cy = (this.field_22790 - popupH) / 2;

        ModernRenderer.drawRoundedRectWithBorder(ctx, cx, cy, popupW, popupH, 10,
                C_BG_ALT, C_ACCENT, 1);
        ModernRenderer.drawVerticalGradient(ctx, cx + 1, cy + 1, popupW - 2, 28, 9,
                0xFF141F36, 0xFF0E1626);
        ctx.method_25294(cx + 1, cy + 29, cx + popupW - 1, cy + 30, 0x4038BDF8);

        String title = tr("COMMUNAUTÉ DISCORD", "DISCORD COMMUNITY");
        ctx.method_25300(this.field_22787.field_1772, "💬 " + title, cx + popupW / 2, cy + 10, 0xFFFFFFFF);

        String msg1 = tr("Ouvrir le lien externe du serveur ?", "Open external server link?");
        String msg2 = "chat.example/invite";
        ctx.method_25300(this.field_22787.field_1772, msg1, cx + popupW / 2, cy + 38, 0xFFCBD5E1);
        ctx.method_25300(this.field_22787.field_1772, msg2, cx + popupW / 2, cy + 52, C_ACCENT);

        int btnW = 96;
        int btnH = 22;
        int yBtn = cy + 76;

        int yesX = cx + 22;
        // The hover test includes both edges, which matches the inclusive hit test used for
        // clicks.
        boolean yesHovered = mx >= yesX && mx <= yesX + btnW && my >= yBtn && my <= yBtn + btnH;
        ModernRenderer.drawRoundedRectWithBorder(ctx, yesX, yBtn, btnW, btnH, 6,
                yesHovered ? 0xFF0284C7 : 0xFF0369A1, C_ACCENT, 1);
        String yesLabel = tr("Ouvrir  ↗", "Open  ↗");
        ctx.method_25300(this.field_22787.field_1772, yesLabel, yesX + btnW / 2, yBtn + 7, 0xFFFFFFFF);

        // Cancel sits 22 px from the right edge, mirroring Open at 22 px from the left. That
        // leaves 260 - 2*96 - 2*22 = 24 px between the two buttons.
        int noX = cx + popupW - btnW - 22;
        boolean noHovered = mx >= noX && mx <= noX + btnW && my >= yBtn && my <= yBtn + btnH;
        ModernRenderer.drawRoundedRectWithBorder(ctx, noX, yBtn, btnW, btnH, 6,
                noHovered ? 0x40EF4444 : 0x20152033, noHovered ? 0xFFEF4444 : C_BORDER, 1);
        String noLabel = tr("Annuler", "Cancel");
        ctx.method_25300(this.field_22787.field_1772, noLabel, noX + btnW / 2, yBtn + 7,
                noHovered ? 0xFFFF6B6B : 0xFFCBD5E1);
    }

    @Override
    public boolean method_25402(double mx, double my, int button) {
        // While the popup is showing, this branch always returns true, so no click ever reaches
        // the menu buttons.
        if (showDiscordConfirm) {
            int popupW = 260;
            int popupH = 115;
            int cx = (this.field_22789 - popupW) / 2;
            int cy = (this.field_22790 - popupH) / 2;
            int yBtn = cy + 76;
            int btnW = 96;
            int btnHeight = 22;

            int yesX = cx + 22;
            if (mx >= yesX && mx <= yesX + btnW && my >= yBtn && my <= yBtn + btnHeight) {
                // The flag is cleared before the link is handed to the system opener, so the popup
                // is gone by the next frame.
                showDiscordConfirm = false;
                class_156.method_668().method_670("https://chat.example/invite");
                if (this.field_22787 != null)
                    this.field_22787.method_1483().method_4873(class_1109.method_4758(ModSounds.BUTTON_CLICK, 1.0f));
                return true;
            }

            int noX = cx + popupW - btnW - 22;
            if (mx >= noX && mx <= noX + btnW && my >= yBtn && my <= yBtn + btnHeight) {
                showDiscordConfirm = false;
                if (this.field_22787 != null)
                    this.field_22787.method_1483().method_4873(class_1109.method_4758(ModSounds.BUTTON_CLICK, 1.0f));
                return true;
            }

            // The popup is modal: clicks outside its buttons are swallowed
            return true;
        }
        // With no popup showing, clicks go through the normal widget handling.
        return super.method_25402(mx, my, button);
    }

    @Override
    public void method_25419() {
        // The door sound is only played when the client reference is present. The parent close
        // runs either way.
        if (this.field_22787 != null)
            this.field_22787.method_1483().method_4873(
                    class_1109.method_4758(ModSounds.POKEMON_DOOR, 1.0f));
        super.method_25419();
    }

    /**
     * Returning false keeps the game running while the menu is open.
     */
    @Override
    public boolean method_25421() { return false; }

    /**
     * A fully custom-drawn button: a rounded card, a square icon box on the left and a clipped
     * label. It also plays the mod's own click sound instead of the default one.
     */
    private class ModernSideButton extends class_4185 {
        private final String icon;
        private final int accentColor;

        public ModernSideButton(int x, int y, int width, int height, class_2561 message, String icon, int accentColor, class_4185.class_4241 onPress) {
            super(x, y, width, height, message, onPress, field_40754);
            this.icon = icon;
            this.accentColor = accentColor;
        }

        @Override
        public void method_25354(class_1144 soundManager) {
            soundManager.method_4873(class_1109.method_4758(ModSounds.BUTTON_CLICK, 1.0f));
        }

        @Override
        public void method_48579(class_332 ctx, int mouseX, int mouseY, float delta) {
            // Counts mouse hover or keyboard focus, but only on active buttons, so an inactive
            // button never highlights.
            boolean hovered = (this.method_25367() || this.method_49606()) && this.field_22763;

            // Inactive buttons get a translucent background and a faint border whatever the mouse
            // is doing.
            int bg = this.field_22763 ? (hovered ? 0xFF182338 : 0xFF101928) : 0x400A0F1A;
            int border = this.field_22763 ? (hovered ? accentColor : 0x4038BDF8) : 0x2038BDF8;
            ModernRenderer.drawRoundedRectWithBorder(ctx, this.method_46426(), this.method_46427(), this.field_22758, this.field_22759, 6, bg, border, hovered ? 2 : 1);

            // The icon box is square and inset 3 px on every side. With btnH = 23, it is 17 px
            // wide.
            int iconBoxSize = this.field_22759 - 6;
            int iconBoxX = this.method_46426() + 3;
            int iconBoxY = this.method_46427() + 3;
            // Keeps the accent's RGB and forces alpha to 0x50, which gives an accent-tinted,
            // see-through box on hover.
            int iconBg = hovered ? (0x50000000 | (accentColor & 0x00FFFFFF)) : 0x25000000;
            ModernRenderer.drawRoundedRectWithBorder(ctx, iconBoxX, iconBoxY, iconBoxSize, iconBoxSize, 4, iconBg,
                    hovered ? accentColor : 0x30FFFFFF, 1);

            ctx.method_25300(LeagueSideMenuScreen.this.field_22787.field_1772, icon,
                    iconBoxX + iconBoxSize / 2, iconBoxY + (iconBoxSize - 8) / 2, 0xFFFFFFFF);

            int textColor = this.field_22763 ? (hovered ? 0xFFFFFFFF : 0xFFDDE8FF) : C_TEXT_MUTED;
            String textStr = this.method_25369().getString();
            // The label is trimmed to the width left after the icon box and the padding. For
            // example, a 145 px button with a 17 px box leaves 145 - 17 - 18 = 110 px.
            String clippedText = LeagueSideMenuScreen.this.field_22787.field_1772.method_27523(textStr, this.field_22758 - iconBoxSize - 18);

            // The text starts at x + iconBoxSize + 8, while the box ends at x + 3 + iconBoxSize,
            // so there is a 5 px gap.
            ctx.method_51433(LeagueSideMenuScreen.this.field_22787.field_1772, clippedText,
                    this.method_46426() + iconBoxSize + 8, this.method_46427() + (this.field_22759 - 8) / 2, textColor, false);
        }
    }
}
