// Replacement for Brigadier's CommandExceptionType (a library no registry serves here): the kind of a
// command error.
package com.mojang.brigadier.exceptions;

public interface CommandExceptionType {
}
