/*
 * Action step that finds an edit box by name and acts on it: it clears the box, sets its text,
 * hides the keyboard, or focuses the box and shows the keyboard. EditBoxName, Operation and Text
 * are fetched once as raw parameters and resolved again on each read. The step has no children.
 * doAct always returns empty data.
 */
package led.gui;

import java.util.ArrayList;
import java.util.List;

import led.core.ActStep;
import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedDataSource;
import led.core.ScopedElement;
import led.core.ValueResolver;
import led.util.PathResolver.Match;
import led.util.PathResolver.SimpleMatch;

/**
 *  <EditBoxOperation EditBoxName="MyEditBox" Operation="Clear"/>  Clear SetText BeginEditing
 *  EndEditing
 * 
 */
public class EditBoxOperation extends InstanceFactory {

	@Override
	public Instance instantiate(LedData data, Instance parent) {
		ScopedElement instance = new EditBoxOperationInstance(this, data,
				parent);
		instance.initialize();
		return instance;
	}

	public static class EditBoxOperationInstance extends ActStep implements
			LedDataSource {
		private Object editBoxName;
		private Object operation;
		private Object text;

		public EditBoxOperationInstance(InstanceFactory factory, LedData data,
				Instance parent) {
			super(factory, data, parent);
		}

		public LedData getEditBoxNameData(ValueResolver resolver) {
			if (editBoxName == null) {
				editBoxName = getParam("EditBoxName");
			}
			return resolveData(editBoxName, resolver);
		}

		public String getEditBoxName() {
			return resolveStringValue(getEditBoxNameData(getRuntime().getContextStack()
					.getResolver()), getRuntime().getContextStack().getResolver(),
					"EditBoxName");
		}

		public LedData getOperationData(ValueResolver resolver) {
			if (operation == null) {
				operation = getParam("Operation");
			}
			return resolveData(operation, resolver);
		}

		public String getOperation() {
			return resolveStringValue(getOperationData(getRuntime().getContextStack()
					.getResolver()), getRuntime().getContextStack().getResolver(),
					"Operation");
		}

		public LedData getTextData(ValueResolver resolver) {
			if (text == null) {
				text = getParam("Text");
			}
			return resolveData(text, resolver);
		}

		public String getText() {
			return resolveStringValue(getTextData(getRuntime().getContextStack()
					.getResolver()), getRuntime().getContextStack().getResolver(),
					"Text");
		}

		@Override
		public Match getMatchFor(String name) {
			return SimpleMatch.empty();
		}

		@Override
		public List<Object> getChildren() {
			return new ArrayList<Object>();
		}

		@Override
		public LedData doAct() {
			String boxName = getEditBoxName();
			String op = getOperation();
			// The named source must be an EditBoxInstance for the cast to succeed. When no source
			// is found, nothing happens and no error is reported.
			EditBox.EditBoxInstance eb = (EditBox.EditBoxInstance) findSource(boxName);
			if (eb != null) {
				// "Clear" is matched ignoring case, and any operation name ending in "Clear" also
				// clears. The other names are compared exactly, ignoring case.
				if (op.equalsIgnoreCase("Clear") || op.endsWith("Clear")) {
					eb.setText("");
				} else if (op.equalsIgnoreCase("SetText")) {
					// Text is resolved at act time, so it reflects the context current when the
					// step runs. The write goes through setText, so the box's text-changed handler
					// still fires.
					eb.setText(getText());
				} else if (op.equalsIgnoreCase("EndEditing")) {
					eb.hideKeyboard();
				} else if (op.equalsIgnoreCase("BeginEditing")) {
					eb.focusAndShowKeyboard();
				} else {
					// Operation names other than the four handled here are reported as errors on
					// the context stack, and the step still returns empty data.
					getRuntime().getContextStack().reportError(
							String.format("Unknown EditBox operation: %s", op));
				}
			}
			return LedData.empty();
		}

	}
}
