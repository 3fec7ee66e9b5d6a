package vm;

/**
 * One heap cell: a number and its label, as an operand stack cell holds them; hallocked and hfree
 * label the cells that alloc reserves and those that are free.
 */
public class Heap extends OPStack {

	/**
	 * A cell with only a label
	 * @param l the label
	 */
	public Heap(TYPE l){
		// The number is 0; only the label tells a hallocked cell from an hfree one.
		super(0, l);
	}

	/**
	 * An integer cell
	 * @param i the integer
	 */
	public Heap(int i){
		super(i);
	}

	/**
	 * A real cell
	 * @param f the real
	 */
	public Heap(float f){
		super(f);
	}

	/**
	 * Relabelling keeps the number, as the heap view's "hallocked 0" and "hfree 0" show.
	 */
	public void setLabel(TYPE l){
		label = l;
	}
}
