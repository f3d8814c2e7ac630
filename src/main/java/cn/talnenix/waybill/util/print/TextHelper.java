/*
 * Formats text for printed pages: today's date, goods names cut to six characters, trimmed city
 * names, and barcode digits split into groups of four.
 */
package cn.talnenix.waybill.util.print;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Text shaping for the printed pages.
 */
public class TextHelper {

    /*运单货物栏最多显示的字数*/
    private static final int MAX_GOODS_NAME_LENGTH = 6;
    /*条码文字每组字数*/
    private static final int BAR_CODE_GROUP = 4;

    /**
     * 当天日期 yyyy-MM-dd
     */
    public static String currentTimeconvertDate() {
        // Uses the device's default time zone; a new formatter per call means no SimpleDateFormat,
        // which is not thread-safe, is shared.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
    }

    /**
     * 商品名超过 6 个字时截取前 6 个字并加 …
     */
    public static String handlerTextLength(String text) {
        if (text == null) {
            return "";
        }
        if (text.length() > MAX_GOODS_NAME_LENGTH) {
            // Example: 办公用品打印纸 has seven characters and becomes 办公用品打印….
            return text.substring(0, MAX_GOODS_NAME_LENGTH) + "…";
        }
        return text;
    }

    /**
     * 城市名去掉首尾空白：北京市 |市辖区 → 北京市|市辖区
     */
    public static String handlerTxtCity(String city) {
        return city == null ? "" : city.trim();
    }

    /**
     * 条码文字每 4 位一组，以空格分开
     */
    public static String handlerText(String code) {
        if (code == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < code.length(); i += BAR_CODE_GROUP) {
            if (i > 0) {
                builder.append(' ');
            }
            // The last group may be short, so BC0010001 gives BC00 1000 1; an empty code gives an
            // empty string.
            builder.append(code, i, Math.min(i + BAR_CODE_GROUP, code.length()));
        }
        return builder.toString();
    }
}
