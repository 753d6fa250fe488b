/*
 * Builds the Activity's only content, a new SplashView made against this Activity, each time
 * onCreate runs.
 */
package app.splash;

import android.app.Activity;
import android.os.Bundle;

/**
 * The launcher Activity: shows one SplashView.
 */
public final class SplashActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new SplashView(this));
    }
}
