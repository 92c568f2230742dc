package org.ibex.nestedvm;
// TEMPORARY SKELETON - to be replaced
public abstract class UnixRuntime {
    public UnixRuntime() { }
    public static int runAndExec(UnixRuntime p_rt, String p_name, String[] p_args) { return 0; }
}
