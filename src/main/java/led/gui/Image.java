/*
 * Shows a single image in an ImageView. The factory supplies defaults for aspect ratio, scale and
 * fill style. Each instance fetches its raw parameters once and resolves them against the current
 * context on every read. refreshVisibility sets the scale type, border, corner radius and
 * background. It then loads the image from a storage path, skipping the reload when the path is
 * unchanged, or decodes inline binary data. release and DID_DISAPPEAR clear the bitmap and
 * lastImagePath, so the next refresh loads the image again.
 */
package led.gui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import led.android.GuiGlobals;
import led.android.ImageLoadTask;
import led.android.ImageLoader;
import led.android.MainActivity;
import led.app2.AppLogger;
import led.core.AppPaths;
import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedReporter;
import led.core.ScopedElement;
import led.core.ValueResolver;
import led.util.PathResolver;
import led.xml.LedXmlException;

public class Image extends BaseGUI {

	/**
	 * Parsed once in the constructor and shared by every instance this factory creates.
	 */
	private LedData defaults;

	public Image() {
		try {
			defaults = LedData.LedDataParser.parseXml("<Defaults MaskColor=\"\""
					+ " MaintainAspectRatio=\"Yes\" Scale=\"1\" FillStyle=\"None\"/>");
		} catch (LedXmlException e) {
			LedReporter.getReporter().reportException(e);
		}
	}

	@Override
	public void addDefaults(List<LedData> defaultList) {
		defaultList.add(defaults);
		super.addDefaults(defaultList);
	}

	@Override
	public Instance instantiate(LedData spec, Instance parent) {
		List<LedData> defaults = new ArrayList<>();
		addDefaults(defaults);
		LedData d = (defaults.size() != 0) ? spec.wrapList(defaults) : spec;
		ScopedElement imageInstance = new ImageInstance(this, d,
				parent);
		imageInstance.initialize();
		return imageInstance;
	}

	public static class ImageInstance extends BaseGUIInstance {
		/**
		 * Raw parameters fetched from getParam on first use. They are resolved again on every
		 * read, so bound values follow the current context.
		 */
		private Object imageData;
		private Object   placeholder;
		private Object   maintainAspect;
		private Object   fillStyle;
		private Object   border;
		/**
		 * Storage path last passed to loadImage; null forces the next refresh to load again.
		 */
		private String lastImagePath = null;		
		public static   int      borderWidth2 = 0;
		
		public ImageInstance(InstanceFactory factory, LedData data,
				Instance parent) {
			super(factory, data, parent);
		}
		
		public LedData getImageData(){
			return getImageData(getRuntime().getContextStack().getResolver());
		}

		public LedData getImageData(ValueResolver ve) {
			if (imageData == null){
				imageData = getParam("Image");
			}
			return resolveData(imageData, ve);
		}
		
		public LedData getMaintainAspectData(ValueResolver ve) {
			if (maintainAspect == null){
				maintainAspect = getParam("MaintainAspectRatio");
			}
			return resolveData(maintainAspect, ve);
		}

		public boolean isMaintainAspectRatio(){
			ValueResolver ve = getRuntime().getContextStack().getResolver();
			return  resolveBoolean(getMaintainAspectData(ve), ve, "MaintainAspectRatio");
		}
		
		public LedData getFillStyleData(ValueResolver ve) {
			if (fillStyle == null){
				fillStyle = getParam("FillStyle");
			}
			return resolveData(fillStyle, ve);
		}


		public String getFillStyle(){
			ValueResolver ve = getRuntime().getContextStack().getResolver();
			return resolveStringValue(getFillStyleData(ve), ve, "FillStyle");
		}

		@Override
		public PathResolver.Match getMatchFor(String leds) {
			return PathResolver.SimpleMatch.empty();
		}

		@Override
		public List<Object> getChildren() {
			return new ArrayList<Object>();
		}
		
		@Override
		protected android.view.View createView() {
			return createImageView();
		}
		
		private android.widget.ImageView createImageView() {
			return ImageLoader.getInstance().createImageView();
		}
		
		
		@Override
		public void init(PageHost host, ViewGroup group) {
			super.init(host, group);
			registerSelfListener();
		}
		
		@Override
		public void release() {
			// Clearing the cached parameters makes the next read fetch them from getParam again.
			imageData = placeholder = maintainAspect = fillStyle = border = null;
			lastImagePath = null;
			
			android.widget.ImageView iv = (android.widget.ImageView)view;
			if (iv != null) {
				iv.setImageBitmap(null);
			}
			super.release();
		}
		
		@Override
		public void refreshVisibility(){
			if(view != null){

				view.setDrawingCacheEnabled(true);
				android.widget.ImageView img = (android.widget.ImageView) view;
				LedData rawimg = getImageData();
				boolean maintainAspectRatio = isMaintainAspectRatio();
				String fillStyle = getFillStyle();

				img.setVisibility(View.VISIBLE);

				// Stays empty for binary image data, which never uses a path.
				String storagePath ="";
				if (!LedData.LedDataBinary.isBinary(rawimg)){
					// Empty or missing image text hides the view and resets lastImagePath,
					// returning before any styling is applied.
					if(rawimg == null || rawimg.getText() == null || rawimg.getText().isEmpty()){
						img.setImageBitmap(null);
						img.setVisibility(View.GONE);
						lastImagePath = null;
						return;
					}
					storagePath = AppPaths.getInstance().buildPath(rawimg.getText(), false);
				}

				// With the aspect ratio kept, FillStyle "fit" (any case) gives FIT_CENTER and
				// anything else, including the default None, gives CENTER_CROP. Without it, the
				// image is stretched with FIT_XY.
				if(maintainAspectRatio){
					img.setAdjustViewBounds(true);
					if(fillStyle.equalsIgnoreCase("fit")){
						img.setScaleType(android.widget.ImageView.ScaleType.FIT_CENTER);
					}else{
						img.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);
					}
				}else{
					img.setScaleType(android.widget.ImageView.ScaleType.FIT_XY);
				}

				// Init border and color
				int borderColor = 0;
				int borderWidth = 0;
				String hexBorderColor = getBorderColor();
				// A border is drawn only when a color is set. "0x" is rewritten to "#" so
				// Color.parseColor accepts it, for example "0xFF0000" becomes "#FF0000". If
				// parsing fails, any value not yet assigned stays 0.
				if(!hexBorderColor.isEmpty()){
					try{
						borderColor = Color.parseColor(hexBorderColor.replaceFirst("0x", "#"));
						borderWidth = GuiGlobals.dpToPx((int)getBorderWidth());
					}catch(Exception e){
						AppLogger.getInstance().errorWithCause("Image", "failed to parse image border attributes", e);
					}
				}
				int radiusInDP = GuiGlobals.dpToPx((int)getRoundCornerRadius());
				ImageLoader.getInstance().setRoundedBorder(img, borderWidth, borderColor, radiusInDP);
				img.setBackgroundColor(Color.parseColor(getBackgroundColor().replaceFirst("0x", "#")));
				
				if (!LedData.LedDataBinary.isBinary(rawimg)) {
					// Reloads only when the resolved path changed, so repeated refreshes of the
					// same image do not start new loads.
					if(lastImagePath == null || !lastImagePath.equals(storagePath)){
						lastImagePath = storagePath;
						loadImage(storagePath, (android.widget.ImageView)view);
					}
				}else {
					// Binary data is decoded on every refresh. Undecodable bytes yield a null
					// bitmap, which setBitmap ignores.
					byte [] imageBytes  = LedData.LedDataBinary.asBinary(rawimg);
					Bitmap bmp = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
					setBitmap(bmp);
				}
			}
		}
		
		@Override
		public void applyStyle() {
		}

		public void setBitmap(Bitmap bmp){
			if(bmp != null && view != null){
				AppLogger.getInstance().debug("Image", "setImageBitmap. check why do we still need this method");
				android.widget.ImageView img = ( android.widget.ImageView)view;
				img.setImageBitmap(bmp);
			}
		}

		public void loadImage(String path, android.widget.ImageView imageView){

			// Takes the text after the last '/'. For example, "/a/b/logo.png" gives "logo.png",
			// and a path with no slash is used whole.
			String imageName = path.substring(path.lastIndexOf('/') + 1);

			// Names found by MainActivity.hasAsset go through ImageLoadTask; everything else is
			// loaded as a file Uri through ImageLoader.
			if(MainActivity.hasAsset(imageName)){
				ImageLoadTask imageLoadTask = new ImageLoadTask(imageView);
				imageLoadTask.execute(path);

			}else{
				Uri uri =  Uri.fromFile(new File(path));
				ImageLoader.getInstance().loadImage(imageView, uri);
			}
		}
		
		@Override
		public void onEvent(IGUIEventListener.IGUIEvenType event, Object data) {
			if(event == IGUIEventListener.IGUIEvenType.DID_DISAPPEAR){
				AppLogger.getInstance().debug("Image", "DID_DISAPPEAR on image occured");
				System.out.flush();
				if(view != null){
					((android.widget.ImageView)view).setImageBitmap(null);
					// Resetting the path makes the next refresh reload the image that was just
					// cleared.
					lastImagePath = null;
				}
			}
		}
	}

}
