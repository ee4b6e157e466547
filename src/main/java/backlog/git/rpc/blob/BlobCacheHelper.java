package backlog.git.rpc.blob;

import backlog.git.rpc.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.eclipse.jgit.lib.ObjectId;

/**
 * クライアント側で blob をキャッシュするファイルの場所と名前を決めるヘルパーです。
 */
public class BlobCacheHelper {

	/** キャッシュファイルを置くディレクトリ. */
	public static final String CACHE_DIR = System.getProperty("backlog.git.rpc.client.blob.cache.dir",
			new File(System.getProperty("java.io.tmpdir"), "git-rpc-blob-cache").getPath());

	/**
	 * (context, path, rev) ごとのキャッシュKeyを返します。
	 * <p>各要素をまとめた SHA-1 を16進で表した、そのままファイル名に使える文字列です。</p>
	 */
	public static String toKey(Context context, String path, String rev) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			// Each part ends with NUL, which no key, path or rev holds, so no two tuples join alike.
			for (String part : new String[] { context.spaceKey, context.projectKey, context.repoName, path, rev }) {
				md.update(String.valueOf(part).getBytes(StandardCharsets.UTF_8));
				md.update((byte) 0);
			}
			return ObjectId.fromRaw(md.digest()).name();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * メッセージの Key が示すキャッシュファイルのパスを返します。ディレクトリがなければ作成します。
	 */
	public static String toCachePath(BlobMessage msg) {
		File dir = new File(CACHE_DIR);
		dir.mkdirs();
		return new File(dir, msg.key).getPath();
	}

	/**
	 * キャッシュファイルがあればそれを、なければ null を返します。
	 */
	public static File getCache(Context ctx, String path, String rev) {
		File cache = new File(CACHE_DIR, toKey(ctx, path, rev));
		return cache.isFile() ? cache : null;
	}
}
