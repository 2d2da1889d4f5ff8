package tv.sybedor.mediaapp_launcher.common.utils;

import java.math.BigInteger;

public class MathUtils {

    /** @return the number text in radix, or null when it is not a number */
    public static BigInteger toBigInt(String text, int radix) {
        try {
            return new BigInteger(text, radix);
        } catch (NumberFormatException | NullPointerException e) {
            return null;
        }
    }
}
