/*
 * Lists the instruments, each with a French and an English display name, a sound id in the
 * "minecraft" namespace, a GUI icon path under the "velneza" namespace, and a model-data number.
 * fromStack maps a named stack to an instrument using accent-free, case-insensitive French or
 * English names, while fromWire accepts only the enum constant names.
 */
package net.velneza.instrument;

import java.text.Normalizer;
import java.util.Locale;

import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2960;
import net.minecraft.class_9334;

public enum InstrumentType {
	PIANO("Piano", "Piano", "block.note_block.harp", "piano.png", 7_194_001),
	FLUTE("Flûte", "Flute", "block.note_block.flute", "flute.png", 7_194_002),
	GUITAR("Guitare", "Guitar", "block.note_block.guitar", "guitar.png", 7_194_003),
	KALIMBA("Kalimba", "Kalimba", "block.note_block.xylophone", "kalimba.png", 7_194_004),
	OCARINA("Ocarina", "Ocarina", "block.note_block.flute", "ocarina.png", 7_194_005),
	ORGAN("Orgue", "Organ", "block.note_block.bit", "organ.png", 7_194_006),
	HARP("Harpe", "Harp", "block.note_block.harp", "harp.png", 7_194_007);

	private final String frenchName;
	private final String englishName;
	private final class_2960 soundId;
	private final class_2960 icon;
	private final int modelData;

	InstrumentType(String frenchName, String englishName, String soundPath, String iconFile, int modelData) {
		this.frenchName = frenchName;
		this.englishName = englishName;
		this.soundId = class_2960.method_60655("minecraft", soundPath);
		this.icon = class_2960.method_60655("velneza", "textures/gui/instruments/" + iconFile);
		this.modelData = modelData;
	}

	public String displayName(boolean english) {
		return english ? englishName : frenchName;
	}

	public class_2960 soundId() {
		return soundId;
	}

	public class_2960 icon() {
		return icon;
	}

	public int modelData() {
		return modelData;
	}

	/**
	 * Gives each instrument its own step of 0.1 in declaration order, from PIANO at 0.1 to HARP at
	 * 0.7.
	 */
	public float modelPredicate() {
		return switch (this) {
			case PIANO -> 0.1F;
			case FLUTE -> 0.2F;
			case GUITAR -> 0.3F;
			case KALIMBA -> 0.4F;
			case OCARINA -> 0.5F;
			case ORGAN -> 0.6F;
			case HARP -> 0.7F;
		};
	}

	public static InstrumentType fromStack(class_1799 stack) {
		// The stack is accepted only if it is non-empty, is the field_8695 item, and carries the
		// field_49631 component. Any other stack yields null.
		if (stack == null || stack.method_7960() || !stack.method_31574(class_1802.field_8695) || !stack.method_57826(class_9334.field_49631)) {
			return null;
		}

		String name = normalize(stack.method_57824(class_9334.field_49631).getString());
		// Both languages and the "calimba" spelling are accepted, and any other name returns null.
		return switch (name) {
			case "piano" -> PIANO;
			case "flute" -> FLUTE;
			case "guitare", "guitar" -> GUITAR;
			case "kalimba", "calimba" -> KALIMBA;
			case "ocarina" -> OCARINA;
			case "orgue", "organ" -> ORGAN;
			case "harpe", "harp" -> HARP;
			default -> null;
		};
	}

	/**
	 * Matches the trimmed, upper-cased constant name, so " harp " gives HARP, while a French name
	 * such as "Harpe" or an unknown value gives null.
	 */
	public static InstrumentType fromWire(String value) {
		if (value == null) {
			return null;
		}
		try {
			// Locale.ROOT keeps upper-casing independent of the default locale, so, for example, a
			// Turkish locale cannot turn the i in "piano" into a dotted capital.
			return InstrumentType.valueOf(value.trim().toUpperCase(Locale.ROOT));
		} catch (IllegalArgumentException ignored) {
			return null;
		}
	}

	private static String normalize(String value) {
		// NFD splits accented letters into a base letter plus combining marks, which are then
		// removed, so "Flûte " becomes "flute". A null value becomes an empty string, which
		// matches no case.
		String decomposed = Normalizer.normalize(value == null ? "" : value, Normalizer.Form.NFD);
		return decomposed.replaceAll("\\p{M}+", "").trim().toLowerCase(Locale.ROOT);
	}
}
