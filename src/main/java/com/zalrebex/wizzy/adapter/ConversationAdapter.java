/*
 * Binds a list of chat messages to a ListView and picks one of twelve row layouts for each message
 * from its strict type: incoming or outgoing text, image, video, location, voice and sticker.
 * getView reuses or inflates a row and its holder, then runs a fill step for content and an update
 * step for listeners, bubble shape, date headers and status icons. Callers change the shared items
 * list through setItems, addItems, addItem, updateItem and deleteMessage. Transfer and playback
 * changes arrive through methods that find the visible row for a message id and patch its holder
 * in place. Background tasks precompute emoji text and text widths, geocode locations and fetch
 * link previews.
 */
package com.zalrebex.wizzy.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Address;
import android.location.Geocoder;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrebex.wizzy.NotificationEngine;
import com.zalrebex.wizzy.R;
import com.zalrebex.wizzy.StickerMarketActivity;
import com.zalrebex.wizzy.ZangiMainApplication;
import com.zalrebex.wizzy.conversation.ConversationFragment;
import com.zalrebex.wizzy.extended.ArcProgress;
import com.zalrebex.wizzy.model.EmojiImageGetter;
import com.zalrebex.wizzy.screens.imageloader.AssetStickerLoader;
import com.zalrebex.wizzy.screens.imageloader.ContactImageWorker;
import com.zalrebex.wizzy.screens.imageloader.ImageWorker;
import com.zalrebex.wizzy.screens.imageloader.MessageFileImageWorker;
import com.zalrebex.wizzy.screens.imageloader.MessageStickerLoader;
import com.zalrebex.wizzy.screens.imageloader.StickerImageLoader;
import com.zalrebex.wizzy.screens.sms.ForwardMessageFragment;
import com.zalrebex.wizzy.screens.sms.ScreenMap;
import com.zalrebex.wizzy.screens.sms.ZangiGalleryActivity;
import com.zalrebex.wizzy.text.BitmapUtils;
import com.zalrebex.wizzy.text.DateTimeUtils;
import com.zalrebex.wizzy.text.LinkMovementFactory;
import com.zalrebex.wizzy.text.SmileyParser;
import com.zalrebex.wizzy.voice.ActivityNavigator;
import com.zalrebex.wizzy.voice.VoiceMessageController;
import com.zalrebex.wizzy.navigation.VoiceMessageManager.RecordState;
import com.zalrebex.zangi.EngineManager;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.services.StickerService;
import com.zalrebex.zangi.core.connection.keepalive.DefaultGroupService;
import com.zalrebex.zangi.core.connection.keepalive.MessagingService.DownloadState;
import com.zalrebex.zangi.core.connection.keepalive.MessagingService.UploadState;
import com.zalrebex.zangi.core.connection.keepalive.StoragePaths;
import com.zalrebex.zangi.core.model.sms.ChatSession;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sms.ZangiMessageFile;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.NamedTimer;
import com.zalrebex.zangi.core.utils.StringUtils;
import com.zalrebex.zangi.core.wrapper.VideoConvert;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimerTask;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

/**
 * Positions handed in by ListView are indexes into items. The row-patching methods assume that the
 * ListView child index equals the adapter position minus getFirstVisiblePosition. setItems,
 * addItems and addItem each end in notifyDataSetChanged, so ListView rebinds the rows after them.
 */
public class ConversationAdapter extends BaseAdapter {
    /**
     * getViewTypeCount reports TYPE_MAX_COUNT + 1 = 19 recycle pools, which is more than the
     * twelve strict types (0 to 11) that getView can build. ListView requires each value from
     * getItemViewType to stay below this count; otherwise it may hand a row of one holder class to
     * another type.
     */
    private static final int TYPE_MAX_COUNT = 18;

    private static final String TAG = ConversationAdapter.class.getSimpleName();
    /**
     * Matches a run of 9 to 20 digits, with or without a leading plus. Example: "+37412345678"
     * matches in full, while the 8-digit "12345678" is too short and stays plain text.
     */
    private static final String ZANGI_PHONE_NUMBER_FULL_REGEXP = "((\\+[0-9]{9,20}))|(([0-9]{9,20}))";
    /**
     * Sent as the User-Agent header on every Jsoup page fetch made by LinkInfoTask for a link
     * preview.
     */
    String UserAgent = "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/47.0.2526.106 Safari/537.36";
    public static int oneTimeOnly = 0;
    private String displayName;
    /**
     * Holds rows in display order, and ListView positions are indexes into this list. sortedAdd
     * keeps new arrivals in ascending time. Bulk changes and row scans lock on this list.
     */
    private List<ZangiMessage> items = new ArrayList<ZangiMessage>();
    /**
     * Holds incoming messages that arrived while their position was outside the visible range.
     * sortedAdd keeps them time-ordered. The list is emptied whenever the info view is dismissed.
     */
    private List<ZangiMessage> unreaditems = new ArrayList<ZangiMessage>();
    /**
     * The unread message that the info view scrolls to. addItem sets it to the newest entry of
     * unreaditems when the arrival landed below the viewport, and to the oldest otherwise.
     */
    ZangiMessage unreedmessage = null;
    private LayoutInflater mInflater;
    private Context mContext;
    /**
     * Maps a message id to emoji-rendered text. The background tasks CalculateEmojiAndWidth(s)
     * fill it, so the fill methods can skip SmileyParser and Html.fromHtml on later binds.
     */
    private Map<String, Spanned> smiliesMap;
    /**
     * Maps a message id to the text width in pixels, measured at 16dp. Entries exist only for
     * texts longer than 15 characters. The fill methods compare the value with maxBubbleWidth to
     * pick the bubble orientation.
     */
    private Map<String, Float> dynamicWidthMap;
    private int mPosition;
    private ImageWorker imageLoader;
    private ImageWorker avatarLoader;
    private ConversationFragment listFragment;
    private int prevMessageState = -1;
    /**
     * Floating new-message indicator passed in by the fragment. addItem shows it. A tap, getView
     * drawing the target row, or setItems switching to another chat hides it.
     */
    private LinearLayout mInfoMessageViewGroup;
    private AssetStickerLoader stickerLoader;
    private StickerImageLoader stickerDefaultAmazonLoader;
    private MessageStickerLoader stickerMarketLoader;
    private StickerService mStickerService;
    private ContactImageWorker avatarInitialLoader = null;
    private NamedTimer compressTimer;
    private FragmentActivity mActivity;
    private int screenHeight;
    /**
     * Screen size pair from BitmapUtils.getScreenSize. Only the smaller of its first two elements
     * is used, to size maxBubbleWidth.
     */
    private int[] intActivitySizes;
    public ActivityNavigator mScreenService;
    private Resources res;

    private MessageFileImageWorker thumbnailLoader;
    private ImageView mInfoMessageViewIcon;
    /**
     * Shared voice player taken from the engine singleton. Voice rows read its state, playing key
     * and play time to draw their buttons and durations, and their play buttons start playback
     * through it.
     */
    private VoiceMessageController mMediaRecordAndPlayService = ((NotificationEngine) NotificationEngine.getInstance2()).getSoundHelper();
    private MediaPlayer myPlayer;
    /**
     * Set through setZangiChat. The incoming fill and update methods read its contact id and
     * number for avatars, so it has to be set before the first incoming row is bound.
     */
    private ChatSession zangiChat;
    private NamedTimer zangiTimer;
    private UpdateItemTimerTask suggestionTimerTask;
    private double startTime = 0;
    private double finalTime = 0;

    private Handler myHandler = new Handler();
    private int forwardTime = 5000;
    private int backwardTime = 5000;
    /**
     * 65 percent of the shorter screen side, computed once in the constructor. It caps the width
     * of message text, and it is the threshold that switches long texts to a vertical layout.
     */
    private int maxBubbleWidth = 0;
    /**
     * Both background emoji/width tasks hold this lock, so their check-then-put steps on the two
     * caches do not interleave. The UI thread reads the caches only through the synchronized map
     * wrappers.
     */
    private Object smilesDynWidthSync = new Object();
    /**
     * Read once in the constructor from the registration settings. It selects the "_left" row
     * layouts and the mirrored bubble drawables, so a change only takes effect in a new adapter.
     */
    private boolean isLeftHanded;
    /**
     * Size of the most recent page passed to addItems.
     */
    int itemsSize = 0;

    /**
     * Tap handler for the new-message indicator: it scrolls the list to unreedmessage and
     * dismisses the indicator once that message is found.
     */
    View.OnClickListener infoClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // First guess by equals. The id scan below can overwrite it, which still finds the row
            // after updateItem swapped in a new instance with the same id.
            int x = items.indexOf(unreedmessage);
            synchronized (items) {
                // The scan runs from the end toward 0 and reassigns x on every id match. With
                // duplicate ids, x ends at the lowest matching index.
                for (int i = items.size() - 1; i >= 0; i--) {
                    if (unreedmessage != null && items.get(i).getMsgId().equals(unreedmessage.getMsgId())) {
                        x = i;
                    }
                }
                listFragment.getListView().smoothScrollToPosition(x);
            }
            // The indicator is hidden and the backlog cleared only when the target was located;
            // otherwise the indicator stays for a later tap.
            if (x != -1) {
                v.setVisibility(View.GONE);
                unreaditems.clear();
            }
        }
    };

    /**
     * Compiled once. Every Linkify call that turns phone numbers into tel: links reuses it.
     */
    Pattern patern = Pattern.compile(ZANGI_PHONE_NUMBER_FULL_REGEXP);

    /**
     * Cached views of an incoming sticker row. progressBar goes to the sticker loaders that report
     * download progress while the image arrives.
     */
    public class StickerIncomingHolder extends MessageViewHolder {

        public ImageView stickerImageView;
        public ProgressBar progressBar;
        public ImageView avatarView;
        public TextView dateView;

    }

    /**
     * Cached views of an outgoing sticker row. The date view also carries the delivery-status
     * icon.
     */
    public class StickerOutgoingHolder extends MessageViewHolder {

        public ImageView stickerImageView;
        public TextView dateView;
    }

    /**
     * Cached views of an incoming text row. linkThumb and linkDescription show the link preview
     * that loadLinkInfo builds.
     */
    public class TextIncomingHolder extends MessageViewHolder {
        public ImageView avatarView;
        public LinearLayout messageLayout;
        public RelativeLayout bubbleLayout;
        public TextView messageView;
        public TextView dateView;
        public ImageView linkThumb;
        public TextView linkDescription;
        boolean linkPreviewShown = false;
    }

    /**
     * Cached views of an incoming voice row. seekBar is passed to the voice player so that it can
     * track playback progress.
     */
    public class VoiceIncomingHolder extends MessageViewHolder {
        public ImageView avatarView;
        public LinearLayout messageLayout;
        public RelativeLayout bubbleLayout;
        public TextView durationView;
        public TextView dateView;
        public ImageView playButton;
        public SeekBar seekBar;
    }

    /**
     * Cached views of an outgoing text row. The date view doubles as the holder of the status
     * icon.
     */
    public class TextOutgoingHolder extends MessageViewHolder {
        public LinearLayout dataLayout;
        public LinearLayout messageLayout;
        public RelativeLayout bubbleLayout;
        public TextView messageView;
        public ImageView linkThumb;
        public TextView linkDescription;
        public TextView dateView;
        boolean linkPreviewShown = false;
    }

    /**
     * Cached views of an outgoing voice row. durationView shows either the stored length or the
     * live play time.
     */
    public class VoiceOutgoingHolder extends MessageViewHolder {
        public LinearLayout dataLayout;
        public LinearLayout messageLayout;
        public RelativeLayout bubbleLayout;
        public ImageView playButton;
        public TextView dateView;
        public TextView durationView;
        public SeekBar seekBar;
    }

    /**
     * Cached views of an incoming image row. downloadProgress is driven by
     * updateIncomingImageDownloadProgress.
     */
    public class ImageIncomingHolder extends MessageViewHolder {
        public ImageView imageView;
        public ImageView avatarView;
        public RelativeLayout bubbleLayout;
        public TextView descriptionView;
        public TextView dateView;
        public ArcProgress downloadProgress;


    }

    /**
     * Cached views of an outgoing image row. Its bubble is a LinearLayout, unlike the
     * RelativeLayout bubbles of the incoming rows.
     */
    public class ImageOutgoingHolder extends MessageViewHolder {
        public ImageView imageView;
        public TextView descriptionView;
        public LinearLayout bubbleLayout;
        public TextView dateView;

    }

    /**
     * Cached views of an incoming video row. sizeView shows mm:ss when a duration is known, and
     * the size in megabytes otherwise.
     */
    public class VideoIncomingHolder extends MessageViewHolder {
        public ImageView imageView;
        public TextView descriptionView;
        public ImageView avatarView;
        public RelativeLayout bubbleLayout;
        public TextView dateView;
        public ImageView playButton;
        public ImageView cancelButton;
        public ArcProgress downloadProgress;
        public TextView sizeView;


    }

    /**
     * Cached views of an outgoing video row. uploadProgress shows both compression and upload
     * progress. cancelButton stops the conversion, and sendCancelButton aborts the transfer.
     */
    public class VideoOutgoingHolder extends MessageViewHolder {
        public ArcProgress uploadProgress;
        public TextView descriptionView;
        public ImageView imageView;
        public LinearLayout bubbleLayout;
        public ImageView playButton;
        public ImageView cancelButton;
        public ImageView sendCancelButton;
        public TextView dateView;


    }

    /**
     * Cached views of an outgoing location row. mapImageView shows the stored map snapshot.
     */
    public class LocationOutgoingHolder extends MessageViewHolder {
        public RelativeLayout mapLayout;
        public ImageView mapImageView;
        public TextView descriptionView;
        public RelativeLayout bubbleLayout;
        public TextView dateView;


    }

    /**
     * Cached views of an incoming location row. descriptionView receives the geocoded address.
     */
    public class LocationIncomingHolder extends MessageViewHolder {
        public ImageView mapImageView;
        public TextView descriptionView;
        public ImageView avatarView;
        public RelativeLayout bubbleLayout;
        public TextView dateView;

    }

    /**
     * Base holder with the date header views common to all rows. Only the image, video and
     * incoming sticker builders set the reload buttons, so code that touches them must be handed
     * one of those holders.
     */
    public class MessageViewHolder {
        public TextView groupText;
        public RelativeLayout groupLayout;
        public ImageView outgoingReloadButton;
        public ImageView incomingReloadButton;


    }

    /**
     * Builds the adapter around its fragment and info view and creates the image loaders. The info
     * view group must contain an info_new_message_icon child, and its click listener is replaced
     * with infoClickListener.
     */
    public ConversationAdapter(Context context, FragmentActivity activity, ConversationFragment fragment, LinearLayout infoMessageViewGroup) {
        mInflater = LayoutInflater.from(context);
        isLeftHanded = NotificationEngine.getInstance2().getRegistrationService().getBooleanSetting(AppConstants.IS_LEFT_HANDED, false);
        mContext = context;
        mActivity = activity;
        screenHeight = NotificationEngine.getInstance2().getAudioEngine().getInt("SCREEN_REAL_WIDHTcom.beint.zangi.core.c.b", 900);
        mScreenService = ((NotificationEngine) NotificationEngine.getInstance2()).getCallStateHelper();
        intActivitySizes = BitmapUtils.getScreenSize(mActivity);
        // The product is taken before the division so that integer math keeps precision. Example:
        // on a 1080 x 1920 screen, 1080 * 65 / 100 = 702 pixels.
        maxBubbleWidth = ((Math.min(intActivitySizes[0], intActivitySizes[1]) * 65) / 100);
        mStickerService = NotificationEngine.getInstance2().getNotificationService();
        res = mContext.getResources();
        listFragment = fragment;
        mInfoMessageViewGroup = infoMessageViewGroup;
        mInfoMessageViewIcon = (ImageView) infoMessageViewGroup.findViewById(R.id.info_new_message_icon);
        mInfoMessageViewGroup.setOnClickListener(infoClickListener);
        // Decodes the local file path given as the key at full size. It serves map snapshots and
        // cached link thumbnails, so every key passed to it must be a path String. setImageLoader
        // can replace it.
        imageLoader = new ImageWorker(mActivity, true) {
            @Override
            protected Bitmap processBitmap(Object data) {
                String path = (String) data;
                Bitmap bp = BitmapFactory.decodeFile(path);
                return bp;
            }
        };
        thumbnailLoader = new MessageFileImageWorker(context);
        avatarInitialLoader = new ContactImageWorker(context, R.drawable.chat_default_avatar);
        // The synchronized wrappers make each single get or put atomic across the UI and
        // background threads. A containsKey followed by a get is still two separate calls.
        smiliesMap = Collections.synchronizedMap(new HashMap<String, Spanned>());
        dynamicWidthMap = Collections.synchronizedMap(new HashMap<String, Float>());
        stickerLoader = new AssetStickerLoader(mContext);
        stickerDefaultAmazonLoader = new StickerImageLoader(mContext);
        stickerMarketLoader = new MessageStickerLoader(mContext);
    }


    /**
     * Returns the message's strict type unchanged. getView adds 100 to it and supports 0 to 11.
     */
    @Override
    public int getItemViewType(int position) {
        return items.get(position).getMsgStrictType(true);
    }

    @Override
    public int getViewTypeCount() {
        // 18 + 1 = 19 pools.
        return TYPE_MAX_COUNT + 1;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ZangiMessage getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the position as the id, so ids shift when older pages are prepended or messages are
        // deleted.
        return position;
    }

    /**
     * Picks the row builder for the message's strict type and returns the bound row. Example:
     * strict type 5 becomes tag 105 and is routed to getViewVideoOutgoing, which reuses
     * convertView when ListView supplied one of the same type.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        int type = getItemViewType(position);
        // The builders here use the values 100 to 111. updateItem and the progress methods compare
        // getMsgStrictType(false) with the same constants directly, so a builder case and its
        // update case share one number.
        int CombinedTag = type + 100;
        ZangiMessage msg = items.get(position);
        // When ListView draws the row of the unread target while the indicator is showing, the
        // user has reached it, and the indicator and backlog are dropped. The isLoading check
        // keeps a page load, which rebinds many rows, from dismissing it.
        if (unreedmessage != null && msg.getMsgId().equals(unreedmessage.getMsgId()) && mInfoMessageViewGroup.getVisibility() == View.VISIBLE && !listFragment.isLoading()) {
            mInfoMessageViewGroup.setVisibility(View.GONE);
            unreaditems.clear();
        }
        switch (CombinedTag) {
            case 100:
                view = getViewTextIncoming(position, convertView, msg);
                break;
            case 101:
                view = getViewTextOutgoing(position, convertView, msg);
                break;
            case 102:
                view = getViewImageIncoming(position, convertView, msg);
                break;
            case 103:
                view = getViewImageOutgoing(position, convertView, msg);
                break;
            case 104:
                view = getViewVideoIncoming(position, convertView, msg);
                break;
            case 105:
                view = getViewVideoOutgoing(position, convertView, msg);
                break;
            case 106:
                view = getViewLocationIncoming(position, convertView, msg);
                break;
            case 107:
                view = getViewLocationOutgoing(position, convertView, msg);
                break;
            case 108:
                view = getViewVoiceIncoming(position, convertView, msg);
                break;
            case 109:
                view = getViewVoiceOutgoing(position, convertView, msg);
                break;
            case 110:
                view = getViewStickerIncoming(position, convertView, msg);
                break;
            case 111:
                view = getViewStickerOutgoing(position, convertView, msg);
                break;
            default:
                // Any strict type outside 100 to 111 throws. A new message type therefore needs a
                // holder, a builder and a case here before any such message is shown.
                throw new NullPointerException("No Strict message type: " + CombinedTag + " builder in switch");
        }
        return view;
    }

    /**
     * Inflates the right-handed or left-handed incoming text row with no parent and caches its
     * views. The caller sets the tag.
     */
    private View buildTextIncomingView(ZangiMessage msg, TextIncomingHolder holder, int pos) {
        View v;
        if (isLeftHanded) {
            v = mInflater.inflate(R.layout.message_row_incoming_left, null);
        } else {
            v = mInflater.inflate(R.layout.message_row_incoming, null);
        }
        holder.groupText = (TextView) v.findViewById(R.id.group_text);
        holder.groupLayout = (RelativeLayout) v.findViewById(R.id.group_layout);
        holder.messageLayout = (LinearLayout) v.findViewById(R.id.incoming_message_layout);
        holder.avatarView = (ImageView) v.findViewById(R.id.contact_avatar);
        holder.messageView = (TextView) v.findViewById(R.id.incoming_message);
        // The initial text width cap. fillTextIncomingView narrows it to 200dp when a link preview
        // is shown and resets it when there is none.
        holder.messageView.setMaxWidth(maxBubbleWidth);
        holder.dateView = (TextView) v.findViewById(R.id.message_incoming_date);
        holder.avatarView = (ImageView) v.findViewById(R.id.contact_avatar);
        holder.linkThumb = (ImageView) v.findViewById(R.id.link_thumb);
        holder.linkDescription = (TextView) v.findViewById(R.id.link_description);
        holder.bubbleLayout = (RelativeLayout) v.findViewById(R.id.layout_cloud_incoming);
        // Forced visible because the layouts may start these views hidden, and text rows always
        // show their bubble.
        holder.bubbleLayout.setVisibility(View.VISIBLE);
        holder.messageView.setVisibility(View.VISIBLE);
        return v;
    }

    /**
     * Inflates an incoming sticker row. Unlike the text builders, it stores the holder as the tag
     * itself.
     */
    private View buildStickerIncomingView(ZangiMessage msg, StickerIncomingHolder holder, int pos) {
        View v;
        if (isLeftHanded) {
            v = mInflater.inflate(R.layout.message_row_sticker_incoming_left, null);
        } else {
            v = mInflater.inflate(R.layout.message_row_sticker_incoming, null);
        }
        holder.groupText = (TextView) v.findViewById(R.id.group_text);
        holder.groupLayout = (RelativeLayout) v.findViewById(R.id.group_layout);
        holder.dateView = (TextView) v.findViewById(R.id.message_incoming_date);
        holder.stickerImageView = (ImageView) v.findViewById(R.id.file_incoming_sticker);
        holder.progressBar = (ProgressBar) v.findViewById(R.id.download_progress);
        holder.avatarView = (ImageView) v.findViewById(R.id.contact_avatar);
        holder.incomingReloadButton = (ImageView) v.findViewById(R.id.reload_button_incoming);
        v.setTag(holder);
        return v;
    }

    /**
     * Inflates an outgoing sticker row. It has no reload button, so menus for it must not reach
     * uploadMessage.
     */
    private View buildStickerOutgoingView(ZangiMessage msg, StickerOutgoingHolder holder, int pos) {
        View v;
        if (isLeftHanded) {
            v = mInflater.inflate(R.layout.message_row_sticker_outgoing_left, null);
        } else {
            v = mInflater.inflate(R.layout.message_row_sticker_outgoing, null);
        }
        holder.stickerImageView = (ImageView) v.findViewById(R.id.file_outgoing_sticker);
        holder.dateView = (TextView) v.findViewById(R.id.message_outgoing_date);
        holder.groupText = (TextView) v.findViewById(R.id.group_text);
        holder.groupLayout = (RelativeLayout) v.findViewById(R.id.group_layout);
        // The date is shown from the start because the status icon is drawn on it.
        holder.dateView.setVisibility(View.VISIBLE);
        v.setTag(holder);
        return v;
    }

    /**
     * Inflates an outgoing text row. dataLayout is looked up for completeness, and the fill and
     * update steps work on messageLayout and dateView.
     */
    private View buildTextOutgoingView(ZangiMessage msg, TextOutgoingHolder holder, int pos) {
        View v;
        if (isLeftHanded) {
            v = mInflater.inflate(R.layout.message_row_outgoing_left, null);
        } else {
            v = mInflater.inflate(R.layout.message_row_outgoing, null);
        }
        holder.groupText = (TextView) v.findViewById(R.id.group_text);
        holder.groupLayout = (RelativeLayout) v.findViewById(R.id.group_layout);
        holder.dataLayout = (LinearLayout) v.findViewById(R.id.data_linear_layout);
        holder.messageLayout = (LinearLayout) v.findViewById(R.id.outgoing_message_layout);
        holder.messageView = (TextView) v.findViewById(R.id.outgoing_message);
        holder.linkThumb = (ImageView) v.findViewById(R.id.link_thumb);
        holder.linkDescription = (TextView) v.findViewById(R.id.link_description);
        holder.messageView.setMaxWidth(maxBubbleWidth);
        holder.bubbleLayout = (RelativeLayout) v.findViewById(R.id.layout_cloud_outgoing);
        holder.dateView = (TextView) v.findViewById(R.id.message_outgoing_date);
        holder.bubbleLayout.setVisibility(View.VISIBLE);
        holder.messageView.setVisibility(View.VISIBLE);
        return v;
    }

    /**
     * Inflates an incoming voice row. durationView gets the same width cap as message text.
     */
    private View buildVoiceIncomingView(ZangiMessage msg, VoiceIncomingHolder holder, int pos) {
        View v;
        if (isLeftHanded) {
            v = mInflater.inflate(R.layout.message_row_voice_incoming_left, null);
        } else {
            v = mInflater.inflate(R.layout.message_row_voice_incoming, null);
        }
        holder.groupText = (TextView) v.findViewById(R.id.group_text);
        holder.groupLayout = (RelativeLayout) v.findViewById(R.id.group_layout);
        holder.messageLayout = (LinearLayout) v.findViewById(R.id.incoming_message_layout);
        holder.avatarView = (ImageView) v.findViewById(R.id.contact_avatar);
        holder.playButton = (ImageView) v.findViewById(R.id.voice_play_button);
        holder.durationView = (TextView) v.findViewById(R.id.incoming_voice_duration);
        holder.seekBar = (SeekBar) v.findViewById(R.id.player_seek_bar);
        holder.durationView.setMaxWidth(maxBubbleWidth);
        holder.dateView = (TextView) v.findViewById(R.id.message_incoming_date);
        holder.avatarView = (ImageView) v.findViewById(R.id.contact_avatar);
        holder.bubbleLayout = (RelativeLayout) v.findViewById(R.id.layout_cloud_incoming);
        holder.bubbleLayout.setVisibility(View.VISIBLE);
        holder.durationView.setVisibility(View.VISIBLE);
        return v;
    }

    /**
     * Inflates an outgoing voice row. Note that durationView sits at the id outgoing_voice_message
     * in this layout.
     */
    private View buildVoiceOutgoingView(ZangiMessage msg, VoiceOutgoingHolder holder, int pos) {
        View v;
        if (isLeftHanded) {
            v = mInflater.inflate(R.layout.message_row_voice_outgoing_left, null);
        } else {
            v = mInflater.inflate(R.layout.message_row_voice_outgoing, null);
        }
        holder.groupText = (TextView) v.findViewById(R.id.group_text);
        holder.groupLayout = (RelativeLayout) v.findViewById(R.id.group_layout);
        holder.dataLayout = (LinearLayout) v.findViewById(R.id.data_linear_layout);
        holder.messageLayout = (LinearLayout) v.findViewById(R.id.outgoing_message_layout);
        holder.durationView = (TextView) v.findViewById(R.id.outgoing_voice_message);
        holder.playButton = (ImageView) v.findViewById(R.id.outgoing_voice_play_button);
        holder.seekBar = (SeekBar) v.findViewById(R.id.player_seek_bar);
        holder.bubbleLayout = (RelativeLayout) v.findViewById(R.id.layout_cloud_outgoing);
        holder.dateView = (TextView) v.findViewById(R.id.message_outgoing_date);
        holder.bubbleLayout.setVisibility(View.VISIBLE);
        holder.durationView.setVisibility(View.VISIBLE);
        return v;
    }

    /**
     * Inflates an incoming image row with the progress arc at 0. FIT_XY stretches the thumbnail to
     * the view bounds whatever its aspect ratio.
     */
    private View buildImageIncomingView(ZangiMessage msg, ImageIncomingHolder holder, int pos) {
        View v;
        if (isLeftHanded) {
            v = mInflater.inflate(R.layout.message_row_image_incoming_left, null);
        } else {
            v = mInflater.inflate(R.layout.message_row_image_incoming, null);
        }
        holder.avatarView = (ImageView) v.findViewById(R.id.contact_avatar);
        holder.incomingReloadButton = (ImageView) v.findViewById(R.id.reload_button_incoming);
        holder.imageView = (ImageView) v.findViewById(R.id.file_incoming_image);
        holder.descriptionView = (TextView) v.findViewById(R.id.description_text);
        holder.downloadProgress = (ArcProgress) v.findViewById(R.id.image_download_progress);
        // Starts the arc empty so that a freshly built row never shows a stale value before the
        // first progress callback.
        holder.downloadProgress.setProgress(0);
        holder.bubbleLayout = (RelativeLayout) v.findViewById(R.id.layout_cloud_incoming);
        holder.bubbleLayout.setVisibility(View.VISIBLE);
        holder.dateView = (TextView) v.findViewById(R.id.message_incoming_date);
        holder.avatarView = (ImageView) v.findViewById(R.id.contact_avatar);
        holder.groupText = (TextView) v.findViewById(R.id.group_text);
        holder.groupLayout = (RelativeLayout) v.findViewById(R.id.group_layout);
        holder.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        v.setTag(holder);
        return v;
    }

    /**
     * Inflates an outgoing image row, including the reload button that uploadMessage hides.
     */
    private View buildImageOutgoingView(ZangiMessage msg, ImageOutgoingHolder holder, int pos) {
        View v;
        if (isLeftHanded) {
            v = mInflater.inflate(R.layout.message_row_image_outgoing_left, null);
        } else {
            v = mInflater.inflate(R.layout.message_row_image_outgoing, null);
        }
        holder.bubbleLayout = (LinearLayout) v.findViewById(R.id.layout_cloud_outgoing_file);
        holder.bubbleLayout.setVisibility(View.VISIBLE);
        holder.groupText = (TextView) v.findViewById(R.id.group_text);
        holder.groupLayout = (RelativeLayout) v.findViewById(R.id.group_layout);
        holder.dateView = (TextView) v.findViewById(R.id.message_outgoing_date);
        holder.descriptionView = (TextView) v.findViewById(R.id.outgoing_file_description);
        holder.outgoingReloadButton = (ImageView) v.findViewById(R.id.reload_button_outgoing);
        holder.imageView = (ImageView) v.findViewById(R.id.file_outgoing_image);
        holder.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        v.setTag(holder);
        return v;
    }

    /**
     * Inflates an incoming video row with its play, cancel, reload and size views. The download
     * arc starts at 0.
     */
    private View buildVideoIncomingView(ZangiMessage msg, VideoIncomingHolder holder, int pos) {
        View v;
        if (isLeftHanded) {
            v = mInflater.inflate(R.layout.message_row_video_incoming_left, null);
        } else {
            v = mInflater.inflate(R.layout.message_row_video_incoming, null);
        }
        holder.bubbleLayout = (RelativeLayout) v.findViewById(R.id.layout_cloud_incoming);
        holder.bubbleLayout.setVisibility(View.VISIBLE);
        holder.dateView = (TextView) v.findViewById(R.id.message_incoming_date);
        holder.avatarView = (ImageView) v.findViewById(R.id.contact_avatar);
        holder.groupText = (TextView) v.findViewById(R.id.group_text);
        holder.groupLayout = (RelativeLayout) v.findViewById(R.id.group_layout);
        holder.avatarView = (ImageView) v.findViewById(R.id.contact_avatar);
        holder.playButton = (ImageView) v.findViewById(R.id.play_button_in_conversation_incomig);
        holder.cancelButton = (ImageView) v.findViewById(R.id.download_video_cancel_button);
        holder.downloadProgress = (ArcProgress) v.findViewById(R.id.video_download_progress);
        holder.downloadProgress.setProgress(0);
        holder.incomingReloadButton = (ImageView) v.findViewById(R.id.reload_button_incoming);
        holder.imageView = (ImageView) v.findViewById(R.id.file_incoming_image);
        holder.descriptionView = (TextView) v.findViewById(R.id.description_text);
        holder.sizeView = (TextView) v.findViewById(R.id.downloadind_video_size);
        holder.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        v.setTag(holder);
        return v;
    }

    /**
     * Inflates an outgoing video row. The arc at arc_progress serves both the compression and the
     * upload phase.
     */
    private View buildVideoOutgoingView(ZangiMessage msg, VideoOutgoingHolder holder, int pos) {
        View v;
        if (isLeftHanded) {
            v = mInflater.inflate(R.layout.message_row_video_outgoing_left, null);
        } else {
            v = mInflater.inflate(R.layout.message_row_video_outgoing, null);
        }
        holder.bubbleLayout = (LinearLayout) v.findViewById(R.id.layout_cloud_outgoing_file);
        holder.bubbleLayout.setVisibility(View.VISIBLE);
        holder.dateView = (TextView) v.findViewById(R.id.message_outgoing_date);
        holder.groupText = (TextView) v.findViewById(R.id.group_text);
        holder.groupLayout = (RelativeLayout) v.findViewById(R.id.group_layout);
        holder.descriptionView = (TextView) v.findViewById(R.id.outgoing_file_description);
        holder.uploadProgress = (ArcProgress) v.findViewById(R.id.arc_progress);
        holder.uploadProgress.setProgress(0);
        holder.playButton = (ImageView) v.findViewById(R.id.play_button_in_conversation_outgoing);
        holder.cancelButton = (ImageView) v.findViewById(R.id.cancel_button);
        holder.sendCancelButton = (ImageView) v.findViewById(R.id.send_cancel_button);
        holder.outgoingReloadButton = (ImageView) v.findViewById(R.id.reload_button_outgoing);
        holder.imageView = (ImageView) v.findViewById(R.id.file_outgoing_image);
        holder.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        v.setTag(holder);
        return v;
    }

    /**
     * Inflates an incoming map row. The address text stays as laid out until detectAdress fills
     * it.
     */
    private View buildLocationIncomingView(ZangiMessage msg, LocationIncomingHolder holder, int pos) {
        View v;
        if (isLeftHanded) {
            v = mInflater.inflate(R.layout.message_row_map_incoming_left, null);
        } else {
            v = mInflater.inflate(R.layout.message_row_map_incoming, null);
        }
        holder.bubbleLayout = (RelativeLayout) v.findViewById(R.id.layout_cloud_incoming);
        holder.avatarView = (ImageView) v.findViewById(R.id.contact_avatar);
        holder.descriptionView = (TextView) v.findViewById(R.id.incoming_map_description_text);
        holder.mapImageView = (ImageView) v.findViewById(R.id.map_incoming_image);
        holder.groupText = (TextView) v.findViewById(R.id.group_text);
        holder.groupLayout = (RelativeLayout) v.findViewById(R.id.group_layout);
        holder.dateView = (TextView) v.findViewById(R.id.message_incoming_date);
        holder.bubbleLayout.setVisibility(View.VISIBLE);
        v.setTag(holder);
        return v;
    }

    /**
     * Inflates an outgoing map row. mapLayout is cached but not touched by the fill or update
     * steps.
     */
    private View buildLocationOutgoingView(ZangiMessage msg, LocationOutgoingHolder holder, int pos) {
        View v;
        if (isLeftHanded) {
            v = mInflater.inflate(R.layout.message_row_map_outgoing_left, null);
        } else {
            v = mInflater.inflate(R.layout.message_row_map_outgoing, null);
        }
        holder.groupText = (TextView) v.findViewById(R.id.group_text);
        holder.groupLayout = (RelativeLayout) v.findViewById(R.id.group_layout);
        holder.descriptionView = (TextView) v.findViewById(R.id.outgoing_map_description);
        holder.mapLayout = (RelativeLayout) v.findViewById(R.id.outgoing_message_map);
        holder.mapImageView = (ImageView) v.findViewById(R.id.map_outgoing_image);
        holder.bubbleLayout = (RelativeLayout) v.findViewById(R.id.layout_cloud_outgoing);
        holder.dateView = (TextView) v.findViewById(R.id.message_outgoing_date);
        holder.bubbleLayout.setVisibility(View.VISIBLE);
        v.setTag(holder);
        return v;
    }

    /**
     * The shared pattern of all getView helpers: a recycled convertView already carries a holder
     * of this class, because ListView only recycles within the same view type. A null convertView
     * gets a new holder and row. Fill sets content; update sets listeners and state.
     */
    private View getViewVoiceIncoming(int position, View convertView, ZangiMessage msgItem) {
        View v = convertView;
        VoiceIncomingHolder holder = null;

        if (v == null) {
            holder = new VoiceIncomingHolder();
            v = buildVoiceIncomingView(msgItem, holder, position);
            v.setTag(holder);
        } else {
            holder = (VoiceIncomingHolder) v.getTag();
        }

        // Fill runs before update. For voice rows, update may replace the duration text with the
        // live play time, so this order keeps the live value visible.
        fillVoiceIncomingView(msgItem, holder, position);
        updateVoiceIncomingView(msgItem, holder, position);

        return v;
    }


    /**
     * Outgoing voice rows follow the same reuse, fill, then update sequence. Update also draws the
     * status icon on the date.
     */
    private View getViewVoiceOutgoing(int position, View convertView, ZangiMessage msgItem) {
        View v = convertView;
        VoiceOutgoingHolder holder = null;

        if (v == null) {
            holder = new VoiceOutgoingHolder();
            v = buildVoiceOutgoingView(msgItem, holder, position);
            v.setTag(holder);
        } else {
            holder = (VoiceOutgoingHolder) v.getTag();
        }
        fillVoiceOutgoingView(msgItem, holder, position);
        updateVoiceOutgoingView(msgItem, holder, position);

        return v;
    }

    /**
     * Reuses or builds an incoming text row. Update attaches the long-press menus and sets the
     * avatar and bubble tail.
     */
    private View getViewTextIncoming(int position, View convertView, ZangiMessage msgItem) {
        View v = convertView;
        TextIncomingHolder holder = null;

        if (v == null) {
            holder = new TextIncomingHolder();
            v = buildTextIncomingView(msgItem, holder, position);
            v.setTag(holder);
        } else {
            holder = (TextIncomingHolder) v.getTag();
        }

        fillTextIncomingView(msgItem, holder, position);
        updateTextIncomingView(msgItem, holder, position);
        return v;
    }

    /**
     * Reuses or builds an incoming sticker row. The image itself is loaded in the update step,
     * because it needs the progress bar.
     */
    private View getViewStickerIncoming(int position, View convertView, ZangiMessage msgItem) {
        View v = convertView;
        StickerIncomingHolder holder = null;

        if (v == null) {
            holder = new StickerIncomingHolder();
            v = buildStickerIncomingView(msgItem, holder, position);

            v.setTag(holder);
        } else {
            holder = (StickerIncomingHolder) v.getTag();
        }

        fillStickerIncomingView(msgItem, holder, position);
        updateStickerIncomingView(msgItem, holder, position);
        return v;
    }

    /**
     * Reuses or builds an outgoing sticker row. The image is loaded in the fill step, the status
     * icon in update.
     */
    private View getViewStickerOutgoing(int position, View convertView, ZangiMessage msgItem) {
        View v = convertView;
        StickerOutgoingHolder holder = null;

        if (v == null) {
            holder = new StickerOutgoingHolder();
            v = buildStickerOutgoingView(msgItem, holder, position);

            v.setTag(holder);
        } else {
            holder = (StickerOutgoingHolder) v.getTag();
        }

        fillStickerOutgoingView(msgItem, holder, position);
        updateStickerOutgoingView(msgItem, holder, position);
        return v;
    }

    /**
     * Resets the outgoing video controls after a failed send: cancel, play and send-cancel are
     * hidden and the arc is zeroed. The caller shows the reload button.
     */
    private void hideViewsInStatusFaid(VideoOutgoingHolder holder) {
        holder.cancelButton.setVisibility(View.GONE);
        holder.playButton.setVisibility(View.GONE);
        holder.sendCancelButton.setVisibility(View.GONE);
        holder.uploadProgress.setProgress(0);
    }

    /**
     * Counts lines across CRLF, CR and LF breaks. String.split drops trailing empty parts, so
     * "a\r\nb" gives 2, "a\n\n" gives 1 and "" gives 1.
     */
    private static int countLines(String str) {
        return str.split("\r\n|\r|\n").length;
    }

    /**
     * A disabled button is drawn at half opacity so that it looks unavailable, and it ignores
     * taps.
     */
    private void setVoiceButtonState(View button, boolean enabled) {
        if (enabled) {
            button.setAlpha(1.0f);
            button.setEnabled(true);
        } else {
            button.setAlpha(0.5f);
            button.setEnabled(false);
        }
    }

    /**
     * Long-press menu for voice rows. Index 0 deletes and index 1 opens the forward screen. When
     * consrt is true the list also shows a resend entry.
     */
    private void menuDialogForAudioMessage(Context context, boolean consrt, ZangiMessage message) {
        AlertDialog.Builder builder = ZangiApplication.getAlertDialog(context);
        LayoutInflater inflater = (LayoutInflater) LayoutInflater.from(ZangiMainApplication.getContext());
        View v = inflater.inflate(R.layout.title_bar, null);
        TextView tv = (TextView) v.findViewById(R.id.title_id);
        tv.setText(R.string.audio_message);
        builder.setCancelable(true);
        builder.setCustomTitle(v);
        final ZangiMessage msg = message;
        // Built from the application context, so the labels follow the app locale rather than the
        // dialog's context.
        CharSequence[] resendString = new CharSequence[]{ZangiMainApplication.getContext().getString(R.string.delete), ZangiMainApplication.getContext().getString(R.string.forward_title), ZangiMainApplication.getContext().getString(R.string.resend_title)};
        CharSequence[] noResendString = new CharSequence[]{ZangiMainApplication.getContext().getString(R.string.delete), ZangiMainApplication.getContext().getString(R.string.forward_title)};
        builder.setItems(consrt ? resendString : noResendString, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    deleteMessage(msg);
                } else if (which == 1) {
                    Intent it = new Intent();
                    // Clears the message's cached spanned text before the message goes into the
                    // forward intent. The image and sticker menus forward without this step.
                    msg.setmSpannedHtml(null);
                    it.putExtra(AppConstants.FORWARD_MESSAGE, msg);
                    it.putExtra(AppConstants.FORWARD_TITLE, R.string.forward_title);
                    mScreenService.openScreenForResultWithFlag(ForwardMessageFragment.class, it, null, false);
                }
            }
        });

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        // Registered as the app's current dialog, unlike the image and sticker menus further down.
        ZangiApplication.setCurrentDialog(dialog);
    }

    /**
     * Long-press menu for text rows. The custom title shows the message itself, rendered with
     * emoji images. The options are copy, delete and forward, plus resend when consert is true.
     */
    private void menuDialogForTextMessage(String text, final Context context, boolean consert, final ZangiMessage message) {
        AlertDialog.Builder builder = ZangiApplication.getAlertDialog(context);
        LayoutInflater inflater = (LayoutInflater) LayoutInflater.from(ZangiMainApplication.getContext());
        View v = inflater.inflate(R.layout.title_bar, null);
        TextView tv = (TextView) v.findViewById(R.id.title_id);
        String html = SmileyParser.toHtml(text);
        // SmileyParser.toHtml may return null. The title then falls back to an empty string
        // instead of passing null to Html.fromHtml.
        tv.setText(html == null ? StringUtils.emptyString() : Html.fromHtml(html, new EmojiImageGetter(res, false), null));
        builder.setCancelable(true);
        builder.setCustomTitle(v);
        CharSequence[] resendString = new CharSequence[]{ZangiMainApplication.getContext().getString(R.string.copy_title_message), ZangiMainApplication.getContext().getString(R.string.delete), ZangiMainApplication.getContext().getString(R.string.forward_title), ZangiMainApplication.getContext().getString(R.string.resend_title)};
        CharSequence[] noResendString = new CharSequence[]{ZangiMainApplication.getContext().getString(R.string.copy_title_message), ZangiMainApplication.getContext().getString(R.string.delete), ZangiMainApplication.getContext().getString(R.string.forward_title)};
        builder.setItems(consert ? resendString : noResendString, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The copy branch is a separate if from the chain below. Since which == 0 matches
                // none of the later tests, one tap still triggers exactly one action.
                if (which == 0) {
                    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    // Copies the plain stored text, not the emoji-rendered title, under the clip
                    // label "conversation_text".
                    clipboard.setPrimaryClip(ClipData.newPlainText("conversation_text", message.getMsg()));
                }
                if (which == 1) {
                    deleteMessage(message);
                } else if (which == 2) {
                    Intent it = new Intent();
                    message.setmSpannedHtml(null);
                    it.putExtra(AppConstants.FORWARD_MESSAGE, message);
                    it.putExtra(AppConstants.FORWARD_TITLE, R.string.forward_title);
                    mScreenService.openScreenForResultWithFlag(ForwardMessageFragment.class, it, null, false);
                }
            }
        });

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        ZangiApplication.setCurrentDialog(dialog);
    }

    /**
     * Reuses or builds an incoming video row. Fill works out the duration or size; update wires
     * the taps and decides the visibility of the reload and play buttons.
     */
    private View getViewVideoIncoming(int position, View convertView, ZangiMessage msgItem) {
        View v = convertView;
        VideoIncomingHolder holder = null;

        if (v == null) {
            holder = new VideoIncomingHolder();
            v = buildVideoIncomingView(msgItem, holder, position);

            v.setTag(holder);
        } else {
            holder = (VideoIncomingHolder) v.getTag();
        }

        fillVideoIncomingView(msgItem, holder, position);
        updateVideoIncomingView(msgItem, holder, position);
        return v;
    }

    /**
     * Reuses or builds an outgoing video row. Fill resets the controls to idle, and update then
     * applies the status-specific state.
     */
    private View getViewVideoOutgoing(int position, View convertView, ZangiMessage msgItem) {
        View v = convertView;
        VideoOutgoingHolder holder = null;

        if (v == null) {
            holder = new VideoOutgoingHolder();
            v = buildVideoOutgoingView(msgItem, holder, position);
            v.setTag(holder);
        } else {
            holder = (VideoOutgoingHolder) v.getTag();
        }
        fillVideoOutgoingView(msgItem, holder, position);
        updateVideoOutgoingView(msgItem, holder, position);

        return v;
    }

    /**
     * Reuses or builds an incoming image row. The thumbnail is loaded by id in fill.
     */
    private View getViewImageIncoming(int position, View convertView, ZangiMessage msgItem) {
        View v = convertView;
        ImageIncomingHolder holder = null;

        if (v == null) {
            holder = new ImageIncomingHolder();
            v = buildImageIncomingView(msgItem, holder, position);

            v.setTag(holder);
        } else {
            holder = (ImageIncomingHolder) v.getTag();
        }

        fillImageIncomingView(msgItem, holder, position);
        updateImageIncomingView(msgItem, holder, position);
        return v;
    }

    /**
     * Reuses or builds an outgoing image row. The reload and status icons are set in update.
     */
    private View getViewImageOutgoing(int position, View convertView, ZangiMessage msgItem) {
        View v = convertView;
        ImageOutgoingHolder holder = null;

        if (v == null) {
            holder = new ImageOutgoingHolder();
            v = buildImageOutgoingView(msgItem, holder, position);
            v.setTag(holder);
        } else {
            holder = (ImageOutgoingHolder) v.getTag();
        }
        fillImageOutgoingView(msgItem, holder, position);
        updateImageOutgoingView(msgItem, holder, position);

        return v;
    }

    /**
     * Reuses or builds an incoming map row. Fill starts the address lookup, and update wires taps
     * and the avatar.
     */
    private View getViewLocationIncoming(int position, View convertView, ZangiMessage msgItem) {
        View v = convertView;
        LocationIncomingHolder holder = null;

        if (v == null) {
            holder = new LocationIncomingHolder();
            v = buildLocationIncomingView(msgItem, holder, position);
            v.setTag(holder);
        } else {
            holder = (LocationIncomingHolder) v.getTag();
        }
        fillLocationIncomingView(msgItem, holder, position);
        updateLocationIncomingView(msgItem, holder, position);
        return v;
    }

    /**
     * Reuses or builds an outgoing map row. Fill also handles the date header for this type.
     */
    private View getViewLocationOutgoing(int position, View convertView, ZangiMessage msgItem) {
        View v = convertView;
        LocationOutgoingHolder holder = null;

        if (v == null) {
            holder = new LocationOutgoingHolder();
            v = buildLocationOutgoingView(msgItem, holder, position);
            v.setTag(holder);
        } else {
            holder = (LocationOutgoingHolder) v.getTag();
        }
        fillLocationOutgoingView(msgItem, holder, position);
        updateLocationOutgoingView(msgItem, holder, position);
        return v;
    }

    /**
     * Fills an incoming voice row with its time, its avatar and bubble tail for the first message
     * of a run, an optional date header, and a duration built from the stored message text.
     */
    private void fillVoiceIncomingView(ZangiMessage msgItem, VoiceIncomingHolder holder, int pos) {
        holder.dateView.setText(DateTimeUtils.formatTimeOfDay(msgItem.getTime(), mContext));

        // Only the first message of an incoming run shows the avatar and the tailed grey bubble.
        // Later messages keep the avatar space with INVISIBLE, so the bubbles stay aligned.
        if (msgItem.isFirstInGroup()) {
            holder.avatarView.setVisibility(View.VISIBLE);
            // A positive contact id means the chat is tied to a saved contact, so the avatar is
            // loaded from the chat number. Any other id shows the default drawable.
            if (zangiChat.getContactId() > 0) {
                avatarInitialLoader.loadImage(zangiChat.getNumber(), holder.avatarView,
                        R.drawable.chat_default_avatar);
            } else {
                holder.avatarView.setImageResource(R.drawable.chat_default_avatar);
            }
            if (isLeftHanded) {
                holder.messageLayout.setBackgroundResource(R.drawable.conversation_bubble_tail_grey_left);
            } else {
                holder.messageLayout.setBackgroundResource(R.drawable.conversation_bubble_tail_grey);
            }
        } else {
            holder.avatarView.setVisibility(View.INVISIBLE);
            if (isLeftHanded) {
                holder.messageLayout.setBackgroundResource(R.drawable.conversation_bubble_left);
            } else {
                holder.messageLayout.setBackgroundResource(R.drawable.conversation_bubble);
            }
        }

        if (msgItem.isShowDate()) {
            holder.groupLayout.setVisibility(View.VISIBLE);
            holder.groupText.setText(getConversationGroup(msgItem));
        } else {
            holder.groupLayout.setVisibility(View.GONE);
        }
        // The message text holds seconds, and a single digit gets a leading zero. Example: "7"
        // shows "0:07" and "42" shows "0:42".
        if (msgItem.getMsg().length() == 1) {
            holder.durationView.setText("0:0" + msgItem.getMsg());
        } else {
            holder.durationView.setText("0:" + msgItem.getMsg());
        }

    }

    /**
     * Relative day label for the message time. isShowGroup compares these strings, so two adjacent
     * messages share a header exactly when their labels are equal.
     */
    private String getConversationGroup(ZangiMessage msgItem) {
        return DateTimeUtils.formatRelativeTime(msgItem.getTime());
    }

    /**
     * Fills an outgoing voice row with its date header, green bubble shape and duration. Time and
     * status icons come from updateVoiceOutgoingView.
     */
    private void fillVoiceOutgoingView(ZangiMessage msgItem, VoiceOutgoingHolder holder,
                                       int pos) {
        if (msgItem.isShowDate()) {
            holder.groupLayout.setVisibility(View.VISIBLE);
            holder.groupText.setText(getConversationGroup(msgItem));
        } else {
            holder.groupLayout.setVisibility(View.GONE);
        }
        // Outgoing runs use the green drawables: a tail for the first message, a plain bubble for
        // the rest.
        if (msgItem.isFirstInGroup()) {
            if (isLeftHanded) {
                holder.messageLayout.setBackgroundResource(R.drawable.conversation_bubble_tail_left);
            } else {
                holder.messageLayout.setBackgroundResource(R.drawable.conversation_bubble_tail);
            }
        } else {
            if (isLeftHanded) {
                holder.messageLayout.setBackgroundResource(R.drawable.conversation_bubble_green_left);
            } else {
                holder.messageLayout.setBackgroundResource(R.drawable.conversation_bubble_green);
            }
        }
        // Unlike the incoming version, a null text is tolerated here and falls through to the "0:"
        // branch.
        if (msgItem.getMsg() != null && msgItem.getMsg().length() == 1) {
            holder.durationView.setText("0:0" + msgItem.getMsg());
        } else {
            holder.durationView.setText("0:" + msgItem.getMsg());
        }
    }

    /**
     * Sets the incoming text, chooses a horizontal or vertical bubble from the text width, turns
     * URLs and phone numbers into links, then shows or clears the link preview. Linkify must run
     * after the text is set, and loadLinkInfo reads the spans Linkify created, so this order is
     * required.
     */
    private void fillTextIncomingView(ZangiMessage msgItem, TextIncomingHolder holder, int pos) {
        holder.dateView.setText(DateTimeUtils.formatTimeOfDay(msgItem.getTime(), mContext));
        // Uses the background-built spanned text when it is cached. Otherwise the HTML is parsed
        // here on the UI thread.
        if (!smiliesMap.containsKey(msgItem.getMsgId())) {
            String message = msgItem.getMsg();
            StringBuilder builder = new StringBuilder();
            // When appendHtml returns true, the built HTML is rendered with emoji images;
            // otherwise the raw text is shown. A null result from Html.fromHtml is replaced with
            // an empty string.
            if (SmileyParser.appendHtml(message, builder)) {
                Spanned sequence = Html.fromHtml(builder.toString(), new EmojiImageGetter(res, false), null);
                holder.messageView.setText(sequence == null ? StringUtils.emptyString() : sequence);
            } else {
                holder.messageView.setText(message);
            }
        } else {
            holder.messageView.setText(smiliesMap.get(msgItem.getMsgId()));
        }

        // long texts are laid out vertically when they do not fit into one bubble line
        if (msgItem.getMsg().length() > 15) {
            // Uses the cached width when the background task has finished, and measures now with a
            // 16dp Paint otherwise. Example: with maxBubbleWidth 702, a text measuring 900 pixels
            // goes vertical and one measuring 500 stays horizontal. Texts of 15 characters or
            // fewer are never measured.
            float msgWidth = 0;
            if (dynamicWidthMap.containsKey(msgItem.getMsgId())) {
                msgWidth = dynamicWidthMap.get(msgItem.getMsgId());
            } else {
                Paint p = new Paint();
                p.setTextSize(BitmapUtils.dpToPx(16));
                msgWidth = p.measureText(msgItem.getMsg(), 0, msgItem.getMsg().length());
            }
            if (msgWidth < maxBubbleWidth) {
                holder.messageLayout.setOrientation(LinearLayout.HORIZONTAL);
            } else {
                holder.messageLayout.setOrientation(LinearLayout.VERTICAL);
            }
        } else {
            holder.messageLayout.setOrientation(LinearLayout.HORIZONTAL);
        }

        // Web links come first. The pattern call then adds tel: spans, prefixing the matched
        // digits, so "+37412345678" links to "tel:+37412345678".
        Linkify.addLinks(holder.messageView, Linkify.WEB_URLS);
        Linkify.addLinks(holder.messageView, patern, "tel:");
        // Without a link movement method, the spans render but taps on them do nothing.
        holder.messageView.setMovementMethod(LinkMovementFactory.getInstance(mContext));
        holder.messageView.setLinksClickable(true);

        // checkString is false only when the extra equals "none", the marker for a failed preview.
        // A null extra (never tried) or a stored title goes through to loadLinkInfo, which is
        // skipped while the network is unavailable.
        if (checkString(msgItem.getExtra())) {
            if (NotificationEngine.getInstance2().getSignalingService().isNetworkAvailable()) {
                loadLinkInfo(msgItem, holder.messageView, holder.linkDescription, holder.linkThumb, holder.messageLayout);
            }
        } else {
            // Clears the preview views, since a recycled row may still show another message's
            // thumbnail and title.
            holder.linkThumb.setVisibility(View.GONE);
            holder.linkDescription.setVisibility(View.GONE);
            holder.messageView.setMaxWidth(maxBubbleWidth);
        }
    }

    /**
     * Same steps as the incoming fill, except that the bubble shape is set here, and Linkify runs
     * before the orientation is chosen. loadLinkInfo still comes after Linkify, as it needs the
     * spans.
     */
    private void fillTextOutgoingView(ZangiMessage msgItem, TextOutgoingHolder holder,
                                      int pos) {

        if (msgItem.isFirstInGroup()) {
            if (isLeftHanded) {
                holder.messageLayout.setBackgroundResource(R.drawable.conversation_bubble_tail_left);
            } else {
                holder.messageLayout.setBackgroundResource(R.drawable.conversation_bubble_tail);
            }
        } else {
            if (isLeftHanded) {
                holder.messageLayout.setBackgroundResource(R.drawable.conversation_bubble_green_left);
            } else {
                holder.messageLayout.setBackgroundResource(R.drawable.conversation_bubble_green);
            }
        }
        // The rendered text is read from smiliesMap when the background task has already produced
        // it.
        if (!smiliesMap.containsKey(msgItem.getMsgId())) {
            String message = msgItem.getMsg();
            StringBuilder builder = new StringBuilder();
            if (SmileyParser.appendHtml(message, builder)) {
                Spanned sequence = Html.fromHtml(builder.toString(), new EmojiImageGetter(res, false), null);
                holder.messageView.setText(sequence == null ? StringUtils.emptyString() : sequence);
            } else {
                holder.messageView.setText(message);
            }
        } else {
            holder.messageView.setText(smiliesMap.get(msgItem.getMsgId()));
        }

        Linkify.addLinks(holder.messageView, Linkify.WEB_URLS);
        Linkify.addLinks(holder.messageView, patern, "tel:");
        holder.messageView.setMovementMethod(LinkMovementFactory.getInstance(mContext));
        holder.messageView.setLinksClickable(true);

        // Same 15-character and maxBubbleWidth rule as for incoming text.
        if (msgItem.getMsg().length() > 15) {
            float msgWidth = 0;
            if (dynamicWidthMap.containsKey(msgItem.getMsgId())) {
                msgWidth = dynamicWidthMap.get(msgItem.getMsgId());
            } else {
                Paint p = new Paint();
                p.setTextSize(BitmapUtils.dpToPx(16));
                msgWidth = p.measureText(msgItem.getMsg(), 0, msgItem.getMsg().length());
            }
            if (msgWidth < maxBubbleWidth) {
                holder.messageLayout.setOrientation(LinearLayout.HORIZONTAL);
            } else {
                holder.messageLayout.setOrientation(LinearLayout.VERTICAL);
            }
        } else {
            holder.messageLayout.setOrientation(LinearLayout.HORIZONTAL);
        }
        // A stored "none" skips the preview and resets the views. Any other extra tries the
        // preview while online.
        if (checkString(msgItem.getExtra())) {
            if (NotificationEngine.getInstance2().getSignalingService().isNetworkAvailable()) {
                loadLinkInfo(msgItem, holder.messageView, holder.linkDescription, holder.linkThumb, holder.messageLayout);
            }
        } else {
            holder.linkThumb.setVisibility(View.GONE);
            holder.linkDescription.setVisibility(View.GONE);
            holder.messageView.setMaxWidth(maxBubbleWidth);
        }
    }

    private void fillStickerOutgoingView(ZangiMessage msgItem,
                                         StickerOutgoingHolder holder, int pos) {
        // Shows the send time. The sticker image is chosen from the category id parsed below.
        holder.dateView.setText(DateTimeUtils.formatTimeOfDay(msgItem.getTime(), mContext));
        int index = 0;
        try {
            // A missing sticker item (getStickerItem may return null, as the null check in the
            // incoming long-press shows) or a non-numeric category id throws. The catch leaves the
            // index at 0, which routes to the id-map lookup.
            index = Integer.valueOf(mStickerService.getStickerItem(msgItem.getMsgInfo()).getCategoryId());
        } catch (Exception e) {

        }
        // market stickers from 2000 on, bundled asset stickers from 1000 on
        if (index >= 2000) {
            // Categories from 2000 on load through the market loader with the loading drawable as
            // placeholder.
            stickerMarketLoader.loadImage(msgItem, holder.stickerImageView, R.drawable.sticker_loading);
        } else if (index >= 1000) {
            // Sets the row height from the asset before loading, so the row reserves the sticker's
            // height and does not jump when the image arrives.
            holder.stickerImageView.getLayoutParams().height = stickerLoader.readAssetHeight(msgItem.getMsgInfo());
            stickerLoader.loadImage(msgItem.getMsgInfo(), holder.stickerImageView, 0);
        } else if (index == 0) {
            // Category 0 first maps the message info through the asset id table. A hit loads a
            // bundled asset; a miss falls back to the remote StickerImageLoader.
            String id = msgItem.getMsgInfo();
            if (stickerLoader.getStickerIds().containsKey(id)) {
                final String stickerId = (String) stickerLoader.getStickerIds().get(id);
                holder.stickerImageView.getLayoutParams().height = stickerLoader.readAssetHeight(stickerId);
                stickerLoader.loadImage(stickerId, holder.stickerImageView, 0);
            } else {
                stickerDefaultAmazonLoader.loadImage(msgItem, holder.stickerImageView, R.drawable.sticker_loading);
            }
        }

    }

    /**
     * Only the time is set here. The avatar, the header and the sticker image with its progress
     * bar are set in updateStickerIncomingView.
     */
    private void fillStickerIncomingView(ZangiMessage msgItem,
                                         StickerIncomingHolder holder, int pos) {
        holder.dateView.setText(DateTimeUtils.formatTimeOfDay(msgItem.getTime(), mContext));
        holder.dateView.setVisibility(View.VISIBLE);

    }

    /**
     * Shows the download progress and cancel controls while a transfer is pending, sets the
     * duration or size label, the caption with links, and the thumbnail.
     */
    private void fillVideoIncomingView(ZangiMessage msgItem, VideoIncomingHolder holder, int pos) {
        // Hidden by default so that a recycled row does not keep another message's progress.
        // NOT_SENT switches them back on below.
        holder.downloadProgress.setVisibility(View.GONE);
        holder.cancelButton.setVisibility(View.GONE);
        if (msgItem.getMsgStatus() == ZangiMessage.STATUS_NOT_SENT) {
            holder.downloadProgress.setVisibility(View.VISIBLE);
            holder.cancelButton.setVisibility(View.VISIBLE);
            holder.incomingReloadButton.setVisibility(View.GONE);
        }
        // The stored duration is in milliseconds. Example: 125000 gives 125 s, so seconds 125 % 60
        // = 5 and minutes 2, shown as "02:05".
        if (msgItem.getFileDuration() != 0) {
            final int second = (msgItem.getFileDuration() / 1000) % 60;
            final int minutes = (msgItem.getFileDuration() / (60 * 1000)) % 60;
            final String second2 = String.format("%02d", second);
            final String minutes2 = String.format("%02d", minutes);
            holder.sizeView.setText(minutes2 + ":" + second2);
        } else {
            // No stored duration, so the file is probed. This cast requires every incoming video
            // message to be the file-message subclass.
            ZangiMessageFile msgFile = (ZangiMessageFile) msgItem;
            // MediaPlayer.create returns null when the file cannot be opened. The player is
            // released right after its duration is read. This probe runs on the UI thread during
            // binding.
            MediaPlayer mp = MediaPlayer.create(mContext, Uri.parse(msgFile.getFilePath()));
            int duration = 0;
            if (mp != null) {
                duration = mp.getDuration();
                mp.release();
            }
            if (duration != 0) {
                final int second = (duration / 1000) % 60;
                final int minutes = (duration / (60 * 1000)) % 60;
                final String second2 = String.format("%02d", second);
                final String minutes2 = String.format("%02d", minutes);
                holder.sizeView.setText(minutes2 + ":" + second2);
                // Saving the probed duration on the message and persisting it means the next bind
                // takes the cheap branch above.
                msgItem.setFileDuration(duration);
                NotificationEngine.getInstance2().getRegistrationService().updateMessage(msgItem);
            } else {
                // Falls back to the size in decimal megabytes. Example: 15,300,000 bytes gives
                // "15.30" followed by the unit string.
                String size = String.format("%.2f %s", msgItem.getFileSize() / (1000.0f * 1000.0f), mContext.getString(R.string.megabait_text));
                holder.sizeView.setText(size);
            }
        }


        if (msgItem.getMsg() != null && msgItem.getMsg().length() > 0) {
            holder.descriptionView.setVisibility(View.VISIBLE);
            holder.descriptionView.setText(msgItem.getMsg());
            Linkify.addLinks(holder.descriptionView, Linkify.WEB_URLS);
            Linkify.addLinks(holder.descriptionView, patern, "tel:");
            holder.descriptionView.setMovementMethod(LinkMovementFactory.getInstance(mContext));
            holder.descriptionView.setLinksClickable(true);
        } else {
            holder.descriptionView.setVisibility(View.GONE);
        }

        // The thumbnail is keyed by message id, with the deleted-file drawable as placeholder.
        thumbnailLoader.loadImage(msgItem.getMsgId(), holder.imageView, R.drawable.deletet_file);

    }

    /**
     * Resets the outgoing video row to idle: progress, cancel and send-cancel hidden, play shown.
     * Status handling in update and the progress callbacks then override this.
     */
    private void fillVideoOutgoingView(ZangiMessage msgItem, VideoOutgoingHolder holder, int pos) {
        holder.uploadProgress.setVisibility(View.GONE);
        holder.cancelButton.setVisibility(View.GONE);
        holder.sendCancelButton.setVisibility(View.GONE);
        holder.playButton.setVisibility(View.VISIBLE);
        thumbnailLoader.loadImage(msgItem.getMsgId(), holder.imageView, R.drawable.deletet_file);
        if (msgItem.getMsg() != null && msgItem.getMsg().length() > 0) {
            holder.descriptionView.setVisibility(View.VISIBLE);
            holder.descriptionView.setText(msgItem.getMsg());
            Linkify.addLinks(holder.descriptionView, Linkify.WEB_URLS);
            Linkify.addLinks(holder.descriptionView, patern, "tel:");
            holder.descriptionView.setMovementMethod(LinkMovementFactory.getInstance(mContext));
            holder.descriptionView.setLinksClickable(true);
        } else {
            holder.descriptionView.setVisibility(View.GONE);
        }

    }

    /**
     * Fills an incoming image row with its time, its thumbnail and an optional caption with
     * clickable links.
     */
    private void fillImageIncomingView(ZangiMessage msgItem, ImageIncomingHolder holder, int pos) {
        holder.dateView.setText(DateTimeUtils.formatTimeOfDay(msgItem.getTime(), mContext));
        thumbnailLoader.loadImage(msgItem.getMsgId(), holder.imageView, R.drawable.deletet_file);
        if (msgItem.getMsg() != null && msgItem.getMsg().length() > 0) {
            holder.descriptionView.setVisibility(View.VISIBLE);
            holder.descriptionView.setText(msgItem.getMsg());
            Linkify.addLinks(holder.descriptionView, Linkify.WEB_URLS);
            Linkify.addLinks(holder.descriptionView, patern, "tel:");
            holder.descriptionView.setMovementMethod(LinkMovementFactory.getInstance(mContext));
            holder.descriptionView.setLinksClickable(true);
        } else {
            holder.descriptionView.setVisibility(View.GONE);
        }

    }

    /**
     * Fills an outgoing image row with its thumbnail, caption and time. The status icon on the
     * date view is set in update.
     */
    private void fillImageOutgoingView(ZangiMessage msgItem, ImageOutgoingHolder holder, int pos) {
        thumbnailLoader.loadImage(msgItem.getMsgId(), holder.imageView, R.drawable.deletet_file);
        if (msgItem.getMsg() != null && msgItem.getMsg().length() > 0) {
            holder.descriptionView.setVisibility(View.VISIBLE);
            holder.descriptionView.setText(msgItem.getMsg());
            Linkify.addLinks(holder.descriptionView, Linkify.WEB_URLS);
            Linkify.addLinks(holder.descriptionView, patern, "tel:");
            holder.descriptionView.setMovementMethod(LinkMovementFactory.getInstance(mContext));
            holder.descriptionView.setLinksClickable(true);
        } else {
            holder.descriptionView.setVisibility(View.GONE);
        }
        holder.dateView.setText(DateTimeUtils.formatTimeOfDay(msgItem.getTime(), mContext));
    }

    /**
     * Loads the stored map snapshot named after the message id from the map directory, with a map
     * placeholder, and starts the background address lookup for the caption.
     */
    private void fillLocationIncomingView(ZangiMessage msgItem, LocationIncomingHolder holder,
                                          int pos) {
        holder.dateView.setText(DateTimeUtils.formatTimeOfDay(msgItem.getTime(), mContext));
        imageLoader.loadImage(StoragePaths.MAP_DIR + msgItem.getMsgId() + ".png", holder.mapImageView,
                R.drawable.map);
        detectAdress(holder.descriptionView, msgItem);
    }

    /**
     * Same as the incoming map fill, plus the date header. Outgoing map rows set their header here
     * because their update step does not.
     */
    private void fillLocationOutgoingView(ZangiMessage msgItem, LocationOutgoingHolder holder,
                                          int pos) {
        holder.dateView.setText(DateTimeUtils.formatTimeOfDay(msgItem.getTime(), mContext));
        if (msgItem.isShowDate()) {
            holder.groupLayout.setVisibility(View.VISIBLE);
            holder.groupText.setText(getConversationGroup(msgItem));
        } else {
            holder.groupLayout.setVisibility(View.GONE);
        }
        imageLoader.loadImage(StoragePaths.MAP_DIR + msgItem.getMsgId() + ".png", holder.mapImageView,
                R.drawable.map);
        detectAdress(holder.descriptionView, msgItem);
    }

    /**
     * Attaches the text menu to both the bubble and the text, because the text view consumes
     * touches for its links. Then it sets the avatar, the bubble tail and the date header.
     * Returning false reports the long press as not consumed.
     */
    private void updateTextIncomingView(final ZangiMessage msgItem, final TextIncomingHolder holder, int pos) {
        holder.messageLayout.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // consert is false, so the incoming menu never offers resend.
                menuDialogForTextMessage(msgItem.getMsg(), mContext, false, msgItem);
                return false;
            }
        });
        holder.messageView.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                menuDialogForTextMessage(msgItem.getMsg(), mContext, false, msgItem);
                return false;
            }
        });
        if (msgItem.isFirstInGroup()) {
            holder.avatarView.setVisibility(View.VISIBLE);
            if (zangiChat.getContactId() > 0) {
                avatarInitialLoader.loadImage(zangiChat.getNumber(), holder.avatarView, R.drawable.chat_default_avatar);
            } else {
                holder.avatarView.setImageResource(R.drawable.chat_default_avatar);
            }
            if (isLeftHanded) {
                holder.messageLayout.setBackgroundResource(R.drawable.conversation_bubble_tail_grey_left);
            } else {
                holder.messageLayout.setBackgroundResource(R.drawable.conversation_bubble_tail_grey);
            }
        } else {
            holder.avatarView.setVisibility(View.INVISIBLE);
            if (isLeftHanded) {
                holder.messageLayout.setBackgroundResource(R.drawable.conversation_bubble_left);
            } else {
                holder.messageLayout.setBackgroundResource(R.drawable.conversation_bubble);
            }
        }

        if (msgItem.isShowDate()) {
            holder.groupLayout.setVisibility(View.VISIBLE);
            holder.groupText.setText(getConversationGroup(msgItem));
        } else {
            holder.groupLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Wires the text menu, then draws the status icon on the date view. Later icon calls replace
     * earlier ones, and status_seen is applied last, so it wins. Example: an unread message in
     * SERVER_DELIVERED shows status_sent, and after isSeen turns true it shows status_seen.
     */
    private void updateTextOutgoingView(final ZangiMessage msgItem, TextOutgoingHolder holder, int pos) {
        holder.messageLayout.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                menuDialogForTextMessage(msgItem.getMsg(), mContext, false, msgItem);
                return false;
            }
        });
        holder.messageView.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                menuDialogForTextMessage(msgItem.getMsg(), mContext, false, msgItem);
                return false;
            }
        });
        if (msgItem.isShowDate()) {
            holder.groupLayout.setVisibility(View.VISIBLE);
            holder.groupText.setText(getConversationGroup(msgItem));
        } else {
            holder.groupLayout.setVisibility(View.GONE);
        }
        // Sets the trying icon early for a message still in SENT; the branches below can replace
        // it.
        if (msgItem.getMsgStatus() == ZangiMessage.STATUS_SENT) {
            holder.dateView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_trying, 0);
        }
        holder.dateView.setText(DateTimeUtils.formatTimeOfDay(msgItem.getTime(), mContext));

        // For a message no longer unread, USER_DELIVERED shows the delivered icon and SENT keeps
        // trying.
        if (!msgItem.isUnread()) {
            if (msgItem.getMsgStatus() == ZangiMessage.STATUS_USER_DELIVERED) {
                holder.dateView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_delivered, 0);
            }
            if (msgItem.getMsgStatus() == ZangiMessage.STATUS_SENT) {
                holder.dateView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_trying, 0);
            }
        } else {
            // An unread message less than 4 seconds past its timestamp takes this branch. It picks
            // the same icons as the older branch and also creates the shared zangiTimer the first
            // time it is needed.
            if (System.currentTimeMillis() - msgItem.getTime() < 4000) {
                if (msgItem.getMsgStatus() == ZangiMessage.STATUS_SENT) {
                    holder.dateView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_trying, 0);
                }
                if (msgItem.getMsgStatus() == ZangiMessage.STATUS_SERVER_DELIVERED) {
                    holder.dateView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_sent, 0);
                }
                if (zangiTimer == null) {
                    zangiTimer = new NamedTimer("Conversation Adapter");
                }
            } else {
                if (msgItem.getMsgStatus() == ZangiMessage.STATUS_SENT) {
                    holder.dateView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_trying, 0);
                }
                if (msgItem.getMsgStatus() == ZangiMessage.STATUS_SERVER_DELIVERED) {
                    holder.dateView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_sent, 0);
                }
            }
        }
        // Seen overrides every other status icon.
        if (msgItem.isSeen()) {
            holder.dateView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_seen, 0);

        }

    }

    /**
     * Wires the sticker menu (never with resend), the date header and the status icon. As with
     * text, status_seen set last overrides the rest.
     */
    private void updateStickerOutgoingView(final ZangiMessage msgItem,
                                           final StickerOutgoingHolder holder, int pos) {
        holder.stickerImageView.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                showMenuDialogForSticker(mContext.getString(R.string.sticker_message), mContext, false,
                        msgItem, holder, true);
                return false;
            }
        });
        if (msgItem.isShowDate()) {
            holder.groupLayout.setVisibility(View.VISIBLE);
            holder.groupText.setText(getConversationGroup(msgItem));
        } else {
            holder.groupLayout.setVisibility(View.GONE);
        }

        if (!msgItem.isUnread()) {
            if (msgItem.getMsgStatus() == ZangiMessage.STATUS_USER_DELIVERED) {
                holder.dateView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_delivered, 0);
            }
        } else {
            if (msgItem.getMsgStatus() == ZangiMessage.STATUS_SENT) {
                holder.dateView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_trying, 0);
            }
            if (msgItem.getMsgStatus() == ZangiMessage.STATUS_SERVER_DELIVERED) {
                holder.dateView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_sent, 0);
            }
        }
        if (msgItem.isSeen()) {
            holder.dateView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_seen, 0);
        }

    }

    /**
     * On long press, market stickers whose category is not installed get the download menu, and
     * all others get the plain sticker menu. Then the avatar, the header and the sticker image are
     * set, with progress-reporting loaders where remote.
     */
    private void updateStickerIncomingView(final ZangiMessage msgItem,
                                           final StickerIncomingHolder holder, int pos) {

        holder.stickerImageView.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {

                // A null item or a category below 2000 falls to the plain menu. Integer.parseInt
                // is applied to the category id string here.
                DefaultGroupService.StickerItem categoryInfo = mStickerService.getStickerItem(msgItem.getMsgInfo());
                if (categoryInfo != null && Integer.parseInt(categoryInfo.getCategoryId()) >= 2000) {
                    if (mStickerService.isCategoryDownloaded(categoryInfo.getCategoryKey(true))) {
                        showMenuDialogForSticker(mContext.getString(R.string.sticker_message), mContext, false,
                                msgItem, holder, true);
                    } else {
                        showMenuDialogForMarketSticker(mContext.getString(R.string.sticker_message), mContext, false,
                                msgItem, holder, true);
                    }
                } else {
                    showMenuDialogForSticker(mContext.getString(R.string.sticker_message), mContext, false,
                            msgItem, holder, true);
                }
                return false;
            }
        });

        if (msgItem.isFirstInGroup()) {
            holder.avatarView.setVisibility(View.VISIBLE);
            if (zangiChat.getContactId() > 0) {
                avatarInitialLoader.loadImage(zangiChat.getNumber(), holder.avatarView, R.drawable.chat_default_avatar);
            } else {
                holder.avatarView.setImageResource(R.drawable.chat_default_avatar);
            }
        } else {
            holder.avatarView.setVisibility(View.INVISIBLE);
        }
        if (msgItem.isShowDate()) {
            holder.groupLayout.setVisibility(View.VISIBLE);
            holder.groupText.setText(getConversationGroup(msgItem));
        } else {
            holder.groupLayout.setVisibility(View.GONE);
        }

        // Same category parse and routing as fillStickerOutgoingView. The market loader and the
        // remote loader get the row's progress bar so the download shows while the sticker is
        // fetched.
        int index = 0;
        try {
            index = Integer.valueOf(mStickerService.getStickerItem(msgItem.getMsgInfo()).getCategoryId());
        } catch (Exception e) {

        }
        if (index >= 2000) {
            stickerMarketLoader.loadImageWithProgress(holder.progressBar, msgItem, holder.stickerImageView, R.drawable.sticker_loading);
        } else if (index >= 1000) {
            holder.stickerImageView.getLayoutParams().height = stickerLoader.readAssetHeight(msgItem.getMsgInfo());
            stickerLoader.loadImage(msgItem.getMsgInfo(), holder.stickerImageView, 0);
        } else if (index == 0) {
            String id = msgItem.getMsgInfo();
            if (stickerLoader.getStickerIds().containsKey(id)) {
                final String stickerId = (String) stickerLoader.getStickerIds().get(id);
                holder.stickerImageView.getLayoutParams().height = stickerLoader.readAssetHeight(stickerId);
                stickerLoader.loadImage(stickerId, holder.stickerImageView, 0);
            } else {
                stickerDefaultAmazonLoader.loadImageWithProgress(holder.progressBar, msgItem, holder.stickerImageView, R.drawable.sticker_loading);
            }
        }
    }

    /**
     * A tap opens the gallery at this image. Reload retries the download. A long press opens the
     * image menu, whose resend entry downloads again because requestDownload is true. The reload
     * button is shown only for FAILED.
     */
    private void updateImageIncomingView(final ZangiMessage msgItem, final ImageIncomingHolder holder, int pos) {
        final String userId = msgItem.getChat();
        final String messageId = msgItem.getMsgId();
        holder.imageView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                onPictureClickHandler(userId, messageId);
            }
        });
        holder.incomingReloadButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                downloadMessage(msgItem, holder);
            }
        });
        holder.imageView.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                String messageType = mContext.getString(R.string.image_message);
                boolean consert = msgItem.getMsgStatus() == ZangiMessage.STATUS_FAILED;
                showMenuDialogForImage(messageType, mContext, consert, msgItem, holder, true);
                return false;
            }
        });
        if (msgItem.isShowDate()) {
            holder.groupLayout.setVisibility(View.VISIBLE);
            holder.groupText.setText(getConversationGroup(msgItem));
        } else {
            holder.groupLayout.setVisibility(View.GONE);
        }
        if (msgItem.isFirstInGroup()) {
            holder.avatarView.setVisibility(View.VISIBLE);
            if (zangiChat.getContactId() > 0) {
                avatarInitialLoader.loadImage(zangiChat.getNumber(), holder.avatarView, R.drawable.chat_default_avatar);
            } else {
                holder.avatarView.setImageResource(R.drawable.chat_default_avatar);
            }
        } else {
            holder.avatarView.setVisibility(View.INVISIBLE);
        }
        // NOT_SENT leaves the reload button as it is while a transfer is pending. FAILED shows it,
        // and every other status hides it.
        if (msgItem.getMsgStatus() != ZangiMessage.STATUS_NOT_SENT) {
            if (msgItem.getMsgStatus() == ZangiMessage.STATUS_FAILED) {
                holder.incomingReloadButton.setVisibility(View.VISIBLE);
            } else if (holder.incomingReloadButton != null) {
                holder.incomingReloadButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Wires the same taps as an image row, with a video title for the menu. Then it sets the
     * avatar, time and the visibility of reload and play. The final play rule below decides the
     * play button.
     */
    private void updateVideoIncomingView(final ZangiMessage msgItem, final VideoIncomingHolder holder, int pos) {
        final String userId = msgItem.getChat();
        final String messageId = msgItem.getMsgId();
        holder.imageView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                onPictureClickHandler(userId, messageId);
            }
        });
        holder.incomingReloadButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                downloadMessage(msgItem, holder);
            }
        });
        holder.imageView.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                String messageType = mContext.getString(R.string.video_message);
                boolean consert = msgItem.getMsgStatus() == ZangiMessage.STATUS_FAILED;
                showMenuDialogForImage(messageType, mContext, consert, msgItem, holder, true);
                return false;
            }
        });
        if (msgItem.isShowDate()) {
            holder.groupLayout.setVisibility(View.VISIBLE);
            holder.groupText.setText(getConversationGroup(msgItem));
        } else {
            holder.groupLayout.setVisibility(View.GONE);
        }
        if (msgItem.isFirstInGroup()) {
            holder.avatarView.setVisibility(View.VISIBLE);
            if (zangiChat.getContactId() > 0) {
                avatarInitialLoader.loadImage(zangiChat.getNumber(), holder.avatarView, R.drawable.chat_default_avatar);
            } else {
                holder.avatarView.setImageResource(R.drawable.chat_default_avatar);
            }
        } else {
            holder.avatarView.setVisibility(View.INVISIBLE);
        }
        holder.dateView.setText(DateTimeUtils.formatTimeOfDay(msgItem.getTime(), mContext));
        // FAILED hides the progress and cancel controls and shows reload. Other non-pending
        // statuses hide reload.
        if (msgItem.getMsgStatus() != ZangiMessage.STATUS_NOT_SENT) {
            if (msgItem.getMsgStatus() == ZangiMessage.STATUS_FAILED) {
                holder.downloadProgress.setVisibility(View.GONE);
                holder.cancelButton.setVisibility(View.GONE);
                holder.incomingReloadButton.setVisibility(View.VISIBLE);
                holder.playButton.setVisibility(View.GONE);
            } else if (holder.incomingReloadButton != null) {
                holder.incomingReloadButton.setVisibility(View.GONE);
                holder.playButton.setVisibility(View.VISIBLE);
            }
        }
        // Only USER_DELIVERED leaves play visible. FAILED and every other status hide it, whatever
        // the block above chose.
        if (msgItem.getMsgStatus() != ZangiMessage.STATUS_USER_DELIVERED
                && msgItem.getMsgStatus() != ZangiMessage.STATUS_FAILED) {
            holder.playButton.setVisibility(View.GONE);
        } else if (msgItem.getMsgStatus() == ZangiMessage.STATUS_FAILED) {
            holder.playButton.setVisibility(View.GONE);
        } else {
            holder.playButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Wires cancel, send-cancel, tap, reload and long press, then applies the status-specific
     * controls and icons. Example: a FAILED send shows reload, hides the other controls and keeps
     * the trying icon. A NOT_SENT one shows the sending text.
     */
    private void updateVideoOutgoingView(final ZangiMessage msgItem, final VideoOutgoingHolder holder, int pos) {
        final String userJid = msgItem.getChat();
        final String messageId = msgItem.getMsgId();
        holder.sendCancelButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancelling marks the message FAILED and persists it before the transfers for its
                // id are cancelled, so a rebind shows the reload state.
                msgItem.setStatus(ZangiMessage.STATUS_FAILED);
                NotificationEngine.getInstance2().getRegistrationService().updateMessage(msgItem);
                NotificationEngine.getInstance2().getConfigService().cancelTransfersFor(msgItem.getMsgId());

            }
        });
        holder.cancelButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Stops the video conversion through a static call, not one scoped to this
                // message.
                VideoConvert.stopConvert();
            }
        });
        holder.imageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View paramView) {
                onPictureClickHandler(userJid, messageId);
            }
        });
        holder.outgoingReloadButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Re-uploads, then replaces the time with the sending text, which stays until a
                // progress callback or rebind changes it.
                uploadMessage(msgItem, holder);
                holder.dateView.setText(R.string.video_message_sending_status);
            }
        });
        if (msgItem.isShowDate()) {
            holder.groupLayout.setVisibility(View.VISIBLE);
            holder.groupText.setText(getConversationGroup(msgItem));
        } else {
            holder.groupLayout.setVisibility(View.GONE);
        }

        // Default icon before the branches; several branches reassert it.
        holder.dateView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_trying, 0);
        if (msgItem.getMsgStatus() == ZangiMessage.STATUS_FAILED) {
            holder.outgoingReloadButton.setVisibility(View.VISIBLE);
            hideViewsInStatusFaid(holder);
            holder.dateView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_trying, 0);
            holder.dateView.setText(DateTimeUtils.formatTimeOfDay(msgItem.getTime(), mContext));
        } else if (msgItem.getMsgStatus() == ZangiMessage.STATUS_NOT_SENT) {
            holder.outgoingReloadButton.setVisibility(View.GONE);
            holder.playButton.setVisibility(View.VISIBLE);
            holder.dateView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_trying, 0);
            holder.dateView.setText(R.string.video_message_sending_status);

        } else if (!msgItem.isUnread()) {
            holder.outgoingReloadButton.setVisibility(View.GONE);
            holder.playButton.setVisibility(View.VISIBLE);
            if (msgItem.getMsgStatus() == ZangiMessage.STATUS_USER_DELIVERED) {
                holder.dateView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_delivered, 0);
                holder.dateView.setText(DateTimeUtils.formatTimeOfDay(msgItem.getTime(), mContext));
            }
            if (msgItem.getMsgStatus() == ZangiMessage.STATUS_COMPRESS) {
                holder.dateView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_trying, 0);
            }
            holder.outgoingReloadButton.setVisibility(View.GONE);
            holder.playButton.setVisibility(View.VISIBLE);
        } else {
            holder.outgoingReloadButton.setVisibility(View.GONE);
            holder.playButton.setVisibility(View.VISIBLE);
            if (msgItem.getMsgStatus() == ZangiMessage.STATUS_SENT) {
                holder.dateView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_sent, 0);
                holder.dateView.setText(DateTimeUtils.formatTimeOfDay(msgItem.getTime(), mContext));
            } else if (msgItem.getMsgStatus() == ZangiMessage.STATUS_SERVER_DELIVERED) {
                holder.dateView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_sent, 0);
                holder.dateView.setText(DateTimeUtils.formatTimeOfDay(msgItem.getTime(), mContext));
            }
        }
        // While a video is being compressed, no long-press listener is attached in this bind.
        if (msgItem.getMsgStatus() != ZangiMessage.STATUS_COMPRESS) {
            holder.imageView.setOnLongClickListener(new OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    String messageType = "";
                    // Message type ordinal 2 gets the video title; any other ordinal leaves the
                    // title empty.
                    if (msgItem.getMsgTypeOrdinal() == 2) {
                        messageType = mContext.getString(R.string.video_message);
                    }
                    boolean consert = msgItem.getMsgStatus() == ZangiMessage.STATUS_FAILED;
                    showMenuDialogForImage(messageType, mContext, consert, msgItem, holder, false);
                    return false;
                }
            });
        }
        // Seen overrides the icon and restores the time text.
        if (msgItem.isSeen()) {
            holder.dateView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_seen, 0);
            holder.dateView.setText(DateTimeUtils.formatTimeOfDay(msgItem.getTime(), mContext));
        }


    }

    /**
     * Upload progress for an outgoing image, keyed by the DownloadState values: DOWNLOADING swaps
     * the time for the upload text, and FINISHED puts the time back. Other states and the progress
     * value change nothing here.
     */
    private void updateOutgoingImageUploadProgress(ImageOutgoingHolder holder, DownloadState downloadState, int progress, ZangiMessage msgItem) {
        if (holder != null) {
            switch (downloadState) {
                case DOWNLOADING:
                    holder.dateView.setText(R.string.upload_txt);
                    break;
                case FINISHED:
                    holder.dateView.setText(DateTimeUtils.formatTimeOfDay(msgItem.getTime(), mContext));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Wires the location menu and map tap, then sets the status icon. It does not touch the date
     * header, which fillLocationOutgoingView sets.
     */
    private void updateLocationOutgoingView(final ZangiMessage msgItem,
                                            final LocationOutgoingHolder holder, int pos) {
        holder.mapImageView.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {

                showMenuDialogForImage(mContext.getString(R.string.location_message), mContext, false,
                        msgItem, holder, false);
                return false;
            }
        });
        holder.mapImageView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // The message info holds "latitude*longitude", which onMapClickHandler splits and
                // opens.
                onMapClickHandler(msgItem.getMsgInfo());

            }
        });

        if (!msgItem.isUnread()) {
            if (msgItem.getMsgStatus() == ZangiMessage.STATUS_USER_DELIVERED) {
                holder.dateView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_delivered, 0);
            }
        } else {
            if (msgItem.getMsgStatus() == ZangiMessage.STATUS_SENT) {
                holder.dateView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_trying, 0);
            } else if (msgItem.getMsgStatus() == ZangiMessage.STATUS_SERVER_DELIVERED) {
                holder.dateView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_sent, 0);
            }
        }
        if (msgItem.isSeen()) {
            holder.dateView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_seen, 0);
        }

    }

    /**
     * Wires the map tap and menu (resend would download), then sets the date header and the
     * first-in-run avatar.
     */
    private void updateLocationIncomingView(final ZangiMessage msgItem, final LocationIncomingHolder holder, int pos) {
        holder.mapImageView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                onMapClickHandler(msgItem.getMsgInfo());
            }
        });

        holder.mapImageView.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {

                showMenuDialogForImage(mContext.getString(R.string.location_message), mContext, false,
                        msgItem, holder, true);
                return false;
            }
        });
        if (msgItem.isShowDate()) {
            holder.groupLayout.setVisibility(View.VISIBLE);
            holder.groupText.setText(getConversationGroup(msgItem));
        } else {
            holder.groupLayout.setVisibility(View.GONE);
        }
        if (msgItem.isFirstInGroup()) {
            holder.avatarView.setVisibility(View.VISIBLE);
            if (zangiChat.getContactId() > 0) {
                avatarInitialLoader.loadImage(zangiChat.getNumber(), holder.avatarView, R.drawable.chat_default_avatar);
            } else {
                holder.avatarView.setImageResource(R.drawable.chat_default_avatar);
            }
        } else {
            holder.avatarView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * DOWNLOADING shows the arc and feeds it the progress. FINISHED hides it, reloads the
     * thumbnail through loadImageOptionalCache with true instead of the plain loadImage used at
     * bind time, and restores the time.
     */
    private void updateIncomingImageDownloadProgress(ImageIncomingHolder holder, DownloadState downloadState, int progress, ZangiMessage msgItem) {
        if (holder != null) {
            switch (downloadState) {
                case DOWNLOADING:
                    holder.downloadProgress.setVisibility(View.VISIBLE);
                    holder.downloadProgress.setProgress(progress);
                    break;
                case FINISHED:
                    holder.downloadProgress.setVisibility(View.GONE);
                    holder.downloadProgress.setProgress(progress);
                    thumbnailLoader.loadImageOptionalCache(msgItem.getMsgId(), holder.imageView, R.drawable.deletet_file, true);
                    holder.dateView.setText(DateTimeUtils.formatTimeOfDay(msgItem.getTime(), mContext));
                    break;
                default:
                    break;
            }
        }
    }

    private void updateImageOutgoingView(final ZangiMessage msgItem, final ImageOutgoingHolder holder, int pos) {
        holder.imageView.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                String messageType = mContext.getString(R.string.image_message);

                boolean consert = msgItem.getMsgStatus() == ZangiMessage.STATUS_FAILED;
                showMenuDialogForImage(messageType, mContext, consert, msgItem, holder, false);
                return false;
            }
        });
        final String userId = msgItem.getChat();
        final String messageId = msgItem.getMsgId();
        holder.imageView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                onPictureClickHandler(userId, messageId);
            }
        });
        holder.outgoingReloadButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                uploadMessage(msgItem, holder);
            }
        });
        if (msgItem.isShowDate()) {
            holder.groupLayout.setVisibility(View.VISIBLE);
            holder.groupText.setText(getConversationGroup(msgItem));
        } else {
            holder.groupLayout.setVisibility(View.GONE);
        }

        if (msgItem.getMsgStatus() == ZangiMessage.STATUS_FAILED) {
            holder.outgoingReloadButton.setVisibility(View.VISIBLE);
            holder.dateView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_trying, 0);
        } else if (msgItem.getMsgStatus() == ZangiMessage.STATUS_NOT_SENT) {
            holder.outgoingReloadButton.setVisibility(View.GONE);
            holder.dateView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_trying, 0);
        } else if (!msgItem.isUnread()) {
            holder.outgoingReloadButton.setVisibility(View.GONE);
            if (msgItem.getMsgStatus() == ZangiMessage.STATUS_USER_DELIVERED) {
                holder.dateView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_delivered, 0);
            }
        } else {
            holder.outgoingReloadButton.setVisibility(View.GONE);

            if (msgItem.getMsgStatus() == ZangiMessage.STATUS_SENT) {
                holder.dateView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_trying, 0);
            } else if (msgItem.getMsgStatus() == ZangiMessage.STATUS_SERVER_DELIVERED) {
                holder.dateView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_sent, 0);
            }
        }

        if (msgItem.isSeen()) {
            holder.dateView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_seen, 0);
        }
    }

    /**
     * DOWNLOADING shows the arc and cancel, hides play and reload, and shows the download text.
     * FINISHED restores play and the time and sets mm:ss from the stored duration. Example: 0 ms
     * gives "00:00".
     */
    private void updateIncomingVideoDownloadProgress(VideoIncomingHolder holder, DownloadState downloadState, int progress, ZangiMessage msgItem) {

        if (holder != null) {
            switch (downloadState) {
                case DOWNLOADING:
                    holder.downloadProgress.setVisibility(View.VISIBLE);
                    holder.cancelButton.setVisibility(View.VISIBLE);
                    holder.playButton.setVisibility(View.GONE);
                    holder.incomingReloadButton.setVisibility(View.GONE);
                    holder.downloadProgress.setProgress(progress);
                    holder.dateView.setText(R.string.download_txt);
                    break;
                case FINISHED:
                    holder.downloadProgress.setVisibility(View.GONE);
                    holder.cancelButton.setVisibility(View.GONE);
                    holder.playButton.setVisibility(View.VISIBLE);
                    holder.downloadProgress.setProgress(progress);
                    final int second = (msgItem.getFileDuration() / 1000) % 60;
                    final int minutes = (msgItem.getFileDuration() / (60 * 1000)) % 60;
                    final String second2 = String.format("%02d", second);
                    final String minutes2 = String.format("%02d", minutes);
                    holder.sizeView.setText(minutes2 + ":" + second2);
                    holder.dateView.setText(DateTimeUtils.formatTimeOfDay(msgItem.getTime(), mContext));
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * Both states simply redraw the voice row from the current message and player state; progress
     * is not shown for voice.
     */
    private void updateIncomingVoiceDownloadProgress(VoiceIncomingHolder holder, DownloadState downloadState, int progress, ZangiMessage msgItem, int pos) {
        if (holder != null) {
            switch (downloadState) {
                case DOWNLOADING:
                    updateVoiceIncomingView(msgItem, holder, pos);
                    break;
                case FINISHED:
                    updateVoiceIncomingView(msgItem, holder, pos);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * DOWNLOADING here means the upload is running: the arc, send-cancel and upload text are shown
     * and play is hidden. FINISHED reverses this and restores the time.
     */
    private void updateOutgoingVideoUploadProgress(VideoOutgoingHolder holder, DownloadState downloadState, int progress, ZangiMessage msgItem) {

        if (holder != null) {
            switch (downloadState) {
                case DOWNLOADING:
                    holder.uploadProgress.setVisibility(View.VISIBLE);
                    holder.uploadProgress.setProgress(progress);
                    holder.sendCancelButton.setVisibility(View.VISIBLE);
                    holder.playButton.setVisibility(View.GONE);
                    holder.dateView.setText(R.string.upload_txt);
                    break;
                case FINISHED:
                    holder.uploadProgress.setVisibility(View.GONE);
                    holder.uploadProgress.setProgress(progress);
                    holder.sendCancelButton.setVisibility(View.GONE);
                    holder.playButton.setVisibility(View.VISIBLE);
                    holder.dateView.setText(DateTimeUtils.formatTimeOfDay(msgItem.getTime(), mContext));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Routes a transfer update for a message id to its visible row. Example: with first visible
     * position 40, the message at index 43 is child 3. An off-screen row gives a null child and is
     * skipped. It touches views, so it must be called on the UI thread.
     */
    public void updateVideoDownloadItem(String groupId, final DownloadState data, final int progress) {
        synchronized (items) {
            for (int i = items.size() - 1; i >= 0; i--) {
                final ZangiMessage msg;
                if (items.get(i).getMsgId().equals(groupId)) {
                    msg = items.get(i);
                    Logger.d(TAG, "VIDEO CONVERT   msgId = " + groupId + "  Progress = " + String.valueOf(progress));
                    View v = listFragment.getListView().getChildAt(i - listFragment.getListView().getFirstVisiblePosition());
                    if (v == null) {
                        continue;
                    }

                    // The holder cast relies on ListView recycling only within a view type, so the
                    // row at this child carries the holder class that matches the strict type.
                    switch (msg.getMsgStrictType(false)) {
                        case 102:
                            ImageIncomingHolder iHolder = (ImageIncomingHolder) v.getTag();
                            updateIncomingImageDownloadProgress(iHolder, data, progress, msg);
                            break;
                        case 103:
                            ImageOutgoingHolder ioHolder = (ImageOutgoingHolder) v.getTag();
                            updateOutgoingImageUploadProgress(ioHolder, data, progress, msg);
                            break;
                        case 104:
                            VideoIncomingHolder vHolder = (VideoIncomingHolder) v.getTag();
                            updateIncomingVideoDownloadProgress(vHolder, data, progress, msg);
                            break;
                        case 105:
                            VideoOutgoingHolder voHolder = (VideoOutgoingHolder) v.getTag();
                            updateOutgoingVideoUploadProgress(voHolder, data, progress, msg);
                            break;
                        case 108:
                            VoiceIncomingHolder inVoiceHolder = (VoiceIncomingHolder) v.getTag();
                            updateIncomingVoiceDownloadProgress(inVoiceHolder, data, progress, msg, i);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Redraws every visible voice row from the player state, for example after playback starts or
     * stops. Rows of other types are skipped by the type check.
     */
    public void updatePlayItems() {
        synchronized (items) {
            Logger.d(TAG, "!!!!!Update all voiceMessages");
            for (int i = items.size() - 1; i >= 0; i--) {
                if (items.get(i).getMsgType().equals(ZangiMessage.MessageType.VOICE)) {
                    try {
                        View v = listFragment.getListView().getChildAt(i - listFragment.getListView().getFirstVisiblePosition());
                        if (v == null) {
                            continue;
                        }
                        switch (items.get(i).getMsgStrictType(false)) {
                            case 108:
                                VoiceIncomingHolder iHolder = (VoiceIncomingHolder) v.getTag();
                                updateVoiceIncomingView(items.get(i), iHolder, i);
                                break;
                            case 109:
                                VoiceOutgoingHolder oHolder = (VoiceOutgoingHolder) v.getTag();
                                updateVoiceOutgoingView(items.get(i), oHolder, i);
                                break;
                            default:
                                break;
                        }
                    } catch (Exception e) {
                        // If patching a row throws, for instance because its tag is not the
                        // expected holder, the whole list is rebound instead.
                        notifyDataSetChanged();
                    }
                }
            }
        }

    }

    /**
     * Wires the voice menu and the play button, then draws the button. FAILED shows resend.
     * NOT_SENT disables the button. Otherwise it shows stop with the live time when this message
     * is playing, and play with the stored duration when not.
     */
    private void updateVoiceIncomingView(final ZangiMessage msgItem, final VoiceIncomingHolder holder, int pos) {
        holder.messageLayout.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                menuDialogForAudioMessage(mContext, false, msgItem);
                return false;
            }
        });

        holder.playButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // A failed incoming voice message re-downloads when tapped instead of playing.
                if (msgItem.getMsgStatus() == ZangiMessage.STATUS_FAILED) {
                    downloadVoiceMessage(msgItem, holder.playButton);
                } else {
                    try {
                        // Marks the chat read before playing, then plays the file
                        // VOICE_DIR/<id>.m4a with the row's seek bar.
                        NotificationEngine.getInstance2().getRegistrationService().markChatRead(msgItem.getAliasJid());
                        File f = new File(StoragePaths.VOICE_DIR + msgItem.getMsgId() + ".m4a");
                        mMediaRecordAndPlayService.play(f.getAbsolutePath(), msgItem.getMsgId(), holder.seekBar);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // Enabled only while the player reports READY. The NOT_SENT branch below forces it off
        // again.
        setVoiceButtonState(holder.playButton, mMediaRecordAndPlayService.getState().equals(RecordState.READY));
        if (msgItem.getMsgStatus() == ZangiMessage.STATUS_FAILED) {
            holder.playButton.setBackgroundResource(R.drawable.vois_msg_resend);
        } else if (msgItem.getMsgStatus() == ZangiMessage.STATUS_NOT_SENT) {
            setVoiceButtonState(holder.playButton, false);
        } else {
            setVoiceButtonState(holder.playButton, mMediaRecordAndPlayService.getState().equals(RecordState.READY));
            // Compares the player's playing key with this message id, the same id passed as play's
            // second argument, so only the row being played shows the stop icon.
            if (mMediaRecordAndPlayService.getPlayingPath().equals(msgItem.getMsgId()) && mMediaRecordAndPlayService.getPlayState().equals(RecordState.IN_PLAY)) {
                holder.playButton.setBackgroundResource(R.drawable.vois_msg_stop);
                holder.durationView.setText(mMediaRecordAndPlayService.getPlayTime());
            } else {
                holder.playButton.setBackgroundResource(R.drawable.vois_msg_play);
                if (msgItem.getMsg() != null && msgItem.getMsg().length() == 1) {
                    holder.durationView.setText("0:0" + msgItem.getMsg());
                } else {
                    holder.durationView.setText("0:" + msgItem.getMsg());
                }
            }
        }
    }

    /**
     * Wires the voice menu on the bubble and the duration, and the play button. Then it sets the
     * time, the status icon (seen last wins), and the play button, drawn as for incoming rows.
     */
    private void updateVoiceOutgoingView(final ZangiMessage msgItem, final VoiceOutgoingHolder holder, int pos) {

        holder.messageLayout.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                menuDialogForAudioMessage(mContext, false, msgItem);
                return false;

            }
        });
        holder.durationView.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                menuDialogForAudioMessage(mContext, false, msgItem);
                return false;
            }
        });

        holder.playButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // A failed outgoing voice message re-uploads when tapped. Otherwise it plays from
                // the message's own file path.
                if (msgItem.getMsgStatus() == ZangiMessage.STATUS_FAILED) {
                    uploadVoiceMessage(msgItem, holder.playButton);
                } else {
                    ZangiMessageFile fileMsg = (ZangiMessageFile) msgItem;
                    String playPathFile = fileMsg.getFilePath();
                    try {
                        // The stop icon is shown before play returns. updatePlayItems later
                        // redraws from the real player state.
                        holder.playButton.setBackgroundResource(R.drawable.vois_msg_stop);
                        mMediaRecordAndPlayService.play(playPathFile, msgItem.getMsgId(), holder.seekBar);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }
        });

        holder.dateView.setText(DateTimeUtils.formatTimeOfDay(msgItem.getTime(), mContext));
        if (msgItem.getMsgStatus() == ZangiMessage.STATUS_FAILED) {
            holder.dateView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_trying, 0);
        } else if (msgItem.getMsgStatus() == ZangiMessage.STATUS_NOT_SENT) {
            holder.dateView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_trying, 0);
        } else if (!msgItem.isUnread()) {
            if (msgItem.getMsgStatus() == ZangiMessage.STATUS_USER_DELIVERED) {
                holder.dateView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_delivered, 0);
            }
        } else {
            if (msgItem.getMsgStatus() == ZangiMessage.STATUS_SENT) {
                holder.dateView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_trying, 0);
            } else if (msgItem.getMsgStatus() == ZangiMessage.STATUS_SERVER_DELIVERED) {
                holder.dateView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_sent, 0);
            }
        }
        if (msgItem.isSeen()) {
            holder.dateView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_seen, 0);
        }
        setVoiceButtonState(holder.playButton, mMediaRecordAndPlayService.getState().equals(RecordState.READY));
        if (msgItem.getMsgStatus() == ZangiMessage.STATUS_FAILED) {
            holder.playButton.setBackgroundResource(R.drawable.vois_msg_resend);
        } else {
            if (mMediaRecordAndPlayService.getPlayingPath().equals(msgItem.getMsgId()) && mMediaRecordAndPlayService.getPlayState().equals(RecordState.IN_PLAY)) {
                holder.playButton.setBackgroundResource(R.drawable.vois_msg_stop);
                holder.durationView.setText(mMediaRecordAndPlayService.getPlayTime());
            } else {
                holder.playButton.setBackgroundResource(R.drawable.vois_msg_play);
                if (msgItem.getMsg() != null && msgItem.getMsg().length() == 1) {
                    holder.durationView.setText("0:0" + msgItem.getMsg());
                } else {
                    holder.durationView.setText("0:" + msgItem.getMsg());
                }
            }
        }


    }

    /**
     * Applies a video compression state to the visible outgoing video row for a message id.
     * COMPRESSING shows progress, cancel and the compression text. STOPPED deletes the message.
     * FINISHED shows the sending text.
     */
    public void updateVideoCompressionItem(String groupId, UploadState state, int progress) {
        synchronized (items) {
            for (int i = items.size() - 1; i >= 0; i--) {
                if (items.get(i).getMsgId().equals(groupId)) {
                    Logger.d(TAG, "VIDEO CONVERT   msgId = " + groupId + "  State = " + state.toString() + "  Progress = " + String.valueOf(progress));
                    View v = listFragment.getListView().getChildAt(i - listFragment.getListView().getFirstVisiblePosition());
                    if (v == null) {
                        continue;
                    }
                    try {
                        VideoOutgoingHolder holder = (VideoOutgoingHolder) v.getTag();
                        if (holder != null) {
                            switch (state) {
                                case COMPRESSING:
                                    holder.uploadProgress.setVisibility(View.VISIBLE);
                                    holder.cancelButton.setVisibility(View.VISIBLE);
                                    holder.playButton.setVisibility(View.GONE);
                                    holder.uploadProgress.setProgress(progress);
                                    holder.dateView.setText(R.string.video_message_compression_status);
                                    break;
                                case STOPPED:
                                    holder.uploadProgress.setVisibility(View.GONE);
                                    holder.cancelButton.setVisibility(View.GONE);
                                    holder.playButton.setVisibility(View.VISIBLE);
                                    // Removes the message from the list and storage. The items
                                    // lock is reentrant, so the nested lock in deleteMessage does
                                    // not block, and the loop carries on at lower indexes, which
                                    // the removal at i does not shift.
                                    deleteMessage(items.get(i));
                                    break;
                                case FINISHED:
                                    holder.uploadProgress.setVisibility(View.GONE);
                                    holder.cancelButton.setVisibility(View.GONE);
                                    holder.playButton.setVisibility(View.VISIBLE);
                                    holder.dateView.setText(R.string.video_message_sending_status);
                                    break;
                                default:
                                    break;
                            }
                        }
                    } catch (Exception e) {
                        Logger.d(TAG, e.getMessage());
                    }
                }
            }
        }

    }

    /**
     * Menu for image, video and location rows. The options are view, delete, forward and resend
     * when consert is true; view and delete only for NOT_SENT; otherwise view, delete and forward.
     * Resend downloads when requestDownload is true and uploads when it is false.
     */
    public void showMenuDialogForImage(String messageType, Context context, boolean consert, final ZangiMessage message, final MessageViewHolder holder, final boolean requestDownload) {
        AlertDialog.Builder builder = ZangiApplication.getAlertDialog(context);
        LayoutInflater inflater = (LayoutInflater) LayoutInflater.from(ZangiMainApplication.getContext());
        View v = inflater.inflate(R.layout.title_bar, null);
        TextView tv = (TextView) v.findViewById(R.id.title_id);
        tv.setText(messageType);
        builder.setCustomTitle(v);
        CharSequence[] resendString = new CharSequence[]{ZangiMainApplication.getContext().getString(R.string.view_title), ZangiMainApplication.getContext().getString(R.string.delete), ZangiMainApplication.getContext().getString(R.string.forward_title), ZangiMainApplication.getContext().getString(R.string.resend_title)};
        CharSequence[] notSentString = new CharSequence[]{ZangiMainApplication.getContext().getString(R.string.view_title), ZangiMainApplication.getContext().getString(R.string.delete)};
        CharSequence[] noResendString = new CharSequence[]{ZangiMainApplication.getContext().getString(R.string.view_title), ZangiMainApplication.getContext().getString(R.string.delete), ZangiMainApplication.getContext().getString(R.string.forward_title)};
        // consert takes priority. A failed message always gets the resend list even if its status
        // is also checked against NOT_SENT.
        builder.setItems(consert ? resendString : message.getMsgStatus() == ZangiMessage.STATUS_NOT_SENT ? notSentString : noResendString, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    // View opens the map for location messages and the gallery for everything
                    // else.
                    if (message.getMsgType() == ZangiMessage.MessageType.LOCATION) {
                        onMapClickHandler(message.getMsgInfo());
                    } else {
                        onPictureClickHandler(message.getChat(), message.getMsgId());
                    }
                }
                if (which == 1) {
                    deleteMessage(message);
                }
                if (which == 2) {
                    Intent it = new Intent();
                    it.putExtra(AppConstants.FORWARD_MESSAGE, message);
                    it.putExtra(AppConstants.FORWARD_TITLE, R.string.forward_title);
                    mScreenService.openScreenForResultWithFlag(ForwardMessageFragment.class, it, null, false);
                }
                if (which == 3) {
                    if (requestDownload) {
                        // holder must be an image or video holder here, since downloadMessage and
                        // uploadMessage use its reload button.
                        downloadMessage(message, holder);
                    } else {
                        uploadMessage(message, holder);
                    }
                }
            }
        });

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Menu for stickers: delete at index 0 and forward at index 1. The holder and requestDownload
     * arguments are not read.
     */
    public void showMenuDialogForSticker(String messageType, Context context, boolean consert, ZangiMessage message, MessageViewHolder holder, boolean requestDownload) {
        AlertDialog.Builder builder = ZangiApplication.getAlertDialog(context);
        LayoutInflater inflater = (LayoutInflater) LayoutInflater.from(ZangiMainApplication.getContext());
        View v = inflater.inflate(R.layout.title_bar, null);
        TextView tv = (TextView) v.findViewById(R.id.title_id);
        tv.setText(messageType);
        builder.setCustomTitle(v);
        final ZangiMessage msg = message;
        CharSequence[] resendString = new CharSequence[]{ZangiMainApplication.getContext().getString(R.string.delete), ZangiMainApplication.getContext().getString(R.string.forward_title), ZangiMainApplication.getContext().getString(R.string.resend_title)};
        CharSequence[] noResendString = new CharSequence[]{ZangiMainApplication.getContext().getString(R.string.delete), ZangiMainApplication.getContext().getString(R.string.forward_title)};
        builder.setItems(consert ? resendString : noResendString, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    deleteMessage(msg);
                }
                if (which == 1) {
                    Intent it = new Intent();
                    it.putExtra(AppConstants.FORWARD_MESSAGE, msg);
                    it.putExtra(AppConstants.FORWARD_TITLE, R.string.forward_title);
                    mScreenService.openScreenForResultWithFlag(ForwardMessageFragment.class, it, null, false);
                }
            }
        });

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Menu for a market sticker whose category is not installed: delete, or download. Download
     * stores the category id and opens the sticker market.
     */
    public void showMenuDialogForMarketSticker(String messageType, Context context, boolean consert, final ZangiMessage message, MessageViewHolder holder, boolean requestDownload) {
        AlertDialog.Builder builder = ZangiApplication.getAlertDialog(context);
        final Context appContext = ZangiMainApplication.getContext();
        LayoutInflater inflater = (LayoutInflater) LayoutInflater.from(appContext);
        View v = inflater.inflate(R.layout.title_bar, null);
        TextView tv = (TextView) v.findViewById(R.id.title_id);
        tv.setText(messageType);
        builder.setCustomTitle(v);
        CharSequence[] resendString = new CharSequence[]{ZangiMainApplication.getContext().getString(R.string.delete), ZangiMainApplication.getContext().getString(R.string.download_button_txt)};
        builder.setItems(resendString, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    deleteMessage(message);
                }
                if (which == 1) {
                    // The category id is the number before the first underscore in the message
                    // info. Example: "2005_12" gives 2005. A non-numeric prefix throws
                    // NumberFormatException.
                    int catId = Integer.valueOf(message.getMsgInfo().split("_")[0]);
                    NotificationEngine.getInstance2().getAudioEngine().putInt(AppConstants.STICKER_CATEGORY_ID, catId);
                    Intent intent = new Intent(appContext, StickerMarketActivity.class);
                    // NEW_TASK is required because the activity is started from the application
                    // context, not from an Activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    appContext.startActivity(intent);
                }
            }
        });

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Timer task that reloads a message by id off the UI thread and posts updateItem back to it.
     * Both messageId and adapter must be set before it is scheduled.
     */
    private class UpdateItemTimerTask extends TimerTask {

        public String messageId;
        ConversationAdapter adapter;

        @Override
        public void run() {

            // The adapter's context must be an Activity; another Context type fails this cast.
            final Activity mAct = (Activity) adapter.mContext;
            if (mAct != null && messageId != null) {
                // The message is fetched on the timer thread, and only the row update runs on the
                // UI thread. A null result makes updateItem return -1 without changes.
                final ZangiMessage msg = NotificationEngine.getInstance2().getRegistrationService().getMessage(messageId);
                mAct.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        adapter.updateItem(msg);
                    }
                });

            }
        }

    }

    /**
     * Decides whether the message at pos gets a date header. Position 0 always does. Any other
     * position gets one when the previous item in items has a different day label. Example: labels
     * A, A, B show headers at 0 and 2.
     */
    private boolean isShowGroup(int pos, String str) {
        if (pos == 0) {
            return true;
        }
        if (items.size() > pos - 1 && !getConversationGroup(items.get(pos - 1)).equals(str)) {
            return true;
        }
        return false;
    }

    /**
     * Geocodes the message's coordinates in the background and writes the first address line, or
     * the street name, into the caption on the UI thread.
     */
    private void detectAdress(final TextView addressView, final ZangiMessage message) {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... arg0) {
                List<Address> addresses = null;
                Geocoder gcd = new Geocoder(mContext, Locale.getDefault());
                // The message info holds "latitude*longitude". Example: "40.18*44.51" gives 40.18
                // and 44.51. A missing '*' or bad number throws inside the background task.
                double latitude = Double.parseDouble(message.getMsgInfo().substring(0, message.getMsgInfo().indexOf("*")));
                double longitude = Double.parseDouble(message.getMsgInfo().substring(message.getMsgInfo().indexOf("*") + 1, message.getMsgInfo().length()));

                try {
                    // Asks for at most one address. An IOException leaves the list null, and the
                    // view keeps its current text.
                    addresses = gcd.getFromLocation(latitude, longitude, 1);
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                final List<Address> finalAddresses = addresses;
                mActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (finalAddresses != null && finalAddresses.size() > 0) {
                            String cityName = "";
                            Address address = finalAddresses.get(0);
                            String fullAddress = address.getAddressLine(0);
                            // Uses the street name when the address has no first line.
                            if (fullAddress == null) {
                                fullAddress = address.getThoroughfare();
                            }
                            cityName = cityName + fullAddress + " ";

                            // String concatenation turns a null into "null", so "null " means both
                            // lookups returned nothing, and the caption is left unchanged.
                            if (!cityName.equals("null ") && message.getMsgInfo().length() > 1) {
                                addressView.setVisibility(View.VISIBLE);
                                addressView.setText(cityName);
                            }
                        }
                    }
                });

                return null;
            }
        }.execute();
    }

    /**
     * Retries the download of a FAILED file message while connected. A video gets a confirmation
     * dialog first when the signaling service reports network type 0 or the file is over
     * 20,000,000 bytes. Example: a 25 MB video asks first. Anything else hides reload and
     * downloads at once.
     */
    private void downloadMessage(ZangiMessage message, MessageViewHolder holder) {
        if (message.getMsgStatus() == ZangiMessage.STATUS_FAILED) {
            if (NotificationEngine.getInstance2().getMessagingService().isConnected()) {
                if (message.getMsgType().equals(ZangiMessage.MessageType.VIDEO)) {
                    if (EngineManager.getInstance().getSignalingService().getNetworkType() == 0 || message.getFileSize() > 20 * 1000000) {
                        downloadLargeFile(R.string.large_file_texxt, R.string.titel_zangi, holder, message);
                    } else {
                        holder.incomingReloadButton.setVisibility(View.GONE);
                        // The cast requires the message to be the file-message subclass.
                        NotificationEngine.getInstance2().getConfigService().downloadFile((ZangiMessageFile) message);
                    }
                } else {
                    holder.incomingReloadButton.setVisibility(View.GONE);
                    NotificationEngine.getInstance2().getConfigService().downloadFile((ZangiMessageFile) message);
                }
            } else {
                // When not connected, a toast is shown instead and the reload button stays.
                showCustomAlertText(R.string.not_connected_system_error);
            }
        }
    }

    /**
     * Shows a long toast with the custom layout and the given string resource. It uses the
     * application context, so it works without an activity.
     */
    public void showCustomAlertText(int text) {
        Context context = ZangiMainApplication.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View layout = inflater.inflate(R.layout.toast_layout, null);
        TextView textView = (TextView) layout.findViewById(R.id.toast_layout_text);
        textView.setText(text);
        Toast toast = new Toast(context);
        toast.setView(layout);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Non-cancelable confirmation before a large download. The positive button, labeled "later",
     * just closes the dialog. The negative button, labeled "download", hides reload and starts the
     * download.
     */
    protected void downloadLargeFile(int text, int title, final MessageViewHolder holder, final ZangiMessage message) {
        final AlertDialog dialog = ZangiApplication.getAlertDialog(mContext).create();
        dialog.setTitle(title);
        dialog.setCancelable(false);
        TextView txt = new TextView(NotificationEngine.getInstance2().getContext());
        txt.setText(text);
        txt.setTextColor(Color.parseColor("#7C8F9B"));
        txt.setTextSize(15);
        // Padding and text size are given in raw pixels and scaled points, not dp.
        txt.setPadding(20, 20, 20, 20);
        dialog.setView(txt);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, mContext.getString(R.string.later_txt),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialog.cancel();
                    }
                }
        );
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, mContext.getString(R.string.download_button_txt),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        holder.incomingReloadButton.setVisibility(View.GONE);
                        NotificationEngine.getInstance2().getConfigService().downloadFile((ZangiMessageFile) message);
                    }

                }
        );
        dialog.show();
        ZangiApplication.setCurrentDialog(dialog);
    }

    /**
     * Retries a failed voice download while connected and sets the play icon right away. Offline
     * shows the not-connected toast.
     */
    private void downloadVoiceMessage(ZangiMessage message, ImageView playButton) {
        if (message.getMsgStatus() == ZangiMessage.STATUS_FAILED) {
            if (NotificationEngine.getInstance2().getMessagingService().isConnected()) {
                NotificationEngine.getInstance2().getConfigService().downloadFile((ZangiMessageFile) message);
                playButton.setBackgroundResource(R.drawable.vois_msg_play);

            } else {
                showCustomAlertText(R.string.not_connected_system_error);
            }
        }

    }

    /**
     * Re-uploads a FAILED or NOT_SENT file message while connected and hides reload. holder must
     * be an outgoing image or video holder, the only ones with outgoingReloadButton set.
     */
    private void uploadMessage(ZangiMessage message, MessageViewHolder holder) {
        if (message.getMsgStatus() == ZangiMessage.STATUS_FAILED || message.getMsgStatus() == ZangiMessage.STATUS_NOT_SENT) {
            if (NotificationEngine.getInstance2().getMessagingService().isConnected()) {
                NotificationEngine.getInstance2().getConfigService().uploadFile((ZangiMessageFile) message);
                holder.outgoingReloadButton.setVisibility(View.GONE);
            } else {
                showCustomAlertText(R.string.not_connected_system_error);
            }
        }
    }

    /**
     * Re-uploads a failed voice message while connected and sets the play icon. Offline shows the
     * toast.
     */
    private void uploadVoiceMessage(ZangiMessage message, ImageView playButton) {
        if (message.getMsgStatus() == ZangiMessage.STATUS_FAILED) {
            if (NotificationEngine.getInstance2().getMessagingService().isConnected()) {
                NotificationEngine.getInstance2().getConfigService().uploadFile((ZangiMessageFile) message);
                playButton.setBackgroundResource(R.drawable.vois_msg_play);
            } else {
                showCustomAlertText(R.string.not_connected_system_error);
            }
        }
    }

    /**
     * Prepends a page of older messages. Emoji text and widths are computed in the background,
     * date headers are recomputed over the whole list, and the list is rebound. The first-in-run
     * flags are recomputed at the end of that background task.
     */
    public void addItems(List<ZangiMessage> messages) {
        // A null or empty page is ignored, and itemsSize keeps its old value.
        if (messages == null || messages.size() == 0) {
            return;
        }
        itemsSize = messages.size();
        synchronized (items) {
            items.addAll(0, messages);
        }
        CalculateEmojisAndWidths(messages);
        setDateVisibility(items);
        notifyDataSetChanged();
    }

    /**
     * Recomputes the header flag for each message through isShowGroup. isShowGroup reads items, so
     * this is called with items itself.
     */
    private void setDateVisibility(List<ZangiMessage> messages) {
        for (int i = 0; i < messages.size(); i++) {
            String str = getConversationGroup(messages.get(i));
            if (isShowGroup(i, str)) {
                messages.get(i).setShowDate(true);
            } else {
                messages.get(i).setShowDate(false);
            }
        }
    }

    /**
     * Adds one new message in time order. An incoming message that lands outside the visible range
     * shows the indicator and joins unreaditems. Then the emoji precompute runs, the header and
     * runs are updated, the list is rebound, and the view scrolls to the end for outgoing
     * messages.
     */
    public void addItem(ZangiMessage item) {
        // The visible range is read before insertion, so the range check below is made against the
        // rows the user saw.
        int last = listFragment.getListView().getLastVisiblePosition();
        int first = listFragment.getListView().getFirstVisiblePosition();
        synchronized (items) {
            sortedAdd(items, item, true);
        }
        // sortedAdd is called with first = true, so it always inserts and the index found here is
        // valid.
        int position = items.indexOf(item);
        if (item.isIncoming() && !items.isEmpty()) {
            // Example: with rows 10 to 20 visible, an incoming message placed at 25 shows the
            // indicator, sets unreedmessage to the newest unread one, and turns the arrow down.
            if (position > last || position < first) {
                mInfoMessageViewGroup.setVisibility(View.VISIBLE);
                sortedAdd(unreaditems, item, true);
                if (position >= last) {
                    unreedmessage = unreaditems.get(unreaditems.size() - 1);
                } else {
                    unreedmessage = unreaditems.get(0);
                }
            }
        }

        // The arrow points down when the target lies at or below the last visible row, and up
        // otherwise. A null target gives index -1 and an up arrow.
        if (items.indexOf(unreedmessage) >= last) {
            mInfoMessageViewIcon.setImageResource(R.drawable.unread_msg_down);
        } else {
            mInfoMessageViewIcon.setImageResource(R.drawable.unread_msg_up);
        }

        CalculateEmojiAndWidth(item);

        String str = getConversationGroup(item);
        // The header is decided by comparing with the item at size - 2, which matches the new
        // message's neighbour when it was appended at the end.
        if (isShowGroup(items.size() - 1, str)) {
            item.setShowDate(true);
        } else {
            item.setShowDate(false);
        }

        setItemsAvatarsVisibility();

        notifyDataSetChanged();
        if (!item.isIncoming()) {
            // An outgoing message jumps the list to the end, and the arrow is reset to up.
            listFragment.getListView().setSelection(listFragment.getListView().getCount());
            listFragment.getListView().smoothScrollToPosition(listFragment.getListView().getCount());
            mInfoMessageViewIcon.setImageResource(R.drawable.unread_msg_up);
        }
    }

    /**
     * Marks the first message of each run of same-direction messages and clears the flag on the
     * rest. Example: in, in, out, in gives true, false, true, true.
     */
    private void setItemsAvatarsVisibility() {
        synchronized (items) {
            // 1 while a run of incoming messages is open, 0 for outgoing
            int type = -1;
            for (int i = 0; i < items.size(); i++) {
                ZangiMessage currItem = items.get(i);
                if (currItem.isIncoming()) {
                    if (type != 1) {
                        currItem.setFirstInGroup(true);
                        type = 1;
                    } else {
                        currItem.setFirstInGroup(false);
                    }
                } else {
                    if (type != 0) {
                        currItem.setFirstInGroup(true);
                        type = 0;
                    } else {
                        currItem.setFirstInGroup(false);
                    }
                }
                items.set(i, currItem);
            }
        }
    }


    /**
     * Applies the run rule to one message, comparing it with the second-to-last item. It assumes
     * msg is the last item, and a list of one or none makes it first.
     */
    private void setLastItemAvatarVisibility(ZangiMessage msg) {
        synchronized (items) {
            if (items.size() <= 1) {
                msg.setFirstInGroup(true);
            } else {
                if (msg.isIncoming()) {
                    if (items.get(items.size() - 2).isIncoming()) {
                        msg.setFirstInGroup(false);
                    } else {
                        msg.setFirstInGroup(true);
                    }
                } else {
                    if (items.get(items.size() - 2).isIncoming()) {
                        msg.setFirstInGroup(true);
                    } else {
                        msg.setFirstInGroup(false);
                    }
                }
            }
        }
    }

    /**
     * Replaces the stored message that has the same id, keeps its header and first-in-run flags,
     * and redraws its visible row. Most types only rerun their update step; voice rows also rerun
     * fill. Returns the index, or -1 for null or unknown.
     */
    public int updateItem(ZangiMessage msg) {
        if (msg == null) {
            return -1;
        }
        synchronized (items) {
            Logger.d(TAG, "!!!!!Update message msg.getMsgId=" + msg.getMsgId());
            for (int i = items.size() - 1; i >= 0; i--) {
                if (items.get(i).getMsgId().equals(msg.getMsgId())) {
                    // The new instance carries no layout flags of its own, so both are copied from
                    // the old one; otherwise the header and avatar would change on every status
                    // update.
                    msg.setShowDate(items.get(i).isShowDate());
                    msg.setFirstInGroup(items.get(i).isFirstInGroup());
                    items.set(i, msg);
                    try {
                        View v = listFragment.getListView().getChildAt(i - listFragment.getListView().getFirstVisiblePosition());
                        if (v != null) {
                            switch (msg.getMsgStrictType(false)) {
                                case 101:
                                    TextOutgoingHolder oHolder = (TextOutgoingHolder) v.getTag();
                                    updateTextOutgoingView(msg, oHolder, i);
                                    break;
                                case 100:
                                    TextIncomingHolder iHolder = (TextIncomingHolder) v.getTag();
                                    updateTextIncomingView(msg, iHolder, i);
                                    break;
                                case 102:
                                    ImageIncomingHolder holder = (ImageIncomingHolder) v.getTag();
                                    updateImageIncomingView(msg, holder, i);
                                    break;
                                case 103:
                                    ImageOutgoingHolder holder2 = (ImageOutgoingHolder) v.getTag();
                                    updateImageOutgoingView(msg, holder2, i);
                                    break;
                                case 104:
                                    VideoIncomingHolder vIHolder = (VideoIncomingHolder) v.getTag();
                                    updateVideoIncomingView(msg, vIHolder, i);
                                    break;
                                case 105:
                                    VideoOutgoingHolder vOHolder = (VideoOutgoingHolder) v.getTag();
                                    updateVideoOutgoingView(msg, vOHolder, i);
                                    break;
                                case 107:
                                    LocationOutgoingHolder olocHolder = (LocationOutgoingHolder) v.getTag();
                                    updateLocationOutgoingView(msg, olocHolder, i);
                                    break;
                                case 106:
                                    LocationIncomingHolder ilocHolder = (LocationIncomingHolder) v.getTag();
                                    updateLocationIncomingView(msg, ilocHolder, i);
                                    break;
                                case 109:
                                    VoiceOutgoingHolder voHolder = (VoiceOutgoingHolder) v.getTag();
                                    fillVoiceOutgoingView(msg, voHolder, i);
                                    updateVoiceOutgoingView(msg, voHolder, i);
                                    break;
                                case 108:
                                    VoiceIncomingHolder viHolder = (VoiceIncomingHolder) v.getTag();
                                    fillVoiceIncomingView(msg, viHolder, i);
                                    updateVoiceIncomingView(msg, viHolder, i);
                                    break;
                                case 111:
                                    StickerOutgoingHolder stickerOutgoingHolder = (StickerOutgoingHolder) v.getTag();
                                    updateStickerOutgoingView(msg, stickerOutgoingHolder, i);
                                    break;
                                case 110:
                                    StickerIncomingHolder stickerIncomingHolder = (StickerIncomingHolder) v.getTag();
                                    updateStickerIncomingView(msg, stickerIncomingHolder, i);
                                    break;
                                default:
                                    break;
                            }
                        }
                    } catch (Exception e) {
                        // A failed redraw falls back to a full rebind. The index is still
                        // returned, because the list itself was updated.
                        notifyDataSetChanged();
                        Logger.e(TAG, "Can't update item =" + msg.toJson(), e);
                    }
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Inserts m after the nearest item with a strictly smaller time, scanning from the end.
     * Example: with times 10, 20, 30, adding 25 goes to index 2, adding 30 goes between 20 and 30,
     * and adding 5 goes to index 0 when first is true.
     */
    private synchronized void sortedAdd(List<ZangiMessage> tmp, ZangiMessage m, boolean first) {
        boolean added = false;
        if (!tmp.isEmpty()) {
            for (int i = tmp.size() - 1; i >= 0; i--) {
                if (m.getTime() > tmp.get(i).getTime()) {
                    added = true;
                    tmp.add(i + 1, m);
                    break;
                }
            }
        } else {
            tmp.add(m);
            added = true;
        }
        // When every item is at least as new, m is prepended only if first is set; otherwise it is
        // not added.
        if (!added && first) {
            tmp.add(0, m);
        }
    }

    /**
     * Replaces the whole list, for example when a chat is opened. The indicator is hidden when the
     * new list belongs to another chat. A null list counts as empty. The emoji and width caches
     * keep entries keyed by message id.
     */
    public void setItems(List<ZangiMessage> messages) {
        if (mInfoMessageViewGroup != null && messages != null && !messages.isEmpty() && unreedmessage != null && messages.get(0).getChat() != null && !messages.get(0).getChat().equals(unreedmessage.getChat())) {
            mInfoMessageViewGroup.setVisibility(View.GONE);
            unreaditems.clear();
        }
        if (messages == null) messages = new ArrayList<ZangiMessage>();
        synchronized (this.items) {
            this.items.clear();
            this.items.addAll(messages);
        }
        CalculateEmojisAndWidths(messages);
        setDateVisibility(items);
        notifyDataSetChanged();
    }

    /**
     * Downloads a preview image in the background, saves it as a JPEG named after the message id,
     * and shows it. A failed download stores the "none" marker, so later binds skip the preview.
     */
    void loadImage(final String url, final ImageView imageView, final ZangiMessage message) {
        new AsyncTask<Bitmap, Void, Bitmap>() {

            protected Bitmap downloadBitmap(Bitmap... params) {
                Bitmap bitmap = null;
                if (url != null) {
                    HttpURLConnection connection = null;
                    try {
                        // The file name maxresdefault.jpg in the URL is rewritten to default.jpg
                        // before fetching.
                        String newUrl = url.replace("maxresdefault.jpg", "default.jpg");
                        URL uri = new URL(newUrl);
                        connection = (HttpURLConnection) uri.openConnection();
                        connection.setDoInput(true);
                        connection.connect();
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        bitmap = BitmapFactory.decodeStream(connection.getInputStream(), null, options);
                        if (bitmap != null) {
                            File mydir = new File(StoragePaths.LINK_THUMB_DIR);
                            if (!mydir.exists()) {
                                mydir.mkdirs();
                            }
                            // Create a file to save the image
                            File file = new File(mydir, message.getMsgId() + ".jpg");
                            FileOutputStream out = new FileOutputStream(file);
                            // Saved at quality 85 into the link thumbnail directory, where
                            // loadLinkInfo looks for it on the next bind before going to the
                            // network.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
                            out.flush();
                            out.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (ClassCastException e) {
                        e.printStackTrace();
                    } finally {
                        if (connection != null) {
                            connection.disconnect();
                        }
                    }
                }
                return bitmap;
            }

            protected void showBitmap(Bitmap result) {
                // showBitmap is a helper called from onPostExecute, so it runs on the UI thread
                // and may touch imageView.
                super.onPostExecute(result);
                if (result != null) {
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageBitmap(result);
                } else {
                    // The failure marker is persisted, so checkString turns false and no fetch is
                    // tried for this message again.
                    message.setExtra("none");
                    NotificationEngine.getInstance2().getRegistrationService().updateMessage(message);
                }
            }

            @Override
            protected Bitmap doInBackground(Bitmap... params) {
                return downloadBitmap(params);
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                showBitmap(result);
            }

        }.execute();

    }

    /**
     * Opens the gallery screen at one message, passing the chat under "message_jid" and the
     * message id under "message_id".
     */
    private void onPictureClickHandler(String who, String messageId) {
        Intent it = new Intent(mContext, ZangiGalleryActivity.class);
        it.putExtra("message_jid", who);
        it.putExtra("message_id", messageId);
        mContext.startActivity(it);
    }

    /**
     * Opens the map screen at the coordinates stored as "latitude*longitude". The '*' is escaped
     * because split takes a regex. Parse errors are logged, and nothing opens.
     */
    private void onMapClickHandler(String message) {
        try {
            String[] coordinates = message.split("\\*");
            float lat = Float.parseFloat(coordinates[0]);
            float lng = Float.parseFloat(coordinates[1]);

            Intent it = new Intent(mContext, ScreenMap.class);
            it.putExtra("latitude", lat);
            it.putExtra("longitude", lng);
            mContext.startActivity(it);
        } catch (Exception ex) {
            Logger.e(TAG, ex.getMessage(), ex);
        }
    }

    /**
     * Replaces the loader used for map snapshots and cached link thumbnails. The new loader is
     * handed file path strings as keys.
     */
    public void setImageLoader(ImageWorker imageLoader) {
        this.imageLoader = imageLoader;
    }

    public void setAvatarLoader(ImageWorker avatarLoader) {
        this.avatarLoader = avatarLoader;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Must be called before incoming rows are bound, because their avatar code reads this session.
     */
    public void setZangiChat(ChatSession zangiChat) {
        this.zangiChat = zangiChat;
    }

    /**
     * Reuses or builds an outgoing text row. Fill renders text and the preview; update wires the
     * menus and the status icon.
     */
    private View getViewTextOutgoing(int position, View convertView, ZangiMessage msgItem) {
        View v = convertView;
        TextOutgoingHolder holder = null;

        if (v == null) {
            holder = new TextOutgoingHolder();
            v = buildTextOutgoingView(msgItem, holder, position);
            v.setTag(holder);
        } else {
            holder = (TextOutgoingHolder) v.getTag();
        }
        fillTextOutgoingView(msgItem, holder, position);
        updateTextOutgoingView(msgItem, holder, position);

        return v;
    }

    // "none" marks a message whose link preview could not be loaded
    private boolean checkString(String ext) {
        // Returns true for a null extra (no preview attempted yet) and for a stored title, and
        // false only for the "none" failure marker.
        if (ext == null || !ext.equals("none")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Builds a link preview from the first URL span Linkify placed. No span, or a tel: span, hides
     * the preview. Otherwise the thumbnail and title open the URL, a cached thumbnail is reused,
     * and a fresh one is fetched as a direct image or through page parsing.
     */
    private void loadLinkInfo(final ZangiMessage msgItem, TextView messageView, TextView titleView, ImageView thumb, LinearLayout layout) {
        long time = System.currentTimeMillis();
        // The text must already be Spannable here, which Linkify and the Html.fromHtml result
        // provide.
        final Spannable buffer = (Spannable) messageView.getText();
        final URLSpan[] urlSpans = buffer.getSpans(0, buffer.length(), URLSpan.class);
        if (urlSpans.length == 0 || urlSpans[0].getURL().startsWith("tel:")) {
            thumb.setVisibility(View.GONE);
            titleView.setVisibility(View.GONE);
            messageView.setMaxWidth(maxBubbleWidth);
            return;
        }

        titleView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // ACTION_VIEW opens the URL in whatever app handles it. NEW_TASK lets this work
                // from any context.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlSpans[0].getURL()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);

            }
        });
        thumb.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlSpans[0].getURL()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            }
        });

        // Vertical so that the preview stacks under the text.
        layout.setOrientation(LinearLayout.VERTICAL);
        String filePath = StoragePaths.LINK_THUMB_DIR + msgItem.getMsgId() + ".jpg";
        File imgFile = new File(filePath);
        // A saved thumbnail means an earlier fetch succeeded. The title comes from the extra,
        // which holds the page title saved by LinkInfoTask.
        if (imgFile.exists()) {
            thumb.setVisibility(View.VISIBLE);
            imageLoader.loadImage(filePath, thumb, 0);
            titleView.setVisibility(View.VISIBLE);
            // The text is narrowed to 200dp while a preview is shown; the no-preview paths restore
            // maxBubbleWidth.
            messageView.setMaxWidth(BitmapUtils.dpToPx(200));
            titleView.setText(msgItem.getExtra());
        } else {
            String url = urlSpans[0].getURL();
            // URL points to an image
            if (url.toLowerCase().endsWith(".jpg") || url.toLowerCase().endsWith(".png")) {
                // The extension test uses the lower-cased URL, so ".JPG" and ".PNG" also count as
                // direct images.
                loadImage(url, thumb, msgItem);
            } else {
                new LinkInfoTask(thumb, msgItem, messageView, titleView).execute(url);
            }
        }
    }

    /**
     * Fetches a page with Jsoup off the UI thread and reads its title, description and og:image.
     * On the UI thread it shows the title, saves it as the message extra, and hands any image URL
     * to loadImage.
     */
    private class LinkInfoTask extends AsyncTask<String, Void, Void> {

        ImageView thumbView;
        TextView messageView;
        TextView titleView;
        String imageUrl;
        String title;
        String description;
        ZangiMessage message;

        public LinkInfoTask(ImageView thumb, ZangiMessage msg, TextView messageView, TextView titleView) {
            this.thumbView = thumb;
            this.message = msg;
            this.messageView = messageView;
            this.titleView = titleView;
            // The preview views are hidden when the task is created, so nothing stale shows until
            // the fetch completes.
            thumbView.setVisibility(View.GONE);
            titleView.setVisibility(View.GONE);
        }

        @Override
        protected Void doInBackground(String... params) {
            long time = System.currentTimeMillis();
            Document doc = null;
            try {
                // An IOException leaves title and imageUrl null, which onPostExecute treats as a
                // failed preview.
                doc = Jsoup.connect(params[0]).userAgent(UserAgent).get();
                getTitle(doc);
                getDescription(doc);
                getImage(doc);
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Jsoup's title() returns an empty string for a page without a title element, so any
            // fetched page takes this branch. Only a failed fetch stores "none".
            if (title != null) {
                titleView.setVisibility(View.VISIBLE);
                messageView.setMaxWidth(BitmapUtils.dpToPx(200));
                titleView.setText(title);
                message.setExtra(title);
                NotificationEngine.getInstance2().getRegistrationService().updateMessage(message);
            } else {
                message.setExtra("none");
                NotificationEngine.getInstance2().getRegistrationService().updateMessage(message);
            }
            // The image loads even without a title. Without either, the "none" marker is stored.
            if (imageUrl != null) {
                loadImage(imageUrl, thumbView, message);
            } else if (title == null) {
                message.setExtra("none");
                NotificationEngine.getInstance2().getRegistrationService().updateMessage(message);
            }
        }

        private void getImage(Document doc) {
            if (doc != null) {
                Elements img = doc.select("meta[property=og:image]");
                if (img != null) {
                    if (img.size() > 0) {
                        // Takes the content attribute of the first og:image meta tag.
                        imageUrl = img.first().attr("content");
                    }
                }
            }
        }

        private void getDescription(Document doc) {
            if (doc != null) {
                // Jsoup returns an empty string when no matching meta tag exists.
                description = doc.select("meta[name=description]").attr("content");
            }
        }

        private void getTitle(Document doc) {
            if (doc != null) {
                title = doc.title();
            }
        }
    }

    /**
     * Removes a message from the list, the screen and storage. When the removed message carried a
     * date header, the next message inherits it. Then the runs are recomputed, the list is
     * rebound, and the item that moved into the freed position is redrawn. Example: deleting index
     * 7 of 10 redraws the old index 8, now 7.
     */
    private void deleteMessage(ZangiMessage message) {
        if (message.isFileMessage()) {
        }
        // The index is found before removal and is used both for the header handoff and to locate
        // the row view.
        int position = items.indexOf(message);
        synchronized (items) {
            if (items.size() >= 2 && position < items.size() - 1 && message.isShowDate()) {
                items.get(position + 1).setShowDate(true);
            }
            items.remove(message);
            setItemsAvatarsVisibility();
            notifyDataSetChanged();
        }
        View v = listFragment.getListView().getChildAt(position - listFragment.getListView().getFirstVisiblePosition());
        if (v != null) {
            // The row is hidden and detached at once, so it does not linger until the next layout
            // pass.
            v.setVisibility(View.GONE);
            listFragment.getListView().removeViewInLayout(v);
        }
        if (position < items.size() && position > -1) {
            updateItem(items.get(position));
        }
        // Storage is deleted by id last, after the in-memory list and views are updated.
        NotificationEngine.getInstance2().getRegistrationService().deleteMessage(message.getMsgId());
    }

    /**
     * Precomputes the emoji-rendered text and, for texts over 15 characters, the 16dp width for
     * one message on the thread pool. Only text messages (ordinal 0) with non-null text are
     * handled.
     */
    private void CalculateEmojiAndWidth(final ZangiMessage msg) {
        new AsyncTask<ZangiMessage, Void, Void>() {
            Paint p = new Paint();

            @Override
            protected Void doInBackground(ZangiMessage... params) {
                // Holding the shared lock serializes this task with the list version, so their
                // check-then-put steps do not interleave.
                synchronized (smilesDynWidthSync) {
                    ZangiMessage msgItem = params[0];
                    if (msgItem == null || msgItem.getMsg() == null || msgItem.getMsgTypeOrdinal() != 0)
                        return null;
                    Spanned sequence = null;
                    if (!smiliesMap.containsKey(msgItem.getMsgId())) {
                        String message = msgItem.getMsg();
                        StringBuilder builder = new StringBuilder();
                        SmileyParser.appendHtml(message, builder);
                        sequence = Html.fromHtml(builder.toString(), new EmojiImageGetter(res, false), null);
                        smiliesMap.put(msgItem.getMsgId(), sequence);
                    }
                    if (!dynamicWidthMap.containsKey(msgItem.getMsgId()) && msgItem.getMsg().length() > 15) {
                        p.setTextSize(BitmapUtils.dpToPx(16));
                        float msgWidth = p.measureText(msgItem.getMsg(), 0, msgItem.getMsg().length());
                        dynamicWidthMap.put(msgItem.getMsgId(), msgWidth);
                    }
                }
                return null;
            }


        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, msg);
    }

    /**
     * Does the same precompute for a whole page, from the end of the list backwards, then
     * recomputes the first-in-run flags for all items. It takes smilesDynWidthSync and then the
     * items lock, so code that needs both has to take them in that order.
     */
    private void CalculateEmojisAndWidths(final List<ZangiMessage> msgs) {
        new AsyncTask<List<ZangiMessage>, Void, Void>() {
            @Override
            protected Void doInBackground(List<ZangiMessage>... params) {
                Paint p = new Paint();
                synchronized (smilesDynWidthSync) {
                    for (int i = params[0].size() - 1; i >= 0; i--) {
                        ZangiMessage msgItem = params[0].get(i);
                        if (msgItem == null || msgItem.getMsg() == null || msgItem.getMsgTypeOrdinal() != 0)
                            continue;
                        Spanned sequence = null;
                        if (!smiliesMap.containsKey(msgItem.getMsgId())) {
                            String message = msgItem.getMsg();
                            StringBuilder builder = new StringBuilder();
                            SmileyParser.appendHtml(message, builder);
                            sequence = Html.fromHtml(builder.toString(), new EmojiImageGetter(res, false), null);
                            smiliesMap.put(msgItem.getMsgId(), sequence);
                        }
                        if (!dynamicWidthMap.containsKey(msgItem.getMsgId()) && msgItem.getMsg().length() > 15) {
                            p.setTextSize(BitmapUtils.dpToPx(16));
                            float msgWidth = p.measureText(msgItem.getMsg(), 0, msgItem.getMsg().length());
                            dynamicWidthMap.put(msgItem.getMsgId(), msgWidth);

                        }
                    }
                    // Run flags are set here, after the caches are filled. The rows drawn by the
                    // preceding notifyDataSetChanged pick them up on their next bind.
                    setItemsAvatarsVisibility();
                }
                return null;
            }


        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, msgs);
    }

    /**
     * Toggles a loading indicator pair. State 1 shows both views, state 0 hides them and detaches
     * the drawable's callback so the image no longer asks its view to redraw, and other states
     * change nothing. dotImage must be non-null whenever closeBth is.
     */
    public void incrementalHorizontalLoading(int state, final RelativeLayout closeBth, final ImageView dotImage) {
        if (closeBth == null)
            return;
        if (state == 1) {
            closeBth.setVisibility(View.VISIBLE);
            dotImage.setVisibility(View.VISIBLE);
        } else {
            if (state == 0) {
                closeBth.setVisibility(View.GONE);
                dotImage.setVisibility(View.GONE);
                if (dotImage.getDrawable() != null) {
                    dotImage.getDrawable().setCallback(null);
                }
            }
        }
    }
}
