/*
 * Lists dialogues fetched through the NPC REST client. When the parent is an arena NPC or
 * world-object list, only that arena's dialogues are kept; otherwise the whole list is shown only
 * if PokeventState.isAdmin is set. Rows are filtered by a case-insensitive search over id, name
 * and description, laid out 32 px apart with eased scrolling, and each row carries two 16 px
 * icons: one deletes the dialogue and reloads the list, the other fetches its data and opens
 * AdminDialogueGraphScreen. "+ Nouveau" saves a dialogue holding a single START node and opens it
 * in the graph editor. REST callbacks hand their work to the client through execute before
 * touching screen state, and the loading and errorMsg fields gate what both render and clicks do.
 */
package net.velneza.npc;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import net.velneza.VelneZaMod;
import net.velneza.arena.ArenaDefinition;
import net.velneza.arena.gui.ArenaNpcListScreen;
import net.velneza.arena.gui.ArenaWorldObjectListScreen;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.pokevent.PokeventState;
import net.minecraft.class_1109;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_342;
import net.minecraft.class_3532;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * AdminDialogueListScreen (Client)
 * Écran d'administration des Dialogues Multi-Noeuds.
 */
public class AdminDialogueListScreen extends class_437 {

    /**
     * Target of the back and close paths. Its type also decides the arena scope through
     * getActiveArena.
     */
    private final class_437 parent;
    
    private int guiW, guiH;
    private int x, y;

    private class_342 searchField;

    /**
     * scrollOffset eases toward targetScrollOffset on each frame. The mouse wheel moves only the
     * target.
     */
    private float scrollOffset = 0f;
    private float targetScrollOffset = 0f;
    /**
     * Stays true from the start of a fetch until it completes or fails. While it is true, render
     * shows a placeholder and row clicks are ignored.
     */
    private boolean loading = true;
    private String errorMsg = null;
    
    // Data
    private List<JsonObject> dialogues = new ArrayList<>();

    public AdminDialogueListScreen(class_437 parent) {
        super(class_2561.method_43470("Gestion des Dialogues"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        this.guiW = 400;
        this.guiH = 245;
        this.x = (this.field_22789 - guiW) / 2;
        this.y = (this.field_22790 - guiH) / 2;

        // Barre de recherche
        searchField = new class_342(
                this.field_22793, x + 15, y + 42, 130, 16, class_2561.method_43470("Rechercher...")
        );
        // Search input is capped at 64 characters.
        searchField.method_1880(64);
        this.method_25429(searchField);

        // Runs on every init, so the list is fetched again each time this screen is set up.
        loadDialogues();

        // Bouton NOUVEAU DIALOGUE
        this.method_37063(
                class_4185.method_46430(class_2561.method_43470("+ Nouveau"), button -> {
                    createNewDialogue();
                })
                .method_46434(x + 155, y + 40, 75, 18)
                .method_46431()
        );

        // BOUTON RETOUR (Vers PNJ)
        this.method_37063(
                class_4185.method_46430(class_2561.method_43470("⬅ Retour PNJ"), button -> {
                    if (this.field_22787 != null) {
                        this.field_22787.method_1507(parent);
                    }
                })
                .method_46434(x + 235, y + 40, 80, 18)
                .method_46431()
        );

        // BOUTON FERMER
        this.method_37063(
                class_4185.method_46430(class_2561.method_43470("Fermer"), button -> method_25419())
                .method_46434(x + 320, y + 40, 65, 18)
                .method_46431()
        );
    }

    /**
     * Only these two parent types provide an arena. A null result means no arena scope, and the
     * admin-only rules in loadDialogues and createNewDialogue then apply.
     */
    public ArenaDefinition getActiveArena() {
        if (parent instanceof ArenaNpcListScreen) {
            return ((ArenaNpcListScreen) parent).getArena();
        }
        if (parent instanceof ArenaWorldObjectListScreen) {
            return ((ArenaWorldObjectListScreen) parent).getArena();
        }
        return null;
    }

    /**
     * Resets the state, then fetches asynchronously. Both the success and failure callbacks run
     * their body through execute, and without a REST client the error is set at once.
     */
    private void loadDialogues() {
        loading = true;
        errorMsg = null;
        NpcRestClient rest = VelneZaMod.getNpcRestClient();
        if (rest != null) {
            rest.fetchDialogues().thenAccept(list -> {
                if (this.field_22787 != null) {
                    this.field_22787.execute(() -> {
                        ArenaDefinition activeArena = getActiveArena();
                        if (activeArena != null) {
                            // Keeps only entries whose structure_id is present, non-null and
                            // accepted by matchesId for the active arena. Entries without one are
                            // dropped.
                            dialogues = list.stream().filter(d -> d.has("structure_id") && !d.get("structure_id").isJsonNull() && activeArena.matchesId(d.get("structure_id").getAsString())).collect(Collectors.toList());
                        } else {
                            // Without an arena, a non-admin gets an empty list instead of every
                            // dialogue.
                            boolean isAdmin = PokeventState.isAdmin;
                            if (isAdmin) {
                                dialogues = list;
                            } else {
                                dialogues = new ArrayList<>();
                            }
                        }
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
            errorMsg = "REST client non initialisé.";
            loading = false;
        }
    }

    /**
     * With an arena, the new ID embeds the arena UUID in lower case with its dashes removed, then
     * "_" and the first 8 characters of a random UUID. Without one, it is "dialogue_" followed by
     * those 8 characters.
     */
    private void createNewDialogue() {
        NpcRestClient rest = VelneZaMod.getNpcRestClient();
        if (rest != null && this.field_22787 != null) {
            ArenaDefinition activeArena = getActiveArena();
            String id;
            if (activeArena != null) {
                id = "dialogue_" + activeArena.arenaId.toString().toLowerCase().replace("-", "") + "_" + UUID.randomUUID().toString().substring(0, 8);
            } else {
                id = "dialogue_" + UUID.randomUUID().toString().substring(0, 8);
            }
            
            DialogueData defaultData = new DialogueData();
            // The default graph holds one node, "START", of type "action", placed at (50,150). It
            // is also passed as the entry node ID.
            DialogueData.DialogueNode startNode = new DialogueData.DialogueNode();
            startNode.id = "START";
            startNode.nodeType = "action";
            startNode.characterName = "START";
            startNode.x = 50;
            startNode.y = 150;
            defaultData.nodes.add(startNode);
            
            // The dialogue is linked to the arena's canonicalId, or to null when there is no
            // arena.
            rest.saveDialogue(id, "Nouveau Dialogue", "Description du dialogue", "START", defaultData, (activeArena != null ? activeArena.canonicalId() : null)).thenAccept(res -> {
                this.field_22787.execute(() -> {
                    // The editor opens only when the response carries "success" set to true. Any
                    // other response does nothing visible.
                    if (res != null && res.has("success") && res.get("success").getAsBoolean()) {
                        playClickSound();
                        this.field_22787.method_1507(new AdminDialogueGraphScreen(this, id, "Nouveau Dialogue", "Description du dialogue", "START", defaultData));
                    }
                });
            });
        }
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Each wheel step moves the target by 20 px, floored at 0. The upper bound is clamped in
        // render once the filtered height is known.
        this.targetScrollOffset = Math.max(0, this.targetScrollOffset - (float)verticalAmount * 20);
        return true;
    }

    @Override
    public void method_25394(class_332 ctx, int mx, int my, float delta) {
        // Moves 20% of the remaining distance each frame. For example, going from 0 toward 40
        // gives 8, then 14.4, and so on; once the gap is under 0.1 px, the offset snaps to the
        // target.
        this.scrollOffset = class_3532.method_16439(0.2f, this.scrollOffset, this.targetScrollOffset);
        if (Math.abs(this.scrollOffset - this.targetScrollOffset) < 0.1f) {
            this.scrollOffset = this.targetScrollOffset;
        }

        // Fond principal (Liquid Glass)
        ModernRenderer.drawGlassRect(ctx, x, y, guiW, guiH, 12, 0xE00D0D12);
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, guiW, guiH, 12, 0, 0x30FFFFFF, 1);

        // Titre
        ctx.method_25300(field_22793, "§b§lGESTION DES DIALOGUES", x + guiW / 2, y + 12, -1);
        ctx.method_25294(x + 10, y + 30, x + guiW - 10, y + 31, 0x20FFFFFF);

        searchField.method_25394(ctx, mx, my, delta);

        // The list area begins 65 px below the panel top, is 170 px tall and 370 px wide. The
        // click handler repeats these numbers and must stay in step with them.
        int listY = y + 65;
        int listH = guiH - 75;
        int listW = guiW - 30;

        if (loading) {
            ctx.method_25300(field_22793, "§7Chargement...", x + guiW / 2, listY + listH / 2 - 4, -1);
        } else if (errorMsg != null) {
            ctx.method_25300(field_22793, "§cErreur: " + errorMsg, x + guiW / 2, listY + listH / 2 - 4, -1);
        } else {
            // An empty query matches every entry, because contains("") is true.
            String query = searchField.method_1882().toLowerCase().trim();
            List<JsonObject> filtered = new ArrayList<>();
            for (JsonObject d : dialogues) {
                String id = d.get("id").getAsString().toLowerCase();
                String name = d.get("name").getAsString().toLowerCase();
                String desc = d.has("description") && !d.get("description").isJsonNull() ? d.get("description").getAsString().toLowerCase() : "";
                if (id.contains(query) || name.contains(query) || desc.contains(query)) filtered.add(d);
            }

            // For example, 8 rows give 256 px, which with a 170 px list allows at most 86 px of
            // scroll.
            int totalHeight = filtered.size() * 32;
            float maxScroll = Math.max(0, totalHeight - listH);
            if (this.targetScrollOffset > maxScroll) this.targetScrollOffset = maxScroll;

            // Drawing is clipped to the list rectangle so scrolled rows do not spill outside it.
            // The matching call after the loop ends the clip.
            ctx.method_44379(x + 15, listY, x + 15 + listW, listY + listH);

            int offset = 0;
            for (JsonObject d : filtered) {
                int itemY = listY + offset - (int) scrollOffset;
                // Rows are 28 px tall with a 4 px gap, giving the 32 px step.
                boolean hovered = mx >= x + 15 && mx <= x + 15 + listW && my >= itemY && my <= itemY + 28;

                int bgColor = hovered ? 0x20FFFFFF : 0x10FFFFFF;
                ModernRenderer.drawGlassRect(ctx, x + 15, itemY, listW, 28, 4, bgColor);
                ModernRenderer.drawRoundedRectWithBorder(ctx, x + 15, itemY, listW, 28, 4, 0x00000000, 0x20FFFFFF, 1);

                String id = d.get("id").getAsString();
                String name = d.get("name").getAsString();
                String desc = d.has("description") && !d.get("description").isJsonNull() ? d.get("description").getAsString() : "";
                // Longer descriptions are cut to 27 characters plus "...", so at most 30 are
                // shown.
                if (desc.length() > 30) desc = desc.substring(0, 27) + "...";

                ctx.method_51433(field_22793, "§e" + name + " §7(" + id + ")", x + 20, itemY + 4, -1, false);
                ctx.method_51433(field_22793, "§8" + desc, x + 20, itemY + 15, -1, false);

                // Row actions
                drawRowAction(ctx, "🌿", x + listW - 20, itemY + 6, 16, 16, mx, my);
                drawRowAction(ctx, "🗑", x + listW - 40, itemY + 6, 16, 16, mx, my);

                offset += 32;
            }
            ctx.method_44380();
        }

        super.method_25394(ctx, mx, my, delta);
    }

    /**
     * Lightens the icon's square while the mouse is over it and centers the glyph inside.
     */
    private void drawRowAction(class_332 ctx, String icon, int ax, int ay, int aw, int ah, int mx, int my) {
        boolean hovered = mx >= ax && mx <= ax + aw && my >= ay && my <= ay + ah;
        int color = hovered ? 0x60FFFFFF : 0x20FFFFFF;
        ModernRenderer.drawGlassRect(ctx, ax, ay, aw, ah, 3, color);
        ctx.method_25300(field_22793, icon, ax + aw / 2, ay + (ah - 8) / 2, -1);
    }

    @Override
    public boolean method_25402(double mx, double my, int button) {
        if (searchField.method_25402(mx, my, button)) {
            method_25395(searchField);
            return true;
        }

        // Must match the geometry used in render, or clicks would land on the wrong rows.
        int listY = y + 65;
        int listH = guiH - 75;
        int listW = guiW - 30;
        
        // Clicks count only while the list is shown and fall inside the list rectangle, so parts
        // of rows clipped from view cannot be clicked.
        if (!loading && errorMsg == null && mx >= x + 15 && mx <= x + 15 + listW && my >= listY && my <= listY + listH) {
            // Rebuilds the same filtered list that render draws, so the row positions line up with
            // the drawn ones.
            String query = searchField.method_1882().toLowerCase().trim();
            List<JsonObject> filtered = new ArrayList<>();
            for (JsonObject d : dialogues) {
                String id = d.get("id").getAsString().toLowerCase();
                String name = d.get("name").getAsString().toLowerCase();
                String desc = d.has("description") && !d.get("description").isJsonNull() ? d.get("description").getAsString().toLowerCase() : "";
                if (id.contains(query) || name.contains(query) || desc.contains(query)) filtered.add(d);
            }

            int offset = 0;
            for (JsonObject d : filtered) {
                int itemY = listY + offset - (int) scrollOffset;
                if (my >= itemY && my <= itemY + 28) {
                    // Delete click
                    int ax = x + listW;
                    if (mx >= ax - 40 && mx <= ax - 24 && my >= itemY + 6 && my <= itemY + 22) {
                        deleteDialogueAction(d.get("id").getAsString());
                        return true;
                    }
                    // Edit click (graph editor)
                    if (mx >= ax - 20 && mx <= ax - 4 && my >= itemY + 6 && my <= itemY + 22) {
                        openGraphEditor(d.get("id").getAsString());
                        return true;
                    }
                }
                offset += 32;
            }
        }

        return super.method_25402(mx, my, button);
    }

    private void deleteDialogueAction(String id) {
        NpcRestClient rest = VelneZaMod.getNpcRestClient();
        if (rest != null) {
            // The list is reloaded whatever the returned success value is.
            rest.deleteDialogue(id).thenAccept(success -> {
                if (this.field_22787 != null) {
                    this.field_22787.execute(() -> {
                        playClickSound();
                        loadDialogues();
                    });
                }
            });
        }
    }

    /**
     * Fetches the full dialogue data first. Its name, description and entry node come from the
     * cached list entry, with "Dialogue", "" and "START" as the defaults.
     */
    private void openGraphEditor(String id) {
        NpcRestClient rest = VelneZaMod.getNpcRestClient();
        if (rest != null && this.field_22787 != null) {
            rest.fetchDialogue(id).thenAccept(data -> {
                // If the fetched data is null, nothing happens.
                if (this.field_22787 != null && data != null) {
                    this.field_22787.execute(() -> {
                        playClickSound();
                        String name = "Dialogue";
                        String desc = "";
                        String entryNode = "START";
                        for (JsonObject d : dialogues) {
                            if (d.get("id").getAsString().equals(id)) {
                                name = d.get("name").getAsString();
                                desc = d.has("description") && !d.get("description").isJsonNull() ? d.get("description").getAsString() : "";
                                entryNode = d.has("entry_node_id") && !d.get("entry_node_id").isJsonNull() ? d.get("entry_node_id").getAsString() : "START";
                                break;
                            }
                        }
                        // A parcours NPC is built only when the entry has a non-blank
                        // parcours_npc_id. It copies the revision when one is present and points
                        // its dialogue interaction back at this dialogue's ID.
                        NpcData parcoursNpc = null;
                        for (JsonObject d : dialogues) {
                            if (d.get("id").getAsString().equals(id)
                                    && d.has("parcours_npc_id") && !d.get("parcours_npc_id").isJsonNull()
                                    && !d.get("parcours_npc_id").getAsString().isBlank()) {
                                parcoursNpc = new NpcData(d.get("parcours_npc_id").getAsString());
                                if (d.has("parcours_npc_revision") && !d.get("parcours_npc_revision").isJsonNull()) {
                                    parcoursNpc.componentRevision = d.get("parcours_npc_revision").getAsInt();
                                }
                                parcoursNpc.interactionType = "dialogue";
                                parcoursNpc.interactionTarget = id;
                                break;
                            }
                        }
                        // This list screen is passed as the editor's parent.
                        this.field_22787.method_1507(new AdminDialogueGraphScreen(this, id, name, desc, entryNode, data, parcoursNpc));
                    });
                }
            });
        }
    }

    @Override
    public void method_25419() {
        if (this.field_22787 != null) {
            this.field_22787.method_1507(parent);
        }
    }

    private void playClickSound() {
        if (this.field_22787 != null) {
            // Plays sound class_3417.field_15015 with factor 1.0f through the client's sound
            // manager. Does nothing when there is no client.
            this.field_22787.method_1483().method_4873(class_1109.method_47978(class_3417.field_15015, 1.0f));
        }
    }
    
    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {}

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // The null check covers key events that arrive before init has created the field.
        if (searchField != null && searchField.method_25404(keyCode, scanCode, modifiers)) {
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        // Characters go to the search field first, under the same null guard as keys.
        if (searchField != null && searchField.method_25400(chr, modifiers)) {
            return true;
        }
        return super.method_25400(chr, modifiers);
    }
}
