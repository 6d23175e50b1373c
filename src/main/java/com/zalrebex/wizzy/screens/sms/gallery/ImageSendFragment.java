/*
 * Builds the screen where picked images are reviewed and sent. Each path in the gallery activity's
 * URI list becomes a ZangiMessageFile with a card in a horizontal strip; the card holds a
 * thumbnail, a delete icon and a description field, and a grid adapter shows the same file list.
 * The strip's children, messageFiles, uriList and thumbnailIds are kept aligned by index, and
 * deleting a card removes that index from each. Sending reads each card's description, addresses
 * every file to the chat that was current when the view was built, hands it to the config service
 * and then returns to the gallery activity.
 */
package com.zalrebex.wizzy.screens.sms.gallery;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zalrebex.wizzy.NotificationEngine;
import com.zalrebex.wizzy.R;
import com.zalrebex.wizzy.ZangiMainApplication;
import com.zalrebex.wizzy.adapter.TumbnailGridAdapter;
import com.zalrebex.wizzy.extended.scrollview.CenterLockHorizontalScrollview;
import com.zalrebex.wizzy.extended.scrollview.CustomListAdapter;
import com.zalrebex.wizzy.screens.BaseCallFragment;
import com.zalrebex.wizzy.text.BitmapUtils;
import com.zalrebex.zangi.core.model.sms.ChatSession;
import com.zalrebex.zangi.core.model.sms.ZangiMessageFile;

import java.util.ArrayList;

public class ImageSendFragment extends BaseCallFragment {

	private static String className = ImageSendFragment.class.getCanonicalName();
	
	private GridView imageGrid;
	private LinearLayout thumbnailContainer;
	private CenterLockHorizontalScrollview thumbnailScroller;
	
	private RelativeLayout backLayout;
	private ImageButton backButton;
	private LinearLayout sendingLayout;
	
	/**
	 * Paths of the picked images, taken from the gallery activity; delete removes entries from it,
	 * and onDestroy hands it back through setUriArray.
	 */
	ArrayList<String> uriList;
	
	/**
	 * One file per card, in card order; index i here matches child i of thumbnailContainer, which
	 * the send loop relies on.
	 */
	private ArrayList<ZangiMessageFile> messageFiles = new ArrayList<ZangiMessageFile>();
	/**
	 * View id of each card, in card order. Delete looks up a card's current index by its id,
	 * because the id (its position at load) stops matching the index once an earlier card is gone.
	 */
	private ArrayList<Integer> thumbnailIds =  new ArrayList<Integer>();
	private TumbnailGridAdapter gridAdapter;
	private ChatSession chatInfo;
		
	public ImageSendFragment() {
		setCurrentScreen(ScreenType.IMAGE_SEND_FRAGMENT);
		setPendingNumber(className);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view =  inflater.inflate(R.layout.image_file_send_fragment, null);
		
		thumbnailScroller = (CenterLockHorizontalScrollview)view.findViewById(R.id.horizontal_scroll_tumbnail);
		
		// messageFiles is still empty here; loadFiles fills it later in this method.
		CustomListAdapter customAdapter = new CustomListAdapter(getActivity(), messageFiles);	
		thumbnailScroller.setAdapter(getActivity(), customAdapter);
		
		imageGrid = (GridView)view.findViewById(R.id.image_gride_view);
		thumbnailContainer = (LinearLayout)view.findViewById(R.id.tumbnails_horizontal_scroll_view_pager);
		backLayout = (RelativeLayout)view.findViewById(R.id.back_layout);
		sendingLayout = (LinearLayout)view.findViewById(R.id.sending_trans_layout);
		// Reads the static activity instance, so that activity must already exist when this view
		// is built.
		uriList = ZangiImagesGalleryFragmentActivity.sInstance.getUriArray();
		Button sendButton =  (Button)view.findViewById(R.id.send_image_button);
		// Must run after thumbnailContainer and imageGrid are looked up, because it adds the cards
		// to the one and sets the adapter on the other.
		loadFiles(uriList);
		
		imageGrid.setOnItemClickListener(itemClickListener);
		
		// Read only once. If there is no current chat, sendFiles hands nothing over and the
		// overlay shown by the send button stays up.
		chatInfo = NotificationEngine.getInstance2().getConfigService().getCurrentChat();
		
		sendButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				sendingLayout.setVisibility(View.VISIBLE);	
				sendFiles();
			}
		});
		backButton = (ImageButton)view.findViewById(R.id.back_button_id);
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});	
		backLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});	
		return view;
	}

	/**
	 * Taps do nothing while only one file is loaded. With more, a file whose thumbnail loads is
	 * highlighted in the grid and centred in the strip. A file without a thumbnail sends the user
	 * back to the gallery activity with state 0, clearing activities above it.
	 */
	private OnItemClickListener itemClickListener = new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(messageFiles.size() > 1) {
					if(messageFiles.get(position).getThumbnail(ZangiMainApplication.getContext()) != null) {
						clearEditFocus();
						gridAdapter.updateItem(position);
						thumbnailScroller.setCenter(position);
					}
					else {
						Intent intent = new Intent(getActivity(), ZangiImagesGalleryFragmentActivity.class);	
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						getSharedArgs().putInt("com.zalrebex.wizzy.ZANGI_GALLERY_STATE", 0);
						getActivity().startActivity(intent);
					}
				}
			}
	};
	
	/**
	 * Builds one card as a vertical layout. Its first child holds the thumbnail with a 32dp delete
	 * icon over the top-left corner, and its second child (index 1) is the description field,
	 * which sendFiles and clearEditFocus find at that index. The id given is recorded in
	 * thumbnailIds.
	 */
	private LinearLayout createThumbnailView(final ZangiMessageFile msgFile,int id) {
		
		final LinearLayout linearLayoutContainer = new LinearLayout(getActivity());
		RelativeLayout contnerLayout = new RelativeLayout(getActivity());
		linearLayoutContainer.setId(id);
		linearLayoutContainer.setOrientation(LinearLayout.VERTICAL);
		thumbnailIds.add(id);
		linearLayoutContainer.setClickable(true);
		
		final ImageView thumbnailView = new ImageView(getActivity());
		final ImageView deleteImage = new ImageView(getActivity());
		final EditText fileDescription = new EditText(getActivity());
		
		LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,1);
		linearLayoutParams.gravity = Gravity.CENTER;
		linearLayoutParams.setMargins(BitmapUtils.dpToPx(3), 0, BitmapUtils.dpToPx(3),0);	
		
		// Screen width in pixels; the description field is sized to this width less 16dp.
		int width = BitmapUtils.getScreenSize(getActivity())[0];

		RelativeLayout.LayoutParams imageViewparams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		
		deleteImage.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Finds this card's current index i by its id, drops index i from the strip,
				// messageFiles and uriList, and moves the highlight to the card before it.
				// Example: deleting i = 2 highlights and centres index 1; deleting i = 0 or 1
				// highlights index 0 and passes -1 to setCenter.
				int index = -1;
				for(int i=0;i< thumbnailIds.size();i++) {
					if(thumbnailIds.get(i) == linearLayoutContainer.getId()) {
						index = (i == 0) ? 0:i-1;
						thumbnailContainer.removeView(thumbnailContainer.getChildAt(i));	
						messageFiles.remove(i);
						uriList.remove(i);
						gridAdapter.updateItem(index);
						clearEditFocus();
						thumbnailScroller.setCenter((index == 0) ? index-1:index);
						// thumbnailIds still holds the deleted id here, so this tests for ten
						// cards before the delete; in that case updateAdapter is called instead of
						// notifyDataSetChanged.
						if(thumbnailIds.size() == 10) {
							gridAdapter.updateAdapter();
						} else {
							gridAdapter.notifyDataSetChanged();
						}
						
						// Removed last, after the size test above; once no card is left, the
						// activity is finished.
						thumbnailIds.remove(i);	
						if(thumbnailIds.size() == 0) {
							thumbnailContainer.removeAllViews();
							getActivity().finish();
						}
					}	
				}	
			}
		});
							
		RelativeLayout.LayoutParams imageViewparams1 = new RelativeLayout.LayoutParams(BitmapUtils.dpToPx(32),BitmapUtils.dpToPx(32));
		imageViewparams1.setMargins(BitmapUtils.dpToPx(5),BitmapUtils.dpToPx(5),0,0);
		
		deleteImage.setBackgroundResource(R.drawable.delete_tumbnail);
		deleteImage.setLayoutParams(imageViewparams1);
	
		contnerLayout.setLayoutParams(linearLayoutParams);	
						
		LinearLayout.LayoutParams editviewParams = new LinearLayout.LayoutParams(width - BitmapUtils.dpToPx(16),  LayoutParams.WRAP_CONTENT);
		fileDescription.setHint(getResources().getString(R.string.file_picker_desc));
		fileDescription.setHintTextColor(Color.parseColor("#CCCCCC"));
		fileDescription.setTextColor(Color.parseColor("#D9000000"));
		fileDescription.setLayoutParams(editviewParams);
		fileDescription.setFocusable(false);
		fileDescription.setFocusableInTouchMode(true);
		fileDescription.setMaxLines(2);
		// Descriptions are capped at 140 characters and shown on at most two lines.
		fileDescription.setFilters(new InputFilter[]{new InputFilter.LengthFilter(140)});
		fileDescription.setBackgroundResource(0);
		
		thumbnailView.setBackgroundColor(Color.parseColor("#CCCCCC"));
		Bitmap bitmap = msgFile.getThumbnail(getActivity());
		thumbnailView.setImageBitmap(bitmap);
		thumbnailView.setLayoutParams(imageViewparams);
		
		contnerLayout.addView(thumbnailView);
		contnerLayout.addView(deleteImage);
		linearLayoutContainer.addView(contnerLayout);
		linearLayoutContainer.addView(fileDescription);
		linearLayoutContainer.setLayoutParams(linearLayoutParams);
		return linearLayoutContainer;
	}
	
	/**
	 * Builds one file and one card per path, in list order. With a null list nothing is built and
	 * gridAdapter stays null. The grid adapter is created only after every file is in
	 * messageFiles.
	 */
	private void loadFiles(ArrayList<String> uris) {
		if (uris != null) {
			for (int i = 0; i < uris.size(); i++) {
				String uri = uris.get(i);
				ZangiMessageFile msgFile = new ZangiMessageFile();	
				msgFile.setFilePath(uri);
				// The time and the message id come from one clock read; the id adds the file's place,
				// so that files read within one millisecond get ids of their own.
				long time = System.currentTimeMillis();
				msgFile.setTime(time);
				// Example: clock reads of 5000 for files 0 and 1 give msgId5000 and msgId5001.
				msgFile.setMsgId("msgId"+String.valueOf(time + i));
				msgFile.setMsgTypeByInt(1);
				// The card's id is its position at load time; thumbnailIds keeps it for the delete
				// lookup.
				LinearLayout linearLayoutContainer = createThumbnailView(msgFile,i);
				thumbnailContainer.addView(linearLayoutContainer);
				messageFiles.add(msgFile);
			}
			gridAdapter = new TumbnailGridAdapter(getActivity(), messageFiles);	
			imageGrid.setAdapter(gridAdapter);
		}
	}
	
	/**
	 * All the work, including reading the description fields, happens in onPostExecute, which runs
	 * on the main thread where views may be touched.
	 */
	private void sendFiles() {		
         new AsyncTask<Void, Void, Void>(){

			@Override
			protected Void doInBackground(Void... params) {
				return null;
			}
			
			// the files are handed over on the main thread once the empty background step is done
		protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				
				if(chatInfo != null)
				{
					// Back taps and grid taps are switched off for the rest of the send.
					backLayout.setEnabled(false);
					imageGrid.setEnabled(false);
					for(int i = 0; i < messageFiles.size(); i++) {
						ZangiMessageFile msgFile = (ZangiMessageFile) messageFiles.get(i);
						String description = "";
						// A description is read only for a file whose thumbnail loads and whose
						// card exists at the same index; otherwise the file goes with an empty
						// one. Card i matches file i because delete always removes both at the
						// same index.
						if(msgFile.getThumbnail(ZangiMainApplication.getContext())  != null ) {
							if(thumbnailContainer.getChildAt(i) != null) {
								LinearLayout layout =  (LinearLayout)thumbnailContainer.getChildAt(i);
								EditText edit = (EditText) layout.getChildAt(1);
								 description = edit.getText().toString();	
							}	
						}
						msgFile.setFileDescription(description);
						// Recipient and chat are both set to the chat's jid, and the group flag
						// comes from the same chat.
						msgFile.setTo(chatInfo.getJid());
						msgFile.setChat(chatInfo.getJid());
						msgFile.setIncoming(false);
						msgFile.setGroup(chatInfo.isGroup());
						NotificationEngine.getInstance2().getConfigService().sendFile(msgFile);	
					}	
					
					// The cards are cleared, then the gallery activity is brought back with state
					// 3, clearing activities above it.
					thumbnailContainer.removeAllViews();	
					
					Intent intent = new Intent(getActivity(), ZangiImagesGalleryFragmentActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					getSharedArgs().putInt("com.zalrebex.wizzy.ZANGI_GALLERY_STATE", 3);
					getActivity().startActivity(intent);	
					
					
		         }
			}
         }.execute();
	}
	
	/**
	 * Writes uriList back to the gallery activity, if it still exists, so deletions made on this
	 * screen carry over.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		hideKeyboard(thumbnailContainer);
		if(ZangiImagesGalleryFragmentActivity.sInstance!=null)
			ZangiImagesGalleryFragmentActivity.sInstance.setUriArray(uriList);
	}
	
	/**
	 * Clears focus from each card's description field. It walks as many strip children as there
	 * are files and skips any that are missing.
	 */
	private void clearEditFocus(){
		int count = messageFiles.size();
		for(int i=0;i<count;i++){
			LinearLayout layout =  (LinearLayout)thumbnailContainer.getChildAt(i);
			if(layout!=null){
			EditText edit = (EditText) layout.getChildAt(1);
			if(edit!=null)
				edit.clearFocus();
			}
		}
	}
}
