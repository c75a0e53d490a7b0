/*
 * Swing applet front end for PerformanceClient. init builds a fixed-position form whose naming
 * factory and provider URL fields are prefilled from applet parameters. The Test button runs
 * action, which checks the loop and byte counts, initializes the client from the two fields on
 * first use, runs one timed echo test and appends the result to the log area. The client stays
 * initialized across presses until stop destroys it.
 */
package com.cynonix.samples.ejb.test;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Simple Remote Client Applet to test performance.
 */
public class PerformanceApplet extends JApplet {
  JTextArea message = new JTextArea();
  JTextArea comment = new JTextArea();
  JTextField naming  = new JTextField();
  JTextField providerUrl = new JTextField();
  JTextField numberOfLoops = new JTextField();
  JTextField numberOfBytes = new JTextField();
  JPanel panel = new JPanel();

  /**
   * Performance test client.
   */
  PerformanceClient client = new PerformanceClient();

  /**
   * Empty constructor.
   */
  public PerformanceApplet() {
  }

  /**
   * Replaces all occurrences of oldStr in str with newStr.
   */
  public static String replaceInString(String str, String oldStr, String newStr) {
    // Scans left to right from oldIndex, copying the text before each match and then the
    // replacement; matches never overlap because the scan resumes after each match. For example,
    // replacing "@host@" with "srv" in "@host@:@port@" finds index 0, appends "" and "srv",
    // resumes at 6, finds nothing and appends ":@port@", giving "srv:@port@".
    int newIndex = 0;
    int oldIndex = 0;

    StringBuffer res = new StringBuffer("");

    while(true) {
      newIndex = str.indexOf(oldStr, oldIndex);
      if(newIndex == -1) break;
      res.append(str.substring(oldIndex, newIndex));
      res.append(newStr);
      oldIndex = newIndex + oldStr.length();
    }
    res.append(str.substring(oldIndex));

    return new String(res);
  }

  /**
   * Called by the system.
   */
  public void init() {
    getContentPane().add(panel);
    showComponents();
    comment.setText("JProxy Performance Test");
    message.setText("[log info:]\r\n");
  }

  /**
   * Called by the system.
   */  
  public void start() {}

  /**
   * Called by the system.
   */
  public void stop() {
    // Only an initialized client holds a session to remove; destroy also clears the flag, so the
    // next Test press looks the bean up again.
    if(client.isInitialized) {
      try {
        client.destroy();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Called by the system.
   */
  public void destroy() {
    System.out.println("In applet finalizer!");
  }
        
  /**
   * Can return applet information. Applet information.
   */
  public String getAppletInfo() {
    return "Applet Information";
  }
        
  /**
   * Can return information about parameters. Parameters Information.
   */
  public String[][] getParameterInfo() {
    return null;
  }

  /**
   * Initializes components.
   */
  void showComponents() {
    panel.setBackground(Color.white);
    // With a null layout each component is placed by its own setBounds; x is the left margin, w
    // the usable width (480 for the 500-pixel design), and y moves down after each row.
    panel.setLayout(null);

    Font f = new Font("Arial", Font.BOLD, 20);
    String fn = f.getName();

    f = new Font(fn, Font.PLAIN, 14);
    int y, x = 10, w = 500 - 2*x;

    // set JTextField for "Comments:"
    comment.setFont(f);
    comment.setBounds(x, y = 10, w, 60);
    comment.setEnabled(false);
    panel.add(comment);
    y += 75;

    // JTextField to show java.naming.factory.initial name
    JLabel rem1 = new JLabel("1. \"java.naming.factory.initial\":");
    rem1.setBounds(x, y, 200, 20);
    panel.add(rem1);
    naming.setFont(f);
    naming.setBounds(x + 200, y, w - x - 200, 20);
    // append JProxy specific naming factory
    String n = getParameter("java.naming.factory.initial");
    if(n == null) n = "com.cynonix.proxy.NamingContextFactory";
    naming.setText(n);
    panel.add(naming);
    y += 25;

    // JTextField to show java.naming.provider.url
    JLabel rem2 = new JLabel("2. \"java.naming.provider.url\":");
    rem2.setBounds(x, y, 200, 20);
    panel.add(rem2);
    providerUrl.setFont(f);
    providerUrl.setBounds(w - 200, y, 200, 20);
    // append current host name
    String url = getParameter("java.naming.provider.url");
    // Without the parameter the URL is a template whose @host@ and @port@ markers are filled from
    // the code base; when the code base URL has no explicit port, getPort returns -1 and the
    // marker becomes empty, so "@host@:@port@" yields "hostname:".
    if(url == null) url = "@host@:@port@";
    int i = url.indexOf("@host@");
    if(i != -1) url = replaceInString(url, "@host@", getCodeBase().getHost());
    i = url.indexOf("@port@");
    if(i != -1) url = replaceInString(url, "@port@", (getCodeBase().getPort() != -1) ? ("" + getCodeBase().getPort()) : "");
    providerUrl.setText(url);
    panel.add(providerUrl);
    y += 25;

    // set JTextField for "number of loops"
    JLabel rem5 = new JLabel("3. Number of loops (1-100):");
    rem5.setBounds(x, y, 200, 20);
    panel.add(rem5);
    numberOfLoops.setFont(f);
    numberOfLoops.setBounds(w - 40, y, 40, 20);
    numberOfLoops.setText("1");
    panel.add(numberOfLoops);
    y += 25;

    // set JTextField for "number of bytes"
    JLabel rem3 = new JLabel("4. Number of bytes (0-100000):");
    rem3.setBounds(x, y, 200, 20);
    panel.add(rem3);
    numberOfBytes.setFont(f);
    numberOfBytes.setBounds(w - 80, y, 80, 20);
    numberOfBytes.setText("10000");
    panel.add(numberOfBytes);
    y += 25;

    // set "Test" button.
    JButton testButton = new JButton("Test");
    testButton.setFont(f);
    testButton.setBounds(w - 100, y, 100, 20);
    panel.add(testButton);
    testButton.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e) {
        // Each press appends whatever action returns: a validation message, an error, or the
        // client's log.
        message.setText(message.getText() + "\r\n" + action());
      }
    });
    y += 25;

    // set Message.
    message.setFont(f);
    message.setBackground(Color.lightGray);
    message.setEditable(false);
    JScrollPane sb = new JScrollPane();
    sb.getViewport().add(message);
    sb.setBounds(x, y, w - x, 125);
    panel.add(sb);
  }

  /**
   * Called when "Test" button pressed.
   */
  String action() {
    try {
      // A parse failure or a count above the limit returns a message at once, before the byte
      // count is parsed or the client is used.
      client.loops = Integer.parseInt(numberOfLoops.getText().trim());
      if(client.loops > 100) throw new Exception();
    } catch(Exception e) {
      return "Wrong #_of_loops parameter!\r\n";
    }

    try {
      client.bytes = Integer.parseInt(numberOfBytes.getText().trim());
      if(client.bytes > 100000) throw new Exception();
    } catch(Exception e) {
      return "Wrong #_of_bytes parameter!\r\n";
    }

    try {
      // The environment is read from the fields only on the first press after creation or stop, so
      // edits made while the client is initialized have no effect.
      if(!client.isInitialized) {
        client.env.setProperty("java.naming.provider.url", providerUrl.getText().trim());
        client.env.setProperty("java.naming.factory.initial", naming.getText().trim());
        System.out.println(client.env);
        client.init();
      }
      client.test();
    } catch(Exception e) {
      // Failures go to the console and are shown instead of the log.
      e.printStackTrace();
      return "Error: " + e + "\r\n";
    }

    // The client's log grows by one block per test run, so the returned text holds every block
    // produced so far, preceded by any stored error text.
    return (client.error == null ? "" : client.error) + client.log;
  }
}
