/*
 * Builds an application description from its data. While generating, it first registers type
 * profiles from its PTBE data nodes, then loads type definitions from each file named by its
 * PTBEsFromFile children. It finally returns its Name and Main values joined by the platform line
 * separator. Defaults appended at instantiation give Name the value "Name" and Main the value
 * "Placeholder". Registration and loading go to the shared TypeRegistry singleton, so their
 * effects outlast this step.
 */
package led.crux;

import java.util.ArrayList;
import java.util.List;

import led.core.GenerateStep;
import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedDataSupplier;
import led.core.LedList;
import led.core.LedReporter;
import led.core.TypeRegistry;
import led.core.ValueResolver;
import led.util.FileUtil;
import led.util.PathResolver.Match;
import led.util.PathResolver.SimpleMatch;
import led.util.StringUtil;
import led.xml.LedXmlException;

public class Application extends InstanceFactory {
	private LedData defaults = null;

	public Application() {
		try {
			this.defaults = LedData.LedDataParser.parseXml("<Defaults Name=\"Name\" Main=\"Placeholder\"/>");
		} catch (LedXmlException e) {
			LedReporter.getReporter().reportException(e);
		}

	}

	@Override
	public Instance instantiate(LedData data, Instance parent) {
		data = data.appendChild(this.defaults);
		Application.ApplicationInstance instance = new Application.ApplicationInstance(this, data, parent);
		instance.initialize();
		return instance;
	}

	public static class ApplicationInstance extends GenerateStep implements LedDataSupplier {
		private Object name;
		private LedList.ObjectList<LedDataSupplier> ptbesFromFile;
		private Object main;
		/**
		 * Raw PTBE nodes wrapped as a data list; built once, but bound again to the current
		 * context stack on every getPtbeLoader call.
		 */
		private LedList.LedDataList ptbeLoader;

		public ApplicationInstance(InstanceFactory factory, LedData data, Instance parent) {
			super(factory, data, parent);
		}

		public LedData resolveName(ValueResolver vr) {
			if(this.name == null) {
				this.name = this.getParam("Name");
			}

			return this.resolveData(this.name, vr);
		}

		public String getName2() {
			ValueResolver vr = this.getRuntime().getContextStack().getResolver();
			return this.resolveStringValue(this.resolveName(vr), vr, "Name");
		}

		private LedList.LedDataList getPtbeLoader() {
			if(this.ptbeLoader == null) {
				ArrayList<LedData> list = this.getData().getNodes("PTBE");
				this.ptbeLoader = new LedList.LedDataList(this.getRuntime(), list);
			}

			// Binding on each call keeps the cached list working against the context stack active
			// now rather than the one present at first use.
			this.ptbeLoader.setContext(this.getRuntime().getContextStack());
			return this.ptbeLoader;
		}

		public LedList.ObjectList<LedDataSupplier> getPtbesFromFile() {
			if(this.ptbesFromFile == null) {
				// Cached on first access and reused by getMatchFor, getChildren and doGenerate.
				ArrayList list = (ArrayList)FileUtil.cast(this.getChildInstances("PTBEsFromFile", true));
				this.ptbesFromFile = new LedList.ObjectList<>(list);
			}

			return this.ptbesFromFile;
		}

		public LedData resolveMain(ValueResolver vr) {
			if(this.main == null) {
				this.main = this.getParam("Main");
			}

			return this.resolveData(this.main, vr);
		}

		public String getMain() {
			ValueResolver vr = this.getRuntime().getContextStack().getResolver();
			return this.resolveStringValue(this.resolveMain(vr), vr, "Main");
		}

		@Override
		public Match getMatchFor(String childTypeName) {
			SimpleMatch match;
			if("PTBEsFromFile".equals(childTypeName)) {
				ArrayList list = new ArrayList<>();
				for(Instance item : this.getPtbesFromFile()) {
					list.add(item);
				}
				match = new SimpleMatch(list, true);
			} else {
				match = SimpleMatch.empty();
			}

			return match;
		}

		@Override
		public List<Object> getChildren() {
			ArrayList<Object> childrenList = new ArrayList<>();
			for(Instance item : this.getPtbesFromFile()) {
				childrenList.add(item);
			}

			return childrenList;
		}

		@Override
		public LedData doGenerate() {
			// Profile registration comes first, so it happens even when every file load below
			// fails.
			TypeRegistry.getInstance().registerProfiles(this.getPtbeLoader());
			for(LedDataSupplier item : this.getPtbesFromFile()) {
				// A failing file is reported together with its exception, and the loop goes on
				// with the next file, so one bad path does not stop the rest.
				try {
					String path = item.getData3().getText();
					TypeRegistry.getInstance().loadFile(path, true);
				} catch (Exception e) {
					this.getRuntime().getContextStack().reportError("Failed loading PTBEs from " + item);
					LedReporter.getReporter().reportException(e);
				}
			}

			String name = this.getName2();
			String main = this.getMain();
			// Example: Name "App" and Main "Start" give the text "App", a line separator, then
			// "Start".
			return LedData.fromObject(name + StringUtil.lineSeparator() + main);
		}
	}
}
