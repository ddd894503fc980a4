package com.lanvalio.bic.panelist.cloud;

import com.google.common.base.MoreObjects;
import com.google.gson.annotations.SerializedName;

/**
 * A shaving session that the cloud created for a QR code, as its JSON answer holds it.
 */
public class CloudSession {

    @SerializedName("id")
    private String sessionId = null;

    /* Creation time, in milliseconds since the epoch */
    @SerializedName("timestamp")
    private long timestamp = 0;

    @SerializedName("questionnaire_before")
    private boolean filledQuestionnaireBefore = false;

    public String getSessionId() {
        return sessionId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean hasFilledQuestionnaireBefore() {
        return filledQuestionnaireBefore;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("id", sessionId)
                .add("timestamp", timestamp)
                .add("questionnaireBefore", filledQuestionnaireBefore)
                .toString();
    }
}
