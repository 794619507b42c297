/*
 * Defines an action step with no children and no path matches; running it does nothing and returns
 * null.
 */
package led.gui;

import java.util.ArrayList;
import java.util.List;

import led.core.ActStep;
import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedDataSource;
import led.util.PathResolver.Match;
import led.util.PathResolver.SimpleMatch;

public class ShowActionList extends InstanceFactory {

  @Override
  public Instance instantiate(LedData data, Instance parent) {
    ShowActionListInstance instance = new ShowActionListInstance(this, data,
        parent);
    instance.initialize();
    return instance;
  }

  public static class ShowActionListInstance extends ActStep implements LedDataSource {
    public ShowActionListInstance(InstanceFactory factory, LedData data, Instance parent) {
      super(factory, data, parent);
    }

    @Override
    public Match getMatchFor(String pathFragment) {
      // Defined evaluators are not path resolvable.
      return SimpleMatch.empty();
    }

    @Override
    public List<Object> getChildren() {
      return new ArrayList<Object>();
    }

    /**
     * Returns null, where the other action steps here return LedData.empty().
     */
    @Override
    public LedData doAct() {
      return null;
    }
  }
}
