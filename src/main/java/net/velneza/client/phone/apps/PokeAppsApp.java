/*
 * Draws the phone's app store each frame and turns clicks in it into install, remove and open
 * actions. render is the single entry point. It starts a one-time remote catalog load, draws the
 * header, then a clipped, scrolled list (topped by a rotating featured banner on the store tab),
 * then the two-tab bottom bar that switches currentTab. getSortedApps builds the list from AppType
 * values, filtered by the installed flags in PhoneDataManager's shared PhoneState and then sorted.
 * Each row's button picks its action from that state and from remoteCatalog. Catalog loads and
 * install changes write back into the same PhoneState, reconcile the home layout and save.
 */
package net.velneza.client.phone.apps;

import com.google.gson.JsonObject;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.velneza.client.phone.PhoneDataManager;
import net.velneza.client.phone.PhoneHomeLayoutManager;
import net.velneza.client.phone.PhoneState;
import net.velneza.client.phone.gui.ModernLeaguePhoneScreen;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.client.phone.rendering.PhoneTheme;
import net.velneza.client.phone.social.PhoneSocialClient;
import net.velneza.client.session.SessionManager;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_5481;

/**
 * Renders the app store: featured slider, app list and install/remove buttons.
 */
public class PokeAppsApp {
    /**
     * The offset actually drawn this frame, eased toward targetScrollOffset on each render; drags,
     * clamping and getScrollOffset all work on the target instead.
     */
    private float scrollOffset = 0;
    private float targetScrollOffset = 0;
    /**
     * Scrollbar alpha from 0 to 1; drags and setScrollOffset set it to full, and render fades it.
     */
    private float scrollOpacity = 0;
    private int currentTab = 0; // 0: Boutique (Store), 1: Installées (Installed)
    /**
     * Server catalog rows keyed by their app_id string, looked up with AppType.name(); rows supply
     * the eligible flag and the localized descriptions.
     */
    private final Map<String, JsonObject> remoteCatalog = new HashMap<>();
    /**
     * Limits the catalog fetch to one request; it is cleared on a load error or after the
     * community app is removed, so the next render fetches again.
     */
    private boolean catalogRequested;
    /**
     * Last error text from a catalog load or an install request; successful responses reset it.
     */
    private String catalogError = "";

    // Slider state
    private int sliderIndex = 0;
    /**
     * Zero means the rotation timer has not started; updateSlider sets it on its first call.
     */
    private long lastSliderUpdate = 0;
    private static final long SLIDER_DELAY = 5000;

    /**
     * One banner entry; the slider draws its title in this entry's color, while the texts it shows
     * are picked by index inside renderFeaturedSlider.
     */
    private static class FeaturedItem {
        final String tag;
        final String title;
        final String desc1;
        final String desc2;
        final int color;
        final String icon;

        FeaturedItem(String tag, String title, String d1, String d2, int color, String icon) {
            this.tag = tag;
            this.title = title;
            this.desc1 = d1;
            this.desc2 = d2;
            this.color = color;
            this.icon = icon;
        }
    }

    /**
     * Order matters: renderFeaturedSlider picks texts and icon by index 0, 1 or 2, and sliderIndex
     * wraps modulo the size of this list.
     */
    private final List<FeaturedItem> featuredItems = List.of(
        new FeaturedItem("NEW SEASON", "Onyx League-Way", "Compete with legends", "Uncover elite powers.", 0xFFF59E0B, "🏆"),
        new FeaturedItem("FROMAGERIE STUDIO", "Cheezer Music", "Streaming illimité", "Par Studio La Fromagerie.", 0xFFFC3C44, "🎶"),
        new FeaturedItem("COORDINATION", "Portal Teams!", "Raids régionaux", "Coordonnez vos attaques.", 0xFF7B68EE, "🏰")
    );

    /**
     * Must be called every frame, since scroll easing, the scrollbar fade and slider timing each
     * advance once per call; every hit test inside treats clicked as a click at (mx, my) in this
     * frame.
     */
    public void render(class_332 ctx, class_327 textRenderer, int x, int y, int w, int h, double mx, double my, boolean clicked) {
        // After the first request this returns at once, so calling it every frame costs only a
        // flag check.
        ensureCatalogLoaded();
        ctx.method_25294(x, y, x + w, y + h, PhoneTheme.bgPrimary());
        
        // Header
        renderHeader(ctx, textRenderer, x, y, w);

        // Header and bottom bar each take 38 px, so a 300 px tall screen leaves listH = 300 - 38 -
        // 38 = 224 px for the list.
        int navBarH = 38;
        int headerH = 38;
        int contentY = y + headerH;
        int listH = h - headerH - navBarH;

        // Smooth scrolling
        scrollOffset = class_3532.method_16439(0.2f, scrollOffset, targetScrollOffset);
        if (Math.abs(scrollOffset - targetScrollOffset) < 0.1) scrollOffset = targetScrollOffset;
        
        // Scroll fade logic
        if (Math.abs(scrollOffset - targetScrollOffset) > 1.0) {
            scrollOpacity = Math.min(1.0f, scrollOpacity + 0.1f);
        } else {
            scrollOpacity = Math.max(0.0f, scrollOpacity - 0.02f);
        }

        // Limits drawing to the list area so scrolled rows are clipped under the header and nav
        // bar; disableScissorSafe must run before the nav bar is drawn.
        ModernLeaguePhoneScreen.enableLocalScissor(ctx, x, contentY, w, listH);

        // Running Y for every block in the list: 8 px padding below the header, shifted up by the
        // current scroll.
        int itemY = contentY + 8 - (int) scrollOffset;
        
        PhoneState state = PhoneDataManager.getState();
        // Rebuilt every frame from the current state and tab, so an install or removal shows up on
        // the next frame.
        List<ModernLeaguePhoneScreen.AppType> apps = getSortedApps(state);
        
        // Render "Featured" Slider section at the top of "Boutique"
        if (currentTab == 0) {
            // The banner only advances while the store tab is showing.
            updateSlider();
            renderFeaturedSlider(ctx, textRenderer, x + 8, itemY, w - 16, mx, my, clicked);
            // 92 px banner plus an 8 px gap; this must match the 100 px base that
            // calculateTotalHeight adds for the store tab.
            itemY += 100;
        }

        // Render Apps List
        for (ModernLeaguePhoneScreen.AppType app : apps) {
            // Apps with no stored status get a fresh default AppStatus for this frame only; it is
            // not put into the map.
            PhoneState.AppStatus status = state.appStates.getOrDefault(app.name(), new PhoneState.AppStatus());

            // Rows are 58 px tall on a 64 px pitch. Clicks reach a row only when the pointer is
            // inside the visible list area, because rows clipped under the header or nav bar still
            // have hit boxes there.
            renderAppItem(ctx, textRenderer, x + 8, itemY, w - 16, 58, app, status, mx, my, clicked && my >= contentY && my < contentY + listH);
            itemY += 64;
        }

        // Clamp scroll
        int totalHeight = calculateTotalHeight(apps);
        // Clamped only after the list is built, since the total height depends on the tab filter;
        // when the content fits, the upper bound is 0.
        targetScrollOffset = class_3532.method_15363(targetScrollOffset, 0.0f, Math.max(0, totalHeight - listH));

        // The bar is drawn only while it is visible enough.
        if (scrollOpacity > 0.1f) {
            renderScrollbar(ctx, x + w - 4, contentY + 5, listH - 10, totalHeight, (int)scrollOffset);
        }

        // Must come before the nav bar, otherwise the nav bar would be clipped to the list area.
        ModernLeaguePhoneScreen.disableScissorSafe(ctx);

        // Bottom navigation tabs
        renderBottomNav(ctx, textRenderer, x, y + h - navBarH, w, navBarH, mx, my, clicked);
    }

    /**
     * Splits the bar into two equal halves, one per tab; each half does its own hit test in
     * renderTab.
     */
    private void renderBottomNav(class_332 ctx, class_327 textRenderer, int x, int y, int w, int h, double mx, double my, boolean clicked) {
        // Dark background for nav
        ModernRenderer.drawGlassRect(ctx, x, y, w, h, 0, 0xF80B1019);
        ctx.method_25294(x, y, x + w, y + 1, 0xFF1C2D44); // Top subtle border
        
        int tabW = w / 2;
        boolean en = LanguageUtil.isEnglish();
        renderTab(ctx, textRenderer, x, y, tabW, h, en ? "Store" : "Boutique", "🛍", 0, mx, my, clicked);
        renderTab(ctx, textRenderer, x + tabW, y, tabW, h, en ? "Installed" : "Installées", "📲", 1, mx, my, clicked);
    }

    private void renderTab(class_332 ctx, class_327 textRenderer, int x, int y, int w, int h, String label, String icon, int tabIndex, double mx, double my, boolean clicked) {
        boolean active = currentTab == tabIndex;
        boolean hovered = mx >= x && mx <= x + w && my >= y && my <= y + h;
        
        // Switching tabs resets both offsets to 0, so the new list shows from the top with no
        // eased scroll. active was read before the switch, so the highlight moves on the next
        // frame.
        if (hovered && clicked && !active) {
            currentTab = tabIndex;
            targetScrollOffset = 0;
            scrollOffset = 0;
        }

        // Active indicator (Pill background)
        if (active) {
            // The active tab gets a bordered pill plus a short accent bar at its top.
            ModernRenderer.drawRoundedRectWithBorder(ctx, x + 4, y + 3, w - 8, h - 6, 6, 0xFF14243A, 0xFF38BDF8, 1);
            // Top indicator bar
            ModernRenderer.drawRoundedRect(ctx, x + w/2 - 8, y + 4, 16, 2, 1, 0xFF38BDF8);
        } else if (hovered) {
            ModernRenderer.drawRoundedRect(ctx, x + 4, y + 3, w - 8, h - 6, 6, 0xFF141E34);
        }

        // Three color levels: active, hovered, then idle.
        int iconColor = active ? 0xFFFFFFFF : (hovered ? 0xFFE2E8F0 : 0xFF8896AB);
        int textColor = active ? 0xFFE0F2FE : (hovered ? 0xFFCBD5E1 : 0xFF64748B);

        // Icon
        ctx.method_25300(textRenderer, icon, x + w/2, y + 7, iconColor);
        
        // Label, centered and scaled down
        ctx.method_51448().method_22903();
        // The label is drawn at the origin after translating to the tab center and scaling by
        // 0.75, so scaling does not shift its position.
        ctx.method_51448().method_22904(x + w/2.0, y + 23, 0.0);
        float labelScale = 0.75f;
        ctx.method_51448().method_22905(labelScale, labelScale, 1.0f);
        ctx.method_25300(textRenderer, label, 0, 0, textColor);
        ctx.method_51448().method_22909();
    }

    /**
     * Returns the apps for the current tab: store-internal apps are never listed, the store tab
     * shows apps that are not installed and the installed tab shows installed ones.
     */
    private List<ModernLeaguePhoneScreen.AppType> getSortedApps(PhoneState state) {
        List<ModernLeaguePhoneScreen.AppType> apps = new ArrayList<>();
        for (ModernLeaguePhoneScreen.AppType app : ModernLeaguePhoneScreen.AppType.values()) {
            if (isStoreInternalApp(app)) continue;
            PhoneState.AppStatus status = state.appStates.getOrDefault(app.name(), new PhoneState.AppStatus());
            
            // Filter by tab
            if (currentTab == 0 && status.installed) continue; // Not in store
            if (currentTab == 1 && !status.installed) continue; // Not in installed

            apps.add(app);
        }

        // On the installed tab, removable apps come before fixed ones. On the store tab, apps are
        // ordered by getAppPriority. Ties fall back to displayName order, so an installable app
        // always precedes a locked one, and two locked apps sort alphabetically.
        apps.sort((a, b) -> {
            if (currentTab == 1) {
                boolean remA = PhoneDataManager.isAppRemovable(a.name());
                boolean remB = PhoneDataManager.isAppRemovable(b.name());
                if (remA != remB) return remA ? -1 : 1;
            } else {
                PhoneState.AppStatus sA = state.appStates.getOrDefault(a.name(), new PhoneState.AppStatus());
                PhoneState.AppStatus sB = state.appStates.getOrDefault(b.name(), new PhoneState.AppStatus());
                
                int pA = getAppPriority(a, sA);
                int pB = getAppPriority(b, sB);
                if (pA != pB) return Integer.compare(pA, pB);
            }
            return a.displayName.compareTo(b.displayName);
        });
        return apps;
    }

    /**
     * Coming-soon apps rank 3 whatever their status, because they are checked first. Otherwise an
     * unlocked, eligible, not installed app ranks 0, an installed one 1 and anything else 2.
     */
    private int getAppPriority(ModernLeaguePhoneScreen.AppType app, PhoneState.AppStatus status) {
        if (isComingSoon(app)) return 3;
        if (status.unlocked && isEligible(app) && !status.installed) return 0;
        if (status.installed) return 1;
        return 2;
    }

    /**
     * The title follows currentTab and the language; the subtitle changes only with the language.
     */
    private void renderHeader(class_332 ctx, class_327 textRenderer, int x, int y, int w) {
        boolean en = LanguageUtil.isEnglish();
        String title = currentTab == 0 ? (en ? "Store" : "Boutique") : (en ? "Installed" : "Installées");
        ctx.method_51433(textRenderer, "§l" + title, x + 12, y + 10, 0xFFFFFFFF, true);
        ctx.method_51433(textRenderer, en ? "Digital marketplace" : "Boutique d'applications", x + 12, y + 22, 0xFF94A3B8, false);
        
        // Separator
        ctx.method_25294(x + 12, y + 36, x + w - 12, y + 37, 0x20FFFFFF);
    }

    /**
     * The first call starts the timer. Because the test is a strict "greater than", the index
     * advances only after more than 5000 ms, wrapping from 2 back to 0 with three items.
     */
    private void updateSlider() {
        long now = System.currentTimeMillis();
        if (lastSliderUpdate == 0) lastSliderUpdate = now;
        if (now - lastSliderUpdate > SLIDER_DELAY) {
            sliderIndex = (sliderIndex + 1) % featuredItems.size();
            lastSliderUpdate = now;
        }
    }

    /**
     * Tag, title, descriptions and icon key are chosen by sliderIndex: index 0 and 1 have their
     * own strings, and any other index takes the third branch.
     */
    private void renderFeaturedSlider(class_332 ctx, class_327 textRenderer, int x, int y, int w, double mx, double my, boolean clicked) {
        FeaturedItem item = featuredItems.get(sliderIndex);
        boolean en = LanguageUtil.isEnglish();
        
        // Item-specific translations or overrides
        String displayTag = (sliderIndex == 0) ? (en ? "NEW SEASON" : "NOUVELLE SAISON") : 
                            (sliderIndex == 1) ? (en ? "MUSIC STUDIO" : "STUDIO MUSICAL") : 
                            (en ? "COORDINATION" : "COORDINATION");
        String displayTitle = (sliderIndex == 0) ? "Onyx VelneZa" : 
                              (sliderIndex == 1) ? "Cheezer Music" : "Portal Teams";
        String displayDesc1 = (sliderIndex == 0) ? (en ? "Compete with legends" : "Affronte les légendes") : 
                              (sliderIndex == 1) ? (en ? "Unlimited listening" : "Écoute illimitée") : 
                              (en ? "Regional raids" : "Raids régionaux");
        String displayDesc2 = (sliderIndex == 0) ? (en ? "Unlock elite rewards." : "Débloque des récompenses élite.") : 
                              (sliderIndex == 1) ? (en ? "By La Fromagerie Studio." : "Par le Studio La Fromagerie.") : 
                              (en ? "Coordinate your attacks." : "Coordonne tes attaques.");
        
        // The hover box covers the full 92 px banner height.
        int sliderH = 92;
        boolean hovered = mx >= x && mx <= x + w && my >= y && my <= y + sliderH;

        // Glass background
        ModernRenderer.drawGlassRect(ctx, x, y, w, sliderH, 10, hovered ? 0x25FFFFFF : 0x18FFFFFF);
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, sliderH, 10, 0x00000000, 0x30FFFFFF, 1);

        // Tag
        int tagW = textRenderer.method_1727(displayTag) + 10;
        ModernRenderer.drawRoundedRect(ctx, x + 10, y + 10, (int)(tagW*0.75f) + 8, 14, 4, 0x50000000);
        
        // Each scaled text block is wrapped in a push and pop so its translation and scale do not
        // carry over to later drawing.
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(x + 14, y + 13, 0.0f);
        ctx.method_51448().method_22905(0.75f, 0.75f, 1.0f);
        ctx.method_51433(textRenderer, "§b§l" + displayTag, 0, 0, 0xFF38BDF8, false);
        ctx.method_51448().method_22909();

        // Main Item Title
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(x + 10, y + 29, 0.0f);
        ctx.method_51448().method_22905(0.95f, 0.95f, 1.0f);
        ctx.method_51433(textRenderer, "§l" + displayTitle, 0, 0, item.color, true);
        ctx.method_51448().method_22909();

        // Items Description
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(x + 10, y + 50, 0.0f);
        ctx.method_51448().method_22905(0.72f, 0.72f, 1.0f);
        ctx.method_51433(textRenderer, "§7" + displayDesc1, 0, 0, 0xFFCBD5E1, false);
        // The second line sits 11 units lower in scaled space, which is about 7.9 px on screen at
        // 0.72.
        ctx.method_51433(textRenderer, "§7" + displayDesc2, 0, 11, 0xFFCBD5E1, false);
        ctx.method_51448().method_22909();

        // Icon (top right)
        String iconKey = (sliderIndex == 0) ? "onyx" : (sliderIndex == 1) ? "music" : "portal_teams";
        class_2960 iconRes = class_2960.method_60655("velneza", "textures/phone/icons/" + iconKey + ".png");
        
        // Blending is enabled before drawing the icon texture so that its alpha channel is
        // respected.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        ctx.method_25290(iconRes, x + w - 42, y + 14, 0.0f, 0.0f, 32, 32, 32, 32);

        // Pagination dots (bottom right)
        int dotsW = featuredItems.size() * 10 - 4;
        int dx = x + w - dotsW - 12;
        for (int i = 0; i < featuredItems.size(); i++) {
            int dotColor = (i == sliderIndex) ? 0xFFFFFFFF : 0x40FFFFFF;
            ModernRenderer.drawRoundedRect(ctx, dx + i * 10, y + 80, 6, 2, 1, dotColor);
        }
    }

    private void renderAppItem(class_332 ctx, class_327 textRenderer, int x, int y, int w, int h, ModernLeaguePhoneScreen.AppType app, PhoneState.AppStatus status, double mx, double my, boolean clicked) {
        boolean hovered = mx >= x && mx <= x + w && my >= y && my <= y + h;
        
        // Subtle item background
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, h, 8, hovered ? 0xFF182236 : 0xFF111827, hovered ? 0x6038BDF8 : 0x25475569, 1);

        int iconSize = 34;
        int iconX = x + 8;
        // Centers the icon vertically: with h = 58 it sits (58 - 34) / 2 = 12 px below the row
        // top.
        int iconY = y + (h - iconSize) / 2;

        // Icon texture
        class_2960 iconRes = class_2960.method_60655("velneza", "textures/phone/icons/" + app.name().toLowerCase(Locale.ROOT) + ".png");
        
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // If the texture draw throws, a drawn badge in the app's color with its emoji is shown
        // instead.
        try {
            ctx.method_25290(iconRes, iconX, iconY, 0.0f, 0.0f, iconSize, iconSize, iconSize, iconSize);
        } catch (Throwable t) {
            // Fallback icon if drawing the texture fails
            ModernRenderer.drawPremiumIcon(ctx, iconX, iconY, iconSize, app.color, false);
            int twI = textRenderer.method_1727(app.icon);
            ctx.method_51433(textRenderer, app.icon, iconX + (iconSize - twI) / 2, iconY + (iconSize - 8) / 2, 0xFFFFFFFF, false);
        }

        // Button logic
        int btnW = 32;
        int btnH = 22;
        // The button is right-aligned; the text column ends 6 px before it, so availTextW shrinks
        // as the row narrows.
        int btnX = x + w - btnW - 8;
        int btnY = y + (h - btnH) / 2;

        // Text content
        int textX = iconX + iconSize + 8;
        int availTextW = btnX - textX - 6;

        // App name, scaled down to fit the available width
        String name = app.getDisplayName();
        // Shrinks long names between 0.90 and 0.78: a 120 px name with 90 px available needs 0.75
        // and is clamped to 0.78, while an 80 px name would allow 1.125 and is capped at 0.90.
        float nameScale = getAdaptiveScale(textRenderer, name, availTextW, 0.90f, 0.78f);
        
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(textX, y + 8, 0.0f);
        ctx.method_51448().method_22905(nameScale, nameScale, 1.0f);
        ctx.method_51433(textRenderer, "§l" + name, 0, 0, 0xFFFFFFFF, true);
        ctx.method_51448().method_22909();

        // Description, wrapped to at most two lines
        String desc = getAppDescription(app);
        float dScale = 0.72f;
        // The wrap width is divided by the draw scale so that wrapped lines, once scaled by 0.72,
        // fit the available width; 100 px available wraps at 138 px, never below 30.
        int wrapPixelWidth = Math.max(30, (int)(availTextW / dScale));
        
        List<class_5481> lines = textRenderer.method_1728(class_2561.method_43470(desc), wrapPixelWidth);
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(textX, y + 22, 0.0f);
        ctx.method_51448().method_22905(dScale, dScale, 1.0f);
        // Only the first two wrapped lines are drawn; any further text is dropped.
        for (int i = 0; i < Math.min(2, lines.size()); i++) {
            ctx.method_51430(textRenderer, lines.get(i), 0, i * 11, 0xFF94A3B8, false);
        }
        ctx.method_51448().method_22909();

        // Icon button
        renderIconButton(ctx, textRenderer, btnX, btnY, btnW, btnH, app, status, mx, my, clicked);
    }

    /**
     * The label both is shown and decides the click action below, so the label branches and the
     * action branches must stay in step.
     */
    private void renderIconButton(class_332 ctx, class_327 textRenderer, int x, int y, int w, int h, ModernLeaguePhoneScreen.AppType app, PhoneState.AppStatus status, double mx, double my, boolean clicked) {
        boolean isSoon = isComingSoon(app);
        String label;
        int color;
        int textColor = 0xFFFFFFFF;
        int borderColor;
        boolean active = true;

        // Precedence is coming soon, then installed, then unlocked and eligible, then locked;
        // coming-soon and locked buttons ignore hover and clicks.
        if (isSoon) {
            label = "⏳";
            color = 0xFF1A2234;
            borderColor = 0x30475569;
            active = false;
        } else if (status.installed) {
            // Installed apps that can be removed get a remove button; the others get an open
            // button.
            boolean rem = PhoneDataManager.isAppRemovable(app.name());
            label = rem ? "✕" : "↗";
            color = rem ? 0xFFDC2626 : 0xFF1E293B;
            borderColor = rem ? 0x80F87171 : 0x4064748B;
        } else if (status.unlocked && isEligible(app)) {
            label = "⤓";
            color = 0xFF0284C7;
            borderColor = 0x8038BDF8;
        } else {
            label = "🔒";
            color = 0xFF151D2A;
            borderColor = 0x20475569;
            textColor = 0xFF94A3B8;
            active = false;
        }

        boolean hovered = mx >= x && mx <= x + w && my >= y && my <= y + h;
        
        // Hover restyles only active buttons, using addAlpha(color, 238) for the fill and a white
        // border.
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, h, 6, (hovered && active) ? ModernRenderer.addAlpha(color, 238) : color, (hovered && active) ? 0xFFFFFFFF : borderColor, 1);
        
        int tw = textRenderer.method_1727(label);
        ctx.method_51448().method_22903();
        ctx.method_51448().method_22904(x + w/2.0, y + h/2.0, 0.0);
        ctx.method_51448().method_22905(0.85f, 0.85f, 1.0f);
        // After translating to the button center, the label is offset by half its unscaled width
        // inside the 0.85 scale, which centers the scaled text.
        ctx.method_51433(textRenderer, label, -tw / 2, -4, textColor, false);
        ctx.method_51448().method_22909();

        // The action runs after drawing. Open works only when the current screen is a
        // ModernLeaguePhoneScreen.
        if (hovered && clicked && active) {
            if (label.equals("⤓")) {
                updateInstallation(app, status, true);
            } else if (label.equals("✕")) {
                updateInstallation(app, status, false);
            } else if (label.equals("↗") && class_310.method_1551().field_1755 instanceof ModernLeaguePhoneScreen phone) {
                phone.openApp(app);
            }
        }
    }

    /**
     * Example: with h = 214 and totalH = 436, thumbH = max(20, 214 * 214 / 436) = 105, and scroll
     * 111 places the thumb 111 * 109 / 222 = 54 px down the track.
     */
    private void renderScrollbar(class_332 ctx, int x, int y, int h, int totalH, int scroll) {
        // Returning when the content fits also prevents the division by totalH - h below.
        if (totalH <= h) return;
        int trackH = h;
        int thumbH = Math.max(20, (h * h) / totalH);
        int thumbY = y + (scroll * (trackH - thumbH)) / (totalH - h);
        int alpha = (int) (scrollOpacity * 255);
        int color = (alpha << 24) | 0x00FFFFFF;
        // The track uses a quarter of the thumb's alpha.
        ModernRenderer.drawRoundedRect(ctx, x, y, 2, trackH, 1, ((alpha / 4) << 24) | 0x00FFFFFF);
        ModernRenderer.drawRoundedRect(ctx, x, thumbY, 2, thumbH, 1, color);
    }

    /**
     * A positive dy lowers the offset so the content follows the pointer; the result is clamped on
     * the next render.
     */
    public void handleDrag(double dy) {
        targetScrollOffset -= (float) dy;
        scrollOpacity = 1.0f;
    }

    /**
     * The store tab adds the 100 px banner block, each row adds 64 px, plus 16 px of padding: 5
     * store apps give 100 + 320 + 16 = 436 px, so with listH 224 the maximum scroll is 212.
     */
    private int calculateTotalHeight(List<ModernLeaguePhoneScreen.AppType> sortedApps) {
        int baseHeight = (currentTab == 0) ? 100 : 0;
        return baseHeight + sortedApps.size() * 64 + 16;
    }

    /**
     * These apps always show the waiting button and sort last in the store.
     */
    private boolean isComingSoon(ModernLeaguePhoneScreen.AppType app) {
        return app == ModernLeaguePhoneScreen.AppType.DONJONS_HELPER || app == ModernLeaguePhoneScreen.AppType.SHOP;
    }

    /**
     * Does nothing until the session is validated. The flag is set before the request so that
     * later frames do not start a second request.
     */
    private void ensureCatalogLoaded() {
        if (catalogRequested || !SessionManager.isValidated()) return;
        catalogRequested = true;
        PhoneSocialClient.get().loadApps(rows -> {
            // Each successful load replaces the whole catalog.
            remoteCatalog.clear();
            PhoneState state = PhoneDataManager.getState();
            for (var element : rows) {
                if (!element.isJsonObject()) continue;
                JsonObject row = element.getAsJsonObject();
                String id = row.has("app_id") ? row.get("app_id").getAsString() : "";
                remoteCatalog.put(id, row);
                // computeIfAbsent stores a status for every catalog id, so apps known only from
                // the server also get persisted state.
                PhoneState.AppStatus status = state.appStates.computeIfAbsent(id, ignored -> new PhoneState.AppStatus());
                // A missing eligible flag counts as eligible. installed changes only when the row
                // carries it and is forced false for ineligible apps, while unlocked always
                // follows eligibility.
                boolean eligible = !row.has("eligible") || row.get("eligible").getAsBoolean();
                if (row.has("installed")) status.installed = eligible && row.get("installed").getAsInt() != 0;
                status.unlocked = eligible;
            }
            catalogError = "";
            // The home layout is reconciled before the state is saved, so both reflect the new
            // flags.
            PhoneHomeLayoutManager.get().reconcileNow();
            PhoneDataManager.saveAsync();
        }, error -> { catalogError = error; catalogRequested = false; });
    }

    private void updateInstallation(ModernLeaguePhoneScreen.AppType app, PhoneState.AppStatus status, boolean installed) {
        // SHINY_HUNT changes locally before the server call, and the server's answer, success or
        // error, is not used.
        if (app == ModernLeaguePhoneScreen.AppType.SHINY_HUNT) {
            status.installed = installed;
            catalogError = "";
            PhoneHomeLayoutManager.get().reconcileNow();
            PhoneDataManager.saveAsync();
            JsonObject body = new JsonObject();
            body.addProperty("installed", installed);
            PhoneSocialClient.get().put("/apps/" + app.name(), body, ignored -> {}, ignored -> {});
            return;
        }
        JsonObject body = new JsonObject(); body.addProperty("installed", installed);
        // For every other app, local state changes only once the server answers successfully; an
        // error only sets catalogError.
        PhoneSocialClient.get().put("/apps/" + app.name(), body, response -> {
            status.installed = installed;
            // Removing the community app also locks it and clears catalogRequested, so the next
            // render reloads the catalog to learn its eligibility again.
            if (app == ModernLeaguePhoneScreen.AppType.COMMUNITY && !installed) { status.unlocked = false; catalogRequested = false; }
            catalogError = "";
            PhoneHomeLayoutManager.get().reconcileNow();
            PhoneDataManager.saveAsync();
        }, error -> catalogError = error);
    }

    /**
     * Apps missing from the catalog count as eligible, except the community app, which stays
     * ineligible until the catalog lists it.
     */
    private boolean isEligible(ModernLeaguePhoneScreen.AppType app) {
        JsonObject row = remoteCatalog.get(app.name());
        if (row == null && app == ModernLeaguePhoneScreen.AppType.COMMUNITY) return false;
        return row == null || !row.has("eligible") || row.get("eligible").getAsBoolean();
    }

    /**
     * These apps never appear in either tab.
     */
    private boolean isStoreInternalApp(ModernLeaguePhoneScreen.AppType app) {
        return app == ModernLeaguePhoneScreen.AppType.POKE_APPS
            || app == ModernLeaguePhoneScreen.AppType.SETTINGS
            || app == ModernLeaguePhoneScreen.AppType.ARENA_OFFICIAL
            || app == ModernLeaguePhoneScreen.AppType.ARENA_COMMUNITY
            || app == ModernLeaguePhoneScreen.AppType.ARENA_MY_ARENAS;
    }

    /**
     * Prefers the catalog's description in the current language when it is present and not blank;
     * otherwise it falls back to the built-in text per app, with a generic line for any other app.
     */
    private String getAppDescription(ModernLeaguePhoneScreen.AppType app) {
        JsonObject remote = remoteCatalog.get(app.name());
        String key = LanguageUtil.isEnglish() ? "description_en" : "description_fr";
        if (remote != null && remote.has(key) && !remote.get(key).getAsString().isBlank()) {
            return remote.get(key).getAsString();
        }

        boolean en = LanguageUtil.isEnglish();
        return switch (app) {
            case NOTES -> en ? "Manage local notes and reminders" : "Gère tes notes et rappels locaux";
            case MUSIC -> en ? "Music owned and created in Cheezy" : "Musiques possédées et créations Cheezy";
            case SHOP -> en ? "Official VelneZa shop" : "Boutique officielle VelneZa";
            case GALLERY -> en ? "Progressive screenshots and media" : "Captures et médias en chargement progressif";
            case SCHOOL -> en ? "Twelve strategic courses, validations and final exam" : "Douze cours stratégiques, validations et examen final";
            case TWITTER -> en ? "Trainer snaps, stories and social moments" : "Snaps, stories et moments des dresseurs";
            case CRYPTO -> en ? "PokéCrypto market and wallet" : "Marché PokéCrypto et portefeuille";
            case PORTAL_TEAMS -> en ? "Coordinate regional raids" : "Coordonne tes raids régionaux";
            case COMMUNITY -> en ? "Communities, members and real chat" : "Communautés, membres et chat réel";
            case DONJONS_HELPER -> en ? "Dungeon maps and secrets" : "Cartes de donjons et secrets";
            case SIGNAL_DETECTOR -> en ? "Scan nearby chip signals" : "Scanne les signaux de puces proches";
            case PHONE -> en ? "Contacts and private calls" : "Contacts et appels privés";
            case SMS -> en ? "Secure private messages" : "Messages privés sécurisés";
            case MAIL -> en ? "VelneZa inbox" : "Boîte mail VelneZa";
            case ONYX -> en ? "Official VelneZa interface" : "Interface VelneZa officielle";
            case CALENDAR -> en ? "Manage your schedule" : "Gère ton emploi du temps";
            case MAPS -> en ? "Explore the PokéWay region" : "Explore la région PokéWay";
            case ARENAS_STRUCTURES -> en ? "Unified Arenas & Structures directory" : "Annuaire unifié des Arènes & Structures";
            case ARENA_OFFICIAL -> en ? "Official Gym status and progression" : "Progression et statut des Arènes officielles";
            case ARENA_COMMUNITY -> en ? "Community Gym directory and challenges" : "Annuaire et défis des Arènes communautaires";
            case ARENA_MY_ARENAS -> en ? "Configure and manage your Gyms" : "Configure et gère tes Arènes";
            case WIKI -> en ? "Encyclopedia and guides for VelneZa" : "Encyclopédie et guides de VelneZa";
            case SHINY_HUNT -> en ? "Track shiny & radiant hunts and stats" : "Suis tes shasses shiny & radiant et stats";
            default -> en ? "VelneZa system application" : "Application système VelneZa";
        };
    }

    /**
     * Returns the scale that fits the text into maxWidth, clamped between minScale and
     * targetScale; empty text keeps targetScale, which also avoids dividing by zero.
     */
    private float getAdaptiveScale(class_327 textRenderer, String text, int maxWidth, float targetScale, float minScale) {
        int tw = textRenderer.method_1727(text);
        if (tw == 0) return targetScale;
        float scaleNeeded = (float) maxWidth / (float) tw;
        return class_3532.method_15363(scaleNeeded, minScale, targetScale);
    }

    /**
     * Sets only the target, so the list eases to the position and the scrollbar shows; render
     * clamps it on the next frame.
     */
    public void setScrollOffset(float offset) {
        targetScrollOffset = offset;
        scrollOpacity = 1.0f;
    }

    /**
     * Returns the target rather than the eased offset, so a saved value restores the destination
     * even in the middle of an animation.
     */
    public float getScrollOffset() {
        return targetScrollOffset;
    }
}
