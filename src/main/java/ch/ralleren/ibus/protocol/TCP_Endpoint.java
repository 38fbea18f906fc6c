package ch.ralleren.ibus.protocol;

import ch.ralleren.ibus.AlreadyRegisteredException;
import ch.ralleren.ibus.NotRegisteredException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;

/**
 * One endpoint per address and port. It is a daemon thread that accepts clients on a server
 * socket. cnt_, ostream_, istream_ and rcvThreads_ are parallel arrays, and only indices 0 to
 * nextCnt_-1 are live.
 */
abstract class TCP_Endpoint extends Thread {

  //
  // --- constructors ---
  //
  protected TCP_Endpoint(Socket cnt, TCP tcp) {
    //
    // a single connected client socket, no accept loop
    //
    maxCntSockets_ = 1;
    // The arrays have one slot, already filled, so nextCnt_ starts at 1.
    cnt_ = new Socket[maxCntSockets_];
    ostream_ = new OutputStream[maxCntSockets_];
    istream_ = new InputStream[maxCntSockets_];
    rcvThreads_ = new TCP_ListenerThread[maxCntSockets_];
    cnt_[0] = cnt;
    try {
      ostream_[0] = TCP.createOutputStream(cnt.getOutputStream());
      istream_[0] = TCP.createInputStream(cnt.getInputStream());
    } catch (IOException e) {
      TCP.log_.warn("TCP_Endpoint: DataOutputStream: ", e);
    }
    nextCnt_ = 1;
    srv_ = null;
    tcp_ = tcp;
    setDaemon(true);
    // Must be set before start(), because run() reads it. With false, run() exits at once and no
    // accept loop runs for a single socket.
    keepRunning_ = false;
    start();
  }

  protected TCP_Endpoint(ServerSocket srv, TCP tcp) {
    //
    // a server socket accepting up to maxCntSockets_ clients
    //
    maxCntSockets_ = 100;
    cnt_ = new Socket[maxCntSockets_];
    ostream_ = new OutputStream[maxCntSockets_];
    istream_ = new InputStream[maxCntSockets_];
    rcvThreads_ = new TCP_ListenerThread[maxCntSockets_];
    nextCnt_ = 0;
    srv_ = srv;
    tcp_ = tcp;
    setDaemon(true);
    // keepRunning_ keeps its initial true, so run() starts accepting right away.
    start();
  }

  //
  // --- protected methods ---
  //

  //
  // adds a subject; fails if it is already subscribed
  //
  protected synchronized void subscribeSubject(String subject)
      throws AlreadyRegisteredException {
    // Hashtable.put returns the earlier value, so a duplicate topic is detected here. A null
    // subject makes Hashtable throw NullPointerException.
    if (subjects_.put(subject, subject) != null) {
      throw new AlreadyRegisteredException(subject);
    }
  }

  //
  // removes a subject; fails if it is not subscribed
  //
  protected synchronized void unsubscribeSubject(String subject)
      throws NotRegisteredException {
    if (subjects_.remove(subject) == null) {
      throw new NotRegisteredException(subject);
    }
  }

  //
  // this methods counts the number of subjects we are subscribed to
  //
  protected int countSubjects() {
    return subjects_.size();
  }

  //
  // is this subject already subscribed?
  //
  protected boolean isSubscribedTo(String subject) {
    return subjects_.containsKey(subject);
  }

  //
  // this method gets the client socket
  //
  protected Socket[] getClientSocket() {
    // The whole array is returned, including empty slots past nextCnt_.
    return cnt_;
  }

  //
  // this method gets the server socket
  //
  protected ServerSocket getServerSocket() {
    return srv_;
  }

  //
  // close all sockets
  //
  protected synchronized void closeAll() {
    //
    // tell Thread to stop running
    //
    keepRunning_ = false;

    // Clearing the flag alone cannot wake a thread blocked in accept(). Closing the server socket
    // makes accept() throw, which ends run().
    try {
      //
      // closing the server socket
      //
      if (srv_ != null)
        srv_.close();

    } catch (Exception e) {
      TCP.log_.warn("closeAll: error closing server socket: ", e);
    }

    //
    // closing the client sockets
    //
    for (int i = 0; i < nextCnt_; i++) {
      try {
        // The flush comes before close so buffered bytes reach the peer.
        ostream_[i].flush();
        ostream_[i].close();
      } catch (Exception e) {
        TCP.log_.warn("closeAll: error closing client socket: ", e);
      }
      try {
        cnt_[i].close();
      } catch (Exception e) {
        TCP.log_.warn("closeAll: error closing client socket: ", e);
      }
    }
    nextCnt_ = 0;
  }

  //
  // close one socket
  //
  protected synchronized void closeOne(int index) {
    //
    // closing one client socket
    //
    try {
      ostream_[index].flush();
      ostream_[index].close();
    } catch (IOException e) {
      TCP.log_.info("closeOne: ", e);
    }
    try {
      cnt_[index].close();
    } catch (IOException e) {
      TCP.log_.info("closeOne: ", e);
    }

    //
    // re-arrange the client array in order to have no holes
    //
    cnt_[index] = cnt_[nextCnt_ - 1];
    rcvThreads_[index] = rcvThreads_[nextCnt_ - 1];
    ostream_[index] = ostream_[nextCnt_ - 1];
    istream_[index] = istream_[nextCnt_ - 1];
    nextCnt_--;
  }

  protected synchronized void closeOne(Socket s) {
    //
    // closing one client socket
    //
    for (int i = 0; i < nextCnt_; i++) {
      // The match is by identity. An unknown socket leaves everything unchanged.
      if (cnt_[i] == s) {
        closeOne(i);
        return;
      }
    }
  }

  //
  // this method flushes all client sockets
  protected synchronized void flushAll() {
    try {
      //
      // flushing the client sockets
      //
      for (int i = 0; i < nextCnt_; i++) {
        ostream_[i].flush();
      }
    } catch (Exception e) {
      TCP.log_.warn("flushAll: error closing client socket: ", e);
    }
  }

  public void run() {
    while (keepRunning_) {
      //
      // wait for client connects
      //
      Socket s;
      TCP.log_.info("run: calling accept() on server socket");
      try {
        // accept() runs outside the lock, so other synchronized methods can proceed while this
        // thread waits for a client.
        s = srv_.accept();
        s.setTcpNoDelay(true);
      } catch (IOException e) {
        TCP.log_.info("run: accept failed: ", e);
        break;
      }
      TCP.log_.info("run: got a connection request from ", s.getInetAddress().getHostName());

      // When all slots are full, the new client is closed and the loop keeps accepting. Clients
      // already connected are kept.
      if (nextCnt_ == cnt_.length) {
        //
        // too many connections. Kill the accepted socket.
        //
        TCP.log_.warn("run: max. client connections reached("
            + cnt_.length, "). Increase maximum by \"maxclients\" ", "parameter");

        try {
          s.close();
        } catch (IOException e) {
          TCP.log_.warn("run: close failed: ", e);
        }
        continue;
      }

      // The slot is filled and nextCnt_ raised under the lock, so closeOne, flushAll and closeAll
      // never see a half-added client.
      synchronized (this) {
        //
        // bookkeping
        //
        cnt_[nextCnt_] = s;
        try {
          ostream_[nextCnt_] = TCP.createOutputStream(s.getOutputStream());
          istream_[nextCnt_] = TCP.createInputStream(s.getInputStream());
        } catch (IOException e) {
          TCP.log_.warn("TCP_Endpoint: DataOutputStream: ", e);
          cnt_[nextCnt_] = null;
          ostream_[nextCnt_] = null;
          istream_[nextCnt_] = null;
          try {
            s.close();
          } catch (IOException ce) {
            TCP.log_.warn("run: close failed: ", ce);
          }
          continue;
        }
        //
        // create receive thread
        //
        if (this instanceof TCP_Listener) {
          TCP.log_.junk("TCP_Endpoint: spawning rcv thread");
          rcvThreads_[nextCnt_] = new TCP_ListenerThread(s, this, tcp_);
          rcvThreads_[nextCnt_].setPriority(Thread.MAX_PRIORITY);
          rcvThreads_[nextCnt_].setDaemon(true);
          rcvThreads_[nextCnt_].start();
        }
        nextCnt_++;
      }
    }

    TCP.log_.info("run() terminated");
  }

  //
  // --- member variables ---
  //

  //
  // the list of subjects we are subscribed to
  //
  private Hashtable subjects_ = new Hashtable(8);

  //
  // the client sockets
  //
  protected final int maxCntSockets_;

  protected int nextCnt_;

  protected Socket[] cnt_;

  protected OutputStream[] ostream_;

  protected InputStream[] istream_;

  protected TCP_ListenerThread[] rcvThreads_;

  //
  // the server socket
  //
  protected ServerSocket srv_;

  //
  // the accept loop in run() continues while this is true; it is
  // false for a single client socket and set to false by closeAll()
  //
  private boolean keepRunning_ = true;

  //
  // the tcp transport module
  //
  protected TCP tcp_;

}
