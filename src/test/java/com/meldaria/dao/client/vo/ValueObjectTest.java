/*
 * Checks the value-object helpers on TarefaVO, covering cloning, the map view, equality and
 * applying form input, and checks the dirty marking and ordering of the field objects.
 */
package com.meldaria.dao.client.vo;

import exemplo.TarefaVO;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Os auxiliares de value object e os valores de campo.
 */
public class ValueObjectTest {

    private static TarefaVO vo(String descricao) {
        TarefaVO vo = new TarefaVO();
        vo.setDescricao(descricao);
        vo.setCodcat(new BigDecimal(1));
        return vo;
    }

    @Test
    public void cloneCopiesTheValuesIntoItsOwnFieldsAndComparesEqual() throws Exception {
        TarefaVO vo = vo("A");
        // cloneVO builds a new TarefaVO, and the edit below shows it shares no field value with
        // vo.
        TarefaVO clone = (TarefaVO) ValueObjectCloner.cloneVO(vo, TarefaVO.class);
        assertTrue(ValueObjectUpdateHelper.isEquals(vo, clone));

        clone.setDescricao("B");
        assertEquals("A", vo.getDescricao());
        assertFalse(ValueObjectUpdateHelper.isEquals(vo, clone));

        Map map = ValueObjectCloner.asMap(clone, TarefaVO.class);
        assertEquals("B", map.get("descricao"));
        assertEquals(new BigDecimal(1), map.get("codcat"));
        // asMap keeps properties with no value, such as the unset nomecat, as keys.
        assertTrue(map.containsKey("nomecat"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void onlyVOsOfOneClassCompare() throws Exception {
        // Even an anonymous subclass of TarefaVO counts as another class and is refused.
        ValueObjectUpdateHelper.isEquals(vo("A"), new TarefaVO() {});
    }

    @Test
    public void updateVOAppliesFormInputAndTellsWhetherAnythingChanged() {
        TarefaVO vo = vo("Antiga");
        Map input = new HashMap();
        // Strings are trimmed at the ends but keep inner line breaks. "2" becomes a BigDecimal,
        // the dd/MM/yyyy HH:mm date becomes a Timestamp and "s" becomes true, while keys with no
        // property are ignored.
        input.put("descricao", " Nova\r\nlinha ");
        input.put("codcat", "2");
        input.put("dtprazo", "15/01/2027 10:30");
        input.put("concluida", "s");
        input.put("naoexiste", "x");
        assertTrue(ValueObjectUpdateHelper.updateVO(input, vo));
        assertEquals("Nova\r\nlinha", vo.getDescricao());
        assertEquals(new BigDecimal(2), vo.getCodcat());
        assertEquals("2027-01-15 10:30:00.0", vo.getDtprazo().toString());
        assertTrue(vo.getConcluida());

        // Only the line ending differs from the stored "Nova\r\nlinha", and that counts as no
        // change, so updateVO returns false; an empty map changes nothing either.
        input.put("descricao", "Nova\nlinha");
        assertFalse(ValueObjectUpdateHelper.updateVO(input, vo));
        assertFalse(ValueObjectUpdateHelper.updateVO(new HashMap(), vo));
    }

    @Test
    public void updateVOWithEmptyInputClearsTheFields() {
        TarefaVO vo = vo("Antiga");
        Map input = new HashMap();
        // An empty string clears the field: codcat becomes null and concluida becomes false.
        input.put("codcat", "");
        input.put("dtprazo", "");
        input.put("concluida", "");
        assertTrue(ValueObjectUpdateHelper.updateVO(input, vo));
        assertNull(vo.getCodcat());
        assertFalse(vo.getConcluida());

        input.remove("concluida");
        // Without concluida, the remaining empty values match the cleared fields, so nothing
        // changes.
        assertFalse(ValueObjectUpdateHelper.updateVO(input, vo));
    }

    @Test
    public void typedSettersMarkDirtyLoadsDoNotAndAnEqualValueChangesNothing() {
        BigDecimalFieldVO field = new BigDecimalFieldVO();
        FieldVisitor.setFieldValue(field, new BigDecimal("2.5"));
        assertFalse(field.isDirty());
        // setFieldValue loaded 2.5 without marking dirty, and 2.50 equals 2.5 by value, so the
        // stored 2.5 stays and nothing is marked dirty.
        field.setData(new BigDecimal("2.50"));
        assertFalse(field.isDirty());
        assertEquals("2.5", field.getData().toString());

        field.setData(new BigDecimal(3));
        assertTrue(field.isDirty());
        FieldVisitor.setFieldValue(field, new BigDecimal(3));
        // A later load does not clear the dirty mark.
        assertTrue(field.isDirty());

        BooleanFieldVO flag = new BooleanFieldVO();
        flag.setData(true);
        assertEquals("S", flag.getDataAsObject());
    }

    @Test
    public void nullsSortFirstAndTextByCollator() {
        FieldVO erica = new FieldVO() {};
        erica.setData("érica");
        FieldVO fabio = new FieldVO() {};
        fabio.setData("fabio");
        FieldVO empty = new FieldVO() {};
        // By collator, érica sorts before fabio, although by char code é comes after f.
        assertTrue(erica.compareTo(fabio) < 0);
        assertTrue(empty.compareTo(erica) < 0);
        assertTrue(erica.compareTo(empty) > 0);
        // Two null values compare equal, even across field classes.
        assertEquals(0, empty.compareTo(new BigDecimalFieldVO()));

        BigDecimalFieldVO two = new BigDecimalFieldVO();
        two.setData(new BigDecimal(2));
        BigDecimalFieldVO ten = new BigDecimalFieldVO();
        ten.setData(new BigDecimal(10));
        // The order is numeric, with 2 before 10, whereas text order would put "10" first.
        assertTrue(two.compareTo(ten) < 0);
    }
}
