/*
 * Collects a fixed-length numeric code from on-screen buttons or digit keys and submits it. In
 * Pokévent mode, submit signs uuid, poi_name and code and sends a POKEVENT_OPEN_VAULT packet over
 * the WebSocket; the screen stays open with a status line. In arena mode, submit compares the
 * input locally with expectedCode. On a match it calls ArenaManager.onWorldObjectInteract with
 * worldObjectId and closes. input and status are the only mutable state, shared by the button
 * handlers, key handling, submit and drawing.
 */
package net.velneza.pokevent;

import com.google.gson.JsonObject;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.velneza.client.phone.PhoneDataManager;
import net.velneza.util.LanguageUtil;

/**
 * Four-digit keypad of a vault. A Pokévent vault sends the typed code to the server, which opens
 * it; an arena vault or keypad checks the expected code and reports the world object to the arena.
 */
public class PokeventVaultKeypadScreen extends class_437 {
    private final String poiName;
    private final String rarity;
    private final boolean arenaMode;
    private final String worldObjectId;
    private final String expectedCode;
    /** Four digits, or the length of the arena's expected code. */
    private final int codeLength;
    private String input = "";
    private String status = "";

    public PokeventVaultKeypadScreen(String poiName, String rarity) {
        // The short constructor is Pokévent mode, with no world object and no expected code, so
        // codeLength is 4.
        this(poiName, rarity, false, null, null);
    }

    public PokeventVaultKeypadScreen(String title, String rarity, boolean arenaMode, String worldObjectId, String expectedCode) {
        super(class_2561.method_43470(title));
        this.poiName = title;
        this.rarity = rarity;
        this.arenaMode = arenaMode;
        this.worldObjectId = worldObjectId;
        this.expectedCode = expectedCode;
        // In arena mode a non-empty expected code sets the length, e.g. "735912" gives 6. In arena
        // mode without one, the length falls back to 4 and every submit reports a wrong code,
        // since no input equals null.
        this.codeLength = arenaMode && expectedCode != null && !expectedCode.isEmpty() ? expectedCode.length() : 4;
    }

    @Override
    protected void method_25426() {
        int cx = this.field_22789 / 2;
        int top = this.field_22790 / 2 - 40;
        for (int digit = 0; digit <= 9; digit++) {
            // Lays the digits out as a 3-wide grid: 1–9 fill slots 0–8 and 0 takes slot 10, the
            // middle of the fourth row. For example, digit 5 goes to slot 4, which is column 1,
            // row 1.
            int slot = digit == 0 ? 10 : digit - 1;
            // Columns are 26 apart and each button is 22 wide, leaving a 4-pixel gap.
            int x = cx - 37 + (slot % 3) * 26;
            int y = top + (slot / 3) * 22;
            String d = String.valueOf(digit);
            this.method_37063(class_4185.method_46430(class_2561.method_43470(d), b -> press(d)).method_46434(x, y, 22, 18).method_46431());
        }
        boolean en = LanguageUtil.isEnglish();
        // C clears both input and status. It sits in the fourth row's left column (top + 66 = 3 ×
        // 22), beside 0, with OK in the right column.
        this.method_37063(class_4185.method_46430(class_2561.method_43470("C"), b -> { input = ""; status = ""; })
                .method_46434(cx - 37, top + 66, 22, 18).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470("OK"), b -> submit())
                .method_46434(cx + 15, top + 66, 22, 18).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470(en ? "Close" : "Fermer"), b -> method_25419())
                .method_46434(cx - 37, top + 92, 74, 18).method_46431());
    }

    private void press(String digit) {
        // Digits beyond codeLength are dropped, but the click still sounds.
        if (input.length() < codeLength) input += digit;
        click(1.2f);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Codes 48–57 and 320–329 are two runs, each mapped to digits 0–9 by subtraction, e.g. 55
        // gives 7 and 322 gives 2.
        if (keyCode >= 48 && keyCode <= 57) { press(String.valueOf(keyCode - 48)); return true; }
        if (keyCode >= 320 && keyCode <= 329) { press(String.valueOf(keyCode - 320)); return true; }
        // Either of these codes removes the last digit. On empty input they fall through to super,
        // like any other unhandled key.
        if ((keyCode == 259 || keyCode == 261) && !input.isEmpty()) { input = input.substring(0, input.length() - 1); return true; }
        if (keyCode == 257 || keyCode == 335) { submit(); return true; }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    private void submit() {
        boolean en = LanguageUtil.isEnglish();
        // A short code reaches neither the server nor the arena check, e.g. "12" with codeLength 4
        // shows "Enter 4 digits.".
        if (input.length() < codeLength) {
            status = en ? "§cEnter " + codeLength + " digits." : "§cEntrez " + codeLength + " chiffres.";
            return;
        }
        class_310 mc = class_310.method_1551();
        if (arenaMode) {
            // This is an exact string comparison, so leading zeros count and "0123" must be typed
            // in full.
            if (input.equals(expectedCode)) {
                net.velneza.arena.ArenaManager.onWorldObjectInteract(worldObjectId);
                if (mc.field_1724 != null) mc.field_1724.method_5783(class_3417.field_14709, 1.0f, 1.2f);
                method_25419();
            } else {
                status = en ? "§cWrong code." : "§cCode incorrect.";
                // A wrong code clears the input so the next try starts empty, and the screen stays
                // open.
                input = "";
                if (mc.field_1724 != null) mc.field_1724.method_5783(class_3417.field_15008, 1.0f, 1.0f);
            }
            return;
        }
        // Without field_1724 nothing is sent and the status stays as it was.
        if (mc.field_1724 == null) return;
        String uuid = mc.field_1724.method_5845().replace("-", "").toLowerCase();
        JsonObject signed = new JsonObject();
        signed.addProperty("uuid", uuid);
        signed.addProperty("poi_name", poiName);
        // The signed object holds uuid, poi_name and code in that order. The packet repeats
        // poi_name and code but not uuid.
        signed.addProperty("code", input);
        String secret = PhoneDataManager.getState().securitySecret;
        if (secret == null || secret.isEmpty() || "security-secret".equals(secret)) {
            secret = "POKEVENT_HMAC_SECRET_PLACEHOLDER";
        }
        JsonObject packet = new JsonObject();
        packet.addProperty("type", "POKEVENT_OPEN_VAULT");
        packet.addProperty("poi_name", poiName);
        packet.addProperty("code", input);
        packet.addProperty("signature", PokeventCrypto.calculateHMAC(signed, secret));
        PokeventWebSocketClient.sendText(packet.toString());
        // The server's answer isn't awaited here. The status only confirms the send, and input is
        // cleared for another try.
        status = en ? "§eCode sent…" : "§eCode envoyé…";
        input = "";
    }

    private void click(float pitch) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 != null) mc.field_1724.method_5783(class_3417.field_15015.comp_349(), 0.5f, pitch);
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        super.method_25394(ctx, mouseX, mouseY, delta);
        int cx = this.field_22789 / 2;
        int top = this.field_22790 / 2 - 40;
        ctx.method_25300(this.field_22793, "§6" + poiName + " §7(" + rarity + ")", cx, top - 40, 0xFFFFFFFF);
        StringBuilder shown = new StringBuilder();
        // Each position shows a typed digit or an underscore. For example, codeLength 4 with input
        // "73" gives "7 3 _ _" once the trailing space is trimmed.
        for (int i = 0; i < codeLength; i++) shown.append(i < input.length() ? input.charAt(i) : '_').append(' ');
        ctx.method_25300(this.field_22793, "§f" + shown.toString().trim(), cx, top - 24, 0xFFFFFFFF);
        if (!status.isEmpty()) ctx.method_25300(this.field_22793, status, cx, top + 116, 0xFFFFFFFF);
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
