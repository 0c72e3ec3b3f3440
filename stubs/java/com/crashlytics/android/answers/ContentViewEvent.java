/*
 * Stand-in for the Crashlytics Answers content view event.
 */
package com.crashlytics.android.answers;

/**
 * Lacks putContentId, which the Answers ContentViewEvent also has.
 */
public class ContentViewEvent extends AnswersEvent<ContentViewEvent> {

    public ContentViewEvent() {
        super("ContentViewEvent");
    }

    public ContentViewEvent putContentName(String contentName) {
        return put("contentName", contentName);
    }

    public ContentViewEvent putContentType(String contentType) {
        return put("contentType", contentType);
    }
}
