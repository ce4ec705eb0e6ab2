/*
 * Prompts for the four-digit code that unlocks a structure's document PC and sends it with the
 * structure, attempt and PC ids to StructureSecurityApi. The reply is handled on the client
 * thread, where it either opens the PC's documents, shows a message, fails the attempt or clears
 * the field. The busy flag holds back a second request until the first reply arrives.
 */
package net.velneza.arena.gui;

import net.velneza.arena.ArenaManager;
import net.velneza.arena.StructureRuntimeEventClient;
import net.velneza.arena.StructureSecurityApi;
import net.velneza.client.gui.LeagueUI;
import net.velneza.client.gui.OnyxOsScreen;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;

public final class StructureDocumentPcCodeScreen extends class_437 {
 private final String structure, attempt, pcId;
 private class_342 code;
 private String error="";
 private boolean busy;
 public StructureDocumentPcCodeScreen(String structure,String attempt,String pcId){super(class_2561.method_43470("Onyx Document PC Code"));this.structure=structure;this.attempt=attempt;this.pcId=pcId;}
 /**
  * The field accepts at most four characters, and its filter allows only zero to four digits, so
  * letters are refused as they are typed rather than rejected on submit.
  */
 protected void method_25426(){method_37067();code=new class_342(field_22793,field_22789/2-70,field_22790/2-12,140,22, class_2561.method_43470("Code"));code.method_1880(4);code.method_1890(s->s.matches("\\d{0,4}"));method_37063(code);method_37063(new ArenaModernButton(field_22789/2-70,field_22790/2+20,65,20, class_2561.method_43470("Fermer"),b->method_25419(),2));method_37063(new ArenaModernButton(field_22789/2+5,field_22790/2+20,65,20, class_2561.method_43470("Valider"),b->submit(),0));}
 /**
  * Clicks do nothing while a request is pending or fewer than four digits are entered. The reply
  * is tested in a fixed order: an unlocked pc object first, then source_unavailable, then
  * attempt_failed. Only a reply that matches none of these counts as a wrong code, which clears
  * the field and passes the reply to StructureRuntimeEventClient.
  */
 private void submit(){ if(busy||code.method_1882().length()!=4)return; busy=true; StructureSecurityApi.code(structure, attempt, pcId, code.method_1882()).thenAccept(r->field_22787.execute(()-> {busy=false; if(r.has("pc")&&r.get("pc").isJsonObject()&&r.getAsJsonObject("pc").has("unlocked")&&r.getAsJsonObject("pc").get("unlocked").getAsBoolean()){field_22787.method_1507(OnyxOsScreen.forStructureDocuments(r.getAsJsonObject("pc"))); return;} if(r.has("source_unavailable")){error="Le Moniteur PC Code n'a pas encore fourni son code."; return;} if(r.has("attempt_failed")){ArenaManager.onExternalAttemptFailed("PC_SECURITY_FAILED");return;} error="Code incorrect — vous pouvez réessayer immédiatement."; code.method_1852(""); StructureRuntimeEventClient.dispatch(r);}));}
 /**
  * Draws the background itself before the panel, then shows the error trimmed to 220 pixels below
  * the buttons, and does not pause the game while open.
  */
 public void method_25394(class_332 c,int mx,int my,float d){super.method_25420(c,mx,my,d);LeagueUI.panel(c,field_22789/2-120,field_22790/2-80,240,160,1);c.method_25300(field_22793,"§b§lPC DOCUMENTAIRE",field_22789/2,field_22790/2-60,-1);c.method_25300(field_22793,"§7Code à quatre chiffres",field_22789/2,field_22790/2-38,-1);if(!error.isBlank())c.method_25300(field_22793,"§c"+field_22793.method_27523(error,220),field_22789/2,field_22790/2+52,-1);super.method_25394(c,mx,my,d);}@Override public boolean method_25421(){return false;}
 @Override public void method_25420(class_332 c,int mx,int my,float d){}
}
