package com.tordalia.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belneza.tordalia.R;
import com.tordalia.models.FiltersInfoBean;

import java.util.List;

/**
 * Rows for the filter option dialogs: the option text, with the chat_tick drawable on the right
 * when its bean is selected. The selection lives in the beans, so callers change isSelected and
 * call notifyDataSetChanged; the ListView's own check state is not used.
 */
public class FilterOptionsListAdapter extends BaseAdapter {

	private Activity activity;
	private List<FiltersInfoBean> filtersList;
	private LayoutInflater layoutInflater;

	/**
	 * The list is kept, not copied, so changes the caller makes to it show on the next
	 * notifyDataSetChanged.
	 */
	public FilterOptionsListAdapter(Activity activity, List<FiltersInfoBean> filtersList) {
		this.activity = activity;
		this.filtersList = filtersList;
		this.layoutInflater = LayoutInflater.from(this.activity);
	}

	@Override
	public int getCount() {
		return filtersList.size();
	}

	@Override
	public Object getItem(int position) {
		return filtersList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {
		ViewHolder holder;
		if (view == null) {
			holder = new ViewHolder();
			view = layoutInflater.inflate(R.layout.filter_options_row_layout, null);
			holder.tv_filterOption = (TextView) view.findViewById(R.id.tv_filterOption);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		holder.tv_filterOption.setText(filtersList.get(position).getFilter());
		// Both cases set the drawable because rows are recycled.
		if (filtersList.get(position).isSelected())
			holder.tv_filterOption.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.chat_tick, 0);
		else
			holder.tv_filterOption.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		return view;
	}

	static class ViewHolder {
		TextView tv_filterOption;
	}

}
