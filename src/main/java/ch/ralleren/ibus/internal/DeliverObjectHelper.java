package ch.ralleren.ibus.internal;

import ch.ralleren.ibus.PublishEvent;

import java.util.Vector;

/**
 * <p>
 * Description: This class collects objects, implementing the DeliverObject interface and allows to fire PublishEvent's
 * to them. It extends classes must provide some more methods like add, remove, addXXXListener and so on...
 * </p>
 */
public class DeliverObjectHelper extends BaseDeliverHelper implements DeliverObject {

  /**
   * This class collects objects, implementing the DeliverObject interface and allows to fire PublishEvent&apos;s to
   * them. It extends classes must provide some more methods like add, remove, addXXXListener and so on&hellip;
   */
  public DeliverObjectHelper() {
    super();
  }

  /**
   * Add a DeliverObject at the end of the vector of DeliverObject&apos;s.
   *
   * @param deliverer
   *          the DeliverObject
   * @return the index, where the DeliverObject is located in the vector &hellip; this number only changes when adding
   *         or removing DeliverObject&apos;s
   */
  public int add(DeliverObject deliverer) {
    return super.doAdd(deliverer);
  }

  /**
   * Remove the given DeliverObject from the vector.
   *
   * @param deliverer
   *          the DeliverObject
   * @return the index, where the DeliverObject was located in the vector &hellip; this number only changes when adding
   *         or removing DeliverObject&apos;s
   */
  public int remove(DeliverObject deliverer) {
    return super.doRemove(deliverer);
  }

  /**
   * Fire the given PublishEvent to all receivers, which have implemented the DeliverObject interface.
   *
   * @param event
   *          the PublishEvent
   */
  @Override
  public void deliverObject(PublishEvent event) {
    DeliverObject deliverer;

    Vector recv = (Vector) receiver_.clone();
    int size, i;

    size = recv.size();
    for (i = 0; i < size; i++) {
      deliverer = (DeliverObject) recv.elementAt(i);
      deliverer.deliverObject(event);
    }

  }
}
