/*
 * Keeps a local contact store in step with the device address book and a server, and answers
 * contact queries by merging address-book rows with stored ones matched on ext id. A
 * ContentObserver on the contacts table sets changesInBackground and calls refreshContacts. When
 * the app is in the foreground, refreshContacts starts a low-priority thread running
 * runContactSync. That sync either does a full first import or diffs the phone against the store
 * and pushes additions, updates and deletions to HttpApiClient. The preference flags
 * CONTACTS_SYNC_IN_PROGRESS and CONTACTS_SYNC_DONE are shared across these threads and gate when
 * work may start. start registers the observer, and stop unregisters it and halts any running
 * diff.
 */
package com.zalrebex.zangi.core.connection.keepalive;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;

import com.zalrebex.zangi.EngineManager;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.services.ContactService;
import com.zalrebex.zangi.core.services.MessageStore;
import com.zalrebex.zangi.core.services.Preferences;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.ContactUtils;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.PhoneNumberUtils;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiContactsSet;
import com.zalrebex.zangi.core.model.contact.ZangiFavoriteNumber;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.ServiceResultEnum;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

public class ContactSyncManager extends BaseConnectionManager implements ContactService {
	private static final String LOG_TAG = ContactSyncManager.class.getCanonicalName();
	private boolean syncing = false;
	/**
	 * Set by start and cleared by stop; syncContactsDiff checks it after each server contact and
	 * returns early once it is false, so stop interrupts a running diff.
	 */
	private boolean started = false;
	private MessageStore contactStore;
	private Preferences preferences;
	/**
	 * Set on every observed contacts change and cleared by refreshContacts only when it actually
	 * starts a sync thread, so a change seen while in background or offline stays pending for
	 * checkContactsForChanges.
	 */
	private boolean changesInBackground = false;
	/**
	 * Keyed by the number string exactly as passed in and guarded by cacheLock; the first contact
	 * cached for a number wins until clearCache empties the map.
	 */
	private Map<String, ZangiContact> contactsCache = new HashMap<>();
	private Object cacheLock = new Object();
	/**
	 * Static, so one flag covers every instance; registerContactsObserver and stopMonitoring test
	 * it before registering or unregistering.
	 */
	private static boolean observerRegistered = false;
	
	/**
	 * Reads the context and both stores once, so every later call uses the services EngineManager
	 * returned at construction time.
	 */
	public ContactSyncManager() {
		context = ZangiApplication.getContext();
		contactStore = EngineManager.getInstance().getRegistrationService();
		preferences = EngineManager.getInstance().getAudioEngine();
	}
	
	@Override
	public List<ZangiContact> getAllPhoneContacts() {
		// Marks each phone contact whose ext id equals any stored contact's; the nested scan costs
		// phone count times stored count comparisons, e.g. 500 by 400 gives 200,000.
		List<ZangiContact> storedContacts = contactStore.getZangiContacts();
		List<ZangiContact> phoneContacts = ContactUtils.getPhoneContacts(context, true);
		if (storedContacts.size() > 0) {
			for (ZangiContact phoneContact: phoneContacts) {
				for (ZangiContact storedContact: storedContacts) {
					if (phoneContact.getExtId().equals(storedContact.getExtId())) {
						phoneContact.setZangi(true);
					}
				}
			}
		}
		return phoneContacts;
	}
	
	@Override
	public List<ZangiContact> getNonZangiPhoneContacts() {
		List<ZangiContact> storedContacts = contactStore.getZangiContacts();
		List<ZangiContact> phoneContacts = ContactUtils.getPhoneContacts(context, false);
		List<ZangiContact> nonZangiContacts = new ArrayList<ZangiContact>();
		if (storedContacts.size() > 0) {
			// Filters the phone list in place, so the list returned is the phone list minus every
			// contact whose ext id is stored; with no stored contacts every phone contact comes
			// back.
			for (Iterator<ZangiContact> iterator = phoneContacts.iterator(); iterator.hasNext();) {
			    ZangiContact phoneContact = iterator.next();
	    		for (int i = 0; i < storedContacts.size(); i++) {
					if (phoneContact.getExtId().equals(storedContacts.get(i).getExtId())) {
						// Removing through the iterator keeps the outer loop valid, and the break
						// stops a second remove on the same element, which would throw
						// IllegalStateException.
						iterator.remove();
						break;
					}
				}
			}
			
		} else {
			nonZangiContacts.addAll(phoneContacts);
		}
		
		return phoneContacts;
	}

	@Override
	public List<ZangiContact> getZangiPhoneContacts() {
		// Only stored contacts of type 1 are matched, and the result follows the order of that
		// stored set rather than the phone list.
		Set<ZangiContact> storedContacts = contactStore.getContactsByType(1);
		List<ZangiContact> phoneContacts = ContactUtils.getPhoneContacts(context, true);
		List<ZangiContact> zangiContacts = new ArrayList<ZangiContact>();
		if (storedContacts.size() > 0) {
			for (ZangiContact storedContact: storedContacts) {
	    		for (ZangiContact phoneContact: phoneContacts) {
					if (phoneContact.getExtId().equals(storedContact.getExtId())) {
						phoneContact.setZangi(true);
						zangiContacts.add(phoneContact);
					}
				}
			}
			
		}
		
		return zangiContacts;
	}

	@Override
	public List<ZangiContact> searchContacts(final String key, final int type, boolean isInvite) {
		List<ZangiContact> contacts = new ArrayList<ZangiContact>();
		
		// An empty or null key falls back to the full lists: type 1 gives the matched-contact
		// list, any other type gives all phone contacts.
		if (key == null || key.isEmpty()) {
			contacts = (type == 1) ? getZangiPhoneContacts(): getAllPhoneContacts();
			return contacts;
		}
		
		List<ZangiContact> phoneContacts = ContactUtils.searchContacts(key);
		if (phoneContacts.size() > 0) {
			// Type 1 keeps only search hits whose stored twin has isZangi true; other types keep
			// every hit and merely mark the matching ones.
			if (type == 1) {
				Set<ZangiContact> storedContacts = contactStore.getContactsByType(1);
				for (ZangiContact storedContact: storedContacts) {
					for (ZangiContact phoneContact: phoneContacts) {
						if (storedContact.getExtId().equals(phoneContact.getExtId()) && storedContact.isZangi()) {
							phoneContact.setZangi(true);
							contacts.add(phoneContact);
						}
					}
				}
			} else {
				Set<ZangiContact> storedContacts = contactStore.getContactsByType(1);
				for (ZangiContact phoneContact: phoneContacts) {
					for (ZangiContact storedContact: storedContacts) {
						if (storedContact.getExtId().equals(phoneContact.getExtId()) && storedContact.isZangi()) {
							phoneContact.setZangi(true);
						}
					}
					contacts.add(phoneContact);
				}
			}
		}
		
		return contacts;
	}

	@Override
	public ZangiContact getContactByExtId(Long id) {
		return contactStore.getContactByExtId(id);
	}

	@Override
	public ZangiContact loadContactWithNumbers(Long id) {
		ZangiContact contact = null;
		// A null or zero id returns null without touching the address book.
		if (id == null || id == 0) {
			return contact;
		}
		contact = ContactUtils.getContactById(context, id);
		ZangiContact phoneContact = getContactByExtId(id);
		// Fresh address-book numbers take the zangi and favorite flags of stored numbers that
		// compare equal; without a stored twin the contact is returned with flags as ContactUtils
		// loaded them.
		if (contact != null && phoneContact != null) {
			for (ZangiNumber number: contact.getNumbers()) {
				for (ZangiNumber phoneNumber: phoneContact.getNumbers()) {
					if (phoneNumber.compareTo(number) == 0) {
						number.setZangi(phoneNumber.isZangi());
						number.setFavorite(phoneNumber.isFavorite());
					}
				}
			}
		}
		return contact;
	}

	@Override
	public ZangiContact findContactByPhone(final String phone) {
		ContentResolver resolver = context.getContentResolver(); 
		ZangiContact contact = ContactUtils.findContactByPhone(resolver, phone);
		return contact;
	}

	@Override
	public ZangiContact resolveContactByNumber(final String number) {
		// The number is normalized before lookup, and a hit is reloaded by ext id so its numbers
		// carry the stored flags.
		String normalNumber = PhoneNumberUtils.normalizeNumber(number);
		ZangiContact contact = findContactByPhone(normalNumber);
		if (contact != null) {
			contact = loadContactWithNumbers(contact.getExtId());
		}
		return contact;
	}

	@Override
	public void checkContactsForChanges() {
		Logger.debug(LOG_TAG, "check contacts for changes");
		// Before the first import succeeds every check triggers a refresh; after that only an
		// observed change does.
		boolean synced = preferences.getBoolean(AppConstants.CONTACTS_SYNC_DONE, false);
		if (!synced) {
			refreshContacts();
		}
		
		if (changesInBackground) {
			Logger.debug(LOG_TAG, "!!! changes in background");
			refreshContacts();
		} else {
			Logger.debug(LOG_TAG, "no changes");
		}
	}

	public ZangiContact getStoredContact(Long contactExtId) {
		return contactStore.getContactById(contactExtId);
	}

	@Override
	public void saveContact(ZangiContact contact, boolean notify) {
		if (contact != null) {
			contactStore.saveContact(contact, notify);
		}
	}

	@Override
	public ZangiContact getContactByNumber(String number) {
		return resolveContactByNumber(number);
	}

	@Override
	public SortedSet<ZangiFavoriteNumber> getFavoriteNumbers() {
		return contactStore.getFavoriteNumbers();
	}

	@Override
	public void syncContactsDiffInBackground() {
		Logger.debug(LOG_TAG, "contacts diff only");
		// Skips when offline or when a sync already holds the in-progress flag.
		final boolean working = preferences.getBoolean(AppConstants.CONTACTS_SYNC_IN_PROGRESS, false);
		if (!EngineManager.getInstance().getMessagingService().isConnected() || working) {
			return;
		}


		Thread thread = new Thread("contacts diff only thread") {
			@Override
			public void run() {
				super.run();
				// syncContactsDiff catches its own exceptions, so the flag set here is cleared
				// again after the diff.
				preferences.putBoolean(AppConstants.CONTACTS_SYNC_IN_PROGRESS, true, true);
				syncContactsDiff();
				preferences.putBoolean(AppConstants.CONTACTS_SYNC_IN_PROGRESS, false, true);
			}
		};
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
		
	}

	@Override
	public void unsetFavoriteNumber(ZangiFavoriteNumber favorite) {
		if (favorite != null) {
			// Clears the favorite mark on the first number whose string equals the favorite's,
			// then writes the whole contact back to the store.
			ZangiContact contact = getContactByExtId(favorite.getContactExtId());
			for (ZangiNumber number: contact.getNumbers()) {
				if (favorite.getNumber().equals(number.getNumber())) {
					number.setFavorite(false);
					break;
				}
			}
			contactStore.updateContact(contact, false);
		}
	}

	@Override
	public ZangiContact getCachedContact(String number) {
		synchronized (cacheLock) {
			// Returns null when nothing is cached for this exact string.
			return contactsCache.containsKey(number) ? contactsCache.get(number) : null;
		}
	}

	@Override
	public void checkContactsWithoutChanges() {
		Logger.debug(LOG_TAG, "check contacts without changes");
		refreshContacts();
	}

	@Override
	public void cacheContact(String number, ZangiContact contact) {
        synchronized (cacheLock) {
            // An existing entry is never replaced; a newer contact for the same number is dropped
            // until clearCache runs.
            if (!contactsCache.containsKey(number)) {
            	contactsCache.put(number, contact);
            }
        }
	}
	
	@Override
	public boolean start() {
		// Repeated calls do nothing after the first; resetting the in-progress flag clears a true
		// value left in preferences, which would otherwise block every refresh.
		if (!started) {
			Logger.debug(LOG_TAG, "!!!!!Start");
			started = true;
			preferences.putBoolean(AppConstants.CONTACTS_SYNC_IN_PROGRESS, false);
	    	registerContactsObserver();
		}
    	
		return true;
	}

	@Override
	public boolean stop() {
		Logger.debug(LOG_TAG, "Stop");
		// Runs even if start was never called; stopMonitoring itself checks whether an observer is
		// registered.
		started = false;
		stopMonitoring();
		
		return true;
	}

	@Override
	public boolean isReadyForSync() {
		boolean working = preferences.getBoolean(AppConstants.CONTACTS_SYNC_IN_PROGRESS, false);
		boolean synced = preferences.getBoolean(AppConstants.CONTACTS_SYNC_DONE, false);
		// Reports ready while a sync is running or before the first import succeeded; otherwise
		// the store decides.
		if (working || !synced) {
			return true;
		} else {
			return contactStore.isSyncRequired();
		}
	}

	public void clearCache() {
        synchronized (cacheLock) {
            if (contactsCache.size() > 0) {
                contactsCache.clear();
            }
        }
	}

	private void runContactSync(){
		// Locking on this instance makes two sync threads run one after the other, so an import
		// and a compare never overlap.
		synchronized (ContactSyncManager.this) {
			boolean synced = preferences.getBoolean(AppConstants.CONTACTS_SYNC_DONE, false);
			Logger.debug(LOG_TAG, "syncing contacts: syncing = " + syncing + ", sync_done = " + synced + ", changes = " + changesInBackground);
			preferences.putBoolean(AppConstants.CONTACTS_SYNC_IN_PROGRESS, true, true);
			try {
				// CONTACTS_SYNC_DONE picks the path: false means a full import, true means an
				// incremental compare.
				if (synced) {
					compareContacts();
				} else {
					importPhoneContacts();
				}
			} finally {
				preferences.putBoolean(AppConstants.CONTACTS_SYNC_IN_PROGRESS, false, true);
			}
		}
	}

    public void refreshContacts() {
    	Logger.debug(LOG_TAG, "!!!!BackgroundMode=" + EngineManager.getInstance().isBackgroundMode());
    	boolean inBackground = ZangiApplication.isAppInBackground();
    	boolean connectionReady = EngineManager.getInstance().getMessagingService().isConnected();
    	boolean working = preferences.getBoolean(AppConstants.CONTACTS_SYNC_IN_PROGRESS, false);
		// In the background nothing happens and changesInBackground stays set; in the foreground
		// the cache is cleared and the UI broadcasts are sent even when no sync thread starts.
		if (!inBackground) {
			clearCache();
			ContactSyncManager.this.context.sendBroadcast(new Intent("com.zalrebex.wizzy.updateContactListUI"));
			ContactSyncManager.this.context.sendBroadcast(new Intent("com.zalrebex.wizzy.updateImageCache"));
			if (connectionReady && !working) {
				// Cleared before the thread starts, so a change observed during the sync sets it
				// again and is not lost.
				changesInBackground = false;
				Thread thread = new Thread("Check contacts thread") {
					@Override
					public void run() {
						super.run();
						runContactSync();
					}
				};
				thread.setPriority(Thread.MIN_PRIORITY);
				thread.start();
			}
		}
    }
    
    private void importPhoneContacts() {
    	List<ZangiContact> zangiContacts = ContactUtils.getPhoneContacts(context, false);
		// An empty address book leaves CONTACTS_SYNC_DONE as it was, so the next refresh tries the
		// import again.
		if (zangiContacts.size() > 0) {
			try {
	    		Logger.debug(LOG_TAG, "trying to import contacts");
				ZangiContactsSet serviceResult = HttpApiClient.getInstance().importContacts(zangiContacts).getBody();
				if (serviceResult != null && serviceResult.getContacts() != null) {
					// compareContacts compares modified dates on API 18 and above, so the server
					// copies must carry the phone's dates before they are stored.
					if (Build.VERSION.SDK_INT >= 18) {
						copyModifiedDates(zangiContacts, serviceResult.getContacts());
					}
						
					// The store is replaced wholesale by the server's answer, and only then are
					// the done flag and the server sync time recorded.
					contactStore.deleteAllContacts();
					contactStore.saveContacts(serviceResult.getContacts(), true);
		    		preferences.putBoolean(AppConstants.CONTACTS_SYNC_DONE, true);
		    		preferences.putLong(AppConstants.CONTACTS_SYNC_TIME, serviceResult.getSyncTyme(), true);
		    		context.sendBroadcast(new Intent("com.zalrebex.wizzy.updateContactListUI"));
					Logger.debug(LOG_TAG, "contacts imported succesfully");
		    	}
			} catch (Exception e) {
				Logger.error(LOG_TAG, "contacts NOT imported: " + e.getMessage());
	    		// Keeping the done flag false makes the next refresh retry a full import rather
	    		// than a compare.
	    		preferences.putBoolean(AppConstants.CONTACTS_SYNC_DONE, false);
			}
		} else {
			Logger.debug(LOG_TAG, "phone contacts size = 0");
		}
    }
    
	/**
	 * Each server contact gets the date of the phone contact with the same ext id; server contacts
	 * with no phone match keep their own.
	 */
	private void copyModifiedDates(List<ZangiContact> phoneContacts, List<ZangiContact> serverContacts) {
		for (ZangiContact phoneContact: phoneContacts) {
			for (ZangiContact serverContact: serverContacts) {
				if (phoneContact.getExtId().equals(serverContact.getExtId())) {
					serverContact.setModifiedDate(phoneContact.getModifiedDate());
				}
			}
		}
	}

	private void compareContacts() {
		Logger.debug(LOG_TAG, "Trying to COMPARE contacts");
		// Builds three lists: phone-only ext ids to add, changed contacts to update, and stored
		// ext ids missing from the phone to delete.
		List<ZangiContact> storedContacts = contactStore.getAllContacts();
		List<ZangiContact> phoneContacts = ContactUtils.getPhoneContacts(context, false);
		List<Long> addedExtIds = new ArrayList<Long>();
		List<ZangiContact> updatedContacts = new ArrayList<ZangiContact>();
		List<Long> deletedExtIds = new ArrayList<Long>();
		for (ZangiContact phoneContact: phoneContacts) {
			long extId = phoneContact.getExtId();
			// the last stored contact with the same ext id is used
			ZangiContact storedContact = null;
			for (ZangiContact candidate: storedContacts) {
				if (candidate.getExtId().equals(extId)) {
					storedContact = candidate;
				}
			}
			if (storedContact != null) {
				boolean modified = false;
				// Change detection uses modified dates on API 18 and above and versions below it;
				// e.g. a stored date of 1000 against a phone date of 1500 marks the contact as
				// modified.
				if (Build.VERSION.SDK_INT >= 18) {
					if (phoneContact.getModifiedDate() > storedContact.getModifiedDate()) {
						modified = true;
					}
				} else if (phoneContact.getVersion() > storedContact.getVersion()) {
					modified = true;
				}
				// contacts changed on the phone are flagged with status 1
				if (modified) {
					phoneContact.setStatus(1);
					storedContact.setStatus(1);
					// The phone copy takes the stored id so the server update targets the existing
					// record.
					phoneContact.setId(storedContact.getId());
				}
				// A contact stored with status 1, as happens after a rejected update, is queued
				// again on every compare even when the dates now match.
				if (storedContact.getStatus().intValue() == 1) {
					phoneContact.setId(storedContact.getId());
					phoneContact.setStatus(storedContact.getStatus());
					updatedContacts.add(phoneContact);
				}
				continue;
			}
			addedExtIds.add(Long.valueOf(extId));
		}
		// Any stored ext id with no phone contact is queued for deletion.
		for (ZangiContact storedContact: storedContacts) {
			long extId = storedContact.getExtId();
			boolean found = false;
			for (ZangiContact phoneContact: phoneContacts) {
				if (phoneContact.getExtId().equals(Long.valueOf(extId))) {
					found = true;
				}
			}
			if (!found) {
				deletedExtIds.add(Long.valueOf(extId));
			}
		}
		if (addedExtIds.size() > 0) {
			Logger.debug(LOG_TAG, "added contacts count = " + addedExtIds.size());
			List<ZangiContact> addedContacts = addContactsOnServer(addedExtIds, phoneContacts);
			// On a failed add nothing is saved, so these ext ids stay absent from the store and
			// are listed as added again on the next compare.
			if (addedContacts != null) {
				if (Build.VERSION.SDK_INT >= 18) {
					copyModifiedDates(phoneContacts, addedContacts);
				}
				contactStore.saveContacts(addedContacts, true);
			}
			context.sendBroadcast(new Intent("com.zalrebex.wizzy.updateContactListUI"));
		} else {
			Logger.debug(LOG_TAG, "NO ADDED CONTACTS");
		}
		if (updatedContacts.size() > 0) {
			Logger.debug(LOG_TAG, "updated contacts count = " + updatedContacts.size());
			List<ZangiContact> serverContacts = updateContactsOnServer(updatedContacts);
			// A null result leaves the store untouched; an empty list stores the phone copies
			// still flagged 1; a non-empty list is saved with status 0.
			if (serverContacts != null) {
				if (serverContacts.size() == 0) {
					for (ZangiContact contact: updatedContacts) {
						contactStore.storeContact(contact);
					}
				} else {
					if (Build.VERSION.SDK_INT >= 18) {
						copyModifiedDates(phoneContacts, serverContacts);
					}
					for (ZangiContact contact: serverContacts) {
						contact.setStatus(0);
						contactStore.saveContact(contact, true);
					}
				}
			}
			context.sendBroadcast(new Intent("com.zalrebex.wizzy.updateContactListUI"));
		} else {
			Logger.debug(LOG_TAG, "NO UPDATED CONTACTS");
		}
		if (deletedExtIds.size() > 0) {
			Logger.debug(LOG_TAG, "deleted contacts count = " + deletedExtIds.size());
			int resultCode = deleteContactsOnServer(deletedExtIds, storedContacts);
			// Local rows are dropped on success or rejection only; on -1 they remain, so the next
			// compare finds them missing from the phone and retries.
			if (resultCode == 0 || resultCode == -2) {
				for (Long extId: deletedExtIds) {
					contactStore.deleteContactByExtId(extId);
				}
			}
			context.sendBroadcast(new Intent("com.zalrebex.wizzy.updateContactListUI"));
		} else {
			Logger.debug(LOG_TAG, "NO DELETED CONTACTS");
		}
	}

	private List<ZangiContact> updateContactsOnServer(List<ZangiContact> contacts) {
		ServiceResult result;
		try {
			// The result is null after an IO error, a non-success status, a SUCCESS with a null
			// body, or a FAILED message mentioning neither word.
			result = HttpApiClient.getInstance().updateContacts(contacts);
		} catch (IOException e) {
			Logger.error(LOG_TAG, e.getMessage());
			result = null;
		}
		if (result != null) {
			if (result.getStatus() == ServiceResultEnum.SUCCESS) {
				List<ZangiContact> body = (List<ZangiContact>) result.getBody();
				if (body != null) {
					Logger.debug(LOG_TAG, "Contacts from server!!!!!" + body.size());
					return body;
				}
			} else if (result.getStatus() == ServiceResultEnum.FAILED) {
				String message = result.getMessage();
				// The message test ignores case, so a message such as "Invalid contact list"
				// yields an empty list.
				if (message != null
						&& (message.toLowerCase().contains("invalid") || message.toLowerCase().contains("contact"))) {
					// rejected contacts: an empty list tells the caller to keep them locally
					return new ArrayList<ZangiContact>();
				}
			}
		}
		return null;
	}

	private List<ZangiContact> addContactsOnServer(List<Long> extIds, List<ZangiContact> phoneContacts) {
		List<ZangiContact> newContacts = new ArrayList<ZangiContact>();
		// New contacts are gathered in ext id order, each reset to status 0 before upload.
		for (Long extId: extIds) {
			for (ZangiContact contact: phoneContacts) {
				if (extId.equals(contact.getExtId())) {
					contact.setStatus(0);
					newContacts.add(contact);
				}
			}
		}
		ServiceResult result;
		try {
			result = HttpApiClient.getInstance().addContacts(newContacts);
		} catch (IOException e) {
			Logger.error(LOG_TAG, e.getMessage());
			result = null;
		}
		if (result != null && result.getStatus() == ServiceResultEnum.SUCCESS) {
			List<ZangiContact> body = (List<ZangiContact>) result.getBody();
			if (body != null) {
				Logger.debug(LOG_TAG, "Contacts from server!!!!!" + body.size());
				return body;
			}
		}
		if (result != null) {
			Logger.debug(LOG_TAG, "!!!!!Contacts from server serviceResult.getStatus()=" + result.getStatus());
		}
		return null;
	}

	// returns 0 on success, -2 when the server rejected the contacts, -1 otherwise
	private int deleteContactsOnServer(List<Long> extIds, List<ZangiContact> storedContacts) {
		// The server delete takes stored ids, so each ext id is translated through the stored
		// list; an ext id with two stored rows contributes both ids.
		List<Long> ids = new ArrayList<Long>();
		for (Long extId: extIds) {
			for (ZangiContact contact: storedContacts) {
				if (extId.equals(contact.getExtId())) {
					ids.add(contact.getId());
				}
			}
		}
		ServiceResult result;
		try {
			result = HttpApiClient.getInstance().deleteContacts(ids, false);
		} catch (IOException e) {
			Logger.error(LOG_TAG, e.getMessage());
			result = null;
		}
		if (result != null) {
			if (result.getStatus() == ServiceResultEnum.SUCCESS) {
				// SUCCESS with a null body falls through and returns -1.
				if (result.getBody() != null) {
					return 0;
				}
			} else if (result.getStatus() == ServiceResultEnum.FAILED) {
				String message = result.getMessage();
				if (message != null
						&& (message.toLowerCase().contains("invalid") || message.toLowerCase().contains("contact"))) {
					return -2;
				}
			}
		}
		if (result != null) {
			Logger.debug(LOG_TAG, "!!!!!Contacts from server serviceResult.getStatus()=" + result.getStatus());
		}
		return -1;
	}
	
    public void stopMonitoring() {
    	Logger.debug(LOG_TAG, "!!!!!Stop monitoring");
    	if (observerRegistered) {
    		ZangiApplication.getContext().getContentResolver().unregisterContentObserver(observer);
    		observerRegistered = false;
    	}
    }

    public void syncContactsDiff(){
    	// Asks the server for changes since the last recorded sync time, using 0 when none has
    	// been stored yet.
    	long time = preferences.getLong(AppConstants.CONTACTS_SYNC_TIME, 0L);
    	long current = System.currentTimeMillis();
		try {
			ServiceResult<ZangiContactsSet> result = HttpApiClient.getInstance().getContactsDiff(time, false);
			if (result != null && result.getStatus() == ServiceResultEnum.SUCCESS) {
				ZangiContactsSet contactsSet = result.getBody();
				List<ZangiContact> contacts = contactsSet.getContacts();
				if (contacts != null && contacts.size() > 0) {
		        	for (ZangiContact serverContact: contacts) {
						ZangiContact contact = getStoredContact(serverContact.getId());
						if (contact != null) {
			        		for (ZangiNumber number: contact.getNumbers()) {
			        			for (ZangiNumber serverNumber: serverContact.getNumbers()) {
			        				// Flags are merged with OR, so a number once marked by either
			        				// side stays marked.
			        				if (number.getNumber().equals(serverNumber.getNumber())) {
			        					number.setZangi(number.isZangi() || serverNumber.isZangi());
			        				}
			        			}
			        		}
							saveContact(contact, false);
						}
						// Returning here skips the sync time update, so the next diff refetches
						// from the old time.
						if (!started) {
							Logger.debug(LOG_TAG, "!!!!isStarted 3 " + started);
							return;
						}
		        	}
		        	ZangiApplication.getContext().sendBroadcast(new Intent("com.zalrebex.wizzy.updateContactListUI"));
				}
			    // Recorded even when the change list is empty, so the window still moves forward.
			    preferences.putLong(AppConstants.CONTACTS_SYNC_TIME, contactsSet.getSyncTyme(), true);
			}
		} catch (Exception e) {
			Logger.error(LOG_TAG, "!!!!!Failed diff contacts" + e.getMessage(), e);
		}
    }
	
	/**
	 * One observer per instance, while the registered flag is static.
	 */
	ContactObserver observer = new ContactObserver();

	//register content observer to track contact changes
    private void registerContactsObserver(){
    	if (!observerRegistered) {
		    Logger.debug(LOG_TAG, "!!!!!REGISTER CONTENT OBSERVER");
    		// With notifyForDescendants false, changes reported only on URIs below the contacts
    		// table do not trigger the observer.
    		ZangiApplication.getContext().getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, false, observer);
    		observerRegistered = true;
    	}
    }
    
    private class ContactObserver extends ContentObserver{

        public ContactObserver(){
            // A null Handler makes callbacks run on a binder thread rather than the main thread,
            // so refreshContacts is reached off the UI thread.
            super(null);
        }

        @Override
        public void onChange(boolean selfChange){
        	// Routes the single-argument callback into the two-argument one so both forms do the
        	// same work.
        	onChange(selfChange, null);
        }
        
        @Override
        public void onChange(boolean selfChange, Uri uri){
			super.onChange(selfChange);
	        Logger.debug(LOG_TAG, "!!!!!Contact externally changed =" + selfChange);
	        // Set before refreshing, so a change seen while the app is in the background stays
	        // pending for checkContactsForChanges.
	        changesInBackground = true;
	        refreshContacts();
        }
    }
}
