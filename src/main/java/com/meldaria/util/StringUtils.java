package com.meldaria.util;

/**
 * Rotinas de texto usadas na montagem de SQL e no tratamento de valores lidos do banco.
 */
public class StringUtils {

    /**
     * Conta as ocorrencias de what em buf, sem sobreposicao.
     */
    public static int countOcorrences(String what, StringBuffer buf) {
        int count = 0;

        for (int idx = buf.indexOf(what); idx != -1; idx = buf.indexOf(what, idx + what.length())) {
            count++;
        }

        return count;
    }

    /**
     * Substitui what por with no proprio buf: todas as ocorrencias quando all e true, apenas a
     * primeira quando false.
     */
    public static void replaceString(String what, String with, StringBuffer buf, boolean all) {
        int idx = buf.indexOf(what);

        while (idx != -1) {
            buf.replace(idx, idx + what.length(), with);

            if (!all) {
                break;
            }

            idx = buf.indexOf(what, idx + with.length());
        }
    }

    /**
     * Remove os brancos a direita do texto.
     */
    public static String rtrim(String text) {
        int end = text.length();

        while (end > 0 && text.charAt(end - 1) <= ' ') {
            end--;
        }

        return text.substring(0, end);
    }
}
