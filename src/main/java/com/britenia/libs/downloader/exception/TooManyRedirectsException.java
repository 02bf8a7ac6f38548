/*
 * Checked IOException subtype built from a message alone, so I/O handlers catch it.
 */
package com.britenia.libs.downloader.exception;

import java.io.IOException;

public class TooManyRedirectsException extends IOException {
  public TooManyRedirectsException(String message) {
    super(message);
  }
}
