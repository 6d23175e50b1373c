/*
 * Screen for reordering and hiding downloaded sticker buckets, and for restoring purchased ones
 * that are missing on the device. onCreate fills bucketsList with downloaded buckets from
 * StickerService, wires drag and drop listeners when the list is a DragNDropListView, and starts
 * an AsyncTask that fetches purchased ids. Purchased ids with no downloaded bucket decide whether
 * restore controls appear. A receiver registered in onResume rebuilds the list on download
 * broadcasts, and onPause saves the list order to each bucket and unregisters it, so those two
 * calls must stay paired.
 */
package com.zalrebex.wizzy.extended.dragndrop;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.zalrebex.wizzy.R;
import com.zalrebex.wizzy.ZangiMainApplication;
import com.zalrebex.wizzy.NotificationEngine;
import com.zalrebex.zangi.core.connection.keepalive.HttpApiClient;
import com.zalrebex.zangi.core.services.StickerService;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.MediaUtils;
import com.zalrebex.zangi.core.model.sticker.ConversationItem;
import com.zalrebex.zangi.core.model.sticker.DownloadedStickerInfo;
import com.zalrebex.zangi.core.model.http.ServiceResult;

import java.util.ArrayList;
import java.util.List;

public class DragNDropListActivity extends ListActivity {

	private DragNDropAdapter dragNDropAdapter;
	
	private RelativeLayout backLayout;
	
	private RelativeLayout restorePurchase;
	
	private RelativeLayout restorePurchaseGoneList;
	
	private LinearLayout infoTextView;

	/**
	 * Shared with the adapter, which reorders it in place. updateStickersList clears and refills
	 * this same instance.
	 */
	private List<ConversationItem> bucketsList;

	/**
	 * firstLineId, secondLineId and restorePurchase come from footer_layout. The *GoneList fields
	 * are the views with the same ids in the activity's own layout.
	 */
	private ImageView firstLineId;
	private ImageView secondLineId;

	private ImageView firstLineIdGoneList;
	private ImageView secondLineIdGoneList;

	/**
	 * Purchased ids from the server, and the subset with no downloaded bucket in bucketsList. That
	 * subset is what a restore downloads.
	 */
	private List<Integer> purchasedBucketList;
	private List<Integer> notYetDownloadedBucketList;
	private LinearLayout progressLayout;
	/**
	 * Fetched when the activity object is constructed, before onCreate runs.
	 */
	private StickerService zangiStickerService = NotificationEngine.getInstance2().getNotificationService();
	private BroadcastReceiver updateDragNDropList;


	private View.OnClickListener restoreClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			restoreClickhangler(v);
		}
	};

	/**
	 * After the adapter reorders its list, invalidateViews redraws the rows, because the adapter's
	 * onDrop does not notify the list.
	 */
	private DropListener mDropListener = new DropListener() {
        @Override
        public void onDrop(int from, int to) {
        	ListAdapter adapter = getListAdapter();
	        if (adapter instanceof DragNDropAdapter) {
	        	((DragNDropAdapter)adapter).onDrop(from, to);
	        	getListView().invalidateViews();
	        }
        }
	};
	
    private RemoveListener mRemoveListener = new RemoveListener() {
    };
    
	/**
	 * Hides the dragged row and its drag handle during a drag and restores them afterwards. The
	 * row's background drawable is the state kept between onStartDrag and onStopDrag.
	 */
	private DragListener mDragListener = new DragListener() {

		int backgroundColor	=	0x00000000;
		int defaultBackgroundColor	=	0;

		Drawable background;

		@Override
		public void onStartDrag(View itemView) {
			itemView.setVisibility(View.INVISIBLE);
			background = itemView.getBackground();
			// Requires the row to have a background. Alpha is 200 during the drag and is set back
			// to 255 in onStopDrag on the same drawable.
			background.setAlpha(200);
			int cacheColor = itemView.getDrawingCacheBackgroundColor();
			backgroundColor	= cacheColor;
			
			defaultBackgroundColor	=	Color.argb(220, Color.red(cacheColor), Color.green(cacheColor), Color.blue(cacheColor));
 	        // setBackground exists from API 16 (JELLY_BEAN), so older versions use
 	        // setBackgroundDrawable.
 	        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
 	            itemView.setBackgroundDrawable(background);
 	        } else {
 	        	itemView.setBackground(background);
 	        }
			// A row with no move_icon view is tolerated.
			ImageView moveImegeview = (ImageView) itemView.findViewById(R.id.move_icon); 
			if (moveImegeview!=null) {
				moveImegeview.setVisibility(View.INVISIBLE);
			}
		}

		@Override
		public void onStopDrag(View itemView) {
			itemView.setVisibility(View.VISIBLE);
			background.setAlpha(255);
 	        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
 	        	itemView.setBackgroundDrawable(background);
 	        } else {
				itemView.setBackground(background);
 	        }
			ImageView moveImegeview = (ImageView) itemView.findViewById(R.id.move_icon); 
			if (moveImegeview!=null) {
				moveImegeview.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onPositionChanged(int itemIndex, int position, ListView v) {
        }
	};

	/**
	 * The network call runs in doInBackground, and the result is applied in onPostExecute on the
	 * UI thread, where applyPurchasedStickers can change view visibility.
	 */
	private void getPurchasedStickersList() {
		new AsyncTask<Void, Boolean, ServiceResult<List<Integer>>>() {

			@Override
			protected ServiceResult<List<Integer>> doInBackground(Void... params) {
				return loadPurchasedStickers(params);
			}
			
			@Override
		    protected void onPostExecute(final ServiceResult<List<Integer>> result) {
		        super.onPostExecute(result);
				applyPurchasedStickers(result);
			}
			
		}.execute();
	};
	
	private ServiceResult<List<Integer>> loadPurchasedStickers(Void... params) {
        return HttpApiClient.getInstance().getMyStickers(false);

	}
		
	private void applyPurchasedStickers(ServiceResult<List<Integer>> result) {
		// A failed request or an empty body leaves every visibility as it was.
		if (result == null || result.getBody() == null) {
			return;
		}
        purchasedBucketList = result.getBody();
        // Example: purchased [3,5,7] with buckets 3 and 7 downloaded leaves [5], so the restore
        // controls are shown.
        notYetDownloadedBucketList	=	new ArrayList<>(purchasedBucketList);
        
        if (purchasedBucketList!=null && purchasedBucketList.size()>0) {
        	for (int i=0; i<bucketsList.size(); i++) {
        		if (purchasedBucketList.contains(bucketsList.get(i).getBucketId())) {
        			// Integer.valueOf makes this call remove(Object), dropping the id value rather
        			// than the element at index id.
        			notYetDownloadedBucketList.remove(Integer.valueOf(bucketsList.get(i).getBucketId()));
        		}
        	}
        	
        	if (notYetDownloadedBucketList.size()>0) {
        		showRestorePurchased();
        	} else {
        		firstLineIdGoneList.setVisibility(View.GONE);
                secondLineIdGoneList.setVisibility(View.GONE);
                restorePurchaseGoneList.setVisibility(View.GONE);
        	}
        } else {
        	// With no purchases and no downloaded buckets, the info text replaces the footer
        	// restore controls. If buckets exist, nothing changes.
        	if (bucketsList == null) {
        		showNoStickersPurchased();
        	} else if (bucketsList.size() == 0) {
        		showNoStickersPurchased();
	        }
        }
	}
	
	/**
	 * A new receiver is created and registered on each onResume, and onPause unregisters it.
	 */
	private void initBroadcastListener() {
		updateDragNDropList = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getBooleanExtra(AppConstants.STICKER_DOWNLOAD_FINISHED, false)) {
					// While downloads remain queued, only the list is rebuilt. Once the queue is
					// empty, the progress and footer restore controls are hidden and purchases are
					// fetched again to decide whether a restore is still needed.
					if (zangiStickerService.getDownloadQueue().size()>0) {
						
						updateStickersList();
						
					} else {
						updateStickersList();
						progressLayout.setVisibility(View.GONE);
		                firstLineId.setVisibility(View.GONE);
		                secondLineId.setVisibility(View.GONE);
		                restorePurchase.setVisibility(View.GONE);
		                getPurchasedStickersList();
					}
				}
			}
		};
		registerReceiver(updateDragNDropList, new IntentFilter(AppConstants.STICKER_DOWNLOAD_ACTION));
	}
	
    /**
     * Marks each purchased but missing bucket as shown and not downloaded, then queues its
     * download. The button stays disabled afterwards. A bucket already in the download queue is
     * skipped.
     */
    private void restoreClickhangler(View v) {
    	progressLayout.setVisibility(View.VISIBLE);
    	v.setEnabled(false);
        for (int i = 0; i < notYetDownloadedBucketList.size(); i++) {
        	final int bucketID = notYetDownloadedBucketList.get(i);
        	boolean isOnList	=	false;

        	// The download queue is scanned by bucket id and read from the service again on each
        	// step.
        	for (int j=0; j<zangiStickerService.getDownloadQueue().size();j++) {
        		DownloadedStickerInfo sticker = (DownloadedStickerInfo)zangiStickerService.getDownloadQueue().get(j);
        		if (sticker.getBucketId()==bucketID) {
        			isOnList	=	true;
        			break;
        		}
        	}
        	
        	// a bucket already being downloaded is skipped
        	if (isOnList) {
        		continue;
        	}
            // An existing bucket and a new one receive the same fields. Only updateBucket versus
            // addBucket differs.
            if (zangiStickerService.getBucket(bucketID)!=null) {
            	// bucket existing
				ConversationItem bucket = zangiStickerService.getBucket(bucketID);
				bucket.setDownloaded(false);
				bucket.setDefault(false);
				bucket.setBucketId(bucketID);
				bucket.setShown(true);
				bucket.setFolderName("" + (bucketID));
				// The download path is the id, then the density suffix, then the id again.
				bucket.setDownloadPath((bucketID) + MediaUtils.getDensitySuffix(ZangiMainApplication.getContext()) + (bucketID));
				zangiStickerService.updateBucket(bucket);
            } else {
            	// bucket not existing
            	ConversationItem bucket = new ConversationItem();
				bucket.setDownloaded(false);
				bucket.setDefault(false);
				bucket.setBucketId(bucketID);
				bucket.setShown(true);
				bucket.setFolderName("" + (bucketID));
				bucket.setDownloadPath((bucketID) + MediaUtils.getDensitySuffix(ZangiMainApplication.getContext()) + (bucketID));
				zangiStickerService.addBucket(bucket);
            }
            // Requests the id followed by the density suffix, with file name id + ".zip", and
            // passes this activity as the context.
            zangiStickerService.downloadStickers(notYetDownloadedBucketList.get(i) + MediaUtils.getDensitySuffix(ZangiMainApplication.getContext()), notYetDownloadedBucketList.get(i) + ".zip", "", notYetDownloadedBucketList.get(i), this);
        }
        
    }
    
    /**
     * Hides the footer restore controls and shows the info text in their place.
     */
    private void showNoStickersPurchased() {
    	firstLineId.setVisibility(View.GONE);
        secondLineId.setVisibility(View.GONE);
        restorePurchase.setVisibility(View.GONE);
        infoTextView.setVisibility(View.VISIBLE);
    }
    
    private void showRestorePurchased() {
		// ListView.getCount counts footer rows too, so 0 means no rows and no attached footer. In
		// that case the layout-level restore controls are shown.
		if (getListView().getCount() == 0) {
	    	firstLineIdGoneList.setVisibility(View.VISIBLE);
		    secondLineIdGoneList.setVisibility(View.VISIBLE);
		    restorePurchaseGoneList.setVisibility(View.VISIBLE);
		} else {
			firstLineIdGoneList.setVisibility(View.GONE);
		    secondLineIdGoneList.setVisibility(View.GONE);
		    restorePurchaseGoneList.setVisibility(View.GONE);
		}
		// Below KITKAT the footer is never added to the list, so the layout-level controls are
		// shown instead of the footer's.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			firstLineId.setVisibility(View.VISIBLE);
		    secondLineId.setVisibility(View.VISIBLE);
		    restorePurchase.setVisibility(View.VISIBLE);
		} else {
	    	firstLineIdGoneList.setVisibility(View.VISIBLE);
	    	secondLineIdGoneList.setVisibility(View.VISIBLE);
	    	restorePurchaseGoneList.setVisibility(View.VISIBLE);
		}
    	infoTextView.setVisibility(View.GONE);
    }
    
    /**
     * Keeps only downloaded buckets, in the service's order. A new adapter is built on every
     * refresh, while the same bucketsList instance is refilled so the activity keeps its
     * reference.
     */
    private void updateStickersList() {
		List<ConversationItem> list = zangiStickerService.getStickerBuckets();
		bucketsList.clear();
		for (int i=0; i< list.size(); i++) {
			if (list.get(i).isDownloaded()) {
				bucketsList.add(list.get(i));
			}
		}
		dragNDropAdapter = (new DragNDropAdapter(this, bucketsList));
        setListAdapter(dragNDropAdapter);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.dragndroplistview);

		// Inflated with no parent. On KITKAT and later it is added as a non-selectable footer, and
		// below that it is never attached.
		LinearLayout footerView =  (LinearLayout) getLayoutInflater().inflate(R.layout.footer_layout, null);
		
		backLayout = (RelativeLayout) findViewById(R.id.contact_info_back_button_layout);
		
        infoTextView = (LinearLayout)findViewById(R.id.info_text_view);
        firstLineId = (ImageView)footerView.findViewById(R.id.first_line_id);
        secondLineId = (ImageView)footerView.findViewById(R.id.second_line_id);
        restorePurchase = (RelativeLayout)footerView.findViewById(R.id.restore_purchase);

        firstLineIdGoneList = (ImageView)findViewById(R.id.first_line_id);
        secondLineIdGoneList = (ImageView)findViewById(R.id.second_line_id);
        restorePurchaseGoneList = (RelativeLayout)findViewById(R.id.restore_purchase);
        
        progressLayout = (LinearLayout)findViewById(R.id.progress_layout);
        
        // Must exist before updateStickersList, which clears and refills it.
        bucketsList	=	new ArrayList<ConversationItem>();
		
        updateStickersList();
        
        ListView lv = getListView();
        
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            firstLineId.setVisibility(View.VISIBLE);
            secondLineId.setVisibility(View.VISIBLE);
            restorePurchase.setVisibility(View.VISIBLE);
		} else {
			  lv.addFooterView(footerView, null, false);
		}
		
        // Listeners are wired only when the layout supplies a DragNDropListView, otherwise rows
        // cannot be reordered.
        if (lv instanceof DragNDropListView) {
	        ((DragNDropListView)lv).setDropListener(mDropListener);
	        ((DragNDropListView)lv).setRemoveListener(mRemoveListener);
	        ((DragNDropListView)lv).setDragListener(mDragListener);
        }
        
        backLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DragNDropListActivity.this.finish();
			}
		});

        // Runs after the views are found, because its result changes their visibility.
        getPurchasedStickersList();
        
        // Both copies of the restore button share one listener, which disables whichever one was
        // tapped.
        restorePurchase.setOnClickListener(restoreClickListener);
        restorePurchaseGoneList.setOnClickListener(restoreClickListener);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the on-screen order: each bucket's order becomes its index in bucketsList, so a
		// bucket dragged to the top gets order 0. Every listed bucket must still exist in the
		// service.
		for(int i = 0; i < bucketsList.size(); i++) {
			ConversationItem bucket = zangiStickerService.getBucket(bucketsList.get(i).getBucketId());
			bucket.setOrder(i);
			zangiStickerService.updateBucket(bucket);
		}
		// Pairs with the registration done in onResume through initBroadcastListener.
		unregisterReceiver(updateDragNDropList);
	}

	@Override
	protected void onResume() {
		super.onResume();
		initBroadcastListener();
	}

}
