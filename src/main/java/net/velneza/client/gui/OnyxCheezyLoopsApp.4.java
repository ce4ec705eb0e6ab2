package net.velneza.client.gui;
import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.velneza.cheezy.CheezyProject;
import net.velneza.cheezy.CheezySpeakerLiveClient;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.instrument.InstrumentMidiController;
import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * Phone app screen for the Cheezy loops editor. At most one modal overlay is open at a time, and
 * while one is open it takes every click.
 */
public final class OnyxCheezyLoopsApp {

    /**
     * Which modal panel is drawn over the editor. clickOverlay treats any value without its own
     * branch as the MIDI import panel.
     */
    private enum Overlay {
        NONE,
        FX_PICKER,
        FX_EDITOR,
        MIDI_IMPORT,
        SAVE_TITLE,
        DELETE_TRACK,
        DELETE_PROJECT,
        UNPUBLISH_RELEASE,
        SPEAKER_OUTPUT
    }

    /**
     * One slider in the effect editor. The key names the effect setting, and the value is drawn as
     * a fill between min and max.
     */
    private record Param(String label, String key, float min, float max, float fallback) {
    }

    /**
     * The order here sets the picker grid: entry i goes in column i % 2, row i / 2. Adding an
     * entry adds a row of 31 px.
     */
    private static final String[] EFFECTS = {"REVERB_SHORT", "REVERB_LONG", "DELAY", "COMPRESSOR", "FET76", "PARAMETRIC_EQ", "LIMITER"};

    private CheezyProject project = CheezyProject.empty();
    private int x;
    private int y;
    private int w;
    private int h;
    private boolean titleEditing;
    private ProjectEntry pendingProjectDelete;
    private Overlay overlay = Overlay.NONE;
    /**
     * -1 means no effect is selected.
     */
    private int effectIndex = -1;
    /**
     * An empty string means no slider is being dragged.
     */
    private String draggingEffectParam = "";
    private int midiFileIndex;
    private boolean midiAdoptTempo = true;
    private String titleBuffer = "";
    /**
     * -1 means no track is waiting for delete confirmation.
     */
    private int pendingTrackDelete = -1;
    private int effectScroll;
    private int eqBand;
    private final CheezySpeakerLiveClient speakerLive;
    private final List<JsonObject> speakerOutputs = new ArrayList<>();
    private boolean speakerOutputsLoading;

    /**
     * Draws the Local row, then up to seven speaker rows 29 px apart. clickOverlay uses the same
     * geometry, so the two must change together.
     */
    private void renderSpeakerOutputs(class_332 ctx, class_327 tr, int ox, int oy, int ow, int oh, double mx, double my) {
        ctx.method_51433(tr, "§l" + t("SORTIE AUDIO", "AUDIO OUTPUT"), ox + 12, oy + 10, -1, false);
        button(ctx, tr, ox + ow - 28, oy + 6, 20, 18, "×", -7581862, hit(mx, my, ox + ow - 28, oy + 6, 20, 18));
        int localY = oy + 34;
        // The Local row is highlighted only while no live speaker is connected.
        button(ctx, tr, ox + 12, localY, ow - 24, 24,
                t("◉ Local — haut-parleurs du joueur", "◉ Local — player speakers"),
                speakerLive.isConnected() ? -12167837 : -5708206,
                hit(mx, my, ox + 12, localY, ow - 24, 24));
        int rowY = localY + 31;
        if (speakerOutputsLoading) {
            ctx.method_25300(tr, t("Recherche des enceintes posées…", "Finding placed speakers…"), ox + ow / 2, rowY + 22, -14166069);
        } else if (speakerOutputs.isEmpty()) {
            ctx.method_25300(tr, t("Aucune enceinte personnelle contrôlable et posée dans cette instance.", "No controllable personal floor speaker in this instance."), ox + ow / 2, rowY + 15, -15253);
            ctx.method_25300(tr, t("Les enceintes rangées, portées, groupées ou hors instance sont refusées.", "Stored, carried, grouped or out-of-instance speakers are unavailable."), ox + ow / 2, rowY + 32, -7233364);
        } else {
            int visible = Math.min(7, speakerOutputs.size());
            for (int i = 0; i < visible; i++) {
                JsonObject output = speakerOutputs.get(i);
                String id = str(output, "speaker_id");
                // A missing or non-object "capabilities" leaves scope empty, and the row is then
                // labelled Authorized. Only "OWNER" is shown as Owner.
                String scope = output.has("capabilities") && output.get("capabilities").isJsonObject()
                        ? str(output.getAsJsonObject("capabilities"), "access_scope") : "";
                String label = t("Onyx Speaker #", "Onyx Speaker #") + id + " · "
                        + ("OWNER".equals(scope) ? t("Propriétaire", "Owner") : t("Autorisé", "Authorized"));
                // A row is highlighted only while connected and its id matches the live speaker
                // id.
                boolean selected = speakerLive.isConnected() && id.equals(speakerLive.speakerId());
                button(ctx, tr, ox + 12, rowY + i * 29, ow - 24, 24,
                        trim(tr, label, ow - 38), selected ? -5708206 : -14166069,
                        hit(mx, my, ox + 12, rowY + i * 29, ow - 24, 24));
            }
        }
        ctx.method_51433(tr, trim(tr, t("Connecter une enceinte arrête définitivement sa lecture actuelle.", "Connecting a speaker permanently stops its current playback."), ow - 24), ox + 12, oy + oh - 18, -6509899, false);
    }

    private void renderFxEditor(class_332 ctx, class_327 tr, int ox, int oy, int ow, int oh, double mx, double my) {
        CheezyProject.Effect effect = selectedEffect();
        // The selected effect can vanish while the editor is open. The overlay then closes itself.
        if (effect == null) {
            overlay = Overlay.NONE;
            return;
        }
        ctx.method_51433(tr, "§l" + effectLabel(effect.type), ox + 12, oy + 10, -1, false);
        button(ctx, tr, ox + ow - 28, oy + 6, 20, 18, "×", -7581862, hit(mx, my, ox + ow - 28, oy + 6, 20, 18));
        button(ctx, tr, ox + 12, oy + 31, 74, 18, effect.enabled ? "● ON" : "○ OFF", effect.enabled ? -5708206 : -10129028, hit(mx, my, ox + 12, oy + 31, 74, 18));

        int viewportTop = oy + 56;
        int viewportBottom = oy + oh - 31;
        // The viewport is kept at least 20 px tall so the scroll clamp stays sane in a very short
        // overlay.
        int viewportHeight = Math.max(20, viewportBottom - viewportTop);
        int contentHeight = effectEditorContentHeight(effect);
        // Clamps the scroll to [0, contentHeight - viewportHeight]. For example, content 300 and
        // viewport 200 allow a scroll of 0..100; content shorter than the viewport forces 0.
        effectScroll = Math.max(0, Math.min(Math.max(0, contentHeight - viewportHeight), effectScroll));
        // Bracketed by method_44380 below; the scrolled content is drawn against the viewport
        // rectangle given here.
        ctx.method_44379(ox + 7, viewportTop, ox + ow - 7, viewportBottom);
        int py = viewportTop - effectScroll;
        if ("PARAMETRIC_EQ".equalsIgnoreCase(effect.type)) {
            int gx = ox + 12;
            int gy = py;
            int gw = ow - 24;
            int gh = 104;
            ctx.method_25294(gx, gy, gx + gw, gy + gh, -16249581);
            for (int i = 0; i <= 6; i++) {
                // Seven grid lines, one every gh / 6 px, including the top and bottom edges.
                ctx.method_25294(gx, gy + i * gh / 6, gx + gw, gy + i * gh / 6 + 1, -14273730);
            }
            for (int i = 0; i < 8; i++) {
                // These default band frequencies also appear in clickOverlay. Both copies must
                // match, or clicks will pick a different band than the one drawn.
                float freq = effectFloat(effect, "b" + (i + 1) + "_freq", new float[]{60f, 120f, 300f, 700f, 1600f, 3500f, 8000f, 16000f}[i]);
                float gain = effectFloat(effect, "b" + (i + 1) + "_gain", 0f);
                // Log-frequency axis: 20 Hz maps to the left edge and 20 kHz to the right, since
                // log(1000) spans three decades. For example, 632 Hz lands near mid-width and 16
                // kHz at about 0.97 of gw. Values outside that range are drawn past the edges.
                int px = gx + Math.round((float) (Math.log(freq / 20.0f) / Math.log(1000.0)) * gw);
                // ±24 gain maps to ±(gh/2 - 4) = ±48 px around the centre line. For example, +12
                // sits 24 px above the centre.
                int pointY = gy + gh / 2 - Math.round(gain / 24f * (gh / 2 - 4));
                ModernRenderer.drawCircle(ctx, px, pointY, i == eqBand ? 6 : 4, i == eqBand ? -10149 : -14166069);
                ctx.method_25300(tr, Integer.toString(i + 1), px, pointY - 4, -16248812);
            }
            // The gap below the graph is 8 + 17 = 25 px. clickOverlay hard-codes the same 25 to
            // place the slider hit zones.
            py = gy + gh + 8;
            ctx.method_51433(tr, t("Bande ", "Band ") + (eqBand + 1) + " · clic sur un point pour sélectionner", gx, py, -7232331, false);
            py += 17;
        }
        for (Param param : paramsFor(effect.type)) {
            float value = effectValue(effect, param);
            ctx.method_51433(tr, param.label(), ox + 13, py + 4, -2629145, false);
            int sx = ox + 112;
            int sw = ow - 170;
            ctx.method_25294(sx, py + 7, sx + sw, py + 11, -14076866);
            // The fill width is sw scaled by the value's fraction of [min, max]. A value outside
            // that range overshoots the track.
            ctx.method_25294(sx, py + 7, sx + Math.round(sw * ((value - param.min()) / (param.max() - param.min()))), py + 11, -14166069);
            ctx.method_51433(tr, formatParam(value), ox + ow - 50, py + 4, -788487, false);
            py += 24;
        }
        ctx.method_44380();
        if (contentHeight > viewportHeight) {
            drawVScrollbar(ctx, ox + ow - 8, viewportTop, viewportHeight, effectScroll,
                    viewportHeight, contentHeight, -14166069);
        }
        button(ctx, tr, ox + 12, oy + oh - 25, 82, 18, t("Réinitialiser", "Reset"), -11115143, hit(mx, my, ox + 12, oy + oh - 25, 82, 18));
        button(ctx, tr, ox + ow - 94, oy + oh - 25, 82, 18, t("Supprimer", "Delete"), -6664359, hit(mx, my, ox + ow - 94, oy + oh - 25, 82, 18));
    }

    private void renderSaveTitle(class_332 ctx, class_327 tr, int ox, int oy, int ow, int oh, double mx, double my) {
        ctx.method_51433(tr, "§l" + t("ENREGISTRER LE PROJET", "SAVE PROJECT"), ox + 12, oy + 11, -1, false);
        ModernRenderer.drawRoundedRectWithBorder(ctx, ox + 12, oy + 38, ow - 24, 26, 5, -16315632, titleEditing ? -14166069 : -12167837, 1);
        // The cursor blinks, toggling every 400 ms while editing.
        ctx.method_51433(tr, trim(tr, titleBuffer + (titleEditing && System.currentTimeMillis() / 400L % 2L == 0L ? "_" : ""), ow - 38), ox + 20, oy + 47, -1, false);
        button(ctx, tr, ox + 12, oy + oh - 30, 82, 20, t("Annuler", "Cancel"), -9743007, hit(mx, my, ox + 12, oy + oh - 30, 82, 20));
        button(ctx, tr, ox + ow - 112, oy + oh - 30, 100, 20, t("Enregistrer", "Save"), -5708206, hit(mx, my, ox + ow - 112, oy + oh - 30, 100, 20));
    }

    private void renderDeleteTrack(class_332 ctx, class_327 tr, int ox, int oy, int ow, int oh, double mx, double my) {
        // An out-of-range pending index shows an empty detail line instead of throwing.
        CheezyProject.Track track = pendingTrackDelete >= 0 && pendingTrackDelete < project.tracks.size()
                ? project.tracks.get(pendingTrackDelete) : null;
        ctx.method_51433(tr, "§l" + t("SUPPRIMER LA PISTE", "DELETE TRACK"), ox + 12, oy + 11, -30060, false);
        // The clip count covers only clips whose trackId matches this track. Those are the clips
        // the warning below says will go too.
        String detail = track == null ? "" : track.name + " · " + track.notes.size() + " notes · " + track.steps.size() + " steps · " + project.clips.stream().filter(c -> track.id.equals(c.trackId)).count() + " clips";
        ctx.method_51433(tr, trim(tr, detail, ow - 24), ox + 12, oy + 42, -1577487, false);
        ctx.method_51433(tr, t("Les clips associés seront aussi supprimés.", "Associated clips will also be deleted."), ox + 12, oy + 61, -7233364, false);
        button(ctx, tr, ox + 12, oy + oh - 30, 82, 20, t("Annuler", "Cancel"), -10918028, hit(mx, my, ox + 12, oy + oh - 30, 82, 20));
        button(ctx, tr, ox + ow - 112, oy + oh - 30, 100, 20, t("Supprimer", "Delete"), -5814443, hit(mx, my, ox + ow - 112, oy + oh - 30, 100, 20));
    }

    private void renderDeleteProject(class_332 ctx, class_327 tr, int ox, int oy, int ow, int oh, double mx, double my) {
        String name = pendingProjectDelete == null ? "" : pendingProjectDelete.name;
        ctx.method_51433(tr, "§l" + t("SUPPRIMER LE PROJET", "DELETE PROJECT"), ox + 12, oy + 11, -30060, false);
        ctx.method_51433(tr, trim(tr, name, ow - 24), ox + 12, oy + 42, -1577487, false);
        ctx.method_51433(tr, t("Cette suppression est définitive.", "This deletion is permanent."), ox + 12, oy + 61, -7233364, false);
        button(ctx, tr, ox + 12, oy + oh - 30, 82, 20, t("Annuler", "Cancel"), -10918028, hit(mx, my, ox + 12, oy + oh - 30, 82, 20));
        button(ctx, tr, ox + ow - 112, oy + oh - 30, 100, 20, t("Supprimer", "Delete"), -5814443, hit(mx, my, ox + ow - 112, oy + oh - 30, 100, 20));
    }

    private void renderUnpublishRelease(class_332 ctx, class_327 tr, int ox, int oy, int ow, int oh, double mx, double my) {
        ctx.method_51433(tr, "§l" + t("DÉPUBLIER CE MORCEAU", "UNPUBLISH THIS TRACK"), ox + 12, oy + 11, -30051, false);
        ctx.method_51433(tr, trim(tr, project.name, ow - 24), ox + 12, oy + 39, -1577487, false);
        ctx.method_51433(tr, trim(tr, t("Il disparaîtra de Cheezer, sans perdre ses écoutes ni ses likes.", "It will leave Cheezer without losing plays or likes."), ow - 24), ox + 12, oy + 61, -7233364, false);
        button(ctx, tr, ox + 12, oy + oh - 30, 82, 20, t("Annuler", "Cancel"), -10918028, hit(mx, my, ox + 12, oy + oh - 30, 82, 20));
        button(ctx, tr, ox + ow - 112, oy + oh - 30, 100, 20, t("Dépublier", "Unpublish"), -5814426, hit(mx, my, ox + ow - 112, oy + oh - 30, 100, 20));
    }

    private void renderMidiImport(class_332 ctx, class_327 tr, int ox, int oy, int ow, int oh, double mx, double my) {
        // Refreshes the library before listing, so the list drawn here is the one clickOverlay
        // will index.
        InstrumentMidiController.tickLibrary();
        List<Path> files = InstrumentMidiController.midiFiles();
        // With no files the index is left as it is; it is clamped again once files appear.
        if (!files.isEmpty()) {
            midiFileIndex = Math.max(0, Math.min(midiFileIndex, files.size() - 1));
        }
        ctx.method_51433(tr, "§l" + t("IMPORTER DANS LE PROJET", "IMPORT INTO PROJECT"), ox + 12, oy + 10, -1, false);
        button(ctx, tr, ox + ow - 28, oy + 6, 20, 18, "×", -7581862, hit(mx, my, ox + ow - 28, oy + 6, 20, 18));
        int visible = Math.min(7, files.size());
        // The window of up to seven rows is centred on the selection and clamped to the list. For
        // example, 20 files with index 10 gives start 7 (rows 7..13), and index 19 gives start 13.
        int start = Math.max(0, Math.min(Math.max(0, files.size() - visible), midiFileIndex - visible / 2));
        for (int i = 0; i < visible; i++) {
            int index = start + i;
            int ry = oy + 34 + i * 22;
            Path file = files.get(index);
            button(ctx, tr, ox + 12, ry, ow - 24, 18, trim(tr, file.getFileName().toString(), ow - 42),
                    index == midiFileIndex ? -5147401 : -12298906,
                    hit(mx, my, ox + 12, ry, ow - 24, 18));
        }
        if (files.isEmpty()) {
            ctx.method_25300(tr, t("Déposez un .mid dans velneza-midi.", "Drop a .mid into velneza-midi."), ox + ow / 2, oy + 72, -15253);
        }
        int by = oy + oh - 27;
        button(ctx, tr, ox + 12, by, 76, 19, midiAdoptTempo ? t("Tempo MIDI", "MIDI tempo") : t("Tempo projet", "Project tempo"), -14166069, hit(mx, my, ox + 12, by, 76, 19));
        button(ctx, tr, ox + ow - 174, by, 78, 19, t("Remplacer", "Replace"), -5147401, hit(mx, my, ox + ow - 174, by, 78, 19));
        button(ctx, tr, ox + ow - 90, by, 78, 19, t("Ajouter", "Add"), -5708206, hit(mx, my, ox + ow - 90, by, 78, 19));
    }

    /**
     * Overlay position and sizes mirror the render methods. Every path returns true, so no click
     * passes through to the editor while an overlay is open.
     */
    private boolean clickOverlay(double mx, double my, int button) {
        int ow = overlayWidth();
        int oh = overlayHeight();
        int ox = x + (w - ow) / 2;
        int oy = y + (h - oh) / 2;
        // The close box area is tested for every overlay type before any per-overlay button. It
        // also ends a slider drag.
        if (hit(mx, my, ox + ow - 28, oy + 6, 20, 18)) {
            overlay = Overlay.NONE;
            draggingEffectParam = "";
            return true;
        }
        if (overlay == Overlay.SPEAKER_OUTPUT) {
            int localY = oy + 34;
            if (hit(mx, my, ox + 12, localY, ow - 24, 24)) {
                // Choosing Local closes the panel. Choosing a speaker below leaves it open.
                switchToLocalOutput();
                overlay = Overlay.NONE;
                return true;
            }
            int rowY = localY + 31;
            for (int i = 0; i < Math.min(7, speakerOutputs.size()); i++) {
                if (hit(mx, my, ox + 12, rowY + i * 29, ow - 24, 24)) {
                    connectSpeakerOutput(str(speakerOutputs.get(i), "speaker_id"));
                    return true;
                }
            }
            return true;
        }
        if (overlay == Overlay.FX_PICKER) {
            int cellW = (ow - 30) / 2;
            for (int i = 0; i < EFFECTS.length; i++) {
                int cx = ox + 10 + (i % 2) * (cellW + 5);
                int cy = oy + 34 + (i / 2) * 31;
                if (hit(mx, my, cx, cy, cellW, 25)) {
                    List<CheezyProject.Effect> effects = selectedEffects();
                    // Limit of eight effects per track. A new effect becomes selected and opens in
                    // the editor with the scroll reset.
                    if (effects != null && effects.size() < 8) {
                        effects.add(defaultEffect(EFFECTS[i]));
                        effectIndex = effects.size() - 1;
                        effectScroll = 0;
                        overlay = Overlay.FX_EDITOR;
                        changed();
                    } else {
                        message(t("Huit effets maximum par piste.", "Maximum eight effects per track."));
                        overlay = Overlay.NONE;
                    }
                    return true;
                }
            }
            return true;
        }
        if (overlay == Overlay.FX_EDITOR) {
            CheezyProject.Effect effect = selectedEffect();
            if (effect == null) {
                overlay = Overlay.NONE;
                return true;
            }
            if (hit(mx, my, ox + 12, oy + 31, 74, 18)) {
                effect.enabled = !effect.enabled;
                changed();
                return true;
            }
            int viewportTop = oy + 56;
            int viewportBottom = oy + oh - 31;
            int py = viewportTop - effectScroll;
            if ("PARAMETRIC_EQ".equalsIgnoreCase(effect.type)) {
                int gx = ox + 12, gy = py, gw = ow - 24, gh = 104;
                // The viewport test keeps graph parts scrolled out of view from taking clicks.
                if (my >= viewportTop && my <= viewportBottom && hit(mx, my, gx, gy, gw, gh)) {
                    double best = Double.MAX_VALUE;
                    int selected = 0;
                    // Nearest band by horizontal distance only. On a tie the lower band wins
                    // because the comparison is strict.
                    for (int i = 0; i < 8; i++) {
                        float freq = effectFloat(effect, "b" + (i + 1) + "_freq", new float[]{60f, 120f, 300f, 700f, 1600f, 3500f, 8000f, 16000f}[i]);
                        int px = gx + Math.round((float) (Math.log(freq / 20.0f) / Math.log(1000.0)) * gw);
                        double distance = Math.abs(mx - px);
                        if (distance < best) {
                            best = distance;
                            selected = i;
                        }
                    }
                    eqBand = selected;
                    return true;
                }
                // Must equal the 8 + 17 px gap used by renderFxEditor.
                py = gy + gh + 25;
            }
            for (Param param : paramsFor(effect.type)) {
                int sx = ox + 112;
                int sw = ow - 170;
                // The hit zone is 3 px wider than the track on each side and 18 px tall. The click
                // also sets the value, and the drag continues from here.
                if (my >= viewportTop && my <= viewportBottom && hit(mx, my, sx - 3, py, sw + 6, 18)) {
                    draggingEffectParam = param.key();
                    setEffectParam(effect, param, mx, sx, sw);
                    return true;
                }
                py += 24;
            }
            if (hit(mx, my, ox + 12, oy + oh - 25, 82, 18)) {
                resetEffect(effect);
                changed();
                return true;
            }
            if (hit(mx, my, ox + ow - 94, oy + oh - 25, 82, 18)) {
                List<CheezyProject.Effect> effects = selectedEffects();
                // Removal is guarded, but the editor closes and the project is marked changed
                // either way.
                if (effects != null && effectIndex >= 0 && effectIndex < effects.size()) {
                    effects.remove(effectIndex);
                }
                effectIndex = -1;
                overlay = Overlay.NONE;
                changed();
                return true;
            }
            return true;
        }
        if (overlay == Overlay.SAVE_TITLE) {
            if (hit(mx, my, ox + 12, oy + 38, ow - 24, 26)) {
                titleEditing = true;
                return true;
            }
            if (hit(mx, my, ox + 12, oy + oh - 30, 82, 20)) {
                overlay = Overlay.NONE;
                titleEditing = false;
                return true;
            }
            if (hit(mx, my, ox + ow - 112, oy + oh - 30, 100, 20)) {
                confirmNamedSave();
                return true;
            }
            return true;
        }
        if (overlay == Overlay.DELETE_TRACK) {
            if (hit(mx, my, ox + 12, oy + oh - 30, 82, 20)) {
                overlay = Overlay.NONE;
                pendingTrackDelete = -1;
                return true;
            }
            if (hit(mx, my, ox + ow - 112, oy + oh - 30, 100, 20)) {
                deletePendingTrack();
                return true;
            }
            return true;
        }
        if (overlay == Overlay.DELETE_PROJECT) {
            if (hit(mx, my, ox + 12, oy + oh - 30, 82, 20)) {
                overlay = Overlay.NONE;
                pendingProjectDelete = null;
                return true;
            }
            if (hit(mx, my, ox + ow - 112, oy + oh - 30, 100, 20)) {
                deletePendingProject();
                return true;
            }
            return true;
        }
        if (overlay == Overlay.UNPUBLISH_RELEASE) {
            if (hit(mx, my, ox + 12, oy + oh - 30, 82, 20)) {
                overlay = Overlay.NONE;
                return true;
            }
            if (hit(mx, my, ox + ow - 112, oy + oh - 30, 100, 20)) {
                unpublish();
                return true;
            }
            return true;
        }
        // Remaining overlay: MIDI import
        List<Path> files = InstrumentMidiController.midiFiles();
        // Recomputes the same centred window as renderMidiImport. Without a fresh tickLibrary it
        // relies on the list not having changed since the last draw.
        int visible = Math.min(7, files.size());
        int start = Math.max(0, Math.min(Math.max(0, files.size() - visible), midiFileIndex - visible / 2));
        for (int i = 0; i < visible; i++) {
            int index = start + i;
            int ry = oy + 34 + i * 22;
            if (hit(mx, my, ox + 12, ry, ow - 24, 18)) {
                midiFileIndex = index;
                return true;
            }
        }
        int by = oy + oh - 27;
        if (hit(mx, my, ox + 12, by, 76, 19)) {
            midiAdoptTempo = !midiAdoptTempo;
            return true;
        }
        if (hit(mx, my, ox + ow - 174, by, 78, 19)) {
            // true replaces the project contents; false adds to them.
            importMidi(true);
            return true;
        }
        if (hit(mx, my, ox + ow - 90, by, 78, 19)) {
            importMidi(false);
            return true;
        }
        return true;
    }

}
