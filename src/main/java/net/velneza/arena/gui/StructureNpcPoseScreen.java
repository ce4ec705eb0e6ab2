/*
 * Edits the X, Y and Z rotations of an NPC's custom pose in place, one body part at a time. The
 * constructor makes sure a pose object exists, seeding the head's X rotation from the NPC pitch.
 * Three text fields show the selected part. Switching parts or applying first parses those fields
 * back into the pose. Each part switch rebuilds the widgets, so the fields reload from the new
 * part.
 */
package net.velneza.arena.gui;

import net.velneza.client.gui.LeagueUI;
import net.velneza.npc.NpcData;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/** Custom pose editor setting X/Y/Z rotations per NPC body part. */
public final class StructureNpcPoseScreen extends class_437 {
    /**
     * The index order must match current and setCurrent: 0 head, 1 body, 2 left arm, 3 right arm,
     * 4 left leg, 5 right leg.
     */
    private static final String[] PARTS = {"Tête", "Corps", "Bras gauche", "Bras droit", "Jambe gauche", "Jambe droite"};
    private final class_437 parent;
    private final NpcData npc;
    /**
     * Index into PARTS for the part whose values the fields currently show.
     */
    private int part;
    private class_342 rx, ry, rz;

    public StructureNpcPoseScreen(class_437 parent, NpcData npc) {
        super(class_2561.method_43470("Structure custom NPC pose"));
        this.parent = parent;
        this.npc = npc;
        // A missing pose gets all six arrays. An existing pose without a head gets only the head
        // filled, and other null parts fall back in current().
        if (npc.customPose == null) {
            npc.customPose = new NpcData.CustomPoseData();
            npc.customPose.head = new float[]{npc.pitch, 0, 0}; npc.customPose.body = zeros();
            npc.customPose.leftArm = zeros(); npc.customPose.rightArm = zeros();
            npc.customPose.leftLeg = zeros(); npc.customPose.rightLeg = zeros();
        } else if (npc.customPose.head == null) npc.customPose.head = new float[]{npc.pitch, 0, 0};
    }

    @Override protected void method_25426() {
        // Clears the old widgets so that re-running init after a part change doesn't stack
        // duplicates.
        method_37067();
        int x = this.field_22789 / 2 - 120, y = this.field_22790 / 2 - 70;
        float[] value = current();
        rx = field(x + 80, y + 34, value[0]); ry = field(x + 80, y + 58, value[1]); rz = field(x + 80, y + 82, value[2]);
        // Adding PARTS.length before subtracting keeps the index non-negative: from 0 it gives (0
        // + 6 - 1) % 6 = 5, the last part.
        method_37063(class_4185.method_46430(class_2561.method_43470("←"), b -> { savePart(); part = (part + PARTS.length - 1) % PARTS.length; method_25426(); }).method_46434(x, y, 30, 20).method_46431());
        // A label-only button whose action does nothing.
        method_37063(class_4185.method_46430(class_2561.method_43470(PARTS[part]), b -> {}).method_46434(x + 35, y, 170, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("→"), b -> { savePart(); part = (part + 1) % PARTS.length; method_25426(); }).method_46434(x + 210, y, 30, 20).method_46431());
        // Zeroes only the shown part and drops its unsaved field text, since the fields then
        // reload from the pose.
        method_37063(class_4185.method_46430(class_2561.method_43470("Réinitialiser"), b -> { setCurrent(zeros()); method_25426(); }).method_46434(x, y + 112, 115, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Appliquer"), b -> { savePart(); this.field_22787.method_1507(parent); }).method_46434(x + 125, y + 112, 115, 20).method_46431());
    }

    private class_342 field(int x, int y, float value) {
        class_342 field = new class_342(this.field_22793, x, y, 150, 19, class_2561.method_43473());
        field.method_1852(String.valueOf(value));
        method_37063(field); return field;
    }
    private void savePart() { setCurrent(new float[]{number(rx), number(ry), number(rz)}); }
    /**
     * Blank or unparsable text becomes 0, and numbers are clamped to -180..180, so "200" is stored
     * as 180.
     */
    private float number(class_342 field) { try { return Math.max(-180, Math.min(180, Float.parseFloat(field.method_1882().trim()))); } catch (Exception ignored) { return 0; } }
    /**
     * A null array is replaced by a fresh default for display, but nothing is stored until the
     * part is saved.
     */
    private float[] current() { float[] val = part == 0 ? npc.customPose.head : part == 1 ? npc.customPose.body : part == 2 ? npc.customPose.leftArm : part == 3 ? npc.customPose.rightArm : part == 4 ? npc.customPose.leftLeg : npc.customPose.rightLeg; return val != null ? val : (part == 0 ? new float[]{npc.pitch,0,0} : zeros()); }
    private void setCurrent(float[] value) { if(part==0) npc.customPose.head=value; else if(part==1) npc.customPose.body=value; else if(part==2) npc.customPose.leftArm=value; else if(part==3) npc.customPose.rightArm=value; else if(part==4) npc.customPose.leftLeg=value; else npc.customPose.rightLeg=value; }
    private static float[] zeros() { return new float[]{0,0,0}; }

    @Override public void method_25394(class_332 c, int mx, int my, float d) {
        super.method_25420(c,mx,my,d);
        int x=this.field_22789/2-120, y=this.field_22790/2-70;
        LeagueUI.panel(c,x-12,y-20,264,172,1f);
        c.method_25300(this.field_22793,"§b§lPOSE PERSONNALISÉE",this.field_22789/2,y-10,-1);
        c.method_51433(this.field_22793,"Rotation X",x+5,y+39,-1,false); c.method_51433(this.field_22793,"Rotation Y",x+5,y+63,-1,false); c.method_51433(this.field_22793,"Rotation Z",x+5,y+87,-1,false);
        super.method_25394(c,mx,my,d);
    }
    @Override public void method_25420(class_332 c, int mx, int my, float d) {}
    /**
     * Returns without parsing the fields, so unsaved edits to the shown part are dropped; parts
     * already saved by switching stay on the NPC.
     */
    @Override public void method_25419() { this.field_22787.method_1507(parent); }
    @Override public boolean method_25421() { return false; }
}
