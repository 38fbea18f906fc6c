package ch.ralleren.ibus.internal;

import ch.ralleren.ibus.RequestEvent;

import java.util.Vector;

/**
 * <p>
 * Description: This class collects objects, implementing the DeliverRequest interface and allows to fire RequestEvent's
 * to them. It extends classes must provide some more methods like add, remove, addXXXListener and so on...
 * </p>
 */
public class DeliverRequestHelper extends BaseDeliverHelper implements DeliverRequest {

  /**
   * This class collects objects, implementing the DeliverRequest interface and allows to fire RequestEvent&apos;s to
   * them. It extends classes must provide some more methods like add, remove, addXXXListener and so on&hellip;
   */
  public DeliverRequestHelper() {
    super();
  }

  /**
   * Add a DeliverRequest at the end of the vector of DeliverRequest&apos;s.
   *
   * @param deliverer
   *          the DeliverRequest
   * @return the index, where the DeliverRequest is located in the vector &hellip; this number only changes when adding
   *         or removing DeliverRequest&apos;s
   */
  public int add(DeliverRequest deliverer) {
    return super.doAdd(deliverer);
  }

  /**
   * Remove the given DeliverRequest from the vector.
   *
   * @param deliverer
   *          the DeliverRequest
   * @return the index, where the DeliverRequest was located in the vector &hellip; this number only changes when adding
   *         or removing DeliverRequest&apos;s
   */
  public int remove(DeliverRequest deliverer) {
    return super.doRemove(deliverer);
  }

  /**
   * Fire the given RequestEvent to all receivers, which have implemented the DeliverRequest interface.
   *
   * @param event
   *          the RequestEvent
   */
  @Override
  public void deliverRequest(RequestEvent event) {
    DeliverRequest deliverer;

    Vector recv = (Vector) receiver_.clone();
    int size, i;

    size = recv.size();
    for (i = 0; i < size; i++) {
      deliverer = (DeliverRequest) recv.elementAt(i);
      deliverer.deliverRequest(event);
    }

  }
}
