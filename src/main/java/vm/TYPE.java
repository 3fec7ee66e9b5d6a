package vm;

/**
 * Labels of the values held in the operand stack and in the heap.
 */
public enum TYPE {
	/**
	 * hallocked and hfree mark heap cells that alloc reserved and those that are free.
	 */
	integer, real, acode, aheap, astring, aopstack, hallocked, hfree
}
