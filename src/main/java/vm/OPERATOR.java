package vm;

/**
 * The cvm instructions, each named as it is written in a program.
 */
public enum OPERATOR {
	/**
	 * valueOf in Code matches these names exactly, so renaming a constant changes what programs
	 * may write.
	 */
	add, sub, mul, div, mod, not, inf, infeq, sup, supeq,
	fadd, fsub, fmul, fdiv, fcos, fsin, finf, finfeq, fsup, fsupeq,
	padd, concat, alloc, allocn, free, equal,
	atoi, atof, itof, ftoi, stri, strf,
	pushi, pushn, pushf, pushs, pushg, pushl, pushsp, pushfp, pushgp,
	load, loadn, dup, dupn, pop, popn, storel, storeg, store, storen, check, swap,
	writeinl, writei, writef, writefnl, writes, writesnl, read,
	jump, jz, pusha, call, ret, start, err, stop
}
