/*
 * Holds the single memcached client that the cache classes share, and decides whether caching is
 * active at all. The constructor marks caching as enabled when a server list is given, then builds
 * the client. If building fails, caching is switched off again, so whenever isEnabled returns true
 * the client is non-null. Callers such as PlotsCache check isEnabled before each use of
 * getMemcachedClient, and get their value transcoders through createListTranscoder.
 */
package backlog.git.cache;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.spy.memcached.AddrUtil;
import net.spy.memcached.ConnectionFactory;
import net.spy.memcached.ConnectionFactoryBuilder;
import net.spy.memcached.DefaultHashAlgorithm;
import net.spy.memcached.FailureMode;
import net.spy.memcached.MemcachedClient;
import net.spy.memcached.MemcachedClientIF;

import org.eclipse.jgit.util.StringUtils;
import org.msgpack.MessagePack;
import org.msgpack.template.Template;
import org.msgpack.template.Templates;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CacheManager {

    private static Logger LOGGER = LoggerFactory.getLogger(CacheManager.class);

    private boolean enabled;

    private MessagePack messagePack;

    private MemcachedClientIF memcachedClient;

    public CacheManager(String servers, MessagePack messagePack) {
        // This must run before createMemcachedClient, which reads the flag and may clear it.
        this.enabled = !StringUtils.isEmptyOrNull(servers);
        this.messagePack = messagePack;
        this.memcachedClient = createMemcachedClient(servers);
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    MemcachedClientIF getMemcachedClient() {
        return this.memcachedClient;
    }

    <T> MessagePackTranscoder<List<T>> createListTranscoder(Class<T> type) {
        // Looks up the template registered for the element type and wraps it, so a List of Plot is
        // written as a MessagePack array of Plot entries.
        Template<T> entity = messagePack.lookup(type);
        Template<List<T>> template = Templates.tList(entity);
        return new MessagePackTranscoder<List<T>>(messagePack, template);
    }

    MemcachedClientIF createMemcachedClient(String servers) {
        if (!this.enabled) {
            return null;
        }
        ConnectionFactoryBuilder builder = new ConnectionFactoryBuilder();
        builder.setProtocol(ConnectionFactoryBuilder.Protocol.BINARY);
        // Each operation gets a one-second timeout, which matches the one-second wait in
        // PlotsCache.
        builder.setOpTimeout(TimeUnit.SECONDS.toMillis(1));
        builder.setTimeoutExceptionThreshold(1998);
        builder.setHashAlg(DefaultHashAlgorithm.KETAMA_HASH);
        builder.setLocatorType(ConnectionFactoryBuilder.Locator.CONSISTENT);
        // Ketama consistent hashing together with Redistribute sends the keys of an unreachable
        // server to the remaining servers instead of failing those operations.
        builder.setFailureMode(FailureMode.Redistribute);
        builder.setUseNagleAlgorithm(false);
        builder.setDaemon(true);
        LOGGER.info("git-rpc assumes memcached is newer than 1.4.8 that supports binary GAT command and CAS operation enabled.");
        try {
            ConnectionFactory factory = builder.build();
            return new MemcachedClient(factory, AddrUtil.getAddresses(servers));
        } catch (IOException e) {
            LOGGER.error("initializing memcached client failed by {}", e.getMessage());
            LOGGER.error("disabled cache feature.");
            // Cleared here so that isEnabled reports false and callers never reach the null
            // client.
            this.enabled = false;
        }
        return null;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        if (this.memcachedClient != null) {
            this.memcachedClient.shutdown();
        }
    }
}
