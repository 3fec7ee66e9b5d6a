package vm;

/**
 * One call stack entry: what call saves and ret restores.
 */
public class CallStack {

	/**
	 * The index of the call instruction
	 */
	private int pc;
	/**
	 * The caller's frame pointer
	 */
	private int fp;

	/**
	 * Both values are fixed once the entry is made; only the getters read them.
	 */
	public CallStack(int pc, int fp){
		this.pc = pc;
		this.fp = fp;
	}

	public int getPc(){
		return pc;
	}

	public int getFp(){
		return fp;
	}

	/**
	 * The saved registers, as the IPC shows them
	 */
	public String toString(){
		// A call at index 2 from the outermost frame shows as "pc 2 fp 0".
		return "pc " + pc + " fp " + fp;
	}
}
