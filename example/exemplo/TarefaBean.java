package exemplo;

import com.meldaria.dao.client.pk.GenericPK;
import com.meldaria.dao.dbcolumns.RuntimeMetaData;

import java.math.BigDecimal;

/**
 * Classe concreta do bean Tarefa: fornece os metodos abstratos de AbstractDAO.
 */
public class TarefaBean extends TarefaBeanAbstract {
    private static RuntimeMetaData runtime;

    protected void setRuntimeMetaData(RuntimeMetaData metadata) {
        runtime = metadata;
    }

    protected RuntimeMetaData getRuntimeMetaData() {
        return runtime;
    }

    protected void beforeDestroy() {
    }

    protected String getDescription() {
        return "Tarefas";
    }

    protected GenericPK buildPrimaryKey(Object[] columns) {
        return new TarefaPK((BigDecimal) columns[0]);
    }

    // O exemplo nao acompanha a marca de alteracao do bean.
    protected void makeClean() {
    }

    protected void makeDirty() {
    }
}
