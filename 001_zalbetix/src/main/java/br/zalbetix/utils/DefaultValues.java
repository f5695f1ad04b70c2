package br.zalbetix.utils;

import java.util.HashMap;
import java.util.Map;

public abstract class DefaultValues {

    static final Map<Class<?>,Object> DEFAULTVALUES;

    static {
        DEFAULTVALUES = new HashMap<>();
        DEFAULTVALUES.put(Boolean.TYPE, false);
        DEFAULTVALUES.put(Byte.TYPE, new Byte((byte)0));
        DEFAULTVALUES.put(Short.TYPE, new Short((short)0));
        DEFAULTVALUES.put(Integer.TYPE, new Integer(0));
        DEFAULTVALUES.put(Long.TYPE, new Long(0l));
        DEFAULTVALUES.put(Character.TYPE, new Character('\u0000'));
        DEFAULTVALUES.put(Float.TYPE, new Float(0f));
        DEFAULTVALUES.put(Double.TYPE, new Double(0.0));
    }

    public static final <T> T defaultValueFor( Class<T> type) {
    	return (T) DEFAULTVALUES.get(type);
    }

}
