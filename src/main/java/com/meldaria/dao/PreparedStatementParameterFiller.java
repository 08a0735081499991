/*
 * Serializable callback that binds parameters on a PreparedStatement for a given int mode.
 */
package com.meldaria.dao;

import java.io.Serializable;
import java.sql.PreparedStatement;

public interface PreparedStatementParameterFiller extends Serializable {
    public void fillParameters(PreparedStatement stmt, int modo) throws Exception;
}
