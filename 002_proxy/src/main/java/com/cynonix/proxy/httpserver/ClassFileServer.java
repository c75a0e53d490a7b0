package com.cynonix.proxy.httpserver;

import com.cynonix.proxy.Helper;
import com.cynonix.proxy.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * A very simple ClassServer implementation that reads class files
 * from the file system.
 *
 */

public class ClassFileServer extends ClassServer {
    private  String classpath;

    private static int DefaultServerPort = 2001;

    public ClassFileServer(int port, String classpath) {
        super(port);
        this.classpath = Helper.correctPath(classpath);
    }

	/**
	 * Read file content as byte array.
	 * @param name - full class name (package separated by dots)
	 * @return byte array with file content
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	public byte[] getBytes(String name)
        throws IOException, ClassNotFoundException
    {
		Log.debug("[ClassFileServer]: reading: " + name);
        // read the class file bytes
        String fileName = classpath + File.separator +
            name.replace('.', File.separatorChar) + ".class";

        File f = new File(fileName);
        // File.length() gives 0 for a missing file, so a missing file and an empty file both end
        // up as ClassNotFoundException. Sizes above Integer.MAX_VALUE do not fit this int cast.
        int length = (int)f.length();
        if (length == 0) throw new ClassNotFoundException("ClassFileServer: " + fileName + " file not found");
        FileInputStream fin = new FileInputStream(f);
        DataInputStream in = new DataInputStream(fin);

        byte[] bytecodes = new byte[length];
        try {
            // readFully reads exactly length bytes and throws EOFException if the file is shorter.
            // The finally block closes the stream in both cases.
            in.readFully(bytecodes);
        } finally {
            in.close();
        }

        return bytecodes;
    }

    
	/**
	 * Runs HTTP server for serving class files.
	 * @param args
	 */
    public static void main(String args[])
    {
        // With no arguments the server listens on port 2001 and uses an empty classpath.
        int port = DefaultServerPort;
        String classpath = "";

        if (args.length >= 1) {
            try {
                // A non-numeric port argument is ignored and port 2001 is kept.
                port = Integer.parseInt(args[0]);
            } catch (NumberFormatException nfe) {}
        }

        if (args.length >= 2)
            classpath = args[1];

        try {
            ClassFileServer server = new ClassFileServer(port, classpath);
            server.start();
        } catch (IOException e) {
			Log.debug("[ClassFileServer]: Unable to start ClassServer: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
