/*
 * Opens the about screen and checks the version text and the action bar title it shows; both
 * expected strings must be updated whenever the app's version or its title text changes.
 */
package net.mivorio.dev278432.app444400;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MivorioAboutActivityTest {

	@Test
	public void showsTheAppsVersion() {
		MivorioAboutActivity activity = Robolectric.buildActivity(MivorioAboutActivity.class).setup().get();
		assertEquals("Version 5.1.2", ((TextView) activity.findViewById(R.id.app_version)).getText().toString());
		assertEquals("About Mivorio Radio", activity.getSupportActionBar().getTitle().toString());
	}
}
