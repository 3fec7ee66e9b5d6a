package vm;

/**
 * One operand stack cell: a number and its label.
 */
public class OPStack {

	/**
	 * The cell's number: a double holds every int and every float exactly, so an integer and a
	 * real read the same number
	 */
	private double value;
	/**
	 * What the number stands for
	 */
	protected TYPE label;

	/**
	 * An integer cell
	 * @param i the integer
	 */
	public OPStack(int i){
		this(i, TYPE.integer);
	}

	/**
	 * A real cell
	 * @param f the real
	 */
	public OPStack(float f){
		// A float widened to double keeps its exact value, so getReal returns it unchanged.
		value = f;
		label = TYPE.real;
	}

	/**
	 * A cell with any label
	 * @param i the number, an integer or an address
	 * @param l its label
	 */
	public OPStack(int i, TYPE l){
		value = i;
		label = l;
	}

	public TYPE getLabel(){
		return label;
	}

	public int getInteger(){
		// The cast truncates toward zero: a stored 2.75 reads as integer 2.
		return (int) value;
	}

	public float getReal(){
		return (float) value;
	}

	public void setInteger(int i){
		setValueLabel(i, TYPE.integer);
	}

	public void setReal(float f){
		value = f;
		label = TYPE.real;
	}

	public void setAString(int i){
		setValueLabel(i, TYPE.astring);
	}

	public void setValueLabel(int i, TYPE l){
		value = i;
		label = l;
	}

	/**
	 * The label and the value, as the IPC shows them
	 */
	public String toString(){
		// Only reals print as a float, as in "real 2.5"; every other label, addresses included,
		// prints the integer.
		return label + " " + (label == TYPE.real ? Float.toString(getReal()) : Integer.toString(getInteger()));
	}
}
