/*
 * Orders string arrays by their first element alone, so {"a","z"} sorts before {"b","a"}. Each
 * array needs a non-null first entry, or compare throws.
 */
package local.mgarcia.apps.babymonitor;

import java.util.Comparator;

final class FirstElementComparator3 implements Comparator<String[]> {
  
  final BMVideoWalkieTalkie videoActivity;
  
  FirstElementComparator3(BMVideoWalkieTalkie videoActivity) {
    this.videoActivity = videoActivity;
  }
  
  @Override
  public final int compare(String[] object1, String[] object2) {
    return object1[0].compareTo(object2[0]);
  }
}
