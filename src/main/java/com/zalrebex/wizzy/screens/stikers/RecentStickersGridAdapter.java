/*
 * Fills a grid with recent stickers, one ImageView per cell, and keeps a ViewHolder in each row's
 * tag so recycled cells skip the view lookup. Each image loads through one of two loaders built in
 * the constructor, chosen per sticker. Market stickers go through an ImageWorker that decodes a
 * File from disk. All others go through the asset loader, keyed by file path.
 */
package com.zalrebex.wizzy.screens.stikers;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.zalrebex.wizzy.R;
import com.zalrebex.wizzy.screens.imageloader.AssetStickerLoader;
import com.zalrebex.wizzy.screens.imageloader.ImageWorker;
import com.zalrebex.zangi.core.model.sticker.RecentSticker;

import java.io.File;
import java.util.ArrayList;

public class RecentStickersGridAdapter extends ArrayAdapter<RecentSticker>{
    Context context;
    int layoutResourceId;
    ArrayList<RecentSticker> data = new ArrayList<RecentSticker>();
    AssetStickerLoader stickerLoader;
    ImageWorker stickerMarketLoader;

    public RecentStickersGridAdapter(Context context, int layoutResourceId, ArrayList<RecentSticker> data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;

        // The override casts its argument to File, so every key this worker receives for decoding
        // must be a File or the cast throws.
        stickerMarketLoader = new ImageWorker(context, true) {

            @Override
            protected Bitmap processBitmap(Object data) {
                return BitmapFactory.decodeFile(((File) data).getAbsolutePath());
            }
        };
        stickerLoader = new AssetStickerLoader(context);
    }

    /**
     * The loader depends only on isMarket. Market stickers are keyed by getImageKey and others by
     * getFilePath, both with 0 as the last argument.
     */
    private void loadSticker(RecentSticker sticker, ImageView imageView) {
        if (sticker.isMarket()) {
            stickerMarketLoader.loadImage(sticker.getImageKey(), imageView, 0);
        } else {
            stickerLoader.loadImage(sticker.getFilePath(), imageView, 0);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder = null;
        if (row == null) {
            // Inflation goes through an Activity, so the context given to the constructor must be
            // an Activity or this cast throws ClassCastException.
            Activity activity = (Activity) context;
            LayoutInflater inflater = activity.getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            holder = new ViewHolder();
            holder.imageView = (ImageView) row.findViewById(R.id.item_image);
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }
        RecentSticker sticker = data.get(position);
        holder.stickerPath = sticker.getFilePath();
        loadSticker(sticker, holder.imageView);
        return row;
    }

    static class ViewHolder {
        ImageView imageView;
        String stickerPath;
    }
}
