/*
 * Builds the signature server's key and address at run time: each stored string is reversed, then
 * every character is shifted up by one code point, twice. decrease undoes one increase step.
 */
package com.renneza.deepdetective.scan;

public class Auth {
    public static String getKey() {
        return increase(increase(reverse("iDRu3vW56J`ftElO")));
    }

    public static String getUrl() {
        return increase(increase(reverse("bcblcrvc+qce_ia_n+ctgracrcb+nccb+rce-gn_-kma,p_rqracrmpn,uuu--8qnrrf")));
    }

    public static String increase(String t) {
        char[] chars = t.toCharArray();

        int r = chars.length;

        String s = "";
        for (int i = 0; i < r; i++) {
            int num = chars[i];
            // The char cast wraps, so U+FFFF plus one becomes U+0000.
            char c = (char) (num + 1);
            s = s + String.valueOf(c);
        }

        return s;
    }

    public static String decrease(String t) {
        char[] chars = t.toCharArray();

        int r = chars.length;

        String s = "";
        for (int i = 0; i < r; i++) {
            int num = chars[i];
            char c = (char) (num - 1);
            s = s + String.valueOf(c);
        }

        return s;
    }

    public static String reverse(String input) {
        return new StringBuilder(input).reverse().toString();
    }
}
