package org.luaj.vm2.lib.jse;

import org.luaj.vm2.LuaValue;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * LuaJ's JavaClass (package-private in luaj-jse) with the members LuaJavaUserdata, a copy of LuaJ's JavaInstance,
 * reads made public: one per class, its field and method lookup, and the member-class index it fills.
 */
public class JavaClassInfo extends JavaClass {
    private static final Map<Class<?>, JavaClassInfo> CLASSES = new ConcurrentHashMap<>();
    public Map innerclasses;

    JavaClassInfo(Class<?> c) {
        super(c);
    }

    public static JavaClassInfo forClass(Class c) {
        return CLASSES.computeIfAbsent(c, JavaClassInfo::new);
    }

    @Override
    public Field getField(LuaValue key) {
        return super.getField(key);
    }

    @Override
    public LuaValue getMethod(LuaValue key) {
        return super.getMethod(key);
    }
}
