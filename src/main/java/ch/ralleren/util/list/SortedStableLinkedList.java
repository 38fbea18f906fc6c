package ch.ralleren.util.list;

import java.util.ListIterator;
import java.util.SortedMap;
import java.util.TreeMap;

public class SortedStableLinkedList extends StableLinkedList {
   TreeMap ordering_ = new TreeMap();
   
   public void addSorted(Object obj) {
      StableListEntry entry = new StableListEntry(null, null, null);
      
      // The object is mapped before the lookup; headMap(obj) excludes obj itself, so its last key
      // is the largest key smaller than obj, the neighbour to insert after.
      // An object equal to a mapped key goes after all equal ones, before the next larger key.
      if (ordering_.containsKey(obj)) {
         Object nextObject = ordering_.higherKey(obj);
         entry.element_ = (nextObject == null) ? super.addAtEnd(obj) : super.addAndReturn(super.indexOf(nextObject), obj);
         return;
      }
      ordering_.put(obj, entry);
      SortedMap map = ordering_.headMap(obj);
      
      // No smaller key means obj sorts first and goes to the front.
      if (map.size() == 0) {
         entry.element_ = super.addAndReturn(0, obj);
      } else {
         Object previousObject = map.lastKey();
         Object lastObj = super.getLast();
         
         // Appending directly when the predecessor is the tail avoids the indexOf scan.
         if (previousObject == lastObj) {
            entry.element_ = super.addAtEnd(obj);
         } else {
            int index = super.indexOf(previousObject);
            
            entry.element_ = super.addAndReturn(index + 1, obj);
         }
      }
   }
    
   void remove(StableListEntry entry) {
      super.remove(entry);
      ordering_.remove(entry.element_);
   }
   
   public ListIterator listIterator(int index) {
      return new StableListIterator(this, index);
   }
}
