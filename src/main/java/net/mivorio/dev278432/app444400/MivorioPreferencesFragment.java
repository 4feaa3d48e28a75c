package net.mivorio.dev278432.app444400;

import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat {

    @Override
    public final void a() {
        a(R.xml.one_signal_preferences);

        // Listeners are added only after the preference resource has been passed to a.
        OneSignalPreferenceHelper.addListeners(this);
    }
}
