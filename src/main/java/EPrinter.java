import java.io.PrintStream;
import java.util.Vector;

// A simple error printer.
	class EPrinter implements ErrorPrinter {
		// Fills in format specs with the appropriate strings. only printable objects and format specs make sense.
		private String assembleString(String formatString, final Object... args) {
			// Replace for-matters in formatString with their format values.
			String[] s = partition(formatString);
			int      a = 0;
			for (int i = 0; i < s.length; i++) {
				// Specs take their arguments in order. Extra arguments are ignored, and a missing
				// one shows as "[missing ~s value]".
				if (s[i].indexOf(formatEscape) == 0) {
					if (a >= args.length) s[i] = "[missing " + s[i] + " value]";
					else s[i] = formatObject(args[a++], s[i]);
				}
			}

			// Assemble into a string.
			StringBuilder b = new StringBuilder();
			for (String x : s) b.append(x == null ? "null" : x.toString());
			return b.toString();
		}

		// Sets the printstream to one of the caller's choosing.
		EPrinter(final PrintStream p) {
			ps = p;
		}

		// Sets the printstream to System.err.
		EPrinter() {
			ps = System.err;
		}

		// This routine is given a string and an index into the string. It finds the indices of the format spec that begins in position woff or later.
		// result[0] is the beginning of the format spec, or string.length() if no format spec can be found; result[1] is just past the end of the
		// two-character format spec. If result[0] == result[1], no format specifier was found and both are the length of the string.
		private int[] findFormatSpec(final String s, final int woff) {
			final int l = s.length();
			final int[] result = new int[2];
			// A spec is always the escape plus one character, so its end is two past its start.
			if ((result[0] = s.indexOf(formatEscape, woff)) < 0) result[0] = l;

			if (result[0] == l) result[1] = l;
			else if (result[0] + 1 == l) assert false : "Missing format spec";
			else result[1] = result[0] + 2;

			return result;
		}

		// Takes as a 1st argument an object and as a 2nd argument, a string naming a format spec. If the string specs a format of the object known to this
		// routine, its value is returned.  Otherwise, a string derived from the objects toString() value is returned.
		private String formatObject(final Object arg, final String fs) {
			if (arg == null) return "[null " + fs + " value]";

			// The value is not null, and there is a format specification.
			if (fs.equals("~e")) {
				assert arg instanceof Throwable : "~e value isn't a Throwable";
				String x = arg.toString(); // Drop the package part of the class name.
				// The search starts at the end of the class name, so dots in the message are
				// skipped: "java.io.IOException: a.b" becomes "IOException: a.b".
				int    i = x.lastIndexOf('.', arg.getClass().getName().length());
				i = i < 0 ? 0 : i + 1;
				return x.substring(i);
			} else if (fs.equals("~p")) {
				assert arg instanceof Number : "~p value isn't a Number";
				// ~p gives a plural ending: "" for 1, and "s" otherwise, including for 0.
				return ((Number)arg).intValue() == 1 ? "" : "s";
			} else if (fs.equals("~n")) {
				// ~n gives "n" before a word starting with a vowel, for text written like "a~n
				// ~s".
				return initialVowel(arg.toString()) ? "n" : "";
			}

			// Unknown specs, such as ~s, fall through to toString.
			return arg.toString();
		}

		// Prints an error message.
		public void print(String format, Object... args) {
			printErrorMessage("! ", assembleString(format, args));
		}

		// Prints an error message, and exits.
		public void printAndDie(String format, Object... args) {
			print(format, args);
			// The message is printed before the process exits with status 1.
			System.exit(1);
		}

		// True iff s begins with a vowel.
		private boolean initialVowel(final String s) {
			return !s.isEmpty() && "AEIOUaeiou".indexOf(s.charAt(0)) != -1;
		}

		// Breaks s into a list of strings. Each format specifier is its own string.
		private String[] partition(final String s) {
			Vector<String>  result = new Vector<String>();
			int[]           fIndeces = null;
			int             woff = 0;

			while (true) {
				fIndeces = findFormatSpec(s, woff);            // Find the next format spec after position woff
				if (woff < fIndeces[0]) 
					result.add(s.substring(woff, fIndeces[0])); // Put preceding pure-string text into result
				if (fIndeces[0] == fIndeces[1]) {                // No more format specs ==> are done.
					// An empty format still yields one empty piece, so the message prints as just
					// its prefix.
					if (result.size() == 0) {// Preserve fact that there was one arg.
						assert s.length() == 0;
						result.add("");
					}
					return result.toArray(new String[0]);
				}

				result.add(s.substring(fIndeces[0], fIndeces[1])); // Put format-spec into result.
				woff = fIndeces[1];                              // Move offset past format spec.
			}

		}

		// Prints the contents of msg to ps, wrapped at 70 columns.
		private void printErrorMessage(String prefix, String msg) {
			// Every wrapped line gets the prefix: "! " for errors and "? " for verbose output.
			for (String s : Utils.reformat(msg, 70)) ps.println(prefix + s);
		}

		// Sets verbose printing. Returns the previous value.
		public boolean setVerbosity(boolean beVerbose) {
			boolean r = verbose;
			verbose = beVerbose;
			return r;
		}

		// Prints a message if verbose printing is in effect.
		public void verbose(String format, Object... args) {
			if (verbose) printErrorMessage("? ", assembleString(format, args));
		}

		// -- Private members --
		private boolean            verbose    = false;
		private PrintStream        ps;        // Stream onto which this puts messages.
		private final char         formatEscape = '~';

	} // End class EPrinter
