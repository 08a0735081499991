/*
 * Stand-in do bloqueio de recursos do framework de aplicacao: um recurso bloqueado fica com a
 * transacao da thread ate ela terminar.
 */
package br.com.meldaria.jape.dao;

import br.com.meldaria.jape.util.TXManagerUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class TXLock {

    private static TXLock singleton = new TXLock();

    // recurso => thread cuja transacao detem o bloqueio
    private Map owners = new HashMap();

    public static TXLock getSingleton() {
        return singleton;
    }

    /**
     * Espera ate que nenhuma outra transacao detenha o recurso; sem transacao aberta retorna logo.
     */
    public synchronized void lockResource(String resource) throws InterruptedException {
        if (!TXManagerUtil.hasActiveTX()) {
            return;
        }

        Thread current = Thread.currentThread();

        while (owners.containsKey(resource) && owners.get(resource) != current) {
            wait();
        }

        owners.put(resource, current);
    }

    /**
     * Libera os recursos da transacao da thread corrente.
     */
    public synchronized void releaseAll() {
        Iterator ite = owners.values().iterator();

        while (ite.hasNext()) {
            if (ite.next() == Thread.currentThread()) {
                ite.remove();
            }
        }

        notifyAll();
    }
}
