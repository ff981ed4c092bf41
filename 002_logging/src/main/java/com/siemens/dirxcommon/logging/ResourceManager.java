/*
 * Keeps one shared table of resource bundles keyed by base name. addResource loads bundles into
 * the table, using the default locale and the context class loader, or the system class loader
 * when there is none. getResource reads the table and falls back to the nearest dotted parent name
 * when a logger name has no bundle of its own.
 */
package com.siemens.dirxcommon.logging;

import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

public class ResourceManager {

    private static final ResourceManager DEFAULT_RESOURCE_MANAGER = new ResourceManager();

    private final Map<String, ResourceBundle> resources = new Hashtable<>();

    public static ResourceManager getDefault() {
        return DEFAULT_RESOURCE_MANAGER;
    }

    public void addResource(final String baseName) {
        ClassLoader cl;
        cl = Thread.currentThread().getContextClassLoader();
        if (null == cl) {
            cl = ClassLoader.getSystemClassLoader();
        }
        addResource(baseName, cl);
    }
    
    public void addResource(final String baseName, final ClassLoader cl) {
        final ResourceBundle bundle = ResourceBundle.getBundle(baseName, Locale.getDefault(), cl);
        resources.put(baseName, bundle);
    }

    public ResourceBundle getResource(final String loggerName) {
        ResourceBundle bundle = resources.get(loggerName);
        if (null != bundle) {
            return bundle;
        }

        // Not found - try to find a parent one
        for (int pos = loggerName.lastIndexOf("."); pos > 0 && bundle == null; pos = loggerName.lastIndexOf(".", pos)) {
            if (pos > 0 ) {
                final String baseName = loggerName.substring(0, pos);
                bundle = resources.get(baseName);
                // Stepping back one character is needed because lastIndexOf from pos would find
                // the same dot again. For "a.b.c" the lookups go "a.b" then "a", and a name whose
                // only dot is at index 0 returns null.
                pos--;
            }
        }

        return bundle;
    }
}
