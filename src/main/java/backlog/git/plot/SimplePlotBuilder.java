/*
 * Builds plots with JGit's own lane layout. Every branch tip is marked as a start on one PlotWalk,
 * and PlotCommitList fills with every reachable commit and assigns lanes. Each entry is then
 * converted through convert. Any failure is logged and rethrown as an unchecked exception, and the
 * walk is disposed either way.
 */
package backlog.git.plot;

import backlog.git.GitExecutor;

import java.util.List;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revplot.PlotCommit;
import org.eclipse.jgit.revplot.PlotCommitList;
import org.eclipse.jgit.revplot.PlotLane;
import org.eclipse.jgit.revplot.PlotWalk;

class SimplePlotBuilder extends AbstractPlotBuilder implements PlotBuilder{

  SimplePlotBuilder(Repository repo){
    super(repo);
  }
  
  void build(){
    PlotWalk revWalk = new PlotWalk(repo);
    revWalk.setRetainBody(false);
    
    try {
      final List<Ref> branches = GitExecutor.getBranches(repo);
      for (Ref ref : branches) {
        ObjectId id = repo.resolve(ref.getName());
        revWalk.markStart(revWalk.lookupCommit(id));
      }
  
      PlotCommitList<PlotLane> list = new PlotCommitList<>();
      list.source(revWalk);
      list.fillTo(Integer.MAX_VALUE);
  
      for (PlotCommit<PlotLane> commit : list) {
        plots.add(convert(commit));
      }
    } catch (Exception e) {
      log.error(e.getMessage());
      throw new RuntimeException(e);
    } finally {
      revWalk.dispose();
    }
  }

}
