/*
 * Shows the podcast preference screen, with a toolbar whose up button closes the activity, and
 * starts and stops analytics screen tracking with the activity. The static getPlayMode reads the
 * DEFAULT_PLAY_MODE value that the preference fragment stores in the default SharedPreferences and
 * turns it into a PlayMode.
 */
package cloud.lornevia.quranghassanshorbajy;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity{
    protected Toolbar toolbar;

    /**
     * Returns STREAM when the key has never been set. A stored value must match a PlayMode
     * constant name exactly, or valueOf throws.
     */
    public static PlayMode getPlayMode(Context context) {
        PlayMode playMode = PlayMode.STREAM; /** The default value. */

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        if (prefs != null) {
            playMode = PlayMode.valueOf(prefs.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name()));
        }

        return playMode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytics.init(this);

        setContentView(R.layout.podcast_preferences_layout);

        // replace, rather than add, puts a single fragment instance in the container each time
        // onCreate runs.
        getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();

        toolbar = (Toolbar)findViewById(R.id.toolbar);
        if (toolbar != null) {
            // The toolbar becomes the action bar only if the layout contains it; the setup below
            // is skipped when there is no action bar.
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }
    
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int menuItemId = item.getItemId();
        switch (menuItemId) {
            // The up arrow closes the screen, and the item is still passed to super afterwards.
            case android.R.id.home:{
                finish();
            }
            break;
        }
        return super.onOptionsItemSelected(item);

    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.startScreen(this, "Podcast Prefs");
    }

    @Override
    protected void onStop() {
        super.onStop();
        AdManager.stop(this);
        Analytics.stopScreen(this);
    }
}
