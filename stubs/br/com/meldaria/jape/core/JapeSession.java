/*
 * Stand-in da sessao do framework de aplicacao (nao disponivel fora do servidor de aplicacao):
 * apenas o membro que a biblioteca chama.
 */
package br.com.meldaria.jape.core;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

public class JapeSession {

    /**
     * Abre uma conexao a partir de ds; jndiName apenas identifica o DataSource.
     */
    public static Connection openJDBCConnection(String jndiName, DataSource ds) throws SQLException {
        return ds.getConnection();
    }
}
