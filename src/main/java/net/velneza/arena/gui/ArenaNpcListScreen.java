/*
 * Shows the NPCs tied to one arena as a searchable, scrollable list, with delete, move-to-player
 * and edit actions on each row, plus buttons to open the dialogue list and to go back. The list
 * arrives asynchronously: init starts loadNpcs, whose callback fills npcsList and clears loading,
 * and until then render shows a status line and clicks on the list are ignored. Render and the
 * click handler each rebuild the same filtered list from the search text and walk it with the same
 * 32-pixel row step, so a click always lands on the row drawn under it. Scrolling eases toward a
 * target that render clamps to the list height.
 */
package net.velneza.arena.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import net.velneza.arena.ArenaDefinition;
import net.velneza.arena.StructureEditMode;
import net.velneza.arena.StructureTrainerNamePolicy;
import net.velneza.client.gui.LeagueUI;
import net.velneza.npc.NpcData;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_3532;
import net.minecraft.class_437;

public class ArenaNpcListScreen extends class_437 {
    private final class_437 parent;
    private final ArenaDefinition arena;
    
    private int guiW;
    private int guiH;
    private int x, y;

    private class_342 searchField;

    /**
     * scrollOffset is the drawn position and eases toward targetScrollOffset each frame; the mouse
     * wheel moves only the target.
     */
    private float scrollOffset = 0f;
    private float targetScrollOffset = 0f;

    /**
     * Starts true so the first frames show the loading text until loadNpcs' callback or its
     * failure clears it.
     */
    private boolean loading = true;
    private String errorMsg = null;
    private List<NpcData> npcsList = new ArrayList<>();

    public ArenaNpcListScreen(class_437 parent, ArenaDefinition arena) {
        super(class_2561.method_43470("Gestion des PNJs de l'Arène"));
        this.parent = parent;
        this.arena = arena;
    }

    public ArenaDefinition getArena() {
        return arena;
    }

    @Override
    protected void method_25426() {
        this.guiW = 400;
        this.guiH = 245;
        // The 400 by 245 panel is centred by subtracting its size and halving; with field_22789 =
        // 854, x = (854 - 400) / 2 = 227.
        this.x = (this.field_22789 - guiW) / 2;
        this.y = (this.field_22790 - guiH) / 2;

        this.searchField = new class_342(this.field_22793, this.x + 15, this.y + 42, 130, 16, class_2561.method_43470("Rechercher..."));
        this.searchField.method_1880(64);
        // Render draws this field itself, and the key and character handlers below hand events to
        // it first.
        this.method_25429(this.searchField);

        // Charger les PNJs de l'arène
        loadNpcs();
        boolean isEn = LanguageUtil.isEnglish();

        this.method_37063(new ArenaModernButton(this.x + 155, this.y + 40, 85, 18, class_2561.method_43470("💬 Dialogues"), (button) -> {
            if (this.field_22787 != null) {
                this.field_22787.method_1507(new net.velneza.npc.AdminDialogueListScreen(this));
            }
        }));

        this.method_37063(new ArenaModernButton(this.x + this.guiW - 90, this.y + 40, 75, 18, class_2561.method_43470(isEn ? "Back" : "Retour"), (button) -> {
            this.method_25419();
        }));
    }

    /**
     * Resets the flags and asks the REST client for every NPC, keeping only those with an id that
     * the arena claims and that are not staged as archived. Success and failure both apply their
     * changes through field_22787.execute; if field_22787 is null at that moment, the result is
     * dropped and loading stays true. With no client, the error text is set at once.
     */
    private void loadNpcs() {
        loading = true;
        errorMsg = null;

        net.velneza.npc.NpcRestClient clientRest = net.velneza.VelneZaMod.getNpcRestClient();
        if (clientRest != null) {
            clientRest.fetchAllNpcs().thenAccept(list -> {
                if (this.field_22787 != null) {
                    this.field_22787.execute(() -> {
                        // Ne récupérer que les PNJs appartenant à cette arène
                        npcsList = list.stream()
                            .filter(n -> n.id != null && arena.isNpcAssociated(n)
                                && !StructureEditMode.isStagedArchived(StructureEditMode.Kind.NPC, n.id))
                            .collect(Collectors.toList());
                        loading = false;
                    });
                }
            }).exceptionally(e -> {
                if (this.field_22787 != null) {
                    this.field_22787.execute(() -> {
                        errorMsg = e.getMessage();
                        loading = false;
                    });
                }
                return null;
            });
        } else {
            errorMsg = "Client REST non initialisé.";
            loading = false;
        }
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Each wheel unit moves the target 20 pixels, with a negative amount scrolling down. Only
        // the lower bound 0 is applied here; render sets the upper bound once the filtered height
        // is known.
        targetScrollOffset = Math.max(0, targetScrollOffset - (float)verticalAmount * 20f);
        return true;
    }

    @Override
    public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {
        // Pas d'arrière-plan
    }

    @Override
    public void method_25394(class_332 ctx, int mx, int my, float delta) {
        scrollOffset = class_3532.method_16439(0.2f, scrollOffset, targetScrollOffset);
        // The 0.2 factor moves scrollOffset toward the target each frame, and once the gap is
        // under 0.1 it snaps so the value settles exactly on the target.
        if (Math.abs(scrollOffset - targetScrollOffset) < 0.1f) scrollOffset = targetScrollOffset;

        LeagueUI.panel(ctx, this.x, this.y, this.guiW, this.guiH, 1.0F);

        boolean isEn = LanguageUtil.isEnglish();
        ctx.method_25300(this.field_22793, "§b§l" + (isEn ? "GYM NPCS MANAGEMENT" : "GESTION DES PNJS DE L'ARÈNE"), this.x + this.guiW / 2, this.y + 12, 0xFFFFFFFF);
        LeagueUI.divider(ctx, this.x + 10, this.y + 30, this.guiW - 20, 1.0F);

        this.searchField.method_25394(ctx, mx, my, delta);

        int listY = this.y + 70;
        int listH = this.guiH - 80;
        int listW = this.guiW - 30;

        if (loading) {
            ctx.method_25300(this.field_22793, isEn ? "Loading..." : "Chargement...", this.x + this.guiW / 2, listY + listH / 2 - 4, 0xFFFFFFFF);
        } else if (errorMsg != null) {
            ctx.method_25300(this.field_22793, "§cErreur: " + errorMsg, this.x + this.guiW / 2, listY + listH / 2 - 4, 0xFFFFFFFF);
        } else {
            String query = searchField.method_1882().toLowerCase().trim();
            List<NpcData> filtered = npcsList.stream()
                .filter(n -> n.id.toLowerCase().contains(query) || n.name.toLowerCase().contains(query) || n.displayName.toLowerCase().contains(query))
                .collect(Collectors.toList());

            // Rows are 32 apart (28 drawn plus a 4 gap). With 10 matches the content is 320 high
            // and listH is 245 - 80 = 165, so maxScroll is 155 and any larger target is pulled
            // back; an empty result gives 0.
            int totalHeight = filtered.size() * 32;
            float maxScroll = (float)Math.max(0, totalHeight - listH);
            if (targetScrollOffset > maxScroll) targetScrollOffset = maxScroll;

            // Rows are drawn between method_44379, given the list rectangle, and method_44380
            // after the loop, so the two calls must stay paired.
            ctx.method_44379(x + 15, listY, x + 15 + listW, listY + listH);

            int offset = 0;
            for (NpcData npc : filtered) {
                // The position uses the truncated eased offset, and the click handler uses the
                // same expression, so hit tests follow the screen even mid-animation.
                int itemY = listY + offset - (int)scrollOffset;
                boolean hovered = mx >= x + 15 && mx <= x + 15 + listW && my >= itemY && my <= itemY + 28;
                
                LeagueUI.listRow(ctx, x + 15, itemY, listW, 28, hovered, 1.0F);

                ctx.method_51433(this.field_22793, "§f" + StructureTrainerNamePolicy.displayLabel(npc) + " §7(" + npc.id + ")", x + 20, itemY + 4, 0xFFFFFFFF, false);
                
                String roleLabel = "PNJ";
                // The first matching id substring wins in this order: an id such as
                // gym_master_trainer is labelled Trainer, and an id with none of these words stays
                // PNJ.
                if (npc.id.contains("receptionist")) roleLabel = isEn ? "Receptionist" : "Réceptionniste";
                else if (npc.id.contains("trainer")) roleLabel = isEn ? "Trainer" : "Dresseur";
                else if (npc.id.contains("master")) roleLabel = isEn ? "Gym Master" : "Maître";
                else if (npc.id.contains("custom")) roleLabel = "Custom";

                // Only the text after the last colon is shown, so "mymod:arena" gives "arena"; a
                // value with no colon is shown whole because lastIndexOf returns -1, and a null
                // dimension shows as empty.
                String dim = npc.dimension != null ? npc.dimension : "";
                String subInfo = "§b" + roleLabel + " §8| §7" + dim.substring(dim.lastIndexOf(":") + 1) + " : " + Math.round(npc.x) + ", " + Math.round(npc.y) + ", " + Math.round(npc.z);
                ctx.method_51433(this.field_22793, subInfo, x + 20, itemY + 15, 0xFFFFFFFF, false);

                // Boutons
                drawRowAction(ctx, "✏", x + listW - 20, itemY + 6, 16, 16, mx, my); // Éditer
                // Icons sit 20, 40 and 60 left of x + listW, each 16 square and 6 below the row
                // top; the click handler tests the same rectangles, so moving one means changing
                // both.
                drawRowAction(ctx, "📍", x + listW - 40, itemY + 6, 16, 16, mx, my); // Déplacer vers moi
                drawRowAction(ctx, "🗑", x + listW - 60, itemY + 6, 16, 16, mx, my); // Supprimer

                offset += 32;
            }
            
            ctx.method_44380();
        }

        super.method_25394(ctx, mx, my, delta);
    }

    /**
     * Draws one action box with its own hover test and centres the icon, placing it (ah - 8) / 2
     * down, which is 4 for the 16-pixel boxes used here.
     */
    private void drawRowAction(class_332 ctx, String icon, int ax, int ay, int aw, int ah, int mx, int my) {
        boolean hovered = mx >= ax && mx <= ax + aw && my >= ay && my <= ay + ah;
        LeagueUI.listRow(ctx, ax, ay, aw, ah, hovered, 0.7F);
        ctx.method_25300(this.field_22793, icon, ax + aw / 2, ay + (ah - 8) / 2, 0xFFFFFFFF);
    }

    @Override
    public boolean method_25402(double mx, double my, int button) {
        // The search field is offered the click first and takes focus if it accepts it; otherwise
        // the click goes on to the list.
        if (searchField.method_25402(mx, my, button)) {
            this.method_25395(searchField);
            return true;
        }

        int listY = this.y + 70;
        int listH = this.guiH - 80;
        int listW = this.guiW - 30;

        // List clicks count only while the list itself is shown, not the loading or error text,
        // and only inside its rectangle. The filter must match render's so that the n-th row here
        // is the n-th row drawn.
        if (!loading && errorMsg == null && mx >= x + 15 && mx <= x + 15 + listW && my >= listY && my <= listY + listH) {
            String query = searchField.method_1882().toLowerCase().trim();
            List<NpcData> filtered = npcsList.stream()
                .filter(n -> n.id.toLowerCase().contains(query) || n.name.toLowerCase().contains(query) || n.displayName.toLowerCase().contains(query))
                .collect(Collectors.toList());

            int offset = 0;
            for (NpcData npc : filtered) {
                int itemY = listY + offset - (int)scrollOffset;
                // A click in the 4-pixel gap between rows, or on a row away from its three icons,
                // falls through to the base handler after the loop.
                if (my >= itemY && my <= itemY + 28) {
                    int ax = x + listW;

                    // Supprimer
                    if (mx >= ax - 60 && mx <= ax - 44 && my >= itemY + 6 && my <= itemY + 22) {
                        deleteNpcAction(npc);
                        return true;
                    }
                    // Déplacer vers moi
                    if (mx >= ax - 40 && mx <= ax - 24 && my >= itemY + 6 && my <= itemY + 22) {
                        moveNpcToMe(npc);
                        return true;
                    }
                    // Editer
                    if (mx >= ax - 20 && mx <= ax - 4 && my >= itemY + 6 && my <= itemY + 22) {
                        if (this.field_22787 != null) {
                            // Only this editor call is guarded by field_22787; the click sound
                            // plays either way.
                            StructureComponentEditors.openNpc(this, arena, npc, false);
                        }
                        playClickSound();
                        return true;
                    }
                }
                offset += 32;
            }
        }

        return super.method_25402(mx, my, button);
    }

    /**
     * In read-only structure mode a notice goes to field_1724 and nothing is requested. Otherwise
     * deletion goes to StructureComponentDeletion with a follow-up: while structure edit mode is
     * active it drops matching ids from the local list, compared without case, and otherwise it
     * reloads from the server.
     */
    private void deleteNpcAction(NpcData npc) {
        if (StructureEditMode.isReadOnly()) {
            if (this.field_22787 != null && this.field_22787.field_1724 != null) {
                this.field_22787.field_1724.method_7353(class_2561.method_43470("§e[Structure] Lecture seule."), false);
            }
            return;
        }
        StructureComponentDeletion.requestNpc(this, arena, npc,
            StructureEditMode.isActive() ? () -> npcsList.removeIf(value -> value.id.equalsIgnoreCase(npc.id)) : this::loadNpcs);
        playClickSound();
    }

    /**
     * Copies the dimension id from field_1687 and the position and rotation from field_1724 into
     * the row's NpcData object in place. It then sends them with updateNpcPosition, stores the
     * same object in NpcCache and reloads the list; nothing at all happens without field_1724.
     */
    private void moveNpcToMe(NpcData npc) {
        if (this.field_22787 != null && this.field_22787.field_1724 != null) {
            npc.dimension = this.field_22787.field_1687.method_27983().method_29177().toString();
            npc.x = this.field_22787.field_1724.method_23317();
            npc.y = this.field_22787.field_1724.method_23318();
            npc.z = this.field_22787.field_1724.method_23321();
            npc.yaw = this.field_22787.field_1724.method_36454();
            npc.pitch = this.field_22787.field_1724.method_36455();

            net.velneza.npc.NpcRestClient clientRest = net.velneza.VelneZaMod.getNpcRestClient();
            if (clientRest != null) {
                clientRest.updateNpcPosition(npc.id, npc.dimension, npc.x, npc.y, npc.z, npc.yaw, npc.pitch);
                net.velneza.npc.NpcCache.put(npc);
                playClickSound();
                loadNpcs();
            }
        }
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Key and character events reach the search field first; only the events it declines go to
        // the base handling.
        if (searchField.method_25404(keyCode, scanCode, modifiers)) return true;
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        if (searchField.method_25400(chr, modifiers)) return true;
        return super.method_25400(chr, modifiers);
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    private void playClickSound() {
        if (this.field_22787 != null) {
            this.field_22787.method_1483().method_4873(net.minecraft.class_1109.method_47978(net.minecraft.class_3417.field_15015, 1.0F));
        }
    }

    @Override
    public void method_25419() {
        if (this.field_22787 != null) {
            // Closing returns to the screen that opened this one.
            this.field_22787.method_1507(parent);
        }
    }
}
