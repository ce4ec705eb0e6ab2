/*
 * Edits one NPC's name and skin text, and can move the NPC to the player's spot. Two text fields
 * are filled from the NPC when the screen is built. The move button copies the player's position,
 * view angles and dimension into the NPC and sends only a position update. Sauvegarder saves the
 * whole object and closes, while Supprimer only removes the NPC from NpcCache and closes.
 */
package net.velneza.npc;

import net.velneza.VelneZaMod;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public class AdminNpcScreen extends class_437 {
    /**
     * Edited in place, so any other holder of this object sees the changes even before a save.
     */
    private final NpcData npc;
    private class_342 nameField;
    private class_342 skinUrlField;

    public AdminNpcScreen(NpcData npc) {
        super(class_2561.method_43470("Editeur NPC : " + npc.id));
        this.npc = npc;
    }

    @Override
    protected void method_25426() {
        // The controls form a 200 px column, centered horizontally and starting at y = 50; the
        // fields are 40 px apart and the buttons 30 px apart.
        int x = this.field_22789 / 2 - 100;
        int y = 50;

        nameField = new class_342(this.field_22793, x, y, 200, 20, class_2561.method_43470("Nom"));
        nameField.method_1880(64);
        nameField.method_1852(npc.name);
        this.method_25429(nameField);
        y += 40;

        skinUrlField = new class_342(this.field_22793, x, y, 200, 20, class_2561.method_43470("Skin URL/Pseudo"));
        skinUrlField.method_1880(256);
        // Fills from skinUrl first, then playerName, then an empty string. The field allows 256
        // characters, against 64 for the name.
        skinUrlField.method_1852(npc.skinUrl != null ? npc.skinUrl : (npc.playerName != null ? npc.playerName : ""));
        this.method_25429(skinUrlField);
        y += 40;

        this.method_37063(class_4185.method_46430(class_2561.method_43470("Se téléporter ici"), button -> {
            // Copies the player's position, view angles and current dimension id into the NPC and
            // sends them through saveNpc; the screen stays open.
            if (this.field_22787 != null && this.field_22787.field_1724 != null) {
                npc.x = this.field_22787.field_1724.method_23317();
                npc.y = this.field_22787.field_1724.method_23318();
                npc.z = this.field_22787.field_1724.method_23321();
                npc.yaw = NpcPlacementUtil.viewYaw(this.field_22787.field_1724);
                npc.pitch = NpcPlacementUtil.viewPitch(this.field_22787.field_1724);
                npc.dimension = this.field_22787.field_1687.method_27983().method_29177().toString();
                saveNpc();
            }
        }).method_46434(x, y, 200, 20).method_46431());
        y += 30;

        this.method_37063(class_4185.method_46430(class_2561.method_43470("Sauvegarder"), button -> {
            // Copies the edited name and skin into the NPC object, then saves the whole NPC and closes.
            // The skin text goes back where the field took it from: skinUrl if set, else playerName.
            npc.name = nameField.method_1882();
            if (npc.skinUrl != null) npc.skinUrl = skinUrlField.method_1882(); else npc.playerName = skinUrlField.method_1882();
            if (VelneZaMod.getNpcRestClient() != null) VelneZaMod.getNpcRestClient().saveNpc(npc);
            method_25419();
        }).method_46434(x, y, 200, 20).method_46431());
        y += 30;

        this.method_37063(class_4185.method_46430(class_2561.method_43470("Supprimer"), button -> {
            // Removes the NPC only from NpcCache before closing; no REST call is made here.
            NpcCache.remove(npc.id);
            method_25419();
        }).method_46434(x, y, 200, 20).method_46431());
    }

    /**
     * Sends only the id, dimension, coordinates and angles, so name and skin edits are not part of
     * this update.
     */
    private void saveNpc() {
        if (VelneZaMod.getNpcRestClient() != null) {
            VelneZaMod.getNpcRestClient().updateNpcPosition(
                npc.id, npc.dimension, npc.x, npc.y, npc.z, npc.yaw, npc.pitch
            );
        }
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // The base drawing runs first, then the title at y = 20. The two fields are drawn here
        // explicitly because they were registered with method_25429, not with method_37063 like
        // the buttons.
        super.method_25394(context, mouseX, mouseY, delta);
        context.method_27534(this.field_22793, this.method_25440(), this.field_22789 / 2, 20, 0xFFFFFF);
        nameField.method_25394(context, mouseX, mouseY, delta);
        skinUrlField.method_25394(context, mouseX, mouseY, delta);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Both fields are null until method_25426 runs, hence the checks. The name field sees each
        // key before the skin field.
        if (nameField != null && nameField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (skinUrlField != null && skinUrlField.method_25404(keyCode, scanCode, modifiers)) return true;
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        if (nameField != null && nameField.method_25400(chr, modifiers)) return true;
        if (skinUrlField != null && skinUrlField.method_25400(chr, modifiers)) return true;
        return super.method_25400(chr, modifiers);
    }

    @Override
    public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {}
}
