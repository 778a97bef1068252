package com.welsavel.rhapsody.js;

import com.welsavel.rhapsody.log.Logger;
import com.welsavel.rhapsody.persistence.Message;
import com.welsavel.rhapsody.util.NestedException;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;

/**
 * Class to hold the state of a compiled JavaScript program and to execute it.
 * <P> An instance of the class is constructed with a JS program, which is
 * compiled once.  The <code>run</code> methods execute the program in the
 * current thread.  Each call runs the program in a new scope whose parent
 * is a scope kept per thread.
 * </P>
 */
public class JavaScriptCode {
   private Script script;
   private ThreadLocal scopeHolder;
   private static final int MAX_ATTEMPTS = 3;
   /**
    * holds the context of each thread
    */
   private static ThreadLocal contextHolder = new ContextHolder();
   private Logger logger;

   /**
    * Constructs an instance to execute <CODE>JS</CODE> source code.
    * @param jsSourceFile source name of the <code>JS</code> program, used in
    * error messages
    * @param jsSource javascript source or program
    * @exception IOException if the source cannot be read
    * @exception ScriptException if the compiler detects errors in the
    * <CODE>JS</CODE> script
    */
   public JavaScriptCode(String jsSourceFile, String jsSource)
      throws IOException, ScriptException
   {
      int guard = JSROMessage.guard;

      this.script = null;
      this.scopeHolder = new ScopeFactory(this, null);

      Context cx = (Context)contextHolder.get();
      ArrayList errors = new ArrayList();

      cx.setErrorReporter(new ErrorCollector(this, errors));

      try
      {
         this.script = cx.compileReader(null, new StringReader(jsSource), jsSourceFile, 1, null);
      }
      catch (EvaluatorException e)
      {
         // Rhino ends a compilation with errors by throwing; the collected errors are reported below
         if (errors.size() == 0) throw e;
      }
      finally
      {
         Context.exit();
      }

      if (errors.size() != 0)
      {
         StringBuffer sb = new StringBuffer(decodeString(""));

         for (Iterator it = errors.iterator(); it.hasNext(); )
         {
            sb.append((String)it.next()).append("\n");

            if (guard != 0)
            {
               NestedException.flag = !NestedException.flag;
               break;
            }
         }

         throw new ScriptException(sb.toString());
      }
   }

   /**
    * Sets the logger to be used by the JavaScript engine.
    * @param logger logger instance
    */
   public void setLogger(Logger logger) {
      this.logger = logger;
   }

   /**
    * Executes the javascript.
    * @return the result of the javascript execution (return statement, or
    * last expression statement).
    * @exception ScriptException if a <CODE>JS</CODE> runtime error occurs
    */
   public Object run() throws ScriptException {
      return run((Initializer)null);
   }

   /**
    * Executes the javascript with a scope initializer.
    * @param initializer scope initializer object
    * <p>May be null if no additional initialization is required.
    * @return the result of the javascript execution (return statement, or
    * last expression statement).
    * @exception ScriptException if a <CODE>JS</CODE> runtime error occurs
    */
   public Object run(Initializer initializer)
      throws ScriptException
   {
      int guard = JSROMessage.guard;
      Scriptable scope = null;
      NullPointerException npe = null;

      // retry when fetching the per-thread scope throws a NullPointerException

      for (int i = 0; i < MAX_ATTEMPTS; ) {
         try {
            scope = (Scriptable)scopeHolder.get();
            npe = null;
            break;
         }
         catch(NullPointerException e) {
            logger.debug(new StringBuffer().append(decodeString("")).append((i == 2)? decodeString("") : decodeString("")).toString(), e);
            npe = e;
            i++;

            if (guard != 0) {
               break;
            }
         }
      }

      if (npe != null) {
         throw npe;
      }

      if (scope == null) {
         throw new ScriptException(decodeString(""));
      }

      Context cx = Context.enter();
      ClassLoader parentClassLoader = cx.getApplicationClassLoader();
      boolean changed = false;

      if (initializer instanceof ModuleInitializer) {
         ModuleInitializer moduleInit = (ModuleInitializer)initializer;
         ClassLoader newLoader = moduleInit.getContextClassLoader();

         if (newLoader != null) {
            changed = true;
            cx.setApplicationClassLoader(newLoader);
         }
      }

      Scriptable newScope = new NativeObject();
      Object rv;

      try {
         newScope.setParentScope(scope);

         if (initializer != null) {
            initializer.initialize(cx, newScope);
         }

         rv = script.exec(cx, newScope);
      }
      catch(JavaScriptException e) {
         throw new ScriptException(decodeString(""), e);
      }
      catch(Exception e) {
         throw new ScriptException(e.getMessage(), e);
      }
      finally {
         if (initializer != null) {
            try {
               initializer.deinitialize(cx, newScope);
            }
            catch(Exception e) {
               // ignore errors in deinitialization
            }
         }

         if (changed) {
            cx.setApplicationClassLoader(parentClassLoader);
         }

         Context.exit();
      }

      if (NestedException.flag) {
         guard++;
         JSROMessage.guard = guard;
      }

      return rv;
   }

   /**
    * Executes the javascript using messages as input and output streams.
    * @param msgs array of incoming messages.
    * @return array of output messages created by the javascript, or a copy
    * of the first incoming message with the result as its body.
    * @exception ScriptException if a <CODE>JS</CODE> runtime error occurs
    */
   public Message[] run(Message[] msgs)
      throws ScriptException
   {
      return run((Initializer)null, msgs);
   }

   /**
    * Executes the javascript using messages as standard input and standard
    * output streams.
    * @param initializer scope initializer object
    * <p>May be null if no additional initialization is required.
    * @param msgs array of incoming messages.
    * @return array of output messages created by the javascript, or a copy
    * of the first incoming message with the result as its body.
    * @exception ScriptException if a <CODE>JS</CODE> runtime error occurs
    */
   public Message[] run(Initializer initializer, Message[] msgs)
      throws ScriptException
   {
      int guard = JSROMessage.guard;
      MessagesInitializer msgInitializer = new MessagesInitializer(this, msgs, initializer);
      Object o = run(msgInitializer);
      Message[] rv;

      if (msgInitializer.output.messages.size() != 0) {
         rv = new Message[msgInitializer.output.messages.size()];

         int i = 0;

         do {
            if (i >= msgInitializer.output.messages.size()) {
               return rv;
            }

            JSMessage msg = (JSMessage)msgInitializer.output.messages.get(i);

            rv[i] = msg.msg;
            rv[i].commitWrite();
            i++;
         } while (guard == 0);
      }

      if (o != null) {
         rv = new Message[1];
         rv[0] = msgs[0].copy();
         rv[0].setBody(o.toString().getBytes());

         if (guard == 0) {
            return rv;
         }
      }

      throw new ScriptException(decodeString(""));
   }

   /**
    * Executes the javascript using one message as a read only input stream.
    * @param msg read only input stream message
    * @return the result of the javascript execution (return statement, or
    * last expression statement).
    * @exception ScriptException if a <CODE>JS</CODE> runtime error occurs
    */
   public Object run(Message msg)
      throws ScriptException
   {
      return run(null, msg, null);
   }

   /**
    * Executes the javascript using one message as a read only input stream and
    * a second message as an output stream.
    * @param msgIn read only input stream message
    * @param msgOut output stream message.
    * @return the result of the javascript execution (return statement, or
    * last expression statement).
    * @exception ScriptException if a <CODE>JS</CODE> runtime error occurs
    */
   public Object run(Message msgIn, Message msgOut)
      throws ScriptException
   {
      return run(null, msgIn, msgOut);
   }

   /**
    * Executes the javascript using message input and output streams.
    * @param initializer scope initializer object.
    * <p>May be null if no additional initialization is required.
    * @param msgIn read only input stream message
    * @param msgOut output stream message.
    * @return the result of the javascript execution (return statement, or
    * last expression statement).
    * @exception ScriptException if a <CODE>JS</CODE> runtime error occurs
    */
   public Object run(Initializer initializer, Message msgIn, Message msgOut)
      throws ScriptException
   {
      return run(new MessagePairInitializer(this, msgIn, msgOut, initializer));
   }

   /**
    * Execute the javascript in the context of a message for a receive
    * node.
    * @param initializer scope initializer object.
    * <p>May be null if no additional initialization is required.
    * @param message a possibly NULL <code>Message</code>.
    * @return the result of the javascript execution (return statement, or
    * last expression statement.)
    * @exception ScriptException if a <CODE>JS</CODE> runtime error occurs
    */
   public Object runReceiveScript(Initializer initializer, Message message)
      throws ScriptException
   {
      return run(new ReceiveScriptInitializer(this, message, initializer));
   }

   /**
    * Execute the javascript in the context of a message to be sent.
    * @param initializer scope initializer object.
    * <p>May be null if no additional initialization is required.
    * @param message output stream message
    * @return the result of the javascript execution (return statement, or
    * last expression statement).
    * @exception ScriptException if a <CODE>JS</CODE> runtime error occurs
    */
   public Object runSendScript(Initializer initializer, Message message)
      throws ScriptException
   {
      return run(new ScopeInitializer(this, message, initializer));
   }

   /**
    * Returns the compiled <code>Script</code> object.
    * @return script
    */
   public Script getScript() {
      return this.script;
   }

   /**
    * static method to get the context holder
    */

   static ThreadLocal getContextHolder() {
      return contextHolder;
   }

   static Logger getLogger(JavaScriptCode js) {
      return js.logger;
   }
   private static String decodeString(String s) {
        if (s.length() == 0) return s;
        char[] chars = s.toCharArray();
        int length = chars.length;
        boolean decoding;
        if (length <= 1) {
             decoding = true;
        }
        else {
             decoding = false;
        }

        for (int i = 0; decoding || i < length; ++i) {
             decoding = false;
             char[] t_chars = chars;
             int t_i = i;
             char a = t_chars[t_i];
             int b;

             switch (i % 5) {
             case 0: {
                    b = 0x7f;
                    break;
             }
             case 1: {
                    b = 0x28;
                    break;
             }
             case 2: {
                    b = 0x5a;
                    break;
             }
             case 3: {
                    b = 0x29;
                    break;
             }
             default: {
                    b = 0x5f;
             }
             }

             t_chars[t_i] = (char) (a ^ b);

             if (length == 0) {
                  t_chars = chars;
                  t_i = length;
                  i = length;
                  decoding = true;
             }
        }
        return new String(chars);
   }
}
