package net.mivorio.dev278432.app444400;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat {

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.one_signal_preferences);

        // Listeners are added only after the preference resource has been added.
        OneSignalPreferenceHelper.addListeners(this);
    }
}
