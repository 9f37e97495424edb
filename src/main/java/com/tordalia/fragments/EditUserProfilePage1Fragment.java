/*
 * Fills the page from the profile JSON kept in SharedPreferences and loads the photo through
 * Volley as a square as wide as the screen. A smaller request for the same image goes to
 * CheckForAverageColor, whose result is broadcast to set the hamburger icon colour. A photo change
 * runs from the picture dialog through onActivityResult to setOrientationAndDisplay, which
 * downsamples, rotates by EXIF, writes a JPEG to the cache and publishes the file. A date of birth
 * must pass an 18-and-over check before it replaces dob and is published. picturePath carries the
 * camera's file from the launch to the result, surviving recreation through the saved state.
 */
package com.tordalia.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.belneza.tordalia.R;
import com.belneza.tordalia.TextBookSellingActivity;
import com.tordalia.constants.TordaLiaApplicationGlobal;
import com.tordalia.constants.TordaLiaConstants;
import com.tordalia.utils.CalculateAge;
import com.tordalia.utils.CheckForAverageColor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

/**
 * First page of the own-profile editor: photo, name, age, date of birth and faculty. A new photo
 * or date of birth is kept in TordaLiaApplicationGlobal for EditProfileFragment's upload.
 */
public class EditUserProfilePage1Fragment extends Fragment implements View.OnClickListener,
		CheckForAverageColor.CheckAverageColorAsyncResponse {

	private ImageView iv_userImage;
	private TextView tv_username, tv_age, tv_faculty, tv_dob, tv_changePhoto;
	private SharedPreferences prefs;
	/**
	 * The pending request for the server photo, kept so a newly picked photo can cancel it.
	 */
	private ImageLoader.ImageContainer imageContainer;
	/**
	 * picturePath is the camera's output file or the gallery file's path; dob is kept as
	 * "yyyy-MM-dd".
	 */
	private String picturePath, dob = "";
	/**
	 * Screen width, used as both sides of the square image and as the target size when decoding a
	 * picked photo.
	 */
	private int userImageWidth;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// With no container no view is made and none of the fields below are set.
		if (container == null) {
			return null;
		}

		View rootView = inflater.inflate(
				R.layout.fragment_edit_user_profile_page1, container, false);

		prefs = getActivity().getSharedPreferences(
				"tordaLia", Context.MODE_PRIVATE);
		userImageWidth = TordaLiaApplicationGlobal.getScreenWidth();

		iv_userImage = (ImageView) rootView.findViewById(R.id.iv_userImage);
		// Both sides use the width, so the image view is square.
		iv_userImage.getLayoutParams().width = userImageWidth;
		iv_userImage.getLayoutParams().height = userImageWidth;
		tv_username = (TextView) rootView.findViewById(R.id.tv_username);
		tv_age = (TextView) rootView.findViewById(R.id.tv_age);
		tv_faculty = (TextView) rootView.findViewById(R.id.tv_faculty);
		tv_dob = (TextView) rootView.findViewById(R.id.tv_dob);
		tv_changePhoto = (TextView) rootView.findViewById(R.id.tv_changePhoto);
		// the camera's file, when this screen was recreated while the camera was open
		if (savedInstanceState != null)
			picturePath = savedInstanceState.getString("picturePath");

		setUserProfilePage1Data();

		iv_userImage.setOnClickListener(this);
		tv_changePhoto.setOnClickListener(this);
		tv_dob.setOnClickListener(this);

		return rootView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("picturePath", picturePath);
	}

	private void setUserProfilePage1Data() {

		// no new photo yet
		TordaLiaApplicationGlobal.setEdited_userImageFile(null);

		try {
			// An absent profile gives an empty string, whose parse throws; the catch then leaves
			// the views as laid out.
			JSONObject jObject = new JSONObject(prefs.getString(
					"profile", ""));

			// First and last name go on separate lines.
			tv_username.setText(jObject.getString("fname") + "\n"
					+ jObject.getString("lname"));
			dob = jObject.getString("dob");
			tv_age.setText(CalculateAge.getAge(dob));
			showDob();
			tv_faculty.setText("FACULTY OF "
					+ jObject.getString("faculty").toUpperCase(Locale.US));

			// Set default value in Application class for edit.
			TordaLiaApplicationGlobal.setEdited_dob(dob);

			String image = jObject.getString("image");
			// Passing 0 for both resources sets no placeholder and no error image.
			imageContainer = TordaLiaApplicationGlobal.getInstance().getImageLoader().get(
					image + "&w=" + userImageWidth + "&h=" + userImageWidth + "&zc=1",
					ImageLoader.getImageListener(iv_userImage, 0, 0));

			// check the image's average color for the hamburger icon color
			new CheckForAverageColor(this).execute(image + "&w=100&h=20&a=tl&zc=1");

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@SuppressLint("SimpleDateFormat")
	private void showDob() {
		try {
			// Reformats the stored date for display, for example "1995-03-07" becomes
			// "07/03/1995"; if parsing fails the text is left unchanged.
			tv_dob.setText(new SimpleDateFormat("dd/MM/yyyy").format(
					new SimpleDateFormat("yyyy-MM-dd").parse(dob)));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.iv_userImage:
		case R.id.tv_changePhoto:
			alertPictureOptions();
			break;
		case R.id.tv_dob:
			// the picker opens at the present date of birth
			Calendar calDob = Calendar.getInstance();
			try {
				calDob.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(dob));
			} catch (Exception e) {
				// An unparsable dob opens the picker at 1 January 1980 instead.
				calDob.set(1980, Calendar.JANUARY, 1);
			}
			Dialog datedial = new DatePickerDialog(getActivity(), datePickerListener,
					calDob.get(Calendar.YEAR), calDob.get(Calendar.MONTH), calDob.get(Calendar.DAY_OF_MONTH));
			datedial.show();
			break;
		}
	}

	private DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {

		public void onDateSet(DatePicker view, int selectedYear,
				int selectedMonth, int selectedDay) {

			// "yyyy-MM-dd", as the profile keeps it
			String newDob = String.format(Locale.US, "%04d-%02d-%02d", selectedYear, selectedMonth + 1, selectedDay);

			// The picker's month is zero-based, hence the + 1 above: year 2000, month 2, day 7
			// gives "2000-03-07". Under 18 only shows the toast, keeping the old dob and
			// publishing nothing.
			if (Integer.parseInt(CalculateAge.getAge(newDob)) < 18) {
				Toast.makeText(getActivity(),
						"You must be over 18 to use tordaLia",
						Toast.LENGTH_LONG).show();
			} else {
				dob = newDob;
				tv_age.setText(CalculateAge.getAge(dob));
				showDob();
				// Published for EditProfileFragment's upload and marked as an edit.
				TordaLiaApplicationGlobal.setEdited_dob(dob);
				TordaLiaApplicationGlobal.setIsUserEditedProfile(true);
			}
		}
	};

	// Dialog with Options(Camera, Gallery, Cancel)
	private void alertPictureOptions() {
		final Dialog dialog = new Dialog(getActivity(), R.style.PictureOptionDialog);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		View inflatedView = getActivity().getLayoutInflater().inflate(R.layout.dialog_user_pictureoptions, null);
		inflatedView.findViewById(R.id.tv_fbPic).setVisibility(View.GONE);	// Hiding FB Pics Button

		inflatedView.findViewById(R.id.tv_camera).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				try {
					Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					try {
						// If creating the file fails, picturePath is null and the camera still
						// opens without EXTRA_OUTPUT; the result is then not displayed, as
						// onActivityResult needs a path.
						File photoFile = setUpPhotoFile();
						picturePath = photoFile.getAbsolutePath();
						cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
					} catch (IOException e) {
						e.printStackTrace();
						picturePath = null;
					}
					// The result comes back to onActivityResult with CAMERA_REQUEST.
					startActivityForResult(cameraIntent, TordaLiaConstants.CAMERA_REQUEST);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		inflatedView.findViewById(R.id.tv_gallery).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(galleryIntent, TordaLiaConstants.RESULT_LOAD_IMAGE);
			}
		});

		inflatedView.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.setContentView(inflatedView);
		dialog.show();
	}

	// creating the file the camera writes the photo to
	private File setUpPhotoFile() throws IOException {
		// The result of mkdirs is not checked; createTempFile throws IOException if the folder
		// still does not exist.
		File storageDir = new File(TordaLiaConstants.LOCAL_STORAGE_BASE_PATH_FOR_PHOTOS);
		storageDir.mkdirs();
		// createTempFile puts random characters between the prefix and the suffix, so names stay
		// unique even within one millisecond.
		return File.createTempFile(TordaLiaConstants.JPEG_FILE_PREFIX + System.currentTimeMillis() + "_",
				TordaLiaConstants.JPEG_FILE_SUFFIX, storageDir);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		try {
			// Cancelled or failed picks change nothing.
			if (resultCode == Activity.RESULT_OK) {
				if (requestCode == TordaLiaConstants.RESULT_LOAD_IMAGE) {	// From gallery
					// The gallery Uri is turned into a file path through the MediaStore DATA
					// column; a null cursor or a missing column throws here and is caught below.
					Uri selectedImage = data.getData();
					String[] filePathColumn = {MediaStore.Images.Media.DATA};

					Cursor cursor = getActivity().getContentResolver().query(selectedImage, filePathColumn, null, null, null);
					cursor.moveToFirst();
					picturePath = cursor.getString(cursor.getColumnIndex(filePathColumn[0]));
					cursor.close();
				}

				// A camera result uses the path set before launch or restored from saved state,
				// since its Intent data is not read.
				if (requestCode == TordaLiaConstants.RESULT_LOAD_IMAGE || requestCode == TordaLiaConstants.CAMERA_REQUEST)
					if (picturePath != null)
						setOrientationAndDisplay(picturePath);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Resizing and rotating the picked photo, showing it and keeping it for the upload
	private void setOrientationAndDisplay(String picturepath) {
		try {
			ExifInterface exif = new ExifInterface(picturepath);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

			// Decoding twice: the first pass reads only the size, so the second can load a
			// downsampled bitmap.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(picturepath, options);
			options.inSampleSize = TextBookSellingActivity.calculateInSampleSize(options, userImageWidth, userImageWidth);
			options.inJustDecodeBounds = false;
			Bitmap bMapRotate = BitmapFactory.decodeFile(picturepath, options);

			Matrix matrix = new Matrix();
			// Any other EXIF value, such as normal, undefined or a flip, leaves the matrix
			// unrotated.
			if (orientation == ExifInterface.ORIENTATION_ROTATE_90)	// 90 degree rotate
				matrix.postRotate(90);
			else if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
				matrix.postRotate(270);
			else if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
				matrix.postRotate(180);
			bMapRotate = Bitmap.createBitmap(bMapRotate, 0, 0, bMapRotate.getWidth(), bMapRotate.getHeight(), matrix, true);

			// The JPEG is rewritten at quality 85 into the app's cache folder, so the upload sends
			// the rotated, downsized image.
			File file = File.createTempFile(TordaLiaConstants.JPEG_FILE_PREFIX, TordaLiaConstants.JPEG_FILE_SUFFIX, getActivity().getCacheDir());
			OutputStream fOut = new FileOutputStream(file);
			bMapRotate.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
			fOut.flush();
			fOut.close();

			// a late answer for the old photo must not replace the new one
			if (imageContainer != null)
				imageContainer.cancelRequest();
			iv_userImage.setImageBitmap(bMapRotate);

			// Stored only after the file was fully written, and marked as an edit.
			TordaLiaApplicationGlobal.setEdited_userImageFile(file);
			TordaLiaApplicationGlobal.setIsUserEditedProfile(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPostExecuteOfCheckAvgColorAsync(int result) {
		// The colour check ends asynchronously and may finish after the fragment has left its
		// activity, when no broadcast is sent.
		if (getActivity() != null) {
			// 1 = dark image, light hamburger icon
			Intent i = new Intent("update_hamburger_icon_color").putExtra("action", result == 1 ? 1 : 0);
			LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered in onResume and removed in onPause, so faculty updates arrive only while this
		// page is resumed.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				updateFacultyReceiver, new IntentFilter("update_faculty_receiver"));
	}

	@Override
	public void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateFacultyReceiver);
	}

	// faculty edited on the next page
	private BroadcastReceiver updateFacultyReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (getActivity() != null) {
				// The text comes from the global edited faculty, not from the intent.
				tv_faculty.setText("FACULTY OF "
						+ TordaLiaApplicationGlobal.getEdited_faculty().toUpperCase(Locale.US));
			}
		}
	};

}
