/*
 * Listens on a TCP port and, on a background daemon thread, answers store and echo requests. Each
 * accepted socket goes to a new Association, with the thread as its message listener. Received
 * objects go to the listener if one was given, or else to a queue that receiveObject drains. start
 * and stop are synchronized and can be repeated: stop closes the server socket to end accept, and
 * start reopens it on the same port. An I/O error from start or from the thread is kept in pending
 * and thrown by the next stop.
 */
package fr.zentelor.imageio.dicom;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedList;

//----------------------------------------------------------------------------------------------------------------------

public class StorageSCP {

    public synchronized void start() {
	if (th == null) {
	    // This clears any error left from the previous run.
	    pending = null;
	    try {
		// closed by stop(): listen again on the same port
		if (ss.isClosed())
		    ss = new ServerSocket(ss.getLocalPort());
	    } catch (IOException e) {
		pending = e;
	    }
	    th = new StorageSCPThread(this);
	    th.start();
	}
    }

    public synchronized void stop() throws IOException {
	if (th != null) {
	    th.interrupt();
	    // an interrupt does not wake ServerSocket.accept(): closing the socket does
	    ss.close();
	    th = null;
	    if (pending != null)
		throw pending;
	}
    }

    /**
     * Blocks until an object is queued. This needs a StorageSCP built without a listener, because
     * objects is null otherwise.
     */
    public ReceivedObject receiveObject() throws InterruptedException {
	synchronized (objects) {
	    while (objects.isEmpty())
		objects.wait();
	    return (ReceivedObject) objects.removeFirst();
	}
    }

    public StorageSCP() throws IOException {
	this(Plugin.WELLKNOWN_PORT, null);
    }

    public StorageSCP(int port) throws IOException {
	this(port, null);
    }

    public StorageSCP(StorageSCPListener listener) throws IOException {
	this(Plugin.WELLKNOWN_PORT, listener);
    }

    public StorageSCP(int port, StorageSCPListener listener) throws IOException {
	ss = new ServerSocket(port);
	this.listener = listener;
	// The queue is created only when there is no listener; otherwise each object goes straight to
	// the listener.
	objects = (listener == null) ? new LinkedList() : null;
    }

    ServerSocket ss;
    final StorageSCPListener listener;
    private final LinkedList objects;
    private StorageSCPThread th;
    private IOException pending;

    private static class StorageSCPThread extends Thread implements MessageReceivedListener {

	public void run() {
	    try {
		try {
		    for (;;) {
			// accept blocks. Each connection becomes an Association that reports its messages and
			// errors to this thread.
			Socket s = storageSCP.ss.accept();
			new Association(s, this);
		    }
		} catch (InterruptedIOException e) {
		    storageSCP.ss.close();
		}
	    } catch (IOException e) {
		// closed by stop(), which interrupted the thread first
		if (!isInterrupted())
		    storageSCP.pending = e;
	    }
	}

	/**
	 * Any error aborts the whole association.
	 */
	public void exceptionOccured(Association a, DicomExc e) {
	    a.abort();
	}

	public void messageReceived(Association a, ReceivedMessage m) throws IOException {
	    if (m == null) {
		// A-RELEASE requested
		a.release();
		return;
	    }

	    DataSet cmd = m.command;

	    switch (cmd.findInt(Tag.CommandField)) {
	    case Tag.CStoreReq:
		{
		    String sop_class = cmd.findString(Tag.AffectedSOPClassUID);
		    String sop_instance = cmd.findString(Tag.AffectedSOPInstanceUID);
		    int msgid = cmd.findInt(Tag.MessageID);
		    DataSet res = new DataSet();

		    res.add(Tag.AffectedSOPClassUID, sop_class);
		    res.add(Tag.CommandField, Tag.CStoreResp);
		    res.add(Tag.MessageIDBeingRespondedTo, msgid);
		    res.add(Tag.Priority, Tag.PriorityMedium);
		    res.add(Tag.CommandDataSetType, Tag.CommandDataSetTypeNull);
		    // Parse warnings turn the success status into a warning status.
		    res.add(Tag.Status, m.warnings.hasSome() ? Tag.StatusWarningElementsDiscarded : Tag.StatusSuccess);
		    res.add(Tag.AffectedSOPInstanceUID, sop_instance);
		    // command group length
		    res.add(0, res.getLength());

		    // The response is sent before the object is handed on.
		    a.sendMessage(sop_class, res, null, true);

		    ReceivedObject obj = new ReceivedObject(new DicomObject(m.data, sop_class, sop_instance), m.warnings);

		    if (storageSCP.listener == null) {
			// Queue
			synchronized (storageSCP.objects) {
			    // notifyAll wakes every thread waiting in receiveObject.
			    storageSCP.objects.addLast(obj);
			    storageSCP.objects.notifyAll();
			}
		    } else {
			// Fire event
			storageSCP.listener.objectReceived(obj);
		    }
		}
		break;
	    case Tag.CEchoReq:
		{
		    DataSet res = new DataSet();

		    res.add(Tag.AffectedSOPClassUID, UID.VerificationSOPClass);
		    res.add(Tag.CommandField, Tag.CEchoResp);
		    res.add(Tag.MessageIDBeingRespondedTo, cmd.findInt(Tag.MessageID));
		    res.add(Tag.Priority, Tag.PriorityMedium);
		    res.add(Tag.CommandDataSetType, Tag.CommandDataSetTypeNull);
		    res.add(Tag.Status, Tag.StatusSuccess);
		    // command group length
		    res.add(0, res.getLength());
				
		    a.sendMessage(UID.VerificationSOPClass, res, null, true);
		}
		break;
	    // Any other command aborts the association.
	    default:
		a.abort();
		break;
	    }
	}

	StorageSCPThread(StorageSCP storageSCP) {
	    super("Storage SCP");

	    this.storageSCP = storageSCP;
	    // As a daemon, the thread lets the JVM exit while it is still listening.
	    setDaemon(true);
	}

	final StorageSCP storageSCP;
    }
}

//----------------------------------------------------------------------------------------------------------------------
