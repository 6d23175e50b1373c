package com.zalrebex.zangi.core.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;

import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads contacts from the phone's contacts provider. A contact's extId is its provider id; its
 * numbers carry the provider's phone type as label (or the custom label), and modifiedDate is the
 * provider's last-update time.
 */
public final class ContactUtils {

    private static final String TAG = ContactUtils.class.getSimpleName();
    /** A longer id list would pass SQLite's limit on query arguments; then all rows are read. */
    private static final int MAX_ID_ARGS = 500;

    private ContactUtils() {
    }

    /**
     * The contacts that have a phone number, sorted by name, with their numbers. visibleOnly keeps
     * the contacts the phone's own contacts app shows (its visible groups) and is used for lists;
     * the sync reads them all.
     */
    public static List<ZangiContact> getPhoneContacts(Context context, boolean visibleOnly) {
        String selection = Contacts.HAS_PHONE_NUMBER + "=?" + (visibleOnly ? " AND " + Contacts.IN_VISIBLE_GROUP + "=?" : "");
        String[] args = visibleOnly ? new String[] { "1", "1" } : new String[] { "1" };
        return load(context.getContentResolver(), Contacts.CONTENT_URI, selection, args);
    }

    /** Contacts whose name or number matches the text, as the contacts provider filters them. */
    public static List<ZangiContact> searchContacts(String key) {
        Uri uri = Uri.withAppendedPath(Contacts.CONTENT_FILTER_URI, Uri.encode(key));
        return load(resolver(), uri, Contacts.HAS_PHONE_NUMBER + "=?", new String[] { "1" });
    }

    /** The contact with this provider id, with its numbers, or null. */
    public static ZangiContact getContactById(Context context, Long id) {
        List<ZangiContact> found = load(context.getContentResolver(), Contacts.CONTENT_URI,
                Contacts._ID + "=?", new String[] { String.valueOf(id) });
        return found.isEmpty() ? null : found.get(0);
    }

    /** The contact one of whose numbers is this number, or null. */
    public static ZangiContact findContactByPhone(ContentResolver resolver, String phone) {
        if (phone == null || phone.length() == 0) {
            return null;
        }
        Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone));
        List<ZangiContact> found = load(resolver, uri, null, null);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Reads the contact's name and numbers again from the provider into the given contact. Numbers
     * that were there before keep their app-user and favorite flags. A contact gone from the phone
     * is returned unchanged.
     */
    public static ZangiContact loadContactNumbers(Context context, ZangiContact contact) {
        if (contact == null || contact.getExtId() == null) {
            return contact;
        }
        ZangiContact fresh = getContactById(context, contact.getExtId());
        if (fresh == null) {
            return contact;
        }
        for (ZangiNumber number : fresh.getNumbers()) {
            for (ZangiNumber old : contact.getNumbers()) {
                if (old.compareTo(number) == 0) {
                    number.setZangi(old.isZangi());
                    number.setFavorite(old.isFavorite());
                }
            }
        }
        contact.setName(fresh.getName());
        contact.setFirstName(fresh.getFirstName());
        contact.setLastName(fresh.getLastName());
        contact.setModifiedDate(fresh.getModifiedDate());
        contact.setNumbers(fresh.getNumbers());
        return contact;
    }

    private static ContentResolver resolver() {
        return com.zalrebex.zangi.ZangiApplication.getContext().getContentResolver();
    }

    /** Contacts of the query (ids, names, update times), then their names and numbers from Data. */
    private static List<ZangiContact> load(ContentResolver resolver, Uri uri, String selection, String[] args) {
        Map<Long, ZangiContact> contacts = new LinkedHashMap<Long, ZangiContact>();
        Cursor c = null;
        try {
            c = resolver.query(uri, new String[] { Contacts._ID, Contacts.DISPLAY_NAME, Contacts.CONTACT_LAST_UPDATED_TIMESTAMP },
                    selection, args, Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
            while (c != null && c.moveToNext()) {
                ZangiContact contact = new ZangiContact();
                contact.setExtId(c.getLong(0));
                contact.setName(c.getString(1));
                contact.setModifiedDate(c.getLong(2));
                contacts.put(contact.getExtId(), contact);
            }
        } catch (RuntimeException e) {
            Logger.error(TAG, "contacts query failed", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        if (!contacts.isEmpty()) {
            loadDetails(resolver, contacts);
        }
        return new ArrayList<ZangiContact>(contacts.values());
    }

    private static void loadDetails(ContentResolver resolver, Map<Long, ZangiContact> contacts) {
        StringBuilder selection = new StringBuilder(Data.MIMETYPE + " IN (?,?)");
        List<String> args = new ArrayList<String>();
        args.add(Phone.CONTENT_ITEM_TYPE);
        args.add(StructuredName.CONTENT_ITEM_TYPE);
        if (contacts.size() <= MAX_ID_ARGS) {
            selection.append(" AND " + Data.CONTACT_ID + " IN (");
            for (Long id : contacts.keySet()) {
                selection.append(args.size() > 2 ? ",?" : "?");
                args.add(String.valueOf(id));
            }
            selection.append(')');
        }
        Cursor c = null;
        try {
            c = resolver.query(Data.CONTENT_URI, new String[] { Data.CONTACT_ID, Data.MIMETYPE, Phone.NUMBER,
                    Phone.NORMALIZED_NUMBER, Phone.TYPE, Phone.LABEL, StructuredName.GIVEN_NAME, StructuredName.FAMILY_NAME },
                    selection.toString(), args.toArray(new String[args.size()]), null);
            while (c != null && c.moveToNext()) {
                ZangiContact contact = contacts.get(c.getLong(0));
                if (contact == null) {
                    continue;
                }
                if (StructuredName.CONTENT_ITEM_TYPE.equals(c.getString(1))) {
                    contact.setFirstName(c.getString(6));
                    contact.setLastName(c.getString(7));
                } else {
                    ZangiNumber number = new ZangiNumber();
                    number.setNumber(c.getString(2));
                    number.setE164Number(c.getString(3));
                    int type = c.getInt(4);
                    number.setLabel(type == Phone.TYPE_CUSTOM ? c.getString(5) : String.valueOf(type));
                    contact.getNumbers().add(number);
                }
            }
        } catch (RuntimeException e) {
            Logger.error(TAG, "contact details query failed", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
}
