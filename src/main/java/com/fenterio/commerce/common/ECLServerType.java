/*
 * Lists server environments and exposes them as a set of constants and as a list of their names in
 * declaration order. Both are built once during class initialization, and each call returns those
 * same instances.
 */
package com.fenterio.commerce.common;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public enum ECLServerType {
    PROD,
    PROD_INTERNAL,
    DEMO,
    DEMO_INTERNAL,
    ALPHA,
    QA_EXTERNAL,
    QA,
    QA_AFE,
    QA_AFE_EXTERNAL,
    UAT,
    UAT_EXTERNAL,
    DEV,
    CI_01,
    CI_AFE,
    EMONEY_PROD,
    EMONEY_STAGE,
    EMONEY_CRT,
    EMONEY_UAT,
    EMONEY_QA,
    EMONEY_DEV;
    private static final EnumSet<ECLServerType> enumSet = EnumSet.allOf(ECLServerType.class);
    private static final List<String> serverTypes = buildServerTypes();

    /**
     * EnumSet iterates in ordinal order, so the names keep declaration order, PROD first.
     */
    private static List<String> buildServerTypes() {
        List<String> server_types = new ArrayList<>();
        for (ECLServerType server_type : EnumSet.allOf(ECLServerType.class)) {
            server_types.add(server_type.name());
        }
        return server_types;
    }

    public static List<String> getServerTypes() {
        return serverTypes;
    }

    public static EnumSet<ECLServerType> getEnumSet() {
        return enumSet;
    }
}
