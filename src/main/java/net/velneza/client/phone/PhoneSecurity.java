/*
 * Stores the phone's four-digit PIN as a Base64 PBKDF2-HMAC-SHA256 hash with its own random
 * 16-byte salt in PhoneState. Older states that hold the PIN as plain digits are converted by
 * migrate, or by verify on the first correct entry. Enabled PINs with no stored code, and admin
 * resets on phones that completed setup, set pinResetRequired. That flag makes verify reject every
 * PIN until setPin runs again.
 */
package net.velneza.client.phone;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public final class PhoneSecurity {
    private static final SecureRandom RANDOM = new SecureRandom();

    private PhoneSecurity() { }

    public static void setPin(PhoneState state, String pin) {
        // Anything other than exactly four digits is rejected; each call draws a new salt, so the
        // same PIN hashes differently every time.
        if (state == null || pin == null || !pin.matches("\\d{4}")) {
            throw new IllegalArgumentException("PIN must contain four digits");
        }
        byte[] salt = new byte[16];
        RANDOM.nextBytes(salt);
        state.pinSalt = Base64.getEncoder().encodeToString(salt);
        state.pinCode = hash(pin.toCharArray(), salt);
        state.pinEnabled = true;
        state.pinResetRequired = false;
    }

    public static boolean verify(PhoneState state, String pin) {
        if (state == null) return false;
        // A pending reset rejects every entry, including the correct PIN, until setPin clears the
        // flag.
        if (state.pinResetRequired) return false;
        // With no stored code, any input passes unless the PIN is still marked enabled.
        if (state.pinCode == null || state.pinCode.isBlank()) return !state.pinEnabled;
        // Legacy plain-text PIN: compare directly and upgrade to a hash on success.
        if (state.pinCode.matches("\\d{4}")) {
            boolean valid = MessageDigest.isEqual(
                    state.pinCode.getBytes(StandardCharsets.UTF_8),
                    String.valueOf(pin).getBytes(StandardCharsets.UTF_8));
            if (valid) {
                setPin(state, pin);
                PhoneDataManager.saveAsync();
            }
            return valid;
        }
        // A malformed Base64 code or salt, or a hashing failure, lands in the catch and counts as
        // a mismatch.
        try {
            byte[] expected = Base64.getDecoder().decode(state.pinCode);
            byte[] salt = Base64.getDecoder().decode(state.pinSalt);
            byte[] actual = Base64.getDecoder().decode(hash(String.valueOf(pin).toCharArray(), salt));
            return MessageDigest.isEqual(expected, actual);
        } catch (Exception ignored) {
            return false;
        }
    }

    public static void migrate(PhoneState state) {
        if (state == null) return;
        if (state.pinCode != null && state.pinCode.matches("\\d{4}")) {
            setPin(state, state.pinCode);
        }
        if (state.pinEnabled && (state.pinCode == null || state.pinCode.isBlank())) {
            state.pinEnabled = false;
            state.pinResetRequired = true;
        }
    }

    public static void clearForAdminReset(PhoneState state) {
        if (state == null) return;
        state.pinCode = "";
        state.pinSalt = "";
        state.pinEnabled = false;
        // Re-enrollment is demanded only for phones whose setup is complete, and that is exactly
        // what requiresAdminResetEnrollment reports.
        state.pinResetRequired = state.isSetupComplete;
    }

    public static boolean requiresAdminResetEnrollment(PhoneState state) {
        return state != null && state.isSetupComplete && state.pinResetRequired;
    }

    private static String hash(char[] pin, byte[] salt) {
        try {
            // 120,000 iterations and a 256-bit key; clearPassword wipes the spec's copy of the PIN
            // characters. If the algorithm is unavailable, setPin throws IllegalStateException,
            // while verify catches it and returns false.
            PBEKeySpec spec = new PBEKeySpec(pin, salt, 120_000, 256);
            byte[] result = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(spec).getEncoded();
            spec.clearPassword();
            return Base64.getEncoder().encodeToString(result);
        } catch (Exception error) {
            throw new IllegalStateException("Unable to hash phone PIN", error);
        }
    }
}
