package com.britenia.libs.downloader.documents;

import android.text.TextUtils;
import android.util.Log;

import com.britenia.libs.downloader.exception.PlaylistParseException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns the info JSON into page URLs resolved against the directory of the info URL.
 */
public class DocumentParser {

    private final String baseUrl;
    private final String infoUrl;
    private final List<String> playlist = new ArrayList<String>();

    private DocumentParser(String url) {
        infoUrl = url;
        baseUrl = getBaseUrl(url);
    }

    /**
     * Entry point of parsing the document info.
     *
     * @param url     The document info file url.
     * @param content Content of the document info file.
     * @return URL list of the document pages.
     */
    public static List<String> convert(String url, String content) {
        // Errors are logged and swallowed, so the caller gets whatever pages were collected before
        // the failure, possibly none.
        DocumentParser parser = new DocumentParser(url);
        try {
            parser.readPlaylist(content);
        } catch (Exception ex) {
            Log.w("DocumentParser", "parse error", ex);
            Log.w("DocumentParser", content.toString());
        }

        return parser.playlist;
    }

    /**
     * Get the bas url in the given url string.
     * <p/>
     * {@code getBaseUrl("http://test.example/file1.ts") -> http://test.example/ }
     *
     * @param url http url string
     * @return baseurl
     */
    private String getBaseUrl(String url) {
        if (url == null || url.isEmpty()) {
            return null;
        }

        // Only the part before the query holds the path, so a slash inside the query is no folder.
        int pos = url.split("\\?", 2)[0].lastIndexOf("/");
        if (pos < 0) {
            return url;
        }

        return url.substring(0, pos + 1);
    }

    /**
     * Read the page list.
     *
     * @param playlistContent Content of the document info file.
     */
    private void readPlaylist(String playlistContent) throws PlaylistParseException {
        // A JSONException partway through stops the loop but keeps the entries already added.
        try {
            JSONObject json = new JSONObject(playlistContent);
            JSONArray jsonPages = json.getJSONArray("pages");
            String name;
            int idx;
            int count = jsonPages.length();
            JSONObject page;
            for (idx = 0; idx < count; idx++) {
                page = jsonPages.getJSONObject(idx);
                name = page.optString("name");
                // Pages without a name are skipped.
                if (!TextUtils.isEmpty(name)) {
                    onURI(name);
                }
            }
        } catch (JSONException ex) {
            // ignore
        }
    }

    void onURI(String uri) {
        playlist.add(String.format("%s%s", baseUrl, uri));
    }
}
