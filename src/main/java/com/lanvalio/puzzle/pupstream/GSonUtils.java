/*
 * Holds one shared Gson instance with default settings for JSON parsing.
 */
package com.lanvalio.puzzle.pupstream;

import com.google.gson.Gson;

final class GSonUtils {
    final static Gson GSON = new Gson().newBuilder().create();
}
