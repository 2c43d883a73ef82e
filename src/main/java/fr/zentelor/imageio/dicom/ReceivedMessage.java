/*
 * Collects the fragments of one incoming message, PDU by PDU. Command fragments are joined in
 * memory, while data-set fragments are written to a temporary file. Each part is parsed into a
 * DataSet once its last fragment arrives. add is called once per received PDU and returns true
 * when the message is complete. Warnings raised while parsing come in through warning and are
 * stored in warnings.
 */
package fr.zentelor.imageio.dicom;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

// received by SCP/SCU

final class ReceivedMessage implements DicomWarningListener {
    /**
     * add fills these fields. data is set only once a data-set part has been completed.
     */
    DataSet command, data;
    Warnings warnings;

    private final Association association;
    /**
     * The file is created on the first data-set fragment and marked for deletion when the JVM
     * exits.
     */
    private File temp_dataset_f;
    private FileOutputStream temp_dataset_os;
    /**
     * Each further command fragment appends to this array by copying it into a larger one.
     */
    private byte[] command_buf;

    // DicomWarningListener

    public final void warning(String warningType, String desc) {
	// this is passed as the listener to both parsing contexts, so parse warnings are stored on
	// this message.
	warnings.add(warningType, desc);
    }

    /**
     * Returns false while more PDUs are needed. A body shorter than 6 bytes holds no usable item
     * and is ignored.
     */
    final boolean add(PDU.DataTf dtf) throws DicomExc {
	if (dtf.len < 6)
	    return false;

	// Each item is a 4-byte length, then a presentation context id byte, then a control byte, then
	// pdv_len - 2 bytes of fragment.
	for (int p = 0 ; p < dtf.len ; ) {
	    if (dtf.len - p < 4)
		throw new DicomExc("ProtocoleViolation", "Invalid PDV length received");

	    int pdv_len = (int) PDU.readUnsignedInt(dtf.buf, p);
	    byte mch;

	    // A negative value covers lengths above Integer.MAX_VALUE after the cast. The item must
	    // also fit in the bytes that are left.
	    if (pdv_len < 0 || pdv_len > dtf.len - p - 4)
		throw new DicomExc("ProtocoleViolation", "Invalid PDV length received");

	    // Items of length 0 or 1 cannot hold the two header bytes, so they are skipped.
	    if (pdv_len <= 1) {
		p += pdv_len + 4;
		continue;
	    }

	    mch = dtf.buf[p + 5];

	    // Bit 0 of the control byte marks a command fragment and bit 1 marks a last fragment. For
	    // example, 0x03 is the last command fragment and 0x00 is a data fragment with more to
	    // come.
	    if ((mch & 1) != 1) {
		// Dataset fragment received
		try {
		    if (temp_dataset_f == null) {
			temp_dataset_f = File.createTempFile("dcm", null);
			temp_dataset_f.deleteOnExit();
			temp_dataset_os = new FileOutputStream(temp_dataset_f);
		    }

		    temp_dataset_os.write(dtf.buf, p + 6, pdv_len - 2);
		    if ((mch & 2) != 2) {
			p += pdv_len + 4;
			continue;
		    }
		    // last fragment!
		    temp_dataset_os.close();

		    // The context id carried by the last data fragment selects the transfer syntax used to
		    // decode the file.
		    Integer pc_id = new Integer(dtf.buf[p + 4] & 0xff);
		    AbstractSyntax abs = (AbstractSyntax) association.syn_id_hash.get(pc_id);

		    if (abs == null || abs.selected_ts == null)
			throw new DicomExc("ProtocoleViolation", "Invalid Presentation ID received");

		    TempFileImageInputStream iis = new TempFileImageInputStream(temp_dataset_f);
		    InputStreamContext isc = new InputStreamContext(iis, abs.selected_ts, this);
		    data = new DataSet(isc, true);

		    return true;
		} catch (IOException e) {
		    throw new DicomExc("EnvironmentError", "Cannot write temporary file");
		}
	    } else {
		if (command_buf == null) {
		    command_buf = new byte[pdv_len - 2];
		    System.arraycopy(dtf.buf, p + 6, command_buf, 0, pdv_len - 2);
		} else {
		    byte[] buf = new byte[command_buf.length + pdv_len - 2];

		    System.arraycopy(command_buf, 0, buf, 0, command_buf.length);
		    System.arraycopy(dtf.buf, p + 6, buf, command_buf.length, pdv_len - 2);
		    command_buf = buf;
		}
		if ((mch & 2) == 2) {
		    ByteArrayImageInputStream iis = new ByteArrayImageInputStream(command_buf);
		    InputStreamContext isc = new InputStreamContext(iis, this);

		    try {
			command = new DataSet(isc, true);
			// A command that declares no data set completes the message. Otherwise add keeps
			// waiting for data fragments.
			if (command.findInt(Tag.CommandDataSetType) == Tag.CommandDataSetTypeNull) {
			    // completed!
			    return true;
			}
		    } catch (IOException e) {
			throw new DicomExc("Impossible", null);
		    }
		}
	    }
	    p += pdv_len + 4;
	}

	return false;
    }

    private final void initWarnings() {
	warnings = new Warnings();
    }

    ReceivedMessage(Association association) {
	initWarnings();
	this.association = association;
    }
}

//----------------------------------------------------------------------------------------------------------------------
