/*
 * Looks up public methods by name and exact parameter type names, and public fields by name. Both
 * lookups return null instead of throwing when nothing matches.
 */
package com.obsatro.camera.util;

import com.obsatro.logger.Logger;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ReflectionUtil {
    public static final String TAG = "ReflectionUtil";

    /**
     * Searches clazz.getMethods(), so inherited public methods count too, and the first match in
     * that array is returned. A null argumentTypes gives null.
     */
    public static Method getMethod(final Class clazz, final String name, final Class[] argumentTypes) {
        Method hiddenMethod = null;

        if (argumentTypes == null) {
            hiddenMethod = null;
        }
        else {
            final Method methodsArray[] = clazz.getMethods();
            if (methodsArray != null) {
                for (Method method : methodsArray) {
                    if (method.getName().equals(name)) {
                        int arguments = argumentTypes.length;
                        // Methods with no parameters never match, so an empty argumentTypes array
                        // always yields null.
                        if (method.getParameterTypes() != null && method.getParameterTypes().length > 0
                            && method.getParameterTypes().length == arguments) {
                            // The flag ends true only when every position matches, and the loop
                            // breaks on the first mismatch. Example: {String.class, int.class}
                            // matches foo(String, int) but not foo(String, Integer), because "int"
                            // and "java.lang.Integer" differ.
                            boolean isMatchedForArgsTypes = false;
                            for (int count = 0; count < arguments; count++) {
                                if (method.getParameterTypes()[count].getName().equals(argumentTypes[count]
                                                                                           .getName())) {
                                    isMatchedForArgsTypes = true;
                                }
                                else {
                                    isMatchedForArgsTypes = false;
                                    break;
                                }
                            }
                            if (isMatchedForArgsTypes) {
                                hiddenMethod = method;
                                break;
                            }
                            else {
                                continue;
                            }
                        }
                    }
                }
            }
        }
        return hiddenMethod;
    }

    /**
     * Class.getField finds only public fields, including those of superclasses and interfaces. A
     * miss is logged and returned as null.
     */
    public static Field getField(final Class clazz, final String name) {
        Field field;
        try {
            field = clazz.getField(name);
        }
        catch (NoSuchFieldException e) {
            Logger.error(TAG, "No such field : " + e.getLocalizedMessage());
            field = null;
        }

        return field;
    }
}
