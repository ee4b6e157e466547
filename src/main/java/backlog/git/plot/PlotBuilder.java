/*
 * Contract for producing the ordered list of Plot rows.
 */
package backlog.git.plot;

import backlog.git.Plot;

import java.util.List;

public interface PlotBuilder {
  /**
   * Plotの一覧を返します
   * @return plots
   */
  List<Plot> get();
}
