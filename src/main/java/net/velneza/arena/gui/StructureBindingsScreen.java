/*
 * Edits the world bindings of one arena: each binding ties a captured target (block, painting
 * variant, NPC or world object) to an action, with optional names and an optional linked quest
 * step. load() fetches the bindings asynchronously into a list drawn on the left; clicking a row
 * makes it the selection, and populate() copies it into the form on the right. action() and
 * payload() turn the form back into JSON, and save() or archive() either stage it through
 * StructureEditMode or send it through StructureItemApi, after which result() clears the form and
 * reloads. Picker and editor screens return here and the widgets are rebuilt each time, so
 * actionDraft and actionDraftInitialized carry the action's keys across those rebuilds. Any code
 * that opens a child screen first folds the form into actionDraft through action(), so typed
 * values are not lost.
 */
package net.velneza.arena.gui;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.velneza.arena.ArenaDefinition;
import net.velneza.client.gui.AdminSelectionScreen;
import net.velneza.client.gui.LeagueUI;
import net.minecraft.class_1534;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_3965;
import net.minecraft.class_3966;
import net.minecraft.class_437;
import net.minecraft.class_7923;

public final class StructureBindingsScreen extends class_437 {
    /**
     * The order is relied on by index: capture() treats 2 as ENTITY_VARIANT, 3 as NPC and 4 as
     * WORLD_OBJECT, so reordering would break capturing.
     */
    private static final String[] TARGETS = {"BLOCK", "BLOCK_ENTITY", "ENTITY_VARIANT", "NPC", "WORLD_OBJECT"};
    /**
     * actionIndex points into this array and its entry is saved as action_type; an unknown stored
     * type maps back to index 0 through indexOf.
     */
    private static final String[] ACTIONS = {
        "OPEN_DIALOGUE", "CONTENT_PANEL", "NOTE_PAD", "TEXT_INPUT", "OPEN_PUZZLE",
        "PLAY_SOUND", "PLAY_MUSIC", "PLAY_CINEMATIC", "SHOW_TITLE", "TOGGLE_COMPONENT_GROUP",
        "SET_VARIABLE", "INCREMENT_COUNTER", "COMPLETE_STEP"
    };
    /**
     * The panel is centred on screen; with a width of 854, px = (854-600)/2 = 127.
     */
    private static final int PANEL_W = 600, PANEL_H = 340;
    private final class_437 parent;
    private final ArenaDefinition arena;
    /**
     * Holds only active bindings, in response order, and is replaced on each load; row index plus
     * listScrollOffset indexes into it.
     */
    private final List<JsonObject> bindings = new ArrayList<>();
    /**
     * selected is null for a new binding. target is replaced, never edited in place, by capture().
     * actionDraft is the working action object that the pickers and text editor add keys to.
     */
    private JsonObject selected, target = new JsonObject(), actionDraft = new JsonObject();
    /**
     * Stops populate() from overwriting actionDraft. It is reset to false when another row is
     * chosen or a save succeeds, and set to true once a draft is in place.
     */
    private boolean actionDraftInitialized;
    /**
     * stepIndex is -1 for no linked step, otherwise an index into arena.questSteps; px and py are
     * the panel's top-left corner.
     */
    private int targetIndex, actionIndex, stepIndex=-1, px, py;
    private class_342 nameFr, nameEn, param1, param2;
    private ArenaModernButton assetPicker, actionTargetPicker, rewardPicker, groupPicker, textEditor;
    private ArenaModernButton targetBtn, actionBtn, stepBtn, captureBtn, newBtn, saveBtn, archiveBtn;
    /**
     * pendingAsset is set by the asset picker and written into param1 on the next rebuild; error
     * is drawn at the bottom of the panel until replaced.
     */
    private String pendingAsset = "", error = "", hoveredTooltip = null;
    /**
     * Index of the first visible row, kept between 0 and bindings.size()-9.
     */
    private int listScrollOffset = 0;
    /**
     * Incremented by each load() so a response that arrives after a newer request has started is
     * dropped.
     */
    private long loadSequence;
    public StructureBindingsScreen(class_437 parent, ArenaDefinition arena) { super(class_2561.method_43470("Structure Bindings")); this.parent=parent; this.arena=arena; }
    /**
     * Builds every widget and is called again by this class after capture, step picking, text
     * editing, row selection and a successful save. When widgets already exist it keeps the two
     * typed names and refills the parameters from actionDraft instead of re-reading selected,
     * which would discard edits.
     */
    @Override protected void method_25426() {
        boolean reinit=nameFr!=null; String keepFr=reinit?nameFr.method_1882():"", keepEn=reinit?nameEn.method_1882():"";
        // Existing widgets are removed before being re-added, so repeated rebuilds do not stack
        // duplicate buttons.
        method_37067(); px=(field_22789-PANEL_W)/2; py=(field_22790-PANEL_H)/2;
        boolean en=net.velneza.util.LanguageUtil.isEnglish(); int rx=px+230;
        nameFr=field(rx,py+42,162,en?"French display name":"Nom FR (ex: Levier Secret)",100); nameEn=field(rx+168,py+42,162,en?"English display name":"Nom EN (ex: Secret Lever)",100);
        param1=field(rx,py+72,330,en?"Primary parameter":"Paramètre principal",240); param2=field(rx,py+102,330,en?"Value / mode / duration":"Valeur / mode / durée",240);
        // Cycles targets with wrap-around, 4 going back to 0; the captured target JSON is kept as
        // is.
        targetBtn=new ArenaModernButton(rx,py+134,110,20,class_2561.method_43470(TARGETS[targetIndex]),b->{targetIndex=(targetIndex+1)%TARGETS.length;b.method_25355(class_2561.method_43470(TARGETS[targetIndex]));}, 2);method_37063(targetBtn);
        // Switching action starts a fresh draft so keys from the previous action are not saved
        // with the new one. A group toggle starts with open=true, so fillParams shows "open" in
        // the second field.
        actionBtn=new ArenaModernButton(rx+116,py+134,214,20,class_2561.method_43470(ACTIONS[actionIndex]),b->{actionIndex=(actionIndex+1)%ACTIONS.length;actionDraft=new JsonObject();if("TOGGLE_COMPONENT_GROUP".equals(ACTIONS[actionIndex]))actionDraft.addProperty("open",true);b.method_25355(class_2561.method_43470(ACTIONS[actionIndex]));fillParams(actionDraft);updateActionControls();}, 2);method_37063(actionBtn);
        // Cycles the linked step through none and then each quest step in order; see cycleStep().
        stepBtn=new ArenaModernButton(rx,py+162,330,20,class_2561.method_43470(stepLabel()),b->{cycleStep();b.method_25355(class_2561.method_43470(stepLabel()));}, 2);method_37063(stepBtn);
        captureBtn=new ArenaModernButton(rx,py+192,106,20,class_2561.method_43470(en?"Capture target":"Capturer cible"),b->capture(), 2);method_37063(captureBtn);
        // Clears selection, target and draft, then populate() resets fields and indices to their
        // first values.
        newBtn=new ArenaModernButton(rx+112,py+192,106,20,class_2561.method_43470(en?"New":"Nouveau"),b->{selected=null;target=new JsonObject();actionDraft=new JsonObject();populate();updateActionControls();}, 2);method_37063(newBtn);
        saveBtn=new ArenaModernButton(rx+224,py+192,106,20,class_2561.method_43470(en?"Save":"Sauvegarder"),b->save(), 0);method_37063(saveBtn);
        // field_22763 follows whether a binding is selected at build time; archive() also returns
        // early when nothing is selected.
        archiveBtn=new ArenaModernButton(rx,py+220,106,20,class_2561.method_43470(en?"Archive":"Archiver"),b->archive(), 1);archiveBtn.field_22763=selected!=null;method_37063(archiveBtn);
        // Contextual extra controls. Only the relevant controls are visible for the selected action.
        actionTargetPicker=new ArenaModernButton(rx+112,py+220,106,20,class_2561.method_43470(en?"Action target":"Cible action"),b->chooseActionResource(), 2);method_37063(actionTargetPicker);
        // The chosen path goes to pendingAsset rather than the field directly, and is applied
        // after this screen is rebuilt.
        assetPicker=new ArenaModernButton(rx+224,py+220,106,20,class_2561.method_43470(en?"Asset image":"Image locale"),b->{actionDraft=action();field_22787.method_1507(new StructureLocalAssetPickerScreen(this,"textures/gui/structures",ref->pendingAsset=ref));}, 2);method_37063(assetPicker);
        // Shares the asset picker's position; updateActionControls() shows it only for
        // TOGGLE_COMPONENT_GROUP and the asset picker only for CONTENT_PANEL, so the two never
        // show together. The picker receives the draft object built just above.
        groupPicker=new ArenaModernButton(rx+224,py+220,106,20,class_2561.method_43470(en?"Door group":"Groupe portes"),b->{actionDraft=action();field_22787.method_1507(new StructureDoorGroupPickerScreen(this,actionDraft));}, 2);method_37063(groupPicker);
        // Shown for every action by updateActionControls(); the reward picker gets the current
        // draft object.
        rewardPicker=new ArenaModernButton(rx+112,py+248,218,20,class_2561.method_43470(en?"Reward items given":"Objets accordés"),b->{actionDraft=action();field_22787.method_1507(new StructureBindingRewardPickerScreen(this,actionDraft));}, 2);method_37063(rewardPicker);
        // The editor's callback replaces the whole draft and marks it initialized so populate()
        // will not overwrite it, then rebuilds the form from it.
        textEditor=new ArenaModernButton(rx,py+248,106,20,class_2561.method_43470(en?"FR/EN texts":"Textes FR/EN"),b->{actionDraft=action();String selectedType=ACTIONS[actionIndex];field_22787.method_1507(new StructureBindingTextEditorScreen(this,selectedType,actionDraft,v->{actionDraft=v;actionDraftInitialized=true;method_25426();}));}, 2);method_37063(textEditor);
        method_37063(new ArenaModernButton(px+PANEL_W-90,py+PANEL_H-28,78,18,class_2561.method_43470(en?"Back":"Retour"),b->method_25419(), 2));
        // The form is filled first so that an asset chosen in the picker screen overrides the loaded
        // param1 value. pendingAsset is cleared so it is applied only once.
        if(reinit){nameFr.method_1852(keepFr);nameEn.method_1852(keepEn);fillParams(actionDraft);}else populate();if(!pendingAsset.isBlank()){param1.method_1852(pendingAsset);pendingAsset="";}updateActionControls();load();
    }
    /**
     * Sets field_22764 on the contextual buttons for the current action. The null checks cover
     * calls made before the first build.
     */
    private void updateActionControls(){
        String type=ACTIONS[actionIndex];
        if(assetPicker!=null)assetPicker.field_22764="CONTENT_PANEL".equals(type);
        // Dialogue and sound actions open libraries, while puzzle, cinematic and step actions open
        // a quest step list; see chooseActionResource().
        if(actionTargetPicker!=null)actionTargetPicker.field_22764=List.of("OPEN_DIALOGUE","OPEN_PUZZLE","PLAY_CINEMATIC","COMPLETE_STEP","PLAY_SOUND","PLAY_MUSIC").contains(type);
        if(groupPicker!=null)groupPicker.field_22764="TOGGLE_COMPONENT_GROUP".equals(type);
        // The reward picker is visible whatever the action.
        if(rewardPicker!=null)rewardPicker.field_22764=true;
        if(textEditor!=null)textEditor.field_22764=List.of("CONTENT_PANEL","NOTE_PAD","TEXT_INPUT","SHOW_TITLE").contains(type);
        updatePlaceholders();
    }

    /**
     * Placeholders describe what action() will read from each field for the current action, in the
     * current language.
     */
    private void updatePlaceholders(){
        boolean en=net.velneza.util.LanguageUtil.isEnglish();
        String type=ACTIONS[actionIndex];
        if(param1!=null){
            String p1Hint=switch(type){
                case "OPEN_DIALOGUE" -> en ? "Dialogue ID (ex: guard_dialogue)" : "ID dialogue (ex: dialogue_gardien)";
                case "CONTENT_PANEL" -> en ? "Local texture path (ex: textures/gui/...)" : "Chemin image locale (ex: textures/gui/...)";
                case "NOTE_PAD" -> en ? "Variable key (ex: secret_note)" : "Clé variable (ex: note_indices)";
                case "TEXT_INPUT" -> en ? "Expected text/code (ex: SESAME)" : "Code ou texte attendu (ex: SESAME)";
                case "OPEN_PUZZLE" -> en ? "Puzzle step ID (ex: puzzle_simon)" : "ID étape de puzzle (ex: puzzle_simon)";
                case "PLAY_SOUND" -> en ? "Sound ID (ex: minecraft:block.bell.use)" : "ID du son (ex: minecraft:block.bell.use)";
                case "PLAY_MUSIC" -> en ? "Music ID (ex: custom.dungeon_theme)" : "ID musique (ex: custom.fanfare)";
                case "PLAY_CINEMATIC" -> en ? "Cinematic ID (ex: intro_cinematic)" : "ID cinématique (ex: intro_dungeon)";
                // For SHOW_TITLE the two fields hold the French and English subtitles, matching
                // action() and fillParams.
                case "SHOW_TITLE" -> en ? "French subtitle" : "Sous-titre FR";
                case "TOGGLE_COMPONENT_GROUP" -> en ? "Door group ID (ex: dungeon_door_1)" : "ID groupe de portes (ex: portes_salle_1)";
                case "SET_VARIABLE" -> en ? "Variable key (ex: puzzle_solved)" : "Clé variable (ex: enigme_resolue)";
                case "INCREMENT_COUNTER" -> en ? "Counter key (ex: keys_collected)" : "Clé compteur (ex: cles_recuperees)";
                case "COMPLETE_STEP" -> en ? "Step ID to validate" : "ID étape de quête à valider";
                // Every ACTIONS entry has a case; the default is needed because a String switch
                // expression must be exhaustive.
                default -> en ? "Primary parameter" : "Paramètre principal";
            };
            param1.method_47404(class_2561.method_43470(p1Hint));
        }
        if(param2!=null){
            String p2Hint=switch(type){
                case "TEXT_INPUT" -> en ? "Validation type (ex: PLAYER_NAME, NUMBER, ANY)" : "Validation (ex: PLAYER_NAME, NUMBER, ANY)";
                case "SET_VARIABLE" -> en ? "Value to set (ex: true, 1, active)" : "Valeur à assigner (ex: true, 1, actif)";
                case "INCREMENT_COUNTER" -> en ? "Amount to add (ex: 1, 5, -1)" : "Montant à ajouter (ex: 1, 5, -1)";
                case "TOGGLE_COMPONENT_GROUP" -> en ? "Mode (open / close / toggle)" : "Mode (open / close / toggle)";
                case "SHOW_TITLE" -> en ? "English subtitle" : "Sous-titre EN";
                // Reached by the eight actions for which action() reads only the primary field or
                // none.
                default -> en ? "Not required for this action" : "Non requis pour cette action";
            };
            param2.method_47404(class_2561.method_43470(p2Hint));
        }
    }

    /**
     * Folds the form into the draft first, then opens a chooser that depends on the action: active
     * dialogues, the sound library, or a filtered list of quest steps.
     */
    private void chooseActionResource(){
        actionDraft=action();
        String type=ACTIONS[actionIndex];
        if("OPEN_DIALOGUE".equals(type)){
            var list=net.velneza.arena.StructureEditMode.dialogues().stream().filter(d->d.active).map(d->new net.velneza.client.gui.LibrarySelectionScreen.SelectionItem(d.id,d.displayName(),d.displayDescription())).toList();
            // The chosen id is written both into the draft and into the field, so it survives
            // whether the next rebuild reads the draft or the field.
            field_22787.method_1507(new AdminSelectionScreen(this,"Dialogue Structure",list,id->{actionDraft.addProperty("dialogue_id",id);param1.method_1852(id);}));
            return;
        }
        if("PLAY_SOUND".equals(type)||"PLAY_MUSIC".equals(type)){
            field_22787.method_1507(new ArenaSoundLibraryScreen(this,arena,id->{actionDraft.addProperty("sound_id",id);param1.method_1852(id);}));
            return;
        }
        var list=new java.util.ArrayList<net.velneza.client.gui.LibrarySelectionScreen.SelectionItem>();
        // COMPLETE_STEP lists every step, OPEN_PUZZLE only steps of type PUZZLE and PLAY_CINEMATIC
        // only CINEMATIC ones, matched case-insensitively.
        for(var s:arena.questSteps)if("COMPLETE_STEP".equals(type)||("OPEN_PUZZLE".equals(type)&&"PUZZLE".equalsIgnoreCase(s.type))||("PLAY_CINEMATIC".equals(type)&&"CINEMATIC".equalsIgnoreCase(s.type)))list.add(new net.velneza.client.gui.LibrarySelectionScreen.SelectionItem(s.getStepIdStr(),s.label,s.type));
        // Links the step whose id matches; with duplicate ids the last match wins, and an id not
        // found leaves stepIndex as it was. The rebuild refreshes the step button label.
        field_22787.method_1507(new AdminSelectionScreen(this,"Étape Structure",list,id->{for(int i=0;i<arena.questSteps.size();i++)if(id.equals(arena.questSteps.get(i).getStepIdStr()))stepIndex=i; method_25426();}));
    }
    /**
     * Creates a 20-pixel-high text field whose hint is both its message and its placeholder,
     * limits its length to max and registers it with the screen.
     */
    private class_342 field(int x,int y,int w,String hint,int max){class_342 f=new class_342(field_22793,x,y,w,20,class_2561.method_43470(hint));f.method_47404(class_2561.method_43470(hint));f.method_1880(max);method_37063(f);return f;}
    /**
     * The response is handled on the client thread. Bindings whose active flag is false are
     * skipped, and one with no flag counts as active. In edit mode staged changes are applied on
     * top. The scroll offset is then clamped: with 5 bindings, min(offset, 5-9) gives -4 and
     * max(0, -4) gives 0.
     */
    private void load(){long request=++loadSequence;net.velneza.arena.StructureItemApi.bindings(arena.canonicalId()).thenAccept(json->class_310.method_1551().execute(()->{if(request!=loadSequence)return;bindings.clear();if(json.has("bindings"))for(var e:json.getAsJsonArray("bindings"))if(e.isJsonObject()){JsonObject binding=e.getAsJsonObject();if(binding.has("active")&&!binding.get("active").getAsBoolean())continue;bindings.add(binding);}if(net.velneza.arena.StructureEditMode.isActive())net.velneza.arena.StructureEditMode.applyPendingBindings(bindings);listScrollOffset=Math.max(0,Math.min(listScrollOffset,bindings.size()-9));}));}
    /**
     * Does nothing before the fields exist. For a binding, the target is read from "target" or
     * else parsed from the "target_json" string, and the draft is a deep copy of "action" or
     * "action_json" so edits do not touch the listed binding. The step is matched by id, staying
     * -1 if none matches.
     */
    private void populate(){if(nameFr==null)return;if(selected==null){nameFr.method_1852("");nameEn.method_1852("");param1.method_1852("");param2.method_1852("");targetIndex=0;actionIndex=0;stepIndex=-1;if(!actionDraftInitialized)actionDraft=new JsonObject();actionDraftInitialized=true;updatePlaceholders();return;}nameFr.method_1852(str(selected,"name_fr"));nameEn.method_1852(str(selected,"name_en"));targetIndex=indexOf(TARGETS,str(selected,"target_kind"));actionIndex=indexOf(ACTIONS,str(selected,"action_type"));target=selected.has("target")?selected.getAsJsonObject("target"):parseObj(selected,"target_json");if(!actionDraftInitialized){actionDraft=(selected.has("action")?selected.getAsJsonObject("action"):parseObj(selected,"action_json")).deepCopy();actionDraftInitialized=true;}fillParams(actionDraft);String step=str(selected,"step_id");stepIndex=-1;if(arena.questSteps!=null)for(int i=0;i<arena.questSteps.size();i++)if(step.equals(arena.questSteps.get(i).getStepIdStr()))stepIndex=i;updatePlaceholders();}
    /**
     * Inverse of action(): it copies one or two draft keys into the two fields for the current
     * action. If the group draft has no "open" key, the field shows "toggle".
     */
    private void fillParams(JsonObject p){String type=ACTIONS[actionIndex];param1.method_1852(switch(type){case "OPEN_DIALOGUE"->str(p,"dialogue_id");case "CONTENT_PANEL"->str(p,"asset");case "NOTE_PAD","SET_VARIABLE","INCREMENT_COUNTER"->str(p,"key");case "TEXT_INPUT"->str(p,"expected_value");case "PLAY_SOUND","PLAY_MUSIC"->str(p,"sound_id");case "TOGGLE_COMPONENT_GROUP"->str(p,"group_id");case "SHOW_TITLE"->str(p,"subtitle_fr");default->"";});param2.method_1852(switch(type){case "TEXT_INPUT"->str(p,"validation");case "SET_VARIABLE"->str(p,"value");case "INCREMENT_COUNTER"->str(p,"amount");case "TOGGLE_COMPONENT_GROUP"->p.has("open")?(p.get("open").getAsBoolean()?"open":"close"):"toggle";case "SHOW_TITLE"->str(p,"subtitle_en");default->"";});updatePlaceholders();}
    /**
     * NPC and world object targets are picked from an entity list (tab 0 for NPC, 1 otherwise)
     * whose callback gives an id and a three-element position. The other kinds are taken from what
     * the player is aiming at.
     */
    private void capture(){actionDraft=action();class_310 mc=class_310.method_1551();if(targetIndex==3||targetIndex==4){int tab=targetIndex==3?0:1;field_22787.method_1507(new net.velneza.arena.gui.ArenaEntitiesListScreen(this,arena,tab,(id,pos)->{target=new JsonObject();target.addProperty(tab==0?"npc_id":"world_object_id",id);target.addProperty("x",pos[0]);target.addProperty("y",pos[1]);target.addProperty("z",pos[2]);}));return;}

        // Any case that does not return ends by rebuilding the screen, including the one that only
        // sets an error.
        var hit=mc.field_1765;
        // For a block hit, an ENTITY_VARIANT selection falls back to BLOCK while BLOCK_ENTITY is
        // kept. The block id is looked up from the block state at the hit position in the
        // registry.
        if(hit instanceof class_3965 bh&&bh.method_17783()==class_239.class_240.field_1332){class_2338 p=bh.method_17777();targetIndex=targetIndex==2?0:targetIndex;target=new JsonObject();target.addProperty("block_id", class_7923.field_41175.method_10221(mc.field_1687.method_8320(p).method_26204()).toString());target.addProperty("x",p.method_10263());target.addProperty("y",p.method_10264());target.addProperty("z",p.method_10260());}
        else if(hit instanceof class_3966 eh && eh.method_17782() instanceof class_1534 pe){targetIndex=2;class_2338 p=pe.method_24515();target=new JsonObject();target.addProperty("variant",pe.method_43404().method_40230().map(k->k.method_29177().toString()).orElse(""));target.addProperty("x",p.method_10263());target.addProperty("y",p.method_10264());target.addProperty("z",p.method_10260());}
        else error=net.velneza.util.LanguageUtil.isEnglish()?"Look at a block or painting":"Regardez un bloc ou tableau";method_25426();}
    /**
     * Starts from a deep copy of the draft, so keys added by the picker and editor screens
     * survive, and the draft itself is left untouched. Titles, alts and prompts fall back to the
     * name fields only when absent. A blank validation becomes PLAYER_NAME, and PLAY_MUSIC loops
     * while PLAY_SOUND plays once. For the group mode, blank/open/true gives open=true and
     * close/false gives false. Any other word, such as "toggle", removes "open" entirely. An
     * amount that doesn't parse as an int becomes 1. For a puzzle, cinematic or step action, a
     * step id typed in the primary field becomes the linked step, as the step picker sets it; a
     * blank field keeps the linked step.
     */
    private JsonObject action(){JsonObject a=actionDraft==null?new JsonObject():actionDraft.deepCopy();String type=ACTIONS[actionIndex];switch(type){case "OPEN_DIALOGUE"->a.addProperty("dialogue_id",param1.method_1882());case "CONTENT_PANEL" -> {a.addProperty("asset",param1.method_1882());if(!a.has("title_fr"))a.addProperty("title_fr",nameFr.method_1882());if(!a.has("title_en"))a.addProperty("title_en",nameEn.method_1882());if(!a.has("alt_fr"))a.addProperty("alt_fr",nameFr.method_1882());if(!a.has("alt_en"))a.addProperty("alt_en",nameEn.method_1882());}case "NOTE_PAD" -> {a.addProperty("key",param1.method_1882());if(!a.has("prompt_fr"))a.addProperty("prompt_fr",nameFr.method_1882());if(!a.has("prompt_en"))a.addProperty("prompt_en",nameEn.method_1882());}case "TEXT_INPUT" -> {a.addProperty("validation",param2.method_1882().isBlank()?"PLAYER_NAME":param2.method_1882());a.addProperty("expected_value",param1.method_1882());if(!a.has("prompt_fr"))a.addProperty("prompt_fr",nameFr.method_1882());if(!a.has("prompt_en"))a.addProperty("prompt_en",nameEn.method_1882());}case "PLAY_SOUND", "PLAY_MUSIC" -> {a.addProperty("sound_id",param1.method_1882());a.addProperty("play_mode", "PLAY_MUSIC".equals(type)?"LOOP":"ONE_SHOT");}case "SHOW_TITLE" -> {if(!a.has("title_fr"))a.addProperty("title_fr",nameFr.method_1882());if(!a.has("title_en"))a.addProperty("title_en",nameEn.method_1882());a.addProperty("subtitle_fr",param1.method_1882());a.addProperty("subtitle_en",param2.method_1882());}case "TOGGLE_COMPONENT_GROUP" -> {a.addProperty("group_id",param1.method_1882());String mode=param2.method_1882().trim();if(mode.isBlank()||"open".equalsIgnoreCase(mode)||"true".equalsIgnoreCase(mode))a.addProperty("open",true);else if("close".equalsIgnoreCase(mode)||"false".equalsIgnoreCase(mode))a.addProperty("open",false);else a.remove("open");}case "SET_VARIABLE" -> {a.addProperty("key",param1.method_1882());a.addProperty("value",param2.method_1882());}case "INCREMENT_COUNTER" -> {a.addProperty("key",param1.method_1882());try{a.addProperty("amount",Integer.parseInt(param2.method_1882()));}catch(Exception e){a.addProperty("amount",1);}}case "OPEN_PUZZLE", "PLAY_CINEMATIC", "COMPLETE_STEP" -> {if(arena.questSteps!=null)for(int i=0;i<arena.questSteps.size();i++)if(param1.method_1882().equals(arena.questSteps.get(i).getStepIdStr()))stepIndex=i;}default -> {}}return a;}
    /**
     * action() runs before step_id is read, because for puzzle, cinematic and step actions it may
     * update stepIndex from the primary field. Coordinates are copied from the target, giving 0
     * when missing or not numeric, and the dimension is taken from the current world or else set
     * to the overworld.
     */
    private JsonObject payload(){JsonObject p=new JsonObject();p.addProperty("name_fr",nameFr.method_1882());p.addProperty("name_en",nameEn.method_1882());p.addProperty("target_kind",TARGETS[targetIndex]);p.addProperty("action_type",ACTIONS[actionIndex]);p.add("target",target);p.add("action",action());class_310 mc=class_310.method_1551();p.addProperty("dimension",mc.field_1687!=null?mc.field_1687.method_27983().method_29177().toString():"minecraft:overworld");p.addProperty("x",number(target,"x",0));p.addProperty("y",number(target,"y",0));p.addProperty("z",number(target,"z",0));p.addProperty("step_id",stepIndex>=0?arena.questSteps.get(stepIndex).getStepIdStr():"");return p;}
    /**
     * In edit mode the binding is staged locally and result() runs at once: a new binding passes
     * an empty id and revision 1. Otherwise an update sends the revision it last loaded as
     * expected_revision.
     */
    private void save(){JsonObject p=payload();if(net.velneza.arena.StructureEditMode.isActive()){result(net.velneza.arena.StructureEditMode.stageBinding(p,selected==null?"":str(selected,"binding_id"),selected==null?1:integer(selected,"revision",1)));return;}CompletableFuture<JsonObject> f;if(selected==null)f=net.velneza.arena.StructureItemApi.createBinding(arena.canonicalId(),p);else{p.addProperty("expected_revision",integer(selected,"revision",1));f=net.velneza.arena.StructureItemApi.updateBinding(arena.canonicalId(),str(selected,"binding_id"),p);}f.thenAccept(this::result);}
    /**
     * Uses the same revision default of 1 as save() when the binding has none.
     */
    private void archive(){if(selected==null)return;if(net.velneza.arena.StructureEditMode.isActive()){result(net.velneza.arena.StructureEditMode.stageArchiveBinding(str(selected,"binding_id"),integer(selected,"revision",1)));return;}net.velneza.arena.StructureItemApi.archiveBinding(arena.canonicalId(),str(selected,"binding_id"),integer(selected,"revision",1)).thenAccept(this::result);}
    /**
     * On error only the message is set and the form keeps its contents. On success the selection
     * is cleared and the list reloaded; the rebuild starts a second load(), which makes the first
     * one stale so only the newer response is applied.
     */
    private void result(JsonObject json){class_310.method_1551().execute(()->{if(json.has("error"))error=json.get("error").getAsString();else{if(json.has("structure_revision"))arena.revision=json.get("structure_revision").getAsInt();selected=null;actionDraftInitialized=false;populate();load();method_25426();}});}
    /**
     * cycleStep runs through -1, 0, …, n-1 and back: with n=3, (2+2)%4-1 gives -1. The label falls
     * back to the step's type when it has no label.
     */
    private String stepLabel(){if(stepIndex<0)return net.velneza.util.LanguageUtil.isEnglish()?"Linked step: none":"Étape liée : aucune";var s=arena.questSteps.get(stepIndex);return (net.velneza.util.LanguageUtil.isEnglish()?"Step: ":"Étape : ")+(s.label==null?s.type:s.label);}private void cycleStep(){int n=arena.questSteps==null?0:arena.questSteps.size();stepIndex=n==0?-1:(stepIndex+2)%(n+1)-1;}
    /**
     * Scrolling anywhere in the list's column moves one row per event, up for a positive amount,
     * and only when there are more than nine bindings. With 12 bindings the offset stays between 0
     * and 3.
     */
    @Override
    public boolean method_25401(double mx, double my, double horizontalAmount, double verticalAmount) {
        int listX = px + 12;
        int listW = 212;
        int visibleRows = 9;
        if (mx >= listX && mx <= listX + listW && bindings.size() > visibleRows) {
            int maxScroll = Math.max(0, bindings.size() - visibleRows);
            listScrollOffset = Math.max(0, Math.min(maxScroll, listScrollOffset - (int) Math.signum(verticalAmount)));
            return true;
        }
        return super.method_25401(mx, my, horizontalAmount, verticalAmount);
    }
    /**
     * Only left clicks inside the nine-row area select a binding. For example, my = py+90 gives
     * row (90-38)/26 = 2, plus the scroll offset.
     */
    @Override
    public boolean method_25402(double mx, double my, int button) {
        if (button != 0) return super.method_25402(mx, my, button);
        int listX = px + 12;
        int listY = py + 38;
        int listW = 208;
        int visibleRows = 9;
        int rowH = 26;
        if (mx >= listX && mx <= listX + listW && my >= listY && my <= listY + visibleRows * rowH) {
            int row = (int) ((my - listY) / rowH);
            int idx = row + listScrollOffset;
            if (idx >= 0 && idx < bindings.size()) {
                selected = bindings.get(idx);
                actionDraftInitialized = false;
                // Populating before the rebuild matters: the rebuild keeps the name fields as they
                // are, so they must already hold the new binding's names.
                populate();
                method_25426();
                return true;
            }
        }
        return super.method_25402(mx, my, button);
    }
    @Override
    public void method_25394(class_332 ctx, int mx, int my, float delta) {
        hoveredTooltip = null;
        // With a parent, it is drawn behind a translucent fill; otherwise an opaque fill is used.
        if(parent!=null){
            // Render the parent screen with far-off mouse coordinates so nothing in it is highlighted
            parent.method_25394(ctx, -1000, -1000, delta);
            ctx.method_51452();
            ctx.method_25294(0,0,field_22789,field_22790,-301594092);
            ctx.method_51452();
        } else {
            ctx.method_25294(0,0,field_22789,field_22790,-16249574);
        }
        LeagueUI.panel(ctx,px,py,PANEL_W,PANEL_H,26,1f);
        ctx.method_25300(field_22793,net.velneza.util.LanguageUtil.isEnglish()?"✦ WORLD BINDINGS ✦":"✦ LIAISONS MONDE ✦",px+300,py+9,-11174);
        boolean en=net.velneza.util.LanguageUtil.isEnglish(); int rx=px+230;
        int startY = py + 38;
        int visibleRows = 9;
        int rowH = 26;
        // Normally 9; fewer when the list is shorter or the offset reaches near its end.
        int count = Math.min(visibleRows, bindings.size() - listScrollOffset);
        for (int i = 0; i < count; i++) {
            int idx = i + listScrollOffset;
            JsonObject b = bindings.get(idx);
            int itemY = startY + i * rowH;
            // An identity check, so a row is highlighted only while selected is that same object
            // in the list.
            boolean isSel = b == selected;
            LeagueUI.listRow(ctx, px + 12, itemY, 204, 24, isSel, 1f);
            String kind = str(b, "target_kind");
            // The leading § codes colour the badge; an unknown kind gets the generic label.
            String badge = switch (kind) {
                case "BLOCK" -> "§b[BLOC]";
                case "BLOCK_ENTITY" -> "§b[BLOC-E]";
                case "NPC" -> "§a[PNJ]";
                case "WORLD_OBJECT" -> "§e[OBJET]";
                case "ENTITY_VARIANT" -> "§d[TABLEAU]";
                default -> "§7[LIAISON]";
            };
            // Name falls back from the current language to French, then to a 1-based number.
            // Longer than 14 characters is cut to 12 plus "..", so "Secret Lever Room" shows as
            // "Secret Lever..".
            String rawName = str(b, en ? "name_en" : "name_fr");
            if (rawName.isBlank()) rawName = str(b, "name_fr");
            if (rawName.isBlank()) rawName = "Liaison #" + (idx + 1);
            if (rawName.length() > 14) rawName = rawName.substring(0, 12) + "..";
            ctx.method_51433(field_22793, badge + " §f" + rawName, px + 18, itemY + 7, -1, false);
        }
        if (bindings.isEmpty()) {
            ctx.method_51433(field_22793, "§7" + (en ? "No bindings yet" : "Aucune liaison créée"), px + 18, startY + 10, -7693384, false);
        }
        // maxScroll is at least 1 here, so the division is defined. With 18 bindings the thumb is
        // 9/18*234 = 117 high and reaches its lowest point, startY+117, at offset 9.
        if (bindings.size() > visibleRows) {
            int trackX = px + 218;
            int trackH = visibleRows * rowH;
            ctx.method_25294(trackX, startY, trackX + 3, startY + trackH, 553648127);
            int thumbH = Math.max(14, (int) ((double) visibleRows / bindings.size() * trackH));
            int maxScroll = bindings.size() - visibleRows;
            int thumbY = startY + (int) ((double) listScrollOffset / maxScroll * (trackH - thumbH));
            ctx.method_25294(trackX, thumbY, trackX + 3, thumbY + thumbH, -13058568);
        }
        String currentAction = ACTIONS[actionIndex];
        // Badges sit just right of the fields, which end at rx+330.
        int infoX = rx + 336;
        String p1Tooltip = getParam1Tooltip(currentAction, en);
        drawInfoBadge(ctx, mx, my, infoX, py + 77, p1Tooltip);
        String p2Tooltip = getParam2Tooltip(currentAction, en);
        drawInfoBadge(ctx, mx, my, infoX, py + 107, p2Tooltip);
        drawInfoBadge(ctx, mx, my, infoX, py + 138, en ? "Target type: entity or block targeted in world. Action: event triggered upon interaction." : "Type de cible : bloc, tableau, PNJ ou objet du monde. Action : événement déclenché lors de l'interaction.");
        drawInfoBadge(ctx, mx, my, infoX, py + 167, en ? "Linked quest step: execution is conditioned or restricted to this specific quest step." : "Étape de quête liée : l'exécution de la liaison est conditionnée à cette étape spécifique.");
        // Only the first matching button gives a tooltip, and it replaces any badge tooltip set
        // above.
        if (targetBtn != null && targetBtn.method_25405(mx, my)) {
            hoveredTooltip = (en ? "Target: " : "Cible : ") + TARGETS[targetIndex];
        } else if (actionBtn != null && actionBtn.method_25405(mx, my)) {
            hoveredTooltip = (en ? "Action: " : "Action : ") + currentAction;
        } else if (captureBtn != null && captureBtn.method_25405(mx, my)) {
            hoveredTooltip = en ? "Aim at a block or painting in the world and click to target it" : "Visez un bloc ou tableau dans le monde et cliquez pour le cibler";
        } else if (rewardPicker != null && rewardPicker.field_22764 && rewardPicker.method_25405(mx, my)) {
            hoveredTooltip = en ? "Configure items given to the player upon interaction" : "Configure les objets donnés au joueur lors de cette interaction";
        } else if (groupPicker != null && groupPicker.field_22764 && groupPicker.method_25405(mx, my)) {
            hoveredTooltip = en ? "Open, close or toggle a linked group of doors/blocks" : "Ouvre, ferme ou alterne un groupe de portes/blocs reliés";
        }
        if(!error.isBlank())ctx.method_51433(field_22793,"§c"+error,rx,py+PANEL_H-22,-1,false);
        // Widgets are drawn after the panel and list so they appear on top of them.
        super.method_25394(ctx,mx,my,delta);
        if (hoveredTooltip != null) {
            int tw = this.field_22793.method_1727(hoveredTooltip) + 16;
            // Keeps the tooltip at least 8 pixels inside the screen edges and places it above the
            // cursor.
            int tx = Math.min(field_22789 - tw - 8, Math.max(8, mx + 8));
            int ty = Math.max(8, my - 22);
            ctx.method_51448().method_22903();
            // Raising the pose by 500 on z puts the tooltip over the widgets; the push and pop
            // keep that offset from reaching later drawing.
            ctx.method_51448().method_46416(0, 0, 500);
            ctx.method_25294(tx, ty, tx + tw, ty + 18, -16381164);
            net.velneza.client.phone.rendering.ModernRenderer.drawRoundedRectWithBorder(ctx, tx, ty, tw, 18, 4, -16248288, -13058568, 1);
            ctx.method_25303(field_22793, "§e\u2139 §f" + hoveredTooltip, tx + 8, ty + 5, -1);
            ctx.method_51448().method_22909();
        }
        ctx.method_51452();
    }
    /**
     * Longer help text for the badge beside the primary field, one case per action.
     */
    private String getParam1Tooltip(String actionType, boolean en) {
        return switch (actionType) {
            case "OPEN_DIALOGUE" -> en ? "Dialogue ID to open upon clicking or interacting with this target." : "Identifiant du dialogue qui s'ouvrira lors de l'interaction.";
            case "CONTENT_PANEL" -> en ? "Path to the local image texture displayed in the content panel." : "Chemin de l'image ou texture locale affichée dans le panneau.";
            case "NOTE_PAD" -> en ? "Variable key where player notes will be saved." : "Nom de la clé de variable où les notes du joueur seront enregistrées.";
            case "TEXT_INPUT" -> en ? "Exact code or password expected from the player." : "Code ou mot de passe exact attendu lors de la saisie.";
            case "OPEN_PUZZLE" -> en ? "Step ID of the puzzle to trigger." : "Identifiant de l'étape de puzzle à lancer.";
            case "PLAY_SOUND" -> en ? "Sound effect identifier (e.g. minecraft:block.bell.use)." : "Identifiant de l'effet sonore joué (ex: minecraft:block.bell.use).";
            case "PLAY_MUSIC" -> en ? "Background music identifier (e.g. custom.dungeon_theme)." : "Identifiant de la musique d'ambiance à jouer.";
            case "PLAY_CINEMATIC" -> en ? "Cinematic identifier to play." : "Identifiant de la cinématique de structure à lancer.";
            case "SHOW_TITLE" -> en ? "Subtitle message displayed on screen (main title comes from Name FR/EN)." : "Texte du sous-titre affiché (le titre principal provient de Nom FR/EN).";
            case "TOGGLE_COMPONENT_GROUP" -> en ? "ID of the linked group of doors or blocks." : "Identifiant du groupe de portes/blocs reliés.";
            case "SET_VARIABLE" -> en ? "Global or player variable key to modify." : "Nom de la variable globale ou de joueur à modifier.";
            case "INCREMENT_COUNTER" -> en ? "Counter variable key to increment." : "Nom de la variable compteur à incrémenter.";
            case "COMPLETE_STEP" -> en ? "Quest step ID to complete immediately upon interaction." : "Identifiant de l'étape de quête validée immédiatement.";
            default -> en ? "Primary action parameter." : "Paramètre principal de l'action.";
        };
    }

    /**
     * Help text for the badge beside the second field; actions that read no second value share the
     * default.
     */
    private String getParam2Tooltip(String actionType, boolean en) {
        return switch (actionType) {
            case "TEXT_INPUT" -> en ? "Validation mode: PLAYER_NAME (player name), NUMBER (numeric), or ANY." : "Type de validation : PLAYER_NAME, NUMBER ou ANY.";
            case "SET_VARIABLE" -> en ? "Value to set into the variable (e.g. true, 1, active)." : "Valeur stockée dans la variable (ex: true, 1, termine).";
            case "INCREMENT_COUNTER" -> en ? "Integer amount to add to the counter (e.g. 1, 5, -1)." : "Nombre entier ajouté au compteur (ex: 1, 5, -1).";
            case "TOGGLE_COMPONENT_GROUP" -> en ? "Group action mode: 'open' (force open), 'close' (force close), or 'toggle' (invert state)." : "Action sur le groupe : 'open' (ouvrir), 'close' (fermer) ou 'toggle' (inverser).";
            case "SHOW_TITLE" -> en ? "Display duration in ticks (20 ticks = 1 second, e.g. 60 = 3s)." : "Durée d'affichage en ticks (20 ticks = 1 sec, ex: 60 = 3 secondes).";
            default -> en ? "Secondary parameter (not required for this action)." : "Paramètre secondaire (non requis pour cette action).";
        };
    }

    /**
     * Draws a 12-pixel "i" badge with inclusive hover bounds, centring the glyph with an assumed
     * height of 8. Hovering sets hoveredTooltip, which render() clears at the start of each frame.
     */
    private void drawInfoBadge(class_332 ctx, int mx, int my, int bx, int by, String tooltip) {
        int size = 12;
        boolean hov = mx >= bx && mx <= bx + size && my >= by && my <= by + size;
        net.velneza.client.phone.rendering.ModernRenderer.drawRoundedRectWithBorder(ctx, bx, by, size, size, 3,
                hov ? -14796193 : -15457222,
                hov ? -13058568 : -12877066,
                1);
        int textW = field_22793.method_1727("i");
        int textX = bx + (size - textW) / 2;
        int textY = by + (size - 8) / 2;
        ctx.method_25303(field_22793, "i", textX, textY, hov ? -13058568 : -7092739);
        if (hov) {
            hoveredTooltip = tooltip;
        }
    }
    /**
     * An unknown or missing value maps to index 0, so such a binding loads and saves as the first
     * target or action.
     */
    private static int indexOf(String[] v,String s){for(int i=0;i<v.length;i++)if(v[i].equals(s))return i;return 0;}
    /**
     * str returns "" for a null object, a missing key or a JSON null. integer returns the default
     * on any failure, including a missing key.
     */
    private static String str(JsonObject o,String k){return o!=null&&o.has(k)&&!o.get(k).isJsonNull()?o.get(k).getAsString():"";}private static int integer(JsonObject o,String k,int d){try{return o.get(k).getAsInt();}catch(Exception e){return d;}}
    /**
     * parseObj expects the key to hold JSON text for an object, and gives an empty object on any
     * failure.
     */
    private static double number(JsonObject o,String k,double d){try{return o.get(k).getAsDouble();}catch(Exception e){return d;}}private static JsonObject parseObj(JsonObject o,String k){try{return JsonParser.parseString(o.get(k).getAsString()).getAsJsonObject();}catch(Exception e){return new JsonObject();}}
    /**
     * Returns to the parent screen directly.
     */
    @Override public void method_25419(){field_22787.method_1507(parent);}
    public boolean method_25421(){return false;}
    /**
     * Left empty because render() paints its own backdrop.
     */
    @Override public void method_25420(class_332 ctx,int mouseX,int mouseY,float delta){}
}
