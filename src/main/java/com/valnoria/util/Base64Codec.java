/*
 * Converts strings to and from Base64 over their UTF-8 bytes, treating null as the empty string
 * and returning "" if encoding or decoding throws, for example on malformed Base64 input.
 */
package com.valnoria.util;

import android.util.Base64;

import com.valnoria.constants.AppConstants;

public final class Base64Codec {

  public static String encodeBase64(String str) {
    str = str == null ? "" : str;
    String encoded = "";
    try {
      encoded=Base64.encodeToString(str.getBytes(AppConstants.UTF8_NAME),Base64.DEFAULT);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return encoded;
  }

  public static String decodeBase64(String str) {
    String decoded = "";
    try {
      str = str == null ? "" : str;
      decoded = new String(Base64.decode(str.getBytes(AppConstants.UTF8_NAME), Base64.DEFAULT), AppConstants.UTF8_NAME);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return decoded;
  }

}
