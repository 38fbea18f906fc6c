package ch.ralleren.ibus.protocol.event;

import ch.ralleren.ibus.ChannelURL;
import ch.ralleren.ibus.internal.PullContext;
import ch.ralleren.ibus.protocol.ProtocolStack;
import ch.ralleren.util.FastByteArrayInputStream;
import ch.ralleren.util.FastByteArrayOutputStream;
import ch.ralleren.util.FastDataInputStream;
import ch.ralleren.util.log.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;

/**
  Message events carry data through the protocol stack.
  <P>
  A message event contains four important entities:
  <DL>
      <DT><B>out_</B>
       <DD>The output buffer holds the data to be sent. It is only
           writable (through outDataStream()) if the message is not
           yet packed.
       <DT><B>inBuf_</B>
       <DD>The input buffer holds a packed message. It has to be
           unpacked first.<BR>
       <DT><B>event_</B>
       <DD>Either a normal (non-message) event or event_==this indicating
       that this object is a message.
       <DT><B>messageType_</B>
       <DD>The type can be: tPush, tPullRequest or tPullReply.
  </DL>
  For an outgoing message event the following operations are valid:
  <OL>
     <LI> append(outDataStream()) message content</LI>
     <LI> pack() (or packHub() for a sending hub)</LI>
  </OL>
  For an incoming message event the following operations are valid:
  <OL>
     <LI> construct object</LI>
     <LI> {unpackHub()|unpack()} (depending on receiving host)</LI>
     <LI> read(inDataStream()) message content</LI>
  </OL>
**/
public class MessageEvent extends ProtocolEvent {
   /** message types **/
   public static final int tPush = 1, tPullRequest = 2, tPullReply = 4;
   /**
    * Stays -1 until setSeqNum() or unpack() assigns a number.
    */
   private long seqNum_=-1;
   private int eventType_=ProtocolEvent.evMessage;
   private ProtocolEvent event_;
   private int messageType_=tPush;
   private boolean isRetransmit_ = false;
   private transient  FastByteArrayOutputStream out_=null;
   private  DataOutputStream outDataStream_=null;
   /**
    * Initial capacity of the outgoing buffer. The buffer grows past this as needed.
    */
   private static final int minDataSize_=256;
   private  FastByteArrayInputStream in_=null;
   private  DataInputStream inDataStream_=null;
   private   byte[] inBuf_=null;
   /**
    * Upper bound on outDataStream() calls per message before packing. readExternal() also uses it
    * to reject corrupt chunk counts.
    */
   private static final int maxChunks_=16;
   private int chunkStart_[]=null;
   private int nextChunk_=-1;
   private boolean msgPacked_=false;
   private int offset_=0;
   private int inBufPos_=-1;
   private int inBufEnd_=-1;
   private PullContext pullContext_;
   public static final Log log_=Log.getLog("MessageEvent");
   public static final byte MESSAGE_VERSION=1;

   /** creates new message event
    **/
   public MessageEvent(ProtocolStack stack) {
          super(stack,null);
          event_=this;
   }

   /** constructor used before readExternal() or unpack() **/
   public MessageEvent() {
	  event_=this;
   }
   
   /** constructor for creating a new message **/
   public MessageEvent(ChannelURL channel,ProtocolStack stack) {
   	super(stack,channel);
   	out_=new FastByteArrayOutputStream(minDataSize_);
   	chunkStart_=new int[maxChunks_];
   	event_=this;
          outDataStream_=new DataOutputStream(out_);
   }

   /** constructor for creating a new message based on the passed one **/
   public MessageEvent(MessageEvent msg) {
   	super(msg);
      setMsgType(msg.messageType_);
   	out_=new FastByteArrayOutputStream(minDataSize_);
   	chunkStart_=new int[maxChunks_];
   	event_=this;
      isRetransmit_=msg.isRetransmit_;
	  pullContext_=msg.pullContext_;
      outDataStream_=new DataOutputStream(out_);
   }

   public int id() {
   	return ProtocolEvent.evMessage;
   }

   /** returns data stream used to write data to this message;
    * panics if the message is already packed
    * @return message's output stream
    **/
   public DataOutputStream outDataStream() {
      // After packing, out_ holds the wire form, so appending to it would corrupt the message.
      if (msgPacked_)
         log_.panic("outDataStream: cannot append to packed message");
      try {
      	          // Flushing first makes out_.size() count every byte written so far, so the
      	          // recorded start is exact.
      	          outDataStream_.flush();
      } catch (IOException e) {
         log_.panic("outDataStream: flush failed: "+e);	
      }
      // Records where the next chunk begins. At most maxChunks_ (16) calls fit, because the 17th
      // would index past chunkStart_.
      chunkStart_[++nextChunk_]=out_.size();
      return outDataStream_;
   }

   /** @return return data of message's output stream
    **/
   public byte[] outData() {
   	return out_.getBuf();
   }

   /** returns the data size of the output stream
    * @return number of values in outData()
    **/
   public int outSize() {
   	return(out_.size());
   }

   /**
    * Must match the header that pack() writes: destination, seqNum_ (8 bytes), event id (4),
    * messageType_ (4), retransmit flag (1) and the stack URL. pack() uses it to presize its
    * buffer. For example, with 20-byte URLs the result is 20+8+4+4+1+20 = 57.
    */
   public int getHeaderSize() {
   	int size=0;
   	
   	size+=getDestination().size();
   	size+=8; // seqNum_
   	size+=4; // eventType_
        size+=4; // messageType_
        size++; //isRetransmit_
        size+=getStack().getStackURL().size();
        return size;
   }
   
   /** resets the input stream to its marked position
    **/
   public void resetInputStream() {
   	if (eventType_!=ProtocolEvent.evMessage)
	    log_.panic("resetInputStream: can't use resetInputStream for non-message events");
   	log_.junk("resetInputStream()"); 
   	try {
			in_.reset();
   	} catch(Exception e) {
   		log_.panic("resetInputStream: reset failed: ",e);	
   	}
   }

   /** returns data stream used to read data from this message.
    * The method returns null before unpack is called().
    **/
   public DataInputStream inDataStream() {
   	return(inDataStream_);
   }

   /** returns data of message's input stream.
    **/
   public byte[] inData() {
   	return(inBuf_);
   }

   /** returns the length of the input buffer
    **/
   public int inSize() {
   	return(inBuf_.length);
   }

   /** return events sequence number
    **/
   public long getSeqNum() {
   	return(seqNum_);
   }

   /** sets events sequence number
    **/
   public void setSeqNum(long s) {
        seqNum_=s;
   }

   public boolean isRetransmit() {
   	return(isRetransmit_);
   }
   public boolean isPacked() {
      return msgPacked_;
   }
   
   public void setRetransmit(boolean on) {
   	isRetransmit_=on;
   }

   public PullContext getPullContext() {
	  return pullContext_;
   }
   
   public void setPullContext(PullContext pc) {
	  pullContext_=pc;
   }
   
   public void setMsgType(int mt) {
   	// Accepts any value from tPush to tPullReply, so 3 passes as well.
   	if (mt>tPullReply || mt<tPush) log_.panic("setMsgType: illegal type: "+mt);
        messageType_=mt;
   }

   public int getMsgType() {
   	return(messageType_);
   }

   /** returns event object attached to this message. Gives back
    *  'this' if the message id is of type message.
   **/
   public ProtocolEvent getEvent() {
   	return(event_);
   }
   
   public void setEvent(ProtocolEvent event) {
   	event_=event;
   }

   /** packs message for hub.
    @exception java.io.IOException
	**/
   public synchronized void packHub() throws IOException {
   	// Packing twice would wrap the already packed bytes again, so a repeated call does nothing.
   	if (msgPacked_) return;
   	
   	// The stream is closed because no more data may be appended once packing starts.
   	outDataStream_.close();
   	
   	FastByteArrayOutputStream reversed = new FastByteArrayOutputStream(out_.size()+getHeaderSize()+10);
    DataOutputStream dos=new DataOutputStream(reversed);
    
    getDestination().writeExternal(dos);
    dos.writeInt(event_.id());
    dos.writeInt(messageType_);
    if (event_.id()!=ProtocolEvent.evMessage) event_.writeExternal(dos);
    // dump the outgoing data chunks in reverse order of writing
    for (int i=nextChunk_; i>=0; i--) {
     	dos.write(out_.getBuf(), chunkStart_[i], 
     	   (i==nextChunk_)? out_.size()-chunkStart_[i] : chunkStart_[i+1]-chunkStart_[i]);
    }	

    dos.close();
    // Resets the chunk index and swaps out_ for the wire form. outData() and outSize() now return
    // the packed message.
    nextChunk_=-1;
    out_=reversed;
    msgPacked_=true;
   }
   
   /**
      packs message for host
	**/
   public synchronized void pack() throws IOException {
       pack(0);
   }

   public synchronized void pack(int offset) throws IOException {
    if (msgPacked_) return;
    
    outDataStream_.close();
    
    // The capacity covers the header, the payload and the reserved prefix, so the buffer does not
    // grow.
    FastByteArrayOutputStream reversed = new FastByteArrayOutputStream(out_.size()+getHeaderSize()+offset);
    // Remembered so that unpack(byte[],int) and writeExternal() use the same prefix length.
    offset_=offset;
    // Reserves offset zero bytes at the front, ahead of the header.
    if (offset>0) {
       byte[] skip = new byte[offset];
       reversed.write(skip,0,offset);
    }
    DataOutputStream dos=new DataOutputStream(reversed);
    
    getDestination().writeExternal(dos);
    dos.writeLong(seqNum_);
    dos.writeInt(event_.id());
    dos.writeInt(messageType_);
    dos.write(isRetransmit_?1:0);
    getStack().getStackURL().writeExternal(dos);
    if (event_.id()!=ProtocolEvent.evMessage) event_.writeExternal(dos);
    // dump the outgoing data chunks in reverse order of writing
    for (int i=nextChunk_; i>=0; i--) {
         dos.write(out_.getBuf(), chunkStart_[i], 
            (i==nextChunk_) ? out_.size()-chunkStart_[i]:chunkStart_[i+1]-chunkStart_[i]);
    }
    
    dos.close();
    nextChunk_=-1;
    out_=reversed;
    msgPacked_=true;
   }
   
   /**
    * Reads the shorter hub header written by packHub(). It has no sequence number, retransmit flag
    * or stack URL, so the sender is set to NULL_URL.
    */
   public synchronized void unpackHub(byte[] inData,int len) throws java.io.IOException, ClassNotFoundException {
   	  inBuf_=inData; 
   	  in_=new FastByteArrayInputStream(inBuf_,0,len);
	  int eventType;
      FastDataInputStream dis= new FastDataInputStream(in_);
      try {
         ChannelURL destination=new ChannelURL();
         destination.fastReadExternal(dis);
         setDestination(destination);
         setSender(ChannelURL.NULL_URL);
         eventType=dis.fastReadInt();
         messageType_=dis.fastReadInt();
      }catch(MalformedURLException e) {
         log_.panic("unpack: Internal error: "+e);
         return;
      }
      // Position just past the header, which writeExternal() uses to serialize only the remainder.
      inBufPos_=in_.getPos();
      inBufEnd_=len;
      // resetInputStream() rewinds to this mark.
      in_.mark(Integer.MAX_VALUE);
      inDataStream_= new FastDataInputStream(in_);
   
      event_=this;
      // A non-message event is validated before create(), because create() indexes its class table
      // by the type.
      if (eventType!=ProtocolEvent.evMessage) {
         checkEventType(eventType);
         event_=ProtocolEvent.create(eventType);
         event_.readExternal(dis);
         event_.setStack(getStack());
      }
      msgPacked_=true;
   }

   /** unpacks message using the offset of the last pack or unpack.
    @exception java.io.IOException
    **/
   public synchronized void unpack(byte[] inData, int len) throws java.io.IOException, ClassNotFoundException {
      unpack(inData,len,offset_);
   }
   
   public synchronized void unpack(byte[] inData, int len, int offset) throws java.io.IOException, ClassNotFoundException {   
     int eventType;
     inBuf_=inData; 
     // Parsing starts at offset, skipping the prefix that pack(offset) reserved. len counts the
     // whole array, including that prefix.
     in_=new FastByteArrayInputStream(inBuf_,offset,len-offset);
     DataInputStream dis=new DataInputStream(in_);
     offset_=offset;
     try {
        ChannelURL destination=new ChannelURL();
        destination.readExternal(dis);
        setDestination(destination);
      	seqNum_=dis.readLong();
        eventType=dis.readInt();
        messageType_=dis.readInt();
        // Only the byte 1 means true. Any other value, including end of stream, reads as false.
        isRetransmit_=(dis.read()==1);
        ChannelURL senderURL=new ChannelURL();
        senderURL.readExternal(dis);
        setSender(senderURL);
     }catch(MalformedURLException e) {
     	log_.panic("unpack: Internal error: "+e);
     	return;
     }
     inBufPos_=in_.getPos();
     inBufEnd_=len;
     in_.mark(Integer.MAX_VALUE);
     inDataStream_= new DataInputStream(in_);

     event_=this;
     if (eventType!=ProtocolEvent.evMessage) {
     	checkEventType(eventType);
     	event_=ProtocolEvent.create(eventType);
     	event_.readExternal(dis);
     	event_.setStack(getStack());
     }
     msgPacked_=true;
   }

   /**
    * The field order here must mirror readExternal() exactly, because neither side writes tags.
    */
   public void writeExternal(DataOutputStream out) throws IOException {
      super.writeExternal(out);
      out.writeLong(seqNum_);
      out.writeInt(event_.id());
      if (event_.id() != MessageEvent.evMessage) event_.writeExternal(out);
      out.writeInt(messageType_);
      out.writeBoolean(isRetransmit_);
      out.writeInt(offset_);
      if (inBuf_!=null) {
         out.writeBoolean(true);
         // Only the bytes after the header are written.
         out.writeInt(inBufEnd_-inBufPos_);
         out.write(inBuf_,inBufPos_,inBufEnd_-inBufPos_);
      } else out.writeBoolean(false);
      if (outDataStream_!=null) {
         out.writeBoolean(true);
         outDataStream_.flush();
         out.writeInt(out_.size());
         out.write(out_.getBuf(),0,out_.size());
      } else out.writeBoolean(false);
      if (chunkStart_!=null) {
         out.writeInt(chunkStart_.length);
         for (int i=0; i< chunkStart_.length;i++) out.writeInt(chunkStart_[i]);
      } else out.writeInt(0);
      out.writeInt(nextChunk_);
      out.writeBoolean(msgPacked_);
      out.writeBoolean(pullContext_!=null);
      if (pullContext_!=null) pullContext_.writeExternal(out);
   }

   public void readExternal(DataInputStream in) throws IOException, ClassNotFoundException {
      super.readExternal(in);
      seqNum_=in.readLong();
      eventType_=in.readInt();
      if (eventType_ != MessageEvent.evMessage) {
         checkEventType(eventType_);
         event_=ProtocolEvent.create(eventType_);
         event_.readExternal(in);
      } else {
         event_= this;
      }
      messageType_=in.readInt();
      isRetransmit_=in.readBoolean();
      offset_=in.readInt();
      boolean hasInData=in.readBoolean();
      if (hasInData) {
         int inBufLen=in.readInt();
         inBuf_=readBytes(in,inBufLen);
         inBufPos_=0;
         inBufEnd_=inBufLen;
         in_=new FastByteArrayInputStream(inBuf_);
         inDataStream_=new DataInputStream(in_);
      }
      boolean hasOutData=in.readBoolean();
      if (hasOutData) {
         int outBufLen=in.readInt();
         byte[] outBuf=readBytes(in,outBufLen);
         out_=new FastByteArrayOutputStream(outBufLen);
         outDataStream_=new DataOutputStream(out_);
         out_.reset();
         out_.write(outBuf);
      }
      // Bounds are checked before allocating, so a corrupt count cannot force a huge array.
      int chunkStartLen=in.readInt();
      if (chunkStartLen<0 || chunkStartLen>maxChunks_)
         throw new IOException("corrupted message event: "+chunkStartLen+" chunks");
      chunkStart_= new int[chunkStartLen];
      for (int i=0; i< chunkStartLen; i++) chunkStart_[i]=in.readInt();
      nextChunk_=in.readInt();
      // -1 means no chunk has been started yet.
      if (nextChunk_<-1 || nextChunk_>=chunkStartLen)
         throw new IOException("corrupted message event: chunk index "+nextChunk_);
      msgPacked_=in.readBoolean();
      if (in.readBoolean()) {
         pullContext_=new PullContext();
         pullContext_.readExternal(in);
      }
   }

   /**
    * Accepts 1..12 except evError and evSignal. Those have no class name in ProtocolEvent, so
    * create() could not build them.
    */
   private static void checkEventType(int type) throws IOException {
      if (type<ProtocolEvent.evProblem || type>ProtocolEvent.evBoot
          || type==ProtocolEvent.evError || type==ProtocolEvent.evSignal)
         throw new IOException("unknown event type: "+type);
   }

   /**
    * Reads in pieces of at most 4096 bytes, so the buffer grows only with data that actually
    * arrives. A short stream makes readFully() throw EOFException, and a length of 0 yields an
    * empty array.
    */
   private static byte[] readBytes(DataInputStream in, int len) throws IOException {
      if (len<0) throw new IOException("corrupted message event: length "+len);
      ByteArrayOutputStream buf=new ByteArrayOutputStream(Math.min(len,4096));
      byte[] chunk=new byte[Math.min(len,4096)];
      int remaining=len;
      while (remaining>0) {
         int n=Math.min(remaining,chunk.length);
         in.readFully(chunk,0,n);
         buf.write(chunk,0,n);
         remaining-=n;
      }
      return buf.toByteArray();
   }

}
