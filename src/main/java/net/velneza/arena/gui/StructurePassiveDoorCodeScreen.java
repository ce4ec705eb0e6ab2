/*
 * Asks for a four-digit door code and sends it, with the structure, context, attempt and link ids,
 * to the passive runtime client, then waits on the returned future. A true success flag applies
 * the door result and closes the prompt. Any other reply shows an error and clears the field. A
 * busy flag blocks resubmission until the reply arrives.
 */
package net.velneza.arena.gui;

import net.velneza.arena.StructurePassiveRuntimeClient;
import net.velneza.client.gui.LeagueUI;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;

/** 4-digit code prompt for passive Structure doors. */
public final class StructurePassiveDoorCodeScreen extends class_437 {
    private final class_437 parent;
    private final String structureId, contextId, attemptId, linkId;
    private class_342 code;
    private String error = "";
    /**
     * Set while a submission is pending and cleared when the reply is handled.
     */
    private boolean busy;

    public StructurePassiveDoorCodeScreen(class_437 parent, String structureId, String contextId,
                                          String attemptId, String linkId) {
        super(class_2561.method_43470("Code de porte Structure"));
        this.parent = parent;
        this.structureId = structureId; this.contextId = contextId;
        this.attemptId = attemptId; this.linkId = linkId;
    }

    @Override protected void method_25426() {
        method_37067();
        code = new class_342(this.field_22793, this.field_22789 / 2 - 75,
                this.field_22790 / 2 - 16, 150, 22, class_2561.method_43470("Code à 4 chiffres"));
        code.method_1880(4);
        // The filter rejects any edit that would leave non-digits or more than four characters,
        // while partial input such as "12" is allowed.
        code.method_1890(value -> value.matches("\\d{0,4}"));
        method_37063(code);
        method_37063(new ArenaModernButton(this.field_22789 / 2 - 75, this.field_22790 / 2 + 18, 70, 20,
                class_2561.method_43470("Annuler"), b -> method_25419(), 2));
        method_37063(new ArenaModernButton(this.field_22789 / 2 + 5, this.field_22790 / 2 + 18, 70, 20,
                class_2561.method_43470("Valider"), b -> submit(), 0));
        // Focuses the code field so that typing goes there at once.
        method_48265(code);
    }

    private void submit() {
        // Ignores presses while a request is pending and until exactly four digits are entered.
        if (busy || code.method_1882().length() != 4) return;
        busy = true;
        StructurePassiveRuntimeClient
                .submitDoorCode(structureId, contextId, attemptId, linkId, code.method_1882())
                .thenAccept(result -> this.field_22787.execute(() -> {
            // This runs inside the client's execute, which puts reply handling on the client
            // thread; clearing busy first allows a retry after a failure.
            busy = false;
            if (result != null && result.has("success") && result.get("success").getAsBoolean()) {
                StructurePassiveRuntimeClient.applyDoorResult(result);
                method_25419(); return;
            }
            // A null reply, or one without an error key, falls back to the generic unavailable
            // key, and the raw key is what gets displayed.
            String key = result != null && result.has("error")
                    ? result.get("error").getAsString() : "structure_runtime_unavailable";
            if (result != null) {
                boolean en = LanguageUtil.isEnglish();
                String field = en ? "failure_text_en" : "failure_text_fr";
                // Non-blank failure text for the current language replaces the error key.
                if (result.has(field) && !result.get(field).getAsString().isBlank())
                    key = result.get(field).getAsString();
            }
            error = key;
            // Empties the field so the next attempt starts fresh.
            code.method_1852("");
        }));
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25420(context, mouseX, mouseY, delta);
        LeagueUI.panel(context, this.field_22789 / 2 - 125,
                this.field_22790 / 2 - 82, 250, 164, 1f);
        context.method_25300(this.field_22793, "§6§lPORTE SÉCURISÉE", this.field_22789 / 2,
                this.field_22790 / 2 - 62, -1);
        context.method_25300(this.field_22793, "§7Saisissez le code du moniteur lié",
                this.field_22789 / 2, this.field_22790 / 2 - 42, -1);
        // Long error text is cut to 224 pixels so it fits inside the 250-pixel panel.
        if (!error.isBlank()) context.method_25300(this.field_22793, "§c" +
                this.field_22793.method_27523(error, 224),
                this.field_22789 / 2, this.field_22790 / 2 + 52, -1);
        super.method_25394(context, mouseX, mouseY, delta);
    }

    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {}

    @Override public void method_25419() {
        if (this.field_22787 != null) this.field_22787.method_1507(this.parent);
    }

    @Override public boolean method_25421() { return false; }
}
