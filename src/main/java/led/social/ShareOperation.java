/*
 * Defines an action step that hands text to Android's share chooser. The factory builds a
 * ShareNode and initializes it. When the step acts, the node reads its Operation, Content and
 * Title parameters through the runtime's current resolver and sends Content as plain text through
 * an ACTION_SEND chooser. It returns empty data in every case.
 */
package led.social;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import led.android.GuiGlobals;
import led.core.ActStep;
import led.core.InstanceFactory;
import led.core.Instance;
import led.core.LedData;
import led.core.LedDataSource;
import led.core.ValueResolver;
import led.util.PathResolver;

public class ShareOperation extends InstanceFactory {

	@Override
	public Instance instantiate(LedData ledData, Instance parent) {
		ShareNode node = new ShareNode(this, ledData, parent);
		node.initialize();
		return node;
	}

	public static class ShareNode extends ActStep implements LedDataSource {

		/**
		 * Raw Content parameter, fetched from getParam on the first lookup and kept while
		 * non-null; each lookup still resolves it against the resolver it is given, so the text
		 * can change with the context.
		 */
		private Object content;

		public String getContent() {
			return resolveStringValue(lookupContent(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "Content");
		}

		public LedData lookupContent(ValueResolver resolver) {

			if (null == this.content) {
				this.content = getParam("Content");
			}

			return resolveData(content, resolver);
		}

		private Object operation;

		public LedData lookupOperation(ValueResolver resolver) {

			if (null == this.operation) {
				this.operation = getParam("Operation");
			}

			return resolveData(operation, resolver);
		}

		public String getOperation() {
			return resolveStringValue(lookupOperation(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "Operation");
		}

		private Object title;

		public LedData lookupTitle(ValueResolver resolver) {

			if (null == this.title) {
				this.title = getParam("Title");
			}

			return resolveData(title, resolver);
		}

		public String getTitle() {
			return resolveStringValue(lookupTitle(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "Title");
		}

		public ShareNode(InstanceFactory factory, LedData ledData, Instance parent) {
			super(factory, ledData, parent);
		}

		@Override
		public PathResolver.Match getMatchFor(String name) {

			return PathResolver.SimpleMatch.empty();
		}

		@Override
		public List<Object> getChildren() {
			return new ArrayList<Object>();
		}

		@Override
		public LedData doAct() {

			String op = getOperation();
			// Only "Share" is accepted, in any letter case ("share" and "SHARE" both match); any
			// other value is reported as an error on the context stack and nothing is started.
			if (op.equalsIgnoreCase("Share")) {

				List<Intent> targetedShares = new ArrayList<Intent>();

				Intent intent = new Intent();

				intent.setAction(Intent.ACTION_SEND);
				intent.putExtra(Intent.EXTRA_TEXT, getContent());
				intent.setType("text/plain");

				// createChooser wraps the send intent so the user picks the target app under the
				// Title caption; Content and Title are resolved only on this branch.
				GuiGlobals.getMessageHandler().startActivity(Intent.createChooser(intent, getTitle()));

			} else {

				getRuntime().getContextStack().reportError(String.format("Unknown Share operation: %s", op));

			}

			// Empty data is returned whether the chooser started or the operation was unknown, so
			// the result doesn't tell the two apart.
			return LedData.LedDataEmpty.empty();
		}
	}

}
