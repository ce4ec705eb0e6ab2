/*
 * Edits one dialogue node action in a centered panel. The constructor takes a deep copy of the
 * source action, and every init rebuilds the widgets from that copy's type, trigger and JSON
 * payload. Typed text stays in the text fields until sync writes it back into the action, so
 * buttons and pickers call sync before changing state and re-running init. Pickers open
 * AdminSelectionScreen over lists taken from the node or from StructureEditMode and write the
 * chosen id into the action. Valider hands the copy to the callback; Annuler and Escape return to
 * the parent without calling it.
 */
package net.velneza.arena.gui;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.velneza.arena.ArenaQuestStep;
import net.velneza.arena.StructureEditMode;
import net.velneza.client.gui.AdminSelectionScreen;
import net.velneza.client.gui.LeagueUI;
import net.velneza.client.gui.LibrarySelectionScreen;
import net.velneza.npc.DialogueData;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

final class StructureDialogueActionEditorScreen extends class_437 {
    /**
     * Action types offered by the type button, cycled in this order. TOGGLE_COMPONENT_GROUP has no
     * branch of its own in init or sync, so it is edited through the group_id fallback.
     */
    private static final String[] TYPES = {"SET_NPC_VISIBILITY","SET_WO_VISIBILITY","SET_VARIABLE",
        "INCREMENT_COUNTER","CONSUME_ITEM","COMPLETE_STEP","OPEN_DIALOGUE","ANIMATION",
        "SHOW_MESSAGE","SHOW_TITLE","PLAY_SOUND","PLAY_MUSIC","PLAY_CINEMATIC",
        "TOGGLE_COMPONENT_GROUP","WARP_PLAYER"};
    /**
     * Trigger ids, cycled in this order; only AFTER_LINE and ON_CHOICE add a parameter field.
     */
    private static final String[] TRIGGERS = {"ON_ENTER","AFTER_LINE","ON_NODE_COMPLETE",
        "ON_CHOICE","ON_DIALOGUE_COMPLETE"};
    private final class_437 parent;
    private final DialogueData.DialogueNode node; private final Consumer<DialogueData.NodeAction> callback;
    /**
     * The panel origin px, py is recomputed on each init so that the w by h box stays centered in
     * the screen.
     */
    private final DialogueData.NodeAction action; private int px,py,w=520,h=300;
    /**
     * first holds the trigger parameter, and second and third hold the type-specific payload
     * values; each stays null until an init creates it.
     */
    private class_342 first, second, third;

    StructureDialogueActionEditorScreen(class_437 parent, DialogueData.DialogueNode node, DialogueData.NodeAction source,
            Consumer<DialogueData.NodeAction> callback){
        super(class_2561.method_43470("Action Dialogue V2")); this.parent=parent; this.node=node;
        // Edits go to a JSON round-tripped copy rather than the source action. A missing actionId
        // gets a random UUID and a missing payload an empty object, so later code uses both
        // without null checks.
        this.callback=callback; action=DialogueData.NodeAction.fromJson(actionJson(source));
        if(action.actionId==null||action.actionId.isBlank()) action.actionId=UUID.randomUUID().toString();
        if(action.payload==null) action.payload=new JsonObject();
    }
    @Override protected void method_25426(){
        // Clearing the children first lets init run again after each change and rebuild every
        // widget from the action state.
        method_37067(); px=field_22789/2-w/2; py=field_22790/2-h/2;
        String initialType=action.type==null?"SHOW_MESSAGE":action.type;
        String trigger=action.trigger==null?"ON_ENTER":action.trigger;
        // Changing the type clears the payload, because the keys differ by type, then reapplies
        // defaults before rebuilding. The lambda cycles from the type captured at this init, which
        // is current because every change re-runs init.
        button(px+160,py+42,335,"Type : "+initialType,b->{sync();action.type=cycle(TYPES,initialType);
            action.payload=new JsonObject(); defaults(); method_25426();});
        button(px+160,py+70,335,"Moment : "+triggerLabel(trigger),b->{sync();action.trigger=cycle(TRIGGERS,trigger);method_25426();});
        // The line field is 1-based while lineIndex is 0-based: lineIndex 2 shows as 3, and a
        // negative index still shows 1.
        if("AFTER_LINE".equals(trigger)) first=field(py+100,String.valueOf(Math.max(1,action.lineIndex+1)));
        else if("ON_CHOICE".equals(trigger)) {
            first=field(py+100,action.choiceId==null?"":action.choiceId);
            button(px+400,py+100,95,"Choisir…",b->chooseChoice());
        }
        // Payload fields start one row lower when a trigger parameter row is present. defaults
        // runs here so the visibility keys are in the payload even when the action is saved
        // without edits.
        int y=("AFTER_LINE".equals(trigger)||"ON_CHOICE".equals(trigger))?py+132:py+100; defaults();
        String type=action.type;
        if(type.endsWith("VISIBILITY")){second=field(y,str("component_id","me"));button(px+400,y,95,"Choisir…",b->chooseComponent());
            // State cycles VISIBLE, HIDDEN, DEFAULT and back; lifetime toggles between ATTEMPT and
            // ACCOUNT.
            button(px+160,y+28,160,"État : "+str("state","HIDDEN"),b->{sync();action.payload.addProperty("state",cycle(new String[]{"VISIBLE","HIDDEN","DEFAULT"},str("state","HIDDEN")));method_25426();});
            button(px+325,y+28,170,"Durée : "+str("lifetime","ATTEMPT"),b->{sync();action.payload.addProperty("lifetime","ATTEMPT".equals(str("lifetime","ATTEMPT"))?"ACCOUNT":"ATTEMPT");method_25426();});
        }else if("SET_VARIABLE".equals(type)||"INCREMENT_COUNTER".equals(type)){
            // The third field edits value for SET_VARIABLE and amount for INCREMENT_COUNTER, with
            // 1 as the fallback in both cases.
            second=field(y,str("key","dialogue.flag"));third=field(y+28,str("SET_VARIABLE".equals(type)?"value":"amount","1"));
        }else if("CONSUME_ITEM".equals(type)){second=field(y,str("definition_id",""));third=field(y+28,String.valueOf(integer("quantity",1)));button(px+400,y,95,"Choisir…",b->chooseItem());}
        else if("COMPLETE_STEP".equals(type)||"PLAY_CINEMATIC".equals(type)){second=field(y,str("step_id",""));button(px+400,y,95,"Choisir…",b->chooseStep());}
        else if("OPEN_DIALOGUE".equals(type)){second=field(y,str("dialogue_id",""));button(px+400,y,95,"Choisir…",b->chooseDialogue());}
        else if("ANIMATION".equals(type)){second=field(y,str("npc_id","me"));third=field(y+28,str("animation","wave"));button(px+400,y,95,"Choisir…",b->chooseComponent());}
        else if("SHOW_MESSAGE".equals(type)){second=field(y,str("text_fr","Message"));third=field(y+28,str("text_en","Message"));}
        else if("SHOW_TITLE".equals(type)){second=field(y,str("title_fr","Titre"));third=field(y+28,str("title_en","Title"));}
        else if("PLAY_SOUND".equals(type)||"PLAY_MUSIC".equals(type)){second=field(y,str("sound_id","minecraft:block.note_block.pling"));button(px+400,y,95,"Bibliothèque…",b->field_22787.method_1507(new ArenaSoundLibraryScreen(this,StructureEditMode.arena(),id->{action.payload.addProperty("sound_id",id);method_25426();})));} 
        else if("WARP_PLAYER".equals(type)) second=field(y,str("warp_name",""));
        else { second=field(y,str("group_id",""));
            button(px+400,y,95,"Portes…",b->{sync();field_22787.method_1507(
                new StructureDoorGroupPickerScreen(this,action.payload));});
        }
        button(px+20,py+h-30,110,"Valider",b->save());
        button(px+w-130,py+h-30,110,"Annuler",b->field_22787.method_1507(parent));
    }
    /**
     * Only visibility types get defaults. component_id becomes me for NPC visibility and empty for
     * world object visibility, state becomes HIDDEN and lifetime ATTEMPT, each only when the key
     * is absent, so existing values survive.
     */
    private void defaults(){ String type=action.type; if(type==null) return;
        if(type.endsWith("VISIBILITY")){ if(!action.payload.has("component_id")) action.payload.addProperty("component_id","SET_NPC_VISIBILITY".equals(type)?"me":""); if(!action.payload.has("state")) action.payload.addProperty("state","HIDDEN"); if(!action.payload.has("lifetime")) action.payload.addProperty("lifetime","ATTEMPT"); }
    }
    /**
     * Copies the text fields back into the action. An AFTER_LINE entry of 3 stores lineIndex 2, an
     * entry of 0 or below stores 0, and non-numeric text also resets it to 0.
     */
    private void sync(){ String trigger=action.trigger; if(first!=null) { if("AFTER_LINE".equals(trigger)) try { action.lineIndex=Math.max(0,Integer.parseInt(first.method_1882().trim())-1);} catch(Exception e){action.lineIndex=0;} else if("ON_CHOICE".equals(trigger)) action.choiceId=first.method_1882().trim(); }
        // Payload writes stop when no value field exists, and an absent third field reads as empty
        // text.
        if(second==null) return; String type=action.type, a=second.method_1882().trim(), b=third==null?"":third.method_1882().trim();
        // Each type writes the same keys its init branch reads. SET_VARIABLE values are typed by
        // primitive, and counters and quantities fall back to 1 on bad numbers.
        if(type.endsWith("VISIBILITY")) action.payload.addProperty("component_id",a); else if("SET_VARIABLE".equals(type)){action.payload.addProperty("key",a);primitive(action.payload,"value",b);} else if("INCREMENT_COUNTER".equals(type)){action.payload.addProperty("key",a);number(action.payload,"amount",b,1);} else if("CONSUME_ITEM".equals(type)){action.payload.addProperty("definition_id",a);number(action.payload,"quantity",b,1);} else if("COMPLETE_STEP".equals(type)||"PLAY_CINEMATIC".equals(type)) action.payload.addProperty("step_id",a); else if("OPEN_DIALOGUE".equals(type)) action.payload.addProperty("dialogue_id",a); else if("ANIMATION".equals(type)){action.payload.addProperty("npc_id",a);action.payload.addProperty("animation",b);} else if("SHOW_MESSAGE".equals(type)){action.payload.addProperty("text_fr",a);action.payload.addProperty("text_en",b);} else if("SHOW_TITLE".equals(type)){action.payload.addProperty("title_fr",a);action.payload.addProperty("title_en",b);} else if("PLAY_SOUND".equals(type)||"PLAY_MUSIC".equals(type)) action.payload.addProperty("sound_id",a); else if("WARP_PLAYER".equals(type)) action.payload.addProperty("warp_name",a); else action.payload.addProperty("group_id",a); }
    /**
     * Flushes the fields, hands the edited copy to the callback, then returns to the parent.
     */
    private void save(){sync();callback.accept(action);field_22787.method_1507(parent);} 
    /**
     * All inputs share one column and width and differ only in y; each accepts up to 1000
     * characters.
     */
    private class_342 field(int y,String v){class_342 f=new class_342(field_22793,px+160,y,335,20,class_2561.method_43473());f.method_1880(1000);f.method_1852(v);method_37063(f);return f;}
    private class_4185 button(int x,int y,int bw,String t,Consumer<class_4185>a){class_4185 b=class_4185.method_46430(class_2561.method_43470(t),v->a.accept(v)).method_46434(x,y,bw,20).method_46431();method_37063(b);return b;}

    /**
     * Lists the node's choices with both language texts; picking one sets choiceId and rebuilds
     * the screen.
     */
    private void chooseChoice(){sync();List<LibrarySelectionScreen.SelectionItem>entries=new ArrayList<>();
        for(var choice:node.choices)entries.add(new LibrarySelectionScreen.SelectionItem(choice.id,choice.text,choice.textEn));
        field_22787.method_1507(new AdminSelectionScreen(this,"Choix déclencheur",entries,id->{action.choiceId=id;method_25426();}));}
    private void chooseItem(){sync();List<LibrarySelectionScreen.SelectionItem>entries=new ArrayList<>();
        for(JsonObject item:StructureEditMode.structureItems()){
            // For CONSUME_ITEM, imported items are offered only when their usage_mode is CONSUME;
            // a missing usage_mode counts as CHECK_ONLY and hides the item.
            if("CONSUME_ITEM".equals(action.type)&&
                    item.has("imported")&&item.get("imported").getAsBoolean()&&
                    !"CONSUME".equalsIgnoreCase(str(item,"usage_mode","CHECK_ONLY")))continue;
            // The subtitle is the appearance value, plus the usage mode for imported items. The
            // label uses the name for the client language and falls back to definition_id.
            String usage=str(item,"appearance_value","")+(item.has("imported")&&item.get("imported").getAsBoolean()?" · import "+str(item,"usage_mode","CHECK_ONLY"):"");
            entries.add(new LibrarySelectionScreen.SelectionItem(str(item,"definition_id",""),str(item,LanguageUtil.isEnglish()?"name_en":"name_fr",str(item,"definition_id","")),usage));}
        field_22787.method_1507(new AdminSelectionScreen(this,"Objet Structure Backpack",entries,id->{action.payload.addProperty("definition_id",id);method_25426();}));}
    private void chooseStep(){sync();List<LibrarySelectionScreen.SelectionItem>entries=new ArrayList<>();
        // Without an arena the list is empty; PLAY_CINEMATIC shows only steps whose type is
        // CINEMATIC.
        if(StructureEditMode.arena()!=null)for(ArenaQuestStep step:StructureEditMode.arena().questSteps){
            if("PLAY_CINEMATIC".equals(action.type)&&!"CINEMATIC".equalsIgnoreCase(step.type))continue;
            entries.add(new LibrarySelectionScreen.SelectionItem(step.getStepIdStr(),step.displayLabel(),step.type));}
        field_22787.method_1507(new AdminSelectionScreen(this,"Étape Structure",entries,id->{action.payload.addProperty("step_id",id);method_25426();}));}
    private void chooseDialogue(){sync();List<LibrarySelectionScreen.SelectionItem>entries=StructureEditMode.dialogues().stream().map(v->new LibrarySelectionScreen.SelectionItem(v.id,v.displayName(),v.displayDescription())).toList();
        field_22787.method_1507(new AdminSelectionScreen(this,"Dialogue Structure",entries,id->{action.payload.addProperty("dialogue_id",id);method_25426();}));}
    /**
     * SET_WO_VISIBILITY lists world object markers and every other type lists NPC markers.
     * ANIMATION writes the choice to npc_id and the other types to component_id. NPC markers are
     * identified by their data id and world objects by object_id, each falling back to the marker
     * id.
     */
    private void chooseComponent(){sync();String kind="SET_WO_VISIBILITY".equals(action.type)?"WORLD_OBJECT":"NPC";String key="ANIMATION".equals(action.type)?"npc_id":"component_id";List<LibrarySelectionScreen.SelectionItem>entries=new ArrayList<>();
        for(StructureEditMode.Marker marker:StructureEditMode.draftMarkers()){if(("NPC".equals(kind)&&marker.kind==StructureEditMode.Kind.NPC)||("WORLD_OBJECT".equals(kind)&&marker.kind==StructureEditMode.Kind.WORLD_OBJECT)){String id="NPC".equals(kind)?str(marker.data,"id",marker.id):str(marker.data,"object_id",marker.id);entries.add(new LibrarySelectionScreen.SelectionItem(id,str(marker.data,"display_name",id),kind));}}
        field_22787.method_1507(new AdminSelectionScreen(this,"Composant Structure",entries,id->{action.payload.addProperty(key,id);method_25426();}));}
    @Override public void method_25419(){field_22787.method_1507(parent);}
    /**
     * Returning false keeps the game running while this screen is open.
     */
    @Override public boolean method_25421(){return false;}
    /**
     * Draws the default background once, explicitly, before the panel, then draws the widgets
     * through the base render.
     */
    @Override public void method_25394(class_332 ctx,int mx,int my,float delta){super.method_25420(ctx,mx,my,delta);LeagueUI.panel(ctx,px,py,w,h,1f);
        ctx.method_25303(field_22793,"§d§lACTION STRUCTURE V2",px+20,py+15,-1);ctx.method_51433(field_22793,"§7Type",px+20,py+47,-1,false);ctx.method_51433(field_22793,"§7Déclenchement",px+20,py+75,-1,false);ctx.method_51433(field_22793,"§8Les mutations sont validées par le serveur et exécutées une seule fois.",px+20,py+h-52,-1,false);super.method_25394(ctx,mx,my,delta);} 
    /**
     * Left empty so that calls through this hook draw nothing; the background is drawn by the
     * explicit super call in render.
     */
    @Override public void method_25420(class_332 ctx,int mx,int my,float delta){}
    /**
     * integer returns the fallback when the key is missing or its value can't be read as an int.
     */
    private String str(String k,String fb){return str(action.payload,k,fb);} private int integer(String k,int fb){try{return action.payload.has(k)?action.payload.get(k).getAsInt():fb;}catch(Exception e){return fb;}}
    /**
     * A missing key, a JSON null or a value not readable as a string, such as an object, yields
     * the fallback.
     */
    private static String str(JsonObject o,String k,String fb){try{return o.has(k)&&!o.get(k).isJsonNull()?o.get(k).getAsString():fb;}catch(Exception e){return fb;}}
    /**
     * Returns the entry after c and wraps from the last entry to the first, e.g.
     * ON_DIALOGUE_COMPLETE gives ON_ENTER. An unknown or null c yields the first entry.
     */
    private static String cycle(String[]v,String c){for(int i=0;i<v.length;i++)if(v[i].equals(c))return v[(i+1)%v.length];return v[0];}
    /**
     * ON_ENTER and any unknown id are both labeled as node entry.
     */
    private static String triggerLabel(String id){return switch(id){case"AFTER_LINE"->"Après une ligne";case"ON_NODE_COMPLETE"->"Fin naturelle du nœud";case"ON_CHOICE"->"Après un choix";case"ON_DIALOGUE_COMPLETE"->"Fin naturelle du dialogue";default->"Entrée du nœud";};}
    /**
     * Numbers are stored as doubles, so 2 is stored as 2.0; non-numeric text stores the fallback,
     * e.g. amount abc becomes 1.0.
     */
    private static void number(JsonObject o,String k,String raw,double fb){try{o.addProperty(k,Double.parseDouble(raw));}catch(Exception e){o.addProperty(k,fb);}}
    /**
     * Types the raw text: true or false in any case becomes a boolean, 5 becomes the number 5.0,
     * and any other text stays a string.
     */
    private static void primitive(JsonObject o,String k,String raw){if("true".equalsIgnoreCase(raw)||"false".equalsIgnoreCase(raw))o.addProperty(k,Boolean.parseBoolean(raw));else try{o.addProperty(k,Double.parseDouble(raw));}catch(Exception e){o.addProperty(k,raw);}}
    // Deep-copies the action by serializing it through a throwaway single-node dialogue.
    private static JsonObject actionJson(DialogueData.NodeAction source){DialogueData.DialogueNode n=new DialogueData.DialogueNode();n.id="copy";n.actions.add(source);DialogueData d=new DialogueData();d.nodes.add(n);return d.toJsonObject().getAsJsonArray("nodes").get(0).getAsJsonObject().getAsJsonArray("actions").get(0).getAsJsonObject();}
}
