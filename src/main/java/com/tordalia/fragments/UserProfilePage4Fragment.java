/*
 * Shows one user's textbooks: a heading of first name and age, then either the book list or a
 * no-books text. newInstance packs the user bean into the arguments, and onCreateView reads it
 * back, binds the views and fills them. A row tap opens that book's detail screen. booksList is
 * set while filling the views and read again on taps.
 */
package com.tordalia.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.belneza.tordalia.R;
import com.belneza.tordalia.TextBookDetailActivity;
import com.tordalia.adapters.TextBooksListAdapter;
import com.tordalia.models.FeedsListInfoBean;
import com.tordalia.models.TextBooksInfoBean;
import com.tordalia.utils.CalculateAge;

import java.util.List;

public class UserProfilePage4Fragment extends Fragment implements AdapterView.OnItemClickListener{
	
	private TextView tv_heading,tv_noTextBooksText;
	private ListView lv_textBooks;
	
	private FeedsListInfoBean feedListInfoBean;
	
	private List<TextBooksInfoBean>  booksList;
	private TextBooksListAdapter adapter;
	
	/**
	 * The bean travels in the arguments Bundle under "feedlistinfobean", the same key onCreateView
	 * reads back.
	 */
	public static UserProfilePage4Fragment newInstance(FeedsListInfoBean feedListInfoBean) {
		UserProfilePage4Fragment f = new UserProfilePage4Fragment();
		Bundle args = new Bundle();
		args.putSerializable("feedlistinfobean", feedListInfoBean);
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// With no parent container, no view is built and no fields are bound.
		if(container == null){
			return null;
		}
		View view=inflater.inflate(R.layout.fragment_user_profile_page4, container, false);
		
		if (getArguments() != null) {
			feedListInfoBean = (FeedsListInfoBean) getArguments().getSerializable("feedlistinfobean");
		}

		tv_heading=(TextView) view.findViewById(R.id.tv_heading);
		tv_noTextBooksText=(TextView) view.findViewById(R.id.tv_noTextBooksText);

		lv_textBooks=(ListView) view.findViewById(R.id.lv_textbooks);
		
		// Called only after all three views are bound, since it writes to each of them.
		setUserProfilePage4Data();
		
		lv_textBooks.setOnItemClickListener(this);
		
		return view;
	}

	private void setUserProfilePage4Data() {
		try{
			if(feedListInfoBean!=null){
				
				// The heading is the first name, then " , ", then the age string, e.g. "Name ,
				// 24".
				tv_heading.setText(feedListInfoBean.getFname()+" , "+CalculateAge.getAge(feedListInfoBean.getDob()));

				booksList=feedListInfoBean.getTextBooksList();
				
				// A non-empty list hides the empty text and shows the rows. An empty list, or no
				// bean at all, shows only the empty text.
				if(booksList.size()>0){
					
					tv_noTextBooksText.setVisibility(View.GONE);
					lv_textBooks.setVisibility(View.VISIBLE);
					
					adapter=new TextBooksListAdapter(getActivity(), booksList,false);
					lv_textBooks.setAdapter(adapter);
					
				}else{
					
					lv_textBooks.setVisibility(View.GONE);
					tv_noTextBooksText.setVisibility(View.VISIBLE);
					
				}
				
			}else{
				
				lv_textBooks.setVisibility(View.GONE);
				tv_noTextBooksText.setVisibility(View.VISIBLE);
				
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
		// position indexes booksList directly. This holds because the adapter was built from this same
		// list. The book itself goes to the detail screen as the "book_detail" extra.
		startActivity(new Intent(getActivity(), TextBookDetailActivity.class)
				.putExtra("book_detail", booksList.get(position)));
		// Called right after startActivity so that these animations apply to opening the detail
		// screen.
		getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.nothing);	
	}

}
