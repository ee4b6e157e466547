package backlog.git;

import java.io.Serializable;
import java.util.List;

/**
 * History value class
 */
@org.msgpack.annotation.Message
public class History implements Serializable {

    private static final long serialVersionUID = 7150542868801728317L;

    public List<String> revisions;

    /**
     * last part or not
     * true is last
     * default is false, at this low api, not set default value
     */
    public boolean last;

    /**
     * First revision beyond this page, set only by generateHistory when a page is cut. It stays
     * null when last is true.
     */
    public String next;
}
