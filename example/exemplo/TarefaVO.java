/*
 * Carries one Tarefa row between the bean and its callers. Each private field is a typed FieldVO
 * holder whose name matches a bean column, which is how the bean pairs them, so renaming a field
 * unpairs it. The holders are created eagerly, so the getters never meet a null holder. codtarefa
 * and nomecat have no setters: the key is numbered on insert and the category name arrives through
 * the CATEGORIA join.
 */
package exemplo;

import com.meldaria.dao.client.vo.BigDecimalFieldVO;
import com.meldaria.dao.client.vo.BooleanFieldVO;
import com.meldaria.dao.client.vo.GenericVO;
import com.meldaria.dao.client.vo.StringFieldVO;
import com.meldaria.dao.client.vo.TimestampFieldVO;

import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * Value object da entidade Tarefa: cada campo tem o nome de uma coluna do bean.
 */
public class TarefaVO implements GenericVO {
    private BigDecimalFieldVO codtarefa = new BigDecimalFieldVO();
    private StringFieldVO descricao = new StringFieldVO();
    private BigDecimalFieldVO codcat = new BigDecimalFieldVO();
    private StringFieldVO nomecat = new StringFieldVO();
    private TimestampFieldVO dtprazo = new TimestampFieldVO();
    /**
     * Stored in the table as 'S' or 'N': true is written as 'S', and the default 'N' reads back as
     * false.
     */
    private BooleanFieldVO concluida = new BooleanFieldVO();

    public void populateLookupFields() throws Exception {
    }

    public BigDecimal getCodtarefa() {
        return codtarefa.getData();
    }

    public String getDescricao() {
        return descricao.getData();
    }

    public void setDescricao(String value) {
        descricao.setData(value);
    }

    public BigDecimal getCodcat() {
        return codcat.getData();
    }

    public void setCodcat(BigDecimal value) {
        codcat.setData(value);
    }

    public String getNomecat() {
        return nomecat.getData();
    }

    public Timestamp getDtprazo() {
        return dtprazo.getData();
    }

    public void setDtprazo(Timestamp value) {
        dtprazo.setData(value);
    }

    public boolean getConcluida() {
        return concluida.getData();
    }

    public void setConcluida(boolean value) {
        concluida.setData(value);
    }
}
