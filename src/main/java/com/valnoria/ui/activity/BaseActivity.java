package com.valnoria.ui.activity;

import android.app.Activity;

import com.google.firebase.analytics.FirebaseAnalytics;

public class BaseActivity extends Activity {

    public FirebaseAnalytics getFirebaseAnalytics() {
        return FirebaseAnalytics.getInstance(this);
    }
}
