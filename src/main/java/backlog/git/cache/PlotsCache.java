/*
 * Caches each path's list of Plot values in memcached, using a MessagePack list transcoder from
 * the shared CacheManager. Both get and set do nothing while caching is disabled. Each waits at
 * most one second for the server, and any failure is logged and cancelled, so callers only ever
 * see a miss.
 */
package backlog.git.cache;

import backlog.git.Plot;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import net.spy.memcached.CASValue;
import net.spy.memcached.MemcachedClientIF;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlotsCache {

    private static Logger LOGGER = LoggerFactory.getLogger(PlotsCache.class);

    /**
     * Entry lifetime in seconds. Each hit in get resets it, so an entry that is read at least
     * hourly never expires.
     */
    private static final int CACHE_EXPIRE_SECS = 3600;

    private static final int MEMCACHED_TIMEOUT_SECS = 1;

    private final CacheManager cacheManager;

    private MessagePackTranscoder<List<Plot>> transcoder;

    public PlotsCache(CacheManager cacheManager) {
        this.cacheManager = cacheManager;
        this.transcoder = cacheManager.createListTranscoder(Plot.class);
    }

    public Optional<List<Plot>> get(String path) {
        if (!this.cacheManager.isEnabled()) {
            return Optional.empty();
        }
        String key = createKey(path);
        MemcachedClientIF memcachedClient = this.cacheManager.getMemcachedClient();
        // Get-and-touch returns the value and renews its expiry in a single request.
        Future<CASValue<List<Plot>>> future = memcachedClient.asyncGetAndTouch(key, CACHE_EXPIRE_SECS, this.transcoder);
        try {
            CASValue<List<Plot>> casValue = future.get(MEMCACHED_TIMEOUT_SECS, TimeUnit.SECONDS);
            // A null CASValue means the key is absent.
            if (casValue == null) {
                return Optional.empty();
            }
            return Optional.ofNullable(casValue.getValue());
        } catch (Exception e) {
            LOGGER.error("failed to retrieve plots for {} from memecached by {}", key, e.getMessage());
            future.cancel(true);
            return Optional.empty();
        }
    }

    public void set(String path, List<Plot> plots) {
        if (!this.cacheManager.isEnabled()) {
            return;
        }
        // Null lists are never stored.
        if (plots == null) {
            return;
        }
        String key = createKey(path);
        MemcachedClientIF memcachedClient = this.cacheManager.getMemcachedClient();
        Future<Boolean> future = memcachedClient.set(key, CACHE_EXPIRE_SECS, plots, this.transcoder);
        try {
            if (future.get(MEMCACHED_TIMEOUT_SECS, TimeUnit.SECONDS)) {
                LOGGER.info("set plots cache as : {}", key);
            }
        } catch (Exception e) {
            LOGGER.error("failed to set plots cache for {} from memecached by {}", key, e.getMessage());
            future.cancel(true);
        }
    }

    String createKey(String src) {
        StringBuilder buf = new StringBuilder("plots-");
        // For example, the path " src/Main.java " gives the key "plots-src/Main.java", so paths
        // that differ only in surrounding spaces share one entry. A null path throws here before
        // any memcached call.
        buf.append(src.trim());
        return buf.toString();
    }
}
