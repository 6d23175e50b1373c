/*
 * Shows the details screen for one device contact and carries out the actions offered there: voice
 * and video calls, call-out and callback calls, messaging, SMS invitations, favorites, blocking,
 * editing and shared media. onCreateView inflates the layout, loads the contact by the ext ID in
 * the hosting activity's intent, sets the block label and wires every click listener. onResume
 * registers three broadcast receivers (call requests, presence messages, contact-list updates) and
 * calls refreshContact, which rebuilds the numbers array that every action listener reads. onPause
 * unregisters those receivers, so the two lifecycle methods must stay paired. An action on a
 * contact with one number runs directly, and with several numbers it first opens a picker dialog
 * built from the same contact.
 */
package com.zalrebex.wizzy.screens.contactinfo;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract.Contacts;
import android.provider.Telephony;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalrebex.wizzy.MainZangiActivity;
import com.zalrebex.wizzy.NotificationEngine;
import com.zalrebex.wizzy.R;
import com.zalrebex.wizzy.adapter.AledtDialogAdapter;
import com.zalrebex.wizzy.adapter.ContactNumbersAdapter;
import com.zalrebex.wizzy.screens.BaseCallFragment;
import com.zalrebex.wizzy.screens.BaseFragmentActivity;
import com.zalrebex.wizzy.screens.HomeTabsFragment;
import com.zalrebex.wizzy.screens.SharedMediaFragmentActivity;
import com.zalrebex.wizzy.text.DateTimeUtils;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.model.block.number.ZangiBlockNumber;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.model.sms.InstantMessage;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.Preferences;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.ContactUtils;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.PhoneNumberUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class ContactInfoFragment extends BaseCallFragment {
    /**
     * Used both as the logging tag and as the value passed to setPendingNumber in the constructor.
     */
    private static String logTag = ContactInfoFragment.class.getCanonicalName();
    private ImageView avatarView;
    private TextView nameView;
    private ImageView settingsMenuBtn;
    private LinearLayout settingsMenu;
    private TextView statusView;
    private ScrollView scrollView;
    /**
     * Holds the first block record found in onCreateView for any of the contact's numbers; null
     * means none was found, which selects the "block" label.
     */
    private ZangiBlockNumber blockedNumber;
    private TextView editButton;
    private LinearLayout favoriteLayout;
    private View favoriteDivider;
    private TextView blockButtonText;
    private LinearLayout callOutLayout;
    private LinearLayout callBackLayout;
    private LinearLayout callBackInclude;
    private LinearLayout callOutInclude;
    private LinearLayout sharedMediaLayout;
    private LinearLayout inviteLayout;
    private LinearLayout contentLayout;
    private LinearLayout videoCallLayout;
    private Preferences preferences;
    private View rootView;
    private View mainLayout;
    /**
     * Raw number strings in the contact's own order, rebuilt by updateNumbers. The picker dialogs
     * index it with the clicked position, so the dialog's item order must follow this order.
     */
    private String[] numbers;
    /**
     * Receives only the numbers not marked favorite, copied into an array sized to exactly that
     * count.
     */
    private String[] favoriteNumbers;
    private ZangiContact contact;
    /**
     * Read from the activity intent, with -1 when the extra is absent.
     */
    private Long selectedExtId;
    private LinearLayout buttonsLayout;
    private RelativeLayout backButtonLayout;
    private ContactNumbersAdapter numbersAdapter;
    private LinearLayout callButtonLayout;
    private RelativeLayout progressLayout;
    /**
     * Set when the system editor is launched; the next refreshContact reloads the numbers through
     * ContactUtils and then clears it.
     */
    private boolean contactEdited = false;
    private LinearLayout messageButtonLayout;
    /**
     * Static, so it is shared across instances; every call path in this class sets it to true and
     * none here sets it back.
     */
    public static boolean callInitiated = false;
    private View buttonsInclude;
    private View videoCallMessage;

    private ProgressBar progressBar;
    private int progress2;

    /**
     * Created anew in each onResume and unregistered in onPause.
     */
    private BroadcastReceiver callReceiver;
    /**
     * Nulled after unregistering in onPause, so the null check in onResume recreates and registers
     * it exactly once per resume.
     */
    BroadcastReceiver contactListReceiver;

    private BroadcastReceiver messageReceiver;

    /**
     * Clears the selection mode before the shared call flow in startCall; the only difference from
     * videoCallListener is this flag.
     */
    private OnClickListener callListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            setSelectionMode(false);
            startCall();
        }
    };

    /**
     * Sets the selection mode to true before the same startCall flow used for voice calls.
     */
    private OnClickListener videoCallListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            setSelectionMode(true);
            startCall();
        }
    };

    /**
     * Runs callNumberOut for the chosen number. It is wired to the callback views in onCreateView.
     * It does nothing when the contact or its numbers are missing.
     */
    private OnClickListener callOutListener = new OnClickListener() {

        @Override
        public void onClick(View arg0) {
            if (contact == null || numbers == null || numbers.length <= 0) return;
            if (numbers.length == 1) {
                callInitiated = true;
                callNumberOut(numbers[0]);
                // Records the dialed number in the navigator under the call-number key, after the
                // call attempt has been started.
                getNavigator().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", numbers[0], true);
            } else {
                AlertDialog.Builder alertDialog = ZangiApplication.getAlertDialog(getActivity());
                alertDialog.setTitle(R.string.titel_call);
                alertDialog.setAdapter(new AledtDialogAdapter(getActivity(), contact, AledtDialogAdapter.DialogContactType.ALL), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callInitiated = true;
                        callNumberOut(numbers[which]);
                        getNavigator().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", numbers[which], true);
                    }
                });
                alertDialog.create().show();
            }
        }
    };

    /**
     * Same guard and picker logic as callOutListener, but it routes the chosen number to
     * callBackNumber. It is wired to the call-out views.
     */
    private OnClickListener callBackListener = new OnClickListener() {
        @Override
        public void onClick(View arg0) {
            if (contact == null || numbers == null || numbers.length <= 0) return;
            if (numbers.length == 1) {
                callInitiated = true;
                callBackNumber(numbers[0]);
                getNavigator().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", numbers[0], true);
            } else {
                AlertDialog.Builder alertDialog = ZangiApplication.getAlertDialog(getActivity());
                alertDialog.setTitle(R.string.titel_call);
                alertDialog.setAdapter(new AledtDialogAdapter(getActivity(), contact, AledtDialogAdapter.DialogContactType.ALL), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callInitiated = true;
                        callBackNumber(numbers[which]);
                        getNavigator().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", numbers[which], true);
                    }
                });
                alertDialog.create().show();
            }
        }
    };

    /**
     * Opens the system contact editor on Contacts.CONTENT_URI with the ext ID appended; for ext ID
     * 42 the path ends in /42. The flag marks this screen as the previous top, and contactEdited
     * makes the next refreshContact reload the numbers.
     */
    private OnClickListener editContactListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent editContactIntent = new Intent(Intent.ACTION_EDIT, Uri.withAppendedPath(Contacts.CONTENT_URI, contact.getExtId() + ""));
            Logger.d(logTag, "!!!!Edit contact extId=" + contact.getExtId());
            editContactIntent.putExtra("_id", contact.getExtId());
            editContactIntent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
            getActivity().startActivity(editContactIntent);
            hideView(settingsMenu);
            contactEdited = true;
        }
    };

    /**
     * Toggles the dropdown by its current visibility, so repeated taps alternate between showing
     * and hiding it.
     */
    private OnClickListener settingsToggleListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (settingsMenu.isShown()) {
                hideView(settingsMenu);
            } else {
                showView(settingsMenu);
            }
        }
    };

    /**
     * Hides the menu first. Zero numbers does nothing, one number sends the SMS at once, and more
     * open a picker titled with the invite string.
     */
    private final OnClickListener inviteListener = new OnClickListener() {

        @Override
        public void onClick(View arg0) {
            hideView(settingsMenu);
            if (numbers.length > 0) {
                if (numbers.length == 1) {
                    sendInvitationSms(numbers[0]);
                } else {
                    AlertDialog.Builder alertDialog = ZangiApplication.getAlertDialog(getActivity());
                    alertDialog.setTitle(R.string.invite_btn);
                    alertDialog.setAdapter(new AledtDialogAdapter(getActivity(), contact, AledtDialogAdapter.DialogContactType.ALL), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            sendInvitationSms(numbers[which]);
                        }
                    });
                    alertDialog.create().show();
                }
            }
        }
    };

    /**
     * Unlike the other actions it neither hides the menu nor checks the contact for null. Zero
     * numbers falls through both branches and does nothing.
     */
    public OnClickListener messageListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (numbers.length > 1) {
                final AledtDialogAdapter adapter = new AledtDialogAdapter(getActivity(), contact, AledtDialogAdapter.DialogContactType.ALL);
                AlertDialog.Builder alertDialog = ZangiApplication.getAlertDialog(getActivity());
                alertDialog.setTitle(R.string.send_message);
                alertDialog.setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startConversation(numbers[which], contact.getName(), contact, false);
                        // Dismisses the picker explicitly once the conversation has been started.
                        dialog.dismiss();
                    }
                });
                alertDialog.create().show();
            } else if (numbers.length == 1) {
                startConversation(numbers[0], contact.getName(), contact, false);
            }

        }
    };

    /**
     * Normalizes every number with the stored zip-code preference and drops those that fail to
     * normalize. It then decides between block and unblock by comparing the button's current text
     * with the block_contact string. After onCreateView that label is the only record of block
     * state here; messageReceiver reads it too.
     */
    private final OnClickListener blockListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            List<String> mList = new ArrayList<String>();
            for (int i = 0; i < numbers.length; i++) {
                String pureNuber = PhoneNumberUtils.toPureNumber(numbers[i], preferences.getString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", ""));
                if (pureNuber != null) {
                    mList.add(pureNuber);
                }
            }
            if (blockButtonText.getText().equals(getActivity().getString(R.string.block_contact))) {
                showBlockDialog(mList, blockButtonText);
            } else {
                showUnblockContactDialog(mList, blockButtonText);
            }

        }
    };

    /**
     * A single number is marked favorite at once and the entry is hidden. With several numbers the
     * NO_FAVORITES adapter lists only the non-favorite ones; if it is empty the entry is simply
     * hidden.
     */
    private final OnClickListener favoriteListener = new OnClickListener() {
        @Override
        public void onClick(View arg0) {
            hideView(settingsMenu);
            if (numbers.length > 0) {
                if (numbers.length == 1) {
                    setFavorite(numbers[0], true);
                    favoriteLayout.setVisibility(View.GONE);
                    favoriteDivider.setVisibility(View.GONE);
                } else {
                    final AledtDialogAdapter adapter = new AledtDialogAdapter(getActivity(), contact, AledtDialogAdapter.DialogContactType.NO_FAVORITES);
                    if (adapter.getCount() > 0) {
                        AlertDialog.Builder alertDialog = ZangiApplication.getAlertDialog(getActivity());
                        alertDialog.setTitle(R.string.add_to_favorites);
                        alertDialog.setAdapter(adapter, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Takes the number from the filtered adapter instead of the
                                // numbers array, because the filtered list's positions do not line
                                // up with numbers.
                                setFavorite(((ZangiNumber) adapter.getItem(which)).getNumber(), true);
                                // Hides the entry only once no non-favorite number remains, so the
                                // user can keep adding the rest one at a time.
                                if (!contact.isAnyNotFavoriteNumber()) {
                                    favoriteLayout.setVisibility(View.GONE);
                                    favoriteDivider.setVisibility(View.GONE);
                                }
                            }
                        });
                        alertDialog.create().show();

                    } else {
                        favoriteLayout.setVisibility(View.GONE);
                        favoriteDivider.setVisibility(View.GONE);
                    }
                }
            }
        }
    };

    /**
     * Preferences are read at construction, before any view exists, so the listeners and
     * onCreateView can use them.
     */
    public ContactInfoFragment() {
        setPendingNumber(logTag);
        setCurrentScreen(ScreenType.TAB_INFO_T);
        preferences = getAppInstance().getPreferences();
    }

    /**
     * Shared by the voice and video listeners; the selection mode set beforehand is the only
     * difference. It returns silently without a contact or numbers.
     */
    private void startCall() {
        if (contact == null || numbers == null || numbers.length <= 0) return;
        if (numbers.length == 1) {
            callInitiated = true;
            callContact(numbers[0]);
            getNavigator().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", numbers[0], true);
        } else {
            AlertDialog.Builder alertDialog = ZangiApplication.getAlertDialog(getActivity());
            alertDialog.setTitle(R.string.titel_call);
            alertDialog.setAdapter(new AledtDialogAdapter(getActivity(), contact, AledtDialogAdapter.DialogContactType.ALL), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    callInitiated = true;
                    callContact(numbers[which]);
                    getNavigator().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", numbers[which], true);
                }
            });
            alertDialog.create().show();
        }
    }

    /**
     * Re-fetches the contact by ext ID and keeps the old object when the service returns null. It
     * reloads the numbers after an edit and treats a contact with no numbers as removed. Otherwise
     * it refreshes the name, numbers, photo, presence request and favorite entry. The contact
     * field must be set on entry, since its ext ID is read first.
     */
    private void refreshContact() {
        ZangiContact zcontact = getContactService().getContactByExtId(contact.getExtId());
        if (zcontact != null) {
            contact = zcontact;
        }
        if (contactEdited && contact != null) {
            contact = ContactUtils.loadContactNumbers(ZangiApplication.getContext(), contact);
            contactEdited = false;
        }
        // An empty number list ends the screen through onContactRemoved, just like a missing
        // contact.
        if (contact == null || contact.getNumbers().isEmpty()) {
            onContactRemoved();
        } else {
            nameView.setText(contact.getName());
            updateNumbers(contact);
            hideKeyboard(mainLayout);
            if (contact.getExtId() != null) {
                loadContactPhoto(avatarView, contact);
            }
            // Builds the presence request from the normalized numbers, skipping null and empty
            // results and any number equal to the stored identity value, so the user's own number
            // is not queried.
            List<String> phoneNumbers = new ArrayList<String>();
            for (ZangiNumber number : contact.getNumbers()) {
                String pureNumber = PhoneNumberUtils.toPureNumber(number.getNumber(), getNavigator().getString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", ""));
                if (pureNumber != null && pureNumber.length() > 0 && !pureNumber.equals(preferences.getString("IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b", ""))) {
                    phoneNumbers.add(pureNumber);
                }
            }
            // Passes a fresh copy of the list to requestUsersStatus.
            getMessageService().requestUsersStatus(new ArrayList<String>(phoneNumbers));
            // The favorite entry needs both a non-favorite number and an ext ID, since favorites
            // are stored against the device contact.
            if (contact.isAnyNotFavoriteNumber() && contact.getExtId() != null) {
                favoriteLayout.setVisibility(View.VISIBLE);
                favoriteDivider.setVisibility(View.VISIBLE);
            } else {
                favoriteLayout.setVisibility(View.GONE);
                favoriteDivider.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Opens the contact's high-resolution photo stream (the true argument) and falls back to the
     * generated avatar when there is no stream or it does not decode. A decoded photo is cropped
     * into a circle before display. On an IOException the current avatar stays in place. The
     * finally block closes the stream whether or not decoding worked.
     */
    private void loadContactPhoto(ImageView targetImageView, ZangiContact contact) {
        InputStream contactPhotoStream = null;
        try {
            contactPhotoStream = Contacts.openContactPhotoInputStream(getActivity().getContentResolver(), ContentUris.withAppendedId(Contacts.CONTENT_URI, contact.getExtId()), true);
            if (contactPhotoStream != null) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inTargetDensity = DisplayMetrics.DENSITY_DEFAULT;
                Bitmap bitmapImage = BitmapFactory.decodeStream(contactPhotoStream);
                if (bitmapImage == null) {
                    setDefaultAvatar(contact.getFirstName(), contact.getLastName(), contact.getExtId());
                    return;
                }
                // Draws onto a fresh ARGB_8888 bitmap so the pixels outside the circle can stay
                // fully transparent.
                Bitmap resultBitmap = Bitmap.createBitmap(bitmapImage.getWidth(), bitmapImage.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(resultBitmap);
                Paint paint = new Paint();
                Rect rect = new Rect(0, 0, bitmapImage.getWidth(), bitmapImage.getHeight());
                paint.setAntiAlias(true);
                canvas.drawARGB(0, 0, 0, 0);
                paint.setColor(0xff424242);
                // The circle is centred and its radius is half the width. For a 200x300 photo that
                // is centre (100,150) with radius 100, so the top and bottom bands and the corners
                // end up transparent.
                canvas.drawCircle(bitmapImage.getWidth() / 2, bitmapImage.getHeight() / 2, bitmapImage.getWidth() / 2, paint);
                // SRC_IN keeps the photo only where the circle was painted, which makes the circle
                // a mask.
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                canvas.drawBitmap(bitmapImage, rect, rect, paint);
                targetImageView.setImageBitmap(resultBitmap);
                contactPhotoStream.close();
            } else {
                setDefaultAvatar(contact.getFirstName(), contact.getLastName(), contact.getExtId());
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (contactPhotoStream != null) {
                try {
                    contactPhotoStream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Reloads the numbers when the list is empty. It then fills numbers and the non-favorite list
     * and shows the call buttons when any number reports isZangi. The reloaded object lives only
     * in the local parameter, so the contact field keeps its original instance.
     */
    private void updateNumbers(ZangiContact contact) {
        if (contact.getNumbers() == null || contact.getNumbers().size() == 0) {
            contact = ContactUtils.loadContactNumbers(ZangiApplication.getContext(), contact);
        }
        numbers = new String[contact.getNumbers().size()];
        String[] nums2 = new String[contact.getNumbers().size()];
        int i = 0;
        int i2 = 0;
        boolean isZangiNumber = false;
        for (ZangiNumber number : contact.getNumbers()) {
            if (number.getNumber() != null) {
                numbers[i++] = number.getNumber();

                if (!number.isFavorite()) {
                    nums2[i2++] = number.getNumber();
                }

                // Sticky OR: once one number qualifies, the later ones cannot clear it.
                isZangiNumber = isZangiNumber || number.isZangi();
            }
        }
        if (isZangiNumber) {
            buttonsLayout.setVisibility(View.VISIBLE);
            videoCallMessage.setVisibility(View.VISIBLE);
            // INVISIBLE rather than GONE keeps the space of the include, so the layout does not
            // shift when the two button sets swap.
            buttonsInclude.setVisibility(View.INVISIBLE);
        } else {
            buttonsLayout.setVisibility(View.GONE);
            videoCallMessage.setVisibility(View.GONE);
            buttonsInclude.setVisibility(View.VISIBLE);
        }
        numbersAdapter.update(contact.getNumbers());
        // Trims the non-favorite list to the number of filled slots. With three numbers and one
        // favorite, two slots are filled and favoriteNumbers gets length 2.
        favoriteNumbers = new String[i2];
        System.arraycopy(nums2, 0, favoriteNumbers, 0, i2);
        if (favoriteNumbers.length == 0) {
        }
    }

    /**
     * Status 1 shows online. Status 0 shows a last-seen time, or clears the text when last
     * activity is -1. Status 2 clears the text, and any other status leaves it unchanged.
     */
    private void updateOnlineStatus(InstantMessage msg) {
        if (msg.getStatus() == 1) {
            statusView.setText(R.string.online);
        } else if (msg.getStatus() == 0) {
            if (msg.getLastActivity() != -1) {
                // Treats last activity as seconds elapsed, not as a timestamp. A value of 90
                // becomes 90 000 ms and the calendar is set to 90 seconds before now.
                long time = msg.getLastActivity() * 1000L;
                Calendar calendar = new GregorianCalendar();
                calendar.setTime(new Date(System.currentTimeMillis() - time));
                statusView.setText(DateTimeUtils.formatLastOnline(calendar));
            } else {
                statusView.setText("");
            }
        } else if (msg.getStatus() == 2) {
            statusView.setText("");
        }
    }

    /**
     * Marks every contact number that equals the given string exactly, so duplicates all change
     * and differently formatted copies do not. It then saves the contact, broadcasts favoriteAdd
     * and refreshes the list. It is a no-op when the contact is null.
     */
    private void setFavorite(String number, boolean isFavorite) {
        if (contact != null) {
            for (ZangiNumber zangiNumber : contact.getNumbers()) {
                if (zangiNumber.getNumber().equals(number)) {
                    zangiNumber.setFavorite(isFavorite);
                }
            }
            NotificationEngine.getInstance2().getRegistrationService().updateContact(contact, false);
            Intent favoriteAdd = new Intent("com.zalrebex.wizzy.favoriteAdd");
            ZangiApplication.getContext().sendBroadcast(favoriteAdd);
            numbersAdapter.update(contact.getNumbers());
        }
    }

    /**
     * Masks the screen size bits of the configuration; large and xlarge return true, normal and
     * small return false.
     */
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Shows the generated avatar that loadAvatarBitmap builds from the names and ext ID.
     */
    private void setDefaultAvatar(String firstName, String lastName, long extId) {
        avatarView.setImageBitmap(loadAvatarBitmap(firstName, lastName, extId));
    }

    /**
     * Resets the callback overlay first, so the help dialog never appears over a stuck progress
     * layout.
     */
    @Override
    protected void showHelpDialog(int title, int message) {
        resetCallUi();
        super.showHelpDialog(title, message);
    }

    /**
     * On API 19 and later it sends a SENDTO smsto intent with the number URI-encoded, so a space
     * becomes %20, pinned to the default SMS app when there is one. Older versions use a VIEW
     * intent with the mms-sms type and an address extra. A launch failure, such as having no
     * handler, is logged instead of propagating.
     */
    @Override
    protected void sendInvitationSms(String number) {
        Intent intent = null;
        if (Build.VERSION.SDK_INT >= 19) { // use KitKat specific API to send SMS
            String defaultSmsPackage = Telephony.Sms.getDefaultSmsPackage(getActivity());

            intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(number)));
            intent.putExtra("sms_body", getActivity().getText(R.string.invitation_email_text));

            if (defaultSmsPackage != null) {
                intent.setPackage(defaultSmsPackage);
            }
        } else {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setType("vnd.android-dir/mms-sms");
            intent.putExtra("address", number);
            intent.putExtra("sms_body", getActivity().getText(R.string.invitation_email_text));
        }

        try {
            getActivity().startActivity(intent);
        } catch (Exception e) {
            Logger.error(logTag, e.getMessage(), e);
        }
    }

    /**
     * Rejects a number that fails normalization and refuses while disconnected, showing a toast in
     * each case. Otherwise it sets the CALL_OUT_ACTION preference and starts the call with both
     * the raw and the normalized number. The number is recorded only when startCall returns
     * non-null.
     */
    public void callBackNumber(String number) {
        callInitiated = true;
        String pureNumber = PhoneNumberUtils.toPureNumber(number, initAdapter());
        if (pureNumber != null) {
            if (!getConnectionService().isConnected()) {
                showToastResource(R.string.not_connected_system_error);
            } else {
                preferences.putBoolean("CALL_OUT_ACTION", true);
                if (startCall(number, PhoneNumberUtils.toPureNumber(number, initAdapter()), true) != null) {
                    getNavigator().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", number, true);
                }
            }
        } else {
            showToastResource(R.string.invalid_number);
        }
    }

    /**
     * Shows the progress overlay before makeCallback. A false result restores the UI through
     * resetCallUi; on true the overlay stays up.
     */
    public void callNumberOut(String number) {
        showCallBackProgress(progressLayout, rootView, progressBar);
        if (!makeCallback(number, progressLayout, rootView)) {
            resetCallUi();
        }
    }

    /**
     * Requires the intent to carry an ext ID that resolves to a contact, since the contact is
     * dereferenced right away. Listeners are wired here, but the numbers array is filled later by
     * refreshContact in onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.screen_contact_info, container, false);
        ListView list = (ListView) rootView.findViewById(R.id.contact_numbers_list_info);
        list.setBackgroundColor(Color.TRANSPARENT);
        buttonsInclude = rootView.findViewById(R.id.buttons_include_layout);
        videoCallMessage = rootView.findViewById(R.id.video_call_message_layout);
        // Falls back to -1 when the activity was started without the extra.
        selectedExtId = getActivity().getIntent().getLongExtra("com.zalrebex.wizzy.selectedcontactextid", -1);
        contact = getContactService().getContactByExtId(selectedExtId);
        numbersAdapter = new ContactNumbersAdapter(getActivity(), list, contact, this);
        list.setAdapter(numbersAdapter);
        videoCallLayout = (LinearLayout) rootView.findViewById(R.id.contact_info_video_call_layout);
        videoCallLayout.setOnClickListener(videoCallListener);
        scrollView = (ScrollView) rootView.findViewById(R.id.page_scroll_view);
        backButtonLayout = (RelativeLayout) rootView.findViewById(R.id.contact_info_back_button_layout);
        settingsMenu = (LinearLayout) rootView.findViewById(R.id.dropdown_settings_menu);
        settingsMenuBtn = (ImageButton) rootView.findViewById(R.id.settings_menu_btn);
        contentLayout = (LinearLayout) rootView.findViewById(R.id.linearLayout1);
        nameView = (TextView) rootView.findViewById(R.id.contact_name);
        statusView = (TextView) rootView.findViewById(R.id.status);
        favoriteLayout = (LinearLayout) rootView.findViewById(R.id.add_to_favorite);
        blockButtonText = (TextView) rootView.findViewById(R.id.block_contact_text);
        favoriteDivider = (View) rootView.findViewById(R.id.divider_line_add_to_favorite);
        favoriteLayout.setOnClickListener(favoriteListener);
        blockButtonText.setOnClickListener(blockListener);
        avatarView = (ImageView) rootView.findViewById(R.id.contact_image);
        sharedMediaLayout = (LinearLayout) rootView.findViewById(R.id.shared_media_holder);
        callOutLayout = (LinearLayout) rootView.findViewById(R.id.contact_info_call_out_layout);
        callBackLayout = (LinearLayout) rootView.findViewById(R.id.contact_info_call_back_layout);
        callOutInclude = (LinearLayout) rootView.findViewById(R.id.call_out_include);
        callBackInclude = (LinearLayout) rootView.findViewById(R.id.callback_button_include);
        // Shows the generated avatar as a placeholder; the photo replaces it when refreshContact
        // runs in onResume.
        setDefaultAvatar(contact.getFirstName(), contact.getLastName(), contact.getExtId());
        messageButtonLayout = (LinearLayout) rootView.findViewById(R.id.message_button_layout_id);
        callButtonLayout = (LinearLayout) rootView.findViewById(R.id.call_button_layout_id);
        inviteLayout = (LinearLayout) rootView.findViewById(R.id.invite_long_button);
        editButton = (TextView) rootView.findViewById(R.id.edit_contact_button);
        messageButtonLayout.setOnClickListener(messageListener);
        editButton.setOnClickListener(editContactListener);
        callButtonLayout.setOnClickListener(callListener);
        inviteLayout.setOnClickListener(inviteListener);
        settingsMenuBtn.setOnClickListener(settingsToggleListener);
        mainLayout = (RelativeLayout) rootView.findViewById(R.id.main_contact_info_layout);
        buttonsLayout = (LinearLayout) rootView.findViewById(R.id.layout_buttons);
        progressLayout = (RelativeLayout) rootView.findViewById(R.id.progress_layout);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar1);
        progressBar.setProgress(0);
        progress2 = 0;
        // Sends a synthetic back key-down to the activity, so the back button goes through the
        // same handling as the hardware key.
        backButtonLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                ((BaseFragmentActivity) getActivity()).processKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, 0));
            }
        });
        final Context mContext = getActivity();
        isTablet(mContext);
        // Posted so that it runs after layout, when fullScroll can see the measured content and
        // start at the top.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(View.FOCUS_UP);
            }
        });
        // Stops at the first number that has a block record; the label below shows unblock if any
        // number is blocked.
        for (int i = 0; contact.getNumbers().size() > i; i++) {
            ZangiNumber nums = contact.getNumbers().get(i);
            blockedNumber = getAppInstance().getCoreService().getBlockNumber(PhoneNumberUtils.toPureNumber(nums.getNumber(), preferences.getString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", "")));
            if (blockedNumber != null) {
                break;
            }
        }
        if (blockedNumber == null) {
            blockButtonText.setText(getActivity().getString(R.string.block_contact));
        } else {
            blockButtonText.setText(getActivity().getString(R.string.unblock_contact));
        }
        // The callback views trigger callNumberOut through callOutListener, and the call-out views
        // trigger callBackNumber through callBackListener.
        callBackLayout.setOnClickListener(callOutListener);
        callBackInclude.setOnClickListener(callOutListener);
        callOutInclude.setOnClickListener(callBackListener);
        callOutLayout.setOnClickListener(callBackListener);
        // Normalizes every number and passes the resulting array as the shared-media extra;
        // entries that fail to normalize are passed on as they come back.
        sharedMediaLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] number = new String[numbers.length];
                for (int i = 0; i < numbers.length; i++) {
                    number[i] = PhoneNumberUtils.toPureNumber(numbers[i], initAdapter());
                }
                final Intent sharedMedia = new Intent(getActivity(), SharedMediaFragmentActivity.class);
                sharedMedia.putExtra(AppConstants.SHARED_MEDIA_NUMBERS, number);
                startActivity(sharedMedia);
            }
        });
        return rootView;
    }

    /**
     * Stores tab position 2 in the shared arguments and unregisters all three receivers. It relies
     * on onResume having registered them, since unregisterReceiver throws IllegalArgumentException
     * for a receiver that is not registered.
     */
    @Override
    public void onPause() {
        super.onPause();
        MainZangiActivity.getArguments().putInt(AppConstants.TAB_POSITION, 2);
        getActivity().unregisterReceiver(callReceiver);
        getActivity().unregisterReceiver(messageReceiver);
        getActivity().unregisterReceiver(contactListReceiver);
        contactListReceiver = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Handles the makeCall broadcast by clearing the selection mode and calling the number in
        // its extra, as callListener does for a single number.
        callReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                setSelectionMode(false);
                callContact(intent.getStringExtra("number"));
                getNavigator().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", intent.getStringExtra("number"), true);
            }
        };
        // Updates presence only for messages whose alias belongs to this contact, and only while
        // the label reads block, so a blocked contact shows no status.
        messageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                InstantMessage msg = (InstantMessage) intent.getSerializableExtra("com.zalrebex.wizzy.INST_MESSAGE_OBJECT");
                if (msg != null) {
                    if (containsNumber(contact, msg.getAlias())) {
                        if (blockButtonText.getText().equals(getActivity().getString(R.string.block_contact))) {
                            updateOnlineStatus(msg);
                            Logger.d(logTag, "!!!!!isOnline=" + msg.getStatus());
                        }
                    }
                }
            }
        };
        registerAppReceiver(messageReceiver, new IntentFilter("com.zalrebex.wizzy.INST_MESSAGES_RECEIVED"));
        registerAppReceiver(callReceiver, new IntentFilter("makeCall"));
        if (contactListReceiver == null && getActivity() != null) {
            // Ends the screen when the contact or its ext ID is gone. Otherwise it rebinds the
            // adapter, hides the call buttons when contact.isZangi() is false, and then refreshes
            // everything through refreshContact.
            contactListReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, android.content.Intent intent) {
                    if (contact == null || contact.getExtId() == null) {
                        BaseCallFragment.onContactRemoved();
                    } else {
                        numbersAdapter.setZangiContact(contact);
                        numbersAdapter.notifyDataSetChanged();
                        if (!contact.isZangi()) {
                            buttonsLayout.setVisibility(View.GONE);
                            videoCallMessage.setVisibility(View.GONE);
                            buttonsInclude.setVisibility(View.VISIBLE);
                        }
                        refreshContact();
                    }
                }
            };
            registerAppReceiver(contactListReceiver, new IntentFilter("com.zalrebex.wizzy.updateContactListUI"));
        }
        // Must run before the loop below, which reads the numbers array this call rebuilds.
        refreshContact();
        // The shared media entry is shown only if any of the contact's numbers has stored media
        List<ZangiMessage> mList = new ArrayList<ZangiMessage>();
        for (int i = 0; i < numbers.length; i++) {
            // Builds each chat alias from the normalized number plus the fixed chat-domain suffix;
            // only the total number of media messages found matters.
            String alias = PhoneNumberUtils.toPureNumber(numbers[i], initAdapter()) + "@msg.chat.example";
            if (NotificationEngine.getInstance2().getRegistrationService().getMediaMessages(alias) != null) {
                mList.addAll(NotificationEngine.getInstance2().getRegistrationService().getMediaMessages(alias));
            }
        }
        if (mList.size() > 0) {
            sharedMediaLayout.setVisibility(View.VISIBLE);
        } else {
            sharedMediaLayout.setVisibility(View.GONE);
        }
    }

    /**
     * On API 33 and later the receiver is registered as not exported. Earlier versions require the
     * app's broadcast permission from senders, so only holders of that permission can reach these
     * receivers.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= 33) {
            getActivity().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(receiver, filter, AppConstants.APP_BROADCAST_PERMISSION, null);
        }
    }

    /**
     * Hides the progress overlay and re-enables the static tab widget and the main layout,
     * restoring interaction after a callback attempt or before a help dialog.
     */
    protected void resetCallUi() {
        progressLayout.setVisibility(View.GONE);
        HomeTabsFragment.tabWidget.setEnabled(true);
        setViewEnabled(mainLayout, true);
    }
}
