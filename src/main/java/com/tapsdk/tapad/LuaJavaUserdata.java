/*
 * Exposes a Java object to Lua through reflection. Reading a key tries, in order, a field value
 * coerced to Lua, a method, a public member class, and then the plain userdata lookup. Writing a
 * key sets a matching field after coercing the Lua value to the field's type. Class metadata is
 * looked up on first access and then kept in classInfoCache.
 */
package com.tapsdk.tapad;

import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaUserdata;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.jse.CoerceJavaToLua;
import org.luaj.vm2.lib.jse.CoerceLuaToJava;
import org.luaj.vm2.lib.jse.JavaClassInfo;

import java.lang.reflect.Field;
import java.util.HashMap;

public class LuaJavaUserdata extends LuaUserdata {
    public JavaClassInfo classInfoCache;

    public LuaJavaUserdata(Object instance) {
        super(instance);
    }

    @Override
    public final LuaValue get(LuaValue key) {
        if(classInfoCache == null) {
            classInfoCache = JavaClassInfo.forClass(m_instance.getClass());
        }
        Field f = classInfoCache.getField(key);
        if (f != null) {
            try {
                // Reflection failures, such as access errors, are rethrown as LuaError so that the
                // script sees a Lua error.
                return CoerceJavaToLua.coerce(f.get(m_instance));
            } catch (Exception e) {
                throw new LuaError(e);
            }
        }
        LuaValue m = classInfoCache.getMethod(key);
        if (m != null) {
            return m;
        }
        // Lazily index the public member classes by their simple name
        JavaClassInfo javaClass = classInfoCache;
        if (javaClass.innerclasses == null) {
            HashMap map = new HashMap();
            Class[] classes = ((Class) javaClass.m_instance).getClasses();
            for (int i = 0; i < classes.length; i++) {
                Class inner = classes[i];
                String name = inner.getName();
                map.put(LuaValue.valueOf(name.substring(Math.max(name.lastIndexOf('$'), name.lastIndexOf('.')) + 1)), inner);
            }
            javaClass.innerclasses = map;
        }
        Class c = (Class) javaClass.innerclasses.get(key);
        if (c != null) {
            return JavaClassInfo.forClass(c);
        }
        return super.get(key);
    }

    @Override
    public final void set(LuaValue key, LuaValue value) {
        if (LuaJavaUserdata.this.classInfoCache== null) {
            LuaJavaUserdata.this.classInfoCache = JavaClassInfo.forClass(m_instance.getClass());
        }
        final Field f = LuaJavaUserdata.this.classInfoCache.getField(key);
        if (f != null) {
            try {
                f.set(m_instance, CoerceLuaToJava.coerce(value, f.getType()));
                return;
            } catch (Exception cause) {
                throw new LuaError(cause);
            }
        }
        // Keys without a matching field fall through to the plain userdata set.
        super.set(key, value);
    }
}
