package com.mivorio.dev798759.app1026934;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of every screen: sets the layout through the setContentView() hook, installs the layout's
 * toolbar as the action bar, hands the toolbar colours to onToolbarSwatchReady once the subclass is
 * created, schedules the delayed ad load and handles Up, which returns to the parent screen named
 * in getParentClassNamesArray().
 */
public abstract class MivorioActivity extends AppCompatActivity {

    private static final ParentChecker upChecker = new ParentChecker();

    private final Handler handler = new Handler();

    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable() || isDetailActivity());
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The theme colours the status bar unless the subclass does it in onToolbarSwatchReady.
        if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ThemeAttrs.resolveColor(this, R.attr.colorPrimaryDark));
        }
        // No swatch is extracted, so -1 tells the subclass to take its colours from the theme.
        onToolbarSwatchReady(-1, -1);
        handler.postDelayed(delayedAdLoad, 1000);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /** Sets this screen's layout; called by onCreate before the toolbar is looked up. */
    protected abstract void setContentView();

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean getHandleCustomWindowColor() {
        return true;
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** Called once after onCreate with the toolbar background and foreground, or -1 for none. */
    protected void onToolbarSwatchReady(int statusBarColor, int swatchColor) {
    }

    /** Finishes a menu the subclass has inflated; true shows it. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean isDetail) {
        return true;
    }

    public void onDelayedAdLoad() {
    }

    /** Fully qualified class names of the screens that Up may return to. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && (isDetailActivity() || isParentReachable())) {
            Class<?> parent = upChecker.findParent(this, "material");
            if (!isDetailActivity() && parent != null) {
                startActivity(new Intent(this, parent)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether a screen has a parent to go Up to: a class named in its
     * getParentClassNamesArray() that is not the screen itself and is an activity declared in the
     * manifest. Answers are kept per flavour and screen class.
     */
    public static class ParentChecker {
        private final Map<String, Class<?>> parents = new HashMap<>();

        public boolean isReachable(MivorioActivity activity, String flavour) {
            return findParent(activity, flavour) != null;
        }

        synchronized Class<?> findParent(MivorioActivity activity, String flavour) {
            String key = flavour + "/" + activity.getClass().getName();
            if (!parents.containsKey(key)) {
                Class<?> found = null;
                for (String name : activity.getParentClassNamesArray()) {
                    if (name.equals(activity.getClass().getName())) {
                        continue;
                    }
                    try {
                        Class<?> cls = Class.forName(name);
                        if (android.app.Activity.class.isAssignableFrom(cls)) {
                            activity.getPackageManager().getActivityInfo(new ComponentName(activity, cls), 0);
                            found = cls;
                            break;
                        }
                    } catch (Exception e) {
                        // Not loadable or not declared: not a parent.
                    }
                }
                parents.put(key, found);
            }
            return parents.get(key);
        }
    }
}
