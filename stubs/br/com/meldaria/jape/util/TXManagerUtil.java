/*
 * Stand-in do gerenciador de transacoes do framework de aplicacao: uma transacao por thread,
 * aberta e encerrada pela parte do container (beginTX, endTX).
 */
package br.com.meldaria.jape.util;

import br.com.meldaria.jape.dao.TXLock;

import java.util.HashSet;
import java.util.Set;

public class TXManagerUtil {

    // Tabelas atualizadas pela transacao aberta na thread; null quando nao ha transacao.
    private static ThreadLocal updatedTables = new ThreadLocal();

    public static void beginTX() {
        if (hasActiveTX()) {
            throw new IllegalStateException("Já existe uma transação aberta nesta thread.");
        }

        updatedTables.set(new HashSet());
    }

    /**
     * Encerra a transacao da thread: esquece as tabelas atualizadas e libera seus bloqueios.
     */
    public static void endTX() {
        updatedTables.set(null);
        TXLock.getSingleton().releaseAll();
    }

    public static boolean hasActiveTX() {
        return updatedTables.get() != null;
    }

    /**
     * As tabelas atualizadas pela transacao corrente, ou null sem transacao aberta.
     */
    public static Set getUpdatedTables() {
        return (Set) updatedTables.get();
    }
}
