/*
 * Returns an InputStream over a blob's contents. A local cache file from BlobCacheHelper is used
 * when there is one; otherwise a readBlobStream request is sent, and its reply is a file name that
 * is opened locally. It uses the Client of the GitRPCClient that created it.
 */
package backlog.git.rpc;

import backlog.git.rpc.blob.BlobCacheHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.msgpack.rpc.Client;
import org.msgpack.rpc.Future;
import org.msgpack.type.Value;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GitStreamRPC {

  private static Logger LOG = LoggerFactory.getLogger(GitStreamRPC.class);

  public static final String READ_BLOB_METHOD = "readBlobStream";

  private Client client;

  public GitStreamRPC(Client client) {
    this.client = client;
  }

  public InputStream readBlob(Context ctx, String path, String rev) {
    File cache = BlobCacheHelper.getCache(ctx, path, rev);
    if (cache != null) {
      try {
        if (LOG.isDebugEnabled()) {
          LOG.debug(cache.getPath() + "のキャッシュを利用します");
        }
        return new FileInputStream(cache);
      } catch (FileNotFoundException e) {
        LOG.error(cache.getPath() + "が処理中に削除されました。リモート呼び出しによる処理を続けます");
      }
    }

    Future<Value> f = client.sendRequest(READ_BLOB_METHOD, new Object[] { ctx, path, rev });
    // Calls f.get again after each interrupt, so the method returns only once a reply arrives or
    // get throws something other than InterruptedException.
    while (true) {
      try {
        Value v = f.get();
        String fileName = v.asRawValue().getString();
        try {
          // The reply is opened as a local path, so the file must be readable from this process,
          // and a missing file surfaces as a RuntimeException.
          return new FileInputStream(fileName);
        } catch (FileNotFoundException e) {
          throw new RuntimeException(e);
        }
      } catch (InterruptedException e) {
        // ignore
      }

    }
  }

}
