package ch.ralleren.util.list;

import java.util.AbstractSequentialList;
import java.util.ListIterator;
import java.util.NoSuchElementException;

/**
 * A doubly linked list whose iterators survive the removal of other entries. Every removal,
 * through the list or an iterator, goes through remove(StableListEntry).
 */
public class StableLinkedList extends AbstractSequentialList {
   StableListEntry header_ = new StableListEntry(null, null, null);
   int size_ = 0;
   
   public StableLinkedList() {
      header_.next_ = header_;
      header_.previous_ = header_;
   }
   
   public int size() {
      return size_;
   }
   
   public ListIterator listIterator(int index) {
      return new StableListIterator(this, index);
   }
   
   public Object getLast() {
      if (size_ == 0)
         throw new NoSuchElementException();
      
      return header_.previous_.element_;
   }
   
   /**
    * Appends obj and returns it.
    */
   public Object addAtEnd(Object obj) {
      addBefore(obj, header_);
      return obj;
   }
   
   /**
    * Inserts obj at index and returns it.
    */
   public Object addAndReturn(int index, Object obj) {
      addBefore(obj, entry(index));
      return obj;
   }
   
   /**
    * The entry at index; index size() gives the header.
    */
   StableListEntry entry(int index) {
      if (index < 0 || index > size_)
         throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size_);
      
      StableListEntry e = header_;
      for (int i = 0; i <= index && index < size_; i++)
         e = e.next_;
      
      return e;
   }
   
   StableListEntry addBefore(Object obj, StableListEntry entry) {
      StableListEntry added = new StableListEntry(obj, entry, entry.previous_);
      added.previous_.next_ = added;
      entry.previous_ = added;
      size_++;
      modCount++;
      return added;
   }
   
   void remove(StableListEntry entry) {
      if (entry.removed_)
         return;
      
      entry.previous_.next_ = entry.next_;
      entry.next_.previous_ = entry.previous_;
      entry.removed_ = true;
      size_--;
      modCount++;
   }
}
