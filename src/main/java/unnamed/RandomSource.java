/*
 * Produces 64-bit pseudo-random values from state shared by the whole class. seed scrambles a
 * 256-word memory table. generate runs 256 mixing rounds that refill a 256-entry results buffer
 * and update the memory table. nextLong hands out results from the top index downward and refills
 * the buffer when it runs out. seed has to run before the first nextLong, because resultIndex
 * starts at -1.
 */
package unnamed;

public final class RandomSource {
   /**
    * Output buffer; its earlier contents are also folded in when seeding.
    */
   private static long[] results = new long[256];
   private static long resultIndex = -1L;
   private static long[] memory = new long[256];
   /**
    * Accumulators and a batch counter carried from one generate call to the next.
    */
   private static long accumA = 0L;
   private static long accumB = 0L;
   private static long counter = 0L;

   /**
    * Uses bits 3 to 10 of the value as the index; for example 0x7F8 >>> 3 = 0xFF selects
    * memory[255].
    */
   private static long lookup(long value) {
      return memory[(int)(value >>> 3 & 255L)];
   }

   /**
    * state holds 0 and 1 as accumulators, 2 and 3 as temporaries, 4 and 5 as memory indices and 6
    * as the results write index; each round writes one memory word and one result.
    */
   private static void mixRound(long mix, long[] state) {
      state[2] = memory[(int)state[4]];
      state[0] = mix + memory[(int)(state[5]++)];
      memory[(int)(state[4]++)] = state[3] = lookup(state[2]) + state[0] + state[1];
      results[(int)(state[6]++)] = state[1] = lookup(state[3] >>> 8) + state[2];
   }

   /**
    * Mixes the eight words in place with a fixed sequence of subtract, xor-shift and add steps.
    */
   private static void shuffle(long[] values) {
      values[0] -= values[4];
      values[5] ^= values[7] >>> 9;
      values[7] += values[0];
      values[1] -= values[5];
      values[6] ^= values[0] << 9;
      values[0] += values[1];
      values[2] -= values[6];
      values[7] ^= values[1] >>> 23;
      values[1] += values[2];
      values[3] -= values[7];
      values[0] ^= values[2] << 15;
      values[2] += values[3];
      values[4] -= values[0];
      values[1] ^= values[3] >>> 14;
      values[3] += values[4];
      values[5] -= values[1];
      values[2] ^= values[4] << 20;
      values[4] += values[5];
      values[6] -= values[2];
      values[3] ^= values[5] >>> 17;
      values[5] += values[6];
      values[7] -= values[3];
      values[4] ^= values[6] << 14;
      values[6] += values[7];
   }

   // Refills the results buffer with 256 new values; mixRound advances state[4], state[5] and state[6].
   private static void generate() {
      long[] state = new long[7];
      state[4] = 0L;
      state[6] = 0L;
      state[0] = accumA;
      counter += 1L;
      state[1] = accumB + counter;
      state[4] = 0L;
      // The first pass pairs indices 0..127 with the second index 128..255, and the second pass
      // pairs 128..255 with 0..127. That makes 256 rounds, which fill results 0..255.
      long limit = state[5] = state[4] + 128L;

      while(state[4] < limit) {
         mixRound(~(state[0] ^ state[0] << 21), state);
         mixRound(state[0] ^ state[0] >>> 5, state);
         mixRound(state[0] ^ state[0] << 12, state);
         mixRound(state[0] ^ state[0] >>> 33, state);
      }

      state[5] = 0L;

      while(state[5] < limit) {
         mixRound(~(state[0] ^ state[0] << 21), state);
         mixRound(state[0] ^ state[0] >>> 5, state);
         mixRound(state[0] ^ state[0] << 12, state);
         mixRound(state[0] ^ state[0] >>> 33, state);
      }

      accumB = state[1];
      accumA = state[0];
   }

   /**
    * Both passes over memory run eight words at a time: the first folds in the current results,
    * and the second folds in memory itself.
    */
   public static void seed(int seed) {
      long[] mix = new long[8];
      counter = 0L;
      accumB = 0L;
      accumA = 0L;

      for(int i = 0; i < 8; ++i) {
         mix[i] = -7046029254386353133L;
      }

      for(int i = 0; i < 4; ++i) {
         shuffle(mix);
      }

      // The seed is added to the results buffer, so different seeds give different sequences.
      results[0] += seed;
      for(int i = 0; i < 256; i += 8) {
         for(int j = 0; j < 8; ++j) {
            mix[j] += results[i + j];
         }

         shuffle(mix);

         for(int j = 0; j < 8; ++j) {
            memory[i + j] = mix[j];
         }
      }

      for(int i = 0; i < 256; i += 8) {
         for(int j = 0; j < 8; ++j) {
            mix[j] += memory[i + j];
         }

         shuffle(mix);

         for(int j = 0; j < 8; ++j) {
            memory[i + j] = mix[j];
         }
      }

      generate();
      // The next nextLong call returns results[255].
      resultIndex = 256L;
   }

   public static long nextLong() {
      // resultIndex counts down: at 256 the call returns results[255]. When it reaches 0 the
      // buffer is refilled and results[255] is returned again as the first value of the new batch.
      if(0L == resultIndex--) {
         generate();
         resultIndex = 255L;
      }

      return results[(int)resultIndex];
   }
}
