/*
 * Converts cached values to and from MessagePack bytes for the memcached client. One template,
 * fixed at construction, is used in both directions. A failed encode or decode is logged and
 * yields null instead of throwing.
 */
package backlog.git.cache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import net.spy.memcached.CachedData;
import net.spy.memcached.transcoders.BaseSerializingTranscoder;
import net.spy.memcached.transcoders.Transcoder;

import org.msgpack.MessagePack;
import org.msgpack.packer.Packer;
import org.msgpack.template.Template;
import org.msgpack.unpacker.Unpacker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessagePackTranscoder<T> extends BaseSerializingTranscoder implements Transcoder<T> {

    private static Logger LOGGER = LoggerFactory.getLogger(MessagePackTranscoder.class);

    private final MessagePack messagePack;

    private final Template<T> template;

    public MessagePackTranscoder(MessagePack messagePack, Template<T> template) {
        // The largest encoded value this transcoder will hand to the client, 20 MiB.
        super(CachedData.MAX_SIZE);
        this.messagePack = messagePack;
        this.template = template;
    }

    @Override
    public CachedData encode(T o) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Packer packer = messagePack.createPacker(out);
        try {
            // The template writes o into the in-memory stream, so the packed bytes are complete
            // once write returns.
            template.write(packer, o);
            byte[] bytes = out.toByteArray();
            // Flags stay zero because decode never reads them and relies on the template alone.
            int flags = 0;
            return new CachedData(flags, bytes, getMaxSize());
        } catch (IOException e) {
            LOGGER.error("failed to encode by {}", e.getMessage());
        }
        return null;
    }

    @Override
    public T decode(CachedData d) {
        ByteArrayInputStream in = new ByteArrayInputStream(d.getData());
        Unpacker unpacker = messagePack.createUnpacker(in);
        try {
            // A null result from here reaches PlotsCache.get as a null value, which it turns into
            // an empty Optional.
            return unpacker.read(template);
        } catch (IOException e) {
            LOGGER.error("failed to decode by {}", e.getMessage());
        }
        return null;
    }
}
