/*
 * Lets ThreadMessage give its collected message list to the exception it creates.
 */
package com.meldaria.dao.util;

import java.util.ArrayList;

public interface MessageBag {
    public void setMessageList(ArrayList arrayList);

    public ArrayList getMessageList();
}
