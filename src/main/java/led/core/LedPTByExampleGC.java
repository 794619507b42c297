package led.core;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import led.util.PathResolver.Match;

/**
 * Builds instances from an example template. Field nodes in the template are replaced by values
 * from the options, and the filled tree is handed to TypeRegistry. The constructor records which
 * fields may be null or are arrays, and keeps a non-empty Defaults node. instantiate appends those
 * defaults to the options, resolves the "Example" node against them, wraps in the options' second
 * child list if one exists, and creates the instance.
 */
public class LedPTByExampleGC extends InstanceFactory {
	private LedData example;
	private List<String> allowNullFields;
	private List<String> arrayFields;
	private LedData defaults;
	
	public LedPTByExampleGC(LedData example) {
		this.example = example;
		this.allowNullFields = new ArrayList<String>();
		this.arrayFields = new ArrayList<String>();

		for (LedData e : example.getNodes("Field")) {
			if (ValueResolver.parseBoolean(e.getString("AllowNull"),Boolean.FALSE)) {
				this.allowNullFields.add(e.getString("Name"));
			}
			if (ValueResolver.parseBoolean(e.getString("IsArray"),Boolean.FALSE)) {
				this.arrayFields.add(e.getString("Name"));
			}
		}

		this.defaults = example.getFirstNode("Defaults");
		
		if (this.defaults.isEmpty())
			this.defaults = null;
	}

	private class ValueResult {
		/**
		 * resolved tells whether the subtree drew on the source, and usedDefault is set when a
		 * field reference matched a source entry.
		 */
		public boolean resolved = false;
		public boolean usedDefault = false;
		public LedData data = null;

		public ValueResult(LedData data, boolean resultXXX, boolean usedDefault) {
			this.resolved = resultXXX;
			this.data = data;
			this.usedDefault = usedDefault;
		}
	}
	
	public String getName() {
		return example.getString("FullName");
	}
	
	/**
	 * topKeys collects every field name used during one resolve, so that the top level can copy
	 * over only the source keys not already used.
	 */
	private ValueResult resolveValue(LedData node, LedData source, boolean top, Set<String> topKeys) {
		ValueResult result;
		
		// Leaves are kept as they are and count as unresolved.
		if (node.isLeaf()) {
			result = new ValueResult(node, false, false);
		} else {
			if (node instanceof LedData.LedDataList) {
				LedData.LedDataListEditable newList = new LedData.LedDataListEditable(node.getName());
				List<LedData> l = newList.asArrayList();
				boolean model = false;
				boolean anyNull = false;

				for (LedData e : node.toList()) {
					ValueResult r = resolveValue(e, source, false, topKeys);
					if (r.usedDefault) {
						// A one-element list whose element matched a source field is replaced by
						// that value itself.
						if (node.size() == 1) {
							return new ValueResult(r.data, true, false);
						}
					}

					model = model || r.resolved;
					
					if (r.data != null) {
						l.add(r.data);
					} else {
						anyNull = true;
					}
				}

				// With no resolved element the original list is kept; otherwise a rebuilt list of
				// the non-null results is used, or null when its single element resolved to null.
				if (model) {
					if (anyNull && (node.size() == 1)) {
						node = null;
					} else {
						node = newList;
					}
					result = new ValueResult(node, true, false);
				} else {
					result = new ValueResult(node, false, false);
				}
			} else {
				// A map with a "field" child is a reference to a source value; any other map is
				// rebuilt child by child.
				LedData field = node.getFirstNode("field"); 
				
				if (field.isEmpty()) {
					LedData.LedDataMapEditable newMap = new LedData.LedDataMapEditable(node.getName());
					boolean model = false;
					
					for (String nodeKey : node.getKeys()) {
						LedData child = (LedData) node.getMatchFor(nodeKey).getValue();
						ValueResult r = resolveValue(child, source, false, topKeys);
						
						if (r.usedDefault) {
							// A child that matched a source field replaces this whole map with
							// that value.
							return new ValueResult(r.data, true, false);
						}
	
						model = model || r.resolved;
						
						if (r.data != null) {
							newMap.addValue(nodeKey, r.data);
						}
					}
					
					// the top level always yields the new map
					boolean useMap = true;
					if (top) {
						// copy over the source values not consumed by fields
						topKeys.add("t");
						topKeys.add("XML_LINE");
						topKeys.add("XML_COL");
						topKeys.add("XML_FILE_ID");
						for (String k : source.getKeys()) {
							if (!topKeys.contains(k)) {
								newMap.putChildren(k, source.getNodes(k));
							}
						}
					} else {
						// Below the top level the rebuilt map is used only if some child resolved.
						useMap = model;
					}

					if (useMap) {
						node = newMap;
					}
					
					result = new ValueResult(node, useMap, false);
				} else {
					String fieldName = field.getText();
					topKeys.add(fieldName);
					Match m = source.getMatchFor(fieldName);
					if (m.isEmpty()) {
						// A missing field is allowed only if it was marked AllowNull. It then
						// takes the value from Defaults when present, or null; a missing field not
						// so marked throws.
						if (allowNullFields.contains(fieldName)) {
							if (defaults == null) {
								result = new ValueResult(null, true, false);
							} else {
								Match u = defaults.getMatchFor(fieldName);
								if (u.isEmpty()) {
									result = new ValueResult(null, true, false);
								} else {
									result = new ValueResult((LedData) u.getValue(), true, false);
								}
							}
						} else {
							throw new RuntimeException("null value for \"" + fieldName + "\" for PTBE \"" + source.getString("t") + "\"");
						}
					} else {
						if (m.isList()) {
							// A match that is a list yields null data, though it still counts as
							// resolved.
							result = new ValueResult(null, true, true);
						} else {
							LedData sourceChild = (LedData) m.getValue();
							// Unless the field is declared IsArray, a matched value with children
							// is reduced to its first child.
							if (!arrayFields.contains(fieldName) && (sourceChild.size() > 0)) {
								sourceChild = sourceChild.getChild(0);
							}
							result = new ValueResult(sourceChild, true, true);
						}
					}
				}	
			}
		}
		
		return result;
	}
	
	private LedData resolve(LedData node, LedData source) {
		ValueResult r = resolveValue(node, source, true, new HashSet<String>());
		return r.data;
	}

	@Override
	public Instance instantiate(LedData options, Instance constructObject) {
		// Appending the defaults lets field lookups and the copied top-level keys see them too.
		if (defaults != null)
			options = options.appendChild(defaults);
		LedData resolved = resolve(example.getFirstNode("Example"), options);
		List<LedData> children2 = options.getChildren2();
		if (children2 != null) {
			resolved = resolved.wrapList(children2);
		}
		Instance result = TypeRegistry.getInstance().createFromData(resolved, constructObject);

		return result;
	}
}
