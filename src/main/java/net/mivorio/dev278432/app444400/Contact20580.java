/*
 * Builds a contact screen entirely from string resources. Each of four phone numbers, an email, a
 * website, an address and a description is shown only when its string is non-empty, and tapping a
 * row passes its value to ContactActions to call, mail, open or map it. Separators between groups
 * appear only when the group above and something below it are both present. The add-contact menu
 * item packs the same strings into a contacts insert Intent: getPhoneExtraKey and getPhoneTypeKey
 * step through the phone, secondary and tertiary keys, and getPhoneTypeValue maps a label to a
 * phone type. onToolbarSwatchReady tints the row icons once the toolbar colour is known.
 */
package net.mivorio.dev278432.app444400;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

public class Contact20580 extends MivorioActivity {
	/**
	 * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
	 * about the "material" key.
	 */
	private static ParentChecker reachabilityChecker = new ParentChecker();

	// menu item cached after inflation
	private MenuItem addContactItem;
	private int pendingIndex = -1;
	
	/**
	 * -1 means the index has not been looked up yet; onCreate fills it from ActivityIndex.lookup
	 * only while it still holds -1, so a value set earlier is kept.
	 */
	int parentIndex = -1;

	@Override
	protected void setContentView() {
		// Every view the later code looks up comes from this layout; each lookup is null-checked,
		// so a view missing from the layout is skipped rather than crashing.
		setContentView(R.layout.contact_us_main);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return reachabilityChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Contact20580_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		// Fixed type label sent to analytics, separate from the localized title above it.
		return "Contact";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (parentIndex == -1) parentIndex = ActivityIndex.lookup(this);

		setToolbarTitle(R.string.Contact20580_activity_title);
		
		// An empty title leaves the title view as the layout defines it; the same string is also
		// reused below as the map label.
		String title = getString(R.string.Contact20580_title);
		if (!title.equals("")) {
			TextView titleView = (TextView) findViewById(R.id.title);
			if (titleView != null) {
				titleView.setText(title);
				titleView.setVisibility(View.VISIBLE);
			}
		}
		
		String phone1 = getString(R.string.Contact20580_phone1);
		// A field counts as present only when its resource string is non-empty; the final copies
		// exist so the click listeners below can capture them.
		boolean havePhone1 = !(phone1.equals(""));
		final String localPhone1 = phone1;
		String phone2 = getString(R.string.Contact20580_phone2);
		boolean havePhone2 = !(phone2.equals(""));
		final String localPhone2 = phone2;
		String phone3 = getString(R.string.Contact20580_phone3);
		boolean havePhone3 = !(phone3.equals(""));
		final String localPhone3 = phone3;
		String phone4 = getString(R.string.Contact20580_phone4);
		boolean havePhone4 = !(phone4.equals(""));
		final String localPhone4 = phone4;
		String email = getString(R.string.Contact20580_email);
		boolean haveEmail = !(email.equals(""));
		final String localEmail = email;
		String websiteUrl = getString(R.string.Contact20580_website_url);
		boolean haveWebsiteUrl = !(websiteUrl.equals(""));
		final String localWebsiteUrl = websiteUrl;
		String addressText = getString(R.string.Contact20580_address_text);
		boolean haveAddressText = !(addressText.equals(""));
		final String localAddressText = addressText;
		// Captured for the address tap handler, which uses it as the map label when it is
		// non-empty.
		final String localActivityTitle = title;
		String description = getString(R.string.Contact20580_description);
		boolean haveDescription = !(description.equals(""));
		final String descriptionText = description;
		
		// Each phone row is revealed, filled with its number and label, and made tappable only
		// when its number is present and the row layout exists.
		if (havePhone1) {
			RelativeLayout phoneLayout = (RelativeLayout) findViewById(R.id.phone1Layout);
			TextView phoneView = (TextView) findViewById(R.id.phone1);
			TextView phoneLabel = (TextView) findViewById(R.id.phone1Label);
			ImageView phoneIcon = (ImageView) findViewById(R.id.phone1Icon);
			if (phoneLayout != null) {
				phoneLayout.setVisibility(View.VISIBLE);
				if (phoneView != null) {
					phoneView.setText(phone1);
				}
				String label = getString(R.string.Contact20580_phone1_label);
				if (phoneLabel != null) phoneLabel.setText(label);
				phoneLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public final void onClick(View v) {
						ContactActions.callPhone(Contact20580.this, localPhone1);
					}
				});
			}
		}
		
		if (havePhone2) {
			RelativeLayout phoneLayout = (RelativeLayout) findViewById(R.id.phone2Layout);
			TextView phoneView = (TextView) findViewById(R.id.phone2);
			TextView phoneLabel = (TextView) findViewById(R.id.phone2Label);
			ImageView phoneIcon = (ImageView) findViewById(R.id.phone2Icon);
			if (phoneLayout != null) {
				phoneLayout.setVisibility(View.VISIBLE);
				if (phoneView != null) {
					phoneView.setText(phone2);
				}
				String label = getString(R.string.Contact20580_phone2_label);
				if (phoneLabel != null) phoneLabel.setText(label);
				// The icon is made visible only on the first present phone row. For example, with
				// phone1 empty and phone2 set, this row shows its icon; with phone1 set, this row
				// leaves the icon as the layout has it.
				if (phoneIcon != null && !havePhone1) {
					phoneIcon.setVisibility(View.VISIBLE);
				}
				phoneLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public final void onClick(View v) {
						ContactActions.callPhone(Contact20580.this, localPhone2);
					}
				});
			}
		}
		
		if (havePhone3) {
			RelativeLayout phoneLayout = (RelativeLayout) findViewById(R.id.phone3Layout);
			TextView phoneView = (TextView) findViewById(R.id.phone3);
			TextView phoneLabel = (TextView) findViewById(R.id.phone3Label);
			ImageView phoneIcon = (ImageView) findViewById(R.id.phone3Icon);
			if (phoneLayout != null) {
				phoneLayout.setVisibility(View.VISIBLE);
				if (phoneView != null) {
					phoneView.setText(phone3);
				}
				String label = getString(R.string.Contact20580_phone3_label);
				if (phoneLabel != null) phoneLabel.setText(label);
				// Same first-present rule, so phone3's icon shows only when phone1 and phone2 are
				// both empty.
				if (phoneIcon != null && !havePhone1 && !havePhone2) {
					phoneIcon.setVisibility(View.VISIBLE);
				}
				phoneLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public final void onClick(View v) {
						ContactActions.callPhone(Contact20580.this, localPhone3);
					}
				});
			}
		}
		
		if (havePhone4) {
			RelativeLayout phoneLayout = (RelativeLayout) findViewById(R.id.phone4Layout);
			TextView phoneView = (TextView) findViewById(R.id.phone4);
			TextView phoneLabel = (TextView) findViewById(R.id.phone4Label);
			ImageView phoneIcon = (ImageView) findViewById(R.id.phone4Icon);
			if (phoneLayout != null) {
				phoneLayout.setVisibility(View.VISIBLE);
				if (phoneView != null) {
					phoneView.setText(phone4);
				}
				String label = getString(R.string.Contact20580_phone4_label);
				if (phoneLabel != null) phoneLabel.setText(label);
				// Phone4's icon shows only when all three earlier numbers are empty.
				if (phoneIcon != null && !havePhone1 && !havePhone2 && !havePhone3) {
					phoneIcon.setVisibility(View.VISIBLE);
				}
				phoneLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public final void onClick(View v) {
						ContactActions.callPhone(Contact20580.this, localPhone4);
					}
				});
			}
		}
		
		// The phone group's separator needs at least one phone above it and at least one of email,
		// website or address below it.
		if (havePhone1 || havePhone2 || havePhone3 || havePhone4) {
			if ((haveEmail || haveWebsiteUrl || haveAddressText)) {
				View phoneSeparator = findViewById(R.id.phoneSeparator);
				if (phoneSeparator != null) phoneSeparator.setVisibility(View.VISIBLE);
			}
		}
		
		if (haveEmail) {
			RelativeLayout emailLayout = (RelativeLayout) findViewById(R.id.emailLayout);
			TextView emailView = (TextView) findViewById(R.id.email);
			ImageView emailIcon = (ImageView) findViewById(R.id.emailIcon);
			if (emailLayout != null) {
				emailLayout.setVisibility(View.VISIBLE);
				if (emailView != null) {
					emailView.setText(email);
				}
				emailLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public final void onClick(View v) {
						// The email is passed with an empty subject and an empty body.
						ContactActions.sendEmail(Contact20580.this, localEmail, "", "");
					}
				});
				
				// The email separator appears only when a website or address row follows.
				if (haveWebsiteUrl || haveAddressText) {
					View emailSeparator = findViewById(R.id.emailSeparator);
					if (emailSeparator != null) emailSeparator.setVisibility(View.VISIBLE);
				}
			}
		}
		
		if (haveWebsiteUrl) {
			RelativeLayout websiteLayout = (RelativeLayout) findViewById(R.id.websiteLayout);
			TextView websiteView = (TextView) findViewById(R.id.website);
			ImageView websiteIcon = (ImageView) findViewById(R.id.websiteIcon);
			if (websiteLayout != null) {
				websiteLayout.setVisibility(View.VISIBLE);
				if (websiteView != null) {
					websiteView.setText(websiteUrl);
				}
				
				websiteLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public final void onClick(View v) {
						// Catching ActivityNotFoundException means a device with no app for the
						// URL shows a short toast instead of crashing.
						try {
							ContactActions.openUrl(Contact20580.this, localWebsiteUrl);
						}
						catch (ActivityNotFoundException e) {
							Toast.makeText(Contact20580.this, R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
					}
				});
				
				// The website separator appears only when an address row follows.
				if (haveAddressText) {
					View websiteSeparator = findViewById(R.id.websiteSeparator);
					if (websiteSeparator != null) websiteSeparator.setVisibility(View.VISIBLE);
				}
			}
		}
		
		if (haveAddressText) {
			RelativeLayout addressLayout = (RelativeLayout) findViewById(R.id.addressLayout);
			TextView addressView = (TextView) findViewById(R.id.addressText);
			ImageView addressIcon = (ImageView) findViewById(R.id.addressIcon);
			if (addressLayout != null) {
				addressLayout.setVisibility(View.VISIBLE);
				if (addressView != null) {
					// The address is rendered as HTML here; the tap handler strips it to plain
					// text before passing it on.
					addressView.setText(Html.fromHtml(addressText));
				}
				// The coordinates are read once during setup and captured by the listener.
				final String localAddressCoordinates = getString(R.string.Contact20580_address_coordinates);
				
				addressLayout.setOnClickListener(new View.OnClickListener() {
					public final void onClick(View v) {
						String activityTitle = localActivityTitle;
						// With an empty screen title, the plain-text address becomes the map label
						// instead.
						if (activityTitle.equals("")) activityTitle = Html.fromHtml(localAddressText).toString();
						// Non-empty coordinates take precedence; otherwise the map is looked up by
						// the plain-text address.
						if (!localAddressCoordinates.equals("")) {
							ContactActions.showMapAtCoordinates(Contact20580.this, localAddressCoordinates, activityTitle);
						}
						else {
							ContactActions.showMapForAddress(Contact20580.this, Html.fromHtml(localAddressText).toString(), activityTitle);
						}
					}
				});
			}
		}
		
		if (haveDescription) {
			TextView descriptionView = (TextView) findViewById(R.id.description);
			View descriptionSeparator = findViewById(R.id.descriptionSeparator);
			// The description separator appears only when at least one contact row precedes it.
			if (havePhone1 || havePhone2 || havePhone3 || havePhone4 || haveEmail || haveWebsiteUrl || haveAddressText) {
				if (descriptionSeparator != null) descriptionSeparator.setVisibility(View.VISIBLE);
			}
			
			if (descriptionView != null) {
				descriptionView.setVisibility(View.VISIBLE);
				// The description is rendered as HTML, just like the address.
				descriptionView.setText(Html.fromHtml(descriptionText));
			}
		}

		// set up the content banner ad
		LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
		// A banner is attached here and again in onDelayedAdLoad, both into the same container.
		AdManager.attachBanner(this, adContainer);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the options menu from XML
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.contact_us_options_menu, menu);

		// Get the menu item.
		addContactItem = menu.findItem(R.id.add_contact);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// set up the content banner ad
		LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.attachBanner(this, adContainer);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.add_contact:
			// Handle add contact menu selection
			String phoneExtra = "";
			String phoneTypeKey = "";
			int numPhones = 0;
			// Builds a contacts insert Intent that the device's contacts app opens prefilled.
			Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION, ContactsContract.Contacts.CONTENT_URI);
			// The activity title serves as both the contact name and the company; both are left
			// out when it is empty.
			String contactName = getString(R.string.Contact20580_activity_title);
			if (!contactName.equals("")) {
				intent.putExtra(ContactsContract.Intents.Insert.NAME, contactName);

				// also use the name as the company name
				intent.putExtra(ContactsContract.Intents.Insert.COMPANY, contactName);
			}
			
			String phone1 = getString(R.string.Contact20580_phone1);
			if (!phone1.equals("")) {
				String label1 = getString(R.string.Contact20580_phone1_label);
				// Starting from an empty key yields "phone", so the first present number fills the
				// primary slot.
				phoneExtra = getPhoneExtraKey("");
				phoneTypeKey = getPhoneTypeKey("");
				intent.putExtra(phoneExtra, phone1);
				int customType1 = getPhoneTypeValue(label1);
				// A result of 0 means the label matched no known type, so the raw label string is
				// put under the type key instead of an int.
				if (customType1 != 0) {
					intent.putExtra(phoneTypeKey, customType1);
				}
				else {
					intent.putExtra(phoneTypeKey, label1);
				}
				numPhones++;
			}

			String phone2 = getString(R.string.Contact20580_phone2);
			if (!phone2.equals("")) {
				String label2 = getString(R.string.Contact20580_phone2_label);
				// Each present number advances the key one step. For example, with phone1 empty
				// and phone2 set, the key is still "", so phone2 takes the "phone" slot.
				phoneExtra = getPhoneExtraKey(phoneExtra);
				phoneTypeKey = getPhoneTypeKey(phoneTypeKey);
				intent.putExtra(phoneExtra, phone2);
				int customType2 = getPhoneTypeValue(label2);
				if (customType2 != 0) {
					intent.putExtra(phoneTypeKey, customType2);
				}
				else {
					intent.putExtra(phoneTypeKey, label2);
				}
				numPhones++;
			}
			
			String phone3 = getString(R.string.Contact20580_phone3);
			if (!phone3.equals("")) {
				String label3 = getString(R.string.Contact20580_phone3_label);
				phoneExtra = getPhoneExtraKey(phoneExtra);
				phoneTypeKey = getPhoneTypeKey(phoneTypeKey);
				intent.putExtra(phoneExtra, phone3);
				int customType3 = getPhoneTypeValue(label3);
				if (customType3 != 0) {
					intent.putExtra(phoneTypeKey, customType3);
				}
				else {
					intent.putExtra(phoneTypeKey, label3);
				}
				numPhones++;
			}
			
			// Only three phone slots exist, so phone4 is added only when fewer than three numbers
			// came before it. For example, with phones 1 and 3 set, numPhones is 2 and phone4
			// lands on "tertiary_phone".
			if (numPhones < 3) {
				String phone4 = getString(R.string.Contact20580_phone4);
				if (!phone4.equals("")) {
					String label4 = getString(R.string.Contact20580_phone4_label);
					phoneExtra = getPhoneExtraKey(phoneExtra);
					phoneTypeKey = getPhoneTypeKey(phoneTypeKey);
					intent.putExtra(phoneExtra, phone4);
					int customType4 = getPhoneTypeValue(label4);
					if (customType4 != 0) {
						intent.putExtra(phoneTypeKey, customType4);
					}
					else {
						intent.putExtra(phoneTypeKey, label4);
					}
				}
			}

			String email = getString(R.string.Contact20580_email);
			if (!email.equals("")) {
				// The email is always tagged as a work address.
				intent.putExtra(ContactsContract.Intents.Insert.EMAIL, email);
				intent.putExtra(ContactsContract.Intents.Insert.EMAIL_TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK);
			}

			String addressText = getString(R.string.Contact20580_address_text);
			if (!addressText.equals("")) {
				// The postal address is converted from HTML to plain text before insertion and
				// tagged as a work address.
				intent.putExtra(ContactsContract.Intents.Insert.POSTAL, Html.fromHtml(addressText).toString());
				intent.putExtra(ContactsContract.Intents.Insert.POSTAL_TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK);
			}
			
			// With no contacts app to handle the Intent, a toast is shown instead.
			try {
				startActivity(intent);
			}
			catch (android.content.ActivityNotFoundException e) {
				Toast.makeText(this, R.string.contacts_app_not_available, Toast.LENGTH_SHORT).show();
			}

			// Returning true consumes the add-contact selection; every other item falls through to
			// the superclass.
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Advances through "" to "phone", "secondary_phone", then "tertiary_phone", the literal keys
	 * of ContactsContract.Intents.Insert. After that it stays on "tertiary_phone", and any
	 * unrecognised input also returns "tertiary_phone", so a later number can overwrite the third
	 * slot.
	 */
	private static String getPhoneExtraKey(String currentKey) {
		String newKey = "tertiary_phone";
		if (currentKey.equals("")) {
			newKey = "phone";
		}
		else if (currentKey.equals("phone")) {
			newKey = "secondary_phone";
		}
		else if (currentKey.equals("secondary_phone")) {
			newKey = "tertiary_phone";
		}
		else if (currentKey.equals("tertiary_phone")) {
			newKey = "tertiary_phone";
		}
				
		return newKey;
	}
	
	/**
	 * Works like getPhoneExtraKey for the matching type keys: "" gives "phone_type", then
	 * "secondary_phone_type", then "tertiary_phone_type", which also serves as the default for any
	 * other input.
	 */
	private static String getPhoneTypeKey(String currentKey) {
		String newKey = "tertiary_phone_type";
		if (currentKey.equals("")) {
			newKey = "phone_type";
		}
		else if (currentKey.equals("phone_type")) {
			newKey = "secondary_phone_type";
		}
		else if (currentKey.equals("secondary_phone_type")) {
			newKey = "tertiary_phone_type";
		}
		else if (currentKey.equals("tertiary_phone_type")) {
			newKey = "tertiary_phone_type";
		}
				
		return newKey;
	}

	/**
	 * Compares the label against localized label strings, so a label matches only if it equals the
	 * current locale's text exactly. An empty label defaults to work; any unmatched label returns
	 * 0, and the caller then uses the label itself.
	 */
	private int getPhoneTypeValue(String labelString) {
		int value = 0;
		if (labelString.equals(getString(R.string.contact_us_phone_label_work))) {
			value = ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
		}
		else if (labelString.equals(getString(R.string.contact_us_phone_label_home))) {
			value = ContactsContract.CommonDataKinds.Phone.TYPE_HOME;
		}
		else if (labelString.equals(getString(R.string.contact_us_phone_label_mobile))) {
			value = ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
		}
		else if (labelString.equals(getString(R.string.contact_us_phone_label_fax))) {
			// The fax label maps to the work fax type, not the home fax type.
			value = ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK;
		}
		else if (labelString.equals("")) {
			value = ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
		}
		
		return value;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onToolbarSwatchReady(int vibrant, int vibrantDark) {
		// A vibrant value of 0 is treated as no colour, leaving every icon untinted.
		if (vibrant != 0) {
			ImageView phoneIcon1 = (ImageView) findViewById(R.id.phone1Icon);
			// SRC_IN replaces the icon's colours with the swatch colour while keeping its alpha,
			// so the icon shape is preserved; each lookup is null-checked as in onCreate.
			if (phoneIcon1 != null) phoneIcon1.setColorFilter(vibrant, PorterDuff.Mode.SRC_IN);
			ImageView phoneIcon2 = (ImageView) findViewById(R.id.phone2Icon);
			if (phoneIcon2 != null) phoneIcon2.setColorFilter(vibrant, PorterDuff.Mode.SRC_IN);
			ImageView phoneIcon3 = (ImageView) findViewById(R.id.phone3Icon);
			if (phoneIcon3 != null) phoneIcon3.setColorFilter(vibrant, PorterDuff.Mode.SRC_IN);
			ImageView phoneIcon4 = (ImageView) findViewById(R.id.phone4Icon);
			if (phoneIcon4 != null) phoneIcon4.setColorFilter(vibrant, PorterDuff.Mode.SRC_IN);
			ImageView emailIcon = (ImageView) findViewById(R.id.emailIcon);
			if (emailIcon != null) emailIcon.setColorFilter(vibrant, PorterDuff.Mode.SRC_IN);
			ImageView websiteIcon = (ImageView) findViewById(R.id.websiteIcon);
			if (websiteIcon != null) {
				websiteIcon.setColorFilter(vibrant, PorterDuff.Mode.SRC_IN);
			}
			ImageView addressIcon = (ImageView) findViewById(R.id.addressIcon);
			if (addressIcon != null) addressIcon.setColorFilter(vibrant, PorterDuff.Mode.SRC_IN);
		}
	}
}
