/*
 * Helpers that query the Android contacts provider through ContentResolver. The per-contact
 * lookups take a numeric contact ID, such as the one getContactId pulls from a contact-picker
 * result. They return either maps keyed by the public field constants or ordered lists without
 * duplicates. Each lookup catches and logs any exception and returns what it had gathered so far,
 * so callers get empty results or null rather than an exception. getContactsByTerm groups phone
 * rows by contact ID into StandaloneContact values. The last two methods map a display name to a
 * number, using only WhatsApp account rows, and a number to a display name.
 */
package com.fennotra.salestrail.standalone.recorder.whatsapp;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.fennotra.salestrail.standalone.recorder.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ContactUtil {
	private static final String LOG_TAG = "ContactUtil";
	/**
	 * These keys name the entries in the maps returned by the address, name and organisation
	 * lookups. A key is present only when its field had text.
	 */
	public static final String FIRST_NAME = "FirstName";
	public static final String LAST_NAME = "LastName";
	public static final String EMAIL = "Email";
	public static final String TITLE = "Title";
	public static final String COMPANY = "Company";
	public static final String PHONE = "Phone";
	public static final String MOBILE = "Mobile";
	public static final String STREET = "Street";
	public static final String POSTAL_CODE = "PostalCode";
	public static final String CITY = "City";
	public static final String COUNTRY = "Country";

	/**
	 * Queries the URI carried in the intent's data for its _ID column and returns the first row's
	 * value. Returns null when the context, intent or URI is missing, when there are no rows, or
	 * when the query fails.
	 */
	public static Long getContactId(final Context context, final Intent data) {
		Uri uri = null;
		if (data != null) uri = data.getData();
		if (context == null || uri == null) return null;

		final String[] projection = new String[]{
			ContactsContract.Contacts._ID
		};
		try (Cursor contacts = context.getContentResolver().query(uri, projection, null, null, null)) {
			if (contacts != null && contacts.moveToFirst()) {
				return contacts.getLong(contacts.getColumnIndex(ContactsContract.Contacts._ID));
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Reads only the first postal-address row for the contact and leaves out blank fields. The
	 * result can therefore be empty or partial, for example just CITY and COUNTRY.
	 */
	public static Map<String, String> getContactAddress(Context context, long contactId) {
		final Map<String, String> addresses = new HashMap<>();
		if (context == null) return addresses;

		final Uri contactData = ContactsContract.Data.CONTENT_URI;
		// The Data table holds rows of every kind, so the MIME type filter keeps only postal rows.
		// The two placeholders are bound in order from selectGroupArgs: MIME type first, then
		// contact ID.
		final String selectGroupWhere = ContactsContract.CommonDataKinds.StructuredPostal.MIMETYPE + " = ? AND " + ContactsContract.Data.CONTACT_ID + " = ?";

		final String[] selectGroupArgs = {ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE, Long.toString(contactId)};

		try (Cursor cursor = context.getContentResolver().query(contactData, null, selectGroupWhere, selectGroupArgs, null)) {
			if (cursor != null && cursor.moveToFirst()) {

				final String street = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET));
				final String postCode = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE));
				final String city = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY));
				final String country = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY));

				if (StringUtils.hasText(street)) addresses.put(STREET, street);
				if (StringUtils.hasText(postCode)) addresses.put(POSTAL_CODE, postCode);
				if (StringUtils.hasText(city)) addresses.put(CITY, city);
				if (StringUtils.hasText(country)) addresses.put(COUNTRY, country);
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, e.getMessage(), e);
		}
		return addresses;
	}

	/**
	 * Walks every email row for the contact in cursor order. Blank values are skipped, and repeats
	 * are dropped by a linear contains check, so the first occurrence keeps its position.
	 */
	public static List<String> getContactEmails(Context context, long contactId) {
		final List<String> emails = new ArrayList<>();
		if (context == null) return emails;

		final Uri emailUri = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
		final String selectWhere = ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = " + contactId;

		try (Cursor cursor = context.getContentResolver().query(emailUri, null, selectWhere, null, null)) {
			while (cursor != null && cursor.moveToNext()) {
				final String email = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
				if (StringUtils.hasText(email) && !emails.contains(email)) {
					emails.add(email);
				}
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, e.getMessage(), e);
		}
		return emails;
	}

	/**
	 * Uses only the first structured-name row and reads its given and family names separately, not
	 * the display name.
	 */
	public static Map<String, String> getContactNames(Context context, long contactId) {
		final Map<String, String> names = new HashMap<>();
		if (context == null) return names;

		final Uri contactData = ContactsContract.Data.CONTENT_URI;
		final String selectGroupWhere = ContactsContract.CommonDataKinds.StructuredName.MIMETYPE + " = ? AND " + ContactsContract.Data.CONTACT_ID + " = ?";

		final String[] selectGroupArgs = {ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, Long.toString(contactId)};

		try (Cursor cursor = context.getContentResolver().query(contactData, null, selectGroupWhere, selectGroupArgs, null)) {
			if (cursor != null && cursor.moveToFirst()) {
				final String firstName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
				final String lastName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));

				if (StringUtils.hasText(firstName)) names.put(FIRST_NAME, firstName);
				if (StringUtils.hasText(lastName)) names.put(LAST_NAME, lastName);
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, e.getMessage(), e);
		}
		return names;
	}

	/**
	 * Collects the contact's numbers the same way as the emails. Numbers keep their stored
	 * spacing, so "123 456" and "123456" count as different and both are kept.
	 */
	public static List<String> getContactPhones(Context context, long contactId) {
		final List<String> phones = new ArrayList<>();
		if (context == null) return phones;

		final Uri phoneUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
		final String selectWhere = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId;

		try (Cursor cursor = context.getContentResolver().query(phoneUri, null, selectWhere, null, null)) {
			while (cursor != null && cursor.moveToNext()) {
				final String phone = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA));
				final String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
				if (StringUtils.hasText(phone) && !phones.contains(phone)) {
					phones.add(phone);
				}
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, e.getMessage(), e);
		}
		return phones;
	}

	public static Map<String, String> getContactOrganisation(Context context, long contactId) {
		final Map<String, String> organisations = new HashMap<>();
		if (context == null) return organisations;

		final Uri contactData = ContactsContract.Data.CONTENT_URI;
		// Unlike the address and name queries, this selection puts the contact ID first, and
		// selectGroupArgs follows the same order.
		final String selectGroupWhere = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
		final String[] selectGroupArgs = {String.valueOf(contactId), ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE};

		try (Cursor cursor = context.getContentResolver().query(contactData, null, selectGroupWhere, selectGroupArgs, null)) {
			if (cursor != null && cursor.moveToFirst()) {
				final String company = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY));
				final String title = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE));

				if (StringUtils.hasText(company)) organisations.put(COMPANY, company);
				if (StringUtils.hasText(title)) organisations.put(TITLE, title);
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, e.getMessage(), e);
		}
		return organisations;
	}

	/**
	 * Appends the value only if it has text and is not already in the list, so the list must be
	 * non-null and mutable.
	 */
	public static void addToList(List<String> list, String contact) {
		if (!StringUtils.hasText(contact)) return;

		if (!list.contains(contact)) {
			list.add(contact);
		}
	}

	/**
	 * Finds phone rows whose display name contains the term anywhere, because of the '%' on both
	 * sides of the LIKE pattern. A blank term returns an empty list without querying.
	 */
	public static List<StandaloneContact> getContactsByTerm(Context context, String term) {
		List<StandaloneContact> result = new ArrayList<>();
		if (!StringUtils.hasText(term)) return result;
		// Both maps are keyed by the contact ID as a string. The first display name seen for an ID
		// wins. Numbers go into a HashSet, so repeats collapse and their order is unspecified.
		Map<String, String> contactNamesById = new HashMap<>();
		Map<String, Set<String>> contactPhonesById = new HashMap<>();

		final Uri contactData = ContactsContract.Data.CONTENT_URI;
		final String[] projection = {ContactsContract.Data.CONTACT_ID, ContactsContract.Data.DISPLAY_NAME, ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1};
		final String selectGroupWhere = ContactsContract.Data.DISPLAY_NAME + " LIKE ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
		// The term is placed into the LIKE pattern as given, so any '%' or '_' it contains also
		// acts as a wildcard.
		final String[] selectGroupArgs = {'%' + term + '%', ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE};

		try (Cursor cursor = context.getContentResolver().query(contactData, projection, selectGroupWhere, selectGroupArgs, null)) {
			while (cursor != null && cursor.moveToNext()) {
				final String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID));
				final String contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
				final String contactPhone = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA1));
				final String contactType = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.MIMETYPE));

				if (!contactNamesById.containsKey(contactId)) {
					contactNamesById.put(contactId, contactName);
				}
				if (!contactPhonesById.containsKey(contactId)) {
					contactPhonesById.put(contactId, new HashSet<>());
				}

				if (contactPhone != null) {
					// Removing all whitespace makes "040 123 456" and "040123456" the same set
					// entry.
					contactPhonesById.get(contactId).add(contactPhone.replaceAll("\\s+", ""));
				}
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, e.getMessage(), e);
		}

		System.out.println(contactNamesById);
		System.out.println(contactPhonesById);

		// HashMap iteration order decides the result order. A contact whose phone rows all had
		// null data has an empty set and is left out.
		contactNamesById.entrySet().forEach((idNameEntry) -> {
			String id = idNameEntry.getKey();
			String name = idNameEntry.getValue();
			Set<String> numbers = contactPhonesById.getOrDefault(id, Collections.emptySet());

			StandaloneContact standaloneContact = new StandaloneContact(id, name, new ArrayList<>(numbers));
			if (!numbers.isEmpty()) {
				result.add(standaloneContact);
			}
		});

		return result;
	}

	/**
	 * An immutable holder for one search hit. getNumbers returns the list passed to the
	 * constructor itself.
	 */
	public static class StandaloneContact {
		private final String id;
		private final String name;
		private final List<String> numbers;

		public StandaloneContact(String id, String name, List<String> numbers) {
			this.id = id;
			this.name = name;
			this.numbers = numbers;
		}

		public String getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public List<String> getNumbers() {
			return numbers;
		}
	}

	/**
	 * Returns the first non-blank number from phone rows whose display name equals the name
	 * exactly and whose account type is WhatsApp or WhatsApp Business. Returns null when no row
	 * matches or the query fails.
	 */
	public static String getWhatsAppContactPhoneWithName(Context context, String name) {
		final Uri contactData = ContactsContract.Data.CONTENT_URI;

		final String[] projection = new String[]{ContactsContract.CommonDataKinds.Phone.DATA1};
		final String selection = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " = ? AND " +
				ContactsContract.CommonDataKinds.Phone.MIMETYPE + " = ? AND " +
				"(" + ContactsContract.Data.ACCOUNT_TYPE_AND_DATA_SET + " = ?" +
				" OR " + ContactsContract.Data.ACCOUNT_TYPE_AND_DATA_SET + " = ?)";
		final String[] selectionArgs = {
				name, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
				"com.whatsapp", "com.whatsapp.w4b",
		};
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
			// We don't have permission to read the address book - we just can't read the saved phone number
			return null;
		}

		try (Cursor cursor = context.getContentResolver().query(
				contactData,
				projection,
				selection,
				selectionArgs,
				null
		)) {
			// Rows with a blank DATA1 are skipped, so a later row can still supply the number.
			while (cursor != null && cursor.moveToNext()) {
				final String phone = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA1));
				if (StringUtils.hasText(phone)) {
					return phone;
				}
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Returns the display name of the alphabetically first contact whose normalized number
	 * contains the given number, or an empty string (never null) when nothing matches.
	 */
	public static String getContactNameWithPhonenumber(Context context, String phonenumber) {
		String contactName = "";
		if (context == null || !StringUtils.hasText(phonenumber)) {
			return contactName;
		}

		Uri contactData = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
		String[] projection = new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME};
		String selectWhere = ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER + " LIKE ?";
		// All whitespace is removed before wrapping in '%'. For example, "40 123 456" becomes
		// "%40123456%", which matches a stored normalized "+35840123456".
		String[] args = new String[]{"%" + phonenumber.replaceAll("\\s", "") + "%"};
		String orderBy = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC";

		try (Cursor cursor = context.getContentResolver().query(contactData, projection, selectWhere, args, orderBy);) {
			if (cursor != null && cursor.moveToFirst()) {
				contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, e.getMessage(), e);
		}
		return contactName;
	}
}
