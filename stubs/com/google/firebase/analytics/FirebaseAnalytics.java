// Stand-in for the analytics SDK, which no registry here serves. Only getInstance(Context), which
// Application calls; the analytics service itself is not rebuilt and nothing is recorded or sent.
package com.google.firebase.analytics;

import android.content.Context;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }
}
