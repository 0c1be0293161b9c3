package ir;

/**
 * One assembled instruction: an operation and its operands.
 */
public class TacInstruction {
	private final String op;
	private final TacValueRef[] args;

	/**
	 * Constructs an instruction.
	 * 
	 * @param op
	 *            the operation text, such as {@code +} or {@code call}.
	 * @param args
	 *            its operands, in source order.
	 */
	public TacInstruction(String op, TacValueRef[] args) {
		this.op = op;
		this.args = args;
	}

	/**
	 * @return the operation text.
	 */
	public String getOp() {
		return op;
	}

	/**
	 * @return the operands, in source order.
	 */
	public TacValueRef[] getArguments() {
		return args;
	}

	/**
	 * @return the instruction in source syntax.
	 */
	@Override
	public String toString() {
		StringBuilder s = new StringBuilder(op);
		for (int i = 0; i < args.length; i++)
			s.append(i == 0 ? " " : ", ").append(args[i]);
		return s.toString();
	}
}
