/*
 * Connects an active phone call to Simple Voice Chat on the client. update reads the backend's
 * call JSON and starts or stops Opus codecs and a static output channel. While audio is up, one
 * daemon thread runs every 20 ms: it encodes the mixed microphone and nearby voices into
 * PHONE_CALL_AUDIO packets, plays one buffered incoming frame and expires idle speaker streams.
 * Incoming frames arrive through the social listener that attach registers and wait in a
 * sequence-ordered jitter buffer, while PHONE_SPEAKER_AUDIO from other calls plays through entity
 * channels. The client tick refreshes player distances every 100 ms, and these decide which nearby
 * voices are mixed and when phone playback is muted.
 */
package net.velneza.client.phone.social;

import com.google.gson.JsonObject;

import de.maxhenkel.voicechat.api.VoicechatClientApi;
import de.maxhenkel.voicechat.api.audiochannel.ClientEntityAudioChannel;
import de.maxhenkel.voicechat.api.audiochannel.ClientStaticAudioChannel;
import de.maxhenkel.voicechat.api.opus.OpusDecoder;
import de.maxhenkel.voicechat.api.opus.OpusEncoder;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.velneza.VelneZaMod;
import net.velneza.client.integration.VoiceChatIntegration;
import net.velneza.client.phone.PhoneDataManager;
import net.velneza.client.session.SessionManager;
import net.velneza.items.ItemBackendClient;
import net.velneza.util.VelneZaDiagnostics;
import net.velneza.util.VelneZaTime;
import net.minecraft.class_310;
import net.minecraft.class_742;

/**
 * Single shared instance. Volatile fields are read by the tick thread, the playback thread and the
 * social listener, and call changes go through synchronized methods.
 */
public final class PhoneCallAudioManager {
    private final static PhoneCallAudioManager INSTANCE = new PhoneCallAudioManager();
    public static PhoneCallAudioManager get(){return INSTANCE;}
    /**
     * receivedAt lets drainJitter release a lone frame once it has waited 60 ms.
     */
    private record AudioFrame(int sequence,byte[] opus,long receivedAt){}
    /**
     * Makes attach idempotent, so the listener and tick handler are registered only once.
     */
    private final AtomicBoolean attached=new AtomicBoolean();
    private final AtomicInteger outgoingSequence=new AtomicInteger();
    /**
     * Keyed by sequence, so firstEntry is the oldest pending frame. It is guarded by its own
     * monitor and capped at 12 entries.
     */
    private final TreeMap<Integer,AudioFrame> jitter=new TreeMap<>();
    /**
     * 960 samples is 20 ms of 48 kHz mono, which matches the 20 ms pump period and the
     * opus-48k-mono codec tag.
     */
    private static final int MIX_SAMPLES=960;
    private final Object outgoingMixLock=new Object();
    // Local microphone and nearby voices are accumulated separately so nearby contributions can be
    // scaled by their count before they are mixed with the microphone.
    private final int[] outgoingLocalMix=new int[MIX_SAMPLES];
    private final int[] outgoingNearbyMix=new int[MIX_SAMPLES];
    /**
     * Reused on every flush. Only the single playback thread reads it after leaving the mix lock.
     */
    private final short[] outgoingPcm=new short[MIX_SAMPLES];
    private boolean outgoingLocalTouched;
    private boolean outgoingNearbyTouched;
    /**
     * Number of nearby frames mixed since the last flush, capped at 16. It is used as the divisor
     * for the nearby mix.
     */
    private int nearbyContributions;
    /**
     * Squared distances from the local player to at most 8 of the nearest players within 10
     * blocks. tick replaces the whole immutable map.
     */
    private volatile Map<UUID,Double>nearbyDistances=Map.of();
    /**
     * Squared distances from the call peer to those same players, used to skip voices the peer
     * already hears directly.
     */
    private volatile Map<UUID,Double>peerDistances=Map.of();
    private final Map<String,SpeakerStream>speakerStreams=new ConcurrentHashMap<>();
    /**
     * One daemon thread, so flush and drain never run concurrently.
     */
    private final ScheduledThreadPoolExecutor playback=new ScheduledThreadPoolExecutor(1,r->{Thread t=new Thread(r,"VelneZa-Phone-Jitter");t.setDaemon(true);return t;});
    private volatile ScheduledFuture<?>playbackTask;
    private volatile String callId="";
    private volatile long expiresAt;
    private volatile OpusEncoder encoder;
    private volatile OpusDecoder decoder;
    private volatile ClientStaticAudioChannel output;
    private volatile boolean audioAvailable;
    /**
     * Highest incoming sequence already decoded, or -1 before the first frame. Older or equal
     * sequences are dropped.
     */
    private volatile int lastPlayed=-1;
    private volatile UUID peerUuid;
    private volatile boolean speakerMode;
    private volatile long lastDistanceRefresh;
    /**
     * Set by setSpeakerMode until the backend echoes the mode. tick reconciles if no echo arrives
     * within 1.5 s.
     */
    private volatile boolean speakerModePending;
    private volatile long speakerModeRequestedAt;
    private volatile double peerDistanceSquared=Double.POSITIVE_INFINITY;
    /**
     * Server time until which phone playback stays silent because the peer was just heard through
     * proximity chat.
     */
    private volatile long peerDirectVoiceUntil;
    /**
     * The idle playback thread exits after 30 s, and cancelled tasks leave the queue at once.
     */
    private PhoneCallAudioManager(){playback.setRemoveOnCancelPolicy(true);playback.setKeepAliveTime(30,TimeUnit.SECONDS);playback.allowCoreThreadTimeOut(true);}

    public void attach(){
        if(!attached.compareAndSet(false,true))return;
        PhoneSocialClient.get().addListener(this::onSocialEvent);
        ClientTickEvents.END_CLIENT_TICK.register(this::tick);
    }

    public synchronized void update(JsonObject call){
        if(call==null){stop();return;}
        String next=firstNonBlank(string(call,"id"),string(call,"call_id"));
        // A non-active status ends local audio only when it names the current call or carries no
        // id, so updates about other calls are ignored.
        if(!"ACTIVE".equals(string(call,"status"))){if(next.isBlank()||next.equals(callId))stop();return;}
        // A missing expiry defaults to two minutes from now.
        long nextExpiry=number(call,"expires_at_ms",VelneZaTime.serverNowMillis()+120_000L);
        if(next.isBlank()||nextExpiry<=VelneZaTime.serverNowMillis()){if(next.equals(callId))stop();return;}
        refreshParticipants(call);
        // Same call: only extend the expiry, and rebuild the codecs if an earlier start failed or
        // was torn down.
        if(next.equals(callId)){expiresAt=nextExpiry;if(encoder==null||decoder==null||output==null)startAudio();return;}
        // A different call: tear down the old one fully before switching ids, so no codec or
        // buffered frame carries over.
        stop();callId=next;expiresAt=nextExpiry;startAudio();
    }

    private void refreshParticipants(JsonObject call){
        // UUIDs are compared without dashes and case. If the local player is unknown it is treated
        // as the callee, so the peer is the caller.
        String local=clean(SessionManager.getAuthenticatedPlayerUuid());boolean caller=!local.isBlank()&&local.equals(clean(string(call,"caller_uuid")));String peer=caller?string(call,"callee_uuid"):string(call,"caller_uuid");
        try{peerUuid=peer.isBlank()?null:UUID.fromString(dashed(peer));}catch(Exception ignored){peerUuid=null;}speakerMode=bool(call,caller?"caller_speaker":"callee_speaker");speakerModePending=false;
    }

    private synchronized void startAudio(){
        audioAvailable=false;if(callId.isBlank()||VelneZaTime.serverNowMillis()>=expiresAt)return;VoicechatClientApi api=VoiceChatIntegration.getClientApi();if(api==null||api.isDisabled()||api.isDisconnected())return;
        // A name-based UUID makes the same call id always map to the same static channel id.
        try{encoder=api.createEncoder();decoder=api.createDecoder();output=api.createStaticAudioChannel(UUID.nameUUIDFromBytes(("velneza-phone-"+callId).getBytes(StandardCharsets.UTF_8)));lastPlayed=-1;jitter.clear();audioAvailable=true;ensurePlaybackRunning();}
        catch(Throwable e){VelneZaMod.LOGGER.warn("[PhoneCall] Simple Voice Chat audio unavailable: {}",e.getMessage());closeCodecs();}
    }

    public synchronized void onVoicechatConnectionChanged(boolean connected){
        if(!connected){
            // Drop the local call audio state while Simple Voice Chat is disconnected; it is rebuilt on reconnect.
            audioAvailable=false;
            // Cancel the frame pump without interrupting it and release the codecs.
            ScheduledFuture<?>task=playbackTask;playbackTask=null;
            if(task!=null)task.cancel(false);
            synchronized(jitter){jitter.clear();}
            closeCodecs();
            return;
        }
        // On reconnect, audio restarts only for a live, unexpired call that is missing a codec or
        // its channel.
        if(!callId.isBlank()&&VelneZaTime.serverNowMillis()<expiresAt&&(!audioAvailable||encoder==null||decoder==null||output==null))startAudio();
    }

    // Mixes local microphone PCM into the outgoing call audio.
    public void onMicrophoneFrame(short[] source){mixOutgoing(source,1F,false);}

    public void onNearbyVoiceFrame(UUID speaker,short[] source,float svcRange){
        if(speaker==null||source==null||source.length==0)return;
        // The peer's own voice is never mixed back. If the peer is within proximity range, for
        // example 10 blocks apart with a range of 48, phone playback is muted for 160 ms.
        if(speaker.equals(peerUuid)){double level=Math.max(1D,svcRange);if(peerDistanceSquared<=level*level)peerDirectVoiceUntil=VelneZaTime.serverNowMillis()+160L;return;}
        // Nearby speakers are picked up within 10 blocks in speaker mode and 4 otherwise.
        Double sq=nearbyDistances.get(speaker);double listenRadius=speakerMode?10D:4D;if(sq==null||sq>listenRadius*listenRadius)return;
        // Skip speakers the peer already hears directly through proximity voice chat.
        Double peerSq=peerDistances.get(speaker);double directRange=Math.max(1D,svcRange);
        if(peerSq!=null&&peerSq<=directRange*directRange)return;
        // Linear falloff with a floor of 0.18. At 2 blocks with radius 4, atten is 0.5 and the
        // gain is 0.65 × 0.5 = 0.325.
        double atten=(float)Math.max(.18D,1D-Math.sqrt(sq)/listenRadius);mixOutgoing(source,.65F*(float)atten,true);
    }

    private void mixOutgoing(short[] source,float gain,boolean nearby){
        if(callId.isBlank()||encoder==null||source==null||source.length==0||VelneZaTime.serverNowMillis()>=expiresAt)return;
        // Samples beyond 960 are dropped, and shorter frames fill only the start of the buffer.
        int count=Math.min(MIX_SAMPLES,source.length);
        // Sums are kept in int so that several voices do not wrap before the flush limits them.
        synchronized(outgoingMixLock){int[]target=nearby?outgoingNearbyMix:outgoingLocalMix;for(int i=0;i<count;i++)target[i]+=Math.round(source[i]*gain);if(nearby){outgoingNearbyTouched=true;nearbyContributions=Math.min(16,nearbyContributions+1);}else outgoingLocalTouched=true;}
    }

    private void flushOutgoing(){
        // Snapshots callId and encoder so that a concurrent stop cannot swap them mid-flush.
        String active=callId;OpusEncoder current=encoder;if(active.isBlank()||current==null||VelneZaTime.serverNowMillis()>=expiresAt)return;
        short[]pcm;
        // Only sample accumulation happens under the mix lock; the mix is soft-clipped with tanh and encoded outside it.
        synchronized(outgoingMixLock){if(!outgoingLocalTouched&&!outgoingNearbyTouched)return;pcm=outgoingPcm;float nearbyScale=nearbyContributions<=1?1F:1F/nearbyContributions;for(int i=0;i<MIX_SAMPLES;i++){int mixed=outgoingLocalMix[i]+Math.round(outgoingNearbyMix[i]*nearbyScale);double limited=mixed/32768D;pcm[i]=(short)Math.round(Math.tanh(limited)*32767D);outgoingLocalMix[i]=0;outgoingNearbyMix[i]=0;}outgoingNearbyTouched=false;outgoingLocalTouched=false;nearbyContributions=0;}
        try{
            byte[]opus;
            // Encoding holds the manager lock and checks that the encoder is still current, so a
            // closed or replaced encoder is never used. Empty or oversized output is dropped.
            synchronized(this){if(current!=encoder)return;opus=current.encode(pcm);}if(opus==null||opus.length==0||opus.length>16_000)return;
            // The sequence keeps increasing across flushes and is reset only by stop.
            JsonObject packet=new JsonObject();packet.addProperty("type","PHONE_CALL_AUDIO");packet.addProperty("call_id",active);packet.addProperty("sequence",outgoingSequence.getAndIncrement());packet.addProperty("captured_at_ms",VelneZaTime.serverNowMillis());packet.addProperty("codec","opus-48k-mono");packet.addProperty("audio",Base64.getEncoder().encodeToString(opus));ItemBackendClient.get().sendInstrumentPacket(packet);
        }catch(Throwable e){VelneZaDiagnostics.debug("[PhoneCall] SVC mix failed safely: {}",e.getMessage());}
    }

    private void onSocialEvent(ItemBackendClient.SocialEvent event){
        if("PHONE_SPEAKER_AUDIO".equals(event.type)){receiveSpeakerAudio(event.payload);return;}
        if(!"PHONE_CALL_AUDIO".equals(event.type)||!callId.equals(string(event.payload,"call_id")))return;
        // Frames for other calls, with negative or already played sequences, or with empty or
        // oversized payloads are discarded. putIfAbsent keeps the first copy of a duplicate, and
        // overflow drops the lowest sequences.
        try{int sequence=(int)number(event.payload,"sequence",-1);if(sequence<0||sequence<=lastPlayed)return;byte[]opus=Base64.getDecoder().decode(string(event.payload,"audio"));if(opus.length==0||opus.length>16_000)return;synchronized(jitter){jitter.putIfAbsent(sequence,new AudioFrame(sequence,opus,VelneZaTime.serverNowMillis()));while(jitter.size()>12)jitter.pollFirstEntry();}}catch(Throwable ignored){}
    }

    private void receiveSpeakerAudio(JsonObject payload){
        // Audio from the player's own call is ignored here because it arrives as PHONE_CALL_AUDIO.
        cleanupSpeakerStreams();String incomingCall=string(payload,"call_id"),anchor=string(payload,"anchor_uuid");if(incomingCall.isBlank()||anchor.isBlank()||incomingCall.equals(callId))return;
        // There is one stream per call and anchor, with at most 8 open. The entity channel's
        // distance is clamped to 1–10 blocks, with a default of 10.
        try{int sequence=(int)number(payload,"sequence",-1);if(sequence<0)return;UUID uuid=UUID.fromString(dashed(anchor));byte[]opus=Base64.getDecoder().decode(string(payload,"audio"));if(opus.length==0||opus.length>16_000)return;String key=incomingCall+":"+uuid;SpeakerStream stream=speakerStreams.get(key);if(stream==null){VoicechatClientApi api=VoiceChatIntegration.getClientApi();if(api==null||api.isDisabled()||api.isDisconnected()||speakerStreams.size()>=8)return;ClientEntityAudioChannel channel=api.createEntityAudioChannel(uuid);channel.setDistance(Math.max(1F,Math.min(10F,number(payload,"distance",10))));stream=new SpeakerStream(api.createDecoder(),channel);speakerStreams.put(key,stream);}
        // Out-of-order or repeated sequences are dropped. Gain is clamped to 0–1 with a default of
        // 0.65, so a gain of 0.5 halves each sample.
        synchronized(stream){if(sequence<=stream.lastSequence)return;short[]pcm=stream.decoder.decode(opus);if(pcm!=null&&pcm.length>0){float gain=(float)Math.max(0,Math.min(1,decimal(payload,"gain",.65)));if(gain<.999F)for(int i=0;i<pcm.length;i++)pcm[i]=(short)Math.max(Short.MIN_VALUE,Math.min(Short.MAX_VALUE,Math.round(pcm[i]*gain)));stream.channel.play(pcm);}stream.lastSequence=sequence;stream.lastAt=VelneZaTime.serverNowMillis();}
        }catch(Throwable ignored){}
    }

    private void drainJitter(){
        // A frame is released once 3 are buffered or the oldest has waited 60 ms, which gives a
        // small cushion against jitter. At most one frame is released per 20 ms run.
        if(decoder==null||output==null||callId.isBlank())return;AudioFrame frame=null;synchronized(jitter){Map.Entry<Integer,AudioFrame>first=jitter.firstEntry();if(first==null)return;if(jitter.size()>=3||VelneZaTime.serverNowMillis()-first.getValue().receivedAt()>=60)frame=jitter.pollFirstEntry().getValue();}if(frame==null||frame.sequence()<=lastPlayed)return;
        // During direct-voice muting the frame is still decoded and lastPlayed still advances, so
        // the stream stays in step. Phone volume 50 gives a gain of 0.5.
        try{short[]pcm;synchronized(this){if(decoder==null)return;pcm=decoder.decode(frame.opus());}if(pcm!=null&&pcm.length>0){if(VelneZaTime.serverNowMillis()>=peerDirectVoiceUntil){float gain=Math.max(0F,Math.min(1F,PhoneDataManager.getState().volume/100F));if(gain<.999F)for(int i=0;i<pcm.length;i++)pcm[i]=(short)Math.round(pcm[i]*gain);output.play(pcm);}lastPlayed=frame.sequence();}}catch(Throwable ignored){}
    }

    public boolean isAudioAvailable(){return audioAvailable;}public boolean isActive(){return !callId.isBlank();}public boolean isSpeakerMode(){return speakerMode;}
    /**
     * Speaker mode changes locally only if the packet was sent, and stays pending until a call
     * update confirms it.
     */
    public void setSpeakerMode(boolean enabled){if(callId.isBlank())return;JsonObject packet=new JsonObject();packet.addProperty("type","PHONE_CALL_MODE");packet.addProperty("call_id",callId);packet.addProperty("speaker",enabled);if(ItemBackendClient.get().sendInstrumentPacket(packet)){speakerMode=enabled;speakerModePending=true;speakerModeRequestedAt=VelneZaTime.serverNowMillis();}}
    /**
     * Reports muted when the voice chat API is missing or throws.
     */
    public boolean isMicrophoneMuted(){try{VoicechatClientApi api=VoiceChatIntegration.getClientApi();return api==null||api.isMuted();}catch(Throwable ignored){return true;}}

    /**
     * Resets every call field and buffer. The pump is cancelled without interrupt and the executor
     * queue is purged before the codecs close.
     */
    public synchronized void stop(){callId="";expiresAt=0;audioAvailable=false;outgoingSequence.set(0);lastPlayed=-1;peerUuid=null;speakerMode=false;speakerModePending=false;speakerModeRequestedAt=0;peerDistanceSquared=Double.POSITIVE_INFINITY;peerDirectVoiceUntil=0;nearbyDistances=Map.of();peerDistances=Map.of();synchronized(outgoingMixLock){Arrays.fill(outgoingLocalMix,0);Arrays.fill(outgoingNearbyMix,0);outgoingNearbyTouched=false;outgoingLocalTouched=false;nearbyContributions=0;}ScheduledFuture<?>task=playbackTask;playbackTask=null;if(task!=null)task.cancel(false);playback.purge();synchronized(jitter){jitter.clear();}closeCodecs();}
    /**
     * Schedules the 20 ms pump only when audio is available and no live task exists, so repeated
     * starts never stack tasks.
     */
    private synchronized void ensurePlaybackRunning(){if(!audioAvailable||(playbackTask!=null&&!playbackTask.isDone()))return;playbackTask=playback.scheduleAtFixedRate(()->{flushOutgoing();drainJitter();cleanupSpeakerStreams();},20,20,TimeUnit.MILLISECONDS);}
    /**
     * Distances are cleared while there is no call, player or world. The work is throttled to
     * every 100 ms, and nearby players are limited to the 8 closest within 10 blocks.
     * peerDistances keeps only players that are also in nearbyDistances.
     */
    private void tick(class_310 client){if(client==null||client.field_1724==null||client.field_1687==null||callId.isBlank()){nearbyDistances=Map.of();peerDistances=Map.of();peerDistanceSquared=Double.POSITIVE_INFINITY;return;}long now=VelneZaTime.serverNowMillis();if(speakerModePending&&now-speakerModeRequestedAt>=1500){speakerModePending=false;PhoneSocialState.get().reconcile();}if(now-lastDistanceRefresh<100)return;lastDistanceRefresh=now;Map<UUID,Double>copy=new HashMap<>();Map<UUID,Double>peerCopy=new HashMap<>();class_742 peer=null;if(peerUuid!=null)for(class_742 player:client.field_1687.method_18456())if(peerUuid.equals(player.method_5667())){peer=player;break;}peerDistanceSquared=peer==null?Double.POSITIVE_INFINITY:client.field_1724.method_5858(peer);for(class_742 player:client.field_1687.method_18456()){if(player==client.field_1724)continue;double sq=client.field_1724.method_5858(player);if(sq<=100D)copy.put(player.method_5667(),sq);if(peer!=null&&player!=peer)peerCopy.put(player.method_5667(),peer.method_5858(player));}if(copy.size()>8)copy=copy.entrySet().stream().sorted(Map.Entry.comparingByValue()).limit(8).collect(Collectors.toMap(Map.Entry::getKey,Map.Entry::getValue));nearbyDistances=Map.copyOf(copy);if(peer==null)peerDistances=Map.of();else{peerCopy.keySet().retainAll(copy.keySet());peerDistances=Map.copyOf(peerCopy);}}
    /**
     * Streams idle for more than 2 s are closed. remove(key, value) makes only the thread that
     * removes a stream close it.
     */
    private void cleanupSpeakerStreams(){long now=VelneZaTime.serverNowMillis();for(Map.Entry<String,SpeakerStream>e:speakerStreams.entrySet())if(now-e.getValue().lastAt>2_000&&speakerStreams.remove(e.getKey(),e.getValue()))e.getValue().close();}
    /**
     * Fields are nulled before closing, so other threads stop picking up a codec that is being
     * closed.
     */
    private void closeCodecs(){OpusEncoder e=encoder;encoder=null;if(e!=null)try{e.close();}catch(Throwable ignored){}OpusDecoder d=decoder;decoder=null;if(d!=null)try{d.close();}catch(Throwable ignored){}output=null;}
    /**
     * Missing, null or unconvertible JSON values become "", the fallback or false. dashed rebuilds
     * the 8-4-4-4-12 form from 32 hex characters and otherwise returns the input unchanged.
     */
    private static String string(JsonObject o,String key){try{return o!=null&&o.has(key)&&!o.get(key).isJsonNull()?o.get(key).getAsString():"";}catch(Exception ignored){return"";}}private static long number(JsonObject o,String key,long fallback){try{return o!=null&&o.has(key)&&!o.get(key).isJsonNull()?o.get(key).getAsLong():fallback;}catch(Exception ignored){return fallback;}}private static double decimal(JsonObject o,String key,double fallback){try{return o!=null&&o.has(key)&&!o.get(key).isJsonNull()?o.get(key).getAsDouble():fallback;}catch(Exception ignored){return fallback;}}private static String firstNonBlank(String a,String b){return a!=null&&!a.isBlank()?a:b==null?"":b;}private static boolean bool(JsonObject o,String key){try{return o!=null&&o.has(key)&&!o.get(key).isJsonNull()&&o.get(key).getAsBoolean();}catch(Exception ignored){return false;}}private static String clean(String v){return v==null?"":v.replace("-","").toLowerCase(Locale.ROOT);} private static String dashed(String v){String c=clean(v);return c.length()==32?c.substring(0,8)+"-"+c.substring(8,12)+"-"+c.substring(12,16)+"-"+c.substring(16,20)+"-"+c.substring(20):v;}

    /**
     * lastSequence is guarded by the stream's monitor. lastAt is volatile because cleanup reads it
     * from other threads.
     */
    private static final class SpeakerStream{final OpusDecoder decoder;final ClientEntityAudioChannel channel;int lastSequence=-1;volatile long lastAt=VelneZaTime.serverNowMillis();SpeakerStream(OpusDecoder decoder,ClientEntityAudioChannel channel){this.decoder=decoder;this.channel=channel;}void close(){try{decoder.close();}catch(Throwable ignored){}}}
}
