/*
 * Callback an Association uses to deliver a received message or a DicomExc.
 */
package fr.zentelor.imageio.dicom;

import java.io.IOException;

interface MessageReceivedListener
{
	void messageReceived(Association assoc, ReceivedMessage msg)
		throws IOException;
	void exceptionOccured(Association assoc, DicomExc ex);
}
