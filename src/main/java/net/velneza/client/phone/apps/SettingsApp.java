/*
 * Draws a four-tab phone settings page inside a clipped, smoothly scrolling list, with a tab rail
 * at the bottom, and writes edits to the shared PhoneState from PhoneDataManager. Input is
 * immediate-mode: render runs every frame with the mouse position and a clicked flag. Each row
 * renderer draws itself, tests its own hit box, acts on a click and returns the y where the next
 * row starts. Toggles reach handleSettingsToggle by string key, sliders use setter lambdas, and
 * most edits end in PhoneDataManager.saveAsync. Ringtone settings, the phone number and the
 * blocked list come from PhoneSocialClient callbacks, and keyPressed drives the two-stage PIN
 * editor that the General tab opens.
 */
package net.velneza.client.phone.apps;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import net.velneza.client.phone.PhoneDataManager;
import net.velneza.client.phone.PhoneNumberFormatter;
import net.velneza.client.phone.PhoneSecurity;
import net.velneza.client.phone.PhoneState;
import net.velneza.client.phone.gui.ModernLeaguePhoneScreen;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.client.phone.rendering.PhoneTheme;
import net.velneza.client.phone.social.PhoneRingtoneManager;
import net.velneza.client.phone.social.PhoneSocialClient;
import net.velneza.social.SocialPlayerSkinResolver;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_5481;
import net.minecraft.class_8685;

public class SettingsApp {
    /**
     * The rail is 38 px tall and sits at the very bottom; render gives the list h - 38 - 4 px,
     * never less than 20.
     */
    private static final int NAV_BAR_HEIGHT = 36 + 2;
    
    /**
     * Each constant selects one renderer in render's switch, and renderBottomNav lists all four in
     * this order as rail slots.
     */
    public enum SettingsTab {
        GENERAL,
        AUDIO,
        NOTIFICATIONS,
        BLOCKED
    }

    private SettingsTab currentTab = SettingsTab.GENERAL;
    /**
     * scrollOffset is the value actually drawn and eases toward targetScrollOffset each frame;
     * maxScrollOffset is recomputed from content height after every render.
     */
    private float scrollOffset = 0f;
    private float targetScrollOffset = 0f;
    private float maxScrollOffset = 0f;

    /**
     * While pinEditing is true, keyPressed consumes digit keys. pinStage 1 means the current PIN
     * must be verified first, and 2 means the next four digits become the new PIN.
     */
    private boolean pinEditing;
    private int pinStage;
    /**
     * Holds zero to four digit characters; keyPressed never lets it grow past four.
     */
    private String pinBuffer = "";
    private String pinMessage = "";
    /**
     * Filled by applyRingtoneResponse with builtins first, then projects, and cycled by
     * selectRingtone; the order sets what the arrow buttons step through.
     */
    private final List<RingtoneChoice> ringtoneChoices = new ArrayList<>();
    /**
     * These flags make loadRingtones fire once. An error also sets ringtoneLoaded, so a failed
     * load is not retried while this object lives.
     */
    private boolean ringtoneLoaded;
    private boolean ringtoneLoading;
    private String ringtoneError = "";
    /**
     * Object handed, as a deep copy, to the preview player; it is taken from the server response,
     * or from a copy of the setting object when the response has no descriptor.
     */
    private JsonObject ringtoneDescriptor;
    /**
     * Bumped by every load and save request; a callback whose captured revision no longer matches
     * is ignored, so only the newest response can change state.
     */
    private long ringtoneRequestRevision;
    /**
     * Same one-shot pattern as the ringtone flags; unblockNumber clears phoneIdentityLoaded to
     * force a refetch.
     */
    private boolean phoneIdentityLoaded;
    private boolean phoneIdentityLoading;
    private String phoneIdentityError = "";
    /**
     * Millisecond timestamp of the last copy click; the copy button shows its confirmation for
     * 2000 ms after it, and 0 never falls in that window.
     */
    private long copiedFeedbackAt = 0L;
    /**
     * Replaced, not merged, on every successful identity load.
     */
    private JsonArray blockedNumbers = new JsonArray();

    /**
     * A choice is identified by the pair (type, id); the two names only serve display, and project
     * entries carry the same name for both languages.
     */
    private record RingtoneChoice(String type, String id, String nameFr, String nameEn) {
        String name(boolean english) { return english ? nameEn : nameFr; }
    }

    /**
     * Runs once per frame: it eases the scroll, draws the current tab clipped to the list area,
     * measures the content to bound scrolling, then draws the rail. The nav is drawn last but
     * reads the raw click, so a tab switch takes effect on the next frame's content.
     */
    public void render(class_332 ctx, class_327 textRenderer, int x, int y, int w, int h, double mx, double my, boolean clicked) {
        // Interpolate scroll offset smoothly
        scrollOffset = class_3532.method_16439(0.2f, scrollOffset, targetScrollOffset);
        // Snapping stops the easing from creeping forever by ever smaller steps once it is within
        // 0.1 px.
        if (Math.abs(scrollOffset - targetScrollOffset) < 0.1f) scrollOffset = targetScrollOffset;

        // For h = 200 the list gets 200 - 38 - 4 = 158 px.
        int listH = Math.max(20, h - NAV_BAR_HEIGHT - 4);
        int navY = y + h - NAV_BAR_HEIGHT;

        boolean navHovered = mx >= x && mx <= x + w && my >= navY && my <= navY + NAV_BAR_HEIGHT;
        // Content rows only see clicks inside the visible list area, so rows scrolled out of view
        // or lying under the rail cannot be triggered.
        boolean contentClicked = clicked && !navHovered && mx >= x && mx <= x + w && my >= y && my <= y + listH;

        // Called every frame but returns at once after the first request, so the network call
        // happens at most once until unblockNumber resets it.
        loadPhoneIdentity();
        PhoneState state = PhoneDataManager.getState();
        boolean isEn = LanguageUtil.isEnglish();

        // List Container with Scissor Transformation
        ModernLeaguePhoneScreen.enableLocalScissor(ctx, x, y, w, listH);

        // The 8 px top margin is shifted up by the current scroll; rows drawn above y are clipped
        // away.
        int startY = y + 8 - (int) scrollOffset;
        // Each tab renderer returns the y just past its last row, which gives the content height
        // below.
        int endY = switch (currentTab) {
            case GENERAL -> renderGeneralTab(ctx, textRenderer, x, startY, w, state, mx, my, contentClicked, isEn);
            case AUDIO -> renderAudioTab(ctx, textRenderer, x, startY, w, state, mx, my, contentClicked, isEn);
            case NOTIFICATIONS -> renderNotificationsTab(ctx, textRenderer, x, startY, w, state, mx, my, contentClicked, isEn);
            case BLOCKED -> renderBlockedTab(ctx, textRenderer, x, startY, w, state, mx, my, contentClicked, isEn);
        };
        ModernLeaguePhoneScreen.disableScissorSafe(ctx);

        // Calculate max scroll offset based on total content height
        int contentTotalHeight = endY - startY + 16;
        // endY - startY does not depend on scroll. With 300 px of content, plus 16 px padding, in
        // a 158 px list, the maximum offset is 316 - 158 = 158.
        maxScrollOffset = Math.max(0, contentTotalHeight - listH);
        // Re-bounds the target every frame, so a shorter tab or a collapsed PIN editor pulls an
        // over-scrolled list back into range.
        targetScrollOffset = class_3532.method_15363(targetScrollOffset, 0, maxScrollOffset);

        // Bottom nav
        renderBottomNav(ctx, textRenderer, x, navY, w, NAV_BAR_HEIGHT, mx, my, clicked, isEn);
    }

    // ══════════════ Tabs Renderers ══════════════

    private int renderGeneralTab(class_332 ctx, class_327 tr, int x, int startY, int w, PhoneState state, double mx, double my, boolean clicked, boolean isEn) {
        // Lays out the profile card, appearance toggles, brightness, language, PIN settings, the
        // optional PIN editor and the about card in that fixed order, each advancing itemY. It
        // returns the final y for scroll measurement.
        int itemY = startY;
        class_310 client = class_310.method_1551();

        // 👤 Player profile
        renderSettingsSection(ctx, tr, x, itemY, w, isEn ? "Profile" : "Profil");
        // Every section header reserves 24 px: its title plus the divider 12 px below it.
        itemY += 24;

        int cardH = 58;
        ModernRenderer.drawRoundedRectWithBorder(ctx, x + 8, itemY, w - 16, cardH, 8, 0xF2111C30, 0x4038BDF8, 1);

        String username = client.method_1548().method_1676();
        // The id may be absent, so a null raw id is passed and the resolver works from the
        // username.
        String rawUuid = client.method_1548().method_44717() != null ? client.method_1548().method_44717().toString() : null;
        // A null result switches to the circle-and-emoji placeholder below.
        class_8685 skin = SocialPlayerSkinResolver.resolve(client, rawUuid, username);

        int headX = x + 16;
        int headY = itemY + 11;
        int headSize = 36;
        if (skin != null) {
            ModernRenderer.drawRoundedRectWithBorder(ctx, headX - 1, headY - 1, headSize + 2, headSize + 2, 7, 0x00000000, 0x8038BDF8, 1);
            // Draws two 8x8 regions of the 64x64 skin texture into the same 36 px square, at u = 8
            // and then u = 40, the second on top of the first.
            ctx.method_25293(skin.comp_1626(), headX, headY, headSize, headSize, 8.0F, 8.0F, 8, 8, 64, 64);
            ctx.method_25293(skin.comp_1626(), headX, headY, headSize, headSize, 40.0F, 8.0F, 8, 8, 64, 64);
        } else {
            ModernRenderer.drawCircle(ctx, headX + headSize / 2, headY + headSize / 2, headSize / 2, 0xFF1E293B);
            ctx.method_25300(tr, "👤", headX + headSize / 2, headY + headSize / 2 - 4, 0xFFFFFFFF);
        }

        int textX = headX + headSize + 10;
        // Leaves 42 px at the right of the card free for the copy button, so a long name is cut
        // with an ellipsis instead of running under it.
        int maxNameW = x + w - 42 - textX;
        ctx.method_51433(tr, "§l" + trim(tr, username, maxNameW), textX, itemY + 12, 0xFFFFFFFF, true);

        String publicNumber = formatPhone(state.phoneNumber);
        // Loading wins over everything; once loaded, an empty number, as left by a failed or empty
        // response, shows the offline text.
        String phoneText = phoneIdentityLoading
            ? (isEn ? "Loading…" : "Chargement…")
            : publicNumber.isBlank()
                ? (isEn ? "Unavailable offline" : "Indisponible hors ligne")
                : publicNumber;
        String phoneLabel = (isEn ? "Tel.: " : "Tél. : ") + phoneText;
        // The phone line is drawn at 0.76 scale, about 6 px tall instead of 8, to fit under the
        // bold name.
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(textX, itemY + 28, 0.0f);
        float phoneScale = 0.76f;
        ctx.method_51448().method_22905(phoneScale, phoneScale, 1.0f);
        ctx.method_51433(tr, phoneLabel, 0, 0, 0xFF38BDF8, false);
        ctx.method_51448().method_22909();

        // The copy button only exists when there is a number to copy.
        if (!publicNumber.isBlank()) {
            boolean justCopied = System.currentTimeMillis() - copiedFeedbackAt < 2000;
            int btnW = 22;
            int btnH = 22;
            int btnX = x + w - 36;
            // Centers the 22 px button in the 58 px card: (58 - 22) / 2 = 18 px from the top.
            int btnY = itemY + (cardH - btnH) / 2;
            boolean hover = mx >= btnX && mx <= btnX + btnW && my >= btnY && my <= btnY + btnH;
            int btnBg = justCopied ? 0xFF10B981 : (hover ? 0xFF0284C7 : 0x2238BDF8);
            ModernRenderer.drawRoundedRectWithBorder(ctx, btnX, btnY, btnW, btnH, 6, btnBg, 0x4038BDF8, 1);
            ctx.method_25300(tr, justCopied ? "✓" : "⧉", btnX + btnW / 2, btnY + (btnH - 8) / 2, 0xFFFFFFFF);
            if (hover && clicked) {
                // Copies the raw state.phoneNumber, not the formatted text shown on the card.
                class_310.method_1551().field_1774.method_1455(state.phoneNumber);
                copiedFeedbackAt = System.currentTimeMillis();
            }
        }
        // Any non-blank identity error, including the network_error fallback, shows this same
        // message.
        if (!phoneIdentityError.isBlank()) {
            ctx.method_51433(tr, isEn ? "§cDiscord verification required" : "§cVérification Discord requise", textX, itemY + 42, 0xFFF87171, false);
        }
        itemY += cardH + 12;

        // 🎨 Appearance & Brightness
        renderSettingsSection(ctx, tr, x, itemY, w, isEn ? "Appearance" : "Apparence");
        itemY += 24;
        // The first argument is the key that handleSettingsToggle switches on and must match its
        // case string exactly; the second and third are only display text.
        itemY = renderSettingsToggle(ctx, tr, x, itemY, w, "Dynamic Island", "Dynamic Island", isEn ? "Show Dynamic Island" : "Afficher la Dynamic Island", state.dynamicIslandEnabled, mx, my, clicked);
        itemY = renderSettingsToggle(ctx, tr, x, itemY, w, "Show Battery %", isEn ? "Show Battery %" : "Afficher % Batterie", isEn ? "Display battery percentage" : "Afficher le pourcentage de batterie", state.showBatteryPercent, mx, my, clicked);
        // The lambda writes straight into state; renderSlider then saves.
        itemY = renderSlider(ctx, tr, x, itemY, w, isEn ? "Brightness" : "Luminosité", state.brightness, mx, my, clicked, value -> state.brightness = value);

        // 🌐 Language Selector
        renderSettingsSection(ctx, tr, x, itemY, w, isEn ? "Language" : "Langue");
        itemY += 24;
        itemY = renderLanguageSelector(ctx, tr, x, itemY, w, state.language, mx, my, clicked);

        // 🔐 Security & Codes
        renderSettingsSection(ctx, tr, x, itemY, w, isEn ? "Security & PIN" : "Sécurité & Code PIN");
        itemY += 24;
        // Turning this on without a stored PIN leaves it off and opens the PIN editor instead (see
        // handleSettingsToggle).
        itemY = renderSettingsToggle(ctx, tr, x, itemY, w, "PIN Lock", isEn ? "Require PIN Lock" : "Verrouillage par PIN", isEn ? "Ask 4-digit code to open phone" : "Demander le code à 4 chiffres à l'ouverture", state.pinEnabled, mx, my, clicked);
        if (state.pinEnabled) {
            // Shown as the inverse of alwaysLock; handleSettingsToggle inverts it back, so each
            // click flips alwaysLock.
            itemY = renderSettingsToggle(ctx, tr, x, itemY, w, "Always Unlock", isEn ? "Stay Unlocked" : "Rester Déverrouillé", isEn ? "Stay unlocked this session" : "Garder déverrouillé durant la session", !state.alwaysLock, mx, my, clicked);
        }

        // PIN Edit Button card
        int pinCardH = 46;
        // The whole card is the hit area, including its 8 px side margins of the content width.
        boolean hoverPin = mx >= x + 8 && mx <= x + w - 8 && my >= itemY && my <= itemY + pinCardH;
        ModernRenderer.drawRoundedRectWithBorder(ctx, x + 8, itemY, w - 16, pinCardH, 8, hoverPin ? 0xF21C2B47 : 0xF2111C30, hoverPin ? 0xFF38BDF8 : 0x4038BDF8, 1);
        String pinLabel = (state.pinCode != null && !state.pinCode.isBlank())
            ? (isEn ? "🔑 Change Security PIN" : "🔑 Modifier le Code PIN")
            : (isEn ? "🔑 Set a Security PIN" : "🔑 Définir un Code PIN");
        ctx.method_51433(tr, "§l" + pinLabel, x + 16, itemY + 12, 0xFFFFFFFF, true);
        ctx.method_51433(tr, isEn ? "4-digit protection code" : "Protection à 4 chiffres", x + 16, itemY + 27, 0xFF94A3B8, false);

        // Opening the editor with an existing PIN starts at stage 1, which requires the old PIN
        // first; with none it goes straight to stage 2.
        if (hoverPin && clicked) {
            pinEditing = true;
            pinStage = (state.pinCode != null && !state.pinCode.isBlank()) ? 1 : 2;
            pinBuffer = "";
            pinMessage = pinStage == 1 ? (isEn ? "Enter current PIN" : "Entrez le PIN actuel") : (isEn ? "Enter new PIN" : "Nouveau code PIN");
        }
        itemY += pinCardH + 8;

        // The editor row only takes space while editing, so opening and closing it shifts every
        // row below by 58 px.
        if (pinEditing) {
            int editH = 50;
            ModernRenderer.drawRoundedRectWithBorder(ctx, x + 8, itemY, w - 16, editH, 8, 0xF21E1438, 0xFFA78BFA, 1);
            ctx.method_51433(tr, pinMessage, x + 16, itemY + 9, 0xFFE0E7FF, false);
            // Shows one dot per typed digit plus an underscore until four are typed; "12" renders
            // as two dots and an underscore.
            ctx.method_51433(tr, "§l" + "•".repeat(pinBuffer.length()) + (pinBuffer.length() < 4 ? "_" : ""), x + 16, itemY + 27, 0xFFFDE047, true);
            itemY += editH + 8;
        }

        // ℹ️ About info
        renderSettingsSection(ctx, tr, x, itemY, w, isEn ? "About" : "À propos");
        itemY += 24;
        ModernRenderer.drawRoundedRectWithBorder(ctx, x + 8, itemY, w - 16, 48, 8, 0xF2111C30, 0x4038BDF8, 1);
        ctx.method_51433(tr, "§lPoké-Phone OS", x + 16, itemY + 10, 0xFFFFFFFF, true);
        ctx.method_51433(tr, isEn ? "Version 2.0 (Build 12) · Online" : "Version 2.0 (Build 12) · En ligne", x + 16, itemY + 26, 0xFF94A3B8, false);
        // The 48 px about card plus an 8 px gap.
        itemY += 56;
        return itemY;
    }

    /**
     * Builds the audio page and starts the ringtone fetch the first time this tab is rendered.
     */
    private int renderAudioTab(class_332 ctx, class_327 tr, int x, int startY, int w, PhoneState state, double mx, double my, boolean clicked, boolean isEn) {
        int itemY = startY;
        renderSettingsSection(ctx, tr, x, itemY, w, isEn ? "Main Audio" : "Audio Principal");
        itemY += 24;
        itemY = renderSlider(ctx, tr, x, itemY, w, isEn ? "Phone volume" : "Volume du téléphone", state.volume, mx, my, clicked, value -> state.volume = value);

        // Called here, so ringtone data is only requested once the Audio tab has been opened.
        loadRingtones();
        renderSettingsSection(ctx, tr, x, itemY, w, isEn ? "Calls & Ringtone" : "Appels & Sonnerie");
        itemY += 24;
        itemY = renderRingtoneSelector(ctx, tr, x, itemY, w, mx, my, clicked, isEn);
        // Every click on this slider sends a save request as well as the local save; each request
        // bumps the revision, so only the last response is applied.
        itemY = renderSlider(ctx, tr, x, itemY, w, isEn ? "Ringtone volume" : "Volume de sonnerie", state.ringtoneVolume, mx, my, clicked, value -> {
            state.ringtoneVolume = value;
            persistRingtone(false);
        });

        renderSettingsSection(ctx, tr, x, itemY, w, isEn ? "Silence & Focus" : "Silence & Concentration");
        itemY += 24;
        // Uses the same key and state field as the Notifications tab toggle, so both show and
        // change one setting.
        itemY = renderSettingsToggle(ctx, tr, x, itemY, w, "Do Not Disturb", isEn ? "Do Not Disturb" : "Ne pas déranger", isEn ? "Silence non-critical alerts" : "Silencieux hors alertes critiques", state.doNotDisturbEnabled, mx, my, clicked);
        return itemY;
    }

    /**
     * Draws three notification toggles and an info card whose height follows the wrapped text.
     */
    private int renderNotificationsTab(class_332 ctx, class_327 tr, int x, int startY, int w, PhoneState state, double mx, double my, boolean clicked, boolean isEn) {
        int itemY = startY;
        renderSettingsSection(ctx, tr, x, itemY, w, isEn ? "Alert Preferences" : "Préférences des Alertes");
        itemY += 24;
        itemY = renderSettingsToggle(ctx, tr, x, itemY, w, "Notifications", isEn ? "Allow Notifications" : "Autoriser les Notifications", isEn ? "Enable PokéPhone alerts and toasts" : "Activer les alertes et popups du PokéPhone", state.notificationsEnabled, mx, my, clicked);
        itemY = renderSettingsToggle(ctx, tr, x, itemY, w, "Do Not Disturb", isEn ? "Do Not Disturb" : "Ne pas déranger", isEn ? "Mute calls and notification sounds" : "Couper les sonneries et bruits de notif", state.doNotDisturbEnabled, mx, my, clicked);
        itemY = renderSettingsToggle(ctx, tr, x, itemY, w, "Show Previews", isEn ? "Show Previews" : "Afficher les Aperçus", isEn ? "Show message preview on lock screen" : "Afficher l'aperçu sur l'écran verrouillé", state.showPreviewsLocked, mx, my, clicked);
        
        renderSettingsSection(ctx, tr, x, itemY, w, isEn ? "Information" : "Informations");
        itemY += 24;
        String desc = isEn ? "Arena invitations, party invites and private SMS appear on your Dynamic Island and status bar." : "Les invitations d'arènes, de groupes et SMS privés apparaissent sur votre Dynamic Island et barre d'état.";
        float infoScale = 0.76f;
        // Text is drawn at 0.76 scale, so the wrap width is divided by it. For w = 160: (160 - 36)
        // / 0.76 = 163 unscaled px, which lands as about 124 px on screen.
        int maxDescW = (int) ((w - 36) / infoScale);
        List<class_5481> descLines = tr.method_1728(class_2561.method_43470(desc), maxDescW);
        // A 24 px title area, about 8 px per scaled line and 8 px bottom padding. Four lines give
        // 24 + (int) 31.92 + 8 = 63.
        int infoH = 24 + (int)(descLines.size() * (10.5f * infoScale)) + 8;
        ModernRenderer.drawRoundedRectWithBorder(ctx, x + 8, itemY, w - 16, infoH, 8, 0xF20F172A, 0x4038BDF8, 1);
        ctx.method_51433(tr, "💡 §l" + (isEn ? "Smart Notification Center" : "Centre de Notifications"), x + 16, itemY + 8, 0xFF38BDF8, false);
        
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(x + 16, itemY + 22, 0.0f);
        ctx.method_51448().method_22905(infoScale, infoScale, 1.0f);
        for (int i = 0; i < descLines.size(); i++) {
            // Lines are spaced 11 px before scaling, about 8.4 px on screen.
            ctx.method_51430(tr, descLines.get(i), 0, i * 11, 0xFFCBD5E1, false);
        }
        ctx.method_51448().method_22909();
        itemY += infoH + 16;
        return itemY;
    }

    /**
     * Lists the blocked rows kept from the last identity load, or an empty-state card when there
     * are none.
     */
    private int renderBlockedTab(class_332 ctx, class_327 tr, int x, int startY, int w, PhoneState state, double mx, double my, boolean clicked, boolean isEn) {
        int itemY = startY;
        renderSettingsSection(ctx, tr, x, itemY, w, isEn ? "Blocked Contacts" : "Contacts Bloqués");
        itemY += 24;
        if (blockedNumbers.isEmpty()) {
            int emptyH = 46;
            ModernRenderer.drawRoundedRectWithBorder(ctx, x + 8, itemY, w - 16, emptyH, 8, 0xF20F172A, 0x30475569, 1);
            ctx.method_25300(tr, isEn ? "✓ No blocked contacts" : "✓ Aucun contact bloqué", x + w / 2, itemY + 18, 0xFF64748B);
            itemY += emptyH + 12;
        } else {
            for (JsonElement element : blockedNumbers) {
                // Each array element is read as an object, and any missing field comes back from
                // jsonString as an empty string.
                JsonObject row = element.getAsJsonObject();
                String number = jsonString(row, "phone_number");
                String blockedUuid = jsonString(row, "blocked_uuid");
                String name = jsonString(row, "username");
                int itemH = 50;
                ModernRenderer.drawRoundedRectWithBorder(ctx, x + 8, itemY, w - 16, itemH, 8, 0xF2111C30, 0x4038BDF8, 1);
                // A row with no username falls back to a generic label.
                ctx.method_51433(tr, "§l" + (name.isBlank() ? (isEn ? "Blocked player" : "Joueur bloqué") : name), x + 16, itemY + 10, 0xFFFFFFFF, true);
                ctx.method_51433(tr, formatPhone(number), x + 16, itemY + 27, 0xFF94A3B8, false);
                int btnW = 60;
                int btnH = 26;
                int btnX = x + w - 16 - btnW;
                int btnY = itemY + (itemH - btnH) / 2;
                // The lambda captures this row's number and id, so each button unblocks only its
                // own entry.
                compactButton(ctx, tr, btnX, btnY, btnW, btnH, isEn ? "Unblock" : "Débloq.", mx, my, clicked, () -> unblockNumber(number, blockedUuid));
                itemY += itemH + 6;
            }
        }
        return itemY;
    }


    // ══════════════ Bottom Navigation Rail ══════════════

    private void renderBottomNav(class_332 ctx, class_327 tr, int x, int y, int w, int h, double mx, double my, boolean click, boolean isEn) {
        // Draw premium glass-styled bottom nav rail
        ModernRenderer.drawGlassRect(ctx, x, y, w, h, 0, 0xF80B1019);
        // A 1 px line across the top edge separates the rail from the list.
        ctx.method_25294(x, y, x + w, y + 1, 0xFF1C2D44);

        // The three arrays are parallel: index i gives one tab, its icon and its label.
        SettingsTab[] tabs = {SettingsTab.GENERAL, SettingsTab.AUDIO, SettingsTab.NOTIFICATIONS, SettingsTab.BLOCKED};
        String[] icons = {"⚙", "🔊", "🔔", "🚫"};
        String[] labels = isEn ? new String[]{"General", "Audio", "Notifs", "Blocked"} : new String[]{"Général", "Audio", "Notifs", "Bloqués"};
        
        int tabCount = tabs.length;
        int tabW = w / tabCount;
        // Spreads the leftover of the integer division evenly on both sides. For w = 162: tabW =
        // 40, 2 px left over, pad = 1.
        int pad = (w - tabW * tabCount) / 2;

        for (int i = 0; i < tabCount; i++) {
            int bx = x + pad + i * tabW;
            boolean active = currentTab == tabs[i];
            // Hit boxes use inclusive edges, so a pixel shared by two neighbouring tabs counts as
            // a hover on both.
            boolean hover = mx >= bx && mx <= bx + tabW && my >= y && my <= y + h;

            if (active) {
                ModernRenderer.drawRoundedRectWithBorder(ctx, bx + 2, y + 3, tabW - 4, h - 6, 6, 0xFF14243A, 0xFF38BDF8, 1);
                ModernRenderer.drawRoundedRect(ctx, bx + tabW / 2 - 8, y + 4, 16, 2, 1, 0xFF38BDF8);
            } else if (hover) {
                ModernRenderer.drawRoundedRect(ctx, bx + 2, y + 3, tabW - 4, h - 6, 6, 0xFF141E34);
            }

            int iconColor = active ? 0xFFFFFFFF : (hover ? 0xFFE2E8F0 : 0xFF8896AB);
            int textColor = active ? 0xFFE0F2FE : (hover ? 0xFFCBD5E1 : 0xFF64748B);

            ctx.method_25300(tr, icons[i], bx + tabW / 2, y + 7, iconColor);
            
            ctx.method_51448().method_22903();
            ctx.method_51448().method_22904(bx + tabW / 2.0, y + 23, 0.0);
            float labelScale = 0.74f;
            ctx.method_51448().method_22905(labelScale, labelScale, 1.0f);
            ctx.method_25300(tr, labels[i], 0, 0, textColor);
            ctx.method_51448().method_22909();

            // Resets both the drawn and the target offset, so the new tab starts at the top
            // without easing from the old position.
            if (click && hover) {
                currentTab = tabs[i];
                targetScrollOffset = 0; // Reset scroll on tab switch
                scrollOffset = 0;
            }
        }
    }

    // ══════════════ Helper Renderers ══════════════

    private void renderSettingsSection(class_332 ctx, class_327 tr, int x, int y, int w, String title) {
        // The title is uppercased and bold; the divider sits 12 px under it, inside the 24 px
        // callers reserve.
        ctx.method_51433(tr, "§l" + title.toUpperCase(), x + 10, y, 0xFF94A3B8, false);
        ctx.method_25294(x + 10, y + 12, x + w - 10, y + 13, 0xFF1E293B);
    }

    /**
     * Draws one labelled toggle row, 46 px tall, or 56 px when the description wraps past one
     * line, and returns y past the row plus a 6 px gap. A click anywhere on the row calls
     * handleSettingsToggle with the inverted value.
     */
    private int renderSettingsToggle(class_332 ctx, class_327 tr, int x, int y, int w, String key, String label, String description, boolean enabled, double mx, double my, boolean click) {
        int toggleW = 34;
        int toggleH = 18;
        int toggleX = x + w - 16 - toggleW;
        // Text must end 6 px before the switch. For w = 160 the switch starts at x + 110, so
        // maxTextW = 110 - 20 - 6 = 84.
        int maxTextW = (toggleX - (x + 20)) - 6;
        // The description is drawn at 0.82 scale, so it wraps at maxTextW / 0.82 unscaled px to
        // fill the same on-screen width.
        List<class_5481> descLines = description == null || description.isBlank() ? List.of() : tr.method_1728(class_2561.method_43470(description), (int)(maxTextW / 0.82f));
        // Descriptions are capped at two lines; any further wrapped lines are not drawn.
        int linesCount = Math.min(2, descLines.size());
        int itemHeight = linesCount > 1 ? 56 : 46;
        boolean hover = mx >= x + 8 && mx <= x + w - 8 && my >= y && my <= y + itemHeight;

        ModernRenderer.drawRoundedRectWithBorder(ctx, x + 8, y, w - 16, itemHeight, 8, hover ? 0xF21C2B47 : 0xF2111C30, hover ? 0x8038BDF8 : 0x4038BDF8, 1);
        int labelW = tr.method_1727("§l" + label);
        if (labelW > maxTextW) {
            // The label shrinks to fit but never below 0.78. A 120 px label in 84 px would need
            // 0.7, gets 0.78, and can still overrun a little.
            float labelScale = Math.max(0.78f, maxTextW / (float) labelW);
            ctx.method_51448().method_22903();
            // Shifts a shrunk label down by (1 - scale) * 4 so it stays roughly centered on the
            // unscaled baseline.
            ctx.method_51448().method_46416(x + 16, y + 9 + (1.0f - labelScale) * 4.0f, 0.0f);
            ctx.method_51448().method_22905(labelScale, labelScale, 1.0f);
            ctx.method_51433(tr, "§l" + label, 0, 0, 0xFFFFFFFF, true);
            ctx.method_51448().method_22909();
        } else {
            ctx.method_51433(tr, "§l" + label, x + 16, y + 9, 0xFFFFFFFF, true);
        }
        if (!descLines.isEmpty()) {
            ctx.method_51448().method_22903();
            ctx.method_51448().method_46416(x + 16, y + 23, 0.0f);
            ctx.method_51448().method_22905(0.82f, 0.82f, 1.0f);
            for (int i = 0; i < linesCount; i++) ctx.method_51430(tr, descLines.get(i), 0, i * 11, 0xFF94A3B8, false);
            ctx.method_51448().method_22909();
        }

        // Centers the 18 px switch: (46 - 18) / 2 = 14 px from the top of a one-line row.
        int toggleY = y + (itemHeight - toggleH) / 2;
        renderToggleSwitch(ctx, toggleX, toggleY, toggleW, toggleH, enabled);

        if (hover && click) {
            handleSettingsToggle(key, !enabled);
        }
        return y + itemHeight + 6;
    }

    /**
     * The knob sits 2 px inside the track. With an 18 px height the knob is 14 px wide, at x + 2
     * when off and x + 34 - 14 - 2 = x + 18 when on.
     */
    private void renderToggleSwitch(class_332 ctx, int x, int y, int switchWidth, int switchHeight, boolean on) {
        int bgColor = on ? 0xFF0284C7 : 0xFF334155;
        ModernRenderer.drawRoundedRect(ctx, x, y, switchWidth, switchHeight, switchHeight / 2, bgColor);
        if (on) {
            ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, switchWidth, switchHeight, switchHeight / 2, 0x00000000, 0xFF38BDF8, 1);
        }
        int knobSize = switchHeight - 4;
        int knobX = on ? x + switchWidth - knobSize - 2 : x + 2;
        int knobY = y + 2;
        ModernRenderer.drawCircle(ctx, knobX + knobSize / 2, knobY + knobSize / 2, knobSize / 2, 0xFFFFFFFF);
    }

    /**
     * Maps a toggle key to its PhoneState field; a key with no case changes nothing but still
     * triggers a save.
     */
    private void handleSettingsToggle(String setting, boolean newValue) {
        PhoneState state = PhoneDataManager.getState();
        switch (setting) {
            case "Dark Mode" -> {
                state.themeMode = "DARK";
                PhoneTheme.setMode(PhoneTheme.Mode.DARK);
            }
            case "Dynamic Island" -> state.dynamicIslandEnabled = newValue;
            case "Show Battery %" -> state.showBatteryPercent = newValue;
            case "PIN Lock" -> {
                // The flag only turns on when a non-blank PIN exists; otherwise the editor opens
                // at stage 2 to create one.
                state.pinEnabled = newValue && state.pinCode != null && !state.pinCode.isBlank();
                if (newValue && !state.pinEnabled) {
                    pinEditing = true;
                    pinStage = 2;
                    pinBuffer = "";
                    pinMessage = LanguageUtil.isEnglish() ? "Enter new PIN" : "Nouveau code PIN";
                }
            }
            // The row passes !alwaysLock as enabled. A click sends newValue = alwaysLock, and this
            // stores !alwaysLock, flipping it.
            case "Always Unlock" -> state.alwaysLock = !newValue;
            case "Show Previews" -> state.showPreviewsLocked = newValue;
            case "Notifications" -> state.notificationsEnabled = newValue;
            case "Do Not Disturb" -> {
                state.doNotDisturbEnabled = newValue;
                // The ringtone manager is told right away so an active ring can react, not only
                // the next one.
                PhoneRingtoneManager.get().onDoNotDisturbChanged(newValue);
            }
            default -> {
            }
        }
        PhoneDataManager.saveAsync();
    }

    /**
     * Draws a 0–100 value with its percentage and a progress track. A click sets the value from
     * the horizontal position and saves; the setter decides which field changes.
     */
    private int renderSlider(class_332 ctx, class_327 tr, int x, int y, int w, String label, int value, double mx, double my, boolean click, IntConsumer setter) {
        int height = 50;
        int sx = x + 16;
        int sw = w - 32;
        // The track sits 31 px down the 50 px card, 16 px in from each side.
        int sy = y + 31;

        ModernRenderer.drawRoundedRectWithBorder(ctx, x + 8, y, w - 16, height, 8, 0xF2111C30, 0x4038BDF8, 1);
        // Leaves about 75 px on the right for the percentage text.
        int maxLabelW = w - 75;
        ctx.method_51433(tr, "§l" + trim(tr, label, maxLabelW), x + 16, y + 10, 0xFFFFFFFF, true);
        ctx.method_51433(tr, value + "%", x + w - 46, y + 10, 0xFF38BDF8, true);
        
        ModernRenderer.drawProgressBar(ctx, sx, sy, sw, 5, value / 100.0f, 0xFF38BDF8, 0xFF1E293B);

        // The click zone spans the track's width but the card's full height, so clicking near the
        // label also sets the value.
        if (click && mx >= sx && mx <= sx + sw && my >= y && my <= y + height) {
            // For sw = 128 a click 64 px into the track gives round(64 * 100 / 128) = 50, passed
            // with 0 and 100 as bounds.
            setter.accept(class_3532.method_15340((int) Math.round(((mx - sx) * 100.0) / sw), 0, 100));
            PhoneDataManager.saveAsync();
        }
        return y + height + 6;
    }

    /**
     * Draws three equal option buttons and stores the clicked option's code in state.language; the
     * code, not the label, is what gets compared and saved.
     */
    private int renderLanguageSelector(class_332 ctx, class_327 tr, int x, int y, int w, String current, double mx, double my, boolean click) {
        int itemHeight = 46;
        ModernRenderer.drawRoundedRectWithBorder(ctx, x + 8, y, w - 16, itemHeight, 8, 0xF2111C30, 0x4038BDF8, 1);

        String[] options = {"AUTO", "FR", "EN"};
        String[] labels = {"Auto", "Français", "English"};
        // For w = 160 each option is (160 - 36) / 3 = 41 px wide with a 4 px gap, at x + 14, x +
        // 59 and x + 104.
        int optW = (w - 36) / 3;

        for (int i = 0; i < options.length; i++) {
            int optX = x + 14 + i * (optW + 4);
            // state.language must not be null here, since equals is called on it.
            boolean selected = current.equals(options[i]);
            boolean hovered = mx >= optX && mx <= optX + optW && my >= y + 8 && my <= y + itemHeight - 8;

            int bgCol = selected ? 0xFF0284C7 : (hovered ? 0xFF1E293B : 0xFF141E34);
            ModernRenderer.drawRoundedRectWithBorder(ctx, optX, y + 8, optW, itemHeight - 16, 6, bgCol, selected ? 0xFF38BDF8 : 0x3038BDF8, 1);
            
            ctx.method_51448().method_22903();
            ctx.method_51448().method_22904(optX + optW / 2.0, y + 19, 0.0);
            float lScale = 0.78f;
            ctx.method_51448().method_22905(lScale, lScale, 1.0f);
            ctx.method_25300(tr, labels[i], 0, 0, selected ? 0xFFFFFFFF : 0xFFCBD5E1);
            ctx.method_51448().method_22909();

            if (hovered && click) {
                PhoneDataManager.getState().language = options[i];
                PhoneDataManager.saveAsync();
            }
        }
        return y + itemHeight + 6;
    }

    /**
     * Shows the current ringtone name with previous and next buttons and a preview button, and
     * returns y past the 60 px card plus a 6 px gap.
     */
    private int renderRingtoneSelector(class_332 ctx, class_327 tr, int x, int y, int w, double mx, double my,
                                       boolean clicked, boolean english) {
        int height = 60;
        PhoneState state = PhoneDataManager.getState();
        ModernRenderer.drawRoundedRectWithBorder(ctx, x + 8, y, w - 16, height, 8, 0xF2111C30, 0x4038BDF8, 1);
        ctx.method_51433(tr, "§l" + (english ? "Ringtone" : "Sonnerie"), x + 16, y + 10, 0xFFFFFFFF, true);

        // Loading takes priority, then a load or save error, then the name of the matching choice;
        // with no match, the name cached in state is shown.
        String name = ringtoneLoading ? (english ? "Loading…" : "Chargement…")
            : !ringtoneError.isBlank() ? (english ? "Unavailable" : "Indisponible")
            : selectedRingtone() == null ? state.ringtoneDisplayName : selectedRingtone().name(english);
        // The arrow buttons step through ringtoneChoices by -1 or +1, wrapping at both ends.
        compactButton(ctx, tr, x + 16, y + 27, 24, 24, "‹", mx, my, clicked, () -> selectRingtone(-1));
        compactButton(ctx, tr, x + 44, y + 27, 24, 24, "›", mx, my, clicked, () -> selectRingtone(1));
        // The name gets w - 136 px between the arrows and the preview button.
        int maxNameW = (x + w - 60) - (x + 76);
        ctx.method_51433(tr, trim(tr, name, maxNameW), x + 76, y + 35, 0xFF38BDF8, false);
        // Previews a copy of the last descriptor from the server, not the unsaved local choice;
        // nothing plays before any response has arrived.
        compactButton(ctx, tr, x + w - 48, y + 24, 32, 28, "▶", mx, my, clicked, () -> {
            if (ringtoneDescriptor != null) PhoneRingtoneManager.get().preview(ringtoneDescriptor.deepCopy());
        });
        return y + height + 6;
    }

    /**
     * Draws a button and runs the action in the same frame when it is hovered and clicked; hover
     * edges are inclusive.
     */
    private void compactButton(class_332 ctx, class_327 tr, int x, int y, int w, int h, String text,
                               double mx, double my, boolean clicked, Runnable action) {
        boolean hover = mx >= x && mx <= x + w && my >= y && my <= y + h;
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, h, 6, hover ? 0xFF0284C7 : 0xFF14243A, hover ? 0xFF38BDF8 : 0x6038BDF8, 1);
        ctx.method_25300(tr, text, x + w / 2, y + (h - 8) / 2, 0xFFFFFFFF);
        if (hover && clicked) action.run();
    }

    /**
     * Cuts text one character at a time until text plus ellipsis fits maxW; null gives "", text
     * that already fits comes back unchanged, and a width too small even for the ellipsis gives
     * "".
     */
    private static String trim(class_327 tr, String text, int maxW) {
        if (text == null) return "";
        if (tr.method_1727(text) <= maxW) return text;
        String el = "…";
        int elW = tr.method_1727(el);
        if (elW >= maxW) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Measures each growing prefix together with the ellipsis width, so the result never
            // exceeds maxW.
            if (tr.method_1727(sb.toString() + c) + elW > maxW) break;
            sb.append(c);
        }
        return sb.toString() + el;
    }

    /**
     * Every number shown on this page goes through PhoneNumberFormatter.
     */
    private static String formatPhone(String value) {
        return PhoneNumberFormatter.format(value);
    }

    /**
     * Starts a single ringtone fetch; the flags keep further calls from this render-driven method
     * from doing anything until it completes.
     */
    private void loadRingtones() {
        if (ringtoneLoaded || ringtoneLoading) return;
        ringtoneLoading = true;
        // The revision this request captures is checked in both callbacks, so a save started
        // afterwards makes this response stale.
        long request = ++ringtoneRequestRevision;
        PhoneSocialClient.get().loadRingtoneSettings(root -> {
            // A stale response is dropped entirely, so it neither applies choices nor clears the
            // loading flag.
            if (request != ringtoneRequestRevision) return;
            ringtoneLoading = false;
            ringtoneLoaded = true;
            ringtoneError = "";
            applyRingtoneResponse(root);
        }, error -> {
            // An error also counts as loaded, which stops retries and makes the selector show the
            // unavailable text.
            if (request == ringtoneRequestRevision) { ringtoneLoading = false; ringtoneLoaded = true; ringtoneError = error; }
        });
    }

    /**
     * Fetches the phone number and blocked list once. Success overwrites state.phoneNumber and
     * saves; failure stores an error string.
     */
    private void loadPhoneIdentity() {
        if (phoneIdentityLoaded || phoneIdentityLoading) return;
        phoneIdentityLoading = true;
        PhoneSocialClient.get().loadPhoneIdentity(root -> {
            phoneIdentityLoading = false;
            phoneIdentityLoaded = true;
            phoneIdentityError = "";
            PhoneState state = PhoneDataManager.getState();
            state.phoneNumber = jsonString(root, "phone_number");
            // The blocked array is deep-copied; a response without it clears the list.
            blockedNumbers = root.has("blocked") ? root.getAsJsonArray("blocked").deepCopy() : new JsonArray();
            PhoneDataManager.saveAsync();
        }, error -> {
            phoneIdentityLoading = false;
            phoneIdentityLoaded = true;
            // A null error becomes network_error so the error text is never null and the profile
            // card's blank check works.
            phoneIdentityError = error == null ? "network_error" : error;
        });
    }

    /**
     * Unblocks by player id when one is present, otherwise by number; a row with neither makes no
     * request. Success clears the loaded flag and refetches the identity, which rebuilds
     * blockedNumbers.
     */
    private void unblockNumber(String number, String blockedUuid) {
        Consumer<JsonObject> success = ignored -> {
            phoneIdentityLoaded = false;
            loadPhoneIdentity();
        };
        Consumer<String> failure = error -> phoneIdentityError = error == null ? "network_error" : error;
        if (blockedUuid != null && !blockedUuid.isBlank()) PhoneSocialClient.get().unblockPlayer(blockedUuid, success, failure);
        else if (number != null && !number.isBlank()) PhoneSocialClient.get().setNumberBlocked(number, false, success, failure);
    }

    /**
     * Rebuilds the choice list and copies the server's current selection and volume into state,
     * then saves.
     */
    private void applyRingtoneResponse(JsonObject root) {
        PhoneState state = PhoneDataManager.getState();
        ringtoneChoices.clear();
        if (root.has("builtins")) {
            for (JsonElement element : root.getAsJsonArray("builtins")) {
                JsonObject row = element.getAsJsonObject();
                ringtoneChoices.add(new RingtoneChoice("BUILTIN", jsonString(row, "id"), jsonString(row, "name_fr"), jsonString(row, "name_en")));
            }
        }
        if (root.has("projects")) {
            for (JsonElement element : root.getAsJsonArray("projects")) {
                JsonObject row = element.getAsJsonObject();
                String name = jsonString(row, "name");
                ringtoneChoices.add(new RingtoneChoice("CHEEZY_PROJECT", jsonString(row, "source_id"), name, name));
            }
        }
        JsonObject setting = root.has("setting") ? root.getAsJsonObject("setting") : new JsonObject();
        // Blank or missing fields fall back to BUILTIN and classic.
        state.ringtoneSourceType = jsonString(setting, "source_type").isBlank() ? "BUILTIN" : jsonString(setting, "source_type");
        state.ringtoneSourceId = jsonString(setting, "source_id").isBlank() ? "classic" : jsonString(setting, "source_id");
        // The volume arrives as a fraction, with 0.7 as the default, and is stored as a rounded
        // percent bounded to 0–100: 0.456 becomes 46.
        state.ringtoneVolume = Math.max(0, Math.min(100, (int) Math.round(jsonDouble(setting, "volume", .7) * 100.0)));
        RingtoneChoice selected = selectedRingtone();
        // Without a matching choice the display name falls back to the fixed French word, whatever
        // the language setting.
        state.ringtoneDisplayName = selected == null ? "Classique" : selected.name(LanguageUtil.isEnglish());
        ringtoneDescriptor = root.has("descriptor") ? root.getAsJsonObject("descriptor") : setting.deepCopy();
        PhoneDataManager.saveAsync();
    }

    /**
     * Moves the selection by direction through ringtoneChoices, stores it locally and sends it to
     * the server.
     */
    private void selectRingtone(int direction) {
        if (ringtoneChoices.isEmpty()) return;
        PhoneState state = PhoneDataManager.getState();
        // When the saved selection is not in the list, stepping starts from index 0.
        int current = 0;
        for (int i = 0; i < ringtoneChoices.size(); i++) {
            if (ringtoneChoices.get(i).type.equals(state.ringtoneSourceType) && ringtoneChoices.get(i).id.equals(state.ringtoneSourceId)) { current = i; break; }
        }
        // floorMod wraps negative steps: with 5 choices, index 0 and direction -1 give 4.
        int next = Math.floorMod(current + direction, ringtoneChoices.size());
        RingtoneChoice choice = ringtoneChoices.get(next);
        state.ringtoneSourceType = choice.type;
        state.ringtoneSourceId = choice.id;
        state.ringtoneDisplayName = choice.name(LanguageUtil.isEnglish());
        PhoneDataManager.saveAsync();
        persistRingtone(false);
    }

    /**
     * Sends the current source and volume to the server; a fresh response replaces the choices and
     * descriptor, and previewAfter also plays it.
     */
    private void persistRingtone(boolean previewAfter) {
        PhoneState state = PhoneDataManager.getState();
        // Bumping the revision invalidates any older load or save callbacks still pending.
        long request = ++ringtoneRequestRevision;
        PhoneSocialClient.get().saveRingtoneSettings(
            state.ringtoneSourceType,
            state.ringtoneSourceId,
            state.ringtoneVolume,
            root -> {
                // Only the newest request's response is applied; older ones are ignored.
                if (request != ringtoneRequestRevision) return;
                ringtoneError = "";
                applyRingtoneResponse(root);
                if (previewAfter && ringtoneDescriptor != null)
                    PhoneRingtoneManager.get().preview(ringtoneDescriptor.deepCopy());
            },
            error -> { if (request == ringtoneRequestRevision) ringtoneError = error; }
        );
    }

    /**
     * Returns the first choice whose type and id both match state, or null when none does or the
     * list is still empty.
     */
    private RingtoneChoice selectedRingtone() {
        PhoneState state = PhoneDataManager.getState();
        for (RingtoneChoice choice : ringtoneChoices) {
            if (choice.type.equals(state.ringtoneSourceType) && choice.id.equals(state.ringtoneSourceId)) return choice;
        }
        return null;
    }

    /**
     * Returns "" for a missing key, a JSON null or any value that cannot be read as a string, so
     * callers only need blank checks.
     */
    private static String jsonString(JsonObject object, String key) {
        try { return object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : ""; }
        catch (Exception ignored) { return ""; }
    }

    /**
     * Same handling as jsonString, but returns the caller's fallback.
     */
    private static double jsonDouble(JsonObject object, String key, double fallback) {
        try { return object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsDouble() : fallback; }
        catch (Exception ignored) { return fallback; }
    }

    /**
     * Sets only the target, bounded by the maxScrollOffset of the last rendered frame; render
     * eases the drawn offset toward it.
     */
    public void setScrollOffset(float scrollOffset) {
        this.targetScrollOffset = class_3532.method_15363(scrollOffset, 0, maxScrollOffset);
    }

    /**
     * Returns the target, not the eased value that is currently drawn.
     */
    public float getScrollOffset() {
        return targetScrollOffset;
    }

    /**
     * Handles keys only while the PIN editor is open; a false return lets the caller handle the
     * key itself.
     */
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!pinEditing) return false;
        // This key cancels editing without touching the stored PIN.
        if (keyCode == 256) {
            pinEditing = false;
            pinBuffer = "";
            return true;
        }
        // Deletes the last digit; with an empty buffer this branch is skipped and the method ends
        // up returning false.
        if (keyCode == 259 && !pinBuffer.isEmpty()) {
            pinBuffer = pinBuffer.substring(0, pinBuffer.length() - 1);
            return true;
        }
        // Either of these two key codes submits, and only with exactly four digits; with fewer the
        // key goes unhandled.
        if ((keyCode == 257 || keyCode == 335) && pinBuffer.length() == 4) {
            PhoneState state = PhoneDataManager.getState();
            if (pinStage == 1) {
                // A wrong PIN clears the buffer but keeps stage 1, so the user must retry the
                // current PIN.
                if (!PhoneSecurity.verify(state, pinBuffer)) {
                    pinMessage = LanguageUtil.isEnglish() ? "Incorrect PIN" : "PIN incorrect";
                    pinBuffer = "";
                    return true;
                }
                pinStage = 2;
                pinBuffer = "";
                pinMessage = LanguageUtil.isEnglish() ? "Enter new PIN" : "Nouveau code PIN";
            } else {
                // Stage 2 stores the new PIN, closes the editor and saves.
                PhoneSecurity.setPin(state, pinBuffer);
                pinEditing = false;
                pinBuffer = "";
                PhoneDataManager.saveAsync();
            }
            return true;
        }
        // Codes 48 to 57 map in order to the characters 0 to 9, so code 53 appends 5.
        if (keyCode >= 48 && keyCode <= 57 && pinBuffer.length() < 4) {
            pinBuffer += (char) ('0' + (keyCode - 48));
            return true;
        }
        // A second block of ten codes, 320 to 329, maps to digits the same way.
        if (keyCode >= 320 && keyCode <= 329 && pinBuffer.length() < 4) {
            pinBuffer += (char) ('0' + (keyCode - 320));
            return true;
        }
        // Any other key is left for the caller, even while editing.
        return false;
    }
}
