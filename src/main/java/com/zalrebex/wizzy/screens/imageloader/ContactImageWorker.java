/*
 * Turns a contact given in any of three forms into a prefixed string key (id:, number: or name:).
 * That key both names the entry in the avatar cache and tells processBitmap how to find the
 * contact. On a worker thread, processBitmap looks the key up in the phone book and returns the
 * contact's photo when there is one, otherwise a letter tile of the display name. A name: key
 * skips the phone book and goes straight to the tile. A blank or unfound name yields null, so the
 * view gets the fallback resource.
 */
package com.zalrebex.wizzy.screens.imageloader;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.ImageView;

import com.zalrebex.zangi.core.model.contact.ZangiContact;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads contact avatars: the photo from the phone book, else a letter tile of the contact's
 * name. A contact is given as a ZangiContact, its phone-book id (Long) or a phone number
 * (String). Avatars have their own cache, which getInstance() hands out so that a contact sync
 * can clear it.
 */
public class ContactImageWorker extends ImageWorker {
	private static final String ID = "id:";
	private static final String NUMBER = "number:";
	private static final String NAME = "name:";

	/**
	 * Sized at 0.02 of the VM's maximum memory: with 64 MiB the cache holds about 1311 KB of
	 * bitmaps. It is kept apart from the shared ImageWorker cache, because getCache is overridden
	 * to return it.
	 */
	private static final ImageCache avatarCache = new ImageCache(0.02f);

	public ContactImageWorker(Context context, int defaultImageResourceId) {
		super(context, true, false);
		// With no usable key, loadImage shows this default avatar instead of the resource id.
		loadingBitmap = BitmapFactory.decodeResource(resources, defaultImageResourceId);
	}

	public static ImageCache getInstance() {
		return avatarCache;
	}

	@Override
	protected ImageCache getCache() {
		return avatarCache;
	}

	@Override
	public void loadImage(Object data, ImageView imageView, int imageResourceId) {
		String key = null;
		if (data instanceof ZangiContact) {
			ZangiContact contact = (ZangiContact) data;
			// The phone-book id wins over the name. A contact with neither gets a null key and so
			// the default avatar.
			key = contact.getExtId() != null ? ID + contact.getExtId() : contact.getName() != null ? NAME + contact.getName() : null;
		} else if (data instanceof Number) {
			key = ID + ((Number) data).longValue();
		} else if (data != null) {
			key = NUMBER + data;
		}
		super.loadImage(key, imageView, imageResourceId);
	}

	public void loadImageForNumber(String number, ImageView imageView, int imageResourceId) {
		super.loadImage(number == null ? null : NUMBER + number, imageView, imageResourceId);
	}

	@Override
	protected Bitmap processBitmap(Object data) {
		String key = (String) data;
		ContentResolver resolver = context.getContentResolver();
		long contactId = -1;
		String name = null;
		if (key.startsWith(NAME)) {
			name = key.substring(NAME.length());
		} else {
			Uri uri;
			if (key.startsWith(ID)) {
				uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(key.substring(ID.length())));
			} else {
				uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(key.substring(NUMBER.length())));
			}
			Cursor cursor = null;
			try {
				cursor = resolver.query(uri, new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME }, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					contactId = cursor.getLong(0);
					name = cursor.getString(1);
				}
			} catch (RuntimeException e) {
				// no contacts provider or no permission: the default avatar stays
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		if (contactId >= 0) {
			Bitmap photo = loadPhoto(resolver, contactId);
			if (photo != null) {
				return photo;
			}
		}
		if (name == null || name.trim().isEmpty()) {
			return null;
		}
		// Casting to long before abs keeps the seed non-negative even for Integer.MIN_VALUE, which
		// becomes 2147483648. The hash is taken from the untrimmed name.
		return new LetterTileProvider(context, false).createLetterTile(name.trim(), key, Math.abs((long) name.hashCode()));
	}

	private static Bitmap loadPhoto(ContentResolver resolver, long contactId) {
		Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
		InputStream in = null;
		try {
			in = ContactsContract.Contacts.openContactPhotoInputStream(resolver, uri);
			// decodeStream gives null for unreadable data, which sends the caller on to the letter
			// tile.
			return in == null ? null : BitmapFactory.decodeStream(in);
		} catch (RuntimeException e) {
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ignored) {
				}
			}
		}
	}
}
