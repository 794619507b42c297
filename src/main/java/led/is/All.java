/*
 * Builds a step that yields true only when every Condition child evaluates to true. The factory
 * creates an AllNode and initializes it before returning it. The node gathers its Condition
 * children once and reports them as its children and as the match for the identifier "Condition".
 * On generation it folds their boolean values with a logical AND.
 */
package led.is;

import java.util.ArrayList;
import java.util.List;

import led.core.GenerateStep;
import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedDataSupplier;
import led.core.LedList.ObjectList;
import led.core.ScopedElement;
import led.util.FileUtil;
import led.util.PathResolver.Match;
import led.util.PathResolver.SimpleMatch;

public class All extends InstanceFactory
{

	@Override
	public Instance instantiate(LedData setup, Instance parent)
	{
		ScopedElement instance = new AllNode(this, setup, parent);
		instance.initialize();
		return instance;
	}

	/**
	 * AllNode is both a generation step and a data supplier, so its boolean result can feed other
	 * steps.
	 */
	public static class AllNode extends GenerateStep implements LedDataSupplier
	{

		private ObjectList<LedDataSupplier> conditions;
		
		public AllNode(InstanceFactory owner, LedData origDefinition, Instance parent)
		{
			super(owner, origDefinition, parent);
		}

		public ObjectList<LedDataSupplier> getConditions()
		{
			// The Condition children are looked up once and cached, and later calls reuse the same
			// list.
			if (conditions == null)
				conditions = new ObjectList<LedDataSupplier>(FileUtil.cast(getChildInstances("Condition", true)));
			return conditions;
		}

		@Override
		public Match getMatchFor(String identifier)
		{
			Match result;
			
			if ("Condition".equals(identifier))
			{
				ArrayList<Instance> children = new ArrayList<Instance>();
				for (LedDataSupplier cnd : getConditions())
					children.add(cnd);
				result = new SimpleMatch(children, true);
			}
			else
				result = SimpleMatch.empty();
			
			return result;
		}

		@Override
		public List<Object> getChildren()
		{
			ArrayList<Object> result = new ArrayList<Object>();
			for (LedDataSupplier cnd : getConditions())
				result.add(cnd);
			return result;
		}

		@Override
		public LedData doGenerate()
		{
			// Starting from true means an empty Condition list yields true. Each condition's first
			// child is parsed as a boolean, with Boolean.FALSE passed as the fallback. For
			// conditions true, false, true, the value turns false at the second and the third is
			// skipped.
			boolean res = true;
			for (LedDataSupplier cnd : getConditions())
			{
				// once false, the remaining conditions are not generated
				res = res && getRuntime().getContextStack().getResolver().parseBoolean(cnd.getData3().getFirstChild(), Boolean.FALSE);
			}
			return LedData.fromObject(res);
		}
	}

}
