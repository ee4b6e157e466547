/*
 * Describes one entry of a directory listing returned by GitExecutor.list: its name, a directory
 * flag, its revision and flags for unknown paths and submodules.
 */
package backlog.git;

import java.io.Serializable;

/**
 * Path class
 * <p/>
 * This is git object for directory
 */
@org.msgpack.annotation.Message
public class Path implements Serializable {

    private static final long serialVersionUID = 2014704706147207157L;

    public String name;
    public boolean dir;
    public String revision;
    /**
     * Marked Optional for msgpack, so packed data without this field still unpacks and leaves it
     * false.
     */
    @org.msgpack.annotation.Optional
    public boolean unknownPath = false;

    @org.msgpack.annotation.Optional
    public boolean submodule = false;


    /**
     * Renders all five fields in a single line for logging.
     */
    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("name=").append(name);
        buf.append(",");
        buf.append("dir=").append(dir);
        buf.append(",");
        buf.append("revision=").append(revision);
        buf.append(",");
        buf.append("unknownPath=").append(unknownPath);
        buf.append(",");
        buf.append("submodule=").append(submodule);
        return buf.toString();
    }
}
