/*
 * Shows the textbooks page: a heading, a menu icon that opens the drawer of the host HomeActivity,
 * and two entries that start the buying search screen or the selling screen. onCreateView builds
 * the view and makes the fragment the click listener for all three views, and onClick tells them
 * apart by view id.
 */
package com.tordalia.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belneza.tordalia.HomeActivity;
import com.belneza.tordalia.LookingForTextBookActivity;
import com.belneza.tordalia.R;
import com.belneza.tordalia.TextBookSellingActivity;

/**
 * Drawer page for textbooks: the way in to buying (search) and selling (post) a book.
 */
public class TextBooksFragment extends Fragment implements View.OnClickListener {

	private ImageView iv_menu;
	private TextView tv_heading, tv_buying, tv_selling;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With no parent container the page has nowhere to show, so no view is built and no
		// listeners are set.
		if (container == null) {
			return null;
		}

		View view = inflater.inflate(R.layout.fragment_textbooks, container, false);

		iv_menu = (ImageView) view.findViewById(R.id.iv_menu);
		tv_heading = (TextView) view.findViewById(R.id.tv_heading);
		tv_heading.setText("Textbooks");
		tv_buying = (TextView) view.findViewById(R.id.tv_buying);
		tv_selling = (TextView) view.findViewById(R.id.tv_selling);

		iv_menu.setOnClickListener(this);
		tv_buying.setOnClickListener(this);
		tv_selling.setOnClickListener(this);

		return view;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.iv_menu:
			((HomeActivity) getActivity()).openDrawer(iv_menu);
			break;
		case R.id.tv_buying:
			// I'm Buying
			startActivity(new Intent(getActivity(), LookingForTextBookActivity.class));
			// This must follow startActivity so the animation applies to that launch.
			getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.nothing);
			break;
		case R.id.tv_selling:
			// I'm Selling
			startActivity(new Intent(getActivity(), TextBookSellingActivity.class));
			getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.nothing);
			break;
		}
	}
}
