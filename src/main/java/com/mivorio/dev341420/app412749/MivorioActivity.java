/*
 * Subclasses plug in through overridable hooks. setContentView supplies the layout before the base
 * looks up R.id.toolbar, the is... methods decide whether the toolbar is used and whether the up
 * arrow shows, and onToolbarSwatchReady and onDelayedAdLoad receive the later callbacks. The base
 * keeps one main-thread handler for the delayed call and removes that call in onDestroy.
 */
package com.mivorio.dev341420.app412749;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import java.util.Arrays;

/**
 * The base of every screen: sets the subclass's layout, makes its toolbar the action bar, hands the
 * toolbar's colour to the subclass once it is laid out, and loads the ad a second after creation.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    /**
     * The handler is created in a field initializer while the activity is constructed on the main
     * thread, so the delayed ad load runs on the main looper.
     */
    private final Handler handler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Tells whether a screen can go up to its parent: the screen must be listed among the parent's
     * classes and have a parent in the manifest. The style is not used.
     */
    public static class ParentChecker {
        public ParentChecker() {
        }

        public boolean isReachable(MivorioActivity activity, String style) {
            // The activity's own class name is looked up in its own array. The base array is
            // empty, so the result is false unless a subclass overrides getParentClassNamesArray.
            return Arrays.asList(activity.getParentClassNamesArray()).contains(activity.getClass().getName())
                    && NavUtils.getParentActivityName(activity) != null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This call must come before findViewById, which finds nothing until a layout is set.
        setContentView();
        View view = findViewById(R.id.toolbar);
        if (isToolbarEnabled() && view instanceof Toolbar) {
            final Toolbar toolbar = (Toolbar) view;
            setSupportActionBar(toolbar);
            // Posting defers the colour read until after the pending layout pass.
            toolbar.post(new Runnable() {
                @Override
                public void run() {
                    Drawable background = toolbar.getBackground();
                    // Only a plain ColorDrawable gives a colour; any other background, or none,
                    // passes -1. setStatusBarColor needs API 21.
                    int color = background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : -1;
                    if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= 21 && color != -1) {
                        getWindow().setStatusBarColor(color);
                    }
                    onToolbarSwatchReady(color, -1);
                }
            });
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
        }
        // The one-second delay moves the ad load past the first layout; onDestroy cancels it so it
        // never runs on a destroyed screen.
        handler.postDelayed(delayedAdLoad, 1000);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // A detail screen just finishes, going back to whatever started it, instead of to the
        // parent named in the manifest.
        if (isDetailActivity()) {
            finish();
            return true;
        }
        return super.onSupportNavigateUp();
    }

    protected abstract void setContentView();

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }

    public void onDelayedAdLoad() {
    }

    /** Called once the toolbar is laid out; -1 means no colour. */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }
}
