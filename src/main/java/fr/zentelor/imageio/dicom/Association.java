package fr.zentelor.imageio.dicom;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Hashtable;

import javax.imageio.stream.MemoryCacheImageOutputStream;

/**
 * DICOM upper layer association over TCP. A requester connects and negotiates on first use; an
 * acceptor serves one accepted socket in its own thread and hands each message to its listener.
 */
final class Association
{
    /**
     * Largest PDU this side receives, announced in A-ASSOCIATE-RQ/AC.
     */
    static final int MAX_LENGTH = 16384;

    /**
     * Presentation contexts by Integer id.
     */
    final Hashtable syn_id_hash = new Hashtable();

    private final PeerAE peer;
    private final AbstractSyntax[] proposed;
    private final MessageReceivedListener listener;
    private Socket socket;
    private DataInputStream is;
    private OutputStream os;
    /**
     * Largest PDU the peer receives, 0 when it sets no limit.
     */
    private long maxLength;
    private int messageID;

    synchronized int newMessageID()
    {
	messageID = (messageID + 1) & 0xFFFF;
	return messageID;
    }

    private final void connect(Socket s) throws IOException
    {
	socket = s;
	socket.setSoTimeout(Plugin.ARTIM);
	is = new DataInputStream(new BufferedInputStream(s.getInputStream()));
	os = new BufferedOutputStream(s.getOutputStream());
    }

    private final void send(PDU pdu) throws IOException
    {
	pdu.send(os);
	os.flush();
    }

    private final PDU readPDU() throws IOException
    {
	byte type = is.readByte();
	is.readByte();
	long len = is.readInt() & 0xFFFFFFFFL;
	if (len > Integer.MAX_VALUE)
	    throw new DicomExc("ProtocoleViolation", "PDU length");
	byte[] buf = new byte[(int) len];
	is.readFully(buf);
	PDU pdu = PDU.create(type, buf, buf.length);
	if (pdu == null)
	    throw new DicomExc("ProtocoleViolation", "Unknown PDU type " + type);
	return pdu;
    }

    /**
     * Requester: connects and negotiates the proposed contexts, once.
     */
    private final synchronized void open() throws IOException
    {
	if (socket != null)
	    return;
	Socket s = new Socket();
	s.connect(new InetSocketAddress(peer.addr, peer.port), Plugin.ARTIM);
	connect(s);
	for (int i = 0; i < proposed.length; i++)
	    syn_id_hash.put(new Integer(proposed[i].id), proposed[i]);
	send(new PDU.AssociateRqAc(PDU.ASSOCIATE_RQ, peer.calledAE, peer.callingAE,
				   proposed, MAX_LENGTH));
	PDU pdu = readPDU();
	if (pdu.type == PDU.ASSOCIATE_RJ) {
	    close();
	    PDU.AssociateRjReleaseRqReleaseRpAbort rj = (PDU.AssociateRjReleaseRqReleaseRpAbort) pdu;
	    throw new DicomExc("ServiceRefused", "Association rejected (result " + rj.result
			       + ", source " + rj.source + ", reason " + rj.reason + ")");
	}
	if (pdu.type != PDU.ASSOCIATE_AC) {
	    abort();
	    throw new DicomExc("ProtocoleViolation", "A-ASSOCIATE-AC expected");
	}
	PDU.AssociateRqAc ac = (PDU.AssociateRqAc) pdu;
	maxLength = ac.maxLength;
	for (int i = 0; i < ac.syntaxes.length; i++) {
	    AbstractSyntax y = ac.syntaxes[i];
	    AbstractSyntax abs = (AbstractSyntax) syn_id_hash.get(new Integer(y.id));
	    if (abs == null)
		continue;
	    if ((y.reason == 0) && !y.ts.isEmpty())
		abs.selected_ts = TransferSyntax.get(((String) y.ts.get(0)).trim());
	    if (abs.selected_ts == null)
		abs.reason = (y.reason == 0) ? 4 : y.reason;
	}
	s.setSoTimeout(0);
    }

    /**
     * Acceptor: reads the A-ASSOCIATE-RQ, accepts each context with the first proposed transfer
     * syntax that is known, then serves the messages until the association ends.
     */
    private final void serve()
    {
	try {
	    try {
		PDU pdu = readPDU();
		if (pdu.type != PDU.ASSOCIATE_RQ)
		    throw new DicomExc("ProtocoleViolation", "A-ASSOCIATE-RQ expected");
		PDU.AssociateRqAc rq = (PDU.AssociateRqAc) pdu;
		maxLength = rq.maxLength;
		for (int i = 0; i < rq.syntaxes.length; i++) {
		    AbstractSyntax y = rq.syntaxes[i];
		    for (int j = 0; (j < y.ts.size()) && (y.selected_ts == null); j++)
			y.selected_ts = TransferSyntax.get(((String) y.ts.get(j)).trim());
		    y.reason = (y.selected_ts == null) ? 4 : 0;
		    syn_id_hash.put(new Integer(y.id), y);
		}
		send(new PDU.AssociateRqAc(PDU.ASSOCIATE_AC, rq.calledAE, rq.callingAE,
					   rq.syntaxes, MAX_LENGTH));
		socket.setSoTimeout(0);
		ReceivedMessage m;
		do {
		    m = receiveMessage();
		    listener.messageReceived(this, m);
		} while (m != null);
	    } catch (DicomExc e) {
		listener.exceptionOccured(this, e);
	    }
	} catch (IOException e) {
	    close();
	}
    }

    /**
     * Sends a command in implicit VR little endian, then the data set (may be null) in the
     * transfer syntax of the accepted context of that abstract syntax.
     */
    void sendMessage(String abstractSyntax, DataSet command, DataSet data, boolean strict)
	throws IOException
    {
	open();
	AbstractSyntax abs = null;
	for (int id = 1; (id < 256) && (abs == null); id += 2) {
	    AbstractSyntax y = (AbstractSyntax) syn_id_hash.get(new Integer(id));
	    if ((y != null) && (y.selected_ts != null) && y.name.trim().equals(abstractSyntax))
		abs = y;
	}
	if (abs == null)
	    throw new DicomExc("ServiceRefused", "No accepted presentation context for "
			       + abstractSyntax);
	sendPDVs(abs.id, encode(command, TransferSyntax.IMPLICIT_LITTLEENDIAN, true), true);
	if (data != null)
	    sendPDVs(abs.id, encode(data, abs.selected_ts, strict), false);
    }

    private static final byte[] encode(DataSet ds, TransferSyntax ts, boolean strict)
	throws IOException
    {
	java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
	MemoryCacheImageOutputStream ios = new MemoryCacheImageOutputStream(bytes);
	ds.write(ios, ts, strict);
	ios.close();
	return bytes.toByteArray();
    }

    /**
     * P-DATA-TF PDUs of one PDV each, within the peer's maximum length.
     */
    private final synchronized void sendPDVs(int id, byte[] b, boolean command) throws IOException
    {
	int max = ((maxLength == 0) || (maxLength > MAX_LENGTH)) ? MAX_LENGTH : (int) maxLength;
	int p = 0;
	do {
	    int n = Math.min(max - 6, b.length - p);
	    PDU.Item pdu = new PDU.Item(PDU.DATA_TF, true);
	    pdu.addInt(n + 2);
	    pdu.addByte(id);
	    // message control header: bit 0 command, bit 1 last fragment
	    pdu.addByte((command ? 1 : 0) | ((p + n == b.length) ? 2 : 0));
	    pdu.write(b, p, n);
	    pdu.writeTo(os);
	    p += n;
	} while (p < b.length);
	os.flush();
    }

    /**
     * The next complete message, null when the peer releases the association (answered with
     * A-RELEASE-RP).
     */
    ReceivedMessage receiveMessage() throws IOException
    {
	open();
	ReceivedMessage m = new ReceivedMessage(this);
	for (;;) {
	    PDU pdu = readPDU();
	    switch (pdu.type) {
	    case PDU.DATA_TF:
		if (m.add((PDU.DataTf) pdu))
		    return m;
		break;
	    case PDU.RELEASE_RQ:
		send(new PDU.AssociateRjReleaseRqReleaseRpAbort(PDU.RELEASE_RP, 0, 0, 0));
		close();
		return null;
	    case PDU.ABORT:
		close();
		throw new DicomExc("ServiceError", "Association aborted by peer");
	    default:
		abort();
		throw new DicomExc("ProtocoleViolation", "Unexpected PDU type " + pdu.type);
	    }
	}
    }

    /**
     * A-RELEASE-RQ, waits for the A-RELEASE-RP, then closes; nothing when the association was
     * never opened or is closed already.
     */
    void release() throws IOException
    {
	if ((socket == null) || socket.isClosed())
	    return;
	try {
	    socket.setSoTimeout(Plugin.ARTIM);
	    send(new PDU.AssociateRjReleaseRqReleaseRpAbort(PDU.RELEASE_RQ, 0, 0, 0));
	    while (readPDU().type != PDU.RELEASE_RP)
		;
	} finally {
	    close();
	}
    }

    void abort()
    {
	if ((socket == null) || socket.isClosed())
	    return;
	try {
	    send(new PDU.AssociateRjReleaseRqReleaseRpAbort(PDU.ABORT, 0, 0, 0));
	} catch (IOException e) {
	} finally {
	    close();
	}
    }

    private final void close()
    {
	try {
	    socket.close();
	} catch (IOException e) {
	}
    }

    Association(PeerAE peer, AbstractSyntax[] abs)
    {
	this.peer = peer;
	this.proposed = abs;
	this.listener = null;
    }

    Association(Socket s, MessageReceivedListener listener) throws IOException
    {
	this.peer = null;
	this.proposed = null;
	this.listener = listener;
	connect(s);
	Thread th = new Thread("Association") {
		public void run()
		{
		    serve();
		}
	    };
	th.setDaemon(true);
	th.start();
    }
}
