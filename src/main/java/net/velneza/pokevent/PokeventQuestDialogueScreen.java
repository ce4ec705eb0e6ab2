/*
 * Shows a quest dialogue for one NPC. On construction it decides whether the NPC's quest is
 * already finished, still running, or not yet taken, and fills a list of colour-coded English or
 * French lines to match. Each Enter, Space, or left/right click inside the box advances one line
 * and plays a sound. After the last line, the screen pays the reward and records completion, just
 * closes, or builds and registers a new ActiveQuest. Quest state is shared through static fields
 * of PokeventState, and both assignment and completion send the NPC id through
 * PokeventWebSocketClient before closing.
 */
package net.velneza.pokevent;

import java.util.ArrayList;
import java.util.List;

import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_437;
import net.minecraft.class_5481;
import net.minecraft.class_640;

public class PokeventQuestDialogueScreen extends class_437 {
    private final PokeventState.MerchantData npc;
    /**
     * Index of the line being shown. Render reads dialogLines at this index, and nextDialogue acts
     * once the index reaches the list size.
     */
    private int clickCount = 0;
    private final List<String> dialogLines = new ArrayList<>();
    /**
     * This flag and isQuestAlreadyActive are set only in the constructor and never both. When both
     * are false, the quest has not been taken yet.
     */
    private boolean isQuestAlreadyCompleted = false;
    private boolean isQuestAlreadyActive = false;
    /**
     * Non-null only when this NPC's quest sits in the active list. It separates a finished but
     * unclaimed quest, whose reward is paid after the last line, from one already recorded in
     * completedQuestIds.
     */
    private PokeventState.ActiveQuest activeQuestForNpc = null;

    public PokeventQuestDialogueScreen(PokeventState.MerchantData npc) {
        super(class_2561.method_43470(npc.name));
        this.npc = npc;

        // Same id scheme that assignNpcQuest gives new quests. completedQuestIds, by contrast,
        // holds the bare npc.id.
        String npcQuestId = "uhc_" + npc.id;

        if (PokeventState.completedQuestIds.contains(npc.id)) {
            isQuestAlreadyCompleted = true;
        } else {
            // Check if there is an active quest linked to this NPC
            for (PokeventState.ActiveQuest q : PokeventState.activeQuestsList) {
                // An active quest belongs to this NPC if its id is exactly "uhc_" + npc.id.
                // The first match in list order wins.
                if (q.id.equals(npcQuestId)) {
                    activeQuestForNpc = q;
                    break;
                }
            }

            if (activeQuestForNpc != null) {
                // A quest counts as done when progress reaches the target or the completed flag is
                // set. For example, progress 3 with target 3 is done.
                if (activeQuestForNpc.progress >= activeQuestForNpc.target || activeQuestForNpc.completed) {
                    isQuestAlreadyCompleted = true;
                } else {
                    isQuestAlreadyActive = true;
                }
            }
        }

        // Must run after the flags above are settled, because it branches on them.
        setupDialogue();
    }

    /**
     * Maps French or English rarity names, ignoring case, to § colour codes. Null and unknown
     * names give white.
     */
    private static String rarityColor(String rarity) {
        if (rarity == null) return "§f";
        return switch (rarity.toLowerCase()) {
            case "legendaire", "legendary" -> "§6"; // Gold
            case "epique", "epic"          -> "§d"; // Magenta/Violet
            case "rare"                    -> "§a"; // Green
            default                        -> "§f"; // Common/White
        };
    }

    private void setupDialogue() {
        // Clearing lets the list be rebuilt from scratch if the method runs again.
        dialogLines.clear();
        boolean isEn = LanguageUtil.isEnglish();

        if (isQuestAlreadyCompleted) {
            if (activeQuestForNpc != null) {
                if (isEn) {
                    dialogLines.add("§fCongratulations! You have successfully completed your mission.");
                    dialogLines.add("§fHere is your well-deserved reward of §6" + npc.rewardDollars + " $§f and §b" + npc.rewardCredits + " PokéCrypto§f.");
                    dialogLines.add("§fCome back to see me if you want to take on new challenges!");
                } else {
                    dialogLines.add("§fFélicitations ! Tu as accompli ta mission avec succès.");
                    dialogLines.add("§fVoici ta récompense bien méritée de §6" + npc.rewardDollars + " $§f et §b" + npc.rewardCredits + " PokéCrypto§f.");
                    dialogLines.add("§fRepasse me voir si tu souhaites relever de nouveaux défis !");
                }
            } else {
                if (isEn) {
                    dialogLines.add("§fOh, hello! You have already brilliantly completed my quest.");
                    dialogLines.add("§fI don't have any other mission for you at the moment.");
                    dialogLines.add("§fThank you again for your precious help!");
                } else {
                    dialogLines.add("§fOh, bonjour ! Tu as déjà accompli ma quête avec brio.");
                    dialogLines.add("§fJe n'ai plus d'autre mission pour toi pour le moment.");
                    dialogLines.add("§fMerci encore pour ton aide précieuse !");
                }
            }
        } else if (isQuestAlreadyActive) {
            if (isEn) {
                dialogLines.add("§fHello adventurer! How is your objective progressing?");
                dialogLines.add("§fI'm waiting for you! Complete your current mission first.");
                dialogLines.add("§fCome back to see me once it's done.");
            } else {
                dialogLines.add("§fBonjour aventurier ! Comment avance ton objectif ?");
                dialogLines.add("§fJe t'attends ! Remplis d'abord ta mission actuelle.");
                dialogLines.add("§fReviens me voir une fois que ce sera terminé.");
            }
        } else {
            // A null target is treated as a catch quest, the same default assignNpcQuest uses, so
            // the lines and the assigned quest agree.
            String targetType = npc.interactionTarget != null ? npc.interactionTarget : "NPC_Catch";
            boolean isPvPQuest = "NPC_Battle".equalsIgnoreCase(targetType)
                              || "NPC_Kill".equalsIgnoreCase(targetType)
                              || "NPC_Survive".equalsIgnoreCase(targetType)
                              || "NPC_TrackAGuys".equalsIgnoreCase(targetType);

            // These lines only warn. Going through all lines still calls assignNpcQuest, which
            // re-checks the lock and refuses.
            if (isPvPQuest && !PokeventState.pvpActive) {
                if (isEn) {
                    dialogLines.add("§c§l[LOCKED] §fThe PvP grace period is still active.");
                    dialogLines.add("§fCome back when the PvP timer reaches 0 to take my quest!");
                } else {
                    dialogLines.add("§c§l[VERROUILLÉ] §fLa période de grâce PvP est toujours active.");
                    dialogLines.add("§fReviens me voir quand le timer de PvP sera écoulé pour prendre ma quête !");
                }
            } else if ("NPC_Quest".equalsIgnoreCase(npc.interactionTarget)) {
                // Custom dialogue configured on the NPC
                List<String> listEn = npc.getDialogueListEn();
                // The English list is used only when it is non-empty; otherwise the default list
                // is used for both languages. If that list is empty too, dialogLines stays empty
                // and the first advance assigns the quest at once.
                if (isEn && listEn != null && !listEn.isEmpty()) {
                    dialogLines.addAll(listEn);
                } else {
                    dialogLines.addAll(npc.getDialogueList());
                }
            } else {
                if (isEn) {
                    dialogLines.add("§fHello adventurer! I have a major challenge for you.");
                    dialogLines.add("§fStrange events are happening in the Pokévent UHC. I need your help.");
                    dialogLines.add("§fAccept my quest to obtain §6" + npc.rewardDollars + " $§f and §b" + npc.rewardCredits + " PokéCrypto§f!");
                } else {
                    dialogLines.add("§fBonjour aventurier ! J'ai un défi de taille pour toi.");
                    dialogLines.add("§fDes événements étranges se produisent dans le Pokévent UHC. J'ai besoin de ton aide.");
                    dialogLines.add("§fAccepte ma quête pour obtenir §6" + npc.rewardDollars + " $§f et §b" + npc.rewardCredits + " PokéCrypto§f !");
                }
            }
        }
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Uses the same box geometry as rendering. Left or right clicks outside the box are
        // swallowed without advancing; other buttons go to the superclass. For example, on an
        // 800x600 screen the box spans x 220..580 and y 490..570.
        if (button == 0 || button == 1) {
            int boxW = 360;
            int boxH = 80;
            int boxX = (this.field_22789 - boxW) / 2;
            int boxY = this.field_22790 - boxH - 30;

            if (mouseX >= boxX && mouseX <= boxX + boxW && mouseY >= boxY && mouseY <= boxY + boxH) {
                nextDialogue();
            }
            return true;
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 257 || keyCode == 32) { // Enter or Space
            nextDialogue();
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    private void nextDialogue() {
        class_310 mc = class_310.method_1551();
        // Without a player nothing happens and clickCount stays unchanged, since both the sound
        // and the final actions use the player.
        if (mc.field_1724 == null) return;

        clickCount++;
        mc.field_1724.method_5783(class_3417.field_15015.comp_349(), 0.6f, 1.2f);

        // With three lines, the third advance makes clickCount 3 and triggers the action. From
        // then on render stops drawing dialogue text.
        if (clickCount >= dialogLines.size()) {
            if (isQuestAlreadyCompleted) {
                if (activeQuestForNpc != null) {
                    completeNpcQuest(mc);
                } else {
                    this.method_25419();
                }
            } else if (isQuestAlreadyActive) {
                this.method_25419();
            } else {
                assignNpcQuest(mc);
            }
        }
    }

    /**
     * Starts from catch-3 defaults, which also apply to NPC_Quest and unknown targets, then
     * overrides them from the NPC. givesQuest takes priority over interactionTarget.
     */
    private void assignNpcQuest(class_310 mc) {
        boolean isEn = LanguageUtil.isEnglish();
        String targetType = npc.interactionTarget != null ? npc.interactionTarget : "NPC_Catch";
        boolean isPvPQuest = "NPC_Battle".equalsIgnoreCase(targetType)
                          || "NPC_Kill".equalsIgnoreCase(targetType)
                          || "NPC_Survive".equalsIgnoreCase(targetType)
                          || "NPC_TrackAGuys".equalsIgnoreCase(targetType);

        // Re-reads pvpActive at the moment of acceptance, so the lock is enforced here even though
        // the dialogue lines were chosen earlier.
        if (isPvPQuest && !PokeventState.pvpActive) {
            mc.field_1724.method_5783(class_3417.field_15008, 1.0f, 1.0f);
            if (isEn) {
                mc.field_1705.method_1758(class_2561.method_43470("§cSurvival, Track, and PvP quests are locked during the PvP grace period!"), false);
            } else {
                mc.field_1705.method_1758(class_2561.method_43470("§cLes quêtes Survie, Traque et PvP sont verrouillées pendant la période de grâce PvP !"), false);
            }
            this.method_25419();
            return;
        }

        String questId = "uhc_" + npc.id;
        String title = isEn ? "Mission from " + npc.name : "Mission de " + npc.name;
        String desc = isEn ? "UHC Objective" : "Objectif UHC";
        String typeStr = "CATCH_COBBLEMON";
        int targetVal = 3;
        String extra = "";

        if (npc.givesQuest) {
            // Title priority: the English name when in English and set, then the default name when
            // set, then a generated "Mission from/de" title.
            title = (npc.questNameEn != null && !npc.questNameEn.isEmpty() && isEn) ? npc.questNameEn : (npc.questName != null && !npc.questName.isEmpty() ? npc.questName : (isEn ? "Mission from " + npc.name : "Mission de " + npc.name));
            desc = isEn ? "Reach the zone at: " + (int)npc.questX + ", " + (int)npc.questY + ", " + (int)npc.questZ : "Rejoignez la zone en : " + (int)npc.questX + ", " + (int)npc.questY + ", " + (int)npc.questZ;
            typeStr = "ZONE_REACH";
            targetVal = 1;
            // extra keeps the coordinates as full doubles, while desc truncates them with int
            // casts. For example, 10.7 shows as "10" in desc and "10.7" in extra.
            extra = npc.questX + "," + npc.questY + "," + npc.questZ;
        } else if ("NPC_Catch".equalsIgnoreCase(targetType)) {
            desc = isEn ? "Catch 3 wild Pokémon!" : "Attrapez 3 Pokémon sauvages !";
            typeStr = "CATCH_COBBLEMON";
            targetVal = 3;
        } else if ("NPC_TypeCatch".equalsIgnoreCase(targetType)) {
            String[] types = {"water", "grass", "fire", "electric", "flying"};
            // The type depends only on the NPC id, so the same NPC always asks for the same type.
            int idx = Math.abs(npc.id.hashCode()) % types.length;
            extra = types[idx];
            desc = isEn ? "Catch 2 Pokémon of type: " + extra.toUpperCase() + "!" : "Attrapez 2 Pokémon de type : " + extra.toUpperCase() + " !";
            typeStr = "CATCH_TYPE";
            targetVal = 2;
        } else if ("NPC_Battle".equalsIgnoreCase(targetType) || "NPC_Kill".equalsIgnoreCase(targetType)) {
            // Scale required kills based on NPC rarity
            String r = npc.questRarity != null ? npc.questRarity.toLowerCase() : "commun";
            int req = 2;
            // Example outcomes: a null rarity becomes "commun" and gives 1; "peu commun" contains
            // "peu" and gives 2; "rare" gives 3; "epique" gives 4; "legendaire" gives 5; an
            // unmatched rarity keeps 2.
            if (r.contains("commun") && !r.contains("peu")) req = 1;
            else if (r.contains("peu")) req = 2;
            else if (r.contains("rare")) req = 3;
            else if (r.contains("epic") || r.contains("epique")) req = 4;
            else if (r.contains("legendaire") || r.contains("legendary")) req = 5;
            
            targetVal = req;
            desc = isEn ? "Defeat " + req + " trainers in PvP!" : "Éliminez " + req + " dresseurs en PvP !";
            typeStr = "PVP_KILLS";
        } else if ("NPC_Survive".equalsIgnoreCase(targetType)) {
            desc = isEn ? "Survive for 15 minutes actively!" : "Survivez pendant 15 minutes actives !";
            typeStr = "SURVIVAL";
            // 900 matches the 15 minutes in the description (15 × 60); progress is presumably
            // counted in seconds.
            targetVal = 900;
        } else if ("NPC_TrackAGuys".equalsIgnoreCase(targetType)) {
            // Pick another online player to track, chosen from the NPC id
            List<String> onlinePlayers = new ArrayList<>();
            if (mc.field_1724 != null && mc.field_1724.field_3944 != null) {
                for (class_640 entry : mc.field_1724.field_3944.method_2880()) {
                    String name = entry.method_2966().getName();
                    // Leaves out the local player by a case-insensitive name match, so the player
                    // is never told to track themselves.
                    if (!name.equalsIgnoreCase(mc.field_1724.method_5477().getString())) {
                        onlinePlayers.add(name);
                    }
                }
            }
            String targetPlayer = isEn ? "a trainer" : "un dresseur";
            if (!onlinePlayers.isEmpty()) {
                // The index is taken modulo the current list size, so the chosen player can change
                // as players join or leave.
                int idx = Math.abs(npc.id.hashCode()) % onlinePlayers.size();
                targetPlayer = onlinePlayers.get(idx);
            }
            extra = targetPlayer;
            desc = isEn ? "Track and defeat player: " + targetPlayer + "!" : "Traquez et éliminez le joueur : " + targetPlayer + " !";
            typeStr = "TRACK";
            targetVal = 1;
        }

        
        // Check if the player already has an active quest of this type
        for (PokeventState.ActiveQuest q : PokeventState.activeQuestsList) {
            // Any active quest with the same type string blocks the new one, whichever NPC gave
            // it. For example, a running CATCH_COBBLEMON quest blocks every other catch-3 quest.
            if (q.type.equalsIgnoreCase(typeStr)) {
                if (isEn) {
                    mc.field_1705.method_1758(class_2561.method_43470("§cYou already have an active quest of this type!"), false);
                } else {
                    mc.field_1705.method_1758(class_2561.method_43470("§cVous avez déjà une quête active de ce type !"), false);
                }
                this.method_25419();
                return;
            }
        }
        // Zero or negative rewards fall back to 300 dollars and 10 credits.
        PokeventState.ActiveQuest newQuest = new PokeventState.ActiveQuest(
                questId,
                title,
                desc,
                typeStr,
                targetVal,
                extra,
                npc.rewardDollars > 0 ? npc.rewardDollars : 300,
                npc.rewardCredits > 0 ? npc.rewardCredits : 10
        );

        // Zone quests also get their target coordinates as fields, beyond the text copy kept in
        // extra.
        if (npc.givesQuest) {
            newQuest.x = npc.questX;
            newQuest.y = npc.questY;
            newQuest.z = npc.questZ;
        }

        // Reopening this NPC later finds the quest by its "uhc_" id and shows the in-progress or
        // completed lines.
        PokeventState.activeQuestsList.add(newQuest);
        String rc = rarityColor(npc.questRarity);
        if (isEn) {
            PokeventState.showCustomAnnouncement(rc + "§lQuest obtained!", "§fObjective: " + desc + "  §7[§ePress V§7 to view your quests]", 5000);
        } else {
            PokeventState.showCustomAnnouncement(rc + "§lQuête obtenue !", "§fObjectif : " + desc + "  §7[§eAppuyez sur V§7 pour voir vos quêtes]", 5000);
        }
        
        mc.field_1724.method_5783(class_3417.field_14709, 1.0f, 1.0f);
        PokeventWebSocketClient.sendNpcInteract(npc.id);
        this.method_25419();
    }

    private void completeNpcQuest(class_310 mc) {
        // completeNpcQuest is only reached when this field is non-null, so the check never skips
        // the removal.
        if (activeQuestForNpc != null) {
            PokeventState.activeQuestsList.remove(activeQuestForNpc);
        }

        // Stores the bare NPC id, so the constructor later takes its first branch, leaves
        // activeQuestForNpc null, and shows the "already completed" lines with no further payout.
        PokeventState.completedQuestIds.add(npc.id);
        // Same 300 and 10 fallbacks as the quest reward set in assignNpcQuest. The announcement
        // below, however, prints the raw NPC values.
        PokeventState.balance += npc.rewardDollars > 0 ? npc.rewardDollars : 300;
        PokeventState.credits += npc.rewardCredits > 0 ? npc.rewardCredits : 10;

        boolean isEn = LanguageUtil.isEnglish();
        String rc = rarityColor(npc.questRarity);
        if (isEn) {
            PokeventState.showCustomAnnouncement(rc + "§lQuest completed!", "§6Reward: +" + npc.rewardDollars + " $ §7& §b+" + npc.rewardCredits + " PokéCrypto", 5000);
        } else {
            PokeventState.showCustomAnnouncement(rc + "§lQuête accomplie !", "§6Récompense : +" + npc.rewardDollars + " $ §7& §b+" + npc.rewardCredits + " PokéCrypto", 5000);
        }

        mc.field_1724.method_5783(class_3417.field_15195, 0.5f, 1.0f);
        PokeventWebSocketClient.sendNpcInteract(npc.id);
        this.method_25419();
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        int boxW = 360;
        int boxH = 80;
        int boxX = (this.field_22789 - boxW) / 2;
        int boxY = this.field_22790 - boxH - 30;

        // Box geometry must match the hit test in method_25402, or clicks would not line up with
        // the drawn box.
        ModernRenderer.drawRoundedRectWithBorder(context, boxX, boxY, boxW, boxH, 10, 0xF20A0D18, 0xFF38BDF8, 1);
        ModernRenderer.drawGlassRect(context, boxX + 1, boxY + 1, boxW - 2, 24, 9, 0x15FFFFFF);

        boolean isEn = LanguageUtil.isEnglish();
        rarityColor(npc.questRarity);

        // Name tag badge
        String nameTag = "✦ " + npc.name + " " + (isEn ? "(Quest)" : "(Quête)");
        int nameW = this.field_22793.method_1727(nameTag);
        // The name badge sits 18 pixels above the box, outside its click area.
        ModernRenderer.drawRoundedRectWithBorder(context, boxX + 10, boxY - 18, nameW + 16, 16, 5, 0xFF1E2D44, 0xFF38BDF8, 1);
        context.method_25303(this.field_22793, nameTag, boxX + 18, boxY - 14, 0xFFFFB830);

        // Current line — wrapped
        if (clickCount < dialogLines.size()) {
            String currentLine = dialogLines.get(clickCount);
            int maxTextW = boxW - 24;
            // Wraps the line to 336 pixels, leaving 12 on each side. Rows sit 11 pixels apart
            // starting 12 below the top, so the 80-pixel box fits about six rows.
            List<class_5481> wrapped = this.field_22793.method_1728(
                    class_2561.method_43470(currentLine), maxTextW);
            int lineY = boxY + 12;
            for (class_5481 line : wrapped) {
                context.method_51430(this.field_22793, line, boxX + 12, lineY, 0xFFFFFFFF, false);
                lineY += 11;
            }
        }

        // Click prompt
        String clickPrompt = isEn ? "▶ Click to continue..." : "▶ Clic pour continuer...";
        int promptW = this.field_22793.method_1727(clickPrompt);
        // Right-aligned 14 pixels in from the box's right edge and 14 above its bottom.
        context.method_25303(this.field_22793, clickPrompt, boxX + boxW - promptW - 14, boxY + boxH - 14, 0xFF38BDF8);
    }

    /**
     * Empty override, so no background is drawn behind the dialogue box.
     */
    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {}
}
