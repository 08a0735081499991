/*
 * Maps an EJB entity bean's DBColumn fields, whose names start with "map", onto one database table
 * and builds the SQL at runtime for loading, inserting, updating, deleting and finding rows. The
 * first construction finds those fields by reflection and builds a RuntimeMetaData, which the
 * subclass stores through its abstract accessor; later instances reuse the field list kept in it.
 * The container lifecycle calls drive the work: ejbLoad fills the dataColumns frame from the row
 * cache or the database, ejbStore writes dirty non-key columns, and ejbRemove deletes the row.
 * Finders build a SELECT from RuntimeMetaData fragments, bind parameters and return primary keys,
 * and can also cache whole rows when fat keys are on. The needReload flag and the lastLoad time
 * decide whether the frame must be reread before a value object is built from it.
 */
package com.meldaria.dao;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.TXLock;
import br.com.meldaria.jape.dao.TXUpdateRegistry;
import br.com.meldaria.jape.util.TXManagerUtil;

import com.meldaria.dao.client.pk.GenericPK;
import com.meldaria.dao.client.vo.FieldVO;
import com.meldaria.dao.client.vo.GenericVO;
import com.meldaria.dao.dbcolumns.DBColumn;
import com.meldaria.dao.dbcolumns.DBColumnMetaData;
import com.meldaria.dao.dbcolumns.RuntimeMetaData;
import com.meldaria.dao.util.PersistenceTierMessages;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ejb.EJBException;
import javax.ejb.EntityContext;
import javax.ejb.FinderException;
import javax.ejb.NoSuchEntityException;
import javax.ejb.RemoveException;

/**
 * Classe base de todas as classes DAO
 */
public abstract class AbstractDAO {
	
	/**
	 * Set by loadMappingFields to the last column whose isAutoIncrement is true; while it is null,
	 * runAutoIncrement returns at once.
	 */
	private DBColumn autoIncrement = null;
	/**
	 * Container context; it supplies the primary key and receives setRollbackOnly when a write or
	 * load fails.
	 */
	private EntityContext ejbContext = null;
	/**
	 * Primary key cached on activation and cleared on passivation and unsetEntityContext;
	 * loadPrimaryKeys reads it from the context again when it is null.
	 */
	private GenericPK primaryKeyObj = null;

	/**
	 * The row frame: every mapped column, sorted. Slot i matches result-set column i+1 and DataRow
	 * slot i, so the metadata SQL must list its columns in this same order.
	 */
	private DBColumn[] dataColumns = null;
	/**
	 * Foreign-key columns kept in field order; unlike the other two arrays, this one is never
	 * sorted.
	 */
	private DBColumn[] dataColumnsFK = null;
	/**
	 * Primary-key columns, sorted. This order sets both the parameter order in
	 * setPKValuesInStatement and findPrimaryKey and the value order passed to buildPrimaryKey.
	 */
	private DBColumn[] dataColumnsPK = null;

	/**
	 * Set after an insert, after a foreign-key column is updated, or when the current transaction
	 * changed this table; it makes ejbLoad skip the row cache and buildValueObject reload.
	 */
	private boolean needReload = false;
	/**
	 * Gate for serverConsole; while it is false, no failing SQL is printed.
	 */
	private boolean writeConsole = false;
	
	/**
	 * Time in milliseconds of the last successful ejbLoad, compared with the metadata's last cache
	 * invalidation.
	 */
	private long lastLoad;
	private static SimpleDateFormat dbDateFormat = new SimpleDateFormat("''dd-MM-yyyy''");

	public DBColumn getAutoIncrement() {
		return autoIncrement;
	}

	public DBColumn[] getDataColumns() {
		return dataColumns;
	}

	public DBColumn[] getDataColumnsFK() {
		return dataColumnsFK;
	}

	public DBColumn[] getDataColumnsPK() {
		return dataColumnsPK;
	}

	/**
	 * Public view of the protected pool-size hook, so a subclass override is seen from outside;
	 * the default is 100.
	 */
	public int getDefaultDataRowPoolSize() {
		return getDataRowPoolSize();
	}

	public String getDefaultFindersFilter() {
		return getFindersFilter();
	}

	public void setEntityContext(EntityContext ctx) throws EJBException {
		ejbContext = ctx;
	}

	/**
	 * Exposes the useFatKey hook; the load and find paths below read RuntimeMetaData.isUseFatKey()
	 * instead.
	 */
	public boolean isFatKey() {
		return useFatKey();
	}

	/**
	 * tableName is used as the default table of every column and to build the metadata.
	 */
	public AbstractDAO(String tableName) {
		
		try {
			// Runs before reflection because reflectFields and loadMappingFields read each
			// DBColumn value out of its field, so the subclass must have assigned them by then.
			init();
			
			// Only while no metadata is stored does reflection and building happen; every later
			// instance takes the field list already kept in the metadata.
			if (getRuntimeMetaData() == null) {
				/* Executado enquanto ainda nao existe RuntimeMetaData definido para o bean:
				   os campos de mapeamento sao obtidos via reflexao e o RuntimeMetaData e construido */
				ReflectedFieldInfo fields = reflectFields();
				// Columns are bound to this instance first, because DAORuntimeBuilder receives
				// this object and reads its arrays.
				loadMappingFields(tableName, fields);
				DAORuntimeBuilder builder = new DAORuntimeBuilder(this, tableName, getDescription());
				RuntimeMetaData meta = builder.getRuntime();
				// The reflected field list is stored so later constructors can skip reflection.
				meta.setListOfFields(fields);
				setRuntimeMetaData(meta);
			} else {
				 // Carga das propriedades do bean abstrato
				loadMappingFields(tableName, getRuntimeMetaData().getListOfFields());
			}
		} catch (Exception e) {
			// Any failure here, including a bean with no mapping fields or no primary key, ends
			// construction with a RuntimeException whose cause is the original error.
			RuntimeException error = new RuntimeException("Erro no construtor do DAO :" + e.getMessage());
			error.initCause(e);
			throw error;
		}
	}

	public void ejbActivate() throws EJBException {
		// Caches the key so loadPrimaryKeys need not read it from the context.
		primaryKeyObj = (GenericPK) ejbContext.getPrimaryKey();
	}

	/**
	 * Fills the frame either from a cached row or from the database, and records when that
	 * happened.
	 */
	public void ejbLoad() throws EJBException, RemoteException {
		try {
			RuntimeMetaData meta = getRuntimeMetaData();

			// With fat keys, finders have already cached whole rows by key, so a cache hit avoids
			// a SELECT unless needReload forces one.
			if (meta.isUseFatKey()) {
				// Com fat key, os dados da linha podem estar no cache do RuntimeMetaData
				GenericPK pk = getPrimaryKeyObj();
				DataRow row = meta.getRowDataFromCache(pk);

				if (row != null && !needReload) {
					refreshColumns(row);
				} else {
					loadFromDatabase();
				}
			} else {
				loadFromDatabase();
			}

			// Reset only after a successful load; lastLoad is later compared with the metadata's
			// cache-invalidation time in buildValueObject.
			needReload = false;
			lastLoad = System.currentTimeMillis();
		} catch (DAOException e) {
			// A missing row or SQL failure reaches the container as NoSuchEntityException; an
			// EJBException from loadPrimaryKeys passes through unchanged.
			NoSuchEntityException error = new NoSuchEntityException(e.getMessage());
			error.initCause(e);
			throw error;
		}
	}

	public void ejbPassivate() {
		// Drops the key and empties the column values, but keeps the column objects so the
		// instance can be activated again.
		primaryKeyObj = null;
		clearDataFrame();
	}

	public void ejbRemove() throws RemoveException, EJBException, RemoteException {
		try {
			// Any failure, including a delete that affects other than one row, becomes a
			// RemoveException.
			deleteDatabaseRow();
		} catch (Exception e) {
			RemoveException error = new RemoveException(e.getMessage());
			error.initCause(e);
			throw error;
		}
	}

	public void ejbStore() throws EJBException, RemoteException {
		try {
			// Issues no SQL when no non-key column is dirty.
			updateToDatabase();
		} catch (DAOException e) {
			NoSuchEntityException error = new NoSuchEntityException(e.getMessage());
			error.initCause(e);
			throw error;
		}
	}

	public void unsetEntityContext() throws EJBException {
		// The hook runs before the arrays are cleared, so a subclass can still reach its columns
		// there.
		beforeDestroy();
		dataColumns = null;
		dataColumnsPK = null;
		dataColumnsFK = null;
		ejbContext = null;
		primaryKeyObj = null;
		autoIncrement = null;
	}

	/**
	 * The subclass owns where RuntimeMetaData is stored; the constructor takes a null result to
	 * mean that the metadata has not been built yet.
	 */
	protected abstract void setRuntimeMetaData(RuntimeMetaData metadata);
	protected abstract RuntimeMetaData getRuntimeMetaData();
	protected abstract void beforeDestroy();
	protected abstract String getDescription();
	/**
	 * Receives the key values in dataColumnsPK order from getPrimaryKeysFromResultSet, but the
	 * whole row in dataColumns order from the fat-key finder.
	 */
	protected abstract GenericPK buildPrimaryKey(Object[] dBColumns);
	protected abstract void init();

	// Implementados na classe base
	protected Connection getConnection() throws DAOException {
		// Opens a JDBC connection through the JapeSession JNDI name and the data source named in
		// the metadata; each caller closes it in its finally block with closeResources.
		Connection c = null;

		try {
			c = JapeSession.openJDBCConnection(
					"java:/MGEDS", getRuntimeMetaData().getDataSource());
		} catch (Exception e) {
			throw new DAOException(null, e);
		}

		return c;
	}

	/**
	 * Default pool size reported by getDefaultDataRowPoolSize.
	 */
	protected int getDataRowPoolSize() {
		return 100;
	}

	protected String getFindersFilter() {
		return null;
	}

	protected int getMaxResultSize() {
		return 0;
	}

	protected int getQueryTimeout() {
		return 0;
	}

	/**
	 * Turns on printing of the last SQL text when an operation fails.
	 */
	protected void setWriteConsole(boolean writeConsole) {
		this.writeConsole = writeConsole;
	}

	/**
	 * Metodo utilizado para se construir um GenericVO via reflexao.
	 * 
	 * @param voClass Classe do GenericVO a ser criado
	 * @return Uma instancia de um GenericVO.
	 * @throws DAOException Erro ao recarregar os dados ou ao construir o GenericVO.
	 */
	protected GenericVO buildValueObject(Class voClass) throws DAOException {
		// Builds a value object from the frame, reloading first whenever the frame may be stale.
		try {
			RuntimeMetaData rmd = getRuntimeMetaData();
			ValueObjectBuilder voBuilder = rmd.getVOBuilder();
			
			// The registry is only consulted inside an active transaction; outside one, needReload
			// and the invalidation time alone decide.
			if (TXManagerUtil.hasActiveTX()) {
				/* Caso exista uma transacao aberta, devemos verificar se ela acusou
				alteracoes na tabela que pertence a este DAO. Se houve, nao podemos confiar
				no conteudo da dataframe deste DAO e devemos recarregar do banco. */
				if (TXUpdateRegistry.isTableUpdatedOnCurrentTX(rmd.getTableName())) {
					needReload = true;
				}
			}
			
			// Example: if the cache was invalidated at time 5000 and this instance last loaded at
			// 4000, then 5000 > 4000 and ejbLoad runs before the value object is built.
			if (needReload || rmd.getLastCacheInvalidation() > lastLoad) {
				// Sua instancia esta desatualizada...
				ejbLoad();
			}
			
			// Any failure, including a failed reload, comes back as a DAOException that carries
			// the original cause.
			return voBuilder.buildValueObject(voClass, dataColumns);
		} catch (Exception e) {
			DAOException error = new DAOException(e.getMessage());
			error.initCause(e);
			throw error;
		}
	}

	/**
	 * Passes false, the same flag the load paths use when they copy database values into the
	 * frame.
	 */
	protected void clearDataFrame() {
		int size = dataColumns.length;
		for (int i = 0; i < size; i++) {
			dataColumns[i].setData(null, false);
		}
	}

	/**
	 * Closes in the order result set, statement, connection; each step swallows its own exception
	 * so the later closes still run, and any argument may be null.
	 */
	protected void closeResources(Connection c, Statement stmt, ResultSet rset) {
		try {
			if (rset != null)
				rset.close();
		} catch (Exception ignored) {
		}

		try {
			if (stmt != null)
				stmt.close();
		} catch (Exception ignored) {
		}

		try {
			if (c != null)
				c.close();
		} catch (Exception ignored) {
		}
	}

	/**
	 * Inserts the frame as a new row, sending only columns that are non-null and dirty.
	 */
	protected void createRowAtDatabase() throws DAOException {

		ArrayList dirty = null;
		DBColumn column = null;
		Connection c = null;
		PreparedStatement pstmt = null;
		String tableName = getRuntimeMetaData().getTableName();
		StringBuffer buf = null;
		String sql = null;
		String lastSql = null;

		try {
			c = getConnection();
			// The key is generated on the same connection before columns are collected, so the
			// generated value is already in the frame when the column list is built.
			runAutoIncrement(c);
			// Applies column defaults and returns the non-null dirty columns; null columns are
			// left out of the INSERT.
			dirty = getNoNullforCreate();

			// A frame with nothing to insert fails here instead of running an INSERT with no
			// columns.
			if (dirty == null || dirty.size() == 0) {
				throw new SQLException("As colunas do bean não foram inicializadas adequadamente para inclusão.");
			}

			buf = new StringBuffer(200);
			buf.append("INSERT INTO ");
			buf.append(tableName);
			buf.append(" (");

			// Example: for dirty columns CODIGO and NOME this builds "INSERT INTO T (CODIGO,NOME)
			// VALUES (?,?)", binding values in the same list order.
			for (int i = 0, size = dirty.size(); i < size;) {
				column = (DBColumn)dirty.get(i);
				buf.append(column.getMappingColumn());

				if (++i < size) {
					buf.append(',');
				}
			}

			buf.append(") VALUES (");

			for (int i = 0, size = dirty.size(); i < size;) {
				buf.append('?');

				if (++i < size) {
					buf.append(',');
				}
			}

			buf.append(')');
			sql = buf.toString();
			lastSql = sql;
			pstmt = c.prepareStatement(sql);

			for (int i = 0, size = dirty.size(); i < size; i++) {
				column = (DBColumn)dirty.get(i);
				pstmt.setObject(i+1,  column.getData());
			}

			// Any update count other than 1 is treated as a failure.
			if (pstmt.executeUpdate() != 1) {
				SQLWarning warning = pstmt.getWarnings();
				throw new Exception("Erro ao inserir '" + getClass().getName()
						+ "': " + warning.getMessage());
			}

			// Todas as colunas modificadas foram processadas, podemos limpar estas flags
			for (int i = 0, size = dirty.size(); i < size; i++) {
				((DBColumn)dirty.get(i)).makeClear();
			}

			// The frame as a whole is marked clean, and needReload makes the next load reread the
			// stored row instead of trusting the frame or the row cache.
			makeClean();
			needReload = true;
		} catch (Exception e) {
			// Logs the SQL if enabled and marks the transaction rollback-only before wrapping the
			// error.
			serverConsole(lastSql);
			ejbContext.setRollbackOnly();
			throw new DAOException(null, e);
		} finally {
			closeResources(c, pstmt, null);
		}
	}

	/**
	 * Deletes by primary key; key values are bound from parameter 1, and exactly one deleted row
	 * counts as success.
	 */
	protected void deleteDatabaseRow() throws DAOException {
		Connection c = null;
		PreparedStatement pstmt = null;
		String lastSql = null;

		try {
			c = getConnection();
			lastSql = getRuntimeMetaData().getDeleteSQL();
			pstmt = c.prepareStatement(getRuntimeMetaData().getDeleteSQL());
			setPKValuesInStatement(pstmt, 1);

			if (pstmt.executeUpdate() != 1) {
				throw new Exception("Erro ao deletar linha");
			}
		} catch (Exception e) {
			serverConsole(lastSql);
			ejbContext.setRollbackOnly();
			throw new DAOException(null, e);
		} finally {
			closeResources(c, pstmt, null);
		}
	}

	protected Collection findAll() throws DAOException {
		// Calls the two-argument form directly with no filter, so no date-literal scan happens.
		return findAll(null, null);
	}
	
	/**
	 * Replaces quoted date literals in the filter with parameters. Example: "DTNEG > '05-03-2015'"
	 * becomes "DTNEG > ?", bound to a Timestamp parsed with the dd-MM-yyyy pattern.
	 */
	protected Collection findAll(String filter) throws DAOException {
		
		// Deve ser feita a verificacao das literais de data, labels do tipo '01-01-2015'.
		// Estas expressoes sao substituidas por parametros na String SQL fornecida
		// pelo filtro, caso existam...
		Pattern p = Pattern.compile("('[\\d]{2}-[\\d]{2}-[\\d]{4}')");
		// Matches each quoted group of two, two and four digits separated by hyphens; the quotes
		// are part of the match and of the parse pattern.
		Matcher m = p.matcher(filter);
		Collection matches = new ArrayList();
		
		while (m.find()) {
			matches.add(m.group());
		}
		
		Collection result = null;
		
		if (matches.size() > 0) {
			SimpleDateFormat df = new SimpleDateFormat("''dd-MM-yyyy''");
			// replaceAll resets the matcher and replaces every match, so the ? marks appear in the
			// same order as the collected literals.
			filter = m.replaceAll("?");
			final Timestamp[] dates = new Timestamp[matches.size()];
			int i = 0;
			
			try {
				Iterator ite = matches.iterator();
				
				while (ite.hasNext()) {
					// Any unparseable literal aborts the whole finder with a DAOException.
					dates[i] = new Timestamp(df.parse((String)ite.next()).getTime());
					i++;
				}
			} catch (Exception e) {
				DAOException error = new DAOException("Erro ao substituir datas literais em SQL.");
				error.initCause(e);
				throw error;
			}
			
			// The dates are bound in literal order, starting at the index findAll passes in, so
			// they follow any ${hoje} parameters.
			result = findAll(filter, new PreparedStatementParameterFiller() {
				public void fillParameters(PreparedStatement pstm, int paramIndex) throws Exception {
					for (int i = 0; i < dates.length; i++) {
						pstm.setTimestamp(paramIndex++, dates[i]);
					}
				}
			});
		} else {
			result = findAll(filter, null);
		}
		
		return result;
	}

	/**
	 * Finder com criterio dinamico customizado.
	 * 
	 * @param filter
	 *            String SQL where para filtro no SELECT
	 * @param parameterFiller
	 *            Objeto com as colunas para substituicao de parametros da
	 *            String SQL condicional
	 */
	protected Collection findAll(String filter, PreparedStatementParameterFiller parameterFiller)
			throws DAOException {
		// Builds the SELECT as base query, then the optional filter, then ORDER BY; it returns
		// primary keys, limited to the metadata's maximum result size.
		Connection c = null;
		PreparedStatement pstmt = null;
		ResultSet rset = null;
		List foundPks = null;
		StringBuffer buf = new StringBuffer(300);
		String SQLCommand = null;
		RuntimeMetaData meta = getRuntimeMetaData();
		String lastSql = null;

		try {
			boolean temWhere = false;
			int maxResultSize = meta.getMaxResultSize();
			buf.append(meta.getJdbcFindAll());
			// Decides between AND and WHERE by looking for the text "WHERE" anywhere in the base
			// query.
			temWhere = buf.indexOf("WHERE") != -1;

			if (filter != null) {
				if (temWhere) {
					buf.append(" AND ");
				} else {
					buf.append(" WHERE ");
				}

				// Parentheses keep an OR inside the filter from loosening a condition already in
				// the base query.
				buf.append('(');
				buf.append(filter);
				buf.append(')');
			}

			buf.append(meta.getJdbcOrderBy());
			int paramIndex = 1;
			
			/* Caso exista algum parametro ${hoje}, devemos substitui-lo por uma interrogacao
			 * e adicionar parametros de PreparedStatement do tipo TIMESTAMP com a data atual. */
			int variablesCount = StringUtils.countOcorrences("${hoje}", buf);
			
			if (variablesCount > 0) {
				StringUtils.replaceString("${hoje}", "?", buf, true);
			}

			SQLCommand = buf.toString();
			lastSql = SQLCommand;
			c = getConnection();
			pstmt = c.prepareStatement(SQLCommand);
			
			if (variablesCount > 0) {
				// All ${hoje} parameters get the same Timestamp, the current time passed through
				// TimeUtils.clearTime.
				Timestamp hoje = new Timestamp(TimeUtils.clearTime(System.currentTimeMillis()));
				
				for (int i = 1; i <= variablesCount; i++, paramIndex++) {
					pstmt.setTimestamp(paramIndex, hoje);
				}
			}

			// The filler is skipped when the filter is null, even if one was given.
			if (filter != null && parameterFiller != null) {
				parameterFiller.fillParameters(pstmt, paramIndex);
			}

			// One extra row is fetched to detect truncation; 0 means no limit in JDBC. Example: a
			// limit of 50 sets max rows to 51, and if 51 keys arrive the last is dropped and a
			// message is pushed.
			pstmt.setMaxRows(maxResultSize > 0 ? maxResultSize + 1 : maxResultSize);
			pstmt.setQueryTimeout(meta.getQueryTimeout());
			rset = pstmt.executeQuery();

			// With fat keys every column is read and each row is cached; otherwise only key
			// columns are read.
			if (!meta.isUseFatKey()) {
				foundPks = getPrimaryKeysFromResultSet(rset);
			} else {
				foundPks = getPrimaryKeysFromResultSetFatKey(rset);
			}

			if (maxResultSize > 0 && foundPks.size() == maxResultSize + 1) {
				foundPks.remove(foundPks.size() - 1);
				PersistenceTierMessages.getSingleton().pushMessage(
						"Resultado foi limitado a " + maxResultSize + " linhas.");
			}
		} catch (Exception e) {
			serverConsole(lastSql);
			throw new DAOException(null, e);
		} finally {
			closeResources(c, pstmt, rset);
		}

		return foundPks;
	}

	/**
	 * Checks that a row exists for pk; the key's fields are matched to the PK columns by mapping
	 * column name.
	 */
	protected boolean findPrimaryKey(GenericPK pk) throws DAOException {
		Connection c = null;
		PreparedStatement pstmt = null;
		ResultSet rset = null;
		boolean result = false;
		RuntimeMetaData meta = getRuntimeMetaData();
		Map fieldsMap = null;
		String lastSql = null;
		
		try {
			fieldsMap = meta.getPKReflectedFields(pk.getClass());
			c = getConnection();
			lastSql = meta.getJdbcFindPK();
			pstmt = c.prepareStatement(meta.getJdbcFindPK());
			DBColumn column = null;
			Field pkField = null;

			// Precisamos fazer o match entre as colunas PK do bean em
			// relacao
			// aos campos de mapeamento a classe GenericPK
			for (int i = 0, size = dataColumnsPK.length; i < size; i++) {
				column = dataColumnsPK[i];
				pkField = (Field) fieldsMap.get(column.getMappingColumn());
				// Parameters follow dataColumnsPK order, so the placeholders in getJdbcFindPK must
				// follow it too.
				pstmt.setObject(i+1, pkField.get(pk));
			}

			rset = pstmt.executeQuery();

			if (!meta.isUseFatKey()) {
				result = rset.next();
			} else {
				// On the fat-key path, the row found is also placed in the row cache.
				result = getPrimaryKeysFromResultSetFatKey(rset).size() > 0;
			}
		} catch (Exception e) {
			serverConsole(lastSql);
			throw new DAOException(null, e);
		} finally {
			closeResources(c, pstmt, rset);
		}

		return result;
	}

	/**
	 * Reloads the frame for this entity's key, using the base SELECT plus the PK and FK WHERE
	 * fragments.
	 */
	protected void loadFromDatabase() throws DAOException {
		// Must run first: it copies the key values into the PK columns, which
		// setPKValuesInStatement then binds.
		loadPrimaryKeys();
		StringBuffer buf = new StringBuffer(200);
		Connection c = null;
		PreparedStatement pstmt = null;
		ResultSet rset = null;
		RuntimeMetaData meta = getRuntimeMetaData();
		ResultSetColumnGetter colGetter = meta.getColumnGetter();
		String lastSql = null;

		try {
			buf.append(meta.getJdbcSelect());
			buf.append(meta.getJdbcWherePK());
			buf.append(meta.getJdbcWhereFK());
			String SQL = buf.toString();
			lastSql = SQL;
			c = getConnection();
			pstmt = c.prepareStatement(SQL);
			setPKValuesInStatement(pstmt, 1);
			rset = pstmt.executeQuery();

			// If no row matches, the entity is gone and a DAOException is raised.
			if (rset.next()) {
				// Only the first matching row is read; values are taken by position i+1 in sorted
				// frame order.
				for (int i = 0, size = dataColumns.length; i < size; i++) {
					dataColumns[i].setData(colGetter.getColumnValue(rset,
									dataColumns[i], i+1), false);
				}
			} else {
				throw new Exception("Linha não encontrada");
			}
		} catch (Exception e) {
			serverConsole(lastSql);
			ejbContext.setRollbackOnly();
			throw new DAOException(null, e);
		} finally {
			closeResources(c, pstmt, rset);
		}

	}

	protected abstract void makeClean();
	protected abstract void makeDirty();

	/**
	 * Reads only the key columns and turns each row into a key object.
	 */
	protected List getPrimaryKeysFromResultSet(ResultSet rset)
			throws Exception {
		ArrayList list = new ArrayList();
		// The same rowData array is passed to buildPrimaryKey for every row and is overwritten by
		// the next row.
		Object[] rowData = new Object[dataColumnsPK.length];
		ResultSetColumnGetter colGetter = getRuntimeMetaData().getColumnGetter();

		while (rset.next()) {
			for (int i = 0, size = dataColumnsPK.length; i < size; i++) {
				rowData[i] = colGetter.getColumnValue(rset, dataColumnsPK[i], i+1);
			}

			list.add(buildPrimaryKey(rowData));
		}

		return list;
	}

	/**
	 * An empty result comes back as an empty collection; errors are printed and rethrown as
	 * FinderException.
	 */
	protected Collection findAllImpl() throws FinderException {
		Collection c = null;

		try {
			c = findAll();
		} catch (Exception e) {
			// Errors are printed and thrown as a FinderException, so callers can tell a failure
			// from no rows.
			e.printStackTrace();
			FinderException error = new FinderException(e.getMessage());
			error.initCause(e);
			throw error;
		}

		return c;
	}

	/**
	 * Finder generico. Metodo responsavel por processar registros via where
	 * dinamico informando parametros de acordo.
	 * 
	 */
	protected Collection genericFinder(String where, Object[] params) throws FinderException {
		// Runs findAll with a caller-given WHERE clause whose ? marks are filled from params in
		// array order, after any ${hoje} parameters.
		StringBuffer buf = new StringBuffer(where);
		Collection c = null;
		Object param = null;
		final Collection dataParams = new ArrayList();

		try {
			for (int i = 0; i < params.length; i++) {
				param = params[i];

				// Date arguments become Timestamps passed through TimeUtils.clearTime; every other
				// value, null included, is bound as is.
				if (param instanceof Date) {
					dataParams.add(new Timestamp(TimeUtils.clearTime(((Date) param).getTime())));
				} else {
					dataParams.add(param);
				}
			}

			// A null params array fails inside the try and surfaces as a FinderException.
			c = findAll(buf.toString(), new PreparedStatementParameterFiller() {
				public void fillParameters(PreparedStatement pstm, int paramIndex)
						throws Exception {
					Iterator ite = dataParams.iterator();
					
					while (ite.hasNext()) {
						pstm.setObject(paramIndex++, ite.next());
					}
				}
			});
		} catch (Exception e) {
			// As in findAllImpl, a failure is thrown as a FinderException.
			e.printStackTrace();
			FinderException error = new FinderException(e.getMessage());
			error.initCause(e);
			throw error;
		}

		return c;
	}
	
	/**
	 * Convenience form that wraps the string in a StringBuffer.
	 */
	protected StringBuffer prepareSql(String buf) {
		return prepareSql(new StringBuffer(buf));
	}
	
	/**
	 * Replaces each $P{null.value} with the database's null-substitution function. Example:
	 * "$P{null.value}(QTD,0)" becomes "NVL(QTD,0)" on Oracle and "ISNULL(QTD,0)" otherwise.
	 */
	protected StringBuffer prepareSql(StringBuffer buf) {
		int dbType = getRuntimeMetaData().getDatabaseInfo().getDatabaseType();
		String exp = "$P{null.value}";
		String replace = dbType == RuntimeMetaData.ORACLE ? "NVL" : "ISNULL";
		StringUtils.replaceString(exp, replace, buf, true);
		return buf;
	}

	/**
	 * Prints only when writeConsole is on and there is SQL text to print.
	 */
	protected void serverConsole(String out) {
		if (writeConsole && out != null) {
			System.out.println('[' + getClass().getName() + "] " + out);
		}
	}

	/**
	 * Copies the VO into the frame without writing it to the database.
	 */
	protected void synchronizeFieldsWithVO(GenericVO vo, int fieldsType)
			throws DAOException {
		synchronizeFieldsWithVO(vo, fieldsType, false);
	}

	/**
	 * Copies only the VO's dirty fields, then persists at once through ejbStore.
	 */
	protected void synchronizeFieldsWithVO(GenericVO vo) throws DAOException {
		synchronizeFieldsWithVO(vo, GenericVO.ONLY_DIRTY, true);
	}

	/**
	 * Synchronize the DAO attributes with a GenericVO object.
	 * 
	 * @param vo
	 *            O objeto GenericVO de origem
	 * @param fieldsType
	 *            Estrategia de sincronizacao dos campos
	 * @param performUpdate
	 *            boolean Define se a operacao deve tambem forcar a persistencia do bean
	 *            atual instanciada
	 */
	protected void synchronizeFieldsWithVO(GenericVO vo, int fieldsType,
			boolean performUpdate) throws DAOException {
		// Copies VO field values into the frame columns whose mapping column name matches a VO
		// field; unmatched columns keep their data.
		try {
			RuntimeMetaData meta = getRuntimeMetaData();
			HashMap map = (HashMap) meta.getReflectedFields(vo.getClass());
			Field field = null;
			DBColumn column = null;

			// Returns before makeDirty, so a VO without mapped fields leaves the bean state
			// unchanged.
			if (map.size() == 0) {
				// Nao existem campos de mapeamento neste VO... Pois devemos retornar imediatamente
				return;
			}

			for (int i = 0, size = dataColumns.length; i < size; i++) {
				column = dataColumns[i];
				field = (Field) map.get(column.getMappingColumn());

				if (field != null) {
					FieldVO fieldVO = (FieldVO) field.get(vo);
					Object fieldData = fieldVO.getDataAsObject();

					/*
					 * Para se alterar a dataframe da instancia do DAO existem 3 estrategias:
					 * 		2) Sincronizar todas as colunas mapeadas;
					 * 		0) Sincronizar apenas as colunas cujo FieldVO.getDataAsObject() != null;
					 * 		1) Sincronizar apenas as colunas alteradas (FieldVO.isDirty()).
					 */
					if (fieldsType == GenericVO.ALL_FIELDS
							|| (fieldsType == GenericVO.ONLY_NON_NULL && fieldData != null)
							|| (fieldsType == GenericVO.ONLY_DIRTY && fieldVO.isDirty())) {
						// Uses the one-argument setData, unlike the load paths, which pass false.
						column.setData(fieldData);
					}
				}
			}

			// Called whenever the VO has mapped fields, even if no column matched the chosen
			// strategy.
			makeDirty();

			if (performUpdate) {
				// A NoSuchEntityException from ejbStore is caught below and wrapped in a
				// DAOException.
				ejbStore();
			}
		} catch (Exception e) {
			throw new DAOException(null, e);
		}
	}

	/**
	 * Writes dirty non-key columns with an UPDATE keyed on the primary key, and returns at once
	 * when none are dirty.
	 */
	protected void updateToDatabase() throws DAOException {
		ArrayList dirty = getDirty();
		DBColumn column = null;
		Connection c = null;
		PreparedStatement pstmt = null;
		String tableName = getRuntimeMetaData().getTableName();
		StringBuffer buf = null;
		String lastSql = null;

		if ((dirty == null) || (dirty.size() == 0)) {
			return;
		}

		try {
			c = getConnection();
			buf = new StringBuffer(400);
			buf.append("UPDATE ");
			buf.append(tableName);
			buf.append(" SET ");

			// Example: dirty NOME and CODCID build "UPDATE T SET NOME = ?,CODCID = ? " followed by
			// the PK WHERE fragment; the key values are then bound from parameter 3.
			for (int i = 0, size = dirty.size(); i < size;) {
				DBColumn col = (DBColumn)dirty.get(i);
				
				// Changing a foreign key forces a reload, since the row may now refer to a
				// different parent.
				if (col.getMetaData().isForeignKey()) {
					needReload = true;
				}
				
				buf.append(col.getMappingColumn());
				buf.append(" = ?");

				if (++i < size) {
					buf.append(',');
				}
			}

			buf.append(' ');
			buf.append(getRuntimeMetaData().getJdbcWherePK());
			lastSql = buf.toString();
			pstmt = c.prepareStatement(buf.toString());

			for (int i = 0, size = dirty.size(); i < size; i++) {
				Object dataValue = ((DBColumn) dirty.get(i)).getData();

				if (dataValue != null) {
					pstmt.setObject(i+1, dataValue);
				} else {
					// A null value goes through the typed setter matching the column's Java type,
					// not setObject.
					setNullValue(i+1, pstmt, ((DBColumn) dirty.get(i)).getMetaData());
				}
			}

			setPKValuesInStatement(pstmt, dirty.size() + 1);

			// Zero rows updated counts as a failure; more than one is accepted.
			if (pstmt.executeUpdate() <= 0) {
				throw new Exception(getClass().getName() + ": Erro ao sincronizar com o banco de dados.");
			}

			// Todos os campos alterados foram processados, podemos limpar as
			// flags
			for (int i = 0, size = dirty.size(); i < size; i++) {
				((DBColumn) dirty.get(i)).makeClear();
			}

			// Registra a atualizacao da tabela vinculada a este DAO na transacao corrente
			TXUpdateRegistry.registryTableUpdate(tableName);
		} catch (Exception e) {
			serverConsole(lastSql);
			e.printStackTrace();
			ejbContext.setRollbackOnly();
			throw new DAOException(null, e);
		} finally {
			closeResources(c, pstmt, null);
		}
	}

	/**
	 * Default is off; a subclass overrides it to turn the row cache on.
	 */
	protected boolean useFatKey() {
		return false;
	}
	
	/**
	 * Example: java.math.BigDecimal gives "BigDecimal", which setNullValue uses to build a setter
	 * name.
	 */
	private String getClassNameOnly(Class clazz) {
		String fullName = clazz.getName();
		return fullName.substring(fullName.lastIndexOf('.') + 1);
	}

	/**
	 * Returns null rather than an empty list when nothing is dirty; callers check for both.
	 */
	private ArrayList getDirty() {
		ArrayList dirty = null;
		DBColumn column = null;

		for (int i = 0, size = dataColumns.length; i < size; i++) {
			column = dataColumns[i];

			if ((column.isPrimaryKey() == false) && column.isDirty()) {
				if (dirty == null) {
					dirty = new ArrayList();
				}

				// Campos chave nao sao considerados dirties.
				dirty.add(column);
			}
		}

		return dirty;
	}

	/**
	 * Also changes the frame: each null column that has a default value receives it through
	 * setData, so it can be inserted. Returns null when no column qualifies.
	 */
	private ArrayList getNoNullforCreate() {
		ArrayList dirty = null;
		DBColumn column = null;

		for (int i = 0, size = dataColumns.length; i < size; i++) {
			column = dataColumns[i];
			
			// Caso qualquer coluna nao definida possua valor padrao deve ser atribuido a mesma
			if (column.getData() == null && column.getMetaData().getDefaultValue() != null) {
				column.setData(column.getMetaData().getDefaultValue());
			}
			
			// Unicamente colunas nao NULL devem ser processadas neste ponto
			if (column.getData() != null && column.isDirty()) {
				if (dirty == null) {
					dirty = new ArrayList();
				}

				dirty.add(column);
			}
		}

		return dirty;
	}

	// Define NULL invocando o setter do PreparedStatement correspondente ao tipo da coluna
	private void setNullValue(int paramIdx, PreparedStatement pstmt, DBColumnMetaData metaData) throws Exception {
		Class columnType = metaData.getColumnType();
		String methodName = "set" + getClassNameOnly(columnType);
		Method setObject = pstmt.getClass().getMethod(methodName, int.class, columnType);
		setObject.invoke(pstmt, new Integer(paramIdx), null);
	}

	/**
	 * Binds the key values in dataColumnsPK order from paramStart; a null key part fails with the
	 * full column name before any SQL runs.
	 */
	private void setPKValuesInStatement(PreparedStatement stmt, int paramStart) throws SQLException {
		for (int i = 0, size = dataColumnsPK.length, paramIdx = paramStart; i < size; i++, paramIdx++) {
			Object value = dataColumnsPK[i].getData();

			if (value == null) {
				throw new SQLException("[" + getClassNameOnly(getClass()) + "] Elemento de PK não pode ser nulo: "
						+ dataColumnsPK[i].getFullColumnName());
			}

			stmt.setObject(paramIdx, value);
		}
	}

	private String setPKValuesInStatement(String statement) throws SQLException {
		StringBuffer buf = new StringBuffer(statement);
		int paramIdx = 0;

		for (int i = 0, size = dataColumnsPK.length; i < size; i++) {
			paramIdx = buf.indexOf("?");
			buf.deleteCharAt(paramIdx);
			buf.insert(paramIdx, dataColumnsPK[i].getData().toString());
		}

		return buf.toString();
	}

	/**
	 * Reads the key from the context on each call, independent of the cached primaryKeyObj.
	 */
	private GenericPK getPrimaryKeyObj() {
		return (GenericPK) ejbContext.getPrimaryKey();
	}

	// Le todas as colunas de cada linha, guardando as linhas no cache do RuntimeMetaData
	private List getPrimaryKeysFromResultSetFatKey(ResultSet rset) throws Exception {
		ArrayList pkList = new ArrayList();
		HashMap rowMap = new HashMap();
		Object[] row = null;
		GenericPK pk = null;
		int size = dataColumns.length;
		RuntimeMetaData meta = getRuntimeMetaData();
		ResultSetColumnGetter colGetter = meta.getColumnGetter();

		while (rset.next()) {
			DataRow dataRow = meta.getDataRowInstance();
			row = dataRow.getDataColumns();

			for (int i = 0; i < size; i++) {
				row[i] = colGetter.getColumnValue(rset, dataColumns[i], i+1);
			}

			pk = buildPrimaryKey(row);
			dataRow.setPK(pk);
			pkList.add(pk);
			// If two rows build equal keys, the later row replaces the earlier in the map, while
			// the list keeps both keys.
			rowMap.put(pk, dataRow);
		}

		meta.putRowDataAtCache(rowMap);
		return pkList;
	}

	/**
	 * Binds each reflected field's DBColumn from this instance into the frame and the PK and FK
	 * arrays, sized from the counts found during reflection.
	 */
	private void loadMappingFields(String tableName, ReflectedFieldInfo fieldsInfo) throws DAOException {
		DBColumn column = null;
		ArrayList fields = fieldsInfo.getFields();
		dataColumns = new DBColumn[fields.size()];
		dataColumnsPK = new DBColumn[fieldsInfo.getPrimaryKeysNumber()];
		dataColumnsFK = new DBColumn[fieldsInfo.getForeignKeysNumber()];

		try {
			int pkIndex = 0;
			int fkIndex = 0;

			for (int i = 0, size = fields.size(); i < size; i++) {
				Field field = (Field) fields.get(i);
				String colName = field.getName();
				column = (DBColumn) field.get(this);
				// ignora o prefixo 'map' ao criar o nome da coluna:
				column.setMappingColumn(colName.substring(3).toUpperCase());

				if (column.getTable() == null) {
					// Evita que a instancia do DBColumn precise possuir o nome
					// da tabela explicitamente definido... Tal nomenclatura ja foi informada no
					// construtor deste bean...
					column.setTable(tableName);
				}

				dataColumns[i] = column;

				if (column.isPrimaryKey()) {
					dataColumnsPK[pkIndex++] = column;
				}

				if (column.isAutoIncrement()) {
					// With more than one auto-increment column, the last one in field order wins.
					this.autoIncrement = column;
				}

				if (column.isForeignKey()) {
					dataColumnsFK[fkIndex++] = column;
				}
			}

			// Both arrays use DBColumn's natural ordering, so frame order does not depend on the
			// order fields are declared in; the FK array is left unsorted.
			Arrays.sort(dataColumns);
			Arrays.sort(dataColumnsPK);
		} catch (Exception e) {
			throw new DAOException("Sem colunas a mapear ou sem colunas primary-key :", e);
		}
	}

	/**
	 * Copies the entity's key values into the PK columns without marking them dirty, matching key
	 * fields by mapping column name.
	 */
	private void loadPrimaryKeys() {
		DBColumn column = null;
		Map map = null;
		Field[] pkFields = null;
		Field pkField = null;

		try {
			if (primaryKeyObj == null) {
				primaryKeyObj = (GenericPK) this.ejbContext.getPrimaryKey();
			}

			map = getRuntimeMetaData().getPKReflectedFields(primaryKeyObj.getClass());
			Object fieldValue;

			for (int i = 0, size = dataColumnsPK.length; i < size; i++) {
				column = dataColumnsPK[i];
				pkField = (Field) map.get(column.getMappingColumn());
				fieldValue = pkField.get(primaryKeyObj);

				// Valores numericos da PK sao normalizados para BigDecimal
				if (fieldValue instanceof Number) {
					fieldValue = new BigDecimal(fieldValue.toString());
				}

				column.setData(fieldValue, false);
			}
		} catch (Exception e) {
			// Unlike the other loaders, this reports a failure as an EJBException.
			EJBException error = new EJBException(e.getMessage());
			error.initCause(e);
			throw error;
		}
	}

	/**
	 * Scans only fields declared directly on the runtime class's superclass, keeping those named
	 * map* whose type is exactly DBColumn.
	 */
	private ReflectedFieldInfo reflectFields() throws Exception {
		ArrayList list = new ArrayList();
		Field[] mappingFields = getClass().getSuperclass().getDeclaredFields();
		ReflectedFieldInfo info = new ReflectedFieldInfo(list);
		DBColumn column = null;
		Field field = null;
		int pkCount = 0, fkCount = 0;

		for (int i = 0; i < mappingFields.length; i++) {
			field = mappingFields[i];
			String colName = field.getName();

			if (colName.startsWith("map") && (field.getType() == DBColumn.class)) {
				// Needed because the fields may be private, and loadMappingFields later reads them
				// through the same Field objects.
				field.setAccessible(true);
				list.add(field);
				column = (DBColumn) field.get(this);

				if (column.isPrimaryKey())
					pkCount++;

				if (column.isForeignKey())
					fkCount++;
			}
		}

		info.setPrimaryKeysNumber(pkCount);
		info.setForeignKeysNumber(fkCount);

		// A bean with no mapping fields or no key column is rejected here, which ends
		// construction.
		if (list.size() == 0) {
			throw new RuntimeException("Nenhum campo de mapeamento O/R foi detectado via reflexao.");
		}

		if (pkCount == 0) {
			throw new RuntimeException("Primary-key não definida");
		}

		return info;
	}

	/**
	 * Copies a cached row into the frame by position, then returns the DataRow to the pool; the
	 * row must not be used after this.
	 */
	private void refreshColumns(DataRow row) {
		Object[] rowColumn = row.getDataColumns();

		for (int i = 0, size = dataColumns.length; i < size; i++) {
			dataColumns[i].setData(rowColumn[i], false);
		}

		getRuntimeMetaData().releaseDataRowInstance(row);
	}

	/**
	 * Assigns the next key value to the auto-increment column. The method is synchronized on this
	 * instance, and a transaction lock is taken on the table's resource name.
	 */
	private synchronized void runAutoIncrement(Connection c) throws Exception {
		if (autoIncrement == null)
			return; // Nao existem campos auto-increment

		Statement stmt = null;
		PreparedStatement pstm = null;
		ResultSet rset = null;
		BigDecimal ultNro = null;
		DBColumn column = null;
		String lastSql = null;

		try {
			RuntimeMetaData md = getRuntimeMetaData();
			// Bloqueio do recurso da tabela na transacao corrente
			TXLock.getSingleton().lockResource("TX_LOCK:" + md.getTableName().toUpperCase());

			// Numbering-table strategy: start from ULTCOD for this table and company 1, probe
			// upward until a value is unused, then store it back. Example: ULTCOD 10 with 11 taken
			// and 12 free gives 12.
			if (autoIncrement.getIncrementType() == DBColumn.INCREMENT_BY_FILE) {
				pstm = c.prepareStatement("SELECT ULTCOD FROM TGFNUM WHERE ARQUIVO = ? AND CODEMP = 1");
				pstm.setString(1, md.getTableName());
				rset = pstm.executeQuery();

				if (!rset.next()) {
					throw new DAOException("'" + md.getTableName()
							+ "' não encontrada na tabela de numeração para a empresa 1");
				}

				BigDecimal ultimo = new BigDecimal(rset.getInt(1));
				pstm.close();
				pstm = c.prepareStatement("SELECT 1 FROM " + md.getTableName() + " WHERE "
						+ autoIncrement.getMetaData().getMappingColumn()
						+ " = ?");

				// Avanca ate encontrar um codigo ainda nao utilizado na tabela
				BigDecimal increment = new BigDecimal(1);

				do {
					ultimo = ultimo.add(increment);
					pstm.setBigDecimal(1, ultimo);
					rset = pstm.executeQuery();
				} while (rset.next());

				pstm.close();
				pstm = c.prepareStatement("UPDATE TGFNUM SET ULTCOD = ? WHERE ARQUIVO = ? AND CODEMP = 1");
				pstm.setBigDecimal(1, ultimo);
				pstm.setString(2, md.getTableName());

				if (pstm.executeUpdate() != 1) {
					throw new DAOException("Tabela de numeração não pôde ser atualizada para '" + md.getTableName() + "'.");
				}

				autoIncrement.setData(ultimo);
			} else if (autoIncrement.getIncrementType() == DBColumn.INCREMENT_BY_GENERATOR) {
				// A generator column delegates to its generator, which sees the whole frame and
				// the metadata.
				ultNro = (BigDecimal) autoIncrement.getMetaData().getGenerator().generate(c, dataColumns, getRuntimeMetaData());
				autoIncrement.setData(ultNro);
			} else {
				// Query strategy: the metadata's auto-increment SELECT gives the current value,
				// and the new one is that plus one.
				lastSql = getRuntimeMetaData().getJdbcAutoIncrement();
				pstm = c.prepareStatement(getRuntimeMetaData().getJdbcAutoIncrement());
				
				// With a composite key, the other key columns are bound in PK order, so their
				// values must be set before insertion.
				if (this.dataColumnsPK.length > 1) {
					// Utilizaremos valores presentes em outras colunas PK, que nao sejam a autoincrement.
					int size = this.dataColumnsPK.length;
					
					for (int i = 0, paramIndex = 1; i < size; i++) {
						column = dataColumnsPK[i];
						
						if (column != this.autoIncrement) {
							pstm.setObject(paramIndex++, column.getData());
						}
					}
				}
				
				rset = pstm.executeQuery();
				
				// No row gives 1; an SQL NULL also reads as 0 through getInt and gives 1. Example:
				// a current maximum of 7 gives 8.
				if (!rset.next()) {
					ultNro = new BigDecimal(1);
				}
				else {
					ultNro = new BigDecimal(rset.getInt(1) + 1);
				}
	
				autoIncrement.setData(ultNro);
				pstm.close();
			}

			if (rset != null) {
				rset.close();
			}
		} catch (Exception e) {
			// Logs and rethrows unchanged; createRowAtDatabase wraps the error and rolls back.
			serverConsole(lastSql);
			throw e;
		} finally {
			closeResources(null, pstm, rset);
		}
	}
}
