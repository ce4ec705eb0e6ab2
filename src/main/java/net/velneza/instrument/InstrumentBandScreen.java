/*
 * Draws a centred band lobby panel with four member slots read from InstrumentBandManager.room(),
 * and adds footer buttons that step through MIDI files, toggle the local member's ready flag and
 * leave the band. The button labels and the ready value they act on are fixed when the buttons are
 * built, so they only change when the buttons are built again. The slots, the local track name and
 * the countdown are read again on every draw.
 */
package net.velneza.instrument;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.file.Path;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_364;
import net.minecraft.class_4068;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/** Lobby du groupe d'instruments : quatre emplacements de membres, chacun choisit son propre MIDI. */
public final class InstrumentBandScreen extends class_437 {
    InstrumentBandScreen() { super(class_2561.method_43471("instrument.velneza.band.title")); }

    @Override
    protected void method_25426() {
        // Reloads the file list before the arrow buttons can step through it.
        InstrumentMidiController.refreshMidiFiles();
        // The panel is at most 620 by 330 and keeps side margins. For example, an 854-wide window
        // gives panelW 620 and panelX (854-620)/2 = 117. The draw method repeats the same maths,
        // so the two must change together.
        int panelW = Math.min(620, field_22789 - 36), panelH = Math.min(330, field_22790 - 34);
        int panelX = (field_22789 - panelW) / 2, panelY = (field_22790 - panelH) / 2, footerY = panelY + panelH - 70;
        // Each arrow moves the selection by one file and at once pushes the new choice to the band
        // manager.
        method_37063(class_4185.method_46430(class_2561.method_43470("◀"), button -> { InstrumentMidiController.selectFile(-1); InstrumentBandManager.configureSelected(); }).method_46434(panelX + 18, footerY, 28, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("▶"), button -> { InstrumentMidiController.selectFile(1); InstrumentBandManager.configureSelected(); }).method_46434(panelX + 50, footerY, 28, 20).method_46431());
        JsonObject me = InstrumentBandManager.localMember();
        // Captured when the buttons are built: the label and the click action both use this copy,
        // not the live member state.
        boolean ready = me != null && me.has("ready") && me.get("ready").getAsBoolean();
        method_37063(class_4185.method_46430(class_2561.method_43471(ready ? "instrument.velneza.band.unlock" : "instrument.velneza.band.ready"), button -> {
            // Only when locking, the current file choice is sent before the member is marked
            // ready; unlocking leaves the choice as it is.
            if (!ready) InstrumentBandManager.configureSelected();
            InstrumentBandManager.setReady(!ready);
        }).method_46434(field_22789 / 2 - 88, footerY + 25, 176, 20).method_46431());
        // Only the label depends on whether the local player hosts; both cases call leave() and
        // then close the screen.
        method_37063(class_4185.method_46430(class_2561.method_43471(InstrumentBandManager.isLocalHost() ? "instrument.velneza.band.cancel" : "instrument.velneza.band.leave"), button -> {
            InstrumentBandManager.leave(); method_25419();
        }).method_46434(panelX + panelW - 106, footerY, 88, 20).method_46431());
    }

    public void refresh() { method_41843(); }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        method_25420(context, mouseX, mouseY, delta);
        int panelW = Math.min(620, field_22789 - 36), panelH = Math.min(330, field_22790 - 34);
        int left = (field_22789 - panelW) / 2, top = (field_22790 - panelH) / 2;
        // Fills the panel, then a 3-pixel accent strip along its top edge.
        context.method_25294(left, top, left + panelW, top + panelH, 0xF20B1322);
        context.method_25294(left, top, left + panelW, top + 3, 0xFF29D7F2);
        context.method_27535(field_22793, field_22785, left + 18, top + 15, 0xFF7CEBFF);
        JsonObject room = InstrumentBandManager.room();
        // Without a room, only the placeholder and the buttons are drawn; renderDrawables is still
        // called so the footer buttons stay visible.
        if (room == null) {
            context.method_27534(field_22793, class_2561.method_43471("instrument.velneza.band.none"), field_22789 / 2, field_22790 / 2, 0xFFB6BED0);
            renderDrawables(context, mouseX, mouseY, delta); return;
        }
        JsonArray members = room.getAsJsonArray("members");
        // Four equal slots share panelW-36 with three 8-pixel gaps. At panelW 620, each slot is
        // (620-36-24)/4 = 140 wide.
        int slotGap = 8, slotW = (panelW - 36 - slotGap * 3) / 4, slotY = top + 48;
        for (int i = 0; i < 4; i++) {
            int slotX = left + 18 + i * (slotW + slotGap);
            context.method_25294(slotX, slotY, slotX + slotW, slotY + 105, 0xFF142238);
            // Slots past the member count show a "+" placeholder; members beyond the fourth are
            // never drawn.
            if (i >= members.size()) { context.method_27534(field_22793, class_2561.method_43470("+"), slotX + slotW / 2, slotY + 42, 0xFF52657F); continue; }
            JsonObject member = members.get(i).getAsJsonObject();
            boolean memberReady = member.has("ready") && member.get("ready").getAsBoolean();
            // A 3-pixel stripe on the left edge is green once the member is ready and amber while
            // they are still selecting.
            context.method_25294(slotX, slotY, slotX + 3, slotY + 105, memberReady ? 0xFF4DE58A : 0xFFFFB84A);
            context.method_27534(field_22793, class_2561.method_43470(trim(InstrumentBandManager.string(member, "name"), slotW - 10)), slotX + slotW / 2, slotY + 14, 0xFFFFFFFF);
            context.method_27534(field_22793, class_2561.method_43470(trim(InstrumentBandManager.string(member, "instrument"), slotW - 10)), slotX + slotW / 2, slotY + 38, 0xFF5FDFFF);
            context.method_27534(field_22793, class_2561.method_43470(trim(InstrumentBandManager.string(member, "midi_name"), slotW - 10)), slotX + slotW / 2, slotY + 58, 0xFFB9C4D8);
            context.method_27534(field_22793, class_2561.method_43471(memberReady ? "instrument.velneza.band.locked" : "instrument.velneza.band.selecting"), slotX + slotW / 2, slotY + 82, memberReady ? 0xFF4DE58A : 0xFFFFB84A);
        }
        // The footer shows the local selection, not the name stored on the member, and a dash when
        // nothing is selected.
        Path selected = InstrumentMidiController.selectedFile();
        String midi = selected == null ? "—" : selected.getFileName().toString();
        context.method_27534(field_22793, class_2561.method_43469("instrument.velneza.band.your_track", midi), field_22789 / 2, top + panelH - 79, 0xFFFFFFFF);
        long countdownMs = InstrumentBandManager.countdownRemainingMs();
        // Seconds are rounded up and floored at 1, so 2300 ms shows 3 and 1 ms shows 1; the
        // display never reads 0 while counting down.
        if (countdownMs > 0) context.method_27534(field_22793, class_2561.method_43469("instrument.velneza.band.starting", Math.max(1, (int) Math.ceil(countdownMs / 1000.0))), field_22789 / 2, top + 165, 0xFFFFD866);
        else context.method_27534(field_22793, class_2561.method_43471("instrument.velneza.band.hint"), field_22789 / 2, top + 165, 0xFF93A2B8);
        renderDrawables(context, mouseX, mouseY, delta);
    }

    private void renderDrawables(class_332 context, int mouseX, int mouseY, float delta) {
        // Draws every child element that is drawable, after the panel so the buttons sit on top of
        // it.
        for (class_364 element : method_25396()) if (element instanceof class_4068 drawable) drawable.method_25394(context, mouseX, mouseY, delta);
    }

    private String trim(String value, int maxWidth) {
        // Null or blank values become a dash; the width is floored at 12 so narrow slots still get
        // some text.
        return value == null || value.isBlank() ? "—" : field_22793.method_27523(value, Math.max(12, maxWidth));
    }

    @Override public boolean method_25421() { return false; }
}
