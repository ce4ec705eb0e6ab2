/*
 * Runs a social-feed phone app on the client. Each frame, render() first takes a pending camera
 * draft, starts the bootstrap request once, and opens any queued shared link. It then draws the
 * header, the current section's scrolled content, the bottom nav and any overlays, and hands the
 * click to the single topmost overlay chosen by topModal(). Data comes back as Gson objects
 * through PhoneSocialClient and CheezyApi callbacks, which replace fields such as posts, profile,
 * thread and stories, while realtime events are merged into one delayed reload. Two static fields
 * carry a shared link and a camera draft across instances, and dispose() must run to unregister
 * the realtime listener and stop playback.
 */
package net.velneza.client.phone.apps;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import net.velneza.cheezy.CheezyApi;
import net.velneza.cheezy.CheezyProject;
import net.velneza.cheezy.CheezyTransportEngine;
import net.velneza.client.phone.gui.ModernLeaguePhoneScreen;
import net.velneza.client.phone.gui.PhoneCameraScreen;
import net.velneza.client.phone.gui.PhoneMediaPreviewScreen;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.client.phone.rendering.PhoneTheme;
import net.velneza.client.phone.social.PhoneSocialClient;
import net.velneza.client.phone.util.PhoneTextureManager;
import net.velneza.items.ItemBackendClient;
import net.velneza.social.SocialPlayerSkinResolver;
import net.velneza.util.DisplayTimeZone;
import net.velneza.util.HttpExecutor;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_1068;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_437;
import net.minecraft.class_5481;
import net.minecraft.class_8685;

/**
 * Keeps all view state in plain mutable fields shared by render, the input handlers and request
 * callbacks. Only the static pendingSharedTarget is volatile, and only PENDING_CAPTURE is atomic.
 */
public final class XApp {
    /**
     * Deep-link key such as "x:post:<id>" or "x:story:<id>". consumePendingSharedTarget nulls it
     * once it acts, so each link opens at most once.
     */
    private static volatile String pendingSharedTarget;
    /**
     * Only stores the key; nothing opens until bootstrap has set loaded and the next render calls
     * consumePendingSharedTarget.
     */
    public static void prepareSharedTarget(String key){pendingSharedTarget=key;}
    /**
     * Clears both static handoffs, the shared link and the camera draft, so neither is replayed
     * into a later instance.
     */
    public static void resetPendingState(){pendingSharedTarget=null;PENDING_CAPTURE.set(null);}
    /**
     * THREAD is reached only through openThread and has no nav button of its own; renderBottomNav
     * highlights HOME while a thread is open.
     */
    private enum Section{HOME,DISCOVER,ALERTS,PROFILE,SAVED,THREAD}
    /**
     * NONE means no editor is open. A search also uses POST, marked by a composerContext built
     * with tagged("SEARCH").
     */
    private enum Composer{NONE,POST,REPLY,QUOTE,STORY,BIO}
    /**
     * name() of each constant is sent as the tab argument of loadXProfilePosts, and the
     * declaration order must match the label arrays in renderProfile.
     */
    private enum ProfileTab{POSTS,REPLIES,MEDIA,LIKES}
    /**
     * Names the overlay that may receive this frame's click. topModal checks them in the order
     * RELEASE, SHARE, REPOST, CONTEXT, STORY, COMPOSER.
     */
    private enum ModalLayer{NONE,COMPOSER,STORY,CONTEXT,REPOST,SHARE,RELEASE}

    private Section section=Section.HOME; private Composer composer=Composer.NONE; private ProfileTab profileTab=ProfileTab.POSTS;
    /**
     * feedMode is passed to loadXFeed as "FOR_YOU" or "FOLLOWING". When me is loaded, loadProfile
     * replaces profileWho "me" with the player's uuid. input is the composer's text buffer and
     * search is the last Discover query.
     */
    private String feedMode="FOR_YOU"; private String profileWho="me"; private String input="",search="";
    /**
     * The selected release and file are attached at publish time. mediaBusy stays true from upload
     * start until a failure or closeComposer, and blocks submitComposer meanwhile.
     */
    private String selectedReleaseId="",selectedReleaseTitle=""; private File selectedMedia; private boolean mediaBusy;
    /**
     * playingReleaseId flips that post's music button to a stop glyph. playingVideoId is the
     * media_id whose preview animates.
     */
    private String playingReleaseId="",playingVideoId="";
    /**
     * renderVideo measures elapsed time from playingVideoStartedAt; toggleVideo stores the
     * duration, clamped to at least 1 ms.
     */
    private long playingVideoStartedAt;private int playingVideoDurationMs;
    /**
     * cycleVisibility rotates storyVisibility through PUBLIC, FOLLOWERS and CONTACTS. error holds
     * a server code: two codes replace the whole screen and every other code is shown through
     * translated(). The toast hides once the clock passes toastUntil.
     */
    private String storyVisibility="PUBLIC",storyColor="#172033"; private String error="",toast=""; private long toastUntil;
    /**
     * discover, notifications and thread start as empty objects so the lenient getters read
     * defaults before any load. composerContext is the post being replied to, quoted or reposted,
     * or the search marker. shareObject and shareType are sent by renderShare. A non-null
     * contextPost or activeStory opens its overlay.
     */
    private JsonObject me,profile,discover=new JsonObject(),notifications=new JsonObject(),thread=new JsonObject(),composerContext,shareObject,contextPost,activeStory; private String shareType="POST";
    /**
     * posts is the single list that HOME, PROFILE and SAVED all fill, so entering any of these
     * sections replaces what the others loaded.
     */
    private JsonArray posts=new JsonArray(),stories=new JsonArray();
    /**
     * The picker's open state together with a non-null shareObject is what makes SHARE the active
     * overlay.
     */
    private final PhoneShareContactPicker shareContacts=new PhoneShareContactPicker();
    /**
     * releases is filled by openReleasePicker. confirmDelete reveals the second, confirming delete
     * button in the context menu.
     */
    private JsonArray releases=new JsonArray(); private boolean loaded,loading,loadingMore,releasePicker,repostPicker,confirmDelete;
    /**
     * Set only by dispose(). The realtime listener and the delayed refresh check it so no reload
     * starts after teardown.
     */
    private boolean disposed;
    /**
     * A null nextCursor stops paging. scroll eases toward targetScroll each frame, and
     * renderPostList uses the renderClip bounds to skip cards that are off screen.
     */
    private Long nextCursor; private float scroll,targetScroll; private int contentHeight,viewportHeight,renderClipTop,renderClipBottom;
    /**
     * revision keeps the largest server revision seen by bootstrap and receiveFeed.
     * realtimeRefreshScheduled allows one pending timer, and the two pending flags record which
     * reloads that timer must run.
     */
    private long revision; private boolean realtimeRefreshScheduled,pendingStoryRefresh,pendingViewRefresh;
    /**
     * The third constructor argument true makes this map access-ordered, so removeEldestEntry
     * drops the least recently used skin once a put makes the size 65. Keys are a dashless
     * lower-case uuid or a lower-case name.
     */
    private final Map<String,class_8685> skinCache=new LinkedHashMap<>(32,0.75f,true){
        @Override protected boolean removeEldestEntry(Map.Entry<String,class_8685> eldest){return size()>64;}
    };
    /**
     * Earliest time each key may try skin resolution again, with the same least-recently-used
     * bound of 64 entries.
     */
    private final Map<String,Long> missingSkinRetryAt=new LinkedHashMap<>(32,0.75f,true){
        @Override protected boolean removeEldestEntry(Map.Entry<String,Long> eldest){return size()>64;}
    };
    /**
     * The starting value -1 makes the first drawHead that sees a different resolver generation
     * clear both maps.
     */
    private long skinCacheGeneration=-1L;
    /**
     * Registered in the constructor and removed in dispose(). The work is queued through
     * client.execute, and disposed is checked again inside the task because dispose() can run
     * between the event and the queued task.
     */
    private final Consumer<ItemBackendClient.SocialEvent> realtime = event -> {
        if(disposed||event==null||event.type==null)return;
        class_310 client=class_310.method_1551(); if(client==null)return;
        client.execute(()->{
            if(disposed)return;
            switch(event.type){
                // A new post triggers a refetch of the current view; nothing is inserted locally.
                case "SOCIAL_X_POST_CREATED","SOCIAL_X_POST" -> scheduleRealtimeRefresh(false);
                // The post is removed from posts at once so it disappears before the refetch
                // lands. thread is not touched here.
                case "SOCIAL_X_POST_DELETED" -> { removePostLocally(str(event.payload,"post_id")); scheduleRealtimeRefresh(false); }
                // Like counts are patched in place, with no request.
                case "SOCIAL_X_REACTION_UPDATED" -> patchReaction(event.payload);
                // Story changes reload only the story rail (storiesOnly true).
                case "SOCIAL_X_STORY_CREATED","SOCIAL_X_STORY_DELETED","SOCIAL_X_STORIES_EXPIRED" -> scheduleRealtimeRefresh(true);
                case "SOCIAL_X_NOTIFICATION" -> {
                    // In ALERTS the refetch runs loadNotifications(true), which also marks items
                    // read. Elsewhere the badge count is bumped locally, for example unread 3
                    // becomes 4.
                    if(section==Section.ALERTS)scheduleRealtimeRefresh(false);
                    else notifications.addProperty("unread",Math.max(0,unread())+1);
                }
                // Follow counts are shown only on a profile, so other sections ignore this event.
                case "SOCIAL_X_FOLLOW_UPDATED" -> { if(section==Section.PROFILE)scheduleRealtimeRefresh(false); }
                default -> {}
            }
        });
    };

    /** Coalesces realtime events into one delayed refresh on the client thread. */
    private void scheduleRealtimeRefresh(boolean storiesOnly){
        // No timer is started after dispose().
        if(disposed)return;
        // Flags accumulate. A story event and a post event inside one window therefore yield both
        // reloads from a single timer.
        if(storiesOnly)pendingStoryRefresh=true;else pendingViewRefresh=true;
        // A timer is already pending and will read the flag just set.
        if(realtimeRefreshScheduled)return;
        realtimeRefreshScheduled=true;
        // Events at 0, 100 and 300 ms all fold into one reload about 350 ms after the first. The
        // wait runs on HttpExecutor, and the reload itself is handed back to client.execute.
        CompletableFuture.delayedExecutor(350,TimeUnit.MILLISECONDS,HttpExecutor.INSTANCE).execute(()->{
            class_310 client=class_310.method_1551();
            if(client==null)return;
            client.execute(()->{
                // Cleared before the disposed check, so an event arriving after this point starts
                // a new timer.
                realtimeRefreshScheduled=false;
                if(disposed)return;
                // The flags are read and cleared before the loads start, so events that arrive
                // during the loads schedule a fresh pass instead of being lost.
                boolean stories=pendingStoryRefresh,view=pendingViewRefresh;
                pendingViewRefresh=false;pendingStoryRefresh=false;
                // Both reloads can run from one timer. The view reload passes false, so content
                // stays on screen with no loading text.
                if(stories)loadStories();
                if(view)reloadCurrent(false);
            });
        });
    }

    /**
     * Applies a reaction event to every loaded copy of the post: the feed list, the thread parent
     * and the thread replies.
     */
    private void patchReaction(JsonObject payload){
        // An event without a post_id is ignored.
        String id=str(payload,"post_id");if(id.isBlank())return;
        patchReaction(posts,id,payload);
        JsonObject parent=object(thread,"parent");if(parent!=null&&id.equals(str(parent,"id")))copyReaction(parent,payload);
        patchReaction(array(thread,"items"),id,payload);
    }

    /**
     * Non-object elements are skipped. Both a post and the original embedded under its "repost"
     * key are matched, so reposts of the liked post update too.
     */
    private void patchReaction(JsonArray values,String id,JsonObject payload){
        for(JsonElement element:values){if(!element.isJsonObject())continue;JsonObject value=element.getAsJsonObject();
            if(id.equals(str(value,"id")))copyReaction(value,payload);
            JsonObject repost=object(value,"repost");if(repost!=null&&id.equals(str(repost,"id")))copyReaction(repost,payload);
        }
    }

    /**
     * Copies only "likes" and leaves the "liked" flag as it was. A payload without "likes" changes
     * nothing, and a non-numeric value becomes 0 through num().
     */
    private static void copyReaction(JsonObject target,JsonObject payload){
        if(payload.has("likes"))target.addProperty("likes",num(payload,"likes"));
    }

    /**
     * Walks backward so that removing an element does not shift indices still to be visited. Every
     * duplicate with the id is removed.
     */
    private void removePostLocally(String id){
        if(id==null||id.isBlank())return;
        for(int i=posts.size()-1;i>=0;i--)if(posts.get(i).isJsonObject()&&id.equals(str(posts.get(i).getAsJsonObject(),"id")))posts.remove(i);
    }

    /**
     * Each instance adds its own listener, so every instance needs dispose() to remove it.
     */
    public XApp(){ PhoneSocialClient.get().addListener(realtime); }

    /**
     * Picks English strings when true and French strings otherwise.
     */
    private boolean en(){return LanguageUtil.isEnglish();}
    /**
     * Order matters. The draft and the shared link are applied first, and the overlay that owns
     * the click is fixed before anything is drawn. An overlay opened by a click this frame
     * therefore gets no click until the next frame.
     */
    public void render(class_332 c,class_327 tr,int x,int y,int w,int h,double mx,double my,boolean click){
        // Runs before topModal so a composer restored from the camera counts as the active overlay
        // this frame.
        consumeCapturedMedia();
        // Runs only while nothing is loaded or loading. Because failed() sets loaded, a failed
        // bootstrap is not retried here.
        if(!loaded&&!loading)bootstrap();
        // Does nothing until loaded, so a link queued before bootstrap finishes opens on the first
        // frame after it.
        consumePendingSharedTarget();
        // baseClick reaches the header, nav, content and "+" button only when no overlay is open.
        ModalLayer frameModal=topModal(); boolean baseClick=click&&frameModal==ModalLayer.NONE;
        // Moves 22% of the remaining distance each frame. With scroll 0 and target 100 it goes to
        // 22, then 39.16, then about 52.5.
        scroll=class_3532.method_16439(0.22f,scroll,targetScroll);
        c.method_25294(x,y,x+w,y+h,PhoneTheme.bgPrimary());
        renderHeader(c,tr,x,y,w,mx,my,baseClick);
        // The closed notice replaces everything below the header, nav included, and returns early.
        if(!PhoneSocialClient.get().isPokeSnapOpen()||"pokesnap_closed".equals(error)){String reason=PhoneSocialClient.get().pokeSnapClosedReason();centered(c,tr,en()?"Poké-Snap is temporarily unavailable":"Poké-Snap est temporairement indisponible",x,y+28,w,h-28);if(!reason.isBlank())c.method_25300(tr,"§8"+reason,x+w/2,y+h/2+12,PhoneTheme.textSecondary());return;}
        // The content area begins 26 px below the top and ends above a 34 px nav strip.
        int top=y+26; int navH=34; int navY=y+h-navH;
        // After the first load, later reloads leave content visible. The link-required error hides
        // content and with it the "+" button.
        boolean contentAvailable=(loaded||!loading)&&!"discord_link_required".equals(error);
        // The "+" button is hidden in ALERTS and THREAD.
        boolean createVisible=contentAvailable&&section!=Section.ALERTS&&section!=Section.THREAD;
        // Keep the bottom dock and floating action fully owned by their controls;
        // the scroll/render stacks would otherwise receive the same pointer.
        boolean contentClick=contentOwnsClick(baseClick,mx,my,x,y,w,h,navH,createVisible);
        // viewportHeight is at least 20 px. The clip bounds are stored for renderPostList, which
        // uses them to skip cards outside the visible area.
        viewportHeight=Math.max(20,h-26-navH); renderClipTop=top; renderClipBottom=top+viewportHeight;
        // The loading text appears only before the first successful load or failure.
        if(!loaded&&loading)centered(c,tr,en()?"Loading PokéSnap…":"Chargement de PokéSnap…",x,top,w,viewportHeight);
        else if(!error.isBlank()&&"discord_link_required".equals(error))renderDiscordLock(c,tr,x,top,w,viewportHeight);
        else{
            // Content is clipped to the viewport and the clip is turned off before anything else
            // is drawn.
            ModernLeaguePhoneScreen.enableLocalScissor(c,x,top,w,viewportHeight);
            // Each section renderer takes the scrolled top and returns the y just below its last
            // drawn item.
            int cursorY=top-(int)scroll;
            cursorY=switch(section){
                case HOME->renderHome(c,tr,x,cursorY,w,mx,my,contentClick);
                case DISCOVER->renderDiscover(c,tr,x,cursorY,w,mx,my,contentClick);
                case ALERTS->renderAlerts(c,tr,x,cursorY,w,mx,my,contentClick);
                case PROFILE->renderProfile(c,tr,x,cursorY,w,mx,my,contentClick);
                // SAVED lists the shared posts array with allowEmpty true, so an empty list shows
                // a message.
                case SAVED->renderPostList(c,tr,posts,x,cursorY+5,w,mx,my,contentClick,true);
                case THREAD->renderThread(c,tr,x,cursorY,w,mx,my,contentClick);
            };
            // Disabled before the content height is measured and before the scrollbar, nav and
            // overlays are drawn.
            ModernLeaguePhoneScreen.disableScissorSafe(c);
            // Adds scroll back to get the full drawn height. With top 100, scroll 40 and a final
            // cursorY of 500, the height is 500-100+40+8 = 448, unless the viewport is taller.
            contentHeight=Math.max(viewportHeight,cursorY-top+(int)scroll+8);
            // Clamps the target to 0..contentHeight-viewportHeight so easing can't overshoot the
            // end.
            targetScroll=class_3532.method_15363(targetScroll,0,Math.max(0,contentHeight-viewportHeight));
            // maybeLoadMore runs after contentHeight is updated, so the near-bottom test uses this
            // frame's size.
            renderScrollbar(c,x+w-3,top+2,viewportHeight-4); maybeLoadMore();
            // The button rect must stay identical to the one in contentOwnsClick, or content under
            // it would also take the click.
            if(createVisible)button(c,tr,x+w-38,y+h-68,30,28,"+",mx,my,baseClick,()->openComposer(Composer.POST,null));
        }
        // Drawn after the content so the nav paints over scrolled cards.
        renderBottomNav(c,tr,x,navY,w,navH,mx,my,baseClick);
        // Each overlay gets the click only when it is frameModal. Depth comes from each overlay's
        // own z offset (composer 600, story 800, context 870, repost 880, release 920), not from
        // call order; renderShare pushes none.
        if(composer!=Composer.NONE)renderComposer(c,tr,x+8,y+28,w-16,h-38,mx,my,click&&frameModal==ModalLayer.COMPOSER);
        if(releasePicker)renderReleasePicker(c,tr,x+11,y+36,w-22,h-50,mx,my,click&&frameModal==ModalLayer.RELEASE);
        if(shareObject!=null&&shareContacts.isOpen())renderShare(c,tr,x+10,y+36,w-20,h-50,mx,my,click&&frameModal==ModalLayer.SHARE);
        else if(shareObject!=null)shareObject=null;
        if(repostPicker)renderRepostPicker(c,tr,x+24,y+h/2-47,w-48,94,mx,my,click&&frameModal==ModalLayer.REPOST);
        if(contextPost!=null)renderContextMenu(c,tr,x+22,y+h/2-66,w-44,132,mx,my,click&&frameModal==ModalLayer.CONTEXT);
        if(activeStory!=null)renderStory(c,tr,x+3,y+3,w-6,h-6,mx,my,click&&frameModal==ModalLayer.STORY);
        // An active toast takes the slot above the nav before an error. The link-required error is
        // not repeated here because renderDiscordLock already shows it.
        if(!toast.isBlank()&&System.currentTimeMillis()<toastUntil)c.method_25300(tr,"§a"+toast,x+w/2,y+h-42,-1);
        else if(!error.isBlank()&&!"discord_link_required".equals(error))c.method_25300(tr,"§c"+translated(error),x+w/2,y+h-42,-1);
    }

    /**
     * Returns false with no click, with the pointer in the nav strip, or with the pointer over the
     * visible 30x28 "+" rect. The "+" rect uses the same coordinates as the button call in render.
     */
    static boolean contentOwnsClick(boolean baseClick,double mx,double my,int x,int y,int w,int h,int navH,boolean createVisible){
        if(!baseClick)return false;
        if(inside(mx,my,x,y+h-navH,w,navH))return false;
        return !createVisible||!inside(mx,my,x+w-38,y+h-68,30,28);
    }
    /**
     * Besides choosing the overlay, clears shareObject whenever the contact picker is no longer
     * open, so a closed share never blocks input.
     */
    private ModalLayer topModal(){if(releasePicker)return ModalLayer.RELEASE;if(shareObject!=null&&shareContacts.isOpen())return ModalLayer.SHARE;else shareObject=null;if(repostPicker)return ModalLayer.REPOST;if(contextPost!=null)return ModalLayer.CONTEXT;if(activeStory!=null)return ModalLayer.STORY;if(composer!=Composer.NONE)return ModalLayer.COMPOSER;return ModalLayer.NONE;}
    /**
     * setScrollOffset uses this to freeze scrolling while any overlay is up.
     */
    public boolean hasModalOpen(){return topModal()!=ModalLayer.NONE;}

    /**
     * In THREAD the 20x20 back area calls openSection(HOME), which reloads the feed. Other
     * sections show a localized title.
     */
    private void renderHeader(class_332 c,class_327 tr,int x,int y,int w,double mx,double my,boolean click){
        boolean dark=PhoneTheme.isDark();c.method_25294(x,y,x+w,y+25,dark?-234353902:-167772161);c.method_25294(x,y+24,x+w,y+25,dark?858076232:0x20000000);
        if(section==Section.THREAD){boolean hover=inside(mx,my,x+4,y+3,20,20);c.method_51433(tr,hover?"§b‹":dark?"§f‹":"§0‹",x+8,y+8,PhoneTheme.textPrimary(),false);c.method_51433(tr,(dark?"§f§l":"§0§l")+(en()?"Post":"Publication"),x+22,y+8,PhoneTheme.textPrimary(),false);if(click&&hover)openSection(Section.HOME);}
        else {String title=switch(section){case HOME->"PokéSnap";case DISCOVER->en()?"Discover":"Explorer";case ALERTS->en()?"Notifications":"Notifications";case PROFILE->en()?"Profile":"Profil";case SAVED->en()?"Saved":"Favoris";default->"PokéSnap";};c.method_51433(tr,(dark?"§f§l":"§0§l")+title,x+10,y+8,PhoneTheme.textPrimary(),false);}
    }
    /**
     * Five equal buttons of w/5 each; w=200 gives 40 px. Clicking the active section does nothing,
     * but HOME still reopens from THREAD because the sections differ.
     */
    private void renderBottomNav(class_332 c,class_327 tr,int x,int y,int w,int h,double mx,double my,boolean click){
        boolean dark=PhoneTheme.isDark();c.method_25294(x,y,x+w,y+h,dark?-133690606:-117440513);c.method_25294(x,y,x+w,y+1,dark?858076232:0x20000000);
        Section[] sections=new Section[]{Section.HOME,Section.DISCOVER,Section.ALERTS,Section.PROFILE,Section.SAVED};String[] icons=new String[]{"⌂","⌕","◇","☺","★"};int bw=w/sections.length;
        for(int i=0;i<sections.length;i++){int bx=x+i*bw;boolean active=section==sections[i]||(section==Section.THREAD&&sections[i]==Section.HOME);boolean hover=inside(mx,my,bx,y+2,bw,h-4);if(active)ModernRenderer.drawRoundedRect(c,bx+3,y+4,bw-6,h-8,7,dark?1144178175:573752831);
            // The badge shows the unread count up to 9 and "+" above that.
            String col=active?"§b":hover?(dark?"§f":"§0"):dark?"§7":"§8";c.method_25300(tr,col+icons[i],bx+bw/2,y+11,PhoneTheme.textPrimary());if(sections[i]==Section.ALERTS&&unread()>0){ModernRenderer.drawCircle(c,bx+bw/2+7,y+8,4,-1160347);c.method_25300(tr,unread()>9?"+":String.valueOf(unread()),bx+bw/2+7,y+5,-1);}
            if(click&&hover&&section!=sections[i])openSection(sections[i]);}
    }

    /**
     * Two feed pills of (w-20)/2 each, a 30 px row, the 61 px story rail, then the shared posts
     * list.
     */
    private int renderHome(class_332 c,class_327 tr,int x,int y,int w,double mx,double my,boolean click){int py=y+5;
        pill(c,tr,x+8,py,(w-20)/2,23,en()?"For you":"Pour vous","FOR_YOU".equals(feedMode),mx,my,click,()->switchFeed("FOR_YOU"));pill(c,tr,x+12+(w-20)/2,py,(w-20)/2,23,en()?"Following":"Suivis","FOLLOWING".equals(feedMode),mx,my,click,()->switchFeed("FOLLOWING"));py+=30;
        renderStoryRail(c,tr,x,py,w,mx,my,click);py+=61;return renderPostList(c,tr,posts,x,py,w,mx,my,click,false);}
    /**
     * The "add" bubble comes first, then at most five stories. The loop stops at the first
     * non-object, at the sixth story, or when a 42 px bubble would pass 5 px from the right edge.
     */
    private void renderStoryRail(class_332 c,class_327 tr,int x,int y,int w,double mx,double my,boolean click){int sx=x+9;drawStoryBubble(c,tr,null,sx,y,mx,my,click);sx+=48;int shown=0;for(JsonElement e:stories){if(!e.isJsonObject()||sx+42>x+w-5||shown++>=5)break;drawStoryBubble(c,tr,e.getAsJsonObject(),sx,y,mx,my,click);sx+=48;}}
    /**
     * A null story draws the "add" bubble from me and opens a STORY composer. Otherwise the ring
     * colour reflects "viewed" and a click calls openStory. The hit area is 42x55 around the
     * bubble.
     */
    private void drawStoryBubble(class_332 c,class_327 tr,JsonObject story,int x,int y,double mx,double my,boolean click){boolean dark=PhoneTheme.isDark();boolean add=story==null;boolean viewed=!add&&bool(story,"viewed");int ring=add?-13449729:viewed?(dark?-12169116:-7035976):-5878273;ModernRenderer.drawCircle(c,x+18,y+18,18,ring);ModernRenderer.drawCircle(c,x+18,y+18,15,dark?-15656921:-1906448);if(add){drawHead(c,me,x+5,y+5,26);ModernRenderer.drawCircle(c,x+29,y+29,6,-13449729);c.method_25300(tr,"+",x+29,y+26,-1);}else drawHead(c,story,x+5,y+5,26);String text=add?(en()?"Your story":"Votre story"):"@"+str(story,"handle");c.method_25300(tr,(dark?"§7":"§8")+trim(text,8),x+18,y+40,PhoneTheme.textSecondary());if(click&&inside(mx,my,x-2,y-2,42,55)){if(add)openComposer(Composer.STORY,null);else openStory(story);}}

    /**
     * Clicking the field opens a POST composer tagged as a search, moving the current query into
     * input and clearing search until submit.
     */
    private int renderDiscover(class_332 c,class_327 tr,int x,int y,int w,double mx,double my,boolean click){boolean dark=PhoneTheme.isDark();int py=y+6;boolean hover=inside(mx,my,x+8,py,w-16,27);ModernRenderer.drawRoundedRect(c,x+8,py,w-16,27,9,hover?(dark?-14669253:-1906448):PhoneTheme.bgSecondary());c.method_51433(tr,search.isBlank()?(dark?"§7":"§8")+(en()?"Search people or #hashtags":"Rechercher joueur ou #hashtag"):(dark?"§f":"§0")+tr.method_27523(search,w-45),x+19,py+9,PhoneTheme.textPrimary(),false);if(click&&hover){composer=Composer.NONE;input=search;search="";composer=Composer.POST;composerContext=tagged("SEARCH");}
        // Trend pills are max(w-20) wide or text width plus 16, laid out in one row, and the row
        // stops at the first pill that would pass the right margin. Clicking one runs
        // searchDiscover with its tag.
        py+=36;c.method_51433(tr,(dark?"§f§l":"§0§l")+(en()?"Trends":"Tendances"),x+11,py,PhoneTheme.textPrimary(),false);py+=15;JsonArray trends=array(discover,"trends");int tx=x+10;for(JsonElement e:trends){if(!e.isJsonObject())continue;JsonObject t=e.getAsJsonObject();String tag=str(t,"tag");int tw=Math.min(w-20,tr.method_1727(tag+"  "+num(t,"count"))+16);if(tx+tw>x+w-8)break;int finalTx=tx;pill(c,tr,tx,py,tw,21,tag+(dark?" §7":" §8")+num(t,"count"),false,mx,my,click,()->searchDiscover(tag));tx=finalTx+tw+5;}
        // People rows are 35 px tall on a 40 px step; clicking one opens that player's profile by
        // player_uuid.
        py+=29;JsonArray people=array(discover,"people");if(!people.isEmpty()){c.method_51433(tr,(dark?"§f§l":"§0§l")+(en()?"People":"Joueurs"),x+11,py,PhoneTheme.textPrimary(),false);py+=15;for(JsonElement e:people){if(!e.isJsonObject())continue;JsonObject p=e.getAsJsonObject();int row=py;ModernRenderer.drawRoundedRect(c,x+8,py,w-16,35,8,PhoneTheme.bgSecondary());drawHead(c,p,x+13,py+5,25);c.method_51433(tr,(dark?"§f":"§0§l")+trim(str(p,"display_name"),18),x+44,py+7,PhoneTheme.textPrimary(),false);c.method_51433(tr,identity(p),x+44,py+20,PhoneTheme.textSecondary(),false);if(click&&inside(mx,my,x+8,row,w-16,35))openProfile(str(p,"player_uuid"));py+=40;}}
        // Matching posts reuse renderPostList without the empty message, and the returned y ends
        // the section.
        JsonArray resultPosts=array(discover,"posts");if(!resultPosts.isEmpty()){c.method_51433(tr,(dark?"§f§l":"§0§l")+(en()?"Posts":"Publications"),x+11,py+3,PhoneTheme.textPrimary(),false);py+=18;py=renderPostList(c,tr,resultPosts,x,py,w,mx,my,click,false);}return py;}
    /**
     * A row counts as unread when read_at_ms is missing or not positive. A click opens the post
     * thread, else the story, else the actor's profile, in that order. Rows step 50 px.
     */
    private int renderAlerts(class_332 c,class_327 tr,int x,int y,int w,double mx,double my,boolean click){boolean dark=PhoneTheme.isDark();int py=y+7;c.method_51433(tr,(dark?"§f§l":"§0§l")+(en()?"Notifications":"Notifications"),x+11,py,PhoneTheme.textPrimary(),false);py+=19;JsonArray rows=array(notifications,"items");if(rows.isEmpty()){empty(c,tr,en()?"No activity yet":"Aucune activité",x,py,w);return py+64;}for(JsonElement e:rows){if(!e.isJsonObject())continue;JsonObject row=e.getAsJsonObject();JsonObject actor=object(row,"actor_profile");boolean unreadRow=!row.has("read_at_ms")||lng(row,"read_at_ms")<=0;ModernRenderer.drawRoundedRect(c,x+8,py,w-16,45,8,unreadRow?(dark?-15194565:-1906448):PhoneTheme.bgSecondary());drawHead(c,actor,x+13,py+8,28);String msg=notificationText(str(row,"type"),str(row,"actor_name"));c.method_51433(tr,(dark?"§f":"§0")+tr.method_27523(msg,w-63),x+48,py+9,PhoneTheme.textPrimary(),false);c.method_51433(tr,(dark?"§8":"§7")+date(lng(row,"created_at_ms")),x+48,py+25,PhoneTheme.textMuted(),false);if(click&&inside(mx,my,x+8,py,w-16,45)){if(!str(row,"post_id").isBlank())openThread(str(row,"post_id"));else if(!str(row,"story_id").isBlank())findAndOpenStory(str(row,"story_id"));else openProfile(str(row,"actor_uuid"));}py+=50;}return py;}
    /**
     * A null profile shows a placeholder 90 px tall. Otherwise the card is 105 px: accent strip,
     * optional banner over it, head, name, identity, bio and counts. The button edits the bio for
     * your own profile, or posts a follow and then reloads the profile. The pinned post shows only
     * on the POSTS tab, above the same posts list.
     */
    private int renderProfile(class_332 c,class_327 tr,int x,int y,int w,double mx,double my,boolean click){boolean dark=PhoneTheme.isDark();int py=y+5;if(profile==null){centered(c,tr,en()?"Loading profile…":"Chargement du profil…",x,py,w,80);return py+90;}int accent=parseColor(str(profile,"accent_color"),-13449729);ModernRenderer.drawRoundedRect(c,x+7,py,w-14,105,10,PhoneTheme.bgSecondary());c.method_25294(x+7,py,x+w-7,py+28,accent);String banner=str(profile,"banner_media_id");if(!banner.isBlank()){class_2960 bannerTexture=PhoneTextureManager.getOrLoadSocialMedia(banner);if(bannerTexture!=null)c.method_25293(bannerTexture,x+7,py,w-14,31,0,0,w-14,31,w-14,31);}drawHead(c,profile,x+15,py+17,38);c.method_51433(tr,(dark?"§f§l":"§0§l")+trim(str(profile,"display_name"),22),x+60,py+37,PhoneTheme.textPrimary(),false);c.method_51433(tr,identity(profile),x+60,py+50,PhoneTheme.textSecondary(),false);c.method_51433(tr,(dark?"§7":"§8")+tr.method_27523(str(profile,"bio"),w-29),x+15,py+67,PhoneTheme.textSecondary(),false);c.method_51433(tr,(dark?"§f":"§0§l")+num(profile,"followers")+(dark?" §7":" §8")+(en()?"followers":"abonnés")+(dark?"   §f":"   §0§l")+num(profile,"following")+(dark?" §7":" §8")+(en()?"following":"suivis"),x+15,py+88,PhoneTheme.textPrimary(),false);boolean mine=bool(profile,"mine");button(c,tr,x+w-70,py+36,56,22,mine?(en()?"Edit":"Modifier"):bool(profile,"followed")?(en()?"Following":"Suivi"):(en()?"Follow":"Suivre"),mx,my,click,()->{if(mine){input=str(profile,"bio");composer=Composer.BIO;}else PhoneSocialClient.get().post("/x/follow/"+str(profile,"player_uuid"),new JsonObject(),ok->loadProfile(),this::failed);});py+=112;ProfileTab[] tabs=ProfileTab.values();String[] labels=en()?new String[]{"Posts","Replies","Media","Likes"}:new String[]{"Posts","Réponses","Médias","J'aime"};int bw=(w-16)/4;for(int i=0;i<tabs.length;i++){int bx=x+8+i*bw;ProfileTab tab=tabs[i];pill(c,tr,bx,py,bw-3,22,labels[i],profileTab==tab,mx,my,click,()->switchProfileTab(tab));}py+=29;JsonObject pinned=object(profile,"pinned_post");if(pinned!=null&&profileTab==ProfileTab.POSTS){c.method_51433(tr,en()?"§b⌖ Pinned":"§b⌖ Épinglé",x+14,py,0xffffffff,false);py+=13;py+=renderPost(c,tr,pinned,x,py,w,mx,my,click);}return renderPostList(c,tr,posts,x,py,w,mx,my,click,true);}
    /**
     * The parent post comes first, then the replies; an empty reply list shows a prompt 60 px
     * tall.
     */
    private int renderThread(class_332 c,class_327 tr,int x,int y,int w,double mx,double my,boolean click){boolean dark=PhoneTheme.isDark();int py=y+4;JsonObject parent=object(thread,"parent");if(parent!=null)py+=renderPost(c,tr,parent,x,py,w,mx,my,click);c.method_51433(tr,(dark?"§7":"§8")+(en()?"Replies":"Réponses"),x+13,py+3,PhoneTheme.textSecondary(),false);py+=18;JsonArray replies=array(thread,"items");if(replies.isEmpty()){empty(c,tr,en()?"Be the first to reply":"Soyez le premier à répondre",x,py,w);return py+60;}return renderPostList(c,tr,replies,x,py,w,mx,my,click,false);}
    /**
     * Cards ending more than 16 px above the clip or starting more than 16 px below it only
     * advance py by postCardHeight, so the total height stays exact without drawing. This relies
     * on postCardHeight matching what renderPost returns.
     */
    private int renderPostList(class_332 c,class_327 tr,JsonArray list,int x,int y,int w,double mx,double my,boolean click,boolean allowEmpty){int py=y;if(list.isEmpty()&&allowEmpty){empty(c,tr,en()?"Nothing here yet":"Rien ici pour le moment",x,py,w);return py+70;}for(JsonElement e:list){if(e.isJsonObject()){JsonObject post=e.getAsJsonObject();int height=postCardHeight(tr,post,w);if(py+height<renderClipTop-16||py>renderClipBottom+16){py+=height;continue;}py+=renderPost(c,tr,post,x,py,w,mx,my,click);}}if(loadingMore){c.method_25300(tr,"§7…",x+w/2,py+5,PhoneTheme.textSecondary());py+=20;}return py;}
    /**
     * Returns ph+6, and ph is postCardHeight-6, so the returned step always equals postCardHeight.
     */
    private int renderPost(class_332 c,class_327 tr,JsonObject post,int x,int y,int w,double mx,double my,boolean click){
        // Media counts from either a "media" array or a single media_id field, which
        // renderMediaGrid wraps into one item.
        boolean dark=PhoneTheme.isDark();JsonArray media=array(post,"media");boolean hasMedia=!media.isEmpty()||!str(post,"media_id").isBlank();boolean hasMusic=!str(post,"cheezy_project_id").isBlank();boolean hasRepost=object(post,"repost")!=null;int ph=postCardHeight(tr,post,w)-6;
        ModernRenderer.drawRoundedRect(c,x+6,y,w-12,ph,9,PhoneTheme.bgSecondary());int headY=y+8;drawHead(c,post,x+10,headY,28);
        // The date is right-aligned before the "⋯"; a click in the 20x20 box sets contextPost and
        // opens the actions menu.
        String postDate=date(lng(post,"created_at_ms"));int dateW=tr.method_1727(postDate);c.method_51433(tr,(dark?"§8":"§7")+postDate,x+w-dateW-24,headY+1,PhoneTheme.textMuted(),false);c.method_51433(tr,(dark?"§7":"§8")+"⋯",x+w-17,headY,PhoneTheme.textSecondary(),false);if(click&&inside(mx,my,x+w-24,headY-2,20,20))contextPost=post;
        // The name shrinks to leave room for the date. With w 200 and a 60 px date, the width is
        // max(30, 200-44-60-30) = 66. Clicking the header area opens the author's profile.
        int maxNameW=Math.max(30,w-44-dateW-30);String display=tr.method_27523(str(post,"display_name"),maxNameW);c.method_51433(tr,(dark?"§f§l":"§0§l")+display,x+42,headY+1,PhoneTheme.textPrimary(),false);c.method_51433(tr,identity(post),x+42,headY+13,PhoneTheme.textSecondary(),false);if(click&&inside(mx,my,x+10,headY,Math.max(55,w-80),28))openProfile(str(post,"author_uuid"));
        // The body wraps at max(50,w-54) with 11 px per line plus 4, the same values
        // postCardHeight uses.
        int curY=y+38;String body=str(post,"body");if(!body.isBlank()){List<class_5481> lines=tr.method_1728(class_2561.method_43470(body),Math.max(50,w-54));for(class_5481 line:lines){c.method_51430(tr,line,x+42,curY,PhoneTheme.textPrimary(),false);curY+=11;}curY+=4;}
        // The quoted original is 40 px plus a 6 px gap, matching the 46 px in postCardHeight.
        // Clicking it opens the original's thread.
        if(hasRepost){JsonObject original=object(post,"repost");ModernRenderer.drawRoundedRect(c,x+42,curY,w-52,40,7,dark?-15722718:-1182985);c.method_51433(tr,(dark?"§7↻ §f":"§8↻ §0§l")+trim(str(original,"display_name"),16)+(dark?" §8@":" §8@")+trim(str(original,"handle"),12),x+48,curY+6,PhoneTheme.textPrimary(),false);c.method_51433(tr,(dark?"§7":"§8")+tr.method_27523(str(original,"body"),w-66),x+48,curY+20,PhoneTheme.textSecondary(),false);if(click&&inside(mx,my,x+42,curY,w-52,40))openThread(str(original,"id"));curY+=46;}
        // The tile height is 96 for several items, 112 for one portrait item, and 84 otherwise,
        // plus 6, as in postCardHeight.
        if(hasMedia){boolean multi=media.size()>1;boolean portrait=!multi&&isMediaPortrait(!media.isEmpty()?media.get(0).getAsJsonObject():post);int mediaH=multi?96:(portrait?112:84);renderMediaGrid(c,tr,post,media,x+42,curY,w-52,mediaH,mx,my,click);curY+=mediaH+6;}
        // The music row (22+6 px) toggles playback of the attached release.
        if(hasMusic){String id=str(post,"cheezy_project_id");boolean hover=inside(mx,my,x+42,curY,w-52,22);ModernRenderer.drawRoundedRect(c,x+42,curY,w-52,22,6,hover?1429390847:858371830);c.method_51433(tr,"§d"+(playingReleaseId.equals(id)?"■ ":"▶ ")+(en()?"Cheezy creation":"Création Cheezy"),x+50,curY+7,0xffffffff,false);if(click&&hover)toggleRelease(id);curY+=28;}
        // Four actions spaced max(30,(w-54)/4) apart: reply composer, repost picker (storing the
        // post in composerContext), like (post, then reload the current view), and share.
        int ay=curY+2;int actionX=x+42;int actionStep=Math.max(30,(w-54)/4);action(c,tr,actionX,ay,"💬 "+num(post,"replies"),mx,my,click,()->openComposer(Composer.REPLY,post));action(c,tr,actionX+actionStep,ay,"↻ "+num(post,"reposts"),mx,my,click,()->{composerContext=post;repostPicker=true;});action(c,tr,actionX+actionStep*2,ay,(bool(post,"liked")?"§c♥ ":(dark?"§7♡ ":"§8♡ "))+num(post,"likes"),mx,my,click,()->PhoneSocialClient.get().post("/x/posts/"+str(post,"id")+"/like",new JsonObject(),ok->reloadCurrent(false),this::failed));action(c,tr,actionX+actionStep*3,ay,(bool(post,"bookmarked")?"§e★ ":(dark?"§7☆ ":"§8☆ "))+"↗",mx,my,click,()->openShare(post,"POST"));
        // A click between the header and the action strip opens this post's thread; the 20 px
        // action strip is excluded so action clicks don't also navigate.
        if(click&&inside(mx,my,x+42,y+34,w-52,Math.max(10,curY-(y+34)))&&!inside(mx,my,x+42,ay-4,w-50,20))openThread(str(post,"id"));return ph+6;}

    /**
     * Reads media_width or width and media_height or height, then falls back to the loaded
     * texture's size. 720x1280 is portrait, and unknown sizes count as landscape.
     */
    private static boolean isMediaPortrait(JsonObject item){if(item==null)return false;int w=num(item,"media_width");if(w<=0)w=num(item,"width");int h=num(item,"media_height");if(h<=0)h=num(item,"height");if(w>0&&h>0)return h>w;String id=str(item,"media_id");int[] dims=PhoneTextureManager.getDimensions(id);if(dims!=null&&dims[0]>0&&dims[1]>0)return dims[1]>dims[0];return false;}
    /**
     * Sums a 38 px header, the wrapped body (lines*11+4), 46 for a repost, media plus 6, 28 for
     * music, 22 for actions and a 6 px gap. A two-line body alone gives 38+26+22+6 = 92.
     */
    private int postCardHeight(class_327 tr,JsonObject post,int w){JsonArray media=array(post,"media");boolean hasMedia=!media.isEmpty()||!str(post,"media_id").isBlank();String body=str(post,"body");int bodyLines=body.isBlank()?0:Math.max(1,tr.method_1728(class_2561.method_43470(body),Math.max(50,w-54)).size());int textH=bodyLines>0?bodyLines*11+4:0;int repostH=object(post,"repost")!=null?46:0;int mediaH=0;if(hasMedia){boolean multi=media.size()>1;boolean portrait=!multi&&isMediaPortrait(!media.isEmpty()?media.get(0).getAsJsonObject():post);mediaH=(multi?96:(portrait?112:84))+6;}int musicH=!str(post,"cheezy_project_id").isBlank()?28:0;return 38+textH+repostH+mediaH+musicH+22+6;}
    /**
     * Shows at most four tiles: one fills the box, two sit side by side, three or four form a 2x2
     * grid with 3 px gaps. For w 146, h 96 and three items each tile is 71x46. A single portrait
     * image is drawn 9:16 and centred; th 112 gives a width of round(110*9/16) = 62. Clicks toggle
     * a video or open the image preview.
     */
    private void renderMediaGrid(class_332 c,class_327 tr,JsonObject post,JsonArray media,int x,int y,int w,int h,double mx,double my,boolean click){JsonArray source=media;if(source.isEmpty()&&!str(post,"media_id").isBlank()){source=new JsonArray();JsonObject old=new JsonObject();old.addProperty("media_id",str(post,"media_id"));old.addProperty("media_kind",str(post,"media_kind"));old.addProperty("media_width",num(post,"media_width"));old.addProperty("media_height",num(post,"media_height"));source.add(old);}int count=Math.min(4,source.size());for(int i=0;i<count;i++){JsonObject item=source.get(i).getAsJsonObject();int cols=count==1?1:2;int rows=count<=2?1:2;int gap=3;int tw=(w-gap*(cols-1))/cols;int th=(h-gap*(rows-1))/rows;int tx=x+(i%cols)*(tw+gap);int ty=y+(i/cols)*(th+gap);ModernRenderer.drawRoundedRect(c,tx,ty,tw,th,6,-16184042);String id=str(item,"media_id");boolean video="VIDEO".equalsIgnoreCase(str(item,"media_kind"));if(video)renderVideo(c,tr,item,tx+1,ty+1,tw-2,th-2);else{class_2960 texture=PhoneTextureManager.getOrLoadSocialMedia(id);if(texture!=null){boolean portrait=isMediaPortrait(item);if(count==1&&portrait){int pw=Math.min(tw-2,Math.max(48,(int)Math.round((th-2)*(9.0/16.0))));int px=tx+(tw-pw)/2;c.method_25293(texture,px,ty+1,pw,th-2,0,0,pw,th-2,pw,th-2);}else c.method_25293(texture,tx+1,ty+1,tw-2,th-2,0,0,tw-2,th-2,tw-2,th-2);}else c.method_25300(tr,"§7…",tx+tw/2,ty+th/2-4,0xffffffff);}if(click&&inside(mx,my,tx,ty,tw,th)){if(video)toggleVideo(item);else openImagePreview(item);}}}

    /**
     * Replaces the current screen with the preview screen, passing this app's AppType constant.
     */
    private void openImagePreview(JsonObject media){class_310 client=class_310.method_1551();if(client!=null)client.method_1507(new PhoneMediaPreviewScreen(media,ModernLeaguePhoneScreen.AppType.TWITTER));}

    /**
     * While playing, frames come from one-second segment atlases of 5x3 frames at 15 per second.
     * For example, 2350 ms elapsed uses segment 2, frame 350*15/1000 = 5, at u 0 and v 360 for
     * landscape. The next segment is requested ahead. Otherwise the preview atlas is used (frame 0
     * when idle), or a plain fill. Playback stops once elapsed reaches the duration, and the label
     * rounds up, so 6500 ms shows 7s.
     */
    private void renderVideo(class_332 c,class_327 tr,JsonObject media,int x,int y,int w,int h){String id=str(media,"media_id");int fps=Math.max(0,num(media,"video_fps"));int frames=Math.max(0,num(media,"video_frame_count"));int tw=Math.max(0,num(media,"video_tile_width"));int th=Math.max(0,num(media,"video_tile_height"));int columns=Math.max(1,num(media,"video_tile_columns"));boolean playing=id.equals(playingVideoId);long elapsed=playing?Math.max(0,System.currentTimeMillis()-playingVideoStartedAt):0;int duration=Math.max(1,num(media,"duration_ms"));if(playing&&elapsed>=duration){stopVideo();playing=false;elapsed=0;}class_2960 atlas=PhoneTextureManager.getOrLoadSocialVideoPreview(id);class_2960 progressive=null;int segment=Math.min(6,(int)(elapsed/1000L));if(playing){progressive=PhoneTextureManager.getOrLoadSocialVideoSegment(id,segment,false);if(segment<6&&(segment+1)*1000<duration)PhoneTextureManager.getOrLoadSocialVideoSegment(id,segment+1,false);}if(progressive!=null){int sourceWidth=Math.max(num(media,"width"),num(media,"media_width"));int sourceHeight=Math.max(num(media,"height"),num(media,"media_height"));boolean portrait=sourceHeight>sourceWidth;int pw=portrait?360:640;int ph=portrait?640:360;int segmentFrame=Math.min(14,(int)(((elapsed%1000L)*15L)/1000L));c.method_25293(progressive,x,y,w,h,(segmentFrame%5)*pw,(segmentFrame/5)*ph,pw,ph,pw*5,ph*3);}else if(atlas!=null&&fps>0&&frames>0&&tw>0&&th>0){int frame=playing?Math.min(frames-1,(int)(elapsed*fps/1000L)):0;int rows=Math.max(1,(frames+columns-1)/columns);int u=(frame%columns)*tw;int v=(frame/columns)*th;c.method_25293(atlas,x,y,w,h,u,v,tw,th,columns*tw,rows*th);}else c.method_25294(x,y,x+w,y+h,-16184042);ModernRenderer.drawCircle(c,x+w/2,y+h/2,12,0x99000000);c.method_25300(tr,playing?"§f■":"§f▶",x+w/2,y+h/2-4,-1);int seconds=Math.max(1,(int)Math.ceil(duration/1000.0));c.method_51433(tr,"§f"+seconds+"s",x+w-tr.method_1727(seconds+"s")-4,y+h-11,-1,false);}

    /**
     * Clicking the playing video stops it; any other video first stops the current one. Audio
     * starts at offset 0, and "video_audio_unavailable" is ignored so silent clips still play.
     */
    private void toggleVideo(JsonObject media){String id=str(media,"media_id");if(id.isBlank())return;if(id.equals(playingVideoId)){stopVideo();return;}stopVideo();playingVideoId=id;playingVideoStartedAt=System.currentTimeMillis();playingVideoDurationMs=Math.max(1,num(media,"duration_ms"));PhoneSocialClient.get().playXVideoAudio(id,playingVideoDurationMs,0f,code->{if(!"video_audio_unavailable".equals(code))failed(code);});}

    /**
     * Resets the playback fields and stops audio; it is called on story close, story change and
     * dispose.
     */
    private void stopVideo(){playingVideoId="";playingVideoStartedAt=0;playingVideoDurationMs=0;PhoneSocialClient.get().stopXVideoAudio();}

    /**
     * Pushed to z 600 and dims the whole screen. Title, placeholder and submit label all depend on
     * the composer kind and the search marker. The text box is 60 px tall for stories and 80 px
     * otherwise.
     */
    private void renderComposer(class_332 c,class_327 tr,int x,int y,int w,int h,double mx,double my,boolean click){boolean dark=PhoneTheme.isDark();c.method_51448().method_22903();c.method_51448().method_46416(0,0,600);c.method_25294(0,0,c.method_51421(),c.method_51443(),0xaa000000);ModernRenderer.drawRoundedRect(c,x,y,w,h,14,dark?-15920096:0xffffffff);ModernRenderer.drawRoundedRect(c,x+2,y+2,w-4,1,0,dark?858965503:573752831);String title=switch(composer){case REPLY->en()?"Reply":"Répondre";case QUOTE->en()?"Quote post":"Citer la publication";case STORY->en()?"New story":"Nouvelle story";case BIO->en()?"Edit profile":"Modifier le profil";default->tagged(composerContext,"mode","").equals("SEARCH")?(en()?"Search":"Recherche"):(en()?"New post":"Nouvelle publication");};drawHead(c,me,x+10,y+8,20);int maxTitleW=Math.max(30,w-62);c.method_51433(tr,(dark?"§f§l":"§0§l")+tr.method_27523(title,maxTitleW),x+34,y+13,PhoneTheme.textPrimary(),false);boolean closeHover=inside(mx,my,x+w-24,y+6,18,18);ModernRenderer.drawRoundedRect(c,x+w-24,y+6,18,18,5,closeHover?(dark?-13154722:-1906448):(dark?1142958908:583783905));c.method_25300(tr,"×",x+w-15,y+10,closeHover?-38037:PhoneTheme.textSecondary());if(click&&closeHover)closeComposer();int boxY=y+32;int boxH=composer==Composer.STORY?60:80;ModernRenderer.drawRoundedRect(c,x+8,boxY,w-16,boxH,8,dark?-16315630:-920071);String placeholder=composer==Composer.STORY?(en()?"Tell your story…":"Racontez votre story…"):tagged(composerContext,"mode","").equals("SEARCH")?(en()?"Player, word or #hashtag…":"Joueur, mot ou #hashtag…"):(en()?"What's happening?":"Quoi de neuf ?");
        // Wrapped lines that would pass the box bottom are not drawn. The counter shows inputLimit
        // minus input length in chars. STORY adds media, visibility and four colour swatches that
        // set storyColor. POST adds media and the release picker. Other kinds get neither.
        List<class_5481> lines=tr.method_1728(class_2561.method_43470(input.isBlank()?(dark?"§7":"§8")+placeholder:input),Math.max(40,w-32));int ly=boxY+8;for(class_5481 line:lines){if(ly>boxY+boxH-12)break;c.method_51430(tr,line,x+14,ly,PhoneTheme.textPrimary(),false);ly+=11;}String remaining=String.valueOf(inputLimit()-input.length());c.method_51433(tr,(dark?"§8":"§7")+remaining,x+w-14-tr.method_1727(remaining),boxY+boxH-10,PhoneTheme.textMuted(),false);int controlsY=boxY+boxH+6;if(composer==Composer.STORY){renderMediaControls(c,tr,x+8,controlsY,w-16,mx,my,click);int auxY=controlsY+34;button(c,tr,x+8,auxY,74,22,visibilityLabel(),mx,my,click,this::cycleVisibility);int[] colors=new int[]{0xff172033,0xff552b72,0xff125d68,0xff7a3145};String[] hex=new String[]{"#172033","#552b72","#125d68","#7a3145"};for(int i=0;i<colors.length;i++){int bx=x+88+i*20;boolean selected=hex[i].equalsIgnoreCase(storyColor);if(selected){ModernRenderer.drawCircle(c,bx+8,auxY+11,9,-13449729);ModernRenderer.drawCircle(c,bx+8,auxY+11,8,-1);}ModernRenderer.drawCircle(c,bx+8,auxY+11,selected?6:7,colors[i]);if(click&&inside(mx,my,bx,auxY,18,22))storyColor=hex[i];}}else if(composer==Composer.POST){renderMediaControls(c,tr,x+8,controlsY,w-16,mx,my,click);int auxY=controlsY+34;button(c,tr,x+8,auxY,32,22,"♫",mx,my,click,this::openReleasePicker);if(!selectedReleaseTitle.isBlank())c.method_51433(tr,"§d"+tr.method_27523(selectedReleaseTitle,w-60),x+44,auxY+7,0xffffffff,false);}
        // While mediaBusy the button reads "Wait" and submitComposer returns at once. The matrix
        // pushed at the top is popped here.
        String submit=tagged(composerContext,"mode","").equals("SEARCH")?(en()?"Search":"Chercher"):composer==Composer.BIO?(en()?"Save":"Sauver"):composer==Composer.STORY?(en()?"Share":"Partager"):(en()?"Publish":"Publier");boolean submitHover=inside(mx,my,x+w-76,y+h-28,68,22);ModernRenderer.drawRoundedRect(c,x+w-76,y+h-28,68,22,7,mediaBusy?-14402733:submitHover?-16732991:-15108398);c.method_25300(tr,mediaBusy?(en()?"Wait…":"Patientez…"):submit,x+w-42,y+h-22,-1);if(click&&submitHover)submitComposer();boolean cancelHover=inside(mx,my,x+8,y+h-28,56,22);ModernRenderer.drawRoundedRect(c,x+8,y+h-28,56,22,7,cancelHover?(dark?-13154722:-3418655):(dark?-870307012:-1906448));c.method_25300(tr,(dark?"§f":"§0")+(en()?"Cancel":"Annuler"),x+36,y+h-22,PhoneTheme.textPrimary());if(click&&cancelHover)closeComposer();c.method_51448().method_22909();}
    /**
     * With a selected file that still exists, shows a thumbnail or a play glyph, the name and a
     * remove button. Otherwise it offers the camera or the gallery.
     */
    private void renderMediaControls(class_332 c,class_327 tr,int x,int y,int w,double mx,double my,boolean click){if(selectedMedia!=null&&selectedMedia.isFile()){ModernRenderer.drawRoundedRect(c,x,y,w,28,7,-15326668);int textX=x+6;if(!isVideo(selectedMedia)){class_2960 screenshotPreview=PhoneTextureManager.getOrLoadScreenshot(selectedMedia);if(screenshotPreview!=null){c.method_25293(screenshotPreview,x+4,y+4,20,20,0,0,20,20,20,20);textX=x+28;}}else {c.method_51433(tr,"§f▶",x+6,y+9,0xffffffff,false);textX=x+20;}String name=selectedMedia.getName();c.method_51433(tr,"§b"+tr.method_27523(name,Math.max(8,w-(textX-x)-24)),textX,y+10,0xffffffff,false);boolean delHover=inside(mx,my,x+w-20,y+4,18,20);c.method_25300(tr,"§c×",x+w-11,y+9,delHover?-44462:-1739917);if(click&&delHover)selectedMedia=null;}else{button(c,tr,x,y,62,22,en()?"📷 Camera":"📷 Caméra",mx,my,click,this::openCameraForComposer);button(c,tr,x+66,y,62,22,en()?"🖼 Gallery":"🖼 Galerie",mx,my,click,this::openGalleryForComposer);}}

    /**
     * Static because the camera screen replaces this one. The draft is saved before the camera
     * opens, gets its file from the camera callback, and is taken by the next render of an
     * instance.
     */
    private static final AtomicReference<CaptureDraft> PENDING_CAPTURE=new AtomicReference<>();
    /**
     * The composer is stored by name and the context as a deep copy, so the draft does not change
     * if live fields change.
     */
    private record CaptureDraft(String composer,String input,JsonObject context,String releaseId,String releaseTitle,String visibility,String color,File file){}
    /**
     * Works only while the phone screen is showing. The picker callback sets selectedMedia on this
     * instance and reopens this app, and then the gallery app is opened.
     */
    private void openGalleryForComposer(){class_310 client=class_310.method_1551();if(client==null||!(client.field_1755 instanceof ModernLeaguePhoneScreen ml))return;GalleryApp.preparePicker(file->{selectedMedia=file;error="";class_437 current=client.field_1755;if(current instanceof ModernLeaguePhoneScreen phone)phone.openApp(ModernLeaguePhoneScreen.AppType.TWITTER);});ml.openApp(ModernLeaguePhoneScreen.AppType.GALLERY);}
    /**
     * Only POST and STORY composers can attach a capture. updateAndGet attaches the file only
     * while a draft still exists, so a draft cleared by resetPendingState stays null.
     */
    private void openCameraForComposer(){if(composer!=Composer.POST&&composer!=Composer.STORY)return;class_310 client=class_310.method_1551();if(client==null||client.field_1755==null)return;PENDING_CAPTURE.set(new CaptureDraft(composer.name(),input,composerContext==null?null:composerContext.deepCopy(),selectedReleaseId,selectedReleaseTitle,storyVisibility,storyColor,null));PhoneCameraScreen.open(client.field_1755,ModernLeaguePhoneScreen.AppType.TWITTER,file->PENDING_CAPTURE.updateAndGet(draft->draft==null?null:new CaptureDraft(draft.composer(),draft.input(),draft.context(),draft.releaseId(),draft.releaseTitle(),draft.visibility(),draft.color(),file)));}
    /**
     * compareAndSet ensures only one render takes a given draft. An unknown composer name falls
     * back to POST, null fields get the field defaults, and a file that no longer exists is
     * dropped.
     */
    private void consumeCapturedMedia(){CaptureDraft draft=PENDING_CAPTURE.get();if(draft==null||!PENDING_CAPTURE.compareAndSet(draft,null))return;try{composer=Composer.valueOf(draft.composer());}catch(Exception ignored){composer=Composer.POST;}input=draft.input()==null?"":draft.input();composerContext=draft.context();selectedReleaseId=draft.releaseId()==null?"":draft.releaseId();selectedReleaseTitle=draft.releaseTitle()==null?"":draft.releaseTitle();storyVisibility=draft.visibility()==null?"PUBLIC":draft.visibility();storyColor=draft.color()==null?"#172033":draft.color();selectedMedia=draft.file()!=null&&draft.file().isFile()?draft.file():null;error="";}
    /**
     * Decides video or image upload by file extension, ignoring case; anything else is uploaded as
     * an image.
     */
    private static boolean isVideo(File file){if(file==null)return false;String name=file.getName().toLowerCase(Locale.ROOT);return name.endsWith(".lwvideo")||name.endsWith(".mp4")||name.endsWith(".webm")||name.endsWith(".mov");}

    /**
     * Pushed to z 800. The progress bar is elapsed over lifetime, clamped to 0..1. Media is fitted
     * by StoryMediaLayout.contain, using texture size when width and height are missing. The body
     * is centred when there is no media, otherwise placed near the bottom. Like merges the server
     * result into the rail, delete appears only for your own story, and 34 px edge strips step
     * between stories.
     */
    private void renderStory(class_332 c,class_327 tr,int x,int y,int w,int h,double mx,double my,boolean click){c.method_51448().method_22903();c.method_51448().method_46416(0,0,800);int color=parseColor(str(activeStory,"background_color"),-15657180);ModernRenderer.drawRoundedRect(c,x,y,w,h,15,color);c.method_25294(x+10,y+9,x+w-10,y+12,0x44ffffff);c.method_25294(x+10,y+9,x+10+Math.round((w-20)*storyProgress()),y+12,-1);drawHead(c,activeStory,x+12,y+20,25);c.method_51433(tr,"§f§l"+trim(str(activeStory,"display_name"),20),x+44,y+23,-1,false);c.method_51433(tr,"§7@"+str(activeStory,"handle")+" · "+storyRemaining(),x+44,y+35,-1,false);c.method_51433(tr,"§f×",x+w-22,y+23,-1,false);if(click&&inside(mx,my,x+w-32,y+15,30,30)){activeStory=null;stopVideo();}JsonObject media=object(activeStory,"media");int mediaY=y+60;int mediaH=h-120;if(media!=null){int mediaWidth=num(media,"width");int mediaHeight=num(media,"height");if(mediaWidth<=0||mediaHeight<=0){int[] dimensions=PhoneTextureManager.getDimensions(str(media,"media_id"));if(dimensions!=null&&dimensions.length>=2){mediaWidth=dimensions[0];mediaHeight=dimensions[1];}}StoryMediaLayout.Frame frame=StoryMediaLayout.contain(mediaWidth,mediaHeight,x+12,mediaY,w-24,mediaH);ModernRenderer.drawRoundedRect(c,frame.x()-2,frame.y()-2,frame.width()+4,frame.height()+4,8,0x66000000);if("VIDEO".equalsIgnoreCase(str(media,"media_kind"))){renderVideo(c,tr,media,frame.x(),frame.y(),frame.width(),frame.height());if(click&&inside(mx,my,frame.x(),frame.y(),frame.width(),frame.height()))toggleVideo(media);}else{class_2960 texture=PhoneTextureManager.getOrLoadSocialMedia(str(media,"media_id"));if(texture!=null)c.method_25293(texture,frame.x(),frame.y(),frame.width(),frame.height(),0,0,frame.width(),frame.height(),frame.width(),frame.height());}}if(!str(activeStory,"body").isBlank()){List<class_5481> lines=tr.method_1728(class_2561.method_43470(str(activeStory,"body")),w-50);int ly=media==null?y+h/2-lines.size()*6:y+h-53;for(class_5481 line:lines){c.method_35719(tr,line,x+w/2,ly,-1);ly+=12;}}action(c,tr,x+18,y+h-23,(bool(activeStory,"liked")?"§c♥ ":"§f♡ ")+num(activeStory,"likes"),mx,my,click,()->PhoneSocialClient.get().likeXStory(str(activeStory,"id"),value->{if(activeStory!=null){activeStory.addProperty("liked",bool(value,"liked"));activeStory.addProperty("likes",num(value,"likes"));mergeStory(activeStory);}},this::failed));action(c,tr,x+w-52,y+h-23,"§f↗",mx,my,click,()->openShare(activeStory,"STORY"));if(bool(activeStory,"mine"))action(c,tr,x+w-88,y+h-23,"§c×",mx,my,click,()->PhoneSocialClient.get().deleteXStory(str(activeStory,"id"),ok->{activeStory=null;loadStories();},this::failed));if(click&&inside(mx,my,x,y+55,34,h-90))previousStory();if(click&&inside(mx,my,x+w-34,y+55,34,h-90))nextStory();c.method_51448().method_22909();}

    /**
     * Draws the contact picker over a dim layer; choosing a contact sends the shared object's id
     * and type by SMS, then closes the picker and shows a toast.
     */
    private void renderShare(class_332 c,class_327 tr,int x,int y,int w,int h,double mx,double my,boolean click){
        // Guards against the picker being closed by the time this runs.
        if(!shareContacts.isOpen()){shareObject=null;return;}
        c.method_25294(0,0,c.method_51421(),c.method_51443(),0x88000000);
        shareContacts.render(c,tr,x,y,w,h,mx,my,click,contact->PhoneSocialClient.get().shareXBySms(str(contact,"uuid"),shareType,str(shareObject,"id"),sent->{shareContacts.close();shareObject=null;showToast(en()?"Shared by SMS":"Partagé par SMS");},this::failed));
        // The picker may close itself during render, so the share target is cleared after it.
        if(!shareContacts.isOpen())shareObject=null;
    }

    /**
     * Pushed to z 880. A click outside the box or on × closes it. Repost sends empty quote text
     * for the post in composerContext. Quote opens a QUOTE composer with that same post.
     */
    private void renderRepostPicker(class_332 c,class_327 tr,int x,int y,int w,int h,double mx,double my,boolean click){boolean dark=PhoneTheme.isDark();c.method_51448().method_22903();c.method_51448().method_46416(0,0,880);c.method_25294(0,0,c.method_51421(),c.method_51443(),0x88000000);ModernRenderer.drawRoundedRect(c,x,y,w,h,12,dark?-15394008:0xffffffff);ModernRenderer.drawRoundedRect(c,x+2,y+2,w-4,1,0,dark?858965503:573752831);c.method_51433(tr,(dark?"§f§l":"§0§l")+(en()?"Share this post":"Partager la publication"),x+11,y+10,PhoneTheme.textPrimary(),false);boolean closeHover=inside(mx,my,x+w-22,y+6,16,16);ModernRenderer.drawRoundedRect(c,x+w-22,y+6,16,16,4,closeHover?(dark?-13154722:-1906448):(dark?1142958908:583783905));c.method_25300(tr,"×",x+w-14,y+9,closeHover?-38037:PhoneTheme.textSecondary());if(click&&(closeHover||!inside(mx,my,x,y,w,h)))repostPicker=false;button(c,tr,x+9,y+34,w-18,23,en()?"Repost":"Reposter",mx,my,click,()->{JsonObject target=composerContext;repostPicker=false;PhoneSocialClient.get().repostXPost(str(target,"id"),"",ok->reloadCurrent(false),this::failed);});button(c,tr,x+9,y+62,w-18,23,en()?"Quote":"Citer",mx,my,click,()->{repostPicker=false;openComposer(Composer.QUOTE,composerContext);});c.method_51448().method_22909();}
    /**
     * Pushed to z 870. Your own posts offer pin and a two-step delete, where the confirm button
     * appears only after confirmDelete is set. Other posts offer mute and report.
     */
    private void renderContextMenu(class_332 c,class_327 tr,int x,int y,int w,int h,double mx,double my,boolean click){boolean dark=PhoneTheme.isDark();c.method_51448().method_22903();c.method_51448().method_46416(0,0,870);ModernRenderer.drawRoundedRect(c,x,y,w,h,12,dark?-15394008:0xffffffff);c.method_51433(tr,(dark?"§f§l":"§0§l")+(en()?"Post actions":"Actions"),x+11,y+10,PhoneTheme.textPrimary(),false);c.method_51433(tr,"§c×",x+w-18,y+9,-1,false);if(click&&inside(mx,my,x+w-28,y,28,28))contextPost=null;int py=y+34;if(bool(contextPost,"mine")){button(c,tr,x+9,py,w-18,23,en()?"Pin on profile":"Épingler au profil",mx,my,click,()->pinPost(contextPost));py+=29;button(c,tr,x+9,py,w-18,23,en()?"Delete post":"Supprimer la publication",mx,my,click,()->confirmDelete=true);py+=29;if(confirmDelete)button(c,tr,x+9,py,w-18,23,en()?"Confirm deletion":"Confirmer la suppression",mx,my,click,()->deletePost(contextPost));}else{button(c,tr,x+9,py,w-18,23,en()?"Mute this account":"Masquer ce compte",mx,my,click,()->muteAuthor(contextPost));py+=29;button(c,tr,x+9,py,w-18,23,en()?"Report this post":"Signaler cette publication",mx,my,click,()->reportPost(contextPost));}c.method_51448().method_22909();}
    /**
     * Pushed to z 920. Only PUBLIC or UNLISTED releases react to hover and click. Rows step 34 px
     * and stop once one would pass 34 px above the bottom. Choosing one stores its id and title
     * for the post.
     */
    private void renderReleasePicker(class_332 c,class_327 tr,int x,int y,int w,int h,double mx,double my,boolean click){boolean dark=PhoneTheme.isDark();c.method_51448().method_22903();c.method_51448().method_46416(0,0,920);ModernRenderer.drawRoundedRect(c,x,y,w,h,12,dark?-15657180:0xffffffff);c.method_51433(tr,(dark?"§f§l":"§0§l")+(en()?"My Cheezy creations":"Mes créations Cheezy"),x+11,y+11,PhoneTheme.textPrimary(),false);c.method_51433(tr,"§c×",x+w-19,y+10,-1,false);if(click&&inside(mx,my,x+w-28,y,28,28))releasePicker=false;int py=y+36;if(releases.isEmpty())empty(c,tr,en()?"Publish a Cheezy project first":"Publiez d'abord un projet Cheezy",x,py,w);for(JsonElement e:releases){if(!e.isJsonObject()||py>y+h-34)break;JsonObject row=e.getAsJsonObject();boolean allowed="PUBLIC".equalsIgnoreCase(str(row,"visibility"))||"UNLISTED".equalsIgnoreCase(str(row,"visibility"));boolean hover=allowed&&inside(mx,my,x+8,py,w-16,29);ModernRenderer.drawRoundedRect(c,x+8,py,w-16,29,8,hover?1144178175:PhoneTheme.bgSecondary());c.method_51433(tr,(allowed?(dark?"§d♫ §f":"§d♫ §0"):(dark?"§8◆ §7":"§8◆ §8"))+tr.method_27523(str(row,"title"),w-45),x+16,py+10,PhoneTheme.textPrimary(),false);if(click&&hover){selectedReleaseId=str(row,"release_id");selectedReleaseTitle=str(row,"title");releasePicker=false;}py+=34;}c.method_51448().method_22909();}

    /**
     * Static panel with no controls; shown instead of content while the error is
     * "discord_link_required".
     */
    private void renderDiscordLock(class_332 c,class_327 tr,int x,int y,int w,int h){boolean dark=PhoneTheme.isDark();ModernRenderer.drawRoundedRect(c,x+15,y+h/2-55,w-30,110,13,PhoneTheme.bgSecondary());c.method_25300(tr,"§b§lPokéSnap VelneZa",x+w/2,y+h/2-35,-1);c.method_25300(tr,(dark?"§f":"§0§l")+(en()?"Discord verification required":"Vérification Discord requise"),x+w/2,y+h/2-12,PhoneTheme.textPrimary());c.method_25300(tr,(dark?"§7":"§8")+(en()?"Link your account to publish and interact.":"Liez votre compte pour publier et interagir."),x+w/2,y+h/2+5,PhoneTheme.textSecondary());c.method_25300(tr,"§8/discord link",x+w/2,y+h/2+27,PhoneTheme.textMuted());}

    /**
     * Fills me, posts, the first cursor, stories, notifications (empty when missing), revision and
     * discover in one response. discover keeps only the trends, with empty people and posts until
     * a search. The queued shared link is applied right after loading.
     */
    private void bootstrap(){loading=true;error="";PhoneSocialClient.get().loadXBootstrap(value->{me=object(value,"me");JsonObject feed=object(value,"feed");posts=feed==null?new JsonArray():array(feed,"items");nextCursor=nullableLong(feed,"next_cursor");JsonObject storyEnvelope=object(value,"stories");stories=storyEnvelope==null?new JsonArray():array(storyEnvelope,"items");notifications=object(value,"notifications");if(notifications==null)notifications=new JsonObject();JsonArray initialTrends=value.has("trends")&&value.get("trends").isJsonArray()?value.getAsJsonArray("trends"):new JsonArray();discover=new JsonObject();discover.add("trends",initialTrends);discover.add("people",new JsonArray());discover.add("posts",new JsonArray());revision=lng(value,"revision");loaded=true;loading=false;error="";consumePendingSharedTarget();},this::failed);}
    /**
     * Strips the "x:post:" (7 chars) or "x:story:" (8 chars) prefix. A story missing from the
     * loaded list triggers one fetch of stories and one more lookup.
     */
    private void consumePendingSharedTarget(){if(!loaded)return;String p=pendingSharedTarget;if(p==null||p.isBlank())return;pendingSharedTarget=null;if(p.startsWith("x:post:"))openThread(p.substring(7));else if(p.startsWith("x:story:")){String id=p.substring(8);findAndOpenStory(id);if(activeStory==null)PhoneSocialClient.get().loadXStories(value->{stories=array(value,"items");findAndOpenStory(id);},this::failed);}}
    /**
     * Resets scroll and error, closes any composer and reloads with loading on; the loading text
     * shows only before the first load.
     */
    private void openSection(Section next){section=next;scroll=0;targetScroll=0;error="";composer=Composer.NONE;reloadCurrent(true);}
    /**
     * Requests the first page for the section. THREAD reloads the replies of the current parent,
     * or just clears loading when no parent is loaded.
     */
    private void reloadCurrent(boolean showLoader){if(showLoader)loading=true;switch(section){case HOME->PhoneSocialClient.get().loadXFeed(feedMode,"",null,this::receiveFeed,this::failed);case DISCOVER->PhoneSocialClient.get().loadXDiscover(search,value->{discover=value;loading=false;loaded=true;},this::failed);case ALERTS->loadNotifications(true);case PROFILE->loadProfile();case SAVED->PhoneSocialClient.get().loadXBookmarks(null,this::receiveFeed,this::failed);case THREAD->{JsonObject p=object(thread,"parent");if(p!=null)PhoneSocialClient.get().loadXReplies(str(p,"id"),null,value->{thread=value;loading=false;loaded=true;},this::failed);else loading=false;}}}
    /**
     * Replaces the shared posts list and keeps the highest revision seen.
     */
    private void receiveFeed(JsonObject value){posts=array(value,"items");nextCursor=nullableLong(value,"next_cursor");revision=Math.max(revision,lng(value,"revision"));loading=false;loadingMore=false;loaded=true;error="";}
    /**
     * Choosing the active mode does nothing; otherwise it scrolls to the top and reloads.
     */
    private void switchFeed(String mode){if(mode.equals(feedMode))return;feedMode=mode;scroll=0;targetScroll=0;reloadCurrent(true);}
    /**
     * Does not set loading. The response replaces discover whole, including trends.
     */
    private void searchDiscover(String query){search=query;scroll=0;targetScroll=0;PhoneSocialClient.get().loadXDiscover(query,value->discover=value,this::failed);}
    /**
     * Clears profile and posts at once so the previous profile never shows under the new header.
     */
    private void openProfile(String who){if(who==null||who.isBlank())return;profileWho=who;section=Section.PROFILE;profileTab=ProfileTab.POSTS;profile=null;posts=new JsonArray();scroll=0;targetScroll=0;loadProfile();}
    /**
     * Two requests: the profile first, then posts for the resolved uuid and the current tab. When
     * me is not loaded yet, the literal "me" is sent. switchProfileTab clears posts and repeats
     * both requests.
     */
    private void loadProfile(){String who="me".equals(profileWho)&&me!=null?str(me,"player_uuid"):profileWho;if(who==null||who.isBlank()){loading=false;return;}PhoneSocialClient.get().loadXProfile(who,value->{profile=value;String resolved=str(value,"player_uuid");PhoneSocialClient.get().loadXProfilePosts(resolved,profileTab.name(),null,this::receiveFeed,this::failed);},this::failed);}private void switchProfileTab(ProfileTab tab){if(profileTab==tab)return;profileTab=tab;posts=new JsonArray();scroll=0;targetScroll=0;loadProfile();}
    /**
     * The old thread stays in the field until the new replies arrive.
     */
    private void openThread(String id){if(id==null||id.isBlank())return;section=Section.THREAD;scroll=0;targetScroll=0;loading=true;PhoneSocialClient.get().loadXReplies(id,null,value->{thread=value;loading=false;loaded=true;},this::failed);}
    /**
     * With markRead and unread above 0, tells the server the items are read and sets the local
     * count to 0 on success; a failure there is ignored.
     */
    private void loadNotifications(boolean markRead){PhoneSocialClient.get().loadXNotifications(null,value->{notifications=value;loading=false;loaded=true;if(markRead&&num(value,"unread")>0)PhoneSocialClient.get().readXNotifications(ok->notifications.addProperty("unread",0),ignored->{});},this::failed);}
    /**
     * openStory shows the story right away, starts a video story playing, and replaces it with the
     * server's viewed copy, which mergeStory writes back into the rail by id. findAndOpenStory
     * searches only the loaded stories.
     */
    private void loadStories(){PhoneSocialClient.get().loadXStories(value->stories=array(value,"items"),this::failed);}private void openStory(JsonObject story){stopVideo();activeStory=story;JsonObject media=object(story,"media");if(media!=null&&"VIDEO".equalsIgnoreCase(str(media,"media_kind")))toggleVideo(media);PhoneSocialClient.get().markXStoryViewed(str(story,"id"),value->{activeStory=value;mergeStory(value);},this::failed);}private void findAndOpenStory(String id){for(JsonElement e:stories)if(e.isJsonObject()&&id.equals(str(e.getAsJsonObject(),"id"))){openStory(e.getAsJsonObject());return;}}private void mergeStory(JsonObject value){for(int i=0;i<stories.size();i++){if(str(stories.get(i).getAsJsonObject(),"id").equals(str(value,"id"))){stories.set(i,value);return;}}}
    /**
     * Past the last story the viewer closes, while previousStory on the first does nothing;
     * storyIndex returns -1 when the active story is not in the rail.
     */
    private void nextStory(){int i=storyIndex();if(i>=0&&i+1<stories.size())openStory(stories.get(i+1).getAsJsonObject());else {activeStory=null;stopVideo();}}private void previousStory(){int i=storyIndex();if(i>0)openStory(stories.get(i-1).getAsJsonObject());}private int storyIndex(){if(activeStory==null)return -1;for(int i=0;i<stories.size();i++)if(str(stories.get(i).getAsJsonObject(),"id").equals(str(activeStory,"id")))return i;return -1;}

    /**
     * Clears text, media, the busy flag and error. The selected release is kept, since only
     * closeComposer clears it.
     */
    private void openComposer(Composer next,JsonObject context){composer=next;composerContext=context;input="";selectedMedia=null;mediaBusy=false;error="";}
    private void closeComposer(){composer=Composer.NONE;composerContext=null;input="";selectedReleaseTitle="";selectedReleaseId="";selectedMedia=null;mediaBusy=false;}
    /**
     * Trims the text, then handles search, bio, story, reply, quote and finally post, in that
     * order. An empty story needs media, and replies and quotes need text. A new post is empty
     * only when it has no text, no release and no media.
     */
    private void submitComposer(){if(mediaBusy)return;String value=input.trim();if(tagged(composerContext,"mode","").equals("SEARCH")){search=value;closeComposer();searchDiscover(search);return;}if(composer==Composer.BIO){JsonObject body=new JsonObject();body.addProperty("bio",value);PhoneSocialClient.get().patch("/x/profile",body,result->{profile=result.getAsJsonObject();me=profile;closeComposer();showToast(en()?"Profile updated":"Profil mis à jour");},this::failed);return;}if(composer==Composer.STORY){if(value.isBlank()&&selectedMedia==null){failed("invalid_story");return;}publishStory(value);return;}if(composer==Composer.REPLY){if(value.isBlank()){failed("invalid_post");return;}String postId=str(composerContext,"id");PhoneSocialClient.get().replyXPost(postId,value,result->{closeComposer();openThread(postId);},this::failed);return;}if(composer==Composer.QUOTE){if(value.isBlank()){failed("invalid_post");return;}PhoneSocialClient.get().repostXPost(str(composerContext,"id"),value,result->{closeComposer();openSection(Section.HOME);},this::failed);return;}if(value.isBlank()&&selectedReleaseId.isBlank()&&selectedMedia==null){failed("invalid_post");return;}publishPost(value);}
    /**
     * Without media, one createPost call. With media, the file is uploaded first, as video or
     * image by extension, and the returned row id goes to createPost. Either failure clears
     * mediaBusy.
     */
    private void publishPost(String value){File media=selectedMedia;if(media==null){PhoneSocialClient.get().createPost(value,(String)null,selectedReleaseId,result->{closeComposer();openSection(Section.HOME);},this::failed);return;}mediaBusy=true;java.util.function.Consumer<JsonObject> uploaded=row->PhoneSocialClient.get().createPost(value,str(row,"id"),selectedReleaseId,result->{closeComposer();openSection(Section.HOME);},error->{mediaBusy=false;failed(error);});java.util.function.Consumer<String> failed=error->{mediaBusy=false;failed(error);};if(isVideo(media))PhoneSocialClient.get().uploadVideo(media,uploaded,failed);else PhoneSocialClient.get().uploadImage(media,uploaded,failed);}
    /**
     * The media kind is TEXT without a file, otherwise VIDEO or IMAGE by extension, following the
     * same upload-then-create chain as posts.
     */
    private void publishStory(String value){File media=selectedMedia;if(media==null){PhoneSocialClient.get().createXStory(value,null,"TEXT",storyVisibility,storyColor,story->{closeComposer();loadStories();showToast(en()?"Story published for 24h":"Story publiée pour 24 h");},this::failed);return;}mediaBusy=true;java.util.function.Consumer<JsonObject> uploaded=row->PhoneSocialClient.get().createXStory(value,str(row,"id"),isVideo(media)?"VIDEO":"IMAGE",storyVisibility,storyColor,story->{closeComposer();loadStories();showToast(en()?"Story published for 24h":"Story publiée pour 24 h");},error->{mediaBusy=false;failed(error);});java.util.function.Consumer<String> failed=error->{mediaBusy=false;failed(error);};if(isVideo(media))PhoneSocialClient.get().uploadVideo(media,uploaded,failed);else PhoneSocialClient.get().uploadImage(media,uploaded,failed);}
    /**
     * The picker opens only when the response arrives; a response without "releases" gives an
     * empty list.
     */
    private void openReleasePicker(){CheezyApi.releases(true,response->{releases=response.has("releases")?response.getAsJsonArray("releases"):new JsonArray();releasePicker=true;});}
    /**
     * toggleRelease stops playback when the same release is clicked again. Otherwise it fetches
     * the release, fails with a code if success, release or project is missing, stops any current
     * playback, then plays and records the play. openShare stores the object and type and opens
     * the contact picker.
     */
    private void toggleRelease(String id){if(id==null||id.isBlank())return;if(id.equals(playingReleaseId)){CheezyTransportEngine.stop();playingReleaseId="";return;}CheezyApi.release(id,response->{if(!response.has("success")||!response.get("success").getAsBoolean()||!response.has("release")){failed("release_not_found");return;}JsonObject release=response.getAsJsonObject("release");if(!release.has("project")||!release.get("project").isJsonObject()){failed("invalid_release");return;}CheezyTransportEngine.stop();CheezyTransportEngine.play(CheezyProject.fromJson(release.getAsJsonObject("project")));playingReleaseId=id;CheezyApi.played(id);});}private void openShare(JsonObject object,String type){shareObject=object;shareType=type;shareContacts.open();}
    /**
     * Pinning patches the profile and replaces profile with the result. Delete and mute reload the
     * current view, and report sends the fixed reason "inappropriate_content". Each closes the
     * context menu on success.
     */
    private void pinPost(JsonObject post){JsonObject body=new JsonObject();body.addProperty("pinned_post_id",str(post,"id"));PhoneSocialClient.get().patch("/x/profile",body,result->{contextPost=null;profile=result.getAsJsonObject();showToast(en()?"Post pinned":"Publication épinglée");},this::failed);}private void deletePost(JsonObject post){PhoneSocialClient.get().deleteXPost(str(post,"id"),ok->{contextPost=null;confirmDelete=false;reloadCurrent(false);},this::failed);}private void muteAuthor(JsonObject post){PhoneSocialClient.get().put("/x/mute/"+str(post,"author_uuid"),new JsonObject(),ok->{contextPost=null;reloadCurrent(false);showToast(en()?"Account muted":"Compte masqué");},this::failed);}private void reportPost(JsonObject post){PhoneSocialClient.get().reportX("POST",str(post,"id"),"inappropriate_content",ok->{contextPost=null;showToast(en()?"Report sent":"Signalement envoyé");},this::failed);}
    /**
     * Fires when targetScroll is within 55 px of the end; content 1000 and viewport 300 give 645.
     * Items are deep-copied onto posts up to 160, and at 160 the cursor is nulled to stop paging.
     * Only HOME, PROFILE and SAVED page.
     */
    private void maybeLoadMore(){if(loading||loadingMore||nextCursor==null||targetScroll<Math.max(0,contentHeight-viewportHeight-55))return;loadingMore=true;java.util.function.Consumer<JsonObject> append=value->{JsonArray more=array(value,"items");for(JsonElement e:more){if(posts.size()>=160)break;posts.add(e.deepCopy());}nextCursor=posts.size()>=160?null:nullableLong(value,"next_cursor");loadingMore=false;};switch(section){case HOME->PhoneSocialClient.get().loadXFeed(feedMode,"",nextCursor,append,this::failed);case PROFILE->PhoneSocialClient.get().loadXProfilePosts(str(profile,"player_uuid"),profileTab.name(),nextCursor,append,this::failed);case SAVED->PhoneSocialClient.get().loadXBookmarks(nextCursor,append,this::failed);default->loadingMore=false;}}
    /**
     * A null code becomes "network_error". Setting loaded stops render from calling bootstrap
     * again, and "pokesnap_closed" also marks the service unavailable client-wide. showToast lasts
     * 2400 ms and clears error.
     */
    private void failed(String code){loading=false;loadingMore=false;loaded=true;error=code==null?"network_error":code;if("pokesnap_closed".equals(error))PhoneSocialClient.get().markPokeSnapUnavailable();}private void showToast(String message){toast=message;toastUntil=System.currentTimeMillis()+2400;error="";}
    /**
     * Keys go to the story viewer, then the share picker, then the context menu, then the
     * composer. Key 256 closes the first of these. Key 259 removes one code point so surrogate
     * pairs go whole. Key 257 submits, or adds a newline when modifier bit 1 is set and there is
     * room.
     */
    public boolean keyPressed(int key,int scan,int mods){if(activeStory!=null&&key==256){activeStory=null;return true;}if(shareObject!=null){if(!shareContacts.isOpen()||key==256){shareContacts.close();shareObject=null;return true;}if(shareContacts.keyPressed(key)){if(!shareContacts.isOpen())shareObject=null;return true;}}if(contextPost!=null&&key==256){contextPost=null;return true;}if(composer==Composer.NONE)return false;if(key==259&&!input.isEmpty()){input=input.substring(0,input.offsetByCodePoints(input.length(),-1));return true;}if(key==257){if((mods&1)!=0&&input.length()<inputLimit())input+="\n";else submitComposer();return true;}if(key==256){closeComposer();return true;}return false;}
    /**
     * The share picker gets typed chars first. The composer rejects control characters and
     * anything at the limit, which is counted in UTF-16 chars: 280 for bio and story, 80 for
     * search, 500 otherwise.
     */
    public boolean charTyped(char c,int mods){if(shareObject!=null){if(!shareContacts.isOpen())shareObject=null;else if(shareContacts.charTyped(c))return true;}if(composer==Composer.NONE||Character.isISOControl(c)||input.length()>=inputLimit())return false;input+=c;return true;}private int inputLimit(){return composer==Composer.BIO||composer==Composer.STORY?280:tagged(composerContext,"mode","").equals("SEARCH")?80:500;}

    /**
     * Keys by dashless lower-case uuid, else by lower-case name. A resolved skin is cached only
     * when it differs from the default skin for the uuid (or the name-based offline uuid). A
     * default skin retries after 2.5 s and no skin after 5 s. Two 8x8 regions of the 64x64 texture
     * are drawn, the second over the first, and any exception falls back to a grey circle.
     */
    private void drawHead(class_332 c,JsonObject source,int x,int y,int size){if(source==null)return;long generation=SocialPlayerSkinResolver.cacheGeneration();if(generation!=skinCacheGeneration){skinCacheGeneration=generation;skinCache.clear();missingSkinRetryAt.clear();}String uuid=str(source,"player_uuid");if(uuid.isBlank())uuid=str(source,"author_uuid");if(uuid.isBlank())uuid=str(source,"uuid");String name=str(source,"username");if(name.isBlank())name=str(source,"display_name");String key=!uuid.isBlank()?uuid.replace("-","").toLowerCase(Locale.ROOT):name.toLowerCase(Locale.ROOT);try{class_8685 skin=skinCache.get(key);long now=System.currentTimeMillis();if(skin==null&&now>=missingSkinRetryAt.getOrDefault(key,0L)){skin=SocialPlayerSkinResolver.resolve(class_310.method_1551(),uuid,name);if(skin!=null){UUID uid=SocialPlayerSkinResolver.parseUuid(uuid);if(uid==null&&!name.isBlank())uid=UUID.nameUUIDFromBytes(("OfflinePlayer:"+name.trim()).getBytes(StandardCharsets.UTF_8));class_8685 defSkin=uid!=null?class_1068.method_4648(uid):null;if(defSkin!=null&&!skin.comp_1626().equals(defSkin.comp_1626())){skinCache.put(key,skin);missingSkinRetryAt.remove(key);}else missingSkinRetryAt.put(key,now+2500L);}else missingSkinRetryAt.put(key,now+5000L);}if(skin!=null){c.method_25293(skin.comp_1626(),x,y,size,size,8,8,8,8,64,64);c.method_25293(skin.comp_1626(),x,y,size,size,40,8,8,8,64,64);return;}}catch(Throwable ignored){}ModernRenderer.drawCircle(c,x+size/2,y+size/2,size/2,-13156015);}
    /**
     * The thumb is at least 15 px. With h 200, viewport 200, content 800 and targetScroll 300, the
     * thumb is 50 px at y+75.
     */
    private void renderScrollbar(class_332 c,int x,int y,int h){if(contentHeight<=viewportHeight)return;int thumb=Math.max(15,h*viewportHeight/contentHeight);int range=Math.max(1,h-thumb);int max=Math.max(1,contentHeight-viewportHeight);int ty=y+Math.round(range*targetScroll/max);ModernRenderer.drawRoundedRect(c,x,y,2,h,1,858469444);ModernRenderer.drawRoundedRect(c,x,ty,2,thumb,1,-1439513089);}
    /**
     * Like button and action, runs its callback inside render on the frame of a click.
     */
    private void pill(class_332 c,class_327 tr,int x,int y,int w,int h,String text,boolean active,double mx,double my,boolean click,Runnable runnable){boolean dark=PhoneTheme.isDark();boolean hover=inside(mx,my,x,y,w,h);int bg=active?-14582624:hover?(dark?-14273978:-1906448):PhoneTheme.bgTertiary();ModernRenderer.drawRoundedRect(c,x,y,w,h,Math.min(9,h/2),bg);String col=active?"§f":dark?"§7":"§8";c.method_25300(tr,col+text,x+w/2,y+(h-8)/2,PhoneTheme.textPrimary());if(click&&hover)runnable.run();}
    /**
     * The button's whole rect is the hit area; hover changes the fill.
     */
    private void button(class_332 c,class_327 tr,int x,int y,int w,int h,String text,double mx,double my,boolean click,Runnable runnable){boolean dark=PhoneTheme.isDark();boolean hover=inside(mx,my,x,y,w,h);ModernRenderer.drawRoundedRect(c,x,y,w,h,7,hover?(dark?-14184786:-16612153):PhoneTheme.bgTertiary());c.method_25300(tr,(hover?"§f":dark?"§f":"§0")+text,x+w/2,y+(h-8)/2,PhoneTheme.textPrimary());if(click&&hover)runnable.run();}
    /**
     * The hit box is max(24, text width plus 8) wide and 18 high, starting 3 px left of and 4 px
     * above the text.
     */
    private void action(class_332 c,class_327 tr,int x,int y,String text,double mx,double my,boolean click,Runnable runnable){boolean dark=PhoneTheme.isDark();int pw=Math.max(24,tr.method_1727(text)+8);boolean hover=inside(mx,my,x-3,y-4,pw,18);c.method_51433(tr,(hover?(dark?"§f":"§0"):(dark?"§7":"§8"))+text,x,y,PhoneTheme.textSecondary(),false);if(click&&hover)runnable.run();}
    private void empty(class_332 c,class_327 tr,String text,int x,int y,int w){c.method_25300(tr,(PhoneTheme.isDark()?"§7":"§8")+text,x+w/2,y+27,PhoneTheme.textSecondary());}private static void centered(class_332 c,class_327 tr,String text,int x,int y,int w,int h){c.method_25300(tr,(PhoneTheme.isDark()?"§7":"§8")+text,x+w/2,y+h/2,PhoneTheme.textSecondary());}private String identity(JsonObject value){String tag=str(value,"community_tag");String rank=str(value,"rank_token");String handleColor=PhoneTheme.isDark()?"§7@":"§8@";return(tag.isBlank()?"":"§5["+tag+"] ")+(rank.isBlank()?"":"§b["+rank+"] ")+handleColor+str(value,"handle");}private String notificationText(String type,String actor){return switch(type){case "LIKE"->en()?actor+" liked your post":actor+" a aimé votre publication";case "REPLY"->en()?actor+" replied to you":actor+" vous a répondu";case "REPOST"->en()?actor+" reposted you":actor+" vous a reposté";case "QUOTE"->en()?actor+" quoted your post":actor+" a cité votre publication";case "FOLLOW"->en()?actor+" followed you":actor+" vous suit";case "MENTION"->en()?actor+" mentioned you":actor+" vous a mentionné";case "STORY_LIKE"->en()?actor+" liked your story":actor+" a aimé votre story";default->actor+" · "+type;};}
    /**
     * storyRemaining shows whole hours, else minutes with a minimum of 1: 5 400 000 ms shows 1h
     * and 20 000 ms shows 1m. trim with max 8 turns "abcdefghij" into "abcdefg…". The getters
     * return defaults on missing, null or wrongly typed values. parseColor adds full alpha, so
     * "#172033" becomes 0xff172033, and bad input returns the fallback.
     */
    private String visibilityLabel(){return switch(storyVisibility){case "FOLLOWERS"->en()?"Followers":"Abonnés";case "CONTACTS"->en()?"Contacts":"Contacts";default->en()?"Everyone":"Tout le monde";};}private void cycleVisibility(){storyVisibility=switch(storyVisibility){case "PUBLIC"->"FOLLOWERS";case "FOLLOWERS"->"CONTACTS";default->"PUBLIC";};}private float storyProgress(){long start=lng(activeStory,"created_at_ms");long end=lng(activeStory,"expires_at_ms");if(end<=start)return 0;return class_3532.method_15363((System.currentTimeMillis()-start)/(float)(end-start),0,1);}private String storyRemaining(){long left=Math.max(0,lng(activeStory,"expires_at_ms")-System.currentTimeMillis());long hours=left/3_600_000L;return hours>0?hours+"h":Math.max(1,left/60_000L)+"m";}private String date(long value){return value<=0?"":DisplayTimeZone.format(value,en()?"MM/dd HH:mm":"dd/MM HH:mm",en());}private int unread(){return num(notifications,"unread");}private static boolean inside(double mx,double my,int x,int y,int w,int h){return mx>=x&&mx<=x+w&&my>=y&&my<=y+h;}private static String trim(String value,int max){value=value==null?"":value;return value.length()<=max?value:value.substring(0,Math.max(0,max-1))+"…";}private static String str(JsonObject o,String k){try{return o!=null&&o.has(k)&&!o.get(k).isJsonNull()?o.get(k).getAsString():"";}catch(Exception ignored){return"";}}private static int num(JsonObject o,String k){try{return o!=null&&o.has(k)&&!o.get(k).isJsonNull()?o.get(k).getAsInt():0;}catch(Exception ignored){return 0;}}private static long lng(JsonObject o,String k){try{return o!=null&&o.has(k)&&!o.get(k).isJsonNull()?o.get(k).getAsLong():0;}catch(Exception ignored){return 0;}}private static boolean bool(JsonObject o,String k){try{return o!=null&&o.has(k)&&!o.get(k).isJsonNull()&&o.get(k).getAsBoolean();}catch(Exception ignored){return false;}}private static JsonObject object(JsonObject o,String k){try{return o!=null&&o.has(k)&&o.get(k).isJsonObject()?o.getAsJsonObject(k):null;}catch(Exception ignored){return null;}}private static JsonArray array(JsonObject o,String k){try{return o!=null&&o.has(k)&&o.get(k).isJsonArray()?o.getAsJsonArray(k):new JsonArray();}catch(Exception ignored){return new JsonArray();}}private static Long nullableLong(JsonObject o,String k){try{return o!=null&&o.has(k)&&!o.get(k).isJsonNull()?o.get(k).getAsLong():null;}catch(Exception ignored){return null;}}private static JsonObject tagged(String mode){JsonObject value=new JsonObject();value.addProperty("mode",mode);return value;}private static String tagged(JsonObject o,String k,String fallback){String value=str(o,k);return value.isBlank()?fallback:value;}private static int parseColor(String value,int fallback){try{return 0xff000000|Integer.parseInt(value.replace("#",""),16);}catch(Exception ignored){return fallback;}}
    /**
     * Maps server codes to localized messages; an unknown code is shown with underscores replaced
     * by spaces, so "foo_bar" shows "foo bar".
     */
    private String translated(String code){return switch(String.valueOf(code)){case "discord_link_required"->en()?"Link Discord to use X":"Liez Discord pour utiliser X";case "x_content_blocked"->en()?"This content is not allowed":"Ce contenu n'est pas autorisé";case "velneza_communication_muted"->en()?"Public LW communications are currently muted":"Vos communications publiques LW sont actuellement suspendues";case "x_rate_limited"->en()?"Please wait before trying again":"Patientez avant de recommencer";case "contact_required"->en()?"This player must be a PokéPhone contact":"Ce joueur doit être un contact PokéPhone";case "invalid_story"->en()?"Write something for your story":"Écrivez quelque chose pour votre story";case "invalid_post"->en()?"Your post is empty":"Votre publication est vide";case "network_error"->en()?"Network unavailable":"Réseau indisponible";case "player_blocked"->en()?"This interaction is blocked":"Cette interaction est bloquée";case "x_profile_unavailable"->en()?"This player has no verified X profile":"Ce joueur n'a pas de profil X vérifié";case "pokesnap_closed"->en()?"Poké-Snap is temporarily unavailable":"Poké-Snap est temporairement indisponible";
        // All six invalid_video_* codes share one message, as do the two processing and upload
        // failures.
        case "invalid_video_signature","invalid_video_dimensions","invalid_video_stream","invalid_video_timing","invalid_video_frame","invalid_video_audio"->en()?"Unsupported or incomplete video":"Vidéo non prise en charge ou incomplète";case "video_duration_rejected"->en()?"Video must be 7 seconds or shorter":"La vidéo doit durer 7 secondes maximum";case "video_audio_processing_failed"->en()?"Video audio processing failed":"Le traitement audio de la vidéo a échoué";case "video_processing_failed","video_upload_failed"->en()?"Video processing failed":"Échec du traitement de la vidéo";default->String.valueOf(code).replace('_',' ');};}
    /**
     * setScrollOffset is ignored while an overlay is open, and render applies the upper bound.
     * dispose() sets disposed, unregisters the listener, stops release and video playback and
     * empties both skin maps.
     */
    public void setScrollOffset(float value){if(!hasModalOpen())targetScroll=Math.max(0,value);}public float getScrollOffset(){return targetScroll;}public void dispose(){disposed=true;PhoneSocialClient.get().removeListener(realtime);CheezyTransportEngine.stop();stopVideo();skinCache.clear();missingSkinRetryAt.clear();}
}
