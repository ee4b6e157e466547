/*
 * Builds one fixed set of repositories in setUp, then runs read-only RPC calls against them and
 * compares the results with the commit ids kept in static fields. Commit times rise by a minute
 * each, so history and plot order follow commit order. No test writes to the repositories, so the
 * tests can run in any order against the same server.
 */
package backlog.git.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import backlog.git.Blob;
import backlog.git.BranchPathDiff;
import backlog.git.Diff;
import backlog.git.Generation;
import backlog.git.History;
import backlog.git.Path;
import backlog.git.Plot;
import backlog.git.Revision;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.dircache.DirCache;
import org.eclipse.jgit.dircache.DirCacheEditor;
import org.eclipse.jgit.dircache.DirCacheEntry;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.transport.RefSpec;
import org.gitective.core.BlobUtils;
import org.junit.BeforeClass;
import org.junit.Test;
import org.msgpack.rpc.error.RemoteError;

/**
 * master: c1 (a.txt, d/e/f.txt, d/e/big.txt, submodule d/e/sub, tag v1) - c2 (a.txt changed,
 * bin.dat) - c3 (b.txt) - merge of topic; topic: c2 - t1 (topic.txt). big.txt is over the
 * maxblobsize set here. The repository hist holds master and feature: c2 - f1, merged with s1 (off
 * c1) into sm, then with ft (off c2) into fm.
 */
public class ReadCallsTest extends RpcTestBase {

  static RevCommit c1, c2, t1, c3, merge, f1, sm, ft, fm;

  static ObjectId a1, a2;

  @BeforeClass
  public static void setUp() throws Exception {
    createRepository();
    // Set before startServer so the server reads it; big.txt's 101 bytes then exceed the 100-byte
    // limit by one.
    System.setProperty("backlog.git.rpc.server.maxblobsize", "100");
    write("d/e/f.txt", "nested\n".getBytes("UTF-8"));
    // A string of 101 NUL chars, each replaced by 'x', gives 101 'x' bytes.
    write("d/e/big.txt", new String(new char[101]).replace('\0', 'x').getBytes("UTF-8"));
    // Adds d/e/sub to the index directly as a gitlink entry, so c1 holds a submodule without any
    // submodule repository existing.
    DirCache index = work.getRepository().lockDirCache();
    DirCacheEditor editor = index.editor();
    editor.add(new DirCacheEditor.PathEdit("d/e/sub") {
      @Override
      public void apply(DirCacheEntry entry) {
        entry.setFileMode(FileMode.GITLINK);
        entry.setObjectId(ObjectId.fromString("0123456789012345678901234567890123456789"));
      }
    });
    editor.commit();
    c1 = commit("a.txt", "one\ntwo\nthree\n", "first");
    work.tag().setName("v1").setObjectId(c1).call();
    // The zero bytes make bin.dat binary; it is staged here, so it lands in c2.
    write("bin.dat", new byte[] {0, 1, 2, 0, 3});
    c2 = commit("a.txt", "one\nTWO\nthree\n", "second");
    work.checkout().setCreateBranch(true).setName("topic").call();
    t1 = commit("topic.txt", "topic\n", "topic work");
    work.checkout().setName("master").call();
    c3 = commit("b.txt", "b\n", "third");
    // Merging without committing and then committing an unchanged b.txt gives a merge commit with
    // parents c3 and t1 and the fixed commit time.
    work.merge().include(t1).setCommit(false).call();
    merge = commit("b.txt", "b\n", "merge topic");
    push();
    a1 = BlobUtils.getId(work.getRepository(), c1, "a.txt");
    a2 = BlobUtils.getId(work.getRepository(), c2, "a.txt");
    // These branches are made after push, so the app repository keeps only master and topic; s1
    // branches off c1 and f1 off c2.
    RevCommit s1 = branch("s", c1, "s.txt", "s\n");
    f1 = branch("feature", c2, "f.txt", "f\n");
    work.merge().include(s1).setCommit(false).call();
    sm = commit("f.txt", "sm\n", "merge s");
    ft = branch("ft", c2, "ft.txt", "ft\n");
    work.checkout().setName("feature").call();
    work.merge().include(ft).setCommit(false).call();
    fm = commit("f.txt", "fm\n", "merge ft");
    // hist.git sits beside app.git under sp/PRJ, so context("hist") reaches it; only master and
    // feature are pushed there.
    File hist = new File(bare.getParentFile(), "hist.git");
    Git.init().setBare(true).setDirectory(hist).call().close();
    work.push().setRemote(hist.toURI().toString()).setRefSpecs(new RefSpec("refs/heads/master:refs/heads/master"),
        new RefSpec("refs/heads/feature:refs/heads/feature")).call();
    startServer();
  }

  @Test
  public void refs() {
    assertEquals(Arrays.asList("master", "topic"), rpc.getBranches(ctx));
    assertEquals(Arrays.asList("v1"), rpc.getTags(ctx));
    assertEquals("master", rpc.getHead(ctx));
  }

  @Test
  public void getBlobGivesTextContentAndNoneForBinaryLargeOrSubmodule() throws Exception {
    Blob text = rpc.getBlob(ctx, "a.txt", "master");
    assertTrue(text.text);
    assertEquals("one\nTWO\nthree\n", text.asString());
    Blob binary = rpc.getBlob(ctx, "bin.dat", "master");
    assertFalse(binary.text);
    assertEquals(0, binary.content.length);
    assertEquals(5, binary.size);
    Blob large = rpc.getBlob(ctx, "d/e/big.txt", "master");
    assertTrue(large.large);
    assertFalse(large.text);
    assertEquals(0, large.content.length);
    assertEquals(101, large.size);
    assertTrue(rpc.getBlob(ctx, "d/e/sub", "master").submodule);
  }

  @Test
  public void getBlobWithBlobId() {
    assertEquals("one\ntwo\nthree\n", rpc.getBlobWithBlobId(ctx, a1.name()).asString());
  }

  @Test
  public void listGivesEachEntryItsLastCommitAndCollapsesSingleDirectories() {
    // Directories come first; d holds only e, so it shows as d/e with c1, the last commit touching
    // it, and topic.txt keeps t1 although the merge brought it to master.
    List<Path> paths = rpc.list(ctx, "", "master");
    assertEquals("[name=d/e,dir=true,revision=" + c1.name() + ",unknownPath=false,submodule=false, "
        + "name=a.txt,dir=false,revision=" + c2.name() + ",unknownPath=false,submodule=false, "
        + "name=b.txt,dir=false,revision=" + c3.name() + ",unknownPath=false,submodule=false, "
        + "name=bin.dat,dir=false,revision=" + c2.name() + ",unknownPath=false,submodule=false, "
        + "name=topic.txt,dir=false,revision=" + t1.name() + ",unknownPath=false,submodule=false]",
        paths.toString());
  }

  @Test
  public void diffGivesChangedLineRanges() {
    // Only line index 1 changes (two to TWO), so the edit covers [1,2) on both sides, which gives
    // 1, 2, 1, 2.
    assertChangedSecondLine(rpc.diff(ctx, "a.txt", c2.name(), c1.name()));
    assertChangedSecondLine(rpc.diffWithBlobId(ctx, a2.name(), a1.name()));
  }

  private static void assertChangedSecondLine(List<Diff> diffs) {
    assertEquals(1, diffs.size());
    Diff diff = diffs.get(0);
    assertEquals(Arrays.asList(1, 2, 1, 2), Arrays.asList(diff.beginA, diff.endA, diff.beginB, diff.endB));
  }

  @Test
  public void historyCutsAtLimit() {
    // Newest first by commit time, the order is merge, c3, t1, c2, c1. A limit of 2 gives merge
    // and c3 with t1 as next. a.txt changed only in c2 and c1, so that list is complete.
    History history = rpc.history(ctx, "master", "", 2);
    assertEquals(Arrays.asList(merge.name(), c3.name()), history.revisions);
    assertFalse(history.last);
    assertEquals(t1.name(), history.next);

    History ofPath = rpc.history(ctx, "master", "a.txt", 10);
    assertEquals(Arrays.asList(c2.name(), c1.name()), ofPath.revisions);
    assertTrue(ofPath.last);
    assertNull(ofPath.next);
  }

  @Test
  public void historyWithOffsetSkipsCommits() {
    // Skipping the first 2 of that order starts at t1, so t1 and c2 come back with c1 as next.
    History history = rpc.historyWithOffset(ctx, "master", "", 2, 2);
    assertEquals(Arrays.asList(t1.name(), c2.name()), history.revisions);
    assertEquals(c1.name(), history.next);
  }

  @Test
  public void generationGivesParentsAndChildren() {
    Generation generation = rpc.generation(ctx, c2.name(), "");
    assertEquals(c2.name(), generation.me);
    assertEquals(Arrays.asList(c1.name()), generation.parents);
    // c2 has a child on master (c3) and one on topic (t1).
    assertEquals(Arrays.asList(c3.name(), t1.name()), generation.children);
  }

  @Test
  public void revision() {
    Revision revision = rpc.revision(ctx, c2.name());
    assertEquals("second", revision.message);
    assertEquals("Alice", revision.author.name);
    assertEquals("alice@example.com", revision.author.emailAddress);
    // updated is in milliseconds while the commit time is in seconds.
    assertEquals(c2.getCommitTime() * 1000L, revision.updated.getTime());
  }

  @Test
  public void isBlob() {
    assertTrue(rpc.isBlob(ctx, "master", "a.txt"));
    // A directory and a missing path both give false rather than an error.
    assertFalse(rpc.isBlob(ctx, "master", "d"));
    assertFalse(rpc.isBlob(ctx, "master", "missing.txt"));
  }

  @Test
  public void branchHistoriesStopAtTheMergeBase() {
    Map<String, List<String>> histories = rpc.getBranchHistories(ctx, 10);
    // master lists only merge, while topic lists its whole chain t1, c2, c1.
    assertEquals(Arrays.asList(merge.name()), histories.get("master"));
    assertEquals(Arrays.asList(t1.name(), c2.name(), c1.name()), histories.get("topic"));

    // s1 does not reach the merge base c2, so it is left out although a kept merge brought it in.
    List<String> feature = rpc.getBranchHistories(context("hist"), 10).get("feature");
    assertEquals(Arrays.asList(fm.name(), ft.name(), sm.name(), f1.name()), feature);
  }

  @Test
  public void branchDiffs() {
    // The commits on master that are not on topic are merge and c3; last is true since none are
    // left.
    History history = rpc.getBranchDiffHistories(ctx, "topic", "master", 10);
    assertEquals(Arrays.asList(merge.name(), c3.name()), history.revisions);
    assertTrue(history.last);

    BranchPathDiff paths = rpc.getBranchDiffPaths(ctx, "topic", "master", 10);
    assertTrue(paths.last);
    assertEquals(1, paths.diffs.size());
    assertEquals("b.txt", paths.diffs.get(0).name);
    // b.txt is the only path changed on master's side, and the zero id as oldId marks it as added.
    assertEquals(ObjectId.zeroId().name(), paths.diffs.get(0).oldId);
  }

  @Test
  public void plotsGiveLanesParentsAndRefNames() {
    List<Plot> plots = rpc.plots(ctx);
    // Oldest first, the order is c1, c2, t1, c3, merge; c1 has no parents and carries tag v1, and
    // merge keeps lane 0 while t1 sits on another lane.
    assertEquals(5, plots.size());
    Plot first = plots.get(0);
    Plot topic = plots.get(2);
    Plot last = plots.get(4);
    assertEquals(c1.name(), first.revision);
    assertNull(first.parents);
    assertEquals(Arrays.asList("v1"), first.tags);
    assertEquals(t1.name(), topic.revision);
    assertEquals(Arrays.asList("topic"), topic.branches);
    assertEquals(merge.name(), last.revision);
    assertEquals(Arrays.asList(c3.name(), t1.name()), last.parents);
    assertEquals(Arrays.asList("master"), last.branches);
    assertEquals(0, last.lane);
    assertTrue(topic.lane != last.lane);
  }

  @Test
  public void errors() {
    assertThrows(RemoteError.class, () -> rpc.getBlob(ctx, "a.txt", "nosuchrev"));
    assertThrows(RemoteError.class, () -> rpc.revision(ctx, "nosuchrev"));
    // An unknown revision in history gives an empty page with last false instead of an error.
    History history = rpc.history(ctx, "nosuchrev", "", 10);
    assertEquals(Collections.emptyList(), history.revisions);
    assertFalse(history.last);
  }

  @Test
  public void contextKeysMustBeSinglePathSegments() {
    for (String key : new String[] {"a/b", ".."}) {
      Context bad = new Context();
      bad.spaceKey = "sp";
      bad.projectKey = key;
      bad.repoName = "app";
      RemoteError error = assertThrows(RemoteError.class, () -> rpc.getBranches(bad));
      // Both a key with a slash and .. are rejected as repository path segments, with the key
      // named in the message.
      assertEquals("invalid repository path segment: " + key, error.getMessage());
    }
  }

}
