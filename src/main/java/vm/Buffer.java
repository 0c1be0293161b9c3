package vm;

import java.util.Arrays;

/**
 * A growable sequence of words, used for registers, memory and call arguments. A word never
 * written reads 0.
 */
public class Buffer {
	private long[] words = new long[16];
	private int size = 0;

	/**
	 * @param i
	 *            the index of the word.
	 * @return the word at {@code i}, or 0 if it was never written.
	 */
	public long get(int i) {
		return i < size ? words[i] : 0;
	}

	/**
	 * Writes a word, growing the buffer to cover {@code i}.
	 * 
	 * @param i
	 *            the index of the word.
	 * @param v
	 *            its new value.
	 */
	public void set(int i, long v) {
		if (i >= words.length)
			words = Arrays.copyOf(words, Math.max(i + 1, 2 * words.length));
		words[i] = v;
		size = Math.max(size, i + 1);
	}

	/**
	 * @return one past the highest index written.
	 */
	public int size() {
		return size;
	}
}
