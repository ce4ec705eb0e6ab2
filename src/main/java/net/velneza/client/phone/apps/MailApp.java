/*
 * Implements a phone mail screen that lists the player's mail, opens one message, and lets admins
 * send mail and manage default mail templates. Each frame, render dispatches on the current mode
 * to one drawing method, which also handles clicks by testing the pointer against the rectangles
 * it has just drawn, so drawing and input happen in one pass. PhoneSocialClient callbacks
 * overwrite the shared fields (mail, selected, defaultTemplates, admin, error) and switch the
 * mode, while keyPressed and charTyped edit the compose text. The constructor registers a realtime
 * listener that reloads the inbox when a mail event arrives, and dispose unregisters it.
 */
package net.velneza.client.phone.apps;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.velneza.client.phone.gui.ModernLeaguePhoneScreen;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.client.phone.social.PhoneSocialClient;
import net.velneza.items.ItemBackendClient;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_5481;

public final class MailApp {
    /**
     * Colours are ARGB ints with an opaque alpha byte, passed straight to the fill and text calls.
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
     * Height reserved for the filter tab bar, which only exists in the narrow layout, so wide
     * layouts give this space to the list.
     */
    private static final int NAV_BAR_HEIGHT = 44;

    /**
     * mode picks which render method runs each frame, and the click handlers and network callbacks
     * change it to move between screens.
     */
    private enum Mode { INBOX, DETAIL, COMPOSE, DEFAULTS }
    /**
     * Declaration order matters: when not composing a default, keyPressed cycles focus by ordinal,
     * RECIPIENT to SUBJECT to BODY and back to RECIPIENT.
     */
    private enum Field { RECIPIENT, SUBJECT, BODY }
    private enum MailFilter { ALL, UNREAD, READ }

    private Mode mode = Mode.INBOX;
    private Field field = Field.RECIPIENT;
    private MailFilter filter = MailFilter.ALL;
    /**
     * Replaced as a whole by each successful load, and the list is rebuilt from it on every frame,
     * so no separate cache has to be kept in sync.
     */
    private JsonArray mail = new JsonArray();
    private JsonArray defaultTemplates = new JsonArray();
    /**
     * Holds the server response for the open message, and is set back to null when leaving DETAIL,
     * archiving or deleting.
     */
    private JsonObject selected;
    /**
     * loaded triggers a lazy load from render, and loading stops overlapping loads until the mail
     * callback resets it.
     */
    private boolean loaded;
    private boolean loading;
    /**
     * Set only from the /me response, and it gates the admin buttons, sendMail and loadDefaults.
     */
    private boolean admin;
    /**
     * True while editing a default template: the recipient field is hidden, Back returns to
     * DEFAULTS, and sendMail targets the defaults endpoints.
     */
    private boolean composingDefault;
    private float scroll;
    private float targetScroll;
    /**
     * Content overflow beyond the visible area for the current mode, recomputed by whichever
     * renderer ran last.
     */
    private int maxScroll;
    /**
     * Holds a server or local error code rather than display text; render passes it through
     * translate, and an empty or blank value hides the banner.
     */
    private String error = "";

    private String recipient = "";
    private String subject = "";
    private String body = "";
    /**
     * An empty value means a new template (POST), and a template id means editing that template
     * (PATCH).
     */
    private String defaultId = "";
    /**
     * Row armed by the first redeliver click, valid until confirmRedeliverUntil in epoch
     * milliseconds.
     */
    private String confirmRedeliverId = "";
    private long confirmRedeliverUntil;

    /**
     * Any event of this type reloads the whole inbox through refresh, whatever mode is currently
     * shown.
     */
    private final Consumer<ItemBackendClient.SocialEvent> realtime = event -> {
        if ("PHONE_MAIL_RECEIVED".equals(event.type)) refresh();
    };

    public MailApp() { PhoneSocialClient.get().addListener(realtime); }

    private boolean en() {
        return LanguageUtil.isEnglish();
    }

    /**
     * Returns the second argument under English and the French first argument otherwise.
     */
    private String tr(String fr, String english) {
        return en() ? english : fr;
    }

    /**
     * Clearing loading as well as loaded lets a new load start even while an earlier one is still
     * pending.
     */
    private void refresh() {
        loaded = false;
        loading = false;
        load();
    }

    /**
     * The guard stops a second request while one is in flight; only the mail callbacks reset
     * loading, and the /me request neither blocks nor clears it.
     */
    private void load() {
        if (loading) return;
        // Opening or reloading the inbox counts as seeing the Mail notifications.
        PhoneSocialClient.get().markNotificationsRead("Mail");
        loading = true;
        PhoneSocialClient.get().get("/me", json -> {
            try {
                // A missing player object or a non-boolean flag is swallowed, leaving admin at its
                // previous value.
                JsonObject p = json.getAsJsonObject().getAsJsonObject("player");
                admin = p.has("is_admin") && p.get("is_admin").getAsBoolean();
            } catch (Exception ignored) {}
        }, code -> {});
        PhoneSocialClient.get().loadMail(array -> {
            mail = array;
            loaded = true;
            loading = false;
            error = "";
        }, code -> {
            loaded = true;
            loading = false;
            error = code;
        });
    }

    public void render(class_332 c, class_327 tr, int x, int y, int w, int h,
                       double mx, double my, boolean click) {
        // Lazy first load, repeated after each refresh, because refresh clears loaded.
        if (!loaded) load();
        // scroll is recomputed from its previous value and targetScroll with factor 0.25 each
        // frame; drawing offsets use scroll, while the renderers bound targetScroll.
        scroll = class_3532.method_16439(0.25F, scroll, targetScroll);
        c.method_25294(x, y, x + w, y + h, BG);

        switch (mode) {
            case INBOX -> renderInbox(c, tr, x, y, w, h, mx, my, click);
            case DETAIL -> renderDetail(c, tr, x, y, w, h, mx, my, click);
            case COMPOSE -> renderCompose(c, tr, x, y, w, h, mx, my, click);
            case DEFAULTS -> renderDefaults(c, tr, x, y, w, h, mx, my, click);
        }

        // Drawn after the mode content so the banner sits on top, centred 22 pixels above the
        // bottom edge and sized to the translated text plus 20 pixels of padding.
        if (!error.isBlank()) {
            int msgW = tr.method_1727(translate(error)) + 20;
            int msgX = x + (w - msgW) / 2;
            int msgY = y + h - 22;
            ModernRenderer.drawRoundedRectWithBorder(c, msgX, msgY, msgW, 18, 4, 0xF0181116, RED, 1);
            c.method_25300(tr, translate(error), x + w / 2, msgY + 5, 0xFFFF6B6B);
        }
    }

    private void renderInbox(class_332 c, class_327 tr, int x, int y, int w, int h,
                             double mx, double my, boolean click) {
        // Below 260 pixels of width the inbox switches to the compact layout with the bottom
        // filter bar.
        boolean narrow = w < 260;
        List<JsonObject> visible = new ArrayList<>();
        int unreadCount = 0;
        // The unread count covers all mail whatever the filter, so the badge and the Unread tab
        // show the same total in every tab.
        for (JsonElement el : mail) {
            JsonObject m = el.getAsJsonObject();
            // A message counts as unread when read_at_ms is missing, JSON null or zero.
            boolean unread = lng(m, "read_at_ms") == 0L;
            if (unread) unreadCount++;
            if (filter == MailFilter.ALL) { visible.add(m); continue; }
            if (filter == MailFilter.UNREAD && unread) visible.add(m);
            else if (filter == MailFilter.READ && !unread) visible.add(m);
        }

        int headerH = narrow ? 42 : 38;
        ModernRenderer.drawGlassRect(c, x, y, w, headerH, 0, 0xF50D131F);
        c.method_25294(x, y + headerH - 1, x + w, y + headerH, 0xFF1C2D44);

        c.method_25303(tr, "§b📧 §f§lPokéMail", x + 10, y + (narrow ? 12 : 10), 0xFFFFFFFF);
        if (unreadCount > 0) {
            String unreadText = String.valueOf(unreadCount);
            int badgeW = tr.method_1727(unreadText) + 8;
            int badgeX = x + (narrow ? 76 : 96);
            ModernRenderer.drawRoundedRectWithBorder(c, badgeX, y + (narrow ? 10 : 8), badgeW, 14, 4,
                    0x330284C7, CYAN, 1);
            c.method_25300(tr, unreadText, badgeX + badgeW / 2, y + (narrow ? 13 : 11), CYAN);
        }

        // Write and template buttons appear only for admins; the narrow layout uses two 22-pixel
        // icons, the wide one uses labelled buttons sized to their text.
        if (admin) {
            if (narrow) {
                iconButton(c, tr, x + w - 52, y + 10, 22, 22, "⚙", mx, my, click, this::loadDefaults);
                iconButton(c, tr, x + w - 26, y + 10, 22, 22, "+", mx, my, click, () -> {
                    composingDefault = false;
                    defaultId = "";
                    mode = Mode.COMPOSE;
                    field = Field.RECIPIENT;
                    // Starting a new message clears the whole draft, so text left from an earlier
                    // compose does not carry over.
                    body = ""; subject = ""; recipient = ""; error = "";
                });
            } else {
                int writeW = tr.method_1727(tr("+ Nouveau", "+ Write")) + 16;
                int gearW = tr.method_1727(tr("⚙ Modèles", "⚙ Defaults")) + 16;
                iconButton(c, tr, x + w - writeW - gearW - 14, y + 6, gearW, 24,
                        tr("⚙ Modèles", "⚙ Defaults"), mx, my, click, this::loadDefaults);
                iconButton(c, tr, x + w - writeW - 8, y + 6, writeW, 24, tr("+ Nouveau", "+ Write"), mx, my, click,
                        () -> { composingDefault = false; defaultId = ""; mode = Mode.COMPOSE; field = Field.RECIPIENT; body = ""; subject = ""; recipient = ""; error = ""; });
            }
        }

        int navHeight = narrow ? NAV_BAR_HEIGHT : 0;
        int listY = y + headerH + 4;
        // List height excludes the header, a 4-pixel gap and, when narrow, the nav bar. For
        // example h = 400 narrow gives 400 - 42 - 4 - 44 = 310.
        int listH = h - headerH - 4 - navHeight;

        int itemH = narrow ? 52 : 60;
        int gap = 5;
        // Each card takes itemH plus a 5-pixel gap. For example 8 narrow cards use 8 * 57 = 456,
        // so with listH 310 maxScroll is 146, and it is 0 when everything fits.
        int contentHeight = visible.size() * (itemH + gap);
        maxScroll = Math.max(0, contentHeight - listH);
        // Re-bounding the target on every frame pulls back a value left over from a longer list,
        // another mode, or setScrollOffset.
        targetScroll = class_3532.method_15363(targetScroll, 0.0F, maxScroll);

        ModernLeaguePhoneScreen.enableLocalScissor(c, x, listY, w, listH);

        // The empty-state text depends on the active filter, so an empty Unread tab does not claim
        // the inbox itself is empty.
        if (visible.isEmpty()) {
            if (narrow) {
                int cardW = w - 28;
                int cardH = 76;
                int emptyY = y + (h - navHeight) / 2 - 38;
                ModernRenderer.drawRoundedRectWithBorder(c, x + 14, emptyY, cardW, cardH, 8, 0xFF101726, 0xFF1E2D44, 1);
                String filterEmptyIcon = filter == MailFilter.UNREAD ? "✨"
                        : filter == MailFilter.READ ? "📖" : "📭";
                c.method_25300(tr, filterEmptyIcon, x + w / 2, emptyY + 10, CYAN);
                String filterEmptyTitle = filter == MailFilter.UNREAD ? tr("Aucun message non lu", "No unread messages")
                        : filter == MailFilter.READ ? tr("Aucun message lu", "No read messages")
                        : tr("Boîte de réception vide", "Inbox is empty");
                c.method_25300(tr, "§f§l" + filterEmptyTitle, x + w / 2, emptyY + 26, 0xFFFFFFFF);
                c.method_51448().method_22903();
                c.method_51448().method_46416(x + w / 2, emptyY + 46, 0);
                c.method_51448().method_22905(0.7F, 0.7F, 1.0F);
                c.method_25300(tr, "§7" + tr("Les messages officiels apparaîtront ici", "Official messages will appear here"), 0, 0, SUBTITLE);
                c.method_51448().method_22909();
            } else {
                int emptyY = y + h / 2 - 14;
                c.method_25300(tr, "📭", x + w / 2, emptyY - 14, SUBTITLE);
                c.method_25300(tr, tr("Votre boîte de réception est vide", "Your inbox is empty"), x + w / 2, emptyY, MUTED);
                c.method_25300(tr, tr("Les messages officiels apparaîtront ici", "Official messages will appear here"), x + w / 2, emptyY + 12, SUBTITLE);
            }
        }

        // Cards start at the top of the list minus the animated offset, and cards outside the
        // scissor rectangle are still processed but clipped.
        int iy = listY - (int) scroll;
        for (JsonObject m : visible) {
            boolean unread = lng(m, "read_at_ms") == 0L;
            // The extra band check keeps a card scrolled under the header or nav bar from taking
            // hover or clicks.
            boolean hover = inside(mx, my, x + 8, iy, w - 16, itemH) && my >= listY && my < listY + listH;

            int cardBg = hover ? CARD_HOVER : CARD_BG;
            // Unread cards always get the cyan border, and hover only tints the border of read
            // ones.
            int cardBorder = unread ? CYAN : (hover ? 0x8038BDF8 : CARD_BORDER);
            ModernRenderer.drawRoundedRectWithBorder(c, x + 8, iy, w - 16, itemH, 7, cardBg, cardBorder, 1);

            String sender = str(m, "sender_name");
            // A blank sender falls back to a fixed name, which also keeps the substring(0, 1)
            // below from failing on an empty string.
            if (sender.isBlank()) sender = "VelneZa";
            int avatarAccent = avatarColor(sender);
            int avatarSize = narrow ? 22 : 24;
            int avX = x + 14;
            int avY = iy + (itemH - avatarSize) / 2;
            ModernRenderer.drawRoundedRectWithBorder(c, avX, avY, avatarSize, avatarSize, 5, 0xFF0F172A, avatarAccent, 1);
            c.method_25300(tr, sender.substring(0, 1).toUpperCase(Locale.ROOT), avX + avatarSize / 2, avY + (avatarSize - 8) / 2, avatarAccent);

            int textX = avX + avatarSize + 8;
            int textAvailW = w - (textX - x) - 14;

            if (narrow) {
                String date = relativeDate(lng(m, "created_at_ms"));
                int dateW = tr.method_1727(date);

                c.method_51448().method_22903();
                c.method_51448().method_46416(textX, iy + 6, 0);
                c.method_51448().method_22905(0.85F, 0.85F, 1.0F);
                // Text is drawn at 0.85 scale, so the unscaled width left after the date is
                // divided by 0.85. For example textAvailW 150 and dateW 30 give (150 - 30 - 10) /
                // 0.85 = 129 font units.
                int adjustedAvail = (int)((textAvailW - dateW - 10) / 0.85F);
                c.method_51433(tr, "§f§l" + tr.method_27523(sender, adjustedAvail), 0, 0, 0xFFFFFFFF, false);
                c.method_51448().method_22909();

                c.method_51448().method_22903();
                // The date is right-aligned using its unscaled width while drawn at 0.8 scale, so
                // it ends slightly short of the right margin.
                c.method_51448().method_46416(x + w - dateW - 14, iy + 6, 0);
                c.method_51448().method_22905(0.8F, 0.8F, 1.0F);
                c.method_51433(tr, "§8" + date, 0, 0, SUBTITLE, false);
                c.method_51448().method_22909();

                String subject = (unread ? "§b● §f" : "§7○ §7") + tr.method_27523(str(m, "subject"), textAvailW - 4);
                c.method_51433(tr, subject, textX, iy + 19, 0xFFFFFFFF, false);

                // The preview collapses the sanitized body onto one line, and the trimming below
                // cuts it to the card width.
                String preview = sanitizeMarkdown(str(m, "body_markdown")).replace("\n", " ").trim();
                c.method_51448().method_22903();
                c.method_51448().method_46416(textX, iy + 33, 0);
                c.method_51448().method_22905(0.8F, 0.8F, 1.0F);
                c.method_51433(tr, "§8" + tr.method_27523(preview, (int)(textAvailW / 0.8F)), 0, 0, SUBTITLE, false);
                c.method_51448().method_22909();
            } else {
                String subject = (unread ? "§b● §f§l" : "§7○ §f") + tr.method_27523(str(m, "subject"), textAvailW);
                c.method_51433(tr, subject, textX, iy + 7, 0xFFFFFFFF, false);

                c.method_51448().method_22903();
                c.method_51448().method_46416(textX, iy + 22, 0);
                c.method_51448().method_22905(0.85F, 0.85F, 1.0F);
                c.method_51433(tr, "§7" + tr.method_27523(sender, (int)(textAvailW / 0.85F)), 0, 0, MUTED, false);

                // Date sits under the sender, in the same scaled space
                String date = relativeDate(lng(m, "created_at_ms"));
                c.method_51433(tr, "§8" + date, 0, 12, SUBTITLE, false);
                c.method_51448().method_22909();
            }

            if (click && hover) {
                final String mailId = str(m, "id");
                // Opening a message fetches it in full; only on success does the card switch to
                // DETAIL, and a failure shows its code in the banner.
                PhoneSocialClient.get().get("/mail/" + mailId, json -> {
                    selected = json.getAsJsonObject();
                    // Marks the local copy read right away so the dot and the unread badge update
                    // before the next refresh brings the server value.
                    m.addProperty("read_at_ms", System.currentTimeMillis());
                    targetScroll = 0f;
                    mode = Mode.DETAIL;
                }, this::fail);
            }
            // Advances by the same itemH + gap step used for contentHeight, so maxScroll matches
            // what is drawn.
            iy += itemH + gap;
        }

        ModernLeaguePhoneScreen.disableScissorSafe(c);

        if (narrow) {
            renderBottomNavBar(c, tr, x, y, w, h, unreadCount, mx, my, click);
        }
    }

    private void renderBottomNavBar(class_332 c, class_327 tr, int x, int y, int w, int h,
                                     int unreadCount, double mx, double my, boolean click) {
        int barH = NAV_BAR_HEIGHT;
        int barY = y + h - barH;

        ModernRenderer.drawGlassRect(c, x, barY, w, barH, 0, 0xF80B1019);
        c.method_25294(x, barY, x + w, barY + 1, 0xFF1C2D44);

        String[] navIcons = {"📬", "✉", "📖"};
        String[] navLabels = {tr("Tous", "All"), tr("Non lus", "Unread"), tr("Lus", "Read")};
        MailFilter[] navFilters = {MailFilter.ALL, MailFilter.UNREAD, MailFilter.READ};

        // Three equal tabs from integer division; any leftover pixels at the right edge belong to
        // no tab.
        int tabW = w / 3;
        for (int i = 0; i < 3; i++) {
            boolean active = filter == navFilters[i];
            int tabX = x + i * tabW;
            boolean tabHover = inside(mx, my, tabX, barY, tabW, barH);

            if (active) {
                ModernRenderer.drawRoundedRectWithBorder(c, tabX + 2, barY + 3, tabW - 4, barH - 6, 6,
                        0xFF14243A, CYAN, 1);
                ModernRenderer.drawRoundedRect(c, tabX + tabW / 2 - 8, barY + 4, 16, 2, 1, CYAN);
            } else if (tabHover) {
                ModernRenderer.drawRoundedRect(c, tabX + 2, barY + 3, tabW - 4, barH - 6, 6, 0xFF141E34);
            }

            int tabIconColor = active ? 0xFFFFFFFF : (tabHover ? 0xFFE2E8F0 : 0xFF8896AB);
            int tabTextColor = active ? 0xFFE0F2FE : (tabHover ? 0xFFCBD5E1 : SUBTITLE);

            c.method_25300(tr, navIcons[i], tabX + tabW / 2, barY + 7, tabIconColor);

            c.method_51448().method_22903();
            c.method_51448().method_46416(tabX + tabW / 2, barY + 23, 0);
            c.method_51448().method_22905(0.75F, 0.75F, 1.0F);
            String lbl = navLabels[i];
            // Only the Unread tab carries the count, appended as " (n)".
            if (i == 1 && unreadCount > 0) {
                lbl += " (" + unreadCount + ")";
            }
            c.method_25300(tr, lbl, 0, 0, tabTextColor);
            c.method_51448().method_22909();

            // Switching filters resets the scroll because the new list can be much shorter.
            if (click && tabHover) {
                filter = navFilters[i];
                targetScroll = 0f;
            }
        }
    }

    private void renderDetail(class_332 c, class_327 tr, int x, int y, int w, int h,
                              double mx, double my, boolean click) {
        boolean narrow = w < 260;

        int headerH = narrow ? 42 : 38;
        ModernRenderer.drawGlassRect(c, x, y, w, headerH, 0, 0xF50D131F);
        c.method_25294(x, y + headerH - 1, x + w, y + headerH, 0xFF1C2D44);

        boolean backHover = inside(mx, my, x + 6, y + 8, 26, 26);
        ModernRenderer.drawGlassRect(c, x + 6, y + 8, 26, 26, 6, backHover ? 0x4038BDF8 : 0x15FFFFFF);
        c.method_25300(tr, "←", x + 19, y + 16, backHover ? 0xFFFFFFFF : CYAN);

        // Returning clears the selection and reloads so the inbox reflects the server's read
        // state; the early return stops the rest of this method from reading the cleared
        // selection.
        if (click && backHover) {
            mode = Mode.INBOX; selected = null; refresh();
            return;
        }

        String subject = str(selected, "subject");
        c.method_25303(tr, tr.method_27523(subject, w - 90), x + 38, y + 14, 0xFFFFFFFF);

        int b1X = x + w - 50;
        int b2X = x + w - 26;
        // This button always archives; archive(false) is never called from here.
        iconButton(c, tr, b1X, y + 9, 20, 24, "▣", mx, my, click, () -> archive(true));
        iconButton(c, tr, b2X, y + 9, 20, 24, "×", mx, my, click, this::delete);

        int detailY = y + headerH + 6;

        ModernRenderer.drawRoundedRectWithBorder(c, x + 8, detailY, w - 16, 36, 6, CARD_BG, CARD_BORDER, 1);

        String sender = str(selected, "sender_name");
        if (sender.isBlank()) sender = "VelneZa";
        int aColor = avatarColor(sender);

        ModernRenderer.drawRoundedRectWithBorder(c, x + 14, detailY + 6, 24, 24, 5, 0xFF0F172A, aColor, 1);
        c.method_25300(tr, sender.substring(0, 1).toUpperCase(Locale.ROOT), x + 26, detailY + 14, aColor);

        c.method_25303(tr, sender, x + 44, detailY + 8, 0xFFFFFFFF);

        c.method_51448().method_22903();
        c.method_51448().method_46416(x + 44, detailY + 22, 0);
        c.method_51448().method_22905(0.8F, 0.8F, 1.0F);
        c.method_51433(tr, "§8" + date(lng(selected, "created_at_ms")), 0, 0, SUBTITLE, false);
        c.method_51448().method_22909();

        int bodyY = detailY + 42;
        // The body area runs from below the sender card to 8 pixels above the bottom edge.
        int bodyH = h - (bodyY - y) - 8;

        String body = sanitizeMarkdown(str(selected, "body_markdown"));
        // The -1 limit keeps trailing empty strings, so blank lines, including the one
        // sanitizeMarkdown appends after the last line, count toward the height.
        String[] paragraphs = body.split("\n", -1);
        float scale = narrow ? 0.8F : 0.85F;
        // Wrap width is the on-screen width divided by the scale, so the wrapped lines fill w - 28
        // pixels once scaled.
        int wrapW = (int) ((w - 28) / scale);

        // totalH is measured in screen pixels: the drawing loop below steps 11 per line plus 4 per
        // paragraph, or 10 for an empty one, inside the scaled matrix, so each paragraph's step is
        // scaled and rounded up.
        int totalH = 10;
        for (String p : paragraphs) {
            List<class_5481> lines = tr.method_1728(class_2561.method_43470(p), wrapW);
            // For example at scale 0.8, a paragraph of 3 wrapped lines adds ceil((33 + 4) * 0.8) =
            // 30 pixels, and an empty paragraph adds ceil(10 * 0.8) = 8.
            totalH += (int) Math.ceil((lines.isEmpty() ? 10 : lines.size() * 11 + 4) * scale);
        }
        maxScroll = Math.max(0, totalH - bodyH);
        targetScroll = class_3532.method_15363(targetScroll, 0.0F, maxScroll);

        ModernLeaguePhoneScreen.enableLocalScissor(c, x, bodyY, w, bodyH);
        c.method_51448().method_22903();
        // The scroll offset is applied in screen pixels before the scale, which matches totalH
        // being measured in screen pixels.
        c.method_51448().method_46416(x + 14, bodyY + 4 - (int) scroll, 0);
        c.method_51448().method_22905(scale, scale, 1.0F);
        int by = 0;
        // Lines are wrapped again here with the same width and text, so the drawn layout matches
        // the height measured above.
        for (String paragraph : paragraphs) {
            List<class_5481> lines = tr.method_1728(class_2561.method_43470(paragraph), wrapW);
            if (lines.isEmpty()) {
                by += 10;
            } else {
                for (class_5481 line : lines) {
                    c.method_51430(tr, line, 0, by, 0xFFE2E8F0, false);
                    by += 11;
                }
                by += 4;
            }
        }
        c.method_51448().method_22909();
        ModernLeaguePhoneScreen.disableScissorSafe(c);
    }

    private void renderCompose(class_332 c, class_327 tr, int x, int y, int w, int h,
                               double mx, double my, boolean click) {
        ModernRenderer.drawVerticalGradient(c, x, y, w, 38, 0xFF141F36, 0xFF0E1626);
        c.method_25294(x, y + 38, x + w, y + 39, 0x3038BDF8);

        boolean backHover = inside(mx, my, x + 6, y + 6, 26, 26);
        ModernRenderer.drawGlassRect(c, x + 6, y + 6, 26, 26, 6, backHover ? 0x4038BDF8 : 0x15FFFFFF);
        c.method_25300(tr, "←", x + 19, y + 14, backHover ? 0xFFFFFFFF : CYAN);
        if (click && backHover) {
            // Back keeps the draft text and only changes mode, returning to the template list when
            // a template is being edited.
            mode = composingDefault ? Mode.DEFAULTS : Mode.INBOX;
            return;
        }
        String title = composingDefault ? (en() ? "DEFAULT TEMPLATE" : "MODÈLE PAR DÉFAUT") : (en() ? "NEW MESSAGE" : "NOUVEAU MESSAGE");
        c.method_25303(tr, title, x + 38, y + 13, 0xFFFFFFFF);

        int iy = y + 44;
        // Templates have no recipient, so that field is skipped and the subject sits at the top.
        if (!composingDefault) {
            iy = inputField(c, tr, x + 8, iy, w - 16, 28, tr("Destinataire (ou * pour tous)", "Recipient (or * for all)"), recipient, Field.RECIPIENT, mx, my, click);
        }
        iy = inputField(c, tr, x + 8, iy, w - 16, 28, tr("Objet du message", "Subject"), subject, Field.SUBJECT, mx, my, click);
        // The body box takes whatever height is left above the 44 pixels kept for the send button
        // row.
        int bh = h - (iy - y) - 44;
        inputField(c, tr, x + 8, iy, w - 16, bh, tr("Message en Markdown...", "Markdown message..."), body, Field.BODY, mx, my, click);

        // Button width follows the label plus 20 pixels of padding, bounded between 70 and 100.
        int buttonW = Math.min(100, Math.max(70, tr.method_1727(tr("Envoyer ✈", "Send ✈")) + 20));
        int buttonX = x + w - buttonW - 8;
        int buttonY = y + h - 34;

        iconButton(c, tr, buttonX, buttonY, buttonW, 26, tr("Envoyer ✈", "Send ✈"), mx, my, click, this::sendMail);
    }

    /**
     * Draws one compose field and returns the y for the next one (bottom plus 6 pixels), so
     * callers stack fields by threading the return value; a click inside it moves focus there.
     */
    private int inputField(class_332 c, class_327 tr, int x, int y, int w, int h, String hint,
                           String value, Field target, double mx, double my, boolean click) {
        boolean active = field == target;
        boolean hover = inside(mx, my, x, y, w, h);
        int fieldBg = active ? 0xFF152033 : CARD_BG;
        int fieldBorder = active ? CYAN : (hover ? 0x8038BDF8 : CARD_BORDER);
        ModernRenderer.drawRoundedRectWithBorder(c, x, y, w, h, 6, fieldBg, fieldBorder, 1);

        if (target == Field.BODY) {
            if (value.isBlank()) {
                c.method_51448().method_22903();
                c.method_51448().method_46416(x + 8, y + 8, 0);
                c.method_51448().method_22905(0.85F, 0.85F, 1.0F);
                c.method_51433(tr, "§7" + hint, 0, 0, SUBTITLE, false);
                c.method_51448().method_22909();
            } else {
                float scale = 0.85F;
                int wrapW = (int) ((w - 16) / scale);
                // An underscore appended to the focused field's text serves as the cursor.
                List<class_5481> lines = tr.method_1728(class_2561.method_43470(value + (active ? "_" : "")), wrapW);
                c.method_51448().method_22903();
                c.method_51448().method_46416(x + 8, y + 8, 0);
                c.method_51448().method_22905(scale, scale, 1.0F);
                int by = 0;
                for (class_5481 line : lines) {
                    // Stops before a line would cross the box's inner height in scaled units. For
                    // example h = 100 gives (100 - 16) / 0.85 = 98, so lines at by 0 to 88 are
                    // drawn, 9 in all.
                    if (by + 10 > (int)((h - 16) / scale)) break;
                    c.method_51430(tr, line, 0, by, 0xFFFFFFFF, false);
                    by += 11;
                }
                c.method_51448().method_22909();
            }
        } else {
            // Single-line fields show the hint when blank, and long values are trimmed to the
            // field width for display only.
            String shown = value.isBlank() ? "§7" + hint : "§f" + value + (active ? "_" : "");
            c.method_51433(tr, tr.method_27523(shown, w - 16), x + 8, y + 9, 0xFFFFFFFF, false);
        }
        if (click && hover) field = target;
        return y + h + 6;
    }

    private void renderDefaults(class_332 c, class_327 tr, int x, int y, int w, int h,
                                double mx, double my, boolean click) {
        ModernRenderer.drawVerticalGradient(c, x, y, w, 38, 0xFF141F36, 0xFF0E1626);
        c.method_25294(x, y + 38, x + w, y + 39, 0x3038BDF8);
        boolean backHover = inside(mx, my, x + 6, y + 6, 26, 26);
        ModernRenderer.drawGlassRect(c, x + 6, y + 6, 26, 26, 6, backHover ? 0x4038BDF8 : 0x15FFFFFF);
        c.method_25300(tr, "←", x + 19, y + 14, backHover ? 0xFFFFFFFF : CYAN);
        // Leaving the template list reloads the inbox, since refresh also re-reads the admin flag.
        if (click && backHover) { mode = Mode.INBOX; refresh(); return; }
        c.method_25303(tr, tr("MAILS PAR DÉFAUT", "DEFAULT MAILS"), x + 38, y + 13, 0xFFFFFFFF);
        // A new template starts with an empty defaultId, so sendMail creates it with POST, and
        // focus starts on the subject because templates have no recipient.
        iconButton(c, tr, x + w - 32, y + 6, 24, 24, "+", mx, my, click, () -> {
            composingDefault = true; defaultId = ""; body = ""; subject = ""; recipient = "";
            field = Field.SUBJECT; mode = Mode.COMPOSE;
        });

        int top = y + 44;
        int viewH = h - 48;
        int rowH = 64; int gap = 6;
        // Rows use a fixed 64-pixel height plus a 6-pixel gap, and this sets the scroll range the
        // same way the inbox does.
        int contentH = defaultTemplates.size() * (rowH + gap);
        maxScroll = Math.max(0, contentH - viewH);
        targetScroll = class_3532.method_15363(targetScroll, 0.0F, maxScroll);
        ModernLeaguePhoneScreen.enableLocalScissor(c, x, top, w, viewH);
        if (defaultTemplates.isEmpty()) {
            c.method_25300(tr, tr("Aucun mail par défaut configuré", "No default mail configured"), x + w / 2, y + h / 2, MUTED);
        }
        int iy = top - (int) scroll;
        // Rows scrolled out of the clipped view take no clicks.
        boolean inView = my >= top && my < top + viewH;
        for (JsonElement el : defaultTemplates) {
            JsonObject d = el.getAsJsonObject();
            boolean active = bool(d, "active");
            boolean hover = inside(mx, my, x + 8, iy, w - 16, rowH) && inView;
            ModernRenderer.drawRoundedRectWithBorder(c, x + 8, iy, w - 16, rowH, 7,
                    hover ? CARD_HOVER : CARD_BG, active ? 0x8010B981 : CARD_BORDER, 1);
            c.method_51433(tr, (active ? "§a● §f§l" : "§7○ §8") + tr.method_27523(str(d, "subject"), w - 84), x + 14, iy + 8, 0xFFFFFFFF, false);
            // num turns a missing revision or delivery count into 0, so rows from partial
            // responses still render.
            c.method_51433(tr, "§7" + str(d, "template_key") + " · v" + num(d, "revision"), x + 14, iy + 24, MUTED, false);
            c.method_51433(tr, "§b" + num(d, "delivered_current") + " §7" + tr("livrés", "delivered"), x + 14, iy + 42, SUBTITLE, false);

            boolean toggleHover = inside(mx, my, x + w - 58, iy + 20, 22, 22) && inView;
            boolean sendHover = inside(mx, my, x + w - 32, iy + 20, 22, 22) && inView;
            ModernRenderer.drawRoundedRectWithBorder(c, x + w - 58, iy + 20, 22, 22, 5,
                    active ? 0x3010B981 : 0x30EF4444, active ? GREEN : RED, 1);
            c.method_25300(tr, active ? "✓" : "×", x + w - 47, iy + 26, active ? GREEN : RED);

            ModernRenderer.drawRoundedRectWithBorder(c, x + w - 32, iy + 20, 22, 22, 5,
                    sendHover ? 0x40F59E0B : 0x20F59E0B, AMBER, 1);
            c.method_25300(tr, "↻", x + w - 21, iy + 26, AMBER);

            // Click precedence is toggle, then redeliver, then the row itself, so a click on an
            // inner button never also opens the editor.
            if (click && toggleHover) {
                // Sends the inverted flag and reloads the list on success rather than changing the
                // row locally.
                JsonObject p = new JsonObject(); p.addProperty("active", !active);
                PhoneSocialClient.get().patch("/mail/admin/defaults/" + str(d, "id"), p, j -> loadDefaults(), this::fail);
            } else if (click && sendHover && active) {
                final String id = str(d, "id");
                long now = System.currentTimeMillis();
                // A second click on the same row within 5 seconds confirms the redelivery
                if (id.equals(confirmRedeliverId) && now <= confirmRedeliverUntil) {
                    confirmRedeliverId = "";
                    PhoneSocialClient.get().post("/mail/admin/defaults/" + id + "/redeliver",
                            new JsonObject(), j -> loadDefaults(), this::fail);
                } else {
                    // The first click only arms the row for 5 seconds and shows the prompt through
                    // the error banner, because translate leaves a message without underscores
                    // unchanged.
                    confirmRedeliverId = id;
                    confirmRedeliverUntil = now + 5_000L;
                    error = en() ? "Click ↻ again to confirm resend" : "Recliquez sur ↻ pour confirmer le renvoi";
                }
            } else if (click && hover && !toggleHover && !sendHover) {
                // Editing loads the stored subject and raw markdown body into the compose fields
                // and keeps the id so sendMail patches that template.
                composingDefault = true; defaultId = str(d, "id");
                subject = str(d, "subject"); body = str(d, "body_markdown"); recipient = "";
                field = Field.SUBJECT; mode = Mode.COMPOSE;
            }
            iy += rowH + gap;
        }
        ModernLeaguePhoneScreen.disableScissorSafe(c);
    }

    private void sendMail() {
        // Non-admins, a blank subject or body, or a blank recipient for normal mail all fail
        // locally with invalid_mail, and no request is sent.
        if (!admin || subject.isBlank() || body.isBlank() || (!composingDefault && recipient.isBlank())) {
            fail("invalid_mail"); return;
        }
        JsonObject b = new JsonObject();
        b.addProperty("subject", subject.trim());
        b.addProperty("body_markdown", body.trim());
        if (composingDefault) {
            // Template saves clear the draft and reload the list, and loadDefaults switches the
            // mode back to DEFAULTS on success.
            Consumer<JsonElement> done = j -> { defaultId = ""; body = ""; subject = ""; recipient = ""; loadDefaults(); };
            if (defaultId.isBlank()) PhoneSocialClient.get().post("/mail/admin/defaults", b, done, this::fail);
            else PhoneSocialClient.get().patch("/mail/admin/defaults/" + defaultId, b, done, this::fail);
        } else {
            // A recipient of exactly "*" after trimming sends to everyone through the all flag
            // instead of a recipient name.
            if ("*".equals(recipient.trim())) b.addProperty("all", true);
            else b.addProperty("recipient", recipient.trim());
            PhoneSocialClient.get().post("/mail/admin/send", b, j -> {
                // The draft is cleared only after the server accepts the mail, so a failed send
                // keeps the text for a retry.
                mode = Mode.INBOX; body = ""; subject = ""; recipient = ""; refresh();
            }, this::fail);
        }
    }

    /**
     * On success, goes back to the inbox and reloads it so the archived message disappears from
     * the list.
     */
    private void archive(boolean value) {
        if (selected == null) return;
        JsonObject b = new JsonObject(); b.addProperty("archived", value);
        PhoneSocialClient.get().patch("/mail/" + str(selected, "id"), b,
                j -> { mode = Mode.INBOX; selected = null; refresh(); }, this::fail);
    }

    /**
     * Same return and reload path as archive, and it does nothing when no message is open.
     */
    private void delete() {
        if (selected == null) return;
        PhoneSocialClient.get().delete("/mail/" + str(selected, "id"),
                j -> { mode = Mode.INBOX; selected = null; refresh(); }, this::fail);
    }

    /**
     * The mode changes only inside the success callback, so a failed request stays on the current
     * screen with the error banner.
     */
    private void loadDefaults() {
        if (!admin) return;
        PhoneSocialClient.get().get("/mail/admin/defaults", json -> {
            defaultTemplates = json.getAsJsonArray(); mode = Mode.DEFAULTS; targetScroll = 0; error = "";
        }, this::fail);
    }

    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (mode != Mode.COMPOSE) return false;
        // Key code 258 moves focus: for templates it toggles between SUBJECT and BODY, and
        // otherwise it steps through Field by ordinal, wrapping after BODY.
        if (keyCode == 258) {
            field = composingDefault ? (field == Field.SUBJECT ? Field.BODY : Field.SUBJECT) : Field.values()[(field.ordinal() + 1) % Field.values().length];
            return true;
        }
        // Key code 259 removes the last character of the focused field and is consumed even when
        // that field is already empty.
        if (keyCode == 259) {
            if (field == Field.RECIPIENT && !recipient.isEmpty()) recipient = recipient.substring(0, recipient.length() - 1);
            else if (field == Field.SUBJECT && !subject.isEmpty()) subject = subject.substring(0, subject.length() - 1);
            else if (field == Field.BODY && !body.isEmpty()) body = body.substring(0, body.length() - 1);
            return true;
        }
        // Key code 257 adds a newline in the body while under 20000 characters, and in any other
        // case, including a full body, it advances focus like 258.
        if (keyCode == 257) {
            if (field == Field.BODY && body.length() < 20000) body += "\n";
            else field = composingDefault ? (field == Field.SUBJECT ? Field.BODY : Field.SUBJECT) : Field.values()[(field.ordinal() + 1) % Field.values().length];
            return true;
        }
        return false;
    }

    /**
     * ISO control characters are refused, and printable ones are appended up to 40, 140 or 20000
     * characters; past the cap the character is dropped but still reported as consumed.
     */
    public boolean charTyped(char chr, int modifiers) {
        if (mode != Mode.COMPOSE || Character.isISOControl(chr)) return false;
        if (field == Field.RECIPIENT && recipient.length() < 40) recipient += chr;
        else if (field == Field.SUBJECT && subject.length() < 140) subject += chr;
        else if (field == Field.BODY && body.length() < 20000) body += chr;
        return true;
    }

    private String sanitizeMarkdown(String source) {
        // Removes anything shaped like a tag and the bold, underline and code markers before the
        // per-line rewrite, so none of them reach the formatted text.
        String text = source.replaceAll("(?is)<[^>]*>", "").replace("**", "").replace("__", "").replace("`", "");
        StringBuilder out = new StringBuilder();
        for (String line : text.split("\n", -1)) {
            // Heading levels and bullets become § colour prefixes. For example "## News" becomes
            // "§b§lNews" and "- item" becomes "§b• §fitem".
            if (line.startsWith("### ")) line = "§b" + line.substring(4);
            else if (line.startsWith("## ")) line = "§b§l" + line.substring(3);
            else if (line.startsWith("# ")) line = "§d§l" + line.substring(2);
            else if (line.startsWith("- ")) line = "§b• §f" + line.substring(2);
            line = line.replaceAll("\\[([^]]+)]\\((https?://[^)]+)\\)", "$1 ($2)");
            // Every line, including the last, gets a newline, so the result always ends with one.
            out.append(line).append('\n');
        }
        return out.toString();
    }

    /**
     * Draws a bordered button with a centred label and runs the action on the same frame the click
     * lands inside it.
     */
    private void iconButton(class_332 c, class_327 tr, int x, int y, int w, int h, String label,
                            double mx, double my, boolean click, Runnable action) {
        boolean hover = inside(mx, my, x, y, w, h);
        int iconBg = hover ? 0x4038BDF8 : 0x20152033;
        int iconBorder = hover ? CYAN : 0x4038BDF8;
        ModernRenderer.drawRoundedRectWithBorder(c, x, y, w, h, 6, iconBg, iconBorder, 1);
        c.method_25300(tr, label, x + w / 2, y + (h - 8) / 2, hover ? 0xFFFFFFFF : 0xFFCBD5E1);
        if (click && hover) action.run();
    }

    private static int avatarColor(String sender) {
        if (sender == null || sender.isBlank()) return CYAN;
        String lower = sender.toLowerCase(Locale.ROOT);
        // Keyword matches on the lower-cased name are checked in order before hashing, so a name
        // containing both "admin" and "league" is red.
        if (lower.contains("admin") || lower.contains("staff")) return RED;
        if (lower.contains("system") || lower.contains("league")) return CYAN;
        if (lower.contains("prof") || lower.contains("oak") || lower.contains("onyx")) return AMBER;
        // Math.abs of Integer.MIN_VALUE stays negative, so the remainder is wrapped in abs again.
        // For example MIN_VALUE % 6 is -2, giving index 2.
        int hash = Math.abs(sender.hashCode());
        int[] palette = { CYAN, GREEN, 0xFF8B5CF6, AMBER, 0xFFEC4899, 0xFF06B6D4 };
        return palette[Math.abs(hash % palette.length)];
    }

    private static String relativeDate(long ms) {
        if (ms <= 0) return "—";
        long now = System.currentTimeMillis();
        long diff = now - ms;
        // Timestamps in the future give a negative diff and also land here; this text and the date
        // format stay French whatever the language setting.
        if (diff < 60_000L) return "À l'instant";
        // Whole minutes, truncated: a diff of 150000 ms gives "2 min".
        if (diff < 3_600_000L) return (diff / 60_000L) + " min";
        return new SimpleDateFormat("dd/MM · HH:mm", Locale.FRANCE).format(new Date(ms));
    }

    /**
     * Only the lower bound is applied here; the current renderer applies the maxScroll bound on
     * the next frame.
     */
    public void setScrollOffset(float offset) { this.targetScroll = Math.max(0, offset); }
    /**
     * Returns the target rather than the animated scroll value being drawn.
     */
    public float getScrollOffset() { return targetScroll; }
    public void dispose() { PhoneSocialClient.get().removeListener(realtime); }
    /**
     * A null code becomes network_error, which translate then displays as "network error".
     */
    private void fail(String code) { error = code == null ? "network_error" : code; }

    private String translate(String code) {
        return switch (code) {
            case "invalid_mail" -> en() ? "Complete recipient, subject and message" : "Complétez destinataire, objet et message";
            case "recipient_required" -> en() ? "Recipient not found" : "Destinataire introuvable";
            case "default_mail_key_exists" -> en() ? "A default mail with this key already exists" : "Un mail par défaut avec cette clé existe déjà";
            case "default_mail_disabled" -> en() ? "Enable this default mail before resending" : "Activez ce mail par défaut avant de le renvoyer";
            // Unknown codes are shown with underscores turned into spaces, and text without
            // underscores passes through unchanged.
            default -> code.replace('_', ' ');
        };
    }

    private static boolean inside(double mx, double my, int x, int y, int w, int h) {
        // Edges are inclusive, so buttons that share a border pixel both count a pointer on it as
        // a hit.
        return mx >= x && mx <= x + w && my >= y && my <= y + h;
    }

    private static String str(JsonObject o, String k) {
        // Missing keys and JSON null both give "", so callers can test isBlank without null
        // checks.
        return o != null && o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
    }
    private static long lng(JsonObject o, String k) {
        return o != null && o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsLong() : 0L;
    }
    private static int num(JsonObject o, String k) {
        return o != null && o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsInt() : 0;
    }
    private static boolean bool(JsonObject o, String k) {
        return o != null && o.has(k) && !o.get(k).isJsonNull() && o.get(k).getAsBoolean();
    }
    /**
     * Unlike relativeDate this always gives the full date with the year, and it is used in the
     * message header.
     */
    private static String date(long ms) {
        return new SimpleDateFormat("dd/MM/yyyy · HH:mm", Locale.FRANCE).format(new Date(ms));
    }
}
