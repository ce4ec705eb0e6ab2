/*
 * Edits the name of one row of the warp library in a modal drawn over its parent screen; in
 * community mode it also edits the row's remote flag and can publish the row. The remote flag
 * starts from the parent's loaded data. Save or publish sends the field text through
 * WarpLibraryApi and, on success, calls refresh on the parent and switches back to it, while a
 * failure leaves the modal open with a red status line.
 */
package net.velneza.ranks;

import com.google.gson.JsonObject;

import java.util.function.Consumer;

import net.velneza.client.gui.LeagueButton;
import net.velneza.client.gui.LeagueUI;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;

final class WarpRowEditScreen extends class_437 {
    private final WarpLibraryScreen parent;
    private final int row;
    private final String initial;
    private class_342 name;
    private boolean remote;
    private String status = "";

    WarpRowEditScreen(WarpLibraryScreen parent, int row, String initial) {
        super(class_2561.method_43470("Warp Library"));
        this.parent = parent;
        this.row = row;
        this.initial = initial;
        // Outside community mode remote stays false, and save does not send it.
        this.remote = parent.communityMode() && parent.rowRemote(row);
    }

    private boolean en() {
        return LanguageUtil.isEnglish();
    }

    @Override
    protected void method_25426() {
        int x = this.field_22789 / 2 - 150;
        int y = this.field_22790 / 2 - 70;
        name = method_37063(new class_342(this.field_22793, x + 20, y + 54, 260, 20,
                class_2561.method_43470(en() ? "Line name" : "Nom de la ligne")));
        // The name is capped at 32 characters and prefilled with the current row name.
        name.method_1880(32);
        name.method_1852(initial);
        this.method_48265(name);
        if (parent.communityMode()) {
            method_37063(new LeagueButton(x + 20, y + 78, 125, 18, class_2561.method_43470(remote ? "Remote: ON" : "Remote: OFF"), b -> {
                remote = !remote;
                b.method_25355(class_2561.method_43470(remote ? "Remote: ON" : "Remote: OFF"));
            }, 2));
        }
        // Cancel returns without a refresh, so the parent keeps its current data.
        method_37063(new LeagueButton(x + 20, y + 108, 80, 20, class_2561.method_43470(en() ? "Cancel" : "Annuler"), b -> this.field_22787.method_1507(parent), 2));
        if (parent.communityMode()) {
            method_37063(new LeagueButton(x + 110, y + 108, 80, 20, class_2561.method_43470(en() ? "Publish" : "Publier"), b -> publish(), 2));
        }
        method_37063(new LeagueButton(x + 200, y + 108, 80, 20, class_2561.method_43470(en() ? "Save" : "Enregistrer"), b -> save(), 3));
    }

    private void save() {
        Consumer<JsonObject> callback = json -> {
            if (WarpLibraryScreen.success(json)) {
                parent.refresh();
                this.field_22787.method_1507(parent);
            } else {
                status = en() ? "Save failed." : "Échec de sauvegarde.";
            }
        };
        if (parent.communityMode()) WarpLibraryApi.saveCommunityRow(parent.communityId(), row, name.method_1882(), remote, callback);
        else WarpLibraryApi.saveRow(row, name.method_1882(), callback);
    }

    private void publish() {
        // Publishing first saves the current name and remote flag and asks to publish only once
        // that save succeeds; the modal returns to the parent only when the reply has published
        // set to true.
        WarpLibraryApi.saveCommunityRow(parent.communityId(), row, name.method_1882(), remote, saved -> {
            if (!WarpLibraryScreen.success(saved)) {
                status = en() ? "Save failed." : "Échec de sauvegarde.";
                return;
            }
            WarpLibraryApi.publishCommunityRow(parent.communityId(), row, json -> {
                if (WarpLibraryScreen.success(json) && json.has("published") && json.get("published").getAsBoolean()) {
                    parent.refresh();
                    this.field_22787.method_1507(parent);
                } else status = en() ? "Publication failed." : "Publication impossible.";
            });
        });
    }

    @Override
    public void method_25394(class_332 ctx, int mx, int my, float delta) {
        if (parent != null) {
            // The parent is drawn underneath with the mouse far off-screen, so none of its slots
            // show hover or tooltips.
            parent.method_25394(ctx, -999, -999, delta);
            ctx.method_51452();
        }
        ctx.method_51448().method_22903();
        // The modal is lifted 400 on the z axis so it draws over the parent; the pose pushed here
        // is popped at the end of this method.
        ctx.method_51448().method_46416(0.0F, 0.0F, 400.0F);
        LeagueUI.scrim(ctx, this.field_22789, this.field_22790);
        int x = this.field_22789 / 2 - 150;
        int y = this.field_22790 / 2 - 70;
        LeagueUI.modal(ctx, x, y, 300, 140, 1.0F);
        ctx.method_25300(this.field_22793,
                (en() ? "Rename line " : "Renommer la ligne ") + row,
                this.field_22789 / 2, y + 18, 0xFFFFFFFF);
        ctx.method_51433(this.field_22793, en() ? "Name" : "Nom", x + 20, y + 42, 0xFF94A3B8, false);
        if (!status.isBlank()) ctx.method_25300(this.field_22793, status, this.field_22789 / 2, y + 82, 0xFFEF4444);
        super.method_25394(ctx, mx, my, delta);
        ctx.method_51452();
        ctx.method_51448().method_22909();
    }

    /**
     * Left empty so the inherited background does not cover the parent drawn in method_25394.
     */
    @Override public void method_25420(class_332 ctx, int mx, int my, float delta) {}
}
