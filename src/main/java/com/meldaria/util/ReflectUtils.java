package com.meldaria.util;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Rotinas de reflexao sobre os campos de uma classe.
 */
public class ReflectUtils {

    /**
     * Os campos declarados pela classe e por suas superclasses, ja acessiveis.
     */
    public static Collection getAllFieldsAsCollection(Class clazz) {
        Collection fields = new ArrayList();

        for (Class c = clazz; c != null; c = c.getSuperclass()) {
            Field declared[] = c.getDeclaredFields();

            for (int i = 0; i < declared.length; i++) {
                declared[i].setAccessible(true);
                fields.add(declared[i]);
            }
        }

        return fields;
    }

    /**
     * Os mesmos campos indexados pelo nome; um campo da subclasse oculta o de mesmo nome da
     * superclasse.
     */
    public static Map getAllFieldsAsMap(Class clazz) {
        Map fields = new HashMap();
        Iterator ite = getAllFieldsAsCollection(clazz).iterator();

        while (ite.hasNext()) {
            Field field = (Field) ite.next();

            if (!fields.containsKey(field.getName())) {
                fields.put(field.getName(), field);
            }
        }

        return fields;
    }
}
