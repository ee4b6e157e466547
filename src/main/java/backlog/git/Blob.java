package backlog.git;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

/**
 * Blob class
 * <p/>
 * This blob have content and attributes.
 */
@org.msgpack.annotation.Message
public class Blob implements Serializable {

    private static final long serialVersionUID = -1154952671989306638L;

    /**
     * UTF-8 byte[] data set -> Blob
     */
    public byte[] content;

    /**
     * true if content is text
     */
    public boolean text;

    /**
     * if content is upper limit, source is exceeded
     */
    public boolean large;

    /**
     * byte data size
     */
    public long size;

    /**
     * submodule flag
     */
    @org.msgpack.annotation.Optional
    public boolean submodule = false;

    /**
     * Create string with UTF-8 encoding
     *
     * @return if not submodule and text, return source string
     */
    public String asString() {
        return asString("UTF-8");
    }

    /**
     * Create string with specified encoding
     *
     * @param encoding source encoding
     * @return if not submodule and text, return source string
     */
    public String asString(String encoding) {
        // Binary and submodule blobs have no string form, so callers get null rather than decoded
        // bytes.
        if (!text || submodule) {
            return null;
        }
        try {
            return new String(content, encoding);
        } catch (UnsupportedEncodingException e) {
            // An unknown encoding name is rethrown unchecked, so callers passing a chosen encoding
            // must expect RuntimeException.
            throw new RuntimeException(e);
        }
    }

}
