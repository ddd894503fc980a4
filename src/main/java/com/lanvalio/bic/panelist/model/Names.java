/*
 * Builds the selfie image path once, as selfie.jpeg inside GenericSettingsManager.LOGDIR.
 */
package com.lanvalio.bic.panelist.model;

import com.lanvalio.appkit.GenericSettingsManager;

public final class Names {

    public static final String SELFIE_FILE_NAME
            = String.format("%s/selfie.jpeg", GenericSettingsManager.LOGDIR);
}
