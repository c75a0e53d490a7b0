package com.cynonix.samples.ejb.test;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.URL;
import java.util.Properties;

import javax.swing.JFrame;

/**
 * Plays the applet host's part for PerformanceApplet, which no Java release since 9 hosts:
 * a window, the applet's parameters and code base, init and start.
 * <br>Usage: java [-D&lt;java.properties&gt;] com.cynonix.samples.ejb.test.PerformanceAppletFrame [codeBase] [name=value ...]
 * <br><i>codeBase</i> - the applet's code base, whose host and port make the default provider URL. Default http://localhost:8080/
 */
public class PerformanceAppletFrame implements AppletStub {
  Properties parameters = new Properties();
  URL codeBase;

  public PerformanceAppletFrame(String[] args) throws Exception {
    codeBase = new URL("http://localhost:8080/");
    for(int i = 0; i < args.length; i++) {
      // Only the first '=' splits, so a value may itself contain '='. An argument without '=' is
      // the code base, and a later one overrides an earlier one.
      int p = args[i].indexOf('=');
      if(p == -1) codeBase = new URL(args[i]);
      else parameters.setProperty(args[i].substring(0, p), args[i].substring(p + 1));
    }
  }

  public boolean isActive() { return true; }
  /**
   * With no page, the document base is the code base.
   */
  public URL getDocumentBase() { return codeBase; }
  public URL getCodeBase() { return codeBase; }
  public String getParameter(String name) { return parameters.getProperty(name); }
  /**
   * There is no applet context, so the applet must not rely on one.
   */
  public AppletContext getAppletContext() { return null; }
  public void appletResize(int width, int height) {}

  public static void main(String[] args) throws Exception {
    PerformanceApplet applet = new PerformanceApplet();
    // The stub is set before init, so getParameter and getCodeBase already work inside init.
    applet.setStub(new PerformanceAppletFrame(args));
    JFrame frame = new JFrame("JProxy Performance Test");
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    frame.getContentPane().add(applet);
    frame.setSize(520, 420);
    // init and start run before the window is shown.
    applet.init();
    applet.start();
    frame.setVisible(true);
  }
}
