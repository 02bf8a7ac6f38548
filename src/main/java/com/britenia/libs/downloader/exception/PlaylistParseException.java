/*
 * Unchecked exception carrying a message, thrown by M3u8Parser for unreadable playlists.
 */
package com.britenia.libs.downloader.exception;

public class PlaylistParseException extends RuntimeException{
  public PlaylistParseException(String message) {
    super(message);
  }
}
