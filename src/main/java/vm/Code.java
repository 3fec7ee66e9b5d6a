package vm;

/**
 * One loaded cvm instruction: its operator and its operands.
 */
public class Code {

	/**
	 * The instruction's operator
	 */
	private OPERATOR operator;
	/**
	 * Integer operands (check takes two)
	 */
	private int opi1, opi2;
	/**
	 * Real operand of pushf
	 */
	private float opf;
	/**
	 * String operand of pushs and err
	 */
	private String opstr;
	/**
	 * The instruction as written in the program
	 */
	private String text;

	/**
	 * Reads one line of cvm code: the operator's name, then its operands separated by blanks
	 * @param line the line
	 * @throws IllegalArgumentException when the line is no instruction
	 */
	public Code(String line){
		// Trimming first lets leading and trailing blanks pass; an empty line gives an empty name,
		// which valueOf refuses as unknown.
		text = line.trim();
		// Limit 2 keeps the operand text whole, so a string such as "a  b" keeps its inner blanks.
		String words[] = text.split("\\s+", 2);
		String rest = words.length > 1 ? words[1] : "";
		try{
			operator = OPERATOR.valueOf(words[0]);
		}catch (IllegalArgumentException e){
			throw new IllegalArgumentException("unknown operator '" + words[0] + "'");
		}
		try{
			switch(operator){
			// Each takes exactly one integer: "pushi 1 2" fails because parseInt gets "1 2".
			case pushi: case pushn: case pushg: case pushl: case load: case dup: case pop:
			case storel: case storeg: case store: case alloc: case jump: case jz: case pusha:
				opi1 = Integer.parseInt(rest);
				break;
			case check:
				String bounds[] = rest.split("\\s+");
				// Exactly two bounds; "check 1" splits into one part and is refused.
				if (bounds.length != 2)
					throw new NumberFormatException();
				opi1 = Integer.parseInt(bounds[0]);
				opi2 = Integer.parseInt(bounds[1]);
				break;
			case pushf:
				opf = Float.parseFloat(rest);
				break;
			case pushs: case err:
				// The length test refuses a lone quote, which both starts and ends with one.
				if (rest.length() < 2 || !rest.startsWith("\"") || !rest.endsWith("\""))
					throw new NumberFormatException();
				opstr = rest.substring(1, rest.length() - 1);
				break;
			default:
				// Operators without operands must have nothing after the name, so "add 1" is
				// refused.
				if (!rest.isEmpty())
					throw new NumberFormatException();
			}
		}catch (NumberFormatException e){
			// Operand failures leave as IllegalArgumentException, the same as an unknown operator.
			throw new IllegalArgumentException("bad or missing operand in '" + text + "'");
		}
	}

	public OPERATOR getOperator(){
		return operator;
	}

	public int getOpi1(){
		return opi1;
	}

	public int getOpi2(){
		return opi2;
	}

	public float getOpf(){
		return opf;
	}

	public String getOpstr(){
		return opstr;
	}

	/**
	 * The instruction as written, for the IPC's listing
	 */
	public String toString(){
		return text;
	}
}
