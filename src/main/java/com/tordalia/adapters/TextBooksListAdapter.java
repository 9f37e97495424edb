/*
 * Shows a list of TextBooksInfoBean entries as rows with a circular book image, title, subject
 * code, price and, when the constructor flag is set, the author. Rows are reused through a
 * ViewHolder kept in the view tag, and each getView rebinds every field for the row's position.
 */
package com.tordalia.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belneza.tordalia.R;
import com.tordalia.models.TextBooksInfoBean;
import com.tordalia.utils.CircleTransformation;
import com.squareup.picasso.Picasso;

import java.util.List;

 public class TextBooksListAdapter extends BaseAdapter{

	private Activity activity;
	private LayoutInflater layoutInflater;

	private int bookImageHeight;
	private List<TextBooksInfoBean> booksList;
	private boolean isShowAuthor=false;
	
	public TextBooksListAdapter(Activity activity, List<TextBooksInfoBean> booksList, boolean isShowAuthor) {
		this.activity=activity;
		this.booksList=booksList;
		this.isShowAuthor = isShowAuthor;

		layoutInflater = LayoutInflater.from(this.activity);
		
		// This single dimension serves as both the requested width and the requested height of the
		// image.
		bookImageHeight = (int) this.activity.getResources().getDimension(R.dimen.book_height_list);
	}

	@Override
	public int getCount() {
		return booksList.size();
	}

	@Override
	public Object getItem(int pos) {
		// Returns the position, not the book.
		return pos;
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(final int pos, View view, ViewGroup parent) {
		ViewHolder holder;
		if (view == null) {
			holder = new ViewHolder();
			view = layoutInflater.inflate(R.layout.books_search_results_list_row_layout, null);
			holder.iv_bookImage=(ImageView)view.findViewById(R.id.iv_bookImage);
			holder.tv_title=(TextView)view.findViewById(R.id.tv_title);
			holder.tv_author=(TextView)view.findViewById(R.id.tv_author);
			holder.tv_subjectCode=(TextView)view.findViewById(R.id.tv_subjectCode);
			holder.tv_price=(TextView)view.findViewById(R.id.tv_price);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		Picasso.with(activity).load(booksList.get(pos).getImage()+"&w="+bookImageHeight+"&h="+bookImageHeight+"&zc=1").transform(new CircleTransformation()).into(holder.iv_bookImage);
		holder.tv_title.setText(booksList.get(pos).getTitle());
		holder.tv_subjectCode.setText(booksList.get(pos).getSubject_code());
		// The flag is fixed at construction, so every row either shows the author or collapses
		// that view with GONE, which also removes the space it takes up.
		if(isShowAuthor)
		{
			holder.tv_author.setVisibility(View.VISIBLE);
			holder.tv_author.setText(booksList.get(pos).getAuthor());
		}
		else holder.tv_author.setVisibility(View.GONE);
		// The price is shown as getPrice gives it, with a dollar sign in front and no number
		// formatting, so 12.5 shows as $12.5.
		holder.tv_price.setText("$"+booksList.get(pos).getPrice());
		
		return view;
	}

	static class ViewHolder {
		ImageView iv_bookImage;
		TextView tv_title, tv_author, tv_subjectCode, tv_price;
		
	}

}
