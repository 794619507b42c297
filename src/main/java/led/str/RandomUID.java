/*
 * Defines a generate step that ignores its data and yields a new random UUID string on each
 * doGenerate call. The node has no path matches and no children.
 */
package led.str;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import led.core.GenerateStep;
import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedDataSupplier;
import led.util.PathResolver;

public class RandomUID extends InstanceFactory {

	public RandomUID() {
	}

	@Override
	public Instance instantiate(LedData ledData, Instance parent) {
		RandomUidNode l = new RandomUidNode(this, ledData, parent);
		l.initialize();
		return l;
	}

	/**
	 * @see RandomUID
	 */
	public static class RandomUidNode extends GenerateStep implements LedDataSupplier {

		public RandomUidNode(InstanceFactory factory, LedData ledData, Instance parent) {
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
		public LedData doGenerate() {
			// UUID.randomUUID gives a type 4 UUID, and toString prints it as 36 characters: 32 hex
			// digits in hyphen-separated groups of 8-4-4-4-12.
			UUID uuid = UUID.randomUUID();
			return LedData.fromObject(uuid.toString());
		}
	}
}
