package ch.ralleren.jms.tool;

/**
 * Parent of various Arguments classes used to help parsing command line arguments for 
 * perftool programs. 
 * 
 */
public abstract class Arguments {
	
	//----------------------------------
	// as a user, you can invoke methods:

	abstract String[] parseArgs(String[] args) throws ArgErrorException;

	// prints name, folowed by printUsage()
	public void usage() {
		System.err.println();
		System.err.println(name_+": ");
		printUsage();
	}

	
	//----------------------------------
	// the following methods are for developers:
	
	/**
	 * Prints admin usage info
	 */
	abstract void printUsage();

	abstract void printSynopsis();
	
	Arguments(String name) {
		name_ = name;
	}
	private String name_;
	
	//---------------------------------------------------
	// STATIC METHODS FOR PRINTING USAGE INFORMATION
	
	public static void printIndent() { System.err.print("    "); }
	
	/**
	 * Static, so every Arguments instance shares it: it holds the output column of the current
	 * synopsis line, so that successive printSynopsis calls wrap together.
	 */
	private static int column_ = 0;
	
	private static int LINE_LENGTH = 80;
	
	public static final int OPTION_INDENT = 2;
	public static final int EXPLANATION_INDENT = 20;
	
	/** 
	 * Prints this synopsis, but continues on the same line as the previous one,
	 * if possible, or on a new line if more than 80 characters would result.
	 */
	public static void printSynopsis(String synopsis) {
		// need space before synopsis if we continue same line,
		// but don't need another if new input string starts with one
		if (column_ > 0 && synopsis.charAt(0) != ' ') {
			System.err.print(" ");
			column_++;
		}
		// Wrapping happens only when something is already on the line. A first string longer than
		// 80 characters still prints unbroken. Continuation lines start with a 4-space indent,
		// hence column 4. Example: at column 70, a 15-character synopsis gives 85 > 80, so it goes
		// on a new line and ends at column 19.
		if (column_ > 0 && column_+synopsis.length() > LINE_LENGTH) {
			System.err.println();
			System.err.print("    ");
			column_ = 4;
		}
		System.err.print(synopsis);
		column_ += synopsis.length();
	}
	
	/** 
	 * Start a new line if needed when synopsis complete. 
	 */
	public static void printEndOfSynopsis() {
		System.err.println();
		column_ = 0;
	}
	
	/** Print an option, indenting corerctly depending on length of option. */
	public static void printOption(String option, String explanation) {
		int column = 0;
		for (int i=0; i<OPTION_INDENT; i++) { 
			System.err.print(" ");
			column++;
		}
		System.err.print(option);
		column += option.length();
		// An option that ends past column 20 pushes its explanation to the next line. Example:
		// "-messageSelector string" ends at column 25. An option ending exactly at column 20 stays
		// on the same line with no padding.
		if (column > EXPLANATION_INDENT) {
			System.err.println();
			column = 0;
		}
		for (; column<EXPLANATION_INDENT; column++) { 
			System.err.print(" ");
		}
		System.err.print(": ");
		System.err.print(explanation);
		System.err.println();
	}
	
	
	
	/** Create a vector with a flag for each command line argument; all flags start false.
	This will be typically used to compute a new args to be passed
	to further objects, so that only unused args are forwarded. */
	protected boolean[] createArgsUsedVector(String[] args) {
		return new boolean[args.length];
	}
	
	/** 
	 * Creates and returns a new String array, including only those elements
	 * of args whose corresponding flag in keep is set to true.
	 */
	protected String[] copyArgs(boolean[] keep, String[] args) {
		// keep must be at least as long as args. The first pass sizes the result exactly, and the
		// second copies the kept values in their original order.
		int n = 0;
		for (int i=0; i<args.length; i++)
			if (keep[i]) n++;
		String[] newArgs = new String[n];
		int j = 0;
		for (int i=0; i<args.length; i++) {
			if (keep[i]) {
				newArgs[j++] = args[i];
			}
		}
		return newArgs;
	}
}
