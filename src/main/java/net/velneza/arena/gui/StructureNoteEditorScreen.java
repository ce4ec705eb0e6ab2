/*
 * Edits one floor note world object in French and English. The constructor forces the fixed
 * note-specific fields, fills blank descriptor fields with defaults, then snapshots the object as
 * JSON for later change detection. Init rebuilds all widgets from object.structureNote, so each
 * button calls sync first to copy the typed text back before it toggles a value, re-inits or
 * leaves. save validates, checkpoints, then either starts placement of a new note or stages an
 * update. requestClose compares against the snapshot and asks for confirmation when something
 * changed.
 */
package net.velneza.arena.gui;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.Locale;
import java.util.function.Consumer;

import net.velneza.arena.StructureEditMode;
import net.velneza.arena.StructureNoteDescriptor;
import net.velneza.client.gui.LeagueUI;
import net.velneza.world.WorldObjectData;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_7529;

/** Bilingual Markdown note editor for Structure Edit Mode. */
public final class StructureNoteEditorScreen extends class_437 {

    private static final Gson GSON = new Gson();
    private final class_437 parent;
    private final WorldObjectData object;
    private final boolean isNew;
    private final Consumer<String> onStaged;
    private final Runnable onCancelled;
    /**
     * Taken after normalize, so the injected defaults do not count as unsaved edits.
     */
    private final String initial;
    private class_342 titleFr, titleEn, dateFr, dateEn, tagFr, tagEn;
    private class_7529 bodyFr, bodyEn;
    private class_4185 visual, outside;
    private String error = "";
    /**
     * w and h are recomputed on every init; px and py are the panel's top-left corner.
     */
    private int px, py, w = 700, h = 430;

    public StructureNoteEditorScreen(class_437 parent, WorldObjectData object, boolean isNew,
            Consumer<String> staged, Runnable cancelled) {
        super(class_2561.method_43470("Note au sol Structure"));
        this.parent = parent; this.object = object; this.isNew = isNew;
        this.onStaged = staged == null ? id -> {} : staged;
        this.onCancelled = cancelled == null ? () -> {} : cancelled;
        // normalize must run before the snapshot, or closing an untouched new note would look
        // changed.
        normalize(); this.initial = GSON.toJson(object);
    }

    private void normalize() {
        object.type = "structure_note"; object.subType = "paper";
        object.placement = WorldObjectData.Placement.FLOOR;
        object.interactionType = "structure_note"; object.interactionTarget = "";
        object.width = .72; object.height = .06; object.depth = .55; object.scale = 1.0;
        object.isTrueBlock = object.isInvisible = object.solidHitbox = false;
        if (object.structureNote == null) object.structureNote = new JsonObject();
        StructureNoteDescriptor n = StructureNoteDescriptor.from(object.structureNote);
        // The default tag is the arena name. A null or blank name falls back to the arena's
        // canonical id, and with no arena it stays "".
        String defaultTag = StructureEditMode.arena() != null && StructureEditMode.arena().name != null
                ? StructureEditMode.arena().name : "";
        if (defaultTag.isBlank() && StructureEditMode.arena() != null) {
            defaultTag = StructureEditMode.arena().canonicalId();
        }
        if (n.tagFr.isBlank()) n.tagFr = defaultTag;
        if (n.tagEn.isBlank()) n.tagEn = defaultTag;
        if (n.titleFr.isBlank()) n.titleFr = "Note sans titre";
        if (n.titleEn.isBlank()) n.titleEn = "Untitled note";
        if (n.bodyFr.isBlank()) n.bodyFr = "# Note\nÉcrivez votre texte ici.";
        if (n.bodyEn.isBlank()) n.bodyEn = "# Note\nWrite your text here.";
        object.structureNote = n.toJson();
    }

    @Override protected void method_25426() {
        // Width is clamped to 300..700 and height to 320..430; an 854x480 screen gives w=700 and
        // h=430.
        method_37067(); w=Math.min(700,Math.max(300,field_22789-20)); h=Math.min(430,Math.max(320,field_22790-20));
        px=field_22789/2-w/2; py=field_22790/2-h/2; StructureNoteDescriptor n=StructureNoteDescriptor.from(object.structureNote);
        int col=w/2-38, x0=px+24, x1=px+w/2+10; int controlY=py+h-58;
        // The body height works out to h-240, for example 190 at h=430 and exactly 80 at the
        // minimum h=320. twoW is 214 at w=700.
        int bodyY=py+169, bodyH=Math.max(80,controlY-bodyY-13), twoW=(w-56)/3, wide=(w-60)/3, gap=6;
        titleFr=field(x0,py+58,col,n.titleFr,120);titleEn=field(x1,py+58,col,n.titleEn,120);
        dateFr=field(x0,py+91,col,n.dateFr,64);dateEn=field(x1,py+91,col,n.dateEn,64);
        tagFr=field(x0,py+124,col,n.tagFr,80);tagEn=field(x1,py+124,col,n.tagEn,80);
        bodyFr=body(x0,bodyY,col,bodyH,n.bodyFr);bodyEn=body(x1,bodyY,col,bodyH,n.bodyEn);
        // Toggles between PAPER and BOOK, and any other stored value becomes PAPER.
        visual=class_4185.method_46430(class_2561.method_43470("Visuel : "+n.visual),b->{sync(); StructureNoteDescriptor m=StructureNoteDescriptor.from(object.structureNote);m.visual="PAPER".equals(m.visual)?"BOOK":"PAPER";object.structureNote=m.toJson();method_25426();}).method_46434(x0,controlY,wide,20).method_46431(); method_37063(visual);
        outside=class_4185.method_46430(class_2561.method_43470(object.allowOutsideAttempt?"Hors épreuve : OUI":"Hors épreuve : NON"),b->{sync();object.allowOutsideAttempt=!object.allowOutsideAttempt;method_25426();}).method_46434(x0+wide+gap,controlY,wide,20).method_46431(); method_37063(outside);
        // The preview reads the synced object, so it shows unsaved text, and it returns to this
        // editor.
        method_37063(class_4185.method_46430(class_2561.method_43470("Aperçu"),b->{sync();field_22787.method_1507(new StructureNoteReadScreen(this,object));}).method_46434(x0+(wide+gap)*2,controlY,wide,20).method_46431());
        if (isNew) {
            method_37063(class_4185.method_46430(class_2561.method_43470("Placer la note"),b->save()).method_46434(px+22,py+h-28,145,20).method_46431());
            method_37063(class_4185.method_46430(class_2561.method_43470("Annuler"),b->requestClose()).method_46434(px+w-122,py+h-28,100,20).method_46431());
        } else {
            method_37063(class_4185.method_46430(class_2561.method_43470("Ajouter au brouillon"),b->save()).method_46434(px+22,py+h-28,twoW,20).method_46431());
            // Deletion is routed to the parent screen, not back to this editor.
            method_37063(class_4185.method_46430(class_2561.method_43470("Supprimer…"),b->StructureComponentDeletion.requestWorldObject(parent, StructureEditMode.arena(), object, () -> {})).method_46434(px+28+twoW,py+h-28,twoW,20).method_46431());
            method_37063(class_4185.method_46430(class_2561.method_43470("Annuler"),b->requestClose()).method_46434(px+34+twoW*2,py+h-28,twoW,20).method_46431());
        }
    }
    /**
     * Inputs are capped at the given length, and a null value shows as empty.
     */
    private class_342 field(int x,int y,int width,String value,int max){class_342 f=new class_342(field_22793,x,y,width,20,class_2561.method_43473());f.method_1880(max);f.method_1852(value==null?"":value);method_37063(f);return f;}
    /**
     * The body areas are capped at 4000 characters.
     */
    private class_7529 body(int x,int y,int width,int height,String value){class_7529 b=new class_7529(field_22793,x,y,width,height,class_2561.method_43473(),class_2561.method_43473());b.method_44402(4000);b.method_44400(value==null?"":value);method_37063(b);return b;}
    /**
     * Returns early before the first init, when no widgets exist yet. Fields are trimmed, and the
     * French title becomes the object's name and display name while the visual is stored
     * lowercased as subType.
     */
    private void sync(){if(titleFr==null)return;StructureNoteDescriptor n=StructureNoteDescriptor.from(object.structureNote);n.titleFr=titleFr.method_1882().trim();n.titleEn=titleEn.method_1882().trim();n.dateFr=dateFr.method_1882().trim();n.dateEn=dateEn.method_1882().trim();n.tagFr=tagFr.method_1882().trim();n.tagEn=tagEn.method_1882().trim();n.bodyFr=bodyFr.method_44405().trim();n.bodyEn=bodyEn.method_44405().trim();object.structureNote=n.toJson();object.name=n.titleFr;object.displayName=n.titleFr;object.displayNameEn=n.titleEn;object.subType=n.visual.toLowerCase(Locale.ROOT);}
    /**
     * Any validation error aborts and is shown, with nothing staged. A new note leaves no screen
     * open after placement begins, while an existing note returns to the parent.
     */
    private void save(){sync();StructureNoteDescriptor n=StructureNoteDescriptor.from(object.structureNote);if(!n.validationErrors().isEmpty()){error="Champs invalides : "+String.join(", ",n.validationErrors());return;}StructureEditMode.checkpoint();String id;if(isNew)id=StructureEditMode.beginPlacement(object);else{StructureEditMode.stageUpdate(object,false);id=object.id;}onStaged.accept(id);field_22787.method_1507(isNew?null:parent);}
    /**
     * Closing without changes, or in read-only mode, cancels immediately; otherwise a confirmation
     * screen can still save through this editor.
     */
    private void requestClose(){sync();boolean changed=!GSON.toJson(object).equals(initial);if(!changed||StructureEditMode.isReadOnly()){onCancelled.run();field_22787.method_1507(parent);return;}field_22787.method_1507(new StructureUnsavedConfirmScreen(this,parent,this::save,onCancelled));}
    @Override public void method_25419(){requestClose();}
    @Override public void method_25420(class_332 g,int mx,int my,float pt){}
    /**
     * Each label is drawn in both language columns. The error line is cut to the panel width less
     * 50.
     */
    @Override public void method_25394(class_332 g,int mx,int my,float pt){method_25420(g,mx,my,pt);LeagueUI.panel(g,px,py,w,h,1.0F);g.method_25300(field_22793,"§6§lNOTE AU SOL · STRUCTURE",field_22789/2,py+13,0xFFFFFFFF);g.method_51433(field_22793,"§bFR",px+24,py+38,0xFFFFFFFF,false);g.method_51433(field_22793,"§dEN",px+w/2+10,py+38,0xFFFFFFFF,false);String[]labels={"Titre","Date (facultative)","Tag / Structure","Contenu Markdown sûr"};int[]ys={py+47,py+80,py+113,py+153};for(int i=0;i<labels.length;i++){g.method_51433(field_22793,"§7"+labels[i],px+24,ys[i],0xFFFFFFFF,false);g.method_51433(field_22793,"§7"+labels[i],px+w/2+10,ys[i],0xFFFFFFFF,false);}if(!error.isBlank())g.method_25300(field_22793,"§c"+field_22793.method_27523(error,w-50),field_22789/2,py+h-48,0xFFFFFFFF);super.method_25394(g,mx,my,pt);}
    @Override public boolean method_25421(){return false;}
}
