/*
 * Computes case-insensitive edit distance and derives from it a 0-to-1 similarity score relative
 * to the longer string.
 */
package eu.inmite.android.fw.utils;

public class LevenshteinDistance {

    /**
     * Calculates the case-insensitive Levenshtein distance between two strings.
     *
     * @param string1
     *            the first string
     * @param string2
     *            the second string
     * @return the distance value
     */
    public static int computeEditDistance(String string1, String string2) {
        // Lowercasing uses the default locale.
        string1 = string1.toLowerCase();
        string2 = string2.toLowerCase();

        // One reused row: on row i, costs[j-1] still holds the previous row's value when read, and
        // lastValue carries the current row's value one column behind, written back after that
        // read.
        int[] costs = new int[string2.length() + 1];
        for (int i = 0; i <= string1.length(); i++) {
            int lastValue = i;
            for (int j = 0; j <= string2.length(); j++)
                if (i == 0)
                    costs[j] = j;
                else if (j > 0) {
                    int newValue = costs[j - 1];
                    if (string1.charAt(i - 1) != string2.charAt(j - 1))
                        newValue = Math.min(Math.min(newValue, lastValue), costs[j]) + 1;
                    costs[j - 1] = lastValue;
                    lastValue = newValue;
                }
            if (i > 0)
                costs[string2.length()] = lastValue;
        }
        return costs[string2.length()];
    }

    public static double getSimilarity(String string1, String string2) {
        String longer = string1, shorter = string2;
        if (string1.length() < string2.length()) { // longer should always have greater length
            longer = string2;
            shorter = string1;
        }
        int longerLength = longer.length();
        int editDistance = computeEditDistance(longer, shorter);
        // E.g. kitten vs sitting: distance 3, longer length 7, similarity 4/7, about 0.571; two
        // empty strings give 1.0 instead of dividing by zero.
        double similarity = (longerLength == 0) ? 1.0 : (((double) (longerLength - editDistance)) / longerLength);
        return similarity;
    }
}
