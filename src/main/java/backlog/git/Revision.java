/*
 * Commit details from GitExecutor.getRevision: full message, commit id, commit time as a Date,
 * author and committer.
 */
package backlog.git;

import java.io.Serializable;
import java.util.Date;

/**
 * Revision pojo class
 * <p/>
 * revision data
 */
@org.msgpack.annotation.Message
public class Revision implements Serializable {

    private static final long serialVersionUID = -8100517573691499621L;

    public String revision;
    public String message;
    /**
     * Built from commit time in seconds multiplied by 1000.
     */
    public Date updated;
    public Person author;
    public Person committer;
}
