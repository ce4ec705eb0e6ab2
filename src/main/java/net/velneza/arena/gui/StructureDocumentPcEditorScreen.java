/*
 * Edits one document PC placed in a structure draft: its names, an ordered list of up to 32
 * document files, its lock (none, a fixed or monitor-supplied code, or a hack game), its failure
 * policy and the object's position. Edits go into a JsonObject copy and straight into the
 * WorldObjectData fields. Tab switches, cycle clicks, save and close all call sync to copy text
 * fields back before init rebuilds every widget. Saving validates the config and stages it with
 * StructureEditMode, while closing with changes asks for confirmation first.
 */
package net.velneza.arena.gui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.velneza.arena.StructureEditMode;
import net.velneza.client.gui.AdminSelectionScreen;
import net.velneza.client.gui.LeagueUI;
import net.velneza.client.gui.LibrarySelectionScreen;
import net.velneza.world.WorldObjectData;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public final class StructureDocumentPcEditorScreen extends class_437 {
 /**
  * TABS positions match the tab numbers tested in init and render (0 is Général, 5 is
  * Associations); the other arrays are the value sequences that cycle buttons step through.
  */
 private static final String[] TABS={"Général","Fichiers","Sécurité","Échec","Position","Associations"},LOCKS={"NONE","CODE","HACK"},SOURCES={"FIXED","MONITOR"},GAMES={"SIMON","TIMING","BINARY","MATH"},DIFFICULTIES={"EASY","MEDIUM","HARD"},FAILURES={"RETRY","FAIL_ATTEMPT","EVENT"};
 private final class_437 parent; private final WorldObjectData object; private final boolean isNew; private final JsonObject config; private final String configId, initial; private int revision,tab,selected=-1,filePage,x,y,w=590,h=350; private class_342 nameFr,nameEn,code,monitor,px,py,pz,yaw; private String error=""; private boolean saved;
 /**
  * A null value starts from defaults, and anything else is deep-copied, so the caller's object is
  * not edited. The revision falls back to 1. The signature is taken only after config is built, so
  * it is the baseline for the unsaved-change test on close.
  */
 public StructureDocumentPcEditorScreen(class_437 parent, WorldObjectData object, boolean isNew, JsonObject value){super(class_2561.method_43470("PC documentaire Onyx"));this.parent=parent;this.object=object;this.isNew=isNew;config=value==null?defaults(object):value.deepCopy();configId=str(config,"pc_id");revision=integer(config,"revision",1);initial=signature();}
 /**
  * The display name falls back to "PC documentaire" when the object has none; the default lock is
  * NONE with an empty document list.
  */
 private static JsonObject defaults(WorldObjectData o){JsonObject c=new JsonObject();c.addProperty("name_fr",o.displayName==null?"PC documentaire":o.displayName);c.addProperty("name_en","Document PC");c.addProperty("lock_mode","NONE");c.addProperty("code_source","FIXED");c.addProperty("fixed_code","1234");c.addProperty("hack_game","SIMON");c.addProperty("hack_difficulty","EASY");c.addProperty("failure_policy","RETRY");c.add("documents",new JsonArray());return c;}
 /**
  * Clears and recreates all widgets on each call. Each tab button syncs first, so typed text
  * survives the rebuild.
  */
 protected void method_25426(){method_37067();x=field_22789/2-w/2;y=field_22790/2-h/2;for(int i=0;i<TABS.length;i++){int n=i;method_37063(class_4185.method_46430(class_2561.method_43470(TABS[i]),b->{sync();tab=n;method_25426();}).method_46434(x+10+i*95,y+34,91,20).method_46431());}
 // Tab 5 adds no widgets; its content is drawn as text in render.
 if(tab==0){nameFr=field(x+140,y+76,410,str(config,"name_fr"));nameEn=field(x+140,y+104,410,str(config,"name_en"));}else if(tab==1)files();else if(tab==2)security();else if(tab==3)failure();else if(tab==4){px=field(x+140,y+76,120,Double.toString(object.x));py=field(x+270,y+76,120,Double.toString(object.y));pz=field(x+400,y+76,120,Double.toString(object.z));yaw=field(x+140,y+108,120,Float.toString(object.yaw));}
 method_37063(class_4185.method_46430(class_2561.method_43470("Annuler"),b->method_25419()).method_46434(x+16,y+h-30,90,20).method_46431());method_37063(class_4185.method_46430(class_2561.method_43470("Ajouter au brouillon"),b->save()).method_46434(x+w-166,y+h-30,150,20).method_46431());}
 /**
  * Shows eight files per page. For example, 17 documents give (17+7)/8 = 3 pages with starts at 0,
  * 8 and 16, and filePage is clamped in case documents were removed. The selected row gets a ▶
  * prefix.
  */
 private void files(){JsonArray docs=docs();int pages=Math.max(1,(docs.size()+7)/8);filePage=Math.max(0,Math.min(filePage,pages-1));int start=filePage*8,end=Math.min(start+8,docs.size());for(int i=start;i<end;i++){JsonObject doc=docs.get(i).getAsJsonObject();int rowY=y+72+(i-start)*28;int idx=i;boolean sel=i==selected;method_37063(class_4185.method_46430(class_2561.method_43470((sel?"▶ ":"")+str(doc,"file_key")+" · "+str(doc,"title_fr")),b->{selected=idx;method_25426();}).method_46434(x+20,rowY,390,22).method_46431());}
 // Nothing is added once 32 documents exist. The key number comes from the current count, so with
 // 3 documents the new file is note_4.txt. The new entry is selected, its page is shown, and its
 // editor opens at once.
 method_37063(class_4185.method_46430(class_2561.method_43470("+ Fichier"),b->{if(docs().size()>=32)return;JsonObject d=new JsonObject();d.addProperty("document_id",UUID.randomUUID().toString());d.addProperty("file_key","note_"+(docs().size()+1)+".txt");d.addProperty("title_fr","Nouvelle note");d.addProperty("title_en","New note");d.addProperty("body_fr","");d.addProperty("body_en","");d.addProperty("icon","minecraft:paper");docs().add(d);selected=docs().size()-1;filePage=selected/8;editSelected();}).method_46434(x+425,y+72,130,20).method_46431());
 method_37063(class_4185.method_46430(class_2561.method_43470("Modifier"),b->editSelected()).method_46434(x+425,y+100,130,20).method_46431());
 method_37063(class_4185.method_46430(class_2561.method_43470("Monter"),b->move(-1)).method_46434(x+425,y+128,62,20).method_46431());method_37063(class_4185.method_46430(class_2561.method_43470("Desc."),b->move(1)).method_46434(x+493,y+128,62,20).method_46431());
 // Removes the entry from the array and pulls the selection back. Removing index 4 of 5 selects 3;
 // removing the only entry leaves -1, and -1/8 is 0 in Java, so filePage stays 0.
 method_37063(class_4185.method_46430(class_2561.method_43470("Archiver"),b->{if(selected>=0&&selected<docs().size()){docs().remove(selected);selected=Math.min(selected,docs().size()-1);filePage=Math.max(0,selected/8);method_25426();}}).method_46434(x+425,y+156,130,20).method_46431());
 // The middle button is made inactive, so it only displays the page number, such as "2 / 3".
 method_37063(class_4185.method_46430(class_2561.method_43470("◀"),b->{filePage=Math.max(0,filePage-1);method_25426();}).method_46434(x+425,y+186,42,20).method_46431());class_4185 page=class_4185.method_46430(class_2561.method_43470((filePage+1)+" / "+pages),b->{}).method_46434(x+472,y+186,46,20).method_46431();page.field_22763=false;method_37063(page);method_37063(class_4185.method_46430(class_2561.method_43470("▶"),b->{filePage=Math.min(pages-1,filePage+1);method_25426();}).method_46434(x+523,y+186,32,20).method_46431());}
 /**
  * The index is captured so that the callback writes the edited document back into the same slot,
  * even if selected changes before it returns.
  */
 private void editSelected(){if(selected<0||selected>=docs().size())return;int index=selected;field_22787.method_1507(new StructurePcDocumentEditScreen(this,docs().get(index).getAsJsonObject(),updated->{docs().set(index,updated);method_25426();}));}
 /**
  * Swaps the selected document with its neighbour and moves the selection along, doing nothing at
  * either end of the list. filePage is not changed here.
  */
 private void move(int delta){if(selected<0||selected>=docs().size()||selected+delta<0||selected+delta>=docs().size())return;JsonElement value=docs().get(selected),other=docs().get(selected+delta);docs().set(selected+delta,value);docs().set(selected,other);selected+=delta;method_25426();}
 /**
  * The widgets depend on lock_mode. A CODE lock shows the source button and then either the fixed
  * code field or the monitor id with its chooser, a HACK lock shows game and difficulty buttons,
  * and NONE shows only the mode button.
  */
 private void security(){cycle(x+140,y+74,220,"Mode : ",LOCKS,"lock_mode");String lock=str(config,"lock_mode");if("CODE".equals(lock)){cycle(x+140,y+104,220,"Source : ",SOURCES,"code_source");if("FIXED".equals(str(config,"code_source")))code=field(x+140,y+134,100,str(config,"fixed_code"));else{monitor=field(x+140,y+134,280,str(config,"monitor_world_object_id"));method_37063(class_4185.method_46430(class_2561.method_43470("Choisir Moniteur"),b->chooseMonitor()).method_46434(x+430,y+134,125,20).method_46431());}}else if("HACK".equals(lock)){cycle(x+140,y+104,220,"Jeu : ",GAMES,"hack_game");cycle(x+140,y+134,220,"Difficulté : ",DIFFICULTIES,"hack_difficulty");}}
 /**
  * The button opens the event editor on the stored failure_action, or on an empty object if there
  * is none; the returned value replaces failure_action.
  */
 private void failure(){cycle(x+140,y+74,260,"En cas d'échec : ",FAILURES,"failure_policy");if("EVENT".equals(str(config,"failure_policy")))method_37063(class_4185.method_46430(class_2561.method_43470(config.has("failure_action")?"Modifier l'événement…":"Configurer l'événement…"),b->field_22787.method_1507(new StructureSecurityEventEditorScreen(this,config.has("failure_action")?config.getAsJsonObject("failure_action"):new JsonObject(),value->{config.add("failure_action",value);method_25426();}))).method_46434(x+140,y+108,260,20).method_46431());}
 /**
  * Only draft world-object markers whose type is arena_pc, in any case, are offered; the chosen
  * object_id is stored as monitor_world_object_id.
  */
 private void chooseMonitor(){List<LibrarySelectionScreen.SelectionItem> values=new ArrayList<>();for(StructureEditMode.Marker m:StructureEditMode.draftMarkers())if(m.kind==StructureEditMode.Kind.WORLD_OBJECT&&"arena_pc".equalsIgnoreCase(str(m.data,"type")))values.add(new LibrarySelectionScreen.SelectionItem(str(m.data,"object_id"),str(m.data,"display_name"),"Moniteur PC Code"));field_22787.method_1507(new AdminSelectionScreen(this,"Moniteur PC Code",values,id->{config.addProperty("monitor_world_object_id",id);method_25426();}));}
 /**
  * Syncs before changing the value, because the rebuild that follows recreates every field from
  * config.
  */
 private void cycle(int x,int y,int w,String prefix,String[] values,String key){method_37063(class_4185.method_46430(class_2561.method_43470(prefix+str(config,key)),b->{sync();config.addProperty(key,next(values,str(config,key)));method_25426();}).method_46434(x,y,w,20).method_46431());}
 /**
  * Each group is written only once its field exists. Text is trimmed, and a position that fails to
  * parse keeps the old value, so "abc" in X leaves object.x unchanged.
  */
 private void sync(){if(nameFr!=null){config.addProperty("name_fr",nameFr.method_1882().trim());config.addProperty("name_en",nameEn.method_1882().trim());}if(code!=null)config.addProperty("fixed_code",code.method_1882().trim());if(monitor!=null)config.addProperty("monitor_world_object_id",monitor.method_1882().trim());if(px!=null){object.x=decimal(px,object.x);object.y=decimal(py,object.y);object.z=decimal(pz,object.z);object.yaw=(float)decimal(yaw,object.yaw);}}
 /**
  * Checks run in order and stop at the first error. The four-digit rule for a fixed code applies
  * only when configId is blank and duplicate_from_pc_id is absent. The target id prefers objectId
  * and falls back to id. An object update is staged only for existing objects, and setting saved
  * stops close from prompting; the screen is then set to null rather than returning to the parent.
  */
 private void save(){sync();if(config.get("name_fr").getAsString().isBlank()&&config.get("name_en").getAsString().isBlank()){error="Au moins un nom FR ou EN est obligatoire";return;}if("CODE".equals(str(config,"lock_mode"))&&"FIXED".equals(str(config,"code_source"))&&configId.isBlank()&&!config.has("duplicate_from_pc_id")&&!str(config,"fixed_code").matches("\\d{4}")){error="Le code fixe doit contenir exactement quatre chiffres.";return;}if("CODE".equals(str(config,"lock_mode"))&&"MONITOR".equals(str(config,"code_source"))&&str(config,"monitor_world_object_id").isBlank()){error="Choisissez un Moniteur PC Code affilié.";return;}if("EVENT".equals(str(config,"failure_policy"))&&!config.has("failure_action")){error="Configurez l'événement d'échec.";return;}String target=object.objectId==null||object.objectId.isBlank()?object.id:object.objectId;config.addProperty("world_object_id",target);StructureEditMode.stageDocumentPc(config,configId,revision);if(!isNew)StructureEditMode.stageUpdate(object,false);StructureEditMode.ensureDocumentPcGraphNode(object,target);saved=true;field_22787.method_1507(null);}
 /**
  * docs replaces a missing or non-array documents value with an empty array, so callers can always
  * add to it. The field helper limits text to 500 characters.
  */
 private JsonArray docs(){if(!config.has("documents")||!config.get("documents").isJsonArray())config.add("documents",new JsonArray());return config.getAsJsonArray("documents");}private class_342 field(int x,int y,int w,String value){class_342 f=new class_342(field_22793,x,y,w,20,class_2561.method_43473());f.method_1880(500);f.method_1852(value);method_37063(f);return f;}
 /**
  * On tab 5 it shows the object's ids and the linked monitor id, wrapped at 500 pixels; any error
  * sits just above the bottom buttons.
  */
 public void method_25394(class_332 c,int mx,int my,float d){super.method_25420(c,mx,my,d);LeagueUI.panel(c,x,y,w,h,1);c.method_25303(field_22793,"§b§lPC DOCUMENTAIRE ONYX",x+18,y+14,-1);if(tab==0){c.method_51433(field_22793,"§7Nom FR",x+20,y+82,-1,false);c.method_51433(field_22793,"§7Nom EN",x+20,y+110,-1,false);}if(tab==4)c.method_51433(field_22793,"§7Position X / Y / Z et yaw",x+20,y+82,-1,false);if(tab==5)c.method_51440(field_22793,class_2561.method_43470("§7WO : §f"+object.objectId+"\n§7Structure : §f"+object.structureId+"\n§7Moniteur lié : §f"+str(config,"monitor_world_object_id")),x+30,y+78,500,-1);if(!error.isBlank())c.method_51433(field_22793,"§c"+error,x+20,y+h-50,-1,false);super.method_25394(c,mx,my,d);}
 // Empty: the render draws the background itself, first, so the base render draws none over the panel.
 @Override public void method_25420(class_332 c,int mx,int my,float d){}
 /**
  * next matches values in any case and wraps around, so HACK is followed by NONE, and an unknown
  * value yields the first entry. str returns "" for a key that is missing or null or whose value
  * is not a string-like primitive, and integer and decimal fall back to their default on any
  * exception.
  */
 private static String next(String[]v,String x){for(int i=0;i<v.length;i++)if(v[i].equalsIgnoreCase(x))return v[(i+1)%v.length];return v[0];}private static String str(JsonObject o,String k){try{return o.has(k)&&!o.get(k).isJsonNull()?o.get(k).getAsString():"";}catch(Exception e){return"";}}private static int integer(JsonObject o,String k,int d){try{return o.has(k)?o.get(k).getAsInt():d;}catch(Exception e){return d;}}private static double decimal(class_342 f,double d){try{return Double.parseDouble(f.method_1882());}catch(Exception e){return d;}}
 // Snapshot of config and position, used to detect unsaved changes on close
 private String signature(){return config.toString()+"|"+object.x+"|"+object.y+"|"+object.z+"|"+object.yaw;}private void discard(){if(isNew)StructureEditMode.cancelPendingPlacement();}
 /**
  * Closing syncs, then compares against the initial signature. If there are unsaved changes, the
  * confirm screen receives save and discard; otherwise discard drops a pending placement for a new
  * object and the parent screen is reopened. The game is not paused while open.
  */
 @Override public void method_25419(){sync();if(!saved&&!signature().equals(initial))field_22787.method_1507(new StructureUnsavedConfirmScreen(this,parent,this::save,this::discard));else{discard();field_22787.method_1507(parent);}}@Override public boolean method_25421(){return false;}
}
