/*
 * Gives every screen a common onCreate: the layout through the setContentView() hook, then the
 * action bar's title and Up arrow, then a post that delivers the toolbar colours and the ad-load
 * call after onCreate returns. Boolean and string hooks let subclasses change these steps. Up
 * navigation resolves a parent activity from getParentClassNamesArray through ParentChecker, then
 * either finishes or brings that parent to the front.
 */
package com.mivorio.dev391844.app461738;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the screens. onCreate sets the screen's layout through the setContentView()
 * hook and sets up the action bar (title, and the Up arrow when a parent screen is reachable)
 * before it returns, so a screen can use its views right after super.onCreate. The toolbar
 * swatch and the delayed ad load follow in a post to the main thread, once onCreate is done.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    /**
     * The handler is bound to the main looper, so the posted delivery runs on the UI thread after
     * the message that ran onCreate has finished.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable deliverAfterCreate = new Runnable() {
        @Override
        public void run() {
            // Skips the delivery when the screen has called finish() during or since onCreate.
            if (!isFinishing()) {
                // A colour of 0 is treated as none, so a disabled toolbar or a colorPrimary of 0
                // is delivered as -1.
                int background = isToolbarEnabled() ? ThemeUtils.getAttrColor(MivorioActivity.this, R.attr.colorPrimary) : 0;
                // -1 is "no colour" for the screens; the foreground then comes from the toolbar theme.
                onToolbarSwatchReady(background != 0 ? background : -1, -1);
                onDelayedAdLoad();
            }
        }
    };

    /*
     * The hooks below answer as the screens of this app do; the playlist screens override them,
     * the screens that only show track info keep these answers.
     */

    /** Whether the screen shows the action bar; yes. */
    protected boolean isToolbarEnabled() {
        return true;
    }

    /** Whether a parent screen exists to go Up to; ParentChecker answers from getParentClassNamesArray. */
    protected boolean isParentReachable() {
        return ParentChecker.findParent(this) != null;
    }

    /** A detail screen goes Up by finishing, back to the screen that opened it; no screen is one. */
    protected boolean isDetailActivity() {
        return false;
    }

    /** Whether the screen colours the window itself; no screen does, and the base leaves it be. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** The screen type for analytics, "Audio"; this build sends no analytics. */
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /** The screen title for analytics, the screen's title; this build sends no analytics. */
    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    /**
     * Class names of the screens Up may lead to, the first one declared in the manifest wins;
     * activity_000_classes, which names none.
     */
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The action bar's colours, delivered after onCreate: the theme's colorPrimary as background
     * (-1 when the bar is off) and -1 as foreground, meaning the toolbar theme's colour. The base
     * does nothing with them: the action bar keeps the theme's colours.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    }

    /** Called once after onCreate to load the screen's ads. */
    public void onDelayedAdLoad() {
    }

    /** Sets the screen's layout, audio_main; called by onCreate. */
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before the action bar is read, because AppCompat builds the support
        // action bar while it installs the content view.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar is null when the theme has no action bar, and then the title and Up
        // arrow are left alone.
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setTitle(getTitle());
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                // With the toolbar off, the bar is hidden rather than removed, so setToolbarTitle
                // can still reach it.
                actionBar.hide();
            }
        }
        // The call is posted rather than made directly, so the swatch and ad load come after the
        // subclass's own onCreate has finished.
        handler.post(deliverAfterCreate);
    }

    @Override
    protected void onDestroy() {
        // Drops the delivery if the screen is destroyed before it runs, so the hooks never run on
        // a destroyed screen.
        handler.removeCallbacks(deliverAfterCreate);
        super.onDestroy();
    }

    /** Sets the screen's title, which the action bar shows. */
    protected void setToolbarTitle(int titleResId) {
        // Also updates the window title, so getTitle(), which the analytics title uses, stays in
        // step.
        setTitle(titleResId);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Once onCreate has set the bar's title, the bar no longer follows the window title.
            actionBar.setTitle(titleResId);
        }
    }

    /**
     * Ends a screen's onCreateOptionsMenu, after the screen has inflated its own menu; returns
     * true so the menu shows. The base adds no items, and reads neither the inflater nor the flag
     * (every screen passes false).
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home is handled only when a parent is reachable; otherwise it falls through to the
        // superclass.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // The parent is resolved again here, and a null result finishes the screen, the same
            // as a detail screen does.
            ComponentName parent = ParentChecker.findParent(this);
            if (isDetailActivity() || parent == null) {
                finish();
            } else {
                // CLEAR_TOP together with SINGLE_TOP reuses a running parent: the screens above it
                // are closed and the intent goes to its onNewIntent instead of a new instance.
                startActivity(new Intent().setComponent(parent)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                // This screen finishes too, which also covers the case where no parent was running
                // and a new one was started above this screen.
                finish();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Tells whether a screen has a parent screen in this app to go Up to. */
    public static class ParentChecker {
        /**
         * True when one of the screen's parent class names is an activity of this app. The style
         * name the screens pass ("material") does not change the answer.
         */
        public boolean isReachable(MivorioActivity activity, String style) {
            // The style argument is ignored; the answer comes from the same lookup that Up uses.
            return findParent(activity) != null;
        }

        static ComponentName findParent(MivorioActivity activity) {
            String[] names = activity.getParentClassNamesArray();
            if (names == null) {
                return null;
            }
            for (String name : names) {
                if (name == null || name.length() == 0) {
                    continue;
                }
                // A name with no dot, or one starting with a dot, is taken as relative to the
                // package. In package p, "Main" becomes "p.Main" and ".ui.Main" becomes
                // "p.ui.Main", while "a.b.C" is used as is.
                String className = name.indexOf('.') < 0 || name.startsWith(".") ? activity.getPackageName()
                        + (name.startsWith(".") ? "" : ".") + name : name;
                // The component always names this app's package, whatever the class name is.
                ComponentName component = new ComponentName(activity, className);
                try {
                    // This throws when the class is not declared as an activity in this app's
                    // manifest, so the first declared name, in array order, wins.
                    activity.getPackageManager().getActivityInfo(component, 0);
                    return component;
                } catch (PackageManager.NameNotFoundException e) {
                    // Not an activity of this app; try the next name.
                }
            }
            // Also null when the array is empty or when no name matches.
            return null;
        }
    }
}
