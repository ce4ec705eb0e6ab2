// Replacement for Brigadier's Suggestions (a library no registry serves here).
package com.mojang.brigadier.suggestion;

public class Suggestions {
}
