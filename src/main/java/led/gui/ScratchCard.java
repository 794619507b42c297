/*
 * Shows an image on a ScratchView and turns the alpha changes the view reports into calls of the
 * OnScratch handler, with the alpha as the call's data. The Image attribute is either text, which
 * AppPaths turns into a file path, or binary data decoded directly. ScratchCardOperation resets
 * the card through startNew. release drops the cached image data so that the next refresh reads
 * the parameter again.
 */
package led.gui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import led.android.GuiGlobals;
import led.android.ImageLoadTask;
import led.core.AppPaths;
import led.core.Context2;
import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedDataSource;
import led.core.ValueResolver;
import led.app2.AppLogger;
import led.util.PathResolver.Match;
import led.util.PathResolver.SimpleMatch;

public class ScratchCard extends BaseGUI {

	@Override
	public Instance instantiate(LedData data, Instance parent) {
		// ScratchCard adds no defaults of its own, so ds holds only what the base class adds and
		// may stay empty, leaving the data unwrapped.
		List<LedData> ds = new ArrayList<LedData>();
		// Inject the default values first.
		addDefaults(ds); // this will also add the defaults from the base
							// implementation
		if (ds.size() != 0) {
			// Wrap the data after adding the defaults to it.
			data = data.wrapList(ds);
		}
		ScratchCard.ScratchCardInstance instance = new ScratchCard.ScratchCardInstance(
				this, data, parent);
		instance.initialize();
		return instance;
	}

	public static class ScratchCardInstance extends BaseGUIInstance {

		private Object imageData;
		/**
		 * Static, so one value is shared by all scratch cards.
		 */
		public static int scratchCount = 0;

		private LedDataSource onScratchHandler;

		public LedData getImageData() {

			return getImageData(getRuntime().getContextStack().getResolver());
		}

		public LedData getImageData(ValueResolver resolver) {

			if (imageData == null) {
				imageData = getParam("Image");
			}
			return resolveData(imageData, resolver);

		}

		public LedDataSource getOnScratchHandler() {

			if (this.onScratchHandler == null) {
				this.onScratchHandler = (LedDataSource) getInstance("OnScratch");
			}
			return onScratchHandler;
		}

		public ScratchCardInstance(InstanceFactory factory, LedData data,
				Instance parent) {
			super(factory, data, parent);

		}

		/**
		 * Only "OnScratch" resolves, to the handler as a single match.
		 */
		@Override
		public Match getMatchFor(String pathFragment) {

			return "OnScratch".equals(pathFragment) ? new SimpleMatch(
					getOnScratchHandler(), false) : SimpleMatch.empty();

		}

		@Override
		public List<Object> getChildren() {
			List<Object> children = new ArrayList<Object>();

			if (getOnScratchHandler() != null)
				children.add(getOnScratchHandler());

			return children;
		}

		/**
		 * Attaches scratchListener here, so every alpha change from the view reaches onScratched.
		 */
		@Override
		protected View createView() {
			ScratchView scratchView = new ScratchView(GuiGlobals.getMainFrame().getContext());
			scratchView.setCustomEventListener(scratchListener);
			return scratchView;
		}

		/**
		 * An empty or missing text image clears the bitmap and hides the view. A text image is
		 * decoded from its built path, and a failed decode is logged and gives null. Binary data
		 * is decoded from its bytes. Because setBitmap ignores null, a failed decode leaves the
		 * previous image showing.
		 */
		@Override
		public void refreshVisibility() {

			if (view != null) {
				ScratchView img = (ScratchView) view;
				LedData data = getImageData();
				img.setVisibility(View.VISIBLE);
				String location;
				if (!LedData.LedDataBinary.isBinary(data)) {
					if (data == null || data.getText() == null
							|| data.getText().isEmpty()) {
						img.setImageBitmap(null);
						img.setVisibility(View.GONE);
						return;
					}
					location = AppPaths.getInstance().buildPath(data.getText(),
							false);
				} else {
					location = "";
				}
				Bitmap bmp;
				if (!LedData.LedDataBinary.isBinary(data)) {
					imagePath = location;
					try {
						bmp = ImageLoadTask.decodeSampledBitmap(imagePath, 350,
								350);
					} catch (Exception e) {
						AppLogger.getInstance().logThrowable(
								"ScratchCardInstance", e);
						bmp = null;
					}
				} else {
					byte[] bytes = LedData.LedDataBinary.asBinary(data);
					bmp = BitmapFactory.decodeByteArray(bytes, 0,
							bytes.length);
				}
				setBitmap(bmp);
			}
		}

		String imagePath = null;

		/**
		 * Does nothing when the bitmap or the view is null.
		 */
		public void setBitmap(Bitmap bm) {

			if (bm != null && view != null)
				((ScratchView) view).setImageBitmap(bm);

		}

		/**
		 * The int alpha from the view is widened to double for the handler call.
		 */
		ScratchView.AlphaListener scratchListener = new ScratchView.AlphaListener() {
			@Override
			public void onAlphaChanged(int alpha) {
				onScratched((double) alpha);

			}
		};

		/**
		 * Pushes a call frame with the alpha as its data and runs OnScratch, if set. The finally
		 * block always pops the frame, even when the handler throws.
		 */
		public void onScratched(double alpha) {

			Context2 ctx = getRuntime().beginStackCall(LedData.fromObject(alpha),
					true);

			try {
				LedDataSource actionSrc = this.getOnScratchHandler();
				if (actionSrc != null) {
					actionSrc.getData2();
				}
			} finally {

				getRuntime().endStackCall(ctx);
			}

		}

		@Override
		public void release() {
			imageData = null;
			imagePath = null;
			super.release();
		}

		/**
		 * Needs the view to exist, because it casts and calls it directly.
		 */
		void startNew() {
			((ScratchView) view).resetScratch();
		}
	}

}
