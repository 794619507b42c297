/*
 * Loads images through the Fresco pipeline into views. loadImage and loadImageSized build a
 * callback that sets the bitmap on the target view. loadImageWithCallback subscribes to a
 * decoded-image request, built by fetchImage, and hands over the bitmap once the request finishes.
 * Creating views and loading sized images both need the main frame from GuiGlobals.
 */
package led.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.support.annotation.NonNull;
import android.widget.ImageView;

import com.facebook.common.executors.UiThreadImmediateExecutorService;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.BaseDataSubscriber;
import com.facebook.datasource.DataSource;
import com.facebook.datasource.DataSubscriber;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.image.CloseableBitmap;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import led.app2.AppLogger;

public class ImageLoader
{
	private static ImageLoader instance;

	/**
	 * Created lazily on the first call and reused afterwards.
	 */
	public static ImageLoader getInstance()
	{
		if (instance == null)
		{
			instance = new ImageLoader();
		}
		return instance;
	}

	@NonNull
	public ImageView createImageView()
	{
		Context context = GuiGlobals.getMainFrame().getContext();
		com.a.a.b rimage = new com.a.a.b(context);
		rimage.setOval(false);
		return rimage;
	}

	public void loadImageWithCallback(Context context,
			Uri uri,
			int width,
			int height,
			final BitmapCallback callback)
	{
		fetchImage(context, uri, width, height, new BaseDataSubscriber<CloseableReference<CloseableBitmap>>()
		{
			@Override
			public void onNewResultImpl(DataSource<CloseableReference<CloseableBitmap>> dataSource)
			{
				// Intermediate results are skipped; only a finished data source delivers its
				// bitmap.
				if (!dataSource.isFinished())
				{
					return;
				}
				CloseableReference<CloseableBitmap> ref = dataSource.getResult();
				if (ref != null)
				{
					// The callback runs while a cloned reference is held. Both the result and the
					// clone are closed afterwards.
					CloseableReference<CloseableBitmap> cloneRef = ref.clone();
					try
					{
						Bitmap bitmap = cloneRef.get().getUnderlyingBitmap();
						// A null or recycled bitmap is dropped without calling the callback.
						if (bitmap != null && !bitmap.isRecycled())
						{
							callback.onBitmapLoaded(bitmap);
						}
					}
					finally
					{
						ref.close();
						cloneRef.close();
					}
				}
			}

			@Override
			public void onFailureImpl(DataSource dataSource)
			{
				// Failures are only logged; the callback is never called for them.
				Throwable throwable = dataSource.getFailureCause();
				Log.e("ImageLoader", "Image load failed", throwable);
			}
		});
	}

	private void fetchImage(Context context, Uri uri, int p_width, int p_height,
			DataSubscriber subscriber)
	{
		ImagePipeline imagePipeline = Fresco.getImagePipeline();
		ImageRequestBuilder request = ImageRequestBuilder.newBuilderWithSource(uri);
		// Resize options apply only when both sizes are positive; a zero or negative value for
		// either dimension sends the request without them.
		if (p_width > 0 && p_height > 0) request.setResizeOptions(new ResizeOptions(p_width, p_height));

		DataSource dataSource = imagePipeline.fetchDecodedImage(request.build(),
				context);
		// The immediate UI-thread executor delivers results on the main thread, where views may be
		// changed.
		dataSource.subscribe(subscriber, UiThreadImmediateExecutorService.getInstance());
	}

	public void loadImage(ImageView target, Uri imageUri)
	{
		// Requests a 1024 by 1024 resize.
		loadImageSized(target, imageUri, 1024, 1024);
	}

	public void loadImageSized(final ImageView target, Uri imageUri, int p_width, int p_height)
	{
		AppLogger.getInstance().debug("ImageLoader", "loadImage");
		ImageLoader.getInstance().loadImageWithCallback(GuiGlobals.getMainFrame().getContext(), imageUri, p_width,
				p_height, new BitmapCallback()
				{
					@Override
					public void onBitmapLoaded(Bitmap bitmap)
					{
						target.setImageBitmap(bitmap);
					}
				});
	}

	// / sets the rounded border of an imageView
	public void setRoundedBorder(ImageView view, int borderWidth, int borderColor, int radius)
	{
		// Only views made by createImageView can be passed here; any other view fails this cast.
		com.a.a.b ri = (com.a.a.b) view;

		ri.setBorderWidth((float) borderWidth);
		ri.setBorderColor(borderColor);
		ri.setCornerRadius(radius);

	}

	public interface BitmapCallback
	{
		void onBitmapLoaded(Bitmap bitmap);
	}

}
