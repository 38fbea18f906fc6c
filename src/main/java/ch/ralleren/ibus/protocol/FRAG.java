package ch.ralleren.ibus.protocol;

import ch.ralleren.ibus.ChannelURL;
import ch.ralleren.ibus.CommunicationException;
import ch.ralleren.ibus.NotRegisteredException;
import ch.ralleren.ibus.protocol.event.MessageEvent;
import ch.ralleren.ibus.protocol.event.ProtocolEvent;
import ch.ralleren.util.log.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * The FRAG (fragmentation) protocol.
 * Limits message packet size to a maximum size (parameter), fragments messages
 * if necessary and assembles messages at the other endpoint before handing
 * them to upper objects.
 */ 
public class FRAG extends ProtocolObject {
    
    
    /** Default Fragment size */
    public static final int DEFAULT_FRAGSIZE = 8192;  // 8K

    /**
     * Create a new FRAG protocol object.
     */ 
    public FRAG() {
        super("FRAG");
    }
    
    /**
     * Initialize object. Reads property "size" and
     * sets fragSize_ according to its Integer value.
     */ 
    public synchronized void dnInit() {
        checkNameValueList("size");
        Integer intval;
        
        if((intval = getValueAsInt("size")) != null) {
            log_.junk("dnInit: setting size to " + intval.intValue(),
                      " bytes");
            fragSize_ = intval.intValue();
            if(fragSize_ <= 0) {
                log_.panic("dnInit: size must be > 0");
            }
        }
        
        if(below() != null) below().dnInit();
    }
    
    /**
     * Check if message is larger than the adjusted fragment size. If yes,
     * split into several messages and send separately, otherwise send it
     * as one fragment. Each fragment carries a header of two integers:
     * <NL>
     * <LI>the fragment number: cOneFragment_ for a message sent as one
     *     fragment, cLastFragment_ for the last fragment of a batch,
     *     otherwise the fragment's position in the batch</LI>
     * <LI>the fragment size</LI>
     * </NL>
     */ 
    public void dnPush(ChannelURL dest, MessageEvent msg)
        throws CommunicationException, NotRegisteredException {
        
        // ----------
        // lock access to channel
        // ----------
        Object c;
        synchronized (this) {
            if((c = channelLocks_.get(dest)) == null) {
                channelLocks_.put(dest, c = new Object());
            }
        } // synchronized this
        
        synchronized(c) {
            // ----------
            // always make room for message seq nums
            // ----------
            int adjustedFragSize = fragSize_ - dnBytesAdded(msg) - msg.getHeaderSize();
            log_.junk("dnPush: sending a message of " + adjustedFragSize,
                      " bytes");
            if(adjustedFragSize < 1) {
                log_.panic("dnPush: adjusted fragment size is < 1: " + adjustedFragSize);
            }
            
            // ----------
            // compare msg size to adjusted fragSize_
            // ----------
            DataOutputStream out;
            if(msg.outSize() <= adjustedFragSize) {
                out = msg.outDataStream();  // added info "cOneFragment_ (-2)"
                try {
                    out.writeInt(cOneFragment_);
                    out.writeInt(adjustedFragSize);
                } catch(Exception e) {
                    throw new CommunicationException(e.toString());
                }
                
                if(below() != null) below().dnPush(dest, msg);  // send message
                return;
            }
            
            // ---------
            // fragmentation necessary: Write entire message to stream
            // ---------
            try { msg.pack(); } catch(Exception e) {
                throw new CommunicationException(e.toString());
            }
            
            int numFrags = (int) Math.ceil(((double) msg.outSize()) / adjustedFragSize);
            for(int fragNum=0; fragNum<numFrags; fragNum++) {
                MessageEvent frag = new MessageEvent(msg);  // one fragment
                
                out = frag.outDataStream(); // added info, length
                try {
                    int actFragSize = (fragNum == (numFrags-1)) ?
                        msg.outSize() - (fragNum * adjustedFragSize) : adjustedFragSize;
                    log_.info("frag size: " + adjustedFragSize);
                    out.writeInt((fragNum == (numFrags-1)) ? cLastFragment_ : fragNum);
                    out.writeInt(actFragSize);
                    
                    out.write(msg.outData(), fragNum*adjustedFragSize, actFragSize);
                    out.flush();
                } catch(Exception e) {
                    throw new CommunicationException(e.toString());
                }
                if(below() != null) below().dnPush(dest, frag);  // send fragment
            }
        } // synchronized c
    }
    
    /**
     * Method returns number of bytes added to message.
     */
    public int dnBytesAdded(MessageEvent msg) { // add header to each frag
        return (below() == null) ? 8 : 8 + below().dnBytesAdded(msg); // two integers
    }
    
    /**
     * Received up going message. Re-assemble; if complete, send
     * up message to either upper layer or user (if topmost protocol)
     */ 
    public void upHandleEvent(ProtocolEvent event) {
        switch(event.id()) {
            case ProtocolEvent.evMessage:   // message event
                MessageEvent msg = (MessageEvent) event;
                SenderQueue sq = null;
                DataInputStream in = msg.inDataStream();
                int fragNum  = cOneFragment_;
                int fragSize = -1;
                Hashtable forSender = (Hashtable) senderQueues_.get(msg.getSender());
                if(forSender != null) {
                    sq = (SenderQueue) forSender.get(msg.getDestination());
                }
                
                try {
                    fragNum = in.readInt();
                } catch(IOException e) {
                    log_.panic("upHandleEvent: in.readInt: ", e);
                }
                
                // ----------
                // no sender info? - error unless got one fragment msg or
                // first in batch
                // ----------
                if((sq == null) && (fragNum != cOneFragment_) && (fragNum != 0)) {
                    log_.info("upHandleEvent: missed first fragment",
                            " in batch");
                    return;
                }
    
                if(fragNum == cOneFragment_) {  // one msg in batch
                    log_.junk("upHandleEvent: got single fragment msg");
    
                    try {
                        fragSize = in.readInt();
                    } catch(IOException e) {
                        log_.panic("upHandleEvent: in.readInt: ", e);
                    }
                    
                    if(above() != null) above().upHandleEvent(msg);
                } else if(fragNum == cLastFragment_) {
                    log_.info("upHandleEvent: got last fragment");
                    
                    // ----------
                    // add last fragment and assemble; remove sender queue
                    // ----------
                    sq.appendFragment(msg);
                    sq.assembleMessage();
                    if(forSender.remove(msg.getDestination()) == null) {
                        log_.panic("upHandleEvent: cannot remove SenderQueue");
                    }
                    if(forSender.isEmpty()) senderQueues_.remove(msg.getSender());
                } else if(fragNum==0) {
                    log_.info("upHandleEvent: got first fragment");
                    
                    // ----------
                    // first fragment: create SenderQueue
                    // ----------
                    if(forSender == null) forSender = new Hashtable();
                    forSender.put(msg.getDestination(), (sq = new SenderQueue(this)));
                    senderQueues_.put(msg.getSender(), forSender);
                    sq.appendFragment(msg);
                } else {                    // got a fragment
                    log_.junk("upHandleEvent: got fragment " + fragNum);
                    sq.appendFragment(msg);
                }
                break;
    
            default:
                if(above() != null) above().upHandleEvent(event);
        }
    }
    
    public int getFragSize(){
        return fragSize_;
    }

    /** Fragment size in bytes. */
    int fragSize_ = DEFAULT_FRAGSIZE;
    
    private final Hashtable channelLocks_ = new Hashtable();

    private final static int cLastFragment_ = -1;
    private final static int cOneFragment_  = -2;
    
    /** Messages in batch. */
    private Hashtable       senderQueues_ = new Hashtable();
    
    /** Log handler. */ 
     public static final Log log_ = Log.getLog("FRAG", true);
}
