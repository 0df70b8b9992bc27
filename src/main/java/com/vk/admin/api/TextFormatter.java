/*
 * Turns VK-style post text into Android styled text with clickable LinkSpans. One regex finds
 * [id…|…], [club…|…], [public…|…] and [http…|…] tags, bare web addresses, @mentions, #hashtags and
 * phone numbers. getSpanOffsets tells, for each kind, which capture group holds the shown text and
 * which holds the link target. parseMarkupCollectingLinks replaces each tag with its shown text,
 * puts a span over that text and can also collect each match into a list; the other parse and
 * format methods are shorthands for it. replaceUrlSpans separately swaps plain URLSpans for
 * NoUnderlineUrlSpans.
 */
package com.vk.admin.api;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.URLSpan;

import com.vk.admin.utils.LinkSpan;
import com.vk.admin.utils.NoUnderlineUrlSpan;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextFormatter {

    /**
     * The offsets are added to the index of the first non-empty group, which is 1. For "[id5|Ann]"
     * the shown text is group 5 (Ann) and the target is group 4 (5). A [http tag's target is group
     * 16, the address without its leading "http". Index 2 set to 1 marks a tag wrapped in three
     * quotes; every other match gets 0 and 0, so the whole match is both text and target.
     */
    private static int[] getSpanOffsets(String string)
    {
        int[] finalOffset = new int[3];

        // Флаг, если в начале три кавычки
        if (string.startsWith("\'\'\'"))
        {
            string = string.substring(3);
            finalOffset[2] = 1;
        }

        // 0 - смещение группы с отображаемым текстом
        // 1 - смещение группы со ссылкой, соответствующей тегу
        if (string.startsWith("[id"))
        {
            finalOffset[0] = 4;
            finalOffset[1] = 3;
        }
        else if (string.startsWith("[club"))
        {
            finalOffset[0] = 9;
            finalOffset[1] = 8;
        }
        else if (string.startsWith("[public"))
        {
            finalOffset[0] = 13;
            finalOffset[1] = 12;
        }
        else if (string.startsWith("[http"))
        {
            finalOffset[0] = 16;
            finalOffset[1] = 15;
        }
        else if (string.startsWith("@"))
        {
            finalOffset[0] = 0;
            finalOffset[1] = 0;
        }
        else
        {
            finalOffset[0] = 0;
            finalOffset[1] = 0;
        }

        return finalOffset;
    }

    // Публичный метод для получения форматированной строки
    public static Spanned parseText(String str)
    {
        return parseMarkup(str, false);
    }

    /** Callers' name for {@link #parseText(String)}. */
    public static Spanned format(String str)
    {
        return parseText(str);
    }

    /** Callers' name for {@link #parseText(String)}. */
    public static Spanned formatText(String str)
    {
        return parseText(str);
    }

    /** Callers' name for {@link #parseMarkup(String, boolean)}. */
    public static Spanned formatText(String str, boolean encodeByteToUTF8)
    {
        return parseMarkup(str, encodeByteToUTF8);
    }

    /** Callers' name for {@link #parseText(String)}: markup tags become their shown text. */
    public static Spanned sanitize(String str)
    {
        return parseText(str);
    }

    /**
     * Returns null, not an empty list, when nothing matches. Each entry holds the whole match, the
     * link target and the shown text.
     */
    public static ArrayList<String[]> parseLinks(String str)
    {
        ArrayList<String[]> finalList = new ArrayList<String[]>();
        parseMarkupCollectingLinks(str, false, finalList);

        if (finalList.size() > 0)
        {
            return finalList;
        }
        else
        {
            return null;
        }
    }

    public static Spanned parseMarkup(String str, boolean encodeByteToUTF8)
    {
        return parseMarkupCollectingLinks(str, encodeByteToUTF8, null);
    }

    /**
     * Returns null for null input.
     */
    public static Spanned parseMarkupCollectingLinks(String str, boolean encodeByteToUTF8, ArrayList<String[]> links)
    {
        if (str == null)
            return null;

        // Декодируем UTF-8, если требуется
        if (encodeByteToUTF8)
        {
            // Round-trips the string through its own UTF-8 bytes.
            try
            {
                byte[] encoded = str.getBytes("UTF-8");
                str = new String(encoded,"UTF-8");
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }
        }

        // Теги [id..|..], [club..|..], [public..|..], [http..|..], ссылки, упоминания, хэштеги и телефоны
        final String matchVKAll = "((('''){0,1}\\[id(\\S+)\\|([^\\]]+)\\]('''){0,1})|(('''){0,1}\\[club(\\S+)\\|([^\\]]+)\\]('''){0,1})|(\\[public(\\S+)\\|([^\\]]+)\\])|(\\[http(\\S+)\\|([^\\]]+)\\])|((?:(?:http|https):\\/\\/)?[a-zA-Z\\u0430-\\u044f\\u0410-\\u042f0-9\\.@#-]+\\.[a-zA-Z\\u0440\\u0444\\u0420\\u0424\\u0440\\u0443\\u0441\\u0420\\u0423\\u0421]{2,8}[0-9a-zA-Z\\u0430-\\u044f\\u0410-\\u042f~/?\\.=#!%&\\+_-]*)|(\\B@([0-9a-zA-Z\\u0430-\\u044f\\u0410-\\u042f\\u0401\\u0451_\\u0456\\u0457\\u0454\\u0404I\\u0407+-.]+)*)|(\\B#[0-9a-zA-Z\\u0430-\\u044f\\u0410-\\u042f\\u0401\\u0451_\\u0456\\u0457\\u0454\\u0404I\\u0407+-.]+(@[0-9a-zA-Z\\u0430-\\u044f\\u0410-\\u042f\\u0401\\u0451_\\u0456\\u0457\\u0454\\u0404I\\u0407+-.]+)*)|((\\b|\\+)[0-9]{0,3}(\\(?[0-9]{3,4}\\))?([ .-]?)([0-9]{3,4})([ .-]?)([0-9.-]{4,10})\\b))";

        // создаем регулярное выражение
        // задаем строку, по которой ищем
        Pattern p = Pattern.compile(matchVKAll);

        Matcher m = p.matcher(str);

        // Reused for each match: it is cleared, then receives the text since the last match plus
        // the replacement.
        StringBuffer beforeMatch = new StringBuffer();

        SpannableStringBuilder spanStr = new SpannableStringBuilder();

        String text;
        String group;
        String grandGroup;
        int grandGrandGroup = 0;

        while (m.find())
        {   //если нашли совпадение
            beforeMatch.setLength(0);
            text = m.group();
            group = null;

            grandGroup = null;

            // ищем первую непустую группу
            int j = 1;
            // Group 1 wraps the whole pattern, so for any non-empty match this loop stops at j =
            // 1.
            while (true)
            {
                group = m.group(j);
                if (group != null && group.length() > 0)
                    break;
                j++;
            }

            int[] SpanOffset = getSpanOffsets(text);
            grandGrandGroup = SpanOffset[2];

            // Tags wrapped in quotes lose the quotes here, because the shown-text group excludes
            // them.
            grandGroup = m.group(j + SpanOffset[0]);

            // quoteReplacement keeps $ and \ in the shown text literal.
            m.appendReplacement(beforeMatch, Matcher.quoteReplacement(grandGroup));
            spanStr.append(beforeMatch.toString());

            // после замены группы добавляем спан
            final int sbFrom = spanStr.length() - grandGroup.length();
            final int sbTo = spanStr.length();

            String target = m.group(j + SpanOffset[1]);

            // Устанавливаем спан ссылки
            spanStr.setSpan(new LinkSpan(target, text, grandGrandGroup == 1), sbFrom, sbTo, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // собираем найденные ссылки
            if (links != null)
            {
                String[] temp = new String[3];
                temp[0] = text;
                temp[1] = target;
                temp[2] = grandGroup;

                links.add(temp);
            }
        }

        beforeMatch.setLength(0);
        // Appends whatever follows the last match, or the whole string when nothing matched.
        m.appendTail(beforeMatch);
        spanStr.append(beforeMatch.toString());     // свалили остатки текста в конец финальной строки заменнов

        return new SpannableString(spanStr);    // этта будет финальным текстом
    }

    public static void replaceUrlSpans(Spannable spannable)
    {
        // getSpans returns an array, so removing spans inside the loop does not disturb it. Each
        // replacement keeps the range and URL but is set with flags 0.
        URLSpan[] urlSpans = spannable.getSpans(0, spannable.length(), URLSpan.class);

        for(URLSpan span : urlSpans)
        {
            int start = spannable.getSpanStart(span);
            int end = spannable.getSpanEnd(span);
            spannable.removeSpan(span);

            span = new NoUnderlineUrlSpan(span.getURL());
            spannable.setSpan(span, start, end, 0);
        }
    }
}
