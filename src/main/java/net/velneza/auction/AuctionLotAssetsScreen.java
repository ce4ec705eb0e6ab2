/*
 * Shows one lot's assets as a modal over its parent screen, with a Remove button per asset and an
 * Add asset button that opens a picker. Deleting goes through AuctionApi with the lot's revision.
 * On success the managed house is refreshed and the screen is replaced by a new
 * AuctionManageScreen; on failure an error text goes into status. The pending flag keeps a second
 * delete from starting while one is in flight.
 */
package net.velneza.auction;

import com.google.gson.JsonObject;

import net.velneza.client.gui.LeagueButton;
import net.velneza.client.gui.LeagueUI;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

public final class AuctionLotAssetsScreen extends class_437 {
    private final String houseId;
    private final String lotId;
    /**
     * A snapshot passed in at construction and never reloaded here, which is why a successful
     * removal opens a new screen instead of updating this one.
     */
    private final AuctionState.AuctionLot lot;
    private final class_437 parent;
    private String status = "";
    private boolean pending;

    public AuctionLotAssetsScreen(String houseId, String lotId, AuctionState.AuctionLot lot, class_437 parent) {
        super(class_2561.method_43470(LanguageUtil.isEnglish() ? "Lot assets" : "Actifs du lot"));
        this.houseId = houseId;
        this.lotId = lotId;
        this.lot = lot;
        this.parent = parent;
    }

    @Override protected void method_25426() {
        boolean en = LanguageUtil.isEnglish();
        int w = Math.min(620, field_22789 - 24), h = Math.min(360, field_22790 - 20);
        int x = (field_22789 - w) / 2, y = (field_22790 - h) / 2;
        method_37063(new LeagueButton(x + 18, y + h - 34, 90, 20,
                class_2561.method_43470(en ? "Back" : "Retour"), b -> field_22787.method_1507(parent), 2));
        method_37063(new LeagueButton(x + w - 128, y + h - 34, 110, 20,
                class_2561.method_43470(en ? "Add asset" : "Ajouter actif"),
                b -> field_22787.method_1507(new AuctionAssetPickerScreen(lotId, lot.revision(), this))));
        // Buttons use the same row formula as render (y+62+i*48), so each one sits 10 px down
        // inside its 40-px card.
        for (int i = 0; i < lot.assets().size(); i++) {
            AuctionState.AuctionAsset asset = lot.assets().get(i);
            int rowY = y + 62 + i * 48;
            method_37063(new LeagueButton(x + w - 88, rowY + 10, 62, 20,
                    class_2561.method_43470(en ? "Remove" : "Retirer"), b -> remove(asset.assetId()), 1));
        }
    }

    private void remove(String assetId) {
        if (pending) return;
        pending = true;
        // pending is cleared before the success check, so a failed delete can be retried.
        AuctionApi.deleteAsset(assetId, lot.revision(), response -> {
            pending = false;
            if (!AuctionManager.success(response)) {
                status = AuctionManager.errorText(error(response));
                return;
            }
            // The raw refresh result is ignored. Once the refresh completes, a fresh
            // AuctionManageScreen opens instead of returning to parent.
            AuctionManager.refreshManagedHouse(houseId, raw ->
                    field_22787.method_1507(new AuctionManageScreen(houseId)));
        });
    }

    @Override public boolean method_25421() { return false; }
    @Override public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {}

    @Override public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Passing -999 as mouse coordinates keeps the parent from drawing hover highlights under
        // the overlay.
        if (parent != null) parent.method_25394(context, -999, -999, delta);
        LeagueUI.scrim(context, field_22789, field_22790);
        boolean en = LanguageUtil.isEnglish();
        int w = Math.min(620, field_22789 - 24), h = Math.min(360, field_22790 - 20);
        int x = (field_22789 - w) / 2, y = (field_22790 - h) / 2;
        LeagueUI.panel(context, x, y, w, h, 1f);
        LeagueUI.header(context, field_22793, x, y, w,
                en ? "LOT ASSETS" : "ACTIFS DU LOT", lot.title(en) + " — " + lot.assets().size() + "/5", 1f);
        for (int i = 0; i < lot.assets().size(); i++) {
            AuctionState.AuctionAsset asset = lot.assets().get(i);
            int rowY = y + 62 + i * 48;
            LeagueUI.card(context, x + 18, rowY, w - 36, 40, false, 1f);
            AuctionAssetRenderer.render(context, asset, x + 26, rowY + 6, 28);
            context.method_51433(field_22793, "§f" + asset.name(en), x + 64, rowY + 7, 0xFFFFFFFF, false);
            context.method_51433(field_22793, "§7" + asset.kind() + " §8• §b" + asset.family()
                    + " §8• §fx" + asset.quantity(), x + 64, rowY + 21, 0xFFFFFFFF, false);
        }
        if (lot.assets().isEmpty())
            context.method_25300(field_22793,
                    en ? "This lot has no asset yet" : "Ce lot ne contient encore aucun actif",
                    field_22789 / 2, y + h / 2, 0xFF94A3B8);
        // Placed between the Back and Add asset buttons, on their row.
        if (!status.isBlank())
            context.method_51439(field_22793, class_2561.method_43470(status), x + 124, y + h - 28, 0xFFFFFFFF, false);
        super.method_25394(context, mouseX, mouseY, delta);
    }

    /**
     * Any failure, such as a missing or non-string "error" field, yields an empty string.
     */
    private static String error(JsonObject response) {
        try { return response.get("error").getAsString(); } catch (Exception ignored) { return ""; }
    }
}
