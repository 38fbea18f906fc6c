package ch.ralleren.ibus.protocol.event;

import ch.ralleren.ibus.ChannelURL;
import ch.ralleren.ibus.ChannelViewMember;
import ch.ralleren.ibus.protocol.ProtocolStack;

/**
   Describes a view of a channel as seen from this stack: its members,
   the rank of this member and the view id.
**/
public class ViewEvent extends ProtocolEvent {
   /**
    * -1 until a rank is given.
    */
   private int myRank_=-1;  /* rank of this member in members_ */
   /**
    * Starts as an empty array, so the counting methods return 0 on an event built with the
    * no-argument constructor.
    */
   private ChannelViewMember[] members_=new ChannelViewMember[0];
   private int vid_=-1;
   private ChannelURL channel_=null;
   
   public ViewEvent(ProtocolStack stack, int myRank, ChannelViewMember[] members, int vid, ChannelURL channel) {
   	// The destination is the stack's own URL.
   	super(stack,stack.getStackURL());
   	myRank_=myRank;
   	members_=members;
   	vid_=vid;
   	channel_=channel;
   }
   
   public ViewEvent() {
   	
   }
   
   public int getMyRank() {
   	return myRank_;
   }
   
   public int getNumMembers() {
   	return members_.length;
   }

   /**
      Returns the member with the given URL, or null if there is none.
    **/
   synchronized public ChannelViewMember getMember(ChannelURL member) {
   	// Returns the first match.
   	for (int i=0; i<members_.length; i++)
   		if (members_[i].getURL().equals(member)) return members_[i];
   	return null;
   }

   /**
      Returns Member for given index
   **/
   synchronized public ChannelViewMember getMember(int index) {
   		// An index outside 0..getNumMembers()-1 throws ArrayIndexOutOfBoundsException.
   		return members_[index];
   }

   /**
    * Returns the internal array itself, so changes made through it alter this view.
    */
   public ChannelViewMember[] getMembers() {
   	return members_;
   }

   /**
      Returns true if given location is member of this view.
    **/
   synchronized public boolean containsMember(ChannelURL member) {
   	for (int i=0; i<members_.length; i++)
   		if (members_[i].getURL().equals(member)) return true;
   	return false;
   }

   /**
      Returns true if given location is a listener in this view.
   **/
   synchronized public boolean containsListener(ChannelURL listener) {
   	for (int i=0; i<members_.length; i++)
   		if (members_[i].isListener() && members_[i].getURL().equals(listener)) 
   		   return true;
   	return false;
   }

   /**
      Returns # of Listeners in this view.
   **/
   synchronized public int numListeners() {
   	int count=0;
   	for (int i=0; i<members_.length; i++)
   		if (members_[i].isListener()) count++;
   	return count;
   }

   /**
      Returns true if given location is a Talker in this view.
    **/
   synchronized public boolean containsTalker(ChannelURL talker) {
   	for (int i=0; i<members_.length; i++)
   		if (members_[i].isTalker() && members_[i]. getURL().equals(talker))
   		   return true;
   	return false;
   }

   /**
      Returns # of Talkers in this view.
   **/
   synchronized public int numTalkers() {
   	int count=0;
   	for (int i=0; i<members_.length; i++)
   		if (members_[i].isTalker()) count++;
   	return count;
   }
   
   /** returns the view's id **/
   synchronized public int getViewID() {
   	return(vid_);	
   }

   /** returns the channel of this view **/
   public ChannelURL getChannel() {
   	return channel_;
   }
	
   public int id() {
   	return ProtocolEvent.evView;
   }

}
