/*
 * Creates the builder that callers get: the compacting greedy layout.
 */
package backlog.git.plot;

import org.eclipse.jgit.lib.Repository;

public class PlotBuilderFactory {
  public static PlotBuilder create(Repository repo){
    return new GreedyPlotCompactBuilder(repo);
  }

}
