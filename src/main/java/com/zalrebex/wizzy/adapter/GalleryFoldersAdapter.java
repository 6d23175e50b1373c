package com.zalrebex.wizzy.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.wizzy.R;
import com.zalrebex.wizzy.screens.sms.gallery.GalleryFoldersFragment.AlbumEntry;
import com.zalrebex.zangi.core.utils.MediaUtils;

import java.util.ArrayList;

/**
 * The photo albums of the gallery, in the fragment's order: each cell shows the album's cover
 * photo, its name and how many photos it holds.
 */
public class GalleryFoldersAdapter extends BaseAdapter {

	private final Context context;
	private final ArrayList<AlbumEntry> albums;

	public GalleryFoldersAdapter(Context context, AlbumEntry allPhotosAlbum, ArrayList<AlbumEntry> albums) {
		this.context = context;
		// The "all photos" album is already in the list at the front.
		this.albums = albums;
	}

	@Override
	public int getCount() {
		return albums.size();
	}

	@Override
	public Object getItem(int position) {
		return albums.get(position);
	}

	@Override
	public long getItemId(int position) {
		return albums.get(position).bucketId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.gallery_folder_item, parent, false);
		}
		AlbumEntry album = albums.get(position);
		((TextView) convertView.findViewById(R.id.album_name)).setText(album.bucketName);
		((TextView) convertView.findViewById(R.id.album_count)).setText(String.valueOf(album.photos.size()));
		ImageView cover = (ImageView) convertView.findViewById(R.id.album_cover);
		try {
			cover.setImageBitmap(MediaUtils.decodeScaledBitmap(album.coverPhoto.path, 256));
		} catch (Exception e) {
			cover.setImageResource(R.drawable.def_imade_tumb);
		}
		return convertView;
	}
}
