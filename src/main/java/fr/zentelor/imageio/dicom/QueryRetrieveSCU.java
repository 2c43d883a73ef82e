/*
 * Acts as the requesting side of query/retrieve over one Association: the constructor proposes
 * FIND, MOVE and GET contexts for three models plus one storage context per SOP class, then find,
 * get and move each build a command data set, send it with the Identifier's data set and read
 * responses until a final status. find collects matching Identifiers, get collects the objects the
 * peer pushes as store requests and answers each one, and move only waits for completion. All
 * three share the association and warning listener, and close it themselves when the peer drops
 * it.
 */
package fr.zentelor.imageio.dicom;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * <code>QueryRetrieveSCU</code> is the <i>service class user</i> (SCU)
 * for Query/Retrieve services.
 * Creates an
 * {@link fr.zentelor.imageio.dicom.Association Association}
 * with a SCP AE and provides <code>find</code>, <code>get</code> and
 * <code>move</code> requests.
 *
 * @see Identifier
 */
public class QueryRetrieveSCU {
	
	/**
	 * Opened by the constructor and used by every request and by close.
	 */
	final Association association;
	/**
	 * Null when no DicomReader was given; each direct warning call checks for null first, while
	 * Util.genericStatus receives it as is.
	 */
	final DicomWarningListener wl;
	/**
	 * Kept so move can default the destination to its callingAE.
	 */
	final PeerAE		  peer;
	
	/**
	 * Returns an Iterator of Identifier objects, one per pending response, each built from that
	 * response's data set with the query's model. The list is returned only once the success
	 * status arrives, so no match is seen before the query completes; a cancel or failure status
	 * throws and the matches already received are lost.
	 */
	public Iterator find(Identifier qid) throws IOException {
		// The model value selects the SOP class UID; the constructor proposes FIND contexts for
		// entries 0 to 2.
		String sopclass = Identifier.FIND_UID[qid.model];
		DataSet cmd = new DataSet();
		cmd.add(Tag.AffectedSOPClassUID, sopclass);
		cmd.add(Tag.CommandField, 0x0020);
		cmd.add(Tag.MessageID, association.newMessageID());
		cmd.add(Tag.Priority, Tag.PriorityMedium);
		cmd.add(Tag.CommandDataSetType, 0x0102);
		// Added last so that the length it records covers every element added before it.
		cmd.add(0x00000000, cmd.getLength());
		association.sendMessage(sopclass, cmd, qid.ds, false);
					
		ArrayList l = new ArrayList();
		ReceivedMessage resp = null;
		int st = 0;
		for(;;) {
			resp = association.receiveMessage();
			if(resp == null) {
				close();
				throw new DicomExc("ServiceError",
								   "Association closed by SCP");
			}
			cmd = resp.command;

			st = cmd.findInt(Tag.Status);
			if(st == Tag.StatusSuccess)
				break;
			
			// Pending: each such response carries one match in its data set.
			if(st == 0xff00) {
				l.add(new Identifier(qid.model, resp.data));
				continue;
			}
			
			else if(st == 0xff01) {
				if(wl != null)
					wl.warning("ServiceWarning", 
								"One or more optional keys were not supported for existence and/or matching");
				l.add(new Identifier(qid.model, resp.data));
				continue;
			}
			
			// Failure
			else if(st == 0xfe00) {
				throw new DicomExc("ServiceError", "Canceled");				
			}
			
			else if(st == 0xa700) {
				String s = cmd.findString(Tag.ErrorComment);
				if(s == null)
					s = "No additional comment";
				throw new DicomExc("ServiceRefused",
						   "Out of resources (" + s + ')');
			}
			
			else if(st == 0xa900) {
				String s = cmd.findString(Tag.ErrorComment);
				if(s == null)
					s = "No additional comment";
				String se = Tag.tagListToString(cmd.find(0x00000901));	
				throw new DicomExc("ServiceError",
						   "Identifier does not match SOP Class (" + s + 
						   ", offending elements: " + se + ')');
			}
			
			else if((st >> 12) == 12) {
				String s = cmd.findString(Tag.ErrorComment);
				if(s == null)
					s = "No additional comment";
				String se = Tag.tagListToString(cmd.find(0x00000901));	
				throw new DicomExc("ServiceError",
						   "Unable to process (" + s + 
						   ", offending elements: " + se + ')');				
			}
			
			// Statuses not matched above go to Util.genericStatus; if it returns, the loop reads
			// the next response.
			Util.genericStatus(cmd, wl);
		}
		
		return l.iterator();
	}
	
	/**
	 * Sends a C-Get-RQ with an Identifier. Returns an 
	 * {@link java.util.Iterator Iterator} over the received objects:
	 * each element is a ReceivedObject wrapping a DicomObject.
	 */
	public Iterator get(Identifier qid) throws IOException {
		String sopclass = Identifier.GET_UID[qid.model];
		DataSet cmd = new DataSet();
		
		DataSet resp;
		
		// Kept so each get response can be checked against the request it answers.
		int messageID = association.newMessageID();
		cmd.add(Tag.AffectedSOPClassUID, sopclass);
		cmd.add(Tag.CommandField, 0x0010);
		cmd.add(Tag.MessageID, messageID);
		cmd.add(Tag.Priority, Tag.PriorityMedium);
		cmd.add(Tag.CommandDataSetType, 0x0102);
		cmd.add(0x00000000, cmd.getLength());
		association.sendMessage(sopclass, cmd, qid.ds, true);

		ArrayList l = new ArrayList();
		for(;;) {
			ReceivedMessage msg = association.receiveMessage();
			if(msg == null) {
				close();
				throw new DicomExc("ServiceError",
							"Association closed by SCP");
			}
			cmd = msg.command;
		
			// While the get runs, the peer can push objects as store requests on this association,
			// interleaved with get responses; each is kept and answered before the next message is
			// read.
			switch(cmd.findInt(Tag.CommandField)) {
			case Tag.CStoreReq:
				sopclass = cmd.findString(Tag.AffectedSOPClassUID);
				String sopinst = cmd.findString(Tag.AffectedSOPInstanceUID);
				l.add(new ReceivedObject(
							new DicomObject(msg.data, sopclass, sopinst),
							msg.warnings));
				
				// The store response echoes the request's SOP class, instance UID and message ID,
				// and reports a warning status when reading the object produced warnings, success
				// otherwise.
				resp = new DataSet();
				resp.add(Tag.AffectedSOPClassUID, sopclass);
				resp.add(Tag.CommandField, Tag.CStoreResp);
				resp.add(Tag.MessageIDBeingRespondedTo, cmd.findInt(Tag.MessageID));
				resp.add(Tag.Priority, Tag.PriorityMedium);
				resp.add(Tag.CommandDataSetType, Tag.CommandDataSetTypeNull);
				int status = Tag.StatusSuccess;
				if(msg.warnings.hasSome())
					status = Tag.StatusWarningElementsDiscarded;
				resp.add(Tag.Status, status);
				resp.add(Tag.AffectedSOPInstanceUID, sopinst);
				resp.add(0x00000000, resp.getLength());
				association.sendMessage(sopclass, resp, null, true);
				continue;
				
			// Get response: accepted only when it answers this request's message ID.
			case 0x00008010:
				if(cmd.findInt(Tag.MessageIDBeingRespondedTo) != messageID)
					throw new DicomExc("ProtocoleViolation",
							   	 "Get response to a message id not sent");
				
				int rcode = cmd.findInt(Tag.Status);
				if(rcode == Tag.StatusSuccess)
					return l.iterator();		// Success
				
				if(rcode == 0xff00)
					continue;		// Pending
				else if(rcode == 0xfe00)
					throw new DicomExc("ServiceError", "Canceled");
				
				String s = cmd.findString(Tag.ErrorComment);
				if(s == null)
					s = "No additional comment";
				// Of the two out-of-resources statuses, only the first reports the error comment.
				if(rcode == 0xa701)
					throw new DicomExc("ServiceRefused",
							   	 "Out of Resources - Unable to calculate number of matches (" + s + ')');
				else if(rcode == 0xa702)
					throw new DicomExc("ServiceError",
							   	 "Out of Resources - Unable to perform suboperations");
				else if(rcode == 0xa900) {
					String se = Tag.tagListToString(cmd.find(0x00000901));	
					throw new DicomExc("ServiceError",
							   "Identifier does not match SOP Class (" + s + 
							   ", offending elements: " + se + ')');
				}
				
				else if((rcode & 0xf000) == 0xc000) {
					String se = Tag.tagListToString(cmd.find(0x00000901));	
					throw new DicomExc("ServiceError",
							   "Unable to process (" + s + 
							   ", offending elements: " + se + ')');					
				}

				// Warning
				else if(rcode == 0xb000) {
					// A warning status ends the get like success, returning the objects already
					// received.
					if(wl != null)
						wl.warning("ServiceWarning", null);
					return l.iterator();
				}

				// The break leaves only the switch, so if Util.genericStatus returns, the loop
				// reads the next message.
				Util.genericStatus(cmd, wl);
				break;
				
			// Anything other than a store request or a get response aborts the get.
			default:
				throw new DicomExc("ProtocoleViolation",
									"Unexpected command received: " +
								cmd.findInt(Tag.CommandField));
			}
		}
	}
	
	/**
	 * The null destination makes the peer send the matches to this side's own calling AE title.
	 */
	public void move(Identifier qid) throws IOException {
		move(qid, null);
	}
	
	/**
	 * No objects come back through this method: it only reads move responses until a success or
	 * warning status, throwing on cancel, failure or any other command.
	 */
	public void move(Identifier qid, String destination) throws IOException {
		if(destination == null)
			destination = peer.callingAE;
		
		String sopclass = Identifier.MOVE_UID[qid.model];
		DataSet cmd = new DataSet();	
		
		int messageID = association.newMessageID();
		cmd.add(Tag.AffectedSOPClassUID, sopclass);
		cmd.add(Tag.CommandField, 0x0021);
		cmd.add(Tag.MessageID, messageID);
		cmd.add(Tag.Priority, Tag.PriorityMedium);
		cmd.add(Tag.CommandDataSetType, 0x0102);
		// The destination AE title travels in the command itself.
		cmd.add(0x00000600, destination);
		cmd.add(0x00000000, cmd.getLength());
		association.sendMessage(sopclass, cmd, qid.ds, true);
		
		ArrayList l = new ArrayList();
		for(;;) {
			ReceivedMessage msg = association.receiveMessage();
			if(msg == null) {
				close();
				throw new DicomExc("ServiceError",
									"Association closed by SCP");
			}
			cmd = msg.command;
		
			switch(cmd.findInt(Tag.CommandField)) {
			case 0x00008021:
				if(cmd.findInt(Tag.MessageIDBeingRespondedTo) != messageID)
					throw new DicomExc("ProtocoleViolation",
							   	 "Move response to a message id not sent");
				
				int rcode = cmd.findInt(Tag.Status);
				if(rcode == Tag.StatusSuccess)
					return;		// Success
				
				if(rcode == 0xff00)
					continue;		// Pending
				else if(rcode == 0xfe00)
					throw new DicomExc("ServiceError", "Canceled");
				
				String s = cmd.findString(Tag.ErrorComment);
				if(s == null)
					s = "No additional comment";
				// Move adds one failure that get lacks, an unknown destination, reported with the
				// error comment.
				if(rcode == 0xa701)
					throw new DicomExc("ServiceRefused",
							   	 "Out of Resources - Unable to calculate number of matches (" + s + ')');
				else if(rcode == 0xa702)
					throw new DicomExc("ServiceError",
							   	 "Out of Resources - Unable to perform suboperations");
				else if(rcode == 0xa801)
					throw new DicomExc("ServiceError",
							   	 "Move Destination unknown (" + s + ')');	
				else if(rcode == 0xa900) {
					String se = Tag.tagListToString(cmd.find(0x00000901));	
					throw new DicomExc("ServiceError",
							   "Identifier does not match SOP Class (" + s + 
							   ", offending elements: " + se + ')');
				}
				
				else if((rcode & 0xf000) == 0xc000) {
					String se = Tag.tagListToString(cmd.find(0x00000901));	
					throw new DicomExc("ServiceError",
							   "Unable to process (" + s + 
							   ", offending elements: " + se + ')');					
				}

				// Warning
				else if(rcode == 0xb000) {
					if(wl != null)
						wl.warning("ServiceWarning", null);
					return;
				}

				Util.genericStatus(cmd, wl);
				break;
				
			default:
				throw new DicomExc("ProtocoleViolation",
									"Unexpected command received: " +
								cmd.findInt(Tag.CommandField));
			}
		}
	}
	
	/**
	 * Also called by find, get and move when the peer closes the association, and by finalize with
	 * any IOException ignored.
	 */
	public void close() throws IOException {
		association.release();
	}
	
	protected void finalize() throws Throwable {
		try {
			close();
		} catch(IOException e) {

		}
	}

	/**
	 * Builds the SCU with no warning listener.
	 */
	public QueryRetrieveSCU(PeerAE peer) {
		this(peer, null);
	}
	
	/**
	 * second param is warning listener provider
	 */
	public QueryRetrieveSCU(PeerAE peer, DicomReader wlp) {
		this.peer = peer;
		
		// Only the reader's warning listener is kept, not the reader.
		if(wlp == null)
			this.wl = null;
		else
			this.wl = wlp.wl;
		
		// There are nine contexts for FIND, MOVE and GET across three models. There is also one
		// storage context per SOP class in Modality.sop2mod, whose SCP role is asked for, so the
		// SCP can send C-STORE sub-operations during a get.
		AbstractSyntax[] abs = new AbstractSyntax[9 + Modality.sop2mod.size()];
		int i;
		// Presentation context IDs are odd. For i = 0, 3, 6 this gives FIND 1, 7, 13, MOVE 3, 9,
		// 15 and GET 5, 11, 17.
		for(i = 0; i < 9; i += 3) {
			abs[i] = new AbstractSyntax(i * 2 + 1, Identifier.FIND_UID[i / 3],
							TransferSyntax.SUPPORTED_OUTPUT);
			abs[i + 1] = new AbstractSyntax(i * 2 + 3, Identifier.MOVE_UID[i / 3],
							TransferSyntax.SUPPORTED_OUTPUT);
			abs[i + 2] = new AbstractSyntax(i * 2 + 5, Identifier.GET_UID[i / 3],
							TransferSyntax.SUPPORTED_OUTPUT);
		}
		
		// abs[i++] increments i before the right side is evaluated. So the first storage context
		// goes to index 9 with ID 21, and the next to index 10 with ID 23.
		for(Iterator it = Modality.sop2mod.keySet().iterator(); it.hasNext();) {
			abs[i++] = new AbstractSyntax(i * 2 + 1, 
								(String) it.next(), 
								TransferSyntax.SUPPORTED_OUTPUT);
			// Set on the context just created, letting the peer act as the storage user and push
			// objects to this side.
			abs[i - 1].scpRole = true;
		}
		// Created last because it needs the complete context array.
		association = new Association(peer, abs);
	}
}
