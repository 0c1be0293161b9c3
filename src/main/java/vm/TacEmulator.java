package vm;

import ir.TacAssembly;
import ir.TacInstruction;
import ir.TacValueRef;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.InputMismatchException;
import java.util.Map;
import java.util.Random;
import java.util.Scanner;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * A simple TAC interpreter / VM emulator.
 * 
 * @see State
 * @see TacEmulator#execute(TacInstruction)
 * @see TacAssembly
 */
public class TacEmulator {
	/**
	 * Execution state: code, labels, locals, memory, activation stack and pc.
	 */
	private State state;

	/**
	 * INSTRUCTIONS prints pc before each instruction; FULL also dumps locals after it.
	 */
	enum Trace {
		NONE, INSTRUCTIONS, FULL
	}

	private Trace trace = Trace.NONE;
	private Library lib;
	/**
	 * Set only by the exit library call; main passes it to System.exit.
	 */
	private int exitCode = 0;

	/**
	 * Raised whenever an invalid operation is attempted, such as accessing
	 * invalid memory or executing an invalid instruction.
	 */
	public static class ViolationException extends RuntimeException {
		ViolationException(String msg) {
			super(msg);
		}
	}

	/**
	 * Constructs a new emulator with clear state.
	 */
	public TacEmulator() {
		state = new State();
		lib = new Library();
	}

	/**
	 * Loads a program to be run into memory (destroying any previous program,
	 * if any.)
	 * 
	 * @param code
	 *            an array of TacInstructions
	 * @param labels
	 *            a map of labels to their corresponding text location.
	 */
	public void load(Collection<TacInstruction> code, Map<Object, Integer> labels) {
		state.code.clear();
		state.code.addAll(code);

		state.labels = new HashMap<>();
		// Library names go in first, so a program label with the same name overrides the library
		// entry.
		state.labels.putAll(LIBCALLS);
		state.labels.putAll(labels);

		state.pc = 0;
	}

	/**
	 * Loads a map of local register assignments (leaving other locals
	 * unmodified.)
	 * 
	 * @param localValues
	 *            a table mapping local register numbers to their values.
	 */
	public void load(Map<Integer, Long> localValues) {
		for (Map.Entry<Integer, Long> kv : localValues.entrySet()) {
			state.locals.set(kv.getKey(), kv.getValue());
		}
	}

	/**
	 * Loads program data into memory.
	 * 
	 * @param mem
	 *            the data block to be loaded.
	 * @param startPointer
	 *            the address at which to load the data block.
	 */
	public void loadMem(Iterable<Integer> mem, int startPointer) {
		int ptr = startPointer;
		for (int value : mem) {
			state.mem.set(ptr++, value);
		}
	}

	/**
	 * Loads strings into the sequence of locals. Any arguments that look like
	 * integers will be parsed as such, all other arguments will be loaded as
	 * strings and the locals values will be string addresses.
	 * 
	 * @param args
	 *            command-line string arguments
	 */
	public void loadArguments(String[] args) {
		for (int i = 0; i < args.length; i++) {
			try {
				// Text such as "-5" becomes the number -5; anything Long.parseLong rejects is
				// stored as a string address instead.
				long l = Long.parseLong(args[i]);
				state.locals.set(i, l);
			} catch (NumberFormatException e) {
				state.locals.set(i, state.string(args[i]));
			}
		}
	}

	/**
	 * Executes the given instruction.
	 * 
	 * In this method, {@code TacValueRef} and {@code TacInstruction} objects
	 * are assumed to be valid.
	 * 
	 * @param ti
	 *            the instruction to be executed.
	 * @return true if this instruction modifies {@code pc}.
	 */
	public boolean execute(TacInstruction ti) {
		boolean jumped = false;

		TacValueRef[] args = ti.getArguments();
		// All operands are evaluated before the operation runs, so a destination that is also a
		// source is read with its old value.
		long[] vals = state.eval(args);


		if (trace == Trace.INSTRUCTIONS || trace == Trace.FULL)
			state.dumpPc();

		switch (ti.getOp()) {

		case "+":
			state.store(args[2], truncate(vals[0] + vals[1]));
			break;
		case "-":
			// With two arguments this is unary negation: args[0] is the operand and args[1] the
			// destination.
			if (args.length == 3)
				state.store(args[2], truncate(vals[0] - vals[1]));
			else
				state.store(args[1], truncate(-vals[0]));
			break;
		case "*":
			state.store(args[2], truncate(vals[0] * vals[1]));
			break;
		case "/":
			// A zero divisor raises ArithmeticException, which main reports together with a state
			// dump.
			state.store(args[2], vals[0] / vals[1]);
			break;
		case "%":
			state.store(args[2], vals[0] % vals[1]);
			break;

		case "||":
			state.store(args[2], (vals[0] == 0 && vals[1] == 0) ? 0 : 1);
			break;
		case "&&":
			state.store(args[2], (vals[0] != 0 && vals[1] != 0) ? 1 : 0);
			break;
		case "!":
			state.store(args[1], vals[0] == 0 ? 1 : 0);
			break;

		case "[]":
			// Only negative addresses are rejected here; the long is then narrowed to int.
			if (vals[0] < 0)
				throw new ViolationException("bad memory address");

			state.store(args[1], state.mem.get((int) vals[0]));
			break;
		case "[]=":
			if (vals[0] < 0)
				throw new ViolationException("bad memory address");

			state.mem.set((int) vals[0], vals[1]);
			break;
		case "=":
			state.store(args[1], vals[0]);
			break;
		case "if":
			if (vals[0] != 0) {
				state.pc = (int) vals[1];
				jumped = true;
			}
			break;
		case "if!":
			if (vals[0] == 0) {
				state.pc = (int) vals[1];
				jumped = true;
			}
			break;
		case "if=":
			if (vals[0] == vals[1]) {
				state.pc = (int) vals[2];
				jumped = true;
			}
			break;
		case "if!=":
			if (vals[0] != vals[1]) {
				state.pc = (int) vals[2];
				jumped = true;
			}
			break;
		case "==":
			state.store(args[2], (vals[0] == vals[1]) ? 1 : 0);
			break;
		case "!=":
			state.store(args[2], (vals[0] != vals[1]) ? 1 : 0);
			break;
		case "<":
			state.store(args[2], (vals[0] < vals[1]) ? 1 : 0);
			break;
		case ">":
			state.store(args[2], (vals[0] > vals[1]) ? 1 : 0);
			break;
		case "<=":
			state.store(args[2], (vals[0] <= vals[1]) ? 1 : 0);
			break;
		case ">=":
			state.store(args[2], (vals[0] >= vals[1]) ? 1 : 0);
			break;
		case "param":
			state.storeParam(vals[0]);
			break;
		case "call":
			// Library routines use negative codes from LIBCALLS, so a negative target is a library
			// call. jumped stays false, so pc moves past the call.
			if (vals[0] < 0)
				libraryCall(vals, args);
			else {
				if (args.length > 1)
					state.call((int) vals[0], args[1].val);
				else
					state.call((int) vals[0]);
				jumped = true;
			}
			break;
		case "ret":
			// A ret with no operand returns no value.
			if (vals.length == 0)
				state.ret(false, 0);
			else
				state.ret(true, vals[0]);
			jumped = true;
			break;
		case "goto":
			state.pc = (int) vals[0];
			jumped = true;
			break;
		default:
			throw new ViolationException("invalid instruction " + ti);
		}

		if (trace == Trace.FULL)
			state.dumpLocals();

		// True tells step not to advance pc, because pc already holds the jump target.
		return jumped;
	}

	/**
	 * Hook for values that might overflow; currently the word is returned
	 * unchanged.
	 * 
	 * @param word
	 *            the full word returned by normal operations.
	 * @return the word stored by this instruction.
	 */
	long truncate(long word) {
		return word;
	}

	/**
	 * Library routines have no frame of their own, so the record from nextAR is popped once the
	 * result is known. A destination operand, if present, receives the result.
	 */
	void libraryCall(long[] vals, TacValueRef[] args) {
		long ret = libraryCall((int) vals[0], state.nextAR());
		state.activationStack.pop();
		if (args.length > 1)
			state.store(args[1], ret);
	}

	long libraryCall(int code, State.ActivationRecord ar) {
		final Buffer args = ar.locals;
		long ret = 0;

		switch (code) {
		case -16385:
			ret = lib.alloc((int) args.get(0));
			break;
		case -16386:
			ret = lib.stringCat((int) args.get(0), (int) args.get(1));
			break;
		case -16387:
			lib.print((int) args.get(0));
			break;
		case -16388:
			lib.println((int) args.get(0));
			break;
		case -16389:
			lib.printi(args.get(0));
			break;
		case -16390:
			lib.printb(args.get(0));
			break;
		case -16391:
			ret = lib.readi();
			break;
		case -16392:
			ret = lib.readln();
			break;
		case -16393:
			ret = lib.eof();
			break;
		case -16394:
			ret = lib.stoi((int) args.get(0), args.get(1));
			break;
		case -16395:
			ret = lib.itos(args.get(0));
			break;
		case -16396:
			ret = lib.stoa((int) args.get(0));
			break;
		case -16397:
			ret = lib.random(args.get(0));
			break;
		case -16398:
			ret = lib.time();
			break;
		case -16399:
			exitCode = (int) args.get(0);
			// step adds 1 because a library call does not count as a jump, so pc becomes -1 and go
			// stops.
			state.pc = -2;
			break;
		default:
			// %x prints the two's-complement form, so -16385 shows as ffffbfff.
			throw new ViolationException(String.format("invalid library call code=%x", code));
		}
		return ret;
	}

	/**
	 * Implements the runtime library for emulated programs.
	 */
	class Library {
		Scanner in = new Scanner(System.in);
		Random rand = new Random();

		long startTime = System.currentTimeMillis();

		/**
		 * Allocates {@code size} words of memory and returns the address of the
		 * new block of memory. The current implementation is simple: just grow
		 * the memory block. This emulator does not have separate stack/heap
		 * regions, or manage memory reclamation.
		 * 
		 * @param size
		 *            the size of memory to be allocated, in words.
		 * @return the address of the new memory block.
		 */
		int alloc(int size) {
			// The new block starts at the current end of memory. Writing its last word grows
			// memory to cover it. For example, with size 10, alloc(4) returns 10 and writes
			// address 13.
			int ptr = state.mem.size();

			// A size of zero or less does not grow memory, so the next alloc returns the same
			// address.
			if (size > 0) {
				state.mem.set(ptr + size - 1, 0L);
			}

			return ptr;
		}

		int stringCat(int s1, int s2) {
			return state.string(state.stringAt(s1) + state.stringAt(s2));
		}

		void print(int s) {
			System.out.print(state.stringAt(s));
		}

		void println(int s) {
			System.out.println(state.stringAt(s));
		}

		void printi(long v) {
			System.out.print(v);
		}

		void printb(long v) {
			System.out.print(v != 0);
		}

		long readi() {
			try {
				// On a mismatch, Scanner does not consume the token, so later readi calls keep
				// returning 0 until readln consumes it.
				return in.nextInt();
			} catch (InputMismatchException e) {
				return 0;
			}
		}

		int readln() {
			return state.string(in.nextLine());
		}

		long eof() {
			// hasNext skips whitespace, so trailing blank lines still count as end of input.
			return in.hasNext() ? 0 : 1;
		}

		long stoi(int s, long n) {
			try {
				// n is the fallback for text that is not a valid int, including values outside the
				// int range.
				return Integer.parseInt(state.stringAt(s));
			} catch (NumberFormatException e) {
				return n;
			}
		}

		int itos(long v) {
			return state.string(String.valueOf(v));
		}

		int stoa(int s) {
			return state.string(state.stringAt(s));
		}

		long random(long n) {
			// Random.nextInt throws IllegalArgumentException unless n, after narrowing to int, is
			// positive.
			return rand.nextInt((int) n);
		}

		long time() {
			// Milliseconds since this Library was created, which is when the emulator was
			// constructed.
			return System.currentTimeMillis() - startTime;
		}
	}

	static final Map<String, Integer> LIBCALLS = new HashMap<String, Integer>() {
		{
			put("alloc", -16385);
			put("stringCat", -16386);
			put("print", -16387);
			put("println", -16388);
			put("printi", -16389);
			put("printb", -16390);
			put("readi", -16391);
			put("readln", -16392);
			put("eof", -16393);
			put("stoi", -16394);
			put("itos", -16395);
			put("stoa", -16396);
			put("random", -16397);
			put("time", -16398);
			put("exit", -16399);
		}
	};

	/**
	 * Executes a single instruction, incrementing {@code pc} by 1 unless the
	 * instruction jumped.
	 * 
	 * This method does not catch exceptions: should run without error during
	 * normal use.
	 * 
	 * This method does not update the {@code state} to indicate completion of
	 * the program; this is accomplished by {@link #go()}.
	 */
	public void step() {
		// Jumping instructions have already set pc, so it is only advanced when execute returns
		// false.
		if (!execute(state.currentInstruction()))
			state.pc++;
	}

	/**
	 * Runs the program loaded into this emulator until the program indicates
	 * that it has completed.
	 * 
	 * @return the state at the termination of this program.
	 */
	public State go() {
		// -1 is the only stop condition. The exit call reaches it through pc -2 plus the increment
		// in step.
		while (state.pc != -1) {
			step();
		}
		return state;
	}

	public void traceOn() {
		traceOn(Trace.INSTRUCTIONS);
	}

	public void traceOn(Trace t) {
		trace = t;
	}

	private static String join(String sep, String[] parts) {
		StringBuilder joined = new StringBuilder();
		for (String part : parts) {
			if (joined.length() > 0)
				joined.append(sep);
			joined.append(part);
		}
		return joined.toString();
	}

	/**
	 * Runs the interpreter from a command-line.
	 * 
	 * @param args
	 *            command-line arguments.
	 * @throws FileNotFoundException
	 */
	public static void main(String[] args) throws FileNotFoundException {
		String USAGE = "TacEmulator [flags] filename $0 $1 $2 ...";

		Options o = new Options();

		o.addOption("h", "help", false, "Print usage and help information");
		o.addOption("c", false, "Print the command-line arguments as part of the output");
		o.addOption("q", false, "Quiet; do not print the state of the registers when the program terminates normally");
		o.addOption("v", false, "Verbose trace; print every instruction before it is executed");
		o.addOption("vv", false, "Extra verbose trace; print every instruction and the resulting state of the registers");
		o.addOption("a", false, "Store arguments as an array of strings with its address in $0 (instead of the default behavior); "
				+ "this is useful for running 'main'.");

		CommandLine cmd = null;
		try {
			cmd = new GnuParser().parse(o, args);

			if (cmd.hasOption("h")) {
				System.err.println();
				new HelpFormatter().printHelp(USAGE + "\n", o);
				System.err.println("\nUse '--' to force treating the rest of the command line as arguments.");
				System.err.println();
				System.exit(0);
			}

			args = cmd.getArgs();

			if (args.length == 0) {
				throw new ParseException("not enough arguments.");
			}
		} catch (ParseException e1) {
			System.err.println(e1.getMessage());
			System.err.println("usage: " + USAGE);
			System.exit(1);
		}

		if (cmd.hasOption('c'))
			System.out.println("# 3ac-emu " + join(" ", args));

		String tacFn = args[0];
		InputStream tacIs = tacFn.equals("-") ? System.in : new FileInputStream(new File(tacFn));
		// The \A delimiter makes next() return the whole input as one token.
		String progText = new Scanner(tacIs).useDelimiter("\\A").next();

		TacAssembly.AssembledProgram prog = null;
		try {
			prog = new TacAssembly().assemble(progText);
		} catch (RuntimeException err) {
			System.err.println("3AC assembler error; " + err.getMessage());
			System.exit(1);
		}

		TacEmulator em = new TacEmulator();
		if (cmd.hasOption("v"))
			em.traceOn(Trace.INSTRUCTIONS);
		// Checked after -v, so FULL wins when both flags are given.
		if (cmd.hasOption("vv"))
			em.traceOn(Trace.FULL);
		em.load(prog.code, prog.labels);
		// Data is loaded starting at address 1, not 0.
		em.loadMem(prog.data, 1);

		// This drops the program file name, so $0 is the first program argument.
		args = Arrays.copyOfRange(args, 1, args.length);

		if (cmd.hasOption('a'))
			em.state.locals.set(0, em.state.strings(args));
		else
			em.loadArguments(args);

		try {
			em.go();
			if (!cmd.hasOption("q"))
				em.state.dump();
			System.exit(em.exitCode);
		} catch (Exception e) {
			System.err.println("Exception caught during execution; current state:");
			em.state.dump(System.err);
			System.err.println("Error trace:");
			e.printStackTrace();
			System.exit(1);
		}
	}

}
