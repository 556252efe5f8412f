/*
 * Produces random strings from a fixed alphabet, driven by a supplied or seeded Random, so the
 * same seed gives the same sequence. nextString draws a random length up to maxLength,
 * nextString(int) uses a fixed length, and nextUniqueString keeps drawing until it gets a string
 * it has not returned before.
 */
package com.galvitor.ojai.store.impl;

import com.google.common.base.Preconditions;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

public class StringGenerator {
    private final int maxLength;
    private final Random random;
    /**
     * Created on the first nextUniqueString call; holds every string that method has returned.
     */
    private Set<String> uniqueStrings;

    private final static String chars =
            "abcdefghijklmnopqrstuvwxyz01234567890ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    public StringGenerator(final int maxLength, final long seed) {
        this(maxLength, new Random(seed));
    }

    public StringGenerator(final int maxLength, final Random random) {
        Preconditions.checkArgument(maxLength > 0, "maxLength must be positive");
        Preconditions.checkNotNull(random, "random number generator cannot be null");

        this.maxLength = maxLength;
        this.random = random;
    }

    private void appendChar(final StringBuilder sb) {
        // note not cryptographically strong
        sb.append(chars.charAt(this.random.nextInt(chars.length())));
    }

    public String nextString() {
        final StringBuilder sb = new StringBuilder(this.maxLength);

        for (int i = 0; i < this.maxLength; i++) {
            appendChar(sb);
            // Percent chance of adding another character shrinks as the string grows and is zero
            // at the last position, so the length is 1 to maxLength. With maxLength 4: i=0 gives
            // 3*25 = 75, so a second character follows 75% of draws; i=3 gives 0 and always stops.
            final int pOneMoreChar = (int) (((this.maxLength - 1) - i) * (100.0 / this.maxLength));
            final int p = this.random.nextInt(100);

            if (p >= pOneMoreChar) {
                break;
            }
        }

        return sb.toString();
    }

    /**
     * Zero gives an empty string; a negative length makes the StringBuilder constructor throw.
     */
    public String nextString(final int length) {
        final StringBuilder sb = new StringBuilder(length);

        for (int i = 0; i < length; i++) {
            appendChar(sb);
        }

        return sb.toString();
    }

    public String nextUniqueString() {
        String result;

        if (uniqueStrings == null) {
            uniqueStrings = new HashSet<String>();
        }

        do {
            result = nextString();
        } while (uniqueStrings.contains(result));

        uniqueStrings.add(result);
        return result;
    }

}
