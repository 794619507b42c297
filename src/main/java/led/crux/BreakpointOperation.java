/*
 * An act step that dispatches on its Operation parameter, accepting ADD and REMOVE in any letter
 * case. ADD resolves FileId and Line, REMOVE resolves BreakpointId, and both return empty data.
 * Any other operation is reported as an error on the context stack and also yields empty data.
 * Each parameter is read from the definition once and resolved again on every access.
 */
package led.crux;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import led.core.ActStep;
import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedDataSource;
import led.core.ValueResolver;
import led.util.PathResolver.Match;
import led.util.PathResolver.SimpleMatch;

public class BreakpointOperation extends InstanceFactory {
	@Override
	public Instance instantiate(LedData data, Instance parent) {
		BreakpointOperation.BreakpointOperationInstance instance = new BreakpointOperation.BreakpointOperationInstance(this, data, parent);
		instance.initialize();
		return instance;
	}

	public static class BreakpointOperationInstance extends ActStep implements LedDataSource {
		/**
		 * Raw parameter objects cached on first access; each getter resolves them against the
		 * context resolver current at that call.
		 */
		private Object operation;
		private Object fileId;
		private Object line;
		private Object breakpointId;

		public BreakpointOperationInstance(InstanceFactory factory, LedData data, Instance parent) {
			super(factory, data, parent);
		}

		public LedData resolveOperation(ValueResolver vr) {
			if(this.operation == null) {
				this.operation = this.getParam("Operation");
			}

			return this.resolveData(this.operation, vr);
		}

		public String getOperation() {
			ValueResolver vr = this.getRuntime().getContextStack().getResolver();
			return this.resolveStringValue(this.resolveOperation(vr), vr, "Operation");
		}

		public LedData resolveFileId(ValueResolver vr) {
			if(this.fileId == null) {
				this.fileId = this.getParam("FileId");
			}

			return this.resolveData(this.fileId, vr);
		}

		public String getFileId() {
			ValueResolver vr = this.getRuntime().getContextStack().getResolver();
			return this.resolveStringValue(this.resolveFileId(vr), vr, "FileId");
		}

		public LedData resolveLine(ValueResolver vr) {
			if(this.line == null) {
				this.line = this.getParam("Line");
			}

			return this.resolveData(this.line, vr);
		}

		/**
		 * Line is the only parameter resolved as an integer; the others are resolved as strings.
		 */
		public int getLine() {
			ValueResolver vr = this.getRuntime().getContextStack().getResolver();
			return this.resolveInteger(this.resolveLine(vr), vr, "Line");
		}

		public LedData resolveBreakpointId(ValueResolver vr) {
			if(this.breakpointId == null) {
				this.breakpointId = this.getParam("BreakpointId");
			}

			return this.resolveData(this.breakpointId, vr);
		}

		public String getBreakpointId() {
			ValueResolver vr = this.getRuntime().getContextStack().getResolver();
			return this.resolveStringValue(this.resolveBreakpointId(vr), vr, "BreakpointId");
		}

		@Override
		public Match getMatchFor(String childTypeName) {
			return SimpleMatch.empty();
		}

		@Override
		public List<Object> getChildren() {
			ArrayList<Object> childrenList = new ArrayList<>();
			return childrenList;
		}

		@Override
		protected LedData doAct() {
			// Locale.ENGLISH keeps upper-casing independent of the default locale, so "add" always
			// becomes "ADD"; under a Turkish locale the letter i would not map to I.
			String operation = this.getOperation().toUpperCase(Locale.ENGLISH);
			switch(operation) {
				case "ADD":
					this.getFileId();
					this.getLine();
					return LedData.empty();
				case "REMOVE":
					this.getBreakpointId();
					break;
				default:
					// The reported name is the upper-cased form, so an operation given as "move"
					// is reported as MOVE.
					this.getRuntime().getContextStack().reportError("Unknown breakpoint operation: " + operation);
					break;
			}

			return LedData.empty();
		}
	}
}
