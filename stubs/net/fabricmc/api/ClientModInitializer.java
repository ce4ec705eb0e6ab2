// Stand-in for Fabric loader's ClientModInitializer: a "client" entry point of a mod.
package net.fabricmc.api;

@FunctionalInterface
public interface ClientModInitializer {
    void onInitializeClient();
}
