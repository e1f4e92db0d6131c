/*
 * Describes one currency's names, symbol placement, precision and balance bounds as fixed values,
 * and turns amounts into display strings with format.
 */
package com.lorretix.model;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class Currency {

    private final String id;
    private final String nameSingular;
    private final String namePlural;
    private final String symbol;
    private final String symbolPosition;
    private final int decimalPlaces;
    private final BigDecimal startingBalance;
    private final BigDecimal maxBalance;

    public Currency(String id, String nameSingular, String namePlural, String symbol,
                    String symbolPosition, int decimalPlaces,
                    BigDecimal startingBalance, BigDecimal maxBalance) {
        this.id = id;
        this.nameSingular = nameSingular;
        this.namePlural = namePlural;
        this.symbol = symbol;
        this.symbolPosition = symbolPosition;
        this.decimalPlaces = decimalPlaces;
        this.startingBalance = startingBalance;
        this.maxBalance = maxBalance;
    }

    public String getId() { return id; }
    public String getNameSingular() { return nameSingular; }
    public String getNamePlural() { return namePlural; }
    public String getSymbol() { return symbol; }
    public String getSymbolPosition() { return symbolPosition; }
    public int getDecimalPlaces() { return decimalPlaces; }
    public BigDecimal getStartingBalance() { return startingBalance; }
    public BigDecimal getMaxBalance() { return maxBalance; }

    public String format(BigDecimal amount) {
        // Rounds half up to decimalPlaces and uses toPlainString so values never show in exponent
        // form; with two places, 1.005 becomes 1.01.
        String formatted = amount.setScale(decimalPlaces, RoundingMode.HALF_UP).toPlainString();
        // Only a symbolPosition of after, in any letter case, puts the symbol at the end. Any
        // other value, null included, puts it first, so 1.01 with symbol $ reads $1.01.
        if ("after".equalsIgnoreCase(symbolPosition)) {
            return formatted + symbol;
        }
        return symbol + formatted;
    }
}
