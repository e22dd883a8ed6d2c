/*
 * Builds the podcast preference list from XML and keeps the summary of the DEFAULT_PLAY_MODE list
 * preference set to its selected entry. The summary is set once in onResume. After that a
 * SharedPreferences listener, registered in onResume and removed in onPause, refreshes the summary
 * of whichever list preference changes.
 */
package cloud.lornevia.quranghassanshorbajy;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    private ListPreference playModePreference;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.podcast_prefs);
        Analytics.initFragment(this);
        // Kept so onResume can set the play-mode summary before any change event arrives.
        playModePreference = (ListPreference)findPreference("DEFAULT_PLAY_MODE");
    }

    public void onPause()
    {
        super.onPause();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            // Unregistering here, paired with registration in onResume, limits change callbacks to
            // the time the fragment is resumed.
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    public void onResume()
    {
        super.onResume();
        // Setup the initial values
        playModePreference.setSummary(playModePreference.getEntry().toString());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    /**
     * findPreference returns null for keys this screen does not show, so the instanceof test skips
     * them along with every preference that is not a ListPreference.
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        Preference connectionPref = findPreference(key);
        if (connectionPref instanceof ListPreference) {
            connectionPref.setSummary(((ListPreference)connectionPref).getEntry());
        }
    }
}
