/*
 * Shows a client-side panel where members of one community propose events and officers review
 * pending proposals. On open, the screen asks the community API for the active community context
 * and uses it to set officer status and to choose between the submission form and the proposal
 * list. Every network call runs on HttpExecutor. Each result is applied back through
 * field_22787.execute before any screen field is changed. The list view loads proposals from the
 * backend, and clicking a card selects it and adds validate and reject buttons; after a validate
 * or reject succeeds, the selection is cleared and the list is fetched again. The form posts a new
 * proposal and closes the screen once the backend answers 201. Widgets are only ever recreated
 * through rebuildWidgets, which keeps any text already typed into the form.
 */
package net.velneza.community.gui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.velneza.VelneZaMod;
import net.velneza.client.gui.LeagueButton;
import net.velneza.client.gui.LeagueUI;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.client.session.SessionManager;
import net.velneza.community.CommunityApiClient;
import net.velneza.community.CommunityManager;
import net.velneza.community.model.CommunityData;
import net.velneza.config.VelneZaConfig;
import net.velneza.sound.ModSounds;
import net.velneza.util.HttpExecutor;
import net.velneza.util.LanguageUtil;
import net.velneza.util.VelneZaDiagnostics;
import net.velneza.util.VelneZaHttpRequests;
import net.velneza.util.SharedHttpClient;
import net.minecraft.class_1109;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;
import net.minecraft.class_5481;

@Environment(EnvType.CLIENT)
public class CommunityEventRelayScreen extends class_437 {

    /**
     * The panel is centred with x = (field_22789 - 420) / 2 and the matching formula for y. For
     * example, a width of 854 gives x = 217. The render, click and rebuild code all recompute
     * these values the same way, so they must stay in step.
     */
    private static final int PANEL_W = 420;
    private static final int PANEL_H = 280;
    /**
     * A card is 40 pixels high and the stride between cards is 46, which is 40 plus the 6-pixel
     * gap. Rendering, hit testing and getMaxScroll write 46 and 40 as literals, so changing these
     * constants alone moves nothing.
     */
    private static final int CARD_H = 40;
    private static final int CARD_GAP = 6;

    private final CommunityData community;
    /**
     * Which constructor was used sets these two flags. Together they decide the first view once
     * the permission check returns.
     */
    private final boolean commandMode;
    private final boolean forceManage;
    /**
     * This is true only when the open community is the active one in the fetched context and that
     * context grants manage_events. It also decides whether the form offers a back button to the
     * list.
     */
    private boolean isOfficer = false;
    /**
     * Starts true, so if the permission fetch fails the form is shown.
     */
    private boolean showingForm = true;
    private boolean loading = false;
    /**
     * Kept separate from loading. A list refresh therefore never hides the panel, and a second
     * refresh cannot start while one is in flight.
     */
    private boolean proposalsLoading = false;
    /**
     * Drawn in red-ish text under the header whenever it is not blank. The callbacks that succeed
     * clear it.
     */
    private String statusMessage = "";

    // Formulaire
    private class_342 titleField;
    private class_342 dateField;
    private class_342 descField;
    private LeagueButton submitBtn;
    private LeagueButton backBtn;

    // Vue liste
    private LeagueButton newProjectBtn;
    private LeagueButton refreshBtn;
    private LeagueButton validateBtn;
    private LeagueButton rejectBtn;

    /**
     * The whole list is replaced with a new one on each successful fetch and is never changed in
     * place. Only the field_22787.execute callback assigns it.
     */
    private List<JsonObject> pendingProposals = new ArrayList<>();
    /**
     * Holds a reference to one entry of pendingProposals. Cards are matched to it by their id
     * string, so a refreshed list still highlights the same proposal.
     */
    private JsonObject selectedProposal = null;
    /**
     * Scroll position of the list in pixels. The wheel only adds to scrollVelocity, and each frame
     * turns that velocity into a change of offset.
     */
    private int scrollOffset = 0;
    private float scrollVelocity = 0;
    /**
     * Subtracted from every y coordinate in the detail pane, including the range used to decide
     * which description lines are drawn.
     */
    private int detailScrollOffset = 0;
    private float detailScrollVelocity = 0;

    /**
     * openTime is reset each time method_25426 runs, so the 300 ms slide-in plays again after a
     * re-init.
     */
    private long openTime = 0;
    private float animProgress = 0f;
    /**
     * Reset to null at the start of each frame. Later checks in method_25394 overwrite earlier
     * ones, so the last matching hover wins.
     */
    private List<class_2561> activeTooltip = null;

    /**
     * With this constructor, commandMode is false and the view follows officer status: officers
     * see the list and everyone else sees the form.
     */
    public CommunityEventRelayScreen(CommunityData community) {
        super(class_2561.method_43470("Event Relay NPC"));
        this.community = community;
        this.commandMode = false;
        this.forceManage = false;
    }

    /**
     * With this constructor, commandMode is true and the view depends only on manage. When manage
     * is true the list opens regardless of isOfficer; when it is false the form opens.
     */
    public CommunityEventRelayScreen(CommunityData community, boolean manage) {
        super(class_2561.method_43470("Event Relay NPC"));
        this.community = community;
        this.commandMode = true;
        this.forceManage = manage;
    }

    /**
     * Clears existing widgets and adds a close button. It then shows the loading text until the
     * community context arrives; the real widgets are built only in the callback, once the view is
     * known.
     */
    @Override
    protected void method_25426() {
        this.method_37067();
        openTime = System.currentTimeMillis();
        // x and y are computed once here and captured by the callbacks below. Widgets built later
        // therefore use the layout from when the screen was initialised.
        int x = (this.field_22789 - PANEL_W) / 2;
        int y = (this.field_22790 - PANEL_H) / 2;

        method_37063(new LeagueButton(x + PANEL_W - 20, y + 6, 14, 14, class_2561.method_43470("×"), btn -> this.method_25419(), 2));
        loading = true;

        CommunityApiClient api = VelneZaMod.getCommunityApiClient();
        api.fetchActiveCommunityContext()
            .thenAccept(context -> {
                // A null context, a missing community key or a JSON null community all yield an
                // empty id. A missing capabilities object yields an empty one, so
                // has("manage_events") fails and isOfficer ends up false.
                String activeCommunityId = context != null && context.has("community")
                    && !context.get("community").isJsonNull()
                    ? context.getAsJsonObject("community").get("id").getAsString()
                    : "";
                JsonObject capabilities = context != null && context.has("capabilities")
                    ? context.getAsJsonObject("capabilities") : new JsonObject();

                isOfficer = community.id.equals(activeCommunityId)
                    && capabilities.has("manage_events")
                    && capabilities.get("manage_events").getAsBoolean();

                this.field_22787.execute(() -> {
                    loading = false;
                    statusMessage = "";
                    // Example: a non-officer opened through the manage constructor gets
                    // showingForm = !true = false and sees the list. An officer opened through the
                    // first constructor gets !isOfficer = false and also sees the list.
                    showingForm = commandMode ? !forceManage : !isOfficer;
                    rebuildWidgets(x, y);
                    // The proposals are fetched only after rebuildWidgets has set up the list
                    // view. Form users never trigger this request.
                    if (!showingForm) fetchGuildProposals();
                });
            }).exceptionally(ex -> {
                // On failure the failure is recorded under the event-relay-access key and a
                // localised error is shown. The screen is then rebuilt with the defaults:
                // isOfficer is false and showingForm is true, so the form appears with no back
                // button.
                CommunityManager.get().recordReadFailure("event-relay-access", ex);
                this.field_22787.execute(() -> {
                    loading = false;
                    statusMessage = "§c" + (LanguageUtil.isEnglish() ? "Community permissions unavailable." : "Permissions communautaires indisponibles.");
                    rebuildWidgets(x, y);
                });
                return null;
            });
    }

    private void rebuildWidgets(int x, int y) {
        // The current field text is read before the widgets are cleared and written back into the
        // new fields. Switching views or selecting a card therefore does not lose a draft in
        // progress.
        String draftTitle = titleField != null ? titleField.method_1882() : "";
        String draftDate = dateField != null ? dateField.method_1882() : "";
        String draftDesc = descField != null ? descField.method_1882() : "";

        this.method_37067();
        // Every button reference is nulled before rebuilding. The hover checks in method_25394
        // test for null, so a button from the previous view never shows its tooltip.
        submitBtn = null;
        backBtn = null;
        newProjectBtn = null;
        refreshBtn = null;
        validateBtn = null;
        rejectBtn = null;
        method_37063(new LeagueButton(x + PANEL_W - 20, y + 6, 14, 14, class_2561.method_43470("×"), btn -> this.method_25419(), 2));

        if (showingForm) {
            titleField = new class_342(this.field_22793, x + 24, y + 64, 230, 18, class_2561.method_43470("Titre du projet..."));
            // The limits 30, 25 and 200 match the numbers quoted in the tooltips and the x/200
            // counter drawn in method_25394.
            titleField.method_1880(30);
            titleField.method_47404(class_2561.method_43470("ex: Tournoi PokéKart d'Été..."));
            if (!draftTitle.isEmpty()) titleField.method_1852(draftTitle);
            method_25429(titleField);

            dateField = new class_342(this.field_22793, x + 24, y + 104, 230, 18, class_2561.method_43470("Date de début..."));
            dateField.method_1880(25);
            dateField.method_47404(class_2561.method_43470("ex: 2026-09-20 20:00"));
            if (!draftDate.isEmpty()) dateField.method_1852(draftDate);
            method_25429(dateField);

            descField = new class_342(this.field_22793, x + 24, y + 144, 230, 32, class_2561.method_43470("Description courte..."));
            descField.method_1880(200);
            descField.method_47404(class_2561.method_43470("Règles, concept, récompenses..."));
            if (!draftDesc.isEmpty()) descField.method_1852(draftDesc);
            method_25429(descField);

            // The fields are read when the button is clicked, not when it is built. submitProposal
            // does its own empty-field check.
            submitBtn = new LeagueButton(x + 24, y + 194, 230, 20, class_2561.method_43470("§a✓ Soumettre le projet"), btn -> submitProposal(), 3);
            method_37063(submitBtn);

            // Only officers can return to the list from the form. The back action rebuilds the
            // list view first and then starts a fetch, the same order as in method_25426.
            if (isOfficer) {
                backBtn = new LeagueButton(x + 24, y + 224, 230, 18, class_2561.method_43470("← Retour aux propositions"), btn -> {
                    showingForm = false;
                    rebuildWidgets(x, y);
                    fetchGuildProposals();
                }, 2);
                method_37063(backBtn);
            }
        } else {
            // Vue liste - bouton rafraîchir & nouveau projet
            refreshBtn = new LeagueButton(x + PANEL_W - 34, y + 22, 22, 18, class_2561.method_43470("⟳"), btn -> fetchGuildProposals(), 2);
            method_37063(refreshBtn);

            // Switching to the form leaves selectedProposal set. When the user comes back, the
            // list still shows the detail pane and the action buttons for that proposal.
            newProjectBtn = new LeagueButton(x + 12, y + 22, 120, 18, class_2561.method_43470("+ Nouveau Projet"), btn -> {
                showingForm = true;
                rebuildWidgets(x, y);
            }, 0);
            method_37063(newProjectBtn);

            // The validate and reject buttons exist only while a proposal is selected. Both sit in
            // the right column, which is 132 pixels wide (420 - 280 - 8), inset by 8 on each side.
            if (selectedProposal != null) {
                int rx = x + 280;
                int ry = y + 44;
                int rWidth = PANEL_W - 280 - 8;

                // The lambdas read selectedProposal when clicked rather than capturing it. A
                // rebuild follows every selection change anyway, so the buttons always belong to
                // the current one.
                validateBtn = new LeagueButton(rx + 8, ry + 160, rWidth - 16, 20, class_2561.method_43470("§a✓ Valider le projet"),
                    btn -> validateProposal(selectedProposal.get("id").getAsString()), 3);
                method_37063(validateBtn);

                rejectBtn = new LeagueButton(rx + 8, ry + 185, rWidth - 16, 18, class_2561.method_43470("§c✕ Refuser"),
                    btn -> rejectProposal(selectedProposal.get("id").getAsString()), 1);
                method_37063(rejectBtn);
            }
        }
    }

    /**
     * Draws one frame. It eases the panel in, draws the active view with its info badges and
     * tooltips, runs the list scroll physics, then lets the superclass draw the registered
     * widgets. The tooltip is drawn last so it appears on top.
     */
    @Override
    public void method_25394(class_332 ctx, int mx, int my, float delta) {
        activeTooltip = null;
        long elapsed = System.currentTimeMillis() - openTime;
        // Example: 150 ms after opening, animProgress is 0.5 and ease is 1 - 0.5³ = 0.875. The
        // panel is then drawn (0.125 × 20) = 2 pixels below its final y at 87.5 % alpha.
        animProgress = Math.min(1.0f, (float) elapsed / 300.0f);
        float ease = easeOutCubic(animProgress);

        int x = (this.field_22789 - PANEL_W) / 2;
        int y = (this.field_22790 - PANEL_H) / 2;
        int drawTop = y + (int)((1.0f - ease) * 20);
        float alpha = ease;

        // Panneau principal
        LeagueUI.panel(ctx, x, drawTop, PANEL_W, PANEL_H, alpha);
        LeagueUI.header(ctx, this.field_22793, x, drawTop, PANEL_W, "RELAIS ÉVÉNEMENTIEL", null, alpha);

        // Badge d'info à côté du titre
        int headerBadgeX = x + 14 + this.field_22793.method_1727("✦ RELAIS ÉVÉNEMENTIEL") + 8;
        boolean headerInfoHov = LeagueUI.infoBadge(ctx, this.field_22793, headerBadgeX, drawTop + 7, 12, mx, my, alpha);
        if (headerInfoHov) {
            activeTooltip = LeagueUI.tip("§6✦ Relais Événementiel Communautaire",
                "§7Espace collaboratif de proposition et d'organisation des événements.",
                "§eÀ quoi ça sert : §7Permet à chaque membre de proposer une activité.",
                "§eUtilité : §7Les officiers évaluent et intègrent le projet à l'agenda officiel.");
        }

        if (!statusMessage.isBlank()) {
            ctx.method_25300(this.field_22793, statusMessage, x + PANEL_W / 2, drawTop + 31, 0xFFFF7777);
        }

        // While loading, only the spinner text and the superclass widgets are drawn. This covers
        // both the initial permission check and a submission in progress, and the form fields are
        // not drawn at all during it.
        if (loading) {
            ctx.method_25300(this.field_22793, "Chargement...", x + PANEL_W / 2, drawTop + 140, 0xFFaaaaaa);
            super.method_25394(ctx, mx, my, delta);
            return;
        }

        if (showingForm) {
            // Formulaire à gauche
            ctx.method_51433(this.field_22793, "§6✦ Proposer un Événement", x + 24, drawTop + 40, 0xFFFFFFFF, false);

            ctx.method_51433(this.field_22793, "Nom de l'événement :", x + 24, drawTop + 53, 0xFF94A3B8, false);
            int infoTitleX = x + 24 + this.field_22793.method_1727("Nom de l'événement :") + 4;
            if (LeagueUI.infoBadge(ctx, this.field_22793, infoTitleX, drawTop + 51, 11, mx, my, alpha)) {
                activeTooltip = LeagueUI.tip("§6✦ Nom de l'Événement",
                    "§7L'intitulé principal qui identifiera l'événement dans la guilde.",
                    "§eUtilité : §7Sera visible sur le calendrier communautaire et les annonces.",
                    "§8Limite : 30 caractères maximum.");
            }
            // The field is given drawTop + 64, the same offset from y it was built at. It moves
            // with the slide-in, while the buttons stay at the final y.
            titleField.method_46419(drawTop + 64);
            titleField.method_25394(ctx, mx, my, delta);

            ctx.method_51433(this.field_22793, "Date et Heure :", x + 24, drawTop + 93, 0xFF94A3B8, false);
            int infoDateX = x + 24 + this.field_22793.method_1727("Date et Heure :") + 4;
            if (LeagueUI.infoBadge(ctx, this.field_22793, infoDateX, drawTop + 91, 11, mx, my, alpha)) {
                activeTooltip = LeagueUI.tip("§6✦ Date et Heure Prévues",
                    "§7Le créneau horaire proposé pour le lancement de l'activité.",
                    "§eFormat recommandé : §aAAAA-MM-JJ HH:mm §7(ex: 2026-09-20 20:00).",
                    "§eFuseau : §7Europe/Paris (UTC+1/UTC+2).",
                    "§8Les officiers pourront ajuster l'horaire si nécessaire.");
            }
            dateField.method_46419(drawTop + 104);
            dateField.method_25394(ctx, mx, my, delta);

            ctx.method_51433(this.field_22793, "Description / Concept :", x + 24, drawTop + 133, 0xFF94A3B8, false);
            int infoDescX = x + 24 + this.field_22793.method_1727("Description / Concept :") + 4;
            if (LeagueUI.infoBadge(ctx, this.field_22793, infoDescX, drawTop + 131, 11, mx, my, alpha)) {
                activeTooltip = LeagueUI.tip("§6✦ Description & Concept du Projet",
                    "§7Présentation du concept, des règles clés et des récompenses.",
                    "§eUtilité : §7Permet aux officiers d'évaluer la faisabilité et l'intérêt.",
                    "§aConseil : §7Soyez concis et attractif pour maximiser vos chances !",
                    "§8Limite : 200 caractères maximum.");
            }
            // The counter counts characters in the raw, untrimmed text and is right-aligned to the
            // field's 230-pixel width.
            String countStr = descField.method_1882().length() + "/200";
            ctx.method_51433(this.field_22793, countStr, x + 24 + 230 - this.field_22793.method_1727(countStr), drawTop + 133, 0xFF64748B, false);
            descField.method_46419(drawTop + 144);
            descField.method_25394(ctx, mx, my, delta);

            // Guide du relais (colonne droite)
            int rx = x + 280;
            // rx and rWidth repeat the right-column layout used in rebuildWidgets. If they change,
            // the validate and reject button positions must change too.
            int ry = drawTop + 44;
            int rWidth = PANEL_W - 280 - 8;

            ModernRenderer.drawRoundedRectWithBorder(ctx, rx, ry, rWidth, 226, 8, LeagueUI.applyAlpha(0xFF151D2E, alpha), LeagueUI.applyAlpha(0xFF24344D, alpha), 1);
            ModernRenderer.drawVerticalGradient(ctx, rx + 1, ry + 1, rWidth - 2, 22, 7, LeagueUI.applyAlpha(0xFF1E2D44, alpha), LeagueUI.applyAlpha(0xFF151D2E, alpha));
            ctx.method_25300(this.field_22793, "✦ GUIDE DU RELAIS", rx + rWidth / 2, ry + 7, LeagueUI.applyAlpha(0xFFFFB830, alpha));
            ctx.method_25294(rx + 8, ry + 22, rx + rWidth - 8, ry + 23, LeagueUI.applyAlpha(0x4038BDF8, alpha));

            // Étapes du relais
            LeagueUI.pill(ctx, rx + 8, ry + 28, 62, 10, 0xFF0284C7, alpha);
            ctx.method_25303(this.field_22793, "1. PROPOSITION", rx + 10, ry + 29, LeagueUI.applyAlpha(0xFFFFFFFF, alpha));
            ctx.method_51433(this.field_22793, "Idée & horaire soumis.", rx + 8, ry + 41, LeagueUI.applyAlpha(0xFF94A3B8, alpha), false);

            LeagueUI.pill(ctx, rx + 8, ry + 56, 52, 10, 0xFFF59E0B, alpha);
            ctx.method_25303(this.field_22793, "2. EXAMEN", rx + 10, ry + 57, LeagueUI.applyAlpha(0xFFFFFFFF, alpha));
            ctx.method_51433(this.field_22793, "Vote par les officiers.", rx + 8, ry + 69, LeagueUI.applyAlpha(0xFF94A3B8, alpha), false);

            LeagueUI.pill(ctx, rx + 8, ry + 84, 66, 10, 0xFF10B981, alpha);
            ctx.method_25303(this.field_22793, "3. VALIDATION", rx + 10, ry + 85, LeagueUI.applyAlpha(0xFFFFFFFF, alpha));
            ctx.method_51433(this.field_22793, "Auto T5 ou Admin.", rx + 8, ry + 97, LeagueUI.applyAlpha(0xFF94A3B8, alpha), false);

            LeagueUI.divider(ctx, rx + 8, ry + 115, rWidth - 16, alpha);
            // Encart tech événementiel
            ModernRenderer.drawRoundedRect(ctx, rx + 6, ry + 122, rWidth - 12, 54, 6, LeagueUI.applyAlpha(0x20000000, alpha));
            ctx.method_25303(this.field_22793, "§6★ Tech Événementiel", rx + 10, ry + 126, LeagueUI.applyAlpha(0xFFFFFFFF, alpha));
            ctx.method_51433(this.field_22793, "Limite mensuelle basée", rx + 10, ry + 138, LeagueUI.applyAlpha(0xFF94A3B8, alpha), false);
            ctx.method_51433(this.field_22793, "sur le niveau tech de", rx + 10, ry + 150, LeagueUI.applyAlpha(0xFF94A3B8, alpha), false);
            ctx.method_51433(this.field_22793, "votre communauté.", rx + 10, ry + 162, LeagueUI.applyAlpha(0xFF64748B, alpha), false);

            // Astuce
            ModernRenderer.drawRoundedRect(ctx, rx + 6, ry + 184, rWidth - 12, 34, 4, LeagueUI.applyAlpha(0x1538BDF8, alpha));
            ctx.method_51433(this.field_22793, "§b💡 Des règles claires", rx + 10, ry + 188, LeagueUI.applyAlpha(0xFFFFFFFF, alpha), false);
            ctx.method_51433(this.field_22793, "§7accélèrent le vote", rx + 10, ry + 198, LeagueUI.applyAlpha(0xFF64748B, alpha), false);
            ctx.method_51433(this.field_22793, "§7des officiers !", rx + 10, ry + 208, LeagueUI.applyAlpha(0xFF64748B, alpha), false);

            // These checks run after the badge checks, so a hovered button's tooltip replaces any
            // badge tooltip.
            if (submitBtn != null && submitBtn.method_49606()) {
                activeTooltip = LeagueUI.tip("§a✦ Soumettre le Projet",
                    "§7Transmet votre proposition aux officiers de la communauté.",
                    "§7Le projet sera placé en file d'attente pour validation.");
            }
            if (backBtn != null && backBtn.method_49606()) activeTooltip = LeagueUI.tip("§7✦ Retour aux Propositions", "§7Consulter la liste des projets soumis par les membres.");
        } else {
            // Vue liste - à gauche la liste, à droite les détails
            // Fond liste
            ctx.method_25294(x + 8, drawTop + 44, x + 8 + 270, drawTop + 44 + 226, 0x10FFFFFF);
            // The list frame is 270 × 226 from drawTop + 44. The clip area and the click test use
            // the inner band of 222 pixels starting at +46.
            ctx.method_49601(x + 8, drawTop + 44, 270, 226, LeagueUI.applyAlpha(0xFF24344D, alpha));

            // Panneau détails à droite
            int rx = x + 280;
            int ry = drawTop + 44;
            int rWidth = PANEL_W - 280 - 8;
            
            // Fond détails
            ctx.method_25294(rx, ry, rx + rWidth, ry + 226, 0x15FFFFFF);
            ctx.method_49601(rx, ry, rWidth, 226, LeagueUI.applyAlpha(0xFF24344D, alpha));

            // The list is drawn between method_44379 and method_44380 over the same rectangle that
            // method_25402 accepts clicks in. The detail pane is drawn outside that pair.
            ctx.method_44379(x + 8, drawTop + 46, x + 8 + 270, drawTop + 46 + 222);
            renderProposalsList(ctx, mx, my, x + 8, drawTop + 46, 270, 222, alpha);
            ctx.method_44380();

            renderRightDetails(ctx, rx, ry, rWidth, alpha);

            // scroll
            scrollVelocity *= 0.85f;
            scrollOffset += (int) scrollVelocity;
            // Clamping runs every frame, so a list that shrinks after a refresh pulls the offset
            // back inside the new range.
            clampScroll();
            renderScrollbar(ctx, x + 8, drawTop + 46, drawTop + 46 + 222, alpha);

            if (newProjectBtn != null && newProjectBtn.method_49606()) activeTooltip = LeagueUI.tip("§b✦ Nouveau Projet", "§7Ouvrir le formulaire pour proposer un nouvel événement.");
            if (refreshBtn != null && refreshBtn.method_49606()) activeTooltip = LeagueUI.tip("§b✦ Actualiser", "§7Recharger la liste des propositions depuis le serveur.");
            if (validateBtn != null && validateBtn.method_49606()) activeTooltip = LeagueUI.tip("§a✦ Valider le Projet", "§7Approuve cette proposition pour la communauté.", "§eTech T5 : §7Publication directe et immédiate au calendrier.", "§eAutrement : §7Transmis aux administrateurs pour approbation finale.");
            if (rejectBtn != null && rejectBtn.method_49606()) activeTooltip = LeagueUI.tip("§c✦ Refuser le Projet", "§7Rejette et supprime définitivement cette proposition.", "§8Action irréversible.");
        }

        super.method_25394(ctx, mx, my, delta);
        // The tooltip is drawn after super.method_25394 so it covers the widgets.
        if (activeTooltip != null && !activeTooltip.isEmpty()) {
            ctx.method_51434(this.field_22793, activeTooltip, mx, my);
        }
    }

    /**
     * A list that is not empty is drawn as one card per proposal. title, id and date_start are
     * read without has checks, so every entry is expected to carry them; proposer_name falls back
     * to "Membre".
     */
    private void renderProposalsList(class_332 ctx, int mx, int my, int startX, int startY, int width, int height, float alpha) {
        if (pendingProposals.isEmpty()) {
            ModernRenderer.drawRoundedRect(ctx, startX + 16, startY + 45, width - 32, 85, 8, LeagueUI.applyAlpha(0x15000000, alpha));
            ctx.method_25300(this.field_22793, "📜", startX + width / 2, startY + 60, LeagueUI.applyAlpha(0xFF64748B, alpha));
            ctx.method_25300(this.field_22793, "Aucune proposition", startX + width / 2, startY + 76, LeagueUI.applyAlpha(0xFF94A3B8, alpha));
            ctx.method_25300(this.field_22793, "en attente de validation.", startX + width / 2, startY + 90, LeagueUI.applyAlpha(0xFF64748B, alpha));
            return;
        }

        int cardW = width - 12;
        for (int i = 0; i < pendingProposals.size(); i++) {
            JsonObject prop = pendingProposals.get(i);
            int x = startX + 4;
            // Example: entry 2 with scrollOffset 30 sits at startY + 92 - 30 = startY + 62.
            int y = startY + i * 46 - scrollOffset;
            // Cards completely above or below the visible band are skipped. Partly visible cards
            // are still drawn and rely on the clip area set by the caller.
            if (y + 40 < startY || y > startY + height) continue;

            boolean hovered = mx >= x && mx <= x + cardW && my >= y && my <= y + 40;
            boolean selected = selectedProposal != null && selectedProposal.get("id").getAsString().equals(prop.get("id").getAsString());

            LeagueUI.card(ctx, x, y, cardW, 40, hovered || selected, alpha);

            ctx.method_51433(this.field_22793, "§l" + prop.get("title").getAsString(), x + 8, y + 6, 0xFFFFFFFF, false);
            String proposer = prop.has("proposer_name") ? prop.get("proposer_name").getAsString() : "Membre";
            ctx.method_51433(this.field_22793, "Par : " + proposer, x + 8, y + 18, 0xFF94A3B8, false);
            // The start date is drawn at a fixed 75 pixels from the card's right edge and is not
            // measured.
            ctx.method_51433(this.field_22793, prop.get("date_start").getAsString(), x + cardW - 75, y + 24, LeagueUI.applyAlpha(0xFFFFB830, alpha), false);
        }
    }

    /**
     * Shows a placeholder when nothing is selected. Otherwise it draws the title, proposer and
     * date, and wraps the description inside a 105-pixel framed box, with every line shifted by
     * detailScrollOffset.
     */
    private void renderRightDetails(class_332 ctx, int rx, int ry, int rWidth, float alpha) {
        if (selectedProposal == null) {
            ctx.method_25300(this.field_22793, "🔍", rx + rWidth / 2, ry + 65, LeagueUI.applyAlpha(0xFF64748B, alpha));
            ctx.method_25300(this.field_22793, "Sélectionnez une", rx + rWidth / 2, ry + 85, LeagueUI.applyAlpha(0xFF94A3B8, alpha));
            ctx.method_25300(this.field_22793, "proposition dans la liste.", rx + rWidth / 2, ry + 98, LeagueUI.applyAlpha(0xFF64748B, alpha));
            return;
        }

        ctx.method_51433(this.field_22793, "§6§l" + selectedProposal.get("title").getAsString(), rx + 8, ry + 8 - detailScrollOffset, 0xFFFFFFFF, false);
        String proposer = selectedProposal.has("proposer_name") ? selectedProposal.get("proposer_name").getAsString() : "Membre";
        ctx.method_51433(this.field_22793, "§7Par : §f" + proposer, rx + 8, ry + 20 - detailScrollOffset, 0xFF94A3B8, false);
        String dateStr = selectedProposal.has("date_start") ? selectedProposal.get("date_start").getAsString() : "";
        ctx.method_51433(this.field_22793, "§e📅 " + dateStr, rx + 8, ry + 32 - detailScrollOffset, LeagueUI.applyAlpha(0xFFFFB830, alpha), false);

        ModernRenderer.drawRoundedRectWithBorder(ctx, rx + 6, ry + 46, rWidth - 12, 105, 6, LeagueUI.applyAlpha(0x25000000, alpha), LeagueUI.applyAlpha(0xFF24344D, alpha), 1);

        String desc = selectedProposal.has("description") ? selectedProposal.get("description").getAsString() : "";
        // The wrap width is 132 - 24 = 108 pixels. An absent description wraps to nothing, leaving
        // the box empty.
        List<class_5481> lines = this.field_22793.method_1728(class_2561.method_43470(desc), rWidth - 24);
        int curY = ry + 52 - detailScrollOffset;
        for (class_5481 line : lines) {
            // Lines are 10 pixels apart starting at ry + 52. With no detail offset, lines at +52
            // through +142 pass, which makes ten lines; the eleventh, at +152, falls outside the
            // box and is skipped.
            if (curY >= ry + 48 && curY <= ry + 142) {
                ctx.method_51430(this.field_22793, line, rx + 12, curY, 0xFF94A3B8, false);
            }
            curY += 10;
        }
    }

    /**
     * Drawn only when the list overflows. The thumb sits 4 pixels inside the right edge of the
     * 270-pixel list and is 3 pixels wide.
     */
    private void renderScrollbar(class_332 ctx, int x, int top, int bottom, float alpha) {
        int maxScroll = getMaxScroll();
        if (maxScroll <= 0) return;
        int sbX = x + 270 - 4;
        int sbH = bottom - top;
        // Example with 10 proposals: maxScroll is 10 × 46 + 10 - 222 = 248 and thumbH is (int)(222
        // × 222 / 470) = 104. At scrollOffset 124 the thumb starts (222 - 104) × 0.5 = 59 pixels
        // below top.
        int thumbH = Math.max(16, (int)((float)sbH * ((float)sbH / (float)(maxScroll + sbH))));
        float scrollP = (float) scrollOffset / (float) maxScroll;
        int thumbY = top + (int)((float)(sbH - thumbH) * scrollP);
        ctx.method_25294(sbX, thumbY, sbX + 3, thumbY + thumbH, LeagueUI.applyAlpha(0xFF38BDF8, alpha));
    }

    /**
     * The content height is 46 per card plus 10 of padding, compared against the 222-pixel visible
     * band. Four proposals give 194, so there is no scroll; five give 240, so the list scrolls up
     * to 18 pixels.
     */
    private int getMaxScroll() {
        int totalH = pendingProposals.size() * 46 + 10;
        return Math.max(0, totalH - 222);
    }

    private void clampScroll() {
        int maxScroll = getMaxScroll();
        if (scrollOffset < 0) scrollOffset = 0;
        if (scrollOffset > maxScroll) scrollOffset = maxScroll;
    }

    @Override
    public boolean method_25421() { return false; }

    /**
     * Adds to the velocity instead of moving the offset directly; method_25394 applies and damps
     * it. The method returns true even in the form view, where the velocity has no visible effect.
     */
    @Override
    public boolean method_25401(double mx, double my, double horizontalAmount, double verticalAmount) {
        scrollVelocity -= (float) verticalAmount * 12.0f;
        return true;
    }

    /**
     * Only a left click in the list view is handled here. Every other click goes to the
     * superclass, which covers the registered widgets.
     */
    @Override
    public boolean method_25402(double mx, double my, int button) {
        if (button != 0) return super.method_25402(mx, my, button);
        int imx = (int) mx, imy = (int) my;
        int x = (this.field_22789 - PANEL_W) / 2;
        int y = (this.field_22790 - PANEL_H) / 2;

        if (!showingForm) {
            int startX = x + 8;
            int startY = y + 46;
            int cardW = 270 - 12;
            for (int i = 0; i < pendingProposals.size(); i++) {
                int cx = startX + 4;
                int cy = startY + i * 46 - scrollOffset;
                // A card counts only when the click is inside both the card and the 222-pixel
                // visible band. A card cut off by the clip area can therefore be picked only on
                // its visible part. The final y is used here, and it equals drawTop once the 300
                // ms slide-in ends.
                if (imx >= cx && imx <= cx + cardW && imy >= cy && imy <= cy + 40
                        && imy >= startY && imy <= startY + 222) {
                    playClickSound();
                    selectedProposal = pendingProposals.get(i);
                    // Rebuilding is needed so the validate and reject buttons are created for the
                    // new selection.
                    rebuildWidgets(x, y);
                    return true;
                }
            }
        }
        return super.method_25402(mx, my, button);
    }

    /**
     * Performs a GET of the guild's pending proposals on HttpExecutor with a 5-second timeout. It
     * sends the player id and session key as headers. The flag and the list are updated in a
     * field_22787.execute callback on every outcome.
     */
    private void fetchGuildProposals() {
        // Returns at once while a fetch is running, so quick refresh clicks or a validate followed
        // by a refresh produce only one request at a time. Each of the three outcome paths resets
        // the flag.
        if (proposalsLoading) return;
        proposalsLoading = true;
        CompletableFuture.runAsync(() -> {
            try {
                String baseUrl = getBackendUrl();
                String url = baseUrl + "/api/events/proposals/guild";
                String sessionKey = SessionManager.getSessionKey();
                String playerUuid = authenticatedPlayerUuid();

                // The community id is URL-encoded, and the normalised player id is added as-is. A
                // missing session key is sent as an empty header rather than omitted.
                HttpRequest req = VelneZaHttpRequests.newBuilder().uri(URI.create(url + "?player_uuid=" + playerUuid + "&community_id=" + URLEncoder.encode(community.id, StandardCharsets.UTF_8)))
                        .header("X-Player-UUID", playerUuid).header("X-Session-Key", sessionKey != null ? sessionKey : "")
                        .timeout(Duration.ofSeconds(5)).GET().build();

                HttpResponse<String> response = SharedHttpClient.INSTANCE.send(req, HttpResponse.BodyHandlers.ofString());
                // The body must be a JSON array of objects; anything else throws and is reported
                // by the catch below. The list is built off-thread and handed over whole.
                if (response.statusCode() == 200) {
                    JsonArray array = JsonParser.parseString(response.body()).getAsJsonArray();
                    List<JsonObject> list = new ArrayList<>();
                    for (JsonElement el : array) list.add(el.getAsJsonObject());
                    this.field_22787.execute(() -> { proposalsLoading = false; statusMessage = ""; pendingProposals = list; });
                } else {
                    String reason = responseError(response, "Chargement des propositions impossible");
                    this.field_22787.execute(() -> { proposalsLoading = false; statusMessage = "§c" + reason; });
                }
            } catch (Exception e) {
                VelneZaDiagnostics.exception("Unhandled VelneZa exception", e);
                // The exception message is shown after a localised prefix. The current list stays
                // on screen because pendingProposals is not touched here.
                this.field_22787.execute(() -> { proposalsLoading = false; statusMessage = "§c" + (LanguageUtil.isEnglish() ? "Unable to load proposals: " : "Chargement des propositions impossible : ") + e.getMessage(); });
            }
        }, HttpExecutor.INSTANCE);
    }

    /**
     * Posts a new proposal as JSON with a 5-second timeout. The panel is hidden behind the loading
     * text until the reply arrives; a 201 reports the outcome and closes the screen, and any other
     * status shows the backend error.
     */
    private void submitProposal() {
        String title = titleField.method_1882().trim();
        String dateStr = dateField.method_1882().trim();
        String desc = descField.method_1882().trim();
        // All three values are trimmed first, so a field holding only spaces counts as empty.
        // Nothing is sent in that case, and the message goes through field_1724 only when it is
        // not null.
        if (title.isEmpty() || dateStr.isEmpty() || desc.isEmpty()) {
            if (this.field_22787.field_1724 != null) this.field_22787.field_1724.method_7353(class_2561.method_43470("§c✕ Veuillez remplir tous les champs."), false);
            return;
        }
        // The values were copied into locals above, so the async task never reads the text fields.
        loading = true;
        CompletableFuture.runAsync(() -> {
            try {
                String baseUrl = getBackendUrl();
                String sessionKey = SessionManager.getSessionKey();
                String playerUuid = authenticatedPlayerUuid();
                JsonObject body = new JsonObject();
                body.addProperty("title", title);
                body.addProperty("date_start", dateStr);
                body.addProperty("description", desc);
                body.addProperty("player_uuid", playerUuid);
                body.addProperty("community_id", community.id);

                HttpRequest req = VelneZaHttpRequests.newBuilder().uri(URI.create(baseUrl + "/api/events/proposals"))
                        .header("X-Player-UUID", playerUuid).header("X-Session-Key", sessionKey != null ? sessionKey : "")
                        .header("Content-Type", "application/json").timeout(Duration.ofSeconds(5))
                        .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build();

                HttpResponse<String> response = SharedHttpClient.INSTANCE.send(req, HttpResponse.BodyHandlers.ofString());
                this.field_22787.execute(() -> {
                    loading = false;
                    if (response.statusCode() == 201) {
                        JsonObject obj = JsonParser.parseString(response.body()).getAsJsonObject();
                        // auto_published is checked first and wins. guild_validated counts only
                        // when it is the number 1, which chooses between the admin-review message
                        // and the officer-review message.
                        boolean val = obj.has("guild_validated") && obj.get("guild_validated").getAsInt() == 1;
                        boolean autoPublished = obj.has("auto_published") && obj.get("auto_published").getAsBoolean();
                        if (autoPublished) this.field_22787.field_1724.method_7353(class_2561.method_43470("§a✓ Événement communautaire publié automatiquement (T5)."), false);
                        else if (val) this.field_22787.field_1724.method_7353(class_2561.method_43470("§a✓ Projet envoyé pour validation Admin !"), false);
                        else this.field_22787.field_1724.method_7353(class_2561.method_43470("§a✓ Proposition enregistrée, en attente de validation par les officiers."), false);
                        // Closing happens only on 201. On a failure loading goes back to false,
                        // and the form reappears with its text untouched because no rebuild is
                        // done.
                        this.method_25419();
                    } else {
                        String err = "Erreur de soumission";
                        // The body's error string is used when it parses and has one. A body that
                        // does not parse keeps the generic message.
                        try { JsonObject obj = JsonParser.parseString(response.body()).getAsJsonObject(); if (obj.has("error")) err = obj.get("error").getAsString(); } catch (Exception ignored) {}
                        this.field_22787.field_1724.method_7353(class_2561.method_43470("§c✕ " + err), false);
                    }
                });
            } catch (Exception e) {
                VelneZaDiagnostics.exception("Unhandled VelneZa exception", e);
                this.field_22787.execute(() -> { loading = false; if (this.field_22787.field_1724 != null) this.field_22787.field_1724.method_7353(class_2561.method_43470("§c✕ " + (LanguageUtil.isEnglish() ? "Event submission failed: " : "Échec de la soumission : ") + e.getMessage()), false); });
            }
        }, HttpExecutor.INSTANCE);
    }

    /**
     * Posts a validation for one proposal id with the player and community in the body. A 200
     * reports whether the backend published the proposal directly, then clears the selection,
     * rebuilds and refetches the list.
     */
    private void validateProposal(String proposalId) {
        CompletableFuture.runAsync(() -> {
            try {
                String baseUrl = getBackendUrl();
                String sessionKey = SessionManager.getSessionKey();
                String playerUuid = authenticatedPlayerUuid();

                JsonObject body = new JsonObject();
                body.addProperty("player_uuid", playerUuid);
                body.addProperty("community_id", community.id);

                HttpRequest req = VelneZaHttpRequests.newBuilder().uri(URI.create(baseUrl + "/api/events/proposals/" + proposalId + "/validate"))
                        .header("X-Player-UUID", playerUuid).header("X-Session-Key", sessionKey != null ? sessionKey : "")
                        .header("Content-Type", "application/json").timeout(Duration.ofSeconds(5))
                        .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build();

                HttpResponse<String> response = SharedHttpClient.INSTANCE.send(req, HttpResponse.BodyHandlers.ofString());
                this.field_22787.execute(() -> {
                    if (response.statusCode() == 200) {
                        boolean auto = false;
                        try {
                            JsonObject result = JsonParser.parseString(response.body()).getAsJsonObject();
                            auto = result.has("auto_published") && result.get("auto_published").getAsBoolean();
                        } catch (Exception malformed) {
                            VelneZaDiagnostics.warnRateLimited("community-event-relay-response", 30_000L,
                                "[Community] Invalid event validation response: {}",
                                malformed.getMessage());
                        }
                        this.field_22787.field_1724.method_7353(class_2561.method_43470(auto ? "§a✓ Proposition validée et publiée automatiquement (T5)." : "§a✓ Proposition validée et transmise aux administrateurs."), false);
                        // The selection is cleared before rebuildWidgets so the validate and
                        // reject buttons are gone. The refetch then drops the handled proposal
                        // from the list.
                        selectedProposal = null;
                        int x = (this.field_22789 - PANEL_W) / 2;
                        int y = (this.field_22790 - PANEL_H) / 2;
                        rebuildWidgets(x, y);
                        fetchGuildProposals();
                    } else this.field_22787.field_1724.method_7353(class_2561.method_43470("§c✕ " + responseError(response, "Impossible de valider la proposition")), false);
                });
            } catch (Exception e) { VelneZaDiagnostics.exception("Unhandled VelneZa exception", e); this.field_22787.execute(() -> { if (this.field_22787.field_1724 != null) this.field_22787.field_1724.method_7353(class_2561.method_43470("§c✕ " + (LanguageUtil.isEnglish() ? "Validation failed: " : "Échec de la validation : ") + e.getMessage()), false); }); }
        }, HttpExecutor.INSTANCE);
    }

    /**
     * Follows the same request and refresh sequence as validateProposal, but posts to the reject
     * path, whose 200 reply body is not read.
     */
    private void rejectProposal(String proposalId) {
        CompletableFuture.runAsync(() -> {
            try {
                String baseUrl = getBackendUrl();
                String sessionKey = SessionManager.getSessionKey();
                String playerUuid = authenticatedPlayerUuid();

                JsonObject body = new JsonObject();
                body.addProperty("player_uuid", playerUuid);
                body.addProperty("community_id", community.id);

                HttpRequest req = VelneZaHttpRequests.newBuilder().uri(URI.create(baseUrl + "/api/events/proposals/" + proposalId + "/reject"))
                        .header("X-Player-UUID", playerUuid).header("X-Session-Key", sessionKey != null ? sessionKey : "")
                        .header("Content-Type", "application/json").timeout(Duration.ofSeconds(5))
                        .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build();

                HttpResponse<String> response = SharedHttpClient.INSTANCE.send(req, HttpResponse.BodyHandlers.ofString());
                this.field_22787.execute(() -> {
                    if (response.statusCode() == 200) {
                        this.field_22787.field_1724.method_7353(class_2561.method_43470("§a✓ Proposition refusée/supprimée."), false);
                        selectedProposal = null;
                        int x = (this.field_22789 - PANEL_W) / 2;
                        int y = (this.field_22790 - PANEL_H) / 2;
                        rebuildWidgets(x, y);
                        fetchGuildProposals();
                    } else this.field_22787.field_1724.method_7353(class_2561.method_43470("§c✕ " + responseError(response, "Erreur lors du rejet")), false);
                });
            } catch (Exception e) { VelneZaDiagnostics.exception("Unhandled VelneZa exception", e); this.field_22787.execute(() -> { if (this.field_22787.field_1724 != null) this.field_22787.field_1724.method_7353(class_2561.method_43470("§c✕ " + (LanguageUtil.isEnglish() ? "Rejection failed: " : "Échec du rejet : ") + e.getMessage()), false); }); }
        }, HttpExecutor.INSTANCE);
    }

    /**
     * Builds the backend base from the configured URL by removing "/api/loupgarou" when the URL
     * ends with it, then dropping one trailing slash. Example: "base/api/loupgarou" becomes
     * "base", and "base/" becomes "base".
     */
    private String getBackendUrl() {
        String configUrl = VelneZaConfig.getResolvedLoupGarouBackendUrl();
        String baseUrl = configUrl.endsWith("/api/loupgarou") ? configUrl.replace("/api/loupgarou", "") : configUrl;
        if (baseUrl.endsWith("/")) baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        return baseUrl;
    }

    /**
     * Prefers the session's authenticated id and falls back to field_1724.method_5845() only when
     * the session id is null or blank.
     */
    private String authenticatedPlayerUuid() {
        String uuid = SessionManager.getAuthenticatedPlayerUuid();
        if ((uuid == null || uuid.isBlank()) && this.field_22787 != null && this.field_22787.field_1724 != null) {
            uuid = this.field_22787.field_1724.method_5845();
        }
        // Normalised by removing dashes and lowercasing with Locale.ROOT, so "12AB-34CD" becomes
        // "12ab34cd". When no id is found, an empty string is returned instead of null.
        return uuid == null ? "" : uuid.replace("-", "").toLowerCase(Locale.ROOT);
    }

    /**
     * Returns the backend's trimmed error string when the body is a JSON object with a non-blank
     * error. In every other case, including a body that is not JSON, it returns the fallback text.
     */
    private String responseError(HttpResponse<String> response, String fallback) {
        if (response != null && response.body() != null && !response.body().isBlank()) {
            try {
                JsonObject json = JsonParser.parseString(response.body()).getAsJsonObject();
                if (json.has("error") && !json.get("error").isJsonNull()) {
                    String detail = json.get("error").getAsString().trim();
                    if (!detail.isBlank()) return detail;
                }
            } catch (Exception ignored) {}
        }
        // Example: a 403 whose body is {"error":"  "} gives the fallback followed by " (HTTP
        // 403)". With a null response the status suffix is left off.
        return fallback + (response == null ? "" : " (HTTP " + response.statusCode() + ")");
    }

    /**
     * Plays ModSounds.BUTTON_CLICK at pitch 1.0 when a card is selected, and does nothing if
     * field_22787 is null.
     */
    private void playClickSound() {
        if (this.field_22787 != null) this.field_22787.method_1483().method_4873(class_1109.method_4758(ModSounds.BUTTON_CLICK, 1.0f));
    }

    /**
     * In the form view each key goes to the title, date and description fields in that order. The
     * first field that reports it handled the key stops the chain; otherwise the superclass
     * handles it.
     */
    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (showingForm) {
            if (titleField != null && titleField.method_25404(keyCode, scanCode, modifiers)) return true;
            if (dateField != null && dateField.method_25404(keyCode, scanCode, modifiers)) return true;
            if (descField != null && descField.method_25404(keyCode, scanCode, modifiers)) return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    /**
     * Typed characters follow the same title, date, description order as key presses, and do so
     * only in the form view.
     */
    @Override
    public boolean method_25400(char chr, int modifiers) {
        if (showingForm) {
            if (titleField != null && titleField.method_25400(chr, modifiers)) return true;
            if (dateField != null && dateField.method_25400(chr, modifiers)) return true;
            if (descField != null && descField.method_25400(chr, modifiers)) return true;
        }
        return super.method_25400(chr, modifiers);
    }

    /**
     * Gives 0 at 0, 0.875 at 0.5 and 1 at 1. It rises fast and then settles, and method_25394 uses
     * it for both the slide offset and the alpha.
     */
    private static float easeOutCubic(float x) {
        return (float)(1 - Math.pow(1 - x, 3));
    }

    @Override
    public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {
        // Pas de fond par défaut
    }
}
