/**
 * Word-addressed memory: store writes an int value at an address, and fetch reads one.
 */
interface PrimaryStore {

  void store(int address, int value);

  int fetch(int address);

}
