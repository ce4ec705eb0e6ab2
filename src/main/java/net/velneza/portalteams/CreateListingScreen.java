/*
 * Collects a group listing from a form, builds a create request and sends it through
 * GroupApiService, then returns to the parent screen once the listing exists. The text fields and
 * the two buttons are real widgets added during setup. The type, tier, mode, size and request-only
 * controls are painted in the render method and hit-tested by hand in the click handler, so both
 * methods repeat the same geometry and must stay in step. Selection lives in fields that rendering
 * reads and clicks change. submitForm reads them all, validates, then waits on asynchronous
 * success or error callbacks that clear the loading flag.
 */
package net.velneza.portalteams;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.velneza.arena.gui.ArenaModernButton;
import net.velneza.client.gui.LeagueUI;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_7529;

/**
 * Écran de création d'un groupe.
 * Layout :
 *   ✦ PARAMÈTRES DE L'ANNONCE ✦
 *   ✦ TITRE DE L'ANNONCE  [champ]
 *   ✦ TYPE D'ACTIVITÉ     [4 boutons icône + label]
 *   ✦ SÉLECTION DU TIER   [boutons toggle, multi-sélection (max 2)]
 *   ✦ STYLE DE GROUPE     [5 boutons : Gratuit/Clé/Payant/Vente/Farm]
 *   ✦ DESCRIPTION         [multiline]  + compteur caractères
 *   ✦ PRIX D'ENTRÉE       TAILLE GROUPE
 *   [✓ Demander pour rejoindre]
 *   [✔ VALIDER ET PUBLIER]
 *   [◀ RETOUR]
 */
public class CreateListingScreen extends class_437 {

    /**
     * Fixed card size. Every control is placed as an offset from the card's top-left corner, which
     * setup, render and click handling each centre from the screen size.
     */
    private static final int PANEL_W = 320;
    private static final int PANEL_H = 344;

    // ── Couleurs modernes ────────────────────────────────────────────────
    private static final int COLOR_ERR     = 0xFFFF4757;
    /**
     * Status line colours, chosen by isError.
     */
    private static final int COLOR_SUCCESS = 0xFF2ED573;

    /**
     * Screen shown again when this one closes, whether through Back or after a successful publish.
     */
    private final class_437 parent;
    /**
     * Receives the created listing after the party bridge has prepared it and before the screen
     * closes.
     */
    private final Consumer<GroupListing> onCreated;

    // ── Champs ───────────────────────────────────────────────────────────
    private class_342 titleField;
    private class_7529 descField;
    private class_342 priceField;
    private class_4185 submitBtn;

    // ── État ─────────────────────────────────────────────────────────────
    private GroupListing.ActivityType selectedType = GroupListing.ActivityType.DUNGEON;
    /**
     * Starts on free entry; only SELL and PAID keep a typed price at submit time.
     */
    private GroupListing.EntryMode    selectedMode = GroupListing.EntryMode.FREE;
    /**
     * Insertion order matters: the first element is the oldest pick and is evicted when a third
     * tier is chosen, and submit joins the entries in this order. The initial value matches the
     * default DUNGEON tier labels in both languages.
     */
    private final Set<String>         selectedTiers = new LinkedHashSet<>(List.of("Bronze (T1)"));
    /**
     * Kept between 2 and 5 by the size buttons.
     */
    private int                       maxMembers   = 5;
    /**
     * Sent inverted as isOpenGroup, so true means joining needs approval.
     */
    private boolean                   isRequestOnly = true;   // default: request approval
    private String  statusMsg = null;
    private boolean isError   = false;
    /**
     * Set while a create request is in flight, so further submits are ignored until a callback
     * clears it.
     */
    private boolean loading   = false;

    public CreateListingScreen(class_437 parent, Consumer<GroupListing> onCreated) {
        // Title language is picked once, at construction.
        super(class_2561.method_30163(LanguageUtil.isEnglish() ? "Create a Group" : "Créer un Groupe"));
        this.parent     = parent;
        this.onCreated  = onCreated;
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        // Same centring as render and click handling; a change here must be made in all three.
        int x = (field_22789 - PANEL_W) / 2;
        int y = (field_22790 - PANEL_H) / 2;
        final int fieldW = PANEL_W - 24;
        final int fx = x + 12;
        
        boolean isEn = LanguageUtil.isEnglish();

        // ── Listing Title ──
        titleField = addField(fx, y + 42, fieldW, 18, isEn ? "Enter title..." : "Saisissez le titre...");
        // Focuses the title field so typing goes there when the screen opens.
        titleField.method_25365(true);
        method_25395(titleField);

        // ── Description ──
        descField = new class_7529(
                field_22793, fx, y + 179, fieldW, 30,
                class_2561.method_30163(isEn ? "Describe your group..." : "Décrivez votre groupe..."),
                class_2561.method_30163("Description"));
        // Caps the description at 255 characters, the limit the counter in render shows.
        descField.method_44402(255);
        method_37063(descField);

        // ── Entry Price ──
        priceField = addField(fx, y + 226, (fieldW/2) - 8, 18, "0");
        // Starts the price at 0 so an untouched field parses cleanly.
        priceField.method_1852("0");

        // ── SUBMIT Button (Modern) ──
        submitBtn = new ArenaModernButton(
                fx, y + 286, fieldW, 22,
                class_2561.method_30163(isEn ? "✔ VALIDATE AND PUBLISH" : "✔ VALIDER ET PUBLIER"),
                b -> submitForm(),
                0
        );
        // Registered as a widget so it gets clicks through the superclass; submitForm switches its
        // field_22763 flag off while a request runs.
        method_37063(submitBtn);

        // ── BACK Button ──
        method_37063(new ArenaModernButton(
                fx, y + 312, fieldW, 18,
                class_2561.method_30163(isEn ? "\u25c0 BACK" : "\u25c0 RETOUR"),
                b -> method_25419(),
                2
        ));
    }

    /**
     * Creates a single-line field with an empty label, shows the placeholder as hint text, limits
     * input to 80 characters and registers it with the screen.
     */
    private class_342 addField(int x, int y, int w, int h, String placeholder) {
        class_342 f = new class_342(field_22793, x, y, w, h, class_2561.method_30163(""));
        f.method_47404(class_2561.method_30163(placeholder));
        f.method_1880(80);
        method_37063(f);
        return f;
    }

    /**
     * Left empty because the render method paints its own translucent full-screen fill first.
     */
    @Override public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {}

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        // ── Background ────────────────────────────────────────────────
        ctx.method_25294(0, 0, field_22789, field_22790, 0xAA060B14);

        // Geometry is recomputed each frame, so a resized window recentres the card.
        int x  = (field_22789  - PANEL_W) / 2;
        int y  = (field_22790 - PANEL_H) / 2;
        final int fieldW = PANEL_W - 24;
        final int fx = x + 12; // Fixed padding from panel edge for perfect alignment

        // ── Card Background ──
        boolean isEn = LanguageUtil.isEnglish();
        LeagueUI.panel(ctx, x, y, PANEL_W, PANEL_H, 22, 1f);

        // HEADER
        ctx.method_25300(field_22793, isEn ? "✦ LISTING SETTINGS ✦" : "✦ PARAMÈTRES DE L'ANNONCE ✦", x + PANEL_W/2, y + 7, 0xFFFFD45A);

        // ── TITLE ─────────────────────────────────────────────────────
        ctx.method_51433(field_22793, isEn ? "§b✦ LISTING TITLE" : "§b✦ TITRE DE L'ANNONCE", fx, y + 30, 0xFF38BDF8, false);

        // ── TYPE D'ACTIVITÉ ───────────────────────────────────────────
        ctx.method_51433(field_22793, isEn ? "§e✦ ACTIVITY TYPE" : "§e✦ TYPE D'ACTIVITÉ", fx, y + 66, 0xFFFFD45A, false);
        // The icon, label and type arrays are parallel by index and must match the order used in
        // the click handler.
        String[] typeIcons   = {"⚔", "🔥", "🛡", "🌀"};
        String[] typeLabels  = isEn ? 
            new String[]{"Dungeon", "Raid", "Hideout", "Portal"} : 
            new String[]{"Donjon", "Raid", "Repaire", "Portail"};
        GroupListing.ActivityType[] types = {GroupListing.ActivityType.DUNGEON, GroupListing.ActivityType.RAID, GroupListing.ActivityType.HIDEOUT, GroupListing.ActivityType.PORTAL_FARM};
        // Four buttons share the width with three 2-pixel gaps: (296 - 6) / 4 = 72 pixels each.
        int tw = (fieldW - 6) / 4;
        for (int i = 0; i < 4; i++) {
            boolean sel = selectedType == types[i];
            int tx = fx + i * (tw + 2);
            ModernRenderer.drawRoundedRectWithBorder(ctx, tx, y + 77, tw, 17, 4, sel ? 0xFF0284C7 : 0xFF14243A, sel ? 0xFF38BDF8 : 0xFF1E3A5F, 1);
            ctx.method_25300(field_22793, typeIcons[i] + " " + typeLabels[i], tx + tw / 2, y + 81, sel ? 0xFFFFFFFF : 0xFF8A9BB8);
        }

        // ── TIER SELECTION (MULTI) ────────────────────────────────────
        ctx.method_51433(field_22793, isEn ? "§e✦ TIER SELECTION (MAX 2)" : "§e✦ SÉLECTION DU TIER (MAX 2)", fx, y + 100, 0xFFFFD45A, false);
        // Dungeon tiers use language-dependent labels, and those exact strings are what the
        // selection set stores and compares.
        String[] tiers;
        if (selectedType == GroupListing.ActivityType.DUNGEON) {
            tiers = isEn ? new String[]{"Bronze (T1)", "Silver (T2)", "Gold (T3)"} : new String[]{"Bronze (T1)", "Argent (T2)", "Or (T3)"};
        } else {
            tiers = new String[]{"T1", "T2", "T3", "T4", "T5", "ALL"};
        }
        // Width splits evenly after the 2-pixel gaps: three dungeon tiers give (296 - 4) / 3 = 97,
        // six other tiers give (296 - 10) / 6 = 47.
        int tierW = (fieldW - (tiers.length - 1) * 2) / tiers.length;
        for (int i = 0; i < tiers.length; i++) {
            boolean sel = selectedTiers.contains(tiers[i]);
            int tx = fx + i * (tierW + 2);
            ModernRenderer.drawRoundedRectWithBorder(ctx, tx, y + 111, tierW, 17, 4, sel ? 0xFF0284C7 : 0xFF14243A, sel ? 0xFF38BDF8 : 0xFF1E3A5F, 1);
            ctx.method_25300(field_22793, tiers[i], tx + tierW / 2, y + 115, sel ? 0xFFFFFFFF : 0xFF8A9BB8);
        }

        // ── GROUP STYLE (GRATUIT / CLÉ / PAYANT / VENTE / FARM) ──────────────────
        ctx.method_51433(field_22793, isEn ? "§a✦ GROUP STYLE" : "§a✦ STYLE DE GROUPE", fx, y + 134, 0xFF34D399, false);
        String[] modeLabels = isEn ? new String[]{"Free", "Key", "Paid", "Sell", "Farm"} : new String[]{"Gratuit", "Clé", "Payant", "Vente", "Farm"};
        GroupListing.EntryMode[] modes = {GroupListing.EntryMode.FREE, GroupListing.EntryMode.BYOK, GroupListing.EntryMode.PAID, GroupListing.EntryMode.SELL, GroupListing.EntryMode.FARM_TEAM};
        // Five mode buttons with four gaps: (296 - 8) / 5 = 57 pixels each.
        int mw = (fieldW - 8) / 5;
        for (int i = 0; i < modes.length; i++) {
            boolean sel = selectedMode == modes[i];
            int mx2 = fx + i * (mw + 2);
            ModernRenderer.drawRoundedRectWithBorder(ctx, mx2, y + 145, mw, 17, 4, sel ? 0xFF065F46 : 0xFF14243A, sel ? 0xFF34D399 : 0xFF1E3A5F, 1);
            ctx.method_25300(field_22793, modeLabels[i], mx2 + mw / 2, y + 149, sel ? 0xFFFFFFFF : 0xFF8A9BB8);
        }

        // ── DESCRIPTION (OPTIONNEL) ───────────────────────────────────────────
        ctx.method_51433(field_22793, isEn ? "§7✦ DESCRIPTION" : "§7✦ DESCRIPTION", fx, y + 168, 0xFF8A9BB8, false);
        // Char count right-aligned above description
        String charCount = descField.method_44405().length() + "/255";
        // Measures the counter text so it ends flush with the field's right edge.
        int ccW = field_22793.method_1727(charCount);
        ctx.method_51433(field_22793, "§8" + charCount, fx + fieldW - ccW, y + 168, 0xFF8A9BB8, false);

        // ── PRICE & GROUP SIZE ────────────────────────────────────────────────
        ctx.method_51433(field_22793, isEn ? "§d✦ ENTRY PRICE" : "§d✦ PRIX D'ENTRÉE", fx, y + 215, 0xFFF472B6, false);
        ctx.method_51433(field_22793, isEn ? "§c✦ GROUP SIZE (MAX)" : "§c✦ TAILLE GROUPE (MAX)", fx + fieldW / 2 + 10, y + 215, 0xFFF87171, false);
        // Size buttons start right of the price field, which is half the field width minus 8 (140
        // pixels), so the row begins at fx + 158.
        int btnAreaX = fx + fieldW / 2 + 10;
        // Four buttons in the remaining half: (148 - 10 - 6) / 4 = 33 pixels each, for sizes 2 to
        // 5.
        int btnW = (fieldW / 2 - 10 - 6) / 4;
        for (int i = 2; i <= 5; i++) {
            boolean sel = maxMembers == i;
            int bx = btnAreaX + (i - 2) * (btnW + 2);
            ModernRenderer.drawRoundedRectWithBorder(ctx, bx, y + 226, btnW, 18, 4, sel ? 0xFF0284C7 : 0xFF14243A, sel ? 0xFF38BDF8 : 0xFF1E3A5F, 1);
            ctx.method_25300(field_22793, String.valueOf(i), bx + btnW / 2, y + 231, sel ? 0xFFFFFFFF : 0xFF8A9BB8);
        }

        // ── REQUEST ONLY CHECKBOX ─────────────────────────────────────────────
        int chkY = y + 252;
        // Checkbox fill and border follow isRequestOnly, and the tick is drawn only when it is
        // set.
        ModernRenderer.drawRoundedRectWithBorder(ctx, fx, chkY, 14, 14, 3, isRequestOnly ? 0xFF0284C7 : 0xFF14243A, isRequestOnly ? 0xFF38BDF8 : 0xFF1E3A5F, 1);
        if (isRequestOnly) ctx.method_25300(field_22793, "✓", fx + 7, chkY + 3, 0xFFFFFFFF);
        ctx.method_25303(field_22793, isEn ? "§bRequest to join (approval required)" : "§bDemander pour rejoindre (approbation requise)", fx + 20, chkY + 3, 0xFFE2E8F0);

        // ── Status ─────────────────────────────────────────────────────
        if (statusMsg != null) {
            // Centred below the checkbox, in red on error and green otherwise.
            ctx.method_25300(field_22793, statusMsg, x + PANEL_W / 2, y + 270,
                    isError ? COLOR_ERR : COLOR_SUCCESS);
        }

        // Widgets are drawn after the painted card so they sit on top of it.
        super.method_25394(ctx, mouseX, mouseY, delta);
        ctx.method_51452();
    }

    // ── Mouse click ───────────────────────────────────────────────────────────
    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Hit tests repeat render's geometry. Bounds are inclusive at both ends, so each button
        // also takes its right and bottom edge pixel. The painted rows lie apart from the real
        // widgets, so returning true early never takes a click meant for a text field or button.
        int x  = (field_22789  - PANEL_W) / 2;
        int y  = (field_22790 - PANEL_H) / 2;
        final int fieldW = PANEL_W - 24;
        final int fx = x + 12;
        final int mx = (int) mouseX, my = (int) mouseY;

        // Type buttons row (at y+77)
        int tw = (fieldW - 6) / 4;
        // Changing type resets the tiers to one default, since dungeon and other types use
        // different tier labels. Clicking the type already selected still consumes the click.
        GroupListing.ActivityType[] types = {GroupListing.ActivityType.DUNGEON, GroupListing.ActivityType.RAID, GroupListing.ActivityType.HIDEOUT, GroupListing.ActivityType.PORTAL_FARM};
        for (int i = 0; i < 4; i++) {
            int tx = fx + i * (tw + 2);
            if (mx >= tx && mx <= tx + tw && my >= y + 77 && my <= y + 94) {
                if (selectedType != types[i]) {
                    selectedType = types[i];
                    selectedTiers.clear();
                    selectedTiers.add(selectedType == GroupListing.ActivityType.DUNGEON ? "Bronze (T1)" : "T1");
                }
                return true;
            }
        }

        // Tier buttons (at y+111)
        String[] tiers;
        // Tier labels must match render's list for the current language, or clicks would toggle
        // strings that are never drawn as selected.
        if (selectedType == GroupListing.ActivityType.DUNGEON) {
            boolean isEn = LanguageUtil.isEnglish();
            tiers = isEn ? new String[]{"Bronze (T1)", "Silver (T2)", "Gold (T3)"} : new String[]{"Bronze (T1)", "Argent (T2)", "Or (T3)"};
        } else {
            tiers = new String[]{"T1", "T2", "T3", "T4", "T5", "ALL"};
        }
        int tierW = (fieldW - (tiers.length - 1) * 2) / tiers.length;
        for (int i = 0; i < tiers.length; i++) {
            int tx = fx + i * (tierW + 2);
            if (mx >= tx && mx <= tx + tierW && my >= y + 111 && my <= y + 128) {
                String clickedTier = tiers[i];
                // ALL is exclusive: it replaces every other pick, and picking any numbered tier
                // removes it.
                if ("ALL".equalsIgnoreCase(clickedTier)) {
                    selectedTiers.clear();
                    selectedTiers.add("ALL");
                } else {
                    selectedTiers.remove("ALL");
                    if (selectedTiers.contains(clickedTier)) {
                        // A selected tier is deselected only if another remains, so clicks never
                        // leave the set empty.
                        if (selectedTiers.size() > 1) selectedTiers.remove(clickedTier);
                    } else {
                        // With two already picked, the oldest goes first: {T1, T3} plus T5 becomes
                        // {T3, T5}.
                        if (selectedTiers.size() >= 2) {
                            String first = selectedTiers.iterator().next();
                            selectedTiers.remove(first);
                        }
                        selectedTiers.add(clickedTier);
                    }
                }
                return true;
            }
        }// Mode buttons (at y+145)
        int mw = (fieldW - 8) / 5;
        GroupListing.EntryMode[] modes = {GroupListing.EntryMode.FREE, GroupListing.EntryMode.BYOK, GroupListing.EntryMode.PAID, GroupListing.EntryMode.SELL, GroupListing.EntryMode.FARM_TEAM};
        for (int i = 0; i < modes.length; i++) {
            int mx2 = fx + i * (mw + 2);
            if (mx >= mx2 && mx <= mx2 + mw && my >= y + 145 && my <= y + 162) {
                selectedMode = modes[i]; return true;
            }
        }

        // Max members (at y+226)
        int btnAreaX = fx + fieldW / 2 + 10;
        // Same 33-pixel size buttons as in render; a hit stores the button's number directly.
        int btnW = (fieldW / 2 - 10 - 6) / 4;
        for (int i = 2; i <= 5; i++) {
            int bx = btnAreaX + (i - 2) * (btnW + 2);
            if (mx >= bx && mx <= bx + btnW && my >= y + 226 && my <= y + 244) {
                maxMembers = i; return true;
            }
        }

        // Request only checkbox (at y+252)
        if (mx >= fx && mx <= fx + fieldW && my >= y + 252 && my <= y + 268) {
            // The hit box spans the full field width, so clicking the label also toggles.
            isRequestOnly = !isRequestOnly;
            return true;
        }

        // Clicks outside the painted controls go on to the real widgets.
        return super.method_25402(mouseX, mouseY, button);
    }

    // ── Submit ────────────────────────────────────────────────────────────────
    private void submitForm() {
        // Ignores repeat presses while a request is pending.
        if (loading) return;

        String title = titleField.method_1882().trim();
        String desc  = descField.method_44405().trim();

        boolean isEn = LanguageUtil.isEnglish();

        // A trimmed blank title stops submission with an error and leaves loading unset.
        if (title.isBlank()) {
            statusMsg = isEn ? "Please enter a title" : "Veuillez entrer un titre";
            isError   = true;
            return;
        }

        class_310 mc = class_310.method_1551();
        String uuid = PortalTeamsIdentity.currentUuid();
        // Falls back to a localised placeholder name when there is no player object.
        String name = mc.field_1724 != null ? mc.field_1724.method_5477().getString() : (isEn ? "Unknown" : "Inconnu");

        GroupListing.CreateRequest req = new GroupListing.CreateRequest();
        req.leaderUuid              = uuid;
        req.leaderName              = name;
        req.activityType            = selectedType;
        req.entryMode               = selectedMode;
        req.title                   = title;
        // A blank description is sent as null rather than as an empty string.
        req.description             = desc.isBlank() ? null : desc;
        // Multiple tiers join in selection order, so {T2, T4} gives "T2 & T4", while the list form
        // keeps them separate. The T1 fallback covers an empty set.
        req.tier                    = selectedTiers.isEmpty() ? "T1" : String.join(" & ", selectedTiers);
        req.tiers                   = selectedTiers.isEmpty() ? java.util.List.of("T1") : java.util.List.copyOf(selectedTiers);
        req.maxMembers              = maxMembers;
        // Checked means approval is required, so the open flag is its inverse.
        req.isOpenGroup             = !isRequestOnly;  // active = auto-join without approval
        req.location                = "";
        req.tags                    = List.of();
        req.minLevel                = 1;
        // Uses the address of the current server entry when there is one, otherwise an empty
        // string.
        req.serverAddress           = mc.method_1558() != null
                ? mc.method_1558().field_3761 : "";

        // Any non-integer text falls back to 0, including a value beyond int range such as
        // 99999999999.
        try { req.price = Integer.parseInt(priceField.method_1882().trim()); }
        catch (NumberFormatException e) { req.price = 0; }
        
        // Only selling and paid groups carry a price: negatives become 0 and anything above 50000
        // blocks submission. Every other mode sends 0, whatever was typed.
        if (selectedMode == GroupListing.EntryMode.SELL || selectedMode == GroupListing.EntryMode.PAID) {
            if (req.price < 0) req.price = 0;
            if (req.price > 50000) {
                statusMsg = isEn ? "Price cannot exceed 50,000 $" : "Le prix ne peut pas dépasser 50 000 $";
                isError   = true;
                return;
            }
        } else {
            req.price = 0;
        }
        req.currency = "Pokédollar";

        // State is set before the call is made, and the submit button's field_22763 flag stays off
        // until the error path turns it back on.
        loading   = true;
        statusMsg = isEn ? "Creating..." : "Création...";
        isError   = false;
        submitBtn.field_22763 = false;

        // Either callback clears loading. On success the listing goes to the party bridge, then to
        // onCreated, and then the screen closes.
        GroupApiService.get().createListing(req,
                listing -> {
                    loading   = false;
                    statusMsg = isEn ? "Group created!" : "Groupe créé !";
                    isError   = false;
                    PortalTeamPartyBridge.prepareOwnerParty(listing);
                    onCreated.accept(listing);
                    method_25419();
                },
                err -> {
                    loading   = false;
                    statusMsg = (isEn ? "Error: " : "Erreur: ") + err;
                    isError   = true;
                    // Turns submit back on so the user can correct the form and retry.
                    submitBtn.field_22763 = true;
                });
    }

    /**
     * Back and a successful publish both close by switching to the parent screen.
     */
    @Override
    public void method_25419() {
        class_310.method_1551().method_1507(parent);
    }
}
