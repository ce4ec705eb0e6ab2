/*
 * Builds a journal hub screen with two large clickable cards: one opens the chronicle journal
 * screen, the other opens the quest screen, and a back button returns to the screen it was opened
 * from. initContent lays out the cards and the back button from the current screen size.
 * renderContent draws the shared menu frame and then lets the superclass draw the widgets. Each
 * card is an inner button that paints all of its own visuals. Every visible string is picked from
 * a French/English pair through tr.
 */
package net.velneza.pokeadventure;

import net.velneza.client.phone.rendering.ModernRenderer;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * Journal index — hub showing two categories: Journal (chronicles) and Quest Log.
 * Styled with left-icon cards.
 */
public final class PokeAdventureJournalIndexScreen extends PokeAdventureMenuScreen {

    /**
     * Screen restored by method_25419; the child screens opened from the cards get this hub as
     * their parent, so closing them comes back here.
     */
    private final class_437 parent;

    public PokeAdventureJournalIndexScreen(class_437 parent) {
        super(class_2561.method_43470(PokeAdventureMenuChrome.tr("JOURNAL DE BORD", "ADVENTURE JOURNAL")));
        this.parent = parent;
    }

    /**
     * Shorthand so the card's render code can reach the same French/English picker through the
     * outer instance.
     */
    private String tr(String fr, String en) {
        return PokeAdventureMenuChrome.tr(fr, en);
    }

    @Override
    protected void initContent() {
        method_37067();

        // Cards are capped at 540 px and keep 36 px of margin on each side; at width 854 this
        // gives 540 and startX 157, at width 400 it gives 328 and startX 36.
        int cardW = Math.min(540, this.field_22789 - 72);
        int startX = (this.field_22789 - cardW) / 2;
        int cardH = 74;
        int startY = 86;
        int gap = 12;

        // ── JOURNAL ──
        method_37063(new JournalCardButton(startX, startY, cardW, cardH,
            "journal",
            tr("JOURNAL ONYX · CHRONIQUE D'AVENTURE", "ONYX JOURNAL · ADVENTURE CHRONICLE"),
            tr("Consultez l'historique des captures, duels et événements marquants de votre voyage.",
               "Review recent captures, battles and milestones from your journey."),
            tr("CHRONIQUES", "CHRONICLES"),
            0xFFF5C542,
            () -> this.field_22787.method_1507(new PokeAdventureJournalScreen(this, "journal", null))
        ));

        // ── QUEST LOG ──
        method_37063(new JournalCardButton(startX, startY + cardH + gap, cardW, cardH,
            "quest",
            tr("JOURNAL DE QUÊTES · MISSIONS", "QUEST LOG · MISSIONS & GOALS"),
            tr("Suivez la progression de vos quêtes principales, objectifs de région et récompenses.",
               "Track active storyline quests, regional objectives and claimable rewards."),
            tr("OBJECTIFS", "OBJECTIVES"),
            0xFF38BDF8,
            () -> this.field_22787.method_1507(new PokeAdventureQuestScreen(this))
        ));

        // Back button
        method_37063(PokeAdventureMenuChrome.button(this.field_22793, tr("Retour", "Back"), startX, this.field_22790 - 68, 120, 26, this::method_25419));
    }

    @Override
    protected void renderContent(class_332 ctx, int x, int y, float delta) {
        PokeAdventureMenuChrome.frame(ctx, this.field_22793, this.field_22789, this.field_22790,
                this.field_22785.getString(),
                tr("Archives de l'aventure Sinnoh · Récits, souvenirs et quêtes en cours",
                   "Sinnoh Adventure Archives · Stories, memories and ongoing quests"));

        super.renderContent(ctx, x, y, delta);
    }

    @Override
    public void method_25419() {
        // Overrides close so both the back button and any other close path return to the stored
        // parent screen.
        this.field_22787.method_1507(this.parent);
    }

    @Override
    public void method_25420(class_332 ctx, int x, int y, float delta) {
        // Background rendered in renderContent
    }

    // ── Card button ──────────────────────────────────────────────────────────

    private class JournalCardButton extends class_4185 {
        private final String iconType;
        private final String cardTitle;
        private final String cardSubtitle;
        private final String tag;
        private final int accentColor;

        public JournalCardButton(int x, int y, int width, int height, String iconType, String title, String subtitle, String tag, int accentColor, Runnable onPress) {
            // The button message is empty because the card draws its own title, subtitle and tag;
            // a press just runs the Runnable it was given.
            super(x, y, width, height, class_2561.method_43473(), (button) -> onPress.run(), class_4185.field_40754);
            this.iconType = iconType;
            this.cardTitle = title;
            this.cardSubtitle = subtitle;
            this.tag = tag;
            this.accentColor = accentColor;
        }

        @Override
        public void method_48579(class_332 ctx, int mx, int my, float delta) {
            // Cards that are not visible draw nothing, not even the hover arrow.
            if (!this.field_22764) {
                return;
            }

            boolean hovered = this.method_49606();

            // ── Background ──
            int bg = hovered ? 0xEE1A354E : 0xDD102131;
            // Hover turns the border gold and, through the last argument below, draws it 2 px wide
            // instead of 1.
            int border = hovered ? 0xFFF5C542 : 0xFF2A4860;
            ModernRenderer.drawRoundedRectWithBorder(ctx, this.method_46426(), this.method_46427(),
                this.field_22758, this.field_22759, 6, bg, border, hovered ? 2 : 1);

            // ── Icon slot ──
            int iconBoxSize = 44;
            int iconBoxX = this.method_46426() + 14;
            // Centres the 44 px slot vertically; with the 74 px card height it sits 15 px below
            // the top.
            int iconBoxY = this.method_46427() + (this.field_22759 - iconBoxSize) / 2;
            ModernRenderer.drawRoundedRectWithBorder(ctx, iconBoxX, iconBoxY, iconBoxSize, iconBoxSize,
                6, 0xEE0B1925, this.accentColor, 1);

            // Draw procedural icon
            if ("journal".equals(this.iconType)) {
                // Only the exact string journal gets the shared icon; any other iconType,
                // including quest, falls through to drawQuestIcon. The 10 px inset on each side
                // leaves a 24 px icon centred in the 44 px slot.
                PokeAdventureMenuChrome.drawProceduralIcon(ctx, "journal", iconBoxX + 10, iconBoxY + 10, 24, 24);
            } else {
                drawQuestIcon(ctx, iconBoxX + 10, iconBoxY + 10, 24, 24);
            }

            // ── Title + subtitle ──
            int contentX = iconBoxX + iconBoxSize + 14;
            ctx.method_51433(PokeAdventureJournalIndexScreen.this.field_22793, this.cardTitle,
                contentX, this.method_46427() + 14, 0xFFFFFFFF, true);

            // Subtitle (trimmed to the available width)
            String trimmedSub = PokeAdventureJournalIndexScreen.this.field_22793.method_27523(this.cardSubtitle, this.field_22758 - (contentX - this.method_46426()) - 80);
            ctx.method_51433(PokeAdventureJournalIndexScreen.this.field_22793, trimmedSub,
                contentX, this.method_46427() + 32, 0xFF94A3B8, false);

            // Tag
            int tagW = PokeAdventureJournalIndexScreen.this.field_22793.method_1727(this.tag) + 12;
            ModernRenderer.drawRoundedRectWithBorder(ctx, contentX, this.method_46427() + 48,
                tagW, 14, 3, 0xAA0D2335, this.accentColor, 1);
            // Drawn 3 px below the top of the 14 px pill, in the same accent colour as the pill
            // border.
            ctx.method_25300(PokeAdventureJournalIndexScreen.this.field_22793, this.tag,
                contentX + tagW / 2, this.method_46427() + 51, this.accentColor);

            // ── Action button ──
            int actionW = 72;
            // The 72 px badge is anchored 12 px from the right edge; with a 74 px card height it
            // sits 25 px below the top.
            int actionX = this.method_46426() + this.field_22758 - actionW - 12;
            int actionY = this.method_46427() + (this.field_22759 - 24) / 2;
            ModernRenderer.drawRoundedRectWithBorder(ctx, actionX, actionY, actionW, 24, 4,
                hovered ? 0xEE1E456A : 0xDD122332,
                hovered ? 0xFFF5C542 : 0xFF38BDF8, 1);
            ctx.method_25300(PokeAdventureJournalIndexScreen.this.field_22793,
                PokeAdventureJournalIndexScreen.this.tr("OUVRIR ▶", "OPEN ▶"),
                actionX + actionW / 2, actionY + 8, hovered ? 0xFFFFFFFF : 0xFFBAE6FD);

            // Hover arrow
            if (hovered) {
                // The arrow is drawn 10 px to the left of the card, outside its own bounds, and
                // centred on the card's height.
                ctx.method_51433(PokeAdventureJournalIndexScreen.this.field_22793, "▶",
                    this.method_46426() - 10, this.method_46427() + (this.field_22759 - 8) / 2, 0xFFEF4444, true);
            }
        }

        /**
         * Draws a plus shape with 16 px arms, 2 px thick, around the box centre. A translucent 10
         * px square is then laid over the crossing, and a light 4 px core goes last, so the later
         * fills cover the earlier ones.
         */
        private void drawQuestIcon(class_332 ctx, int x, int y, int w, int h) {
            // Simple goal icon
            int cx = x + w / 2;
            int cy = y + h / 2;
            // Cross
            ctx.method_25294(cx - 1, cy - 8, cx + 1, cy + 8, 0xFF38BDF8);
            ctx.method_25294(cx - 8, cy - 1, cx + 8, cy + 1, 0xFF38BDF8);
            // Centre square
            ctx.method_25294(cx - 5, cy - 5, cx + 5, cy + 5, 0x880284C7);
            ctx.method_25294(cx - 2, cy - 2, cx + 2, cy + 2, 0xFFF0F9FF);
        }
    }
}
