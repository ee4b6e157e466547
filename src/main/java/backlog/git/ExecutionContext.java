/*
 * Keeps a per-thread switch between Production and Beta. Set it from a space key before work on a
 * thread, then read it with isBeta or name.
 */
package backlog.git;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Execution environment context
 * Now Production, Beta environment switch
 */
public class ExecutionContext {

    enum Environment {
        Production,
        Beta,
    }

    private static final ThreadLocal<Environment> env = ThreadLocal.withInitial(() -> Environment.Production);

    /**
     * Only these two keys select Beta; any other key, including null, selects Production.
     */
    private static List<String> BETA_REPOS = Collections.unmodifiableList(Arrays.asList("nulab", "nulab-test"));

    public static boolean isBeta() {
        Environment e = env.get();
        return e == null ? false : e.equals(Environment.Beta);
    }

    public static void set(String spaceKey) {
        if (BETA_REPOS.contains(spaceKey)) {
            env.set(Environment.Beta);
        } else {
            env.set(Environment.Production);
        }
    }

    public static String name() {
        Environment e = env.get();
        return e == null ? "-" : e.name();
    }

    public static void setBeta() {
        env.set(Environment.Beta);
    }

    /**
     * After removal, the next read on this thread gets Production from the initial supplier.
     * Without it, a reused pooled thread keeps the previous setting.
     */
    public static void remove() {
        env.remove();
    }
}
