import java.util.HashMap;
import java.util.Vector;

// An abstraction of a command line from a user.
	class CommandLineOptions {
		// Private class members.
		private final HashMap<String, Boolean> booleanOptions;
		private final HashMap<String, String>  stringOptions;
		private final HashMap<String, Integer> intOptions;
		private final String                   optionDescriptions;

		/**
		 * optionSpecs is read as triples of keyword, initial value and description; see
		 * setOptions.
		 */
		CommandLineOptions(final String[] optionSpecs) {
			booleanOptions = new HashMap<String, Boolean>();
			stringOptions = new HashMap<String, String>();
			intOptions = new HashMap<String, Integer>();
			optionDescriptions = setOptionDescriptions(optionSpecs);
			setOptions(optionSpecs);
		}

		// Checks for options on args and sets values to reflect them.
		// Removes them and their values from args and returns what's left.
		String[] doOptions(final String[] args) {
			final int l = args.length;
			int       i = 0;
			// Non-option arguments keep their order in the returned array.
			final Vector<String> nonOptions = new Vector<String>(l);
			while (i < l) {
				if (args[i].startsWith("-")) {
					// Set the value(s) and increment i to the first arg after the option's argument(s).
					i = peelOffOption(args, i);
				} else { // No "-" at beginning ==> non-option argument.
					nonOptions.addElement(args[i++]);
				}
			} // end while more args; i == l.
			return nonOptions.toArray(new String[0]);
		}

		boolean getBoolean(final String key) {
			// A key lives in only one of the three maps, so asking for it as the wrong type throws
			// as well.
			if (!booleanOptions.containsKey(key)) throw new IllegalArgumentException();
			return booleanOptions.get(key).booleanValue();
		}

		int getInt(final String key) {
			if (!intOptions.containsKey(key)) throw new IllegalArgumentException();
			return intOptions.get(key).intValue();
		}

		String getString(final String key) {
			if (!stringOptions.containsKey(key)) throw new IllegalArgumentException();
			return stringOptions.get(key);
		}

		// Returns a string describing the command-line options recognized by the system.
		String options() {
			return optionDescriptions;
		}

		// Looks up args[i]; if it is a known option sets its value: booleans are
		// toggled, other options take their value from args[i + 1]. If it is an
		// unknown option a message is printed and the system exits. Returns the
		// index of the first argument after the option and its value, if any.
		private int peelOffOption(final String[] args, int i) {
			assert args.length > i;
			assert args[i].startsWith("-");

			// Only a boolean option may be the last argument, because every other kind uses the
			// next argument as its value.
			if (args.length == i + 1 && !booleanOptions.containsKey(args[i].substring(1))) {
				System.err.println(args[i] + " is missing a value.");
				System.exit(1);
			}

			// The key is the argument without its leading "-". A bare "-" looks up the empty key.
			String key = args[i++].substring(1);

			if (booleanOptions.containsKey(key)) {
				// A boolean flag toggles rather than sets, so giving it twice restores its initial
				// value.
				booleanOptions.put(key, !booleanOptions.get(key).booleanValue() ? Boolean.TRUE : Boolean.FALSE);
			} else if (stringOptions.containsKey(key)) {
				stringOptions.put(key, args[i++]);
			} else if (intOptions.containsKey(key)) {
				// A non-numeric value for an integer option raises NumberFormatException out of
				// this method.
				intOptions.put(key, new Integer(args[i++]));
			} else {
				System.err.println("\"" + args[i - 1] + "\" is an unrecognized option.");
				System.exit(1);
			}

			return i;
		}

		// Specifies the behavior of an option:
		// 	   * If arg specifies a boolean, adds to booleanOptions
		// 	   * otherwise if arg specifies an integer, adds it to intOptions
		// 	   * otherwise adds to stringOptions.
		// arg becomes the option's initial value. A repeated key is an error.
		private void setOption(final String key, final String arg) {
			// The option's type comes from its initial value. "true" or "false" in any case makes
			// it boolean, anything Integer can parse makes it an integer, and everything else
			// makes it a string. So a default of "10" gives an integer option.
			if (arg.equalsIgnoreCase("true") || arg.equalsIgnoreCase("false")) { // Boolean spec
				if (!booleanOptions.containsKey(key)) {
					booleanOptions.put(key, Boolean.valueOf(arg));  // Note that this sets initial values.
				} else {
					System.err.println("Repeated boolean option spec.");
					System.exit(1);
				}
			} else { // Not boolean
				Integer i = null;
				try {
					i = new Integer(arg);  // may throw NumberFormatException
				} catch (Exception x) {}
				if (null != i) {             // Integer
					if (!intOptions.containsKey(key)) {
						intOptions.put(key, i);
					} else {
						System.err.println("Repeated integer option spec.");
						System.exit(1);
					}
				} else { // Not integer ==> string
					if (!stringOptions.containsKey(key)) {
						stringOptions.put(key, arg);
					} else {
						System.err.println("Repeated string option spec.");
						System.exit(1);
					}
				}
			}
		}

		// Prepares a description string for use when the command-line options are
		// printed.
		private String setOptionDescriptions(final String[] args) {
			final int          l = args.length;
			final StringBuffer mainPart = new StringBuffer();
			final StringBuffer truePart = new StringBuffer();
			String             div = "";
			for (int i = 2; i < l; i += 3) {
				// Options with an empty description are gathered by name alone, with no separator:
				// "v" and "q" end up as "[-vq]".
				if (args[i].equals("")) truePart.append(args[i - 2]);
				else {
					mainPart.append(div + "[-" + args[i - 2] + " " + args[i] + "]");
					div = " ";
				}
			}

			// div is a space only once mainPart has text, so there is never a leading space; for
			// example, "[-disk name] [-vq]".
			return mainPart.toString() + (0 == truePart.length() ? "" : div + "[-" + truePart + "]");
		}

		// Adds option specifications from optionSpecs to booleanOptions, stringOptions,
		// and intOptions. optionSpecs must consist of triples, so that its length
		// is 3k for some integer k and there are k specifications in optionSpecs.
		// 
		// For j = 0, ..., k-1:
		// 	   optionSpecs[3*j]     = keyword of the j'th option
		// 	   optionSpecs[3*j + 1] = initial value of the j'th option
		// 	   optionSpecs[3*j + 2] = description of the j'th option's value, or the
		// 		                      empty string if it is listed without one.
		private void setOptions(final String[] optionSpecs) {
			final int l = optionSpecs.length;
			// The specs must come in whole triples, so the length has to be a multiple of 3.
			if(l % 3 != 0) {
			  System.err.println("Odd number of option specs given.");
			  System.exit(1);
			}
			for (int i = 0; i < l; i += 3) {
				// Add a piece of information about this option to the table of options.
				setOption(optionSpecs[i], optionSpecs[i + 1]);
			}
		}

	} // End class CommandLineOptions
