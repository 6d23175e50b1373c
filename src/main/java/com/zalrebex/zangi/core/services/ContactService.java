package com.zalrebex.zangi.core.services;

import com.zalrebex.zangi.core.connection.BaseService;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiFavoriteNumber;

import java.util.List;
import java.util.SortedSet;

/**
 * The user's contacts: the phone book, the stored copies with their app flags, and the sync of
 * both with the server. start watches the phone book, stop ends the watch.
 */
public interface ContactService extends BaseService {
    List<ZangiContact> getAllPhoneContacts();

    List<ZangiContact> getNonZangiPhoneContacts();

    List<ZangiContact> getZangiPhoneContacts();

    List<ZangiContact> searchContacts(String key, int type, boolean isInvite);

    ZangiContact getContactByExtId(Long id);

    ZangiContact loadContactWithNumbers(Long id);

    ZangiContact findContactByPhone(String phone);

    ZangiContact resolveContactByNumber(String number);

    void checkContactsForChanges();

    void saveContact(ZangiContact contact, boolean notify);

    ZangiContact getContactByNumber(String number);

    SortedSet<ZangiFavoriteNumber> getFavoriteNumbers();

    void syncContactsDiffInBackground();

    void unsetFavoriteNumber(ZangiFavoriteNumber favorite);

    ZangiContact getCachedContact(String number);

    void checkContactsWithoutChanges();

    void cacheContact(String number, ZangiContact contact);

    boolean isReadyForSync();

    default boolean hasContacts() { return !getAllPhoneContacts().isEmpty(); }

    /** Reads the phone's contacts again and syncs what changed. */
    default void refreshContacts() { checkContactsForChanges(); }
}
