/*
 * Builds an XML tree from data: the root element comes from the Root child and TagName, and each
 * Level child adds one more depth of elements beneath it. buildLevel recurses depth first. At
 * level index i it pushes the parent's data as a stack frame, evaluates that level's Nodes, turns
 * each node into an element named by the level's tag, attaches it and descends to level i+1. The
 * finished element tree is converted to an XML node and returned as data. Root defaults to a
 * types.EmptyData step.
 */
package led.crux;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import led.core.GenerateStep;
import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedDataSupplier;
import led.core.LedList;
import led.core.LedReporter;
import led.core.ValueResolver;
import led.util.FileUtil;
import led.util.PathResolver.Match;
import led.util.PathResolver.SimpleMatch;
import led.xml.Element;
import led.xml.LedXmlException;

public class BuildXml extends InstanceFactory {
	private LedData defaults = null;

	public BuildXml() {
		try {
			this.defaults = LedData.LedDataParser.parseXml("<Defaults><Root t=\"types.EmptyData\"/></Defaults>");
		} catch (LedXmlException e) {
			LedReporter.getReporter().reportException(e);
		}

	}

	@Override
	public Instance instantiate(LedData data, Instance parent) {
		data = data.appendChild(this.defaults);
		BuildXml.BuildXmlInstance instance = new BuildXml.BuildXmlInstance(this, data, parent);
		instance.initialize();
		return instance;
	}

	public static class BuildXmlInstance extends GenerateStep implements LedDataSupplier {
		private Object tagName;
		private LedDataSupplier root;
		/**
		 * Level children are resolved as led.crux.XmlPart instances and cached; their order fixes
		 * the nesting order.
		 */
		private LedList.ValueList<XmlPart.XmlPartNode> levels;

		public BuildXmlInstance(InstanceFactory factory, LedData data, Instance parent) {
			super(factory, data, parent);
		}

		public LedData resolveTagName(ValueResolver vr) {
			if(this.tagName == null) {
				this.tagName = this.getParam("TagName");
			}

			return this.resolveData(this.tagName, vr);
		}

		public String getTagName() {
			ValueResolver vr = this.getRuntime().getContextStack().getResolver();
			return this.resolveStringValue(this.resolveTagName(vr), vr, "TagName");
		}

		public LedDataSupplier getRoot() {
			if(this.root == null) {
				this.root = this.getStackDefinition("Root");
			}

			return this.root;
		}

		public LedData getRootData() {
			LedDataSupplier supplier = this.getRoot();
			if(supplier == null) {
				throw new RuntimeException("Failed to generate \"Root\" since it is null");
			} else {
				return supplier.getData3();
			}
		}

		public LedList.ValueList<XmlPart.XmlPartNode> getLevels() {
			if(this.levels == null) {
				ArrayList list = (ArrayList)FileUtil.cast(this.resolveInstances("led.crux.XmlPart", "Level"));
				this.levels = new LedList.ValueList<>(list);
			}

			return this.levels;
		}

		@Override
		public Match getMatchFor(String childTypeName) {
			SimpleMatch match;
			if("Root".equals(childTypeName)) {
				match = new SimpleMatch(this.getRoot(), false);
			} else if("Level".equals(childTypeName)) {
				ArrayList list = new ArrayList<>();
				for(Instance item : this.getLevels()) {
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
			if(this.getRoot() != null) {
				childrenList.add(this.getRoot());
			}

			for(Instance item : this.getLevels()) {
				childrenList.add(item);
			}

			return childrenList;
		}

		/**
		 * Recursion stops when index equals the number of levels. Example with two levels: the
		 * root gets one element per level-0 node, and each of those gets one element per level-1
		 * node, evaluated with that level-0 node as parent data.
		 */
		public void buildLevel(Element parentElement, LedData parentData, int index) {
			if(index != this.getLevels().size()) {
				XmlPart.XmlPartNode level = (XmlPart.XmlPartNode)this.getLevels().get(index);
				HashMap<String, LedData> vars = new HashMap<>();
				vars.put("StackVar", new LedData.LedDataString("Parent"));
				// The pushed frame joins the parent's data with a map whose StackVar entry is
				// "Parent", and the level's nodes are evaluated while it is on the stack; the
				// finally block below pops it.
				this.pushStackVars(parentData.appendChild(new LedData.LedDataMap(vars)));

				try {
					String tagName = level.getTagName();
					for(Object element : level.getNodes().getData3()) {
						LedData childData = LedData.fromObject(element);
						Element childElement = LedData.toXmlElement(childData, tagName);
						parentElement.addChild(childElement);
						this.buildLevel(childElement, childData, index + 1);
						// An element that received children has its text cleared, so it does not
						// hold both text and child elements.
						if(childElement.getChildCount() > 0) {
							childElement.setText("");
						}
					}
				} finally {
					// The pop runs even when evaluating the level throws, keeping pushes and pops
					// paired; popping a frame other than this one is reported, not thrown.
					if(this.getRuntime().getContextStack().popFrame() != this) {
						this.getRuntime().getContextStack().reportError("BuildXml.buildLevel did not pop self");
					}
				}

			}
		}

		@Override
		public LedData doGenerate() {
			LedData rootData = this.getRootData();
			Element root = LedData.toXmlElement(rootData, this.getTagName());
			this.buildLevel(root, rootData, 0);

			LedData retVal;
			try {
				retVal = LedData.fromObject(root.toXmlNode());
			} catch (Exception e) {
				this.getRuntime().getContextStack().reportError("Failed to build xml");
				LedReporter.getReporter().reportException(e);
				retVal = LedData.fromObject((Object)null);
			}

			return retVal;
		}
	}
}
