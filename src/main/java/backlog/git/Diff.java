package backlog.git;

import java.io.Serializable;

/**
 * Diff class
 * <p/>
 * This class do not have source text, only line numbers
 */
@org.msgpack.annotation.Message
public class Diff implements Serializable {

    private static final long serialVersionUID = 5617985770478542981L;

    /**
     * Ranges are half-open, begin inclusive and end exclusive: beginA 3 and endA 5 cover lines 3
     * and 4, so sizeA is 2.
     */
    public int beginA;

    public int endA;

    public int beginB;

    public int endB;

    /**
     * if begin and end of A,B are same , return 'true'
     *
     * @return empty or not :: boolean
     */
    public final boolean isEmpty() {
        // True only when both sides are zero-length, meaning the edit neither removes nor adds
        // lines.
        return beginA == endA && beginB == endB;
    }

    /**
     * return true if has A array element
     *
     * @return has A or not
     */
    public final boolean hasDelete() {
        return beginA < endA;
    }

    /**
     * return true if has B array element
     *
     * @return has B or not
     */
    public final boolean hasAdd() {
        return beginB < endB;
    }

    /**
     * return endA - beginA
     *
     * @return size of A
     */
    public int sizeA() {
        return endA - beginA;
    }

    /**
     * return endB - beginB
     *
     * @return size of B
     */
    public int sizeB() {
        return endB - beginB;
    }
}
