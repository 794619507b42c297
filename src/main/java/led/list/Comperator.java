/*
 * Defines a comparator element that has no children and matches no identifiers. Its compare method
 * returns 0 for any pair, so every two items rank as equal.
 */
package led.list;

import java.util.ArrayList;
import java.util.List;

import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.ScopedElement;
import led.util.PathResolver.Match;
import led.util.PathResolver.SimpleMatch;

public class Comperator extends InstanceFactory
{

	@Override
	public Instance instantiate(LedData setup, Instance parent)
	{
		// The node is initialized before it is returned, as in the other factories.
		ScopedElement instance = new ComparatorNode(this, setup, parent);
		instance.initialize();
		return instance;
	}

	public static class ComparatorNode extends ScopedElement 
	{

		public ComparatorNode(InstanceFactory owner, LedData origDefinition, Instance parent)
		{
			super(owner, origDefinition, parent);
		}

		@Override
		public Match getMatchFor(String identifier)
		{
			return SimpleMatch.empty();
		}

		@Override
		public List<Object> getChildren()
		{
			return new ArrayList<Object>();
		}
		
		public int compare(LedData item1, LedData item2)
		{
			return 0;
		}

	}

}
