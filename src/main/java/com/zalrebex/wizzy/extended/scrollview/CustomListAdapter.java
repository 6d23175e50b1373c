package com.zalrebex.wizzy.extended.scrollview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.zalrebex.zangi.core.model.sms.ZangiMessageFile;

import java.util.ArrayList;

/**
 * Pages of a CenterLockHorizontalScrollview: one picture per image file, over the caller's own
 * list, decoded at a reduced size.
 */
public class CustomListAdapter extends ArrayAdapter<ZangiMessageFile> {

	private static final int THUMBNAIL_SIZE = 256;

	public CustomListAdapter(Context context, ArrayList<ZangiMessageFile> files) {
		super(context, 0, files);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView view = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(getContext());
		view.setScaleType(ImageView.ScaleType.CENTER_CROP);
		view.setImageBitmap(decodeThumbnail(getItem(position).getFilePath()));
		return view;
	}

	/**
	 * Decodes every n-th pixel, n the largest power of two that keeps both sides at least
	 * THUMBNAIL_SIZE; null when the file is no image.
	 */
	private static Bitmap decodeThumbnail(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		while (options.outWidth / (sample * 2) >= THUMBNAIL_SIZE && options.outHeight / (sample * 2) >= THUMBNAIL_SIZE) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}
}
