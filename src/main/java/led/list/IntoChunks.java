/*
 * Splits a Source list into consecutive chunks of Size rows, with a shorter last chunk for any
 * remainder. The factory appends defaults of Size 100 and a Source of type crux.AsInput to the
 * node's data. ChunkNode caches its Source definition and the raw Size parameter. It exposes
 * Source as its only child and path match, and builds the chunks in doGenerate.
 */
package led.list;

import java.util.ArrayList;
import java.util.List;

import led.core.GenerateStep;
import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedDataSupplier;
import led.core.LedReporter;
import led.core.ScopedElement;
import led.core.ValueResolver;
import led.util.PathResolver;
import led.xml.LedXmlException;

// "List":"IntoChunks"
public class IntoChunks extends InstanceFactory {

	/**
	 * Stays null when parsing throws, since the exception is only reported.
	 */
	private LedData defaults;

	// Konstruuj
	public IntoChunks() {
		try {
			defaults = LedData.LedDataParser
					.parseXml("<Defaults Size=\"100\"><Source t=\"crux.AsInput\"/></Defaults>");
		} catch (LedXmlException e) {
			LedReporter.getReporter().reportException(e);
		}
	}

	// Instantiuj
	@Override
	public Instance instantiate(LedData data, final Instance parent) {
		data = data.appendChild(defaults);
		final ScopedElement newNode = new ChunkNode(this, data, parent);
		newNode.initialize();
		return newNode;
	}

	// "IntoChunks"
	public static class ChunkNode extends GenerateStep implements LedDataSupplier {

		private LedDataSupplier sourceNode;
		private Object sizeCache;

		// Konstruuj
		public ChunkNode(InstanceFactory myFactory, LedData data,
				final Instance parentInstance) {
			super(myFactory, data, parentInstance);
		}

		// Pobierz źródło
		public LedDataSupplier getSource() {
			if (sourceNode == null)
				sourceNode = getStackDefinition("Source");
			return sourceNode;
		}

		// Pobierz Data źródło
		public LedData getSourceData() {
			LedDataSupplier node = getSource();
			if (node == null)
				throw new RuntimeException(
						"Failed to generate \"Source\" since it is null");
			else
				return node.getData3();

		}

		// Pobierz rozmiar
		public LedData getSize(ValueResolver resolver) {
			if (sizeCache == null)
				sizeCache = getParam("Size");
			return resolveData(sizeCache, resolver);
		}

		// Pobierz wartość rozmiaru
		public int getSizeValue() {
			return resolveInteger(getSize(getRuntime().getContextStack().getResolver()),
					getRuntime().getContextStack().getResolver(), "Size");
		}

		// Pobierz dopasowanie do
		@Override
		public PathResolver.Match getMatchFor(String name) {
			PathResolver.Match m = null;
			if ("Source".equals(name))
				m = new PathResolver.SimpleMatch(getSource(), false);
			else
				m = PathResolver.SimpleMatch.empty();
			return m;
		}

		// Pobierz dzieci
		@Override
		public List<Object> getChildren() {
			ArrayList<Object> children = new ArrayList<>();
			if (getSource() != null)
				children.add(getSource());
			return children;
		}

		// Generuj
		@Override
		public LedData doGenerate() {
			// Iterate over data, dividing into chunks
			LedData data = getSourceData();
			int chunkSize = getSizeValue();
			// The capacity is the row count divided by the chunk size. A Size of 0 throws
			// ArithmeticException here before any row is read. A negative Size makes one of these
			// two ArrayList constructors throw IllegalArgumentException.
			List<LedData> chunks = new ArrayList<>(data.size() / chunkSize);
			List<LedData> currentChunk = new ArrayList<>(chunkSize);
			for (Object obj : data) {
				currentChunk.add(LedData.fromObject(obj));
				// A chunk is closed as soon as it reaches Size rows. For example, 7 rows with Size
				// 3 close chunks after rows 3 and 6.
				if (currentChunk.size() >= chunkSize) {
					chunks.add(LedData.fromObject((Object) currentChunk));
					currentChunk = new ArrayList<LedData>(chunkSize);
				}
			}
			// Keeps the partial last chunk, so row 7 in that example becomes a chunk of one; an
			// empty source gives an empty list, not one empty chunk.
			if (currentChunk.size() > 0)
				chunks.add(LedData.fromObject((Object) currentChunk));
			// Return chunks
			return LedData.fromObject((Object) chunks);
		}

	}

}
