/*
 * Checks that the cleaner leaves a missing cache directory uncreated, then deletes only files
 * whose modification time is past the keep period.
 */
package backlog.git.rpc.blob;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BlobCacheCleanerTest {

  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void runDeletesOnlyFilesOlderThanTheKeepPeriod() throws Exception {
    File dir = new File(tmp.getRoot(), "cache");
    // The cache location comes from this system property, so it is set before the cleaner is built
    // or run.
    System.setProperty("backlog.git.rpc.client.blob.cache.dir", dir.getPath());
    // Keep period is 3600 * 1000 ms, one hour.
    BlobCacheCleaner cleaner = new BlobCacheCleaner(3600 * 1000);
    cleaner.run();
    assertFalse(dir.exists());

    dir.mkdirs();
    File old = new File(dir, "old");
    File recent = new File(dir, "recent");
    old.createNewFile();
    recent.createNewFile();
    // Two hours old exceeds one hour, so it is deleted; the 30-minute file is kept.
    old.setLastModified(System.currentTimeMillis() - 2 * 3600 * 1000);
    recent.setLastModified(System.currentTimeMillis() - 1800 * 1000);
    cleaner.run();
    assertFalse(old.exists());
    assertTrue(recent.exists());
  }

}
