package com.lanvalio.appkit;

import android.util.Patterns;

/**
 * Text checks shared by the settings.
 */
public final class TextUtils {

    private TextUtils() {
    }

    /**
     * @return true when the text is a well-formed e-mail address
     */
    public static boolean isEmailValid(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
