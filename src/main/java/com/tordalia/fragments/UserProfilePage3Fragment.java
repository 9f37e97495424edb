/*
 * Shows a profile page of personal details (relationship status, sexual orientation, religion,
 * political views and bio) under a heading of first name and age. The FeedsListInfoBean comes from
 * newInstance's argument Bundle. onCreateView finds the views and then fills them straight away.
 * When there is no bean, the layout's defaults stay.
 */
package com.tordalia.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belneza.tordalia.R;
import com.tordalia.models.FeedsListInfoBean;
import com.tordalia.utils.CalculateAge;

public class UserProfilePage3Fragment extends Fragment {
	
	private FeedsListInfoBean feedListInfoBean;
	private TextView tv_heading, tv_relStatus, tv_sexualOrientation, tv_religion, tv_politicalView, tv_more;
	
	public static UserProfilePage3Fragment newInstance(FeedsListInfoBean bean) {
		UserProfilePage3Fragment profilePage3Fragment = new UserProfilePage3Fragment();
		Bundle args = new Bundle();
		args.putSerializable("feedlistinfobean", bean);
		profilePage3Fragment.setArguments(args);
		return profilePage3Fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// With no container it returns no view, so the fill step below never runs.
		if(container == null){
			return null;
		}
		
		View view = inflater.inflate(R.layout.fragment_user_profile_page2, container, false);
		
		if(getArguments() != null){
			feedListInfoBean = (FeedsListInfoBean) getArguments().getSerializable("feedlistinfobean");
		}
		
		tv_heading = (TextView) view.findViewById(R.id.tv_heading);
		tv_relStatus = (TextView) view.findViewById(R.id.tv_relStatus);
		tv_sexualOrientation = (TextView) view.findViewById(R.id.tv_sexOrientation);
		tv_religion = (TextView) view.findViewById(R.id.tv_religion);
		tv_politicalView = (TextView) view.findViewById(R.id.tv_polViews);
		tv_more = (TextView) view.findViewById(R.id.tv_more);
		
		setUserProfilePage2Data();

		return view;
	}
	
	private void setUserProfilePage2Data(){
		try{
			if(feedListInfoBean != null){
				// The heading joins first name and age with " , ", the same heading as the
				// study-details page; if any getter call throws, the rest of the fields are
				// skipped.
				tv_heading.setText(feedListInfoBean.getFname()+" , "+CalculateAge.getAge(feedListInfoBean.getDob()));
				tv_relStatus.setText(feedListInfoBean.getRelationship());
				tv_sexualOrientation.setText(feedListInfoBean.getSexual_orientation());
				tv_religion.setText(feedListInfoBean.getReligion());
				tv_politicalView.setText(feedListInfoBean.getPolitical_views());
				tv_more.setText(feedListInfoBean.getBio());
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

}
