/*
 * Tests drive cvm end to end: each writes a program to a temporary file, starts a Machine on it
 * with a Scanner holding the mode answer, then presses the window's Run and Reset buttons on the
 * Swing event thread. They check the window's listing, registers, text views and status, along
 * with fields of the machine. Every started machine is recorded so that its window is disposed
 * after the test. Read instructions are answered by a background thread that finds the showing
 * dialog and confirms it. The class-wide timeout runs each test on a separate thread, so a dialog
 * left unanswered fails the test instead of hanging it.
 */
package vm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs of cvm, each run as the start joins them: a program file, the mode on the terminal,
 * the window's Run and Reset, and what the window shows.
 */
@Timeout(value = 20, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class MachineTest {

	/**
	 * JUnit supplies a fresh directory for each test, so the files written here never leak into
	 * another test.
	 */
	@TempDir
	Path dir;
	/**
	 * The machines started by a test, whose windows are closed after it
	 */
	List<Machine> machines = new ArrayList<Machine>();

	@AfterEach
	void close(){
		// Disposes every window that start opened during the test, including those of failed
		// starts.
		for (Machine m : machines)
			m.ipc.dispose();
	}

	/**
	 * Writes the program to a file and starts cvm on it, answering the terminal with input
	 */
	Machine start(String input, String... lines) throws Exception{
		Path file = dir.resolve("program.cvm");
		Files.write(file, List.of(lines));
		Machine m = new Machine();
		machines.add(m);
		// The machine reads the mode from this text; "2 3" gives mode 2 with breakpoint 3, as the
		// first test checks.
		m.scanner = new Scanner(input);
		// start returns true only when the program loaded and the window was shown, so a bad
		// program fails here.
		assertTrue(m.start(new String[]{file.toString()}));
		return m;
	}

	/**
	 * Presses a button of the window, on the event thread as a user does
	 */
	void press(JButton button) throws Exception{
		// invokeAndWait returns only after doClick and the button's listener have finished, so
		// assertions after press see the state Run or Reset left.
		SwingUtilities.invokeAndWait(button::doClick);
	}

	/**
	 * Runs the program in mode 0 with one press of Run and returns the window's output
	 */
	String run(String... lines) throws Exception{
		// Mode 0 is "continue", so one press runs until stop or an error.
		Machine m = start("0", lines);
		press(m.ipc.run);
		return m.ipc.output.getText();
	}

	@Test
	void startListsTheProgramInTheModeAsked() throws Exception{
		// Five lines give four instructions: the empty line is skipped, blanks around "writes" are
		// trimmed, and the double blank inside the quoted string is kept.
		Machine m = start("2 3", "pushs \"a  b\"", "", "  writes  ", "check 1 2", "stop");
		assertTrue(m.ipc.isVisible());
		assertEquals(4, m.ipc.listing.size());
		assertEquals("0  pushs \"a  b\"", m.ipc.listing.get(0));
		assertEquals("1  writes", m.ipc.listing.get(1));
		assertEquals(2, m.mode);
		assertEquals(3, m.bpoint);
		assertEquals("Mode: run to a breakpoint at 3", m.ipc.status.getText());
	}

	@Test
	void startRefusesWhatIsNoProgram() throws Exception{
		Machine m = new Machine();
		machines.add(m);
		assertFalse(m.start(new String[]{dir.resolve("missing.cvm").toString()}));
		assertFalse(m.ipc.isVisible());
		// Each line breaks one rule of the instruction reader: unknown operator, missing operand,
		// non-number, extra operand, check with one bound, bad real, unquoted string, operand on
		// an operator that takes none.
		for (String bad : new String[]{"foo", "pushi", "pushi x", "pushi 1 2", "check 1", "pushf a", "pushs hello", "add 1"}){
			Path file = dir.resolve("bad.cvm");
			Files.write(file, List.of("pushi 1", "", bad));
			IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> m.load(file.toString()));
			// The message counts the blank line, so errors name file lines even though the listing
			// skips blank ones.
			assertTrue(e.getMessage().contains("line 3"), e.getMessage());
			assertFalse(m.start(new String[]{file.toString()}));
		}
		assertFalse(m.ipc.isVisible());
	}

	@Test
	void runToTheEndComputesAndWritesInOrder() throws Exception{
		// Trace: (7-3)*5 = 20, 20/3 = 6, 6%4 = 2 and writei prints "2" with no newline; then
		// 1+1+1+1+0+1 = 5 from not and the comparisons, printed by writeinl as "5\n".
		assertEquals("25\nab\n1.52.5\n", run("pushi 7", "pushi 3", "sub", "pushi 5", "mul", "pushi 3", "div",
				"pushi 4", "mod", "writei",
				"pushi 0", "not", "pushi 2", "pushi 3", "inf", "add", "pushi 3", "pushi 3", "infeq", "add",
				"pushi 2", "pushi 1", "sup", "add", "pushi 1", "pushi 2", "supeq", "add", "pushi 4", "pushi 4",
				"equal", "add", "writeinl",
				"pushs \"a\"", "writes", "pushs \"b\"", "writesnl", "pushf 1.5", "writef", "pushf 2.5", "writefnl", "stop"));
	}

	@Test
	void stepByStepRunsOneInstructionEachPress() throws Exception{
		Machine m = start("1", "pushi 4", "pushi 5", "add", "stop");
		press(m.ipc.run);
		assertEquals(1, m.ipc.codeView.getSelectedIndex());
		assertEquals("pc: 1    sp: 1    fp: 0    jumped: no", m.ipc.registers.getText());
		assertEquals("0: integer 4\n", m.ipc.stack.getText());
		press(m.ipc.run);
		press(m.ipc.run);
		assertEquals(3, m.ipc.codeView.getSelectedIndex());
		assertEquals("0: integer 9\n", m.ipc.stack.getText());
		// After three presses the selection rests on stop, which has not run yet, so finish is
		// still 0.
		assertEquals(0, m.ipc.finish);
	}

	@Test
	void runToABreakpointHaltsBeforeIt() throws Exception{
		Machine m = start("2 3", "pushi 1", "writei", "pushi 2", "writei", "stop");
		press(m.ipc.run);
		// With breakpoint 3 the first press runs instructions 0 to 2 and halts before 3, so only
		// "1" is written.
		assertEquals("1", m.ipc.output.getText());
		assertEquals(3, m.pc);
		press(m.ipc.run);
		assertEquals("12", m.ipc.output.getText());
		assertEquals(1, m.ipc.finish);
	}

	@Test
	void resetRunsAgainFromTheFirstInstructionInTheSameMode() throws Exception{
		Machine m = start("1", "pushi 4", "writei", "stop");
		for (int i = 0; i < 3; ++i)
			press(m.ipc.run);
		assertEquals("4", m.ipc.output.getText());
		// Three presses ran all three instructions; this fourth press is ignored because finish is
		// 1.
		press(m.ipc.run);
		assertEquals("4", m.ipc.output.getText());
		// Reset clears the views and reselects instruction 0, and the mode stays 1, so the next
		// press advances pc only to 1.
		press(m.ipc.reset);
		assertEquals("", m.ipc.output.getText());
		assertEquals(0, m.ipc.codeView.getSelectedIndex());
		press(m.ipc.run);
		assertEquals(1, m.pc);
		press(m.ipc.run);
		press(m.ipc.run);
		assertEquals("4", m.ipc.output.getText());
	}

	/**
	 * Answers the next read dialogs from another thread: each text is typed and confirmed, null
	 * cancels
	 */
	void answer(String... texts){
		// Polls every 50 ms for a showing JDialog and takes its first content component as the
		// option pane.
		Thread t = new Thread(() -> {
			try{
				for (String text : texts){
					JOptionPane pane = null;
					while (pane == null){
						Thread.sleep(50);
						for (Window w : Window.getWindows())
							if (w instanceof JDialog && w.isShowing())
								pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
					}
					JOptionPane p = pane;
					SwingUtilities.invokeAndWait(() -> {
						if (text != null)
							p.setInputValue(text);
						// Setting the value on the event thread closes the dialog with OK, or with
						// Cancel when the text is null.
						p.setValue(text == null ? JOptionPane.CANCEL_OPTION : JOptionPane.OK_OPTION);
					});
					// Waits for the dialog to close, so the next loop does not find the same
					// dialog again.
					while (p.isShowing())
						Thread.sleep(50);
				}
			}catch (Exception e){
				throw new RuntimeException(e);
			}
		});
		// Daemon, so a thread still polling does not keep the JVM alive after the tests.
		t.setDaemon(true);
		t.start();
	}

	@Test
	void readPushesTheTypedTextForAtoiAndAtof() throws Exception{
		// 41+1 gives "42", then "2.5"; a cancelled read and an empty one both print "1", so atoi
		// reads each as 0.
		answer("41", "2.5", null, "");
		assertEquals("422.511", run("read", "atoi", "pushi 1", "add", "writei", "read", "atof", "writef",
				"read", "atoi", "pushi 1", "add", "writei", "read", "atoi", "pushi 1", "add", "writei", "stop"));
		// One answering thread serves the four machines below in turn; each text has trailing
		// junk, so the conversion ends the run before anything is written.
		answer("4x", "1.5x", "1-2", ".");
		for (String op : new String[]{"atoi", "atof", "atoi", "atof"}){
			Machine m = start("0", "read", op, "pushi 1", "writei", "stop");
			press(m.ipc.run);
			assertEquals(1, m.ipc.finish);
			assertEquals("", m.ipc.output.getText());
		}
	}

	@Test
	void variablesGlobalAndLocal() throws Exception{
		// Trace: globals 3 and 4 sum to local 0 = 7, read back through fp and squared to 49;
		// storen sets global 1 to 6; load -1 from sp reads the local 7.
		assertEquals("49\n67", run("pushn 2", "pushi 3", "storeg 0", "pushgp", "pushi 4", "store 1", "start",
				"pushn 1", "pushg 0", "pushg 1", "add", "storel 0", "pushfp", "pushi 0", "loadn", "pushl 0", "mul",
				"writeinl", "pushgp", "pushi 1", "pushi 6", "storen", "pushgp", "load 1", "writei",
				"pushsp", "load -1", "writei", "stop"));
		assertEquals("hello you", run("pushn 1", "pushs \"hello\"", "storeg 0", "pushg 0", "writes", "start",
				"pushn 1", "pushs \" you\"", "storel 0", "pushl 0", "writes", "stop"));
		assertEquals("2.5", run("pushn 1", "pushgp", "pushf 2.5", "store 0", "pushg 0", "writef", "stop"));
		// The 7 and the first gp stay below; store 0 writes the real to global 0 through the
		// second gp.
		assertEquals("1.5", run("pushn 1", "pushgp", "pushi 7", "pushgp", "pushf 1.5", "store 0", "pushg 0", "writef", "stop"));
		assertEquals("1.5", run("pushn 1", "pushgp", "pushi 0", "pushf 1.5", "storen", "pushg 0", "writef", "stop"));
		// No pushn reserved a global, and the run ends on this store.
		Machine m = start("0", "pushgp", "pushi 5", "store 0", "stop");
		press(m.ipc.run);
		assertEquals(1, m.ipc.finish);
	}

	@Test
	void controlFlowLoopsAndBranches() throws Exception{
		// The loop adds 4+3+2+1 into global 0 and prints 10; of the real comparisons only finf and
		// fsup are true, printing 1 and 3; jz jumps on 0.
		assertEquals("1013", run("pushn 2", "pushi 4", "storeg 1", "pushg 1", "jz 14", "pushg 0", "pushg 1", "add",
				"storeg 0", "pushg 1", "pushi 1", "sub", "storeg 1", "jump 3", "pushg 0", "writei",
				"pushf 1.5", "pushf 2.5", "finf", "jz 22", "pushi 1", "writei",
				"pushf 3.5", "pushf 2.5", "finfeq", "jz 28", "pushi 2", "writei",
				"pushf 3.5", "pushf 2.5", "fsup", "jz 34", "pushi 3", "writei",
				"pushf 2.5", "pushf 3.5", "fsupeq", "jz 40", "pushi 4", "writei", "stop"));
	}

	@Test
	void functionsCallAndReturn() throws Exception{
		Machine m = start("1", "pushi 5", "pusha 6", "call", "pushi 100", "writei", "stop",
				"pushl -1", "pushi 2", "mul", "writeinl", "ret");
		for (int i = 0; i < 3; ++i)
			press(m.ipc.run);
		assertEquals(6, m.ipc.codeView.getSelectedIndex());
		// The call stack keeps the index of the call, 2, and the caller's fp, 0; the callee reads
		// its argument 5 at pushl -1 and writes 10.
		assertEquals("0: pc 2 fp 0\n", m.ipc.callStack.getText());
		for (int i = 0; i < 20 && m.ipc.finish == 0; ++i)
			press(m.ipc.run);
		assertEquals("10\n100", m.ipc.output.getText());
		// Recursive factorial: the caller pushes a result slot, read as storel -2, and the
		// argument, pushl -1; pop 1 drops the argument after ret, leaving the result.
		assertEquals("5! = 120\n", run("pushs \"5! = \"", "writes", "pushi 0", "pushi 5", "pusha 9", "call",
				"pop 1", "writeinl", "stop", "pushl -1", "pushi 1", "infeq", "jz 16", "pushi 1", "storel -2", "ret",
				"pushi 0", "pushl -1", "pushi 1", "sub", "pusha 9", "call", "pop 1", "pushl -1", "mul", "storel -2",
				"ret"));
	}

	@Test
	void stringsConcatAndConversions() throws Exception{
		Machine m = start("0", "pushs \"ab\"", "pushs \"cd\"", "concat", "writes", "pushi 305", "stri", "writes",
				"pushf 2.5", "strf", "writes", "pushi -305", "stri", "writes", "pushf -2.5", "strf", "writes",
				"pushf -0.5", "strf", "writes", "pushf 0.045", "strf", "writes", "stop");
		press(m.ipc.run);
		assertEquals("abcd3052.5-305-2.5-0.50.045", m.ipc.output.getText());
		// Only the two pushs literals appear in the strings view.
		assertEquals("ab\ncd", m.ipc.strings.getText());
	}

	@Test
	void heapAllocStoreLoadAndFree() throws Exception{
		Machine m = start("0", "alloc 2", "dup 1", "pushi 42", "store 0", "dup 1", "load 0", "writei",
				"pushi 3", "allocn", "dup 1", "pushi 1", "pushi 77", "storen", "dup 1", "pushi 2", "padd",
				"pushf 2.5", "store 0", "dup 1", "pushi 1", "loadn", "writei", "dup 1", "load 2", "writef",
				"free", "stop");
		press(m.ipc.run);
		assertEquals("42772.5", m.ipc.output.getText());
		// free hands the allocn block back, so its cells read hfree, while the first block keeps
		// 42 and its unwritten cell stays hallocked.
		assertTrue(m.ipc.heap.getText().startsWith("0: integer 42\n1: hallocked 0\n2: hfree 0\n3: hfree 0\n"), m.ipc.heap.getText());
	}

	@Test
	void realArithmeticAndConversions() throws Exception{
		// fcos 0 is 1.0, fsin 0 is 0.0, and ftoi truncates 2.75 to 2.
		assertEquals("4.0\n3.5\n2.5\n0.25\n1.0\n0.0\n3.0\n2", run("pushf 1.5", "pushf 2.5", "fadd", "writefnl",
				"pushf 5.0", "pushf 1.5", "fsub", "writefnl", "pushf 2.0", "pushf 1.25", "fmul", "writefnl",
				"pushf 1.0", "pushf 4.0", "fdiv", "writefnl", "pushf 0.0", "fcos", "writefnl", "pushf 0.0", "fsin",
				"writefnl", "pushi 3", "itof", "writefnl", "pushf 2.75", "ftoi", "writei", "stop"));
	}

	@Test
	void stackOperations() throws Exception{
		// Trace: [1,2], dup 2 gives [1,2,1,2], dupn 2 gives [1,2,1,2,1,2], pop 1 and popn 2 leave
		// [1,2,1], swap puts 1 above 0.5, and the four writes print 1, 0.5, 2, 1.
		Machine m = start("0", "pushi 1", "pushi 2", "dup 2", "pushi 2", "dupn", "pop 1", "pushi 2", "popn",
				"pushf 0.5", "swap", "writei", "writef", "writei", "writei", "stop");
		press(m.ipc.run);
		assertEquals("10.521", m.ipc.output.getText());
		assertEquals(0, m.sp);
	}

	@Test
	void runTimeErrorsStopTheRun() throws Exception{
		Machine m = start("0", "pushi 1", "pushi 0", "div", "pushi 7", "writei", "stop");
		press(m.ipc.run);
		// The second press does nothing, as the run finished on the division.
		press(m.ipc.run);
		assertEquals("Error! Divide by 0", m.ipc.output.getText());
		assertEquals("Mode: continue - program finished", m.ipc.status.getText());
		// 5 lies outside 0..3 and fails, while 3 passes, so both bounds are inclusive.
		assertEquals("ERROR: CHECK", run("pushi 5", "check 0 3", "pushi 7", "writei", "stop"));
		assertEquals("3", run("pushi 3", "check 0 3", "pushi 3", "writei", "stop"));
		// err writes its string and the run goes on to write 1.
		assertEquals("oops1", run("err \"oops\"", "pushi 1", "writei", "stop"));
	}
}
