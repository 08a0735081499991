/*
 * Stand-in do registro de atualizacoes do framework de aplicacao: quais tabelas a transacao
 * corrente atualizou.
 */
package br.com.meldaria.jape.dao;

import br.com.meldaria.jape.util.TXManagerUtil;

import java.util.Set;

public class TXUpdateRegistry {

    /**
     * Sem transacao aberta nao ha o que registrar.
     */
    public static void registryTableUpdate(String tableName) {
        Set tables = TXManagerUtil.getUpdatedTables();

        if (tables != null) {
            tables.add(tableName);
        }
    }

    public static boolean isTableUpdatedOnCurrentTX(String tableName) {
        Set tables = TXManagerUtil.getUpdatedTables();
        return tables != null && tables.contains(tableName);
    }
}
