/*
 * Reduces phone numbers to their digits, accepts 4 to 15 of them as valid, and formats them in
 * pairs.
 */
package net.velneza.client.phone;

public final class PhoneNumberFormatter {
    private PhoneNumberFormatter() { }

    public static String digits(String value) {
        return value == null ? "" : value.replaceAll("\\D", "");
    }

    public static boolean isValid(String value) {
        int length = digits(value).length();
        return length >= 4 && length <= 15;
    }

    public static String format(String value) {
        String digits = digits(value);
        if (digits.isEmpty()) return "";
        // "+1 (234) 56" becomes "12 34 56"; an odd count leaves the last digit alone, so "12345"
        // becomes "12 34 5".
        StringBuilder result = new StringBuilder(digits.length() + digits.length() / 2);
        for (int index = 0; index < digits.length(); index++) {
            if (index > 0 && index % 2 == 0) result.append(' ');
            result.append(digits.charAt(index));
        }
        return result.toString();
    }
}
