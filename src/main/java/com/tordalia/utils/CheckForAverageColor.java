package com.tordalia.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;

import com.tordalia.constants.TordaLiaConstants;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the given image strip (the part of a profile picture behind the menu icon) and
 * measures how dark it is. The average of red + green + blue over all its pixels (0 to 765) is
 * compared with AVERAGE_SUM_VALUE: below it the strip is dark and the result is 1, so a light icon
 * should be shown; otherwise the result is 0. The result goes to the delegate on the UI thread.
 * When the image cannot be loaded the delegate is not called, so the check runs again next time.
 */
public class CheckForAverageColor extends AsyncTask<String, Void, Integer> {

	public interface CheckAverageColorAsyncResponse {
		void onPostExecuteOfCheckAvgColorAsync(int result);
	}

	private CheckAverageColorAsyncResponse delegate;

	public CheckForAverageColor(CheckAverageColorAsyncResponse delegate) {
		this.delegate = delegate;
	}

	@Override
	protected Integer doInBackground(String... params) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(params[0]).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			InputStream input = connection.getInputStream();
			Bitmap bitmap = BitmapFactory.decodeStream(input);
			input.close();

			if (bitmap == null)
				return null;

			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			int[] pixels = new int[width * height];
			bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
			bitmap.recycle();

			if (pixels.length == 0)
				return null;

			long sum = 0;
			for (int pixel : pixels) {
				sum += Color.red(pixel) + Color.green(pixel) + Color.blue(pixel);
			}
			long averageSum = sum / pixels.length;

			if (averageSum < TordaLiaConstants.AVERAGE_SUM_VALUE)
				return 1;
			else
				return 0;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
		if (result != null && delegate != null) {
			delegate.onPostExecuteOfCheckAvgColorAsync(result);
		}
	}

}
