package vm;

import ir.TacInstruction;
import ir.TacValueRef;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * The whole state of a {@link TacEmulator}: code, labels, registers, memory, activation stack and
 * pc.
 */
public class State {
	/**
	 * The program.
	 */
	public final List<TacInstruction> code = new ArrayList<>();
	/**
	 * Label and library names mapped to their code location or library code.
	 */
	public Map<Object, Integer> labels = new HashMap<>();
	/**
	 * Registers $0, $1, ... of the running function.
	 */
	public Buffer locals = new Buffer();
	/**
	 * Memory; strings and arrays are stored as their length followed by their words.
	 */
	public final Buffer mem = new Buffer();
	/**
	 * One record for each running function, the innermost on top.
	 */
	public final Stack<ActivationRecord> activationStack = new Stack<>();
	/**
	 * Index in {@code code} of the instruction to run; -1 once the program has ended.
	 */
	public int pc = 0;

	// Arguments gathered by param for the next call.
	private Buffer params = new Buffer();

	/**
	 * The frame of one call: its registers, and where its return goes.
	 */
	public static class ActivationRecord {
		/**
		 * The callee's registers, starting with its arguments.
		 */
		public final Buffer locals;
		int returnPc = -1;
		// The caller's register for the return value; -1 for none.
		long dest = -1;

		ActivationRecord(Buffer locals) {
			this.locals = locals;
		}
	}

	/**
	 * Constructs a state whose outermost frame ends the run when it returns.
	 */
	public State() {
		// Address 0 stays unused, as main loads data from address 1.
		mem.set(0, 0);
		activationStack.push(new ActivationRecord(locals));
	}

	/**
	 * Evaluates operands: a register reads {@code locals}, a constant is its value, a name is
	 * looked up in {@code labels}.
	 * 
	 * @param args
	 *            the operands.
	 * @return their values.
	 */
	public long[] eval(TacValueRef[] args) {
		long[] vals = new long[args.length];
		for (int i = 0; i < args.length; i++) {
			if (args[i].kind == TacValueRef.Kind.REGISTER)
				vals[i] = locals.get((int) args[i].val);
			else if (args[i].kind == TacValueRef.Kind.CONSTANT)
				vals[i] = args[i].val;
			else if (labels.containsKey(args[i].name))
				vals[i] = labels.get(args[i].name);
			else
				throw new TacEmulator.ViolationException("unknown label " + args[i].name);
		}
		return vals;
	}

	/**
	 * Stores a value in a register.
	 * 
	 * @param dest
	 *            the destination, which must be a register.
	 * @param v
	 *            the value.
	 */
	public void store(TacValueRef dest, long v) {
		if (dest.kind != TacValueRef.Kind.REGISTER)
			throw new TacEmulator.ViolationException("invalid destination " + dest);
		locals.set((int) dest.val, v);
	}

	/**
	 * Appends an argument for the next call.
	 * 
	 * @param v
	 *            the argument.
	 */
	public void storeParam(long v) {
		params.set(params.size(), v);
	}

	/**
	 * Pushes a record holding the arguments stored so far, and starts a new argument list.
	 * 
	 * @return the record pushed.
	 */
	public ActivationRecord nextAR() {
		ActivationRecord ar = activationStack.push(new ActivationRecord(params));
		params = new Buffer();
		return ar;
	}

	/**
	 * Calls a function without keeping its return value.
	 * 
	 * @param target
	 *            the code location of the function.
	 */
	public void call(int target) {
		call(target, -1);
	}

	/**
	 * Calls a function, its arguments becoming its first registers.
	 * 
	 * @param target
	 *            the code location of the function.
	 * @param dest
	 *            the register that receives the return value.
	 */
	public void call(int target, long dest) {
		ActivationRecord ar = nextAR();
		ar.returnPc = pc + 1;
		ar.dest = dest;
		locals = ar.locals;
		pc = target;
	}

	/**
	 * Returns from the running function; from the outermost one this ends the run and keeps its
	 * registers.
	 * 
	 * @param hasValue
	 *            whether a value is returned.
	 * @param v
	 *            the value returned.
	 */
	public void ret(boolean hasValue, long v) {
		ActivationRecord ar = activationStack.pop();
		pc = ar.returnPc;
		if (activationStack.isEmpty())
			return;
		locals = activationStack.peek().locals;
		if (hasValue && ar.dest >= 0)
			locals.set((int) ar.dest, v);
	}

	/**
	 * @return the instruction at {@code pc}.
	 */
	public TacInstruction currentInstruction() {
		return code.get(pc);
	}

	/**
	 * Stores a string in fresh memory as its length followed by its characters.
	 * 
	 * @param s
	 *            the string.
	 * @return its address.
	 */
	public int string(String s) {
		return block(s.chars().asLongStream().toArray());
	}

	/**
	 * Reads a string stored as by {@link #string(String)}.
	 * 
	 * @param addr
	 *            its address.
	 * @return the string.
	 */
	public String stringAt(int addr) {
		StringBuilder s = new StringBuilder();
		for (int i = 1; i <= mem.get(addr); i++)
			s.append((char) mem.get(addr + i));
		return s.toString();
	}

	/**
	 * Stores each string, then an array of their addresses, its length first.
	 * 
	 * @param a
	 *            the strings.
	 * @return the address of the array.
	 */
	public int strings(String[] a) {
		return block(Arrays.stream(a).mapToLong(this::string).toArray());
	}

	// Stores the count, then the words, at the end of memory; returns the count's address.
	private int block(long[] words) {
		int addr = mem.size();
		mem.set(addr, words.length);
		for (int i = 0; i < words.length; i++)
			mem.set(addr + 1 + i, words[i]);
		return addr;
	}

	/**
	 * Prints pc and the registers of the running function to standard output.
	 */
	public void dump() {
		dump(System.out);
	}

	/**
	 * Prints pc and the registers of the running function.
	 * 
	 * @param out
	 *            where to print.
	 */
	public void dump(PrintStream out) {
		out.println("pc = " + pc);
		dumpLocals(out);
	}

	/**
	 * Prints pc and the instruction there.
	 */
	public void dumpPc() {
		System.out.println(pc + ": " + currentInstruction());
	}

	/**
	 * Prints the registers of the running function.
	 */
	public void dumpLocals() {
		dumpLocals(System.out);
	}

	private void dumpLocals(PrintStream out) {
		for (int i = 0; i < locals.size(); i++)
			out.println("$" + i + " = " + locals.get(i));
	}
}
