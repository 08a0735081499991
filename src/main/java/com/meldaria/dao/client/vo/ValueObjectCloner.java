/*
 * Copies value objects by reflection over the fields ReflectUtils reports for a class. asMap
 * flattens them into a name-to-value map, unwrapping FieldVO holders to their raw data. cloneVO
 * builds a new instance and copies each field into it.
 */
package com.meldaria.dao.client.vo;

import com.meldaria.util.ReflectUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ValueObjectCloner {

    public static Map asMap(GenericVO inputVO, Class voClass) {
        Collection fields = ReflectUtils.getAllFieldsAsCollection(voClass);
        Map mResult = new HashMap();
        Iterator ite = fields.iterator();
        while (ite.hasNext()) {
            try {
                Field field = (Field) ite.next();
                // Made accessible so private fields can be read; a field that still refuses access
                // is left out of the map and the loop continues.
                field.setAccessible(true);
                Object obj = field.get(inputVO);
                mResult.put(field.getName(), (obj instanceof FieldVO) ? ((FieldVO) obj).getDataAsObject() : obj);
            } catch (IllegalAccessException ignored) {
                // inaccessible fields are left out of the map
            }
        }
        return mResult;
    }

    public static GenericVO cloneVO(GenericVO inputVO, Class voClass) throws Exception {
        // The new instance must create its own FieldVO objects, because copyTo writes into those
        // objects rather than replacing them.
        GenericVO resultVO = (GenericVO) voClass.newInstance();

        Collection fields = ReflectUtils.getAllFieldsAsCollection(voClass);

        if (inputVO == null)
            throw new IllegalArgumentException("Impossivel clonar um Value Object nulo.");

        Iterator ite = fields.iterator();
        while (ite.hasNext()) {
            Field field = (Field) ite.next();
            Object obj = field.get(inputVO);
            if (obj instanceof FieldVO) {
                FieldVO resultField = (FieldVO) field.get(resultVO);
                FieldVO sourceField = (FieldVO) obj;
                sourceField.copyTo(resultField);
            } else {
                try {
                    // Other fields are shared by reference, not copied. An access failure is
                    // ignored only for final fields and is rethrown otherwise.
                    field.set(resultVO, obj);
                } catch (IllegalAccessException iae) {
                    int modifier = field.getModifiers();
                    if (!Modifier.isFinal(modifier)) {
                        throw iae;
                    }
                }
            }
        }
        return resultVO;
    }


}
