package ir;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Assembles 3AC program text: one instruction a line, its operands separated by whitespace or
 * commas, {@code #} comments and {@code name:} labels.
 */
public class TacAssembly {
	/**
	 * The result of {@link TacAssembly#assemble(String)}.
	 */
	public static class AssembledProgram {
		/**
		 * The instructions, in order.
		 */
		public final Collection<TacInstruction> code = new ArrayList<>();
		/**
		 * Label names mapped to the index of their instruction in {@code code}.
		 */
		public final Map<Object, Integer> labels = new HashMap<>();
		/**
		 * The string literals, to be loaded at address 1.
		 */
		public final List<Integer> data = new ArrayList<>();
	}

	// A closed string literal, a comment, a lone quote or a plain word; other text separates them.
	private static final Pattern TOKEN = Pattern.compile("\"(?:[^\"\\\\]|\\\\.)*\"|#.*|\"|[^\\s,\"#]+");
	// An escape in a string literal: \n and \t, or a character taken as it is, such as \" or \\.
	private static final Pattern ESCAPE = Pattern.compile("\\\\(.)");

	/**
	 * Assembles a program.
	 * 
	 * @param text
	 *            the program text.
	 * @return the assembled program.
	 * @throws RuntimeException
	 *             on any error, with a message naming the line.
	 */
	public AssembledProgram assemble(String text) {
		AssembledProgram prog = new AssembledProgram();
		String[] lines = text.split("\n");
		for (int n = 0; n < lines.length; n++) {
			try {
				assembleLine(prog, lines[n]);
			} catch (RuntimeException e) {
				throw new RuntimeException("line " + (n + 1) + ": " + e.getMessage(), e);
			}
		}
		return prog;
	}

	private void assembleLine(AssembledProgram prog, String line) {
		String op = null;
		List<TacValueRef> args = new ArrayList<>();
		Matcher m = TOKEN.matcher(line);
		while (m.find()) {
			String t = m.group();
			if (t.startsWith("#"))
				break;
			if (t.equals("\""))
				throw new RuntimeException("unterminated string");
			if (op == null && t.matches("\\w+:")) {
				// A label names the instruction that comes next.
				String label = t.substring(0, t.length() - 1);
				if (prog.labels.put(label, prog.code.size()) != null)
					throw new RuntimeException("label " + label + " defined twice");
			} else if (op == null)
				op = t;
			else
				args.add(operand(prog, t));
		}
		if (op != null)
			prog.code.add(new TacInstruction(op, args.toArray(new TacValueRef[0])));
	}

	private TacValueRef operand(AssembledProgram prog, String t) {
		if (t.matches("\\$\\d+"))
			return new TacValueRef(TacValueRef.Kind.REGISTER, Long.parseLong(t.substring(1)), null);
		if (t.matches("[+-]?\\d+"))
			return new TacValueRef(TacValueRef.Kind.CONSTANT, Long.parseLong(t), null);
		if (t.matches("\\w+"))
			return new TacValueRef(TacValueRef.Kind.NAME, 0, t);
		if (!t.startsWith("\""))
			throw new RuntimeException("bad operand " + t);
		// A string becomes its length and one word per character; the operand is its address.
		String s = ESCAPE.matcher(t.substring(1, t.length() - 1)).replaceAll(e -> Matcher.quoteReplacement(
				e.group(1).equals("n") ? "\n" : e.group(1).equals("t") ? "\t" : e.group(1)));
		int addr = 1 + prog.data.size();
		prog.data.add(s.length());
		s.chars().forEach(prog.data::add);
		return new TacValueRef(TacValueRef.Kind.CONSTANT, addr, null);
	}
}
