// Replacement for Brigadier's StringReader (a library no registry serves here).
package com.mojang.brigadier;

public class StringReader {
}
