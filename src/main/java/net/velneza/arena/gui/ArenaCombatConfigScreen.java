/*
 * Edits one arena's battle rules, rewards, clauses and required items through text fields and two
 * toggle buttons, then sends the arena through the API client. method_25426 builds the widgets,
 * and every toggle calls it again; each rebuild carries over the texts already typed and the
 * pending verification flag. saveConfig parses the texts back into the arena object and, when that
 * save succeeds, may chain a reward-policy update for global admins before closing back to the
 * parent screen. method_25394 draws the labels and the text fields itself, because the fields are
 * registered for input only.
 */
package net.velneza.arena.gui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.velneza.VelneZaMod;
import net.velneza.arena.ArenaDefinition;
import net.velneza.client.gui.LeagueUI;
import net.velneza.client.permissions.ClientAdminPermissions;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * Arena editor for battle rules, rewards, required items and reward verification.
 */
@Environment(EnvType.CLIENT)
public class ArenaCombatConfigScreen extends class_437 {

    /**
     * Shared with the caller and edited in place: the toggles write to it at once, and saveConfig
     * writes the parsed texts into it before sending it.
     */
    private final ArenaDefinition arena;
    private final class_437 parent;

    /**
     * The panel is centred on the screen: on a 480 by 360 screen, px = 240 - 170 = 70 and py = 180
     * - 162 = 18, and every widget is placed relative to that corner.
     */
    private static final int PANEL_W = 340;
    private static final int PANEL_H = 325;

    private static final int BG_COLOR = -183693026;
    private static final int BORDER_COLOR = 0xFF354E75;
    private static final int ACCENT_GOLD = 0xFFFFD700;
    private static final int TEXT_WHITE = 0xFFF2F2F2;

    /**
     * Recreated on every method_25426 call; the previous instances are read only once more, to
     * copy their text into the new ones.
     */
    private class_342 maxLevelField;
    private class_342 teamSizeField;
    private class_342 xpField;
    private class_342 moneyField;
    private class_342 clausesField;
    private class_342 requiredItemsField;
    /**
     * Pending verification choice; it is taken from the arena on the first build only and reaches
     * the server only through saveConfig.
     */
    private boolean rewardVerified;
    /**
     * Refreshed on each build; it decides whether xp and money are editable and parsed, and
     * whether the verification button and the policy update exist.
     */
    private boolean globalAdmin;

    public ArenaCombatConfigScreen(ArenaDefinition arena, class_437 parent) {
        super(class_2561.method_43470("Configuration Combat & Récompenses"));
        this.arena = arena;
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // Drops the previous widgets so a rebuild does not stack duplicate buttons; the old field
        // objects stay reachable through the fields above until they are reassigned.
        this.method_37067();
        // A toggle's rebuild keeps the texts typed and the verification chosen so far; both still
        // wait for Save.
        class_342[] typed = {maxLevelField, teamSizeField, xpField, moneyField, clausesField, requiredItemsField};
        int cx = this.field_22789 / 2;
        int cy = this.field_22790 / 2;
        int px = cx - PANEL_W / 2;
        int py = cy - PANEL_H / 2;

        boolean isEn = LanguageUtil.isEnglish();
        this.globalAdmin = ClientAdminPermissions.canGlobalAdmin();
        // On the first build, the reward policy's flag is used when a policy exists, falling back
        // to the arena's own flag. The status line in method_25394 follows the same rule.
        if (typed[0] == null) this.rewardVerified = arena.rewardPolicy != null ? arena.rewardPolicy.verified : arena.verified;

        // Ensure rules exist
        if (arena.battleRules == null) {
            // The fields below read battleRules and rewards unconditionally, so both are created
            // as empty defaults first.
            arena.battleRules = new ArenaDefinition.BattleRules();
        }
        if (arena.rewards == null) {
            arena.rewards = new ArenaDefinition.RewardBundle();
        }

        // 1. Max Level
        this.maxLevelField = new class_342(this.field_22793, px + 140, py + 50, 60, 20, class_2561.method_43470("Niveau Max"));
        // New fields start from the arena's stored values; on a rebuild the typed texts are put
        // back at the end of method_25426.
        this.maxLevelField.method_1852(String.valueOf(arena.battleRules.maxLevel));
        // method_25429 makes the field focusable and lets it receive input but does not draw it,
        // which is why method_25394 renders each field itself.
        this.method_25429(this.maxLevelField);

        // 2. Team Size
        this.teamSizeField = new class_342(this.field_22793, px + 140, py + 80, 60, 20, class_2561.method_43470("Taille Équipe"));
        this.teamSizeField.method_1852(String.valueOf(arena.battleRules.teamSize));
        this.method_25429(this.teamSizeField);

        // 3. XP reward: globalAdmin only, read-only for others
        this.xpField = new class_342(this.field_22793, px + 140, py + 110, 80, 20, class_2561.method_43470("XP Récompense"));
        this.xpField.method_1852(String.valueOf(arena.rewards.xpReward));
        // A read-only field still shows the stored value; saveConfig also skips these two fields
        // for non-admins, so a non-admin cannot change either reward here.
        this.xpField.method_1888(globalAdmin); // editable only for globalAdmin
        this.method_25429(this.xpField);

        // 4. Money reward: globalAdmin only
        this.moneyField = new class_342(this.field_22793, px + 140, py + 140, 80, 20, class_2561.method_43470("Argent Récompense"));
        this.moneyField.method_1852(String.valueOf(arena.rewards.moneyReward));
        this.moneyField.method_1888(globalAdmin); // editable only for globalAdmin
        this.method_25429(this.moneyField);

        // 5. Clauses (Comma separated list of clause ids)
        this.clausesField = new class_342(this.field_22793, px + 140, py + 170, 160, 20, class_2561.method_43470("Clauses (virgule)"));
        if (arena.battleRules.clauses != null) {
            // Joined with ", " so that saveConfig's comma split and trim read it back to the same
            // list.
            this.clausesField.method_1852(String.join(", ", arena.battleRules.clauses));
        } else {
            this.clausesField.method_1852("");
        }
        this.method_25429(this.clausesField);

        // 6. Required Items (format: id:qty, id:qty)
        this.requiredItemsField = new class_342(this.field_22793, px + 140, py + 200, 160, 20, class_2561.method_43470("Items requis (id:qte)"));
        if (arena.requiredItems != null && !arena.requiredItems.isEmpty()) {
            // Each item becomes id:quantity; for example, gold 5 and apple 1 give "gold:5,
            // apple:1", the same form saveConfig parses.
            String val = arena.requiredItems.stream()
                .map(item -> item.itemId + ":" + item.quantity)
                .collect(Collectors.joining(", "));
            this.requiredItemsField.method_1852(val);
        } else {
            this.requiredItemsField.method_1852("");
        }
        this.method_25429(this.requiredItemsField);

        // 7. Battle Format (1V1 / 2V2)
        String formatLabel = arena.battleRules.doubleBattle ? "2V2" : "1V1";
        this.method_37063(new ModernButton(px + 140, py + 230, 80, 20,
            class_2561.method_43470(formatLabel),
            btn -> {
                // The format flag is flipped on the arena itself rather than held as pending
                // state, and the rebuild relabels the button while keeping the typed texts.
                arena.battleRules.doubleBattle = !arena.battleRules.doubleBattle;
                this.method_25426();
            }));

        // 8. HP Reset Battle toggle
        this.method_37063(new ModernButton(px + 140, py + 260, 130, 20,
            class_2561.method_43470("HP Reset: " + (arena.battleRules.hpResetCombat ? "TRUE" : "FALSE")),
            btn -> {
                // Same in-place flip and rebuild as the format toggle.
                arena.battleRules.hpResetCombat = !arena.battleRules.hpResetCombat;
                this.method_25426();
            }));

        // Footer Buttons
        this.method_37063(new ModernButton(cx - 95, py + PANEL_H - 40, 90, 20,
            class_2561.method_43470(isEn ? "Cancel" : "Annuler"),
            btn -> this.method_25419()));

        this.method_37063(new ModernButton(cx + 5, py + PANEL_H - 40, 90, 20,
            class_2561.method_43470(isEn ? "Save" : "Sauvegarder"),
            btn -> saveConfig()));

        // Reward Verification Button (globalAdmin only)
        if (globalAdmin) {
            // The label shows the pending flag; pressing it flips only rewardVerified and
            // rebuilds, so nothing is sent until Save.
            this.method_37063(new ModernButton(px + 230, py + 110, 90, 20,
                class_2561.method_43470(this.rewardVerified
                    ? (isEn ? "✓ VERIFIED" : "✓ VÉRIFIÉE")
                    : (isEn ? "NOT VERIFIED" : "NON VÉRIFIÉE")),
                btn -> {
                    this.rewardVerified = !this.rewardVerified;
                    this.method_25426();
                }));
        }
        class_342[] fields = {maxLevelField, teamSizeField, xpField, moneyField, clausesField, requiredItemsField};
        // typed and fields list the same six fields in the same order, so each new field gets the
        // text of the one it replaces; on the first build typed holds only nulls and the stored
        // values stay.
        for (int i = 0; i < fields.length; i++) if (typed[i] != null) fields[i].method_1852(typed[i].method_1882());
    }

    /**
     * Copies field text back into the arena, then saves it through the API client. Parsing runs in
     * field order, so the first bad number stops the rest. An invalid team size leaves rewards,
     * clauses and required items as they were, and nothing is saved.
     */
    private void saveConfig() {
        try {
            // Parse fields
            arena.battleRules.maxLevel = Integer.parseInt(maxLevelField.method_1882().trim());
            arena.battleRules.teamSize = Integer.parseInt(teamSizeField.method_1882().trim());
            // Non-admins skip both parses, so whatever their read-only fields show never
            // overwrites the rewards.
            if (globalAdmin) {
                arena.rewards.xpReward = Integer.parseInt(xpField.method_1882().trim());
                arena.rewards.moneyReward = Integer.parseInt(moneyField.method_1882().trim());
            }
            
            String clausesText = clausesField.method_1882().trim();
            if (arena.battleRules.clauses == null) {
                arena.battleRules.clauses = new ArrayList<>();
            }
            // The list is emptied and refilled in place: for "a, ,b" the split gives "a", " ",
            // "b", and trimming plus the empty filter keep [a, b]; an empty field leaves no
            // clauses.
            arena.battleRules.clauses.clear();
            if (!clausesText.isEmpty()) {
                List<String> cList = Arrays.stream(clausesText.split(","))
                    .map(String::trim)
                    .filter(s -> !s.isEmpty())
                    .collect(Collectors.toList());
                arena.battleRules.clauses.addAll(cList);
            }

            // Parse required items
            String reqText = requiredItemsField.method_1882().trim();
            if (arena.requiredItems == null) {
                arena.requiredItems = new java.util.ArrayList<>();
            }
            arena.requiredItems.clear();
            // Required items are rebuilt from scratch: "gold:5, apple" gives gold with quantity 5
            // and apple with the default quantity 1.
            if (!reqText.isEmpty()) {
                String[] parts = reqText.split(",");
                for (String part : parts) {
                    String[] sub = part.trim().split(":");
                    // An empty entry, such as the middle of "a,,b", splits to a single empty
                    // string and is skipped.
                    if (sub.length > 0 && !sub[0].trim().isEmpty()) {
                        ArenaDefinition.RewardItem item = new ArenaDefinition.RewardItem();
                        item.itemId = sub[0].trim();
                        item.quantity = 1;
                        if (sub.length > 1) {
                            try {
                                item.quantity = Integer.parseInt(sub[1].trim());
                            } catch (Exception ignored) {}
                        }
                        arena.requiredItems.add(item);
                    }
                }
            }
        } catch (NumberFormatException e) {
            // Parsing stops at the first invalid number and nothing is saved
            class_310.method_1551().field_1724.method_7353(class_2561.method_43470("§c✕ Valeur numérique invalide."), false);
            // Returning here keeps the screen open with the typed texts so the value can be
            // corrected.
            return;
        }

        class_310 mc = class_310.method_1551();
        mc.field_1724.method_7353(class_2561.method_43470("§e⌛ Sauvegarde de l'arène..."), false);

        // The arena is sent first; the later steps see only its boolean result.
        VelneZaMod.getArenaApiClient().saveArena(this.arena).thenCompose(success -> {
            // Only a global admin whose arena save succeeded sends the reward policy, with the
            // pending verification flag and the parsed xp; otherwise the save result passes
            // through unchanged.
            if (success && globalAdmin) {
                return VelneZaMod.getArenaApiClient().updateRewardPolicy(this.arena, this.rewardVerified, this.arena.rewards.xpReward, "Structure combat editor");
            }
            return CompletableFuture.completedFuture(success);
        }).thenAccept(success -> mc.execute(() -> {
            if (success) {
                mc.field_1724.method_7353(class_2561.method_43470("§a✓ Configuration combat sauvegardée !"), false);
                // Success returns to the parent screen; on failure the screen stays open with its
                // values.
                this.method_25419();
            } else {
                mc.field_1724.method_7353(class_2561.method_43470("§c✕ Erreur lors de la sauvegarde."), false);
            }
        }));
    }

    @Override
    public void method_25394(class_332 ctx, int mx, int my, float delta) {
        int cx = this.field_22789 / 2;
        int cy = this.field_22790 / 2;
        int px = cx - PANEL_W / 2;
        int py = cy - PANEL_H / 2;

        LeagueUI.panel(ctx, px, py, PANEL_W, PANEL_H, 1.0f);

        boolean isEn = LanguageUtil.isEnglish();
        ctx.method_51433(this.field_22793, isEn ? "COMBAT CONFIGURATION" : "CONFIGURATION COMBAT", px + 20, py + 20, ACCENT_GOLD, true);

        // Draw Labels
        ctx.method_51433(this.field_22793, isEn ? "Max Level:" : "Niveau Max :", px + 20, py + 56, TEXT_WHITE, false);
        ctx.method_51433(this.field_22793, isEn ? "Team Size:" : "Taille Équipe :", px + 20, py + 86, TEXT_WHITE, false);
        ctx.method_51433(this.field_22793, isEn ? "XP Reward:" : "XP Gagné :", px + 20, py + 116, TEXT_WHITE, false);
        ctx.method_51433(this.field_22793, isEn ? "Money Reward:" : "Argent Gagné :", px + 20, py + 146, TEXT_WHITE, false);
        ctx.method_51433(this.field_22793, isEn ? "Clauses (csv):" : "Clauses (csv) :", px + 20, py + 176, TEXT_WHITE, false);
        ctx.method_51433(this.field_22793, isEn ? "Req. Items (csv):" : "Items requis (csv) :", px + 20, py + 206, TEXT_WHITE, false);
        ctx.method_51433(this.field_22793, isEn ? "Battle Format:" : "Format Combat :", px + 20, py + 236, TEXT_WHITE, false);
        ctx.method_51433(this.field_22793, isEn ? "HP Reset Battle:" : "HP Reset Combat :", px + 20, py + 266, TEXT_WHITE, false);

        // Display current Reward Policy status line with admin-readable policy XP.
        int policyXp = arena.rewardPolicy != null ? arena.rewardPolicy.firstCompletionXp : arena.rewards.xpReward;
        boolean policyVerified = arena.rewardPolicy != null ? arena.rewardPolicy.verified : arena.verified;
        String status = policyVerified
            ? "\u00a7a" + (isEn ? "First success: " : "1re r\u00e9ussite : ") + policyXp + " XP"
            : "\u00a77" + (isEn ? "Unverified: 0 XP" : "Non v\u00e9rifi\u00e9e : 0 XP");
        // The status line reads the stored arena data, not the pending rewardVerified, so toggling
        // the button does not change it.
        ctx.method_51433(this.field_22793,
            status,
            px + 230, py + 143, 0xFFFFFFFF, false);
        if (!globalAdmin) {
            ctx.method_51433(this.field_22793,
                isEn ? "§8Admin-controlled rewards" : "§8Récompenses contrôlées par admin",
                px + 230, py + 155, 0xFFFFFFFF, false);
        }

        // Render InputFields
        this.maxLevelField.method_25394(ctx, mx, my, delta);
        this.teamSizeField.method_25394(ctx, mx, my, delta);
        this.xpField.method_25394(ctx, mx, my, delta);
        this.moneyField.method_25394(ctx, mx, my, delta);
        this.clausesField.method_25394(ctx, mx, my, delta);
        this.requiredItemsField.method_25394(ctx, mx, my, delta);

        // super draws the buttons added with method_37063 after the labels and fields, so the
        // buttons sit on top.
        super.method_25394(ctx, mx, my, delta);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Keys go to each field in turn, and the first one that consumes the key ends the search;
        // the null checks cover events that arrive before method_25426 has created the fields.
        if (this.maxLevelField != null && this.maxLevelField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (this.teamSizeField != null && this.teamSizeField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (this.xpField != null && this.xpField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (this.moneyField != null && this.moneyField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (this.clausesField != null && this.clausesField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (this.requiredItemsField != null && this.requiredItemsField.method_25404(keyCode, scanCode, modifiers)) return true;
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        // Typed characters follow the same first-consumer order as keys.
        if (this.maxLevelField != null && this.maxLevelField.method_25400(chr, modifiers)) return true;
        if (this.teamSizeField != null && this.teamSizeField.method_25400(chr, modifiers)) return true;
        if (this.xpField != null && this.xpField.method_25400(chr, modifiers)) return true;
        if (this.moneyField != null && this.moneyField.method_25400(chr, modifiers)) return true;
        if (this.clausesField != null && this.clausesField.method_25400(chr, modifiers)) return true;
        if (this.requiredItemsField != null && this.requiredItemsField.method_25400(chr, modifiers)) return true;
        return super.method_25400(chr, modifiers);
    }

    @Override
    public boolean method_25421() {
        // Returning false keeps the game running while the editor is open.
        return false;
    }

    @Override
    public void method_25419() {
        // Closing, whether by Cancel or after a successful save, returns to the screen that opened
        // this one.
        class_310.method_1551().method_1507(this.parent);
    }

    /**
     * Left empty so that no default background is drawn; the panel in method_25394 is the only
     * backdrop.
     */
    @Override
    public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {
    }

    /**
     * Passes every argument straight to ArenaModernButton so this screen can build its buttons
     * under a local name.
     */
    private static class ModernButton extends ArenaModernButton {
        protected ModernButton(int x, int y, int w, int h, class_2561 label, class_4185.class_4241 onPress) {
            super(x, y, w, h, label, onPress);
        }
    }
}
