package backlog.git.plot;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;

/**
 * compact時に走査する方向を逆にします
 *
 */
public class GreedyPlotReverseCompactBuilder extends GreedyPlotCompactBuilder{
  private RevWalk parseRevWalk;
  GreedyPlotReverseCompactBuilder(Repository repo){
    super(repo);
    parseRevWalk=new RevWalk(repo);
    parseRevWalk.setRetainBody(false);
  }

  /**
   * Lowest lane numbers are tried first.
   */
  boolean isTryHigherLaneFast(){
    return false;
  }

  boolean tryCompact(Map<Integer,Integer> laneEnd,int laneNum,GreedyPlotCompactBuilder.Lane lane){
    // A lane offered a higher number keeps its own number where that is free for its range, and
    // laneEnd records it. Otherwise it takes the offered number, so ranges never overlap.
    if(lane.lane <laneNum && super.tryCompact(laneEnd, lane.lane, lane)){
      //元のlaneより大きい番号へは移さずにそのままにする
      return true;
    }

    return super.tryCompact(laneEnd,laneNum, lane);
  }

  List<Ref> getBranches(){
    List<Ref> branches = super.getBranches();
    try{
      // Sorts oldest tip first and then reverses, so the newest branch tip is read first and gets
      // the lowest lane. parseRevWalk is disposed after sorting.
      branches.sort((r1,r2)->{
        try {
          RevCommit c1 = parseRevWalk.parseCommit(r1.getObjectId());
          RevCommit c2 = parseRevWalk.parseCommit(r2.getObjectId());
          return c1.getCommitTime() -c2.getCommitTime();
        } catch (IOException e) {
          return r1.getName().compareTo(r2.getName());
        }
      });
      Collections.reverse(branches);
    }finally{
      parseRevWalk.dispose();
    }
    return branches;
  }
}
