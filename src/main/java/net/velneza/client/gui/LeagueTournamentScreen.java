/*
 * Shows the state of one tournament event and, for admins, controls to start it, broadcast
 * announcements and place a tournament board. Display data comes from two sources: JSON for the
 * scoped event id, fetched through the community API into scopedEvent and scopedTournament, and
 * the static fields of TournamentManager, used as fallbacks. Network results are always applied on
 * the client thread through execute, so render never sees a half-written field. Admin actions run
 * their HTTP calls on HttpExecutor and report back as chat messages.
 */
package net.velneza.client.gui;

import com.google.gson.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import net.velneza.VelneZaMod;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.community.CommunityManager;
import net.velneza.community.gui.CommunityManageScreen;
import net.velneza.community.model.CommunityData;
import net.velneza.config.VelneZaConfig;
import net.velneza.network.BackendSync;
import net.velneza.tournament.TournamentManager;
import net.velneza.util.HttpExecutor;
import net.velneza.util.LanguageUtil;
import net.velneza.util.VelneZaDiagnostics;
import net.velneza.util.VelneZaHttpRequests;
import net.velneza.util.SharedHttpClient;
import net.velneza.world.WorldObjectData;
import net.velneza.world.WorldObjectRestClient;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public class LeagueTournamentScreen extends class_437 {

    /**
     * Chosen at construction and fixed for the screen's lifetime; it only decides whether admin
     * widgets are built and the management divider is drawn.
     */
    private final boolean isAdmin;
    private final String scopedEventId;
    /**
     * Both JSON holders start empty rather than null, so scopedText can read them before any fetch
     * finishes and return its fallback instead.
     */
    private JsonObject scopedEvent = new JsonObject();
    private JsonObject scopedTournament = new JsonObject();
    /**
     * scopedLoaded is set only after a successful fetch. scopedLoading blocks a second request
     * while one is in flight.
     */
    private boolean scopedLoaded;
    private boolean scopedLoading;

    private int x, y;
    private int guiW = 400;
    private int guiH = 240;

    private class_342 annField;
    private LeagueButton startBtn, placeBoardBtn, broadcastBtn;

    public LeagueTournamentScreen(boolean isAdmin) {
        // Copies TournamentManager.eventId once. If the manager later switches events, this screen
        // stays on the old id.
        this(isAdmin, TournamentManager.eventId);
    }

    public LeagueTournamentScreen(boolean isAdmin, String eventId) {
        super(class_2561.method_43470("VelneZa Tournament"));
        this.isAdmin = isAdmin;
        this.scopedEventId = eventId;
    }

    @Override
    protected void method_25426() {
        // Widgets are cleared first so a second init, as after a resize or a successful start,
        // rebuilds the layout instead of stacking duplicates.
        method_37067();
        // Fetches only until one load succeeds; later re-inits keep the cached JSON and rely on
        // the Actualiser button to refresh it.
        if (!scopedLoaded) refreshScoped();

        this.guiW = 400;
        this.guiH = 240;
        // Centers the fixed 400x240 panel; on an 854x480 screen x = (854-400)/2 = 227 and y =
        // (480-240)/2 = 120.
        this.x = (this.field_22789 - guiW) / 2;
        this.y = (this.field_22790 - guiH) / 2;

        // Close Button
        this.method_37063(new class_4185.class_7840(class_2561.method_43470("\u00d7"), btn -> method_25419())
            .method_46434(this.x + guiW - 22, this.y + 6, 16, 16).method_46431());

        if (isAdmin) {
            // Admin Controls
            this.annField = new class_342(this.field_22793, this.x + 20, this.y + 155, 240, 20, class_2561.method_43470("Annonce"));
            // Limits announcements to 80 characters.
            this.annField.method_1880(80);
            this.method_37063(this.annField);

            this.broadcastBtn = new LeagueButton(this.x + 270, this.y + 155, 110, 20, class_2561.method_43470("Diffuser"), btn -> {
                // Whitespace-only input sends nothing. The field is cleared as soon as the request
                // is queued, whatever the server later answers.
                String msg = this.annField.method_1882().trim();
                if (!msg.isEmpty()) {
                    broadcastAnnouncement(msg);
                    this.annField.method_1852("");
                }
            });
            this.method_37063(this.broadcastBtn);

            this.startBtn = new LeagueButton(this.x + 20, this.y + 190, 160, 22, class_2561.method_43470("Lancer Tournoi"), btn -> {
                startTournament();
            });
            this.method_37063(this.startBtn);

            this.placeBoardBtn = new LeagueButton(this.x + 190, this.y + 190, 190, 22, class_2561.method_43470("Poser l'affichage"), btn -> {
                placeTournamentBoard();
            });
            this.method_37063(this.placeBoardBtn);
        }

        // Refresh Button
        this.method_37063(new LeagueButton(this.x + 20, this.y + 15, 80, 18, class_2561.method_43470("Actualiser"), btn -> {
            if (field_22787.field_1724 != null) {
                // Dashless lowercase UUID, the same form sent in the X-Player-Uuid header by the
                // admin requests.
                String myUuid = field_22787.field_1724.method_5845().replace("-", "").toLowerCase();
                refreshScoped();
                // The global tournament state is refetched only when this screen shows the event
                // the manager tracks. Otherwise the scoped refresh alone covers it.
                if (scopedEventId.equals(TournamentManager.eventId)) {
                    TournamentManager.fetchActiveTournament(myUuid);
                }
            }
        }));

    }

    /**
     * Returns the value as a string, or the fallback when the key is absent or JSON null. For
     * {"title":null} and fallback "Cup" the result is "Cup".
     */
    private static String scopedText(JsonObject data, String key, String fallback) {
        return data.has(key) && !data.get(key).isJsonNull() ? data.get(key).getAsString() : fallback;
    }

    private void refreshScoped() {
        // Null or blank ids never trigger a request, so such a screen shows only fallbacks.
        if (scopedLoading || scopedEventId == null || scopedEventId.isBlank()) return;
        scopedLoading = true;
        CommunityManager.get().getApi().fetchManagedEvent(scopedEventId).whenComplete((value, error) -> {
            class_310 mc = class_310.method_1551();
            // The completion may run on any thread, so the state changes are posted to the client
            // thread that also renders.
            mc.execute(() -> {
                scopedLoading = false;
                // On error the loading flag is still cleared but scopedLoaded stays false, so the
                // next init retries.
                if (error != null || value == null) return;
                scopedLoaded = true;
                // Accepts either a response that wraps the event under "event" or one that is the
                // event object itself. A non-object "tournament" value is treated as no
                // tournament.
                scopedEvent = value.has("event") ? value.getAsJsonObject("event") : value;
                scopedTournament = value.has("tournament") && value.get("tournament").isJsonObject()
                    ? value.getAsJsonObject("tournament") : new JsonObject();
            });
        });
    }

    @Override
    public void method_25394(class_332 ctx, int mx, int my, float delta) {
        // Draw Modern GUI Window
        ModernRenderer.drawGlassRect(ctx, x, y, guiW, guiH, 12, 0xCC0D0D12); // Glass background
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, guiW, guiH, 12, 0x00000000, 0x30FFFFFF, 1); // Slick white semi-transparent border

        // Header Line
        ctx.method_25294(x + 20, y + 38, x + guiW - 20, y + 39, 0x20FFFFFF);
        ctx.method_51433(this.field_22793, "\u00a7d\u00a7lTOURNOI VELNEZA", x + 115, y + 15, -1, true);

        // The placeholder appears only when the scoped fetch gave no tournament and the manager is
        // not active for this same event. Either source alone is enough to show the status block.
        if (scopedTournament.isEmpty() && (!TournamentManager.active || !scopedEventId.equals(TournamentManager.eventId))) {
            ctx.method_51433(this.field_22793, "\u00a7c\u00a7lAUCUN TOURNOI EN COURS", x + 20, y + 55, -1, false);
            ctx.method_51433(this.field_22793, "\u00a77Veuillez attendre qu'un organisateur lance le tournoi.", x + 20, y + 70, -1, false);
        } else {
            // General Status
            ctx.method_51433(this.field_22793, "\u00a7b\u00c9v\u00e9nement : \u00a7f" + scopedText(scopedEvent, "title", TournamentManager.eventTitle), x + 20, y + 45, -1, false);
            ctx.method_51433(this.field_22793, "\u00a7bStatut : \u00a7f" + scopedText(scopedTournament, "status", TournamentManager.tournamentStatus).toUpperCase(Locale.ROOT), x + 20, y + 57, -1, false);
            ctx.method_51433(this.field_22793, "\u00a7bRound : \u00a7f" + scopedText(scopedTournament, "current_round", String.valueOf(TournamentManager.currentRound)), x + 20, y + 69, -1, false);

            // Active Match Card
            int boxY = y + 83;
            // The match card uses only TournamentManager fields, so it is shown only when the
            // scoped event is the manager's event and a match id is assigned.
            if (!scopedEventId.equals(TournamentManager.eventId) || TournamentManager.myMatchId == null) {
                ModernRenderer.drawRoundedRect(ctx, x + 20, boxY, guiW - 40, 48, 6, 0x15FFFFFF);
                ctx.method_51433(this.field_22793, "\u00a77Aucun combat actif assign\u00e9 pour vous dans ce Round.", x + 28, boxY + 20, -1, false);
            } else {
                ModernRenderer.drawRoundedRect(ctx, x + 20, boxY, guiW - 40, 48, 6, 0x153FB2E1);
                ModernRenderer.drawRoundedRectWithBorder(ctx, x + 20, boxY, guiW - 40, 48, 6, 0x00000000, 0x203FB2E1, 1);
                ctx.method_51433(this.field_22793, "\u00a7a\u2605 Votre Combat Actuel :", x + 28, boxY + 6, -1, false);
                ctx.method_51433(this.field_22793, "Adversaire : \u00a7e\u00a7l" + TournamentManager.opponentName, x + 28, boxY + 18, -1, false);
                String statusStr = TournamentManager.matchStatus;
                // Statuses are compared case-insensitively. Any other value is printed raw in
                // grey.
                if ("pending".equalsIgnoreCase(statusStr)) {
                    ctx.method_51433(this.field_22793, "Statut : \u00a76En attente - Visez-le avec votre Pok\u00e9dex !", x + 28, boxY + 30, -1, false);
                } else if ("completed".equalsIgnoreCase(statusStr)) {
                    ctx.method_51433(this.field_22793, "Statut : \u00a72Termin\u00e9 ! En attente du Round suivant.", x + 28, boxY + 30, -1, false);
                } else {
                    ctx.method_51433(this.field_22793, "Statut : \u00a77" + statusStr, x + 28, boxY + 30, -1, false);
                }
            }
        }

        // Admin gestion divider
        if (isAdmin) {
            ctx.method_25294(x + 20, y + 138, x + guiW - 20, y + 139, 0x20FFFFFF);
            ctx.method_51433(this.field_22793, "\u00a7c\u00a7lPANEL DE GESTION (EVENT MAKER)", x + 20, y + 143, -1, false);
        }

        // The superclass draws the widgets after the panel, which keeps the buttons and text field
        // on top of the glass.
        super.method_25394(ctx, mx, my, delta);
    }

    private void startTournament() {
        // Gated on the manager's active flag even though the request targets scopedEventId.
        if (!TournamentManager.active) return;
        CompletableFuture.runAsync(() -> {
            try {
                String baseUrl = VelneZaConfig.getResolvedBackendUrl();
                if (baseUrl.endsWith("/")) baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
                String url = baseUrl + "/api/events/" + scopedEventId + "/tournament/start";

                HttpClient client = SharedHttpClient.INSTANCE;
                HttpRequest req = VelneZaHttpRequests.newBuilder()
                    .uri(URI.create(url))
                    .header("X-Player-Uuid", class_310.method_1551().field_1724.method_5845().replace("-", "").toLowerCase())
                    .header("X-Session-Key", BackendSync.getActiveSessionKey() != null ? BackendSync.getActiveSessionKey() : "")
                    .timeout(Duration.ofSeconds(5))
                    .POST(HttpRequest.BodyPublishers.noBody())
                    .build();

                // Blocking send, acceptable here because it runs on HttpExecutor rather than the
                // client thread.
                HttpResponse<String> resp = client.send(req, HttpResponse.BodyHandlers.ofString());
                // Only exactly 200 counts as success. Any other status puts the raw response body
                // in chat.
                if (resp.statusCode() == 200) {
                    class_310.method_1551().execute(() -> {
                        class_310.method_1551().field_1724.method_7353(class_2561.method_43470("\u00a78[\u00a7cVelneza\u00a78] \u00a7aTournoi lanc\u00e9 avec succ\u00e8s !"), false);
                        // Re-runs init on the client thread to rebuild the layout after the start.
                        method_25426(); // Refresh
                    });
                } else {
                    class_310.method_1551().execute(() -> {
                        class_310.method_1551().field_1724.method_7353(class_2561.method_43470("\u00a78[\u00a7cVelneza\u00a78] \u00a7cErreur: " + resp.body()), false);
                    });
                }
            } catch (Exception e) {
                // Timeouts and I/O failures are only logged, so the player sees no chat message
                // for them.
                VelneZaDiagnostics.exception("Unhandled VelneZa exception", e);
            }
        }, HttpExecutor.INSTANCE);
    }

    private void broadcastAnnouncement(String msg) {
        if (!TournamentManager.active) return;
        CompletableFuture.runAsync(() -> {
            try {
                String baseUrl = VelneZaConfig.getResolvedBackendUrl();
                if (baseUrl.endsWith("/")) baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
                String url = baseUrl + "/api/events/" + scopedEventId + "/tournament/announce";

                JsonObject body = new JsonObject();
                // Gson escapes quotes and control characters in the message when the body is
                // serialized.
                body.addProperty("message", msg);

                HttpClient client = SharedHttpClient.INSTANCE;
                HttpRequest req = VelneZaHttpRequests.newBuilder()
                    .uri(URI.create(url))
                    .header("Content-Type", "application/json")
                    .header("X-Player-Uuid", class_310.method_1551().field_1724.method_5845().replace("-", "").toLowerCase())
                    .header("X-Session-Key", BackendSync.getActiveSessionKey() != null ? BackendSync.getActiveSessionKey() : "")
                    .timeout(Duration.ofSeconds(5))
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                    .build();

                HttpResponse<String> resp = client.send(req, HttpResponse.BodyHandlers.ofString());
                if (resp.statusCode() == 200) {
                    class_310.method_1551().execute(() -> {
                        class_310.method_1551().field_1724.method_7353(class_2561.method_43470("\u00a78[\u00a7cVelneza\u00a78] \u00a7aAnnonce diffus\u00e9e avec succ\u00e8s !"), false);
                    });
                } else {
                    class_310.method_1551().execute(() -> {
                        class_310.method_1551().field_1724.method_7353(class_2561.method_43470("\u00a78[\u00a7cVelneza\u00a78] \u00a7cErreur diffusion: " + resp.body()), false);
                    });
                }
            } catch (Exception e) {
                VelneZaDiagnostics.exception("Unhandled VelneZa exception", e);
            }
        }, HttpExecutor.INSTANCE);
    }

    private void placeTournamentBoard() {
        // Events tied to a community take the permission-checked management screen path; only
        // events without community_id fall through to placing a world object.
        String cid = scopedText(scopedEvent, "community_id", "");
        if (!cid.isBlank()) {
            VelneZaMod.getCommunityApiClient().fetchActiveCommunityContext().whenComplete((context, error) -> field_22787.execute(() -> {
                // The active community id is empty when the context is missing or has a null
                // community, which can never equal a non-blank cid.
                String active = context != null && context.has("community") && !context.get("community").isJsonNull()
                    ? context.getAsJsonObject("community").get("id").getAsString() : "";
                // Permission needs capabilities.manage_events present and true. A missing
                // capabilities object denies it.
                boolean allowed = context != null && context.has("capabilities")
                    && context.getAsJsonObject("capabilities").has("manage_events")
                    && context.getAsJsonObject("capabilities").get("manage_events").getAsBoolean();
                // Both checks must pass: the event belongs to the player's active community and
                // that community grants event management.
                if (cid.equals(active) && allowed) {
                    CommunityData community = new CommunityData();
                    community.id = cid;
                    community.name = scopedText(scopedEvent, "title", cid);
                    field_22787.method_1507(new CommunityManageScreen(community,
                        "tournament", scopedEventId));
                } else if (field_22787.field_1724 != null) {
                    field_22787.field_1724.method_7353(class_2561.method_43470(LanguageUtil.isEnglish()
                        ? "\u00a7cCommunity event management permission required."
                        : "\u00a7cDroit de gestion \u00e9v\u00e9nementielle communautaire requis."), false);
                }
            }));
            // Stops here so a community event never also creates a legacy world board.
            return;
        }

        // The direct placement needs an active manager and a loaded player, since position and
        // dimension are read from the player.
        if (!TournamentManager.active) return;
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;

        WorldObjectData obj = new WorldObjectData("");
        obj.objectId = "tournament_board";
        // The name is derived from the event id, for example "board_evt_42" for event 42.
        obj.name = "board_evt_" + scopedEventId;
        obj.displayName = "Tableau de Tournoi - " + TournamentManager.eventTitle;
        obj.type = "tournament_board";
        obj.interactionType = "community_event";
        obj.interactionTarget = scopedEventId;
        
        // Stores the current world's dimension identifier as a string such as
        // "minecraft:overworld".
        obj.dimension = mc.field_1687.method_27983().method_29177().toString();
        // The board is placed at the player's exact position and facing yaw.
        obj.x = mc.field_1724.method_23317();
        obj.y = mc.field_1724.method_23318();
        obj.z = mc.field_1724.method_23321();
        obj.yaw = mc.field_1724.method_36454();
        // Board size in world units, 8 wide by 4 high at scale 1.
        obj.width = 8.0;

        obj.height = 4.0;
        obj.scale = 1.0;
        obj.placed = true;
        obj.isActive = true;
        obj.interactionType = "community_event";

        WorldObjectRestClient rest = VelneZaMod.getWorldObjectRestClient();
        // With no REST client nothing is saved and no message is shown.
        if (rest != null) {
            rest.saveObject(obj).thenAccept(res -> {
                // A null save result is reported as a placement error.
                if (res != null) {
                    mc.execute(() -> {
                        mc.field_1724.method_7353(class_2561.method_43470("\u00a78[\u00a7cVelneza\u00a78] \u00a7aTableau de tournoi holographique pos\u00e9 \u00e0 vos pieds !"), false);
                    });
                } else {
                    mc.execute(() -> {
                        mc.field_1724.method_7353(class_2561.method_43470("\u00a78[\u00a7cVelneza\u00a78] \u00a7cErreur lors de la pose du tableau."), false);
                    });
                }
            });
        }
    }

    /**
     * Background drawing is left empty, so the glass panel drawn in render is the only backdrop.
     */
    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {}
}
