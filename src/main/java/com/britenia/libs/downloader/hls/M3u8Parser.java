/*
 * Turns the lines of an M3U8 playlist into a list of absolute URIs. convert builds a parser for
 * one use, and readPlaylist checks for the #EXTM3U header and then sends each line to onTag,
 * onComment or onURI. Only onURI adds output, resolving each URI against the folder part of the
 * playlist URL; the tag and comment handlers do nothing.
 */
package com.britenia.libs.downloader.hls;

import android.util.Log;

import com.britenia.libs.downloader.exception.PlaylistParseException;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class M3u8Parser {
    private final String baseUrl;
    private final String hlsUrl;
    private static final String EXTM3U = "#EXTM3U";

    /**
     * Filled by onURI in playlist order; convert returns this list itself.
     */
    private final List<String> playlist = new ArrayList<>();

    private M3u8Parser(String url) {
        this.hlsUrl = url;
        baseUrl = getBaseUrl(url);
    }

    /**
     * Never propagates a parse error. It logs the error and returns null, so a response that is
     * no playlist is not taken for one with nothing to download.
     */
    public static List<String> convert(String url, List<String> indexContent) {
        M3u8Parser parser = new M3u8Parser(url);
        try {
            parser.readPlaylist(indexContent.iterator());
        }catch (Exception e) {
            Log.w("M3u8Parser", "parse error", e);
            Log.w("M3u8Parser", indexContent.toString());
            return null;
        }
        return parser.playlist;
    }

    private String getBaseUrl(String url) {
        if (url == null || url.isEmpty()) {
            return null;
        }
        // Only the part before the query holds the path, so a slash inside the query is no folder.
        int lastSlashPos = url.split("\\?", 2)[0].lastIndexOf("/");
        // When the URL has no slash, the whole URL becomes the base.
        if (lastSlashPos < 0) {
            return url;
        } else {
            return url.substring(0, lastSlashPos + 1);
        }
    }


    private void readPlaylist(Iterator<String> lineIterator) throws PlaylistParseException {
        boolean extM3uFound = false;
        // Leading empty lines are skipped. The first non-empty line must be exactly #EXTM3U; any
        // other line ends the search and the parse fails.
        while (lineIterator.hasNext() && !extM3uFound) {
            String line = lineIterator.next();
            if (EXTM3U.equals(line)) {
                extM3uFound = true;
                continue;
            }
            if (!line.isEmpty()) {
                break;
            }
        }

        if (!extM3uFound) {
            throw new PlaylistParseException("Invalid playlist. Expected #EXTM3U.");
        }

        while (lineIterator.hasNext()) {
            String line = lineIterator.next();
            // Lines starting with #EXT are tags and other # lines are comments; non-empty lines
            // with neither prefix are URIs.
            if (line.startsWith("#EXT")) {
                int colonPosition = line.indexOf(':');
                final String tag;
                // For #EXTINF:10.0 the tag is EXTINF and the value is 10.0; a tag without a colon
                // gets an empty value.
                if (colonPosition > 0) {
                    tag = line.substring(1, colonPosition);
                } else {
                    tag = line.substring(1);
                }

                String value;
                if (colonPosition > 0) {
                    value = line.substring(colonPosition + 1);
                } else {
                    value = "";
                }
                onTag(tag, value);
            } else if (line.startsWith("#")) {
                onComment(line.substring(1));
            } else if (!line.isEmpty()) {
                onURI(line);
            }
        }
    }

    void onTag(String tag, String content) {
    }

    void onComment(String comment) {
    }

    void onURI(String uri) {
        // Resolved against the playlist's folder: absolute URLs and host-rooted paths keep their own.
        try {
            playlist.add(new URL(new URL(baseUrl), uri).toString());
        } catch (MalformedURLException e) {
            throw new PlaylistParseException("Invalid URI: " + uri);
        }
    }
}
