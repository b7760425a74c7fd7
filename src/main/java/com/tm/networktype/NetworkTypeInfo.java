package com.tm.networktype;

/**
 * Pairs a network type's display name with its generation class; instances are built only by
 * NetworkTypeResolver's lookup table.
 */
public class NetworkTypeInfo
{
  private int typeCode = 0;
  private String displayName = "UNKNOWN";
  private NetworkTypeResolver.NetworkClass networkClass = NetworkTypeResolver.NetworkClass.UNKNOWN;
  
  /**
   * The code, name and class are stored as given, without checks.
   */
  public NetworkTypeInfo(int code, String name, NetworkTypeResolver.NetworkClass klass)
  {
    this.typeCode = code;
    this.displayName = name;
    this.networkClass = klass;
  }
  
  public String getDisplayName()
  {
    return this.displayName;
  }
  
  public NetworkTypeResolver.NetworkClass getNetworkClass()
  {
    return this.networkClass;
  }
}
