// Stand-in for React Native's host (see ReactPackage.kt). Java, as in React Native, so that
// Kotlin subclasses read getMainComponentName() as the property mainComponentName.
package com.facebook.react;

import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;

public abstract class ReactActivity extends AppCompatActivity {
    private ReactActivityDelegate delegate;

    protected String getMainComponentName() {
        return null;
    }

    protected ReactActivityDelegate createReactActivityDelegate() {
        return new ReactActivityDelegate(this, getMainComponentName());
    }

    public ReactActivityDelegate getReactDelegate() {
        return delegate;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null before onCreate; React Native makes it at construction.
        delegate = createReactActivityDelegate();
        delegate.onCreate();
    }
}
