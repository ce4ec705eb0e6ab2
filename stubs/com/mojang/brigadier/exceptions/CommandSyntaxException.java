// Replacement for Brigadier's CommandSyntaxException (a library no registry serves here).
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
}
