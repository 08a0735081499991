package exemplo;

import com.meldaria.dao.client.pk.GenericPK;

import java.math.BigDecimal;

/**
 * Chave primaria da entidade Tarefa; o nome do campo e o da coluna chave.
 */
public class TarefaPK implements GenericPK {
    private BigDecimal codtarefa;

    public TarefaPK(BigDecimal codtarefa) {
        this.codtarefa = codtarefa;
    }

    public BigDecimal getCodtarefa() {
        return codtarefa;
    }

    public boolean equals(Object o) {
        return (o instanceof TarefaPK) && codtarefa.equals(((TarefaPK) o).codtarefa);
    }

    public int hashCode() {
        return codtarefa.hashCode();
    }

    public String toString() {
        return "TarefaPK[" + codtarefa + "]";
    }
}
