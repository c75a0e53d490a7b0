package com.cynonix.proxy.httpserver;

import com.cynonix.proxy.Log;
import com.cynonix.proxy.callback.CallbackClient;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * This abstract class implements the minimum requirements to
 * provide class file hosting capabilities to any RMI application.
 */
public abstract class ClassServer implements Runnable {
	/**
	 * Volatile because stop() and isRunning() are called from other threads than the accept loop.
	 */
	private volatile boolean isStopping = false;
	private volatile boolean isRunning = false;

	/**
	 * port to bind the server to
	 */
	 protected int port;

	/**
	  * server socket the server listens to
	  */
	  protected ServerSocket server = null;
	public CallbackClient callbackClient=null;

	  /**
	   * Constructs a ClassServer.
	   *
	   * @param _port port number to bind the server to
	   *
	   */
	protected ClassServer(int _port) {
		port = _port;
	}

	/**
	 * Returns an array of bytes containing the bytes for
	 * the class represented by the argument <b>path</b>.
	 *
	 * @param path the class we want to load
	 * @return the bytecodes for the class
	 * @exception ClassNotFoundException if the class corresponding
	 * to <b>path</b> could not be loaded.
	 */
	public abstract byte[] getBytes(String path) throws IOException, ClassNotFoundException;

	public boolean isRunning() {
		return isRunning;
	}

	/**
	 * Starts a thread and waits for requests from clients
	 *
	 */
	public void start() throws IOException {
		//Check if server is already running
		if(isRunning) return;

		isRunning = true;
		isStopping = false;

		if(server==null) {
			server = new ServerSocket(port);
			// A one-second accept timeout wakes the loop each second so it can see isStopping.
			server.setSoTimeout(1000);
		}
		new Thread(this).start();
	}

	public void stop() {
		if(!isRunning()) return;
		isStopping = true;
	}

	public void setCallbackClient(CallbackClient cc) {
		callbackClient=cc;
	}

	public void run() {
		while(true) {
			Socket socket;
			try {
				socket = server.accept();
			} catch(InterruptedIOException ie) {
			   // The stop request is only acted on at the next accept timeout. The socket is then
			   // closed and nulled, so a later start() binds a new one.
			   if(isStopping) {
			   	  isStopping = false;
			   	  isRunning = false;		
			   	  try {
					server.close();
					server=null;
			   	  } catch (IOException e2) {
			   	  	Log.error("[ClassServer]: Cannnot close server socket: " );
			   	  	e2.printStackTrace();
			   	  }
			   	  Log.info("[ClassServer]: Class Server stopped. ");
				  return;
			   } else {
			   	  continue;
			   }
			} catch (IOException e) {
                Log.info("[ClassServer]: Class Server died: " );
                e.printStackTrace();
                return;
			}
			System.out.println("[ClassServer]: request from "+socket.getInetAddress().getHostName() );
			// a new thread accepts the next connection while this one serves the request
			new Thread(this).start();
			try {Thread.sleep(100);}catch(Exception e) {};
			DataOutputStream out = null;
			try {
				out = new DataOutputStream(socket.getOutputStream());
				try {
					DataInputStream in = new DataInputStream(socket.getInputStream());
					String path = getPath(in);
					System.out.println("[ClassServer]: path: "+path );

					byte[] bytecodes = null;
					// For example, "GET /x/polling.class HTTP/1.0" gives path "x.polling", which
					// gets an empty 200 reply without any file being read.
					if(path.trim().endsWith("polling")) {
						bytecodes = new byte[0];
					} else {
						bytecodes = getBytes(path);
					}
					try {
						out.writeBytes("HTTP/1.0 200 OK\r\n");
						out.writeBytes("Content-Length: " + bytecodes.length +
										"\r\n");
						out.writeBytes("Content-Type: application/java\r\n\r\n");
						out.write(bytecodes);
						out.flush();
					} catch (IOException ie) {}

				} catch (Exception e) {
					// Any failure here, including ClassNotFoundException and "Malformed Header",
					// is sent as a 400 with the exception message as the reason phrase.
					out.writeBytes("HTTP/1.0 400 " + e.getMessage() + "\r\n");
					out.writeBytes("Content-Type: text/html\r\n\r\n");
					out.flush();
				}
			} catch (IOException ex) {
				System.out.println("ClassServer: error writing response: "+ex.getMessage());
				ex.printStackTrace();
			} finally {
				try {
					socket.close();

				} catch (IOException e) {
				}
			}
			// A thread that has served a request never loops back to accept.
			return;
		}
	}

	/**
	 * Reads an HTTP request from the given DataInputStream, and
	 * returns the path of the file being requested.
	 */
	private static String getPath(DataInputStream dis) throws IOException {
		String command = "";
		String param = "";
		int index;
		BufferedReader br = new BufferedReader(new InputStreamReader(dis));
		String line = br.readLine();
		String path = "";

		index = line.indexOf("/");
		if(index>=0) {
			command=line.substring(0,index).trim();
			param=line.substring(index+1,line.length()).trim();
			System.out.println("[ClassServer]: "+command+"/"+param );
			if(command.equals("GET")) {
				index = param.indexOf(".class ");
				if(index>=0) {
					path=param.substring(0,index);
					path=path.replace('/','.');
				}
			}

		}
		// Header lines are read and dropped up to the blank line; readLine has already stripped
		// the line terminators.
		while (true) {
			line = br.readLine();
			if (line.length() == 0 || line.charAt(0) == '\r'
					|| line.charAt(0) == '\n')
				break;
		}
		if (path.length() != 0)
			return path;
		else
			throw new IOException("Malformed Header");
	}

}
