package com.tm.networktype;

import android.net.NetworkInfo;

import com.tm.config.TMCoreMediator;
import com.tm.device.ServiceRegistry;
import com.tm.t.platform.TelephonyProvider;

import java.util.HashMap;

public class NetworkTypeResolver
{
  private static HashMap<NetworkTypeResolver.NetworkType, NetworkTypeInfo> infoCache = null;
  
  /**
   * Any code outside -1..19 resolves to UNKNOWN in fromCode and so yields "UNKNOWN". For example,
   * 15 gives "HSPA+" and -1 gives "WIFI".
   */
  public static String getTypeNameForCode(int typeCode)
  {
    try
    {
      NetworkTypeResolver.NetworkType type = NetworkTypeResolver.NetworkType.fromCode(typeCode);
      
      return getTypeName(type);
    }
    catch (Exception e) {}
    
    return "UNKNOWN";
  }
  
  /**
   * A null or unmapped type yields "UNKNOWN" instead of throwing, because HashMap.containsKey
   * accepts null.
   */
  public static String getTypeName(NetworkTypeResolver.NetworkType type)
  {
    HashMap<NetworkTypeResolver.NetworkType, NetworkTypeInfo> map = getInfoMap();
    if (map.containsKey(type)) {
      return map.get(type).getDisplayName();
    }
    return "UNKNOWN";
  }
  
  /**
   * Returns the radio's value when it is non-zero. Otherwise it falls back to the active
   * connection's subtype. Any failure is reported, and the method returns 0.
   */
  public static int getNetworkSubtype()
  {
    try
    {
      int subtype = getRadioSubtype();
      
      // A zero from the radio means nothing usable was read, so ask the connectivity service
      // instead.
      if (subtype == 0) {
        return getConnectedSubtype();
      }
      return subtype;
    }
    catch (Exception e)
    {
      TMCoreMediator.reportException(e);
    }
    return 0;
  }
  
  /**
   * Returns 0 when no SIM API is registered or the call throws. Callers treat 0 as "ask
   * elsewhere".
   */
  public static int getRadioSubtype()
  {
    try
    {
      TelephonyProvider simApi = ServiceRegistry.getSimApi();
      if (simApi != null) {
        return simApi.getNetworkType();
      }
    }
    catch (Exception e)
    {
      TMCoreMediator.reportException(e);
    }
    return 0;
  }
  
  /**
   * Returns 0 when there is no active network, when the active network is not mobile, or when the
   * lookup throws.
   */
  public static int getConnectedSubtype()
  {
    try
    {
      NetworkInfo activeNetworkInfo = ServiceRegistry.getConnectivityProvider().getActiveNetworkInfo();
      // only a mobile connection (type 0) reports a radio subtype
      if ((activeNetworkInfo == null) || (activeNetworkInfo.getType() != 0)) {
        return 0;
      }
      return activeNetworkInfo.getSubtype();
    }
    catch (Exception e)
    {
      TMCoreMediator.reportException(e);
    }
    return 0;
  }
  
  /**
   * Maps a raw code to its generation class. For example, 13 gives LTE and CLASS_4G, 19 gives
   * LTE_CA and CLASS_4G, and -1 gives CLASS_WIFI. Unmapped codes give UNKNOWN.
   */
  public static NetworkTypeResolver.NetworkClass getNetworkClass(int typeCode)
  {
    try
    {
      HashMap<NetworkTypeResolver.NetworkType, NetworkTypeInfo> map = getInfoMap();
      NetworkTypeResolver.NetworkType type = NetworkTypeResolver.NetworkType.fromCode(typeCode);
      if (map.containsKey(type)) {
        return map.get(type).getNetworkClass();
      }
    }
    catch (Exception e)
    {
      TMCoreMediator.reportException(e);
    }
    return NetworkTypeResolver.NetworkClass.UNKNOWN;
  }
  
  /**
   * Builds the table on first use, so every lookup above may trigger initCache.
   */
  private static HashMap<NetworkTypeResolver.NetworkType, NetworkTypeInfo> getInfoMap()
  {
    if (infoCache == null) {
      initCache();
    }
    return infoCache;
  }
  
  /**
   * Replaces infoCache with a fresh map holding one entry per NetworkType constant (21 entries). A
   * type added to the enum without a line here resolves to "UNKNOWN" and the UNKNOWN class.
   */
  private static synchronized void initCache()
  {
    infoCache = new HashMap<NetworkTypeResolver.NetworkType, NetworkTypeInfo>(20);
    
    infoCache.put(NetworkTypeResolver.NetworkType.UNKNOWN, new NetworkTypeInfo(NetworkTypeResolver.NetworkType.UNKNOWN.getCode(), "UNKNOWN", NetworkTypeResolver.NetworkClass.UNKNOWN));
    
    infoCache.put(NetworkTypeResolver.NetworkType.GPRS, new NetworkTypeInfo(NetworkTypeResolver.NetworkType.GPRS.getCode(), "GPRS", NetworkTypeResolver.NetworkClass.CLASS_2G));
    
    infoCache.put(NetworkTypeResolver.NetworkType.EDGE, new NetworkTypeInfo(NetworkTypeResolver.NetworkType.EDGE.getCode(), "EDGE", NetworkTypeResolver.NetworkClass.CLASS_2G));
    
    infoCache.put(NetworkTypeResolver.NetworkType.UMTS, new NetworkTypeInfo(NetworkTypeResolver.NetworkType.UMTS.getCode(), "UMTS", NetworkTypeResolver.NetworkClass.CLASS_3G));
    
    infoCache.put(NetworkTypeResolver.NetworkType.HSDPA, new NetworkTypeInfo(NetworkTypeResolver.NetworkType.HSDPA.getCode(), "HSDPA", NetworkTypeResolver.NetworkClass.CLASS_3G));
    
    infoCache.put(NetworkTypeResolver.NetworkType.HSUPA, new NetworkTypeInfo(NetworkTypeResolver.NetworkType.HSUPA.getCode(), "HSUPA", NetworkTypeResolver.NetworkClass.CLASS_3G));
    
    infoCache.put(NetworkTypeResolver.NetworkType.HSPA, new NetworkTypeInfo(NetworkTypeResolver.NetworkType.HSPA.getCode(), "HSPA", NetworkTypeResolver.NetworkClass.CLASS_3G));
    
    infoCache.put(NetworkTypeResolver.NetworkType.HSPAP, new NetworkTypeInfo(NetworkTypeResolver.NetworkType.HSPAP.getCode(), "HSPA+", NetworkTypeResolver.NetworkClass.CLASS_3G));
    
    infoCache.put(NetworkTypeResolver.NetworkType.IDEN, new NetworkTypeInfo(NetworkTypeResolver.NetworkType.IDEN.getCode(), "IDEN", NetworkTypeResolver.NetworkClass.CLASS_2G));
    
    infoCache.put(NetworkTypeResolver.NetworkType.CDMA, new NetworkTypeInfo(NetworkTypeResolver.NetworkType.CDMA.getCode(), "CDMA", NetworkTypeResolver.NetworkClass.CLASS_2G));
    
    infoCache.put(NetworkTypeResolver.NetworkType.EVDO_0, new NetworkTypeInfo(NetworkTypeResolver.NetworkType.EVDO_0.getCode(), "CDMA - EvDo rev. 0", NetworkTypeResolver.NetworkClass.CLASS_3G));
    
    infoCache.put(NetworkTypeResolver.NetworkType.EVDO_A, new NetworkTypeInfo(NetworkTypeResolver.NetworkType.EVDO_A.getCode(), "CDMA - EvDo rev. A", NetworkTypeResolver.NetworkClass.CLASS_3G));
    
    infoCache.put(NetworkTypeResolver.NetworkType.EVDO_B, new NetworkTypeInfo(NetworkTypeResolver.NetworkType.EVDO_B.getCode(), "CDMA - EvDo rev. B", NetworkTypeResolver.NetworkClass.CLASS_3G));
    
    infoCache.put(NetworkTypeResolver.NetworkType.RTT, new NetworkTypeInfo(NetworkTypeResolver.NetworkType.RTT.getCode(), "CDMA - 1xRTT", NetworkTypeResolver.NetworkClass.CLASS_2G));
    
    infoCache.put(NetworkTypeResolver.NetworkType.EHRPD, new NetworkTypeInfo(NetworkTypeResolver.NetworkType.EHRPD.getCode(), "EHRPD", NetworkTypeResolver.NetworkClass.CLASS_3G));
    
    infoCache.put(NetworkTypeResolver.NetworkType.LTE, new NetworkTypeInfo(NetworkTypeResolver.NetworkType.LTE.getCode(), "LTE", NetworkTypeResolver.NetworkClass.CLASS_4G));
    
    infoCache.put(NetworkTypeResolver.NetworkType.GSM, new NetworkTypeInfo(NetworkTypeResolver.NetworkType.GSM.getCode(), "GSM", NetworkTypeResolver.NetworkClass.CLASS_2G));
    
    infoCache.put(NetworkTypeResolver.NetworkType.TD_SCDMA, new NetworkTypeInfo(NetworkTypeResolver.NetworkType.TD_SCDMA.getCode(), "TD_SCDMA", NetworkTypeResolver.NetworkClass.CLASS_3G));
    
    // IWLAN is counted as 4G here, not as CLASS_WIFI.
    infoCache.put(NetworkTypeResolver.NetworkType.IWLAN, new NetworkTypeInfo(NetworkTypeResolver.NetworkType.IWLAN.getCode(), "IWLAN", NetworkTypeResolver.NetworkClass.CLASS_4G));
    
    infoCache.put(NetworkTypeResolver.NetworkType.LTE_CA, new NetworkTypeInfo(NetworkTypeResolver.NetworkType.LTE_CA.getCode(), "LTE_CA", NetworkTypeResolver.NetworkClass.CLASS_4G));
    
    // WIFI is the only entry mapped to CLASS_WIFI.
    infoCache.put(NetworkTypeResolver.NetworkType.WIFI, new NetworkTypeInfo(NetworkTypeResolver.NetworkType.WIFI.getCode(), "WIFI", NetworkTypeResolver.NetworkClass.CLASS_WIFI));
  }
  
  public static enum NetworkClass
  {
    UNKNOWN,  CLASS_2G,  CLASS_3G,  CLASS_4G,  CLASS_WIFI;
  }
  
  public static enum NetworkScope
  {
    MOBILE,  WIFI,  ALL;
  }
  
  /**
   * Codes 0..19 follow the order of mobile subtype numbers, so a subtype from getNetworkSubtype
   * can be passed straight to fromCode. WIFI uses -1 so it never collides with a mobile subtype.
   */
  public static enum NetworkType
  {
    UNKNOWN(0),  GPRS(1),  EDGE(2),  UMTS(3),  CDMA(4),  EVDO_0(5),  EVDO_A(6),  RTT(7),  HSDPA(8),  HSUPA(9),  HSPA(10),  IDEN(11),  EVDO_B(12),  LTE(13),  EHRPD(14),  HSPAP(15),  GSM(16),  TD_SCDMA(17),  IWLAN(18),  LTE_CA(19),  WIFI(-1);
    
    private final int code;
    
    private NetworkType(int code)
    {
      this.code = code;
    }
    
    public int getCode()
    {
      return this.code;
    }
    
    /**
     * This switch must stay in step with the constructor codes above. A code added to the enum but
     * not here falls through to UNKNOWN.
     */
    public static NetworkType fromCode(int code)
    {
      switch (code)
      {
      case -1: 
        return WIFI;
      case 0: 
        return UNKNOWN;
      case 1: 
        return GPRS;
      case 2: 
        return EDGE;
      case 3: 
        return UMTS;
      case 4: 
        return CDMA;
      case 5: 
        return EVDO_0;
      case 6: 
        return EVDO_A;
      case 7: 
        return RTT;
      case 8: 
        return HSDPA;
      case 9: 
        return HSUPA;
      case 10: 
        return HSPA;
      case 11: 
        return IDEN;
      case 12: 
        return EVDO_B;
      case 13: 
        return LTE;
      case 14: 
        return EHRPD;
      case 15: 
        return HSPAP;
      case 16: 
        return GSM;
      case 17: 
        return TD_SCDMA;
      case 18: 
        return IWLAN;
      case 19: 
        return LTE_CA;
      }
      return UNKNOWN;
    }
  }
}
