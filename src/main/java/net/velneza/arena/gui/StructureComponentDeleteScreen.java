/*
 * Confirmation dialog shown before a structure component is deleted. It shows the component kind,
 * a label trimmed to 40 characters, and the counts of linked graph nodes and world bindings, then
 * offers three buttons. The two delete buttons pass true or false to the confirm callback,
 * choosing whether linked nodes are removed or kept detached. The screen does not close itself
 * after confirm, so the caller decides what opens next. Cancel and method_25419 both reopen
 * parent.
 */
package net.velneza.arena.gui;

import java.util.function.Consumer;

import net.velneza.client.gui.LeagueUI;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/** Explicit deletion confirmation with graph-linked component context. */
public final class StructureComponentDeleteScreen extends class_437 {

    private final class_437 parent;
    private final String kind;
    private final String label;
    private final int graphUses;
    private final int bindingUses;
    private final Consumer<Boolean> confirm;

    /**
     * Shorter form for callers with no world bindings; bindingUses becomes 0.
     */
    public StructureComponentDeleteScreen(class_437 parent, String kind, String label,
                                          int graphUses, Consumer<Boolean> confirm) {
        this(parent, kind, label, graphUses, 0, confirm);
    }

    public StructureComponentDeleteScreen(class_437 parent, String kind, String label,
                                          int graphUses, int bindingUses,
                                          Consumer<Boolean> confirm) {
        super(class_2561.method_43470("Structure component deletion"));
        this.parent = parent;
        this.kind = kind;
        this.label = label;
        // Negative counts are clamped to 0, so the usage line then shows the no-node text rather
        // than a negative number.
        this.graphUses = Math.max(0, graphUses);
        this.bindingUses = Math.max(0, bindingUses);
        this.confirm = confirm;
    }

    @Override
    protected void method_25426() {
        boolean en = LanguageUtil.isEnglish();
        // Panel size and position are computed the same way here and in method_25394, and the two
        // must stay equal or the buttons drift off the drawn panel. Buttons start 86 px down,
        // below the text that ends near py + 57, and are stacked 26 px apart for 22 px tall
        // buttons.
        int panelW = 300;
        int panelH = 178;
        int cx = field_22789 / 2;
        int cy = field_22790 / 2;
        int px = cx - panelW / 2;
        int py = cy - panelH / 2;
        int x = px + 15;
        int btnY = py + 86;
        int btnW = 270;
        method_37063(new ArenaModernButton(x, btnY, btnW, 22,
                class_2561.method_43470(en ? "🗑 Delete target + linked nodes"
                        : "🗑 Supprimer cible + nœuds liés"),
                button -> confirm.accept(true), 1));
        method_37063(new ArenaModernButton(x, btnY + 26, btnW, 22,
                class_2561.method_43470(en ? "Delete target, keep detached nodes"
                        : "Supprimer cible, garder nœuds détachés"),
                button -> confirm.accept(false), 2));
        method_37063(new ArenaModernButton(x, btnY + 52, btnW, 22,
                class_2561.method_43470(en ? "Cancel" : "Annuler"),
                button -> { if (field_22787 != null) field_22787.method_1507(parent); }, 2));
    }

    @Override public void method_25419() {
        if (field_22787 != null) field_22787.method_1507(parent);
    }
    @Override public boolean method_25421() { return false; }

    @Override
    public void method_25420(class_332 c, int mx, int my, float d) {}

    @Override
    public void method_25394(class_332 c, int mx, int my, float d) {
        LeagueUI.scrim(c, field_22789, field_22790);
        boolean en = LanguageUtil.isEnglish();
        int panelW = 300;
        int panelH = 178;
        int cx = field_22789 / 2;
        int cy = field_22790 / 2;
        int px = cx - panelW / 2;
        int py = cy - panelH / 2;
        ModernRenderer.drawRoundedRectWithBorder(c, px, py, panelW, panelH, 6,
                0xF50B1220, 0xFFEF4444, 1);
        c.method_25294(px + 6, py + 1, px + panelW - 6, py + 2, 0x80EF4444);

        c.method_25300(field_22793,
                en ? "§c§lDELETE STRUCTURE COMPONENT" : "§c§lSUPPRIMER LE COMPOSANT",
                cx, py + 12, -1);
        c.method_25300(field_22793, "§f" + kind + " §8· §f" + trim(label, 40),
                cx, py + 30, -1);
        String usageText = graphUses == 0
                ? (en ? "§7No graph node uses this target." : "§7Aucun nœud du graphe n'utilise cette cible.")
                : (en ? "§e" + graphUses + " linked graph node(s)."
                : "§e" + graphUses + " nœud(s) lié(s) dans le graphe.");
        c.method_25300(field_22793, usageText, cx, py + 46, -1);
        // The binding line appears only for a positive count; otherwise its slot at py + 57 stays
        // empty.
        if (bindingUses > 0) {
            String bindingText = en
                    ? "§6" + bindingUses + " world binding(s) will also be deleted."
                    : "§6" + bindingUses + " liaison(s) monde seront aussi supprimée(s).";
            c.method_25300(field_22793, bindingText, cx, py + 57, -1);
        }
        c.method_25294(px + 10, py + 72, px + panelW - 10, py + 73, 0x30EF4444);

        super.method_25394(c, mx, my, d);
    }

    /**
     * Null becomes "". Example with max 40: a 45-character label keeps its first 39 characters
     * plus "…", 40 in total. Labels of 40 characters or fewer are returned unchanged.
     */
    private static String trim(String value, int max) {
        String text = value == null ? "" : value;
        return text.length() <= max ? text : text.substring(0, max - 1) + "…";
    }
}
