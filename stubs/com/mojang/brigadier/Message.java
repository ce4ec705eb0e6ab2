// Replacement for Brigadier's Message (a library no registry serves here): a text that can be shown.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
