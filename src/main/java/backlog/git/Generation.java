/*
 * Result of GitExecutor.generation: a commit id (me), its parent ids and its child commit ids
 * reachable from branches.
 */
package backlog.git;

import java.io.Serializable;
import java.util.List;

@org.msgpack.annotation.Message
public class Generation implements Serializable {

    private static final long serialVersionUID = -5400978773992128487L;

    public List<String> parents;

    public String me;

    public List<String> children;

}
