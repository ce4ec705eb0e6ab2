/*
 * Keeps the phone's desktop layout (a dock list plus pages of app slots, where null marks an empty
 * slot) inside PhoneDataManager's state and syncs it with a backend through PhoneSocialClient.
 * Every public read or edit first runs ensure(), which repairs the stored layout, upgrades its
 * schema, registers the event listener once and starts a remote load when the validated player
 * changes. Each edit marks the layout dirty, saves it locally and schedules a debounced PUT.
 * Server replies and pushed events are merged by revision, and unsaved local edits win over remote
 * content. Methods and callbacks lock on the single instance because network replies arrive
 * asynchronously.
 */
package net.velneza.client.gui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import net.velneza.client.phone.PhoneDataManager;
import net.velneza.client.phone.PhoneState;
import net.velneza.client.phone.social.PhoneSocialClient;
import net.velneza.client.session.SessionManager;
import net.velneza.items.ItemBackendClient;
import net.velneza.util.HttpExecutor;
import net.minecraft.class_310;

public final class OnyxDesktopLayoutManager {
/**
 * Slots per page, page cap and dock cap; normalize, insertDock, insertDesktop and move all clamp
 * to these.
 */
public static final int PAGE_SIZE = 12, MAX_PAGES = 8, MAX_DOCK = 7;
/**
 * Whitelist of app ids, checked after canon() trims and upper-cases them; normalize turns other
 * ids into holes, and insert/move ignore them.
 */
private static final Set<String> APPS = Set.of("BROWSER","MAIL","LEAGUE","WIKI","POKELEAGUE","CHEEZY","CHEEZER","MAPS","ARENAS_STRUCTURES","SETTINGS");
/**
 * Used only when both the dock and the desktop pages are empty, so a user who empties the dock
 * alone keeps an empty dock.
 */
private static final List<String> DEFAULT_DOCK=List.of("BROWSER","MAIL","LEAGUE");
private static final List<String> DEFAULT_DESKTOP=List.of("WIKI","POKELEAGUE","CHEEZY","CHEEZER","MAPS","ARENAS_STRUCTURES","SETTINGS");
private static final OnyxDesktopLayoutManager INSTANCE=new OnyxDesktopLayoutManager();
/**
 * Each saveSoon() bumps this counter; a delayed task uploads only if its captured value is still
 * current.
 */
private final AtomicLong saveGeneration=new AtomicLong();
/**
 * Held in a field so the same reference is registered.
 */
private final Consumer<ItemBackendClient.SocialEvent> listener=this::onEvent;
/**
 * Ensures the listener is added at most once.
 */
private boolean attached;
/**
 * Stops ensure() from starting overlapping loads; both the success and error callbacks clear it.
 */
private boolean loading;
/**
 * Player id string of the last load; starting empty makes the first validated ensure() load.
 */
private String loadedSession="";
private OnyxDesktopLayoutManager(){}
public static OnyxDesktopLayoutManager get(){return INSTANCE;}

/**
 * Returns the live mutable layout, not a copy; dock() and page() hand out copies.
 */
public synchronized PhoneState.OnyxDesktopLayout layout(){ensure();return PhoneDataManager.getState().onyxDesktopLayout;}
public synchronized void ensure(){
    PhoneState state=PhoneDataManager.getState();
    if(state.onyxDesktopLayout==null)state.onyxDesktopLayout=new PhoneState.OnyxDesktopLayout();
    if(state.onyxDesktopLayout.dock==null)state.onyxDesktopLayout.dock=new ArrayList<>();
    if(state.onyxDesktopLayout.desktopPages==null)state.onyxDesktopLayout.desktopPages=new ArrayList<>();
    if(state.onyxDesktopLayout.dock.isEmpty()&&state.onyxDesktopLayout.desktopPages.isEmpty())defaults(state.onyxDesktopLayout);
    normalize(state.onyxDesktopLayout);
    // One-time upgrade: a layout below schema 3 gets WIKI appended if it is absent anywhere, and
    // is marked changed so the upgrade is uploaded.
    if(state.onyxDesktopLayout.schemaVersion<3){
        state.onyxDesktopLayout.schemaVersion=3;
        if(locate(state.onyxDesktopLayout,"WIKI")==null)appendDesktop(state.onyxDesktopLayout,"WIKI");
        changed(state.onyxDesktopLayout);
    }
    if(!attached){attached=true;PhoneSocialClient.get().addListener(listener);}
    // String.valueOf turns a null id into "null", so a missing player still compares as a string.
    String session=String.valueOf(SessionManager.getAuthenticatedPlayerUuid());
    // loadedSession is set before the request, so a failed load is not retried for the same
    // player.
    if(SessionManager.isValidated()&&!session.equals(loadedSession)&&!loading){loadedSession=session;loadRemote();}
}
public synchronized List<String> dock(){return Collections.unmodifiableList(new ArrayList<>(layout().dock));}

/**
 * Out-of-range pages give an empty list; returned pages may contain null holes.
 */
public synchronized List<String> page(int page){PhoneState.OnyxDesktopLayout value=layout();return page>=0&&page<value.desktopPages.size()?Collections.unmodifiableList(new ArrayList<>(value.desktopPages.get(page))):List.of();}
/**
 * Reports at least one page even when the list is empty.
 */
public synchronized int pageCount(){return Math.max(1,layout().desktopPages.size());}
public static Set<String> apps(){return APPS;}

/**
 * Slots are nulled rather than removed, so the other icons keep their positions; compact then
 * trims trailing holes. Removing B from [A,B,C] gives [A,null,C], but removing C gives [A,B]. The
 * dock is untouched.
 */
public synchronized void removeDesktop(String raw){String app=canon(raw);PhoneState.OnyxDesktopLayout value=layout();boolean changed=false;for(List<String>page:value.desktopPages)for(int i=0;i<page.size();i++)if(app.equals(page.get(i))){page.set(i,null);changed=true;}if(changed){compact(value);changed(value);}}
/**
 * The app is first removed from everywhere to avoid duplicates, and the index is clamped to
 * 0..size. When a full dock of 7 takes an insert, the last entry moves to the desktop through
 * appendDesktop.
 */
public synchronized void insertDock(String raw,int index){String app=canon(raw);if(!APPS.contains(app))return;PhoneState.OnyxDesktopLayout value=layout();remove(value,app);index=Math.max(0,Math.min(value.dock.size(),index));value.dock.add(index,app);while(value.dock.size()>MAX_DOCK){String overflow=value.dock.remove(value.dock.size()-1);appendDesktop(value,overflow);}compact(value);changed(value);}
/**
 * Trailing holes are stripped before the index is clamped, so an index past the last icon appends.
 * Overflow cascades: a 13th icon on page 0 moves to index 0 of page 1, and so on. On the last
 * allowed page the overflow icon is removed and dropped.
 */
public synchronized void insertDesktop(String raw,int page,int index){String app=canon(raw);if(!APPS.contains(app))return;PhoneState.OnyxDesktopLayout value=layout();remove(value,app);page=Math.max(0,Math.min(MAX_PAGES-1,page));while(value.desktopPages.size()<=page&&value.desktopPages.size()<MAX_PAGES)value.desktopPages.add(new ArrayList<>());List<String>p=value.desktopPages.get(page);while(!p.isEmpty()&&p.get(p.size()-1)==null)p.remove(p.size()-1);index=Math.max(0,Math.min(p.size(),index));p.add(index,app);for(int curPage=page;curPage<value.desktopPages.size()&&value.desktopPages.get(curPage).size()>PAGE_SIZE;curPage++){String overflow=value.desktopPages.get(curPage).remove(value.desktopPages.get(curPage).size()-1);if(curPage+1>=MAX_PAGES)break;while(value.desktopPages.size()<=curPage+1)value.desktopPages.add(new ArrayList<>());value.desktopPages.get(curPage+1).add(0,overflow);}compact(value);changed(value);}  
/**
 * Swap semantics: whatever sits in the target slot is displaced back to the moved app's old
 * location, or appended to the desktop if the app was not placed. Example: moving A from dock slot
 * 0 onto page 0 slot 2 that holds B leaves A there and B in dock slot 0. Dock entries are nulled
 * rather than removed so the source index stays valid until compact closes the gaps.
 */
public synchronized void move(String raw,boolean dock,int page,int slot){String app=canon(raw);if(!APPS.contains(app))return;PhoneState.OnyxDesktopLayout value=layout();Location source=locate(value,app);String displaced=dock?at(value.dock,slot):atPage(value,page,slot);if(app.equals(displaced))return;if(source!=null){value.dock.replaceAll(e->app.equals(e)?null:e);remove(value,app);}if(displaced!=null){value.dock.replaceAll(e->displaced.equals(e)?null:e);remove(value,displaced);}if(dock){slot=Math.max(0,Math.min(MAX_DOCK-1,slot));while(value.dock.size()<slot)value.dock.add(null);if(slot<value.dock.size())value.dock.set(slot,app);else if(value.dock.size()<MAX_DOCK)value.dock.add(app);}else setPage(value,Math.max(0,Math.min(MAX_PAGES-1,page)),Math.max(0,Math.min(PAGE_SIZE-1,slot)),app);if(displaced!=null)if(source!=null)put(value,source,displaced);else appendDesktop(value,displaced);compact(value);changed(value);}

/**
 * A dirty local layout is kept; its revision is raised to at least the server's so the next PUT's
 * expected_revision matches, and a save is rescheduled. Otherwise remote data replaces local only
 * when its revision is not older.
 */
private void loadRemote(){loading=true;PhoneSocialClient.get().get("/onyx/layout",json->{synchronized(this){loading=false;if(!json.isJsonObject())return;PhoneState.OnyxDesktopLayout local=PhoneDataManager.getState().onyxDesktopLayout;JsonObject object=json.getAsJsonObject();long remote=number(object,"revision");if(local.dirty){local.revision=Math.max(local.revision,remote);saveSoon();}else if(remote>=local.revision)apply(local,object);normalize(local);PhoneDataManager.saveAsync();}},error->{synchronized(this){loading=false;}});}
/**
 * Runs on the executor from class_310.method_1551(); events older than the local revision are
 * ignored. When there are unsaved edits, the payload still updates the revision and metadata, but
 * the snapshotted dock and pages are restored and re-uploaded.
 */
private void onEvent(ItemBackendClient.SocialEvent event){if(event==null||!"ONYX_DESKTOP_LAYOUT".equals(event.type)||event.payload==null)return;class_310.method_1551().execute(()->{synchronized(this){PhoneState.OnyxDesktopLayout local=PhoneDataManager.getState().onyxDesktopLayout;if(number(event.payload,"revision")<local.revision)return;boolean keep=local.dirty;List<String>d=new ArrayList<>(local.dock);List<List<String>>p=copy(local.desktopPages);apply(local,event.payload);if(keep){local.dock=d;local.desktopPages=p;local.dirty=true;saveSoon();}else normalize(local);PhoneDataManager.saveAsync();}});}
/**
 * Common tail of every edit: stamp, persist locally, then schedule the upload.
 */
private void changed(PhoneState.OnyxDesktopLayout value){value.dirty=true;value.updatedAtMs=System.currentTimeMillis();PhoneDataManager.saveAsync();saveSoon();}
// Debounced upload: only the most recent request within the delay actually saves.
private void saveSoon(){long generation=saveGeneration.incrementAndGet();CompletableFuture.delayedExecutor(350,TimeUnit.MILLISECONDS,HttpExecutor.INSTANCE).execute(()->class_310.method_1551().execute(()->{synchronized(this){if(generation==saveGeneration.get()&&layout().dirty)saveRemote();}}));}
/**
 * The body is captured as text before revision and nonce are added. If a reply finds the layout
 * changed since then, only the new revision is adopted, leaving it dirty for the upload that the
 * edit scheduled. A revision conflict triggers a reload, bypassing the loading flag. Without
 * validation nothing is sent and the layout stays dirty.
 */
private void saveRemote(){if(!SessionManager.isValidated())return;PhoneState.OnyxDesktopLayout local=layout();JsonObject body=encode(local);String sent=body.toString();body.addProperty("expected_revision",local.revision);body.addProperty("client_nonce",UUID.randomUUID().toString());PhoneSocialClient.get().put("/onyx/layout",body,json->{synchronized(this){if(!json.isJsonObject())return;JsonObject object=json.getAsJsonObject();if(number(object,"revision")>=local.revision){if(!sent.equals(encode(local).toString())){local.revision=number(object,"revision");PhoneDataManager.saveAsync();return;}apply(local,object);local.dirty=false;normalize(local);PhoneDataManager.saveAsync();}}},error->{synchronized(this){if("layout_revision_conflict".equals(error))loadRemote();}});}

private static void defaults(PhoneState.OnyxDesktopLayout value){value.dock=new ArrayList<>(DEFAULT_DOCK);value.desktopPages=new ArrayList<>();value.desktopPages.add(new ArrayList<>(DEFAULT_DESKTOP));}
/**
 * Dedupes across the dock and the desktop, checking the dock first, so an app in both stays in the
 * dock and its desktop slot becomes a hole. Null pages become empty, pages are cut to 12 slots,
 * unknown ids become holes, and compact runs last.
 */
private static void normalize(PhoneState.OnyxDesktopLayout value){Set<String> seen=new HashSet<>();value.dock.removeIf(entry->!APPS.contains(canon(entry))||!seen.add(canon(entry)));while(value.dock.size()>MAX_DOCK)value.dock.remove(value.dock.size()-1);for(int p=0;p<value.desktopPages.size();p++){List<String>page=value.desktopPages.get(p);if(page==null)value.desktopPages.set(p,new ArrayList<>());else{while(page.size()>PAGE_SIZE)page.remove(page.size()-1);for(int i=0;i<page.size();i++){String id=canon(page.get(i));if(APPS.contains(id)&&seen.add(id))page.set(i,id);else page.set(i,null);}}}if(value.desktopPages.isEmpty())value.desktopPages.add(new ArrayList<>());compact(value);}
/**
 * Copies server fields without validation and leaves repair to normalize. schemaVersion never
 * decreases, and missing numbers read as 0. A non-array page entry becomes an empty page.
 */
private static void apply(PhoneState.OnyxDesktopLayout value,JsonObject source){value.schemaVersion=(int)Math.max(Math.max(1,value.schemaVersion),number(source,"schema_version"));value.revision=number(source,"revision");value.updatedAtMs=number(source,"updated_at_ms");value.dock=new ArrayList<>();if(source.has("dock"))for(JsonElement e:source.getAsJsonArray("dock"))if(e.isJsonPrimitive())value.dock.add(canon(e.getAsString()));value.desktopPages=new ArrayList<>();if(source.has("desktop_pages"))for(JsonElement raw:source.getAsJsonArray("desktop_pages")){List<String>page=new ArrayList<>();if(raw.isJsonArray())for(JsonElement e:raw.getAsJsonArray())page.add(e.isJsonNull()?null:canon(e.getAsString()));value.desktopPages.add(page);}if(value.desktopPages.isEmpty())value.desktopPages.add(new ArrayList<>());}
/**
 * Always writes schema 3 and keeps holes as JSON null so slot positions survive the round trip;
 * the revision is added by the caller.
 */
private static JsonObject encode(PhoneState.OnyxDesktopLayout value){JsonObject o=new JsonObject();o.addProperty("schema_version",3);JsonArray dock=new JsonArray();value.dock.forEach(dock::add);o.add("dock",dock);JsonArray pages=new JsonArray();for(List<String>page:value.desktopPages){JsonArray a=new JsonArray();for(String id:page)if(id==null)a.add(JsonNull.INSTANCE);else a.add(id);pages.add(a);}o.add("desktop_pages",pages);return o;}
/**
 * First match wins, dock before pages.
 */
private static Location locate(PhoneState.OnyxDesktopLayout value,String app){int dockIndex=value.dock.indexOf(app);if(dockIndex>=0)return new Location(true,0,dockIndex);for(int p=0;p<value.desktopPages.size();p++){int slot=value.desktopPages.get(p).indexOf(app);if(slot>=0)return new Location(false,p,slot);}return null;}
/**
 * Dock entries are deleted, shifting later ones; desktop slots are nulled in place.
 */
private static void remove(PhoneState.OnyxDesktopLayout value,String app){value.dock.removeIf(app::equals);for(List<String>p:value.desktopPages)for(int i=0;i<p.size();i++)if(app.equals(p.get(i)))p.set(i,null);}
/**
 * The dock slot is clamped to the current size; if the dock is full, nothing is placed.
 */
private static void put(PhoneState.OnyxDesktopLayout value,Location loc,String app){if(loc.dock){int i=Math.min(loc.slot,value.dock.size());if(i<value.dock.size())value.dock.set(i,app);else if(value.dock.size()<MAX_DOCK)value.dock.add(app);}else setPage(value,loc.page,loc.slot,app);}
/**
 * Pads pages and slots with holes up to the caps; a target beyond the caps is a no-op.
 */
private static void setPage(PhoneState.OnyxDesktopLayout value,int page,int slot,String app){while(value.desktopPages.size()<=page&&value.desktopPages.size()<MAX_PAGES)value.desktopPages.add(new ArrayList<>());if(page>=value.desktopPages.size())return;List<String>row=value.desktopPages.get(page);while(row.size()<=slot&&row.size()<PAGE_SIZE)row.add(null);if(slot<row.size())row.set(slot,app);}
/**
 * Fills the first hole of the earliest page, else the first page with room, else a new page. If 8
 * full pages exist, the app is dropped.
 */
private static void appendDesktop(PhoneState.OnyxDesktopLayout value,String app){for(List<String>p:value.desktopPages){int hole=p.indexOf(null);if(hole>=0){p.set(hole,app);return;}if(p.size()<PAGE_SIZE){p.add(app);return;}}if(value.desktopPages.size()<MAX_PAGES)value.desktopPages.add(new ArrayList<>(List.of(app)));}
/**
 * Removes every dock null, trims trailing page holes and drops trailing empty pages, keeping at
 * least one page.
 */
private static void compact(PhoneState.OnyxDesktopLayout value){value.dock.removeIf(Objects::isNull);for(List<String>p:value.desktopPages)while(!p.isEmpty()&&p.get(p.size()-1)==null)p.remove(p.size()-1);while(value.desktopPages.size()>1&&value.desktopPages.get(value.desktopPages.size()-1).isEmpty())value.desktopPages.remove(value.desktopPages.size()-1);}
/**
 * canon maps null to "", which is never in APPS; number yields 0 for missing or non-numeric
 * fields; copy duplicates each page list.
 */
private static String at(List<String>list,int i){return i<0||i>=list.size()?null:list.get(i);}private static String atPage(PhoneState.OnyxDesktopLayout value,int p,int s){return p<0||p>=value.desktopPages.size()?null:at(value.desktopPages.get(p),s);}private static String canon(String text){return text==null?"":text.trim().toUpperCase(Locale.ROOT);}private static long number(JsonObject object,String key){try{return object.has(key)?object.get(key).getAsLong():0;}catch(Exception exception){return 0;}}private static List<List<String>> copy(List<List<String>> pages){List<List<String>>copy=new ArrayList<>();for(List<String>p:pages)copy.add(new ArrayList<>(p));return copy;}private record Location(boolean dock,int page,int slot){}
}
