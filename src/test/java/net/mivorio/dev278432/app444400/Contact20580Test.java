/*
 * Checks the contact card screen from end to end under Robolectric. The card is opened from the
 * launcher list by looking up its class name in the dashboard's class array, and then its text
 * fields are read. Each tappable row or menu item must start an intent with the expected action
 * and data, so the expected strings here mirror the card's data and must change along with it. Two
 * further tests build the card directly, one to check that rows without a value stay hidden and
 * one to check that tapping the website with no handler shows a toast.
 */
package net.mivorio.dev278432.app444400;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Contact20580Test {

	@Test
	public void cardShowsItsFieldsAndItsActionsSendTheirIntents() {
		Dashboard000 dashboard = Robolectric.buildActivity(Dashboard000.class).setup().get();
		// The launcher rows follow the order of dashboard_000_classes, so the card's index in that
		// array is the row to click; indexOf gives -1 if the class is not listed.
		int position = Arrays.asList(dashboard.getResources().getStringArray(R.array.dashboard_000_classes)).indexOf(Contact20580.class.getName());
		dashboard.getListView().performItemClick(null, position, position);
		// The intent the launcher started is passed into the build, so the card is created exactly
		// as the launcher opens it.
		Contact20580 activity = Robolectric.buildActivity(Contact20580.class, shadowOf(dashboard).getNextStartedActivity()).setup().get();
		ShadowActivity shadow = shadowOf(activity);
		assertEquals("Mivorio Radio Studio", text(activity, R.id.title));
		assertEquals("Request line", text(activity, R.id.phone2Label));
		assertEquals("studio@example.com", text(activity, R.id.email));
		assertEquals("1 Example Street\nSpringfield", text(activity, R.id.addressText));

		activity.findViewById(R.id.phone1Layout).performClick();
		Intent dial = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// Rebuilt from the scheme and the decoded scheme-specific part, so the expected text shows
		// the number as entered, spaces included.
		assertEquals("tel:+1 555 010 0100", dial.getScheme() + ":" + dial.getData().getSchemeSpecificPart());

		activity.findViewById(R.id.emailLayout).performClick();
		Intent mail = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:studio@example.com", mail.getScheme() + ":" + mail.getData().getSchemeSpecificPart());

		activity.findViewById(R.id.websiteLayout).performClick();
		assertEquals("https://www.example.com/", shadow.getNextStartedActivity().getDataString());

		activity.findViewById(R.id.addressLayout).performClick();
		// The geo URI carries the coordinates twice, the second time as a query followed by the
		// label in parentheses with its spaces percent-encoded.
		assertEquals("geo:40.7128,-74.0060?q=40.7128,-74.0060(Mivorio%20Radio%20Studio)", shadow.getNextStartedActivity().getDataString());

		// clickMenuItem runs the activity's options-item handler for the add-contact item.
		shadow.clickMenuItem(R.id.add_contact);
		Intent insert = shadow.getNextStartedActivity();
		assertEquals(ContactsContract.Intents.Insert.ACTION, insert.getAction());
		assertEquals("Contact Us", insert.getStringExtra(ContactsContract.Intents.Insert.NAME));
		assertEquals("+1 555 010 0100", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));
		assertEquals(ContactsContract.CommonDataKinds.Phone.TYPE_WORK, insert.getIntExtra(ContactsContract.Intents.Insert.PHONE_TYPE, 0));
		assertEquals("+1 555 010 0199", insert.getStringExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE));
		// The second phone's type goes in as a text label, unlike the first phone's integer
		// TYPE_WORK.
		assertEquals("Request line", insert.getStringExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE));
		assertEquals("studio@example.com", insert.getStringExtra(ContactsContract.Intents.Insert.EMAIL));
	}

	@Test
	public void emptyFieldStaysHidden() {
		// Built without a launching intent, unlike the first test.
		Contact20580 activity = Robolectric.buildActivity(Contact20580.class).setup().get();
		// Rows 3 and 4 have no value and must be GONE so they take no space, while row 2 has a
		// value and stays visible.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.phone2Layout).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.phone3Layout).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.phone4Layout).getVisibility());
		// the phone icon shows on the first phone row only
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.phone2Icon).getVisibility());
	}

	@Test
	public void websiteWithoutBrowserShowsToast() {
		Contact20580 activity = Robolectric.buildActivity(Contact20580.class).setup().get();
		// checkActivities(true) makes startActivity throw when nothing resolves an intent, and
		// nothing is registered here, so the click must take the no-app path and show the toast.
		shadowOf(activity.getApplication()).checkActivities(true);
		activity.findViewById(R.id.websiteLayout).performClick();
		assertEquals(activity.getString(R.string.no_app_found_to_open_url), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Casts the view found by id to TextView, so an id that names any other kind of view throws
	 * ClassCastException.
	 */
	private static String text(Contact20580 activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
