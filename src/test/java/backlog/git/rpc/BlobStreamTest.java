/*
 * Checks readBlob streaming end to end against a real server. setUp points the client's blob cache
 * at the temporary folder, commits a small text file and a 300 KiB random file, and makes readBlob
 * the client's first request. The tests then compare the streamed bytes and check the errors for a
 * missing path or revision. They also show that a cached file is returned in place of the server's
 * copy.
 */
package backlog.git.rpc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import backlog.git.rpc.blob.BlobCacheHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;
import org.msgpack.rpc.error.RemoteError;

public class BlobStreamTest extends RpcTestBase {

  static final byte[] TEXT = "streamed text\n".getBytes();

  static final byte[] LARGE = new byte[300 * 1024];

  /** The client's first request, made before any other call. */
  static byte[] firstRead;

  @BeforeClass
  public static void setUp() throws Exception {
    // Set before anything touches BlobCacheHelper, whose CACHE_DIR is read only once, when that
    // class loads.
    System.setProperty("backlog.git.rpc.client.blob.cache.dir", tmp.getRoot() + "/cache");
    createRepository();
    // Seed 1 gives the same bytes on every run; write only stages the file, so it goes into the
    // "first" commit together with a.txt.
    new Random(1).nextBytes(LARGE);
    write("large.bin", LARGE);
    commit("a.txt", TEXT, "first");
    work.branchCreate().setName("topic").call();
    push();
    startServer();
    firstRead = readBlob("a.txt");
  }

  private static byte[] readBlob(String path) throws Exception {
    try (InputStream in = client.getStreamRPC().readBlob(ctx, path, "master")) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[8192];
      for (int n; (n = in.read(buf)) > 0;) {
        out.write(buf, 0, n);
      }
      return out.toByteArray();
    }
  }

  @Test
  public void readBlobAsFirstRequestGivesTheBlobBytes() {
    assertArrayEquals(TEXT, firstRead);
  }

  @Test
  public void readBlobLargerThanAChunkGivesAllItsBytes() throws Exception {
    assertArrayEquals(LARGE, readBlob("large.bin"));
    // An ordinary call after a long stream shows that the same client still answers normal RPCs.
    assertEquals(Arrays.asList("master", "topic"), rpc.getBranches(ctx));
  }

  @Test
  public void readBlobOfAMissingPathOrRevisionFailsAtOnce() {
    RemoteError error = assertThrows(RemoteError.class, () -> readBlob("nosuch.txt"));
    assertTrue(error.getMessage(), error.getMessage().contains("nosuch.txt"));
    // Called without reading the stream, so the error must come from the call itself.
    error = assertThrows(RemoteError.class, () -> client.getStreamRPC().readBlob(ctx, "a.txt", "nosuchrev"));
    assertTrue(error.getMessage(), error.getMessage().contains("nosuchrev"));
  }

  @Test
  public void secondReadBlobIsAnsweredFromTheCacheFile() throws Exception {
    // Makes sure the cache file exists whatever order the tests run in; overwriting it then shows
    // that the next read comes from the file, not from the server.
    readBlob("a.txt");
    File cache = BlobCacheHelper.getCache(ctx, "a.txt", "master");
    Files.write(cache.toPath(), "from cache".getBytes());
    assertArrayEquals("from cache".getBytes(), readBlob("a.txt"));
  }

}
