// Replacement for Brigadier's ArgumentType (a library no registry serves here).
package com.mojang.brigadier.arguments;

public interface ArgumentType<T> {
}
