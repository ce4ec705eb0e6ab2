/*
 * Runs a phone messaging screen with two views: a conversation list with local filtering and a
 * debounced server search, and an open thread showing bubbles, replies, reactions, images, videos
 * and shared posts above a composer. Data arrives as JSON snapshots from PhoneSocialState, pulled
 * in by syncFromStore whenever the listener registered in the constructor fires; actions go
 * through PhoneSocialClient, whose success and failure callbacks update fields and reconcile the
 * state. Other screens hand in a target through the static pending fields and the camera hands in
 * a file through PENDING_MEDIA, and render consumes both at the start of each frame. The host must
 * call render every frame and forward key, character, mouse and scroll events, and must call
 * dispose to drop the listener. mousePressed tests against hit boxes recorded by the last render,
 * so clicks act on what was last drawn.
 */
package net.velneza.client.phone.apps;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import net.velneza.client.phone.PhoneNumberFormatter;
import net.velneza.client.phone.gui.ModernLeaguePhoneScreen;
import net.velneza.client.phone.gui.PhoneCameraScreen;
import net.velneza.client.phone.gui.PhoneMediaPreviewScreen;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.client.phone.social.PhoneSocialClient;
import net.velneza.client.phone.social.PhoneSocialState;
import net.velneza.client.phone.util.PhoneTextureManager;
import net.velneza.client.session.SessionManager;
import net.velneza.util.DisplayTimeZone;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3532;

/** One-to-one SMS conversations backed by the shared phone social state. */
public final class SMSApp {
    /**
     * Written by prepareTarget or prepareThread and read and cleared by openPendingTarget on the
     * render path; volatile makes a write from another thread visible to those reads.
     */
    private static volatile String pendingThreadId;
    private static volatile String pendingTargetUuid;
    private static volatile String pendingTargetName;

    /**
     * Clears the thread id, so openPendingTarget matches only on the peer uuid; if no listed row
     * has that peer, a placeholder row without a thread id is selected and the first send creates
     * the thread.
     */
    public static void prepareTarget(String uuid, String name) {
        pendingThreadId = null;
        pendingTargetUuid = uuid;
        pendingTargetName = name;
    }

    /**
     * openPendingTarget selects the first listed row that matches either the thread id or the
     * uuid, so neither value takes priority over the other.
     */
    public static void prepareThread(String threadId, String uuid, String name) {
        pendingThreadId = threadId;
        pendingTargetUuid = uuid;
        pendingTargetName = name;
    }

    /**
     * ARGB colours used by the drawing code throughout both views and the overlays.
     */
    private static final int BG = 0xFF0B101B;
    private static final int CARD_BG = 0xFF121A2A;
    private static final int CARD_HOVER = 0xFF19243A;
    private static final int CARD_BORDER = 0xFF22314A;
    private static final int CYAN = 0xFF38BDF8;
    private static final int GREEN = 0xFF10B981;
    private static final int RED = 0xFFEF4444;
    private static final int AMBER = 0xFFF59E0B;
    private static final int MUTED = 0xFF94A3B8;
    private static final int SUBTITLE = 0xFF64748B;

    /**
     * Replaced with a new snapshot on every syncFromStore; both list rendering and the
     * new-conversation matcher read from it.
     */
    private JsonArray conversations = new JsonArray();
    private JsonArray messages = new JsonArray();
    /**
     * Null means the list view is shown and non-null means the thread view. A row with no
     * thread_id stands for a conversation the server has not created yet; send fills the id in on
     * success.
     */
    private JsonObject selected;
    private String input = "";
    private String error = "";
    /**
     * scroll is the offset used for drawing, and it follows targetScroll, which input and jumps
     * set; maxScroll is recomputed by whichever view renders, so the three fields are shared by
     * the list and the thread.
     */
    private float scroll;
    private float targetScroll;
    private float maxScroll;
    /**
     * One-shot request consumed by renderThread, which snaps both scroll values to maxScroll and
     * then clears it.
     */
    private boolean stickToBottom;
    private boolean loading;
    /**
     * The first render calls load once; later renders only check for a pending target.
     */
    private boolean loaded;
    /**
     * True from the start of an upload until the send succeeds or either step fails; it disables
     * the camera button.
     */
    private boolean mediaBusy;
    private String mediaStatus = "";
    /**
     * Message count last seen for the selected thread; growth is how syncFromStore detects new
     * messages, marks them read and decides whether to re-stick to the bottom.
     */
    private int selectedMessageCount;

    /**
     * Media captured by the camera screen for a conversation. It is consumed on the next render.
     */
    private record PendingMedia(File file, String targetUuid) {}

    /**
     * Visible part of a bubble, with its height cut to the thread viewport, plus a copy of the
     * message that mousePressed hands to the long-press and open logic.
     */
    private record MessageHit(JsonObject message, int x, int y, int w, int h) {}

    /**
     * Rectangle of a quoted-reply strip and the id of the message it quotes, used by mousePressed
     * to jump there.
     */
    private record ReplyHit(String messageId, int x, int y, int w, int h) {}

    /**
     * The camera callback sets this and consumePendingMedia takes it with getAndSet(null), so each
     * capture is sent at most once; a second capture before the next render replaces the first.
     */
    private static final AtomicReference<PendingMedia> PENDING_MEDIA = new AtomicReference<>();

    /**
     * Both hit lists are cleared and refilled by each renderThread call, and mousePressed walks
     * them from the end.
     */
    private final List<MessageHit> messageHits = new ArrayList<>();
    private final List<ReplyHit> replyHits = new ArrayList<>();
    /**
     * Message id to its distance from the top of the thread content, independent of scroll. It is
     * rebuilt during drawing, so a lookup at the start of a frame sees the previous frame's
     * layout.
     */
    private final Map<String, Integer> messageOffsets = new LinkedHashMap<>();

    /**
     * pressedMessage and pressedAt pair a press with its release so mouseReleased can tell a tap
     * from a long press.
     */
    private JsonObject pressedMessage;
    /**
     * While non-null, the reaction and reply menu is drawn and mousePressed ignores presses.
     */
    private JsonObject actionMessage;
    private JsonObject replyingTo;
    private long pressedAt;
    private boolean emojiKeyboard;
    private boolean inputFocused;
    private boolean searchOpen;
    private boolean searchFocused;
    private String conversationSearch = "";
    private JsonArray conversationSearchResults = new JsonArray();
    private String requestedConversationSearch = "";
    private boolean conversationSearchLoading;
    /**
     * Time of the last search edit, for the 250 ms debounce in updateConversationSearch; the
     * generation counter lets callbacks from an outdated request discard themselves.
     */
    private long conversationSearchChangedAt;
    private int conversationSearchGeneration;
    private boolean newConversationOpen;
    private boolean newConversationFocused;
    private boolean newConversationLoading;
    private String newConversationQuery = "";
    /**
     * Content height recorded when older messages were requested, or -1. When the content grows
     * past it, renderThread adds the difference to scroll so the same messages stay on screen.
     */
    private int olderAnchorHeight = -1;
    /**
     * Set only when the user scrolls up in a thread and cleared once a load of older messages is
     * started, so one upward scroll triggers at most one request.
     */
    private boolean olderLoadArmed;
    /**
     * Composer rectangle from the last frame, used by mousePressed to focus the input.
     */
    private int inputBoxX, inputBoxY, inputBoxW, inputBoxH;
    private int messageViewportHeight;
    /**
     * Reply target that was not in the loaded messages; renderThread keeps loading older pages
     * until its offset is known, then jumps.
     */
    private String pendingScrollToMessageId;
    private String highlightedMessageId = "";
    /**
     * The matching bubble gets an outline until this time.
     */
    private long highlightUntil;
    /**
     * A non-blank pendingBlockUuid makes render draw the block confirmation over the current view.
     */
    private String pendingBlockNumber = "";
    private String pendingBlockUuid = "";
    private boolean renameOpen;
    private String renameBuffer = "";
    /**
     * Vertical limits of the message area from the last frame; presses and releases outside them
     * are not treated as message taps.
     */
    private int threadViewportTop;
    private int threadViewportBottom;
    /**
     * A single Runnable kept in a field so dispose can remove the same reference that the
     * constructor added.
     */
    private final Runnable realtime = this::syncFromStore;

    /**
     * Registers for state changes first, then asks for a reconcile and takes a snapshot so the
     * first frame has data even before the listener fires.
     */
    public SMSApp() {
        PhoneSocialState.get().addListener(realtime);
        PhoneSocialState.get().reconcile();
        syncFromStore();
    }

    private boolean en() { return LanguageUtil.isEnglish(); }
    /**
     * The first argument is shown unless LanguageUtil reports English.
     */
    private String tr(String fr, String english) { return en() ? english : fr; }

    /**
     * Marks this app's notifications read, sets loaded so render stops calling this, refreshes
     * from the store and then opens any target prepared before the app was shown.
     */
    private void load() {
        if (loading) return;
        PhoneSocialClient.get().markNotificationsRead("Messages");
        loaded = true;
        syncFromStore();
        PhoneSocialState.get().reconcile();
        openPendingTarget();
    }

    /**
     * Only acts when the selected row has no thread id. It looks for a listed row with the same
     * peer uuid (case-insensitive); once the server has created that thread, the placeholder is
     * swapped for the real row and its messages are loaded.
     */
    private void refreshSelectedThread() {
        if (selected == null || !str(selected, "thread_id").isBlank()) return;
        String peer = str(selected, "peer_uuid");
        for (var e : conversations) {
            JsonObject row = e.getAsJsonObject();
            if (peer.equalsIgnoreCase(str(row, "peer_uuid"))) {
                selected = row;
                loadThread();
                return;
            }
        }
    }

    /**
     * Does nothing unless a thread id or uuid is pending. A match in the current list is selected
     * and loaded; otherwise a placeholder row is built from the pending values. Both paths clear
     * all three pending fields so the same target is not reopened on the next frame.
     */
    private void openPendingTarget() {
        String wantedThread = pendingThreadId;
        String uuid = pendingTargetUuid;
        if ((wantedThread == null || wantedThread.isBlank()) && (uuid == null || uuid.isBlank())) return;
        // A new selection starts counting from zero, and older loading stays disarmed until the
        // user scrolls up.
        selectedMessageCount = 0;
        olderLoadArmed = false;
        for (var e : conversations) {
            JsonObject row = e.getAsJsonObject();
            if ((wantedThread != null && !wantedThread.isBlank() && wantedThread.equals(str(row, "thread_id")))
                    || (uuid != null && uuid.equalsIgnoreCase(str(row, "peer_uuid")))) {
                selected = row;
                inputFocused = true;
                loadThread();
                pendingTargetName = null;
                pendingTargetUuid = null;
                pendingThreadId = null;
                return;
            }
        }
        // Placeholder row; peer_uuid is stored as empty when only a thread id was given, and the
        // name falls back to "Trainer".
        JsonObject row = new JsonObject();
        if (wantedThread != null && !wantedThread.isBlank()) row.addProperty("thread_id", wantedThread);
        row.addProperty("peer_uuid", uuid == null ? "" : uuid);
        row.addProperty("peer_name", pendingTargetName == null ? "Trainer" : pendingTargetName);
        selected = row;
        messages = new JsonArray();
        inputFocused = true;
        // Without a thread id there is nothing to load yet, so the thread view opens empty.
        if (wantedThread != null && !wantedThread.isBlank()) loadThread();
        pendingTargetName = null;
        pendingTargetUuid = null;
        pendingThreadId = null;
    }

    /**
     * No-op for rows without a thread id. stickToBottom makes the next renderThread start at the
     * newest message; the load request and the read mark go to the shared state before the
     * snapshot is taken.
     */
    private void loadThread() {
        if (selected == null || str(selected, "thread_id").isBlank()) return;
        String id = str(selected, "thread_id");
        stickToBottom = true;
        PhoneSocialState.get().loadThread(id);
        PhoneSocialState.get().markThreadRead(id);
        syncFromStore();
    }

    /**
     * Also runs as the state listener. It re-points selected to the newest row with the same
     * thread id so the header follows renames and unread changes, then takes the message snapshot
     * for that thread.
     */
    private void syncFromStore() {
        conversations = PhoneSocialState.get().conversationSnapshot();
        if (selected != null && !str(selected, "thread_id").isBlank()) {
            String id = str(selected, "thread_id");
            for (var e : conversations) {
                JsonObject row = e.getAsJsonObject();
                if (id.equals(str(row, "thread_id"))) { selected = row; break; }
            }
            messages = PhoneSocialState.get().messageSnapshot(id);
            if (messages.size() > selectedMessageCount) {
                // Uses maxScroll from the last render: with maxScroll 300 and targetScroll 285,
                // 285 >= 282, so new messages keep the view at the bottom; a user scrolled further
                // up stays where they are.
                boolean wasAtBottom = targetScroll >= Math.max(0, maxScroll - 18);
                selectedMessageCount = messages.size();
                PhoneSocialState.get().markThreadRead(id);
                if (wasAtBottom) stickToBottom = true;
            }
        }
        // Lets a placeholder selection pick up a thread that has appeared in the new list.
        refreshSelectedThread();
    }

    /**
     * Handles one frame. A pending target and pending media are dealt with before drawing, so a
     * selection made elsewhere appears in the same frame.
     */
    public void render(class_332 c, class_327 tr, int x, int y, int w, int h, double mx, double my, boolean click) {
        if (!loaded) load(); else openPendingTarget();
        consumePendingMedia();
        // Moves the drawn offset toward targetScroll each frame; clicks and jumps set both values
        // when they must take effect at once.
        scroll = class_3532.method_16439(0.25f, scroll, targetScroll);
        c.method_25294(x, y, x + w, y + h, BG);
        if (selected == null) renderList(c, tr, x, y, w, h, mx, my, click);
        else renderThread(c, tr, x, y, w, h, mx, my, click);
        // Drawn last so the block dialog sits above whichever view was rendered.
        if (!pendingBlockUuid.isBlank()) renderBlockConfirmation(c, tr, x, y, w, h, mx, my, click);
    }

    /**
     * Draws the header buttons, the optional search field and the scrolling list, then the
     * new-conversation dialog on top. Clicking a row selects it through selectConversation.
     */
    private void renderList(class_332 c, class_327 tr, int x, int y, int w, int h, double mx, double my, boolean click) {
        // May start a debounced server search before the source list is chosen below.
        updateConversationSearch();
        ModernRenderer.drawVerticalGradient(c, x, y, w, 36, 0xFF141F36, 0xFF0E1626);
        c.method_25294(x, y + 36, x + w, y + 37, 0x3038BDF8);
        c.method_25303(tr, "💬 " + tr("Messages", "Messages"), x + 12, y + 12, 0xFFFFFFFF);
        int searchBtnX = x + w - 56;
        boolean searchHover = inside(mx, my, searchBtnX, y + 6, 24, 24);
        ModernRenderer.drawGlassRect(c, searchBtnX, y + 6, 24, 24, 6, searchHover ? 0x4038BDF8 : 0x15FFFFFF);
        c.method_25300(tr, searchOpen ? "×" : "⌕", searchBtnX + 12, y + 14, searchHover ? 0xFFFFFFFF : CYAN);
        int addBtnX = x + w - 28;
        boolean addHover = inside(mx, my, addBtnX, y + 6, 24, 24);
        ModernRenderer.drawGlassRect(c, addBtnX, y + 6, 24, 24, 6, addHover ? 0x4038BDF8 : 0x15FFFFFF);
        c.method_25300(tr, newConversationOpen ? "×" : "+", addBtnX + 12, y + 14, addHover ? 0xFFFFFFFF : CYAN);
        // The search toggle is ignored while the new-conversation dialog is open; closing search
        // clears the query and drops any server results.
        if (click && searchHover && !newConversationOpen) {
            searchOpen = !searchOpen; searchFocused = searchOpen;
            if (!searchOpen) { conversationSearch = ""; resetConversationSearch(); }
            scroll = 0; targetScroll = 0;
        }
        // Opening the dialog also closes search, so at most one of the two inputs has focus.
        if (click && addHover) {
            newConversationOpen = !newConversationOpen; newConversationFocused = newConversationOpen;
            newConversationLoading = false; newConversationQuery = ""; error = "";
            if (newConversationOpen) { searchFocused = false; searchOpen = false; conversationSearch = ""; resetConversationSearch(); }
            scroll = 0; targetScroll = 0;
        }
        // Clicks meant for the dialog must not also select a list row drawn beneath it.
        boolean listClick = click && !newConversationOpen;
        int listTop = y + 42;
        if (searchOpen) {
            int sx = x + 8, sw = w - 16, sy = y + 40;
            ModernRenderer.drawRoundedRectWithBorder(c, sx, sy, sw, 26, 6, searchFocused ? 0xFF182338 : CARD_BG, searchFocused ? CYAN : CARD_BORDER, 1);
            String shown = conversationSearch.isBlank() ? "§7" + tr("Rechercher un contact…", "Search contacts…") : "§f" + conversationSearch;
            c.method_51433(tr, tr.method_27523(shown, sw - 16), sx + 8, sy + 9, 0xFFFFFFFF, false);
            if (listClick && inside(mx, my, sx, sy, sw, 26)) searchFocused = true;
            listTop += 32;
        }
        JsonArray filtered = new JsonArray();
        // Names and usernames are compared in lower case with spaces removed, and numbers only
        // with spaces removed, so "Jo Hn" finds "John".
        String query = conversationSearch.toLowerCase(Locale.ROOT).replace(" ", "");
        // Server results are used only when they answer exactly the current trimmed query and no
        // request is running; while typing from "ab" to "abc" the local list is filtered until the
        // new results arrive.
        JsonArray source = !query.isBlank() && requestedConversationSearch.equals(conversationSearch.trim()) && !conversationSearchLoading ? conversationSearchResults : conversations;
        for (var e : source) {
            JsonObject row = e.getAsJsonObject(); String name = str(row, "peer_name").toLowerCase(Locale.ROOT).replace(" ", "");
            String username = str(row, "peer_username").toLowerCase(Locale.ROOT).replace(" ", "");
            String number = str(row, "peer_number").replace(" ", "");
            if (!query.isBlank() && !name.contains(query) && !username.contains(query) && !number.contains(query)) continue;
            filtered.add(row);
        }

        // Each row is 58 px plus a 6 px gap: five rows take 320 px, so a 260 px list area gives
        // maxScroll 60.
        int itemH = 58, gap = 6;
        int totalH = filtered.size() * (itemH + gap);
        int listH = h - (listTop - y);
        maxScroll = Math.max(0, totalH - listH);
        targetScroll = class_3532.method_15363(targetScroll, 0, maxScroll);
        scroll = class_3532.method_15363(scroll, 0, maxScroll);
        ModernLeaguePhoneScreen.enableLocalScissor(c, x, listTop, w, listH);
        if (filtered.isEmpty()) {
            c.method_25300(tr, "💬", x + w / 2, listTop + listH / 2 - 14, SUBTITLE);
            c.method_25300(tr, conversationSearch.isBlank() ? tr("Aucune conversation active", "No active conversations") : tr("Aucun contact trouvé", "No contact found"), x + w / 2, listTop + listH / 2, MUTED);
        }
        // The 4 px inset is the gap above the first row.
        int iy = listTop + 4 - (int) scroll;
        for (var e : filtered) {
            JsonObject row = e.getAsJsonObject();
            // Rows scrolled outside the clipped area are still drawn, so hover also requires the
            // pointer to be inside the list area.
            boolean hover = inside(mx, my, x + 8, iy, w - 16, itemH) && my >= listTop && my <= listTop + listH;
            ModernRenderer.drawRoundedRectWithBorder(c, x + 8, iy, w - 16, itemH, 7, hover ? CARD_HOVER : CARD_BG, hover ? 0x8038BDF8 : CARD_BORDER, 1);

            // Avatar colour and initial derived from the contact name.
            String peerName = str(row, "peer_name");
            // Same name always gives the same colour; an empty name shows "?" as its initial.
            int avatarColor = avatarColor(peerName);
            ModernRenderer.drawRoundedRectWithBorder(c, x + 14, iy + 14, 26, 26, 6, 0xFF0F172A, avatarColor, 1);
            String initial = peerName.isEmpty() ? "?" : peerName.substring(0, 1).toUpperCase(Locale.ROOT);
            c.method_25300(tr, initial, x + 27, iy + 22, avatarColor);
            c.method_51433(tr, "§f§l" + tr.method_27523(peerName, w - 100), x + 46, iy + 10, 0xFFFFFFFF, false);
            String number = formatPhone(str(row, "peer_number"));
            if (!number.isBlank()) c.method_51433(tr, "§8" + number, x + 46, iy + 23, SUBTITLE, false);

            // Time shown is the first positive value among updated_at_ms, last_message_at_ms and
            // created_at_ms; with none, no time is drawn.
            long timeMs = numLong(row, "updated_at_ms", 0);
            if (timeMs <= 0) timeMs = numLong(row, "last_message_at_ms", 0);
            if (timeMs <= 0) timeMs = numLong(row, "created_at_ms", 0);
            if (timeMs > 0) {
                // Month first in English, day first otherwise.
                String timeStr = DisplayTimeZone.format(timeMs, en() ? "MM/dd HH:mm" : "dd/MM HH:mm", en());
                c.method_51433(tr, "§8" + timeStr, x + w - tr.method_1727(timeStr) - 14, iy + 10, SUBTITLE, false);
            }
            String preview = str(row, "last_message");
            // A message with no text previews as its kind in brackets.
            if (preview.isBlank() && !str(row, "last_kind").isBlank()) preview = "[" + str(row, "last_kind") + "]";
            c.method_51433(tr, "§7" + tr.method_27523(preview, w - 80), x + 46, iy + 37, MUTED, false);
            int unread = row.has("unread") ? row.get("unread").getAsInt() : 0;
            if (unread > 0) {
                int badgeX = x + w - 28, badgeY = iy + 20;
                ModernRenderer.drawRoundedRectWithBorder(c, badgeX - 8, badgeY, 18, 16, 5, 0xFF0284C7, CYAN, 1);
                c.method_25300(tr, String.valueOf(unread), badgeX + 1, badgeY + 4, 0xFFFFFFFF);
            }
            // Selecting mid-loop still lets the remaining rows draw this frame; the next frame
            // renders the thread.
            if (listClick && hover) selectConversation(row);
            iy += itemH + gap;
        }
        ModernLeaguePhoneScreen.disableScissorSafe(c);
        error(c, tr, x, y, w, h);
        // Drawn after the list and its error line so the dialog covers both.
        if (newConversationOpen) renderNewConversation(c, tr, x, y, w, h, mx, my, click);
    }

    /**
     * Resets everything tied to the previous thread, then loads the new one; loadThread returns at
     * once for rows without a thread id.
     */
    private void selectConversation(JsonObject row) {
        selected = row; messages = new JsonArray(); selectedMessageCount = 0;
        targetScroll = 0; scroll = 0; stickToBottom = true; inputFocused = true;
        newConversationFocused = false; searchFocused = false; olderAnchorHeight = -1; newConversationOpen = false; loadThread();
    }

    /**
     * Filters only the locally known conversations. An empty query returns all of them; otherwise
     * the space-free lower-case query must appear in the lower-cased name or in the space-free
     * number.
     */
    private JsonArray matchingNewConversations() {
        JsonArray result = new JsonArray(); String query = newConversationQuery.trim().toLowerCase(Locale.ROOT).replace(" ", "");
        for (var e : conversations) {
            JsonObject row = e.getAsJsonObject(); String name = str(row, "peer_name").toLowerCase(Locale.ROOT);
            String number = str(row, "peer_number").replace(" ", "");
            if (!query.isBlank() && !name.contains(query) && !number.contains(query)) continue;
            result.add(row);
        }
        return result;
    }

    private void renderNewConversation(class_332 c, class_327 tr, int x, int y, int w, int h, double mx, double my, boolean click) {
        // Panel is at most 230 by 220 px and centred in the app area.
        int mw = Math.min(w - 16, 230), mh = Math.min(h - 28, 220), bx = x + (w - mw) / 2, by = y + (h - mh) / 2;
        // The pushed, z-raised matrix draws above the list; every exit, including the close
        // branch, pops it.
        c.method_51448().method_22903(); c.method_51448().method_46416(0.0F, 0.0F, 600.0F);
        c.method_25294(x, y, x + w, y + h, 0xB8000000);
        ModernRenderer.drawRoundedRectWithBorder(c, bx, by, mw, mh, 10, 0xFF101928, CYAN, 1);
        c.method_25303(tr, "✦ " + tr("NOUVEAU MESSAGE", "NEW MESSAGE"), bx + 12, by + 12, 0xFFFFFFFF);
        boolean close = inside(mx, my, bx + mw - 28, by + 8, 22, 22);
        ModernRenderer.drawGlassRect(c, bx + mw - 28, by + 8, 22, 22, 5, close ? 0x40EF4444 : 0x15FFFFFF);
        c.method_25300(tr, "×", bx + mw - 17, by + 14, close ? 0xFFFF6B6B : MUTED);
        if (click && close) { newConversationFocused = false; newConversationOpen = false; newConversationQuery = ""; newConversationLoading = false; c.method_51448().method_22909(); return; }

        int inputY = by + 34;
        ModernRenderer.drawRoundedRectWithBorder(c, bx + 10, inputY, mw - 20, 26, 6, newConversationFocused ? 0xFF182338 : CARD_BG, newConversationFocused ? CYAN : CARD_BORDER, 1);
        String placeholder = tr("Contact ou numéro (4–15 chiffres)", "Contact or number (4–15 digits)");
        String shownText = newConversationQuery.isBlank() ? "§7" + placeholder : "§f" + newConversationQuery;
        c.method_51433(tr, tr.method_27523(shownText, mw - 30), bx + 16, inputY + 9, 0xFFFFFFFF, false);
        if (click && inside(mx, my, bx + 10, inputY, mw - 20, 26)) newConversationFocused = true;

        // Non-digit characters are dropped, so "555-0123" is checked as "5550123"; the direct
        // option appears only when PhoneNumberFormatter.isValid accepts those digits.
        String digits = newConversationQuery.replaceAll("\\D", "");
        boolean exact = PhoneNumberFormatter.isValid(digits);
        int listY = inputY + 32;
        if (exact) {
            boolean direct = inside(mx, my, bx + 10, listY, mw - 20, 28);
            ModernRenderer.drawRoundedRectWithBorder(c, bx + 10, listY, mw - 20, 28, 6, direct ? 0xFF0284C7 : 0xFF15263A, direct ? CYAN : 0x4038BDF8, 1);
            String label = tr("Écrire au ", "Message ") + formatPhone(digits);
            c.method_25300(tr, newConversationLoading ? "§7…" : "§b" + label, bx + mw / 2, listY + 10, 0xFFFFFFFF);
            // newConversationLoading blocks a second request while the first is pending.
            if (click && direct && !newConversationLoading) startDirectConversation(digits);
            listY += 34;
        }

        // As many 32 px rows as fit above the panel's bottom margin: 100 px left gives 3 rows, and
        // the rest are not drawn.
        JsonArray rows = matchingNewConversations(); int shown = 0, maxRows = Math.max(0, (by + mh - 10 - listY) / 32);
        for (var e : rows) {
            if (shown >= maxRows) break; JsonObject row = e.getAsJsonObject();
            boolean hover = inside(mx, my, bx + 10, listY, mw - 20, 28);
            ModernRenderer.drawRoundedRectWithBorder(c, bx + 10, listY, mw - 20, 28, 6, hover ? CARD_HOVER : CARD_BG, hover ? 0x8038BDF8 : CARD_BORDER, 1);
            c.method_51433(tr, "§f§l" + tr.method_27523(str(row, "peer_name"), mw - 80), bx + 16, listY + 6, 0xFFFFFFFF, false);
            String number = formatPhone(str(row, "peer_number"));
            if (!number.isBlank()) c.method_51433(tr, "§8" + number, bx + 16, listY + 16, SUBTITLE, false);
            if (click && hover) selectConversation(row);
            listY += 32; shown++;
        }
        // The empty message is suppressed when the text is a valid number, since the direct option
        // is shown instead.
        if (rows.isEmpty() && !newConversationQuery.isBlank() && !exact) c.method_25300(tr, tr("Aucun contact trouvé", "No contact found"), bx + mw / 2, listY + 12, MUTED);
        if (!error.isBlank()) c.method_25300(tr, "§c" + tr.method_27523(humanError(error), mw - 24), bx + mw / 2, by + mh - 14, 0xFFFF6B6B);
        c.method_51448().method_22909();
    }

    /**
     * Asks the server for a conversation with that number; on success the returned row is selected
     * as if clicked, and on failure the error code is shown in the dialog.
     */
    private void startDirectConversation(String number) {
        if (newConversationLoading) return; newConversationLoading = true; error = "";
        PhoneSocialClient.get().startSmsConversationByNumber(number, row -> { newConversationLoading = false; PhoneSocialState.get().reconcile(); selectConversation(row); }, failure -> { newConversationLoading = false; setError(failure); });
    }

    /**
     * Lays out the thread from the bottom up: the composer height and reserved extras set the
     * viewport, message heights set maxScroll, then bubbles, reply bar, composer, emoji keyboard
     * and overlays are drawn in that order.
     */
    private void renderThread(class_332 c, class_327 tr, int x, int y, int w, int h, double mx, double my, boolean click) {
        ModernRenderer.drawVerticalGradient(c, x, y, w, 36, 0xFF141F36, 0xFF0E1626);
        c.method_25294(x, y + 36, x + w, y + 37, 0x3038BDF8);
        boolean back = inside(mx, my, x + 6, y + 6, 24, 24);
        ModernRenderer.drawGlassRect(c, x + 6, y + 6, 24, 24, 5, back ? 0x4038BDF8 : 0x15FFFFFF);
        c.method_25300(tr, "←", x + 18, y + 13, back ? 0xFFFFFFFF : CYAN);
        String peerName = str(selected, "peer_name"); int nameW = tr.method_1727("§f§l" + peerName), nameX = x + (w - nameW) / 2;
        // The name is clickable for renaming only when the row carries a positive
        // contact_revision.
        boolean canRename = num(selected, "contact_revision", 0) > 0;
        boolean nameHover = canRename && inside(mx, my, nameX - 8, y + 6, nameW + 16, 24);
        if (nameHover) ModernRenderer.drawRoundedRectWithBorder(c, nameX - 8, y + 6, nameW + 16, 24, 6, 0x3038BDF8, 0x6038BDF8, 1);
        c.method_25300(tr, "§f§l" + peerName, x + w / 2, y + 13, nameHover ? CYAN : 0xFFFFFFFF);
        boolean block = inside(mx, my, x + w - 30, y + 6, 24, 24);
        ModernRenderer.drawGlassRect(c, x + w - 30, y + 6, 24, 24, 5, block ? 0x40EF4444 : 0x15FFFFFF);
        c.method_25300(tr, "⊘", x + w - 18, y + 13, block ? 0xFFFF6B6B : MUTED);
        // Only stores the peer to block; the confirmation overlay drawn by render performs the
        // block.
        if (click && block) {
            pendingBlockUuid = str(selected, "peer_uuid");
            pendingBlockNumber = str(selected, "peer_number");
            inputFocused = false;
        }
        if (click && nameHover) { renameOpen = true; renameBuffer = str(selected, "peer_alias"); inputFocused = false; }
        // Back returns to the list and drops the draft, reply and action menu.
        if (click && back) { selected = null; selectedMessageCount = 0; input = ""; actionMessage = null; replyingTo = null; maxScroll = 0; targetScroll = 0; scroll = 0; stickToBottom = false; return; }
        // The draft is wrapped to the composer width; at most four lines are visible, and the box
        // grows 10 px per line from 28 px (3 lines give 46).
        int inputTextW = Math.max(24, w - 110);
        List<String> composerLines = wrap(tr, input, inputTextW);
        int visibleComposerLines = Math.min(4, Math.max(1, composerLines.size()));
        int composerH = Math.max(28, 16 + visibleComposerLines * 10);
        // Space for the emoji keyboard (48 px) and the reply bar (19 px) is taken from the message
        // area so neither overlaps messages.
        int composerExtra = (emojiKeyboard ? 48 : 0) + (replyingTo != null ? 19 : 0);
        int top = y + 38, bottom = y + h - composerH - 8 - composerExtra;
        threadViewportTop = top; threadViewportBottom = bottom;

        // Must match the per-bubble advance in the drawing loop below (height plus 6), or
        // maxScroll and the offsets would drift from what is drawn.
        int contentHeight = 0; for (var e : messages) contentHeight += messageHeight(tr, e.getAsJsonObject(), w) + 6;
        // Keeps the view steady after older messages arrive at the top: anchor 400 and new height
        // 700 shift scroll by 300, so the same message stays in place.
        if (olderAnchorHeight >= 0 && contentHeight > olderAnchorHeight) { float delta = contentHeight - olderAnchorHeight; scroll += delta; targetScroll += delta; olderAnchorHeight = -1; }
        // 12 px of the viewport is kept as padding, and a viewport of at most 1 px still gives a
        // positive divisor.
        maxScroll = Math.max(0, contentHeight - Math.max(1, bottom - top - 12));
        if (stickToBottom) { scroll = targetScroll = maxScroll; stickToBottom = false; }
        else { targetScroll = class_3532.method_15363(targetScroll, 0, maxScroll); scroll = class_3532.method_15363(scroll, 0, maxScroll); }
        String threadId = str(selected, "thread_id");
        // Fetches an older page when the user has scrolled up to within 3 px of the top, the store
        // says more exist and no load is running; disarming makes this one request per upward
        // scroll.
        if (!stickToBottom && olderLoadArmed && targetScroll <= 3f
                && PhoneSocialState.get().hasOlderMessages(threadId)
                && !PhoneSocialState.get().isThreadLoading(threadId)) {
            olderLoadArmed = false;
            olderAnchorHeight = contentHeight;
            PhoneSocialState.get().loadOlderThread(threadId);
        }

        messageViewportHeight = Math.max(1, bottom - top);
        messageHits.clear(); replyHits.clear();
        // Offsets from the previous frame are used to resolve a pending jump to a reply target.
        if (pendingScrollToMessageId != null && !pendingScrollToMessageId.isBlank()) {
            // Jumps as soon as the target's offset is known; otherwise each frame requests another
            // older page until it appears or none remain.
            Integer pendingOffset = messageOffsets.get(pendingScrollToMessageId);
            if (pendingOffset != null) { String targetId = pendingScrollToMessageId; pendingScrollToMessageId = null; scrollToMessage(targetId); }
            else if (!threadId.isBlank() && PhoneSocialState.get().hasOlderMessages(threadId)
                    && !PhoneSocialState.get().isThreadLoading(threadId)) {
                PhoneSocialState.get().loadOlderThread(threadId);
            }
        }
        // Cleared only after the jump check, which needed the previous frame's offsets.
        messageOffsets.clear();
        ModernLeaguePhoneScreen.enableLocalScissor(c, x, top, w, bottom - top);
        // iy is the on-screen position and contentOffset the scroll-independent one stored in
        // messageOffsets.
        int iy = top + 6 - (int) scroll; int contentOffset = 0;
        // Shown only near the top, where older messages will appear.
        if (PhoneSocialState.get().isThreadLoading(threadId) && targetScroll <= 8f) {
            c.method_25300(tr, tr("Chargement des anciens messages…", "Loading earlier messages…"), x + w / 2, top + 2, MUTED);
        }
        if (messages.isEmpty()) {
            c.method_25300(tr, "💬", x + w / 2, top + (bottom - top) / 2 - 14, SUBTITLE); c.method_25300(tr, tr("Aucun message pour le moment", "No messages yet"), x + w / 2, top + (bottom - top) / 2, MUTED);
        }
        String local = SessionManager.getAuthenticatedPlayerUuid();
        for (var e : messages) {
            JsonObject msg = e.getAsJsonObject(); String kind = str(msg, "kind"), body = str(msg, "body");
            // A message is ours when its sender matches the logged-in uuid, ignoring case.
            boolean mine = str(msg, "sender_uuid").equalsIgnoreCase(local == null ? "" : local);
            boolean image = "IMAGE".equalsIgnoreCase(kind) && !str(msg, "media_id").isBlank();
            boolean video = "VIDEO".equalsIgnoreCase(kind) && !str(msg, "media_id").isBlank();
            // A shared post is a STORY message whose story_key starts with "x:"; other stories are
            // drawn as plain text.
            boolean social = "STORY".equalsIgnoreCase(kind) && str(msg, "story_key").startsWith("x:");
            // Text messages without a body show their kind in brackets; media bubbles may have no
            // caption.
            if (body.isBlank() && !image && !video) body = "[" + kind + "]";
            List<String> bodyLines = wrap(tr, body, Math.max(24, w - 48));
            int textWidth = 0; for (String line : bodyLines) textWidth = Math.max(textWidth, tr.method_1727(line));
            // Media bubbles take their size from the media dimensions, shared posts a fixed width
            // up to 150, and text bubbles the widest wrapped line plus 14, kept between 45 and w -
            // 36.
            int bw = (image || video) ? mediaBubbleWidth(msg, w) : social ? Math.min(150, w - 26) : Math.min(w - 36, Math.max(45, textWidth + 14)), bh = messageHeight(tr, msg, w);
            // Own messages are aligned right, the peer's left.
            int bx = mine ? x + w - bw - 10 : x + 10;
            // Recorded before drawing, so the offset is the bubble's top edge.
            String messageId = str(msg, "id"); if (!messageId.isBlank()) messageOffsets.put(messageId, contentOffset);
            if (mine) ModernRenderer.drawRoundedRectWithBorder(c, bx, iy, bw, bh, 10, 0xFF0284C7, 0x6038BDF8, 1);
            else ModernRenderer.drawRoundedRectWithBorder(c, bx, iy, bw, bh, 10, 0xFF1E293B, 0xFF334155, 1);
            int cy = iy + 5;
            // Outlined for 2.5 s after scrollToMessage lands on this message.
            if (messageId.equals(highlightedMessageId) && System.currentTimeMillis() < highlightUntil) outline(c, bx - 1, iy - 1, bw + 2, bh + 2, 0xFFFFD45A);
            if (!str(msg, "reply_to_message_id").isBlank()) {
                String replyId = str(msg, "reply_to_message_id").trim(); boolean snippetHover = inside(mx, my, bx + 5, cy, bw - 10, 16);
                ModernRenderer.drawRoundedRectWithBorder(c, bx + 5, cy, bw - 10, 16, 4, snippetHover ? 0x60000000 : 0x40000000, snippetHover ? CYAN : 0x30FFFFFF, 1);
                String quote = replySnippet(msg);
                c.method_51433(tr, "§f↩ §7" + tr.method_27523(quote, bw - 24), bx + 9, cy + 4, snippetHover ? CYAN : 0xFFFFFFFF, false);
                // Registered only when the strip overlaps the viewport, so hidden strips cannot be
                // clicked.
                if (cy + 16 >= top && cy <= bottom) replyHits.add(new ReplyHit(replyId, bx + 5, cy, bw - 10, 16));
                if (click && snippetHover) scrollToMessage(replyId);
                cy += 18;
            }
            if (image || video) {
                int mediaH = mediaDisplayHeight(msg, bw);
                // A null texture means the media is not loaded yet, and a placeholder is drawn at
                // the final size so the layout does not jump.
                class_2960 texture = image ? PhoneTextureManager.getOrLoadSocialMedia(str(msg, "media_id"))
                        : PhoneTextureManager.getOrLoadSocialVideoPreview(str(msg, "media_id"));
                if (texture != null) {
                    if (video) drawVideoFrame(c, msg, texture, bx + 4, cy, bw - 8, mediaH);
                    else c.method_25293(texture, bx + 4, cy, bw - 8, mediaH, 0.0F, 0.0F, bw - 8, mediaH, bw - 8, mediaH);
                } else {
                    c.method_25294(bx + 4, cy, bx + bw - 4, cy + mediaH, 0x88050914); c.method_25300(tr, "§7⌛", bx + bw / 2, cy + mediaH / 2 - 4, 0xFFFFFFFF);
                }
                if (video) {
                    // Duration rounded down to whole seconds, never below 1; without a duration
                    // field the label reads 7s.
                    int sec = Math.max(1, num(msg, "media_duration_ms", 7000) / 1000);
                    ModernRenderer.drawCircle(c, bx + bw / 2, cy + mediaH / 2, 12, 0x99000000); c.method_25300(tr, "§f▶", bx + bw / 2, cy + mediaH / 2 - 4, 0xFFFFFFFF);
                    c.method_51433(tr, "§f" + sec + "s", bx + bw - tr.method_1727(sec + "s") - 7, cy + mediaH - 11, 0xFFFFFFFF, false);
                }
                cy += mediaH + 3;
                // Caption lines follow the media at 10 px each, the same amount messageHeight
                // reserved.
                if (!body.isBlank()) { for (String line : wrap(tr, body, bw - 14)) { c.method_51433(tr, line, bx + 7, cy + 3, 0xFFFFFFFF, false); cy += 10; } cy += 3; }
            } else if (social) {
                c.method_51433(tr, "§f§l𝕏  " + tr("Publication partagée", "Shared post"), bx + 7, cy + 3, 0xFFFFFFFF, false);
                c.method_51433(tr, "§7" + tr.method_27523(body, bw - 13), bx + 7, cy + 17, 0xFFFFFFFF, false);
                c.method_51433(tr, "§b" + tr("Ouvrir", "Open") + "  ›", bx + 7, cy + 31, 0xFFFFFFFF, false);
            } else {
                for (String line : wrap(tr, body, bw - 14)) { c.method_51433(tr, line, bx + 7, cy + 4, 0xFFFFFFFF, false); cy += 10; }
            }
            // Drawn inside the bottom 15 px that messageHeight adds when reactions exist.
            drawReactions(c, tr, msg, bx, iy, bw, bh);
            // The hit rectangle is cut to the viewport and skipped when nothing is visible, so
            // off-screen bubbles never take clicks.
            int hitY1 = Math.max(top, iy), hitY2 = Math.min(bottom, iy + bh);
            // The copy is what a later tap or long press acts on, independent of later snapshot
            // changes.
            if (hitY2 > hitY1) messageHits.add(new MessageHit(msg.deepCopy(), bx, hitY1, bw, hitY2 - hitY1));
            iy += bh + 6; contentOffset += bh + 6;
        }
        ModernLeaguePhoneScreen.disableScissorSafe(c);

        // Occupies the 19 px reserved in composerExtra; bottom moves down so the composer is drawn
        // beneath it.
        if (replyingTo != null) {
            int ry = bottom; ModernRenderer.drawRoundedRectWithBorder(c, x + 8, ry, w - 16, 18, 4, 0xFF142032, CYAN, 1);
            c.method_51433(tr, "§b↩ §f" + tr.method_27523(messageSnippet(replyingTo), w - 46), x + 13, ry + 5, 0xFFFFFFFF, false);
            c.method_51433(tr, "§c×", x + w - 20, ry + 5, 0xFFFFFFFF, false);
            if (click && inside(mx, my, x + w - 26, ry, 18, 18)) replyingTo = null;
            bottom += 19;
        }
        // Saved so mousePressed can focus the composer between frames.
        inputBoxX = x + 8; inputBoxY = bottom; inputBoxW = w - 88; inputBoxH = composerH;
        ModernRenderer.drawRoundedRectWithBorder(c, inputBoxX, inputBoxY, inputBoxW, inputBoxH, 8, inputFocused ? 0xFF182336 : CARD_BG, inputFocused ? CYAN : CARD_BORDER, 1);
        if (input.isBlank()) c.method_51433(tr, "§7" + tr("Message…", "Message…"), x + 14, bottom + (composerH - 8) / 2, 0xFFFFFFFF, false);
        else {
            int lineY = bottom + 6;
            // Only the last visible lines are drawn, so the end of a long draft stays in view.
            for (int i = Math.max(0, composerLines.size() - visibleComposerLines); i < composerLines.size(); i++) {
                c.method_51433(tr, "§f" + composerLines.get(i), x + 14, lineY, 0xFFFFFFFF, false); lineY += 10;
            }
        }
        // Emoji, camera and send buttons are vertically centred on the composer.
        int controlY = bottom + composerH / 2;
        boolean emoji = inside(mx, my, x + w - 74, controlY - 12, 22, 24);
        boolean photo = inside(mx, my, x + w - 48, controlY - 12, 22, 24);
        boolean send = inside(mx, my, x + w - 24, controlY - 12, 22, 24);
        ModernRenderer.drawGlassRect(c, x + w - 74, controlY - 12, 22, 24, 6, emoji ? 0x608B5CF6 : 0x15FFFFFF);
        c.method_25300(tr, "☺", x + w - 63, controlY - 4, emoji ? 0xFFD8B4FE : MUTED);
        ModernRenderer.drawGlassRect(c, x + w - 48, controlY - 12, 22, 24, 6, photo ? 0x60F59E0B : 0x15FFFFFF);
        c.method_25300(tr, "📷", x + w - 37, controlY - 4, photo ? 0xFFFCD34D : MUTED);
        ModernRenderer.drawRoundedRectWithBorder(c, x + w - 24, controlY - 12, 22, 24, 6, send ? 0xFF0284C7 : 0xFF0369A1, CYAN, 1);
        c.method_25300(tr, "➤", x + w - 13, controlY - 4, 0xFFFFFFFF);
        if (click && inside(mx, my, inputBoxX, inputBoxY, inputBoxW, inputBoxH)) inputFocused = true;
        if (click && emoji) { emojiKeyboard = !emojiKeyboard; inputFocused = true; }
        // No new capture can start while a previous upload or send is running.
        if (click && photo && !mediaBusy) openCamera();
        if (click && send) send();
        // Drawn under the composer in the 48 px reserved above.
        if (emojiKeyboard) renderEmojiKeyboard(c, tr, x, bottom + composerH + 3, w, mx, my, click);
        if (actionMessage != null) renderActionMenu(c, tr, x, y, w, h, mx, my, click);
        // Upload status takes the bottom line; errors show only when there is no status.
        if (!mediaStatus.isBlank()) c.method_25300(tr, "§b" + mediaStatus, x + w / 2, y + h - 12, 0xFFFFFFFF);
        else error(c, tr, x, y, w, h);
        if (renameOpen) renderRename(c, tr, x, y, w, h, mx, my, click);
    }

    /**
     * Modal for editing the contact alias; a blank buffer shows the default-name hint, and saving
     * it is still allowed.
     */
    private void renderRename(class_332 c, class_327 tr, int x, int y, int w, int h, double mx, double my, boolean click) {
        int mw = Math.min(180, w - 18), mh = 108, bx = x + (w - mw) / 2, by = y + (h - mh) / 2;
        c.method_51448().method_22903(); c.method_51448().method_46416(0.0F, 0.0F, 540.0F);
        ModernRenderer.drawRoundedRectWithBorder(c, bx, by, mw, mh, 9, 0xFC101724, CYAN, 1);
        c.method_25300(tr, tr("Renommer le contact", "Rename contact"), x + w / 2, by + 12, 0xFFFFFFFF);
        ModernRenderer.drawRoundedRectWithBorder(c, bx + 10, by + 34, mw - 20, 26, 6, 0xFF182338, CYAN, 1);
        String shown = renameBuffer.isBlank() ? "§7" + tr("Nom Minecraft par défaut", "Default Minecraft name") : "§f" + renameBuffer;
        c.method_51433(tr, tr.method_27523(shown, mw - 32), bx + 16, by + 43, 0xFFFFFFFF, false);
        int bw = (mw - 28) / 2;
        button(c, tr, bx + 10, by + 70, bw, 24, tr("Annuler", "Cancel"), mx, my, click, () -> { renameOpen = false; renameBuffer = ""; inputFocused = true; });
        button(c, tr, bx + 18 + bw, by + 70, bw, 24, tr("Sauver", "Save"), mx, my, click, this::savePeerAlias);
        c.method_51448().method_22909();
    }

    /**
     * Sends the alias with the known revision (1 when absent). On success the captured row is
     * updated even if another thread has been selected since; an empty display_name falls back to
     * peer_username, and the revision falls back to the old one plus 1. A revision conflict closes
     * the dialog and reconciles, while other failures keep it open with the error shown.
     */
    private void savePeerAlias() {
        if (selected == null) return;
        String peer = str(selected, "peer_uuid"); int revision = num(selected, "contact_revision", 1); JsonObject row = selected;
        PhoneSocialClient.get().renameContact(peer, renameBuffer, revision, result -> {
            JsonObject contact = result.has("contact") ? result.getAsJsonObject("contact") : new JsonObject();
            String display = str(contact, "display_name"); row.addProperty("peer_name", display.isBlank() ? str(row, "peer_username") : display);
            row.addProperty("peer_alias", str(contact, "alias")); row.addProperty("contact_revision", num(contact, "revision", revision + 1));
            renameOpen = false; renameBuffer = ""; inputFocused = true; PhoneSocialState.get().reconcile();
        }, failure -> { setError(failure); if ("contact_revision_conflict".equals(failure)) { renameOpen = false; PhoneSocialState.get().reconcile(); } });
    }

    /**
     * Must agree with the drawing in renderThread. Text bubbles are max(26, 12 + 10 per line):
     * three lines with a quoted reply give 42 + 18 = 60, and reactions add 15. Media bubbles are 8
     * plus media, caption and extras, and shared posts a fixed 48 plus extras.
     */
    private int messageHeight(class_327 tr, JsonObject msg, int w) {
        String kind = str(msg, "kind");
        boolean media = ("IMAGE".equalsIgnoreCase(kind) || "VIDEO".equalsIgnoreCase(kind)) && !str(msg, "media_id").isBlank();
        boolean social = "STORY".equalsIgnoreCase(kind) && str(msg, "story_key").startsWith("x:");
        int reply = str(msg, "reply_to_message_id").isBlank() ? 0 : 18; int reactions = reactions(msg).isEmpty() ? 0 : 15;
        if (media) {
            int bw = mediaBubbleWidth(msg, w);
            int caption = str(msg, "body").isBlank() ? 0 : wrap(tr, str(msg, "body"), bw - 14).size() * 10 + 3;
            return 8 + reply + mediaDisplayHeight(msg, bw) + caption + reactions;
        }
        if (social) return 48 + reply + reactions;
        return Math.max(26, 12 + wrap(tr, str(msg, "body"), Math.max(24, w - 48)).size() * 10) + reply + reactions;
    }

    /**
     * Scales the inner width by the media's height-to-width ratio, then passes the result with 58
     * and 164 to class_3532.method_15340. With no size fields the ratio is 9:16, so a 150 px
     * bubble gives round(142 * 9 / 16) = 80.
     */
    private int mediaDisplayHeight(JsonObject msg, int bw) {
        int mw = Math.max(1, num(msg, "media_width", 16)), mh = Math.max(1, num(msg, "media_height", 9));
        return class_3532.method_15340((int) Math.round((bw - 8) * ((double) mh / mw)), 58, 164);
    }

    /**
     * Starts from 164 times the width-to-height ratio and limits it to between 52 and maxInner,
     * then adds 8 px of padding. With the default 16:9 and w = 200, 292 is cut to 142 and the
     * bubble is 150; a 9:16 portrait gives 92 and a 100 px bubble.
     */
    private int mediaBubbleWidth(JsonObject msg, int w) {
        int mw = Math.max(1, num(msg, "media_width", 16)), mh = Math.max(1, num(msg, "media_height", 9));
        double ratio = (double) mw / mh; int maxInner = Math.max(52, Math.min(142, w - 34));
        int inner = Math.min(maxInner, Math.max(52, (int) Math.round(164 * ratio)));
        return inner + 8;
    }

    /**
     * Picks a tile from a grid atlas by time: at 2000 ms into a 7000 ms clip at 15 fps the frame
     * is 30, which with 15 columns is column 0, row 2. The frame index never goes past the last
     * frame, and missing fields use the defaults shown.
     */
    private void drawVideoFrame(class_332 c, JsonObject msg, class_2960 atlas, int x, int y, int w, int h) {
        int fps = Math.max(1, num(msg, "video_fps", 15)), frames = Math.max(1, num(msg, "video_frame_count", 1));
        int tw = Math.max(1, num(msg, "video_tile_width", 96)), th = Math.max(1, num(msg, "video_tile_height", 54));
        int cols = Math.max(1, num(msg, "video_tile_columns", 15)), duration = Math.max(1, num(msg, "media_duration_ms", 7000));
        int frame = Math.min(frames - 1, (int) ((System.currentTimeMillis() % duration) * fps / 1000L));
        int rows = Math.max(1, (frames + cols - 1) / cols);
        c.method_25293(atlas, x, y, w, h, (frame % cols) * tw, (frame / cols) * th, tw, th, cols * tw, rows * th);
    }

    /**
     * Missing or non-array reactions give an empty array, so callers can test isEmpty.
     */
    private JsonArray reactions(JsonObject msg) { return msg.has("reactions") && msg.get("reactions").isJsonArray() ? msg.getAsJsonArray("reactions") : new JsonArray(); }

    /**
     * Builds a label such as "👍2 ♥1" and draws it on a pill at the bubble's bottom, capped at the
     * bubble width minus 10.
     */
    private void drawReactions(class_332 c, class_327 tr, JsonObject msg, int bx, int by, int bw, int bh) {
        JsonArray list = reactions(msg); if (list.isEmpty()) return; StringBuilder value = new StringBuilder();
        for (var e : list) { JsonObject row = e.getAsJsonObject(); if (value.length() > 0) value.append(' '); value.append(reactionEmoji(str(row, "reaction"))).append(num(row, "count", 1)); }
        String label = value.toString();
        ModernRenderer.drawRoundedRect(c, bx + 5, by + bh - 14, Math.min(bw - 10, tr.method_1727(label) + 10), 13, 5, 0xCC101722);
        c.method_51433(tr, label, bx + 9, by + bh - 11, 0xFFFFFFFF, false);
    }

    /**
     * Two rows of five cells; a tap appends the emoji only if the draft stays within 64 UTF-16
     * characters, the same cap as typing.
     */
    private void renderEmojiKeyboard(class_332 c, class_327 tr, int x, int y, int w, double mx, double my, boolean click) {
        String[] emojis = {"😀","😂","😍","♥","👍","🎉","😮","😢","🔥","✨"};
        ModernRenderer.drawRoundedRectWithBorder(c, x + 6, y, w - 12, 46, 7, 0xF8111928, CARD_BORDER, 1);
        int cell = (w - 18) / 5;
        for (int i = 0; i < emojis.length; i++) {
            int ex = x + 9 + (i % 5) * cell, ey = y + 4 + (i / 5) * 20;
            boolean hover = inside(mx, my, ex, ey, cell - 2, 18);
            if (hover) ModernRenderer.drawRoundedRect(c, ex, ey, cell - 2, 18, 5, 0x4038BDF8);
            c.method_25300(tr, emojis[i], ex + (cell - 2) / 2, ey + 5, 0xFFFFFFFF);
            if (click && hover && input.length() + emojis[i].length() <= 64) input += emojis[i];
        }
    }

    /**
     * Centred popup with four reactions and a reply button; choosing any of them closes the menu.
     */
    private void renderActionMenu(class_332 c, class_327 tr, int x, int y, int w, int h, double mx, double my, boolean click) {
        int mw = Math.min(180, w - 16), mh = 58, mx0 = x + (w - mw) / 2, my0 = y + h / 2 - mh / 2;
        c.method_51448().method_22903(); c.method_51448().method_46416(0.0F, 0.0F, 400.0F);
        ModernRenderer.drawRoundedRectWithBorder(c, mx0, my0, mw, mh, 10, 0xFA111A28, CYAN, 1);
        String[] icons = {"👍","👎","♥","😂"}; String[] values = {"LIKE","DISLIKE","HEART","LAUGH"};
        int cell = (mw - 16) / 4;
        for (int i = 0; i < 4; i++) {
            int bx = mx0 + 8 + i * cell; boolean hover = inside(mx, my, bx, my0 + 6, cell, 22);
            if (hover) ModernRenderer.drawRoundedRect(c, bx, my0 + 6, cell, 22, 5, 0x4038BDF8);
            c.method_25300(tr, icons[i], bx + cell / 2, my0 + 12, 0xFFFFFFFF);
            // react runs before actionMessage is cleared because it reads the id from it.
            if (click && hover) { react(values[i]); actionMessage = null; }
        }
        boolean reply = inside(mx, my, mx0 + 8, my0 + 32, mw - 16, 20);
        ModernRenderer.drawRoundedRect(c, mx0 + 8, my0 + 32, mw - 16, 20, 5, reply ? 0x4038BDF8 : 0x20152033);
        c.method_25300(tr, "↩ " + tr("Répondre", "Reply"), mx0 + mw / 2, my0 + 38, reply ? 0xFFFFFFFF : MUTED);
        if (click && reply) { replyingTo = actionMessage; actionMessage = null; emojiKeyboard = false; }
        c.method_51448().method_22909();
    }

    /**
     * The returned payload is applied to the shared state, then the snapshot is re-read so the new
     * count shows.
     */
    private void react(String reaction) {
        if (actionMessage == null) return; String id = str(actionMessage, "id");
        PhoneSocialClient.get().reactToSms(id, reaction, payload -> { PhoneSocialState.get().applyReaction(payload); syncFromStore(); }, this::setError);
    }

    /**
     * Cancel clears the pending peer. Confirm copies the uuid before clearing it so the dialog
     * closes at once, and on success returns to the list and reconciles.
     */
    private void renderBlockConfirmation(class_332 c, class_327 tr, int x, int y, int w, int h, double mx, double my, boolean click) {
        int mw = Math.min(180, w - 16), mh = 92, bx = x + (w - mw) / 2, by = y + (h - mh) / 2;
        c.method_51448().method_22903();
        c.method_51448().method_46416(0.0F, 0.0F, 600.0F);
        ModernRenderer.drawRoundedRectWithBorder(c, bx, by, mw, mh, 10, 0xFD111928, RED, 1);
        c.method_25300(tr, tr("Bloquer ce joueur ?", "Block this player?"), x + w / 2, by + 12, 0xFFFFFFFF);
        c.method_25300(tr, "§7" + str(selected == null ? new JsonObject() : selected, "peer_name"), x + w / 2, by + 28, MUTED);
        if (!pendingBlockNumber.isBlank()) {
            c.method_25300(tr, "§8" + formatPhone(pendingBlockNumber), x + w / 2, by + 42, SUBTITLE);
        }
        int bw = (mw - 28) / 2;
        boolean cancel = inside(mx, my, bx + 10, by + 60, bw, 24);
        boolean confirm = inside(mx, my, bx + 18 + bw, by + 60, bw, 24);
        button(c, tr, bx + 10, by + 60, bw, 24, tr("Annuler", "Cancel"), mx, my, click, () -> {
            pendingBlockNumber = "";
            pendingBlockUuid = "";
        });
        ModernRenderer.drawRoundedRectWithBorder(c, bx + 18 + bw, by + 60, bw, 24, 6, confirm ? 0xFFDC2626 : 0xFF991B1B, RED, 1);
        c.method_25300(tr, tr("Bloquer", "Block"), bx + 18 + bw + bw / 2, by + 68, 0xFFFFFFFF);
        if (click && confirm) {
            String target = pendingBlockUuid;
            pendingBlockNumber = "";
            pendingBlockUuid = "";
            PhoneSocialClient.get().blockPlayer(target, ignored -> {
                selected = null; messages = new JsonArray(); PhoneSocialState.get().reconcile();
            }, this::setError);
        }
        c.method_51448().method_22909();
    }

    /**
     * Unknown reaction codes show as a bullet.
     */
    private static String reactionEmoji(String value) {
        return switch (value) { case "LIKE" -> "👍"; case "DISLIKE" -> "👎"; case "HEART" -> "♥"; case "LAUGH" -> "😂"; default -> "•"; };
    }

    /**
     * Trims and cuts the text to 64 characters, and clears the draft and reply before the request.
     * On failure the text is restored but the reply is not; on success the canonical message is
     * applied, and a placeholder row gets the new thread_id so syncFromStore can load the thread.
     */
    private void send() {
        String text = input.trim(); if (text.isEmpty() || selected == null) return;
        if (text.length() > 64) text = text.substring(0, 64);
        String sentText = text;
        String reply = replyingTo == null ? null : str(replyingTo, "id");
        input = "";
        replyingTo = null;
        error = "";
        PhoneSocialClient.get().sendSms(str(selected, "peer_uuid"), sentText, reply, o -> {
            PhoneSocialState.get().applyCanonicalSms(o);
            if (selected != null && str(selected, "thread_id").isBlank()) selected.addProperty("thread_id", str(o, "thread_id"));
            stickToBottom = true; syncFromStore();
        }, e -> { input = sentText; setError(e); });
    }

    /**
     * Hands the story key to XApp and switches apps only when the current screen is the phone
     * screen; otherwise nothing opens.
     */
    private void openXShare(String storyKey) {
        XApp.prepareSharedTarget(storyKey);
        if (class_310.method_1551().field_1755 instanceof ModernLeaguePhoneScreen phone) {
            phone.openApp(ModernLeaguePhoneScreen.AppType.TWITTER);
        }
    }

    /**
     * Records the peer as the pending target so the next openPendingTarget reselects it, then
     * opens the camera; the captured file is queued with this peer's uuid for consumePendingMedia.
     */
    private void openCamera() {
        if (selected == null) return;
        String target = str(selected, "peer_uuid"), name = str(selected, "peer_name");
        if (target.isBlank()) return;
        prepareTarget(target, name);
        class_310 mc = class_310.method_1551();
        if (mc.field_1755 != null) PhoneCameraScreen.open(mc.field_1755, ModernLeaguePhoneScreen.AppType.SMS,
                photo -> PENDING_MEDIA.set(new PendingMedia(photo, target)));
    }

    /** Uploads and sends a photo or video captured for the current conversation. */
    private void consumePendingMedia() {
        // Taking and clearing in one step means a capture is seen once; a missing file is dropped
        // silently.
        PendingMedia pending = PENDING_MEDIA.getAndSet(null);
        if (pending == null || pending.file() == null || !pending.file().isFile()) return;
        // Files ending in ".lwvideo" go through the video path, and everything else is sent as a
        // photo.
        boolean video = pending.file().getName().toLowerCase(Locale.ROOT).endsWith(".lwvideo");
        mediaBusy = true; mediaStatus = video ? tr("Sécurisation de la vidéo…", "Securing video…") : tr("Sécurisation de la photo…", "Securing photo…"); error = "";
        // Two steps: upload the file, then send a message referencing the returned media id with
        // an empty caption. A failure at either step clears the busy flag and status and shows a
        // readable error.
        Consumer<JsonObject> uploaded = media -> {
            Consumer<JsonObject> sent = message -> { PhoneSocialState.get().applyCanonicalSms(message); stickToBottom = true; syncFromStore(); mediaBusy = false; mediaStatus = video ? tr("Vidéo envoyée", "Video sent") : tr("Photo envoyée", "Photo sent"); };
            Consumer<String> failed = failure -> { mediaBusy = false; mediaStatus = ""; setError(humanError(failure)); };
            if (video) PhoneSocialClient.get().sendVideo(pending.targetUuid(), media.get("id").getAsString(), "", sent, failed);
            else PhoneSocialClient.get().sendImage(pending.targetUuid(), media.get("id").getAsString(), "", sent, failed);
        };
        Consumer<String> failed = failure -> { mediaBusy = false; mediaStatus = ""; setError(humanError(failure)); };
        if (video) PhoneSocialClient.get().uploadVideo(pending.file(), uploaded, failed);
        else PhoneSocialClient.get().uploadImage(pending.file(), uploaded, failed);
    }

    /**
     * Keys go to the rename dialog first, which swallows every key. In the list they drive the
     * new-conversation dialog or the search field; in a thread one key returns to the list and the
     * others edit or send the draft. Deletions remove a whole code point, so an emoji made of a
     * surrogate pair goes in one press.
     */
    public boolean keyPressed(int key, int scan, int mods) {
        if (renameOpen) {
            if (key == 256) { renameOpen = false; renameBuffer = ""; inputFocused = true; return true; }
            if (key == 259 && !renameBuffer.isEmpty()) { renameBuffer = renameBuffer.substring(0, renameBuffer.offsetByCodePoints(renameBuffer.length(), -1)); return true; }
            if (key == 257 || key == 335) { savePeerAlias(); return true; }
            return true;
        }
        if (selected == null) {
            if (newConversationOpen) {
                if (key == 256) { newConversationFocused = false; newConversationOpen = false; newConversationQuery = ""; newConversationLoading = false; return true; }
                if (newConversationFocused && key == 259 && !newConversationQuery.isEmpty()) { newConversationQuery = newConversationQuery.substring(0, newConversationQuery.offsetByCodePoints(newConversationQuery.length(), -1)); error = ""; return true; }
                // Anything except the two confirm keys is left to the host, as is any key while a
                // lookup is pending.
                if (key != 257 && key != 335 || newConversationLoading) return false;
                String digits = newConversationQuery.replaceAll("\\D", "");
                // A valid number starts a direct conversation; otherwise the first matching
                // contact is opened, and with no match nothing happens.
                if (PhoneNumberFormatter.isValid(digits)) { startDirectConversation(digits); return true; }
                JsonArray rows = matchingNewConversations(); if (rows.size() > 0) selectConversation(rows.get(0).getAsJsonObject()); return true;
            }
            // Editing the search restarts the debounce and returns the list to the top.
            if (searchOpen && searchFocused && key == 259 && !conversationSearch.isEmpty()) { conversationSearch = conversationSearch.substring(0, conversationSearch.offsetByCodePoints(conversationSearch.length(), -1)); conversationSearchChanged(); targetScroll = 0; return true; }
            if (key == 256 && searchOpen) { searchFocused = false; searchOpen = false; conversationSearch = ""; resetConversationSearch(); return true; }
            return false;
        }
        // Returns to the list but keeps the draft, unlike the back button.
        if (key == 256) { selected = null; selectedMessageCount = 0; inputFocused = false; olderAnchorHeight = -1; return true; }
        if (!inputFocused) return false;
        if (key == 259 && !input.isEmpty()) {
            input = input.substring(0, input.offsetByCodePoints(input.length(), -1));
            return true;
        }
        // Only this key code sends from the composer; the second confirm code used in the dialogs
        // is not handled here.
        if (key == 257) { send(); return true; }
        return false;
    }

    /**
     * Checks run in priority order: rename, new-conversation field, search field, then composer.
     * Control characters are ignored, and the limits are 32 characters for the first three and 64
     * for the draft.
     */
    public boolean charTyped(char ch, int mods) {
        if (renameOpen) { if (!Character.isISOControl(ch) && renameBuffer.length() < 32) renameBuffer += ch; return true; }
        if (selected == null && newConversationOpen && newConversationFocused && !Character.isISOControl(ch) && newConversationQuery.length() < 32) { newConversationQuery += ch; error = ""; return true; }
        if (selected == null && searchOpen && searchFocused && !Character.isISOControl(ch) && conversationSearch.length() < 32) { conversationSearch += ch; conversationSearchChanged(); targetScroll = 0; return true; }
        if (selected != null && inputFocused && !Character.isISOControl(ch) && input.length() < 64) { input += ch; return true; }
        return false;
    }

    /**
     * Works only in a thread with no action menu open. The composer takes focus first; inside the
     * message area reply strips are tried before bubbles, each from last drawn to first. A press
     * on empty space unfocuses the composer.
     */
    public boolean mousePressed(double x, double y, int button) {
        if (button != 0 || selected == null || actionMessage != null) return false;
        if (inside(x, y, inputBoxX, inputBoxY, inputBoxW, inputBoxH)) { inputFocused = true; pressedMessage = null; return true; }
        if (y < threadViewportTop || y > threadViewportBottom) { pressedMessage = null; return false; }
        for (int i = replyHits.size() - 1; i >= 0; --i) {
            ReplyHit hit = replyHits.get(i);
            if (inside(x, y, hit.x(), hit.y(), hit.w(), hit.h())) {
                scrollToMessage(hit.messageId()); pressedMessage = null; return true;
            }
        }
        for (int i = messageHits.size() - 1; i >= 0; --i) {
            MessageHit hit = messageHits.get(i);
            if (inside(x, y, hit.x(), hit.y(), hit.w(), hit.h())) {
                pressedMessage = hit.message(); pressedAt = System.currentTimeMillis(); return true;
            }
        }
        inputFocused = false;
        return false;
    }

    /**
     * A hold of 420 ms or more opens the action menu. A shorter tap opens media in the preview
     * screen or a shared post in XApp; other messages consume the release without any action.
     */
    public boolean mouseReleased(double x, double y, int button) {
        if (button != 0 || pressedMessage == null) return false;
        if (y < threadViewportTop || y > threadViewportBottom) { pressedMessage = null; return false; }
        JsonObject message = pressedMessage; pressedMessage = null;
        if (System.currentTimeMillis() - pressedAt >= 420) { actionMessage = message; return true; }
        String kind = str(message, "kind");
        if (("IMAGE".equalsIgnoreCase(kind) || "VIDEO".equalsIgnoreCase(kind)) && !str(message, "media_id").isBlank()) { openMedia(message); return true; }
        if ("STORY".equalsIgnoreCase(kind) && str(message, "story_key").startsWith("x:")) { openXShare(str(message, "story_key")); return true; }
        return true;
    }

    /**
     * Replaces the current screen with a preview of this message.
     */
    private void openMedia(JsonObject message) {
        if (selected == null) return;
        class_310 mc = class_310.method_1551();
        mc.method_1507(new PhoneMediaPreviewScreen(message, str(selected, "peer_uuid"), str(selected, "peer_name")));
    }

    /**
     * Known offsets place the message a third of the way down the viewport: offset 900 with a 300
     * px viewport gives 800, then the bubble is highlighted for 2.5 s. Unknown ids make the view
     * scroll to the top and request older pages while the store reports more; without more, the
     * jump is dropped.
     */
    private void scrollToMessage(String id) {
        if (id == null || id.isBlank()) return; id = id.trim();
        Integer offset = messageOffsets.get(id);
        if (offset == null) {
            String threadId = str(selected, "thread_id");
            if (!threadId.isBlank() && PhoneSocialState.get().hasOlderMessages(threadId)) {
                pendingScrollToMessageId = id;
                stickToBottom = false;
                targetScroll = 0;
                PhoneSocialState.get().loadOlderThread(threadId);
            }
            return;
        }
        stickToBottom = false;
        targetScroll = class_3532.method_15363(offset - Math.max(0, messageViewportHeight / 3f), 0, maxScroll);
        scroll = targetScroll; highlightedMessageId = id; highlightUntil = System.currentTimeMillis() + 2500;
        pendingScrollToMessageId = null;
    }

    /**
     * Strips U+FE0F before testing for text; without text, the quoted kind gives a label, and
     * "Photo" is the same in both languages.
     */
    private String replySnippet(JsonObject msg) {
        String body = str(msg, "reply_body").replace("\ufe0f", "").trim(); if (!body.isBlank()) return body;
        String kind = str(msg, "reply_kind").toUpperCase(Locale.ROOT); return switch (kind) { case "IMAGE" -> "Photo"; case "VIDEO" -> tr("Vidéo", "Video"); case "STORY" -> tr("Publication partagée", "Shared post"); default -> "Message"; };
    }

    /**
     * Same fallback as replySnippet, but from the message's own body and kind.
     */
    private String messageSnippet(JsonObject msg) {
        String body = str(msg, "body").replace("\ufe0f", "").trim(); if (!body.isBlank()) return body;
        String kind = str(msg, "kind").toUpperCase(Locale.ROOT); return switch (kind) { case "IMAGE" -> "Photo"; case "VIDEO" -> tr("Vidéo", "Video"); case "STORY" -> tr("Publication partagée", "Shared post"); default -> "Message"; };
    }

    // Small bounded cache of wrapped lines, keyed by width and text.
    private static final Map<String, List<String>> WRAP_CACHE = new LinkedHashMap<String, List<String>>() {
        // Keeps the newest 256 entries in insertion order; the cache is static, so it is shared by
        // every instance.
        @Override protected boolean removeEldestEntry(Map.Entry<String, List<String>> eldest) { return size() > 256; }
    };

    /**
     * Splits on newlines, then takes the prefix tr.method_27523 returns for the width (at least
     * 8). An empty prefix is replaced with one code point so the loop always advances. A cut moves
     * back to the last space when it lies in the second half of the prefix: "hello wor" breaks
     * after "hello" and "wor…" continues on the next line. Results are cached by width and text.
     */
    private static List<String> wrap(class_327 tr, String value, int width) {
        if (value == null || value.isEmpty()) return List.of("");
        String key = width + ":" + value; List<String> cached = WRAP_CACHE.get(key); if (cached != null) return cached;
        List<String> out = new ArrayList<>();
        String source = value.replace("\ufe0f", ""); if (source.isEmpty()) { out.add(""); WRAP_CACHE.put(key, out); return out; }
        // The -1 limit keeps trailing empty paragraphs, so "a\n" wraps to two lines.
        for (String paragraph : source.split("\\n", -1)) {
            if (paragraph.isEmpty()) out.add("");
            else for (String remaining = paragraph; !remaining.isEmpty();) {
                String fit = tr.method_27523(remaining, Math.max(8, width));
                if (fit.isEmpty()) fit = remaining.substring(0, remaining.offsetByCodePoints(0, 1));
                int cut = fit.length(); if (cut < remaining.length()) {
                    int space = fit.lastIndexOf(' '); if (space > 0 && space >= fit.length() / 2) cut = space;
                }
                String line = remaining.substring(0, cut).stripTrailing(); out.add(line); remaining = remaining.substring(cut).stripLeading();
            }
        }
        List<String> result = out.isEmpty() ? List.of("") : out; WRAP_CACHE.put(key, result); return result;
    }

    /**
     * Draws a 1 px frame from four thin rectangles.
     */
    private static void outline(class_332 c, int x, int y, int w, int h, int color) { c.method_25294(x, y, x + w, y + 1, color); c.method_25294(x, y + h - 1, x + w, y + h, color); c.method_25294(x, y, x + 1, y + h, color); c.method_25294(x + w - 1, y, x + w, y + h, color); }

    private static String formatPhone(String value) { return PhoneNumberFormatter.format(value); }

    /**
     * The outer Math.abs keeps the index non-negative even when hashCode is Integer.MIN_VALUE,
     * whose absolute value is still negative.
     */
    private static int avatarColor(String name) {
        if (name == null || name.isBlank()) return CYAN;
        int hash = Math.abs(name.hashCode());
        int[] palette = { CYAN, GREEN, 0xFF8B5CF6, AMBER, 0xFFEC4899, 0xFF06B6D4 };
        return palette[Math.abs(hash % palette.length)];
    }

    /**
     * Restarts the 250 ms debounce and bumps the generation so any running request's callbacks are
     * ignored.
     */
    private void conversationSearchChanged() { conversationSearchChangedAt = System.currentTimeMillis(); conversationSearchGeneration++; conversationSearchLoading = false; requestedConversationSearch = ""; conversationSearchResults = new JsonArray(); }
    /**
     * Same as conversationSearchChanged without touching the debounce clock, for when search is
     * closed.
     */
    private void resetConversationSearch() { conversationSearchGeneration++; conversationSearchLoading = false; requestedConversationSearch = ""; conversationSearchResults = new JsonArray(); }
    /**
     * Sends a request only when search is open, the trimmed query is non-blank and differs from
     * the last request, nothing is in flight, and 250 ms have passed since the last edit.
     * Callbacks from an older generation return without touching state.
     */
    private void updateConversationSearch() {
        String query = conversationSearch.trim(); if (!searchOpen || query.isBlank() || conversationSearchLoading || requestedConversationSearch.equals(query) || System.currentTimeMillis() - conversationSearchChangedAt < 250) return;
        int generation = conversationSearchGeneration; conversationSearchLoading = true; requestedConversationSearch = query;
        PhoneSocialClient.get().searchConversations(query, rows -> {
            if (generation != conversationSearchGeneration) return; conversationSearchLoading = false; conversationSearchResults = rows.deepCopy();
        }, failure -> {
            if (generation != conversationSearchGeneration) return; conversationSearchLoading = false; setError(failure);
        });
    }
    /**
     * Draws a hover-highlighted button and runs the action on a click inside it during this frame.
     */
    private void button(class_332 c, class_327 tr, int x, int y, int w, int h, String label, double mx, double my, boolean click, Runnable action) {
        boolean hover = inside(mx, my, x, y, w, h);
        int bg = hover ? 0x4038BDF8 : 0x20152033, border = hover ? CYAN : 0x4038BDF8;
        ModernRenderer.drawRoundedRectWithBorder(c, x, y, w, h, 6, bg, border, 1);
        c.method_25300(tr, label, x + w / 2, y + (h - 8) / 2, hover ? 0xFFFFFFFF : 0xFFCBD5E1);
        if (click && hover) action.run();
    }
    /**
     * Scrolling up in a thread arms the older-message load. The drawn offset jumps straight to the
     * new target, and stickToBottom is cancelled so the next frame does not snap back down.
     */
    public void setScrollOffset(float v) {
        pressedMessage = null;
        if (selected != null && v < targetScroll) olderLoadArmed = true;
        targetScroll = class_3532.method_15363(v, 0, maxScroll); scroll = targetScroll; stickToBottom = false;
    }

    /**
     * Returns the target rather than the drawn offset.
     */
    public float getScrollOffset() { return targetScroll; }

    /**
     * Must be called when the app is closed, or the state keeps calling syncFromStore on this
     * instance.
     */
    public void dispose() { PhoneSocialState.get().removeListener(realtime); }

    /**
     * A null failure is stored as "network_error" so the error line is never null.
     */
    private void setError(String e) { error = e == null ? "network_error" : e; }
    /**
     * Hidden while the new-conversation dialog is open, since the dialog draws the error itself.
     */
    private void error(class_332 c, class_327 tr, int x, int y, int w, int h) { if (!error.isBlank() && !newConversationOpen) c.method_25300(tr, "§c" + humanError(error), x + w / 2, y + h - 12, 0xFFFFFFFF); }

    /**
     * Maps known server codes to a message in the current language; unknown codes are shown with
     * underscores as spaces, so "rate_limited" reads "rate limited".
     */
    private String humanError(String value) {
        return switch (value == null ? "" : value) {
            case "discord_link_required" -> en() ? "Discord verification required" : "Vérification Discord requise";
            case "phone_globally_blocked" -> en() ? "Phone access was disabled by an administrator" : "L'accès au téléphone a été désactivé par un administrateur";
            case "player_blocked", "phone_unavailable" -> en() ? "This person is unavailable" : "Cette personne est indisponible";
            case "contact_required" -> en() ? "Open the conversation from a contact or exact number" : "Ouvrez la conversation depuis un contact ou le numéro exact";
            case "invalid_phone_number" -> en() ? "Enter a valid 4–15 digit number" : "Entrez un numéro valide de 4 à 15 chiffres";
            case "image_too_large" -> en() ? "Image too large" : "Image trop lourde";
            case "video_too_large" -> en() ? "Video too large" : "Vidéo trop lourde";
            case "invalid_image", "invalid_image_signature" -> en() ? "Invalid image" : "Image invalide";
            case "invalid_video_signature", "invalid_video_dimensions", "invalid_video_stream", "invalid_video_timing", "invalid_video_frame", "invalid_video_audio" -> en() ? "Invalid or incomplete video" : "Vidéo invalide ou incomplète";
            case "video_duration_rejected" -> en() ? "Video must be between 0 and 7 seconds" : "La vidéo doit durer entre 0 et 7 secondes";
            case "video_audio_processing_failed" -> en() ? "Video audio processing failed" : "Le traitement audio de la vidéo a échoué";
            case "video_processing_failed", "video_upload_failed" -> en() ? "Video processing failed" : "Échec du traitement de la vidéo";
            case "image_processing_unavailable" -> en() ? "Secure image service unavailable" : "Service d’image sécurisé indisponible";
            case "image_processing_failed" -> en() ? "Image processing failed" : "Échec de la sécurisation de l’image";
            case "media_upload_rate_limited", "media_processing_busy" -> en() ? "Please wait before retrying" : "Patientez avant de réessayer";
            default -> value == null ? "network_error" : value.replace('_', ' ');
        };
    }
    /**
     * Edges count as inside.
     */
    private static boolean inside(double mx, double my, int x, int y, int w, int h) { return mx >= x && mx <= x + w && my >= y && my <= y + h; }
    /**
     * Missing or JSON null values read as an empty string, which the blank checks throughout rely
     * on.
     */
    private static String str(JsonObject o, String k) { return o != null && o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : ""; }
    /**
     * Any read failure, including a JSON null or non-numeric value, returns the fallback.
     */
    private static int num(JsonObject o, String k, int fallback) { try { return o != null && o.has(k) ? o.get(k).getAsInt() : fallback; } catch (Exception ignored) { return fallback; } }
    /**
     * Same as num for long values, with JSON null checked explicitly.
     */
    private static long numLong(JsonObject o, String k, long fallback) { try { return o != null && o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsLong() : fallback; } catch (Exception ignored) { return fallback; } }
}
