/*
 * Client screen for the player's Pokémon PC. It loads the PC state from /pc into a six-slot active
 * team and a reserve of five 30-cell pages, and draws them beside a stats panel for the selected
 * Pokémon. Clicks set selectedIdx and isSelectedInTeam and can start a drag, which releaseContent
 * turns into a /pc/transfer or /pc/position request. The sharing, healer, upgrade and sell actions
 * follow the same pattern: when a request completes, fetchStatus replaces every cached field and
 * calls buildButtons to recreate the action buttons for the current selection. Network callbacks
 * apply their changes through field_22787.execute, and method_25393 starts a refresh once a
 * reserve Pokémon's recovery deadline passes.
 */
package net.velneza.pokeadventure;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.systems.RenderSystem;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.velneza.arena.AuthoritativeBattleClient;
import net.velneza.arena.gui.ArenaClientBattleScreen;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.config.VelneZaConfig;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_1109;
import net.minecraft.class_1144;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import org.lwjgl.glfw.GLFW;

/**
 * Client-only screen. pcView keeps the whole last /pc reply, and playerData, capabilities, the
 * revisions and the two Pokémon lists are pieces that fetchStatus extracts from it.
 */
@Environment(EnvType.CLIENT)
public class PokeAdventurePcScreen extends PokeAdventureMenuScreen {
    /**
     * Screen shown again by the close button and by Escape. It is also handed to the starter
     * selection screen and drawn as the backdrop behind this one.
     */
    private final class_437 parentScreen;

    /**
     * The "player" object of the last successful reply. It stays null until the first load, so
     * helpers that read unlocked_slots, pc_level or the assignment fields check it first.
     */
    private JsonObject playerData = null;
    /**
     * Whole last /pc reply. It is the source of the coop mode, the host name, the healer slots and
     * the upgrade data, and it is null before the first successful fetch.
     */
    private JsonObject pcView = null;
    /**
     * Flags such as is_host, can_share and can_sell. The field starts as an empty object, so
     * capability() reports false for every key until data arrives.
     */
    private JsonObject capabilities = new JsonObject();
    /**
     * Revision token copied from the reply and echoed back as expected_revision in the transfer,
     * position and share requests. It stays JsonNull when the reply carries none.
     */
    private JsonElement revision = JsonNull.INSTANCE;
    /**
     * Sent as expected_pc_revision. assignRole leaves the field out while this is blank;
     * moveReserve and setShared always include it.
     */
    private String pcRevision = "";
    /**
     * Team entries are found by their slot_index and reserve entries by their pc_slot_index, never
     * by their position in these lists. Both lists are cleared and refilled on every successful
     * fetch.
     */
    private final List<JsonObject> activeTeam = new ArrayList<>();
    private final List<JsonObject> reserveList = new ArrayList<>();

    /**
     * True while a fetch is in flight. renderContent then shows only the loading text, so the
     * panels disappear briefly during each refresh.
     */
    private boolean isLoading = true;
    /**
     * Drawn in red in the footer whenever it is non-empty. A successful fetch clears it, which
     * brings back the controls hint.
     */
    private String statusMsg = "Chargement du PC...";
    private long animTicks = 0;
    /**
     * Server time minus local time, measured at the last fetch. It is added to the local clock
     * before comparing against server-issued pc_recovery_ready_at_ms deadlines.
     */
    private long serverClockOffsetMs = 0L;
    /**
     * Guard that lets method_25393 start only one recovery refresh at a time. Every outcome of
     * fetchStatus clears it, whether success, server error, parse error or network error.
     */
    private boolean recoveryRefreshPending = false;

    /**
     * Holds a team slot_index when isSelectedInTeam is set, and otherwise an absolute
     * pc_slot_index across all pages; -1 means nothing is selected.
     */
    private int selectedIdx = -1;
    private boolean isSelectedInTeam = false;

    /**
     * Drag state. A left press in clickContent sets it and releaseContent consumes it.
     * draggedFromTeam picks the request type on drop, and draggedFromIdx lets a drop back onto the
     * same team slot be ignored.
     */
    private boolean isDragging = false;
    private JsonObject draggedPokemon = null;
    private boolean draggedFromTeam = false;
    private int draggedFromIdx = -1;
    private double dragX = 0;
    private double dragY = 0;

    /**
     * Zero-based reserve page, kept in 0..4 by the arrow and tab buttons. A cell's absolute index
     * is reservePage * PAGE_SIZE plus its position in the 6×5 grid.
     */
    private int reservePage = 0;
    private static final int PAGE_SIZE = 30;
    /**
     * Capacity reported by the server. fetchStatus overwrites it with reserve_capacity, or with 15
     * per PC level when the reply lacks that field.
     */
    private int serverReserveCapacity = 15;

    /**
     * Reads pc_level clamped to 1..10; for example 12 gives 10 and 0 gives 1. A missing, null or
     * unreadable value gives 1.
     */
    private int pcLevel() {
        try {
            return playerData != null && playerData.has("pc_level") && !playerData.get("pc_level").isJsonNull()
                ? Math.max(1, Math.min(10, playerData.get("pc_level").getAsInt())) : 1;
        } catch (Exception e) { return 1; }
    }

    /**
     * The larger of 15 slots per PC level and the server's capacity. At level 3 (45) with a server
     * value of 60 the result is 60; with 30 it is 45. Cells at or above this index are drawn
     * locked and refused as drop targets.
     */
    private int reserveCap() { return Math.max(pcLevel() * 15, serverReserveCapacity); }

    /**
     * Returns -1 when pc_slot_index is absent or unreadable. No grid cell uses -1, so such an
     * entry never appears in the grid.
     */
    private int getPcSlotIndex(JsonObject p) {
        try {
            return p != null && p.has("pc_slot_index") ? p.get("pc_slot_index").getAsInt() : -1;
        } catch (Exception ignored) { return -1; }
    }

    /**
     * Linear scan of the reserve for the entry whose pc_slot_index equals the cell. It returns the
     * first match and null for an empty cell.
     */
    private JsonObject reserveAt(int slot) {
        for (JsonObject p : reserveList) if (getPcSlotIndex(p) == slot) return p;
        return null;
    }

    /**
     * A Pokémon counts as assigned when its role starts with field_ or pc_healer_, when a healer
     * slot holds its id, or when one of the player's machine fields names it. With no id or no
     * player data the answer is false. Assigned Pokémon get a role badge and cannot be dragged,
     * deposited or sold.
     */
    private boolean isPokemonAssigned(JsonObject p) {
        if (p == null || playerData == null) return false;
        String id = p.has("id") ? p.get("id").getAsString() : "";
        if (id == null || id.isEmpty()) return false;
        String role = PokeAdventureUi.getString(p, "role").toLowerCase(Locale.ROOT);
        if (role.startsWith("field_") || role.startsWith("pc_healer_")) return true;
        // Healer slots are read from pcView rather than playerData. An empty slot has a null
        // "pokemon" and is skipped.
        if (pcView != null && pcView.has("healers")) {
            JsonObject h = pcView.getAsJsonObject("healers");
            if (h.has("slots")) {
                for (JsonElement element : h.getAsJsonArray("slots")) {
                    JsonObject slot = element.getAsJsonObject();
                    if (slot.has("pokemon") && !slot.get("pokemon").isJsonNull()
                            && id.equals(slot.getAsJsonObject("pokemon").get("pokemon_id").getAsString()))
                        return true;
                }
            }
        }
        // Each building field is checked through isIdAssigned, so a missing or null field simply
        // does not match.
        return isIdAssigned(id, "generator_pokemon_id") || isIdAssigned(id, "generator_pokemon_id1") || isIdAssigned(id, "generator_pokemon_id2") || isIdAssigned(id, "generator_pokemon_id3")
            || isIdAssigned(id, "atelier_pokemon_id1") || isIdAssigned(id, "atelier_pokemon_id2") || isIdAssigned(id, "builders_barracks_pokemon_id1") || isIdAssigned(id, "builders_barracks_pokemon_id2")
            || isIdAssigned(id, "field_pokemon_plant_id") || isIdAssigned(id, "field_pokemon_water_id") || isIdAssigned(id, "furnace_pokemon_id")
            || isIdAssigned(id, "mine_pokemon_id") || isIdAssigned(id, "study_pokemon_id");
    }

    /**
     * Relies on playerData being non-null, which isPokemonAssigned checks before calling it.
     */
    private boolean isIdAssigned(String id, String field) {
        if (playerData.has(field) && !playerData.get(field).isJsonNull()) {
            return id.equals(playerData.get(field).getAsString());
        }
        return false;
    }

    /**
     * Turns a role key into a French label with an icon. Unknown roles are shown upper-cased and a
     * null role shows "Aucun".
     */
    private String formatRoleName(String role) {
        if (role == null) return "Aucun";
        return switch(role.toLowerCase()) {
            case "generator" -> "⚡ Centrale";
            case "atelier" -> "🔨 Atelier";
            case "field", "nursery_egg" -> "🌱 Champs";
            case "furnace" -> "🔥 Fourneau";
            case "mine" -> "⛏️ Mine";
            case "study" -> "📖 Étude";
            case "builders_barracks" -> "🏗️ Caserne";
            default -> role.toUpperCase();
        };
    }

    public PokeAdventurePcScreen(class_437 parentScreen) {
        super(class_2561.method_43470("Poke-Adventure — PC du Dresseur"));
        this.parentScreen = parentScreen;
    }

    /**
     * Calls super first, then builds the buttons from the still-empty state, then starts the
     * fetch. fetchStatus calls buildButtons again once data arrives.
     */
    @Override
    protected void initContent() {
        super.initContent();
        buildButtons();
        fetchStatus();
    }

    /**
     * False when the key is missing, so an older reply without a flag hides that action.
     */
    private boolean capability(String key) {
        return this.capabilities != null && this.capabilities.has(key) && this.capabilities.get(key).getAsBoolean();
    }

    /**
     * Coop mode is on only when pcView's "mode" text is exactly COOP; before the first load it is
     * off.
     */
    private boolean coop() {
        return this.pcView != null && "COOP".equals(PokeAdventureGroupClient.text(this.pcView, "mode"));
    }

    /**
     * Outside coop every player counts as host. In coop the is_host capability decides whether the
     * upgrade and healer buttons appear.
     */
    private boolean host() {
        return !coop() || capability("is_host");
    }

    /**
     * Time left before a Pokémon may leave the PC, in milliseconds. A paused recovery returns its
     * stored pc_recovery_remaining_ms. Otherwise the ready time is compared with the
     * server-adjusted clock: ready at 100000 with local time 95000 and an offset of +2000 leaves
     * 3000. A missing, null or unreadable value gives 0.
     */
    private long recoveryRemaining(JsonObject pokemon) {
        if (pokemon != null && PokeAdventureUi.getBool(pokemon, "pc_recovery_paused", false)
                && pokemon.has("pc_recovery_remaining_ms") && !pokemon.get("pc_recovery_remaining_ms").isJsonNull()) {
            try { return Math.max(0L, pokemon.get("pc_recovery_remaining_ms").getAsLong()); }
            catch (RuntimeException ignored) {}
        }
        if (pokemon == null || !pokemon.has("pc_recovery_ready_at_ms")
                || pokemon.get("pc_recovery_ready_at_ms").isJsonNull()) return 0L;
        long readyAt;
        try { readyAt = pokemon.get("pc_recovery_ready_at_ms").getAsLong(); }
        catch (RuntimeException ignored) { return 0L; }
        return Math.max(0L, readyAt - (System.currentTimeMillis() + serverClockOffsetMs));
    }

    private boolean isRecovering(JsonObject pokemon) { return recoveryRemaining(pokemon) > 0L; }

    /**
     * Healer speed factor from pcView, never below 1. It is 1 when healers or multiplier is
     * missing or unreadable.
     */
    private double healerMultiplier() {
        try {
            return pcView != null && pcView.has("healers")
                ? Math.max(1.0d, pcView.getAsJsonObject("healers").get("multiplier").getAsDouble()) : 1.0d;
        } catch (Exception ignored) {
            return 1.0d;
        }
    }

    /**
     * Estimated duration shown on deposit buttons, divided by the healer multiplier and rounded up
     * to at least one second. A 20-minute base with a multiplier of 2 gives 600 s, shown as
     * "10:00". Minutes do not wrap, so 3900 s shows as "65:00".
     */
    private String previewTimer(long baseMs) {
        long seconds = Math.max(1L, (long) Math.ceil(baseMs / healerMultiplier() / 1000.0d));
        return String.format(Locale.ROOT, "%02d:%02d", seconds / 60L, seconds % 60L);
    }

    /**
     * Rounds the remaining milliseconds up to whole seconds, so 1500 ms shows "00:02" and 0 ms
     * shows "00:00".
     */
    private String recoveryTimer(JsonObject pokemon) {
        long seconds = Math.max(0L, (recoveryRemaining(pokemon) + 999L) / 1000L);
        return String.format(Locale.ROOT, "%02d:%02d", seconds / 60L, seconds % 60L);
    }

    /**
     * Label for depositing a team Pokémon, with a preview of the PC recovery it would start. A
     * missing current_hp becomes -1, which skips both HP cases. max_hp is at least 1, which keeps
     * the ratio passed to durationMs defined.
     */
    private String depositLabel(JsonObject pokemon) {
        int current = pokemon != null && pokemon.has("current_hp") ? pokemon.get("current_hp").getAsInt() : -1;
        int maximum = pokemon != null && pokemon.has("max_hp") ? Math.max(1, pokemon.get("max_hp").getAsInt()) : 1;
        String status = "";
        if (pokemon != null && pokemon.has("status") && !pokemon.get("status").isJsonNull())
            status = pokemon.get("status").getAsString();
        else if (pokemon != null && pokemon.has("battle_status") && !pokemon.get("battle_status").isJsonNull())
            status = pokemon.get("battle_status").getAsString();
        // statusOrPp becomes true for a non-blank status or battle_status, or when any move has pp
        // below max_pp. It affects the care duration and the full-HP case.
        boolean statusOrPp = !status.isBlank();
        if (pokemon != null && pokemon.has("move_pp") && pokemon.get("move_pp").isJsonArray()) {
            for (JsonElement element : pokemon.getAsJsonArray("move_pp")) {
                if (!element.isJsonObject()) continue;
                JsonObject move = element.getAsJsonObject();
                if (move.has("pp") && move.has("max_pp") && move.get("pp").getAsInt() < move.get("max_pp").getAsInt()) {
                    statusOrPp = true;
                    break;
                }
            }
        }
        // A fainted Pokémon (0 HP) previews a fixed 20-minute rest, before the healer multiplier
        // is applied.
        if (current == 0) return (LanguageUtil.isEnglish() ? "📥 Deposit · rest " : "📥 Déposer · repos ") + previewTimer(20L * 60L * 1000L);
        // A Pokémon that is damaged but still standing gets a duration computed by
        // PokeAdventurePcRecoveryDisplay from its HP and the status/PP flag.
        if (current > 0 && current < maximum)
            return (LanguageUtil.isEnglish() ? "📥 Deposit · care " : "📥 Déposer · soins ")
                + previewTimer(PokeAdventurePcRecoveryDisplay.durationMs(current, maximum, statusOrPp));
        // At full HP, only a status or spent PP still triggers the 20-minute care preview;
        // otherwise the label is a plain deposit.
        if (statusOrPp) return (LanguageUtil.isEnglish() ? "📥 Deposit · care " : "📥 Déposer · soins ") + previewTimer(20L * 60L * 1000L);
        return LanguageUtil.isEnglish() ? "📥 Deposit" : "📥 Déposer";
    }

    /**
     * Team position of a Pokémon. A value of -1 when missing, null or unreadable is also how
     * buildButtons tells a reserve Pokémon from a team member.
     */
    private int getSlotIndex(JsonObject p) {
        if (p != null && p.has("slot_index") && !p.get("slot_index").isJsonNull()) {
            try { return p.get("slot_index").getAsInt(); } catch(Exception ignored) {}
        }
        return -1;
    }

    /**
     * Frame rectangle worked out by PokeAdventureUi from the screen's field_22789 and field_22790.
     * All layout helpers below build on it, so drawing and hit testing share the same geometry.
     */
    private int fx() { return PokeAdventureUi.frameX(this.field_22789); }
    private int fy() { return PokeAdventureUi.frameY(this.field_22790); }
    private int fw() { return PokeAdventureUi.frameW(this.field_22789); }
    private int fh() { return PokeAdventureUi.frameH(this.field_22790); }

    /**
     * Fixed-width stats panel on the left and team column on the right, with the reserve grid
     * taking the space between them.
     */
    private int statsX() { return fx() + 10; }
    private int statsW() { return 140; }
    private int teamW() { return 135; }
    private int teamX() { return fx() + fw() - 10 - teamW(); }
    private int teamSlotH() { return 36; }

    /**
     * With fx 0 and fw 600: statsX is 10, gridX 158, teamX 455 and gridW 289.
     */
    private int gridX() { return statsX() + statsW() + 8; }
    private int gridW() { return teamX() - 8 - gridX(); }
    private int topY() { return fy() + 48; }
    /**
     * Cell size clamped to 28..42 px. With gridW 289, (289 - 20) / 6 = 44, which is clamped to 42.
     */
    private int slotSize() { return Math.max(28, Math.min(42, (gridW() - 20) / 6)); }
    /**
     * Centres the six-column box, six cells plus five 4 px gaps, inside the grid area. With slot
     * 42 the box is 272 wide, so with gridX 158 and gridW 289 it starts at 166.
     */
    private int gridOffsetX() {
        int slot = slotSize();
        int boxW = 6 * slot + 20;
        return gridX() + (gridW() - boxW) / 2;
    }

    /**
     * Clears every widget with method_37067 and re-adds them for the current state. It runs after
     * each selection, page change or fetch, so each button's handler captures the values at build
     * time.
     */
    private void buildButtons() {
        this.method_37067();

        // Opens PokeAdventureTeamScreen with this screen as its parent.
        this.method_37063(new ModernPcButton(
            fx() + fw() - 238, fy() + fh() - 27, 120, 20,
            class_2561.method_43470(LanguageUtil.isEnglish() ? "Party / Order" : "Équipe / Ordre"), p -> {
                if (this.field_22787 != null) this.field_22787.method_1507(new PokeAdventureTeamScreen(this));
            }
        ));

        this.method_37063(new ModernPcButton(
            fx() + fw() - 110, fy() + fh() - 27, 100, 20,
            class_2561.method_43470(LanguageUtil.isEnglish() ? "✕ Close PC" : "✕ Fermer le PC"), p -> {
                if (this.field_22787 != null) this.field_22787.method_1507(parentScreen);
            }
        ));

        // The reserve always shows five pages, whatever the capacity; pages beyond the capacity
        // show locked cells.
        int totalPages = 5;
        if (totalPages > 1) {
            // The navigation row sits under the five cell rows: 5 × (42 + 4) + 6 = 236 px below
            // topY at full cell size.
            int navY = topY() + 5 * (slotSize() + 4) + 6;
            // Previous page, clamped at 0. The selection is cleared because selectedIdx is an
            // absolute slot that may lie on another page, and the rebuild refreshes the tab
            // states.
            this.method_37063(new ModernPcButton(gridOffsetX(), navY, 24, 18, class_2561.method_43470("◀"), p -> {
                reservePage = Math.max(0, reservePage - 1);
                selectedIdx = -1;
                buildButtons();
            }));
            // Next page, placed so its right edge lines up with the right edge of the grid box.
            this.method_37063(new ModernPcButton(gridOffsetX() + 6 * slotSize() + 20 - 24, navY, 24, 18, class_2561.method_43470("▶"), p -> {
                reservePage = Math.min(totalPages - 1, reservePage + 1);
                selectedIdx = -1;
                buildButtons();
            }));
            // Five 18 px tabs with 3 px gaps take 102 px; with a 272 px box they start 85 px in,
            // which centres them.
            int tabsW = 18, tabsGap = 3;
            int tabsX = gridOffsetX() + (6 * slotSize() + 20 - (tabsW * totalPages + tabsGap * (totalPages - 1))) / 2;
            for (int page = 0; page < totalPages; page++) {
                final int selectedPage = page;
                ModernPcButton tab = new ModernPcButton(
                        tabsX + page * (tabsW + tabsGap), navY, tabsW, 18, class_2561.method_43470(Integer.toString(page + 1)),
                        p -> { reservePage = selectedPage; selectedIdx = -1; buildButtons(); });
                // The current page's tab is made inactive, which ModernPcButton draws greyed out;
                // this marks the current page.
                tab.field_22763 = page != reservePage;
                method_37063(tab);
            }
        }
        // Only the host, or any player outside coop, gets the upgrade button and the healer
        // buttons.
        if (host()) {
            int pc = pcLevel();
            // When the reply has no upgrade data, an empty object stands in, so construction reads
            // as absent and the price as 0.
            JsonObject upgradeData = pcView != null && pcView.has("upgrade") ? pcView.getAsJsonObject("upgrade") : new JsonObject();
            boolean constructing = upgradeData.has("construction") && !upgradeData.get("construction").isJsonNull();
            int price = 0;
            if (upgradeData.has("cost") && !upgradeData.get("cost").isJsonNull()) {
                price = PokeAdventureUi.getInt(upgradeData.getAsJsonObject("cost"), "pokedollars", 0);
            }
            // Label priority: maximum level first, then an upgrade in progress, then the next
            // level and its pokedollar cost.
            String label = pc >= 10 ? "PC Niv. 10 · MAX"
                    : constructing ? (LanguageUtil.isEnglish() ? "🚧 PC upgrade active" : "🚧 PC en amélioration")
                    : (LanguageUtil.isEnglish() ? "⬆ PC " : "⬆ PC ") + pc + "→" + (pc + 1) + " · " + price + " $";
            ModernPcButton upgrade = new ModernPcButton(fx() + 10, fy() + fh() - 27, 170, 20,
                    class_2561.method_43470(label), p -> upgradePc());
            // The upgrade button is enabled only below level 10 and while no construction is
            // running.
            upgrade.field_22763 = pc < 10 && !constructing;
            this.method_37063(upgrade);
            addHealerButtons();
        }

        // Action buttons go under the 168 px stats panel, starting 172 px below topY, each 19 px
        // high and spaced every 23 px.
        if (selectedIdx >= 0) {
            JsonObject sel = getSelectedPokemon();
            if (sel != null) {
                String id = sel.get("id").getAsString();
                int sx = statsX();
                int sw = statsW();
                int by = topY() + 172;

                // An assigned Pokémon gets a disabled badge naming its job instead of deposit,
                // share and sell, plus the moves and evolutions buttons.
                if (isPokemonAssigned(sel)) {
                    String role = sel.has("role") ? sel.get("role").getAsString() : "";
                    ModernPcButton btn = new ModernPcButton(sx, by, sw, 19,
                        class_2561.method_43470("⚠️ " + formatRoleName(role)), p -> {});
                    btn.field_22763 = false;
                    this.method_37063(btn);
                    this.method_37063(new ModernPcButton(sx, by + 23, sw, 19, class_2561.method_43470(LanguageUtil.isEnglish() ? "✦ Moves" : "✦ Attaques"), p -> openMoveRelearner(id)));
                    this.method_37063(new ModernPcButton(sx, by + 46, sw, 19, class_2561.method_43470(LanguageUtil.isEnglish() ? "🧬 Evolutions" : "🧬 Évolutions"), p -> {
                        if (this.field_22787 != null) this.field_22787.method_1507(new PokeAdventureJournalScreen(this, "evolution", id));
                    }));
                } else {
                    // slot >= 0 means the Pokémon is in the team. Depositing sends target slot -1
                    // with role "research", which moves it to the reserve.
                    int slot = getSlotIndex(sel);
                    int actionY = by;
                    if (slot >= 0) {
                        this.method_37063(new ModernPcButton(sx, actionY, sw, 19,
                            class_2561.method_43470(depositLabel(sel)), p -> assignRole(id, -1, "research")));
                    } else {
                        // A reserve Pokémon goes into the first free unlocked team slot. It is
                        // blocked while recovering or when no slot is free, and each blocked case
                        // is shown as a disabled button.
                        int freeSlot = findFirstFreeSlot();
                        if (isRecovering(sel)) {
                            ModernPcButton resting = new ModernPcButton(sx, actionY, sw, 19,
                                    class_2561.method_43470((LanguageUtil.isEnglish() ? "❤ Recovery " : "❤ Repos ") + recoveryTimer(sel)), p -> {});
                            resting.field_22763 = false;
                            this.method_37063(resting);
                        } else if (freeSlot >= 0) {
                            // The button shows freeSlot one-based but sends it zero-based, so slot
                            // 0 is labelled "Slot 1".
                            this.method_37063(new ModernPcButton(sx, actionY, sw, 19,
                                class_2561.method_43470(LanguageUtil.isEnglish() ? "📤 To Team (Slot " + (freeSlot + 1) + ")" : "📤 Équipe (Slot " + (freeSlot + 1) + ")"), p -> assignRole(id, freeSlot, "combat")));
                        } else {
                            ModernPcButton fullBtn = new ModernPcButton(sx, actionY, sw, 19,
                                class_2561.method_43470(LanguageUtil.isEnglish() ? "🔒 Team Full" : "🔒 Équipe pleine"), p -> {});
                            fullBtn.field_22763 = false;
                            this.method_37063(fullBtn);
                        }
                    }
                    actionY += 23;
                    // The sharing toggle appears only for reserve Pokémon and only with the
                    // can_share capability; it sends the opposite of the current state.
                    if (slot < 0 && capability("can_share")) {
                        boolean shared = sel.has("shared") && sel.get("shared").getAsBoolean();
                        this.method_37063(new ModernPcButton(sx, actionY, sw, 19,
                                class_2561.method_43470(shared ? (LanguageUtil.isEnglish() ? "🔓 Shared — disable" : "🔓 Partagé — désactiver")
                                        : (LanguageUtil.isEnglish() ? "🔒 Private — share" : "🔒 Privé — partager")),
                                p -> setShared(id, !shared)));
                        actionY += 23;
                    }
                    // is_starter is stored as an integer flag, where 1 means starter; a missing or
                    // null value counts as not a starter.
                    boolean isStarter = sel.has("is_starter") && !sel.get("is_starter").isJsonNull() && sel.get("is_starter").getAsInt() == 1;
                    // When the team and reserve together hold at most one Pokémon, selling is
                    // blocked so the player always keeps one.
                    boolean isLastPoke = (activeTeam.size() + reserveList.size()) <= 1;
                    
                    // Only four IVs go into the price, and missing ones count as 0. The stats
                    // panel counts missing IVs as 15 instead.
                    int ivHp = sel.has("iv_hp") ? sel.get("iv_hp").getAsInt() : 0;
                    int ivAtk = sel.has("iv_atk") ? sel.get("iv_atk").getAsInt() : 0;
                    int ivDef = sel.has("iv_def") ? sel.get("iv_def").getAsInt() : 0;
                    int ivSpd = sel.has("iv_spd") ? sel.get("iv_spd").getAsInt() : 0;
                    int totalIv = ivHp + ivAtk + ivDef + ivSpd;
                    int level = sel.has("level") ? sel.get("level").getAsInt() : 1;
                    
                    // Estimated sale price shown on the button. Level 10 with IVs 10, 20, 15 and 5
                    // gives 100 + 150 + 100 = 350. The amount reported after a sale comes from
                    // dollars_earned in the reply.
                    int sellPrice = 100 + (level * 15) + (totalIv * 2);
                    
                    String sellBtnLabel = isStarter ? "🛡 Starter" : isLastPoke ? "🔒 Dernier Pokémon" : "💰 Vendre (+" + sellPrice + " $)";
                    // The handler checks the starter and last-Pokémon flags again, on top of the
                    // button's enabled state.
                    class_4185 sellBtn = new ModernPcButton(sx, actionY, sw, 19, class_2561.method_43470(sellBtnLabel),
                            p -> { if (!isStarter && !isLastPoke) sellPokemon(id); });
                    // Selling needs can_sell and is refused for starters, for the last Pokémon and
                    // during recovery.
                    sellBtn.field_22763 = capability("can_sell") && !isStarter && !isLastPoke && !isRecovering(sel);
                    // Without can_sell the sell button is not added at all, and actionY does not
                    // move, so the following buttons close the gap.
                    if (capability("can_sell")) { this.method_37063(sellBtn); actionY += 23; }
                    // In coop, a non-host can still open moves and evolutions for Pokémon in their
                    // own team.
                    boolean canEditPokemon = !coop() || host() || slot >= 0;
                    if (canEditPokemon) {
                        this.method_37063(new ModernPcButton(sx, actionY, sw, 19, class_2561.method_43470(LanguageUtil.isEnglish() ? "✦ Moves" : "✦ Attaques"), p -> openMoveRelearner(id)));
                        actionY += 23;
                        this.method_37063(new ModernPcButton(sx, actionY, sw, 19, class_2561.method_43470(LanguageUtil.isEnglish() ? "🧬 Evolutions" : "🧬 Évolutions"), p -> {
                            if (this.field_22787 != null) this.field_22787.method_1507(new PokeAdventureJournalScreen(this, "evolution", id));
                        }));
                    }
                }
            }
        }
    }

    /**
     * Requests the relearnable moves without blocking. On success it opens the relearner screen
     * with this screen as parent; on failure it shows the wrapped cause's message, or the error's
     * own message.
     */
    private void openMoveRelearner(String pokemonId) {
        statusMsg = "Chargement des attaques…";
        AuthoritativeBattleClient.get().relearnableMoves(pokemonId).thenAccept(response -> {
            if (field_22787 == null) return;
            field_22787.execute(() -> field_22787.method_1507(PokeAdventureMoveLearningScreen.forRelearner(this, response)));
        }).exceptionally(error -> {
            if (field_22787 != null) field_22787.execute(() -> statusMsg = "❌ " + (error.getCause() != null ? error.getCause().getMessage() : error.getMessage()));
            return null;
        });
    }

    /**
     * Looks the selection up by slot each time rather than keeping a reference, so a cell that
     * became empty after a refresh yields null and the panel shows the placeholder.
     */
    private JsonObject getSelectedPokemon() {
        if (selectedIdx < 0) return null;
        if (isSelectedInTeam) {
            for (JsonObject p : activeTeam) if (getSlotIndex(p) == selectedIdx) return p;
            return null;
        } else {
            return reserveAt(selectedIdx);
        }
    }

    /**
     * Returns the lowest unlocked team slot with no Pokémon, defaulting to one unlocked slot. With
     * four unlocked slots and Pokémon in slots 0 and 2 it returns 1; it returns -1 when all are
     * taken. Indexes outside the unlocked range are ignored.
     */
    private int findFirstFreeSlot() {
        if (playerData == null) return -1;
        int maxSlots = playerData.has("unlocked_slots") ? playerData.get("unlocked_slots").getAsInt() : 1;
        boolean[] busy = new boolean[maxSlots];
        for (JsonObject p : activeTeam) {
            int idx = getSlotIndex(p);
            if (idx >= 0 && idx < maxSlots) busy[idx] = true;
        }
        for (int i = 0; i < maxSlots; i++) if (!busy[i]) return i;
        return -1;
    }

    /**
     * Reloads the whole PC view. The order of steps matters: the reply's success is checked first,
     * then a required starter redirects away, then state is stored, and only at the end are the
     * buttons rebuilt.
     */
    private void fetchStatus() {
        isLoading = true;
        PokeAdventureHttp.json("/pc", null)
            .thenAccept(obj -> {
                if (field_22787 == null) return;
                field_22787.execute(() -> {
                    try {
                        if (!obj.get("success").getAsBoolean()) {
                            isLoading = false;
                            recoveryRefreshPending = false;
                            statusMsg = "Erreur de synchronisation du PC.";
                            return;
                        }
                        // A player without a starter is sent to the starter selection screen with
                        // this screen's parent, so leaving it does not return to this PC.
                        if (obj.has("starter_required") && obj.get("starter_required").getAsBoolean()) {
                            isLoading = false;
                            field_22787.method_1507(new PokeAdventureStarterSelectionScreen(parentScreen));
                            return;
                        }
                        this.pcView = obj;
                        // With the server clock at 1 000 000 ms and the local clock at 999 000 ms
                        // the offset is +1000; recoveryRemaining then adds it to the local time.
                        if (obj.has("server_time_ms") && !obj.get("server_time_ms").isJsonNull()) {
                            serverClockOffsetMs = obj.get("server_time_ms").getAsLong() - System.currentTimeMillis();
                        }
                        this.playerData = obj.getAsJsonObject("player");
                        this.capabilities = obj.has("capabilities") ? obj.getAsJsonObject("capabilities") : new JsonObject();
                        // Stored as a copy, and copied again each time it is put into a request
                        // body.
                        this.revision = obj.has("revision") ? obj.get("revision").deepCopy() : JsonNull.INSTANCE;
                        this.pcRevision = obj.has("pc_revision") ? obj.get("pc_revision").getAsString() : "";
                        // The fallback calls pcLevel(), which already reads the playerData
                        // assigned two lines above; moving this line earlier would use the
                        // previous player.
                        this.serverReserveCapacity = obj.has("reserve_capacity")
                            ? obj.get("reserve_capacity").getAsInt() : pcLevel() * 15;
                        // Lists are rebuilt from scratch. A team or pc element that is not an
                        // object throws, which the catch below reports as a sync error.
                        activeTeam.clear();
                        reserveList.clear();
                        if (obj.has("team")) {
                            for (JsonElement el : obj.getAsJsonArray("team")) activeTeam.add(el.getAsJsonObject());
                        }
                        if (obj.has("pc")) {
                            for (JsonElement el : obj.getAsJsonArray("pc")) reserveList.add(el.getAsJsonObject());
                        }
                        isLoading = false;
                        recoveryRefreshPending = false;
                        statusMsg = "";
                        // Rebuilds the buttons against the new data. selectedIdx is kept, so a
                        // selection survives a plain refresh if its cell is still occupied.
                        buildButtons();
                    } catch (Exception e) {
                        isLoading = false;
                        recoveryRefreshPending = false;
                        statusMsg = "Erreur de synchronisation du PC.";
                    }
                });
            }).exceptionally(ex -> {
                // On transport failure the loading state ends and the pending flag clears, so the
                // grid is drawn again with the old data.
                if (field_22787 != null) field_22787.execute(() -> { isLoading = false; recoveryRefreshPending = false; statusMsg = "Erreur réseau."; });
                return null;
            });
    }

    /**
     * Team moves and deposits without a chosen reserve cell.
     */
    private void assignRole(String pokemonId, int targetSlot, String role) {
        assignRole(pokemonId, targetSlot, role, null);
    }

    /**
     * Sends a move between team and reserve. target_slot is the team slot, or -1 together with
     * role "research" for the reserve; target_pc_slot picks a reserve cell when given. Each call
     * uses a fresh request_id and the revisions from the last fetch. Nothing is sent while there
     * is no player (field_1724 null).
     */
    private void assignRole(String pokemonId, int targetSlot, String role, Integer targetPcSlot) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;
        JsonObject body = new JsonObject();
        body.addProperty("pokemon_id", pokemonId);
        body.addProperty("target_slot", targetSlot);
        body.addProperty("role", role);
        if (targetPcSlot != null) body.addProperty("target_pc_slot", targetPcSlot);
        body.addProperty("request_id", UUID.randomUUID().toString());
        body.add("expected_revision", revision.deepCopy());
        // The PC revision is left out while none is known, unlike moveReserve and setShared.
        if (!pcRevision.isBlank()) body.addProperty("expected_pc_revision", pcRevision);
        statusMsg = "Transfert en cours...";
        PokeAdventureHttp.json("/pc/transfer", body)
            .thenAccept(obj -> {
                if (field_22787 == null) return;
                field_22787.execute(() -> {
                    try {
                        // Only a reply with success true clears the selection and refetches. A
                        // failure keeps the old state and shows the server's error, or "Erreur
                        // serveur" when error is missing or null.
                        if (obj.get("success").getAsBoolean()) {
                            if (mc.field_1724 != null) mc.field_1724.method_5783(class_3417.field_14627, PokeAdventureAudio.effects(0.8f), 1.2f);
                            selectedIdx = -1; fetchStatus();
                        } else {
                            statusMsg = "❌ " + (obj.has("error") && !obj.get("error").isJsonNull() ? obj.get("error").getAsString() : "Erreur serveur");
                            if (mc.field_1724 != null) mc.field_1724.method_5783(class_3417.field_15008, PokeAdventureAudio.effects(1.0f), 1.0f);
                        }
                    } catch (Exception e) { statusMsg = "Erreur de communication."; }
                });
            }).exceptionally(ex -> {
                if (field_22787 != null) field_22787.execute(() -> {
                    // The failure arrives wrapped, so its cause's message is shown when there is
                    // one.
                    statusMsg = "❌ " + (ex.getCause() == null ? ex.getMessage() : ex.getCause().getMessage());
                    if (mc.field_1724 != null) mc.field_1724.method_5783(class_3417.field_15008, PokeAdventureAudio.effects(1.0f), 1.0f);
                });
                return null;
            });
    }

    /**
     * Moves a reserve Pokémon to another reserve cell, possibly on another page. The reply's
     * content is not read: any completed request clears the selection and refetches, and the fresh
     * state shows the result.
     */
    private void moveReserve(String pokemonId, int targetPcSlot) {
        JsonObject body = new JsonObject();
        body.addProperty("pokemon_id", pokemonId);
        body.addProperty("target_pc_slot", targetPcSlot);
        body.addProperty("request_id", UUID.randomUUID().toString());
        body.add("expected_revision", revision.deepCopy());
        body.addProperty("expected_pc_revision", pcRevision);
        statusMsg = LanguageUtil.isEnglish() ? "Moving PC slot…" : "Déplacement dans le PC…";
        PokeAdventureHttp.json("/pc/position", body)
                .thenAccept(result -> {
                    if (field_22787 == null) return;
                    field_22787.execute(() -> {
                        selectedIdx = -1;
                        fetchStatus();
                    });
                })
                .exceptionally(error -> {
                    if (field_22787 != null) field_22787.execute(() -> statusMsg = "❌ " + (error.getCause() == null ? error.getMessage() : error.getCause().getMessage()));
                    return null;
                });
    }

    /**
     * Starts an upgrade to the next PC level. The current level and, when present, the player's
     * construction_revision are sent as expected values, and the server's message is shown with a
     * check mark before the refetch.
     */
    private void upgradePc() {
        JsonObject body = new JsonObject();
        body.addProperty("machine", "pc");
        body.addProperty("request_id", UUID.randomUUID().toString());
        body.addProperty("expected_machine_level", pcLevel());
        if (playerData != null && playerData.has("construction_revision")) body.add("expected_construction_revision", playerData.get("construction_revision"));
        statusMsg = LanguageUtil.isEnglish() ? "Starting PC upgrade…" : "Démarrage de l’amélioration du PC…";
        PokeAdventureHttp.json("/machine/upgrade", body)
                .thenAccept(result -> {
                    if (field_22787 == null) return;
                    field_22787.execute(() -> {
                        statusMsg = "✅ " + PokeAdventureUi.getString(result, "message");
                        fetchStatus();
                    });
                })
                .exceptionally(error -> {
                    if (field_22787 != null) field_22787.execute(() -> statusMsg = "❌ " + (error.getCause() == null ? error.getMessage() : error.getCause().getMessage()));
                    return null;
                });
    }

    /**
     * Two healer-slot buttons side by side above the grid, each at least 70 px wide. A slot
     * missing from the array is treated as an empty, locked object. The selection is captured when
     * the buttons are built, and a team selection is ignored.
     */
    private void addHealerButtons() {
        if (pcView == null || !pcView.has("healers")) return;
        JsonObject healers = pcView.getAsJsonObject("healers");
        if (!healers.has("slots")) return;
        JsonArray slots = healers.getAsJsonArray("slots");
        JsonObject selected = isSelectedInTeam ? null : getSelectedPokemon();
        int x = gridX();
        int y = fy() + 39;
        int w = Math.max(70, (gridW() - 4) / 2);
        for (int i = 0; i < 2; i++) {
            JsonObject slot = i < slots.size() && slots.get(i).isJsonObject() ? slots.get(i).getAsJsonObject() : new JsonObject();
            boolean unlocked = PokeAdventureUi.getBool(slot, "unlocked", false);
            JsonObject assigned = slot.has("pokemon") && !slot.get("pokemon").isJsonNull() ? slot.getAsJsonObject("pokemon") : null;
            // Label by state: an occupied slot shows its Pokémon with ×, an unlocked empty slot
            // offers to assign the selection, and a locked slot shows a lock.
            String label = assigned != null ? "🧚 " + (i + 1) + " " + PokeAdventureUi.getString(assigned, "display_name") + " ×"
                    : unlocked ? "🧚 " + (i + 1) + " " + (LanguageUtil.isEnglish() ? "Assign selected" : "Assigner sélection")
                    : "🔒 Fée " + (i + 1);
            // For an occupied slot, or when nothing is selected, the request carries an empty
            // pokemon_id; otherwise it carries the selected Pokémon's id. slot_number defaults to
            // 1.
            ModernPcButton button = new ModernPcButton(x + i * (w + 4), y, w, 18,
                    class_2561.method_43470(label), p -> assignHealer(PokeAdventureUi.getInt(slot, "slot_number", 1),
                    assigned == null && selected != null ? PokeAdventureUi.getString(selected, "id") : ""));
            // The types text is searched for "fairy" without regard to case, so only a Fairy-type
            // selection enables an empty slot.
            boolean selectedFairy = selected != null && PokeAdventureUi.getString(selected, "types").toLowerCase(Locale.ROOT).contains("fairy");
            button.field_22763 = unlocked && (assigned != null || selectedFairy);
            this.method_37063(button);
        }
    }

    /**
     * Sends the healer assignment with the healers block's own revision (default 0), not the PC
     * revisions. The reply is not read, and any completed request refetches.
     */
    private void assignHealer(int slot, String pokemonId) {
        JsonObject healers = pcView.getAsJsonObject("healers");
        JsonObject body = new JsonObject();
        body.addProperty("slot_number", slot);
        body.addProperty("pokemon_id", pokemonId);
        body.addProperty("request_id", UUID.randomUUID().toString());
        body.addProperty("expected_revision", PokeAdventureUi.getInt(healers, "revision", 0));
        PokeAdventureHttp.json("/pc/healers/assign", body)
                .thenAccept(result -> {
                    if (field_22787 == null) return;
                    field_22787.execute(() -> {
                        selectedIdx = -1;
                        fetchStatus();
                    });
                })
                .exceptionally(error -> {
                    if (field_22787 != null) field_22787.execute(() -> statusMsg = "❌ " + (error.getCause() == null ? error.getMessage() : error.getCause().getMessage()));
                    return null;
                });
    }

    /**
     * Sends the new sharing flag with both revisions and refetches when the request completes,
     * whatever the reply says.
     */
    private void setShared(String pokemonId, boolean shared) {
        JsonObject body = new JsonObject();
        body.addProperty("pokemon_id", pokemonId);
        body.addProperty("shared", shared);
        body.addProperty("request_id", UUID.randomUUID().toString());
        body.add("expected_revision", revision.deepCopy());
        body.addProperty("expected_pc_revision", pcRevision);
        statusMsg = LanguageUtil.isEnglish() ? "Updating sharing…" : "Mise à jour du partage…";
        PokeAdventureHttp.json("/pc/share", body)
                .thenAccept(result -> {
                    if (field_22787 == null) return;
                    field_22787.execute(() -> {
                        selectedIdx = -1;
                        fetchStatus();
                    });
                })
                .exceptionally(error -> {
                    if (field_22787 != null) field_22787.execute(() -> statusMsg = "❌ " + (error.getCause() == null ? error.getMessage() : error.getCause().getMessage()));
                    return null;
                });
    }

    /**
     * Unlike the other actions, this one builds its own POST to the resolved backend URL. It
     * identifies the player by the value of method_5845 and parses the reply text itself.
     */
    private void sellPokemon(String pokemonId) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;
        String uuid = mc.field_1724.method_5845();
        String url = VelneZaConfig.getResolvedBackendUrl() + "/api/poke-adventure/sell-pokemon";
        JsonObject payload = new JsonObject();
        payload.addProperty("uuid", uuid);
        payload.addProperty("pokemon_id", pokemonId);
        payload.addProperty("request_id", UUID.randomUUID().toString());
        String body = payload.toString();
        
        statusMsg = "Vente en cours...";
        HttpRequest req = PokeAdventureHttp.newBuilder()
                .uri(URI.create(url))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body))
                .build();
        PokeAdventureHttp.sendAsync(req, HttpResponse.BodyHandlers.ofString())
            .thenAccept(res -> {
                if (field_22787 == null) return;
                field_22787.execute(() -> {
                    try {
                        // An unparseable body, or one without success, falls into the catch and
                        // shows a sale error.
                        JsonObject obj = JsonParser.parseString(res.body()).getAsJsonObject();
                        if (obj.get("success").getAsBoolean()) {
                            // The chat message uses the server's dollars_earned, which is 0 when
                            // absent, not the estimate shown on the button.
                            int earn = obj.has("dollars_earned") ? obj.get("dollars_earned").getAsInt() : 0;
                            if (mc.field_1724 != null) {
                                mc.field_1724.method_5783(class_3417.field_14709, PokeAdventureAudio.effects(0.8f), 1.5f);
                                mc.field_1724.method_7353(class_2561.method_43470("§a💰 Pokémon vendu pour " + earn + " $ !"), false);
                            }
                            selectedIdx = -1;
                            fetchStatus();
                        } else {
                            statusMsg = "❌ " + (obj.has("error") ? obj.get("error").getAsString() : "Erreur serveur");
                            if (mc.field_1724 != null) mc.field_1724.method_5783(class_3417.field_15008, 1.0f, 1.0f);
                        }
                    } catch (Exception e) {
                        statusMsg = "Erreur lors de la vente.";
                    }
                });
            }).exceptionally(ex -> {
                if (field_22787 != null) field_22787.execute(() -> statusMsg = "❌ Erreur réseau.");
                return null;
            });
    }

    /**
     * Each tick, while idle, looks for a reserve Pokémon whose positive ready time has now passed,
     * and starts one refresh so its status comes from the server. The break plus
     * recoveryRefreshPending keeps this to one request until that fetch finishes.
     */
    @Override
    public void method_25393() {
        super.method_25393();
        this.animTicks++;
        if (!this.isLoading && !this.recoveryRefreshPending) {
            // Refresh once a reserve Pokémon's PC recovery has just ended
            for (JsonObject pokemon : reserveList) {
                if (pokemon.has("pc_recovery_ready_at_ms")
                        && !pokemon.get("pc_recovery_ready_at_ms").isJsonNull()
                        && pokemon.get("pc_recovery_ready_at_ms").getAsLong() > 0L
                        && recoveryRemaining(pokemon) <= 0L) {
                    recoveryRefreshPending = true;
                    fetchStatus();
                    break;
                }
            }
        }
    }

    /**
     * Draws in layers: backdrop and chat, a dimming overlay, the frame and header, the body with
     * scanlines, the footer, then the three panels clipped to the body, the dragged sprite above
     * everything, and finally super's content.
     */
    @Override
    protected void renderContent(class_332 ctx, int mx, int my, float delta) {
        if (this.parentScreen != null) renderBackdrop(ctx, this.parentScreen, mx, my, delta);
        else this.method_25420(ctx, mx, my, delta);
        renderMenuChat(ctx, mx, my, delta);

        int W = this.field_22789; int H = this.field_22790;
        int fx = fx(); int fy = fy();
        int fw = fw(); int fh = fh();

        // Semi-transparent black over the whole screen, which darkens the backdrop behind the
        // frame.
        ctx.method_25294(0, 0, W, H, 0xa0000000);
        ModernRenderer.drawRoundedRectWithBorder(ctx, fx, fy, fw, fh, 9, 0xFFF1F5F0, 0xFF7A96A8, 3);
        ModernRenderer.drawRoundedOutline(ctx, fx + 3, fy + 3, fw - 6, fh - 6, 7, 0xFFC9D6DC, 1);

        ModernRenderer.drawVerticalGradient(ctx, fx + 3, fy + 3, fw - 6, 32, 7, 0xFF1B4962, 0xFF286481);
        ctx.method_25294(fx + 3, fy + 34, fx + fw - 3, fy + 36, 0xFFE5C058);
        ctx.method_25294(fx + 3, fy + 36, fx + fw - 3, fy + 37, 0xFF8E7128);

        PokeAdventureMenuChrome.drawPokeball(ctx, fx + 20, fy + 19, 8);
        // In coop the header names the host from pcView's context, or shows nothing after the
        // prefix when context is missing.
        String contextLabel = coop() ? (LanguageUtil.isEnglish() ? "CO-OP AT " : "COOP CHEZ ") + (pcView.has("context") ? PokeAdventureGroupClient.text(pcView.getAsJsonObject("context"), "host_name") : "") : (LanguageUtil.isEnglish() ? "SOLO / MULTIPLAYER" : "SOLO / MULTIJOUEUR");
        // The title is trimmed to fw - 250 px, but never below 80, leaving room for the money
        // badge on the right.
        ctx.method_51433(this.field_22793, this.field_22793.method_27523("TERMINAL PC · " + contextLabel, Math.max(80, fw - 250)), fx + 34, fy + 15, 0xFFFFFFFF, true);

        if (playerData != null) {
            int dollars = playerData.has("pokedollars") ? playerData.get("pokedollars").getAsInt() : 0;
            int energy = playerData.has("energy_natural") ? playerData.get("energy_natural").getAsInt() : 0;
            String resStr = "💰 " + dollars + " $   ⚡ " + energy;
            // The badge width follows the text width plus 14 px padding and is anchored 12 px from
            // the frame's right edge.
            int resW = this.field_22793.method_1727(resStr) + 14;
            int resX = fx + fw - resW - 12;
            ModernRenderer.drawRoundedRect(ctx, resX, fy + 9, resW, 18, 4, 0x50000000);
            ctx.method_51433(this.field_22793, resStr, resX + 7, fy + 14, 0xFFFFE082, true);
        }

        int innerY = fy + 37; int innerH = fh - 68;
        ModernRenderer.drawVerticalGradient(ctx, fx + 3, innerY, fw - 6, innerH, 0, 0xFF0D1824, 0xFF142434);
        int gridColor = 0x0CFFFFFF;
        // Faint horizontal line every 6 px across the body.
        for (int y = innerY; y < innerY + innerH; y += 6) ctx.method_25294(fx + 4, y, fx + fw - 4, y + 1, gridColor);

        int footerY = fy + fh - 31;
        ModernRenderer.drawVerticalGradient(ctx, fx + 3, footerY, fw - 6, 28, 6, 0xFFF1F5F0, 0xFFE2E8F0);
        ctx.method_25294(fx + 3, footerY, fx + fw - 3, footerY + 1, 0xFFB0C4DE);
        // A pending status message replaces the controls hint.
        if (statusMsg != null && !statusMsg.isEmpty()) ctx.method_51433(this.field_22793, statusMsg, fx + 14, footerY + 10, 0xFFDC2626, false);
        else ctx.method_51433(this.field_22793, LanguageUtil.isEnglish() ? "[Drag & Drop] Move · [Click] Select · [Esc] Close" : "[Glisser-Déposer] Déplacer · [Clic] Sélectionner · [Échap] Fermer", fx + 14, footerY + 10, 0xFF50687C, false);

        if (isLoading) {
            ctx.method_25300(this.field_22793, "⏳ " + (statusMsg != null ? statusMsg : "Chargement..."), fx + fw / 2, fy + fh / 2, 0xFFE0F2F1);
        } else {
            // Clipping keeps sprites and labels inside the area between the header and the footer.
            // method_44380 afterwards ends that clip before the dragged sprite is drawn.
            clip(ctx, fx + 2, fy + 34, fx + fw - 2, footerY - 1);
            renderStatsPanel(ctx); renderReserveGrid(ctx, mx, my); renderActiveTeam(ctx, mx, my);
            ctx.method_44380();
        }

        // The dragged Pokémon follows the mouse, centred on it. Sprite lookup goes from shiny icon
        // to plain icon to front. Frames advance every 150 ms: at 1 000 650 ms with 4 frames, 6671
        // % 4 selects frame 3, read at x = frame × height from a strip of square frames.
        if (isDragging && draggedPokemon != null) {
            String rawSpecies = draggedPokemon.get("species").getAsString();
            boolean shiny = draggedPokemon.has("is_shiny") && draggedPokemon.get("is_shiny").getAsInt() == 1;
            String spriteQuery = (shiny ? "shiny_" : "") + rawSpecies;
            ArenaClientBattleScreen.SpriteInfo sprite = ArenaClientBattleScreen.getSpriteInfo(spriteQuery, "icon");
            if (sprite == null) sprite = ArenaClientBattleScreen.getSpriteInfo(rawSpecies, "icon");
            if (sprite == null) sprite = ArenaClientBattleScreen.getSpriteInfo(rawSpecies, "front");
            
            int spriteSize = 28;
            if (sprite != null && sprite.height > 0) {
                long time = System.currentTimeMillis();
                int frameIndex = (int) ((time / 150) % Math.max(1, sprite.totalFrames));
                ctx.method_25293(sprite.id, mx - spriteSize/2, my - spriteSize/2, spriteSize, spriteSize, frameIndex * sprite.height, 0.0F, sprite.height, sprite.height, sprite.width, sprite.height);
            } else {
                PokeAdventureMenuChrome.drawPokemonIcon(ctx, rawSpecies, mx - 12, my - 12, 24);
            }
        }
        super.renderContent(ctx, mx, my, delta);
    }

    /**
     * Draws six team rows. Rows at or beyond unlocked_slots (default 1) are locked, and the header
     * shows team size over unlocked slots.
     */
    private void renderActiveTeam(class_332 ctx, int mx, int my) {
        int activeW = teamW(); int activeH = teamSlotH();
        int unlockedSlots = playerData != null && playerData.has("unlocked_slots") ? playerData.get("unlocked_slots").getAsInt() : 1;
        ctx.method_51433(this.field_22793, "§6★ ÉQUIPE ACTIVE §7(" + activeTeam.size() + "/" + unlockedSlots + ")", teamX(), topY() - 12, 0xFFFFCA28, true);

        for (int i = 0; i < 6; i++) {
            int bx = teamX(); int by = topY() + i * (activeH + 4);
            boolean locked = i >= unlockedSlots;
            boolean hov = mx >= bx && mx < bx + activeW && my >= by && my < by + activeH;
            boolean sel = isSelectedInTeam && selectedIdx == i;

            // Colour priority is locked, then selected, then hovered, then normal.
            int bgTop = locked ? 0xFF1A1212 : sel ? 0xFF1C4D44 : hov ? 0xFF1E384C : 0xFF132230;
            int bgBottom = locked ? 0xFF120C0C : sel ? 0xFF0E322C : hov ? 0xFF142736 : 0xFF0A1520;
            int border = locked ? 0xFF3E1D1D : sel ? 0xFFFFD54F : hov ? 0xFF67E8F9 : 0xFF243E52;

            ModernRenderer.drawVerticalGradient(ctx, bx, by, activeW, activeH, 5, bgTop, bgBottom);
            ModernRenderer.drawRoundedOutline(ctx, bx, by, activeW, activeH, 5, border, sel ? 2 : 1);

            // While dragging, a hovered unlocked row gets a gold outline as a drop target.
            if (isDragging && !locked && hov) ModernRenderer.drawRoundedOutline(ctx, bx - 1, by - 1, activeW + 2, activeH + 2, 6, 0xFFFFD700, 2);

            if (!locked) {
                JsonObject found = null;
                for (JsonObject p : activeTeam) if (getSlotIndex(p) == i) { found = p; break; }
                if (found != null) {
                    // The Pokémon being dragged leaves a placeholder in its row instead of its
                    // sprite.
                    if (isDragging && draggedPokemon != null && found.get("id").getAsString().equals(draggedPokemon.get("id").getAsString())) {
                        ctx.method_51433(this.field_22793, "§8[Déplacement]", bx + 12, by + (activeH - 8) / 2, 0xFF555555, false);
                    } else {
                        String rawSpecies = found.get("species").getAsString();
                        String species = PokeAdventureMenuChrome.capitalizeWords(rawSpecies);
                        int level = found.has("level") ? found.get("level").getAsInt() : 1;
                        boolean shiny = found.has("is_shiny") && found.get("is_shiny").getAsInt() == 1;
                        
                        String spriteQuery = (shiny ? "shiny_" : "") + rawSpecies;
                        ArenaClientBattleScreen.SpriteInfo sprite = ArenaClientBattleScreen.getSpriteInfo(spriteQuery, "icon");
                        if (sprite == null) sprite = ArenaClientBattleScreen.getSpriteInfo(rawSpecies, "icon");
                        if (sprite == null) sprite = ArenaClientBattleScreen.getSpriteInfo(rawSpecies, "front");

                        int textLeft = bx + 6;
                        if (sprite != null && sprite.height > 0) {
                            int spriteSize = 28; int spriteX = bx + 4; int spriteY = by + (activeH - spriteSize) / 2;
                            long time = System.currentTimeMillis();
                            int frameIndex = (int) ((time / 150) % Math.max(1, sprite.totalFrames));
                            ctx.method_25293(sprite.id, spriteX, spriteY, spriteSize, spriteSize, frameIndex * sprite.height, 0.0F, sprite.height, sprite.height, sprite.width, sprite.height);
                            // When a sprite is drawn, the text shifts right to clear it; otherwise
                            // it starts 6 px in.
                            textLeft = bx + 34;
                        }
                        // A crown marks the first slot.
                        if (i == 0) ctx.method_51433(this.field_22793, "👑", bx + activeW - 14, by + 3, 0xFFFFD700, true);
                        
                        String nameText = (shiny ? "✨ " : "") + species;
                        ctx.method_51433(this.field_22793, this.field_22793.method_27523(nameText, activeW - 40), textLeft, by + 4, 0xFFFFFFFF, true);
                        ctx.method_51433(this.field_22793, "Niv. §e" + level, textLeft, by + 14, 0xFFB2DFDB, false);

                        // HP falls back to "hp" and then to 100 when current_hp or max_hp is
                        // missing, so the gauge can still be drawn.
                        int currentHp = found.has("current_hp") ? found.get("current_hp").getAsInt() : found.has("hp") ? found.get("hp").getAsInt() : 100;
                        int maxHp = found.has("max_hp") ? found.get("max_hp").getAsInt() : found.has("hp") ? found.get("hp").getAsInt() : 100;
                        PokeAdventureMenuChrome.drawHpGauge(ctx, this.field_22793, textLeft, by + 24, activeW - (textLeft - bx) - 6, 6, currentHp, maxHp, false);
                    }
                } else {
                    ctx.method_51433(this.field_22793, "§8-- Slot " + (i + 1) + " Vide --", bx + 12, by + (activeH - 8) / 2, 0xFF556677, false);
                }
            } else {
                ctx.method_51433(this.field_22793, "§8🔒 Slot Verrouillé", bx + 12, by + (activeH - 8) / 2, 0xFF666666, false);
            }
        }
    }

    /**
     * Draws the current page's 6×5 cells using absolute indexes, then the box counter bar under
     * them.
     */
    private void renderReserveGrid(class_332 ctx, int mx, int my) {
        int startX = gridOffsetX();  // centering
        int gridY = topY();
        int cols = 6; int rows = 5; int size = slotSize();
        int totalPages = 5;
        ctx.method_51433(this.field_22793, "§b🗃 RÉSERVE PC §7· Niv. §f" + pcLevel() + " §7(" + reserveList.size() + "/" + reserveCap() + ")", startX, topY() - 12, 0xFF38BDF8, true);

        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                // Page 2, row 1, column 3 gives 2 × 30 + 1 × 6 + 3 = 69.
                int index = reservePage * PAGE_SIZE + r * cols + c;
                int bx = startX + c * (size + 4); int by = gridY + r * (size + 4);
                boolean hov = mx >= bx && mx < bx + size && my >= by && my < by + size;
                boolean sel = !isSelectedInTeam && selectedIdx == index;
                JsonObject pokemon = reserveAt(index);
                boolean recovering = isRecovering(pokemon);
                // A recovering Pokémon gets red cell colours in every state, and selection only
                // changes its top shade.
                int bgTop = recovering ? (sel ? 0xFF6A2028 : 0xFF46171C) : sel ? 0xFF1C4D44 : hov ? 0xFF1E384C : 0xFF132230;
                int bgBottom = recovering ? 0xFF260C10 : sel ? 0xFF0E322C : hov ? 0xFF142736 : 0xFF0A1520;
                int border = recovering ? 0xFFEF5350 : sel ? 0xFFFFD54F : hov ? 0xFF67E8F9 : 0xFF243E52;

                ModernRenderer.drawVerticalGradient(ctx, bx, by, size, size, 5, bgTop, bgBottom);
                ModernRenderer.drawRoundedOutline(ctx, bx, by, size, size, 5, border, sel ? 2 : 1);

                // Only cells under the capacity light up as drop targets, matching the check in
                // releaseContent.
                if (isDragging && index < reserveCap() && hov) {
                    ModernRenderer.drawRoundedOutline(ctx, bx - 1, by - 1, size + 2, size + 2, 6, 0xFFFFD700, 2);
                }

                if (pokemon != null) {
                    if (isDragging && draggedPokemon != null && pokemon.get("id").getAsString().equals(draggedPokemon.get("id").getAsString())) {
                        ctx.method_25300(this.field_22793, "•", bx + size / 2, by + size / 2 - 4, 0xFF4A6878);
                    } else {
                        String species = pokemon.get("species").getAsString();
                        int level = pokemon.has("level") ? pokemon.get("level").getAsInt() : 1;
                        boolean shiny = pokemon.has("is_shiny") && pokemon.get("is_shiny").getAsInt() == 1;
                        
                        String spriteQuery = (shiny ? "shiny_" : "") + species;
                        ArenaClientBattleScreen.SpriteInfo sprite = ArenaClientBattleScreen.getSpriteInfo(spriteQuery, "icon");
                        if (sprite == null) sprite = ArenaClientBattleScreen.getSpriteInfo(species, "icon");
                        if (sprite == null) sprite = ArenaClientBattleScreen.getSpriteInfo(species, "front");
                        
                        // The red tint applies to everything drawn until it is reset two blocks
                        // down; the reset must stay, or the rest of the screen would be tinted.
                        if (recovering) RenderSystem.setShaderColor(1f, 0.28f, 0.28f, 1f);
                        if (sprite != null && sprite.height > 0) {
                            int spriteSize = size - 8; int spriteX = bx + 4; int spriteY = by + 2;
                            long time = System.currentTimeMillis();
                            int frameIndex = (int) ((time / 150) % Math.max(1, sprite.totalFrames));
                            ctx.method_25293(sprite.id, spriteX, spriteY, spriteSize, spriteSize, frameIndex * sprite.height, 0.0F, sprite.height, sprite.height, sprite.width, sprite.height);
                            ctx.method_25300(this.field_22793, "N." + level, bx + size / 2, by + size - 9, 0xFF80CBC4);
                        } else {
                            // Without a sprite, the first five letters of the species name stand
                            // in for the picture.
                            String shortSpecies = species.substring(0, Math.min(5, species.length()));
                            ctx.method_25300(this.field_22793, shortSpecies, bx + size / 2, by + 4, 0xFFFFFFFF);
                            ctx.method_25300(this.field_22793, "N." + level, bx + size / 2, by + size - 9, 0xFF80CBC4);
                        }
                        if (recovering) RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
                        if (recovering) {
                            // A dark red strip at the bottom of the cell shows the countdown,
                            // drawn over the level text.
                            ctx.method_25294(bx + 1, by + size - 12, bx + size - 1, by + size - 1, 0xD0801018);
                            ctx.method_25300(this.field_22793, recoveryTimer(pokemon), bx + size / 2, by + size - 10, 0xFFFFFFFF);
                        }

                        if (shiny) ctx.method_51433(this.field_22793, "✨", bx + 2, by + 2, 0xFFFFD700, true);
                        // In coop every occupied cell shows whether the Pokémon is shared.
                        if (coop()) {
                            boolean shared = pokemon.has("shared") && pokemon.get("shared").getAsBoolean();
                            ctx.method_51433(this.field_22793, shared ? "🔓" : "🔒", bx + size - 11, by + size - 11,
                                    shared ? 0xFF81C784 : 0xFFFFB74D, true);
                        }

                        // Assigned Pokémon are darkened and marked with their job's icon; an
                        // unknown role, including field_ and pc_healer_ roles, shows a lock.
                        if (isPokemonAssigned(pokemon)) {
                            ctx.method_25294(bx + 1, by + 1, bx + size - 1, by + size - 1, 0x80000000);
                            String role = pokemon.has("role") ? pokemon.get("role").getAsString() : "";
                            String roleIcon = switch(role.toLowerCase()) {
                                case "generator" -> "⚡";
                                case "atelier" -> "🔨";
                                case "field", "nursery_egg" -> "🌱";
                                case "furnace" -> "🔥";
                                case "mine" -> "⛏";
                                case "study" -> "📖";
                                case "builders_barracks" -> "🏗";
                                default -> "🔒";
                            };
                            ctx.method_51433(
                                this.field_22793,
                                roleIcon,
                                bx + size - 11,
                                by + 2,
                                0xFFFFFFFF,
                                true
                            );
                        }
                    }
                } else {
                    // Empty cells show a dot below the capacity and a lock above it. With a
                    // capacity of 45 on page 2 (slots 30–59), slots 30–44 show dots and 45–59 show
                    // locks.
                    if (index < reserveCap()) {
                        ctx.method_25300(this.field_22793, "•", bx + size / 2, by + size / 2 - 4, 0xFF2A4860);
                    } else {
                        ctx.method_25300(this.field_22793, "🔒", bx + size / 2, by + size / 2 - 4, 0xFF546E7A);
                    }
                }
            }
        }

        int navY = topY() + rows * (size + 4) + 6;
        int boxW = cols * size + 20;
        
        // The counter bar sits between the two arrow buttons, inset 28 px on each side.
        ModernRenderer.drawVerticalGradient(ctx, startX + 28, navY, boxW - 56, 18, 5, 0xFF162B3D, 0xFF0E1C28);
        ModernRenderer.drawRoundedOutline(ctx, startX + 28, navY, boxW - 56, 18, 5, 0xFF2A5070, 1);
        
        // Counts reserve Pokémon whose pc_slot_index falls on this page, out of 30.
        int countInBox = 0;
        for (JsonObject poke : reserveList) {
            int sIdx = getPcSlotIndex(poke);
            if (sIdx >= (reservePage * PAGE_SIZE) && sIdx < ((reservePage + 1) * PAGE_SIZE)) {
                countInBox++;
            }
        }
        
        String boxInfo = "📦 Boîte " + (reservePage + 1) + " / " + totalPages + "  (" + countInBox + "/" + PAGE_SIZE + ")";
        ctx.method_25300(this.field_22793, boxInfo, startX + boxW / 2, navY + 5, 0xFFFFE082);
    }

    /**
     * Stats panel for the selection, 168 px tall; buildButtons places its action buttons just
     * below it. With no selection it shows a prompt.
     */
    private void renderStatsPanel(class_332 ctx) {
        int panelX = statsX(); int panelY = topY(); int panelW = statsW(); int panelH = 168;
        ctx.method_51433(this.field_22793, "§6📊 ANALYSEUR", panelX + 2, topY() - 12, 0xFFFFCA28, true);

        ModernRenderer.drawVerticalGradient(ctx, panelX, panelY, panelW, panelH, 6, 0xEE111F2D, 0xEE0B1520);
        ModernRenderer.drawRoundedOutline(ctx, panelX, panelY, panelW, panelH, 6, 0xFF355E7A, 1);

        JsonObject sel = getSelectedPokemon();
        if (sel != null) {
            String rawSpecies = sel.get("species").getAsString();
            String species = PokeAdventureMenuChrome.capitalizeWords(rawSpecies);
            int level = sel.has("level") ? sel.get("level").getAsInt() : 1;
            boolean shiny = sel.has("is_shiny") && sel.get("is_shiny").getAsInt() == 1;
            boolean recovering = isRecovering(sel);

            int spriteSize = 36; int spriteX = panelX + panelW - spriteSize - 6; int spriteY = panelY + 4;
            ModernRenderer.drawCircle(ctx, spriteX + spriteSize / 2, spriteY + spriteSize - 4, 14, 0x3038BDF8);
            
            String spriteQuery = (shiny ? "shiny_" : "") + rawSpecies;
            // Here the front sprite is tried before the icon, the reverse of the grid and team
            // rows.
            ArenaClientBattleScreen.SpriteInfo frontSprite = ArenaClientBattleScreen.getSpriteInfo(spriteQuery, "front");
            if (frontSprite == null) frontSprite = ArenaClientBattleScreen.getSpriteInfo(rawSpecies, "front");
            if (frontSprite == null) frontSprite = ArenaClientBattleScreen.getSpriteInfo(rawSpecies, "icon");

            if (recovering) RenderSystem.setShaderColor(1f, 0.25f, 0.25f, 1f);
            if (frontSprite != null && frontSprite.height > 0) {
                long time = System.currentTimeMillis();
                int frameIndex = (int) ((time / 150) % Math.max(1, frontSprite.totalFrames));
                ctx.method_25293(frontSprite.id, spriteX, spriteY, spriteSize, spriteSize, frameIndex * frontSprite.height, 0.0F, frontSprite.height, frontSprite.height, frontSprite.width, frontSprite.height);
            } else {
                PokeAdventureMenuChrome.drawPokemonIcon(ctx, rawSpecies, spriteX, spriteY, spriteSize);
            }
            if (recovering) RenderSystem.setShaderColor(1f, 1f, 1f, 1f);

            String title = (shiny ? "✨ " : "") + species;
            ctx.method_51433(this.field_22793, this.field_22793.method_27523(title, panelW - spriteSize - 12), panelX + 6, panelY + 6, recovering ? 0xFFFF6B6B : 0xFFFFFFFF, true);
            ctx.method_51433(this.field_22793, "Niv. §e" + level, panelX + 6, panelY + 18, 0xFFE2E8F0, false);
            // The recovery banner covers rows 48–60, and the XP gauge at row 53 is skipped while
            // it shows.
            if (recovering) {
                ctx.method_25294(panelX + 4, panelY + 48, panelX + panelW - 4, panelY + 60, 0xAA7F1D1D);
                ctx.method_25300(
                        this.field_22793,
                        (LanguageUtil.isEnglish() ? "❤ PC recovery " : "❤ Repos PC ") + recoveryTimer(sel),
                        panelX + panelW / 2,
                        panelY + 50,
                        0xFFFFCDD2
                );
            }

            String natureStr = sel.has("nature") ? PokeAdventureMenuChrome.formatNatureName(sel.get("nature").getAsString()) : "—";
            String abilityStr = sel.has("ability") ? PokeAdventureMenuChrome.formatAbilityName(sel.get("ability").getAsString()) : "—";
            ctx.method_51433(this.field_22793, "§7Nat: §f" + natureStr, panelX + 6, panelY + 29, 0xFFCBD5E1, false);
            ctx.method_51433(this.field_22793, "§7Tal: §b" + this.field_22793.method_27523(abilityStr, panelW - 36), panelX + 6, panelY + 40, 0xFF93C5FD, false);

            // XP needed is level × 40, at least 1. Level 5 with 150 XP fills 150 / 200 = 75%, and
            // the fill never exceeds 100%.
            int xp = sel.has("xp") && !sel.get("xp").isJsonNull() ? sel.get("xp").getAsInt() : 0;
            int xpMax = Math.max(1, level * 40);
            float xpRatio = Math.min(1f, (float) xp / xpMax);
            if (!recovering) PokeAdventureMenuChrome.drawExpGauge(ctx, panelX + 6, panelY + 53, panelW - 12, 4, xpRatio);

            // Missing IVs show as 15 here. Special attack and special defence accept three
            // alternative keys each.
            int hp = sel.has("iv_hp") ? sel.get("iv_hp").getAsInt() : 15;
            int atk = sel.has("iv_atk") ? sel.get("iv_atk").getAsInt() : 15;
            int def = sel.has("iv_def") ? sel.get("iv_def").getAsInt() : 15;
            int spatk = sel.has("iv_spatk") ? sel.get("iv_spatk").getAsInt() : (sel.has("iv_sp_atk") ? sel.get("iv_sp_atk").getAsInt() : (sel.has("spatk") ? sel.get("spatk").getAsInt() : 15));
            int spdef = sel.has("iv_spdef") ? sel.get("iv_spdef").getAsInt() : (sel.has("iv_sp_def") ? sel.get("iv_sp_def").getAsInt() : (sel.has("spdef") ? sel.get("spdef").getAsInt() : 15));
            int spd = sel.has("iv_spd") ? sel.get("iv_spd").getAsInt() : 15;
            int ivY = panelY + 61;

            drawIvBar(ctx, "PV", hp, panelX + 6, ivY, panelW - 12, 0xFF22C55E);
            drawIvBar(ctx, "ATK", atk, panelX + 6, ivY + 13, panelW - 12, 0xFFF97316);
            drawIvBar(ctx, "DEF", def, panelX + 6, ivY + 26, panelW - 12, 0xFFEAB308);
            drawIvBar(ctx, "AT.S", spatk, panelX + 6, ivY + 39, panelW - 12, 0xFF06B6D4);
            drawIvBar(ctx, "DF.S", spdef, panelX + 6, ivY + 52, panelW - 12, 0xFFA855F7);
            drawIvBar(ctx, "VIT", spd, panelX + 6, ivY + 65, panelW - 12, 0xFFEC4899);

            // 186 is six IVs of at most 31 each. A total of 93 shows 50%.
            int totalIv = hp + atk + def + spatk + spdef + spd;
            int pct = Math.round(totalIv * 100f / 186f);
            ctx.method_25300(this.field_22793, "⭐ Total: §f" + totalIv + "§7/186 (" + pct + "%)", panelX + panelW / 2, panelY + 154, 0xFFFFD54F);
        } else {
            PokeAdventureMenuChrome.drawPokeball(ctx, panelX + panelW / 2, panelY + panelH / 2 - 12, 16);
            ctx.method_25300(this.field_22793, "Sélectionnez", panelX + panelW / 2, panelY + panelH / 2 + 10, 0xFF8A9BA8);
            ctx.method_25300(this.field_22793, "un Pokémon", panelX + panelW / 2, panelY + panelH / 2 + 22, 0xFF62737F);
        }
    }

    /**
     * Draws one IV bar with the value clamped to 0..31. With w 128 the bar is 84 px wide and fills
     * 82 px at 31; a value of 15 fills round(82 × 15 / 31) = 40 px.
     */
    private void drawIvBar(class_332 ctx, String label, int value, int x, int y, int w, int color) {
        int safeVal = Math.max(0, Math.min(31, value));
        int labelW = 24;
        ctx.method_51433(this.field_22793, label, x, y, 0xFFCBD5E1, false);
        int barX = x + labelW; int barW = w - labelW - 20; int barH = 7;
        ModernRenderer.drawRoundedRectWithBorder(ctx, barX, y + 1, barW, barH, 2, 0xFF14202A, 0xFF2A3C4D, 1);
        int fillW = Math.round((barW - 2) * (safeVal / 31f));
        if (fillW > 0) {
            ModernRenderer.drawVerticalGradient(ctx, barX + 1, y + 2, fillW, barH - 2, 1, color, (color & 0xFFFFFF) | 0xCC000000);
            ctx.method_25294(barX + 1, y + 2, barX + fillW, y + 3, 0x40FFFFFF);
        }
        // A maximum IV of 31 is shown in gold.
        String valStr = safeVal == 31 ? "§631" : String.valueOf(safeVal);
        ctx.method_51433(this.field_22793, valStr, x + w - 16, y, safeVal == 31 ? 0xFFFFD54F : 0xFFFFFFFF, false);
    }

    /**
     * Team rows are tested before the grid. Only an occupied cell handles the click: any button
     * selects, only button 0 starts a drag, and empty or locked cells fall through to super.
     */
    @Override
    protected boolean clickContent(double mx, double my, int button) {
        int unlockedSlots = playerData != null && playerData.has("unlocked_slots") ? playerData.get("unlocked_slots").getAsInt() : 1;
        for (int i = 0; i < 6; i++) {
            int bx = teamX(); int by = topY() + i * (teamSlotH() + 4);
            if (mx >= bx && mx < bx + teamW() && my >= by && my < by + teamSlotH()) {
                if (i < unlockedSlots) {
                    JsonObject found = null;
                    for (JsonObject p : activeTeam) if (getSlotIndex(p) == i) { found = p; break; }
                    if (found != null) {
                        selectedIdx = i; isSelectedInTeam = true;
                        if (button == 0) {
                            isDragging = true; draggedPokemon = found; draggedFromTeam = true; draggedFromIdx = i;
                            dragX = mx; dragY = my;
                        }
                        // The click sound plays for every selection, including ones where the drag
                        // is refused.
                        if (this.field_22787 != null && this.field_22787.field_1724 != null) this.field_22787.field_1724.method_5783(class_3417.field_15015.comp_349(), PokeAdventureAudio.effects(0.3f), 1.0f);
                        buildButtons(); return true;
                    }
                }
            }
        }
        int startX = gridOffsetX();
        int gridY = topY();
        int cols = 6; int size = slotSize();
        for (int r = 0; r < 5; r++) {
            for (int c = 0; c < cols; c++) {
                int index = reservePage * PAGE_SIZE + r * cols + c;
                int bx = startX + c * (size + 4); int by = gridY + r * (size + 4);
                if (mx >= bx && mx < bx + size && my >= by && my < by + size) {
                    JsonObject p = reserveAt(index);
                    if (p != null) {
                        selectedIdx = index; isSelectedInTeam = false;
                        if (button == 0) { // Start dragging on press
                            // Assigned and recovering reserve Pokémon can still be selected but
                            // not dragged; the player gets a chat message explaining why.
                            if (isPokemonAssigned(p)) {
                                class_310 mc = class_310.method_1551();
                                if (mc.field_1724 != null) {
                                    mc.field_1724.method_5783(class_3417.field_15008, PokeAdventureAudio.effects(1.0f), 1.0f);
                                    mc.field_1724.method_7353(class_2561.method_43470("§cCe Pokémon est assigné et ne peut pas être déplacé !"), false);
                                }
                            } else if (isRecovering(p)) {
                                class_310 mc = class_310.method_1551();
                                if (mc.field_1724 != null) mc.field_1724.method_7353(class_2561.method_43470("§c" + (LanguageUtil.isEnglish()
                                    ? "This Pokémon must finish its PC recovery: " : "Ce Pokémon doit terminer son repos au PC : ") + recoveryTimer(p)), false);
                            } else {
                                isDragging = true; draggedPokemon = p; draggedFromTeam = false; draggedFromIdx = index;
                                dragX = mx; dragY = my;
                            }
                        }
                        if (this.field_22787 != null && this.field_22787.field_1724 != null) this.field_22787.field_1724.method_5783(class_3417.field_15015.comp_349(), PokeAdventureAudio.effects(0.3f), 1.0f);
                        buildButtons(); return true;
                    }
                }
            }
        }
        return super.clickContent(mx, my, button);
    }

    /**
     * While dragging, every drag event is consumed. The drawing reads the live mouse position
     * rather than dragX/dragY.
     */
    @Override
    protected boolean dragContent(double mx, double my, int button, double deltaX, double deltaY) {
        if (isDragging) { dragX = mx; dragY = my; return true; }
        return super.dragContent(mx, my, button, deltaX, deltaY);
    }

    /**
     * The drag state is cleared before any request, so the sprite disappears at once. Team rows
     * are tested first, then the grid, and a drop anywhere else just ends the drag.
     */
    @Override
    protected boolean releaseContent(double mx, double my, int button) {
        if (isDragging && draggedPokemon != null) {
            isDragging = false;
            JsonObject dragPoke = draggedPokemon; draggedPokemon = null;

            // Check drop on active team slots
            int unlockedSlots = playerData != null && playerData.has("unlocked_slots") ? playerData.get("unlocked_slots").getAsInt() : 1;
            for (int i = 0; i < 6; i++) {
                int bx = teamX(); int by = topY() + i * (teamSlotH() + 4);
                if (mx >= bx && mx < bx + teamW() && my >= by && my < by + teamSlotH()) {
                    if (i < unlockedSlots) {
                        // Dropping back onto the same team slot sends nothing.
                        if (draggedFromTeam && draggedFromIdx == i) return true; // Dropped on itself
                        // Covers both reserve-to-team moves and reordering inside the team; the
                        // server gets the Pokémon and the target slot.
                        assignRole(dragPoke.get("id").getAsString(), i, "combat"); return true;
                    } else {
                        class_310 mc = class_310.method_1551();
                        if (mc.field_1724 != null) {
                            mc.field_1724.method_5783(class_3417.field_15008, PokeAdventureAudio.effects(1.0f), 1.0f);
                            mc.field_1724.method_7353(class_2561.method_43470("§cCe slot d'équipe est verrouillé !"), false);
                        }
                        return true;
                    }
                }
            }

            // Check drop on reserve grid slots
            int startX = gridOffsetX();
            int gridY = topY();
            int cols = 6; int size = slotSize();
            // The hit area includes the trailing 4 px gap of each cell, so a drop in a gap counts
            // for the cell to its left. With size 42, an x offset of 100 gives column 100 / 46 =
            // 2.
            int gridW = cols * (size + 4); int gridH = 5 * (size + 4);
            if (mx >= startX && mx < startX + gridW && my >= gridY && my < gridY + gridH) {
                int column = (int) ((mx - startX) / (size + 4));
                int row = (int) ((my - gridY) / (size + 4));
                int targetPc = reservePage * PAGE_SIZE + row * 6 + column;
                // Cells at or beyond the capacity are ignored, but the drop still counts as
                // handled.
                if (targetPc >= 0 && targetPc < reserveCap()) {
                    // Reserve-to-reserve drops move the Pokémon between cells; team-to-reserve
                    // drops deposit it into the chosen cell.
                    if (!draggedFromTeam) moveReserve(dragPoke.get("id").getAsString(), targetPc);
                    else assignRole(dragPoke.get("id").getAsString(), -1, "research", targetPc);
                    return true;
                }
                return true;
            }
            return true;
        }
        return super.releaseContent(mx, my, button);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Escape goes back to the parent screen before the chat helper or super can act on the
        // key.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            if (this.field_22787 != null) this.field_22787.method_1507(parentScreen);
            return true;
        }
        if (PokeAdventureChatHelper.handleChatKeyPress(this, this.field_22787, keyCode, scanCode)) return true;
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25422() { return false; }

    /**
     * Button with its own drawing. Its click sound plays class_3417.field_15015 with
     * PokeAdventureAudio.effects(1.0f) as the last argument, the same sound the slot clicks use.
     */
    public static class ModernPcButton extends class_4185 {
        public ModernPcButton(int x, int y, int width, int height, class_2561 message, class_4185.class_4241 onPress) {
            super(x, y, width, height, message, onPress, field_40754);
        }

        @Override
        public void method_25354(class_1144 sounds) {
            sounds.method_4873(class_1109.method_4757(class_3417.field_15015.comp_349(), 1.0f, PokeAdventureAudio.effects(1.0f)));
        }

        @Override
        public void method_48579(class_332 ctx, int mx, int my, float delta) {
            // Nothing is drawn when field_22764 is false.
            if (!this.field_22764) return;
            // Counts as hovered when either method_49606 or method_25370 is true.
            boolean hovered = this.method_49606() || this.method_25370();
            int bx = this.method_46426(); int by = this.method_46427(); int bw = this.method_25368(); int bh = this.method_25364();

            // An inactive button (field_22763 false) is drawn flat and grey with centred text and
            // returns before any hover effects; other code uses this to show disabled actions and
            // the current page tab.
            if (!this.field_22763) {
                ModernRenderer.drawRoundedRectWithBorder(ctx, bx, by, bw, bh, 5, 0xFF24303A, 0xFF3E4F5E, 1);
                int tw = class_310.method_1551().field_1772.method_27525(this.method_25369());
                ctx.method_51439(class_310.method_1551().field_1772, this.method_25369(), bx + (bw - tw) / 2, by + (bh - 8) / 2, 0xFF657A8C, false);
                return;
            }

            int topColor = hovered ? 0xFF3582A0 : 0xFF235472;
            int bottomColor = hovered ? 0xFF235A72 : 0xFF193E55;
            ModernRenderer.drawVerticalGradient(ctx, bx, by, bw, bh, 5, topColor, bottomColor);
            int borderColor = hovered ? 0xFFFCD34D : 0xFF7A9BB0;
            ModernRenderer.drawRoundedOutline(ctx, bx, by, bw, bh, 5, borderColor, hovered ? 2 : 1);
            ctx.method_25294(bx + 4, by + 1, bx + bw - 4, by + 2, hovered ? 0x60FFFFFF : 0x2AFFFFFF);

            int tw = class_310.method_1551().field_1772.method_27525(this.method_25369());
            int textX = bx + (bw - tw) / 2;

            // The bouncing arrow appears only when the text leaves at least 14 px spare. It shifts
            // 0–2 px, one step every 200 ms.
            if (hovered && bw > tw + 14) {
                int bounce = (int) ((System.currentTimeMillis() / 200) % 3);
                ctx.method_51433(class_310.method_1551().field_1772, "▶", textX - 8 + bounce, by + (bh - 8) / 2, 0xFFE04848, true);
            }

            int textCol = hovered ? 0xFFFFFFFF : 0xFFFFF8E7;
            ctx.method_51439(class_310.method_1551().field_1772, this.method_25369(), textX, by + (bh - 8) / 2, textCol, true);
        }
    }
}
