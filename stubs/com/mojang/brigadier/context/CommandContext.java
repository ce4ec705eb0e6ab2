// Replacement for Brigadier's CommandContext (a library no registry serves here).
package com.mojang.brigadier.context;

public class CommandContext<S> {
}
