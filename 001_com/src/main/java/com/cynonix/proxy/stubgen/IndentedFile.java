package com.cynonix.proxy.stubgen;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * A source file written line by line, each line indented by the current depth.
 */
public class IndentedFile {
	private static final String INDENT = "\t";

	private PrintWriter out;
	private int depth = 0;
	/**
	 * This tells whether the next print starts a line, so the indent is written once per line even
	 * across several print calls.
	 */
	private boolean lineStart = true;

	/**
	 * Creates the file and the directories above it.
	 */
	public IndentedFile(String fileName) throws IOException {
		File file = new File(fileName);
		if (file.getParentFile() != null)
			file.getParentFile().mkdirs();
		out = new PrintWriter(new FileWriter(file));
	}

	public void print(String s) {
		if (lineStart) {
			for (int i = 0; i < depth; i++)
				out.print(INDENT);
		}
		out.print(s);
		lineStart = false;
	}

	public void println(String s) {
		print(s);
		println();
	}

	public void println() {
		out.println();
		lineStart = true;
	}

	public void indentPlus() {
		depth++;
	}

	public void indentMinus() {
		// Depth never drops below zero, so an extra indentMinus is ignored.
		if (depth > 0)
			depth--;
	}

	public void close() throws IOException {
		out.close();
		// PrintWriter never throws on a write and only records the failure, so the error is
		// checked after close.
		if (out.checkError())
			throw new IOException("could not write the file");
	}
}
