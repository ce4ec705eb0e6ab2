// Stand-in for Fabric API's PacketSender: what a connection event gets to send payloads back with.
package net.fabricmc.fabric.api.client.networking.v1;

/**
 * Empty in this stub, unlike Fabric API's PacketSender, which declares methods for sending
 * payloads.
 */
public interface PacketSender {
}
