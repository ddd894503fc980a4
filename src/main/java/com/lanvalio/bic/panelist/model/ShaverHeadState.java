/*
 * Shaver head states; ShavingSession treats SHAVER_HEAD_UNKNOWN and an unset value alike.
 */
package com.lanvalio.bic.panelist.model;

public enum ShaverHeadState {
    SHAVER_HEAD_UNKNOWN,
    SHAVER_HEAD_NEW,
    SHAVER_HEAD_CURRENT
}
