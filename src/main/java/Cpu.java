// The processor.
	class Cpu {
		// Used by instruction interpreter to return up to two values.
		private static final class EVResult { // Packages two results.
			final boolean ok;    // Whether it succeeded.
			final int     value; // The value effectiveXXXValue found.

			EVResult(final boolean o, final int i) {
				ok = o;
				value = i;
			}
		}

		// Definition of the various fields in the PSR.
		private enum PSRField {
			/**
			 * The constructor order is (mask, shift): eq is bit 3, gt is bit 2 and lt is bit 1 of
			 * the PSR.
			 */
			eq(8, 3), // Mask, shift
			gt(4, 2), lt(2, 1);

			private final int shift;   // Right shift the maskedPSR to get the value
			private final int mask;    // Masks out the portions of the PSR not in the
		                             // field.

			PSRField(final int mask, final int shift) {
				this.mask = mask;
				this.shift = shift;
			}
		}

		// Instance fields and methods for the class.
		private BatchDisk   batchDisk;       // Cpu-site half of the disk device.
		private int         clock;           // Simulation clock tick of the Cpu.
		private int         countdownTimer;  // Ticks left until the countdown interrupt.
		private int         diskTimer;  // Ticks left until the disk interrupt.
		private boolean     kernelMode;      // True <==> in kernel mode.
		private int         idleTicks; // clock ticks of idle processor time.
		/**
		 * Indexed by opcode. Only instructions that finish, or that make a system call, are
		 * counted.
		 */
		private int[]       instructionCounts = new int[OpCode.mustBeLast];
		private MessagePrinter     mp;        // Prints the messages of print instructions.
		private OperatingSystem os;          // Handles the interrupts.
		private Storage         storage;     // The Storage.

		// Returns the value of the base register.
		private int baseRegisterFetch() {
			// Word 15 is read in kernel mode. setKernelMode panics if kernel mode is already set,
			// so this helper, PSRFetch and PSRStore must not be called while in kernel mode.
			setKernelMode();
			int i = storage.fetchMem(15);
			clearKernelMode();
			return i;
		}

		// Clears kernel mode; also does some sanity checking.
		void clearKernelMode() {
			if (!kernelMode) SystemSim.panic("Clearing kernel mode when the system isn't in kernel mode.");
			kernelMode = false;
		}

		// Returns the current value of the simulation tick clock.
		int clock() {
			return clock;
		}

		// Makes an instance with a os that can handle interrupts.
		Cpu(final OperatingSystem os) {
			this.os = os;
		}

		// Returns the effective value of the destination field of i.
		// The result is ok only if the semantics of the addressing mode are satisfied.
		private EVResult effectiveDestinationValue(final Instruction i) {
			int dstEffectiveValue = i.dst();

			// The destination allows only one level of indirection, while the source allows as
			// many levels as isrc asks for.
			if (i.ldst()) dstEffectiveValue += baseRegisterFetch();

			if (i.idst()) {
				Storage.ReadResult r = storage.read(dstEffectiveValue);

				if (r.status != Hardware.Status.success) return new EVResult(false, 0);
				else dstEffectiveValue = r.value;
			}

			return new EVResult(true, dstEffectiveValue);
		}

		// Returns the effective value of the source field of i.
		// The result is ok only if the semantics of the addressing mode are satisfied.
		// Note that local or indirect addressing may be specified.
		private EVResult effectiveSourceValue(final Instruction i) {
			// The effective source value is itself the operand. With no indirection it is the src
			// field; each level of indirection replaces it with the word at that address.
			int srcEffectiveValue = i.src();

			// Add the base register to get a local address if requested.
			if (i.lsrc()) srcEffectiveValue += baseRegisterFetch();

			// Add the indicated number of memory fetches to get an indirect address.
			for (int f = i.isrc(); f > 0; f--) {
				Storage.ReadResult r = storage.read(srcEffectiveValue);

				if (r.status != Hardware.Status.success) return new EVResult(false, 0);
				else srcEffectiveValue = r.value;
			}

			return new EVResult(true, srcEffectiveValue);
		}

		// Returns the PSR field of psrField from the 32-bit psr.
		private int getPSRField(final int psr, final PSRField psrField) {
			// For psr 10 (binary 1010), eq gives (10 & 8) >>> 3 = 1 and gt gives (10 & 4) >>> 2 =
			// 0.
			return (psr & psrField.mask) >>> psrField.shift;
		}

		// Gets the processor going by sending a reboot interrupt to the os.
		void go() {
			os.interrupt(Hardware.Interrupt.reboot);
		}

		// Returns the total idle time of the processor.
		int idleTicks() {
			return idleTicks;
		}

		// Loads the idle program into memory at its expected location.
		void initialize() {
			// Establish idle work at location 16: add -1 to the PC, looping forever.
			Instruction i = new Instruction();
			i.opCode(OpCode.add);
			i.dst(12);
			i.src(-1);
			storage.storeMem(16, i.asInt());
		}

		// Interprets the framed instruction. Returns null if the instruction succeeded, and an interrupt index if it didn't.
		private Hardware.Interrupt interpretInstruction(final int frame) {
			Storage.ReadResult r1;      // Set by *addressValue routines.
			EVResult       dst, src;
			Instruction          i = new Instruction(frame);

			switch (i.opCode()) {
				case OpCode.add: { // Add the value in source to the value in destination.
					dst = effectiveDestinationValue(i);
					src = effectiveSourceValue(i);

					if (!dst.ok || !src.ok) return Hardware.Interrupt.invalidAddress;

					// Fetch the target into r1.
					r1 = storage.read(dst.value);
					if (r1.status != Hardware.Status.success) return Hardware.Interrupt.invalidAddress;

					// Write source + dst back to destination.
					if (storage.write(dst.value, r1.value + src.value) != Hardware.Status.success) return Hardware.Interrupt.invalidAddress;
					break;
				}

				case OpCode.bne: {// Set PCR to destination if eq is clear.
					// As in every conditional branch, the target is only evaluated when the branch
					// is taken, so a bad address in an untaken branch does not fault.
					if (getPSRField(PSRFetch(), PSRField.eq) == 0) {
						dst = effectiveDestinationValue(i);

						if (!dst.ok) return Hardware.Interrupt.invalidAddress;

						PCRStore(dst.value);
					}

					break;
				}

				case OpCode.move: { // Set destination to value of source.
					dst = effectiveDestinationValue(i);
					src = effectiveSourceValue(i);
					if (!dst.ok || !src.ok) return Hardware.Interrupt.invalidAddress;

					// Write source value to destination address.
					if (storage.write(dst.value, src.value) != Hardware.Status.success) return Hardware.Interrupt.invalidAddress;
					break;
				}

				case OpCode.noop: { // Do nothing for 1 instruction.
					break;
				}

				case OpCode.sysc: { // Return system-call interrupt request.
					return Hardware.Interrupt.systemCall;
				}

				case OpCode.cmpr: {      // Set PSR lt, eq, gt to match destination:source.
					dst = effectiveDestinationValue(i);                 // Find destination.
					if (!dst.ok) return Hardware.Interrupt.invalidAddress;
					// Unlike the source, the destination is compared by the word stored at its
					// address.
					r1 = storage.read(dst.value);
					src = effectiveSourceValue(i);
					if (r1.status != Hardware.Status.success || !src.ok) return Hardware.Interrupt.invalidAddress;
					int psr = PSRFetch();
					// All three flags are cleared first, so that exactly one is set after the
					// comparison.
					psr = putPSRField(psr, PSRField.lt, 0);
					psr = putPSRField(psr, PSRField.gt, 0);
					psr = putPSRField(psr, PSRField.eq, 0);
					if (r1.value < src.value) psr = putPSRField(psr, PSRField.lt, 1);
					else if (r1.value > src.value) psr = putPSRField(psr, PSRField.gt, 1);
					else psr = putPSRField(psr, PSRField.eq, 1);
					PSRStore(psr);
					break;
				}

				case OpCode.br: { // Set PCR to destination.
					dst = effectiveDestinationValue(i);

					if (!dst.ok) return Hardware.Interrupt.invalidAddress;

					PCRStore(dst.value);
					break;
				}

				case OpCode.blt: { // Set PCR to destination if lt is true.
					if (getPSRField(PSRFetch(), PSRField.lt) == 1) {
						dst = effectiveDestinationValue(i);

						if (!dst.ok) return Hardware.Interrupt.invalidAddress;

						PCRStore(dst.value);
					}

					break;
				}

				case OpCode.beq: {// Set PCR to destination if eq is set.
					if (getPSRField(PSRFetch(), PSRField.eq) == 1) {
						dst = effectiveDestinationValue(i);

						if (!dst.ok) return Hardware.Interrupt.invalidAddress;

						PCRStore(dst.value);
					}

					break;
				}

				case OpCode.bgt: {// Set PCR to destination if gt is true.
					if (getPSRField(PSRFetch(), PSRField.gt) == 1) {
						dst = effectiveDestinationValue(i);

						if (!dst.ok) return Hardware.Interrupt.invalidAddress;

						PCRStore(dst.value);
					}

					break;
				}

				case OpCode.sub: {// Subtract value in source from value in destination.
					dst = effectiveDestinationValue(i);
					src = effectiveSourceValue(i);

					if (!dst.ok || !src.ok) return Hardware.Interrupt.invalidAddress;

					// Read target to r1 prior to modifying.
					r1 = storage.read(dst.value);
					if (r1.status != Hardware.Status.success) return Hardware.Interrupt.invalidAddress;

					// Write dst - source back to dst.
					if (storage.write(dst.value, r1.value - src.value) != Hardware.Status.success) return Hardware.Interrupt.invalidAddress;
					break;
				}

				case OpCode.pmsg: {    // Print message in destination field.
					dst = effectiveDestinationValue(i);
					if (!dst.ok) return Hardware.Interrupt.invalidAddress;
					int             textLocation = dst.value;
					StringBuilder   b = new StringBuilder();
					ALL_WORDS: while (true) {
						r1 = storage.read(textLocation++);
						if (r1.status != Hardware.Status.success) return Hardware.Interrupt.invalidAddress;
						int offset = 24;
						while (offset >= 0) {
							// Each word holds four characters, high byte first, and the first zero
							// byte ends the text; for example, 0x48690000 yields "Hi". If a word
							// has no zero byte, reading runs on into later words until one is
							// found or a read fails.
							int nextByte = (r1.value >>> offset) & 0xff;
							offset -= 8;
							char nextChar = (char)nextByte;
							if (nextChar == 0) break ALL_WORDS;
							b.append(nextChar);
						}
					}
					if(!mp.printMsg(b.toString())) return Hardware.Interrupt.invalidAddress; 
					break;
				}

				case OpCode.rand: {                           // Set destination to random number in [0..Integer.MAX_VALUE).
					dst = effectiveDestinationValue(i);
					if (!dst.ok) return Hardware.Interrupt.invalidAddress;
					// Math.random returns a value in [0, 1), so the stored value lands in [0,
					// Integer.MAX_VALUE).
					if (storage.write(dst.value, (int)(Integer.MAX_VALUE * Math.random())) != Hardware.Status.success) return Hardware.Interrupt.invalidAddress;
					break;
				}

				case OpCode.div: {                  // The dst is divided by the src.
					dst = effectiveDestinationValue(i); // Find dst effectiveDestinationValue value.
					src = effectiveSourceValue(i);      // Find source value.
					if (!dst.ok || !src.ok) return Hardware.Interrupt.invalidAddress;
					r1 = storage.read(dst.value);                                           // Get target.
					if (r1.status != Hardware.Status.success) return Hardware.Interrupt.invalidAddress;
					// A zero divisor stops the simulation instead of raising an interrupt.
					// Division truncates toward zero, so -7 / 2 stores -3.
					if (0 == src.value) SystemSim.panic("Divide by zero exception.");
					if (storage.write(dst.value, r1.value / src.value) != Hardware.Status.success) return Hardware.Interrupt.invalidAddress;
					break;
				}

				case OpCode.mult: {// Multiply the value in source by the value in destination.
					dst = effectiveDestinationValue(i);
					src = effectiveSourceValue(i);

					if (!dst.ok || !src.ok) return Hardware.Interrupt.invalidAddress;

					// Read target to r1 prior to modifying.
					r1 = storage.read(dst.value);
					if (r1.status != Hardware.Status.success) return Hardware.Interrupt.invalidAddress;

					// Write source * dst back to dst.
					if (storage.write(dst.value, r1.value * src.value) != Hardware.Status.success) return Hardware.Interrupt.invalidAddress;
					break;
				}

				default:
					return Hardware.Interrupt.illegalInstruction;
			}

			return null;
		}

		// Stores value to PCR.
		private void PCRStore(final int value) {
			storage.storeMem(12, value);
		}

		// Returns the value of the PSR, read from its place in memory.
		private int PSRFetch() {
			setKernelMode();
			final int psr = storage.fetchMem(11);
			clearKernelMode();
			return psr;
		}

		// Stores value in the PSR.
		private void PSRStore(final int value) {
			setKernelMode();
			storage.storeMem(11, value);
			clearKernelMode();
		}

		// Sets the value of field psr to value and returns the result.
		private int putPSRField(int psr, final PSRField field, final int value) {
			// Only the bits under the mask change: putting 1 into gt sets the bit worth 4 and
			// leaves eq and lt alone.
			psr = psr & ~field.mask;                         // Clean up masked field.
			psr = psr | ((value << field.shift) & field.mask); // Set masked field to value.
			return psr;                                      // Return.
		}

		// Sets up the Cpu to make a countdown interrupt ticks clock ticks from now.
		void scheduleCountdown(final int ticks) {
			// A zero or negative count leaves the timer at 0, which step treats as no countdown
			// pending.
			countdownTimer = ticks > 0 ? ticks : 0;
		}

		// Sets up a disk interrupt to occur ticks clock ticks from now.
		void scheduleDiskI(final int ticks) {
			assert ticks > -1;
			assert diskTimer == 0;
			diskTimer = ticks > 0 ? ticks : 0;
		}

		// Gives the cpu access to the cpu half of the disk.
		void setDisk(final BatchDisk b) {
			assert batchDisk == null;
			assert b != null;
			batchDisk = b;
		}
		
		// Sets kernel mode; does some sanity checking.
		void setKernelMode() {
			if (kernelMode) SystemSim.panic("Seting kernel mode when the system is already in kernel mode.");
			kernelMode = true;
		}

		// Sets the storage.
		void setStorage(final Storage s) {
			assert storage == null;
			assert s != null;
			storage = s;
			mp = new MessagePrinter(s);
		}

		// The one called in each simulation clock tick. It fetches an instruction and executes it,
		// and returns an interrupt if indicated, and null otherwise.
		Hardware.Interrupt step() {                                // Makes the Cpu run one step.
			clock++;
			// The timers are checked before fetching, and no instruction runs on an interrupt
			// tick. When the countdown fires, the disk timer is not decremented that tick.
			if (countdownTimer > 0 && --countdownTimer == 0) return Hardware.Interrupt.countdown;
			if (diskTimer > 0 && --diskTimer == 0) {
				// Sets the disk status, and returns the disk interrupt.
				setKernelMode();
				batchDisk.diskIH();
				clearKernelMode();
				return Hardware.Interrupt.disk;
			}
			
			Storage.ReadResult r;                       // For the result of the memory read.
			// Word 12 holds the PC.
			r = storage.read(12);                // Get the next instruction's address.
			if (r.status != Hardware.Status.success) 
				  return Hardware.Interrupt.invalidAddress;  // Mem acc err.
			final int   pcr = r.value;

			r = storage.read(pcr);               // Get the next instruction.
			if (r.status != Hardware.Status.success) return Hardware.Interrupt.invalidAddress;  // Mem acc err.

			// The PC is advanced before the instruction runs, so a branch can overwrite it.
			storage.storeMem(12, pcr + 1);               // Increment the PC register.
			// Only ticks spent on the idle instruction at word 16 count as idle time.
			if (16 <= pcr && pcr < 17) idleTicks++;     // Track idle time.
			Hardware.Interrupt result = interpretInstruction(r.value); // Deal with the instruction.
			
			// On an address fault the PC is put back, so it points at the faulting instruction.
			if (Hardware.Interrupt.invalidAddress == result) storage.storeMem(12, pcr); // Undo.

			else if (result == null || Hardware.Interrupt.systemCall == result) instructionCounts[(new Instruction(r.value)).opCode()]++;

			return result;   // Did it involve an interrupt? If so return the type.
		}

		// Triggers an interrupt.
		void triggerInterrupt(final Hardware.Interrupt iName) {
			os.interrupt(iName);
		}

	} // End class Cpu
