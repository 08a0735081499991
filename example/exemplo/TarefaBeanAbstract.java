/*
 * Maps the TAREFA table onto an AbstractDAO entity bean. init gives each column a DBColumn with
 * its role: a numbered key, a foreign key joined to CATEGORIA that brings in NOMECAT, a sort
 * position, and a default. The ejb* methods delegate to AbstractDAO and turn its DAOException into
 * the exception each EJB step declares. Value objects are read and written through
 * buildValueObject and synchronizeFieldsWithVO, which pair VO fields with columns by name.
 */
package exemplo;

import com.meldaria.dao.AbstractDAO;
import com.meldaria.dao.DAOException;
import com.meldaria.dao.GenericBMPUpdateable;
import com.meldaria.dao.client.vo.GenericVO;
import com.meldaria.dao.dbcolumns.DBColumn;
import com.meldaria.dao.dbcolumns.DBColumnMetaData;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.EntityBean;
import javax.ejb.FinderException;
import javax.ejb.ObjectNotFoundException;

/**
 * Bean BMP da entidade Tarefa (tabela TAREFA): suas colunas sao os campos map*.
 */
public abstract class TarefaBeanAbstract extends AbstractDAO implements EntityBean, GenericBMPUpdateable {
    // Sem inicializadores: as colunas sao criadas em init(), chamado pelo construtor de AbstractDAO.
    protected DBColumn mapCODTAREFA;
    protected DBColumn mapDESCRICAO;
    protected DBColumn mapCODCAT;
    protected DBColumn mapNOMECAT;
    protected DBColumn mapDTPRAZO;
    protected DBColumn mapCONCLUIDA;

    public TarefaBeanAbstract() {
        super("TAREFA");
    }

    protected void init() {
        // Chave numerada pela tabela TGFNUM
        DBColumnMetaData codigo = new DBColumnMetaData(BigDecimal.class);
        // Key position 0, numbered from TGFNUM. EntityRulesTest shows codes already in TAREFA are
        // skipped: with rows 1 and 2 and ULTCOD 0 the new key is 3, and 3 is written back.
        codigo.setPKRole(0, DBColumn.INCREMENT_BY_FILE);
        mapCODTAREFA = new DBColumn(null, codigo);
        mapDESCRICAO = new DBColumn(null, new DBColumnMetaData(String.class));
        // Chave estrangeira para CATEGORIA, de onde vem NOMECAT
        DBColumnMetaData categoria = new DBColumnMetaData(BigDecimal.class);
        // The inner join shows up in the runtime as " AND TAREFA.CODCAT = CATEGORIA.CODCAT"
        // (EntityTest).
        categoria.setForeignKeyRole("CATEGORIA", DBColumn.INNER_JOIN);
        mapCODCAT = new DBColumn(null, categoria);
        // The table argument makes NOMECAT come from CATEGORIA through that join, so a loaded task
        // reads 'Administrativo'.
        mapNOMECAT = new DBColumn(null, new DBColumnMetaData("CATEGORIA", String.class));
        DBColumnMetaData prazo = new DBColumnMetaData(Timestamp.class);
        // Position 1 makes DTPRAZO the leading ORDER BY column.
        prazo.setOrderByPosition(1);
        mapDTPRAZO = new DBColumn(null, prazo);
        DBColumnMetaData concluida = new DBColumnMetaData(String.class);
        // An insert without a value stores 'N', which the value object reads back as false.
        concluida.setDefaultValue("N");
        mapCONCLUIDA = new DBColumn(null, concluida);
    }

    public TarefaPK ejbCreate(TarefaVO vo) throws CreateException {
        try {
            // ONLY_NON_NULL leaves the null key and CONCLUIDA untouched, so the insert can number
            // the key and apply the default.
            synchronizeFieldsWithVO(vo, GenericVO.ONLY_NON_NULL);
            createRowAtDatabase();
            // The key is read back from the column, where the insert left the generated number.
            return (TarefaPK) buildPrimaryKey(new Object[] {mapCODTAREFA.getData() });
        } catch (DAOException e) {
            throw new CreateException(e.getMessage());
        }
    }

    public void ejbPostCreate(TarefaVO vo) {
    }

    public TarefaPK ejbFindByPrimaryKey(TarefaPK pk) throws FinderException {
        try {
            // A missing row becomes ObjectNotFoundException; the catch below does not catch it,
            // since it is not a DAOException.
            if (!findPrimaryKey(pk)) {
                throw new ObjectNotFoundException("Tarefa não encontrada: " + pk);
            }
            return pk;
        } catch (DAOException e) {
            throw new FinderException(e.getMessage());
        }
    }

    public Collection ejbFindAll() throws FinderException {
        return findAllImpl();
    }

    public Collection ejbFindAll(String filtro) throws FinderException {
        try {
            return findAll(filtro);
        } catch (DAOException e) {
            throw new FinderException(e.getMessage());
        }
    }

    public GenericVO getValueObject() {
        try {
            // EntityTest shows this rereads the row when the cache was invalidated after the load
            // or the row was updated in the same transaction.
            return buildValueObject(TarefaVO.class);
        } catch (DAOException e) {
            throw new EJBException(e);
        }
    }

    public void setValueObject(GenericVO vo) {
        try {
            // With the default strategy, only dirty fields are copied and the row is stored at
            // once (setValueObjectCopiesTheDirtyFieldsAndStores).
            synchronizeFieldsWithVO(vo);
        } catch (DAOException e) {
            throw new EJBException(e);
        }
    }
}
