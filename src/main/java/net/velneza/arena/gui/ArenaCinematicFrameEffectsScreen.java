/*
 * A dialog that edits the effect settings of one cinematic frame: the image asset, fade times,
 * opacity range, mask, background music and French and English subtitles. The asset reference, the
 * mask and the music-stop flag are held in screen fields and changed by buttons. The numeric
 * values and subtitles live in text fields seeded from the frame. Nothing reaches the frame until
 * Apply, which checks the asset, clamps each number to its range, writes everything back and
 * returns to the parent screen. Cancel returns without writing.
 */
package net.velneza.arena.gui;

import net.velneza.arena.LocalStructureAsset;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;

public final class ArenaCinematicFrameEffectsScreen extends class_437 {
    private final class_437 parent; private final ArenaCinematicEditorScreen.CinematicFrame frame;
    private String assetRef, maskEffect; private boolean stopMusicAtEnd; private class_342 fadeIn, fadeOut, alphaStart, alphaEnd, maskDuration, musicVolume, musicFade, subtitleFr, subtitleEn; private int px, py;
    /**
     * The toggles are copied into screen fields here, so cancelling leaves the frame as it was; a
     * null mask starts as "NONE".
     */
    public ArenaCinematicFrameEffectsScreen(class_437 parent, ArenaCinematicEditorScreen.CinematicFrame frame) { super(class_2561.method_43470("Cinematic Frame Effects")); this.parent = parent; this.frame = frame; assetRef = frame.imagePath == null ? "" : frame.imagePath; maskEffect = frame.maskEffect == null ? "NONE" : frame.maskEffect.toUpperCase(); stopMusicAtEnd = frame.stopMusicAtEnd; }
    /**
     * The panel is 500 by 300, centred; inputs start 175 px in from its left edge and labels are
     * drawn at 20 px in render. The numeric fields are reseeded from the frame whenever this runs,
     * while the asset and the toggles keep their screen values.
     */
    @Override protected void method_25426() { method_37067(); px = (field_22789 - 500) / 2; py = (field_22790 - 300) / 2; boolean en = LanguageUtil.isEnglish(); int fx = px+175, fw=300; fadeIn = field(fx, py+72, 80, frame.fadeInSeconds); fadeOut = field(fx+95, py+72, 80, frame.fadeOutSeconds); alphaStart = field(fx, py+104, 80, frame.alphaStart); alphaEnd = field(fx+95, py+104, 80, frame.alphaEnd); maskDuration = field(fx+190, py+104, 80, frame.maskDurationSeconds); musicVolume = field(fx, py+168, 80, frame.bgMusicVolume); musicFade = field(fx+95, py+168, 80, frame.bgMusicFadeOutSeconds);
        // Subtitle fields accept up to 256 characters; a null subtitle starts empty.
        subtitleFr = new class_342(field_22793, fx, py+201, fw, 18, class_2561.method_43470("FR")); subtitleFr.method_1880(256); subtitleFr.method_1852(frame.subtitleFr == null ? "" : frame.subtitleFr); method_37063(subtitleFr);
        subtitleEn = new class_342(field_22793, fx, py+233, fw, 18, class_2561.method_43470("EN")); subtitleEn.method_1880(256); subtitleEn.method_1852(frame.subtitleEn == null ? "" : frame.subtitleEn); method_37063(subtitleEn);
        // The picker gets this screen as its parent and a callback that only replaces assetRef;
        // the choice is checked later, in apply.
        method_37063(new ArenaModernButton(fx, py+38, 205, 20, class_2561.method_43470(en ? "Choose packaged image" : "Choisir une image locale"), b -> field_22787.method_1507(new StructureLocalAssetPickerScreen(this, "textures/cinematic", ref -> assetRef = ref)), 0));
        method_37063(new ArenaModernButton(fx+215, py+38, 85, 20, class_2561.method_43470(en ? "Clear" : "Effacer"), b -> assetRef = "", 2));
        // Switches between NONE and EYES_OPEN and relabels the button in place; any other stored
        // mask value becomes EYES_OPEN on the first click.
        method_37063(new ArenaModernButton(fx+190, py+72, 110, 20, class_2561.method_43470(maskLabel(en)), b -> { maskEffect = "EYES_OPEN".equals(maskEffect) ? "NONE" : "EYES_OPEN"; b.method_25355(class_2561.method_43470(maskLabel(en))); }, 2));
        method_37063(new ArenaModernButton(fx+190, py+168, 110, 20, class_2561.method_43470(stopLabel(en)), b -> { stopMusicAtEnd = !stopMusicAtEnd; b.method_25355(class_2561.method_43470(stopLabel(en))); }, 2));
        method_37063(new ArenaModernButton(px+145, py+270, 95, 20, class_2561.method_43470(en ? "Cancel" : "Annuler"), b -> method_25419(), 2)); method_37063(new ArenaModernButton(px+260, py+270, 95, 20, class_2561.method_43470(en ? "Apply" : "Appliquer"), b -> apply(), 0)); }
    /**
     * Numeric fields hold up to 12 characters and start with Float.toString of the current value,
     * e.g. "1.5".
     */
    private class_342 field(int x,int y,int width,float value){ class_342 textField=new class_342(field_22793,x,y,width,18,class_2561.method_43473()); textField.method_1880(12); textField.method_1852(Float.toString(value)); method_37063(textField); return textField; }
    private String maskLabel(boolean en){return (en?"Mask: ":"Masque : ")+("EYES_OPEN".equals(maskEffect)?(en?"Eyes":"Yeux"):(en?"None":"Aucun"));} private String stopLabel(boolean en){return stopMusicAtEnd?(en?"Stop at end":"Stop à la fin"):(en?"Keep music":"Garder musique");}
    /**
     * Unparsable text keeps the fallback, which is the frame's current value. Parsed values are
     * clamped, so "3" for an opacity becomes 1 and "-2" for a fade becomes 0.
     */
    private float number(class_342 field,float fallback,float min,float max){try{return Math.max(min,Math.min(max,Float.parseFloat(field.method_1882().trim())));}catch(Exception ignored){return fallback;}}
    /**
     * A non-blank asset that fails the safety check stops the whole apply with nothing written and
     * the screen left open. Otherwise fades and music fade are kept within 0..120 s, opacities and
     * volume within 0..1, and the mask duration within 0.05..120 s.
     */
    private void apply(){if(!assetRef.isBlank()&&!LocalStructureAsset.isSafe(assetRef))return;frame.imagePath=assetRef;frame.fadeInSeconds=number(fadeIn,frame.fadeInSeconds,0F,120F);frame.fadeOutSeconds=number(fadeOut,frame.fadeOutSeconds,0F,120F);frame.alphaStart=number(alphaStart,frame.alphaStart,0F,1F);frame.alphaEnd=number(alphaEnd,frame.alphaEnd,0F,1F);frame.maskDurationSeconds=number(maskDuration,frame.maskDurationSeconds,.05F,120F);frame.maskEffect=maskEffect;frame.bgMusicVolume=number(musicVolume,frame.bgMusicVolume,0F,1F);frame.bgMusicFadeOutSeconds=number(musicFade,frame.bgMusicFadeOutSeconds,0F,120F);frame.stopMusicAtEnd=stopMusicAtEnd;frame.subtitleFr=subtitleFr.method_1882().trim();frame.subtitleEn=subtitleEn.method_1882().trim();method_25419();}
    /**
     * Draws the rounded panel and its labels first and then calls super, so the widgets appear
     * above them; an asset name wider than 460 px is trimmed, and a blank one shows a dash.
     * Closing returns to the parent screen, so it is used by both Cancel and Apply.
     */
    @Override public void method_25394(class_332 ctx,int mx,int my,float pt){ModernRenderer.drawRoundedRectWithBorder(ctx,px,py,500,300,12,0xF00B111C,0x604D84B8,1); boolean en=LanguageUtil.isEnglish(); ctx.method_25300(field_22793,en?"ADVANCED CINEMATIC EFFECTS":"EFFETS CINÉMATIQUES AVANCÉS",field_22789/2,py+14,0xFFFFD45A); ctx.method_51433(field_22793,(en?"Asset: ":"Ressource : ")+field_22793.method_27523(assetRef.isBlank()?"—":assetRef,460),px+20,py+24,0xFFAAAAAA,false); ctx.method_51433(field_22793,en?"Fade in / out (s)":"Fondu entrée / sortie (s)",px+20,py+77,0xFFFFFFFF,false); ctx.method_51433(field_22793,en?"Alpha start / end / mask duration":"Opacité début / fin / durée masque",px+20,py+109,0xFFFFFFFF,false); ctx.method_51433(field_22793,en?"Music volume / fade out":"Volume musique / fondu sortie",px+20,py+173,0xFFFFFFFF,false); ctx.method_51433(field_22793,en?"French subtitle":"Sous-titre français",px+20,py+206,0xFFFFFFFF,false); ctx.method_51433(field_22793,en?"English subtitle":"Sous-titre anglais",px+20,py+238,0xFFFFFFFF,false); super.method_25394(ctx,mx,my,pt);}    @Override public void method_25419(){if(field_22787!=null)field_22787.method_1507(parent);}
    /**
     * Left empty so that nothing extra is drawn behind the panel that render paints.
     */
    @Override public void method_25420(class_332 c,int a,int b,float d){}
    public boolean method_25421(){return false;}
}
