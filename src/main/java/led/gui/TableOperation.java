/*
 * Runs an action step that finds a table by name and applies a named operation to it. The
 * operation name is compared case-insensitively, and "moveToSection" selects the section given by
 * SectionIndex, which defaults to 0. A name that matches no branch reports an unknown-operation
 * error on the context stack. Every call returns empty data.
 */
package led.gui;

import java.util.ArrayList;
import java.util.List;

import led.core.ActStep;
import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedDataSource;
import led.core.LedDataSupplier;
import led.core.LedReporter;
import led.core.ScopedElement;
import led.core.ValueResolver;
import led.util.PathResolver.Match;
import led.util.PathResolver.SimpleMatch;
import led.xml.LedXmlException;

public class TableOperation extends InstanceFactory {
	private LedData defaults;

	public TableOperation() {
		try {
			// Appending this element supplies SectionIndex = 0 when the declaration gives none.
			defaults = LedData.LedDataParser.parseXml("<Defaults SectionIndex=\"0\"/>");
		} catch (LedXmlException e) {
			LedReporter.getReporter().reportException(e);
		}
	}
	@Override
	public Instance instantiate(LedData data, Instance parent) {
		// The defaults are appended as a child of the declaration, not merged through wrapList as
		// Table does.
		data = data.appendChild(defaults);
		ScopedElement inst = new TableOperationInstance(this, data, parent);
		inst.initialize();
		return inst;
	}

	public static class TableOperationInstance extends ActStep implements LedDataSource {

		public TableOperationInstance(InstanceFactory factory, LedData t, Instance parent2) {
			super(factory, t, parent2);
		}

		// Params:
		private Object tableNameCache;
		public LedData getTableNameData(ValueResolver resolver) {
			if (tableNameCache==null) {
				tableNameCache = getParam("TableName");
			}
			return resolveData(tableNameCache, resolver);
		}
		public String getTableName() {
			// TableName and Operation are resolved against the current context stack's resolver
			// each time doAct runs.
			return resolveStringValue(getTableNameData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "TableName");
		}

		private Object operationCache;
		public LedData getOperationData(ValueResolver resolver) {
			if (operationCache==null) {
				operationCache = getParam("Operation");
			}
			return resolveData(operationCache, resolver);
		}
		public String getOperation() {
			return resolveStringValue(getOperationData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "Operation");
		}

		// Arrays
		private LedDataSupplier condition;
		public LedDataSupplier getCondition() {
			if (condition == null) {
				condition = getStackDefinition("Condition");
			}
			return condition;
		}

		//Params
		private Object sectionIndexCache;
		public LedData getSectionIndexData(ValueResolver resolver) {
			if (sectionIndexCache==null) {
				sectionIndexCache = getParam("SectionIndex");
			}
			return resolveData(sectionIndexCache, resolver);
		}
		public int getSectionIndex() {
			// The value is read as an integer, so the parameter must resolve to a number.
			return resolveInteger(getSectionIndexData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "SectionIndex");
		}

		@Override
		public Match getMatchFor(String multiPartName) {
			if ("Condition".equals(multiPartName)) {
				return new SimpleMatch(getCondition(), false);
			}
			return SimpleMatch.empty();
		}


		@Override
		public List<Object> getChildren() {
			List<Object> l = new ArrayList<Object>();

	        if (getCondition() != null) {
                l.add(getCondition());
            }

	        return l;
		}

		@Override
		public LedData doAct() {
			String tableName = getTableName();
			String operation = getOperation();
			// The lookup and the cast to TableInstance happen before the operation is checked, so
			// every operation requires TableName to resolve to a table instance.
			Table.TableInstance table = (Table.TableInstance) findSource(tableName);
			if(operation.equalsIgnoreCase("DeleteCell") || operation.equalsIgnoreCase("RefreshCell")){
				//NotImplemented
			}else if(operation.equalsIgnoreCase("moveToSection")){
				// selectGroup stores the index as pending, so the selection also takes effect at
				// the table's next refresh if its sections are not yet shown.
				table.selectGroup(getSectionIndex());
			}else{
				getRuntime().getContextStack().reportError(String.format("Unknown string operation: %s",operation));
			}
			return LedData.empty();
		}

	}


}
