/*
 * Tests the emulator end to end by writing each program to a temporary file, starting
 * vm.TacEmulator's main in a child JVM, feeding it standard input and collecting its output, error
 * text and exit status into a Run. Many tests compare the final dump, pc = -1 followed by the
 * outermost frame's registers, which -q suppresses. FACT is shared by a process test and an
 * in-process test that calls load, loadMem at address 1, loadArguments and then go, in that order.
 */
package vm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ir.TacAssembly;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * One test a job of the emulator, run as a user runs it: main in a separate JVM.
 */
public class TacEmulatorTest {
	/**
	 * status is the child process's exit code.
	 */
	record Run(String out, String err, int status) {
	}

	/** Writes a program to a temporary file and returns its path. */
	static String file(String prog) throws Exception {
		File f = File.createTempFile("prog", ".tac");
		// The file is removed only when the test JVM exits.
		f.deleteOnExit();
		Files.writeString(f.toPath(), prog);
		return f.getPath();
	}

	/** Runs main with the given arguments and standard input. */
	static Run run(String input, String... args) throws Exception {
		// The child uses this JVM's java binary and class path, so it runs the same compiled
		// classes.
		List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "vm.TacEmulator"));
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).start();
		p.getOutputStream().write(input.getBytes());
		// Closing stdin gives the child end of input, which the eof check in libraryInput relies
		// on.
		p.getOutputStream().close();
		String out = new String(p.getInputStream().readAllBytes());
		String err = new String(p.getErrorStream().readAllBytes());
		return new Run(out, err, p.waitFor());
	}

	/**
	 * Main passes its first argument $0 to fact and keeps the result in $1; fact returns 1 when $0
	 * is 0, else $0 times fact($0 - 1), so an argument of 5 gives 120.
	 */
	static final String FACT = "param $0\ncall fact, $1\nret\n"
			+ "fact: if $0, rec\n ret 1\n"
			+ "rec:\n - $0, 1, $1\n param $1\n call fact, $2\n * $0, $2, $3\n ret $3\n";

	@Test
	public void runsFileWithArguments() throws Exception {
		// The argument 3 becomes the number in $0, and hi becomes a string address in $1; with no
		// data loaded it lands at address 1, since address 0 is reserved; $2 = 3 + 1 = 4.
		Run r = run("", file("param $1\ncall println\n+ $0, 1, $2\nret\n"), "3", "hi");
		assertEquals("hi\npc = -1\n$0 = 3\n$1 = 1\n$2 = 4\n", r.out);
		assertEquals(0, r.status);
	}

	@Test
	public void readsProgramFromStdin() throws Exception {
		// A file name of - reads the program from standard input.
		assertEquals("pc = -1\n$0 = 5\n", run("+ 2, 3, $0\nret\n", "-").out);
	}

	@Test
	public void usageAndOptions() throws Exception {
		Run help = run("", "-h");
		assertTrue(help.out.contains("TacEmulator [flags] filename"));
		assertEquals(0, help.status);
		Run none = run("");
		assertTrue(none.err.startsWith("not enough arguments.\nusage: "));
		assertEquals(1, none.status);
		Run bad = run("", "-x", "f");
		assertTrue(bad.err.startsWith("Unrecognized option: -x\nusage: "));
		assertEquals(1, bad.status);
		// -- ends the options, so -5 is taken as the argument in $0.
		assertEquals("pc = -1\n$0 = -5\n", run("", "--", file("ret\n"), "-5").out);
	}

	@Test
	public void quietAndCommandLine() throws Exception {
		String f = file("param 7\ncall printi\nret\n");
		assertEquals("7", run("", "-q", f).out);
		// -c first prints the command line as a # comment line.
		assertEquals("# 3ac-emu " + f + " 1\n7", run("", "-c", "-q", f, "1").out);
	}

	@Test
	public void traces() throws Exception {
		String f = file("+ 1, 2, $0\nret\n");
		assertEquals("0: + 1, 2, $0\n1: ret\n", run("", "-v", "-q", f).out);
		// -vv also prints the registers after each instruction, including after the final ret.
		assertEquals("0: + 1, 2, $0\n$0 = 3\n1: ret\n$0 = 3\n", run("", "-vv", "-q", f).out);
	}

	@Test
	public void argumentsAsArray() throws Exception {
		// With -a, $0 is the address of an array of argument strings stored with its length first:
		// $1 reads length 2, and $0 + 2 is the slot holding the address of bar.
		String prog = "[] $0, $1\n+ $0, $1, $2\n[] $2, $3\nparam $3\ncall println\nret\n";
		Run r = run("", "-a", "-q", file(prog), "foo", "bar");
		assertEquals("bar\n", r.out);
	}

	@Test
	public void arithmeticLogicComparisonCopy() throws Exception {
		String prog = "+ 7, 3, $0\n- 7, 3, $1\n* 7, 3, $2\n/ 7, 3, $3\n% 7, 3, $4\n- 7, $5\n"
				+ "|| 0, 2, $6\n&& 1, 0, $7\n! 0, $8\n== 2, 2, $9\n!= 2, 2, $10\n< 1, 2, $11\n"
				+ "> 1, 2, $12\n<= 2, 2, $13\n>= 1, 2, $14\n= 9, $15\nret\n";
		// / and % truncate (7 / 3 = 2, 7 % 3 = 1), two-operand - negates, and logic and comparison
		// results are 0 or 1.
		long[] expected = { 10, 4, 21, 2, 1, -7, 1, 0, 1, 1, 0, 1, 0, 1, 0, 9 };
		StringBuilder dump = new StringBuilder("pc = -1\n");
		for (int i = 0; i < expected.length; i++)
			dump.append("$" + i + " = " + expected[i] + "\n");
		assertEquals(dump.toString(), run("", file(prog)).out);
	}

	@Test
	public void memory() throws Exception {
		// 42 is written to address 5 and read back; reading address -1 stops the run with exit
		// status 1.
		Run r = run("", "-q", file("[]= 5, 42\n[] 5, $0\nparam $0\ncall printi\n[] -1, $1\nret\n"));
		assertEquals("42", r.out);
		assertTrue(r.err.contains("bad memory address"));
		assertEquals(1, r.status);
	}

	@Test
	public void controlFlow() throws Exception {
		// The loop adds 5 + 4 + 3 + 2 + 1 = 15, and the if= and if!= checks jump past the writes
		// of 99 and -1 only when $0 is 15.
		String prog = "= 0, $0\n= 5, $1\nloop: if! $1, done\n+ $0, $1, $0\n- $1, 1, $1\ngoto loop\n"
				+ "done: if= $0, 15, ok\n= 99, $0\nok: if!= $0, 15, bad\nif 1, end\nbad: = -1, $0\nend: ret\n";
		assertTrue(run("", file(prog)).out.contains("$0 = 15\n"));
	}

	@Test
	public void recursiveFunction() throws Exception {
		Run r = run("", file(FACT), "5");
		assertEquals("pc = -1\n$0 = 5\n$1 = 120\n", r.out);
	}

	@Test
	public void libraryOutput() throws Exception {
		String prog = "param \"a\\t\\\"\" # a comment\ncall print\nparam \"b\"\ncall println\nparam -5\ncall printi\n"
				+ "param 0\ncall printb\nret\n";
		// \t and \" are unescaped, the # comment is dropped, print adds no newline, and printb of
		// 0 prints false.
		assertEquals("a\t\"b\n-5false", run("", "-q", file(prog)).out);
	}

	@Test
	public void libraryInput() throws Exception {
		String prog = "call readi, $0\ncall readln, $1\ncall readln, $1\nparam $1\ncall println\n"
				+ "call readi, $2\ncall readln, $3\ncall eof, $3\nret\n";
		String out = run("12\nline two\nx\n", file(prog)).out;
		// readi takes 12, the first readln uses up the rest of that line, the second returns line
		// two; readi on x gives 0 and eof then reports 1.
		assertTrue(out, out.startsWith("line two\npc = -1\n$0 = 12\n") && out.endsWith("$2 = 0\n$3 = 1\n"));
	}

	@Test
	public void libraryStrings() throws Exception {
		String prog = "param \"4\"\nparam 0\ncall stoi, $0\nparam \"x\"\nparam 9\ncall stoi, $1\n"
				+ "+ $0, $1, $2\nparam $2\ncall itos, $3\nparam $3\ncall stoa, $4\n"
				+ "param \"n=\"\nparam $4\ncall stringCat, $5\nparam $5\ncall println\nret\n";
		// stoi falls back to its second argument when the text is not a number: 4 + 9 = 13.
		assertEquals("n=13\n", run("", "-q", file(prog)).out);
	}

	@Test
	public void libraryAlloc() throws Exception {
		String prog = "param 3\ncall alloc, $0\nparam 1\ncall alloc, $1\n- $1, $0, $2\nret\n";
		assertTrue(run("", file(prog)).out.contains("$2 = 3\n"));
	}

	@Test
	public void libraryRandomAndTime() throws Exception {
		// random with bound 1 can only yield 0.
		String prog = "param 1\ncall random, $0\ncall time, $1\n< $1, 10000, $2\n>= $1, 0, $3\nret\n";
		String out = run("", file(prog)).out;
		assertTrue(out, out.contains("$0 = 0\n") && out.contains("$2 = 1\n$3 = 1\n"));
	}

	@Test
	public void exitStopsWithCode() throws Exception {
		Run r = run("", file("param 3\ncall exit\nparam 1\ncall printi\nret\n"));
		assertEquals("pc = -1\n", r.out);
		// exit stops before printi, still prints the final dump, and becomes the exit status.
		assertEquals(3, r.status);
	}

	@Test
	public void assemblerErrors() throws Exception {
		String[][] cases = { { "ret\n+ 1, @, $0\n", "line 2: bad operand @" },
				{ "a:\na: ret\n", "line 2: label a defined twice" },
				{ "param \"abc\nret\n", "line 1: unterminated string" } };
		for (String[] c : cases) {
			Run r = run("", file(c[0]));
			// Each message carries the line number that assemble adds when it catches an error.
			assertEquals("3AC assembler error; " + c[1] + "\n", r.err);
			assertEquals(1, r.status);
		}
	}

	@Test
	public void exceptionDumpsState() throws Exception {
		Run r = run("", file("= 4, $0\n/ $0, 0, $1\nret\n"));
		assertTrue(r.err.startsWith("Exception caught during execution; current state:\npc = 1\n$0 = 4\n"));
		assertTrue(r.err.contains("ArithmeticException"));
		assertEquals(1, r.status);
	}

	@Test
	public void violationsStopTheRun() throws Exception {
		String[][] cases = { { "foo 1\n", "invalid instruction foo 1" },
				{ "call -5\n", "invalid library call code=fffffffb" }, { "goto nowhere\n", "unknown label nowhere" },
				{ "= 1, 2\n", "invalid destination 2" } };
		for (String[] c : cases) {
			Run r = run("", file(c[0]));
			assertTrue(r.err, r.err.contains(c[1]));
			assertTrue(r.err, r.err.contains("Exception caught during execution; current state:\npc = "));
			// A violation dumps the state to standard error, so no dump reaches standard output.
			assertFalse(r.out.contains("pc ="));
			assertEquals(1, r.status);
		}
	}

	@Test
	public void embeddingApi() {
		TacAssembly.AssembledProgram prog = new TacAssembly().assemble(FACT);
		TacEmulator em = new TacEmulator();
		em.load(prog.code, prog.labels);
		// Loading data at address 1 matches the addresses the assembler gives string operands; 6!
		// = 720.
		em.loadMem(prog.data, 1);
		em.loadArguments(new String[] { "6" });
		State s = em.go();
		assertEquals(720, s.locals.get(1));
		assertEquals(-1, s.pc);
	}
}
