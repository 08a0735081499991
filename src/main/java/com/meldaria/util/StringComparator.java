package com.meldaria.util;

import java.text.Collator;

/**
 * Compara textos pela ordem do Collator do locale padrao.
 */
public class StringComparator {

    private static Collator collator = Collator.getInstance();

    public static int compare(String s1, String s2) {
        return collator.compare(s1, s2);
    }
}
