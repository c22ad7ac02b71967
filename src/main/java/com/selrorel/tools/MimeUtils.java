/*
 * Maps a fixed set of lowercase file extensions to MIME types. The map is built once from a flat
 * table when the class loads. Lookups lowercase the extension first, so its case does not matter.
 */
package com.selrorel.tools;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * MIME types by file extension.
 */
public class MimeUtils {
    private static final Map<String, String> EXTENSION_TO_MIME = new HashMap<String, String>();

    static {
        // Flat pairs: each even index holds an extension and the next index its type, so the table
        // must keep an even length for the loop to pair them.
        String[] table = {
                "jpg", "image/jpeg", "jpeg", "image/jpeg", "png", "image/png", "gif", "image/gif",
                "bmp", "image/bmp", "webp", "image/webp",
                "mp3", "audio/mpeg", "wav", "audio/x-wav", "ogg", "audio/ogg", "m4a", "audio/mp4",
                "aac", "audio/aac", "flac", "audio/flac", "amr", "audio/amr", "mid", "audio/midi",
                "mp4", "video/mp4", "3gp", "video/3gpp", "avi", "video/x-msvideo", "mkv", "video/x-matroska",
                "mov", "video/quicktime", "wmv", "video/x-ms-wmv", "flv", "video/x-flv", "webm", "video/webm",
                "apk", "application/vnd.android.package-archive",
                "txt", "text/plain", "htm", "text/html", "html", "text/html", "xml", "text/xml",
                "pdf", "application/pdf", "doc", "application/msword",
                "docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                "xls", "application/vnd.ms-excel",
                "xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                "ppt", "application/vnd.ms-powerpoint",
                "pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation",
                "zip", "application/zip", "rar", "application/x-rar-compressed",
        };
        // Steps through the table two at a time; a repeated extension would keep the later type.
        for (int i = 0; i < table.length; i += 2) {
            EXTENSION_TO_MIME.put(table[i], table[i + 1]);
        }
    }

    /** Returns null for an unknown extension. */
    public static String guessMimeTypeFromExtension(String extension) {
        // Lowercases with Locale.US so that letters map the same under every device locale. "JPG"
        // gives image/jpeg, while "" and unknown extensions give null.
        return extension == null ? null : EXTENSION_TO_MIME.get(extension.toLowerCase(Locale.US));
    }
}
