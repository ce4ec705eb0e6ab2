/*
 * Lists the parcours NPCs fetched from the REST client in a scrollable admin panel and lets the
 * admin create, edit, delete, move or teleport to them. method_25426 lays out the search field and
 * three buttons, then starts loadNpcs, whose asynchronous result is handed back to the client
 * thread before it replaces npcsList. Each frame, method_25394 filters npcsList by the search text
 * and draws rows 38 pixels apart, shifted by the eased scroll value. method_25402 rebuilds the
 * same list and geometry to map a click to a row and its action buttons, so the two methods must
 * stay in sync.
 */
package net.velneza.parcours;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.npc.DialogueData;
import net.velneza.npc.NpcData;
import net.minecraft.class_1109;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_342;
import net.minecraft.class_3532;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_6880;

public class AdminParcoursNpcListScreen extends class_437 {
    private final class_437 parent;
    /**
     * Parcours name used to narrow the list; null or blank shows every NPC whose id starts with
     * "parcours_". It also seeds the ids and interactionTarget of new NPCs.
     */
    private final String filterParcours;

    private int guiW, guiH;
    private int x, y;

    private class_342 searchField;

    /**
     * scrollOffset is the drawn position and trails targetScrollOffset, which the wheel sets; both
     * count pixels from the top of the list.
     */
    private float scrollOffset = 0f;
    private float targetScrollOffset = 0f;

    /**
     * loading and errorMsg decide what the list area shows; npcsList is only replaced once a fetch
     * finishes, on the client thread.
     */
    private boolean loading = true;
    private String errorMsg = null;
    private List<NpcData> npcsList = new ArrayList<>();

    private String statusMsg = "";
    /**
     * Epoch milliseconds until which statusMsg stays visible; see setStatus.
     */
    private long statusMsgUntil = 0L;

    public AdminParcoursNpcListScreen(class_437 parent, String filterParcours) {
        super(class_2561.method_43470("Admin — NPC Parcours"));
        this.parent = parent;
        this.filterParcours = filterParcours;
    }

    @Override
    protected void method_25426() {
        this.guiW = 430;
        this.guiH = 280;
        // Centres the 430x280 panel: on a 960x540 screen x = (960-430)/2 = 265 and y = (540-280)/2
        // = 130. Every widget and row position is an offset from x and y, e.g. the three buttons
        // sit at x+145, x+245 and x+325, right of the 120-wide search field at x+15.
        this.x = (this.field_22789 - this.guiW) / 2;
        this.y = (this.field_22790 - this.guiH) / 2;

        // Barre de recherche
        this.searchField = new class_342(this.field_22793, x + 15, y + 42, 120, 16, class_2561.method_43470("Rechercher..."));
        this.searchField.method_1880(64);
        // Registered through method_25429 rather than method_37063 like the buttons, and drawn by
        // hand in method_25394; key and char input reach it first through the overrides below.
        this.method_25429(searchField);

        // Bouton + Créer NPC
        this.method_37063(class_4185.method_46430(class_2561.method_43470("+ Créer NPC"), b -> {
            // Creation needs field_1724 for the position and facing of the new NPC; without it the
            // button does nothing.
            if (this.field_22787 != null && this.field_22787.field_1724 != null) {
                // Générer un ID unique automatique
                String newId = generateParcoursNpcId(this.filterParcours);
                NpcData freshNpc = new NpcData(newId);
                freshNpc.name = newId;
                freshNpc.displayName = "NPC Parcours";
                freshNpc.isActive = true;
                // The new NPC takes the player's current dimension, coordinates and view angles,
                // the same values moveNpcToMe copies.
                freshNpc.dimension = this.field_22787.field_1687.method_27983().method_29177().toString();
                freshNpc.x = this.field_22787.field_1724.method_23317();
                freshNpc.y = this.field_22787.field_1724.method_23318();
                freshNpc.z = this.field_22787.field_1724.method_23321();
                freshNpc.yaw = net.velneza.npc.NpcPlacementUtil.viewYaw(this.field_22787.field_1724);
                freshNpc.pitch = net.velneza.npc.NpcPlacementUtil.viewPitch(this.field_22787.field_1724);
                freshNpc.skinMode = "player";
                freshNpc.playerName = "Steve";
                freshNpc.interactionType = "menu";
                freshNpc.animationPose = "proud";
                freshNpc.onLoadAnim = "wave";
                freshNpc.proximityAnim = "wave";
                // With filter "forest" the target becomes "parcours_forest"; with no filter the
                // target stays unset.
                if (this.filterParcours != null && !this.filterParcours.isEmpty()) {
                    freshNpc.interactionTarget = "parcours_" + this.filterParcours;
                }
                
                // true marks a fresh NPC; rows of the list open the same editor with false.
                this.field_22787.method_1507(new AdminParcoursNpcEditScreen(this, freshNpc, true));
                this.playClickSound();
            }
        }).method_46434(x + guiW - 285, y + 40, 90, 18).method_46431());

        // Bouton Retour
        this.method_37063(class_4185.method_46430(class_2561.method_43470("◀ Retour"), b -> {
            if (this.field_22787 != null) this.field_22787.method_1507(this.parent);
        }).method_46434(x + guiW - 185, y + 40, 75, 18).method_46431());

        // Bouton Fermer
        this.method_37063(class_4185.method_46430(class_2561.method_43470("✕ Fermer"), b -> {
            this.method_25419();
        }).method_46434(x + guiW - 105, y + 40, 90, 18).method_46431());

        // Each run of method_25426 starts a fresh fetch, and the loading text shows until it ends.
        loadNpcs();
    }

    /**
     * Builds "parcours_" plus a cleaned filter plus 8 random hex characters taken from a dashless
     * UUID. Trace for "Parcours_Forest Run": lowercase "parcours_forest run", prefix removed
     * "forest run", other characters replaced "forest_run", result "parcours_forest_run_" + hex. A
     * filter that cleans to empty, such as "parcours_", gives "parcours_" + hex.
     */
    private static String generateParcoursNpcId(String filter) {
        String hex = UUID.randomUUID().toString().replace("-", "").substring(0, 8);
        if (filter != null && !filter.trim().isEmpty()) {
            String clean = filter.toLowerCase().replace("parcours_", "").trim().replaceAll("[^a-z0-9_-]", "_");
            if (!clean.isEmpty()) {
                return "parcours_" + clean + "_" + hex;
            }
        }
        return "parcours_" + hex;
    }

    private void loadNpcs() {
        this.loading = true;
        this.errorMsg = null;

        net.velneza.npc.NpcRestClient client = net.velneza.VelneZaMod.getNpcRestClient();
        if (client != null) {
            // The future may complete on another thread, so the handler posts its work through
            // execute; npcsList and loading are then written only on the thread that reads them in
            // method_25394.
            client.fetchAllNpcs().thenAccept(rawList -> {
                if (this.field_22787 != null) {
                    this.field_22787.execute(() -> {
                        List<NpcData> filtered = new ArrayList<>();
                        // Stripping the prefix makes the filters "parcours_forest" and "forest"
                        // select the same NPCs.
                        String cleanFilter = this.filterParcours != null ? this.filterParcours.toLowerCase().replace("parcours_", "").trim() : null;
                        for (NpcData n : rawList) {
                            // Only ids beginning with lowercase "parcours_" are listed at all,
                            // whatever the filter.
                            if (n.id != null && n.id.startsWith("parcours_")) {
                                if (cleanFilter != null && !cleanFilter.isEmpty()) {
                                    String nid = n.id.toLowerCase();
                                    String ntarget = n.interactionTarget != null ? n.interactionTarget.toLowerCase() : "";
                                    String nname = n.name != null ? n.name.toLowerCase() : "";
                                    String ndisp = n.displayName != null ? n.displayName.toLowerCase() : "";
                                    
                                    // Substring test on id, target, name and display name, all
                                    // lowercased; null fields count as empty strings and never
                                    // match a non-empty filter.
                                    boolean basicMatch = nid.contains(cleanFilter) || ntarget.contains(cleanFilter) || nname.contains(cleanFilter) || ndisp.contains(cleanFilter);
                                    boolean deepMatch = false;
                                    
                                    // Dialogue NPCs get a second chance through their dialogue
                                    // choices. getNow(null) returns null while the future is
                                    // incomplete, so no wait happens here, and a dialogue not yet
                                    // available simply does not match on this load.
                                    if (!basicMatch && "dialogue".equalsIgnoreCase(n.interactionType) && n.interactionTarget != null) {
                                        // Dialogue pris en compte seulement s'il est déjà chargé (lecture non bloquante)
                                        DialogueData dData = client.fetchDialogue(n.interactionTarget).getNow(null);
                                        if (dData != null && dData.nodes != null) {
                                            // The label lets the first matching choice end both
                                            // loops at once; e.g. filter "forest" matches an
                                            // action "start_parcours_forest".
                                            outer:
                                            for (DialogueData.DialogueNode node : dData.nodes) {
                                                if (node.choices != null) {
                                                    for (DialogueData.Choice choice : node.choices) {
                                                        if (choice.action != null && choice.action.toLowerCase().contains(cleanFilter)) {
                                                            deepMatch = true;
                                                            break outer;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    
                                    if (basicMatch || deepMatch) {
                                        filtered.add(n);
                                    }
                                } else {
                                    filtered.add(n);
                                }
                            }
                        }
                        // The finished list is swapped in whole, so render never sees it half
                        // built.
                        this.npcsList = filtered;
                        this.loading = false;
                    });
                }
            }).exceptionally(ex -> {
                // Failures from the fetch or from the thenAccept stage land here; the message is
                // shown in red in place of the list.
                if (this.field_22787 != null) {
                    this.field_22787.execute(() -> {
                        this.errorMsg = ex.getMessage();
                        this.loading = false;
                    });
                }
                return null;
            });
        } else {
            // Without a REST client the error is set at once on the calling thread.
            this.errorMsg = "Client REST non initialisé.";
            this.loading = false;
        }
    }

    @Override
    public boolean method_25401(double mx, double my, double hAmount, double vAmount) {
        // One wheel notch up (vAmount 1) moves the target 20 pixels toward the top and -1 moves it
        // 20 down. The floor is 0 here; the ceiling is applied in method_25394 once the list
        // height is known.
        this.targetScrollOffset = Math.max(0, this.targetScrollOffset - (float)vAmount * 20f);
        return true;
    }

    @Override
    public void method_25394(class_332 ctx, int mx, int my, float delta) {
        // Lissage smooth scrolling
        this.scrollOffset = class_3532.method_16439(0.2f, this.scrollOffset, this.targetScrollOffset);
        // The line above moves 20% of the remaining distance each frame, e.g. from 0 toward 100:
        // 20, 36, 48.8 and so on; this snap ends the tail once within 0.1 pixel.
        if (Math.abs(this.scrollOffset - this.targetScrollOffset) < 0.1f) {
            this.scrollOffset = this.targetScrollOffset;
        }

        // Fond et cadre
        ModernRenderer.drawGlassRect(ctx, x, y, guiW, guiH, 12, 0xE00D0D12);
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, guiW, guiH, 12, 0x00000000, 0x30FFFFFF, 1);

        // Header
        ctx.method_25294(x + 12, y + 8, x + 30, y + 22, 0xFF22C55E);
        String headerText = "§a§lNPC PARCOURS";
        String filterSuffix = (this.filterParcours != null && !this.filterParcours.isEmpty()) ? " — " + this.filterParcours : " — Tous";
        ctx.method_51433(this.field_22793, headerText + filterSuffix, x + 34, y + 12, 0xFFFFFFFF, false);

        // Ligne séparatrice
        ctx.method_25294(x + 10, y + 30, x + guiW - 10, y + 31, 0x20FFFFFF);

        this.searchField.method_25394(ctx, mx, my, delta);

        // List area: top at y+65, 205 high and 410 wide for the fixed panel size; method_25402
        // repeats these three values.
        int listStartY = y + 65;
        int listHeight = guiH - 75;
        int listWidth = guiW - 20;

        if (this.loading) {
            ctx.method_25300(this.field_22793, "§7Chargement...", x + guiW / 2, listStartY + listHeight / 2 - 4, 0xFFFFFFFF);
        } else if (this.errorMsg != null) {
            ctx.method_25300(this.field_22793, "§c" + this.errorMsg, x + guiW / 2, listStartY + listHeight / 2 - 4, 0xFFFFFFFF);
        } else {
            // Filtering runs every frame on npcsList, so typing and deletions show on the next
            // frame without a reload.
            String query = this.searchField.method_1882().toLowerCase().trim();
            List<NpcData> filtered = getFilteredList(query);

            // Calculer la hauteur max du scroll
            int totalListHeight = filtered.size() * 38;
            // Rows take 38 pixels each (34 drawn plus a 4-pixel gap). With 10 rows the ceiling is
            // 380 - 205 = 175; with 5 rows 190 < 205, so it is 0. Clamping here also catches a
            // list that shrinks after a search or delete.
            float maxScroll = Math.max(0, totalListHeight - listHeight);
            if (this.targetScrollOffset > maxScroll) {
                this.targetScrollOffset = maxScroll;
            }

            if (filtered.isEmpty()) {
                ctx.method_25300(this.field_22793, "§7Aucun NPC parcours trouvé.", x + guiW / 2, listStartY + 20, 0xFFFFFFFF);
            }

            // Activer le scissor clipping
            ctx.method_44379(x + 10, listStartY, x + 10 + listWidth, listStartY + listHeight);

            // Rows scrolled above or below the list area are still drawn but clipped to the
            // rectangle set above until method_44380.
            int currY = 0;
            for (NpcData npc : filtered) {
                int drawY = listStartY + currY - (int)this.scrollOffset;
                // Hover uses the same 34-pixel row band as the click test, so the highlighted row
                // is the one a click would hit.
                boolean hoverRow = mx >= x + 10 && mx <= x + 10 + listWidth && my >= drawY && my <= drawY + 34;

                // Fond de ligne
                ModernRenderer.drawGlassRect(ctx, x + 10, drawY, listWidth, 34, 6, hoverRow ? 0x20FFFFFF : 0x10FFFFFF);
                ModernRenderer.drawRoundedRectWithBorder(ctx, x + 10, drawY, listWidth, 34, 6, 0x00000000, 0x20FFFFFF, 1);

                // Nom d'affichage et Id
                ctx.method_51433(this.field_22793, "§f" + npc.displayName + " §7(" + npc.id + ")", x + 16, drawY + 4, 0xFFFFFFFF, false);

                // Target/Type
                String targetStr = npc.interactionTarget != null ? npc.interactionTarget : "—";
                String typeStr = "dialogue".equalsIgnoreCase(npc.interactionType) ? "§dDialogue" : "§aSimple";
                // Renders e.g. "Simple | → parcours_forest | 12,64,-30"; casting to int truncates
                // the coordinates toward zero.
                ctx.method_51433(this.field_22793, typeStr + " §8| §7→ " + targetStr + "  §8| §7" + (int)npc.x + "," + (int)npc.y + "," + (int)npc.z, x + 16, drawY + 16, 0xFFFFFFFF, false);

                // Boutons d'action à droite
                // ✏ Éditer
                drawAction(ctx, "✏", x + listWidth - 16, drawY + 8, 14, 16, mx, my);
                // 📍 Amener le NPC vers moi
                drawAction(ctx, "📍", x + listWidth - 34, drawY + 8, 14, 16, mx, my);
                // 🧭 Me téléporter au NPC
                drawAction(ctx, "🧭", x + listWidth - 52, drawY + 8, 14, 16, mx, my);
                // 🗑 Supprimer
                drawAction(ctx, "🗑", x + listWidth - 70, drawY + 8, 14, 16, mx, my);

                currY += 38;
            }

            ctx.method_44380(); // Quitter le clipping
        }

        // Message de statut temporaire
        if (!this.statusMsg.isEmpty() && System.currentTimeMillis() < this.statusMsgUntil) {
            // Shown only until statusMsgUntil, then skipped without clearing statusMsg.
            ctx.method_25300(this.field_22793, this.statusMsg, x + guiW / 2, y + guiH - 14, 0xFFFFFFFF);
        }

        super.method_25394(ctx, mx, my, delta);
    }

    /**
     * Keeps NPCs whose id, name or display name contains the query; an empty query keeps all. The
     * query arrives already lowercased and trimmed; the id is compared as is, the other two
     * lowercased.
     */
    private List<NpcData> getFilteredList(String query) {
        List<NpcData> filtered = new ArrayList<>();
        for (NpcData n : npcsList) {
            if (query.isEmpty() || n.id.contains(query) || n.name.toLowerCase().contains(query) || n.displayName.toLowerCase().contains(query)) {
                filtered.add(n);
            }
        }
        return filtered;
    }

    private void drawAction(class_332 ctx, String icon, int ax, int ay, int aw, int ah, int mx, int my) {
        // Hover is inclusive on both edges; the icon is centred horizontally and (ah-8)/2 = 4
        // pixels down for these 16-high buttons.
        boolean hoverAction = mx >= ax && mx <= ax + aw && my >= ay && my <= ay + ah;
        ModernRenderer.drawGlassRect(ctx, ax, ay, aw, ah, 3, hoverAction ? 0x60FFFFFF : 0x20FFFFFF);
        ctx.method_25300(this.field_22793, icon, ax + aw / 2, ay + (ah - 8) / 2, 0xFFFFFFFF);
    }

    @Override
    public boolean method_25402(double mx, double my, int btn) {
        // The search field gets the click first and takes focus when it accepts it, so those
        // clicks never reach the list.
        if (this.searchField.method_25402(mx, my, btn)) {
            this.method_25395(this.searchField);
            return true;
        }

        int listStartY = y + 65;
        int listHeight = guiH - 75;
        int listWidth = guiW - 20;

        // Gérer les actions de la liste
        if (!this.loading && this.errorMsg == null) {
            // Rows are clickable only while the list is shown, matching the branch that draws them
            // in method_25394.
            if (mx >= x + 10 && mx <= x + 10 + listWidth && my >= listStartY && my <= listStartY + listHeight) {
                String query = this.searchField.method_1882().toLowerCase().trim();
                List<NpcData> filtered = getFilteredList(query);
                int currY = 0;

                for (NpcData npc : filtered) {
                    // Same row formula and int cast of scrollOffset as method_25394, so the hit
                    // row matches the drawn one.
                    int drawY = listStartY + currY - (int)this.scrollOffset;
                    // Action spans from x: delete listWidth-70 to -56, teleport -52 to -38, move
                    // -34 to -20, edit -16 to -2, matching the 14-wide buttons drawn at those
                    // offsets. Clicks in the gaps between them match no branch, and the loop goes
                    // on to the next rows.
                    if (my >= drawY && my <= drawY + 34) {
                        // Détecter le clic sur les actions
                        if (mx >= x + listWidth - 70 && mx <= x + listWidth - 56) {
                            // 🗑 Supprimer
                            deleteNpc(npc);
                            return true;
                        }
                        if (mx >= x + listWidth - 52 && mx <= x + listWidth - 38) {
                            // 🧭 Téléporter au NPC
                            teleportToNpc(npc);
                            return true;
                        }
                        if (mx >= x + listWidth - 34 && mx <= x + listWidth - 20) {
                            // 📍 Amener le NPC au joueur
                            moveNpcToMe(npc);
                            return true;
                        }
                        if (mx >= x + listWidth - 16 && mx <= x + listWidth - 2) {
                            // ✏ Éditer
                            if (this.field_22787 != null) {
                                this.field_22787.method_1507(new AdminParcoursNpcEditScreen(this, npc, false));
                            }
                            playClickSound();
                            return true;
                        }
                        // Clic ailleurs sur la ligne = éditer aussi
                        if (mx < x + listWidth - 75) {
                            // Clicks left of x+listWidth-75 open the editor; the 5-pixel strip
                            // before the delete button does nothing.
                            if (this.field_22787 != null) {
                                this.field_22787.method_1507(new AdminParcoursNpcEditScreen(this, npc, false));
                            }
                            playClickSound();
                            return true;
                        }
                    }
                    currY += 38;
                }
            }
        }

        return super.method_25402(mx, my, btn);
    }

    private void deleteNpc(NpcData npc) {
        net.velneza.npc.NpcRestClient client = net.velneza.VelneZaMod.getNpcRestClient();
        if (client != null) {
            client.deleteNpc(npc.id);
            // Removing from npcsList drops the row from the next frame's filtered list, and
            // NpcCache drops the id at the same time.
            net.velneza.npc.NpcCache.remove(npc.id);
            npcsList.remove(npc);
            playClickSound();
            setStatus("§aNPC " + npc.id + " supprimé.");
        }
    }

    private void teleportToNpc(NpcData npc) {
        if (this.field_22787 != null && this.field_22787.field_1724 != null) {
            // E.g. dimension minecraft:overworld at 12.5, 64.0, -30.0 sends "execute in
            // minecraft:overworld run tp @s 12.5 64.0 -30.0"; the doubles print in Java's default
            // format.
            this.field_22787.field_1724.field_3944.method_45730("execute in " + npc.dimension + " run tp @s " + npc.x + " " + npc.y + " " + npc.z);
            playClickSound();
        }
    }

    private void moveNpcToMe(NpcData npc) {
        if (this.field_22787 != null && this.field_22787.field_1724 != null) {
            // Edits the same NpcData held in npcsList, so the row shows the new coordinates on the
            // next frame; the values are then sent through updateNpcPosition and put in NpcCache.
            npc.dimension = this.field_22787.field_1687.method_27983().method_29177().toString();
            npc.x = this.field_22787.field_1724.method_23317();
            npc.y = this.field_22787.field_1724.method_23318();
            npc.z = this.field_22787.field_1724.method_23321();
            npc.yaw = net.velneza.npc.NpcPlacementUtil.viewYaw(this.field_22787.field_1724);
            npc.pitch = net.velneza.npc.NpcPlacementUtil.viewPitch(this.field_22787.field_1724);

            net.velneza.npc.NpcRestClient client = net.velneza.VelneZaMod.getNpcRestClient();
            if (client != null) {
                client.updateNpcPosition(npc.id, npc.dimension, npc.x, npc.y, npc.z, npc.yaw, npc.pitch);
                net.velneza.npc.NpcCache.put(npc);
                playClickSound();
                setStatus("§aNPC déplacé à votre position.");
            }
        }
    }

    private void setStatus(String msg) {
        this.statusMsg = msg;
        // 3.5 seconds; a newer message replaces the old one and restarts the timer.
        this.statusMsgUntil = System.currentTimeMillis() + 3500L;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Keys go to the search field first; only those it does not consume reach the inherited
        // handler.
        if (this.searchField.method_25404(keyCode, scanCode, modifiers)) return true;
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        if (this.searchField.method_25400(chr, modifiers)) return true;
        return super.method_25400(chr, modifiers);
    }

    /**
     * Empty body: this hook draws nothing, leaving the glass panel from method_25394 as the only
     * backdrop.
     */
    @Override
    public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {}

    private void playClickSound() {
        if (this.field_22787 != null) {
            // Plays class_3417.field_15015 at 1.0 through method_1483 when field_22787 is set;
            // each row action calls it after its effect.
            this.field_22787.method_1483().method_4873(class_1109.method_47978((class_6880) class_3417.field_15015, 1.0f));
        }
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
