/*
 * Draws a phone app inside a given rectangle each frame and turns clicks and typed keys into
 * contact, dialing, call-history and call actions sent through PhoneSocialClient. render is the
 * entry point: it takes the current call from PhoneSocialState, loads contacts, identity and
 * history when needed, times out expired calls, then shows either the in-call screen or one of
 * four tab views above a bottom tab bar. Server replies come back through callbacks that write
 * into this object's fields, and realtime events reach onEvent through the listener added in the
 * constructor and removed in dispose. Controls act while they are drawn, and several take a click
 * flag that is cleared while the block or rename dialog is open.
 */
package net.velneza.client.phone.apps;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

import net.velneza.client.phone.PhoneAudioPolicy;
import net.velneza.client.phone.PhoneNumberFormatter;
import net.velneza.client.phone.gui.ModernLeaguePhoneScreen;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.client.phone.social.PhoneCallAudioManager;
import net.velneza.client.phone.social.PhoneRingtoneManager;
import net.velneza.client.phone.social.PhoneSocialClient;
import net.velneza.client.phone.social.PhoneSocialState;
import net.velneza.client.session.SessionManager;
import net.velneza.items.ItemBackendClient;
import net.velneza.sound.SoundManager;
import net.velneza.util.DisplayTimeZone;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_1113;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_5481;

/** Phone app: contacts, keypad, call history, contact requests and the in-call screen. */
public final class PhoneApp {
        private static final int BG = 0xFF0B101B, CARD_BG = 0xFF121A2A, CARD_HOVER = 0xFF19243A, CARD_BORDER = 0xFF22314A;
        private static final int CYAN = 0xFF38BDF8;

        private static final int GREEN = 0xFF10B981, RED = 0xFFEF4444, AMBER = 0xFFF59E0B, MUTED = 0xFF94A3B8, SUBTITLE = 0xFF64748B;
        /**
         * Chooses what render shows above the tab bar; CONTACTS and REQUESTS share renderPeople,
         * which reads mode to pick the array and the row fields.
         */
        private enum Mode {
                CONTACTS,
                DIAL,
                HISTORY,
                REQUESTS
        }

        private Mode mode = Mode.CONTACTS;
        /**
         * The load callbacks replace contacts, requests and blockedNumbers as a whole; history is
         * instead built up page by page in loadHistory.
         */
        private JsonArray contacts = new JsonArray(), requests = new JsonArray(), history = new JsonArray(),
                        blockedNumbers = new JsonArray();
        /**
         * Cursor object the server returns as next_cursor, sent back as is to fetch the following
         * page; null asks for the first page.
         */
        private JsonObject historyCursor;
        /**
         * historyHasMore starts true so the first page can be asked for; historyLoading stops a
         * second history request while one is in flight.
         */
        private boolean historyHasMore = true, historyLoading;
        /**
         * An empty string means unset for each of these; a non-blank pendingBlockNumber opens the
         * block dialog and a non-blank error shows the red banner.
         */
        private String ownNumber = "", dialNumber = "", pendingBlockNumber = "", search = "", error = "";
        /**
         * setScrollOffset and the list renderers work on targetScroll, while rows are shifted by
         * scroll, which render derives from targetScroll each frame.
         */
        private float scroll, targetScroll;
        private int maxScroll;
        /**
         * loaded false makes the next render call load(); loading stops a second contact request
         * from starting before the first replies.
         */
        private boolean loaded, loading;
        /**
         * The call shown on the call screen; a STORY status marks a local scripted call that
         * render does not overwrite from the shared snapshot.
         */
        private JsonObject activeCall;
        /**
         * True while a respond or end request is in flight, so the call buttons are replaced by a
         * sync message; the reply, a failure, or an incoming or update event clears it.
         */
        private boolean callActionPending;
        /**
         * Copy of the contact row being renamed; while it is non-null the rename dialog is shown
         * and typed keys go to renameBuffer.
         */
        private JsonObject renameContact;
        private String renameBuffer = "";

        private class_1113 storySound;
        /**
         * Held as one instance so that dispose removes exactly the listener that the constructor
         * added.
         */
        private final Consumer<ItemBackendClient.SocialEvent> realtime = this::onEvent;
        /**
         * Registers for realtime events, attaches call audio and seeds activeCall from shared
         * state so a call already in progress shows at once; dispose is the only place the
         * listener is removed.
         */
        public PhoneApp() {
                PhoneSocialClient.get().addListener(realtime);
                PhoneCallAudioManager.get().attach();
                activeCall =
                                PhoneSocialState.get().activeCallSnapshot();
        }

        private boolean en() {
                return LanguageUtil.isEnglish();
        }

        /**
         * Returns the English text when the language is English, otherwise the French one; e.g.
         * tr("Clavier", "Keypad") gives Keypad in English.
         */
        private String tr(String fr, String english) {
                return en() ? english : fr;
        }

        /**
         * Starts three requests whose replies can arrive in any order: contacts with pending
         * requests, the player's own number with the block list, and the first history page. Only
         * the contacts reply sets loaded, and it does so on failure too, so render does not retry
         * every frame.
         */
        private void load() {
                if (loading)
                        return;
                // Runs on every load, including reloads caused by contact events or accepted
                // requests.
                PhoneSocialClient.get().markNotificationsRead("Contacts");
                loading = true;
                PhoneSocialClient.get().loadContacts(j -> {
                        loading = false;
                        loaded = true;
                        contacts = j.has("contacts") ? j.getAsJsonArray("contacts") : new JsonArray();
                        requests = j.has("pending") ? j.getAsJsonArray("pending") : new JsonArray();
                        error = "";
                        // Shared phone state is reconciled only after a successful contact load.
                        PhoneSocialState.get().reconcile();
                }, e -> {
                        loading = false;
                        loaded = true;
                        error = e;
                });
                // A failure here only sets the banner text; loaded and the contact lists are left
                // as they are.
                PhoneSocialClient.get().loadPhoneIdentity(j -> {
                        ownNumber = str(j, "phone_number");
                        blockedNumbers = j.has("blocked") ? j.getAsJsonArray("blocked") : new JsonArray();
                }, this::setError);
                loadHistory(false);
        }

        /**
         * With append false the first page replaces history; with append true historyCursor is
         * sent and the next page is added after the rows already held.
         */
        private void loadHistory(boolean append) {
                // Skips while a page is in flight, and skips appending once the server has
                // reported no more pages.
                if (historyLoading || (append && !historyHasMore))
                        return;
                historyLoading = true;
                PhoneSocialClient.get().loadCallHistory(append ? historyCursor : null, j -> {
                        historyLoading = false;
                        JsonArray page = j.has("calls") ? j.getAsJsonArray("calls") : new JsonArray();
                        // history is cleared only when the reply arrives, so the old rows stay
                        // visible while the first page is loading.
                        if (!append)
                                history = new JsonArray();
                        // Rows are kept unique by id: holding a,b and receiving b,c yields a,b,c.
                        // Rows without an id all count as the same empty id, so only the first of
                        // them is kept.
                        Set<String> seen = new HashSet<>();
                        for (JsonElement e : history)
                                seen.add(str(e.getAsJsonObject(), "id"));
                        for (JsonElement e : page)
                                if (seen.add(str(e.getAsJsonObject(), "id")))
                                        history.add(e);
                        // A missing has_more counts as false and hides Load more; a missing or
                        // null next_cursor resets the cursor to null.
                        historyHasMore = j.has("has_more") && j.get("has_more").getAsBoolean();
                        historyCursor = j.has("next_cursor") && !j.get("next_cursor").isJsonNull()
                                        ? j.getAsJsonObject("next_cursor")
                                        : null;
                }, e -> {
                        historyLoading = false;
                        setError(e);
                });
        }

        /**
         * Any PHONE_CONTACT_ event forces a full contact reload, incoming or updated calls release
         * the call buttons, and a story call becomes a local STORY call with an optional voice
         * clip.
         */
        private void onEvent(ItemBackendClient.SocialEvent ev) {
                if (ev.type.startsWith("PHONE_CONTACT_")) {
                        // Reload the full contact list rather than patching it from the event
                        loaded = false;
                        load();
                }
                if (ev.type.equals("PHONE_CALL_INCOMING") || ev.type.equals("PHONE_CALL_UPDATE"))
                        callActionPending = false;
                if (ev.type.equals("PHONE_STORY_CALL")) {
                        // The payload is deep-copied before the status is changed, so the event
                        // object itself is left untouched.
                        activeCall = ev.payload.deepCopy();
                        activeCall.addProperty("status", "STORY");
                        String sound = str(activeCall, "sound_id");
                        // No clip plays when sound_id is missing, null or blank, since str returns
                        // an empty string for each.
                        if (!sound.isBlank())
                                storySound = SoundManager.playVoice(sound,
                                                PhoneAudioPolicy.gain(1f), "ONE_SHOT", 0f, 0f, true);
                }
        }

        /**
         * Called every frame with the area to fill and the mouse state; the click flag is handed
         * to each control, which acts only when the mouse is also over it.
         */
        public void render(class_332 g, class_327 f, int x, int y, int w, int h, double mx, double my, boolean click) {
                JsonObject sharedCall = PhoneSocialState.get().activeCallSnapshot();
                // A local STORY call wins; otherwise the shared snapshot, which may be null,
                // replaces activeCall every frame, so calls started or ended elsewhere show up
                // here.
                if (activeCall == null || !"STORY".equals(str(activeCall, "status")))
                        activeCall = sharedCall;
                if (!loaded)
                        load();
                scroll = class_3532.method_16439(0.25f, scroll, targetScroll);
                g.method_25294(x, y, x + w, y + h, BG);
                // Ends a real call on this side once expires_at_ms has passed: an ACTIVE call ends
                // with reason time_limit and any other status, such as RINGING, with no_answer.
                // The ended copy goes to the ringtone manager and the shared call is cleared so
                // other views agree.
                if (activeCall != null && activeCall.has("expires_at_ms")
                                && activeCall.get("expires_at_ms").getAsLong() <= System.currentTimeMillis()
                                && !"STORY".equals(str(activeCall, "status"))) {
                        JsonObject ended = activeCall.deepCopy();
                        ended.addProperty("status", "ENDED");
                        ended.addProperty("end_reason",
                                        "ACTIVE".equals(str(activeCall, "status")) ? "time_limit" : "no_answer");
                        PhoneRingtoneManager.get().onCallState(ended);
                        activeCall = null;
                        PhoneSocialState.get().applyCall(null);
                        PhoneSocialState.get().reconcile();
                }
                // Story calls that carry expires_at_ms close themselves the same way and stop the
                // voice clip; without that key they stay until Close is pressed.
                if (activeCall != null && "STORY".equals(str(activeCall, "status"))
                                && activeCall.has("expires_at_ms")
                                && activeCall.get("expires_at_ms").getAsLong() <= System.currentTimeMillis()) {
                        SoundManager.stopVoice();
                        storySound = null;
                        activeCall = null;
                }
                // ENDED and DECLINED calls fall through to the normal tabs, and any other status
                // takes the whole area. The call screen gets no clicks while the block dialog is
                // open, and the dialog is drawn over it.
                if (activeCall != null && !"ENDED".equals(str(activeCall, "status"))
                                && !"DECLINED".equals(str(activeCall, "status"))) {
                renderCall(g, f, x, y, w, h, mx, my, click && pendingBlockNumber.isBlank());
                if (!pendingBlockNumber.isBlank())
                    renderBlockConfirmation(g, f, x, y, w, h, mx, my, click);
                return;
                }

                // Tab bar occupies the bottom 34 px
                int tabH = 34;
                // With h = 300 the tab bar starts at y + 266 and the content area runs from y + 4
                // to y + 262.
                int tabY = y + h - tabH;
                int contentY = y + 4, contentH = h - tabH - 8;

                switch (mode) {
                        case CONTACTS:
                        case REQUESTS:
                                renderPeople(g, f, x, contentY, w, contentH, mx, my, click);
                                break;
                        case DIAL:
                                renderDial(g, f, x, contentY, w, contentH, mx, my, click);
                                break;
                        case HISTORY:
                                renderHistory(g, f, x, contentY, w, contentH, mx, my, click);
                                break;
                }

                // Bottom tab bar
                ModernRenderer.drawVerticalGradient(g, x, tabY, w, tabH, 0xFF141F36, 0xFF0E1626);
                g.method_25294(x, tabY, x + w, tabY + 1,
                                0x3038BDF8);

                // Four tabs of equal width, at least 34 px each, with 2 px gaps; e.g. w = 200
                // gives tabW = 45 and tabs starting at x+8, x+55, x+102 and x+149.
                int segments = 4;
                int tabW = Math.max(34, (w - 20) / segments);
                int startX = x + 8;

                renderTab(g, f, startX,             tabY + 5, tabW, mode == Mode.CONTACTS, "👥 " + tr("Contacts", "Contacts"), "👥", mx, my, click,
                                Mode.CONTACTS);
                renderTab(g, f, startX + tabW + 2,  tabY + 5, tabW, mode == Mode.DIAL, "☎ " + tr("Clavier", "Keypad"), "☎", mx, my, click, Mode.DIAL);
                renderTab(g, f, startX + 2*(tabW+2), tabY + 5, tabW, mode == Mode.HISTORY, "↺ " + tr("Récents", "Recents"), "↺",mx, my, click, Mode.HISTORY);
                // The requests tab shows the pending count, e.g. +3, or a bare + when there are
                // none.
                boolean hasRequests = requests.size() > 0;
                String reqStr = hasRequests ? "+" + requests.size() : "+";
                renderTab(g, f, startX + 3*(tabW+2), tabY + 5, tabW, mode == Mode.REQUESTS, reqStr, reqStr,mx, my, click, Mode.REQUESTS);

                // The banner is as wide as the translated text plus 20 px and sits 22 px above the
                // tab bar; error is only cleared by a successful contact load.
                if (!error.isBlank()) {
                    int ew = f.method_1727(translateError(error)) + 20;
                    int ex = x + (w - ew) / 2;
                    int ey = tabY - 22;
                    ModernRenderer.drawRoundedRectWithBorder(g, ex, ey, ew, 18, 4, 0xF0181116, RED, 1);
                    g.method_25300(f, translateError(error), x + w / 2, ey + 5, 0xFFFF6B6B);
                }
                // Drawn last so the dialog covers the list and the tab bar.
                if (!pendingBlockNumber.isBlank())
                    renderBlockConfirmation(g, f, x, y, w, h, mx, my, click);
        }

        /**
         * Draws one tab and, on click, switches mode and resets both scroll values. The full label
         * is shown only when the tab is at least 70 px wide, otherwise just the icon.
         */
        private void renderTab(class_332 g, class_327 f,
                               int x, int y, int w, boolean active,
                               String label, String icon, double mx, double my, boolean click, Mode to) {
                boolean hover = inside(mx, my, x, y, w, 24);
                int bg     = active ? 0xFF1E2D44 : (hover ? 0x401E2D44 : 0x15111A28);
                int border = active ? CYAN       : (hover ? 0x8038BDF8 : 0x302A3956);
                ModernRenderer.drawRoundedRectWithBorder(g, x, y, w, 24, 6, bg, border, 1);
                String text = w >= 70 ? label : icon;
                int color  = active ? 0xFFFFFFFF : (hover ? 0xFFCBD5E1 : MUTED);
                g.method_25300(f, text, x + w / 2, y + 8, color);
                if (click && hover) {
                    mode = to;
                    scroll = 0;
                    targetScroll = 0;
                    // Opening Recents with an empty list asks for the first page again, e.g. after
                    // an earlier failed load.
                    if (to == Mode.HISTORY && history.isEmpty())
                        loadHistory(false);
                }
        }

        private void renderDial(class_332 g, class_327 f, int x, int y, int w, int h, double mx, double my, boolean click) {
                String own = tr("Votre numéro : ", "Your number: ") + formatPhone(ownNumber);
                g.method_25300(f, own, x + w / 2, y + 6, MUTED);
                int top = y + 20;
                int inputH = 34;
                ModernRenderer.drawRoundedRectWithBorder(g, x + 12, top, w - 24, inputH, 8, CARD_BG, CARD_BORDER, 1);
                // Shows a 4–15 digits hint while nothing is typed, otherwise the formatted number.
                String placeholder = dialNumber.isBlank() ? (en() ? "4–15 digits" : "4–15 chiffres") : formatPhone(dialNumber);
                int textColor = dialNumber.isBlank() ? SUBTITLE : 0xFFFFFFFF;
                g.method_25300(f, "§l" + placeholder, x + w / 2, top + 12, textColor);

                String[] keys = {"1","2","3","4","5","6","7","8","9","⌫","0","☎"};
                // Key width is a third of the width less 32 px, kept between 34 and 48; e.g. w =
                // 200 gives 168 / 3 = 56, capped to 48, and a grid 156 px wide.
                int cellSize = Math.max(34, Math.min(48, (w - 32) / 3));
                int keyH = 32;
                int gridW = cellSize * 3 + 12;
                int ox = x + (w - gridW) / 2, oy = top + 42;
                for (int i = 0; i < keys.length; i++) {
                    // Index i goes to column i % 3 and row i / 3 with 6 px gaps, so ⌫ at index 9
                    // lands in row 3, column 0.
                    int cx = ox + (i % 3) * (cellSize + 6), cy = oy + (i / 3) * (keyH + 6);
                    String key = keys[i];
                    boolean special = key.equals("☎");
                    boolean del = key.equals("⌫");
                    boolean hover = inside(mx, my, cx, cy, cellSize, keyH);
                    int bg = special ? (hover ? 0xFF059669 : GREEN) : (hover ? 0xFF22324C : CARD_BG);
                    int border = special ? GREEN : (hover ? CYAN : CARD_BORDER);
                    ModernRenderer.drawRoundedRectWithBorder(g, cx, cy, cellSize, keyH, 8, bg, border, 1);
                    int color = special ? 0xFFFFFFFF : (del ? RED : 0xFFFFFFFF);
                    g.method_25300(f, "§l" + key, cx + cellSize / 2, cy + 11, color);
                    if (click && hover) dialKey(key);
                }

                // Status footnote
                int footerY = oy + 4 * (keyH + 6) + 4;
                // The footnote is drawn only when it fits below the fourth key row inside the
                // content height.
                if (footerY + 12 <= y + h)
                    g.method_25300(f, tr("Numéros VelneZa vérifiés", "Verified VelneZa numbers"),
                                x + w / 2, footerY, SUBTITLE);
        }

        /**
         * Used by both the on-screen keys and the keyboard: ⌫ drops the last digit, ☎ checks the
         * number and dials, and any other key is appended while fewer than 15 characters are held,
         * so a 16th digit is ignored.
         */
        private void dialKey(String key) {
                if ("⌫".equals(key)) {
                        if (!dialNumber.isEmpty())
                                dialNumber = dialNumber.substring(0, dialNumber.length() - 1);
                        return;
                }
                if ("☎".equals(key)) {
                        if (PhoneNumberFormatter.isValid(dialNumber))
                                startNumberCall(dialNumber);
                        else
                                setError("invalid_phone_number");
                        return;
                }
                if (dialNumber.length() < 15)
                        dialNumber += key;
        }

        /**
         * On success the returned call becomes both the shown and the shared call, and history
         * reloads from the first page so the new call appears; errors go to the banner.
         */
        private void startNumberCall(String number) {
                PhoneSocialClient.get().startCallByNumber(number, j -> {
                        activeCall = j;
                        PhoneSocialState.get().applyCall(j);
                        loadHistory(false);
                }, this::setError);
        }

        /**
         * Content height counts every row plus 38 px for Load more when more pages exist; e.g. 5
         * rows in h = 250 with no more pages gives 310 px and maxScroll 70.
         */
        private void renderHistory(class_332 g, class_327 f, int x, int y, int w, int h, double mx, double my, boolean click) {
                int rowH = 56, gap = 6;
                int contentH = history.size() * (rowH + gap) + (historyHasMore ? 38 : 0);
                maxScroll = Math.max(0, contentH - h + 10);
                targetScroll = class_3532.method_15363(targetScroll, 0, maxScroll);
                // Rows drawn outside the list area are clipped until the disableScissorSafe call
                // at the end of this method.
                ModernLeaguePhoneScreen.enableLocalScissor(g, x, y, w, h);

                int rowY = y + 6 - (int) scroll;
                // The empty-list text is held back while a page is loading.
                if (history.isEmpty() && !historyLoading) {
                    g.method_25300(f, "📞", x + w / 2, y + h / 2 - 14, SUBTITLE);
                    g.method_25300(f, tr("Aucun appel récent", "No recent calls"), x + w / 2, y + h / 2, MUTED);
                }

                String self = SessionManager.getAuthenticatedPlayerUuid();
                for (JsonElement e : history) {
                        JsonObject row = e.getAsJsonObject();
                        // A row is outgoing when caller_uuid matches this player, ignoring case;
                        // with no authenticated uuid only rows with an empty caller_uuid match.
                        // The name and number are then taken from the callee side.
                        boolean outgoing = str(row, "caller_uuid").equalsIgnoreCase(self == null ? "" : self);
                        String name = str(row, outgoing ? "callee_name" : "caller_name");
                        String number = str(row, outgoing ? "callee_number" : "caller_number");
                        String status = callStatus(row);
                        boolean hover = inside(mx, my, x + 8, rowY, w - 16, rowH);
                        ModernRenderer.drawRoundedRectWithBorder(g, x + 8, rowY, w - 16, rowH, 7, hover ? CARD_HOVER : CARD_BG, hover ? 0x8038BDF8 : CARD_BORDER, 1);

                        // Outgoing rows get a cyan up-right arrow, declined incoming ones a red
                        // arrow and other incoming ones green; the check compares the localized
                        // text from callStatus in both languages.
                        String arrow = outgoing ? "§b↗ " : (("Declined".equals(status) || "Refusé".equals(status)) ? "§c↙ " : "§a↙ ");
                        g.method_51433(f, arrow + "§f§l" + name, x + 14, rowY + 8, 0xFFFFFFFF, false);
                        
                        // Phone number (scaled down to avoid overlap)
                        g.method_51448().method_22903();
                        // The offset and the 0.82 factor are applied first, which is why the
                        // number is drawn at 0,0; the call after it undoes them before the next
                        // line.
                        g.method_51448().method_46416(x + 14, rowY + 22, 0);
                        g.method_51448().method_22905(0.82f, 0.82f, 1.0f);
                        g.method_51433(f, "§7" + formatPhone(number), 0, 0, MUTED, false);
                        g.method_51448().method_22909();
                        
                        // Status and date on a separate line
                        g.method_51448().method_22903();
                        // Same pattern for the date and status line, at a 0.80 factor.
                        g.method_51448().method_46416(x + 14, rowY + 35, 0);
                        g.method_51448().method_22905(0.80f, 0.80f, 1.0f);
                        String dateStr = callDate(row);
                        g.method_51433(f, "§8" + dateStr + " - " + status, 0, 0, SUBTITLE, false);
                        g.method_51448().method_22909();

                        // Action buttons
                        int callBtnX = x + w - 58;
                        int blockBtnX = x + w - 34;
                        // Both actions ignore clicks while the block dialog is open, and each
                        // lambda keeps this row's number; the block button only opens the
                        // confirmation.
                        button(g, f, callBtnX, rowY + 18, 20, 20, "☎", mx, my, click && pendingBlockNumber.isBlank(), () -> startNumberCall(number));
                        button(g, f, blockBtnX, rowY + 18, 20, 20, "⊘", mx, my, click && pendingBlockNumber.isBlank(), () -> blockNumber(number));
                        rowY += rowH + gap;
                }
                // Load more shows an ellipsis while a page is in flight, and loadHistory ignores
                // repeat clicks until the reply arrives.
                if (historyHasMore) {
                    int bw = Math.min(120, w - 40);
                    button(g, f, x + (w - bw) / 2, rowY + 4, bw, 26,
                            historyLoading ? "…" : tr("Charger plus", "Load more"), mx, my, click && pendingBlockNumber.isBlank(), () -> loadHistory(true));
                }
                ModernLeaguePhoneScreen.disableScissorSafe(g);
        }

        /**
         * Lists contacts or pending requests under a search field. The search text is only
         * displayed here; keyPressed uses it to look up a player, and it does not filter this
         * list.
         */
        private void renderPeople(class_332 g,
                                  class_327 f,
                                  int x,
                                  int y,
                                  int w,
                                  int h,
                                  double mx,
                                  double my,
                                  boolean click) {
        int searchY = y + 4;
        ModernRenderer.drawRoundedRectWithBorder(g, x + 8, searchY, w - 16, 26, 6, CARD_BG, CARD_BORDER, 1);
                String search = this.search.isBlank()
                                ? "§7⌕ " + tr("Rechercher un joueur…", "Search player…")
                                : "§f⌕ " + this.search;
        g.method_51433(f,
                       f.method_27523(search, w - 24),
                       x + 14,
                       searchY + 9,
                       0xFFFFFFFF,
                       false);

        int listY = searchY + 32;
        // Height counts rows only; e.g. 4 rows of 62 px in listH = 200 gives 248 px and maxScroll
        // 48.
        int listH = h - 36;
        JsonArray list = mode == Mode.CONTACTS ? contacts : requests;
        int rowH = 56;
        int gap = 6;

        int total = list.size() * (rowH + gap);
        maxScroll = Math.max(0, total - listH);
        targetScroll = class_3532.method_15363(targetScroll, 0, maxScroll);

        ModernLeaguePhoneScreen.enableLocalScissor(g, x, listY, w, listH);

        int rowY = listY + 4 - (int) scroll;
        // The same no-contacts text is shown in both modes, including REQUESTS.
        if (list.isEmpty()) {
            g.method_25300(f, "👥", x + w / 2, listY + listH / 2 - 14, SUBTITLE);
            g.method_25300(f,
                           tr("Aucun contact pour le moment", "No contacts yet"),
                           x + w / 2,
                           listY + listH / 2,
                           MUTED);
        }

        for (JsonElement el : list) {
            JsonObject o = el.getAsJsonObject();
            // Contacts show display_name, or username when that is blank; request rows use
            // sender_name and sender_uuid instead.
            String name = mode == Mode.CONTACTS
                          ? (str(o, "display_name").isBlank() ? str(o, "username") : str(o, "display_name"))
                          : str(o, "sender_name");
            String uuid = mode == Mode.CONTACTS ? str(o, "uuid") : str(o, "sender_uuid");
            boolean hover = inside(mx, my, x + 8, rowY, w - 16, rowH);
            ModernRenderer.drawRoundedRectWithBorder(g, x + 8, rowY, w - 16, rowH, 7, hover ? CARD_HOVER : CARD_BG,
                            hover ? 0x8038BDF8 : CARD_BORDER, 1);

            // Avatar circle with initials
            int avatarX = x + 14, avatarY = rowY + 14, avatarSz = 26;
            // The frame color and initial depend only on the name, so a contact keeps the same
            // color between frames.
            int col = avatarColor(name);
            ModernRenderer.drawRoundedRectWithBorder(g, avatarX, avatarY, avatarSz, avatarSz, 6, 0xFF0F172A, col, 1);
            // Blank names show ?; otherwise the first character is upper-cased with the root
            // locale, so the result does not change with the system language.
            String initial = name.isEmpty() ? "?" : name.substring(0, 1).toUpperCase(Locale.ROOT);
            g.method_25300(f, initial, avatarX + avatarSz / 2, avatarY + 8, col);

            // Text content (must avoid action buttons on the right)
            g.method_51433(f, "§f§l" + f.method_27523(name, w - 74), x + 46, rowY + 12, 0xFFFFFFFF, false);

            if (mode == Mode.CONTACTS) {
                String num = str(o, "phone_number");
                String sub = "§7" + formatPhone(num);
                g.method_51448().method_22903();
                g.method_51448().method_46416(x + 46, rowY + 28, 0);
                g.method_51448().method_22905(0.82f, 0.82f, 1.0f);
                g.method_51433(f, sub, 0, 0, MUTED, false);
                g.method_51448().method_22909();

                int smsBtnX = x + w - 58;
                int phoneBtnX = x + w - 34;
                int actionY = rowY + 18;
                int actionSize = 20;
                // A click on the row body, not on either action button, opens the rename dialog
                // with the current alias, and only when no rename is already open.
                boolean overAction = inside(mx, my, smsBtnX, actionY, actionSize, actionSize)
                                || inside(mx, my, phoneBtnX, actionY, actionSize, actionSize);
                if (click && hover && !overAction && renameContact == null) {
                    renameContact = o.deepCopy();
                    renameBuffer = str(o, "alias");
                }

                // Both action buttons ignore clicks while renaming; the rename dialog itself is
                // drawn after the whole list.
                button(g, f, smsBtnX, actionY, actionSize, actionSize, "✉", mx, my, click && renameContact == null, () -> openSms(uuid, name));
                button(g, f, phoneBtnX, actionY, actionSize, actionSize, "☎", mx, my, click && renameContact == null, () -> {
                    // Call by number when available, otherwise by player
                    if (!num.isBlank())
                        startNumberCall(num);
                    else
                        PhoneSocialClient.get().startCall(uuid, j -> {
                            // Unlike startNumberCall, a call by player uuid does not reload
                            // history.
                            activeCall = j;
                            PhoneSocialState.get().applyCall(j);
                        }, this::setError);
                });
            } else {
                // Pending requests with Accept/Reject buttons
                int btnAccX = x + w - 58;
                int btnRejX = x + w - 34;
                int certBtnY = rowY + 18;
                // Accept and reject answer the request by its id and then reload contacts and
                // requests; unlike the contact buttons, they get the raw click flag.
                button(g, f, btnAccX, certBtnY, 21, 20, "✓", mx, my, click,
                                () -> PhoneSocialClient.get().respondContact(str(o, "id"), true, r -> {
                                    loaded = false;
                                    load();
                                }, this::setError));
                button(g, f, btnRejX, certBtnY, 21, 20, "×", mx, my, click,
                                () -> PhoneSocialClient.get().respondContact(str(o, "id"), false, r -> {
                                    loaded = false;
                                    load();
                                }, this::setError));
            }
            rowY += rowH + gap;
        }

        ModernLeaguePhoneScreen.disableScissorSafe(g);

        // Drawn after clipping is turned off so the dialog is not cut to the list area.
        if (renameContact != null)
                renderRenameContact(g, f, x, y, w, h, mx, my, click);
        }

        /**
         * Rename dialog centered in the given area, at most 180 px wide, shifted by 520 on the
         * third axis where the block dialog uses 500. Text arrives through charTyped and
         * keyPressed, and a blank buffer shows a hint that the default name is used.
         */
        private void renderRenameContact(class_332 g,
                                         class_327 f,
                                         int x,
                                         int y,
                                         int w,
                                         int h,
                                         double mx,
                                         double my,
                                         boolean click) {
                // E.g. w = 200 gives mw = 180 and mh = 108, with the dialog's left edge at x + 10.
                int mw = Math.min(180, w - 18), mh = 108, mx0 = x + (w - mw) / 2, my0 = y + (h - mh) / 2;
                g.method_51448().method_22903();
                g.method_51448().method_46416(0, 0, 520);
                ModernRenderer.drawRoundedRectWithBorder(g, mx0, my0, mw, mh, 9, 0xFC101724, CYAN, 1);
                g.method_25300(f, tr("Renommer le contact", "Rename contact"), x + w / 2, my0 + 12, 0xFFFFFFFF);
                ModernRenderer.drawRoundedRectWithBorder(g, mx0 + 10, my0 + 34, mw - 20, 26, 6, 0xFF182338, CYAN, 1);
                String txt = renameBuffer.isBlank() ? "§7" + tr("Nom Minecraft par défaut", "Default Minecraft name")
                                : "§f" + renameBuffer;
                g.method_51433(f, f.method_27523(txt, mw - 32), mx0 + 16, my0 + 43, 0xFFFFFFFF, false);
                // The two buttons split the width less 28 px; e.g. mw = 180 gives 76 px each, at
                // mx0 + 10 and mx0 + 94.
                int bw = (mw - 28) / 2;
                button(g, f, mx0 + 10, my0 + 70, bw, 24, tr("Annuler", "Cancel"), mx, my, click, () -> {
                        renameContact = null;
                        renameBuffer = "";
                });
                button(g, f, mx0 + 18 + bw, my0 + 70, bw, 24, tr("Sauver", "Save"), mx, my, click, this::saveContactAlias);
                g.method_51448().method_22909();
        }

        /**
         * Sends the alias with the contact's revision, at least 1 when the row has none. Success
         * closes the dialog and reloads; a contact_revision_conflict also closes and reloads so
         * the fresh row can be edited again, while other errors keep the dialog and the typed
         * text.
         */
        private void saveContactAlias() {
                if (renameContact == null)
                        return;
                String uuid = str(renameContact, "uuid");
                int revision = (int) Math.max(1, numLong(renameContact, "revision"));
                PhoneSocialClient.get().renameContact(uuid, renameBuffer, revision, j -> {
                        renameContact = null;
                        renameBuffer = "";
                        loaded = false;
                        load();
                }, e -> {
                        if ("contact_revision_conflict".equals(e)) {
                                renameContact = null;
                                renameBuffer = "";
                                loaded = false;
                                load();
                        }
                        setError(e);
                });
        }

        /**
         * Hands the peer to SMSApp through prepareTarget, then switches apps only when the current
         * screen is the phone screen.
         */
        private void openSms(String peer, String name) {
                SMSApp.prepareTarget(peer, name);
                if (class_310.method_1551().field_1755 instanceof ModernLeaguePhoneScreen phone)
                        phone.openApp(ModernLeaguePhoneScreen.AppType.SMS);
        }

        /**
         * Only stages the number, and blocking waits for confirmation; blank numbers are ignored
         * so no empty dialog opens.
         */
        private void blockNumber(String number) {
                if (!number.isBlank())
                        pendingBlockNumber = number;
        }

        /**
         * Confirmation for pendingBlockNumber. Block clears the field before the request, so the
         * dialog closes at once; on success the reply is added to blockedNumbers, any shown call
         * is ended with reason blocked, shared state is cleared and contacts reload.
         */
        private void renderBlockConfirmation(class_332 g, class_327 f, int x, int y, int w, int h, double mx, double my, boolean click) {
                int mw = Math.min(180, w - 16), mh = 90, mx0 = x + (w - mw)/2, my0 = y + (h - mh)/2;
                g.method_51448().method_22903();
                g.method_51448().method_46416(0,0,500);
                ModernRenderer.drawRoundedRectWithBorder(g, mx0, my0, mw, mh, 10, 0xFC101724, RED, 1);
                g.method_25300(f, tr("Bloquer ce numéro ?", "Block this number?"), x+w/2, my0+12, 0xFFFFFFFF);
                g.method_25300(f, "§7" + formatPhone(pendingBlockNumber), x+w/2, my0+28, MUTED);

                int bw = (mw-28)/2;
                button(g, f, mx0+10, my0+52, bw, 24, tr("Annuler", "Cancel"), mx, my, click, () -> pendingBlockNumber = "");
                button(g, f, mx0+18+bw, my0+52, bw, 24, tr("Bloquer", "Block"), mx, my, click, () -> {
                    String n = pendingBlockNumber;
                    pendingBlockNumber = "";
                    PhoneSocialClient.get().setNumberBlocked(n, true, j -> {
                        blockedNumbers.add(j);
                        // The ringtone manager gets an ended copy only when a call was shown, but
                        // the shared call is cleared either way.
                        if (activeCall != null) {
                            JsonObject ended = activeCall.deepCopy();
                            ended.addProperty("status", "ENDED");
                            ended.addProperty("end_reason", "blocked");
                            PhoneRingtoneManager.get().onCallState(ended);
                        }
                        activeCall = null;
                        PhoneSocialState.get().applyCall(null);
                        loaded = false; load();
                    }, this::setError);
                });
                g.method_51448().method_22909();
        }

        /**
         * Labels are chosen in order: declined by status or reason, then no_answer, then a
         * duration in whole seconds when accepted and ended times fit together, then Ended for a
         * blank or time_limit reason and Interrupted for any other. E.g. accepted 10000 and ended
         * 73500 ms gives Duration 63s.
         */
        private String callStatus(JsonObject row) {
                String status = str(row, "status"), reason = str(row, "end_reason");
                if ("DECLINED".equals(status) || "declined".equals(reason)) return en() ? "Declined" : "Refusé";
                if ("no_answer".equals(reason)) return en() ? "No answer" : "Sans réponse";
                long started = numLong(row, "accepted_at_ms"), ended = numLong(row, "ended_at_ms");
                if (started > 0 && ended >= started) return (en() ? "Duration " : "Durée ") + ((ended - started) / 1000L) + "s";
                return reason.isBlank() || "time_limit".equals(reason) ? (en() ? "Ended" : "Terminé") : (en() ? "Interrupted" : "Interrompu");
        }

        /**
         * created_at_ms defaults to 0 when absent; English puts month before day, French day
         * before month.
         */
        private String callDate(JsonObject row) {
                return DisplayTimeZone.format(numLong(row, "created_at_ms"), en() ? "MM/dd HH:mm" : "dd/MM HH:mm",
                                en());
        }

        /**
         * A STORY call shows the caller, the transcript wrapped to w - 30 at 12 px per line, and a
         * Close button that stops the voice clip. Any other call shows the peer, a countdown,
         * audio controls when ACTIVE, and accept, decline or hang-up buttons.
         */
        private void renderCall(class_332 g, class_327 f, int x, int y, int w, int h,
                                double mx, double my, boolean click) {
                String status = str(activeCall, "status");
                if ("STORY".equals(status)) {
                        g.method_25300(f, "☎", x + w/2, y + 36, CYAN);
                        g.method_25300(f, "§f§l" + str(activeCall,"caller_name"), x + w/2, y + 60, 0xFFFFFFFF);
                        int ty = y + 84;
                        for (class_5481 line : f.method_1728(class_2561.method_43470(str(activeCall,"transcript")), w - 30)) {
                                g.method_35719(f, line, x + w/2, ty, 0xFFE2E8F0);
                                ty += 12;
                        }
                        button(g, f, x + (w - 80) / 2, y + h - 60, 80, 30, tr("Fermer", "Close"), mx, my, click, () -> {
                                SoundManager.stopVoice();
                                storySound = null;
                                activeCall = null;
                        });
                        return;
                }

                String caller = str(activeCall, "caller_uuid");
                String self = SessionManager.getAuthenticatedPlayerUuid();
                // Uses the same caller test as history rows; a call counts as incoming only when
                // it is RINGING and someone else placed it.
                boolean outgoing = caller.equalsIgnoreCase(self == null ? "" : self);
                boolean incoming = "RINGING".equals(status) && !outgoing;
        String peerName = str(activeCall, outgoing ? "callee_name" : "caller_name");
        String peerNumber = str(activeCall, outgoing ? "callee_number" : "caller_number");
                // The id comes from id, or from call_id when id is blank; a blank result makes
                // respond and end do nothing.
                String callId = str(activeCall, "id").isBlank() ? str(activeCall, "call_id") : str(activeCall, "id");

                // Block Button
                if (!peerNumber.isBlank())
                        button(g, f, x + 10, y + 10, 24, 24, "⊘", mx, my, click, () -> blockNumber(peerNumber));
                // Minimize sets the client's screen to null, and nothing in this handler ends the
                // call.
                int mw = f.method_1727(tr("Réduire", "Minimize")) + 14;
                button(g, f, x + w - mw - 10, y + 10, mw, 24, tr("Réduire", "Minimize"), mx, my, click,
                                () -> class_310.method_1551().method_1507(null));

                // The avatar frame grows and shrinks by up to 4 px on a sine of the clock, one
                // cycle about every 1.9 s.
                int pulse = (int) (Math.sin(System.currentTimeMillis() / 300.0 ) * 4.0);
                int avY = y + 42;
                ModernRenderer.drawRoundedRectWithBorder(g, x + (w - 44) / 2 - pulse / 2, avY - pulse / 2, 44 + pulse, 44 + pulse, 12, 0xFF142036, CYAN, 1);
                g.method_25300(f, "☎", x + w / 2, avY + 16, CYAN);

                g.method_25300(f, "§f§l" + peerName, x + w / 2, y + 96, 0xFFFFFFFF);
                String statusLine = incoming ? tr("Appel VelneZa entrant…", "Incoming VelneZa call…")
                              : "ACTIVE".equals(status)
                                        ? tr("Appel VelneZa en cours", "VelneZa call active")
                                        : tr("Appel en cours…", "Calling…");
                g.method_25300(f, statusLine,
                               x + w / 2, y + 110, CYAN);
        if (!peerNumber.isBlank())
            g.method_25300(f, "§7" + formatPhone(peerNumber), x + w / 2, y + 124, MUTED);

                // Time left until expires_at_ms in m:ss, never below zero; e.g. 125000 ms left
                // shows 2:05, and without the key it shows 0:00.
                long end = activeCall.has("expires_at_ms") ? activeCall.get("expires_at_ms").getAsLong() : 0;
                long sec = Math.max(0, (end - System.currentTimeMillis()) / 1000);
                String t = (sec / 60) + ":" + String.format("%02d", sec % 60);
                g.method_25300(f, "⏱ " + t, x + w / 2, y + 140, 0xFFFFFFFF);
                // The audio status line and speaker toggle appear only for ACTIVE calls; the
                // toggle uses the mode read this frame and sets its opposite.
                if ("ACTIVE".equals(status)) {
                    boolean rtpActive = PhoneCallAudioManager.get().isAudioAvailable();
                    String status2 = rtpActive
                            ? "§a● " + tr("SVC et voix de proximité actifs", "SVC and proximity voice active")
                            : "§c● " + tr("Audio vocal indisponible", "Voice audio unavailable");
                    g.method_25300(f, status2, x + w/2, y + 158, 0xFFFFFFFF);

                    boolean speaker = PhoneCallAudioManager.get().isSpeakerMode();
                    int audioButtonWidth = Math.min(176, w - 36);
                    button(g, f, x + (w - audioButtonWidth) / 2, y + 174, audioButtonWidth, 28,
                                    speaker ? "🔊 " + tr("Haut-parleur · 10 blocs", "Speaker · 10 blocks")
                                                    : "🔈 " + tr("Combiné · 4 blocs", "Handset · 4 blocks"),
                                    mx, my, click, () -> PhoneCallAudioManager.get().setSpeakerMode(!speaker));
                }

                int by = y + h - 58;
                // A pending action replaces every button; otherwise an incoming ring gets Accept
                // and Decline and every other state a Hang up button.
                if (callActionPending) {
                        g.method_25300(f, "§7" + tr("Synchronisation…", "Synchronizing…"),
                                       x + w / 2, by + 8, 0xFFFFFFFF);
                } else if (incoming) {
                        int iw = (w - 32) / 2;
                        button(g, f, x + 12, by, iw, 34, "✓ " + tr("Accepter", "Accept"), mx, my, click,
                                        () -> respondToCall(callId, true));
                        button(g, f, x + 20 + iw, by, iw, 34, "× " + tr("Refuser", "Decline"), mx, my, click,
                                        () -> respondToCall(callId, false));
                } else {
                        int bw = Math.min(140, w - 40);
                        button(g, f, x + (w - bw) / 2, by, bw, 34, "☎ " + tr("Raccrocher", "Hang up"),
                                        mx, my, click, () -> endCall(callId));
                }
        }

        /**
         * Sends accept or decline once; callActionPending blocks repeats until the reply or a
         * failure, and the reply becomes the shown and shared call.
         */
        private void respondToCall(String callId, boolean accepted) {
                if (callActionPending || callId.isBlank())
                        return;
                callActionPending = true;
                PhoneSocialClient.get().respondCall(callId, accepted, response -> {
                        callActionPending = false;
                        activeCall = response;
                        PhoneSocialState.get().applyCall(response);
                }, this::callFailure);
        }

        /**
         * Same guard and reply handling as respondToCall, but ends the call instead.
         */
        private void endCall(String callId) {
                if (callActionPending || callId.isBlank())
                        return;
                callActionPending = true;
                PhoneSocialClient.get().endCall(callId, response -> {
                        callActionPending = false;
                        activeCall = response;
                        PhoneSocialState.get().applyCall(response);
                }, this::callFailure);
        }

        /**
         * Releases the call buttons and shows the error every time. For phone_call_expired or
         * call_not_found it also ends the shown call locally with reason expired and clears and
         * reconciles shared state.
         */
        private void callFailure(String error) {
                callActionPending = false;
                setError(error);
                if ("phone_call_expired".equals(error) || "call_not_found".equals(error)) {
                        if (activeCall != null) {
                                JsonObject ended = activeCall.deepCopy();
                                ended.addProperty("status", "ENDED");
                                ended.addProperty("end_reason", "expired");
                                PhoneRingtoneManager.get().onCallState(ended);
                        }
                        activeCall = null;
                        PhoneSocialState.get().applyCall(null);
                        PhoneSocialState.get().reconcile();
                }
        }

        /**
         * Draws a button and handles it in the same pass: r runs right away when click is true and
         * the mouse is inside, so actions happen while the frame is being drawn.
         */
        private void button(class_332 g, class_327 f, int x, int y, int w, int h, String label, double mx, double my,
                        boolean click, Runnable r) {
                boolean hover = inside(mx, my, x, y, w, h);
                int bg = hover ? 0x4038BDF8 : 0x20152033;
                int bd = hover ? CYAN : 0x4038BDF8;
                ModernRenderer.drawRoundedRectWithBorder(g, x, y, w, h, 6, bg, bd, 1);
                // The label y centers an 8 px line; e.g. h = 24 puts the text 8 px below the top.
                g.method_25300(f, label, x + w / 2, y + (h - 8) / 2, hover ? 0xFFFFFFFF : 0xFFCBD5E1);
                if (click && hover)
                        r.run();
        }

        /**
         * Maps a name to one of six colors, and blank or null names get cyan. The outer abs
         * matters for Integer.MIN_VALUE, whose abs stays negative: its remainder by 6 is -2, which
         * becomes index 2.
         */
        private static int avatarColor(String name) {
                if (name == null || name.isBlank()) return CYAN;
                int hash = Math.abs(name.hashCode());
                int[] palette = {CYAN, GREEN, 0xFF8B5CF6, AMBER, 0xFFEC4899, 0xFF06B6D4};
                return palette[Math.abs(hash % palette.length)];
        }

        /**
         * While renaming every key is consumed: 256 cancels, 259 deletes a character and 257 or
         * 335 saves. In DIAL mode 259, 257 and 335 and the two digit ranges go to dialKey; e.g. 53
         * and 325 both enter 5.
         */
        public boolean keyPressed(int k, int s, int m) {
                if (renameContact != null) {
                    if (k == 256) { renameContact = null; renameBuffer = ""; return true; }
                    if (k == 259 && !renameBuffer.isEmpty()) { renameBuffer = renameBuffer.substring(0, renameBuffer.length()-1); return true; }
                    if (k == 257 || k == 335) saveContactAlias();
                    return true;
                }
                if (mode == Mode.DIAL) {
                        if (k == 259) { dialKey("⌫"); return true; }
                        if (k == 257 || k == 335) { dialKey("☎"); return true; }
                        if (k >= 48 && k <= 57) { dialKey(String.valueOf(k - 48)); return true; }
                        if (k >= 320 && k <= 329) { dialKey(String.valueOf(k - 320)); return true; }
                        return false;
                }
                // In the contact tabs 259 edits the search text, and 257 with at least two
                // characters looks the player up; exactly one match sends a contact request and
                // clears the search, and zero or several matches show an error.
                if (k == 259 && !search.isEmpty()) { search = search.substring(0,search.length()-1); return true; }
                if (k == 257 && search.length() >= 2) {
                    // The query is URL-encoded as UTF-8 so spaces and symbols in the search
                    // survive the request path.
                    PhoneSocialClient.get().get("/players/search?q=" +
                            URLEncoder.encode(search, StandardCharsets.UTF_8),
                            response -> {
                                JsonArray players = response.getAsJsonArray();
                                if (players.size() == 1)
                                    PhoneSocialClient.get().requestContact(str(players.get(0).getAsJsonObject(),
                                                            "uuid"),
                                                    ignored -> search = "", this::setError);
                                else
                                    setError(players.isEmpty() ? "player_not_found" : "refine_search");
                            }, this::setError);
                    return true;
                }
                return false;
        }

        /**
         * Printable characters go to the rename buffer up to 32 while renaming, digits to the
         * dialer in DIAL mode, and printable characters to the search text up to 32 in the contact
         * tabs.
         */
        public boolean charTyped(char c, int m) {
                if (renameContact != null) {
                    if (!Character.isISOControl(c) && renameBuffer.length() < 32)
                        renameBuffer += c;
                    return true;
                }
                if (mode == Mode.DIAL && Character.isDigit(c)) {
                        dialKey(String.valueOf(c));
                        return true;
                }
                if ((mode == Mode.CONTACTS || mode == Mode.REQUESTS) && !Character.isISOControl(c)
                                && search.length() < 32) {
                        search += c;
                        return true;
                }
                return false;
        }

        /**
         * Sets only the target and keeps it at 0 or above; the list renderers apply the upper
         * limit on the next frame.
         */
        public void setScrollOffset(float offset) {
                targetScroll = Math.max(0, offset);
        }

        public float getScrollOffset() {
                return targetScroll;
        }
        /**
         * Removes the listener added in the constructor.
         */
        public void dispose() {
                PhoneSocialClient.get().removeListener(realtime);
        }
        /**
         * A null error is stored as network_error, so the banner always has text.
         */
        private void setError(String e) {
                error = e == null ? "network_error" : e;
        }

        /**
         * Known codes get localized text; any other code is shown with underscores turned into
         * spaces, e.g. contact_revision_conflict becomes contact revision conflict.
         */
        private String translateError(String error) {
                return switch (error) {
                        case "discord_link_required" -> en()
                                        ? "Link Discord to use calls and messages"
                                        : "Liez Discord pour utiliser appels et messages";
                        case "phone_globally_blocked" -> en()
                                        ? "Phone access was disabled by an administrator"
                                        : "L'accès au téléphone a été désactivé par un administrateur";
                        case "phone_busy" -> en() ? "Player is already on a call" : "Le joueur est déjà en appel";
                        case "phone_unavailable", "player_not_found" ->
                                        en() ? "Number unavailable" : "Numéro indisponible";
                        case "invalid_phone_number" ->
                                        en() ? "Enter a valid 4–15 digit number" : "Entrez un numéro valide de 4 à 15 chiffres";
                        case "call_rate_limited" ->
                                        en() ? "Wait before calling again" : "Patientez avant de rappeler";
                        case "phone_call_expired", "call_not_found" ->
                                        en() ? "This call has expired. Ask the player to call again."
                                                        : "Cet appel a expiré. Demandez au joueur de rappeler.";
                        case "refine_search" ->
                                        en() ? "Refine your search" : "Précisez la recherche";
                        default -> error.replace('_',' ');
                };
        }

        // ------ Helpers ------
        private static boolean inside(double mx, double my, int x, int y, int w, int h) {
                // Both edges count as inside, so a box of width w covers w + 1 pixels and boxes
                // that touch share an edge.
                return mx >= x && mx <= x + w && my >= y && my <= y + h;
        }

        /**
         * Returns an empty string for a null object, a missing key or a JSON null, and callers
         * treat empty as absent.
         */
        private static String str(JsonObject o, String k) {
                return o != null && o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
        }
        private static boolean bool(JsonObject o, String k) {
                return o != null && o.has(k) && !o.get(k).isJsonNull() && o.get(k).getAsBoolean();
        }
        /**
         * Returns 0 for a missing, null or non-numeric value, since the exception from getAsLong
         * is caught.
         */
        private static long numLong(JsonObject o, String k) {
                try { return o != null && o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsLong() : 0L; }
                catch (Exception ignored) { return 0L; }
        }

        private static String formatPhone(String raw) {
                return PhoneNumberFormatter.format(raw);
        }
}
