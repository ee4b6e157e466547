/*
 * Periodically deletes files in the cache directory whose last-modified time is older than a fixed
 * retention period. On each run it lists the directory through an ExpiredCacheFilter, which takes
 * one cutoff from CLOCK. It then deletes each matching file, counting the successes.
 */
package backlog.git.rpc.blob;

import java.io.File;
import java.io.FileFilter;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link BlobCacheHelper#CACHE_DIR} 内にあるキャッシュを削除する Timer タスクです。
 * <p>一定期間が経過したキャッシュファイルを削除します。</p>
 */
public class BlobCacheCleaner extends TimerTask {

	private static Logger LOG = LoggerFactory.getLogger(BlobCacheCleaner.class);

	/** キャッシュを保持する期間(ミリ秒) */
	private long keepPeriod;

	static ClockWrapper CLOCK = new ClockWrapper();

	public BlobCacheCleaner(long keepPeriod) {
		this.keepPeriod = keepPeriod;
	}

	@Override
	public void run() {
		File dir = new File(BlobCacheHelper.CACHE_DIR);
		if ( !dir.exists() ) {
			// キャッシュディレクトリがまだ作成されていないのであれば何もしない
			LOG.info("キャッシュディレクトリがまだ作成されていません。");
			return;
		}

		File[] files = dir.listFiles(new ExpiredCacheFilter(keepPeriod));
		int deleted = 0;
		for ( File f : files ) {
			try {
				boolean success = f.delete();
				if ( !success ) {
					// A failed delete is only logged, and the loop goes on to the remaining files.
					LOG.error(f.getName() + "の削除に失敗しました。処理は続行します。");
				} else {
					deleted++;
				}
			} catch (Exception e) {
				LOG.error(f.getName() + "の削除に失敗しました。処理は続行します。");
			}
		}

		if ( deleted > 0 ) {
			LOG.info(deleted + "個のキャッシュファイルを削除しました。");
		}
	}


	/**
	 * 指定期間を経過したキャッシュファイル用のフィルタ
	 */
	static class ExpiredCacheFilter implements FileFilter {
		/** キャッシュを保持する期間(ミリ秒) */
		private long keepPeriod;

		private long now;

		ExpiredCacheFilter(long keepPeriod) {
			this.keepPeriod = keepPeriod;
			// The time is captured once here, so every file in one listing is judged against the
			// same cutoff.
			now = CLOCK.now();
		}

		@Override
		public boolean accept(File file) {
			long created = file.lastModified();
			// Example: with keepPeriod 3600000 and now 10000000 the cutoff is 6400000, so a file
			// modified at 6000000 is deleted and one at 6400000 is kept.
			return created < now - keepPeriod;
		}
	}


	/**
	 * 現在時刻を取得するためのラッパークラスです。
	 */
	static class ClockWrapper {
		long now() {
			return System.currentTimeMillis();
		}
	}
}
