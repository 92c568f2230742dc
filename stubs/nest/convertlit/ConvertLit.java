package nest.convertlit;
// TEMPORARY SKELETON - to be replaced
public class ConvertLit extends org.ibex.nestedvm.UnixRuntime { }
