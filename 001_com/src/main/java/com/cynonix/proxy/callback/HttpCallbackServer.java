/*
 * Server-side queue of callback requests that a remote client drains by long polling. push adds a
 * request and wakes a waiting popAll through the sync lock. popAll waits up to pendingTime when
 * the queue is empty, then takes a batch, dropping expired JMS messages on the way. Replies come
 * back through setResult and are matched to their request id by getResult.
 */
package com.cynonix.proxy.callback;

import com.cynonix.proxy.Log;
import com.cynonix.proxy.Marshalable;
import com.cynonix.proxy.server.FIFOStack;

import java.util.Hashtable;
import java.util.Vector;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;

public class HttpCallbackServer implements CallbackServer
{
    static final long DEFAULT_CALLBACK_PENDING_TIME = 60000L;

    protected FIFOStack stack = new FIFOStack();
    protected FIFOStack resultStack = new FIFOStack();
    protected MessageListener listener = null;
    protected long pendingTime = DEFAULT_CALLBACK_PENDING_TIME;

    public HttpCallbackServer(Hashtable env)
    {
        // A missing or non-numeric pending time keeps the 60000 ms default, because
        // Integer.parseInt throws NumberFormatException on null and on bad text.
        try {pendingTime = Integer.parseInt((String) env.get("com.cynonix.proxy.callback.pending.time"));} catch(NumberFormatException nfe) {}
    }

    public void push(Object o)
    {
        stack.push(o);
        // Notifies under sync, so a popAll sleeping on an empty queue returns at once instead of
        // waiting out pendingTime.
        synchronized(sync)
        {
            sync.notify();
        }
    }

    public Object peek()
    {
        return stack.peek();
    }

    public int getSize()
    {
        return stack.size();
    }

    public Object pop()
    {
        Object obj = stack.pop();
        if(obj instanceof Marshalable)
        {
            Marshalable data = (Marshalable)obj;
            Object[] os = data.getArguments();
            // A request whose only argument is a JMS message is skipped once its expiration has
            // passed, and the next entry is popped in its place; an expiration of 0 never expires.
            // For example, with expiration 5000 and a current time of 6000 the message is dropped.
            // A JMSException keeps the message.
            if((os != null) && (os.length == 1) && (os[0] instanceof Message)) {
                Message msg = (Message)os[0];
                try {
                    long expiration = msg.getJMSExpiration();
                    if(expiration > 0 && System.currentTimeMillis() > expiration) {
                        Log.debug("[HttpCallbackServer]:pop: Message Expired: " + msg.toString());
                        obj = pop();
                    }
                } catch(JMSException e)
                {
                    Log.debug("[HttpCallbackServer]:pop: Exception: "+e.getMessage());
                }
            }
        }
        return obj;
    }

    /**
     * Lock object used only for the wait in popAll and the notify in push.
     */
    private Object sync = new Integer(0);
    long startTime=0;
    public Vector popAll()
    {
        synchronized(sync)
        {
            // Waits just once, so it returns after a push, after pendingTime (60000 ms by default)
            // or on interrupt, even if the queue is still empty.
            if(getSize()==0)
            try {sync.wait(pendingTime);} catch (InterruptedException ie) {
                Log.info("[HttpCallbackServer] popAll: INTERRUPTED "+ie.getMessage());
            }
        }
        Vector res = new Vector();
        long time = System.currentTimeMillis();
        // Collects until pop yields null. Once 10 or more requests are collected, it also stops
        // when 100 ms have passed since the wait ended.
        while(res.size() < 10 || (System.currentTimeMillis() - time < 100))
        {
            Thread.yield();
            Object obj = pop();
            if(obj == null)
                break;
            res.addElement(obj);
        }
        Log.debug("[HttpCallbackServer]: popAll: result: "+res.size()+" request(s)");
        for(int i=0;i<res.size();i++)
        {
            Marshalable data = (Marshalable)res.elementAt(i);
            Object[] os = data.getArguments();
            for(int j=0;os!=null&&j<os.length;j++)
            {
                String s = os[j] == null ? null : os[j].getClass().getName();
                Log.debug("  arg" + j + ":" + s );
            }
        }
        return res;
    }

    public synchronized void clear()
    {
        stack.clear();
    }

    public synchronized void setResult(Object o)
    {
        resultStack.push(o);
    }

    public synchronized Object getResult(Object o)
    {
        Marshalable data = (Marshalable) o;
        Marshalable res = null;
        for(int i = 0; i < resultStack.size(); i++)
        {
            res = (Marshalable) resultStack.elementAt(i);
            // Linear search for the first stored reply with the same request id; that reply is
            // removed and returned, and null is returned when none matches.
            if(data.getRequestId() != res.getRequestId())
            {
                res = null;
                continue;
            }
            resultStack.remove(i);
            break;
        }
        return res;
    }


    public void setMessageListener(MessageListener _listener)
    {
        listener = _listener;
    }

    public void fireMessageListener(Message message)
    {
        if(listener != null)
        {
            listener.onMessage(message);
        }
    }

}
