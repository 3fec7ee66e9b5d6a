package vm;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Scanner;

import javax.swing.JOptionPane;

/**
 * Virtual machine used to run the cvm code of programs.
 */
public class Machine {
	
	/**
	 * Sizes of the code, call stack, operational stack, strings and heap arrays
	 */
	private final static int MAXC = 10000, MAXCS = 100, MAXOS = 10000, MAXS = 100000, MAXHS = 10000;
	
	/**
	 * Array to store all cvm code instrucions
	 */
	public Code code[] = new Code[MAXC];
	/**
	 * Array to store all callstack's elements
	 */
	public CallStack cs[] = new CallStack[MAXCS];	
	/**
	 * The operational stack
	 */
	public OPStack opstack[] = new OPStack[MAXOS];
	/**
	 * The heap memory
	 */
	public Heap heap[] = new Heap[MAXHS];
	/**
	 * All constant string instructions are stored in this char array
	 */
	char strings[] = new char[MAXS]; 
	
	/**
	 * The program counter pointer (points to the cvm instruction which will be executed)
	 */
	int pc = 0;
	/**
	 * The stack pointer pointing to the end of the stack
	 */
	int sp = 0;
	/**
	 * In cvm the global area is placed in the begining of the stack
	 */
	int gp = 0;
	/**
	 * Represents the frame pointer pointing to the begining of the activation record (in this case is the begining of the current function)
	 */
	int fp;
	int csind = 0;
	/**
	 * Next free position in the strings array
	 */
	int strp = 0;
	/**
	 * Next free position in the call stack
	 */
	int csp = 0;
	int hsp = 0;
	/**
	 * Indicates in which mode in going to be executed the IPC (Interactive Program Control). 
	 * mode is set with setMode() method.
	 * mode = 0 'continue' mode
	 * mode = 1 'step by step' mode
	 * mode = 2 'cpoint' mode
	 */
	int mode;
	/**
	 * Defines where in the code is going to stop
	 */
	int bpoint;
	
	/**
	 * Next free position in the heap
	 */
	int hp = 0;
	/**
	 * Set to 1 when the last executed instruction was a jump
	 */
	int jumps =0;
	
	/**
	 * Scanner to read the user input
	 */
	Scanner scanner = new Scanner(System.in);
	int option;
	/**
	 * String used to send messages to IPC
	 */
	String str, strerror, strW;
	Interface ipc = new Interface(this);
	boolean flag = true, bread = true;
	/**
	 * Sets the execution mode
	 * @param m
	 */
	public void setMode(int m){
		mode = m;
	}
	
	public void setBpoint(int b){
		bpoint = b;
	}
	
	/**
	 * Sets all pointers to default values
	 */
	public void resetPointers(){
		pc = 0;
		sp = 0;
		gp = 0;
		fp = 0;
		csind = 0;
		strp = 0;
		csp = 0;
		hsp = 0;
		hp = 0;
		mode = 0;
	}
	
	/**
	 * \fn public void init(int m)
	 * @param m 0 - start execution from the begining of the code
	 * 1 - step by step execution
	 * 2 - continues until a certain breakpoint
	 */
	public void init(int m){
		mode = m;
		ipc.setCode(code, mode);
		ipc.setState(pc);
		ipc.setVisible(true);
	}
	
	public void initcpoint(int cp, int m){
		mode = m;
		bpoint = cp;
		ipc.setCode(code, mode);

		ipc.setVisible(true);
	}
	
	/**
	 * Loads a cvm program into code: instruction i is the i-th non-blank line, counted from 0
	 * @param path the program file
	 * @throws IOException when the file can't be read
	 * @throws IllegalArgumentException naming the line that is no instruction
	 */
	public void load(String path) throws IOException{
		int i = 0, n = 0;
		for (String line : Files.readAllLines(Paths.get(path))){
			n++;
			try{
				if (!line.isBlank())
					code[i++] = new Code(line);
			}catch (IllegalArgumentException e){
				throw new IllegalArgumentException(path + ", line " + n + ": " + e.getMessage());
			}
		}
	}
	
	/**
	 * Loads the program named in args, asks the mode on the terminal and opens the IPC
	 * @param args the path of the cvm program file
	 * @return false, with a message, when the program can't be loaded or the mode is none
	 */
	public boolean start(String args[]){
		if (args.length != 1){
			System.err.println("Usage: java -jar cvm.jar <program.cvm>");
			return false;
		}
		try{
			load(args[0]);
		}catch (IOException e){
			System.err.println("Cannot read the program file " + args[0]);
			return false;
		}catch (IllegalArgumentException e){
			System.err.println(e.getMessage());
			return false;
		}
		System.out.print("Mode (0 continue, 1 step by step, 2 run to a breakpoint): ");
		option = scanner.nextInt();
		if (option < 0 || option > 2){
			System.err.println("No mode " + option);
			return false;
		}
		if (option == 2){
			System.out.print("Breakpoint (index of the instruction): ");
			initcpoint(scanner.nextInt(), 2);
		} else
			init(option);
		return true;
	}
	
	/**
	 * Starts cvm on the program file given as its argument
	 */
	public static void main(String args[]){
		if (!new Machine().start(args))
			System.exit(1);
	}
	
	/**
	 * \fn public void exec()
	 *\brief Executes the program loaded in the Code code[] instructions.
	 */
	public void exec(){		
		boolean noStop = true, exec = true;
		char digits[] = new char[50]; 
		int integer, integer2, integer0, cur;
		while( noStop && exec){
			
			ipc.setUnState(pc);
			switch(code[pc].getOperator()){
			/*
			 * Binary operators (automatically pops 2 elements and pushes one back)
			 */
			case add: /* add */
				// Binary integer operators do nothing when either operand is not tagged integer,
				// leaving the stack unchanged.
				if(opstack[sp-1].getLabel().equals(TYPE.integer))
					if(opstack[sp-2].getLabel().equals(TYPE.integer)){
					/* Prioritize first element popped*/
					integer2 = opstack[--sp].getInteger(); /* Pop first top */
					integer = opstack[--sp].getInteger();/* Pop second top */
					/* Push result back to the stack */
					opstack[sp++].setInteger(integer + integer2);
				}
				break;
			case sub: /* sub */	
				if(opstack[sp-1].getLabel().equals(TYPE.integer))
					if(opstack[sp-2].getLabel().equals(TYPE.integer)){
					/* Prioritize first element popped*/
					integer2 = opstack[--sp].getInteger(); /* Pop first top */
					integer = opstack[--sp].getInteger();/* Pop second top */
					/* Push result back to the stack */
					opstack[sp++].setInteger(integer - integer2);
				}
				break;
			case mul: /* mul */
				if(opstack[sp-1].getLabel().equals(TYPE.integer))
					if(opstack[sp-2].getLabel().equals(TYPE.integer)){
					/* Prioritize first element popped*/
					integer2 = opstack[--sp].getInteger(); /* Pop first top */
					integer = opstack[--sp].getInteger();/* Pop second top */
					/* Push result back to the stack */
					opstack[sp++].setInteger(integer * integer2);
				}
				break;
			case div: /* div */
				if(opstack[sp-1].getLabel().equals(TYPE.integer))
					if(opstack[sp-2].getLabel().equals(TYPE.integer)){
					/* Prioritize first element popped*/
					integer2 = opstack[--sp].getInteger(); /* Pop first top */
					integer = opstack[--sp].getInteger();/* Pop second top */
					/* Push result back to the stack */
					if(integer2 != 0)
						opstack[sp++].setInteger(integer / integer2);
					else{
						strerror = "Error! Divide by 0";
						ipc.setStrMsg(strerror);
						noStop = false;
					}
				}
				break;
			case mod: /* mod */
				if(opstack[sp-1].getLabel().equals(TYPE.integer))
					if(opstack[sp-2].getLabel().equals(TYPE.integer)){
					/* Prioritize first element popped*/
					integer2 = opstack[--sp].getInteger(); /* Pop first top */
					integer = opstack[--sp].getInteger();/* Pop second top */
					/* Push result back to the stack */
					if(integer2 != 0)
						opstack[sp++].setInteger(integer % integer2);
					else{
						strerror = "Error! Divide by 0";
						ipc.setStrMsg(strerror);
						noStop = false;
					}
				}
				break;
			case not: /* not */
				if(opstack[sp-1].getLabel().equals(TYPE.integer)){
					/* Prioritize first element popped*/
					integer = opstack[--sp].getInteger(); /* Pop top */
					/* Push result back to the stack */
					opstack[sp++].setInteger(integer == 0 ? 1 : 0);
				}
				break;
			case inf: /* inf */
				if(opstack[sp-1].getLabel().equals(TYPE.integer))
					if(opstack[sp-2].getLabel().equals(TYPE.integer)){
					/* Prioritize first element popped*/
					integer2 = opstack[--sp].getInteger(); /* Pop first top */
					integer = opstack[--sp].getInteger();/* Pop second top */
					if (integer < integer2)
						opstack[sp++].setInteger(1);
					else
						/* Push result back to the stack */
						opstack[sp++].setInteger(0);
				}
				break;
			case infeq: /* infeq */
				if(opstack[sp-1].getLabel().equals(TYPE.integer))
					if(opstack[sp-2].getLabel().equals(TYPE.integer)){
					/* Prioritize first element popped*/
					integer2 = opstack[--sp].getInteger(); /* Pop first top */
					integer = opstack[--sp].getInteger();/* Pop second top */
					if (integer <= integer2)
						opstack[sp++].setInteger(1);
					else
						/* Push result back to the stack */
						opstack[sp++].setInteger(0);
				}
				break;
			case sup: /* sup */
				if(opstack[sp-1].getLabel().equals(TYPE.integer))
					if(opstack[sp-2].getLabel().equals(TYPE.integer)){
					/* Prioritize first element popped*/
					integer2 = opstack[--sp].getInteger(); /* Pop first top */
					integer = opstack[--sp].getInteger();/* Pop second top */
					if (integer > integer2)
						opstack[sp++].setInteger(1);
					else
						/* Push result back to the stack */
						opstack[sp++].setInteger(0);
				}
				break;
			case supeq: /* supeq */
				if(opstack[sp-1].getLabel().equals(TYPE.integer))
					if(opstack[sp-2].getLabel().equals(TYPE.integer)){
					/* Prioritize first element popped*/
					integer2 = opstack[--sp].getInteger(); /* Pop first top */
					integer = opstack[--sp].getInteger();/* Pop second top */
					if (integer >= integer2)
						opstack[sp++].setInteger(1);
					else
						/* Push result back to the stack */
						opstack[sp++].setInteger(0);
				}
				break;
			case fadd: /* fadd */
				/* Prioritize first element popped*/
				if(opstack[sp-1].getLabel().equals(TYPE.real)){
					if(opstack[sp-2].getLabel().equals(TYPE.real)){
						float realGet, realGet2;
						realGet2 = opstack[--sp].getReal(); /* Pop first top */
						realGet = opstack[--sp].getReal();/* Pop second top */
						/* Push result back to the stack */
						opstack[sp++].setReal(realGet+realGet2);
					}
				}
				break;
			case fsub: /* fsub */
				/* Prioritize first element popped*/
				if(opstack[sp-1].getLabel().equals(TYPE.real)){
					if(opstack[sp-2].getLabel().equals(TYPE.real)){
						float realGet, realGet2;
						realGet2 = opstack[--sp].getReal(); /* Pop first top */
						realGet = opstack[--sp].getReal();/* Pop second top */
						/* Push result back to the stack */
						opstack[sp++].setReal(realGet-realGet2);
					}
				}
				break;
			case fmul: /* fmul */
				if(opstack[sp-1].getLabel().equals(TYPE.real)){
					if(opstack[sp-2].getLabel().equals(TYPE.real)){
						float realGet, realGet2;
						realGet2 = opstack[--sp].getReal(); /* Pop first top */
						realGet = opstack[--sp].getReal();/* Pop second top */
						/* Push result back to the stack */
						opstack[sp++].setReal(realGet*realGet2);
					}
				}
				break;
			case fdiv: /* fdiv */
				if(opstack[sp-1].getLabel().equals(TYPE.real)){
					if(opstack[sp-2].getLabel().equals(TYPE.real)){
						float realGet, realGet2;
						realGet2 = opstack[--sp].getReal(); /* Pop first top */
						realGet = opstack[--sp].getReal();/* Pop second top */
						/* Push result back to the stack */
						opstack[sp++].setReal(realGet/realGet2);
					}
				}
				break;
			case fcos: /* fcos */
				if(opstack[sp-1].getLabel().equals(TYPE.real)){
					float realGet;
					realGet = opstack[--sp].getReal(); /* Pop top */
					opstack[sp++].setReal((float)Math.cos(realGet));
				}
				break;
			case fsin: /* fsin */ 
				if(opstack[sp-1].getLabel().equals(TYPE.real)){
					float realGet;
					realGet = opstack[--sp].getReal(); /* Pop top */
					opstack[sp++].setReal((float)Math.sin(realGet));
				}
				break;
			case finf: /* finf */
				if(opstack[sp-1].getLabel().equals(TYPE.real)){
					if(opstack[sp-2].getLabel().equals(TYPE.real)){
						float realGet, realGet2;
						realGet2 = opstack[--sp].getReal(); /* Pop first top */
						realGet = opstack[--sp].getReal();/* Pop second top */
						/* Push result back to the stack */
						if (realGet < realGet2)
							opstack[sp++].setReal(1);
						else
							/* Push result back to the stack */
							opstack[sp++].setReal(0);
					}
				}
				break;
			case finfeq: /* finfeq */
				if(opstack[sp-1].getLabel().equals(TYPE.real)){
					if(opstack[sp-2].getLabel().equals(TYPE.real)){
						float realGet, realGet2;
						realGet2 = opstack[--sp].getReal(); /* Pop first top */
						realGet = opstack[--sp].getReal();/* Pop second top */
						/* Push result back to the stack */
						if (realGet <= realGet2)
							opstack[sp++].setReal(1);
						else
							/* Push result back to the stack */
							opstack[sp++].setReal(0);
					}
				}
				break;
			case fsup: /* fsup */
				if(opstack[sp-1].getLabel().equals(TYPE.real)){
					if(opstack[sp-2].getLabel().equals(TYPE.real)){
						float realGet, realGet2;
						realGet2 = opstack[--sp].getReal(); /* Pop first top */
						realGet = opstack[--sp].getReal();/* Pop second top */
						/* Push result back to the stack */
						if (realGet > realGet2)
							opstack[sp++].setReal(1);
						else
							/* Push result back to the stack */
							opstack[sp++].setReal(0);
					}
				}
				break;
			case fsupeq: /* fsupeq */
				if(opstack[sp-1].getLabel().equals(TYPE.real)){
					if(opstack[sp-2].getLabel().equals(TYPE.real)){
						float realGet, realGet2;
						realGet2 = opstack[--sp].getReal(); /* Pop first top */
						realGet = opstack[--sp].getReal();/* Pop second top */
						/* Push result back to the stack */
						if (realGet >= realGet2)
							opstack[sp++].setReal(1);
						else
							opstack[sp++].setReal(0);
					}
				}
				break;
			case padd: /* padd */
				/* Add an integer to a pointer and DUPE the pointer to stack's top */
				if(opstack[sp-1].getLabel().equals(TYPE.integer) && opstack[sp-2].getLabel().equals(TYPE.acode)
						|| opstack[sp-2].getLabel().equals(TYPE.aheap)
						|| opstack[sp-2].getLabel().equals(TYPE.astring) || opstack[sp-2].getLabel().equals(TYPE.aopstack)){
					TYPE label;
					integer = opstack[--sp].getInteger(); /* Pop first top */
					label = opstack[--sp].getLabel(); /* label of pointer */
					// After the two pops sp indexes the pointer slot, which is overwritten with
					// the shifted address and keeps its label, e.g. aheap 40 plus 3 gives aheap
					// 43.
					integer2 = opstack[sp].getInteger();
					opstack[sp++].setValueLabel(integer2 + integer, label);
				}
				break;
			case concat: /* concat */
				
				if(opstack[sp-1].getLabel().equals(TYPE.astring))
					if(opstack[sp-2].getLabel().equals(TYPE.astring)){
					// Concatenation copies both strings to the end of the strings area,
					// second-from-top first, and pushes the start of the new copy; the originals
					// are never reclaimed.
					cur=strp;
					integer = opstack[--sp].getInteger(); /* Pop first top */
					integer2 = opstack[--sp].getInteger();/* Pop second top */
					while (strings[integer2] != '\0')
						strings[strp++] = strings[integer2++];
					while (strings[integer] != '\0')
						strings[strp++] = strings[integer++];
					strings[strp++] = '\0';
					opstack[sp++].setAString(cur);
				}
				break;
			case alloc: /* alloc */
				integer2 = code[pc].getOpi1();
				// The pushed address is the first allocated cell; n cells are tagged hallocked and
				// one hfree cell follows as a terminator, so alloc 3 uses 4 heap cells.
				opstack[sp++] = new OPStack(hp, TYPE.aheap);
				while (integer2 != 0){
					heap[hp++] = new Heap(TYPE.hallocked);
					--integer2;
				}
				heap[hp++] = new Heap(TYPE.hfree);
				ipc.resetHeap(hp);
				ipc.setHeap(hp, heap);
				break;
			case allocn: /* allocn */
				if(opstack[sp-1].getLabel().equals(TYPE.integer)){
					integer2 = opstack[--sp].getInteger(); /* Pop top */
					opstack[sp++].setValueLabel(hp, TYPE.aheap);
					while(integer2 != 0){
						heap[hp++] = new Heap(TYPE.hallocked);
						--integer2;
					}
					heap[hp++] = new Heap(TYPE.hfree);
				}
				ipc.resetHeap(hp);
				ipc.setHeap(hp, heap);
				break;
			case free: /* free */
				if (opstack[sp-1].getLabel().equals(TYPE.aheap)){
					integer2 = opstack[--sp].getInteger(); /* Pop top */
					// free relabels cells from the address onward until it meets an hfree cell,
					// relying on the terminator written by alloc.
					while (!heap[integer2].getLabel().equals(TYPE.hfree))
						heap[integer2++].setLabel(TYPE.hfree);
				}
				ipc.resetHeap(hp);
				ipc.setHeap(hp, heap);
				break;
			case equal: /* equal */
				// equal only compares values with the same label; for mismatched labels nothing is
				// popped or pushed.
				if(opstack[sp-1].getLabel().equals(opstack[sp-2].getLabel())){
					if (opstack[sp-1].getLabel().equals(TYPE.real)){
						float realGet, realGet2;
						realGet2 = opstack[--sp].getReal(); /* Pop first top */
						realGet = opstack[--sp].getReal();/* Pop second top */
						if (realGet2 == realGet)
							opstack[sp++].setInteger(1);
						else
							opstack[sp++].setInteger(0);
					}else{
						integer2 = opstack[--sp].getInteger(); /* Pop first top */
						integer = opstack[--sp].getInteger();/* Pop second top */
						if (integer2 == integer)
							opstack[sp++].setInteger(1);
						else
							/* Push result back to the stack */
							opstack[sp++].setInteger(0);
					}
				}
				break;
			/************************************************
			 * Conversion Operators
			 ************************************************/
			case atoi: /* atoi */
				if(opstack[sp-1].getLabel().equals(TYPE.astring)){
					integer = opstack[--sp].getInteger();
					boolean notNumber = false; 
					// Only digits and '-' are accepted, anywhere in the string; any other
					// character stops execution with an error.
					while(strings[integer] != '\0' && notNumber == false){
						if((strings[integer] < '0' || strings[integer] > '9') && strings[integer] != '-')
							notNumber = true;
						integer++;
					}
					if (notNumber == true){
						System.err.println("This string is not a number");
						noStop = false;
						break;
					}else{
						// After the pop, sp still indexes the popped slot, so its address is read
						// again to rebuild the text from its start.
						integer = opstack[sp].getInteger();
						StringBuilder sb = new StringBuilder();
						while(strings[integer] != '\0'){
							sb.append(strings[integer++]);
						}
						String s = sb.toString();
						// A lone '-', a '-' inside or a value outside int range is not a number either.
						try{
							integer = Integer.parseInt(s);
						}catch (NumberFormatException e){
							System.err.println("This string is not a number");
							noStop = false;
							break;
						}
						opstack[sp++] = new OPStack(integer);
					}
				}
				break;
			case atof: /* atof */
				if(opstack[sp-1].getLabel().equals(TYPE.astring)){
					integer = opstack[--sp].getInteger();
					boolean notNumber = false; 
					// The scan requires a '.' in the string; digits must precede it and digits
					// must follow it up to the terminator.
					while(strings[integer] != '.' && notNumber == false){
						if((strings[integer] < '0' || strings[integer] > '9'))
							notNumber = true;
						integer++;
					}
					integer++;
					while(strings[integer] != '\0' && notNumber == false){
						if((strings[integer] < '0' || strings[integer] > '9'))
							notNumber = true;
						integer++;
					}
					if (notNumber == true){
						System.err.println("This string is not a number");
						noStop = false;
						break;
					}else{
						integer = opstack[sp].getInteger();
						StringBuilder sb = new StringBuilder();
						while(strings[integer] != '\0'){
							sb.append(strings[integer++]);
						}
						String s = sb.toString();
						// A lone '.' passes the scan but is not a number either.
						try{
							opstack[sp].setReal(Float.parseFloat(s));
						}catch (NumberFormatException e){
							System.err.println("This string is not a number");
							noStop = false;
							break;
						}
						sp++;
					}
				}
				break;
			case itof: /* itof */
				if(opstack[sp-1].getLabel().equals(TYPE.integer)){
					integer = opstack[--sp].getInteger();
					float f = integer;
					opstack[sp++].setReal(f);
				}
				break;
			case ftoi: /* ftoi */
				if(opstack[sp-1].getLabel().equals(TYPE.real)){
					float f = opstack[--sp].getReal();
					integer = (int)f;
					opstack[sp++].setInteger(integer);
				}
				break;
			case stri: /* stri */
				if(opstack[sp-1].getLabel().equals(TYPE.integer)){
					integer = opstack[--sp].getInteger();
					if (integer == 0){
						digits[0] = '0';
						integer2 = 0;
					}
					else {
						integer2 = 0;
						// Digits are produced least significant first and written back in reverse;
						// 305 gives 5, 0, 3 then "305", and -305 gives 5, 0, 3, '-' then "-305".
						while(integer != 0){
							digits[integer2] = (char) ('0'+Math.abs(integer%10));
							integer /= 10;
							integer2++;
					}
					integer2--;
					}
					// After the pop, the popped slot still holds the value and its sign.
					if (opstack[sp].getInteger() < 0)
						digits[++integer2] = '-';
					integer = strp;
					while(integer2 >= 0){
						strings[strp++] = digits[integer2--];
					}
					strings[strp++] = '\0';
					opstack[sp++].setValueLabel(integer, TYPE.astring);
				}
				break;
			case strf: /* strf */
				if(opstack[sp-1].getLabel().equals(TYPE.real)){
					// The integer part is truncated toward zero and printed like stri, with the
					// real's sign; the fraction digits are produced afterwards from its magnitude.
					integer = (int) opstack[--sp].getReal();
					if (integer == 0){
						digits[0] = '0';
						integer2 = 0;
					}
					else {
						integer2 = 0;
						while(integer != 0){
							digits[integer2] = (char) ('0'+Math.abs(integer%10));
							integer /= 10;
							integer2++;
					}
					integer2--;
					}
					if (opstack[sp].getReal() < 0)
						digits[++integer2] = '-';
				integer = strp;
				while(integer2 >= 0){
					strings[strp++] = digits[integer2--];
				}
				strings[strp++] = '.';
				// GET (FRAC), MOD10
				float fl = Math.abs(opstack[sp].getReal()), fl2;
				// This is the magnitude modulo 10; when it has no fraction part a single '0' is
				// written after the dot.
				fl2 = fl%10;
				// IF (frac%1 == 0)
				// PUSH 0
				if(fl2%1 == 0){
					strings[strp++] = '0';
				// ELSE
				// REAL i = 1;
				// WHILE (frac != 0)
				}else{
					int i = 1;
					BigDecimal decimal = new BigDecimal(Float.toString(fl));
					while(fl2 != 0){
						// Each pass scales the value's decimal form by a further power of ten and
						// keeps the last digit with what follows it; the loop ends when nothing does.
						fl2 = decimal.movePointRight(i).remainder(BigDecimal.TEN).floatValue();
						if(fl2 != 0)
							strings[strp++] = (char)('0'+(int) fl2);
						i++;
					}
				}
				strings[strp++] = '\0';
				opstack[sp++].setValueLabel(integer, TYPE.astring);
				}
				break;
			/***********************************************
			 * Move, Fetch and Store operators
			 ***********************************************/
			case pushi: /* pushi */
				opstack[sp++] = new OPStack(code[pc].getOpi1());
				break;
			case pushn: /* pushn */
				integer = code[pc].getOpi1();
				// pushn reserves opi1 slots, each set to integer 0; zero or negative counts push
				// nothing.
				for (integer2 = 0; integer2 < integer; ++integer2)
					opstack[sp++] = new OPStack(0);
				break;
			case pushf: /* pushf */
				opstack[sp++] = new OPStack(code[pc].getOpf());
				break;
			case pushs: /* pushs */
				cur = strp;
				for (integer = 0; integer != code[pc].getOpstr().length(); ++integer)
					strings[strp++] = code[pc].getOpstr().charAt(integer);
				strings[strp++] = '\0';
				opstack[sp++] = new OPStack(cur, TYPE.astring);
				// The display gets the whole strings array, including the unused tail.
				ipc.setStrings(String.valueOf(strings));
				break;
			case pushg: /* pushg */
				// Globals live at the bottom of the operand stack; opi1 is an offset from gp.
				integer = code[pc].getOpi1()+gp;
				if (opstack[integer].getLabel().equals(TYPE.real)){
					float f = opstack[integer].getReal();
					opstack[sp++] = new OPStack(f);
				} else {
					integer2 = opstack[integer].getInteger();
					TYPE label = opstack[integer].getLabel();
					opstack[sp++] = new OPStack(integer2, label);
				}
				break;
			case pushl: /* pushl */
				integer =code[pc].getOpi1()+fp;
				if (opstack[integer].getLabel().equals(TYPE.real)){
					float f = opstack[integer].getReal();
					opstack[sp++] = new OPStack(f);
				} else {
					integer2 = opstack[integer].getInteger();
					TYPE label = opstack[integer].getLabel();
					opstack[sp++] = new OPStack(integer2, label);
				}
				break;
			case pushsp: /* pushsp */
				// The pushed address is the sp value before this push, i.e. the slot now holding
				// it.
				opstack[sp] = new OPStack(sp++, TYPE.aopstack);
				break;
			case pushfp: /* pushfp */
				opstack[sp++] = new OPStack(fp, TYPE.aopstack);
				break;
			case pushgp: /* pushgp */
				opstack[sp++] = new OPStack(gp, TYPE.aopstack);
				break;
			case load: /* load */
				if (opstack[sp-1].getLabel().equals(TYPE.aopstack)){
					integer = opstack[--sp].getInteger(); //POP address
					// The address popped is offset by opi1; a real stays a real, any other value
					// keeps its label.
					if (opstack[integer+code[pc].getOpi1()].getLabel().equals(TYPE.real)){ //IF ((ADDRESS TOP).LABEL == REAL)
						float f = opstack[integer+code[pc].getOpi1()].getReal(); //GET(offset)
						opstack[sp++].setReal(f); //PUSHF VALUE
					} else{ //ELSE
						TYPE label = opstack[integer+code[pc].getOpi1()].getLabel(); //GET(offset)
						integer2 = opstack[integer+code[pc].getOpi1()].getInteger();
						opstack[sp++].setValueLabel(integer2, label); //PUSH TOP
					}
				}
				else if (opstack[sp-1].getLabel().equals(TYPE.aheap)){
					integer = opstack[--sp].getInteger(); //POP address
					if (heap[integer+code[pc].getOpi1()].getLabel().equals(TYPE.real)){ //IF ((ADDRESS TOP).LABEL == REAL)
						float f = heap[integer+code[pc].getOpi1()].getReal(); //GET(offset)
						// For a heap address the value is read from the heap cell and pushed.
						opstack[sp++].setReal(f); //PUSHF VALUE
					} else{ //ELSE
						TYPE label = heap[integer+code[pc].getOpi1()].getLabel(); //GET(offset)
						integer2 = heap[integer+code[pc].getOpi1()].getInteger();
						opstack[sp++].setValueLabel(integer2, label); //PUSH TOP
					}
				}
				break;
			case loadn: /* loadn */
				if (opstack[sp-1].getLabel().equals(TYPE.integer)){
					if (opstack[sp-2].getLabel().equals(TYPE.aopstack)){
						integer = opstack[--sp].getInteger(); //POP offset
						integer2 = opstack[--sp].getInteger(); //POP address
						if (opstack[integer2 + integer].getLabel().equals(TYPE.real)){ //IF ((ADDRESS TOP).LABEL == REAL)
							float f = opstack[integer+integer2].getReal(); //GET(offset)
							opstack[sp++].setReal(f); //PUSHF VALUE
						} else{ //ELSE
							TYPE label = opstack[integer+integer2].getLabel(); //GET(offset)
							integer2 = opstack[integer+integer2].getInteger();
							opstack[sp++].setValueLabel(integer2, label); //PUSH TOP
						}
					}
					else if (opstack[sp-2].getLabel().equals(TYPE.aheap)){
						integer = opstack[--sp].getInteger(); //POP offset
						integer2 = opstack[--sp].getInteger(); //POP address
						if (heap[integer + integer2].getLabel().equals(TYPE.real)){ //IF ((ADDRESS TOP).LABEL == REAL)
							float f = heap[integer+integer2].getReal(); //GET(offset)
							opstack[sp++].setReal(f); //PUSHF VALUE
						} else{ //ELSE
							TYPE label = heap[integer+integer2].getLabel(); //GET(offset)
							integer2 = heap[integer+integer2].getInteger();
							opstack[sp++].setValueLabel(integer2, label); //PUSH TOP
						}
					}
				}
				break;
			case dup: /* dup */
				integer = code[pc].getOpi1();
				// dup copies the top opi1 elements in their original order; with three elements a,
				// b, c and dup 2, the stack becomes a, b, c, b, c.
				cur = sp-integer;
				for(integer2 = 0; integer2<integer; ++integer2){
					TYPE label = opstack[cur].getLabel();
					if (label == TYPE.real){
						opstack[sp++] = new OPStack(opstack[cur++].getReal());
					}else
						opstack[sp++] = new OPStack(opstack[cur++].getInteger(), label);
				}
				break;
			case dupn: /* dupn */
				if (opstack[sp-1].getLabel().equals(TYPE.integer)){
					integer = opstack[--sp].getInteger();
					cur = sp-integer;
					for(integer2 = 0; integer2<integer; ++integer2){
						TYPE label = opstack[cur].getLabel();
						if (label == TYPE.real){
							opstack[sp++] = new OPStack(opstack[cur++].getReal());
						} else{
							opstack[sp++] = new OPStack(opstack[cur++].getInteger(), label);
						}
					}
				}
				break;
			case pop: /* pop */
				integer = code[pc].getOpi1();
				// pop discards opi1 elements without checking labels or the lower bound.
				sp -= integer;
				break;
			case popn: /* popn */
				if (opstack[sp-1].getLabel().equals(TYPE.integer)){
					integer = opstack[--sp].getInteger();
					sp -= integer;
				}
				break;
			case storel: /* storel */
				integer =code[pc].getOpi1();
				if (opstack[sp-1].getLabel().equals(TYPE.real)){
					float f = opstack[--sp].getReal();
					opstack[fp+integer] = new OPStack(f);
				} else {
					// After the pop, the popped slot still holds its label, which the stored
					// value keeps.
					integer2 = opstack[--sp].getInteger();
					opstack[fp+integer] = new OPStack(integer2, opstack[sp].getLabel());
				}
				break;
			case storeg: /* storeg */
				integer =code[pc].getOpi1();
				if (opstack[sp-1].getLabel().equals(TYPE.real)){
					float f = opstack[--sp].getReal();
					opstack[gp+integer] = new OPStack(f);
				} else {
					integer2 = opstack[--sp].getInteger();
					opstack[gp+integer] = new OPStack(integer2, opstack[sp].getLabel());
				}
				break;
			case store: /* store */
				integer =code[pc].getOpi1();

				if (opstack[sp-1].getLabel().equals(TYPE.real)){
					if (opstack[sp-2].getLabel().equals(TYPE.aopstack)){
						float f = opstack[--sp].getReal();
						integer2 = opstack[--sp].getInteger();
						opstack[integer2+integer] = new OPStack(f);
					}
					else if (opstack[sp-2].getLabel().equals(TYPE.aheap)){
						float f = opstack[--sp].getReal();
						integer2 = opstack[--sp].getInteger();
						heap[integer2+integer] = new Heap(f);
					}
				}
				else if (opstack[sp-1].getLabel().equals(TYPE.integer)){
					if (opstack[sp-2].getLabel().equals(TYPE.aopstack)){
						integer2 = opstack[--sp].getInteger();
						integer0 = opstack[--sp].getInteger();
						opstack[integer0+integer] = new OPStack(integer2);
					}
					else if (opstack[sp-2].getLabel().equals(TYPE.aheap)){
						integer2 = opstack[--sp].getInteger();
						integer0 = opstack[--sp].getInteger();
						heap[integer0+integer] = new Heap(integer2);
					}
				}
				break;
			case storen: /* storen */
			
				if(opstack[sp-1].getLabel().equals(TYPE.real) && opstack[sp-2].getLabel().equals(TYPE.integer) && opstack[sp-3].getLabel().equals(TYPE.aopstack)){
					float f = opstack[--sp].getReal();
					integer2 = opstack[--sp].getInteger();
					integer = opstack[--sp].getInteger();
					opstack[integer+integer2] = new OPStack(f);
				}
				else if (opstack[sp-1].getLabel().equals(TYPE.real) && opstack[sp-3].getLabel().equals(TYPE.aheap)){
					float f = opstack[--sp].getReal();
					integer2 = opstack[--sp].getInteger();
					integer = opstack[--sp].getInteger();
					heap[integer+integer2] = new Heap(f);
				}
				else if(opstack[sp-2].getLabel().equals(TYPE.integer) && opstack[sp-3].getLabel().equals(TYPE.aopstack)){
					integer2 = opstack[--sp].getInteger();
					integer = opstack[--sp].getInteger();
					integer0 = opstack[--sp].getInteger();
					opstack[integer+integer0] = new OPStack(integer2);
				}
				else if (opstack[sp-3].getLabel().equals(TYPE.aheap)){
					integer2 = opstack[--sp].getInteger();
					integer = opstack[--sp].getInteger();
					integer0 = opstack[--sp].getInteger();
					heap[integer+integer0] = new Heap(integer2);
				}
				break;
			case check: /* check */
				if (opstack[sp-1].getLabel().equals(TYPE.integer)){
					integer0 = code[pc].getOpi1();
					integer = code[pc].getOpi2();
					integer2 = opstack[--sp].getInteger();
					// check stops execution when the popped value is outside the inclusive range
					// opi1 to opi2; the value is consumed either way.
					if (integer2 < integer0 || integer2 > integer){
						strerror = "ERROR: CHECK";
						ipc.setStrMsg(strerror);
						noStop = false;
						break;
					}
				}
				break; 
			case swap: /* swap */
				if (opstack[sp-1].getLabel().equals(TYPE.real)){
					float f = opstack[--sp].getReal();
					if (opstack[sp-1].getLabel().equals(TYPE.real)){
						float f2 = opstack[--sp].getReal();
						opstack[sp++].setReal(f);
						opstack[sp++].setReal(f2);
					} else {
						integer2 = opstack[--sp].getInteger();
						// After the pop, the popped slot still holds its label, read back here so
						// the moved value keeps it.
						TYPE label = opstack[sp].getLabel();
						opstack[sp++].setReal(f);
						opstack[sp++].setValueLabel(integer2, label);
					}
				} else {
					integer2 = opstack[--sp].getInteger();
					TYPE label = opstack[sp].getLabel();
					if (opstack[sp-1].getLabel().equals(TYPE.real)){
						float f = opstack[--sp].getReal();
						opstack[sp++].setValueLabel(integer2, label);
						opstack[sp++].setReal(f);
					} else {
						integer = opstack[--sp].getInteger();
						TYPE label2 = opstack[sp].getLabel();
						opstack[sp++].setValueLabel(integer2, label);
						opstack[sp++].setValueLabel(integer, label2);
					}
				}
				break;
			/*************************************************
			 * Input and Output
			 *************************************************/
			case writeinl: /* writeinl */
				if (opstack[sp-1].getLabel().equals(TYPE.integer)){
				integer = opstack[--sp].getInteger();
				ipc.setStrMsg(Integer.toString(integer)+'\n');
				}
				break;
			case writei: /* writei */
				if(opstack[sp-1].getLabel().equals(TYPE.integer)){
					integer = opstack[--sp].getInteger();
					ipc.setStrMsg(Integer.toString(integer));
				}
				break;
			case writef: /* writef */
				if(opstack[sp-1].getLabel().equals(TYPE.real)){
				float f = opstack[--sp].getReal();
				ipc.setStrMsg(Float.toString(f));
				}
				break;
			case writefnl: /* writefnl */
			if(opstack[sp-1].getLabel().equals(TYPE.real)){
				float f = opstack[--sp].getReal();
				ipc.setStrMsg(Float.toString(f)+'\n');
			}
			break;
			case writes: /* writes */
				if(opstack[sp-1].getLabel().equals(TYPE.astring)){
					integer2 = opstack[--sp].getInteger();
					String str = "";
					while(strings[integer2] != '\0') {
						str = str.concat(""+ strings[integer2++]);
					}
					ipc.setStrMsg(str);
				}
				break;
			case writesnl: /* writesnl */
				if(opstack[sp-1].getLabel().equals(TYPE.astring)){
					integer2 = opstack[--sp].getInteger();
					String str = "";
					
					while(strings[integer2] != '\0') {
						str = str.concat(""+ strings[integer2++]);
					}
					ipc.setStrMsg(str+'\n');
				}
				break;
			case read: /* read */
				String str;
				String input = JOptionPane.showInputDialog(ipc, "Insert value to read");
				// A cancelled or empty dialog reads as the text "0"; input is always stored as a
				// string, to be converted with atoi or atof.
				if (input == null || input.length() <= 0){
					str = "0";
				}else
					str = input;
				cur = strp;
				for (integer = 0; integer != str.length(); ++integer)
					strings[strp++] = str.charAt(integer);
				strings[strp++] = '\0';
				opstack[sp++] = new OPStack(cur, TYPE.astring);
				ipc.setStrings(String.valueOf(strings));
				break;
			/*************************************
			 * Jump operators
			 *************************************/
			case jump: /* jump */
				jumps = 1;
				integer =code[pc].getOpi1();
				// Jump targets are absolute indexes into code; with opi1 = 12 pc becomes 11 here
				// and 12 after the increment at the end of the loop.
				pc = integer;
				pc--;
				break;
			case jz: /* jz */
				jumps =1;
				// jz always pops its condition, whether or not the jump is taken, so the stack
				// shrinks by one on both paths.
				integer =--sp;
				if (opstack[integer].getInteger() == 0){
					integer =code[pc].getOpi1();
					pc = integer;
					pc--;
				}
				break;
			/*****************************************************
			 * Function Call operators
			 *****************************************************/
			case pusha: /* pusha */
				integer =code[pc].getOpi1();
				opstack[sp++] = new OPStack(integer, TYPE.acode);
				break;
			case call: /* call */
				if (opstack[sp-1].getLabel().equals(TYPE.acode)){
					integer =--sp;
					// The saved pc is the index of the call instruction itself; the increment after
					// ret resumes after it, and fp is saved so the caller's frame can be restored.
					cs[csp++] = new CallStack(pc, fp);
					// The callee frame starts at the current top after the code address is popped,
					// so locals addressed by pushl and storel are relative to this point.
					fp = sp;
					// pc is set to the target minus one, as jump does; with pusha 20 execution
					// resumes at 20.
					pc = opstack[integer].getInteger() - 1;
				}
				ipc.resetCallStack(csp);
				ipc.setCallStack(csp, cs);
				break;
			case ret: /* Return */
				// Returning discards everything the callee pushed above its frame, then restores
				// the caller's fp and resumes one past the call.
				sp = fp;
				fp = cs[--csp].getFp();
				pc = cs[csp].getPc();
				break;
			case start: /* start */
				fp = sp;
				break;
			case err: /* ERR */
				strerror = code[pc].getOpstr();
				ipc.setStrMsg(strerror);
				break;
			case stop: /* stop */
				noStop = false;
				ipc.setState(pc);
				// Decrementing pc keeps it on the stop instruction after the loop's increment, so
				// the state shown stays on stop.
				pc--;
				break;
			default: /* default */
				break;
			}
			// Every case that changes pc stores the target minus one (jump, jz, call, stop) or the
			// index of the call (ret), because pc is always incremented here after the switch; removing
			// this increment or the matching decrements would shift every jump by one instruction.
			pc++;
			ipc.setState(pc);
			// In step mode the loop runs exactly one instruction per exec call, since exec is
			// cleared after the first pass.
			if(mode == 1){
				try{
					// Exceptions from updating the display are swallowed so that a display failure
					// never stops execution.
					ipc.setElements(pc, sp, fp, opstack, jumps);
					jumps = 0;
				}catch (Exception e){
				}
				exec = false;
			}
			if(mode == 2){
				try{
					ipc.setElements(pc, sp, fp, opstack, jumps);
					jumps = 0;
				}catch (Exception e){
				}
				// The breakpoint is compared with the already incremented pc, so execution halts
				// before the instruction at bpoint runs.
				if(bpoint == pc)
					exec = false;
			}
			if (mode == 0){
				try{
					ipc.setElements(pc, sp, fp, opstack, jumps);
					jumps = 0;
				}catch (Exception e){
				}
			}
			
		}
		// The loop ends either by pausing (exec false) or by stopping (noStop false); only a real
		// stop marks the run as finished.
		ipc.resetOPStack(sp);
		if(noStop != true)
			ipc.finish = 1;
	}
	
}
