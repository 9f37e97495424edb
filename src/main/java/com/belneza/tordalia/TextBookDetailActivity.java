/*
 * Shows the details of one textbook passed in the launching intent as a serialized bean under
 * "book_detail", filling text views, a network-loaded cover image and a condition label. onCreate
 * binds views, then setBookDetail fills them, and only after that are the click listeners
 * attached. The contact button is hidden for the signed-in user's own listing, matched against
 * "user_id" in the "tordaLia" preferences. For other listings it follows a global flag set by the
 * screen that opens this one. Tapping contact opens the seller's profile with the listing's user
 * id, and back, from the header icon or the system key, finishes with a slide-out transition.
 */
package com.belneza.tordalia;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.tordalia.constants.TordaLiaApplicationGlobal;
import com.tordalia.models.TextBooksInfoBean;

public class TextBookDetailActivity extends Activity implements View.OnClickListener {

	/**
	 * The header menu icon is reused as a back arrow, and its id R.id.iv_menu is what onClick
	 * matches.
	 */
	private ImageView iv_back;
	private NetworkImageView iv_bookImage;
	private TextView tv_heading;
	private TextView tv_title;
	private TextView tv_subjectCode;
	private TextView tv_price;
	private TextView tv_author;
	private TextView tv_edition;
	private TextView tv_isbn;
	private TextView tv_condition;
	private TextView tv_date;
	private TextView tv_contact;
	private SharedPreferences prefs;

	private TextBooksInfoBean infobean;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_textbookdetail);

		prefs = getSharedPreferences("tordaLia", MODE_PRIVATE);

		tv_heading = (TextView) findViewById(R.id.tv_heading);
		tv_heading.setText("Details");

		tv_title = (TextView) findViewById(R.id.tv_title);

		tv_subjectCode = (TextView) findViewById(R.id.tv_subjectCode);

		tv_author = (TextView) findViewById(R.id.tv_author);

		tv_price = (TextView) findViewById(R.id.tv_price);

		tv_edition = (TextView) findViewById(R.id.tv_edition);

		tv_isbn = (TextView) findViewById(R.id.tv_isbn);

		tv_condition = (TextView) findViewById(R.id.tv_condition);

		tv_date = (TextView) findViewById(R.id.tv_dateListed);

		tv_contact = (TextView) findViewById(R.id.tv_contact);

		iv_bookImage = (NetworkImageView) findViewById(R.id.iv_bookImage);

		iv_back = (ImageView) findViewById(R.id.iv_menu);
		iv_back.setImageResource(R.drawable.back_msg_black);
		iv_back.setVisibility(View.VISIBLE);

		setBookDetail();

		iv_back.setOnClickListener(this);

		tv_contact.setOnClickListener(this);
	}

	/**
	 * Does nothing when the intent carries no "book_detail" extra, which leaves infobean null. Any
	 * exception thrown while filling views is printed, and the views not yet reached keep their
	 * layout values.
	 */
	private void setBookDetail() {
		try {

			if (getIntent().getSerializableExtra("book_detail") != null) {
				infobean = (TextBooksInfoBean) getIntent().getSerializableExtra(
						"book_detail");

				// The dimension values are in pixels and cast to int, so a 120.7 px width is sent
				// as w=120. They are appended after the stored image URL together with the fixed
				// zc=1 and ar=1 parameters.
				iv_bookImage
						.setImageUrl(
								infobean.getImage()
										+ "&w="
										+ (int) getResources()
												.getDimension(
														R.dimen.book_width_detail)
										+ "&h="
										+ (int) getResources()
												.getDimension(
														R.dimen.book_height_detail)
										+ "&zc=1&ar=1",
								TordaLiaApplicationGlobal.getInstance()
										.getImageLoader());

				tv_title.setText(infobean.getTitle());

				tv_subjectCode.setText("Subject Code : "
						+ infobean.getSubject_code());

				tv_price.setText("$" + infobean.getPrice());

				tv_author.setText(infobean.getAuthor());

				tv_edition.setText(infobean.getEdition());

				tv_isbn.setText(infobean.getIsbn());

				// Codes "1" to "4" map to their labeled strings, and any other value, such as "5",
				// shows brand_new.
				if (infobean.getCondition().equals("1")) {
					tv_condition.setText(getResources().getString(
							R.string.very_old));
				} else if (infobean.getCondition().equals("2")) {
					tv_condition.setText(getResources().getString(R.string.old));
				} else if (infobean.getCondition().equals("3")) {
					tv_condition.setText(getResources().getString(R.string.ok));
				} else if (infobean.getCondition().equals("4")) {
					tv_condition.setText(getResources().getString(
							R.string.new_book));
				} else {
					tv_condition.setText(getResources().getString(
							R.string.brand_new));
				}

				tv_date.setText(infobean.getDate_display());

				// When no user id is stored, the listing's id is compared against an empty string.
				if (infobean.getUser_id().equals(
						prefs.getString("user_id", "")))
					tv_contact.setVisibility(View.GONE);
				else {
					if(TordaLiaApplicationGlobal.getShowContactButton())
						tv_contact.setVisibility(View.VISIBLE);
					else
						tv_contact.setVisibility(View.GONE);
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.tv_contact: {
			// Relies on infobean having been set by setBookDetail, and passes the seller's id to
			// the profile screen under "user_id".
			startActivity(new Intent(TextBookDetailActivity.this,
					OtherUserProfileActivity.class).putExtra("user_id",
					infobean.getUser_id()));
			overridePendingTransition(R.anim.right_slide_in, R.anim.nothing);
		}
			break;

		case R.id.iv_menu: {
			finishActivity();

		}
			break;

		default:
			break;
		}
	}

	private void finishActivity() {
		finish();
		overridePendingTransition(R.anim.nothing, R.anim.right_slide_out);

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finishActivity();
	}
}
