/*
 * Sends one object with a store request over a new association on each call. It checks that the
 * response answers this request, maps error statuses to exceptions and warning statuses to the
 * listener, and releases the association in every case.
 */
package fr.zentelor.imageio.dicom;

import java.io.IOException;

//----------------------------------------------------------------------------------------------------------------------

public class StorageSCU {

    void store(DicomObject obj, DicomWarningListener wl) throws DicomExc, IOException {
	AbstractSyntax abs = new AbstractSyntax(1, obj.sopClass, TransferSyntax.SUPPORTED_OUTPUT);

	Association a = new Association(peer, new AbstractSyntax[] { abs });

	try {
	    DataSet cmd = new DataSet();

	    // The id is echoed by the peer and checked against its response below.
	    int msgid = a.newMessageID();

	    cmd.add(Tag.AffectedSOPClassUID, obj.sopClass);
	    cmd.add(Tag.CommandField, Tag.CStoreReq);
	    cmd.add(Tag.MessageID, msgid);
	    cmd.add(Tag.Priority, Tag.PriorityMedium);
	    // a data set follows
	    cmd.add(Tag.CommandDataSetType, 0);
	    cmd.add(Tag.AffectedSOPInstanceUID, obj.sopInstance);
	    // command group length
	    cmd.add(0, cmd.getLength());

	    // The data set goes with the command in the same send.
	    a.sendMessage(obj.sopClass, cmd, obj.ds, true);
	    
	    ReceivedMessage m = a.receiveMessage();
	    
	    // A null message means the peer released the association instead of answering.
	    if (m == null)
		throw new DicomExc("ServiceError", "Association released by SCP");

	    cmd = m.command;
	    if (cmd.findInt(Tag.CommandField) != Tag.CStoreResp)
		throw new DicomExc("ProtocoleViolation", "Invalid response received (not a store response)");
	    if (cmd.findInt(Tag.MessageIDBeingRespondedTo) != msgid)
		throw new DicomExc("ProtocoleViolation", "Invalid store response received");

	    int status = cmd.findInt(Tag.Status);

	    if (status == Tag.StatusSuccess)
		return;
	    
	    String mstr = cmd.findString(Tag.ErrorComment);
	    if (mstr == null)
		mstr = "No additional comment";
	    // offending elements
	    String estr = "Offending elements: " + Tag.tagListToString(cmd.find(0x0901));
	    
	    // Statuses are classified by their high bits. For example, 0xA700 >> 8 is 0xa7, 0xC123 >>
	    // 12 is 0xc, and 0xA900 >> 8 is 0xa9.
	    if ((status >> 8) == 0xa7)
		throw new DicomExc("ServiceRefused", "Out of resources (" + mstr + ")");
	    if ((status >> 12) == 0xc)
		throw new DicomExc("ServiceError", "Cannot understand (" + mstr + ", " + estr + ")");
	    if ((status >> 8) == 0xa9)
		throw new DicomExc("ServiceError", "Data Set does not match SOP Class (" + mstr + ", " + estr + ")");

	    if (status == Tag.StatusWarningCoercionOfDataElements)
		wl.warning("ServiceWarning", "Coercion of Data Elements (" + mstr + ", " + estr + ")");
	    else if (status == Tag.StatusWarningDataSetDoesNotMatchSOPClass)
		wl.warning("ServiceWarning", "Data Set does not match SOP Class (" + mstr + ", " + estr + ")");
	    else if (status == Tag.StatusWarningElementsDiscarded)
		wl.warning("ServiceWarning", "Elements Discarded (" + mstr + ", " + estr + ")");
	    else {
		// Any other status is left to the shared generic status handling.
		Util.genericStatus(cmd, wl);
	    }
	} finally {
	    // The association is released even when an exception is thrown above.
	    a.release();
	}
    }

    public StorageSCU(PeerAE peer) {
	this.peer = peer;
    }

    private final PeerAE peer;
}

//----------------------------------------------------------------------------------------------------------------------
