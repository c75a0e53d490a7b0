package com.cynonix.proxy.httpserver;

import com.cynonix.proxy.Log;
import com.cynonix.proxy.util.Util;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
* The ClassServer is used to serve the files
* to the clients when the class files are not found in the CLASSPATH.
*/
public class ClassFileServer extends ClassServer {
	private String classpath;

	private static int DefaultServerPort = 2001;

	/**
	 * Constructs a ClassFileServer.
	 *
	 * @param _port port number to bind the server to
	 * @param _classpath classes directory path
	 *
	 */
	public ClassFileServer(int _port, String _classpath) {
		super(_port);
		classpath = Util.correctPath(_classpath);
	}

	/**
	 * Returns an array of bytes containing the bytes for
	 * the file represented by the argument <b>path</b>.
	 *
	 * @return the bytes for the file.
	 * @exception ClassNotFoundException if the file corresponding
	 * to path is missing or empty.
	 */
	public byte[] getBytes(String path) throws IOException, ClassNotFoundException {
		Log.debug("[ClassFileServer]: reading: "+path);
		// Dots become directory separators, so classpath "/cls" and path "a.b.C" give
		// "/cls/a/b/C.class" on Unix.
		String fileName = classpath + File.separator +
			path.replace('.', File.separatorChar) + ".class";

		File f = new File(fileName);
		// File.length() is 0 for a missing file, so a missing file and an empty file both end as
		// ClassNotFoundException.
		int length = (int) f.length();
		if (length == 0) {
			throw(new ClassNotFoundException("ClassFileServer: " +
						fileName + " file not found"));
		} else {
			FileInputStream fin = new FileInputStream(f);
			DataInputStream in = new DataInputStream(fin);

			byte[] bytecodes = new byte[length];
			try {
				// Reads exactly length bytes, or throws EOFException if the file is now shorter.
				in.readFully(bytecodes);
			} finally {
				// Closing the DataInputStream also closes the underlying FileInputStream.
				in.close();
			}
			return bytecodes;
		}
	}

	/**
	 * Main method to create the class server that reads the
	 * class files. This method instantiates a ClassFileServer
	 * with the port and classpath given on the command line.
	 */
	public static void main(String args[]) {
		// A missing or non-numeric first argument silently keeps the default port 2001.
		int port = DefaultServerPort;
		String classpath = "";
		if (args.length >= 1) {
			try {
				port = Integer.parseInt(args[0]);
			} catch (NumberFormatException nfe){}
		}
		if (args.length >= 2) {
			classpath = args[1];
		}
		try {
			ClassFileServer server = new ClassFileServer(port, classpath);
			server.start();
		} catch (IOException e) {
			Log.debug("[ClassFileServer]: Unable to start ClassServer: " +
				e.getMessage());
			e.printStackTrace();
		}
	}


}
