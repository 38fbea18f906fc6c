package ch.ralleren.util.list;

/**
 * One entry of a StableLinkedList. A removed entry keeps its link to the entry that followed it,
 * so an iterator standing on it can still move on.
 */
public class StableListEntry {
   Object element_;
   StableListEntry next_;
   StableListEntry previous_;
   boolean removed_ = false;
   
   public StableListEntry(Object element, StableListEntry next, StableListEntry previous) {
      element_ = element;
      next_ = next;
      previous_ = previous;
   }
}
