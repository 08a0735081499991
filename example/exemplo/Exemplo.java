/*
 * Runs the Tarefa bean without a container. main builds an in-memory H2 database, binds it in an
 * activated JNDI context and opens a thread transaction. It then creates, finds, loads, changes
 * and removes tasks, and ends the transaction in finally. The static helpers are also used by the
 * tests. Every bean comes from newBean, which gives it a fresh entity context holding its key
 * (null for creating or finding), and load then activates it and reads its row.
 */
package exemplo;

import br.com.meldaria.jape.util.TXManagerUtil;

import com.meldaria.dao.client.vo.ValueObjectCloner;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Scanner;
import java.util.TreeMap;

import javax.sql.DataSource;

import org.h2.jdbcx.JdbcDataSource;
import org.springframework.mock.jndi.SimpleNamingContextBuilder;

import standin.EntityContextStandIn;
import standin.VendorDataSource;

/**
 * Faz a parte do container (JNDI, banco, transacao) e usa o bean Tarefa como uma aplicacao.
 * Argumento "sqlserver": banco SQL Server em vez de Oracle.
 */
public class Exemplo {

    public static void main(String[] args) throws Exception {
        // args[0] is read only when present, so running with no arguments means Oracle mode, and
        // the match ignores case.
        boolean sqlServer = args.length > 0 && args[0].equalsIgnoreCase("sqlserver");
        DataSource ds = openDatabase("exemplo", sqlServer);
        SimpleNamingContextBuilder jndi = SimpleNamingContextBuilder.emptyActivatedContextBuilder();
        // The entry holds a JNDI name, not the data source itself; DAOTestSupport.useDataSource
        // switches databases by rebinding only this entry.
        jndi.bind("java:comp/env/DataSourceName", "java:/ExemploDS");
        jndi.bind("java:/ExemploDS", ds);

        // The transaction is opened before any bean work, and the finally block ends it even when
        // a step throws.
        TXManagerUtil.beginTX();

        try {
            // Keys come from the TGFNUM numbering that openDatabase starts at 0, so on a fresh
            // database these are TarefaPK[1] and TarefaPK[2].
            TarefaPK pk1 = create("Renovar contrato", "15-01-2027");
            TarefaPK pk2 = create("Enviar relatório", "20-12-2026");
            System.out.println("Criadas: " + pk1 + ", " + pk2);
            System.out.println("Todas, por prazo: " + newBean(null).ejbFindAll());
            System.out.println("Prazo antes de 01-01-2027: "
                    + newBean(null).ejbFindAll("TAREFA.DTPRAZO < '01-01-2027'"));
            System.out.println("Existe " + pk1 + ": " + newBean(null).ejbFindByPrimaryKey(pk1));

            TarefaBean bean = load(pk1);
            TarefaVO vo = (TarefaVO) bean.getValueObject();
            System.out.println("Carregada: " + show(vo));
            vo.setDescricao("Renovar contrato anual");
            vo.setConcluida(true);
            // setValueObject writes the changed fields back at once (see EntityTest): concluida
            // true is stored as 'S'.
            bean.setValueObject(vo);
            System.out.println("Alterada:  " + show(bean.getValueObject()));

            // ejbRemove needs a bean loaded with its key; a second removal of the same row throws
            // RemoveException.
            load(pk2).ejbRemove();
            System.out.println("Removida: " + pk2);
            System.out.println("Restam: " + newBean(null).ejbFindAll());
        } finally {
            TXManagerUtil.endTX();
        }
    }

    /**
     * Um banco H2 em memoria apresentado como Oracle ou SQL Server, com TGFNUM e as tabelas do
     * exemplo: CATEGORIA 1 e TAREFA numerada a partir de 0.
     */
    public static DataSource openDatabase(String name, boolean sqlServer) throws Exception {
        JdbcDataSource h2 = new JdbcDataSource();
        // DB_CLOSE_DELAY=-1 keeps the named in-memory database alive after the connection is
        // closed below; without it the tables would vanish before any bean runs.
        h2.setURL("jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1;MODE=" + (sqlServer ? "MSSQLServer" : "Oracle"));
        // With the \A delimiter, next() returns the whole script as one token, which is executed
        // as a single statement string.
        Scanner ddl = new Scanner(Exemplo.class.getResourceAsStream("/sql/TGFNUM.sql"), "UTF-8");
        Connection c = h2.getConnection();
        Statement stmt = c.createStatement();
        stmt.execute(ddl.useDelimiter("\\A").next());
        stmt.execute("CREATE TABLE CATEGORIA (CODCAT INT PRIMARY KEY, NOMECAT VARCHAR(40))");
        stmt.execute("CREATE TABLE TAREFA (CODTAREFA INT PRIMARY KEY, DESCRICAO VARCHAR(60),"
                + " CODCAT INT REFERENCES CATEGORIA, DTPRAZO TIMESTAMP, CONCLUIDA CHAR(1))");
        stmt.execute("INSERT INTO CATEGORIA VALUES (1, 'Administrativo')");
        // ULTCOD starts at 0, so the first numbered task gets key 1.
        stmt.execute("INSERT INTO TGFNUM VALUES ('TAREFA', 1, 0)");
        c.close();
        // The product name sets the database type the DAO sees; for SQL Server, loaded text comes
        // back right-trimmed (sqlServerTrimsTextOracleKeepsIt).
        return new VendorDataSource(h2, sqlServer ? "Microsoft SQL Server" : "Oracle");
    }

    /**
     * O bean como o container o entrega: com seu contexto e, se houver, a chave da entidade.
     */
    public static TarefaBean newBean(TarefaPK pk) {
        TarefaBean bean = new TarefaBean();
        bean.setEntityContext(new EntityContextStandIn(pk));
        return bean;
    }

    public static TarefaBean load(TarefaPK pk) throws Exception {
        TarefaBean bean = newBean(pk);
        bean.ejbActivate();
        bean.ejbLoad();
        return bean;
    }

    public static TarefaPK create(String descricao, String prazo) throws Exception {
        TarefaVO vo = new TarefaVO();
        vo.setDescricao(descricao);
        vo.setCodcat(new BigDecimal(1));
        // The date is parsed in the default time zone at midnight, so "15-01-2027" becomes 15
        // January 2027 00:00. SimpleDateFormat is lenient by default, so "32-01-2027" rolls over
        // to 1 February.
        vo.setDtprazo(new Timestamp(new SimpleDateFormat("dd-MM-yyyy").parse(prazo).getTime()));
        return newBean(null).ejbCreate(vo);
    }

    private static String show(Object vo) {
        // The TreeMap sorts field names so the printed map has a stable order; anything but a
        // TarefaVO fails the cast.
        return new TreeMap(ValueObjectCloner.asMap((TarefaVO) vo, TarefaVO.class)).toString();
    }
}
