// Stand-in for ZBar's net.sourceforge.zbar.ImageScanner (native library, not served): decodes the frame with com.google.zxing:core.
package net.sourceforge.zbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.HashMap;
import java.util.Map;

public class ImageScanner {
    private final Map<String, Integer> config = new HashMap<String, Integer>();
    private final MultiFormatReader reader = new MultiFormatReader();
    private SymbolSet results = new SymbolSet();

    public void setConfig(int symbology, int key, int value) {
        config.put(symbology + ":" + key, value);
    }

    /** Returns the number of symbols found; getResults() then holds them. */
    public int scanImage(Image image) {
        results = new SymbolSet();
        byte[] data = image.getData();
        if (data == null || data.length < image.getWidth() * image.getHeight()) {
            return 0;
        }
        // Y800 is one grey byte a pixel, the same layout as the Y plane of a camera frame.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, image.getWidth(), image.getHeight(),
                0, 0, image.getWidth(), image.getHeight(), false);
        try {
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            results.add(new Symbol(result.getText(), result.getBarcodeFormat().name()));
        } catch (ReaderException e) {
            // nothing found in this frame
        } finally {
            reader.reset();
        }
        return results.size();
    }

    public SymbolSet getResults() {
        return results;
    }
}
