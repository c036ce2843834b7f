package com.fr.report.extension;

import com.fr.report.write.ReportWriteAttr;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The kinds of sheet attributes by XML tag, so that a sheet read from XML builds each one.
 */
public class AttributeTargetPool {

    /**
     * LinkedHashMap keeps tags in registration order. Registering a tag again replaces its class
     * but keeps its place.
     */
    private static final Map<String, Class<? extends AttributeTarget>> TARGETS = new LinkedHashMap<String, Class<? extends AttributeTarget>>();

    static {
        register("ReportWriteAttr", ReportWriteAttr.class);
    }

    private AttributeTargetPool() {
    }

    public static synchronized void register(String xmlTag, Class<? extends AttributeTarget> type) {
        TARGETS.put(xmlTag, type);
    }

    public static synchronized Set<String> getKeySet() {
        // A copy taken under the lock, so callers can iterate it while others register.
        return Collections.unmodifiableSet(new java.util.LinkedHashSet<String>(TARGETS.keySet()));
    }

    /**
     * A new, empty attribute of the kind registered under the tag; null for an unknown tag.
     */
    public static synchronized AttributeTarget buildByTag(String xmlTag) {
        Class<? extends AttributeTarget> type = TARGETS.get(xmlTag);
        if (type == null) {
            return null;
        }
        try {
            // Each registered kind needs a no-argument constructor. Any failure to build one is
            // rethrown unchecked, with the tag in the message.
            return type.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new RuntimeException("Cannot create " + xmlTag + ": " + e.getMessage(), e);
        }
    }
}
