package vm;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * The IPC (Interactive Program Control): the window that lists the loaded program, shows the
 * machine's registers, operand stack, call stack, heap, strings and output, and runs the program.
 */
public class Interface extends JFrame {

	/**
	 * Names of the modes, by their number
	 */
	private final static String MODES[] = {"continue", "step by step", "run to a breakpoint"};

	/**
	 * Set to 1 by the machine when a run ends at stop or on an error
	 */
	int finish = 0;
	/**
	 * The machine that Run and Reset drive
	 */
	private Machine machine;
	/**
	 * The mode chosen at the start, kept across Reset
	 */
	private int mode;
	/**
	 * The loaded instructions, each with its index
	 */
	DefaultListModel<String> listing = new DefaultListModel<String>();
	/**
	 * The listing's view; the selected instruction is the next to run
	 */
	JList<String> codeView = new JList<String>(listing);
	/**
	 * The mode and whether the program finished; the registers
	 */
	JLabel status = new JLabel(), registers = new JLabel(" ");
	/**
	 * The views of the operand stack, call stack, heap, strings and the program's output
	 */
	JTextArea stack = area(), callStack = area(), heap = area(), strings = area(), output = area();
	/**
	 * The controls
	 */
	JButton run = new JButton("Run"), reset = new JButton("Reset");

	/**
	 * Builds the window, shown by the machine's init
	 * @param m the machine to drive
	 */
	public Interface(Machine m){
		super("cvm - Interactive Program Control");
		machine = m;
		// Closing the window ends the whole JVM, not only the IPC.
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		JPanel controls = new JPanel(new FlowLayout(FlowLayout.LEFT));
		controls.add(run);
		controls.add(reset);
		controls.add(status);
		// Four equal columns, one per view, in the order added.
		JPanel views = new JPanel(new GridLayout(1, 4));
		views.add(titled(stack, "Operand stack"));
		views.add(titled(callStack, "Call stack"));
		views.add(titled(heap, "Heap"));
		views.add(titled(strings, "Strings"));
		JPanel state = new JPanel(new BorderLayout());
		state.add(registers, BorderLayout.NORTH);
		state.add(views, BorderLayout.CENTER);
		JComponent out = titled(output, "Output");
		// In BorderLayout's south slot only the 180 px height counts; width 0 is ignored.
		out.setPreferredSize(new Dimension(0, 180));
		state.add(out, BorderLayout.SOUTH);
		JComponent code = titled(codeView, "Code");
		// In the west slot only the 260 px width counts.
		code.setPreferredSize(new Dimension(260, 0));
		add(controls, BorderLayout.NORTH);
		add(code, BorderLayout.WEST);
		add(state, BorderLayout.CENTER);
		// Listeners run on the event thread, so a whole run happens inside one press.
		run.addActionListener(e -> run());
		reset.addActionListener(e -> reset());
		setSize(1000, 650);
	}

	/**
	 * A read-only text view
	 */
	private static JTextArea area(){
		JTextArea a = new JTextArea();
		a.setEditable(false);
		a.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		return a;
	}

	/**
	 * A view in a scroll pane with a title
	 */
	private static JComponent titled(JComponent view, String title){
		JScrollPane pane = new JScrollPane(view);
		pane.setBorder(BorderFactory.createTitledBorder(title));
		return pane;
	}

	/**
	 * Lists cells 0..n-1 of an array, each with its index
	 */
	private static void list(JTextArea view, Object cells[], int n){
		StringBuilder sb = new StringBuilder();
		// n must not exceed cells.length; cells from n upward are never read.
		for (int i = 0; i < n; ++i)
			sb.append(i).append(": ").append(cells[i]).append('\n');
		view.setText(sb.toString());
	}

	/**
	 * The mode, and the breakpoint in mode 2
	 */
	private String modeText(){
		// mode must be 0, 1 or 2, an index into MODES; any other value throws.
		return "Mode: " + MODES[mode] + (mode == 2 ? " at " + machine.bpoint : "");
	}

	/**
	 * Run: executes the program as its mode says, unless it has finished
	 */
	void run(){
		// Once finished, Run does nothing until Reset sets finish back to 0.
		if (finish == 1)
			return;
		machine.exec();
		// The machine sets finish during exec, so this check sees whether this run ended.
		if (finish == 1)
			status.setText(modeText() + " - program finished");
	}

	/**
	 * Reset: the program runs again from its first instruction, in the mode chosen at the start
	 */
	void reset(){
		// Pointers and mode are restored before the views clear, so the next Run starts at
		// instruction 0 in the starting mode.
		machine.resetPointers();
		machine.setMode(mode);
		finish = 0;
		for (JTextArea view : new JTextArea[]{stack, callStack, heap, strings, output})
			view.setText("");
		registers.setText(" ");
		status.setText(modeText());
		// Marks instruction 0, the first to run after a reset.
		setState(0);
	}

	/**
	 * Lists the loaded instructions and shows the mode
	 * @param code the instructions, up to the first empty place
	 * @param mode the mode chosen at the start
	 */
	public void setCode(Code code[], int mode){
		this.mode = mode;
		listing.clear();
		// The array must hold a null after the last instruction, or the loop reads past its end.
		for (int i = 0; code[i] != null; ++i)
			listing.addElement(i + "  " + code[i]);
		status.setText(modeText());
	}

	/**
	 * Marks the instruction at pc, the next to run
	 */
	public void setState(int pc){
		codeView.setSelectedIndex(pc);
		codeView.ensureIndexIsVisible(pc);
	}

	/**
	 * Unmarks the instruction at pc
	 */
	public void setUnState(int pc){
		codeView.removeSelectionInterval(pc, pc);
	}

	/**
	 * Appends the program's output or an error message
	 */
	public void setStrMsg(String s){
		output.append(s);
	}

	/**
	 * Shows the registers, whether the last instruction jumped, and the operand stack
	 */
	public void setElements(int pc, int sp, int fp, OPStack opstack[], int jumps){
		registers.setText("pc: " + pc + "    sp: " + sp + "    fp: " + fp + "    jumped: " + (jumps == 1 ? "yes" : "no"));
		// Only cells below sp are listed; cells at sp and above are not shown.
		list(stack, opstack, sp);
	}

	/**
	 * Brings the operand stack view to its sp cells
	 */
	public void resetOPStack(int sp){
		list(stack, machine.opstack, sp);
	}

	public void resetHeap(int hp){
		heap.setText("");
	}

	/**
	 * Lists the heap cells 0..hp-1
	 */
	public void setHeap(int hp, Heap heap[]){
		list(this.heap, heap, hp);
	}

	public void resetCallStack(int csp){
		callStack.setText("");
	}

	/**
	 * Lists the call stack entries 0..csp-1
	 */
	public void setCallStack(int csp, CallStack cs[]){
		list(callStack, cs, csp);
	}

	/**
	 * Shows the strings area, each string on a line of its own
	 * @param s the strings, each ended by '\0'
	 */
	public void setStrings(String s){
		// '\0' ends each string, so "ab\0cd\0" shows as two lines; stripTrailing drops the blank
		// line after the last one.
		strings.setText(s.replace('\0', '\n').stripTrailing());
	}
}
