/*
 * Server-side queue for callback requests and their replies: requests go in with push and out with
 * peek, pop or popAll, replies go through setResult and getResult, plus a JMS listener hook.
 */
package com.cynonix.proxy.callback;

import java.io.Serializable;
import java.util.Vector;

import javax.jms.Message;
import javax.jms.MessageListener;

public  interface CallbackServer extends Serializable
 {
     public int getSize();
     public void push(Object data);
     public Object peek();
     public Object pop();
     public Vector popAll();
     public void clear();
     public void setResult(Object data);
     public Object getResult(Object data);
     public void setMessageListener(MessageListener listener);
     public void fireMessageListener(Message message);
 }
