package backlog.git.rpc;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class GitRPCServerTest extends RpcTestBase {

  @BeforeClass
  public static void setUp() throws Exception {
    createRepository();
    commit("README", "hello\n", "first");
    work.branchCreate().setName("topic").call();
    push();
    startServer();
  }

  @Test
  public void getBranchesListsTheRepositoryBranches() {
    assertEquals(Arrays.asList("master", "topic"), rpc.getBranches(ctx));
  }

}
