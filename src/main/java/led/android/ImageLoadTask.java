package led.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

import led.app2.AppLogger;

/**
 * Decodes a bundled asset off the UI thread. onPostExecute then applies the result on the UI
 * thread.
 */
public class ImageLoadTask extends AsyncTask
{
	private android.widget.ImageView imageView;

	@Override
	protected Object doInBackground(Object[] params)
	{
		Bitmap bitmap = decodeAsset((String) params[0]);
		return bitmap;
	}

	@Override
	protected void onPostExecute(Object result)
	{
		Bitmap bitmap = (Bitmap) result;
		setBitmap(bitmap);
	}

	public ImageLoadTask(android.widget.ImageView imageView)
	{
		this.imageView = imageView;
	}

	// decode image from the bundled assets
	protected Bitmap decodeAsset(String... params)
	{
		Bitmap tempBitmap = null;
		String fileName = "";

		try
		{

			// Only the last path segment is used: "img/icons/logo.png" opens "led/logo.png".
			// Without a slash the index is -1, so the whole string is kept.
			int lastSlashPos = params[0].lastIndexOf('/');
			fileName = (params[0].substring(lastSlashPos + 1));

			// Names that are not bundled assets give a null bitmap, and the view is left as it
			// was.
			if (MainActivity.hasAsset(fileName))
			{

				try (InputStream is = GuiGlobals.getMessageHandler().getAssets().open("led/" + fileName))
				{
					tempBitmap = BitmapFactory.decodeStream(is);
				}

			}
		}
		catch (IOException e)
		{
			AppLogger.getInstance().logThrowable("BitmapWorkerTask:" + fileName, e);
		}
		return tempBitmap;
	}

	// render image
	protected void setBitmap(Bitmap tempBitmap)
	{
		// A missing asset or a failed decode leaves the current image in place.
		if (imageView != null && tempBitmap != null) { imageView.setImageBitmap(tempBitmap); }
	}

	/**
	 * Example: a 2000x1000 image with a request of 500x500 gives heightRatio 2 and widthRatio 4,
	 * so 2 is used and the result is decoded at 1000x500. Images already within the request keep
	 * 1.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options pOptions, int pReqWidth, int pReqHeight)
	{
		final int height = pOptions.outHeight;
		final int width = pOptions.outWidth;
		int inSampleSize = 1;

		if (height > pReqHeight || width > pReqWidth)
		{

			// Calculate ratios of height and width to requested height and width
			final int heightRatio = Math.round((float) height / (float) pReqHeight);
			final int widthRatio = Math.round((float) width / (float) pReqWidth);

			// Choose the smallest ratio as inSampleSize value, this will guarantee
			// a final image with both dimensions larger than or equal to the
			// requested height and width.
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}

		return inSampleSize;
	}

	// decode with size
	public static Bitmap decodeSampledBitmap(String pFilePath, int pReqWidth, int pReqHeight)
	{
		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(pFilePath, options);

		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, pReqWidth, pReqHeight);

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(pFilePath, options);
	}
}
