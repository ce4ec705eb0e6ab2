/*
 * Lets the local player edit their own showcase. It fetches editor data through ShowcaseApi, lays
 * the sections out with ShowcasePageLayout and draws them with ShowcaseUi inside a scrollable
 * panel. Clicking an unlocked slot opens a picker overlay that lists eligible options, filtered by
 * a search field; choosing one saves the slot, and a right click on a filled slot clears it. Every
 * save, clear or party sync sets the saving flag, sends one request and, on success, refetches the
 * whole showcase so the local copy and its revision follow the server. All geometry is recomputed
 * from the window size on each call through panel() and picker(), so mouse handling and drawing
 * share the same rectangles.
 */
package net.velneza.social;

import java.util.List;
import java.util.Locale;

import net.velneza.client.gui.LeagueButton;
import net.velneza.client.gui.LeagueTabletFrame;
import net.velneza.client.gui.LeagueUI;
import net.velneza.sound.SoundManager;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;

public final class ShowcaseEditorScreen extends class_437 {
    /**
     * Screen reopened on close; when null, the default close behaviour runs instead.
     */
    private final class_437 parent;
    /**
     * Parsed editor data, null until the first fetch succeeds and again after any failed fetch;
     * every handler checks it before touching slots.
     */
    private ShowcaseData.Showcase showcase;
    /**
     * True from construction until the first response, so the loading text shows only while no
     * showcase has arrived yet; later refetches keep drawing the old data.
     */
    private boolean loading = true;
    /**
     * Set while a save, clear or sync request is in flight. Those methods return early while it is
     * set, so at most one write runs at a time, and slot clicks are ignored meanwhile.
     */
    private boolean saving;
    /**
     * Limits the automatic quiet party sync in fetch to once per editor instance, even though
     * fetch(true) runs each time the widgets are rebuilt.
     */
    private boolean initialPartySyncAttempted;
    private String status = "";
    /**
     * Vertical page offset in pixels, kept within 0..maxScroll by page(), clampScroll and the
     * input handlers.
     */
    private int scroll;
    private boolean draggingScrollbar;

    private boolean pickerOpen;
    /**
     * Section and slot index the picker edits; set when an unlocked slot is clicked and read by
     * save, clearSelected and the picker title.
     */
    private String selectedSection = "trainer_sprite";
    private int selectedSlot;
    private int pickerScroll;
    /**
     * Height of the filtered option grid as measured by the last renderPicker call; the wheel
     * handler uses it to bound pickerScroll.
     */
    private int pickerContentHeight;
    private String pickerQuery = "";
    /**
     * Reference id of the battle music started from the picker preview, or empty when nothing was
     * started here.
     */
    private String playingMusic = "";

    private LeagueButton closeButton;
    private LeagueButton syncButton;
    private LeagueButton publicButton;
    private class_342 searchField;

    /**
     * Without a parent, closing falls back to the default close behaviour.
     */
    public ShowcaseEditorScreen() { this(null); }

    public ShowcaseEditorScreen(class_437 parent) {
        super(class_2561.method_43470("Showcase editor"));
        this.parent = parent;
    }

    public static void openDeferred() { ShowcaseNavigation.openDeferred(new ShowcaseEditorScreen()); }
    private boolean en() { return LanguageUtil.isEnglish(); }

    @Override
    protected void method_25426() {
        super.method_25426();
        Panel panel = panel();
        // The close box is a fixed 18 px square, 27 px in from the panel's right edge and 7 px
        // below its top.
        closeButton = method_37063(new LeagueButton(panel.x + panel.w - 27, panel.y + 7, 18, 18, class_2561.method_43470("×"), button -> method_25419(), 1));
        // Footer buttons take a third of the panel width minus margins, clamped to 92..132 px; a
        // 980 px panel gives (980-52)/3=309, capped to 132, and a 300 px panel gives 248/3=82,
        // raised to 92.
        int buttonW = Math.max(92, Math.min(132, (panel.w - 52) / 3));
        syncButton = method_37063(new LeagueButton(panel.x + 14, panel.footerY, buttonW, 18, class_2561.method_43470(en() ? "Sync current party" : "Sync équipe actuelle"), button -> syncParty(false), 2));
        // Opens the public view of the loaded profile; does nothing before a showcase has loaded.
        publicButton = method_37063(new LeagueButton(panel.x + panel.w - buttonW - 14, panel.footerY, buttonW, 18, class_2561.method_43470(en() ? "Public view" : "Vue publique"), button -> { if (showcase != null && field_22787 != null) field_22787.method_1507(new ShowcaseScreen(showcase.profile().uuid(), showcase.profile().username())); }, 0));
        Picker picker = picker();
        // The search field is placed in picker coordinates and registered like the buttons, but
        // its visibility follows pickerOpen.
        searchField = new class_342(field_22793, picker.x + 14, picker.searchY, picker.w - 28, 18, class_2561.method_43470(en() ? "Search owned items" : "Rechercher dans les éléments possédés"));
        searchField.method_47404(class_2561.method_43470(en() ? "Search…" : "Rechercher…"));
        searchField.method_1880(64);
        // Restoring pickerQuery keeps the typed search when the widgets are rebuilt.
        searchField.method_1852(pickerQuery);
        // Any edit resets the picker scroll so the filtered list starts at its top.
        searchField.method_1863(value -> { pickerQuery = value == null ? "" : value; pickerScroll = 0; });
        searchField.field_22764 = pickerOpen;
        method_37063(searchField);
        // Applies visibility and the field_22763 flags before the first fetch answers; with
        // showcase still null, both sync and public view get false.
        refreshActions();
        // Runs each time widgets are built; initialPartySyncAttempted keeps the automatic sync
        // from repeating.
        fetch(true);
    }

    private void fetch(boolean allowInitialPartySync) {
        loading = true;
        ShowcaseApi.fetchEditor(response -> {
            loading = false;
            // On failure the showcase is dropped, so render shows the translated error centred in
            // red instead of the page.
            if (!ShowcaseApi.success(response)) {
                showcase = null;
                status = translatedError(ShowcaseApi.error(response));
                refreshActions();
                return;
            }
            showcase = ShowcaseData.parse(response, localUuid(), localName());
            status = "";
            // New data can be shorter than the old, so the offset is brought back into range
            // before the next frame.
            clampScroll();
            refreshActions();
            // After a successful load, a quiet sync stores the current party when the pokemon
            // section has at least one unlocked slot. Later reloads pass false, so the sync's own
            // refetch cannot start another one.
            if (allowInitialPartySync && !initialPartySyncAttempted && showcase.capacity("pokemon") > 0) {
                initialPartySyncAttempted = true;
                syncParty(true);
            }
        });
    }

    private void syncParty(boolean quiet) {
        // A sync requested during another write is dropped, not queued.
        if (saving) return;
        saving = true;
        // Quiet mode, used by the automatic sync, leaves the status line alone while saving and
        // clears it on success, but still reports errors.
        if (!quiet) status = en() ? "Saving a fresh party snapshot…" : "Enregistrement de l’équipe actuelle…";
        refreshActions();
        ShowcaseApi.syncCurrentParty(response -> {
            saving = false;
            if (ShowcaseApi.success(response)) {
                status = quiet ? "" : en() ? "Current party synchronized." : "Équipe actuelle synchronisée.";
                // Refetching with false ensures the reload after a sync never starts another
                // automatic sync.
                fetch(false);
            } else {
                status = translatedError(ShowcaseApi.error(response));
                refreshActions();
            }
        });
    }

    private void save(ShowcaseData.Option option) {
        // Refuses when nothing is loaded, a write is in flight, or the selected index is at or
        // past the section's unlocked capacity, e.g. slot 3 when the capacity is 3.
        if (showcase == null || saving || option == null || selectedSlot >= showcase.capacity(selectedSection)) return;
        String section = selectedSection;
        int slot = selectedSlot;
        // The picker closes before the request goes out, so the outcome is read on the page's
        // status line.
        closePicker();
        saving = true;
        status = en() ? "Saving showcase slot…" : "Enregistrement de l’emplacement…";
        refreshActions();
        // The current revision travels with the request; the revision errors handled below are
        // answered by refetching.
        ShowcaseApi.saveSlot(section, slot, option.referenceId(), option.value(), showcase.revision(), response -> {
            saving = false;
            if (ShowcaseApi.success(response)) {
                status = en() ? "Showcase updated." : "Vitrine mise à jour.";
                fetch(false);
            } else {
                status = translatedError(ShowcaseApi.error(response));
                // On a revision conflict the showcase is refetched so the next attempt carries the
                // new revision, and a successful fetch then clears the status line; other errors
                // only refresh the buttons.
                if ("stale_revision".equals(ShowcaseApi.error(response)) || "showcase_revision_conflict".equals(ShowcaseApi.error(response))) fetch(false);
                else refreshActions();
            }
        });
    }

    private void clearSelected() {
        // Only a filled slot can be cleared; an empty one returns without sending anything.
        if (showcase == null || saving || showcase.slot(selectedSection, selectedSlot) == null) return;
        String section = selectedSection;
        int slot = selectedSlot;
        closePicker();
        saving = true;
        status = en() ? "Clearing showcase slot…" : "Suppression de l’emplacement…";
        refreshActions();
        ShowcaseApi.deleteSlot(section, slot, showcase.revision(), response -> {
            saving = false;
            if (ShowcaseApi.success(response)) {
                status = en() ? "Showcase slot cleared." : "Emplacement vidé.";
                fetch(false);
            } else {
                status = translatedError(ShowcaseApi.error(response));
                refreshActions();
            }
        });
    }

    private void refreshActions() {
        // The page buttons are shown only while the picker overlay is closed, and the search field
        // only while it is open.
        boolean baseVisible = !pickerOpen;
        if (closeButton != null) closeButton.field_22764 = baseVisible;
        if (syncButton != null) {
            syncButton.field_22764 = baseVisible;
            // Sync needs a loaded showcase, no write in flight and at least one unlocked pokemon
            // slot.
            syncButton.field_22763 = showcase != null && !saving && showcase.capacity("pokemon") > 0;
        }
        if (publicButton != null) {
            publicButton.field_22764 = baseVisible;
            publicButton.field_22763 = showcase != null && !saving;
        }
        if (searchField != null) searchField.field_22764 = pickerOpen;
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        LeagueUI.scrim(ctx, field_22789, field_22790);
        Panel panel = panel();
        String subtitle = showcase == null ? "" : showcase.profile().username();
        LeagueTabletFrame.render(ctx, field_22793, panel.x, panel.y, panel.w, panel.h, en() ? "SHOWCASE EDITOR" : "ÉDITEUR DE VITRINE", subtitle == null || subtitle.isBlank() ? "" : "● " + subtitle);
        // The loading text appears only when no data exists yet; during a refetch the previous
        // showcase keeps being drawn.
        if (loading && showcase == null) {
            ctx.method_25300(field_22793, en() ? "Loading editor…" : "Chargement de l’éditeur…", field_22789 / 2, field_22790 / 2, 0xFF94A3B8);
            super.method_25394(ctx, mouseX, mouseY, delta);
            return;
        }
        if (showcase == null) {
            ctx.method_25300(field_22793, status, field_22789 / 2, field_22790 / 2, 0xFFEF4444);
            super.method_25394(ctx, mouseX, mouseY, delta);
            return;
        }
        renderIdentity(ctx, panel);
        renderAnchors(ctx, panel, mouseX, mouseY);
        // page() also pulls scroll back into range, so it runs once here and its result is shared
        // by the page, scrollbar and tooltip.
        ShowcasePageLayout.Page page = page(panel);
        renderPage(ctx, panel, page, mouseX, mouseY);
        renderScrollbar(ctx, panel, page);
        renderFooter(ctx, panel);
        // With the picker open, the widget pass (super) is skipped; renderPicker draws the search
        // field itself inside the raised layer, and the page tooltip is suppressed.
        if (!pickerOpen) {
            super.method_25394(ctx, mouseX, mouseY, delta);
            renderPageTooltip(ctx, panel, page, mouseX, mouseY);
        } else {
            // Picker is drawn on a raised layer above the page
            ctx.method_51452();
            ctx.method_51448().method_22903();
            ctx.method_51448().method_46416(0.0F, 0.0F, 300.0F);
            renderPicker(ctx, mouseX, mouseY, delta);
            ctx.method_51452();
            ctx.method_51448().method_22909();
            renderPickerTooltip(ctx, mouseX, mouseY);
        }
    }

    private void renderIdentity(class_332 ctx, Panel panel) {
        ShowcaseData.Profile profile = showcase.profile();
        String gradeName = en() ? profile.gradeNameEn() : profile.gradeNameFr();
        // A tier of 0 or lower shows only the grade name; otherwise the roman numeral is prefixed,
        // as in "II • name".
        String grade = profile.gradeTier() <= 0 ? gradeName : profile.gradeRoman() + " • " + gradeName;
        ctx.method_51433(field_22793, "§l" + profile.username(), panel.contentX, panel.identityY, 0xFFFFFFFF, false);
        ctx.method_51433(field_22793, (en() ? "Grade " : "Palier ") + grade, panel.contentX, panel.identityY + 12, 0xFFFFB830, false);
        String help = en() ? "Select any unlocked slot to edit it" : "Sélectionnez un emplacement débloqué pour le modifier";
        // The help text is truncated to half the content width and right-aligned: its x is the
        // right edge minus the smaller of that half and the text's full width.
        ctx.method_51433(field_22793, field_22793.method_27523(help, panel.contentW / 2), panel.contentX + panel.contentW - Math.min(panel.contentW / 2, field_22793.method_1727(help)), panel.identityY + 12, 0xFF64748B, false);
    }

    private void renderAnchors(class_332 ctx, Panel panel, int mouseX, int mouseY) {
        // Chips share the content width equally with 4 px gaps and are at least 25 px wide; with 6
        // sections and 948 px of content, each is (948-20)/6=154 px.
        int count = ShowcaseData.SECTIONS.size(), gap = 4, chipW = Math.max(25, (panel.contentW - gap * (count - 1)) / count);
        // Below 74 px the label drops the section name and keeps only the icon, e.g. 41 px chips
        // for 268 px of content and 6 sections.
        boolean compact = chipW < 74;
        for (int i = 0; i < count; i++) {
            String section = ShowcaseData.SECTIONS.get(i);
            int x = panel.contentX + i * (chipW + gap);
            boolean hover = ShowcaseUi.inside(mouseX, mouseY, x, panel.anchorY, chipW, 21);
            LeagueUI.card(ctx, x, panel.anchorY, chipW, 21, hover, 1.0F);
            String label = compact ? ShowcaseUi.sectionIcon(section) : ShowcaseUi.sectionIcon(section) + " " + ShowcaseUi.sectionName(section, en());
            // Sections with no unlocked capacity get the dim text colour.
            ctx.method_25300(field_22793, field_22793.method_27523(label, chipW - 8), x + chipW / 2, panel.anchorY + 7, showcase.capacity(section) > 0 ? 0xFFFFFFFF : 0xFF64748B);
        }
    }

    private void renderPage(class_332 ctx, Panel panel, ShowcasePageLayout.Page page, int mouseX, int mouseY) {
        // Drawing is clipped to the viewport rectangle until the matching call at the end of the
        // method.
        ctx.method_44379(panel.contentX, panel.viewportY, panel.contentX + panel.contentW, panel.viewportBottom);
        for (ShowcasePageLayout.Section section : page.sections()) {
            // Sections lying entirely above or below the viewport are skipped; partly visible ones
            // are drawn and clipped.
            if (section.y() + section.h() < panel.viewportY || section.y() > panel.viewportBottom) continue;
            ctx.method_25294(section.x(), section.y(), section.x() + section.w(), section.y() + 18, 0xB51B2B40);
            ctx.method_25294(section.x(), section.y(), section.x() + 3, section.y() + 18, 0xFF7DD3FC);
            String title = ShowcaseUi.sectionIcon(section.id()) + "  " + ShowcaseUi.sectionName(section.id(), en());
            // Shows filled over unlocked slots plus the section maximum, e.g. "2/4  •  max 6".
            String count = showcase.slots(section.id()).size() + "/" + showcase.capacity(section.id()) + "  •  max " + showcase.maximumCapacity(section.id());
            int countWidth = field_22793.method_1727(count);
            // The counter is drawn only when the header leaves 54 px beside it for the title;
            // otherwise the title gets the full width minus 14 px of padding.
            boolean showCount = section.w() >= countWidth + 54;
            int titleWidth = Math.max(8, section.w() - 14 - (showCount ? countWidth + 8 : 0));
            ctx.method_51433(field_22793, "§l" + field_22793.method_27523(title, titleWidth), section.x() + 8, section.y() + 5, 0xFFFFFFFF, false);
            if (showCount) ctx.method_51433(field_22793, count, section.x() + section.w() - countWidth - 6, section.y() + 5, 0xFF94A3B8, false);
            for (ShowcasePageLayout.SlotRect rect : section.slots()) {
                if (rect.y() + rect.h() < panel.viewportY || rect.y() > panel.viewportBottom) continue;
                boolean hover = ShowcaseUi.inside(mouseX, mouseY, rect.x(), rect.y(), rect.w(), rect.h());
                // Locked slots draw their unlock tier and are skipped before any slot data is
                // read.
                if (!rect.unlocked()) {
                    if (rect.shape() == ShowcasePageLayout.Shape.ROUND) ShowcaseUi.renderRoundLocked(ctx, field_22793, rect.x(), rect.y(), rect.w(), rect.index(), rect.unlockTier(), hover);
                    else ShowcaseUi.renderLocked(ctx, field_22793, rect.x(), rect.y(), rect.w(), rect.h(), rect.index(), rect.unlockTier(), hover, en());
                    continue;
                }
                ShowcaseData.Slot slot = showcase.slot(rect.section(), rect.index());
                if (rect.shape() == ShowcasePageLayout.Shape.ROUND) {
                    if (slot == null) ShowcaseUi.renderRoundEmpty(ctx, field_22793, rect.x(), rect.y(), rect.w(), rect.index(), hover, true);
                    else ShowcaseUi.renderRoundSlot(ctx, field_22793, slot, rect.x(), rect.y(), rect.w(), hover, en());
                } else {
                    if (slot == null) ShowcaseUi.renderEmpty(ctx, field_22793, rect.x(), rect.y(), rect.w(), rect.h(), rect.index(), hover, true, en());
                    else ShowcaseUi.renderSlot(ctx, field_22793, slot, rect.x(), rect.y(), rect.w(), rect.h(), hover, en());
                }
                // Round slots get no hover outline here; square ones get a 1 px border.
                if (hover && rect.shape() != ShowcasePageLayout.Shape.ROUND) ctx.method_49601(rect.x(), rect.y(), rect.w(), rect.h(), 0xFF7DD3FC);
            }
        }
        ctx.method_44380();
    }

    private void renderFooter(class_332 ctx, Panel panel) {
        if (status.isBlank()) return;
        // Only the fallback messages from translatedError start with these words, so only they are
        // red; all other status text, other errors included, is grey.
        int color = status.startsWith("Unable") || status.startsWith("Impossible") ? 0xFFEF4444 : 0xFF94A3B8;
        // Truncating to the panel width minus 300 keeps 150 px free on each side, room for a 132
        // px footer button and its 14 px margin.
        ctx.method_25300(field_22793, field_22793.method_27523(status, panel.w - 300), panel.x + panel.w / 2, panel.footerY + 6, color);
    }

    private void renderScrollbar(class_332 ctx, Panel panel, ShowcasePageLayout.Page page) {
        if (page.maxScroll() <= 0) return;
        int x = panel.contentX + panel.contentW + 4, height = panel.viewportBottom - panel.viewportY;
        // The thumb's share of the track equals the visible share of the content, with a 16 px
        // minimum; a 491 px viewport over 982 px of content gives 491*491/982=245 px.
        int thumbH = Math.max(16, height * height / Math.max(height, page.contentHeight()));
        // The thumb travels over the track minus its own height in proportion to scroll/maxScroll;
        // the early return keeps the divisor above zero.
        int thumbY = panel.viewportY + (height - thumbH) * scroll / page.maxScroll();
        ctx.method_25294(x, panel.viewportY, x + 3, panel.viewportBottom, 0xFF1A2637);
        ctx.method_25294(x, thumbY, x + 3, thumbY + thumbH, draggingScrollbar ? 0xFF7DD3FC : 0xFF38BDF8);
    }

    private void renderPicker(class_332 ctx, int mouseX, int mouseY, float delta) {
        Picker picker = picker();
        // A translucent fill over the whole window dims the page under the overlay.
        ctx.method_25294(0, 0, field_22789, field_22790, 0xA4000000);
        LeagueUI.panel(ctx, picker.x, picker.y, picker.w, picker.h, 1.0F);
        String title = (en() ? "CHOOSE • " : "CHOISIR • ") + ShowcaseUi.sectionName(selectedSection, en()) + "  #" + (selectedSlot + 1);
        LeagueUI.header(ctx, field_22793, picker.x, picker.y, picker.w, field_22793.method_27523(title, picker.w - 58), en() ? "Only eligible owned items are shown" : "Seuls les éléments possédés et éligibles sont affichés", 1.0F);
        boolean closeHover = ShowcaseUi.inside(mouseX, mouseY, picker.x + picker.w - 29, picker.y + 9, 19, 18);
        LeagueUI.card(ctx, picker.x + picker.w - 29, picker.y + 9, 19, 18, closeHover, 1.0F);
        ctx.method_25300(field_22793, "×", picker.x + picker.w - 20, picker.y + 15, 0xFFFFFFFF);
        if (searchField != null) searchField.method_25394(ctx, mouseX, mouseY, delta);

        List<ShowcaseData.Option> options = filteredOptions();
        // One column per 105 px of picker width minus 20, between 1 and 5; a 700 px picker gives
        // 680/105=6, capped to 5.
        int columns = Math.max(1, Math.min(5, (picker.w - 20) / 105));
        // With a 668 px body and 5 columns, each option is (668-24)/5=128 px wide, and never
        // narrower than 72.
        int gap = 6, optionW = Math.max(72, (picker.bodyW - gap * (columns - 1)) / columns), optionH = 61;
        int rows = (options.size() + columns - 1) / columns;
        // Rows round up: 12 options in 5 columns make 3 rows, so the content is 3*67-6=195 px
        // tall.
        pickerContentHeight = Math.max(0, rows * (optionH + gap) - gap);
        int maxScroll = Math.max(0, pickerContentHeight - picker.bodyH);
        // The filter can shrink the list between frames, so the scroll is clamped against this
        // frame's height before anything is drawn.
        pickerScroll = Math.max(0, Math.min(maxScroll, pickerScroll));
        ctx.method_44379(picker.bodyX, picker.bodyY, picker.bodyX + picker.bodyW, picker.bodyY + picker.bodyH);
        if (options.isEmpty()) {
            // The pokemon section's empty message points the player to the sync button; other
            // sections report that the search matched nothing.
            String empty = "pokemon".equals(selectedSection) ? en() ? "No party Pokémon available. Sync your current party." : "Aucun Pokémon disponible. Synchronisez votre équipe." : en() ? "No eligible owned item matches this search." : "Aucun élément possédé éligible ne correspond.";
            LeagueUI.emptyState(ctx, field_22793, picker.bodyX, picker.bodyY, picker.bodyW, picker.bodyH, empty, 1.0F);
        } else {
            for (int index = 0; index < options.size(); index++) {
                int x = picker.bodyX + (index % columns) * (optionW + gap);
                int y = picker.bodyY + (index / columns) * (optionH + gap) - pickerScroll;
                // Options wholly outside the body are skipped; the rest are clipped by the body
                // rectangle.
                if (y + optionH < picker.bodyY || y > picker.bodyY + picker.bodyH) continue;
                ShowcaseData.Option option = options.get(index);
                boolean hover = ShowcaseUi.inside(mouseX, mouseY, x, y, optionW, optionH);
                ShowcaseUi.renderOption(ctx, field_22793, option, x, y, optionW, optionH, hover, en());
                ShowcaseData.Slot current = showcase.slot(selectedSection, selectedSlot);
                // The option already placed in the selected slot is outlined and ticked, matched
                // by reference id.
                if (current != null && current.referenceId().equals(option.referenceId())) {
                    ctx.method_49601(x, y, optionW, optionH, 0xFFFFB830);
                    ctx.method_51433(field_22793, "✓", x + optionW - 11, y + 4, 0xFFFFB830, false);
                }
            }
        }
        ctx.method_44380();
        if (maxScroll > 0) {
            int barX = picker.bodyX + picker.bodyW + 3;
            // Uses the same proportional thumb as the page scrollbar, with a 12 px minimum.
            int thumbH = Math.max(12, picker.bodyH * picker.bodyH / Math.max(picker.bodyH, pickerContentHeight));
            int thumbY = picker.bodyY + (picker.bodyH - thumbH) * pickerScroll / maxScroll;
            ctx.method_25294(barX, picker.bodyY, barX + 2, picker.bodyY + picker.bodyH, 0xFF24344D);
            ctx.method_25294(barX, thumbY, barX + 2, thumbY + thumbH, 0xFF7DD3FC);
        }
        ShowcaseData.Slot occupied = showcase.slot(selectedSection, selectedSlot);
        // The clear button is 112x18 px, 126 px in from the picker's right edge and 27 px above
        // its bottom; method_25402 repeats these numbers for hit testing.
        int clearX = picker.x + picker.w - 126, footerY = picker.y + picker.h - 27;
        // The hover highlight shows only for a filled slot, since clearing an empty slot does
        // nothing.
        LeagueUI.card(ctx, clearX, footerY, 112, 18, occupied != null && ShowcaseUi.inside(mouseX, mouseY, clearX, footerY, 112, 18), 1.0F);
        ctx.method_25300(field_22793, occupied == null ? en() ? "Slot is empty" : "Emplacement vide" : en() ? "Clear slot" : "Vider l’emplacement", clearX + 56, footerY + 6, occupied == null ? 0xFF64748B : 0xFFEF4444);
        String hint = en() ? "Left click: select  •  Right click: preview" : "Clic gauche : choisir  •  Clic droit : aperçu";
        ctx.method_51433(field_22793, field_22793.method_27523(hint, picker.w - 160), picker.x + 14, footerY + 6, 0xFF64748B, false);
    }

    private void renderPageTooltip(class_332 ctx, Panel panel, ShowcasePageLayout.Page page, int mouseX, int mouseY) {
        // No tooltip appears above or below the clipped viewport, where scrolled slot rectangles
        // can still extend.
        if (mouseY < panel.viewportY || mouseY > panel.viewportBottom) return;
        ShowcasePageLayout.SlotRect rect = page.slotAt(mouseX, mouseY);
        if (rect == null) return;
        if (!rect.unlocked()) {
            ctx.method_51434(field_22793, ShowcaseUi.lockedTooltip(rect.unlockTier(), en()), mouseX, mouseY);
            return;
        }
        ShowcaseData.Slot slot = showcase.slot(rect.section(), rect.index());
        // Filled slots show item details; empty unlocked ones get a one-line prompt instead.
        if (slot != null) ctx.method_51434(field_22793, ShowcaseUi.tooltip(rect.section(), slot.referenceId(), slot.value(), en()), mouseX, mouseY);
        else ctx.method_51434(field_22793, List.of(class_2561.method_43470("§b" + (en() ? "Select an owned item for this slot" : "Choisir un élément possédé pour cet emplacement"))), mouseX, mouseY);
    }

    private void renderPickerTooltip(class_332 ctx, int mouseX, int mouseY) {
        Picker picker = picker();
        if (mouseY < picker.bodyY || mouseY > picker.bodyY + picker.bodyH) return;
        // Hover uses the same grid lookup as clicks, so the tooltip always names the option a
        // click would pick.
        OptionHit hit = optionAt(mouseX, mouseY, picker);
        if (hit != null) ctx.method_51434(field_22793, ShowcaseUi.tooltip(hit.option.section(), hit.option.referenceId(), hit.option.value(), en()), mouseX, mouseY);
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // While the picker is open, every click is handled by the overlay and never reaches the
        // page beneath.
        if (showcase != null && pickerOpen) {
            Picker picker = picker();
            // The close box is checked first and reacts to any mouse button.
            if (ShowcaseUi.inside(mouseX, mouseY, picker.x + picker.w - 29, picker.y + 9, 19, 18)) { closePicker(); return true; }
            int clearX = picker.x + picker.w - 126, footerY = picker.y + picker.h - 27;
            // Only a left click clears; clearSelected itself ignores empty slots.
            if (button == 0 && ShowcaseUi.inside(mouseX, mouseY, clearX, footerY, 112, 18)) { clearSelected(); return true; }
            OptionHit hit = optionAt(mouseX, mouseY, picker);
            if (hit != null) {
                // A left click saves the option and a right click previews it; other buttons are
                // consumed without action.
                if (button == 0) save(hit.option);
                else if (button == 1) previewOption(hit.option);
                return true;
            }
            // A click outside the picker closes it; clicks inside that hit no option go to the
            // default handler, so the search field can take focus.
            if (!ShowcaseUi.inside(mouseX, mouseY, picker.x, picker.y, picker.w, picker.h)) { closePicker(); return true; }
            return super.method_25402(mouseX, mouseY, button);
        }
        if (showcase != null) {
            Panel panel = panel();
            // Repeats the chip geometry from renderAnchors so clicks land on the chips as drawn.
            int count = ShowcaseData.SECTIONS.size(), gap = 4, chipW = Math.max(25, (panel.contentW - gap * (count - 1)) / count);
            // A left click on a chip jumps to the section's offset from ShowcasePageLayout, capped
            // at the current maxScroll.
            if (button == 0) for (int i = 0; i < count; i++) if (ShowcaseUi.inside(mouseX, mouseY, panel.contentX + i * (chipW + gap), panel.anchorY, chipW, 21)) { scroll = Math.min(page(panel).maxScroll(), ShowcasePageLayout.anchorOffset(showcase, ShowcaseData.SECTIONS.get(i), panel.contentW)); return true; }
            ShowcasePageLayout.Page page = page(panel);
            // Pressing on the scrollbar starts a drag and moves the thumb to the cursor at once;
            // method_25406 ends the drag.
            if (button == 0 && overScrollbar(panel, page, mouseX, mouseY)) { draggingScrollbar = true; updateScrollFromMouse(panel, page, mouseY); return true; }
            if (mouseY >= panel.viewportY && mouseY <= panel.viewportBottom) {
                ShowcasePageLayout.SlotRect rect = page.slotAt(mouseX, mouseY);
                if (rect != null) {
                    // Clicks on locked slots, or during a write, are consumed but change nothing.
                    if (rect.unlocked() && !saving) {
                        selectedSection = rect.section();
                        selectedSlot = rect.index();
                        // A right click on a filled slot clears it straight away; a right click on
                        // an empty one only selects it.
                        if (button == 1 && showcase.slot(selectedSection, selectedSlot) != null) clearSelected();
                        else if (button == 0) openPicker();
                    }
                    return true;
                }
            }
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    private void previewOption(ShowcaseData.Option option) {
        if (option == null) return;
        // Battle music options toggle playback. Any other option is wrapped as a slot at the
        // selected index and opened in a preview, so it shows as it would look once placed.
        if ("battle_music".equals(ShowcaseData.canonicalSection(option.section()))) toggleMusic(option.referenceId());
        else ShowcaseUi.openPreview(this, showcase, ShowcaseUi.optionAsSlot(option, selectedSlot), en());
    }

    private void toggleMusic(String id) {
        if (id == null || id.isBlank()) return;
        // Clicking the playing track again stops it; another id starts that track and replaces the
        // remembered one, so only one id is tracked at a time.
        if (id.equals(playingMusic)) { SoundManager.stopActions(); playingMusic = ""; }
        else { SoundManager.playById(id, 0.5F, "ONE_SHOT", 0.0F, 0.0F); playingMusic = id; }
    }

    private void openPicker() {
        pickerOpen = true;
        pickerScroll = 0;
        // Each opening starts with an empty search at the top of the list, and the field takes
        // keyboard focus.
        pickerQuery = "";
        if (searchField != null) { searchField.method_1852(""); searchField.field_22764 = true; method_25395(searchField); }
        refreshActions();
    }

    private void closePicker() {
        pickerOpen = false;
        if (searchField != null) searchField.field_22764 = false;
        // Focus is dropped so keys stop going to the search field.
        method_25395(null);
        refreshActions();
    }

    private List<ShowcaseData.Option> filteredOptions() {
        if (showcase == null) return List.of();
        // The query is trimmed and lower-cased with the root locale, and matching is
        // case-insensitive on label, reference id and description in the current language.
        String query = pickerQuery == null ? "" : pickerQuery.trim().toLowerCase(Locale.ROOT);
        // A blank query returns the section's full option list unfiltered.
        if (query.isBlank()) return showcase.options(selectedSection);
        return showcase.options(selectedSection).stream().filter(option -> option.label(en()).toLowerCase(Locale.ROOT).contains(query) || option.referenceId().toLowerCase(Locale.ROOT).contains(query) || option.description(en()).toLowerCase(Locale.ROOT).contains(query)).toList();
    }

    /**
     * Must mirror the grid math in renderPicker, or clicks and tooltips would hit different
     * options from the ones drawn.
     */
    private OptionHit optionAt(double mouseX, double mouseY, Picker picker) {
        // Outside the body's vertical range nothing is hit, so options scrolled under the search
        // field or footer cannot be clicked.
        if (mouseY < picker.bodyY || mouseY > picker.bodyY + picker.bodyH) return null;
        List<ShowcaseData.Option> options = filteredOptions();
        int columns = Math.max(1, Math.min(5, (picker.w - 20) / 105));
        int gap = 6, optionW = Math.max(72, (picker.bodyW - gap * (columns - 1)) / columns), optionH = 61;
        for (int index = 0; index < options.size(); index++) {
            int x = picker.bodyX + (index % columns) * (optionW + gap), y = picker.bodyY + (index / columns) * (optionH + gap) - pickerScroll;
            if (ShowcaseUi.inside(mouseX, mouseY, x, y, optionW, optionH)) return new OptionHit(options.get(index));
        }
        return null;
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (pickerOpen) {
            Picker picker = picker();
            if (ShowcaseUi.inside(mouseX, mouseY, picker.bodyX, picker.bodyY, picker.bodyW, picker.bodyH)) {
                int maximum = Math.max(0, pickerContentHeight - picker.bodyH);
                // Only the sign of the wheel amount counts: each step moves the picker 32 px
                // whatever the magnitude, clamped to 0..content height minus body height.
                pickerScroll = Math.max(0, Math.min(maximum, pickerScroll - (int) Math.signum(verticalAmount) * 32));
                return true;
            }
        } else if (showcase != null) {
            Panel panel = panel();
            // The wheel zone extends 8 px right of the content, so scrolling over the scrollbar
            // works too.
            if (ShowcaseUi.inside(mouseX, mouseY, panel.contentX, panel.viewportY, panel.contentW + 8, panel.viewportBottom - panel.viewportY)) {
                ShowcasePageLayout.Page page = page(panel);
                // Page steps are 34 px and are clamped to 0..maxScroll.
                scroll = Math.max(0, Math.min(page.maxScroll(), scroll - (int) Math.signum(verticalAmount) * 34));
                return true;
            }
        }
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        // The drag updates scroll only while the page is showing; release clears the flag in
        // method_25406.
        if (draggingScrollbar && showcase != null && !pickerOpen) { Panel panel = panel(); updateScrollFromMouse(panel, page(panel), mouseY); return true; }
        return super.method_25403(mouseX, mouseY, button, deltaX, deltaY);
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) { draggingScrollbar = false; return super.method_25406(mouseX, mouseY, button); }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // keyCode 256 closes just the picker and is consumed; all other keys take the default
        // path, which includes the search field.
        if (pickerOpen && keyCode == 256) { closePicker(); return true; }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    private boolean overScrollbar(Panel panel, ShowcasePageLayout.Page page, double mx, double my) {
        // The hit zone starts 1 px right of the content and is 8 px wide, wider than the 3 px
        // track drawn at +4.
        return page.maxScroll() > 0 && ShowcaseUi.inside(mx, my, panel.contentX + panel.contentW + 1, panel.viewportY, 8, panel.viewportBottom - panel.viewportY);
    }

    private void updateScrollFromMouse(Panel panel, ShowcasePageLayout.Page page, double mouseY) {
        int viewportH = panel.viewportBottom - panel.viewportY, thumbH = Math.max(16, viewportH * viewportH / Math.max(viewportH, page.contentHeight()));
        // The ratio puts the thumb's centre under the cursor: with the viewport at 134, 491 px
        // tall, and a 245 px thumb, mouseY 256.5 gives 0 and mouseY 502.5 gives 1.
        double ratio = (mouseY - panel.viewportY - thumbH / 2.0) / Math.max(1.0, viewportH - thumbH);
        // The ratio is clamped to 0..1 before scaling, so dragging past either end pins the scroll
        // there.
        scroll = (int) Math.round(Math.max(0.0, Math.min(1.0, ratio)) * page.maxScroll());
    }

    private ShowcasePageLayout.Page page(Panel panel) {
        // The layout is rebuilt on every call from the current window size and scroll; nothing is
        // cached.
        ShowcasePageLayout.Page result = ShowcasePageLayout.build(showcase, panel.contentX, panel.viewportY, panel.contentW, panel.viewportBottom - panel.viewportY, scroll);
        // If the content shrank or the window grew, scroll is lowered to maxScroll and the layout
        // rebuilt, so the rectangles match the stored offset.
        if (scroll > result.maxScroll()) { scroll = result.maxScroll(); result = ShowcasePageLayout.build(showcase, panel.contentX, panel.viewportY, panel.contentW, panel.viewportBottom - panel.viewportY, scroll); }
        return result;
    }

    /**
     * Builds the layout at scroll 0 only to read maxScroll, then clamps; with no data the scroll
     * resets to 0.
     */
    private void clampScroll() { if (showcase == null) scroll = 0; else { Panel panel = panel(); scroll = Math.max(0, Math.min(scroll, ShowcasePageLayout.build(showcase, panel.contentX, panel.viewportY, panel.contentW, panel.viewportBottom - panel.viewportY, 0).maxScroll())); } }

    private Panel panel() {
        // The panel is 10 px narrower and 8 px shorter than the window, kept within 300..980 by
        // 250..620 px, then capped to the window minus 4 so it still fits a tiny window.
        int panelW = Math.max(300, Math.min(980, field_22789 - 10)), panelH = Math.max(250, Math.min(620, field_22790 - 8));
        panelW = Math.min(panelW, Math.max(1, field_22789 - 4)); panelH = Math.min(panelH, Math.max(1, field_22790 - 4));
        // A 1000x700 window gives a 980x620 panel at (10,40), with content starting at x 24 and
        // 948 px wide.
        int x = (field_22789 - panelW) / 2, y = (field_22790 - panelH) / 2, contentX = x + 14, contentW = Math.max(80, panelW - 32);
        // In that example the identity row sits at 82, the chips at 108, the viewport spans
        // 134..625 and the footer sits at 633; the viewport is always at least 20 px tall.
        int identityY = y + 42, anchorY = y + 68, viewportY = y + 94, footerY = y + panelH - 27, viewportBottom = Math.max(viewportY + 20, footerY - 8);
        return new Panel(x, y, panelW, panelH, contentX, contentW, identityY, anchorY, viewportY, viewportBottom, footerY);
    }

    private Picker picker() {
        Panel panel = panel();
        // The picker is 28 px narrower and 30 px shorter than the panel, within 270..700 by
        // 220..470 px, then capped to the window minus 8.
        int w = Math.max(270, Math.min(700, panel.w - 28)), h = Math.max(220, Math.min(470, panel.h - 30));
        w = Math.min(w, Math.max(1, field_22789 - 8)); h = Math.min(h, Math.max(1, field_22790 - 8));
        // With a 980x620 panel in a 1000x700 window, the picker is 700x470 at (150,115), the
        // search sits at y 160 and the body is 668x365 from (164,184); the body is at least 45 px
        // tall.
        int x = (field_22789 - w) / 2, y = (field_22790 - h) / 2, searchY = y + 45, bodyX = x + 14, bodyY = y + 69, bodyW = w - 32, bodyH = Math.max(45, y + h - 36 - bodyY);
        return new Picker(x, y, w, h, searchY, bodyX, bodyY, bodyW, bodyH);
    }

    /**
     * The player's UUID string with hyphens removed, or empty when no client or player is present;
     * fetch passes it, along with the name, to ShowcaseData.parse.
     */
    private String localUuid() { return field_22787 != null && field_22787.field_1724 != null ? field_22787.field_1724.method_5845().replace("-", "") : ""; }
    private String localName() { return field_22787 != null && field_22787.field_1724 != null ? field_22787.field_1724.method_5477().getString() : ""; }

    /**
     * Maps server error codes to bilingual messages; any unlisted code falls back to the
     * "Unable/Impossible" text that renderFooter colours red.
     */
    private String translatedError(String code) {
        return switch (code) {
            case "grade_locked", "showcase_category_locked", "showcase_slot_locked" -> en() ? "This slot is locked by your Grade." : "Cet emplacement est verrouillé par votre palier.";
            case "showcase_slot_out_of_range", "invalid_showcase_slot" -> en() ? "This slot is not unlocked." : "Cet emplacement n’est pas débloqué.";
            case "showcase_reference_not_owned", "showcase_reference_not_owned_or_inactive" -> en() ? "You no longer own this item." : "Vous ne possédez plus cet élément.";
            case "showcase_reference_already_selected" -> en() ? "This item is already shown in another slot." : "Cet élément est déjà présenté ailleurs.";
            case "showcase_revision_conflict", "stale_revision" -> en() ? "Showcase changed; refreshing…" : "La vitrine a changé ; actualisation…";
            case "empty_party" -> en() ? "Current party is empty." : "L’équipe actuelle est vide.";
            case "missing_authenticated_player", "unauthorized", "invalid_session" -> en() ? "A valid VelneZa session is required." : "Une session VelneZa valide est requise.";
            default -> en() ? "Unable to update the showcase." : "Impossible de mettre à jour la vitrine.";
        };
    }

    @Override
    public void method_25419() {
        // Any preview track started here is stopped before the screen closes.
        if (!playingMusic.isBlank()) SoundManager.stopActions();
        // Returns to the parent when there is one; otherwise defers to the default close.
        if (field_22787 != null && parent != null) field_22787.method_1507(parent); else super.method_25419();
    }

    /**
     * The background pass draws nothing, because render paints its own scrim.
     */
    @Override
    public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {}

    @Override
    public boolean method_25421() { return false; }

    /**
     * Geometry snapshots produced by panel() and picker(); they are recomputed on each use, so a
     * window resize takes effect on the next call.
     */
    private record Panel(int x, int y, int w, int h, int contentX, int contentW, int identityY, int anchorY, int viewportY, int viewportBottom, int footerY) {}
    private record Picker(int x, int y, int w, int h, int searchY, int bodyX, int bodyY, int bodyW, int bodyH) {}
    /**
     * Wraps the option under the cursor so that a miss can be returned as null.
     */
    private record OptionHit(ShowcaseData.Option option) {}
}
