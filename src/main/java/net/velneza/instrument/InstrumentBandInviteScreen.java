/*
 * Prompt showing who sent a band invite, with accept and decline buttons that pass the answer to
 * InstrumentBandManager.answer and then close the screen. The invite id is kept only to send back
 * with that answer, and method_25393 closes the prompt once expiresAt has passed.
 */
package net.velneza.instrument;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_364;
import net.minecraft.class_4068;
import net.minecraft.class_4185;
import net.minecraft.class_437;

final class InstrumentBandInviteScreen extends class_437 {
    private final String inviteId;
    private final String fromName;
    /**
     * Wall-clock milliseconds compared with System.currentTimeMillis; zero or a negative value
     * turns auto-close off.
     */
    private final long expiresAt;

    InstrumentBandInviteScreen(String inviteId, String fromName, long expiresAt) {
        super(class_2561.method_43471("instrument.velneza.band.invite_title"));
        this.inviteId = inviteId;
        this.fromName = fromName;
        this.expiresAt = expiresAt;
    }

    @Override
    protected void method_25426() {
        // The buttons sit 28 below the vertical centre, inside the panel drawn in method_25394,
        // which spans from 58 above the centre to 54 below it.
        int y = this.field_22790 / 2 + 28;
        // Accept is 100 wide and ends 4 left of centre, while decline starts 4 right of it,
        // leaving an 8-unit gap.
        this.method_37063(class_4185.method_46430(class_2561.method_43471("instrument.velneza.band.accept"), button -> {
            InstrumentBandManager.answer(this.inviteId, true);
            this.method_25419();
        }).method_46434(this.field_22789 / 2 - 104, y, 100, 20).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43471("instrument.velneza.band.decline"), button -> {
            InstrumentBandManager.answer(this.inviteId, false);
            this.method_25419();
        }).method_46434(this.field_22789 / 2 + 4, y, 100, 20).method_46431());
    }

    @Override
    public void method_25393() {
        if (this.expiresAt > 0L && System.currentTimeMillis() >= this.expiresAt) {
            this.method_25419();
        }
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        this.method_25420(context, mouseX, mouseY, delta);
        // The 270 by 112 panel is centred horizontally by subtracting half its width.
        int x = this.field_22789 / 2 - 135;
        int y = this.field_22790 / 2 - 58;
        context.method_25294(x, y, x + 270, y + 112, 0xEE0C1424);
        context.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, y + 16, 0xFF62E8FF);
        context.method_27534(
            this.field_22793,
            class_2561.method_43469("instrument.velneza.band.invited_by", new Object[]{this.fromName}),
            this.field_22789 / 2,
            y + 42,
            0xFFFFFFFF
        );
        // Children are drawn after the panel so the buttons land on top of it, and only children
        // that are class_4068 get drawn.
        for (class_364 element : this.method_25396()) {
            if (element instanceof class_4068 drawable) {
                drawable.method_25394(context, mouseX, mouseY, delta);
            }
        }
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
