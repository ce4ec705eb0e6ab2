/*
 * Edits one WorldObjectData as a structure-bound custom block: its names, its visual block or
 * targeted block, its position and size, and the action it triggers with an optional quest step.
 * The constructor normalizes the object and keeps a JSON snapshot of it. method_25426 then builds
 * every widget from the object's current values. Each toggle calls sync() to copy the widget text
 * into the object, changes one setting, and calls method_25426 again. apply() syncs and validates,
 * save() stages the object through StructureEditMode, and requestClose() compares the object with
 * the snapshot before leaving.
 */
package net.velneza.arena.gui;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.velneza.arena.ArenaQuestStep;
import net.velneza.arena.StructureEditMode;
import net.velneza.client.gui.AdminSelectionScreen;
import net.velneza.client.gui.LeagueUI;
import net.velneza.client.gui.LibrarySelectionScreen;
import net.velneza.world.WorldObjectData;
import net.minecraft.class_1799;
import net.minecraft.class_2248;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_7923;

/** Éditeur d'un bloc interactif de Structure (visuel, placement, action liée). */
public final class StructureCustomBlockEditorScreen extends class_437 {
    /**
     * One shared instance, used only to serialize the object for the unsaved-changes snapshot and
     * comparison.
     */
    private static final Gson GSON = new Gson();
    /**
     * The array order is the order the action button cycles through. An unknown or null action
     * type maps to index 0 (COMPLETE_STEP) through index().
     */
    private static final String[] ACTIONS = {"COMPLETE_STEP","OPEN_DIALOGUE","CONTENT_PANEL","NOTE_PAD","TEXT_INPUT","OPEN_PUZZLE","PLAY_SOUND","PLAY_MUSIC","PLAY_CINEMATIC","SHOW_TITLE","TOGGLE_COMPONENT_GROUP","SET_VARIABLE","INCREMENT_COUNTER"};
    /**
     * initial is taken after normalize(), so the defaults filled in there never count as unsaved
     * edits. A null onStaged becomes a no-op, so save() can call it without a check.
     */
    private final class_437 parent; private final WorldObjectData object; private final boolean isNew; private final Consumer<String> onStaged; private final String initial;
    /**
     * stepIndex -1 means no quest step is picked from the list. error holds the last message from
     * apply() and is drawn by the render method.
     */
    private int px,py,w=560,h=350,actionIndex,stepIndex=-1; private String error="";
    /**
     * These widget fields are null until method_25426 first runs, and sync() checks name for
     * exactly that reason.
     */
    private class_342 name,display,displayEn,block,widthF,heightF,depthF,x,y,z,yaw,param1,param2; private class_4185 mode,snapMode,placement,solid,action,step;
    /**
     * normalize() must run before the snapshot, so that the snapshot and later comparisons start
     * from the same filled-in object.
     */
    public StructureCustomBlockEditorScreen(class_437 parent, WorldObjectData source, boolean isNew, Consumer<String> onStaged) { super(class_2561.method_43470("Bloc interactif Structure")); this.parent=parent; this.object=source; this.isNew=isNew; this.onStaged=onStaged==null?id->{}:onStaged; normalize(); initial=GSON.toJson(object); }
    /**
     * The order matters here. A bound block forces FREE snapping before isGrid() is read, so a
     * bound block never gets the grid shape. stepIndex stays -1 when no quest step id equals
     * customBindingStepId, and that includes a null id.
     */
    private void normalize() { object.type="custom_block"; object.subType="block"; object.interactionType="structure_binding"; if(object.name==null) object.name="Bloc interactif"; if(object.displayName==null) object.displayName=object.name; if(object.customBlockMode==null) object.customBlockMode="MODEL"; if(object.customBlockSnapMode==null) object.customBlockSnapMode="FREE"; if(object.blockModelId==null||object.blockModelId.isBlank()) object.blockModelId="minecraft:stone"; if(object.boundBlockId==null) object.boundBlockId=""; if(object.placement==null) object.placement=WorldObjectData.Placement.FLOOR; if(isBound()) object.customBlockSnapMode="FREE"; if(isGrid()) forceGridShape(); if(object.customBindingAction==null) object.customBindingAction=new JsonObject(); actionIndex=index(ACTIONS,object.customBindingActionType); if(StructureEditMode.arena()!=null&&StructureEditMode.arena().questSteps!=null) for(int i=0;i<StructureEditMode.arena().questSteps.size();i++) if(StructureEditMode.arena().questSteps.get(i).getStepIdStr().equals(object.customBindingStepId)) stepIndex=i; }
    /**
     * fx is the left edge of the input column, 145 px into the panel. For example, a field_22789
     * of 960 gives px = 480 - 280 = 200.
     */
    @Override protected void method_25426(){ method_37067(); px=field_22789/2-w/2; py=field_22790/2-h/2; int fx=px+145,fw=385; name=field(fx,py+48,fw,object.name); display=field(fx,py+72,190,object.displayName); displayEn=field(fx+195,py+72,190,object.displayNameEn);
        // sync() runs before the flip, so the block field text is stored under the id of the old
        // mode, then the mode switches between MODEL and BOUND_BLOCK. isTrueBlock is read after
        // the flip, so it matches the new mode.
        mode=button(fx,py+100,92,modeLabel(),b->{sync();object.customBlockMode=isBound()?"MODEL":"BOUND_BLOCK";object.isTrueBlock=isBound();if(isBound())object.customBlockSnapMode="FREE";method_25426();});
        // This toggles between FREE and BLOCK and applies the 1×1×1 shape as soon as BLOCK is
        // chosen. The button is disabled in bound mode (see below), where isGrid() is always
        // false.
        snapMode=button(fx+97,py+100,92,isGrid()?"Placement BLOC":"Placement LIBRE",b->{sync();object.customBlockSnapMode=isGrid()?"FREE":"BLOCK";if(isGrid())forceGridShape();method_25426();});
        // The modulo 3 cycles through the first three Placement constants and wraps back to
        // ordinal 0.
        placement=button(fx+194,py+100,92,object.placement.name(),b->{sync();object.placement=WorldObjectData.Placement.values()[(object.placement.ordinal()+1)%3];method_25426();});
        solid=button(fx+291,py+100,94,object.solidHitbox?"Collision OUI":"Collision NON",b->{sync();object.solidHitbox=!object.solidHitbox;method_25426();});
        // The block field and the library callback both follow the current mode: a bound block
        // reads and writes boundBlockId, and a model reads and writes blockModelId. The callback
        // writes the id and then rebuilds.
        snapMode.field_22763=!isBound(); placement.field_22763=!isBound()&&!isGrid(); block=field(fx,py+128,fw-126,isBound()?object.boundBlockId:object.blockModelId); button(fx+fw-121,py+128,121,"Bibliothèque…",b->{sync();field_22787.method_1507(new StructureBlockPickerScreen(this,id->{if(isBound())object.boundBlockId=id;else object.blockModelId=id;method_25426();}));});
        // The size and yaw fields are only editable in free model mode. In grid mode the
        // coordinates are shown as whole cells.
        widthF=field(fx,py+156,75,num(object.width)); heightF=field(fx+82,py+156,75,num(object.height)); depthF=field(fx+164,py+156,75,num(object.depth)); x=field(fx+246,py+156,43,coordinateX()); y=field(fx+294,py+156,43,coordinateY()); z=field(fx+342,py+156,43,coordinateZ()); widthF.field_22763=heightF.field_22763=depthF.field_22763=!isBound()&&!isGrid(); yaw=field(fx,py+184,75,num(object.yaw)); yaw.field_22763=!isBound()&&!isGrid();
        // Switching the action replaces customBindingAction with an empty object, so the
        // parameters of the previous type are discarded. writeParams would otherwise keep the text
        // keys and reward_items.
        action=button(fx+82,py+184,180,ACTIONS[actionIndex],b->{sync();actionIndex=(actionIndex+1)%ACTIONS.length;object.customBindingActionType=ACTIONS[actionIndex];object.customBindingAction=new JsonObject();method_25426();});
        // fillParams() runs before the param fields are created, and param1Value/param2Value read
        // customBindingAction as it stands after any action switch. "Placer/replacer" saves with
        // move=true.
        step=button(fx+268,py+184,117,stepLabel(),b->{sync();cycleStep();method_25426();}); fillParams(); param1=field(fx,py+212,190,param1Value()); param2=field(fx+196,py+212,189,param2Value()); button(fx,py+240,120,"Choisir cible…",b->chooseActionTarget()); button(fx+126,py+240,120,"Placer/replacer",b->{if(apply())save(true);});
        // The primary label depends on isNew. Both it and the cancel button go through the same
        // checks as the other exits: apply() before save, and requestClose() for the dirty check.
        method_37063(class_4185.method_46430(class_2561.method_43470(isNew?"Placer le bloc":"Ajouter au brouillon"),b->{if(apply())save(false);}).method_46434(px+22,py+h-30,160,20).method_46431()); method_37063(class_4185.method_46430(class_2561.method_43470("Annuler"),b->requestClose()).method_46434(px+w-122,py+h-30,100,20).method_46431()); }
    /**
     * isGrid() is false whenever the block is bound, whatever customBlockSnapMode holds.
     */
    private boolean isBound(){return "BOUND_BLOCK".equalsIgnoreCase(object.customBlockMode);} private boolean isGrid(){return !isBound()&&"BLOCK".equalsIgnoreCase(object.customBlockSnapMode);} private String modeLabel(){return isBound()?"Sans texture":"Avec modèle";}
    /**
     * In grid mode, a field value of "12.7" for X gives floor(12.7)+0.5 = 12.5, which centres the
     * block in the cell, while Y is only floored. Unparsable text keeps the current cell. Outside
     * grid mode every number is parsed, and a bad entry keeps the old value. The step id is only
     * overwritten when a listed step is selected. writeParams() runs last, so it reads the action
     * index and names as they now stand.
     */
    private void sync(){if(name==null)return;object.name=name.method_1882().trim();object.displayName=display.method_1882().trim();object.displayNameEn=displayEn.method_1882().trim();if(isBound())object.boundBlockId=block.method_1882().trim().toLowerCase(Locale.ROOT);else object.blockModelId=block.method_1882().trim().toLowerCase(Locale.ROOT);if(isGrid()){object.x=Math.floor(decimal(x,Math.floor(object.x)))+0.5;object.y=Math.floor(decimal(y,object.y));object.z=Math.floor(decimal(z,Math.floor(object.z)))+0.5;forceGridShape();}else{object.width=decimal(widthF,object.width);object.height=decimal(heightF,object.height);object.depth=decimal(depthF,object.depth);object.x=decimal(x,object.x);object.y=decimal(y,object.y);object.z=decimal(z,object.z);object.yaw=(float)decimal(yaw,object.yaw);}object.customBindingActionType=ACTIONS[actionIndex];if(stepIndex>=0&&StructureEditMode.arena()!=null)object.customBindingStepId=StructureEditMode.arena().questSteps.get(stepIndex).getStepIdStr();writeParams();object.isTrueBlock=isBound();if(isBound())object.customBlockSnapMode="FREE";}
    /**
     * Grid mode always means a unit cube with no rotation, standing on the floor.
     */
    private void forceGridShape(){object.width=object.depth=object.height=1.0;object.yaw=0f;object.placement=WorldObjectData.Placement.FLOOR;}
    /**
     * For example, x = 12.5 is shown as "12", and sync() turns it back into 12.5.
     */
    private String coordinateX(){return isGrid()?String.valueOf((int)Math.floor(object.x)):num(object.x);}
    private String coordinateY(){return isGrid()?String.valueOf((int)Math.floor(object.y)):num(object.y);}
    private String coordinateZ(){return isGrid()?String.valueOf((int)Math.floor(object.z)):num(object.z);}
    /**
     * The text editor appears only for the four text-based actions, while the reward picker
     * appears for every action. The recipe button needs either the cauldron preset or a cauldron
     * model id.
     */
    private void fillParams(){String type=ACTIONS[actionIndex]; if(List.of("CONTENT_PANEL","NOTE_PAD","TEXT_INPUT","SHOW_TITLE").contains(type))button(px+397,py+240,133,"Textes FR/EN…",b->{sync();field_22787.method_1507(new StructureBindingTextEditorScreen(this,type,object.customBindingAction,value->{object.customBindingAction=value;method_25426();}));});button(px+397,py+268,133,"Objets après action…",b->{sync();field_22787.method_1507(new StructureBindingRewardPickerScreen(this,object.customBindingAction));}); if(object.cauldronPreset||"minecraft:cauldron".equalsIgnoreCase(object.blockModelId))button(px+397,py+296,133,"Recette objets…",b->{sync();field_22787.method_1507(new StructureCauldronRecipeScreen(this,object));});}
    /**
     * This maps each action type to the JSON key shown in the first parameter field. For
     * SHOW_TITLE that key is the French subtitle, because the titles themselves live in the text
     * editor.
     */
    private String param1Value(){JsonObject a=object.customBindingAction;return switch(ACTIONS[actionIndex]){case "OPEN_DIALOGUE"->str(a,"dialogue_id");case "CONTENT_PANEL"->str(a,"asset");case "NOTE_PAD","SET_VARIABLE","INCREMENT_COUNTER"->str(a,"key");case "TEXT_INPUT"->str(a,"expected_value");case "PLAY_SOUND","PLAY_MUSIC"->str(a,"sound_id");case "SHOW_TITLE"->str(a,"subtitle_fr");case "TOGGLE_COMPONENT_GROUP"->str(a,"group_id");default->"";};}
    /**
     * For the door group action, a missing "open" key is shown as "open", which matches the
     * default that writeParams writes for a blank field.
     */
    private String param2Value(){JsonObject a=object.customBindingAction;return switch(ACTIONS[actionIndex]){case "TEXT_INPUT"->str(a,"validation");case "SET_VARIABLE"->str(a,"value");case "INCREMENT_COUNTER"->str(a,"amount");case "SHOW_TITLE"->str(a,"subtitle_en");case "TOGGLE_COMPONENT_GROUP"->a.has("open")?(a.get("open").getAsBoolean()?"open":"close"):"open";default->"";};}
    /**
     * Rebuilds the action JSON from scratch, so keys that the current action type does not write
     * are dropped. The exceptions are the text keys, the automatic dialogue texts, "members" and
     * "reward_items", which are deep-copied from the previous object. Missing titles and prompts
     * default to the display names.
     */
    private void writeParams(){JsonObject previous=object.customBindingAction==null?new JsonObject():object.customBindingAction; JsonObject a=new JsonObject(); String p1=param1==null?"":param1.method_1882().trim(),p2=param2==null?"":param2.method_1882().trim(); switch(ACTIONS[actionIndex]){case "OPEN_DIALOGUE"->a.addProperty("dialogue_id",p1); case "CONTENT_PANEL"->a.addProperty("asset",p1); case "NOTE_PAD"->a.addProperty("key",p1); case "TEXT_INPUT"->{a.addProperty("expected_value",p1);a.addProperty("validation",p2.isBlank()?"FIXED":p2.toUpperCase(Locale.ROOT));}case "PLAY_SOUND","PLAY_MUSIC"->{a.addProperty("sound_id",p1);a.addProperty("play_mode","PLAY_MUSIC".equals(ACTIONS[actionIndex])?"LOOP":"ONE_SHOT");}case "SHOW_TITLE"->{a.addProperty("subtitle_fr",p1);a.addProperty("subtitle_en",p2);}case "TOGGLE_COMPONENT_GROUP"->{a.addProperty("group_id",p1);if(previous.has("members"))a.add("members",previous.get("members").deepCopy());if(p2.isBlank()||"open".equalsIgnoreCase(p2)||"true".equalsIgnoreCase(p2))a.addProperty("open",true);else if("close".equalsIgnoreCase(p2)||"false".equalsIgnoreCase(p2))a.addProperty("open",false);}case "SET_VARIABLE"->{a.addProperty("key",p1);a.addProperty("value",p2);}case "INCREMENT_COUNTER"->{a.addProperty("key",p1);try{a.addProperty("amount",Integer.parseInt(p2));}catch(Exception ignored){a.addProperty("amount",1);}}default->{}} for(String key:List.of("title_fr","title_en","subtitle_fr","subtitle_en","prompt_fr","prompt_en","alt_fr","alt_en","auto_dialogue_fr","auto_dialogue_en"))if(previous.has(key)&&!a.has(key))a.add(key,previous.get(key).deepCopy()); if(!a.has("title_fr")&&List.of("CONTENT_PANEL","SHOW_TITLE").contains(ACTIONS[actionIndex]))a.addProperty("title_fr",object.displayName); if(!a.has("title_en")&&List.of("CONTENT_PANEL","SHOW_TITLE").contains(ACTIONS[actionIndex]))a.addProperty("title_en",object.displayNameEn); if(!a.has("prompt_fr")&&List.of("NOTE_PAD","TEXT_INPUT").contains(ACTIONS[actionIndex]))a.addProperty("prompt_fr",object.displayName); if(!a.has("prompt_en")&&List.of("NOTE_PAD","TEXT_INPUT").contains(ACTIONS[actionIndex]))a.addProperty("prompt_en",object.displayNameEn); if(previous.has("reward_items"))a.add("reward_items",previous.get("reward_items").deepCopy()); object.customBindingAction=a;}
    /**
     * sync() runs first, so validation sees the typed text. The checks run in order and stop at
     * the first failure: names, then the id pattern, then the local registry (model mode only),
     * then sizes from 0.125 to 16 inclusive, then a step for step-based actions. After that come a
     * known, temporary or automatic dialogue, a door group with at least one member, and a
     * cauldron recipe with inputs, outputs and a step. A valid cauldron recipe gets the step id
     * copied into it.
     */
    private boolean apply(){sync();if(object.name.isBlank()||object.displayName.isBlank()){error="Nom interne et affiché obligatoires";return false;}String id=isBound()?object.boundBlockId:object.blockModelId;if(!id.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")){error="Identifiant de bloc invalide";return false;}if(!isBound()){class_2960 parsed=class_2960.method_12829(id);if(parsed==null||class_7923.field_41175.method_10223(parsed)==null||class_7923.field_41175.method_10223(parsed).method_9564().method_26215()){error="Bloc absent du registre local";return false;}}if(isGrid())forceGridShape();if(object.width<.125||object.width>16||object.height<.125||object.height>16||object.depth<.125||object.depth>16){error="Dimensions autorisées : 0,125 à 16 blocs";return false;}if(List.of("OPEN_PUZZLE","PLAY_CINEMATIC","COMPLETE_STEP").contains(object.customBindingActionType)&&object.customBindingStepId.isBlank()){error="Cette action exige une étape liée";return false;}if("OPEN_DIALOGUE".equals(object.customBindingActionType)){String dialogue=str(object.customBindingAction,"dialogue_id");boolean automatic=object.customBindingAction.has("auto_dialogue_fr"),local=dialogue.startsWith("tmp:dialogue:")||StructureEditMode.dialogue(dialogue)!=null;if(!automatic&&!local){error="Choisissez ou créez un dialogue de cette Structure";return false;}}if("TOGGLE_COMPONENT_GROUP".equals(object.customBindingActionType)){boolean group=!str(object.customBindingAction,"group_id").isBlank(),members=object.customBindingAction.has("members")&&object.customBindingAction.get("members").isJsonArray()&&!object.customBindingAction.getAsJsonArray("members").isEmpty();if(!group||!members){error="Sélectionnez au moins une porte dans Groupe de portes";return false;}}if(object.cauldronPreset){JsonObject recipe=object.cauldronRecipe==null?new JsonObject():object.cauldronRecipe;boolean inputs=recipe.has("inputs")&&recipe.get("inputs").isJsonArray()&&!recipe.getAsJsonArray("inputs").isEmpty(),outputs=recipe.has("outputs")&&recipe.get("outputs").isJsonArray()&&!recipe.getAsJsonArray("outputs").isEmpty();if(object.customBindingStepId.isBlank()||!inputs||!outputs){error="Configurez une étape, au moins une entrée et une sortie du Chaudron";return false;}recipe.addProperty("step_id",object.customBindingStepId);}return true;}
    /**
     * checkpoint() is called before any staging. A new object takes the id returned by
     * beginPlacement, while an existing one is staged and keeps object.id. A move of an existing
     * object hands over to beginMove without switching screens. Otherwise a new object closes to
     * null and an existing one returns to parent.
     */
    private void save(boolean move){StructureEditMode.checkpoint();String id;if(isNew)id=StructureEditMode.beginPlacement(object);else{StructureEditMode.stageUpdate(object,false);id=object.id;}onStaged.accept(id);if(move&&!isNew)StructureEditMode.beginMove(object);else field_22787.method_1507(isNew?null:parent);}
    /**
     * Each picker callback writes straight into customBindingAction and then rebuilds, so the
     * param fields pick up the chosen value. The step list is filtered by type: COMPLETE_STEP
     * lists all steps, OPEN_PUZZLE lists PUZZLE steps and PLAY_CINEMATIC lists CINEMATIC steps.
     * Action types that are not handled here do nothing.
     */
    private void chooseActionTarget(){sync();String type=ACTIONS[actionIndex];if("OPEN_DIALOGUE".equals(type)){List<LibrarySelectionScreen.SelectionItem>list=StructureEditMode.dialogues().stream().filter(v->v.active).map(v->new LibrarySelectionScreen.SelectionItem(v.id,v.displayName(),v.displayDescription())).toList();field_22787.method_1507(new AdminSelectionScreen(this,"Dialogue Structure",list,id->{object.customBindingAction.addProperty("dialogue_id",id);method_25426();}));return;}if("CONTENT_PANEL".equals(type)){field_22787.method_1507(new StructureLocalAssetPickerScreen(this,"textures/gui/structures",ref->{object.customBindingAction.addProperty("asset",ref);method_25426();}));return;}if("PLAY_SOUND".equals(type)||"PLAY_MUSIC".equals(type)){field_22787.method_1507(new ArenaSoundLibraryScreen(this,StructureEditMode.arena(),id->{object.customBindingAction.addProperty("sound_id",id);method_25426();}));return;}if("TOGGLE_COMPONENT_GROUP".equals(type)&&StructureEditMode.arena()!=null){field_22787.method_1507(new StructureDoorGroupPickerScreen(this,object.customBindingAction));return;}if(List.of("OPEN_PUZZLE","PLAY_CINEMATIC","COMPLETE_STEP").contains(type)){List<LibrarySelectionScreen.SelectionItem>list=new ArrayList<>();if(StructureEditMode.arena()!=null)for(ArenaQuestStep candidate:StructureEditMode.arena().questSteps)if("COMPLETE_STEP".equals(type)||("OPEN_PUZZLE".equals(type)&&"PUZZLE".equalsIgnoreCase(candidate.type))||("PLAY_CINEMATIC".equals(type)&&"CINEMATIC".equalsIgnoreCase(candidate.type)))list.add(new LibrarySelectionScreen.SelectionItem(candidate.getStepIdStr(),candidate.displayLabel(),candidate.type));field_22787.method_1507(new AdminSelectionScreen(this,"Étape Structure",list,id->{selectStep(id);method_25426();}));}}
    /**
     * An id that matches no quest step leaves both stepIndex and customBindingStepId unchanged.
     */
    private void selectStep(String id){if(StructureEditMode.arena()==null)return;for(int i=0;i<StructureEditMode.arena().questSteps.size();i++)if(StructureEditMode.arena().questSteps.get(i).getStepIdStr().equals(id)){stepIndex=i;object.customBindingStepId=id;return;}}
    // Cycles through -1 (no step) and every quest step index.
    private void cycleStep(){int size=StructureEditMode.arena()!=null&&StructureEditMode.arena().questSteps!=null?StructureEditMode.arena().questSteps.size():0;stepIndex=size==0?-1:((stepIndex+2)%(size+1))-1;if(stepIndex<0)object.customBindingStepId="";}
    /**
     * A step id that is set but not found in the list shows as "Étape préparée". An empty id means
     * the block is global. A step label is trimmed with method_27523 to 100, and the step type is
     * used when the label is null.
     */
    private String stepLabel(){if(stepIndex>=0&&StructureEditMode.arena()!=null){ArenaQuestStep value=StructureEditMode.arena().questSteps.get(stepIndex);return field_22793.method_27523(value.label==null?value.type:value.label,100);}return object.customBindingStepId!=null&&!object.customBindingStepId.isBlank()?"Étape préparée":"Globale · hors graphe";}
    /**
     * sync() makes unsaved field text count as a change. In read-only mode the screen returns to
     * parent without a confirmation. The confirm screen's save path still has to pass apply().
     */
    private void requestClose(){sync();if(!GSON.toJson(object).equals(initial)&&!StructureEditMode.isReadOnly())field_22787.method_1507(new StructureUnsavedConfirmScreen(this,parent,()->{if(apply())save(false);},()->field_22787.method_1507(parent)));else field_22787.method_1507(parent);}
    /**
     * A null value shows as an empty field. Every field gets 500 through method_1880 and is added
     * as a child.
     */
    private class_342 field(int x,int y,int w,String value){class_342 f=new class_342(field_22793,x,y,w,20,class_2561.method_43473());f.method_1880(500);f.method_1852(value==null?"":value);method_37063(f);return f;}
    /**
     * The helper wraps the consumer in a lambda, adds the button as a child and returns it, so
     * callers can change its enabled flag.
     */
    private class_4185 button(int x,int y,int w,String label,Consumer<class_4185>c){class_4185 b=class_4185.method_46430(class_2561.method_43470(label),v->c.accept(v)).method_46434(x,y,w,20).method_46431();method_37063(b);return b;}
    /**
     * The labels are drawn every 28 px from py+53, in step with the widget rows. The preview item
     * lookup sits inside a try block, so an id that cannot be resolved draws no icon instead of
     * breaking the render. The base render is called last, so the widgets are drawn over the
     * panel.
     */
    @Override public void method_25394(class_332 c,int mx,int my,float d){super.method_25420(c,mx,my,d);LeagueUI.panel(c,px,py,w,h,1f);c.method_25300(field_22793,"§d§lBLOC INTERACTIF STRUCTURE V2",px+w/2,py+14,-1);String[]labels={"Nom interne","Nom affiché FR / EN","Visuel / grille / placement / collision","Bloc local ou bloc ciblé","L / H / P · X / Y / Z","Yaw · Action · Étape","Paramètre principal / secondaire","Action : porte, dialogue, puzzle, interface, variable…"};for(int i=0;i<labels.length;i++)c.method_51433(field_22793,"§7"+labels[i],px+22,py+53+i*28,-1,false);try{class_2960 id=class_2960.method_12829(isBound()?object.boundBlockId:object.blockModelId);if(id!=null)c.method_51427(new class_1799(class_7923.field_41175.method_10223(id).method_8389()),px+116,py+130);}catch(Exception ignored){}if(isBound())c.method_51433(field_22793,"§eSans texture : le clic gauche prendra exactement le bloc visé.",px+145,py+268,-1,false);else if(isGrid())c.method_51433(field_22793,"§aMode BLOC : cellule libre · cube 1×1×1 · rotation 0°.",px+145,py+268,-1,false);if(!error.isBlank())c.method_51433(field_22793,"§c"+error,px+22,py+h-48,-1,false);super.method_25394(c,mx,my,d);}
    // Empty: the render draws the background itself, first, so the base render draws none over the panel.
    @Override public void method_25420(class_332 c,int mx,int my,float d){}
    /**
     * str() returns "" for a missing key, a JSON null, or a value that getAsString rejects. num()
     * always uses three decimals with a dot, so 1.0 becomes "1.000". decimal() returns the
     * fallback for blank or unparsable text.
     */
    private static String str(JsonObject o,String k){try{return o.has(k)&&!o.get(k).isJsonNull()?o.get(k).getAsString():"";}catch(Exception ignored){return "";}} private static int index(String[]values,String value){for(int i=0;i<values.length;i++)if(values[i].equalsIgnoreCase(value))return i;return 0;} private static String num(double v){return String.format(Locale.US,"%.3f",v);} private static double decimal(class_342 f,double fallback){try{return Double.parseDouble(f.method_1882().trim());}catch(Exception ignored){return fallback;}}
    /**
     * This routes the same exit path through requestClose, so the unsaved-changes check also
     * applies here.
     */
    @Override public void method_25419(){requestClose();}
    public boolean method_25421(){return false;}
}
