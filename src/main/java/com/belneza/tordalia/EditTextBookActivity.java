package com.belneza.tordalia;

import android.os.Bundle;
import android.view.View;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.tordalia.constants.TordaLiaConstants;
import com.tordalia.models.TextBooksInfoBean;

import java.io.IOException;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;

// The selling form, filled from one of the user's own books and saved with edit_textbook
public class EditTextBookActivity extends TextBookSellingActivity
{
	private TextBooksInfoBean infobean;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		tv_heading.setText("Edit Textbook");
		tv_post.setText("Save");

		// Book sent by EditUserProfilePage4Fragment
		infobean = (TextBooksInfoBean) getIntent().getSerializableExtra("textbook_detail");
		setBookDetail();
	}

	// Filling the form from the book
	private void setBookDetail()
	{
		try 
		{
			et_subjectCode.setText(infobean.getSubject_code());
			et_title.setText(infobean.getTitle());
			et_author.setText(infobean.getAuthor());
			et_edition.setText(infobean.getEdition());
			et_price.setText(infobean.getPrice());

			// Kept so that saving sends the book's isbn again; a new scan replaces it
			isbn = infobean.getIsbn();

			// Condition "1".."5" is the bar's progress 0..4 plus one
			conditionSeekBar.setProgress(Integer.parseInt(infobean.getCondition()) - 1);

			// Showing the book's present image; it is sent again only when replaced
			imageLoader.get(infobean.getImage() + "&w=" + (int) getResources().getDimension(R.dimen.book_width_detail)
					+ "&h=" + (int) getResources().getDimension(R.dimen.book_height_detail) + "&zc=1&ar=1", new ImageLoader.ImageListener()
			{
				@Override
				public void onErrorResponse(VolleyError error) 
				{
				}

				@Override
				public void onResponse(ImageLoader.ImageContainer imageContainer, boolean isImmediate) 
				{
					if (imageContainer.getBitmap() != null) 
					{
						iv_bookImage.setVisibility(View.VISIBLE);
						iv_bookImage.setImageBitmap(imageContainer.getBitmap());
						tv_addPhoto.setText("Edit Photo");	// Changing Add Photo to Edit Photo
					}
				}
			});
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	@Override
	protected String getPostAction()
	{
		return TordaLiaConstants.ACTION_EDIT_TEXTBOOK;
	}

	// The book being edited
	@Override
	protected void addExtraParts(MultipartEntity reqEntity) throws IOException
	{
		reqEntity.addPart("textbook_id", new StringBody(infobean.getId()));
	}
}
