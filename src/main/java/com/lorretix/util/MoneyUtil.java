/*
 * Converts, parses and formats money as BigDecimal values fixed at two decimals with half-up
 * rounding. parseAmount chains validate, which rejects negatives and exponent forms, with parse,
 * which strips commas and applies a k, m or b multiplier. The currency prefix and suffix are
 * static and shared by every format call until setCurrencyFormat changes them.
 */
package com.lorretix.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public final class MoneyUtil {

    public static final int SCALE = 2;
    public static final RoundingMode ROUNDING = RoundingMode.HALF_UP;
    public static final BigDecimal MIN_AMOUNT = BigDecimal.valueOf(0.01);
    private static String currencyPrefix = "$";
    private static String currencySuffix = "";

    private MoneyUtil() {}

    public static void setCurrencyFormat(String prefix, String suffix) {
        // Null becomes an empty string so format never prints the text "null".
        currencyPrefix = prefix != null ? prefix : "";
        currencySuffix = suffix != null ? suffix : "";
    }

    public static BigDecimal of(double value) {
        // valueOf uses the double's shortest decimal string, so 0.1 becomes 0.10, not a long
        // binary expansion.
        return BigDecimal.valueOf(value).setScale(SCALE, ROUNDING);
    }

    public static BigDecimal parse(String value) {
        if (value == null || value.isBlank()) return null;
        try {
            // Commas are removed anywhere, not only as thousands separators: "1,5" reads as 15.
            String cleaned = value.trim().replace(",", "");
            if (cleaned.isEmpty()) return null;

            // Handle k/m/b suffixes
            char last = Character.toLowerCase(cleaned.charAt(cleaned.length() - 1));
            BigDecimal multiplier = BigDecimal.ONE;
            if (last == 'k') { multiplier = BigDecimal.valueOf(1_000); cleaned = cleaned.substring(0, cleaned.length() - 1); }
            else if (last == 'm') { multiplier = BigDecimal.valueOf(1_000_000); cleaned = cleaned.substring(0, cleaned.length() - 1); }
            else if (last == 'b') { multiplier = BigDecimal.valueOf(1_000_000_000); cleaned = cleaned.substring(0, cleaned.length() - 1); }

            // A bare suffix such as "k" leaves nothing to parse and yields null.
            if (cleaned.isEmpty()) return null;
            // Example: "2.5k" gives 2.5 × 1000 = 2500.00. Negative input is accepted here; only
            // validate rejects it.
            return new BigDecimal(cleaned).multiply(multiplier).setScale(SCALE, ROUNDING);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static BigDecimal round(BigDecimal value) {
        return value.setScale(SCALE, ROUNDING);
    }

    public static double toDouble(BigDecimal value) {
        return value.doubleValue();
    }

    public static String format(BigDecimal value) {
        return currencyPrefix + round(value).toPlainString() + currencySuffix;
    }

    public static String format(double value) {
        return format(of(value));
    }

    public static String formatShort(BigDecimal value) {
        BigDecimal abs = value.abs();
        String prefix = value.signum() < 0 ? "-" : "";
        if (abs.compareTo(BigDecimal.valueOf(1_000_000_000)) >= 0) {
            // Example: 1234567 falls in the million band and 1234567 / 1000000 rounds to 1.23,
            // giving "1.23m"; -2500 gives "-2.50k". No currency prefix or suffix is added here.
            return prefix + round(abs.divide(BigDecimal.valueOf(1_000_000_000), SCALE, ROUNDING)).toPlainString() + "b";
        } else if (abs.compareTo(BigDecimal.valueOf(1_000_000)) >= 0) {
            return prefix + round(abs.divide(BigDecimal.valueOf(1_000_000), SCALE, ROUNDING)).toPlainString() + "m";
        } else if (abs.compareTo(BigDecimal.valueOf(1_000)) >= 0) {
            return prefix + round(abs.divide(BigDecimal.valueOf(1_000), SCALE, ROUNDING)).toPlainString() + "k";
        }
        return prefix + round(abs).toPlainString();
    }

    public static boolean validate(String input) {
        if (input == null || input.isBlank()) return false;
        String trimmed = input.trim();
        // Any E is refused, which also blocks scientific notation such as "1e9" that BigDecimal
        // would otherwise accept.
        if (trimmed.contains("E") || trimmed.contains("e")) return false;
        if (trimmed.equalsIgnoreCase("NaN") || trimmed.equalsIgnoreCase("Infinity") || trimmed.equalsIgnoreCase("-Infinity")) return false;

        String cleaned = trimmed.replace(",", "");
        if (cleaned.isEmpty()) return false;
        char last = Character.toLowerCase(cleaned.charAt(cleaned.length() - 1));
        if (last == 'k' || last == 'm' || last == 'b') {
            cleaned = cleaned.substring(0, cleaned.length() - 1);
        }
        if (cleaned.isEmpty()) return false;
        try {
            BigDecimal val = new BigDecimal(cleaned);
            // Zero passes; negatives fail.
            return val.signum() >= 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static BigDecimal parseAmount(String input) {
        if (!validate(input)) return null;
        return parse(input);
    }

    public static BigDecimal tax(BigDecimal price, BigDecimal taxRate) {
        // Example: price 19.99 and rate 0.07 give 1.3993, rounded to 1.40.
        return round(price.multiply(taxRate));
    }
}
