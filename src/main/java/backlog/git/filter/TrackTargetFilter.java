/*
 * Filters a commit walk so that it keeps only commits from which a fixed target commit is
 * reachable, and stops the walk once the target itself comes up. Each commit passed to include
 * goes through doCheck, and reachability tests run on a separate RevWalk given to the constructor.
 * Merge commits are recorded in children, and a later commit that is a parent of a recorded merge
 * is tested against the target. A commit that fails the test is excluded and its parents' names go
 * into ignores, so exclusion spreads to its ancestors as the walk reaches them. Both lists carry
 * state from one include call to the next, and nothing here clears them.
 */
package backlog.git.filter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.jgit.errors.IncorrectObjectTypeException;
import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.errors.StopWalkException;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.gitective.core.filter.commit.CommitFilter;

/**
 * 指定したTargetまでのCommitTreeを収集します. 
 *
 */
public class TrackTargetFilter extends CommitFilter {
  List<CheckedCommit> children;
  List<String> ignores;
  private final RevCommit target;
  private final RevWalk checkWalk;
  
  public TrackTargetFilter(RevWalk checkWalk,ObjectId targetId) throws IOException {
    this.checkWalk=checkWalk;
    // target is parsed through checkWalk so that it belongs to the same walk as the commits that
    // isMergedInto is given later.
    this.target=checkWalk.parseCommit(targetId);
    children=new ArrayList<>();
    ignores=new ArrayList<>();
  }
  
  @Override
  public boolean include(RevWalk walker, RevCommit cmit)
      throws StopWalkException, MissingObjectException,
      IncorrectObjectTypeException, IOException {
    
    boolean result =doCheck(cmit);
    return super.include(result);
  }
  
  boolean doCheck(RevCommit cmit) throws IOException{
    final String current = cmit.getName();
    // needCheck runs before the branches below because it updates the recorded merges' counters
    // and prunes them, even for a commit that turns out to be the target or ignored.
    boolean check =needCheck(cmit);
    
    if(current.equals(target.getName()) ){
      setStop(true); //これ以降の処理を行わない
      return false;
    }else if(ignores.contains(current)){
      // Each ignored commit passes its exclusion on to its own parents, one generation for each
      // commit walked.
      appendIgnores(cmit);
      return false;
    }else if(check){
      // isMergedInto needs commits owned by the walk that runs it, so the commit is parsed again
      // through checkWalk.
      final RevCommit tip=checkWalk.parseCommit(cmit.getId());
      // This is true when the target is reachable from this commit. If it is not, this side of the
      // merge and its ancestors are dropped. A merge kept here is recorded, so its own parents get
      // the same check.
      final boolean result = checkWalk.isMergedInto(target,tip);
      if(!result){
        appendIgnores(cmit);
      }else if(cmit.getParentCount()>1){
        children.add(new CheckedCommit(cmit));
      }
      return result;
    }else if(cmit.getParentCount()>1){
      // A merge that needed no check is still recorded, so that each of its parents is tested when
      // the walk reaches it.
      children.add(new CheckedCommit(cmit));
    }
    
    return true;
  }
  
  private boolean needCheck(RevCommit cmit){
    if(children.size()==0){
      return false;
    }
    for (CheckedCommit child : children) {
      // isChildOf counts the hit in that merge. The loop stops at the first match, so a commit
      // that is a parent of two recorded merges is counted in only one of them.
      if(child.isChildOf(cmit)){
        return true;
      }
    }
    //オールチェックしたものは処理中のリストから外す
    List<CheckedCommit> reset= new ArrayList<>();
    for (CheckedCommit child :children) {
      // Pruning happens only on calls where no recorded merge matched. For example, a two-parent
      // merge is dropped once both of its parents have been counted.
      if(!child.isAllChecked()){
        reset.add(child);
      }
    }
    children.clear();
    children.addAll(reset);
    
    return false;
  }
  
  private void appendIgnores(RevCommit commit){
    for (RevCommit parent :commit.getParents()) {
      ignores.add(parent.getName());
    }
  }
  
  /**
   * mergeされたかどうかをcheckする必要がある内部クラス
   *
   */
  static class CheckedCommit {
    private final RevCommit commit ;
    private final AtomicInteger checkedCount=new AtomicInteger(0);
    
    CheckedCommit(RevCommit commit){
      if(commit.getParentCount()<2){
        throw new IllegalArgumentException("commit should have 2 or more parents");
      }
      this.commit=commit;
    }
    
    boolean isAllChecked(){
      return commit.getParentCount()==checkedCount.get();
    }
    
    boolean isChildOf(RevCommit cmit){
      for (RevCommit p :commit.getParents()) {
        if(p.getName().equals(cmit.getName())){
          checkedCount.incrementAndGet();
          return true;
        }
      }
      return false;
    }
  }
  
}
