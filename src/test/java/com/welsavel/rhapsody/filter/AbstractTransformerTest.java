/*
 * Checks that each concurrent doProcessMessage call on one AbstractTransformer sees its own
 * message through getMessage. When the first thread's transform sees its message, it signals
 * firstInside and then waits on secondDone. Meanwhile the main thread transforms the second
 * message to the end. Only after that does the first transform read getMessage again, so a message
 * shared between the calls would show up there as the second message.
 */
package com.welsavel.rhapsody.filter;

import static org.junit.Assert.assertSame;

import com.welsavel.rhapsody.persistence.Message;
import com.welsavel.rhapsody.persistence.SimpleMessageBody;
import com.welsavel.rhapsody.util.Configuration;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

public class AbstractTransformerTest {

    private static Message message(String text) throws Exception {
        Message message = new Message(new SimpleMessageBody());
        message.writeBody(text.getBytes("ISO-8859-1"));
        message.commitWrite();
        return message;
    }

    /**
     * The timeout ends the test if a latch is never counted down.
     */
    @Test(timeout = 20000)
    public void concurrentTransformsEachSeeTheirOwnMessage() throws Exception {
        final Message first = message("first");
        final Message second = message("second");
        final CountDownLatch firstInside = new CountDownLatch(1);
        final CountDownLatch secondDone = new CountDownLatch(1);
        final Message[] seenByFirst = new Message[1];
        final AbstractTransformer transformer = new AbstractTransformer("transformer") {
            public void doConfigure(Configuration config) {
            }

            public String[] getPropertyList() {
                return new String[0];
            }

            public void transform(InputStream in, OutputStream out) {
                if (getMessage() == first) {
                    firstInside.countDown();
                    try {
                        secondDone.await();
                    } catch (InterruptedException e) {
                        // An interrupt ends this transform early and leaves seenByFirst null,
                        // which fails the assertion.
                        return;
                    }
                    seenByFirst[0] = getMessage();
                }
            }
        };
        Thread firstThread = new Thread() {
            public void run() {
                try {
                    transformer.doProcessMessage(new Message[] {first});
                } catch (Exception e) {
                    // The error ends only the first thread; the main thread then finds seenByFirst
                    // still null.
                    throw new RuntimeException(e);
                }
            }
        };
        firstThread.start();
        firstInside.await();
        transformer.doProcessMessage(new Message[] {second});
        secondDone.countDown();
        firstThread.join();
        assertSame(first, seenByFirst[0]);
    }
}
