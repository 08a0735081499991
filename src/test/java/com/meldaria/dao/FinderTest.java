/*
 * Checks the finders against three task rows made before each test, due yesterday, today and on
 * 01-01-2030, by asserting the exact list of keys returned. TestBean's static settings steer each
 * case, and limit warnings are read from PersistenceTierMessages.
 */
package com.meldaria.dao;

import com.meldaria.dao.util.PersistenceTierMessages;

import exemplo.Exemplo;
import exemplo.TarefaPK;

import java.sql.PreparedStatement;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import javax.ejb.FinderException;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * Os finders: filtros, datas literais, ${hoje}, parametros, o filtro e a ordem do bean e o limite.
 */
public class FinderTest extends DAOTestSupport {
    private TarefaPK yesterday;
    private TarefaPK today;
    private TarefaPK future;

    @Before
    public void createRows() throws Exception {
        // Dates use dd-MM-yyyy, the same form as the '01-01-2030' literal in the filters below,
        // with no time of day.
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy");
        long now = System.currentTimeMillis();
        future = Exemplo.create("Futura", "01-01-2030");
        today = Exemplo.create("Hoje", format.format(new Date(now)));
        yesterday = Exemplo.create("Ontem", format.format(new Date(now - 24 * 3600 * 1000L)));
    }

    @Test
    public void findAllReturnsEveryKeyInTheBeansOrder() throws Exception {
        assertEquals(Arrays.asList(new Object[] {yesterday, today, future }), new TestBean(null).findAll());
    }

    @Test
    public void dateLiteralsAndTodayAreBoundAsTimestamps() throws Exception {
        TestBean bean = new TestBean(null);
        // ${hoje} is today's date, so the today row passes >= and fails <, giving {today, future},
        // then {today}, then {yesterday}.
        assertEquals(Arrays.asList(new Object[] {today, future }), bean.findAll("TAREFA.DTPRAZO >= ${hoje}"));
        assertEquals(Arrays.asList(new Object[] {today }),
                bean.findAll("TAREFA.DTPRAZO >= ${hoje} AND TAREFA.DTPRAZO < '01-01-2030'"));
        assertEquals(Arrays.asList(new Object[] {yesterday }), bean.findAll("TAREFA.DTPRAZO < ${hoje}"));
    }

    @Test
    public void parameterFillerBindsTheFilter() throws Exception {
        assertEquals(Arrays.asList(new Object[] {today }), new TestBean(null).findAll("TAREFA.DESCRICAO = ?",
                new PreparedStatementParameterFiller() {
                    public void fillParameters(PreparedStatement stmt, int index) throws Exception {
                        stmt.setString(index, "Hoje");
                    }
                }));
    }

    @Test
    public void genericFinderClearsDatesToMidnightAndThrowsErrors() throws Exception {
        TestBean bean = new TestBean(null);
        // new Date() carries the current time yet still matches the today row, so the finder
        // clears it to midnight before binding.
        assertEquals(Arrays.asList(new Object[] {today }),
                bean.genericFinder("TAREFA.DTPRAZO = ? AND TAREFA.DESCRICAO <> ?", new Object[] {new Date(), "x" }));
        Object[][] params = {{"x" }, null };

        // fail() throws AssertionError, which this catch lets through, so a finder that returns
        // normally fails the test.
        for (int i = 0; i < params.length; i++) {
            try {
                bean.genericFinder("NAOEXISTE = ?", params[i]);
                fail();
            } catch (FinderException expected) {
            }
        }
    }

    @Test
    public void findersFilterOpensTheWhereAndAFilterIsAdded() throws Exception {
        // The field is static, so every new TestBean sees it: findAll drops Ontem, and the filter
        // given to findAll is applied on top of it.
        TestBean.findersFilter = "TAREFA.DESCRICAO <> 'Ontem'";
        TestBean bean = new TestBean(null);
        assertEquals(Arrays.asList(new Object[] {today, future }), bean.findAll());
        assertEquals(Arrays.asList(new Object[] {future }), bean.findAll("TAREFA.DESCRICAO = 'Futura' OR 1 = 0"));
    }

    @Test
    public void findAllImplThrowsErrorsAsFinderException() throws Exception {
        TestBean.findersFilter = "NAOEXISTE = 1";
        TestBean bean = new TestBean(null);

        try {
            // The unknown column in the bean filter makes the query fail, and that is reported as
            // a FinderException caused by the DAOException.
            bean.findAllImpl();
            fail();
        } catch (FinderException expected) {
            assertTrue(expected.getCause() instanceof DAOException);
        }
    }

    @Test
    public void resultLimitDropsTheRowOverItAndSaysSo() throws Exception {
        PersistenceTierMessages messages = PersistenceTierMessages.getSingleton();
        messages.popMessages();
        TestBean.maxResultSize = 2;
        // With three rows and a limit of 2, the first two in bean order stay, the third is dropped
        // and one message is pushed.
        assertEquals(Arrays.asList(new Object[] {yesterday, today }), new TestBean(null).findAll());
        assertEquals(Arrays.asList(new Object[] {"Resultado foi limitado a 2 linhas." }), messages.popMessages());

        // reset also nulls the shared runtime, so the next TestBean builds a new one; with a limit
        // of 3 all three rows fit and nothing is pushed.
        TestBean.reset();
        TestBean.maxResultSize = 3;
        assertEquals(3, new TestBean(null).findAll().size());
        assertTrue(messages.popMessages().isEmpty());
    }
}
