package com.tm.common;

import com.tm.netprobe.NetworkSnapshot;
import com.tm.networktype.NetworkTypeResolver.NetworkType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The {@code NetworkTypeRanker} class provides ranking heuristics for types of cellular network.
 * It can be used to select the "best" entry of a list of {@link NetworkSnapshot}s.
 */
public class NetworkTypeRanker {

  /**
   * Higher rank means a better network type. Types missing from the map rank -1, the same as
   * UNKNOWN.
   */
  private static final Map<NetworkType, Integer> typeRanks;

  static {
    typeRanks = new HashMap<>(20);
    typeRanks.put(NetworkType.UNKNOWN, -1);
    typeRanks.put(NetworkType.GSM, 0);
    typeRanks.put(NetworkType.GPRS, 1);
    typeRanks.put(NetworkType.IDEN, 2);
    typeRanks.put(NetworkType.EDGE, 2);
    typeRanks.put(NetworkType.TD_SCDMA, 3);
    typeRanks.put(NetworkType.UMTS, 3);
    typeRanks.put(NetworkType.CDMA, 3);
    typeRanks.put(NetworkType.RTT, 4);
    typeRanks.put(NetworkType.EVDO_0, 5);
    typeRanks.put(NetworkType.EVDO_A, 6);
    typeRanks.put(NetworkType.EVDO_B, 7);
    typeRanks.put(NetworkType.HSPA, 8);
    typeRanks.put(NetworkType.HSDPA, 8);
    typeRanks.put(NetworkType.HSUPA, 8);
    // EHRPD ranks above HSPAP (10 vs 9), so the values do not follow the insertion order.
    typeRanks.put(NetworkType.EHRPD, 10);
    typeRanks.put(NetworkType.HSPAP, 9);
    typeRanks.put(NetworkType.LTE, 11);
    typeRanks.put(NetworkType.IWLAN, 12);
    typeRanks.put(NetworkType.LTE_CA, 13);
  }

  /**
   * @param cells a list of network entries.
   * @return the first entry of network type 1, or, if not present, the entry with the best type ranking
   */
  public static NetworkSnapshot pickBestCell(final List<NetworkSnapshot> cells) {
    NetworkSnapshot bestCell = null;
    int max = -1;
    // The first pass must finish before any ranking, so a network-type-1 entry always wins
    // regardless of its position.
    for (NetworkSnapshot e : cells) {
      if (e.getNetworkType() == 1)
        return e;
    }
    for (NetworkSnapshot entry : cells) {
      int rank = rankOf(NetworkType.fromCode(entry.getSubType()));
      // Starting max at -1 with a strict '>' means entries ranked -1 are never picked. A list
      // holding only unknown types therefore yields null.
      if (rank > max) {
        max = rank;
        bestCell = entry;
      }
    }
    return bestCell;
  }

  private static int rankOf(final NetworkType type) {
    if (typeRanks.containsKey(type)) {
      return typeRanks.get(type);
    } else {
      return -1;
    }
  }
}
