package com.selvara.forms.utils;

import java.math.BigDecimal;

public final class NumberUtils {

    private NumberUtils() {
    }

    /**
     * Compares two numbers of any of the boxed types or BigDecimal.
     *
     * @return exactly -1, 0 or 1. NaN ranks above every other value, as Double.compare has it.
     */
    public static int compare(Number left, Number right) {
        if (isSpecial(left) || isSpecial(right)) {
            return Integer.signum(Double.compare(left.doubleValue(), right.doubleValue()));
        }
        return Integer.signum(toBigDecimal(left).compareTo(toBigDecimal(right)));
    }

    private static boolean isSpecial(Number number) {
        double value = number.doubleValue();
        return Double.isNaN(value) || Double.isInfinite(value);
    }

    private static BigDecimal toBigDecimal(Number number) {
        if (number instanceof BigDecimal) {
            return (BigDecimal) number;
        }
        if (number instanceof Double || number instanceof Float) {
            return new BigDecimal(number.toString());
        }
        return BigDecimal.valueOf(number.longValue());
    }
}
