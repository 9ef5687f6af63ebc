/*
 * Converts a scanned QR string into a space-separated mnemonic phrase, or returns null to reject
 * it. The text must be all Han characters or all ASCII letters, with any whitespace between them.
 * Han text becomes one word per character, Latin text is lowercased with single spaces, and only
 * 12, 15, 18, 21 or 24 words are accepted.
 */
package com.bratevan.wallet.wallet;

import java.util.Locale;

/** Normalization for mnemonic QR payloads. */
public final class MnemonicQrInput {

    private MnemonicQrInput() {}

    public static String parse(String raw) {
        if (raw == null || raw.length() > 4096) return null;
        StringBuilder kept = new StringBuilder();
        boolean hasHan = false;   // CJK
        boolean hasLatin = false; // ASCII a-z or A-Z
        for (int cp : raw.codePoints().toArray()) {
            if (Character.isWhitespace(cp) || Character.isSpaceChar(cp)) {
                kept.append(' ');
                continue;
            }
            if (Character.UnicodeScript.of(cp) == Character.UnicodeScript.HAN) {
                hasHan = true;
                kept.appendCodePoint(cp);
            } else if ((cp >= 'a' && cp <= 'z') || (cp >= 'A' && cp <= 'Z')) {
                hasLatin = true;
                kept.appendCodePoint(cp);
            } else {
                return null; // punctuation, symbols and other scripts are rejected
            }
        }
        // Rejects mixed scripts and also text with neither script, such as blank input.
        if (hasHan == hasLatin) return null;

        String normalized;
        int wordCount;
        if (hasHan) {
            // Spaces are dropped, so "天 地人" becomes "天地人" with a count of 3 and an output of "天 地
            // 人".
            normalized = kept.toString().replace(" ", "");
            wordCount = normalized.codePointCount(0, normalized.length());
            StringBuilder out = new StringBuilder();
            for (int cp : normalized.codePoints().toArray()) {
                if (out.length() > 0) out.append(' ');
                out.appendCodePoint(cp);
            }
            normalized = out.toString();
        } else {
            normalized = kept.toString().trim().toLowerCase(Locale.ROOT).replaceAll(" +", " ");
            // Splitting on one space is exact here because the ends were trimmed and runs of
            // spaces collapsed.
            wordCount = normalized.isEmpty() ? 0 : normalized.split(" ").length;
        }
        return wordCount == 12 || wordCount == 15 || wordCount == 18
                || wordCount == 21 || wordCount == 24 ? normalized : null;
    }
}
