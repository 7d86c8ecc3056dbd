package core.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;

import core.CoreConfig;
import core.ui.Activity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * biblioteca de utilitários para string
 */
public class StringUtils {

    /**
     * extrair do começo da String informada
     *
     * @param content
     *        texto
     *
     * @param start
     *        start
     *
     * @param end
     *        end
     *
     * @return string extraída
     */
    public static String extractBetween(String content, String start, String end) {
        return extractBetween(content, start, end, 0);
    }

    /**
     * extrair de uma String informada para frente
     *
     * @param content
     *        texto
     *
     * @param start
     *        start
     *
     * @param end
     *        end
     *
     * @param searchStart
     *        iniciar busca
     *
     * @return string extraída
     */
    public static String extractBetween(String content, String start, String end, String searchStart) {
        // Searches from the first occurrence of searchStart; if it is absent the result is "".
        int searchIndex = content.indexOf(searchStart);
        if (searchIndex == -1) {
            return "";
        }
        return extractBetween(content, start, end, searchIndex);
    }

    /**
     * extrair de uma String informada para frente
     *
     * @param content
     *        texto
     *
     * @param start
     *        start
     *
     * @param end
     *        end
     *
     * @param searchIndex
     *        searchIndex
     *
     * @return string extraída
     */
    public static String extractBetween(String content, String start, String end, int searchIndex) {
        // Finds the first start token from searchIndex, then the first end token after it, and
        // trims the text between. For "a[ x ]b" with "[" and "]" the result is "x". Any missing
        // token gives "".
        int startIndex = content.indexOf(start, searchIndex);
        if (startIndex == -1) {
            return "";
        }
        startIndex += start.length();
        int endIndex = content.indexOf(end, startIndex);
        if (endIndex == -1) {
            return "";
        }
        return content.substring(startIndex, endIndex).trim();
    }

    /**
     * extrair do começo da String informada
     *
     * @param content
     *        texto
     *
     * @param start
     *        start
     *
     * @param end
     *        end
     *
     * @return string extraída
     */
    public static List<String> extractAllBetween(String content, String start, String end) {
        return extractAllBetween(content, start, end, 0);
    }

    /**
     * extrair de uma String informada para frente
     *
     * @param content
     *        texto
     *
     * @param start
     *        start
     *
     * @param end
     *        end
     *
     * @param searchStart
     *        iniciar busca
     *
     * @return string extraída
     */
    public static List<String> extractAllBetween(String content, String start, String end, String searchStart) {
        int searchIndex = content.indexOf(searchStart);
        if (searchIndex == -1) {
            return new ArrayList<>();
        }
        return extractAllBetween(content, start, end, searchIndex);
    }

    /**
     * extrair de uma String informada para frente
     *
     * @param content
     *        texto
     *
     * @param start
     *        start
     *
     * @param end
     *        end
     *
     * @param searchIndex
     *        searchIndex
     *
     * @return string extraída
     */
    public static List<String> extractAllBetween(String content, String start, String end, int searchIndex) {
        // Collects every non-overlapping pair; after each match, searching resumes past the end
        // token. For "[a][b" with "[" and "]" the result is ["a"], because the unclosed tail stops
        // the loop.
        List<String> results = new ArrayList<>();
        while (true) {
            int startIndex = content.indexOf(start, searchIndex);
            if (startIndex != -1) {
                startIndex += start.length();
                int endIndex = content.indexOf(end, startIndex);
                if (endIndex != -1) {
                    results.add(content.substring(startIndex, endIndex).trim());
                    // Moving past the end token guarantees progress even when start and end are
                    // equal.
                    searchIndex = endIndex + end.length();
                    continue;
                }
                return results;
            }
            return results;
        }
    }

    /**
     * retorna string de recurso
     *
     * @param resourceId resourceId
     * @return String
     */
    public static String getStringResource(int resourceId) {
        return CoreConfig.context.getString(resourceId);
    }

    /**
     * retorna apenas dígitos de uma String
     *
     * @param text String
     * @return String
     */
    public static String digitsOnly(String text) {
        return text.replaceAll("[^0-9]", "");
    }

    /**
     * retorna descriptografada
     *
     * @param shiftedCodes códigos
     * @return String
     */
    public static String fromShiftedCodes(int[] shiftedCodes) {
        // Each code is reduced by the array length. For {73,74} the shift is 2, giving chars 71
        // and 72.
        int shift = shiftedCodes.length;
        StringBuilder phrase = new StringBuilder();
        for (int index : shiftedCodes) {
            phrase.append((char) (index - shift));
        }
        return phrase.toString();
    }

    /**
     * armazena conteúdo na área de transferência
     *
     * @param text texto
     */
    public static void copyToClipboard(String text) {
        // Needs CoreConfig.context to be a core.ui.Activity, or the cast throws.
        ClipboardManager clipboard = (ClipboardManager) ((Activity)CoreConfig.context).getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("", text);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * forca um texto para title case
     *
     * @param source text
     * @param forceLowerCase forceLowerCase
     * @return String
     */
    public static String toTitleCase(String source, boolean forceLowerCase) {
        if (forceLowerCase) {
            source = source.toLowerCase(Locale.getDefault());
        }
        // Splits on single spaces, so repeated spaces give empty words, which are kept and
        // rejoined unchanged.
        String[] words = TextUtils.split(source, " ");
        int length = words.length;
        for (int index = 0; index != length; index++) {
            // substring on an empty word throws; the catch leaves that word as it is.
            try {
                words[index] = words[index]
                    .substring(0, 1)
                    .toUpperCase(Locale.getDefault()) + words[index]
                    .substring(1);
            } catch (Exception e) {

            }
        }
        return TextUtils.join(" ", words);
    }
}
