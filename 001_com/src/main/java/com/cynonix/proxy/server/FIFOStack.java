package com.cynonix.proxy.server;

import java.util.Stack;

/**
 * THis is special fifo stack
 */
public class FIFOStack extends Stack {

  // Appends an item to the end of this stack. 
	public Object push(Object o) {
		// Appending at the end while peek and pop work on index 0 makes this first-in, first-out,
		// despite extending Stack.
		addElement(o);
		return o;
	}

  // Looks at the oldest item without removing it; null if empty. 
	public Object peek() {

		Object o = null;

		if (size() > 0)
			o = elementAt(0);
		return o;
	}

  // Removes the oldest item and returns it; null if empty. 
	public Object pop() {

		Object o = peek();

		if (size() > 0)
			removeElementAt(0);
		return o;
	}
}
