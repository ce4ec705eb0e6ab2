/*
 * Form screen that creates, edits or proposes a league event: French and English text fields shown
 * one tab at a time, shared tag, colour and start date/time fields, and option buttons. The
 * constructor copies option state from an optional event JSON, and method_25426 builds the
 * widgets, filling text from that event or from text typed before a rebuild. method_25394 draws
 * the text widgets, and the input overrides feed them by hand. openRulesetPicker loads tournament
 * formats and rebuilds after a choice; submitForm validates, sends the event on HttpExecutor, may
 * add a tournament request, and returns to the parent on success.
 */
package net.velneza.client.gui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.config.VelneZaConfig;
import net.velneza.data.LeagueEvent;
import net.velneza.network.BackendSync;
import net.velneza.network.GoogleSheetsSync;
import net.velneza.util.HttpExecutor;
import net.velneza.util.VelneZaDiagnostics;
import net.velneza.util.VelneZaHttpRequests;
import net.velneza.util.SharedHttpClient;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_364;
import net.minecraft.class_437;
import net.minecraft.class_7529;

/**
 * Administrator/Moderator Event Creator GUI.
 * Features titles, descriptions, rules, tag, tag color, start date/time,
 * status (Planned/Upcoming/Ongoing), event type (Parcours/PokeKart/Tournoi/Loup-Garou/Standard),
 * and submits via HTTP POST/PUT to the backend.
 */
@Environment(EnvType.CLIENT)
public class LeagueAdminCreateEventScreen extends class_437 {

    /**
     * The panel is centred, so its left and top edges sit at half the leftover screen space. With
     * PANEL_W 360, fields start 16 in and span fullW 328, and a half column is (328 - 8) / 2 =
     * 160; on an 854-wide window the panel starts at (854 - 360) / 2 = 247 and fields at 263.
     * method_25426, updateOptionButtons and method_25394 each repeat this arithmetic, so changing
     * a constant moves every widget, label and button together.
     */
    private static final int PANEL_W = 360;
    private static final int PANEL_H = 330;

    /**
     * Screen restored after a successful submit or through method_25419; the parcours picker
     * receives this screen as its own parent instead.
     */
    private final class_437 parentScreen;
    /**
     * Event JSON being edited, or null when creating. Besides seeding the fields, it selects the
     * edit title and button text, makes submitForm send a PUT with its id, and supplies
     * tournament_format and tournament_bracket_type for the follow-up tournament request.
     */
    private final JsonObject targetEvent;
    /** Id of an event created here whose tournament request was refused; later submits update it. */
    private String savedEventId;

    // Language toggle state (0 = FR, 1 = EN)
    private int activeLangTab = 0;
    /**
     * Kept so updateTabButtons can relabel and restyle both tabs after a switch; both are replaced
     * on every init.
     */
    private LeagueButton frTabBtn;
    private LeagueButton enTabBtn;

    // Text widgets
    private class_342 titleField;      // FR
    private class_342 shortDescField;  // FR
    private class_7529 descField; // FR
    private class_7529 rulesField;// FR

    /**
     * The EN widgets sit at the same coordinates as their FR counterparts. Only the active tab's
     * set is drawn and receives clicks and keys, but all eight are read and sent on submit
     * whichever tab is showing.
     */
    private class_342 titleEnField;      // EN
    private class_342 shortDescEnField;  // EN
    private class_7529 descEnField; // EN
    private class_7529 rulesEnField;// EN

    /**
     * Tag and colour are shared by both languages; a blank tag is replaced by defaultTagForType
     * and a blank colour by #00FFAA when the form is sent.
     */
    private class_342 tagField;
    private class_342 tagColorField;
    /**
     * submitForm accepts only the yyyy-MM-dd digit layout here and HH:mm in startTimeField, and
     * joins the two with a space into date_start.
     */
    private class_342 startDateField;      // e.g. 2026-07-07
    private class_342 startTimeField;      // e.g. 20:00

    // Options
    private String selectedStatus = "PLANNED"; // "PLANNED", "UPCOMING", "ONGOING"
    /**
     * Cycled by cycleType and read by most helpers. tournament is never sent as event_type:
     * eventTypeToSend maps it to standard and vifLabelToSend carries tournament, which the
     * constructor reads back from vif_label or type.
     */
    private String selectedType = "parcours_mercredi"; // "parcours_mercredi", "parcours_weekend", "pokekart", "tournament", "lg", "standard"
    private boolean requireRegistration = false;
    /**
     * The ruleset and regulation selections only reach the backend for tournaments; for any other
     * type submitForm sends anything_goes, VELNEZA and an empty format id. They are set by the
     * constructor and by the openRulesetPicker callback.
     */
    private String selectedRuleset = "anything_goes";
    private String selectedRegulationEngine = "VELNEZA";
    private String selectedShowdownFormatId = "";
    private String selectedShowdownFormatName = "";
    /**
     * Unlike the selections above, this one is sent as pokemon_battle_format for every type.
     */
    private String selectedPokemonBattleFormat = "1v1";
    /**
     * Parcours names, or map names for PokeKart, loaded in the constructor and replaced wholesale
     * by the LeagueAdminSelectParcoursScreen callback. submitForm sends it as parcours in every
     * case and copies it to pokekart_maps only for pokekart.
     */
    private List<String> assignedParcours = new ArrayList<>();

    /**
     * All option buttons are created in init and then placed, shown or switched off by
     * updateOptionButtons; parcoursBtn, registrationBtn and rulesetBtn compete for the second row.
     */
    private LeagueButton statusBtn;
    private LeagueButton typeBtn;
    private LeagueButton parcoursBtn;
    /**
     * Non-blank means the screen proposes a community event: a new one starts as a tournament,
     * cycleType only toggles tournament and standard, submit goes to /api/events/proposals with
     * community_id and an embedded tournament object, and no follow-up tournament request is sent.
     * Null is stored as empty.
     */
    private final String proposalCommunityId;
    private LeagueButton registrationBtn;
    private LeagueButton rulesetBtn;
    private LeagueButton submitBtn;
    private LeagueButton cancelBtn;

    /**
     * Reset at the start of each render, then overwritten by every hovered badge or button, so the
     * last match in render order wins; drawn after everything else.
     */
    private List<class_2561> activeTooltip = null;

    /**
     * Create mode outside any community: option fields keep their declared defaults.
     */
    public LeagueAdminCreateEventScreen(class_437 parentScreen) {
        this(parentScreen, null);
    }

    /**
     * Edit mode for targetEvent outside any community.
     */
    public LeagueAdminCreateEventScreen(class_437 parentScreen, JsonObject targetEvent) {
        this(parentScreen, targetEvent, "");
    }

    /**
     * Copies only option state from targetEvent; the text fields are filled later in method_25426.
     * Each key is read only when present and not JSON null, and later reads override earlier ones.
     */
    public LeagueAdminCreateEventScreen(class_437 parentScreen, JsonObject targetEvent, String communityId) {
        super(class_2561.method_43470(targetEvent != null ? "Éditer un Événement" : "Créer un Événement"));
        this.proposalCommunityId = communityId == null ? "" : communityId;
        this.parentScreen = parentScreen;
        this.targetEvent = targetEvent;
        // A new community proposal starts as a tournament; an edited event keeps whatever type it
        // loads.
        if (!proposalCommunityId.isBlank() && targetEvent == null) this.selectedType = "tournament";

        if (targetEvent != null) {
            if (targetEvent.has("status") && !targetEvent.get("status").isJsonNull()) {
                this.selectedStatus = targetEvent.get("status").getAsString();
            }
            if (targetEvent.has("event_type") && !targetEvent.get("event_type").isJsonNull()) {
                this.selectedType = targetEvent.get("event_type").getAsString();
            }
            // Tournaments are stored with event_type standard, so this check on vif_label, then
            // type, ignoring case, restores the tournament type when editing; for example
            // event_type standard with vif_label tournament yields tournament.
            for (String field : new String[]{"vif_label", "type"}) {
                if (targetEvent.has(field) && !targetEvent.get(field).isJsonNull()
                        && "tournament".equalsIgnoreCase(targetEvent.get(field).getAsString())) {
                    this.selectedType = "tournament";
                    break;
                }
            }
            // require_registration may arrive as a number or a boolean: 1 means required, any
            // other number means not, and if neither form can be read it falls back to false.
            // submitForm sends 1 or 0 back.
            if (targetEvent.has("require_registration") && !targetEvent.get("require_registration").isJsonNull()) {
                try { this.requireRegistration = targetEvent.get("require_registration").getAsInt() == 1; }
                catch (Exception e) { try { this.requireRegistration = targetEvent.get("require_registration").getAsBoolean(); } catch (Exception e2) { this.requireRegistration = false; } }
            }
            if (targetEvent.has("ruleset_type") && !targetEvent.get("ruleset_type").isJsonNull()) {
                // The id passes through LeagueEvent.normalizeRulesetId, as picker choices do, so
                // both sources are stored in the same form.
                this.selectedRuleset = LeagueEvent.normalizeRulesetId(targetEvent.get("ruleset_type").getAsString());
            }
            if (targetEvent.has("pokemon_battle_format") && !targetEvent.get("pokemon_battle_format").isJsonNull()) {
                this.selectedPokemonBattleFormat = targetEvent.get("pokemon_battle_format").getAsString();
            }
            // A regulation object takes precedence over the flat regulation_engine and
            // showdown_format_* fields. Only a SHOWDOWN engine changes anything; any other value
            // keeps VELNEZA with the ruleset read above.
            if (targetEvent.has("regulation") && targetEvent.get("regulation").isJsonObject()) {
                JsonObject regulation = targetEvent.getAsJsonObject("regulation");
                String engine = regulation.has("regulation_engine")
                        ? regulation.get("regulation_engine").getAsString()
                        : "VELNEZA";
                if ("SHOWDOWN".equalsIgnoreCase(engine)) {
                    this.selectedRegulationEngine = "SHOWDOWN";
                    // A missing name falls back to the id, so getRulesetLabel still has text to
                    // show when only the id is known.
                    this.selectedShowdownFormatId = regulation.has("id") ? regulation.get("id").getAsString() : "";
                    this.selectedShowdownFormatName = regulation.has("name") ? regulation.get("name").getAsString() : selectedShowdownFormatId;
                    // Overrides the top-level pokemon_battle_format read above.
                    if (regulation.has("pokemon_battle_format")) {
                        selectedPokemonBattleFormat = regulation.get("pokemon_battle_format").getAsString();
                    }
                }
            } else if (targetEvent.has("regulation_engine") && !targetEvent.get("regulation_engine").isJsonNull()
                    && "SHOWDOWN".equalsIgnoreCase(targetEvent.get("regulation_engine").getAsString())) {
                // Without a regulation object the flat fields give the same engine, id and name,
                // while the battle format keeps the top-level value.
                selectedRegulationEngine = "SHOWDOWN";
                selectedShowdownFormatId = targetEvent.has("showdown_format_id")
                        ? targetEvent.get("showdown_format_id").getAsString() : "";
                selectedShowdownFormatName = targetEvent.has("showdown_format_name")
                        ? targetEvent.get("showdown_format_name").getAsString() : selectedShowdownFormatId;
            }
            // Load parcours depending on selectedType
            JsonElement pEl = "pokekart".equalsIgnoreCase(selectedType)
                    ? (targetEvent.has("pokekart_maps_json") ? targetEvent.get("pokekart_maps_json") : targetEvent.get("pokekart_maps"))
                    : (targetEvent.has("parcours_json") ? targetEvent.get("parcours_json") : targetEvent.get("parcours"));
            // Each key prefers its _json variant, which may hold a JSON array or a string
            // containing one, parsed here; for example the string ["a","b"] yields two names. Any
            // parse or item error stops the loop, keeping names already added. The key is chosen
            // from selectedType after the tournament override above.
            if (pEl != null && !pEl.isJsonNull()) {
                try {
                    JsonArray arr = pEl.isJsonArray() ? pEl.getAsJsonArray() : JsonParser.parseString(pEl.getAsString()).getAsJsonArray();
                    for (JsonElement item : arr) {
                        assignedParcours.add(item.getAsString());
                    }
                } catch (Exception ignored) {}
            }
        }
    }

    @Override
    protected void method_25426() {
        // Runs on first display and again on every rebuild, including from the ruleset picker
        // callback. Every widget field is reassigned to a new widget, so anything that must
        // survive lives in fields: the option selections, activeLangTab and the draft strings read
        // below.
        super.method_25426();
        // Draft snapshot: widgets are recreated on every init (e.g. resize or after picking a ruleset),
        // so what was already typed is kept.
        String draftTitle = titleField != null ? titleField.method_1882() : null;
        String draftShortDesc = shortDescField != null ? shortDescField.method_1882() : null;
        String draftDesc = descField != null ? descField.method_44405() : null;
        String draftRules = rulesField != null ? rulesField.method_44405() : null;
        String draftTitleEn = titleEnField != null ? titleEnField.method_1882() : null;
        String draftShortDescEn = shortDescEnField != null ? shortDescEnField.method_1882() : null;
        String draftDescEn = descEnField != null ? descEnField.method_44405() : null;
        String draftRulesEn = rulesEnField != null ? rulesEnField.method_44405() : null;
        String draftTag = tagField != null ? tagField.method_1882() : null;
        String draftTagColor = tagColorField != null ? tagColorField.method_1882() : null;
        String draftStartDate = startDateField != null ? startDateField.method_1882() : null;
        String draftStartTime = startTimeField != null ? startTimeField.method_1882() : null;

        int panelX = (this.field_22789 - PANEL_W) / 2;
        int panelY = (this.field_22790 - PANEL_H) / 2;

        int fieldX = panelX + 16;
        int fullW = PANEL_W - 32;
        int halfW = (fullW - 8) / 2;

        // --- Tab buttons to choose language ---
        this.frTabBtn = this.method_37063(new LeagueButton(fieldX, panelY + 23, halfW, 16, class_2561.method_43470(getFrTabLabel()), (btn) -> {
            this.activeLangTab = 0;
            updateTabButtons();
        }, activeLangTab == 0 ? 0 : 2));

        // Both tabs are built with variant 0 when active and 2 otherwise, so a rebuild keeps the
        // highlight. A click only switches activeLangTab and restyles, because render and the
        // input overrides read that field directly.
        this.enTabBtn = this.method_37063(new LeagueButton(fieldX + halfW + 8, panelY + 23, halfW, 16, class_2561.method_43470(getEnTabLabel()), (btn) -> {
            this.activeLangTab = 1;
            updateTabButtons();
        }, activeLangTab == 1 ? 0 : 2));

        // --- Text widget initializations (all fields always exist; only the active language tab is drawn and receives input) ---

        // 1. FR Widgets
        this.titleField = new class_342(this.field_22793, fieldX, panelY + 56, fullW, 16, class_2561.method_43470("Titre FR"));
        // 80 matches the limit named in the FR title tooltip in render.
        this.titleField.method_1880(80);
        this.titleField.method_47404(class_2561.method_43470("Titre FR"));
        // A non-null draft wins over targetEvent even when it is an empty string, so a field the
        // user cleared stays cleared after a rebuild; only the first init falls back to the
        // event's values.
        if (draftTitle != null) this.titleField.method_1852(draftTitle);
        else if (targetEvent != null && targetEvent.has("title") && !targetEvent.get("title").isJsonNull()) this.titleField.method_1852(targetEvent.get("title").getAsString());
        // Registered with method_25429 rather than method_37063: render draws each text widget
        // itself, only for the active tab, and the input overrides route clicks and keys to them
        // by hand.
        this.method_25429(titleField);

        this.shortDescField = new class_342(this.field_22793, fieldX, panelY + 88, fullW, 16, class_2561.method_43470("Desc courte FR"));
        this.shortDescField.method_1880(150);
        this.shortDescField.method_47404(class_2561.method_43470("Description courte FR"));
        if (draftShortDesc != null) this.shortDescField.method_1852(draftShortDesc);
        else if (targetEvent != null && targetEvent.has("short_desc") && !targetEvent.get("short_desc").isJsonNull()) this.shortDescField.method_1852(targetEvent.get("short_desc").getAsString());
        this.method_25429(shortDescField);

        this.descField = new class_7529(this.field_22793, fieldX, panelY + 120, fullW, 28, class_2561.method_30163(""), class_2561.method_43470("Description FR"));
        // setupEditBox seeds the text and caps it at 1000 characters, the figure render shows in
        // the counter beside the label.
        setupEditBox(descField, draftDesc != null ? draftDesc : (targetEvent != null && targetEvent.has("description") && !targetEvent.get("description").isJsonNull() ? targetEvent.get("description").getAsString() : null), 1000);
        this.method_25429(descField);

        this.rulesField = new class_7529(this.field_22793, fieldX, panelY + 164, fullW, 28, class_2561.method_30163(""), class_2561.method_43470("Règles FR"));
        setupEditBox(rulesField, draftRules != null ? draftRules : (targetEvent != null && targetEvent.has("rules") && !targetEvent.get("rules").isJsonNull() ? targetEvent.get("rules").getAsString() : null), 1000);
        this.method_25429(rulesField);


        // 2. EN Widgets
        this.titleEnField = new class_342(this.field_22793, fieldX, panelY + 56, fullW, 16, class_2561.method_43470("Titre EN"));
        this.titleEnField.method_1880(80);
        this.titleEnField.method_47404(class_2561.method_43470("Title EN (opt.)"));
        if (draftTitleEn != null) this.titleEnField.method_1852(draftTitleEn);
        else if (targetEvent != null && targetEvent.has("title_en") && !targetEvent.get("title_en").isJsonNull()) this.titleEnField.method_1852(targetEvent.get("title_en").getAsString());
        this.method_25429(titleEnField);

        this.shortDescEnField = new class_342(this.field_22793, fieldX, panelY + 88, fullW, 16, class_2561.method_43470("Desc courte EN"));
        this.shortDescEnField.method_1880(150);
        this.shortDescEnField.method_47404(class_2561.method_43470("Short description EN (opt.)"));
        if (draftShortDescEn != null) this.shortDescEnField.method_1852(draftShortDescEn);
        else if (targetEvent != null && targetEvent.has("short_desc_en") && !targetEvent.get("short_desc_en").isJsonNull()) this.shortDescEnField.method_1852(targetEvent.get("short_desc_en").getAsString());
        this.method_25429(shortDescEnField);

        this.descEnField = new class_7529(this.field_22793, fieldX, panelY + 120, fullW, 28, class_2561.method_30163(""), class_2561.method_43470("Description EN"));
        setupEditBox(descEnField, draftDescEn != null ? draftDescEn : (targetEvent != null && targetEvent.has("description_en") && !targetEvent.get("description_en").isJsonNull() ? targetEvent.get("description_en").getAsString() : null), 1000);
        this.method_25429(descEnField);

        this.rulesEnField = new class_7529(this.field_22793, fieldX, panelY + 164, fullW, 28, class_2561.method_30163(""), class_2561.method_43470("Règles EN"));
        setupEditBox(rulesEnField, draftRulesEn != null ? draftRulesEn : (targetEvent != null && targetEvent.has("rules_en") && !targetEvent.get("rules_en").isJsonNull() ? targetEvent.get("rules_en").getAsString() : null), 1000);
        this.method_25429(rulesEnField);


        // --- Shared widgets (Tag, dates, buttons) ---
        this.tagField = new class_342(this.field_22793, fieldX, panelY + 208, halfW, 16, class_2561.method_43470("Tag"));
        this.tagField.method_1880(30);
        this.tagField.method_47404(class_2561.method_43470("Tag (ex: PARCOURS)"));
        if (draftTag != null) this.tagField.method_1852(draftTag);
        else if (targetEvent != null && targetEvent.has("tag") && !targetEvent.get("tag").isJsonNull()) this.tagField.method_1852(targetEvent.get("tag").getAsString());
        this.method_25429(tagField);

        // The colour field is 22 narrower than a half column so it ends at fieldX + 306, leaving a
        // 4-pixel gap before the 18-wide swatch render draws at fieldX + 310.
        this.tagColorField = new class_342(this.field_22793, fieldX + halfW + 8, panelY + 208, halfW - 22, 16, class_2561.method_43470("Couleur Tag"));
        this.tagColorField.method_1880(10);
        this.tagColorField.method_47404(class_2561.method_43470("ex: #00FFAA"));
        if (draftTagColor != null) this.tagColorField.method_1852(draftTagColor);
        else if (targetEvent != null && targetEvent.has("tag_color") && !targetEvent.get("tag_color").isJsonNull()) this.tagColorField.method_1852(targetEvent.get("tag_color").getAsString());
        this.method_25429(tagColorField);

        // Start date & time parsing
        String defaultDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        String defaultTime = "20:00";
        // A stored date_start is recognised in two forms: dd/MM/yyyy with an optional time after a
        // space, reordered below, or anything else, split on spaces into date and time parts.
        if (targetEvent != null && targetEvent.has("date_start") && !targetEvent.get("date_start").isJsonNull()) {
            String dateStartVal = targetEvent.get("date_start").getAsString();
            // Only the leading dd/MM/yyyy pattern is checked. dd/MM/yyyy HH:mm splits into day,
            // month and year and becomes yyyy-MM-dd with HH:mm as the time; an exception inside
            // keeps today's date and 20:00.
            if (dateStartVal.matches("^\\d{2}/\\d{2}/\\d{4}.*")) {
                try {
                    String[] parts = dateStartVal.split(" ");
                    String[] dParts = parts[0].split("/");
                    defaultDate = dParts[2] + "-" + dParts[1] + "-" + dParts[0];
                    if (parts.length >= 2) defaultTime = parts[1];
                } catch (Exception ignored) {}
            } else {
                // This form matches what submitForm sends, yyyy-MM-dd then HH:mm, so a value saved
                // from this screen reloads unchanged.
                String[] parts = dateStartVal.split(" ");
                if (parts.length >= 1) defaultDate = parts[0];
                if (parts.length >= 2) defaultTime = parts[1];
            }
        }

        this.startDateField = new class_342(this.field_22793, fieldX, panelY + 240, halfW, 16, class_2561.method_43470("Date"));
        // The draft wins over the parsed or default value. The default date is today in the
        // system's default time zone, recomputed each init, but it only reaches a field that had
        // no draft.
        this.startDateField.method_1852(draftStartDate != null ? draftStartDate : defaultDate);
        this.method_25429(startDateField);

        this.startTimeField = new class_342(this.field_22793, fieldX + halfW + 8, panelY + 240, halfW, 16, class_2561.method_43470("Heure"));
        this.startTimeField.method_1852(draftStartTime != null ? draftStartTime : defaultTime);
        this.method_25429(startTimeField);

        // --- Option Selectors ---
        this.statusBtn = this.method_37063(new LeagueButton(fieldX, panelY + 263, halfW, 16, class_2561.method_43470(getStatusLabel()), (btn) -> {
            cycleStatus();
            updateOptionButtons();
        }, 2));

        // Status and type handlers both change state and then call updateOptionButtons, which
        // relabels them; a type change can also move, show or switch off the second-row buttons.
        this.typeBtn = this.method_37063(new LeagueButton(fieldX + halfW + 8, panelY + 263, halfW, 16, class_2561.method_43470(getTypeLabel()), (btn) -> {
            cycleType();
            updateOptionButtons();
        }, 2));

        // Opens LeagueAdminSelectParcoursScreen with this screen as parent and the current list;
        // its callback replaces assignedParcours and relabels the button.
        this.parcoursBtn = this.method_37063(new LeagueButton(fieldX, panelY + 283, halfW, 16, class_2561.method_43470(getParcoursBtnLabel()), (btn) -> {
            if (this.field_22787 != null) {
                this.field_22787.method_1507(new LeagueAdminSelectParcoursScreen(this, assignedParcours, newList -> {
                    this.assignedParcours = newList;
                    if (this.parcoursBtn != null) {
                        this.parcoursBtn.method_25355(class_2561.method_43470(getParcoursBtnLabel()));
                    }
                }));
            }
        }, 2));

        // Toggles requireRegistration and relabels through the clicked button itself; its position
        // does not depend on this flag, so no layout pass is needed.
        this.registrationBtn = this.method_37063(new LeagueButton(fieldX + halfW + 8, panelY + 283, halfW, 16, class_2561.method_43470(getRegistrationLabel()), (btn) -> {
            requireRegistration = !requireRegistration;
            btn.method_25355(class_2561.method_43470(getRegistrationLabel()));
        }, 2));

        // Starts at the same spot as parcoursBtn; updateOptionButtons, called at the end of init,
        // moves or switches off whichever one the current type does not use.
        this.rulesetBtn = this.method_37063(new LeagueButton(fieldX, panelY + 283, halfW, 16, class_2561.method_43470(getRulesetLabel()),
                btn -> openRulesetPicker(), 2));

        // --- Submission Button & Cancel (y=305) ---
        String btnText = targetEvent != null ? "§a✓ Enregistrer" : (!proposalCommunityId.isBlank() ? "§a✓ Proposer l'Événement" : "§a✓ Créer L'Événement");
        // Label order: edit mode wins over community proposal, which wins over create. The click
        // only calls submitForm; the screen closes only after a successful response.
        this.submitBtn = this.method_37063(new LeagueButton(fieldX, panelY + 305, halfW, 20, class_2561.method_43470(btnText), (btn) -> {
            submitForm();
        }, 3));

        // Goes through method_25419, which returns to parentScreen; nothing is sent.
        this.cancelBtn = this.method_37063(new LeagueButton(fieldX + halfW + 8, panelY + 305, halfW, 20, class_2561.method_43470("← Annuler"), (btn) -> {
            this.method_25419();
        }, 1));

        // Initialize the selected options active status
        updateOptionButtons();
        // Must run after every button exists: updateOptionButtons places and labels the option
        // buttons, and updateTabButtons gives focus to the active tab's title field.
        updateTabButtons();
    }

    /**
     * Seeds the box when initialText is non-null and attaches a change listener that truncates to
     * maxLen; for example pasting 1200 characters into a 1000 box leaves the first 1000, and that
     * shortened text passes the length check. The listener belongs to the widget, so each rebuild
     * attaches it to the new box.
     */
    private void setupEditBox(class_7529 widget, String initialText, int maxLen) {
        if (initialText != null) {
            widget.method_44400(initialText);
        }
        widget.method_44401(text -> {
            if (text != null && text.length() > maxLen) {
                widget.method_44400(text.substring(0, maxLen));
            }
        });
    }

    /**
     * Recomputes the layout from the current screen size, fixes row 1 as status left and type
     * right, and arranges row 2 by mode. Community: registration left, ruleset right and enabled
     * only for tournaments, parcours off. Tournament: ruleset left, registration right. Parcours
     * or PokeKart: parcours left, registration right. Any other type: registration alone at full
     * width. A button unused in a layout gets both field_22764 and field_22763 set false.
     */
    private void updateOptionButtons() {
        int panelY = (this.field_22790 - PANEL_H) / 2;
        int panelX = (this.field_22789 - PANEL_W) / 2;
        int fieldX = panelX + 16;
        int fullW = PANEL_W - 32;
        int halfW = (fullW - 8) / 2;

        int row1Y = panelY + 263;
        int row2Y = panelY + 283;

        // Row 1: Status & Type (always visible)
        if (this.statusBtn != null) {
            statusBtn.method_46421(fieldX);
            statusBtn.method_46419(row1Y);
            statusBtn.method_25358(halfW);
            statusBtn.method_25355(class_2561.method_43470(getStatusLabel()));
        }
        if (this.typeBtn != null) {
            typeBtn.method_46421(fieldX + halfW + 8);
            typeBtn.method_46419(row1Y);
            typeBtn.method_25358(halfW);
            typeBtn.method_25355(class_2561.method_43470(getTypeLabel()));
        }

        boolean isCommunity = !proposalCommunityId.isBlank();
        // Returns early so community mode never reaches the per-type layouts below, whatever the
        // type.
        if (isCommunity) {
            if (this.parcoursBtn != null) { this.parcoursBtn.field_22764 = false; this.parcoursBtn.field_22763 = false; }
            if (this.registrationBtn != null) {
                this.registrationBtn.field_22764 = true; this.registrationBtn.method_46421(fieldX); this.registrationBtn.method_46419(row2Y); this.registrationBtn.method_25358(halfW); this.registrationBtn.method_25355(class_2561.method_43470(getRegistrationLabel()));
            }
            if (this.rulesetBtn != null) {
                this.rulesetBtn.field_22764 = true; this.rulesetBtn.method_46421(fieldX + halfW + 8); this.rulesetBtn.method_46419(row2Y); this.rulesetBtn.method_25358(halfW); this.rulesetBtn.field_22763 = "tournament".equals(selectedType); this.rulesetBtn.method_25355(class_2561.method_43470(getRulesetLabel()));
            }
            return;
        }

        boolean isTourney = "tournament".equals(selectedType);
        // Every type starting with parcours, plus pokekart, shares the parcours layout.
        boolean isParcours = selectedType.startsWith("parcours") || "pokekart".equals(selectedType);

        if (isTourney) {
            if (this.rulesetBtn != null) {
                this.rulesetBtn.field_22764 = true;
                this.rulesetBtn.field_22763 = true;
                this.rulesetBtn.method_46421(fieldX);
                this.rulesetBtn.method_46419(row2Y);
                this.rulesetBtn.method_25358(halfW);
                this.rulesetBtn.method_25355(class_2561.method_43470(getRulesetLabel()));
            }
            if (this.registrationBtn != null) {
                this.registrationBtn.field_22764 = true;
                this.registrationBtn.method_46421(fieldX + halfW + 8);
                this.registrationBtn.method_46419(row2Y);
                this.registrationBtn.method_25358(halfW);
                this.registrationBtn.method_25355(class_2561.method_43470(getRegistrationLabel()));
            }
            if (this.parcoursBtn != null) { this.parcoursBtn.field_22764 = false; this.parcoursBtn.field_22763 = false; }
        } else if (isParcours) {
            if (this.parcoursBtn != null) {
                this.parcoursBtn.field_22764 = true;
                this.parcoursBtn.field_22763 = true;
                this.parcoursBtn.method_46421(fieldX);
                this.parcoursBtn.method_46419(row2Y);
                this.parcoursBtn.method_25358(halfW);
                this.parcoursBtn.method_25355(class_2561.method_43470(getParcoursBtnLabel()));
            }
            if (this.registrationBtn != null) {
                this.registrationBtn.field_22764 = true;
                this.registrationBtn.method_46421(fieldX + halfW + 8);
                this.registrationBtn.method_46419(row2Y);
                this.registrationBtn.method_25358(halfW);
                this.registrationBtn.method_25355(class_2561.method_43470(getRegistrationLabel()));
            }
            if (this.rulesetBtn != null) { this.rulesetBtn.field_22764 = false; this.rulesetBtn.field_22763 = false; }
        } else {
            if (this.registrationBtn != null) {
                this.registrationBtn.field_22764 = true;
                this.registrationBtn.method_46421(fieldX);
                this.registrationBtn.method_46419(row2Y);
                this.registrationBtn.method_25358(fullW);
                this.registrationBtn.method_25355(class_2561.method_43470(getRegistrationLabel()));
            }
            if (this.parcoursBtn != null) { this.parcoursBtn.field_22764 = false; this.parcoursBtn.field_22763 = false; }
            if (this.rulesetBtn != null) { this.rulesetBtn.field_22764 = false; this.rulesetBtn.field_22763 = false; }
        }
    }

    /**
     * The active tab gets the §a§l prefix and the other §7; updateTabButtons reapplies these after
     * each switch.
     */
    private String getFrTabLabel() {
        return activeLangTab == 0 ? "§a§l🇫🇷 Version FR" : "§7🇫🇷 Version FR";
    }

    private String getEnTabLabel() {
        return activeLangTab == 1 ? "§a§l🇬🇧 Version EN" : "§7🇬🇧 Version EN";
    }

    /**
     * Restyles both tabs and moves focus to the title field of the now active language, which also
     * clears focus on every other text widget so typing cannot land in a hidden field.
     */
    private void updateTabButtons() {
        if (this.frTabBtn != null) {
            this.frTabBtn.method_25355(class_2561.method_43470(getFrTabLabel()));
            this.frTabBtn.setVariant(activeLangTab == 0 ? 0 : 2);
        }
        if (this.enTabBtn != null) {
            this.enTabBtn.method_25355(class_2561.method_43470(getEnTabLabel()));
            this.enTabBtn.setVariant(activeLangTab == 1 ? 0 : 2);
        }
        
        // Setup initial focus based on active tab
        if (activeLangTab == 0 && titleField != null) {
            focusSingleWidget(titleField);
        } else if (activeLangTab == 1 && titleEnField != null) {
            focusSingleWidget(titleEnField);
        }
    }

    /**
     * Sets focus true on target and false on each of the twelve text widgets, then passes target
     * to method_25395. The key and character overrides only feed a widget whose method_25370 is
     * true, so at most one of these fields receives typing.
     */
    private void focusSingleWidget(class_364 target) {
        if (titleField != null) titleField.method_25365(titleField == target);
        if (shortDescField != null) shortDescField.method_25365(shortDescField == target);
        if (descField != null) descField.method_25365(descField == target);
        if (rulesField != null) rulesField.method_25365(rulesField == target);
        
        if (titleEnField != null) titleEnField.method_25365(titleEnField == target);
        if (shortDescEnField != null) shortDescEnField.method_25365(shortDescEnField == target);
        if (descEnField != null) descEnField.method_25365(descEnField == target);
        if (rulesEnField != null) rulesEnField.method_25365(rulesEnField == target);
        
        if (tagField != null) tagField.method_25365(tagField == target);
        if (tagColorField != null) tagColorField.method_25365(tagColorField == target);
        if (startDateField != null) startDateField.method_25365(startDateField == target);
        if (startTimeField != null) startTimeField.method_25365(startTimeField == target);

        this.method_25395(target);
    }

    /**
     * PokeKart reads as all maps whatever the list holds; otherwise an empty list shows Tous (0)
     * and a list of 3 shows 3 sélec.
     */
    private String getParcoursBtnLabel() {
        if ("pokekart".equals(selectedType)) {
            return "🏎 Cartes : §aToutes";
        }
        if (assignedParcours.isEmpty()) return "🗺️ Parcours : §aTous (0)";
        return "🗺️ Parcours : §e" + assignedParcours.size() + " sélec.";
    }

    /**
     * Any status besides UPCOMING and ONGOING, including DRAFT or another loaded value, is
     * labelled as planned.
     */
    private String getStatusLabel() {
        switch (selectedStatus) {
            case "UPCOMING": return "Statut : §bÀ Venir (Publié)";
            case "ONGOING": return "Statut : §aEn Cours";
            default: return "Statut : §ePlanifié (Brouillon)";
        }
    }

    /**
     * Order is PLANNED, UPCOMING, ONGOING, then back to PLANNED; DRAFT joins at UPCOMING, and any
     * other loaded value goes to PLANNED on its first click. The raw value is sent as status.
     */
    private void cycleStatus() {
        if ("PLANNED".equals(selectedStatus) || "DRAFT".equals(selectedStatus)) selectedStatus = "UPCOMING";
        else if ("UPCOMING".equals(selectedStatus)) selectedStatus = "ONGOING";
        else selectedStatus = "PLANNED";
    }

    private String getRegistrationLabel() {
        return requireRegistration ? "📋 Inscription : §aRequise" : "📋 Inscription : §cNon";
    }

    /**
     * Non-tournaments always read Standard, matching submitForm, which sends anything_goes and
     * VELNEZA for them. Unknown ruleset ids are labeled Anything Goes.
     */
    private String getRulesetLabel() {
        if (!"tournament".equals(selectedType)) return "⚖ Règlement : Standard";
        if ("SHOWDOWN".equals(selectedRegulationEngine)) {
            return "⚖ Showdown : §e" + (selectedShowdownFormatName.isBlank() ? selectedShowdownFormatId : selectedShowdownFormatName);
        }
        // Only tournaments using the VELNEZA engine reach this switch; for example reg_i shows REG
        // I.
        String name = switch (selectedRuleset) {
            case "national_dex" -> "NatDex";
            case "custom_blacklist" -> "Blacklist";
            case "ubers" -> "Ubers";
            case "only_shiny_radiant" -> "Shiny/Rad";
            case "reg_i" -> "REG I";
            default -> "Anything Goes";
        };
        return "⚖ Règlement : §e" + name;
    }


    /**
     * Loads tournament formats on HttpExecutor and opens a picker. It needs a player and a session
     * key and returns silently without either. Each row id carries a velneza: or showdown:
     * prefix, which the callback uses to choose the engine.
     */
    private void openRulesetPicker() {
        if (this.field_22787 == null || this.field_22787.field_1724 == null) return;
        String session = BackendSync.activeSessionKey;
        // The UUID is sent without dashes and lower-cased, the same form submitForm uses for
        // X-Player-Uuid and player_uuid.
        String uuid = this.field_22787.field_1724.method_5845().replace("-", "").toLowerCase(Locale.ROOT);
        if (session == null || session.isBlank()) return;
        // The request and parsing run on HttpExecutor; every screen change and chat message is
        // posted back through field_22787.execute.
        CompletableFuture.runAsync(() -> {
            try {
                String config = VelneZaConfig.getResolvedLoupGarouBackendUrl();
                // Strips a trailing /api/loupgarou and then one trailing slash, so a configured
                // <base>/api/loupgarou or <base>/ both yield <base> before the events path is
                // appended.
                String base = config.endsWith("/api/loupgarou") ? config.substring(0, config.length() - "/api/loupgarou".length()) : config;
                if (base.endsWith("/")) base = base.substring(0, base.length() - 1);
                HttpRequest request = VelneZaHttpRequests.newBuilder()
                        .uri(URI.create(base + "/api/events/tournament-formats"))
                        .header("X-Session-Key", session).header("X-Player-Uuid", uuid)
                        .timeout(Duration.ofSeconds(10)).GET().build();
                HttpResponse<String> response = SharedHttpClient.INSTANCE.send(request,
                        HttpResponse.BodyHandlers.ofString());
                // The body is parsed before the status check so a JSON error field can become the
                // message; a non-JSON body throws instead, and either way the catch below reports
                // it in chat.
                JsonObject root = JsonParser.parseString(response.body()).getAsJsonObject();
                if (response.statusCode() != 200) throw new IllegalStateException(root.has("error") ? root.get("error").getAsString() : "HTTP " + response.statusCode());
                var rows = new ArrayList<LibrarySelectionScreen.SelectionItem>();
                // legacy entries become velneza: rows and showdown.formats entries become
                // showdown: rows, in that order; a format without section ends its description
                // with an empty part.
                if (root.has("legacy")) for (var e : root.getAsJsonArray("legacy")) {
                    var o = e.getAsJsonObject();
                    rows.add(new LibrarySelectionScreen.SelectionItem("velneza:" + o.get("id").getAsString(), o.get("name").getAsString(), "VelneZa · règlement spécial"));
                }
                JsonObject sd = root.has("showdown") ? root.getAsJsonObject("showdown") : new JsonObject();
                if (sd.has("formats")) for (var e : sd.getAsJsonArray("formats")) {
                    var o = e.getAsJsonObject();
                    // The battle mode is written into the description because the callback
                    // recovers it from there: a description containing 2v2 selects 2v2, anything
                    // else 1v1.
                    String mode = o.get("pokemon_battle_format").getAsString();
                    rows.add(new LibrarySelectionScreen.SelectionItem("showdown:" + o.get("id").getAsString(), o.get("name").getAsString(), "Showdown · " + mode + " · " + (o.has("section") ? o.get("section").getAsString() : "")));
                }
                // The callback finds the chosen row by id for its name, updates the selection
                // fields, then calls method_25426 to rebuild this screen's widgets, which relabels
                // rulesetBtn while the draft snapshot keeps typed text.
                this.field_22787.execute(() -> this.field_22787.method_1507(new AdminSelectionScreen(this, "Règlement du tournoi", rows, id -> {
                    if (id.startsWith("showdown:")) {
                        selectedRegulationEngine = "SHOWDOWN";
                        selectedShowdownFormatId = id.substring("showdown:".length());
                        for (var item : rows) if (item.id.equals(id)) { selectedShowdownFormatName = item.name; selectedPokemonBattleFormat = item.description.contains("2v2") ? "2v2" : "1v1"; break; }
                    } else {
                        selectedRegulationEngine = "VELNEZA";
                        selectedRuleset = LeagueEvent.normalizeRulesetId(id.substring("velneza:".length()));
                        // Picking a VelneZa ruleset clears the Showdown id and name, so the
                        // label falls back to the ruleset name.
                        selectedShowdownFormatName = ""; selectedShowdownFormatId = "";
                    }
                    this.method_25426();
                })));
            } catch (Exception error) {
                // A failed load leaves every selection unchanged; the message is only printed when
                // a player exists.
                this.field_22787.execute(() -> { if (this.field_22787.field_1724 != null) this.field_22787.field_1724.method_7353(class_2561.method_43470("§c[Tournoi] Formats indisponibles : " + error.getMessage()), false); });
            }
        }, HttpExecutor.INSTANCE);
    }

    /**
     * Any unlisted value, as well as standard, shows as Standard.
     */
    private String getTypeLabel() {
        switch (selectedType) {
            case "parcours_mercredi": return "Type : §bMerc.";
            case "parcours_weekend": return "Type : §dW-E";
            case "pokekart": return "Type : §bPokeKart";
            case "tournament": return "Type : §6Tournoi";
            case "lg": return "Type : §5Loup-Garou";
            default: return "Type : §7Standard";
        }
    }

    /**
     * Community mode toggles only between tournament and standard, and any other starting type
     * goes to tournament. Otherwise the order is parcours_mercredi, parcours_weekend, pokekart,
     * tournament, lg, standard and back, with an unknown value restarting at parcours_mercredi.
     */
    private void cycleType() {
        if (!this.proposalCommunityId.isBlank()) {
            this.selectedType = "tournament".equals(this.selectedType) ? "standard" : "tournament";
            return;
        }
        if ("parcours_mercredi".equals(selectedType)) selectedType = "parcours_weekend";
        else if ("parcours_weekend".equals(selectedType)) selectedType = "pokekart";
        else if ("pokekart".equals(selectedType)) selectedType = "tournament";
        else if ("tournament".equals(selectedType)) selectedType = "lg";
        else if ("lg".equals(selectedType)) selectedType = "standard";
        else selectedType = "parcours_mercredi";
    }

    /** Maps internal creation type to the event_type value sent to the backend. */
    private String eventTypeToSend() {
        // Paired with vifLabelToSend: tournament gives standard and tournament, lg gives lg and
        // lg, pokekart gives pokekart twice, and standard gives standard and event.
        if (selectedType.startsWith("parcours") || "pokekart".equals(selectedType)) return selectedType;
        if ("lg".equals(selectedType)) return "lg";
        return "standard";
    }

    /** Value of the vif_label field sent alongside event_type. */
    private String vifLabelToSend() {
        // This is the only field where tournament survives, which is how the constructor restores
        // it on edit.
        if ("tournament".equals(selectedType)) return "tournament";
        if (selectedType.startsWith("parcours") || "pokekart".equals(selectedType)) return selectedType;
        if ("lg".equals(selectedType)) return "lg";
        return "event";
    }

    /**
     * Used by submitForm only when the tag field is blank after trimming; for example lg gives
     * LOUP-GAROU and standard gives EVENT.
     */
    private String defaultTagForType() {
        if ("tournament".equals(selectedType)) return "TOURNOI";
        if ("lg".equals(selectedType)) return "LOUP-GAROU";
        if ("pokekart".equals(selectedType)) return "POKEKART";
        return selectedType.startsWith("parcours") ? "PARCOURS" : "EVENT";
    }


    // --- Interactions & Overrides ---

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Offers the click to the active tab's four text widgets in order, then to the shared
        // fields, and only then to the buttons through super. The first widget that accepts it
        // gets sole focus; hidden-tab widgets are skipped because they occupy the same area as the
        // visible ones.
        if (activeLangTab == 0) {
            if (titleField != null && titleField.method_25402(mouseX, mouseY, button)) {
                focusSingleWidget(titleField);
                return true;
            }
            if (shortDescField != null && shortDescField.method_25402(mouseX, mouseY, button)) {
                focusSingleWidget(shortDescField);
                return true;
            }
            if (descField != null && descField.method_25402(mouseX, mouseY, button)) {
                focusSingleWidget(descField);
                return true;
            }
            if (rulesField != null && rulesField.method_25402(mouseX, mouseY, button)) {
                focusSingleWidget(rulesField);
                return true;
            }
        } else {
            if (titleEnField != null && titleEnField.method_25402(mouseX, mouseY, button)) {
                focusSingleWidget(titleEnField);
                return true;
            }
            if (shortDescEnField != null && shortDescEnField.method_25402(mouseX, mouseY, button)) {
                focusSingleWidget(shortDescEnField);
                return true;
            }
            if (descEnField != null && descEnField.method_25402(mouseX, mouseY, button)) {
                focusSingleWidget(descEnField);
                return true;
            }
            if (rulesEnField != null && rulesEnField.method_25402(mouseX, mouseY, button)) {
                focusSingleWidget(rulesEnField);
                return true;
            }
        }

        if (tagField != null && tagField.method_25402(mouseX, mouseY, button)) {
            focusSingleWidget(tagField);
            return true;
        }
        if (tagColorField != null && tagColorField.method_25402(mouseX, mouseY, button)) {
            focusSingleWidget(tagColorField);
            return true;
        }
        if (startDateField != null && startDateField.method_25402(mouseX, mouseY, button)) {
            focusSingleWidget(startDateField);
            return true;
        }
        if (startTimeField != null && startTimeField.method_25402(mouseX, mouseY, button)) {
            focusSingleWidget(startTimeField);
            return true;
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Key presses go only to a focused widget of the active tab or to a focused shared field,
        // first consumer wins; if none consumes the key, super handles it.
        if (activeLangTab == 0) {
            if (titleField != null && titleField.method_25370() && titleField.method_25404(keyCode, scanCode, modifiers)) return true;
            if (shortDescField != null && shortDescField.method_25370() && shortDescField.method_25404(keyCode, scanCode, modifiers)) return true;
            if (descField != null && descField.method_25370() && descField.method_25404(keyCode, scanCode, modifiers)) return true;
            if (rulesField != null && rulesField.method_25370() && rulesField.method_25404(keyCode, scanCode, modifiers)) return true;
        } else {
            if (titleEnField != null && titleEnField.method_25370() && titleEnField.method_25404(keyCode, scanCode, modifiers)) return true;
            if (shortDescEnField != null && shortDescEnField.method_25370() && shortDescEnField.method_25404(keyCode, scanCode, modifiers)) return true;
            if (descEnField != null && descEnField.method_25370() && descEnField.method_25404(keyCode, scanCode, modifiers)) return true;
            if (rulesEnField != null && rulesEnField.method_25370() && rulesEnField.method_25404(keyCode, scanCode, modifiers)) return true;
        }

        if (tagField != null && tagField.method_25370() && tagField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (tagColorField != null && tagColorField.method_25370() && tagColorField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (startDateField != null && startDateField.method_25370() && startDateField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (startTimeField != null && startTimeField.method_25370() && startTimeField.method_25404(keyCode, scanCode, modifiers)) return true;
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        // Typed characters follow the same routing as key presses, so a hidden tab's field never
        // receives text even if it held focus before a switch.
        if (activeLangTab == 0) {
            if (titleField != null && titleField.method_25370() && titleField.method_25400(chr, modifiers)) return true;
            if (shortDescField != null && shortDescField.method_25370() && shortDescField.method_25400(chr, modifiers)) return true;
            if (descField != null && descField.method_25370() && descField.method_25400(chr, modifiers)) return true;
            if (rulesField != null && rulesField.method_25370() && rulesField.method_25400(chr, modifiers)) return true;
        } else {
            if (titleEnField != null && titleEnField.method_25370() && titleEnField.method_25400(chr, modifiers)) return true;
            if (shortDescEnField != null && shortDescEnField.method_25370() && shortDescEnField.method_25400(chr, modifiers)) return true;
            if (descEnField != null && descEnField.method_25370() && descEnField.method_25400(chr, modifiers)) return true;
            if (rulesEnField != null && rulesEnField.method_25370() && rulesEnField.method_25400(chr, modifiers)) return true;
        }

        if (tagField != null && tagField.method_25370() && tagField.method_25400(chr, modifiers)) return true;
        if (tagColorField != null && tagColorField.method_25370() && tagColorField.method_25400(chr, modifiers)) return true;
        if (startDateField != null && startDateField.method_25370() && startDateField.method_25400(chr, modifiers)) return true;
        if (startTimeField != null && startTimeField.method_25370() && startTimeField.method_25400(chr, modifiers)) return true;
        return super.method_25400(chr, modifiers);
    }

    private void submitForm() {
        // Validates title, date, time and session key in that order, stopping at the first failure
        // with a chat message when a player exists; only then builds the body and sends it on
        // HttpExecutor.
        String title = titleField.method_1882().trim();
        if (title.isEmpty()) {
            if (this.field_22787 != null && this.field_22787.field_1724 != null) {
                this.field_22787.field_1724.method_7353(class_2561.method_43470("§c✕ Le titre de l'événement est requis."), false);
            }
            return;
        }

        String dateStart = startDateField.method_1882().trim();
        String timeStart = startTimeField.method_1882().trim();
        // An empty time becomes 00:00 before validation, so besides the title only the date has to
        // be typed.
        if (timeStart.isEmpty()) timeStart = "00:00";
        String combinedDateStart = dateStart + " " + timeStart;

        // Only the digit layout is checked here, four, two and two digits joined by dashes, not
        // whether the month or day exist.
        if (!dateStart.matches("^\\d{4}-\\d{2}-\\d{2}$")) {
            if (this.field_22787 != null && this.field_22787.field_1724 != null) {
                this.field_22787.field_1724.method_7353(class_2561.method_43470("§c✕ Format de date invalide. Utilisez AAAA-MM-JJ (ex: 2026-07-28)."), false);
            }
            return;
        }

        if (!timeStart.matches("^\\d{2}:\\d{2}$")) {
            if (this.field_22787 != null && this.field_22787.field_1724 != null) {
                this.field_22787.field_1724.method_7353(class_2561.method_43470("§c✕ Format d'heure invalide. Utilisez HH:mm (ex: 20:00)."), false);
            }
            return;
        }

        String sessionKey = BackendSync.activeSessionKey;
        // playerUuid is empty when there is no player; the session check below runs either way.
        String playerUuid = (this.field_22787 != null && this.field_22787.field_1724 != null) ? this.field_22787.field_1724.method_5845().replace("-", "").toLowerCase() : "";
        if (sessionKey == null || sessionKey.isEmpty()) {
            if (this.field_22787 != null && this.field_22787.field_1724 != null) {
                this.field_22787.field_1724.method_7353(class_2561.method_43470("§c✕ Clé de session absente. Vous devez vous connecter en jeu (/velneza login) avant d'exécuter cette action."), false);
            }
            return;
        }

        // Update/Save sequence
        boolean isEdit = targetEvent != null || savedEventId != null;
        // Edits keep the loaded or already saved id. New ids are "evt_" followed by the current
        // epoch milliseconds. The same id is used in the follow-up tournament request.
        String eventId = targetEvent != null ? targetEvent.get("id").getAsString() : (savedEventId != null ? savedEventId : ("evt_" + System.currentTimeMillis()));

        // Blank tag and colour fall back to defaultTagForType and #00FFAA; the swatch in render
        // uses its own preview colour while the field is blank.
        String tagVal = (tagField != null && !tagField.method_1882().trim().isEmpty()) ? tagField.method_1882().trim() : defaultTagForType();
        String tagColorVal = (tagColorField != null && !tagColorField.method_1882().trim().isEmpty()) ? tagColorField.method_1882().trim() : "#00FFAA";

        // Every text value is trimmed; the EN fields are sent even when empty, as empty strings.
        JsonObject body = new JsonObject();
        body.addProperty("id", eventId);
        body.addProperty("title", titleField.method_1882().trim());
        body.addProperty("title_en", titleEnField.method_1882().trim());
        body.addProperty("tag", tagVal);
        body.addProperty("tag_color", tagColorVal);
        body.addProperty("short_desc", shortDescField.method_1882().trim());
        body.addProperty("short_desc_en", shortDescEnField.method_1882().trim());
        body.addProperty("description", descField.method_44405().trim());
        body.addProperty("description_en", descEnField.method_44405().trim());
        body.addProperty("rules", rulesField.method_44405().trim());
        body.addProperty("rules_en", rulesEnVal());
        body.addProperty("date_start", combinedDateStart);
        body.addProperty("status", selectedStatus);
        // Both event_type and the legacy vif_label are sent.
        body.addProperty("event_type", eventTypeToSend());
        body.addProperty("vif_label", vifLabelToSend());
        body.addProperty("require_registration", requireRegistration ? 1 : 0);
        // Outside tournaments the regulation fields are reset to anything_goes, VELNEZA and an
        // empty format id, so a choice made while the type was tournament is not sent.
        body.addProperty("ruleset_type", "tournament".equals(selectedType) ? selectedRuleset : "anything_goes");
        body.addProperty("regulation_engine", "tournament".equals(selectedType) ? selectedRegulationEngine : "VELNEZA");
        body.addProperty("showdown_format_id", "tournament".equals(selectedType) ? selectedShowdownFormatId : "");
        body.addProperty("pokemon_battle_format", selectedPokemonBattleFormat);
        body.addProperty("player_uuid", playerUuid);
        // Community proposals carry the tournament settings inside the body, with format 1v1 and
        // single_elimination, instead of the separate request made after a direct save.
        if (!proposalCommunityId.isBlank()) {
            body.addProperty("community_id", proposalCommunityId);
            if ("tournament".equals(selectedType)) {
                JsonObject tournament = new JsonObject();
                tournament.addProperty("format", "1v1");
                tournament.addProperty("pokemon_battle_format", selectedPokemonBattleFormat);
                tournament.addProperty("bracket_type", "single_elimination");
                tournament.addProperty("ruleset_type", selectedRuleset);
                tournament.addProperty("regulation_engine", selectedRegulationEngine);
                tournament.addProperty("showdown_format_id", selectedShowdownFormatId);
                body.add("tournament", tournament);
            }
        }

        // staff1, the player's name, is set only when creating, so an edit or a resubmit after a
        // refused tournament request omits it.
        if (!isEdit && field_22787 != null && field_22787.field_1724 != null) {
            body.addProperty("staff1", field_22787.field_1724.method_5477().getString());
        }
        body.addProperty("origin", "ingame");

        // One list serves both keys: parcours in every case, and a deep copy as pokekart_maps for
        // PokeKart; the constructor reads pokekart_maps back only for pokekart.
        JsonArray parcoursArr = new JsonArray();
        for (String pName : assignedParcours) {
            parcoursArr.add(pName);
        }
        body.add("parcours", parcoursArr);
        // For PokeKart, the selected list is also sent as pokekart_maps.
        body.add("pokekart_maps", "pokekart".equals(selectedType) ? parcoursArr.deepCopy() : new JsonArray());

        // body, eventId, isEdit, sessionKey and playerUuid are fixed before the task starts, so
        // later edits to the form do not change this request.
        CompletableFuture.runAsync(() -> {
            try {
                String configUrl = VelneZaConfig.getResolvedLoupGarouBackendUrl();
                // Drops /api/loupgarou when the configured URL ends with it, then one trailing
                // slash, before appending the events path.
                String baseUrl = configUrl.endsWith("/api/loupgarou") ? configUrl.replace("/api/loupgarou", "") : configUrl;
                if (baseUrl.endsWith("/")) baseUrl = baseUrl.substring(0, baseUrl.length() - 1);

                String endpoint;
                // Community proposals go to /api/events/proposals, with PUT when editing;
                // otherwise an edit PUTs to /api/events/ plus the id and a creation POSTs to
                // /api/events.
                if (!proposalCommunityId.isBlank()) endpoint = baseUrl + "/api/events/proposals";
                else endpoint = isEdit ? baseUrl + "/api/events/" + eventId : baseUrl + "/api/events";

                HttpRequest.Builder reqBuilder = VelneZaHttpRequests.newBuilder()
                        .uri(URI.create(endpoint))
                        .header("X-Session-Key", sessionKey)
                        .header("X-Player-Uuid", playerUuid)
                        .header("Content-Type", "application/json")
                        .timeout(Duration.ofSeconds(5));

                if (isEdit) {
                    reqBuilder.PUT(HttpRequest.BodyPublishers.ofString(body.toString()));
                } else {
                    reqBuilder.POST(HttpRequest.BodyPublishers.ofString(body.toString()));
                }

                HttpResponse<String> response = SharedHttpClient.INSTANCE.send(reqBuilder.build(), HttpResponse.BodyHandlers.ofString());
                String tournamentError = "";
                // The tournament request follows only a direct save of a tournament that returned
                // 200 or 201, and reuses eventId so it attaches to the event just saved. Format
                // and bracket type come from the edited event when present, otherwise 1v1 and
                // single_elimination.
                if (proposalCommunityId.isBlank() && (response.statusCode() == 200 || response.statusCode() == 201) && "tournament".equals(selectedType)) {
                    JsonObject tournament = new JsonObject();
                    tournament.addProperty("format", targetEvent != null && targetEvent.has("tournament_format") ? targetEvent.get("tournament_format").getAsString() : "1v1");
                    tournament.addProperty("pokemon_battle_format", selectedPokemonBattleFormat);
                    tournament.addProperty("bracket_type", targetEvent != null && targetEvent.has("tournament_bracket_type") ? targetEvent.get("tournament_bracket_type").getAsString() : "single_elimination");
                    tournament.addProperty("ruleset_type", selectedRuleset);
                    tournament.addProperty("regulation_engine", selectedRegulationEngine);
                    tournament.addProperty("showdown_format_id", selectedShowdownFormatId);
                    tournament.addProperty("player_uuid", playerUuid);
                    HttpResponse<String> tournamentResponse = SharedHttpClient.INSTANCE.send(
                            VelneZaHttpRequests.newBuilder().uri(URI.create(baseUrl + "/api/events/" + eventId + "/tournament"))
                                    .header("X-Session-Key", sessionKey).header("X-Player-Uuid", playerUuid).header("Content-Type", "application/json")
                                    .timeout(Duration.ofSeconds(15)).POST(HttpRequest.BodyPublishers.ofString(tournament.toString())).build(),
                            HttpResponse.BodyHandlers.ofString());
                    // Only 200 counts as accepted for this request; any other status keeps its
                    // response body as the error text shown in chat.
                    if (tournamentResponse.statusCode() != 200) tournamentError = tournamentResponse.body();
                }
                final String finalTournamentError = tournamentError;

                if (this.field_22787 != null) {
                    // On success with a tournament error, eventId goes into savedEventId and the
                    // screen stays open, so the next submit becomes a PUT to the same id and
                    // retries the tournament request. Full success refreshes ParcoursEventState
                    // and the event fetch, then returns to parentScreen; 401, 403 and other codes
                    // only print a message.
                    this.field_22787.execute(() -> {
                        int code = response.statusCode();
                        if (code == 201 || code == 200) {
                            if (!finalTournamentError.isBlank()) {
                                savedEventId = eventId;
                                if (this.field_22787.field_1724 != null) this.field_22787.field_1724.method_7353(class_2561.method_43470("§c✕ Événement sauvegardé, mais règlement tournoi refusé : " + finalTournamentError), false);
                                return;
                            }
                            if (this.field_22787.field_1724 != null) {
                                String actionStr = !proposalCommunityId.isBlank() ? "soumis pour validation" : (isEdit ? "modifié" : "créé");
                                this.field_22787.field_1724.method_7353(class_2561.method_43470("§a✓ Événement §e" + title + " §a" + actionStr + " avec succès !"), false);
                            }
                            ParcoursEventState.forceRefresh();
                            GoogleSheetsSync.fetchEventsAsync(this.field_22787, null);
                            this.field_22787.method_1507(parentScreen);
                        } else if (code == 403 || code == 401) {
                            if (this.field_22787.field_1724 != null) {
                                this.field_22787.field_1724.method_7353(class_2561.method_43470("§c✕ Erreur 403/401 : Vous devez être connecté avec les droits d'administration. Tapez /velneza login puis réessayez."), false);
                            }
                        } else {
                            if (this.field_22787.field_1724 != null) {
                                this.field_22787.field_1724.method_7353(class_2561.method_43470("§c✕ Erreur du serveur (" + code + ")."), false);
                            }
                        }
                    });
                }
            } catch (Exception e) {
                // Any exception, including a timeout after 5 seconds for the save or 15 for the
                // tournament request, ends here with no chat message, and the screen stays open.
                VelneZaDiagnostics.exception("Unhandled VelneZa exception", e);
            }
        }, HttpExecutor.INSTANCE);
    }

    /**
     * Trimmed like the other edit boxes submitForm reads.
     */
    private String rulesEnVal() {
        return rulesEnField.method_44405().trim();
    }

    @Override
    public void method_25394(class_332 ctx, int mx, int my, float delta) {
        // Draws the panel and header, then the active tab's labels and fields, the shared fields,
        // the option tooltips and the session warning, then super for the buttons, and the tooltip
        // last so it sits above everything.
        activeTooltip = null;

        int panelX = (this.field_22789 - PANEL_W) / 2;
        int panelY = (this.field_22790 - PANEL_H) / 2;

        LeagueUI.panel(ctx, panelX, panelY, PANEL_W, PANEL_H, 1f);
        // Community mode is checked before edit mode here, so editing inside a community still
        // shows the proposal title.
        String headerTitle = !proposalCommunityId.isBlank() ? "Proposer un Événement Communautaire" : (targetEvent != null ? "Éditer l'Événement (Bilingue)" : "Nouveau Événement (Bilingue)");
        LeagueUI.header(ctx, this.field_22793, panelX, panelY, PANEL_W, headerTitle, null, 1f);
        
        // The header badge goes 6 past the end of the ✦-prefixed title and is skipped when it
        // would start within 20 of the panel's right edge, so a long title drops the badge instead
        // of overflowing.
        int headerBadgeX = panelX + 14 + this.field_22793.method_1727("✦ " + headerTitle) + 6;
        if (headerBadgeX < panelX + PANEL_W - 20) {
            if (LeagueUI.infoBadge(ctx, this.field_22793, headerBadgeX, panelY + 7, 12, mx, my, 1f)) {
                activeTooltip = !proposalCommunityId.isBlank() ?
                    LeagueUI.tip("§b✦ Proposition Communautaire",
                        "§7Soumettez une proposition d'événement officiel pour votre guilde.",
                        "§eUtilité : §7Sera soumis pour validation aux modérateurs puis au calendrier.") :
                    LeagueUI.tip("§b✦ Éditeur d'Événements Avancé",
                        "§7Formulaire complet de création et d'édition d'événements VelneZa.",
                        "§eBilingue : §7Permet d'éditer simultanément en Français et en Anglais.",
                        "§eTournois : §7Compatible avec les règlements Showdown et arbres de combat.");
            }
        }

        int fieldX = panelX + 16;
        int fullW = PANEL_W - 32;
        int halfW = (fullW - 8) / 2;

        // Draw section labels and input components depending on activeLangTab
        if (activeLangTab == 0) {
            ctx.method_51433(this.field_22793, "Titre (FR) :", fieldX, panelY + 45, 0xFF94A3B8, false);
            // Each info badge sits 4 past its label's measured width, so it follows the label text
            // if the wording changes.
            int infoTitleX = fieldX + this.field_22793.method_1727("Titre (FR) :") + 4;
            if (LeagueUI.infoBadge(ctx, this.field_22793, infoTitleX, panelY + 44, 10, mx, my, 1f)) {
                activeTooltip = LeagueUI.tip("§b✦ Titre Officiel (FR)",
                    "§7Nom principal de l'événement affiché aux joueurs francophones.",
                    "§eUtilité : §7Visible sur les bannières, le calendrier et les annonces.",
                    "§8Limite : 80 caractères maximum."
                );
            }
            this.titleField.method_25394(ctx, mx, my, delta);

            ctx.method_51433(this.field_22793, "Description courte (FR) :", fieldX, panelY + 77, 0xFF94A3B8, false);
            int infoShortX = fieldX + this.field_22793.method_1727("Description courte (FR) :") + 4;
            if (LeagueUI.infoBadge(ctx, this.field_22793, infoShortX, panelY + 76, 10, mx, my, 1f)) {
                activeTooltip = LeagueUI.tip("§b✦ Description Courte (FR)",
                    "§7Résumé rapide en 1 ou 2 phrases percutantes.",
                    "§eUtilité : §7Affiché dans les aperçus rapides, listes et infobulles.",
                    "§8Limite : 150 caractères maximum."
                );
            }
            this.shortDescField.method_25394(ctx, mx, my, delta);

            ctx.method_51433(this.field_22793, "Description complète (FR) :", fieldX, panelY + 109, 0xFF94A3B8, false);
            int infoDescX = fieldX + this.field_22793.method_1727("Description complète (FR) :") + 4;
            if (LeagueUI.infoBadge(ctx, this.field_22793, infoDescX, panelY + 108, 10, mx, my, 1f)) {
                activeTooltip = LeagueUI.tip("§b✦ Description Complète (FR)",
                    "§7Présentation intégrale et immersive de l'événement.",
                    "§eUtilité : §7Visible sur la page de détails (déroulement, lore, récompenses).",
                    "§8Limite : 1000 caractères maximum."
                );
            }
            // The counter is right-aligned by subtracting its width from the field's right edge;
            // for example 245 characters draws 245/1000 ending at fieldX + fullW.
            String descCount = descField.method_44405().length() + "/1000";
            ctx.method_51433(this.field_22793, descCount, fieldX + fullW - this.field_22793.method_1727(descCount), panelY + 109, 0xFF64748B, false);
            this.descField.method_25394(ctx, mx, my, delta);

            ctx.method_51433(this.field_22793, "Règles (FR) :", fieldX, panelY + 153, 0xFF94A3B8, false);
            int infoRulesX = fieldX + this.field_22793.method_1727("Règles (FR) :") + 4;
            if (LeagueUI.infoBadge(ctx, this.field_22793, infoRulesX, panelY + 152, 10, mx, my, 1f)) {
                activeTooltip = LeagueUI.tip("§b✦ Règles & Arbitrage (FR)",
                    "§7Consignes de jeu, restrictions et conditions de victoire.",
                    "§eUtilité : §7Définit les règles officielles (objets bannis, arbitrage, sanctions).",
                    "§8Limite : 1000 caractères maximum."
                );
            }
            String rulesCount = rulesField.method_44405().length() + "/1000";
            ctx.method_51433(this.field_22793, rulesCount, fieldX + fullW - this.field_22793.method_1727(rulesCount), panelY + 153, 0xFF64748B, false);
            this.rulesField.method_25394(ctx, mx, my, delta);
        } else {
            ctx.method_51433(this.field_22793, "Title (EN) :", fieldX, panelY + 45, 0xFF94A3B8, false);
            int infoTitleEnX = fieldX + this.field_22793.method_1727("Title (EN) :") + 4;
            if (LeagueUI.infoBadge(ctx, this.field_22793, infoTitleEnX, panelY + 44, 10, mx, my, 1f)) {
                activeTooltip = LeagueUI.tip("§b✦ Official Title (EN)",
                    "§7Event name displayed for English-speaking players.",
                    "§eUtility : §7Calendar cards, banners and bot announcements.",
                    "§8Maximum 80 characters."
                );
            }
            this.titleEnField.method_25394(ctx, mx, my, delta);

            ctx.method_51433(this.field_22793, "Short Description (EN) :", fieldX, panelY + 77, 0xFF94A3B8, false);
            int infoShortEnX = fieldX + this.field_22793.method_1727("Short Description (EN) :") + 4;
            if (LeagueUI.infoBadge(ctx, this.field_22793, infoShortEnX, panelY + 76, 10, mx, my, 1f)) {
                activeTooltip = LeagueUI.tip("§b✦ Short Description (EN)",
                    "§7Quick summary in 1 or 2 concise sentences.",
                    "§eUtility : §7Card previews and tooltip summaries.",
                    "§8Maximum 150 characters."
                );
            }
            this.shortDescEnField.method_25394(ctx, mx, my, delta);

            ctx.method_51433(this.field_22793, "Full Description (EN) :", fieldX, panelY + 109, 0xFF94A3B8, false);
            int infoDescEnX = fieldX + this.field_22793.method_1727("Full Description (EN) :") + 4;
            if (LeagueUI.infoBadge(ctx, this.field_22793, infoDescEnX, panelY + 108, 10, mx, my, 1f)) {
                activeTooltip = LeagueUI.tip("§b✦ Full Description (EN)",
                    "§7Complete overview and immersion of the event.",
                    "§eUtility : §7Displayed on full details page (steps, lore, prizes).",
                    "§8Maximum 1000 characters."
                );
            }
            String descEnCount = descEnField.method_44405().length() + "/1000";
            ctx.method_51433(this.field_22793, descEnCount, fieldX + fullW - this.field_22793.method_1727(descEnCount), panelY + 109, 0xFF64748B, false);
            this.descEnField.method_25394(ctx, mx, my, delta);

            ctx.method_51433(this.field_22793, "Rules (EN) :", fieldX, panelY + 153, 0xFF94A3B8, false);
            int infoRulesEnX = fieldX + this.field_22793.method_1727("Rules (EN) :") + 4;
            if (LeagueUI.infoBadge(ctx, this.field_22793, infoRulesEnX, panelY + 152, 10, mx, my, 1f)) {
                activeTooltip = LeagueUI.tip("§b✦ Rules & Restrictions (EN)",
                    "§7Official guidelines, restrictions and tournament terms.",
                    "§eUtility : §7Defines fair-play rules, bans and scoring system.",
                    "§8Maximum 1000 characters."
                );
            }
            String rulesEnCount = rulesEnField.method_44405().length() + "/1000";
            ctx.method_51433(this.field_22793, rulesEnCount, fieldX + fullW - this.field_22793.method_1727(rulesEnCount), panelY + 153, 0xFF64748B, false);
            this.rulesEnField.method_25394(ctx, mx, my, delta);
        }

        // Tags & color
        ctx.method_51433(this.field_22793, "Tag / Couleur (Hex) :", fieldX, panelY + 197, 0xFF94A3B8, false);
        int infoTagX = fieldX + this.field_22793.method_1727("Tag / Couleur (Hex) :") + 4;
        if (LeagueUI.infoBadge(ctx, this.field_22793, infoTagX, panelY + 196, 10, mx, my, 1f)) {
            activeTooltip = LeagueUI.tip("§b✦ Tag & Couleur de Bannière",
                "§7Catégorie de l'événement et teinte visuelle.",
                "§eTag : §7Ex: PARCOURS, TOURNOI, POKEKART, PVP, LOUP-GAROU.",
                "§eCouleur Hex : §7Code #RRGGBB (ex: #00FFAA, #38BDF8, #FFB830, #EF4444).",
                "§8Colore le badge et la lueur de la carte événement."
            );
        }

        this.tagField.method_25394(ctx, mx, my, delta);
        this.tagColorField.method_25394(ctx, mx, my, delta);

        // The swatch uses the colour field when it is # plus 6 or 8 hex digits: with 6, full alpha
        // is OR-ed in, so #112233 becomes 0xFF112233; with 8 the value is taken as written.
        // Anything else, or a parse failure, keeps the default preview colour.
        int swatchX = fieldX + fullW - 18;
        int swatchY = panelY + 208;
        int previewCol = 0xFF38BDF8;
        String hexText = tagColorField.method_1882().trim();
        if (hexText.startsWith("#") && (hexText.length() == 7 || hexText.length() == 9)) {
            try {
                long val = Long.parseLong(hexText.substring(1), 16);
                if (hexText.length() == 7) val |= 0xFF000000L;
                previewCol = (int) val;
            } catch (Exception ignored) {}
        }
        ModernRenderer.drawRoundedRectWithBorder(ctx, swatchX, swatchY, 18, 16, 4, previewCol, 0xFF24344D, 1);
        // Hovering the 18 by 16 swatch shows the raw text, even when it did not parse.
        if (mx >= swatchX && mx <= swatchX + 18 && my >= swatchY && my <= swatchY + 16) {
            activeTooltip = LeagueUI.tip("§b✦ Pastille Couleur Hex",
                "§7Aperçu direct de la couleur saisie : §e" + hexText
            );
        }

        // Times
        ctx.method_51433(this.field_22793, "Date / Heure (Europe/Paris) :", fieldX, panelY + 229, 0xFF94A3B8, false);
        int infoDateX = fieldX + this.field_22793.method_1727("Date / Heure (Europe/Paris) :") + 4;
        // The tooltip names Europe/Paris, but date_start is sent exactly as typed, with no zone
        // conversion in this screen.
        if (LeagueUI.infoBadge(ctx, this.field_22793, infoDateX, panelY + 228, 10, mx, my, 1f)) {
            activeTooltip = LeagueUI.tip("§b✦ Horodatage de Début",
                "§7Planifie l'heure de lancement de l'événement.",
                "§eFormat : §7Date AAAA-MM-JJ (ex: 2026-09-14) | Heure HH:mm (ex: 20:00).",
                "§eFuseau : §7Europe/Paris (UTC+1/UTC+2).",
                "§8Synchronise le compte à rebours et l'ouverture automatique."
            );
        }
        this.startDateField.method_25394(ctx, mx, my, delta);
        this.startTimeField.method_25394(ctx, mx, my, delta);

        // Tab tooltips
        if (frTabBtn != null && frTabBtn.method_49606()) {
            // From here on, button hover checks run after the field badges, and the last match in
            // this order sets activeTooltip.
            activeTooltip = LeagueUI.tip("§a✦ Version Française (FR)", "§7Renseignez les champs textuels en français.");
        }
        if (enTabBtn != null && enTabBtn.method_49606()) {
            activeTooltip = LeagueUI.tip("§a✦ English Version (EN)", "§7Provide event descriptions in English for international players.");
        }

        // Options tooltips
        if (statusBtn != null && statusBtn.method_49606()) {
            activeTooltip = LeagueUI.tip("§b✦ Statut de l'Événement",
                "§ePlanifié (Brouillon) : §7En cours de préparation, masqué aux joueurs.",
                "§bÀ Venir (Publié) : §7Validé et visible au calendrier avec compte à rebours.",
                "§aEn Cours : §7Événement actif maintenant, sessions ouvertes aux participants."
            );
        }
        if (typeBtn != null && typeBtn.method_49606()) {
            activeTooltip = LeagueUI.tip("§b✦ Type d'Événement",
                "§bParcours (Merc. / W-E) : §7Contre-la-montre et classements de course.",
                "§bPokeKart : §7Circuits karting et leaderboards PokeKart.",
                "§6Tournoi : §7Arbre de tournoi, bracket éliminatoire et règles Showdown.",
                "§5Loup-Garou : §7Session mini-jeu Loup-Garou.",
                "§7Standard : §7Événement libre polyvalent sans module imposé."
            );
        }
        if (parcoursBtn != null && parcoursBtn.method_49606()) {
            activeTooltip = LeagueUI.tip("§b✦ Sélection des Parcours / Circuits",
                "§7Définit les maps spécifiques autorisées pour cet événement.",
                "§eTous (0) : §7Tous les parcours du serveur sont éligibles.",
                "§8Cliquez pour ouvrir la sélection multi-critères."
            );
        }
        if (registrationBtn != null && registrationBtn.method_49606()) {
            activeTooltip = LeagueUI.tip("§b✦ Inscription Préalable",
                "§7Obligation pour les joueurs de s'inscrire avant l'événement.",
                "§aRequise : §7Permet de limiter les places et préparer les poules.",
                "§cNon : §7Accès libre à tous les joueurs sans pré-inscription."
            );
        }
        if (rulesetBtn != null && rulesetBtn.method_49606()) {
            activeTooltip = LeagueUI.tip("§b✦ Règlement & Format de Combat",
                "§7Règles compétitives appliquées aux combats du tournoi.",
                "§eShowdown : §7Formats officiels Smogon/VGC avec validation d'équipes.",
                "§eVelneZa : §7Règlements customisés (NatDex, REG I, Ubers, Anything Goes).",
                "§8Cliquez pour choisir le format."
            );
        }

        // Action buttons
        if (submitBtn != null && submitBtn.method_49606()) {
            String actText = !proposalCommunityId.isBlank() ? "Soumettre le Projet" : (targetEvent != null ? "Enregistrer les Modifications" : "Créer l'Événement");
            activeTooltip = LeagueUI.tip("§a✦ " + actText,
                "§7Sauvegarde les modifications et synchronise avec la base de données.",
                "§7Publie ou met à jour l'événement selon le statut sélectionné."
            );
        }
        if (cancelBtn != null && cancelBtn.method_49606()) {
            activeTooltip = LeagueUI.tip("§c✦ Annuler les Modifications",
                "§7Ferme l'éditeur sans enregistrer."
            );
        }

        // Shown whenever no session key is set, the same emptiness check that makes submitForm
        // stop with a login message.
        String sessionKey = BackendSync.activeSessionKey;
        if (sessionKey == null || sessionKey.isEmpty()) {
            ctx.method_51433(this.field_22793, "§c⚠️ Connexion manquante. Tapez /velneza login.", fieldX, panelY + 283, 0xFFFF5555, false);
        }

        // super draws the buttons added with method_37063; the text widgets were drawn above by
        // hand.
        super.method_25394(ctx, mx, my, delta);

        // Render tooltips above other layers
        if (activeTooltip != null && !activeTooltip.isEmpty()) {
            // Drawn after super so the tooltip lies on top of the buttons.
            ctx.method_51434(this.field_22793, activeTooltip, mx, my);
        }
    }

    @Override
    public boolean method_25421() { return false; }

    @Override
    public boolean method_25422() { return true; }

    @Override
    public void method_25419() {
        // Reached from the cancel button; returns to parentScreen without sending anything, and
        // does nothing when field_22787 is null.
        if (this.field_22787 != null) {
            this.field_22787.method_1507(parentScreen);
        }
    }

    // The panel draws its own background.
    @Override
    public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {}
}
