package net.velneza.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.network.BackendSync;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_5481;

@Environment(EnvType.CLIENT)
public class LeagueProfileScreen extends class_437 {

    /**
     * null means no quest card is expanded.
     */
    private String selectedQuestId = null;
    private int scrollOffset = 0;

    private void drawRewardIcon(class_332 ctx, BackendSync.BattlePassReward r, int rx, int ry, int iconSize) {
        if (r == null) return;

        // Icon sources are tried in order: texture_url, then mc_item_id, then template_id. Each
        // try block swallows its exceptions, so a malformed id falls through to the next source
        // and finally to the gift glyph.
        if (r.texture_url != null && !r.texture_url.trim().isEmpty()) {
            try {
                String texPath = r.texture_url.trim();
                class_2960 tex = class_2960.method_60654(texPath);
                ctx.method_51448().method_22903();
                ctx.method_51448().method_46416(0, 0, 100);
                // Centers a 16×16 icon in the cell; iconSize 24 gives an offset of 4 on each axis.
                ctx.method_25290(tex, rx + (iconSize - 16) / 2, ry + (iconSize - 16) / 2, 0, 0, 16, 16, 16, 16);
                ctx.method_51448().method_22909();
                return;
            } catch (Exception ignored) {}
        }
        if (r.mc_item_id != null && !r.mc_item_id.trim().isEmpty()) {
            try {
                String mcId = r.mc_item_id.trim();
                class_2960 id = class_2960.method_60654(mcId);
                net.minecraft.class_1792 item = net.minecraft.class_7923.field_41178.method_10223(id);
                // An id that resolves to field_8162 counts as no match and falls through to
                // template_id.
                if (item != net.minecraft.class_1802.field_8162) {
                    net.minecraft.class_1799 stack = new net.minecraft.class_1799(item);
                    ctx.method_51448().method_22903();
                    ctx.method_51448().method_22904(rx + (iconSize - 16) / 2.0, ry + (iconSize - 16) / 2.0, 100);
                    ctx.method_51427(stack, 0, 0);
                    ctx.method_51448().method_22909();
                    return;
                }
            } catch (Exception ignored) {}
        }
        if (r.template_id != null && !r.template_id.trim().isEmpty()) {
            try {
                String tid = r.template_id.trim();
                
                String directTexPath = null;
                // Branch order matters. The exact music case ids, crypto_key and mysterious_chip
                // are tested before the broad contains("music") check, which would otherwise claim
                // them.
                if (tid.startsWith("global_") && tid.contains("xp_chip")) {
                    directTexPath = "textures/item/xp_chip_gold.png";
                } else if (tid.startsWith("x1.5_xp_chip") || tid.equals("x1.5_xp_chip")) {
                    directTexPath = "textures/item/xp_chip_blue.png";
                } else if (tid.startsWith("x2_xp_chip") || tid.equals("x2_xp_chip")) {
                    directTexPath = "textures/item/xp_chip_purple.png";
                } else if (tid.startsWith("x3_xp_chip") || tid.equals("x3_xp_chip")) {
                    directTexPath = "textures/item/xp_chip_gold.png";
                } else if (tid.equals("pet_egg_item") || tid.equals("pet_egg")) {
                    directTexPath = "textures/item/pet_egg_item.png";
                } else if (tid.equals("cosmetics_case")) {
                    directTexPath = "textures/item/cosmetics_case.png";
                } else if (tid.equals("royal_cosmetic_case")) {
                    directTexPath = "textures/item/royal_cosmetic_case.png";
                } else if (tid.equals("music_chip_case")) {
                    directTexPath = "textures/item/music_chip_case.png";
                } else if (tid.equals("battle_music_chip_case")) {
                    directTexPath = "textures/item/battle_music_chip_case.png";
                } else if (tid.equals("crate_key_astral") || tid.equals("crate_key_cosmetics")) {
                    directTexPath = "textures/gui/casino/keys/key_cosmetics.png";
                } else if (tid.equals("crate_key_pets")) {
                    directTexPath = "textures/gui/casino/keys/key_pets.png";
                } else if (tid.equals("crate_key_trainers_sprites")) {
                    directTexPath = "textures/gui/casino/keys/trainer_key.png";
                } else if (tid.equals("crate_key_battles_music")) {
                    directTexPath = "textures/gui/casino/keys/music_chip_key.png";
                } else if (tid.equals("crate_key_special")) {
                    directTexPath = "textures/gui/casino/keys/special_key.png";
                } else if (tid.equals("badge_case") || tid.equals("TPL_BADGE_CASE")) {
                    directTexPath = "textures/item/badge_case.png";
                } else if (tid.equals("crypto_key") || tid.contains("crypto_key") || (r.name != null && (r.name.toLowerCase().contains("crypto key") || r.name.toLowerCase().contains("clé crypto") || r.name.toLowerCase().contains("cle crypto")))) {
                    directTexPath = "textures/item/crypto_key.png";
                } else if (tid.equals("mysterious_chip") || tid.contains("mysterious_chip") || tid.equals("puce_mysterieuse") || (r.name != null && (r.name.toLowerCase().contains("puce mystérieuse") || r.name.toLowerCase().contains("puce mysterieuse") || r.name.toLowerCase().contains("mysterious chip")))) {
                    directTexPath = "textures/item/mysterious_chip.png";
                } else if (tid.contains("music_chip") || tid.startsWith("poketunes:") || tid.contains("music")) {
                    directTexPath = "textures/item/music_chip.png";
                }
                
                if (directTexPath != null) {
                    class_2960 tex = class_2960.method_60655("velneza", directTexPath);
                    ctx.method_51448().method_22903();
                    // z=100.0f très haut pour garantir qu'aucun objet ne masque l'icône
                    ctx.method_51448().method_46416(0, 0, 100);
                    ctx.method_25290(tex, rx + (iconSize - 16) / 2, ry + (iconSize - 16) / 2, 0, 0, 16, 16, 16, 16);
                    ctx.method_51448().method_22909();
                    return;
                }
                
                // Exact lookup first. Otherwise the first cached object wins whose id or name
                // equals tid, ignoring case, or whose displayName contains it.
                net.velneza.world.WorldObjectData wo = net.velneza.world.WorldObjectCache.getByNameOrId(tid);
                if (wo == null) {
                    for (net.velneza.world.WorldObjectData candidate : net.velneza.world.WorldObjectCache.all()) {
                        if (tid.equalsIgnoreCase(candidate.objectId) || tid.equalsIgnoreCase(candidate.name) || (candidate.displayName != null && candidate.displayName.toLowerCase().contains(tid.toLowerCase()))) {
                            wo = candidate;
                            break;
                        }
                    }
                }

                if (wo != null && wo.skinUrl != null && !wo.skinUrl.trim().isEmpty()) {
                    // A null result means no skin texture is available, and the template falls
                    // through to the pet and model checks.
                    net.minecraft.class_2960 skinTex = net.velneza.npc.NpcSkinLoader.getOrDefault(wo.skinUrl, null);
                    if (skinTex != null) {
                        ctx.method_51448().method_22903();
                        ctx.method_51448().method_46416(0, 0, 100);
                        // Draws the 8×8 region at (8,8) of a 64×64 skin, scaled up to 16×16; in
                        // the standard skin layout that region is the front of the head.
                        ctx.method_25293(skinTex, rx + (iconSize - 16) / 2, ry + (iconSize - 16) / 2, 16, 16, 8.0f, 8.0f, 8, 8, 64, 64);
                        ctx.method_51448().method_22909();
                        return;
                    }
                }

                boolean isVoltWings = tid.equals("volt_wings");
                boolean isAsuraWings = tid.equals("asura_wings");
                boolean isCubee = tid.startsWith("cubee_");
                
                if (isCubee) {
                    // For example, "cubee_fire" loads textures/gui/pets/fire_cubee.png.
                    String name = tid.replace("cubee_", "");
                    class_2960 tex = class_2960.method_60655("velneza", "textures/gui/pets/" + name + "_cubee.png");
                    ctx.method_51448().method_22903();
                    ctx.method_51448().method_46416(0, 0, 100);
                    ctx.method_25290(tex, rx + (iconSize - 16) / 2, ry + (iconSize - 16) / 2, 0, 0, 16, 16, 16, 16);
                    ctx.method_51448().method_22909();
                    return;
                } else if (tid.startsWith("pokedoll_") || tid.startsWith("cobblemon_")) {
                    net.velneza.dressing.cosmetics.pet.PetRenderer.drawGeoPetInGUI(ctx, tid, rx, ry, iconSize);
                    return;
                } else if (tid.equals("mini_dolphin")) {
                    // mini_dolphin reuses the pokedoll_finizen model.
                    net.velneza.dressing.cosmetics.pet.PetRenderer.drawGeoPetInGUI(ctx, "pokedoll_finizen", rx, ry, iconSize);
                    return;
                }

                int cmd = 0;
                if (isVoltWings) cmd = 2000001;
                else if (isAsuraWings) cmd = 2100001;
                else if (tid.equals("dragon_dor")) cmd = 2400001;
                else if (tid.equals("void_walker")) cmd = 2400002;
                else if (tid.equals("phoenix_reborn")) cmd = 2400003;
                else if (tid.equals("ghost_specter")) cmd = 2400004;
                else if (tid.equals("crystal_storm")) cmd = 2400005;
                else if (tid.equals("crown_dark")) cmd = 2500001;
                else if (tid.equals("crown_light")) cmd = 2500002;
                else if (tid.equals("crown_rainbow")) cmd = 2500003;
                else {
                    // Any other template id is read as a raw number. Non-numeric ids become 0 and,
                    // like negative numbers, skip the item branch.
                    try { cmd = Integer.parseInt(tid); } catch (NumberFormatException ignored) { cmd = 0; }
                }
                
                if (cmd > 0) {
                    // Every named id above maps to 2000000 or more, so they all use field_8153;
                    // only raw numbers below that use field_8330.
                    boolean usePaper = tid.equals("wings") || isVoltWings || cmd >= 2000000;
                    net.minecraft.class_1799 st = new net.minecraft.class_1799(
                        usePaper ? net.minecraft.class_1802.field_8153 : net.minecraft.class_1802.field_8330
                    );
                    st.method_57379(net.minecraft.class_9334.field_49637, new net.minecraft.class_9280(cmd));
                    ctx.method_51448().method_22903();
                    ctx.method_51448().method_22904(rx + (iconSize - 16) / 2.0, ry + (iconSize - 16) / 2.0, 100);
                    ctx.method_51427(st, 0, 0);
                    ctx.method_51448().method_22909();
                    return;
                }
            } catch (Exception ignored) {}
        }
        // Last resort, also reached after a swallowed exception. The offset assumes a glyph about
        // 8 px wide; -1 is opaque white.
        ctx.method_51433(this.field_22793, "🎁", rx + (iconSize - 8) / 2, ry + (iconSize - 8) / 2, -1, false);
    }

    private void renderTabQuest(class_332 ctx, int x, int y, int mx, int my, float prog) {
        int leftW = 270;
        // Content starts 70 px below y and moves up by scrollOffset; the toggle row scrolls with
        // it.
        int scrollY = y + 70 - scrollOffset;

        // --- TOGGLE AUTO-TRACKING ---
        boolean enQuest = isEnglish();
        boolean isActive = net.velneza.client.phone.QuestManager.isAutoTrackEnabled();
        int toggleX = x + leftW - 112;
        int toggleY = scrollY; // Position alignée
        int toggleW = 100;
        int toggleH = 16;
        
        // The last two checks limit hover to the visible band y+68 to y+272, so a toggle scrolled
        // out of view does not highlight.
        boolean hovered = mx >= toggleX && mx <= toggleX + toggleW && my >= toggleY && my <= toggleY + toggleH && my >= y + 68 && my <= y + 68 + 204;
        
        ModernRenderer.drawRoundedRectWithBorder(ctx, toggleX, toggleY, toggleW, toggleH, 5,
            isActive ? 0x3010B981 : (hovered ? 0xFF1A263B : LeagueUI.applyAlpha(0xFF151D2E, prog)),
            isActive ? 0xFF10B981 : (hovered ? 0xFF38BDF8 : LeagueUI.applyAlpha(0xFF24344D, prog)), 1);
        ctx.method_51448().method_22903();
        // Moves the origin to the toggle's center, then scales to 0.8 so the centered label fits
        // within 100 px.
        ctx.method_51448().method_46416(toggleX + (toggleW / 2), toggleY + 4, 0);
        ctx.method_51448().method_22905(0.8f, 0.8f, 1.0f);
        ctx.method_25300(this.field_22793, isActive ? (enQuest ? "AUTO-TRACK ON" : "AUTO-SUIVI ON") : (enQuest ? "AUTO-TRACK OFF" : "AUTO-SUIVI OFF"), 0, 0, -1);
        ctx.method_51448().method_22909();
        ctx.method_51433(this.field_22793, enQuest ? "QUEST JOURNAL" : "JOURNAL DE QUÊTES", x + 12, scrollY + 4, -1, false);
        scrollY += 25;

        List<net.velneza.client.phone.QuestManager.Quest> allQuests = net.velneza.client.phone.QuestManager.getAllQuests();

        if (LeagueSideMenuScreen.enEpreuve) {
            net.velneza.client.phone.QuestManager.Quest arenaQ = net.velneza.client.phone.QuestManager.getArenaDynamicQuest();
            if (arenaQ != null) {
                // Each header and card is drawn only when it overlaps the band y+68 to y+272, but
                // scrollY advances either way, so positions never depend on what is visible.
                if (scrollY + 12 >= y + 68 && scrollY <= y + 68 + 204) {
                    ctx.method_51433(this.field_22793, enQuest ? "⚡ SPECIAL TRIAL" : "⚡ ÉPREUVE SPÉCIALE", x + 12, scrollY, 0xFFFFAA00, false); 
                }
                scrollY += 14;
                boolean isSel = arenaQ.id.equals(selectedQuestId);
                // rH both sizes the card and advances scrollY, so cards stack by exactly the
                // height computed here.
                int rH = getQuestRectHeight(arenaQ, isSel, leftW - 24);
                if (scrollY + rH >= y + 68 && scrollY <= y + 68 + 204) {
                    renderQuestCard(ctx, x+12, scrollY, leftW-24, arenaQ, mx, my, 0xFFFFAA00, isSel, rH);
                }
                scrollY += rH + 5;
            }
        }

        List<net.velneza.client.phone.QuestManager.Quest> storyQuests = new ArrayList<>();
        for (net.velneza.client.phone.QuestManager.Quest q : allQuests) {
            // A quest whose type is none of the six listed here appears in no section.
            if (("main".equalsIgnoreCase(q.questType) || "secondary".equalsIgnoreCase(q.questType) || "special".equalsIgnoreCase(q.questType)) && !q.claimed) {
                storyQuests.add(q);
            }
        }

        if (!storyQuests.isEmpty()) {
            if (scrollY + 12 >= y + 68 && scrollY <= y + 68 + 204) {
                ctx.method_51433(this.field_22793, enQuest ? "📖 STORY QUESTS" : "📖 QUÊTES HISTOIRE", x + 12, scrollY, 0xFF3FB2E1, false);
            }
            scrollY += 14;
            for (net.velneza.client.phone.QuestManager.Quest q : storyQuests) {
                boolean isSel = q.id.equals(selectedQuestId);
                int rH = getQuestRectHeight(q, isSel, leftW - 24);
                if (scrollY + rH >= y + 68 && scrollY <= y + 68 + 204) {
                    renderQuestCard(ctx, x + 12, scrollY, leftW - 24, q, mx, my, 0xFF3FB2E1, isSel, rH);
                }
                scrollY += rH + 5;
            }
        }

        List<net.velneza.client.phone.QuestManager.Quest> ephemQuests = new ArrayList<>();
        for (net.velneza.client.phone.QuestManager.Quest q : allQuests) {
            // Claimed ephemeral quests stay in this section; only story types move to history once
            // claimed.
            if (("daily".equalsIgnoreCase(q.questType) || "weekly".equalsIgnoreCase(q.questType) || "monthly".equalsIgnoreCase(q.questType))) {
                ephemQuests.add(q);
            }
        }
        // Ephemeral quests are grouped daily, then weekly, then everything else. ArrayList.sort is
        // stable, so quests keep their list order within a group.
        ephemQuests.sort((q1, q2) -> {
            int p1 = "daily".equalsIgnoreCase(q1.questType) ? 0 : ("weekly".equalsIgnoreCase(q1.questType) ? 1 : 2);
            int p2 = "daily".equalsIgnoreCase(q2.questType) ? 0 : ("weekly".equalsIgnoreCase(q2.questType) ? 1 : 2);
            return Integer.compare(p1, p2);
        });

        if (!ephemQuests.isEmpty()) {
            if (scrollY + 12 >= y + 68 && scrollY <= y + 68 + 204) {
                ctx.method_51433(this.field_22793, enQuest ? "⏳ EPHEMERAL" : "⏳ QUÊTES ÉPHÉMÈRES", x + 12, scrollY, 0xFFD166FF, false);
            }
            scrollY += 14;
            for (net.velneza.client.phone.QuestManager.Quest q : ephemQuests) {
                boolean isSel = q.id.equals(selectedQuestId);
                int rH = getQuestRectHeight(q, isSel, leftW - 24);
                if (scrollY + rH >= y + 68 && scrollY <= y + 68 + 204) {
                    renderQuestCard(ctx, x + 12, scrollY, leftW - 24, q, mx, my,
                        net.velneza.client.quest.EphemeralQuestPalette.color(q.questType, 0xFFD166FF), isSel, rH);
                }
                scrollY += rH + 5;
            }
        }

        // 4. SECTION HISTORIQUE
        List<net.velneza.client.phone.QuestManager.Quest> historyQuests = new ArrayList<>();
        for (net.velneza.client.phone.QuestManager.Quest q : allQuests) {
            if (("main".equalsIgnoreCase(q.questType) || "secondary".equalsIgnoreCase(q.questType) || "special".equalsIgnoreCase(q.questType)) && q.claimed) {
                historyQuests.add(q);
            }
        }
        if (!historyQuests.isEmpty()) {
            if (scrollY + 12 >= y + 68 && scrollY <= y + 68 + 204) {
                ctx.method_51433(this.field_22793, enQuest ? "📜 HISTORY" : "📜 HISTORIQUE", x + 12, scrollY, 0xFF94A3B8, false);
            }
            scrollY += 14;
            for (net.velneza.client.phone.QuestManager.Quest q : historyQuests) {
                boolean isSel = q.id.equals(selectedQuestId);
                int rH = getQuestRectHeight(q, isSel, leftW - 24);
                if (scrollY + rH >= y + 68 && scrollY <= y + 68 + 204) {
                    renderQuestCard(ctx, x + 12, scrollY, leftW - 24, q, mx, my, 0xFF94A3B8, isSel, rH);
                }
                scrollY += rH + 5;
            }
        }
    }

    /**
     * The expanded height is a sum of blocks. With cw 246, a two-line description, no safari hint
     * and a one-line step: 45 + 24 + 16 + 29 + 10 + 5 + 25 = 154.
     */
    private int getQuestRectHeight(net.velneza.client.phone.QuestManager.Quest q, boolean isSel, int cw) {
        // A collapsed card is always 38 high, whatever its content.
        if (!isSel) return 38; 

        int h = 45; // Hauteur de base d'une carte dépliée

        boolean isFr = !isEnglish();

        // 1. Description générale de la quête (hauteur selon le retour à la ligne)
        String desc = (isFr) ? q.description : q.descriptionEn;
        // Either language falls back to description when the chosen text is null or empty.
        if (desc == null || desc.isEmpty()) desc = q.description;
        if (desc != null && !desc.isEmpty()) {
            // The two-character sequence backslash-n in stored text counts as a line break, like a
            // real newline.
            String normalizedDesc = desc.replace("\\n", "\n");
            String[] paragraphs = normalizedDesc.split("\n");
            for (String para : paragraphs) {
                List<class_5481> lines = this.field_22793.method_1728(class_2561.method_43470(para), cw - 30);
                h += lines.size() * 12; // Espacement dense de 12px
            }
        } else {
            // Reserves one line even when there is no description.
            h += 12;
        }

        h += 16;
        if (!net.velneza.client.phone.QuestManager.safariHuntProgressHint(q, !isFr).isBlank()) {
            h += 12;
        }

        // 2. Étape de quête actuelle (hauteur selon le retour à la ligne)
        net.velneza.client.phone.QuestManager.Step step = q.getCurrentStep();
        if (step != null) {
            h += 29;
            
            if (step.description != null) {
                String normalizedStepDesc = step.description.replace("\\n", "\n");
                String[] stepParas = normalizedStepDesc.split("\n");
                for (String para : stepParas) {
                    List<class_5481> lines = this.field_22793.method_1728(class_2561.method_43470(para), cw - 40);
                    h += lines.size() * 10; // Espacement dense de 10px
                }
            }
            h += 5;
        } else if (!q.claimed) {
            // An unclaimed quest with no current step still gets 34 px.
            h += 34;
        }

        // 3. Espace du bas de la carte
        h += 25;

        return h;
    }

    private String getRemainingTimeStr(String type, boolean frEn) {
        return net.velneza.client.phone.QuestManager.getRemainingTimeStr(type, frEn);
    }

}
