package backlog.git;

import java.io.Serializable;

/**
 * Stores a name and an email address that identifies the
 * creator of an action in git.
 */
@org.msgpack.annotation.Message
public class Person implements Serializable {

    private static final long serialVersionUID = -2574887485822607294L;

    /**
     * Copied from a JGit PersonIdent by GitExecutor.convert.
     */
    public String emailAddress;

    public String name;
}
