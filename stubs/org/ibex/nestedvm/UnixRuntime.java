/*
 * Plain stand-in for NestedVM's org.ibex.nestedvm.UnixRuntime, which no registry serves. It runs
 * no translated binary: a subclass is the program itself, written in Java in run(String[]). Only
 * what ShelfServer calls is here: the no-argument constructor and the static runAndExec.
 */
package org.ibex.nestedvm;

/** A runnable program: runAndExec hands it the program name and arguments as a C main would get them. */
public abstract class UnixRuntime {

    public UnixRuntime() {
    }

    /**
     * Runs the program.
     *
     * @param p_argv the program name followed by its arguments.
     * @return the exit status, 0 on success.
     */
    protected abstract int run(String[] p_argv);

    /**
     * Runs p_rt with p_argv0 as the program name and p_args as its arguments.
     *
     * @return the program's exit status.
     */
    public static int runAndExec(UnixRuntime p_rt, String p_argv0, String[] p_args) {
        final String[] argv = new String[p_args.length + 1];
        argv[0] = p_argv0;
        System.arraycopy(p_args, 0, argv, 1, p_args.length);
        return p_rt.run(argv);
    }
}
