/*
 * An in-game editor for a structure guard NPC's detection settings, kept as a JSON config that is
 * copied on entry and staged through StructureEditMode only when saved. Layout is rebuilt from the
 * config each time a control changes it, so every handler first calls sync to pull typed field
 * text back into the config, and only then changes it. The config holds cone and patrol numbers, a
 * detection action with its own fields, alert texts, and an ordered list of up to 32 patrol
 * points. Closing with changes, or after creating a battle step, goes through a confirm screen
 * that either saves or discards. Discarding removes a battle step this screen created and drops a
 * fresh placement.
 */
package net.velneza.arena.gui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.velneza.arena.ArenaDefinition;
import net.velneza.arena.ArenaJson;
import net.velneza.arena.ArenaQuestStep;
import net.velneza.arena.NpcBattleEngine;
import net.velneza.arena.StructureEditMode;
import net.velneza.arena.StructureGuardPolicy;
import net.velneza.client.gui.AdminSelectionScreen;
import net.velneza.client.gui.LeagueUI;
import net.velneza.client.gui.LibrarySelectionScreen;
import net.velneza.npc.NpcData;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_746;

public final class StructureGuardEditorScreen extends class_437 {
    /**
     * Order sets the cycle of the action button: FAIL_ATTEMPT, BATTLE, WARP, EVENT, then back to
     * FAIL_ATTEMPT.
     */
    private static final String[] ACTIONS = {"FAIL_ATTEMPT","BATTLE","WARP","EVENT"};
    /**
     * Point rows per page. With 7 points there are 2 pages, and page 2 shows points #6 and #7.
     */
    private static final int POINTS_PER_PAGE = 5;
    private final class_437 parent;
    private final NpcData npc;
    private final JsonObject config;
    private final String id;
    private final String initial;
    private final boolean isNew;
    private final int revision;
    private int selected = -1;
    private int pointPage;
    /**
     * px/py are recomputed in method_25426 to center the fixed 570×350 panel.
     */
    private int px,py,w=570,h=350;
    /**
     * Text fields rebuilt on each layout. warp is null unless the current action shows a warp
     * field.
     */
    private class_342 length,widthF,vertical,speed,warp;
    private String error="";
    // Battle step created from this screen, removed again if the edit is discarded.
    private String createdBattleStep = "";
    private boolean saved;

    /**
     * A null value starts from defaultConfig. Otherwise the config is a Gson deep copy, so the
     * caller's object is untouched until save stages it. initial is the text snapshot that closing
     * compares against to detect edits.
     */
    public StructureGuardEditorScreen(class_437 parent,NpcData npc,JsonObject value){
        super(class_2561.method_43470("Garde Structure"));
        // NPCs with a "tmp:" id were just placed and have not been saved yet.
        this.parent=parent; this.npc=npc; this.config=value==null?defaultConfig(npc):value.deepCopy();
        this.id=str(config,"guard_id"); this.revision=integer(config,"revision",1); this.isNew=npc.id!=null&&npc.id.startsWith("tmp:"); this.initial=config.toString();
    }

    /**
     * Defaults: an 8×5 cone with vertical tolerance 2, line of sight required, speed 1.5, and
     * FAIL_ATTEMPT. There is one patrol point at the NPC's own position with its normalized yaw
     * and no wait.
     */
    public static JsonObject defaultConfig(NpcData n){
        JsonObject c=new JsonObject();
        c.addProperty("npc_id",n.id);
        c.addProperty("cone_length",8); c.addProperty("cone_width",5); c.addProperty("vertical_tolerance",2);
        c.addProperty("require_line_of_sight",true); c.addProperty("patrol_speed",1.5); c.addProperty("detection_action","FAIL_ATTEMPT");
        c.addProperty("alert_text_fr","Hé ! Je vous ai repéré !"); c.addProperty("alert_text_en","Hey! I spotted you!");
        c.addProperty("alert_action_fr","Continuer"); c.addProperty("alert_action_en","Continue");
        JsonArray points=new JsonArray(); JsonObject p=new JsonObject();
        p.addProperty("x",n.x); p.addProperty("y",n.y); p.addProperty("z",n.z); p.addProperty("yaw",StructureGuardPolicy.normalizeYaw(n.yaw)); p.addProperty("wait_seconds",0); points.add(p); c.add("points",points);
        return c;
    }

    @Override protected void method_25426(){
        // warp is cleared first, so a field from the previous layout is never synced into the
        // config after the action changes.
        method_37067(); warp=null; px=field_22789/2-w/2; py=field_22790/2-h/2;
        length=f(px+115,py+48,70,n("cone_length")); widthF=f(px+225,py+48,70,n("cone_width")); vertical=f(px+335,py+48,70,n("vertical_tolerance")); speed=f(px+445,py+48,70,n("patrol_speed"));
        // sync runs before the action changes, so any typed warp text is written under the key of
        // the old action.
        method_37063(class_4185.method_46430(class_2561.method_43470("Action : "+actionLabel(str(config,"detection_action"))),b->{sync();config.addProperty("detection_action",next(ACTIONS,str(config,"detection_action"))); method_25426();}).method_46434(px+20,py+78,220,20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470(bool("require_line_of_sight")?"☑ Ligne de vue":"☐ Ligne de vue"),b->{sync();config.addProperty("require_line_of_sight",!bool("require_line_of_sight")); method_25426();}).method_46434(px+250,py+78,180,20).method_46431());
        String action=str(config,"detection_action");
        if("BATTLE".equals(action)){
            method_37063(class_4185.method_46430(class_2561.method_43470("Étape : "+str(config,"battle_step_id")),b->chooseBattle()).method_46434(px+20,py+106,300,20).method_46431());
            method_37063(class_4185.method_46430(class_2561.method_43470("Créer combat global"),b->createBattle()).method_46434(px+330,py+106,215,20).method_46431());
        }
        // The WARP field takes the same row as the battle buttons; only one action's widgets exist
        // at a time.
        if("WARP".equals(action)) warp=f(px+115,py+106,260,str(config,"warp_name"));
        if("FAIL_ATTEMPT".equals(action)){
            method_37063(class_4185.method_46430(class_2561.method_43470(bool("warp_after_failure")?"☑ TP après l'échec":"☐ TP après l'échec"),b->{sync();config.addProperty("warp_after_failure",!bool("warp_after_failure")); method_25426();}).method_46434(px+20,py+106,190,20).method_46431());
            // The failure warp field appears only while the checkbox is on. sync then writes it to
            // failure_warp_name.
            if(bool("warp_after_failure")) warp=f(px+220,py+106,210,str(config,"failure_warp_name"));
        }
        if("EVENT".equals(action)){
            // The event editor gets the existing event_action or an empty object. Its callback
            // stores the returned object and rebuilds the layout.
            method_37063(class_4185.method_46430(class_2561.method_43470(config.has("event_action")?"Modifier l'événement…":"Configurer l'événement…"),b->{sync();field_22787.method_1507(new StructureSecurityEventEditorScreen(this,config.has("event_action")?config.getAsJsonObject("event_action"):new JsonObject(),value->{config.add("event_action",value); method_25426();}));}).method_46434(px+20,py+106,410,20).method_46431());
        }
        method_37063(class_4185.method_46430(class_2561.method_43470("Dialogue d'alerte FR / EN…"),b->{sync();field_22787.method_1507(new StructureGuardAlertEditorScreen(this,config,value->{
            // Only the four alert keys are copied back, and only those present in the returned
            // object, as deep copies. Other keys in the config are kept.
            for(String key:List.of("alert_text_fr","alert_text_en","alert_action_fr","alert_action_en")) if(value.has(key)) config.add(key,value.get(key).deepCopy()); method_25426();
        }));}).method_46434(px+20,py+134,410,20).method_46431());
        // pointPage is clamped because deletions can leave it past the last page. With 5 points,
        // pages is 1, so any page value becomes 0.
        JsonArray pts=points(); int pages=Math.max(1,(pts.size()+POINTS_PER_PAGE-1)/POINTS_PER_PAGE); pointPage=Math.max(0,Math.min(pointPage,pages-1)); int start=pointPage*POINTS_PER_PAGE, end=Math.min(start+POINTS_PER_PAGE,pts.size());
        // idx captures the row's index for the click handler. The selected row is marked with ▶.
        for(int i=start;i<end;i++){int yy=py+170+(i-start)*24;int idx=i;JsonObject p=pts.get(i).getAsJsonObject();method_37063(class_4185.method_46430(class_2561.method_43470((selected==i?"▶ ":"")+"#"+(i+1)+"  "+fmt(p)),b->{sync();selected=idx;method_25426();}).method_46434(px+20,yy,380,20).method_46431());}
        method_37063(class_4185.method_46430(class_2561.method_43470("+ Point caméra"),b->addPoint()).method_46434(px+410,py+170,135,20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Modifier"),b->edit()).method_46434(px+410,py+196,135,20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("↑"),b->move(-1)).method_46434(px+410,py+222,64,20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("↓"),b->move(1)).method_46434(px+481,py+222,64,20).method_46431());
        // Deleting keeps at least one point. Selection moves to the new last index if needed, and
        // the page follows it.
        method_37063(class_4185.method_46430(class_2561.method_43470("Supprimer"),b->{sync();if(selected>=0&&points().size()>1){points().remove(selected);selected=Math.min(selected,points().size()-1);pointPage=Math.max(0,selected/POINTS_PER_PAGE);method_25426();}}).method_46434(px+410,py+248,135,20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("◀"),b->{sync();pointPage=Math.max(0,pointPage-1);method_25426();}).method_46434(px+410,py+276,38,20).method_46431());
        // The page counter, such as "2 / 3", is a button with an empty handler and field_22763 set
        // to false.
        class_4185 page=method_37063(class_4185.method_46430(class_2561.method_43470((pointPage+1)+" / "+pages),b->{}).method_46434(px+452,py+276,54,20).method_46431());
        page.field_22763=false;
        method_37063(class_4185.method_46430(class_2561.method_43470("▶"),b->{sync();pointPage=Math.min(pages-1,pointPage+1);method_25426();}).method_46434(px+510,py+276,35,20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Annuler"),b->method_25419()).method_46434(px+20,py+h-30,90,20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Ajouter au brouillon"),b->save()).method_46434(px+w-165,py+h-30,145,20).method_46431());
    }
    private void addPoint(){
        // The list is capped at 32 points; further clicks do nothing.
        if(points().size()>=32)return;
        // A new point takes the player's position, or the NPC's if there is no player. Its yaw
        // starts at 0 before the list is passed to orientPoints.
        class_746 p=field_22787.field_1724; JsonObject point=new JsonObject(); point.addProperty("x",p==null?npc.x:p.method_23317()); point.addProperty("y",p==null?npc.y:p.method_23318()); point.addProperty("z",p==null?npc.z:p.method_23321()); point.addProperty("yaw",0); point.addProperty("wait_seconds",0); points().add(point);
        // The new point becomes selected, its page is shown, and its editor opens at once.
        StructureGuardPolicy.orientPoints(points()); selected=points().size()-1; pointPage=selected/POINTS_PER_PAGE; edit();
    }
    /**
     * i is captured, so the callback replaces the slot that was opened even if the selection
     * changes meanwhile.
     */
    private void edit(){sync();if(selected<0||selected>=points().size())return;int i=selected;field_22787.method_1507(new StructureGuardPointEditorScreen(this,points().get(i).getAsJsonObject(),p->{points().set(i,p);method_25426();}));}
    /**
     * Swaps the selected point with its neighbour. Moving the first point up or the last point
     * down is ignored. Selection and page follow the moved point.
     */
    private void move(int d){if(selected<0||selected>=points().size())return;int t=selected+d;if(t<0||t>=points().size())return;JsonElement a=points().get(selected),b=points().get(t);points().set(t,a);points().set(selected,b);selected=t;pointPage=selected/POINTS_PER_PAGE;sync();method_25426();}
    private void chooseBattle(){
        sync();
        // Offers only steps that are global during an attempt, of type TRAINER_BATTLE or
        // FINAL_BATTLE, and that target this NPC, comparing ids case-insensitively.
        List<LibrarySelectionScreen.SelectionItem> list=StructureEditMode.arena().questSteps.stream().filter(s->s.globalDuringAttempt&&List.of("TRAINER_BATTLE","FINAL_BATTLE").contains(String.valueOf(s.type).toUpperCase()) && String.valueOf(npc.id).equalsIgnoreCase(String.valueOf(s.targetNpcId))).map(s->new LibrarySelectionScreen.SelectionItem(s.getStepIdStr(),s.label,s.type)).toList();
        field_22787.method_1507(new AdminSelectionScreen(this,"Combat global du garde",list,id->{config.addProperty("battle_step_id",id);method_25426();}));
    }
    private void createBattle(){
        sync();
        ArenaDefinition arena = StructureEditMode.arena();
        // Nothing is created without an arena or a non-blank NPC id.
        if(arena==null || npc.id==null || npc.id.isBlank()) return;
        // Applies the same filter as chooseBattle, so a guard that already has a global battle is
        // linked to it rather than getting a duplicate.
        ArenaQuestStep existing = arena.questSteps.stream().filter(step -> step.globalDuringAttempt
                && npc.id.equalsIgnoreCase(String.valueOf(step.targetNpcId))
                && List.of("TRAINER_BATTLE", "FINAL_BATTLE").contains(String.valueOf(step.type).toUpperCase(Locale.ROOT)))
                .findFirst().orElse(null);
        if(existing != null){
            config.addProperty("battle_step_id", existing.getStepIdStr());
            method_25426();
            return;
        }
        ArenaQuestStep step = new ArenaQuestStep();
        step.stepId = UUID.randomUUID(); step.type = "TRAINER_BATTLE";
        step.label = "Garde · " + (npc.displayName == null || npc.displayName.isBlank() ? npc.name : npc.displayName);
        // order places the step after all existing steps. With 4 steps it gets order 5.
        step.targetNpcId = npc.id; step.order = arena.questSteps.size() + 1; step.x = 120; step.y = 120;
        step.globalDuringAttempt = true; step.optional = true;
        NpcBattleEngine.NpcTrainerConfig trainer;
        if ("POKEMON".equalsIgnoreCase(npc.appearanceMode)) {
            // Math.max(1, Math.min(100, 80)) evaluates to 80, the level passed for Pokémon-looking
            // NPCs.
            trainer = ArenaLibraryScreen.pokemonTrainerConfig(npc.pokemonSpecies,
                    Math.max(1, Math.min(100, 80)), npc.pokemonRandomShiny);
        } else {
            trainer = new NpcBattleEngine.NpcTrainerConfig();
            trainer.aiLevel = 3; trainer.trainerTier = 3;
            trainer.teamGenerator = "STRUCTURE_TYPED_RANDOM";
            trainer.teamType = "balanced"; trainer.presetType = "balanced";
            trainer.teamSize = 3; trainer.teamPoolVersion = 1; trainer.modelMode = "RANDOM";
            trainer.levelMode = "HIGHEST_PLAYER"; trainer.minimumLevel = 80;
            trainer.fixedLevel = 80; trainer.format = "SINGLE";
            trainer.battleStyle = "SET"; trainer.teamPreview = false;
        }
        // The trainer setup is stored as JSON text in completionCondition. The step cache is
        // invalidated after the list changes.
        step.completionCondition = ArenaJson.GSON.toJson(trainer); arena.questSteps.add(step); arena.invalidateStepCache();
        StructureEditMode.markDefinitionDirty();
        // Recorded so discard can remove this step if the edit is abandoned.
        createdBattleStep = step.getStepIdStr();
        config.addProperty("battle_step_id", createdBattleStep);
        StructureEditMode.noteAction("Combat global du garde créé · " + step.label);
        method_25426();
    }
    private void save(){
        sync(); String action=str(config,"detection_action");
        // Each check sets error and returns before anything is staged. The message is drawn by
        // method_25394.
        if("BATTLE".equals(action)&&str(config,"battle_step_id").isBlank()){error="Choisissez l'étape de combat globale du garde.";return;}
        // A warp name must be 1–64 characters from letters, digits, underscore and hyphen. For
        // example, "arena-1" passes and "arena 1" fails.
        if("WARP".equals(action)&&!str(config,"warp_name").matches("[A-Za-z0-9_-]{1,64}")){error="Nom de warp invalide.";return;}
        if("FAIL_ATTEMPT".equals(action)&&bool("warp_after_failure")&&!str(config,"failure_warp_name").matches("[A-Za-z0-9_-]{1,64}")){error="Warp après échec invalide.";return;}
        if("EVENT".equals(action)&&!config.has("event_action")){error="Configurez l'événement de détection.";return;}
        // npc_id is rewritten from the NPC so the staged config always matches it. It is staged
        // under the id and revision read at construction.
        StructureGuardPolicy.orientPoints(points()); config.addProperty("npc_id",npc.id); StructureEditMode.stageGuard(config,id,revision);
        if(points().size()>0) StructureEditMode.alignGuardNpcToFirstPoint(npc, points().get(0).getAsJsonObject());
        StructureEditMode.markGuardPlacementConfigured(npc.id);
        // saved is set before the screen closes, so a later close skips the unsaved-changes
        // prompt.
        saved=true; field_22787.method_1507(null);
    }
    private void sync(){
        // Before the first layout the fields are null, so there is nothing to sync. Non-numeric
        // text falls to the minimum; for cone length, "abc" gives 0.5 and "100" gives 64.
        if(length==null)return; config.addProperty("cone_length",clamp(length,0.5,64)); config.addProperty("cone_width",clamp(widthF,0.5,64)); config.addProperty("vertical_tolerance",clamp(vertical,0.5,16)); config.addProperty("patrol_speed",clamp(speed,0.25,8));
        if(warp!=null) {
            // The single warp field is shared: under FAIL_ATTEMPT it feeds failure_warp_name, and
            // otherwise warp_name.
            if("FAIL_ATTEMPT".equals(str(config,"detection_action"))) config.addProperty("failure_warp_name",warp.method_1882().trim());
            else config.addProperty("warp_name",warp.method_1882().trim());
        }
    }
    /**
     * Lets other classes in this package push pending field text into the config.
     */
    void syncForChild(){ sync(); }
    /**
     * Creates or replaces a missing or non-array points entry, so callers always get a live array
     * inside config.
     */
    private JsonArray points(){if(!config.has("points")||!config.get("points").isJsonArray())config.add("points",new JsonArray());return config.getAsJsonArray("points");}
    private class_342 f(int x,int y,int w,String v){class_342 f=new class_342(field_22793,x,y,w,20,class_2561.method_43473());f.method_1852(v);method_37063(f);return f;}
    private double clamp(class_342 f,double min,double max){try{return Math.max(min,Math.min(max,Double.parseDouble(f.method_1882())));}catch(Exception e){return min;}}
    /**
     * Seeds text fields. A missing key shows "0".
     */
    private String n(String k){return config.has(k)?config.get(k).getAsString():"0";}
    /**
     * A missing key counts as false.
     */
    private boolean bool(String k){return config.has(k)&&config.get(k).getAsBoolean();}
    /**
     * Locale.US keeps the decimal point. x 12.34, y 64, z -3.05 and a 2 s wait render as "12.3
     * 64.0 -3.1 · 2.0s".
     */
    private static String fmt(JsonObject p){return String.format(Locale.US,"%.1f %.1f %.1f · %.1fs",p.get("x").getAsDouble(),p.get("y").getAsDouble(),p.get("z").getAsDouble(),p.get("wait_seconds").getAsDouble());}
    /**
     * An unknown value yields the first action, so a bad detection_action cycles to FAIL_ATTEMPT.
     */
    private static String next(String[] a,String v){for(int i=0;i<a.length;i++)if(a[i].equals(v))return a[(i+1)%a.length];return a[0];}
    /**
     * A missing key, or a value Gson cannot read as a string, gives "". Checks elsewhere then
     * treat it as blank.
     */
    private static String str(JsonObject o,String k){try{return o.has(k)?o.get(k).getAsString():"";}catch(Exception e){return "";}}
    /**
     * Used for revision, which defaults to 1 when missing or unreadable.
     */
    private static int integer(JsonObject o,String k,int d){try{return o.has(k)?o.get(k).getAsInt():d;}catch(Exception e){return d;}}
    /**
     * Unknown actions are shown as their raw text.
     */
    private static String actionLabel(String action) {
        return switch (action) {
            case "FAIL_ATTEMPT" -> "ÉCHEC ÉPREUVE";
            case "BATTLE" -> "COMBAT";
            case "WARP" -> "TP AU WARP";
            case "EVENT" -> "ÉVÉNEMENT";
            default -> action;
        };
    }
    /**
     * Draws the panel and labels at offsets matching the fields from method_25426. The error line
     * sits above the bottom buttons. super.method_25394 runs last so the widgets draw over the
     * panel.
     */
    @Override public void method_25394(class_332 c,int mx,int my,float d){super.method_25420(c,mx,my,d);LeagueUI.panel(c,px,py,w,h,1f);c.method_25303(field_22793,"§c§lGARDE STRUCTURE · CÔNE TOUJOURS VISIBLE",px+20,py+15,0xFFFFFFFF);c.method_51433(field_22793,"§7Longueur",px+20,py+54,0xFFFFFFFF,false);c.method_51433(field_22793,"§7Largeur",px+160,py+54,0xFFFFFFFF,false);c.method_51433(field_22793,"§7Hauteur",px+305,py+54,0xFFFFFFFF,false);c.method_51433(field_22793,"§7Vitesse",px+415,py+54,0xFFFFFFFF,false);if("WARP".equals(str(config,"detection_action")))c.method_51433(field_22793,"§7Warp de renvoi",px+20,py+112,0xFFFFFFFF,false);if(!error.isBlank())c.method_51433(field_22793,"§c"+error,px+20,py+h-48,0xFFFFFFFF,false);super.method_25394(c,mx,my,d);} 
    /**
     * Empty; method_25394 calls the superclass version directly before drawing the panel.
     */
    @Override public void method_25420(class_332 c,int mx,int my,float d){}
    @Override public boolean method_25421(){return false;}
    private void discard(){
        // Only the step this screen created is removed, matched by its id string.
        if(!createdBattleStep.isBlank()&&StructureEditMode.arena()!=null){
            StructureEditMode.arena().questSteps.removeIf(step->createdBattleStep.equals(step.getStepIdStr()));
            StructureEditMode.arena().invalidateStepCache(); StructureEditMode.markDefinitionDirty();
        }
        // A placement that was never saved is also dropped.
        if(isNew)StructureEditMode.discardNewGuardPlacement(npc.id);
    }
    /**
     * Closing without edits and without a created battle step, or after saving, runs discard and
     * returns to the parent. Otherwise the confirm screen receives save and discard as its
     * choices.
     */
    @Override public void method_25419(){sync(); if(saved||(config.toString().equals(initial)&&createdBattleStep.isBlank())){discard();field_22787.method_1507(parent);} else field_22787.method_1507(new StructureUnsavedConfirmScreen(this,parent,this::save,this::discard));}
}
