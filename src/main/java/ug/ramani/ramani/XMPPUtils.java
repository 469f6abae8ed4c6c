/*
 * Wraps Smack XMPP calls for multi-user chat rooms, one-to-one chat messages and vCards. Each
 * method takes a connection set up by the caller and performs one operation. Smack and XMPP
 * exceptions are printed instead of thrown, so a caller sees a failure only as an object that was
 * not fully set up or as nothing at all. The class holds no state.
 */
package ug.ramani.ramani;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jivesoftware.smackx.xdata.Form;
import org.jivesoftware.smackx.xdata.FormField;

public class XMPPUtils {
    /**
	 * MultiUserChat (MUC) Functions
	 */

    /**
     * Create a MUC contact group.
     */
    public MultiUserChat createContactGroup(String groupName, XMPPConnection connection, String nickname) {

        MultiUserChat muc = null;
        Form submitForm = null;

        try {
            String from = connection.getUser();
            String[] fromArry = from.split("@");

            // The room name is the local part of the user's JID plus the current milliseconds,
            // e.g. "user" gives "user_" followed by that number.
            String gname = fromArry[0] + "_" + System.currentTimeMillis();

            muc = new MultiUserChat(connection, gname + "@conference.messaging.example");
            // Creates the room using the full JID as the nickname, then builds an answer form that
            // gives default answers for every non-hidden field.
            muc.create(from);
            // Get the room configuration form
            Form form = muc.getConfigurationForm();
            // Create a new form to submit based on the original form
            submitForm = form.createAnswerForm();
            // Add default answers to the form to submit
            List<FormField> formFields = form.getFields();
            for (int i = 0; i < formFields.size(); i++) {
                FormField field = formFields.get(i);
                if (!FormField.TYPE_HIDDEN.equals(field.getType())
                        && field.getVariable() != null) {
                    submitForm.setDefaultAnswer(field.getVariable());
                }
            }
            // Sending an empty submit form accepts the server's default room configuration, which
            // XEP-0045 defines as creating an instant room.
            Form f = new Form("submit");
            try {
                muc.sendConfigurationForm(f);
            } catch (org.jivesoftware.smack.XMPPException ex) {
                System.out.println("Error on sendConfigurationForm:- "
                        + ex);
            }
        } catch (SmackException.NoResponseException e) {
            e.printStackTrace();
            // An early return skips the second step, which would otherwise use a null submitForm.
            return muc;
        } catch (XMPPException.XMPPErrorException e) {
            e.printStackTrace();
            return muc;
        } catch (SmackException e) {
            e.printStackTrace();
            return muc;
        }

        // Runs only after the room was created; it makes the room persistent, names it groupName
        // and joins it under the given nickname.
        try {
            List<String> owners = new ArrayList<>();
            owners.add(connection.getUser());
            submitForm.setAnswer("muc#roomconfig_persistentroom", true);
            submitForm.setAnswer("muc#roomconfig_roomname", groupName);
            muc.sendConfigurationForm(submitForm);
            muc.join(nickname);
        } catch (SmackException.NoResponseException e) {
            e.printStackTrace();
        } catch (XMPPException.XMPPErrorException e) {
            e.printStackTrace();
        } catch (SmackException e) {
            e.printStackTrace();
        }
        return muc;
    }


    public void sendMUCMessage(MultiUserChat muc, String msgBody){
		try {			
			muc.sendMessage(msgBody);
			
		} catch (SmackException.NotConnectedException e) {

			e.printStackTrace();
		}catch(XMPPException ex){
			ex.printStackTrace();
		}
	}
	
	


    public void sendMessage(String to, String message, XMPPConnection connection) {
		// A message is sent only on an authenticated, connected session; otherwise it is dropped
		// without notice.
		if(connection.isAuthenticated() && connection.isConnected()) {
			final Message msg = new Message(to, Message.Type.chat);

			msg.setBody(message);
			try {
				connection.sendPacket(msg);
			} catch (SmackException.NotConnectedException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void addMUCMember(MultiUserChat muc, String inviteeJID, String inviter){		
		try {
			muc.invite(inviteeJID, inviter + " invited you to join this group");
		} catch (SmackException.NotConnectedException e) {
			e.printStackTrace();
		}
		
	}
	
	public ArrayList<MultiUserChat>  mucGroups(XMPPConnection connection, ArrayList<String[]> convos, String nickname){
		
		ArrayList<MultiUserChat> mucs = new ArrayList<MultiUserChat>();
		
		for(String[] cov : convos){
			// cov[1] is used as the room address, so each entry needs at least two elements.
			MultiUserChat muc = new MultiUserChat(connection, cov[1]);
			
			try {

				DiscussionHistory history = new DiscussionHistory();
			    // Zero stanzas means no earlier messages are replayed when joining.
			    history.setMaxStanzas(0);
				muc.join(nickname, null, history, SmackConfiguration.getDefaultPacketReplyTimeout());
				// Only rooms joined without error are added, so the result can be shorter than
				// convos.
				mucs.add(muc);
				
			} catch (SmackException.NoResponseException e) {
				e.printStackTrace();
			} catch (XMPPException.XMPPErrorException e) {
				e.printStackTrace();
			} catch (SmackException.NotConnectedException e) {

				e.printStackTrace();
			}
		}
		
		return mucs;
	}

    private void loadVCard(XMPPConnection connection, String username){
        VCard vcard = new VCard();
        try {
            vcard.load(connection, username);

            // Saves the vCard that was just loaded back through the connection.
            vcard.save(connection);
        } catch (SmackException.NoResponseException e) {
            e.printStackTrace();
        } catch (XMPPException.XMPPErrorException e) {
            e.printStackTrace();
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        }

        vcard.setFirstName(""+username);
    }
	
	public void getProfile(XMPPConnection connection, String user){
		VCard vc = new VCard();
		
		try {
			vc.load(connection, user);
		} catch (SmackException.NoResponseException e) {
			e.printStackTrace();
		} catch (XMPPException.XMPPErrorException e) {
			e.printStackTrace();
		} catch (SmackException.NotConnectedException e) {
			e.printStackTrace();
		}
	}

    public void deleteMUCGroup( XMPPConnection connection, MultiUserChat muc){
		try {
			// Leaves before destroying the room; if leave throws, destroy is skipped.
			muc.leave();
			muc.destroy("Just", null);
		} catch (SmackException.NoResponseException e) {
			e.printStackTrace();
		} catch (XMPPException.XMPPErrorException e) {
			e.printStackTrace();
		} catch (SmackException.NotConnectedException e) {
			e.printStackTrace();
		}
	}

    /**
     *
     * @param connection
     * @param nickname
     * @param roomname
     * @return the {@link MultiUserChat} object associated with the MUC group
     */
    public MultiUserChat joinMUC(XMPPConnection connection, String nickname, String roomname){

        MultiUserChat muc = null;

        muc = new MultiUserChat(connection, roomname);
		try {

			if(muc != null){
				muc.join(nickname);				
			}

		} catch (SmackException.NoResponseException e) {
			e.printStackTrace();
		} catch (XMPPException.XMPPErrorException e) {
			e.printStackTrace();
		} catch (SmackException.NotConnectedException e) {
			e.printStackTrace();
		}

        // Returns the room object even when the join failed, so a non-null result does not mean it
        // was joined.
        return muc;
	}
}
