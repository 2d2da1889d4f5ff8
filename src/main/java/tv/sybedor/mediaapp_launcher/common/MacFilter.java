/*
 * Tests one MAC address against a filter file that MacFilterLoader streams line by line. Each line
 * is either a single address, compared as a normalized string, or a range written as two addresses
 * around a whitespace-padded dash, compared numerically after both ends are parsed as base-16
 * integers. Scanning stops at the first matching line.
 */
package tv.sybedor.mediaapp_launcher.common;

import android.text.TextUtils;

import java.io.IOException;
import java.math.BigInteger;

import tv.sybedor.mediaapp_launcher.common.interfaces.ILogCallback;
import tv.sybedor.mediaapp_launcher.common.utils.MathUtils;

public class MacFilter {
    private final BigInteger macAdrInt;
    private final MacFilterLoader loader;
    private final String macFilterFileUrl;
    private final ILogCallback logger;
    private final String macAdrStr;

    public MacFilter(MacFilterLoader loader, String macFilterFileUrl, String mac, ILogCallback logger) {
        this.loader = loader;
        this.macFilterFileUrl = macFilterFileUrl;
        this.logger = logger;
        // Normalized so exact-line matching ignores case and separator: "AA-BB-CC-DD-EE-FF"
        // becomes "aa:bb:cc:dd:ee:ff". A missing MAC stays null, and check() then returns false.
        this.macAdrStr = mac == null ? null : mac.trim().toLowerCase().replace("-", ":");
        // Null when the normalized string is not six two-character groups, which makes check()
        // return false.
        this.macAdrInt = parseMacAddressAsBigInt(macAdrStr);
    }

    /**
     * An empty URL passes, an unusable MAC fails without loading, and a load error is logged and
     * yields false unless a matching line was already seen.
     */
    public boolean check() {
        if (TextUtils.isEmpty(macFilterFileUrl)) {
            return true;
        }

        if (TextUtils.isEmpty(macAdrStr) || macAdrInt == null) {
            return false;
        }

        // A mutable holder is needed because the lambda below cannot assign a local variable.
        Result result = new Result();

        try {
            loader.loadMacFilterFile(macFilterFileUrl, line -> {
                if (checkMacAddress(line, macAdrStr, macAdrInt)) {
                    result.hasMacAddress = true;
                    // Returning true tells the loader to stop reading further lines.
                    return true;
                }

                return false;
            });
        } catch (IOException | IllegalArgumentException e) {
            logger.onLog("can't load mac filter file: " + e);
        }

        return result.hasMacAddress;
    }

    public boolean checkMacAddress(String line, String macAdrStr, BigInteger macAdrInt) {
        if (TextUtils.isEmpty(line) || macAdrStr == null || macAdrInt == null) {
            return false;
        }

        line = line.trim().toLowerCase();

        // The split needs whitespace on both sides of the dash, so a dashed single address such as
        // "aa-bb-cc-dd-ee-ff" stays one piece and only a range yields two bounds.
        String[] bounds = line.split("(\\s+)(-)(\\s+)");

        if (bounds.length == 2) {
            BigInteger firstInt = parseMacAddressAsBigInt(bounds[0]);
            BigInteger secondInt = parseMacAddressAsBigInt(bounds[1]);

            // Bounds are inclusive: for the range "00:11:22:33:44:00 - 00:11:22:33:44:ff", the MAC
            // 00:11:22:33:44:ff matches, and a line with an unparsable bound never matches.
            return firstInt != null && secondInt != null && firstInt.compareTo(macAdrInt) <= 0 && secondInt.compareTo(macAdrInt) >= 0;
        } else {
            // Normalized the same way as the constructor's MAC, so dashed and colon forms compare
            // equal.
            line = line.replace("-", ":");
            return macAdrStr.equals(line);
        }
    }

    /**
     * Accepts six two-character groups separated only by colons or only by dashes; mixed
     * separators match neither split and give null. The twelve remaining characters are read as
     * one base-16 number.
     */
    public BigInteger parseMacAddressAsBigInt(String mac) {
        if (TextUtils.isEmpty(mac)) {
            return null;
        }

        String[] sections = mac.split(":");
        if (sections.length == 6) {
            if (isMacPartsValid(sections)) {
                return MathUtils.toBigInt(mac.replace(":", ""), 16);
            } else {
                return null;
            }
        }

        sections = mac.split("-");
        if (sections.length == 6) {
            if (isMacPartsValid(sections)) {
                return MathUtils.toBigInt(mac.replace("-", ""), 16);
            } else {
                return null;
            }
        }

        return null;
    }

    private boolean isMacPartsValid(String[] parts) {
        for (String part : parts) {
            // Only the length of each group is checked here; the hex digits themselves are left to
            // MathUtils.toBigInt.
            if (part.length() != 2) {
                return false;
            }
        }

        return true;
    }

    private static class Result {
        boolean hasMacAddress = false;
    }
}
