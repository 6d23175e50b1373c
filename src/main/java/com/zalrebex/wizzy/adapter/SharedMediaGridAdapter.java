/*
 * Fills a grid with thumbnails of message files and overlays a play button on items whose message
 * type ordinal is 2. Thumbnails load through a MessageFileImageLoader built from the context, with
 * def_imade_tumb passed as the default drawable. The list passed to the constructor is held by
 * reference, and the class has no update method, so changes to it appear only after the owner
 * triggers notifyDataSetChanged.
 */
package com.zalrebex.wizzy.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.zalrebex.wizzy.R;
import com.zalrebex.wizzy.screens.imageloader.MessageFileImageLoader;
import com.zalrebex.zangi.core.model.sms.ZangiMessageFile;

import java.util.List;

public class SharedMediaGridAdapter extends BaseAdapter {

    Context context;
    private LayoutInflater inflater;
    List<ZangiMessageFile> currentContactFileMessages;
    private MessageFileImageLoader imageLoader;

    public SharedMediaGridAdapter(Context context, List<ZangiMessageFile> currentContactFileMessages) {

        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.currentContactFileMessages = currentContactFileMessages;
        imageLoader = new MessageFileImageLoader(context);
    }

    @Override
    public int getCount() {
        return currentContactFileMessages.size();
    }

    @Override
    public Object getItem(int position) {
        return currentContactFileMessages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every item reports the same ID, 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        SharedMediaHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.shared_media_grid_item, parent, false);
            holder = new SharedMediaHolder();
            holder.thumbnailView = (ImageView) convertView.findViewById(R.id.grid_thumbnail);
            holder.playButton = (ImageView) convertView.findViewById(R.id.play_button);
            convertView.setTag(holder);
        } else {
            holder = (SharedMediaHolder) convertView.getTag();
        }

        // Message type ordinal 2 gets a play button overlay
        if (currentContactFileMessages.get(position).getMsgTypeOrdinal() == 2) {
            // Visibility is set in both branches because cells are recycled and could otherwise
            // keep the previous item's overlay.
            holder.playButton.setVisibility(View.VISIBLE);
        } else {
            holder.playButton.setVisibility(View.GONE);
        }

        // Called on every bind, recycled cell or not, so the loader is pointed at the current
        // item's file each time.
        imageLoader.loadImage(currentContactFileMessages.get(position), holder.thumbnailView, R.drawable.def_imade_tumb);

        return convertView;
    }

    public class SharedMediaHolder {
        public ImageView thumbnailView;
        public ImageView playButton;
    }

}
