package fr.norvivan.sihrg;

import android.content.ComponentName;
import android.content.Context;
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
 * Base of the app's screens. It sets the content view through the setContentView() hook, shows the
 * theme's action bar as the toolbar, reports the toolbar colours through onToolbarSwatchReady once
 * the subclass has built its views, and navigates Up to the parent screen named by
 * getParentClassNamesArray() when isParentReachable().
 */
public abstract class AndromoActivity extends AppCompatActivity {
    // The delayed ad load runs this long after the screen is created.
    private static final long DELAYED_AD_LOAD_MILLIS = 2000L;

    private final Handler adHandler = new Handler(Looper.getMainLooper());

    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            if (!isFinishing()) {
                onDelayedAdLoad();
            }
        }
    };

    /**
     * Tells whether a screen can go Up to its parent. The "material" style shows Up as the arrow in
     * the action bar, so it needs one; the parent is the first class of getParentClassNamesArray()
     * that is another activity declared in the manifest.
     */
    public static class ParentChecker {
        public boolean isReachable(Context context, String style) {
            if (!(context instanceof AndromoActivity)) {
                return false;
            }
            AndromoActivity activity = (AndromoActivity) context;
            if ("material".equals(style) && (activity.getSupportActionBar() == null)) {
                return false;
            }
            return activity.getParentComponent() != null;
        }
    }

    //==============================================================================================
    // Hooks of the subclasses
    //==============================================================================================

    /** Sets the screen's content view; called from onCreate. */
    protected abstract void setContentView();

    /** The class names of the parent screens, the first one that exists being the Up target. */
    public abstract String[] getParentClassNamesArray();

    /** Whether Up to the parent screen is offered. */
    protected abstract boolean isParentReachable();

    /** Whether the screen shows the toolbar; without it the action bar is hidden. */
    protected abstract boolean isToolbarEnabled();

    // Whether the screen shows one item of a list, and whether it colours its window itself. The
    // base has no detail or window colouring of its own, so it does not read them.
    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    // Analytics hooks: there is no analytics service, so nothing reads them here.
    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /**
     * Called once the subclass has built its views, with the toolbar's background colour and the
     * colour of the text on it; -1 means "no colour".
     */
    protected void onToolbarSwatchReady(int swatchRgb, int textColor) {
    }

    /** Called a while after the screen is created, for the ads that load late. */
    public void onDelayedAdLoad() {
    }

    //==============================================================================================
    // Lifecycle
    //==============================================================================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (!isToolbarEnabled()) {
                actionBar.hide();
            } else if (isParentReachable()) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The toolbar is the action bar, coloured with colorPrimary; its text colour is the
        // contrast colour of the toolbar_theme overlay.
        int swatchRgb = ThemeUtils.getThemeColor(this, R.attr.colorPrimary);
        int textColor = -1;
        int resId = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
        if (resId != 0) {
            textColor = ThemeUtils.getContrastColor(ThemeUtils.resolveTheme(this, resId));
        }
        onToolbarSwatchReady(swatchRgb, textColor);

        adHandler.postDelayed(delayedAdLoad, DELAYED_AD_LOAD_MILLIS);
    }

    @Override
    protected void onDestroy() {
        adHandler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    //==============================================================================================
    // Toolbar and menu
    //==============================================================================================

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Ends a subclass's onCreateOptionsMenu(Menu) once it has inflated its items with inflater. The
     * menu is shown when it has a visible item, or always when showEmpty is true.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showEmpty) {
        return super.onCreateOptionsMenu(menu) && (showEmpty || menu.hasVisibleItems());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if ((item.getItemId() == android.R.id.home) && isParentReachable()) {
            ComponentName parent = getParentComponent();
            if (parent != null) {
                // Back to the parent: an instance already in the task is brought forward, others above
                // it close.
                startActivity(new Intent().setComponent(parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    // The first parent class that is another activity of this app, or null.
    ComponentName getParentComponent() {
        String[] classNames = getParentClassNamesArray();
        if (classNames == null) {
            return null;
        }
        for (String className : classNames) {
            if ((className == null) || className.equals(getClass().getName())) {
                continue;
            }
            ComponentName component = new ComponentName(this, className);
            try {
                getPackageManager().getActivityInfo(component, 0);
                return component;
            } catch (PackageManager.NameNotFoundException e) {
                // Not declared: try the next one.
            }
        }
        return null;
    }
}
