/*
 * Admin form that edits five numeric reward caps. The current values come from a policy JSON
 * object, and each falls back to a built-in default when it is absent or not positive. Saving
 * builds a fresh JSON body from the text fields and sends it by PUT to /admin/policy. The screen
 * goes back to its parent only after that request completes; cancel and close return at once.
 */
package net.velneza.pokequiz;

import com.google.gson.JsonObject;

import java.util.List;

import net.velneza.arena.gui.ArenaModernButton;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;

public final class PokeQuizPolicyScreen extends class_437 {

  private final class_437 parent;
  private final JsonObject policy;
  private class_342 xp;
  private class_342 keys;
  private class_342 itemLines;
  private class_342 itemQty;
  private class_342 lwrc;
  private int panelX;
  private int panelY;
  private int panelW;
  private int panelH;

  public PokeQuizPolicyScreen(class_437 parent,JsonObject policy){
    super(class_2561.method_43470("Plafonds PokéQuiz"));
    this.parent=parent;
    // A null policy becomes an empty object, so every field shows its default.
    this.policy=policy==null?new JsonObject():policy;
  }

  @Override
  protected void method_25426(){
    method_37067();
    // Example: a window 854 wide gives 640, clamped to 480; a height of 300 gives 225, raised to
    // 260.
    panelW=Math.max(360,Math.min(480,(int)(field_22789*0.75f)));
    panelH=Math.max(260,Math.min(320,(int)(field_22790*0.75f)));

    panelX=(field_22789-panelW)/2;
    panelY=(field_22790-panelH)/2;
    int fx=panelX+24;
    int fw=panelW-48;
    int y=panelY+36;
    // The fields are stacked 24 pixels apart, starting 36 below the panel top; this has to stay
    // clear of the header and the audit note near the bottom.
    xp=field(fx,y,fw,"XP max / joueur",num("max_xp",10000L));
    y+=24;
    keys=field(fx,y,fw,"Clés max / catégorie",num("max_keys_per_category",10L));
    y+=24;
    itemLines=field(fx,y,fw,"Lignes objets max",num("max_item_lines",10L));
    y+=24;
    itemQty=field(fx,y,fw,"Quantité objet max",num("max_item_quantity",64L));
    y+=24;
    lwrc=field(fx,y,fw,"LWRC max / joueur",num("max_lwrc",1000L));
    int btnY=panelY+panelH-28;
    method_37063(new ArenaModernButton(fx,btnY,120,20,class_2561.method_43470("✓ Sauvegarder"),b->save(),0));
    method_37063(new ArenaModernButton(panelX+panelW-96,btnY,72,20,class_2561.method_43470("Annuler"),b->method_25419(),2));
  }

  private class_342 field(int x,int y,int w,String placeholder,long value){
    class_342 f=new class_342(field_22793,x,y,w,18,class_2561.method_43470(placeholder));
    f.method_47404(class_2561.method_43470(placeholder));
    f.method_1852(String.valueOf(value));
    // Limits input to 10 characters.
    f.method_1880(10);
    method_25429(f);
    return f;
  }

  /**
   * Stored values of zero or less are replaced by the default.
   */
  private long num(String k,long d){
    long n=PokeQuizStore.number(policy,k);
    return n>0?n:d;
  }

  /**
   * Blank or non-numeric text falls back to the default; unlike num, a typed zero or negative
   * number is sent as is.
   */
  private long value(class_342 f,long d){
    try{return Long.parseLong(f.method_1882().trim());}catch(Exception ignored){return d;}
  }

  private void save(){
    JsonObject body=new JsonObject();
    body.addProperty("max_xp",value(xp,10000));
    body.addProperty("max_keys_per_category",value(keys,10));
    body.addProperty("max_item_lines",value(itemLines,10));
    body.addProperty("max_item_quantity",value(itemQty,64));
    body.addProperty("max_lwrc",value(lwrc,1000));
    // Navigation is posted through execute rather than called on the future's own thread. If the
    // future completes exceptionally, thenAccept is skipped and the screen stays open.
    PokeQuizApi.put("/admin/policy",body).thenAccept(v->field_22787.execute(()->field_22787.method_1507(parent)));
  }

  @Override
  public void method_25394(class_332 ctx,int mx,int my,float delta){
    PokeQuizUi.background(ctx,field_22789,field_22790);
    PokeQuizUi.panel(ctx,panelX,panelY,panelW,panelH);
    PokeQuizUi.drawHeader(ctx,field_22793,"§b§lPLAFONDS ÉCONOMIQUES","Plafonds globaux applicables aux récompenses",panelX,panelY,panelW,mx,my);
    // The fields were added with method_25429, not method_37063, so they are drawn explicitly here
    // before the buttons.
    for(class_342 f:List.of(xp,keys,itemLines,itemQty,lwrc))f.method_25394(ctx,mx,my,delta);
    ctx.method_51433(field_22793,"§eToute modification est journalisée dans l'audit admin.",panelX+24,panelY+panelH-46,0xFFFBBF24,false);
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
    if(field_22787!=null)field_22787.method_1507(parent);
  }
}
