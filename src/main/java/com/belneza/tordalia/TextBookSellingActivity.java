/*
 * Lists a textbook for sale: the user can scan a barcode to pre-fill the title, author and cover
 * from a book lookup, or attach a photo from the camera or gallery. The photo is decoded at
 * reduced size and rotated per its EXIF tag, and the book form is then posted as a multipart
 * request in the background. The fields isbn, picturePath and bMapRotate carry state between the
 * scanner, picture and posting flows; bMapRotate is the one image that gets uploaded.
 * getPostAction and addExtraParts are override points, so a subclass can reuse the same form
 * against a different server action.
 */
package com.belneza.tordalia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;
import com.tordalia.constants.TordaLiaApplicationGlobal;
import com.tordalia.constants.TordaLiaConstants;
import com.tordalia.utils.ConnectionDetector;
import com.tordalia.utils.TransparentProgressDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import jim.h.common.android.zxinglib.integrator.IntentIntegrator;
import jim.h.common.android.zxinglib.integrator.IntentResult;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Views and form state are protected so a subclass can reach them, and it inherits the same click
 * handling and posting flow.
 */
public class TextBookSellingActivity extends Activity implements View.OnClickListener
{
	protected TextView tv_heading, tv_scanBarCode, tv_post, tv_condition, tv_addPhoto;
	protected EditText et_subjectCode, et_title, et_author, et_edition, et_price;

	/**
	 * Replaced by the scanner's contents, which can be null; PostBook sends an empty isbn part
	 * when it is null.
	 */
	protected String isbn = "";// default isbn is blank
	private SharedPreferences prefs;
	protected ImageView iv_bookImage, iv_back;
	private ConnectionDetector cd;
	protected ImageLoader imageLoader;
	protected SeekBar conditionSeekBar;
	/**
	 * Absolute path of the image to display: set before the camera launches (its output file) or
	 * read from the gallery's query. It is saved in the instance state.
	 */
	private String picturePath;
	/**
	 * The image that PostBook uploads, whether a decoded photo or a downloaded thumbnail; null
	 * means the post carries no image part.
	 */
	private Bitmap bMapRotate;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_textbookselling);
		// The same "tordaLia" preferences supply user_id for posting and receive the returned
		// profile after a successful post.
		prefs = getSharedPreferences("tordaLia", MODE_PRIVATE);
		cd = new ConnectionDetector(TextBookSellingActivity.this);
		imageLoader = TordaLiaApplicationGlobal.getInstance().getImageLoader();
		// the camera's file, when this screen was recreated while the camera was open
		if (savedInstanceState != null)
			picturePath = savedInstanceState.getString("picturePath");
		// Must run after setContentView, since every view is looked up by id from that layout.
		initialise();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Without this, a screen recreated while the camera was open would reach onActivityResult
		// with a null picturePath and show nothing.
		outState.putString("picturePath", picturePath);
	}

	private void initialise()
	{
		iv_bookImage = (ImageView) findViewById(R.id.iv_bookImage);

		iv_back = (ImageView) findViewById(R.id.iv_menu);
		iv_back.setImageResource(R.drawable.back_msg_black);
		iv_back.setVisibility(View.VISIBLE);
		
		tv_heading = (TextView) findViewById(R.id.tv_heading);
		tv_heading.setText("I'm Selling");

		tv_scanBarCode = (TextView) findViewById(R.id.tv_scanBarcode);
		tv_condition = (TextView) findViewById(R.id.tv_condition);
		tv_addPhoto = (TextView) findViewById(R.id.tv_addPhoto);
		tv_post = (TextView) findViewById(R.id.tv_postBook);

		et_subjectCode = (EditText) findViewById(R.id.et_bookCode);
		et_title = (EditText) findViewById(R.id.et_title);
		et_author = (EditText) findViewById(R.id.et_author);
		et_edition = (EditText) findViewById(R.id.et_edition);
		et_price = (EditText) findViewById(R.id.et_price);

		// Progress maps to a condition label here, and PostBook sends progress + 1, so progress
		// 0..4 becomes condition 1..5.
		conditionSeekBar = (SeekBar) findViewById(R.id.seekBar);
		conditionSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
		{
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) 
			{

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) 
			{

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
			{
				// For example, progress 2 shows the "ok" label and posts condition "3"; any
				// progress of 4 or more takes the last branch.
				if(progress == 0)	// Very Old
					tv_condition.setText(getResources().getString(R.string.very_old));
				else if(progress == 1)	// Old
					tv_condition.setText(getResources().getString(R.string.old));
				else if(progress == 2)	// Ok
					tv_condition.setText(getResources().getString(R.string.ok));
				else if(progress == 3)	// New
					tv_condition.setText(getResources().getString(R.string.new_book));
				else	// Brand New
					tv_condition.setText(getResources().getString(R.string.brand_new));
			}
		});

		iv_back.setOnClickListener(this);
		tv_scanBarCode.setOnClickListener(this);
		tv_addPhoto.setOnClickListener(this);
		tv_post.setOnClickListener(this);
	}

	// OnClickListener...
	@Override
	public void onClick(View view) 
	{
		switch (view.getId()) 
		{
		case R.id.tv_scanBarcode : 	// Launching BarCode scanner
			// The scanner's result returns to onActivityResult under
			// IntentIntegrator.REQUEST_CODE.
			IntentIntegrator.initiateScan(TextBookSellingActivity.this, R.layout.camera_preview, R.id.viewfinder_view, R.id.preview_view, true);
			break;

		case R.id.tv_addPhoto : 	// Picture options for Photos
			// The label text doubles as state: it reads "Add Photo" until an image is shown, then
			// "Edit Photo"; the comparison ignores case.
			if(tv_addPhoto.getText().toString().equalsIgnoreCase("add photo"))	// Add Photo
				alertPictureOptions();
			else	// Edit Photo
				showEditDialog();

			break;

		case R.id.tv_postBook : 	
			// Subject code, title and price are required, and whitespace-only input counts as
			// empty because of trim; author and edition may be blank.
			if(et_subjectCode.getText().toString().trim().isEmpty())
				Toast.makeText(TextBookSellingActivity.this, "Please complete the required fields", Toast.LENGTH_LONG).show();
			else if(et_title.getText().toString().trim().isEmpty())
				Toast.makeText(TextBookSellingActivity.this, "Please complete the required fields", Toast.LENGTH_LONG).show();
			else if(et_price.getText().toString().trim().isEmpty())
				Toast.makeText(TextBookSellingActivity.this, "Please complete the required fields", Toast.LENGTH_LONG).show();
			else
			{
				// The post is only started when a connection is present; otherwise the connection
				// dialog is shown and nothing is sent.
				if(cd.isConnectingToInternet())
					new PostBook().execute();
				else
					cd.showNoInternetDialog();
			}

			break;
			
		case R.id.iv_menu : 
			finish();							// Finishing Activity
			overridePendingTransition(R.anim.nothing,R.anim.right_slide_out);
			break;
			
		default:
			break;
		}
	}

	// Pic Options since Image is added, Dialog with Options(Change Photo/Remove Photo/Cancel)
	private void showEditDialog()
	{
		// The position of each entry is the "which" index tested below, so reordering them changes
		// what each choice does.
		final String[] arr = {"Change Photo", "Remove Photo", "Cancel"};
		AlertDialog.Builder builder = new AlertDialog.Builder(TextBookSellingActivity.this);
		
		builder.setItems(arr, new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				if(which == 0)	// Change Photo
					alertPictureOptions();
				else if(which == 1)	// Remove Photo
				{
					// Clearing the bitmap is what drops the image part from the next post;
					// picturePath is left unchanged.
					bMapRotate = null;
					iv_bookImage.setVisibility(View.GONE);
					tv_addPhoto.setText("Add Photo");
				}
				else if(which == 2)
					dialog.dismiss();
			}
		});
		
		builder.create().show();
	}

	// Dialog with Options(Camera, Gallery, FB, Cancel), add user pics
	private void alertPictureOptions()
	{
		final Dialog dialog = new Dialog(TextBookSellingActivity.this, R.style.PictureOptionDialog);
		// A transparent window background lets the dialog layout draw its own shape.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		View inflatedView = getLayoutInflater().inflate(R.layout.dialog_user_pictureoptions, null);
		inflatedView.findViewById(R.id.tv_fbPic).setVisibility(View.GONE);	// Hiding FB Pics Button
		
		inflatedView.findViewById(R.id.tv_camera).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				try 
				{
					dialog.dismiss();
					Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
					
					try
					{
						File photoFile = setUpPhotoFile();
						picturePath = photoFile.getAbsolutePath();
						cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
					} 
					catch (IOException ex) 
					{
						ex.printStackTrace();
						// On failure the camera still opens without EXTRA_OUTPUT, and the null
						// path means onActivityResult displays nothing.
						picturePath = null;
					}

					// CAMERA_REQUEST must match the camera check in onActivityResult; the camera writes to
					// the file from EXTRA_OUTPUT, so picturePath set before launch is what gets
					// displayed.
					startActivityForResult(cameraIntent, TordaLiaConstants.CAMERA_REQUEST);	
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}
			}
		});
		
		inflatedView.findViewById(R.id.tv_gallery).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				dialog.dismiss();
				// ACTION_PICK over external images returns a content Uri, which onActivityResult
				// resolves to a file path.
				Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				// RESULT_LOAD_IMAGE must match the gallery branch in onActivityResult.
				startActivityForResult(galleryIntent, TordaLiaConstants.RESULT_LOAD_IMAGE);			// Gallery intent
			}
		});
		
		inflatedView.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				dialog.dismiss();
			}
		});

		dialog.setContentView(inflatedView);
		dialog.show();
	}

	// Getting Result from Camera and BarCode Scanner.
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);

		try 
		{
			// Cancelled or failed results are ignored for all three request types.
			if (resultCode == RESULT_OK)
			{ 
				if(requestCode == IntentIntegrator.REQUEST_CODE)	// For Scanner
				{
					IntentResult scanResult = IntentIntegrator.parseActivityResult(
							requestCode, resultCode, data);

					if(scanResult == null) 
						return;

					// getContents is null when nothing was read, in which case no lookup is made.
					isbn = scanResult.getContents();

					if(isbn != null)	// We are getting ISBN Number
						getTextBookDetails();
				}
				else if(requestCode == TordaLiaConstants.RESULT_LOAD_IMAGE)	// From gallery
				{
					// The Uri is resolved to a file path through the DATA column, because
					// setOrientationAndDisplay decodes from a path.
					Uri selectedImage = data.getData();
					String[] filePathColumn = {MediaStore.Images.Media.DATA};

					Cursor cursor = getContentResolver().query(selectedImage,filePathColumn, null, null, null);
					cursor.moveToFirst();
					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					picturePath = cursor.getString(columnIndex);
					cursor.close();
				}

				// This check covers both sources: for the camera, picturePath was set before
				// launch; for the gallery, just above.
				if(requestCode == TordaLiaConstants.RESULT_LOAD_IMAGE || requestCode == TordaLiaConstants.CAMERA_REQUEST)	// Gallery/Camera
					if(picturePath != null)	// Setting oriented books image to our imageview
						setOrientationAndDisplay(picturePath);	
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	// For getting Book Details, after Scanning ISBN number
	private void getTextBookDetails()
	{
		// Without a connection the lookup is skipped silently, leaving the fields for manual
		// entry.
		if(cd.isConnectingToInternet())
		{
			final TransparentProgressDialog pDialog = new TransparentProgressDialog(TextBookSellingActivity.this);
			pDialog.setCancelable(false);
			pDialog.show();

			// The scanned isbn is appended directly to the lookup URL.
			StringRequest strReq = new StringRequest(Request.Method.GET, TordaLiaConstants.ACTION_GOOGLE_API_FOR_TEXTBOOK_DETAILS + isbn,
					new Response.Listener<String>() 
			{
				@Override
				public void onResponse(String response) 
				{
					// The response is parsed and the fields are filled before the progress dialog
					// closes.
					handlTextBookDetailResponse(response);
					pDialog.dismiss();
				}
			}, new Response.ErrorListener() 
			{
				@Override
				public void onErrorResponse(VolleyError error) 
				{
					pDialog.dismiss();
					Toast.makeText(TextBookSellingActivity.this, "There is a problem getting book details right now, please try again later", Toast.LENGTH_LONG).show();
				}
			});
			strReq.setRetryPolicy(TordaLiaApplicationGlobal.getRetryPolicy());
			TordaLiaApplicationGlobal.getInstance().addToRequestQueue(strReq);
		}
	}
	
	/**
	 * A missing "authors" or "imageLinks" key throws, and the catch stops processing, so the title
	 * may already be filled while the author and cover are not.
	 */
	protected void handlTextBookDetailResponse(String response) 
	{
		try 
		{
			JSONObject jObject = new JSONObject(response);
			
			// getString returns a numeric count as text, so a count of zero matches "0".
			if(jObject.getString("totalItems").equals("0"))	// No Book found
			{
				Toast.makeText(TextBookSellingActivity.this, "No book found, please manually input your textbook", Toast.LENGTH_LONG).show();
			}
			else	// We are getting book details
			{
				JSONArray jArray = jObject.getJSONArray("items");

				if(jArray.length() > 0)
				{
					// Only the first matching item is used.
					jObject = jArray.getJSONObject(0).getJSONObject("volumeInfo");
					et_title.setText(jObject.getString("title"));

					jArray = jObject.getJSONArray("authors");

					String author = "";

					// Authors are joined with " , " and a final " and ": ["A","B","C"] gives "A ,
					// B and C", ["A","B"] gives "A and B", ["A"] gives "A".
					for(int i = 0; i < jArray.length(); i++)
					{
						if(i == jArray.length()-1)
							author = author + jArray.getString(i);
						else if(i == jArray.length()-2)
							author = author + jArray.getString(i) + " and ";
						else
							author = author + jArray.getString(i) + " , ";
					}

					et_author.setText(author);
					
					// A loaded thumbnail becomes bMapRotate, so it is uploaded as the book's image
					// unless the user replaces or removes it.
					if(jObject.getJSONObject("imageLinks").has("thumbnail"))
					{
						iv_bookImage.setVisibility(View.VISIBLE);
						
						// Loading Thumbnail image
						imageLoader.get(jObject.getJSONObject("imageLinks").getString("thumbnail"), new ImageLoader.ImageListener()
						{
							@Override
							public void onErrorResponse(VolleyError error) 
							{
								// Image Loading failed, Hiding PostImage view
								iv_bookImage.setVisibility(View.GONE);
							}

							@Override
							public void onResponse(ImageLoader.ImageContainer imageContainer, boolean isImmediate) 
							{
								// Image Loading Successful
								if (imageContainer.getBitmap() != null) 
								{
									iv_bookImage.setImageBitmap(imageContainer.getBitmap());
									tv_addPhoto.setText("Edit Photo");	// Changing Add Photo to Edit Photo
									bMapRotate = imageContainer.getBitmap();
								}
							}
						});
					}
				}
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	// Setting Orientation from BitMap and setting it to book image with resize
	public void setOrientationAndDisplay(String picturepath) 
	{
		try 
		{
			// Stays 0 if EXIF cannot be read, which matches no rotation case below, so the image
			// is shown as decoded.
			int orientation = 0;

			try 
			{
				ExifInterface exif = new ExifInterface(picturepath);
				orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL);
			} 
			catch (IOException e1) 
			{
				e1.printStackTrace();
			}

			final BitmapFactory.Options options = new BitmapFactory.Options();
			// The first decode only fills outWidth and outHeight without allocating pixels, so the
			// sample size can be chosen before the real decode.
			options.inJustDecodeBounds = true;

			BitmapFactory.decodeFile(picturepath, options);

			// getDimension returns pixels for the current screen, so the target size follows the
			// display density.
			final int REQUIRED_WIDTH = (int) getResources().getDimension(R.dimen.book_width_detail);	// Maximum width we need
			final int REQUIRED_HEIGHT = (int) getResources().getDimension(R.dimen.book_height_detail);

			options.inSampleSize = calculateInSampleSize(options, REQUIRED_WIDTH, REQUIRED_HEIGHT);
			options.inJustDecodeBounds = false;

			// Loading resized picture into our bmpFromCamera so that we dont get 
			// java.lang.OutOfMemoryError: bitmap size exceeds VM
			bMapRotate = BitmapFactory.decodeFile(picturepath, options);

			// Mirrored and normal orientations are left as decoded.
			if (orientation == ExifInterface.ORIENTATION_ROTATE_90)	// 90 degree rotate
			{
				// Rotating through a Matrix with createBitmap yields a new upright bitmap;
				// filtering is enabled for the resample.
				Matrix matrix = new Matrix();
				matrix.postRotate(90);
				bMapRotate = Bitmap.createBitmap(bMapRotate, 0, 0, bMapRotate.getWidth(), bMapRotate.getHeight(), matrix, true);
			} 
			else if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
			{
				Matrix matrix = new Matrix();
				matrix.postRotate(270);
				bMapRotate = Bitmap.createBitmap(bMapRotate, 0, 0, bMapRotate.getWidth(), bMapRotate.getHeight(), matrix, true);
			} 
			else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) 
			{
				Matrix matrix = new Matrix();
				matrix.postRotate(180);
				bMapRotate = Bitmap.createBitmap(bMapRotate, 0, 0, bMapRotate.getWidth(), bMapRotate.getHeight(), matrix, true);
			}

			// A file that cannot be decoded leaves the view and label unchanged.
			if(bMapRotate != null)	// Setting oriented and resized image into our imageview
			{
				iv_bookImage.setVisibility(View.VISIBLE);
				iv_bookImage.setImageBitmap(bMapRotate);
				tv_addPhoto.setText("Edit Photo");	// Changing Add Photo to Edit Photo
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	// Getting Scale size to be given to bitmap to be displayed
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) 
	{
		// Example: a 4000x3000 image with a 400x300 target has halves 2000x1500; the loop doubles
		// 1, 2, 4, 8 and stops at 8 because 1500/8 = 187 is not above 300, giving a 500x375
		// decode, still at least the target.
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		// An image already within the target in both dimensions, or one whose bounds could not be
		// read, keeps a sample size of 1.
		if (height > reqHeight || width > reqWidth)
		{
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			// Calculate the largest inSampleSize value that is a power of 2 and keeps both
			// height and width larger than the requested height and width.
			while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) 
			{
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}

	// creating temporary location for click image in camera
	private File setUpPhotoFile() throws IOException 
	{
		// Returns null when storage is not mounted or the directory cannot be created; an
		// IOException from createTempFile reaches the caller.
		File imageF = null;

		// Checks if external storage is available for read and write
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) 
		{
			// The directory used is the parent of the configured photo path.
			File storageDir = new File(TordaLiaConstants.LOCAL_STORAGE_BASE_PATH_FOR_PHOTOS).getParentFile();

			// mkdirs returns false both on failure and when the directory already exists, so
			// exists() separates the two cases.
			if (storageDir != null && !storageDir.mkdirs() && !storageDir.exists())
			{
				Log.d("CameraSample", "failed to create directory");
				return null;
			}

			// createTempFile adds its own unique part after the timestamp prefix, so two captures
			// in the same millisecond still get distinct files.
			imageF = File.createTempFile("IMG_" + System.currentTimeMillis() + "_", ".jpg", storageDir);
		} 
		else
		{
			Log.v(getString(R.string.app_name),"External storage is not mounted READ/WRITE.");
		}

		return imageF;
	}

	// Getting Temp file from BitMap
	public File getTempFile(Bitmap bmp)
	{
		try
		{
			// The bitmap is re-encoded at post time as JPEG quality 85 into the app's cache,
			// whether it came from the camera, the gallery or a thumbnail.
			File returnFile = File.createTempFile("IMG_" , ".jpg", getCacheDir());

			OutputStream fOut = new FileOutputStream(returnFile);
			bmp.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
			fOut.flush();
			fOut.close();
			// Also adds a copy of the image to the device's media store.
			MediaStore.Images.Media.insertImage(getContentResolver(),returnFile.getAbsolutePath(), returnFile.getName(), returnFile.getName());

			return returnFile;
		}
		catch(OutOfMemoryError e)
		{
			e.printStackTrace();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		// Reached only after an error has been printed, when no file could be written.
		return null;
	}
	
	// Action the form is posted to; the edit screen posts to its own
	protected String getPostAction()
	{
		// Appended to ACTION_BASE_URL in doInBackground to form the request URL.
		return TordaLiaConstants.ACTION_POST_TEXTBOOK;
	}

	// Parts sent beside the form's own fields, none when selling
	protected void addExtraParts(MultipartEntity reqEntity) throws IOException
	{
	}

	// PostBook Asynctask for PostingTextBook
	public class PostBook extends AsyncTask<String, Integer, String>
	{
		/**
		 * Created in onPreExecute and dismissed at the end of onPostExecute, so it blocks the
		 * screen for the whole request.
		 */
		TransparentProgressDialog pDialog;

		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			pDialog = new TransparentProgressDialog(TextBookSellingActivity.this);
			pDialog.setCancelable(false);
			pDialog.show();
		}

		@Override
		protected String doInBackground(String... params) 
		{
			String response = "";
			// BROWSER_COMPATIBLE mode writes the multipart headers in the simpler form browsers
			// send for file uploads.
			final MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			HttpClient client = new DefaultHttpClient();
			HttpPost request = new HttpPost(TordaLiaConstants.ACTION_BASE_URL + getPostAction());

			try
			{
				// user_id is read from the "tordaLia" preferences; a missing key is sent as an
				// empty string.
				reqEntity.addPart("user_id", new StringBody(prefs.getString("user_id", "")));
				reqEntity.addPart("title", new StringBody(et_title .getText().toString().trim()));
				reqEntity.addPart("author", new StringBody(et_author.getText().toString().trim()));
				reqEntity.addPart("edition", new StringBody(et_edition.getText().toString().trim()));

				if(isbn != null)
					reqEntity.addPart("isbn", new StringBody(isbn));
				else
					reqEntity.addPart("isbn", new StringBody(""));

				reqEntity.addPart("subject_code", new StringBody(et_subjectCode.getText().toString().trim()));
				reqEntity.addPart("price", new StringBody(et_price.getText().toString().trim()));
				// Shifts the 0-based seek bar position to the 1-based condition value the server
				// receives.
				reqEntity.addPart("condition", new StringBody(String.valueOf(conditionSeekBar.getProgress()+1)));

				if(bMapRotate != null)
					reqEntity.addPart("image", new FileBody(getTempFile(bMapRotate), "image/jpg"));

				// Subclass parts are added after every standard field and before the entity is
				// attached to the request.
				addExtraParts(reqEntity);
				request.setEntity(reqEntity);
				HttpResponse httpResponse = client.execute(request);
				HttpEntity httpEntity = httpResponse.getEntity();

				InputStream is = httpEntity.getContent();
				// The body is read line by line as ISO-8859-1, with each line followed by "\n",
				// through an 8-character buffer.
				BufferedReader reader = new BufferedReader(new InputStreamReader(is,"iso-8859-1"), 8);
				StringBuilder sb = new StringBuilder();
				String line;

				while((line = reader.readLine()) != null)
					sb.append(line + "\n");

				is.close();
				response = sb.toString();
				Log.v("response", "" + response);
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
			
			// On any failure this stays "", which the JSON parse in onPostExecute rejects; the
			// catch there tells the user and still lets the dialog close.
			return response;
		}

		@Override
		protected void onPostExecute(final String result) 
		{
			super.onPostExecute(result);
			
			// onPostExecute already runs on the UI thread, so runOnUiThread runs this block at
			// once.
			TextBookSellingActivity.this.runOnUiThread(new Runnable() 
			{
				@Override
				public void run() 
				{
					try
					{
						JSONObject jObject = new JSONObject(result);
						Toast.makeText(TextBookSellingActivity.this, jObject.getString("msg"), Toast.LENGTH_LONG).show();

						// On success a "profile" object is required; without it the catch shows
						// the error toast after the server's message, and the screen stays open.
						if(jObject.getString("success").equals("1"))
						{
							prefs.edit().putString("profile", jObject.getJSONObject("profile").toString()).apply();
							setResult(RESULT_OK);
							finish();	// Closing this Activity
							overridePendingTransition(R.anim.nothing,R.anim.right_slide_out);
						}
					} 
					catch (Exception e) 
					{
						e.printStackTrace();
						Toast.makeText(TextBookSellingActivity.this, "There is a problem posting textbook right now, please try again later", Toast.LENGTH_LONG).show();
					}

					// Placed after the try/catch so the dialog closes whether parsing succeeded or
					// failed.
					pDialog.dismiss();
				}
			});
		}
	}
}
