package ir;

/**
 * One operand of a {@link TacInstruction}: a register, an integer constant or a name.
 */
public class TacValueRef {
	/**
	 * The kinds of operand.
	 */
	public enum Kind {
		REGISTER, CONSTANT, NAME
	}

	/**
	 * The kind of this operand.
	 */
	public final Kind kind;
	/**
	 * The register number of a register, or the value of a constant.
	 */
	public final long val;
	/**
	 * The label or library routine named; null for the other kinds.
	 */
	public final String name;

	/**
	 * Constructs an operand.
	 * 
	 * @param kind
	 *            the kind of operand.
	 * @param val
	 *            the register number or constant value.
	 * @param name
	 *            the name, for a {@code NAME} operand.
	 */
	public TacValueRef(Kind kind, long val, String name) {
		this.kind = kind;
		this.val = val;
		this.name = name;
	}

	/**
	 * @return the operand in source syntax.
	 */
	@Override
	public String toString() {
		switch (kind) {
		case REGISTER:
			return "$" + val;
		case CONSTANT:
			return String.valueOf(val);
		default:
			return name;
		}
	}
}
