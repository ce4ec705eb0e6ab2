/*
 * Shows a centered admin panel with three tabs (events, proposals and feedback), each backed by a
 * JSON list fetched from the backend. The left side is a scrolling card list; the right side shows
 * details and action buttons for the selected card. Init builds the fixed buttons and, through
 * setupActionButtons, the buttons for the current tab and selection, so every change of tab or
 * selection is followed by a widget rebuild. Every network call runs on HttpExecutor.INSTANCE and
 * hands its result back to the client thread with execute, where lists, the loading flag and the
 * selection change. After a successful status change, delete, approval or rejection, the screen
 * clears the selection, refetches the current tab, refreshes ParcoursEventState and
 * GoogleSheetsSync, and rebuilds; a type change instead patches the selected object in place.
 */
package net.velneza.client.gui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.velneza.config.VelneZaConfig;
import net.velneza.network.BackendSync;
import net.velneza.sound.ModSounds;
import net.velneza.util.DisplayTimeZone;
import net.velneza.util.LanguageUtil;
import net.velneza.util.VelneZaHttpRequests;
import net.minecraft.class_1109;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5481;

@Environment(EnvType.CLIENT)
public class LeagueAdminEventScreen extends class_437 {

    /**
     * Fixed panel size in pixels; the panel is centered on the window both when drawing and when
     * hit-testing clicks.
     */
    private static final int PANEL_W = 420;
    private static final int PANEL_H = 280;
    /**
     * Each card is 40 px tall with a 6 px gap, so the list advances 46 px per item; rendering,
     * clicking and getMaxScroll all use this pitch.
     */
    private static final int CARD_H = 40;
    private static final int CARD_GAP = 6;

    private int activeTab = 0; // 0: Gestion, 1: Propositions, 2: Retours
    /**
     * Pixels the left list is shifted up, kept within 0..getMaxScroll() by clampScroll on every
     * frame.
     */
    private int scrollOffset = 0;
    /**
     * Momentum in pixels per frame; wheel input adds to it and each frame decays it by 0.85.
     */
    private float scrollVelocity = 0f;
    /**
     * Set on every run of init, so the 300 ms slide-in restarts each time the widgets are rebuilt.
     */
    private long openTime = 0;
    private float animProgress = 0f;

    // Datas
    private List<JsonObject> eventsList = new ArrayList<>();
    /**
     * Each list is replaced as a whole by fetchData, never edited in place, so a card index always
     * refers to the list that was counted for the same frame.
     */
    private List<JsonObject> proposalsList = new ArrayList<>();
    private List<JsonObject> feedbacksList = new ArrayList<>();
    /**
     * While true, both panes and the scrollbar are replaced by a loading message.
     */
    private boolean loadingData = false;

    // Selection
    private JsonObject selectedEvent = null;
    /**
     * Each selection holds a reference to an object inside its tab's list; resetSelection clears
     * all three together with the scroll state.
     */
    private JsonObject selectedProposal = null;
    private JsonObject selectedFeedback = null;
    /**
     * Subtracted from the y of the scrolling detail lines in renderRightPane; the labels that sit
     * above buttons ignore it so they stay aligned with the buttons.
     */
    private int detailScrollOffset = 0;
    private float detailScrollVelocity = 0f;

    /**
     * The title text is passed to the superclass; the panel header drawn in render uses its own
     * text.
     */
    public LeagueAdminEventScreen() {
        super(class_2561.method_43470("League Admin Events"));
    }

    @Override
    protected void method_25426() {
        // Removes widgets added by an earlier run, because tab clicks, card clicks and finished
        // requests all rebuild the screen through this method; without it, buttons would pile up.
        this.method_37067();
        openTime = System.currentTimeMillis();
        // Centers the panel, for example a 854 px wide window gives panelX = (854 - 420) / 2 =
        // 217.
        int panelX = (this.field_22789 - PANEL_W) / 2;
        int panelY = (this.field_22790 - PANEL_H) / 2;

        // Close button
        this.method_37063(
                new class_4185.class_7840(class_2561.method_43470("×"), btn -> this.method_25419())
                        .method_46434(panelX + PANEL_W - 16, panelY + 6, 10, 10)
                        .method_46431());

        // Refresh button
        this.method_37063(
                class_4185.method_46430(class_2561.method_43470("⟳"), btn -> fetchData())
                        .method_46434(panelX + PANEL_W - 38, panelY + 2, 18, 18)
                        .method_46431());

        // Tabs toggles
        this.method_37063(
                class_4185.method_46430(class_2561.method_43470("Gestion"), btn -> {
                    // Order matters here: the tab changes first so that fetchData captures the new
                    // tab, the old selection is dropped because it belongs to another list, and
                    // the rebuild removes the previous tab's action buttons.
                    activeTab = 0;
                    resetSelection();
                    fetchData();
                    method_41843();
                })
                        .method_46434(panelX + 12, panelY + 24, 70, 16)
                        .method_46431());

        this.method_37063(
                class_4185.method_46430(class_2561.method_43470("Propositions"), btn -> {
                    activeTab = 1;
                    resetSelection();
                    fetchData();
                    method_41843();
                })
                        .method_46434(panelX + 87, panelY + 24, 85, 16)
                        .method_46431());

        this.method_37063(
                class_4185.method_46430(class_2561.method_43470("Retours"), btn -> {
                    activeTab = 2;
                    resetSelection();
                    fetchData();
                    method_41843();
                })
                        .method_46434(panelX + 177, panelY + 24, 70, 16)
                        .method_46431());

        // Créer un Event (toujours visible)
        this.method_37063(
                class_4185.method_46430(class_2561.method_43470("§a+ Créer"), btn -> {
                    if (field_22787 != null) {
                        // Passes this screen as the parent of the create screen.
                        field_22787.method_1507(new LeagueAdminCreateEventScreen(this));
                    }
                })
                        .method_46434(panelX + 252, panelY + 24, 65, 16)
                        .method_46431());

        // Actions buttons for selected item (dynamic layout)
        setupActionButtons(panelX, panelY);

        // Data is fetched only when all three lists are empty, so a rebuild, or a return from the
        // create screen, reuses whatever lists are already loaded.
        if (eventsList.isEmpty() && proposalsList.isEmpty() && feedbacksList.isEmpty()) {
            fetchData();
        }
    }

    private void resetSelection() {
        selectedEvent = null;
        selectedProposal = null;
        selectedFeedback = null;
        scrollOffset = 0;
        scrollVelocity = 0f;
        detailScrollOffset = 0;
        detailScrollVelocity = 0f;
    }

    /**
     * Adds the buttons for the right pane according to the tab and selection: a create button when
     * no event is selected, status, delete and type buttons for a selected event, accept and
     * refuse for a selected proposal, and nothing for the feedback tab.
     */
    private void setupActionButtons(int panelX, int panelY) {
        // Right Panel is at x+280, y+46, width 132, height 226
        int rx = panelX + 280;
        // Uses the resting panelY, two pixels above the pane frame drawn at drawY + 46, so button
        // y values are offsets from that point.
        int ry = panelY + 44;
        int rWidth = 132;

        if (activeTab == 0 && selectedEvent == null) {
            this.method_37063(
                    class_4185
                            .method_46430(class_2561.method_43470("§a+ Créer un Événement"),
                                    btn -> {
                                        if (field_22787 != null) {
                                            field_22787.method_1507(new LeagueAdminCreateEventScreen(this));
                                        }
                                    })
                            .method_46434(rx + 8, ry + 115, rWidth - 16, 20)
                            .method_46431());
        } else if (activeTab == 0 && selectedEvent != null) {
            // The edit screen receives both this screen as its parent and the selected event
            // object to edit.
            this.method_37063(class_4185
                    .method_46430(class_2561.method_43470("§e✏ Éditer L'Événement"), btn -> {
                        if (field_22787 != null && selectedEvent != null) {
                            field_22787.method_1507(new LeagueAdminCreateEventScreen(this, selectedEvent));
                        }
                    })
                    .method_46434(rx + 8, ry + 58, rWidth - 16, 18)
                    .method_46431());

            // Each lambda reads selectedEvent when it is clicked, not when the button is built;
            // these buttons exist only while an event is selected, because any change of selection
            // is followed by a rebuild.
            this.method_37063(class_4185.method_46430(class_2561.method_43470("Planifié"),
                            btn -> updateEventStatus(selectedEvent.get("id").getAsString(), "PLANNED"))
                    .method_46434(rx + 8, ry + 90, rWidth / 2 - 9, 16)
                    .method_46431());
            this.method_37063(class_4185.method_46430(class_2561.method_43470("À Venir"),
                            btn -> updateEventStatus(selectedEvent.get("id").getAsString(), "UPCOMING"))
                    .method_46434(rx + rWidth / 2 + 1, ry + 90, rWidth / 2 - 9, 16)
                    .method_46431());
            this.method_37063(class_4185.method_46430(class_2561.method_43470("En Cours"),
                            btn -> updateEventStatus(selectedEvent.get("id").getAsString(), "ONGOING"))
                    .method_46434(rx + 8, ry + 108, rWidth / 2 - 9, 16)
                    .method_46431());
            this.method_37063(class_4185.method_46430(class_2561.method_43470("Terminer"),
                            btn -> updateEventStatus(selectedEvent.get("id").getAsString(), "COMPLETED"))
                    .method_46434(rx + rWidth / 2 + 1, ry + 108, rWidth / 2 - 9, 16)
                    .method_46431());
            this.method_37063(class_4185
                    .method_46430(class_2561.method_43470("§cSupprimer"),
                            btn -> deleteEvent(selectedEvent.get("id").getAsString()))
                    .method_46434(rx + 8, ry + 128, rWidth - 16, 16)
                    .method_46431());

            // Boutons Type d'Événement (tous types possibles)
            // Standard
            this.method_37063(class_4185
                    .method_46430(class_2561.method_43470("§7» Standard"), btn -> {
                        if (selectedEvent != null && selectedEvent.has("id")) {
                            // Passing null for the parcours list leaves the parcours field out of
                            // the request body, while the two parcours types below send an empty
                            // array.
                            setEventType(selectedEvent.get("id").getAsString(), "standard", null);
                        }
                    })
                    .method_46434(rx + 8, ry + 158, rWidth - 16, 14)
                    .method_46431());

            // Parcours Mercredi
            this.method_37063(class_4185
                    .method_46430(class_2561.method_43470("§b» Parcours Merc."), btn -> {
                        if (selectedEvent != null && selectedEvent.has("id")) {
                            setEventType(selectedEvent.get("id").getAsString(), "parcours_mercredi", new String[] {});
                        }
                    })
                    .method_46434(rx + 8, ry + 175, rWidth - 16, 14)
                    .method_46431());

            // Parcours Week-End
            this.method_37063(class_4185
                    .method_46430(class_2561.method_43470("§d» Parcours W-E"), btn -> {
                        if (selectedEvent != null && selectedEvent.has("id")) {
                            setEventType(selectedEvent.get("id").getAsString(), "parcours_weekend", new String[] {});
                        }
                    })
                    .method_46434(rx + 8, ry + 192, rWidth - 16, 14)
                    .method_46431());
        } else if (activeTab == 1 && selectedProposal != null) {
            // Approve and refuse both send only the proposal id; the result message and refresh
            // are handled in approveProposal and rejectProposal.
            this.method_37063(class_4185
                    .method_46430(class_2561.method_43470("§aAccepter"),
                            btn -> approveProposal(selectedProposal.get("id").getAsString()))
                    .method_46434(rx + 8, ry + 100, rWidth - 16, 16)
                    .method_46431());

            this.method_37063(class_4185
                    .method_46430(class_2561.method_43470("§cRefuser"),
                            btn -> rejectProposal(selectedProposal.get("id").getAsString()))
                    .method_46434(rx + 8, ry + 120, rWidth - 16, 16)
                    .method_46431());
        }
    }

    @Override
    public void method_25394(class_332 ctx, int mx, int my, float delta) {
        long elapsed = System.currentTimeMillis() - openTime;
        // Animation runs for 300 ms; for example, at 150 ms animProgress is 0.5, easeOutCubic
        // gives 0.875 and the panel is drawn (1 - 0.875) * 20 = 2 px lower.
        animProgress = Math.min(1f, elapsed / 300f);
        float alpha = easeOutCubic(animProgress);
        int panelX = (this.field_22789 - PANEL_W) / 2;
        int panelY = (this.field_22790 - PANEL_H) / 2;
        // Only the drawing slides; buttons and click hit-tests use the resting panelY, so they
        // line up with the panel once the animation ends.
        int drawY = panelY + (int) ((1f - alpha) * 20f);

        LeagueUI.panel(ctx, panelX, drawY, PANEL_W, PANEL_H, alpha);
        LeagueUI.header(ctx, this.field_22793, panelX, drawY, PANEL_W, "ADMINISTRATION ÉVÉNEMENTS", null, alpha);

        // Onglet lines
        int tabX = panelX + (activeTab == 0 ? 12 : activeTab == 1 ? 87 : 177);
        int tabW = activeTab == 0 ? 70 : activeTab == 1 ? 85 : 70;
        ctx.method_25294(tabX, drawY + 40, tabX + tabW, drawY + 42, LeagueUI.applyAlpha(0xFFFFB830, alpha));

        // List Panel left side
        ctx.method_25294(panelX + 8, drawY + 46, panelX + 8 + 270, drawY + 46 + 226, 0x10FFFFFF);
        ctx.method_49601(panelX + 8, drawY + 46, 270, 226, LeagueUI.applyAlpha(0xFF24344D, alpha));

        // Right panel side for details
        int rx = panelX + 280;
        int ry = drawY + 46;
        int rWidth = 132;
        int rHeight = 226;
        ctx.method_25294(rx, ry, rx + rWidth, ry + rHeight, 0x15FFFFFF);
        ctx.method_49601(rx, ry, rWidth, rHeight, LeagueUI.applyAlpha(0xFF24344D, alpha));

        if (loadingData) {
            ctx.method_25300(this.field_22793, "Chargement...", panelX + 8 + 135, drawY + 140, 0xFFAAAAAA);
        } else {
            // Render Left List
            ctx.method_44379(panelX + 8, drawY + 48, panelX + 8 + 270, drawY + 48 + 222);
            renderLeftList(ctx, mx, my, panelX + 8, drawY + 48, 270, 222, alpha);
            ctx.method_44380();

            // Render Right Details
            ctx.method_44379(rx + 2, ry + 2, rx + rWidth - 2, ry + rHeight - 2);
            // The right pane is clipped 2 px inside its border.
            renderRightPane(ctx, mx, my, rx, ry, rWidth, rHeight, alpha);
            ctx.method_44380();

            // Left Panel Scrollbar
            renderScrollbar(ctx, panelX + 8, drawY + 48, drawY + 48 + 222, alpha);
        }

        // Smooth momentum Left List scroll
        scrollVelocity *= 0.85f;
        scrollOffset += (int) scrollVelocity;
        clampScroll();

        // The superclass call comes last so the buttons draw over the panel.
        super.method_25394(ctx, mx, my, delta);
    }

    /**
     * Draws one card per item of the active tab at its scrolled position, with tab-specific text
     * read from the JSON fields.
     */
    private void renderLeftList(class_332 ctx, int mx, int my, int startX, int startY, int width, int height,
            float alpha) {
        int count = getItemsCount();
        // Cards are 258 px wide, leaving room for the scrollbar drawn at the list's right edge.
        int cardW = width - 12;

        for (int i = 0; i < count; i++) {
            int x = startX + 4;
            int y = startY + i * (CARD_H + CARD_GAP) - scrollOffset;
            // Skips cards lying entirely above or below the visible area; partly visible ones are
            // drawn and clipped by the scissor.
            if (y + CARD_H < startY || y > startY + height)
                continue;

            boolean hovered = mx >= x && mx <= x + cardW && my >= y && my <= y + CARD_H;
            boolean selected = isItemSelected(i);

            LeagueUI.card(ctx, x, y, cardW, CARD_H, hovered || selected, alpha);

            if (activeTab == 0) {
                // Event management
                JsonObject ev = eventsList.get(i);
                ctx.method_51433(field_22793, "§l" + ev.get("title").getAsString(), x + 8, y + 6, 0xFFFFFFFF, false);
                // Any status other than ONGOING, UPCOMING or COMPLETED, compared without regard to
                // case, is shown as the planned draft label.
                String status = ev.get("status").getAsString();
                String statusStr = "Planifié (Brouillon)";
                int col = 0xFFFFB830;
                if ("ONGOING".equalsIgnoreCase(status)) {
                    statusStr = "En Cours";
                    col = 0xFF10B981;
                } else if ("UPCOMING".equalsIgnoreCase(status)) {
                    statusStr = "À Venir (Publié)";
                    col = 0xFF38BDF8;
                } else if ("COMPLETED".equalsIgnoreCase(status)) {
                    statusStr = "Terminé";
                    col = 0xFF64748B;
                }
                ctx.method_51433(field_22793, "Statut : " + statusStr, x + 8, y + 18, LeagueUI.applyAlpha(col, alpha),
                        false);

                // Type (parcours)
                String evType2 = ev.has("event_type") && !ev.get("event_type").isJsonNull()
                        ? ev.get("event_type").getAsString()
                        : "standard";
                if (evType2.startsWith("parcours")) {
                    ctx.method_51433(field_22793, "§b✪ Parcours", x + 8, y + 28,
                            LeagueUI.applyAlpha(0xFF00E5FF, alpha), false);
                }

                // Date Start
                String displayed = DisplayTimeZone.formatParisWallClock(ev.get("date_start").getAsString(),
                        LanguageUtil.isEnglish());
                ctx.method_51433(field_22793, field_22793.method_27523(displayed, 105),
                        x + cardW - 110, y + 24,
                        LeagueUI.applyAlpha(0xFFFFB830, alpha), false);

            } else if (activeTab == 1) {
                // Proposition Tab
                JsonObject prop = proposalsList.get(i);
                ctx.method_51433(field_22793, "§l" + prop.get("title").getAsString(), x + 8, y + 6, 0xFFFFFFFF, false);
                // Falls back to a generic name when the proposal has no proposer_name field.
                String proposer = prop.has("proposer_name") ? prop.get("proposer_name").getAsString() : "Membre";
                ctx.method_51433(field_22793, "Proposé par : " + proposer, x + 8, y + 18, 0xFF94A3B8, false);
                String displayed = DisplayTimeZone.formatParisWallClock(prop.get("date_start").getAsString(),
                        LanguageUtil.isEnglish());
                ctx.method_51433(field_22793, field_22793.method_27523(displayed, 105),
                        x + cardW - 110, y + 24,
                        LeagueUI.applyAlpha(0xFFFFB830, alpha), false);
            } else if (activeTab == 2) {
                // Feedback Tab
                JsonObject fb = feedbacksList.get(i);
                String evTitle = fb.has("event_title") ? fb.get("event_title").getAsString() : "Event";
                // Titles longer than 22 characters become their first 20 characters plus three
                // dots, 23 characters in all.
                if (evTitle.length() > 22)
                    evTitle = evTitle.substring(0, 20) + "...";
                ctx.method_51433(field_22793, "§l" + evTitle, x + 8, y + 6, 0xFFFFFFFF, false);
                // A star is filled for each whole step not above the rating; for example 3.5 fills
                // stars 1 to 3 and leaves 4 and 5 empty.
                double rating = fb.get("rating").getAsDouble();
                String stars = "";
                for (int s = 1; s <= 5; s++)
                    stars += (s <= rating) ? "★" : "☆";
                ctx.method_51433(field_22793, stars, x + 8, y + 18, 0xFFFFB830, false);
                String name = fb.has("username") ? fb.get("username").getAsString() : "Joueur";
                ctx.method_51433(field_22793, name, x + cardW - 65, y + 6, 0xFF94A3B8, false);
            }
        }
    }

    /**
     * Shows a prompt when nothing is selected in the active tab, otherwise the details of the
     * selection; the buttons themselves come from setupActionButtons.
     */
    private void renderRightPane(class_332 ctx, int mx, int my, int rx, int ry, int rWidth, int rHeight, float alpha) {
        if (activeTab == 0) {
            if (selectedEvent == null) {
                ctx.method_25300(this.field_22793, "§7Sélectionnez un", rx + rWidth / 2, ry + 80,
                        0xFFFFFFFF);
                ctx.method_25300(this.field_22793, "§7événement.", rx + rWidth / 2, ry + 92, 0xFFFFFFFF);
            } else {
                ctx.method_51433(field_22793, "§6§l" + selectedEvent.get("title").getAsString(), rx + 8,
                        ry + 8 - detailScrollOffset, 0xFFFFFFFF, false);
                ctx.method_51433(field_22793, "ID : " + selectedEvent.get("id").getAsString(), rx + 8,
                        ry + 20 - detailScrollOffset, 0xFF64748B, false);
                // Type display
                String evType = selectedEvent.has("event_type") && !selectedEvent.get("event_type").isJsonNull()
                        ? selectedEvent.get("event_type").getAsString()
                        : "standard";
                int typeColor = 0xFFAAAAAA;
                String typeLabel = evType;
                // Only the two known parcours prefixes get their own label and color; every other
                // value, including an unknown type, is labeled Standard in grey.
                if (evType.startsWith("parcours_mercredi")) {
                    typeColor = 0xFF00E5FF;
                    typeLabel = "§bParcours Mercredi";
                } else if (evType.startsWith("parcours_weekend")) {
                    typeColor = 0xFFFF80FF;
                    typeLabel = "§dParcours Week-End";
                } else {
                    typeLabel = "§7Standard";
                }
                ctx.method_51433(field_22793, "Type : " + typeLabel, rx + 8, ry + 32 - detailScrollOffset, typeColor,
                        false);

                // Show target parcours if available
                JsonElement pEl = selectedEvent.has("parcours_json")
                        ? selectedEvent.get("parcours_json")
                        : (selectedEvent.has("parcours") ? selectedEvent.get("parcours")
                                : null);
                // This default stays when the field is missing, null, an empty array or cannot be
                // parsed, since the catch leaves the string unchanged.
                String parcoursStr = "Tous les parcours (0)";
                if (pEl != null && !pEl.isJsonNull()) {
                    try {
                        JsonArray arr = pEl.isJsonArray() ? pEl.getAsJsonArray()
                                : JsonParser.parseString(pEl.getAsString()).getAsJsonArray();
                        if (arr.size() > 0) {
                            List<String> names = new ArrayList<>();
                            for (JsonElement e : arr)
                                names.add(e.getAsString());
                            parcoursStr = String.join(", ", names);
                        }
                    } catch (Exception ignored) {
                    }
                }
                // Longer lists are cut to 25 characters plus three dots, so the line is at most 28
                // characters.
                if (parcoursStr.length() > 28)
                    parcoursStr = parcoursStr.substring(0, 25) + "...";
                ctx.method_51433(field_22793, "§7Ciblés : §f" + parcoursStr, rx + 8,
                        ry + 44 - detailScrollOffset, 0xFFCCCCCC, false);

                // Labels above buttons
                ctx.method_51433(field_22793, "§eChanger le statut :", rx + 8, ry + 78, 0xFFFFFFFF, false);
                ctx.method_51433(field_22793, "§eType parcours :", rx + 8, ry + 146, 0xFFFFFFFF, false);
            }
        } else if (activeTab == 1) {
            if (selectedProposal == null) {
                ctx.method_25300(this.field_22793, "§7Sélectionnez une", rx + rWidth / 2, ry + 80,
                        0xFFFFFFFF);
                ctx.method_25300(this.field_22793, "§7proposition.", rx + rWidth / 2, ry + 92, 0xFFFFFFFF);
            } else {
                ctx.method_51433(field_22793, "§6§l" + selectedProposal.get("title").getAsString(), rx + 8,
                        ry + 8 - detailScrollOffset, 0xFFFFFFFF, false);
                String desc = selectedProposal.has("description") ? selectedProposal.get("description").getAsString()
                        : "";
                // Wraps the description to 116 px, the pane width minus the 8 px margins, and
                // draws 10 px per line; an absent description draws no lines.
                List<class_5481> lines = field_22793.method_1728(class_2561.method_43470(desc), rWidth - 16);
                int curY = ry + 24 - detailScrollOffset;
                for (class_5481 line : lines) {
                    ctx.method_51430(field_22793, line, rx + 8, curY, 0xFF94A3B8, false);
                    curY += 10;
                }
            }
        } else if (activeTab == 2) {
            if (selectedFeedback == null) {
                ctx.method_25300(this.field_22793, "§7Sélectionnez un", rx + rWidth / 2, ry + 80,
                        0xFFFFFFFF);
                ctx.method_25300(this.field_22793, "§7retour d'événement.", rx + rWidth / 2, ry + 92,
                        0xFFFFFFFF);
            } else {
                ctx.method_51433(field_22793, "§6§lÉvaluation", rx + 8, ry + 8 - detailScrollOffset, 0xFFFFFFFF, false);
                double rating = selectedFeedback.get("rating").getAsDouble();
                String stars = "";
                for (int s = 1; s <= 5; s++)
                    stars += (s <= rating) ? "★" : "☆";
                ctx.method_51433(field_22793, stars, rx + 8, ry + 20 - detailScrollOffset, 0xFFFFB830, false);
                // A missing or JSON-null comment shows a grey placeholder instead.
                String comment = selectedFeedback.has("comment") && !selectedFeedback.get("comment").isJsonNull()
                        ? selectedFeedback.get("comment").getAsString()
                        : "§7(Pas de commentaire)";
                ctx.method_51433(field_22793, "§eAvis :", rx + 8, ry + 40 - detailScrollOffset, 0xFFFFFFFF, false);
                List<class_5481> lines = field_22793.method_1728(class_2561.method_43470(comment), rWidth - 16);
                int curY = ry + 52 - detailScrollOffset;
                for (class_5481 line : lines) {
                    ctx.method_51430(field_22793, line, rx + 8, curY, 0xFF94A3B8, false);
                    curY += 10;
                }
            }
        }
    }

    /**
     * Any tab value other than 0 or 1 uses the feedback list, matching how renderLeftList picks
     * its branch.
     */
    private int getItemsCount() {
        return activeTab == 0 ? eventsList.size() : (activeTab == 1 ? proposalsList.size() : feedbacksList.size());
    }

    /**
     * Compares by id instead of object identity, so a selection still highlights after a refetch
     * replaces the list; event and proposal ids are compared as strings, feedback ids as ints.
     */
    private boolean isItemSelected(int index) {
        if (activeTab == 0)
            return selectedEvent != null
                    && selectedEvent.get("id").getAsString().equals(eventsList.get(index).get("id").getAsString());
        if (activeTab == 1)
            return selectedProposal != null && selectedProposal.get("id").getAsString()
                    .equals(proposalsList.get(index).get("id").getAsString());
        if (activeTab == 2)
            return selectedFeedback != null
                    && selectedFeedback.get("id").getAsInt() == feedbacksList.get(index).get("id").getAsInt();
        return false;
    }

    /**
     * Draws a 3 px thumb at the list's right edge only when the content overflows.
     */
    private void renderScrollbar(class_332 ctx, int panelX, int contentTop, int contentBottom, float alpha) {
        int max = getMaxScroll();
        if (max <= 0)
            return;
        int sbX = panelX + 270 - 4;
        int sbH = contentBottom - contentTop;
        // Thumb height follows the visible share of the content, with a 16 px minimum; for example
        // max 18 gives 222 * 222 / 240 = 205 px.
        int thumbH = Math.max(16, (int) (sbH * ((float) sbH / (max + sbH))));
        float scrollP = (float) scrollOffset / max;
        // Thumb travel is the track height minus the thumb, scaled by scrollOffset / max, so at
        // max the thumb touches the bottom.
        int thumbY = contentTop + (int) ((sbH - thumbH) * scrollP);
        ctx.method_25294(sbX, thumbY, sbX + 3, thumbY + thumbH, LeagueUI.applyAlpha(0xFF38BDF8, alpha));
    }

    /**
     * Total height is 46 px per item plus 10 px of padding, minus the 222 px view; for example 5
     * items give 240 - 222 = 18, while 4 items give 194, which clamps to 0.
     */
    private int getMaxScroll() {
        int count = getItemsCount();
        int totalH = count * (CARD_H + CARD_GAP) + 10;
        return Math.max(0, totalH - 222);
    }

    /**
     * The lower bound is checked first, and since max is never negative the result always lands in
     * 0..max.
     */
    private void clampScroll() {
        int max = getMaxScroll();
        if (scrollOffset < 0)
            scrollOffset = 0;
        if (scrollOffset > max)
            scrollOffset = max;
    }

    @Override
    public boolean method_25401(double mx, double my, double horizontalAmount, double verticalAmount) {
        // Wheel input feeds momentum rather than moving the list directly; one notch down adds 12,
        // and the next frames move about 10, 8, 7 px and so on as it decays.
        scrollVelocity -= (float) verticalAmount * 12f;
        // Returns true for every wheel event, so the wheel always drives the left list wherever
        // the pointer is.
        return true;
    }

    @Override
    public boolean method_25402(double mx, double my, int button) {
        // Only the primary button selects cards; other buttons go straight to the superclass.
        if (button != 0)
            return super.method_25402(mx, my, button);
        int imx = (int) mx;
        int imy = (int) my;
        int panelX = (this.field_22789 - PANEL_W) / 2;
        int panelY = (this.field_22790 - PANEL_H) / 2;
        int startX = panelX + 8;
        // Uses the resting panelY, not the animated drawY used for drawing, so during the first
        // 300 ms the hit areas can be up to 20 px off the drawn cards.
        int startY = panelY + 48;
        int width = 270;
        int cardW = width - 12;

        int count = getItemsCount();
        for (int i = 0; i < count; i++) {
            int x = startX + 4;
            int y = startY + i * (CARD_H + CARD_GAP) - scrollOffset;
            // Only cards inside the visible list area are clickable
            if (imx >= x && imx <= x + cardW && imy >= y && imy <= y + CARD_H
                    && imy >= startY && imy <= startY + 222) {
                playClickSound();
                // Only the active tab's selection changes; the others keep their values until
                // resetSelection.
                if (activeTab == 0)
                    selectedEvent = eventsList.get(i);
                else if (activeTab == 1)
                    selectedProposal = proposalsList.get(i);
                else if (activeTab == 2)
                    selectedFeedback = feedbacksList.get(i);
                method_25426(); // Rebuild action buttons with the selected item layout
                return true;
            }
        }
        return super.method_25402(mx, my, button);
    }

    /**
     * Loads the active tab's list from the backend in the background and stores it on the client
     * thread; without a client or player it does nothing and leaves loadingData unchanged.
     */
    private void fetchData() {
        if (field_22787 == null || field_22787.field_1724 == null)
            return;
        loadingData = true;
        // The player's UUID is sent without dashes and in lower case, in the same form used by
        // every request in this class.
        String playerUuid = field_22787.field_1724.method_5845().replace("-", "").toLowerCase();
        String sessionKey = BackendSync.activeSessionKey;
        // The tab is captured now, so a tab switch during the request still stores the result in
        // the list it was fetched for.
        int tab = activeTab;

        CompletableFuture.runAsync(() -> {
            try {
                String baseUrl = getBackendUrl();
                // Events come from the public events path, while proposals and feedback use admin
                // paths; any tab value other than 0 or 1 maps to feedback.
                String url = baseUrl + (tab == 0 ? "/api/events"
                        : (tab == 1 ? "/api/events/admin/proposals" : "/api/events/admin/feedbacks"));

                java.net.http.HttpRequest request = VelneZaHttpRequests.newBuilder()
                        .uri(java.net.URI.create(url + "?player_uuid=" + playerUuid))
                        .header("X-Session-Key", sessionKey != null ? sessionKey : "")
                        .timeout(java.time.Duration.ofSeconds(5))
                        .GET()
                        .build();

                java.net.http.HttpResponse<String> response = net.velneza.util.SharedHttpClient.INSTANCE.send(request,
                        java.net.http.HttpResponse.BodyHandlers.ofString());

                if (response.statusCode() == 200) {
                    // The body must be a JSON array of objects; anything else throws, and the
                    // catch below then clears the loading flag.
                    JsonArray array = JsonParser.parseString(response.body()).getAsJsonArray();
                    List<JsonObject> list = new ArrayList<>();
                    for (JsonElement el : array) {
                        list.add(el.getAsJsonObject());
                    }

                    // The new list replaces the old one on the client thread, so rendering never
                    // sees a half-built list. The list is stored for the tab captured when the
                    // fetch started.
                    field_22787.execute(() -> {
                        if (tab == 0)
                            eventsList = list;
                        else if (tab == 1)
                            proposalsList = list;
                        else
                            feedbacksList = list;
                        loadingData = false;
                    });
                } else {
                    // On a non-200 status the old list is kept and only the loading flag is
                    // cleared.
                    field_22787.execute(() -> loadingData = false);
                }
            } catch (Exception e) {
                net.velneza.util.VelneZaDiagnostics.exception("Unhandled VelneZa exception", e);
                field_22787.execute(() -> loadingData = false);
            }
        }, net.velneza.util.HttpExecutor.INSTANCE);
    }

    /**
     * Sends a PUT with the new status and player UUID for one event; on 200 it messages the player
     * and refreshes the screen and the shared event state, otherwise it shows an error message.
     */
    private void updateEventStatus(String eventId, String newStatus) {
        if (field_22787 == null || field_22787.field_1724 == null)
            return;
        String playerUuid = field_22787.field_1724.method_5845().replace("-", "").toLowerCase();
        String sessionKey = BackendSync.activeSessionKey;

        CompletableFuture.runAsync(() -> {
            try {
                String baseUrl = getBackendUrl();
                JsonObject body = new JsonObject();
                body.addProperty("status", newStatus);
                body.addProperty("player_uuid", playerUuid);

                java.net.http.HttpRequest request = VelneZaHttpRequests.newBuilder()
                        .uri(java.net.URI.create(baseUrl + "/api/events/" + eventId))
                        .header("X-Session-Key", sessionKey != null ? sessionKey : "")
                        .header("X-Player-Uuid", playerUuid)
                        .header("Content-Type", "application/json")
                        .timeout(java.time.Duration.ofSeconds(5))
                        .PUT(java.net.http.HttpRequest.BodyPublishers.ofString(body.toString()))
                        .build();

                java.net.http.HttpResponse<String> response = net.velneza.util.SharedHttpClient.INSTANCE.send(request,
                        java.net.http.HttpResponse.BodyHandlers.ofString());

                // The status check and all follow-up happen inside execute, so the selection,
                // lists and widgets are only touched on the client thread.
                if (field_22787 != null)
                    field_22787.execute(() -> {
                        if (response.statusCode() == 200) {
                            if (field_22787.field_1724 != null)
                                field_22787.field_1724.method_7353(
                                        class_2561.method_43470("§a✓ Événement mis à jour avec succès."), false);
                            // Clears the selection before refetching, because the selected object
                            // belongs to the list that fetchData is about to replace.
                            resetSelection();
                            fetchData();
                            ParcoursEventState.forceRefresh();
                            net.velneza.network.GoogleSheetsSync.fetchEventsAsync(field_22787, null);
                            method_41843(); // Rebuild the screen widgets
                        } else {
                            if (field_22787.field_1724 != null)
                                field_22787.field_1724.method_7353(
                                        class_2561.method_43470("§c✕ Erreur lors de la mise à jour."), false);
                        }
                    });
            } catch (Exception e) {
                // A failure while sending only logs; the player sees neither a success nor an
                // error message.
                net.velneza.util.VelneZaDiagnostics.exception("Unhandled VelneZa exception", e);
            }
        }, net.velneza.util.HttpExecutor.INSTANCE);
    }

    /**
     * Deletes an event by id, sending the player UUID both in the query string and in a header;
     * success and failure handling match updateEventStatus.
     */
    private void deleteEvent(String eventId) {
        if (field_22787 == null || field_22787.field_1724 == null)
            return;
        String playerUuid = field_22787.field_1724.method_5845().replace("-", "").toLowerCase();
        String sessionKey = BackendSync.activeSessionKey;

        CompletableFuture.runAsync(() -> {
            try {
                String baseUrl = getBackendUrl();
                java.net.http.HttpRequest request = VelneZaHttpRequests.newBuilder()
                        .uri(java.net.URI.create(baseUrl + "/api/events/" + eventId + "?player_uuid=" + playerUuid))
                        .header("X-Session-Key", sessionKey != null ? sessionKey : "")
                        .header("X-Player-Uuid", playerUuid)
                        .timeout(java.time.Duration.ofSeconds(5))
                        .DELETE()
                        .build();

                java.net.http.HttpResponse<String> response = net.velneza.util.SharedHttpClient.INSTANCE.send(request,
                        java.net.http.HttpResponse.BodyHandlers.ofString());

                if (field_22787 != null)
                    field_22787.execute(() -> {
                        if (response.statusCode() == 200) {
                            if (field_22787.field_1724 != null)
                                field_22787.field_1724.method_7353(
                                        class_2561.method_43470("§a✓ Événement supprimé."), false);
                            resetSelection();
                            fetchData();
                            ParcoursEventState.forceRefresh();
                            net.velneza.network.GoogleSheetsSync.fetchEventsAsync(field_22787, null);
                            method_41843();
                        } else {
                            if (field_22787.field_1724 != null)
                                field_22787.field_1724.method_7353(
                                        class_2561.method_43470("§c✕ Erreur lors de la suppression."), false);
                        }
                    });
            } catch (Exception e) {
                net.velneza.util.VelneZaDiagnostics.exception("Unhandled VelneZa exception", e);
            }
        }, net.velneza.util.HttpExecutor.INSTANCE);
    }

    /**
     * Approves a proposal with a POST whose body holds only the player UUID; the refetch afterward
     * reloads the proposals tab, so the newly created event appears once the events tab is fetched
     * again.
     */
    private void approveProposal(String proposalId) {
        if (field_22787 == null || field_22787.field_1724 == null)
            return;
        String playerUuid = field_22787.field_1724.method_5845().replace("-", "").toLowerCase();
        String sessionKey = BackendSync.activeSessionKey;

        CompletableFuture.runAsync(() -> {
            try {
                String baseUrl = getBackendUrl();
                JsonObject body = new JsonObject();
                body.addProperty("player_uuid", playerUuid);

                java.net.http.HttpRequest request = VelneZaHttpRequests.newBuilder()
                        .uri(java.net.URI.create(baseUrl + "/api/events/proposals/" + proposalId + "/approve"))
                        .header("X-Session-Key", sessionKey != null ? sessionKey : "")
                        .header("X-Player-Uuid", playerUuid)
                        .header("Content-Type", "application/json")
                        .timeout(java.time.Duration.ofSeconds(5))
                        .POST(java.net.http.HttpRequest.BodyPublishers.ofString(body.toString()))
                        .build();

                java.net.http.HttpResponse<String> response = net.velneza.util.SharedHttpClient.INSTANCE.send(request,
                        java.net.http.HttpResponse.BodyHandlers.ofString());

                if (field_22787 != null)
                    field_22787.execute(() -> {
                        if (response.statusCode() == 200) {
                            if (field_22787.field_1724 != null)
                                field_22787.field_1724.method_7353(
                                        class_2561.method_43470("§a✓ Proposition approuvée et événement créé."), false);
                            resetSelection();
                            fetchData();
                            ParcoursEventState.forceRefresh();
                            net.velneza.network.GoogleSheetsSync.fetchEventsAsync(field_22787, null);
                            method_41843();
                        } else {
                            if (field_22787.field_1724 != null)
                                field_22787.field_1724.method_7353(
                                        class_2561.method_43470("§c✕ Impossible d'approuver la proposition."), false);
                        }
                    });
            } catch (Exception e) {
                net.velneza.util.VelneZaDiagnostics.exception("Unhandled VelneZa exception", e);
            }
        }, net.velneza.util.HttpExecutor.INSTANCE);
    }

    /**
     * Rejects a proposal the same way as approveProposal, only with the reject path and its own
     * messages.
     */
    private void rejectProposal(String proposalId) {
        if (field_22787 == null || field_22787.field_1724 == null)
            return;
        String playerUuid = field_22787.field_1724.method_5845().replace("-", "").toLowerCase();
        String sessionKey = BackendSync.activeSessionKey;

        CompletableFuture.runAsync(() -> {
            try {
                String baseUrl = getBackendUrl();
                JsonObject body = new JsonObject();
                body.addProperty("player_uuid", playerUuid);

                java.net.http.HttpRequest request = VelneZaHttpRequests.newBuilder()
                        .uri(java.net.URI.create(baseUrl + "/api/events/proposals/" + proposalId + "/reject"))
                        .header("X-Session-Key", sessionKey != null ? sessionKey : "")
                        .header("X-Player-Uuid", playerUuid)
                        .header("Content-Type", "application/json")
                        .timeout(java.time.Duration.ofSeconds(5))
                        .POST(java.net.http.HttpRequest.BodyPublishers.ofString(body.toString()))
                        .build();

                java.net.http.HttpResponse<String> response = net.velneza.util.SharedHttpClient.INSTANCE.send(request,
                        java.net.http.HttpResponse.BodyHandlers.ofString());

                if (field_22787 != null)
                    field_22787.execute(() -> {
                        if (response.statusCode() == 200) {
                            if (field_22787.field_1724 != null)
                                field_22787.field_1724.method_7353(
                                        class_2561.method_43470("§a✓ Proposition rejetée."), false);
                            resetSelection();
                            fetchData();
                            ParcoursEventState.forceRefresh();
                            net.velneza.network.GoogleSheetsSync.fetchEventsAsync(field_22787, null);
                            method_41843();
                        } else {
                            if (field_22787.field_1724 != null)
                                field_22787.field_1724.method_7353(
                                        class_2561.method_43470("§c✕ Erreur lors du rejet de la proposition."), false);
                        }
                    });
            } catch (Exception e) {
                net.velneza.util.VelneZaDiagnostics.exception("Unhandled VelneZa exception", e);
            }
        }, net.velneza.util.HttpExecutor.INSTANCE);
    }

    /**
     * Derives the base URL from the configured backend URL so that paths such as /api/events join
     * it with exactly one slash.
     */
    private String getBackendUrl() {
        String configUrl = VelneZaConfig.getResolvedLoupGarouBackendUrl();
        // When the URL ends with /api/loupgarou, String.replace removes every occurrence of that
        // text, not only the trailing one; a trailing slash is removed next.
        String baseUrl = configUrl.endsWith("/api/loupgarou") ? configUrl.replace("/api/loupgarou", "") : configUrl;
        if (baseUrl.endsWith("/")) {
            baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        }
        return baseUrl;
    }

    /**
     * Sets an event's type with a POST, adding a parcours array to the body only when parcoursList
     * is not null; on 200 it updates the selected object locally instead of refetching, so the
     * selection survives.
     */
    private void setEventType(String eventId, String eventType, String[] parcoursList) {
        if (field_22787 == null || field_22787.field_1724 == null)
            return;
        String playerUuid = field_22787.field_1724.method_5845().replace("-", "").toLowerCase();
        String sessionKey = BackendSync.activeSessionKey;

        CompletableFuture.runAsync(() -> {
            try {
                String baseUrl = getBackendUrl();
                JsonObject body = new JsonObject();
                body.addProperty("event_type", eventType);
                body.addProperty("player_uuid", playerUuid);
                if (parcoursList != null) {
                    JsonArray arr = new JsonArray();
                    for (String p : parcoursList)
                        arr.add(p);
                    body.add("parcours", arr);
                }

                java.net.http.HttpRequest request = VelneZaHttpRequests.newBuilder()
                        .uri(java.net.URI.create(baseUrl + "/api/events/" + eventId + "/set-type"))
                        .header("X-Session-Key", sessionKey != null ? sessionKey : "")
                        .header("X-Player-Uuid", playerUuid)
                        .header("Content-Type", "application/json")
                        .timeout(java.time.Duration.ofSeconds(5))
                        .POST(java.net.http.HttpRequest.BodyPublishers.ofString(body.toString()))
                        .build();

                java.net.http.HttpResponse<String> response = net.velneza.util.SharedHttpClient.INSTANCE.send(request,
                        java.net.http.HttpResponse.BodyHandlers.ofString());

                if (field_22787 != null)
                    field_22787.execute(() -> {
                        if (response.statusCode() == 200) {
                            // Mettre à jour l'objet local immédiatement
                            if (selectedEvent != null && selectedEvent.has("id")
                                    && selectedEvent.get("id").getAsString().equals(eventId)) {
                                selectedEvent.addProperty("event_type", eventType);
                            }
                            if (field_22787.field_1724 != null)
                                field_22787.field_1724.method_7353(
                                        class_2561.method_43470("§a✓ Type d'événement : " + eventType), false);
                            ParcoursEventState.forceRefresh();
                            net.velneza.network.GoogleSheetsSync.fetchEventsAsync(field_22787, null);
                            // Rebuilds the widgets so the right pane and buttons reflect the
                            // patched type; unlike the other actions, it keeps the selection and
                            // does not refetch the list.
                            method_41843();
                        } else {
                            if (field_22787.field_1724 != null)
                                field_22787.field_1724.method_7353(
                                        class_2561.method_43470("§c✕ Erreur lors du changement de type ("
                                                + response.statusCode() + ")."),
                                        false);
                        }
                    });
            } catch (Exception e) {
                net.velneza.util.VelneZaDiagnostics.exception("Unhandled VelneZa exception", e);
            }
        }, net.velneza.util.HttpExecutor.INSTANCE);
    }

    /**
     * Used only when a list card is clicked; the buttons do not call it.
     */
    private void playClickSound() {
        if (field_22787 != null) {
            field_22787.method_1483().method_4873(class_1109.method_4758(ModSounds.BUTTON_CLICK, 1.0f));
        }
    }

    @Override
    public boolean method_25421() {
        // Returning false keeps the game running while this screen is open.
        return false;
    }

    /**
     * Maps 0..1 to 0..1 with a fast start and slow finish, for example 0.5 to 0.875; callers pass
     * animProgress, which is already capped at 1.
     */
    private static float easeOutCubic(float x) {
        return (float) (1 - Math.pow(1 - x, 3));
    }

    // No background is drawn behind the panel
    @Override
    public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {
    }
}
