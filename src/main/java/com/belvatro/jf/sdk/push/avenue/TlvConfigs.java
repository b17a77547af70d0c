/*
 * Builds lookup tables, once at class load, that turn TLV field names into numeric codes and turn
 * codes back into names and value types, each scoped by service id. Every table key is the string
 * serviceId + ":" + name or code, so the same code can mean different fields in different
 * services. The static initializer fills the tables from TlvConstants.serviceMaps, and the getters
 * only read them afterwards.
 */
package com.belvatro.jf.sdk.push.avenue;

import com.belvatro.jf.sdk.push.util.StringUtils;

import java.util.HashMap;

public class TlvConfigs {

    public static final int TYPE_STRING = 1;
    public static final int TYPE_INT = 2;
    public static final int TYPE_BYTES = 3;
    public static final int TYPE_STRINGLIST = 4;


    public static final short getCode(int serviceId, String key) {
        Short code = keyToCodeMap.get(serviceId + ":" + key);
        // A name missing from the service's table yields code 0.
        return code == null ? 0 : code;
    }


    public static final String getKey(int serviceId, short code) {
        return codeToKeyMap.get(serviceId + ":" + code);
    }


    public static final int getType(int serviceId, short code) {
        Integer type = codeToTypeMap.get(serviceId + ":" + code);
        // An unknown code yields type 0, which matches no TYPE_ constant, so TlvMessage.fromTlvMap
        // drops that entry.
        return type == null ? 0 : type;
    }

    private static HashMap<String, Short> keyToCodeMap = new HashMap<String, Short>();
    private static HashMap<String, String> codeToKeyMap = new HashMap<String, String>();
    private static HashMap<String, Integer> codeToTypeMap = new HashMap<String, Integer>();

    static {
        init();
    }

    private static void initByServiceId(int serviceId, String[] configs) {
        for (String str : configs) {
            String[] fieldInfo = StringUtils.splitString(str, ",");
            // Each entry is read as code, name and type fields; a non-numeric or out-of-range code
            // makes Short.valueOf throw during class initialization.
            keyToCodeMap.put(serviceId + ":" + fieldInfo[1], Short.valueOf(fieldInfo[0]));
            codeToKeyMap.put(serviceId + ":" + fieldInfo[0], fieldInfo[1]);
            // Any type word other than string, int or stringlist becomes TYPE_BYTES, so
            // "3,serverKey,bytes" maps to 3.
            codeToTypeMap.put(serviceId + ":" + fieldInfo[0], fieldInfo[2].equalsIgnoreCase("string") ? TYPE_STRING : (fieldInfo[2].equalsIgnoreCase("int") ? TYPE_INT : (fieldInfo[2].equalsIgnoreCase("stringlist") ? TYPE_STRINGLIST : TYPE_BYTES)));
        }
    }


    private static void init() {
        for (int i = 0; i < TlvConstants.serviceMaps.length; i++) {
            Object[] serviceMap = TlvConstants.serviceMaps[i];
            initByServiceId((Integer) serviceMap[0], (String[]) serviceMap[1]);
        }
    }

}
