/*
 * Screen for opening one crate, named by crateId, with two alternative views: the player's
 * inventory and a loot-table page. The constructor takes the session UUID and starts an inventory
 * fetch. method_25426 lays out buttons according to showInventory and showLootTable, and is re-run
 * after every toggle, scroll, sale and spin stage. The Open button calls startSpin, which gets a
 * reel and a winning index from BackendSync.openCrateAsync. After a 120 ms pause it starts the
 * animation, which drawReel eases over SPIN_DURATION before setting wonItem. Backend callbacks
 * that change screen state are routed through execute onto the client thread.
 */
package net.velneza.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.network.BackendSync;
import net.velneza.sound.ModSounds;
import net.minecraft.class_1109;
import net.minecraft.class_1144;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * Écran d'ouverture de caisse — spin animé façon CS:GO.
 * Son à la fermeture : porte Pokémon
 */
@Environment(EnvType.CLIENT)
public class LeagueCasinoCase extends class_437 {

    /* ─── Layout ────────────────────────────────────────────────────────────── */
    private final LeagueCasinoScreen parent;

    /**
     * Every coordinate derives from px and py, the centre minus half the panel size. On a
     * 480-pixel-wide screen, cx is 240 and px is 240 - 190 = 50.
     */
    private static final int PANEL_W    = 380;
    private static final int PANEL_H    = 240;
    /**
     * ARGB colours with full alpha.
     */
    private static final int C_PANEL    = 0xFF171C2B;
    private static final int C_BORDER   = 0xFF353D58;
    private static final int C_GOLD     = 0xFFF5C842;
    private static final int C_WHITE    = 0xFFECEAE2;

    /* ─── State ──────────────────────────────────────────────────────────────── */
    private final String crateId;
    /**
     * Stays null if the session was null at construction; refreshInventory and the sell buttons
     * then do nothing.
     */
    private String playerUuid;

    /**
     * One card type shared by the reel and the inventory list; only the backend constructor fills
     * id, item_id and image_url.
     */
    public static class Item {
        public int id;
        public String name;
        public int color;
        public int sellPrice;
        public String crate;
        public String tier;

        // Fields from backend
        public String item_id;
        public String image_url;

        public Item(String name, int color, int sellPrice, String crate, String tier) {
            this.name = name; this.color = color; this.sellPrice = sellPrice; this.crate = crate; this.tier = tier;
        }

        /**
         * Resale value prefers price when it is positive, otherwise sellPrice (price 0 and
         * sellPrice 5 give 5). A null tier becomes "Commun".
         */
        public Item(BackendSync.CrateItem ci) {
            this.id = ci.id;
            this.name = ci.name;
            this.color = (int) ci.color;
            this.sellPrice = ci.price > 0 ? ci.price : ci.sellPrice;
            this.item_id = ci.item_id;
            this.image_url = ci.image_url;
            this.tier = ci.tier != null ? ci.tier : "Commun";
            this.crate = ci.crate;
        }
    }

    /* ─── Spin state ─────────────────────────────────────────────────────────── */
    private boolean isSpinning    = false;
    /**
     * Set from the open request until the animation actually starts, so startSpin and the Open
     * button ignore clicks during that gap.
     */
    private boolean spinPending   = false;
    private long    spinStart     = 0;
    /**
     * Spin length in milliseconds, compared against System.currentTimeMillis() minus spinStart.
     */
    private static final int SPIN_DURATION = 5500;
    private final List<Item> reel   = new ArrayList<>();
    private int    winIdx      = 40;
    /**
     * Random shift in [-15, 15) pixels added to the stop position. Since a card is 60 px wide, the
     * marker still lands inside the winning card, just off its centre.
     */
    private float stopOffX   = 0;
    private Item   wonItem     = null;

    /* ─── Inventory ──────────────────────────────────────────────────────────── */
    private final List<Item> inventory      = new ArrayList<>();
    private int                invScroll        = 0;
    private boolean            showInventory    = false;
    private boolean            showLootTable    = false;
    private int                lootTableScroll  = 0;
    private String             lastMsg      = "";
    private int                lastMsgColor = C_WHITE;
    /**
     * -1 means no centred card has been recorded yet, so the first frame of a spin sets it without
     * playing a click.
     */
    private int                lastCenterIdx = -1;
    private final Random       rng          = new Random();

    /**
     * -1 means the balance is still unknown; rendering shows it as 0.
     */
    private int localTokens = -1;

    /**
     * Runs only while the balance is unknown. With a parent it copies the parent's count;
     * otherwise its success callback writes localTokens when the fetch returns, and errors are
     * ignored.
     */
    private void fetchBalance() {
        if (localTokens != -1) return;
        if (parent != null) {
            localTokens = parent.getPlayerTokens();
        } else {
            // Fallback detached fetch
            String uuid = class_310.method_1551().method_1548().method_44717().toString().replace("-", "").toLowerCase();
            String name = class_310.method_1551().method_1548().method_1676();
            BackendSync.fetchBalanceAsync(uuid, name, res -> {
                this.localTokens = res.tokens;
            }, err -> {});
        }
    }

    /**
     * Only sets the flag; the inventory buttons appear the next time method_25426 runs.
     */
    public void openInventory() {
        this.showInventory = true;
    }

    /* ─── Constructor ────────────────────────────────────────────────────────── */

    public LeagueCasinoCase(LeagueCasinoScreen parent, String crateId) {
        super(class_2561.method_43470("Ouverture de Caisse"));
        this.parent  = parent;
        this.crateId = crateId;

        if (class_310.method_1551().method_1548() != null) {
            this.playerUuid = class_310.method_1551().method_1548().method_44717().toString().replace("-", "").toLowerCase();
        }
        refreshInventory();
    }

    /**
     * Replaces the whole list on the client thread. If the inventory view is open, the layout is
     * rebuilt so the sell buttons match the new items; a failure is reported in red through
     * lastMsg.
     */
    private void refreshInventory() {
        if (playerUuid == null) return;
        BackendSync.fetchInventoryAsync(playerUuid, items -> {
            class_310.method_1551().execute(() -> {
                inventory.clear();
                for (var ci : items) inventory.add(new Item(ci));
                if (this.showInventory) this.method_25426();
            });
        }, err -> {
            class_310.method_1551().execute(() -> {
                lastMsg = "Err Inv: " + err;
                lastMsgColor = 0xFFFF4444;
            });
        });
    }

    /* ─── init ───────────────────────────────────────────────────────────────── */

    @Override
    protected void method_25426() {
        // Called first because this method is re-run many times on the same screen and rebuilds
        // all its buttons each time.
        this.method_37067();
        int cx = this.field_22789  / 2;
        int cy = this.field_22790 / 2;
        int px = cx - PANEL_W / 2;
        int py = cy - PANEL_H / 2;

        // Only a detached screen fetches its own balance; with a parent, render reads the parent's
        // count directly.
        if (parent == null && localTokens == -1) {
            fetchBalance();
        }

        btn(px + 8, py + 8, 55, 18, "← Retour", b -> {
            // Ignored while spinning. Otherwise it clears the view and result state and opens the
            // crate selection screen with the same parent.
            if (!isSpinning) { showInventory = false; showLootTable = false; wonItem = null; reel.clear(); lastMsg = ""; field_22787.method_1507(new LeagueCasinoCaseSelect(parent)); }
        });

        // Inventory toggle, top right of the panel
        btn(px + PANEL_W - 108, py + 8, 100, 18, "Inventaire", b -> {
            showInventory = !showInventory;
            showLootTable = false;
            // Fetches fresh contents only when the view is being opened, then re-lays out the
            // buttons for the new view.
            if (showInventory) refreshInventory();
            this.method_25426();
        });

        // The default reel view gets "Tables Loot" and Open; either other view gets a single
        // centred toggle instead.
        if (!showInventory && !showLootTable) {
            btn(cx - 72 - 108, py + PANEL_H - 38, 100, 18, "Tables Loot", b -> {
                showLootTable = !showLootTable;
                showInventory = false;
                this.method_25426();
            });
            // Skipped while the reel is spinning; startSpin also rejects a pending request.
            btn(cx - 72, py + PANEL_H - 38, 145, 18, "Ouvrir (" + crateId + ")", b -> { if (!isSpinning) startSpin(); });
        } else {
            btn(cx - 52, py + PANEL_H - 38, 100, 18, showLootTable ? "< Fermer table" : "Tables Loot", b -> { 
                showLootTable = !showLootTable;
                showInventory = false;
                this.method_25426();
            });
        }

        // Seven rows of 22 px starting at py + 56. These match drawInventoryPanel's iy, rowH and
        // btnX, so each sell button sits beside the row it sells.
        if (showInventory) {
            int iy = py + 56; int rowH = 22; int btnX = px + PANEL_W - 90;
            // Resets the scroll when everything fits, so a shrinking list cannot leave the view
            // scrolled past its end.
            if (inventory.size() <= 7) invScroll = 0;
            int visStart = invScroll; int visEnd = Math.min(inventory.size(), visStart + 7);
            for (int i = visStart; i < visEnd; i++) {
                Item item = inventory.get(i); int rowY = iy + (i - visStart) * rowH;
                // Singular for 0 and 1 and plural above 1, a rule used by every token label here.
                String btnUnit = item.sellPrice > 1 ? " Jetons" : " Jeton";
                btn(btnX - 5, rowY + 1, 80, rowH - 4, "Vendre " + item.sellPrice + btnUnit, b -> {
                    if (playerUuid != null) {
                        // Each button captures its own item, so it sells the entry shown at layout
                        // time. On success the new balance goes to both parent and localTokens,
                        // and the list is re-fetched.
                        BackendSync.sellItemAsync(playerUuid, item.id, 
                            res -> class_310.method_1551().execute(() -> {
                                if (parent != null) parent.setPlayerTokens(res.tokens);
                                this.localTokens = res.tokens;
                                String soldUnit = item.sellPrice > 1 ? " Jetons Itinérants" : " Jeton Itinérant";
                                lastMsg = "Vendu: " + item.name + " +" + item.sellPrice + soldUnit; 
                                lastMsgColor = C_GOLD; 
                                refreshInventory();
                            }), 
                            err -> class_310.method_1551().execute(() -> { lastMsg = "Erreur vente: " + err; lastMsgColor = 0xFFFF4444; })
                        );
                    }
                });
            }
            // The scroll stays within 0 to size - 7; with 10 items the maximum is 3, which shows
            // indices 3 to 9.
            if (inventory.size() > 7) {
                btn(px + PANEL_W - 26, cy - 20, 18, 16, "^", b -> { if (invScroll > 0) invScroll--; this.method_25426(); });
                btn(px + PANEL_W - 26, cy + 0, 18, 16, "v", b -> { if (invScroll < inventory.size() - 7) invScroll++; this.method_25426(); });
            }
        }
        
        if (showLootTable) {
            // These arrows sit 16 px left of the inventory arrows.
            btn(px + PANEL_W - 42, cy - 20, 18, 16, "^", b -> { if (lootTableScroll > 0) lootTableScroll--; this.method_25426(); });
            btn(px + PANEL_W - 42, cy + 0, 18, 16, "v", b -> { lootTableScroll++; this.method_25426(); });
        }
    }


    /**
     * Wraps the text as a literal label, builds an LBtn and registers it with method_37063,
     * returning the result.
     */
    private class_4185 btn(int x, int y, int w, int h, String s, class_4185.class_4241 a) {
        return method_37063(new LBtn(x, y, w, h, class_2561.method_43470(s), a));
    }

    /* ─── startSpin ──────────────────────────────────────────────────────────── */

    private void startSpin() {
        // Blocks a second request while one is pending or the reel is still moving.
        if (isSpinning || spinPending) return;
        spinPending = true;
        lastMsg = "Attente du résultat..."; lastMsgColor = C_WHITE;
        String uuid = class_310.method_1551().method_1548().method_44717().toString().replace("-", "").toLowerCase();
        String name = class_310.method_1551().method_1548().method_1676();

        BackendSync.openCrateAsync(uuid, name, crateId,
            res -> class_310.method_1551().execute(() -> {
                if (parent != null) parent.setPlayerTokens(res.tokens);
                this.localTokens = res.tokens;
                
                // Clears the previous win and picks a new stop offset before the reel is replaced.
                // lastCenterIdx is reset so the first tick is silent.
                wonItem = null; stopOffX = (rng.nextFloat()-0.5f)*30f; lastCenterIdx = -1;
                reel.clear();
                if (res.reel != null) {
                    for (var ci : res.reel) reel.add(new Item(ci));
                }
                // Must be a valid index into reel, because drawReel calls reel.get(winIdx) when
                // the spin ends.
                winIdx  = res.winIndex;
                
                lastMsg = "Préparation de l'ouverture...";
                // Waits 120 ms on a background executor, then hops back through
                // field_22787.execute, returning early if the screen's field_22787 is null.
                // spinPending stays true throughout, so clicks stay blocked.
                CompletableFuture.delayedExecutor(120, TimeUnit.MILLISECONDS).execute(() -> {
                    if (field_22787 == null) return;
                    field_22787.execute(() -> {
                        // The animation's time origin; it is set only now, so the delay does not
                        // eat into SPIN_DURATION.
                        spinStart = System.currentTimeMillis();
                        isSpinning = true;
                        spinPending = false;
                        lastMsg = "";
                        if (field_22787 != null) field_22787.method_1483().method_4873(class_1109.method_4757(ModSounds.CSGO_CASE, 1.0f, 0.12f));
                        this.method_25426();
                    });
                });
            }),
            err -> class_310.method_1551().execute(() -> {
                // Clearing spinPending lets the player try again after a failed request.
                lastMsg = "Erreur: " + err; lastMsgColor = 0xFFFF4444; spinPending = false;
            })
        );
    }

    /* ─── render ─────────────────────────────────────────────────────────────── */

    @Override
    public void method_25420(class_332 ctx, int mx, int my, float delta) {
        // Order: scrim, panel, title and balance, then exactly one of the inventory, loot-table or
        // reel views.
        LeagueUI.scrim(ctx, this.field_22789, this.field_22790);

        int cx=this.field_22789/2, cy=this.field_22790/2, px=cx-PANEL_W/2, py=cy-PANEL_H/2;
        drawPanel(ctx, px, py, PANEL_W, PANEL_H);

        ctx.method_25300(field_22793, "OUVERTURE DE CAISSE", cx, py+15, C_GOLD);
        ctx.method_25300(field_22793, "● " + crateId, cx, py+30, 0xFF3BAFFF);

        int curTokens = (parent != null) ? parent.getPlayerTokens() : (localTokens == -1 ? 0 : localTokens);
        String bal = curTokens + (curTokens > 1 ? " Jetons Itinérants" : " Jeton Itinérant");
        // Right-aligned: the x position is the panel's right edge minus the text width minus 12
        // px.
        ctx.method_51433(field_22793, bal, px+PANEL_W-field_22793.method_1727(bal)-12, py+15, C_GOLD, false);

        if (showInventory) { drawInventoryPanel(ctx, cx, cy, px, py); }
        else if (showLootTable) { drawLootTablePanel(ctx, cx, cy, px, py); }
        else {
            drawReel(ctx, cx, cy-40);
            if (!lastMsg.isEmpty()) ctx.method_25300(field_22793, lastMsg, cx, py+PANEL_H-54, lastMsgColor);
            if (wonItem != null) { 
                ctx.method_25300(field_22793, "Obtenu: " + wonItem.name + " (" + wonItem.tier + ")", cx, py+PANEL_H-40, wonItem.color); 
                String wonUnit = wonItem.sellPrice > 1 ? " Jetons Itinérants" : " Jeton Itinérant";
                ctx.method_25300(field_22793, "Valeur revente: " + wonItem.sellPrice + wonUnit, cx, py+PANEL_H-27, C_GOLD); 
            }
        }
    }

    private void drawReel(class_332 ctx, int cx, int sy) {
        // A 320x70 window centred on cx, with short gold bars at its top and bottom centre acting
        // as the stop marker.
        int reelW=320, reelH=70, sx=cx-reelW/2;
        ModernRenderer.drawRoundedRectWithBorder(ctx, sx, sy, reelW, reelH, 6, 0xF0080D18, 0x5038BDF8, 1);
        ctx.method_25294(cx-24, sy-2, cx+24, sy+2, C_GOLD);
        ctx.method_25294(cx-24, sy+reelH-2, cx+24, sy+reelH+2, C_GOLD);
        if (reel.isEmpty()) { 
            ctx.method_25300(field_22793, "Ouvrez une caisse !", cx, sy+28, 0xFF555555); 
            return; 
        }
        // Cards advance 66 px apiece (60 wide plus 6 spacing).
        int itemW=60, spacing=6, total=itemW+spacing;
        float offset; boolean stopped=false;
        if (isSpinning) {
            long elapsed = System.currentTimeMillis()-spinStart;
            if (elapsed < SPIN_DURATION) {
                // t runs from -1 to 0, and t³ + 1 eases from 0 to 1. Halfway through, t = -0.5
                // gives 0.875, so the reel has already covered 87.5% of its distance.
                float t = (float)elapsed/SPIN_DURATION; t -= 1f;
                // cubic ease-out towards the winning card
                float ease = t*t*t+1f;
                // Card i's left edge is drawn at sx + i*66 - offset, and it is centred when that
                // edge is at sx + 130. The target is therefore winIdx*66 - 130 + stopOffX; for
                // winIdx 40 that is 2510 plus the offset.
                float target = winIdx*total - (reelW/2f-itemW/2f) + stopOffX;
                offset = target * ease;
                
                // Inverts the same formula to find the card under the marker; each change after
                // the first plays a click.
                int centerItemIdx = Math.round((offset + reelW/2f - itemW/2f) / total);
                if (centerItemIdx != lastCenterIdx) {
                    if (lastCenterIdx != -1 && field_22787 != null) {
                        field_22787.method_1483().method_4873(class_1109.method_4757(ModSounds.BUTTON_CLICK, 1.5f, 0.15f));
                    }
                    lastCenterIdx = centerItemIdx;
                }
            } else {
                // Runs once per spin because isSpinning is cleared here. It records the win,
                // re-fetches the inventory and rebuilds the buttons so Open and "Tables Loot"
                // return.
                isSpinning=false; stopped=true; wonItem=reel.get(winIdx);
                refreshInventory();
                lastMsg="Objet dans l'inventaire !"; lastMsgColor=wonItem.color;
                this.method_25426(); // Button rerender
                offset = winIdx*total - (reelW/2f-itemW/2f) + stopOffX;
            }
        } else {
            // Between spins the reel rests at the last stop position; before any spin, the
            // empty-reel branch has already returned.
            stopped=true; offset = winIdx*total - (reelW/2f-itemW/2f) + stopOffX;
        }
        // Clips drawing to the window inset by 2 px, paired with method_44380 after the loop.
        ctx.method_44379(sx+2, sy+2, sx+reelW-2, sy+reelH-2);
        for (int i=0; i<reel.size(); i++) {
            float dx = sx+i*total-offset;
            // Skips cards entirely outside the window, so only a handful of the reel's cards are
            // drawn.
            if (dx+itemW<=sx || dx>=sx+reelW) continue;
            Item item = reel.get(i); boolean isWin = stopped && i==winIdx;
            // The winner gets a gold border. Other borders OR 0x88000000 into the item colour, so
            // even a zero-alpha colour gets visible alpha.
            int cardBg = isWin ? 0xFF1E2D48 : 0xFF101928, cardBorder = isWin ? C_GOLD : (item.color | 0x88000000);
            ModernRenderer.drawRoundedRectWithBorder(ctx, (int)dx, sy+4, itemW, reelH-8, 4, cardBg, cardBorder, isWin?2:1);
            
            // isWin needs stopped, which is false during a spin, so every card shows "?" until the
            // reel halts.
            if (!isWin && isSpinning) { 
                ctx.method_25300(field_22793, "?", (int)dx+itemW/2, sy+reelH/2-4, 0xFF555577); 
            } else { 
                // Names over 8 characters become 7 plus a dot, so "Couronnes" becomes "Couronn.".
                String lbl = item.name.length()>8 ? item.name.substring(0,7)+"." : item.name; 
                ctx.method_25300(field_22793, lbl, (int)dx+itemW/2, sy+reelH/2-4, item.color); 
            }
        }
        ctx.method_44380();
    }

    /**
     * Draws only the row backgrounds and text; the sell buttons come from method_25426. Cards from
     * crate "E" are tagged "[Elite]", and every other crate value, including null, is tagged
     * "[Std]".
     */
    private void drawInventoryPanel(class_332 ctx, int cx, int cy, int px, int py) {
        int iy=py+56, rowH=22, btnX=px+PANEL_W-90;
        ctx.method_25300(field_22793, "Inventaire commun (" + inventory.size() + " objets)", cx, py+42, C_GOLD);
        if (inventory.isEmpty()) { ctx.method_25300(field_22793, "Aucun objet.", cx, iy+30, 0xFF555555); return; }
        int visStart=invScroll, visEnd=Math.min(inventory.size(), visStart+7);
        for (int i=visStart; i<visEnd; i++) {
            Item item = inventory.get(i); int rowY=iy+(i-visStart)*rowH;
            ModernRenderer.drawRoundedRectWithBorder(ctx, px+14, rowY, btnX-px-18, rowH-2, 3, 0xFF101928, 0x3038BDF8, 1);
            String tag = (item.crate!=null && item.crate.equals("E")) ? "[Elite]" : "[Std]";
            ctx.method_51433(field_22793, item.name, px+18, rowY+4, item.color, false);
            ctx.method_51433(field_22793, tag, px+150, rowY+4, 0xFF8A8F9E, false);
        }
    }

    /**
     * Static text only; no loot data is drawn.
     */
    private void drawLootTablePanel(class_332 ctx, int cx, int cy, int px, int py) {
        ctx.method_25300(field_22793, "Tables des Loots", cx, py+42, C_GOLD);
        ctx.method_25300(field_22793, "Consultez l'Admin Panel pour les probabilités exactes.", cx, py+60, 0xFF8A8F9E);
    }


    /**
     * Outer rounded frame, a 32 px gradient header, and a 1 px divider at y + 33 just below it.
     */
    private void drawPanel(class_332 ctx, int x, int y, int w, int h) {
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, h, 10, 0xF2060912, 0x5038BDF8, 1);
        ModernRenderer.drawVerticalGradient(ctx, x + 1, y + 1, w - 2, 32, 9, 0xFF141F36, 0xFF0E1626);
        ctx.method_25294(x + 1, y + 33, x + w - 1, y + 34, 0x4038BDF8);
    }

    @Override
    public void method_25394(class_332 ctx, int mx, int my, float delta) {
        super.method_25394(ctx, mx, my, delta);
    }

    @Override
    public void method_25419() {
        // Plays the ModSounds.POKEMON_DOOR sound only when field_22787 is set, then defers to the
        // superclass.
        if (this.field_22787 != null) {
            this.field_22787.method_1483().method_4873(class_1109.method_4757(ModSounds.POKEMON_DOOR, 1.0f, 0.12f));
        }
        super.method_25419();
    }

    /**
     * Returns false unconditionally.
     */
    @Override public boolean method_25421() { return false; }

    /**
     * Button drawn by the inherited code that plays ModSounds.BUTTON_CLICK instead of the default
     * sound; every btn call creates one.
     */
    private static class LBtn extends class_4185 {
        LBtn(int x, int y, int w, int h, class_2561 label, class_4185.class_4241 onPress) {
            super(x, y, w, h, label, onPress, field_40754);
        }
        @Override public void method_25354(class_1144 s) { s.method_4873(class_1109.method_4757(ModSounds.BUTTON_CLICK, 1.0f, 0.12f)); }
    }
}
