/*
 * Shows a grid of smileys that inserts the chosen one into the chat's message input, plus a button
 * that deletes from that input. onCreateView builds an adapter over a SmileList, connects it to
 * the grid, and wires the two click listeners. Both listeners reach the input through the hosting
 * ChatActivity's conversation fragment, so the fragment only works while it is attached to a
 * ChatActivity.
 */
package com.zalrebex.wizzy.screens.sms;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zalrebex.wizzy.R;
import com.zalrebex.wizzy.adapter.SmileImageAdapter;
import com.zalrebex.wizzy.model.CountLabel;
import com.zalrebex.wizzy.screens.BaseCallFragment;
import com.zalrebex.wizzy.screens.ChatActivity;
import com.zalrebex.wizzy.text.SmileList;

public class SmileGridFragment extends BaseCallFragment {
    private static final String TAG = SmileGridFragment.class.getSimpleName();
    /**
     * Registers this screen with the base fragment, using the class name as the pending number and
     * SMILE_GRID as the screen type.
     */
    public SmileGridFragment()
    {
        setPendingNumber(TAG);
        setCurrentScreen(ScreenType.SMILE_GRID);
    }
    private SmileImageAdapter smileAdapter;
    private RelativeLayout smileLayout;
    private ImageView deleteButton;
    private View.OnClickListener deleteKeyListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Sends one key-down delete event to the message input, so deletion goes through the
            // input's own key handling instead of editing its text directly.
            getChatFragment().messageInput.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        }
    };
    private AdapterView.OnItemClickListener smileClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Each grid item is a CountLabel: its label is the text that gets inserted, and its
            // count is used as the drawable resource id.
            CountLabel label = (CountLabel) smileAdapter.getItem(position);
            SpannableString spanString = new SpannableString(label.getLabel());
            final Drawable drawable = getResources().getDrawable(label.getCount());
            // Draws the image at two thirds of its minimum size. The integer division happens
            // first, so a 64 px width gives 64/3 = 21, then 42.
            drawable.setBounds(0, 0, drawable.getMinimumWidth()/3 * 2, drawable.getMinimumHeight()/3 * 2);
            // The span covers the whole label, so the input shows the picture while its underlying
            // text stays the label string.
            spanString.setSpan(new ImageSpan(drawable, label.getLabel(),  ImageSpan.ALIGN_BOTTOM), 0, label.getLabel().length(), 0x00000011);
							getChatFragment().messageInput.append(spanString);
        }
    };
    /**
     * Casts the host activity, so this throws ClassCastException if the fragment is hosted by any
     * other activity.
     */
    private ConversationFragment getChatFragment() {
        return ((ChatActivity) getActivity()).getChatFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.smile_grid_fragment, container, false);
        smileLayout = (RelativeLayout)rootView.findViewById(R.id.screen_chat_smile_layout);
        deleteButton = (ImageView)rootView.findViewById(R.id.delete_button);
        // The adapter is kept in a field because the item click listener reads items from it by
        // position.
        smileAdapter = new SmileImageAdapter(getActivity(), new SmileList());
        GridView smileGrid = (GridView)rootView.findViewById(R.id.chat_smile_grid);
        smileGrid.setOnItemClickListener(smileClickListener);
        smileGrid.setAdapter(smileAdapter);
        deleteButton.setOnClickListener(deleteKeyListener);
        return rootView;
    }
}
