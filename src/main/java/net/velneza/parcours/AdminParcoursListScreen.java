/*
 * Admin screen that lists parcours fetched from the backend, filters them by search text and shows
 * them as scrollable rows with Edit and NPC actions. Loading runs asynchronously and publishes its
 * result on the client executor, while the render pass draws a loading, error or empty message
 * until rows exist. Render and click handling each rebuild the same filtered list and the same
 * 42-pixel row layout, so hit-testing lines up with what is drawn. Scrolling eases a displayed
 * offset toward a target offset. Opening an editor goes to the PokeKart editor instead whenever a
 * PokeKart edit session is active.
 */
package net.velneza.parcours;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.velneza.client.permissions.ClientAdminPermissions;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.pokekart.PokeKartI18n;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_1109;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_342;
import net.minecraft.class_3532;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_6880;

public class AdminParcoursListScreen extends class_437 {

    /**
     * Panel size and its top-left corner are set when the widgets are built; every other
     * coordinate is relative to x and y.
     */
    private int guiW, guiH, x, y;
    private class_342 searchField;
    /**
     * The wheel changes targetScrollOffset, and each frame moves scrollOffset toward it; rows are
     * placed with scrollOffset.
     */
    private float scrollOffset = 0;
    private float targetScrollOffset = 0;

    /**
     * This stays true until the backend callback has run on the client thread.
     */
    private boolean loading = true;
    private String errorMsg = null;
    private List<JsonObject> parcoursList = new ArrayList<>();
    private String statusMsg = "";
    private long statusMsgUntil = 0;

    public AdminParcoursListScreen() {
        super(class_2561.method_43470("Admin — Liste Parcours"));
    }

    @Override
    protected void method_25426() {
        // Without parcours-management rights the current screen is replaced with null and no
        // widgets are built.
        if (!ClientAdminPermissions.canManageParcours()) {
            if (field_22787 != null) field_22787.method_1507(null);
            return;
        }
        guiW = 500;
        guiH = 270;
        // This centres the panel; for example, a width of 854 gives x = (854 − 500) / 2 = 177.
        x = (this.field_22789 - guiW) / 2;
        y = (this.field_22790 - guiH) / 2;

        searchField = new class_342(field_22793, x + 15, y + 42, 130, 16, class_2561.method_43470("Rechercher..."));
        // The search text is capped at 64 characters.
        searchField.method_1880(64);
        method_25429(searchField);

        method_37063(class_4185.method_46430(class_2561.method_43470("🤖 NPC Parcours"), b -> {
            if (this.field_22787 != null) {
                this.field_22787.method_1507(new AdminParcoursNpcListScreen(this, null));
            }
        }).method_46434(x + 155, y + 40, 100, 18).method_46431());

        method_37063(class_4185.method_46430(class_2561.method_43470("🏎 PokeKart"), b -> {
            if (this.field_22787 != null) {
                this.field_22787.method_1507(new net.velneza.pokekart.AdminPokeKartListScreen(this));
            }
        }).method_46434(x + 260, y + 40, 90, 18).method_46431());

        // "New" opens a blank editor, which is the PokeKart editor when a kart edit session is
        // active, matching openParcoursEditor.
        method_37063(class_4185.method_46430(class_2561.method_43470("+ Nouveau"), b -> {
            if (this.field_22787 != null) {
                if (net.velneza.pokekart.PokeKartEditSession.isActive()) {
                    this.field_22787.method_1507(new net.velneza.pokekart.AdminPokeKartEditScreen(
                            this, null, true));
                } else {
                    this.field_22787.method_1507(new AdminParcoursEditScreen(this, null));
                }
            }
        }).method_46434(x + 355, y + 40, 75, 18).method_46431());

        method_37063(class_4185.method_46430(class_2561.method_43470("✕ Fermer"), b -> this.method_25419())
            .method_46434(x + 435, y + 40, 50, 18).method_46431());

        // Each time the widgets are rebuilt, the list is fetched again and the loading state is
        // reset.
        loadParcours();
    }

    /**
     * The callback may arrive off the client thread, so the assignment is handed to the client
     * executor. A null list becomes empty. If the client reference is null, the result is dropped
     * and loading stays true.
     */
    private void loadParcours() {
        loading = true;
        errorMsg = null;
        BackendApi.listParcours(list -> {
            if (this.field_22787 != null) {
                this.field_22787.execute(() -> {
                    this.parcoursList = list != null ? list : new ArrayList<>();
                    this.loading = false;
                });
            }
        });
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Each wheel unit moves the target by 20 pixels, and it is floored at 0 here. The upper
        // bound depends on how many rows pass the filter, so the render pass applies it.
        targetScrollOffset = Math.max(0, targetScrollOffset - (float) verticalAmount * 20f);
        return true;
    }

    @Override
    public void method_25394(class_332 ctx, int mx, int my, float delta) {
        // Each frame closes 20% of the gap, so 0 → 100 goes 20, 36, 48.8 and so on. The offset
        // snaps once the gap is under 0.1 so it doesn't creep forever.
        scrollOffset = class_3532.method_16439(0.2f, scrollOffset, targetScrollOffset);
        if (Math.abs(scrollOffset - targetScrollOffset) < 0.1f) {
            scrollOffset = targetScrollOffset;
        }

        // Fond principal
        ModernRenderer.drawGlassRect(ctx, x, y, guiW, guiH, 12, 0xE00D0D12);
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, guiW, guiH, 12, 0, 0x30FFFFFF, 1);

        // Accent Header
        ctx.method_25294(x + 12, y + 8, x + 30, y + 22, 0xFF3FB2E1);
        ctx.method_25294(x + 30, y + 8, x + guiW - 12, y + 22, 0x1A3FB2E1);
        ctx.method_51433(field_22793, "§b§lADMIN PARCOURS", x + 34, y + 12, 0xFFFFFFFF, false);
        ctx.method_25294(x + 10, y + 30, x + guiW - 10, y + 31, 0x20FFFFFF);

        // Champ de recherche
        searchField.method_25394(ctx, mx, my, delta);

        // Liste des parcours
        int listY = y + 65;
        // The list area is 195 pixels high and 480 wide, starting 65 below the panel top.
        int listH = guiH - 75;
        int listW = guiW - 20;

        if (loading) {
            ctx.method_25300(field_22793, "§7Chargement...", x + guiW / 2, listY + listH / 2 - 4, 0xFFFFFFFF);
        } else if (errorMsg != null) {
            ctx.method_25300(field_22793, "§c" + errorMsg, x + guiW / 2, listY + listH / 2 - 4, 0xFFFFFFFF);
        } else if (parcoursList.isEmpty()) {
            ctx.method_25300(field_22793, "§7Aucun parcours sur le serveur.", x + guiW / 2, listY + listH / 2 - 4, 0xFFFFFFFF);
        } else {
            // The query is lower-cased and trimmed, and an empty query matches every entry because
            // contains("") is true. A missing name counts as an empty string, so only the display
            // name can match it.
            String query = searchField.method_1882().toLowerCase().trim();
            List<JsonObject> filtered = new ArrayList<>();
            for (JsonObject p : parcoursList) {
                String name = p.has("name") ? p.get("name").getAsString() : "";
                String display = ParcoursCommands.getParcoursDisplayName(p);
                if (!name.toLowerCase().contains(query) && !display.toLowerCase().contains(query)) continue;
                filtered.add(p);
            }

            int off = 0;
            int itemH = 42;
            int totalH = filtered.size() * itemH;
            // Rows are 42 high, so eight rows give 336 − 195 = 141 as the largest offset, and one
            // screen of rows gives 0.
            float maxScroll = Math.max(0, totalH - listH);
            if (targetScrollOffset > maxScroll) targetScrollOffset = maxScroll;

            // Drawing is clipped to the list rectangle until method_44380, so rows scrolled partly
            // out are cut off.
            ctx.method_44379(x + 10, listY, x + 10 + listW, listY + listH);

            for (JsonObject p : filtered) {
                int itemY = listY + off - (int) scrollOffset;
                
                // The bottom 4 pixels of each slot are a gap that is neither drawn nor hovered.
                boolean hovered = mx >= x + 10 && mx <= x + 10 + listW && my >= itemY && my <= itemY + itemH - 4;
                int bgColor = hovered ? 0x20FFFFFF : 0x10FFFFFF;
                ModernRenderer.drawGlassRect(ctx, x + 10, itemY, listW, itemH - 4, 6, bgColor);
                ModernRenderer.drawRoundedRectWithBorder(ctx, x + 10, itemY, listW, itemH - 4, 6, 0, 0x20FFFFFF, 1);

                String pName = p.has("name") ? p.get("name").getAsString() : "?";
                String pDisplay = ParcoursCommands.getParcoursDisplayName(p);
                int ringCount = p.has("rings") && p.get("rings").isJsonArray()
                    ? p.getAsJsonArray("rings").size() : 0;
                // A missing difficulty becomes 0, which buildStars shows as five empty stars.
                int diff = p.has("difficulty") ? p.get("difficulty").getAsInt() : 0;
                String stars = buildStars(diff);
                String typeStr = buildTagList(p, "parcours_type", "§3");
                String mobilityStr = buildTagList(p, "mobility", "§5");

                // Nom + difficulté
                ctx.method_51433(field_22793, "§f" + pDisplay + " §8(" + pName + ")  " + stars, x + 16, itemY + 5, 0xFFFFFFFF, false);

                // Anneaux + tags type/mobility
                String info = "§7" + ringCount + (LanguageUtil.isFrench() ? " anneaux" : " rings");
                if (!typeStr.isEmpty()) info += "  §3[" + typeStr + "§3]";
                if (!mobilityStr.isEmpty()) info += "  §5[" + mobilityStr + "§5]";
                ctx.method_51433(field_22793, info, x + 16, itemY + 16, 0xFFFFFFFF, false);

                // Boutons actions
                drawAction(ctx, "✏ Edit", x + listW - 65, itemY + 10, 60, 16, mx, my);
                drawAction(ctx, "🤖 NPC", x + listW - 130, itemY + 10, 60, 16, mx, my);

                // This step must equal itemH, since the click handler advances by itemH.
                off += 42;
            }
            ctx.method_44380();
        }

        // Status message en bas
        if (!statusMsg.isEmpty() && System.currentTimeMillis() < statusMsgUntil) {
            ctx.method_25300(field_22793, statusMsg, x + guiW / 2, y + guiH - 14, 0xFFFFFFFF);
        }

        super.method_25394(ctx, mx, my, delta);
    }

    /**
     * Difficulty 3 gives three yellow filled stars then two grey empty ones. Any value above 5
     * gives five filled stars.
     */
    private String buildStars(int diff) {
        if (diff <= 0) return "§8☆☆☆☆☆";
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= 5; i++) {
            sb.append(i <= diff ? "§e★" : "§8☆");
        }
        return sb.toString();
    }

    /**
     * Array entries are joined with grey commas, and each one is localised as a mobility or as a
     * parcours type depending on the key. A missing or non-array key yields "", which the caller
     * uses to omit the bracket.
     */
    private String buildTagList(JsonObject p, String key, String color) {
        if (p.has(key) && p.get(key).isJsonArray()) {
            var arr = p.getAsJsonArray(key);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < arr.size(); i++) {
                if (i > 0) sb.append("§7, ");
                String stored = arr.get(i).getAsString();
                String display = "mobility".equals(key)
                    ? PokeKartI18n.mobility(stored)
                    : PokeKartI18n.parcoursType(stored);
                sb.append(color).append(display);
            }
            return sb.toString();
        }
        return "";
    }

    private void drawAction(class_332 ctx, String label, int ax, int ay, int aw, int ah, int mx, int my) {
        // Edges count as hovered, and the label is centred assuming 8-pixel-tall text.
        boolean hovered = mx >= ax && mx <= ax + aw && my >= ay && my <= ay + ah;
        ModernRenderer.drawGlassRect(ctx, ax, ay, aw, ah, 4, hovered ? 0x503FB2E1 : 0x20FFFFFF);
        ctx.method_25300(field_22793, label, ax + aw / 2, ay + (ah - 8) / 2, 0xFFFFFFFF);
    }

    @Override
    public boolean method_25402(double mx, double my, int button) {
        // The search field gets the click first and takes focus, so typing reaches it.
        if (searchField.method_25402(mx, my, button)) {
            this.method_25395(searchField);
            return true;
        }

        int listY = y + 65;
        int listH = guiH - 75;
        int listW = guiW - 20;

        // A click inside the list area while data is shown repeats the render pass's filter and
        // layout so each hit lands on the row drawn there.
        if (!loading && errorMsg == null) {
            if (mx >= x + 10 && mx <= x + 10 + listW && my >= listY && my <= listY + listH) {
                String query = searchField.method_1882().toLowerCase().trim();
                List<JsonObject> filtered = new ArrayList<>();
                for (JsonObject p : parcoursList) {
                    String name = p.has("name") ? p.get("name").getAsString() : "";
                    String display = ParcoursCommands.getParcoursDisplayName(p);
                    if (!name.toLowerCase().contains(query) && !display.toLowerCase().contains(query)) continue;
                    filtered.add(p);
                }

                int off = 0;
                int itemH = 42;
                for (JsonObject p : filtered) {
                    int itemY = listY + off - (int) scrollOffset;
                    if (my >= itemY && my <= itemY + itemH - 4) {
                        // The NPC action opens the NPC list scoped to this parcours name, which is
                        // "" when the entry has no name.
                        if (mx >= x + listW - 130 && mx <= x + listW - 70) {
                            String pName = p.has("name") ? p.get("name").getAsString() : "";
                            if (this.field_22787 != null) {
                                this.field_22787.method_1507(new AdminParcoursNpcListScreen(this, pName));
                            }
                            playClickSound();
                            return true;
                        }
                        if (mx >= x + listW - 65 && mx <= x + listW - 5) {
                            openParcoursEditor(p);
                            playClickSound();
                            return true;
                        }
                        // A click on the row body left of the buttons also opens the editor. The
                        // 5-pixel strips just left of each button do nothing.
                        if (mx >= x + 10 && mx <= x + listW - 135) {
                            openParcoursEditor(p);
                            playClickSound();
                            return true;
                        }
                    }
                    off += itemH;
                }
            }
        }
        return super.method_25402(mx, my, button);
    }

    /**
     * While a kart edit session is active, the clicked entry is ignored and the kart editor opens
     * with null.
     */
    private void openParcoursEditor(JsonObject parcours) {
        if (this.field_22787 == null) {
            return;
        }
        if (net.velneza.pokekart.PokeKartEditSession.isActive()) {
            this.field_22787.method_1507(new net.velneza.pokekart.AdminPokeKartEditScreen(
                    this, null, true));
        } else {
            this.field_22787.method_1507(new AdminParcoursEditScreen(this, parcours));
        }
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Keys and typed characters go to the search field before the default handling.
        if (searchField.method_25404(keyCode, scanCode, modifiers)) {
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        if (searchField.method_25400(chr, modifiers)) {
            return true;
        }
        return super.method_25400(chr, modifiers);
    }

    private void playClickSound() {
        if (this.field_22787 != null) {
            this.field_22787.method_1483().method_4873(class_1109.method_47978((class_6880) class_3417.field_15015, 1.0f));
        }
    }

    @Override
    public boolean method_25421() { return false; }

    @Override
    public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {
        // Aucun fond n'est dessiné.
    }
}
