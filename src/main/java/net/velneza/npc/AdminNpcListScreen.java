/*
 * Lists the NPCs fetched from the REST client in a searchable, scrollable admin panel, and lets
 * the user create, edit, move, teleport to or delete them. loadNpcs fills npcsList asynchronously
 * and sets loading and errorMsg on the client thread. The render method reads that state and draws
 * either a status line or the filtered rows. The render method and method_25402 each build the
 * same filtered list from the search text and filterType, so a click maps to the row drawn at that
 * height. The wheel sets targetScrollOffset, and scrollOffset eases toward it on each frame.
 */
package net.velneza.npc;

import java.util.ArrayList;
import java.util.List;

import net.velneza.VelneZaMod;
import net.velneza.client.gui.AdminSelectionScreen;
import net.velneza.client.gui.LibrarySelectionScreen;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.client.session.SessionManager;
import net.velneza.leaderboard.LeaderboardCache;
import net.minecraft.class_1109;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_342;
import net.minecraft.class_3532;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_6880;

public class AdminNpcListScreen extends class_437 {
    /**
     * Panel size and top-left corner, computed in method_25426 and reused by both drawing and hit
     * testing, so the two always agree on layout.
     */
    private int guiW, guiH, x, y;
    private class_342 searchField;
    /**
     * scrollOffset is the position actually drawn; only targetScrollOffset is moved by the wheel
     * and clamped.
     */
    private float scrollOffset = 0;
    private float targetScrollOffset = 0;

    /**
     * Changed only by clicks on the filter pills in method_25402.
     */
    private int filterType = 0; // 0: Tous, 1: Marchands, 2: Quêtes/Dialogues
    /**
     * Starts true, so the first frames show the loading text until the fetch answers; rows are
     * drawn and clickable only while loading is false and errorMsg is null.
     */
    private boolean loading = true;
    private String errorMsg = null;

    private List<NpcData> npcsList = new ArrayList<>();

    public AdminNpcListScreen() {
        super(class_2561.method_43470("Menu NPCs Admin"));
    }

    @Override
    protected void method_25426() {
        // Centers a fixed 400x245 panel; for example, with field_22789 = 854 the left edge is (854
        // - 400) / 2 = 227.
        this.guiW = 400;
        this.guiH = 245;
        this.x = (this.field_22789 - guiW) / 2;
        this.y = (this.field_22790 - guiH) / 2;

        this.searchField = new class_342(this.field_22793, x + 15, y + 42, 95, 16, class_2561.method_43470("Rechercher..."));
        this.searchField.method_1880(64);
        // The search field is registered with method_25429 only, so this class draws it and
        // forwards keys and characters to it by hand.
        this.method_25429(this.searchField);

        // Each run of method_25426 starts a fresh fetch, which refreshes npcsList.
        loadNpcs();

        this.method_37063(class_4185.method_46430(class_2561.method_43470("+ Nouveau PNJ"), button -> {
            if (this.field_22787 != null) {
                // A new NPC gets an empty id and fixed default names. It takes the player's
                // position and view angles only when field_1724 is set; otherwise it keeps
                // whatever NpcData starts with. The edit screen receives this screen as parent and
                // true as its last argument.
                NpcData freshNpc = new NpcData("");
                freshNpc.name = "nouveau_npc";
                freshNpc.displayName = "Nouveau NPC";
                freshNpc.isActive = true;
                freshNpc.dimension = "minecraft:overworld";
                if (this.field_22787.field_1724 != null) {
                    freshNpc.x = this.field_22787.field_1724.method_23317();
                    freshNpc.y = this.field_22787.field_1724.method_23318();
                    freshNpc.z = this.field_22787.field_1724.method_23321();
                    freshNpc.yaw = NpcPlacementUtil.viewYaw(this.field_22787.field_1724);
                    freshNpc.pitch = NpcPlacementUtil.viewPitch(this.field_22787.field_1724);
                }
                this.field_22787.method_1507(new AdminNpcEditScreen(this, freshNpc, true));
            }
        }).method_46434(x + 115, y + 40, 75, 18).method_46431());

        this.method_37063(class_4185.method_46430(class_2561.method_43470("💬 Dialogues"), button -> {
            if (this.field_22787 != null) {
                this.field_22787.method_1507(new AdminDialogueListScreen(this));
            }
        }).method_46434(x + 195, y + 40, 65, 18).method_46431());

        this.method_37063(class_4185.method_46430(class_2561.method_43470("+ LB 🏁"), button -> openRankedLeaderboardNpcPicker()).method_46434(x + 265, y + 40, 55, 18).method_46431());

        this.method_37063(class_4185.method_46430(class_2561.method_43470("Fermer"), button -> method_25419())
                .method_46434(x + 325, y + 40, 60, 18).method_46431());
    }

    /**
     * Offers ranks 1 to 5. Each item's key is the rank as text, which the callback turns back into
     * a number with Integer.parseInt, so the keys must stay numeric.
     */
    private void openRankedLeaderboardNpcPicker() {
        if (this.field_22787 == null) return;
        List<LibrarySelectionScreen.SelectionItem> ranks = new ArrayList<>();
        for (int rank = 1; rank <= 5; rank++) {
            ranks.add(new LibrarySelectionScreen.SelectionItem(String.valueOf(rank), "Top " + rank, "NPC PokeKart classé représentant la position #" + rank));
        }
        this.field_22787.method_1507(new AdminSelectionScreen(this, "Rang du NPC PokeKart classé", ranks, selected -> createRankedLeaderboardNpc(Integer.parseInt(selected))));
    }

    private void createRankedLeaderboardNpc(int rank) {
        // Needs the player for the position and field_1687 for the dimension id; if either is
        // missing, nothing is created.
        if (this.field_22787 == null || this.field_22787.field_1724 == null || this.field_22787.field_1687 == null) return;
        String type = "pokekart_ranked";
        NpcData npc = new NpcData("");
        // The name joins the type and the rank; for example, rank 3 gives lb_pokekart_ranked_top3.
        npc.name = "lb_" + type + "_top" + rank;
        npc.displayName = "Top " + rank + " : " + LeaderboardCache.getDisplayName(type, false) + " - ???";
        npc.skinMode = "player";
        npc.playerName = "Notch";
        npc.calculatedSkinUrl = "https://mc-heads.net/skin/Notch";
        npc.leaderboardType = type;
        npc.leaderboardRank = rank;
        npc.interactionType = "leaderboard";
        npc.interactionTarget = type;
        npc.pose = NpcPose.STANDING;
        npc.isActive = true;
        // Uses the full id of the current world key, such as minecraft:overworld; instanceType
        // comes from the current session, while instanceNumber stays null.
        npc.dimension = this.field_22787.field_1687.method_27983().method_29177().toString();
        npc.instanceType = SessionManager.getCurrentInstanceType();
        npc.instanceNumber = null;
        npc.x = this.field_22787.field_1724.method_23317();
        npc.y = this.field_22787.field_1724.method_23318();
        npc.z = this.field_22787.field_1724.method_23321();
        npc.yaw = NpcPlacementUtil.viewYaw(this.field_22787.field_1724);
        npc.pitch = NpcPlacementUtil.viewPitch(this.field_22787.field_1724);
        npc.placed = true;

        NpcRestClient rest = VelneZaMod.getNpcRestClient();
        if (rest == null) return;
        // On success, a task posted through execute refreshes the leaderboard cache for this type
        // and then reloads the list. On failure it sets errorMsg and clears loading, so the list
        // area shows the message instead of rows; returning null ends the exception chain.
        rest.saveNpc(npc)
            .thenAccept(result -> this.field_22787.execute(() -> {
                LeaderboardCache.forceRefresh(type);
                loadNpcs();
            }))
            .exceptionally(error -> {
                this.field_22787.execute(() -> {
                    errorMsg = "Création du NPC leaderboard impossible : " + error.getMessage();
                    loading = false;
                });
                return null;
            });
    }

    /**
     * Resets the status first, so the list area shows the loading text, and replaces npcsList
     * wholesale when the fetch answers. Both callbacks post their state changes through
     * field_22787.execute, and they are dropped when field_22787 is null. If there is no REST
     * client, the error is set at once.
     */
    private void loadNpcs() {
        this.loading = true;
        this.errorMsg = null;
        NpcRestClient clientRest = VelneZaMod.getNpcRestClient();
        if (clientRest != null) {
            clientRest.fetchAllNpcs().thenAccept(list -> {
                if (this.field_22787 != null) {
                    this.field_22787.execute(() -> {
                        this.npcsList = list;
                        this.loading = false;
                    });
                }
            }).exceptionally(e -> {
                if (this.field_22787 != null) {
                    this.field_22787.execute(() -> {
                        this.errorMsg = e.getMessage();
                        this.loading = false;
                    });
                }
                return null;
            });
        } else {
            this.errorMsg = "Client REST non initialisé.";
            this.loading = false;
        }
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Each unit of positive verticalAmount lowers the target by 20 px, with a floor of 0 here;
        // the upper bound is applied in the render method, which knows the list height.
        this.targetScrollOffset = Math.max(0, this.targetScrollOffset - (float) verticalAmount * 20);
        return true;
    }

    @Override
    public void method_25394(class_332 ctx, int mx, int my, float delta) {
        // Moves scrollOffset a fraction 0.2 of the remaining gap each frame: going from 0 toward
        // 100 it reads 20, 36, 48.8, and so on. Once within 0.1 of the target it snaps there, so
        // it stops creeping.
        this.scrollOffset = class_3532.method_16439(0.2f, this.scrollOffset, this.targetScrollOffset);
        if (Math.abs(this.scrollOffset - this.targetScrollOffset) < 0.1f) {
            this.scrollOffset = this.targetScrollOffset;
        }

        // Background
        ModernRenderer.drawGlassRect(ctx, x, y, guiW, guiH, 12, 0xE00D0D12);
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, guiW, guiH, 12, 0, 0x30FFFFFF, 1);

        // Title
        ctx.method_25300(this.field_22793, "§b§lPNJ & NPCS MANAGEMENT", x + guiW / 2, y + 12, 0xFFFFFFFF);

        // Separator
        ctx.method_25294(x + 10, y + 30, x + guiW - 10, y + 31, 0x20FFFFFF);

        // Search Field
        this.searchField.method_25394(ctx, mx, my, delta);

        // Filter pill buttons (Tous / Marchands / Quêtes)
        drawFilterPill(ctx, x + 15, y + 65, 80, 14, "Tous", filterType == 0, mx, my);
        drawFilterPill(ctx, x + 100, y + 65, 80, 14, "Marchands", filterType == 1, mx, my);
        drawFilterPill(ctx, x + 185, y + 65, 80, 14, "Quêtes", filterType == 2, mx, my);

        // List area
        int listY = y + 85;
        // The list area starts 85 px below the panel top and leaves 10 px at the bottom; with guiH
        // 245 that makes it 150 px tall and 370 px wide.
        int listH = guiH - 95;
        int listW = guiW - 30;

        if (loading) {
            ctx.method_25300(this.field_22793, "§7Chargement...", x + guiW / 2, listY + listH / 2 - 4, 0xFFFFFFFF);
        } else if (errorMsg != null) {
            ctx.method_25300(this.field_22793, "§cErreur: " + errorMsg, x + guiW / 2, listY + listH / 2 - 4, 0xFFFFFFFF);
        } else {
            // Filter the NPCs
            String query = this.searchField.method_1882().toLowerCase().trim();
            List<NpcData> filtered = new ArrayList<>();
            for (NpcData npc : npcsList) {
                boolean matchesSearch = npc.id.toLowerCase().contains(query) ||
                                        npc.name.toLowerCase().contains(query) ||
                                        npc.displayName.toLowerCase().contains(query);
                if (!matchesSearch) continue;

                // With filterType 0 every search match is kept. The constant is the receiver of
                // equalsIgnoreCase, so a null interactionType simply fails filters 1 and 2.
                boolean matchesType = true;
                if (filterType == 1) {
                    matchesType = "shop".equalsIgnoreCase(npc.interactionType) || "merchant".equalsIgnoreCase(npc.interactionType);
                } else if (filterType == 2) {
                    matchesType = "dialogue".equalsIgnoreCase(npc.interactionType) ||
                                   "quest".equalsIgnoreCase(npc.interactionType) ||
                                   "story".equalsIgnoreCase(npc.interactionType) ||
                                   "finish_quest".equalsIgnoreCase(npc.interactionType);
                }
                if (matchesType) filtered.add(npc);
            }

            // Max scroll calculation
            int totalHeight = filtered.size() * 32;
            float maxScroll = Math.max(0, totalHeight - listH);
            if (this.targetScrollOffset > maxScroll) {
                this.targetScrollOffset = maxScroll;
            }

            // Scissor clip
            ctx.method_44379(x + 15, listY, x + 15 + listW, listY + listH);

            int offset = 0;
            for (NpcData npc : filtered) {
                // The row top shifts up by the eased offset, cut to whole pixels. Rows outside the
                // area are still drawn but clipped away.
                int itemY = listY + offset - (int) this.scrollOffset;

                // Hover
                boolean hovered = mx >= x + 15 && mx <= x + 15 + listW && my >= itemY && my <= itemY + 28;
                int bgColor = hovered ? 0x20FFFFFF : 0x10FFFFFF;
                ModernRenderer.drawGlassRect(ctx, x + 15, itemY, listW, 28, 4, bgColor);
                ModernRenderer.drawRoundedRectWithBorder(ctx, x + 15, itemY, listW, 28, 4, 0, 0x20FFFFFF, 1);

                // NPC Name
                ctx.method_51433(this.field_22793, "§f" + npc.displayName + " §7(" + npc.id + ")", x + 20, itemY + 4, 0xFFFFFFFF, false);

                // NPC Coords/Dimension
                String dim = npc.dimension != null ? npc.dimension : "";
                // Keeps the part of the dimension id after its last colon, so minecraft:the_nether
                // shows as the_nether. An id with no colon is shown whole, and a null dimension
                // shows as empty. Coordinates are rounded to whole blocks.
                String subInfo = "§8" + dim.substring(dim.lastIndexOf(":") + 1) + " | §7" + Math.round(npc.x) + ", " + Math.round(npc.y) + ", " + Math.round(npc.z);
                if (npc.instanceType != null) {
                    subInfo += " | §a" + npc.instanceType;
                }
                ctx.method_51433(this.field_22793, subInfo, x + 20, itemY + 15, 0xFFFFFFFF, false);

                // Quick Actions Icons (4 buttons: Edit, Move, Teleport, Delete)
                drawRowAction(ctx, "✏", x + listW - 20, itemY + 6, 16, 16, mx, my); // Edit
                drawRowAction(ctx, "📍", x + listW - 40, itemY + 6, 16, 16, mx, my); // Move
                drawRowAction(ctx, "🧭", x + listW - 60, itemY + 6, 16, 16, mx, my); // Teleport
                drawRowAction(ctx, "🗑", x + listW - 80, itemY + 6, 16, 16, mx, my); // Delete

                offset += 32;
            }

            ctx.method_44380();
        }

        // Called after the panel is drawn, so whatever the super call draws lands on top of it.
        super.method_25394(ctx, mx, my, delta);
    }

    private void drawFilterPill(class_332 ctx, int px, int py, int pw, int ph, String label, boolean active, int mx, int my) {
        // The hover box includes its edges, like the inclusive tests in method_25402; the active
        // color overrides the hover color.
        boolean hovered = mx >= px && mx <= px + pw && my >= py && my <= py + ph;
        int color = active ? 0x603FB2E1 : (hovered ? 0x30FFFFFF : 0x15FFFFFF);
        ModernRenderer.drawGlassRect(ctx, px, py, pw, ph, 4, color);
        ctx.method_25300(this.field_22793, label, px + pw / 2, py + (ph - 8) / 2, 0xFFFFFFFF);
    }

    private void drawRowAction(class_332 ctx, String icon, int ax, int ay, int aw, int ah, int mx, int my) {
        boolean hovered = mx >= ax && mx <= ax + aw && my >= ay && my <= ay + ah;
        int color = hovered ? 0x60FFFFFF : 0x20FFFFFF;
        ModernRenderer.drawGlassRect(ctx, ax, ay, aw, ah, 3, color);
        ctx.method_25300(this.field_22793, icon, ax + aw / 2, ay + (ah - 8) / 2, 0xFFFFFFFF);
    }

    @Override
    public boolean method_25402(double mx, double my, int button) {
        // The search field gets the click first and takes focus when it accepts it. The pill
        // ranges below repeat drawFilterPill's 80x14 boxes at y + 65.
        if (this.searchField.method_25402(mx, my, button)) {
            this.method_25395(this.searchField);
            return true;
        }

        // Filter Pills
        if (my >= y + 65 && my <= y + 79) {
            if (mx >= x + 15 && mx <= x + 95) {
                filterType = 0;
                playClickSound();
                return true;
            } else if (mx >= x + 100 && mx <= x + 180) {
                filterType = 1;
                playClickSound();
                return true;
            } else if (mx >= x + 185 && mx <= x + 265) {
                filterType = 2;
                playClickSound();
                return true;
            }
        }

        // Row Actions
        int listY = y + 85;
        int listH = guiH - 95;
        int listW = guiW - 30;
        // Row clicks are tested only while rows are shown and the pointer is inside the list area,
        // so rows clipped away above or below can't be hit. The filter is rebuilt exactly as in
        // the render method, so the order matches the drawn rows.
        if (!loading && errorMsg == null && mx >= x + 15 && mx <= x + 15 + listW && my >= listY && my <= listY + listH) {
            String query = this.searchField.method_1882().toLowerCase().trim();
            List<NpcData> filtered = new ArrayList<>();
            for (NpcData npc : npcsList) {
                boolean matchesSearch = npc.id.toLowerCase().contains(query) ||
                                        npc.name.toLowerCase().contains(query) ||
                                        npc.displayName.toLowerCase().contains(query);
                if (!matchesSearch) continue;

                boolean matchesType = true;
                if (filterType == 1) {
                    matchesType = "shop".equalsIgnoreCase(npc.interactionType) || "merchant".equalsIgnoreCase(npc.interactionType);
                } else if (filterType == 2) {
                    matchesType = "dialogue".equalsIgnoreCase(npc.interactionType) ||
                                   "quest".equalsIgnoreCase(npc.interactionType) ||
                                   "story".equalsIgnoreCase(npc.interactionType) ||
                                   "finish_quest".equalsIgnoreCase(npc.interactionType);
                }
                if (matchesType) filtered.add(npc);
            }

            int offset = 0;
            for (NpcData npc : filtered) {
                int itemY = listY + offset - (int) this.scrollOffset;
                // A click in the 4 px gap between rows, or on a row but off its icons, matches no
                // action and falls through to the super handler.
                if (my >= itemY && my <= itemY + 28) {
                    int ax = x + listW;

                    // Delete (ax - 80, ax - 64)
                    if (mx >= ax - 80 && mx <= ax - 64 && my >= itemY + 6 && my <= itemY + 22) {
                        deleteNpcAction(npc);
                        return true;
                    }
                    // Teleport (ax - 60, ax - 44)
                    if (mx >= ax - 60 && mx <= ax - 44 && my >= itemY + 6 && my <= itemY + 22) {
                        teleportToNpc(npc);
                        return true;
                    }
                    // Recall (ax - 40, ax - 24)
                    if (mx >= ax - 40 && mx <= ax - 24 && my >= itemY + 6 && my <= itemY + 22) {
                        moveNpcToMe(npc);
                        return true;
                    }
                    // Edit (ax - 20, ax - 4)
                    if (mx >= ax - 20 && mx <= ax - 4 && my >= itemY + 6 && my <= itemY + 22) {
                        if (this.field_22787 != null) {
                            this.field_22787.method_1507(new AdminNpcEditScreen(this, npc, false));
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
     * Sends the delete, removes the id from NpcCache and reloads the list; nothing happens when
     * there is no REST client.
     */
    private void deleteNpcAction(NpcData npc) {
        NpcRestClient clientRest = VelneZaMod.getNpcRestClient();
        if (clientRest != null) {
            clientRest.deleteNpc(npc.id);
            NpcCache.remove(npc.id);
            playClickSound();
            loadNpcs();
        }
    }

    private void teleportToNpc(NpcData npc) {
        if (this.field_22787 != null && this.field_22787.field_1724 != null) {
            // Builds an execute-in-dimension tp command from the NPC's stored dimension and exact
            // coordinates, sends it through field_3944, then closes this screen.
            this.field_22787.field_1724.field_3944.method_45730("execute in " + npc.dimension + " run tp " + npc.x + " " + npc.y + " " + npc.z);
            playClickSound();
            method_25419();
        }
    }

    private void moveNpcToMe(NpcData npc) {
        if (this.field_22787 != null && this.field_22787.field_1724 != null) {
            // Overwrites the NPC's dimension, position and view angles with the player's. Only the
            // position update is sent, and the changed object is then put into NpcCache before the
            // list reloads.
            npc.dimension = this.field_22787.field_1687.method_27983().method_29177().toString();
            npc.x = this.field_22787.field_1724.method_23317();
            npc.y = this.field_22787.field_1724.method_23318();
            npc.z = this.field_22787.field_1724.method_23321();
            npc.yaw = NpcPlacementUtil.viewYaw(this.field_22787.field_1724);
            npc.pitch = NpcPlacementUtil.viewPitch(this.field_22787.field_1724);

            NpcRestClient clientRest = VelneZaMod.getNpcRestClient();
            if (clientRest != null) {
                clientRest.updateNpcPosition(npc.id, npc.dimension, npc.x, npc.y, npc.z, npc.yaw, npc.pitch);
                NpcCache.put(npc);
                playClickSound();
                loadNpcs(); // reload to refresh subinfo
            }
        }
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Keys go to the search field first; only keys it doesn't use reach the base handler.
        // Typed characters follow the same order below.
        if (this.searchField.method_25404(keyCode, scanCode, modifiers)) return true;
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        if (this.searchField.method_25400(chr, modifiers)) return true;
        return super.method_25400(chr, modifiers);
    }

    /**
     * Plays the sound through field_22787's method_1483 with a value of 1.0, and does nothing when
     * field_22787 is null.
     */
    private void playClickSound() {
        if (this.field_22787 != null) {
            this.field_22787.method_1483().method_4873(class_1109.method_47978((class_6880) class_3417.field_15015, 1.0F));
        }
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {}
}
