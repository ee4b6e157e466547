/*
 * Shared base for builders that turn a repository's commit graph into a sorted list of Plot rows.
 * Subclasses fill plots in build. get runs build, sorts by Plot's natural ordering and returns a
 * read-only view. convert copies a PlotCommit's id, commit and author times, lane position, parent
 * ids, and branch and tag names into a new Plot.
 */
package backlog.git.plot;

import backlog.git.Plot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revplot.PlotCommit;
import org.eclipse.jgit.revplot.PlotLane;
import org.eclipse.jgit.revwalk.RevCommit;
import org.gitective.core.CommitUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class AbstractPlotBuilder implements PlotBuilder{
  protected Logger log = LoggerFactory.getLogger(getClass());
  protected Repository repo;
  protected  List<Plot> plots;

  AbstractPlotBuilder(Repository repo){
    this.repo=repo;
    plots=new ArrayList<>();
  }

  public List<Plot> get(){
    build();
    Collections.sort(plots);
    return Collections.unmodifiableList(plots);
  }

  abstract void build();

  protected Plot convert(PlotCommit<PlotLane> commit) {
    Plot ret = new Plot();
    ret.revision = commit.getName();
    ret.commitTime = commit.getCommitTime();
    try{
      ret.authorWhen = commit.getAuthorIdent().getWhen().getTime(); //ここで一部NPEが発生することがある
    }catch(NullPointerException e){
      //著者情報が取れない場合はコミットを読み直す
      final RevCommit reload =CommitUtils.getCommit(repo, commit.getName());
      ret.authorWhen=reload.getAuthorIdent().getWhen().getTime();
    }
    PlotLane lane = commit.getLane();
    if (lane != null) {
      ret.lane = lane.getPosition();
    }
    // parents stays null for a root commit, and the loop below then runs over an empty parent
    // array.
    if (commit.getParentCount() > 0) {
      ret.parents = new ArrayList<>();
    }
    for (RevCommit parent : commit.getParents()) {
      ret.parents.add(parent.getName());
    }

    if (commit.getRefCount() > 0) {
      final int len = commit.getRefCount();
      for (int i = 0; i < len; i++) {
        Ref ref = commit.getRef(i);
        String name = ref.getName();
        // Names are matched by containing the prefix, and shortenRefName strips it, so
        // refs/heads/main is stored as main. tags and branches stay null when the commit has no
        // ref of that kind.
        if (name.indexOf("refs/tags/") != -1) {
          if (ret.tags == null) {
            ret.tags = new ArrayList<>();
          }
          ret.tags.add(Repository.shortenRefName(name));
        }
        if (name.indexOf("refs/heads/") != -1) {
          if (ret.branches == null) {
            ret.branches = new ArrayList<>();
          }
          ret.branches.add(Repository.shortenRefName(name));
        }
      }
    }

    return ret;
  }

}
