/*
 * Shows a searchable, scrollable three-column grid of Pokémon species and passes the chosen
 * species id to a callback before returning to the parent screen. Init loads the species from
 * PokeventCobblemonBridge, normalizes each id, labels it through DsBattleSpriteRepository, sorts
 * by label and sizes the panel to the window. rebuild copies the matching entries from all into
 * filtered on every search edit. Rendering and clicking both read filtered, firstRow (the scroll
 * offset in rows) and the same card geometry.
 */
package net.velneza.arena.gui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.velneza.pokevent.PokeventCobblemonBridge;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;

public final class StructurePokemonSpeciesPickerScreen extends class_437 {
    private static final int COLUMNS = 3;
    private final class_437 parent;
    private final Consumer<String> selected;
    /**
     * Stored normalized so that drawCard's equality check against the normalized entry ids can
     * match.
     */
    private final String current;
    private final List<Entry> all = new ArrayList<>();
    private final List<Entry> filtered = new ArrayList<>();
    private class_342 search;
    private int panelX, panelY, panelW, panelH, cardW, firstRow;
    private int visibleRows = 4;

    private record Entry(String id, String label) {}

    public StructurePokemonSpeciesPickerScreen(class_437 parent, String current, Consumer<String> selected) {
        super(class_2561.method_43470("Pokémon Structure"));
        this.parent = parent;
        this.current = normalize(current);
        this.selected = selected;
    }

    @Override protected void method_25426() {
        method_37067();
        // Clearing first keeps a repeated init from adding every species twice.
        all.clear();
        for (String raw : PokeventCobblemonBridge.getAvailableSpeciesList()) {
            String id = normalize(raw);
            // Ids that normalize to nothing are dropped. Duplicates that normalize to the same id
            // are kept.
            if (id.isBlank()) continue;
            all.add(new Entry(id, DsBattleSpriteRepository.speciesName(id)));
        }
        all.sort(Comparator.comparing(Entry::label, String.CASE_INSENSITIVE_ORDER));
        // The width is the window minus 24, clamped to 330..560, so a 427-wide window gives 403.
        // The height follows the same rule with 300..410.
        panelW = Math.min(560, Math.max(330, field_22789 - 24));
        panelH = Math.min(410, Math.max(300, field_22790 - 24));
        panelX = (field_22789 - panelW) / 2;
        panelY = (field_22790 - panelH) / 2;
        cardW = (panelW - 24) / COLUMNS;
        // Rows that fit below the 105 px of header and footer at 48 px each, clamped to 2..5. A
        // 300 px panel gives 195/48 = 4 rows, and a 410 px panel gives 6, which is clamped to 5.
        visibleRows = Math.max(2, Math.min(5, (panelH - 105) / 48));
        search = new class_342(field_22793, panelX + 12, panelY + 42, panelW - 24, 20, class_2561.method_43470("Search Pokémon"));
        search.method_47404(class_2561.method_43470(LanguageUtil.isEnglish() ? "Search by name or ID…" : "Rechercher par nom ou ID…"));
        // Any edit scrolls back to the first row before filtering, so new results are never shown
        // partway down.
        search.method_1863(value -> { firstRow = 0; rebuild(); });
        method_37063(search);
        rebuild();
    }

    private void rebuild() {
        String query = search == null ? "" : normalizeSearch(search.method_1882());
        filtered.clear();
        for (Entry entry : all) {
            // A blank query keeps every entry. Otherwise the query must be a substring of the id
            // or the label after both go through normalizeSearch, so typing "mr mime" finds the id
            // "mr_mime".
            if (!query.isBlank() && !normalizeSearch(entry.id).contains(query) && !normalizeSearch(entry.label).contains(query)) continue;
            filtered.add(entry);
        }
        // Pulls the scroll offset back in range when the filter shrinks the list.
        firstRow = Math.min(firstRow, maxFirstRow());
    }

    /**
     * Left empty so that only render's own dark overlay is drawn behind the panel.
     */
    @Override public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) { }

    @Override
    public void method_25394(class_332 c, int mx, int my, float delta) {
        c.method_25294(0,0,this.field_22789,this.field_22790,0xB0000000);
        c.method_25294(panelX,panelY,panelX+panelW,panelY+panelH,0xF0151A26);
        c.method_25294(panelX,panelY,panelX+panelW,panelY+2,0xFF5EC8FF);
        boolean en = LanguageUtil.isEnglish();
        c.method_25303(field_22793,en?"§b§lPOKÉMON CATALOGUE §7— Structure NPC":"§b§lBIBLIOTHÈQUE POKÉMON §7— PNJ Structure",panelX+12,panelY+14,0xFFFFFFFF);
        // The grid starts 72 px below the panel top, with cells cardW+4 wide and 48 tall.
        // method_25402 repeats these numbers for hit testing, so both must change together.
        int gridY=panelY+72;
        int start=firstRow*COLUMNS;
        for(int visible=0; visible<COLUMNS*visibleRows; visible++){
            int index=start+visible;
            if(index>=filtered.size()) break;
            Entry entry=filtered.get(index);
            // Column is visible % 3 and row is visible / 3. For example, visible 4 lands in column
            // 1, row 1.
            int x=panelX+8+(visible%COLUMNS)*(cardW+4);
            int y=gridY+(visible/COLUMNS)*48;
            drawCard(c,x,y,entry,mx,my);
        }
        // Shows the scroll position, not a page count. With 13 entries and 4 visible rows there
        // are 5 rows, maxFirstRow is 1, and the text reads "1/2" or "2/2". An empty list shows
        // "0/0".
        String footer=(en?"Click to select · Scroll to browse":"Cliquer pour sélectionner · Molette pour parcourir")+" · "+(filtered.isEmpty()?0:firstRow+1)+"/"+(filtered.isEmpty()?0:maxFirstRow()+1);
        c.method_25300(field_22793,footer,panelX+panelW/2,panelY+panelH-18,0xFF9AA7BC);
        super.method_25394(c,mx,my,delta);
    }

    private void drawCard(class_332 c,int x,int y,Entry entry,int mx,int my){
        boolean active=entry.id.equals(current);
        boolean hover=inside(mx,my,x,y,cardW,41);
        // The current species keeps its highlight even when hovered, because active is checked
        // before hover.
        c.method_25294(x,y,x+cardW,y+41,active?0xCC1F7899:hover?0xCC263F58:0xCC1B2332);
        c.method_25303(field_22793,"§b◆",x+7,y+7,0xFFFFFFFF);
        // The label is clipped to the card width minus the icon space, but never narrower than 30
        // px.
        c.method_25303(field_22793,field_22793.method_27523(entry.label,Math.max(30,cardW-32)),x+24,y+7,0xFFFFFFFF);
        c.method_25303(field_22793,field_22793.method_27523(entry.id,Math.max(30,cardW-14)),x+7,y+24,0xFF8290A8);
    }

    /**
     * Only button 0 picks a card. Cards are 41 tall within 48 px rows, so clicks in the 7 px gap
     * fall through to super.
     */
    @Override public boolean method_25402(double mx,double my,int button){
        if(button==0){
            int start=firstRow*COLUMNS;int gridY=panelY+72;
            for(int visible=0; visible<COLUMNS*visibleRows; visible++){
                int index=start+visible; if(index>=filtered.size()) break;
                int x=panelX+8+(visible%COLUMNS)*(cardW+4); int y=gridY+(visible/COLUMNS)*48;
                // The callback runs before the screen switches back to parent.
                if(inside(mx,my,x,y,cardW,41)){ selected.accept(filtered.get(index).id); field_22787.method_1507(parent); return true; }
            }
        }
        return super.method_25402(mx,my,button);
    }

    @Override public boolean method_25401(double mx,double my,double horizontal,double vertical){
        // Each wheel event moves exactly one row whatever its size. A negative vertical value,
        // wheel down, moves forward, and the offset stays within 0..maxFirstRow.
        if(vertical!=0){ firstRow=Math.max(0,Math.min(maxFirstRow(),firstRow+(vertical<0?1:-1))); return true; }
        return super.method_25401(mx,my,horizontal,vertical);
    }
    /**
     * Closing returns to the parent without calling the callback, which leaves the previous choice
     * unchanged.
     */
    @Override public void method_25419(){ if(field_22787!=null) field_22787.method_1507(parent); }
    @Override public boolean method_25421(){ return false; }

    /**
     * Ceiling division gives the total rows. For example, 7 entries make 3 rows, and with 4
     * visible the offset can only be 0.
     */
    private int maxFirstRow(){ int rows=(filtered.size()+COLUMNS-1)/COLUMNS; return Math.max(0,rows-visibleRows); }
    private static boolean inside(double mx,double my,int x,int y,int w,int h){ return mx>=x && mx<x+w && my>=y && my<y+h; }
    /**
     * Trims and lowercases, drops everything up to the first colon, then strips characters other
     * than a-z, 0-9, '_', '.' and '-'. For example, "mod:Pikachu " becomes "pikachu".
     */
    private static String normalize(String value){ String id=String.valueOf(value==null?"":value).trim().toLowerCase(Locale.ROOT); if(id.contains(":")) id=id.substring(id.indexOf(':')+1); return id.replaceAll("[^a-z0-9_.-]",""); }
    /**
     * Folds a few French accents after lowercasing, then removes everything that is not a-z or
     * 0-9, including underscores and spaces. Ids and labels therefore compare as bare letters and
     * digits.
     */
    private static String normalizeSearch(String value){ return String.valueOf(value==null?"":value).toLowerCase(Locale.ROOT).replace('é','e').replace('è','e').replace('ê','e').replace('à','a').replace('ç','c').replaceAll("[^a-z0-9]",""); }
}
