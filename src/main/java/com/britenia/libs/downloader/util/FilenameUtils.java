package com.britenia.libs.downloader.util;

import android.text.TextUtils;

/**
 * Pulls a file name out of a URL or path. Both '/' and '\\' count as separators, whatever platform
 * runs it.
 */
public class FilenameUtils {

    /**
     * The extension separator character.
     */
    public static final char EXTENSION_SEPARATOR = '.';

    /**
     * The Unix separator character.
     */
    private static final char UNIX_SEPARATOR = '/';

    /**
     * The Windows separator character.
     */
    private static final char WINDOWS_SEPARATOR = '\\';

    /**
     * The query separator character.
     */
    public static final char QUERY_SEPARATOR = '?';

    /**
     * Returns the filename from a URL
     *
     * @param url The URL to get the filename from
     * @return The file name portion of the URL
     */
    public static final String getFilename(String url) {

        // Return null if the URL string is null or empty
        if (TextUtils.isEmpty(url)) {
            return null;
        }

        // Store the index of the last separator before the query in the filename
        int lastIndex = indexOfLastSeparator(url.split("\\?", 2)[0]);
        // Store the index of the first query separator in the filename
        int indexOfQuery = indexOfQuery(url);
        int endIndex;

        if (indexOfQuery == -1) {

            // The URL does not contain any query parameters
            endIndex = url.length();

        } else {

            // Set the end index as the query separator index
            endIndex = indexOfQuery;
        }
        // Return the extracted filename
        return url.substring(lastIndex + 1, endIndex);
    }

    /**
     * Returns the index of the first query separator
     *
     * @param filename The filename to check
     * @return The index of the first query separator, or -1 if there is none
     */
    public static int indexOfQuery(String filename) {

        // Return -1 if the filename string is null
        if (filename == null) {
            return -1;
        }

        // Get the index of the first query separator
        // Only the first '?' ends the name, so any further '?' inside the query never reaches the
        // result.
        return filename.indexOf(QUERY_SEPARATOR);
    }

    /**
     * Returns the index of the last directory separator character.
     * <p/>
     * This method will handle a file in either Unix or Windows format.
     * The position of the last forward or backslash is returned.
     * <p/>
     * The output will be the same irrespective of the machine that the code is running on.
     *
     * @param filename the filename to find the last path separator in, null returns -1
     * @return the index of the last separator character, or -1 if there
     * is no such character
     */
    public static int indexOfLastSeparator(String filename) {

        // Return -1 if the filename string is null
        if (filename == null) {
            return -1;
        }

        // Get the last index which corresponds to the unix separator
        int lastUnixPos = filename.lastIndexOf(UNIX_SEPARATOR);
        // Get the last index which corresponds to the windows separator
        int lastWindowsPos = filename.lastIndexOf(WINDOWS_SEPARATOR);

        // Return the greatest index
        return Math.max(lastUnixPos, lastWindowsPos);
    }

}
