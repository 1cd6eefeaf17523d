package com.weldero.mft.util;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class FileUtil {

    private static final String[] SIZE_UNITS = { "B", "KB", "MB", "GB", "TB" };

    /**
     * True only for an existing regular file; a folder or a null path gives false.
     */
    public static boolean fileExists(String strPath) {
        return strPath != null && new File(strPath).isFile();
    }

    /**
     * The size in the largest unit of 1024 that keeps it at 1 or more, with at most one
     * decimal, written with the decimal separator of the language (e.g. "de"); a null or empty
     * language uses English.
     */
    public static String readableFileSize(long size, String language) {
        if (size <= 0)
            return "0 B";
        int unit = Math.min((int) (Math.log10(size) / Math.log10(1024)), SIZE_UNITS.length - 1);
        Locale locale = Utility.StringIsNullOrEmpty(language) ? Locale.ENGLISH : Locale.forLanguageTag(language);
        DecimalFormat format = new DecimalFormat("#,##0.#", DecimalFormatSymbols.getInstance(locale));
        return format.format(size / Math.pow(1024, unit)) + " " + SIZE_UNITS[unit];
    }
}
