/*
 * Runs JavaScript to compute data. The JSCode parameter gives the script, and the JSParams child
 * supplies data that is serialized to JSON and passed with the script to the shared JSManager. The
 * evaluation result is turned into a string, parsed as JSON and returned. The JSParams supplier is
 * looked up once and cached.
 */
package led.crux;

import java.util.List;

import led.app2.AppLogger;
import led.core.GenerateStep;
import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedDataSupplier;
import led.core.ValueResolver;
import led.util.PathResolver.Match;

public class ComputeJSSource extends InstanceFactory {
	@Override
	public Instance instantiate(LedData data, Instance parent) {
		ComputeJSSource.ComputeJSSourceInstance instance = new ComputeJSSource.ComputeJSSourceInstance(this, data, parent);
		instance.initialize();
		return instance;
	}

	public static class ComputeJSSourceInstance extends GenerateStep implements LedDataSupplier {
		private Object jsCode;
		private LedDataSupplier jsParams;

		public ComputeJSSourceInstance(InstanceFactory factory, LedData data, Instance parent) {
			super(factory, data, parent);
		}

		public LedData resolveJsCode(ValueResolver vr) {
			if(this.jsCode == null) {
				this.jsCode = this.getParam("JSCode");
			}

			return this.resolveData(this.jsCode, vr);
		}

		public String getJsCode() {
			ValueResolver vr = this.getRuntime().getContextStack().getResolver();
			return this.resolveStringValue(this.resolveJsCode(vr), vr, "JSCode");
		}

		public LedDataSupplier getJsParams() {
			if(this.jsParams == null) {
				this.jsParams = this.getStackDefinition("JSParams");
			}

			return this.jsParams;
		}

		public LedData getJsParamsData() {
			LedDataSupplier supplier = this.getJsParams();
			if(supplier == null) {
				throw new RuntimeException("Failed to generate \"JSParams\" since it is null");
			} else {
				return supplier.getData3();
			}
		}

		@Override
		public LedData doGenerate() {
			String jsSrc = this.getJsCode();
			// Each &quot; becomes a double quote again, so code stored with that entity runs as
			// written.
			jsSrc = jsSrc.replace("&quot;", "\"");
			// JSManager receives the script, the params as a JSON string and this step; the
			// result's toString must be valid JSON for the parse on the next line.
			String resultString = JSManager.getInstance().evaluate(jsSrc, LedData.LedDataSerializer.toJsonString(this.getJsParamsData()), this).toString();
			LedData retVal = LedData.LedDataParser.parseJson(resultString);
			// The raw result string is logged under the ComputeJs tag only after it has been
			// parsed.
			AppLogger.getInstance().debug("ComputeJs", "ResultString " + resultString);
			return retVal;
		}

		@Override
		public Match getMatchFor(String childTypeName) {
			// Returns null rather than an empty match, and getChildren likewise returns null, so
			// callers walking this step must handle null.
			return null;
		}

		@Override
		public List<Object> getChildren() {
			return null;
		}
	}
}
