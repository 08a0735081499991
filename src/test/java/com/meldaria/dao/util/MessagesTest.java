/*
 * Checks the per-thread message stores: PersistenceTierMessages keeps each thread's messages apart
 * and hands them out once, and ThreadMessage throws what it gathered inside a MessageBag
 * exception.
 */
package com.meldaria.dao.util;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Mensagens por thread da camada de persistencia e o MessageBag.
 */
public class MessagesTest {

    /**
     * Passed by class to throwMessageBagException, which fills its list through setMessageList.
     */
    public static class BagException extends Exception implements MessageBag {
        private ArrayList messages;

        public void setMessageList(ArrayList messages) {
            this.messages = messages;
        }

        public ArrayList getMessageList() {
            return messages;
        }
    }

    @Test
    public void persistenceMessagesBelongToTheirThreadAndArePoppedOnce() throws Exception {
        final PersistenceTierMessages messages = PersistenceTierMessages.getSingleton();
        messages.popMessages();
        messages.pushMessage("um");
        Thread other = new Thread() {
            public void run() {
                messages.pushMessage("outra thread");
            }
        };
        other.start();
        // join ensures the other thread has pushed before the pop, so the absence of its message
        // is a real result.
        other.join();
        messages.pushMessage("dois");
        assertEquals(Arrays.asList(new Object[] {"um", "dois" }), messages.popMessages());
        assertTrue(messages.popMessages().isEmpty());
    }

    @Test
    public void collectedMessagesAreThrownOnceInAMessageBag() throws Exception {
        // Nothing has been collected at this point, so this call returns without throwing.
        ThreadMessage.throwMessageBagException(BagException.class);
        ThreadMessage.addMessage("a");
        ThreadMessage.addMessage("b");
        ThreadMessage.addMessage("a");

        try {
            ThreadMessage.throwMessageBagException(BagException.class);
            fail();
        } catch (BagException e) {
            // The repeated "a" is kept once, in first-added order.
            assertEquals(Arrays.asList(new Object[] {"a", "b" }), e.getMessageList());
        }

        // Throwing also empties the thread's list.
        assertTrue(ThreadMessage.getMessageList().isEmpty());
    }
}
