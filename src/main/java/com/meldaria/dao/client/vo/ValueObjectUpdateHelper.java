/*
 * Compares and updates value objects field by field through reflection. isEquals checks two
 * objects of the same class by comparing each FieldVO field. updateVO takes a map from field names
 * to form strings and passes each one to updateField. updateField parses the string for the
 * field's type (text, decimal, a dd/MM/yyyy HH:mm timestamp, or an S/N boolean) and sets the data
 * only when it differs, returning whether anything changed.
 */
package com.meldaria.dao.client.vo;

import com.meldaria.util.ReflectUtils;
import com.meldaria.util.StringUtils;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public class ValueObjectUpdateHelper {

    public static boolean isEquals(GenericVO vo1, GenericVO vo2) throws Exception {

        // Only FieldVO fields take part; other fields are not compared, and the first nonzero
        // comparison makes the result false.
        if (!vo1.getClass().equals(vo2.getClass()))
            throw new IllegalArgumentException("Não e possível comparar VOs diferentes");

        Collection fields = ReflectUtils.getAllFieldsAsCollection(vo1.getClass());
        Iterator iter = fields.iterator();

        while (iter.hasNext()) {
            Field field = (Field) iter.next();
            Object objField1 = field.get(vo1);
            Object objField2 = field.get(vo2);

            if (objField1 instanceof FieldVO) {
                FieldVO fieldVO1 = (FieldVO) objField1;
                FieldVO fieldVO2 = (FieldVO) objField2;

                if (fieldVO1.compareTo(fieldVO2) != 0)
                    return false;
            }

        }

        return true;
    }

    public static boolean updateVO(Map fieldValues, Object vo) {

        // One formatter per call both formats stored timestamps and parses input, so timestamps
        // are compared at minute precision.
        SimpleDateFormat formDate = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        Map fieldsMap = ReflectUtils.getAllFieldsAsMap(vo.getClass());

        Iterator ite;
        String fieldName = null;
        Field field = null;
        String newValue = null;
        boolean updated = false;

        try {
            ite = fieldValues.keySet().iterator();
            while (ite.hasNext()) {
                fieldName = (String) ite.next();
                field = (Field) fieldsMap.get(fieldName);
                // Only fields whose declared type directly extends FieldVO are updated; unknown
                // names and all other fields are skipped. Map values must be Strings, or the cast
                // fails.
                if ((field == null) || (field.getType().getSuperclass() != FieldVO.class))
                    continue;
                else {
                    newValue = (String) fieldValues.get(fieldName);
                    if (updateField((FieldVO) field.get(vo), newValue, formDate)) {
                        updated = true;
                    }
                }
            }
        } catch (IllegalAccessException ilae) {
            System.out.println("Acesso negado à objeto do tipo " + vo.getClass().getName());
            ilae.printStackTrace();
        }
        return updated;
    }

    private static boolean updateField(FieldVO field, String newValue, DateFormat form) {

        Class fieldVOClass = field.getClass();
        // Null input is treated as an empty string and other input is trimmed, so blank input
        // means clearing the value.
        if (newValue == null)
            newValue = "";
        else
            newValue = newValue.trim();

        if (fieldVOClass == StringFieldVO.class) {

            String oldValue = ((StringFieldVO) field).getData();
            if (oldValue == null)
                oldValue = "";
            else
                oldValue = oldValue.trim();

            // Trimmed values are compared first, then again after removing carriage returns, so
            // "a\r\nb" against "a\nb" is not a change. When they do differ, the trimmed input is
            // stored with its carriage returns kept.
            if (!oldValue.equals(newValue)) {
                StringBuffer bufNew;
                StringBuffer bufOld;
                bufNew = new StringBuffer(newValue);
                String newValueOrig = newValue;
                StringUtils.replaceString("\r", "", bufNew, true);
                newValue = bufNew.toString();
                bufOld = new StringBuffer(oldValue);
                StringUtils.replaceString("\r", "", bufOld, true);
                oldValue = bufOld.toString();
                if (!oldValue.equals(newValue)) {
                    field.setData(newValueOrig);
                    return true;
                }
            }
        } else if (fieldVOClass == BigDecimalFieldVO.class) {

            BigDecimal oldValue = ((BigDecimalFieldVO) field).getData();
            BigDecimal toReplace;
            if (newValue.length() > 0) {
                // A non-numeric string throws NumberFormatException, which is not caught here.
                // equals is scale-sensitive, so input "1.0" against a stored 1.00 reaches setData
                // and returns true, though FieldVO.setData keeps the stored value because
                // compareTo finds the two equal.
                toReplace = new BigDecimal(newValue);
                if ((oldValue == null) || (!oldValue.equals(toReplace))) {
                    field.setData(toReplace);
                    return true;
                }
            } else if (oldValue != null) {
                field.setData(null);
                return true;
            }

        } else if (fieldVOClass == TimestampFieldVO.class) {

            Timestamp oldValue = null;

            try {
                oldValue = ((TimestampFieldVO) field).getData();
                if (newValue.length() > 0) {
                    if (oldValue != null) {
                        String oldStr = null;
                        // The stored value is formatted with the same pattern, so a stored time
                        // that differs from the input only in seconds or milliseconds counts as
                        // unchanged.
                        oldStr = form.format((oldValue));
                        if (!oldStr.equals(newValue)) {
                            field.setData(new Timestamp(form.parse(newValue).getTime()));
                            return true;
                        } else
                            return false;
                    } else {
                        field.setData(new Timestamp(form.parse(newValue).getTime()));
                        return true;
                    }
                } else {
                    if (oldValue != null) {
                        field.setData(null);
                        return true;
                    } else
                        return false;
                }
            } catch (ParseException ilar) {
                System.out.println(
                        "ValueObjectUpdateHelper: Erro ao parsear data : [" + newValue + "][" + oldValue + "]");
                ilar.printStackTrace();
                return false;
            }

        } else if (fieldVOClass == BooleanFieldVO.class) {
            boolean oldValue = ((BooleanFieldVO) field).getData();
            // Blank input always sets "N" and reports a change. Otherwise only "S", in any letter
            // case, counts as true, so any other text means false.
            if (newValue.length() <= 0) {
                field.setData("N");
                return true;
            } else {
                boolean toReplace = newValue.equalsIgnoreCase("S");
                if (oldValue != toReplace) {
                    field.setData(toReplace ? "S" : "N");
                    return true;
                }
            }
        }
        return false;
    }

}
