/*
 * Edits the four pre-battle strings of an NPC trainer config: French and English text and French
 * and English button labels. The config is written only through commit, either from "Valider" or
 * from the unsaved-changes confirm screen. Drafts start from the config, or from defaults where it
 * is null or blank. On close, the captured drafts are compared against the snapshot taken at
 * construction to decide whether to ask before leaving.
 */
package net.velneza.arena.gui;

import net.velneza.arena.NpcBattleEngine;
import net.velneza.client.gui.LeagueUI;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

final class StructurePreBattleDialogueEditorScreen extends class_437 {
    private final class_437 parent;
    private final NpcBattleEngine.NpcTrainerConfig config;
    private final String initial;
    private String draftFr;
    private String draftEn;
    private String draftActionFr;
    private String draftActionEn;
    private class_342 fr, en, actionFr, actionEn;
    private int x, y;

    StructurePreBattleDialogueEditorScreen(class_437 parent, NpcBattleEngine.NpcTrainerConfig config){
        super(class_2561.method_43470("Dialogue avant combat"));
        this.parent=parent; this.config=config;
        // Defaults go into the snapshot too, so a config with blank text that is closed untouched
        // counts as unchanged and is not written.
        draftFr=safe(config.preBattleTextFr,"Bonjour ! Prêt pour le combat ?");
        draftEn=safe(config.preBattleTextEn,"Hello! Ready for battle?");
        draftActionFr=safe(config.preBattleActionFr,"Au combat !");
        draftActionEn=safe(config.preBattleActionEn,"Battle!");
        // The NUL separator keeps field boundaries distinct, so "ab"+"c" and "a"+"bc" give
        // different snapshots.
        initial=String.join("\0",draftFr,draftEn,draftActionFr,draftActionEn);
    }

    @Override protected void method_25426(){
        // Centres the 440x245 panel drawn in render.
        method_37067(); x=field_22789/2-220; y=field_22790/2-125;
        // Dialogue texts allow 1000 characters and button labels 48.
        fr=field(y+50,draftFr,1000); en=field(y+82,draftEn,1000); actionFr=field(y+126,draftActionFr,48); actionEn=field(y+158,draftActionEn,48);
        // Cancel goes through method_25419, so it gets the same unsaved-changes check as Escape.
        method_37063(class_4185.method_46430(class_2561.method_43470("Annuler"),b->method_25419()).method_46434(x+20,y+205,100,20).method_46431());
        // Validate commits and leaves straight away, with no confirmation.
        method_37063(class_4185.method_46430(class_2561.method_43470("Valider"),b->{capture(); commit(); field_22787.method_1507(parent);}).method_46434(x+320,y+205,100,20).method_46431());
    }
    private class_342 field(int yy,String value,int max){ class_342 field=new class_342(field_22793,x+150,yy,270,20,class_2561.method_43473()); field.method_1880(max); field.method_1852(value); method_37063(field); return field; }
    /**
     * Does nothing before init has created the fields. A cleared field falls back to its default
     * rather than to an empty string.
     */
    private void capture(){ if(fr==null) return; draftFr=value(fr,"Bonjour ! Prêt pour le combat ?"); draftEn=value(en,"Hello! Ready for battle?"); draftActionFr=value(actionFr,"Au combat !"); draftActionEn=value(actionEn,"Battle!"); }
    private void commit(){ config.preBattleTextFr=draftFr; config.preBattleTextEn=draftEn; config.preBattleActionFr=draftActionFr; config.preBattleActionEn=draftActionEn; }
    private String signature(){ return String.join("\0",draftFr,draftEn,draftActionFr,draftActionEn); }
    private static String safe(String value,String fallback){ return value!=null&&!value.isBlank()?value:fallback; }
    private static String value(class_342 field,String fallback){ String value=field.method_1882().trim(); return value.isBlank()?fallback:value; }
    @Override public void method_25419(){
        capture();
        // The confirm screen receives both this screen and parent. Its action commits and then
        // returns to parent.
        if(!signature().equals(initial)) field_22787.method_1507(new StructureUnsavedConfirmScreen(this,parent,()->{commit(); field_22787.method_1507(parent);}));
        else field_22787.method_1507(parent);
    }
    @Override public void method_25394(class_332 c,int mx,int my,float delta){
        // Draws the background and the panel first, then the labels, so super.method_25394 can
        // draw the widgets on top.
        super.method_25420(c,mx,my,delta); LeagueUI.panel(c,x,y,440,245,1f);
        c.method_25303(field_22793,"§b§lDIALOGUE AVANT COMBAT",x+20,y+16,-1);
        c.method_51433(field_22793,"§7Texte FR",x+20,y+56,-1,false); c.method_51433(field_22793,"§7Texte EN",x+20,y+88,-1,false);
        c.method_51433(field_22793,"§7Bouton FR",x+20,y+132,-1,false); c.method_51433(field_22793,"§7Bouton EN",x+20,y+164,-1,false);
        c.method_51433(field_22793,"§8Échap annule le combat ; seul le bouton lance l'affrontement.",x+20,y+190,-1,false);
        super.method_25394(c,mx,my,delta);
    }
    @Override public void method_25420(class_332 c,int mx,int my,float delta){}
    @Override public boolean method_25421(){ return false; }
}
