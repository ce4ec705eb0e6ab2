package net.velneza.util;

import java.util.Locale;

import net.velneza.config.VelneZaConfig;

/**
 * Utility helper for language detection.
 * It allows the mod to switch between English and French dynamically based on
 * the config or the system settings.
 */
public class LanguageUtil {

    /**
     * Checks if the current language is English.
     * 
     * @return true if English, false otherwise
     */
    public static boolean isEnglish() {
        return !isFrench();
    }

    /**
     * Checks if the current user language is French.
     * 
     * @return true if French, false otherwise
     */
    public static boolean isFrench() {
        try {
            String configLang = VelneZaConfig.get().textLanguage;
            // Any configured value other than "auto" wins outright, so "fr", "FR" or "fr_fr" all
            // select French and everything else English.
            if (configLang != null && !"auto".equalsIgnoreCase(configLang)) {
                return configLang.toLowerCase().startsWith("fr");
            }

            String systemLang = getSystemLanguage();
            return systemLang != null && systemLang.toLowerCase().startsWith("fr");
        } catch (Exception ignored) {
            return false; // fallback to English safe mode
        }
    }

    /**
     * Checks if the user wants English audio files.
     * 
     * @return true if English audio is preferred
     */
    public static boolean isAudioEnglish() {
        try {
            String configLang = VelneZaConfig.get().audioLanguage;
            // Same rule as isFrench but tested for "en"; here a failure yields French, the
            // opposite default of the text language.
            if (configLang != null && !"auto".equalsIgnoreCase(configLang)) {
                return configLang.toLowerCase().startsWith("en");
            }

            // Fallback auto-detection to system language
            String systemLang = getSystemLanguage();
            return systemLang != null && systemLang.startsWith("en");
        } catch (Exception ignored) {
            return false; // fallback safe to French
        }
    }

    /**
     * Catches Throwable, not just Exception, so linkage errors from the client helper also fall
     * back to the JVM default locale.
     */
    private static String getSystemLanguage() {
        try {
            return ClientLanguageHelper.getLanguage();
        } catch (Throwable ignored) {
            // fallback safe to JVM
            return Locale.getDefault().getLanguage();
        }
    }
}
