/*
 * Compares String arrays on index 0 only; an empty array throws an index exception, and a null
 * first element throws a null-pointer exception.
 */
package local.mgarcia.apps.babymonitor;

import java.util.Comparator;

final class FirstElementComparator2 implements Comparator {
   final BMWalkieTalkie talkie;

   FirstElementComparator2(BMWalkieTalkie talkie) {
      super();
      this.talkie = talkie;
   }

   @Override
   public final int compare(Object obj1, Object obj2) {
      String[] first = (String[])obj1;
      String[] second = (String[])obj2;
      return first[0].compareTo(second[0]);
   }
}
