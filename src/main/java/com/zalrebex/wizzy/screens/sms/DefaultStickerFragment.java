/*
 * Builds the default sticker list from JSON asset files. onCreateView lists every file under the
 * "boxes" assets folder, reads each one whole into a string, and passes it to parseStickers, which
 * turns it into one group of BannerInfo entries. The groups keep the order of the asset listing
 * and become the data of DefaultStickerListAdapter. Read and parse failures are printed and
 * swallowed, so the screen still shows whatever was gathered.
 */
package com.zalrebex.wizzy.screens.sms;

import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zalrebex.wizzy.R;
import com.zalrebex.wizzy.ZangiMainApplication;
import com.zalrebex.wizzy.adapter.DefaultStickerListAdapter;
import com.zalrebex.wizzy.model.ImageCaption;
import com.zalrebex.wizzy.screens.BaseCallFragment;
import com.zalrebex.wizzy.screens.stikers.BannerInfo;
import com.zalrebex.zangi.ZangiApplication;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DefaultStickerFragment extends BaseCallFragment {
    private static final String TAG = DefaultStickerFragment.class.getSimpleName();
    private ListView listView;
    private DefaultStickerListAdapter adapter;

    /**
     * One inner list per asset file, rebuilt from scratch on each onCreateView.
     */
    ArrayList<ArrayList<BannerInfo>> stickerGroups;
    ArrayList<ImageCaption> stickerItems = new ArrayList<ImageCaption>();

    /**
     * Expects a JSON object whose key equals the file name and holds an array of objects with
     * name, startX, startY, xCount and yCount. These values go into filePath, id, count, position
     * and duration, in that order. Null data gives an empty list. A JSON error partway through
     * keeps the entries parsed before it.
     */
    private ArrayList<BannerInfo> parseStickers(String data, String fileName) {
        ArrayList<BannerInfo> stickers = new ArrayList<BannerInfo>();
        if (data != null) {
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(data);
                JSONArray jsonArray = jsonObject.getJSONArray(fileName);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = jsonArray.getJSONObject(i);
                    BannerInfo message = new BannerInfo();
                    message.setFilePath(object.getString("name"));
                    message.setId(object.getInt("startX"));
                    message.setCount(object.getInt("startY"));
                    message.setPosition(object.getInt("xCount"));
                    message.setDuration(object.getInt("yCount"));
                    stickers.add(message);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return stickers;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.stiker_grid_view, container, false);
        listView = (ListView) v.findViewById(R.id.def_sticker_list_view);

        AssetManager mAssets = ZangiApplication.getInstance().getAssets();

        stickerGroups = new ArrayList<ArrayList<BannerInfo>>();

        try {
            // Each file name serves both as the path under "boxes/" and as the key parseStickers
            // looks up, so a file named x must contain an object keyed "x".
            List<String> files = Arrays.asList(mAssets.list("boxes"));
            for (int i = 0; i < files.size(); i++) {
                InputStream is;
                is = mAssets.open("boxes/" + files.get(i));
                // The buffer is sized from available() and filled by a single read, then decoded
                // with the platform default charset.
                int size = is.available();
                byte[] buffer = new byte[size];
                is.read(buffer);
                is.close();
                String json = new String(buffer);
                stickerGroups.add(parseStickers(json, files.get(i) + ""));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        adapter = new DefaultStickerListAdapter(ZangiMainApplication.getContext(), stickerGroups, getActivity());
        listView.setAdapter(adapter);
        adapter.notifyDataSetInvalidated();

        return v;
    }
}
