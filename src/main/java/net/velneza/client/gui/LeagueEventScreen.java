/*
 * Client screen that lists league events and auction entries in a filterable two-column card grid
 * and, once one is picked, shows its details, registration controls, participant list, Parcours
 * top 3 and rating form. Nearly all state lives in fields of this one screen object, and
 * method_25426 re-adds the buttons from those fields, so every toggle and every async reply
 * changes fields and then calls it again. Backend work runs off the client thread, through
 * CompletableFuture on HttpExecutor or through BackendSync callbacks. Most replies hop back with
 * execute and first check that this screen is still open and that the selected event id still
 * matches before they write anything. Drawing, hit testing and getMaxScroll each redo the same
 * layout arithmetic on their own, so an offset changed in one place must be changed in the others.
 */
package net.velneza.client.gui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.velneza.auction.AuctionEventProjection;
import net.velneza.auction.AuctionManager;
import net.velneza.client.phone.PhoneDataManager;
import net.velneza.client.phone.PhoneState;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.config.VelneZaConfig;
import net.velneza.data.LeagueData;
import net.velneza.data.LeagueEvent;
import net.velneza.leaderboard.EventBracketScreen;
import net.velneza.leaderboard.EventParcoursLbScreen;
import net.velneza.network.BackendSync;
import net.velneza.network.GoogleSheetsSync;
import net.velneza.npc.NpcSkinLoader;
import net.velneza.pokekart.PokeKartEventLeaderboardScreen;
import net.velneza.pokevent.PokeventCobblemonBridge;
import net.velneza.sound.ModSounds;
import net.velneza.util.DisplayTimeZone;
import net.velneza.util.HttpExecutor;
import net.velneza.util.LanguageUtil;
import net.velneza.util.VelneZaDiagnostics;
import net.velneza.util.VelneZaHttpRequests;
import net.velneza.util.SharedHttpClient;
import net.minecraft.class_1109;
import net.minecraft.class_156;
import net.minecraft.class_1657;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5481;

/**
 * Screen for the event browser. It draws no darkened background, because method_25420 is
 * overridden with an empty body near the end of the class.
 */
@Environment(EnvType.CLIENT)
public class LeagueEventScreen extends class_437 {

    /**
     * Fixed panel size, centred on screen with (screen - size) / 2 in method_25426, method_25394
     * and method_25402. The right box at panelX + 302 with width 110 and the left pane of width
     * 270 both assume this 420 px width.
     */
    private static final int PANEL_W = 420;
    private static final int PANEL_H = 280;
    private static final int PADDING = 10;

    private static final int CARD_W = 120;
    private static final int CARD_H = 50;
    private static final int CARD_GAP = 5;
    /**
     * Column count shared by renderGrid, the card click test and getMaxScroll. Card i sits in
     * column i % COLS and row i / COLS, so the fifth card (i = 4) lands in row 2, column 0.
     */
    private static final int COLS = 2;

    /**
     * The order of the entries must match the selectedCategory values that getFilteredEvents
     * tests: 0 keeps every event, 1 drops community events and 2 keeps only community events.
     */
    private static final String[] TAB_LABELS_FR = { "📅 TOUS", "🏆 OFFICIEL", "👥 COMMUNAUTAIRE" };
    private static final String[] TAB_LABELS_EN = { "📅 ALL", "🏆 OFFICIAL", "👥 COMMUNITY" };

    // State
    private int scrollOffset = 0;
    /**
     * Momentum scrolling. The mouse wheel adds to the velocity, each frame multiplies it by 0.85
     * and adds its integer part to scrollOffset, and clampScroll then keeps the offset within
     * 0..getMaxScroll(false).
     */
    private float scrollVelocity = 0;
    /**
     * Start time of the 300 ms opening slide. Every call to method_25426 resets it, so each
     * rebuild replays the slide-in.
     */
    private long openTime = 0;
    private float animProgress = 0;
    
    // Details view
    private LeagueEvent selectedEvent = null;
    private int detailScrollOffset = 0;
    private float detailScrollVelocity = 0;
    /**
     * True only for a screen built without an initial event, and only until the first method_25426
     * call. That first call starts the one automatic events fetch; later rebuilds skip it.
     */
    private boolean firstInit = true;

    private class_342 searchField;
    private String searchQuery = "";
    /**
     * Set by the tab clicks in method_25402 and read by getFilteredEvents.
     */
    private int selectedCategory = 0; // 0: Tous, 1: Officiel, 2: Communautaire

    private class_4185 syncButton;
    private class_4185 closeButton;

    // Feedback State
    private JsonObject myFeedback = null;
    private boolean loadingFeedback = false;
    private boolean feedbackChecked = false;
    /**
     * Star value picked in the rating form. It starts at 5, star clicks set it to a value from 1
     * to 5, and submitFeedback sends it as is.
     */
    private float feedbackRating = 5.0f;
    private class_342 feedbackCommentField;
    private class_4185 submitFeedbackBtn;

    // Registration State
    private boolean loadingReg = false;
    /**
     * Same three-state pattern as the feedback fields. A null registration with
     * registrationChecked set means the backend answered that the player is not registered, and
     * the action buttons then offer registration.
     */
    private JsonObject myRegistration = null;
    private boolean registrationChecked = false;

    private boolean loadingParticipants = false;
    /**
     * Raw registrations array from the backend. Its indexes are the idx values that
     * buildDisplayEntries, participantKey and participantRowHeight pass around.
     */
    private JsonArray participants = null;
    private boolean participantsChecked = false;
    /**
     * When true, the left pane draws the registrations list instead of the event text.
     */
    private boolean showingRegistrations = false;
    /**
     * When true, the right box shows the player's party in place of the poster, for non-tournament
     * events that require a team.
     */
    private boolean showingTeamRegistration = false;

    // State local des lignes joueur dépliées (équipe Pokémon affichée). Clé par UUID,
    // sinon par pseudo, sinon "#index" (voir participantKey).
    private final Set<String> expandedParticipants = new HashSet<>();
    // Pokémon sous le curseur dans le panneau Inscrits : tooltip rendu en fin de frame.
    private PokemonTeamView.Mon hoveredTeamMon = null;
    /**
     * Tooltip target and mouse position for this frame. The team grid fills them in while drawing,
     * and method_25394 clears them at the start of each frame and draws the tooltip last.
     */
    private int hoveredTeamMonX = 0;
    private int hoveredTeamMonY = 0;
    private String hoveredCopyHint = null;
    private int hoveredCopyHintX = 0;
    private int hoveredCopyHintY = 0;

    // Bracket généré : les équipes des inscrits ne sont dépliables qu'une fois ce flag actif.
    private boolean bracketGenerated = false;
    /**
     * Tournament format from the public event data. It holds "" when unknown, and any value
     * containing "2v2" (case-insensitive) switches the registrations list to paired team cards.
     */
    private String cachedTournamentFormat = "";
    
    // UI Constants
    private static final int PARTICIPANT_ROW_H = 32;   // rangée joueur quand l'équipe n'est pas dépliée
    private static final int TEAM_PLAYER_ROW_H = 20;   // rangée joueur dans une carte d'équipe 2v2
    private static final int PARTICIPANT_ROW_GAP = 4;
    private static final int TEAM_SLOT_W = 74;
    private static final int TEAM_SLOT_H = 20;
    private static final int TEAM_SLOT_GAP = 3;
    // Grille d'équipe 3 colonnes x 2 lignes.
    private static final int TEAM_GRID_H = 51;

    // === COPIE DE L'ÉQUIPE DANS LE PRESSE-PAPIER ===
    private static final int COPY_BTN_W = 14;
    /**
     * Key of the participant whose team was just copied, plus the copy time. renderTeamGrid shows
     * a green check on that copy button for COPY_FEEDBACK_MS (1.5 s) afterwards.
     */
    private String copiedFeedbackKey = null;   // participant dont le copier vient d'être fait
    private long copiedFeedbackAt = 0L;
    private static final long COPY_FEEDBACK_MS = 1500L;

    // === PARCOURS LEADERBOARD TOP 3 (vue détail) ===
    private List<EventParcoursLbScreen.EventParcoursEntry> parcoursTop3 = null;
    private EventParcoursLbScreen.EventParcoursEntry parcoursMyEntry = null;
    private boolean parcoursLbChecked = false;
    /** Throttle : after a failed probe, wait PARCOURS_LB_RETRY_MS before
     *  querying the backend again. */
    private long parcoursLbFailedAt = 0;
    /**
     * Set after a failed probe. renderDetails then shows the "retrying" notice while no event id
     * is known and the event is ONGOING.
     */
    private boolean parcoursLbUnavailable = false;
    /**
     * Extra vertical offset (0 or 20) for the right-column action buttons and the rating form.
     * method_25426 stores it here so that rendering and star clicks use the same shift.
     */
    private int rightColumnOffset = 0;
    private static final long PARCOURS_LB_RETRY_MS = 15_000L;
    private boolean parcoursLbLoading = false;
    private String parcoursEventId = null;
    /** Event name for the parcours leaderboard screen (the selected event title
     *  once the probe succeeded). */
    private String parcoursEventName = "";

    /**
     * Opens on the event list. firstInit stays true, so the first method_25426 call triggers a
     * refresh.
     */
    public LeagueEventScreen() {
        super(class_2561.method_43470("League Events"));
    }

    /**
     * Opens directly on one event's detail view. With firstInit cleared, no list-wide refresh is
     * started.
     */
    public LeagueEventScreen(LeagueEvent initialEvent) {
        super(class_2561.method_43470("League Events"));
        this.selectedEvent = initialEvent;
        this.firstInit = false;
    }

    @Override
    protected void method_25426() {
        this.method_37067();
        this.openTime = System.currentTimeMillis();

        // Widget positions use the resting panel position. method_25394 then moves the close
        // button, search field and sync button to the animated Y each frame.
        int panelX = (this.field_22789 - PANEL_W) / 2;
        int panelY = (this.field_22790 - PANEL_H) / 2;

        // The completion callback rebuilds only if this screen is still the one shown, so a reply
        // that arrives after the player has left does not touch it.
        if (firstInit && selectedEvent == null) {
            firstInit = false;
            AuctionManager.refreshAll();
            GoogleSheetsSync.fetchEventsAsync(this.field_22787, () -> {
                if (class_310.method_1551().field_1755 == this) {
                    this.method_25426();
                }
            });
        }

        // Bouton fermer
        this.closeButton = (class_4185) this.method_37063(new LeagueButton(
            panelX + PANEL_W - 18, panelY + 4, 14, 14,
            class_2561.method_43470("×"), btn -> {
                // The close button steps back one level at a time. It leaves the team preview
                // first, then the registrations list, then the detail view (clearing all per-event
                // state), and closes the screen only from the event list.
                if (showingTeamRegistration) {
                    showingTeamRegistration = false;
                    this.method_25426();
                } else if (showingRegistrations) {
                    showingRegistrations = false;
                    this.method_25426();
                } else if (selectedEvent != null) {
                    // Clearing every per-event field makes the next event open fresh: method_25426
                    // sees null or unchecked values and starts new fetches when an event is
                    // selected again.
                    selectedEvent = null;
                    myFeedback = null;
                    feedbackChecked = false;
                    myRegistration = null;
                    registrationChecked = false;
                    participants = null;
                    participantsChecked = false;
                    expandedParticipants.clear();
                    bracketGenerated = false;
                    cachedTournamentFormat = "";
                    // All eight Parcours fields are reset together so that a probe result for one
                    // event never carries over to the next one.
                    parcoursTop3 = null; parcoursMyEntry = null; parcoursLbChecked = false; parcoursLbUnavailable = false; parcoursLbFailedAt = 0; parcoursLbLoading = false; parcoursEventId = null; parcoursEventName = "";
                    this.method_25426();
                } else {
                    method_25419();
                }
            }, 2
        ));

        // List mode: the search field and sync button exist only here, while the detail mode
        // builds the back, link, participants, ranking, registration and rating controls.
        if (selectedEvent == null) {
            // Barre de recherche + sync
            this.searchField = new class_342(this.field_22793, panelX + 12, panelY + 62, 370, 16, class_2561.method_43470("Rechercher..."));
            // The field is recreated on each rebuild, so the saved query is written back into it.
            // The responder below keeps searchQuery in step and jumps to the top, because the
            // filtered list can shrink.
            this.searchField.method_1852(searchQuery);
            this.searchField.method_1863(text -> {
                this.searchQuery = text;
                this.scrollOffset = 0;
                this.scrollVelocity = 0;
            });
            // Added through method_25429 rather than method_37063, and method_25394 draws it
            // itself after moving it to the animated Y. The key and char overrides forward input
            // to it.
            this.method_25429(this.searchField);

            this.syncButton = (class_4185) this.method_37063(new LeagueButton(
                panelX + 388, panelY + 62, 20, 16, class_2561.method_43470("↻"), btn -> {
                    AuctionManager.refreshAll();
                    // A manual refresh reloads the auctions and the events, then rebuilds once the
                    // events fetch completes.
                    GoogleSheetsSync.fetchEventsAsync(this.field_22787, this::method_25426);
                }, 2
            ));
        } else {
            // Bouton retour (à gauche du panneau détail)
            this.method_37063(new LeagueButton(
                panelX + 12, panelY + PANEL_H - 22, 60, 16,
                class_2561.method_43470("← Retour"), btn -> {
                    // Same stepping-back ladder as the close button, except that from the plain
                    // detail view it returns to the list instead of closing.
                    if (showingTeamRegistration) {
                        showingTeamRegistration = false;
                        this.method_25426();
                    } else if (showingRegistrations) {
                        showingRegistrations = false;
                        this.method_25426();
                    } else {
                        selectedEvent = null;
                        myFeedback = null;
                        feedbackChecked = false;
                        myRegistration = null;
                        registrationChecked = false;
                        participants = null;
                        participantsChecked = false;
                        expandedParticipants.clear();
                        bracketGenerated = false;
                        cachedTournamentFormat = "";
                        parcoursTop3 = null; parcoursMyEntry = null; parcoursLbChecked = false; parcoursLbUnavailable = false; parcoursLbFailedAt = 0; parcoursLbLoading = false; parcoursEventId = null; parcoursEventName = "";
                        this.method_25426();
                    }
                }, 2
            ));

            // Boutons liens en bas, à droite du bouton retour.
            int btnX = panelX + 78;
            int btnY = panelY + PANEL_H - 22;
            // A button is shown only for a non-empty URL. An empty display name falls back to a
            // numbered label, and the click opens the link through
            // class_156.method_668().method_670.
            if (!selectedEvent.getLink1().isEmpty()) {
                String name = selectedEvent.getLink1Name().isEmpty() ? "Lien 1" : selectedEvent.getLink1Name();
                this.method_37063(new LeagueButton(
                    btnX, btnY, 75, 16, class_2561.method_43470(name),
                    btn -> class_156.method_668().method_670(selectedEvent.getLink1()), 2
                ));
                btnX += 80;
            }
            if (!selectedEvent.getLink2().isEmpty()) {
                String name = selectedEvent.getLink2Name().isEmpty() ? "Lien 2" : selectedEvent.getLink2Name();
                this.method_37063(new LeagueButton(
                    btnX, btnY, 75, 16, class_2561.method_43470(name),
                    btn -> class_156.method_668().method_670(selectedEvent.getLink2()), 2
                ));
                btnX += 80;
            }

            // Charger les inscrits automatiquement pour la visualisation dans la colonne de droite
            if (participants == null && !loadingParticipants && !participantsChecked) {
                fetchParticipants();
            }

            // Bouton Voir Inscrits dans le panneau de droite (basculer vue)
            int rx = panelX + 302; // X de la box de droite
            int ry = panelY + 36;  // Y de la box de droite
            int rWidth = 110;
            boolean isEn = LanguageUtil.isEnglish();
            String partBtnText = showingRegistrations ? (isEn ? "← Details" : "← Détails") : (isEn ? "Participants" : "Participants");
            this.method_37063(new LeagueButton(
                rx + 10, ry + 130, rWidth - 20, 16, class_2561.method_43470(partBtnText),
                btn -> {
                    // Switching to the list fetches participants only if no load has happened or
                    // is running, then rebuilds so the button label flips between "Participants"
                    // and "Details".
                    showingRegistrations = !showingRegistrations;
                    if (showingRegistrations && participants == null && !loadingParticipants && !participantsChecked) {
                        fetchParticipants();
                    }
                    this.method_25426();
                }, 2
            ));

            // Becomes 20 when a ranking or bracket button is added at ry + 150, pushing the
            // registration buttons and the rating form 20 px lower.
            int extraOffset = 0;

            // === BOUTONS CLASSEMENT / BRACKET ===
            // Les events Parcours et PokéKart ont un leaderboard dédié ;
            // les tournois ont le bracket. On affiche uniquement le bouton approprié.
            if (isParcoursSection() || selectedEvent.isPokeKartEvent() || selectedEvent.isTournamentEvent()) {
                // The bracket is picked only for tournaments that are neither Parcours nor
                // PokéKart. A tournament tagged PARCOURS gets the Parcours ranking, and a PokéKart
                // event always gets the PokéKart board.
                boolean useBracket = selectedEvent.isTournamentEvent()
                    && !isParcoursSection() && !selectedEvent.isPokeKartEvent();
                String btnLabel = useBracket
                    ? "🏆 Bracket"
                    : (isEn ? "🏆 Rankings" : "🏆 Classements");

                this.method_37063(new LeagueButton(
                    rx + 10, ry + 150, rWidth - 20, 16, class_2561.method_43470(btnLabel),
                    btn -> {
                        // Each target screen receives this screen as its parent, and the Parcours
                        // board receives the probe's id and name when the probe succeeded,
                        // otherwise the selected event's.
                        if (this.field_22787 == null) return;
                        if (useBracket) {
                            this.field_22787.method_1507(new EventBracketScreen(
                                selectedEvent.getId(), selectedEvent.getTitle(), this));
                        } else if (selectedEvent.isPokeKartEvent()) {
                            this.field_22787.method_1507(new PokeKartEventLeaderboardScreen(
                                selectedEvent.getId(), selectedEvent.getTitle(), this));
                        } else {
                            this.field_22787.method_1507(new EventParcoursLbScreen(
                                parcoursIdOrSelected(), parcoursNameOrSelected(), this));
                        }
                    }, 0
                ));
                extraOffset = 20;
            }

            this.rightColumnOffset = extraOffset;

            // Boutons d'action en bas à droite, sous l'affiche de l'événement
            boolean isCompletedActive = "COMPLETED".equalsIgnoreCase(selectedEvent.getStatus()) || "DONE".equalsIgnoreCase(selectedEvent.getStatus());
            boolean isDraftOrPending = "DRAFT".equalsIgnoreCase(selectedEvent.getStatus()) || "PENDING".equalsIgnoreCase(selectedEvent.getStatus()) || "PENDING_APPROVAL".equalsIgnoreCase(selectedEvent.getStatus());
            boolean isEventActive = !selectedEvent.isEnded() && !isCompletedActive && !isDraftOrPending;
            // Tournaments always take registrations even when requireRegistration is false, and
            // they use the pre-register then roster flow instead of the single Register button.
            boolean wantsRegistration = selectedEvent.requireRegistration() || selectedEvent.isTournamentEvent();
            boolean tournamentRegistration = selectedEvent.isTournamentEvent();

            if (wantsRegistration) {
                // Registration is fetched once per event; registrationChecked stops this branch
                // from fetching again on later rebuilds.
                if (myRegistration == null && !loadingReg && !registrationChecked) {
                    fetchMyRegistration();
                }

                // Bouton "Voir Inscrits" est à y + 130
                // Si showingTeamRegistration est true, on affiche les 6 emplacements Pokémon + boutons de confirmation
                if (showingTeamRegistration && !tournamentRegistration) {
                    // Full means at least maxParticipants entries whose status is "validated",
                    // with a missing status counted as validated. For example, max 16 with 16
                    // validated and 3 waiting gives full and the waiting-list label. A max of 0 or
                    // less means no limit.
                    boolean isFull = false;
                    if (selectedEvent.getMaxParticipants() > 0 && participants != null) {
                        int validatedCount = 0;
                        for (int i = 0; i < participants.size(); i++) {
                            JsonObject p = participants.get(i).getAsJsonObject();
                            String status = p.has("status") ? p.get("status").getAsString() : "validated";
                            if ("validated".equalsIgnoreCase(status)) {
                                validatedCount++;
                            }
                        }
                        isFull = (validatedCount >= selectedEvent.getMaxParticipants());
                    }
                    
                    // Translations for confirm button
                    String confirmText = LanguageUtil.isEnglish() 
                        ? (isFull ? "Join waiting list" : "Confirm")
                        : (isFull ? "S'inscrire (Attente)" : "Confirmer");

                    this.method_37063(new LeagueButton(
                        rx + 10, ry + 152 + extraOffset, rWidth - 20, 18, class_2561.method_43470(confirmText),
                        btn -> {
                            // The preview is hidden before registering, so the rebuild that
                            // registerEvent triggers on failure or refetch shows the normal
                            // buttons again.
                            showingTeamRegistration = false;
                            registerEvent();
                        }, 0
                    ));
                    
                    this.method_37063(new LeagueButton(
                        rx + 10, ry + 174 + extraOffset, rWidth - 20, 18, class_2561.method_43470(LanguageUtil.isEnglish() ? "Cancel" : "Annuler"),
                        btn -> {
                            showingTeamRegistration = false;
                            this.method_25426();
                        }, 2
                    ));
                } else {
                    // Affichage normal du bouton d'inscription principal
                    if (isEventActive && !loadingReg) {
                        if (tournamentRegistration) {
                            if (myRegistration == null) {
                                String label = LanguageUtil.isEnglish() ? "Pre-register" : "Se préinscrire";
                                this.method_37063(new LeagueButton(
                                    rx + 10, ry + 152 + extraOffset, rWidth - 20, 18, class_2561.method_43470(label),
                                    btn -> preRegisterTournament(), 0
                                ));
                            } else {
                                // The roster counts as locked when roster_status is "locked" or
                                // roster_locked_at holds any non-null value. A locked roster shows
                                // a disabled-looking button whose click does nothing and offers no
                                // withdraw button.
                                String rosterStatus = firstNonEmpty(myRegistration, "roster_status");
                                boolean rosterLocked = "locked".equalsIgnoreCase(rosterStatus) || myRegistration.has("roster_locked_at") && !myRegistration.get("roster_locked_at").isJsonNull();
                                boolean submitted = "submitted".equalsIgnoreCase(rosterStatus);
                                String rosterLabel = rosterLocked
                                    ? (LanguageUtil.isEnglish() ? "Roster locked" : "Équipe verrouillée")
                                    : submitted
                                        ? (LanguageUtil.isEnglish() ? "Update Pokémon party" : "Modifier l'équipe Pokémon")
                                        : (LanguageUtil.isEnglish() ? "Register Pokémon party" : "Enregistrer l'équipe Pokémon");
                                this.method_37063(new LeagueButton(
                                    rx + 10, ry + 152 + extraOffset, rWidth - 20, 18, class_2561.method_43470(rosterLabel),
                                    btn -> { if (!rosterLocked) submitTournamentRoster(); }, rosterLocked ? 2 : 0
                                ));
                                if (!rosterLocked) {
                                    String withdraw = LanguageUtil.isEnglish() ? "Withdraw pre-registration" : "Annuler la préinscription";
                                    this.method_37063(new LeagueButton(
                                        rx + 10, ry + 174 + extraOffset, rWidth - 20, 18, class_2561.method_43470(withdraw),
                                        btn -> unregisterEvent(), 1
                                    ));
                                }
                            }
                        } else {
                            // A single toggle button. Registered players get Withdraw (variant 1),
                            // others get Register (variant 0). Events that require a team show the
                            // party preview first, and the Confirm button there calls
                            // registerEvent.
                            String btnText = LanguageUtil.isEnglish() 
                                ? (myRegistration != null ? "Withdraw" : "Register")
                                : (myRegistration != null ? "Se désinscrire" : "S'inscrire");
                            int variant = (myRegistration != null) ? 1 : 0; // 1 : désinscription / 0 : inscription
                            this.method_37063(new LeagueButton(
                                rx + 10, ry + 152 + extraOffset, rWidth - 20, 18, class_2561.method_43470(btnText),
                                btn -> {
                                    if (myRegistration != null) {
                                        unregisterEvent();
                                    } else {
                                        // Équipe requise : afficher d'abord l'aperçu de l'équipe
                                        if (selectedEvent.requireTeam()) {
                                            showingTeamRegistration = true;
                                            this.method_25426();
                                        } else {
                                            registerEvent();
                                        }
                                    }
                                }, variant
                            ));
                        }
                    }
                }
            }

            // Bouton feedback / avis en bas, sous l'affiche et les boutons d'action. Le commentaire reste limité à 100 caractères.
            boolean isCompleted = "COMPLETED".equalsIgnoreCase(selectedEvent.getStatus()) || "DONE".equalsIgnoreCase(selectedEvent.getStatus());
            // Rating widgets exist only once the event is over. fetchMyFeedback runs once per
            // event, and setupFeedbackWidgets then decides whether a form is needed.
            if (selectedEvent.isEnded() || isCompleted) {
                if (myFeedback == null && !loadingFeedback && !feedbackChecked) {
                    fetchMyFeedback();
                }
                setupFeedbackWidgets(panelX, panelY, extraOffset);
            }
        }
    }

    /**
     * Creates the comment field and the Rate button only when no rating is stored, none is
     * loading, the event is over and the player is registered. Otherwise renderFeedbackArea shows
     * the stored rating or a hint.
     */
    private void setupFeedbackWidgets(int panelX, int panelY, int extraOffset) {
        if (selectedEvent == null) return;
        
        if (myFeedback == null && !loadingFeedback) {
            // Avis — uniquement pour les joueurs ayant participé.
            boolean isCompleted = "COMPLETED".equalsIgnoreCase(selectedEvent.getStatus()) || "DONE".equalsIgnoreCase(selectedEvent.getStatus());
            boolean wasRegistered = (myRegistration != null);
            if ((selectedEvent.isEnded() || isCompleted) && wasRegistered) {
                int rx = panelX + 302;
                int rWidth = 110;
            
                // Commentaire (limité à 100 caractères)
                this.feedbackCommentField = new class_342(this.field_22793, rx + 10, panelY + 216 + extraOffset, rWidth - 20, 16, class_2561.method_43470("Avis..."));
                // A 100-character cap on the comment, which submitFeedback sends trimmed.
                this.feedbackCommentField.method_1880(100);
                this.method_25429(this.feedbackCommentField);
            
                // Bouton Soumettre
                this.submitFeedbackBtn = new LeagueButton(
                    rx + 10, panelY + 236 + extraOffset, rWidth - 20, 16, class_2561.method_43470(LanguageUtil.isEnglish() ? "Rate" : "Noter"),
                    btn -> submitFeedback(), 0
                );
                // Only the button goes through method_37063. The comment field is drawn by
                // renderFeedbackArea at its own Y.
                this.method_37063(submitFeedbackBtn);
            }
        }
    }

    @Override
    public void method_25394(class_332 ctx, int mx, int my, float delta) {
        // Reset dynamic tooltip state for this frame
        hoveredTeamMon = null;
        hoveredCopyHint = null;

        long elapsed = System.currentTimeMillis() - this.openTime;
        // The slide-in lasts 300 ms. At 150 ms the progress is 0.5, the eased value is 1 - 0.5³ =
        // 0.875, and the panel is drawn (1 - 0.875) × 20 = 2 px below its resting Y.
        this.animProgress = Math.min(1.0f, elapsed / 300.0f);
        float alpha = easeOutCubic(animProgress);

        boolean isEn = LanguageUtil.isEnglish();

        // Panel position
        int panelX = (this.field_22789 - PANEL_W) / 2;
        int panelY = (this.field_22790 - PANEL_H) / 2;
        int drawTop = panelY + (int)((1f - alpha) * 20);

        String titleStr = (this.selectedEvent == null) ? (isEn ? "LEAGUE EVENTS" : "ÉVÉNEMENTS") : this.selectedEvent.getTitle().toUpperCase();
        String subStr = null;
        if (this.selectedEvent == null) {
            List<LeagueEvent> filtered = getFilteredEvents();
            // The subtitle counts every filtered event and, when some are ONGOING, adds the live
            // count in green, for example "12 events | 3 live".
            long activeCount = filtered.stream().filter(e -> "ONGOING".equalsIgnoreCase(e.getStatus())).count();
            subStr = "§7" + filtered.size() + (isEn ? " events" : " événements") + 
                    (activeCount > 0 ? " §8| §a" + activeCount + (isEn ? " live" : " en cours") : "");
        }

        // Dessiner le panneau de fond
        int headerH = (subStr != null && !subStr.isEmpty()) ? 32 : 22;
        LeagueUI.panel(ctx, panelX, drawTop, PANEL_W, PANEL_H, headerH, alpha);

        // Dessiner le header de la fenêtre
        LeagueUI.header(ctx, this.field_22793, panelX, drawTop, PANEL_W, titleStr, subStr, alpha);

        // Déplacer le bouton fermer avec l'animation d'ouverture
        if (this.closeButton != null) {
            // The close button is repositioned each frame so that it slides with the panel.
            this.closeButton.method_46419(drawTop + 4);
        }

        if (this.selectedEvent == null) {
            // Si sur la liste des événements : dessiner les onglets de catégories + recherche + grille
            int tabY = drawTop + 38;
            String[] tabLabels = isEn ? TAB_LABELS_EN : TAB_LABELS_FR;
            // tabRow only draws the tabs; method_25402 does the click test with the same inner
            // width split into three.
            LeagueUI.tabRow(ctx, this.field_22793, panelX + PADDING, tabY, PANEL_W - PADDING * 2, tabLabels, selectedCategory, mx, my, alpha);

            // Ajuster Y du champ de recherche et bouton sync pour l'animation
            if (this.searchField != null) {
                this.searchField.method_46419(drawTop + 62);
                this.searchField.method_25394(ctx, mx, my, delta);
            }
            if (this.syncButton != null) {
                this.syncButton.method_46419(drawTop + 62);
            }

            // Grille de cartes (Zone scrollable)
            int gridY = drawTop + 84;
            int gridH = 186;
            // The scissor bounds run from panelX + 8 to panelX + 412 and are 186 px tall. Cards
            // scrolled past the top or bottom are cut at the grid edge, while renderGrid also
            // skips cards that are entirely outside.
            ctx.method_44379(panelX + 8, gridY, panelX + 8 + 404, gridY + gridH);
            renderGrid(ctx, mx, my, panelX + 12, gridY, 404, gridH, alpha);
            ctx.method_44380();

            // Scrollbar
            renderScrollbar(ctx, panelX, gridY, gridY + gridH, alpha, false);
            // Friction runs after drawing. A wheel velocity of 24 moves 20 px on the next frame
            // (24 × 0.85 = 20.4, truncated), then 17, and so on until the value drops under 1,
            // where the int cast yields 0.
            this.scrollVelocity *= 0.85f;
            this.scrollOffset += (int)this.scrollVelocity;
            clampScroll(false);
        } else {
            // Si on est sur la vue détail d'un événement

            // -- VUE LISTE DES INSCRITS OU DÉTAILS SUR LA GAUCHE --
            int paneX = panelX + 8;
            int paneY = drawTop + 38;
            int paneW = 270;
            int paneH = 216;

            // The clip is 290 × 220, slightly wider and taller than the 270 × 216 pane, so the
            // scrollbar at +276 and the card edges are not cut.
            ctx.method_44379(paneX, paneY, paneX + 290, paneY + 220);
            if (showingRegistrations) {
                renderRegistrations(ctx, mx, my, paneX, paneY, paneW, paneH, alpha);
            } else {
                renderDetails(ctx, mx, my, paneX, paneY, paneW, paneH, alpha);
            }
            ctx.method_44380();

            // Scrollbar pour le volet de détail ou d'inscrits à gauche de la box-in-box
            renderScrollbar(ctx, panelX, paneY, paneY + paneH, alpha, true);

            // -- BOX DE DROITE (affiche + liens + bouton S'inscrire) --
            int rx = panelX + 302;
            int ry = drawTop + 36;
            int rWidth = 110;
            int rHeight = 236;

            // Right box background. Its content changes with showingTeamRegistration: the party
            // preview, or the poster with status, count and rating area.
            ModernRenderer.drawRoundedRectWithBorder(ctx, rx, ry, rWidth, rHeight, 8,
                LeagueUI.applyAlpha(0xFF101928, alpha), LeagueUI.applyAlpha(0xFF24344D, alpha), 1);

            if (showingTeamRegistration) {
                // Dessiner l'aperçu de l'équipe à la place de l'image
                renderTeamRegistrationSlots(ctx, mx, my, rx, ry, rWidth, alpha);
            } else {
                // 1. Dessiner l'affiche de l'événement
                class_2960 tex = LeagueData.getInstance().getEventTexture(selectedEvent.getId());
                // The poster is stretched into a 90 × 90 square, the box width minus 20, from the
                // full 256 × 256 texture.
                ctx.method_25293(tex, rx + 10, ry + 8, rWidth - 20, rWidth - 20, 0.0F, 0.0F, 256, 256, 256, 256);

                // 2. Dessiner les informations de statut, capacités, etc. en-dessous de l'affiche
                boolean isPlanned = "PLANNED".equalsIgnoreCase(selectedEvent.getStatus()) || "SCHEDULED".equalsIgnoreCase(selectedEvent.getStatus());
                // Any status other than PLANNED, SCHEDULED, UPCOMING or ONGOING is labelled Ended.
                String statusLabel = isPlanned ? (isEn ? "§ePlanned" : "§ePlanifié") : ("UPCOMING".equalsIgnoreCase(selectedEvent.getStatus()) ? (isEn ? "§bUpcoming" : "§bÀ Venir") : ("ONGOING".equalsIgnoreCase(selectedEvent.getStatus()) ? (isEn ? "§aOngoing" : "§aEn Cours") : (isEn ? "§7Ended" : "§7Terminé")));
                
                // Affichage Statut
                ctx.method_51448().method_22903();
                ctx.method_51448().method_22904(rx + rWidth / 2.0, ry + 104, 0.0);
                ctx.method_51448().method_22905(0.8f, 0.8f, 1.0f);
                ctx.method_27534(this.field_22793, class_2561.method_43470((isEn ? "🏷️ Status: " : "🏷️ Statut : ") + statusLabel), 0, 0, -1);
                ctx.method_51448().method_22909();

                // Affichage nombre d'inscrits / places max
                int count = participants != null ? participants.size() : 0;
                int max = selectedEvent.getMaxParticipants();
                String countStr = (max > 0) 
                    ? (isEn ? "Registrants: " : "Inscrits : ") + count + " / " + max 
                    : (isEn ? "Registrants: " : "Inscrits : ") + count;
                
                ctx.method_51448().method_22903();
                ctx.method_51448().method_22904(rx + rWidth / 2.0, ry + 118, 0.0);
                ctx.method_51448().method_22905(0.8f, 0.8f, 1.0f);
                ctx.method_27534(this.field_22793, class_2561.method_43470("§a§l" + countStr), 0, 0, -1);
                ctx.method_51448().method_22909();
                
                // 3. Dessiner le cadre pour noter et évaluer l'événement (si terminé ET si le joueur était inscrit)
                boolean isCompleted = "COMPLETED".equalsIgnoreCase(selectedEvent.getStatus()) || "DONE".equalsIgnoreCase(selectedEvent.getStatus());
                boolean wasRegistered = (myRegistration != null);

                // The rating area sits at ry + 150 plus the ranking button offset, and the star
                // click test in method_25402 assumes exactly this Y plus 12.
                if ((selectedEvent.isEnded() || isCompleted) && wasRegistered) {
                    // Seuls les joueurs inscrits peuvent évaluer / noter l'événement
                    renderFeedbackArea(ctx, mx, my, rx, ry + 150 + rightColumnOffset, rWidth, alpha, delta);
                } else if ((selectedEvent.isEnded() || isCompleted) && !wasRegistered) {
                    ctx.method_51448().method_22903();
                    ctx.method_51448().method_22904(rx + rWidth / 2.0, ry + 156 + rightColumnOffset, 0.0);
                    ctx.method_51448().method_22905(0.7f, 0.7f, 1.0f);
                    ctx.method_27534(this.field_22793, class_2561.method_43470("§7" + (isEn ? "Register to rate" : "Inscrivez-vous pour noter")), 0, 0, -1);
                    ctx.method_51448().method_22909();
                }
            }

            // Same momentum scheme as the list, applied to whichever left pane is shown.
            this.detailScrollVelocity *= 0.85f;
            this.detailScrollOffset += (int)this.detailScrollVelocity;
            clampScroll(true);
        }

        // Rendre les composants de GUI Minecraft
        super.method_25394(ctx, mx, my, delta);

        // Tooltip dynamique : Pokémon sous le curseur (panneau Inscrits) ou
        // bouton copier. Rendu en fin de frame pour passer au-dessus de tout.
        if (hoveredTeamMon != null) {
            PokemonTeamView.renderTooltip(ctx, this.field_22793, this.field_22789, this.field_22790,
                    hoveredTeamMonX, hoveredTeamMonY,
                    PokemonTeamView.tooltipLines(hoveredTeamMon, true));
        } else if (hoveredCopyHint != null) {
            PokemonTeamView.renderTooltip(ctx, this.field_22793, this.field_22789, this.field_22790,
                    hoveredCopyHintX, hoveredCopyHintY,
                    Collections.singletonList(hoveredCopyHint));
        }
    }

    /**
     * An event is community when its trimmed, lower-cased VIF label or tag equals one of the three
     * accepted spellings. The VIF label is checked first, and both null values count as "".
     */
    private static boolean isCommunityEvent(LeagueEvent e) {
        if (e == null) return false;
        String type = e.getVifLabel() != null ? e.getVifLabel().trim().toLowerCase() : "";
        if (type.equals("community") || type.equals("communaute") || type.equals("communauté")) return true;
        
        String tag = e.getTag() != null ? e.getTag().trim().toLowerCase() : "";
        return tag.equals("community") || tag.equals("communaute") || tag.equals("communauté");
    }

    /**
     * Builds the list shown in the grid on every call, which happens each frame and in several
     * places per frame. It merges the league events with the auction projections, filters them and
     * sorts them.
     */
    private List<LeagueEvent> getFilteredEvents() {
        List<LeagueEvent> rawList = new ArrayList<>(LeagueData.getInstance().getEvents());
        rawList.addAll(AuctionEventProjection.fromStates(AuctionManager.all()));
        List<LeagueEvent> list = new ArrayList<>();
        for (LeagueEvent e : rawList) {
            // Uniquement les événements (IDs commençant par "evt_") et les enchères
            boolean isEv = e.getId() != null && (e.getId().startsWith("evt_") || AuctionEventProjection.isAuction(e));
            if (!isEv) continue;

            // Filtre Recherche
            boolean matchesSearch = searchQuery.isEmpty() || 
                                    e.getTitle().toLowerCase().contains(searchQuery.toLowerCase()) || 
                                    e.getTag().toLowerCase().contains(searchQuery.toLowerCase());
            if (!matchesSearch) continue;

            // Filtre Catégorie
            boolean isDraft = "PLANNED".equalsIgnoreCase(e.getStatus()) || "DRAFT".equalsIgnoreCase(e.getStatus());
            if (isDraft) continue;
            if (selectedCategory == 1 && isCommunityEvent(e)) continue;
            if (selectedCategory == 2 && !isCommunityEvent(e)) continue;

            list.add(e);
        }
        // Ordering is ONGOING first, then UPCOMING, then PLANNED or SCHEDULED, then everything
        // else. Ties are broken by comparing the raw dateStart strings in reverse lexical order.
        list.sort((e1, e2) -> {
            boolean isPlanned1 = "PLANNED".equalsIgnoreCase(e1.getStatus()) || "SCHEDULED".equalsIgnoreCase(e1.getStatus());
            int score1 = "ONGOING".equalsIgnoreCase(e1.getStatus()) ? 1 : ("UPCOMING".equalsIgnoreCase(e1.getStatus()) ? 2 : (isPlanned1 ? 3 : 4));
            
            boolean isPlanned2 = "PLANNED".equalsIgnoreCase(e2.getStatus()) || "SCHEDULED".equalsIgnoreCase(e2.getStatus());
            int score2 = "ONGOING".equalsIgnoreCase(e2.getStatus()) ? 1 : ("UPCOMING".equalsIgnoreCase(e2.getStatus()) ? 2 : (isPlanned2 ? 3 : 4));
            
            if (score1 != score2) return Integer.compare(score1, score2);
            
            return e2.getDateStart().compareTo(e1.getDateStart());
        });
        return list;
    }

    /**
     * Draws the cards with a 192 × 54 size and a 12 px gap, which gives a row pitch of 66 (the
     * same 66 getMaxScroll uses) and columns at startX and startX + 204. method_25402 repeats
     * these numbers for its hit test.
     */
    private void renderGrid(class_332 ctx, int mx, int my, int startX, int startY, int width, int height, float alpha) {
        List<LeagueEvent> list = getFilteredEvents();
        
        int cardW = 192;
        int cardH = 54; // Image de 36px carrée + 9px de marges haute et basse
        int gap = 12;

        for (int i = 0; i < list.size(); i++) {
            LeagueEvent e = list.get(i);
            int col = i % COLS;
            int row = i / COLS;

            int x = startX + col * (cardW + gap);
            int y = startY + row * (cardH + gap) - scrollOffset;

            // Cards entirely above or below the visible band are skipped. Partly visible cards are
            // drawn and clipped by the scissor set in method_25394.
            if (y + cardH < startY || y > startY + height) continue;

            boolean hovered = mx >= x && mx <= x + cardW && my >= y && my <= y + cardH;
            LeagueUI.card(ctx, x, y, cardW, cardH, hovered, alpha);

            // Barre statut latérale
            int statusCol = 0xFFFFB830; // Default Planifié
            if ("ONGOING".equalsIgnoreCase(e.getStatus())) statusCol = 0xFF10B981; // Primary green
            else if ("UPCOMING".equalsIgnoreCase(e.getStatus())) statusCol = 0xFF38BDf8; // Blue
            else if ("COMPLETED".equalsIgnoreCase(e.getStatus()) || "DONE".equalsIgnoreCase(e.getStatus())) statusCol = 0xFF64748B; // gris pour les terminés
            ctx.method_25294(x + 2, y + 2, x + 4, y + cardH - 2, LeagueUI.applyAlpha(statusCol, alpha));

            // Affiche de l'événement
            class_2960 tex = LeagueData.getInstance().getEventTexture(e.getId());
            int textXOffset = 10;
            // With a poster, the 36 px thumbnail pushes the text to x + 48; without one the text
            // starts at x + 10. The title width is reduced to match.
            if (tex != null) {
                // Petit cadre carré blanc translucide pour le style
                ctx.method_25294(x + 8, y + 6, x + 44, y + 42, 0x15FFFFFF);
                ctx.method_25293(tex, x + 8, y + 6, 36, 36, 0.0F, 0.0F, 256, 256, 256, 256);
                textXOffset = 48; // Décalage pour le texte
            }

            // Voile sombre sur les événements terminés
            if (e.isEnded() || "COMPLETED".equalsIgnoreCase(e.getStatus()) || "DONE".equalsIgnoreCase(e.getStatus())) {
                ctx.method_25294(x + 1, y + 1, x + cardW - 1, y + cardH - 1, 0x40000000);
            }
            // Titre (défilement s'il déborde)
            int availTitleW = cardW - textXOffset - 8;
            drawScrollingText(ctx, this.field_22793, "§l" + e.getTitle(), x + textXOffset, y + 8, availTitleW, 0xFFFFFFFF, alpha);
            
            // Libellé de statut, affiché si l'événement n'a pas de tag
            boolean isEn = LanguageUtil.isEnglish();
            String statusLabel = isEn ? "§ePlanned" : "§ePlanifié";
            if ("ONGOING".equalsIgnoreCase(e.getStatus())) statusLabel = isEn ? "§aOngoing" : "§aEn Cours";
            else if ("UPCOMING".equalsIgnoreCase(e.getStatus())) statusLabel = isEn ? "§bUpcoming" : "§bÀ Venir";
            else if ("COMPLETED".equalsIgnoreCase(e.getStatus()) || "DONE".equalsIgnoreCase(e.getStatus())) statusLabel = isEn ? "§7Ended" : "§7Terminé";
            
            // The tag takes the place of the status label when present, so a tagged event shows no
            // status text, only the coloured side bar.
            String tagStr = e.getTag().isEmpty() ? statusLabel : e.getTag();
            ctx.method_51433(this.field_22793, tagStr, x + textXOffset, y + 22, LeagueUI.applyAlpha(0xFF94A3B8, alpha), false);

            // Date formatée
            String formattedDate = formatEventDate(e.getDateStart(), isEn);
            ctx.method_51433(this.field_22793, formattedDate, x + textXOffset, y + 34, LeagueUI.applyAlpha(0xFFFFB830, alpha), false);
        }
    }

    /**
     * Lays the detail text out top to bottom, starting at startY + 6 minus detailScrollOffset,
     * with curY advanced after every block. getMaxScroll estimates the same total with fixed
     * numbers, so the line steps here and there must change together.
     */
    private void renderDetails(class_332 ctx, int mx, int my, int startX, int startY, int width, int height, float alpha) {
        int curY = startY + 6 - detailScrollOffset;
        boolean isEn = LanguageUtil.isEnglish();
        
        // Titre de l'événement
        ctx.method_51433(this.field_22793, "§6§l" + selectedEvent.getTitle(), startX + 6, curY, 0xFFFFFFFF, false);
        curY += 14;
        
        // Date et Horaires
        String dateStr = DisplayTimeZone.formatParisWallClock(selectedEvent.getDateStart(), isEn);
        if (!selectedEvent.getDateEnd().isEmpty()) {
            dateStr += " -> " + DisplayTimeZone.formatParisWallClock(selectedEvent.getDateEnd(), isEn);
        }
        ctx.method_51433(this.field_22793, "⏳ " + dateStr, startX + 6, curY, 0xFF94A3B8, false);
        curY += 16;

        ctx.method_51433(this.field_22793, (isEn ? "Time zone: " : "Fuseau : ") + DisplayTimeZone.labelForParisWallClock(selectedEvent.getDateStart(), isEn), startX + 6, curY, 0xFF64748B, false);
        curY += 14;
        
        // Staffs
        if (!selectedEvent.getStaff1().isEmpty()) {
            String creatorLabel = (isEn ? "👑 Designer: " : "👑 Concepteur : ") + selectedEvent.getStaff1();
            ctx.method_51433(this.field_22793, creatorLabel, startX + 6, curY, 0xFF94A3B8, false);
            curY += 12;
        }
        if (!selectedEvent.getStaff2().isEmpty()) {
            String collabLabel = isEn ? "👥 Collabs: " : "👥 Collab. : ";
            ctx.method_51433(this.field_22793, collabLabel + selectedEvent.getStaff2(), startX + 6, curY, 0xFF94A3B8, false);
            curY += 12;
        }

        // Type VIF
        if (selectedEvent.isVif() && !selectedEvent.getVifLabel().isEmpty()) {
            String vifVal = selectedEvent.getVifLabel();
            if ("tournament".equalsIgnoreCase(vifVal)) {
                vifVal = isEn ? "Tournament" : "Tournoi";
            }
            ctx.method_51433(this.field_22793, (isEn ? "🏷️ Type: " : "🏷️ Type : ") + vifVal, startX + 6, curY, 0xFF94A3B8, false);
            curY += 12;
        }

        // Ligne séparatrice
        ctx.method_25294(startX + 4, curY, startX + width - 4, curY + 1, LeagueUI.applyAlpha(0xFF24344D, alpha));
        curY += 10;

        // Description courte
        if (!selectedEvent.getShortDesc().isEmpty()) {
            // The wrap width of width - 12 = 258 matches the 258 used in getMaxScroll, so the
            // estimated height matches the drawn lines.
            List<class_5481> lines = this.field_22793.method_1728(class_2561.method_43470("§d" + selectedEvent.getShortDesc()), width - 12);
            for (class_5481 line : lines) {
                ctx.method_51430(this.field_22793, line, startX + 6, curY, 0xFFFFFFFF, false);
                curY += 11;
            }
            curY += 5;
        }

        // Description longue
        ctx.method_51433(this.field_22793, isEn ? "§6Description:" : "§6Description :", startX + 6, curY, 0xFFFFFFFF, false);
        curY += 12;

        List<class_5481> descLines = this.field_22793.method_1728(class_2561.method_43470(selectedEvent.getDescription()), width - 12);
        for (class_5481 line : descLines) {
            ctx.method_51430(this.field_22793, line, startX + 6, curY, 0xFFFFFFFF, false);
            curY += 11;
        }
        curY += 10;

        // Règles
        if (!selectedEvent.getRules().isEmpty()) {
            ctx.method_51433(this.field_22793, isEn ? "§6Rules:" : "§6Règles :", startX + 6, curY, 0xFFFFFFFF, false);
            curY += 12;

            // The rules are one string split on '|'. Blank pieces are skipped, and each rule is
            // wrapped at width - 18 = 252, indented by 4 more pixels.
            String[] rules = selectedEvent.getRules().split("\\|");
            for (String r : rules) {
                if (r.trim().isEmpty()) continue;
                List<class_5481> ruleLines = this.field_22793.method_1728(class_2561.method_43470("§7• " + r.trim()), width - 18);
                for (class_5481 line : ruleLines) {
                    ctx.method_51430(this.field_22793, line, startX + 10, curY, 0xFFFFFFFF, false);
                    curY += 11;
                }
            }
        }

        // === PARCOURS LEADERBOARD SECTION ===
        // Top 3 shown only for Parcours events currently ONGOING.
        checkAndFetchParcoursLb();
        // The notice appears only while the last probe failed, no Parcours event id is known yet
        // and the event is live.
        if (parcoursLbUnavailable && (parcoursEventId == null || parcoursEventId.isEmpty())
                && "ONGOING".equalsIgnoreCase(selectedEvent.getStatus())) {
            curY += 8;
            ctx.method_51433(this.field_22793,
                isEn ? "§8⚠ Event leaderboard unavailable (retrying…)"
                    : "§8⚠ Classement de l'événement indisponible (nouvel essai…)",
                startX + 6, curY, 0xFF8A8F9E, false);
            curY += 12;
        }
        // Drawn only for live Parcours events. While the probe is loading, or has not produced a
        // list yet, the section shows "Loading...".
        if (isParcoursTop3Section()) {
            curY += 8;
            ctx.method_25294(startX + 4, curY, startX + width - 4, curY + 1, LeagueUI.applyAlpha(0xFF7C3AED, alpha));
            curY += 6;
            ctx.method_51433(this.field_22793, "§d🏃 " + (isEn ? "Parcours Event — Top 3" : "Événement Parcours — Top 3"), startX + 6, curY, 0xFFFFFFFF, false);
            curY += 12;

            if (parcoursLbLoading || parcoursTop3 == null) {
                ctx.method_51433(this.field_22793, "§7" + (isEn ? "Loading..." : "Chargement..."), startX + 10, curY, 0xFFAAAAAA, false);
                curY += 10;
            } else if (parcoursTop3.isEmpty()) {
                ctx.method_51433(this.field_22793, "§7" + (isEn ? "No runs yet." : "Aucun run."), startX + 10, curY, 0xFFAAAAAA, false);
                curY += 10;
            } else {
                String[] medals = { "🥇", "🥈", "🥉" };
                int[] rankColors = { 0xFFFFD700, 0xFFC0C0C0, 0xFFCD7F32 };
                // Up to three rows are drawn, each with its medal and colour taken from the same
                // index, so two entries draw only gold and silver.
                int shown = Math.min(3, parcoursTop3.size());
                for (int i = 0; i < shown; i++) {
                    EventParcoursLbScreen.EventParcoursEntry e = parcoursTop3.get(i);
                    String row = medals[i] + " §f" + e.playerName + " §e" + e.timeLabel();
                    ctx.method_51433(this.field_22793, row, startX + 6, curY, rankColors[i], false);
                    curY += 11;
                }
                // Self entry if outside top 3
                if (parcoursMyEntry != null && parcoursMyEntry.rank > 3) {
                    curY += 4;
                    ctx.method_25294(startX + 4, curY, startX + width - 4, curY + 1, 0x30FFFFFF);
                    curY += 5;
                    String you = "§b#" + parcoursMyEntry.rank + " §f" + (isEn ? "You" : "Vous") + " §e" + parcoursMyEntry.timeLabel();
                    ctx.method_51433(this.field_22793, you, startX + 6, curY, 0xFF7DD3FC, false);
                    curY += 11;
                } else if (parcoursMyEntry != null && parcoursMyEntry.rank <= 3) {
                    curY += 3;
                    ctx.method_51433(this.field_22793,
                        "§a✓ " + (isEn ? "You are in Top 3!" : "Tu es dans le Top 3 !"),
                        startX + 6, curY, 0xFF00FF77, false);
                    curY += 11;
                } else if (!parcoursLbLoading) {
                    curY += 3;
                    ctx.method_51433(this.field_22793,
                        "§7" + (isEn ? "You haven't run yet." : "Tu n'as pas encore couru."),
                        startX + 6, curY, 0xFFAAAAAA, false);
                    curY += 11;
                }
            }
        }

    }

    /** Best known event id for a Parcours-looking event (probe result first,
     *  selected-event id as a safe last resort). */
    private String parcoursIdOrSelected() {
        if (parcoursEventId != null && !parcoursEventId.isEmpty()) return parcoursEventId;
        return selectedEvent != null ? selectedEvent.getId() : "";
    }

    /** Best known event name for a Parcours-looking event. */
    private String parcoursNameOrSelected() {
        if (parcoursEventName != null && !parcoursEventName.isEmpty()) return parcoursEventName;
        return selectedEvent != null ? selectedEvent.getTitle() : "";
    }

    /** True for a Parcours-looking event that is upcoming, ongoing or finished. */
    private boolean isParcoursSection() {
        if (selectedEvent == null) return false;
        if (!looksLikeParcoursEvent(selectedEvent)) return false;
        String st = selectedEvent.getStatus();
        return "ONGOING".equalsIgnoreCase(st)
            || "UPCOMING".equalsIgnoreCase(st)
            || "COMPLETED".equalsIgnoreCase(st)
            || "DONE".equalsIgnoreCase(st);
    }

    /** The Top 3 is reserved to live (ONGOING) Parcours events. */
    private boolean isParcoursTop3Section() {
        return isParcoursSection() && "ONGOING".equalsIgnoreCase(selectedEvent.getStatus());
    }

    /**
     * Any one of four signals is enough: the event's own Parcours flag, a live client Parcours
     * session with the same id, a tag containing PARCOURS, or a VIF label starting with
     * "parcours", each compared case-insensitively.
     */
    private boolean looksLikeParcoursEvent(LeagueEvent e) {
        if (e == null) return false;
        if (e.isParcoursEvent()) return true;
        // Client-side active Parcours session for this event id.
        if (ParcoursEventState.isActive
            && ParcoursEventState.eventId != null
            && ParcoursEventState.eventId.equals(e.getId())) {
            return true;
        }
        String tag = e.getTag();
        if (tag != null && tag.toUpperCase().contains("PARCOURS")) return true;
        String vif = e.getVifLabel();
        return vif != null && vif.toLowerCase().startsWith("parcours");
    }

    /**
     * Runs the update on the client thread. It clears loading and the checked flag, stamps the
     * failure time and sets parcoursLbUnavailable, so checkAndFetchParcoursLb tries again after
     * PARCOURS_LB_RETRY_MS.
     */
    private void markParcoursProbeFailed() {
        if (this.field_22787 == null) return;
        this.field_22787.execute(() -> {
            this.parcoursLbLoading = false;
            // Not marked as checked: the probe is retried after the throttle interval.
            this.parcoursLbChecked = false;
            this.parcoursLbFailedAt = System.currentTimeMillis();
            this.parcoursLbUnavailable = true;
        });
    }

    /**
     * Two-step probe. It first asks which event is the active Parcours run, and only if that is
     * the selected event does it load the leaderboard and reduce it to the top 3 and the player's
     * own entry. A failure at time t blocks calls until t + 15 s, when the next frame sends a new
     * probe.
     */
    private void checkAndFetchParcoursLb() {
        if (selectedEvent == null || parcoursLbChecked || parcoursLbLoading) return;
        String status = selectedEvent.getStatus();
        boolean ongoing = "ONGOING".equalsIgnoreCase(status);
        // On ne probe qu'en ONGOING.
        if (!ongoing) return;
        // Throttle: after a failure, wait PARCOURS_LB_RETRY_MS before retrying.
        if (parcoursLbFailedAt > 0
            && System.currentTimeMillis() - parcoursLbFailedAt < PARCOURS_LB_RETRY_MS) {
            return;
        }

        // Both flags are set before the async task starts, so the renders that follow return at
        // the first guard instead of starting duplicate probes.
        parcoursLbLoading = true;
        parcoursLbChecked = true;
        String evId = selectedEvent.getId();
        String evName = selectedEvent.getTitle();

        CompletableFuture.runAsync(() -> {
            try {
                String baseUrl = VelneZaConfig.getResolvedLoupGarouBackendUrl();
                // The configured backend URL is normalised: a trailing "/api/loupgarou" segment
                // and then a trailing slash are removed, so "base/api/loupgarou" becomes "base"
                // before the events paths are appended.
                if (baseUrl.endsWith("/api/loupgarou")) baseUrl = baseUrl.replace("/api/loupgarou", "");
                if (baseUrl.endsWith("/")) baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
                String sessionKey = BackendSync.activeSessionKey;
                // The UUID without dashes and in lower case is the form compared with player_uuid
                // from the leaderboard rows to mark the player's own entry.
                String myUuid = (this.field_22787 != null && this.field_22787.field_1724 != null)
                    ? this.field_22787.field_1724.method_5845().replace("-", "").toLowerCase() : "";

                // 1. Is this event the active Parcours run?
                HttpRequest req1 = VelneZaHttpRequests.newBuilder()
                    .uri(URI.create(baseUrl + "/api/events/active-parcours"))
                    .header("X-Session-Key", sessionKey != null ? sessionKey : "")
                    .timeout(Duration.ofSeconds(5)).GET().build();
                HttpResponse<String> r1 = SharedHttpClient.INSTANCE
                    .send(req1, HttpResponse.BodyHandlers.ofString());
                if (r1.statusCode() != 200) { markParcoursProbeFailed(); return; }
                JsonObject activeJson = JsonParser.parseString(r1.body()).getAsJsonObject();
                // An inactive answer is not a failure. Loading is cleared but the checked flag
                // stays set, so no further probe runs for this selection until the per-event state
                // is reset.
                if (!activeJson.has("active") || !activeJson.get("active").getAsBoolean()) {
                    if (this.field_22787 != null) this.field_22787.execute(() -> this.parcoursLbLoading = false);
                    return;
                }
                JsonObject activeEvt = activeJson.getAsJsonObject("event");
                String activeId = activeEvt.get("id").getAsString();
                // Another event is the active run, handled the same way: the probe stops for this
                // selection without a retry.
                if (!activeId.equals(evId)) {
                    if (this.field_22787 != null) this.field_22787.execute(() -> this.parcoursLbLoading = false);
                    return;
                }

                // 2. Fetch parcours leaderboard for the running event.
                // A non-200 answer is treated as a probe failure so the screen retries.
                HttpRequest req2 = VelneZaHttpRequests.newBuilder()
                    .uri(URI.create(baseUrl + "/api/events/" + evId + "/parcours-lb"))
                    .header("X-Session-Key", sessionKey != null ? sessionKey : "")
                    .timeout(Duration.ofSeconds(5)).GET().build();
                HttpResponse<String> r2 = SharedHttpClient.INSTANCE
                    .send(req2, HttpResponse.BodyHandlers.ofString());
                if (r2.statusCode() != 200) { markParcoursProbeFailed(); return; }
                JsonObject lbJson = JsonParser.parseString(r2.body()).getAsJsonObject();

                // Parse and compute best time per player across all parcours
                Map<String, Long> bestTime = new LinkedHashMap<>();
                Map<String, String> names = new LinkedHashMap<>();

                if (lbJson.has("parcours") && lbJson.get("parcours").isJsonObject()) {
                    JsonObject pMap = lbJson.getAsJsonObject("parcours");
                    for (String pn : pMap.keySet()) {
                        JsonArray arr = pMap.getAsJsonArray(pn);
                        for (int i = 0; i < arr.size(); i++) {
                            JsonObject row = arr.get(i).getAsJsonObject();
                            String uuid = row.has("player_uuid") ? row.get("player_uuid").getAsString() : "";
                            long time = row.has("time_ms") ? row.get("time_ms").getAsLong() : Long.MAX_VALUE;
                            String pName = row.has("player_name") ? row.get("player_name").getAsString() : "?";
                            long cur = bestTime.getOrDefault(uuid, Long.MAX_VALUE);
                            if (time < cur) {
                                bestTime.put(uuid, time);
                                names.put(uuid, pName);
                            }
                        }
                    }
                }

                List<EventParcoursLbScreen.EventParcoursEntry> all = new ArrayList<>();
                for (Map.Entry<String, Long> en : bestTime.entrySet()) {
                    EventParcoursLbScreen.EventParcoursEntry e =
                        new EventParcoursLbScreen.EventParcoursEntry();
                    e.playerUuid = en.getKey();
                    e.playerName = names.get(e.playerUuid);
                    e.timeMs = en.getValue();
                    e.isSelf = e.playerUuid.equals(myUuid);
                    all.add(e);
                }
                // Sorted by time, ascending. The list sort is stable, so equal times keep their
                // first-seen order, and ranks are then numbered 1..n in that order.
                all.sort(Comparator.comparingLong(e -> e.timeMs));
                for (int i = 0; i < all.size(); i++) all.get(i).rank = i + 1;

                // subList is a view into the full list; it is copied into a new ArrayList on the
                // client thread before being stored.
                List<EventParcoursLbScreen.EventParcoursEntry> top3 =
                    all.subList(0, Math.min(3, all.size()));
                EventParcoursLbScreen.EventParcoursEntry myE = all.stream()
                    .filter(e -> e.isSelf).findFirst().orElse(null);

                final String finalId = evId;
                final String finalName = evName;
                if (this.field_22787 != null) {
                    // Results are published on the client thread, the failure state is cleared,
                    // and the widgets are rebuilt so the ranking button picks up the probe's event
                    // id and name.
                    this.field_22787.execute(() -> {
                        this.parcoursTop3 = new ArrayList<>(top3);
                        this.parcoursMyEntry = myE;
                        this.parcoursEventId = finalId;
                        this.parcoursEventName = finalName;
                        this.parcoursLbLoading = false;
                        this.parcoursLbUnavailable = false;
                        this.parcoursLbFailedAt = 0;
                        this.method_25426();
                    });
                }
            } catch (Exception ex) {
                VelneZaDiagnostics.exception("Unhandled VelneZa exception", ex);
                markParcoursProbeFailed();
            }
        }, HttpExecutor.INSTANCE);
    }

    /**
     * Three states: a loading label, the stored rating (read-only stars and a short comment), or
     * the input form. Widget creation for the form happens in setupFeedbackWidgets.
     */
    private void renderFeedbackArea(class_332 ctx, int mx, int my, int rx, int ry, int rWidth, float alpha, float delta) {
        if (loadingFeedback) {
            ctx.method_25300(this.field_22793, "Chargement...", rx + rWidth / 2, ry + 15, 0xFFAAAAAA);
            return;
        }

        if (myFeedback != null) {
            // Déjà évalué - afficher la note
            double rating = myFeedback.has("rating") ? myFeedback.get("rating").getAsDouble() : 0;
            String comment = myFeedback.has("comment") && !myFeedback.get("comment").isJsonNull() ? myFeedback.get("comment").getAsString() : "";
            
            ctx.method_25300(this.field_22793, LanguageUtil.isEnglish() ? "§a✓ Rated" : "§a✓ Évalué", rx + rWidth / 2, ry, 0xFF10B981);
            
            int starX = rx + (rWidth - 50) / 2;
            for (int i = 1; i <= 5; i++) {
                String star = i <= rating ? "★" : "☆";
                ctx.method_51433(this.field_22793, star, starX + (i - 1) * 10, ry + 12, 0xFFFFB830, false);
            }
            
            if (!comment.isEmpty()) {
                ctx.method_51448().method_22903();
                ctx.method_51448().method_22904(rx + rWidth / 2.0, ry + 26, 0.0);
                ctx.method_51448().method_22905(0.7f, 0.7f, 1.0f);
                // Comments over 25 characters are cut to their first 22 plus "...", which keeps
                // them inside the 110 px box at 0.7 scale.
                String displayComment = comment.length() > 25 ? comment.substring(0, 22) + "..." : comment;
                ctx.method_27534(this.field_22793, class_2561.method_43470("§7" + displayComment), 0, 0, -1);
                ctx.method_51448().method_22909();
            }
        } else {
            // Formulaire de notation
            ctx.method_25300(this.field_22793, "Laisser une note :", rx + rWidth / 2, ry, 0xFFFFFFFF);
            
            // Étoiles interactives
            int starX = rx + (rWidth - 60) / 2;
            int starY = ry + 12;
            for (int i = 1; i <= 5; i++) {
                boolean starHover = mx >= starX + (i - 1) * 12 && mx <= starX + (i - 1) * 12 + 10 && my >= starY && my <= starY + 10;
                String star = i <= feedbackRating ? "★" : "☆";
                int col = starHover ? 0xFFFFFFFF : 0xFFFFB830;
                ctx.method_51433(this.field_22793, star, starX + (i - 1) * 12, starY, col, false);
            }
            
            // Champ de texte
            if (this.feedbackCommentField != null) {
                // The comment field follows the rating area's Y each frame, 32 px below its top.
                this.feedbackCommentField.method_46419(ry + 32);
                this.feedbackCommentField.method_25394(ctx, mx, my, delta);
            }
        }
    }

    /**
     * The thumb size is proportional to the visible share of the content. With max 100 and a 186
     * px track the total is 286, the ratio is 0.65 and the thumb is 120 px. At offset 50, scrollP
     * is 0.5 and the thumb sits (186 - 120) × 0.5 = 33 px down.
     */
    private void renderScrollbar(class_332 ctx, int panelX, int contentTop, int contentBottom, float alpha, boolean detail) {
        int max = getMaxScroll(detail);
        if (max <= 0) return;
        int sbX = detail ? (panelX + 276) : (panelX + PANEL_W - 10);
        int sbH = contentBottom - contentTop;
        int totalH = max + sbH;
        float ratio = (float)sbH / (float)totalH;
        int thumbH = Math.max(16, (int)(sbH * ratio));
        float scrollP = (float)(detail ? detailScrollOffset : scrollOffset) / (float)max;
        int thumbY = contentTop + (int)((sbH - thumbH) * scrollP);

        ctx.method_25294(sbX, contentTop, sbX + 2, contentBottom, LeagueUI.applyAlpha(0xFF24344D, alpha * 0.3f));
        ctx.method_25294(sbX - 1, thumbY, sbX + 3, thumbY + thumbH, LeagueUI.applyAlpha(0xFF38BDF8, alpha));
    }

    /**
     * Content height minus the visible height. For the list it is rows × 66 + 10 - 186, so 7
     * events give 4 rows, 274 px and a maximum offset of 88.
     */
    private int getMaxScroll(boolean detail) {
        if (!detail) {
            int count = getFilteredEvents().size();
            int rows = (count + COLS - 1) / COLS;
            int totalH = rows * 66 + 10;
            return Math.max(0, totalH - 186);
        } else {
            if (selectedEvent == null) return 0;
            // Sums the same entries renderRegistrations draws, with the same per-entry heights
            // (team cards or participant rows), starting from 10 and removing the 216 px pane
            // height.
            if (showingRegistrations) {
                int totalH = 10;
                if (participants != null) {
                    boolean is2v2H = cachedTournamentFormat != null && cachedTournamentFormat.toLowerCase().contains("2v2");
                    List<Object> heightEntries = buildDisplayEntries(is2v2H);
                    for (Object he : heightEntries) {
                        if (he instanceof TeamCard hc) {
                            totalH += teamCardHeight(hc);
                        } else {
                            Object[] hop = (Object[]) he;
                            int hi = (Integer) hop[0];
                            JsonObject hp = participants.get(hi).getAsJsonObject();
                            totalH += participantRowHeight(hp, hi);
                        }
                    }
                }
                return Math.max(0, totalH - 216);
            } else {
                // Estimate of the detail height. The 65 px base and the fixed steps are meant to
                // follow the line advances in renderDetails, and the wrap widths 258 and 252 are
                // the ones used there.
                int totalH = 65;
                if (selectedEvent.isVif() && !selectedEvent.getVifLabel().isEmpty()) totalH += 12;
                if (!selectedEvent.getShortDesc().isEmpty()) {
                    totalH += this.field_22793.method_44378(class_2561.method_43470(selectedEvent.getShortDesc()), 258) + 5;
                }
                totalH += 12;
                totalH += this.field_22793.method_44378(class_2561.method_43470(selectedEvent.getDescription()), 258) + 15;
                if (!selectedEvent.getRules().isEmpty()) {
                    totalH += 15;
                    String[] rules = selectedEvent.getRules().split("\\|");
                    for (String r : rules) {
                        totalH += this.field_22793.method_44378(class_2561.method_43470(r), 252) + 2;
                    }
                }
                // Parcours Top 3 — estimation forfaitaire
                if (isParcoursTop3Section()) {
                    totalH += 40;
                }
                return Math.max(0, totalH - 216);
            }
        }
    }

    /**
     * Called after every momentum step and after any change that alters content height, such as
     * expanding a team, so the offset never exceeds the new maximum.
     */
    private void clampScroll(boolean detail) {
        int max = getMaxScroll(detail);
        if (detail) {
            if (detailScrollOffset < 0) detailScrollOffset = 0;
            if (detailScrollOffset > max) detailScrollOffset = max;
        } else {
            if (scrollOffset < 0) scrollOffset = 0;
            if (scrollOffset > max) scrollOffset = max;
        }
    }

    @Override
    public boolean method_25401(double mx, double my, double horizontalAmount, double verticalAmount) {
        if (selectedEvent == null) {
            this.scrollVelocity -= (float) verticalAmount * 12f;
        } else {
            this.detailScrollVelocity -= (float) verticalAmount * 12f;
        }
        return true;
    }

    @Override
    public boolean method_25402(double mx, double my, int button) {
        // Only the left button is handled here; other buttons go straight to the parent handler.
        if (button != 0) return super.method_25402(mx, my, button);
        int imx = (int)mx;
        int imy = (int)my;
        // Hit tests use the resting panel position, not the animated drawTop, so during the
        // opening slide a click can land up to 20 px off from what is drawn.
        int panelX = (this.field_22789 - PANEL_W) / 2;
        int panelY = (this.field_22790 - PANEL_H) / 2;

        if (selectedEvent == null) {
            // Clic sur les onglets
            int tabY = panelY + 38;
            int tabW = (PANEL_W - PADDING * 2) / 3;
            for (int i = 0; i < 3; i++) {
                int tx = panelX + PADDING + i * tabW;
                if (imx >= tx && imx <= tx + tabW && imy >= tabY && imy <= tabY + 20) {
                    playClickSound();
                    this.selectedCategory = i;
                    this.scrollOffset = 0;
                    this.method_25426();
                    return true;
                }
            }

            // Clic sur une carte de la grille
            List<LeagueEvent> list = getFilteredEvents();
            int gridY = panelY + 84;
            int gridH = 186;
            int cardW = 192;
            int cardH = 54;
            int gap = 12;

            // Same card arithmetic as renderGrid. The second test ignores clicks on parts of a
            // card that are scrolled outside the visible 186 px band.
            for (int i = 0; i < list.size(); i++) {
                int col = i % COLS;
                int row = i / COLS;
                int x = panelX + 12 + col * (cardW + gap);
                int y = gridY + row * (cardH + gap) - scrollOffset;

                if (imx >= x && imx <= x + cardW && imy >= y && imy <= y + cardH) {
                    if (imy >= gridY && imy <= gridY + gridH) {
                        playClickSound();
                        LeagueEvent clicked = list.get(i);
                        // Auction cards open their auction house directly and never become the
                        // selected event.
                        if (AuctionEventProjection.isAuction(clicked)) {
                            AuctionManager.openHouse(
                                AuctionEventProjection.houseId(clicked));
                            return true;
                        }
                        // Switching events clears the fetched state, so the rebuild starts fresh
                        // registration, participant and, when needed, feedback fetches for the new
                        // event.
                        selectedEvent = clicked;
                        // Reset feedback, registration & participants state for this new event
                        myFeedback = null;
                        feedbackChecked = false;
                        myRegistration = null;
                        registrationChecked = false;
                        participants = null;
                        participantsChecked = false;
                        expandedParticipants.clear();
                        detailScrollOffset = 0;
                        detailScrollVelocity = 0;
                        this.method_25426();
                        return true;
                    }
                }
            }
        } else {
            // Clics dans la liste des inscrits
            if (showingRegistrations) {
                if (participants != null) {
                    int leftW = 270;
                    int listTop = panelY + 38;
                    int listBottom = listTop + 216;
                    int cy = listTop + 6 - detailScrollOffset;
                    boolean is2v2Click = cachedTournamentFormat != null && cachedTournamentFormat.toLowerCase().contains("2v2");
                    List<Object> clickEntries = buildDisplayEntries(is2v2Click);

                    for (Object entry : clickEntries) {
                        boolean insideList = imy >= listTop && imy <= listBottom;
                        if (entry instanceof TeamCard card) {
                            int cardH = teamCardHeight(card);

                            // Kick buttons inside a team card sit on the two player rows at cy +
                            // 18 and cy + 40, at panelX + 232 with width 34. That is the same spot
                            // renderPlayerRowInCard uses, with startX = panelX + 8 and width 270.
                            if (isOwnerOrAdmin() && insideList) {
                                JsonObject[] players = new JsonObject[]{ card.p1, card.p2 };
                                int headerH = 14;
                                int playerH = 20;
                                for (int pi = 0; pi < 2; pi++) {
                                    JsonObject p = players[pi];
                                    int rowY = cy + headerH + 4 + pi * (playerH + 2);
                                    int btnW = 34;
                                    int btnH = 14;
                                    int btnX = panelX + 8 + leftW - 12 - btnW;
                                    int btnY = rowY + (playerH - btnH) / 2;
                                    if (imx >= btnX && imx <= btnX + btnW && imy >= btnY && imy <= btnY + btnH) {
                                        // The first non-blank of player_uuid or uuid is sent; a
                                        // row with neither is not clickable.
                                        String targetUuid = firstNonEmpty(p, "player_uuid", "uuid");
                                        if (!targetUuid.isEmpty()) { playClickSound(); kickParticipant(targetUuid); return true; }
                                    }
                                }
                            }

                            // Copy buttons exist only in expanded cards. The first grid starts at
                            // cy + 64 and the second 53 px lower, with the button at panelX + 253,
                            // to the right of the 228 px slot grid.
                            if (insideList && bracketGenerated && expandedParticipants.contains(card.key())) {
                                int headerH = 14;
                                int gridY = cy + headerH + 4 + 44 + 2;
                                JsonObject[] gridPlayers = new JsonObject[]{ card.p1, card.p2 };
                                int[] gridIdxs = new int[]{ card.idx1, card.idx2 };
                                for (int gi = 0; gi < 2; gi++) {
                                    int gridTop = gridY + gi * (TEAM_GRID_H + 2);
                                    JsonArray rowTeam = participantTeam(gridPlayers[gi]);
                                    if (rowTeam == null) continue;
                                    int txMax = TEAM_SLOT_W * 3 + TEAM_SLOT_GAP * 2;
                                    int copyX = panelX + 8 + 14 + txMax + 3;
                                    int copyY = gridTop + 9;
                                    int copyH = 2 * TEAM_SLOT_H + TEAM_SLOT_GAP;
                                    if (imx >= copyX && imx < copyX + COPY_BTN_W && imy >= copyY && imy < copyY + copyH) {
                                        playClickSound();
                                        copyTeamToClipboard(gridPlayers[gi], gridIdxs[gi], rowTeam);
                                        return true;
                                    }
                                }
                            }

                            // Click toggle header
                            int headerH = 14;
                            // A click on the card header toggles its expanded state: if remove
                            // finds no entry, the key is added. clampScroll follows because the
                            // card height changes between 66 and 172.
                            if (bracketGenerated && insideList && imx >= panelX + 12 && imx <= panelX + 8 + leftW - 4 && imy >= cy && imy < cy + headerH + 4) {
                                playClickSound();
                                String key = card.key();
                                if (!expandedParticipants.remove(key)) expandedParticipants.add(key);
                                clampScroll(true);
                                return true;
                            }
                            cy += cardH;
                        } else {
                            // Individual (non-2v2 ou participant seul)
                            Object[] op = (Object[]) entry;
                            int idx = (Integer) op[0];
                            JsonObject p = (JsonObject) op[1];
                            int rowH = participantRowHeight(p, idx);
                            int btnW = 34;
                            int btnH = 16;
                            int btnX = panelX + 8 + leftW - 12 - btnW;
                            int btnY = cy + 8;
                            boolean insideList2 = imy >= listTop && imy <= listBottom;
                            // Individual kick button at cy + 8. Unlike the team card path, it
                            // consumes the click even when the row has no player_uuid.
                            if (isOwnerOrAdmin() && insideList2 && imx >= btnX && imx <= btnX + btnW && imy >= btnY && imy <= btnY + btnH) {
                                playClickSound();
                                String targetUuid = p.has("player_uuid") ? p.get("player_uuid").getAsString() : "";
                                if (!targetUuid.isEmpty()) kickParticipant(targetUuid);
                                return true;
                            }
                            JsonArray rowTeam = participantTeam(p);
                            // Copy test for an expanded single row. The grid begins right under
                            // the 32 px row, at cy + 34.
                            if (insideList2 && rowTeam != null && bracketGenerated && expandedParticipants.contains(participantKey(p, idx))) {
                                int gridTop = cy + 32 + 2;
                                int txMax = TEAM_SLOT_W * 3 + TEAM_SLOT_GAP * 2;
                                int copyX = panelX + 8 + 14 + txMax + 3;
                                int copyY = gridTop + 9;
                                int copyH = 2 * TEAM_SLOT_H + TEAM_SLOT_GAP;
                                if (imx >= copyX && imx < copyX + COPY_BTN_W && imy >= copyY && imy < copyY + copyH) {
                                    playClickSound();
                                    copyTeamToClipboard(p, idx, rowTeam);
                                    return true;
                                }
                            }
                            // Only the 32 px header of the row toggles expansion, and only when
                            // the row has a team and the bracket is generated.
                            if (insideList && imx >= panelX + 12 && imx <= panelX + 8 + leftW - 4 && imy >= cy && imy < cy + PARTICIPANT_ROW_H && participantTeam(p) != null && bracketGenerated) {
                                playClickSound();
                                String key = participantKey(p, idx);
                                if (!expandedParticipants.remove(key)) expandedParticipants.add(key);
                                clampScroll(true);
                                return true;
                            }
                            cy += rowH;
                        }
                    }
                }
            } else {
                // Clic sur les étoiles d'évaluation dans la box-in-box de droite
                boolean isCompletedFeedback = "COMPLETED".equalsIgnoreCase(selectedEvent.getStatus()) || "DONE".equalsIgnoreCase(selectedEvent.getStatus());
                boolean wasRegistered = (myRegistration != null);
                if (myFeedback == null && !loadingFeedback && wasRegistered && (selectedEvent.isEnded() || isCompletedFeedback)) {
                    int rx = panelX + 302;
                    int ry = panelY + 36;
                    int rWidth = 110;

                    int starX = rx + (rWidth - 60) / 2;
                    int starY = ry + 162 + rightColumnOffset;
                    for (int i = 1; i <= 5; i++) {
                        if (imx >= starX + (i - 1) * 12 && imx <= starX + (i - 1) * 12 + 10 && imy >= starY && imy <= starY + 10) {
                            playClickSound();
                            feedbackRating = i;
                            return true;
                        }
                    }
                }
            }
        }
        return super.method_25402(mx, my, button);
    }

    /**
     * Returns true, after clearing loading and rebuilding, when the reply belongs to an event that
     * is no longer selected; the caller then drops the reply.
     */
    private boolean dropStaleFeedback(String eventId) {
        if (selectedEvent != null && selectedEvent.getId().equals(eventId)) return false;
        this.loadingFeedback = false;
        this.method_25426();
        return true;
    }

    /**
     * A 200 answer whose body is "null" or empty means no rating yet. Every outcome for the event
     * still selected sets feedbackChecked, so init does not start another fetch for this event.
     */
    private void fetchMyFeedback() {
        if (selectedEvent == null) return;
        loadingFeedback = true;
        final String eventId = selectedEvent.getId();
        CompletableFuture.runAsync(() -> {
            try {
                String configUrl = VelneZaConfig.getResolvedLoupGarouBackendUrl();
                String baseUrl = configUrl.endsWith("/api/loupgarou") ? configUrl.replace("/api/loupgarou", "") : configUrl;
                if (baseUrl.endsWith("/")) baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
                
                String sessionKey = BackendSync.activeSessionKey;
                // Same dashless lower-case UUID format used by every backend call in this class.
                String playerUuid = this.field_22787.field_1724.method_5845().replace("-", "").toLowerCase();
                String url = baseUrl + "/api/events/" + eventId + "/feedback/my?player_uuid=" + playerUuid;
                
                HttpRequest request = VelneZaHttpRequests.newBuilder()
                    .uri(URI.create(url))
                    .header("X-Session-Key", sessionKey != null ? sessionKey : "")
                    .timeout(Duration.ofSeconds(5))
                    .GET()
                    .build();
                
                HttpResponse<String> response = SharedHttpClient.INSTANCE.send(request, HttpResponse.BodyHandlers.ofString());
                
                // A 200 answer with the literal body "null" or an empty body means no rating yet;
                // only other 200 bodies are parsed as the rating object.
                if (response.statusCode() == 200 && !response.body().equals("null") && !response.body().isEmpty()) {
                    JsonObject json = JsonParser.parseString(response.body()).getAsJsonObject();
                    this.field_22787.execute(() -> {
                        if (class_310.method_1551().field_1755 != this || dropStaleFeedback(eventId)) return;
                        this.myFeedback = json;
                        this.loadingFeedback = false;
                        this.feedbackChecked = true;
                        this.method_25426();
                    });
                } else {
                    this.field_22787.execute(() -> {
                        if (class_310.method_1551().field_1755 != this || dropStaleFeedback(eventId)) return;
                        this.myFeedback = null;
                        this.loadingFeedback = false;
                        this.feedbackChecked = true;
                        this.method_25426();
                    });
                }
            } catch (Exception e) {
                VelneZaDiagnostics.exception("Unhandled VelneZa exception", e);
                this.field_22787.execute(() -> {
                    if (class_310.method_1551().field_1755 != this || dropStaleFeedback(eventId)) return;
                    this.loadingFeedback = false;
                    this.feedbackChecked = true;
                });
            }
        }, HttpExecutor.INSTANCE);
    }

    /**
     * Posts the chosen star value and the trimmed comment. On 200 it confirms in chat and
     * re-fetches, so the form is replaced by the stored rating. Otherwise it shows the backend's
     * "error" text, or a generic message when the body has none, and rebuilds.
     */
    private void submitFeedback() {
        if (selectedEvent == null || feedbackCommentField == null) return;
        String comment = feedbackCommentField.method_1882().trim();
        
        loadingFeedback = true;
        CompletableFuture.runAsync(() -> {
            try {
                String configUrl = VelneZaConfig.getResolvedLoupGarouBackendUrl();
                String baseUrl = configUrl.endsWith("/api/loupgarou") ? configUrl.replace("/api/loupgarou", "") : configUrl;
                if (baseUrl.endsWith("/")) baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
                
                String sessionKey = BackendSync.activeSessionKey;
                String playerUuid = this.field_22787.field_1724.method_5845().replace("-", "").toLowerCase();
                String url = baseUrl + "/api/events/" + selectedEvent.getId() + "/feedback";
                
                JsonObject body = new JsonObject();
                body.addProperty("player_uuid", playerUuid);
                body.addProperty("rating", feedbackRating);
                body.addProperty("comment", comment);
                
                HttpRequest request = VelneZaHttpRequests.newBuilder()
                    .uri(URI.create(url))
                    .header("X-Session-Key", sessionKey != null ? sessionKey : "")
                    .header("Content-Type", "application/json")
                    .timeout(Duration.ofSeconds(5))
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                    .build();
                
                HttpResponse<String> response = SharedHttpClient.INSTANCE.send(request, HttpResponse.BodyHandlers.ofString());
                
                if (response.statusCode() == 200) {
                    this.field_22787.execute(() -> {
                        if (class_310.method_1551().field_1755 != this) return;
                        if (this.field_22787.field_1724 != null) {
                            this.field_22787.field_1724.method_7353(class_2561.method_43470(LanguageUtil.isEnglish() ? "§a✓ Your rating has been recorded." : "§a✓ Votre évaluation a été enregistrée."), false);
                        }
                        // The re-fetch sets loadingFeedback again and then fills myFeedback, which
                        // removes the form on the following rebuild.
                        fetchMyFeedback(); // Recharge pour afficher l'avis soumis
                    });
                } else {
                    String err = "Erreur de soumission";
                    try {
                        JsonObject obj = JsonParser.parseString(response.body()).getAsJsonObject();
                        if (obj.has("error")) err = obj.get("error").getAsString();
                    } catch (Exception ignored) {}
                    final String finalErr = err;
                    this.field_22787.execute(() -> {
                        if (class_310.method_1551().field_1755 != this) return;
                        if (this.field_22787.field_1724 != null) {
                            this.field_22787.field_1724.method_7353(class_2561.method_43470("§c✕ " + finalErr), false);
                        }
                        this.loadingFeedback = false;
                        this.method_25426();
                    });
                }
            } catch (Exception e) {
                VelneZaDiagnostics.exception("Unhandled VelneZa exception", e);
                this.field_22787.execute(() -> {
                    if (class_310.method_1551().field_1755 != this) return;
                    this.loadingFeedback = false;
                    this.method_25426();
                });
            }
        }, HttpExecutor.INSTANCE);
    }

    private void playClickSound() {
        if (this.field_22787 != null) {
            this.field_22787.method_1483().method_4873(class_1109.method_4758(ModSounds.BUTTON_CLICK, 1.0F));
        }
    }

    /**
     * Colours depend on state: selected tabs get a teal fill, border and left accent bar, hovered
     * ones a lighter fill and white text, others a faint fill and grey text. The label is centred
     * at 0.75 scale.
     */
    private void drawCategoryButton(class_332 ctx, int x, int y, int w, int h, String text, boolean selected, boolean hover, float alpha) {
        int bgColor = selected ? LeagueUI.applyAlpha(0x6600FFAA, alpha) : 
                      hover ? LeagueUI.applyAlpha(0x30FFFFFF, alpha) :
                      LeagueUI.applyAlpha(0x12FFFFFF, alpha);
        int borderColor = selected ? LeagueUI.applyAlpha(0xFF00DDAA, alpha) : 
                         LeagueUI.applyAlpha(0x35FFFFFF, alpha);
        int textColor = selected ? 0xFF00FFAA : 
                        hover ? 0xFFFFFFFF :
                        0xFFCCCCCC;

        ctx.method_25294(x, y, x + w, y + h, bgColor);
        ctx.method_49601(x, y, w, h, borderColor);

        if (selected) {
            ctx.method_25294(x, y + 2, x + 2, y + h - 2, LeagueUI.applyAlpha(0xFF00FFAA, alpha));
        }

        ctx.method_51448().method_22903();
        ctx.method_51448().method_22904(x + w / 2.0, y + h / 2.0 - 4, 0.0);
        ctx.method_51448().method_22905(0.75f, 0.75f, 1.0f);
        ctx.method_27534(this.field_22793, class_2561.method_43470(text), 0, 0, textColor);
        ctx.method_51448().method_22909();
    }

    // === FORWARDING DU CLAVIER POUR LE SEARCH BAR ===
    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (this.selectedEvent == null) {
            if (this.searchField != null && this.searchField.method_25404(keyCode, scanCode, modifiers)) return true;
        } else {
            if (this.feedbackCommentField != null && this.feedbackCommentField.method_25404(keyCode, scanCode, modifiers)) return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        if (this.selectedEvent == null) {
            if (this.searchField != null && this.searchField.method_25400(chr, modifiers)) return true;
        } else {
            if (this.feedbackCommentField != null && this.feedbackCommentField.method_25400(chr, modifiers)) return true;
        }
        return super.method_25400(chr, modifiers);
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    /**
     * Public wrapper over the Paris wall-clock formatting, used for the card dates.
     */
    public static String formatEventDate(String dateStr, boolean isEnglish) {
        return DisplayTimeZone.formatParisWallClock(dateStr, isEnglish);
    }

    // Helper pour le défilement du texte (Marquee)
    public static void drawScrollingText(class_332 ctx, class_327 renderer, String text, int x, int y, int width, int color, float alpha) {
        int textW = renderer.method_1727(text);
        if (textW <= width) {
            ctx.method_51433(renderer, text, x, y, LeagueUI.applyAlpha(color, alpha), false);
            return;
        }
        
        // Texte qui défile
        int maxScroll = textW - width;
        long time = System.currentTimeMillis();
        long cycleTime = 2000 + (long)(maxScroll * 30); // Temps total du cycle basé sur la longueur
        long progress = time % cycleTime;
        
        int scrollX = 0;
        if (progress < 1000) {
            scrollX = 0; // Pause de 1s au début
        } else if (progress < cycleTime - 1000) {
            float t = (float)(progress - 1000) / (float)(cycleTime - 2000);
            scrollX = (int)(t * maxScroll); // Défiler
        } else {
            scrollX = maxScroll; // Pause de 1s à la fin
        }
        
        // Scissor pour couper tout ce qui déborde de la zone
        ctx.method_44379(x, y - 2, x + width, y + renderer.field_2000 + 2);
        ctx.method_51433(renderer, text, x - scrollX, y, LeagueUI.applyAlpha(color, alpha), false);
        ctx.method_44380();
    }

    /**
     * Starts fast and slows near 1. The input is already clamped to 0..1 by the caller.
     */
    private static float easeOutCubic(float x) {
        return (float)(1 - Math.pow(1 - x, 3));
    }

    /** Owner of the selected event, or a player whose rank contains admin/mod/anim. */
    private boolean isOwnerOrAdmin() {
        if (selectedEvent == null || this.field_22787 == null || this.field_22787.field_1724 == null) return false;
        String playerUuid = this.field_22787.field_1724.method_5845().replace("-", "").toLowerCase();
        String ownerUuid = selectedEvent.getOwnerUuid().replace("-", "").toLowerCase();
        if (playerUuid.equals(ownerUuid)) return true;
        PhoneState phState = PhoneDataManager.getState();
        if (phState != null && phState.rankName != null) {
            String rank = phState.rankName.toLowerCase();
            if (rank.contains("admin") || rank.contains("mod") || rank.contains("anim")) return true;
        }
        return false;
    }

    /**
     * Whatever the callback passes, null included, is stored as the registration, and
     * registrationChecked stops method_25426 from fetching again for this event.
     */
    private void fetchMyRegistration() {
        if (selectedEvent == null || this.field_22787 == null || this.field_22787.field_1724 == null) return;
        loadingReg = true;
        final String eventId = selectedEvent.getId();
        final String playerUuid = this.field_22787.field_1724.method_5845().replace("-", "").toLowerCase();

        BackendSync.fetchMyRegistrationAsync(eventId, playerUuid, reg -> {
            this.field_22787.execute(() -> {
                if (class_310.method_1551().field_1755 != this || dropStaleRegistration(eventId)) return;
                myRegistration = reg;
                loadingReg = false;
                registrationChecked = true;
                this.method_25426();
            });
        });
    }

    /**
     * Returns the first field that is present, non-null and holds a non-blank string. Values that
     * are objects or arrays make getAsString throw and are skipped, and the result is "" when
     * nothing matches.
     */
    private static String firstNonEmpty(JsonObject obj, String... fields) {
        if (obj == null) return "";
        for (String f : fields) {
            if (obj.has(f) && !obj.get(f).isJsonNull()) {
                try {
                    String v = obj.get(f).getAsString();
                    if (v != null && !v.trim().isEmpty()) return v;
                } catch (Exception ignored) {}
            }
        }
        return "";
    }

    /**
     * On the main path the registrations are kept and bracketGenerated is set to true, whether or
     * not the public data arrives, with the format taken from it when possible. On the fallback
     * path both the list and the bracket flag come from the public data.
     */
    private void fetchParticipants() {
        if (selectedEvent == null || this.field_22787 == null || this.field_22787.field_1724 == null) return;
        loadingParticipants = true;
        final String eventId = selectedEvent.getId();
        final String playerUuid = this.field_22787.field_1724.method_5845().replace("-", "").toLowerCase();

        // 1) Inscriptions, complétées par les données publiques (format du tournoi)
        // 2) En cas d'échec : données publiques seules
        BackendSync.fetchEventRegistrationsAsync(eventId, playerUuid,
            arr -> {
                BackendSync.fetchEventPublicDataAsync(eventId,
                    data -> this.field_22787.execute(() -> {
                        if (class_310.method_1551().field_1755 != this || dropStaleParticipants(eventId)) return;
                        this.bracketGenerated = true;
                        this.cachedTournamentFormat = data.tournament != null ? firstNonEmpty(data.tournament, "format") : "";
                        this.participants = arr;
                        this.loadingParticipants = false;
                        this.participantsChecked = true;
                        this.method_25426();
                    }),
                    err -> this.field_22787.execute(() -> {
                        if (class_310.method_1551().field_1755 != this || dropStaleParticipants(eventId)) return;
                        this.bracketGenerated = true;
                        this.cachedTournamentFormat = "";
                        this.participants = arr;
                        this.loadingParticipants = false;
                        this.participantsChecked = true;
                        this.method_25426();
                    })
                );
            },
            primaryErr -> {
                // Repli : données publiques
                BackendSync.fetchEventPublicDataAsync(eventId,
                    data -> this.field_22787.execute(() -> {
                        if (class_310.method_1551().field_1755 != this || dropStaleParticipants(eventId)) return;
                        this.participants = data.registrations;
                        this.bracketGenerated = data.bracketGenerated;
                        if (data.tournament != null && data.tournament.has("format") && !data.tournament.get("format").isJsonNull()) {
                            this.cachedTournamentFormat = data.tournament.get("format").getAsString();
                        } else {
                            this.cachedTournamentFormat = "";
                        }
                        loadingParticipants = false;
                        participantsChecked = true;
                        this.method_25426();
                    }),
                    publicErr -> fallbackParticipantsFailed(eventId, primaryErr)
                );
            }
        );
    }

    /**
     * Both sources failed. The list is left as it was, loading is cleared and the load is marked
     * checked, so the screen does not retry on its own; opening the list again with
     * participantsChecked set does not refetch either.
     */
    private void fallbackParticipantsFailed(String eventId, String err) {
        if (this.field_22787 == null) return;
        this.field_22787.execute(() -> {
            if (class_310.method_1551().field_1755 != this || dropStaleParticipants(eventId)) return;
            loadingParticipants = false;
            participantsChecked = true;
        });
    }

    /**
     * Same stale-reply guard as dropStaleFeedback, applied to the registration flags.
     */
    private boolean dropStaleRegistration(String eventId) {
        if (selectedEvent != null && selectedEvent.getId().equals(eventId)) return false;
        this.loadingReg = false;
        this.method_25426();
        return true;
    }

    /**
     * Same stale-reply guard, applied to the participant flags.
     */
    private boolean dropStaleParticipants(String eventId) {
        if (selectedEvent != null && selectedEvent.getId().equals(eventId)) return false;
        this.loadingParticipants = false;
        this.method_25426();
        return true;
    }

    /**
     * Construit le tableau JSON de l'équipe Cobblemon du joueur pour
     * l'inscription (limit > 0 tronque l'équipe).
     */
    public static JsonArray buildPartyJsonForRegistration(class_1657 player, int limit) {
        List<PokeventCobblemonBridge.PartyPokemon> party =
            PokeventCobblemonBridge.getParty(player);
        return buildTeamArray(party, limit);
    }

    /**
     * Sérialise l'équipe active du joueur en tableau JSON prêt à être envoyé au backend
     * dans le champ `team_json`.
     */
    private String buildTeamJson(List<PokeventCobblemonBridge.PartyPokemon> party, int limit) {
        return buildTeamArray(party, limit).toString();
    }

    /** Tableau JSON d'une équipe. */
    private static JsonArray buildTeamArray(List<PokeventCobblemonBridge.PartyPokemon> party, int limit) {
        JsonArray teamArr = new JsonArray();
        int count = 0;
        for (PokeventCobblemonBridge.PartyPokemon p : party) {
            if (limit > 0 && count >= limit) break;
            count++;
            JsonObject pok = new JsonObject();
            pok.addProperty("uuid",            p.uuid != null ? p.uuid.toString() : "");
            pok.addProperty("species",         p.species     != null ? p.species     : "");
            if (p.speciesId != null && !p.speciesId.isEmpty()) {
                pok.addProperty("species_id", p.speciesId);
            }
            if (p.showdownId != null && !p.showdownId.isEmpty()) {
                pok.addProperty("showdown_id", p.showdownId);
            }
            if (p.formId != null && !p.formId.isEmpty()) {
                pok.addProperty("form_id", p.formId);
            }
            pok.addProperty("identity_version", p.identityVersion);
            pok.addProperty("level",           p.level);
            pok.addProperty("hp",              p.hp);
            pok.addProperty("max_hp",          p.maxHp);
            pok.addProperty("shiny",           p.shiny);
            // Types
            if (p.types != null) {
                JsonArray typesArr = new JsonArray();
                for (String t : p.types) typesArr.add(t);
                pok.add("types", typesArr);
            }
            // Objet tenu — affiché discrètement dans le panneau Inscrits.
            if (p.heldItemId != null && !p.heldItemId.isEmpty()) {
                pok.addProperty("held_item", p.heldItemId);
                pok.addProperty("held_item_name", p.heldItemName != null ? p.heldItemName : "");
            }
            // Champs facultatifs, ajoutés seulement s'ils sont renseignés.
            if (p.nickname != null && !p.nickname.isEmpty()) {
                pok.addProperty("nickname", p.nickname);
            }
            if (p.ability != null && !p.ability.isEmpty()) {
                pok.addProperty("ability", p.ability);
            }
            if (p.nature != null && !p.nature.isEmpty()) {
                pok.addProperty("nature", p.nature);
            }
            if (p.originalNature != null && !p.originalNature.isEmpty()) {
                pok.addProperty("original_nature", p.originalNature);
            }
            if (p.teraType != null && !p.teraType.isEmpty()) {
                pok.addProperty("tera_type", p.teraType);
            }
            JsonArray movesArr = new JsonArray();
            if (p.moves != null) {
                for (String m : p.moves) movesArr.add(m);
            }
            pok.add("moves", movesArr);
            pok.add("ivs", statsToJson(p.ivs));
            pok.add("evs", statsToJson(p.evs));
            JsonObject stats = new JsonObject();
            stats.addProperty("attack",          p.attack);
            stats.addProperty("defense",         p.defense);
            stats.addProperty("special_attack",  p.specialAttack);
            stats.addProperty("special_defense", p.specialDefense);
            stats.addProperty("speed",           p.speed);
            pok.add("stats", stats);
            teamArr.add(pok);
        }
        return teamArr;
    }

    /** Convertit une map de stats (ivs/evs) en objet JSON ; objet vide si la map est null. */
    private static JsonObject statsToJson(Map<String, Integer> stats) {
        JsonObject obj = new JsonObject();
        if (stats != null) {
            for (Map.Entry<String, Integer> e : stats.entrySet()) {
                obj.addProperty(e.getKey(), e.getValue());
            }
        }
        return obj;
    }

    /** Phrase d'état d'équipe pour le chat, basée sur les données Cobblemon capturées. */
    private String describeTeam(List<PokeventCobblemonBridge.PartyPokemon> party, int limit) {
        int shown = (limit > 0) ? Math.min(limit, party.size()) : party.size();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < shown; i++) {
            if (i > 0) sb.append("§7, §f");
            PokeventCobblemonBridge.PartyPokemon p = party.get(i);
            sb.append(p.species != null ? p.species : "?")
              .append(" §7N.").append(p.level);
            if (p.heldItemName != null && !p.heldItemName.isEmpty()) {
                sb.append(" §8(").append(p.heldItemName).append(")");
            }
            sb.append("§f");
        }
        return sb.toString();
    }

    /**
     * Checks run in this order: banned species, then minimum party size, then building the JSON,
     * and each refusal clears loadingReg and rebuilds. Only after they pass is the registration
     * sent, and success re-fetches the registration so the button flips to Withdraw.
     */
    private void registerEvent() {
        if (selectedEvent == null || this.field_22787 == null || this.field_22787.field_1724 == null) return;
        loadingReg = true;

        // 1) Auto-soumission de l'équipe active depuis Cobblemon : s'il a une party,
        //    elle part avec l'inscription. Si une équipe est obligatoire et la party est vide, on bloque.
        String teamJson = null;
        List<PokeventCobblemonBridge.PartyPokemon> party = PokeventCobblemonBridge.getParty(this.field_22787.field_1724);
        // A team is mandatory for requireTeam, a positive team size or any tournament. Without one
        // of these, an empty party still registers with a null team.
        boolean teamMandatory = selectedEvent.requireTeam() || selectedEvent.getTeamSize() > 0 || selectedEvent.isTournamentEvent();
        if (party != null && !party.isEmpty()) {
            // Protection Dex Nationale
            if (selectedEvent.requireNationalDex()) {
                // The blacklist is comma-separated, trimmed and lower-cased, and compared by exact
                // species name, so " Mewtwo, Lugia" blocks "mewtwo" and "LUGIA" but not
                // "mewtwo-x".
                String blacklist = selectedEvent.getNationalDexBlacklist();
                if (blacklist != null && !blacklist.trim().isEmpty()) {
                    List<String> bannedList = new ArrayList<>();
                    for (String b : blacklist.split(",")) {
                        bannedList.add(b.trim().toLowerCase());
                    }
                    for (PokeventCobblemonBridge.PartyPokemon p : party) {
                        if (p.species != null && bannedList.contains(p.species.toLowerCase())) {
                            if (this.field_22787.field_1724 != null) {
                                String msg = LanguageUtil.isEnglish()
                                    ? "§c✕ Registration refused: the Pokémon " + p.species + " is banned (National Dex)."
                                    : "§c✕ Inscription refusée : le Pokémon " + p.species + " est interdit (National Dex).";
                                this.field_22787.field_1724.method_7353(class_2561.method_43470(msg), false);
                            }
                            loadingReg = false;
                            this.method_25426();
                            return;
                        }
                    }
                }
            }

            // Taille d'équipe minimale requise par l'événement : l'inscription est bloquée
            // si la party active en contient moins.
            int required = selectedEvent.getTeamSize();
            // Sizes of 1 or less never block, because the party is already non-empty. With size 4,
            // a party of 3 is refused, while a party of 6 sends only its first 4, since the same
            // number is passed as the limit.
            if (required > 1 && party.size() < required) {
                if (this.field_22787.field_1724 != null) {
                    String msg = LanguageUtil.isEnglish()
                        ? "§c✕ This event requires §e" + required + " Pokémon§c in your active party. You have §e" + party.size() + "§c."
                        : "§c✕ Cet événement demande §e" + required + " Pokémon§c dans votre équipe active. Vous en avez §e" + party.size() + "§c.";
                    this.field_22787.field_1724.method_7353(class_2561.method_43470(msg), false);
                }
                loadingReg = false;
                this.method_25426();
                return;
            }
            teamJson = buildTeamJson(party, required);
            if (this.field_22787.field_1724 != null) {
                this.field_22787.field_1724.method_7353(class_2561.method_43470(
                    (LanguageUtil.isEnglish() ? "§a✓ Party registered automatically: §f" : "§a✓ Équipe enregistrée automatiquement : §f") + describeTeam(party, required)), false);
            }
        } else if (teamMandatory) {
            if (this.field_22787.field_1724 != null) {
                this.field_22787.field_1724.method_7353(class_2561.method_43470(
                    LanguageUtil.isEnglish()
                        ? "§c✕ Your Cobblemon party is empty. You need at least 1 Pokémon on you to register."
                        : "§c✕ Votre équipe Cobblemon est vide. Vous devez avoir au moins 1 Pokémon sur vous pour vous inscrire."), false);
            }
            loadingReg = false;
            this.method_25426();
            return;
        }
        // else : pas d'équipe requise ET party vide → on envoie quand même sans équipe.

        final String eventId = selectedEvent.getId();
        final String playerUuid = this.field_22787.field_1724.method_5845().replace("-", "").toLowerCase();

        BackendSync.registerToEventAsync(eventId, playerUuid, teamJson, () -> {
            this.field_22787.execute(() -> {
                if (class_310.method_1551().field_1755 != this || dropStaleRegistration(eventId)) return;
                if (this.field_22787.field_1724 != null) {
                    this.field_22787.field_1724.method_7353(class_2561.method_43470(LanguageUtil.isEnglish() ? "§a✓ You are successfully registered for the event!" : "§a✓ Vous êtes inscrit avec succès à l'événement !"), false);
                }
                registrationChecked = false;
                fetchMyRegistration();
            });
        }, err -> {
            this.field_22787.execute(() -> {
                if (class_310.method_1551().field_1755 != this || dropStaleRegistration(eventId)) return;
                if (this.field_22787.field_1724 != null) {
                    this.field_22787.field_1724.method_7353(
                        class_2561.method_43470((LanguageUtil.isEnglish() ? "§c✕ Error: " : "§c✕ Erreur: ") + err), false);
                }
                loadingReg = false;
                this.method_25426();
            });
        });
    }

    /**
     * First step of tournament entry: registers without a team. The roster is sent later through
     * submitTournamentRoster once the refreshed registration shows the roster button.
     */
    private void preRegisterTournament() {
        if (selectedEvent == null || this.field_22787 == null || this.field_22787.field_1724 == null) return;
        loadingReg = true;
        final String eventId = selectedEvent.getId();
        final String playerUuid = this.field_22787.field_1724.method_5845().replace("-", "").toLowerCase();
        BackendSync.registerToEventAsync(eventId, playerUuid, null, () -> this.field_22787.execute(() -> {
            if (class_310.method_1551().field_1755 != this || dropStaleRegistration(eventId)) return;
            if (this.field_22787.field_1724 != null) {
                this.field_22787.field_1724.method_7353(class_2561.method_43470(LanguageUtil.isEnglish()
                    ? "§a✓ Tournament pre-registration confirmed. Now register your active Pokémon party."
                    : "§a✓ Préinscription au tournoi confirmée. Enregistrez maintenant votre équipe Pokémon active."), false);
            }
            registrationChecked = false;
            fetchMyRegistration();
        }), err -> this.field_22787.execute(() -> {
            if (class_310.method_1551().field_1755 != this) return;
            if (this.field_22787.field_1724 != null) {
                this.field_22787.field_1724.method_7353(class_2561.method_43470((LanguageUtil.isEnglish() ? "§c✕ Error: " : "§c✕ Erreur : ") + err), false);
            }
            loadingReg = false;
            this.method_25426();
        }));
    }

    /**
     * Sends the Cobblemon active party as the tournament roster. An empty party
     * is refused.
     */
    private void submitTournamentRoster() {
        if (selectedEvent == null || this.field_22787 == null || this.field_22787.field_1724 == null) return;
        List<PokeventCobblemonBridge.PartyPokemon> party = PokeventCobblemonBridge.getParty(this.field_22787.field_1724);
        if (party == null || party.isEmpty()) {
            this.field_22787.field_1724.method_7353(class_2561.method_43470(LanguageUtil.isEnglish()
                ? "§c✕ Your active Cobblemon party is empty."
                : "§c✕ Votre équipe Cobblemon active est vide."), false);
            return;
        }
        loadingReg = true;
        final String eventId = selectedEvent.getId();
        final String playerUuid = this.field_22787.field_1724.method_5845().replace("-", "").toLowerCase();
        int rosterLimit = 0;
        String teamJson = buildTeamJson(party, rosterLimit);
        BackendSync.submitTournamentRosterAsync(eventId, playerUuid, teamJson, () -> this.field_22787.execute(() -> {
            if (class_310.method_1551().field_1755 != this || dropStaleRegistration(eventId)) return;
            if (this.field_22787.field_1724 != null) {
                this.field_22787.field_1724.method_7353(class_2561.method_43470((LanguageUtil.isEnglish()
                    ? "§a✓ Tournament party registered: §f" : "§a✓ Équipe du tournoi enregistrée : §f")
                    + describeTeam(party, rosterLimit)), false);
            }
            registrationChecked = false;
            fetchMyRegistration();
        }), err -> this.field_22787.execute(() -> {
            if (class_310.method_1551().field_1755 != this) return;
            if (this.field_22787.field_1724 != null) {
                this.field_22787.field_1724.method_7353(class_2561.method_43470((LanguageUtil.isEnglish() ? "§c✕ Error: " : "§c✕ Erreur : ") + err), false);
            }
            loadingReg = false;
            this.method_25426();
        }));
    }

    /**
     * Success re-fetches the registration, which becomes null and brings back the Register or
     * Pre-register button.
     */
    private void unregisterEvent() {
        if (selectedEvent == null || this.field_22787 == null || this.field_22787.field_1724 == null) return;
        loadingReg = true;
        final String eventId = selectedEvent.getId();
        final String playerUuid = this.field_22787.field_1724.method_5845().replace("-", "").toLowerCase();

        BackendSync.unregisterFromEventAsync(eventId, playerUuid, () -> {
            this.field_22787.execute(() -> {
                if (class_310.method_1551().field_1755 != this || dropStaleRegistration(eventId)) return;
                if (this.field_22787.field_1724 != null) {
                    this.field_22787.field_1724.method_7353(class_2561.method_43470(LanguageUtil.isEnglish() ? "§a✓ You have withdrawn from the event." : "§a✓ Vous vous êtes désinscrit de l'événement."), false);
                }
                registrationChecked = false;
                fetchMyRegistration();
            });
        }, err -> {
            this.field_22787.execute(() -> {
                if (class_310.method_1551().field_1755 != this || dropStaleRegistration(eventId)) return;
                if (this.field_22787.field_1724 != null) {
                    this.field_22787.field_1724.method_7353(
                        class_2561.method_43470((LanguageUtil.isEnglish() ? "§c✕ Error: " : "§c✕ Erreur: ") + err), false);
                }
                loadingReg = false;
                this.method_25426();
            });
        });
    }

    /**
     * Setting loadingParticipants makes the registrations pane show its loading text until the
     * list is reloaded. Success clears participantsChecked and fetches again.
     */
    private void kickParticipant(String targetUuid) {
        if (selectedEvent == null || this.field_22787 == null || this.field_22787.field_1724 == null) return;
        loadingParticipants = true;
        final String eventId = selectedEvent.getId();
        final String playerUuid = this.field_22787.field_1724.method_5845().replace("-", "").toLowerCase();

        BackendSync.kickEventParticipantAsync(eventId, playerUuid, targetUuid, () -> {
            this.field_22787.execute(() -> {
                if (class_310.method_1551().field_1755 != this || dropStaleParticipants(eventId)) return;
                if (this.field_22787.field_1724 != null) {
                    this.field_22787.field_1724.method_7353(class_2561.method_43470(LanguageUtil.isEnglish() ? "§a✓ Participant removed from the event." : "§a✓ Participant exclu de l'événement."), false);
                }
                participantsChecked = false;
                fetchParticipants(); // Refresh list
            });
        }, err -> {
            this.field_22787.execute(() -> {
                if (class_310.method_1551().field_1755 != this || dropStaleParticipants(eventId)) return;
                if (this.field_22787.field_1724 != null) {
                    this.field_22787.field_1724.method_7353(
                        class_2561.method_43470((LanguageUtil.isEnglish() ? "§c✕ Error: " : "§c✕ Erreur: ") + err), false);
                }
                loadingParticipants = false;
                this.method_25426();
            });
        });
    }

    // ─── Équipe d'un participant (visualisation lecture seule) ─────────────────

    /** L'équipe sérialisée d'une ligne (`team_json`), ou null si absente ou vide. */
    private JsonArray participantTeam(JsonObject p) {
        if (p == null || !p.has("team_json") || p.get("team_json").isJsonNull()) return null;
        try {
            JsonElement el = p.get("team_json");
            if (el.isJsonArray()) {
                JsonArray arr = el.getAsJsonArray();
                return arr.size() > 0 ? arr : null;
            }
            if (!el.isJsonPrimitive()) return null;
            String raw = el.getAsString();
            if (raw == null || raw.trim().isEmpty() || "null".equals(raw.trim())) return null;
            JsonElement parsed = JsonParser.parseString(raw);
            if (!parsed.isJsonArray()) return null;
            JsonArray arr = parsed.getAsJsonArray();
            return arr.size() > 0 ? arr : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * An explicit team_registered flag wins even when it is false and a team is present. Without
     * the flag, the presence of a non-empty team decides.
     */
    private boolean participantHasRegisteredTeam(JsonObject p) {
        if (p == null) return false;
        try {
            if (p.has("team_registered") && !p.get("team_registered").isJsonNull()) {
                return p.get("team_registered").getAsBoolean();
            }
        } catch (Exception ignored) {}
        return participantTeam(p) != null;
    }

    /** Reconstruit un {@link PokemonTeamView.Mon} depuis une entrée JSON d'équipe. */
    private PokemonTeamView.Mon monFromJson(JsonObject pok) {
        PokemonTeamView.Mon mon = new PokemonTeamView.Mon();
        if (pok == null) return mon;
        mon.species  = pok.has("species") && !pok.get("species").isJsonNull() ? pok.get("species").getAsString() : "";
        mon.level    = pok.has("level") ? safeInt(pok, "level", 1) : 1;
        mon.shiny    = pok.has("shiny") && !pok.get("shiny").isJsonNull() && pok.get("shiny").getAsBoolean();
        mon.hp       = pok.has("hp") ? safeInt(pok, "hp", 1) : 1;
        mon.maxHp    = safeInt(pok, "max_hp", 0);
        mon.statsKnown = pok.has("stats") && pok.get("stats").isJsonObject();
        if (mon.statsKnown) {
            JsonObject st = pok.getAsJsonObject("stats");
            mon.attack         = safeInt(st, "attack", 0);
            mon.defense        = safeInt(st, "defense", 0);
            mon.specialAttack  = safeInt(st, "special_attack", 0);
            mon.specialDefense = safeInt(st, "special_defense", 0);
            mon.speed          = safeInt(st, "speed", 0);
        }
        // IV/EV : connus seulement s'ils sont présents dans l'entrée.
        mon.ivs = statMap(pok, "ivs");
        mon.evs = statMap(pok, "evs");
        mon.ivsKnown = !mon.ivs.isEmpty();
        mon.evsKnown = !mon.evs.isEmpty();
        if (pok.has("held_item") && !pok.get("held_item").isJsonNull()) {
            mon.heldItemId = pok.get("held_item").getAsString();
        }
        if (pok.has("held_item_name") && !pok.get("held_item_name").isJsonNull()) {
            mon.heldItemName = pok.get("held_item_name").getAsString();
        }
        // With no held item display name, the item id is shown instead.
        if (mon.heldItemName.isEmpty() && !mon.heldItemId.isEmpty()) mon.heldItemName = mon.heldItemId;
        mon.nickname = pok.has("nickname") && !pok.get("nickname").isJsonNull() ? pok.get("nickname").getAsString() : "";
        mon.ability = pok.has("ability") && !pok.get("ability").isJsonNull() ? pok.get("ability").getAsString() : "";
        mon.nature  = pok.has("nature")  && !pok.get("nature").isJsonNull()  ? pok.get("nature").getAsString()  : "";
        mon.teraType = pok.has("tera_type") && !pok.get("tera_type").isJsonNull() ? pok.get("tera_type").getAsString() : "";
        if (pok.has("moves") && pok.get("moves").isJsonArray()) {
            for (JsonElement m : pok.getAsJsonArray("moves")) {
                try {
                    String name = m.getAsString();
                    if (name != null && !name.isEmpty()) mon.moves.add(name);
                } catch (Exception ignored) {}
            }
        }
        return mon;
    }

    /**
     * Returns the fallback for a null object, an absent field, JSON null or any value getAsInt
     * rejects.
     */
    private static int safeInt(JsonObject obj, String field, int fallback) {
        if (obj == null || !obj.has(field) || obj.get(field).isJsonNull()) return fallback;
        try { return obj.get(field).getAsInt(); } catch (Exception e) { return fallback; }
    }

    /** Lit une map de stats (ivs/evs) dans un objet Pokémon ; vide si absente. */
    private static Map<String, Integer> statMap(JsonObject pok, String field) {
        Map<String, Integer> map = new HashMap<>();
        if (pok == null || !pok.has(field) || !pok.get(field).isJsonObject()) return map;
        JsonObject obj = pok.getAsJsonObject(field);
        for (String key : obj.keySet()) {
            try { map.put(key, obj.get(key).getAsInt()); } catch (Exception ignored) {}
        }
        return map;
    }

    /** Copie l'équipe dans le presse-papier (format Showdown). */
    private void copyTeamToClipboard(JsonObject p, int index, JsonArray team) {
        List<PokemonTeamView.Mon> mons = new ArrayList<>();
        for (JsonElement el : team) {
            if (el.isJsonObject()) mons.add(monFromJson(el.getAsJsonObject()));
        }
        String paste = PokemonTeamView.toShowdown(mons);
        if (paste.isEmpty()) return;
        if (this.field_22787 != null && this.field_22787.field_1774 != null) {
            this.field_22787.field_1774.method_1455(paste);
        }
        copiedFeedbackKey = participantKey(p, index);
        copiedFeedbackAt = System.currentTimeMillis();
        if (this.field_22787 != null && this.field_22787.field_1724 != null) {
            boolean isEn = LanguageUtil.isEnglish();
            String who = firstNonEmpty(p, "username", "player_name", "name");
            this.field_22787.field_1724.method_7353(
                class_2561.method_43470(isEn
                    ? "§a✓ Party of §f" + who + " §acopied to the clipboard (Showdown format)."
                    : "§a✓ Équipe de §f" + who + " §acopiée dans le presse-papier (format Showdown)."),
                false);
        }
    }

    /** Clé stable d'un participant (UUID, sinon pseudo, sinon position). */
    private String participantKey(JsonObject p, int index) {
        String uuid = firstNonEmpty(p, "player_uuid", "uuid");
        if (!uuid.isEmpty()) return uuid.toLowerCase();
        String name = firstNonEmpty(p, "username", "player_name", "name");
        return name.isEmpty() ? "#" + index : "name:" + name.toLowerCase();
    }

    /** Hauteur rendue de la ligne d'un participant dans le panneau Inscrits (espacement compris). */
    private int participantRowHeight(JsonObject p, int index) {
        int h = PARTICIPANT_ROW_H + PARTICIPANT_ROW_GAP;
        if (expandedParticipants.contains(participantKey(p, index)) && participantTeam(p) != null) {
            h += TEAM_GRID_H;
        }
        return h;
    }

    /**
     * Rendu du panneau Inscrits AVEC visualisation d'équipe (lecture seule).
     * Même parcours Y que {@link #getMaxScroll} (détail) pour que le scroll reste juste.
     */
    private void renderRegistrations(class_332 ctx, int mx, int my, int startX, int startY, int width, int height, float alpha) {
        int curY = startY + 6 - detailScrollOffset;

        if (loadingParticipants) {
            ctx.method_25300(this.field_22793, LanguageUtil.isEnglish() ? "Loading registrations..." : "Chargement des inscriptions...", startX + width / 2, startY + height / 2, 0xFFAAAAAA);
            return;
        }

        if (participants == null || participants.size() == 0) {
            ctx.method_25300(this.field_22793, LanguageUtil.isEnglish() ? "No registrations yet." : "Aucun inscrit pour le moment.", startX + width / 2, startY + height / 2, 0xFF94A3B8);
            return;
        }

        boolean isEn = LanguageUtil.isEnglish();

        boolean is2v2 = cachedTournamentFormat != null && cachedTournamentFormat.toLowerCase().contains("2v2");
        List<Object> displayEntries = buildDisplayEntries(is2v2);

        int cy = curY;
        for (Object entry : displayEntries) {
            if (entry instanceof TeamCard card) {
                cy = renderTeamCard(ctx, mx, my, startX, startY, width, height, alpha, isEn, cy, card);
            } else {
                Object[] op = (Object[]) entry;
                int idx = (Integer) op[0];
                JsonObject p = (JsonObject) op[1];
                cy = renderParticipantRow(ctx, mx, my, startX, startY, width, height, alpha, isEn, cy, idx, p);
            }
        }
    }

    /**
     * Construit la liste d'entrées d'affichage du panneau Inscrits.
     *   • `!is2v2` : une entrée = le participant lui-même (`{idx, p}`).
     *   • `is2v2`  : regroupement par `team_id` — une paire d'inscrits partageant
     *                le même team_id est rendue comme une seule entrée agrégée
     *                {@link TeamCard}. Les participants seuls d'une équipe (ou solo)
     *                restent des entrées `{idx, p}`.
     *
     * L'ordre d'apparition dans la liste source est conservé (la 1ère rencontre
     * d'un team_id déclenche la création de la TeamCard). Les indices source sont
     * préservés pour l'accès au parcours `participants` global.
     */
    private List<Object> buildDisplayEntries(boolean is2v2) {
        List<Object> result = new ArrayList<>();
        if (participants == null) return result;
        if (!is2v2) {
            for (int i = 0; i < participants.size(); i++) {
                result.add(new Object[]{ i, participants.get(i).getAsJsonObject() });
            }
            return result;
        }
        // Pré-construction d'un index team_id → liste d'indices source
        LinkedHashMap<String, List<int[]>> byTeam = new LinkedHashMap<>();
        for (int i = 0; i < participants.size(); i++) {
            JsonObject p = participants.get(i).getAsJsonObject();
            String tid = (p.has("team_id") && !p.get("team_id").isJsonNull()) ? p.get("team_id").getAsString() : null;
            if (tid == null || tid.isEmpty()) continue;
            byTeam.computeIfAbsent(tid, k -> new ArrayList<>()).add(new int[]{i});
        }
        Set<Integer> consumedIndices = new HashSet<>();
        for (int i = 0; i < participants.size(); i++) {
            if (consumedIndices.contains(i)) continue;
            JsonObject p = participants.get(i).getAsJsonObject();
            String tid = (p.has("team_id") && !p.get("team_id").isJsonNull()) ? p.get("team_id").getAsString() : null;
            if (tid == null || tid.isEmpty()) {
                result.add(new Object[]{ i, p });
                continue;
            }
            List<int[]> members = byTeam.get(tid);
            if (members == null || members.size() < 2 || members.get(0)[0] != i) {
                // Incomplet ou pas aligné sur la position du 1er membre rencontré
                // — affichage individuel pour ne pas perdre l'info.
                result.add(new Object[]{ i, p });
                continue;
            }
            int i1 = members.get(0)[0];
            int i2 = members.get(1)[0];
            consumedIndices.add(i1);
            consumedIndices.add(i2);
            JsonObject p1 = participants.get(i1).getAsJsonObject();
            JsonObject p2 = participants.get(i2).getAsJsonObject();
            String teamName = (p1.has("team_name") && !p1.get("team_name").isJsonNull())
                    ? p1.get("team_name").getAsString() : "Team";
            result.add(new TeamCard(tid, teamName, i1, p1, i2, p2));
        }
        return result;
    }

    /**
     * 66 px for a collapsed card and 172 px when expanded after bracket generation. The 106 px
     * extra covers the two 51 px grids with their gaps below the player rows.
     */
    private int teamCardHeight(TeamCard card) {
        int h = 62;
        if (expandedParticipants.contains(card.key()) && bracketGenerated) {
            h += 106;
        }
        return h + 4;
    }

    /**
     * The height comes from teamCardHeight, so skipped and drawn cards advance Y by the same
     * amount that method_25402 and getMaxScroll expect.
     */
    private int renderTeamCard(class_332 ctx, int mx, int my, int startX, int startY, int width, int height, float alpha, boolean isEn, int cy, TeamCard card) {
        int cardH = teamCardHeight(card);
        if (cy + cardH < startY || cy > startY + height) { return cy + cardH; }

        boolean cardHover = mx >= startX + 4 && mx <= startX + width - 4 && my >= cy && my < cy + cardH && my >= startY && my <= startY + height;
        LeagueUI.card(ctx, startX + 4, cy, width - 8, cardH - 4, cardHover, alpha);

        // Accent bar
        ctx.method_25294(startX + 6, cy + 2, startX + 8, cy + cardH - 4 - 2, LeagueUI.applyAlpha(0xFFF59E0B, alpha));

        // ─── En-tête équipe ──────────────────────────────────────────────────
        int headerH = 14;
        ctx.method_25294(startX + 8, cy + 1, startX + width - 8, cy + headerH + 2, LeagueUI.applyAlpha(0xFF1A2540, alpha * 0.85f));
        String headerLabel = "§6⚔ " + card.teamName;
        ctx.method_51433(this.field_22793, headerLabel, startX + 14, cy + 4, 0xFFFFD700, false);
        // Indicateur de dépliage du grid (si bracket généré)
        boolean expanded = expandedParticipants.contains(card.key()) && bracketGenerated;
        String teamSubtitle;
        if (!bracketGenerated) {
            teamSubtitle = isEn ? "§7Teams visible after bracket generation" : "§7Équipes visibles après génération du bracket";
        } else {
            teamSubtitle = expanded
                ? (isEn ? "§b▾ Click to collapse teams" : "§b▾ Cliquer pour replier les équipes")
                : (isEn ? "§b▸ Click to view teams" : "§b▸ Cliquer pour voir les équipes");
        }
        {
            ctx.method_51448().method_22903();
            ctx.method_51448().method_46416(startX + 80, cy + 5, 0.0F);
            ctx.method_51448().method_22905(0.75f, 0.75f, 1.0f);
            ctx.method_51433(this.field_22793, "§7" + teamSubtitle, 0, 0, 0xFF94A3B8, false);
            ctx.method_51448().method_22909();
        }

        // ─── 2 lignes joueur ─────────────────────────────────────────────────
        int playerRowsTop = cy + headerH + 4;
        // The two player rows sit at card top + 18 and + 40, which are the offsets the kick hit
        // test rebuilds.
        int[] playerRows = { playerRowsTop, playerRowsTop + TEAM_PLAYER_ROW_H + 2 };
        JsonObject[] players = { card.p1, card.p2 };
        int[] playerIndices = { card.idx1, card.idx2 };
        for (int pi = 0; pi < 2; pi++) {
            renderPlayerRowInCard(ctx, mx, my, startX, startY, width, height, alpha, isEn, playerRows[pi], playerIndices[pi], players[pi]);
        }

        // Zone de l'en-tête (le basculement est géré au clic)
        if (bracketGenerated) {
            boolean clickHeader = mx >= startX + 4 && mx <= startX + width - 4 && my >= cy && my < cy + headerH + 4 && my >= startY && my <= startY + height;
        }

        // ─── Grilles d'équipe (si la carte est dépliée) ──────────────────────
        if (expanded) {
            // The grids start at playerRowsTop + 46, right under the two 20 px rows and their 2 px
            // gaps, matching the copy-button hit test in method_25402.
            int gridY = playerRowsTop + 44 + 2;
            renderTeamGrid(ctx, mx, my, startX, startY, width, height, alpha, isEn, gridY, card.idx1, card.p1);
            renderTeamGrid(ctx, mx, my, startX, startY, width, height, alpha, isEn, gridY + TEAM_GRID_H + 2, card.idx2, card.p2);
        }

        return cy + cardH;
    }

    /**
     * The head is drawn from the 64 × 64 skin twice: the face at UV 8,8, then the overlay layer at
     * 40,8. When no texture is available for the URL, a plain grey square is drawn instead.
     */
    private void renderPlayerRowInCard(class_332 ctx, int mx, int my, int startX, int startY, int width, int height, float alpha, boolean isEn, int rowY, int participantIndex, JsonObject p) {
        String username = firstNonEmpty(p, "username", "player_name", "name");
        if (username.isEmpty()) username = isEn ? "Unknown" : "Inconnu";
        String pUuid = firstNonEmpty(p, "player_uuid", "uuid");
        String skinUrl = firstNonEmpty(p, "skin_url");
        if (skinUrl.isEmpty() && !pUuid.isEmpty()) skinUrl = "https://mc-heads.net/skin/" + pUuid;
        // A missing status counts as validated; only "waiting" adds the orange prefix.
        String status = p.has("status") ? p.get("status").getAsString() : "validated";
        boolean isWaiting = "waiting".equalsIgnoreCase(status);

        int headSize = 10;
        int headX = startX + 16;
        int headY = rowY + (TEAM_PLAYER_ROW_H - headSize) / 2;
        class_2960 skinId = skinUrl.isEmpty() ? null : NpcSkinLoader.getOrDefault(skinUrl, null);
        if (skinId != null) {
            ctx.method_25293(skinId, headX, headY, headSize, headSize, 8f, 8f, 8, 8, 64, 64);
            ctx.method_25293(skinId, headX, headY, headSize, headSize, 40f, 8f, 8, 8, 64, 64);
        } else {
            ctx.method_25294(headX, headY, headX + headSize, headY + headSize, 0xFF334155);
        }

        String prefix = isWaiting ? (isEn ? "§6[Wait] " : "§6[Att.] ") : "§f";
        ctx.method_51433(this.field_22793, prefix + username, headX + headSize + 4, rowY + 6, 0xFFCCCCCC, false);

        if (isOwnerOrAdmin()) {
            int btnW = 34; int btnH = 14;
            int btnX = startX + width - 12 - btnW;
            int btnY = rowY + (TEAM_PLAYER_ROW_H - btnH) / 2;
            boolean hoverKick = mx >= btnX && mx <= btnX + btnW && my >= btnY && my <= btnY + btnH && my >= startY && my <= startY + height;
            ModernRenderer.drawRoundedRect(ctx, btnX, btnY, btnW, btnH, 4, hoverKick ? 0xFFFF3B3B : 0xFF991B1B);
            ctx.method_25300(this.field_22793, isEn ? "Kick" : "Excl.", btnX + btnW / 2, btnY + 3, 0xFFFFFFFF);
        }
    }

    /**
     * Slots form a 3 × 2 grid at a 77 px column and 23 px row pitch, so slot k = 4 is column 1,
     * row 1, at x + 91 and y + 32. Slots beyond the team size draw empty, and the copy button sits
     * at startX + 245.
     */
    private void renderTeamGrid(class_332 ctx, int mx, int my, int startX, int startY, int width, int height, float alpha, boolean isEn, int gridTop, int idx, JsonObject p) {
        JsonArray team = participantTeam(p);
        if (team == null) return;
        ctx.method_25294(startX + 4, gridTop, startX + width - 4, gridTop + TEAM_GRID_H - 2,
            LeagueUI.applyAlpha(0xFF0F1729, alpha * 0.85f));
        String username = firstNonEmpty(p, "username", "player_name", "name");
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(startX + 14, gridTop + 1, 0.0F);
        ctx.method_51448().method_22905(0.7f, 0.7f, 1.0f);
        ctx.method_51433(this.field_22793, "§7" + username, 0, 0, 0xFF64748B, false);
        ctx.method_51448().method_22909();
        // Grille 3 colonnes x 2 lignes.
        for (int k = 0; k < 6; k++) {
            int col = k % 3;
            int row = k / 3;
            int sx = startX + 14 + col * (TEAM_SLOT_W + TEAM_SLOT_GAP);
            int sy = gridTop + 9 + row * (TEAM_SLOT_H + TEAM_SLOT_GAP);
            boolean slotHover = mx >= sx && mx < sx + TEAM_SLOT_W && my >= sy && my < sy + TEAM_SLOT_H && my >= startY && my <= startY + height;
            if (k < team.size() && team.get(k).isJsonObject()) {
                PokemonTeamView.Mon mon = monFromJson(team.get(k).getAsJsonObject());
                PokemonTeamView.renderSlot(ctx, this.field_22793, mon, sx, sy, TEAM_SLOT_W, TEAM_SLOT_H, slotHover, alpha);
                if (slotHover) {
                    hoveredTeamMon = mon;
                    hoveredTeamMonX = mx;
                    hoveredTeamMonY = my;
                }
            } else {
                PokemonTeamView.renderEmptySlot(ctx, this.field_22793, sx, sy, TEAM_SLOT_W, TEAM_SLOT_H, alpha);
            }
        }
        // Bouton copier l'équipe dans le presse-papier (à droite de la grille).
        int txMax = TEAM_SLOT_W * 3 + TEAM_SLOT_GAP * 2;
        int copyX = startX + 14 + txMax + 3;
        int copyY = gridTop + 9;
        int copyH = 2 * TEAM_SLOT_H + TEAM_SLOT_GAP;
        boolean hoverCopy = mx >= copyX && mx < copyX + COPY_BTN_W && my >= copyY && my < copyY + copyH && my >= startY && my <= startY + height;
        // The check mark shows only on the row whose key was copied, and only for COPY_FEEDBACK_MS
        // afterwards.
        boolean justCopied = participantKey(p, idx).equals(copiedFeedbackKey)
            && (System.currentTimeMillis() - copiedFeedbackAt) < COPY_FEEDBACK_MS;
        int copyCol = justCopied ? 0xFF16A34A : (hoverCopy ? 0xFF2A3A55 : 0xFF1E2C42);
        ModernRenderer.drawRoundedRect(ctx, copyX, copyY, COPY_BTN_W, copyH, 3, LeagueUI.applyAlpha(copyCol, alpha));
        ctx.method_51433(this.field_22793, justCopied ? "§a✔" : "§f⧉", copyX + 3, copyY + copyH / 2 - 4, 0xFFFFFFFF, false);
        // A hovered Pokémon tooltip takes priority over the copy hint on the same frame.
        if (hoverCopy && hoveredTeamMon == null) {
            hoveredCopyHint = justCopied
                ? (isEn ? "§aTeam copied!" : "§aÉquipe copiée !")
                : (isEn ? "§fCopy the team §7(Showdown format)" : "§fCopier l'équipe §7(format Showdown)");
            hoveredCopyHintX = mx;
            hoveredCopyHintY = my;
        }
    }

    /**
     * The hover and kick areas cover only the 32 px row, while the returned Y includes the grid
     * height when the row is expanded.
     */
    private int renderParticipantRow(class_332 ctx, int mx, int my, int startX, int startY, int width, int height, float alpha, boolean isEn, int cy, int i, JsonObject p) {
        int rowH = participantRowHeight(p, i);
        if (cy + rowH < startY || cy > startY + height) { return cy + rowH; }

        String username = firstNonEmpty(p, "username", "player_name", "name");
        if (username.isEmpty()) username = isEn ? "Unknown" : "Inconnu";
        String skinUrl = firstNonEmpty(p, "skin_url");
        String pUuid = firstNonEmpty(p, "player_uuid", "uuid");
        if (skinUrl.isEmpty() && !pUuid.isEmpty()) skinUrl = "https://mc-heads.net/skin/" + pUuid;
        String status = p.has("status") ? p.get("status").getAsString() : "validated";
        boolean isWaiting = "waiting".equalsIgnoreCase(status);

        JsonArray team = participantTeam(p);
        boolean hasRegisteredTeam = participantHasRegisteredTeam(p);
        // Expansion needs a parsed team, a generated bracket and the key in the expanded set.
        // Collapsing the bracket flag hides every grid without clearing the set.
        boolean expanded = team != null && bracketGenerated && expandedParticipants.contains(participantKey(p, i));
        boolean hover = mx >= startX + 4 && mx <= startX + width - 4 && my >= cy && my < cy + PARTICIPANT_ROW_H && my >= startY && my <= startY + height;

        LeagueUI.card(ctx, startX + 4, cy, width - 8, PARTICIPANT_ROW_H, hover, alpha);
        int accentCol = isWaiting ? 0xFFF59E0B : 0xFFFFB830;
        ctx.method_25294(startX + 6, cy + 2, startX + 8, cy + PARTICIPANT_ROW_H - 2, LeagueUI.applyAlpha(accentCol, alpha));

        int headSize = 12;
        int headX = startX + 14;
        int headY = cy + 4;
        class_2960 skinId = skinUrl.isEmpty() ? null : NpcSkinLoader.getOrDefault(skinUrl, null);
        if (skinId != null) {
            ctx.method_25293(skinId, headX, headY, headSize, headSize, 8f, 8f, 8, 8, 64, 64);
            ctx.method_25293(skinId, headX, headY, headSize, headSize, 40f, 8f, 8, 8, 64, 64);
        } else {
            ctx.method_25294(headX, headY, headX + headSize, headY + headSize, 0xFF334155);
        }

        String prefix = isWaiting ? (isEn ? "§6[Waiting] " : "§6[Attente] ") : "§f§l";
        ctx.method_51433(this.field_22793, prefix + username, headX + headSize + 4, cy + 4, 0xFFFFFFFF, false);

        // Three subtitles: a click hint with the team size, a "visible after bracket" note when a
        // team is registered but the bracket is not generated, or "no team required".
        String subtitle;
        if (team != null && bracketGenerated) {
            subtitle = expanded
                ? (isEn ? "§b▾ Click to collapse the party" : "§b▾ Cliquer pour replier l'équipe")
                : (isEn ? "§b▸ Click to view the party (" + team.size() + ")" : "§b▸ Cliquer pour voir l'équipe (" + team.size() + ")");
        } else if (hasRegisteredTeam && !bracketGenerated) {
            subtitle = isEn ? "§7Team visible after bracket generation" : "§7Équipe visible après génération du bracket";
        } else {
            subtitle = isEn ? "No team required" : "Pas d'équipe requise";
        }
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(startX + 14, cy + 20, 0.0F);
        ctx.method_51448().method_22905(0.75f, 0.75f, 1.0f);
        ctx.method_51433(this.field_22793, "§7" + subtitle, 0, 0, 0xFF94A3B8, false);
        ctx.method_51448().method_22909();

        if (isOwnerOrAdmin()) {
            int btnW = 34; int btnH = 16;
            int btnX = startX + width - 12 - btnW;
            int btnY = cy + 8;
            boolean hoverKick = mx >= btnX && mx <= btnX + btnW && my >= btnY && my <= btnY + btnH && my >= startY && my <= startY + height;
            int btnColor = hoverKick ? 0xFFFF3B3B : 0xFF991B1B;
            ModernRenderer.drawRoundedRect(ctx, btnX, btnY, btnW, btnH, 4, btnColor);
            String kickLabel = isEn ? "REMOVE" : "EXCLURE";
            ctx.method_51448().method_22903();
            // Centres the label by pre-scaling its width: the width is multiplied by 0.55 before
            // the translate, then the text is drawn at 0.55 scale.
            ctx.method_51448().method_46416(btnX + (btnW - this.field_22793.method_1727(kickLabel) * 0.55f) / 2.0f, btnY + 5, 0.0F);
            ctx.method_51448().method_22905(0.55f, 0.55f, 1.0f);
            ctx.method_51433(this.field_22793, kickLabel, 0, 0, 0xFFFFFFFF, false);
            ctx.method_51448().method_22909();
        }

        if (expanded) {
            renderTeamGrid(ctx, mx, my, startX, startY, width, height, alpha, isEn, cy + PARTICIPANT_ROW_H + 2, i, p);
        }
        return cy + rowH;
    }

    /**
     * Box-in-box du volet détail pour le mode "Inscription d'équipe" : 6 emplacements Pokémon
     * (lecture depuis Cobblemon) + statut de remplissage.
     * Les boutons Confirmer / Annuler sont ajoutés dans l'init.
     */
    private void renderTeamRegistrationSlots(class_332 ctx, int mx, int my, int rx, int ry, int rWidth, float alpha) {
        ctx.method_25300(this.field_22793, "VOTRE ÉQUIPE :", rx + rWidth / 2, ry + 8, 0xFF00FFAA);

        List<PokeventCobblemonBridge.PartyPokemon> party = PokeventCobblemonBridge.getParty(this.field_22787.field_1724);

        // Snapshot de remplissage du tournoi (pour afficher le statut d'attente sans bloquer)
        boolean isFull = false;
        if (selectedEvent.getMaxParticipants() > 0 && participants != null) {
            int validatedCount = 0;
            for (int i = 0; i < participants.size(); i++) {
                JsonObject p = participants.get(i).getAsJsonObject();
                String status = p.has("status") ? p.get("status").getAsString() : "validated";
                if ("validated".equalsIgnoreCase(status)) {
                    validatedCount++;
                }
            }
            isFull = (validatedCount >= selectedEvent.getMaxParticipants());
        }

        int slotW = 64; int slotH = 26;
        int startX = rx + (rWidth - (2 * slotW + 8)) / 2;
        int startY = ry + 22;

        for (int i = 0; i < 6; i++) {
            int col = i % 2;
            int row = i / 2;
            int x = startX + col * (slotW + 8);
            int y = startY + row * (slotH + 4);

            boolean slotHover = mx >= x && mx <= x + slotW && my >= y && my <= y + slotH;
            LeagueUI.card(ctx, x, y, slotW, slotH, slotHover, alpha);

            if (party != null && i < party.size()) {
                PokeventCobblemonBridge.PartyPokemon p = party.get(i);
                String name = p.species != null ? p.species : (LanguageUtil.isEnglish() ? "Unknown" : "Inconnu");
                // Long species names are cut to 7 letters plus a dot and then capitalised, so
                // "bulbasaur" becomes "Bulbasa.".
                if (name.length() > 8) name = name.substring(0, 7) + ".";
                name = name.substring(0, 1).toUpperCase() + name.substring(1).toLowerCase();
                
                ctx.method_51448().method_22903();
                ctx.method_51448().method_46416(x + 4, y + 4, 0.0F);
                ctx.method_51448().method_22905(0.6f, 0.6f, 1.0f);
                ctx.method_51433(this.field_22793, "§f" + name, 0, 0, 0xFFFFFFFF, false);
                ctx.method_51433(this.field_22793, "§7Nv." + p.level, 0, 10, 0xFFCCCCCC, false);
                if (p.shiny) {
                    // The x is divided by 0.6 to undo the scale, placing the sparkle near the
                    // slot's right edge.
                    ctx.method_51433(this.field_22793, "✨", (int)(slotW / 0.6f) - 18, 0, 0xFFFFFFFF, false);
                }
                ctx.method_51448().method_22909();
            } else {
                ctx.method_51448().method_22903();
                ctx.method_51448().method_22904(x + slotW / 2.0 - 8, y + slotH / 2.0 - 3, 0.0);
                ctx.method_51448().method_22905(0.6f, 0.6f, 1.0f);
                ctx.method_51433(this.field_22793, "§8Vide", 0, 0, 0xFF888888, false);
                ctx.method_51448().method_22909();
            }
        }

        // Info statut de l'inscription / remplissage
        int infoY = startY + 3 * (slotH + 4) + 2;
        ctx.method_51448().method_22903();
        ctx.method_51448().method_22904(rx + rWidth / 2.0, infoY, 0.0);
        ctx.method_51448().method_22905(0.65f, 0.65f, 1.0f);

        boolean isEn = LanguageUtil.isEnglish();
        if (isFull) {
            ctx.method_25300(this.field_22793, isEn ? "⚠️ Tournament full!" : "⚠️ Tournoi Complet !", 0, 0, 0xFFFFB300);
            ctx.method_25300(this.field_22793, isEn ? "Your registration will go" : "Votre inscription sera", 0, 10, 0xFFDDDDDD);
            ctx.method_25300(this.field_22793, isEn ? "to the waiting list." : "placée en file d'attente.", 0, 20, 0xFFDDDDDD);
        } else {
            ctx.method_25300(this.field_22793, isEn ? "§a✓ Slots available" : "§a✓ Places disponibles", 0, 0, 0xFF00FF77);
            ctx.method_25300(this.field_22793, isEn ? "Your party will be recorded" : "Votre équipe sera enregistrée", 0, 10, 0xFFDDDDDD);
            ctx.method_25300(this.field_22793, isEn ? "for the battle phases." : "pour les phases de combat.", 0, 20, 0xFFDDDDDD);
        }
        ctx.method_51448().method_22909();
    }

    @Override
    public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {
        // Pas de fond assombri
    }

    /** Unité d'affichage d'une équipe 2v2 dans le panneau Inscrits. */
    private static final class TeamCard {
        final String teamId;
        final String teamName;
        final int idx1;
        final JsonObject p1;
        final int idx2;
        final JsonObject p2;

        TeamCard(String teamId, String teamName, int idx1, JsonObject p1, int idx2, JsonObject p2) {
            this.teamId = teamId;
            this.teamName = teamName;
            this.idx1 = idx1;
            this.p1 = p1;
            this.idx2 = idx2;
            this.p2 = p2;
        }

        /**
         * Lower-cased with Locale.ROOT so the expanded set gets the same key whatever the system
         * language.
         */
        String key() { return "team:" + teamId.toLowerCase(Locale.ROOT); }
    }
}
