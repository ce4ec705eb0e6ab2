// Replacement for Brigadier's SuggestionsBuilder (a library no registry serves here).
package com.mojang.brigadier.suggestion;

public class SuggestionsBuilder {
}
