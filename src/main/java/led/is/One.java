/*
 * Builds a step that yields true when at least one Condition child evaluates to true. The factory
 * creates a OneNode and initializes it. The node gathers its Condition children once and reports
 * them as its children and as the match for "Condition". On generation it folds their values with
 * a logical OR.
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

public class One extends InstanceFactory
{

	@Override
	public Instance instantiate(LedData setup, Instance parent)
	{
		ScopedElement instance = new OneNode(this, setup, parent);
		instance.initialize();
		return instance;
	}

	public static class OneNode extends GenerateStep implements LedDataSupplier
	{

		private ObjectList<LedDataSupplier> conditions;
	
		public OneNode(InstanceFactory owner, LedData origDefinition, Instance parent)
		{
			super(owner, origDefinition, parent);
		}

		public ObjectList<LedDataSupplier> getConditions()
		{
			// Looked up once and cached for later calls.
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
			// Starting from false means an empty Condition list yields false. For conditions
			// false, true, false, the value turns true at the second and the third is not
			// evaluated. Boolean.FALSE is the fallback given to parseBoolean.
			boolean res = false;
			for (LedDataSupplier cnd : getConditions())
			{
				// once true, the remaining conditions are not generated
				res = res || getRuntime().getContextStack().getResolver().parseBoolean(cnd.getData3().getFirstChild(), Boolean.FALSE);
			}
			return LedData.fromObject(res);
		}

	}

}
