/*
 * Read-only browser for a quiz snapshot that shows one question at a time without scoring. The
 * round and question indices are the only state. The accessor methods re-read the JSON on each
 * call, and move() wraps across round boundaries in both directions. A WHO question shows the
 * Pokémon sprite and name. Any other type shows its options in a two-column grid, with the correct
 * ones highlighted.
 */
package net.velneza.pokequiz;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Set;

import net.velneza.arena.gui.ArenaModernButton;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

public final class PokeQuizPreviewScreen extends class_437 {

  private final class_437 parent;
  private final JsonObject snapshot;
  private int round;
  private int question;
  private int panelX;
  private int panelY;
  private int panelW;
  private int panelH;

  public PokeQuizPreviewScreen(class_437 parent,JsonObject snapshot){
    super(class_2561.method_43470("Aperçu PokéQuiz"));
    this.parent=parent;
    this.snapshot=snapshot;
  }

  private JsonArray rounds(){return PokeQuizStore.array(snapshot,"rounds");}

  /**
   * Indexes directly, so the snapshot needs at least one round, and each round needs at least one
   * question, for rendering to work.
   */
  private JsonObject round(){return rounds().get(round).getAsJsonObject();}

  private JsonArray questions(){return PokeQuizStore.array(round(),"questions");}

  private JsonObject q(){return questions().get(question).getAsJsonObject();}

  @Override
  protected void method_25426(){
    method_37067();
    panelW=PokeQuizUi.modalW(field_22789);
    panelH=PokeQuizUi.modalH(field_22790);
    panelX=PokeQuizUi.modalX(field_22789,panelW);
    panelY=PokeQuizUi.modalY(field_22790,panelH);
    int btnY=panelY+panelH-28;
    method_37063(new ArenaModernButton(panelX+16,btnY,92,20,class_2561.method_43470("◀ Précédent"),b->move(-1),1));
    method_37063(new ArenaModernButton(panelX+112,btnY,92,20,class_2561.method_43470("Suivant ▶"),b->move(1),0));
    method_37063(new ArenaModernButton(panelX+panelW-86,btnY,70,20,class_2561.method_43470("Fermer"),b->method_25419(),2));
  }

  /**
   * The round changes before question is reassigned, so questions() reads the new round. Example:
   * with 3 rounds, move(-1) at round 0, question 0 goes to the last question of round 2; move(1)
   * past the last question of round 2 goes back to round 0, question 0.
   */
  private void move(int delta){
    question+=delta;
    if(question<0){
      round=(round-1+rounds().size())%rounds().size();
      question=questions().size()-1;
    }else if(question>=questions().size()){
      round=(round+1)%rounds().size();
      question=0;
    }
  }

  @Override
  public void method_25394(class_332 ctx,int mx,int my,float delta){
    PokeQuizUi.background(ctx,field_22789,field_22790);
    JsonObject q=q();
    // Picks the *_en or *_fr keys for the title, the prompt, the Pokémon name and the option text.
    boolean en=net.velneza.util.LanguageUtil.isEnglish();
    PokeQuizUi.panel(ctx,panelX,panelY,panelW,panelH);
    PokeQuizUi.drawHeader(ctx,field_22793,"§b§lAPERÇU SANS SCORE","Manche "+(round+1)+" · Question "+(question+1),panelX,panelY,panelW,mx,my);
    int qy=panelY+38;
    PokeQuizUi.centered(ctx,field_22793,"§f§l"+PokeQuizStore.string(q,en?"title_en":"title_fr"),field_22789/2,qy,0xFFF8FAFC);
    int ty=PokeQuizUi.wrap(ctx,field_22793,PokeQuizStore.string(q,en?"prompt_en":"prompt_fr"),panelX+22,qy+18,panelW-44,0xFFF8FAFC,3);
    if("WHO".equals(PokeQuizStore.string(q,"type"))){
      JsonObject pokemon=PokeQuizStore.object(q,"pokemon");
      net.minecraft.class_2960 tex=PokeQuizTextureCache.get(PokeQuizStore.string(pokemon,"sprite_token"));
      // The sprite is drawn 80×80 and centered just under the prompt; it is skipped when the cache
      // returns no texture.
      if(tex!=null)ctx.method_25293(tex,field_22789/2-40,ty+4,80,80,0,0,80,80,80,80);
      PokeQuizUi.centered(ctx,field_22793,"§a§l"+PokeQuizStore.string(pokemon,en?"name_en":"name_fr"),field_22789/2,ty+88,0xFF10B981);
    }else{
      JsonArray options=PokeQuizStore.array(q,"options");
      JsonArray correct=PokeQuizStore.array(q,"correct_option_ids");
      Set<String> good=new HashSet<String>();
      correct.forEach(e->good.add(e.getAsString()));
      // The options start 10 below the wrapped prompt, but never above panelY+85.
      int oy=Math.max(ty+10,panelY+85);
      for(int i=0;i<options.size();i++){
        JsonObject o=options.get(i).getAsJsonObject();
        // Even indices go in the left column and odd ones in the right. Example: i=3 is column 1,
        // row 1, drawn 38 pixels below the first row. Each cell width takes 22 + 22 pixels of
        // margins and a 10-pixel gap out of the panel width.
        int col=i%2;
        int r=i/2;
        int cw=(panelW-54)/2;
        int ox=panelX+22+col*(cw+10);
        int py=oy+r*38;
        // An option whose id is in correct_option_ids gets a green fill and border, and its text
        // is prefixed with a check mark.
        net.velneza.client.phone.rendering.ModernRenderer.drawRoundedRectWithBorder(ctx,ox,py,cw,34,7,good.contains(PokeQuizStore.string(o,"id"))?0xA0228B45:0x50334155,good.contains(PokeQuizStore.string(o,"id"))?0xFF10B981:0x40FFFFFF,1);
        PokeQuizUi.wrap(ctx,field_22793,(good.contains(PokeQuizStore.string(o,"id"))?"✓ ":"")+PokeQuizStore.string(o,en?"text_en":"text_fr"),ox+10,py+8,cw-20,0xFFF8FAFC,2);
      }
    }
    super.method_25394(ctx,mx,my,delta);
  }

  @Override
  public void method_25420(class_332 ctx,int mouseX,int mouseY,float delta){
  }

  @Override
  public boolean method_25402(double mx,double my,int button){
    if(PokeQuizUi.isCloseClicked(mx,my,panelX,panelY,panelW)){method_25419();return true;}
    return super.method_25402(mx,my,button);
  }

  @Override
  public void method_25419(){
    // Closing returns to the parent screen rather than clearing the screen.
    if(field_22787!=null)field_22787.method_1507(parent);
  }
}
