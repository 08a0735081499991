/*
 * Stand-in do banco de dados Oracle / SQL Server, que estas maquinas nao tem: envolve qualquer
 * DataSource (H2 no modo do fabricante), informa o nome de produto recebido e entrega todo o resto
 * ao DataSource envolvido. Os statements continuam sendo os do banco envolvido.
 */
package standin;

import java.io.PrintWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.DataSource;

public class VendorDataSource implements DataSource {

    private DataSource ds;
    private String productName;

    /**
     * productName: "Oracle" ou "Microsoft SQL Server", por exemplo.
     */
    public VendorDataSource(DataSource ds, String productName) {
        this.ds = ds;
        this.productName = productName;
    }

    public Connection getConnection() throws SQLException {
        return (Connection) present(ds.getConnection(), Connection.class);
    }

    public Connection getConnection(String user, String password) throws SQLException {
        return (Connection) present(ds.getConnection(user, password), Connection.class);
    }

    public PrintWriter getLogWriter() throws SQLException {
        return ds.getLogWriter();
    }

    public void setLogWriter(PrintWriter out) throws SQLException {
        ds.setLogWriter(out);
    }

    public void setLoginTimeout(int seconds) throws SQLException {
        ds.setLoginTimeout(seconds);
    }

    public int getLoginTimeout() throws SQLException {
        return ds.getLoginTimeout();
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        return ds.getParentLogger();
    }

    public Object unwrap(Class iface) throws SQLException {
        return ds.unwrap(iface);
    }

    public boolean isWrapperFor(Class iface) throws SQLException {
        return ds.isWrapperFor(iface);
    }

    // Repassa as chamadas a target; os metadados do banco tambem sao envolvidos, para informar o
    // nome de produto.
    private Object present(final Object target, Class type) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class[] {type }, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                if (method.getName().equals("getDatabaseProductName")) {
                    return productName;
                }

                Object result;

                try {
                    result = method.invoke(target, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }

                return result instanceof DatabaseMetaData ? present(result, DatabaseMetaData.class) : result;
            }
        });
    }
}
