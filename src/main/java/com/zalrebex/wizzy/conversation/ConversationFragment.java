/*
 * Shows one chat's messages in a pull-to-refresh list and keeps a floating date label, owned by
 * the parent fragment, in step with the topmost visible message. A downward pull calls refresh,
 * which asks the registration service for messages, passing 50 and the number of messages already
 * loaded, and hands a non-empty result to showMessages. onScroll reads the adapter item at the
 * first visible row and posts label changes to the label's own queue. The adapter must be supplied
 * through setAdapter before the view is created, because onViewCreated, loadMessages and onScroll
 * all use it without a null check.
 */
package com.zalrebex.wizzy.conversation;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrebex.wizzy.NotificationEngine;
import com.zalrebex.wizzy.adapter.ConversationAdapter;
import com.zalrebex.wizzy.screens.CallingFragmentActivity;
import com.zalrebex.wizzy.text.DateTimeUtils;
import com.zalrebex.zangi.core.model.sms.ChatSession;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.utils.Logger;

import java.util.List;

public class ConversationFragment extends SwipeListFragment implements AbsListView.OnScrollListener {

	private static final String TAG = ConversationFragment.class.getSimpleName();
	private static final String FULL_TAG = ConversationFragment.class.getCanonicalName();
	private boolean loading = false;

	private ConversationAdapter adapter;

	private ChatSession conversation;

	private TextView dateHeader;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);

		// The cast requires this fragment to be a child of the sms-screen ConversationFragment;
		// any other parent throws ClassCastException. That parent's headerText is the label view,
		// unrelated to this class's own headerText string.
		dateHeader = ((com.zalrebex.wizzy.screens.sms.ConversationFragment) this.getParentFragment()).headerText;

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Guarded because setAdapter may never have been called.
		if (adapter != null)
			adapter.setItems(null);
	}

	private void showMessages(List<ZangiMessage> inputMessageList) {

		adapter.addItems(inputMessageList);

		setRefreshing(false);
		// The list only moves while the static chat-screen button flag is false; otherwise the
		// messages are added and the position is left as it was.
		if (!CallingFragmentActivity.chatScreenButtonsState) {
			getListView().requestFocusFromTouch();
			loading = false;
			// Selects the row three before the message count, clamped at 0: 50 messages select row
			// 47, 2 messages select row 0.
			if (inputMessageList.size() > 0)
				getListView().setSelection(Math.max(0, inputMessageList.size() - 3));
			else
				getListView().setSelection(0);
			getListView().onTouchModeChanged(true);
		}

	}

	/**
	 * Runs on the caller's thread; loading is set at the start and cleared at the end, so it is
	 * true only while this call is in progress.
	 */
	private void loadMessages() {
		loading = true;

		conversation = NotificationEngine.getInstance2().getConfigService().getCurrentChat();

		// The adapter's current count is the offset for the next request: with 100 messages shown,
		// the request passes 50 and 100.
		int offset = adapter.getCount();
		// No current chat, a null result and an empty result all end the same way: the refresh
		// indicator stops and the adapter is left unchanged.
		if (conversation != null) {
			List<ZangiMessage> listzangiMessage = NotificationEngine.getInstance2().getRegistrationService().getMessages(conversation.getJid(), 50, offset);
			if (listzangiMessage != null) {
				if (listzangiMessage.size() == 0) {
					setRefreshing(false);
				} else {
					showMessages(listzangiMessage);
				}
			} else {
				setRefreshing(false);
			}

		} else {
			setRefreshing(false);
		}
		loading = false;
	}

	public void refresh() {
		Logger.d(TAG, "initiateRefresh");
		loadMessages();
	}

	public void setAdapter(ConversationAdapter adapter) {
		this.adapter = adapter;
	}

	public boolean isLoading() {
		return loading;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Only a change of the first visible row is handled; firstVisible starts at -1, so the
		// first callback always is.
		if (firstVisible != firstVisibleItem) {
			// Row 0 is left to the branch below, which hides the label; the label is only shown
			// when the list overflows the screen and the row index lies inside the adapter.
			if ((firstVisibleItem > 0) && (totalItemCount > visibleItemCount) && (adapter.getCount() > firstVisibleItem)) {
				final String text = DateTimeUtils.formatRelativeTime(adapter.getItem(firstVisibleItem).getTime());
				// Skips the post when the label already shows this text; headerText is written
				// only inside the posted runnable, so it mirrors what the label displays.
				if (!headerText.equals(text)) {
					if (dateHeader != null) {
						// The update is deferred to the label's message queue, and dateHeader is
						// checked again when the runnable runs.
						dateHeader.post(new Runnable() {
							@Override
							public void run() {
								if (dateHeader != null) {
									headerText = text;
									dateHeader.setVisibility(View.VISIBLE);
									dateHeader.setText(headerText);
								}
							}
						});
					}
				}
			} else if (firstVisibleItem == 0) {
				// At the top the label is hidden and its cached text and time cleared, so
				// scrolling down again shows it afresh.
				if (dateHeader != null) {
					dateHeader.post(new Runnable() {
						@Override
						public void run() {
							if (dateHeader != null) {
								dateHeader.setVisibility(View.INVISIBLE);
								dateHeader.setText("");
								headerText = "";
								headerTime = -1;
							}
						}
					});
				}
			}
			firstVisible = firstVisibleItem;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		getListView().setDividerHeight(0);

		// Rows stack from the bottom, and in normal transcript mode the list follows new rows only
		// when the last row is already visible.
		getListView().setStackFromBottom(true);
		getListView().setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
		getListView().setOnScrollListener(this);
		setListAdapter(adapter);
		setColorScheme(com.zalrebex.wizzy.R.color.color_scheme_1_1, com.zalrebex.wizzy.R.color.color_scheme_1_2, com.zalrebex.wizzy.R.color.color_scheme_1_3,
				com.zalrebex.wizzy.R.color.color_scheme_1_4);
		// Read again once the view exists, then brought to the front so it draws above its sibling
		// views.
		dateHeader = ((com.zalrebex.wizzy.screens.sms.ConversationFragment) this.getParentFragment()).headerText;

		if (dateHeader != null) {
			dateHeader.bringToFront();
		}

		// A downward pull goes through refresh, the same entry point other callers use.
		setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				Logger.d(FULL_TAG, "!!!!!onRefresh called from SwipeRefreshLayout");
				refresh();
			}
		});

	}

	long headerTime = -1;
	/**
	 * Text the label currently shows; empty means the label is hidden.
	 */
	String headerText = "";
	/**
	 * Last first-visible row handled by onScroll.
	 */
	int firstVisible = -1;

}
