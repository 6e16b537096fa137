import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

// The cpu side of batch-disk simulation.
	class BatchDisk {
		// Block index of the most recent command.
		private int blockIndex;
		private int command;  // Most recent command.
		private Cpu cpu;
		// The disk itself.
		private final int[] disk;
		private final ErrorPrinter ep;
		private int status;   // Most recent result status.
		private Storage storage;
		private int        storageAddress;  // Storage address of disk block.

		// Constructs the cpu-side of a batch disk.
		BatchDisk(String diskImageName, ErrorPrinter ep) {
			this.ep = ep;
			// The disk holds 32 blocks of 32 words each, so 32 * 32 = 1024 ints. Block 0 is the
			// index.
			disk = new int[1024];
			// The image is loaded here, before setCpu and setStorage have been called. op and
			// diskIH must not run until both setters have been called.
			readDisk(diskImageName);
		}

		// Handles a disk interrupt.
		void diskIH() {
			// The status is stored whether or not the command succeeded, so a failed command is
			// reported through the same word as a good one.
			storage.storeMem(2054, status);  // Everybody gets this.

			if (status == Hardware.Status.success) {
				switch (command) {
					// If command failed, no action needed beyond record returned status.
					case 1: { // Write requested disk block to storage.
						// Block n starts at word n * 32 of the disk array; for example, block 3
						// starts at 96.
						int base = blockIndex * 32;
						for (int i = 0; i < 32; i++) storage.storeMem(storageAddress + i, disk[base + i]);
						break;
					}

					case 2: { // Read storage to requested disk block.
						int base = blockIndex * 32;
						for (int i = 0; i < 32; i++) disk[base + i] = storage.fetchMem(storageAddress + i);
						break;
					}

					default:
						SystemSim.panic("unrecognized disk command in BatchDisk.diskIH()");
				}
			}
		}

		// Issues a disk command--read or write.
		void op(int command, int blockIndex, int storageAddress) {
			this.command = command;
			this.storageAddress = storageAddress;

			// Every command, valid or not, ends in a disk interrupt. scheduleDiskI asserts that
			// none is pending, so only one command may be outstanding at a time.
			if (1 != command && 2 != command) {
				status = Hardware.Status.badCommand;
				cpu.scheduleDiskI(1);
			} else if (blockIndex < 0 || blockIndex >= 32) {
				status = Hardware.Status.badBlockNumber;
				cpu.scheduleDiskI(1);
			} else if (storage.checkAddress(storageAddress) != Hardware.Status.success) {
				status = Hardware.Status.badAddress;
				cpu.scheduleDiskI(1);
			} else { // All arguments pass preliminary tests.
				status = Hardware.Status.success;
				// The delay is 10 ticks plus the head travel, worked out before the head moves:
				// going from block 5 to block 2 takes 10 + 3 = 13 ticks. Rejected commands leave
				// the head where it was.
				cpu.scheduleDiskI(10 + Math.abs(blockIndex - this.blockIndex));
				this.blockIndex = blockIndex;  // ersatz position of disk's read/write head.
			}
		}

		// Opens a file named diskImageName. Prints an error message and terminates
		// execution if none can be found or there are others problems with the file.
		// Otherwise returns a stream.
		private DataInputStream openFile(String diskImageName) {
			final DataInputStream d;

			// If the image name does not end in ".dsk", append a ".dsk" to it.
			String fileName = diskImageName + (diskImageName.endsWith(".dsk") ? "" : ".dsk");

			try {
				d = new DataInputStream(new FileInputStream(fileName));
			} catch (FileNotFoundException x) {
				ep.printAndDie("Can't find the batch disk " + fileName + ".");
				return null;
			} catch (SecurityException x) {
				ep.printAndDie("Security exception while opening " + diskImageName + ".");
				return null;
			}

			return d;
		}

		// Reads a batch disk and checks whether various single-file characteristics
		// required for a legal disk are present: for instance, it has an index and
		// the index entries aren't impossible.
		private void readDisk(String name) {
			final DataInputStream d = openFile(name);

			// Read in the disk index.
			readDiskBlock(d, 0, name);

			// Check that the index entries add up to a plausible number.
			int blockSum = 0;
			for (int i = 0; i < 32; i++) {
				if (disk[i] < 0) ep.printAndDie("Batch disk index entry has negative block count.");
				if (disk[i] > 32) ep.printAndDie("Batch disk index entry has block count larger than the disk.");
				blockSum += disk[i];
			}

			if (blockSum < 0) ep.printAndDie("Total batch-disk block count is negative.");
			// Block 0 is the index, so at most 31 data blocks fit. A sum of 31 reads blocks 1
			// through 31, and anything in the file after block blockSum is ignored.
			if (blockSum >= 32) ep.printAndDie("total batch-disk block count is larget than the disk.");

			// Read the rest of the disk blocks.
			for (int i = 1; i <= blockSum; i++) readDiskBlock(d, i, name);

			// Close the file.
			try {
				d.close();
			} catch (IOException x) {
				SystemSim.panic("IO exception raised while closing " + name);
			}
		}

		// Reads data from d into block blockNumber of the disk; name is the disk
		// name, and is for error messages. if there are problems with the file, a
		// message is printed and the system exits. Assumes that d is positioned
		// appropriately. Assumes that blockNumber is a valid block number.
		private void readDiskBlock(DataInputStream d, int blockNumber, String name) {
			// Each word is read by readInt as a 4-byte big-endian int, so one block takes 128
			// bytes of the file.
			int base = blockNumber * 32;
			for (int i = 0; i < 32; i++) try {
				disk[base + i] = d.readInt();
			} catch (EOFException x) {
				// EOFException is caught first because it is a subclass of IOException.
				ep.printAndDie("Unexpected eof while reading " + name);
			} catch (IOException x) {
				ep.printAndDie("Unexpected IO exception while reading " + name);
			}
		}

		// Sets the cpu field of the class.
		void setCpu(Cpu cpu) {
			this.cpu = cpu;
		}

		// Sets the storage field of the class.
		void setStorage(Storage storage) {
			this.storage = storage;
		}

		// Returns the disk status.
		int status() {
			return status;
		}

	} // End class BatchDisk
