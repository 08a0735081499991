/*
 * Stand-in do EntityContext que o container EJB entrega ao bean: guarda a chave primaria e a
 * marca de rollback-only. Os demais servicos do container nao existem aqui.
 */
package standin;

import java.security.Identity;
import java.security.Principal;
import java.util.Map;
import java.util.Properties;

import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.ejb.EntityContext;
import javax.ejb.TimerService;
import javax.transaction.UserTransaction;

public class EntityContextStandIn implements EntityContext {

    private Object primaryKey;
    private boolean rollbackOnly;

    public EntityContextStandIn(Object primaryKey) {
        this.primaryKey = primaryKey;
    }

    public Object getPrimaryKey() {
        return primaryKey;
    }

    /**
     * In this stub only a flag is set, whereas a real container marks the transaction for
     * rollback.
     */
    public void setRollbackOnly() {
        rollbackOnly = true;
    }

    public boolean getRollbackOnly() {
        return rollbackOnly;
    }

    public EJBLocalObject getEJBLocalObject() {
        throw unsupported();
    }

    public EJBObject getEJBObject() {
        throw unsupported();
    }

    public EJBHome getEJBHome() {
        throw unsupported();
    }

    public EJBLocalHome getEJBLocalHome() {
        throw unsupported();
    }

    public Properties getEnvironment() {
        throw unsupported();
    }

    public Identity getCallerIdentity() {
        throw unsupported();
    }

    public Principal getCallerPrincipal() {
        throw unsupported();
    }

    public boolean isCallerInRole(Identity role) {
        throw unsupported();
    }

    public boolean isCallerInRole(String roleName) {
        throw unsupported();
    }

    public UserTransaction getUserTransaction() {
        throw unsupported();
    }

    public TimerService getTimerService() {
        throw unsupported();
    }

    public Object lookup(String name) {
        throw unsupported();
    }

    public Map getContextData() {
        throw unsupported();
    }

    private IllegalStateException unsupported() {
        return new IllegalStateException("Serviço do container indisponível no stand-in.");
    }
}
