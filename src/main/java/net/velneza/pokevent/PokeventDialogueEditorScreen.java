/*
 * Lets an editor change a merchant NPC's speech bubbles in French and English, plus an optional
 * quest name and coordinates, then posts the result to the backend. The constructor finds the
 * merchant for the NPC and copies its dialogue and quest values into screen-local lists and
 * strings. method_25426 builds one FR/EN field pair per bubble, and the quest fields, from those
 * copies. syncFieldsToList copies typed text back into the copies and has to run before any
 * rebuild or save, or edits are lost. Only three bubbles show at a time, chosen by scrollOffset.
 * Saving signs the JSON, sends it off the client thread, and updates the merchant only on a 200
 * reply.
 */
package net.velneza.pokevent;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.velneza.client.phone.PhoneDataManager;
import net.velneza.config.VelneZaConfig;
import net.velneza.npc.NpcData;
import net.velneza.util.HttpExecutor;
import net.velneza.util.VelneZaHttpRequests;
import net.velneza.util.SharedHttpClient;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_342;
import net.minecraft.class_437;

public class PokeventDialogueEditorScreen extends class_437 {
    private static final HttpClient HTTP_CLIENT = SharedHttpClient.INSTANCE;

    private final NpcData npc;
    private final PokeventState.MerchantData merchant;
    /**
     * French bubble texts; dialogueListEn is kept at the same size, so index i in one list always
     * pairs with index i in the other and with textFields/textFieldsEn.
     */
    private final List<String> dialogueList = new ArrayList<>();
    private final List<String> dialogueListEn = new ArrayList<>();
    /**
     * One field per bubble, rebuilt by method_25426; textFieldsEn mirrors it, and
     * repositionTextFields and syncFieldsToList index both lists with the same i.
     */
    private final List<class_342> textFields = new ArrayList<>();
    private final List<class_342> textFieldsEn = new ArrayList<>();
    /**
     * Index of the first bubble shown; the visible window is scrollOffset to scrollOffset + 2,
     * kept between 0 and max(0, size - 3).
     */
    private int scrollOffset = 0; // 0-indexed list

    private final int boxW = 540;
    private final int boxH = 285;
    private int boxX, boxY;
    private String statusMsg = null;
    /**
     * Wall-clock millisecond deadline after which the render pass stops drawing statusMsg.
     */
    private long statusMsgExpires = 0;
    private boolean givesQuest = false;
    /**
     * Quest values are held as strings so the edit fields can hold partial or non-numeric input;
     * they are parsed only when saving.
     */
    private String currentQuestName = "";
    private String currentQuestNameEn = "";
    private String currentQuestX = "0";
    private String currentQuestY = "0";
    private String currentQuestZ = "0";
    private class_342 questNameField;
    private class_342 questNameEnField;
    private class_342 questXField;
    private class_342 questYField;
    private class_342 questZField;

    public PokeventDialogueEditorScreen(NpcData npc) {
        super(class_2561.method_43470("Configuration Dialogue Pokévent"));
        this.npc = npc;

        // Find merchant data
        PokeventState.MerchantData matchingMerchant = null;
        // Both ids lose a leading "merchant_" and are compared ignoring case, so an NPC id
        // "merchant_Bob" matches a merchant id "bob".
        String cleanNpcId = npc.id.startsWith("merchant_") ? npc.id.substring("merchant_".length()) : npc.id;
        for (PokeventState.MerchantData m : PokeventState.merchants) {
            if (m.id == null) continue;
            String cleanMId = m.id.startsWith("merchant_") ? m.id.substring("merchant_".length()) : m.id;
            if (cleanMId.equalsIgnoreCase(cleanNpcId)) {
                matchingMerchant = m;
                break;
            }
        }

        // The fallback object is only held by this screen; the shown code never adds it to
        // PokeventState.merchants, but a save still posts its id.
        if (matchingMerchant == null) {
            // Fallback: Create a temporary representation if not found
            matchingMerchant = new PokeventState.MerchantData(
                cleanNpcId,
                npc.displayName != null ? npc.displayName : npc.name,
                npc.x, npc.y, npc.z,
                "",
                npc.interactionType, npc.interactionTarget,
                "Commun",
                300, 10, null
            );
        }
        this.merchant = matchingMerchant;
        this.dialogueList.addAll(merchant.getDialogueList());
        List<String> rawEn = merchant.getDialogueListEn();
        // Pads or trims the English list to the French size: 3 French and 1 English entry give
        // English entries [e0, "", ""], and English entries beyond the French count are dropped.
        for (int i = 0; i < dialogueList.size(); i++) {
            if (i < rawEn.size()) dialogueListEn.add(rawEn.get(i));
            else dialogueListEn.add("");
        }
        this.givesQuest = merchant.givesQuest;
        this.currentQuestName = merchant.questName != null ? merchant.questName : "";
        this.currentQuestNameEn = merchant.questNameEn != null ? merchant.questNameEn : "";
        // The (int) cast truncates toward zero for display, so 12.7 shows as "12" and -3.9 as
        // "-3".
        this.currentQuestX = String.valueOf((int)merchant.questX);
        this.currentQuestY = String.valueOf((int)merchant.questY);
        this.currentQuestZ = String.valueOf((int)merchant.questZ);
    }

    @Override
    protected void method_25426() {
        // Centers the fixed 540x285 panel; a width of 854 gives boxX = (854 - 540) / 2 = 157.
        this.boxX = (this.field_22789 - this.boxW) / 2;
        this.boxY = (this.field_22790 - this.boxH) / 2;

        this.method_37067(); // clear components first

        // Clear text fields collection
        this.textFields.clear();
        // Both lists are emptied so that after the rebuild they hold exactly one entry per bubble,
        // matching the index i of dialogueList.
        this.textFieldsEn.clear();

        // Creates each field at 0,0; repositionTextFields below gives the real positions once
        // every field exists.
        for (int i = 0; i < dialogueList.size(); i++) {
            String val = dialogueList.get(i);
            class_342 field = new class_342(this.field_22793, 0, 0, 225, 14, class_2561.method_43470("Texte bulle FR " + (i + 1)));
            field.method_1880(256);
            field.method_1852(val);
            this.textFields.add(field);
            this.method_25429(field);

            String valEn = i < dialogueListEn.size() ? dialogueListEn.get(i) : "";
            class_342 fieldEn = new class_342(this.field_22793, 0, 0, 225, 14, class_2561.method_43470("Texte bulle EN " + (i + 1)));
            fieldEn.method_1880(256);
            fieldEn.method_1852(valEn);
            this.textFieldsEn.add(fieldEn);
            this.method_25429(fieldEn);
        }

        // Add interactive quest inputs at the bottom
        this.repositionTextFields();
        // The quest fields share row boxY + 184 with the Yes/No toggle drawn at boxX + 60; their
        // visibility is set every frame from givesQuest in the render method.
        this.questNameField = new class_342(this.field_22793, this.boxX + 95, this.boxY + 184, 110, 14, class_2561.method_43470("Nom FR"));
        this.questNameField.method_1880(32);
        this.questNameField.method_1852(this.currentQuestName);
        this.method_25429(this.questNameField);

        this.questNameEnField = new class_342(this.field_22793, this.boxX + 215, this.boxY + 184, 110, 14, class_2561.method_43470("Nom EN"));
        this.questNameEnField.method_1880(32);
        this.questNameEnField.method_1852(this.currentQuestNameEn);
        this.method_25429(this.questNameEnField);

        this.questXField = new class_342(this.field_22793, this.boxX + 345, this.boxY + 184, 38, 14, class_2561.method_43470("X"));
        this.questXField.method_1852(this.currentQuestX);
        this.method_25429(this.questXField);

        this.questYField = new class_342(this.field_22793, this.boxX + 395, this.boxY + 184, 38, 14, class_2561.method_43470("Y"));
        this.questYField.method_1852(this.currentQuestY);
        this.method_25429(this.questYField);

        this.questZField = new class_342(this.field_22793, this.boxX + 445, this.boxY + 184, 38, 14, class_2561.method_43470("Z"));
        this.questZField.method_1852(this.currentQuestZ);
        this.method_25429(this.questZField);
    }

    @Override
    public void method_25410(class_310 client, int width, int height) {
        // Typed text is kept in the lists before the fields are recreated.
        syncFieldsToList();
        super.method_25410(client, width, height);
    }

    /**
     * Lays out the three visible card rows at boxY + 35, + 83 and + 131 (48 pixels apart), with
     * each field pair 12 pixels below its card top. With 5 bubbles and scrollOffset 2, bubbles 3
     * to 5 show. The other fields are hidden and moved to -1000, off the panel. The method relies
     * on textFields and textFieldsEn having equal sizes.
     */
    private void repositionTextFields() {
        int cardY = boxY + 35;
        for (int i = 0; i < textFields.size(); i++) {
            class_342 field = textFields.get(i);
            class_342 fieldEn = textFieldsEn.get(i);
            // The range check must match the card loops in the click and render methods, which use
            // the same scrollOffset + 3 bound.
            if (i >= scrollOffset && i < scrollOffset + 3) {
                // Visible in list
                field.method_46421(boxX + 20);
                field.method_46419(cardY + 12);
                field.method_1862(true);
                fieldEn.method_46421(boxX + 265);
                fieldEn.method_46419(cardY + 12);
                fieldEn.method_1862(true);
                cardY += 48;
            } else {
                // Hidden outside the active scroll window
                field.method_1862(false);
                field.method_46421(-1000);
                field.method_46419(-1000);
                fieldEn.method_1862(false);
                fieldEn.method_46421(-1000);
                fieldEn.method_46419(-1000);
            }
        }
    }

    /**
     * Writes the text of each field back to the list entry with the same index. This assumes the
     * lists have at least as many entries as there are fields, which holds while both are built
     * from dialogueList. The null check covers calls made before the quest fields exist.
     */
    private void syncFieldsToList() {
        for (int i = 0; i < textFields.size(); i++) {
            dialogueList.set(i, textFields.get(i).method_1882());
            dialogueListEn.set(i, textFieldsEn.get(i).method_1882());
        }
        if (this.questNameField != null) {
            this.currentQuestName = this.questNameField.method_1882();
            this.currentQuestNameEn = this.questNameEnField.method_1882();
            this.currentQuestX = this.questXField.method_1882();
            this.currentQuestY = this.questYField.method_1882();
            this.currentQuestZ = this.questZField.method_1882();
        }
    }

    private void addBubble() {
        // Syncs before appending so text typed into existing fields survives the layout rebuild.
        syncFieldsToList();
        dialogueList.add("§fNouveau dialogue...");
        dialogueListEn.add("§fNew dialogue...");
        this.method_25423(class_310.method_1551(), this.field_22789, this.field_22790); // rebuild layout
        // scroll to the end
        this.scrollOffset = Math.max(0, dialogueList.size() - 3);
        this.repositionTextFields();
        playClickSound();
    }

    private void deleteBubble(int index) {
        // At least one bubble always remains; a click on the only card's delete button does
        // nothing, not even a sound.
        if (dialogueList.size() <= 1) return; // Prevent deleting the last bubble
        syncFieldsToList();
        dialogueList.remove(index);
        dialogueListEn.remove(index);
        this.method_25423(class_310.method_1551(), this.field_22789, this.field_22790);
        // Clamps the offset to the shorter list: with 4 bubbles at offset 1, deleting one leaves
        // 3, and min(1, 0) gives offset 0.
        this.scrollOffset = Math.max(0, Math.min(scrollOffset, dialogueList.size() - 3));
        this.repositionTextFields();
        playClickSound();
    }

    private void saveDialogue() {
        // Builds the saved JSON from the synced lists and quest strings, so the payload holds what
        // is on screen at the moment of clicking.
        syncFieldsToList();

        // Construct dialogue JSON string
        JsonObject obj = new JsonObject();
        JsonArray arr = new JsonArray();
        for (String s : dialogueList) arr.add(s);
        obj.add("dialogues", arr);
        JsonArray arrEn = new JsonArray();
        for (String s : dialogueListEn) arrEn.add(s);
        obj.add("dialoguesEn", arrEn);
        obj.addProperty("givesQuest", givesQuest);
        obj.addProperty("questName", currentQuestName.trim());
        obj.addProperty("questNameEn", currentQuestNameEn.trim());
        double qX = 0.0, qY = 0.0, qZ = 0.0;
        // A coordinate that fails to parse, such as "12a" or an empty field, is sent as 0.0 rather
        // than stopping the save.
        try { qX = Double.parseDouble(currentQuestX.trim()); } catch (Exception ignored) {}
        try { qY = Double.parseDouble(currentQuestY.trim()); } catch (Exception ignored) {}
        try { qZ = Double.parseDouble(currentQuestZ.trim()); } catch (Exception ignored) {}
        obj.addProperty("questX", qX);
        obj.addProperty("questY", qY);
        obj.addProperty("questZ", qZ);
        String dialogueJsonStr = obj.toString();

        class_310 mc = class_310.method_1551();
        // Without a player object there is no uuid to send, so the save stops here with no message
        // shown.
        if (mc.field_1724 == null) return;
        // The player's uuid is sent with hyphens removed and in lower case, and the same form is
        // used in the signed data and in the request body.
        String uuid = mc.field_1724.method_5845().replace("-", "").toLowerCase();

        // Compute HMAC signature
        JsonObject checkData = new JsonObject();
        checkData.addProperty("uuid", uuid);
        checkData.addProperty("id", merchant.id);
        checkData.addProperty("dialogue_json", dialogueJsonStr);

        String secret = PhoneDataManager.getState().securitySecret;
        if (secret == null || secret.isEmpty() || "security-secret".equals(secret)) {
            secret = "YOUR_POKEVENT_SECRET";
        }
        String signature = PokeventCrypto.calculateHMAC(checkData, secret);

        JsonObject requestPayload = new JsonObject();
        requestPayload.addProperty("uuid", uuid);
        requestPayload.addProperty("signature", signature);
        requestPayload.addProperty("id", merchant.id);
        requestPayload.addProperty("dialogue_json", dialogueJsonStr);

        String baseUrl = VelneZaConfig.get().backendUrl;
        if (baseUrl == null || baseUrl.isEmpty()) {
            baseUrl = "https://api.backend.example";
        }
        // Removes one trailing slash so that joining with the "/api/..." path does not produce a
        // double slash.
        if (baseUrl.endsWith("/")) {
            baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        }
        String finalUrl = baseUrl + "/api/pokevent/admin/merchant/update-dialogue";

        class_310 mcThread = class_310.method_1551();
        // The HTTP call runs on HttpExecutor, not the client thread; every result is handed back
        // through mcThread.execute before it touches the merchant or the screen.
        CompletableFuture.runAsync(() -> {
            try {
                HttpRequest request = VelneZaHttpRequests.newBuilder()
                        .uri(URI.create(finalUrl))
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(requestPayload.toString()))
                        .build();

                HttpResponse<String> response = HTTP_CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
                if (response.statusCode() == 200) {
                    mcThread.execute(() -> {
                        // The shared merchant object is updated only after the backend returns
                        // 200, so a failed save leaves the merchant's current values unchanged.
                        merchant.dialogueJson = dialogueJsonStr;
                        merchant.givesQuest = givesQuest;
                        merchant.questName = currentQuestName;
                        merchant.questNameEn = currentQuestNameEn;
                        // Here a coordinate that does not parse keeps the merchant's previous
                        // value, while the payload above sent 0.0 for it.
                        try { merchant.questX = Double.parseDouble(currentQuestX.trim()); } catch (Exception ignored) {}
                        try { merchant.questY = Double.parseDouble(currentQuestY.trim()); } catch (Exception ignored) {}
                        try { merchant.questZ = Double.parseDouble(currentQuestZ.trim()); } catch (Exception ignored) {}
                        playClickSound();
                        this.method_25419(); // Close screen
                    });
                } else {
                    // If the error body is not a JSON object, parsing throws, and the outer catch
                    // reports it as a network error with the parser's message.
                    JsonObject err = JsonParser.parseString(response.body()).getAsJsonObject();
                    // A JSON error body without an "error" field falls back to the numeric status
                    // code, for example "Erreur: 403".
                    String errMsg = err.has("error") ? err.get("error").getAsString() : String.valueOf(response.statusCode());
                    mcThread.execute(() -> showStatus("§cErreur: " + errMsg));
                }
            } catch (Exception e) {
                String errMsg = e.getMessage();
                mcThread.execute(() -> showStatus("§cErreur Réseau: " + errMsg));
            }
        }, HttpExecutor.INSTANCE);
    }

    private void showStatus(String msg) {
        this.statusMsg = msg;
        // The message stays for 4000 ms; a newer call replaces both the text and the deadline.
        this.statusMsgExpires = System.currentTimeMillis() + 4000;
    }

    private void playClickSound() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 != null) {
            mc.field_1724.method_5783(class_3417.field_15015.comp_349(), 0.6f, 1.2f);
        }
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Only button 0 is handled here. Each hit area repeats the rectangle the render method
        // draws, so moving a button means editing both places. The checks run in this order:
        // delete buttons, quest toggle, Add, Cancel, Save. Anything else goes to the superclass.
        if (button == 0) {
            int cardY = boxY + 35;
            // Check trash delete buttons
            for (int i = scrollOffset; i < Math.min(dialogueList.size(), scrollOffset + 3); i++) {
                int btnX = boxX + 505;
                int btnY = cardY + 12;
                if (mouseX >= btnX && mouseX <= btnX + 14 && mouseY >= btnY && mouseY <= btnY + 14) {
                    // The loop index is the absolute list index, so the bubble removed is the one
                    // under the cursor, whatever the scroll position.
                    deleteBubble(i);
                    return true;
                }
                cardY += 48;
            }

            // Check Quest toggle
            int chkX = boxX + 60;
            int chkY = boxY + 184;
            if (mouseX >= chkX && mouseX <= chkX + 25 && mouseY >= chkY && mouseY <= chkY + 14) {
                // Toggling only flips the flag; the quest fields show or hide on the next frame,
                // with no rebuild needed.
                givesQuest = !givesQuest;
                playClickSound();
                return true;
            }

            // Check Add button
            int addX = boxX + 20;
            int addY = boxY + 250;
            if (mouseX >= addX && mouseX <= addX + 120 && mouseY >= addY && mouseY <= addY + 18) {
                addBubble();
                return true;
            }

            // Check Cancel button
            int cancelX = boxX + 210;
            int cancelY = boxY + 250;
            if (mouseX >= cancelX && mouseX <= cancelX + 120 && mouseY >= cancelY && mouseY <= cancelY + 18) {
                playClickSound();
                this.method_25419(); // Close without saving
                return true;
            }

            // Check Save button
            int saveX = boxX + 400;
            int saveY = boxY + 250;
            if (mouseX >= saveX && mouseX <= saveX + 120 && mouseY >= saveY && mouseY <= saveY + 18) {
                saveDialogue();
                return true;
            }
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Positive wheel input scrolls up one bubble and negative input scrolls down one. With 3
        // or fewer bubbles the upper limit max(0, size - 3) is 0, so the list never moves.
        if (verticalAmount > 0) {
            scrollOffset = Math.max(0, scrollOffset - 1);
        } else if (verticalAmount < 0) {
            scrollOffset = Math.min(Math.max(0, dialogueList.size() - 3), scrollOffset + 1);
        }
        this.repositionTextFields();
        // Returns true for any wheel event, so scrolling never reaches the superclass.
        return true;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Key presses go first to a focused dialogue field that is also visible, so hidden
        // off-screen fields never take input.
        for (class_342 field : textFields) {
            if (field.method_1885() && field.method_25370()) {
                if (field.method_25404(keyCode, scanCode, modifiers)) return true;
            }
        }
        for (class_342 fieldEn : textFieldsEn) {
            if (fieldEn.method_1885() && fieldEn.method_25370()) {
                if (fieldEn.method_25404(keyCode, scanCode, modifiers)) return true;
            }
        }
        // Quest fields get keys only while givesQuest is true, matching the frames in which they
        // are shown.
        if (givesQuest) {
            if (questNameField.method_25370()) {
                if (questNameField.method_25404(keyCode, scanCode, modifiers)) return true;
            }
            if (questNameEnField.method_25370()) {
                if (questNameEnField.method_25404(keyCode, scanCode, modifiers)) return true;
            }
            if (questXField.method_25370()) {
                if (questXField.method_25404(keyCode, scanCode, modifiers)) return true;
            }
            if (questYField.method_25370()) {
                if (questYField.method_25404(keyCode, scanCode, modifiers)) return true;
            }
            if (questZField.method_25370()) {
                if (questZField.method_25404(keyCode, scanCode, modifiers)) return true;
            }
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        // Typed characters follow the same routing as key presses: visible focused dialogue fields
        // first, then the quest fields only while a quest is enabled.
        for (class_342 field : textFields) {
            if (field.method_1885() && field.method_25370()) {
                if (field.method_25400(chr, modifiers)) return true;
            }
        }
        for (class_342 fieldEn : textFieldsEn) {
            if (fieldEn.method_1885() && fieldEn.method_25370()) {
                if (fieldEn.method_25400(chr, modifiers)) return true;
            }
        }
        if (givesQuest) {
            if (questNameField.method_25370()) {
                if (questNameField.method_25400(chr, modifiers)) return true;
            }
            if (questNameEnField.method_25370()) {
                if (questNameEnField.method_25400(chr, modifiers)) return true;
            }
            if (questXField.method_25370()) {
                if (questXField.method_25400(chr, modifiers)) return true;
            }
            if (questYField.method_25370()) {
                if (questYField.method_25400(chr, modifiers)) return true;
            }
            if (questZField.method_25370()) {
                if (questZField.method_25400(chr, modifiers)) return true;
            }
        }
        return super.method_25400(chr, modifiers);
    }

    @Override
    public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {}

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        // Quest field visibility follows givesQuest on every frame; this is the only place it is
        // set after the fields are created.
        this.questNameField.method_1862(givesQuest);
        this.questNameEnField.method_1862(givesQuest);
        this.questXField.method_1862(givesQuest);
        this.questYField.method_1862(givesQuest);
        this.questZField.method_1862(givesQuest);

        // 1. Draw panel background
        context.method_25294(boxX, boxY, boxX + boxW, boxY + boxH, 0xEE0D0D13);
        context.method_49601(boxX, boxY, boxW, boxH, 0xFF3B82F6);

        // 2. Draw Title
        String title = "§6§lConfiguration Dialogue";
        context.method_51439(this.field_22793, class_2561.method_43470(title), boxX + 15, boxY + 12, 0xFFFFFFFF, true);

        String subtitle = "§7NPC: §f" + merchant.name;
        context.method_51439(this.field_22793, class_2561.method_43470(subtitle), boxX + 380, boxY + 12, 0xFFFFFFFF, true);

        // 3. Draw Scrollable list of dialogue cards
        int cardY = boxY + 35;
        // Draws only the three cards of the current window; the fields are drawn here explicitly,
        // in card order, after each card's background and label.
        for (int i = scrollOffset; i < Math.min(dialogueList.size(), scrollOffset + 3); i++) {
            int cardX = boxX + 15;
            // Card background
            context.method_25294(cardX, cardY, boxX + boxW - 15, cardY + 42, 0x551E293B);
            context.method_49601(cardX, cardY, boxW - 30, 42, 0x55475569);

            // Header & index
            String label = "§bBulle #" + (i + 1) + " (FR / EN)";
            context.method_51439(this.field_22793, class_2561.method_43470(label), boxX + 22, cardY + 2, 0xFFFFFFFF, true);

            // Render text boxes
            class_342 field = textFields.get(i);
            field.method_25394(context, mouseX, mouseY, delta);

            class_342 fieldEn = textFieldsEn.get(i);
            fieldEn.method_25394(context, mouseX, mouseY, delta);

            // Draw trash red delete button
            int btnX = boxX + 505;
            int btnY = cardY + 12;
            boolean isHovered = mouseX >= btnX && mouseX <= btnX + 14 && mouseY >= btnY && mouseY <= btnY + 14;
            context.method_25294(btnX, btnY, btnX + 14, btnY + 14, isHovered ? 0xFFFF453A : 0xAAFF453A);
            context.method_51439(this.field_22793, class_2561.method_43470("X"), btnX + 4, btnY + 3, 0xFFFFFFFF, false);

            cardY += 48;
        }

        // The scroll hint appears only when more bubbles exist than fit in the three visible
        // cards.
        if (dialogueList.size() > 3) {
            String scrollInfo = "§7Scroll pour défiler (Total: " + dialogueList.size() + ")";
            int infoW = this.field_22793.method_1727(scrollInfo);
            context.method_51439(this.field_22793, class_2561.method_43470(scrollInfo), boxX + boxW - infoW - 15, boxY + 235, 0xFFFFFFFF, true);
        }

        // 4. Draw Quest checkbox & grid
        context.method_51439(this.field_22793, class_2561.method_43470("Quête ?"), boxX + 15, boxY + 187, 0xFFFFFFFF, true);
        int chkX = boxX + 60;
        int chkY = boxY + 184;
        boolean chkHovered = mouseX >= chkX && mouseX <= chkX + 25 && mouseY >= chkY && mouseY <= chkY + 14;
        context.method_25294(chkX, chkY, chkX + 25, chkY + 14, chkHovered ? 0xAA4B5563 : 0x554B5563);
        context.method_49601(chkX, chkY, 25, 14, 0xFF9CA3AF);
        String chkText = givesQuest ? "§aOui" : "§cNon";
        context.method_51439(this.field_22793, class_2561.method_43470(chkText), chkX + 4, chkY + 3, 0xFFFFFFFF, false);

        // Labels sit 11 pixels above the quest fields at boxY + 184, with the same x offsets used
        // when the fields are created.
        if (givesQuest) {
            context.method_51439(this.field_22793, class_2561.method_43470("Nom (FR)"), boxX + 95, boxY + 173, 0xFF9CA3AF, false);
            context.method_51439(this.field_22793, class_2561.method_43470("Nom (EN)"), boxX + 215, boxY + 173, 0xFF9CA3AF, false);
            context.method_51439(this.field_22793, class_2561.method_43470("X"), boxX + 345, boxY + 173, 0xFF9CA3AF, false);
            context.method_51439(this.field_22793, class_2561.method_43470("Y"), boxX + 395, boxY + 173, 0xFF9CA3AF, false);
            context.method_51439(this.field_22793, class_2561.method_43470("Z"), boxX + 445, boxY + 173, 0xFF9CA3AF, false);
            this.questNameField.method_25394(context, mouseX, mouseY, delta);
            this.questNameEnField.method_25394(context, mouseX, mouseY, delta);
            this.questXField.method_25394(context, mouseX, mouseY, delta);
            this.questYField.method_25394(context, mouseX, mouseY, delta);
            this.questZField.method_25394(context, mouseX, mouseY, delta);
        }

        // 5. Draw bottom actions
        // Add button
        int addX = boxX + 20;
        int addY = boxY + 250;
        boolean addHovered = mouseX >= addX && mouseX <= addX + 120 && mouseY >= addY && mouseY <= addY + 18;
        context.method_25294(addX, addY, addX + 120, addY + 18, addHovered ? 0xFF10B981 : 0xAA10B981);
        context.method_49601(addX, addY, 120, 18, 0xFF059669);
        context.method_51439(this.field_22793, class_2561.method_43470("§a+ Ajouter"), addX + 28, addY + 5, 0xFFFFFFFF, true);

        // Cancel button
        int cancelX = boxX + 210;
        int cancelY = boxY + 250;
        boolean cancelHovered = mouseX >= cancelX && mouseX <= cancelX + 120 && mouseY >= cancelY && mouseY <= cancelY + 18;
        context.method_25294(cancelX, cancelY, cancelX + 120, cancelY + 18, cancelHovered ? 0xAA6B7280 : 0x556B7280);
        context.method_49601(cancelX, cancelY, 120, 18, 0xFF4B5563);
        context.method_51439(this.field_22793, class_2561.method_43470("§7Annuler"), cancelX + 36, cancelY + 5, 0xFFFFFFFF, true);

        // Save button
        int saveX = boxX + 400;
        int saveY = boxY + 250;
        boolean saveHovered = mouseX >= saveX && mouseX <= saveX + 120 && mouseY >= saveY && mouseY <= saveY + 18;
        context.method_25294(saveX, saveY, saveX + 120, saveY + 18, saveHovered ? 0xFF3B82F6 : 0xAA3B82F6);
        context.method_49601(saveX, saveY, 120, 18, 0xFF2563EB);
        context.method_51439(this.field_22793, class_2561.method_43470("§bEnregistrer"), saveX + 28, saveY + 5, 0xFFFFFFFF, true);

        // Show status / error messages
        if (statusMsg != null && System.currentTimeMillis() < statusMsgExpires) {
            context.method_51439(this.field_22793, class_2561.method_43470(statusMsg), boxX + 15, boxY + 235, 0xFFFF453A, true);
        }
    }
}
