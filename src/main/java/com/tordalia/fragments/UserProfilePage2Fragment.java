/*
 * Shows a profile page of study details (faculty, enrolment, degree, majors and subjects) under a
 * heading of first name and age. The FeedsListInfoBean is passed in through newInstance's argument
 * Bundle. onCreateView fills the views straight after finding them; when there is no bean, the
 * fields are left as the layout sets them.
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

public class UserProfilePage2Fragment extends Fragment {
	
	private FeedsListInfoBean feedListInfoBean;
	private TextView tv_heading, tv_faculty, tv_enrolment, tv_degree, tv_major, tv_subjects;
	
	public static UserProfilePage2Fragment newInstance(FeedsListInfoBean bean) {
		UserProfilePage2Fragment profilePage2Fragment = new UserProfilePage2Fragment();
		Bundle args = new Bundle();
		args.putSerializable("feedlistinfobean", bean);
		profilePage2Fragment.setArguments(args);
		return profilePage2Fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// With no container it returns no view, and the data method is never called.
		if(container == null){
			return null;
		}
		
		View view = inflater.inflate(R.layout.fragment_user_profile_page3, container, false);
		
		if(getArguments() != null){
			feedListInfoBean = (FeedsListInfoBean) getArguments().getSerializable("feedlistinfobean");
		}
		
		tv_heading = (TextView) view.findViewById(R.id.tv_heading);
		tv_faculty = (TextView) view.findViewById(R.id.tv_faculty);
		tv_enrolment = (TextView) view.findViewById(R.id.tv_enrolment);
		tv_degree = (TextView) view.findViewById(R.id.tv_degree);
		tv_major = (TextView) view.findViewById(R.id.tv_majors);
		tv_subjects = (TextView) view.findViewById(R.id.tv_subjects);
		
		setUserProfilePage3Data();
		
		return view;
	}

	private void setUserProfilePage3Data(){
		try{
			if(feedListInfoBean != null){
				// The heading joins the first name and CalculateAge's value with " , "; any
				// exception from reading the bean is caught below, and the fields set before it
				// keep their values.
				tv_heading.setText(feedListInfoBean.getFname()+" , "+CalculateAge.getAge(feedListInfoBean.getDob()));
				tv_faculty.setText(feedListInfoBean.getFaculty());
				tv_enrolment.setText(feedListInfoBean.getEnrolment());
				tv_degree.setText(feedListInfoBean.getDegree());
				tv_major.setText(feedListInfoBean.getMajors());
				tv_subjects.setText(feedListInfoBean.getSubjects());
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

}
