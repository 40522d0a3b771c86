package com.selvara.orm.sqlite;

import android.net.Uri;

import java.util.Locale;

class QueryParameterUtils {
	/**
	 * Retourne la valeur d'un paramètre vrai/faux dans l'url.
	 * "false" et "0" sont valeurs "faux"
	 * toutes les autres valeurs sont considérées comme "vrai"
	 * @param pUrl l'url à analyser
	 * @param pQueryParam le nom du paramètre
	 * @param pDefaultValue la valeur si le paramètre n'existe pas dans l'url
	 * @return la valeur du paramètre 
	 */
	public static boolean readBooleanQueryParameter(final Uri pUrl, final String pQueryParam, final boolean pDefaultValue) {
		boolean value = pDefaultValue;
		final String raw = QueryParameterUtils.getQueryParameter(pUrl, pQueryParam);
		if (raw != null) {
			// The comparison ignores case, so "False" and "FALSE" read as false. An empty value,
			// as in "flag=", reads as true.
			value = !("false".equals(raw.toLowerCase(Locale.ENGLISH))
		            || "0".equals(raw.toLowerCase(Locale.ENGLISH)));
		}
		return value;
	}
	
    /**
     * Searches the encoded query string for the first value with
     * the given key.
     *
     * @param key the parameter name
     * @throws NullPointerException if key is null
     *
     * @return the decoded value or <code>null</code> if no parameter is found
     */
	public static String getQueryParameter(final Uri pUrl, final String key) {
        // The key is matched against the still-encoded query, so it must be given in encoded form.
        // Only the value is decoded.
        final String query = pUrl.getEncodedQuery();
        if (query == null) {
            return null;
        }

        final int queryLength = query.length();
        final int keyLength = key.length();

        int index = 0;
        while (true) {
            index = query.indexOf(key, index);
            if (index == -1) {
                return null;
            }

            // After a match, the next character must be '=' and the match must start a name;
            // otherwise the search resumes past this match. A key that ends the query, as "b" in
            // "a=1&b", gives null.
            final boolean startsName = index == 0 || query.charAt(index - 1) == '&';
            index += keyLength;

            if (queryLength == index) {
                return null;
            }

            if (startsName && query.charAt(index) == '=') {
                index++;
                break;
            }
        }

        // The value runs to the next '&' or to the end: "a=1&b=2" with key "b" gives "2", and
        // "b=&c=1" gives "".
        final int ampIndex = query.indexOf('&', index);
        final String value = ampIndex == -1
                ? query.substring(index)
                : query.substring(index, ampIndex);

        return Uri.decode(value);
    }

}
