/*
 * Walks a StableLinkedList by holding the entry to return next, not a position. Before each look
 * at next_, it follows links past entries flagged removed, so removals made elsewhere do not
 * strand it. nextIndex_ changes only through this iterator's own moves and is not adjusted for
 * removals made through the list or other iterators.
 */
package ch.ralleren.util.list;

import java.util.ListIterator;
import java.util.NoSuchElementException;

/**
 * Iterates a StableLinkedList; entries removed meanwhile are skipped.
 */
public class StableListIterator implements ListIterator {
   StableLinkedList list_;
   StableListEntry next_;
   StableListEntry lastReturned_ = null;
   int nextIndex_;
   
   public StableListIterator(StableLinkedList list, int index) {
      list_ = list;
      next_ = list.entry(index);
      nextIndex_ = index;
   }
   
   /**
    * A removed entry keeps its next_ link, so following next_ leads back to an entry still in the
    * list.
    */
   private void skipRemoved() {
      while (next_.removed_)
         next_ = next_.next_;
   }
   
   public boolean hasNext() {
      skipRemoved();
      return next_ != list_.header_;
   }
   
   public Object next() {
      if (!hasNext())
         throw new NoSuchElementException();
      
      lastReturned_ = next_;
      next_ = next_.next_;
      nextIndex_++;
      return lastReturned_.element_;
   }
   
   public boolean hasPrevious() {
      skipRemoved();
      return next_.previous_ != list_.header_;
   }
   
   public Object previous() {
      if (!hasPrevious())
         throw new NoSuchElementException();
      
      next_ = next_.previous_;
      lastReturned_ = next_;
      nextIndex_--;
      return lastReturned_.element_;
   }
   
   public int nextIndex() {
      return nextIndex_;
   }
   
   public int previousIndex() {
      return nextIndex_ - 1;
   }
   
   /**
    * After next(), lastReturned_ lies before next_, so the index drops by one. After previous(),
    * next_ equals lastReturned_, so next_ steps past it and the index stays.
    */
   public void remove() {
      if (lastReturned_ == null)
         throw new IllegalStateException();
      
      if (next_ == lastReturned_)
         next_ = next_.next_;
      else
         nextIndex_--;
      
      list_.remove(lastReturned_);
      lastReturned_ = null;
   }
   
   public void set(Object o) {
      if (lastReturned_ == null)
         throw new IllegalStateException();
      
      lastReturned_.element_ = o;
   }
   
   public void add(Object o) {
      skipRemoved();
      list_.addBefore(o, next_);
      lastReturned_ = null;
      nextIndex_++;
   }
}
