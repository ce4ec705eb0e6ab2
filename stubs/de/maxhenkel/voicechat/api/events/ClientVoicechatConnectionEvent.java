// Stand-in for Simple Voice Chat's ClientVoicechatConnectionEvent (a voice chat mod's API): the
// client connected to or left voice chat.
package de.maxhenkel.voicechat.api.events;

public interface ClientVoicechatConnectionEvent extends ClientEvent {
    boolean isConnected();
}
