/*
 * Lists LinkItem titles for a language choice and marks enabled items with a visible icon. The
 * adapter uses the caller's list object directly rather than a copy.
 */
package com.zalrebex.wizzy.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.wizzy.R;
import com.zalrebex.wizzy.model.LinkItem;

import java.util.ArrayList;
import java.util.List;

public class LanguageAlertListAdapter extends BaseAdapter {
	List<LinkItem> languagesList = new ArrayList<LinkItem>();
	Context context;
	/**
	 * One holder field is shared by all rows, and each getView call points it at the row being
	 * bound, so it only means something within that call.
	 */
	LanguageAlertViewHolder holder;

	public LanguageAlertListAdapter(List<LinkItem> languagesList, Context context) {
			this.languagesList = languagesList;
			this.context = context;
	}

	@Override
	public int getCount() {
		return languagesList.size();
	}

	@Override
	public Object getItem(int position) {
		return languagesList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so ids shift when items move.
		return position;
	}

	@Override
	public View getView(int index, View view, ViewGroup viewgroup) {
		LayoutInflater vi;
		vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (view == null) {
			view = vi.inflate(R.layout.language_alert_item, null);
			holder = new LanguageAlertViewHolder();
			holder.selectedIcon = (ImageView) view.findViewById(R.id.selected_icon);
			holder.languageName = (TextView) view.findViewById(R.id.language);
			view.setTag(holder);
		} else {
			holder = (LanguageAlertViewHolder) view.getTag();
		}
		holder.languageName.setText(languagesList.get(index).getTitle());
		// Both branches are needed because a recycled row may carry another item's icon state;
		// GONE also frees the icon's layout space.
		if(languagesList.get(index).getEnabled()){
			holder.selectedIcon.setVisibility(View.VISIBLE);;
		}else{
			holder.selectedIcon.setVisibility(View.GONE);
		}
		return view;
	}

	class LanguageAlertViewHolder {
		TextView languageName;
		ImageView selectedIcon;
	}
}
