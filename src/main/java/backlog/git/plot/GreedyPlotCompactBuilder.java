/*
 * Renumbers the greedy lanes so that lanes whose row ranges do not overlap share a number. toLanes
 * turns each nonzero lane into a Lane spanning from its first to its last row in the sorted plots,
 * widened to cover parents and children on other lanes, and lane 0 is left as it is. compactLanes
 * takes the Lanes in order of start row and puts each on a number whose last recorded end row is
 * at or before the Lane's start. switchLane rewrites the lane of each plot in the Lane and flags
 * the plot as compacted.
 */
package backlog.git.plot;

import backlog.git.Plot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jgit.lib.Repository;

/**
 * laneの情報を判断してlane情報をcompactします
 */
class GreedyPlotCompactBuilder extends GreedyPlotBuilder {

  GreedyPlotCompactBuilder(Repository repo) {
    super(repo);
  }

  void build(){
    super.build();
    compact();
  }

  void compact(){
    Collections.sort(plots);
    List<Lane> lanes = toLanes();
    Collections.sort(lanes);
    compactLanes(lanes);
  }

  int compactLanes(List<Lane> lanes){
    // Maps a lane number to the end row of the last Lane placed on that number.
    Map<Integer,Integer> laneEnd=new HashMap<>();
    int currentMax =1;
    for (Lane lane : lanes) {
      boolean compacted=false;
      boolean decrement=false;

      // With currentMax 3, the higher-first order tries lanes 3, 2, 1 and the other order tries 1,
      // 2, 3. The switchability check uses the lane being tried.
      for(int j=currentMax;j>=1;j--){
        //isTryHigherLaneFastがfalseなら低い番号のlaneから順にみていく
        int tryLane = isTryHigherLaneFast() ? j : currentMax - j +1;
        //スイッチ不可だったらcurrentMaxをこれ以降incrementしない
        if(laneEnd.get(tryLane)!=null && !isSwitchable(lane,tryLane)){
          decrement=true;
          break;
        }

        compacted=tryCompact(laneEnd, tryLane, lane);
        if(compacted){
          break;
        }
      }

      // When no number up to currentMax fits, the search goes upward. For example, with currentMax
      // 2, lanes 1 and 2 busy and lane 3 free, increment stays 1 and currentMax becomes 3, unless
      // a switchability refusal stopped the search.
      if(!compacted){
        int increment=1;
        while(!tryCompact(laneEnd, currentMax+increment, lane)){
          increment++;
        }
        if(!decrement){
          currentMax +=increment;
        }
      }
    }
    return currentMax;
  }

  boolean isTryHigherLaneFast(){
    return true;
  }

  boolean tryCompact(Map<Integer,Integer> laneEnd,int laneNum,Lane lane){
    Integer end = laneEnd.get(laneNum);
    if(end==null ){
      laneEnd.put(laneNum, lane.end);
      switchLane(lane, laneNum);
      return true;

    }else if(end <= lane.start){
      laneEnd.put(laneNum, lane.end);
      switchLane(lane, laneNum);
      return true;
    }
    return false;
  }

  /**
   * 親,子で同じレーンのものがないかcheckします。
   * (子がいない場合は常にtrueとなる)
   */
  boolean isSwitchable(Lane lane,int laneNum){
    // This is the plot at the Lane's start row, which can be a parent on another lane after
    // expandStartEnd has widened the range.
    Plot start = plots.get(lane.start);
    List<Plot> children = childrenMap.get(start.revision) ;
    if(children == null || start.lane==0){ //本来のlane 0(mainのhead) の場合には動かせない
      return true;
    }else{
      final boolean needCheck = children.stream().anyMatch(p -> p.compacted && p.lane==start.lane );
      // If a child that was already compacted shares the plot's lane, only a move to a higher
      // number is allowed.
      return needCheck ? start.lane < laneNum: true;
    }
  }

  void switchLane(Lane lane,int toLane ){
    lane.lane = toLane;
    for(Plot p :lane.plots){
      p.lane=toLane;
      p.compacted=true;
    }
  }

  List<Lane> toLanes(){
    Map<Integer,Lane> laneMap=new HashMap<>();
    final int len =plots.size();
    for(int i=0;i<len;i++){
      Plot plot = plots.get(i);
      if(plot.lane==0){
        continue;
      }

      Lane lane = laneMap.get(plot.lane);
      if(lane ==null){
        lane=new Lane();
        lane.lane=plot.lane;
        lane.start=i;
        lane.end=i;
        laneMap.put(plot.lane,lane);
      }else{
        lane.start=Math.min(i,lane.start);
        lane.end=Math.max(i,lane.end);
      }
      expandStartEnd(plot,lane);
      lane.plots.add(plot);

    }
    return new ArrayList<>(laneMap.values());
  }

  void expandStartEnd(Plot plot,Lane lane){
    if(plot.parents!=null){
      for(String parentrev: plot.parents){
        Plot parent=getPlot(parentrev);
        if(parent.lane !=plot.lane){
          lane.start = Math.min(plots.indexOf(parent), lane.start);
        }
      }
    }

    List<Plot> children = childrenMap.get(plot.revision);
    if (children != null) {
      for (Plot child : children) {
        if(child.lane!=plot.lane){
          lane.end = Math.max(plots.indexOf(child), lane.end);
        }
      }
    }
  }

  static class Lane implements Comparable<Lane> {
    int lane;
    int start;
    int end;

    List<Plot> plots = new ArrayList<>();

    @Override
    public int compareTo(Lane target) {
      // Lanes sort by ascending start row, so compactLanes places them from the top row down.
      return start - target.start;
    }

    @Override
    public String toString() {
      StringBuilder buf = new StringBuilder();
      buf.append("lane[").append(lane).append("]");
      buf.append("(" + start + "," + end + ")");
      return buf.toString();
    }

  }

}
