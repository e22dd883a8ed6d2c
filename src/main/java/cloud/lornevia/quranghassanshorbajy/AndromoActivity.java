package cloud.lornevia.quranghassanshorbajy;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the podcast screens. onCreate lets the subclass set its layout through the no-argument
 * setContentView hook, so the subclass can look up its views right after super.onCreate. The
 * layout's Toolbar (R.id.toolbar) becomes the action bar, and Up leads to the first parent class
 * named by getParentClassNamesArray.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    private Toolbar toolbar;

    /** Sets the screen's layout with setContentView(int). */
    protected abstract void setContentView();

    protected boolean isDetailActivity() {
        return false;
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isParentReachable() {
        return false;
    }

    /** Class names of the parent screens; the first one is the Up target. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /**
     * Called once the screen is built, with the toolbar's background and text colors; -1 means
     * none (a toolbar without a plain color background).
     */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytics.init(this);
        setContentView();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null && isToolbarEnabled()) {
            setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            boolean up = isParentReachable();
            actionBar.setDisplayHomeAsUpEnabled(up);
            actionBar.setHomeButtonEnabled(up);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (toolbar != null && isToolbarEnabled()) {
            Drawable background = toolbar.getBackground();
            int color = background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : -1;
            onToolbarSwatchReady(color, getToolbarTextColor());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.startScreen(this, getActivityTypeForAnalytics());
    }

    @Override
    protected void onStop() {
        super.onStop();
        Analytics.stopScreen(this);
    }

    protected void setToolbarTitle(int titleRes) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleRes);
        } else {
            setTitle(titleRes);
        }
    }

    /**
     * Ends a subclass's onCreateOptionsMenu(Menu) once it has inflated its items. With tintIcons
     * the item icons take the toolbar's text color, so the black icons show on the toolbar.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean tintIcons) {
        if (tintIcons && toolbar != null) {
            int textColor = getToolbarTextColor();
            for (int i = 0; i < menu.size(); i++) {
                Drawable icon = menu.getItem(i).getIcon();
                if (icon != null) {
                    icon.mutate().setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Class<?> parent = getParentClass(getParentClassNamesArray());
            if (parent != null) {
                Intent intent = new Intent(this, parent);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private int getToolbarTextColor() {
        return ThemeUtils.getColor(toolbar.getContext().getTheme());
    }

    static Class<?> getParentClass(String[] classNames) {
        if (classNames != null && classNames.length > 0) {
            try {
                return Class.forName(classNames[0]);
            } catch (ClassNotFoundException e) {
                return null;
            }
        }
        return null;
    }

    public static class ActivityHelper {
        public ActivityHelper() {
        }

        /**
         * True when the activity names a parent screen that exists, so Up can go there. The
         * theme name ("material") does not change the answer.
         */
        public boolean isReachable(Activity activity, String theme) {
            return activity instanceof AndromoActivity
                    && getParentClass(((AndromoActivity) activity).getParentClassNamesArray()) != null;
        }
    }
}
