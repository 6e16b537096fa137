/**
 * Holds two values of independent types in final fields, built directly or through the static
 * factory newPair.
 */
class Pair<Tfst, Tsnd> {
  // Instance data:
  final Tfst fst;
  final Tsnd snd;

  // Factory method:
  static <T1, T2> Pair<T1, T2> newPair(T1 fst, T2 snd) {
    return new Pair<>(fst, snd);
  }

  Pair(Tfst fst, Tsnd snd) {
    this.fst = fst;
    this.snd = snd;
  }
}
