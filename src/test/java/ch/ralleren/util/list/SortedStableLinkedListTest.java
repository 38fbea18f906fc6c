/*
 * Checks that addSorted keeps strings in natural order, and that an iterator keeps working when
 * entries near it are removed through the list.
 */
package ch.ralleren.util.list;

import static org.junit.Assert.assertEquals;

import java.util.Iterator;

import org.junit.Test;

public class SortedStableLinkedListTest {
   @Test
   public void sortedAndIteratorsSurviveRemoval() {
      SortedStableLinkedList list = new SortedStableLinkedList();
      list.addSorted("d");
      list.addSorted("b");
      list.addSorted("a");
      list.addSorted("c");
      list.addSorted("e");
      assertEquals("[a, b, c, d, e]", list.toString());
      
      Iterator it = list.iterator();
      assertEquals("a", it.next());
      // b and c are removed through the list, not the iterator; the iterator's next call must skip
      // to d.
      list.remove("b");
      list.remove("c");
      assertEquals("d", it.next());
      // Removing through the iterator takes out d, the element it last returned.
      it.remove();
      assertEquals("[a, e]", list.toString());
      
      // removed entries left the ordering too, so re-adding sorts against what is left
      list.addSorted("c");
      assertEquals("[a, c, e]", list.toString());
   }
}
