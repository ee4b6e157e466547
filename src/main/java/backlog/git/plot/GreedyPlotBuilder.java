/*
 * Assigns each commit a lane by walking first-parent chains: HEAD first, then each branch, then
 * parents reached through merges that no chain has covered yet. A chain takes the next lane number
 * only when it read at least one new commit, and it ends as soon as it meets a commit read
 * earlier. Along the way it records plots by id in plotMap, and for each parent id it records the
 * plots of its children in childrenMap, which the compacting subclass uses. The single PlotWalk
 * and its filter are reset around every read, and the walk is disposed when build ends.
 */
package backlog.git.plot;

import backlog.git.GitExecutor;
import backlog.git.Plot;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jgit.errors.IncorrectObjectTypeException;
import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.errors.StopWalkException;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revplot.PlotCommit;
import org.eclipse.jgit.revplot.PlotLane;
import org.eclipse.jgit.revplot.PlotWalk;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.gitective.core.filter.commit.CommitFilter;

/**
 * 貪欲法で縦軸のプロットを割り当てます.
 * 
 * HEAD、各branch、未読のマージ元の順に第一親をたどってlaneを割り当てます。
 *
 */
class GreedyPlotBuilder extends AbstractPlotBuilder  implements PlotBuilder {
  Map<String, Plot> plotMap;
  protected Map<String,List<Plot>> childrenMap;
  private RevWalk revWalk;
  /**
   * Ids of commits that already have a lane; a chain stops when it meets one.
   */
  private Set<String> readSet = new HashSet<>();
  /**
   * Non-first parents waiting to start their own chain. Insertion order is kept, so they are read
   * in the order they were found.
   */
  private Set<String> checkSet = new LinkedHashSet<>();

  GreedyPlotBuilder(Repository repo){
    super(repo);
    childrenMap=new HashMap<>();
    plotMap=new HashMap<>();
    revWalk = new PlotWalk(repo);
    revWalk.setRetainBody(false);
    revWalk.setRevFilter(new FirstParentFilter());
  }
  
  void build(){
    int lane = 0;
    
    try {
      final int first=read("HEAD", lane);
      if(first>0){
        lane++;
      }
      final List<Ref> branches = getBranches();
      for (Ref ref : branches) {
        int read = read(ref.getName(), lane);
        if(read>0){
          lane++;
        }
      }
      
      //check 見落としがないか?
      while(checkSet.size()>0){
        // checkSet is copied and cleared because read adds to it during this loop. Rounds repeat
        // until one of them queues nothing new.
        Set<String> revs=new LinkedHashSet<>();
        revs.addAll(checkSet);
        checkSet.clear();
        
        for (String rev : revs) {
          //読み込み済みのものはスルー
          if(readSet.contains(rev)) continue;
          
          int read=read(rev,lane);
          if(read>0){
            lane++;
          }
        }
       
      }

    } finally {
      revWalk.dispose();
    }
  }
  
  
  private int read(String branch,int lane) {
    int read=0;
    revWalk.reset();
    try {
      ObjectId start = repo.resolve(branch);
      // A name that does not resolve reads nothing and returns 0, so build does not use up a lane
      // number for it.
      if(start==null) return read;
      
      revWalk.markStart(revWalk.parseCommit(start));
      PlotCommit<PlotLane> commit;
      while ((commit = (PlotCommit<PlotLane>) revWalk.next()) != null) {
        String name = commit.getName();
        
        if(readSet.contains(name)){
          //読み込み済みなので処理終了
          return read;
        }
        
        Plot plot = convert(commit);
        plot.lane=lane;
        plots.add(plot);
        readSet.add(name);
        plotMap.put(name,plot);
        read++;
        
        final int len=commit.getParentCount();
        for(int i=0;i<len;i++){
          RevCommit parent = commit.getParent(i);
          List<Plot> children = childrenMap.get(parent.getName());
          if(children==null){
            children=new ArrayList<>();
            childrenMap.put(parent.getName(),children);
          }
          children.add(plot);
          
          //最初のparent以外を積んでおく→後で別のlaneとして読む
          if(i>0 && !readSet.contains(parent.getName())){
            checkSet.add(parent.getName());
          }
        }
      }
      
      return read;
    } catch (Exception e) {
      log.error(e.getMessage());
      throw new RuntimeException(e);
    } finally {
      revWalk.reset();
      ((CommitFilter) revWalk.getRevFilter()).reset();
    }
    
  }
  
  
  protected Plot getPlot(String revision){
    return plotMap.get(revision);
  }
  
  List<Ref> getBranches(){
    return GitExecutor.getBranches(repo);
  }
  
  /**
   * 第一親のつながりだけをたどるフィルタ
   *
   */
  static class FirstParentFilter extends CommitFilter{
    RevCommit child;
    @Override
    public boolean include(RevWalk walker, RevCommit cmit)
        throws StopWalkException, MissingObjectException,
        IncorrectObjectTypeException, IOException {
      // Accepts the first commit after a reset, and after that only the first parent of the last
      // accepted commit. After a root commit, whatever comes next is accepted.
      boolean ret = child==null || child.getParentCount()==0 || child.getParent(0).equals(cmit);
      if(ret){
        child=cmit;
      }
      return ret;
    }
    
    @Override
    public CommitFilter reset() {
      child=null;
      return super.reset();
    }
  }
}
