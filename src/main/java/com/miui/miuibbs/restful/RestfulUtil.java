/*
 * Builds a comma-separated list of field paths for a class by reflection, recursing into fields
 * that are neither primitive nor String, up to a depth limit.
 */
package com.miui.miuibbs.restful;

import com.miui.miuibbs.util.StringUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class RestfulUtil {

    public static String getSelection(Class<?> clz) {
        return getSelection(clz, 2);
    }

    public static String getSelection(Class<?> clz, int maxNested) {
        return StringUtils.join(getFields(clz, maxNested), ",");
    }

    /**
     * Only declared non-static fields count; inherited ones are not read. For class A {int id; B
     * user;} with B {String name;}, depth 2 gives "id" and "user.name", while depth 1 gives "id"
     * and "user", because the inner call at depth 0 returns an empty list.
     */
    public static List<String> getFields(Class<?> clz, int maxNested) {
        List<String> selection = new ArrayList<>();
        if (maxNested > 0) {
            Field[] fields = clz.getDeclaredFields();
            for (Field field : fields) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    Class<?> fieldClazz = field.getType();
                    if (fieldClazz.isPrimitive() || fieldClazz.equals(String.class)) {
                        selection.add(field.getName());
                    } else {
                        List<String> childClazzField = getFields(fieldClazz, maxNested - 1);
                        // A nested type with no usable fields, or one reached when the depth is
                        // used up, is listed under the field's own name.
                        if (childClazzField.size() == 0) {
                            selection.add(field.getName());
                        } else {
                            for (String name:childClazzField) {
                                selection.add(field.getName() + "." + name);
                            }
                        }
                    }
                }
            }
        }
        return selection;
    }
}
