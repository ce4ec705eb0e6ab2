package net.velneza.client.gui;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.velneza.VelneZaMod;
import net.velneza.arena.ArenaApiClient;
import net.velneza.client.phone.PhoneState;
import net.velneza.client.phone.TitleSelectionManager;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.network.BackendSync;
import net.velneza.sound.ModSounds;
import net.minecraft.class_1109;
import net.minecraft.class_1144;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_4185;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public class LeagueProfileScreen extends class_437 {
    private PhoneState state;
    private boolean editingTitles;
    /**
     * Slot index from 0 to 2 that a clicked title is equipped to or that the unequip button
     * clears.
     */
    private int selectedTitleSlot;
    private int titleListScrollRow;
    /**
     * Top edge of the panel from the last draw. The title popup click handler rebuilds its hit
     * boxes from this, so it must be set whenever the panel is drawn.
     */
    private int lastDrawTop;

    private void renderTitleEditPopup(class_332 ctx, int x, int y, int w, int h, double mx, double my) {
        int boxW = 360;
        int boxH = 220;
        int bx = x + (w - boxW) / 2;
        int by = y + (h - boxH) / 2;
        // This fill covers the whole screen and is drawn before the modal, so the modal sits on
        // top of it.
        ctx.method_25294(0, 0, this.field_22789, this.field_22790, -1879048192);
        LeagueUI.modal(ctx, bx, by, boxW, boxH, 1.0F);
        boolean isEn = this.isEnglish();
        ctx.method_25300(this.field_22793, isEn ? "\u00a76\u00a7lEDIT TITLES" : "\u00a76\u00a7lÉDITION DES TITRES", bx + boxW / 2, by + 12, -1);
        int slotY = by + 32;
        int slotW = boxW - 40;
        int slotH = 20;
        boolean hov1 = mx >= bx + 20 && mx <= bx + 20 + slotW && my >= slotY && my <= slotY + slotH;
        boolean sel1 = this.selectedTitleSlot == 0;
        ModernRenderer.drawRoundedRectWithBorder(ctx,
                bx + 20,
                slotY,
                slotW,
                slotH,
                5,
                sel1 ? 1073906887 : (hov1 ? -15063493 : -15393490),
                sel1 ? -13058568 : (hov1 ? -10443270 : -14404531),
                1);
        String primaryId = TitleSelectionManager.at(this.state.selectedTitles, 0);
        // A blank id shows "None" instead of being formatted.
        String pTitle = primaryId.isBlank() ? isEn ? "None" : "Aucun" : this.formatTitle(primaryId);
        ctx.method_51433(this.field_22793, (isEn ? "§7Primary: §b" : "§7Principal: §b") + pTitle, bx + 28, slotY + 6, -1, false);
        slotY += 24;
        boolean hov2 = mx >= bx + 20 && mx <= bx + 20 + slotW && my >= slotY && my <= slotY + slotH;
        boolean sel2 = this.selectedTitleSlot == 1;
        ModernRenderer.drawRoundedRectWithBorder(ctx,
                bx + 20,
                slotY,
                slotW,
                slotH,
                5,
                sel2 ? 1073906887 : (hov2 ? -15063493 : -15393490),
                sel2 ? -13058568 : (hov2 ? -10443270 : -14404531),
                1);
        String secondaryId1 = TitleSelectionManager.at(this.state.selectedTitles, 1);
        String sTitle1 = secondaryId1.isBlank() ? isEn ? "None" : "Aucun" : this.formatTitle(secondaryId1);
        ctx.method_51433(this.field_22793, (isEn ? "§7Secondary 1: §b" : "§7Secondaire 1: §b") + sTitle1, bx + 28, slotY + 6, -1, false);
        slotY += 24;
        boolean hov3 = mx >= bx + 20 && mx <= bx + 20 + slotW && my >= slotY && my <= slotY + slotH;
        boolean sel3 = this.selectedTitleSlot == 2;
        ModernRenderer.drawRoundedRectWithBorder(ctx,
                bx + 20,
                slotY,
                slotW,
                slotH,
                5,
                sel3 ? 1073906887 : (hov3 ? -15063493 : -15393490),
                sel3 ? -13058568 : (hov3 ? -10443270 : -14404531),
                1);
        String secondaryId2 = TitleSelectionManager.at(this.state.selectedTitles, 2);
        String sTitle2 = secondaryId2.isBlank() ? isEn ? "None" : "Aucun" : this.formatTitle(secondaryId2);
        ctx.method_51433(this.field_22793, (isEn ? "§7Secondary 2: §b" : "§7Secondaire 2: §b") + sTitle2, bx + 28, slotY + 6, -1, false);
        int listY = slotY + 26;
        ctx.method_51433(this.field_22793,
                isEn ? "§7Unlocked titles (click to equip to selected slot):"
                                                    : "§7Titres débloqués (cliquer pour équiper au slot sélectionné) :",
                bx + 20,
                listY,
                -7035976,
                false);
        listY += 12;
        List<BackendSync.TitleData> unlocked = this.state.unlockedTitles;
        if (unlocked != null && !unlocked.isEmpty()) {
            int gridW = (boxW - 50) / 2;
            int gridH = 15;
            // Rounds up, so an odd count still gets its final half-filled row.
            int totalRows = (unlocked.size() + 1) / 2;
            // Three rows of two titles are visible, so scrolling stops when the last row is shown.
            // For example, 7 titles give 4 rows, a maximum scroll of 1, and entries 3 to 7 shown.
            this.titleListScrollRow = class_3532.method_15340(this.titleListScrollRow, 0, Math.max(0, totalRows - 3));
            int first = this.titleListScrollRow * 2;
            int end = Math.min(unlocked.size(), first + 6);
            String range = first + 1 + "–" + end + " / " + unlocked.size();
            ctx.method_51433(this.field_22793, range, bx + boxW - 20 - this.field_22793.method_1727(range), listY - 12, -10193781, false);

            for (int i = first; i < end; i++) {
                // first is always even, so i % 2 picks the same column for an entry at any scroll
                // position.
                int tx = bx + 20 + i % 2 * (gridW + 10);
                int ty = listY + (i - first) / 2 * (gridH + 4);
                String tId = unlocked.get(i).id;
                // In English, the entry falls back to the default name when name_en is missing or
                // blank.
                String tName = isEn && unlocked.get(i).name_en != null && !unlocked.get(i).name_en.isBlank()
                        ? unlocked.get(i).name_en
                        : unlocked.get(i).name;
                // An entry is highlighted if it is equipped in any of the three slots, not only
                // the selected one.
                boolean isEquipped = this.state.selectedTitles != null && this.state.selectedTitles.contains(tId);
                boolean hovT = mx >= tx && mx <= tx + gridW && my >= ty && my <= ty + gridH;
                ModernRenderer.drawRoundedRectWithBorder(ctx,
                        tx,
                        ty,
                        gridW,
                        gridH,
                        4,
                        isEquipped ? 806402433 : (hovT ? -15063493 : -15393490),
                        isEquipped ? -15681151 : (hovT ? -13058568 : -14404531),
                        1);
                // The push and pop pair confines the translate and the 0.8 scale to this label.
                // The translation comes first, so 0,0 is the cell's inset corner.
                ctx.method_51448().method_22903();
                ctx.method_51448().method_46416(tx + 4, ty + 4, 0.0F);
                ctx.method_51448().method_22905(0.8F, 0.8F, 1.0F);
                ctx.method_51433(this.field_22793, unlocked.get(i).color + tName, 0, 0, -1, true);
                ctx.method_51448().method_22909();
            }
        } else {
            ctx.method_25300(this.field_22793, isEn ? "§8No titles unlocked" : "§8Aucun titre débloqué", bx + boxW / 2, listY + 15, -10193781);
        }

        int btnY = by + boxH - 26;
        boolean hovUn = mx >= bx + 20 && mx <= bx + 160 && my >= btnY && my <= btnY + 18;
        ModernRenderer.drawRoundedRectWithBorder(ctx, bx + 20, btnY, 140, 18, 5, hovUn ? -8446691 : -12252662, hovUn ? -495247 : -2349530, 1);
        ctx.method_25300(this.field_22793, isEn ? "UNEQUIP SLOT" : "LIBÉRER LE SLOT", bx + 90, btnY + 5, -1);
        boolean hovClose = mx >= bx + boxW - 120 && mx <= bx + boxW - 20 && my >= btnY && my <= btnY + 18;
        ModernRenderer.drawRoundedRectWithBorder(ctx,
                bx + boxW - 120,
                btnY,
                100,
                18,
                5,
                hovClose ? -16612153 : -16553567,
                hovClose ? -13058568 : -2143765000,
                1);
        ctx.method_25300(this.field_22793, isEn ? "CLOSE" : "FERMER", bx + boxW - 70, btnY + 5, -1);
    }

    // Hit-tests the same layout that renderTitleEditPopup draws.
    private void handleTitleEditClick(double mx, double my) {
        int boxW = 360;
        int boxH = 220;
        int panelX = (this.field_22789 - 420) / 2;
        int bx = panelX + (420 - boxW) / 2;
        // The popup is assumed to have been drawn centred in a 420x280 panel whose left edge is
        // centred on screen and whose top is lastDrawTop, so bx = panelX + 30 and by = lastDrawTop
        // + 30. If the panel size or the box size in renderTitleEditPopup changes, these numbers
        // must change with it.
        int by = this.lastDrawTop + (280 - boxH) / 2;
        int slotY = by + 32;
        int slotW = boxW - 40;
        int slotH = 20;
        if (mx >= bx + 20 && mx <= bx + 20 + slotW && my >= slotY && my <= slotY + slotH) {
            this.selectedTitleSlot = 0;
            this.playClickSound();
        } else {
            slotY += 24;
            if (mx >= bx + 20 && mx <= bx + 20 + slotW && my >= slotY && my <= slotY + slotH) {
                this.selectedTitleSlot = 1;
                this.playClickSound();
            } else {
                slotY += 24;
                if (mx >= bx + 20 && mx <= bx + 20 + slotW && my >= slotY && my <= slotY + slotH) {
                    this.selectedTitleSlot = 2;
                    this.playClickSound();
                } else {
                    // 26 px below the last slot, plus the 12 px header line, matches where
                    // rendering starts the title grid.
                    int listY = slotY + 26 + 12;
                    List<BackendSync.TitleData> unlocked = this.state.unlockedTitles;
                    if (unlocked != null && !unlocked.isEmpty()) {
                        int gridW = (boxW - 50) / 2;
                        int gridH = 15;
                        int totalRows = (unlocked.size() + 1) / 2;
                        // The same clamp as in rendering keeps the hit boxes aligned with what was
                        // drawn, even if the unlocked list shrank since the last frame.
                        this.titleListScrollRow = class_3532.method_15340(this.titleListScrollRow, 0, Math.max(0, totalRows - 3));
                        int first = this.titleListScrollRow * 2;
                        int end = Math.min(unlocked.size(), first + 6);

                        for (int i = first; i < end; i++) {
                            int tx = bx + 20 + i % 2 * (gridW + 10);
                            int ty = listY + (i - first) / 2 * (gridH + 4);
                            if (mx >= tx && mx <= tx + gridW && my >= ty && my <= ty + gridH) {
                                TitleSelectionManager.equip(this.selectedTitleSlot, unlocked.get(i).id);
                                this.playClickSound();
                                // Returning here means a click on a title never also reaches the
                                // buttons below.
                                return;
                            }
                        }
                    }

                    int btnY = by + boxH - 26;
                    if (mx >= bx + 20 && mx <= bx + 160 && my >= btnY && my <= btnY + 18) {
                        TitleSelectionManager.clear(this.selectedTitleSlot);
                        this.playClickSound();
                    } else if (mx >= bx + boxW - 120 && mx <= bx + boxW - 20 && my >= btnY && my <= btnY + 18) {
                        this.editingTitles = false;
                        this.playClickSound();
                    }
                }
            }
        }
    }

    /**
     * Button that plays ModSounds.BUTTON_CLICK instead of the default sound and draws itself
     * through LeagueUI with the given variant.
     */
    private static class LeagueButton extends class_4185 {
        private final int variant;

        protected LeagueButton(int x, int y, int width, int height, class_2561 message, class_4185.class_4241 onPress, int variant) {
            super(x, y, width, height, message, onPress, field_40754);
            this.variant = variant;
        }

        public void method_25354(class_1144 soundManager) {
            soundManager.method_4873(class_1109.method_4758(ModSounds.BUTTON_CLICK, 1.0F));
        }

        protected void method_48579(class_332 ctx, int mouseX, int mouseY, float delta) {
            LeagueUI.drawLeagueButton(ctx,
                    class_310.method_1551().field_1772,
                    this.method_46426(),
                    this.method_46427(),
                    this.field_22758,
                    this.field_22759,
                    this.method_25369().getString(),
                    this.method_49606(),
                    this.field_22763,
                    this.variant,
                    1.0F);
        }
    }

    // Cache of my own rating per arena id, fetched at most once per arena.
    // 0.0 means "fetched, not rated yet".
    private final Map<String, Double> myArenaRatings = new HashMap<>();
    private final Set<String> ratingsRequested = new HashSet<>();

    private void ensureMyRatingLoaded(String arenaId) {
        // Set.add returns false for an id already present, so each arena is requested at most
        // once. It is marked before the fetch starts, so it is not retried later.
        if (arenaId == null || arenaId.isEmpty() || !ratingsRequested.add(arenaId)) return;
        ArenaApiClient api = VelneZaMod.getArenaApiClient();
        if (api == null) return;
        api.fetchMyRating(arenaId).thenAccept(json -> {
            double rating = 0.0;
            try {
                if (json != null && json.has("rated") && json.get("rated").getAsBoolean()
                        && json.has("rating") && !json.get("rating").isJsonNull()) {
                    rating = json.get("rating").getAsDouble();
                }
            } catch (Exception ignored) {}
            final double value = rating;
            class_310 mc = class_310.method_1551();
            // The fetch may complete on another thread. The map is a plain HashMap read during
            // rendering, so the write is moved onto the client thread.
            if (mc != null) mc.execute(() -> myArenaRatings.put(arenaId, value));
        });
    }

    /**
     * Returns 0.0 both for an unrated arena and for one whose fetch has not finished yet.
     */
    private double myRatingFor(String arenaId) {
        Double r = arenaId == null ? null : myArenaRatings.get(arenaId);
        return r == null ? 0.0 : r;
    }

    /** Stores a new rating for the arena and marks it as already fetched. */
    public void noteRatingChanged(String arenaId, double rating) {
        if (arenaId == null || arenaId.isEmpty()) return;
        myArenaRatings.put(arenaId, rating);
        // Marking the arena as requested stops a later ensureMyRatingLoaded from fetching it and
        // overwriting this value.
        ratingsRequested.add(arenaId);
    }

    /**
     * Whole values drop the decimal, so 4.0 gives "4" and 3.5 gives "3.5". Locale.ROOT keeps the
     * dot as the decimal separator.
     */
    private static String formatRatingShort(double rating) {
        return rating == Math.floor(rating)
                ? String.valueOf((int) rating)
                : String.format(Locale.ROOT, "%.1f", rating);
    }

    /** True when the profile's won arenas include this arena id (case-insensitive). */
    private boolean hasPlayerWonArena(String arenaId) {
        if (arenaId == null) return false;
        if (state == null || state.wonArenas == null) return false;
        // Arena ids are compared case-insensitively.
        for (BackendSync.WonArenaInfo wa : state.wonArenas) {
            if (arenaId.equalsIgnoreCase(wa.arena_id)) return true;
        }
        return false;
    }

    public static class GymButtonProps {
        public String text;
        public int color;
        public boolean enabled;
        public String actionType;
    }

    /**
     * Any other object type keeps the defaults: offline with CLONE mode, which shows an enabled
     * warp button.
     */
    private GymButtonProps getGymButtonProps(Object arenaObj, boolean isEn) {
        GymButtonProps props = new GymButtonProps();
        props.enabled = true;
        props.color = 1090519039;
        props.actionType = "WARP";
        
        String absentMode = "CLONE";
        String status = "offline";
        String arenaId = "";
        
        if (arenaObj instanceof BackendSync.OfficialArenaInfo oai) {
            absentMode = oai.absent_mode;
            status = oai.status;
            arenaId = oai.arena_id;
        } else if (arenaObj instanceof BackendSync.WonArenaInfo wai) {
            absentMode = wai.absent_mode;
            status = wai.status;
            arenaId = wai.arena_id;
        }
        
        if (absentMode == null) absentMode = "CLONE";
        if (status == null) status = "offline";
        
        boolean isOnline = "online".equalsIgnoreCase(status) || "available".equalsIgnoreCase(status);
        
        if (isOnline) {
            // Access lists and request statuses may key an arena by its id with hyphens removed
            // and lowercased, so both forms are checked.
            String cleanArenaId = arenaId != null ? arenaId.replace("-", "").toLowerCase() : "";
            boolean isAllowed = state != null && state.allowedArenas != null && (state.allowedArenas.contains(arenaId) || state.allowedArenas.contains(cleanArenaId));
            if (isAllowed) {
                props.text = isEn ? "Go to Gym" : "Allez à l'Arène";
                props.color = -16087809;
                props.actionType = "WARP";
            } else {
                String reqStatus = null;
                if (state != null && state.arenaRequestStatuses != null) {
                    reqStatus = state.arenaRequestStatuses.get(arenaId);
                    if (reqStatus == null) {
                        reqStatus = state.arenaRequestStatuses.get(cleanArenaId);
                    }
                }
                
                // Only PENDING and REFUSED disable the button. No status or any other value offers
                // a new request.
                if ("PENDING".equalsIgnoreCase(reqStatus)) {
                    props.text = isEn ? "Request Sent" : "Demande Envoyée";
                    props.color = 552978498;
                    props.enabled = false;
                    props.actionType = "PENDING";
                } else if ("REFUSED".equalsIgnoreCase(reqStatus)) {
                    props.text = isEn ? "Request Refused" : "Demande Refusée";
                    props.color = 553605727;
                    props.enabled = false;
                    props.actionType = "DISABLED";
                } else {
                    props.text = isEn ? "Send Request" : "Envoyer Demande";
                    props.color = -13315175;
                    props.actionType = "REQUEST";
                }
            }
        } else {
            // While the champion is away, only BLOCK mode disables entry. Every other mode still
            // allows a warp.
            boolean isBlock = "BLOCK".equalsIgnoreCase(absentMode);
            if (isBlock) {
                props.text = isEn ? "Champion Offline" : "Champion Hors Ligne";
                props.color = 553605727;
                props.enabled = false;
                props.actionType = "DISABLED";
            } else {
                props.text = isEn ? "Go to Gym" : "Allez à l'Arène";
                props.color = -16087809;
                props.actionType = "WARP";
            }
        }
        return props;
    }

    /**
     * Rounds to the nearest half star and pads to five. For example, 3.3 gives three full stars
     * and a half, 3.8 gives four full stars, and 3.2 gives three. Values above 5 produce more than
     * five full stars and no empty ones.
     */
    public static String formatStars(double val) {
        int full = (int)val;
        boolean half = (val - full) >= 0.25 && (val - full) < 0.75;
        if ((val - full) >= 0.75) {
            full++;
            half = false;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < full; i++) sb.append("★");
        if (half) sb.append("½");
        int total = full + (half ? 1 : 0);
        for (int i = total; i < 5; i++) sb.append("☆");
        return sb.toString();
    }
}
