// Interface for error printers.
	interface ErrorPrinter {
		// Prints an error message.
		void print(String format, Object... args);

		// Prints an error message, and exits.
		void printAndDie(String format, Object... args);

		// Sets verbose printing. Returns the previous value.
		boolean setVerbosity(boolean beVerbose);

		// Prints a message if verbose printing is in effect.
		void verbose(String format, Object... args);

	} // End interface ErrorPrinter
