/*
 * Gathers messages per thread, in insertion order without duplicates, until drained;
 * throwMessageBagException drains them and throws a new instance of the given class carrying the
 * list, but only when any were collected.
 */
package com.meldaria.dao.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public class ThreadMessage {

    private static ThreadLocal localMessages = new ThreadLocal() {
        protected synchronized Object initialValue() {
            return new LinkedHashSet();
        }
    };

    public synchronized static void addMessage(String message) {
        Set threadMessages = (Set)localMessages.get();
        threadMessages.add(message);
    }

    public synchronized static ArrayList getMessageList() {
        Set threadMessages = (Set)localMessages.get();
        ArrayList messages = new ArrayList();
        messages.addAll(threadMessages);
        threadMessages.clear();
        return messages;
    }

    public synchronized static void throwMessageBagException (Class exceptionClass) throws Exception {
        ArrayList messages = getMessageList();
        if (messages != null && messages.size() > 0) {
            // The class needs an accessible no-argument constructor, and it must implement
            // MessageBag and extend Exception for these casts.
            MessageBag messageBag = (MessageBag)exceptionClass.newInstance();
            messageBag.setMessageList(messages);
            throw (Exception)messageBag;
        }
    }

}
