/*
 * Robolectric tests for ContactUtil's lookups against rows that setUp adds to
 * TestContactsProvider. Contact 7 has a name, email, phone, postal and organization rows,
 * including one phone row with a package value; contact 8 has a single phone row. The tests cover
 * the id taken from a contact URI, the per-kind maps and lists, search by term, reverse lookup by
 * a partial number, and the name-to-phone lookup used by WhatsAppNotificationListener.
 */
package com.fennotra.salestrail.standalone.recorder.whatsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ContactUtilTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Each add takes a contact id, a MIME type, a display name and a fourth value that is null
        // except on the package row, then alternating column names and values.
        final TestContactsProvider contacts = TestContactsProvider.install();
        contacts.add(7, StructuredName.CONTENT_ITEM_TYPE, "Ada Lovelace", null, "data2", "Ada", "data3", "Lovelace");
        contacts.add(7, Email.CONTENT_ITEM_TYPE, "Ada Lovelace", null, "data1", "ada@example.com");
        // The same email is added twice so the lookup can be checked to return it once.
        contacts.add(7, Email.CONTENT_ITEM_TYPE, "Ada Lovelace", null, "data1", "ada@example.com");
        contacts.add(7, Phone.CONTENT_ITEM_TYPE, "Ada Lovelace", null, "data1", "+44 20 7946 0000", "data4", "+442079460000");
        // This row holds only a normalized number and the package value. It is the row the name
        // lookup finds, and it is absent for contact 8.
        contacts.add(7, Phone.CONTENT_ITEM_TYPE, "Ada Lovelace", "com.whatsapp", "data1", "+442079460000");
        contacts.add(7, StructuredPostal.CONTENT_ITEM_TYPE, "Ada Lovelace", null,
                "data4", "12 St James's Square", "data9", "SW1Y 4JH", "data7", "London", "data10", "UK");
        contacts.add(7, Organization.CONTENT_ITEM_TYPE, "Ada Lovelace", null, "data1", "Analytical Engines", "data4", "Programmer");
        contacts.add(8, Phone.CONTENT_ITEM_TYPE, "Charles Babbage", null, "data1", "+44 20 7946 0001", "data4", "+442079460001");
    }

    @Test
    public void lookUpsReturnWhatTheContactsProviderHolds() {
        final long id = ContactUtil.getContactId(app,
                new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 7)));
        assertEquals(7L, id);
        final Map<String, String> names = ContactUtil.getContactNames(app, id);
        assertEquals("Ada", names.get(ContactUtil.FIRST_NAME));
        assertEquals("Lovelace", names.get(ContactUtil.LAST_NAME));
        assertEquals(Collections.singletonList("ada@example.com"), ContactUtil.getContactEmails(app, id));
        // Each phone row contributes its data1 value in insertion order, so the formatted and the
        // normalized forms both appear.
        assertEquals(Arrays.asList("+44 20 7946 0000", "+442079460000"), ContactUtil.getContactPhones(app, id));
        final Map<String, String> address = ContactUtil.getContactAddress(app, id);
        assertEquals("12 St James's Square", address.get(ContactUtil.STREET));
        assertEquals("SW1Y 4JH", address.get(ContactUtil.POSTAL_CODE));
        assertEquals("London", address.get(ContactUtil.CITY));
        assertEquals("UK", address.get(ContactUtil.COUNTRY));
        final Map<String, String> organisation = ContactUtil.getContactOrganisation(app, id);
        assertEquals("Analytical Engines", organisation.get(ContactUtil.COMPANY));
        assertEquals("Programmer", organisation.get(ContactUtil.TITLE));
        // A number missing its last digit still finds contact 7, and a short suffix finds contact
        // 8, so the lookup does not require an exact match.
        assertEquals("Ada Lovelace", ContactUtil.getContactNameWithPhonenumber(app, "+44 20 7946 000"));
        assertEquals("Charles Babbage", ContactUtil.getContactNameWithPhonenumber(app, "7946 0001"));
    }

    @Test
    public void searchByTermMergesEachContactsNumbers() {
        // The term matches part of contact 7's name, and its phone rows merge into the single
        // normalized number.
        final List<ContactUtil.StandaloneContact> found = ContactUtil.getContactsByTerm(app, "love");
        assertEquals(1, found.size());
        assertEquals("7", found.get(0).getId());
        assertEquals("Ada Lovelace", found.get(0).getName());
        assertEquals(Collections.singletonList("+442079460000"), found.get(0).getNumbers());
        // Blank text finds nothing.
        assertTrue(ContactUtil.getContactsByTerm(app, " ").isEmpty());
    }

    @Test
    public void whatsAppPhoneByNameNeedsContactsPermissionAndAWhatsAppRow() {
        // Without READ_CONTACTS the lookup returns null even for a name that has a matching row.
        assertNull(ContactUtil.getWhatsAppContactPhoneWithName(app, "Ada Lovelace"));
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        assertEquals("+442079460000", ContactUtil.getWhatsAppContactPhoneWithName(app, "Ada Lovelace"));
        // Contact 8 has no row with the package value, so the result is null even with the
        // permission granted.
        assertNull(ContactUtil.getWhatsAppContactPhoneWithName(app, "Charles Babbage"));
    }
}
