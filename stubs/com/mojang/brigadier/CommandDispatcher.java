// Replacement for Brigadier's CommandDispatcher (a library no registry serves here).
package com.mojang.brigadier;

public class CommandDispatcher<S> {
}
