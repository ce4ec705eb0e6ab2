/*
 * Provides an admin-only panel for creating, transferring and deleting official auction houses,
 * opening a house's management view, and placing its NPC or board at the player's position.
 * openDeferred checks permissions and the current screen on the client thread before showing it.
 * The init method then refreshes the AuctionManager caches and builds two text fields and eight
 * buttons. Each action button validates input, sets the pending flag and calls AuctionApi or
 * AuctionManager. Its callback clears pending and writes a message into status, which the render
 * method draws below the controls.
 */
package net.velneza.auction;

import com.google.gson.JsonObject;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.velneza.client.gui.LeagueButton;
import net.velneza.client.gui.LeagueUI;
import net.velneza.client.permissions.ClientAdminPermissions;
import net.velneza.npc.NpcRenderer;
import net.velneza.util.LanguageUtil;
import net.velneza.world.WorldObjectRenderer;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;

public final class AuctionAdminScreen extends class_437 {
    /**
     * Text field holding the house id. Every action reads it trimmed, and a blank value stops the
     * action before any request is made.
     */
    private class_342 houseId;
    private class_342 owner;
    /**
     * Last result or validation message. It is drawn under the hint lines only when not blank, and
     * each callback or failed check overwrites it.
     */
    private String status = "";
    /**
     * True from the moment a request is sent until its callback runs. Every action checks it
     * first, so clicks while waiting are ignored or only set an error status.
     */
    private boolean pending;

    public AuctionAdminScreen() {
        super(class_2561.method_43470(LanguageUtil.isEnglish() ? "Auction Admin" : "Administration des enchères"));
    }

    public static void openDeferred() {
        class_310 client = class_310.method_1551();
        if (client == null) return;

        // Captured now so the delayed check can tell whether a different screen was opened in the
        // meantime.
        class_437 sourceScreen = client.field_1755;
        // Re-check permissions and the current screen after a short delay on the client thread.
        CompletableFuture.delayedExecutor(100, TimeUnit.MILLISECONDS).execute(() -> client.execute(() -> {
            boolean playerAvailable = client.field_1724 != null;
            boolean globalAdmin = ClientAdminPermissions.canGlobalAdmin();
            boolean currentEmpty = client.field_1755 == null;
            boolean sourceStillCurrent = client.field_1755 == sourceScreen;
            // A missing player or missing global-admin permission ends here. The chat notice is
            // sent only when a player exists to receive it, so shouldOpen is reached only when
            // both checks passed.
            if (!playerAvailable || !globalAdmin) {
                if (client.field_1724 != null) {
                    client.field_1724.method_7353(class_2561.method_43470(LanguageUtil.isEnglish()
                            ? "§cThis menu is restricted to global administrators."
                            : "§cCe menu est réservé aux administrateurs globaux."), false);
                }
                return;
            }
            if (shouldOpen(playerAvailable, globalAdmin, currentEmpty, sourceStillCurrent)) {
                client.method_1507(new AuctionAdminScreen());
            }
        }));
    }

    /**
     * Opens only for an available global admin whose view is either empty or unchanged since
     * openDeferred ran. Example: player present, admin, but another screen opened during the 100
     * ms delay gives currentEmpty false and sourceStillCurrent false. The result is false, so the
     * newer screen is not replaced.
     */
    static boolean shouldOpen(boolean playerAvailable, boolean globalAdmin,
                              boolean currentEmpty, boolean sourceStillCurrent) {
        return playerAvailable && globalAdmin && (currentEmpty || sourceStillCurrent);
    }

    @Override
    protected void method_25426() {
        AuctionManager.refreshAll();
        AuctionManager.refreshManaged();
        boolean en = LanguageUtil.isEnglish();
        // The panel is capped at 520×340, keeps at least 12 and 10 pixels of margin per side, and
        // is centred. Example: a 400×300 window gives w = 376, h = 280, x = 12 and y = 10.
        // method_25394 repeats this arithmetic, so both must change together to keep labels
        // aligned with the widgets.
        int w = Math.min(520, this.field_22789 - 24);
        int h = Math.min(340, this.field_22790 - 20);
        int x = (this.field_22789 - w) / 2;
        int y = (this.field_22790 - h) / 2;
        // The fields at y+70 and y+112 sit just under the labels drawn at y+59 and y+101 in
        // method_25394.
        houseId = new class_342(field_22793, x + 20, y + 70, w - 40, 20, class_2561.method_43470("house_id"));
        houseId.method_47404(class_2561.method_43470("house_id"));
        method_37063(houseId);
        owner = new class_342(field_22793, x + 20, y + 112, w - 40, 20, class_2561.method_43470("owner"));
        owner.method_47404(class_2561.method_43470(en ? "Owner player" : "Joueur owner"));
        method_37063(owner);

        // Two rows of three 140-wide buttons at 150-pixel steps. The browser and Close buttons are
        // anchored to the panel's lower corners instead.
        method_37063(new LeagueButton(x + 20, y + 152, 140, 20,
                class_2561.method_43470(en ? "Create official" : "Créer officielle"), b -> create()));
        method_37063(new LeagueButton(x + 170, y + 152, 140, 20,
                class_2561.method_43470(en ? "Transfer owner" : "Transférer owner"), b -> transfer(), 2));
        method_37063(new LeagueButton(x + 320, y + 152, 140, 20,
                class_2561.method_43470(en ? "Delete house" : "Supprimer maison"), b -> delete(), 1));
        method_37063(new LeagueButton(x + 20, y + 184, 140, 20,
                class_2561.method_43470(en ? "Manage house" : "Gérer la maison"), b -> manage(), 2));
        method_37063(new LeagueButton(x + 170, y + 184, 140, 20,
                class_2561.method_43470(en ? "Place NPC here" : "Poser le PNJ ici"), b -> entity("npc"), 2));
        method_37063(new LeagueButton(x + 320, y + 184, 140, 20,
                class_2561.method_43470(en ? "Place board here" : "Poser le panneau ici"), b -> entity("board"), 2));
        method_37063(new LeagueButton(x + 20, y + h - 34, 120, 20,
                class_2561.method_43470(en ? "Auction browser" : "Voir les enchères"), b -> AuctionManager.openBrowser(), 2));
        method_37063(new LeagueButton(x + w - 92, y + h - 34, 72, 20,
                class_2561.method_43470(en ? "Close" : "Fermer"), b -> method_25419(), 2));
    }

    private void create() {
        if (!valid()) return;
        pending = true;
        // Sends the trimmed id and owner. The shared complete callback clears pending and reports
        // the outcome.
        AuctionApi.createOfficial(houseId.method_1882().trim(), owner.method_1882().trim(), this::complete);
    }

    private void transfer() {
        if (!valid()) return;
        pending = true;
        // transferOfficial first resolves the house revision from cache or by a fetch, so this
        // callback may arrive after two round trips.
        AuctionApi.transferOfficial(houseId.method_1882().trim(), owner.method_1882().trim(), this::complete);
    }

    private void delete() {
        // Needs only the house id, because AuctionApi sends that same id as the deletion confirm
        // value, as the on-screen hint says.
        if (pending || houseId.method_1882().isBlank()) return;
        pending = true;
        AuctionApi.deleteOfficial(houseId.method_1882().trim(), this::complete);
    }

    private void manage() {
        if (pending || houseId.method_1882().isBlank()) {
            status = "§c" + (LanguageUtil.isEnglish()
                    ? "Enter a house ID first." : "Saisissez d’abord un ID de maison.");
            return;
        }
        String id = houseId.method_1882().trim();
        pending = true;
        // The house is selected in AuctionManager before its managed data is requested. A null
        // result shows the forbidden error and keeps this screen open; otherwise
        // AuctionManageScreen replaces it.
        AuctionManager.selectManagedHouse(id);
        AuctionManager.refreshManagedHouse(id, value -> {
            pending = false;
            if (value == null) {
                status = AuctionManager.errorText("AUCTION_MANAGE_FORBIDDEN");
                return;
            }
            this.field_22787.method_1507(new AuctionManageScreen(id));
        });
    }

    private void entity(String kind) {
        if (pending || houseId.method_1882().isBlank()) {
            status = "§c" + (LanguageUtil.isEnglish()
                    ? "Enter a house ID first." : "Saisissez d’abord un ID de maison.");
            return;
        }
        String id = houseId.method_1882().trim();
        pending = true;
        // kind comes from the buttons as "npc" or "board". The position is read once, at click
        // time, and on success both renderer caches are refreshed.
        AuctionApi.entity(id, kind, "spawn", AuctionApi.currentPosition(), response -> {
            pending = false;
            if (AuctionManager.success(response)) {
                status = LanguageUtil.isEnglish()
                        ? "§aPlaced at your current position."
                        : "§aPosé à votre position actuelle.";
                WorldObjectRenderer.superRefresh();
                NpcRenderer.clearRendererCache();
            } else {
                status = AuctionManager.errorText(string(response, "error"));
            }
        });
    }

    /**
     * Fails with one combined message when either field is blank or a request is still pending.
     * Only create and transfer use it.
     */
    private boolean valid() {
        if (!pending && !houseId.method_1882().isBlank() && !owner.method_1882().isBlank()) return true;
        status = "§c" + (LanguageUtil.isEnglish()
                ? "House id and owner are required." : "L’ID de maison et l’owner sont requis.");
        return false;
    }

    /**
     * Runs on the client thread, where AuctionApi.execute posts callbacks. On success a returned
     * house object is applied before both lists are refreshed. On failure the "error" field, or ""
     * when absent, goes through AuctionManager.errorText.
     */
    private void complete(JsonObject response) {
        pending = false;
        if (AuctionManager.success(response)) {
            JsonObject house = object(response, "house");
            if (house != null) AuctionManager.applySnapshot(house);
            AuctionManager.refreshAll();
            AuctionManager.refreshManaged();
            status = LanguageUtil.isEnglish()
                    ? "§aAdmin action completed." : "§aAction administrative effectuée.";
        } else {
            status = AuctionManager.errorText(string(response, "error"));
        }
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        boolean en = LanguageUtil.isEnglish();
        int w = Math.min(520, this.field_22789 - 24);
        int h = Math.min(340, this.field_22790 - 20);
        int x = (this.field_22789 - w) / 2;
        int y = (this.field_22790 - h) / 2;
        // Draws the panel, header, labels, hint lines, status and a pending marker. super is
        // called last, so the widgets appear over the panel.
        LeagueUI.panel(context, x, y, w, h, 1.0f);
        LeagueUI.header(context, this.field_22793, x, y, w, en ? "AUCTION ADMIN" : "ADMIN ENCHÈRES",
                en ? "Official houses and ownership" : "Maisons officielles et propriété", 1f);
        context.method_51433(this.field_22793, "§7House ID", x + 20, y + 59, -1, false);
        context.method_51433(this.field_22793, en ? "§7Owner player" : "§7Joueur owner", x + 20, y + 101, -1, false);
        context.method_51433(this.field_22793,
                en ? "§7Deletion uses the exact house ID as backend confirmation."
                        : "§7La suppression utilise l’ID exact comme confirmation backend.", x + 20, y + 220, -1, false);
        context.method_51433(this.field_22793,
                en ? "§7Placement uses your current feet position, dimension and instance."
                 : "§7La pose utilise votre position, dimension et instance actuelles.", x + 20, y + 234, -1, false);
        if (!status.isBlank()) context.method_51439(this.field_22793, class_2561.method_43470(status), x + 20, y + 258, -1, false);
        if (pending) context.method_51433(this.field_22793, "§7…", x + w - 30, y + 12, -1, false);
        super.method_25394(context, mouseX, mouseY, delta);
    }

    /**
     * Empty body, so the inherited version of this hook does nothing for this screen.
     */
    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
    }

    /**
     * Returns a constant false in place of the inherited result.
     */
    @Override
    public boolean method_25421() {
        return false;
    }

    /**
     * Returns null when the key is absent. It also returns null when the value is not a JSON
     * object, because the resulting exception is caught.
     */
    private static JsonObject object(JsonObject value, String key) {
        try {
            return value.getAsJsonObject(key);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Returns "" when the key is missing (get returns null and the call throws), when the value is
     * JSON null, or when it is an object or array that getAsString rejects.
     */
    private static String string(JsonObject value, String key) {
        try {
            return value.get(key).getAsString();
        } catch (Exception ignored) {
            return "";
        }
    }
}
