package ch.ralleren.jms.msrv;

/**
 * The ids of the messages a consumer has received and not yet acknowledged; the non-persistent
 * ones with their priorities.
 */
class MessagesInProcess {
  long[] persistentIDs_;
  long[] nonPersistentIDs_;
  byte[] nonPersistentPriorities_;
}
